/*
 * Walks the three info text screens, scrolls the last one down two lines and back up one, then
 * checks that the about screen shows the version from the JAD.
 */
package game.playw.BlockRunner2D;

import static game.playw.BlockRunner2D.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class InfoTest {

	@Test
	public void infoScreensScrollAndAboutShowsTheVersion() throws Exception {
		startToMenu();
		choose(9);
		menu(4);
		assertEquals("19,20,21", items());
		choose(19);
		menu(5);
		assertEquals(BlockRunnerCanvas.strings[70], list().menu.text);
		key(SOFT_RIGHT);
		menu(4);
		choose(20);
		menu(7);
		assertEquals(BlockRunnerCanvas.strings[69], list().menu.text);
		key(SOFT_RIGHT);
		menu(4);
		choose(21);
		menu(6);
		assertTrue(list().menu.text.indexOf(BlockRunnerCanvas.strings[66]) > 0);
		key('8');
		key('8');
		// Each press of 8 scrolls one line, a line being the font's line height plus its gap.
		assertEquals(2 * (list().menu.font.lineHeight + list().menu.font.lineGap), list().menu.offset);
		key('2');
		assertTrue(list().menu.canScrollUp());
		key(SOFT_RIGHT);
		menu(4);
		key(SOFT_RIGHT);
		menu(0);
		choose(10);
		menu(10);
		assertTrue(list().menu.text.indexOf("V.1.0.3") > 0);
		// Replacing a key with itself must leave the text unchanged, even though the text still
		// holds the key.
		assertEquals("V.1.0.3 ($1)", GameUtil.replaceAll("$1", "$1", "V.1.0.3 ($1)")); // a text that holds the key
		key(SOFT_RIGHT);
		menu(0);
	}
}
