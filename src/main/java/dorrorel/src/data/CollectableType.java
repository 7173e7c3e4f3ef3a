/*
 * The four collectable types, used for filtering and per-type progress counts.
 */
package dorrorel.src.data;

public enum CollectableType {
	PSWITCH, PANEL, MEDAL, CHUCKS;
}
