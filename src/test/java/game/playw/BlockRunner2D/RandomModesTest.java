/*
 * Plays two seeded levels in the first random mode, checking that their scores add up in
 * modeOneScore and set modeOneBest, then loses at once in the second mode and checks that both
 * bests survive a reload.
 */
package game.playw.BlockRunner2D;

import static game.playw.BlockRunner2D.Harness.*;
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class RandomModesTest {

	/**
	 * Opens the list of random modes from Play.
	 */
	private static void randomMenu() throws Exception {
		choose(5);
		menu(13);
		choose(94);
		menu(14);
	}

	@Test
	public void randomLevelsAddUpTheirScoresAndKeepTheRecords() throws Exception {
		startToMenu();
		BlockRunnerCanvas game = Mid.gameScreen;
		MathUtil.random = new Random(18); // levels 3, 12, then 27
		randomMenu();
		// The list shows the selected mode's record as its message, so moving with key 2 switches
		// it to the other mode's record.
		waitFor("its record", () -> list().message == BlockRunnerCanvas.strings[95]);
		key('2');
		assertEquals(BlockRunnerCanvas.strings[96], list().message);
		key('8');
		key('5');
		assertTrue(playLevel());
		levelMenu(4);
		int first = game.levelScore;
		assertEquals(first, game.saveData.modeOneScore);
		assertEquals("27,0", items());
		choose(27);
		waitFor("the next level", () -> !level().level.player.isFinished());
		assertTrue(playLevel());
		levelMenu(4);
		assertEquals(first + game.levelScore, game.saveData.modeOneScore);
		assertEquals(game.saveData.modeOneScore, game.saveData.modeOneBest);
		choose(0);
		menu(0);

		randomMenu();
		key('2');
		key('5'); // star hunt
		running();
		tap('4');
		tap('4'); // pushed off the path
		levelMenu(12); // its game over
		assertEquals(game.levelScore, game.saveData.modeTwoScore);
		assertEquals("0", items());
		choose(0);
		menu(0);
		// The bests are kept before the reload so they can be compared with what loadProgress
		// reads back.
		int record = game.saveData.modeOneBest, stars = game.saveData.modeTwoBest;
		game.saveData = null;
		game.loadProgress();
		assertEquals(record, game.saveData.modeOneBest);
		assertEquals(stars, game.saveData.modeTwoBest);
	}
}
