/*
 * Plays level one from the outside and checks enemies arriving, the combo and its damage, running
 * against walking, the pause menu, saving and loading, and death. Each test starts through a
 * helper, feeds key events to the canvas and then polls the game's fields with waitFor until a
 * condition holds. Nothing here counts exact frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameHarness {

    @Test
    public void enemiesComeAsTheViewScrollsTakeTheComboAndFightBack() throws Exception {
        this.startLevelOne();
        Enemy enemy = this.firstEnemy();
        // The stage has to scroll before the first enemy comes on screen.
        assertTrue(this.game.stage.scrollPosition > 0);
        this.waitFor("the enemy's attack", () -> this.game.player.energy < 100);
        // The attack takes exactly energyCost from the starting 100, so a second attack before
        // this check would break it.
        assertEquals(100 - enemy.energyCost, this.game.player.energy);
        // FIRE is pressed again on every poll, so the hero keeps attacking until a hit lowers the
        // enemy's hp.
        this.waitFor("a hit", () -> {
            this.canvas.keyPressed(FIRE);
            return enemy.hp < enemy.maxHp;
        });
        // player.hp is the rage bar here, not health, and a landed hit raises it above zero.
        assertTrue("the hit fills the rage bar", this.game.player.hp > 0);
        this.waitFor("the enemy's death", () -> {
            this.canvas.keyPressed(FIRE);
            return enemy.state == 2;
        });
        // The loops above leave FIRE held down, so it is released before the test ends.
        this.canvas.keyReleased(FIRE);
    }

    @Test
    public void aComboStepChainsOnlyAfterItsHitAndDoubleDamageDoubles() throws Exception {
        this.startLevelOne();
        this.canvas.keyPressed(FIRE);
        this.waitFor("the first combo step", () -> this.game.player.state == 9);
        this.canvas.keyReleased(FIRE);
        // With nothing in reach, the first step (state 9) hits nothing, so no follow-up is queued
        // once the hero is idle again (state 5).
        this.waitFor("idle", () -> this.game.player.state == 5);
        assertFalse("a step that hit nothing does not chain", this.game.player.pendingSkill);
        // Entering step 10 with doubleDamage on recomputes damage as twice baseDamage. The flag is
        // static, so it stays set for the rest of this run.
        Hero.doubleDamage = true;
        this.game.player.setState((byte) 10);
        assertEquals(this.game.player.baseDamage * 2, this.game.player.damage);
        Enemy enemy = this.firstEnemy();
        // The wait ends only on a step-10 hit, which shows the chain goes on once a step connects.
        this.waitFor("the second combo step", () -> {
            this.canvas.keyPressed(FIRE);
            return this.game.player.state == 10 && enemy.hp < enemy.maxHp;
        });
        this.canvas.keyReleased(FIRE);
    }

    @Test
    public void aDoublePressRunsAndASinglePressWalks() throws Exception {
        this.startLevelOne();
        // The short hold of RIGHT is the first press, so the single press right after idle counts
        // as a double press and runs (state 0).
        this.hold(RIGHT, 2);
        this.waitFor("idle", () -> this.game.player.state == 5);
        this.canvas.keyPressed(RIGHT);
        this.waitFor("a move", () -> this.game.player.state != 5);
        assertEquals("run", 0, this.game.player.state);
        this.canvas.keyReleased(RIGHT);
        // Twenty-five frames let the double-press window lapse, so LEFT then comes as a single
        // press and walks (state 1).
        this.frames(25);
        this.canvas.keyPressed(LEFT);
        this.waitFor("a move", () -> this.game.player.state != 5);
        assertEquals("walk", 1, this.game.player.state);
        this.canvas.keyReleased(LEFT);
    }

    @Test
    public void pauseMenuOpensAboutAndHelpAndTheBackgroundPauses() throws Exception {
        this.startLevelOne();
        this.press(RIGHT_SOFT);
        assertEquals(11, this.game.state);
        // The pause menu (state 11) keeps its cursor. One DOWN reaches about, another from there
        // reaches help, and two UPs from help reach resume.
        this.press(DOWN);
        this.press(FIRE);
        assertEquals("about", 4, this.game.state);
        this.press(RIGHT_SOFT);
        this.press(DOWN);
        this.press(FIRE);
        assertEquals("help", 5, this.game.state);
        this.press(RIGHT_SOFT);
        this.press(UP);
        this.press(UP);
        this.press(FIRE);
        assertEquals("resume", 9, this.game.state);
        // Pausing the app during play (state 9) brings the pause menu back.
        Myzx.instance.pauseApp();
        assertEquals(11, this.game.state);
    }

    @Test
    public void saveThenLoadGameResumesWhereItWas() throws Exception {
        this.startLevelOne();
        Enemy enemy = this.firstEnemy();
        // The dead enemy and the energy of 77 are state that the load must bring back.
        enemy.hp = 0;
        this.waitFor("the enemy's death", () -> enemy.state == 2);
        this.game.player.energy = 77;
        int position = this.game.stage.scrollPosition;
        int x = this.game.player.posX;
        this.press(RIGHT_SOFT);
        // Three DOWNs from resume reach the save entry, which leaves for the main menu
        // (screenState 0).
        for (int i = 0; i < 3; i++) {
            this.press(DOWN);
        }
        this.press(FIRE);
        assertEquals(0, this.canvas.screenState);
        // On the main menu, one DOWN then FIRE picks load game.
        this.press(DOWN);
        this.press(FIRE);
        this.waitFor("the saved level", () -> this.game.state == 9);
        assertEquals(1, this.game.level);
        assertEquals(position, this.game.stage.scrollPosition);
        assertEquals(x, this.game.player.posX);
        assertEquals(77, this.game.player.energy);
        // sprites[0] is the enemy killed above, and it is still dead (state 2) after the load.
        assertEquals(2, this.game.sprites[0].state);
    }

    @Test
    public void loadGameWithNoSaveStartsTheTutorial() throws Exception {
        this.toMainMenu();
        this.press(DOWN);
        this.press(FIRE);
        // With no save, load game falls through to the tutorial (state 151).
        this.waitFor("the tutorial", () -> this.game.state == 151);
        assertNull(this.game.saveData);
    }

    @Test
    public void deathOffersTheReviveOrUsesUpTheExtraLife() throws Exception {
        this.startLevelOne();
        // With extraLife set, zero energy spends it and refills energy to 100 with no prompt. The
        // second death has no extra life, so the revive offer appears. Declining it still revives
        // the hero in place at full energy, idle, in the pause menu.
        this.game.player.extraLife = true;
        this.game.player.energy = 0;
        this.waitFor("the extra life", () -> !this.game.player.extraLife);
        assertEquals(100, this.game.player.energy);
        this.game.player.energy = 0;
        this.decline();
        this.waitFor("the pause menu", () -> this.game.state == 11);
        assertEquals("revived on the spot", 100, this.game.player.energy);
        assertEquals(5, this.game.player.state);
    }
}
