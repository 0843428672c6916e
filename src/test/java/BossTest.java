import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: the boss at the end of a level, the time bonus, the next level and the ending. */
public class BossTest {
    @Test
    public void theBossPointStartsTheBossWhoseDefeatCountsTheTimeBonusAndLoadsTheNextLevel() throws Exception {
        Game g = Game.atMainMenu(true);
        g.startLevel(0);
        defeatTheBoss(g, 13 * 48);
        int score = g.i("score");
        int bonus = g.i("bonusPoints");
        assertTrue(bonus > 0);
        g.waitFor("the next level", () -> g.i("chosenLevel") == 1 && g.i("bossPhase") == -1, 30000);
        assertEquals("the time bonus was counted into the score", score + 10 * bonus, g.i("score"));
        assertEquals("the second level is open", 2, g.i("unlockedLevels"));
        assertEquals("and loaded, at its start", 48, g.playerPos()[0]);
        assertEquals(-1, g.i("bossPhase"));
    }

    @Test
    public void afterTheFifthLevelTheEndingStoryLeadsToTheScoreTable() throws Exception {
        Game g = Game.atMainMenu(true);
        // A game saved at the last checkpoint of the fifth level, as the game saves one there.
        g.set("savedLevel", 4);
        g.set("savedMarker", 3);
        g.set("savedGroup", 1);
        g.set("savedLives", 5);
        g.set("savedScore", 1000);
        g.set("hasSavedGame", 1);
        g.pressInMenu(Game.RIGHT, 0);
        g.press(Game.LEFT_SOFT);
        g.waitForScreen(4);
        assertEquals(4, g.i("chosenLevel"));
        defeatTheBoss(g, 124 * 48);
        g.waitForScreen(7);
        g.waitForScreen(8);
        assertEquals("no level after the fifth", 5, g.i("chosenLevel"));
    }

    /**
     * Walks to the boss point firing; the boss, brought down to its last point (and its count of the
     * damage taken in this appearance with it), is then shot from below. A death starts the walk again.
     */
    static void defeatTheBoss(Game g, int bossPoint) throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        while (g.i("bossPhase") != 4) {
            assertTrue("the boss is beaten", System.currentTimeMillis() < end);
            if (g.i("bossPhase") == -1) {
                if (!g.walkRight(bossPoint + 12, true)) {
                    g.waitFor("the restart", () -> g.i("state") == 0, 10000);
                }
                g.set("bossHealth", 1);
                g.set("lastBossHealth", 1);
                continue;
            }
            if (g.i("state") == 6) {
                g.waitFor("the restart", () -> g.i("state") == 0, 10000);
                continue;
            }
            int[] boss = (int[]) g.get("bossPos");
            int x = g.playerPos()[0] + 12;
            int want = boss[0] + 20 - Math.abs(g.playerPos()[1] - 18 - (boss[1] - 24)) - 10;
            if (x < want - 12 || x > want + 12) {
                int key = x < want ? Game.RIGHT : Game.LEFT;
                g.keyDown(key);
                Thread.sleep(90);
                g.keyUp(key);
            }
            g.keyDown(Game.FIRE);
            Thread.sleep(90);
            g.keyUp(Game.FIRE);
            Thread.sleep(90);
        }
        assertEquals("the level end", 5, g.i("state"));
    }
}
