/*
 * Runs a side-scrolling fighting game as a state machine: the int `state` picks what update()
 * advances and what render() draws each frame, while onKeyPressed and onKeyReleased turn canvas
 * key events into movement flags, a two-entry key history and menu moves. Loading states 8 and 150
 * start a background Runnable that calls setState(151) for the tutorial or setState(9) for a
 * level, and the frame loop polls loadDone to learn when that call has returned. In a fight,
 * updateFight calls checkWinLose, which for scrolling levels runs updateScroll and spawnSprites to
 * switch pooled Enemy objects on from LevelData tables as stage.scrollPosition grows. Direction
 * input reaches scrollWhenRight and scrollWhenLeft, which either scroll the world or move only the
 * player. Collisions, damage popups, combo counts and grab prompts are settled in handleSprite
 * while sprites are drawn. Unlock state and Hero flags go to SaveStorage record 2, and an in-level
 * snapshot goes to record 1.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController {
    /**
     * Canvas whose shared fields this class reads and writes directly: the image slots
     * spareImage1, spareImage2, selectImage and logoImage, plus screenState, snowDrift, stateTimer
     * and pauseMenuItems.
     */
    private GameMenuCanvas canvas;
    /**
     * Worker for the current load, or null when none is pending. States 8 and 150 build one only
     * while this is null and drop it once loadDone is seen, so each load gets one thread.
     */
    private Runnable loader;
    /**
     * Written only through setLoading. The worker's initializer sets it false before its thread
     * starts, and the worker sets it true after setState returns. The frame loop reads it in
     * states 8 and 150.
     */
    private boolean loadDone;
    /**
     * Current stage. setState(9) creates it for the first fight or reuses it, and its
     * scrollPosition and phase drive spawning, scrolling and the level goals.
     */
    public Stage stage;
    public Hero player;
    /**
     * Created by loadLevel(3). loadLevel passes its bgmId to playMusic before releasing it, and
     * releaseResources releases it on the way back to the menu.
     */
    public Monster monster;
    /**
     * Set by the constructor to the newest controller; several paths write state, level and
     * finished through it rather than through this.
     */
    public static GameController instance;
    /**
     * Pause-menu row 0..3. menuY is the matching cursor y, 45 + 21 * menuIndex, so row 3 sits at
     * 108; onKeyPressed wraps both together.
     */
    public int menuIndex;
    /**
     * Shop row 0..2, paired with cursorY = 94 + 23 * optionIndex, which puts row 2 at 140.
     * drawShop draws the cursor 25 px above cursorY.
     */
    public int optionIndex;
    public int menuY = 45;
    public int cursorY = 94;
    /**
     * Current screen. 8 and 150 are loading, 151 the tutorial, 9 the fight, 1 the shop overlay and
     * 11 the pause menu. 4 and 5 are the canvas's about and help screens, 12 is a screen whose -6
     * key refills energy, and 13 is the end screen. 3 draws nothing and only clears keys. update,
     * render, updateLate, onKeyPressed and drawButtonsForState each switch on it.
     */
    public int state;
    /**
     * Copy of state taken at each key press and in showDialog, before any handler changes state.
     */
    public int lastState;
    /**
     * Set by checkWinLose once the level's goal is met, which keeps updateScroll from showing the
     * arrow. Cleared when level 3 hands over to the next level.
     */
    public boolean finished;
    /**
     * Horizontal offset of the loading animation's clip windows. advanceShake adds 5 each loading
     * tick and wraps to 0 after passing 65.
     */
    public int shakeX;
    /**
     * Time of the last key release. While no key is held, updateInput and updateSlide clear
     * keyHistory once more than inputTimeout (300 ms) has passed. A double press therefore counts
     * only if the second press comes within that window after the first release.
     */
    public long lastInputTime;
    /**
     * Level 1..7 selects the per-level branches throughout. The tutorial sets 0, and loadLevel
     * then copies no stop row.
     */
    public byte level;
    public int inputTimeout = 300;
    /**
     * Level 7 phase 1 timer. waitTicks counts frames while holding is false; at 20, sprites 1..3
     * are launched, and holding stops the count until one of them is inactive again.
     */
    public int waitTicks;
    public boolean holding;
    /**
     * Enemy pool for the current level, built by loadLevel. Slot indices follow LevelData spawn
     * rows: the first table's rows come first, then the second table's. Slots stay allocated for
     * the whole level, and spriteActive decides whether each is in play.
     */
    public Enemy[] sprites = null;
    /**
     * Parallel to sprites. 1 means the sprite is in play and is drawn, updated and
     * collision-checked; 0 means it is still waiting to spawn or has been retired after dying.
     */
    public int[] spriteActive = null;
    /**
     * The eight scroll positions for the current level, copied from LevelData.stopTable row level
     * - 1. updateScroll, scrollWhenRight and scrollWhenLeft read stops[phase], stops[phase+1] and
     * stops[phase+2], so phase must stay at most 5 for those reads.
     */
    public int[] stops = new int[8];
    /**
     * Segment counter within stops, advanced by updateScroll when a segment is cleared. It is
     * separate from stage.phase, the stage's own mode, and is saved as saveData[12].
     */
    public int phase;
    /**
     * True from onKeyPressed until onKeyReleased. updateInput and updateSlide act on the newest
     * key only while it is true. Being static, it is shared by every controller.
     */
    public static boolean inputPending = false;
    /**
     * keyHistory[0] is the newest key code after digit remapping and keyHistory[1] the one before.
     * Two equal non-zero entries mean the same key was pressed twice with no other key between.
     */
    public int[] keyHistory = new int[2];
    public Random random = new Random();
    /**
     * Prompt number 1..9, drawn at random when a grab starts. keyCodes[randomKey - 1] is the
     * answering key, and 7 * (randomKey - 1) is the glyph column drawn from images[1].
     */
    public int randomKey;
    /**
     * True while a grab prompt is up. updateLate then skips fight input, and onKeyPressed judges
     * keys against the prompt instead of steering.
     */
    public boolean promptActive;
    /**
     * Wrong-key feedback: drawKeyPrompt draws the flash on flashFrame 0 and 2 and ends it once
     * flashFrame passes 3, four frames in all.
     */
    public boolean flashing;
    public int flashFrame;
    /**
     * Tutorial stepping. When advancing is set, updateTutorial moves tabIndex on by one. tabMode 0
     * covers the four direction steps and tabMode 1 the steps after them.
     */
    public boolean advancing;
    public int arrowDir = 2;
    public int tabMode;
    public int tabIndex;
    /**
     * animFrame toggles between 0 and 1 to pick a button frame 26 px apart. arrowDir flips between
     * 2 and -2 on each draw, so the arrow and glyph bob by 4 px.
     */
    public int animFrame;
    /**
     * Screen positions of the tutorial buttons. tabMode 0 uses the first four and tabMode 1 all
     * five.
     */
    public int[][] buttonPositions = { { 40, 150 }, { 40, 200 }, { 10, 175 }, { 70, 175 }, { 40, 175 } };
    /**
     * For each tutorial step, [1] picks a 7 px column of images[1] at x 7 * (value - 1), and [0]
     * picks the label cell in skillzi.png. tabMode 1 reads entries from index 4 on.
     */
    public int[][] skillIconCoords = { { 6, 2 }, { 6, 8 }, { 6, 4 }, { 6, 6 }, { 2, 9 }, { 3, 3 }, { 5, 7 }, { 4, 1 }, { 1, 5 } };
    /**
     * Hero state that updateTutorial starts for each step: keyOrder[tabIndex] in tabMode 0 and
     * keyOrder[tabIndex + 4] in tabMode 1.
     */
    public byte[] keyOrder = { 1, 1, 1, 1, 0, 0, 0, 0, 9 };
    /**
     * Counts correct prompt answers. A wrong answer sets it to 0 outside level 3 and to 6 inside
     * it.
     */
    public int releaseCount;
    /**
     * Key code that answers each prompt number; entry randomKey - 1 is the expected one. It
     * includes the negative codes onKeyPressed produces for digit keys 2, 4, 5, 6 and 8, so either
     * key of such a pair matches.
     */
    public int[] keyCodes = { 49, -1, 51, -3, -5, -4, 55, -2, 57 };
    /**
     * Time of the last hit counted into the combo. 0 means no combo is running, so the next
     * addEffect starts a new one.
     */
    private long lastTick = 0L;
    /**
     * Floating damage popups, each an int[4] built by addEffect and aged by drawHurtEffects.
     */
    private Vector effects = new Vector();
    /**
     * Combo display: [0] hit count up to 99, [1] x, [2] y and [3] frames left to show. renderState
     * counts [3] down and clears all four at 0.
     */
    private int[] hudState = new int[4];
    /**
     * Frame counter for the arrow's blink; showArrow is recomputed on each updateScroll call that
     * reaches its end.
     */
    private int arrowFrame;
    private boolean showArrow;
    /**
     * Thirteen values read by loadProgress: level, player x, y, energy and hp, the scroll
     * position, five Stage values, Stage.phase and the controller phase. It is null when the save
     * record lacks the marker.
     */
    public int[] saveData;
    /**
     * Read and written as the first byte of record 2. Leaving the tutorial shows a dialog unless
     * it is 1.
     */
    public int unlockState;
    /**
     * After loadButtonImages, slot 0 holds anniu.png and slot 1 jiaochengshuzi.png. renderState
     * nulls both on every frame without a prompt, so code that draws from them loads them again
     * first.
     */
    public Image[] images;
    /**
     * Start time of the end screen's 3000 ms wait.
     */
    private long stateStartTime;
    /**
     * Set by startSavedGame and consumed by setState(9).
     */
    public boolean resumeSave = false;
    /**
     * Level 5 drop-in sequencing for the left group. waveLeft is the slot allowed next, and
     * waveLeftProgress counts ticks while a drop runs. A slot may spawn when progress equals
     * (waveLeft - 4) * 50, and waveLeft advances when progress reaches (waveLeft - 3) * 50.
     * Starting from 4, slot 4 spawns at progress 0, waveLeft becomes 5 at progress 50, and slot 5
     * may then spawn.
     */
    public int waveLeft = 4;
    public int waveLeftProgress = 0;
    public boolean waveLeftActive = false;
    /**
     * Same scheme for the right group, starting at 8: a slot spawns at progress (waveRight - 8) *
     * 50 and the index advances at (waveRight - 7) * 50.
     */
    public int waveRight = 8;
    public int waveRightProgress = 0;
    public boolean waveRightActive = false;
    /**
     * Height in px that the level 3 extra-life image has risen, 2 per trigger, stopping at 20.
     */
    public int lifeAddRise;
    /**
     * Saved per-slot sprite states; applyLoadedState copies them into sprites.
     */
    public int[] extraStates;

    /**
     * Creates the three image slots and registers itself as instance. Nothing is loaded until a
     * start method has been called and the frame loop runs.
     */
    public GameController(GameMenuCanvas gameMenuCanvas) {
        this.images = new Image[3];
        this.canvas = gameMenuCanvas;
        GameController.instance = this;
    }

    /**
     * Enters loading state 8, whose worker runs setState(151), the tutorial. Clearing resumeSave
     * makes a later setState(9) load the level fresh.
     */
    public final void startNewGame() {
        this.state = 8;
        this.resumeSave = false;
    }

    /**
     * Enters loading state 150, whose worker runs setState(9); resumeSave makes that call read the
     * save record first.
     */
    public final void startSavedGame() {
        this.state = 150;
        this.resumeSave = true;
    }

    /**
     * One frame: state logic first, then fight input. An exception from either is printed and
     * swallowed here.
     */
    public final void update() {
        try {
            this.updateState();
            this.updateLate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the loader thread, not the update loop, and is called only with 151 or 9. The
     * fall-back path in case 9 returns before the assignment at the end, so `state` stays at the
     * loading value 8 set by startNewGame.
     */
    public final void setState(final int state) {
        switch (state) {
            default: {
                break;
            }
            case 151: {
                // Tutorial setup: it starts at step 0 of tabMode 0 and loads the button, digit and
                // skill sheets the tutorial draws from.
                this.advancing = false;
                this.tabMode = 0;
                this.tabIndex = 0;
                this.loadButtonImages();
                this.loadSkillImages();
                // An existing Hero is kept and only reloads its resources.
                if (this.player == null) {
                    this.player = new Hero();
                } else {
                    this.player.reloadResources();
                }
                // Level 0 marks the tutorial. Leaving the tutorial sets level 1 before the first
                // level loads.
                this.level = 0;
                this.player.resetState();
                break;
            }
            case 9: {
                this.clearKeys();
                this.promptActive = false;
                this.loadHudImages();
                // `resumeSave` is set only by startSavedGame. It picks resume-from-save over
                // starting the current level fresh, and it is cleared before loading so a later
                // setState(9) starts fresh.
                if (this.resumeSave) {
                    this.resumeSave = false;
                    this.loadProgress();
                    // With no valid save, startNewGame switches to state 8. Once the worker reports
                    // done, the next state-8 tick starts a new loader with task 151, so the game
                    // drops into the tutorial.
                    if (this.saveData == null) {
                        this.startNewGame();
                        return;
                    }
                    // Order matters. loadLevel builds the pool that applyLoadedState writes saved
                    // sprite states into, and applyLoadedState overwrites the positions and scroll
                    // values that resetState and loadLevel set. spawnSprites then reactivates the
                    // rows due at the restored scroll position.
                    this.level = (byte) this.saveData[0];
                    this.player = new Hero();
                    this.stage = new Stage(this.level);
                    this.player.resetState();
                    this.loadLevel(this.level);
                    this.applyLoadedState();
                    this.spawnSprites();
                }
                else {
                    // A Stage from an earlier level is reused. None exists on the first fight
                    // after the tutorial, because setState(151) never creates one.
                    if (this.stage != null) {
                        this.stage.setStage(this.level - 1);
                        this.stage.setStage(this.level);
                    } else {
                        this.stage = new Stage(this.level);
                    }
                    // The hero is reset before loadLevel builds the new pool.
                    this.player.resetState();
                    this.loadLevel(this.level);
                }
                break;
            }
        }
        // Published last, so update and render switch to the new state only after everything above
        // is in place.
        this.state = state;
    }

    /**
     * Warms ImageCache with the combo and damage-number sheets that drawCombo, drawKeyPrompt and
     * drawDamageNumber draw from. The returned images are discarded.
     */
    private void loadHudImages() {
        ImageCache.loadImage("/res/lianji1.png");
        ImageCache.loadImage("/res/lianji2.png");
        ImageCache.loadImage("/res/hurtnum.png");
    }

    /**
     * Per-tick logic apart from fight input. States 1, 11 and 12 have no case here, so the fight
     * stands still under their overlays.
     */
    private void updateState() {
        switch (this.state) {
            case 8: {
                this.advanceShake();
                if (this.loader == null) {
                    // Worker for state 8. Its instance initializer clears loadDone and starts a
                    // thread on itself as soon as it is built. run calls setState(task) and then
                    // setLoading(owner, true); if setState throws, the exception is printed and
                    // loadDone stays false.
                    this.loader = new Runnable() {
                        private int task;
                        public final GameController owner;

                        {
                            this.owner = GameController.this;
                            this.task = 151;
                            GameController.setLoading(GameController.this, false);
                            new Thread(this).start();
                        }

                        public final void run() {
                            try {
                                switch (this.task) {
                                    default: {
                                        break;
                                    }
                                    case 9: {
                                        this.owner.setState(9);
                                        break;
                                    }
                                    case 151: {
                                        this.owner.setState(151);
                                        break;
                                    }
                                }
                                setLoading(this.owner, true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };

                }
                // On the tick after the worker finishes, loader is cleared. By then setState has
                // normally moved state off 8, so this case stops running.
                if (this.loadDone) {
                    this.loader = null;
                    return;
                }
                break;
            }
            case 13: {
                // The end screen stays up for 3000 ms from showEndScreen before returning to the
                // menu.
                if (System.currentTimeMillis() - this.stateStartTime > 3000L) {
                    this.stateStartTime = 0L;
                    this.returnToMenu();
                    return;
                }
                break;
            }
            case 150: {
                this.advanceShake();
                if (this.loader == null) {
                    // Same pattern as state 8 but with task 9, so the worker loads a fight through
                    // setState(9), and resumeSave chooses between the saved game and a fresh
                    // level.
                    this.loader = new Runnable() {
                        private int task;
                        public final GameController owner;

                        {
                            this.owner = GameController.this;
                            this.task = 9;
                            GameController.setLoading(GameController.this, false);
                            new Thread(this).start();
                        }

                        public final void run() {
                            try {
                                switch (this.task) {
                                    default: {
                                        break;
                                    }
                                    case 9: {
                                        this.owner.setState(9);
                                        break;
                                    }
                                    case 151: {
                                        this.owner.setState(151);
                                        break;
                                    }
                                }
                                setLoading(this.owner, true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };

                }
                // The worker is dropped once done. If setState(9) fell back to startNewGame, state
                // is already 8 and the next tick starts the tutorial worker.
                if (this.loadDone) {
                    this.loader = null;
                    return;
                }
                break;
            }
            case 9: {
                this.updateFight();
                break;
            }
            case 151: {
                this.updateTutorial();
                break;
            }
            case 5: {
                // On the help screen, the canvas's snowDrift changes sign every tick.
                this.canvas.snowDrift = -this.canvas.snowDrift;
                break;
            }
        }
    }

    /**
     * Draws by state. 9 draws the scene plus soft-key images, and 11 and 1 draw the frozen scene
     * with the pause menu or the shop on top. 12 only sets canvas.screenState to 0, and 3 draws
     * nothing.
     */
    public final void render(final Graphics graphics) {
        switch (this.state) {
            case 151: {
                this.drawTutorial(graphics);
                break;
            }
            case 150: {
                this.drawLoading(graphics);
                break;
            }
            case 9: {
                this.renderState(graphics);
                this.drawButtonsForState(graphics);
                break;
            }
            case 8: {
                this.drawLoading(graphics);
                break;
            }
            case 3: {
                break;
            }
            case 12: {
                this.canvas.screenState = 0;
                break;
            }
            case 13: {
                this.drawGameOver(graphics);
                break;
            }
            case 5: {
                this.canvas.loadHelpImages();
                this.canvas.drawHelpScreen(graphics);
                break;
            }
            case 4: {
                this.canvas.loadAboutImages();
                this.canvas.drawAboutScreen(graphics);
                break;
            }
            case 11: {
                this.loadPauseMenuImages();
                this.renderState(graphics);
                this.drawButtonsForState(graphics);
                this.drawPauseMenu(graphics);
                break;
            }
            case 1: {
                this.renderState(graphics);
                this.drawButtonsForState(graphics);
                this.drawShop(graphics);
                break;
            }
        }
    }

    /**
     * Fills the 176 x 220 screen black and draws over.png on it.
     */
    private void drawGameOver(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, the anchor most draws here use.
        graphics.drawImage(ImageCache.loadImage("/res/over.png"), 18, 110, 20);
    }

    /**
     * Prepares level levelNumber: copies its stop row, releases the previous pool and monster,
     * then builds the new pool. In each group one template Enemy fills the first slot, and the
     * remaining slots are filled from its copy().
     */
    public final void loadLevel(final int levelNumber) {
        if (levelNumber != 0) {
            for (int i = 0; i < this.stops.length; ++i) {
                // Copies row levelNumber - 1 of eight entries; level 2, for instance, copies
                // stopTable[8..15]. Level 0 keeps the previous stops.
                this.stops[i] = LevelData.stopTable[i + (levelNumber - 1) * 8];
            }
        }
        if (this.sprites != null) {
            for (int j = 0; j < this.sprites.length; ++j) {
                if (this.sprites[j] != null) {
                    // Each old sprite's sound is stopped and its animation released before the
                    // slot is nulled. System.gc then asks the VM to reclaim the freed objects.
                    this.stopSound(this.sprites[j].kind);
                    this.sprites[j].animation.release();
                    this.sprites[j] = null;
                }
            }
            this.sprites = null;
            System.gc();
        }
        if (this.monster != null) {
            // Passes the monster's bgmId to playMusic, where 0 pauses, 1 resumes and 2 stops the
            // music, before releasing the monster.
            this.playMusic(this.monster.bgmId);
            this.monster.animation.release();
            this.monster = null;
            System.gc();
        }
        switch (levelNumber) {
            default: {
                break;
            }
            // Level 1 fills slots 0..9 and 11..14 from two templates, and slot 10 stands alone.
            // checkWinLose ends the level when slot 10 reaches state 2. spawnSprites walks the
            // spawnsA rows from slot 0, and spawnWave the spawnsB rows after them.
            case 1: {
                this.sprites = new Enemy[LevelData.spawnsA.length + LevelData.spawnsB.length];
                this.spriteActive = new int[LevelData.spawnsA.length + LevelData.spawnsB.length];
                final Enemy dst = new Enemy(0, 0, 0);
                for (int i = 0; i < 10; ++i) {
                    if (i == 0) {
                        this.sprites[i] = dst;
                    } else {
                        this.sprites[i] = dst.copy();
                    }
                }
                this.sprites[10] = new Enemy(0, 0, 0);
                final Enemy dst2 = new Enemy(0, 0, 0);
                for (int j = 11; j < 15; ++j) {
                    if (j == 11) {
                        this.sprites[j] = dst2;
                    } else {
                        this.sprites[j] = dst2.copy();
                    }
                }
                this.phase = 0;
                break;
            }
            // Level 2 has slot 0 alone, slots 1..12 from one template and 13 and 14 from another,
            // all driven by spawnsC rows.
            case 2: {
                this.sprites = new Enemy[LevelData.spawnsC.length];
                this.spriteActive = new int[LevelData.spawnsC.length];
                this.sprites[0] = new Enemy(1, 0, 0);
                final Enemy dst3 = new Enemy(1, 0, 0);
                for (int k = 1; k < 13; ++k) {
                    if (k == 1) {
                        this.sprites[k] = dst3;
                    } else {
                        this.sprites[k] = dst3.copy();
                    }
                }
                final Enemy dst4 = new Enemy(1, 0, 0);
                this.sprites[13] = dst4;
                this.sprites[14] = dst4.copy();
                this.phase = 0;
                break;
            }
            // Level 3 has a single Enemy(7, 0, 0) and a Monster(0). The button sheets are loaded
            // because kind 7 grabs open the key prompt.
            case 3: {
                this.loadButtonImages();
                this.sprites = new Enemy[1];
                this.sprites[0] = new Enemy(7, 0, 0);
                this.monster = new Monster(0);
                this.phase = 0;
                break;
            }
            // Level 4 groups are 0..1, 2..4 with 15..18, 5..6 with 19..20, and 7..13. Slot 14
            // stands alone, and its state 2 ends the level. checkWinLose regroups slots 7..9 and
            // 10..13 as they engage.
            case 4: {
                this.sprites = new Enemy[LevelData.spawnsD.length + LevelData.spawnsE.length];
                this.spriteActive = new int[LevelData.spawnsD.length + LevelData.spawnsE.length];
                final Enemy dst5 = new Enemy(1, 0, 0);
                for (int l = 0; l < 2; ++l) {
                    if (l == 0) {
                        this.sprites[l] = dst5;
                    } else {
                        this.sprites[l] = dst5.copy();
                    }
                }
                final Enemy dst6 = new Enemy(1, 0, 0);
                for (int n = 2; n < 5; ++n) {
                    if (n == 2) {
                        this.sprites[n] = dst6;
                    } else {
                        this.sprites[n] = dst6.copy();
                    }
                }
                for (int index = 15; index < 19; ++index) {
                    if (index == 15) {
                        this.sprites[index] = dst6;
                    } else {
                        this.sprites[index] = dst6.copy();
                    }
                }
                final Enemy dst7 = new Enemy(1, 0, 0);
                for (int index2 = 5; index2 < 7; ++index2) {
                    if (index2 == 5) {
                        this.sprites[index2] = dst7;
                    } else {
                        this.sprites[index2] = dst7.copy();
                    }
                }
                this.sprites[19] = dst7.copy();
                this.sprites[20] = dst7.copy();
                final Enemy dst8 = new Enemy(1, 0, 0);
                for (int index3 = 7; index3 < 14; ++index3) {
                    if (index3 == 7) {
                        this.sprites[index3] = dst8;
                    } else {
                        this.sprites[index3] = dst8.copy();
                    }
                }
                this.sprites[14] = new Enemy(1, 0, 0);
                this.phase = 0;
                break;
            }
            // Level 5 fills the spawnsF rows from one template and the spawnsG rows from another.
            // In spawnSprites the F rows walk in from the screen edges and the G rows drop in from
            // above.
            case 5: {
                this.sprites = new Enemy[LevelData.spawnsF.length + LevelData.spawnsG.length];
                this.spriteActive = new int[LevelData.spawnsF.length + LevelData.spawnsG.length];
                final Enemy dst9 = new Enemy(0, 0, 0);
                for (int index4 = 0; index4 < LevelData.spawnsF.length; ++index4) {
                    if (index4 == 0) {
                        this.sprites[index4] = dst9;
                    } else {
                        this.sprites[index4] = dst9.copy();
                    }
                }
                final Enemy dst10 = new Enemy(0, 0, 0);
                for (int n2 = LevelData.spawnsF.length; n2 < LevelData.spawnsG.length + LevelData.spawnsF.length; ++n2) {
                    if (n2 == LevelData.spawnsF.length) {
                        this.sprites[n2] = dst10;
                    } else {
                        this.sprites[n2] = dst10.copy();
                    }
                }
                this.phase = 0;
                break;
            }
            // Level 6 has pairs at 0..1, 2..3, 4..5, 13..14 and 15..16; slot 6 with 18..20; and
            // 7..12 with 21..22. Slot 17 stands alone: its state 2 ends the level, and its hp
            // gates the wave in slots 21 and 22.
            case 6: {
                this.sprites = new Enemy[LevelData.spawnsH.length + LevelData.spawnsI.length];
                this.spriteActive = new int[LevelData.spawnsH.length + LevelData.spawnsI.length];
                final Enemy dst11 = new Enemy(0, 0, 0);
                this.sprites[0] = dst11;
                this.sprites[1] = dst11.copy();
                final Enemy dst12 = new Enemy(0, 0, 0);
                this.sprites[2] = dst12;
                this.sprites[3] = dst12.copy();
                final Enemy dst13 = new Enemy(0, 0, 0);
                this.sprites[4] = dst13;
                this.sprites[5] = dst13.copy();
                final Enemy dst14 = new Enemy(0, 0, 0);
                this.sprites[6] = dst14;
                for (int index5 = 18; index5 < 21; ++index5) {
                    this.sprites[index5] = dst14.copy();
                }
                final Enemy dst15 = new Enemy(0, 0, 0);
                for (int index6 = 7; index6 < 13; ++index6) {
                    if (index6 == 7) {
                        this.sprites[index6] = dst15;
                    } else {
                        this.sprites[index6] = dst15.copy();
                    }
                }
                this.sprites[21] = dst15.copy();
                this.sprites[22] = dst15.copy();
                final Enemy dst16 = new Enemy(0, 0, 0);
                this.sprites[13] = dst16;
                this.sprites[14] = dst16.copy();
                final Enemy dst17 = new Enemy(0, 0, 0);
                this.sprites[15] = dst17;
                this.sprites[16] = dst17.copy();
                this.sprites[17] = new Enemy(0, 0, 0);
                this.phase = 0;
                break;
            }
            // Level 7 starts slot 0 active at LevelData.startPos. updateFight's timer launches
            // slots 1..3 in stage phase 1.
            case 7: {
                this.sprites = new Enemy[4];
                this.spriteActive = new int[4];
                this.spriteActive[0] = 1;
                this.sprites[0] = new Enemy(0, LevelData.startPos[0], LevelData.startPos[1]);
                final Enemy dst18 = new Enemy(0, 0, 0);
                for (int index7 = 1; index7 < 4; ++index7) {
                    if (index7 == 1) {
                        this.sprites[index7] = dst18;
                    } else {
                        this.sprites[index7] = dst18.copy();
                    }
                }
                this.sprites[0].setPosition(this.sprites[0].posX, this.sprites[0].posY);
                this.phase = 0;
                break;
            }
        }
    }

    /**
     * Passes the sprite kind to GameState.stopEffect.
     */
    public final void stopSound(final int n) {
        GameState.getInstance().stopEffect(n);
    }

    /**
     * Maps a music command: 2 stops, 1 resumes and 0 pauses; any other value is ignored.
     */
    public final void playMusic(final int n) {
        switch (n) {
            case 2: {
                GameState.getInstance().stopMusic();
                break;
            }
            case 1: {
                GameState.getInstance().resumeMusic();
                break;
            }
            case 0: {
                GameState.getInstance().pauseMusic();
                break;
            }
        }
    }

    /**
     * Checks the current level's goal on each fight tick; updateFight calls it before anything
     * moves. On success it sets finished and empties the popup list. Scrolling levels also run
     * updateScroll from here, and level 5 runs spawnSprites directly.
     */
    public final void checkWinLose() {
        switch (this.level) {
            case 7: {
                // Level 7 ends when slot 0 reaches state 2.
                if (this.sprites[0].state == 2) {
                    this.finished = true;
                    break;
                }
                break;
            }
            case 6: {
                this.updateScroll();
                if (this.sprites[17].state == 2) {
                    this.finished = true;
                    this.effects.removeAllElements();
                    break;
                }
                break;
            }
            // Level 5 ends only when every slot, spawned or not, is in state 2, so a slot that
            // never spawned keeps the level open.
            case 5: {
                this.spawnSprites();
                for (int i = 0; i < this.spriteActive.length; ++i) {
                    if (this.sprites[i].state != 2) {
                        return;
                    }
                }
                this.finished = true;
                this.effects.removeAllElements();
                break;
            }
            case 4: {
                this.updateScroll();
                // In phase 1, as soon as any of slots 7..9 is in state 1, all three are reset and
                // put in state 1 together. Phase 2 does the same for slots 10..13 after running
                // their wave.
                if (this.phase == 1 && (this.sprites[7].state == 1 || this.sprites[8].state == 1 || this.sprites[9].state == 1)) {
                    for (int j = 7; j < 10; ++j) {
                        this.sprites[j].reset();
                    }
                    this.sprites[9].state = 1;
                    this.sprites[8].state = 1;
                    this.sprites[7].state = 1;
                }
                if (this.phase == 2) {
                    this.spawnWave(LevelData.spawnsD, LevelData.spawnsE, 4, 0);
                    if (this.sprites[10].state == 1 || this.sprites[11].state == 1 || this.sprites[12].state == 1 || this.sprites[13].state == 1) {
                        for (int k = 10; k < 14; ++k) {
                            this.sprites[k].reset();
                        }
                        this.sprites[13].state = 1;
                        this.sprites[12].state = 1;
                        this.sprites[11].state = 1;
                        this.sprites[10].state = 1;
                    }
                }
                if (this.sprites[14].state == 2) {
                    this.finished = true;
                    this.effects.removeAllElements();
                    break;
                }
                break;
            }
            case 3: {
                if (this.stage.phase == 1) {
                    this.finished = true;
                    this.effects.removeAllElements();
                    break;
                }
                break;
            }
            case 2: {
                // Level 2 scrolls until the stage enters its vertical section. Controller phase 3
                // switches to it once and sets phase 4, so the switch does not repeat.
                if (this.stage.phase != 4) {
                    this.updateScroll();
                }
                if (this.phase == 3) {
                    this.stage.phase = 4;
                    this.player.resetState();
                    this.phase = 4;
                }
                // In stage phase 5, level 2 ends when the player stands at x 171..175 and y
                // 101..219.
                if (this.stage.phase == 5 && this.player.posX > 170 && this.player.posX <= 175 && this.player.posY > 100 && this.player.posY < 220) {
                    this.finished = true;
                    this.effects.removeAllElements();
                }
                break;
            }
            case 1: {
                this.updateScroll();
                if (this.sprites[10].state == 2) {
                    this.finished = true;
                    this.effects.removeAllElements();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Also true when no slot is active.
     */
    private boolean allSpritesDone() {
        for (int i = 0; i < this.spriteActive.length; ++i) {
            if (this.spriteActive[i] == 1 && this.sprites[i].state != 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * For the current phase p: sprites spawn while scrollPosition is from stops[p] up to 240 before
     * stops[p+2] (level 4 includes that end). The phase advances once scrollPosition is within
     * stops[p+1]..stops[p+2] and every active sprite is dead. With stops 0, 300, 600, spawning
     * runs for scrollPosition 0..359 and advancing is possible from 300 to 600.
     */
    public final void updateScroll() {
        if (this.level == 4) {
            if (this.stage.scrollPosition >= this.stops[this.phase] && this.stage.scrollPosition <= this.stops[this.phase + 2] - 240) {
                this.spawnSprites();
            }
        } else if (this.stage.scrollPosition >= this.stops[this.phase] && this.stage.scrollPosition < this.stops[this.phase + 2] - 240) {
            this.spawnSprites();
        }
        // The phase can advance only while scrollPosition is inside
        // stops[phase+1]..stops[phase+2]. Active slots already in state 2 are deactivated on the
        // way. The first live one returns early, which also skips the arrow update below.
        if (this.stage.scrollPosition >= this.stops[this.phase + 1] && this.stage.scrollPosition <= this.stops[this.phase + 2]) {
            for (int i = 0; i < this.spriteActive.length; ++i) {
                if (this.spriteActive[i] == 1) {
                    if (this.sprites[i].state != 2) {
                        return;
                    }
                    this.spriteActive[i] = 0;
                }
            }
            ++this.phase;
        }
        // The arrow appears when the level is not finished and no active sprite is still alive.
        if (!this.finished && this.allSpritesDone()) {
            this.showArrow = true;
        } else {
            this.showArrow = false;
        }
    }

    /**
     * Activates pooled sprites by level as `stage.scrollPosition` approaches their table x. Table y
     * values are shifted up 100 px to screen space.
     */
    public final void spawnSprites() {
        switch (this.level) {
            case 7: {
                break;
            }
            case 6: {
                // Level 6 rows enter at x 190 once their table x is within 180 px ahead of
                // scrollPosition, and slots in state 2 never re-enter. A row at x 700, for
                // example, spawns when scrollPosition reaches 520.
                for (int i = 0; i < LevelData.spawnsH.length; ++i) {
                    if (this.spriteActive[i] == 0 && this.sprites[i].state != 2 && LevelData.spawnsH[i][0] - this.stage.scrollPosition <= 180) {
                        this.spriteActive[i] = 1;
                        this.sprites[i].posX = 190;
                        this.sprites[i].posY = LevelData.spawnsH[i][1] - 100;
                        this.sprites[i].setPosition(this.sprites[i].posX, this.sprites[i].posY);
                    }
                }
                // In phase 5, once slot 17 is alive at or below 80 % of its maxHp (maxHp / 10 * 8,
                // so 250 gives 200), the spawnsI rows from the fourth on walk in. When slots 21
                // and 22 are both in state 2, they are deactivated and given setState(5).
                if (this.phase == 5 && this.sprites[17].hp <= this.sprites[17].maxHp / 10 * 8 && this.sprites[17].state != 2) {
                    this.spawnWave(LevelData.spawnsH, LevelData.spawnsI, 3, 0);
                    if (this.sprites[21].state == 2 && this.sprites[22].state == 2) {
                        this.spriteActive[22] = (this.spriteActive[21] = 0);
                        this.sprites[21].setState(5);
                        this.sprites[22].setState(5);
                        break;
                    }
                    break;
                }
                else {
                    // Once slot 17 is in state 2, slots 21 and 22 have their hp zeroed and are
                    // deactivated.
                    if (this.sprites[17].state == 2) {
                        this.sprites[21].hp = 0;
                        this.sprites[22].hp = 0;
                        this.spriteActive[21] = 0;
                        this.spriteActive[22] = 0;
                        break;
                    }
                    break;
                }
            }
            case 5: {
                for (int j = 0; j < LevelData.spawnsF.length; ++j) {
                    if (this.spriteActive[j] == 0 && this.sprites[j].state != 2) {
                        // Rows 0 and 1 enter at the left edge facing right whenever scrollPosition
                        // is below their x + 10; with x 300 they appear from the first tick until
                        // scroll 309. Other rows enter at x 176 once their x is less than 176
                        // ahead of scrollPosition.
                        if (j == 0 || j == 1) {
                            if (this.stage.scrollPosition - LevelData.spawnsF[j][0] < 10) {
                                this.spriteActive[j] = 1;
                                this.sprites[j].posX = 0;
                                this.sprites[j].posY = LevelData.spawnsF[j][1] - 100;
                                this.sprites[j].facingRight = true;
                                this.sprites[j].setPosition(this.sprites[j].posX, this.sprites[j].posY);
                            }
                        } else if (LevelData.spawnsF[j][0] - this.stage.scrollPosition < 176) {
                            this.spriteActive[j] = 1;
                            this.sprites[j].posX = 176;
                            this.sprites[j].posY = LevelData.spawnsF[j][1] - 100;
                            this.sprites[j].setPosition(this.sprites[j].posX, this.sprites[j].posY);
                        }
                    }
                }
                // spawnsG rows drop in from the top at their x [0]. The first four slots need the
                // player's world x (scrollPosition + posX) beyond the row's [2], and the rest need
                // it below [2]. Each group lets one slot in at a time, as the wave counters allow.
                for (int k = LevelData.spawnsF.length; k < LevelData.spawnsF.length + LevelData.spawnsG.length; ++k) {
                    if (this.spriteActive[k] == 0 && this.sprites[k].state != 2) {
                        if (k >= LevelData.spawnsF.length && k < LevelData.spawnsF.length + 4) {
                            if (this.stage.scrollPosition + this.player.posX > LevelData.spawnsG[k - LevelData.spawnsF.length][2] && k == this.waveLeft && this.waveLeftProgress == (this.waveLeft - 4) * 50) {
                                this.spriteActive[k] = 1;
                                this.sprites[k].posX = LevelData.spawnsG[k - LevelData.spawnsF.length][0];
                                this.sprites[k].posY = 0;
                                this.sprites[k].waitTimer = 0;
                                this.waveLeftActive = true;
                            }
                        } else if (k >= LevelData.spawnsF.length + 4 && k < LevelData.spawnsF.length + LevelData.spawnsG.length && k == this.waveRight && this.waveRightProgress == (this.waveRight - 8) * 50) {
                            if (this.stage.scrollPosition + this.player.posX < LevelData.spawnsG[k - LevelData.spawnsF.length][2]) {
                                this.spriteActive[k] = 1;
                                this.sprites[k].posX = LevelData.spawnsG[k - LevelData.spawnsF.length][0];
                                this.sprites[k].posY = 0;
                                this.sprites[k].waitTimer = 0;
                                this.waveRightActive = true;
                            }
                        }
                    } else if (this.spriteActive[k] == 1 && this.sprites[k].state != 2 && this.sprites[k].state == 0) {
                        // A dropping sprite falls 20 px per tick from y 0 until it reaches the
                        // row's y [1], then switches to state 1.
                        if (this.sprites[k].posY < LevelData.spawnsG[k - LevelData.spawnsF.length][1]) {
                            this.sprites[k].posY += 20;
                        } else {
                            this.sprites[k].state = 1;
                        }
                    }
                }
                // While a left drop runs, progress counts ticks. At (waveLeft - 3) * 50 the next
                // slot becomes eligible, so waveLeft 4 advances at progress 50.
                if (this.waveLeftActive) {
                    this.waveLeftProgress++;
                    if (this.waveLeftProgress == (this.waveLeft - 3) * 50) {
                        ++this.waveLeft;
                        this.waveLeftActive = false;
                        if (this.waveLeftProgress == 150) {
                            this.waveLeftActive = false;
                        }
                    }
                }
                // Right-group counterpart, using offset 7 for the advance point.
                if (this.waveRightActive) {
                    this.waveRightProgress++;
                    if (this.waveRightProgress == (this.waveRight - 7) * 50) {
                        ++this.waveRight;
                        this.waveRightActive = false;
                        if (this.waveRightProgress == 150) {
                            this.waveRightActive = false;
                            return;
                        }
                    }
                    break;
                }
                break;
            }
            case 4: {
                for (int l = 0; l < LevelData.spawnsD.length; ++l) {
                    // Level 4 spawnsD rows enter at x 180 once within 180 px. In phase 0, the
                    // spawnsE rows walk in except the last two.
                    if (this.spriteActive[l] == 0 && this.sprites[l].state != 2 && LevelData.spawnsD[l][0] - this.stage.scrollPosition <= 180) {
                        this.spriteActive[l] = 1;
                        this.sprites[l].posX = 180;
                        this.sprites[l].posY = LevelData.spawnsD[l][1] - 100;
                        this.sprites[l].setPosition(this.sprites[l].posX, this.sprites[l].posY);
                    }
                }
                if (this.phase == 0) {
                    this.spawnWave(LevelData.spawnsD, LevelData.spawnsE, 0, 2);
                    break;
                }
                break;
            }
            case 3: {
                break;
            }
            case 2: {
                for (int n = 0; n < LevelData.spawnsC.length; ++n) {
                    if (this.spriteActive[n] == 0 && this.sprites[n].state != 2 && LevelData.spawnsC[n][0] - this.stage.scrollPosition <= 180) {
                        this.spriteActive[n] = 1;
                        this.sprites[n].posX = 180;
                        this.sprites[n].posY = LevelData.spawnsC[n][1] - 100;
                        this.sprites[n].setPosition(this.sprites[n].posX, this.sprites[n].posY);
                    }
                }
                break;
            }
            case 1: {
                // Level 1 spawnsA rows enter the same way. In phase 2, the spawnsB rows walk in
                // except the last one.
                for (int n2 = 0; n2 < LevelData.spawnsA.length; ++n2) {
                    if (this.spriteActive[n2] == 0 && this.sprites[n2].state != 2 && LevelData.spawnsA[n2][0] - this.stage.scrollPosition <= 180) {
                        this.spriteActive[n2] = 1;
                        this.sprites[n2].posX = 180;
                        this.sprites[n2].posY = LevelData.spawnsA[n2][1] - 100;
                        this.sprites[n2].setPosition(this.sprites[n2].posX, this.sprites[n2].posY);
                    }
                }
                if (this.phase == 2) {
                    this.spawnWave(LevelData.spawnsA, LevelData.spawnsB, 0, 1);
                }
                // In phase 3, while slot 10 is alive at or below half its maxHp (300 gives 150),
                // the spawnsB rows from the fourth on join. Slot 14 in state 2 is deactivated and
                // given setState(0).
                if (this.phase == 3 && this.sprites[10].hp <= this.sprites[10].maxHp / 2 && this.sprites[10].state != 2) {
                    this.spawnWave(LevelData.spawnsA, LevelData.spawnsB, 3, 0);
                    if (this.sprites[14].state == 2) {
                        this.spriteActive[14] = 0;
                        this.sprites[14].setState(0);
                        return;
                    }
                    break;
                }
                // Once slot 10 is in state 2, slot 14's hp is zeroed and it is deactivated.
                if (this.sprites[10].state == 2) {
                    this.sprites[14].hp = 0;
                    this.spriteActive[14] = 0;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Walks the wave rows of array2, paired with the pool slots that follow array's rows; each row
     * is stop x, y, trigger x and side. Slots from array.length + n up to array.length +
     * array2.length - n2 (exclusive) take part. With 10 rows in array, 5 in array2, n 3 and n2 0,
     * that is slots 13 and 14.
     */
    public final void spawnWave(final int[][] array, final int[][] array2, final int n, final int n2) {
        for (int i = array.length + n; i < array.length + array2.length - n2; ++i) {
            if (this.spriteActive[i] == 0 && this.sprites[i].state != 2) {
                // A waiting slot activates once the player's world x (scrollPosition + posX)
                // reaches the row's trigger x. Side 0 enters at x -10 facing right with y as
                // given; side 1 enters at x 186 facing left with y shifted up 100.
                if (array2[i - array.length][3] == 0 && this.stage.scrollPosition + this.player.posX >= array2[i - array.length][2]) {
                    this.sprites[i].facingRight = true;
                    this.sprites[i].posX = -10;
                    this.sprites[i].posY = array2[i - array.length][1];
                    this.spriteActive[i] = 1;
                }
                if (array2[i - array.length][3] == 1 && this.stage.scrollPosition + this.player.posX >= array2[i - array.length][2]) {
                    this.sprites[i].facingRight = false;
                    this.sprites[i].posX = 186;
                    this.sprites[i].posY = array2[i - array.length][1] - 100;
                    this.spriteActive[i] = 1;
                }
            } else if (this.spriteActive[i] == 1 && this.sprites[i].state != 2) {
                if (this.sprites[i].facingRight) {
                    if (this.sprites[i].state == 0) {
                        // A walking sprite stops and engages (state 1) once its world position
                        // (posX + scrollPosition) passes its target x.
                        if (this.sprites[i].posX + this.stage.scrollPosition <= array2[i - array.length][0]) {
                            this.sprites[i].posX += this.sprites[i].speed;
                        } else {
                            this.sprites[i].state = 1;
                        }
                    }
                }
                else if (this.sprites[i].state == 0) {
                    // Left-facing counterpart: it walks left while still at or right of the stop
                    // x.
                    if (this.sprites[i].posX + this.stage.scrollPosition >= array2[i - array.length][0]) {
                        this.sprites[i].posX -= this.sprites[i].speed;
                    } else {
                        this.sprites[i].state = 1;
                    }
                }
            }
        }
    }

    /**
     * Keeps active sprites fixed in the world while the view moves: each moves 3n px as the
     * backdrop does, and offsetX accumulates the same shift.
     */
    public final void shiftSpritesRight(final int n) {
        for (int i = 0; i < this.spriteActive.length; ++i) {
            if (this.spriteActive[i] == 1) {
                this.sprites[i].posX += 3 * n;
                this.sprites[i].offsetX += 3 * n;
            }
        }
    }

    /**
     * Counterpart used when the world scrolls forward: active sprites move 3n px left.
     */
    public final void shiftSpritesLeft(final int n) {
        for (int i = 0; i < this.spriteActive.length; ++i) {
            if (this.spriteActive[i] == 1) {
                this.sprites[i].posX -= 3 * n;
                this.sprites[i].offsetX += -3 * n;
            }
        }
    }

    /**
     * Moves only the player on screen; the world and scrollPosition stay put.
     */
    public final void walkRight(final int n) {
        this.player.posX += 3 * n;
    }

    /**
     * Counterpart of walkRight: the player moves 3n px left on screen.
     */
    public final void walkLeft(final int n) {
        this.player.posX -= 3 * n;
    }

    /**
     * Turns a rightward step of n into either world scrolling or player walking. Outside levels 3
     * and 7, the player walks in the last 240 px before stops[phase+2] and the world scrolls
     * elsewhere; with stops[phase+2] at 600, scroll positions 360..599 walk. Together with
     * updateScroll, this holds the view at a segment's end until its sprites are cleared.
     */
    public final void scrollWhenRight(final int n) {
        switch (this.level) {
            case 7: {
                this.moveWorldRight(n);
                break;
            }
            case 6: {
                // Level 6 ignores right input once phase passes 5.
                if (this.phase <= 5) {
                    if (this.stage.scrollPosition >= this.stops[this.phase + 2] - 240 && this.stage.scrollPosition < this.stops[this.phase + 2]) {
                        this.walkRight(n);
                        break;
                    }
                    this.moveWorldRight(n);
                    break;
                }
                break;
            }
            case 5: {
                if (this.stage.scrollPosition >= this.stops[this.phase + 2] - 240 && this.stage.scrollPosition < this.stops[this.phase + 2]) {
                    this.walkRight(n);
                    break;
                }
                this.moveWorldRight(n);
                break;
            }
            case 4: {
                if (this.stage.scrollPosition >= this.stops[this.phase + 2] - 240 && this.stage.scrollPosition < this.stops[this.phase + 2]) {
                    this.walkRight(n);
                    break;
                }
                this.moveWorldRight(n);
                break;
            }
            // Level 3 never scrolls here; level 2 stops scrolling once its stage reaches phase 5.
            case 3: {
                this.walkRight(n);
                break;
            }
            case 2: {
                if (this.stage.phase != 5) {
                    if (this.stage.scrollPosition >= this.stops[this.phase + 2] - 240 && this.stage.scrollPosition < this.stops[this.phase + 2]) {
                        this.walkRight(n);
                        break;
                    }
                    this.moveWorldRight(n);
                    break;
                }
                else {
                    this.walkRight(n);
                    break;
                }
            }
            case 1: {
                if (this.stage.scrollPosition >= this.stops[this.phase + 2] - 240 && this.stage.scrollPosition < this.stops[this.phase + 2]) {
                    this.walkRight(n);
                    break;
                }
                this.moveWorldRight(n);
                break;
            }
        }
    }

    /**
     * Scrolls the world back only while scrollPosition is between stops[phase+1] and 240 (230
     * after phase 1) before stops[phase+2]. Otherwise the player walks, so the view cannot scroll back past
     * the current segment's start.
     */
    public final void scrollWhenLeft(final int n) {
        switch (this.level) {
            case 7: {
                this.moveWorldLeft(n);
                break;
            }
            case 6: {
                if (this.phase <= 5) {
                    if (this.phase <= 1) {
                        if (this.stage.scrollPosition < this.stops[this.phase + 2] - 240 && this.stage.scrollPosition > this.stops[this.phase + 1]) {
                            this.moveWorldLeft(n);
                            break;
                        }
                        this.walkLeft(n);
                        break;
                    }
                    else {
                        if (this.stage.scrollPosition < this.stops[this.phase + 2] - 230 && this.stage.scrollPosition > this.stops[this.phase + 1]) {
                            this.moveWorldLeft(n);
                            break;
                        }
                        this.walkLeft(n);
                        break;
                    }
                }
                break;
            }
            // Level 5 uses the 230 margin in every phase.
            case 5: {
                if (this.stage.scrollPosition < this.stops[this.phase + 2] - 230 && this.stage.scrollPosition > this.stops[this.phase + 1]) {
                    this.moveWorldLeft(n);
                    break;
                }
                this.walkLeft(n);
                break;
            }
            case 4: {
                if (this.phase <= 1) {
                    if (this.stage.scrollPosition < this.stops[this.phase + 2] - 240 && this.stage.scrollPosition > this.stops[this.phase + 1]) {
                        this.moveWorldLeft(n);
                        break;
                    }
                    this.walkLeft(n);
                    break;
                }
                else {
                    if (this.stage.scrollPosition < this.stops[this.phase + 2] - 230 && this.stage.scrollPosition > this.stops[this.phase + 1]) {
                        this.moveWorldLeft(n);
                        break;
                    }
                    this.walkLeft(n);
                    break;
                }
            }
            case 3: {
                this.walkLeft(n);
                break;
            }
            case 2: {
                if (this.stage.phase != 5) {
                    if (this.phase <= 1) {
                        if (this.stage.scrollPosition < this.stops[this.phase + 2] - 240 && this.stage.scrollPosition > this.stops[this.phase + 1]) {
                            this.moveWorldLeft(n);
                            break;
                        }
                        this.walkLeft(n);
                        break;
                    }
                    else {
                        if (this.stage.scrollPosition < this.stops[this.phase + 2] - 230 && this.stage.scrollPosition > this.stops[this.phase + 1]) {
                            this.moveWorldLeft(n);
                            break;
                        }
                        this.walkLeft(n);
                        break;
                    }
                }
                else {
                    this.walkLeft(n);
                    break;
                }
            }
            case 1: {
                if (this.phase <= 1) {
                    if (this.stage.scrollPosition < this.stops[this.phase + 2] - 240 && this.stage.scrollPosition > this.stops[this.phase + 1]) {
                        this.moveWorldLeft(n);
                        break;
                    }
                    this.walkLeft(n);
                    break;
                }
                else {
                    if (this.stage.scrollPosition < this.stops[this.phase + 2] - 230 && this.stage.scrollPosition > this.stops[this.phase + 1]) {
                        this.moveWorldLeft(n);
                        break;
                    }
                    this.walkLeft(n);
                    break;
                }
            }
        }
    }

    public final void moveWorldRight(final int n) {
        // Two backdrop layers wrap within (-240, 0]: offsetX steps n and scrollX steps 3n, so
        // scrollX moves three times as fast. With offsetX at -238 and n 1, the first step gives
        // -239 and the next wraps to 0.
        Stage.offsetX = ((Stage.offsetX <= -240 + n) ? 0 : (Stage.offsetX - n));
        Stage.scrollX = ((Stage.scrollX <= -240 + 3 * n) ? 0 : (Stage.scrollX - 3 * n));
        // scrollPosition is the world scroll distance in pixels; spawning and phase logic read it.
        this.stage.scrollPosition += 3 * n;
        // Nudges the player toward the 121..130 band while the world moves, keeping the view near
        // the player. At x 118 the player gains 3n, and above 130 loses 3n.
        if (this.player.posX <= 120) {
            this.walkRight(n);
        }
        else if (this.player.posX > 130) {
            this.walkLeft(n);
        }
        // Per-level layers: level 1 wraps three layers at their own limits, levels 2, 4, 5 and 6
        // slide scrollDistance freely, and level 5 also wraps verticalShift at -60. Level 7 moves
        // scrollDistance in stage phase 0 and only slot 0 in phase 1.
        switch (this.level) {
            case 7: {
                if (this.stage.phase == 0) {
                    Stage.scrollDistance -= 3 * n;
                }
                else if (this.stage.phase == 1 && this.spriteActive[0] == 1) {
                    this.sprites[0].posX -= 3 * n;
                    this.sprites[0].offsetX -= 3 * n;
                }
                break;
            }
            case 1: {
                Stage.scrollDistance = ((Stage.scrollDistance <= -344) ? 0 : (Stage.scrollDistance - 3 * n));
                Stage.verticalShift = ((Stage.verticalShift <= -377) ? 120 : (Stage.verticalShift - 3 * n));
                Stage.startY = ((Stage.startY <= -92) ? 240 : (Stage.startY - 3 * n));
                this.shiftSpritesLeft(n);
                break;
            }
            case 6: {
                Stage.scrollDistance -= 3 * n;
                this.shiftSpritesLeft(n);
                break;
            }
            case 5: {
                Stage.scrollDistance -= 3 * n;
                Stage.verticalShift = ((Stage.verticalShift <= -60) ? 0 : (Stage.verticalShift - 3 * n));
                this.shiftSpritesLeft(n);
                break;
            }
            case 4: {
                Stage.scrollDistance -= 3 * n;
                this.shiftSpritesLeft(n);
                break;
            }
            case 2: {
                // In the vertical section (stage phases 4 and 5) level 2 moves verticalShift
                // instead of scrollDistance, and only in phase 4.
                if (this.stage.phase == 4 || this.stage.phase == 5) {
                    if (this.stage.phase == 4) {
                        Stage.verticalShift -= 3 * n;
                    }
                }
                else {
                    Stage.scrollDistance -= 3 * n;
                }
                this.shiftSpritesLeft(n);
                break;
            }
        }
    }

    public final void moveWorldLeft(final int n) {
        // Counterpart of moveWorldRight: the layers wrap within [0, 240) and scrollPosition falls
        // by 3n. The player nudge is the same as for rightward moves.
        Stage.offsetX = ((Stage.offsetX >= 240 - n) ? 0 : (Stage.offsetX + n));
        Stage.scrollX = ((Stage.scrollX >= 240 - 3 * n) ? 0 : (Stage.scrollX + 3 * n));
        this.stage.scrollPosition -= 3 * n;
        if (this.player.posX <= 120) {
            this.walkRight(n);
        }
        else if (this.player.posX > 130) {
            this.walkLeft(n);
        }
        switch (this.level) {
            case 7: {
                if (this.stage.phase == 0) {
                    Stage.scrollDistance += 3 * n;
                }
                else if (this.stage.phase == 1 && this.spriteActive[0] == 1) {
                    this.sprites[0].posX += 3 * n;
                    this.sprites[0].offsetX += 3 * n;
                }
                break;
            }
            // Level 1 wraps at the opposite limits: scrollDistance at 344 to 0, verticalShift at
            // 77 to 120 and startY at 282 to -92.
            case 1: {
                Stage.scrollDistance = ((Stage.scrollDistance >= 344) ? 0 : (Stage.scrollDistance + 3 * n));
                Stage.verticalShift = ((Stage.verticalShift >= 77) ? 120 : (Stage.verticalShift + 3 * n));
                Stage.startY = ((Stage.startY >= 282) ? -92 : (Stage.startY + 3 * n));
                this.shiftSpritesRight(n);
                break;
            }
            case 6: {
                Stage.scrollDistance += 3 * n;
                this.shiftSpritesRight(n);
                break;
            }
            case 5: {
                Stage.scrollDistance += 3 * n;
                Stage.verticalShift = ((Stage.verticalShift >= 60) ? 0 : (Stage.verticalShift + 3 * n));
                this.shiftSpritesRight(n);
                break;
            }
            case 4: {
                Stage.scrollDistance += 3 * n;
                this.shiftSpritesRight(n);
                break;
            }
            case 2: {
                if (this.stage.phase == 4 || this.stage.phase == 5) {
                    if (this.stage.phase == 4) {
                        Stage.verticalShift += 3 * n;
                    }
                }
                else {
                    Stage.scrollDistance += 3 * n;
                }
                this.shiftSpritesRight(n);
                break;
            }
        }
    }

    /**
     * Empties the two-entry history, ending any double-press sequence.
     */
    public final void clearKeys() {
        this.keyHistory[0] = (this.keyHistory[1] = 0);
    }

    /**
     * Moves the previous newest key into [1] before storing n.
     */
    public final void pushKey(final int n) {
        this.keyHistory[1] = this.keyHistory[0];
        this.keyHistory[0] = n;
    }

    public final int lastKey() {
        return this.keyHistory[0];
    }

    /**
     * Draws the fight scene for the current level and stage phase, then the combo counter and the
     * grab prompt on top. Sprites and the player are drawn, and collisions resolved, inside
     * drawSprites; level 3 draws its single sprite and calls handleSprite directly.
     */
    public final void renderState(final Graphics graphics) {
        switch (this.level) {
            case 7: {
                this.drawBackground(graphics);
                if (this.stage.phase != 0 && this.stage.phase != 1 && this.stage.phase != 2) {
                    break;
                }
                this.player.drawHud(graphics);
                this.player.drawSkillIcon(graphics);
                if (this.stage.phase == 2) {
                    break;
                }
                if (this.stage.phase == 0) {
                    this.player.renderHero(graphics);
                    this.drawArrow(graphics);
                    GameUtils.drawTransition(graphics);
                    break;
                }
                if (this.stage.phase == 1) {
                    this.drawSprites(graphics);
                    this.drawArrow(graphics);
                    GameUtils.drawTransition(graphics);
                    break;
                }
                break;
            }
            case 6: {
                this.drawBackground(graphics);
                if (this.stage.phase == 1) {
                    break;
                }
                if (this.stage.phase == 0) {
                    this.drawSprites(graphics);
                    this.player.drawHud(graphics);
                    this.player.drawSkillIcon(graphics);
                    this.drawArrow(graphics);
                    GameUtils.drawTransition(graphics);
                    break;
                }
                break;
            }
            case 5: {
                this.drawBackground(graphics);
                this.drawSprites(graphics);
                this.player.drawHud(graphics);
                this.player.drawSkillIcon(graphics);
                break;
            }
            case 4: {
                this.drawBackground(graphics);
                this.drawSprites(graphics);
                this.player.drawHud(graphics);
                this.player.drawSkillIcon(graphics);
                this.drawArrow(graphics);
                break;
            }
            case 3: {
                this.drawBackground(graphics);
                if (this.stage.phase == 0) {
                    this.player.renderHero(graphics);
                    this.player.drawHud(graphics);
                    // When the slide ticks reach 100 the player gets an extra life and the
                    // counter restarts. The life-up image rises 2 px per trigger, up to 20.
                    if (this.stage.slideTicks >= 100) {
                        this.player.extraLife = true;
                        this.stage.slideTicks = 0;
                        if (this.lifeAddRise < 20) {
                            this.lifeAddRise += 2;
                            graphics.drawImage(this.stage.lifeAddImage, this.player.posX - 30, this.player.posY - 70 - this.lifeAddRise, 20);
                            break;
                        }
                        break;
                    }
                    break;
                }
                else if (this.stage.phase == 1) {
                    // Stage phase 1 ends level 3: level advances and state 150 starts a worker
                    // that runs setState(9) for the next level. updateFight performs the same
                    // switch.
                    ++this.level;
                    GameController.instance.finished = false;
                    GameController.instance.state = 150;
                    this.player.resetState();
                    break;
                }
                else if (this.stage.phase == 2) {
                    this.sprites[0].render(graphics);
                    this.player.renderHero(graphics);
                    this.player.drawHud(graphics);
                    this.player.drawSkillIcon(graphics);
                    this.drawHurtEffects(graphics);
                    this.handleSprite(this.sprites[0]);
                    GameUtils.drawTransition(graphics);
                    break;
                }
                break;
            }
            case 2: {
                this.drawBackground(graphics);
                if (this.stage.phase == 4 || this.stage.phase == 5) {
                    if (this.stage.phase != 4 && this.stage.phase != 5) {
                        break;
                    }
                    this.player.renderHero(graphics);
                    this.player.drawHud(graphics);
                    this.player.drawSkillIcon(graphics);
                    this.drawArrow(graphics);
                    if (this.stage.phase == 4) {
                        GameUtils.drawTransition(graphics);
                        break;
                    }
                    break;
                }
                else {
                    this.drawSprites(graphics);
                    this.player.drawHud(graphics);
                    this.player.drawSkillIcon(graphics);
                    this.drawArrow(graphics);
                    break;
                }
            }
            case 1: {
                this.drawBackground(graphics);
                this.drawSprites(graphics);
                this.player.drawHud(graphics);
                this.player.drawSkillIcon(graphics);
                this.drawArrow(graphics);
                break;
            }
        }
        // Counts the combo's display frames down. At 0, lastTick is cleared so the next hit starts
        // a new combo at 1.
        if (this.hudState[3] > 0) {
            this.drawCombo(graphics);
            --this.hudState[3];
            if (this.hudState[3] == 0) {
                this.lastTick = 0L;
                this.hudState[0] = (this.hudState[1] = (this.hudState[2] = 0));
            }
        }
        if (this.promptActive) {
            this.drawKeyPrompt(graphics);
        }
        else {
            // With no prompt, the button and digit sheets are dropped from images on every frame.
            this.images[0] = null;
            this.images[1] = null;
        }
    }

    /**
     * While showArrow is set, arrowFrame runs 0..100 and wraps.
     */
    private void drawArrow(Graphics graphics) {
        if (this.showArrow) {
            ++this.arrowFrame;
            if (this.arrowFrame > 100) {
                this.arrowFrame = 0;
            }

            // Blink: draw only every third frame
            if (this.arrowFrame % 3 == 0) {
                graphics.drawImage(ImageCache.loadImage("/res/jiantou.png"), 140, 80, 20);
            }
        }

    }

    /**
     * Draws the stage, then a black screen over it while the player is in state 15 or 13 (the
     * states handleSprite sets for grabs), then any active skill effect on top.
     */
    public final void drawBackground(Graphics graphics) {
        this.stage.render(graphics);
        if (this.player.state == 15 || this.player.state == 13) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
        }
        if (this.player.effectActive == 1) {
            this.player.drawSkills(graphics);
        }
    }

    /**
     * Only sprites with posY in 0..319 are drawn, and the player is drawn at row posY + 10. After
     * drawing, each active slot goes through handleSprite, and then the popups are drawn.
     */
    public final void drawSprites(Graphics graphics) {
        // Draw by row so that sprites lower on screen overlap those above
        for (int i = 0; i < 320; ++i) {
            for (int j = 0; j < this.spriteActive.length; ++j) {
                if (i == this.sprites[j].posY && this.spriteActive[j] == 1) {
                    this.sprites[j].render(graphics);
                }
                if (i == this.player.posY + 10) {
                    this.player.renderHero(graphics);
                }
            }
        }
        for (int k = 0; k < this.spriteActive.length; ++k) {
            if (this.spriteActive[k] == 1) {
                this.handleSprite(this.sprites[k]);
            }
        }
        this.drawHurtEffects(graphics);
    }

    /**
     * Loads the cursor sheet the pause menu draws from.
     */
    public final void loadPauseMenuImages() {
        this.canvas.selectImage = ImageCache.loadImage("/res/SS/xuanze.png");
    }

    /**
     * Drops the canvas's cursor and logo images.
     */
    public final void releasePauseMenuImages() {
        this.canvas.selectImage = null;
        this.canvas.logoImage = null;
    }

    /**
     * Draws a black screen with the menu items 21 px apart from y 50, then two halves of
     * xuanze.png at x 35 and x 118, bracketing the row at menuY.
     */
    public final void drawPauseMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(16777215);
        for (int i = 0; i < this.canvas.pauseMenuItems.length; ++i) {
            graphics.drawString(this.canvas.pauseMenuItems[i], 65, 50 + i * 21, 20);
        }
        GameUtils.drawImageRegion(graphics, this.canvas.selectImage, 4, 4, 25, 18, 0, 35, this.menuY, 20);
        GameUtils.drawImageRegion(graphics, this.canvas.selectImage, 33, 4, 24, 18, 0, 118, this.menuY, 20);
    }

    /**
     * Draws the shop panel, the item labels from menu.png at y 73, 96 and 119 (23 px apart), and
     * the cursor halves at cursorY - 25, which gives 69..115 for cursorY 94..140.
     */
    public final void drawShop(Graphics graphics) {
        graphics.drawImage(ImageCache.loadImage("/res/SS/gameStoreMenu.png"), 12, 40, 20);
        GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/SS/menu.png"), 104, 39, 52, 13, 0, 64, 48, 20);
        GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/SS/menu.png"), 156, 0, 78, 13, 0, 51, 73, 20);
        for (int i = 2; i < 4; ++i) {
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/SS/menu.png"), 156, 13 * i, 78, 13, 0, 51, 73 + (i - 1) * 23, 20);
        }
        GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/SS/xuanze.png"), 4, 4, 25, 18, 0, 13, this.cursorY - 25, 20);
        GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/SS/xuanze.png"), 33, 4, 24, 18, 0, 139, this.cursorY - 25, 20);
    }

    /**
     * Loading screen: spareImage2 holds loading.png once loaded, and three clipped copies slide
     * with shakeX between 0 and 65. drawButtonsForState clears spareImage2, so the next load
     * fetches it again.
     */
    public final void drawLoading(Graphics graphics) {
        if (this.canvas.spareImage2 == null) {
            this.canvas.spareImage2 = ImageCache.loadImage("/res/SS/loading.png");
        }
        GameUtils.drawImageRegion(graphics, this.canvas.spareImage2, 0, 0, 64, 16, 0, 90, 200, 0);
        graphics.setClip(156 + this.shakeX, 292, 10, 20);
        GameUtils.drawImageRegion(graphics, this.canvas.spareImage2, 0, 16, 71, 18, 0, 90, 200, 0);
        graphics.setClip(133 + this.shakeX, 292, 10, 20);
        GameUtils.drawImageRegion(graphics, this.canvas.spareImage2, 0, 16, 71, 18, 0, 90, 200, 0);
        graphics.setClip(143 + this.shakeX, 290, 13, 20);
        GameUtils.drawImageRegion(graphics, this.canvas.spareImage2, 0, 33, 91, 21, 0, 87, 200, 0);
    }

    /**
     * Draws the highlighted tutorial button: the button frame chosen by animFrame, a bobbing arrow
     * above it, the label box at 100,160, and the step's key glyph and label from skillIconCoords.
     * animFrame and arrowDir toggle after each draw.
     */
    public final void drawButton(Graphics graphics, int x, int y, int skillIndex) {
        this.canvas.spareImage1 = null;

        if (this.canvas.spareImage1 == null) {
            this.canvas.spareImage1 = ImageCache.loadImage("/res/anniu.png");
        }

        GameUtils.drawImageRegion(graphics, this.canvas.spareImage1, 26 * this.animFrame, 0, 26, 22, 0, x, y, 20);
        GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/jiantou.png"), 0, 0, 32, 19, 5, x, y - 30 - this.arrowDir, 20);
        GameUtils.drawImageRegion(graphics, this.canvas.spareImage1, 52, 0, 73, 22, 0, 100, 160, 20);
        if (this.tabMode == 0) {
            GameUtils.drawImageRegion(graphics, this.images[1], 7 * (this.skillIconCoords[skillIndex][1] - 1), 0, 7, 10, 0, x + 9, y + 3 - this.arrowDir, 0);
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/skillzi.png"), 26 * (this.skillIconCoords[skillIndex][0] % 5), 26, 26, 13, 0, 123, 161, 20);
        } else if (this.tabMode == 1) {
            GameUtils.drawImageRegion(graphics, this.images[1], 7 * (this.skillIconCoords[skillIndex + 4][1] - 1), 0, 7, 10, 0, x + 9, y + 3 - this.arrowDir, 20);
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/skillzi.png"), 52 * ((this.skillIconCoords[skillIndex + 4][0] - 1) % 2), 13 * (this.skillIconCoords[skillIndex + 4][0] / 3), 52, 13, 0, 110, 161, 0);
        }

        this.animFrame = this.animFrame < 1 ? this.animFrame + 1 : 0;
        this.arrowDir = -this.arrowDir;
    }

    /**
     * Draws button frame 0 at x, y.
     */
    public final void drawSmallButton(Graphics graphics, int x, int y) {
        this.canvas.spareImage1 = null;
        if (this.canvas.spareImage1 == null) {
            this.canvas.spareImage1 = ImageCache.loadImage("/res/anniu.png");
        }
        GameUtils.drawImageRegion(graphics, this.canvas.spareImage1, 0, 0, 26, 22, 0, x, y, 20);
    }

    /**
     * Tutorial screen: skill effects, the hero, each non-selected button with its glyph (four in
     * tabMode 0, five in tabMode 1), then the selected one through drawButton and soft-key image 3
     * at the bottom right.
     */
    public final void drawTutorial(Graphics graphics) {
        if (this.player.effectActive == 1) {
            this.player.drawSkills(graphics);
        }
        this.player.renderHero(graphics);
        if (this.tabMode == 0) {
            for (int i = 0; i < this.buttonPositions.length - 1; ++i) {
                if (i != this.tabIndex) {
                    this.drawSmallButton(graphics, this.buttonPositions[i][0], this.buttonPositions[i][1]);
                    GameUtils.drawImageRegion(graphics, this.images[1], 7 * (this.skillIconCoords[i][1] - 1), 0, 7, 10, 0, this.buttonPositions[i][0] + 9, this.buttonPositions[i][1] + 2, 20);
                }
            }
        } else if (this.tabMode == 1) {
            for (int j = 0; j < this.buttonPositions.length; ++j) {
                if (j != this.tabIndex) {
                    this.drawSmallButton(graphics, this.buttonPositions[j][0], this.buttonPositions[j][1]);
                    GameUtils.drawImageRegion(graphics, this.images[1], 7 * (this.skillIconCoords[j + 4][1] - 1), 0, 7, 10, 0, this.buttonPositions[j][0] + 9, this.buttonPositions[j][1] + 2, 20);
                }
            }
        }
        this.drawButton(graphics, this.buttonPositions[this.tabIndex][0], this.buttonPositions[this.tabIndex][1], this.tabIndex);
        this.drawButtonImage(graphics, 3, 136, 203);
    }

    /**
     * Draws soft-key images: 2 at the left edge and 0 at the bottom right during a fight, and 1
     * and 4 for the shop and the pause menu. It also drops the loading image.
     */
    public final void drawButtonsForState(Graphics graphics) {
        this.canvas.spareImage2 = null;
        switch (this.state) {
            case 9: {
                this.drawButtonImage(graphics, 2, 0, 180);
                this.drawButtonImage(graphics, 0, 136, 203);
                break;
            }
            case 1:
            case 11: {
                this.drawButtonImage(graphics, 1, 0, 203);
                this.drawButtonImage(graphics, 4, 136, 203);
                break;
            }
        }
    }

    /**
     * Draws /res/button_<index>.png with its top-left corner at (n2, n3).
     */
    private void drawButtonImage(Graphics graphics, int index, int n2, int n3) {
        graphics.drawImage(ImageCache.loadImage(new StringBuffer("/res/button_").append(index).append(".png").toString()), n2, n3, 20);
    }

    /**
     * Draws the prompt above the player: either the wrong-key flash or the button, a bobbing arrow
     * and the glyph for randomKey, 100 px above posY.
     */
    public final void drawKeyPrompt(Graphics graphics) {
        if (this.flashing) {
            if (this.flashFrame % 2 == 0) {
                GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/lianji2.png"), LevelData.digitRects[10][0], LevelData.digitRects[10][1], LevelData.digitRects[10][2], LevelData.digitRects[10][3], 0, this.player.posX - 7, this.player.posY - 100, 20);
            }
            ++this.flashFrame;
            if (this.flashFrame > 3) {
                this.flashing = false;
                this.flashFrame = 0;
                return;
            }
        } else {
            GameUtils.drawImageRegion(graphics, this.images[0], 26 * this.animFrame, 0, 26, 22, 0, this.player.posX - 10, this.player.posY - 100, 20);
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/jiantou.png"), 0, 0, 32, 19, 5, this.player.posX - 10, this.player.posY - 130 - this.arrowDir, 20);
            // The glyph column is 7 * (randomKey - 1), so randomKey 4 reads the column at x 21.
            GameUtils.drawImageRegion(graphics, this.images[1], 7 * (this.randomKey - 1), 0, 7, 10, 0, this.player.posX - 10 + 9, this.player.posY - 100 + 3 - this.arrowDir, 20);
            this.animFrame = (this.animFrame < 1 ? (this.animFrame + 1) : 0);
            this.arrowDir = -this.arrowDir;
        }
    }

    /**
     * Returns true only when n is keyCodes[randomKey - 1]; every other path returns false.
     * randomKey 3, for example, accepts 51 alone.
     */
    public final boolean checkKey(final int n) {
        if (n == this.keyCodes[this.randomKey - 1]) {
            return true;
        }
        if (this.randomKey == 1) {
            for (int i = this.randomKey; i < this.keyCodes.length; ++i) {
                if (n == this.keyCodes[i]) {
                    return false;
                }
            }
            return false;
        }
        if (this.randomKey == 9) {
            for (int j = 0; j < this.keyCodes.length - 1; ++j) {
                if (n == this.keyCodes[j]) {
                    return false;
                }
            }
            return false;
        }
        for (int k = this.randomKey; k < this.keyCodes.length; ++k) {
            for (int l = 0; l < this.randomKey - 1; ++l) {
                if (n == this.keyCodes[l] || n == this.keyCodes[k]) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Steps through 0, 5, …, 65 and wraps to 0 when 70 is reached, a 14-step cycle.
     */
    public final void advanceShake() {
        this.shakeX += 5;
        if (this.shakeX > 65) {
            this.shakeX = 0;
        }
    }

    /**
     * Fight input, run every tick. With no key held it only ages keyHistory. While a key is held,
     * it sets facing and Hero state from the movement flags, then acts on the newest key. A second
     * press of the same direction within the timeout makes both history entries equal, which
     * chooses state 0 over 1 for a hero in state 5 who is not in second form.
     */
    public final void updateInput() {
        if (!GameController.inputPending) {
            if (System.currentTimeMillis() - this.lastInputTime > this.inputTimeout) {
                this.clearKeys();
            }
            return;
        }
        final int lastKey = this.lastKey();
        // Left and right exclude each other: the active side clears the other's flag. Facing
        // follows input only in states 5, 1 and 0.
        if (this.player.movingRight) {
            this.player.movingLeft = false;
            if (this.player.state == 5 || this.player.state == 1 || this.player.state == 0) {
                this.player.facingRight = true;
            }
            if (this.player.state == 5) {
                if (!this.player.facingRight) {
                    this.player.facingRight = true;
                    this.player.setState((byte) 1);
                } else if (!this.player.isSecondForm) {
                    if (this.keyHistory[1] == -4 && this.keyHistory[0] == -4) {
                        this.player.setState((byte) 0);
                    } else {
                        this.player.setState((byte) 1);
                    }
                }
            }
        } else if (this.player.movingLeft) {
            this.player.movingRight = false;
            if (this.player.state == 5 || this.player.state == 1 || this.player.state == 0) {
                this.player.facingRight = false;
            }
            if (this.player.state == 5) {
                if (this.player.facingRight) {
                    this.player.facingRight = false;
                    this.player.setState((byte) 1);
                } else if (!this.player.isSecondForm) {
                    if (this.keyHistory[1] == -3 && this.keyHistory[0] == -3) {
                        this.player.setState((byte) 0);
                    } else {
                        this.player.setState((byte) 1);
                    }
                }
            }
        }
        // Up and down follow the same double-press rule, with codes -1 and -2.
        if (this.player.movingUp && this.player.state == 5 && !this.player.isSecondForm) {
            if (this.keyHistory[1] == -1 && this.keyHistory[0] == -1) {
                this.player.setState((byte) 0);
            } else {
                this.player.setState((byte) 1);
            }
        }
        if (this.player.movingDown && this.player.state == 5 && !this.player.isSecondForm) {
            if (this.keyHistory[1] == -2 && this.keyHistory[0] == -2) {
                this.player.setState((byte) 0);
            } else {
                this.player.setState((byte) 1);
            }
        }
        // Any combined vertical and horizontal move clears the history, so it cannot count toward a
        // double press.
        if ((this.player.movingLeft && this.player.movingUp) || (this.player.movingRight && this.player.movingUp) || (this.player.movingLeft && this.player.movingDown) || (this.player.movingRight && this.player.movingDown)) {
            this.clearKeys();
        }
        // Acts on the newest key on every tick while it is held, so holding fire repeats its
        // branch each frame.
        switch (lastKey) {
            case -5: {
                // Fire starts state 9 from idle (state 5). Once the current step has hit, it queues
                // the next step of the combo instead.
                if (this.player.state == 5) {
                    this.player.setState((byte) 9);
                }
                else if (this.player.hitConfirmed) {
                    this.player.pendingSkill = true;
                }
                if (!this.player.pendingSkill) {
                    this.player.hitConfirmed = false;
                    break;
                }
                break;
            }
            // -6 opens the shop with its cursor on row 0, and -7 opens the pause menu on row 0.
            // onKeyPressed does the same for these keys while a prompt is up.
            case -6: {
                this.cursorY = 94;
                this.optionIndex = 0;
                this.state = 1;
                break;
            }
            case -7: {
                this.menuY = 45;
                this.menuIndex = 0;
                this.state = 11;
                break;
            }
            case 57: {
                if (this.player.effectActive != 0) {
                    break;
                }
                // With Hero.unusedFlagL, the skill costs 100 hp (clamped at 0) and needs hp of at
                // least 100. It only starts when no effect is running.
                if (this.player.state == 5 && Hero.unusedFlagL && this.player.hp >= 100) {
                    final Hero player = this.player;
                    player.hp -= 100;
                    if (this.player.hp < 0) {
                        this.player.hp = 0;
                    }
                    this.player.effectActive = 1;
                    break;
                }
                // If the skill did not start and either triggerFlag or unusedFlagL is false, the
                // key opens the shop instead.
                if (!Hero.triggerFlag || !Hero.unusedFlagL) {
                    this.state = 1;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Input for level 3 stage phase 0. Before scrolling starts, only right (-4) matters, and it
     * sets stage.scrolling. After that, up and down move the player and verticalShift by 5 px per
     * tick. posY is then kept in 60..220 and verticalShift in -90..85.
     */
    public final void updateSlide() {
        if (!GameController.inputPending) {
            if (System.currentTimeMillis() - this.lastInputTime > this.inputTimeout) {
                this.clearKeys();
            }
            return;
        }
        final int lastKey = this.lastKey();
        if (this.stage.scrolling) {
            switch (lastKey) {
                case -1: {
                    Stage.verticalShift = Stage.verticalShift - 5;
                    this.player.posY -= 5;
                    break;
                }
                case -2: {
                    Stage.verticalShift = Stage.verticalShift + 5;
                    this.player.posY += 5;
                    break;
                }
            }
        }
        else if (lastKey == -4) {
            this.stage.scrolling = true;
        }
        if (this.player.posY <= 60) {
            this.player.posY = 60;
        }
        if (this.player.posY >= 220) {
            this.player.posY = 220;
        }
        if (Stage.verticalShift <= -90) {
            Stage.verticalShift = -90;
        }
        if (Stage.verticalShift >= 85) {
            Stage.verticalShift = 85;
        }
    }

    /**
     * Tutorial tick: updates the hero, steps tabIndex when advancing is set, and sets the movement
     * flag for direction steps. When the hero is in state 5 and isAtEnd, it starts the step's
     * state from keyOrder.
     */
    public final void updateTutorial() {
        this.player.updateTutorial();
        if (this.advancing) {
            ++this.tabIndex;
        }
        if (this.tabMode == 0) {
            if (this.tabIndex == 0) {
                this.advancing = false;
                this.player.movingUp = true;
            } else if (this.tabIndex == 1) {
                this.advancing = false;
                this.player.movingDown = true;
            } else if (this.tabIndex == 2) {
                this.advancing = false;
                this.player.movingLeft = true;
            } else if (this.tabIndex == 3) {
                this.advancing = false;
                this.player.movingRight = true;
            } else if (this.tabIndex == 4) {
                // Step 4 switches to tabMode 1 with tabIndex kept at 4, so keyOrder[8], button 4
                // and skillIconCoords[8] apply there.
                this.advancing = false;
                this.tabIndex = 4;
                this.tabMode = 1;
            }
        } else if (this.tabMode == 1) {
            for (int i = 0; i < 4; ++i) {
                if (this.tabIndex == i) {
                    this.advancing = false;
                }
            }
        }
        if (this.player.state == 5 && this.player.isAtEnd()) {
            if (this.tabMode == 0) {
                this.player.setState(this.keyOrder[this.tabIndex]);
            } else if (this.tabMode == 1) {
                if (this.tabIndex != 0) {
                    this.player.setState(this.keyOrder[this.tabIndex + 4]);
                } else if (this.tabIndex == 0) {
                    // In tabMode 1, step 0 starts the skill effect instead of a Hero state.
                    this.player.effectActive = 1;
                }
            }
        }
    }

    /**
     * Fight tick: checkWinLose runs first, so phase and spawn changes apply before the stage, the
     * hero and the active sprites update. Levels then add their own hazard checks, each costing
     * energy and forcing Hero state 3 or 8.
     */
    public final void updateFight() {
        this.checkWinLose();
        switch (this.level) {
            case 7: {
                if (this.stage.phase == 2) {
                    this.monster.update();
                } else if (this.stage.phase == 0 || this.stage.phase == 1) {
                    this.stage.updateStage();
                    this.player.updateAll();
                    if (this.stage.phase == 0) {
                        // An obstacle hit costs 10 energy and sets Hero state 3.
                        if (this.stage.hasObstacleHit()) {
                            this.player.energy -= 10;
                            this.player.setState((byte) 3);
                        }
                        // Level 7 phase 0 ends after 500 px of scrolling, and scrollPosition
                        // restarts for phase 1.
                        if (this.stage.scrollPosition >= 500) {
                            this.stage.phase = 1;
                            this.stage.scrollPosition = 0;
                        }
                    } else if (this.stage.phase == 1) {
                        // The launch timer advances only while nothing is held.
                        if (!this.holding) {
                            ++this.waitTicks;
                        }
                        if (this.waitTicks == 20) {
                            this.holding = true;
                            for (int i = 1; i < 4; ++i) {
                                if (this.spriteActive[i] == 0) {
                                    this.sprites[i].setState(6);
                                    this.sprites[i].mode = 0;
                                    this.sprites[i].state = 1;
                                    this.spriteActive[i] = 1;
                                    if (this.spriteActive[i] != 1) {
                                        return;
                                    }
                                }
                                // A launched slot that has moved to x 0 or less is deactivated.
                                // The loop after this resets the timer whenever any of slots 1..3
                                // is inactive.
                                if (this.sprites[i].posX <= 0) {
                                    this.spriteActive[i] = 0;
                                }
                            }
                            for (int j = 1; j < 4; ++j) {
                                if (this.spriteActive[j] == 0) {
                                    this.waitTicks = 0;
                                    this.holding = false;
                                }
                            }
                        }
                    }
                }
                for (int m = 0; m < this.spriteActive.length; ++m) {
                    if (this.spriteActive[m] == 1) {
                        this.sprites[m].update();
                    }
                }
                break;
            }
            case 6: {
                if (this.stage.phase == 1) {
                    this.monster.update();
                    break;
                }
                if (this.stage.phase == 0) {
                    this.stage.updateStage();
                    this.player.updateAll();
                    for (int k = 0; k < this.spriteActive.length; ++k) {
                        if (this.spriteActive[k] == 1) {
                            this.sprites[k].update();
                        }
                    }
                    // A trap hit in level 6 costs 10 energy and sets Hero state 3.
                    if (this.stage.hasTrapHit()) {
                        this.player.energy -= 10;
                        this.player.setState((byte) 3);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 5: {
                this.stage.updateStage();
                this.player.updateAll();
                for (int l = 0; l < this.spriteActive.length; ++l) {
                    if (this.spriteActive[l] == 1) {
                        this.sprites[l].update();
                    }
                }
                break;
            }
            case 4: {
                this.stage.updateStage();
                this.player.updateAll();
                for (int n = 0; n < this.spriteActive.length; ++n) {
                    if (this.spriteActive[n] == 1) {
                        this.sprites[n].update();
                    }
                }
                // A spike hit in level 4 costs 10 energy and sets Hero state 3.
                if (this.stage.hasSpikeHit()) {
                    this.player.energy -= 10;
                    this.player.setState((byte) 3);
                    break;
                }
                break;
            }
            case 3: {
                this.stage.updateStage();
                if (this.stage.phase == 0) {
                    this.player.updateIdle();
                    // A slide hit counts only for a hero in state 5 and costs 25 energy.
                    if (this.stage.hasSlideHit() && this.player.state == 5) {
                        this.player.energy -= 25;
                        this.player.setState((byte) 8);
                        break;
                    }
                    break;
                } else {
                    // Stage phase 1 ends level 3: level increments, finished clears and state 150
                    // loads the next level fresh, since resumeSave is false. The method returns
                    // before any further update.
                    if (this.stage.phase == 1) {
                        ++GameController.instance.level;
                        GameController.instance.finished = false;
                        GameController.instance.state = 150;
                        return;
                    }
                    if (this.stage.phase != 2) {
                        break;
                    }
                    this.player.updateAll();
                    this.sprites[0].update();
                    break;
                }
            }
            case 2: {
                this.stage.updateStage();
                this.player.updateAll();
                for (int n2 = 0; n2 < this.spriteActive.length; ++n2) {
                    if (this.spriteActive[n2] == 1) {
                        this.sprites[n2].update();
                    }
                }
                // In level 2's vertical section, a hit costs 10 energy and sets Hero state 8.
                if (this.stage.phase == 4 && this.stage.hasClimbHit()) {
                    this.player.energy -= 10;
                    this.player.setState((byte) 8);
                }
                // The vertical section ends at verticalShift -500, switching the stage to phase 5
                // and resetting the hero.
                if (Stage.verticalShift <= -500) {
                    this.stage.phase = 5;
                    this.player.resetState();
                    break;
                }
                break;
            }
            case 1: {
                this.stage.updateStage();
                this.player.updateAll();
                for (int n3 = 0; n3 < this.spriteActive.length; ++n3) {
                    if (this.spriteActive[n3] == 1) {
                        this.sprites[n3].update();
                    }
                }
                break;
            }
        }
    }

    /**
     * Reads input after the state logic, only in state 9 and only while no prompt is up. Level 3
     * uses updateSlide in stage phase 0 and updateInput in phase 2, and reads nothing in phase 1.
     * Every other level, level 2 included, calls updateInput.
     */
    private void updateLate() {
        switch (this.state) {
            case 9: {
                if (!this.promptActive) {
                    if (this.level == 2 && this.stage.phase != 0 && this.stage.phase != 1 && this.stage.phase != 2) {
                        this.updateInput();
                    }
                    else if (this.level == 3) {
                        if (this.stage.phase == 0) {
                            this.updateSlide();
                            break;
                        }
                        if (this.stage.phase == 2) {
                            this.updateInput();
                            break;
                        }
                        break;
                    } else {
                        this.updateInput();
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Adds a 12-frame popup for damage n at (n2, n3) and feeds the combo. The first hit of a combo
     * sets the count to 1, x to n2 - 30 clamped (above 76 becomes 76, below 0 becomes 8) and y to
     * n3 - 100, shown for 10 frames. A hit at x 20 puts the counter at 8, and one at x 150 puts it
     * at 76.
     */
    private void addEffect(final int n, final int n2, final int n3) {
        // Damage popup: value, x, y, remaining frames
        final int[] effect = new int[4];
        effect[0] = n;
        effect[1] = n2;
        effect[2] = n3;
        effect[3] = 12;
        this.effects.addElement(effect);
        if (this.lastTick == 0L) {
            this.lastTick = System.currentTimeMillis();
            this.hudState[0] = 1;
            this.hudState[1] = n2 - 30;
            if (this.hudState[1] > 76) {
                this.hudState[1] = 76;
            }
            if (this.hudState[1] < 0) {
                this.hudState[1] = 8;
            }
            this.hudState[2] = n3 - 100;
            this.hudState[3] = 10;
        }
        else {
            final long currentTimeMillis = System.currentTimeMillis();
            // A hit within 1000 ms of the previous one adds 1, up to 99, moves x by 4 in
            // alternating directions and renews the 10 frames. A later hit while the counter is
            // still showing leaves the combo unchanged.
            if (currentTimeMillis - this.lastTick < 1000L) {
                ++this.hudState[0];
                if (this.hudState[0] > 99) {
                    this.hudState[0] = 99;
                }
                this.hudState[1] += ((this.hudState[0] % 2 == 0) ? 1 : -1) * 4;
                this.hudState[3] = 10;
                this.lastTick = currentTimeMillis;
            }
        }
    }

    /**
     * Draws the count in digit cells from lianji2.png, followed by the lianji1.png label. For
     * counts above 9, the ones cell's width w places both the ones digit (x + w + 3) and the label
     * (x + 2w + 6); 23 draws 2 at x and 3 at x + w + 3.
     */
    private void drawCombo(Graphics graphics) {
        int n = 0;
        if (this.hudState[0] > 9) {
            n = this.hudState[0] / 10;
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/lianji2.png"), LevelData.digitRects[n][0], LevelData.digitRects[n][1], LevelData.digitRects[n][2], LevelData.digitRects[n][3], 0, this.hudState[1], this.hudState[2], 20);
            n = this.hudState[0] % 10;
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/lianji2.png"), LevelData.digitRects[n][0], LevelData.digitRects[n][1], LevelData.digitRects[n][2], LevelData.digitRects[n][3], 0, this.hudState[1] + LevelData.digitRects[n][2] + 3, this.hudState[2], 20);
            graphics.drawImage(ImageCache.loadImage("/res/lianji1.png"), this.hudState[1] + 2 * LevelData.digitRects[n][2] + 6, this.hudState[2], 20);
        } else {
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/lianji2.png"), LevelData.digitRects[this.hudState[0]][0], LevelData.digitRects[this.hudState[0]][1], LevelData.digitRects[this.hudState[0]][2], LevelData.digitRects[this.hudState[0]][3], 0, this.hudState[1], this.hudState[2], 20);
            graphics.drawImage(ImageCache.loadImage("/res/lianji1.png"), this.hudState[1] + LevelData.digitRects[this.hudState[0]][2] + 3, this.hudState[2], 20);
        }
    }

    /**
     * Walks backwards, so removing an expired entry does not skip the next one. Each frame a popup
     * loses one frame and rises 4 px, so a 12-frame popup climbs 48 px and is removed on the frame
     * after it reaches 0.
     */
    private void drawHurtEffects(final Graphics graphics) {
        for (int i = this.effects.size() - 1; i >= 0; --i) {
            final int[] array = (int[]) this.effects.elementAt(i);
            if (array[3] > 0) {
                --array[3];
                array[2] -= 4;
                this.drawDamageNumber(graphics, array[0], array[1], array[2]);
            } else {
                this.effects.removeElementAt(i);
            }
        }
    }

    /**
     * Resolves one sprite against the player, skipping sprites in state 2. In order, it applies
     * skill damage, contact effects on both sides, hp gain for the player's attack states, and the
     * sprite's own attack by kind and mode when canHit allows. It is called from the drawing code,
     * once per drawn frame for each active slot.
     */
    public final void handleSprite(final Enemy enemy) {
        if (enemy.state != 2) {
            // Skill damage lands once per use, on the tick effectTimer is 1, and only on sprites
            // at posX 0..240.
            if (this.player.effectActive == 1 && this.player.effectRunning && this.player.effectTimer == 1 && enemy.posX >= 0 && enemy.posX <= 240) {
                enemy.hp -= this.player.skillDamage;
                this.addEffect(this.player.skillDamage, enemy.posX, enemy.posY);
            }
            if (this.player.checkCollision(enemy)) {
                // Contact wakes a sprite in state 0 into state 1; kind 3 is reset first.
                if (enemy.state == 0) {
                    if (enemy.kind == 3) {
                        enemy.reset();
                    }
                    enemy.state = 1;
                }
                // Attack states 9..12 gain hp on contact, capped at 100: 1 by default, 2 with
                // either Hero.unusedFlagM or second form, and 4 with both. With hp 97 and both, hp
                // becomes min(101, 100) = 100.
                if (this.player.state == 9 || this.player.state == 10 || this.player.state == 11 || this.player.state == 12) {
                    if (this.player.hp >= 100) {
                        this.player.hp = 100;
                    } else if (!Hero.unusedFlagM && !this.player.isSecondForm) {
                        if (this.player.hp + 1 >= 100) {
                            this.player.hp = 100;
                        }
                        else {
                            ++this.player.hp;
                        }
                    } else if (!Hero.unusedFlagM && this.player.isSecondForm) {
                        this.player.hp = Math.min(this.player.hp + 2, 100);
                    } else if (Hero.unusedFlagM && !this.player.isSecondForm) {
                        this.player.hp = Math.min(this.player.hp + 2, 100);
                    } else if (Hero.unusedFlagM && this.player.isSecondForm) {
                        this.player.hp = Math.min(this.player.hp + 4, 100);
                    }
                }
                // Damage applies only while the sprite is in mode 0 or 1. Kinds other than 4, 6, 7
                // and 8 take player.damage and go to mode 4, kind 4 goes to mode 6 with damage,
                // and kind 6 takes nothing here.
                if (enemy.mode == 1 || enemy.mode == 0) {
                    if (enemy.kind != 7 && enemy.kind != 4 && enemy.kind != 6 && enemy.kind != 8) {
                        enemy.setMode((byte) 4);
                        enemy.hp -= this.player.damage;
                        this.addEffect(this.player.damage, enemy.posX, enemy.posY);
                    }
                    if (enemy.kind == 4 && enemy.mode != 5) {
                        enemy.setMode((byte) 6);
                        enemy.hp -= this.player.damage;
                        this.addEffect(this.player.damage, enemy.posX, enemy.posY);
                    }
                    // Kind 8 goes to mode 6 without damage when GameUtils.isRollBelow(30) is true.
                    // While the skill effect is active, every contact damages it.
                    if (enemy.kind == 8) {
                        if (this.player.effectActive != 1) {
                            if (GameUtils.isRollBelow(30)) {
                                enemy.setMode((byte) 6);
                            } else {
                                enemy.setMode((byte) 4);
                                enemy.hp -= this.player.damage;
                                this.addEffect(this.player.damage, enemy.posX, enemy.posY);
                            }
                        } else {
                            enemy.setMode((byte) 4);
                            enemy.hp -= this.player.damage;
                            this.addEffect(this.player.damage, enemy.posX, enemy.posY);
                        }
                    }
                    // Hero state 12 sends most kinds to mode 3. Kind 11 is instead pushed 50 px
                    // against its facing, and kinds 4, 6 and 7 are left alone.
                    if (this.player.state == 12) {
                        if (enemy.kind != 7 && enemy.kind != 11 && enemy.kind != 4 && enemy.kind != 6) {
                            enemy.setMode((byte) 3);
                        } else if (enemy.kind == 11) {
                            if (enemy.facingRight) {
                                enemy.posX -= 50;
                            } else {
                                enemy.posX += 50;
                            }
                        }
                    }
                }
                // Kind 7 takes damage on every contact tick, whatever its mode.
                if (enemy.kind == 7) {
                    enemy.hp -= this.player.damage;
                    this.addEffect(this.player.damage, enemy.posX, enemy.posY);
                }
            }
            // The sprite's attacks land only while the player has energy left. Kind 7 in mode 1
            // pushes the player 10 px right and turns them left unless they are in state 2.
            if (this.player.energy > 0) {
                if (enemy.kind == 7 && enemy.mode == 1) {
                    if (this.player.state != 2) {
                        this.player.facingRight = false;
                    }
                    this.player.posX += 10;
                }
                // Most kinds hit in mode 2, and some also in mode 5 or 6. Each hit sets Hero state
                // 3 or 8 and subtracts energyCost or energyCostAlt.
                if (enemy.canHit(enemy)) {
                    switch (enemy.kind) {
                        case 2: {
                            if (enemy.mode == 2) {
                                this.player.setState((byte) 8);
                                this.player.energy -= enemy.energyCost;
                            }
                            else {
                                if (enemy.mode == 6) {
                                    this.player.setState((byte) 8);
                                    this.player.energy -= enemy.energyCostAlt;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        // Kinds 4 and 7 in mode 2 grab: the player enters state 15 or 13, the
                        // sprite is marked grabbing, the button images are loaded and a prompt
                        // number is drawn at random.
                        case 4: {
                            if (enemy.mode == 2) {
                                this.player.setState((byte) 15);
                                enemy.grabbing = true;
                                this.promptActive = true;
                                this.loadButtonImages();
                                this.randomKey = Math.abs(this.random.nextInt()) % 9 + 1;
                            }
                            else if (enemy.mode == 5) {
                                this.player.setState((byte) 8);
                                this.player.energy -= enemy.energyCostAlt;
                            }
                            break;
                        }
                        case 7: {
                            if (enemy.mode == 2) {
                                this.player.setState((byte) 13);
                                enemy.grabbing = true;
                                this.promptActive = true;
                                this.loadButtonImages();
                                this.randomKey = Math.abs(this.random.nextInt()) % 9 + 1;
                                break;
                            }
                            break;
                        }
                        case 9:
                        case 8:
                        case 5:
                        case 3:
                        case 1:
                        case 0: {
                            if (enemy.mode == 2) {
                                this.player.setState((byte) 8);
                                this.player.energy -= enemy.energyCost;
                                break;
                            }
                            break;
                        }
                        case 6: {
                            if (enemy.mode == 2) {
                                this.player.setState((byte) 3);
                                this.player.energy -= enemy.energyCost;
                                break;
                            }
                            break;
                        }
                        // Kind 10 sets the player's facing opposite to its own and uses energyCost
                        // in mode 2 and energyCostAlt in mode 5, both with Hero state 3.
                        case 10: {
                            if (enemy.mode == 2) {
                                if (enemy.facingRight) {
                                    this.player.facingRight = false;
                                }
                                else {
                                    this.player.facingRight = true;
                                }
                                this.player.setState((byte) 3);
                                this.player.energy -= enemy.energyCost;
                            }
                            else if (enemy.mode == 5) {
                                if (enemy.facingRight) {
                                    this.player.facingRight = false;
                                }
                                else {
                                    this.player.facingRight = true;
                                }
                                this.player.setState((byte) 3);
                                this.player.energy -= enemy.energyCostAlt;
                            }
                            break;
                        }
                        // Kind 11 hits in mode 6 or 2 with state 3 and in mode 5 with state 8,
                        // both times costing energyCost.
                        case 11: {
                            if (enemy.mode == 6 || enemy.mode == 2) {
                                if (enemy.facingRight) {
                                    this.player.facingRight = false;
                                }
                                else {
                                    this.player.facingRight = true;
                                }
                                this.player.setState((byte) 3);
                                this.player.energy -= enemy.energyCost;
                                break;
                            }
                            if (enemy.mode == 5) {
                                this.player.setState((byte) 8);
                                this.player.energy -= enemy.energyCost;
                                break;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws n in one of three styles by size, 60 px above y. Values up to 80 use two small 9 x 12
     * digits after a small prefix glyph. 81..999 use large 16 x 22 digits after a large prefix,
     * and 1000 or more is clamped to 9999 and drawn as four large digits.
     */
    private void drawDamageNumber(final Graphics graphics, final int n, final int n2, final int n3) {
        if (n <= 80) {
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/hurtnum.png"), 90, 0, 9, 12, 0, n2 - 9, n3 - 60, 20);
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/hurtnum.png"), n / 10 * 9, 0, 9, 12, 0, n2, n3 - 60, 20);
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/hurtnum.png"), n % 10 * 9, 0, 9, 12, 0, n2 + 9, n3 - 60, 20);
        } else if (n > 80 && n < 100) {
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/hurtnum.png"), 160, 12, 16, 22, 0, n2 - 25, n3 - 60, 20);
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/hurtnum.png"), n / 10 * 16, 12, 16, 22, 0, n2 + 16 - 25, n3 - 60, 20);
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/hurtnum.png"), n % 10 * 16, 12, 16, 22, 0, n2 + 32 - 25, n3 - 60, 20);
        } else if (n >= 100 && n < 1000) {
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/hurtnum.png"), 160, 12, 16, 22, 0, n2 - 30, n3 - 60, 20);
            // Hundreds, tens and ones of a three-digit value: 345 gives 3, 4 and 5.
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/hurtnum.png"), (n / 100 - n / 1000 * 10) * 16, 12, 16, 22, 0, n2 + 16 - 30, n3 - 60, 20);
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/hurtnum.png"), (n / 10 - n / 100 * 10) * 16, 12, 16, 22, 0, n2 + 32 - 30, n3 - 60, 20);
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/hurtnum.png"), (n - n / 10 * 10) * 16, 12, 16, 22, 0, n2 + 48 - 30, n3 - 60, 20);
        } else if (n > 999) {
            int n4 = n;
            if (n > 9999) {
                n4 = 9999;
            }
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/hurtnum.png"), 160, 12, 16, 22, 0, n2 - 48, n3 - 60, 20);
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/hurtnum.png"), n4 / 1000 * 16, 12, 16, 22, 0, n2 - 32, n3 - 60, 20);
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/hurtnum.png"), (n4 / 100 - n4 / 1000 * 10) * 16, 12, 16, 22, 0, n2 - 16, n3 - 60, 20);
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/hurtnum.png"), (n4 / 10 - n4 / 100 * 10) * 16, 12, 16, 22, 0, n2, n3 - 60, 20);
            GameUtils.drawImageRegion(graphics, ImageCache.loadImage("/res/hurtnum.png"), (n4 - n4 / 10 * 10) * 16, 12, 16, 22, 0, n2 + 16, n3 - 60, 20);
        }
    }

    /**
     * Drops the image slots and all four movement flags, so no direction stays held into the next
     * state. System.gc asks the VM to reclaim the freed objects.
     */
    public final void resetControls() {
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }
        this.player.movingRight = false;
        this.player.movingLeft = false;
        this.player.movingDown = false;
        this.player.movingUp = false;
        System.gc();
    }

    /**
     * Handles a press. Digits 2, 8, 4, 6 and 5 become -1..-5 in n2, which feeds keyHistory and
     * fight steering, while the menu states switch on the raw n. It marks a key as held and
     * records lastState before dispatching on state.
     */
    public final void onKeyPressed(final int n) {
        int n2 = n;
        // Map the numeric keypad digits to direction codes
        switch (n) {
            case 50: {
                n2 = -1;
                break;
            }
            case 56: {
                n2 = -2;
                break;
            }
            case 52: {
                n2 = -3;
                break;
            }
            case 54: {
                n2 = -4;
                break;
            }
            case 53: {
                n2 = -5;
                break;
            }
        }
        this.pushKey(n2);
        GameController.inputPending = true;
        this.lastState = this.state;
        switch (this.state) {
            case 1: {
                this.clearKeys();
                // Shop: fire or -6 opens the dialog for the selected row unless that row's Hero
                // flag is already set. Up and down wrap the row, so up from row 0 goes to row 2
                // and moves cursorY from 94 to 140. -7 returns to the fight.
                switch (n) {
                    case -5:
                    case -6: {
                        switch (this.optionIndex) {
                            case 0: {
                                if (!Hero.doubleDamage) {
                                    this.showDialog("\u53cc\u500d\u4f24\u5bb3", "\u5c0a\u656c\u7684\u7528\u6237\uff0c\u60a8\u5c06\u5f00\u542f\u53cc\u500d\u4f24\u5bb3\uff0c\u4f7f\u89d2\u8272\u653b\u51fb\u4f24\u5bb3\u4e58\u4ee52\u500d\uff0c\u8ba9\u60a8\u4eab\u53d7\u9ad8\u4f24\u5bb3\u7684\u5feb\u611f\uff01\u5bf9\u901f\u5ea6\u901a\u5173\u8d77\u5230\u51b3\u5b9a\u7684\u4f5c\u7528\uff01", 2);
                                    return;
                                }
                                return;
                            }
                            case 1: {
                                if (!Hero.unusedFlagL) {
                                    this.showDialog("\u5f00\u542f\u89c9\u9192\u6280\u80fd", "\u5c0a\u656c\u7684\u7528\u6237\uff0c\u60a8\u5c06\u5f00\u542f\u89c9\u9192\u6280\u80fd\uff0c\u6ee1\u5c4f\u534e\u4e3d\u7ec8\u6781\u5927\u62db\uff0c\u8d85\u9ad8\u4f24\u5bb3\uff0c\u8ba9\u60a8\u638c\u63a7\u6e38\u620f\uff01", 2);
                                    return;
                                }
                                return;
                            }
                            case 2: {
                                if (!Hero.unusedFlagM) {
                                    this.showDialog("\u5f00\u542f\u6012\u6c14\u53cc\u500d", "\u5c0a\u656c\u7684\u7528\u6237\uff0c\u60a8\u5c06\u5f00\u542f\u53cc\u500d\u6012\u6c14\uff0c\u80fd\u591f\u8ba9\u60a8\u968f\u673a\u6240\u6b32\u7684\u4f7f\u7528\u5404\u7c7b\u6280\u80fd\uff0c\u4eab\u53d7\u6280\u80fd\u7684\u7545\u5feb\uff01", 2);
                                    return;
                                }
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case -1: {
                        this.optionIndex = --this.optionIndex < 0 ? 2 : this.optionIndex;
                        this.cursorY = this.cursorY <= 94 ? 140 : (this.cursorY - 23);
                        return;
                    }
                    case -2: {
                        this.optionIndex = ++this.optionIndex > 2 ? 0 : this.optionIndex;
                        this.cursorY = this.cursorY >= 140 ? 94 : (this.cursorY + 23);
                        return;
                    }
                    case -7: {
                        this.state = 9;
                        return;
                    }
                }
                return;
            }
            case 3: {
                this.clearKeys();
                return;
            }
            case 151: {
                this.clearKeys();
                switch (n) {
                    case -7: {
                        // Leaving the tutorial with -7 loads level 1 through state 150. When
                        // unlockState is not 1, it also shows the dialog of type 4.
                        if (this.unlockState != 1) {
                            this.showDialog("\u5f00\u542f\u5168\u90e8\u5173\u5361", "\u5c0a\u656c\u7684\u7528\u6237\uff0c\u60a8\u5c06\u5f00\u542f\u6e38\u620f\u5168\u90e8\u5173\u5361\uff0c\u7cbe\u9ad3\u627f\u8f85\uff0c\u73a9\u5bb6\u8ffd\u76fc\uff1b\u5171\u8944\u60ca\u4e16\u6c93\u73b0\uff0c\u9080\u541b\u9f50\u706d\u6076\u9b54\u3002\u4f5c\u4e3a\u4e3b\u89d2\u7684\u4f60\uff0c\u8bf7\u62ff\u8d77\u624b\u4e2d\u7684\u6b63\u4e49\u4e4b\u5251\uff0c\u4e00\u8def\u8fc7\u5173\u65a9\u6740\u8fd9\u4e9b\u6076\u9b54\uff0c\u62ef\u6551\u4e16\u754c\u5427\uff01", 4);
                            GameController.instance.resetControls();
                            GameController.instance.state = 150;
                            GameController.instance.level = 1;
                            return;
                        }
                        GameController.instance.resetControls();
                        GameController.instance.state = 150;
                        GameController.instance.level = 1;
                        break;
                    }
                }
                return;
            }
            // About screen: -7 returns to the pause menu and frees the about images.
            case 4: {
                this.clearKeys();
                switch (n) {
                    case -7: {
                        this.state = 11;
                        this.canvas.releaseAboutImages();
                        break;
                    }
                }
                return;
            }
            // Help screen: -7 returns to the pause menu, and -4 and -3 set canvas.stateTimer to 1
            // and 0.
            case 5: {
                this.clearKeys();
                switch (n) {
                    case -7: {
                        this.state = 11;
                        this.canvas.releaseHelpImages();
                        return;
                    }
                    case -4: {
                        this.canvas.stateTimer = 1;
                        break;
                    }
                    case -3: {
                        this.canvas.stateTimer = 0;
                        return;
                    }
                }
                return;
            }
            case 9: {
                // Without a prompt, only direction keys (after remapping) act here, by setting
                // movement flags that onKeyReleased clears.
                if (!this.promptActive) {
                    switch (n2) {
                        case -1: {
                            this.player.movingUp = true;
                            break;
                        }
                        case -2: {
                            this.player.movingDown = true;
                            break;
                        }
                        case -3: {
                            this.player.movingLeft = true;
                            break;
                        }
                        case -4: {
                            this.player.movingRight = true;
                            break;
                        }
                    }
                    return;
                }
                // With a prompt up, any key listed in keyCodes answers it. A match counts in
                // releaseCount; a miss resets it, costs 5 energy and starts the flash; either way
                // the prompt closes. Keys not in keyCodes leave it open.
                this.promptActive = true;
                this.clearKeys();
                if (this.level != 3) {
                    for (int i = 0; i < this.keyCodes.length; ++i) {
                        if (n2 == this.keyCodes[i]) {
                            if (this.checkKey(n2)) {
                                ++this.releaseCount;
                            }
                            else {
                                this.releaseCount = 0;
                                this.player.energy -= 5;
                                this.flashing = true;
                            }
                            this.promptActive = false;
                        }
                    }
                    // -6 and -7 still open the shop or the pause menu from a prompt; outside level
                    // 3, the pause route also drops the menu images.
                    switch (n) {
                        case -6: {
                            this.cursorY = 94;
                            this.optionIndex = 0;
                            this.state = 1;
                            break;
                        }
                        case -7: {
                            this.menuY = 45;
                            this.menuIndex = 0;
                            this.state = 11;
                            this.releasePauseMenuImages();
                            break;
                        }
                    }
                    this.clearKeys();
                    return;
                }
                if (this.level == 3) {
                    for (int j = 0; j < this.keyCodes.length; ++j) {
                        if (n2 == this.keyCodes[j]) {
                            if (this.checkKey(n2)) {
                                ++this.releaseCount;
                            }
                            else {
                                // In level 3 a wrong key also sets releaseCount to 6 and puts the
                                // player in state 2.
                                this.releaseCount = 6;
                                if (this.player.state != 2) {
                                    this.player.setState((byte) 2);
                                }
                                this.flashing = true;
                            }
                            this.promptActive = false;
                        }
                    }
                    switch (n) {
                        case -6: {
                            this.cursorY = 94;
                            this.optionIndex = 0;
                            this.state = 1;
                            break;
                        }
                        case -7: {
                            this.menuY = 45;
                            this.menuIndex = 0;
                            this.state = 11;
                            break;
                        }
                    }
                    this.clearKeys();
                    return;
                }
                break;
            }
            case 11: {
                this.clearKeys();
                switch (n) {
                    case -5:
                    case -6: {
                        // Row 0 resumes the fight, and any other row k becomes state k + 3: row 1
                        // opens about (4), row 2 help (5) and row 3 gives state 6.
                        if (this.menuIndex == 0) {
                            this.state = 9;
                        }
                        else {
                            this.state = this.menuIndex + 3;
                        }
                        // State 6 saves the in-level snapshot, only while energy is above 0, then
                        // returns to the menu.
                        if (this.state == 6) {
                            if (this.player.energy > 0) {
                                this.saveGameState();
                            }
                            this.returnToMenu();
                            break;
                        }
                        return;
                    }
                    case -1: {
                        // Up and down wrap the row and the cursor together: up from row 0 gives
                        // row 3 at y 108, and down from row 3 gives row 0 at y 45.
                        this.menuIndex = --this.menuIndex < 0 ? 3 : this.menuIndex;
                        this.menuY = this.menuY <= 45 ? 108 : (this.menuY - 21);
                        return;
                    }
                    case -2: {
                        this.menuIndex = ++this.menuIndex > 3 ? 0 : this.menuIndex;
                        this.menuY = this.menuY >= 108 ? 45 : (this.menuY + 21);
                        return;
                    }
                    case -7: {
                        this.state = 9;
                        return;
                    }
                }
                return;
            }
            // State 12: -6 refills energy to 100, puts the hero back on screen (x 49 in level 3,
            // otherwise not below 0) in state 5 and resumes the fight; -7 returns to the menu.
            case 12: {
                this.clearKeys();
                switch (n) {
                    case -6: {
                        this.state = 9;
                        this.player.energy = 100;
                        if (this.level == 3) {
                            this.player.posX = 49;
                        }
                        else if (this.player.posX < 0) {
                            this.player.posX = 0;
                        }
                        this.player.setState((byte) 5);
                        return;
                    }
                    case -7: {
                        this.returnToMenu();
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles a release: it remaps the same direction digits (not 5), clears the matching movement
     * flag during a fight, and stamps lastInputTime so updateInput's timeout starts counting.
     * Every release marks input as no longer pending.
     */
    public final void onKeyReleased(final int n) {
        int n2 = n;
        switch (n) {
            case 50: {
                n2 = -1;
                break;
            }
            case 56: {
                n2 = -2;
                break;
            }
            case 52: {
                n2 = -3;
                break;
            }
            case 54: {
                n2 = -4;
                break;
            }
        }
        switch (this.state) {
            case 9: {
                switch (n2) {
                    case -4: {
                        this.player.movingRight = false;
                        break;
                    }
                    case -3: {
                        this.player.movingLeft = false;
                        break;
                    }
                    case -2: {
                        this.player.movingDown = false;
                        break;
                    }
                    case -1: {
                        this.player.movingUp = false;
                        break;
                    }
                }
                break;
            }
        }
        this.lastInputTime = System.currentTimeMillis();
        GameController.inputPending = false;
    }

    /**
     * Shows the end screen; updateState returns to the menu 3000 ms later.
     */
    public final void showEndScreen() {
        this.state = 13;
        this.stateStartTime = System.currentTimeMillis();
    }

    /**
     * Loads anniu.png and jiaochengshuzi.png into images[0] and images[1], and warms jiantou.png
     * in ImageCache.
     */
    public final void loadButtonImages() {
        this.images[0] = ImageCache.loadImage("/res/anniu.png");
        this.images[1] = ImageCache.loadImage("/res/jiaochengshuzi.png");
        ImageCache.loadImage("/res/jiantou.png");
    }

    public final void loadSkillImages() {
        ImageCache.loadImage("/res/skillzi.png");
    }

    /**
     * Leaves the game: releases level resources, resets the stage with its own stageType, clears
     * the image cache and sets the canvas back to screen 0.
     */
    public final void returnToMenu() {
        this.releaseResources();
        this.stage.setStage(this.stage.stageType);
        ImageCache.clearCache();
        this.canvas.screenState = 0;
    }

    /**
     * Same sprite and monster teardown as loadLevel, without the music call, followed by
     * GameState.releaseAll.
     */
    public final void releaseResources() {
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i] != null) {
                    this.stopSound(this.sprites[i].kind);
                    this.sprites[i].animation.release();
                    this.sprites[i] = null;
                }
            }
            this.sprites = null;
            System.gc();
        }
        if (this.monster != null) {
            this.monster.animation.release();
            this.monster = null;
            System.gc();
        }
        GameState.getInstance().releaseAll();
    }

    /**
     * Record 2 layout, which initSettings reads back in the same order: unlockState as one byte
     * (write keeps its low 8 bits), then doubleDamage, triggerFlag, unusedFlagL and unusedFlagM as
     * booleans.
     */
    public final void saveProgress() {
        SaveStorage.openStore(Myzx.settingsStoreName, 2, null);
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.write(this.unlockState);
            dataOutputStream.writeBoolean(Hero.doubleDamage);
            dataOutputStream.writeBoolean(Hero.triggerFlag);
            dataOutputStream.writeBoolean(Hero.unusedFlagL);
            dataOutputStream.writeBoolean(Hero.unusedFlagM);
            SaveStorage.writeStore(byteArrayOutputStream.toByteArray(), 2);
            byteArrayOutputStream.close();
            dataOutputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        SaveStorage.closeStore();
    }

    /**
     * Reads record 2 back as saveProgress writes it. With nothing saved yet the read fails and the
     * defaults stay.
     */
    public final void initSettings() {
        SaveStorage.openStore(Myzx.settingsStoreName, 2, null);
        final DataInputStream openRead = SaveStorage.openRead(2);
        try {
            // readUnsignedByte returns 0..255, matching the single byte written.
            this.unlockState = openRead.readUnsignedByte();
            Hero.doubleDamage = openRead.readBoolean();
            Hero.triggerFlag = openRead.readBoolean();
            Hero.unusedFlagL = openRead.readBoolean();
            Hero.unusedFlagM = openRead.readBoolean();
            openRead.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        SaveStorage.closeStore();
    }

    /**
     * Reads record 1 in saveGameState's layout: a marker byte, the level byte, twelve ints into
     * saveData[1..12], then a count and that many sprite states. saveData stays null when the
     * marker differs, which setState(9) treats as no save.
     */
    public final void loadProgress() {
        SaveStorage.openStore(Myzx.saveStoreName, 1, null);
        final DataInputStream openRead = SaveStorage.openRead(1);
        this.saveData = null;
        try {
            if (openRead.readByte() == Myzx.saveMarker) {
                this.saveData = new int[13];
                this.saveData[0] = openRead.readByte();
                this.saveData[1] = openRead.readInt();
                this.saveData[2] = openRead.readInt();
                this.saveData[3] = openRead.readInt();
                this.saveData[4] = openRead.readInt();
                this.saveData[5] = openRead.readInt();
                this.saveData[6] = openRead.readInt();
                this.saveData[7] = openRead.readInt();
                this.saveData[8] = openRead.readInt();
                this.saveData[9] = openRead.readInt();
                this.saveData[10] = openRead.readInt();
                this.saveData[11] = openRead.readInt();
                this.saveData[12] = openRead.readInt();
                this.extraStates = new int[openRead.readInt()];
                for (int i = 0; i < this.extraStates.length; ++i) {
                    this.extraStates[i] = openRead.readInt();
                }
            }
            openRead.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        SaveStorage.closeStore();
    }

    /**
     * Restores the snapshot into the player, the stage, the static Stage fields and the controller
     * phase. It needs a pool from loadLevel with at least extraStates.length slots.
     */
    private void applyLoadedState() {
        this.player.posX = this.saveData[1];
        this.player.posY = this.saveData[2];
        this.player.energy = this.saveData[3];
        this.player.hp = this.saveData[4];
        this.stage.scrollPosition = this.saveData[5];
        Stage.offsetX = this.saveData[6];
        Stage.scrollX = this.saveData[7];
        Stage.scrollDistance = this.saveData[8];
        Stage.verticalShift = this.saveData[9];
        Stage.startY = this.saveData[10];
        Stage.phase = this.saveData[11];
        this.phase = this.saveData[12];
        for (int i = 0; i < this.extraStates.length; ++i) {
            this.sprites[i].state = this.extraStates[i];
        }
    }

    /**
     * Writes record 1 in the layout loadProgress reads. level goes out as a byte, and the sprite
     * states follow their count.
     */
    public final void saveGameState() {
        SaveStorage.openStore(Myzx.saveStoreName, 1, null);
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(Myzx.saveMarker);
            dataOutputStream.writeByte(this.level);
            dataOutputStream.writeInt(this.player.posX);
            dataOutputStream.writeInt(this.player.posY);
            dataOutputStream.writeInt(this.player.energy);
            dataOutputStream.writeInt(this.player.hp);
            dataOutputStream.writeInt(this.stage.scrollPosition);
            dataOutputStream.writeInt(Stage.offsetX);
            dataOutputStream.writeInt(Stage.scrollX);
            dataOutputStream.writeInt(Stage.scrollDistance);
            dataOutputStream.writeInt(Stage.verticalShift);
            dataOutputStream.writeInt(Stage.startY);
            dataOutputStream.writeInt(Stage.phase);
            dataOutputStream.writeInt(this.phase);
            final int length = this.sprites.length;
            dataOutputStream.writeInt(length);
            for (int i = 0; i < length; ++i) {
                dataOutputStream.writeInt(this.sprites[i].state);
            }
            SaveStorage.writeStore(byteArrayOutputStream.toByteArray(), 1);
            byteArrayOutputStream.close();
            dataOutputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        SaveStorage.closeStore();
    }

    /**
     * Switches to the pause-menu state without moving its cursor.
     */
    public final void pause() {
        this.state = 11;
    }

    /**
     * Records the current state in lastState, then builds a Dialog from title s, text s2 and type
     * n with a PaymentCallback, and shows it through Display.setCurrent in place of the game
     * screen.
     */
    public final void showDialog(final String s, final String s2, final int n) {
        this.lastState = this.state;
        final Dialog dialog = new Dialog(Myzx.instance, Myzx.instance.mainScreen, "180", "002", "00", null, n, s, s2, "0000 - 00000000");
        dialog.callback = new PaymentCallback();
        Display.getDisplay(Myzx.instance).setCurrent(dialog);
    }

    /**
     * Static setter the loader Runnable uses to report loadDone.
     */
    public static final void setLoading(final GameController gameController, final boolean loadDone) {
        gameController.loadDone = loadDone;
    }
}
