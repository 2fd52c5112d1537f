/*
 * Enters a key code on the world select and checks that cheat mode comes on, that 135 stars are
 * counted and that world 4 then lists five levels.
 */
package game.playw.BlockRunner2D;

import static game.playw.BlockRunner2D.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest {

	@Test
	public void theCodeAtWorldSelectOpensAllLevels() throws Exception {
		startToMenu("sflags: 001");
		choose(5);
		menu(13);
		choose(93);
		menu(8);
		for (char c : "22884646".toCharArray())
			key(c);
		assertTrue(BlockRunnerCanvas.cheatMode); // MODE:CHEAT
		assertEquals(135, Mid.gameScreen.countStars());
		// Key 6 moves the world selection right until the fourth entry is selected.
		while (list().selectedIndex != 3)
			key('6');
		key('5');
		menu(9);
		assertEquals(5, list().items.size()); // world 4: levels 46 to 50
	}
}
