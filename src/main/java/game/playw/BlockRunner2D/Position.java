/*
 * Holds three integer coordinates (row, column and layer) and has no behaviour of its own.
 */
package game.playw.BlockRunner2D;

public final class Position {

	int row;
	int col;
	int layer;
	
}
