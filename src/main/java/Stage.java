import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This version's level scene: the level's background, its hazards, the scroll values that
 * GameController moves, and the phases of levels 2, 3 and 7 that GameController does not move.
 */
public final class Stage {
    public static Stage instance;
    public static int phase;
    /** Far layer x, wrapping within 240. */
    public static int offsetX;
    /** Near layer x, moving three times as fast. */
    public static int scrollX;
    public static int scrollDistance;
    /** Level 2's climb, level 3's slide up and down (its ground moves with it). */
    public static int verticalShift;
    public static int startY;
    public byte stageType;
    /** How far the world has scrolled. */
    public int scrollPosition;
    /** Level 3's slide runs once right is pressed. */
    public boolean scrolling;
    /** Counts the slide's ticks toward an extra life at 100. */
    public int slideTicks;
    public Image lifeAddImage;
    /** The next hazard of the level that the hero has not passed. */
    private int hazardIndex;

    /** Level 3's slide ends, and its cutscene starts, at this scroll distance. */
    private static final int SLIDE_END = 800;
    /** Per level: [where along the level, hero y] for each hazard, in order. */
    private static final int[][] HAZARDS = {
        {}, {},
        { 100, 120, 220, 180, 340, 90, 430, 150 },
        { 200, 100, 320, 160, 440, 120, 560, 180, 680, 90, 760, 140 },
        { 250, 150, 520, 200, 800, 110 },
        {},
        { 300, 130, 650, 190, 1100, 100, 1400, 160 },
        { 120, 120, 240, 180, 360, 90, 470, 150 }
    };

    public Stage(int level) {
        instance = this;
        this.setStage(level);
    }

    public final void setStage(int level) {
        this.stageType = (byte) level;
        phase = 0;
        offsetX = 0;
        scrollX = 0;
        scrollDistance = 0;
        verticalShift = 0;
        startY = 0;
        this.scrollPosition = 0;
        this.scrolling = false;
        this.slideTicks = 0;
        this.hazardIndex = 0;
        this.lifeAddImage = ImageCache.loadImage("/res/lifeadd.png");
    }

    /**
     * Level 3: the slide scrolls on by itself, then the cutscene plays, then the boss fight runs
     * until the boss is dead. Level 2: the walk to the exit. Level 7: phase 1 plays the boss intro
     * once, in phase 2.
     */
    public final void updateStage() {
        GameController game = GameController.instance;
        if (this.stageType == 3) {
            if (phase == 0 && this.scrollPosition >= SLIDE_END) {
                game.monster.update();
            } else if (phase == 0 && this.scrolling) {
                this.scrollPosition += 4;
                offsetX = offsetX <= -236 ? 0 : offsetX - 4;
                scrollX = scrollX <= -228 ? 0 : scrollX - 12;
                this.slideTicks++;
            } else if (phase == 2 && game.sprites[0].state == 0) {
                game.sprites[0].setPosition(10, Hero.instance.posY);
            } else if (phase == 2 && game.sprites[0].state == 2) {
                phase = 1;
            }
        } else if (this.stageType == 2 && phase == 5) {
            // The climb is over: the wall keeps its place, and the check for its top stops firing.
            verticalShift %= 220;
        } else if (this.stageType == 7 && phase == 1 && game.monster == null) {
            game.monster = new Monster(1);
            phase = 2;
        }
    }

    public final void render(Graphics g) {
        Image far = ImageCache.loadImage("/res/map" + this.stageType + ".png");
        Image near = ImageCache.loadImage("/res/ground.png");
        if (this.stageType == 2 && (phase == 4 || phase == 5)) {
            int y = -(verticalShift % 220);
            g.drawImage(far, 0, y - 220, 20);
            g.drawImage(far, 0, y, 20);
        } else {
            for (int i = -1; i <= 1; i++) {
                g.drawImage(far, offsetX + 240 * i, 0, 20);
                g.drawImage(near, scrollX + 240 * i, this.stageType == 3 ? 160 + verticalShift : 160, 20);
            }
        }
        int[] hazards = HAZARDS[this.stageType];
        Image trap = ImageCache.loadImage("/res/trap.png");
        int x = Hero.instance.posX - this.progress();
        for (int i = this.hazardIndex * 2; i < hazards.length; i += 2) {
            g.drawImage(trap, x + hazards[i], hazards[i + 1], 36);
        }
        if (GameController.instance.monster != null && (this.stageType == 3 && phase == 0 && this.scrollPosition >= SLIDE_END || this.stageType == 7 && phase == 2)) {
            GameController.instance.monster.paint(g);
        }
    }

    /**
     * How far along its hazards the hero is: the vertical climb in level 2, else its world x.
     */
    private int progress() {
        return this.stageType == 2 ? -verticalShift : this.scrollPosition + Hero.instance.posX;
    }

    /**
     * Passes the next hazard once the hero reaches it; true when the hero was level with it.
     */
    private boolean hazardHit() {
        int[] hazards = HAZARDS[this.stageType];
        if (this.hazardIndex * 2 >= hazards.length || this.progress() < hazards[this.hazardIndex * 2]) {
            return false;
        }
        this.hazardIndex++;
        return Math.abs(Hero.instance.posY - hazards[this.hazardIndex * 2 - 1]) < 20;
    }

    public final boolean hasObstacleHit() {
        return this.stageType == 7 && phase == 0 && this.hazardHit();
    }

    public final boolean hasTrapHit() {
        return this.stageType == 6 && this.hazardHit();
    }

    public final boolean hasSpikeHit() {
        return this.stageType == 4 && this.hazardHit();
    }

    public final boolean hasSlideHit() {
        return this.stageType == 3 && phase == 0 && this.hazardHit();
    }

    public final boolean hasClimbHit() {
        return this.stageType == 2 && phase == 4 && this.hazardHit();
    }
}
