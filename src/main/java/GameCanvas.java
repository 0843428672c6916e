/*
 * Runs a tile-based scrolling platform game on a 176 x 208 MIDP canvas, driven by one thread that
 * the constructor starts. Each pass of that thread drains the key presses buffered by the UI
 * thread, advances the logic of the current screen, applies the buffered key releases, and then
 * requests a paint and waits for it to finish. Screens are numbers held in currentScreen. A
 * nonzero nextScreen is applied at the start of the next tick: the old screen's images and sprite
 * sets are released and the new screen's are loaded. Gameplay keeps the player, bullets, map
 * items, actors and boss in static fields, reads level data from packed binary resources, and
 * draws the map through a wrapping tile-cache image. Scores, settings and a checkpoint are stored
 * in a record store, and a score can be posted over HTTP.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    static {
        // Asks for a garbage collection as soon as the class is initialised. Static blocks and
        // field initialisers run in textual order, so this runs before any of the tables below are
        // allocated.
        System.gc();
    }

    /**
     * Forces drawHud2 to repaint the whole menu background image. changeScreen sets it for screen
     * 1, and drawHud2 clears it once the image is drawn.
     */
    public static boolean redrawBackground;
    /**
     * drawHud2 repaints the bottom bar, the carousel and the soft keys only while this is true.
     * updateMenuScroll keeps it true for the whole slide, and drawList and changeScreen set it so
     * the bar is painted over a fresh list.
     */
    public static boolean redrawSoftKeys;
    /**
     * drawList draws nothing unless this is true. animateList holds it true until the list reaches
     * its target, and drawScoreBoard and drawNameEntry force it on for one frame.
     */
    public static boolean redrawList;
    /**
     * In menu mode 1, drawHud2 redraws the level button grid only while this is set and then
     * clears it. Moving the highlight sets it again, so the grid is repainted only when it
     * changes.
     */
    public static boolean redrawLevelMenu;
    /**
     * drawWidePager returns at once unless this is set. updateCounterInput sets it on every tick
     * in which the page list is still sliding.
     */
    public static boolean redrawPager;
    /**
     * Vertical offset that drawSprite adds to sprite y while allowRepaint is true. renderScene
     * sets it to clipTop after painting the map, so sprites line up with the map window, which
     * starts 10 pixels down.
     */
    public static int clipY;
    /**
     * Carousel position saved when a main-menu item is chosen, so returning to menu 0 puts the
     * carousel back where it was. -1 means nothing is saved; releaseResources resets it when
     * gameplay ends.
     */
    public static int mainMenuItem = -1;
    /**
     * Becomes true only after startup finishes. Until then hideNotify does nothing, and showNotify
     * does not ask for a full redraw.
     */
    public static boolean gameStarted;
    /**
     * run checks this once per tick and then calls changeScreen, which sets the redraw flags of
     * the current screen. showNotify sets it, and so does resuming from the pause box.
     */
    public static boolean redrawScreen;
    /**
     * Number of entries actually placed in carouselItems and in each half of carouselImages. It
     * can be smaller than the array length when a menu skips items.
     */
    public static int carouselSize;
    public static int[] carouselItems;
    /**
     * Six strings from text section 10. paintScreen case 1 shows labels[4] in the bottom bar while
     * something loads. The array is reloaded whenever the language changes.
     */
    public static String[] labels = {"", "", "", "", "", ""};
    /**
     * Shared generator for randomBelow, created in run before any gameplay code needs it.
     */
    public static Random random;
    /**
     * Set at the start of run so static code can reach the canvas, for example showScreen calling
     * mainLoop.
     */
    public static GameCanvas instance;
    /**
     * The five letters edited on the name entry screen. It is assigned the same array as
     * playerInitials, so each edit changes the stored initials directly.
     */
    public static byte[] nameChars;
    /**
     * First five characters of the score server's reply. They are shown next to serverBest on the
     * upload result list.
     */
    public static String serverAlias;
    /**
     * Index 0 to 4 of the letter being edited. The left and right keys wrap it around both ends.
     */
    public static int nameCursor;
    // sine table scaled by 1 << 14, 40 steps per period
    public static short[] sineTable;
    /**
     * One byte per 48-pixel map cell, row-major. The low six bits pick a 4x4 block in blockTiles,
     * and the top two bits are flags that stop the player and the camera (see probeTileFlag and
     * resolveTileCollisions).
     */
    public static byte[] mapTiles;
    /**
     * Sixteen tile codes per block, a row-major 4x4 grid of 12-pixel tiles. loadLevel treats null
     * here as the sign of a new level rather than a respawn.
     */
    public static byte[] blockTiles;
    /**
     * For each level, maps the low six bits of a tile code to a collision class. Class 1 blocks
     * movement and bullets, 2 and 4 are used for climbing, 3 and 4 count as ground, and 5 kills
     * the player.
     */
    public static byte[][] tileTypes;
    /**
     * Camera position used when the level is entered or a life restarts. loadElements copies it
     * from the saved checkpoint camera, or computes it from the spawn point when there is none.
     */
    public static int[] cameraStart = new int[2];
    /**
     * World coordinates of the view's top-left corner. They are copied from scrollX/scrollY at the
     * end of updateCamera and subtracted from world positions whenever anything is drawn.
     */
    public static int[] cameraPos = new int[2];
    /**
     * Camera position from before the latest update. drawOptions paints the game-over backdrop
     * from it.
     */
    public static int[] lastCameraPos = new int[2];
    /**
     * Either 2 or 4, built as 2 << flag from the spawn or checkpoint record. It sets where the
     * player sits horizontally in the view (updateCamera) and which column resolveTileCollisions
     * uses as the default wall test.
     */
    public static int jumpFactor = 2;
    /**
     * The frame-size tables here are width/height pairs per frame, filled by loadTables in file
     * order. loadSpriteSet keeps a reference to them, so they must be loaded before the matching
     * sprite set.
     */
    public static short[] bodyFrameSizes;
    public static short[] headFrameSizes;
    public static short[] itemFrameSizes;
    public static short[] enemyFrameSizes;
    public static short[] bossFrameSizes;
    /**
     * Spawn point for the current life. loadLevel copies it into playerPos after rounding y down
     * to the 12-pixel grid.
     */
    public static int[] respawnPos = new int[2];
    /**
     * x is the left edge and y the bottom (the feet) of the player's body. drawPlayer draws the
     * body with a bottom-left anchor, and getHitBox builds the box upward from y.
     */
    public static int[] playerPos = new int[2];
    /**
     * Position at the start of the current tick. The crossing tests in updateTriggers and the wall
     * push-back in resolveTileCollisions compare the current position against it.
     */
    public static int[] lastPlayerPos = new int[2];
    /**
     * Total score. It is shown in the status bar and copied into savedScore at each checkpoint.
     */
    public static int score;
    // player state
    private static int lives;
    /**
     * Coins collected. Each time the count reaches 20 it becomes an extra life and the count
     * restarts at 0.
     */
    private static int coins;
    /**
     * Upward speed in pixels per tick while airborne or dying. gravity is subtracted from it each
     * tick, so the same field carries both the rise and the fall.
     */
    private static int jumpSpeed;
    private static int gravity;
    /**
     * Player state. 0 and 1 are ground states that use the two rows of walkSteps, 2 is airborne, 3
     * and 4 are climbing, 5 is the end-of-level bonus tally and 6 is dying.
     */
    private static int state;
    /**
     * Direction taken from the last spawn or checkpoint record, 1 or 2. loadLevel copies it into
     * facing.
     */
    private static int facingDir;
    /**
     * 1 for left and 2 for right. While climbing it also takes the vertical moveInput values 3 and
     * 4.
     */
    private static int facing;
    /**
     * Movement request from handleActions: 1 left, 2 right, 3 down, 4 up. updatePlayer applies it
     * in the ground and climbing states and then clears it.
     */
    private static int moveInput;
    /**
     * Offset of the head sprite from the body frame's left and top edges. There are 14 entries per
     * body frame for body frames 0 to 8 (126 bytes), indexed as 14 * body + head.
     */
    private static byte[] headOffsetsX;
    private static byte[] headOffsetsY;
    /**
     * walkOffset and walkStep drive the walk and climb cycle. drawPlayer adds walkStep to
     * walkOffset each frame and flips walkStep's sign, so the offset swings back and forth.
     */
    private static int walkOffset;
    private static int walkStep;
    /**
     * Current frames of the body set 1 and head set 2. drawPlayer chooses them, and they are
     * reused for hit boxes and shot origins.
     */
    private static int playerBodyFrame;
    private static int playerHeadFrame;
    /**
     * Counts down on two-second ticks. While it is positive, touching an ordinary enemy hurts the
     * enemy instead of the player, and each such contact takes one off the timer.
     */
    private static int energyTimer;
    /**
     * Level timer and bonus. It starts at 300 and loses one on each two-second tick; reaching 0
     * kills the player. After the boss falls, the remaining value is moved into the score.
     */
    private static short bonusPoints;
    /**
     * 1 or 2, set when the player crosses a type 2 trigger. It picks the side the player steps off
     * a climb on, and the head mirroring while climbing.
     */
    private static int aimMode;
    // firing direction flags: 1 left, 2 right, 4 down, 8 up
    private static int fireDirections;
    // bullet state
    private static int[] bulletPos;
    /**
     * Direction flags of each of the six bullet slots, using the fireDirections bits. 0 marks a
     * free slot.
     */
    private static byte[] bulletActive;
    /**
     * Weapon level at the moment of firing. It selects the bullet sprite row and the damage 1 <<
     * level, so 1, 2 or 4.
     */
    private static byte[] bulletLevel;
    /**
     * 0 to 2. Weapon items set it, and it drops back to 0 once weaponTimer reaches 0.
     */
    public static int weaponLevel;
    /**
     * Two-second ticks left at the current weapon level.
     */
    private static int weaponTimer;
    /**
     * Animation frame of each bullet. Levels 0 and 1 alternate between 0 and 1; level 2 counts up,
     * and the bullet ends when it reaches 3.
     */
    private static byte[] bulletTicks;
    /**
     * Muzzle offsets for the ten shot animations chosen in fireBullet. They are added to the head
     * sprite position.
     */
    private static byte[] shotOffsetsX;
    private static byte[] shotOffsetsY;
    /**
     * Fire latch. fireBullet clears it unless weaponLevel is 2, and releasing the fire key sets it
     * again, so only level 2 fires on every tick while the key is held.
     */
    private static boolean backRequested;
    /**
     * Cleared when the player jumps sideways off a climb, so the same climb is not grabbed again
     * at once. Landing on solid ground sets it.
     */
    private static boolean canClimb;
    /**
     * Toggled each time a kind 16 actor is grabbed. When it turns true again, the player is
     * launched upward.
     */
    private static boolean climbing;
    /**
     * Index of the kind 16 actor being held, 0 when none. As a result, the actor at index 0 can
     * never be recorded as held.
     */
    private static int grabbedIndex;
    /**
     * Bullets in flight. fireBullet stops at 6, and the count goes down whenever a slot ends.
     */
    private static int bulletCount;
    /**
     * Extra horizontal speed: 12 while riding a kind 15 actor, 0 after landing on ground. It is
     * added to airborne movement and bullet speed, and it raises the camera's horizontal step
     * limit.
     */
    public static int bulletSpeed;
    // boss state
    private static int[] bossPos = new int[2];
    /**
     * bossOrigin is the centre the hover motion swings around, and bossPos the current position.
     * Both are world pixels, with y at the boss's bottom edge.
     */
    private static int[] bossOrigin = new int[2];
    /**
     * -1 means no boss. Otherwise 0 appearing, 1 moving, 2 vanishing, 3 firing a volley, 4
     * defeated and falling.
     */
    private static int bossPhase;
    /**
     * Ticks left in the current boss phase. In phase 1 it also indexes the sine table that drives
     * the hover motion.
     */
    private static int phaseTimer;
    private static int fireTimer;
    /**
     * Boss health when it last reappeared. Phase 1 ends early once five points have been lost
     * since then.
     */
    private static int lastBossHealth;
    private static int bossHealth;
    /**
     * Boss shots alive. A volley stops when this reaches bossShotLimits for the level.
     */
    private static int bossShotCount;
    /**
     * 0 hovers around bossOrigin with moveBoss's sine motion; 1 walks through patrolPath.
     */
    private static int patrolMode;
    /**
     * Waypoints as x, y pairs in world pixels, visited in order and wrapping around.
     */
    private static int[] patrolPath;
    private static int patrolSpeed;
    private static int patrolIndex;
    /**
     * Up to six boss shots. The array exists only once a boss fight has started.
     */
    private static Actor[] effects;
    /**
     * Set after the first volley of each appearance and cleared when the boss reappears. While it
     * is set, a later entry into phase 3 ends on its first tick without firing.
     */
    private static boolean volleyDone;
    /**
     * Ticks the hint box stays open. While it is positive, gameplay updates are skipped and the
     * hint box is painted.
     */
    private static int pauseCountdown = 0;
    /**
     * Byte offset into hintCells of the hint on screen, a multiple of 4 from 0 to 32.
     */
    private static int hintOffset;
    /**
     * 1 when tutorial hints are on. It is toggled from the options menu and saved with the
     * settings.
     */
    private static int hintsOn;
    // three shorts per trigger: x, y and packed flags (type in bits 3-7, target in the high byte)
    // map items: three shorts each (x, y, flags)
    public static short[] elementData;
    /**
     * Number of live triples in elementData. Removals shift later triples down, so the live ones
     * stay packed at the front.
     */
    public static int elementCount;
    /**
     * The level's actors. Removed entries become null, so every loop over them checks for null.
     */
    public static Actor[] sprites;
    public static int spriteCount;
    /**
     * Index of the actor the player is standing on, or -1. It is set in checkEntityCollisions and
     * cleared by jumps, by landing on ground and by selectTarget.
     */
    public static int activeEnemy;
    /**
     * Time of the last two-second tick, compared with currentTime in whole 2000 ms buckets.
     */
    public static long lastFrameTime;
    public static long currentTime;
    /**
     * Time of the last jump or sideways key. Outside the airborne state, moveDirection is cleared
     * once 500 ms have passed since then.
     */
    public static long lastHitTime;
    /**
     * True only for the tick in which the 2000 ms bucket changed. Timers that count in two-second
     * steps act only on that tick.
     */
    public static boolean twoSecondTick;
    /**
     * Each flag allows one trigger of its kind to be tested per updateTriggers pass: switchArmed
     * for group switches (type 0), triggerArmed for checkpoint lines (types 1, 4 and 5).
     * updateGameplay re-arms both every tick.
     */
    private static boolean switchArmed = true;
    private static boolean triggerArmed = true;
    /**
     * Highest actor group woken so far. A switch whose group is at or below it never fires again.
     */
    private static int wokenGroup = -1;
    /**
     * Group number and start-marker number of the last checkpoint. loadElements skips actors in
     * groups up to checkpointGroup and spawns the player at start marker number checkpointMarker,
     * counting from 1.
     */
    private static int checkpointGroup = -1;
    private static int checkpointMarker = 1;
    /**
     * Background image of the intro or ending scene. It is freed when that scene's screen is
     * released.
     */
    public static Image storyBackground;
    /**
     * Story-scene positions as four x, y pairs at indexes 0-1, 2-3, 4-5 and 6-7, one pair per
     * figure.
     */
    public static short[] layoutValues;
    /**
     * Story-scene frame numbers and counters. Entries 0 to 2 pick frames of set 7, and entry 3
     * serves both as a frame and as a counter.
     */
    public static byte[] cursorData;
    /**
     * Step of the story animation, advanced by updateCharacterAnim.
     */
    public static byte animPhase;
    /**
     * -1 while the pause box is shown, 0 otherwise.
     */
    public static byte pauseState;
    /**
     * Highlighted pause row: 0 resumes, any other value quits to the menus.
     */
    public static byte pauseMenuRow;
    /**
     * 0 or 1. renderTextColor draws glyphs from sprite set 9 + textFont.
     */
    public static int textFont;
    /**
     * Advance width of each glyph, indexed by glyph number: the character code minus 32, or the
     * charMap value for bytes above 127.
     */
    public static byte[] charWidths;
    /**
     * Glyph numbers for byte values 161 to 255, indexed by value - 161.
     */
    public static byte[] charMap;
    public static Image menuBackground;
    /**
     * Start time of the current tick, used by run to hold the frame period.
     */
    private long lastFrameMs;
    /**
     * Key the game logic acts on. handleKey and updateKeyState write it, and code that consumes it
     * sets it back to 0. Values are canvas number-key codes, -6, -7 or 0.
     */
    public static int keyCode;
    /**
     * Horizontal drift: 1 left, 2 right, 0 none. While airborne, updatePlayer moves the player 4
     * pixels per tick in that direction.
     */
    public static int moveDirection;
    /**
     * Set by the down key and cleared by the up key or a takeoff. Landing on a platform actor with
     * it set uses state 1 instead of 0.
     */
    public static boolean jumpHeld;
    /**
     * Level index 0 to 4. Every per-level table is indexed by it.
     */
    public static int chosenLevel;
    /**
     * 0 starts the chosen level fresh; nonzero resumes from the saved checkpoint. It also indexes
     * startCounts, so it must be 0 or 1.
     */
    public static int continuing;
    /**
     * Lives lost per death, subtracted in updatePlayer. It is 1 normally, and 0 after the first
     * key sequence has been entered on the main menu.
     */
    private static int cheatState = 1;
    /**
     * Lines drawn centred by drawOptions. paintState rebuilds them on every paint of the game-over
     * screen.
     */
    public static String[] labelTexts;
    /**
     * Carousel item or level button to highlight. drawHud2 uses it as the index into
     * buttonPositions.
     */
    public static int highlightIndex;
    /**
     * Which key sequence is being matched, -1 while none is. cheatStep is the position inside that
     * sequence.
     */
    public static int cheatIndex = -1;
    public static int cheatStep;
    /**
     * When set, the next scene paint clears the screen and rebuilds the tile cache at cameraPos.
     * renderScene clears it afterwards.
     */
    private static boolean redrawMap;
    /**
     * Images for the opening splash: the logo at index 1, the credits at 2 and four noise tiles at
     * 3 to 6.
     */
    private static Image[] iconImages;
    public static MainClass midlet;
    /**
     * Optional application property. Without it, the main menu drops its last entry and the score
     * table offers no upload.
     */
    public static String userId;
    public static int language;
    public static int languageCount;
    /**
     * 1 for each language whose text file exists, filled in by detectLanguage.
     */
    public static byte[] languageAvailable;
    /**
     * 0 while the language has only been guessed from the locale. The first pass from the loading
     * screen then opens the language list instead of the main menu.
     */
    public static int languagePicked = 1;
    /**
     * Resource path of the current language's text file. getString reloads the string table
     * whenever it is given a different path.
     */
    public static String textData;
    /**
     * Number of the screen being run and painted: 1 menus, 2 loading, 3 intro, 4 gameplay, 5 game
     * over, 6 splash, 7 ending, 8 score table, 9 and 10 paged texts, 11 name entry, 12 score
     * upload, 13 application info, 14 confirmation.
     */
    private static int currentScreen;
    /**
     * Screen to switch to at the start of the next tick. 0 means stay, and 127 means the next one
     * in updateScreen's fixed chain.
     */
    private static int nextScreen;
    /**
     * Upload step. It is also the text section whose first five lines updateScoreSubmit shows.
     */
    private static int uploadState;
    private static HttpConnection connection;
    private static InputStream responseStream;
    private static DataOutputStream requestStream;
    /**
     * Best score and rank returned by the score server.
     */
    private static int serverBest;
    private static int serverRank;
    /**
     * Loading steps still to do on screen 2, counted down from 6 to 0. It sizes the bar painted by
     * paintScreen case 3.
     */
    private static int loadStepsLeft;
    /**
     * Ticks since the current screen was entered. updateScreen resets it, and many screens time
     * their steps from it.
     */
    public static int animTick;
    private static BitmapFont fontRenderer;
    /**
     * Line height of fontRenderer, used to lay out boxes and text rows.
     */
    private static int fontHeight;
    /**
     * Index of the carousel item in the centre.
     */
    private static int carouselIndex;
    /**
     * Carousel menu in use: 0 main, 1 level select, 2 options, 3 languages, 4 score table. -1 is
     * used on list screens that have no carousel.
     */
    private static int menuMode;
    /**
     * Menu entered when the next switch lands on screen 1.
     */
    private static int nextMenu;
    /**
     * Carousel animation: 0 idle, 1 sliding to the previous item, 2 sliding to the next, 3 rising
     * into view, 4 dropping out before the choice is acted on.
     */
    private static int slideState;
    /**
     * Soft key being pressed: 1 left, 2 right, 0 none. drawHud2 shows the matching soft-key sprite
     * in its pressed frame.
     */
    private static int selectedOption;
    /**
     * carouselX is the centre x of the middle item, carouselY its baseline, and carouselTargetX
     * the x where a slide stops.
     */
    private static short carouselX;
    private static short carouselY;
    private static short carouselTargetX;
    /**
     * Holds twice the item count. The first half has the items in one font style for the side
     * positions; the second half has the same items in the other style for the centre.
     */
    private static Image[] carouselImages;
    /**
     * Menu labels from text section 1 in the two font styles. They are stored in menuImageCounts
     * order, followed by two value labels.
     */
    private static Image[] menuItemImages1;
    private static Image[] menuItemImages0;
    /**
     * 1 when drawHud2 should draw the left or right soft key.
     */
    private static int showLeftSoftKey;
    private static int showRightSoftKey;
    /**
     * listX is the x centre of list items: it rests at 88, starts at 352 when a list enters from
     * the right, and ends at -176 when one leaves to the left. listTop slides the panel up from
     * 208 to 0.
     */
    private static short listX;
    private static short listTop;
    private static short listTargetX;
    /**
     * Rendered lines of the list screens, and the title image shown above them.
     */
    private static Image[] listImages;
    private static Image listTitle;
    /**
     * Which confirmation screen 14 shows: 0 quit, 1 start over a saved game, 2 no saved game. It
     * also selects the texts and the soft keys.
     */
    private static int confirmAction;
    /**
     * Page shown on a paged screen. pageStep is -1 or 1 while a page change is sliding.
     */
    private static int pageIndex;
    private static int pageStep;
    /**
     * True while the score table is asking to confirm a reset.
     */
    private static boolean inSubmenu;
    /**
     * Forces drawStatusBar to repaint the whole bar and every number.
     */
    private static boolean redrawHud;
    /**
     * Values last drawn in the status bar. Each number is redrawn only when its value has changed.
     */
    private static int lastStage;
    private static int lastLives;
    private static int lastCoins;
    private static int lastScore;
    private static short lastBonusPoints;
    /**
     * Distance from the view's left edge to the player's x plus 12. updateCamera sets it from
     * jumpFactor.
     */
    public static int playerOffsetX = 48;
    /**
     * Results of probeTileFlag: -1 when the flagged cell was in the first column or row scanned,
     * otherwise the map cell index of the hit.
     */
    public static int anchorColumn;
    public static int anchorRow;
    /**
     * drawOrder holds the indices of actors inside the activity area, in sprite order, and
     * sortedCount how many there are. selectTarget rebuilds both every tick.
     */
    public static int sortedCount;
    public static int[] drawOrder;
    /**
     * Language code for each language, read from lang.txt. The codes are used to build text paths
     * and to match the locale.
     */
    private static String[] languageCodes;
    /**
     * Hash of the text path the string table was loaded from; 0 before any load.
     */
    private static int loadedTextHash = 0;
    /**
     * Lines of the loaded text file, one array per '|'-separated section.
     */
    private static String[][] stringTable;
    /**
     * Key releases buffered by keyReleased on the UI thread. run applies them after the tick's
     * logic.
     */
    public static int[] releasedKeys = new int[8];
    public static int[] releasedActions = new int[8];
    public static int releasedCount;
    /**
     * Key presses buffered by keyPressed. run applies them before the tick's logic.
     */
    public static int[] pressedKeys = new int[8];
    public static int[] pressedActions = new int[8];
    public static int pressedCount;
    /**
     * One byte per held direction. When one direction is released, keyCode can fall back to
     * another that is still held.
     */
    public static int heldDirections;
    /**
     * Top five scores, highest first. Their five-byte names are in nameBytes at the same index.
     */
    public static int[] bestScores;
    public static byte[][] nameBytes;
    /**
     * Number of levels open in the level menu, 1 to 5.
     */
    public static int unlockedLevels;
    /**
     * Checkpoint copy kept in the record store. storeGameState and restoreGameState move it to and
     * from the live fields.
     */
    public static int savedLevel;
    public static int savedMarker;
    public static int savedGroup;
    public static int savedLives;
    public static int savedCoins;
    public static int savedScore;
    /**
     * Nonzero once a level has been started. It turns on the continue entry and the start-over
     * confirmation.
     */
    public static int hasSavedGame;
    /**
     * Camera position at the last checkpoint, or -1, -1 for none. With -1, loadElements computes
     * the camera from the spawn point.
     */
    public static int[] checkpointCamera = null;
    /**
     * The player's five initials. nameChars shares this same array while the name is being edited.
     */
    public static byte[] playerInitials = null;
    /**
     * Counts of fresh starts (index 0) and continues (index 1). They are posted along with
     * uploaded scores.
     */
    public static short[] startCounts = null;
    /**
     * Ten counters per level. [0] counts level loads, [9] completions, and the index equal to
     * checkpointMarker counts deaths after that checkpoint.
     */
    public static short[][] levelCounters = null;
    /**
     * When soundOn is 0, playSong starts no music. cameraMinY is a saved setting, written and read
     * with the others.
     */
    public static int soundOn;
    public static int cameraMinY;
    /**
     * Graphics the drawing helpers write to: the paint Graphics during paint, or an Image's
     * Graphics while text and menu images are built. bufferGraphics keeps the paint Graphics so
     * code can switch back.
     */
    public static Graphics canvasGraphics;
    public static Graphics bufferGraphics;
    /**
     * Handshake between the game thread and paint. mainLoop sets it and waits; paint draws only
     * when it is set and clears it when done.
     */
    public static boolean canPaint;
    /**
     * Screen number for paintScreen, or -1 to take the normal paintState path.
     */
    public static int screenToPaint = -1;
    /**
     * Startup progress for paintScreen case 2. progressMax must be nonzero.
     */
    public int progress;
    public int progressMax;
    /**
     * Colour used by paintScreen case 0 to clear the screen.
     */
    public static int clearColor;
    /**
     * While true, drawSprite shifts sprites into the map window (clipX, clipY) and clips them to
     * it.
     */
    public static boolean allowRepaint;
    /**
     * Entries of the resource pack: the hash of each entry name and the entry's bytes, searched by
     * findResource.
     */
    private static int packEntryCount;
    private static int[] packHashes;
    private static byte[][] packEntries;
    /**
     * Tile codes of the scrolled map, one byte per 12-pixel cell, row-major with mapWidth columns.
     */
    public static byte[] mapData;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * viewCol/viewRow are the map cell at the view's top-left corner; scrollX/scrollY give that
     * corner's pixel position.
     */
    public static int viewCol;
    public static int viewRow;
    /**
     * Tile cache. cachedTiles records the tile drawn in each cell of cacheImage, a cacheCols x
     * cacheRows grid used as a wrapping buffer. cacheCol/cacheRow are the cache cell that shows
     * viewCol/viewRow.
     */
    public static byte[] cachedTiles;
    public static int cacheCols;
    public static int cacheRows;
    public static int cacheCol;
    public static int cacheRow;
    /**
     * Map column and row that each cache column and row currently holds, or -1 when empty.
     */
    public static int[] cachedColumns;
    public static int[] cachedRows;
    public static int scrollX;
    public static int scrollY;
    /**
     * Size of the map window in pixels, normally clipWidth x clipHeight. viewX/viewY is its
     * top-left corner on screen.
     */
    public static int viewWidth;
    public static int viewHeight;
    public static int viewX;
    public static int viewY;
    /**
     * Set by initMap so the first scrollTo jumps straight to its target instead of easing toward
     * it.
     */
    public static boolean scrollInit = false;
    /**
     * Screen rectangle of the map window, set by setClipRect.
     */
    public static int clipX;
    public static int clipTop;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * Screen margins that centre a map narrower or shorter than the window.
     */
    public static int viewMarginX;
    public static int viewMarginY;
    public static Image cacheImage;
    public static Graphics cacheGraphics;
    /**
     * Time stamp that hasElapsed and delayFrame measure from. markStartTime sets it.
     */
    public static long startTime;
    public static Player musicPlayer;
    /**
     * Raw MIDI bytes per song, indexed by the playSong song number. currentSong is -1 when no
     * player exists.
     */
    public static byte[][] songData;
    public static int currentSong = -1;
    /**
     * For each sprite set: six-byte frame records (spriteData), width/height pairs (spriteDefs),
     * the number of frames per block (spriteFrameCounts) and the sheet image.
     */
    public static byte[][] spriteData;
    public static short[][] spriteDefs;
    public static int[] spriteFrameCounts;
    public static Image[] spriteImages;
    /**
     * Items on each of the ten pages of screen 9. drawWidePager sums the earlier pages to find the
     * first item of a page.
     */
    public static final byte[] pagerItemCounts = {5, 3, 4, 4, 4, 5, 5, 4, 5, 4};
    /**
     * Items on each of the four pages of screen 10.
     */
    public static final byte[] narrowPagerItemCounts = {3, 3, 3, 5};
    /**
     * Carousel item first centred in menus 0 to 3. run and updateScreen change entry 0 when a
     * saved game exists.
     */
    public static final byte[] menuStartItems = {2, 0, 0, 0};
    /**
     * A single 8x16 pair. getFrameWidth falls back to the first pair, so every glyph of sets 9 and
     * 10 reports this size.
     */
    public static final short[] fontFrameSizes = {8, 16};
    /**
     * Score table entries used on the first run and after a reset.
     */
    public static final int[] defaultScores = {50000, 40000, 30000, 20000, 10000};
    public static final String[] defaultNames = {"HEROS", "CHAMP", "ROOKY", "GAMER", "ACEPL"};
    /**
     * 40x30 icon size for set 11. buttonSize is used to centre the lock overlay on a level button.
     */
    public static final short[] sheetIconSizes = {40, 30};
    public static final short[] buttonSize = {16, 18};
    /**
     * x, y of the five level buttons in the level menu, in level order.
     */
    public static final int[] buttonPositions = {18, 72, 68, 72, 118, 72, 43, 112, 93, 112};
    /**
     * Raw key codes. checkCheatSequence compares them with each code passed to keyPressed while
     * the main menu is shown.
     */
    public static final byte[][] cheatSequences = {{50, 50, 56, 56, 49, 51, 49, 51, 55, 57, 53}, {49, 50, 51, 49, 50, 51, 55, 56, 57}};
    // per-stage tables indexed by chosenLevel
    public static final byte[] bossFireDelays = {2, 4, 6, 6, 6};
    /**
     * Maximum boss shots alive before a volley stops, per level.
     */
    public static final byte[] bossShotLimits = {2, 3, 4, 5, 6};
    /**
     * Walk step in pixels for ground states 0 and 1, indexed by walkOffset + 2.
     */
    public static final byte[][] walkSteps = {{4, 5, 4}, {9, 2, 9}};
    /**
     * One 12x12 pair for tile set 0.
     */
    public static final short[] blockSizes = new short[]{12, 12};
    /**
     * Frames in each level's tile set. It is also the number of bytes of tileTypes read for each
     * level.
     */
    public static final byte[] tileTypeCounts = new byte[]{59, 60, 45, 64, 64};
    /**
     * 4x4 blocks per level in the block file, 16 bytes each. The levels follow one another in the
     * file.
     */
    public static final short[] blockCounts = new short[]{62, 35, 41, 44, 37};
    /**
     * Map size in 48-pixel cells for each level. Level 0 is 17 cells wide and 20 high, which is 68
     * x 80 tiles of 12 pixels.
     */
    public static final int[] mapRows = new int[]{20, 12, 32, 24, 4};
    public static final int[] mapCols = new int[]{17, 44, 32, 42, 128};
    /**
     * First frame in set 5 for each actor kind.
     */
    public static final byte[] enemyFrameIds = new byte[]{0, 2, 4, 4, 6, 6, 6, 8, 8, 10, 12, 7, 16, 18, 19, 20, 21, 22, 30, 31};
    /**
     * Frame in set 3 for each item value 0 to 6.
     */
    public static final byte[] itemFrameIds = new byte[]{13, 14, 15, 18, 19, 20, 21};
    public static final short[] introFrameSizes = new short[]{30, 69, 30, 69, 12, 47, 50, 87, 50, 87, 54, 71, 54, 71, 54, 71, 54, 71};
    public static final short[] finalFrameSizes = new short[]{38, 66, 38, 66, 38, 66, 38, 66, 50, 75, 50, 75};
    public static final short[] transformationFrameSizes = new short[]{46, 80};
    public static final short[] markerFrameSizes = new short[]{15, 18, 16, 16, 24, 20, 18, 8, 8, 7, 8, 7, 8, 7, 8, 7, 8, 7, 8, 7, 8, 7, 8, 7, 8, 7, 8, 7};
    public static final short[] buttonSizes = new short[]{20, 20};
    /**
     * Number of items in menus 0 to 3. Their labels sit one after another in menuItemImages.
     */
    public static final byte[] menuImageCounts = new byte[]{8, 5, 4, 6};
    /**
     * Nine hint entries of four bytes each: cell x, cell y (in 48-pixel cells), a shown flag and
     * the number of text lines.
     */
    public static byte[] hintCells = new byte[]{1, 19, 0, 4, 3, 19, 0, 4, 9, 19, 0, 4, 11, 17, 0, 4, 15, 19, 0, 3, 13, 15, 0, 3, 4, 15, 0, 4, 3, 3, 0, 4, 9, 3, 0, 3};
    /**
     * Colours by index. Menus, the HUD and the boxes pick them by fixed indexes.
     */
    public static final int[] palette = new int[]{0, 0xFFFFFF, 0x1188, 0xFF0000, 0x99AA00, 0x555555, 0x77FF, 0xFF00, 0x1188, 0x101010, 0xE0E0E0};

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Returns 1 for 0, so callers never multiply by 0. For -5 it computes 5 / -5 = -1.
     */
    public static int sign(int value) {
        return value == 0 ? 1 : abs(value) / value;
    }

    /**
     * The rectangle is given as left, top, right, bottom, and points on any edge count as inside.
     */
    private static boolean inRect(int x0, int y0, int[] rect) {
        return x0 >= rect[0] && x0 <= rect[2] && y0 >= rect[1] && y0 <= rect[3];
    }

    /**
     * Turns direction flags into a head-frame offset: -1 for none, 4 for up, 2 for down, 0
     * otherwise, plus 1 when left or right is set. Up with left (9) gives 5; right alone (2) gives
     * 1.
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
     * Only stores the MIDlet and starts the game thread. All other setup is done by run on that
     * thread.
     */
    public GameCanvas(MainClass mainClass) {
        midlet = mainClass;
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Loads everything while showing a progress bar, then loops forever, one game tick per pass.
     */
    public final void run() {
        GameCanvas.instance = this;
        System.gc();
        // The font comes from its own resource and is laid out for the 176 x 208 play field.
        fontRenderer = new BitmapFont(GameCanvas.readResource("/font.vfn"), 176, 208);
        fontHeight = fontRenderer.getHeight();
        // Shows the canvas in full screen, then waits half a second before the first paint.
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
        this.setFullScreenMode(true);
        try {
            Thread.sleep(500L);
        }
        catch (Exception exception) {
        }
        clearColor = 0;
        // Clears the screen to clearColor 0 before the progress bar appears.
        GameCanvas.showScreen(0);
        // Seven advanceProgress calls follow, one per loading step, so the bar ends exactly full.
        this.beginProgress(7);
        GameCanvas.userId = GameCanvas.midlet.getAppProperty("userid");
        advanceProgress();
        // Thirteen sprite-set slots: 0 tiles, 1 body, 2 head, 3 items, 4 boss, 5 enemies, 6 and 7
        // story scenes, 8 HUD, 9 and 10 fonts, 11 level icons, 12 soft keys.
        spriteData = new byte[13][];
        spriteDefs = new short[13][];
        spriteFrameCounts = new int[13];
        spriteImages = new Image[13];
        bestScores = new int[5];
        nameBytes = new byte[5][5];
        lastFrameMs = System.currentTimeMillis();
        random = new Random();
        keyCode = 0;
        animTick = 0;
        pauseState = 0;
        advanceProgress();
        // The position in this array is the song number passed to playSong.
        String[] songs = new String[]{"/overture.mid", "/topgam_intro.mid", "/inicio.mid", "/gameover.mid", "/victoria.mid", "/malo.mid", "/overture_short.mid"};
        GameCanvas.loadSongs(songs);
        advanceProgress();
        // Sprite frame data is looked up in this pack, so the pack has to be loaded before any
        // call to loadSpriteSet.
        GameCanvas.loadResourcePack("/files");
        advanceProgress();
        // Loads the language, scores and settings. On the first run it sets language to -1, so
        // detectLanguage then guesses it from the locale.
        GameCanvas.loadHighScores();
        advanceProgress();
        GameCanvas.detectLanguage();
        GameCanvas.checkTextFile();
        labels = GameCanvas.loadStringArray(10, 6, 0);
        advanceProgress();
        // The splash is entered directly here. From now on, screen switches go through nextScreen.
        GameCanvas.updateScreen(6);
        nextScreen = 0;
        advanceProgress();
        // Copies the saved checkpoint into the live fields so the menus reflect it.
        GameCanvas.restoreGameState();
        // menuStartItems is final, but its elements are not, so this changes the shared table for
        // the rest of the run.
        if (GameCanvas.hasSavedGame != 0) {
            GameCanvas.menuStartItems[0] = 3;
        }
        gameStarted = true;
        do {
            int index;
            lastFrameMs = System.currentTimeMillis();
            // Presses are handled before the tick's logic and releases after it, so a key pressed
            // and released within one tick still acts once.
            for (index = 0; index < pressedCount; ++index) {
                GameCanvas.handleKey(pressedKeys[index], pressedActions[index]);
            }
            pressedCount = 0;
            this.updateFrame();
            for (index = 0; index < releasedCount; ++index) {
                GameCanvas.updateKeyState(releasedKeys[index], releasedActions[index]);
            }
            releasedCount = 0;
            // showNotify or a resume sets this; changeScreen then makes the current screen redraw
            // everything.
            if (redrawScreen) {
                GameCanvas.changeScreen();
            }
            this.mainLoop();
            // keep a frame period of about 85 ms
            int delay = (int)(0x55L - (System.currentTimeMillis() - lastFrameMs));
            try {
                Thread.sleep(delay < 1 ? 1 : delay);
            }
            catch (Exception exception) {}
        } while (true);
    }

    /**
     * Returns a value from 0 to bound - 1. bound must be positive.
     */
    public static int randomBelow(int bound) {
        return abs(random.nextInt()) % bound;
    }

    /**
     * A continuing of 0 is a fresh start: the counters reset and checkpointCamera becomes -1, which
     * makes loadElements place the camera from the start marker. Otherwise the counters reset only
     * once lives has reached zero.
     */
    private static void resetLevelState() {
        // Stops any music first. continuing then decides between a fresh start and a resume from
        // the saved state.
        GameCanvas.stopSong();
        if (continuing == 0) {
            GameCanvas.lives = 5;
            GameCanvas.coins = 0;
            GameCanvas.score = 0;
            checkpointCamera[0] = -1;
            checkpointCamera[1] = -1;
        } else {
            GameCanvas.restoreGameState();
            if (GameCanvas.lives == 0) {
                GameCanvas.lives = 5;
                GameCanvas.score = 0;
                GameCanvas.coins = 0;
                GameCanvas.savedLives = 5;
                GameCanvas.savedScore = 0;
                GameCanvas.savedCoins = 0;
            }
        }
        // loadElements rebuilds the actors and items from file, so the old arrays are dropped
        // here.
        GameCanvas.spriteCount = 0;
        GameCanvas.sprites = null;
        GameCanvas.elementCount = 0;
        GameCanvas.elementData = null;
        // continuing must be a valid index into startCounts.
        GameCanvas.startCounts[GameCanvas.continuing]++;
    }

    /**
     * Sets up the level for a new start or a respawn; blockTiles being null marks a new level. Map
     * bytes, actors, items, the player, bullets, the camera and the music are reset every time.
     */
    private static void loadLevel() {
        int offset;
        if (GameCanvas.blockTiles == null) {
            // 16 bytes per 4x4 block.
            int size = 4 * GameCanvas.blockCounts[GameCanvas.chosenLevel] * 4;
            GameCanvas.blockTiles = new byte[size];
            GameCanvas.mapTiles = new byte[GameCanvas.mapRows[GameCanvas.chosenLevel] * GameCanvas.mapCols[GameCanvas.chosenLevel]];
            // Counts how often each level is entered.
            GameCanvas.levelCounters[GameCanvas.chosenLevel][0]++;
            // A nonzero continuing is used up here and cleared, keeping checkpointGroup and checkpointMarker.
            // Zero restarts from start marker 1 with no saved camera.
            if (GameCanvas.continuing == 0) {
                GameCanvas.checkpointGroup = -1;
                GameCanvas.checkpointMarker = 1;
                checkpointCamera[1] = -1;
                checkpointCamera[0] = -1;
            } else {
                GameCanvas.continuing = 0;
            }
            offset = 0;
            // Skips the blocks of earlier levels at 16 bytes each. Level 2, for example, starts
            // after 16 * (62 + 35) = 1552 bytes.
            for (int level = 0; level < GameCanvas.chosenLevel; ++level) {
                offset += 16 * GameCanvas.blockCounts[level];
            }
            try {
                InputStream stream;
                // Calls openStream again until it returns a stream.
                for (stream = null; stream == null; stream = GameCanvas.openStream("/toki_bloques.bin")) {
                }
                // The stream wraps a byte array, so skip passes over exactly the earlier levels.
                stream.skip(offset);
                stream.read(GameCanvas.blockTiles);
                stream.close();
            }
            catch (Exception exception) {
            }
            // Tile set 0 for this level, with tileTypeCounts frames of 12x12.
            GameCanvas.loadSpriteSet(0, new StringBuffer().append("/nivel").append(GameCanvas.chosenLevel).toString(), GameCanvas.tileTypeCounts[GameCanvas.chosenLevel], GameCanvas.blockSizes);
        }
        System.gc();
        // These sets survive respawns, so each is loaded only when it is missing.
        if (GameCanvas.spriteDefs[5] == null) {
            GameCanvas.loadSpriteSet(5, "/enemigos", 32, GameCanvas.enemyFrameSizes);
        }
        // Built from 14 shorts of itemFrameSizes starting at index 50 and 4 shorts of enemyFrameSizes
        // starting at index 28. It must exist before set 4 is loaded from it.
        GameCanvas.bossFrameSizes = new short[18];
        System.arraycopy(GameCanvas.itemFrameSizes, 50, GameCanvas.bossFrameSizes, 0, 14);
        System.arraycopy(GameCanvas.enemyFrameSizes, 28, GameCanvas.bossFrameSizes, 14, 4);
        if (GameCanvas.spriteDefs[4] == null) {
            GameCanvas.loadSpriteSet(4, "/rambacha", 9, GameCanvas.bossFrameSizes);
        }
        if (GameCanvas.spriteDefs[2] == null) {
            GameCanvas.loadSpriteSet(2, "/toki_cabezas", 14, GameCanvas.headFrameSizes);
        }
        if (GameCanvas.spriteDefs[1] == null) {
            GameCanvas.loadSpriteSet(1, "/toki_cuerpos", 12, GameCanvas.bodyFrameSizes);
        }
        if (GameCanvas.spriteDefs[8] == null) {
            GameCanvas.loadSpriteSet(8, "/marker", 14, GameCanvas.markerFrameSizes);
        }
        // Map bytes of earlier levels: level 1 starts after 17 * 20 = 340 bytes.
        offset = 0;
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
        // Items, triggers, actors and the spawn point all come from the element file for the
        // current checkpoint.
        GameCanvas.loadElements();
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        GameCanvas.currentTime = GameCanvas.lastFrameTime;
        GameCanvas.lastHitTime = GameCanvas.lastFrameTime;
        GameCanvas.moveDirection = 0;
        // The level timer restarts at 300 on every life.
        GameCanvas.bonusPoints = 300;
        // No boss until a type 6 trigger is crossed.
        GameCanvas.bossPhase = -1;
        // Rounds the spawn y down to the 12-pixel grid, so 157 becomes 156.
        GameCanvas.respawnPos[1] = GameCanvas.respawnPos[1] - GameCanvas.respawnPos[1] % 12;
        GameCanvas.playerPos[0] = GameCanvas.respawnPos[0];
        GameCanvas.playerPos[1] = GameCanvas.respawnPos[1];
        GameCanvas.lastPlayerPos[0] = GameCanvas.respawnPos[0];
        GameCanvas.lastPlayerPos[1] = GameCanvas.respawnPos[1];
        GameCanvas.state = 0;
        GameCanvas.facing = GameCanvas.facingDir;
        GameCanvas.moveInput = 0;
        GameCanvas.playerHeadFrame = 0;
        GameCanvas.playerBodyFrame = 0;
        GameCanvas.walkOffset = 0;
        GameCanvas.walkStep = 0;
        GameCanvas.energyTimer = 0;
        GameCanvas.fireDirections = 0;
        // Six bullet slots, with two ints each in bulletPos.
        GameCanvas.bulletPos = new int[12];
        GameCanvas.bulletActive = new byte[6];
        for (int index = 0; index < 6; ++index) {
            GameCanvas.bulletActive[index] = 0;
        }
        GameCanvas.bulletLevel = new byte[6];
        GameCanvas.weaponLevel = 0;
        GameCanvas.weaponTimer = 0;
        GameCanvas.bulletTicks = new byte[6];
        GameCanvas.bulletCount = 0;
        // Lets the first shot fire without a key release first.
        GameCanvas.backRequested = true;
        GameCanvas.canClimb = true;
        GameCanvas.climbing = true;
        GameCanvas.grabbedIndex = 0;
        GameCanvas.bulletSpeed = 0;
        GameCanvas.activeEnemy = -1;
        GameCanvas.moveDirection = 0;
        GameCanvas.jumpHeld = false;
        // Groups at or below the checkpoint group were woken before the checkpoint, so switches
        // for them stay off.
        GameCanvas.wokenGroup = GameCanvas.checkpointGroup;
        GameCanvas.redrawMap = true;
        for (int index = 0; index < GameCanvas.cameraStart.length; ++index) {
            GameCanvas.lastCameraPos[index] = GameCanvas.cameraStart[index];
            GameCanvas.cameraPos[index] = GameCanvas.cameraStart[index];
        }
        GameCanvas.redrawHud = true;
        GameCanvas.savedLevel = GameCanvas.chosenLevel;
        GameCanvas.storeGameState();
        GameCanvas.saveHighScores();
        // Map window of 180 x 168 pixels placed at (-2, 10), below the top edge and above the
        // status bar at y 188.
        GameCanvas.setClipRect(-2, 10, 180, 168);
        // tile type of every 12-pixel cell of the level
        byte[] tiles = new byte[GameCanvas.mapRows[GameCanvas.chosenLevel] * 4 * (GameCanvas.mapCols[GameCanvas.chosenLevel] * 4)];
        int index = 0;
        for (int row = 0; row < GameCanvas.mapRows[GameCanvas.chosenLevel] * 4; ++row) {
            for (int col = 0; col < GameCanvas.mapCols[GameCanvas.chosenLevel] * 4; ++col) {
                // Fills the tile grid from blockTiles through tileAt. A level of 17 x 20 cells
                // gives 68 x 80 tiles.
                tiles[index++] = (byte)GameCanvas.tileAt(col * 12, row * 12);
            }
        }
        // Must come after setClipRect, because initMap reads the window size from it.
        GameCanvas.initMap(tiles, GameCanvas.mapCols[GameCanvas.chosenLevel] * 4, GameCanvas.mapRows[GameCanvas.chosenLevel] * 4, GameCanvas.spriteImages[0], GameCanvas.spriteData[0]);
        // Moves the camera to the new position before the first paint.
        GameCanvas.updateCamera();
        GameCanvas.stopSong();
        if (GameCanvas.checkpointMarker != 8) {
            GameCanvas.playSong(0, 0);
        } else {
            GameCanvas.playSong(5, 0);
        }
        // Drops keys pressed during loading so they do not act on the fresh level.
        GameCanvas.sleep(50);
        keyCode = 0;
        pressedCount = 0;
        releasedCount = 0;
        heldDirections = 0;
    }

    /**
     * Builds elementData and sprites from the current level's records. Header records place items,
     * start markers, triggers and group switches. A header with a nonzero group size is followed
     * by that many actor records.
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
                // Each level block starts with a short equal to twice its record count, followed
                // by that many four-byte records. A short of 40 therefore means 20 records and 80
                // bytes to skip.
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
        // Room for 200 triples of x, y and code, counted by elementCount, and for 100 actors,
        // counted by spriteCount. Neither count is checked against its array.
        GameCanvas.elementData = new short[600];
        GameCanvas.elementCount = 0;
        GameCanvas.sprites = new Actor[100];
        GameCanvas.spriteCount = 0;
        byte groupSize = 0;
        byte groupIndex = 0;
        byte groupCount = 0;
        byte startCount = 0;
        // One entry per bit of bits 10 to 15; flags[0] comes from bit 10.
        byte[] flags = new byte[6];
        // True while reading header records. A group header turns it off until groupSize actor
        // records have been read.
        boolean readingHeaders = true;
        for (int record = 0; record < records.length; ++record) {
            // packed record: bits 29-31 group size, 26-31 type, 21-25 y offset, 16-20 x offset, 10-15 flags, 0-9 map cell
            int type = (records[record] & 0xFC000000) >> 26 & 0x3F;
            // Offsets are stored in units scaled by 1.5 here, so a raw value of 10 becomes 15
            // pixels.
            int offsetX = ((records[record] & 0x001f0000) >> 16 & 0x1F) * 15 / 10;
            int offsetY = ((records[record] & 0x03e00000) >> 21 & 0x1F) * 15 / 10;
            int cell = records[record] & 0x3ff;
            for (int bit = 0; bit < flags.length; ++bit) {
                flags[bit] = (byte)((records[record] & 0xfc00) >> 10 + bit & 1);
            }
            // cell is a 48-pixel map cell index. With 17 columns, cell 40 is column 6, row 2,
            // giving 288 and 96 before the offsets are added.
            short cellX = (short)(cell % GameCanvas.mapCols[GameCanvas.chosenLevel] * 48 + offsetX);
            short cellY = (short)(cell / GameCanvas.mapCols[GameCanvas.chosenLevel] * 48 + offsetY);
            int[] adjust = GameCanvas.getElementOffset(type);
            short elementX = (short)(cellX + adjust[0]);
            short elementY = (short)(cellY + adjust[1]);
            if (readingHeaders) {
                // Top three bits 0 mark a single header record, not a group.
                if ((records[record] & 0xe0000000) == 0) {
                    if (type == 2) {
                        // Items get values 3 + 2 * flag1 + flag0, so 3 to 6, and are stored as map
                        // items.
                        GameCanvas.addEntity((byte)(3 + (flags[1] << 1) + flags[0]), false, elementX, elementY);
                        continue;
                    }
                    if (type == 0 || type == 3 || type == 4) {
                        ++startCount;
                        // Start markers are counted in file order. The one equal to checkpointMarker
                        // sets the spawn. Earlier ones are dropped, and later ones are kept with
                        // their number in the high byte of the code.
                        if (startCount == GameCanvas.checkpointMarker) {
                            GameCanvas.respawnPos[0] = elementX;
                            GameCanvas.respawnPos[1] = elementY + 1;
                            // jumpFactor becomes 2 or 4 and facingDir 2 or 1, both from flag 0.
                            GameCanvas.jumpFactor = 2 << flags[0];
                            GameCanvas.facingDir = (byte)(2 - flags[0]);
                            GameCanvas.cameraStart[0] = checkpointCamera[0];
                            GameCanvas.cameraStart[1] = checkpointCamera[1];
                            if (GameCanvas.cameraStart[0] == -1) {
                                // Camera x is the spawn's tile position minus 24 pixels, and for
                                // jumpFactor 4 a further 144, clamped so the 15-tile view stays in
                                // the map. A spawn at x 300 with jumpFactor 2 gives 276.
                                GameCanvas.cameraStart[0] = Math.max(0, Math.min((GameCanvas.mapCols[GameCanvas.chosenLevel] * 4 - 15) * 12, GameCanvas.respawnPos[0] / 12 * 12 - 24 - (GameCanvas.jumpFactor >> 2) * 12 * 12));
                                // Camera y is the spawn's 48-pixel row minus 120, clamped so the
                                // 14-tile view stays in the map.
                                GameCanvas.cameraStart[1] = Math.max(0, Math.min((GameCanvas.mapRows[GameCanvas.chosenLevel] * 4 - 14) * 12, GameCanvas.respawnPos[1] / 48 * 48 - 120));
                                continue;
                            }
                        } else {
                            if (startCount <= GameCanvas.checkpointMarker) continue;
                            GameCanvas.elementData[3 * GameCanvas.elementCount] = elementX;
                            GameCanvas.elementData[3 * GameCanvas.elementCount + 1] = elementY;
                            // Stored as checkpoint triggers. Putting type + 1 in bits 3 to 7 turns
                            // marker types 0, 3 and 4 into trigger types 1, 4 and 5.
                            GameCanvas.elementData[3 * GameCanvas.elementCount + 2] = (short)((startCount << 8) + (type + 1 << 3) + flags[0]);
                            ++GameCanvas.elementCount;
                        }
                        continue;
                    }
                    if (type == 1 || type == 5) {
                        GameCanvas.elementData[3 * GameCanvas.elementCount] = elementX;
                        GameCanvas.elementData[3 * GameCanvas.elementCount + 1] = elementY;
                        // Record types 1 and 5 become trigger types 2 (aim) and 6 (boss start),
                        // keeping flag 0.
                        GameCanvas.elementData[3 * GameCanvas.elementCount + 2] = (short)((type + 1 << 3) + flags[0]);
                        ++GameCanvas.elementCount;
                        continue;
                    }
                    continue;
                }
                readingHeaders = false;
                groupSize = (byte)((records[record] & 0xe0000000) >> 29 & 7);
                groupIndex = 0;
                GameCanvas.elementData[3 * GameCanvas.elementCount] = elementX;
                GameCanvas.elementData[3 * GameCanvas.elementCount + 1] = elementY;
                // The group header is stored as a type 0 switch. Bits 1 and 2 of the record type
                // become its axis flags, and the group number goes in the high byte.
                GameCanvas.elementData[3 * GameCanvas.elementCount + 2] = (short)(((type & 6) >> 1) + (groupCount << 8));
                ++GameCanvas.elementCount;
                ++groupCount;
                continue;
            }
            // Groups numbered up to checkpointGroup spawn no actors, except types above 12. Their
            // records are still read, so the group count stays right.
            if (groupCount - 1 > GameCanvas.checkpointGroup || type > 12) {
                // Actor position: the frame is centred horizontally on the record point, and y is
                // lowered by half the frame height.
                short[] position = new short[]{(short)(elementX - GameCanvas.getFrameWidth(5, GameCanvas.enemyFrameIds[type]) / 2), (short)(elementY + GameCanvas.getFrameHeight(5, GameCanvas.enemyFrameIds[type]) / 2)};
                GameCanvas.sprites[GameCanvas.spriteCount] = new Actor((byte)(type & 0x3F), position, flags, (byte)(groupCount - 1));
                ++GameCanvas.spriteCount;
            }
            // Returns to header records once the group's actor records have all been read.
            readingHeaders = ++groupIndex == groupSize;
        }
    }

    /**
     * Extra downward shift for some element types: 2 pixels for types 0, 13, 14 and 15, 1 for 12,
     * and 3 for 16.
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

    /**
     * A nonzero nextScreen is a pending screen switch. It is applied at the start of the next tick
     * and nothing else runs in that tick.
     */
    private void updateFrame() {
        if (nextScreen != 0) {
            // Frees the old screen's resources before the new screen loads. releaseResources reads
            // nextScreen, so it must be called before nextScreen is cleared.
            releaseResources(currentScreen);
            updateScreen(nextScreen);
            nextScreen = 0;
            return;
        }
        if (pauseState == 0 && pauseCountdown == 0) {
            // Counts only while nothing is paused. When the counter overflows, it restarts at 5000
            // so the checks tied to early ticks do not fire again.
            animTick++;
            if (animTick == 0) {
                animTick = 5000;
            }
        }
        if (currentScreen == 6) {
            // The splash starts its music at tick 5 and starts its 10-second timer at the same
            // moment.
            if (animTick == 5) {
                playSong(1, 1);
                markStartTime();
            }
            if (animTick > 5 && hasElapsed(10000)) {
                stopSong();
                // 127 moves the splash on to the loading screen.
                nextScreen = 127;
                return;
            }
        } else {
            // Each load step decrements loadStepsLeft and redraws screen 3, so progress shows between
            // the slow loads. Sets 9, 10 and 11, 12 and the menu images are only loaded when not
            // already present.
            if (currentScreen == 2) {
                loadSpriteSet(3, "/toki_cosas", 25, itemFrameSizes);
                loadStepsLeft--;
                showScreen(3);
                loadSpriteSet(10, "/typo1", 160, fontFrameSizes);
                loadStepsLeft--;
                showScreen(3);
                if (spriteDefs[9] == null) {
                    loadSpriteSet(9, "/typo0", 160, fontFrameSizes);
                }
                if (spriteDefs[10] == null) {
                    loadSpriteSet(10, "/typo1", 160, fontFrameSizes);
                }
                textFont = 0;
                loadStepsLeft--;
                showScreen(3);
                if (spriteDefs[11] == null) {
                    loadSpriteSet(11, "/iconos_fases", 5, sheetIconSizes);
                }
                loadStepsLeft--;
                showScreen(3);
                if (menuItemImages1 == null) {
                    loadMenuItemImages();
                }
                loadStepsLeft--;
                showScreen(3);
                if (spriteDefs[12] == null) {
                    loadSpriteSet(12, "/botones", 6, buttonSizes);
                }
                loadStepsLeft--;
                showScreen(3);
                // After the last loading step, 127 moves on to the menus.
                nextScreen = 127;
                return;
            }
            if (currentScreen == 1) {
                updateMenuScroll();
                return;
            }
            if (currentScreen == 8) {
                updateMenuTransition();
                return;
            }
            if (currentScreen == 9) {
                updateCounterInput();
                return;
            }
            if (currentScreen == 4) {
                handleMenuSelect();
                // On the first level with hintsOn 1, stepping onto an unvisited entry of
                // hintCells opens a message box for 100 ticks.
                if (hintsOn == 1 && pauseCountdown == 0 && chosenLevel == 0 && markTileVisited()) {
                    pauseCountdown = 100;
                    keyCode = 0;
                }
                if (pauseCountdown > 0) {
                    // Keys are ignored during the box's first four ticks. After that, any key sets
                    // the countdown to 1 so the box closes on the next decrement.
                    if (pauseCountdown < 96 && keyCode != 0) {
                        pauseCountdown = 1;
                        keyCode = 0;
                    }
                    pauseCountdown--;
                    // The entry at offset 32 is the last of the nine hints. Closing it turns hints
                    // off and saves that setting.
                    if (pauseCountdown == 0 && hintOffset == 32) {
                        hintsOn = 0;
                        saveHighScores();
                    }
                }
                // Gameplay waits 20 ticks while the level title is shown.
                if (animTick > 20 && pauseState == 0 && pauseCountdown == 0) {
                    updateGameplay();
                    return;
                }
            } else if (currentScreen == 5) {
                // Game over lasts 80 ticks unless a key ends it sooner. A score good enough for
                // the table goes to name entry, any other to the score table.
                if (animTick == 80 || keyCode != 0) {
                    keyCode = 0;
                    // cheatState goes back to 1, so the lives sequence lasts for one game.
                    cheatState = 1;
                    if (insertHighScore()) {
                        nextScreen = 11;
                        return;
                    }
                    animTick = 10;
                    nextScreen = 8;
                    return;
                }
            } else if (currentScreen == 7) {
                updateCharacterAnim((byte) 1);
                // Leaves the ending once 10 seconds have passed since the scene began and its last
                // step has been reached.
                if (hasElapsed(10000) && animPhase == 3) {
                    keyCode = 0;
                    cheatState = 1;
                    if (insertHighScore()) {
                        nextScreen = 11;
                        return;
                    }
                    animTick = 10;
                    nextScreen = 8;
                    return;
                }
            } else {
                if (currentScreen == 10) {
                    updateSubmitInput();
                    return;
                }
                if (currentScreen == 11) {
                    updateNameEntry();
                    return;
                }
                if (currentScreen == 12) {
                    updateScoreSubmit();
                    return;
                }
                if (currentScreen == 3) {
                    updateCharacterAnim((byte) 0);
                    return;
                }
                if (currentScreen == 13) {
                    animateList();
                    // -7 is the key drawn as the right soft key. It returns to the main menu.
                    if (keyCode == -7) {
                        selectedOption = 2;
                        nextScreen = 1;
                        nextMenu = 0;
                        return;
                    }
                } else if (currentScreen == 14) {
                    animateList();
                    if (keyCode == -6) {
                        // Confirmation 0 exits the application. Confirmation 1 starts a fresh game
                        // from the level menu and resets hints that were already shown.
                        if (confirmAction == 0) {
                            selectedOption = 1;
                            exitGame();
                            return;
                        }
                        if (confirmAction == 1) {
                            selectedOption = 1;
                            highlightIndex = 0;
                            continuing = 0;
                            nextScreen = 1;
                            nextMenu = 1;
                            keyCode = 0;
                            if (hintsOn == 1) {
                                for (int i = 0; i < 36; i += 4) {
                                    hintCells[i + 2] = 0;
                                }
                            }
                        }
                    } else if (keyCode == -7) {
                        selectedOption = 2;
                        nextScreen = 1;
                        nextMenu = 0;
                        keyCode = 0;
                    }
                }
            }
        }
    }

    /**
     * One gameplay tick: timers, player, bullets and tile collisions, then either the actors and
     * triggers or the boss, and finally the camera and key actions.
     */
    private static void updateGameplay() {
        // lives is shown in the status bar. At 0 the game-over song plays and the
        // tick switches to screen 5.
        if (lives == 0) {
            playSong(4, 1);
            nextScreen = 5;
            keyCode = 0;
            saveHighScores();
            return;
        }
        currentTime = System.currentTimeMillis();
        // True when the time has crossed a 2000 ms boundary, for example from 3999 to 4001. It
        // stays false during the tally in state 5.
        twoSecondTick = state != 5 && lastFrameTime / 2000L != currentTime / 2000L;
        if (twoSecondTick) {
            lastFrameTime = currentTime;
            bonusPoints = (short) Math.max(bonusPoints - 1, 0);
            energyTimer = (byte) Math.max(0, energyTimer - 1);
            weaponTimer = (byte) Math.max(0, weaponTimer - 1);
        }
        if (weaponTimer == 0) {
            weaponLevel = 0;
        }
        // When the timer reaches 0, a finished tally (state 5) moves to the next level; otherwise
        // the player dies.
        if (bonusPoints == 0) {
            if (state == 5) {
                showScreen(1);
                // Waits until 3.1 seconds after the boss fell before loading on.
                delayFrame(3100);
                levelCounters[chosenLevel][9]++;
                chosenLevel++;
                // Clearing the highest open level opens one more, up to 5.
                if (chosenLevel == unlockedLevels) {
                    unlockedLevels = (byte) Math.min(unlockedLevels + 1, 5);
                }
                // The new level starts with no checkpoint camera.
                int[] exits = checkpointCamera;
                checkpointCamera[1] = -1;
                exits[0] = -1;
                // Setting blockTiles to null makes loadLevel read the next level's data. Set 4 is
                // freed so the next boss art is loaded fresh.
                blockTiles = null;
                sprites = null;
                elementData = null;
                unloadSpriteSet(4);
                System.gc();
                // After the fifth level the ending (screen 7) follows. currentScreen -1 makes
                // releaseResources free the gameplay data.
                if (chosenLevel >= 5) {
                    nextScreen = 7;
                    currentScreen = -1;
                    saveHighScores();
                    return;
                }
                animTick = 1;
                loadLevel();
                return;
            }
            if (state != 6) {
                state = 6;
                jumpSpeed = 15;
                gravity = 3;
            }
        }
        // Drift from the last move key lasts 500 ms, except while airborne.
        if (state != 2 && currentTime - lastHitTime > 500L) {
            moveDirection = 0;
        }
        updatePlayer();
        updateBullets();
        resolveTileCollisions();
        // Ordinary actors and triggers run only while no boss fight is active.
        if (bossPhase == -1) {
            selectTarget();
            checkEntityCollisions();
            switchArmed = true;
            triggerArmed = true;
            advanceEntities();
            updateTriggers();
        } else {
            updateBoss();
        }
        updateCamera();
        handleActions();
    }

    /**
     * Chooses the painter for currentScreen. Screens not listed here paint nothing.
     */
    private static void paintState() {
        if (currentScreen == 6) {
            drawSplash();
            return;
        }
        if (currentScreen == 1) {
            drawHud2();
            return;
        }
        if (currentScreen == 8) {
            drawScoreBoard();
            return;
        }
        if (currentScreen == 9) {
            drawWidePager();
            return;
        }
        if (currentScreen == 4) {
            paintGameplay();
            return;
        }
        if (currentScreen == 5) {
            // Texts for the game-over overlay: two messages, a label and the score.
            labelTexts = new String[4];
            labelTexts[0] = getString(textData, 8, 0);
            labelTexts[1] = getString(textData, 14, 0);
            labelTexts[2] = getString(textData, 9, 0);
            labelTexts[3] = Integer.toString(score);
            drawOptions();
            return;
        }
        if (currentScreen == 7) {
            drawLevelSelect((byte) 1);
            canvasGraphics.setColor(palette[1]);
            drawText(getString(textData, 0, 3), 88, 208 - fontHeight * 2, 17);
            drawText(new StringBuffer().append(getString(textData, 9, 0)).append(": ")
                    .append(String.valueOf(score)).toString(), 88, 208 - fontHeight, 17);
            return;
        }
        if (currentScreen == 10) {
            drawNarrowPager();
            return;
        }
        if (currentScreen == 11) {
            drawNameEntry();
            return;
        }
        if (currentScreen == 12) {
            drawList(23, 0, 5);
            drawHud2();
            return;
        }
        if (currentScreen == 3) {
            drawLevelSelect((byte) 0);
            return;
        }
        if (currentScreen == 13 || currentScreen == 14) {
            drawList(23, 0, listImages.length);
            drawHud2();
        }
    }

    /**
     * Draws the last map view, then the centred labelTexts lines, each with a one-pixel shadow,
     * and a blinking prompt at the bottom.
     */
    private static void drawOptions() {
        cameraPos[0] = lastCameraPos[0];
        cameraPos[1] = lastCameraPos[1];
        renderScene();
        canvasGraphics.setColor(palette[0]);
        canvasGraphics.fillRect(0, 208 - fontHeight - 2, 176, 208);
        canvasGraphics.fillRect(0, 188, 176, 208);
        for (int i = 0; i < labelTexts.length; i++) {
            canvasGraphics.setColor(palette[0]);
            drawText(labelTexts[i], 89, (208 - labelTexts.length * fontHeight >> 1) + i * fontHeight + 1, 17);
            canvasGraphics.setColor(palette[1]);
            drawText(labelTexts[i], 88, (208 - labelTexts.length * fontHeight >> 1) + i * fontHeight, 17);
        }
        // The prompt is visible for two ticks and hidden for two.
        if ((animTick >> 1) % 2 == 0) {
            drawText(getString(textData, 10, 0), 88, 208, 33);
        }
    }

    /**
     * The pause box and the hint box replace the normal gameplay paint.
     */
    private static void paintGameplay() {
        if (pauseState != 0) {
            drawLevelMenu();
            return;
        }
        if (pauseCountdown > 0) {
            paintPauseMenu();
            return;
        }
        renderScene();
        // Sprites drawn while allowRepaint is true are shifted into the map window and clipped to
        // it.
        allowRepaint = true;
        if (bossPhase == -1) {
            drawSprites();
            drawItems();
        } else {
            drawBoss();
        }
        drawPlayer();
        canvasGraphics.setClip(0, 0, 176, 208);
        allowRepaint = false;
        drawStatusBar();
        // Shows the level title and a prompt during the first 20 ticks.
        if (animTick <= 20 && lives > 0) {
            String label = getString(textData, (byte) (8 + chosenLevel), 1);
            // For levels 1 to 5 the title becomes a prefix, the level number and the text between
            // the name's first character and its first '>' (code 62).
            if (chosenLevel < 5) {
                label = new StringBuffer().append(getString(textData, 21, 0)).append(" ")
                        .append(chosenLevel + 1).append(" - ")
                        .append(label.substring(1, label.indexOf(62))).toString();
            }
            if (spriteDefs[9] == null) {
                loadSpriteSet(9, "/typo0", 160, fontFrameSizes);
            }
            // The five-argument drawText draws with font set 9 + 0.
            drawText(label, 0, 88, 68, 65);
            if ((animTick >> 1) % 2 == 0) {
                drawText(getString(textData, 18, 0), 0, 88, 92, 65);
            }
            // The fonts are freed once the title is gone, to save memory during play.
            if (animTick == 20) {
                unloadSpriteSet(9);
                unloadSpriteSet(10);
                System.gc();
            }
        }
    }

    private static void drawStatusBar() {
        // Setting redrawHud forces a full redraw. The bar and icons are repainted and every cached
        // value is reset to -1, so each number below is drawn again.
        if (redrawHud) {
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
            lastBonusPoints = -1;
        }
        if (lives != lastLives) {
            drawNumber(lives, 1, 24, 200);
            lastLives = lives;
        }
        if (coins != lastCoins) {
            drawNumber(coins, 2, 54, 200);
            lastCoins = coins;
        }
        if (chosenLevel != lastStage) {
            // The stage is shown as 1 to 5.
            drawNumber(Math.min(5, chosenLevel + 1), 1, 117, 200);
            lastStage = chosenLevel;
        }
        if (score != lastScore) {
            drawNumber(score, 7, 117, 190);
            lastScore = score;
        }
        if (bonusPoints != lastBonusPoints) {
            drawNumber(bonusPoints, 3, 145, 200);
            lastBonusPoints = bonusPoints;
        }
        redrawHud = false;
    }

    // Draws a zero-padded number with the digit sprites, 7 pixels per digit.
    private static void drawNumber(int value, int digits, int x, int y) {
        // place ends up as 10^(digits - 1). Drawing 42 with 3 digits gives the digit sprites 0, 4
        // and 2.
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
            // Digit sprites start at frame 4 of set 8.
            drawSprite(8, 4 + value / place, curX, y, 0, 20);
            pos++;
            value %= place;
            place /= 10;
            curX += 7;
        }
        drawSprite(8, 4 + value, curX, y, 0, 20);
    }

    /**
     * Paints the hint box over the map. The scene under it is repainted only when redrawMap is
     * set.
     */
    private static void paintPauseMenu() {
        int top = clipTop;
        if (redrawMap) {
            renderScene();
            allowRepaint = true;
            if (bossPhase == -1) {
                drawSprites();
                drawItems();
            } else {
                drawBoss();
            }
            drawPlayer();
            allowRepaint = false;
            drawStatusBar();
        }
        canvasGraphics.setClip(clipX, clipTop, viewWidth, viewHeight);
        setColor2(palette[0]);
        canvasGraphics.fillRect(0, top, 176, 4 * fontHeight + 6);
        setColor2(palette[5]);
        canvasGraphics.fillRect(1, top + 1, 174, 4 * fontHeight + 4);
        setColor2(palette[1]);
        // The row count is byte 3 of the current entry, and the text table is hintOffset / 4 + 11.
        // For example, hintOffset 8 uses table 13.
        for (int row = 0; row < hintCells[hintOffset + 3]; row++) {
            drawText(getString(textData, row, hintOffset / 4 + 11), 88, top + 3 + row * fontHeight, 17);
        }
    }

    /**
     * Returns true and marks the entry shown when the player stands in an unshown hint cell.
     */
    private static boolean markTileVisited() {
        // Positions map to 48-pixel cells. Only the first matching unshown entry is marked, and
        // hintOffset keeps its byte offset.
        int tx = playerPos[0] / 48;
        int ty = playerPos[1] / 48;
        for (int i = 0; i < 36; i += 4) {
            if (tx == hintCells[i] && ty == hintCells[i + 1] && hintCells[i + 2] == 0) {
                hintOffset = i;
                hintCells[i + 2] = 1;
                return true;
            }
        }
        return false;
    }

    private static void renderScene() {
        // redrawMap asks for one full clear and scroll. It is cleared at the end, so later
        // frames paint the map without clearing.
        if (redrawMap) {
            canvasGraphics.setColor(palette[0]);
            canvasGraphics.fillRect(0, 0, 176, 208);
        }
        clipY = 0;
        if (redrawMap) {
            setScroll(cameraPos[0], cameraPos[1]);
        }
        paintMap(canvasGraphics);
        clipY = clipTop;
        canvasGraphics.setClip(0, 0, 176, 208);
        redrawMap = false;
    }

    // Scans the 48-pixel map cells under the given area for a cell whose top two bits equal mask.
    private static boolean probeTileFlag(int x1, int y1, int x2, int y2, int dx, int dy, int mask) {
        int tileX;
        // x2 and y2 are sizes, not edges. x1 100 and x2 180 cover cells 2 to 5, so tileX is 2 and
        // tileCountX is 4.
        int tileCountX = (x1 + x2 + 47) / 48 - (tileX = x1 / 48);
        int tileY;
        int tileCountY = (y1 + y2 + 47) / 48 - (tileY = y1 / 48);
        try {
            if (tileX < 0) {
                tileCountX += tileX;
                tileX = 0;
            }
            if (tileY < 0) {
                tileCountY += tileY;
                tileY = 0;
            }
            int index = tileX + tileY * mapCols[chosenLevel];
            // Keeps the scan inside the map, leaving out the last column or row.
            if (tileX + tileCountX >= mapCols[chosenLevel]) {
                tileCountX = mapCols[chosenLevel] - tileX - 1;
            }
            if (tileY + tileCountY >= mapRows[chosenLevel]) {
                tileCountY = mapRows[chosenLevel] - tileY - 1;
            }
            // A negative step scans from the far end, so dx -1 starts at the last column.
            if (dx < 0) {
                index += tileCountX - 1;
            }
            if (dy < 0) {
                index += (tileCountY - 1) * mapCols[chosenLevel];
            }
            for (int row = 0; row < tileCountY; row++) {
                int cell = index;
                for (int col = 0; col < tileCountX; col++) {
                    // Compares only the top two bits of the map byte.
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

    /**
     * Player hit box as left, top, right, bottom. In state 6 it stays all zeros.
     */
    private static int[] getHitBox() {
        int[] box = new int[4];
        if (state != 6) {
            box[0] = playerPos[0];
            box[1] = playerPos[1] - getFrameHeight(1, playerBodyFrame);
            box[2] = playerPos[0] + getFrameWidth(1, playerBodyFrame);
            box[3] = playerPos[1];
            // Frames up to 8 lower the box top by a per-frame offset from headOffsetsY, 14 bytes
            // per frame.
            if (playerBodyFrame <= 8) {
                box[1] += headOffsetsY[14 * playerBodyFrame + playerHeadFrame];
            }
        }
        return box;
    }

    /**
     * Highest collision class of the two tiles at the player's feet, which are 12 pixels apart.
     * Returns 0 while climbing.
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

    /**
     * Looks one tile below the feet. Over class 1 or 3 it snaps y down to that tile's grid line,
     * stops vertical motion and returns 1. It returns 0 at once while airborne.
     */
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
            // A y of 150 becomes 162 / 12 * 12 = 156.
            playerPos[1] = (playerPos[1] + 12) / 12 * 12;
            climbed = 1;
            jumpSpeed = 0;
            gravity = 0;
        }
        return (byte) climbed;
    }

    /**
     * Keeps the player out of walls, starts falls, landings and climbs, and kills the player on
     * class 5 tiles. It does nothing while dying or tallying.
     */
    private static void resolveTileCollisions() {
        if (state != 6 && state != 5) {
            int dx = playerPos[0] - lastPlayerPos[0];
            int dy = playerPos[1] - lastPlayerPos[1];
            byte[] codes = new byte[6];
            // Six tiles: column idx / 3 (the left edge or 12 pixels to the right) and rows 1, 13
            // and 25 pixels above the feet.
            for (int idx = 0; idx < codes.length; idx++) {
                codes[idx] = tileTypes[chosenLevel][tileAt(playerPos[0] + 12 * (idx / 3),
                        playerPos[1] - 1 - 12 * (idx % 3)) & 0x3f];
            }
            int maxIdx = 0;
            int climbCol = -1;
            // maxIdx ends on the first tile of the highest class. climbCol ends on the last column
            // that holds class 2.
            for (int j = 0; j < codes.length; j++) {
                if (codes[j] > codes[maxIdx]) {
                    maxIdx = j;
                }
                if (codes[j] == 2) {
                    climbCol = j / 3;
                }
            }
            byte tileType;
            // A map cell with flag 1 blocks moving right into it, and flag 2 blocks moving left,
            // but only on the tick the player enters a new 48-pixel column.
            int crossing = ((tileType = (byte) (mapTiles[playerPos[1] / 48 * mapCols[chosenLevel]
                    + playerPos[0] / 48] >> 6 & 3)) == 1 && dx > 0
                    || tileType == 2 && dx < 0) && playerPos[0] / 48 != lastPlayerPos[0] / 48 ? 1 : 0;
            if (codes[maxIdx] == 5) {
                state = 6;
                jumpSpeed = 15;
                gravity = 3;
                return;
            }
            if (state != 4 && state != 3) {
                // The wall column tested is the right one for jumpFactor 2 and the left one for 4,
                // unless the player faces left (column 0) or right (column 1).
                byte lane = (byte) (4 / jumpFactor - 1);
                if (facing == 1 || facing == 2) {
                    lane = (byte) (facing - 1);
                }
                // Blocked when crossing a flagged cell, or when either upper tile in that column
                // is solid.
                if (crossing == 0 && codes[3 * lane + 1] != 1 && codes[3 * lane + 2] != 1) {
                    // Walking into a single solid tile with free space above steps the player up
                    // 12 pixels. Otherwise a class 2 tile can start a climb.
                    if (state != 0 && state != 1 || codes[3 * lane] != 1 || codes[3 * lane + 1] == 1
                            || codes[3 * lane + 2] == 1) {
                        if (climbCol != -1 && canClimb) {
                            if (state != 4) {
                                // Snaps x onto the climbable column, 8 pixels left of its grid
                                // line.
                                playerPos[0] = playerPos[0] / 12 * 12 + 12 * climbCol - 8;
                            }
                            state = 4;
                            jumpSpeed = 0;
                            gravity = 0;
                            if (keyCode == KEY_NUM4 || keyCode == KEY_NUM6) {
                                keyCode = 0;
                            }
                        }
                    } else {
                        playerPos[1] -= 12;
                    }
                } else {
                    // On a wall, x returns to the last position. While jumpSpeed is positive, y
                    // also returns and the timer's sign flips.
                    playerPos[0] = lastPlayerPos[0];
                    if (jumpSpeed > 0) {
                        playerPos[1] = lastPlayerPos[1];
                        jumpSpeed = (byte) -jumpSpeed;
                    }
                    moveDirection = 0;
                    // Hitting a wall at head height while riding an actor advances that actor's
                    // pathIndex to its next waypoint, when its pathDirection is -1.
                    if (activeEnemy != -1 && codes[3 * lane + 2] == 1 && codes[3 * lane + 1] != 1
                            && sprites[activeEnemy].pathDirection() == -1) {
                        sprites[activeEnemy].pathIndex = (byte) ((sprites[activeEnemy].pathIndex + 1)
                                % (sprites[activeEnemy].path.length >> 1));
                    }
                }
                byte groundType = getTileCode();
                // With nothing under the feet, the player falls unless tryClimb finds ground one
                // tile lower. A fall from rest starts at speed 0 with gravity 3.
                if (state != 4 && state != 3 && groundType == 0) {
                    if (tryClimb() == 0) {
                        state = 2;
                        if (gravity == 0) {
                            jumpSpeed = 0;
                            gravity = 3;
                            return;
                        }
                    }
                } else {
                    if (groundType == 5) {
                        state = 6;
                        jumpSpeed = 15;
                        gravity = 3;
                        return;
                    }
                    // Ground class 3, and class 4 unless facing down, puts the player in state 1
                    // on the grid.
                    if (groundType == 3 || groundType == 4 && facing != 3) {
                        activeEnemy = -1;
                        state = 1;
                        playerPos[1] = playerPos[1] / 12 * 12;
                        return;
                    }
                    // Solid ground ends any fall or ride, re-enables climbing and clears the
                    // riding speed.
                    if (groundType == 1) {
                        activeEnemy = -1;
                        if (state != 1) {
                            state = 0;
                        }
                        playerPos[1] = playerPos[1] / 12 * 12;
                        jumpSpeed = 0;
                        gravity = 0;
                        canClimb = true;
                        bulletSpeed = 0;
                    }
                }
                return;
            }
            // While climbing on a class 4 tile: sideways movement walks or falls depending on
            // canClimb; vertical movement picks state 3 for the left column and 4 for the others.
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
                // Leaving the climbable tiles ends the climb, stepping off on the aimMode side.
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

    /**
     * Tests the element list against the player's movement this tick. A removal shifts the later
     * entries down, so index advances only when the entry stays.
     */
    private static void updateTriggers() {
        if (state == 6) // If in death animation
            return;

        int oldRow2 = 0;
        int oldCol2 = 0;
        int newRow2 = 0;
        int index = 0;
        while (index < elementCount) {
            byte type = (byte) ((elementData[3 * index + 2] & 0xF8) >> 3 & 0x1F);
            byte target = (byte) (elementData[3 * index + 2] >> 8 & 0xFF);

            if (type == 0 && switchArmed && target > wokenGroup) {

                // Bit 1 picks the axis (0 x, 1 y) and bit 0 the direction. axisFlags 2 fires when
                // y passes below the trigger's y; 3 fires when it passes back above.
                byte axisFlags = (byte) (elementData[3 * index + 2] & 0x3);
                switchArmed = false;
                boolean drawRightArrow;

                if (axisFlags % 2 == 0) {
                    drawRightArrow = playerPos[axisFlags / 2] > elementData[3 * index + axisFlags / 2] && lastPlayerPos[axisFlags / 2] <= elementData[3 * index + axisFlags / 2];
                } else {
                    drawRightArrow = playerPos[axisFlags / 2] <= elementData[3 * index + axisFlags / 2] && lastPlayerPos[axisFlags / 2] > elementData[3 * index + axisFlags / 2];
                }

                if (drawRightArrow) {
                    for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
                        if (sprites[spriteIndex] != null && sprites[spriteIndex].mode == target) {
                            // Wakes every actor whose mode equals the group by calling
                            // resetCooldown.
                            sprites[spriteIndex].resetCooldown();
                        }
                    }
                    // The index is not advanced. The same trigger is tested again with the flag
                    // now cleared, falls to the last branch and moves on. Raising wokenGroup stops
                    // any trigger whose target is at or below it from firing later.
                    wokenGroup = target;
                } else {
                    index++;
                }


            } else if (type == 3) {

                // Picks up the item when its point lies inside the player's hit box.
                int[] hitBox = getHitBox();
                boolean collision = elementData[index * 3] >= hitBox[0] && elementData[index * 3] <= hitBox[2] && elementData[index * 3 + 1] >= hitBox[1] && elementData[index * 3 + 1] <= hitBox[3];

                if (collision) {
                    // Item values: 0 and 1 give 500 points, 2 gives 1000 and a coin, 3 and 4 give
                    // weapon levels 1 and 2 for ten ticks, 5 gives energy for twenty ticks, and 6
                    // gives an extra life.
                    byte value = (byte) (elementData[index * 3 + 2] & 0b111);
                    if (value == 5) {
                        energyTimer = 20;
                    }
                    if (value <= 2) {
                        score += 500 * (value / 2 + 1);
                        if (value == 2) {
                            coins++;
                        }
                        if (coins == 20) {
                            coins = 0;
                            lives++;
                        }
                    } else if (value <= 4) {
                        weaponTimer = 10;
                        weaponLevel = (byte) (value - 2);
                    } else if (value == 6) {
                        lives++;
                    }
                    // Removing the entry pulls the next one into index, and that entry is tested
                    // next.
                    for (int j = index; j < elementCount - 1; j++) {
                        elementData[j * 3] = elementData[(j + 1) * 3];
                        elementData[j * 3 + 1] = elementData[(j + 1) * 3 + 1];
                        elementData[j * 3 + 2] = elementData[(j + 1) * 3 + 2];
                    }
                    elementCount--;
                } else {
                    index++;
                }


            } else if (type == 1 && triggerArmed) {

                boolean crossed;
                triggerArmed = false;
                if ((elementData[index * 3 + 2] & 1) % 2 == 0) {
                    // Checkpoint line: fires when x passes the trigger going right (flag 0) or
                    // left (flag 1), within 168 pixels vertically.
                    crossed = playerPos[0] > elementData[index * 3] && lastPlayerPos[0] <= elementData[index * 3] && abs(playerPos[1] - elementData[index * 3 + 1]) <= 168;
                } else {
                    crossed = playerPos[0] <= elementData[index * 3] && lastPlayerPos[0] > elementData[index * 3] && abs(playerPos[1] - elementData[index * 3 + 1]) <= 168;
                }
                if (crossed) {
                    // Saves the current progress first, then moves the spawn, facing and camera to
                    // this checkpoint for the next life.
                    checkpointGroup = wokenGroup;
                    checkpointMarker = (byte) ((elementData[index * 3 + 2] & 65280) >> 8);
                    storeGameState();
                    jumpFactor = 2 << (elementData[index * 3 + 2] & 1);
                    respawnPos[0] = elementData[index * 3];
                    respawnPos[1] = elementData[index * 3 + 1];
                    facingDir = (byte) (2 - (elementData[index * 3 + 2] & 1));
                    checkpointCamera[0] = cameraPos[0];
                    checkpointCamera[1] = cameraPos[1];
                    // Marker 8 switches to song 5, the same song loadLevel plays when resuming
                    // there.
                    if (checkpointMarker == 8) {
                        playSong(5, 0);
                    }
                    for (int j = index; j < elementCount - 1; j++) {
                        elementData[j * 3] = elementData[(j + 1) * 3];
                        elementData[j * 3 + 1] = elementData[(j + 1) * 3 + 1];
                        elementData[j * 3 + 2] = elementData[(j + 1) * 3 + 2];
                    }
                    elementCount--;
                } else {
                    index++;
                }


            } else if ((type == 4 || type == 5) && triggerArmed) {

                boolean crossed;
                triggerArmed = false;
                if (type == 4) {
                    // Type 4 fires when y passes above the trigger (moving up), type 5 when it
                    // passes below, within 176 pixels horizontally.
                    crossed = playerPos[1] < elementData[index * 3 + 1] && lastPlayerPos[1] >= elementData[index * 3 + 1] && abs(playerPos[0] - elementData[index * 3]) <= 176;
                } else {
                    crossed = playerPos[1] > elementData[index * 3 + 1] && lastPlayerPos[1] <= elementData[index * 3 + 1] && abs(playerPos[0] - elementData[index * 3]) <= 176;
                }
                if (crossed) {
                    checkpointGroup = wokenGroup;
                    checkpointMarker = (byte) ((elementData[index * 3 + 2] & 65280) >> 8);
                    storeGameState();
                    jumpFactor = 2 << (elementData[index * 3 + 2] & 1);
                    respawnPos[0] = elementData[index * 3];
                    respawnPos[1] = elementData[index * 3 + 1];
                    // facingDir is 2 for jumpFactor 2 and 1 for jumpFactor 4.
                    facingDir = (byte) (4 / jumpFactor);
                    checkpointCamera[0] = cameraPos[0];
                    checkpointCamera[1] = cameraPos[1];
                    for (int j = index; j < elementCount - 1; j++) {
                        elementData[j * 3] = elementData[(j + 1) * 3];
                        elementData[j * 3 + 1] = elementData[(j + 1) * 3 + 1];
                        elementData[j * 3 + 2] = elementData[(j + 1) * 3 + 2];
                    }
                    elementCount--;
                } else {
                    index++;
                }


            } else if (type == 2) {

                boolean crossed;
                // Aim trigger: crossing it sets aimMode to 1 or 2. It is never removed, so it can
                // fire again.
                byte side = (byte) ((elementData[index * 3 + 2] & 1) % 2);
                if (side == 1) {
                    crossed = playerPos[0] >= elementData[index * 3] && lastPlayerPos[0] <= elementData[index * 3] && abs(playerPos[1] - elementData[index * 3 + 1]) <= 168;
                } else {
                    crossed = playerPos[0] <= elementData[index * 3] && lastPlayerPos[0] >= elementData[index * 3] && abs(playerPos[1] - elementData[index * 3 + 1]) <= 168;
                }
                if (crossed) {
                    aimMode = (byte) (2 - side);
                }
                index++;


            } else if (type == 6) {

                boolean crossed;
                if ((elementData[index * 3 + 2] & 1) % 2 == 0) {
                    // The player must be at or above the trigger's y, and only while bossPhase is -1.
                    crossed = playerPos[0] > elementData[index * 3] && lastPlayerPos[0] <= elementData[index * 3] && playerPos[1] <= elementData[index * 3 + 1] && bossPhase == -1;
                } else {
                    crossed = playerPos[0] <= elementData[index * 3] && lastPlayerPos[0] > elementData[index * 3] && playerPos[1] <= elementData[index * 3 + 1] && bossPhase == -1;
                }
                if (crossed) {
                    // The enemy sprite set is freed when the boss fight starts.
                    unloadSpriteSet(5);
                    System.gc();
                    // The trigger is kept. On the re-test bossPhase is no longer -1, so the loop
                    // moves past it.
                    bossPhase = 0;
                    phaseTimer = 10;
                    patrolMode = 0;
                    bossPos[0] = bossOrigin[0] = cameraPos[0] + 144;
                    bossPos[1] = bossOrigin[1] = cameraPos[1] + 96;
                    // Health is 10 + 5 * (level + 1): 15 on the first level, 35 on the fifth.
                    bossHealth = lastBossHealth = (byte) (10 + (chosenLevel + 1) * 5);
                    bossShotCount = 0;
                    effects = new Actor[6];
                } else {
                    index++;
                }


            } else {
                index++;
            }
        }


    }

    /**
     * Moves the camera toward the player, stops it at flagged map cells, then eases through
     * scrollTo.
     */
    private static void updateCamera() {

        // A full redraw snaps the scroll to the camera at once.
        if (redrawMap) {
            scrollX = cameraPos[0];
            scrollY = cameraPos[1];
        }
        lastCameraPos[0] = cameraPos[0];
        lastCameraPos[1] = cameraPos[1];
        // The camera stays still while the player is dying.
        if (state == 6) {
            return;
        }

        // horizontal offset of the player inside the view depends on the scroll direction
        if (jumpFactor == 2) {
            // jumpFactor 2 keeps the player near the left side of the view, 4 near the right.
            playerOffsetX = 42;
        } else if (jumpFactor == 4) {
            playerOffsetX = viewWidth - 36 - 6;
        }
        // The +12 goes with playerOffsetX. With jumpFactor 2 and the player at x 300, newX is 270.
        int newX = playerPos[0] + 12 - playerOffsetX;
        // Keeps the feet 48 pixels above the bottom of the view.
        int newY = playerPos[1] - (viewHeight - 48);
        if (newY < scrollY) {
            // Moving up, cells with both flags (192) above the view stop it, and below it when
            // moving down. Moving left stops on flag value 128, moving right on 64.
            if (probeTileFlag(newX, newY, viewWidth, scrollY - newY, 1, -1, 192)) {
                if (anchorRow < 0) {
                    newY = scrollY;
                } else {
                    // anchorRow is read as a tile index, row times columns plus column. With 20
                    // columns and anchorRow 45, the view top stops at row 3, y 144.
                    newY = (anchorRow / mapCols[chosenLevel] + 1) * 48;
                }
            }
        } else if (newY > scrollY && probeTileFlag(scrollX, scrollY + viewHeight, viewWidth, newY - scrollY, 1, 1, 192)) {
            if (anchorRow < 0) {
                newY = scrollY;
            } else {
                // The bottom of the view stops at the top of the flagged row.
                newY = (anchorRow / mapCols[chosenLevel]) * 48 - viewHeight;
            }
        }
        if (newX < scrollX) {
            if (probeTileFlag(newX, newY, scrollX - newX, viewHeight, -1, 1, 128)) {
                if (anchorColumn < 0) {
                    newX = scrollX;
                } else {
                    // Moving left, the view starts at the column after the flagged cell.
                    newX = ((anchorColumn + 1) % mapCols[chosenLevel]) * 48;
                }
            }
        } else if (newX > scrollX && probeTileFlag(scrollX + 180, scrollY, newX - scrollX, viewHeight, 1, 1, 64)) {
            if (anchorColumn < 0) {
                newX = scrollX;
            } else {
                // With 20 columns and anchorColumn 47, the view's right edge stops at column 7, x
                // 336, so x becomes 156.
                newX = (anchorColumn % mapCols[chosenLevel]) * 48 - 180;
            }
        }
        // scrollTo clamps to the map and eases, so the result may differ from newX and newY.
        scrollTo(newX, newY);
        // The stored position comes from scrollX/Y after scrollTo, not from newX/newY.
        cameraPos[0] = scrollX;
        cameraPos[1] = scrollY;

    }

    /**
     * Returns the tile code at a world pixel. Negative coordinates count as 0, and positions wrap
     * around the map size. (100, 60) reads tile 4 of its block: column 2, row 1, sub-row 1,
     * sub-column 0.
     */
    public static int tileAt(int wx, int wy) {
        int x = Math.max(0, wx);
        int y = Math.max(0, wy);
        int column = (x / 48) % mapCols[chosenLevel];
        int rowStart = ((y / 48) % mapRows[chosenLevel]) * mapCols[chosenLevel];
        int subRow = ((y % 48) / 12) * 4;
        int subColumn = (x % 48) / 12;
        byte tile;
        // each 48px block holds 4x4 tiles of 12px; the low six bits of the map entry select the block
        return tile = blockTiles[(mapTiles[rowStart + column] & 63) * 4 * 4 + subRow + subColumn];
    }

    /**
     * Applies this tick's movement for the current state. lastPlayerPos is taken first so later
     * code can compare against it.
     */
    private static void updatePlayer() {
        lastPlayerPos[0] = playerPos[0];
        lastPlayerPos[1] = playerPos[1];

        if (state == 5) { // count the remaining bonus into the score
            int pending = 0;
            if (bonusPoints > 0) {
                // Moves up to 10 bonus points per tick into the score, worth 10 each.
                byte amount = (byte) Math.min(10, bonusPoints);
                bonusPoints -= amount;
                score += 10 * amount;
            }
            return;
        }
        if (state == 6) { // dying: restart the level once the player has fallen off screen
            // The life ends once the player has fallen more than 208 pixels below the camera top.
            if (playerPos[1] - cameraPos[1] > 208) {
                // Reduced by cheatState and floored at 0. The death is counted per level and per
                // checkpointMarker before the reload.
                lives = (byte) Math.max(0, lives - cheatState);
                levelCounters[chosenLevel][checkpointMarker]++;
                sprites = null;
                elementData = null;
                showScreen(1);
                stopSong();
                loadLevel();
                return;
            }
            // jumpSpeed is the upward speed, lowered by gravity each frame and capped at
            // -12. From 7 and 3 the player moves 7, 4 and 1 up, then 2, 5, 8 and 11 down.
            playerPos[1] = Math.max(0, playerPos[1] - jumpSpeed);
            jumpSpeed = (byte) Math.max(-12, jumpSpeed - gravity);
            return;
        }
        if (state == 2) {
            // Airborne: riding speed carries on, y follows jumpSpeed within the map, and jumpSpeed
            // falls by gravity to no less than -12.
            playerPos[0] += bulletSpeed;
            playerPos[1] = Math.max(0, Math.min(mapRows[chosenLevel] * 48, playerPos[1] - jumpSpeed));
            jumpSpeed = (byte) Math.max(-12, jumpSpeed - gravity);
            jumpHeld = false;
            if (moveDirection == 1) {
                playerPos[0] = Math.max(0, playerPos[0] - 4);
            } else if (moveDirection == 2) {
                playerPos[0] = Math.min(mapCols[chosenLevel] * 48 - getFrameWidth(1, 0), playerPos[0] + 4);
            }
            if (moveInput != 0) {
                facing = moveInput;
                return;
            }
        } else {
            if (state == 0 || state == 1) {
                // Walking always steps by walkSteps[state][2] unless walkOffset is negative.
                if (walkOffset > 0) {
                    walkOffset = 0;
                }
                if (moveInput == 0) {
                    walkOffset = 0;
                    walkStep = 0;
                } else if (moveInput == 1) {
                    if (walkStep == 0) {
                        walkStep = -1;
                    }
                    // In state 0 with walkOffset 0, the step is walkSteps[0][2], which is 4
                    // pixels.
                    playerPos[0] = Math.max(0, playerPos[0] - walkSteps[state][walkOffset + 2]);
                } else if (moveInput == 2) {
                    if (walkStep == 0) {
                        walkStep = -1;
                    }
                    playerPos[0] = Math.min(mapCols[chosenLevel] * 48 - getFrameWidth(1, 0), playerPos[0] + walkSteps[state][walkOffset + 2]);
                }
                if (moveInput != 0) {
                    facing = moveInput;
                }
                moveInput = 0;
                return;
            }
            // Climbing moves 9 pixels per tick: up for 4, down for 3.
            if (state == 4 || state == 3) {
                if (moveInput == 0) {
                    walkOffset = 0;
                    walkStep = 0;
                } else if (moveInput == 4) {
                    playerPos[1] = Math.max(0, playerPos[1] - 9);
                    if (walkStep == 0) {
                        walkStep = 1;
                    }
                } else if (moveInput == 3) {
                    playerPos[1] = Math.min(mapRows[chosenLevel] * 48, playerPos[1] + 9);
                    if (walkStep == 0) {
                        walkStep = 1;
                    }
                }
                if (moveInput != 0) {
                    facing = moveInput;
                }
                moveInput = 0;
            }
        }
    }

    /**
     * Applies contacts between the player and the actors in drawOrder. checkEntityOverlap returns
     * bits for the player's edges inside the actor (1 top, 2 left, 4 bottom, 8 right), or 16 when
     * a part was knocked off.
     */
    private static void checkEntityCollisions() {

        if (state == 6) return;

        // Sprites are visited in the order held by drawOrder.
        for (int sortedIndex = 0; sortedIndex < sortedCount; sortedIndex++) {
            int spriteIndex = drawOrder[sortedIndex];
            if (sprites[spriteIndex] == null)
                continue;

            byte jCoord = checkEntityOverlap(spriteIndex);
            if (jCoord == 0) { // if not in contact
                if (grabbedIndex == spriteIndex) {
                    grabbedIndex = 0;
                    climbing = true;
                }

            } else if (sprites[spriteIndex].kind < 12) {    // normal enemies
                // Landing on an enemy from the air, or touching it with energy, damages the enemy
                // and bounces the player at speed 15.
                if ((state == 2 && (jCoord & 4) == 4)
                        || (jCoord != 16 && energyTimer > 0)
                ) {
                    energyTimer = (byte) Math.max(0, energyTimer - 1);
                    sprites[spriteIndex].health--;
                    jumpSpeed = 15;
                } else if (jCoord == 16 && energyTimer > 0) {
                    energyTimer = (byte) Math.max(0, energyTimer - 1);
                } else if (jCoord != 0) {
                    // Any other contact with an ordinary enemy kills the player.
                    state = 6;
                    jumpSpeed = 7;
                    gravity = 3;
                }
            } else if (sprites[spriteIndex].kind == 12) {
                // Kind 12 kills on contact while it has health. After that, only touching one of
                // its parts kills.
                if (jCoord != 0 && sprites[spriteIndex].health > 0
                        || (jCoord == 16 && sprites[spriteIndex].health <= 0)) {
                    state = 6;
                    jumpSpeed = 7;
                    gravity = 3;
                }

            } else if ((sprites[spriteIndex].kind == 17 && sprites[spriteIndex].counter == 0) || sprites[spriteIndex].kind == 18 || (sprites[spriteIndex].kind == 19 && energyTimer == 0)) {   // deadly on any contact
                if (jCoord != 0) {
                    state = 6;
                    jumpSpeed = 7;
                    gravity = 3;
                }
            } else if (sprites[spriteIndex].kind > 15 && activeEnemy != spriteIndex) {

                // Kind 16 is grabbed from the side it faces. The first grab holds on and sets its
                // cooldown; the next grab launches the player upward at speed 36.
                if (sprites[spriteIndex].kind == 16) { // grabbable sprite

                    moveDirection = 0;
                    int barX = sprites[spriteIndex].position[0] + getFrameWidth(5, enemyFrameIds[16]) / 2;
                    int playerX = playerPos[0] + getFrameWidth(1, playerBodyFrame) / 2;
                    boolean canGrab = (grabbedIndex == 0 || grabbedIndex == spriteIndex)
                            && ((sprites[spriteIndex].facing == 0 && playerX > barX)
                            || (sprites[spriteIndex].facing == 1 && playerX < barX));
                    if (canGrab && sprites[spriteIndex].cooldown == 0) {
                        grabbedIndex = (byte) spriteIndex;
                        climbing = !climbing;
                        if (!climbing) {
                            sprites[spriteIndex].cooldown = 1;
                        } else {
                            state = 2;
                            jumpSpeed = 36;
                            gravity = 3;
                        }
                    } else if (!canGrab) {
                        grabbedIndex = 0;
                        climbing = true;
                    }
                }
            } else {
                // The remaining kinds act as platforms. Standing on one puts the player on its top
                // and carries the player along its path; kind 15 also centres the player and sets
                // riding speed 12.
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
                    jumpSpeed = 0;
                    gravity = 0;

                    playerPos[1] = sprites[spriteIndex].position[1] - getFrameHeight(5, enemyFrameIds[sprites[spriteIndex].kind]);
                    if (sprites[spriteIndex].kind == 15 && bulletSpeed == 0) {    // center the player on the sprite
                        playerPos[0] = sprites[spriteIndex].position[0] + (getFrameWidth(5, enemyFrameIds[15]) >> 1) - (getFrameWidth(1, playerBodyFrame) >> 1);
                    }

                    if (sprites[spriteIndex].atWaypoint() == 0 && activeEnemy != -1) { // carried along with the moving sprite
                        playerPos[0] += push * sprites[spriteIndex].pathDirection();
                    }
                    activeEnemy = (byte) spriteIndex;
                    if (sprites[spriteIndex].kind == 15) {
                        bulletSpeed = 12;
                        moveDirection = 0;
                    }
                }
                sprites[spriteIndex].counter = 1;
            }


        }

    }

    /**
     * In the boss fight: kills the player on touching the boss, and otherwise sets fireDirections
     * toward it. Skipped in phases 0 and 2.
     */
    private static void computeGroundCollisions() {
        fireDirections = 0;
        if (state != 6 && state != 5 && bossPhase != 0 && bossPhase != 2) {
            int[] hitbox = getHitBox();
            int hit = 0;
            int[] bossBox = new int[4];

            bossBox[0] = bossPos[0];
            bossBox[1] = bossPos[1] - getFrameHeight(4, 3);
            bossBox[2] = bossPos[0] + getFrameWidth(4, 3);
            bossBox[3] = bossPos[1];
            // test every corner of the player's hit box
            for (int i = 0; i < hitbox.length; i++) {
                // Tests each corner of the player box: i % 2 picks the left or right x and i / 2
                // the top or bottom y. Once hit is 1 it stays 1.
                hit = hit == 0 && !inRect(hitbox[(i % 2) * 2], hitbox[(i / 2) * 2 + 1], bossBox) ? 0 : 1;
            }
            if (hit != 0) {
                state = 6;
                jumpSpeed = 7;
                gravity = 3;
                return;
            }

            int playerX = playerPos[0] + (getFrameWidth(1, playerBodyFrame) >> 1);
            int playerY = playerPos[1] - (getFrameHeight(1, playerBodyFrame) >> 1);
            int spriteX = bossPos[0] + (getFrameWidth(3, 28) >> 1) - playerX;
            int spriteY = bossPos[1] - (getFrameHeight(3, 28) >> 1) - playerY;
            // Sets a horizontal bit when |dy| <= 2|dx| and a vertical bit when |dx| <= 2|dy|, both
            // for diagonals. dx 30, dy -20 gives right and up, 2 | 8 = 10.
            if (abs(spriteY) <= abs(spriteX) << 1) {
                if (spriteX <= 0) {
                    fireDirections |= 1;
                } else if (spriteX >= 0) {
                    fireDirections |= 2;
                }
            }
            if (abs(spriteX) <= abs(spriteY) << 1 && state != 2) {
                if (spriteY <= 0) {
                    fireDirections |= 8;
                } else {
                    fireDirections |= 4;
                }
            }
            // No aiming at the boss when it is behind the player.
            if (((fireDirections & 1) == 1 && facing == 2) || ((fireDirections & 2) == 2 && facing == 1)) {
                fireDirections = 0;
            }
            return;
        }

    }

    /**
     * Handles boss shots: removes those off screen, applies contacts, and aims fireDirections at
     * the nearest shot ahead of the player within a squared distance of 60624, about 246 pixels.
     */
    private static void computeProjectileCollisions() {
        if (state == 6 || state == 5 || bossHealth <= 0) {
            return;
        }
        int proj = -1;

        int distanceMax = 60624;

        int playerX = playerPos[0] + (getFrameWidth(1, playerBodyFrame) >> 1); // Center X
        int playerY = playerPos[1] - (getFrameHeight(1, playerBodyFrame) >> 1); // Center Y
        for (int i = 0; i < effects.length; i++) {

            if (effects[i] != null && (effects[i].position[1] - cameraPos[1] > 208 || effects[i].position[1] - cameraPos[1] < 0)) { // remove projectiles that left the view
                bossShotCount--;
                effects[i] = null;
            }

            if (effects[i] != null && effects[i].health > 0) {
                byte jCoord = touchSides(i);

                // Landing on a shot from the air damages it; any other touch kills the player.
                if (state == 2 && (jCoord & 4) == 4) {
                    effects[i].health = (byte) Math.max(0, effects[i].health - 1);
                    jumpSpeed = 15;
                } else if (jCoord != 0) { // If touching the object
                    state = 6;
                    jumpSpeed = 7;
                    gravity = 3;
                }
                if (!((facing == 2 && effects[i].getCenterX() >= playerX) || (facing == 1 && effects[i].getCenterX() <= playerX))) { // Ignore objects behind the player
                    continue;
                }
                int distance = (effects[i].getCenterX() - playerX) * (effects[i].getCenterX() - playerX) + (effects[i].getCenterY() - playerY) * (effects[i].getCenterY() - playerY); // squared distance

                if (distance < distanceMax) {
                    proj = i;
                    distanceMax = distance;
                }
            }
        }
        if (proj != -1) {
            int playerDistanceX = effects[proj].getCenterX() - playerX;
            int playerDistanceY = effects[proj].getCenterY() - playerY;
            if (abs(playerDistanceY) <= abs(playerDistanceX) << 1) {
                if (playerDistanceX <= 0) {
                    fireDirections |= 1;
                } else {
                    fireDirections |= 2;
                }
            }
            if (abs(playerDistanceX) <= abs(playerDistanceY) << 1 && state != 2) {
                if (playerDistanceY <= 0) {
                    fireDirections |= 8;
                } else {
                    fireDirections |= 4;
                }
            }
            // Aiming straight down on its own is dropped.
            if (fireDirections == 4) {
                fireDirections = 0;
            }
        }
    }

    /**
     * Returns 0 for no contact, 16 when a part of the actor was removed, 4 for the ridden actor
     * overlapping horizontally, or the edge bits from the clipped box.
     */
    private static byte checkEntityOverlap(int i) {
        if (sprites[i] == null || sprites[i].cooldown < 0) {
            return 0;
        }
        int[] spriteBox = sprites[i].getBounds();
        int[] hitBox = getHitBox();
        int[] box = getHitBox();

        byte overlapFlag = 0;

        // Parts are x, y points. The first live part inside the player's box is removed.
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
            // A player whose bottom and both sides lie inside the actor, with the top above it,
            // gets 2 + 4 + 8 = 14.
            if (hitBox[x] == box[x]) {
                overlapFlag += 1 << 2 * (x / 2) + (1 + x) % 2;
            }
        }

        return overlapFlag;
    }

    /**
     * Each tick: drops the ride when the player has left the ridden actor, updates actors inside a
     * 540 x 504 area centred on the view, fills drawOrder, aims at the nearest live enemy ahead,
     * and removes dead actors.
     */
    private static void selectTarget() {
        byte nearestIndex = -1;
        int nearestDistSq = 60624;   // squared range threshold

        int pcx = playerPos[0] + (getFrameWidth(1, playerBodyFrame) >> 1);
        int pcy = playerPos[1] - (getFrameHeight(1, playerBodyFrame) >> 1);

        // Release locked-on target if it has moved too far out of alignment
        if (activeEnemy != -1) {
            // The ride ends when the feet are below the actor's y, more than twice its frame
            // height above it, or when the player's centre is farther from the actor's centre than
            // half the actor's width.
            if (playerPos[1] > sprites[activeEnemy].position[1]
                    || playerPos[1] < sprites[activeEnemy].position[1] - (enemyFrameSizes[(enemyFrameIds[sprites[activeEnemy].kind] << 1) + 1] << 1)
                    || abs(pcx - sprites[activeEnemy].getCenterX())
                    > abs(sprites[activeEnemy].getCenterX() - sprites[activeEnemy].position[0]))
                activeEnemy = -1;
        }

        int mapR = 0, mapB = 0;

        int lockL = scrollX + viewWidth / 2 - 270;

        int lockU = scrollY + viewHeight / 2 - 252;
        int lockR = lockL + 540;
        int lockD = lockU + 504;
        sortedCount = 0;
        drawOrder = new int[spriteCount];

        for (byte i = 0; i < spriteCount; i++) {
            if (sprites[i] == null) continue;
            short ex;
            short ey;
            // Actors with active parts stay active even outside the area.
            boolean onScreen = sprites[i].activeParts != 0
                    || (ex = sprites[i].position[0]) >= lockL
                        && ex <= lockR
                        && (ey = sprites[i].position[1]) >= lockU
                        && ey <= lockD;
            if (!onScreen) continue;

            drawOrder[sortedCount++] = i;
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
                    && sprites[i].position[1] - cameraPos[1] > 208) {
                // Dead ordinary enemies are dropped once they are 208 pixels below the camera top;
                // kind 12 is dropped once all its parts are gone.
                sprites[i] = null;
            } else if (sprites[i].kind == 12
                    && sprites[i].health <= 0
                    && sprites[i].activeParts == 0) {
                sprites[i] = null;
            }
        }

        // ── Update firing-direction flags based on the nearest target ────────
        fireDirections = 0;
        if (nearestIndex == -1) return;

        int dx = sprites[nearestIndex].getCenterX() - pcx;
        int dy = sprites[nearestIndex].getCenterY() - pcy;

        // Same direction rule as computeGroundCollisions. The vertical bit is skipped while
        // airborne unless the player is riding.
        if (abs(dy) <= abs(dx) << 1) {
            if (dx <= 0) fireDirections |= 1;
            else         fireDirections |= 2;
        }
        if (abs(dx) <= abs(dy) << 1 && (state != 2 || activeEnemy != -1)) {
            if (dy <= 0) fireDirections |= 8;
            else         fireDirections |= 4;
        }

        // Downward fire only in state 4 or over tile code 3
        if (fireDirections == 4 && state != 4 && getTileCode() != 3)
            fireDirections = 0;

        // Cancels the aim if a solid tile lies between the player and the target.
        byte code = probeMove((byte) fireDirections, pcx, pcy, (byte) nearestIndex);
        if (code == -1) fireDirections = 0;
    }

    /**
     * Animates dropped items. While bit 15 is set, the item falls 6 pixels per tick until a tile
     * supports it, and its phase in bits 12 to 14 rises on two-second ticks; at phase 7 the item
     * is removed.
     */
    private static void advanceEntities() {
        int sx = 0, sy = 0;
        for (int i = 0; i < elementCount; i++) {
            if (((elementData[3 * i + 2] >> 3) & 31) != 3)
                continue;

            byte facingFlag = (byte) ((elementData[3 * i + 2] >> 15) & 1);
            byte framePhase = (byte) ((elementData[3 * i + 2] >> 12) & 7);

            if (facingFlag == 1) {
                byte tileL = tileTypes[chosenLevel][tileAt(elementData[3 * i] - 6, elementData[3 * i + 1] + 6) & 63];
                byte tileR = tileTypes[chosenLevel][tileAt(elementData[3 * i] + 6, elementData[3 * i + 1] + 6) & 63];
                // Land on the tile row when either corner of the footprint is supported
                if (tileL != 0 && tileL != 2 || tileR != 0 && tileR != 2) {
                    // Lands on the tile row, raised by half the item's frame height.
                    elementData[3 * i + 1] = (short) ((elementData[3 * i + 1] + 6) / 12 * 12
                            - (itemFrameSizes[(itemFrameIds[elementData[3 * i + 2] & 7] << 1) + 1] >> 1));
                } else {
                    elementData[3 * i + 1] += 6;
                }
                if (twoSecondTick) framePhase++;
            }
            // Remove when the animation completes
            if (framePhase == 7) {
                // Shifting later entries down keeps the items in order, and elementCount stays
                // the live count.
                for (int j = i; j < elementCount - 1; j++) {
                    elementData[3 * j]     = elementData[3 * (j + 1)];
                    elementData[3 * j + 1] = elementData[3 * (j + 1) + 1];
                    elementData[3 * j + 2] = elementData[3 * (j + 1) + 2];
                }
                elementCount--;
                i--;
            } else {
                // 36863 is 0x8FFF, which clears bits 12 to 14 before the new phase is stored.
                elementData[3 * i + 2] = (short) ((elementData[3 * i + 2] & 36863) | (framePhase << 12));
            }
        }
    }

    /**
     * Moves the boss by one tick. Hovering follows the sine table; patrolling steps toward the
     * current waypoint.
     */
    private static void moveBoss() {
        if (patrolMode == 0) {
            // hover around the origin
            bossPos[0] = bossOrigin[0] + (sineTable[40 - phaseTimer] * 12 >> 14);
            // The y index doubles, so there are two vertical swings per horizontal one. Entries
            // are scaled by 1 << 14, so the swing is 12 pixels each way.
            bossPos[1] = bossOrigin[1] + (sineTable[((40 - phaseTimer) << 1) % 40] * 12 >> 14);
            return;
        }
        int moved = 0;
        int dx;
        // Each axis steps by patrolSpeed until within one step, then snaps to the waypoint. When
        // neither axis moved, the next waypoint is chosen.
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
            patrolIndex = (byte) ((patrolIndex + 1) % (patrolPath.length >> 1));
        }
    }

    /**
     * Chooses where the boss reappears: a random spot in view from chosenLevel 2 on, a fixed spot
     * before that. On even rolls, chosenLevel 1, 3 and 4 switch to a patrol path.
     */
    private static void placeBoss() {
        if (chosenLevel >= 2) {
            int farX = playerPos[0] + bodyFrameSizes[playerBodyFrame << 1];
            // pick a spot that does not overlap the player horizontally
            do {
                // The roll repeats while the span from bossPos[0] to bossPos[0] + itemFrameSizes[56]
                // covers the player's x or farX.
                bossPos[0] = bossOrigin[0] = randomBelow(144) + cameraPos[0];
            } while (bossPos[0] + itemFrameSizes[56] >= playerPos[0] && bossPos[0] <= playerPos[0]
                    || bossPos[0] + itemFrameSizes[56] >= farX && bossPos[0] <= farX);
            // y is 48 to 71 pixels below the camera top.
            bossPos[1] = bossOrigin[1] = 48 + randomBelow(24) + cameraPos[1];
        } else {
            bossPos[0] = bossOrigin[0] = cameraPos[0] + 144;
            bossPos[1] = bossOrigin[1] = cameraPos[1] + 96;
        }
        byte roll = (byte) randomBelow(100);
        patrolMode = 0;
        if (roll % 2 == 0) {
            if (chosenLevel == 1) {
                patrolMode = 1;
                patrolPath = new int[8];
                // Four waypoints forming a 48 x 48 rectangle, walked in order from a random
                // corner.
                patrolPath[0] = patrolPath[6] = cameraPos[0] + 144;
                patrolPath[2] = patrolPath[4] = cameraPos[0] + 96;
                patrolPath[1] = patrolPath[3] = cameraPos[1] + 48;
                patrolPath[5] = patrolPath[7] = cameraPos[1] + 96;
                patrolIndex = (byte) randomBelow(4);
                bossPos[0] = patrolPath[patrolIndex << 1];
                bossPos[1] = patrolPath[(patrolIndex << 1) + 1];
                patrolIndex = (byte) ((patrolIndex + 1) % 4);
                patrolSpeed = 2;
                return;
            }
            if (chosenLevel == 3) {
                patrolMode = 1;
                patrolPath = new int[6];
                patrolPath[0] = cameraPos[0] + 144;
                patrolPath[2] = cameraPos[0] + 48;
                patrolPath[4] = cameraPos[0] + 96;
                patrolPath[1] = patrolPath[3] = cameraPos[1] + 48 + 24;
                patrolPath[5] = cameraPos[1] + 96;
                patrolIndex = (byte) randomBelow(3);
                bossPos[0] = patrolPath[patrolIndex << 1];
                bossPos[1] = patrolPath[(patrolIndex << 1) + 1];
                patrolIndex = (byte) ((patrolIndex + 1) % 3);
                patrolSpeed = 2;
                return;
            }
            if (chosenLevel == 4) {
                patrolMode = 1;
                patrolPath = new int[4];
                patrolPath[0] = cameraPos[0] + 144;
                patrolPath[2] = cameraPos[0] + 48;
                patrolPath[1] = patrolPath[3] = cameraPos[1] + 96;
                // Two waypoints 96 pixels apart at speed 12, starting on the first and heading for
                // the second.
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
            int[] player = getHitBox();
            int[] overlap = getHitBox();
            byte sides = 0;
            if (box[0] <= player[2] && box[1] <= player[3] && box[2] >= player[0] && box[3] >= player[1]) {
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
                        sides += 1 << 2 * (n / 2) + (1 + n) % 2;
                    }
                }
                return sides;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Runs the boss phases: 0 appears for 10 ticks, 1 moves for up to 40, 3 fires a volley, 2
     * vanishes for 10 and reappears elsewhere, 4 falls after defeat.
     */
    private static void updateBoss() {
        if (bossPhase == -1) {
            return;
        }
        // defeated: fall off the screen
        if (bossPhase == 4) {
            // Falls a little faster each tick.
            bossPos[1] += patrolSpeed;
            patrolSpeed++;
            return;
        }
        computeGroundCollisions();
        computeProjectileCollisions();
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
            // Phase 2 keeps lastBossHealth equal to bossHealth, so the 5-damage test in phase 1 counts
            // only hits taken since the boss last reappeared.
            lastBossHealth = bossHealth;
            if (phaseTimer == 0) {
                phaseTimer = 10;
                bossPhase = 0;
                placeBoss();
            }
            return;
        }
        if (bossPhase == 1) {
            moveBoss();
            phaseTimer--;
            // Halfway through phase 1 the boss fires a volley, then returns to phase 1.
            if (phaseTimer == 20) {
                fireTimer = bossFireDelays[chosenLevel];
                bossPhase = 3;
            } else if (bossHealth <= 0) {
                // At 0 health the victory song plays, the tally starts and the boss falls.
                playSong(3, 1);
                markStartTime();
                bossPhase = 4;
                state = 5;
                patrolSpeed = 4;
            } else if (phaseTimer == 0 || bossHealth <= lastBossHealth - 5) {
                bossPhase = 3;
                fireTimer = bossFireDelays[chosenLevel];
                phaseTimer = 0;
            }
        }
        if (bossPhase == 3) {
            fireTimer--;
            // fireTimer counts down from the level's delay, and a shot is added on even values. A
            // delay of 4 fires at 2 and at 0.
            if (fireTimer % 2 == 0) {
                int slot = 0;
                short[] shotPos = new short[2];
                shotPos[0] = (short) (bossPos[0] + 6);
                shotPos[1] = (short) (bossPos[1] - getFrameHeight(4, 3) + 17);
                for (; slot < effects.length && effects[slot] != null; slot++) {}
                if (slot < effects.length) {
                    bossShotCount++;
                    effects[slot] = new Actor((byte) 11, shotPos, null, (byte) 0);
                    effects[slot].spriteSet = 4;
                }
            }
            // At the end of a volley the boss goes back to phase 1, or vanishes if phase 1 has
            // already run out.
            if (fireTimer == 0 || bossShotCount == bossShotLimits[chosenLevel] || volleyDone) {
                volleyDone = true;
                fireTimer = bossFireDelays[chosenLevel];
                if (phaseTimer == 0) {
                    phaseTimer = 10;
                    bossPhase = 2;
                } else {
                    bossPhase = 1;
                }
            }
            if (bossHealth <= 0) {
                phaseTimer = 10;
                bossPhase = 2;
            }
        }
    }

    /**
     * Chooses body and head frames from the state and draws the player and the bullets. It also
     * advances the walk cycle, so it must run exactly once per frame.
     */
    private static void drawPlayer() {
        if (lives <= 0) {
            return;
        }
        int flipBody = facing == 1 ? 1 : 0;
        int flipArm = facing == 1 ? 1 : 0;
        walkOffset += walkStep;
        if (state != 0 && state != 1) {
            if (state == 2) {
                walkOffset = 0;
                walkStep = 0;
                playerBodyFrame = 3;
            } else if (state == 4) {
                if (walkOffset != 0) {
                    walkStep = (byte) -walkStep;
                }
                // Climbing alternates frames 8 and 7.
                playerBodyFrame = (byte) (7 + abs(walkOffset));
                flipBody = walkOffset == 0 && walkStep < 0 ? 1 : 0;
            } else if (state == 3) {
                playerBodyFrame = 9;
                walkOffset = 0;
                walkStep = 0;
            } else if (state == 5) {
                playerBodyFrame = 10;
                flipBody = 0;
                walkOffset = 0;
                walkStep = 0;
            } else if (state == 6) {
                playerBodyFrame = 11;
                walkOffset = 0;
                walkStep = 0;
            }
        } else {
            int baseFrame = 2;
            if (state == 1) {
                baseFrame = 6;
            }
            // walkStep starts at -1 and walkOffset runs -1, -2, -1, 0 and repeats, so ground
            // frames run base - 1, base - 2, base - 1, base.
            if (walkOffset != -1) {
                walkStep = (byte) -walkStep;
            }
            playerBodyFrame = (byte) (walkOffset + baseFrame);
        }
        if (state == 4) {
            playerHeadFrame = 1;
            flipArm = aimMode == 1 ? 1 : 0;
        } else {
            playerHeadFrame = 0;
        }
        // Aiming overrides the head frame. While the fire latch is cleared, the head points in the
        // facing direction instead.
        if (flagsToCount((byte) fireDirections) != -1) {
            playerHeadFrame = 1 + flagsToCount((byte) fireDirections);
        } else if (!backRequested) {
            playerHeadFrame = (byte) (1 + flagsToCount((byte) (1 << (facing - 1))));
        }
        // blink while the energy timer runs out
        if (energyTimer > 4 || energyTimer > 0 && currentTime % 200L < 100L) {
            playerHeadFrame = (byte) (playerHeadFrame + 7);
        }
        short sx = (short) (playerPos[0] - cameraPos[0]);
        short sy = (short) (playerPos[1] - cameraPos[1]);
        drawSprite(1, playerBodyFrame, sx, sy, flipBody == 0 ? 0 : 1, 36);
        short topY = (short) (sy - getFrameHeight(1, playerBodyFrame));
        if (playerBodyFrame <= 8) {
            short armX;
            if (flipArm != 0) {
                // When mirrored, the head is placed from the body's right edge.
                armX = (short) (sx - headOffsetsX[14 * playerBodyFrame + playerHeadFrame] + getFrameWidth(1, playerBodyFrame) - getFrameWidth(2, playerHeadFrame));
            } else {
                armX = (short) (sx + headOffsetsX[14 * playerBodyFrame + playerHeadFrame]);
            }
            short armY = (short) (topY + headOffsetsY[14 * playerBodyFrame + playerHeadFrame]);
            drawSprite(2, playerHeadFrame, armX, armY, flipArm == 0 ? 0 : 1, 20);
        }
        for (int n = 0; n < 6; n++) {
            // Level 0 bullets are always drawn. Higher levels blink unless weaponTimer is 2
            // or more.
            if (bulletActive[n] != 0 && (bulletLevel[n] == 0 || weaponTimer >= 2 || currentTime % 200L >= 100L)) {
                drawSprite(3, 2 * bulletLevel[n] + bulletTicks[n], bulletPos[2 * n] - cameraPos[0], bulletPos[2 * n + 1] - cameraPos[1], 0, 3);
            }
        }
    }

    private static void drawSprites() {
        for (int n = 0; n < sortedCount; n++) {
            if (sprites[drawOrder[n]] != null) {
                sprites[drawOrder[n]].draw();
            }
        }
    }

    /**
     * Draws the map items inside the 180 x 168 window. Coins animate through their step in bits 8
     * to 11.
     */
    private static void drawItems() {
        int frameShift = 0;
        for (int n = 0; n < elementCount; n++) {
            if ((elementData[3 * n + 2] & 0xf8) >> 3 == 3) {
                int sx = elementData[3 * n] - cameraPos[0];
                int sy = elementData[3 * n + 1] - cameraPos[1];
                if (sx >= 0 && sy >= 0 && sx < 180 && sy < 168) {
                    byte type = (byte) (elementData[3 * n + 2] & 7);
                    byte animStep = (byte) (elementData[3 * n + 2] >> 8 & 0xf);
                    // Coin steps 0 to 7 give frame shifts 0, 0, 1, 1, 2, 2, 1, 1.
                    if (type != 2 || animStep < 2) {
                        frameShift = 0;
                    } else if (animStep % 4 > 1) {
                        frameShift = 1;
                    } else if (animStep / 4 == 1) {
                        frameShift = 2;
                    }
                    byte falling = (byte) (elementData[3 * n + 2] >> 15 & 1);
                    byte framePhase = (byte) (elementData[3 * n + 2] >> 12 & 7);
                    // Dropped items blink once their phase passes 3.
                    if (falling == 0 || framePhase <= 3 || framePhase > 3 && currentTime % 200L < 100L) {
                        drawSprite(3, itemFrameIds[type] + frameShift, sx, sy, 0, 3);
                    }
                    if (type == 2) {
                        byte nextStep = (byte) ((animStep + 1) % 8);
                        elementData[3 * n + 2] = (short) (elementData[3 * n + 2] & 0xf0ff | nextStep << 8);
                    }
                }
            }
        }
    }

    /**
     * Draws the boss health marks, its body, its head and its shots.
     */
    private static void drawBoss() {
        // health counter: ones and tens
        drawSprite(4, 4, 48, 10, 0, 20);
        // Ones are drawn as a row of frame 5 and tens as a row of frame 6 below it, so 27 gives
        // seven marks and two marks.
        for (int n = 0; n < bossHealth % 10; n++) {
            drawSprite(4, 5, 64 + n * 7, 5, 0, 20);
        }
        for (int n = 0; n < bossHealth / 10; n++) {
            drawSprite(4, 6, 64 + n * 7, 13, 0, 20);
        }
        short sx = (short) (bossPos[0] - cameraPos[0]);
        short sy = (short) (bossPos[1] - cameraPos[1]);
        int bossFlip = 0;
        if (bossPhase == 4) {
            bossFlip = 2;
        }
        // The body blinks every 100 ms while appearing or vanishing.
        if (sx >= -48 && sx <= 176 && sy >= -48 && sy < 208
                && (bossPhase != 0 && bossPhase != 2 || System.currentTimeMillis() / 100L % 2L != 0L)) {
            drawSprite(4, 3, sx, sy, bossFlip, 36);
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
            drawSprite(4, headFrame, headX, headY, headFlip, 20);
        }
        for (int n = 0; n < effects.length; n++) {
            if (effects[n] != null && bossPhase != 4) {
                effects[n].draw();
            }
        }
    }

    /**
     * Appends a map item (type 3, code 24) at the given point. Kind 1 takes value 0 or 1 from the
     * clock, kind 2 value 2, and other kinds their own value.
     */
    public static void addEntity(byte kind, boolean dropped, short px, short py) {
        elementData[3 * elementCount]     = px;
        elementData[3 * elementCount + 1] = py;
        elementData[3 * elementCount + 2] = 24;   // map-item subtype
        if (kind == 1)
            elementData[3 * elementCount + 2] |= System.currentTimeMillis() % 2;
        else if (kind == 2)
            elementData[3 * elementCount + 2] |= 2;
        else
            elementData[3 * elementCount + 2] |= kind;
        if (dropped)
            elementData[3 * elementCount + 2] |= 32768;   // starts falling
        elementCount++;
    }

    /**
     * Fires one bullet in fireDirections if the latch allows it, fewer than six are out, a
     * direction is set and the player is not in state 3.
     */
    private static void fireBullet() {
        if (!backRequested || bulletCount >= 6
                || fireDirections == 0
                || state == 3)
            return;
        backRequested = (weaponLevel == 2);
        bulletCount++;
        int i = 0;
        while (i < 6 && bulletActive[i] != 0) i++;
        if (i >= 6) return;
        bulletLevel[i] = (byte) weaponLevel;
        bulletActive[i] = (byte) fireDirections;
        bulletTicks[i] = 0;
        // Shot animation: 0 horizontal, 1 down, 2 down diagonal, 3 up, 4 up diagonal; energy adds
        // 5. Up and right with energy gives 9.
        byte anim = -1;
        if ((fireDirections & 8) == 8) anim = 3;
        if ((fireDirections & 4) == 4) anim = 1;
        if ((fireDirections & 1) == 1
                || (fireDirections & 2) == 2) anim++;
        if (energyTimer > 0) anim += 5;
        short ox       = shotOffsetsX[anim];
        short oy       = (short) (shotOffsetsY[anim] - getFrameHeight(1, playerBodyFrame));
        // Body frames above 8 have no arm offsets, so frame 7 is used instead; the change remains
        // in playerBodyFrame.
        if (playerBodyFrame > 8)  playerBodyFrame = 7;
        int   shotFace = facing;
        if (state == 4 || state == 3) shotFace = (byte) aimMode;
        oy += headOffsetsY[14 * playerBodyFrame + playerHeadFrame];
        // Shots to the left, and vertical shots while facing left, start from the mirrored head
        // position.
        if ((bulletActive[i] & 1) == 1) {
            bulletPos[2 * i] = playerPos[0]
                -  ox - headOffsetsX[14 * playerBodyFrame + playerHeadFrame]
                + getFrameWidth(1, playerBodyFrame);
        }
        else if ((bulletActive[i] == 8
            || bulletActive[i] == 4) && shotFace == 1) {
            bulletPos[2 * i] = playerPos[0]
                - ox - headOffsetsX[14 * playerBodyFrame + playerHeadFrame]
                + getFrameWidth(1, playerBodyFrame);
        }
        else {
            bulletPos[2 * i] = playerPos[0] + ox + headOffsetsX[14 * playerBodyFrame + playerHeadFrame];
        }
        bulletPos[2 * i + 1] = playerPos[1] + oy;
    }

    /**
     * Moves each bullet 12 pixels per tick in its directions, plus the riding speed horizontally.
     * A bullet ends on a solid tile, at the end of its range or off screen, and then hits are
     * tested.
     */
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
            // Level 2 bullets count 1, 2, 3 and end at 3.
            if (bulletLevel[i] != 2) bulletTicks[i] = (byte) (bulletTicks[i] % 2);
            byte tile;
            if ((tile = tileTypes[chosenLevel][tileAt(bulletPos[2 * i], bulletPos[2 * i + 1]) & 63]) == 1 || bulletTicks[i] == 3
            ) {
                bulletActive[i] = 0;
                bulletCount--;
            } else if (bulletPos[2 * i] - cameraPos[0]       < 0
                || bulletPos[2 * i] - cameraPos[0]     > 176
                || bulletPos[2 * i + 1] - cameraPos[1] < 0
                || bulletPos[2 * i + 1] - cameraPos[1] > 208) {
                bulletActive[i] = 0;
                bulletCount--;
            }
            // ── Hit detection against enemies / boss ───────────────────────
            // A bullet that ended above, or on its first hit, touches nothing more.
            if (bulletActive[i] == 0)
                continue;
            if (bossPhase == -1) {
                // Standard enemies
                for (int j = 0; j < spriteCount && bulletActive[i] != 0; j++) {
                    if (sprites[j] == null ||
                            sprites[j].cooldown != 0) continue;
                    if (inRect(bulletPos[2 * i], bulletPos[2 * i + 1], sprites[j].getBounds())) {
                        // Damage is 1 << level, and a bullet ends on its first hit.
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
                // The boss takes damage only while moving (phase 1) or firing (phase 3).
                if (inRect(bulletPos[2 * i], bulletPos[2 * i + 1], bossBox)
                        && (bossPhase == 1 || bossPhase == 3)) {
                    bossHealth = (byte) Math.max(0, bossHealth - (1 << bulletLevel[i]));
                    bulletActive[i] = 0;
                    bulletCount--;
                }
                for (int j = 0; j < effects.length && bulletActive[i] != 0; j++) {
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
        do {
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

            tile = tileTypes[chosenLevel][tileAt(x, y) & 0x3f];
            if (tile == 1) {
                int dist = (x - startX) * (x - startX) + (y - startY) * (y - startY);
                if (dist <= targetDist) {
                    return -1;
                }
                return index;
            }
        } while (x - cameraPos[0] >= 0 && x - cameraPos[0] <= 176
                && y - cameraPos[1] >= 0 && y - cameraPos[1] <= 208);
        // The path to the screen edge is clear.
        return index;
    }

    /**
     * Switches screens. 127 picks the next one in the chain (splash to loading, loading to menus,
     * menus to intro, game over to menus); any other value is used as given. It then loads what
     * the new screen needs.
     */
    private static void updateScreen(int screen) {
        System.gc();
        animTick = 0;
        keyCode = 0;
        if (screen != 127) {
            currentScreen = screen;
        } else if (currentScreen == 6) {
            currentScreen = 2;
        } else if (currentScreen == 2) {
            currentScreen = 1;
            // A languagePicked of 0 means no language has been picked yet, only guessed from the
            // locale by detectLanguage. Menu 3 builds its carousel from the available languages.
            nextMenu = languagePicked == 0 ? 3 : 0;
        } else if (currentScreen == 1) {
            menuBackground = null;
            currentScreen = 3;
        } else if (currentScreen == 5) {
            currentScreen = 1;
            nextMenu = 0;
        }

        if (currentScreen == 6) {
            iconImages = new Image[7];
            iconImages[1] = loadImage("/topgam");
            iconImages[2] = loadImage("/presents");
            iconImages[3] = loadImage("/ruido0");
            iconImages[4] = loadImage("/ruido1");
            iconImages[5] = loadImage("/ruido2");
            iconImages[6] = loadImage("/ruido3");
            menuBackground = loadImage("/TOKI_SCR");
            loadTables();
            loadSpriteSet(9, "/typo0", 160, fontFrameSizes);
        } else if (currentScreen == 1) {
            unloadSpriteSet(2);
            unloadSpriteSet(1);
            unloadSpriteSet(8);
            showScreen(1);

            if (menuBackground == null) {
                menuBackground = loadImage("/TOKI_SCR");
            }

            enterMenu(nextMenu);
        } else if (currentScreen == 2) {
            clearColor = palette[0];
            showScreen(0);

            if (menuBackground == null) {
                menuBackground = loadImage("/TOKI_SCR");
            }

            if (spriteDefs[9] == null) {
                loadSpriteSet(9, "/typo0", 160, fontFrameSizes);
            }

            // Matches the six loading steps that updateFrame counts down.
            loadStepsLeft = 6;
        } else if (currentScreen == 8) {
            if (spriteDefs[9] == null) {
                loadSpriteSet(9, "/typo0", 160, fontFrameSizes);
            }

            showScreen(1);

            if (spriteDefs[10] == null) {
                loadSpriteSet(10, "/typo1", 160, fontFrameSizes);
            }

            enterOptions();
        } else if (currentScreen == 9) {
            showScreen(1);
            loadLevelImages();
        } else if (currentScreen == 4) {
            showScreen(1);
            unloadSpriteSet(10);
            System.gc();

            if (hasSavedGame != 0) {
                menuStartItems[0] = 0x3;
            }

            // The reset must come before loadLevel, which reads continuing and the restored state.
            resetLevelState();
            loadLevel();
        } else if (currentScreen == 10) {
            showScreen(1);
            loadPromoImages();
        } else if (currentScreen != 5) {
            if (currentScreen == 11) {
                stopSong();

                if (spriteDefs[9] == null) {
                    loadSpriteSet(9, "/typo0", 160, fontFrameSizes);
                }

                showScreen(1);

                if (spriteDefs[10] == null) {
                    loadSpriteSet(10, "/typo1", 160, fontFrameSizes);
                }

                byte[] imgNumIcons = { 6 };
                boolean[] isAnimIcons = { false };

                loadSpriteSet(12, "/botones", imgNumIcons[0], buttonSizes);
                listTitle = renderTextColor(getString(textData, 13, 0), palette[2]);
                carouselImages = null;
                System.gc();
                menuMode = -1;
                showLeftSoftKey = 1;
                showRightSoftKey = 1;
                nameChars = playerInitials;
                nameCursor = 0;
                animTick = 10;
            } else if (currentScreen == 12) {
                showScreen(1);
                listTitle = renderTextColor(getString(textData, 15, 0), palette[2]);
                listImages = null;
                uploadState = 5;
                selectedOption = 0;
                keyCode = 0;
                animTick = 10;
            } else if (currentScreen == 3) {
                showScreen(1);
                loadStoryScene((byte) 0);
            } else if (currentScreen == 7) {
                if (spriteDefs[9] == null) {
                    loadSpriteSet(9, "/typo0", 160, fontFrameSizes);
                }

                showScreen(1);

                if (spriteDefs[10] == null) {
                    loadSpriteSet(10, "/typo1", 160, fontFrameSizes);
                }

                loadStoryScene((byte) 1);
            } else if (currentScreen == 13) {
                showScreen(1);
                stopSong();
                loadScreen((byte) 19, (byte) 0);
                listTitle = renderTextColor(getString(textData, 19, 0), palette[2]);

                String[] infoStrings = loadStringArray(8, 5, 0);
                infoStrings[0] += ((MIDlet) midlet).getAppProperty("MIDlet-Name");
                infoStrings[1] += ((MIDlet) midlet).getAppProperty("MIDlet-Version");
                infoStrings[3] = ((MIDlet) midlet).getAppProperty("MIDlet-Vendor");
                listImages = new Image[5];

                for (int i = 0; i < 5; i++) {
                    if (infoStrings[i] == null) {
                        infoStrings[i] = "";
                    }

                    listImages[i] = renderText(infoStrings[i]);
                }

                menuMode = -1;
                showLeftSoftKey = 0;
                showRightSoftKey = 1;
                selectedOption = 0;
            } else if (currentScreen == 14) {
                loadDifficultyImages();
            }
        }
    }

    /**
     * Frees what the old screen holds. Some choices depend on nextScreen, which is still set when
     * this is called.
     */
    private static void releaseResources(int screen) {
        switch (screen) {
            case -1:
            case 4:
                // Gameplay, or -1 after the last level: actors, items, the enemy, HUD and boss
                // sets are freed.
                sprites = null;
                elementData = null;
                unloadSpriteSet(5);
                unloadSpriteSet(8);
                unloadSpriteSet(5);
                unloadSpriteSet(4);

                // Sprite sets 1 and 2 survive when nextScreen is 7. The map and tile set 0 are
                // freed only when it is 2.
                if (nextScreen != 7) {
                    unloadSpriteSet(2);
                    unloadSpriteSet(1);
                }

                if (nextScreen == 2) {
                    blockTiles = null;
                    mapTiles = null;
                    unloadSpriteSet(0);
                    resetMap();
                }

                mainMenuItem = -1;
                pauseCountdown = 0;
                break;

            case 1:
                // Menu resources are freed only when leaving for the intro (127 or 3) or for
                // gameplay.
                if (nextScreen == 127 || nextScreen == 3 || nextScreen == 4) {
                    listImages = null;
                    listTitle = null;
                    unloadSpriteSet(10);
                    carouselImages = null;
                    menuItemImages1 = null;
                    menuItemImages0 = null;
                    unloadSpriteSet(12);
                    unloadSpriteSet(11);
                }
                break;

            case 3:
                unloadSpriteSet(6);
                storyBackground = null;
                unloadSpriteSet(7);
                break;

            case 5:
            case 7:
                mainMenuItem = -1;
                // The map and tile set 0 are freed only when nextScreen is 11 or 8.
                if (nextScreen == 11 || nextScreen == 8) {
                    blockTiles = null;
                    mapTiles = null;
                    unloadSpriteSet(0);
                    resetMap();
                }
                unloadSpriteSet(6);
                storyBackground = null;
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
                listImages = null;
                listTitle = null;
                break;
        }
        System.gc();
    }

    /**
     * Inserts the score into bestScores, shifting lower entries down, and returns whether it made
     * the table.
     */
    private static boolean insertHighScore() {
        int slot;
        boolean needInsert = false;
        
        // Ends one past the first entry that the score reaches.
        for (slot = 0; !needInsert && slot < 5; slot++) {
            if (bestScores[slot] <= score) {
                needInsert = true;
            }
        }

        // With 50000, 40000, 30000, 20000, 10000 and a score of 35000, slot ends at 3, entries 2
        // and 3 move down one place and 35000 goes to index 2. When nothing matched, slot is 5 and
        // nothing moves.
        for (int i = 4; i >= slot; i--) {
            bestScores[i] = bestScores[i - 1];
            nameBytes[i] = nameBytes[i - 1];
        }
        
        // nameBytes[slot - 1] still refers to the displaced entry's name here.
        // buildBestScoreImages later stores the player's initials in the first row whose score
        // equals the current one.
        if (needInsert) {
            bestScores[slot - 1] = score;
        }
        return needInsert;
    }

    /**
     * Turns keyCode into player actions for this tick.
     */
    private static void handleActions() {
        // In states 5 and 6 the keypad digits are ignored.
        if (state != 6 && state != 5) {
            // Down key: on a climb it moves down; in state 1 on a class 4 tile it grabs the tile;
            // otherwise a ground state becomes state 1.
            if (keyCode == KEY_NUM8) {
                jumpHeld = true;
                if (state == 4 || state == 3) {
                    facing = moveInput;
                    moveInput = 3;
                } else if (state == 1 && getTileCode() == 4) {
                    int i = 0;
                    if (tileTypes[chosenLevel][tileAt(playerPos[0], playerPos[1]) & 0x3f] != 4) {
                        i = 1;
                    }

                    // Snaps x onto the climbable column, 8 pixels left of the grid line of the
                    // tile found.
                    playerPos[0] = (playerPos[0] / 12)
                        * 12 + (12 * i) - 8;
                    state = 3;
                    moveDirection = 0;
                    walkOffset = 0;
                    walkStep = 0;
                    moveInput = 3;
                } else if (state == 0 || state == 1) {
                    state = 1;
                    moveInput = 0;
                    keyCode = 0;
                }
            } else if (keyCode == KEY_NUM5) {
                if (fireDirections == 0) {
                    // Subtraction binds tighter than the shift, so this is 1 << (facing - 1):
                    // facing 1 gives 1, facing 2 gives 2. It is set only while fireDirections is still
                    // 0.
                    fireDirections = (byte)(1 << facing - 1);
                }

                fireBullet();
            } else if (keyCode == KEY_NUM2) {
                jumpHeld = false;
                lastHitTime = System.currentTimeMillis();
                if (state != 4 && state != 3) {
                    if (state == 0 || getTileCode() == 3 || getTileCode() == 4) {
                        activeEnemy = -1;
                        jumpSpeed = 15;
                        if (chosenLevel == 4) {
                            jumpSpeed += 2;
                        }

                        gravity = 3;
                        state = 2;
                    } else if (state == 1) {
                        state = 0;
                        keyCode = 0;
                    }
                } else {
                    facing = moveInput;
                    moveInput = 4;
                }
            } else if (keyCode == KEY_NUM4) {
                // Left key: walks or drifts left. On a climb it jumps off to the left, moving x
                // one tile past the climb.
                moveInput = 1;
                moveDirection = 1;
                lastHitTime = System.currentTimeMillis();
                if (state == 4 || state == 3) {
                    jumpSpeed = 7;
                    gravity = 3;
                    state = 2;
                    facing = 1;
                    canClimb = false;
                    playerPos[0] = (playerPos[0] / 12 + 1) * 12;
                }
            } else if (keyCode == KEY_NUM6) {
                moveInput = 2;
                moveDirection = 2;
                lastHitTime = System.currentTimeMillis();
                if (state == 4 || state == 3) {
                    jumpSpeed = 7;
                    gravity = 3;
                    state = 2;
                    facing = 2;
                    canClimb = false;
                    playerPos[0] = (playerPos[0] / 12 + 1) * 12;
                }
            }
        }
    }

    /**
     * Reads tables.bin in a fixed order: tile classes per level, head and shot offsets, the
     * frame-size tables, the sine table and the font tables.
     */
    private static void loadTables() {
        try {
            // Retries until the resource stream opens.
            DataInputStream dataStream = null;
            while (dataStream == null) {
                dataStream = openStream("/tables.bin");
            }

            headOffsetsX = new byte[126];
            headOffsetsY = new byte[126];
            shotOffsetsX = new byte[10];
            shotOffsetsY = new byte[10];
            tileTypes = new byte[5][64];

            // The reads must follow the file's layout exactly. Each level contributes
            // tileTypeCounts[i] tile types, which must be at most 64. Entries past that stay 0.
            for (int i = 0; i < 5; i++) {
                dataStream.read(tileTypes[i], 0, tileTypeCounts[i]);
            }

            dataStream.read(headOffsetsX);
            dataStream.read(headOffsetsY);
            dataStream.read(shotOffsetsX);
            dataStream.read(shotOffsetsY);
            headFrameSizes = new short[28];
            bodyFrameSizes = new short[24];
            itemFrameSizes = new short[64];
            enemyFrameSizes = new short[64];
            sineTable = new short[40];
            charWidths = new byte[160];
            charMap = new byte[160];

            for (int j = 0; j < headFrameSizes.length; j++) {
                headFrameSizes[j] = dataStream.readShort();
            }

            for (int j = 0; j < bodyFrameSizes.length; j++) {
                bodyFrameSizes[j] = dataStream.readShort();
            }

            for (int j = 0; j < itemFrameSizes.length; j++) {
                itemFrameSizes[j] = dataStream.readShort();
            }

            for (int j = 0; j < enemyFrameSizes.length; j++) {
                enemyFrameSizes[j] = dataStream.readShort();
            }

            for (int j = 0; j < sineTable.length; j++) {
                sineTable[j] = dataStream.readShort();
            }

            dataStream.read(charWidths);
            dataStream.read(charMap);
            dataStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Builds languageCodes and languageAvailable and counts the languages that have a text file.
     * When language is negative, it guesses the language from the microedition.locale property.
     */
    private static void detectLanguage() {
        // language is borrowed as the loop index because checkTextFile reads it. The caller's
        // value is restored afterwards.
        int savedIndex = language;
        languageAvailable = new byte[6];
        languageCount = 0;

        languageCodes = new String[6];
        language = 0;
        while (language < 6) {
            languageCodes[language] = getString("/lang.txt", (byte) language, 0);
            language++;
        }

        language = 0;
        while (language < 6) {
            languageAvailable[language] = 1;
            checkTextFile();
            if (languageAvailable[language] == 1) {
                languageCount++;
            }
            language++;
        }

        language = savedIndex;
        if (language < 0) {
            String localeStr = System.getProperty("microedition.locale");
            if (localeStr == null) {
                language = 0;
            } else {
                language = 0;
                while (language < 6) {
                    // A locale that begins with a language code selects that language. With no
                    // match, language 0 is used.
                    if (localeStr.startsWith(languageCodes[language])) {
                        break;
                    }
                    language++;
                }
                languagePicked = 0;
            }
            if (language >= 6) {
                language = 0;
            }
        }
    }

    /**
     * Sets textData to the current language's text path, and marks the language as missing when
     * that resource cannot be read.
     */
    private static void checkTextFile() {
        textData = new StringBuffer().append("/text__").append(languageCodes[language]).append(".txt").toString();
        if (readResource(textData) == null) {
            languageAvailable[language] = 0;
        }
    }

    private static void restoreGameState() {
        // Mirror of storeGameState. Fields added to one must be added to the other with the same
        // pairing.
        chosenLevel = savedLevel;
        checkpointGroup = savedGroup;
        checkpointMarker = savedMarker;
        lives = savedLives;
        coins = savedCoins;
        score = savedScore;
    }

    /**
     * Copies the live progress into the saved fields. saveHighScores writes them out.
     */
    private static void storeGameState() {
        savedLevel = chosenLevel;
        savedGroup = checkpointGroup;
        savedMarker = checkpointMarker;
        savedLives = lives;
        savedCoins = coins;
        savedScore = score;
    }

    /**
     * Splash: four noise tiles in a 32-pixel grid that shift each tick, striped lines, then the
     * logo and the credits with random jitter and occasional gaps.
     */
    private static void drawSplash() {
        int temp = animTick;
        int alpha1 = randomBelow(15);
        alpha1++;
        // alpha2 is 0 or 1, computed as 2 * (animTick % alpha1) / alpha1. Tick 13 with alpha1 5
        // gives 1.
        int alpha2 = animTick % alpha1 * 2;
        alpha2 /= alpha1;

        for (int y = 0; y < 209; y += 32) {
            for (int x = 0; x < 176; x += 32) {
                canvasGraphics.setClip(x, y, 32, 32);
                canvasGraphics.drawImage(iconImages[3 + temp % 4], x, y, 0);
                temp++;
            }
        }

        canvasGraphics.setClip(0, 0, 176, 209);
        canvasGraphics.setColor(palette[4]);

        for (int y = 0; y < 104; y++) {
            canvasGraphics.fillRect(0, y * 2, 176, 1);
        }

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

    /**
     * Soft keys open the pause box or act on its selected row; the up and down keys move the row.
     */
    private static void handleMenuSelect() {
        if (keyCode == -6 || keyCode == -7) {
            if (pauseState == 0) {
                stopSong();
                pauseState = -1;
                pauseMenuRow = 0;
            } else {
                // Resume restarts the level music and forces a full redraw.
                if (pauseMenuRow == 0) {
                    if (checkpointMarker != 8) {
                        playSong(0, 0);
                    } else {
                        playSong(5, 0);
                    }

                    redrawScreen = true;
                }

                // Quit goes back to the menus through screen 2 and ends the lives sequence.
                if (pauseMenuRow != 0) {
                    cheatState = 1;
                    nextScreen = 2;
                    nextMenu = 0;
                    saveHighScores();
                }

                pauseState = 0;
            }

            keyCode = 0;
        } else if (keyCode == KEY_NUM2 && pauseState != 0 && pauseMenuRow != 0) {
            pauseMenuRow = 0;
            keyCode = 0;
        } else if (keyCode == KEY_NUM8 && pauseState != 0 && pauseMenuRow != 1) {
            pauseMenuRow = 1;
            keyCode = 0;
        }
    }

    /**
     * Pause box with two rows, drawn over the last scene.
     */
    private static void drawLevelMenu() {
        if (pauseState != 0) {
            if (redrawMap) {
                renderScene();
                allowRepaint = true;
                if (bossPhase == -1) {
                    drawItems();
                    drawSprites();
                } else {
                    drawBoss();
                }
                drawPlayer();
                allowRepaint = false;
                drawStatusBar();
            }

            canvasGraphics.setColor(palette[0]);
            // A one-pixel border in palette[0] surrounds the box. The selected row's highlight is
            // offset by pauseMenuRow * fontHeight.
            canvasGraphics.fillRect(32, 52, 112, fontHeight * 2 + 2);
            canvasGraphics.setColor(palette[5]);
            canvasGraphics.fillRect(33, 53, 110, fontHeight * 2);
            canvasGraphics.setColor(palette[6]);
            canvasGraphics.fillRect(33, 53 + pauseMenuRow * fontHeight, 110,
                fontHeight);
            canvasGraphics.setColor(palette[1]);
            drawText(getString(textData, 0, 0), 88, 53, 17);
            drawText(getString(textData, 1, 0), 88, 53 + fontHeight, 17);
        }
    }

    /**
     * Enters a carousel menu mode. It frees level data and makes sure the fonts, icons, item
     * images and soft keys are loaded.
     */
    private static void enterMenu(int mode) {
        menuMode = mode;
        cheatIndex = -1;
        cheatStep = 0;
        blockTiles = null;
        mapTiles = null;
        unloadSpriteSet(0);
        sprites = null;
        elementData = null;
        labelTexts = null;
        System.gc();

        if (spriteDefs[9] == null) {
            loadSpriteSet(9, "/typo0", 160, fontFrameSizes);
        }

        if (spriteDefs[10] == null) {
            loadSpriteSet(10, "/typo1", 160, fontFrameSizes);
        }

        System.gc();
        textFont = 0;
        if (spriteDefs[11] == null) {
            loadSpriteSet(11, "/iconos_fases", 5, sheetIconSizes);
            System.gc();
        }

        if (menuItemImages1 == null) {
            loadMenuItemImages();
        }

        if (spriteDefs[12] == null) {
            loadSpriteSet(12, "/botones", 6, buttonSizes);
        }

        selectedOption = 0;
        if (menuMode != 4) {
            buildCarousel(menuStartItems[menuMode]);
        }

        stopSong();
        if (menuMode == 1) {
            playSong(2, 1);
            redrawLevelMenu = true;
        }

        if (menuMode == 0) {
            playSong(0, 0);
            // releaseResources sets mainMenuItem to -1. Otherwise the carousel position saved there is
            // restored.
            if (mainMenuItem >= 0) {
                carouselIndex = mainMenuItem;
            }
        }
    }

    /**
     * Rebuilds the carousel images for menuMode; index 127 keeps carouselIndex. Options entries
     * that carry a value are composed from their label and an on or off label.
     */
    private static void buildCarousel(byte index) {
        if (index != 127) {
            carouselIndex = index;
        }
        carouselImages = null;
        System.gc();
        
        int count = menuImageCounts[menuMode];
        // Without a userId, menu 0 hides its last item.
        if (menuMode == 0 && userId == null) {
            count--;
        } else if (menuMode == 3) {
            count = languageCount;
        }

        carouselImages = new Image[count << 1];
        showLeftSoftKey = 1;
        showRightSoftKey = 1;

        // startOffset is where this menu's labels begin. endOffset, the total for all menus, is
        // where the two value labels begin.
        int startOffset = 0, endOffset = 0;
        for (int i = 0; i < menuImageCounts.length; i++) {
            endOffset += menuImageCounts[i];
            if (i < menuMode) {
                startOffset += menuImageCounts[i];
            }
        }

        carouselSize = 0;
        carouselItems = new int[count];

        for (int j = 0; j < count; j++) {
            // Menu 2 leaves out item 0.
            if (menuMode != 2 || j != 0) {
                // carouselItems maps each carousel slot back to the item number j it shows, since
                // skipped items leave gaps.
                carouselItems[carouselSize] = j;
                int k = carouselSize + count;
                
                if (menuMode == 2
                    && (j == 0 || j == 1 || j == 3)) {
                    int optionValue = 0;
                    // The value label is drawn right after the item label into new images, in both
                    // font styles.
                    int labelWidth = menuItemImages1[startOffset + j].getWidth();
                    int imgHeight = menuItemImages1[startOffset + j].getHeight();

                    if (j == 0) {
                        optionValue = cameraMinY;
                    } else if (j == 1) {
                        optionValue = soundOn;
                    } else if (j == 3) {
                        optionValue = hintsOn;
                    }

                    labelWidth += menuItemImages1[endOffset + optionValue].getWidth();
                    carouselImages[carouselSize] = Image
                        .createImage(labelWidth, imgHeight);

                    canvasGraphics = carouselImages[carouselSize]
                        .getGraphics();
                    drawImage(menuItemImages1[startOffset + j], 0, 0, 20);
                    drawImage(menuItemImages1[endOffset + optionValue],
                        menuItemImages1[startOffset + j].getWidth(), 0, 20);
                    
                    carouselImages[k] = Image.createImage(labelWidth,
                        imgHeight);
                    canvasGraphics = carouselImages[k].getGraphics();
                    drawImage(menuItemImages0[startOffset + j], 0, 0, 20);
                    drawImage(menuItemImages0[endOffset + optionValue],
                        menuItemImages1[startOffset + j].getWidth(), 0, 20);
                    // Drawing goes back to the paint Graphics.
                    canvasGraphics = bufferGraphics;
                } else {
                    boolean isSelected = true;
                    // The label shown: item j, or in menu 3 the j-th available language.
                    int langIndex = j;
                    if (menuMode == 3) {
                        // Entries are set only when the j-th available language exists.
                        int lang = -1;
                        langIndex = 0;
                        isSelected = false;

                        while (langIndex < languageAvailable.length && !isSelected) {
                            if (languageAvailable[langIndex] == 1) {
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
                        carouselImages[carouselSize] = menuItemImages1[startOffset + langIndex];
                        carouselImages[k] = menuItemImages0[startOffset + langIndex];
                    }
                }
                carouselSize++;
            }
        }

        // The carousel slides in from the bottom (slideState 3).
        carouselX = 88;
        carouselY = 208;
        carouselTargetX = 0;
        slideState = 3;
    }

    /**
     * Score table screen: builds the table rows and one or two menu entries.
     */
    private static void enterOptions() {
        enterMenu(4);
        loadScreen((byte) 6, (byte) 0);
        buildBestScoreImages();
        inSubmenu = false;
        menuMode = 4;
        currentScreen = 8;
        carouselImages = null;
        System.gc();
        buildMenuItems();
        showLeftSoftKey = 1;
        showRightSoftKey = 1;
        saveHighScores();
    }

    /**
     * Renders the five score rows, 130 pixels wide, with the name on the left and the score
     * right-aligned.
     */
    private static void buildBestScoreImages() {
        Image[] digitImages = new Image[2];
        listImages = new Image[6];
        textFont = 1;

        for (int i = 0; i < 5; i++) {
            digitImages[0] = renderText(new String(nameBytes[i]));
            digitImages[1] = renderText(String.valueOf(bestScores[i]));
            listImages[i] = Image.createImage(130, digitImages[0]
                .getHeight());
            canvasGraphics = listImages[i].getGraphics();
            canvasGraphics.setColor(palette[6]);
            canvasGraphics.fillRect(0, 0, 130, listImages[i].getHeight());
            drawImage(digitImages[0], 0, 0, 20);
            drawImage(digitImages[1], 129, 0, 24);

            // The first row equal to the current score (a new score goes above an equal one) is
            // drawn twice: with textFont 0 into slot 5, and with textFont 1 back into row i. The
            // row then takes a copy of the player's initials and the table is saved.
            if (bestScores[i] == score && (i == 0 || bestScores[i - 1] != score)) {
                textFont = 0;
                digitImages[0] = renderText(new String(playerInitials));
                digitImages[1] = renderText(String.valueOf(score));
                listImages[5] = Image.createImage(130, digitImages[0]
                    .getHeight());
                canvasGraphics = listImages[5].getGraphics();
                canvasGraphics.setColor(palette[6]);
                canvasGraphics.fillRect(0, 0, 130, listImages[5]
                    .getHeight());
                drawImage(digitImages[0], 0, 0, 20);
                drawImage(digitImages[1], 129, 0, 24);
                textFont = 1;
                digitImages[0] = renderText(new String(playerInitials));
                digitImages[1] = renderText(String.valueOf(score));
                listImages[i] = Image.createImage(130, digitImages[0]
                    .getHeight());
                canvasGraphics = listImages[i].getGraphics();
                canvasGraphics.setColor(palette[6]);
                canvasGraphics.fillRect(0, 0, 130, listImages[i].getHeight());
                drawImage(digitImages[0], 0, 0, 20);
                drawImage(digitImages[1], 129, 0, 24);
                canvasGraphics = bufferGraphics;
                nameBytes[i] = new String(playerInitials).getBytes();
                saveHighScores();
            }
        }
    }

  /**
   * One entry, or two when a userId exists and the score reaches the table. In the reset prompt
   * the single entry asks for confirmation.
   */
  private static void buildMenuItems() {
    int numMenus = 1;
    if (userId != null && score >= bestScores[4] && !inSubmenu) numMenus++;
    // The last entry starts in the centre.
    carouselIndex = (byte) (numMenus-1);
    String[] menuStrings = new String[numMenus];
    if (inSubmenu) {
      menuStrings[0] = getString(textData, 20, 0);
    } else {
      menuStrings[0] = "<" + getString(textData, 5, 0) + ">";
    }
    if (numMenus > 1) {
      menuStrings[1] = "<" + getString(textData, 12, 0) + ">";
    }
    // Each entry is rendered twice, with textFont 1 and then 0. Entry i sits at i and
    // numMenus+i, and textFont ends back at 0.
    carouselImages = new Image[numMenus*2];
    carouselSize = numMenus;
    carouselItems = new int[numMenus];
    for (int i = 0; i < numMenus; i++) {
      carouselItems[i] = i;
      textFont = 1;
      carouselImages[i] = renderTextColor(menuStrings[i], palette[2]);
      textFont = 0;
      carouselImages[numMenus + i] = renderTextColor(menuStrings[i], palette[2]);
    }
    slideState = 3;
  }

  /**
   * Screen 9: renders each line of text section 2, or a set 3 sprite for lines written as "$n$".
   */
  private static void loadLevelImages() {
    stopSong();
    pageIndex = 0;
    pageStep = 0;

    loadScreen((byte) 7, (byte) 0);
    int numTexts = 0;
    for (int i = 0; i < 10; i ++) {
      numTexts += pagerItemCounts[i];
    }
    listImages = new Image[numTexts];
    String tmp;
    int id = 0;
    // One image per text: the count is the sum of the first ten pagerItemCounts.
    for (int i = 0; i < listImages.length; i ++) {
      tmp = getString(textData, (byte) i, 2);
      // Entries written as "$n$" stand for a sprite image
      if (tmp.startsWith("$")) {
        // A line such as "$12$" becomes sprite 12.
        id = Integer.parseInt(tmp.substring(1, tmp.indexOf('$', 1)));
        listImages[i] = createSpriteImage(3, id);
      } else {
        listImages[i] = renderText(tmp);
      }
    }
    carouselImages = null;
    System.gc();
    showLeftSoftKey = 0;
    showRightSoftKey = 1;
  }

  /**
   * Screen 10: renders text section 4; lines written as "$n$" load the image named promo plus n.
   */
  private static void loadPromoImages() {
    stopSong();
    pageIndex = 0;
    pageStep = 0;

    loadScreen((byte) 11, (byte) 0);
    int numTexts = 0;
    for (int i = 0; i < 4; i ++) {
      numTexts += narrowPagerItemCounts[i];
    }
    // The count is the sum of the first four narrowPagerItemCounts.
    listImages = new Image[numTexts];
    String tmp;
    int id = 0;
    for (int i = 0; i < listImages.length; i ++) {
      tmp = getString(textData, (byte) i, 4);
      if (tmp.startsWith("$")) {
        id = Integer.parseInt(tmp.substring(1, tmp.indexOf('$', 1)));
        listImages[i] = loadImage("/promo" + id);
      } else {
        listImages[i] = renderText(tmp);
      }
    }
    carouselImages = null;
    System.gc();
    showLeftSoftKey = 0;
    showRightSoftKey = 1;
  }

  /**
   * Screen 14: renders the confirmation texts and sets the soft keys. Case 2 has only the right
   * key.
   */
  private static void loadDifficultyImages() {
    loadScreen((byte) 22, (byte) 0);
    int numTexts = 2;
    // Text ranges: 23-24 by default, 25-27 for confirmAction 1, 28-29 for confirmAction 2.
    int firstText = 23;
    if (confirmAction == 1) {
      numTexts = 3;
      firstText = 25;
    } else if(confirmAction == 2) {
      numTexts = 2;
      firstText = 28;
    }
    listImages = new Image[numTexts];
    String[] tmpStr = new String[numTexts];
    for (int i = 0; i < tmpStr.length; i ++) {
      tmpStr[i] = getString(textData, (byte) (firstText + i), 0);
      if (tmpStr[i] == null) {
        tmpStr[i] = "";
      }
    }
    for (int i = 0; i < listImages.length; i ++) {
      listImages[i] = renderText(tmpStr[i]);
    }
    menuMode = -1;
    showLeftSoftKey = 1;
    if (confirmAction == 2) {
      showLeftSoftKey = 0;
    }
    showRightSoftKey = 1;
    selectedOption = 0;
  }

  /**
   * Sets up the intro (0) or ending (1) scene: art, starting positions and the timer.
   */
  private static void loadStoryScene(byte nHis) {
    animPhase = 0;
    layoutValues = new short[8];
    cursorData = new byte [4];
    loadSpriteSet(6, "/His_Transformacion", 4, transformationFrameSizes);

    if (nHis == 0) {
      storyBackground = loadImage("/His_Fondo");

      loadSpriteSet(7, "/intro", 9, introFrameSizes);
      if (spriteDefs[2] == null) {
        loadSpriteSet(2, "/toki_cabezas", 14, headFrameSizes);
      }
      if (spriteDefs[1] == null) {
        loadSpriteSet(1, "/toki_cuerpos", 12, bodyFrameSizes);
      }
      layoutValues[0] = 130;
      layoutValues[1] = 143;
      layoutValues[4] = -50;
    } else if (nHis == 1) {
      storyBackground = loadImage("/His_Fondo_Fin");

      loadSpriteSet(7, "/final", 6, finalFrameSizes);
      playSong(6, 1);

      layoutValues[4] = 176;
      layoutValues[5] = layoutValues[7] = 135;
      layoutValues[6] = 44;
      // Same as spriteFrameCounts[6]*8; the ending counts it down to 0, so it has to fit in a byte.
      cursorData[3] = (byte) (spriteFrameCounts[6] << 3);
    }
    markStartTime();
  }

  /**
   * Carousel input and animation, one step per tick.
   */
  private static void updateMenuScroll() {
    int numItems = carouselSize;
    // Stays true for the whole slide, from the key press until slideState returns to 0.
    redrawSoftKeys = (slideState != 0);
    if (slideState == 0) {
      highlightIndex = (byte) carouselIndex;
      if (keyCode == -6) {
        // A selection is accepted in the main, options and language menus, on open levels, and on
        // the score table once the list is at rest.
        if (menuMode == 0
            || menuMode == 2
            || (menuMode == 1 && carouselIndex < unlockedLevels)
            || (menuMode == 4 && listX == 88)
            || menuMode == 3) {
          slideState = 4;
          selectedOption = 1;
        }
        keyCode = 0;
        return;
      } else if (keyCode == -7) {
        if (menuMode != 4 || (menuMode == 4 && listX == 88)) {
          slideState = 4;
          selectedOption = 2;
        }
        keyCode = 0;
        return;
      } else if (keyCode == KEY_NUM4 && numItems > 1) {
        redrawLevelMenu = (menuMode == 1);
        int next = (carouselIndex+numItems-1)%numItems;
        highlightIndex = (byte) next;
        // The slide distance is half the combined width of the two items, so widths 60 and 40 move
        // 50 pixels.
        carouselTargetX = (short) ((carouselX+(carouselImages[next].getWidth()+carouselImages[carouselIndex].getWidth())/2));
        slideState = 1;
        keyCode = 0;
        return;
      } else if (keyCode == KEY_NUM6 && numItems > 1) {
        redrawLevelMenu = (menuMode == 1);
        int next = (carouselIndex+1)%numItems;
        highlightIndex = (byte) next;
        carouselTargetX = (short) ((carouselX-(carouselImages[next].getWidth()+carouselImages[carouselIndex].getWidth())/2));
        slideState = 2;
        keyCode = 0;
        return;
      }
    } else if (slideState == 1) {
      if (carouselX == carouselTargetX) {
        carouselIndex = (byte) ((carouselIndex+numItems-1)%numItems);
        carouselX = 88;
        slideState = 0;
        return;
      }
      // Closes half the remaining gap each tick, at least 1 pixel. From 88 toward 138 it moves 25,
      // 12, 6, 3, 2, 1 and 1.
      carouselX += Math.max((carouselTargetX-carouselX)/2, 1);
      return;
    } else if (slideState == 2) {
      if (carouselX == carouselTargetX) {
        carouselIndex = (byte) ((carouselIndex+1)%numItems);
        carouselX = 88;
        slideState = 0;
        return;
      }
      carouselX -= Math.max((carouselX-carouselTargetX)/2, 1);
      return;
    } else if (slideState == 3) {
      // Rises 5 pixels per tick until it reaches y 191.
      if (carouselY > 196) {
        carouselY -= 5;
        return;
      }
      carouselY = 191;
      slideState = 0;
      return;
    } else if (slideState == 4) {
      if (carouselY < 208) {
        carouselY += 5;
        return;
      }
      carouselY = 208;
      // Once the carousel has dropped fully, the choice is acted on.
      handleMenuSelection();
      return;
    }
  }

  /**
   * On the main menu, compares each pressed key with the key sequences. A wrong key restarts the
   * matching.
   */
  private static void checkCheatSequence(int k) {
    // Matches typed keys against the cheat key sequences
    if (currentScreen == 1 && menuMode == 0) {
      if (cheatIndex == -1) {
        for (byte i = 0; i < cheatSequences.length && cheatIndex == -1; i++) {
          if (k == cheatSequences[i][cheatStep]) {
            cheatIndex = i;
            cheatStep++;
          }
        }
        if (cheatIndex == -1) {
          cheatStep = 0;
          return;
        }
      } else if (k == cheatSequences[cheatIndex][cheatStep]) {
        cheatStep++;
        if (cheatStep == cheatSequences[cheatIndex].length) {
          if (cheatIndex == 0) {
            // The first sequence stops deaths from costing lives; the second opens all levels.
            cheatState = 0;
          } else if (cheatIndex == 1) {
            unlockedLevels = 5;
            saveHighScores();
          }
          cheatIndex = -1;
          cheatStep = 0;
          return;
        }
      } else {
        cheatIndex = -1;
        cheatStep = 0;
      }
    }
  }

  /**
   * Acts on the chosen carousel item for the current menu. val is the item number, which can
   * differ from carouselIndex when items are skipped.
   */
  private static void handleMenuSelection() {
    int val = carouselItems[carouselIndex];
    if (menuMode == 0) {
      mainMenuItem = carouselIndex;
      // The key code -7 choice and entry 5 both go to screen 14 with confirmAction 0.
      if (selectedOption != 2 && val != 5) {
        if (val == 0) {
          nextScreen = 8;
          score = 0;
        } else if (val == 1) {
          nextScreen = 9;
        } else if (val == 2) {
          // hasSavedGame swaps the roles of entries 2 and 3.
          if (hasSavedGame != 0) {
            nextScreen = 14;
            confirmAction = 1;
          } else {
            highlightIndex = 0;
            continuing = 0;
            enterMenu(1);
          }
        } else if (val == 3) {
          if (hasSavedGame == 0) {
            nextScreen = 14;
            confirmAction = 2;
          } else {
            continuing = 1;
            nextScreen = 4;
          }
        } else if (val == 4) {
          enterMenu(2);
        } else if (val == 5) {
          exitGame();
        } else if (val == 6) {
          nextScreen = 13;
        } else if (val == 7) {
          nextScreen = 10;
        }
      } else {
        nextScreen = 14;
        confirmAction = 0;
      }
    } else if (menuMode == 1) {
      if (selectedOption == 2) {
        animTick = 0;
        stopSong();
        enterMenu(0);
      } else if (val < unlockedLevels) {
        chosenLevel = val;
        hasSavedGame = 1;
        nextScreen = 127;
      } else {
        slideState = 3;
      }
    } else if (menuMode == 2) {
      if (selectedOption == 2) {
        saveHighScores();
        enterMenu(0);
      } else if (val == 0) {
        cameraMinY = (cameraMinY+1)&1;
        buildCarousel((byte) 127);
      } else if (val == 1) {
        soundOn = (soundOn+1)&1;
        buildCarousel((byte) 127);
      } else if (val == 2) {
        enterMenu(3);
      } else if (val == 3) {
        hintsOn = (byte) ((hintsOn+1) & 1);
        if (hintsOn == 1) {
          for (int i = 0; i < 36; i += 4) {
            hintCells[i+2] = 0;
          }
        }
        buildCarousel((byte) 127);
      }
    } else if (menuMode == 3) {
      if (selectedOption == 2) {
        enterMenu(2);
        // Returns early, so selectedOption is not cleared on this path.
        return;
      } else if (selectedOption == 1) {
        showScreen(1);
        // Finds the val-th unlocked level
        int filtered = -1;
        // Walks the available languages to the val-th one, in the order buildCarousel listed them,
        // and makes it the current language.
        for (byte i = 0; i < languageAvailable.length; i++) {
          if (languageAvailable[i] == 1) filtered++;
          if (filtered == val) {
            language = i;
            break;
          }
        }
        checkTextFile();
        loadMenuItemImages();
        labels = loadStringArray(10, 6, 0);
        saveHighScores();
      }

      // The first time through, the language list leads to the main menu; later visits return to
      // options.
      if (languagePicked == 0) {
        languagePicked = 1;
        enterMenu(0);
      } else {
        enterMenu(2);
      }
    } else if (menuMode == 4) {
      // Reset prompt: confirming restores the default table, slides the list out and clears the
      // score.
      if (inSubmenu) {
        if (selectedOption == 1) {
          for (int i = 0; i < 5; i++) {
            bestScores[i] = defaultScores[i];
            nameBytes[i] = defaultNames[i].getBytes();
          }
          saveHighScores();
          listX = 88;
          listTargetX = -11*16;
          slideState = 3;
          score = 0;
        }
        inSubmenu = false;
        buildMenuItems();
      } else if (selectedOption == 2) {
        nextScreen = 1;
        nextMenu = 0;
      } else if (val == 0) {
        inSubmenu = true;
        buildMenuItems();
      } else if (val == 1) {
        nextScreen = 12;
      }
    }
    selectedOption = 0;
  }

  /**
   * Renders every menu label from text section 1 in both font styles.
   */
  private static void loadMenuItemImages() {
    int numItems = 0;
    for (int i = 0; i < menuImageCounts.length; i++) {
      numItems += menuImageCounts[i];
    }
    // Two texts more than the menuImageCounts sum, each rendered in both textFont variants like
    // the carousel.
    numItems += 2;
    menuItemImages1 = new Image[numItems];
    menuItemImages0 = new Image[numItems];
    String text;
    for (int i = 0; i < numItems; i++) {
      text = getString(textData, (byte) i, 1);
      textFont = 1;
      menuItemImages1[i] = renderTextColor(text, palette[2]);
      textFont = 0;
      menuItemImages0[i] = renderTextColor(text, palette[2]);
    }
  }

  /**
   * Score table tick: once the list has slid out after a reset, rebuilds the rows and slides them
   * back in from the right.
   */
  private static void updateMenuTransition() {
    animateList();
    updateMenuScroll();

    if (listX == listTargetX && listX != 88) {
      listImages = null;
      System.gc();
      buildBestScoreImages();

      listTargetX = 88;
      listX = 352;
    }
  }

  /**
   * Paged texts: when a page has slid out to the left, the next page enters from the right. The
   * left and right keys start a slide within pages 0 to 9.
   */
  private static void updateCounterInput() {
    redrawPager = false;
    animateList();

    if (listX == listTargetX) {
      if (listX == -176) {
        pageIndex += pageStep;
        pageStep = 0;
        listX = 352;
        listTargetX = 88;
        return;
      }
      if (keyCode == -7) {
        selectedOption = 2;
        nextScreen = 1;
        nextMenu = 0;
        keyCode = 0;
        return;
      } else if (keyCode == KEY_NUM4 && pageIndex != 0) {
        pageStep = -1;
        listX = 88;
        listTargetX = -11*16;
        keyCode = 0;
        return;
      } else if (keyCode == KEY_NUM6 && pageIndex < 9) {
        pageStep = 1;
        listX = 88;
        listTargetX = -11*16;
        keyCode = 0;
        return;
      }
    } else {
      redrawPager = true;
      return;
    }
  }

  /**
   * Works like updateCounterInput for pages 0 to 3. On the last page, the left soft key opens the
   * web page.
   */
  private static void updateSubmitInput() {
    animateList();
    // showLeftSoftKey is 1 only on page 3, the last page.
    showLeftSoftKey = (byte) (pageIndex/3);

    if (listX == listTargetX) {
      if (listX == -176) {
        pageIndex += pageStep;
        pageStep = 0;
        listX = 352;
        listTargetX = 88;
        return;
      }
      if (keyCode == -6 && pageIndex == 3) {
        selectedOption = 1;
        keyCode = 0;
        openPromoUrl();
        return;
      } else if (keyCode == -7) {
        selectedOption = 2;
        nextScreen = 1;
        nextMenu = 0;
        keyCode = 0;
        return;
      } else if (keyCode == KEY_NUM4 && pageIndex != 0) {
        pageStep = -1;
        listX = 88;
        listTargetX = -11*16;
        keyCode = 0;
        return;
      } else if (keyCode == KEY_NUM6 && pageIndex < 3) {
        pageStep = 1;
        listX = 88;
        listTargetX = -11*16;
        keyCode = 0;
        return;
      }
    }
  }

  /**
   * Asks the platform to open a web page, then exits even if the request failed.
   */
  private static void openPromoUrl() {
    try {
      midlet.platformRequest("http://mobile.studio.example/index.php?dsd=TLT&idg=47");
    } catch (Exception _ex) {
    }
    exitGame();
  }

  /**
   * Name entry: up and down change the letter, left and right move the cursor, and the soft keys
   * save or cancel.
   */
  private static void updateNameEntry() {
    animateList();

    if (keyCode == -6) {
      animTick = 10;
      playerInitials = nameChars;
      saveHighScores();
      selectedOption = 1;
      nextScreen = 8;
    } else if (keyCode == -7) {
      selectedOption = 2;
      nextScreen = 1;
      nextMenu = 0;
    } else if (keyCode == KEY_NUM4) {
      nameCursor = (byte) ((nameCursor+5-1)%5);
    } else if (keyCode == KEY_NUM6) {
      nameCursor = (byte) ((nameCursor+1)%5);
    } else if (keyCode == KEY_NUM2) {
      // Letters cycle A..Z, then '-'
      nameChars[nameCursor]--;
      // Going down from 'A' gives '-', and going down from '-' gives 'Z', so the letters wrap
      // around.
      if (nameChars[nameCursor] == 'A'-1) {
        nameChars[nameCursor] = '-';
      } else if (nameChars[nameCursor] == '-'-1) {
        nameChars[nameCursor] = 'Z';
      }
    } else if (keyCode == KEY_NUM8) {
      nameChars[nameCursor]++;
      if (nameChars[nameCursor] == 'Z'+1) {
        nameChars[nameCursor] = '-';
      } else if (nameChars[nameCursor] == '-'+1) {
        nameChars[nameCursor] = 'A';
      }
    }
    keyCode = 0;
  }

  /**
   * Score upload as a small state machine on uploadState: 5 or 7 prompt (7 after a failure), 3 sends,
   * 6 shows the server reply. Any exception ends in state 7 with images cleared.
   */
  private void updateScoreSubmit() {
    try {
      // Paints before acting, so the sending text is on screen while the blocking connection runs.
      mainLoop();
      // Images are built lazily, five texts from the group numbered by uploadState, so setting
      // listImages to null forces a rebuild for the new state.
      if (listImages == null) {
        listImages = new Image[5];
        for (int i = 0; i < 5; i++) {
          listImages[i] = renderText(getString(textData, i, uploadState));
        }
        redrawList = true;
      }

      if (uploadState == 5 || uploadState == 7) {
        showLeftSoftKey = 1;
        showRightSoftKey = 1;
        if (keyCode == -6) {
          listImages = new Image[1];
          listImages[0] = renderText(getString(textData, 16, 0));
          selectedOption = 1;
          uploadState = 3;
          keyCode = 0;
          return;
        } else if (keyCode == -7) {
          selectedOption = 2;
          nextScreen = 1;
          nextMenu = 0;
          keyCode = 0;
          return;
        }
      } else if (uploadState == 3) {
        if (connection != null) {
          connection.close();
          connection = null;
        }
        animTick = 10;
        selectedOption = 0;
        showLeftSoftKey = 0;
        showRightSoftKey = 0;
        // Bookkeeping data
        StringBuffer booko = new StringBuffer();
        // Statistics sent with the score: a leading 9, then the last part of the version or the
        // start counts, then all 50 level counters.
        booko.append("9,");
        String version;
        if ((version = midlet.getAppProperty("MIDlet-Version")) != null) {
          booko.append(version.substring(version.lastIndexOf('.') + 1, version.length()) + ",");
        } else {
          booko.append(Integer.toString(startCounts[0]) + "," + Integer.toString(startCounts[1]));
        }
        for (int i = 0; i < levelCounters.length; i++) {
          for (int j = 0; j < levelCounters[i].length; j++) {
            booko.append("," + Integer.toString(levelCounters[i][j]));
          }
        }

        // Request body
        String request = "userid=" + userId
            + "&alias=" + new String(playerInitials)
            + "&puntuacion=" + score
            + "&bookkeeping=" + booko.toString();

        // Connects
        connection = (HttpConnection) Connector.open("http://mobile.studio.example/puntos/toki/anota.php", Connector.READ_WRITE);
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        requestStream = connection.openDataOutputStream();
        requestStream.write(request.getBytes());
        requestStream.close();
        requestStream = null;

        // Gets answer: "alias;value;rank"
        if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
          keyCode = 0;
          // The reply length comes from the connection, and the body is read in a single call.
          byte[] content = new byte[(int) ((ContentConnection) connection).getLength()];
          responseStream = connection.openInputStream();
          responseStream.read(content);
          responseStream.close();
          responseStream = null;
          String response = new String(content);
          // Reply format: a five-character alias, one separator, the best score, ';' and the rank.
          // "ABCDE;1200;3" gives best 1200 and rank 3.
          serverAlias = response.substring(0, 5);
          String values = response.substring(6, response.length());
          serverBest = Integer.parseInt(values.substring(0, values.indexOf(';')));
          serverRank = Integer.parseInt(values.substring(values.indexOf(';') + 1, values.length()));
          uploadState = 6;
          listImages = null;
          animTick = 10;
          return;
        } else {
          listImages = null;
          uploadState = 7;
          showLeftSoftKey = 1;
          showRightSoftKey = 1;
          return;
        }
      } else if (uploadState == 6) {
        if (connection != null) {
          showLeftSoftKey = 1;
          // Runs once: the next call arrives with listImages rebuilt from text group 6, and
          // closing the connection below stops entries 2 and 4 from being rendered again.
          listImages[2] = renderText(serverAlias + " (" + serverBest + ")");
          listImages[4] = renderText(serverRank + ". " + score);
          connection.close();
          connection = null;
        }
        if (keyCode == -6) {
          selectedOption = 1;
          nextScreen = 1;
          nextMenu = 0;
          keyCode = 0;
          return;
        }
      }
      return;
    } catch (Exception ex) {
      listImages = null;
      uploadState = 7;
      showLeftSoftKey = 1;
      showRightSoftKey = 1;
      return;
    }
  }

  /**
   * Advances the intro (level 0) or the ending (level 1) by one tick. Any key skips the intro.
   */
  private static void updateCharacterAnim(byte level) {
    if (level == 0) {
      if (keyCode != 0) {
        nextScreen = 4;
      }
      if (animPhase == 0) {
        // Vuela en zigzag
        cursorData[2] = (byte) (3 + animTick % 2);
        // Intro phase 0: the flying figure moves right 6 pixels per tick and bobs up to 20 pixels
        // around y 106.
        layoutValues[4] += 6;
        // The product is shifted right by 14, so a table entry of 16384 puts y at 106+20 = 126.
        // sineTable needs at least 40 entries.
        layoutValues[5] = (byte) (106 + (sineTable[animTick % 40] * 20 >> 14));
        if (layoutValues[4] > 176) {
          animPhase++;
          layoutValues[6] = -54;
          layoutValues[2] = 130;
          layoutValues[3] = layoutValues[7] = 143;
          cursorData[0] = 1;
          cursorData[1] = 2;
        }
      } else if (animPhase == 1) {
        // Da el mensazo
        cursorData[3] = (byte) (5 + animTick % 4);
        layoutValues[2] -= 6;
        layoutValues[6] += 11;
        // Phase 1 ends when the two figures are within 33 pixels of each other.
        if (abs(layoutValues[6] - layoutValues[2]) <= 33) {
          cursorData[3] = 0;
          animPhase++;
        }
      } else if (animPhase == 2) {
        // Quieto mientras se lee
        cursorData[3]++;
        // cursorData is a byte, so this is reached only while spriteFrameCounts[6]*8 stays below 128.
        if (cursorData[3] == spriteFrameCounts[6] * 8) {
          animPhase++;
        }
      } else if (animPhase == 3) {
        nextScreen = 4;
        return;
      }
    } else if (level == 1) {
      if (animPhase == 0) {
        // Vuela
        cursorData[3]--;
        if (cursorData[3] == 0) {
          animPhase++;
          cursorData[2] = 0;
          cursorData[3] = 4;
        }
      } else if (animPhase == 1) {
        // Pasa bajo las cuerdas
        cursorData[2] = (byte) (animTick % 4);
        layoutValues[4] -= 6;
        if (abs(layoutValues[6] - layoutValues[4]) <= 22) {
          cursorData[3] = 5;
          cursorData[0] = 0;
          animPhase++;
        }
      } else if (animPhase == 2) {
        // Explota
        cursorData[0]++;
        // Level 1 stops after the explosion; animPhase 3 has no handling there.
        if (cursorData[0] == 40) {
          animPhase++;
        }
      }
    }
  }

  /**
   * Paints the pending fixed screen or the current game screen, then releases mainLoop.
   */
  public final synchronized void paint(Graphics g) {
    if (!canPaint) {
      return;
    }
    bufferGraphics = g;
    canvasGraphics = g;
    if (screenToPaint >= 0) {
      paintScreen();
    } else {
      paintState();
    }
    // Fills the area below the 176x208 play field
    if (getHeight() > 208) {
      g.setClip(0, 208, getWidth(), getHeight() - 208);
      g.setColor(palette[0]);
      g.fillRect(0, 208, getWidth(), getHeight() - 208);
      g.setClip(0, 0, 176, 208);
    }
    canvasGraphics = null;
    bufferGraphics = null;
    canPaint = false;
  }

	/**
	 * Runs on the UI thread; run applies the buffered presses on the game thread.
	 */
	public final void keyPressed( int keyCode )
	{
		// The key buffer is a ring of 8 slots, so pressedKeys and pressedActions need at least 8
		// entries. The index is masked before use because the post-increment below can leave it at 8.
		pressedCount &= 7;
		pressedKeys[ pressedCount ] = keyCode;
		pressedActions[ pressedCount++ ] = getGameAction( keyCode );
	}

	public final void keyReleased( int keyCode )
	{
		releasedCount &= 7;
		releasedKeys[ releasedCount ] = keyCode;
		releasedActions[ releasedCount++ ] = getGameAction( keyCode );
	}

	// Each byte of heldDirections marks one held direction: up, down, left, right from the top byte down.
	private static void updateKeyState( int key, int action )
	{
		// keyCode is cleared on every release, so letting go of any key ends the current action.
		keyCode = 0;
		// Releases only update held directions in state 4. In every other state they just clear
		// keyCode.
		if ( currentScreen != 4 )
		{
			return;
		}
		if ( key == KEY_NUM5 || action == FIRE )
		{
			backRequested = true;
		}
		if ( key == KEY_NUM2 || action == UP )
		{
			keyCode = 0;
			// Masking with 0xFFFFFF clears the up byte.
			heldDirections = heldDirections & 0xFFFFFF;
		}
		else if ( key == KEY_NUM8 || action == DOWN )
		{
			keyCode = 0;
			heldDirections = heldDirections & ~0xFF0000;
		}
		else if ( key == KEY_NUM4 || action == LEFT )
		{
			keyCode = 0;
			heldDirections = heldDirections & ~0xFF00;
		}
		else if ( key == KEY_NUM6 || action == RIGHT )
		{
			keyCode = 0;
			heldDirections = heldDirections & ~0xFF;
		}
		// After a release, keyCode falls back to a direction still held, checked in the order
		// up, down, left, right.
		if ( ( heldDirections & 0xFF000000 ) != 0 )
		{
			keyCode = KEY_NUM2;
		}
		else if ( ( heldDirections & 0xFF0000 ) != 0 )
		{
			keyCode = KEY_NUM8;
		}
		else if ( ( heldDirections & 0xFF00 ) != 0 )
		{
			keyCode = KEY_NUM4;
		}
		else if ( ( heldDirections & 0xFF ) != 0 )
		{
			keyCode = KEY_NUM6;
		}
	}

	/**
	 * Turns a buffered press into keyCode and heldDirections. On the splash, a key skips ahead.
	 */
	private static void handleKey( int key, int action )
	{
		checkCheatSequence( key );
		// Fire acts as key 5 during play and as the left soft key everywhere else.
		if ( action == FIRE )
		{
			if ( currentScreen == 4 && pauseState == 0 )
			{
				key = KEY_NUM5;
			}
			else
			{
				key = -6;
			}
		}
		if ( key == -6 || key == -7 )
		{
			keyCode = key;
			// In state 6, once animTick is past 1, a soft key sets nextScreen to 127 and is
			// swallowed.
			if ( currentScreen == 6 && animTick > 1 )
			{
				nextScreen = 127;
				keyCode = 0;
				return;
			}
		}
		else
		{
			if ( key == KEY_NUM2 || action == UP )
			{
				keyCode = KEY_NUM2;
				heldDirections = heldDirections | 0xFF000000;
			}
			else if ( key == KEY_NUM8 || action == DOWN )
			{
				keyCode = KEY_NUM8;
				heldDirections = heldDirections | 0xFF0000;
			}
			else if ( key == KEY_NUM4 || action == LEFT )
			{
				keyCode = KEY_NUM4;
				heldDirections = heldDirections | 0xFF00;
			}
			else if ( key == KEY_NUM6 || action == RIGHT )
			{
				keyCode = KEY_NUM6;
				heldDirections = heldDirections | 0xFF;
			}
			else if ( key == KEY_NUM5 )
			{
				keyCode = KEY_NUM5;
			}
			if ( pauseState == 0 && animTick > 3 )
			{
				if ( currentScreen == 6 )
				{
					nextScreen = 127;
					keyCode = 0;
					return;
				}
			}
		}
	}

	/**
	 * Menu chrome: the background on entry, then the soft-key bar, the level grid in menu 1, the
	 * carousel and the soft-key sprites.
	 */
	private static void drawHud2() {
		if ( redrawBackground || animTick == 1 && currentScreen == 1 ) {
			redrawBackground = false;
			canvasGraphics.setColor( palette[ 0 ] );
			canvasGraphics.fillRect( 0, 0, 176, 208 );
			canvasGraphics.drawImage( menuBackground, 0, 0, 20 );
		}
		if ( animTick >= 1 && redrawSoftKeys ) {
			canvasGraphics.setColor( palette[ 2 ] );
			canvasGraphics.fillRect( 0, 188, 176, 20 );
			if ( menuMode == 1 && redrawLevelMenu ) {
				canvasGraphics.setColor( palette[ 0 ] );
				canvasGraphics.fillRect( 0, 0, 176, 188 );
				canvasGraphics.setColor( palette[ 7 ] );
				// The selected level gets a 41 x 31 outline just around its button.
				canvasGraphics.drawRect( buttonPositions[ highlightIndex * 2 ] - 1, buttonPositions[ highlightIndex * 2 + 1 ]
						- 1, 41, 31 );
				drawImage( renderTextColor( getString( textData, 3, 0 ), palette[ 0 ] ), 88, 10, 17 );
				for ( int i = 0; i < 5; i++ ) {
					if ( i != highlightIndex ) {
						// Set 11 frames: 0 to 4 are the selected icons, 6 to 10 the normal ones,
						// and 5 the lock overlay.
						drawSprite( 11, 5 + i + 1, buttonPositions[ i * 2 ], buttonPositions[ i * 2 + 1 ], 0, 20 );
					} else {
						drawSprite( 11, i, buttonPositions[ i * 2 ], buttonPositions[ i * 2 + 1 ], 0, 20 );
					}
					// Locked entries get an overlay sprite
					if ( i >= unlockedLevels ) {
						drawSprite( 11, 5, buttonPositions[ i * 2 ] + 10 - buttonSize[ 0 ] / 2,
								buttonPositions[ i * 2 + 1 ] + 5 - buttonSize[ 1 ] / 2, 0, 20 );
					}
				}
			}
			redrawLevelMenu = false;
			if ( carouselImages != null ) {
				int carouselLength = carouselSize;
				if ( carouselLength > 1 ) {
					int middle = carouselImages[ carouselIndex ].getWidth() >> 1;
					int next = ( carouselIndex + 1 ) % carouselLength;
					int previous = ( ( carouselIndex + carouselLength ) - 1 ) % carouselLength;
					// This is the item two steps back when slideState is 1, else two steps ahead. It
					// is drawn only while the carousel moves left (1) or right (2).
					int farther = ( ( carouselIndex + carouselLength ) + ( slideState == 1 ? -2 : 2 ) ) % carouselLength;
					if ( slideState == 1 ) {
						int offset = middle + carouselImages[ previous ].getWidth();
						drawImage( carouselImages[ farther ], carouselX - offset, carouselY - 2, 24 );
					} else if ( slideState == 2 ) {
						int offset = middle + carouselImages[ next ].getWidth();
						drawImage( carouselImages[ farther ], carouselX + offset, carouselY - 2, 20 );
					}
					drawImage( carouselImages[ next ], carouselX + middle, carouselY - 2, 20 );
					drawImage( carouselImages[ previous ], carouselX - middle, carouselY - 2, 24 );
				}
				// The centred item is taken from the second half of carouselImages.
				drawImage( carouselImages[ carouselIndex + ( carouselImages.length >> 1 ) ], carouselX, carouselY - 2,
						17 );
			}
			int leftFrame = 0;
			int rightFrame = 2;
			if ( selectedOption == 1 ) {
				leftFrame += 1;
			} else if ( selectedOption == 2 ) {
				rightFrame += 1;
			}
			if ( showLeftSoftKey == 1 ) {
				drawSprite( 12, leftFrame, 0, 188, 0, 20 );
			}
			if ( showRightSoftKey == 1 ) {
				if ( currentScreen == 1 && menuMode == 0 ) {
					// On the main menu the right soft key uses frames 4 and 5.
					rightFrame += 2;
				}
				drawSprite( 12, rightFrame, 176, 188, 0, 24 );
			}
		}
	}

	/**
	 * Score table: redraws the list and, when the score equals a row, blinks listImages[5] over
	 * that row every eight ticks.
	 */
	private static void drawScoreBoard()
	{
		int i = -1;
		// If score matches several rows, the last match is highlighted.
		for ( int j = 0; j < bestScores.length; j++ )
		{
			if ( score == bestScores[ j ] )
			{
				i = j;
			}
		}
		if ( i != -1 )
		{
			// drawList only draws while redrawList is true, so it is forced on here and restored
			// afterwards.
			redrawList = true;
		}
		drawList( 30, 0, 5 );
		drawHud2();
		if ( i != -1 && animTick % 16 >= 8 )
		{
			if ( listX == 88 )
			{
				drawImage( listImages[ 5 ], listX, 40 + i * 28, 17 );
			}
		}
		if ( i != -1 )
		{
			redrawList = false;
		}
	}

	/**
	 * Draws the current page of screen 9, with arrows when there are pages before or after it.
	 */
	private static void drawWidePager()
	{
		if ( !redrawPager )
		{
			return;
		}
		redrawPager = false;
		textFont = 0;
		int width = 0;
		// pagerItemCounts holds item counts per page, so this sum is the first item of the
		// page. With counts 3 and 4, page 2 starts at item 7.
		for ( int i = 0; i < pageIndex; i++ )
		{
			width += pagerItemCounts[ i ];
		}
		drawList( 30, width, pagerItemCounts[ pageIndex ] );
		drawHud2();
		if ( pageIndex > 0 )
		{
			drawImage( renderTextColor( "<", palette[ 2 ] ), 88 - ( measureText( "<" ) << 1 ), 189, 17 );
		}
		if ( pageIndex < 9 )
		{
			drawImage( renderTextColor( ">", palette[ 2 ] ), 88 + ( measureText( ">" ) << 1 ), 189, 17 );
		}
	}

	private static void drawNarrowPager()
	{
		textFont = 0;
		int width = 0;
		for ( int i = 0; i < pageIndex; i++ )
		{
			width += narrowPagerItemCounts[ i ];
		}
		drawList( 12, width, narrowPagerItemCounts[ pageIndex ] );
		drawHud2();
		if ( pageIndex > 0 )
		{
			drawImage( renderTextColor( "<", palette[ 2 ] ), 88 - ( measureText( "<" ) << 1 ), 189, 17 );
		}
		if ( pageIndex < 3 )
		{
			drawImage( renderTextColor( ">", palette[ 2 ] ), 88 + ( measureText( ">" ) << 1 ), 189, 17 );
		}
	}

	/**
	 * Five letter boxes 19 pixels apart, with an outline around the one under the cursor.
	 */
	private static void drawNameEntry()
	{
		redrawList = true;
		drawList( 40, 0, 0 );
		drawHud2();
		if ( listTop == 0 )
		{
			for ( int i = 0; i < 5; i++ )
			{
				canvasGraphics.setColor( palette[ 1 ] );
				canvasGraphics.drawRect( 37 + nameCursor * 19, 54, 19, 19 );
				canvasGraphics.setColor( palette[ 8 ] );
				canvasGraphics.fillRect( 38 + i * 19, 55, 18, 18 );
				drawImage( renderTextColor( new String( nameChars, i, 1 ), palette[ 8 ] ), 43 + i * 19, 57, 20 );
			}
		}
		redrawList = false;
	}

	/**
	 * Draws a story scene, type 0 for the intro and type 1 for the ending, using figures from sets
	 * 6, 7, 1 and 2.
	 */
	private static void drawLevelSelect( byte type )
	{
		canvasGraphics.setColor( palette[ 0 ] );
		canvasGraphics.fillRect( 0, 0, 176, 208 );
		drawImage( storyBackground, 0, 0, 20 );
		if ( type == 0 )
		{
			// proportion(x, 176, 176) returns x unchanged.
			drawSprite( 7, cursorData[ 0 ], proportion( layoutValues[ 0 ], 176, 176 ), layoutValues[ 1 ] * 1, 0, 36 );
			if ( animPhase == 0 )
			{
				drawSprite( 7, cursorData[ 2 ], proportion( layoutValues[ 4 ], 176, 176 ), ( ( layoutValues[ 5 ] + 3 * ( cursorData[ 2 ] - 3 ) ) * 1 ), 0, 36 );
				return;
			}
			if ( animPhase == 1 )
			{
				drawSprite( 7, cursorData[ 1 ], proportion( layoutValues[ 2 ], 176, 176 ), layoutValues[ 3 ] * 1, 0, 36 );
				drawSprite( 7, cursorData[ 3 ], proportion( layoutValues[ 6 ], 176, 176 ), layoutValues[ 7 ] * 1, 0, 36 );
				return;
			}
			if ( animPhase >= 2 )
			{
				// Transformation frames last four ticks each (cursorData[3] >> 2). After the last
				// one, the player figure is drawn instead.
				if ( cursorData[ 3 ] >> 2 < spriteFrameCounts[ 6 ] )
				{
					drawSprite( 6, cursorData[ 3 ] >> 2, proportion( layoutValues[ 6 ], 176, 176 ), layoutValues[ 7 ] * 1, 0, 36 );
					return;
				}
				drawSprite( 1, 2, proportion( layoutValues[ 6 ], 176, 176 ), layoutValues[ 7 ] * 1, 0, 36 );
				drawSprite( 2, 0, proportion( layoutValues[ 6 ], 176, 176 ) + headOffsetsX[ 28 ], layoutValues[ 7 ] * 1 - getFrameHeight( 1, 2 ) + headOffsetsY[ 28 ], 0, 20 );
				return;
			}
		}
		else
		{
			if ( type != 1 )
			{
				return;
			}
			if ( animPhase == 0 )
			{
				if ( cursorData[ 3 ] >> 2 < spriteFrameCounts[ 6 ] )
				{
					drawSprite( 6, cursorData[ 3 ] >> 2, proportion( layoutValues[ 6 ], 176, 176 ), layoutValues[ 7 ] * 1, 0, 36 );
					return;
				}
				drawSprite( 1, 2, proportion( layoutValues[ 6 ], 176, 176 ), layoutValues[ 7 ] * 1, 0, 36 );
				drawSprite( 2, 0, proportion( layoutValues[ 6 ], 176, 176 ) + headOffsetsX[ 28 ], layoutValues[ 7 ] * 1 - getFrameHeight( 1, 2 ) + headOffsetsY[ 28 ], 0, 20 );
				return;
			}
			if ( animPhase == 1 )
			{
				drawSprite( 7, cursorData[ 2 ], proportion( layoutValues[ 4 ], 176, 176 ), layoutValues[ 5 ] * 1, 0, 36 );
				drawSprite( 7, cursorData[ 3 ], proportion( layoutValues[ 6 ], 176, 176 ), layoutValues[ 7 ] * 1, 0, 36 );
				return;
			}
			if ( animPhase >= 2 )
			{
				drawSprite( 7, cursorData[ 3 ], proportion( layoutValues[ 6 ], 176, 176 ), layoutValues[ 7 ] * 1, 0, 36 );
				return;
			}
		}
	}

	/**
	 * Starts a list screen: the title comes from the given text line, and the list enters from the
	 * right (x 352) and from below (top 208).
	 */
	private static void loadScreen( byte lineIndex, byte sectionIndex )
	{
		listImages    = null;
		System.gc();
		listTitle    = renderTextColor( getString( textData, lineIndex, sectionIndex ), palette[ 2 ] );
		listX   = 88 * 4;
		listTargetX    = 88;
		listTop   = 208;
		// slideState 3 matches neither side branch in drawHud2, so no extra carousel item is drawn.
		slideState             = 3;
		carouselX               = 88;
		carouselY               = 208;
	}

	// Slides the list panel up first, then moves its items horizontally towards the target.
	private static void animateList()
	{
		// redrawList stays true until the slide finishes, which keeps drawList drawing every
		// frame.
		redrawList = true;
		if ( listTop > 15 )
		{
			listTop -= 15;
			return;
		}
		listTop = 0;
		// Then moves 20 pixels per tick toward listTargetX, snapping to it once within 20.
		if ( abs( listTargetX - listX ) > 20 )
		{
			listX += 20 * sign( listTargetX - listX );
			return;
		}
		listX = listTargetX;
		redrawList = false;
	}

	/**
	 * Draws the list panel and items segmentStart up to segmentStart + segmentCount. itemHeight is
	 * the y of the first item minus 10, and items are spaced 28 pixels apart.
	 */
	private static void drawList( int itemHeight, int segmentStart, int segmentCount )
	{
		if ( !redrawList )
		{
			return;
		}
		// Setting redrawSoftKeys makes drawHud2 repaint the soft-key bar over the list.
		redrawSoftKeys = true;
		canvasGraphics.setColor( palette[ 6 ] );
		canvasGraphics.fillRect( 0, listTop, 176, 208 - listTop );
		canvasGraphics.setColor( palette[ 8 ] );
		canvasGraphics.fillRect( 0, listTop, 176, 17 );
		drawImage( listTitle, 88, listTop, 17 );
		if ( listTop == 0 && listImages != null )
		{
			int end = Math.min( listImages.length, segmentStart + segmentCount );
			int x = 0;
			for ( int i = segmentStart; i < end; i++ )
			{
				int xPos = listX;
				// Entering from the right, items are staggered 28 pixels apart and each stops at
				// 88. With end 5 and listX 200, item 4 is at 172 and item 3 at 144. When leaving
				// to the left they trail in the opposite order.
				if ( listX > 88 )
				{
					xPos = Math.max( listX + ( i - end ) * 28, 88 );
				}
				else if ( listX < 88 )
				{
					xPos = Math.min( listX + ( i - segmentStart ) * 28, 88 );
				}
				int yPos = itemHeight + 10 + ( i - segmentStart ) * 28;
				// On promo pages 0 to 2, items after the first are moved down 72 pixels.
				if ( currentScreen == 10 && pageIndex < 3 && i > segmentStart )
				{
					yPos += 72;
				}
				drawImage( listImages[ i ], xPos, yPos, 17 );
			}
		}
	}

	/**
	 * Renders one sprite frame as an Image on a palette[6] background.
	 */
	private static Image createSpriteImage( int spriteType, int spriteIndex )
	{
		int width = getFrameWidth( spriteType, spriteIndex );
		int height = getFrameHeight( spriteType, spriteIndex );
		Image img = Image.createImage( width, height );
		Graphics g = img.getGraphics();
		g.setColor( palette[ 6 ] );
		g.fillRect( 0, 0, width, height );
		// drawSprite draws through the shared graphics field. It is pointed at the image here and
		// must be restored to bufferGraphics afterwards.
		canvasGraphics = g;
		drawSprite( spriteType, spriteIndex, 0, 0, 0, 20 );
		canvasGraphics = bufferGraphics;
		return img;
	}

	/**
	 * Text on the list background colour.
	 */
	private static Image renderText( String text )
	{
		return renderTextColor( text, palette[ 6 ] );
	}

	/**
	 * Renders text with the current textFont into an image 16 pixels high and measureText wide, on
	 * the given background colour.
	 */
	private static Image renderTextColor( String text, int color )
	{
		int width = measureText( text );
		Image img = Image.createImage( width, 16 );
		Graphics g = img.getGraphics();
		g.setColor( color );
		g.fillRect( 0, 0, width, 16 );
		int x = 0;
		for ( int i = 0; i < text.length(); i++ )
		{
			// Characters above 127 are looked up in charMap, the rest map directly from ' '
			short charValue = (short)(byte)text.charAt( i );
			short spriteIndex;
			// Byte 200 is -56 here, so it reads charMap[-56 + 256 - 161], which is charMap[39].
			if ( charValue < 0 )
			{
				// Adding 256 and taking % 256 turns a signed charMap byte into 0..255.
				spriteIndex = (short)( ( charMap[ charValue + 256 - 161 ] + 256 ) % 256 );
			}
			else
			{
				spriteIndex = (short)( charValue - 32 );
			}
			canvasGraphics = g;
			drawSprite( 9 + textFont, spriteIndex, x, 0, 0, 20 );
			canvasGraphics = bufferGraphics;
			x += charWidths[ spriteIndex ];
		}
		return img;
	}

	/**
	 * Draws glyph sprites of set 9 + setIndex directly on screen. Text starting with '$' is
	 * instead drawn as a set 3 sprite number.
	 */
	private static void drawText( String text, int setIndex, int x, int y, int anchor )
	{
		if ( text.startsWith( "$" ) )
		{
			drawSprite( 3, Integer.parseInt( text.substring( 1 ) ), x, y, 0, anchor );
			return;
		}
		int width = measureText( text );
		// Anchor bits as in Graphics: 8 right, 1 horizontal centre, 32 bottom (of a 16-pixel
		// line), 2 vertical centre.
		if ( ( anchor & 8) != 0 )
		{
			x -= width;
		}
		else if ( ( anchor & 1) != 0 )
		{
			x -= width >> 1;
		}
		if ( ( anchor & 0x20) != 0 )
		{
			y -= 16;
		}
		else if ( ( anchor & 2) != 0 )
		{
			y -= 8;
		}
		for ( int i = 0; i < text.length(); i++ )
		{
			short charValue = (short)(byte)text.charAt( i );
			short spriteIndex;
			if ( charValue < 0 )
			{
				spriteIndex = (short)( ( charMap[ charValue + 256 - 161 ] + 256 ) % 256 );
			}
			else
			{
				spriteIndex = (short)( charValue - 32 );
			}
			drawSprite( 9 + setIndex, spriteIndex, x, y, 0, 20 );
			x += charWidths[ spriteIndex ];
		}
	}

	/**
	 * Sum of the glyph widths plus 2 pixels.
	 */
	private static int measureText( String text )
	{
		int length = text.length();
		int width = 0;
		for ( int i = 0; i < length; i++ )
		{
			int character = (short)(byte)text.charAt( i );
			int spriteIndex;
			if ( character < 0 )
			{
				spriteIndex = ( charMap[ 256 + character - 161 ] + 256 ) % 256;
			}
			else
			{
				spriteIndex = ( character - 32 );
			}
			width += charWidths[ spriteIndex ];
		}
		return width + 2;
	}

	/**
	 * Called when the canvas is hidden. During the intro or gameplay the pause box opens, and the
	 * music stops.
	 */
	public final void hideNotify()
	{
		if ( gameStarted )
		{
			if ( currentScreen == 4 || currentScreen == 3 )
			{
				pauseState = -1;
				pauseMenuRow   = 0;
			}
			stopSong();
		}
	}

	/**
	 * Input buffered while hidden is thrown away, and a full redraw is requested.
	 */
	public final void showNotify()
	{
		redrawScreen           = gameStarted;
		keyCode  = 0;
		pressedCount    = 0;
		releasedCount   = 0;
		heldDirections   = 0;
	}

	/**
	 * Sets the redraw flags for the current screen and restarts its music.
	 */
	private static void changeScreen()
	{
		redrawScreen = false;
		if ( currentScreen == 4 )
		{
			redrawHud = true;
			redrawMap      = true;
		}
		switch ( currentScreen )
		{
			// Fall-through is intended here. State 1 also sets redrawBackground, state 14 always
			// plays song 0, and every listed state sets the redraw flags.
			case 1:
				redrawBackground = true;
			case 14:
				if ( ( menuMode == 0 ) || ( currentScreen == 14 ) )
				{
					playSong( 0, 0 );
				}
				else if ( menuMode == 1 )
				{
					playSong( 2, 1 );
				}
			case 8: case 9 : case 10 : case 11: case 13:
				redrawSoftKeys = true;
				redrawList = true;
				redrawPager = true;
				redrawLevelMenu = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Returns lines offset to offset + count - 1 of a text section.
	 */
	private static String[] loadStringArray( int sectionIndex, int count, int offset )
	{
		String[] result = new String[ count ];
		for ( int i = 0; i < count; i++ )
		{
			result[ i ] = getString( textData, offset + i, sectionIndex );
		}
		return result;
	}

	/**
	 * Returns one line of a section, loading the file first when path differs from the last one
	 * loaded. Indexes out of range give "".
	 */
	private static String getString( String path, int lineIndex, int sectionIndex )
	{
		if ( path.hashCode() != loadedTextHash )
		{
			loadStringTable( path );
			loadedTextHash = path.hashCode();
		}
		if ( sectionIndex < stringTable.length && lineIndex < stringTable[ sectionIndex ].length )
		{
			return stringTable[ sectionIndex ][ lineIndex ];
		}
		return "";
	}

	// The resource holds sections separated by '|', each made of CRLF-terminated lines.
	private static boolean loadStringTable( String levelname )
	{
		// Holds up to 50 lines of the section being read.
		String[] result = new String[ 50 ];
		byte[] levelData = readResource( levelname );
		if ( levelData == null )
		{
			return false;
		}
		String data = new String( levelData );
		stringTable = null;
		System.gc();
		int wave2Count = 0;
		for ( int i = 0; i < data.length(); i++ )
		{
			if ( data.charAt( i ) == '|' )
			{
				wave2Count++;
			}
		}
		stringTable = new String[ wave2Count + 1 ][];
		int i = 0;
		int dataIndex = 0;
		int lineIndex = 0;
		int textIndex = 0;
		while ( true )
		{
			// Walks every character. '\r' ends a line and skips the '\n' after it; '|' or the last
			// character closes the section. "A\r\nB\r\n|C\r\n" gives {"A", "B"} and {"C"}.
			if ( i < data.length() - 1 && data.charAt( i ) != '|' )
			{
				if ( data.charAt( i ) != '\n' && data.charAt( i ) == '\r' )
				{
					result[ lineIndex++ ] = data.substring( textIndex, i );
					i++;
					textIndex = i + 1;
				}
			}
			else
			{
				stringTable[ dataIndex ] = new String[ lineIndex ];
				while ( --lineIndex >= 0 )
				{
					stringTable[ dataIndex ][ lineIndex ] = result[ lineIndex ];
				}
				dataIndex++;
				lineIndex = 0;
				textIndex = i + 1;
				if ( i >= data.length() - 1 )
				{
					return true;
				}
			}
			i++;
		}
	}

	/**
	 * Writes settings, scores and progress as one record. The field order must match
	 * loadHighScores exactly.
	 */
	private static void saveHighScores()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( bos );
			dos.writeByte( language );
			for ( int i = 0; i < 5; i++ )
			{
				dos.writeInt( bestScores[ i ] );
				dos.write( nameBytes[ i ] );
			}
			dos.writeInt( soundOn );
			dos.writeInt( cameraMinY );
			dos.writeByte( hintsOn );
			dos.writeByte( unlockedLevels );
			dos.writeByte( savedLevel );
			dos.writeByte( savedMarker );
			dos.writeByte( savedGroup );
			dos.writeByte( savedLives );
			dos.writeByte( savedCoins );
			dos.writeInt( savedScore );
			dos.writeByte( hasSavedGame );
			dos.writeInt( checkpointCamera[ 0 ] );
			dos.writeInt( checkpointCamera[ 1 ] );
			dos.write( playerInitials );
			for ( int i = 0; i < startCounts.length; i++ )
			{
				dos.writeShort( startCounts[ i ] );
			}
			for ( int i = 0; i < levelCounters.length; i++ )
			{
				for ( int j = 0; j < levelCounters[ i ].length; j++ )
				{
					dos.writeShort( levelCounters[ i ][ j ] );
				}
			}
			dos.close();
			byte[] blob = bos.toByteArray();
			// The store keeps a single record, with id 1.
			RecordStore rs = RecordStore.openRecordStore( "HiScore", true );
			if ( rs.getNumRecords() == 0 )
			{
				rs.addRecord( blob, 0, blob.length );
			}
			else
			{
				rs.setRecord( 1, blob, 0, blob.length );
			}
			rs.closeRecordStore();
			return;
		}
		catch ( Exception ex )
		{
			return;
		}
	}

	/**
	 * Sets defaults, then reads the record. On the first run it stores the default scores and
	 * settings instead.
	 */
	private static void loadHighScores()
	{
		// These defaults apply even if reading fails partway. An checkpointCamera of -1 means none is set.
		playerInitials = new String( "AAAAA" ).getBytes();
		startCounts = new short[ 2 ];
		levelCounters = new short[ 5 ][ 10 ];
		checkpointCamera = new int[ 2 ];
		checkpointCamera[ 0 ] = -1;
		checkpointCamera[ 1 ] = -1;
		try
		{
			byte[] blob = null;
			RecordStore rs = RecordStore.openRecordStore( "HiScore", true );
			if ( rs.getNumRecords() != 0 )
			{
				blob = rs.getRecord( 1 );
			}
			rs.closeRecordStore();
			if ( blob != null )
			{
				DataInputStream di = new DataInputStream( new ByteArrayInputStream( blob ) );
				language = di.readByte();
				for ( int i = 0; i < 5; i++ )
				{
					bestScores[ i ] = di.readInt();
					di.read( nameBytes[ i ] );
				}
				soundOn = di.readInt();
				cameraMinY = di.readInt();
				hintsOn = di.readByte();
				unlockedLevels = di.readByte();
				savedLevel = di.readByte();
				savedMarker = di.readByte();
				savedGroup = di.readByte();
				savedLives = di.readByte();
				savedCoins = di.readByte();
				savedScore = di.readInt();
				hasSavedGame = di.readByte();
				checkpointCamera[ 0 ] = di.readInt();
				checkpointCamera[ 1 ] = di.readInt();
				di.read( playerInitials );
				for ( int i = 0; i < startCounts.length; i++ )
				{
					startCounts[ i ] = di.readShort();
				}
				for ( int i = 0; i < levelCounters.length; i++ )
				{
					for ( int j = 0; j < levelCounters[ i ].length; j++ )
					{
						levelCounters[ i ][ j ] = di.readShort();
					}
				}
				di.close();
				return;
			}
			// No saved record yet: fill in defaults and store them
			language = -1;
			for ( int i = 0; i < 5; i++ )
			{
				bestScores[ i ] = defaultScores[ i ];
				nameBytes[ i ] = defaultNames[ i ].getBytes();
			}
			soundOn = 1;
			cameraMinY = 1;
			hintsOn = 1;
			unlockedLevels = 1;
			savedLevel = 0;
			savedMarker = 1;
			savedGroup = -1;
			savedLives = 5;
			savedCoins = 0;
			savedScore = 0;
			hasSavedGame = 0;
			saveHighScores();
			return;
		}
		catch ( Exception ex )
		{
			return;
		}
	}

	/**
	 * Clears the screen, stops the music and ends the MIDlet.
	 */
	private static void exitGame()
	{
		clearColor = palette[ 0 ];
		showScreen( 0 );
		stopSong();
		midlet.destroyApp( true );
		midlet.notifyDestroyed();
	}

	// Requests a repaint and waits until the paint pass clears canPaint.
	private void mainLoop()
	{
		canPaint = true;
		repaint();
		serviceRepaints();
		while ( canPaint )
		{
			sleep( 3 );
		}
	}

    /**
     * screenToPaint selects the case paintScreen draws. -1 matches no case.
     */
    private static void showScreen(int screen) {
        screenToPaint = screen;
        instance.mainLoop();
        screenToPaint = -1;
    }

    /**
     * Fixed screens: 0 clears, 1 draws the bottom bar with a label, 2 the startup progress bar, 3
     * the loading bar on the menu background.
     */
    private void paintScreen() {
        switch (screenToPaint) {
            case 0:
                canvasGraphics.setColor(clearColor);
                canvasGraphics.setClip(0, 0, 176, 208);
                canvasGraphics.fillRect(0, 0, 176, 208);
                return;
            case 1: {
                canvasGraphics.setColor(palette[2]);
                canvasGraphics.fillRect(0, 188, 176, 20);
                if (spriteDefs[9] == null) {
                    loadSpriteSet(9, "/typo0", 160, fontFrameSizes);
                }
                drawImage(renderTextColor(labels[4], palette[2]), 88, 198, 3);
                return;
            }
            case 2: {
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 176, 208);
                canvasGraphics.setColor(0x4a8200);
                for (int i = 0; i < 208; i += 2) {
                    canvasGraphics.fillRect(0, i, 176, 1);
                }
                // progressMax must be nonzero. Example: progress 3 of progressMax 12 fills 29 of the
                // 118 inner pixels.
                int w = proportion(progress, progressMax, 118);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(28, 138, 120, 10);
                canvasGraphics.setColor(0xffffff);
                canvasGraphics.drawRect(28, 138, 119, 9);
                canvasGraphics.setColor(0xd6e700);
                canvasGraphics.fillRect(29, 139, w, 8);
                return;
            }
            case 3: {
                textFont = 0;
                Image label = renderTextColor(getString(textData, 2, 0), palette[2]);
                int textWidth = measureText(getString(textData, 2, 0));

                canvasGraphics.setColor(palette[0]);
                canvasGraphics.fillRect(0, 0, 176, 208);

                canvasGraphics.drawImage(menuBackground, 0, 0, 20);

                canvasGraphics.setColor(palette[2]);
                canvasGraphics.fillRect(0, 188, 176, 20);

                canvasGraphics.setColor(palette[0]);
                canvasGraphics.fillRect(0, 188, 176, 1);

                drawImage(label, 4, 190, 20);

                canvasGraphics.setColor(palette[0]);
                canvasGraphics.fillRect(8 + textWidth, 194, 150 - textWidth + 2, 8);
                canvasGraphics.setColor(palette[3]);
                // The bar shrinks as loadStepsLeft runs from 0 to 6. Example: textWidth 50 and
                // loadStepsLeft 3 give a 50-pixel bar.
                canvasGraphics.fillRect(8 + textWidth + 1, 195,
                        ((6 - loadStepsLeft) * (150 - textWidth)) / 6, 6);
                return;
            }
        }
    }

    /**
     * Scales value / total onto 0..scale with integer division.
     */
    private static int proportion(int value, int total, int scale) {
        return (value * scale) / total;
    }

    private void beginProgress(int max) {
        progressMax = max;
        progress = 0;
        showScreen(2);
        sleep(150);
    }

    private void advanceProgress() {
        progress++;
        showScreen(2);
        sleep(50);
    }

    private static void drawText(String text, int x, int y, int color) {
        fontRenderer.drawString(canvasGraphics, text, x, y, color);
    }

    private static void drawImage(Image image, int x, int y, int anchor) {
        canvasGraphics.drawImage(image, x, y, anchor);
    }

    private static void setColor2(int color) {
        canvasGraphics.setColor(color);
    }

    /**
     * Wraps the whole resource in a data stream.
     */
    private static DataInputStream openStream(String path) {
        return new DataInputStream(new ByteArrayInputStream(readResource(path)));
    }

    /**
     * Reads a resource fully. The first pass counts the bytes, and the second reads them into an
     * array of that size. Returns null when the resource cannot be read.
     */
    private static byte[] readResource(String path) {
        System.gc();
        Object unused = null;
        InputStream stream = new Object().getClass().getResourceAsStream(path);
        byte[] buffer = new byte[0x400];
        byte[] data;
        try {
            int total = 0;
            // First pass only measures the resource size
            for (int read; (read = stream.read(buffer, 0, buffer.length)) > 0;)
                total += read;
            stream.close();
            System.gc();
            data = new byte[total];
            InputStream stream2;
            total = (stream2 = new Object().getClass().getResourceAsStream(path)).read(data, 0, data.length);
            for (; total < data.length;)
                total += stream2.read(data, total, data.length - total);
            stream2.close();
        } catch (Exception ex) {
            return null;
        }
        System.gc();
        return data;
    }

    /**
     * Loads name + ".png", or returns null on failure.
     */
    private static Image loadImage(String name) {
        String path = new StringBuffer().append(name).append(".png").toString();
        System.gc();
        Object unused = null;
        Image image;
        try {
            image = Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
        System.gc();
        return image;
    }

    /**
     * Draws one frame of a sprite set. flags holds Graphics-style anchors, and mirroring comes
     * from the sign of the size fields in the frame record.
     */
    public static void drawSprite(int spriteId, int frame, int x, int y, int frameBits, int flags) {
        if (allowRepaint) {
            y += clipY;
        }
        // The low three bits of frameBits select a block of spriteFrameCounts[spriteId] frames. The
        // shift is applied only when the shifted record still lies inside spriteData, and
        // otherwise the base frame is drawn.
        int frameSlot = frameBits & 7;
        if ((frame + (spriteFrameCounts[spriteId] * frameSlot)) * 6 < spriteData[spriteId].length) {
            frame += spriteFrameCounts[spriteId] * frameSlot;
        }
        // Each frame record: offsetX, offsetY, width, height, srcX, srcY (negative size means mirrored)
        int dataPos = frame * 6;
        // The offsets put trimmed frames in their place within the full frame box.
        int drawX = x + spriteData[spriteId][dataPos++];
        int drawY = y + spriteData[spriteId][dataPos++];
        int w;
        if ((w = spriteData[spriteId][dataPos++]) == 0)
            return;
        int h = spriteData[spriteId][dataPos++];
        int flip = 0;
        if (w < 0) {
            w *= -1;
            flip = 1;
        }
        if (h < 0) {
            h *= -1;
            flip |= 2;
        }
        // Source coordinates are stored as signed bytes shifted by 128, so they cover 0 to 255.
        int srcX = spriteData[spriteId][dataPos++] + 0x80;
        int srcY = spriteData[spriteId][dataPos] + 0x80;
        // Anchors: 32 places y at the bottom, 2 centres vertically, 8 places x at the right, 1
        // centres horizontally.
        if ((flags & 0x20) != 0) {
            drawY -= getFrameHeight(spriteId, frame) - 1;
        } else if ((flags & 2) != 0) {
            drawY -= getFrameHeight(spriteId, frame) / 2;
        }
        if ((flags & 8) != 0) {
            drawX -= frameSlot != 7 ? getFrameWidth(spriteId, frame) : getFrameHeight(spriteId, frame);
        } else if ((flags & 1) != 0) {
            drawX -= getFrameWidth(spriteId, frame) / 2;
        }
        if (allowRepaint) {
            // Inside the map window, frames entirely outside are skipped and the rest are clipped
            // to it.
            if ((drawX += clipX) >= clipX + clipWidth || drawY >= clipTop + clipHeight || drawX + w <= clipX ||
                    drawY + h <= clipTop) {
                return;
            }
            canvasGraphics.setClip(clipX, clipTop, clipWidth, clipHeight);
            canvasGraphics.clipRect(drawX, drawY, w, h);
        } else {
            // On screen, frames entirely outside 176 x 208 are skipped; image targets are always
            // drawn.
            if (canvasGraphics == bufferGraphics && (drawX >= 176 || drawY >= 208 || drawX + w <= 0 ||
                    drawY + h <= 0)) {
                return;
            }
            canvasGraphics.setClip(drawX, drawY, w, h);
        }
        if (flip == 0) {
            canvasGraphics.drawImage(spriteImages[spriteId], drawX - srcX, drawY - srcY, 20);
        } else if (flip == 1) {
            // Mirror flags map to Sprite transforms: 2 mirrors horizontally, 1 flips vertically
            // (mirror plus 180), 3 does both (rotate 180).
            canvasGraphics.drawRegion(spriteImages[spriteId], srcX, srcY, w, h, 2, drawX, drawY, 20);
        } else if (flip == 2) {
            canvasGraphics.drawRegion(spriteImages[spriteId], srcX, srcY, w, h, 1, drawX, drawY, 20);
        } else if (flip == 3) {
            canvasGraphics.drawRegion(spriteImages[spriteId], srcX, srcY, w, h, 3, drawX, drawY, 20);
        }
        // Restores the full-screen clip for later drawing.
        canvasGraphics.setClip(0, 0, 176, 208);
    }

    // Reads a pack file: entry count, then per entry a name hash and size, then all entry bodies
    private static void loadResourcePack(String name) {
        DataInputStream stream = openStream(new StringBuffer().append(name).append(".pck").toString());
        try {
            packEntryCount = stream.readUnsignedShort();
            packHashes = new int[packEntryCount];
            packEntries = new byte[packEntryCount][];
            for (int index = 0; index < packEntryCount; index++) {
                packHashes[index] = stream.readInt();
                packEntries[index] = new byte[stream.readUnsignedShort()];
                // The second size field is read and ignored.
                stream.readUnsignedShort();
            }
            for (int index = 0; index < packEntryCount; index++) {
                stream.readFully(packEntries[index]);
            }
            stream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Finds an entry by the hash of its name; the first match wins.
     */
    private static byte[] findResource(String name) {
        int hashCode = name.hashCode();
        for (int index = 0; index < packEntryCount; index++) {
            if (packHashes[index] == hashCode) {
                return packEntries[index];
            }
        }
        return null;
    }

    private static void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipTop = y;
        clipWidth = w;
        clipHeight = h;
    }

    /**
     * setClipRect must run first, because the view size is taken from clipWidth/clipHeight.
     * mapCols/mapRows go to mapWidth/mapHeight, and mapData is read row-major as row * mapWidth
     * + column.
     */
    private static void initMap(byte[] mapBytes, int mapCols, int mapRows, Image image, byte[] extra) {
        mapData = mapBytes;
        mapWidth = mapCols;
        mapHeight = mapRows;
        scrollY = scrollX = cacheRow = cacheCol = viewRow = viewCol = 0;
        scrollInit = true;
        viewWidth = clipWidth;
        viewHeight = clipHeight;
        // One cell more than fits, or two when the window size is not a multiple of 12. 180 wide
        // gives 16 columns and 168 high gives 15 rows.
        cacheCols = (viewWidth / 12) + ((viewWidth % 12) == 0 ? 1 : 2);
        cacheRows = (viewHeight / 12) + ((viewHeight % 12) == 0 ? 1 : 2);
        cachedColumns = new int[cacheCols];
        cachedRows = new int[cacheRows];
        for (int i = 0; i < cachedColumns.length; i++) {
            cachedColumns[i] = -1;
        }
        for (int i = 0; i < cachedRows.length; i++) {
            cachedRows[i] = -1;
        }
        // A smaller map shrinks the view to the map's size.
        if (cacheCols > mapCols) {
            viewWidth = (cacheCols = mapCols) * 12;
        }
        if (cacheRows > mapRows) {
            viewHeight = (cacheRows = mapRows) * 12;
        }
        cachedTiles = new byte[cacheCols * cacheRows];
        for (int i = 0; i < cachedTiles.length; i++) {
            cachedTiles[i] = -1;
        }
        viewMarginX = (clipWidth - viewWidth) / 2;
        viewMarginY = (clipHeight - viewHeight) / 2;
        viewX = clipX + viewMarginX;
        viewY = clipTop + viewMarginY;
        // The cache image is created once and reused by later levels until clearMap drops it.
        if (cacheImage == null) {
            cacheImage = Image.createImage(cacheCols * 12, cacheRows * 12);
            cacheGraphics = cacheImage.getGraphics();
        }
    }

    private static void clearMap() {
        cacheGraphics = null;
        mapData = null;
        cachedTiles = null;
        cacheImage = null;
    }

    private static void resetMap() {
        clearMap();
    }

    /**
     * Jumps straight to a position and refreshes the cache.
     */
    private static void setScroll(int x, int y) {
        viewRow = y / 12;
        viewCol = x / 12;
        scrollY = y;
        scrollX = x;
        cacheCol = viewCol % cacheCols;
        cacheRow = viewRow % cacheRows;
        updateMapTiles();
    }

    /**
     * Clamps the target to the map, then moves scrollX by half the gap plus 1, at most 6 +
     * bulletSpeed, and scrollY by at most 12, or 24 while airborne. Gaps larger than a view are
     * jumped at once.
     */
    private static void scrollTo(int targetX, int targetY) {
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX >= (mapWidth * 12) - viewWidth) {
            targetX = (mapWidth * 12) - viewWidth;
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY >= (mapHeight * 12) - viewHeight) {
            targetY = (mapHeight * 12) - viewHeight;
        }
        if (scrollInit || scrollX - targetX < -viewWidth || (scrollX - targetX) > viewWidth) {
            scrollX = targetX;
        }
        if (scrollInit || scrollY - targetY < -viewHeight || (scrollY - targetY) > viewHeight) {
            scrollY = targetY;
        }
        scrollInit = false;
        if (targetX > scrollX) {
            int g = (targetX - scrollX) >> 1;
            // From 0 toward 40 with bulletSpeed 0, the step is (40 >> 1) + 1 = 21, capped to 6.
            if ((g += 1) > bulletSpeed + 6) {
                g = bulletSpeed + 6;
            }
            scrollX += g;
        } else if (targetX < scrollX) {
            int g = (scrollX - targetX) >> 1;
            if ((g += 1) > bulletSpeed + 6) {
                g = bulletSpeed + 6;
            }
            scrollX -= g;
        }
        if (targetY > scrollY) {
            int g = (targetY - scrollY) >> 1;
            if ((g += 1) > (state == 2 ? 24 : 12)) {
                g = state == 2 ? 24 : 12;
            }
            scrollY += g;
        } else if (targetY < scrollY) {
            int g = (scrollY - targetY) >> 1;
            if ((g += 1) > (state == 2 ? 24 : 12))
                g = state == 2 ? 24 : 12;
            scrollY -= g;
        }
        viewCol = scrollX / 12;
        viewRow = scrollY / 12;
        cacheCol = viewCol % cacheCols;
        cacheRow = viewRow % cacheRows;
        updateMapTiles();
    }

    // Redraws the rows and columns of the wrapping tile cache that no longer show the visible map cells
    private static void updateMapTiles() {
        try {
            int index = 0;
            int a = viewCol + (cacheCols - cacheCol);
            int b;
            if ((b = viewRow + (cacheRows - cacheRow)) < 0) {
                b += mapHeight;
            }
            if (b >= mapHeight) {
                b -= mapHeight;
            }
            if (a < 0) {
                a += mapWidth;
            }
            if (a >= mapWidth) {
                a -= mapWidth;
            }
            int j = a;
            int k = b;
            for (int y = 0; y < cacheRows; y++) {
                // Rows pass: only cache rows whose stored map row in cachedRows differs are
                // redrawn, so a vertical scroll of one tile repaints one row.
                if (y == cacheRow && (b -= cacheRows) < 0) {
                    b += mapHeight;
                }
                if (cachedRows[y] != b) {
                    cachedRows[y] = b;
                    for (int x = 0; x < cacheCols; x++) {
                        if (x == cacheCol && (a -= cacheCols) < 0)
                            a += mapWidth;
                        int n = (b * mapWidth) + a;
                        if (cachedTiles[index++] != mapData[n]) {
                            cachedTiles[index - 1] = (byte)(mapData[n] & 0xFF);
                            // The top two bits of a tile byte pick a block of spriteFrameCounts[0]
                            // frames and the low six bits pick the frame in it. Adding 4 skips to
                            // the srcX/srcY bytes of the six-byte record.
                            n = ((((cachedTiles[index - 1] & 0xFF) >> 6) * spriteFrameCounts[0]) +
                                    (cachedTiles[index - 1] & 0x3F)) * 6;
                            n += 4;
                            int x2 = x * 12;
                            int y2 = y * 12;
                            cacheGraphics.setClip(x2, y2, 12, 12);
                            cacheGraphics.drawImage(spriteImages[0], x2 -
                                    (spriteData[0][n++] + 0x80), y2 -
                                    (spriteData[0][n] + 0x80), 20);
                        }
                        if (++a >= mapWidth)
                            a -= mapWidth;
                    }
                } else
                    index += cacheCols;
                if (++b >= mapHeight) {
                    b -= mapHeight;
                }
            }
            int a2 = j;
            int b2 = k;
            // Columns pass: the same as the rows pass, driven by cachedColumns, so a horizontal
            // scroll repaints only the newly exposed columns.
            for (int x = 0; x < cacheCols; x++) {
                if (x == cacheCol && (a2 -= cacheCols) < 0) {
                    a2 += mapWidth;
                }
                if (cachedColumns[x] != a2) {
                    cachedColumns[x] = a2;
                    for (int y = 0; y < cacheRows; y++) {
                        if (y == cacheRow && (b2 -= cacheRows) < 0)
                            b2 += mapHeight;
                        int n = y * cacheCols + x;
                        int n2 = b2 * mapWidth + a2;
                        if (cachedTiles[n] != mapData[n2]) {
                            cachedTiles[n] = (byte)(mapData[n2] & 0xFF);
                            n2 = ((((cachedTiles[n] & 0xFF) >> 6) * spriteFrameCounts[0]) +
                                    (cachedTiles[n] & 0x3F)) * 6;
                            n2 += 4;
                            int x2 = x * 12;
                            int y2 = y * 12;
                            cacheGraphics.setClip(x2, y2, 12, 12);
                            cacheGraphics.drawImage(spriteImages[0], x2 -
                                    (spriteData[0][n2++] + 0x80), y2 -
                                    (spriteData[0][n2] + 0x80), 20);
                        }
                        if (++b2 >= mapHeight) {
                            b2 -= mapHeight;
                        }
                    }
                }
                if (++a2 >= mapWidth) {
                    a2 -= mapWidth;
                }
            }
        } catch (Exception ex) {
            return;
        }
    }

    // Draws the wrapping tile cache in up to four pieces so the view appears contiguous
    private static void paintMap(Graphics graphics) {
        if (cacheImage == null)
            return;
        int modX = scrollX % 12;
        int modY = scrollY % 12;
        int partRightW = ((cacheCols - cacheCol) * 12) - modX;
        int partBottomH = ((cacheRows - cacheRow) * 12) - modY;
        int restW = viewWidth - partRightW;
        int restH = viewHeight - partBottomH;
        int negX = -(cacheCol * 12) - modX;
        int negY = -(cacheRow * 12) - modY;
        if (cacheRow == 0) {
            if (cacheCol == 0) {
                graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                graphics.drawImage(cacheImage, negX + viewX, negY + viewY, 20);
            } else {
                graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                graphics.clipRect(viewX, viewY, partRightW, viewHeight);
                graphics.drawImage(cacheImage, negX + viewX, negY + viewY, 20);
                graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                graphics.clipRect(partRightW + viewX, viewY, restW, viewHeight);
                graphics.drawImage(cacheImage, partRightW + viewX, negY + viewY, 20);
            }
        } else if (cacheCol == 0) {
            if (partBottomH > 0) {
                graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                graphics.clipRect(viewX, viewY, viewWidth, partBottomH);
                graphics.drawImage(cacheImage, negX + viewX, negY + viewY, 20);
            }
            if (restH > 0) {
                graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                graphics.clipRect(viewX, partBottomH + viewY, viewWidth, restH);
                graphics.drawImage(cacheImage, negX + viewX, partBottomH + viewY, 20);
            }
        } else {
            if (partBottomH > 0) {
                if (partRightW > 0) {
                    graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                    graphics.clipRect(viewX, viewY,
                            partRightW, partBottomH);
                    graphics.drawImage(cacheImage, negX + viewX, negY + viewY, 20);
                }
                if (restW > 0) {
                    graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                    graphics.clipRect(partRightW + viewX, viewY, restW, partBottomH);
                    graphics.drawImage(cacheImage, partRightW + viewX, negY + viewY, 20);
                }
            }
            if (restH > 0) {
                if (partRightW > 0) {
                    graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                    graphics.clipRect(viewX, partBottomH + viewY, partRightW, restH);
                    graphics.drawImage(cacheImage, negX + viewX, partBottomH + viewY, 20);
                }
                if (restW > 0) {
                    graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                    graphics.clipRect(partRightW + viewX, partBottomH + viewY, restW, restH);
                    graphics.drawImage(cacheImage, partRightW + viewX, partBottomH + viewY, 20);
                }
            }
        }
    }

    private static void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    private static void delayFrame(int ms) {
        int remaining;
        if ((remaining = ms - (int) (System.currentTimeMillis() - startTime)) > 0) {
            sleep(remaining);
        }
    }

    private static boolean hasElapsed(int ms) {
        if (ms - (int) (System.currentTimeMillis() - startTime) <= 0) {
            return true;
        }
        return false;
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void loadSongs(String[] names) {
        songData = new byte[names.length][];
        for (int index = 0; index < songData.length; index++) {
            songData[index] = readResource(names[index]);
        }
    }

    private static void playSong(int songIndex, int loops) {
        stopSong();
        // Nothing plays while soundOn is 0, though any current song is still stopped.
        if (soundOn == 0)
            return;
        if (loops < 1) {
            loops = -1;
        }
        try {
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(
                    songData[songIndex]), "audio/midi");
            currentSong = songIndex;
            musicPlayer.realize();
            musicPlayer.prefetch();
            VolumeControl control;
            if ((control = (VolumeControl) ((Controllable) musicPlayer)
                    .getControl("VolumeControl")) != null) {
                control.setLevel(100);
            }
            musicPlayer.setLoopCount(loops);
            musicPlayer.start();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void stopSong() {
        // currentSong -1 means no player exists, so the player is touched only when one was
        // created.
        if (currentSong != -1) {
            try {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            } catch (Exception ex) {
            }
            currentSong = -1;
        }
    }

    private static void loadSpriteSet(int spriteId, String name, int frameCount, short[] defs) {
        spriteFrameCounts[spriteId] = frameCount;
        spriteDefs[spriteId] = defs;
        spriteData[spriteId] = findResource(new StringBuffer().append(name).append(
                ".dat").toString());
        spriteImages[spriteId] = loadImage(name);
    }

    private static void unloadSpriteSet(int spriteId) {
        spriteDefs[spriteId] = null;
        spriteData[spriteId] = null;
        spriteImages[spriteId] = null;
    }

    public static int getFrameWidth(int spriteId, int frame) {
        int index;
        // spriteDefs holds width/height pairs per frame. The frame is reduced modulo spriteFrameCounts,
        // and an index beyond the pairs falls back to the first pair.
        if ((index = frame % spriteFrameCounts[spriteId]) >= spriteDefs[spriteId].length / 2) {
            return spriteDefs[spriteId][0];
        }
        return spriteDefs[spriteId][index * 2];
    }

    public static int getFrameHeight(int spriteId, int frame) {
        int index;
        if ((index = frame % spriteFrameCounts[spriteId]) >= spriteDefs[spriteId].length / 2) {
            return spriteDefs[spriteId][1];
        }
        return spriteDefs[spriteId][index * 2 + 1];
    }
}
