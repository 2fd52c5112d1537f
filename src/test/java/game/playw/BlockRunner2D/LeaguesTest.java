/*
 * Seeds the random numbers so that a league picks level 2 and then the final, plays both and
 * checks that the league list grows to two entries and bestLeague becomes 1.
 */
package game.playw.BlockRunner2D;

import static game.playw.BlockRunner2D.Harness.*;
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class LeaguesTest {

	@Test
	public void aLeaguePlayedToItsFinalOpensTheNext() throws Exception {
		startToMenu();
		BlockRunnerCanvas game = Mid.gameScreen;
		MathUtil.random = new Random(4); // level 2, then the final
		choose(5);
		menu(13);
		choose(109);
		menu(15);
		assertEquals(1, list().items.size());
		key('5');
		assertTrue(playLevel());
		// currentLevel counts from zero, so 1 is level 2.
		assertEquals(1, game.currentLevel);
		waitFor("the final", () -> game.currentLevel == 50);
		assertTrue(playLevel());
		levelMenu(1); // league complete
		assertEquals("109", items());
		choose(109);
		menu(15);
		assertEquals(2, list().items.size());
		assertEquals(1, game.saveData.bestLeague);
	}
}
