package app.display;

/**
 * Short animations an item plays to draw attention to itself.
 */
public enum AnimationType {
	/**
	 * Declaration order fixes ordinal(), so reordering changes those values.
	 */
	ValueChangedAnim,
	NegativeBlink
}
