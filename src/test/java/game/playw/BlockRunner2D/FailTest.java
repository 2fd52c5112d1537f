/*
 * Plays level 1 until the runner falls off, retries it from the level menu, then opens level 11 by
 * editing the save data and waits for its trap to end the run with the runner in state 4.
 */
package game.playw.BlockRunner2D;

import static game.playw.BlockRunner2D.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class FailTest {

	@Test
	public void fallingOffAndTheTrapEndTheLevel() throws Exception {
		startToMenu();
		BlockRunnerCanvas game = Mid.gameScreen;
		GameScreen2 play = startLevel(0);
		levelMenu(13);
		key(SOFT_RIGHT); // no hints
		waitFor("the fall", () -> play.level.player.finished);
		levelMenu(7);
		assertEquals("23,0", items());
		BlockRunner fallen = play.level.player;
		choose(23); // retry
		waitFor("the level again", () -> play.level.player != fallen);
		running();

		key(SOFT_RIGHT);
		levelMenu(0);
		choose(0);
		menu(0);
		game.saveData.worldProgress[0] = 10; // levels 1 to 11 open
		game.saveData.normalScore = 1;
		// normalScore is non-zero, so startLevel takes the Continue step before the world select
		// and row 10 is level 11.
		GameScreen2 trap = startLevel(10);
		waitFor("the trap", () -> trap.level.player.finished);
		assertEquals(4, trap.level.player.state);
		levelMenu(8);
		choose(0);
		menu(0);
	}
}
