package game.playw.BlockRunner2D;

/**
 * A name-value pair used for menu list items.
 * Holds a display text and an associated integer value.
 */
final class NamedValue {
	/** Display text of the menu item. */
	String text = "";
	
	/** Associated integer value. */
	int value = -1;
}
