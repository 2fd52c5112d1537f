package game.playw.BlockRunner2D;

/**
 * Holds two positions (x, y, layer), both starting at the origin.
 */
class CounterPair {
	/** First position. */
	Position first = new Position();
	
	/** Second position. */
	Position second = new Position();
	
	CounterPair() {
		// Zeroed explicitly so both positions start at the origin whatever Position itself sets.
		first.col = 0;
		first.row = 0;
		first.layer = 0;
		second.col = 0;
		second.row = 0;
		second.layer = 0;
	}
}
