/*
 * Shows a splash image above a progress bar while driving the next screen's loading one step per
 * update. begin stores that screen and resets progress. Each update passes the current progress to
 * its loadResources, and every successful unpaused call adds 5, so isLoading turns false after 20
 * such steps. The static splash image comes from loadResources, which must run before paint.
 */
package game.playw.BlockRunner2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.j2me.util.ResourceLoader;

public final class LoadingScreen extends Screen
{
    private Screen nextScreen;
    int nextScreenId;
    int progress;
    public static Image splashImage;
    BlockRunnerCanvas canvas;
    
    LoadingScreen(final BlockRunnerCanvas canvas) {
        this.canvas = canvas;
        this.active = true;
        this.nextScreen = null;
        this.progress = 0;
    }
    
    final void loadResources(final Graphics g, final int screenParams) {
        final byte[] b = ResourceLoader.getInstance().loadBytes("loading_splash.png");
        LoadingScreen.splashImage = Image.createImage(ResourceLoader.getInstance().loadBytes("loading_splash.png"), 0, b.length);
    }
    
    final void release() {
        LoadingScreen.splashImage = null;
    }
    
    final void paint(final Graphics g) {
        GameUtil.clearScreen(g);
        final int frameX = 0;
        // y is 320 - 46 = 274 and x2 is 80 * 240 >> 10 = 18. That gives 17-pixel dark caps on each
        // side and a 204-pixel track, so progress 50 fills 102 pixels. At progress 0 the widths
        // are 0 and -2, and fillRect then draws nothing.
        final int y = 320 - GameUtil.scaleHeight(g, 150);
        final int x = 0;
        final int width = 240;
        final int x2 = GameUtil.scaleWidth(g, 80);
        g.drawImage(LoadingScreen.splashImage, 0, y - 2 - LoadingScreen.splashImage.getHeight(), 0);
        GameUtil.fillColorRect(g, 12512254, frameX, y, width, 7);
        GameUtil.fillColorRect(g, 0, x, y + 1, x2 - 1, 5);
        GameUtil.fillColorRect(g, 0, 240 - (x2 - 1), y + 1, x2 - 1, 5);
        final int progressWidth = ((this.progress < 100) ? this.progress : 100) * (240 - x2 * 2) / 100;
        GameUtil.fillColorRect(g, 623592, x2, y + 1, progressWidth, 5);
        GameUtil.fillColorRect(g, 6339835, x2 + 1, y + 2, progressWidth - 2, 1);
    }
    
    final void update(final long startTime, final int frameTick) {
        try {
            // The progress value tells the next screen which step to load. While paused the call
            // still runs but progress stays put, so the same step repeats. Before begin,
            // nextScreen is null and the resulting exception lands in the catch.
            this.nextScreen.loadResources(BlockRunnerCanvas.screenGraphics, this.progress);
        }
        catch (Exception ex) {
            return; // the step failed: no progress, it is tried again
        }
        if (!this.paused) {
            this.progress += 5;
        }
    }
    
    final boolean isLoading() {
        return this.progress < 100;
    }
    
    final void begin(final Screen s, final int screenId) {
        this.nextScreen = s;
        this.nextScreenId = screenId;
        this.progress = 0;
        this.canvas.transition.setActive(false);
    }
    
    final Screen getNextScreen() {
        return this.nextScreen;
    }
}
