/*
 * Starts new games through the level menu and its story, then quits through the in-game menu so
 * that the main menu offers the saved game. It checks what continuing restores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3 and 7: a new game through the level menu, and continuing a saved game. */
public class NewGameTest {
    @Test
    public void onlyUnlockedLevelsStartThroughTheStoryAndASavedGameIsConfirmedFirst() throws Exception {
        Game g = Game.atMainMenu(true);
        g.pressInMenu(Game.LEFT_SOFT, 1);
        assertEquals(1, g.i("unlockedLevels"));
        g.pressInMenu(Game.RIGHT, 1);
        // The second place is still locked; the pause gives the menu time to react before the
        // check that it stayed put.
        g.press(Game.LEFT_SOFT);
        Thread.sleep(1500);
        g.waitForMenu(1);
        assertEquals("a locked level refuses", 1, g.i("carouselIndex"));
        g.pressInMenu(Game.LEFT, 1);
        g.press(Game.LEFT_SOFT);
        g.waitForScreen(3);
        // A second after the story opened, it still shows because no key was pressed.
        Thread.sleep(1000);
        assertEquals("the story waits for a key", 3, g.i("currentScreen"));
        g.press(Game.RIGHT);
        g.waitForScreen(4);
        assertEquals(0, g.i("chosenLevel"));

        quitToMainMenu(g);
        assertEquals("the saved game is offered first", 3, g.i("carouselIndex"));
        g.pressInMenu(Game.LEFT, 0);
        // With a saved game, new game leads to confirmAction 1 before the level menu.
        g.press(Game.LEFT_SOFT);
        g.waitForScreen(14);
        assertEquals("new game over a saved game asks", 1, g.i("confirmAction"));
        g.waitFor("the question", () -> g.i("listX") == 88, 5000);
        g.pressInMenu(Game.LEFT_SOFT, 1);
    }

    @Test
    public void continueResumesAtTheCheckpointWithTheSavedLivesCoinsAndScore() throws Exception {
        Game g = Game.atMainMenu(true);
        g.pressInMenu(Game.RIGHT, 0);
        // Continue is selected at index 3 before any game was saved, which gives confirmAction 2.
        g.press(Game.LEFT_SOFT);
        g.waitForScreen(14);
        assertEquals("no saved game", 2, g.i("confirmAction"));
        g.waitFor("the message", () -> g.i("listX") == 88, 5000);
        g.pressInMenu(Game.RIGHT_SOFT, 0);
        g.pressInMenu(Game.LEFT, 0);

        g.startLevel(0);
        // Reaching x 400 passes the checkpoint, marker 2, whose score, coins and lives are read
        // before quitting.
        assertTrue(g.walkRight(400, true));
        assertEquals(2, g.i("checkpointMarker"));
        int score = g.i("score");
        int coins = g.i("coins");
        int lives = g.i("lives");
        assertTrue("coins were taken", coins > 0);
        quitToMainMenu(g);

        // The main menu now rests on index 3, continue, so the left soft key resumes at once.
        g.press(Game.LEFT_SOFT);
        g.waitForScreen(4);
        assertEquals(0, g.i("chosenLevel"));
        // 8 * 48 is 384, the x that the checkpoint restart in PlayTest also expects.
        assertEquals("at the checkpoint", 8 * 48, g.playerPos()[0]);
        assertEquals(score, g.i("score"));
        assertEquals(coins, g.i("coins"));
        assertEquals(lives, g.i("lives"));
    }

    /** The game menu's quit row. */
    static void quitToMainMenu(Game g) throws InterruptedException {
        // The right soft key opens the game menu, 8 moves to the quit row, and the left soft key
        // picks it.
        g.press(Game.RIGHT_SOFT);
        g.press(Game.DOWN);
        g.pressInMenu(Game.LEFT_SOFT, 0);
    }
}
