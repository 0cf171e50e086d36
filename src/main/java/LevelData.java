/**
 * The level tables that GameController and Hero index. Sprite rows hold y + 100, as spawnSprites
 * takes 100 off.
 */
public final class LevelData {
    /**
     * Eight scroll boundaries per level 1..7. For each level that scrolls by phase, the last
     * phase's lock (stop 7 - 240) lies below stop 6, so the phase never passes 5.
     */
    public static final int[] stopTable = {
        0, 100, 400, 700, 1000, 1300, 1600, 1700,
        // Level 2: phase 3 turns into the vertical section, where stop 6 of 0 leaves the world free
        // to scroll and no later phase can start.
        0, 100, 400, 700, 1000, 1300, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 100, 400, 700, 1000, 1300, 1600, 1700,
        0, 0, 400, 0, 0, 0, 0, 0,
        0, 100, 400, 700, 1000, 1300, 1600, 1700,
        0, 0, 0, 0, 0, 0, 0, 0
    };
    /** Level 1: [world x, y + 100]; row 10 is the sprite whose death ends the level. */
    public static final int[][] spawnsA = {
        { 200, 230 }, { 260, 280 }, { 320, 250 }, { 400, 220 }, { 480, 270 }, { 560, 240 },
        { 700, 230 }, { 780, 280 }, { 860, 250 }, { 960, 260 }, { 1040, 240 }
    };
    /** Level 1 waves: [target world x, y, trigger world x, side]; side 0 takes y as it is. */
    public static final int[][] spawnsB = {
        { 800, 150, 700, 0 }, { 900, 280, 750, 1 }, { 820, 200, 800, 0 }, { 920, 250, 0, 1 }
    };
    public static final int[][] spawnsC = {
        { 200, 230 }, { 250, 270 }, { 300, 250 }, { 330, 210 }, { 400, 240 }, { 450, 280 },
        { 500, 220 }, { 560, 260 }, { 620, 240 }, { 700, 230 }, { 760, 270 }, { 820, 250 },
        { 880, 220 }, { 900, 280 }, { 930, 240 }
    };
    /** Level 4: row 14 is the sprite whose death ends the level. */
    public static final int[][] spawnsD = {
        { 200, 230 }, { 260, 270 }, { 320, 250 }, { 400, 240 }, { 450, 280 }, { 500, 220 },
        { 540, 260 }, { 600, 230 }, { 610, 270 }, { 620, 250 }, { 700, 240 }, { 720, 280 },
        { 740, 220 }, { 760, 260 }, { 900, 250 }
    };
    public static final int[][] spawnsE = {
        { 120, 120, 100, 0 }, { 200, 260, 150, 1 }, { 160, 180, 200, 0 }, { 260, 230, 250, 1 },
        { 850, 150, 800, 0 }, { 950, 250, 850, 1 }
    };
    /** Level 5 walkers: rows 0 and 1 enter from the left, 2 and 3 from the right. */
    public static final int[][] spawnsF = {
        { 0, 200 }, { 0, 280 }, { 100, 230 }, { 150, 270 }
    };
    /** Level 5 drops: [x, target y, trigger world x]; rows 0..3 left wave, 4..7 right wave. */
    public static final int[][] spawnsG = {
        { 30, 100, 0 }, { 60, 140, 0 }, { 90, 180, 0 }, { 120, 120, 0 },
        { 150, 160, 9999 }, { 120, 200, 9999 }, { 90, 120, 9999 }, { 60, 140, 9999 }
    };
    /** Level 6: row 17 is the sprite whose death ends the level. */
    public static final int[][] spawnsH = {
        { 200, 230 }, { 260, 270 }, { 320, 250 }, { 420, 240 }, { 500, 280 }, { 580, 220 },
        { 700, 230 }, { 780, 270 }, { 860, 250 }, { 1000, 240 }, { 1080, 280 }, { 1160, 220 },
        { 1300, 230 }, { 1380, 270 }, { 1460, 250 }, { 1500, 220 }, { 1520, 260 }, { 1600, 240 }
    };
    /** Level 6 waves: rows 3 and 4 come while the boss is below 80% hp. */
    public static final int[][] spawnsI = {
        { 300, 150, 200, 0 }, { 600, 250, 500, 1 }, { 900, 200, 800, 0 },
        { 1500, 150, 0, 0 }, { 1600, 250, 0, 1 }
    };
    /** Level 7's boss, off screen to the right. */
    public static final int[] startPos = { 300, 130 };
    /** Width and height per sprite kind 0..7. */
    public static final int[] hitBoxes = { 30, 60, 30, 64, 30, 60, 30, 60, 40, 70, 30, 60, 30, 60, 130, 80 };
    /** {x, y, w, h} in lianji2.png: digits 0..9 and the combo badge (row 10). */
    public static final int[][] spriteRects = {
        { 0, 16, 10, 14 }, { 10, 16, 10, 14 }, { 20, 16, 10, 14 }, { 30, 16, 10, 14 },
        { 40, 16, 10, 14 }, { 50, 16, 10, 14 }, { 60, 16, 10, 14 }, { 70, 16, 10, 14 },
        { 80, 16, 10, 14 }, { 90, 16, 10, 14 }, { 100, 16, 40, 14 }
    };
    /** {x, y, w, h} in lianji2.png: the combo digits 0..9 and the prompt flash (row 10). */
    public static final int[][] digitRects = {
        { 0, 0, 10, 14 }, { 10, 0, 10, 14 }, { 20, 0, 10, 14 }, { 30, 0, 10, 14 },
        { 40, 0, 10, 14 }, { 50, 0, 10, 14 }, { 60, 0, 10, 14 }, { 70, 0, 10, 14 },
        { 80, 0, 10, 14 }, { 90, 0, 10, 14 }, { 100, 0, 24, 14 }
    };
    /**
     * The skill's columns: [x, fall distance]. Every distance + 32 takes six steps of a fifth, so
     * all columns land on the same frame.
     */
    public static final int[] effectData = { -35, 99, 10, 100, 55, 101, 100, 102 };
}
