import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean isRunning;
    public static boolean gameOver;
    public static boolean busy;
    public static boolean isDebugMode;
    public static boolean exiting;

    public static int keyState;
    public static boolean needRedraw;
    public static int carouselSize;
    public static int[] levelCoords;
    public static Random random;

    public static byte[] nameChars;
    public static String statusMessage;
    public static int mapIndex;
    public static short[] shortTable;
    public static byte[] mapTiles;
    public static byte[] blockTiles;
    public static byte[][] tileTypes;
    public static int[] cameraPos;
    public static int[] cameraPos2;
    public static short[] animFrames;
    public static short[] headData;
    public static short[] spriteGridA;
    public static short[] frameSizes;
    public static int[] playerPos;
    public static int score;

    private static int frozenTicks;
    private static int coinCount2;
    private static int actionTimer;
    private static int actionFrames;
    private static int state;
    private static int facingDir;
    private static int facing;
    private static int moveInput;

    private static byte[] slopeTable;
    private static byte[] slopeTable2;
    private static int animFrame;
    private static int moveLatch;
    private static short bonusPoints;
    private static int bonusCount;

    private static byte[] dirTable;
    private static byte[] dirTable2;
    private static byte[] jumpTable;
    private static byte[] jumpTable2;
    private static boolean canClimb;
    private static int phase;
    private static int pauseCountdown;
    private static int difficulty;

    public static short[] elementData;
    public static int tick;
    public static Actor[] sprites;
    public static int spriteCount;
    public static int activeEnemy;
    public static long lastHitTime;

    private static int prevLevel;
    private static int lastSurface;

    public static Image backgroundImage;
    public static byte animPhase;
    public static byte fadeMode;
    public static byte difficulty3;
    public static int animState;
    public static byte[] charWidths;
    public static byte[] charMap;

    public static Image backgroundImage2;
    public static int keyCode;
    public static int moveDirection;
    public static boolean jumpHeld;
    public static int chosenLevel;
    private static int cheatState;
    public static String[] labelTexts;
    public static int nextEvent;
    public static int frameTicks;
    private static boolean cameraInitialized;
    private static Image[] iconImages;
    public static MainClass midlet;
    public static String currentFile;
    public static int lastKeyDown;
    public static int languageCount;
    public static byte[] levelUnlocked;
    public static int difficultyLevel;
    public static String textData;
    private static int cheatEnabled;
    private static int netRetries;
    private static int netOffset;
    private static int fadeStep;
    public static int animTick;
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
    private static Image[] bossFrames;
    private static Image headerImage;
    private static boolean inSubmenu;
    private static String[] soundNames;
    public static int lives;
    public static int continues;
    public static int[] bestScores;
    public static byte[][] nameBytes;
    public static int energy;
    public static int levelCopy;
    public static int animTicks;
    public static int direction;
    public static int layoutIndex;
    public static int bonus;
    public static int extraScore;
    public static int bonusFlag;
    public static byte[] playerInitials;
    public static int bestRank;
    public static int cameraMinY;
    public static Graphics canvasGraphics;
    public static Graphics bufferGraphics;
    public static int levelTime;
    public int screenWidth;
    public int screenHeight;
    public static int currentColor;
    public static boolean allowRepaint;
    public static int volume;
    public static int vibration;
    public static short[][] spriteDefs;
    public static final byte[] menuStartItems;
    public static final short[] frameOffsets2;
    public static final short[] sheetIconSizes;
    public static final byte[] levelHeights;
    public static final short[] buttonSizes;
    public static final byte[] menuImageCounts;
    public static final int[] palette;

    // Steps from (x, y) in the given direction until a solid tile or the screen edge;
    // returns -1 when a wall lies no farther away than the target actor.
    private static byte probeMove(byte dirMask, int x, int y, byte index) {
        if (dirMask == 0) {
            return -1;
        }
        
        int startX = x, startY = y;

        int dxToTarget = sprites[index].getCenterX() - x;
        int dyToTarget = sprites[index].getCenterY() - y;
        int targetDist = dxToTarget * dxToTarget + dyToTarget * dyToTarget;

        int stepSize = 12;
        byte tile;
        // The first step is taken before the screen-edge test, so at least one tile is always
        // checked. Distances stay squared, so no square root is needed. Example: a wall found two
        // steps away gives 24 * 24 = 576. A target 20 px away gives 400. Since 576 > 400 the wall
        // lies beyond the target and index is returned.
        do {
            // Bit 0x01 moves left and 0x02 right, with 0x01 winning when both are set. On the y
            // axis 0x04 moves down and 0x08 up, with 0x04 winning. Each step is 12 px.
            if ((dirMask & 0x01) == 1) {
                x -= stepSize;
            } else if ((dirMask & 0x02) == 2) {
                x += stepSize;
            }

            if ((dirMask & 0x04) == 4) {
                y += stepSize;
            } else if ((dirMask & 0x08) == 8) {
                y -= stepSize;
            }

            // The low six bits of a tile index the 64-entry row of tileTypes for the current
            // level.
            tile = tileTypes[chosenLevel][tileAt(x, y) & 0x3f];
            if (tile == 1) {
                int dist = (x - startX) * (x - startX) + (y - startY) * (y - startY);
                if (dist <= targetDist) {
                    return -1;
                }
                return index;
            }
        } while (x - cameraPos2[0] >= 0 && x - cameraPos2[0] <= 176
                && y - cameraPos2[1] >= 0 && y - cameraPos2[1] <= 208);
        return index;
    }

    private static void updateScreen(int screen) {
        System.gc();
        animTick = 0;
        keyCode = 0;
        // 127 means advance along the fixed chain 6 -> 2 -> 1 -> 3, or 5 -> 1. Any other value
        // selects that screen directly.
        if (screen != 127) {
            cheatEnabled = screen;
        } else if (cheatEnabled == 6) {
            cheatEnabled = 2;
        } else if (cheatEnabled == 2) {
            cheatEnabled = 1;
            // A negative lastKeyDown means no language has been picked yet. Menu 3 builds its
            // carousel from the available languages.
            menuHeight = lastKeyDown < 0 ? 3 : 0;
        } else if (cheatEnabled == 1) {
            // The title background is dropped only when moving on to screen 3. The other screens
            // reload it if it is null.
            backgroundImage2 = null;
            cheatEnabled = 3;
        } else if (cheatEnabled == 5) {
            cheatEnabled = 1;
            menuHeight = 0;
        }

        if (cheatEnabled == 6) {
            iconImages = new Image[7];
            iconImages[1] = loadImage("/topgam");
            iconImages[2] = loadImage("/presents");
            iconImages[3] = loadImage("/ruido0");
            iconImages[4] = loadImage("/ruido1");
            iconImages[5] = loadImage("/ruido2");
            iconImages[6] = loadImage("/ruido3");
            backgroundImage2 = loadImage("/TOKI_SCR");
            loadTables();
            loadSpriteSet(9, "/typo0", 160, frameOffsets2);
        } else if (cheatEnabled == 1) {
            unloadSpriteSet(2);
            unloadSpriteSet(1);
            unloadSpriteSet(8);
            showScreen(1);

            if (backgroundImage2 == null) {
                backgroundImage2 = loadImage("/TOKI_SCR");
            }

            enterMenu(menuHeight);
        } else if (cheatEnabled == 2) {
            currentColor = palette[0];
            showScreen(0);

            if (backgroundImage2 == null) {
                backgroundImage2 = loadImage("/TOKI_SCR");
            }

            if (spriteDefs[9] == null) {
                loadSpriteSet(9, "/typo0", 160, frameOffsets2);
            }

            fadeStep = 6;
        } else if (cheatEnabled == 8) {
            if (spriteDefs[9] == null) {
                loadSpriteSet(9, "/typo0", 160, frameOffsets2);
            }

            showScreen(1);

            if (spriteDefs[10] == null) {
                loadSpriteSet(10, "/typo1", 160, frameOffsets2);
            }

            enterOptions();
        } else if (cheatEnabled == 9) {
            showScreen(1);
            setupHelpScreen();
        } else if (cheatEnabled == 4) {
            showScreen(1);
            unloadSpriteSet(10);
            System.gc();

            if (bonusFlag != 0) {
                // menuStartItems is a final array, but its elements can still change. This changes
                // the item menu 0 opens on for the rest of the run.
                menuStartItems[0] = 0x3;
            }

            resetLevelState();
            loadLevel();
        } else if (cheatEnabled == 10) {
            showScreen(1);
            setupConfigScreen();
        } else if (cheatEnabled != 5) {
            if (cheatEnabled == 11) {
                stopSong();

                if (spriteDefs[9] == null) {
                    loadSpriteSet(9, "/typo0", 160, frameOffsets2);
                }

                showScreen(1);

                if (spriteDefs[10] == null) {
                    loadSpriteSet(10, "/typo1", 160, frameOffsets2);
                }

                byte[] imgNumIcons = { 6 };
                boolean[] isAnimIcons = { false };

                loadSpriteSet(12, "/botones", imgNumIcons[0], buttonSizes);
                headerImage = renderTextColor(getString(textData, 13, 0), palette[2]);
                carouselImages = null;
                System.gc();
                menuMode = -1;
                displayState = 1;
                itemCount = 1;
                nameChars = playerInitials;
                mapIndex = 0;
                animTick = 10;
            } else if (cheatEnabled == 12) {
                showScreen(1);
                headerImage = renderTextColor(getString(textData, 15, 0), palette[2]);
                bossFrames = null;
                netOffset = 5;
                selectedOption = 0;
                keyCode = 0;
                animTick = 10;
            } else if (cheatEnabled == 3) {
                showScreen(1);
                loadStoryScene((byte) 0);
            } else if (cheatEnabled == 7) {
                if (spriteDefs[9] == null) {
                    loadSpriteSet(9, "/typo0", 160, frameOffsets2);
                }

                showScreen(1);

                if (spriteDefs[10] == null) {
                    loadSpriteSet(10, "/typo1", 160, frameOffsets2);
                }

                loadStoryScene((byte) 1);
            } else if (cheatEnabled == 13) {
                showScreen(1);
                stopSong();
                loadScreen((byte) 19, (byte) 0);
                headerImage = renderTextColor(getString(textData, 19, 0), palette[2]);

                String[] infoStrings = loadStringArray(8, 5, 0);
                infoStrings[0] += ((MIDlet) midlet).getAppProperty("MIDlet-Name");
                infoStrings[1] += ((MIDlet) midlet).getAppProperty("MIDlet-Version");
                infoStrings[3] = ((MIDlet) midlet).getAppProperty("MIDlet-Vendor");
                bossFrames = new Image[5];

                for (int i = 0; i < 5; i++) {
                    // Index 3 takes the vendor property directly and can be null. Every entry is
                    // set to at least "" before it is rendered.
                    if (infoStrings[i] == null) {
                        infoStrings[i] = "";
                    }

                    bossFrames[i] = renderText(infoStrings[i]);
                }

                menuMode = -1;
                displayState = 0;
                itemCount = 1;
                selectedOption = 0;
            } else if (cheatEnabled == 14) {
                showResults();
            }
        }
    }

    private static void releaseResources(int screen) {
        switch (screen) {
            case -1:
            case 4:
                sprites = null;
                elementData = null;
                unloadSpriteSet(5);
                unloadSpriteSet(8);
                unloadSpriteSet(5);
                unloadSpriteSet(4);

                // Sprite sets 1 and 2 survive when netRetries is 7. The map and tile set 0 are
                // freed only when it is 2.
                if (netRetries != 7) {
                    unloadSpriteSet(2);
                    unloadSpriteSet(1);
                }

                if (netRetries == 2) {
                    blockTiles = null;
                    mapTiles = null;
                    unloadSpriteSet(0);
                    resetMap();
                }

                keyState = -1;
                pauseCountdown = 0;
                break;

            case 1:
                if (netRetries == 127 || netRetries == 3 || netRetries == 4) {
                    bossFrames = null;
                    headerImage = null;
                    unloadSpriteSet(10);
                    carouselImages = null;
                    enemyFrames = null;
                    itemFrames = null;
                    unloadSpriteSet(12);
                    unloadSpriteSet(11);
                }
                break;

            case 3:
                unloadSpriteSet(6);
                backgroundImage = null;
                unloadSpriteSet(7);
                break;

            case 5:
            case 7:
                keyState = -1;
                // The map and tile set 0 are freed only when netRetries is 11 or 8.
                if (netRetries == 11 || netRetries == 8) {
                    blockTiles = null;
                    mapTiles = null;
                    unloadSpriteSet(0);
                    resetMap();
                }
                unloadSpriteSet(6);
                backgroundImage = null;
                unloadSpriteSet(7);
                break;

            case 6:
                stopSong();
                iconImages = null;
                break;

            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
                bossFrames = null;
                headerImage = null;
                break;
        }
        System.gc();
    }

    private static boolean insertHighScore() {
        int slot;
        boolean needInsert = false;
        
        // Ends one past the first entry that the score reaches.
        for (slot = 0; !needInsert && slot < 5; slot++) {
            // The test is <=, so a new score equal to an old one ranks above it.
            if (bestScores[slot] <= score) {
                needInsert = true;
            }
        }

        // Shifts entries down from the bottom so nothing is overwritten before it is copied, and
        // the old fifth entry is dropped. Example: scores {500, 400, 300, 200, 100} with a score
        // of 350 stop the search at slot 3. The copies are [4]=[3] and [3]=[2], then [2]=350,
        // giving {500, 400, 350, 300, 200}. When no entry is reached, slot is 5 and this loop does
        // not run.
        for (int i = 4; i >= slot; i--) {
            bestScores[i] = bestScores[i - 1];
            nameBytes[i] = nameBytes[i - 1];
        }
        
        // nameBytes[slot - 1] still refers to the displaced entry's name here.
        // buildBestScoreImages later stores the player's initials in the row whose score equals
        // the current one.
        if (needInsert) {
            bestScores[slot - 1] = score;
        }
        return needInsert;
    }

    private static void handleActions() {
        // Key codes 56, 53, 50, 52 and 54 are the keypad digits 8, 5, 2, 4 and 6. In states 5 and
        // 6 all of them are ignored.
        if (state != 6 && state != 5) {
            if (keyCode == 56) {
                jumpHeld = true;
                if (state == 4 || state == 3) {
                    facing = moveInput;
                    moveInput = 3;
                } else if (state == 1 && getTileCode() == 4) {
                    int i = 0;
                    if (tileTypes[chosenLevel][tileAt(playerPos[0], playerPos[1]) & 0x3f] != 4) {
                        i = 1;
                    }

                    // Snaps x onto a 12 px column before climbing. When the tile under the player
                    // is not type 4, the next column to the right is used. Example: x = 30 gives
                    // 24 - 8 = 16, or 28 with i = 1.
                    playerPos[0] = (playerPos[0] / 12)
                        * 12 + (12 * i) - 8;
                    state = 3;
                    moveDirection = 0;
                    animFrame = 0;
                    moveLatch = 0;
                    moveInput = 3;
                } else if (state == 0 || state == 1) {
                    state = 1;
                    moveInput = 0;
                    keyCode = 0;
                }
            } else if (keyCode == 53) {
                if (bonusCount == 0) {
                    // Subtraction binds tighter than the shift, so this is 1 << (facing - 1):
                    // facing 1 gives 1, facing 2 gives 2. It is set only while bonusCount is still
                    // 0.
                    bonusCount = (byte)(1 << facing - 1);
                }

                fireBullet();
            } else if (keyCode == 50) {
                jumpHeld = false;
                lastHitTime = System.currentTimeMillis();
                if (state != 4 && state != 3) {
                    if (state == 0 || getTileCode() == 3 || getTileCode() == 4) {
                        activeEnemy = -1;
                        actionTimer = 15;
                        if (chosenLevel == 4) {
                            // Level 4 gets two extra frames of this action.
                            actionTimer += 2;
                        }

                        actionFrames = 3;
                        state = 2;
                    } else if (state == 1) {
                        state = 0;
                        keyCode = 0;
                    }
                } else {
                    facing = moveInput;
                    moveInput = 4;
                }
            } else if (keyCode == 52) {
                moveInput = 1;
                moveDirection = 1;
                lastHitTime = System.currentTimeMillis();
                if (state == 4 || state == 3) {
                    actionTimer = 7;
                    actionFrames = 3;
                    state = 2;
                    facing = 1;
                    canClimb = false;
                    // Leaving a climb sideways moves x to the start of the next 12 px column.
                    // Example: x = 30 gives (2 + 1) * 12 = 36.
                    playerPos[0] = (playerPos[0] / 12 + 1) * 12;
                }
            } else if (keyCode == 54) {
                moveInput = 2;
                moveDirection = 2;
                lastHitTime = System.currentTimeMillis();
                if (state == 4 || state == 3) {
                    actionTimer = 7;
                    actionFrames = 3;
                    state = 2;
                    facing = 2;
                    canClimb = false;
                    playerPos[0] = (playerPos[0] / 12 + 1) * 12;
                }
            }
        }
    }

    private static void loadTables() {
        try {
            // Retries until the resource stream opens.
            DataInputStream dataStream = null;
            while (dataStream == null) {
                dataStream = openStream("/tables.bin");
            }

            slopeTable = new byte[126];
            slopeTable2 = new byte[126];
            jumpTable = new byte[10];
            jumpTable2 = new byte[10];
            tileTypes = new byte[5][64];

            // The reads must follow the file's layout exactly. Each level contributes
            // levelHeights[i] tile types, which must be at most 64. Entries past that stay 0.
            for (int i = 0; i < 5; i++) {
                dataStream.read(tileTypes[i], 0, levelHeights[i]);
            }

            dataStream.read(slopeTable);
            dataStream.read(slopeTable2);
            dataStream.read(jumpTable);
            dataStream.read(jumpTable2);
            headData = new short[28];
            animFrames = new short[24];
            spriteGridA = new short[64];
            frameSizes = new short[64];
            shortTable = new short[40];
            charWidths = new byte[160];
            charMap = new byte[160];

            // readShort reads big-endian pairs, in this fixed table order.
            for (int j = 0; j < headData.length; j++) {
                headData[j] = dataStream.readShort();
            }

            for (int j = 0; j < animFrames.length; j++) {
                animFrames[j] = dataStream.readShort();
            }

            for (int j = 0; j < spriteGridA.length; j++) {
                spriteGridA[j] = dataStream.readShort();
            }

            for (int j = 0; j < frameSizes.length; j++) {
                frameSizes[j] = dataStream.readShort();
            }

            for (int j = 0; j < shortTable.length; j++) {
                shortTable[j] = dataStream.readShort();
            }

            dataStream.read(charWidths);
            dataStream.read(charMap);
            dataStream.close();
        } catch (Exception e) {
        }
    }

    private static void detectLanguage() {
        // lastKeyDown is borrowed as the loop index because checkTextFile reads it. The caller's
        // value is restored afterwards.
        int savedIndex = lastKeyDown;
        levelUnlocked = new byte[6];
        languageCount = 0;

        soundNames = new String[6];
        lastKeyDown = 0;
        while (lastKeyDown < 6) {
            soundNames[lastKeyDown] = getString("/lang.txt", (byte) lastKeyDown, 0);
            lastKeyDown++;
        }

        lastKeyDown = 0;
        while (lastKeyDown < 6) {
            levelUnlocked[lastKeyDown] = (byte) 1;
            checkTextFile();
            if (levelUnlocked[lastKeyDown] == 1) {
                languageCount++;
            }
            lastKeyDown++;
        }

        lastKeyDown = savedIndex;
        if (lastKeyDown < 0) {
            String localeStr = System.getProperty("microedition.locale");
            if (localeStr == null) {
                lastKeyDown = 0;
            } else {
                lastKeyDown = 0;
                while (lastKeyDown < 6) {
                    // Picks the first language whose code prefixes the device locale. With no
                    // match, or no locale at all, language 0 is used.
                    if (localeStr.startsWith(soundNames[lastKeyDown])) {
                        break;
                    }
                    lastKeyDown++;
                }
                difficultyLevel = 0;
            }
            if (lastKeyDown >= 6) {
                lastKeyDown = 0;
            }
        }
    }

    private static void checkTextFile() {
        textData = new StringBuffer().append("/text__").append(soundNames[lastKeyDown]).append(".txt").toString();
        // A language counts as available only if its text resource can be read.
        if (readResource(textData) == null) {
            levelUnlocked[lastKeyDown] = (byte) 0;
        }
    }

    private static void saveState() {
        // Mirror of restoreState. Fields added to one must be added to the other with the same
        // pairing.
        chosenLevel = levelCopy;
        prevLevel = direction;
        lastSurface = animTicks;
        frozenTicks = layoutIndex;
        coinCount2 = bonus;
        score = extraScore;
    }

    private static void restoreState() {
        levelCopy = chosenLevel;
        direction = prevLevel;
        animTicks = lastSurface;
        layoutIndex = frozenTicks;
        bonus = coinCount2;
        extraScore = score;
    }

    private static void drawSplash() {
        int temp = animTick;
        int alpha1 = randomBelow(15);
        alpha1++;
        // % and * bind left to right, so this is ((animTick % alpha1) * 2) / alpha1. The remainder
        // is below alpha1, so the result is always 0 or 1 and turns the jitter below on or off.
        // Example: alpha1 = 5, animTick = 13 gives 3 * 2 / 5 = 1.
        int alpha2 = animTick % alpha1 * 2;
        alpha2 /= alpha1;

        for (int y = 0; y < 209; y += 32) {
            for (int x = 0; x < 176; x += 32) {
                canvasGraphics.setClip(x, y, 32, 32);
                canvasGraphics.drawImage(iconImages[3 + temp % 3], x, y, 0);
                temp++;
            }
        }

        canvasGraphics.setClip(0, 0, 176, 209);
        canvasGraphics.setColor(palette[4]);

        for (int y = 0; y < 104; y++) {
            canvasGraphics.fillRect(0, y * 2, 176, 1);
        }

        // The logo is skipped on frames where animTick divides evenly by a random 30..34, which
        // makes it flicker.
        if (animTick % (30 + randomBelow(5)) != 0) {
            canvasGraphics.drawImage(iconImages[1], 88 + randomBelow(4)
                * alpha2, 104 + randomBelow(3) * alpha2, 3);
        }

        if (animTick % (20 + randomBelow(6)) != 0) {
            canvasGraphics.drawImage(iconImages[2], 176 - iconImages[2]
                .getWidth() + randomBelow(2) * alpha2, 209 - iconImages[2]
                .getHeight() * 2 + randomBelow(1) * alpha2, 0);
        }
    }

    private static void handleMenuSelect() {
        // Soft keys toggle the in-game menu. Opening it stops the music and selects the first row.
        if (keyCode == -6 || keyCode == -7) {
            if (fadeMode == 0) {
                stopSong();
                fadeMode = -1;
                difficulty3 = 0;
            } else {
                // Row 0 resumes play, with song 5 on surface 8 and song 0 otherwise. Any other row
                // saves the scores and returns to the main menu.
                if (difficulty3 == 0) {
                    if (lastSurface != 8) {
                        playSong(0, 0);
                    } else {
                        playSong(5, 0);
                    }

                    needRedraw = true;
                }

                if (difficulty3 != 0) {
                    cheatState = 1;
                    netRetries = 2;
                    menuHeight = 0;
                    saveHighScores();
                }

                fadeMode = 0;
            }

            keyCode = 0;
        } else if (keyCode == 50 && fadeMode != 0 && difficulty3 != 0) {
            difficulty3 = 0;
            keyCode = 0;
        } else if (keyCode == 56 && fadeMode != 0 && difficulty3 != 1) {
            difficulty3 = 1;
            keyCode = 0;
        }
    }

    private static void drawLevelMenu() {
        if (fadeMode != 0) {
            // The frozen game scene is redrawn behind the box only after the camera has been set
            // up.
            if (cameraInitialized) {
                prepareFrame();
                allowRepaint = true;
                if (phase == -1) {
                    updatePlayer2();
                    drawSprites();
                } else {
                    drawEntities();
                }
                drawStatusBar();
                allowRepaint = false;
                drawHud();
            }

            canvasGraphics.setColor(palette[0]);
            // A one-pixel border in palette[0] surrounds the box. The selected row's highlight is
            // offset by difficulty3 * fontHeight.
            canvasGraphics.fillRect(32, 52, 112, fontHeight * 2 + 2);
            canvasGraphics.setColor(palette[5]);
            canvasGraphics.fillRect(33, 53, 110, fontHeight * 2);
            canvasGraphics.setColor(palette[6]);
            canvasGraphics.fillRect(33, 53 + difficulty3 * fontHeight, 110,
                fontHeight);
            canvasGraphics.setColor(palette[1]);
            // Anchor 17 is TOP | HCENTER, so both labels are centred on x = 88.
            drawText(getString(textData, 0, 0), 88, 53, 17);
            drawText(getString(textData, 1, 0), 88, 53 + fontHeight, 17);
        }
    }

    private static void enterMenu(int mode) {
        menuMode = mode;
        nextEvent = -1;
        frameTicks = 0;
        // Level data is freed before the fonts and icons are loaded so both are not held at once.
        blockTiles = null;
        mapTiles = null;
        unloadSpriteSet(0);
        sprites = null;
        elementData = null;
        labelTexts = null;
        System.gc();

        if (spriteDefs[9] == null) {
            loadSpriteSet(9, "/typo0", 160, frameOffsets2);
        }

        if (spriteDefs[10] == null) {
            loadSpriteSet(10, "/typo1", 160, frameOffsets2);
        }

        System.gc();
        animState = 0;
        if (spriteDefs[11] == null) {
            loadSpriteSet(11, "/iconos_fases", 5, sheetIconSizes);
            System.gc();
        }

        if (enemyFrames == null) {
            loadMenuItemImages();
        }

        if (spriteDefs[12] == null) {
            loadSpriteSet(12, "/botones", 6, buttonSizes);
        }

        selectedOption = 0;
        // Menu 4 builds its own items in enterOptions and has no carousel here.
        if (menuMode != 4) {
            buildCarousel(menuStartItems[menuMode]);
        }

        stopSong();
        if (menuMode == 1) {
            playSong(2, 1);
            isDebugMode = true;
        }

        if (menuMode == 0) {
            playSong(0, 0);
            // releaseResources sets keyState to -1. Otherwise the carousel position saved there is
            // restored.
            if (keyState >= 0) {
                carouselIndex = keyState;
            }
        }
    }

    private static void buildCarousel(byte index) {
        // 127 keeps the current carouselIndex.
        if (index != 127) {
            carouselIndex = index;
        }
        carouselImages = null;
        System.gc();
        
        int count = menuImageCounts[menuMode];
        // Without a currentFile, menu 0 hides its last item.
        if (menuMode == 0 && currentFile == null) {
            count--;
        } else if (menuMode == 3) {
            count = languageCount;
        }

        // Slots [0, count) hold the normal images and [count, 2 * count) the alternate images,
        // paired at k = slot + count.
        carouselImages = new Image[count << 1];
        displayState = 1;
        itemCount = 1;

        int startOffset = 0, endOffset = 0;
        // startOffset is where this menu's labels begin in the shared frame arrays. endOffset lies
        // past all labels, where the value images start.
        for (int i = 0; i < menuImageCounts.length; i++) {
            endOffset += menuImageCounts[i];
            if (i < menuMode) {
                startOffset += menuImageCounts[i];
            }
        }

        carouselSize = 0;
        levelCoords = new int[count];

        for (int j = 0; j < count; j++) {
            if (menuMode != 2 || j != 0) {
                // levelCoords maps each carousel slot back to the item number j it shows, since
                // skipped items leave gaps.
                levelCoords[carouselSize] = j;
                int k = carouselSize + count;
                
                // These items show a label followed by the image of their current value, combined
                // into one image as wide as both.
                if (menuMode == 2
                    && (j == 0 || j == 1 || j == 3)) {
                    int curFile = 0;
                    int curName = enemyFrames[startOffset + j].getWidth();
                    int imgHeight = enemyFrames[startOffset + j].getHeight();

                    if (j == 0) {
                        curFile = cameraMinY;
                    } else if (j == 1) {
                        curFile = bestRank;
                    } else if (j == 3) {
                        curFile = difficulty;
                    }

                    curName += enemyFrames[endOffset + curFile].getWidth();
                    carouselImages[carouselSize] = Image
                        .createImage(curName, imgHeight);

                    // canvasGraphics is redirected into the new image for the draws below and set
                    // back to bufferGraphics afterwards.
                    canvasGraphics = carouselImages[carouselSize]
                        .getGraphics();
                    // Anchor 20 is TOP | LEFT.
                    drawImage(enemyFrames[startOffset + j], 0, 0, 20);
                    drawImage(enemyFrames[endOffset + curFile],
                        enemyFrames[startOffset + j].getWidth(), 0, 20);
                    
                    carouselImages[k] = Image.createImage(curName,
                        imgHeight);
                    canvasGraphics = carouselImages[k].getGraphics();
                    drawImage(itemFrames[startOffset + j], 0, 0, 20);
                    drawImage(itemFrames[endOffset + curFile],
                        enemyFrames[startOffset + j].getWidth(), 0, 20);
                    canvasGraphics = bufferGraphics;
                } else {
                    boolean isSelected = true;
                    if (menuMode == 3) {
                        // Entries are set only when the j-th available language exists.
                        int lang = -1;
                        int langIndex = 0;
                        isSelected = false;

                        // The loop counts available languages until the j-th one is found. Slots
                        // for which none exists are left null.
                        while (langIndex < levelUnlocked.length && !isSelected) {
                            if (levelUnlocked[langIndex] == 1) {
                                lang++;
                            }

                            if (lang == j) {
                                isSelected = true;
                            } else {
                                langIndex++;
                            }
                        }
                    }

                    if (isSelected) {
                        carouselImages[carouselSize] = enemyFrames[startOffset + j];
                        carouselImages[k] = itemFrames[startOffset + j];
                    }
                }
                carouselSize++;
            }
        }

        carouselX = 88;
        carouselY = 208;
        hitBoxW = 0;
        cursorX = 3;
    }

    private static void enterOptions() {
        // enterMenu is run for its loading and clearing. The menu mode and screen are then fixed
        // to 4 and 8 here.
        enterMenu(4);
        loadScreen((byte) 6, (byte) 0);
        buildBestScoreImages();
        inSubmenu = false;
        menuMode = 4;
        cheatEnabled = 8;
        carouselImages = null;
        System.gc();
        buildMenuItems();
        displayState = 1;
        itemCount = 1;
        saveHighScores();
    }

    private static void buildBestScoreImages() {
        Image[] digitImages = new Image[2];
        bossFrames = new Image[6];
        animState = 1;

        for (int i = 0; i < 5; i++) {
            digitImages[0] = renderText(new String(nameBytes[i]));
            digitImages[1] = renderText(String.valueOf(bestScores[i]));
            bossFrames[i] = Image.createImage(130, digitImages[0]
                .getHeight());
            canvasGraphics = bossFrames[i].getGraphics();
            canvasGraphics.setColor(palette[6]);
            canvasGraphics.fillRect(0, 0, 130, bossFrames[i].getHeight());
            drawImage(digitImages[0], 0, 0, 20);
            // Anchor 24 is TOP | RIGHT, so scores are right-aligned at the row's last pixel.
            drawImage(digitImages[1], 129, 0, 24);

            // Every row equal to the current score is drawn twice: with animState 0 into slot 5,
            // and with animState 1 back into row i. The row then takes the player's initials and
            // the table is saved.
            if (bestScores[i] == score) {
                animState = 0;
                digitImages[0] = renderText(new String(playerInitials));
                digitImages[1] = renderText(String.valueOf(score));
                bossFrames[5] = Image.createImage(130, digitImages[0]
                    .getHeight());
                canvasGraphics = bossFrames[5].getGraphics();
                canvasGraphics.setColor(palette[6]);
                canvasGraphics.fillRect(0, 0, 130, bossFrames[5]
                    .getHeight());
                drawImage(digitImages[0], 0, 0, 20);
                drawImage(digitImages[1], 129, 0, 24);
                animState = 1;
                digitImages[0] = renderText(new String(playerInitials));
                digitImages[1] = renderText(String.valueOf(score));
                bossFrames[i] = Image.createImage(130, digitImages[0]
                    .getHeight());
                canvasGraphics = bossFrames[i].getGraphics();
                canvasGraphics.setColor(palette[6]);
                canvasGraphics.fillRect(0, 0, 130, bossFrames[i].getHeight());
                drawImage(digitImages[0], 0, 0, 20);
                drawImage(digitImages[1], 129, 0, 24);
                canvasGraphics = bufferGraphics;
                nameBytes[i] = playerInitials;
                saveHighScores();
            }
        }
    }
}
