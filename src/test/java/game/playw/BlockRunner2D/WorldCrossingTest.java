/*
 * Marks levels 1 to 14 as cleared with all stars, plays level 15 and checks that the results
 * announce the next world and that item 27 starts level 16 in world 2.
 */
package game.playw.BlockRunner2D;

import static game.playw.BlockRunner2D.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class WorldCrossingTest {

	@Test
	public void theNextLevelAfterAWorldsLastOpensTheNextWorld() throws Exception {
		startToMenu();
		BlockRunnerCanvas game = Mid.gameScreen;
		game.saveData.normalScore = 1; // levels 1 to 14 cleared with all their stars
		game.saveData.worldProgress[0] = 14;
		for (int i = 0; i < 14; i++)
			game.saveData.levelStarBits[i] = 7;
		choose(5);
		menu(13);
		choose(93);
		menu(1);
		choose(13);
		menu(8);
		key('4'); // world 2 is open: back to world 1
		key('5');
		menu(9);
		// Fourteen presses of 8 select the fifteenth row, level 15.
		for (int i = 0; i < 14; i++)
			key('8');
		key('5');
		assertTrue(playLevel());
		GameScreen2 play = levelMenu(1);
		assertEquals(BlockRunnerCanvas.strings[85].replace('^', '\n'), play.menu.menu.text); // the next world is open
		key('5');
		levelMenu(3);
		key('5');
		levelMenu(4);
		assertEquals("27,28,29,0", items());
		choose(27);
		waitFor("world 2", () -> screen() != play && level().level.player.state >= 0);
		// currentLevel and currentWorld count from zero, so 15 and 1 are level 16 in world 2.
		assertEquals(15, game.currentLevel);
		assertEquals(1, game.currentWorld);
	}
}
