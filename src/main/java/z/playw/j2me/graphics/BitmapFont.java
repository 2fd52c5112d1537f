package z.playw.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont 
{
	/** Sprite sheet holding the glyphs */
	SpriteSheet sheet;
	/** Line height in pixels */
	public int lineHeight;
	/** Line gap (pixels) */
	public int lineGap;
	/** Character spacing (pixels) */
	public int charSpacing;
	/** Space character width (pixels) */
	public int spaceWidth;
	/** Sprite group index of each glyph, parallel to glyphChars */
	private short[] glyphIndices;
	private char[] glyphChars;

	public static final BitmapFont load(byte[] buf)
	{
		BitmapFont font = parse(buf);
		return font;
	}
	
	/**
	 * Layout: one skipped byte, four signed metric bytes, an int glyph count, then count pairs of
	 * (char, short) before the sprite sheet. The offset counts consumed bytes so the sheet is read
	 * right after the mapping; e.g. 3 glyphs give 1+4+4+3*4 = 21. On failure the partly filled
	 * font is still returned.
	 */
	private static BitmapFont parse(byte[] data) 
	{
		BitmapFont font = new BitmapFont();
		int offset = 0;
		try
		{
			ByteArrayInputStream baos = new ByteArrayInputStream(data);
			DataInputStream is = new DataInputStream(baos);
			is.readByte();
			offset++;
			// read the metrics
			font.lineHeight = is.readByte();
			offset++;
			font.lineGap = is.readByte();
			offset++;
			font.charSpacing = is.readByte();
			offset++;
			font.spaceWidth = is.readByte();
			offset++;
			// read the character mapping
			int glyphCount = is.readInt();
			offset += 4;
			font.glyphChars = new char[glyphCount];
			font.glyphIndices = new short[glyphCount];
			for (int i=0;i<glyphCount;i++)
			{
				font.glyphChars[i] = (char) is.readChar();
				offset+=2;
				font.glyphIndices[i] = (short) is.readShort();
				offset+=2;
			}
			// read the image
			font.sheet = SpriteSheet.loadFromBytes(data, offset);
			// sort glyphs
			font.sortGlyphs();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return font;
	}
	
	/**
	 * findGlyph does a binary search, so glyphChars must be sorted before any lookup.
	 */
	private void sortGlyphs()
	{
		quickSort(0, glyphChars.length - 1);
	}
	
	private void quickSort(int low, int high)
	{
		int i = low, j = high;
		// Get the pivot element from the middle of the list
		int pivot = glyphChars[low + (high-low)/2];
		// Divide into two lists
		while (i <= j)
		{
			// If the current value from the left list is smaller than 
			// the pivot element then get the next element from the left list
			while (glyphChars[i] < pivot && i < high)	i++;
			// If the current value from the right list is larger than
			// the pivot element then get the next element from the right list
			while (pivot < glyphChars[j] && j > low)	j--;
			// If we have found a values in the left list which is larger than
			// the pivot element and if we have found a value in the right list
			// which is smaller than the pivot element then we exchange the
			// values.
			// As we are done we can increase i and j
			if (i <= j)
			{
				// Exchange
				int x = glyphChars[i];
				// Glyph indices are swapped together with their characters to keep both arrays
				// parallel.
				int y = glyphIndices[i];
				glyphChars[i] = glyphChars[j];
				glyphIndices[i] = glyphIndices[j];
				glyphChars[j] = (char) x;
				glyphIndices[j] = (short) y;
				
				i++;
				j--;
			}
		}
		// Recursion
		if (low < j)
			quickSort(low, j);
		if (i < high)
			quickSort(i, high);
	}
	
	public final short[][] drawWrapped(Graphics g, String t, int x, int y, int width, int height, int anchor)
	{
		return drawWrapped(g, t.toCharArray(), x,y,width,height,anchor);
	}
	
	public final short[][] drawWrapped(Graphics g, char[] text, int x, int y, int width, int height, int anchor)
	{
		short[][] lines = wrapLines(text, width);
		drawLinesAligned(g, text, x,y,width,height,anchor, lines);
		return lines;
	}
	
	public final int drawString(Graphics g, String t, int x, int y, int anchor)
	{
		return drawString(g, t.toCharArray(), x,y,anchor);
	}
	
	/** Draws a single line of text. */
	public final int drawString(Graphics g, char[] text, int x, int y, int anchor)
	{
		// Vertical anchors follow the same baseline offset as the wrapped drawing, which starts at
		// y + lineHeight.
		if ((anchor & Graphics.TOP) != 0)
			y += lineHeight;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= lineGap;
		else if ((anchor & Graphics.VCENTER) != 0)
			y += lineHeight / 2;
		
		int w = 0;
		
		if ((anchor & Graphics.RIGHT) != 0)
		{
			w = measureWidth(text);
			x -= w;
		}
		else if ((anchor & Graphics.HCENTER) != 0)
		{
			w = measureWidth(text);
			x -= w / 2;
		}
		
		// The width stays 0 only for left anchoring, in which case it is summed while drawing and
		// includes a trailing charSpacing; right and centre anchoring return the measured width
		// without it.
		if (w == 0)
		{
			for (int i=0; i<text.length; i++)
			{
				w += drawChar(g, text[i], x + w, y) + charSpacing;
			}
		}
		else
		{
			for (int i=0; i<text.length; i++)
			{
				x += drawChar(g, text[i], x, y) + charSpacing;
			}
		}
		
		return w;
	}
	
	/** Draws previously computed lines in a specified range onto the binding rect */
	public final void drawLineRange(Graphics g, char[] text, short[][] lines,
			int x, int y, int width, int anchor, int from, int count)
	{
		int end = from + count;
		// Only the end is clamped; from must already be a valid line index.
		if (end > lines.length)
			end = lines.length;
		
		int currentY = y + lineHeight;
		if ((anchor & Graphics.RIGHT) != 0)
			x += width;
		else if ((anchor & Graphics.HCENTER) != 0)
			x += width / 2;
		for (int i=from; i<end; i++)
		{
			if (lines[i][2] != 0) // skip lines with zero width
				drawLine(g, text, x, currentY, anchor, lines[i]);
			currentY += lineGap + lineHeight;
		}
	}
	
	public final short[][] drawLinesAligned(Graphics g, char[] text, int x, int y, int width, int height, int anchor, short[][] lines)
	{
		// E.g. height 50 with lineHeight 12 fits 4 lines, but the 2-pixel remainder drops it to 3;
		// height 48 keeps 4.
		int maxLines = height / lineHeight;
		if (maxLines > 1 && height % lineHeight != 0)
			// if the content doesn't fit exactly in the block, clip one line
			maxLines--;
		if (lines.length < maxLines)
			maxLines = lines.length;
		// A single line has no gap; otherwise each line counts one gap, e.g. 3 lines of 12 with
		// gap 2 give 42.
		int totalHeight = maxLines == 1 ? maxLines * lineHeight : maxLines * (lineGap + lineHeight); 
				
		int currentY;
		if ((anchor & Graphics.BOTTOM) != 0)
			currentY = y + lineHeight - totalHeight;
		else if ((anchor & Graphics.VCENTER) != 0)					
			currentY = y + lineHeight + ((height - totalHeight) >> 1);
		else // default vertical alignment = top
			currentY = y + lineHeight;
		if ((anchor & Graphics.RIGHT) != 0)
			x += width;
		else if ((anchor & Graphics.HCENTER) != 0)
			x += width / 2;
		for (int i=0; i<maxLines; i++)
		{
			if (lines[i][2] != 0) // skip lines with zero width
				drawLine(g, text, x, currentY, anchor, lines[i]);
			currentY += lineGap + lineHeight;
		}
		return lines;
	}

	///////////////////////////////////////////////////////////////////
	
	public final void drawLine(Graphics g, char[] text, int x, int y, int anchor, short[] line)
	{
		if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= line[2];
		}
		else if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= line[2] / 2;
		}
		
		// Both bounds of the line are inclusive.
		for (int i=line[0];i<line[1]+1;i++)
		{
			int w = drawChar(g, text[i], x, y);
			x += w + charSpacing;
		}
	}
	
	/** Returns the width of the character or 0 if it's missing  */
	public final int drawChar(Graphics g, char c, int x, int y)
	{
		if (c==' ')
			return spaceWidth;
		int index = findGlyph(c, 0, glyphChars.length - 1);
		if (index == -1)
		{
			return 0;
		}
		this.sheet.drawGroup(g, (short) glyphIndices[index], x, y, 0);
		return sheet.getGroupWidth(glyphIndices[index]);
	}
	
	/** Returns line wrapping information based on positions
	 * in the text, the first number indicating the first character of the line,
	 * the second number indicating the last one, the third is the line width.
	 * In most cases, you should have the result of this call buffered. */
	@SuppressWarnings("unchecked")
	public final short[][] wrapLines(char[] text, int width) 
	{
		int i = 0;
		Vector v = new Vector();
		short[] s = new short[3];
		s[0] = 0;
		s[1] = 0;
		s[2] = 0;
		
		while (i < text.length) 
		{			
			int word = 0;
			while (i < text.length && text[i]!='\n' && text[i] != ' ') 
			{
				word += charAdvance(text[i]) + charSpacing;
				i++;
			}
			
			// On an empty line the word is always taken, even if it is wider than the limit, so
			// one long word is never split.
			if (s[2] == 0) 
			{
				// just add the word to the line
				s[1] = (short)(i-1);
				s[2] += word;
			} 
			else 
			{
				// The comparison is strict, so a line exactly as wide as the limit is broken.
				if (s[2] + spaceWidth + charSpacing + word < width)
				{
					// there's at least one space between words
					s[1] = (short)(i-1);
					s[2] += spaceWidth + charSpacing + word;
				} 
				else
				{
					v.addElement(s);
					s = new short[3];
					// The next line starts two past the previous line's last character, skipping
					// the single space or newline between them; e.g. "ab cd" broken after "ab"
					// (last index 1) starts the new line at 3.
					s[0] = (short)(((short[])v.elementAt(v.size()-1))[1]+2);
					s[1] = (short)(i-1);
					s[2] = (short)word;
				}
			}
			 
			// element parts: from(s[0]); to(s[1]); pixel_length(s[2]);
			if (i < text.length && text[i] == '\n')
			{
				v.addElement(s);
				s = new short[3];
				s[0] = (short)(i+1);
				s[1] = (short)(i+1);
				s[2] = 0;
			}			
			// Steps past the space or newline that ended the word.
			i++;
		}
		
		// Clamps the last line for empty text or text ending in a newline; empty text yields the
		// single line {0,0,0}.
		if (s[0] > text.length-1) s[0] = (short)(text.length-1);
		if (s[1] > text.length-1) s[1] = (short)(text.length-1);
		if (s[0] < 0) s[0] = 0;
		if (s[1] < 0) s[1] = 0;

		v.addElement(s);		
		short[][] lines = new short[v.size()][];
		for (i=0;i<v.size();i++)
		{
			short[] s2 = (short[]) v.elementAt(i);
			// this part clips off the last unused spacing between chars
			lines[i] = new short[3];
			lines[i][0] = s2[0];
			lines[i][1] = s2[1];
			// Widths are summed as advance plus charSpacing per character, so the trailing spacing
			// is removed here; a width below charSpacing becomes 0, which draw methods skip.
			lines[i][2] = (short) (s2[2] < charSpacing? 0 : (s2[2] - charSpacing));
		}
		return lines;
	}
	
	/**
	 * No spacing after the last character, e.g. three 5-pixel glyphs with spacing 1 measure 17.
	 */
	public final int measureWidth(char[] text)
	{
		int w = 0;
		if (text.length < 1)
			return 0;
		w += charAdvance(text[0]);
		for (int i=1; i<text.length; i++)
		{
			w += charAdvance(text[i]);
			w+= charSpacing;
		}
		return w;
	}
	
	private int charAdvance(char c)
	{
		if (c==' ')
			return spaceWidth;
		int index = findGlyph(c, 0, glyphChars.length - 1);
		if (index < 0)
		{
			return 0;
		}
		return this.sheet.getGroupWidth(glyphIndices[index]);
	}
	
	/**
	 * Returns -1 when the character has no glyph; missing characters are drawn and measured as
	 * zero width.
	 */
	private int findGlyph(char c, int low, int high) {
		if (high < low)
			return -1;
		int i = (low + high) / 2;
		if (glyphChars[i] == c) 
		{
			return i;
		}
		if (c < glyphChars[i])
			return findGlyph(c, low, i - 1);
		return findGlyph(c, i + 1, high);
	}
	
}
