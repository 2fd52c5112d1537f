/*
 * Parses a binary sprite sheet into an embedded image, frame rectangles, groups of offset frames,
 * and animation sequences of timed groups. Drawing goes drawAnimation, then pickFrame (group for a
 * time), then drawGroup (each part), then drawFrame (one image region). A header flag decides
 * whether every coordinate is a byte or a short.
 */
package z.playw.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.BlockRunner2D.GameUtil;
import z.playw.j2me.util.ResourceLoader;

public final class SpriteSheet
{
	public Image image;
	public int maxFrameWidth, maxFrameHeight;
	
	
	public static final SpriteSheet load(String resName, Graphics g) 
	{
		// Returns null when read fails to parse the bytes.
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(resName)));
		
		SpriteSheet sheet = read(is, g);
		
		return sheet;
	}
	
	/** Loads a sprite sheet from a block of bytes starting at a specified position */
	public static final SpriteSheet loadFromBytes(byte[] buf, int offset)
	{
		try
		{
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(buf));
			// The offset skips any data stored in front of the sheet in the same buffer. Any
			// exception, including one from skipping, yields null.
			is.skipBytes(offset);
			return read(is, null);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	static final SpriteSheet read(DataInputStream is, Graphics g) 
	{
		SpriteSheet sheet = new SpriteSheet();
		try
		{
			// The first byte is ignored. A second byte of 1 selects 16-bit coordinates; any other
			// value selects signed 8-bit ones.
			is.readByte();
			boolean highRes = (is.readByte() == 1); // check the data resolution
			// create the image
			byte[] data = new byte[is.readInt()];
			is.read(data);
			sheet.image = Image.createImage(data, 0, data.length);
			// read the frames
			sheet.frameCount = is.readByte();
			sheet.frames = new short[sheet.frameCount][];
			for (int i=0;i<sheet.frameCount;i++)
			{
				sheet.frames[i] = new short[4];
				sheet.frames[i][0] = readCoord(is, highRes); // x
				sheet.frames[i][1] = readCoord(is, highRes); // y
				sheet.frames[i][2] = readCoord(is, highRes); // w
				sheet.frames[i][3] = readCoord(is, highRes); // h
				if (sheet.frames[i][2] > sheet.maxFrameWidth)
					sheet.maxFrameWidth = sheet.frames[i][2];
				if (sheet.frames[i][3] > sheet.maxFrameHeight)
					sheet.maxFrameHeight = sheet.frames[i][3];
			}
			// read the frame groups
			sheet.groupCount = is.readByte();
			sheet.groups = new FrameGroup[sheet.groupCount];
			for (int i=0;i<sheet.groupCount;i++)
			{
				sheet.groups[i] = new FrameGroup();
				sheet.groups[i].partCount = is.readByte();
				sheet.groups[i].parts = new short[sheet.groups[i].partCount][];
				for (int part=0;part<sheet.groups[i].partCount;part++)
				{
					sheet.groups[i].parts[part] = new short[3];
					// Offsets are relative to the group origin that drawGroup receives.
					sheet.groups[i].parts[part][0] = readCoord(is, highRes); // frame
					sheet.groups[i].parts[part][1] = readCoord(is, highRes); // x offset
					sheet.groups[i].parts[part][2] = readCoord(is, highRes); // y offset
				}
			}
			// read the animation sequences
			sheet.animationCount = is.readByte();
			sheet.animations = new AnimationSeq[sheet.animationCount];
			for (int i=0;i<sheet.animationCount;i++)
			{
				sheet.animations[i] = new AnimationSeq();
				sheet.animations[i].frameCount = is.readByte();
				sheet.animations[i].frames = new short[sheet.animations[i].frameCount][];
				sheet.animations[i].duration = 0;
				for (int part=0;part<sheet.animations[i].frameCount;part++)
				{
					sheet.animations[i].frames[part] = new short[3];

					sheet.animations[i].frames[part][0] = readCoord(is, highRes); // frame
					// The chained assignment stores the step count in frames[part][1] and adds it
					// to duration, so duration is the sum of steps. For example, steps 3 and 5
					// give 8.
					sheet.animations[i].duration +=
					sheet.animations[i].frames[part][1] = readCoord(is, highRes); // duration
					sheet.animations[i].frames[part][2] = readCoord(is, highRes); // unused
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return sheet;
	}
	
	/**
	 * In low-res mode the byte is sign-extended, so values range from -128 to 127.
	 */
	static final short readCoord(DataInputStream is, boolean highRes) throws Exception
	{
		if (highRes)
			return is.readShort();
		else
			return (short) is.readByte();
	}
	
	short[][] frames;
	
	static final class FrameGroup 
	{
		short[][] parts;
		int partCount;
	}
	
	FrameGroup[] groups;
	
	static final class AnimationSeq 
	{
		short[][] frames;
		int frameCount;
		int duration; // in steps
	}
	
	AnimationSeq[] animations;
	
	int frameCount;
	int groupCount;
	int animationCount;
	
	//----------------------------------------------------
	
	public final void drawFrame(Graphics g, int frame, int x, int y, int anchor)
	{
		// Anchor flags shift the point to the region's top-left corner. With no flags, the point
		// already is the top-left corner.
		if ((anchor & Graphics.VCENTER) != 0)
			y -= frames[frame][3]/ 2;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= frames[frame][3];
		
		if ((anchor & Graphics.HCENTER) != 0)
			x -= frames[frame][2]/ 2;
		if ((anchor & Graphics.RIGHT) != 0)
			x -= frames[frame][2];
		
		g.drawRegion(image, frames[frame][0], frames[frame][1], frames[frame][2], frames[frame][3], 0, x, y, 0);
	}
	
	public final void drawGroup(Graphics g, int group, int x, int y, int anchor)
	{
		if ((anchor & Graphics.VCENTER) != 0)
			y -= getGroupHeight(group) / 2;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= getGroupHeight(group);
		
		if ((anchor & Graphics.HCENTER) != 0)
			x -= getGroupWidth(group) / 2;
		if ((anchor & Graphics.RIGHT) != 0)
			x -= getGroupWidth(group);
		
		for (int part=0;part<groups[group].partCount;part++)
		{
			int partX = x + groups[group].parts[part][1];
			int partY = y + groups[group].parts[part][2];
			short w = frames[groups[group].parts[part][0]][2];
			short h = frames[groups[group].parts[part][0]][3];
			// Parts are skipped outside a 240×320 area widened by the part's own size. For
			// example, a 16-wide part is drawn for partX from -16 to 256.
			if (partX >= -w && partX <= 240 + w && partY >= -h && partY <= 320 + h)
				drawFrame(g, groups[group].parts[part][0], partX, partY, 0);
		}
	}
	
	public final void drawAnimation(Graphics g, int anim, int x, int y, int animTime, boolean loop)
	{
		drawGroup(g, pickFrame(anim, animTime, loop), x, y, 0);
	}
	
	final int pickFrame(int anim, long time, boolean loop)
	{
		// one duration step is 10 time units
		int i;
		long t;
		// Time is converted to steps. Looping wraps it by duration; a non-looping animation holds
		// at the end. For steps 3 and 5, time 45 gives t=4: u=3<4 moves to entry 1, then u=8
		// stops, so entry 1 is returned.
		t = time / 10;
		if (loop)
		{
			if (animations[anim].duration == 0)
				t = 0;
			else
				t %= animations[anim].duration;
		}
		else
			if (t >= animations[anim].duration)
				t = animations[anim].duration;
		
		i = 0;
		long u = 0;
		// i advances only while the running sum stays below t. A boundary value such as t=3
		// therefore stays on the earlier entry, and t=0 returns entry 0.
		while (u < t)
		{
			u += animations[anim].frames[i][1];
			if (u < t)
				i++;
		}
		return animations[anim].frames[i][0];
	}
	
	public final int getFrameWidth(int frame)
	{
		return frames[frame][2];
	}
	
	public final int getFrameHeight(int frame)
	{
		return frames[frame][3];
	}
	
	public final int getGroupWidth(int group)
	{
		// The width spans the smallest x offset to the largest x+w. Parts at x=-4 (w=10) and x=8
		// (w=6) give 14-(-4)=18. A group with no parts yields -131072.
		int min = 65536;
		int max = -65536;
		
		for (int part=0;part<groups[group].partCount;part++)
		{
			short w = frames[groups[group].parts[part][0]][2];
			short x = groups[group].parts[part][1];
			max = GameUtil.max(max, x + w);
			min = GameUtil.min(min, x);
		}
		
		return max - min;
	}
	
	public final int getGroupHeight(int group)
	{
		int min = 65536;
		int max = -65536;
		
		for (int part=0;part<groups[group].partCount;part++)
		{
			int h = frames[groups[group].parts[part][0]][3];
			int y = groups[group].parts[part][2];
			min = GameUtil.min(min, y);
			max = GameUtil.max(max, y + h);
		}
		
		return max - min;
	}
	
	public final int getAnimWidth(int anim)
	{
		// Uses only the group of the first entry, so later entries of other sizes are not
		// reflected.
		return getGroupWidth(animations[anim].frames[0][0]);
	}
	
	public final int getAnimHeight(int anim)
	{
		return getGroupHeight(animations[anim].frames[0][0]);
	}
	
	public final int getAnimDuration(int anim)
	{
		// Multiplying by 10 puts the result in the time units that pickFrame divides back down.
		return animations[anim].duration * 10;
	}
}
