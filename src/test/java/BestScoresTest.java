/*
 * Puts a made-up score and name in the first row of the best-score table and opens the table from
 * the main menu. It checks the table's rows and the items it offers. It then confirms the reset
 * from the submenu and checks that the first row holds the default entry again.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Job 8: the best-score table and its reset. */
public class BestScoresTest {
    @Test
    public void theTableShowsTheFiveBestAndItsSubmenuResetsIt() throws Exception {
        Game g = Game.atMainMenu(true);
        ((int[]) g.get("bestScores"))[0] = 77777;
        ((byte[][]) g.get("nameBytes"))[0] = "ZORRO".getBytes();
        // From the starting index 2, two slides left land on index 0.
        g.pressInMenu(Game.LEFT, 0);
        g.pressInMenu(Game.LEFT, 0);
        g.press(Game.LEFT_SOFT);
        g.waitForScreen(8);
        g.waitFor("the table", () -> g.i("listX") == 88 && g.i("slideState") == 0, 5000);
        assertEquals("menu 4", 4, g.i("menuMode"));
        Image[] rows = (Image[]) g.get("listImages");
        assertEquals("a row each for the five best", 130, rows[4].getWidth());
        assertEquals("no top-five score to send: only the reset", 1, g.i("carouselSize"));

        g.press(Game.LEFT_SOFT);
        g.waitFor("the question", () -> Boolean.TRUE.equals(g.get("inSubmenu")) && g.i("slideState") == 0, 5000);
        // The first left soft key opened the reset question; this one confirms it.
        g.press(Game.LEFT_SOFT);
        g.waitFor("the reset", () -> Boolean.FALSE.equals(g.get("inSubmenu")), 5000);
        assertEquals(50000, ((int[]) g.get("bestScores"))[0]);
        assertEquals("HEROS", g.text(((byte[][]) g.get("nameBytes"))[0]));
        g.waitFor("the table", () -> g.i("listX") == 88 && g.i("slideState") == 0, 5000);
        g.pressInMenu(Game.RIGHT_SOFT, 0);
    }
}
