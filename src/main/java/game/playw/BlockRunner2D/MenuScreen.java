package game.playw.BlockRunner2D;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.j2me.graphics.SpriteSheet;
import z.playw.j2me.util.ResourceLoader;

final class MenuScreen extends Screen {

	public static final int[][] leagueLevels = { { 50, 0, 1, 2, 3, 4 },
			{ 51, 5, 6, 7, 8, 9 }, { 52, 10, 11, 12, 13, 14 },
			{ 53, 15, 16, 17, 18, 19 }, { 54, 20, 21, 22, 23, 24 },
			{ 55, 25, 26, 27, 28, 29 }, { 56, 30, 31, 32, 33, 34 },
			{ 57, 35, 36, 37, 38, 39 }, { 58, 40, 41, 42, 43, 44 },
			{ 59, 45, 46, 47, 48, 49 } };
	private GameScreen menu;
	private int mode;
	private Vector history = new Vector();
	private int cheatIndex;
	char[] cheatCode = new char[] { '2', '2', '8', '8', '4', '6', '4', '6' };

	MenuScreen(BlockRunnerCanvas mainCanvas) {
		super(mainCanvas);
	}

	MenuScreen(BlockRunnerCanvas mainCanvas, int mode) {
		super(mainCanvas);
		cheatIndex = 0;
		this.mode = mode;
	}

	@Override
	final void loadResources(Graphics g, int phase) {
		switch (phase) {

		case 5:
			System.gc();
			return;

		case 10:
			game.tileSet = SpriteSheet.loadFromBytes(ResourceLoader.getInstance().loadBytes("menu.ajo"), 0);
			return;

		case 20:
			return;

		case 40:
			return;

		case 50:
			return;

		case 60:
			return;

		case 70:
			return;

		case 80:
			menu = new GameScreen(game, g, game.smallFont, game.menuFont,
					game.textFont, game.background);
			menu.listener = this;

			// Language not chosen yet: load the default one.
			if (game.saveData != null && game.saveData.language == -1) {
				Mid.detectRegion();
				int originalLanguage = game.saveData.language;
				game.saveData.language = 0;
				game.loadStrings();
				game.saveData.language = originalLanguage;
			}

			if (BlockRunnerCanvas.paused) {
				pushMode(13);
				pushMode(15);
				BlockRunnerCanvas.paused = false;
			} else
				buildMenu(mode);
			return;

		case 90:
			game.transition.start(0, 1, 1000);
			return;

		default:
			return;

		}
	}

	@Override
	final void release() {
		menu = null;
		game.tileSet = null;

		System.gc();
	}

	final void buildMenu(int mode) {
		menu.clear();
		this.mode = mode;

		// Small rect for item menu.
		menu.rowHeight = 20;
		int x, y, w, h;
		x = GameUtil.scaleWidth(BlockRunnerCanvas.screenGraphics, 205) - 60;
		w = 240 - GameUtil.scaleWidth(BlockRunnerCanvas.screenGraphics, 102);
		y = (130 + game.tileSet.getFrameHeight(21) + 4);
		h = (320 - y
				- (game.tileSet.getGroupHeight(69) >> 1) - game.tileSet
				.getFrameHeight(21)) - 3;
		menu.setBounds(x, y, w, h);
		menu.visibleRows = 3;
		menu.state = 0;
		{
			menu.menu.setBounds(x, y, w, h);
		}

		switch (mode) {

		case 0: // Main menu.

			menu.message = BlockRunnerCanvas.getString(0);

			addItem(5);
			addItem(6);
			if (Mid.online)
				addItem(7);
			if (Mid.moreGamesEnabled)
				addItem(8);
			addItem(9);
			addItem(10);
			addItem(11);

			break;

		case 1: // Continue menu.

			menu.message = BlockRunnerCanvas.getString(5);
			addItem(13);
			addItem(12);

			break;

		case 2: // Sound On/Off menu.

			menu.message = BlockRunnerCanvas.getString(6);
			addItem(BlockRunnerCanvas.soundEnabled ? 15 : 16);
			addItem(game.saveData.hintsOn ? 113 : 114);
			addItem(18);

			break;

		case 3: // Language menu.

			menu.state = 6;
			menu.message = "";

			menu.addLabel(Mid.languageNames[0]);
			menu.addLabel(Mid.languageNames[1]);
			menu.addLabel(Mid.languageNames[2]);
			menu.addLabel(Mid.languageNames[3]);
			menu.addLabel(Mid.languageNames[4]);

			break;

		case 4: // Submenu of text screens.

			menu.message = BlockRunnerCanvas.getString(9);

			addItem(19);
			addItem(20);
			addItem(21);

			break;

		case 5: // Text screen.

			menu.message = BlockRunnerCanvas.getString(19);
			menu.setMenuText(GameUtil.replaceAll(
					BlockRunnerCanvas.getString(70), "^", "\n"));
			menu.state = 1;

			break;

		case 6: // Help screen.

			menu.message = BlockRunnerCanvas.getString(21);
			menu.setMenuText(buildHelpText());
			menu.state = 1;

			break;

		case 7: // Text screen.

			menu.message = BlockRunnerCanvas.getString(20);
			menu.setMenuText(GameUtil.replaceAll(
					BlockRunnerCanvas.getString(69), "^", "\n"));
			menu.state = 1;

			break;

		case 8: // Play a level menu.
		{
			// Put main menu in history.
			if (history.size() == 0) {
				HistoryEntry historyEntry = new HistoryEntry();
				historyEntry.selectedIndex = menu.selectedIndex;
				historyEntry.mode = 0; // Main menu
				history.addElement(historyEntry);
			}

			menu.state = 5;
			menu.message = BlockRunnerCanvas.getString(2);

			for (int i = 0; i < 4; i++) {
				String str = "";
				str += BlockRunnerCanvas.getString(31);
				str += " ";
				str += i + 1;

				menu.addLabel(str);
			}

			int i = 0;
			for (i = 0; i < game.unlockThresholds.length; i++) {
				if (game.countStars() >= game.unlockThresholds[i])
					continue;
				else
					break;
			}
			i--;

			menu.scrollTo(i);
			menu.elapsed = 5000;

		}
			break;

		case 9: // Level menu.
		{
			menu.visibleRows = 17;

			if (game.currentWorld <= BlockRunnerCanvas.worldCount - 1)
				menu.state = 2;

			String message = "";
			message += BlockRunnerCanvas.getString(31);
			message += " ";
			message += game.currentWorld + 1;
			menu.message = message;

			menu.itemOffset = game.levelStarts[game.currentWorld];
			int end = game.levelStarts[game.currentWorld + 1];

			// Ensure one extra level is
			// shown beyond the highest one cleared.
			if (end > game.saveData.worldProgress[game.currentWorld] + 1) {
				end = game.saveData.worldProgress[game.currentWorld] + 1;
			}

			for (int i = menu.itemOffset; i < end; i++) {
				String string = "";
				string += BlockRunnerCanvas.getString(30);
				string += " ";
				string += i + 1;
				menu.addLabel(string);
			}

			if (menu.itemOffset == end) {
				String string = "";
				string += BlockRunnerCanvas.getString(30);
				string += " ";
				string += menu.itemOffset + 1;
				menu.addLabel(string);
			}

		}
			break;

		case 10: // About screen.
		{
			String versionStatStr = BlockRunnerCanvas.getString(43);
			versionStatStr = GameUtil.replaceAll(versionStatStr, "$1",
					game.version);
			menu.message = BlockRunnerCanvas.getString(10);
			menu.setMenuText(GameUtil.replaceAll(versionStatStr, "^",
					"\n"));
			menu.state = 1;
		}
			break;

		case 11: // Start over confirmation.

			menu.message = BlockRunnerCanvas.getString(12);
			menu.setMenuText(BlockRunnerCanvas.getString(14));
			menu.state = 1;

			break;

		case 12: // Quit confirmation.

			menu.message = BlockRunnerCanvas.getString(11);
			menu.setMenuText(BlockRunnerCanvas.getString(88));
			menu.state = 1;

			break;

		case 13: // Play menu.

			menu.message = BlockRunnerCanvas.getString(5);
			addItem(93);
			addItem(94);
			addItem(109);

			break;

		case 14: // Random level options.

			menu.state = 10;
			menu.message = BlockRunnerCanvas.getString(94);

			addItem(95);
			addItem(96);

			break;

		case 15: // Leagues menu.
		{
			menu.state = 14;
			String str = BlockRunnerCanvas.getString(109);
			menu.message = str;
			menu.rowHeight = GameUtil.scaleHeight(90);

			for (int league = 1; league < 11; league++) {
				String string = "";
				string += BlockRunnerCanvas.getString(120
						+ league - 1);
				menu.addLabel(string);

				if (league > game.saveData.bestLeague)
					break;
			}

		}
			break;
		case 16: // Text entry.
			menu.state = 15;
			menu.setMenuText(BlockRunnerCanvas.strings[131]);
			break;

		case 17: // Score menu.
			menu.message = BlockRunnerCanvas.getString(7);

			addItem(133);
			addItem(134);

			break;

		case 18: // Waiting screen.

			menu.state = 16;

			break;

		case 19: // Score list.

			menu.state = 17;

			for (int i = 0; i < BlockRunnerCanvas.records.length; i++) {
				addItem(0);
			}

			menu.rowHeight = (game.menuFont.lineHeight + game.menuFont.lineGap) * 3;
			y = GameUtil.scaleHeight(180);
			h = 320 - y;
			menu.setBounds(x, y, w, h);

			break;

		default:
			break;
		}

		if (menu.state == 1 || menu.state == 14) {

			x = GameUtil.scaleWidth(BlockRunnerCanvas.screenGraphics,
					51);
			y = GameUtil.scaleHeight(null, 204);
			w = 240 - GameUtil.scaleWidth(BlockRunnerCanvas.screenGraphics,
					102);
			h = 320 - GameUtil.scaleWidth(BlockRunnerCanvas.screenGraphics,
					408);

			menu.setBounds(x, y, w, h);

			menu.layoutItems();
		} else {

			menu.resetItems();
		}
	}

	final void addItem(int itemMessageIdent) {
		menu.addItem(BlockRunnerCanvas.getString(itemMessageIdent),
				itemMessageIdent);
	}

	final void pushMode(int mode) {
		// Put current tab in history.
		HistoryEntry historyEntry = new HistoryEntry();
		historyEntry.selectedIndex = menu.selectedIndex;
		historyEntry.mode = this.mode;
		history.addElement(historyEntry);

		buildMenu(mode);

		if (mode != 8)
			menu.scrollTo(0);
	}

	final void switchMode(int mode) {
		buildMenu(mode);
		menu.scrollTo(0);
	}

	final void popMode() {
		if (history.size() > 0) {
			if (mode != 3)
				BlockRunnerCanvas.playTrack(3);
			HistoryEntry prevHistory = ((HistoryEntry) history
					.elementAt(history.size() - 1));
			history.removeElementAt(history.size() - 1);
			buildMenu(prevHistory.mode);
			if (mode != 8)
				menu.scrollTo(prevHistory.selectedIndex);

			// Show/hide scroller.
			menu.elapsed = 1001;
			if (menu.selectedIndex < menu.scrollOffset)
				menu.scrollOffset--;
			int visibleItems = menu.height / menu.rowHeight;
			if (menu.selectedIndex >= menu.scrollOffset + visibleItems)
				menu.scrollOffset++;
		}
	}

	@Override
	final void paint(Graphics g) {
		GameUtil.clearScreen(g);
		menu.paintState(g, this);

		// Special draw cases.
		if (menu.state == 15) {
			menu.drawHeaderFooter(g,
					game.enteredName == null ? null : BlockRunnerCanvas.getString(32),
					history.size() > 0 ? BlockRunnerCanvas.getString(34) : null);
		} else if (menu.state == 17)
			menu.drawHeaderFooter(g, null,
					history.size() > 0 ? BlockRunnerCanvas.getString(34) : null);
		else
			menu.drawHeaderFooter(g, BlockRunnerCanvas.getString(32),
					history.size() > 0 ? BlockRunnerCanvas.getString(34) : null);
	}

	@Override
	final void update(long deltaTime, int gameAction) {
		// Cheat mode (unlock all levels).
		if (mode == 8) {
			if (matchCheatCode() && Mid.cheatsAllowed) {
				BlockRunnerCanvas.cheatMode = true;

				// Unlock all levels.
				for (int i = 0; i < BlockRunnerCanvas.worldCount; i++)
					game.saveData.worldProgress[i] = game.levelStarts[i + 1];
				for (int i = 0; i < game.levelStarts[BlockRunnerCanvas
						.worldCount - 1]; i++)
					game.saveData.levelStarBits[i] = 7;
				for (int i = game.levelStarts[BlockRunnerCanvas
						.worldCount - 1]; i < game.levelStarts[BlockRunnerCanvas
						.worldCount]; i++)
					game.saveData.levelStarBits[i] = 0;
			}
		}

		if (game.transition.isFinished()) {
			menu.update(deltaTime, game.timers);

			// Handle back button.
			if (BlockRunnerCanvas.keyChar == '\u0001') {
				popMode();
			}
		}

		// Leave for the game once the transition has finished.
		if (game.transition.getDirection() == 1 && game.transition.isFinished()) {
			if (mode == 9 || mode == 15) {
				active = false;
				game.setScreenState(2);

				return;
			}
		}
	}

	@Override
	final boolean isLoading() {
		return active;
	}

	@Override
	final void onCommand(int menuIndex, String itemString,
			int itemMessageIdent) {
		BlockRunnerCanvas.playTrack(4);

		switch (mode) {

		case 3: // Language menu.
		{
			// Switch language
			// and re-enter this menu for new language.
			int originalLanguage = game.saveData.language;
			game.saveData.language = menuIndex;
			game.loadStrings();
			game.saveData.language = originalLanguage;
			if (game.saveData.language == -1) { // Not set before; return to main menu.
				buildMenu(0);
			} else { // Replace this history entry.
				history.removeElementAt(history.size() - 1);
				switchMode(2);
			}

			// Keep the chosen language.
			game.saveData.language = menuIndex;
			game.saveProgress();

		}
			break;

		case 5:
			popMode();
			break;
		case 6:
			popMode();
			break; // Help info.
		case 7:
			popMode();
			break;
		case 10:
			popMode();
			break; // About info.

		case 15:
			game.currentLevel = leagueLevels[menuIndex][MathUtil.random(0,
					leagueLevels[menuIndex].length - 1)];
			game.transition.start(1, 1, 1000);

			game.currentLeague = menuIndex;
			game.currentWorld = game.currentLevel / 15;

			break;

		case 9: // Level menu.
			game.currentLevel = menu.itemOffset + menuIndex;
			game.transition.start(1, 1, 1000);

			break;

		case 8: // Play a level menu.
			if (game.countStars() >= game.unlockThresholds[menuIndex]) {
				game.currentWorld = menuIndex;
				pushMode(9);
			}

			break;

		case 11: // Start over.
			game.initSaveData();
			game.saveProgress();

			switchMode(8);

			break;

		case 12: // Quit game.
			active = false;
			game.setScreenState(0);

			break;

		default:
			switch (itemMessageIdent) {

			case -2:
				switchMode(14);
				break;

			case 6: // Sound On/Off menu.
				pushMode(2);
				break;

			case 5: // Play menu.
				pushMode(13);
				break;

			case 7: // Score menu.
				pushMode(17);
				break;

			case 9:
				pushMode(4);
				break;

			case 10: // About screen.
				pushMode(10);
				break;

			case 11: // Quit confirmation.
				pushMode(12);
				break;

			case 12: // Start over confirmation.
				pushMode(11);
				break;

			case 13: // Play menu.
				pushMode(8);
				break;

			case 15: // Set music/sounds off.
				BlockRunnerCanvas.soundEnabled = false;
				BlockRunnerCanvas.resetMusicState();
				menu.setItem(menuIndex, BlockRunnerCanvas
						.getString(16), 16);
				break;

			case 16: // Set music/sounds on.
				BlockRunnerCanvas.soundEnabled = true;
				BlockRunnerCanvas.queueTrack(4, 1);
				menu.setItem(menuIndex, BlockRunnerCanvas
						.getString(15), 15);
				break;

			case 8: // Text entry.
				pushMode(16);
				if (Mid.connected) {
					try {
						if (TextScreen.showScreen(1, 1, BlockRunnerCanvas.strings[130]
								.toCharArray(), BlockRunnerCanvas.strings[8].toCharArray(),
								GameScreen.titleFont, GameScreen.bigFont, game, 3) == 1) {
							popMode();
							game.onScoresSent();
						} else
							popMode();
					} catch (Exception ex) {
						popMode();
					}
					break;
				}
				TextScreen.showScreen(0, 1, BlockRunnerCanvas.strings[130]
						.toCharArray(), BlockRunnerCanvas.strings[10].toCharArray(),
						GameScreen.titleFont, GameScreen.bigFont, game, 4);
				popMode();
				break;

			case 18: // Language menu.
				pushMode(3);
				break;

			case 93: // Open play level menu (with resume option).

				BlockRunnerCanvas.playMode = 0;

				// There exists a saved level.
				if (game.saveData != null && game.saveData.normalScore != 0) {
					pushMode(1);
				} else {
					game.initSaveData();
					game.clearSavedLevel();
					game.saveProgress();

					pushMode(8); // Level select.
				}

				break;

			case 94: // Random level options.

				pushMode(14);

				break;

			case 95:

				BlockRunnerCanvas.playMode = 1;
				game.currentLevel = MathUtil.random(0, 49);

				active = false;
				game.setScreenState(2);

				break;

			case 96:

				BlockRunnerCanvas.playMode = 2;
				game.currentLevel = MathUtil.random(0, 49);

				active = false;
				game.setScreenState(2);

				break;

			case 19:

				pushMode(5);

				break;

			case 109: // Leagues menu.

				pushMode(15);
				BlockRunnerCanvas.playMode = 3;

				break;

			case 133:
				pushMode(18);

				BlockRunnerCanvas.records = null;
				if (game.submitScore((byte) 1)) {
					BlockRunnerCanvas.score = 0;
					game.saveProgress();
					popMode();

					if (BlockRunnerCanvas.records.length > 0) {
						pushMode(19);
					}
				}

				break;
			case 134:
				pushMode(18);

				BlockRunnerCanvas.records = null;
				if (game.submitScore((byte) 3)) {
					BlockRunnerCanvas.score = 0;
					game.saveProgress();
					popMode();

					if (BlockRunnerCanvas.records.length > 0) {
						pushMode(19);
					}
				}

				break;

			case 20:

				pushMode(7);

				break;

			case 21: // Help screen.

				pushMode(6);

				break;

			case 113: // Turn the setting off.

				game.saveData.hintsOn = false;
				game.saveProgress();

				menu.setItem(menuIndex, BlockRunnerCanvas
						.getString(114), 114);

				break;

			case 114: // Turn the setting on.

				game.saveData.hintsOn = true;
				game.saveProgress();

				menu.setItem(menuIndex, BlockRunnerCanvas
						.getString(113), 113);

				break;

			default:
				break;

			}

			break;
		}
	}

	@Override
	final void onKeyPressed(int id) {
		BlockRunnerCanvas.playTrack(5);
	}

	final boolean matchCheatCode() {
		if (BlockRunnerCanvas.keyChar != '\b') {
			if (BlockRunnerCanvas.keyChar == cheatCode[cheatIndex]) {
				cheatIndex++;

				// Turn on cheat mode.
				if (cheatIndex == 8) {
					cheatIndex = 0;
					return true;
				}
			} else { // Reset progress.
				cheatIndex = 0;
			}
		}
		return false;
	}

	final String buildHelpText() {
		// Move through strings.
		String str = "";
		String delim = "^";
		String newLine = "\n";

		for (int i = 45; i < 68; i++) {
			str += BlockRunnerCanvas.getString(i);
			str += delim;
			if (i % 2 == 0) {
				str += delim;
			}
		}

		return GameUtil.replaceAll(str, delim, newLine);
	}

}
