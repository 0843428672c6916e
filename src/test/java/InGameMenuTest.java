/*
 * Opens the in-game menu with the left soft key and checks that the game stands still and that 2
 * and 8 move the row. It resumes, opens the menu again through hideNotify, and quits from its
 * second row to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: the in-game menu. */
public class InGameMenuTest {
    @Test
    public void aSoftKeyOrHidingTheCanvasOpensItTwoAndEightPickAndQuitReturnsToTheMainMenu() throws Exception {
        Game g = Game.atMainMenu(true);
        g.startLevel(0);
        g.press(Game.LEFT_SOFT);
        assertTrue("open", g.i("pauseState") != 0);
        int x = g.playerPos()[0];
        g.hold(Game.RIGHT, 500);
        assertEquals("the game stands still", x, g.playerPos()[0]);
        g.press(Game.DOWN);
        assertEquals("8 picks quit", 1, g.i("pauseMenuRow"));
        g.press(Game.UP);
        assertEquals("2 picks resume", 0, g.i("pauseMenuRow"));
        g.press(Game.RIGHT_SOFT);
        assertEquals("resumed", 0, g.i("pauseState"));
        g.hold(Game.RIGHT, 500);
        assertTrue("the game runs again", g.playerPos()[0] > x);

        // Called straight on the canvas, as the platform would call it when it hides the canvas.
        g.call("hideNotify");
        assertTrue("hiding the canvas opens it", g.i("pauseState") != 0);
        g.press(Game.DOWN);
        g.pressInMenu(Game.LEFT_SOFT, 0);
    }
}
