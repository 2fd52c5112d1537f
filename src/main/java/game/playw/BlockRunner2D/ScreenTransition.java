package game.playw.BlockRunner2D;

import javax.microedition.lcdui.Graphics;

/** Handles screen transitions between views. */
final class ScreenTransition {

	/** Direction is 0 to reveal the screen, or 1 to cover it. */
	private int direction;

	/** Amount of current transition elapsed. */
	private long elapsed;

	/** Transition duration. */
	private long duration = 1000; // 1 second

	/** Current transition style such as fade or wipe. */
	private int style;

	/** Whether the transition is drawn. */
	private boolean active = true;

	/** Returns the direction of the transition; 0 to reveal the screen, or 1
	 * to cover it. */
	final int getDirection() {
		return direction;
	}

	/** Returns the style of transition. */
	final int getStyle() {
		return style;
	}

	/** Returns the transition duration in milliseconds. */
	final long getDuration() {
		return duration;
	}

	/** Turns drawing of the transition on or off. */
	final void setActive(boolean active) {
		this.active = active;
	}

	/** Creates a new screen transition whose elapsed time equals the default
	 * duration. */
	ScreenTransition() {
		direction = 0;
		// isFinished needs elapsed strictly above duration, so a new instance reports unfinished
		// until advance adds at least 1 ms.
		elapsed = duration;
	}

	/** Advances the transition by the given amount of milliseconds. */
	final void advance(long ms) {
		elapsed += ms;
	}

	/** Paints the current frame of the transition. */
	final void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (active) {
			// A finished reveal draws nothing; a finished cover keeps painting its final frame.
			if (direction != 0 || !isFinished()) {
				// Normalize time to 1024.
				long alpha = (elapsed << 10) / duration;
				// elapsed keeps growing after the end, so clamp; e.g. 1500 of 1000 ms would give
				// 1536.
				if (alpha > 1024)
					alpha = 1024;
				if (direction == 0)
					alpha = 1024 - alpha;

				switch (style) {
				case 0:
					GameUtil.fillColorRect(g, 0, 0, 0, 240,
							GameUtil.lerp(0, 320, (int) alpha));
					break;

				case 1: {
					if (alpha < 256) {
						// Each phase spans 256 units, rescaled to 0..1024; alpha 128 gives 512.
						long h = (alpha << 10) / 256;
						GameUtil.fillColorRect(g, 0, 0, 0, 240, GameUtil.lerp(0, 160,
								(int) h));
						int bottom = GameUtil.lerp(0, 160, (int) h);
						GameUtil.fillColorRect(g, 0, 0, 320 - bottom, 240, bottom);
					} else if (alpha < 512) {
						// Subtraction binds tighter than the shift, so this is (alpha - 256) <<
						// 10.
						long w = (alpha - 256 << 10) / 256;
						w = GameUtil.lerp(240, 1, (int) w);
						GameUtil.fillColorRect(g, 0, 0, 0, 240, 320);
						GameUtil.fillColorRect(g, 0xffffff, (240 - (int) w) >> 1, 160,
								(int) w, 1);
					} else if (alpha < 900) {
						GameUtil.fillColorRect(g, 0, 0, 0, 240, 320);
						// Small dot.
						GameUtil.fillColorRect(g, 0xffffff, 119, 159, 2, 2);
					} else
						GameUtil.fillColorRect(g, 0, 0, 0, 240, 320);
				}
					break;

				case 2: {
					int newAlpha = GameUtil.lerp(0, 20, (int) alpha);

					for (int v = 160; v > -newAlpha; v -= 20) {
						GameUtil.fillColorRect(g, 0, 0, v - newAlpha, 240, newAlpha);
					}
					for (int v = 160; v < 320; v += 20) {
						GameUtil.fillColorRect(g, 0, 0, v, 240, newAlpha);
					}

				}
					break;

				case 3: {
					int w = (int) GameUtil.lerp(0, 160, alpha);
					int h = (int) GameUtil.lerp(0, 120, alpha);

					GameUtil.fillColorRect(g, 0, 0, 0, 240, w);
					GameUtil.fillColorRect(g, 0, 0, 320 - w, 240, w);

					GameUtil.fillColorRect(g, 0, 0, 0, h, 320);
					GameUtil.fillColorRect(g, 0, 240 - h, 0, h, 320);
				}
					break;

				case 5:
					// Inverting alpha makes style 5 run style 4 backwards.
					alpha = 1024 - alpha;
					// Fall-through.
				case 4: {
					// Vertical clamshell.
					int w = 160 * (int) alpha / 1024;
					GameUtil.fillColorRect(g, 0, 0, 0, 240, w);
					GameUtil.fillColorRect(g, 0, 0, 320 - w, 240, w);
				}
					break;

				default:
					break;
				}
			}
		}
	}

	/** Starts a transition with given direction, style and duration. */
	final void start(int direction, int style, long duration) {
		this.direction = direction;
		this.style = style;
		// duration must be positive, since paint divides by it.
		this.duration = duration;

		elapsed = 0;
	}

	/** Checks whether the transition has completed. */
	final boolean isFinished() {
		if (elapsed > duration)
			return true;
		else
			return false;
	}

}
