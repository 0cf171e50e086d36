/*
 * Serves images by file name through ImageCache and controls sound players: one music Player and a
 * table of effect Players keyed by an Integer sprite kind. init makes the single instance on first
 * use and getInstance calls it, so either may run first. Stopping a Player only pauses it, while
 * stopMusic and releaseAll close it for good; after stopMusic, resumeMusic does nothing until
 * music is set again.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Serves the animations' images through ImageCache, and holds the sound players: the music and
 * one effect a sprite kind.
 */
public final class GameState {
    private static GameState instance;
    private Player music;
    private Hashtable effects = new Hashtable();

    public static final void init() {
        if (instance == null) {
            instance = new GameState();
        }
    }

    public static final GameState getInstance() {
        init();
        return instance;
    }

    public final Image getImage(String[] names, int index) {
        return ImageCache.loadImage(names[index]);
    }

    public final Image getRegionImage(String[] names, int index) {
        return this.getImage(names, index);
    }

    /**
     * The key must be an Integer of the kind, since Hashtable matches by equals; an unknown kind
     * finds null and nothing happens.
     */
    public final void stopEffect(int kind) {
        stop((Player) this.effects.get(new Integer(kind)));
    }

    public final void pauseMusic() {
        stop(this.music);
    }

    public final void resumeMusic() {
        if (this.music != null) {
            try {
                this.music.start();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void stopMusic() {
        if (this.music != null) {
            this.music.close();
            this.music = null;
        }
    }

    public final void releaseAll() {
        this.stopMusic();
        for (Enumeration e = this.effects.elements(); e.hasMoreElements();) {
            ((Player) e.nextElement()).close();
        }
        this.effects.clear();
    }

    /**
     * Handles null, and a MediaException from stop is printed rather than thrown.
     */
    private static void stop(Player player) {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }
}
