/*
 * Main canvas of a J2ME block-runner game, holding the state that every screen reads: world and
 * level position, save data, fonts, sprite sheets and loaded strings. Screens are switched through
 * a LoadingScreen, and a fixed 80 ms step loop drives them. gameLoop measures frame time, update
 * runs screen steps and render paints the active screen plus a transition overlay. Key and pointer
 * events go through a static KeyMap and come back out as one character per step. Progress is saved
 * as one RMS record, and highscore and name requests run ServerTask threads behind modal text
 * screens. Static music fields form a queue that tickMusic applies once per drawn frame.
 */
package game.playw.BlockRunner2D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.j2me.graphics.BitmapFont;
import z.playw.j2me.graphics.SpriteSheet;
import z.playw.j2me.util.KeyMap;
import z.playw.j2me.util.ResourceLoader;

public final class BlockRunnerCanvas extends Canvas {
    static boolean cheatMode = false;
    public static int playMode = 0;
    public static boolean paused = false;
    public static Graphics screenGraphics;
    public int currentWorld;
    public int currentLeague;
    public int nextLevelId;
    public int currentLevel;
    public long[] timers = new long[7];
    public SaveData saveData;
    public int tick;
    public int levelScore;
    public int pendingLevel;
    public int starCount;
    public int starsTaken;
    public String enteredName;
    /**
     * Overlay that update advances by 80 ms per step and render paints while the active screen is
     * not done; switchScreen(4) activates it when the loading screen hands over.
     */
    public ScreenTransition transition = new ScreenTransition();
    public static long levelTime;
    public String[] languageLabels = new String[5];
    public String[] languageSpare = new String[5];
    public String version;
    public BitmapFont smallFont;
    public Image background;
    public Image logo;
    public Image overlay;
    public Image splash;
    public BitmapFont hudFont;
    public BitmapFont menuFont;
    public BitmapFont titleFont;
    public BitmapFont textFont;
    public BitmapFont labelFont;
    public SpriteSheet spriteSet;
    public SpriteSheet tileSet;
    private static Screen activeScreen;
    private LoadingScreen transitionScreen;
    /**
     * Screen id used by switchScreen: 1 menu, 2 game, 3 splash, 5 menu built with argument 8, and
     * 4 while the loading screen is showing; any other id stops the game loop when a switch runs.
     */
    private static int transitionState;
    public static int worldCount = 4;
    /**
     * The value '\b' means no key for this step; nextKeyChar returns it when no press is queued.
     */
    static char keyChar = '\b';
    public static int score = 0;
    public TextScreen dialog = null;
    public static String[] strings;
    public static KeyMap keypad = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static short[][] keyGroups = {{7, 9, 10, 11, 12, 13}, {15, 14}, {17, 18}, Mid.indices, {19, 20}, {23, 24}, {21, 22}};
    private int debounceDelay = 8;
    private int repeatDelay = 2;
    public String[] languageCodes = new String[5];
    public int[] levelStarts;
    public int[] unlockThresholds;
    public int cheatIndex = 0;
    public boolean cheatUnlocked = false;
    /**
     * Digits that handleCheatKey must receive in this order, with no other key between them, to
     * set cheatUnlocked.
     */
    public char[] cheatSequence = {'9', '7', '1', '0', '3'};
    public static boolean running = false;
    public static boolean frameDrawn = false;
    public static long totalElapsed = 0L;
    public static long lastTimestamp;
    public static int frameAccumulator;
    public static int lastAccumulator;
    static String[] highscoreLines;
    public static RecordEntry[] records;
    static final int[] zeroCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final String[] musicFiles = {"FallToTheEmptiness.mid", "FinishLevel.mid", "GameOverInterface.mid", "MenuCancel.mid",
            "MenuConfirm.mid", "MenuSelectWorld.mid", "Music_Splash.mid", "PrepareToRun.mid", "Tramp.mid",
            "sfx_ready.mid"};
    /**
     * One slot per musicFiles entry, indexed by track number; loadTrack fills a slot and
     * unloadTrack clears it.
     */
    static byte[][] musicData;
    static Player player;
    public static boolean soundEnabled = true;
    /**
     * -1 means no player, -2 means the next tickMusic must call stopMusic; other values are the
     * musicFiles index now playing.
     */
    static int currentTrack = -1;
    /**
     * -1 means nothing is queued; queueTrack overwrites it, so only the latest request is kept.
     */
    static int pendingTrack = -1;
    static int pendingLoops = -1;
    /**
     * Number of tickMusic calls to skip before acting; stopMusic and startPendingTrack set it back
     * to 0.
     */
    static int retryDelay = 0;

    public final void initGame() {
        this.currentWorld = 0;
        this.currentLevel = 0;
        this.saveData = null;
        frameAccumulator = 0;
        activeScreen = null;
        transitionState = 0;
        this.version = "V.1.0.3";
        this.languageLabels[0] = "LANGUAGE";
        this.languageLabels[1] = "LANGUE";
        this.languageLabels[2] = "SPRACHE";
        this.languageLabels[3] = "LINGUA";
        this.languageLabels[4] = "IDIOMA";
        this.languageCodes[0] = "EN";
        this.languageCodes[1] = "FR";
        this.languageCodes[2] = "DE";
        this.languageCodes[3] = "IT";
        this.languageCodes[4] = "ES";
        // levelStarts[w] is the global index of world w's first level and the last entry is the
        // total, so world 0 holds levels 0 to 14, worlds 1 and 2 hold fifteen each, and world 3
        // holds levels 45 to 49.
        this.levelStarts = new int[worldCount + 1];
        this.levelStarts[0] = 0;
        this.levelStarts[1] = 15;
        this.levelStarts[2] = 30;
        this.levelStarts[3] = 45;
        this.levelStarts[4] = 50;
        // unlockThresholds[w] is the total star count from countStars needed before
        // isLevelUnlocked opens any level of world w.
        this.unlockThresholds = new int[worldCount];
        this.unlockThresholds[0] = 0;
        this.unlockThresholds[1] = 25;
        this.unlockThresholds[2] = 50;
        this.unlockThresholds[3] = 120;
        // Boot goes to the splash screen through the loading screen, so transitionScreen has to
        // exist before switchScreen runs.
        transitionState = 3;
        this.transitionScreen = new LoadingScreen(this);
        this.transitionScreen.loadResources(screenGraphics, 100);
        switchScreen(transitionState);
    }

    /**
     * Only records the target id; the switch happens in update, once the active screen stops
     * reporting isLoading.
     */
    public final void setScreenState(int newState) {
        transitionState = newState;
    }

    private void switchScreen(int screenId) {
        // While transitionState is 4 the active screen is the loading screen, which is kept for
        // reuse rather than released.
        if (activeScreen != null && transitionState != 4) {
            activeScreen.release();
            activeScreen = null;
        }
        switch (screenId) {
            case 1:
                // The requested id goes to begin and transitionState becomes 4, so the next switch
                // takes the prepared screen back out of the loading screen.
                this.transitionScreen.begin(new MenuScreen(this), transitionState);
                activeScreen = this.transitionScreen;
                transitionState = 4;
                break;
            case 2:
                GameScreen2 game = new GameScreen2(this);
                this.transitionScreen.begin(game, transitionState);
                activeScreen = this.transitionScreen;
                transitionState = 4;
                break;
            case 3:
                this.transitionScreen.begin(new SplashScreen(this), transitionState);
                activeScreen = this.transitionScreen;
                transitionState = 4;
                break;
            case 4:
                // Hands over to the screen the loading screen prepared and adopts its nextScreenId
                // as the next switch target.
                activeScreen = this.transitionScreen.getNextScreen();
                transitionState = this.transitionScreen.nextScreenId;
                this.transition.setActive(true);
                break;
            case 5:
                this.transitionScreen.begin(new MenuScreen(this, 8), transitionState);
                activeScreen = this.transitionScreen;
                transitionState = 4;
                break;
            default:
                running = false;
                break;
        }
    }

    /**
     * Runs at most four 80 ms screen steps per call because the backlog is capped at 320 ms, and
     * it ends early as soon as a screen asks for a switch.
     */
    public final void update(long elapsed) {
        keyChar = nextKeyChar();
        // fixed 80 ms logic steps, backlog capped at 320 ms
        frameAccumulator = (int) (frameAccumulator + elapsed);
        if (frameAccumulator > 320) {
            frameAccumulator = 320;
        }
        while (frameAccumulator > 80 && activeScreen != null) {
            // A screen that stops reporting isLoading is asking for a switch to transitionState;
            // the remaining backlog is left in frameAccumulator for later calls.
            if (!activeScreen.isLoading()) {
                switchScreen(transitionState);
                break;
            }
            if (activeScreen != null) {
                activeScreen.update(80L, 0);
            }
            this.transition.advance(80L);
            // Clearing the key here means only the first step of a call sees the character read
            // above.
            keyChar = '\b';
            frameAccumulator -= 80;
        }
    }

    /**
     * The overlay is drawn over the screen, and only while the screen reports it is not done.
     */
    public final void render() {
        if (activeScreen != null) {
            activeScreen.paint(screenGraphics);
        }
        if (activeScreen != null && !activeScreen.isDone()) {
            this.transition.paint(screenGraphics);
        }
    }

    /**
     * Builds fresh save data but keeps the previously chosen language, or -1 when none existed, so
     * a reset does not send the player back to language selection.
     */
    public final void initSaveData() {
        score = 0;
        int savedLanguage = -1;
        if (this.saveData != null) {
            savedLanguage = this.saveData.language;
            this.saveData = null;
        }
        this.saveData = new SaveData();
        this.saveData.modeOneScore = 0;
        this.saveData.modeOneBest = 0;
        this.saveData.modeTwoScore = 0;
        this.saveData.modeTwoBest = 0;
        this.saveData.bestLeague = 0;
        this.saveData.language = savedLanguage;
        this.saveData.hintsOn = true;
        this.saveData.askHints = true;
        this.saveData.normalScore = 0;
        this.saveData.worldProgress = new int[worldCount];
        for (int i = 0; i < worldCount; i++) {
            // Each world's progress starts one below its first level (-1, 14, 29, 44); the
            // increment below makes world 0 start at 0, so level 0 is open and worldLevelsOpen
            // reports 0 for every world.
            this.saveData.worldProgress[i] = this.levelStarts[i] - 1;
        }
        saveData.worldProgress[0]++;
        // Star bits and best scores are indexed by global level number, so both arrays have
        // levelStarts[worldCount] entries, which is 50.
        this.saveData.levelStarBits = new byte[this.levelStarts[worldCount]];
        this.saveData.levelBestScore = new int[this.levelStarts[worldCount]];
        for (int i = 0; i < this.levelStarts[worldCount]; i++) {
            this.saveData.levelStarBits[i] = 0;
            this.saveData.levelBestScore[i] = 0;
        }
    }

    // Play starts again from the first level of the first world
    public final void clearSavedLevel() {
        this.currentWorld = 0;
        this.currentLevel = 0;
    }

    public final void saveProgress() {
        if (this.saveData == null) {
            return;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("blockRunner", true);
            // All records are deleted first so the store holds exactly one record, which is what
            // loadProgress reads back.
            RecordEnumeration enumer = store.enumerateRecords(null, null, false);
            while (enumer.hasNextElement()) {
                store.deleteRecord(enumer.nextRecordId());
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(buffer);
            // Write order and types must match loadProgress field for field: eight ints, two
            // booleans, worldCount ints, then one byte and one int per level.
            data.writeInt(score);
            data.writeInt(this.saveData.normalScore);
            data.writeInt(this.saveData.modeOneScore);
            data.writeInt(this.saveData.modeOneBest);
            data.writeInt(this.saveData.modeTwoScore);
            data.writeInt(this.saveData.modeTwoBest);
            data.writeInt(this.saveData.bestLeague);
            data.writeInt(this.saveData.language);
            data.writeBoolean(this.saveData.hintsOn);
            data.writeBoolean(this.saveData.askHints);
            for (int i = 0; i < worldCount; i++) {
                data.writeInt(this.saveData.worldProgress[i]);
            }
            for (int i = 0; i < this.levelStarts[worldCount]; i++) {
                data.writeByte(this.saveData.levelStarBits[i]);
                data.writeInt(this.saveData.levelBestScore[i]);
            }
            byte[] bytes = buffer.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            data.close();
            buffer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads into the arrays that initSaveData allocated. If the store does not exist or a read
     * fails, the values read so far are kept and the language comes from Mid.detectRegion.
     */
    public final void loadProgress() {
        if (this.saveData == null) {
            initSaveData();
        }
        try {
            // Passing false means a missing store throws instead of being created, which lands in
            // the catch below.
            RecordStore store = RecordStore.openRecordStore("blockRunner", false);
            RecordEnumeration enumer = store.enumerateRecords(null, null, false);
            // Only the first record in the enumeration is read, which matches the single record
            // saveProgress writes.
            ByteArrayInputStream buffer = new ByteArrayInputStream(enumer.nextRecord());
            DataInputStream data = new DataInputStream(buffer);
            score = data.readInt();
            this.saveData.normalScore = data.readInt();
            this.saveData.modeOneScore = data.readInt();
            this.saveData.modeOneBest = data.readInt();
            this.saveData.modeTwoScore = data.readInt();
            this.saveData.modeTwoBest = data.readInt();
            this.saveData.bestLeague = data.readInt();
            this.saveData.language = data.readInt();
            this.saveData.hintsOn = data.readBoolean();
            this.saveData.askHints = data.readBoolean();
            for (int i = 0; i < worldCount; i++) {
                this.saveData.worldProgress[i] = data.readInt();
            }
            for (int i = 0; i < this.levelStarts[worldCount]; i++) {
                this.saveData.levelStarBits[i] = data.readByte();
                this.saveData.levelBestScore[i] = data.readInt();
            }
            store.closeRecordStore();
            data.close();
            buffer.close();
        } catch (Exception ex) {
            this.saveData.language = Mid.detectRegion();
            ex.printStackTrace();
        }
    }

    /**
     * Counts the low three bits of every level's star byte; for example, a byte of 5 (binary 101)
     * adds two stars.
     */
    public final int countStars() {
        int total = 0;
        for (int i = 0; i < this.levelStarts[worldCount]; i++) {
            for (int bit = 0; bit < 3; bit++) {
                if ((this.saveData.levelStarBits[i] >> bit & 1) == 1) {
                    total++;
                }
            }
        }
        return total;
    }

    /**
     * Same bit count as countStars, limited to world's range; world 1 covers levels 15 to 29.
     */
    public final int countWorldStars(int world) {
        int count = 0;
        for (int i = this.levelStarts[world]; i < this.levelStarts[world + 1]; i++) {
            for (int bit = 0; bit < 3; bit++) {
                if ((this.saveData.levelStarBits[i] >> bit & 1) == 1) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * World 3 reports 0 possible stars whatever its size; other worlds give three per level, e.g.
     * 15 levels give 45.
     */
    public final int worldMaxStars(int world) {
        if (world == 3) {
            return 0;
        }
        return worldSize(world) * 3;
    }

    /**
     * Needs world below worldCount because it reads levelStarts[world + 1]; world 3 gives 50 - 45
     * = 5.
     */
    public final int worldSize(int world) {
        return this.levelStarts[world + 1] - this.levelStarts[world];
    }

    /**
     * Progress is relative to the world's first level and clamped to 0..size; for example, world 1
     * with worldProgress 20 gives 20 - 15 = 5, and a value of 14 gives 0.
     */
    public final int worldLevelsOpen(int world) {
        int size = worldSize(world);
        int progress = this.saveData.worldProgress[world] - this.levelStarts[world];
        if (progress < 0) {
            return 0;
        }
        if (progress > size) {
            return size;
        }
        return progress;
    }

    /**
     * Compares with the progress of currentWorld, not the level's own world. For example, level 20
     * passes if progress is at least 20; the scan stops at i = 1 because levelStarts[2] = 30 > 20,
     * so 25 stars are also needed.
     */
    public final boolean isLevelUnlocked(int level) {
        if (level >= this.levelStarts[worldCount]) {
            return false;
        }
        if (level > this.saveData.worldProgress[this.currentWorld]) {
            return false;
        }
        int stars = countStars();
        int i = 0;
        while (this.levelStarts[(i + 1)] <= level) {
            i++;
        }
        if (stars < this.unlockThresholds[i]) {
            return false;
        }
        return true;
    }

    /**
     * Draws the card's animation at a fixed x of 120 and startY, the label centred across width,
     * and the progress text 60 px right of centre, lowered by the height of tile frame 62.
     */
    public final void drawLevelCard(Graphics g, BlockRunnerCanvas app, int startX, int startY, int width, int height, String label,
                                    String progress) {
        int offsetY = app.tileSet.getFrameHeight(62);
        app.tileSet.drawAnimation(g, 15, 120, startY, 0, false);
        app.titleFont.drawString(g, label, startX + (width >> 1), startY + this.titleFont.lineGap, Graphics.HCENTER | Graphics.VCENTER);
        app.smallFont.drawString(g, progress, startX + (width >> 1) + 60, startY + offsetY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Any language above 4 falls back to -1, and -1 loads entry 0. The strings file name is the
     * same for every language, and only the highscore file name changes with Mid.langIds.
     */
    public final void loadStrings() {
        String[] langFiles = {"lang.dat", "lang.dat", "lang.dat", "lang.dat", "lang.dat"};
        if (this.saveData.language > 4) {
            this.saveData.language = -1;
        }
        if (this.saveData.language == -1) {
            strings = readLines(langFiles[0]);
            highscoreLines = readLines("highscores" + Mid.langIds[0] + ".dat");
        } else {
            strings = readLines(langFiles[this.saveData.language]);
            highscoreLines = readLines("highscores" + Mid.langIds[this.saveData.language] + ".dat");
        }
    }

    public BlockRunnerCanvas() {
        setFullScreen(true);
        initGame();
    }

    public final void setFullScreen(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    public final void runGc() {
        System.gc();
    }

    public final void collectOnPause(boolean justOld) {
        runGc();
    }

    public final void collectOnResume(boolean afterFullCollect) {
        runGc();
    }

    /**
     * Splits the resource on byte 10 and decodes each line as UTF-8; bytes after the last newline
     * are not added. Returns null if loading or decoding throws.
     */
    public static final String[] readLines(String path) {
        try {
            byte[] fileData = ResourceLoader.getInstance().loadBytes(path);
            Vector lines = new Vector();
            ByteArrayInputStream buffer = new ByteArrayInputStream(fileData);
            ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
            for (int ch = buffer.read(); ch != -1; ch = buffer.read()) {
                if (ch != 10) {
                    lineBuffer.write(ch);
                }
                if (ch == 10) {
                    lines.addElement(new String(lineBuffer.toByteArray(), "UTF-8"));
                    lineBuffer.reset();
                }
            }
            String[] result = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                result[i] = (String) lines.elementAt(i);
                // A caret in the file stands for a line break inside one string, and a trailing
                // carriage return from CRLF files is removed.
                result[i] = replaceAll(result[i], "^", "\n");
                if (result[i].endsWith("\r")) {
                    result[i] = result[i].substring(0, result[i].length() - 1);
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * When a finished, non-transition screen regains visibility, a press and a release of char 1
     * are queued, so that screen receives that key on its next step.
     */
    public final void showNotify() {
        if (activeScreen != null) {
            activeScreen.paused = false;
        }
        if (activeScreen != null && activeScreen.isDone() && transitionState != 4) {
            keypad.pushEvent((byte) 0, (char) 1);
            keypad.pushEvent((byte) 1, (char) 1);
        }
    }

    /**
     * Clears queued keys, marks the screen paused and resets music so the next tickMusic stops the
     * player, then queues the same char 1 press and release as showNotify.
     */
    public final void hideNotify() {
        keypad.reset();
        if (activeScreen != null) {
            activeScreen.paused = true;
        }
        resetMusicState();
        if (activeScreen != null && activeScreen.isDone() && transitionState != 4) {
            keypad.pushEvent((byte) 0, (char) 1);
            keypad.pushEvent((byte) 1, (char) 1);
        }
    }

    /**
     * Stores g in the static screenGraphics that render and the screens draw with during this
     * paint.
     */
    public final void paint(Graphics g) {
        screenGraphics = g;
        render();
        if (cheatMode) {
            g.setColor(65535);
            g.drawString("MODE:CHEAT", 0, 0, 0);
        }
    }

    public final void drawBackground(Graphics g) {
        if (this.background != null) {
            g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Flag 1 draws strings[32] at the bottom left. For the bottom right, flag 2 wins over 4 and 4
     * over 8, so only one right-hand label is drawn; for example, flags 6 draw strings[33].
     */
    public final void drawStatusIcons(Graphics g, int flags) {
        if ((flags & 1) == 1) {
            this.smallFont.drawString(g, strings[32], 2, 310, Graphics.VCENTER | Graphics.LEFT);
        }
        if ((flags & 2) == 2) {
            this.smallFont.drawString(g, strings[33], 238, 310, Graphics.VCENTER | Graphics.RIGHT);
        } else if ((flags & 4) == 4) {
            this.smallFont.drawString(g, strings[34], 238, 310, Graphics.VCENTER | Graphics.RIGHT);
        } else if ((flags & 8) == 8) {
            this.smallFont.drawString(g, strings[32], 238, 310, Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    public final void keyPressed(int keyCode) {
        keypad.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keypad.keyReleased(keyCode);
    }

    /**
     * Touches in the left half (x up to 120) are fed in as key code -6 and others as -7, and
     * pointerReleased mirrors this for the release.
     */
    public final void pointerPressed(int x, int y) {
        if (x <= 120) {
            keyPressed(-6);
        } else {
            keyPressed(-7);
        }
    }

    public final void pointerReleased(int x, int y) {
        if (x <= 120) {
            keyReleased(-6);
        } else {
            keyReleased(-7);
        }
    }

    /**
     * Drains the queue until the first press event, which passes through the cheat check and is
     * returned. Release events are marked handled with -100 and skipped, and an empty queue gives
     * '\b'.
     */
    public final char nextKeyChar() {
        if (keypad == null) {
            return '\b';
        }
        while (keypad.hasEvents) {
            char keyChar = keypad.nextChar();
            switch (keypad.eventType) {
                case 0:
                    handleCheatKey(keyChar);
                    keypad.eventType = -100;
                    return keyChar;
                case 1:
                    keypad.eventType = -100;
            }
        }
        return '\b';
    }

    /**
     * A wrong key resets progress to 0 without counting itself, so the input 9, 7, 9 leaves
     * cheatIndex at 0 and the second 9 does not start a new attempt. Nothing happens once the code
     * is unlocked or when Mid.cheatsAllowed is false.
     */
    public final void handleCheatKey(char key) {
        if (this.cheatUnlocked || !Mid.cheatsAllowed) {
            return;
        }
        if (key == this.cheatSequence[this.cheatIndex]) {
            this.cheatIndex++;
            if (this.cheatIndex == this.cheatSequence.length) {
                this.cheatUnlocked = true;
                this.cheatIndex = 0;
            }
        } else {
            this.cheatIndex = 0;
        }
    }

    /**
     * Runs until running is false, which happens in switchScreen's default case or
     * openPurchasePage. Repaint and tickMusic run only on passes where at least one logic step
     * ran.
     */
    public final void gameLoop() {
        keypad.reset();
        lastTimestamp = System.currentTimeMillis();
        frameAccumulator = 0;
        running = true;
        while (running) {
            frameDrawn = false;
            int delta = (int) measureFrameTime();
            // This loop and update both add to the shared frameAccumulator. For a capped delta of
            // 80 from 0, the loop raises it to 80, update raises it to 160 and runs one step back
            // to 80, and the decrement here returns it to 0.
            for (frameAccumulator += delta; frameAccumulator >= 80 && running; frameAccumulator -= 80) {
                frameDrawn = true;
                lastAccumulator = frameAccumulator;
                this.update(delta);
            }
            if (frameDrawn) {
                repaint();
                serviceRepaints();
                tickMusic();
            }
        }
        keypad.reset();
    }

    /**
     * Also adds every raw gap to totalElapsed, before the cap is applied.
     */
    static final long measureFrameTime() {
        long now = System.currentTimeMillis();
        long delta = now - lastTimestamp;
        lastTimestamp = now;
        totalElapsed += delta;
        // A gap over 2000 ms, such as after the device suspended the app, resets music and queues
        // the same char 1 press and release used by showNotify, but only for a finished screen
        // that is not in a transition.
        if (delta > 2000L && activeScreen != null && activeScreen.isDone() && transitionState != 4) {
            resetMusicState();
            keypad.pushEvent((byte) 0, (char) 1);
            keypad.pushEvent((byte) 1, (char) 1);
        }
        // Caps the returned delta at 80 ms, so one slow frame gives at most one logic step in
        // gameLoop.
        if (delta < 80L) {
            return delta;
        }
        return 80L;
    }

    /**
     * Returns the source unchanged when it or from is empty. Otherwise it copies the text before
     * each match plus to, then continues after the match; for example, ("a^b^", "^", "\n") gives
     * "a\nb\n".
     */
    public static final String replaceAll(String source, String from, String to) {
        if (source.length() == 0) {
            return source;
        }
        int fromLen = from.length();
        if (fromLen == 0) {
            return source;
        }
        StringBuffer output = new StringBuffer();
        int pos = source.indexOf(from);
        while (pos != -1) {
            if (pos != 0) {
                // pos - fromLen + from.length() equals pos, so this copies exactly the text before
                // the match.
                output.append(source.substring(0, pos - fromLen + from.length()) + to);
            } else {
                output.append(to);
            }
            source = source.substring(pos + fromLen);
            pos = source.indexOf(from);
        }
        output.append(source);
        return output.toString();
    }

    /**
     * Empty pieces become null, so "a,,b" with ',' gives {"a", null, "b"} and "" gives {null}; a
     * trailing delimiter adds a final null.
     */
    public static final String[] splitString(String text, char delim) {
        Vector parts = new Vector();
        int start = 0;
        for (int pos = text.indexOf(delim); pos >= 0; pos = text.indexOf(delim, start)) {
            String part = text.substring(start, pos);
            if (part.equals("")) {
                part = null;
            }
            parts.addElement(part);
            start = pos + 1;
        }
        String tail = text.substring(start, text.length());
        if (tail.equals("")) {
            tail = null;
        }
        parts.addElement(tail);
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    /**
     * Request body layout: the what byte, the stats ServerTask writes, a byte 5, the encoded
     * payCode and appVersion, then the 4-byte score.
     */
    public final void writeScore(byte what, DataOutputStream out) throws IOException {
        out.writeByte(what);
        ServerTask.loadStats();
        ServerTask.writeStats(out);
        out.writeByte(5);
        out.write(Mid.encodeString(Mid.payCode));
        out.write(Mid.encodeString(Mid.appVersion));
        out.writeInt(score);
    }

    /**
     * A count of 0 yields an empty array. Otherwise one int is skipped, then each entry reads an
     * int score, a string, three bytes of country code and a long timestamp, all from the same
     * stream.
     */
    public final boolean readScores(ByteArrayInputStream stream, ServerTask task) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte count = in.readByte();
        if (count == 0) {
            records = new RecordEntry[0];
        }
        if (count != 0) {
            in.readInt();
            records = new RecordEntry[count];
            for (int i = 0; i < records.length; i++) {
                records[i] = new RecordEntry();
                records[i].score = in.readInt();
                records[i].playerName = Mid.readStringFrom(stream);
                byte[] countryBytes = new byte[3];
                in.read(countryBytes);
                records[i].countryCode = new String(countryBytes);
                records[i].timestamp = in.readLong();
            }
        }
        return true;
    }

    /**
     * Shows a two-button question using strings[7] and returns the chosen button; the callers here
     * compare the result with 2.
     */
    public final int askChoice(String question) {
        return TextScreen.showScreen(1, 1, question.toCharArray(), strings[7].toCharArray(), this.menuFont, this.smallFont,
                BlockRunnerCanvas.this, 3);
    }

    /**
     * Callers read task.statusCode right after this returns, so the wait screen is expected to
     * stay up while the given thread runs the request.
     */
    public final void runRequest(String message, Thread thread) throws Exception {
        TextScreen.showWaitScreen(message.toCharArray(), strings[7].toCharArray(), this.hudFont, this.smallFont, thread, BlockRunnerCanvas.this);
    }

    public final void showMessage(String message) {
        TextScreen.showScreen(0, 1, message.toCharArray(), strings[7].toCharArray(), this.menuFont, this.smallFont, BlockRunnerCanvas.this, 1);
    }

    /**
     * Returns the typed text between minLen and maxLen characters; callers treat an empty string
     * as no name entered.
     */
    public final String fetchField(String prompt, int minLen, int maxLen) {
        return TextScreen.readInput(prompt.toCharArray(), strings[7].toCharArray(), this.smallFont, BlockRunnerCanvas.this, minLen, maxLen);
    }

    /**
     * Closes the response and the connection separately, so a failure closing one still lets the
     * other close, then asks for garbage collection.
     */
    private void closeRequest(ServerTask task) {
        if (task != null && task.response != null) {
            try {
                task.response.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (task != null && task.connection != null) {
            try {
                task.connection.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        runGc();
    }

    /**
     * Returns true at once if a user name is already stored. Otherwise it asks first, and a choice
     * of 2 gives up. Each pass runs a type 3 request; status 0 moves on to entering a new name,
     * and other codes go through handleResult until a name is set or handleResult ends the loop.
     */
    public final boolean checkServer() {
        if (!Mid.userName.equals("")) {
            return true;
        }
        if (askChoice(highscoreLines[2]) == 2) {
            return false;
        }
        ServerTask task = null;
        try {
            boolean done = false;
            while (!done) {
                task = new ServerTask(3, new ByteArrayOutputStream());
                Thread thread = new Thread(task);
                thread.start();
                runRequest(highscoreLines[8], thread);
                if (task.statusCode == 0) {
                    closeRequest(task);
                    return fetchNewName();
                }
                done = handleResult(task);
                closeRequest(task);
                if (!Mid.userName.equals("")) {
                    Mid.saveUserData();
                    return true;
                }
            }
        } catch (Exception ex) {
            // The negative prefix tells which flow failed: -1 here, -2 in registerName, -3 in
            // submitScore.
            showMessage("-1: " + highscoreLines[7]);
            closeRequest(task);
            return false;
        }
        closeRequest(task);
        return false;
    }

    /**
     * Asks for a 3 to 14 character key and registers it; an empty entry returns false without any
     * request.
     */
    public final boolean fetchNewName() {
        Mid.userKey = fetchField(highscoreLines[5], 3, 14);
        if (!Mid.userKey.equals("")) {
            return registerName();
        }
        return false;
    }

    public final boolean registerName() {
        ServerTask task = null;
        try {
            boolean done = false;
            while (!done) {
                task = new ServerTask(2, new ByteArrayOutputStream());
                Thread thread = new Thread(task);
                // The key is written to the request buffer before the thread starts, so it is
                // already there when the task runs.
                task.request.write(Mid.userKey.getBytes());
                thread.start();
                runRequest(highscoreLines[6], thread);
                if (task.statusCode == 0) {
                    // On success the entered key becomes the stored user name and is saved right
                    // away.
                    Mid.userName = Mid.userKey;
                    Mid.saveUserData();
                    closeRequest(task);
                    return true;
                }
                done = handleResult(task);
                closeRequest(task);
            }
        } catch (Exception ex) {
            showMessage("-2: " + highscoreLines[7]);
            closeRequest(task);
            return false;
        }
        closeRequest(task);
        return false;
    }

    /**
     * Needs a registered name first, through checkServer. Each pass writes the score body before
     * starting the thread; status 0 parses the returned highscore table into records.
     */
    public final boolean submitScore(byte what) {
        if (!checkServer()) {
            return false;
        }
        ServerTask task = null;
        try {
            boolean done = false;
            while (!done) {
                task = new ServerTask(0, new ByteArrayOutputStream());
                Thread thread = new Thread(task);
                DataOutputStream out = new DataOutputStream(task.request);
                writeScore(what, out);
                thread.start();
                runRequest(highscoreLines[6], thread);
                out.close();
                if (task.statusCode == 0) {
                    boolean result = readScores(task.response, task);
                    closeRequest(task);
                    return result;
                }
                done = handleResult(task);
                closeRequest(task);
            }
        } catch (Exception ex) {
            showMessage("-3: " + highscoreLines[7]);
            closeRequest(task);
            return false;
        }
        closeRequest(task);
        return false;
    }

    /**
     * Returns true to end the caller's retry loop and false to send the request again. For
     * example, status 3 takes a suggested key from the response: any choice except 2 retries with
     * that key, and choice 2 asks for a new name.
     */
    public final boolean handleResult(ServerTask task) throws Exception {
        switch (task.statusCode) {
            case 0:
            default:
                if (askChoice(highscoreLines[7] + ". " + highscoreLines[14]) != 2) {
                    break;
                }
                return true;
            case 1:
                showMessage(highscoreLines[9]);
                return true;
            case 2:
                showMessage(highscoreLines[10]);
                if (!fetchNewName()) {
                    return true;
                }
                return false;
            case 3:
                Mid.userKey = Mid.readStringFrom(task.response).toUpperCase();
                if (askChoice(highscoreLines[11] + " " + Mid.userKey) != 2) {
                    break;
                }
                if (!fetchNewName()) {
                    return true;
                }
                return false;
            case 4:
                Mid.userName = Mid.readStringFrom(task.response).toUpperCase();
                Mid.saveUserData();
                showMessage(highscoreLines[13] + " " + Mid.userName);
                return true;
            case 5:
                showMessage(highscoreLines[12]);
                Mid.userKey = "";
                return true;
            case 6:
                // Status 6 carries one extra byte in the response, shown as an error number before
                // the message.
                if (askChoice((byte) task.response.read() + ": " + highscoreLines[7] + ". " + highscoreLines[14]) != 2) {
                    break;
                }
                return true;
        }
        return false;
    }

    public final void onScoresSent() {
        try {
            openPurchasePage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The first three characters of Mid.userId are parsed as a decimal number and the rest as hex
     * bytes. These are packed with fixed trailing fields, encrypted, hex-encoded and passed to
     * platformRequest; then running is cleared so the game loop ends.
     */
    final void openPurchasePage() throws Exception {
        int tries = Integer.parseInt(Mid.userId.substring(0, 3));
        byte[] hexBytes = hexToBytes(Mid.userId.substring(3));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream request = new DataOutputStream(buffer);
        request.writeShort(tries);
        request.write(hexBytes);
        request.write(141);
        request.write(1);
        request.writeInt(1001);
        String encoded = Mid.toHex(Mid.encryptBytes(buffer.toByteArray()), false);
        Mid.app.platformRequest(Mid.gwUrl + "?dat=" + encoded);
        running = false;
    }

    /**
     * Reads two hex digits per byte, so "0aFF" gives {10, -1}; with an odd length the last
     * character is ignored.
     */
    public static final byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static final String getString(int index) {
        return strings[index];
    }

    /**
     * Allocates one empty slot per musicFiles entry; loadTrack must fill a slot before that track
     * can play.
     */
    static final void initMusic() {
        musicData = new byte[10][];
    }

    /**
     * Copies the resource bytes into the track's slot, so a Player can later be created from
     * memory.
     */
    static final void loadTrack(int track) {
        byte[] raw = ResourceLoader.getInstance().loadBytes(musicFiles[track]);
        ByteArrayInputStream stream = new ByteArrayInputStream(raw);
        try {
            musicData[track] = new byte[stream.available()];
            stream.read(musicData[track]);
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static final void unloadTrack(int track) {
        musicData[track] = null;
    }

    /**
     * Setting -2 makes the next tickMusic stop the current player, and clearing pendingTrack drops
     * any queued request.
     */
    static final void resetMusicState() {
        currentTrack = -2;
        pendingTrack = -1;
    }

    /**
     * If stop or close throws, currentTrack becomes -2 so the next tickMusic tries again.
     */
    static final void stopMusic() {
        if (player == null) {
            currentTrack = -1;
            retryDelay = 0;
            return;
        }
        try {
            player.stop();
            player.close();
            player = null;
            currentTrack = -1;
        } catch (Exception ex) {
            currentTrack = -2;
        }
        retryDelay = 0;
    }

    static final void playTrack(int track) {
        queueTrack(track, 1);
    }

    /**
     * Nothing is queued while sound is off or for a negative track. A new request replaces any
     * earlier one not yet started, and playTrack uses a loop count of 1.
     */
    static final void queueTrack(int track, int loops) {
        if (!soundEnabled || track < 0) {
            return;
        }
        pendingTrack = track;
        pendingLoops = loops;
    }

    /**
     * With an existing player, nothing starts in this call: a player in any state other than 400
     * (MMAPI STARTED) is stopped, and a started one is stopped or kept depending on the track
     * numbers and their zeroCounts entries. A stopped player leaves the queued track for a later
     * tickMusic, which finds player null and creates a MIDI player from the track's bytes.
     */
    static final void startPendingTrack() {
        try {
            if (player != null) {
                if (player.getState() != 400 || pendingTrack <= 0 || currentTrack <= 0 || zeroCounts[pendingTrack] >= zeroCounts[currentTrack]) {
                    stopMusic();
                    return;
                }
                return;
            }
            // A slot never filled by loadTrack is null here, and the resulting exception sets
            // currentTrack to -2.
            ByteArrayInputStream stream = new ByteArrayInputStream(musicData[pendingTrack]);
            player = Manager.createPlayer(stream, "audio/midi");
            player.prefetch();
            player.setLoopCount(pendingLoops);
            player.start();
            currentTrack = pendingTrack;
            pendingTrack = -1;
            pendingLoops = -1;
        } catch (Exception ex) {
            currentTrack = -2;
        }
        retryDelay = 0;
    }

    /**
     * Called once per drawn frame from gameLoop. A pending stop (-2) is handled before any queued
     * track, so a track queued after resetMusicState starts one tick after the old player is
     * closed.
     */
    static final void tickMusic() {
        if (retryDelay > 0) {
            --retryDelay;
            return;
        }
        if (currentTrack == -2) {
            stopMusic();
            return;
        }
        if (pendingTrack != -1) {
            startPendingTrack();
        }
    }

}
