import java.util.Random;
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean isRunning;
    public static boolean exiting;
    public static boolean busy;
    public static boolean gameOver;
    public static String[] texts;
    public static Random random;
    // sine table scaled by 1 << 14, 40 steps per period
    public static short[] sineTable;
    public static byte[] mapTiles;
    public static byte[] levelData;
    public static byte[][] tileTypes;
    public static int[] cameraPos2;
    public static short[] playerFrameSizes;
    public static short[] spriteGridA;
    public static short[] frameSizes;
    public static int[] playerPos;

    // player state
    private static int playerHealth;
    private static int state;
    private static int facing;
    private static byte[] offsetX;
    private static byte[] offsetY;
    private static int walkOffset;
    private static int walkStep;
    private static int dirChanges;
    private static int flashTimer;
    private static int energyTimer;
    private static int aimMode;
    // firing direction flags: 1 left, 2 right, 4 down, 8 up
    private static int bonusCount;

    // bullet state
    private static int[] bulletPos;
    private static byte[] bulletActive;
    private static byte[] bulletLevel;
    public static int deathCount;
    private static int bulletFlashLevel;
    private static byte[] bulletTicks;
    private static byte[] collisionMask;
    private static byte[] frameBuffer;
    private static boolean backRequested;
    private static int bulletCount;
    public static int bulletSpeed;

    // boss state
    private static int[] bossPos;
    private static int[] bossOrigin;
    private static int bossPhase;
    private static int phaseTimer;
    private static int fireTimer;
    private static int lastBossHp;
    private static int bossHp;
    private static int shotsFired;
    private static int patrolMode;
    private static int[] patrolPath;
    private static int patrolSpeed;
    private static int patrolIndex;
    private static Actor[] effects;
    private static boolean volleyDone;

    // map items: three shorts each (x, y, flags)
    public static short[] elementData;
    public static int drawStatusBar;
    public static Actor[] sprites;
    public static int spriteCount;
    public static int activeEnemy;
    public static long currentTime;
    public static boolean hardMode;
    private static boolean isStageCleared;
    private static boolean isGameRunning;
    public static int chosenLevel;
    public static int score;
    public static int hiScore;
    public static int sortedCount;
    public static int[] colorPalette;
    public static int lastKeyDown;
    public static int keyHoldCount;
    public static int cameraMinX;
    public static int cameraMinY2;
    public static int viewWidth;
    public static int viewHeight;

    // per-stage tables indexed by chosenLevel
    public static final byte[] bossFireDelays;
    public static final byte[] bossShotLimits;
    public static final byte[] entitySizes;
    public static final byte[] itemFrames;

    private static void selectTarget() {
        byte nearestIndex = -1;
        // Targets whose squared centre distance is not below this value are never chosen.
        int nearestDistSq = 60624;   // squared range threshold

        int pcx = playerPos[0] + (getFrameWidth(1, dirChanges) >> 1);
        int pcy = playerPos[1] - (getFrameHeight(1, dirChanges) >> 1);

        // Release locked-on target if it has moved too far out of alignment
        if (activeEnemy != -1) {
            // The lock drops when the player's y leaves the band from the enemy's y up to twice
            // its frame height above. It also drops when the player centre is further from the
            // enemy centre than that centre is from the enemy's left edge.
            if (playerPos[1] > sprites[activeEnemy].position[1]
                    || playerPos[1] < sprites[activeEnemy].position[1] - (frameSizes[(entitySizes[sprites[activeEnemy].kind] << 1) + 1] << 1)
                    || abs(pcx - sprites[activeEnemy].getCenterX())
                    > abs(sprites[activeEnemy].getCenterX() - sprites[activeEnemy].position[0]))
                activeEnemy = -1;
        }

        int mapR = 0, mapB = 0;

        // The update window is 540 by 504, centred on the middle of the view.
        int lockL = cameraMinX + viewWidth / 2 - 270;

        int lockU = cameraMinY2 + viewHeight / 2 - 252;
        int lockR = lockL + 540;
        int lockD = lockU + 504;
        sortedCount = 0;
        // This is rebuilt on every call and holds, in order, the indices of sprites updated this
        // tick. drawSprites draws from it.
        colorPalette = new int[spriteCount];

        for (byte i = 0; i < spriteCount; i++) {
            if (sprites[i] == null) continue;
            short ex;
            short ey;
            // Sprites with active parts are updated wherever they are. ex and ey are assigned only
            // when activeParts is 0.
            boolean onScreen = sprites[i].activeParts != 0
                    || (ex = sprites[i].position[0]) >= lockL
                        && ex <= lockR
                        && (ey = sprites[i].position[1]) >= lockU
                        && ey <= lockD;
            if (!onScreen) continue;

            // The index is recorded before the sprite may be nulled below, which is why
            // drawSprites skips null entries.
            colorPalette[sortedCount++] = i;
            sprites[i].update();

            // ── Determine the nearest target in front of the player ────────
            if (sprites[i].kind <= 12
                    && sprites[i].health > 0
                    && sprites[i].cooldown == 0
                    && (facing == 2 && sprites[i].getCenterX() >= pcx
                        || facing == 1 && sprites[i].getCenterX() <= pcx
                        || state == 4)
                    ) {
                int distSq = (sprites[i].getCenterX() - pcx) * (sprites[i].getCenterX() - pcx)
                        + (sprites[i].getCenterY() - pcy) * (sprites[i].getCenterY() - pcy);
                if (distSq < nearestDistSq) {
                    nearestDistSq = distSq;
                    nearestIndex  = i;
                }
            }

            // ── Drop dead sprites ──────────────────────────────────────────
            if (sprites[i].kind < 12
                    && sprites[i].health <= 0
                    && sprites[i].position[1] - cameraPos2[1] > 208) {
                sprites[i] = null;
            } else if (sprites[i].kind == 12
                    && sprites[i].health <= 0
                    && sprites[i].activeParts == 0) {
                sprites[i] = null;
            }
        }

        // ── Update firing-direction flags based on the nearest target ────────
        bonusCount = 0;
        if (nearestIndex == -1) return;

        int dx = sprites[nearestIndex].getCenterX() - pcx;
        int dy = sprites[nearestIndex].getCenterY() - pcy;

        // The horizontal bit is set when |dy| <= 2|dx| and the vertical bit when |dx| <= 2|dy|;
        // both together give a diagonal. With dx -10 and dy -8 the result is 1|8 = 9; with dx 10
        // and dy 25 only 4 is set.
        if (abs(dy) <= abs(dx) << 1) {
            if (dx <= 0) bonusCount |= 1;
            else         bonusCount |= 2;
        }
        // In state 2, vertical aim needs a locked-on target.
        if (abs(dx) <= abs(dy) << 1 && (state != 2 || activeEnemy != -1)) {
            if (dy <= 0) bonusCount |= 8;
            else         bonusCount |= 4;
        }

        // Downward fire only in state 4 or over tile code 3
        if (bonusCount == 4 && state != 4 && getTileCode() != 3)
            bonusCount = 0;

        // A return of -1 from chooseAction cancels aiming for this tick.
        byte code = chooseAction((byte) bonusCount, pcx, pcy, (byte) nearestIndex);
        if (code == -1) bonusCount = 0;
    }

    private static void advanceEntities() {
        int sx = 0, sy = 0;
        for (int i = 0; i < drawStatusBar; i++) {
            // Flag layout: bits 0-2 type, 3-7 subtype, 8-11 animation step, 12-14 phase, 15
            // falling. Only subtype 3, which addEntity sets as 24, is handled.
            if (((elementData[3 * i + 2] >> 3) & 31) != 3)
                continue;

            byte facingFlag = (byte) ((elementData[3 * i + 2] >> 15) & 1);
            byte framePhase = (byte) ((elementData[3 * i + 2] >> 12) & 7);

            if (facingFlag == 1) {
                byte tileL = tileTypes[chosenLevel][tileAt(elementData[3 * i] - 6, elementData[3 * i + 1] + 6) & 63];
                byte tileR = tileTypes[chosenLevel][tileAt(elementData[3 * i] + 6, elementData[3 * i + 1] + 6) & 63];
                // Land on the tile row when either corner of the footprint is supported
                if ((tileL != 0 && tileL != 2 || tileR != 0) && tileR != 2) {
                    // The y value snaps to a multiple of 12 and is then lifted by half the frame
                    // height. For example, y 30 becomes 36 minus that half height.
                    elementData[3 * i + 1] = (short) ((elementData[3 * i + 1] + 6) / 12 * 12
                            - (spriteGridA[(itemFrames[elementData[3 * i + 2] & 7] << 1) + 1] >> 1));
                } else {
                    elementData[3 * i + 1] += 6;
                }
                // In this method framePhase advances only for falling items in hard mode.
                if (hardMode) framePhase++;
            }
            // Remove when the animation completes
            if (framePhase == 7) {
                // Shifting later entries down keeps the items in order, and drawStatusBar stays
                // the live count.
                for (int j = i; j < drawStatusBar - 1; j++) {
                    elementData[3 * j]     = elementData[3 * (j + 1)];
                    elementData[3 * j + 1] = elementData[3 * (j + 1) + 1];
                    elementData[3 * j + 2] = elementData[3 * (j + 1) + 2];
                }
                drawStatusBar--;
            } else {
                // 36863 is 0x8FFF, so only phase bits 12-14 are cleared before framePhase is
                // written back. Type, subtype, animation step and the falling bit are kept.
                elementData[3 * i + 2] = (short) ((elementData[3 * i + 2] & 36863) | (framePhase << 12));
            }
        }
    }

    private static void moveBoss() {
        if (patrolMode == 0) {
            // hover around the origin
            bossPos[0] = bossOrigin[0] + (sineTable[40 - phaseTimer] * 12 >> 14);
            bossPos[1] = bossOrigin[1] + (sineTable[((40 - phaseTimer) << 1) % 40] * 12 >> 14);
            return;
        }
        int moved = 0;
        int dx;
        // Each axis steps by patrolSpeed toward the waypoint and snaps onto it once closer than
        // that. The index advances only on a tick where neither axis moved.
        if (abs(dx = patrolPath[patrolIndex << 1] - bossPos[0]) > patrolSpeed) {
            bossPos[0] += patrolSpeed * sign(dx);
            moved = 1;
        } else {
            bossPos[0] = patrolPath[patrolIndex << 1];
        }
        int dy;
        if (abs(dy = patrolPath[(patrolIndex << 1) + 1] - bossPos[1]) > patrolSpeed) {
            bossPos[1] += patrolSpeed * sign(dy);
            moved = 1;
        } else {
            bossPos[1] = patrolPath[(patrolIndex << 1) + 1];
        }
        // waypoint reached: head for the next one
        if (moved == 0) {
            // The index wraps after the last x, y pair.
            patrolIndex = (byte) ((patrolIndex + 1) % (patrolPath.length >> 1));
        }
    }

    private static void placeBoss() {
        // Levels 0 and 1 start at a fixed spot 144 right of and 96 below the camera.
        if (chosenLevel >= 2) {
            int farX = playerPos[0] + playerFrameSizes[dirChanges << 1];
            // pick a spot that does not overlap the player horizontally
            do {
                // The roll repeats while the span from bossPos[0] to bossPos[0] + spriteGridA[56]
                // covers the player's x or farX.
                bossPos[0] = bossOrigin[0] = randomInt(144) + cameraPos2[0];
            } while (bossPos[0] + spriteGridA[56] >= playerPos[0] && bossPos[0] <= playerPos[0]
                    || bossPos[0] + spriteGridA[56] >= farX && bossPos[0] <= farX);
            bossPos[1] = bossOrigin[1] = 48 + randomInt(24) + cameraPos2[1];
        } else {
            bossPos[0] = bossOrigin[0] = cameraPos2[0] + 144;
            bossPos[1] = bossOrigin[1] = cameraPos2[1] + 96;
        }
        byte roll = (byte) randomInt(100);
        patrolMode = 0;
        // An even roll gives a patrol on levels 1, 3 and 4. Otherwise patrolMode stays 0 and the
        // boss hovers.
        if (roll % 2 == 0) {
            if (chosenLevel == 1) {
                patrolMode = 1;
                patrolPath = new int[8];
                // These are the corners (144,48), (96,48), (96,96) and (144,96), relative to the
                // camera. The boss starts on a random corner and heads for the next.
                patrolPath[0] = patrolPath[6] = cameraPos2[0] + 144;
                patrolPath[2] = patrolPath[4] = cameraPos2[0] + 96;
                patrolPath[1] = patrolPath[3] = cameraPos2[1] + 48;
                patrolPath[5] = patrolPath[7] = cameraPos2[1] + 96;
                patrolIndex = (byte) randomInt(4);
                bossPos[0] = patrolPath[patrolIndex << 1];
                bossPos[1] = patrolPath[(patrolIndex << 1) + 1];
                patrolIndex = (byte) ((patrolIndex + 1) % 4);
                patrolSpeed = 2;
                return;
            }
            if (chosenLevel == 3) {
                patrolMode = 1;
                patrolPath = new int[6];
                // Three waypoints: (144,72), (48,72) and (96,96).
                patrolPath[0] = cameraPos2[0] + 144;
                patrolPath[2] = cameraPos2[0] + 48;
                patrolPath[4] = cameraPos2[0] + 96;
                patrolPath[1] = patrolPath[3] = cameraPos2[1] + 48 + 24;
                patrolPath[5] = cameraPos2[1] + 96;
                patrolIndex = (byte) randomInt(3);
                bossPos[0] = patrolPath[patrolIndex << 1];
                bossPos[1] = patrolPath[(patrolIndex << 1) + 1];
                patrolIndex = (byte) ((patrolIndex + 1) % 3);
                patrolSpeed = 2;
                return;
            }
            if (chosenLevel == 4) {
                patrolMode = 1;
                patrolPath = new int[4];
                // The boss shuttles between x 144 and x 48 at y 96, starting at the first and
                // heading for the second at speed 12.
                patrolPath[0] = cameraPos2[0] + 144;
                patrolPath[2] = cameraPos2[0] + 48;
                patrolPath[1] = patrolPath[3] = cameraPos2[1] + 96;
                patrolIndex = 1;
                bossPos[0] = patrolPath[0];
                bossPos[1] = patrolPath[1];
                patrolSpeed = 12;
            }
        }
    }

    // Returns bit flags telling which sides of the player's box the effect's box reaches.
    private static byte touchSides(int index) {
        if (effects[index] != null && effects[index].health > 0) {
            int[] box = effects[index].getBounds();
            int[] player = playerBounds();
            int[] overlap = playerBounds();
            byte sides = 0;
            if (box[0] <= player[2] && box[1] <= player[3] && box[2] >= player[0] && box[3] >= player[1]) {
                // This narrows overlap to the intersection of two [x0, y0, x1, y1] boxes. player
                // must be a separate array for the comparison below to work.
                for (int n = 0; n < overlap.length / 2; n++) {
                    if (box[n] > overlap[n]) {
                        overlap[n] = box[n];
                    }
                    if (box[2 + n] < overlap[2 + n]) {
                        overlap[2 + n] = box[2 + n];
                    }
                }
                for (int n = 0; n < overlap.length; n++) {
                    if (player[n] == overlap[n]) {
                        // One bit is set for each player edge that lies on the intersection,
                        // meaning the effect box reaches past that side: left 2, top 1, right 8,
                        // bottom 4. The bits are distinct, so += acts as |=.
                        sides += 1 << 2 * (n / 2) + (1 + n) % 2;
                    }
                }
                return sides;
            }
            return 0;
        }
        return 0;
    }

    private static void updateBoss() {
        if (bossPhase == -1) {
            return;
        }
        // defeated: fall off the screen
        if (bossPhase == 4) {
            // The fall speed grows by 1 per tick, starting from the 4 set at defeat.
            bossPos[1] += patrolSpeed;
            patrolSpeed++;
            return;
        }
        updateBossBody();
        updateBossShots();
        for (int n = 0; n < effects.length; n++) {
            if (effects[n] != null) {
                effects[n].update();
            }
        }
        if (bossPhase == 0) {
            phaseTimer--;
            if (phaseTimer == 0) {
                volleyDone = false;
                phaseTimer = 40;
                bossPhase = 1;
            }
            return;
        }
        if (bossPhase == 2) {
            phaseTimer--;
            // Phase 2 keeps lastBossHp equal to bossHp, so the 5-damage test in phase 1 counts
            // only hits taken since the boss last reappeared.
            lastBossHp = bossHp;
            if (phaseTimer == 0) {
                phaseTimer = 10;
                bossPhase = 0;
                placeBoss();
            }
            return;
        }
        // There is no return here, so a switch to phase 3 is handled by the block below in the
        // same tick.
        if (bossPhase == 1) {
            moveBoss();
            phaseTimer--;
            // At phaseTimer 20 the boss fires mid-move and the timer stays at 20, so after the
            // volley it returns to phase 1 and finishes the move. A forced volley sets the timer
            // to 0, so it ends in phase 2 instead.
            if (phaseTimer == 20) {
                fireTimer = bossFireDelays[chosenLevel];
                bossPhase = 3;
            } else if (bossHp <= 0) {
                playSound(3, 1);
                onBossDefeated();
                bossPhase = 4;
                state = 5;
                patrolSpeed = 4;
            } else if (phaseTimer == 0 || bossHp <= lastBossHp - 5) {
                bossPhase = 3;
                fireTimer = bossFireDelays[chosenLevel];
                phaseTimer = 0;
            }
        }
        if (bossPhase == 3) {
            fireTimer--;
            // Shots leave on even fireTimer values, so one every other tick.
            if (fireTimer % 2 == 0) {
                int slot = 0;
                short[] shotPos = new short[2];
                shotPos[0] = (short) (bossPos[0] + 6);
                shotPos[1] = (short) (bossPos[1] - getFrameHeight(4, 3) + 17);
                // This finds the first free slot. With every slot taken no shot is made, but
                // fireTimer keeps counting.
                for (; slot < effects.length && effects[slot] != null; slot++) {}
                if (slot < effects.length) {
                    shotsFired++;
                    effects[slot] = new Actor((byte) 11, shotPos, null, (byte) 0);
                    effects[slot].speed = 4;
                }
            }
            // volleyDone is cleared only when phase 0 ends. Once a volley has finished in an
            // appearance, any later entry into phase 3 leaves after a single tick, with at most
            // one shot.
            if (fireTimer == 0 || shotsFired == bossShotLimits[chosenLevel] || volleyDone) {
                volleyDone = true;
                fireTimer = bossFireDelays[chosenLevel];
                if (phaseTimer == 0) {
                    phaseTimer = 10;
                    bossPhase = 2;
                } else {
                    bossPhase = 1;
                }
            }
            // A kill during a volley passes through phase 2 and placeBoss first. Defeat is
            // declared only from phase 1.
            if (bossHp <= 0) {
                phaseTimer = 10;
                bossPhase = 2;
            }
        }
    }

    private static void drawPlayer() {
        if (playerHealth <= 0) {
            return;
        }
        int flipBody = facing == 1 ? 1 : 0;
        int flipArm = facing == 1 ? 1 : 0;
        walkOffset += walkStep;
        if (state != 0 && state != 1) {
            if (state == 2) {
                walkOffset = 0;
                walkStep = 0;
                dirChanges = 3;
            } else if (state == 4) {
                if (walkOffset != 0) {
                    walkStep = (byte) -walkStep;
                }
                dirChanges = (byte) (7 + abs(walkOffset));
                flipBody = walkOffset == 0 && walkStep < 0 ? 1 : 0;
            } else if (state == 3) {
                dirChanges = 9;
                walkOffset = 0;
                walkStep = 0;
            } else if (state == 5) {
                dirChanges = 10;
                flipBody = 0;
                walkOffset = 0;
                walkStep = 0;
            } else if (state == 6) {
                dirChanges = 11;
                walkOffset = 0;
                walkStep = 0;
            }
        } else {
            int baseFrame = 2;
            if (state == 1) {
                baseFrame = 6;
            }
            if (walkOffset != -1) {
                walkStep = (byte) -walkStep;
            }
            dirChanges = (byte) (walkOffset + baseFrame);
        }
        if (state == 4) {
            flashTimer = 1;
            flipArm = aimMode == 1 ? 1 : 0;
        } else {
            flashTimer = 0;
        }
        if (bitIndex((byte) bonusCount) != -1) {
            flashTimer = 1 + bitIndex((byte) bonusCount);
        } else if (!backRequested) {
            flashTimer = (byte) (1 + bitIndex((byte) (1 << (facing - 1))));
        }
        // blink while the energy timer runs out
        if (energyTimer > 4 || energyTimer > 0 && currentTime % 200L < 100L) {
            // Adding 7 selects the energy variant of the arm frame. It is steady while energyTimer
            // is above 4 and blinks every 100 ms for the last 4 ticks.
            flashTimer = (byte) (flashTimer + 7);
        }
        short sx = (short) (playerPos[0] - cameraPos2[0]);
        short sy = (short) (playerPos[1] - cameraPos2[1]);
        drawFrame(1, dirChanges, sx, sy, flipBody == 0 ? 0 : 1, 36);
        short topY = (short) (sy - getFrameHeight(1, dirChanges));
        // Only body frames 0-8 have arm offsets, with 14 entries per body frame.
        if (dirChanges <= 8) {
            short armX;
            if (flipArm != 0) {
                // For a mirrored arm, the offset is measured from the body's right edge, less the
                // arm width.
                armX = (short) (sx - offsetX[14 * dirChanges + flashTimer] + getFrameWidth(1, dirChanges) - getFrameWidth(2, flashTimer));
            } else {
                armX = (short) (sx + offsetX[14 * dirChanges + flashTimer]);
            }
            short armY = (short) (topY + offsetY[14 * dirChanges + flashTimer]);
            drawFrame(2, flashTimer, armX, armY, flipArm == 0 ? 0 : 1, 20);
        }
        for (int n = 0; n < 6; n++) {
            // Level 0 bullets are always drawn. Higher levels blink unless bulletFlashLevel is 2
            // or more.
            if (bulletActive[n] != 0 && (bulletLevel[n] == 0 || bulletFlashLevel >= 2 || currentTime % 200L >= 100L)) {
                drawFrame(3, 2 * bulletLevel[n] + bulletTicks[n], bulletPos[2 * n] - cameraPos2[0], bulletPos[2 * n + 1] - cameraPos2[1], 0, 3);
            }
        }
    }

    private static void drawSprites() {
        for (int n = 0; n < sortedCount; n++) {
            if (sprites[colorPalette[n]] != null) {
                sprites[colorPalette[n]].draw();
            }
        }
    }

    private static void drawItems() {
        int frameShift = 0;
        for (int n = 0; n < drawStatusBar; n++) {
            if ((elementData[3 * n + 2] & 0xf8) >> 3 == 3) {
                int sx = elementData[3 * n] - cameraPos2[0];
                int sy = elementData[3 * n + 1] - cameraPos2[1];
                if (sx >= 0 && sy >= 0 && sx < 180 && sy < 168) {
                    byte type = (byte) (elementData[3 * n + 2] & 7);
                    byte animStep = (byte) (elementData[3 * n + 2] >> 8 & 0xf);
                    if (type != 2) {
                        frameShift = 0;
                    } else if (animStep % 4 > 1) {
                        frameShift = 1;
                    } else if (animStep / 4 == 1) {
                        frameShift = 2;
                    }
                    byte falling = (byte) (elementData[3 * n + 2] >> 15 & 1);
                    byte framePhase = (byte) (elementData[3 * n + 2] >> 12 & 7);
                    // A falling item blinks once its phase passes 3.
                    if (falling == 0 || framePhase <= 3 || framePhase > 3 && currentTime % 200L < 100L) {
                        drawFrame(3, itemFrames[type] + frameShift, sx, sy, 0, 3);
                    }
                    if (type == 2) {
                        // The step wraps at 8 and advances only while the item is on screen.
                        byte nextStep = (byte) ((animStep + 1) % 8);
                        elementData[3 * n + 2] = (short) (elementData[3 * n + 2] & 0xf0ff | nextStep << 8);
                    }
                }
            }
        }
    }

    private static void drawBoss() {
        // health counter: ones and tens
        drawFrame(4, 4, 48, 10, 0, 20);
        // Hit points show as a row of ones above a row of tens, 7 px apart, so 23 draws 3 marks
        // and 2 marks.
        for (int n = 0; n < bossHp % 10; n++) {
            drawFrame(4, 5, 64 + n * 7, 5, 0, 20);
        }
        for (int n = 0; n < bossHp / 10; n++) {
            drawFrame(4, 6, 64 + n * 7, 13, 0, 20);
        }
        short sx = (short) (bossPos[0] - cameraPos2[0]);
        short sy = (short) (bossPos[1] - cameraPos2[1]);
        int bossFlip = 0;
        if (bossPhase == 4) {
            bossFlip = 2;
        }
        if (sx >= -48 && sx <= 176 && sy >= -48 && sy < 208
                && (bossPhase != 0 && bossPhase != 2 || System.currentTimeMillis() / 100L % 2L != 0L)) {
            drawFrame(4, 3, sx, sy, bossFlip, 36);
        }
        if (bossPhase == 3 || bossPhase == 1 && System.currentTimeMillis() / 500L % 2L != 0L) {
            short headX = (short) (sx + 9);
            short headY = (short) (sy - getFrameHeight(4, 3) + 3);
            int headFrame = 1;
            int headFlip = 0;
            if (bossPhase == 3) {
                headFrame = 2;
            } else if (bossPhase == 0 && phaseTimer > 5 || bossPhase == 2 && phaseTimer < 5) {
                headFrame = 0;
            }
            if (playerPos[0] < bossPos[0]) {
                headFlip = 1;
            }
            drawFrame(4, headFrame, headX, headY, headFlip, 20);
        }
        for (int n = 0; n < effects.length; n++) {
            if (effects[n] != null && bossPhase != 4) {
                effects[n].draw();
            }
        }
    }

    public static void addEntity(byte kind, boolean dropped, short px, short py) {
        elementData[3 * drawStatusBar]     = px;
        elementData[3 * drawStatusBar + 1] = py;
        elementData[3 * drawStatusBar + 2] = 24;   // map-item subtype
        // Kind 1 takes type 0 or 1 from clock parity and kind 2 takes type 2. Any other kind is
        // ORed in directly, so it must fit in bits 0-2 or it spills into the subtype.
        if (kind == 1)
            elementData[3 * drawStatusBar + 2] |= System.currentTimeMillis() % 2;
        else if (kind == 2)
            elementData[3 * drawStatusBar + 2] |= 2;
        else
            elementData[3 * drawStatusBar + 2] |= kind;
        // Bit 15 marks the item as falling; advanceEntities then moves it down 6 px per tick until
        // it lands.
        if (dropped)
            elementData[3 * drawStatusBar + 2] |= 32768;   // starts falling
        drawStatusBar++;
    }

    private static void fireBullet() {
        if (!backRequested || bulletCount >= 6
                || bonusCount == 0
                || state == 3)
            return;
        // The request is kept only at level 2, so that level keeps firing without a new request.
        backRequested = (deathCount == 2);
        bulletCount++;
        int i = 0;
        while (i < 6 && bulletActive[i] != 0) i++;
        if (i >= 6) return;
        bulletLevel[i] = (byte) deathCount;
        bulletActive[i] = (byte) bonusCount;
        bulletTicks[i] = 0;
        byte anim = -1;
        // Animation row: up is 3, down is 1, a horizontal bit adds 1, and energy adds 5. Left plus
        // up (9) gives 4.
        if ((bonusCount & 8) == 8) anim = 3;
        if ((bonusCount & 4) == 4) anim = 1;
        if ((bonusCount & 1) == 1
                || (bonusCount & 2) == 2) anim++;
        if (energyTimer > 0) anim += 5;
        short ox       = (short) collisionMask[anim];
        short oy       = (short) (frameBuffer[anim] - getFrameHeight(1, dirChanges));
        // Body frames above 8 have no arm offsets, so frame 7 is used instead; the change remains
        // in dirChanges.
        if (dirChanges > 8)  dirChanges = 7;
        int   shotFace = facing;
        if (state == 4 || state == 3) shotFace = (byte) aimMode;
        oy += (short) offsetY[14 * dirChanges + flashTimer];
        // Left shots, and vertical shots while facing left, start from the mirrored side.
        if ((bulletActive[i] & 1) == 1) {
            bulletPos[2 * i] = playerPos[0]
                -  ox - offsetX[14 * dirChanges + flashTimer]
                + getFrameWidth(1, dirChanges);
        }
        else if ((bulletActive[i] == 8
            || bulletActive[i] == 4) && shotFace == 1) {
            bulletPos[2 * i] = playerPos[0]
                - ox - offsetX[14 * dirChanges + flashTimer]
                + getFrameWidth(1, dirChanges);
        }
        else {
            bulletPos[2 * i] = playerPos[0] + ox + offsetX[14 * dirChanges + flashTimer];
        }
        bulletPos[2 * i + 1] = playerPos[1] + oy;
    }

    private static void updateBullets() {
        for (int i = 0; i < 6; i++) {
            if (bulletActive[i] == 0)
                continue;
            if ((bulletActive[i] & 1) == 1)
                bulletPos[2 * i] -= 12 + bulletSpeed;
            else if ((bulletActive[i] & 2) == 2)
                bulletPos[2 * i] += 12 + bulletSpeed;
            if ((bulletActive[i] & 4) == 4)
                bulletPos[2 * i + 1] += 12;
            else if ((bulletActive[i] & 8) == 8)
                bulletPos[2 * i + 1] -= 12;
            bulletTicks[i]++;
            // Level 0 and 1 bullets alternate between ticks 0 and 1. Level 2 counts up and expires
            // at tick 3.
            if (bulletLevel[i] != 2) bulletTicks[i] = (byte) (bulletTicks[i] % 2);
            byte tile;
            // Tile code 1 stops bullets.
            if ((tile = tileTypes[chosenLevel][tileAt(bulletPos[2 * i], bulletPos[2 * i + 1]) & 63]) == 1 || bulletTicks[i] == 3
            ) {
                bulletActive[i] = 0;
                bulletCount--;
            }
            if (bulletPos[2 * i] - cameraPos2[0]       < 0
                || bulletPos[2 * i] - cameraPos2[0]     > 176
                || bulletPos[2 * i + 1] - cameraPos2[1] < 0
                || bulletPos[2 * i + 1] - cameraPos2[1] > 208) {
                bulletActive[i] = 0;
                bulletCount--;
            }
            // ── Hit detection against enemies / boss ───────────────────────
            if (bossPhase == -1) {
                // Standard enemies
                for (int j = 0; j < spriteCount; j++) {
                    if (sprites[j] == null ||
                            sprites[j].cooldown != 0) continue;
                    if (inRect(bulletPos[2 * i], bulletPos[2 * i + 1], sprites[j].getBounds())) {
                        // Damage doubles per level (1, 2, 4), and health is floored at 0.
                        sprites[j].health = (byte) Math.max(0, sprites[j].health - (1 << bulletLevel[i]));
                        bulletActive[i]   = 0;
                        bulletCount--;
                    }
                }
            } else if (bossPhase != 4) {
                // Boss hitbox
                int[] bossBox;
                bossBox = new int[4];
                bossBox[0] = bossPos[0];
                bossBox[1] = bossPos[1] - getFrameHeight(4, 3);
                bossBox[2] = bossPos[0] + getFrameWidth(4, 3);
                bossBox[3] = bossPos[1];
                if (inRect(bulletPos[2 * i], bulletPos[2 * i + 1], bossBox)
                        && (bossPhase == 1 || bossPhase == 3)) {
                    bossHp = (byte) Math.max(0, bossHp - (1 << bulletLevel[i]));
                    bulletActive[i] = 0;
                    bulletCount--;
                }
                for (int j = 0; j < effects.length; j++) {
                    if (effects[j] == null) continue;
                    if (inRect(bulletPos[2 * i], bulletPos[2 * i + 1], effects[j].getBounds())) {
                        effects[j].health = (byte) Math.max(0, effects[j].health - (1 << bulletLevel[i]));
                        bulletActive[i]  = 0;
                        bulletCount--;
                    }
                }
            }
        }
    }

}
