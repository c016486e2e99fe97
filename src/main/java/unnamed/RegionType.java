/*
 * Two region types, geofence and beacon, as lowercase enum constants.
 */
package unnamed;

public enum RegionType {
	geofence, beacon
}
