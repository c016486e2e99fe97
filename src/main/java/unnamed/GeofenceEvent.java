/*
 * Two geofence event kinds, on_entry and on_exit, as enum constants.
 */
package unnamed;

public enum GeofenceEvent {
	on_entry, on_exit
}
