package game.playw.BlockRunner2D;

import static game.playw.BlockRunner2D.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class OnlineTest {

	/** Waits for the dialog in the given mode: 0 message, 1 choice, 2 waiting, 3 text entry. */
	private static TextScreen dialog(int mode) throws Exception {
		waitFor("dialog " + mode, () -> Mid.gameScreen.dialog != null && Mid.gameScreen.dialog.mode == mode);
		Thread.sleep(300);
		return Mid.gameScreen.dialog;
	}

	/** Types on the keypad: each letter is its key pressed as many times as its place on the key. */
	private static void type(String keys) throws Exception {
		for (String letter : keys.split(" ")) {
			for (int i = 0; i < letter.length(); i++)
				tap(letter.charAt(i));
			Thread.sleep(1100);
		}
	}

	@Test
	public void scoresAreSentAndListedAfterTheNameIsRegistered() throws Exception {
		// Port 0 lets the system pick a free port, which port() then reports.
		HighscoreServer server = HighscoreServer.start(0);
		startToMenu("zedid: 044A1B2C3D4", "pg_url: localhost:" + server.port());
		// With zedid set, the main menu lists 7.
		assertEquals("5,6,7,9,10,11", items());
		BlockRunnerCanvas.score = 1500;
		choose(7);
		menu(17);
		assertEquals("133,134", items());
		choose(133);
		dialog(1); // connect?
		key(SOFT_LEFT);
		assertEquals(BlockRunnerCanvas.highscoreLines[5], new String(dialog(3).text));
		type("2 222 33"); // A C E
		assertEquals("ACE", BlockRunnerCanvas.keypad.buffer.toString());
		key(SOFT_LEFT);
		menu(19);
		assertEquals("ACE", Mid.userName);
		assertEquals(1, BlockRunnerCanvas.records.length);
		assertEquals("ACE", BlockRunnerCanvas.records[0].playerName);
		assertEquals(1500, BlockRunnerCanvas.records[0].score);
		// A sent score is reset to 0.
		assertEquals(0, BlockRunnerCanvas.score);

		// another phone, the same name
		Mid.userId = "0441F2E3D4C";
		Mid.userName = "";
		BlockRunnerCanvas.score = 900;
		key(SOFT_RIGHT);
		menu(17);
		choose(134);
		dialog(1);
		key(SOFT_LEFT);
		dialog(3);
		type("2 222 33");
		key(SOFT_LEFT);
		assertEquals(BlockRunnerCanvas.highscoreLines[10], new String(dialog(0).text)); // taken
		key(SOFT_LEFT);
		dialog(3);
		type("22 666 22"); // B O B
		key(SOFT_LEFT);
		menu(19);
		assertEquals("BOB", Mid.userName);
		// Both players are listed, ACE's 1500 ahead of BOB's 900.
		assertEquals(2, BlockRunnerCanvas.records.length);
		assertEquals("ACE", BlockRunnerCanvas.records[0].playerName);
		assertEquals("BOB", BlockRunnerCanvas.records[1].playerName);

		server.stop();
		key(SOFT_RIGHT);
		menu(17);
		choose(133);
		// With the server gone, the retry question begins with "-5: " and highscoreLines[7].
		assertTrue(new String(dialog(1).text).startsWith("-5: " + BlockRunnerCanvas.highscoreLines[7]));
		key(SOFT_RIGHT); // no retry
		menu(17);
	}
}
