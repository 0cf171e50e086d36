/*
 * Player character kept as one static instance: the constructor loads the skill image and
 * animation, wraps the animation in a Controller, and every state change goes through setState,
 * which recomputes damage and hands the state to the controller. Each of updateAll, updateTutorial
 * and updateIdle runs one step: moving or clamping the hero, rerolling damage values, stepping the
 * skill effect and advancing the animation. onAnimationEnd picks the follow-up state from the
 * controller state and the hero state, covering attack chains, level ends and death. The rest
 * draws the hero, the falling skill columns, the HUD bars and digits, and tests attack boxes
 * against enemies.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero implements Renderable {

    public Animation animation;
    public AnimationPlayer stateMachine;
    public Stage stage;
    /**
     * Set by the constructor; most methods act on this static rather than on this, so with two
     * heroes built they would act on the latest one.
     */
    public static Hero instance;
    /**
     * State 5 is the rest state most paths return to, 0 and 1 move, 2 is entered at zero energy, 7
     * ends the level and 9 to 12 form the attack chain.
     */
    public byte state;
    public int posX;
    public int posY;
    public int hp;
    public int energy;
    public static boolean doubleDamage = false;
    public static boolean triggerFlag = false;
    public static boolean unusedFlagL = false;
    public static boolean unusedFlagM = false;
    public boolean isSecondForm;
    public boolean facingRight = true;
    /**
     * Consumed by onDeath for an in-place revive; drawHud shows two icons while it is set.
     */
    public boolean extraLife;
    public boolean movingUp;
    public boolean movingDown;
    public boolean movingLeft;
    public boolean movingRight;
    public int damage;
    public int baseDamage;
    public int secondFormDamage;
    public int skillDamage;
    /**
     * Per-column skill frame, 0 to 5; these 9-slot arrays allow at most 9 pairs in
     * LevelData.effectData.
     */
    public int[] frameIndex = new int[9];
    public int effectActive;
    public int effectFrames[] = new int[9];
    public int effectOffsets[] = new int[9];
    public boolean effectRunning;
    public int effectTimer;
    /**
     * When an attack animation ends in controller state 9, this lets the chain go on to the next
     * attack, and it is then cleared.
     */
    public boolean pendingSkill = false;
    public boolean hitConfirmed = false;

    public Hero() {
        try {
            instance = this;
            if (stage == null) {
                stage = Stage.instance;
            }
            reloadResources();
            loadAnimation();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Built after the try block so it exists even when loading fails; setState needs it, since
        // it calls stateMachine.setAnimation.
        stateMachine = new Controller(animation, this);
        setState((byte) 5);
    }

    public final void reloadResources() {
        loadSkillImage();
        GameState.init();
    }

    public final void resetState() {
        facingRight = true;
        movingUp = false;
        movingDown = false;
        movingLeft = false;
        movingRight = false;
        setState((byte) 5);
        // Spawn point by level. Level 0, level 2 phases 4 and 5 and level 3 phase 2 keep energy;
        // other phases of levels 2 and 3, and levels outside 0..7, leave position unchanged too.
        switch (GameController.instance.level) {
            default:
                break;

            case 0: // '\0'
                facingRight = true;
                posX = 65;
                posY = 130;
                break;

            case 1: // '\001'
                hp = 0;
                energy = 100;
                facingRight = true;
                posX = 55;
                posY = 120;
                break;

            case 2: // '\002'
                if (Stage.phase == 0) {
                    hp = 0;
                    energy = 100;
                    facingRight = true;
                    posX = 55;
                    posY = 120;
                } else if (Stage.phase == 4 || Stage.phase == 5) {
                    facingRight = true;
                    posX = 55;
                    posY = 120;
                }
                break;

            case 3: // '\003'
                if (Stage.phase == 0) {
                    hp = 0;
                    energy = 100;
                    facingRight = true;
                    posX = 49;
                    posY = 133;
                } else if (Stage.phase == 2) {
                    hp = 0;
                    facingRight = false;
                    posX = 200;
                    posY = 120;
                }
                break;

            case 4: // '\004'
                hp = 0;
                energy = 100;
                facingRight = true;
                posX = 49;
                posY = 120;
                break;

            case 5: // '\005'
                hp = 0;
                energy = 100;
                facingRight = true;
                posX = 130;
                posY = 120;
                break;

            case 6: // '\006'
            case 7: // '\007'
                hp = 0;
                energy = 100;
                facingRight = true;
                posX = 29;
                posY = 120;
                break;
        }
        // Rolls fresh damage values; damage itself only changes at the next setState.
        rollRandomStats();
    }

    public final void loadSkillImage() {
        ImageCache.loadImage("/hero/skill-baijianjuewu1.png");
    }

    public final void setState(byte state) {
        this.state = state;
        // Runs before the animation switch, reading the new state and the last rolled damage
        // values.
        updateDamage();
        stateMachine.setAnimation(state);
    }

    public final void loadAnimation() throws Exception {
        animation = AnimationLoader.load("/hero/zujue.anu", true, GameState.getInstance());
    }

    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }

    /**
     * 0 means facing right, 1 facing left.
     */
    public final byte getFacing() {
        if (!facingRight) {
            return 1;
        }
        return 0;
    }

    public final void move(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    public final void onAnimationEnd() {
        // Only controller states 9 and 151 act: in 9 the choice depends on input, energy and
        // pendingSkill, in 151 the states follow a fixed chain.
        switch (GameController.instance.state) {
            case 9: // '\t'
                switch (instance.state) {
                    case 0: // '\0'
                        // Moving states repeat while GameController.inputPending is set and drop
                        // back to rest otherwise.
                        if (!GameController.inputPending) {
                            instance.setState((byte) 5);
                        } else {
                            instance.setState((byte) 0);
                        }
                        break;

                    case 1: // '\001'
                        if (!GameController.inputPending) {
                            instance.setState((byte) 5);
                        } else {
                            instance.setState((byte) 1);
                        }
                        break;

                    case 2: // '\002'
                        onDeath();
                        break;

                    case 3: // '\003'
                        // States 3 and 4 recover through state 6 while energy remains, otherwise
                        // the hero dies; both return at once instead of breaking.
                        if (instance.energy > 0) {
                            setState((byte) 6);
                        } else {
                            onDeath();
                        }
                        return;

                  case 4: // '\004'
                        if (instance.energy > 0) {
                            instance.setState((byte) 6);
                        } else {
                            onDeath();
                        }
                        return;

                    case 6: // '\006'
                        instance.setState((byte) 5);
                        break;


                    case 7: // '\007'
                        // Level 7 is the last: finishing it shows the end screen, while lower
                        // levels increment level and switch the controller to state 150.
                        if (GameController.instance.level == 7) {
                            GameController.instance.finished = false;
                            GameController.instance.showEndScreen();
                        } else {
                            GameController.instance.level++;
                            GameController.instance.finished = false;
                            GameController.instance.state = 150;
                        }
                        break;

                    case 8: // '\b'
                        instance.setState((byte) 5);
                        break;


                    case 9: // '\t'
                        // Each link of the 9 to 12 chain needs pendingSkill set again, since every
                        // step clears it along with hitConfirmed; state 12 always ends the chain.
                        if (!instance.pendingSkill) {
                            instance.setState((byte) 5);
                            instance.hitConfirmed = false;
                        } else {
                            instance.setState((byte) 10);
                            instance.hitConfirmed = false;
                            instance.pendingSkill = false;
                        }
                        break;


                    case 10: // '\n'
                        if (!instance.pendingSkill) {
                            setState((byte) 5);
                            instance.hitConfirmed = false;
                        } else {
                            setState((byte) 11);
                            instance.hitConfirmed = false;
                            instance.pendingSkill = false;
                        }
                        break;

                    case 11: // '\013'
                        if (!instance.pendingSkill) {
                            setState((byte) 5);
                            instance.hitConfirmed = false;
                        } else {
                            setState((byte) 12);
                            instance.hitConfirmed = false;
                            instance.pendingSkill = false;
                        }
                        break;

                    case 12: // '\f'
                        setState((byte) 5);
                        instance.hitConfirmed = false;
                        instance.pendingSkill = false;
                        break;

                    case 14: // '\016'
                        setState((byte) 5);
                        break;

                    case 16: // '\020'
                        setState((byte) 5);
                        return;

                    case 13: // '\r'
                    case 15: // '\017'
                    default:
                        break;
                }
                break;

            case 151: // '\227'
                switch (instance.state) {
                    default:
                        break;

                    case 1: // '\001'
                        // A finished move here clears all directions and sets advancing before
                        // returning to rest.
                        instance.movingRight = false;
                        instance.movingLeft = false;
                        instance.movingDown = false;
                        instance.movingUp = false;
                        GameController.instance.advancing = true;
                        instance.setState((byte) 5);
                        break;

                    case 9: // '\t'
                        // In state 151 the attack chain runs 9 to 12 without input, and its end
                        // resets tabIndex to 0.
                        instance.setState((byte) 10);
                        break;

                    case 10: // '\n'
                        instance.setState((byte) 11);
                        break;

                    case 11: // '\013'
                        instance.setState((byte) 12);
                        break;

                    case 12: // '\f'
                        GameController.instance.tabIndex = 0;
                        instance.setState((byte) 5);
                        break;

                    case 13: // '\r'
                    case 14: // '\016'
                    case 15: // '\017'
                    case 16: // '\020'
                        break;
                }
                break;

            default:
                break;
        }
        return;
    }

    private void onDeath() {
        // An extra life revives in place with full energy and clears the controller's promptActive
        // and flashing flags.
        if (instance.extraLife) {
            instance.extraLife = false;
            instance.energy = 100;
            if (GameController.instance.level == 3) {
                posX = 49;
            }
            instance.setState((byte) 5);
            GameController.instance.promptActive = false;
            GameController.instance.flashing = false;
        } else {
            // Without one, a dialog is shown, the controller goes back to state 9 and the hero
            // still revives with full energy; on level 3 posX resets to 49, elsewhere it is only
            // kept from going negative.
            GameController.instance.showDialog("死亡复活", "尊敬的用户，您将选择死亡直接原地复活，满血满状态，让您无需要重复关卡的挑战，直达最终BOSS！", 2);
            GameController.instance.state = 9;
            instance.energy = 100;
            if (GameController.instance.level == 3) {
                instance.posX = 49;
            } else if (instance.posX < 0) {
                instance.posX = 0;
            }
            instance.setState((byte) 5);
        }
        return;
    }

    public final void renderHero(Graphics g) {
        if (effectActive == 1) {
            // Skill columns are drawn first so the hero sprite covers them.
            drawSkills(g);
        }
        stateMachine.paint(g);
    }

    /**
     * Damage is nonzero only in attack states 9 to 12. It uses secondFormDamage (100 to 199) in
     * second form and baseDamage (50 to 99) otherwise, and doubleDamage doubles it: 73 becomes 146.
     * It runs only from setState, so damage keeps the values rolled before the last state change.
     */
    public final void updateDamage() {
label0:
        {
            if (!doubleDamage) {
                if (state != 9 && state != 10 && state != 11 && state != 12) {
                    damage = 0;
                    break label0;
                }
                if (isSecondForm) {
                    damage = secondFormDamage;
                    break label0;
                }
                damage = baseDamage;
            } else {
                if (state != 9 && state != 10 && state != 11 && state != 12) {
                    damage = 0;
                    break label0;
                }
                if (isSecondForm) {
                    damage = secondFormDamage * 2;
                    break label0;
                }
                damage = baseDamage * 2;
            }
        }
    }

    /**
     * movingUp and movingDown change posY by 3 in state 1 and by 6 in state 0. movingLeft and
     * movingRight scroll the level instead, and setting both cancels the scroll.
     */
    public final void applyPhysics() {
        // Up takes priority over down, and only states 0 and 1 move.
        if (instance.movingUp) {
            if (instance.state == 1) {
                instance.posY -= 3;
            } else if (instance.state == 0) {
                instance.posY -= 6;
            }
        } else if (instance.movingDown) {
            if (instance.state == 1) {
                instance.posY += 3;
            } else if (instance.state == 0) {
                instance.posY += 6;
            }
        }
        // Scroll speed is 1 in state 1 and 2 in state 0; posX itself does not change here.
        if (instance.movingRight && !instance.movingLeft) {
            if (instance.state == 1) {
                GameController.instance.scrollWhenRight(1);
            } else if (instance.state == 0) {
                GameController.instance.scrollWhenRight(2);
            }
        } else if (instance.movingLeft && !instance.movingRight) {
            if (instance.state == 1) {
                GameController.instance.scrollWhenLeft(1);
            } else if (instance.state == 0) {
                GameController.instance.scrollWhenLeft(2);
            }
        }
        // With no direction held, moving states drop to rest, and a rest animation on its last
        // frame is set again through setState.
        if (instance.movingUp || instance.movingDown || instance.movingLeft || instance.movingRight) {
            ;
        } else if (instance.state == 5) {
            if (instance.isAtEnd()) {
                instance.setState((byte) 5);
            }
        } else if (instance.state == 1 || instance.state == 0) {
            instance.setState((byte) 5);
        }
        // Clamps posX to 20..166, with a left wall at 125 on level 3 phase 2 and a right wall at
        // 175 on level 2 phase 5; posX 10 on level 1 becomes 20.
        if (GameController.instance.level == 3 && Stage.phase == 2) {
            if (posX <= 125) {
                posX = 125;
            }
        } else if (posX <= 20) {
            posX = 20;
        }
        if (GameController.instance.level == 2 && Stage.phase == 5) {
            if (posX >= 175) {
                posX = 175;
            }
        } else if (posX >= 166) {
            posX = 166;
        }
        // posY stays in 60..229, or 80..229 on level 5.
        if (GameController.instance.level == 5) {
            if (posY <= 80) {
                posY = 80;
            }
        } else if (posY <= 60) {
            posY = 60;
        }
        if (posY >= 229) {
            posY = 229;
        }
        // Running out of energy only takes effect from rest or moving states, so an attack in
        // progress finishes first.
        if (energy <= 0 && (state == 5 || state == 1 || state == 0)) {
            setState((byte) 2);
        }
    }

    /**
     * In state 1 only the first held direction applies, in the order up, down, left, right, at 2
     * px per call; left or right also sets facing.
     */
    public final void applyMovement() {
        switch (state) {
            default:
                break;

            case 1: // '\001'
                if (movingUp) {
                    posY -= 2;
                } else if (instance.movingDown) {
                    posY += 2;
                } else if (instance.movingLeft) {
                    facingRight = false;
                    posX -= 2;
                } else if (instance.movingRight) {
                    facingRight = true;
                    posX += 2;
                }
                break;
        }
    }

    public final void updateTutorial() {
        applyMovement();
        updateEffects();
        // Rest gets loopFrame 0 and every other state -1 before advance; updateAll and updateIdle
        // use the same rule.
        if (state == 5) {
            stateMachine.loopFrame = 0;
        } else {
            stateMachine.loopFrame = -1;
        }
        stateMachine.advance();
    }

    public final void updateAll() {
        // Physics runs first, so a switch to state 2 at zero energy reaches the animation step in
        // the same call.
        applyPhysics();
        // Values are rerolled every call, but damage only picks them up at the next setState.
        rollRandomStats();
        updateEffects();
        // A finished level moves an idle hero to state 7, which onAnimationEnd turns into the level
        // change.
        if (GameController.instance.finished && instance.state == 5) {
            instance.setState((byte) 7);
        }
        if (state == 5) {
            stateMachine.loopFrame = 0;
        } else {
            stateMachine.loopFrame = -1;
        }
        stateMachine.advance();
    }

    public final void updateIdle() {
        // Only the zero-energy check runs here; there is no movement, effect or level-end
        // handling.
        if (energy <= 0 && state == 5) {
            setState((byte) 2);
        }
        if (state == 5) {
            stateMachine.loopFrame = 0;
        } else {
            stateMachine.loopFrame = -1;
        }
        stateMachine.advance();
    }

    public final void drawSkills(Graphics g) {
        // One column per (x, distance) pair in LevelData.effectData: frameIndex picks a 40 by 129
        // cell of the strip, and y starts 129 px above the top and slides down by effectOffsets.
        for (int i = 0; i < LevelData.effectData.length / 2; i++) {
            GameUtils.drawImageRegion(g, ImageCache.loadImage("/hero/skill-baijianjuewu1.png"), frameIndex[i] * 40, 0, 40, 129, 0, LevelData.effectData[i * 2] + 35, -129 + effectOffsets[i], 20);
        }

        return;
    }

    public final void updateEffects() {
        if (effectActive == 1) {
            effectRunning = true;
            effectTimer++;
            for (int i = 0; i < LevelData.effectData.length / 2; i++) {
                // Each column steps a fifth of its distance, value + 32: a value of 68 gives steps
                // of 20, reaching 100 on the fifth frame.
                effectFrames[i] = (LevelData.effectData[i * 2 + 1] + 32) / 5;
                effectOffsets[i] += effectFrames[i];
                frameIndex[i]++;
                if (frameIndex[i] == 6) {
                    frameIndex[i] = 0;
                }
                // The first column to reach its distance ends the whole effect; the loop still
                // finishes the other columns in this pass.
                if (effectOffsets[i] >= LevelData.effectData[i * 2 + 1] + 32) {
                    effectOffsets[i] = 0;
                    effectRunning = false;
                    frameIndex[i] = 0;
                    effectActive = 0;
                    effectTimer = 0;
                    // In controller state 151, the end of the effect shows a dialog when
                    // unlockState is not 1, and otherwise resets controls and starts level 1
                    // through controller state 150.
                    if (GameController.instance.state == 151) {
                        if (GameController.instance.unlockState != 1) {
                            GameController.instance.showDialog("开启全部关卡", "尊敬的用户，您将开启游戏全部关卡，精髓承辅，玩家追盼；共襄惊世沓现，邀君齐灭恶魔。作为主角的你，请拿起手中的正义之剑，一路过关斩杀这些恶魔，拯救世界吧！", 4);
                        } else {
                            GameController.instance.resetControls();
                            GameController.instance.state = 150;
                            GameController.instance.level = 1;
                        }
                        
                    }
                }
            }

        }
    }

    /**
     * baseDamage is 50..99, secondFormDamage is 100..199 and skillDamage is 2000..2499. Each call
     * also overwrites GameUtils.randomRange.
     */
    public final void rollRandomStats() {
        baseDamage = GameUtils.rollRange(50, 50);
        secondFormDamage = GameUtils.rollRange(100, 100);
        GameUtils.rollRange(200, 300);
        GameUtils.rollRange(200, 200);
        skillDamage = GameUtils.rollRange(500, 2000);
        return;
    }

    public final void drawHud(Graphics g) {
        g.setColor(0xff00ff);
        g.drawRect(10, 0, 100, 11);
        g.drawRect(10, 14, 100, 10);
        g.setColor(0xf00f00);
        // Bar width equals energy, so 100 fills the 100 px outline; zero or less draws nothing.
        g.fillRect(10, 2, instance.energy, 8);
        g.setColor(0xa823);
        g.fillRect(10, 15, instance.hp - 1, 8);
        if (extraLife) {
            GameUtils.drawImageRegion(g, ImageCache.loadImage("/res/lianji2.png"), LevelData.spriteRects[10][0], LevelData.spriteRects[10][1], LevelData.spriteRects[10][2], LevelData.spriteRects[10][3], 0, 56, 5, 20);
            // The second icon starts where the first cell ends, offset by its width.
            GameUtils.drawImageRegion(g, ImageCache.loadImage("/res/lianji2.png"), LevelData.spriteRects[1][0], LevelData.spriteRects[1][1], LevelData.spriteRects[1][2], LevelData.spriteRects[1][3], 0, 56 + LevelData.spriteRects[10][2], 5, 20);
        }
        return;
    }

    public final void drawSkillIcon(Graphics g) {
        g.drawImage(ImageCache.loadImage("/res/skill.png"), 66, 198, 20);
        drawNumber(g, 9, 75, 198);
    }

    public final void drawNumber(Graphics g, int number, int x, int y) {
        // Digits 0 to 9 are 7 px cells from x 0; values 10 and up use 8 px cells from x 70, so 12
        // reads from x 86.
        if (number < 10) {
            GameUtils.drawImageRegion(g, ImageCache.loadImage("/res/shuzi.png"), 7 * number, 0, 7, 7, 0, x, y, 20);
        } else if (number >= 10) {
            GameUtils.drawImageRegion(g, ImageCache.loadImage("/res/shuzi.png"), 70 + 8 * (number - 10), 0, 8, 7, 0, x, y, 20);
        }
    }

    public final boolean isAtEnd() {
        if (stateMachine.frame == stateMachine.frameCount - 1) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean checkCollision(Enemy enemy) {
        // Tests each marker box of the current frame, offset by the hero's position, against the
        // enemy box; the first overlap sets hitConfirmed and returns.
        int i = instance.stateMachine.countMarkers();
        for (int j = 0; j < i; j++) {
            int herobox[] = instance.stateMachine.getMarker(j);
            // Enemies in state 2 are skipped, and only enemies within 20 px of posY can be hit.
            if (enemy.state != 2 && Math.abs(instance.posY - enemy.posY) < 20) {
                if (enemy.kind != 7 && enemy.kind != 6) {
                    // LevelData.hitBoxes holds width then height per kind; the box is centred on
                    // posX with its bottom at posY, so width 40 and height 60 at (100, 200) give
                    // (80, 140, 40, 60).
                    if (GameUtils.rectsOverlap(herobox[0] + instance.posX, herobox[1] + instance.posY, herobox[2], herobox[3], enemy.posX - LevelData.hitBoxes[enemy.kind * 2] / 2, enemy.posY - LevelData.hitBoxes[enemy.kind * 2 + 1], LevelData.hitBoxes[enemy.kind * 2], LevelData.hitBoxes[enemy.kind * 2 + 1])) {
                        hitConfirmed = true;
                        return true;
                    }
                } else if (enemy.kind == 7) {
                    if (GameUtils.rectsOverlap(herobox[0] + instance.posX, herobox[1] + instance.posY, herobox[2], herobox[3], enemy.posX, enemy.posY - LevelData.hitBoxes[enemy.kind * 2 + 1], LevelData.hitBoxes[enemy.kind * 2], LevelData.hitBoxes[enemy.kind * 2 + 1])) {
                        hitConfirmed = true;
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
