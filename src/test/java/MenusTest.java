/*
 * Opens the help, options, language, about and more-games screens from the main menu through open,
 * turns pages with turn, and checks the GameCanvas fields each screen leaves. A page counts as
 * settled when listX and listTargetX both read 88.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 11 to 15: help, options, language, about and more games. */
public class MenusTest {
    @Test
    public void helpHasTenPagesTurnedByFourAndSix() throws Exception {
        Game g = Game.atMainMenu(true);
        open(g, 1, 9);
        assertEquals("one image a help line", 43, ((Image[]) g.get("listImages")).length);
        // Ten turns right from page 0: pageIndex follows 1 to 9, and the tenth turn stays on 9, as
        // Math.min(page, 9) expects.
        for (int page = 1; page <= 10; page++) {
            turn(g, Game.RIGHT);
            assertEquals(Math.min(page, 9), g.i("pageIndex"));
        }
        turn(g, Game.LEFT);
        assertEquals(8, g.i("pageIndex"));
        g.pressInMenu(Game.RIGHT_SOFT, 0);
    }

    @Test
    public void optionsToggleSoundAndHintsAndTurningHintsOnShowsThemAgain() throws Exception {
        Game g = Game.atMainMenu(true);
        // Item 4 opens screen 1, the menu screen itself, which is then in menuMode 2.
        open(g, 4, 1);
        g.waitForMenu(2);
        assertEquals(3, g.i("carouselSize"));
        // Four slots with three in use, so the trailing 0 lies past carouselSize.
        assertEquals("sound, language, hints", "[1, 2, 3, 0]", java.util.Arrays.toString((int[]) g.get("carouselItems")));
        assertEquals(1, g.i("soundOn"));
        g.pressInMenu(Game.LEFT_SOFT, 2);
        assertEquals("sound off", 0, g.i("soundOn"));
        // Two slides right move from sound to hints.
        g.pressInMenu(Game.RIGHT, 2);
        g.pressInMenu(Game.RIGHT, 2);
        g.pressInMenu(Game.LEFT_SOFT, 2);
        assertEquals("hints off", 0, g.i("hintsOn"));
        byte[] hints = (byte[]) g.get("hintCells");
        // Marks the first hint as shown, so switching hints back on must clear it.
        hints[2] = 1;
        g.pressInMenu(Game.LEFT_SOFT, 2);
        assertEquals("hints on", 1, g.i("hintsOn"));
        assertEquals("the first hint shows again", 0, hints[2]);
        g.pressInMenu(Game.RIGHT_SOFT, 0);
    }

    @Test
    public void theLanguageMenuListsTheLanguagesWithTextAndChoosingOneReloadsTheTexts() throws Exception {
        Game g = Game.atMainMenu(true);
        open(g, 4, 1);
        g.waitForMenu(2);
        g.pressInMenu(Game.RIGHT, 2);
        g.pressInMenu(Game.LEFT_SOFT, 3);
        assertEquals("English and Spanish have their text files", 2, g.i("carouselSize"));
        // Kept so that identity can show that choosing a language builds a new image array.
        Object items = g.get("menuItemImages1");
        g.pressInMenu(Game.RIGHT, 3);
        // Selects the second language, which returns to menu 2.
        g.pressInMenu(Game.LEFT_SOFT, 2);
        assertEquals("/text__es.txt", g.get("textData"));
        assertEquals("the soft key labels too", "Elegir", ((String[]) g.get("labels"))[3]);
        assertNotSame("the menu texts were rendered again", items, g.get("menuItemImages1"));
        g.pressInMenu(Game.RIGHT, 2);
        g.pressInMenu(Game.LEFT_SOFT, 3);
        g.pressInMenu(Game.LEFT_SOFT, 2);
        assertEquals("/text__en.txt", g.get("textData"));
        assertEquals("Select", ((String[]) g.get("labels"))[3]);

        // As if English had no text file: Spanish is the one language offered, under its own label.
        ((byte[]) g.get("languageAvailable"))[0] = 0;
        g.set("languageCount", 1);
        g.pressInMenu(Game.RIGHT, 2);
        g.pressInMenu(Game.LEFT_SOFT, 3);
        assertEquals(1, g.i("carouselSize"));
        byte[] counts = (byte[]) g.get("menuImageCounts");
        // The Spanish label's image follows the first three groups of menu images counted in
        // menuImageCounts. With groups of a, b and c images, it is entry a + b + c + 1.
        Image spanish = ((Image[]) g.get("menuItemImages1"))[counts[0] + counts[1] + counts[2] + 1];
        assertSame(spanish, ((Image[]) g.get("carouselImages"))[0]);
        g.pressInMenu(Game.LEFT_SOFT, 2);
        assertEquals("/text__es.txt", g.get("textData"));
    }

    @Test
    public void aboutShowsTheNameVersionAndVendorOfTheDescriptor() throws Exception {
        Game g = Game.atMainMenu(true);
        open(g, 6, 13);
        Image[] lines = (Image[]) g.get("listImages");
        // Each line is rendered text, so its width equals measureText of the expected string; the
        // entry at index 2 is not checked.
        assertEquals(g.call("measureText", "Name: MIDlet Game"), lines[0].getWidth());
        assertEquals(g.call("measureText", "Version: 1.0.0"), lines[1].getWidth());
        assertEquals(g.call("measureText", "Studio Example"), lines[3].getWidth());
        g.pressInMenu(Game.RIGHT_SOFT, 0);
    }

    @Test
    public void moreGamesHasFourPagesAndTheLastOpensTheLinkAndQuits() throws Exception {
        Game g = Game.atMainMenu(true);
        open(g, 7, 10);
        for (int page = 1; page <= 3; page++) {
            // On pages 0 to 2 the left soft key leaves screen 10 open.
            g.press(Game.LEFT_SOFT);
            assertEquals("the link is only on the last page", 10, g.i("currentScreen"));
            turn(g, Game.RIGHT);
            assertEquals(page, g.i("pageIndex"));
        }
        // On the last page it ends the MIDlet, which shows as the bridge's current MIDlet
        // changing.
        g.press(Game.LEFT_SOFT);
        g.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != g.midlet, 5000);
    }

    /** Slides the main menu to the item and selects it, then waits for the screen. */
    static void open(Game g, int item, int screen) throws InterruptedException {
        // Slides by comparing indices, never through the wrap, and waits after each slide for menu
        // 0 to settle.
        while (g.i("carouselIndex") != item) {
            g.press(g.i("carouselIndex") < item ? Game.RIGHT : Game.LEFT);
            g.waitForMenu(0);
        }
        g.press(Game.LEFT_SOFT);
        g.waitForScreen(screen);
        // Screen 1 is another menu, which callers wait for with waitForMenu; other screens are
        // pages that must slide in first.
        if (screen != 1) {
            g.waitFor("the page", () -> g.i("listX") == 88 && g.i("listTargetX") == 88, 5000);
        }
    }

    /** Turns a page and waits for the new one to settle. */
    static void turn(Game g, int key) throws InterruptedException {
        g.press(key);
        g.waitFor("the page", () -> g.i("listX") == 88 && g.i("listTargetX") == 88, 5000);
    }
}
