/*
 * Shows the intro, after loading shared game resources in numbered steps. loadResources is called
 * with step indices from 10 to 90, and each step fills canvas fields such as fonts, images, music
 * tracks and strings. The last step loads the cover and resets the timer. paint and update then
 * share elapsed: the logo shows for the first second, then a sound prompt, then the cover image
 * with blinking text. update ends the screen by switching the canvas to state 1.
 */
package game.playw.BlockRunner2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.j2me.graphics.BitmapFont;
import z.playw.j2me.graphics.SpriteSheet;
import z.playw.j2me.util.ResourceLoader;

/**
 * Intro screen: loads resources in steps, then shows the logo,
 * the sound prompt and the cover image.
 */
final class SplashScreen extends Screen {

    /** Elapsed time in intro sequence (ms). */
    private long elapsed = 0;

    /** Logo image. */
    private Image zedImage;

    /** Cover image. */
    private Image coverImage;

    /** Set once the sound prompt has been confirmed. */
    public static boolean skipIntro = false;


    SplashScreen(BlockRunnerCanvas game) {
        super(game);
    }

    /**
     * Only the listed indices load anything. Step 70 clears saveData before loadProgress and loads
     * strings, which the prompt later draws. Step 90 sets elapsed to 0, so the one-second logo
     * phase starts only once loading has finished.
     */
    public final void loadResources(Graphics g, int indx)
            throws Exception {
        switch (indx) {
            case 10:
                game.languageSpare = BlockRunnerCanvas.readLines("lang.dat");
                break;
            case 20:
                game.smallFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("font.ajofont"));
                break;
            case 25:

                //init music
                BlockRunnerCanvas.initMusic();

                //load music tracks
                BlockRunnerCanvas.loadTrack(6);
                BlockRunnerCanvas.loadTrack(3);
                BlockRunnerCanvas.loadTrack(5);
                BlockRunnerCanvas.loadTrack(4);
                break;
            case 30:

                byte[] imgData = ResourceLoader.getInstance().loadBytes("menu_background.png");
                game.background = Image.createImage(imgData, 0, imgData.length);

                imgData = ResourceLoader.getInstance().loadBytes("menu_game_over.png");
                game.logo = Image.createImage(imgData, 0, imgData.length);
                break;
            case 40:
                imgData = ResourceLoader.getInstance().loadBytes("menu_game_over2.png");
                game.splash = Image.createImage(imgData, 0, imgData.length);

                imgData = ResourceLoader.getInstance().loadBytes("menu_game_end.png");
                game.overlay = Image.createImage(imgData, 0, imgData.length);
                break;
            case 50:
                game.menuFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("smallfont.ajofont"));
                game.titleFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("smallfontYellow.ajofont"));

                break;
            case 60:
                game.textFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("fontYellow.ajofont"));

                game.spriteSet = SpriteSheet.loadFromBytes(ResourceLoader.getInstance().loadBytes("menu_box.ajo"), 0);
                break;
            case 70:
                game.hudFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("menusmallfont.ajofont"));
                game.labelFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("menusmallfontYellow.ajofont"));

                game.saveData = null;
                game.loadProgress();

                game.loadStrings();
                break;
            case 80:
                zedImage = ResourceLoader.getInstance().loadImage("zed.png");
                break;
            case 90:
                coverImage = ResourceLoader.getInstance().loadImage("cover.png");
                elapsed = 0;
        }
    }

    public final void release() {
        zedImage = null;
        coverImage = null;

    }

    /**
     * Draws on a 240x320 screen. Until elapsed reaches 1000 ms, the logo is centred on black.
     */
    public final void paint(Graphics g) {
        if (this.elapsed < 1000) {
            GameUtil.clearScreenColor(g, 0x000000);
            g.drawImage(zedImage, (240 - zedImage.getWidth()) / 2, (320 - zedImage.getHeight()) / 2, 0);
        } else {
            // The two options sit one and two line heights below y 160. The option chosen by
            // soundEnabled is drawn in titleFont at x 121, and the other in menuFont at x 120.
            if (!skipIntro) {
                GameUtil.clearScreen(g);
                game.menuFont.drawWrapped(g, BlockRunnerCanvas.strings[90], GameUtil.scaleWidth(62), 160 - (game.menuFont.lineHeight * 4), GameUtil.scaleWidth(900), 320, Graphics.TOP | Graphics.HCENTER);
                if (BlockRunnerCanvas.soundEnabled) {
                    game.menuFont.drawString(g, BlockRunnerCanvas.strings[92], 120, 160 + ((game.menuFont.lineHeight + game.menuFont.lineGap) << 1), Graphics.HCENTER);
                    game.titleFont.drawString(g, BlockRunnerCanvas.strings[91], 121, 160 + (game.menuFont.lineHeight + game.menuFont.lineGap), Graphics.HCENTER);
                } else {
                    game.titleFont.drawString(g, BlockRunnerCanvas.strings[92], 121, 160 + ((game.menuFont.lineHeight + game.menuFont.lineGap) << 1), Graphics.HCENTER);
                    game.menuFont.drawString(g, BlockRunnerCanvas.strings[91], 120, 160 + (game.menuFont.lineHeight + game.menuFont.lineGap), Graphics.HCENTER);
                }
            } else {
                GameUtil.clearScreenColor(g, 0x000000);
                g.drawImage(coverImage, 0, 0, 0);
                // The text is shown only in the second half of each 600 ms cycle: elapsed % 600 is
                // above 300, so it is visible for 300 ms and hidden for 300 ms.
                if ((elapsed % 600) > 300) {
                    game.smallFont.drawWrapped(g, BlockRunnerCanvas.getString(89), 0, 318, 240, 320, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Before confirmation, the first branch always runs. Keys are ignored for the first 1000 ms.
     * After that, '2' or '8' toggles sound, and '5' or '\0' confirms, starts track 6 and sets
     * elapsed back to 1000. After confirmation, the screen stays only while keyChar is '\b' and
     * elapsed is at most 5000. Any other key, or more time, takes the else branch.
     */
    public final void update(long msec, int mask) {

        elapsed += msec;
        if ((((BlockRunnerCanvas.keyChar == '\b') && ((elapsed - 1000) <= 4000)) || (!skipIntro))) {
            if (elapsed < 1000) {
                return;
            }
            if (BlockRunnerCanvas.keyChar == '2' || BlockRunnerCanvas.keyChar == '8') {
                BlockRunnerCanvas.soundEnabled = !BlockRunnerCanvas.soundEnabled;
            }
            if ((BlockRunnerCanvas.keyChar == '5' || BlockRunnerCanvas.keyChar == '\0')) {
                skipIntro = true;
                BlockRunnerCanvas.playTrack(6);
                elapsed = 1000;
            }
        } else {
            // Clearing active makes isLoading return false, and the canvas moves on to state 1
            // with its music state reset.
            active = false;
            game.setScreenState(1);
            BlockRunnerCanvas.resetMusicState();
        }

    }

    public boolean isLoading() {
        return this.active;
    }

}
