/**
 * Models one level actor whose integer kind selects its movement, projectile and drawing rules
 * from the static per-kind tables. The constructor decodes attribute bits into a waypoint path, a
 * counter and a facing. It then calls reset(), which places the actor at the first waypoint,
 * either dormant or live. Each frame, update() counts down the spawn cooldown and pays the death
 * reward once, then runs updateMovement() and updateParts(); draw() renders the projectiles and
 * the body and advances the animation. Much of the state is read from GameCanvas statics (player
 * and camera positions, map tiles, chosen level), and fields such as counter, offset and velocity
 * mean different things per kind.
 */
public final class Actor {

    /**
     * -1 keeps the actor dormant, so update and draw return at once; for kinds up to 12 a positive
     * value is a spawn countdown drawn as a spawn sprite; kind 16 uses it as the phase of its
     * part's arc.
     */
    public int cooldown;
    /**
     * Per-kind vertical speed or wave phase: kinds 10 and 18 bounce with it, kind 11 jumps with
     * it, and wave movers swing it between -4 and 4.
     */
    private int velocity;
    /**
     * Signed step added to velocity: it acts as a gravity of 1 for bouncers and flips sign for
     * wave movers.
     */
    private int direction;
    /**
     * Death fall: gravity becomes 1 on the first dead frame and the fall speed starts at -3, so
     * the body rises 3, 2, 1 pixels and then drops ever faster.
     */
    private int fallGravity;
    private int fallSpeed;
    /**
     * Gates the animation advance at the end of draw(); draw() recomputes it for kinds 1 and 17.
     */
    private boolean atEnd;
    /**
     * Gates updateMovement(); kinds 1, 9, 13, 14, 15 and 18 recompute it from the player position
     * or from counter.
     */
    public boolean active;
    /**
     * Waypoints stored as consecutive x, y pairs; pathIndex selects the pair being approached.
     */
    public short[] path;
    public int pathIndex;
    /**
     * Current x and y; getBounds treats them as the left and bottom edges of the sprite.
     */
    public short[] position;
    public int kind;
    public int mode;
    public int health;
    /**
     * Reused per kind: the horizontal step per frame for kind 11, the startup ticks before falling
     * for kind 13, and the value counter is reset to for kinds 13 and 14.
     */
    public int offset;
    /**
     * Reused per kind: for kinds up to 12, the value handed to GameCanvas.addEntity on death; for
     * kind 11, the body frame; for kind 12, the dying frame count; for kind 17, the pause before
     * animating; for kinds 13 to 15 and 18, the trigger flag.
     */
    public int counter;
    /**
     * Set once the death score has been added, so the reward is paid only once.
     */
    private boolean rewarded;
    /**
     * frameOffset is added to frameBases[kind] to pick the drawn frame; frameTick counts draws
     * within that frame.
     */
    private int frameOffset;
    private int frameTick;
    private int wobble;
    private int variantOffset;
    private int variant;
    /**
     * Pause in frames for kind 17 (attribute value times 10); kinds 7 and 8 reuse it as the wait
     * between projectile bursts.
     */
    private int spawnDelay;
    public int facing;
    /**
     * Up to six projectile x, y pairs, allocated only for kinds 7, 8, 9, 10, 12 and 16.
     */
    public short[] parts;
    /**
     * One state per part, where 0 means free; for bursts, bit 1 moves left, 2 right, 4 down and 8
     * up; kind 10 stores 1 or 2 as its throw direction.
     */
    public byte[] partState;
    /**
     * Frames until kind 9 drops, or kind 10 throws, its next part.
     */
    public int delay;
    public int activeParts;
    public int spriteSet;
    /**
     * Horizontal step for diagonal burst parts, picked by the low two bits of GameCanvas.animTick.
     */
    public int[] jitterSteps = {2, 2, 2, 3};

    /**
     * frameBases, frameCounts and frameLoops cover kinds 0 to 19; moveSpeeds, scoreValues,
     * typeFlags and maxHealth cover kinds 0 to 12 and are read only for those kinds.
     */
    public static final byte[] frameBases = {0, 2, 4, 4, 6, 6, 6, 8, 8, 10, 12, 7, 16, 18, 19, 20, 21, 22, 30, 31};
    public static final byte[] moveSpeeds = {3, 8, 4, 4, 4, 4, 4, 6, 6, 4, 3, 0, 0};
    public static final short[] scoreValues = { 100, 500, 100, 100, 100, 100, 100, 300, 300, 300, 3000, 200, 0};
    public static final byte[] frameCounts = {1, 3, 3, 3, 3, 3, 3, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1};
    public static final byte[] frameLoops = {2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 4, 1, 1};
    /**
     * Bits: 1 moves along x, 2 along y, and 4 adds a wave on the other axis.
     */
    public static final byte[] typeFlags = {1, 1, 2, 2, 5, 1, 3, 2, 2, 5, 2, 0, 0};
    public static final byte[] maxHealth = {1, 1, 1, 1, 2, 2, 2, 4, 4, 1, 10, 2, 4};
    /**
     * Indexed by the kind 17 variant 0 to 3; these give the anchor flags that are OR-ed together
     * and passed to drawSprite, while variantFrames gives the frame flags.
     */
    public static final int[] drawFlagsLow = {4, 1, 8, 1};
    public static final int[] drawFlagsHigh = {2, 16, 2, 32};
    public static final int[] variantFrames = {4, 2, 7, 0};

    /**
     * Types 13, 14, 15 and 17 index attrs directly, so attrs must be non-null for them; when attrs
     * is null the other kinds get zero length, duration and facing.
     */
    public Actor(byte type, short[] start, byte[] attrs, byte p) {

        cooldown = -1;
        atEnd = true;
        active = true;
        direction = 1;

        byte duration = 0;
        byte length = 0;
        byte bits = 0;

        // attribute bits: [0..2] path length, [3..4] duration, [5] facing
        if (attrs != null) {
            duration = (byte)((attrs[4] << 1) + attrs[3]);
            length = (byte)((attrs[2] << 2) + (attrs[1] << 1) + attrs[0]);

            bits = attrs[5];
        }

        spriteSet = 5;

        kind = type;
        // Kinds 1, 10 and 11 start with their animation halted; draw() later lets kind 1 animate.
        atEnd = !(type == 1 || type == 10 || type == 11);
        mode = p;
        rewarded = false;
        facing = bits;
        offset = 0;

        if (type <= 12) {
            // A duration of 3 is resolved here: with weaponLevel 0 it may grow by
            // randomBelow(100)/75, otherwise it becomes 5 - weaponLevel, so level 2 gives 3.
            if (duration == 3) {
                if (GameCanvas.weaponLevel == 0) {
                    duration += GameCanvas.randomBelow(100) / 75;
                } else {
                    duration = (byte)(5 - GameCanvas.weaponLevel);
                }
            }

            counter = duration;
        } else if (type == 17) {
            // Kind 17 repacks attrs: bit 3 selects a frame block 4 frames further, bits 4 and 5
            // give variant 0 to 3, and bits 0 to 2 give the pause, so 5 becomes 50 frames.
            variantOffset = (byte)(attrs[3] << 2);
            variant = (byte)((attrs[5] << 1) + attrs[4]);
            spawnDelay = (byte)((attrs[2] << 2) + (attrs[1] << 1) + attrs[0]);
            spawnDelay *= 10;
            counter = spawnDelay;
        }

        // Kinds 1, 13, 14, 15 and 18 wait for a trigger before moving.
        active = type != 1 && type != 13 && type != 14 && type != 15 && type != 18;

        // Three waypoints forming a dip: with length 2 and bits 0 (span 96), the path goes to
        // (x+24, y+24) and then (x+48, y); bits 1 mirrors this to (x-24, y+24) and (x-48, y).
        if (type == 6) {

            path = new short[6];
            path[0] = start[0];
            path[1] = start[1];
            path[2] = (short)(start[0] + ((length * 48) >> 2) - (((length * 48) * bits) >> 1));
            path[3] = (short)(start[1] + ((length * 48) >> 2));
            path[4] = (short)(start[0] + ((length * 48) >> 1) - ((length * 48) * bits));
            path[5] = start[1];
        } else if (type == 17) {

            path = new short[2];
            path[0] = start[0];
            path[1] = start[1];

            // Shifts the single waypoint by one pixel on the axis chosen by attrs[4], by +1 when
            // attrs[5] is 1 and by -1 when it is 0.
            path[attrs[4]] += (attrs[5] << 1) - 1;
        } else if (type == 11) {

            path = new short[2];
            path[0] = start[0];
            path[1] = start[1];

            // The step is a twentieth of the horizontal distance to the player, so 100 px away
            // gives 5 per frame.
            offset = (byte)((GameCanvas.playerPos[0] - start[0]) / 20);
        } else {

            path = new short[4];
            path[0] = start[0];
            path[1] = start[1];

            if (type == 1) {
                // Runs to the map's right edge when bits is 0, or to x 0 when bits is 1.
                path[2] = (short)(GameCanvas.mapCols[GameCanvas.chosenLevel] * 48 * (1 - bits));
                path[3] = start[1];
                pathIndex = 1;
            } else if (type == 10) {
                path[2] = (short)GameCanvas.playerPos[0];
                path[3] = (short)GameCanvas.playerPos[1];
                pathIndex = 1;
            } else if (type <= 12) {

                // Horizontal movers put the second waypoint length*24 to the right, or to the left
                // when bits is 1; length 2 gives x+48 or x-48.
                if ((typeFlags[kind] & 1) == 1) {
                    path[2] = (short)(start[0] + ((length * 48) >> 1) - (((length * 48) * bits)));
                    path[3] = start[1];
                }

                // Vertical movers go length*24 down, except kinds 3 and 7, which go up by that
                // amount; bits is not used here.
                if ((typeFlags[kind] & 2) == 2) {

                    byte dir = 0;

                    if (type == 7 || type == 3) {
                        dir = 1;
                    }

                    path[2] = start[0];
                    path[3] = (short)(start[1] + ((length * 48) >> 1) - (((length * 48) * dir)));
                }
            } else if (type <= 14) {

                path[2] = path[0];
                path[3] = path[1];

                // Kinds 13 and 14 move the second waypoint along x or y, as attrs[4] selects, by
                // length*24 mirrored by bits; attrs[3] primes counter and offset.
                path[2 + attrs[4]] = (short)(start[attrs[4]] + ((length * 48) >> 1) - (((length * 48) * bits)));
                counter = attrs[3];
                offset = attrs[3];
            } else if (type == 15) {
                // Six bits form a distance of 0 to 63; each unit is 24 px, so 10 puts the waypoint
                // 240 px to the right.
                byte distance = (byte)((attrs[5] << 5) + (attrs[4] << 4) + (attrs[3] << 3) + (attrs[2] << 2) + (attrs[1] << 1) + attrs[0]);
                path[2] = (short)(path[0] + ((distance * 48) >> 1));
                path[3] = path[1];
            }
        }

        position = new short[2];

        if (type == 7 || type == 8 || type == 10 || type == 16 || type == 12 || type == 9) {
            parts = new short[12];
            partState = new byte[6];
            delay = 10;
        }

        // reset() relies on path, position and partState being set up above.
        reset();
    }

    /**
     * Wakes a dormant actor: kinds up to 12 first play a 4-frame spawn countdown, and other kinds
     * go live at once; an actor that is already awake is left unchanged.
     */
    public final void resetCooldown() {
        if (cooldown != -1) return;

        if (kind <= 12) {
            cooldown = 4;
        } else {
            cooldown = 0;
        }
    }

    private void reset() {

        // Kind 11 starts awake; other kinds up to 12 stay dormant until resetCooldown().
        if (kind == 11) {
            cooldown = 0;

            health = maxHealth[kind];
        } else if (kind <= 12) {
            cooldown = -1;

            health = maxHealth[kind];
        } else {
            cooldown = 0;

            // Triggered kinds are disarmed and counter takes offset, so only kind 14 with a
            // non-zero attrs[3] starts armed.
            if (kind == 18 || kind == 15 || kind == 13 || kind == 14) {
                active = false;
                velocity = 1;

                if (kind == 13) {
                    offset = 0;
                }

                counter = offset;
            }
        }

        if (kind == 10) {
            velocity = 1;
        }

        position[0] = path[0];
        position[1] = path[1];
        // Index 1 means the actor heads for the second waypoint.
        pathIndex = 1;
        fallGravity = 0;

        if (partState != null) {

            for (int i = 0; i < partState.length; i++) {
                partState[i] = 0;
            }

            activeParts = 0;
        }
    }

    /**
     * Returns the highest tileTypes value under the actor, sampled 12 px below position at x, x+12
     * and x+24; kinds up to 12 report 0 while their cooldown is non-zero or their health is gone.
     */
    private byte sampleTerrain() {
        byte[] samples = new byte[3];
        samples[0] = GameCanvas.tileTypes[GameCanvas.chosenLevel][GameCanvas.tileAt(position[0], position[1] + 12) & 63];
        samples[1] = GameCanvas.tileTypes[GameCanvas.chosenLevel][GameCanvas.tileAt(position[0] + 12, position[1] + 12) & 63];
        samples[2] = GameCanvas.tileTypes[GameCanvas.chosenLevel][GameCanvas.tileAt(position[0] + 24, position[1] + 12) & 63];
        byte hit = 0;

        if (kind <= 12 && (cooldown != 0 || health <= 0)) return hit;

        for (int i = 0; i < samples.length; i++) {
            hit = (byte)Math.max(hit, samples[i]);
        }

        return hit;
    }

    /**
     * Moves the actor one frame by its kind; for generic path followers, pathIndex advances
     * cyclically once no axis moved this frame.
     */
    private void updateMovement() {

        boolean[] axis = {false, false};
        boolean moved = false;
        int primary = -1;
        byte secondary = -1;

        if (kind == 1) {

            // Kind 1 triggers while the player's x lies between its start and end x (the order
            // depends on facing) and the player is within 12 px vertically; once it has left its
            // start or died, it stays active.
            if (facing == 0) {
                active = GameCanvas.playerPos[0] >= path[0] && GameCanvas.playerPos[0] <= path[2];
            } else {
                active = GameCanvas.playerPos[0] <= path[0] && GameCanvas.playerPos[0] >= path[2];
            }

            active = (active && Math.abs(GameCanvas.playerPos[1] - position[1]) <= 12) || position[0] != path[0] || health <= 0;
        } else if (kind == 9) {
            // Kind 9 stops while the player is within 12 px horizontally, unless it is dead.
            active = health <= 0 || GameCanvas.abs(GameCanvas.playerPos[0] - position[0]) >= 12;
        } else if (kind == 15 || kind == 14 || kind == 13) {
            active = counter != 0;
        } else if (kind == 18) {
            active = counter != 0;

            // Setting counter here arms kind 18 only on the next call, because active was read
            // first.
            if (GameCanvas.abs(GameCanvas.playerPos[0] - position[0]) <= 48) {
                counter = 1;
            }
        }

        if (!active) return;

        // Dead kinds below 12 leave their path and fall: the per-frame offsets run -3, -2, -1, 0,
        // 1, 2 and so on.
        if (kind < 12 && health <= 0) {

            if (fallGravity == 0) {
                fallGravity = 1;
                fallSpeed = -3;
            }

            position[1] += fallSpeed;
            fallSpeed += fallGravity;

            return;
        } else {

            if (kind == 1) {
                // Kind 1 moves 8 px per frame, right for facing 0 and left for facing 1.
                position[0] += moveSpeeds[kind] - ((facing * moveSpeeds[kind]) << 1);

                return;
            } else if (kind == 10) {

                position[1] += velocity;

                // On ground contact, kind 10 reverses its vertical speed and retargets the
                // player's current x; otherwise direction 1 acts as gravity.
                if (sampleTerrain() != 0) {
                    velocity = (byte)(-velocity);
                    path[2] = (short)GameCanvas.playerPos[0];
                } else {
                    velocity += direction;
                }

                // Below half health (under 5 of 10), it also walks toward that target x.
                if (health < (maxHealth[10] >> 1)) {
                    position[0] += moveSpeeds[10] * GameCanvas.sign(path[2] - position[0]);
                }

                return;
            } else if (kind == 11) {

                // The candidate x is clamped to lie between 0 and the map width minus the sprite
                // width.
                short x = (short)Math.max(0, Math.min(GameCanvas.mapCols[GameCanvas.chosenLevel] * 48 - GameCanvas.getFrameWidth(spriteSet, frameBases[11]), position[0] + offset));
                // blocking flags of the map cell at the new x
                byte info = (byte)((GameCanvas.mapTiles[(position[1] / 48) * GameCanvas.mapCols[GameCanvas.chosenLevel] + x / 48] >> 6) & 3);

                // Flag 1 blocks rightward steps and flag 2 blocks leftward ones; a blocked step
                // keeps the old x, but the vertical motion still applies.
                if (!((info == 1 && offset > 0) || (info == 2 && offset < 0))) {
                    position[0] = x;
                }

                position[1] = (short)Math.max(0, position[1] + velocity);
                // counter doubles as the body frame: 0 in the air, and 1 on landing or when dead.
                counter = 0;

                if (GameCanvas.tileTypes[GameCanvas.chosenLevel][GameCanvas.tileAt(position[0], position[1]) & 63] != 0) {

                    // Landing launches upward at 10 or more: landing at velocity 8 gives min(-10,
                    // -6) = -10.
                    velocity = (byte)(Math.min(-10, 2 - velocity));

                    // The new step aims at the player, a thirtieth of the distance but at least 2
                    // px: 150 px to the right gives 5, and 30 px gives 2.
                    if (GameCanvas.sign(GameCanvas.playerPos[0] - position[0]) == 1) {
                        offset = (byte)Math.max(2, (GameCanvas.playerPos[0] - position[0]) / 30);
                    } else {
                        offset = (byte)Math.min(-2, (GameCanvas.playerPos[0] - position[0]) / 30);
                    }

                    counter = 1;
                } else {
                    velocity += direction;
                }

                if (health <= 0) {
                    counter = 1;
                }

                return;
            } else if (kind <= 12) {

                delay = 10;

                byte speed = moveSpeeds[kind];

                // Kinds 7 and 8 speed up by 2 per lost health point, so health 2 of 4 gives 6 + 4
                // = 10.
                if (kind == 7 || kind == 8) {
                    speed += (byte)(2 * (maxHealth[kind] - health));
                }

                if ((typeFlags[kind] & 1) == 1) {
                    primary = 0;
                    axis[0] = true;
                }

                if ((typeFlags[kind] & 2) == 2) {
                    primary = 1;
                    axis[1] = true;
                }

                // Flag 4 adds a wave on the axis that was not chosen as primary.
                if ((typeFlags[kind] & 4) == 4) {
                    secondary = (byte)(1 - primary);
                }

                for (int i = 0; i < axis.length; i++) {
                    int delta;

                    // An axis already within one step of its waypoint stops there without snapping
                    // to it.
                    if (!axis[i] || GameCanvas.abs(delta = path[(pathIndex << 1) + i] - position[i]) <= speed || delta == 0) continue;

                    // Moves exactly speed pixels toward the waypoint; abs(delta)/delta supplies
                    // the sign.
                    position[i] += (speed * GameCanvas.abs(delta)) / delta;
                    moved = true;
                }

                if (secondary != -1) {

                    // velocity swings between -4 and 4, reversing at either end; the side offset
                    // speed*(5-|velocity|)/4 is largest at 0 (speed*5/4) and smallest at the ends
                    // (speed/4), which traces a wave.
                    if (velocity <= -4 || velocity >= 4) {
                        direction = (byte)(-direction);
                    }

                    velocity += direction;

                    if (direction < 0) {
                        position[secondary] -= (speed * (GameCanvas.abs(5 - Math.abs(velocity)))) / 4;
                    } else {
                        position[secondary] += (speed * (GameCanvas.abs(5 - Math.abs(velocity)))) / 4;
                    }
                }
            } else if (kind == 14) {

                // Kind 14 moves 3 px per frame along both axes toward its waypoint.
                for (int i = 0; i < position.length; i++) {
                    int delta;
                    byte speed = (byte)3;

                    if (GameCanvas.abs(delta = path[(pathIndex << 1) + i] - position[i]) <= speed || delta == 0) continue;

                    position[i] += (speed * GameCanvas.abs(delta)) / delta;
                    moved = true;
                }
            } else if (kind == 13) {
                // Kind 13 waits 4 frames, then drops 3 px per frame while it is at most 208 px
                // below the camera top.
                if (offset < 4) {
                    offset++;
                } else if (position[1] - GameCanvas.cameraPos[1] <= 208) {
                    position[1] += 3;
                }
            } else if (kind == 15) {
                // Kind 15 slides 12 px per frame and, once past path[2], also falls with growing
                // speed; moved stays true, so its waypoint never changes.
                position[0] += 12;
                moved = true;

                if (position[0] >= path[2]) {
                    position[1] += velocity;
                    velocity += direction;
                }
            } else if (kind == 17) {

                // Kind 17 counts its pause down while its animation is halted; draw() sets atEnd
                // from counter.
                if (!atEnd && counter > 0) {
                    counter--;
                }
            } else if (kind == 18) {

                position[1] += velocity;

                // Kind 18 bounces off terrain at a constant upward speed of 3, switches to 1 once
                // it is back within 3 px of its start height, and accelerates only while falling.
                if (sampleTerrain() != 0) {
                    velocity = -3;

                    return;
                }

                if (GameCanvas.abs(position[1] - path[1]) < 3) {
                    velocity = 1;

                    return;
                }

                if (velocity > 0) {
                    velocity += direction;
                }

                return;
            }
        }

        if (moved) return;

        // No axis moved, so the actor moves on to the next waypoint, wrapping around; a 4-entry
        // path alternates between indices 1 and 0.
        pathIndex = (byte)((pathIndex + 1) % (path.length >> 1));
    }

    /**
     * Returns the sign of the offset to the current waypoint, checking x before y: waypoint x 100
     * and position x 80 give 1; it also returns 1 when the actor is already there or is kind 15.
     */
    public final byte pathDirection() {
        int delta = 0;

        if (kind == 15) return 1;

        for (int i = 0; i < position.length && delta == 0; i++) {
            delta = path[(pathIndex << 1) + i] - position[i];
        }

        if (delta == 0) return 1;

        return (byte)(GameCanvas.abs(delta) / delta);
    }

    /**
     * Returns 1 only when x equals the current waypoint x exactly.
     */
    public final byte atWaypoint() {

        if (position[0] == path[(pathIndex << 1)]) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Advances each kind's projectiles in parts and partState; a part is freed when it leaves the
     * 180 by 168 area that starts at the camera position or reaches a tile of type 1, while kind
     * 10 uses its own limits.
     */
    private void updateParts() {

        if (parts == null) return;

        int camX = GameCanvas.cameraPos[0];
        int camY = GameCanvas.cameraPos[1];

        if (kind == 7 || kind == 8) {

            // Kinds 7 and 8 fire only when alive with no part left, after waiting spawnDelay
            // frames; the next wait is random.
            if (health > 0 && activeParts == 0) {
                if (spawnDelay != 0) {
                    spawnDelay--;
                } else {
                    spawnDelay = (byte)GameCanvas.randomBelow(10);
                    activeParts = 6;

                    // The bit rules give states 9, 1, 5, 10, 2, 6 for parts 0 to 5: up-left, left,
                    // down-left, up-right, right, down-right.
                    for (int i = 0; i < partState.length; i++) {
                        partState[i] = 0;

                        if (i % 3 == 0) {
                            partState[i] |= 8;
                        } else if (i % 3 == 2) {
                            partState[i] |= 4;
                        }

                        if (i / 3 == 0) {
                            partState[i] |= 1;
                        } else {
                            partState[i] |= 2;
                        }

                        // Part 1 starts at the sprite's right edge and part 4 at its left edge;
                        // the others start at the centre x, and all start at mid-height.
                        if (i % 3 == 1) {
                            parts[i << 1] = (short)(position[0] + GameCanvas.getFrameWidth(spriteSet, frameBases[kind]) * (1 - i / 3));
                        } else {
                            parts[i << 1] = (short)(position[0] + GameCanvas.getFrameWidth(spriteSet, frameBases[kind]) / 2);
                        }

                        parts[(i << 1) + 1] = (short)(position[1] - GameCanvas.getFrameHeight(spriteSet, frameBases[kind]) / 2);
                    }
                }
            }

            for (int i = 0; i < partState.length; i++) {
                if (partState[i] == 0) continue;

                byte facing = partState[i];

                boolean flip = (GameCanvas.animTick & 1) == 0;

                // Masks are tested diagonals first so that a state such as 9 is not taken as plain
                // left; diagonals step jitterSteps sideways and 4 or 5 vertically, and straight
                // parts step 4 or 5 sideways.
                if ((facing & 9) == 9) {
                    parts[i << 1] -= jitterSteps[GameCanvas.animTick & 3];
                    parts[(i << 1) + 1] -= flip ? 4 : 5;
                } else if ((facing & 10) == 10) {
                    parts[i << 1] += jitterSteps[GameCanvas.animTick & 3];
                    parts[(i << 1) + 1] -= flip ? 4 : 5;
                } else if ((facing & 5) == 5) {
                    parts[i << 1] -= jitterSteps[GameCanvas.animTick & 3];
                    parts[(i << 1) + 1] += flip ? 4 : 5;
                } else if ((facing & 6) == 6) {
                    parts[i << 1] += jitterSteps[GameCanvas.animTick & 3];
                    parts[(i << 1) + 1] += flip ? 4 : 5;
                } else if ((facing & 1) == 1) {
                    parts[i << 1] -= flip ? 4 : 5;
                } else if ((facing & 2) == 2) {
                    parts[i << 1] += flip ? 4 : 5;
                }

                if (parts[i << 1] - camX < 0 || parts[i << 1] - camX > 180 || parts[(i << 1) + 1] - camY < 0 || parts[(i << 1) + 1] - camY > 168) {
                    partState[i] = 0;
                    activeParts--;
                }

                // The tile check is skipped when the bounds test already freed the part, so
                // activeParts drops only once per part.
                if (partState[i] == 0 || GameCanvas.tileTypes[GameCanvas.chosenLevel][GameCanvas.tileAt(parts[i << 1], parts[(i << 1) + 1]) & 63] != 1) continue;

                partState[i] = 0;
                activeParts--;
            }
        }

        if (kind == 9) {

            // While alive, kind 9 drops one part every 10 frames; the part falls 12 px per frame
            // until it leaves the view or meets a type 1 tile.
            if (health <= 0 || delay != 0) {
                delay--;

                if (partState[0] != 0) {
                    parts[1] = (short)(parts[1] + 12);

                    if (parts[0] - camX < 0 || parts[0] - camX > 180 || parts[1] - camY < 0 || parts[1] - camY > 168) {
                        partState[0] = 0;
                    }

                    if (partState[0] != 0 && GameCanvas.tileTypes[GameCanvas.chosenLevel][GameCanvas.tileAt(parts[0], parts[1]) & 63] == 1) {
                        partState[0] = 0;
                    }
                }
            } else {
                // A new drop starts at the body's centre x and at its bottom y.
                delay = 10;
                partState[0] = 4;

                parts[0] = (short)(position[0] + GameCanvas.getFrameWidth(spriteSet, frameBases[kind]) / 2);
                parts[1] = position[1];
            }
        }

        if (kind == 10) {

            // Kind 10 throws one part at a time; a new throw needs no active part, the delay at 0
            // and the actor alive.
            if (delay > 0) {
                delay--;
            }

            if (activeParts != 0 || delay != 0 || health <= 0) {

                if (activeParts != 0) {

                    // State 1 moves 9*(2-3) = -9 px per frame, and state 2 moves +9 px.
                    parts[0] += (byte)(9 * ((partState[0] << 1) - 3));

                    // Hitting any non-empty tile, or leaving the 0 to 176 x range relative to the
                    // camera, ends the throw and sets a 20-frame wait.
                    if (GameCanvas.tileTypes[GameCanvas.chosenLevel][GameCanvas.tileAt(parts[0], parts[1]) & 63] != 0 || parts[0] - camX < 0 || parts[0] - camX > 176) {
                        partState[0] = 0;
                        activeParts = 0;
                        delay = 20;
                    }

                    // Over empty ground 12 px below, the part drops by wobble, which grows 0, 3, 6
                    // and so on.
                    if (GameCanvas.tileTypes[GameCanvas.chosenLevel][GameCanvas.tileAt(parts[0], parts[1] + 12) & 63] == 0) {
                        parts[1] += wobble;
                        wobble += 3;
                    }
                }
            } else {

                activeParts = 1;
                wobble = 0;

                // The part is thrown toward the player: state 1 when the player is to the left.
                if (position[0] > GameCanvas.playerPos[0]) {
                    partState[0] = 1;
                } else {
                    partState[0] = 2;
                }

                parts[0] = position[0];
                parts[1] = position[1];
            }
        }

        if (kind == 12) {

            // Kind 12, while dead with no active part, bursts five parts from its centre: left,
            // up-left, up, up-right and right.
            if (health <= 0 && activeParts == 0) {
                activeParts = 5;

                partState[0] = 1;
                partState[1] = 9;
                partState[2] = 8;
                partState[3] = 10;
                partState[4] = 2;

                for (int i = 0; i < 5; i++) {
                    parts[i << 1] = (short)(position[0] + GameCanvas.getFrameWidth(spriteSet, frameBases[kind]) / 2);
                    parts[(i << 1) + 1] = (short)(position[1] - GameCanvas.getFrameHeight(spriteSet, frameBases[kind]) / 2);
                }
            }

            for (int i = 0; i < partState.length; i++) {

                if (partState[i] != 0) {
                    if (partState[i] == 1) {
                        // Straight parts move 4 px, and diagonal parts 3 px on each axis.
                        parts[i << 1] -= 4;
                    } else if (partState[i] == 2) {
                        parts[i << 1] += 4;
                    } else if (partState[i] == 8) {
                        parts[(i << 1) + 1] -= 4;
                    } else if (partState[i] == 9) {
                        parts[i << 1] -= 3;
                        parts[(i << 1) + 1] -= 3;
                    } else if (partState[i] == 10) {
                        parts[i << 1] += 3;
                        parts[(i << 1) + 1] -= 3;
                    }

                    if (parts[i << 1] - camX < 0 || parts[i << 1] - camX > 180 || parts[(i << 1) + 1] - camY < 0 || parts[(i << 1) + 1] - camY > 168) {
                        partState[i] = 0;
                        activeParts--;
                    }

                    if (partState[i] != 0 && GameCanvas.tileTypes[GameCanvas.chosenLevel][GameCanvas.tileAt(parts[i << 1], parts[(i << 1) + 1]) & 63] == 1) {
                        partState[i] = 0;
                        activeParts--;
                    }
                }
            }
        }

        if (kind == 16) {

            // Kind 16 places its part once, at its left edge for facing 0 or its right edge for
            // facing 1, raised by half the width of frame 22 of set 3.
            if (partState[0] == 0) {
                parts[0] = (short)(position[0] + facing * GameCanvas.getFrameWidth(spriteSet, frameBases[kind]));
                parts[1] = (short)(position[1] - GameCanvas.getFrameWidth(3, 22) / 2);
                partState[0] = 8;
            }

            // While cooldown runs, the part moves by cooldown-12; for cooldown 1 to 23 this runs
            // from -11 to +11 and sums to 0, so the part ends each full cycle back at its start
            // height.
            if (cooldown != 0) {

                parts[1] += cooldown - 12;
                cooldown = (byte)((cooldown + 1) % 24);
            }
        }
    }

    /**
     * Per-frame step: dormant actors do nothing, and spawning kinds up to 12 only count down.
     */
    public final void update() {

        if (cooldown == -1) return;

        if (kind <= 12 && cooldown > 0) {
            cooldown--;

            return;
        }

        // The death reward is paid once: the value in counter is spawned at the sprite centre,
        // then scoreValues[kind] is added to the score.
        if (kind <= 12 && health <= 0 && !rewarded) {

            if (counter > 0) {
                GameCanvas.addEntity((byte)counter, true, (short)(position[0] + GameCanvas.getFrameWidth(spriteSet, frameBases[kind] + frameOffset) / 2), (short)(position[1] - GameCanvas.getFrameHeight(spriteSet, frameBases[kind] + frameOffset) / 2));

                counter = 0;
            }

            GameCanvas.score += scoreValues[kind];
            rewarded = true;
        }

        // Movement runs before parts, so new parts start from the moved position.
        updateMovement();
        updateParts();
    }

    /**
     * Frees one part and ignores out-of-range indexes; here only kinds 7 and 8 decrement
     * activeParts.
     */
    public final void removePart(int index) {

        if (index < 0 || index >= partState.length) return;

        partState[index] = 0;

        if (kind == 7 || kind == 8) {
            activeParts--;
        }
    }

    /**
     * Draws the parts, then the body if it is on screen, then advances the animation.
     */
    public final void draw() {

        if (cooldown == -1) return;

        short drawX = (short)(position[0] - GameCanvas.cameraPos[0]);
        short drawY = (short)(position[1] - GameCanvas.cameraPos[1]);

        int frameFlags = 0;

        // Parts are drawn before the visibility test, so they stay visible while the body is off
        // screen.
        if (parts != null) {

            byte partSprite = 0;
            int flags = 0;

            if (kind == 7 || kind == 8) {
                partSprite = 9;
            } else if (kind == 9) {
                partSprite = 10;
            } else if (kind == 10) {
                // Kind 10's part alternates between sprites 11 and 12 every two draws; flags is 1
                // for a leftward throw (state 1) and 0 for a rightward one.
                partSprite = (byte)(11 + frameTick / 2);
                frameTick = (byte)((frameTick + 1) % 4);
                flags = 2 - partState[0];
            } else if (kind == 12) {
                // Kind 12's parts alternate between sprites 23 and 24 every 200 ms of
                // GameCanvas.currentTime.
                partSprite = (byte)(23L + (GameCanvas.currentTime / 200L) % 2);
            } else if (kind == 16) {
                partSprite = 22;
            }

            for (int i = 0; i < partState.length; i++) {
                if (partState[i] != 0) {
                    GameCanvas.drawSprite(3, partSprite, parts[i << 1] - GameCanvas.cameraPos[0], parts[(i << 1) + 1] - GameCanvas.cameraPos[1], flags, 3);
                }
            }
        }

        // Skips bodies outside a 176 by 208 area relative to the camera, allowing 32 px of width
        // and 48 px of height.
        if (drawX + 32 < 0 || drawX > 176 || drawY + 48 < 0 || drawY > 208) return;

        // While spawning, frame 6 + (cooldown+1)/2 is drawn: frame 8 for cooldown 4 and 3, and
        // frame 7 for 2 and 1.
        if (kind <= 12 && cooldown > 0) {
            GameCanvas.drawSprite(3, 6 + (cooldown + 1) / 2, drawX, drawY, 0, 36);

            return;
        }

        byte drawFrame = frameBases[kind];
        int anchorFlags = 36;

        if (kind < 12) {

            // Flag 1 is set when the target lies left of the actor (the player for kind 10, the
            // waypoint for other kinds, nothing for kind 11); flag 2 is added when the actor is
            // dead.
            if (kind == 10 && GameCanvas.playerPos[0] < position[0]) {
                frameFlags = 1;
            } else if (kind != 11 && path[(pathIndex << 1)] < position[0]) {
                frameFlags = 1;
            }

            if (health <= 0) {
                frameFlags |= 2;
                frameOffset = 0;
            }

            // Kind 9 shows frame 1 on the draw where delay equals 10, which matches a fresh drop.
            if (kind == 9 && delay == 10) {
                frameOffset = 1;
            } else if (kind == 10) {
                frameOffset = (byte)(frameTick >> 1);
            } else if (kind == 11) {
                frameOffset = counter;
            }
        } else if (kind == 12 && health <= 0) {
            // Dead kind 12 counts counter up to 6: values 1 to 5 give frames 0, 0, 1, 1, 1, and at
            // 6 the body is no longer drawn.
            counter = (byte)Math.min((int)counter + 1, 6);

            frameOffset = (byte)(counter / 3);
        } else if (kind == 13 && facing == 1) {
            frameFlags = 1;
        } else if (kind == 16) {

            // Kind 16 uses facing as its flag while idle and the opposite value while its arc
            // runs.
            frameFlags = cooldown == 0 ? 1 * facing : 1 * (1 - facing);
        } else if (kind == 17) {
            // Kind 17 takes its flags and anchor from its variant and shifts to the frame block
            // given by variantOffset.
            frameFlags = variantFrames[variant];
            anchorFlags = drawFlagsLow[variant] | drawFlagsHigh[variant];
            drawFrame += variantOffset;
        }

        if (kind != 12 || health > 0 || counter < 6) {
            GameCanvas.drawSprite(spriteSet, drawFrame + frameOffset, drawX, drawY, frameFlags, anchorFlags);
        }

        // Kind 1 animates once it has left its start or the player is within 48 px; kind 17
        // animates only when its pause counter is 0.
        if (kind == 1) {
            atEnd = position[0] != path[0] || GameCanvas.abs(position[0] - GameCanvas.playerPos[0]) < 48;
        } else if (kind == 17) {
            atEnd = counter == 0;
        }

        if (!atEnd) return;

        // frameTick counts draws; each time it wraps, frameOffset steps modulo frameLoops, so
        // counts 3 and loops 2 alternate two frames every three draws.
        frameTick = (byte)((frameTick + 1) % frameCounts[kind]);

        if (frameTick == 0) {
            frameOffset = (byte)((frameOffset + 1) % frameLoops[kind]);
        }

        // Kind 17 pauses spawnDelay frames when its cycle restarts, and 10 frames on its last
        // frame when variantOffset is non-zero.
        if (kind == 17) {
            if (frameOffset == 0) {
                counter = spawnDelay;
            } else if (frameOffset == frameLoops[kind] - 1 && variantOffset != 0) {
                counter = 10;
            }
        }
    }

    /**
     * Returns left, top, right, bottom, with position as the bottom-left corner of the current
     * frame; dead kinds up to 12 shrink to a 1 by 1 box at that corner.
     */
    public final int[] getBounds() {

        int[] b = new int[4];

        int w = GameCanvas.getFrameWidth(spriteSet, frameBases[kind] + frameOffset);
        int h = GameCanvas.getFrameHeight(spriteSet, frameBases[kind] + frameOffset);

        b[0] = position[0];
        b[1] = position[1] - h;
        b[2] = position[0] + w;
        b[3] = position[1];

        if (kind <= 12 && health <= 0) {
            b[1] = position[1] - 1;
            b[2] = position[0] + 1;
        } else if (kind == 17) {

            // Kind 17 extends h pixels from position in its variant's direction (0 toward +x, 1
            // toward +y, 2 toward -x, 3 toward -y) and spans w/2 on each side across it; for
            // variant 2, b[2] = x and b[0] = x + h - 2h = x - h.
            w = GameCanvas.getFrameWidth(spriteSet, frameBases[kind] + variantOffset + frameOffset);
            h = GameCanvas.getFrameHeight(spriteSet, frameBases[kind] + variantOffset + frameOffset);

            b[variant] = position[variant % 2];
            b[(variant + 2) % 4] = position[variant % 2] + h - ((h << 1) * (variant >> 1));

            if (variant % 2 == 0) {
                b[1] = position[1] - (w >> 1);
                b[3] = position[1] + (w >> 1);
            } else if (variant % 2 == 1) {
                b[0] = position[0] - (w >> 1);
                b[2] = position[0] + (w >> 1);
            }
        }

        return b;
    }

    public final int getCenterX() {
        // Half the current frame's width to the right of position.
        return position[0] + (GameCanvas.getFrameWidth(spriteSet, frameBases[kind] + frameOffset) >> 1);
    }

    public final int getCenterY() {
        // Half the frame height above position, because position y is the bottom edge.
        return position[1] - (GameCanvas.getFrameHeight(spriteSet, frameBases[kind] + frameOffset) >> 1);
    }
}
