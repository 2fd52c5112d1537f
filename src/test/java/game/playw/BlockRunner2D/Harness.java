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
		out.write("MIDlet-1: Block Runner 2D,,game.playw.BlockRunner2D.Mid\nMIDlet-Name: Block Runner 2D\n"
				+ "MIDlet-Version: 1.0.3\nMIDlet-Vendor: playw\n");
		for (String p : properties)
			out.write(p + "\n");
		out.close();
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.toURI().toString(),
				"game.playw.BlockRunner2D.Mid" });
		waitFor("the canvas", () -> Mid.gameScreen != null);
	}

	/** Starts the game and goes through the sound prompt and the cover to the main menu. */
	static MenuScreen startToMenu(String... properties) throws Exception {
		start(properties);
		waitFor("the sound prompt", () -> screen() instanceof SplashScreen && BlockRunnerCanvas.strings != null);
		Thread.sleep(1500);
		key('5');
		key('5');
		return menu(0);
	}

	static Screen screen() throws Exception {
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
				&& Mid.gameScreen.renderer.isFinished() && list().elapsed > 1000);
		return (MenuScreen) screen();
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
		while (((NamedValue) l.items.elementAt(l.selectedIndex)).value != id) {
			if (l.selectedIndex == l.items.size() - 1)
				throw new AssertionError("no item " + id + " in " + items());
			key('8');
		}
		key('5');
	}

	static void key(int code) throws InterruptedException {
		Mid.gameScreen.keyPressed(code);
		Thread.sleep(60);
		Mid.gameScreen.keyReleased(code);
		Thread.sleep(600);
	}

	static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				if (c.holds())
					return;
			} catch (NullPointerException | ClassCastException e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}
}
