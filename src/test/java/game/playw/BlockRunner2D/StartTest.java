package game.playw.BlockRunner2D;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsToTheMainMenu() throws Exception {
		Harness.startToMenu("sflags: 1"); // too short to read: no flags
		// Without sflags or zedid, neither 7 nor 8 is listed.
		assertEquals("5,6,9,10,11", Harness.items());
		Harness.key('8');
		Harness.key('8');
		Harness.key('2');
		// '8', '8', '2' ends on index 1, the options.
		assertEquals(1, Harness.list().selectedIndex);
		Harness.key('5');
		Harness.menu(2); // options
		Harness.key(Harness.SOFT_RIGHT);
		Harness.menu(0);
		Harness.key('5');
		Harness.menu(2);
		Mid.gameScreen.pointerPressed(200, 300); // a tap on the right half: right soft key
		Mid.gameScreen.pointerReleased(200, 300);
		Harness.menu(0);

		// the cover's bottom line ends at its y
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		// The text is bottom-aligned at y 318, so its lowest lit row must be 317, the row just
		// above y.
		Mid.gameScreen.smallFont.drawWrapped(g, "PRESS ANY KEY", 0, 318, 240, 320, Graphics.BOTTOM | Graphics.HCENTER);
		int[] row = new int[240];
		int lowest = -1;
		for (int y = 0; y < 320; y++) {
			image.getRGB(row, 0, 240, 0, y, 240, 1);
			for (int x = 0; x < 240; x++)
				if ((row[x] & 0xffffff) != 0)
					lowest = y;
		}
		assertEquals(317, lowest);
	}
}
