/*
 * Turns a raw BLE scan record plus its RSSI into a beacon value with UUID, major, minor and
 * transmit power, or returns null when the record does not match. Accuracy is estimated lazily
 * from the ratio of RSSI to txPower and then cached. Proximity is a bucket of that cached value,
 * so both stay fixed once read. Two beacons are equal when UUID, major and minor match, whatever
 * their RSSI or power.
 */
package unnamed;

/**
 * Simple parser and holder for iBeacon advertisements.
 *
 */
public class IBeacon {

	static {
		// Runs once when the class is initialised, and the created object is not kept.
		new BeaconSupport();
	}

	protected String uuid;

	/**
	 * The major value for this iBeacon.
	 */
	protected int major;

	/**
	 * The minor value for this iBeacon.
	 */
	protected int minor;

	protected int txPower;

	protected int rssi;

	protected Double accuracy;

	protected Integer proximity;

	/**
	 * Both values are negative dBm. With rssi -50 and txPower -55 the ratio is 0.909, and 0.909^10
	 * ≈ 0.39. Equal values give ratio 1, which yields 0.89976 + 0.111 ≈ 1.01. An rssi of 0 gives
	 * -1.
	 */
	public final double getAccuracy() {
		if (accuracy == null) {
			double ratio = rssi / (double) txPower;
			if (rssi == 0)
				accuracy = -1.0;
			else if (ratio < 1)
				accuracy = Math.pow(ratio, 10);
			else
				accuracy = (0.89976 * Math.pow(ratio, 7.7095)) + 0.111;
		}
		return accuracy;
	}

	public final int getMajor() {
		return major;
	}

	public final int getMinor() {
		return minor;
	}

	/**
	 * Buckets the cached accuracy: negative gives 0, under 0.5 gives 1, up to 4.0 gives 2, and
	 * anything above gives 3. So 0.39 gives 1 and 1.01 gives 2.
	 */
	public final int getProximity() {
		if (proximity == null) {
			double accuracy = getAccuracy();
			int proximity;
			if (accuracy < 0)
				proximity = 0;
			else if (accuracy < 0.5)
				proximity = 1;
			else if (accuracy <= 4.0)
				proximity = 2;
			else
				proximity = 3;
			this.proximity = proximity;
		}
		return proximity;
	}

	public final int getRssi() {
		return rssi;
	}

	public final String getUuid() {
		return uuid;
	}

	@Override
	public int hashCode() {
		// Using minor alone stays consistent with equals, because equals also requires equal
		// minors.
		return minor;
	}

	@Override
	public boolean equals(Object obj) {

		if (!(obj instanceof IBeacon)) {

			return false;
		}
		IBeacon that = (IBeacon) obj;
		if (that.major != this.major || that.minor != this.minor || !that.uuid.equals(this.uuid)) {
			return false;
		}
		return true;
	}

	public static IBeacon parse(byte[] scanRecord, final int rssi) {
		IBeacon beacon = null;
		boolean beaconFound = false;
		int start = 2;
		// Tries the prefix only at offsets 2 to 5, and only while four bytes remain to compare.
		while (start <= 5 && start + 3 < scanRecord.length && !beaconFound) {
			if ((scanRecord[start] & 0xff) == 0x4c
					&& (scanRecord[start + 1] & 0xff) == 0x00
					&& (scanRecord[start + 2] & 0xff) == 0x02
					&& (scanRecord[start + 3] & 0xff) == 0x15) {
				beaconFound = true;
			} else if ((scanRecord[start] & 0xff) == 0x2d
					&& (scanRecord[start + 1] & 0xff) == 0x24
					&& (scanRecord[start + 2] & 0xff) == 0xbf
					&& (scanRecord[start + 3] & 0xff) == 0x16) {
				beacon = new IBeacon();
				beacon.major = 0;
				beacon.minor = 0;
				beacon.uuid = "00000000-0000-0000-0000-000000000000";
				beacon.txPower = -55;
				return beacon;
			} else {
				start += 1;
			}
		}
		if (!beaconFound) {

			/*
			 * compute String representation of scanRecord
			 */
			String scanRecordString = bytesToHex(scanRecord);

			AppLog.debug("elderex.IBeacon", new StringBuilder(
					"This is not an iBeacon advertisment (no 4c000215 seen in bytes 2-5).  The bytes I see are: ")
					.append(scanRecordString)
					.toString());
			return null;
		}
		// After the prefix come 16 UUID bytes at start+4, major at +20/+21, minor at +22/+23 and
		// txPower at +24, so start+25 bytes are needed.
		if (scanRecord.length < start + 25) {
			AppLog.debug("elderex.IBeacon", new StringBuilder(
					"iBeacon advertisment is too short.  The bytes I see are: ")
					.append(bytesToHex(scanRecord))
					.toString());
			return null;
		}
		beacon = new IBeacon();
		// Read as big-endian unsigned, so bytes 0x01 0x02 give 258.
		beacon.major = (scanRecord[start + 20] & 0xff) * 0x100 + (scanRecord[start + 21] & 0xff);
		beacon.minor = (scanRecord[start + 22] & 0xff) * 0x100 + (scanRecord[start + 23] & 0xff);
		// Kept as a signed byte, so 0xC5 reads as -59.
		beacon.txPower = scanRecord[start + 24];
		beacon.rssi = rssi;

		byte[] proximityUuidBytes = new byte[16];
		System.arraycopy(scanRecord, start + 4, proximityUuidBytes, 0, 16);
		String hexString = bytesToHex(proximityUuidBytes);
		// Groups the 32 hex digits as 8-4-4-4-12 to make UUID text.
		StringBuilder sb = new StringBuilder();
		sb.append(hexString.substring(0, 8));
		sb.append("-");
		sb.append(hexString.substring(8, 12));
		sb.append("-");
		sb.append(hexString.substring(12, 16));
		sb.append("-");
		sb.append(hexString.substring(16, 20));
		sb.append("-");
		sb.append(hexString.substring(20, 32));
		beacon.uuid = sb.toString();

		return beacon;
	}

	/**
	 * Also copies the cached accuracy and proximity, so the copy keeps the original's estimates.
	 */
	public IBeacon(final IBeacon copy) {

		this.major = copy.major;
		this.minor = copy.minor;
		this.accuracy = copy.accuracy;
		this.proximity = copy.proximity;
		this.rssi = copy.rssi;
		this.uuid = copy.uuid;
		this.txPower = copy.txPower;
	}

	public IBeacon() {

	}

	@Override
	public String toString() {
		return String.format("(%s  (proximity-uuid %s) (major %s) (minor %s) (tx-power %s) (rssi %s))",
				this.getClass().getName(), this.uuid, this.major, this.minor, this.txPower, this.rssi);
	}

	/*
	 * Byte array to hex helper methods
	 */
	private static final char[] hexArray = "0123456789abcdef".toCharArray();

	/**
	 * Writes two lowercase digits per byte, high nibble first, so 0xC5 becomes "c5".
	 */
	private static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xff;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0xf];
		}
		return new String(hexChars);
	}
}
