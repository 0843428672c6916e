/*
 * Starts the game from scratch and records each change of currentScreen until the main menu (1) is
 * showing and nextScreen is 0. It then checks the screen order, the progress count, the loaded
 * sprite sets and that the language menu opens. A second start with false waits for the title,
 * skips it with a key and expects the language chosen in the first run to be kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Job 1: MIDlet, progress bar, title, loading, then the language menu on a first run and the main menu after. */
public class StartTest {
    @Test
    public void firstRunGoesFromTheTitleThroughLoadingToTheLanguageMenuThenTheMainMenu() throws Exception {
        Game g = Game.start(true);
        List<Integer> screens = new ArrayList<>();
        long end = System.currentTimeMillis() + 30000;
        // Only changes are appended, so the list holds each screen once per visit. After 30 s the
        // loop gives up and lets the assertion report what it saw.
        while (screens.isEmpty() || screens.get(screens.size() - 1) != 1 || g.i("nextScreen") != 0) {
            if (System.currentTimeMillis() > end) {
                break;
            }
            int screen = g.i("currentScreen");
            if (screens.isEmpty() || screens.get(screens.size() - 1) != screen) {
                screens.add(screen);
            }
            Thread.sleep(5);
        }
        assertEquals("progress, title, loading, menu", "[0, 6, 2, 1]", screens.toString());
        assertEquals("all seven progress steps", 7, g.i("progress"));
        for (int set : new int[] {3, 9, 10, 11, 12}) {
            assertNotNull("sprite set " + set + " loaded", ((Object[]) g.get("spriteDefs"))[set]);
        }
        assertEquals("no language known yet: the language menu", 3, g.i("menuMode"));
        g.waitForMenu(3);
        // Choosing entry 0 stores language 0, which the second start reads back.
        g.pressInMenu(Game.LEFT_SOFT, 0);

        Game again = Game.start(false);
        again.waitFor("the title", () -> again.i("currentScreen") == 6 && again.i("animTick") > 5, 20000);
        long skipped = System.currentTimeMillis();
        again.pressInMenu(Game.RIGHT, 0);
        assertTrue("a key skips the title", System.currentTimeMillis() - skipped < 8000);
        assertEquals("language 0 was kept", 0, again.i("language"));
    }
}
