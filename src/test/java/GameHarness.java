import java.util.Map;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the MIDlet Myzx in MicroEmulator's headless runner for each test, and drives it through
 * the canvas's keys and its own loop, as a player would.
 */
public abstract class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    protected GameMenuCanvas canvas;
    protected GameController game;
    private Thread loop;

    public interface Condition {
        boolean holds();
    }

    @Before
    public void startMidlet() throws Exception {
        // A new process starts with no purchase in memory; the record stores are the emulator's.
        Hero.doubleDamage = Hero.unusedFlagL = Hero.unusedFlagM = Hero.triggerFlag = false;
        Myzx.menuCanvas = null;
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "Myzx" });
        this.waitFor("the MIDlet", () -> Myzx.menuCanvas != null);
        GameMenuCanvas.frameDelay = 20;
        this.canvas = Myzx.menuCanvas;
        this.game = GameController.instance;
        this.waitFor("the loop", () -> (this.loop = loopThread()) != null);
    }

    @After
    public void stopMidlet() throws Exception {
        // The loop's end destroys whichever MIDlet is current, so the next test starts only after it.
        this.canvas.running = false;
        this.loop.join(20000);
    }

    private static Thread loopThread() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("GameMenuCanvas") && frame.getMethodName().equals("run")) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    protected final void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in state " + this.game.state + ", level " + this.game.level + " stage " + (this.game.stage == null ? -1 : this.game.stage.stageType) + "/" + Stage.phase + " hero " + (this.game.player == null ? "" : this.game.player.state + " at " + this.game.player.posX + "," + this.game.player.posY + " energy " + this.game.player.energy));
            }
            Thread.sleep(2);
        }
    }

    /** Waits for the loop to run count more frames (help and about zero the counter). */
    protected final void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            final int start = GameMenuCanvas.frameCount;
            this.waitFor("a frame", () -> GameMenuCanvas.frameCount != start);
        }
    }

    protected final void press(int key) throws Exception {
        this.canvas.keyPressed(key);
        this.frames(3);
        this.canvas.keyReleased(key);
        this.frames(1);
    }

    protected final void hold(int key, int frameCount) throws Exception {
        this.canvas.keyPressed(key);
        this.frames(frameCount);
        this.canvas.keyReleased(key);
        this.frames(1);
    }

    /** Holds a key until the condition holds. */
    protected final void holdUntil(final int key, String what, final Condition condition) throws Exception {
        this.waitFor(what, () -> {
            this.canvas.keyPressed(key);
            return condition.holds();
        });
        this.canvas.keyReleased(key);
    }

    /** Walks right until sprite 0 has come on screen. */
    protected final Enemy firstEnemy() throws Exception {
        this.holdUntil(RIGHT, "the first enemy", () -> this.game.spriteActive[0] == 1 && this.game.sprites[0].posX < 165);
        return this.game.sprites[0];
    }

    protected final void toMainMenu() throws Exception {
        this.waitFor("the cover", () -> this.canvas.screenState == -1);
        this.press('0');
        this.waitFor("the main menu", () -> this.canvas.screenState == 0);
    }

    /**
     * The dialog, once it has paused the game (hideNotify) or the level behind it has loaded, as
     * before anyone can answer.
     */
    protected final Dialog dialog() throws Exception {
        this.waitFor("the billing dialog", () -> Display.getDisplay(Myzx.instance).getCurrent() instanceof Dialog && (this.game.state == 11 || this.game.state == 9));
        return (Dialog) Display.getDisplay(Myzx.instance).getCurrent();
    }

    /** The one place that answers paid: test code calls the dialog's callback itself. */
    protected final void pay() throws Exception {
        this.dialog().callback.onPaymentResult(true);
        Display.getDisplay(Myzx.instance).setCurrent(Myzx.instance.mainScreen);
    }

    /** What the stand-in does for either of its commands. */
    protected final void decline() throws Exception {
        Dialog dialog = this.dialog();
        dialog.commandAction(null, dialog);
    }

    /** New game, skip the tutorial, buy the unlock: level 1 loads. */
    protected final void startLevelOne() throws Exception {
        this.toMainMenu();
        this.press(FIRE);
        this.waitFor("the tutorial", () -> this.game.state == 151);
        this.press(RIGHT_SOFT);
        this.pay();
        this.waitFor("level 1", () -> this.game.state == 9 && this.game.level == 1 && this.game.sprites != null);
    }

    /** Moves on to a level the way a cleared level does (Hero.onAnimationEnd, state 7). */
    protected final void enterLevel(int level) throws Exception {
        this.startLevelOne();
        this.frames(5);
        this.game.level = (byte) level;
        this.game.finished = false;
        this.game.state = 150;
        this.waitFor("level " + level, () -> this.game.state == 9 && this.game.stage.stageType == level);
    }
}
