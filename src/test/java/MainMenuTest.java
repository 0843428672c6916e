/*
 * Drives the main menu carousel through slides, the exit question, the exit itself and two typed
 * key sequences, each test starting from a fresh record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2, 16 and 17: the main menu carousel, the exit, and the key sequences typed on it. */
public class MainMenuTest {
    @Test
    public void fourAndSixSlideBetweenTheEightItemsAndTheRightSoftKeyAsksToQuit() throws Exception {
        Game g = Game.atMainMenu(true);
        assertEquals("with a userid all eight items, more games last", 8, g.i("carouselSize"));
        assertEquals(2, g.i("carouselIndex"));
        g.pressInMenu(Game.RIGHT, 0);
        assertEquals(3, g.i("carouselIndex"));
        // From index 3, four slides left pass 2, 1 and 0, and the fourth wraps.
        for (int k = 0; k < 4; k++) {
            g.pressInMenu(Game.LEFT, 0);
        }
        assertEquals("sliding left from the first item wraps to the last", 7, g.i("carouselIndex"));
        g.press(Game.RIGHT_SOFT);
        g.waitForScreen(14);
        assertEquals("the exit question", 0, g.i("confirmAction"));
        // The right soft key declines the question; the left soft key then selects item 7, which
        // opens screen 10, as MenusTest also expects.
        g.pressInMenu(Game.RIGHT_SOFT, 0);
        g.press(Game.LEFT_SOFT);
        g.waitForScreen(10);
    }

    @Test
    public void confirmingTheExitItemEndsTheMidlet() throws Exception {
        Game g = Game.atMainMenu(true);
        // Three slides right from index 2 reach index 5, the item whose question asks to exit.
        for (int k = 0; k < 3; k++) {
            g.pressInMenu(Game.RIGHT, 0);
        }
        g.press(Game.LEFT_SOFT);
        g.waitForScreen(14);
        assertEquals("the exit question", 0, g.i("confirmAction"));
        g.waitFor("the question", () -> g.i("listX") == 88, 5000);
        g.press(Game.LEFT_SOFT);
        g.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != g.midlet, 5000);
        assertNotSame(g.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void oneSequenceKeepsTheLivesAndTheOtherOpensAllLevels() throws Exception {
        Game g = Game.atMainMenu(true);
        // The keys 1 2 3 1 2 3 7 8 9, typed on the main menu.
        for (int key : new int[] {49, 50, 51, 49, 50, 51, 55, 56, 57}) {
            g.press(key);
        }
        assertEquals("all five levels open", 5, g.i("unlockedLevels"));
        // The second sequence, 2 2 8 8 1 3 1 3 7 9, is followed by 5 once the menu settles, after
        // which cheatState is expected at 0.
        for (int key : new int[] {50, 50, 56, 56, 49, 51, 49, 51, 55, 57}) {
            g.press(key);
        }
        g.waitForMenu(0);
        g.press(53);
        assertEquals("no life is lost any more", 0, g.i("cheatState"));
        g.pressInMenu(Game.LEFT_SOFT, 1);
        for (int k = 0; k < 4; k++) {
            g.pressInMenu(Game.RIGHT, 1);
        }
        g.press(Game.LEFT_SOFT);
        g.waitForScreen(3);
        assertEquals("the fifth level could be chosen", 4, g.i("chosenLevel"));
        g.press(Game.RIGHT);
        g.waitForScreen(4);
        g.waitFor("the level", () -> g.i("animTick") > 20, 10000);
        int lives = g.i("lives");
        // The target x is never reached, so the walk ends only with a death; the lives after the
        // restart must match the count read before it.
        g.walkRight(100000, false);
        g.waitFor("the restart", () -> g.i("state") == 0, 10000);
        assertEquals(lives, g.i("lives"));
    }
}
