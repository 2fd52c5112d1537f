package game.playw.BlockRunner2D;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsToTheMainMenu() throws Exception {
		Harness.startToMenu();
		assertEquals("5,6,9,10,11", Harness.items());
	}
}
