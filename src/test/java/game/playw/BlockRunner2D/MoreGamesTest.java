/*
 * Starts with a user id and server address in the JAD, declines and then accepts the more-games
 * question, and checks that the emulator is asked to open a page whose deciphered data holds the
 * id and the expected values, after which the MIDlet has ended.
 */
package game.playw.BlockRunner2D;

import static game.playw.BlockRunner2D.Harness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {

	private static String request;

	@Test
	public void itsYesOpensTheGamesPageWithThePlayerAndEndsTheGame() throws Exception {
		// The emulator reports the platform request as a message; its text, which holds the URL,
		// is kept for the checks below.
		Message.addListener((level, title, text, t) -> request = text);
		startToMenu("sflags: 0100", "zedid: 044A1B2C3D4", "pg_url: localhost:8123");
		assertEquals("5,6,8,9,10,11", items());
		choose(8);
		waitFor("the question", () -> Mid.gameScreen.dialog != null);
		assertEquals(BlockRunnerCanvas.strings[130], new String(Mid.gameScreen.dialog.text));
		key(SOFT_RIGHT); // no
		menu(0);
		choose(8);
		waitFor("the question", () -> Mid.gameScreen.dialog != null);
		key(SOFT_LEFT); // yes
		waitFor("the page", () -> request != null && Mid.app == null);
		String url = request.substring(request.indexOf("http://"));
		assertTrue(url, url.startsWith("http://localhost:8123/pg/gw?dat="));
		DataInputStream dat = new DataInputStream(new ByteArrayInputStream(
				Mid.decryptBytes(BlockRunnerCanvas.hexToBytes(url.substring(url.indexOf('=') + 1)))));
		// The zedid 044A1B2C3D4 splits into 44, read as a short, and A1B2C3D4, read as an int.
		assertEquals(44, dat.readShort());
		assertEquals(0xA1B2C3D4, dat.readInt());
		assertEquals(141, dat.readUnsignedByte());
		assertEquals(1, dat.readByte());
		assertEquals(1001, dat.readInt());
	}
}
