/*
 * Four action kinds, notify_user, notify_server, open_url and open_pbk, as lowercase enum
 * constants.
 */
package unnamed;

public enum ActionType {
	notify_user, notify_server, open_url, open_pbk
}
