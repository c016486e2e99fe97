package unnamed;

/**
 * A beacon region handed to BeaconService for ranging. A null major or minor matches any value.
 */
public final class RegisteredRegion {
    public final String id;
    private final Uuid proximityUuid;
    private final Integer major;
    private final Integer minor;

    public RegisteredRegion(String id, String proximityUuid, Integer major, Integer minor) {
        this.id = id;
        this.proximityUuid = new Uuid(proximityUuid);
        this.major = major;
        this.minor = minor;
    }

    /**
     * UUIDs are compared through Uuid, so case and dashes do not matter.
     */
    public boolean contains(IBeacon beacon) {
        return proximityUuid.matches(beacon.getUuid())
            && (major == null || major == beacon.getMajor())
            && (minor == null || minor == beacon.getMinor());
    }
}
