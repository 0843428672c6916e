/*
 * Changes each kind of kept data in one run and quits from a level. It then starts the MIDlet
 * again on the same record store and reads each value back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 18: what the record store "HiScore" keeps over a restart of the MIDlet. */
public class PersistenceTest {
    @Test
    public void scoresNamesLevelsOptionsLanguageAndTheSavedGameSurviveARestart() throws Exception {
        Game g = Game.atMainMenu(true);
        for (int key : new int[] {49, 50, 51, 49, 50, 51, 55, 56, 57}) {
            g.press(key);
        }
        ((int[]) g.get("bestScores"))[2] = 33333;
        ((byte[][]) g.get("nameBytes"))[2] = "TESTS".getBytes();
        // In options, sound is switched off first; the left slides and selects that follow switch
        // hints off and choose the second language, as the checks after the restart show.
        MenusTest.open(g, 4, 1);
        g.waitForMenu(2);
        g.pressInMenu(Game.LEFT_SOFT, 2);
        g.pressInMenu(Game.LEFT, 2);
        g.pressInMenu(Game.LEFT_SOFT, 2);
        g.pressInMenu(Game.LEFT, 2);
        g.pressInMenu(Game.LEFT_SOFT, 3);
        g.pressInMenu(Game.RIGHT, 3);
        g.pressInMenu(Game.LEFT_SOFT, 2);
        g.pressInMenu(Game.RIGHT_SOFT, 0);
        MenusTest.open(g, 2, 1);
        g.waitForMenu(1);
        g.press(Game.LEFT_SOFT);
        g.waitForScreen(3);
        g.press(Game.RIGHT);
        g.waitForScreen(4);
        // Passing the checkpoint before quitting is what leads to the saved game offered after the
        // restart.
        assertTrue(g.walkRight(400, true));
        NewGameTest.quitToMainMenu(g);

        // false keeps the record store written by the run above.
        Game again = Game.start(false);
        again.waitFor("the title", () -> again.i("currentScreen") == 6 && again.i("animTick") > 5, 20000);
        // atMainMenu is not used here because it would handle a language menu, whose absence is
        // asserted next.
        again.press(Game.LEFT);
        again.waitFor("the menu", () -> again.i("currentScreen") == 1 && again.i("nextScreen") == 0, 20000);
        assertEquals("the language is known: no language menu", 0, again.i("menuMode"));
        assertEquals("Spanish", "/text__es.txt", again.get("textData"));
        assertEquals(33333, ((int[]) again.get("bestScores"))[2]);
        assertEquals("TESTS", again.text(((byte[][]) again.get("nameBytes"))[2]));
        assertEquals("all levels open", 5, again.i("unlockedLevels"));
        assertEquals("sound off", 0, again.i("soundOn"));
        assertEquals("hints off", 0, again.i("hintsOn"));
        again.waitForMenu(0);
        assertEquals("the saved game is offered", 3, again.i("carouselIndex"));
        again.press(Game.LEFT_SOFT);
        again.waitForScreen(4);
        // 8 * 48 = 384, the checkpoint x.
        assertEquals("resumed at the checkpoint", 8 * 48, again.playerPos()[0]);
    }
}
