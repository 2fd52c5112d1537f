package game.playw.BlockRunner2D;

/** An entry in the menu navigation history, storing the menu mode and selected index. */
final class HistoryEntry {

	/** The index of the selected menu item. */
	int selectedIndex;

	/** The menu mode. */
	int mode;

}
