/*
 * Exercises the game's internal rules one at a time against a single Game held at the main menu.
 * Each test writes named fields with g.set, runs a named method with g.call, and then checks
 * return values or the same arrays and fields afterwards. The Game is built once for the whole
 * class, so values left by one test carry into the next unless a test sets them again. The level
 * tests first reload the first level through loadFirstLevel, then work on its map, element records
 * and sprites. The helpers at the end read and write public actor fields by reflection and build a
 * new actor of a given kind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the game's own classes while it sits in the main menu, whose
 * loop touches none of the state used here.
 */
public class RulesTest {
    /**
     * One instance serves every test, so each test sets every field it relies on instead of
     * assuming defaults.
     */
    static Game g;

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        // Runs once before all tests in the class, not before each one.
        g = Game.atMainMenu(true);
    }

    // ---- best-score table ----

    @Test
    public void aNewScoreGoesAboveAnEqualOneAndPushesTheLastOut() {
        // The table is kept in descending order. Inserting 300 puts the new entry at index 2,
        // above the old 300. The old 300 moves to index 3 with its name CCCCC, 200 moves to index
        // 4 and 100 falls out.
        int[] scores = {500, 400, 300, 200, 100};
        // The assertions read these same arrays after the call, so the insertion must shift the
        // score and name rows in place and in step.
        byte[][] names = {"AAAAA".getBytes(), "BBBBB".getBytes(), "CCCCC".getBytes(), "DDDDD".getBytes(), "EEEEE".getBytes()};
        g.set("bestScores", scores);
        g.set("nameBytes", names);
        g.set("score", 300);
        assertEquals(true, g.call("insertHighScore"));
        assertArrayEquals(new int[] {500, 400, 300, 300, 200}, scores);
        assertEquals("the old entry moved down with its name", "CCCCC", g.text(names[3]));
        assertEquals("DDDDD", g.text(names[4]));

        // 199 is below the fifth entry, which is now 200, so the call returns false and no row
        // moves.
        g.set("score", 199);
        assertEquals("below the fifth: no name entry, the table stays", false, g.call("insertHighScore"));
        assertArrayEquals(new int[] {500, 400, 300, 300, 200}, scores);
        // 900 beats the top entry, goes to index 0 and shifts 500 down to index 1.
        g.set("score", 900);
        assertEquals(true, g.call("insertHighScore"));
        assertEquals(900, scores[0]);
        assertEquals(500, scores[1]);
    }

    // ---- texts ----

    @Test
    public void theTextTableSplitsSectionsAtBarsAndLinesAtCrlfAndAnswersEmptyOutOfRange() {
        // The first argument picks the table: passing the current textData keeps it, and a
        // different path loads that file. The next two arguments are the section index and the
        // line index within that section.
        String text = (String) g.get("textData");
        assertEquals("Resume", g.call("getString", text, 0, 0));
        assertEquals("Quit", g.call("getString", text, 1, 0));
        assertEquals("<Forest>", g.call("getString", text, 8, 1));
        assertEquals("Try again?", g.call("getString", text, 2, 7));
        assertEquals("", g.call("getString", text, 30, 0));
        assertEquals("", g.call("getString", text, 0, 20));
        // After the switch to /lang.txt, passing text again reloads the first table, as the next
        // assertion shows.
        assertEquals("another file is loaded when the path changes", "pt", g.call("getString", "/lang.txt", 5, 0));
        assertEquals("and the first again", "Resume", g.call("getString", text, 0, 0));
        // A failed load keeps the previous table in use, and loadStringTable reports the failure
        // by returning false.
        assertEquals("a missing file leaves the loaded table", "Resume", g.call("getString", "/missing.txt", 0, 0));
        assertEquals(false, g.call("loadStringTable", "/missing.txt"));
    }

    @Test
    public void theFontStepsOverEachGlyphRecordAndDrawsItsVectors() throws Exception {
        // A glyph record holds its code, width and vector count as two bytes each, followed by its
        // vectors. 0x50 takes two operand bytes, while 0x48 and 0x56 take three. The reader must
        // know each of these lengths to step over the record for code 200 and still land on 'B'.
        byte[] data = {
            1, 0, (byte) 128,                      // a character limit of 128 follows the leading nonzero byte
            0, 0, 0, 10, 0, 3, 0, 1,               // metrics: ascent 10, descent 3, leading 1
            0, 'A', 0, 6, 0, 2,                    // 'A', width 6, two vectors
            0x50, 1, 2,                            // a point at (1, 2)
            0x48, 0, 4, 3,                         // a line of 3 + 1 pixels from (0, 4)
            0, (byte) 200, 0, 9, 0, 1,             // a code past the limit, stepped over
            0x56, 0, 0, 5,
            0, 'B', 0, 7, 0, 1,                    // 'B', width 7
            0x50, 0, 0,
        };
        Class<?> fontClass = g.midlet.getClass().getClassLoader().loadClass("BitmapFont");
        Constructor<?> make = fontClass.getConstructor(byte[].class, int.class, int.class);
        Object font = make.newInstance(data, 0, 0);
        // The height adds ascent, descent and leading: 10 + 3 + 1 = 14.
        assertEquals(14, fontClass.getMethod("getHeight").invoke(font));
        Method measure = fontClass.getDeclaredMethod("measureWidth", String.class);
        measure.setAccessible(true);
        // The widths add up to 6 + 7 = 13, which is only possible if the record past the limit was
        // skipped correctly.
        assertEquals("both glyphs were found", 13, measure.invoke(font, "AB"));
        // A space has no glyph record, so its width comes from the ascent: 10 / 2 = 5.
        assertEquals("a space is half the ascent", 5, measure.invoke(font, " "));

        // A white 12 by 12 image lets each pixel drawn in black be read back and told apart.
        Image image = Image.createImage(12, 12);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 12, 12);
        graphics.setColor(0);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so the glyph is placed at (0, 0) and
        // its vector coordinates map directly to pixels.
        fontClass.getMethod("drawString", Graphics.class, String.class, int.class, int.class, int.class)
                .invoke(font, graphics, "A", 0, 0, 20);
        int[] row = new int[12 * 12];
        // With a scan length of 12, pixel (x, y) lands at index y * 12 + x.
        image.getRGB(row, 0, 12, 0, 0, 12, 12);
        // The point at (1, 2) is index 2 * 12 + 1 = 25. The 0xFFFFFF mask drops the alpha byte
        // before comparing.
        assertEquals("the point", 0, row[2 * 12 + 1] & 0xFFFFFF);
        // The line at (0, 4) with length byte 3 covers x = 0 to 3, one pixel more than the byte.
        // The next assertion checks that x = 4 stays white.
        for (int x = 0; x < 4; x++) {
            assertEquals("the line", 0, row[4 * 12 + x] & 0xFFFFFF);
        }
        assertEquals("nothing past the line", 0xFFFFFF, row[4 * 12 + 4] & 0xFFFFFF);
        assertEquals("nothing beside the point", 0xFFFFFF, row[2 * 12 + 2] & 0xFFFFFF);
    }

    // ---- level data ----

    @Test
    public void tilesComeFromTheBlockOfTheMapCellAndTheMapWraps() {
        loadFirstLevel();
        // 19 * 48 + 24 = 936, the same y that the start marker is snapped to in the element test.
        int floor = 19 * 48 + 24;
        assertEquals("the floor", 1, g.call("tileAt", 100, floor));
        assertEquals("air above it", 0, g.call("tileAt", 100, floor - 1));
        // Both points lie 12 above the floor in the first map cell. Only the one at x = 12 reads
        // tile 2, the climbable column.
        assertEquals("the climbable column of the first cell", 2, g.call("tileAt", 12, floor - 12));
        assertEquals(0, g.call("tileAt", 0, floor - 12));
        // The test expects 17 * 48 = 816 pixels to be the map's width, so x + 816 reads the same
        // tile as x.
        assertEquals("past the right edge the map wraps", g.call("tileAt", 12, floor - 12), g.call("tileAt", 12 + 17 * 48, floor - 12));
        // Negative coordinates read the same tile as (0, 0) instead of wrapping to the far side.
        assertEquals("negative coordinates read the first tile", g.call("tileAt", 0, 0), g.call("tileAt", -30, -30));
    }

    @Test
    public void elementRecordsGiveTheSpawnTriggersItemsAndTheActorsOfEachGroup() {
        loadFirstLevel();
        assertArrayEquals("start marker 1, its y snapped to the floor", new int[] {48, 936}, g.playerPos());
        // Each element record is three shorts (x, y, code), so the code of record i sits at 3 * i
        // + 2 and its x at 3 * i.
        short[] elements = (short[]) g.get("elementData");
        int count = g.i("elementCount");
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < count; i++) {
            codes.append(elements[3 * i + 2]).append(' ');
        }
        // weapon item, group 0, start marker 2, group 1, life, energy, weapon, boss point
        assertEquals("27 0 520 256 30 29 27 48 ", codes.toString());
        // Record 2 is start marker 2 (code 520), placed at x = 8 * 48 = 384.
        assertEquals("the checkpoint's x", 8 * 48, elements[3 * 2]);
        Object[] sprites = (Object[]) g.get("sprites");
        // Two groups of two actors make four sprites. sprites[2] is the first actor of group 1,
        // which the reload below confirms by putting it first.
        assertEquals(4, g.i("spriteCount"));
        assertEquals("centred on the element, standing on the floor", "240,936", position(sprites[0]));
        assertEquals(0, field(sprites[0], "mode"));
        assertEquals(1, field(sprites[2], "mode"));
        // A cooldown of -1 marks a sleeping actor; the switch test expects 4 once its group wakes.
        assertEquals("asleep until their switch", -1, field(sprites[0], "cooldown"));

        // Reloading with checkpointMarker 2 and checkpointGroup 0 skips group 0, so only group 1's
        // two actors are built. The count falls from 8 to 7 because start marker 2 is consumed,
        // just as start marker 1 is already missing from the eight records above.
        g.set("checkpointMarker", 2);
        g.set("checkpointGroup", 0);
        g.call("loadElements");
        assertEquals("start marker 2 places the spawn", 8 * 48, ((int[]) g.get("respawnPos"))[0]);
        assertEquals("groups up to checkpointGroup spawn nothing", 2, g.i("spriteCount"));
        assertEquals(1, field(((Object[]) g.get("sprites"))[0], "mode"));
        assertEquals("earlier start markers are dropped", 7, g.i("elementCount"));
    }

    @Test
    public void pickupsPayPointsCoinsWeaponsEnergyAndLivesAndTwentyCoinsGiveALife() {
        loadFirstLevel();
        g.set("state", 0);
        g.set("score", 0);
        g.set("lives", 3);
        // Each value is OR-ed with 24 to form an item code, giving 26, 24, 28, 29 and 30 in turn.
        int[] value = {2, 0, 4, 5, 6};
        // Coins start at 19, so the single coin taken makes twenty. The counter then resets to 0
        // and adds a life, so lives reach 3 + 1 + 1 from the life item = 5.
        g.set("coins", 19);
        for (int v : value) {
            // Each round builds a fresh array. Record 0 is placed 10 right of and 10 above the
            // player so it is touched; record 1 lies far off at (x + 100, 0) with code 24 and is
            // not.
            short[] elements = new short[600];
            elements[0] = (short) (g.playerPos()[0] + 10);
            elements[1] = (short) (g.playerPos()[1] - 10);
            elements[2] = (short) (24 | v);
            elements[3] = (short) (g.playerPos()[0] + 100);
            elements[5] = 24;
            g.set("elementData", elements);
            g.set("elementCount", 2);
            // Taking record 0 removes it by moving later records down. elementCount drops to 1,
            // and record 1's x now appears at index 0.
            g.call("updateTriggers");
            assertEquals("the taken item is removed and the next moves down", 1, g.i("elementCount"));
            assertEquals(g.playerPos()[0] + 100, elements[0]);
        }
        assertEquals("a coin 1000, points 500", 1500, g.i("score"));
        assertEquals("the twentieth coin starts the count again", 0, g.i("coins"));
        assertEquals("one life for the coins, one for the life item", 5, g.i("lives"));
        assertEquals("weapon level 2", 2, g.i("weaponLevel"));
        assertEquals(10, g.i("weaponTimer"));
        assertEquals(20, g.i("energyTimer"));
    }

    @Test
    public void onlyTheFirstSwitchNotYetFiredIsTestedAndItWakesItsGroup() {
        loadFirstLevel();
        Object[] sprites = (Object[]) g.get("sprites");
        g.set("state", 0);
        // wokenGroup -1 and both armed flags let this frame's move fire a switch and the
        // checkpoint.
        g.set("wokenGroup", -1);
        g.set("switchArmed", true);
        g.set("triggerArmed", true);
        // One step from x 100 to 480 (10 * 48) crosses group 0's switch, the checkpoint at 384 and
        // group 1's switch. Each call still tests only the first switch not yet fired.
        g.set("lastPlayerPos", new int[] {100, 936});
        g.set("playerPos", new int[] {10 * 48, 936});
        g.call("updateTriggers");
        // Waking moves the group's cooldown from -1 to 4 and records the group number in
        // wokenGroup.
        assertEquals("group 0 woke", 4, field(sprites[0], "cooldown"));
        assertEquals("group 1, crossed as well, waits for the next frame", -1, field(sprites[2], "cooldown"));
        assertEquals(0, g.i("wokenGroup"));
        assertEquals("the checkpoint was crossed", 2, g.i("checkpointMarker"));
        // Re-arming lets the next call reach group 1's switch, now the first one not yet fired.
        g.set("switchArmed", true);
        g.call("updateTriggers");
        assertEquals(4, field(sprites[2], "cooldown"));
    }

    // ---- collisions ----

    @Test
    public void overlapFlagsMarkThePlayerEdgesInsideASpriteAndALivePartHitsOnce() throws Exception {
        loadFirstLevel();
        g.set("state", 0);
        g.set("playerBodyFrame", 2);
        g.set("playerHeadFrame", 0);
        g.set("activeEnemy", -1);
        g.set("playerPos", new int[] {100, 200});
        Object[] sprites = (Object[]) g.get("sprites");
        Object enemy = sprites[0];
        field(enemy, "cooldown", 0);
        // The player's box is 100..124 by 164..200; the enemy's is 24 by 24 above its position.
        ((short[]) field(enemy, "position"))[0] = 90;
        ((short[]) field(enemy, "position"))[1] = 214;
        // The enemy box spans x 90 to 114 and y 190 to 214. It holds the player's left edge (x
        // 100) and bottom edge (y 200), giving 6. The right edge then adds 8, which makes 14 in
        // the third case.
        assertEquals("left and bottom edges inside", (byte) 6, g.call("checkEntityOverlap", 0));
        ((short[]) field(enemy, "position"))[0] = 125;
        // x 125 gives a box of 125 to 149, one past the player's right edge at 124. At x 100 the
        // box spans 100 to 124 and includes both edges, so touching counts.
        assertEquals("apart", (byte) 0, g.call("checkEntityOverlap", 0));
        ((short[]) field(enemy, "position"))[0] = 100;
        ((short[]) field(enemy, "position"))[1] = 210;
        assertEquals("standing in it: left, right and bottom edges", (byte) 14, g.call("checkEntityOverlap", 0));
        field(enemy, "cooldown", -1);
        // cooldown -1 is the sleeping state, which the overlap check ignores.
        assertEquals("a sleeping sprite cannot be touched", (byte) 0, g.call("checkEntityOverlap", 0));

        // health 0 makes the shooter dead, but its part 0 is still live and sits at (110, 180),
        // inside the player's box. Touching it gives flag 16 and clears the part's state.
        Object shooter = actor(7);
        sprites[0] = shooter;
        field(shooter, "cooldown", 0);
        field(shooter, "health", 0);
        ((byte[]) field(shooter, "partState"))[0] = 1;
        field(shooter, "activeParts", 1);
        short[] parts = (short[]) field(shooter, "parts");
        parts[0] = 110;
        parts[1] = 180;
        assertEquals("a dead shooter's part still hits", (byte) 16, g.call("checkEntityOverlap", 0));
        assertEquals("and is gone", 0, ((byte[]) field(shooter, "partState"))[0]);
        // The cleared part no longer counts, so a live part hits only once.
        assertEquals((byte) 0, g.call("checkEntityOverlap", 0));
    }

    @Test
    public void aBulletHitsOneEnemyOnceAndABulletStoppedByAWallHitsNone() {
        loadFirstLevel();
        g.set("bossPhase", -1);
        g.set("bulletSpeed", 0);
        g.set("cameraPos", new int[] {100, 800});
        Object[] sprites = (Object[]) g.get("sprites");
        // Both enemies sit at (200, 945) with boxes reaching 24 above it, so y 930 and y 940 both
        // fall inside them.
        for (int j = 0; j < 2; j++) {
            field(sprites[j], "cooldown", 0);
            field(sprites[j], "health", 3);
            ((short[]) field(sprites[j], "position"))[0] = 200;
            ((short[]) field(sprites[j], "position"))[1] = 945;
        }
        // Each shot moves 12 to the right, onto (200, 930) in the air and then (200, 940) in the floor.
        for (int y : new int[] {930, 940}) {
            // bulletPos holds two ints for each of six bullets. Bullet 0 starts at (188, y), and
            // its step of 12 brings it to x 200.
            g.set("bulletPos", new int[] {188, y, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            g.set("bulletActive", new byte[] {2, 0, 0, 0, 0, 0});
            g.set("bulletLevel", new byte[6]);
            g.set("bulletTicks", new byte[6]);
            g.set("bulletCount", 1);
            g.call("updateBullets");
            // Whether it ends on an enemy or on the floor, the shot ends and bulletCount returns
            // to 0.
            assertEquals("the shot ended once", 0, g.i("bulletCount"));
            assertEquals(0, ((byte[]) g.get("bulletActive"))[0]);
        }
        // Only sprite 0 lost health, from 3 to 2. The air shot stopped at the first enemy, and the
        // floor shot reached neither.
        assertEquals("the first enemy took the one hit", 2, field(sprites[0], "health"));
        assertEquals("the enemy behind it none", 3, field(sprites[1], "health"));
    }

    @Test
    public void flagsToCountReadsTheAimBits() {
        // No bits gives -1. The single bits 2, 4, 8 and 16 give 1, 2, 4 and 0. The combination 6
        // (2 | 4) gives 3, and 9 (8 | 1) gives 5.
        assertEquals((byte) -1, g.call("flagsToCount", (byte) 0));
        assertEquals((byte) 4, g.call("flagsToCount", (byte) 8));
        assertEquals((byte) 5, g.call("flagsToCount", (byte) 9));
        assertEquals((byte) 2, g.call("flagsToCount", (byte) 4));
        assertEquals((byte) 3, g.call("flagsToCount", (byte) 6));
        assertEquals((byte) 1, g.call("flagsToCount", (byte) 2));
        assertEquals((byte) 0, g.call("flagsToCount", (byte) 16));
    }

    // ---- key sequences ----

    @Test
    public void aWrongKeyEndsTheSequenceAndIsNotTakenAsANewStart() {
        // 49 to 51 and 55 to 57 are the ASCII codes of '1' to '3' and '7' to '9'. The second loop
        // shows that the full sequence is 1 2 3 1 2 3 7 8 9.
        g.set("unlockedLevels", 1);
        g.set("cheatIndex", -1);
        g.set("cheatStep", 0);
        // The match breaks at the sixth key, a 1 where 3 was due. If that 1 began a new match, the
        // keys after it would complete the sequence, so the levels staying locked proves it did
        // not.
        for (int key : new int[] {49, 50, 51, 49, 50, 49, 50, 51, 49, 50, 51, 55, 56, 57}) {
            g.call("checkCheatSequence", key);
        }
        assertEquals("not opened", 1, g.i("unlockedLevels"));
        for (int key : new int[] {49, 50, 51, 49, 50, 51, 55, 56, 57}) {
            g.call("checkCheatSequence", key);
        }
        // The full sequence raises unlockedLevels from 1 to 5.
        assertEquals(5, g.i("unlockedLevels"));
        assertEquals("matching starts over", -1, g.i("cheatIndex"));
    }

    // ---- helpers ----

    /** Loads the first level's map and elements the way the game does on a fresh start. */
    static void loadFirstLevel() {
        g.set("chosenLevel", 0);
        g.set("continuing", 0);
        g.set("blockTiles", null);
        g.call("loadLevel");
    }

    /**
     * The class is looked up through the MIDlet's own class loader, as the font test does. The
     * arguments are the kind, a two-short position, a six-byte array and a zero byte.
     */
    static Object actor(int kind) throws Exception {
        Class<?> actorClass = g.midlet.getClass().getClassLoader().loadClass("Actor");
        return actorClass.getConstructor(byte.class, short[].class, byte[].class, byte.class)
                .newInstance((byte) kind, new short[] {0, 0}, new byte[6], (byte) 0);
    }

    /**
     * getField finds only public fields. Any reflection failure is rethrown unchecked so tests
     * need not declare it.
     */
    static Object field(Object actor, String name) {
        try {
            return actor.getClass().getField(name).get(actor);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes an int field such as cooldown or health by name, wrapping failures in the same way.
     */
    static void field(Object actor, String name, int value) {
        try {
            actor.getClass().getField(name).setInt(actor, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Formats the position as "x,y" so it can be checked in one string comparison.
     */
    static String position(Object actor) {
        short[] p = (short[]) field(actor, "position");
        return p[0] + "," + p[1];
    }
}
