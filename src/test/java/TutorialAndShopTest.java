/*
 * Covers the start path through the tutorial and its unlock offer, and the pause-menu shop. Each
 * purchase prompt is answered with decline() or pay(). Unpaid answers leave unlockState and the
 * flags as they were. Paid ones set them, and the last test uses the bought skill at full rage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class TutorialAndShopTest extends GameHarness {

    @Test
    public void tutorialWalksCombosAndCastsThenUnpaidOfferGoesBackToMenu() throws Exception {
        this.toMainMenu();
        // FIRE on the top entry starts a game, and the loading screen (state 8) shows while the
        // key is still down.
        this.canvas.keyPressed(FIRE);
        assertEquals("the loading screen", 8, this.game.state);
        this.canvas.keyReleased(FIRE);
        this.waitFor("the tutorial", () -> this.game.state == 151);
        // No keys are pressed here. Every hero state the tutorial plays through is recorded until
        // its skill effect starts.
        final Vector seen = new Vector();
        this.waitFor("the skill", () -> {
            Byte state = new Byte(this.game.player.state);
            if (!seen.contains(state)) {
                seen.addElement(state);
            }
            return this.game.player.effectActive == 1;
        });
        for (int state = 9; state <= 12; state++) {
            assertTrue("combo step " + state, seen.contains(new Byte((byte) state)));
        }
        assertTrue("walking", seen.contains(new Byte((byte) 1)));
        // Declining the offer at the end of the tutorial returns to the main menu, and unlockState
        // stays 0.
        this.decline();
        this.waitFor("the main menu", () -> this.canvas.screenState == 0);
        assertEquals(0, this.game.unlockState);
    }

    @Test
    public void rightSoftKeyOfferPaidUnlocksAndLoadsLevelOne() throws Exception {
        this.startLevelOne();
        // startLevelOne pays the offer, so the game is unlocked and the hero starts at x 55.
        assertEquals(1, this.game.unlockState);
        assertEquals(1, this.canvas.screenState);
        assertEquals(55, this.game.player.posX);
    }

    @Test
    public void shopWrapsUnpaidReturnsToPauseMenuPaidGrantsAndKeepsTheItem() throws Exception {
        this.startLevelOne();
        // LEFT_SOFT opens the shop (state 1) with offers 0 to 2. UP from 0 wraps to 2, and two
        // DOWNs go 2, 0, 1.
        this.press(LEFT_SOFT);
        assertEquals(1, this.game.state);
        this.press(UP);
        assertEquals("up from the first offer wraps to the last", 2, this.game.optionIndex);
        this.press(DOWN);
        this.press(DOWN);
        assertEquals(1, this.game.optionIndex);
        this.press(FIRE);
        // Declining offer 1 returns to the pause menu with the flag still clear. Buying it sets
        // the flag and resumes play (state 9).
        this.decline();
        this.waitFor("the pause menu", () -> this.game.state == 11);
        assertFalse(Hero.unusedFlagL);
        this.press(RIGHT_SOFT);
        this.press(LEFT_SOFT);
        this.press(DOWN);
        this.press(FIRE);
        this.pay();
        assertTrue(Hero.unusedFlagL);
        assertEquals(9, this.game.state);
        // The purchase is read back when the program starts again and builds its canvas anew.
        Hero.unusedFlagL = false;
        GameMenuCanvas again = new GameMenuCanvas(Myzx.instance);
        again.running = false;
        assertTrue(Hero.unusedFlagL);
        assertFalse(Hero.doubleDamage);
        assertEquals(1, GameController.instance.unlockState);
    }

    @Test
    public void boughtSkillAtFullRageHitsEveryEnemyOnScreenOnce() throws Exception {
        this.startLevelOne();
        // Key 9 opens the shop until the skill is bought.
        this.press('9');
        assertEquals("without the skill, key 9 opens the shop", 1, this.game.state);
        this.press(DOWN);
        this.press(FIRE);
        this.pay();
        this.firstEnemy();
        // Rage at 100 lets key 9 cast. The cast empties rage and strikes each enemy once, here for
        // 2000 to 2499 damage.
        this.game.player.hp = 100;
        final int before = this.game.sprites[0].hp;
        this.press('9');
        this.waitFor("the skill", () -> this.game.player.effectActive == 1);
        this.waitFor("the skill's end", () -> this.game.player.effectActive == 0);
        assertEquals(0, this.game.player.hp);
        assertTrue(before - this.game.sprites[0].hp >= 2000);
        assertTrue(before - this.game.sprites[0].hp < 2500);
    }
}
