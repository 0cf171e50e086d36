/*
 * Runs the title screens (logo fade, splash, cover, main menu, about and help), and while in game
 * it passes painting, ticks and keys to GameController. The constructor starts a thread whose loop
 * runs updateState, repaints, and waits for the paint to finish. It then sleeps out the rest of
 * frameDelay, and once running is false it releases the controller's resources and shuts the owner
 * down. screenState picks the behaviour of paint, updateState and keyPressed. setScreen clears
 * ImageCache on every switch, so each screen's paint reloads its own images. fadeValue is shared
 * and means something different on each screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * The run loop goes on while this is true; choosing the exit row clears it, which ends the
	 * loop and shuts the owner down.
	 */
	public boolean running;
	/**
	 * Target milliseconds per frame; run sleeps only for whatever part of it a tick did not use.
	 */
	public static int frameDelay = 80;

	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final short lineHeight = (short)(font.getHeight() - 1);

    static {
        // The results of these calls are discarded; they run once, when the class loads.
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        font.stringWidth("\ufffd\ufffd");
    }

    private static final short baseline = (short)font.getBaselinePosition();
    
    private GameController menu;
    private Myzx owner;
    
	public Image logoImage;
	public Image splashLogo;
	private Image coverImage;
	private Image payImage;
	/**
	 * Holds one of the SCREEN_ constants and is changed through setScreen.
	 */
	private int screenState;
	// Fade counter on the logo screens, current page on the help screen
	public int fadeValue;
	/**
	 * Selected menu row from 0 to 4; it wraps at both ends and moves the selection marker down 21
	 * pixels per row.
	 */
	private int menuIndex;
	/**
	 * Shared by snow and help: its sign is flipped once per live snowflake per frame and once per
	 * help tick.
	 */
	public int swingOffset = 2;
	/**
	 * Thirty slots of {active flag, x, y, kind}; spawnSnow fills them and drawSnow moves and
	 * retires them.
	 */
	private int[][] snowflakes = new int[30][4];
	
	public Image menuImage, menuBgImage, arrowImage;
	public Image[] buttonImages = new Image[2], helpImages = new Image[2];
	public Image selectImage;
	public Image bigMenuTopImage;
	public Image hintImage, frameImage;

	/**
	 * Source rectangles {x, y, width, height} in the arrow image; drawHelp uses the one for the
	 * current page, then always the second one.
	 */
	private static final int[][] snowRects = new int[][] { { 10, 0, 6, 10 }, {
			16, 0, 7, 10 } };

	public GameCanvas(Myzx owner) {
		this.owner = owner;
		setFullScreenMode(true);
		this.menu = new GameController(Myzx.menuCanvas);
		GameController.instance.initSettings();
		loadLogos();
		// The logo screen starts fully faded in at 255, and the thread is started last so that
		// every field is set before the first tick.
		setScreen(SCREEN_GOGLOGO);
		fadeValue = 255;
		startThread();
	}
	
	
	/**
	 * An IOException is only printed, which leaves the failing image and every image after it
	 * null.
	 */
	private void loadLogos() {
        try {
        	this.splashLogo = Image.createImage("/res/SS/logo.png");
            this.logoImage = Image.createImage("/res/SS/nineLogo.png");
            this.coverImage = Image.createImage("/res/SS/fengmian.png");
            this.bigMenuTopImage = Image.createImage("/res/SS/bigmenutop.png");
            this.payImage = Image.createImage("/res/SS/renyijian.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

	private void startThread() {
		this.running = true;
		new Thread(this).start();
	}

	public final void paint(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		switch (this.screenState) {
		case SCREEN_GOGLOGO:
			g.setColor(0x00ffffff);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// Subtraction binds tighter than >>, so this centers the image: a logo 100 wide gives
			// (240 - 100) >> 1 = 70.
			g.drawImage(logoImage, SCREEN_WIDTH - logoImage.getWidth() >> 1, SCREEN_HEIGHT - logoImage.getHeight() >> 1, 20);
			return;
		case SCREEN_SPLASH:
			// The splash-to-cover switch happens here in paint, after updateState has taken
			// fadeValue to zero or below.
			if(fadeValue <= 0) {
				setScreen(SCREEN_COVER);
				return;
			}
			g.drawImage(splashLogo, 0, (SCREEN_HEIGHT - 90) / 2, 20);
			return;
		case SCREEN_COVER:
			clearLogos();
			Image bg = ImageCache.loadImage("/res/SS/bg.png");
			GameUtils.fillImage(g, bg, 0, 0, 240, 320, true);
			drawSnow(g);
			GameUtils.fillImage(g, coverImage, 0, 50, 240, 320, true);
			g.drawImage(bigMenuTopImage, -10, 283, 20);
			// fadeValue goes up by one each tick on the cover, so this image blinks, showing on
			// even ticks.
			if(fadeValue % 2 == 0) {
				g.drawImage(payImage, 83, 285, 20);
			}
			return;
		case SCREEN_MENU:
			loadMenuImages();
			g.setColor(0);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.drawImage(menuBgImage, 60, 75, 20);
			// Labels are 52x13 cuts from the menu image at x 96, with rows at y 98, 119, 140, 161
			// and 182.
			GameUtils.drawImageRegion(g, menuImage, 104, 0, 52, 13, 0, 60+36, 90 + 8, 20);
			GameUtils.drawImageRegion(g, menuImage, 104, 13, 52, 13, 0, 60+36, 111 + 8, 20);
			GameUtils.drawImageRegion(g, menuImage, 0, 13, 52, 13, 0, 60+36, 132 + 8, 20);// about
			GameUtils.drawImageRegion(g, menuImage, 0, 26, 52, 13, 0, 60+36, 153 + 8, 20);// help
			GameUtils.drawImageRegion(g, menuImage, 104, 26, 52, 13, 0, 60+36, 174 + 8, 20);// exit
			// The markers sit left and right of the selected row at y 94 + 21 * menuIndex, so row
			// 2 gives y 136.
			GameUtils.drawImageRegion(g, selectImage, 4, 4, 25, 18, 0, 60+8, 86 + 8 + 21 * menuIndex, 20);
			GameUtils.drawImageRegion(g, selectImage, 33, 4, 24, 18, 0, 60+91, 86 + 8 + 21 * menuIndex, 20);
			drawSnow(g);
			return;
		case SCREEN_GAME:
			this.menu.render(g);
			return;
		case SCREEN_ABOUT:
			loadAboutImages();
			drawAbout(g);
			return;
		case SCREEN_HELP:
			loadHelpImages();
			drawHelp(g); 
			return;
		default:
			return;
		}
	}

    
	/**
	 * Help pages come from Image.createImage rather than the cache and are held until
	 * releaseHelpImages. An IOException stops the remaining pages from loading.
	 */
	public final void loadHelpImages() {
		try {
			buttonImages[1] = ImageCache.loadImage("/res/button_5.png");
			arrowImage = ImageCache.loadImage("/res/SS/jiantou.png");
			menuImage = ImageCache.loadImage("/res/SS/menu.png");
			for(int i = 0; i < helpImages.length; i++) {
				helpImages[i] = Image.createImage("/res/SS/help" + (i + 1) + ".png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void releaseHelpImages() {
		for(int i = 0; i < helpImages.length; i++) {
			helpImages[i] = null;
		}
		menuImage = null;
		buttonImages[1] = null;
		arrowImage = null;
	}
	
	public final void loadAboutImages() {
		menuImage = ImageCache.loadImage("/res/SS/menu.png");
		// The result is discarded; drawAbout fetches about.png again on each paint.
		ImageCache.loadImage("/res/SS/about.png");
		buttonImages[1] = ImageCache.loadImage("/res/button_5.png");
	}
	
	public final void releaseAboutImages() {
		buttonImages[1] = null;
		menuImage = null;
	}
	
	public final void loadMenuImages() {
		ImageCache.loadImage("/res/SS/bg.png");
		bigMenuTopImage = ImageCache.loadImage("/res/SS/bigmenutop.png");
		menuImage = ImageCache.loadImage("/res/SS/menu.png");
		menuBgImage = ImageCache.loadImage("/res/SS/menuBg.png");
		ImageCache.loadImage("/res/SS/menuBgTop.png");
		selectImage = ImageCache.loadImage("/res/SS/xuanze.png");
	}
	
	public final void releaseMenuImages() {
		bigMenuTopImage = null;
		menuImage = null;
		menuBgImage = null;
		selectImage = null;
	}
    
    
	public final void drawHelp(Graphics g) {
		GameUtils.drawImageRegion(g, this.menuImage, 0, 26, 52, 13, 0, 93, 17, 20);
		// fadeValue must be 0 or 1 here. The menu resets it to 0 on every tick, so help opens on
		// page 0.
		g.drawImage(this.helpImages[this.fadeValue], 28, 58, 20);
		// The two arrows move by opposite amounts as swingOffset flips each tick, so their gap
		// opens and closes by 4 pixels.
		GameUtils.drawImageRegion(g, this.arrowImage, 0, 0, 10, 10, 0, 97 + swingOffset, 290, 20);
		GameUtils.drawImageRegion(g, this.arrowImage, 0, 0, 10, 10, 2, 137 - swingOffset, 290, 20);
		GameUtils.drawImageRegion(g, this.arrowImage, snowRects[this.fadeValue][0], snowRects[this.fadeValue][1], snowRects[this.fadeValue][2], snowRects[this.fadeValue][3], 0, 110, 291, 20);
		GameUtils.drawImageRegion(g, this.arrowImage, snowRects[1][0], snowRects[1][1], snowRects[1][2], snowRects[1][3], 0, 128, 291, 20);
		GameUtils.drawImageRegion(g, this.arrowImage, 24, 0, 6, 10, 0, 119, 291, 20);
		g.drawImage(this.buttonImages[1], 191, 302, 20);
	}


	public final void drawAbout(Graphics g) {
		g.setColor(0);
		g.drawImage(ImageCache.loadImage("/res/SS/about.png"), 120, 160, 3);
		GameUtils.drawImageRegion(g, this.menuImage, 0, 13, 52, 13, 0, 93, 17, 20);
		g.drawImage(this.buttonImages[1], 191, 302, 20);
	}

	/**
	 * Flakes move inside paint, by 10 pixels per frame. A flake spawned at y 0 passes 320 after 33
	 * frames; it is then freed and its y reset, and its x is re-rolled on the next spawn.
	 */
	public final void drawSnow(Graphics g) {
		for (int i = 0; i < snowflakes.length; i++) {
			if (snowflakes[i][0] == 1) {
				int[] snowRect = snowRect(snowflakes[i][3]);
				GameUtils.drawImageRegion(g, ImageCache.loadImage("/res/SS/snow.png"), snowRect[0], snowRect[1], snowRect[2], snowRect[3], 0, snowflakes[i][1], snowflakes[i][2], 20);
				snowflakes[i][2] += 10;
				// The flip happens once per active flake, so each flake's drift direction depends
				// on how many flakes come before it.
				swingOffset = -swingOffset;
				snowflakes[i][1] += swingOffset;
				if (snowflakes[i][2] > SCREEN_HEIGHT) {
					snowflakes[i][0] = 0;
					snowflakes[i][2] = 0;
				}
			}
		}
	}

	/**
	 * Kinds 6 and 7 are fixed 10x12 cells at x 30. Other kinds index a 3-wide grid of 8x9 cells:
	 * kind 4 gives x 9 and y 18.
	 */
	private int[] snowRect(int kind) {
		int[] rect = new int[4];
		if (kind == 6) {
			rect[0] = 30;
			rect[1] = 0;
			rect[2] = 10;
			rect[3] = 12;
		} else if (kind == 7) {
			rect[0] = 30;
			rect[1] = 15;
			rect[2] = 10;
			rect[3] = 12;
		} else {
			rect[0] = (9 * (kind % 3));
			rect[1] = (2 + 16 * (kind / 3));
			rect[2] = 8;
			rect[3] = 9;
		}
		return rect;
	}


	/**
	 * Fills only the first free slot, so at most one flake starts per tick, and none start while
	 * all 30 are active.
	 */
	public final void spawnSnow() {
		for (int i = 0; i < snowflakes.length; i++) {
			if (snowflakes[i][0] == 0) {
				snowflakes[i][1] = GameUtils.randomInt(0, SCREEN_WIDTH - 1);//x
				snowflakes[i][3] = GameUtils.randomInt(0, 7);//kind
				snowflakes[i][0] = 1;
				return;
			}
		}
	}

	public final void run() {
		long startTime = 0, frameDuration = 0;
		while (running) {
			startTime = System.currentTimeMillis();
			updateState();
			repaint();
			// This blocks until paint returns, so the measured frame time includes drawing.
			serviceRepaints();
			frameDuration = System.currentTimeMillis() - startTime;
			if (frameDuration < frameDelay) {
				try {
					// Frames slower than frameDelay run back to back with no sleep.
					Thread.sleep(frameDelay - frameDuration);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		this.menu.releaseResources();
		owner.shutdown();
	}
	
	public final void updateState()
	{
		switch (screenState) {
		case SCREEN_GOGLOGO:
			// Dropping by 20 from 255 reaches zero or below on the 13th tick, which moves on to
			// the splash with a fresh 255.
			fadeValue -= 20;
			if(fadeValue <= 0) {
				logoImage = null;
				setScreen(SCREEN_SPLASH);
				fadeValue = MAX_PALLET;
			}
			break;
		case SCREEN_SPLASH:
			fadeValue -= 20;
			spawnSnow();
			return;
		case SCREEN_COVER:
			spawnSnow();
			fadeValue++;
			return;
		case SCREEN_MENU:
			// Resetting to 0 on each menu tick means help and the cover blink both start from
			// zero.
			clearLogos();
			fadeValue = 0;
			spawnSnow();
			return;
		case SCREEN_GAME:
			this.menu.update();
			return;
		case SCREEN_ABOUT:
			return;
		case SCREEN_HELP:
			this.swingOffset = (-this.swingOffset);
			return;
		}
	}
	
	/**
	 * Keypad 2, 8, 4, 6 and 5 are mapped to UP, DOWN, LEFT, RIGHT and FIRE (-1 to -5), so the
	 * switches below test only the negative codes.
	 */
	public final void keyPressed(int k)
	{
		if (k == KEY_NUM2) {
			k = UP;
		} else if (k == KEY_NUM8) {
			k = DOWN;
		} else if (k == KEY_NUM4) {
			k = LEFT;
		} else if (k == KEY_NUM6) {
			k = RIGHT;
		} else if (k == KEY_NUM5) {
			k = FIRE;
		}
		switch (screenState) {
		case SCREEN_SPLASH:
			switch (k) {
			case -7:
				setScreen(SCREEN_COVER);
				return;
			case -6:
				return;
			}
			return;
		case SCREEN_COVER:
			// Any key leaves the cover; the star key also sets Myzx.starPressed first.
			if (k == KEY_STAR) {
				Myzx.starPressed = true;
			}
			coverImage = null;
			splashLogo = null;
			setScreen(SCREEN_MENU);
			this.menuIndex = 0;
			return;
		case SCREEN_MENU:
			switch (k) {
			case -1:
				this.menuIndex -= 1;
				this.menuIndex = (this.menuIndex < 0 ? 4 : this.menuIndex);
				return;
			case -2:
				this.menuIndex += 1;
				this.menuIndex = (this.menuIndex > 4 ? 0
						: this.menuIndex);
				return;
			// Rows 0 and 1 start a new game or a saved one. Row 4 clears running, so the loop ends
			// after this frame.
			case -5:
				if (this.menuIndex == 0) {
					ImageCache.clearCache();
					setScreen(SCREEN_GAME);
					this.menu.startNewGame();
				} else if (this.menuIndex == 1) {
					ImageCache.clearCache();
					setScreen(SCREEN_GAME);
					this.menu.startSavedGame();
				} else if (this.menuIndex == 2) {
					setScreen(SCREEN_ABOUT);
				} else if (this.menuIndex == 3) {
					setScreen(SCREEN_HELP);
				} else if (this.menuIndex == 4) {
					setScreen(SCREEN_EXIT);
					this.running = false;
				}
				// Runs for every FIRE choice, after the new screen has been set.
				releaseMenuImages();
				return;
			}
			return;
		case SCREEN_GAME:
			this.menu.onKeyPressed(k);
			return;
		case SCREEN_TIMEATTACK:
			return;
		case SCREEN_ABOUT:
			switch (k) {
			case -7:
				setScreen(SCREEN_MENU);
				releaseAboutImages();
				break;
			}
			return;
		case SCREEN_HELP:
			switch (k) {
			case -7:
				setScreen(SCREEN_MENU);
				releaseHelpImages();
				break;
			// RIGHT shows help page 1 and LEFT shows page 0.
			case -4:
				this.fadeValue = 1;
				break;
			case -3:
				this.fadeValue = 0;
			}
			return;
		}
	}

	public final void keyReleased(int key)
	{
		if(screenState == SCREEN_GAME)
		{
			this.menu.onKeyReleased(key);
		}
	}
	
	/**
	 * Clearing the cache on each switch means images from the previous screen are dropped and the
	 * new screen reloads its own.
	 */
	public final void setScreen(int state)
	{
		ImageCache.clearCache();
		this.screenState = state;
	}

	public final void pauseGame()
	{
		if(screenState == SCREEN_GAME) {
			this.menu.pause();
		}
	}
	
	public final void showNotify()
	{
	}

	public final void hideNotify()
	{
		// The game pauses when the canvas is hidden, but only if a game screen is showing.
		if(screenState == SCREEN_GAME) {
			this.menu.pause();
		}
	}
	
	public final void clearLogos() {
        if (this.logoImage != null) {
            this.logoImage = null;
        }
        if (this.splashLogo != null) {
            this.splashLogo = null;
        }
    }

    /**
     * The value the splash fade starts from.
     */
    public static final int MAX_PALLET = 255;
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;
	/**
	 * The negative IDs are the title screens shown before the menu.
	 */
	public static final int SCREEN_GOGLOGO = -3;
	public static final int SCREEN_SPLASH = -2;
	public static final int SCREEN_COVER = -1;
	public static final int SCREEN_MENU = 0;
	public static final int SCREEN_GAME = 1;
	public static final int SCREEN_TIMEATTACK = 3;
	public static final int SCREEN_ABOUT = 4;
	public static final int SCREEN_HELP = 5;
	public static final int SCREEN_EXIT = 7;
	/**
	 * Layout uses this fixed 240x320 size, not the canvas's reported size.
	 */
	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;
}
