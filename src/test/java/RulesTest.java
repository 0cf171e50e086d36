/*
 * Checks single rules straight on the game objects: the prompt-key matcher, the grab prompt's
 * penalty and release, the end of level one, a failed animation load and an empty record read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class RulesTest extends GameHarness {

    @Test
    public void checkKeyTakesOnlyThePromptedKey() throws Exception {
        // randomKey 5 is answered only by FIRE, and randomKey 9 only by the digit '9'.
        this.game.randomKey = 5;
        assertTrue(this.game.checkKey(FIRE));
        assertFalse(this.game.checkKey(UP));
        this.game.randomKey = 9;
        assertTrue(this.game.checkKey('9'));
        assertFalse(this.game.checkKey('1'));
    }

    @Test
    public void outsideLevelThreeAWrongKeyCostsEnergyAndPromptsAgain() throws Exception {
        this.startLevelOne();
        // The first sprite is placed on screen, made active and put in mode 2 with grabbing set,
        // so it holds the hero while a prompt is up.
        Enemy grabber = this.game.sprites[0];
        grabber.setPosition(150, 120);
        this.game.spriteActive[0] = 1;
        grabber.setMode((byte) 2);
        grabber.grabbing = true;
        this.game.randomKey = 2;
        this.game.loadButtonImages();
        this.game.promptActive = true;
        // '3' does not match randomKey 2, so it costs 5 of the 100 energy and the grab goes on
        // with a fresh prompt.
        this.press('3');
        assertEquals(95, this.game.player.energy);
        this.waitFor("the next prompt", () -> this.game.promptActive);
        assertTrue(grabber.grabbing);
        // The prompted key may have changed, so the digit is built from randomKey as it is now.
        this.press('0' + this.game.randomKey);
        this.waitFor("the release", () -> !grabber.grabbing);
        assertFalse(this.game.promptActive);
    }

    @Test
    public void levelOneEndsWhenItsLastSpriteDies() throws Exception {
        this.startLevelOne();
        // Killing sprites[10] ends level one and starts level 2 in play.
        Enemy last = this.game.sprites[10];
        last.setPosition(150, 120);
        this.game.spriteActive[10] = 1;
        last.hp = 0;
        this.waitFor("level 2", () -> this.game.level == 2 && this.game.state == 9);
    }

    @Test
    public void aMissingAnimationFailsToLoad() throws Exception {
        try {
            AnimationLoader.load("/hero/missing.anu", true, GameState.getInstance());
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void aRecordNeverWrittenReadsEmpty() throws Exception {
        // Record 3 of a fresh store holds no bytes, so reading it throws EOFException until a byte
        // is written.
        SaveStorage.openStore("rulestest", 3, null);
        try {
            SaveStorage.openRead(3).readByte();
            fail();
        } catch (EOFException expected) {
        }
        SaveStorage.writeStore(new byte[] { 4 }, 3);
        assertEquals(4, SaveStorage.openRead(3).readByte());
        SaveStorage.closeStore();
    }
}
