/*
 * Plays one animation of a SpriteSheet at a fixed position. advance adds elapsed time and draw
 * shows the group chosen for that time. A looping player wraps its time and never finishes; a
 * non-looping one stops drawing once time passes the duration.
 */
package z.playw.j2me.graphics;

import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer
{
	SpriteSheet sheet;
	boolean loop;
	public final int getFrame()
	{
		return index;
	}
	long time;
	public final int getTime()
	{
		return (int) time;
	}
	int index;
	int x,y;
	
	public AnimationPlayer(SpriteSheet poSheet, int x, int y, int index, boolean poLooping)
	{
		sheet = poSheet;
		loop = poLooping;
		time = 0;
		this.index = index;
		this.x = x;
		this.y = y;
	}
	
	public final void draw(Graphics g)
	{
		// A non-looping animation is still drawn when time equals the duration, so its last entry
		// shows for one extra tick.
		if (loop || time <= sheet.getAnimDuration(index))
			sheet.drawAnimation(g, index, x, y, (int) time, loop);
	}

	public final void advance(long delta)
	{
		time += delta;
		// getAnimDuration is in time units (steps × 10), so the wrap keeps time in the range
		// pickFrame expects.
		if (loop)
			time %= sheet.getAnimDuration(index);
	}
	
	public final void setAnimation(int t, boolean lp)
	{
		index = t;
		loop = lp;
		time = 0;
	}
	
	/** Does not reset the timer. */
	public final void setAnimationKeepTime(int t, boolean lp)
	{
		index = t;
		loop = lp;
	}
	
	/**
	 * Uses a strict comparison, matching draw, which still draws at exactly the duration.
	 */
	public final boolean isFinished()
	{
		if (!loop)
			if (time > sheet.getAnimDuration(index))
				return true;
		return false;
	}
	
}
