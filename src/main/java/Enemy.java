import javax.microedition.lcdui.Graphics;

/**
 * A sprite the hero fights. state 0 is placed or entering (GameController moves it), 1 is fighting
 * (update runs its AI), 2 is dead; 5 parks it and 6 restarts it. mode is its animation: 0 stand,
 * 1 walk, 2 attack, 3 knock-down, 4 hurt, 5 death.
 */
public final class Enemy implements Renderable {
    public Animation animation;
    public AnimationPlayer controller;
    public int kind;
    public int posX;
    public int posY;
    public int state;
    public byte mode;
    public int hp;
    public int maxHp;
    public int speed;
    /** True while it faces and moves toward +x; its art faces -x. */
    public boolean facingRight;
    /** What the view's scrolling has added to posX. */
    public int offsetX;
    /** Ticks before it may attack again. */
    public int waitTimer;
    public int energyCost;
    public int energyCostAlt;
    /** Set while it holds the hero and the key prompt runs. */
    public boolean grabbing;

    public Enemy(int kind, int x, int y) {
        this(kind, x, y, null);
    }

    private Enemy(int kind, int x, int y, Animation shared) {
        this.kind = kind;
        this.posX = x;
        this.posY = y;
        this.animation = shared;
        if (shared == null) {
            try {
                this.animation = AnimationLoader.load("/npc/npc" + kind + ".anu", true, GameState.getInstance());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.controller = new Controller(this.animation, this);
        // Kind 7 is level 3's boss: it stays where it is and reaches far.
        this.maxHp = kind == 7 ? 1000 : 300 + 100 * kind;
        this.speed = kind == 7 ? 0 : 2;
        this.energyCost = 5 + 3 * kind;
        this.energyCostAlt = this.energyCost;
        this.setState(0);
    }

    /**
     * A new sprite of the same kind and place that shares this one's Animation.
     */
    public final Enemy copy() {
        return new Enemy(this.kind, this.posX, this.posY, this.animation);
    }

    /**
     * States 0 and 6 bring it back with full hp, standing; 6 also enters at the right edge.
     */
    public final void setState(int state) {
        this.state = state;
        if (state == 0 || state == 6) {
            this.hp = this.maxHp;
            this.grabbing = false;
            this.waitTimer = 0;
            this.setMode((byte) 0);
            if (state == 6) {
                this.posX = 186;
                this.posY = Hero.instance.posY;
            }
        }
    }

    public final void setMode(byte mode) {
        this.mode = mode;
        this.controller.setAnimation(mode);
    }

    /**
     * A standing sprite starts walking.
     */
    public final void reset() {
        if (this.mode == 0) {
            this.setMode((byte) 1);
        }
    }

    /**
     * Places it and starts its fight.
     */
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.offsetX = 0;
        this.state = 1;
    }

    /**
     * While fighting it turns to the hero and walks up, attacks when level and close, and dies at
     * hp 0. A grab holds until the key prompt is answered: the right key (or level 3's wrong one)
     * lets go, another wrong key prompts again.
     */
    public final void update() {
        if (this.state != 1) {
            return;
        }
        Hero hero = Hero.instance;
        if (this.hp <= 0 && this.mode != 5) {
            this.grabbing = false;
            this.setMode((byte) 5);
        } else if (this.mode == 0 || this.mode == 1) {
            int dx = hero.posX - this.posX;
            int dy = hero.posY - this.posY;
            this.facingRight = dx > 0;
            if (--this.waitTimer <= 0 && Math.abs(dx) <= (this.kind == 7 ? 200 : 36) && Math.abs(dy) < 6) {
                this.setMode((byte) 2);
                this.waitTimer = 30;
            } else {
                if (this.mode == 0) {
                    this.setMode((byte) 1);
                }
                if (Math.abs(dx) > 30) {
                    this.posX += dx > 0 ? this.speed : -this.speed;
                }
                if (dy != 0) {
                    this.posY += dy > 0 ? 1 : -1;
                }
            }
        } else if (this.grabbing && !GameController.instance.promptActive) {
            GameController game = GameController.instance;
            if (game.releaseCount == 0) {
                game.randomKey = GameUtils.randomInt(1, 9);
                game.loadButtonImages();
                game.promptActive = true;
            } else {
                game.releaseCount = 0;
                this.grabbing = false;
                this.setMode((byte) 1);
                if (hero.state == 13) {
                    hero.setState((byte) 6);
                }
            }
        }
        this.controller.loopFrame = this.mode <= 1 ? 0 : -1;
        this.controller.advance();
    }

    /**
     * True while the attacker's attack frame has a marker over the hero's body.
     */
    public final boolean canHit(Enemy attacker) {
        Hero hero = Hero.instance;
        for (int i = attacker.controller.countMarkers() - 1; i >= 0; i--) {
            int[] box = attacker.controller.getMarker(i);
            if (GameUtils.rectsOverlap(box[0] + attacker.posX, box[1] + attacker.posY, box[2], box[3], hero.posX - 8, hero.posY - 40, 16, 40)) {
                return true;
            }
        }
        return false;
    }

    public final void render(Graphics g) {
        if (this.state == 0 || this.state == 1) {
            this.controller.paint(g);
        }
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }

    public final byte getFacing() {
        return (byte) (this.facingRight ? 1 : 0);
    }

    public final void move(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
    }

    /**
     * The end of an animation: death leaves it dead, a held grab stays, the rest walk again.
     */
    public final void onAnimationEnd() {
        if (this.mode == 5) {
            this.state = 2;
        } else if (!this.grabbing) {
            this.setMode((byte) 1);
        }
    }
}
