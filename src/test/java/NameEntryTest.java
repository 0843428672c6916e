import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 9: a top-five score at game over leads to the name entry, and the name goes into the table. The
 * score ties the second place, which keeps its own name one row down.
 */
public class NameEntryTest {
    @Test
    public void cursorAndLettersMakeTheNameThatTheTableKeeps() throws Exception {
        Game g = Game.atMainMenu(true);
        g.startLevel(0);
        g.loseLastLife(40000);
        g.press(Game.RIGHT);
        g.waitForScreen(11);
        g.waitFor("the panel", () -> g.i("listTop") == 0, 5000);

        g.press(Game.DOWN);
        g.press(Game.RIGHT);
        g.press(Game.UP);
        g.press(Game.RIGHT);
        g.press(Game.UP);
        g.press(Game.UP);
        g.press(Game.LEFT);
        g.press(Game.LEFT);
        g.press(Game.LEFT);
        g.press(Game.UP);
        assertEquals("8 raises a letter, 2 lowers it past A to - and Z, 4 and 6 move the cursor", "B-ZA-",
                g.text((byte[]) g.get("nameChars")));
        g.press(Game.LEFT_SOFT);
        g.waitForScreen(8);
        int[] scores = (int[]) g.get("bestScores");
        byte[][] names = (byte[][]) g.get("nameBytes");
        assertEquals(40000, scores[1]);
        assertEquals("B-ZA-", g.text(names[1]));
        assertEquals("the old second place moved down", 40000, scores[2]);
        assertEquals("CHAMP", g.text(names[2]));
        ((byte[]) g.get("nameChars"))[0] = 'Q';
        assertEquals("the row keeps its own copy of the name, apart from the next entry's", "B-ZA-", g.text(names[1]));
    }
}
