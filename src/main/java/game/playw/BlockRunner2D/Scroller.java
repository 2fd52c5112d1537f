package game.playw.BlockRunner2D;

final class Scroller extends CounterPair
{
	int speed = 0;
	int lastPosition = 0;

	final void update(long deltaTime, int deltaPosition) {
		first.y = GameUtil.approachAngle(first.y, lastPosition,
				(int) deltaTime * 3);

		speed = 12;

		first.x = -400;
		first.z = 0;

		second.x =  (MathUtil.sin(first.y) >> 8) * speed;
		second.y = -300;
		second.z =  (MathUtil.cos(first.y) >> 8) * speed;
	}

	final boolean hasMoved() {
		if (lastPosition != first.y)
			return true;
		else
			return false;
	}
}
