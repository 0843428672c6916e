import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean isRunning;
    public static boolean gameOver;
    public static boolean busy;
    public static boolean isDebugMode;
    public static boolean exiting;
    public static String[] labels;
    public static GameCanvas instance;
    public static byte[] mapTiles;
    public static byte[] blockTiles;
    public static int[] cameraPos2;
    public static int[] lastCameraPos;
    public static int jumpFactor;
    public static int[] lastSurface;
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
    private static int moveInput;
    private static int animFrame;
    private static int moveLatch;
    private static int dirChanges;
    private static int energyTimer;
    private static short bonusScore;
    private static int aimingDir;
    private static int bonusCount;
    public static int deathCount;
    private static int coinCount;
    private static boolean statusFlag;
    private static boolean modeFlag;
    private static boolean climbing;
    /**
     * 0 stands for nothing grabbed.
     */
    private static int grabbedIndex;
    public static int bulletSpeed;
    private static int[] bossPos;
    private static int[] bossStartPos;
    private static int phase2;
    private static int phase;
    private static int bossMaxHealth;
    private static int bossHealth;
    private static int enemyCount;
    private static int bossCounter;
    private static Actor[] projectiles;
    private static boolean extraFlag;
    // three shorts per trigger: x, y and packed flags (type in bits 3-7, target in the high byte)
    public static short[] triggers;
    /**
     * Number of triggers in use. Removals shift the array down and decrement it.
     */
    public static int drawStatusBar;
    public static Actor[] sprites;
    public static int spriteCount;
    /**
     * Index of the sprite the player rides, or -1 for none.
     */
    public static int activeEnemy;
    public static long currentTime;
    private static boolean switchTriggerArmed;
    private static boolean isGameRunning;
    private static int lastLevel;
    private static int lastSan2;
    private static int prevLevel;
    public static int moveDirection;
    public static boolean jumpHeld;
    public static int chosenLevel;
    private static int cheatState;
    private static boolean cameraInitialized;
    public static int offsetX2;
    public static int drawCursor;
    public static int targetX;
    public static int sortedCount;
    public static int[] colorPalette;
    public static int selectedIndex;
    public static int[] exitPos2;
    public static short[][] levelDeaths;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int viewWidth;
    public static int viewHeight;
    public static final byte[][] frameOffsets;
    public static final int[] mapRows;
    public static final int[] mapCols;
    public static final byte[] entitySizes;

    private static void updateTriggers() {
        if (state == 6) // If in death animation
            return;

        int oldRow2 = 0;
        int oldCol2 = 0;
        int newRow2 = 0;
        int index = 0;
        while (index < drawStatusBar) {
            // The type sits in bits 3-7 of the flags short and the target in the high byte; bits
            // 0-2 carry per-type data.
            byte type = (byte) ((triggers[3 * index + 2] & 0xF8) >> 3 & 0x1F);
            byte target = (byte) (triggers[3 * index + 2] >> 8 & 0xFF);

            if (type == 0 && switchTriggerArmed && target > lastLevel) {

                // Bit 1 picks the axis, so axisFlags / 2 indexes x (0) or y (1) in both the
                // position and the trigger. Bit 0 picks the direction: even fires when the
                // coordinate rises past the trigger, odd when it drops back to or below it.
                // Example: 3 fires when y drops to or below the trigger's y.
                byte axisFlags = (byte) (triggers[3 * index + 2] & 0x3);
                // Cleared whether or not the trigger fires, so each arming tests only the first
                // eligible switch trigger.
                switchTriggerArmed = false;
                boolean drawRightArrow;

                if (axisFlags % 2 == 0) {
                    drawRightArrow = playerPos[axisFlags / 2] > triggers[3 * index + axisFlags / 2] && lastPlayerPos[axisFlags / 2] <= triggers[3 * index + axisFlags / 2];
                } else {
                    drawRightArrow = playerPos[axisFlags / 2] <= triggers[3 * index + axisFlags / 2] && lastPlayerPos[axisFlags / 2] > triggers[3 * index + axisFlags / 2];
                }

                if (drawRightArrow) {
                    for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
                        if (sprites[spriteIndex] != null && sprites[spriteIndex].mode == target) {
                            sprites[spriteIndex].activate();
                        }
                    }
                    // The index is not advanced. The same trigger is tested again with the flag
                    // now cleared, falls to the last branch and moves on. Raising lastLevel stops
                    // any trigger whose target is at or below it from firing later.
                    lastLevel = target;
                } else {
                    index++;
                }


            } else if (type == 3) {

                int[] hitBox = getHitBox();
                // A pickup is taken when its point lies inside the player's hit box, edges
                // included.
                boolean collision = triggers[index * 3] >= hitBox[0] && triggers[index * 3] <= hitBox[2] && triggers[index * 3 + 1] >= hitBox[1] && triggers[index * 3 + 1] <= hitBox[3];

                if (collision) {
                    byte value = (byte) (triggers[index * 3 + 2] & 0b111);
                    if (value == 5) {
                        energyTimer = 20;
                    }
                    if (value <= 2) {
                        // Values 0 and 1 give 500 and value 2 gives 1000. Value 2 also counts
                        // toward the batch of 20. Value 7 gives nothing, but the pickup is still
                        // removed.
                        score += 500 * (value / 2 + 1);
                        if (value == 2) {
                            coinCount2++;
                        }
                        if (coinCount2 == 20) {
                            coinCount2 = 0;
                            frozenTicks++;
                        }
                    } else if (value <= 4) {
                        coinCount = 10;
                        deathCount = (byte) (value - 2);
                    } else if (value == 6) {
                        frozenTicks++;
                    }
                    // Removal shifts the later triggers down one slot. The index stays put, so the
                    // trigger moved into this slot is tested next.
                    for (int j2 = index; j2 < drawStatusBar - 1; j2++) {
                        triggers[j2 * 3] = triggers[(j2 + 1) * 3];
                        triggers[j2 * 3 + 1] = triggers[(j2 + 1) * 3 + 1];
                        triggers[j2 * 3 + 2] = triggers[(j2 + 1) * 3 + 2];
                    }
                    drawStatusBar--;
                } else {
                    index++;
                }


            } else if (type == 1 && isGameRunning) {

                boolean flag;
                // Cleared before the crossing test. Only the first type 1, 4 or 5 trigger reached
                // is checked per arming, whether it is crossed or not.
                isGameRunning = false;
                if ((triggers[index * 3 + 2] & 1) % 2 == 0) {
                    // Bit 0 clear fires when moving right across x; set fires when moving left.
                    // The player must also be within 168 px vertically.
                    flag = playerPos[0] > triggers[index * 3] && lastPlayerPos[0] <= triggers[index * 3] && abs(playerPos[1] - triggers[index * 3 + 1]) <= 168;
                } else {
                    flag = playerPos[0] <= triggers[index * 3] && lastPlayerPos[0] > triggers[index * 3] && abs(playerPos[1] - triggers[index * 3 + 1]) <= 168;
                }
                if (flag) {
                    lastSan2 = lastLevel;
                    prevLevel = (byte) ((triggers[index * 3 + 2] & 65280) >> 8);
                    beginTransition();
                    // 2 when bit 0 is clear, 4 when it is set. The camera code reads these two
                    // values to pick the player's screen offset.
                    jumpFactor = 2 << (triggers[index * 3 + 2] & 1);
                    lastSurface[0] = triggers[index * 3];
                    lastSurface[1] = triggers[index * 3 + 1];
                    facingDir = (byte) (2 - (triggers[index * 3 + 2] & 1));
                    exitPos2[0] = cameraPos2[0];
                    exitPos2[1] = cameraPos2[1];
                    if (prevLevel == 8) {
                        playSong(5, 0);
                    }
                    for (int i5 = index; i5 < drawStatusBar - 1; i5++) {
                        triggers[i5 * 3] = triggers[(i5 + 1) * 3];
                        triggers[i5 * 3 + 1] = triggers[(i5 + 1) * 3 + 1];
                        triggers[i5 * 3 + 2] = triggers[(i5 + 1) * 3 + 2];
                    }
                    drawStatusBar--;
                } else {
                    index++;
                }


            } else if ((type == 4 || type == 5) && isGameRunning) {

                boolean flag2;
                isGameRunning = false;
                if (type == 4) {
                    // Type 4 fires when y decreases past the trigger, type 5 when it increases.
                    // The player must be within 176 px horizontally.
                    flag2 = playerPos[1] < triggers[index * 3 + 1] && lastPlayerPos[1] >= triggers[index * 3 + 1] && abs(playerPos[0] - triggers[index * 3]) <= 176;
                } else {
                    flag2 = playerPos[1] > triggers[index * 3 + 1] && lastPlayerPos[1] <= triggers[index * 3 + 1] && abs(playerPos[0] - triggers[index * 3]) <= 176;
                }
                if (flag2) {
                    lastSan2 = lastLevel;
                    prevLevel = (byte) ((triggers[index * 3 + 2] & 65280) >> 8);
                    beginTransition();
                    jumpFactor = 2 << (triggers[index * 3 + 2] & 1);
                    lastSurface[0] = triggers[index * 3];
                    lastSurface[1] = triggers[index * 3 + 1];
                    // Gives 2 or 1 for jumpFactor 2 or 4, matching 2 - bit 0 in the type 1 branch.
                    facingDir = (byte) (4 / jumpFactor);
                    exitPos2[0] = cameraPos2[0];
                    exitPos2[1] = cameraPos2[1];
                    for (int i6 = index; i6 < drawStatusBar - 1; i6++) {
                        triggers[i6 * 3] = triggers[(i6 + 1) * 3];
                        triggers[i6 * 3 + 1] = triggers[(i6 + 1) * 3 + 1];
                        triggers[i6 * 3 + 2] = triggers[(i6 + 1) * 3 + 2];
                    }
                    drawStatusBar--;
                } else {
                    index++;
                }


            } else if (type == 2) {

                boolean flag3;
                byte side = (byte) ((triggers[index * 3 + 2] & 1) % 2);
                if (side == 1) {
                    // Type 2 triggers are never removed. Both comparisons are inclusive, so
                    // standing exactly on the x also counts.
                    flag3 = playerPos[0] >= triggers[index * 3] && lastPlayerPos[0] <= triggers[index * 3] && abs(playerPos[1] - triggers[index * 3 + 1]) <= 168;
                } else {
                    flag3 = playerPos[0] <= triggers[index * 3] && lastPlayerPos[0] >= triggers[index * 3] && abs(playerPos[1] - triggers[index * 3 + 1]) <= 168;
                }
                if (flag3) {
                    aimingDir = (byte) (2 - side);
                }
                index++;


            } else if (type == 6) {

                boolean flag4;
                if ((triggers[index * 3 + 2] & 1) % 2 == 0) {
                    // The player must be at or above the trigger's y, and only while phase2 is -1.
                    flag4 = playerPos[0] > triggers[index * 3] && lastPlayerPos[0] <= triggers[index * 3] && playerPos[1] <= triggers[index * 3 + 1] && phase2 == -1;
                } else {
                    flag4 = playerPos[0] <= triggers[index * 3] && lastPlayerPos[0] > triggers[index * 3] && playerPos[1] <= triggers[index * 3 + 1] && phase2 == -1;
                }
                if (flag4) {
                    // The sprite set is released and collected before the boss projectile array is
                    // allocated.
                    unloadSpriteSet(5);
                    System.gc();
                    // The trigger is kept. On the re-test phase2 is no longer -1, so the loop
                    // moves past it.
                    phase2 = 0;
                    phase = 10;
                    bossCounter = 0;
                    bossPos[0] = bossStartPos[0] = cameraPos2[0] + 144;
                    bossPos[1] = bossStartPos[1] = cameraPos2[1] + 96;
                    // Level 0 gives 15 health and level 2 gives 25.
                    bossHealth = bossMaxHealth = (byte) (10 + (chosenLevel + 1) * 5);
                    enemyCount = 0;
                    projectiles = new Actor[6];
                } else {
                    index++;
                }


            } else {
                index++;
            }
        }


    }

    private static void updateCamera() {

        if (cameraInitialized) {
            cameraMinX = cameraPos2[0];
            cameraMinY = cameraPos2[1];
        }
        // Saved before the dying return, so the camera holds still during the death fall.
        lastCameraPos[0] = cameraPos2[0];
        lastCameraPos[1] = cameraPos2[1];
        if (state == 6) {
            return;
        }

        // horizontal offset of the player inside the view depends on the scroll direction
        if (jumpFactor == 2) {
            // The player sits 42 px from the left edge, or 42 px from the right edge when
            // jumpFactor is 4.
            offsetX2 = 42;
        } else if (jumpFactor == 4) {
            offsetX2 = viewWidth - 36 - 6;
        }
        // The +12 goes with offsetX2. With jumpFactor 2 and the player at x 300, newX is 270.
        int newX = playerPos[0] + 12 - offsetX2;
        int newY = playerPos[1] - (viewHeight - 48);
        if (newY < cameraMinY) {
            if (probeTileFlag(newX, newY, viewWidth, cameraMinY - newY, 1, -1, 192)) {
                if (targetX < 0) {
                    newY = cameraMinY;
                } else {
                    // targetX is read as a tile index, row times columns plus column. With 20
                    // columns and targetX 45, the view top stops at row 3, y 144.
                    newY = (targetX / mapCols[chosenLevel] + 1) * 48;
                }
            }
        } else if (newY > cameraMinY && probeTileFlag(cameraMinX, cameraMinY + viewHeight, viewWidth, newY - cameraMinY, 1, 1, 192)) {
            if (targetX < 0) {
                newY = cameraMinY;
            } else {
                // Stops the view's bottom edge at the top of the blocking row.
                newY = (targetX / mapCols[chosenLevel]) * 48 - viewHeight;
            }
        }
        if (newX < cameraMinX) {
            if (probeTileFlag(newX, newY, cameraMinX - newX, viewHeight, -1, 1, 128)) {
                if (drawCursor < 0) {
                    newX = cameraMinX;
                } else {
                    // Stops the left edge just right of the blocking column.
                    newX = ((drawCursor + 1) % mapCols[chosenLevel]) * 48;
                }
            }
        } else if (newX > cameraMinX && probeTileFlag(cameraMinX + 180, cameraMinY, newX - cameraMinX, viewHeight, 1, 1, 64)) {
            if (drawCursor < 0) {
                newX = cameraMinX;
            } else {
                // Right-edge probes and clamps use 180 rather than viewWidth.
                newX = (drawCursor % mapCols[chosenLevel]) * 48 - 180;
            }
        }
        scrollTo(newX, newY);
        // The stored position comes from cameraMinX/Y after scrollTo, not from newX/newY.
        cameraPos2[0] = cameraMinX;
        cameraPos2[1] = cameraMinY;

    }

    public static int tileAt(int wx, int wy) {
        // Negative world coordinates read the tile at 0. Coordinates past the map wrap around by
        // the modulo below.
        int x = Math.max(0, wx);
        int y = Math.max(0, wy);
        int column = (x / 48) % mapCols[chosenLevel];
        int rowStart = ((y / 48) % mapRows[chosenLevel]) * mapCols[chosenLevel];
        // Example: x 100, y 60 gives column 2, map row 1, subRow 4 and subColumn 0.
        int subRow = ((y % 48) / 12) * 4;
        int subColumn = (x % 48) / 12;
        byte tile;
        // each 48px block holds 4x4 tiles of 12px; the low six bits of the map entry select the block
        return tile = blockTiles[(mapTiles[rowStart + column] & 63) * 4 * 4 + subRow + subColumn];
    }

    private static void updatePlayer() {
        // Must run before any movement. Trigger crossings compare the new position against this
        // one.
        lastPlayerPos[0] = playerPos[0];
        lastPlayerPos[1] = playerPos[1];

        if (state == 5) { // count the remaining bonus into the score
            int pending = 0;
            if (bonusScore > 0) {
                // Drains at most 10 bonus points per frame, 10 score each. A bonus of 25 pays 100,
                // 100 and then 50.
                byte amount = (byte) Math.min(10, bonusScore);
                bonusScore -= amount;
                score += 10 * amount;
            }
            return;
        }
        if (state == 6) { // dying: restart the level once the player has fallen off screen
            if (playerPos[1] - cameraPos2[1] > 208) {
                // Reduced by cheatState and floored at 0. The death is counted per level and per
                // prevLevel before the reload.
                frozenTicks = (byte) Math.max(0, frozenTicks - cheatState);
                levelDeaths[chosenLevel][prevLevel]++;
                sprites = null;
                triggers = null;
                showScreen(1);
                stopSong();
                loadLevel();
                return;
            }
            // actionTimer acts as upward speed, lowered by actionFrames each frame and capped at
            // -12. From 7 and 3 the player moves 7, 4 and 1 up, then 2, 5, 8 and 11 down.
            playerPos[1] = Math.max(0, playerPos[1] - actionTimer);
            actionTimer = (byte) Math.max(-12, actionTimer - actionFrames);
            return;
        }
        if (state == 2) {
            // Carried speed from a kind 15 sprite is added every airborne frame.
            playerPos[0] += bulletSpeed;
            playerPos[1] = Math.max(0, Math.min(mapRows[chosenLevel] * 48, playerPos[1] - actionTimer));
            actionTimer = (byte) Math.max(-12, actionTimer - actionFrames);
            jumpHeld = false;
            if (moveDirection == 1) {
                playerPos[0] = Math.max(0, playerPos[0] - 4);
            } else if (moveDirection == 2) {
                // Right bound is the map width minus the player frame's width.
                playerPos[0] = Math.min(mapCols[chosenLevel] * 48 - getFrameWidth(1, 0), playerPos[0] + 4);
            }
            if (moveInput != 0) {
                facing = moveInput;
                return;
            }
        } else {
            if (state == 0 || state == 1) {
                // Walking always steps by frameOffsets[state][2] unless animFrame is negative.
                if (animFrame > 0) {
                    animFrame = 0;
                }
                if (moveInput == 0) {
                    animFrame = 0;
                    moveLatch = 0;
                } else if (moveInput == 1) {
                    if (moveLatch == 0) {
                        moveLatch = -1;
                    }
                    playerPos[0] = Math.max(0, playerPos[0] - frameOffsets[state][animFrame + 2]);
                } else if (moveInput == 2) {
                    if (moveLatch == 0) {
                        moveLatch = -1;
                    }
                    playerPos[0] = Math.min(mapCols[chosenLevel] * 48 - getFrameWidth(1, 0), playerPos[0] + frameOffsets[state][animFrame + 2]);
                }
                if (moveInput != 0) {
                    facing = moveInput;
                }
                // Input is consumed each frame, so a held key has to set it again.
                moveInput = 0;
                return;
            }
            if (state == 4 || state == 3) {
                if (moveInput == 0) {
                    animFrame = 0;
                    moveLatch = 0;
                } else if (moveInput == 4) {
                    // Climbing moves 9 px per frame: input 4 goes up, input 3 goes down.
                    playerPos[1] = Math.max(0, playerPos[1] - 9);
                    if (moveLatch == 0) {
                        moveLatch = 1;
                    }
                } else if (moveInput == 3) {
                    playerPos[1] = Math.min(mapRows[chosenLevel] * 48, playerPos[1] + 9);
                    if (moveLatch == 0) {
                        moveLatch = 1;
                    }
                }
                if (moveInput != 0) {
                    facing = moveInput;
                }
                moveInput = 0;
            }
        }
    }

    private static void checkEntityCollisions() {

        if (state == 6) return;

        // Sprites are visited in the order held by colorPalette.
        for (int sortedIndex = 0; sortedIndex < sortedCount; sortedIndex++) {
            int spriteIndex = colorPalette[sortedIndex];
            if (sprites[spriteIndex] == null)
                continue;

            byte jCoord = checkEntityOverlap(spriteIndex);
            if (jCoord == 0) { // if not in contact
                if (grabbedIndex == spriteIndex) {
                    grabbedIndex = 0;
                    climbing = true;
                }

            } else if (sprites[spriteIndex].kind < 12) {    // normal enemies
                // A stomp from the air, or any body contact while energyTimer is above 0, hurts
                // the enemy, spends one energy and bounces the player up with speed 15.
                if ((state == 2 && (jCoord & 4) == 4)
                        || (jCoord != 16 && energyTimer > 0)
                ) {
                    energyTimer = (byte) Math.max(0, energyTimer - 1);
                    sprites[spriteIndex].health--;
                    actionTimer = 15;
                } else if (jCoord == 16 && energyTimer > 0) {
                    energyTimer = (byte) Math.max(0, energyTimer - 1);
                } else if (jCoord != 0) {
                    // Without energy, part contact (16) also kills.
                    state = 6;
                    actionTimer = 7;
                    actionFrames = 3;
                }
            } else if (sprites[spriteIndex].kind == 12) {
                // After its health runs out, only contact with one of its parts (16) still kills.
                if (jCoord != 0 && sprites[spriteIndex].health > 0
                        || (jCoord == 16 && sprites[spriteIndex].health <= 0)) {
                    state = 6;
                    actionTimer = 7;
                    actionFrames = 3;
                }

            } else if ((sprites[spriteIndex].kind == 17 && sprites[spriteIndex].counter == 0) || sprites[spriteIndex].kind == 18 || (sprites[spriteIndex].kind == 19 && energyTimer == 0)) {   // deadly on any contact
                if (jCoord != 0) {
                    state = 6;
                    actionTimer = 7;
                    actionFrames = 3;
                }
            } else if (sprites[spriteIndex].kind > 15 && activeEnemy != spriteIndex) {

                if (sprites[spriteIndex].kind == 16) { // grabbable sprite

                    moveDirection = 0;
                    int barX = sprites[spriteIndex].position[0] + getFrameWidth(5, entitySizes[16]) / 2;
                    int playerX = playerPos[0] + getFrameWidth(1, dirChanges) / 2;
                    // The grab needs the player's center on the side the sprite faces: facing 0
                    // means to its right, 1 to its left.
                    boolean canGrab = (grabbedIndex == 0 || grabbedIndex == spriteIndex)
                            && ((sprites[spriteIndex].facing == 0 && playerX > barX)
                            || (sprites[spriteIndex].facing == 1 && playerX < barX));
                    if (canGrab && sprites[spriteIndex].cooldown == 0) {
                        grabbedIndex = (byte) spriteIndex;
                        // Toggles on each grab. Turning it off sets a cooldown; turning it on
                        // launches the player upward with speed 36.
                        climbing = !climbing;
                        if (!climbing) {
                            sprites[spriteIndex].cooldown = 1;
                        } else {
                            state = 2;
                            actionTimer = 36;
                            actionFrames = 3;
                        }
                    } else if (!canGrab) {
                        grabbedIndex = 0;
                        climbing = true;
                    }
                }
            } else {
                if (((jCoord & 4) == 4) || activeEnemy == spriteIndex) { // standing on the sprite
                    int push = 3;
                    if (sprites[spriteIndex].kind == 15) {
                        push = 12;
                    }
                    if (!jumpHeld) {
                        state = 0;
                    } else {
                        state = 1;
                    }
                    actionTimer = 0;
                    actionFrames = 0;

                    // Feet snap to the sprite's top, and vertical speed and state are reset.
                    playerPos[1] = sprites[spriteIndex].position[1] - getFrameHeight(5, entitySizes[sprites[spriteIndex].kind]);
                    if (sprites[spriteIndex].kind == 15 && bulletSpeed == 0) {    // center the player on the sprite
                        playerPos[0] = sprites[spriteIndex].position[0] + (getFrameWidth(5, entitySizes[15]) >> 1) - (getFrameWidth(1, dirChanges) >> 1);
                    }

                    // Pushed along the sprite's path by 3 px, or 12 px for kind 15. There is no
                    // push on the frame the ride starts from activeEnemy -1.
                    if (sprites[spriteIndex].atWaypoint() == 0 && activeEnemy != -1) { // carried along with the moving sprite
                        playerPos[0] += push * sprites[spriteIndex].pathDirection();
                    }
                    activeEnemy = (byte) spriteIndex;
                    if (sprites[spriteIndex].kind == 15) {
                        bulletSpeed = 12;
                        moveDirection = 0;
                    }
                }
                // Set for every sprite handled in this branch, even without contact.
                sprites[spriteIndex].counter = 1;
            }


        }

    }

    private static void computeGroundCollisions() {
        // Reset here only. computeProjectileCollisions adds its bits afterwards, so this must run
        // first.
        bonusCount = 0;
        if (state != 6 && state != 5 && phase2 != 0 && phase2 != 2) {
            int[] hitbox = getHitBox();
            int hit = 0;
            int[] bossBox = new int[4];

            bossBox[0] = bossPos[0];
            bossBox[1] = bossPos[1] - getFrameHeight(4, 3);
            bossBox[2] = bossPos[0] + getFrameWidth(4, 3);
            bossBox[3] = bossPos[1];
            // test every corner of the player's hit box
            for (int i2 = 0; i2 < hitbox.length; i2++) {
                // Corners are (0,1), (2,1), (0,3) and (2,3). Contact counts only when a corner
                // lies inside the boss box, and hit stays 1 once set.
                hit = hit == 0 && !inRect(hitbox[(i2 % 2) * 2], hitbox[(i2 / 2) * 2 + 1], bossBox) ? 0 : 1;
            }
            if (hit != 0) {
                state = 6;
                actionTimer = 7;
                actionFrames = 3;
                return;
            }

            int playerX = playerPos[0] + (getFrameWidth(1, dirChanges) >> 1);
            int playerY = playerPos[1] - (getFrameHeight(1, dirChanges) >> 1);
            int spriteX = bossPos[0] + (getFrameWidth(3, 28) >> 1) - playerX;
            int spriteY = bossPos[1] - (getFrameHeight(3, 28) >> 1) - playerY;
            // A side bit is set only when the offset lies within a 2:1 cone. dx 10 and dy -30 set
            // only 8 (above); dx 20 and dy 20 set both a side bit and a vertical bit.
            if (abs(spriteY) <= abs(spriteX) << 1) {
                if (spriteX <= 0) {
                    bonusCount |= 1;
                } else if (spriteX >= 0) {
                    bonusCount |= 2;
                }
            }
            // Vertical bits are skipped while airborne.
            if (abs(spriteX) <= abs(spriteY) << 1 && state != 2) {
                if (spriteY <= 0) {
                    bonusCount |= 8;
                } else {
                    bonusCount |= 4;
                }
            }
            // A side bit is dropped when the player faces away: bit 1 means the target is to the
            // left, and facing 2 faces right.
            if (((bonusCount & 1) == 1 && facing == 2) || ((bonusCount & 2) == 2 && facing == 1)) {
                bonusCount = 0;
            }
            return;
        }

    }

    private static void computeProjectileCollisions() {
        if (state == 6 || state == 5 || bossHealth <= 0) {
            return;
        }
        int proj = -1;

        // Only projectiles strictly under this squared distance, about 246 px, can be picked.
        int distanceMax = 60624;
        int distance2 = 0;

        int playerX2 = playerPos[0] + (getFrameWidth(1, dirChanges) >> 1); // Center X
        int playerY2 = playerPos[1] - (getFrameHeight(1, dirChanges) >> 1); // Center Y
        for (int i2 = 0; i2 < projectiles.length; i2++) {

            // Removed once outside the 208 px of view height below the camera top.
            if (projectiles[i2] != null && (projectiles[i2].position[1] - cameraPos2[1] > 208 || projectiles[i2].position[1] - cameraPos2[1] < 0)) { // remove projectiles that left the view
                enemyCount--;
                projectiles[i2] = null;
            }

            if (projectiles[i2] != null && projectiles[i2].health > 0) {
                byte jCoord = getOverlapFlags(i2);

                if (state == 2 && (jCoord & 4) == 4) {
                    projectiles[i2].health = (byte) Math.max(0, projectiles[i2].health - 1);
                    actionTimer = 15;
                } else if (jCoord != 0) { // If touching the object
                    state = 6;
                    actionTimer = 7;
                    actionFrames = 3;
                }
                // Collision damage above is already applied. Only the targeting skips projectiles
                // behind the player.
                if (!((facing == 2 && projectiles[i2].getCenterX() >= playerX2) || (facing == 1 && projectiles[i2].getCenterX() <= playerX2))) { // Ignore objects behind the player
                    continue;
                }
                int distance = (projectiles[i2].getCenterX() - playerX2) * (projectiles[i2].getCenterX() - playerX2) + (projectiles[i2].getCenterY() - playerY2) * (projectiles[i2].getCenterY() - playerY2); // squared distance

                if (distance < distanceMax) {
                    proj = i2;
                    distanceMax = distance;
                }
            }
        }
        if (proj != -1) {
            int playerDistanceX = projectiles[proj].getCenterX() - playerX2;
            int playerDistanceY = projectiles[proj].getCenterY() - playerY2;
            if (abs(playerDistanceY) <= abs(playerDistanceX) << 1) {
                if (playerDistanceX <= 0) {
                    bonusCount |= 1;
                } else {
                    bonusCount |= 2;
                }
            }
            if (abs(playerDistanceX) <= abs(playerDistanceY) << 1 && state != 2) {
                if (playerDistanceY <= 0) {
                    bonusCount |= 8;
                } else {
                    bonusCount |= 4;
                }
            }
            // Compares the combined value, so a lone "below" bit from either pass is cleared.
            if (bonusCount == 4) {
                bonusCount = 0;
            }
        }
    }

    private static byte checkEntityOverlap(int i) {
        // A negative cooldown makes the sprite untouchable.
        if (sprites[i] == null || sprites[i].cooldown < 0) {
            return 0;
        }
        int[] spriteBox = sprites[i].getBounds();
        int[] hitBox = getHitBox();
        // box is clipped and then compared against hitBox, so the two must be separate arrays.
        int[] box = getHitBox();

        byte overlapFlag = 0;

        // Parts are x,y pairs. A live part is tested before the health check, so a dead sprite's
        // parts still hit. The part is removed on first touch.
        if (sprites[i].kind <= 12 && sprites[i].parts != null) {
            for (int j = 0; j < sprites[i].parts.length; j += 2) {
                if (inRect(sprites[i].parts[j], sprites[i].parts[j + 1], hitBox) && sprites[i].partState[j >> 1] != 0) {
                    sprites[i].removePart(j >> 1);
                    return 16;
                }
            }
        }

        if (sprites[i].kind <= 12 && sprites[i].health <= 0) {
            return 0;
        }

        // For the ridden sprite, horizontal overlap alone counts as standing on it (4).
        if (activeEnemy == i && hitBox[0] <= spriteBox[2] && hitBox[2] >= spriteBox[0]) {
            return 4;
        }

        // If Overlapping
        if (!(spriteBox[0] <= hitBox[2] && spriteBox[1] <= hitBox[3] && spriteBox[2] >= hitBox[0] && spriteBox[3] >= hitBox[1])) {
            return 0;
        }

        // clip the player box to the sprite box
        for (int x = 0; x < box.length / 2; x++) {
            if (spriteBox[x] > box[x]) {
                box[x] = spriteBox[x];
            }
            if (spriteBox[2 + x] < box[2 + x]) {
                box[2 + x] = spriteBox[2 + x];
            }
        }

        // one bit for each edge of the player box that lies inside the sprite
        for (int x = 0; x < box.length; x++) {
            if (hitBox[x] == box[x]) {
                // Bits: left 2, top 1, right 8, bottom 4. For x 3: 1 << (2 + 0) = 4, which callers
                // read as feet inside the sprite.
                overlapFlag += 1 << 2 * (x / 2) + (1 + x) % 2;
            }
        }

        return overlapFlag;
    }

}
