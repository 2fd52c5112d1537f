/*
 * Base for game screens: subclasses supply paint, update, isLoading and release, while the load,
 * key, command and isDone hooks default to doing nothing or returning false.
 */
package game.playw.BlockRunner2D;

import javax.microedition.lcdui.Graphics;

abstract class Screen
{
    public BlockRunnerCanvas game;
    boolean active;
    boolean paused;
    
    /**
     * Leaves game null and both flags false; LoadingScreen takes this path and keeps its own
     * canvas field.
     */
    Screen() {
    }
    
    Screen(final BlockRunnerCanvas canvas) {
        this.game = canvas;
        this.active = true;
        this.paused = false;
    }
    
    void loadResources(final Graphics g, final int screenParam) throws Exception {
    }
    
    void onKeyPressed(final int key) {
    }
    
    void onCommand(final int cmdType, final String cmdLabel, final int cmdPriority) {
    }
    
    abstract void paint(final Graphics p0);
    
    abstract void update(final long p0, final int p1);
    
    abstract boolean isLoading();
    
    boolean isDone() {
        return false;
    }
    
    abstract void release();
}
