/*
 * Answers yes to the hints question, checks that the robot holds the runner until 4 is pressed and
 * that the answer is saved, then turns hints off and plays level 1 without a message.
 */
package game.playw.BlockRunner2D;

import static game.playw.BlockRunner2D.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class HintsTest {

	@Test
	public void theRobotHintsOnTriggerTilesWhenHintsAreWanted() throws Exception {
		startToMenu();
		BlockRunnerCanvas game = Mid.gameScreen;
		startLevel(0);
		GameScreen2 play = levelMenu(13);
		key(SOFT_LEFT); // hints wanted
		waitFor("the robot", () -> play.robotActive);
		assertEquals(BlockRunnerCanvas.strings[68], play.messageBox.text); // press 4
		// The camera depth and the second block's x are kept to show that the runner stands still
		// and that key 4 shifts that block by 2048.
		int z = WorldView.cameraZ, x = play.level.blockInfo[1][0];
		Thread.sleep(1000);
		assertEquals("the runner waits", z, WorldView.cameraZ);
		key('4');
		assertFalse(play.robotActive);
		assertEquals(x + 2048, play.level.blockInfo[1][0]);
		assertTrue(game.saveData.hintsOn);
		assertFalse(game.saveData.askHints);

		key(SOFT_RIGHT);
		levelMenu(0);
		choose(0);
		menu(0);
		choose(6);
		menu(2);
		choose(113); // hints off
		key(SOFT_RIGHT);
		menu(0);
		startLevel(0); // not asked again
		assertTrue(playLevel());
		assertEquals("no hint shown", "", ((GameScreen2) screen()).messageBox.text);
	}
}
