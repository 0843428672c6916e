import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;

/**
 * Starts the packed MIDlet in MicroEmulator's headless host, the way a user's emulator loads it (the
 * default MIDlet class loader, the descriptor), and reaches the game's static state through that
 * class loader by reflection. Keys go in through GameCanvas.keyPressed and keyReleased.
 */
final class Game {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;

    final Object midlet;
    final Class<?> canvas;

    private Game(Object midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    /**
     * Starts the MIDlet; with a fresh store the record store of earlier runs is deleted first. The game
     * threads of MIDlets started before are ended first: the game loop never ends by itself and the
     * emulator only interrupts it, so an earlier game would go on saving into this run's record store.
     * A stop is repeated until the thread ends: the emulator's start of its launcher, which a game
     * thread runs after an exit, catches every Throwable and goes back to the game.
     */
    static Game start(boolean freshStore) throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            while (thread instanceof MIDletThread && thread.isAlive()) {
                thread.stop();
                thread.join(500);
            }
        }
        File home = new File(System.getProperty("game.home", "target/emulator-home"));
        if (freshStore) {
            delete(home);
        }
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--propertiesjad", "target/game.jad",
                "--appclasspath", "target/game.jar", "MainClass"});
        long end = System.currentTimeMillis() + 20000;
        Object midlet = MIDletBridge.getCurrentMIDlet();
        while (midlet == null || midlet == before || !midlet.getClass().getName().equals("MainClass")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        Game game = new Game(midlet);
        game.waitFor("the game thread", () -> game.get("instance") != null, 10000);
        return game;
    }

    /** Starts the MIDlet, skips the title with a key and waits for the main menu to settle. */
    static Game atMainMenu(boolean freshStore) throws Exception {
        Game game = start(freshStore);
        game.waitFor("the title", () -> game.i("currentScreen") == 6 && game.i("animTick") > 5, 20000);
        game.press(LEFT);
        game.waitFor("a menu", () -> game.i("currentScreen") == 1 && game.i("nextScreen") == 0, 20000);
        if (game.i("menuMode") == 3) {
            game.waitForMenu(3);
            game.press(LEFT_SOFT);
        }
        game.waitForMenu(0);
        return game;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** A GameCanvas field; an instance field is read on the running canvas. */
    Object get(String name) {
        try {
            Field f = field(name);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : get("instance"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Field field(String name) throws NoSuchFieldException {
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls the GameCanvas method of that name and argument count, on the running canvas if it is not static. */
    Object call(String name, Object... args) {
        for (Method m : canvas.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(get("instance"), args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    void keyDown(int key) {
        call("keyPressed", key);
    }

    void keyUp(int key) {
        call("keyReleased", key);
    }

    /** A key press and its release, each given a frame to be read. */
    void press(int key) throws InterruptedException {
        keyDown(key);
        Thread.sleep(100);
        keyUp(key);
        Thread.sleep(100);
    }

    /** A key press in a menu, then the wait for that menu to settle. */
    void pressInMenu(int key, int menu) throws InterruptedException {
        press(key);
        waitForMenu(menu);
    }

    void hold(int key, long ms) throws InterruptedException {
        keyDown(key);
        Thread.sleep(ms);
        keyUp(key);
        Thread.sleep(200);
    }

    int[] playerPos() {
        return (int[]) get("playerPos");
    }

    /** Closes a hint box of the first level once it takes keys. */
    void closeHint() throws InterruptedException {
        if (i("pauseCountdown") > 0) {
            waitFor("the hint box to take keys", () -> i("pauseCountdown") < 95, 2000);
            press(FIRE);
        }
    }

    /** From the main menu with no saved game: new game, the level at that place of the level menu, its story skipped. */
    void startLevel(int place) throws InterruptedException {
        waitForMenu(0);
        assertEquals("new game is the first item offered", 2, i("carouselIndex"));
        press(LEFT_SOFT);
        waitForMenu(1);
        for (int k = 0; k < place; k++) {
            press(RIGHT);
            waitForMenu(1);
        }
        press(LEFT_SOFT);
        waitForScreen(3);
        press(RIGHT);
        waitForScreen(4);
        long end = System.currentTimeMillis() + 15000;
        while (i("animTick") <= 20) {
            assertTrue("the level starts", System.currentTimeMillis() < end);
            closeHint();
            Thread.sleep(20);
        }
    }

    /** Holds right, tapping fire when asked, until x is reached; false when the player dies first. */
    boolean walkRight(int x, boolean fire) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        int step = 0;
        keyDown(RIGHT);
        try {
            while (playerPos()[0] < x) {
                if (i("state") == 6 || System.currentTimeMillis() > end) {
                    return false;
                }
                if (i("pauseCountdown") > 0) {
                    keyUp(RIGHT);
                    closeHint();
                    keyDown(RIGHT);
                }
                if (fire && ++step % 5 == 0) {
                    keyDown(FIRE);
                    Thread.sleep(90);
                    keyUp(FIRE);
                }
                Thread.sleep(90);
            }
            return true;
        } finally {
            keyUp(RIGHT);
            // A press and a release read in one frame are taken in the wrong order, so a new press waits a frame.
            Thread.sleep(200);
        }
    }

    /** In a level: the last life is lost to the first enemies with this score, and the game-over screen shows. */
    void loseLastLife(int score) throws InterruptedException {
        set("score", score);
        set("lives", 1);
        assertTrue("killed by the first enemies", !walkRight(10000, false));
        waitForScreen(5);
    }

    String text(byte[] bytes) {
        return new String(bytes);
    }

    void waitFor(String what, BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    void waitForScreen(int screen) throws InterruptedException {
        waitFor("screen " + screen, () -> i("currentScreen") == screen && i("nextScreen") == 0, 20000);
    }

    /** Waits for the menu to be open and still: the carousel slid in and no action pending. */
    void waitForMenu(int menu) throws InterruptedException {
        waitFor("menu " + menu, () -> i("currentScreen") == 1 && i("menuMode") == menu && i("slideState") == 0
                && i("nextScreen") == 0, 20000);
    }
}
