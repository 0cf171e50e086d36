/*
 * Follows screenState from start-up through the logo and the cover to the main menu, then moves
 * the menu cursor to check its wrap-around and the exit entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartAndMenuTest extends GameHarness {

    @Test
    public void startShowsLogosThenCoverThenMenu() throws Exception {
        // The canvas starts at -3 and moves to the logo (-2) by itself.
        assertEquals(-3, this.canvas.screenState);
        this.waitFor("the logo", () -> this.canvas.screenState == -2);
        this.press(RIGHT_SOFT);
        assertEquals(-1, this.canvas.screenState);
        assertFalse(Myzx.starPressed);
        // Only leaving the cover with '*' sets the static starPressed flag.
        this.press('*');
        assertEquals(0, this.canvas.screenState);
        assertTrue(Myzx.starPressed);
    }

    @Test
    public void menuWrapsBothWaysAndOpensAboutAndHelp() throws Exception {
        this.toMainMenu();
        // The entries run start, load, about, help, exit. Two UPs from start wrap to help, and
        // four DOWNs from help pass exit, start and load and land on about.
        this.press(UP);
        this.press(UP);
        this.press(FIRE);
        assertEquals("up twice from the top wraps to help", 5, this.canvas.screenState);
        this.press(RIGHT_SOFT);
        assertEquals(0, this.canvas.screenState);
        for (int i = 0; i < 4; i++) {
            this.press(DOWN);
        }
        this.press(FIRE);
        assertEquals("down four times from help wraps past exit to about", 4, this.canvas.screenState);
        this.press(RIGHT_SOFT);
        assertEquals(0, this.canvas.screenState);
    }

    @Test
    public void exitStopsTheLoopAndEndsTheMidlet() throws Exception {
        this.toMainMenu();
        this.press(UP);
        // Exit stops the loop and leaves screenState at 7.
        this.canvas.keyPressed(FIRE);
        this.waitFor("the loop to stop", () -> !this.canvas.running);
        assertEquals(7, this.canvas.screenState);
    }
}
