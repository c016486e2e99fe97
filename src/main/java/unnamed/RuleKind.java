/*
 * Two rule kinds, trigger and action, as lowercase enum constants.
 */
package unnamed;

public enum RuleKind {
	trigger, action
}
