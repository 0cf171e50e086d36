import javax.microedition.lcdui.Graphics;

public final class Stage implements Drawable
{

    public Stage(int stageIndex)
    {
        // Pairs of {width, height} per stageIndex; stage 1 is 26 x 215.
        positions = (new int[] {
            114, 200, 26, 215, 0, 160
        });
        // Any exception is only printed, so a failed load leaves animation and controller null. A
        // stageIndex outside 0..2 fails in initLayout this way.
        try
        {
            this.stageIndex = stageIndex;
            if(gameData == null)
                gameData = GameConfig.instance;
            if(purchaseState == null)
                purchaseState = PurchaseState.instance;
            // LevelData is set up for the stage before its resources are passed to the animation
            // loader.
            initLayout();
            loadAnimation();
            controller = new Controller(animation, this);
            controller.setAction(0);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void loadAnimation() throws Exception
    {
        switch(stageIndex)
        {
        case 0:
            animation = AnimationLoader.load("/hero/haishedonghua.anu", true, LevelData.getResources());
            return;

        case 1:
            animation = AnimationLoader.load("/hero/gate6-1.anu", true, LevelData.getResources());
            return;

        case 2:
            animation = AnimationLoader.load("/hero/gate6-2.anu", true, LevelData.getResources());
            return;

        default:
            return;
        }
    }

    public final void initLayout()
    {
        width = positions[stageIndex * 2];
        height = positions[stageIndex * 2 + 1];
        switch(stageIndex)
        {
        case 0:
            LevelData.initFirstStage();
            return;

        case 1:
            LevelData.initSecondStage();
            return;

        case 2:
            LevelData.initThirdStage();
            return;

        default:
            return;
        }
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public final byte getLayer()
    {
        return 0;
    }

    public final void onSizeChanged(int i, int j)
    {
    }

    /**
     * Stage 0 leaves scene mode 2 and stages 1 and 2 leave mode 1; other indexes do nothing.
     */
    public final void release()
    {
        switch(stageIndex)
        {
        case 0:
            DrawUtil.resetState();
            GameConfig.sceneMode = 2;
            purchaseState.refresh();
            return;

        case 1:
            DrawUtil.resetState();
            GameConfig.sceneMode = 1;
            purchaseState.refresh();
            return;

        case 2:
            DrawUtil.resetState();
            GameConfig.sceneMode = 1;
            purchaseState.refresh();
            return;

        default:
            return;
        }
    }

    public final void reset()
    {
        // Places the index before the first frame, then advances once.
        controller.frameIndex = -1;
        controller.nextFrame();
    }

    public final void paint(Graphics g)
    {
        controller.paint(g);
    }

    public Animation animation;
    public Renderer controller;
    public GameConfig gameData;
    public PurchaseState purchaseState;
    public int width;
    public int height;
    public int stageIndex = 0;
    public int positions[];
}
