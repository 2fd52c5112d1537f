/*
 * Plays level 1 to its goal, checks the results and the saved stars, goes on to level 2, then
 * reloads the save as a new start would and checks that Continue is offered and two levels are
 * listed.
 */
package game.playw.BlockRunner2D;

import static game.playw.BlockRunner2D.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {

	@Test
	public void playsTheFirstLevelToItsGoalAndKeepsTheProgress() throws Exception {
		startToMenu();
		BlockRunnerCanvas game = Mid.gameScreen;
		choose(5);
		menu(13);
		choose(93);
		menu(8);
		key('6'); // world 2 opens at 25 stars
		key('5');
		menu(8);
		key('4');
		key('5');
		menu(9);
		assertEquals(1, list().items.size());
		key('5');

		assertTrue("goal reached", playLevel());
		levelMenu(3); // results: time, items, stars, score, best
		// Three stars are stored as three bits, giving the 7 checked after the reload.
		assertEquals(3, game.starsTaken);
		assertEquals(1, game.pendingLevel);
		assertEquals(1, game.tick);
		assertEquals(game.levelScore, game.saveData.levelBestScore[0]);
		key('5');
		levelMenu(4);
		assertEquals("27,28,29,0", items());
		choose(27);
		waitFor("level 2", () -> level().game.currentLevel == 1 && level().level.player.state == 1);

		key(SOFT_RIGHT);
		levelMenu(0);
		choose(0);
		menu(0);
		game.saveData = null;
		game.loadProgress(); // as the next start does
		assertEquals(1, game.saveData.worldProgress[0]);
		assertEquals(7, game.saveData.levelStarBits[0]);
		assertTrue(game.saveData.normalScore > 0);
		choose(5);
		menu(13);
		choose(93);
		menu(1); // continue or start over
		choose(13);
		menu(8);
		key('5');
		menu(9);
		// worldProgress of 1 makes level 2 playable, so the list grows from one row to two.
		assertEquals(2, list().items.size());
	}
}
