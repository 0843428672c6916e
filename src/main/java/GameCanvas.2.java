import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean isRunning;
    public static boolean gameOver;
    public static boolean busy;
    public static boolean isDebugMode;
    public static boolean exiting;
    public static int clipY;
    public static int keyState;
    public static boolean drawState;
    public static boolean drawMenu;
    public static int[] levelCoords;
    public static String[] labels;
    public static Random random;
    public static byte[] nameChars;
    public static byte[] mapTiles;
    public static byte[] blockTiles;
    public static byte[][] tileTypes;
    public static int[] cameraPos;
    public static int[] cameraPos2;
    public static int[] lastCameraPos;
    public static int jumpFactor;
    public static short[] animFrames;
    public static short[] spriteGridA;
    public static int[] playerPos;
    public static int[] lastPlayerPos;
    public static int score;
    private static int frozenTicks;
    private static int coinCount2;
    private static int actionTimer;
    private static int actionFrames;
    private static int state;
    private static int facingDir;
    private static int facing;
    private static byte[] partOffsets;
    private static int dirChanges;
    private static int flashTimer;
    private static int energyTimer;
    private static short bonusPoints;
    private static int aimMode;
    private static int[] enemyStates;
    private static byte[] bulletLevel;
    public static int deathCount;
    private static int coinCount;
    private static byte[] bulletTicks;
    private static byte[] frameBuffer;
    private static byte[] collisionMask;
    private static boolean backRequested;
    private static boolean canClimb;
    private static boolean climbing;
    public static int bulletSpeed;
    private static int phase;
    private static boolean fullScreen;
    private static int pauseCountdown;
    private static int gridW;
    private static int difficulty;
    public static short[] elementData;
    public static int tickCount;
    public static Actor[] sprites;
    public static int spriteCount;
    public static int activeEnemy;
    public static long lastFrameTime;
    public static long currentTime;
    public static long lastHitTime;
    public static boolean hardMode;
    private static boolean isStageCleared;
    private static boolean isGameRunning;
    public static byte animPhase;
    public static byte fadeMode;
    public static int animState;
    public static int keyCode;
    public static int moveDirection;
    public static int chosenLevel;
    public static int moveTicks;
    private static int cheatState;
    public static String[] labelTexts;
    public static int bulletCount2;
    public static int frameTicks;
    private static boolean cameraInitialized;
    public static int lastKeyDown;
    public static String textData;
    private static int cheatEnabled;
    private static int netRetries;
    private static InputStream responseStream;
    private static int fadeStep;
    public static int animTick;
    private static int fontHeight;
    private static int menuHeight;
    private static int selectedOption;
    private static Image[] enemyFrames;
    private static Image[] bossFrames;
    private static int difficulty2;
    private static boolean gameOver2;
    private static int lastStage;
    private static int lastLives;
    private static int lastCoins;
    private static int lastScore;
    private static short exitX;
    public static int anchorColumn;
    public static int anchorRow;
    public static int drawCount;
    public static int dirtyCount;
    public static int exitCount;
    public static int bonus;
    public static int extraScore;
    public static int bonusFlag;
    public static int[] exitPos;
    public static short[][] levelCounters;
    public static Graphics canvasGraphics;
    public static boolean allowRepaint;
    public static int mapStartX;
    public static int mapEndX;
    public static int mapEndY;
    public static int introTimer;
    public static int pauseTimer;
    public static int loadProgress;
    public static int cameraMinX;
    public static int cameraMinY2;
    public static int viewWidth;
    public static int viewHeight;
    public static int drawX;
    public static int cellSize;
    public static int clipX;
    public static int clipTop;
    public static int clipWidth;
    public static int exitRequested;
    public static short[][] spriteDefs;
    public static final short[] frameOffsets2;
    public static final short[] sheetIconSizes;
    public static final int[] mapRows;
    public static final int[] mapCols;
    public static final short[] buttonSizes;
    public static byte[] gridBuffer;
    public static final int[] palette;

    /**
     * A nonzero netRetries is a pending screen switch. It is applied at the start of the next tick
     * and nothing else runs in that tick.
     */
    private void updateFrame() {
        if (netRetries != 0) {
            closeScreen(cheatEnabled);
            applyNetCode(netRetries);
            netRetries = 0;
            return;
        }
        if (fadeMode == 0 && pauseCountdown == 0) {
            animTick++;
            // animTick only ever counts up, so if it wraps past the int range it is set to 5000
            // instead of 0. That keeps the one-off checks on 5, 20 and 80 from firing a second
            // time.
            if (animTick == 0) {
                animTick = 5000;
            }
        }
        if (cheatEnabled == 6) {
            if (animTick == 5) {
                playSong(1, 1);
                markStartTime();
            }
            if (animTick > 5 && hasElapsed(10000)) {
                stopSong();
                netRetries = 127;
                return;
            }
        } else {
            // Each load step decrements fadeStep and redraws screen 3, so progress shows between
            // the slow loads. Sets 9, 10 and 11, 12 and the menu images are only loaded when not
            // already present.
            if (cheatEnabled == 2) {
                loadSpriteSet(3, "/toki_cosas", 25, spriteGridA);
                fadeStep--;
                showScreen(3);
                loadSpriteSet(10, "/typo1", 160, frameOffsets2);
                fadeStep--;
                showScreen(3);
                if (spriteDefs[9] == null) {
                    loadSpriteSet(9, "/typo0", 160, frameOffsets2);
                }
                if (spriteDefs[10] == null) {
                    loadSpriteSet(10, "/typo1", 160, frameOffsets2);
                }
                animState = 0;
                fadeStep--;
                showScreen(3);
                if (spriteDefs[11] == null) {
                    loadSpriteSet(11, "/iconos_fases", 5, sheetIconSizes);
                }
                fadeStep--;
                showScreen(3);
                if (enemyFrames == null) {
                    loadMenuItemImages();
                }
                fadeStep--;
                showScreen(3);
                if (spriteDefs[12] == null) {
                    loadSpriteSet(12, "/botones", 6, buttonSizes);
                }
                fadeStep--;
                showScreen(3);
                netRetries = 127;
                return;
            }
            if (cheatEnabled == 1) {
                updateMenuScroll();
                return;
            }
            if (cheatEnabled == 8) {
                updateMenuTransition();
                return;
            }
            if (cheatEnabled == 9) {
                updateCounterInput();
                return;
            }
            if (cheatEnabled == 4) {
                updateLevelInput();
                // On the first level with difficulty 1, stepping onto an unvisited entry of
                // gridBuffer opens a message box for 100 ticks.
                if (difficulty == 1 && pauseCountdown == 0 && chosenLevel == 0 && markTileVisited()) {
                    pauseCountdown = 100;
                    keyCode = 0;
                }
                if (pauseCountdown > 0) {
                    // A key press is ignored for the first four ticks of the box. After that,
                    // setting the countdown to 1 lets the decrement below close the box this same
                    // tick.
                    if (pauseCountdown < 96 && keyCode != 0) {
                        pauseCountdown = 1;
                        keyCode = 0;
                    }
                    pauseCountdown--;
                    // Offset 32 is the last of the nine 4-byte entries, so the messages stop and
                    // this setting is stored once it has closed.
                    if (pauseCountdown == 0 && gridW == 32) {
                        difficulty = 0;
                        saveHighScores();
                    }
                }
                // Gameplay waits out the 20-tick level intro and any fade or open message box.
                if (animTick > 20 && fadeMode == 0 && pauseCountdown == 0) {
                    updateGameplay();
                    return;
                }
            } else if (cheatEnabled == 5) {
                // This leaves screen 5 after 80 ticks or on any key. It goes to screen 11 when
                // canResume allows, and otherwise to screen 8.
                if (animTick == 80 || keyCode != 0) {
                    keyCode = 0;
                    cheatState = 1;
                    if (canResume()) {
                        netRetries = 11;
                        return;
                    }
                    animTick = 10;
                    netRetries = 8;
                    return;
                }
            } else if (cheatEnabled == 7) {
                updateCharacterAnim((byte) 1);
                if (hasElapsed(10000) && animPhase == 3) {
                    keyCode = 0;
                    cheatState = 1;
                    if (canResume()) {
                        netRetries = 11;
                        return;
                    }
                    animTick = 10;
                    netRetries = 8;
                    return;
                }
            } else {
                if (cheatEnabled == 10) {
                    updateSubmitInput();
                    return;
                }
                if (cheatEnabled == 11) {
                    updateNameEntry();
                    return;
                }
                if (cheatEnabled == 12) {
                    updateScoreSubmit();
                    return;
                }
                if (cheatEnabled == 3) {
                    updateCharacterAnim((byte) 0);
                    return;
                }
                if (cheatEnabled == 13) {
                    animateList();
                    if (keyCode == -7) {
                        selectedOption = 2;
                        netRetries = 1;
                        menuHeight = 0;
                        return;
                    }
                } else if (cheatEnabled == 14) {
                    animateList();
                    if (keyCode == -6) {
                        if (difficulty2 == 0) {
                            selectedOption = 1;
                            exitGame();
                            return;
                        }
                        if (difficulty2 == 1) {
                            selectedOption = 1;
                            bulletCount2 = 0;
                            moveTicks = 0;
                            netRetries = 1;
                            menuHeight = 1;
                            keyCode = 0;
                            if (difficulty == 1) {
                                // This clears the shown flag (byte 2) of all nine message entries
                                // so they appear again.
                                for (int i = 0; i < 36; i += 4) {
                                    gridBuffer[i + 2] = 0;
                                }
                            }
                        }
                    } else if (keyCode == -7) {
                        selectedOption = 2;
                        netRetries = 1;
                        menuHeight = 0;
                        keyCode = 0;
                    }
                }
            }
        }
    }

    private static void updateGameplay() {
        // frozenTicks is shown as lives in the status bar. At 0 the game-over song plays and the
        // tick switches to screen 5.
        if (frozenTicks == 0) {
            playSong(4, 1);
            netRetries = 5;
            keyCode = 0;
            saveHighScores();
            return;
        }
        currentTime = System.currentTimeMillis();
        // This is true once each time the clock crosses a 2-second boundary, for example from 3999
        // ms to 4000 ms. The bonus, energy and coin timers then each drop by one and stop at 0. It
        // is never true in state 5.
        hardMode = state != 5 && lastFrameTime / 2000L != currentTime / 2000L;
        if (hardMode) {
            lastFrameTime = currentTime;
            bonusPoints = (short) Math.max(bonusPoints - 1, 0);
            energyTimer = (byte) Math.max(0, energyTimer - 1);
            coinCount = (byte) Math.max(0, coinCount - 1);
        }
        if (coinCount == 0) {
            deathCount = 0;
        }
        // When the countdown runs out, state 5 finishes the level. Any other state starts state 6
        // with the same 15 and 3 timers used for code 5 tiles.
        if (bonusPoints == 0) {
            if (state == 5) {
                showScreen(1);
                delayFrame(3100);
                levelCounters[chosenLevel][9]++;
                chosenLevel++;
                // Finishing the highest open level opens the next one, up to 5.
                if (chosenLevel == exitCount) {
                    exitCount = (byte) Math.min(exitCount + 1, 5);
                }
                int[] exits = exitPos;
                exitPos[1] = -1;
                exits[0] = -1;
                blockTiles = null;
                sprites = null;
                elementData = null;
                unloadSpriteSet(4);
                System.gc();
                // After the fifth level there is no level to load, so the tick switches to screen
                // 7.
                if (chosenLevel >= 5) {
                    netRetries = 7;
                    cheatEnabled = -1;
                    saveHighScores();
                    return;
                }
                animTick = 1;
                loadLevel();
                return;
            }
            if (state != 6) {
                state = 6;
                actionTimer = 15;
                actionFrames = 3;
            }
        }
        // moveDirection is cleared 500 ms after lastHitTime, except in state 2.
        if (state != 2 && currentTime - lastHitTime > 500L) {
            moveDirection = 0;
        }
        // The player and bullets move before resolveTileCollisions, which compares playerPos with
        // lastPlayerPos. The camera follows only after every position is final.
        updatePlayer();
        updateBullets();
        resolveTileCollisions();
        if (phase == -1) {
            selectTarget();
            checkEntityCollisions();
            isStageCleared = true;
            isGameRunning = true;
            advanceEntities();
            updateTriggers();
        } else {
            updateBossPhase();
        }
        updateCamera();
        refreshDisplay();
    }

    private static void paintState() {
        if (cheatEnabled == 6) {
            paintTitleScreen();
            return;
        }
        if (cheatEnabled == 1) {
            drawHud2();
            return;
        }
        if (cheatEnabled == 8) {
            drawScoreBoard();
            return;
        }
        if (cheatEnabled == 9) {
            drawWidePager();
            return;
        }
        if (cheatEnabled == 4) {
            paintGameplay();
            return;
        }
        if (cheatEnabled == 5) {
            labelTexts = new String[4];
            labelTexts[0] = getString(textData, 8, 0);
            labelTexts[1] = getString(textData, 14, 0);
            labelTexts[2] = getString(textData, 9, 0);
            labelTexts[3] = Integer.toString(score);
            drawOptions();
            return;
        }
        if (cheatEnabled == 7) {
            drawLevelSelect((byte) 1);
            canvasGraphics.setColor(palette[1]);
            drawText(getString(textData, 0, 3), 88, 208 - fontHeight * 2, 17);
            drawText(new StringBuffer().append(getString(textData, 9, 0)).append(": ")
                    .append(String.valueOf(score)).toString(), 88, 208 - fontHeight, 17);
            return;
        }
        if (cheatEnabled == 10) {
            drawNarrowPager();
            return;
        }
        if (cheatEnabled == 11) {
            drawNameEntry();
            return;
        }
        if (cheatEnabled == 12) {
            drawList(23, 0, 5);
            drawHud2();
            return;
        }
        if (cheatEnabled == 3) {
            drawLevelSelect((byte) 0);
            return;
        }
        if (cheatEnabled == 13 || cheatEnabled == 14) {
            drawList(23, 0, bossFrames.length);
            drawHud2();
        }
    }

    private static void drawOptions() {
        cameraPos2[0] = lastCameraPos[0];
        cameraPos2[1] = lastCameraPos[1];
        renderScene();
        canvasGraphics.setColor(palette[0]);
        canvasGraphics.fillRect(0, 208 - fontHeight - 2, 176, 208);
        canvasGraphics.fillRect(0, 188, 176, 208);
        for (int i = 0; i < labelTexts.length; i++) {
            canvasGraphics.setColor(palette[0]);
            // Each label is drawn twice, one pixel apart, in colours 0 and 1, and the block is
            // centred vertically. For example, 4 labels with fontHeight 12 start at (208 - 48) >>
            // 1 = 80.
            drawText(labelTexts[i], 89, (208 - labelTexts.length * fontHeight >> 1) + i * fontHeight + 1, 17);
            canvasGraphics.setColor(palette[1]);
            drawText(labelTexts[i], 88, (208 - labelTexts.length * fontHeight >> 1) + i * fontHeight, 17);
        }
        // (animTick >> 1) % 2 flips every two ticks, so the prompt blinks.
        if ((animTick >> 1) % 2 == 0) {
            drawText(getString(textData, 10, 0), 88, 208, 33);
        }
    }

    private static void paintGameplay() {
        if (fadeMode != 0) {
            paintFade();
            return;
        }
        if (pauseCountdown > 0) {
            paintPauseMenu();
            return;
        }
        renderScene();
        allowRepaint = true;
        if (phase == -1) {
            drawSprites();
            drawEntities();
        } else {
            drawHud();
        }
        updatePlayer2();
        canvasGraphics.setClip(0, 0, 176, 208);
        allowRepaint = false;
        drawStatusBar();
        if (animTick <= 20 && frozenTicks > 0) {
            String label = getString(textData, (byte) (8 + chosenLevel), 1);
            // The title is cut from index 1 up to the first '>' character in the string.
            if (chosenLevel < 5) {
                label = new StringBuffer().append(getString(textData, 21, 0)).append(" ")
                        .append(chosenLevel + 1).append(" - ")
                        .append(label.substring(1, label.indexOf(62))).toString();
            }
            if (spriteDefs[9] == null) {
                loadSpriteSet(9, "/typo0", 160, frameOffsets2);
            }
            drawText(label, 0, 88, 68, 65);
            if ((animTick >> 1) % 2 == 0) {
                drawText(getString(textData, 18, 0), 0, 88, 92, 65);
            }
            // Tick 20 ends the intro, so sprite sets 9 and 10 are released.
            if (animTick == 20) {
                unloadSpriteSet(9);
                unloadSpriteSet(10);
                System.gc();
            }
        }
    }

    private static void drawStatusBar() {
        // Setting gameOver2 forces a full redraw. The bar and icons are repainted and every cached
        // value is reset to -1, so each number below is drawn again.
        if (gameOver2) {
            canvasGraphics.setColor(palette[0]);
            canvasGraphics.fillRect(0, 188, 176, 20);
            drawSprite(8, 0, 8, 206, 0, 36);
            drawSprite(8, 1, 37, 206, 0, 36);
            drawSprite(8, 2, 92, 207, 0, 36);
            drawSprite(8, 3, 127, 206, 0, 36);
            lastLives = -1;
            lastCoins = -1;
            lastScore = -1;
            lastStage = -1;
            exitX = -1;
        }
        // Each number is repainted only when it differs from the value last drawn.
        if (frozenTicks != lastLives) {
            drawNumber(frozenTicks, 1, 24, 200);
            lastLives = frozenTicks;
        }
        if (coinCount2 != lastCoins) {
            drawNumber(coinCount2, 2, 54, 200);
            lastCoins = coinCount2;
        }
        if (chosenLevel != lastStage) {
            // The stage number shown stops at 5.
            drawNumber(Math.min(5, chosenLevel + 1), 1, 117, 200);
            lastStage = chosenLevel;
        }
        if (score != lastScore) {
            drawNumber(score, 7, 117, 190);
            lastScore = score;
        }
        if (bonusPoints != exitX) {
            drawNumber(bonusPoints, 3, 145, 200);
            exitX = bonusPoints;
        }
        gameOver2 = false;
    }

    // Draws a zero-padded number with the digit sprites, 7 pixels per digit.
    private static void drawNumber(int value, int digits, int x, int y) {
        // place becomes 10^(digits - 1), and the digits are drawn from the highest one down. For
        // example, value 42 with 3 digits gives place 100 and draws 0, 4, 2. value must be
        // non-negative and below 10^digits, or the leading sprite index runs past the digit
        // sprites.
        int place = 1;
        int step = 0;
        while (step < digits - 1) {
            step++;
            place *= 10;
        }
        canvasGraphics.setColor(palette[0]);
        canvasGraphics.fillRect(x, y, digits * 7, 7);
        int curX = x;
        int pos = 0;
        while (pos < digits - 1) {
            drawSprite(8, 4 + value / place, curX, y, 0, 20);
            pos++;
            value %= place;
            place /= 10;
            curX += 7;
        }
        drawSprite(8, 4 + value, curX, y, 0, 20);
    }

    private static void paintPauseMenu() {
        int top = clipTop;
        if (cameraInitialized) {
            renderScene();
            allowRepaint = true;
            if (phase == -1) {
                drawSprites();
                drawEntities();
            } else {
                drawHud();
            }
            updatePlayer2();
            allowRepaint = false;
            drawStatusBar();
        }
        canvasGraphics.setClip(clipX, clipTop, viewWidth, viewHeight);
        setColor2(palette[0]);
        canvasGraphics.fillRect(0, top, 176, 4 * fontHeight + 6);
        setColor2(palette[5]);
        canvasGraphics.fillRect(1, top + 1, 174, 4 * fontHeight + 4);
        setColor2(palette[1]);
        // The row count is byte 3 of the current entry, and the text table is gridW / 4 + 11. For
        // example, gridW 8 uses table 13.
        for (int row = 0; row < gridBuffer[gridW + 3]; row++) {
            drawText(getString(textData, row, gridW / 4 + 11), 88, top + 3 + row * fontHeight, 17);
        }
    }

    private static boolean markTileVisited() {
        // Positions map to 48-pixel cells. Only the first matching unshown entry is marked, and
        // gridW keeps its byte offset.
        int tx = playerPos[0] / 48;
        int ty = playerPos[1] / 48;
        for (int i = 0; i < 36; i += 4) {
            if (tx == gridBuffer[i] && ty == gridBuffer[i + 1] && gridBuffer[i + 2] == 0) {
                gridW = i;
                gridBuffer[i + 2] = 1;
                return true;
            }
        }
        return false;
    }

    private static void renderScene() {
        // cameraInitialized asks for one full clear and scroll. It is cleared at the end, so later
        // frames paint the map without clearing.
        if (cameraInitialized) {
            canvasGraphics.setColor(palette[0]);
            canvasGraphics.fillRect(0, 0, 176, 208);
        }
        // clipY stays 0 while the map is painted and then goes back to clipTop.
        clipY = 0;
        if (cameraInitialized) {
            setScroll(cameraPos2[0], cameraPos2[1]);
        }
        paintMap(canvasGraphics);
        clipY = clipTop;
        canvasGraphics.setClip(0, 0, 176, 208);
        cameraInitialized = false;
    }

    // Scans the 48-pixel map cells under the given area for a cell whose top two bits equal mask.
    private static boolean probeTileFlag(int x1, int y1, int x2, int y2, int dx, int dy, int mask) {
        int tileX;
        // x2 and y2 are the width and height of the area, and a cell counts if the area reaches
        // into it. For example, x1 = 50 and width 20 gives (50 + 20 + 47) / 48 - 1 = 1 cell,
        // starting at column 1.
        int tileCountX = (x1 + x2 + 47) / 48 - (tileX = x1 / 48);
        int tileY;
        int tileCountY = (y1 + y2 + 47) / 48 - (tileY = y1 / 48);
        try {
            // Cells left of or above the map are dropped from the count.
            if (tileX < 0) {
                tileCountX += tileX;
                tileX = 0;
            }
            if (tileY < 0) {
                tileCountY += tileY;
                tileY = 0;
            }
            int index = tileX + tileY * mapCols[chosenLevel];
            // Clamping at the right or bottom edge uses one cell less, so the last map column and
            // row are never scanned.
            if (tileX + tileCountX >= mapCols[chosenLevel]) {
                tileCountX = mapCols[chosenLevel] - tileX - 1;
            }
            if (tileY + tileCountY >= mapRows[chosenLevel]) {
                tileCountY = mapRows[chosenLevel] - tileY - 1;
            }
            // With a negative step the scan starts at the far end, so the cell met first lies on
            // the side the step comes from.
            if (dx < 0) {
                index += tileCountX - 1;
            }
            if (dy < 0) {
                index += (tileCountY - 1) * mapCols[chosenLevel];
            }
            for (int row = 0; row < tileCountY; row++) {
                int cell = index;
                for (int col = 0; col < tileCountX; col++) {
                    // mask is compared with the top two bits only, so it must be 0x00, 0x40, 0x80
                    // or 0xC0. anchorColumn and anchorRow are -1 when the hit lies in the first
                    // column or row scanned.
                    if ((mapTiles[cell] & 0xc0) == mask) {
                        if (col == 0) {
                            anchorColumn = -1;
                        } else {
                            anchorColumn = cell;
                        }
                        if (row == 0) {
                            anchorRow = -1;
                            return true;
                        }
                        anchorRow = cell;
                        return true;
                    }
                    cell += dx;
                }
                index += mapCols[chosenLevel] * dy;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    private static int[] getHitBox() {
        int[] box = new int[4];
        // In state 6 the box stays all zero.
        if (state != 6) {
            box[0] = playerPos[0];
            box[1] = playerPos[1] - getFrameHeight(1, dirChanges);
            box[2] = playerPos[0] + getFrameWidth(1, dirChanges);
            box[3] = playerPos[1];
            // Frames up to 8 lower the box top by a per-frame offset from partOffsets, 14 bytes
            // per frame.
            if (dirChanges <= 8) {
                box[1] += partOffsets[14 * dirChanges + flashTimer];
            }
        }
        return box;
    }

    /**
     * The low six bits of a map byte index tileTypes. The player's feet are sampled at x and x +
     * 12, and the higher code wins. States 3 and 4 always get 0.
     */
    private static byte getTileCode() {
        byte[] codes;
        (codes = new byte[2])[0] = tileTypes[chosenLevel][tileAt(playerPos[0], playerPos[1]) & 0x3f];
        codes[1] = tileTypes[chosenLevel][tileAt(playerPos[0] + 12, playerPos[1]) & 0x3f];
        byte code = 0;
        if (state != 4 && state != 3) {
            for (int i = 0; i < codes.length; i++) {
                code = (byte) Math.max(code, codes[i]);
            }
            return code;
        }
        return 0;
    }

    private static byte tryClimb() {
        byte maxCode = 0;
        int climbed = 0;
        if (state == 2) {
            return 0;
        }
        byte[] codes;
        (codes = new byte[2])[0] = tileTypes[chosenLevel][tileAt(playerPos[0], playerPos[1] + 12) & 0x3f];
        codes[1] = tileTypes[chosenLevel][tileAt(playerPos[0] + 12, playerPos[1] + 12) & 0x3f];
        for (int k = 0; k < codes.length; k++) {
            maxCode = (byte) Math.max(maxCode, codes[k]);
        }
        if (maxCode == 1 || maxCode == 3) {
            // This looks 12 pixels below and snaps y down to the next multiple of 12. For example,
            // y = 30 becomes 36.
            playerPos[1] = (playerPos[1] + 12) / 12 * 12;
            climbed = 1;
            actionTimer = 0;
            actionFrames = 0;
        }
        return (byte) climbed;
    }

    private static void resolveTileCollisions() {
        if (state != 6 && state != 5) {
            int dx = playerPos[0] - lastPlayerPos[0];
            int dy = playerPos[1] - lastPlayerPos[1];
            byte[] codes = new byte[6];
            for (int idx = 0; idx < codes.length; idx++) {
                // Six samples cover two columns (x and x + 12) by three rows (y - 1, y - 13 and y
                // - 25). idx / 3 picks the column and idx % 3 picks the row.
                codes[idx] = tileTypes[chosenLevel][tileAt(playerPos[0] + 12 * (idx / 3),
                        playerPos[1] - 1 - 12 * (idx % 3)) & 0x3f];
            }
            int maxIdx = 0;
            int climbCol = -1;
            // When several samples have code 2, climbCol is the last column among them.
            for (int j = 0; j < codes.length; j++) {
                if (codes[j] > codes[maxIdx]) {
                    maxIdx = j;
                }
                if (codes[j] == 2) {
                    climbCol = j / 3;
                }
            }
            byte tileType;
            // The top two bits of the map cell under the player block crossing into it. Value 1
            // blocks moving right and value 2 blocks moving left, and only when the player's
            // 48-pixel column changed since the last frame.
            int crossing = ((tileType = (byte) (mapTiles[playerPos[1] / 48 * mapCols[chosenLevel]
                    + playerPos[0] / 48] >> 6 & 3)) == 1 && dx > 0
                    || tileType == 2 && dx < 0) && playerPos[0] / 48 != lastPlayerPos[0] / 48 ? 1 : 0;
            // A code 5 anywhere in the six samples starts state 6 at once.
            if (codes[maxIdx] == 5) {
                state = 6;
                actionTimer = 15;
                actionFrames = 3;
                return;
            }
            if (state != 4 && state != 3) {
                // For facing 1 or 2 the lane is facing - 1, meaning column 0 or 1 of the samples.
                byte lane = (byte) (4 / jumpFactor - 1);
                if (facing == 1 || facing == 2) {
                    lane = (byte) (facing - 1);
                }
                // A code 1 tile at the middle or top of the lane's column, or a blocked cell
                // crossing, is a wall.
                if (crossing == 0 && codes[3 * lane + 1] != 1 && codes[3 * lane + 2] != 1) {
                    // A code 1 tile only at the lowest sample lets states 0 and 1 step up 12
                    // pixels.
                    if (state != 0 && state != 1 || codes[3 * lane] != 1 || codes[3 * lane + 1] == 1
                            || codes[3 * lane + 2] == 1) {
                        if (climbCol != -1 && canClimb) {
                            if (state != 4) {
                                // The snap happens only when entering state 4, so x lines up with
                                // the climb column, 8 pixels in.
                                playerPos[0] = playerPos[0] / 12 * 12 + 12 * climbCol - 8;
                            }
                            state = 4;
                            actionTimer = 0;
                            actionFrames = 0;
                            // The number keys 4 and 6 are dropped on entering state 4, so a
                            // sideways press does not carry over.
                            if (keyCode == 52 || keyCode == 54) {
                                keyCode = 0;
                            }
                        }
                    } else {
                        playerPos[1] -= 12;
                    }
                } else {
                    // On a wall, x returns to the last position. While actionTimer is positive, y
                    // also returns and the timer's sign flips.
                    playerPos[0] = lastPlayerPos[0];
                    if (actionTimer > 0) {
                        playerPos[1] = lastPlayerPos[1];
                        actionTimer = (byte) -actionTimer;
                    }
                    moveDirection = 0;
                    // pathIndex wraps at path.length / 2.
                    if (activeEnemy != -1 && codes[3 * lane + 2] == 1 && codes[3 * lane + 1] != 1
                            && sprites[activeEnemy].active() == -1) {
                        sprites[activeEnemy].pathIndex = (byte) ((sprites[activeEnemy].pathIndex + 1)
                                % (sprites[activeEnemy].path.length >> 1));
                    }
                }
                byte groundType = getTileCode();
                // With no ground under the player and none 12 pixels below, the state becomes 2.
                // The 3-frame action starts only if none is running.
                if (state != 4 && state != 3 && groundType == 0) {
                    if (tryClimb() == 0) {
                        state = 2;
                        if (actionFrames == 0) {
                            actionTimer = 0;
                            actionFrames = 3;
                            return;
                        }
                    }
                } else {
                    if (groundType == 5) {
                        state = 6;
                        actionTimer = 15;
                        actionFrames = 3;
                        return;
                    }
                    // Code 3, or code 4 unless facing is 3, gives state 1 and snaps y to the
                    // 12-pixel grid.
                    if (groundType == 3 || groundType == 4 && facing != 3) {
                        activeEnemy = -1;
                        state = 1;
                        playerPos[1] = playerPos[1] / 12 * 12;
                        return;
                    }
                    // Code 1 resets the action timers, sets canClimb again and zeroes bulletSpeed.
                    if (groundType == 1) {
                        activeEnemy = -1;
                        if (state != 1) {
                            state = 0;
                        }
                        playerPos[1] = playerPos[1] / 12 * 12;
                        actionTimer = 0;
                        actionFrames = 0;
                        canClimb = true;
                        bulletSpeed = 0;
                    }
                }
                return;
            }
            if (codes[maxIdx] == 4) {
                if (dx != 0 && canClimb) {
                    state = 1;
                    return;
                }
                if (dx != 0 && !canClimb) {
                    state = 2;
                    return;
                }
                if (dy != 0) {
                    if (maxIdx % 3 == 0) {
                        state = 3;
                        moveDirection = 0;
                        return;
                    }
                    state = 4;
                    return;
                }
            } else {
                // Leaving code 2 tiles in state 3 or 4 realigns x to the 12-pixel grid, offset by
                // aimMode - 1 cells, and copies aimMode into facing.
                if (codes[maxIdx] != 2 && state == 3) {
                    state = 0;
                    playerPos[0] = playerPos[0] / 12 * 12 + (aimMode - 1) * 12;
                    facing = (byte) aimMode;
                    keyCode = 0;
                    return;
                }
                if (codes[maxIdx] != 2 && state == 4) {
                    state = 2;
                    playerPos[0] = playerPos[0] / 12 * 12 + (aimMode - 1) * 12;
                    facing = (byte) aimMode;
                    keyCode = 0;
                }
            }
            return;
        }
    }
}
