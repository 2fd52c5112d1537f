package game.playw.BlockRunner2D;

import static game.playw.BlockRunner2D.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class HintsTest {

	private static void firstLevel() throws Exception {
		choose(5);
		menu(13);
		choose(93);
		if (Mid.gameScreen.saveData.progress != 0) {
			menu(1);
			choose(13);
		}
		menu(8);
		key('5');
		menu(9);
		key('5');
	}

	@Test
	public void theRobotHintsOnTriggerTilesWhenHintsAreWanted() throws Exception {
		startToMenu();
		BlockRunnerCanvas game = Mid.gameScreen;
		firstLevel();
		GameScreen2 play = levelMenu(13);
		key(SOFT_LEFT); // hints wanted
		waitFor("the robot", () -> play.robotActive);
		assertEquals(BlockRunnerCanvas.strings[68], play.messageBox.text); // press 4
		int z = WorldView.cameraZ, x = play.level.blockInfo[1][0];
		Thread.sleep(1000);
		assertEquals("the runner waits", z, WorldView.cameraZ);
		key('4');
		assertFalse(play.robotActive);
		assertEquals(x + 2048, play.level.blockInfo[1][0]);
		assertTrue(game.saveData.soundOn);
		assertFalse(game.saveData.musicOn);

		key(SOFT_RIGHT);
		levelMenu(0);
		choose(0);
		menu(0);
		choose(6);
		menu(2);
		choose(113); // hints off
		key(SOFT_RIGHT);
		menu(0);
		firstLevel(); // not asked again
		assertTrue(playLevel());
		assertEquals("no hint shown", "", ((GameScreen2) screen()).messageBox.text);
	}
}
