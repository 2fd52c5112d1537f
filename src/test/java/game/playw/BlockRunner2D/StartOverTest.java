/*
 * Saves progress for three cleared levels, declines and then confirms starting over from
 * Adventure, and checks that the score, the world progress and the star count are zero after a
 * reload.
 */
package game.playw.BlockRunner2D;

import static game.playw.BlockRunner2D.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StartOverTest {

	@Test
	public void startingOverResetsTheSavedProgress() throws Exception {
		startToMenu();
		BlockRunnerCanvas game = Mid.gameScreen;
		game.saveData.normalScore = 1200; // three levels cleared
		game.saveData.worldProgress[0] = 3;
		game.saveData.levelStarBits[0] = game.saveData.levelStarBits[1] = game.saveData.levelStarBits[2] = 7;
		game.saveProgress();
		choose(5);
		menu(13);
		choose(93);
		menu(1);
		// With a non-zero normalScore, Adventure asks whether to continue (13) or start over (12).
		assertEquals("13,12", items());
		choose(12);
		menu(11);
		key(SOFT_RIGHT); // not confirmed
		menu(1);
		choose(12);
		menu(11);
		key('5');
		menu(8);
		assertEquals(0, game.saveData.normalScore);
		key(SOFT_RIGHT);
		key(SOFT_RIGHT);
		key(SOFT_RIGHT);
		menu(0);
		game.saveData = null;
		game.loadProgress();
		assertEquals(0, game.saveData.normalScore);
		assertEquals(0, game.saveData.worldProgress[0]);
		assertEquals(0, game.countStars());
	}
}
