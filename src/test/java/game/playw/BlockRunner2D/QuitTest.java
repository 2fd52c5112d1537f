/*
 * Declines the quit prompt once, then confirms it and checks that the MIDlet has ended, its canvas
 * cleared and its running flag off.
 */
package game.playw.BlockRunner2D;

import static game.playw.BlockRunner2D.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest {

	@Test
	public void quitEndsTheMidletOnceConfirmed() throws Exception {
		startToMenu();
		choose(11);
		menu(12);
		key(SOFT_RIGHT);
		menu(0);
		choose(11);
		menu(12);
		key('5');
		waitFor("the end", () -> Mid.app == null);
		assertNull(Mid.gameScreen);
		assertFalse(BlockRunnerCanvas.running);
	}
}
