import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Game screen with its own loop thread. Nearly all state is static, so only one instance is
 * expected to be live. run sets instance once its thread starts.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static {
        System.gc();
    }

    public static boolean isRunning;
    public static boolean gameOver;
    public static boolean busy;
    public static boolean isDebugMode;
    public static boolean exiting;
    public static int clipY;
    public static int keyState = -1;
    public static boolean drawState;
    public static boolean drawMenu;
    public static int carouselSize;
    public static int[] levelCoords;
    public static String[] labels = {"", "", "", "", "", ""};
    public static Random random;
    public static GameCanvas instance;
    public static byte[] nameChars;
    public static String currentFile;
    public static int mapIndex;
    public static short[] shortTable;
    public static byte[] mapTiles;
    public static byte[] blockTiles;
    public static byte[][] tileTypes;
    public static int[] cameraPos = new int[2];
    public static int[] cameraPos2 = new int[2];
    public static int[] lastCameraPos = new int[2];
    public static int jumpFactor = 2;
    public static short[] animFrames;
    public static short[] headData;
    public static short[] spriteGridA;
    public static short[] frameSizes;
    public static short[] enemyFrameSet;
    public static int[] lastSolidPos = new int[2];
    public static int[] playerPos = new int[2];
    public static int[] lastPlayerPos = new int[2];
    public static int score;
    private static int frozenTicks;
    private static int coinCount2;
    private static int actionTimer;
    private static int actionFrames;
    private static int state;
    private static int facingDir;
    private static int facing;
    private static int moveInput;
    private static byte[] spriteBytes;
    private static byte[] tileBytes;
    private static int animFrame;
    private static int moveLatch;
    private static int dirChanges;
    private static int flashTimer;
    private static int energyTimer;
    private static short bonusPoints;
    private static int aimMode;
    private static int bonusCount;
    private static int[] stepCounts;
    private static byte[] bulletActive;
    private static byte[] bulletLevel;
    public static int deathCount;
    private static int coinCount;
    private static byte[] bulletTicks;
    private static byte[] frameBuffer;
    private static byte[] collisionMask;
    private static boolean backRequested;
    private static boolean canClimb;
    private static boolean climbing;
    private static int grabbedIndex;
    private static int bulletCount;
    public static int bulletSpeed;
    private static int[] bossPos = new int[2];
    private static int[] bossOrigin = new int[2];
    private static int phase;
    private static int phaseTimer;
    private static int menuCol;
    private static int cursorBlink;
    private static int health;
    private static int enemyCount;
    private static int patrolMode;
    private static int[] patrolPath;
    private static int comboCount;
    private static int comboTimer;
    private static Actor[] effects;
    private static boolean fullScreen;
    private static int pauseCountdown = 0;
    private static int gridW;
    private static int difficulty;
    public static short[] elementData;
    public static int drawStatusBar;
    public static Actor[] sprites;
    public static int spriteCount;
    public static int activeEnemy;
    public static long lastFrameTime;
    public static long currentTime;
    public static long lastHitTime;
    public static boolean hardMode;
    private static boolean isStageCleared = true;
    private static boolean isGameRunning = true;
    private static int lastLevel = -1;
    private static int prevLevel = -1;
    private static int lastSurface = 1;
    public static Image backgroundImage;
    public static short[] layoutValues;
    public static byte[] cursorData;
    public static byte animPhase;
    public static byte fadeMode;
    public static byte difficulty3;
    public static int animState;
    public static byte[] charWidths;
    public static byte[] charMap;
    public static Image backgroundImage2;
    private long lastFrameMs;
    public static int keyCode;
    public static int moveDirection;
    public static boolean jumpHeld;
    public static int chosenLevel;
    public static int moveTicks;
    private static int cheatState = 1;
    public static String[] labelTexts;
    public static int bulletCount2;
    public static int nextEvent = -1;
    public static int frameTicks;
    private static boolean cameraInitialized;
    private static Image[] iconImages;
    public static MainClass midlet;
    public static String userId;
    public static int lastKeyDown;
    public static int powerUps;
    public static byte[] levelUnlocked;
    public static int difficultyLevel = 1;
    public static String textData;
    private static int cheatEnabled;
    private static int netRetries;
    private static int netOffset;
    private static HttpConnection connection;
    private static InputStream responseStream;
    private static DataOutputStream requestStream;
    private static int sendBytes;
    private static int recvBytes;
    private static int fadeStep;
    public static int animTick;
    private static BitmapFont fontRenderer;
    private static int fontHeight;
    private static int carouselIndex;
    private static int menuMode;
    private static int menuHeight;
    private static int cursorX;
    private static int selectedOption;
    private static short carouselX;
    private static short carouselY;
    private static short hitBoxW;
    private static Image[] carouselImages;
    private static Image[] enemyFrames;
    private static Image[] itemFrames;
    private static int displayState;
    private static int itemCount;
    private static short bossX;
    private static short bossY;
    private static short bossSpeed;
    private static Image[] bossFrames;
    private static Image headerImage;
    private static int difficulty2;
    private static int fadeTarget;
    private static int fadeSpeed;
    private static boolean inSubmenu;
    private static boolean gameOver2;
    private static int lastStage;
    private static int lastLives;
    private static int lastCoins;
    private static int lastScore;
    private static short exitX;
    public static int offsetX2 = 48;
    public static int anchorColumn;
    public static int anchorRow;
    public static int sortedCount;
    public static int[] colorPalette;
    private static String[] soundNames;
    private static int menuSelection = 0;
    private static String[][] stringTable;
    /**
     * Input queues of 8 slots each. The run loop drains both every frame and resets their counts
     * to zero.
     */
    public static int[] eventX = new int[8];
    public static int[] eventY = new int[8];
    public static int eventCount;
    public static int[] drawX2 = new int[8];
    public static int[] drawY = new int[8];
    public static int drawCount;
    public static int dirtyCount;
    public static int[] bestScores;
    public static byte[][] nameBytes;
    public static int exitCount;
    public static int levelCopy;
    public static int animTicks;
    public static int direction;
    public static int layoutIndex;
    public static int bonus;
    public static int extraScore;
    public static int bonusFlag;
    public static int[] exitPos = null;
    public static byte[] playerInitials = null;
    public static short[] levelVisits = null;
    public static short[][] levelCounters = (short[][])null;
    public static int bestRank;
    public static int cameraMinY;
    public static Graphics canvasGraphics;
    public static Graphics bufferGraphics;
    public static boolean canPaint;
    public static int cursorState = -1;
    public int posX;
    public int posY;
    public static int retryCount;
    public static boolean allowRepaint;
    private static int lastPressed;
    private static int[] animOffsets;
    private static byte[][] mapLayers;
    public static byte[] mapData;
    public static int mapStartX;
    public static int frameDelay;
    public static int mapEndX;
    public static int mapEndY;
    public static byte[] tileAttributes;
    public static int introTimer;
    public static int pauseTimer;
    public static int fadeAlpha;
    public static int loadProgress;
    public static int[] columnCache;
    public static int[] colOffsets;
    public static int cameraMinX;
    public static int cameraMinY2;
    public static int viewWidth;
    public static int viewHeight;
    public static int drawX;
    public static int cellSize;
    public static boolean scrollInit = false;
    public static int clipX;
    public static int clipTop;
    public static int clipWidth;
    public static int clipHeight;
    public static int exitRequested;
    public static int fieldHeight;
    public static Image logoImage;
    public static Graphics logoGraphics;
    public static long startTime;
    public static Player musicPlayer;
    public static byte[][] sceneData;
    public static int autoplayCount = -1;
    public static byte[][] spriteData;
    public static short[][] spriteDefs;
    public static int[] frameDelays;
    public static Image[] spriteImages;
    public static final byte[] letterWidths = {5, 3, 4, 4, 4, 5, 5, 4, 5, 4};
    public static final byte[] digitWidths = {3, 3, 3, 5};
    public static final byte[] directionBits = {2, 0, 0, 0};
    public static final short[] frameOffsets2 = {8, 16};
    public static final int[] defaultIds = {50000, 40000, 30000, 20000, 10000};
    public static final String[] defaultNames = {"HEROS", "CHAMP", "ROOKY", "GAMER", "ACEPL"};
    public static final short[] sheetIconSizes = {40, 30};
    public static final short[] buttonSize = {16, 18};
    public static final int[] buttonPositions = {18, 72, 68, 72, 118, 72, 43, 112, 93, 112};
    public static final byte[][] cheatSequences = {{50, 50, 56, 56, 49, 51, 49, 51, 55, 57, 53}, {49, 50, 51, 49, 50, 51, 55, 56, 57}};
    public static final byte[] moveSpeeds = {2, 4, 6, 6, 6};
    public static final byte[] jumpSpeeds = {2, 3, 4, 5, 6};
    public static final byte[][] frameOffsets = {{4, 5, 4}, {9, 2, 9}};
    public static final short[] blockSizes = new short[]{12, 12};
    /**
     * Per-level tables, indexed by chosenLevel from 0 to 4. loadLevel and loadElements add up the
     * entries of earlier levels to find a level's offset in the packed files, so the order must
     * match the files.
     */
    public static final byte[] levelHeights = new byte[]{59, 60, 45, 64, 64};
    public static final short[] levelWidths = new short[]{62, 35, 41, 44, 37};
    public static final int[] mapRows = new int[]{20, 12, 32, 24, 4};
    public static final int[] mapCols = new int[]{17, 44, 32, 42, 128};
    /**
     * Indexed by actor type in loadElements, so actor types that reach it must stay below 20.
     */
    public static final byte[] entitySizes = new byte[]{0, 2, 4, 4, 6, 6, 6, 8, 8, 10, 12, 7, 16, 18, 19, 20, 21, 22, 30, 31};
    public static final byte[] enemyTypes = new byte[]{13, 14, 15, 18, 19, 20, 21};
    public static final short[] hitBoxesA = new short[]{30, 69, 30, 69, 12, 47, 50, 87, 50, 87, 54, 71, 54, 71, 54, 71, 54, 71};
    public static final short[] finalSprites = new short[]{38, 66, 38, 66, 38, 66, 38, 66, 50, 75, 50, 75};
    public static final short[] hitBoxesC = new short[]{46, 80};
    public static final short[] markerRects = new short[]{15, 18, 16, 16, 24, 20, 18, 8, 8, 7, 8, 7, 8, 7, 8, 7, 8, 7, 8, 7, 8, 7, 8, 7, 8, 7, 8, 7};
    public static final short[] buttonSizes = new short[]{20, 20};
    public static final byte[] menuImageCounts = new byte[]{8, 5, 4, 6};
    public static byte[] gridBuffer = new byte[]{1, 19, 0, 4, 3, 19, 0, 4, 9, 19, 0, 4, 11, 17, 0, 4, 15, 19, 0, 3, 13, 15, 0, 3, 4, 15, 0, 4, 3, 3, 0, 4, 9, 3, 0, 3};
    public static final int[] palette = new int[]{0, 0xFFFFFF, 0x1188, 0xFF0000, 0x99AA00, 0x555555, 0x77FF, 0xFF00, 0x1188, 0x101010, 0xE0E0E0};

    /**
     * Integer.MIN_VALUE comes back unchanged, because its negation overflows.
     */
    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Zero counts as positive, so sign(0) is 1.
     */
    public static int sign(int value) {
        return value == 0 ? 1 : abs(value) / value;
    }

    /**
     * rect holds left, top, right, bottom, and all four edges count as inside.
     */
    private static boolean inRect(int x0, int y0, int[] rect) {
        return x0 >= rect[0] && x0 <= rect[2] && y0 >= rect[1] && y0 <= rect[3];
    }

    /**
     * Bit 8 gives 4, otherwise bit 4 gives 2, and either of the two low bits adds one: 9 gives 5
     * and 6 gives 3. Zero returns -1, but a nonzero value with none of these bits, such as 16,
     * returns 0.
     */
    private static byte flagsToCount(byte flags) {
        byte count = 0;
        if (flags == 0) {
            return -1;
        }
        if ((flags & 8) == 8) {
            count = 4;
        } else if ((flags & 4) == 4) {
            count = 2;
        }
        if ((flags & 3) != 0) {
            ++count;
        }
        return count;
    }

    /**
     * midlet is set before the thread starts because run reads it at once. instance stays null
     * until run begins.
     */
    public GameCanvas(MainClass mainClass) {
        midlet = mainClass;
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        GameCanvas.instance = this;
        System.gc();
        fontRenderer = new BitmapFont(GameCanvas.readResource("/font.vfn"), 176, 208);
        fontHeight = fontRenderer.getHeight();
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
        this.setFullScreenMode(true);
        try {
            Thread.sleep(500L);
        }
        catch (Exception exception) {
        }
        retryCount = 0;
        GameCanvas.showScreen(0);
        // Seven steps follow, each ending in advanceProgress. Adding or removing a step means
        // changing this count.
        this.beginProgress(7);
        // getAppProperty returns null when the descriptor has no userid entry.
        GameCanvas.userId = GameCanvas.midlet.getAppProperty("userid");
        advanceProgress();
        spriteData = new byte[13][];
        spriteDefs = new short[13][];
        frameDelays = new int[13];
        spriteImages = new Image[13];
        bestScores = new int[5];
        nameBytes = new byte[5][5];
        lastFrameMs = System.currentTimeMillis();
        random = new Random();
        keyCode = 0;
        animTick = 0;
        fadeMode = 0;
        advanceProgress();
        String[] songs = new String[]{"/overture.mid", "/topgam_intro.mid", "/inicio.mid", "/gameover.mid", "/victoria.mid", "/malo.mid", "/overture_short.mid"};
        GameCanvas.loadSongs(songs);
        advanceProgress();
        GameCanvas.loadResourcePack("/files");
        advanceProgress();
        GameCanvas.loadHighScores();
        advanceProgress();
        GameCanvas.initSprites();
        GameCanvas.initMenus();
        labels = GameCanvas.loadStringArray(10, 6, 0);
        advanceProgress();
        GameCanvas.setStage(6);
        netRetries = 0;
        advanceProgress();
        GameCanvas.initCameraState();
        // directionBits is final, but its elements are not, so this changes the shared table for
        // the rest of the run.
        if (GameCanvas.bonusFlag != 0) {
            GameCanvas.directionBits[0] = 3;
        }
        drawState = true;
        do {
            int index;
            lastFrameMs = System.currentTimeMillis();
            // Queued pairs are handled before processInput and queued events after it. Both come
            // ahead of mainLoop, so input reaches the same frame.
            for (index = 0; index < drawCount; ++index) {
                GameCanvas.handleKey(drawX2[index], drawY[index]);
            }
            drawCount = 0;
            this.processInput();
            for (index = 0; index < eventCount; ++index) {
                GameCanvas.updateKeyState(eventX[index], eventY[index]);
            }
            eventCount = 0;
            if (drawMenu) {
                GameCanvas.changeScreen();
            }
            this.mainLoop();
            // keep a frame period of about 85 ms
            int delay = (int)(0x55L - (System.currentTimeMillis() - lastFrameMs));
            try {
                // The sleep is never shorter than 1 ms, so an overrun frame still yields. A 100 ms
                // frame gives a delay of -15 and a 1 ms sleep.
                Thread.sleep(delay < 1 ? (long)1 : (long)delay);
            }
            catch (Exception exception) {}
        } while (true);
    }

    /**
     * bound must not be zero, or % throws ArithmeticException.
     */
    public static int randomBelow(int bound) {
        return abs(random.nextInt()) % bound;
    }

    /**
     * A moveTicks of zero means a fresh start: the counters reset and exitPos becomes -1, which
     * makes loadElements place the camera from the start marker. Otherwise the counters reset only
     * once frozenTicks has reached zero.
     */
    private static void resetLevelState() {
        GameCanvas.stopSong();
        if (moveTicks == 0) {
            GameCanvas.frozenTicks = 5;
            GameCanvas.coinCount2 = 0;
            GameCanvas.score = 0;
            exitPos[0] = -1;
            exitPos[1] = -1;
        } else {
            GameCanvas.initCameraState();
            if (GameCanvas.frozenTicks == 0) {
                GameCanvas.frozenTicks = 5;
                GameCanvas.score = 0;
                GameCanvas.coinCount2 = 0;
                GameCanvas.layoutIndex = 5;
                GameCanvas.extraScore = 0;
                GameCanvas.bonus = 0;
            }
        }
        // Sprites and element data are dropped so that loadElements rebuilds them for the next
        // level.
        GameCanvas.spriteCount = 0;
        GameCanvas.sprites = null;
        GameCanvas.drawStatusBar = 0;
        GameCanvas.elementData = null;
        // moveTicks must be a valid index into levelVisits.
        GameCanvas.levelVisits[GameCanvas.moveTicks]++;
    }

    /**
     * Loads a level's blocks, map and elements, then resets player, bullet and camera state. Block
     * data and sprite set 0 are read only while blockTiles is null. The other sprite sets load
     * once and stay for later levels.
     */
    private static void loadLevel() {
        int offset;
        if (GameCanvas.blockTiles == null) {
            // 16 bytes per unit of level width. Level 2 is 41 wide, so it takes 656 bytes, read
            // after the 16 * (62 + 35) = 1552 bytes of levels 0 and 1.
            int size = 4 * GameCanvas.levelWidths[GameCanvas.chosenLevel] * 4;
            GameCanvas.blockTiles = new byte[size];
            GameCanvas.mapTiles = new byte[GameCanvas.mapRows[GameCanvas.chosenLevel] * GameCanvas.mapCols[GameCanvas.chosenLevel]];
            GameCanvas.levelCounters[GameCanvas.chosenLevel][0]++;
            // A nonzero moveTicks is used up here and cleared, keeping prevLevel and lastSurface.
            // Zero restarts from start marker 1 with no saved camera.
            if (GameCanvas.moveTicks == 0) {
                GameCanvas.prevLevel = -1;
                GameCanvas.lastSurface = 1;
                exitPos[1] = -1;
                exitPos[0] = -1;
            } else {
                GameCanvas.moveTicks = 0;
            }
            offset = 0;
            for (int level = 0; level < GameCanvas.chosenLevel; ++level) {
                offset += 16 * GameCanvas.levelWidths[level];
            }
            try {
                InputStream stream;
                // Spins until openStream returns a stream.
                for (stream = null; stream == null; stream = GameCanvas.openStream("/toki_bloques.bin")) {
                }
                stream.skip(offset);
                stream.read(GameCanvas.blockTiles);
                stream.close();
            }
            catch (Exception exception) {
            }
            GameCanvas.loadSpriteSet(0, new StringBuffer().append("/nivel").append(GameCanvas.chosenLevel).toString(), GameCanvas.levelHeights[GameCanvas.chosenLevel], GameCanvas.blockSizes);
        }
        System.gc();
        if (GameCanvas.spriteDefs[5] == null) {
            GameCanvas.loadSpriteSet(5, "/enemigos", 32, GameCanvas.frameSizes);
        }
        // Built from 14 shorts of spriteGridA starting at index 50 and 4 shorts of frameSizes
        // starting at index 28. It must exist before set 4 is loaded from it.
        GameCanvas.enemyFrameSet = new short[18];
        System.arraycopy(GameCanvas.spriteGridA, 50, GameCanvas.enemyFrameSet, 0, 14);
        System.arraycopy(GameCanvas.frameSizes, 28, GameCanvas.enemyFrameSet, 14, 4);
        if (GameCanvas.spriteDefs[4] == null) {
            GameCanvas.loadSpriteSet(4, "/rambacha", 9, GameCanvas.enemyFrameSet);
        }
        if (GameCanvas.spriteDefs[2] == null) {
            GameCanvas.loadSpriteSet(2, "/toki_cabezas", 14, GameCanvas.headData);
        }
        if (GameCanvas.spriteDefs[1] == null) {
            GameCanvas.loadSpriteSet(1, "/toki_cuerpos", 12, GameCanvas.animFrames);
        }
        if (GameCanvas.spriteDefs[8] == null) {
            GameCanvas.loadSpriteSet(8, "/marker", 14, GameCanvas.markerRects);
        }
        offset = 0;
        // Each earlier level takes rows times cols bytes. Level 1 starts after 20 * 17 = 340 bytes
        // and reads 12 * 44 = 528.
        for (int level = 0; level < GameCanvas.chosenLevel; ++level) {
            offset += GameCanvas.mapCols[level] * GameCanvas.mapRows[level];
        }
        try {
            InputStream stream;
            for (stream = null; stream == null; stream = GameCanvas.openStream("/toki_mapas.bin")) {
            }
            stream.skip(offset);
            stream.read(GameCanvas.mapTiles);
        }
        catch (Exception exception) {}
        GameCanvas.loadElements();
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        GameCanvas.currentTime = GameCanvas.lastFrameTime;
        GameCanvas.lastHitTime = GameCanvas.lastFrameTime;
        GameCanvas.moveDirection = 0;
        GameCanvas.bonusPoints = 300;
        GameCanvas.phase = -1;
        // Snaps the start y down to a 12-pixel row, so 131 becomes 120.
        GameCanvas.lastSolidPos[1] = GameCanvas.lastSolidPos[1] - GameCanvas.lastSolidPos[1] % 12;
        GameCanvas.playerPos[0] = GameCanvas.lastSolidPos[0];
        GameCanvas.playerPos[1] = GameCanvas.lastSolidPos[1];
        GameCanvas.lastPlayerPos[0] = GameCanvas.lastSolidPos[0];
        GameCanvas.lastPlayerPos[1] = GameCanvas.lastSolidPos[1];
        GameCanvas.state = 0;
        GameCanvas.facing = GameCanvas.facingDir;
        GameCanvas.moveInput = 0;
        GameCanvas.flashTimer = 0;
        GameCanvas.dirChanges = 0;
        GameCanvas.animFrame = 0;
        GameCanvas.moveLatch = 0;
        GameCanvas.energyTimer = 0;
        GameCanvas.bonusCount = 0;
        GameCanvas.stepCounts = new int[12];
        GameCanvas.bulletActive = new byte[6];
        for (int index = 0; index < 6; ++index) {
            GameCanvas.bulletActive[index] = 0;
        }
        GameCanvas.bulletLevel = new byte[6];
        GameCanvas.deathCount = 0;
        GameCanvas.coinCount = 0;
        GameCanvas.bulletTicks = new byte[6];
        GameCanvas.bulletCount = 0;
        GameCanvas.backRequested = true;
        GameCanvas.canClimb = true;
        GameCanvas.climbing = true;
        GameCanvas.grabbedIndex = 0;
        GameCanvas.bulletSpeed = 0;
        GameCanvas.activeEnemy = -1;
        GameCanvas.moveDirection = 0;
        GameCanvas.jumpHeld = false;
        GameCanvas.lastLevel = GameCanvas.prevLevel;
        GameCanvas.cameraInitialized = true;
        for (int index = 0; index < GameCanvas.cameraPos.length; ++index) {
            GameCanvas.lastCameraPos[index] = GameCanvas.cameraPos[index];
            GameCanvas.cameraPos2[index] = GameCanvas.cameraPos[index];
        }
        GameCanvas.gameOver2 = true;
        GameCanvas.levelCopy = GameCanvas.chosenLevel;
        GameCanvas.resetLayout();
        GameCanvas.saveHighScores();
        GameCanvas.setClipRect(-2, 10, 180, 168);
        // tile type of every 12-pixel cell of the level
        byte[] tiles = new byte[GameCanvas.mapRows[GameCanvas.chosenLevel] * 4 * (GameCanvas.mapCols[GameCanvas.chosenLevel] * 4)];
        int index = 0;
        // Each map cell is 48 pixels, four 12-pixel cells on a side, sampled at its top-left
        // pixel. Level 0 gives 80 rows of 68, which is 5440 bytes.
        for (int row = 0; row < GameCanvas.mapRows[GameCanvas.chosenLevel] * 4; ++row) {
            for (int col = 0; col < GameCanvas.mapCols[GameCanvas.chosenLevel] * 4; ++col) {
                tiles[index++] = (byte)GameCanvas.tileAt(col * 12, row * 12);
            }
        }
        GameCanvas.initMap(tiles, GameCanvas.mapCols[GameCanvas.chosenLevel] * 4, GameCanvas.mapRows[GameCanvas.chosenLevel] * 4, GameCanvas.spriteImages[0], GameCanvas.spriteData[0]);
        GameCanvas.updateCamera();
        GameCanvas.stopSong();
        // Start marker 8 gets song 5, and every other start marker gets song 0.
        if (GameCanvas.lastSurface != 8) {
            GameCanvas.playSong(0, 0);
        } else {
            GameCanvas.playSong(5, 0);
        }
        GameCanvas.sleep(50);
        // Key presses and events queued during loading are discarded, so none of them acts on the
        // new level.
        keyCode = 0;
        drawCount = 0;
        eventCount = 0;
        dirtyCount = 0;
    }

    /**
     * Reads this level's packed element records and turns them into the spawn point, the camera,
     * element triples in elementData and actors in sprites.
     */
    private static void loadElements() {
        int[] records = null;
        try {
            DataInputStream stream = null;
            while (stream == null) {
                stream = GameCanvas.openStream("/toki_elementos.bin");
            }
            DataInputStream input = new DataInputStream(stream);
            for (int level = 0; level < GameCanvas.chosenLevel; ++level) {
                // Each level's block starts with a short whose half is its record count. A value
                // of 40 means 20 records, so 80 bytes are skipped.
                input.skip((input.readShort() >> 1) * 4);
            }
            records = new int[input.readShort() >> 1];
            for (int index = 0; index < records.length; ++index) {
                records[index] = input.readInt();
            }
            input.close();
        }
        catch (Exception exception) {
        }
        // Room for 200 triples of x, y and code, counted by drawStatusBar, and for 100 actors,
        // counted by spriteCount. Neither count is checked against its array.
        GameCanvas.elementData = new short[600];
        GameCanvas.drawStatusBar = 0;
        GameCanvas.sprites = new Actor[100];
        GameCanvas.spriteCount = 0;
        byte groupSize = 0;
        byte groupIndex = 0;
        byte groupCount = 0;
        byte startCount = 0;
        byte[] flags = new byte[6];
        // A record with its top three bits clear stands alone. A nonzero value there starts a
        // group, and that many actor records follow it.
        boolean readingHeaders = true;
        for (int record = 0; record < records.length; ++record) {
            // packed record: bits 29-31 group size, 26-31 type, 21-25 y offset, 16-20 x offset, 10-15 flags, 0-9 map cell
            int type = (records[record] & 0xFC000000) >> 26 & 0x3F;
            // A 5-bit offset scaled by 1.5 stays inside a 48-pixel cell: 31 gives 46.
            int offsetX = ((records[record] & 0x001f0000) >> 16 & 0x1F) * 15 / 10;
            int offsetY = ((records[record] & 0x03e00000) >> 21 & 0x1F) * 15 / 10;
            int cell = records[record] & 0x3ff;
            for (int bit = 0; bit < flags.length; ++bit) {
                // The shift binds looser than +, so this reads bit 10 + bit.
                flags[bit] = (byte)((records[record] & 0xfc00) >> 10 + bit & 1);
            }
            // Cells are numbered row by row, mapCols to a row, and each cell is 48 pixels square.
            short cellX = (short)(cell % GameCanvas.mapCols[GameCanvas.chosenLevel] * 48 + offsetX);
            short cellY = (short)(cell / GameCanvas.mapCols[GameCanvas.chosenLevel] * 48 + offsetY);
            int[] adjust = GameCanvas.getElementOffset(type);
            short elementX = (short)(cellX + adjust[0]);
            short elementY = (short)(cellY + adjust[1]);
            if (readingHeaders) {
                if ((records[record] & 0xe0000000) == 0) {
                    // Type 2 becomes an entity of kind 3 to 6, chosen by flags 0 and 1.
                    if (type == 2) {
                        GameCanvas.addEntity((byte)(3 + (flags[1] << 1) + flags[0]), false, elementX, elementY);
                        continue;
                    }
                    if (type == 0 || type == 3 || type == 4) {
                        ++startCount;
                        // Start markers are counted in file order. The one equal to lastSurface
                        // sets the spawn. Earlier ones are dropped, and later ones are kept with
                        // their number in the high byte of the code.
                        if (startCount == GameCanvas.lastSurface) {
                            GameCanvas.lastSolidPos[0] = elementX;
                            GameCanvas.lastSolidPos[1] = elementY + 1;
                            // flags[0] picks jumpFactor 2 or 4 and facingDir 2 or 1.
                            GameCanvas.jumpFactor = 2 << flags[0];
                            GameCanvas.facingDir = (byte)(2 - flags[0]);
                            GameCanvas.cameraPos[0] = exitPos[0];
                            GameCanvas.cameraPos[1] = exitPos[1];
                            // With no saved camera, the camera is clamped so that a 15 by 14 tile
                            // view fits the map. x sits two tiles left of the start, or 12 tiles
                            // further when jumpFactor is 4. y is snapped to 48 and raised 120
                            // pixels, so a start y of 200 gives 72.
                            if (GameCanvas.cameraPos[0] == -1) {
                                GameCanvas.cameraPos[0] = Math.max(0, Math.min((GameCanvas.mapCols[GameCanvas.chosenLevel] * 4 - 15) * 12, GameCanvas.lastSolidPos[0] / 12 * 12 - 24 - (GameCanvas.jumpFactor >> 2) * 12 * 12));
                                GameCanvas.cameraPos[1] = Math.max(0, Math.min((GameCanvas.mapRows[GameCanvas.chosenLevel] * 4 - 14) * 12, GameCanvas.lastSolidPos[1] / 48 * 48 - 120));
                                continue;
                            }
                        } else {
                            if (startCount <= GameCanvas.lastSurface) continue;
                            GameCanvas.elementData[3 * GameCanvas.drawStatusBar] = elementX;
                            GameCanvas.elementData[3 * GameCanvas.drawStatusBar + 1] = elementY;
                            GameCanvas.elementData[3 * GameCanvas.drawStatusBar + 2] = (short)((startCount << 8) + (type + 1 << 3) + flags[0]);
                            ++GameCanvas.drawStatusBar;
                        }
                        continue;
                    }
                    if (type == 1 || type == 5) {
                        GameCanvas.elementData[3 * GameCanvas.drawStatusBar] = elementX;
                        GameCanvas.elementData[3 * GameCanvas.drawStatusBar + 1] = elementY;
                        GameCanvas.elementData[3 * GameCanvas.drawStatusBar + 2] = (short)((type + 1 << 3) + flags[0]);
                        ++GameCanvas.drawStatusBar;
                        continue;
                    }
                    continue;
                }
                readingHeaders = false;
                groupSize = (byte)((records[record] & 0xe0000000) >> 29 & 7);
                groupIndex = 0;
                GameCanvas.elementData[3 * GameCanvas.drawStatusBar] = elementX;
                GameCanvas.elementData[3 * GameCanvas.drawStatusBar + 1] = elementY;
                // The type bits overlap the group size, so only bits 27 and 28 go into a header's
                // code, with the group number in the high byte.
                GameCanvas.elementData[3 * GameCanvas.drawStatusBar + 2] = (short)(((type & 6) >> 1) + (groupCount << 8));
                ++GameCanvas.drawStatusBar;
                ++groupCount;
                continue;
            }
            // Groups numbered up to prevLevel spawn no actors, except types above 12. Their
            // records are still read, so the group count stays right.
            if (groupCount - 1 > GameCanvas.prevLevel || type > 12) {
                // Centres x on this type's frame in set 5 and moves y down by half the frame
                // height.
                short[] position = new short[]{(short)(elementX - GameCanvas.getFrameWidth(5, GameCanvas.entitySizes[type]) / 2), (short)(elementY + GameCanvas.getFrameHeight(5, GameCanvas.entitySizes[type]) / 2)};
                GameCanvas.sprites[GameCanvas.spriteCount] = new Actor((byte)(type & 0x3F), position, flags, (byte)(groupCount - 1));
                ++GameCanvas.spriteCount;
            }
            // The group ends after groupSize actor records. The next record is read as a
            // standalone or a header again.
            readingHeaders = ++groupIndex == groupSize;
        }
    }

    /**
     * Vertical nudge per element type. x is always 0, and a new array is returned on each call.
     */
    private static int[] getElementOffset(int type) {
        int[] offset;
        (offset = new int[2])[0] = 0;
        offset[1] = 0;
        if (type == 0 || type == 14 || type == 13) {
            offset[1] = offset[1] + 2;
        } else if (type == 12) {
            ++offset[1];
        } else if (type == 16) {
            offset[1] = offset[1] + 3;
        } else if (type == 15) {
            offset[1] = offset[1] + 2;
        }
        return offset;
    }

}
