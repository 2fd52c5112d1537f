/*
 * Static helpers for a fixed 240 by 320 screen. They cover fixed-point interpolation and scaling
 * on a 1024 scale, a non-negative modulo and clamped stepping (which approachAngle combines), time
 * formatting, recursive string replacement, inclusive box overlap tests and Graphics fills.
 */
package game.playw.BlockRunner2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil
{
    // Interpolation factor t is fixed point, 1024 == 1.0
    static final int lerp(int a, int b, int t) {
        // Example: lerp(100, 200, 512) gives 100 + (100 * 512 >> 10) = 150. The shift floors, and
        // the product (b - a) * t must fit in the type.
        return a + ((b - a) * t >> 10);
    }
    
    static final long lerp(long a, long b, long t) {
        return a + ((b - a) * t >> 10);
    }
    
    static final int mod(int x, int y) {
        // For a positive y the result lies in [0, y). For example, mod(-3, 5) takes -3 % 5 = -3
        // and adds 5 to give 2.
        return (x % y >= 0) ? (x % y) : (x % y + y);
    }
    
    public static final int max(final int a, final int b) {
        return (a > b) ? a : b;
    }
    
    public static final int min(final int a, final int b) {
        return (a < b) ? a : b;
    }
    
    static final int abs(final int x) {
        return (x < 0) ? (-x) : x;
    }
    
    static final int approach(final int x, final int end, final int step) {
        // Moves at most step toward end and snaps to end once closer than step, so it never
        // overshoots. approach(10, 3, 4) gives 6, and the next call gives 3.
        return (abs(x - end) < step) ? end : ((x > end) ? (x - step) : (x + step));
    }
    
    // Angles use 4096 units per full turn; moves along the shorter direction
    static final int approachAngle(final int angle, final int targetAngle, final int amount) {
        // Shifts the target by a full turn when the raw difference exceeds half a turn. Example:
        // 4000 to 100 gives diff -3900, so it approaches 4196 and returns 4050 for amount 50. The
        // result is not wrapped back into [0, 4096).
        final int angle2 = mod(angle, 4096);
        final int target2 = mod(targetAngle, 4096);
        final int diff = target2 - angle2;
        return (diff >= 0) ? ((diff < 2048) ? approach(angle2, target2, amount) : approach(angle2, target2 - 4096, amount)) : ((diff < -2048) ? approach(angle2, target2 + 4096, amount) : approach(angle2, target2, amount));
    }
    
    static final void fillColorRect(final Graphics g, final int color, final int x, final int y, final int width, final int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }
    
    // Flags: 4 = minutes, 2 = seconds, 1 = hundredths
    static final String formatTime(final long milis, final int args) {
        // Minutes are not capped at 59. formatTime(125340, 7) gives "02:05:34". With flags 3 the
        // string starts ":05:34" and loses its leading colon. At least one flag must be set, since
        // charAt(0) throws on an empty string.
        String str = "";
        if ((args & 0x4) == 0x4) {
            long num = milis / 60000L;
            if (num < 10L) {
                str += "0";
            }
            str += num;
        }
        if ((args & 0x2) == 0x2) {
            str += ":";
            final long num = milis % 60000L / 1000L;
            if (num < 10L) {
                str += "0";
            }
            str += num;
        }
        if ((args & 0x1) == 0x1) {
            str += ":";
            final long num = milis % 1000L / 10L;
            if (num < 10L) {
                str += "0";
            }
            str += num;
        }
        if (str.charAt(0) == ':') {
            str = str.substring(1, str.length());
        }
        return str;
    }
    
    static final void clearScreen(final Graphics g) {
        clearScreenColor(g, 0);
    }
    
    static final void clearScreenColor(final Graphics g, final int color) {
        // The clip is reset to the whole screen first so an earlier clip cannot limit the fill.
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }
    
    // Sizes are fixed point relative to the screen, 1024 == full width or height
    static final int scaleWidth(final Graphics g, final int width) {
        // Example: 512 gives 512 * 240 >> 10 = 120. In scaleHeight, 150 gives 48000 >> 10 = 46,
        // with the fraction dropped.
        return width * 240 >> 10;
    }
    
    static final int scaleHeight(final Graphics g, final int height) {
        return height * 320 >> 10;
    }
    
    static final int scaleWidth(final int width) {
        return width * 240 >> 10;
    }
    
    static final int scaleHeight(final int height) {
        return height * 320 >> 10;
    }
    
    static final String replaceAll(final String s, final String f, final String r) {
        String output = s;
        if (s.indexOf(f) >= 0) {
            // Replaces each non-overlapping match from left to right. Recursion continues only on
            // the text after a match, so an inserted r is never rescanned. f must not be empty,
            // because an empty f matches at index 0 on every call.
            output = s.substring(0, s.indexOf(f)) + r + replaceAll(s.substring(s.indexOf(f) + f.length(), s.length()), f, r);
        }
        return output;
    }
    
    public static final void drawImage(final Graphics g, final Image img, final int x, final int y) {
        g.drawImage(img, x, y, 0);
    }
    
    public static final boolean rectsOverlap(final int ax, final int ay, final int az, final int aw, final int ah, final int ad, final int bx, final int by, final int bz, final int bw, final int bh, final int bd) {
        // Edges are inclusive, so boxes that only touch count as overlapping; for example, ax 0
        // with aw 10 meets bx 10.
        return (bx <= ax + aw && ax <= bx + bw) && (by <= ay + ah && ay <= by + bh) && (bz <= az + ad && az <= bz + bd);
    }
    
    public static final boolean rectsOverlap(final int ax, final int ay, final int aw, final int ah, final int bx, final int by, final int bw, final int bh) {
        return (bx <= ax + aw && ax <= bx + bw) && (by <= ay + ah && ay <= by + bh);
    }
    
    public static final boolean rectsOverlap(final int ax, final int ay, final int adx, final int ady, final int adw, final int adh) {
        // Treats (ax, ay) as a zero-size box, so it matches when the point lies inside the second
        // rectangle or on its edge.
        return rectsOverlap(ax, ay, 0, 0, adx, ady, adw, adh);
    }
}
