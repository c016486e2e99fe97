/*
 * Two report modes, log and register, as lowercase enum constants.
 */
package unnamed;

public enum ReportMode {
	log, register
}
