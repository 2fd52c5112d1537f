package game.playw.BlockRunner2D;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator (headless, system class loader) and drives it with keys. */
final class Harness {

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts Mid with the JAD properties given as "name: value" lines. */
	static void start(String... properties) throws Exception {
		File jad = File.createTempFile("BlockRunner2D", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// The version written here is the one InfoTest expects on the About screen.
		out.write("MIDlet-1: Block Runner 2D,,game.playw.BlockRunner2D.Mid\nMIDlet-Name: Block Runner 2D\n"
				+ "MIDlet-Version: 1.0.3\nMIDlet-Vendor: playw\n");
		for (String p : properties)
			out.write(p + "\n");
		out.close();
		// With the system class loader, the statics read by these tests are those of the running
		// game.
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(),
				"game.playw.BlockRunner2D.Mid" });
		waitFor("the canvas", () -> Mid.gameScreen != null);
	}

	/** Starts the game and goes through the sound prompt and the cover to the main menu. */
	static MenuScreen startToMenu(String... properties) throws Exception {
		start(properties);
		// The strings must be loaded, since later asserts read BlockRunnerCanvas.strings.
		waitFor("the sound prompt", () -> screen() instanceof SplashScreen && BlockRunnerCanvas.strings != null);
		Thread.sleep(1500);
		// The first '5' answers the sound prompt. The second passes the cover.
		key('5');
		key('5');
		return menu(0);
	}

	static Screen screen() throws Exception {
		// Reflection is used because activeScreen is not reachable otherwise.
		Field f = BlockRunnerCanvas.class.getDeclaredField("activeScreen");
		f.setAccessible(true);
		return (Screen) f.get(null);
	}

	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Waits for the menu screen in the given mode, with its transition finished. */
	static MenuScreen menu(int mode) throws Exception {
		waitFor("menu mode " + mode, () -> screen() instanceof MenuScreen && (Integer) get(screen(), "mode") == mode
				&& shown() && list().elapsed > 1000);
		return (MenuScreen) screen();
	}

	/** Whether the screen is revealed, its transition over. */
	static boolean shown() {
		return Mid.gameScreen.transition.getDirection() == 0 && Mid.gameScreen.transition.isFinished();
	}

	static GameScreen list() throws Exception {
		return (GameScreen) get(screen(), "menu");
	}

	/** The ids of the items of the shown list. */
	static String items() throws Exception {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < list().items.size(); i++)
			s.append(i == 0 ? "" : ",").append(((NamedValue) list().items.elementAt(i)).value);
		return s.toString();
	}

	/** Moves the selection to the item with the given id and selects it. */
	static void choose(int id) throws Exception {
		GameScreen l = list();
		int target = 0;
		// Fails with the shown ids when the id is not in the list. '8' moves down and '2' moves
		// up.
		while (((NamedValue) l.items.elementAt(target)).value != id)
			if (++target == l.items.size())
				throw new AssertionError("no item " + id + " in " + items());
		while (l.selectedIndex != target)
			key(l.selectedIndex < target ? '8' : '2');
		key('5');
	}

	/** From the main menu: Play, Adventure (Continue once there is progress), world 1, the level at the given row. */
	static GameScreen2 startLevel(int row) throws Exception {
		choose(5);
		menu(13);
		choose(93);
		// With saved progress, menu 1 asks whether to continue, and 13 continues.
		if (Mid.gameScreen.saveData.normalScore != 0) {
			menu(1);
			choose(13);
		}
		menu(8);
		key('5');
		menu(9);
		// Rows count from world 1's first level, so row 10 is level 11.
		for (int i = 0; i < row; i++)
			key('8');
		key('5');
		return level();
	}

	/** Waits for a level to be running (its countdown started) and returns its screen. */
	static GameScreen2 level() throws Exception {
		waitFor("a level", () -> screen() instanceof GameScreen2 && ((GameScreen2) screen()).level.player != null
				&& Mid.gameScreen.transition.isFinished());
		return (GameScreen2) screen();
	}

	/**
	 * Plays the running level as a player: keeps the block under the runner in line with the next
	 * block of the path (traps aside), until the goal or a fall. Returns true at the goal.
	 */
	static boolean playLevel() throws Exception {
		GameScreen2 play = level();
		WorldView world = play.level;
		BlockRunner runner = world.player;
		// Gives up after two minutes.
		long end = System.currentTimeMillis() + 120000;
		while (!runner.isFinished() && !runner.finished) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the level did not end");
			if (play.menuOpen && play.menu.state == 13 && shown())
				key(SOFT_RIGHT); // no hints
			// While the robot hint is up, the key it asks for is tapped so the runner goes on.
			if (play.robotActive)
				tap(play.hintKey);
			int a = runner.findLandingBlock();
			if (a >= 0 && runner.state == 1 && !runner.moving && !play.menuOpen && !play.robotActive) {
				int b = a + 1;
				// Tiles whose low 6 bits are 16 are passed over as traps.
				while (b < world.tiles.length && (world.tiles[b][0] & 63) == 16)
					b++;
				if (b < world.tiles.length) {
					int[] from = world.blockInfo[a], to = world.blockInfo[b];
					// A push only happens when blocks are out of line. '8' needs from[1] to exceed
					// to[1] by more than 2048, and 0 means nothing is pressed.
					char push = from[0] < to[0] ? '4' : from[0] > to[0] ? '6' : from[1] < to[1] ? '2'
							: from[1] > to[1] + 2048 ? '8' : 0;
					if (push != 0)
						tap(push);
				}
			}
			Thread.sleep(20);
		}
		return runner.isFinished();
	}

	/** Waits for the runner to run, no menu over the level. */
	static void running() throws Exception {
		waitFor("the runner", () -> level().level.player.state == 1 && !level().menuOpen && shown());
	}

	/** Waits for the level's menu in the given state, its transition finished. */
	static GameScreen2 levelMenu(int state) throws Exception {
		waitFor("level menu state " + state, () -> screen() instanceof GameScreen2 && ((GameScreen2) screen()).menuOpen
				&& list().state == state && shown() && list().elapsed > 1000);
		return (GameScreen2) screen();
	}

	/**
	 * Press and release with no hold, then 250 ms. key() instead holds for 60 ms and then waits
	 * 600 ms.
	 */
	static void tap(int code) throws InterruptedException {
		Mid.gameScreen.keyPressed(code);
		Mid.gameScreen.keyReleased(code);
		Thread.sleep(250);
	}

	static void key(int code) throws InterruptedException {
		BlockRunnerCanvas canvas = Mid.gameScreen;
		canvas.keyPressed(code);
		Thread.sleep(60);
		canvas.keyReleased(code);
		Thread.sleep(600);
	}

	/** What is on the screen, for a failure's message. */
	static String describe() {
		try {
			return screen().getClass().getSimpleName() + " list state " + list().state + " items " + items() + " level "
					+ Mid.gameScreen.currentLevel + (Mid.gameScreen.dialog != null ? " dialog " + Mid.gameScreen.dialog.mode : "");
		} catch (Exception e) {
			return String.valueOf(e);
		}
	}

	static void waitFor(String what, Condition c) throws Exception {
		// Gives up after 30 s and polls every 50 ms.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				// A null or a screen of another type means "not yet". Any other exception fails
				// the test at once.
				if (c.holds())
					return;
			} catch (NullPointerException | ClassCastException e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (" + describe() + ")");
			Thread.sleep(50);
		}
	}
}
