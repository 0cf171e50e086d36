/*
 * Static helpers for the game: rectangle overlap, random rolls on one lazily seeded Random, a
 * four-direction screen wipe, and image tiling and region drawing. rollPercent and rollRange store
 * their last result in roll and randomRange, and isRollBelow reads roll, so it depends on an
 * earlier rollPercent. startTransition picks a direction and zeroes the motion; each later
 * drawTransition call then draws that wipe and speeds it up until it is off screen and
 * transitionActive is cleared.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils {
    public static int roll;
    public static int randomRange;
    /**
     * Wipe edge displacement; after k frames of a wipe it is -k(k+1).
     */
    public static int shakeOffset;
    public static int shakeSpeed;
    public static boolean transitionActive;
    public static int transitionType;
    private static Random random;

    /**
     * Edges count: with x1 = 0, w1 = 10 and x2 = 10, 10 >= 10 holds, so rectangles that share only
     * a border overlap.
     */
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2 && y1 <= y2 + h2) return true;
        else return false;
    }

    public static final int rollPercent() {
        roll = randomInt(0, 99);
        return roll;
    }

    /**
     * Reads the stored roll, so call rollPercent first; before any roll, roll is 0 and passes any
     * positive threshold.
     */
    public static final boolean isRollBelow(int threshold) {
        if (roll < threshold) return true;
        else return false;
    }

    /**
     * Returns range values starting at offset: rollRange(50, 50) asks randomInt for 50..99.
     */
    public static final int rollRange(int range, int offset) {
        randomRange = randomInt(offset, (range + offset) - 1);
        return randomRange;
    }

    public static final void drawTransitionUp(Graphics g) {
        int x, row;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320 + shakeOffset);
        // Along the edge, each 16 px column gets 7 squares stepping 16 px away from the fill and
        // shrinking 14, 12, ... 2 px, each inset by x + 1 so it stays centred in its cell.
        for (row = 0; row < 15; row++) {
            for (x = 0; x < 7; x++) {
                g.setColor(0);
                g.fillRect(row * 16 + (x + 1), 320 + shakeOffset + x * 16 + (x + 1), 14 - x * 2, 14 - x * 2);
            }
        }
        return;
    }

    public static final void drawTransitionDown(Graphics g) {
        int x, row;
        g.setColor(0);
        // The fill starts at y = -shakeOffset and reaches the bottom, so the top edge moves down;
        // the squares sit above it and grow from 2 to 14 px toward the edge.
        g.fillRect(0, -shakeOffset, 240, 320 + shakeOffset);
        for (row = 0; row < 15; row++) {
            for (x = 0; x < 7; x++) {
                g.setColor(0);
                g.fillRect(row * 16 + (7 - x), (7 - x) + x * 16 - 112 - shakeOffset, 2 * (x + 1), 2 * (x + 1));
            }
        }
        return;
    }

    public static final void drawTransitionRight(Graphics g) {
        int x, row;
        g.setColor(0);
        g.fillRect(0, 0, 240 + shakeOffset, 320);
        for (row = 0; row < 20; row++) {
            for (x = 0; x < 7; x++) {
                g.setColor(0);
                g.fillRect(240 + shakeOffset + x * 16 + (x + 1), row * 16 + (x + 1), 14 - x * 2, 14 - x * 2);
            }
        }
        return;
    }

    public static final void drawTransitionLeft(Graphics g) {
        int x, row;
        if (transitionActive) {
            g.setColor(0);
            g.fillRect(-shakeOffset, 0, 240 + shakeOffset, 320);
            for (row = 0; row < 20; row++) {
                for (x = 0; x < 7; x++) {
                    g.setColor(0);
                    g.fillRect((7 - x) + x * 16 - 112 - shakeOffset, (7 - x) + row * 16, 2 * (x + 1), 2 * (x + 1));
                }
            }
            return;
        } else return;
    }

    public static final void drawTransition(Graphics g) {
        if (transitionActive) {
            switch (transitionType) {
                case 0: // '\0'
                    drawTransitionUp(g);
                    break;

                case 1: // '\001'
                    drawTransitionDown(g);
                    break;

                case 2: // '\002'
                    drawTransitionRight(g);
                    break;

                case 3: // '\003'
                    drawTransitionLeft(g);
                    break;
                default:
                    break;
            }
            // Speed grows by 2 per frame, so the offset runs -2, -6, -12 and first drops below
            // -500 at -506 on the 22nd frame.
            shakeSpeed += 2;
            shakeOffset -= shakeSpeed;
            if (shakeOffset < -500) transitionActive = false;
            return;
        } else return;
    }

    public static final void startTransition() {
        transitionActive = true;
        transitionType = randomInt(0, 3);
        shakeOffset = 0;
        shakeSpeed = 0;
        return;
    }

    /**
     * Tiles img over the w x h area at x, y; with clip set, nothing is drawn past the area.
     */
    public static final void fillImage(Graphics g, Image img, int x, int y, int w, int h, boolean clip) {
        // The clip is saved because clipRect only narrows it; restoring it keeps the caller's
        // clip.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        if (clip) g.clipRect(x, y, w, h);
        for (int tileY = y; tileY < y + h; tileY += img.getHeight()) {
            for (int tileX = x; tileX < x + w; tileX += img.getWidth()) {
                g.drawImage(img, tileX, tileY, 20);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static final void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int transform, int destX, int destY, int anchor) {
        g.drawRegion(img, srcX, srcY, srcW, srcH, transform, destX, destY, 0);
        return;
    }

    public static final int randomInt(int min, int max) {
        int result;
        if (random == null) random = new Random(System.currentTimeMillis());
        result = random.nextInt();
        if (result < 0) result = -result;
        // Modulo by the span, then shift: min 0 and max 3 give span 4 and results 0..3. Needs max
        // >= min.
        result = result % (max - min + 1) + min;
        return result;
    }

}
