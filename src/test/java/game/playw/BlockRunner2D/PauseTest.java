/*
 * Pauses a running level and checks that it stands still, resumes it, hides and shows the MIDlet
 * to bring the pause menu back, toggles sound, restarts, then leaves through the level select.
 */
package game.playw.BlockRunner2D;

import static game.playw.BlockRunner2D.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

	@Test
	public void pausesResumesRestartsAndLeaves() throws Exception {
		startToMenu();
		GameScreen2 play = startLevel(0);
		levelMenu(13);
		key(SOFT_RIGHT);
		running();

		key(SOFT_RIGHT);
		levelMenu(0);
		assertEquals("22,23,29,15,0", items());
		// cameraZ moves while the runner runs, so the same value a second later shows that the
		// level is paused.
		int z = WorldView.cameraZ;
		Thread.sleep(1000);
		assertEquals("the runner waits", z, WorldView.cameraZ);
		choose(22);
		running();
		waitFor("the runner on", () -> WorldView.cameraZ != z);

		Mid.app.pauseApp(); // hidden
		Mid.app.startApp(); // shown again
		levelMenu(0);
		choose(15);
		assertFalse(BlockRunnerCanvas.soundEnabled);
		assertEquals("22,23,29,16,0", items());
		BlockRunner first = play.level.player;
		choose(23);
		waitFor("restarted", () -> play.level.player != first);
		running();

		key(SOFT_RIGHT);
		levelMenu(0);
		choose(29);
		menu(8); // level select
		key('5');
		menu(9);
		key('5');
		running(); // hints were answered once
		key(SOFT_RIGHT);
		levelMenu(0);
		choose(0);
		menu(0);
	}
}
