import javax.microedition.lcdui.Graphics;

public final class Monster implements Renderable
{

    public Monster(int sceneIndex)
    {
        // Pairs of {x, y} per sceneIndex, where the animation is drawn; scene 1 is at 26, 215.
        positions = (new int[] {
            114, 200, 26, 215, 0, 160
        });
        // Any exception is only printed, so a failed load leaves animation and controller null. A
        // sceneIndex outside 0..2 fails in initLayout this way.
        try
        {
            this.sceneIndex = sceneIndex;
            if(stage == null)
                stage = Stage.instance;
            if(hero == null)
                hero = Hero.instance;
            // The image server is set up for the scene before it is passed to the animation
            // loader.
            initLayout();
            loadAnimation();
            controller = new Controller(animation, this);
            controller.setAnimation(0);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void loadAnimation() throws Exception
    {
        switch(sceneIndex)
        {
        case 0:
            animation = AnimationLoader.load("/hero/haishedonghua.anu", true, GameState.getInstance());
            return;

        case 1:
            animation = AnimationLoader.load("/hero/gate6-1.anu", true, GameState.getInstance());
            return;

        case 2:
            animation = AnimationLoader.load("/hero/gate6-2.anu", true, GameState.getInstance());
            return;

        default:
            return;
        }
    }

    public final void initLayout()
    {
        posX = positions[sceneIndex * 2];
        posY = positions[sceneIndex * 2 + 1];
        switch(sceneIndex)
        {
        case 0:
            GameState.init();
            return;

        case 1:
            GameState.init();
            return;

        case 2:
            GameState.init();
            return;

        default:
            return;
        }
    }

    public final int getPosX()
    {
        return posX;
    }

    public final int getPosY()
    {
        return posY;
    }

    public final byte getFacing()
    {
        return 0;
    }

    public final void move(int i, int j)
    {
    }

    /**
     * Runs at the animation's end: scene 0 puts the level into phase 2 and scenes 1 and 2 into
     * phase 1; other indexes do nothing.
     */
    public final void onAnimationEnd()
    {
        switch(sceneIndex)
        {
        case 0:
            GameUtils.startTransition();
            Stage.phase = 2;
            hero.resetState();
            return;

        case 1:
            GameUtils.startTransition();
            Stage.phase = 1;
            hero.resetState();
            return;

        case 2:
            GameUtils.startTransition();
            Stage.phase = 1;
            hero.resetState();
            return;

        default:
            return;
        }
    }

    public final void reset()
    {
        controller.setFrame(0);
    }

    public final void paint(Graphics g)
    {
        controller.paint(g);
    }

    /**
     * Plays the animation once; its end calls onAnimationEnd.
     */
    public final void update()
    {
        controller.loopFrame = -1;
        controller.advance();
    }

    public Animation animation;
    public AnimationPlayer controller;
    public Stage stage;
    public Hero hero;
    public int posX;
    public int posY;
    public int sceneIndex = 0;
    public int positions[];
    public int bgmId;
}
