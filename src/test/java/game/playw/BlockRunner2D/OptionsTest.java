/*
 * Toggles sound and hints, picks the third of five languages and reloads the save to show the
 * choice was kept; a later language change goes back to the options instead of the main menu.
 */
package game.playw.BlockRunner2D;

import static game.playw.BlockRunner2D.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void soundHintsAndLanguageAreSet() throws Exception {
		startToMenu();
		BlockRunnerCanvas game = Mid.gameScreen;
		choose(6);
		menu(2);
		assertEquals("15,113,18", items());
		choose(15);
		assertFalse(BlockRunnerCanvas.soundEnabled);
		choose(113);
		assertEquals("16,114,18", items());
		choose(18);
		menu(3);
		assertEquals(5, list().items.size());
		key('8');
		key('8');
		key('5'); // DEUTSCH
		menu(0); // no language was chosen before
		assertEquals(2, game.saveData.language);
		// Dropping saveData makes loadProgress read the stored copy, as at a new start.
		game.saveData = null;
		game.loadProgress();
		assertEquals(2, game.saveData.language);
		assertFalse(game.saveData.hintsOn);

		choose(6);
		menu(2);
		assertEquals("16,114,18", items());
		choose(18);
		menu(3);
		key('8');
		key('5'); // FRANCAIS
		menu(2); // back in the options
		assertEquals(1, game.saveData.language);
		choose(114);
		assertTrue(game.saveData.hintsOn);
	}
}
