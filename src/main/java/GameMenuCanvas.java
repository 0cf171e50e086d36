/*
 * Runs the title sequence and main menu of a 176x220 MIDP game, then passes frames and keys to
 * GameController once play starts. The constructor starts a thread whose fixed-pace loop calls
 * updateState, then repaint and serviceRepaints, so paint draws whatever screenState that step
 * left. keyPressed also changes screenState. The states are -3 (white splash), -2 (logo), -1
 * (cover waiting for a key), 0 (main menu), 1 (game), 4 (about), 5 (help) and 7 (exit). Each
 * screen's images are loaded while it is shown, and their fields are nulled when it is left.
 * Static helpers draw wrapped text and text with a one-pixel outline.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuCanvas extends Canvas implements Runnable {

    /**
     * Loop flag for run. Clearing it ends the frame loop, which then releases the game view and
     * shuts the midlet down.
     */
    public boolean running;
    /**
     * Target frame length in milliseconds. At 80 a frame lasts at least 80 ms, about 12.5 frames
     * per second.
     */
    public static int frameDelay = 80;
    public int screenState;
    /**
     * Its meaning depends on the state: a fade countdown in -3 and -2, a blink counter in -1, and
     * a 0/1 value set by left/right keys in help.
     */
    public int stateTimer;
    private int menuIndex;
    /**
     * Sideways step for snowflakes. drawSnow flips its sign once per active flake, so flakes
     * jitter by 2 pixels.
     */
    public int snowDrift = 2;
    /**
     * Pool of 30 flakes. Each row holds {active flag, x, y, sprite type 0..7}.
     */
    private int[][] snowflakes = new int[30][4];
    private GameController gameView;
    private Myzx midlet;
    public Image nineLogoImage;
    public Image logoImage;
    private Image coverImage;
    private Image anyKeyImage;
    public Image[] helpImages = new Image[2];
    public Image aboutImage;
    public Image[] buttonImages = new Image[2];
    public Image selectImage;
    public String[] pauseMenuItems = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u5173\u4e8e\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
    public String[] mainMenuItems = new String[]{"\u65b0\u7684\u6e38\u620f", "\u8f7d\u5165\u6e38\u620f", "\u5173\u4e8e\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
    public Image spareImage1;
    public Image spareImage2;
    public static int frameCount;
    public static final Font gameFont;
    public static final short lineHeight;
    private static final short baselinePosition;
    public static final short textCenterOffset;

    /**
     * Order matters here: the controller and splash images must exist, and the state must be -3
     * with timer 255, before startThread runs the first frame.
     */
    public GameMenuCanvas(Myzx midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.gameView = new GameController(this);
        this.gameView.initSettings();
        this.loadImages();
        this.screenState = -3;
        this.stateTimer = 255;
        this.startThread();
    }

    private void loadImages() {
        try {
            this.logoImage = Image.createImage("/res/SS/logo.png");
            this.nineLogoImage = Image.createImage("/res/SS/nineLogo.png");
            this.coverImage = Image.createImage("/res/SS/fengmian.png");
            this.anyKeyImage = Image.createImage("/res/SS/renyijian.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void startThread() {
        this.running = true;
        (new Thread(this)).start();
    }

    public final void paint(Graphics graphics) {
        // Every frame starts from a black screen. States that draw nothing (2, 3) therefore show
        // black.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 220);
        switch (this.screenState) {
            case -3:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 220);
                // Centers the image: >> binds looser than -, so a 100-pixel-wide logo gets x =
                // (176 - 100) >> 1 = 38. Anchor 20 is TOP|LEFT.
                graphics.drawImage(this.nineLogoImage, 176 - this.nineLogoImage.getWidth() >> 1, 220 - this.nineLogoImage.getHeight() >> 1, 20);
                return;
            case -2:
                // The move from the logo to the cover happens here in paint, not in updateState.
                // updateState only counts stateTimer down by 20 per frame, so 255 reaches -5 after
                // 13 frames.
                if (this.stateTimer <= 0) {
                    this.screenState = -1;
                } else {
                    graphics.drawImage(this.logoImage, 0, 65, 20);
                }

                return;
            case -1:
                this.releaseLogoImages();
                graphics.drawImage(this.coverImage, 88, 27, 17);
                // stateTimer rises by one each update in state -1, so the prompt is drawn on every
                // other frame and blinks.
                if (this.stateTimer % 2 == 0) {
                    graphics.drawImage(this.anyKeyImage, 51, 180, 20);
                }
                break;
            case 0:
                this.loadMenuImages();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(16777215);

                for (int i = 0; i < this.mainMenuItems.length; ++i) {
                    graphics.drawString(this.mainMenuItems[i], 65, 50 + i * 21, 20);
                }

                // The selector is drawn in two halves cut from one sprite, at x 35 and x 118,
                // around the chosen row. Rows sit 21 pixels apart starting at y 50, so menuIndex 2
                // puts the selector at y 90.
                GameUtils.drawImageRegion(graphics, this.selectImage, 4, 4, 25, 18, 0, 35, this.menuIndex * 21 + 48, 20);
                GameUtils.drawImageRegion(graphics, this.selectImage, 33, 4, 24, 18, 0, 118, this.menuIndex * 21 + 48, 20);
                this.drawSnow(graphics);
                return;
            case 1:
                this.gameView.render(graphics);
                return;
            case 2:
            default:
                return;
            case 3:
                return;
            case 4:
                this.loadAboutImages();
                this.drawAboutScreen(graphics);
                return;
            case 5:
                this.loadHelpImages();
                this.drawHelpScreen(graphics);
                return;
        }

    }

    /**
     * Called on every paint while help is shown. releaseHelpImages drops the references when help
     * is left with key -7.
     */
    public final void loadHelpImages() {
        try {
            this.buttonImages[1] = ImageCache.loadImage("/res/button_5.png");
            ImageCache.loadImage("/res/SS/jiantou.png");

            for (int i = 0; i < this.helpImages.length; ++i) {
                this.helpImages[i] = Image.createImage("/res/SS/help" + (i + 1) + ".png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public final void releaseHelpImages() {
        for (int i = 0; i < this.helpImages.length; ++i) {
            this.helpImages[i] = null;
        }

        this.buttonImages[1] = null;
    }

    public final void loadAboutImages() {
        this.buttonImages[1] = ImageCache.loadImage("/res/button_5.png");
        this.aboutImage = ImageCache.loadImage("/res/SS/about.png");
    }

    /**
     * Unlike releaseHelpImages, this also empties ImageCache.
     */
    public final void releaseAboutImages() {
        this.buttonImages[1] = null;
        this.aboutImage = null;
        ImageCache.clearCache();
    }

    public final void loadMenuImages() {
        ImageCache.loadImage("/res/SS/menuBg.png");
        ImageCache.loadImage("/res/SS/menuBgTop.png");
        this.selectImage = ImageCache.loadImage("/res/SS/xuanze.png");
    }

    public final void releaseMenuImages() {
        this.selectImage = null;
    }

    public final void drawHelpScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(16777215);
        graphics.drawString("\u5e2e\u52a9", 73, 7, 20);
        // frameCount is shared with the frame loop, which increments it. Zeroing it here means the
        // help text is always drawn with a vertical offset of 0.
        frameCount = 0;
        graphics.setColor(16777215);
        // Text box is x 20, y 30, 136 by 160. Anchor 17 (TOP|HCENTER) centers each line at x 88.
        // Each '&' starts a new line.
        drawWrappedText(graphics, "2468\u952e/\u5bfc\u822a\u952e\uff1a\u89d2\u8272\u884c\u8d70&5\u952e/OK\u952e&9\u952e:\u89d2\u8272\u6280\u80fd(\u6ee1\u6012\u4f7f\u7528)&\u53f3\u8f6f\u952e:\u83dc\u5355/\u8fd4\u56de", frameCount, 20, 30, 136, 160, 17, 16777215);
        graphics.drawString("\u9000\u51fa", 146, 200, 20);
    }

    public final void drawAboutScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawImage(this.aboutImage, 0, 0, 20);
        graphics.setColor(16777215);
        graphics.drawString("\u5173\u4e8e", 73, 10, 20);
        graphics.drawString("\u9000\u51fa", 146, 200, 20);
    }

    /**
     * Each active flake is drawn and then moved in the same call, so snow moves only while a
     * screen that calls this is painted. A flake falls 10 pixels per frame: it starts at y 0 and
     * is drawn at y 0 through 320 (33 frames). Once y passes 320 its slot is freed, with y reset
     * to 0, for spawnSnowflake to reuse.
     */
    public final void drawSnow(Graphics graphics) {
        for (int i = 0; i < this.snowflakes.length; ++i) {
            if (this.snowflakes[i][0] == 1) {
                int[] rect = this.getSnowSourceRect(this.snowflakes[i][3]);
                Image image = ImageCache.loadImage("/res/SS/snow.png");
                GameUtils.drawImageRegion(graphics, image, rect[0], rect[1], rect[2], rect[3], 0, this.snowflakes[i][1], this.snowflakes[i][2], 20);
                this.snowflakes[i][2] += 10;
                this.snowDrift = -this.snowDrift;
                this.snowflakes[i][1] += this.snowDrift;
                if (this.snowflakes[i][2] > 320) {
                    this.snowflakes[i][2] = 0;
                    this.snowflakes[i][0] = 0;
                }
            }
        }

    }

    /**
     * Picks a sprite cell in snow.png. Types 6 and 7 are 10x12 cells at x 30. Types 0 to 5 are 8x9
     * cells laid out three per row. For example, type 4 gives x = 9 * 1 = 9 and y = 2 + 16 * 1 =
     * 18.
     */
    private int[] getSnowSourceRect(int type) {
        int[] rect = new int[4];
        if (type == 6) {
            rect[0] = 30;
            rect[1] = 0;
            rect[2] = 10;
            rect[3] = 12;
        } else if (type == 7) {
            rect[0] = 30;
            rect[1] = 15;
            rect[2] = 10;
            rect[3] = 12;
        } else {
            rect[0] = 9 * (type % 3);
            rect[1] = 2 + 16 * (type / 3);
            rect[2] = 8;
            rect[3] = 9;
        }

        return rect;
    }

    /**
     * Passes outlineColor -1, so the lines are drawn plainly in white.
     */
    public static final int drawWrappedText(Graphics graphics, String text, int yOffset, int x, int y, int width, int height, int anchor, int color) {
        return drawWrappedTextColored(graphics, text, yOffset, x, y, width, height, anchor, color, -1);
    }

    // '&' forces a line break; other lines wrap once they exceed the given width.
    public static final int drawWrappedTextColored(Graphics graphics, String text, int yOffset, int x, int y, int width, int height, int anchor, int color, int outlineColor) {
        // lineWidth sums the widths of the characters in the current line. lineStart marks where
        // that line begins in text.
        String line = null;
        int lineWidth = 0;
        int drawX = x;
        int drawY = y;
        int maxWidth = width;
        int lastY = 0;
        int lineStart = 0;
        int length = text.length();

        for (int index = 0; index < length; ++index) {
            lineWidth += graphics.getFont().charWidth(text.charAt(index));
            if (text.charAt(index) == '&') {
                // The '&' itself is left out of the line, and the next line starts just after it.
                line = text.substring(lineStart, index - 1 + 1);
                lineStart = index + 1;
                lineWidth = 0;
            } else if (lineWidth > maxWidth) {
                // Steps back so the character that overflowed is read again by the next loop pass
                // and becomes the first character of the next line. For example, with width 136, a
                // character that pushes the sum from 130 to 142 moves to the next line.
                --index;
                line = text.substring(lineStart, index + 1);
                lineWidth = 0;
                lineStart = index + 1;
            } else if (index == text.length() - 1) {
                line = text.substring(lineStart, index + 1);
                lineWidth = 0;
            }

            if (line != null) {
                // Each line is clipped to the text box, and the clip is reset to the full 176x220
                // screen after drawing.
                graphics.setClip(x, y, width, height);
                // Anchor 17 is TOP|HCENTER and 65 is BASELINE|HCENTER. Both center x in the box;
                // 65 also puts drawY at the bottom of the box.
                switch (anchor) {
                    case 17:
                        drawX = x + (width >> 1);
                        break;
                    case 65:
                        drawX = x + (width >> 1);
                        drawY = y + height;
                }

                // With outlineColor -1 the line is drawn in white. Otherwise drawOutlinedString
                // uses color and outlineColor.
                if (outlineColor == -1) {
                    graphics.setColor(16777215);
                    graphics.drawString(line, drawX, drawY + yOffset, anchor);
                } else {
                    drawOutlinedString(graphics, line, drawX, drawY + yOffset, anchor, color, outlineColor);
                }

                // Each line moves down by the font height plus 2 pixels. The return value is the
                // total height used: with a 14-pixel font, three lines give 48.
                lastY = drawY += graphics.getFont().getHeight() + 2;
                line = null;
                graphics.setClip(0, 0, 176, 220);
            }
        }

        return lastY - y;
    }

    /**
     * Restores the caller's color when done, so callers can rely on it being unchanged.
     */
    public static final void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor) {
        int previousColor = graphics.getColor();
        // For BASELINE|HCENTER, this shift turns y into the vertical middle of the text line
        // instead of its baseline.
        if (anchor == 65) {
            y += textCenterOffset;
        }

        // The four copies offset by one pixel form an outline, and the main text is drawn on top
        // of them.
        if (outlineColor != -1) {
            graphics.setColor(outlineColor);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }

        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(previousColor);
    }

    /**
     * Starts at most one flake per call, in the first free slot. It does nothing when all 30 are
     * active. y is not set here because drawSnow leaves it at 0 when it frees a slot.
     */
    public final void spawnSnowflake() {
        for (int i = 0; i < this.snowflakes.length; ++i) {
            if (this.snowflakes[i][0] == 0) {
                this.snowflakes[i][1] = GameUtils.randomInt(0, 239);
                this.snowflakes[i][3] = GameUtils.randomInt(0, 7);
                this.snowflakes[i][0] = 1;
                return;
            }
        }

    }

    public final void run() {
        long startTime = 0L;
        long endTime = 0L;

        while (this.running) {
            startTime = System.currentTimeMillis();
            // frameCount is static and grows by one every frame, whatever the state.
            ++frameCount;
            this.updateState();
            this.repaint();
            // serviceRepaints blocks until paint has finished, so the measured time includes
            // drawing.
            this.serviceRepaints();
            endTime = System.currentTimeMillis();
            // Sleeps only for what is left of the frame. A 30 ms frame sleeps 50 ms, and a frame
            // over 80 ms does not sleep at all.
            if (endTime - startTime < frameDelay) {
                try {
                    Thread.sleep(frameDelay - (endTime - startTime));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs only after running becomes false, which happens when Exit is chosen from the menu.
        this.gameView.releaseResources();
        this.midlet.shutdown();
    }

    public final void updateState() {
        switch (this.screenState) {
            case -3:
                // Fades for 13 frames (255 down to -5), then moves to the logo state with the
                // timer reset.
                this.stateTimer -= 20;
                if (this.stateTimer <= 0) {
                    this.nineLogoImage = null;
                    this.screenState = -2;
                    this.stateTimer = 255;
                }
                break;
            case -2:
                this.stateTimer -= 20;
                this.spawnSnowflake();
                break;
            case -1:
                ++this.stateTimer;
                break;
            case 0:
                // Runs every menu frame. It keeps the logo images released and stateTimer at 0,
                // and starts at most one new snowflake.
                this.releaseLogoImages();
                this.stateTimer = 0;
                this.spawnSnowflake();
                break;
            case 1:
                this.gameView.update();
                break;
            case 2:
            default:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                this.snowDrift = -this.snowDrift;
                break;
            case 6:
                break;
            case 7:
        }

    }

    /**
     * Maps number keys to the negative codes used below, so each state handles a single set of
     * codes.
     */
    public final void keyPressed(int keyCode) {
        // Number keys 2/8/4/6/5 act as up/down/left/right/fire.
        if (keyCode == 50) {
            keyCode = -1;
        } else if (keyCode == 56) {
            keyCode = -2;
        } else if (keyCode == 52) {
            keyCode = -3;
        } else if (keyCode == 54) {
            keyCode = -4;
        } else if (keyCode == 53) {
            keyCode = -5;
        }

        switch (this.screenState) {
            case -2:
                switch (keyCode) {
                    // -7 skips the logo. Any other key is ignored, and the countdown continues.
                    case -7:
                        this.screenState = -1;
                        return;
                    case -6:
                        return;
                    default:
                        return;
                }
            case -1:
                // 42 is the '*' key code. It is recorded in Myzx before the cover is left, and any
                // key leaves the cover.
                if (keyCode == 42) {
                    Myzx.starPressed = true;
                }

                // Drops the cover images before the menu starts, and the menu always opens on its
                // first item.
                this.coverImage = null;
                this.logoImage = null;
                this.anyKeyImage = null;
                this.screenState = 0;
                this.menuIndex = 0;
                return;
            case 0:
                switch (keyCode) {
                    // Index 0 starts a new game and 1 loads a saved game; both empty ImageCache
                    // first. Index 2 opens about and 3 opens help. Index 4 sets state 7 and stops
                    // the loop, which shuts the app down.
                    case -5:
                        if (this.menuIndex == 0) {
                            ImageCache.clearCache();
                            this.screenState = 1;
                            this.gameView.startNewGame();
                        } else if (this.menuIndex == 1) {
                            ImageCache.clearCache();
                            this.screenState = 1;
                            this.gameView.startSavedGame();
                        } else if (this.menuIndex == 2) {
                            this.screenState = 4;
                        } else if (this.menuIndex == 3) {
                            this.screenState = 5;
                        } else if (this.menuIndex == 4) {
                            this.screenState = 7;
                            this.running = false;
                        }

                        // Runs for every index, so the selector image is released whichever item
                        // was chosen.
                        this.releaseMenuImages();
                        return;
                    case -4:
                    case -3:
                    default:
                        return;
                    case -2:
                        // Moves down with wrap-around: from 4 it goes to 0.
                        this.menuIndex = ++this.menuIndex > 4 ? 0 : this.menuIndex;
                        return;
                    case -1:
                        // Moves up with wrap-around: from 0 it goes to 4.
                        this.menuIndex = --this.menuIndex < 0 ? 4 : this.menuIndex;
                        return;
                }
            case 1:
                // During play every key goes to the controller. The case then falls through to
                // return.
                this.gameView.onKeyPressed(keyCode);
            case 2:
            default:
                return;
            case 3:
                return;
            case 4:
                switch (keyCode) {
                    case -7:
                        this.screenState = 0;
                        this.releaseAboutImages();
                    default:
                        return;
                }
            case 5:
                switch (keyCode) {
                    case -7:
                        this.screenState = 0;
                        this.releaseHelpImages();
                        return;
                    case -6:
                    default:
                        return;
                    case -5:
                        return;
                    case -4:
                        // Left and right set stateTimer to 0 or 1 while help is shown.
                        this.stateTimer = 1;
                        return;
                    case -3:
                        this.stateTimer = 0;
                        return;
                }
            case 6:
        }
    }

    public final void keyReleased(int keyCode) {
        if (this.screenState == 1) {
            this.gameView.onKeyReleased(keyCode);
        }

    }

    /**
     * Pauses the game only while it is in play. The title and menu states have nothing to pause.
     */
    public final void pauseGameView() {
        if (this.screenState == 1) {
            this.gameView.pause();
        }

    }

    public final void showNotify() {
    }

    public final void releaseLogoImages() {
        this.nineLogoImage = null;
        this.logoImage = null;
    }

    /**
     * Called when the canvas is hidden. Play pauses then, the same as in pauseGameView.
     */
    public final void hideNotify() {
        if (this.screenState == 1) {
            this.gameView.pause();
        }

    }

    static {
        gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // One pixel less than the font height. It feeds textCenterOffset.
        lineHeight = (short) (gameFont.getHeight() - 1);
        gameFont.stringWidth("\ufffd\ufffd");
        baselinePosition = (short) gameFont.getBaselinePosition();
        // Distance from the middle of a line to its baseline. For example, a 15-pixel font with
        // baseline 12 gives lineHeight 14 and offset 12 - 7 = 5.
        textCenterOffset = (short) (baselinePosition - (lineHeight >> 1));
    }
}
