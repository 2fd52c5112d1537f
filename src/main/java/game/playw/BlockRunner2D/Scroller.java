/*
 * Eases first.row toward lastPosition on each update and derives second's coordinates from it;
 * hasMoved reports whether first.row has not yet reached lastPosition.
 */
package game.playw.BlockRunner2D;

final class Scroller extends CounterPair
{
	int speed = 0;
	int lastPosition = 0;

	final void update(long deltaTime, int deltaPosition) {
		first.row = GameUtil.approachAngle(first.row, lastPosition,
				(int) deltaTime * 3);

		speed = 12;

		first.col = -400;
		first.layer = 0;

		// The sine and cosine of first.row are each shifted right 8 bits, then multiplied by
		// speed.
		second.col =  (MathUtil.sin(first.row) >> 8) * speed;
		second.row = -300;
		second.layer =  (MathUtil.cos(first.row) >> 8) * speed;
	}

	final boolean hasMoved() {
		if (lastPosition != first.row)
			return true;
		else
			return false;
	}
}
