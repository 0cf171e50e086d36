/*
 * Plays levels 2 to 7 through GameHarness, each test entering one level as a cleared level would
 * and steering it with keys and direct field writes until the next level or the end screen loads.
 * Zeroed hp, forced phases and scroll positions skip long fights and walks, while the asserts
 * check energy lost to hazards and the hero's states on the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest extends GameHarness {

    /** Keeps the hero's energy up while a test waits on the level rather than on a fight. */
    private boolean keepAlive() {
        // Returns true so it can be joined with && inside a waitFor condition, refilling energy on
        // every poll.
        this.game.player.energy = 100;
        return true;
    }

    @Test
    public void levelTwoClimbsPastItsHazardsAndLeavesByTheExit() throws Exception {
        this.enterLevel(2);
        // Phase 3 leads into the vertical section, which the wait sees as Stage.phase reaching 4.
        this.game.phase = 3;
        this.waitFor("the vertical section", () -> Stage.phase == 4);
        this.holdUntil(RIGHT, "a hazard", () -> this.game.player.energy < 100);
        // One hazard's hit takes energy from 100 to 90.
        assertEquals(90, this.game.player.energy);
        this.holdUntil(RIGHT, "the top", () -> Stage.phase == 5);
        assertEquals(55, this.game.player.posX);
        this.holdUntil(RIGHT, "the exit", () -> this.game.player.posX > 170);
        this.waitFor("level 3", () -> this.game.level == 3);
    }

    @Test
    public void levelThreeSlidesPastHazardsEarnsALifeThenTheCutsceneAndTheBoss() throws Exception {
        this.enterLevel(3);
        this.press(RIGHT);
        this.waitFor("the third hazard", () -> this.game.stage.scrollPosition > 400);
        assertEquals("the first two pass above and below, the third hits", 75, this.game.player.energy);
        this.waitFor("the extra life", () -> this.game.player.extraLife);
        this.waitFor("the boss fight", () -> Stage.phase == 2);
        assertTrue("the cutscene's end moves the hero to x 200, facing the boss", this.game.player.posX > 160 && !this.game.player.facingRight);
        this.waitFor("the boss", () -> this.game.sprites[0].state == 1);
        // With hp 0, Enemy.update plays the death animation, whose end sets state 2 and so ends
        // the level.
        this.game.sprites[0].hp = 0;
        this.waitFor("level 4", () -> this.game.level == 4 && this.game.state == 9);
    }

    @Test
    public void keyPromptFreesOnTheRightKeyAndKillsOnAWrongOneInLevelThree() throws Exception {
        this.enterLevel(3);
        this.game.stage.scrollPosition = 800;
        this.waitFor("the boss fight", () -> Stage.phase == 2 && this.game.sprites[0].state == 1);
        this.waitFor("a grab", () -> this.game.promptActive);
        // While held the hero is in state 13; Enemy.update moves it to state 6 when a grab lets
        // go.
        assertEquals(13, this.game.player.state);
        this.frames(2);
        assertNotNull("the prompt's images", this.game.images[0]);
        this.press('0' + this.game.randomKey);
        this.waitFor("the release", () -> this.game.player.state != 13);
        assertTrue(!this.game.sprites[0].grabbing);
        this.waitFor("another grab", () -> this.game.promptActive);
        // k % 9 + 1 never equals k for k in 1..9: 3 gives 4 and 9 gives 1, so this key is always
        // wrong.
        this.press('0' + this.game.randomKey % 9 + 1);
        assertEquals("a wrong key kills in level 3", 2, this.game.player.state);
    }

    @Test
    public void levelFourSpikesKnockTheHeroDownAndItsLastSpriteEndsIt() throws Exception {
        this.enterLevel(4);
        this.holdUntil(DOWN, "the spikes' row", () -> this.game.player.posY >= 150);
        this.holdUntil(RIGHT, "the spikes", () -> this.game.player.state == 3);
        assertTrue(this.game.player.energy <= 90);
        // Row 14 of spawnsD is the sprite whose death ends level 4; setPosition puts it in state 1
        // so its update runs.
        this.game.sprites[14].setPosition(150, 120);
        this.game.spriteActive[14] = 1;
        for (int i = 0; i < this.game.sprites.length; i++) {
            this.game.sprites[i].hp = 0;
        }
        this.waitFor("level 5", () -> this.game.level == 5 && this.game.state == 9);
    }

    @Test
    public void levelFiveDropsItsWavesOneByOneAndEndsWhenAllAreDown() throws Exception {
        this.enterLevel(5);
        this.waitFor("the first drops", () -> this.game.sprites[4].state == 1 && this.game.sprites[8].state == 1);
        assertTrue("landed on its row", this.game.sprites[4].posY >= 100);
        assertEquals(0, this.game.spriteActive[5]);
        this.waitFor("the next drop", () -> this.game.spriteActive[5] == 1);
        this.game.sprites[0].hp = 0;
        this.waitFor("the first sprite down", () -> this.game.sprites[0].state == 2);
        // A few frames after one death the level must still run, as only all sprites down end it.
        this.frames(3);
        assertFalse("the others still stand", this.game.finished);
        for (int i = 0; i < this.game.sprites.length; i++) {
            // setPosition sets state 1 even for sprites not yet dropped, so each one's zero hp
            // leads to its death.
            this.game.sprites[i].setPosition(this.game.sprites[i].posX, this.game.sprites[i].posY);
            this.game.sprites[i].hp = 0;
            this.game.spriteActive[i] = 1;
        }
        this.waitFor("level 6", () -> this.game.level == 6 && this.game.state == 9);
    }

    @Test
    public void levelSixHazardsHitAndItsBossCallsAWave() throws Exception {
        this.enterLevel(6);
        this.holdUntil(RIGHT, "a hazard", () -> this.game.player.state == 3);
        // Phases 0..4 cleared: their sprites are down.
        for (int i = 0; i < 17; i++) {
            this.game.sprites[i].hp = 0;
        }
        // Skips the walk to sprite 17, the boss row of spawnsH.
        this.game.phase = 5;
        this.game.stage.scrollPosition = 1430;
        this.waitFor("the boss", () -> this.game.spriteActive[17] == 1);
        // Half hp is below 80%; spawnsH fills sprites 0..17 and spawnsI follows from 18, so its
        // rows 3 and 4 are sprites 21 and 22.
        this.game.sprites[17].hp = this.game.sprites[17].maxHp / 2;
        this.waitFor("the boss's wave", () -> this.keepAlive() && this.game.spriteActive[21] == 1 && this.game.spriteActive[22] == 1);
        this.game.sprites[17].hp = 0;
        this.waitFor("level 7", () -> this.keepAlive() && this.game.level == 7 && this.game.state == 9);
    }

    @Test
    public void levelSevenRunsPastObstaclesToTheBossAndEndsOnTheEndScreen() throws Exception {
        this.enterLevel(7);
        this.holdUntil(RIGHT, "an obstacle", () -> this.game.player.energy < 100);
        assertEquals(90, this.game.player.energy);
        this.holdUntil(RIGHT, "the boss intro", () -> Stage.phase == 2);
        // Stage.phase 2 is the boss intro and 1 the fight after it.
        this.waitFor("the fight", () -> Stage.phase == 1);
        this.waitFor("a wave", () -> this.keepAlive() && this.game.spriteActive[1] == 1);
        this.game.sprites[0].hp = 0;
        this.waitFor("the end screen", () -> this.game.state == 13);
        this.waitFor("the main menu", () -> this.canvas.screenState == 0);
    }
}
