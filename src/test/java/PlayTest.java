/*
 * Plays the first level, checking a jump and a crouch and walking with fire through the first
 * enemy group to the checkpoint. It then walks without firing into the second group and checks the
 * restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/** Job 4: playing the first level. */
public class PlayTest {
    @Test
    public void walkJumpFireWakeTakeItemsPassTheCheckpointThenADeathRestartsThereWithOneLifeLess() throws Exception {
        Game g = Game.atMainMenu(true);
        g.startLevel(0);
        int floor = g.playerPos()[1];
        int lives = g.i("lives");

        g.keyDown(Game.UP);
        int top = floor;
        // Forty samples 20 ms apart while 2 is held; a smaller y is higher, so floor - top is the
        // jump height.
        for (int k = 0; k < 40; k++) {
            top = Math.min(top, g.playerPos()[1]);
            Thread.sleep(20);
        }
        g.keyUp(Game.UP);
        assertTrue("2 jumps", floor - top >= 30);
        g.waitFor("the landing", () -> g.i("state") == 0 && g.playerPos()[1] == floor, 5000);
        g.press(Game.DOWN);
        assertEquals("8 crouches", 1, g.i("state"));
        g.press(Game.UP);
        g.waitFor("standing up", () -> g.i("state") == 0, 2000);

        assertTrue("walked through the first group", g.walkRight(400, true));
        assertEquals("the weapon power-up was taken", 1, g.i("weaponLevel"));
        Object[] sprites = (Object[]) g.get("sprites");
        for (int i = 0; i < 2; i++) {
            // Sprites 0 and 1 are the first group; each must be gone or at zero health.
            assertTrue("the first group woke and was shot", sprites[i] == null || health(sprites[i]) == 0);
        }
        assertTrue("points for the enemies and their drops", g.i("score") >= 200);
        assertEquals("the checkpoint is start marker 2", 2, g.i("checkpointMarker"));

        // Without fire, the walk ends in a death before the far target x.
        assertFalse("the second group kills a player who does not fire", g.walkRight(10000, false));
        g.waitFor("the restart", () -> g.i("state") == 0 && g.i("lives") == lives - 1, 10000);
        assertEquals("back at the checkpoint", 8 * 48, g.playerPos()[0]);
    }

    static int health(Object actor) throws Exception {
        // The actor's class is not known to the tests at compile time, so its public health field
        // is read by reflection.
        Field f = actor.getClass().getField("health");
        return f.getInt(actor);
    }
}
