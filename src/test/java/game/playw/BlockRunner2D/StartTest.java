package game.playw.BlockRunner2D;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsToTheMainMenu() throws Exception {
		Harness.startToMenu();
		assertEquals("5,6,9,10,11", Harness.items());
		Harness.key('8');
		Harness.key('8');
		Harness.key('2');
		assertEquals(1, Harness.list().selectedIndex);
		Harness.key('5');
		Harness.menu(2); // options
		Harness.key(Harness.SOFT_RIGHT);
		Harness.menu(0);
	}
}
