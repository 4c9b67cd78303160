package mellevex.tables;

/**
 * A result whose rows can be expanded into further rows (e.g. the priors of a worklist row).
 */
public interface ExpandableResult {
}
