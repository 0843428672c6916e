import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	public static boolean isRunning;
	public static boolean gameOver;
	public static boolean gamePaused;
	public static boolean debug;
	public static boolean refreshPager;
	public static boolean drawState;
	public static boolean drawMenu;
	public static int carouselSize;
	public static byte[] nameChars;
	public static int nameCursor;
	public static short[] shortData;
	public static byte[] byteData;
	public static byte[][] byteBlocks;
	public static int lastScore;
	private static int stateCounter;
	private static byte[] frameOffsetX;
	private static byte[] frameOffsetY;
	private static short shortCounter;
	private static boolean firePressed;
	private static int difficulty;
	public static int tickCount;
	public static GameObject[] objects;
	public static long startTime;
	public static long lastTime;
	public static Image backgroundImage;
	public static short[] layoutPositions;
	public static byte[] cursorData;
	public static byte animPhase;
	public static byte pauseState;
	public static byte pauseTimer;
	public static int animState;
	public static byte[] CHAR_WIDTHS;
	public static byte[] CHAR_MAP;
	public static Image backgroundImage2;
	public static int currentKey;
	public static int bulletCount2;
	private static boolean pauseRequested;
	public static MainClass midlet;
	public static int savedMode;
	public static String level_names;
	private static int cheatEnabled;
	private static int skipCounter;
	public static int animTick;
	private static int carouselIndex;
	private static int menuMode;
	private static int cursorX;
	private static int selectedOption;
	private static short carouselX;
	private static short carouselY;
	private static Image[] carouselImages;
	private static int displayState;
	private static int itemCount;
	private static short listX;
	private static short listTop;
	private static short listTargetX;
	private static Image[] starSprites;
	private static Image listTitle;
	private static int pageIndex;
	private static boolean gameOver2;
	private static int loadedTextHash;
	private static String[][] textTable;
	public static int[] keys2;
	public static int[] keyStates2;
	public static int lastKeyDown2;
	public static int[] keys;
	public static int[] keyStates;
	public static int lastKeyDown;
	public static int heldKeys;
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
	public static int[] exitPos;
	public static byte[] playerInitials;
	public static short[] levelVisits;
	public static short[][] levelCounters;
	public static int savedLevel;
	public static int savedStage;
	public static Graphics graphics;
	public static Graphics screenGraphics;
	public static boolean canPaint;
	public static int clearColor;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int mapX;
	public static int mapY;
	public static int mapWidth;
	public static int mapHeight;
	public static int scrollX;
	public static int scrollY;
	public static int scrollStep;
	public static int[] frameCounts;
	public static final byte[] BOTTOM_BAR_KEY_WIDTHS;
	public static final byte[] CONFIRM_SCREEN_DIGIT_WIDTHS;
	public static final int[] defaultIds;
	public static final String[] defaultNames;
	public static final short[] buttonSize;
	public static final int[] buttonPositions;
	public static final int[] palette;

	public final void keyPressed( int keyCode )
	{
		// The key buffer is a ring of 8 slots, so keys and keyStates need at least 8 entries. The
		// index is masked before use because the post-increment below can leave it at 8.
		lastKeyDown &= 7;
		keys[ lastKeyDown ] = keyCode;
		keyStates[ lastKeyDown++ ] = getGameAction( keyCode );
	}

	public final void keyReleased( int keyCode )
	{
		// Release events use their own ring of 8 slots, masked the same way as in keyPressed.
		lastKeyDown2 &= 7;
		keys2[ lastKeyDown2 ] = keyCode;
		keyStates2[ lastKeyDown2++ ] = getGameAction( keyCode );
	}

	// Each byte of heldKeys marks one held direction: up, down, left, right from the top byte down.
	private static void updateKeyState( int key, int action )
	{
		currentKey = 0;
		// Releases only update held directions in state 4. In every other state they just clear
		// currentKey.
		if ( cheatEnabled != 4 )
		{
			return;
		}
		if ( key == 53 || action == FIRE )
		{
			firePressed = true;
		}
		if ( key == 50 || action == UP )
		{
			currentKey = 0;
			// Masking with 0xFFFFFF clears the top byte, which is the up flag.
			heldKeys = heldKeys & 0xFFFFFF;
		}
		else if ( key == 56 || action == DOWN )
		{
			currentKey = 0;
			heldKeys = heldKeys & ~0xFF0000;
		}
		else if ( key == 52 || action == LEFT )
		{
			currentKey = 0;
			heldKeys = heldKeys & ~0xFF00;
		}
		else if ( key == 54 || action == RIGHT )
		{
			currentKey = 0;
			heldKeys = heldKeys & ~0xFF;
		}
		// After a release, currentKey falls back to a direction still held, checked in the order
		// up, down, left, right.
		if ( ( heldKeys & 0xFF000000 ) != 0 )
		{
			currentKey = KEY_NUM2;
		}
		else if ( ( heldKeys & 0xFF0000 ) != 0 )
		{
			currentKey = KEY_NUM8;
		}
		else if ( ( heldKeys & 0xFF00 ) != 0 )
		{
			currentKey = KEY_NUM4;
		}
		else if ( ( heldKeys & 0xFF ) != 0 )
		{
			currentKey = KEY_NUM6;
		}
	}

	private static void handleKey( int key, int action )
	{
		checkCheatSequence( key );
		if ( action == FIRE )
		{
			// FIRE becomes the centre key 53 only in state 4 while unpaused. Otherwise it acts as
			// the left soft key -6.
			if ( cheatEnabled == 4 && pauseState == 0 )
			{
				key = 53;
			}
			else
			{
				key = -6;
			}
		}
		if ( key == -6 || key == -7 )
		{
			currentKey = key;
			// In state 6, once animTick is past 1, a soft key sets skipCounter to 127 and is
			// swallowed.
			if ( cheatEnabled == 6 && animTick > 1 )
			{
				skipCounter = 127;
				currentKey = 0;
				return;
			}
		}
		else
		{
			if ( key == 50 || action == UP )
			{
				currentKey = KEY_NUM2;
				heldKeys = heldKeys | 0xFF000000;
			}
			else if ( key == 56 || action == DOWN )
			{
				currentKey = KEY_NUM8;
				heldKeys = heldKeys | 0xFF0000;
			}
			else if ( key == 52 || action == LEFT )
			{
				currentKey = KEY_NUM4;
				heldKeys = heldKeys | 0xFF00;
			}
			else if ( key == 54 || action == RIGHT )
			{
				currentKey = KEY_NUM6;
				heldKeys = heldKeys | 0xFF;
			}
			else if ( key == 53 )
			{
				currentKey = 53;
			}
			// Any other key does the same in state 6, but only unpaused and once animTick is past
			// 3.
			if ( pauseState == 0 && animTick > 3 )
			{
				if ( cheatEnabled == 6 )
				{
					skipCounter = 127;
					currentKey = 0;
					return;
				}
			}
		}
	}

	private static void drawHud2() {
		if ( isRunning || animTick == 1 && cheatEnabled == 1 ) {
			isRunning = false;
			graphics.setColor( palette[ 0 ] );
			// The screen is 176x208. Anchor 20 is TOP|LEFT, 24 is TOP|RIGHT, 17 is TOP|HCENTER and
			// 36 is BOTTOM|LEFT.
			graphics.fillRect( 0, 0, 176, 208 );
			graphics.drawImage( backgroundImage2, 0, 0, 20 );
		}
		if ( animTick >= 1 && gameOver ) {
			graphics.setColor( palette[ 2 ] );
			// The soft-key bar takes the bottom 20 pixels, from y 188.
			graphics.fillRect( 0, 188, 176, 20 );
			if ( menuMode == 1 && debug ) {
				graphics.setColor( palette[ 0 ] );
				graphics.fillRect( 0, 0, 176, 188 );
				graphics.setColor( palette[ 7 ] );
				graphics.drawRect( buttonPositions[ bulletCount2 * 2 ] - 1, buttonPositions[ bulletCount2 * 2 + 1 ]
						- 1, 41, 31 );
				drawImage( renderTextColor( getString( level_names, 3, 0 ), palette[ 0 ] ), 88, 10, 17 );
				for ( int i = 0; i < 5; i++ ) {
					if ( i != bulletCount2 ) {
						// Frame i is the highlighted button and frame 5+i+1 the plain one. Frame 5
						// is the lock overlay.
						drawSprite( 11, 5 + i + 1, buttonPositions[ i * 2 ], buttonPositions[ i * 2 + 1 ], 0, 20 );
					} else {
						drawSprite( 11, i, buttonPositions[ i * 2 ], buttonPositions[ i * 2 + 1 ], 0, 20 );
					}
					// Locked entries get an overlay sprite
					if ( i >= exitCount ) {
						drawSprite( 11, 5, buttonPositions[ i * 2 ] + 10 - buttonSize[ 0 ] / 2,
								buttonPositions[ i * 2 + 1 ] + 5 - buttonSize[ 1 ] / 2, 0, 20 );
					}
				}
			}
			debug = false;
			if ( carouselImages != null ) {
				int carouselLength = carouselSize;
				if ( carouselLength > 1 ) {
					int middle = carouselImages[ carouselIndex ].getWidth() >> 1;
					int i2 = ( carouselIndex + 1 ) % carouselLength;
					// Adding carouselLength before subtracting keeps the modulo non-negative. With
					// index 0 and length 5, the previous item is (0+5-1)%5 = 4.
					int i3 = ( ( carouselIndex + carouselLength ) - 1 ) % carouselLength;
					// This is the item two steps back when cursorX is 1, else two steps ahead. It
					// is drawn only while the carousel moves left (1) or right (2).
					int i4 = ( ( carouselIndex + carouselLength ) + ( cursorX == 1 ? -2 : 2 ) ) % carouselLength;
					if ( cursorX == 1 ) {
						int offset = middle + carouselImages[ i3 ].getWidth();
						drawImage( carouselImages[ i4 ], carouselX - offset, carouselY - 2, 24 );
					} else if ( cursorX == 2 ) {
						int offset = middle + carouselImages[ i2 ].getWidth();
						drawImage( carouselImages[ i4 ], carouselX + offset, carouselY - 2, 20 );
					}
					drawImage( carouselImages[ i2 ], carouselX + middle, carouselY - 2, 20 );
					drawImage( carouselImages[ i3 ], carouselX - middle, carouselY - 2, 24 );
				}
				drawImage( carouselImages[ carouselIndex + ( carouselImages.length >> 1 ) ], carouselX, carouselY - 2,
						17 );
			}
			int i7 = 0 + 0;
			int i8 = 0 + 2;
			// The soft-key frame is advanced by one for the selected side. The right key starts at
			// frame 2.
			if ( selectedOption == 1 ) {
				i7 += 1;
			} else if ( selectedOption == 2 ) {
				i8 += 1;
			}
			if ( displayState == 1 ) {
				drawSprite( 12, i7, 0, 188, 0, 20 );
			}
			if ( itemCount == 1 ) {
				if ( cheatEnabled == 1 && menuMode == 0 ) {
					i8 += 2;
				}
				drawSprite( 12, i8, 176, 188, 0, 24 );
			}
		}
	}

	private static void drawScoreBoard()
	{
		int i = -1;
		// If lastScore matches several rows, the last match is highlighted.
		for ( int j = 0; j < bestScores.length; j++ )
		{
			if ( lastScore == bestScores[ j ] )
			{
				i = j;
			}
		}
		if ( i != -1 )
		{
			// drawList only draws while gamePaused is true, so it is forced on here and restored
			// afterwards.
			gamePaused = true;
		}
		drawList( 30, 0, 5 );
		drawHud2();
		// The highlight star blinks, shown for 8 of every 16 ticks. It appears only once the list
		// has settled at x 88.
		if ( i != -1 && animTick % 16 >= 8 )
		{
			if ( listX == 88 )
			{
				// The row y matches drawList's item rows: 30 + 10 + i*28 = 40 + i*28.
				drawImage( starSprites[ 5 ], listX, 40 + i * 28, 17 );
			}
		}
		if ( i != -1 )
		{
			gamePaused = false;
		}
	}

	private static void drawWidePager()
	{
		if ( !refreshPager )
		{
			return;
		}
		refreshPager = false;
		animState = 0;
		int width = 0;
		// BOTTOM_BAR_KEY_WIDTHS holds item counts per page, so this sum is the first item of the
		// page. With counts 3 and 4, page 2 starts at item 7.
		for ( int i = 0; i < pageIndex; i++ )
		{
			width += BOTTOM_BAR_KEY_WIDTHS[ i ];
		}
		drawList( 30, width, BOTTOM_BAR_KEY_WIDTHS[ pageIndex ] );
		drawHud2();
		if ( pageIndex > 0 )
		{
			drawImage( renderTextColor( "<", palette[ 2 ] ), 88 - ( measureText( "<" ) << 1 ), 189, 17 );
		}
		// Pages run from 0 to 9. The arrows sit twice their own width either side of the centre, x
		// 88.
		if ( pageIndex < 9 )
		{
			drawImage( renderTextColor( ">", palette[ 2 ] ), 88 + ( measureText( ">" ) << 1 ), 189, 17 );
		}
	}

	private static void drawNarrowPager()
	{
		animState = 0;
		int width = 0;
		for ( int i = 0; i < pageIndex; i++ )
		{
			width += CONFIRM_SCREEN_DIGIT_WIDTHS[ i ];
		}
		drawList( 12, width, CONFIRM_SCREEN_DIGIT_WIDTHS[ pageIndex ] );
		drawHud2();
		if ( pageIndex > 0 )
		{
			drawImage( renderTextColor( "<", palette[ 2 ] ), 88 - ( measureText( "<" ) << 1 ), 189, 17 );
		}
		// This pager has pages 0 to 3.
		if ( pageIndex < 3 )
		{
			drawImage( renderTextColor( ">", palette[ 2 ] ), 88 + ( measureText( ">" ) << 1 ), 189, 17 );
		}
	}

	private static void drawNameEntry()
	{
		// Forces drawList to draw, as in drawScoreBoard.
		gamePaused = true;
		drawList( 40, 0, 0 );
		drawHud2();
		if ( listTop == 0 )
		{
			for ( int i = 0; i < 5; i++ )
			{
				graphics.setColor( palette[ 1 ] );
				// The cursor box is one pixel outside the 18-pixel cell. Cells are 19 pixels
				// apart, starting at x 38.
				graphics.drawRect( 37 + nameCursor * 19, 54, 19, 19 );
				graphics.setColor( palette[ 8 ] );
				graphics.fillRect( 38 + i * 19, 55, 18, 18 );
				drawImage( renderTextColor( new String( nameChars, i, 1 ), palette[ 8 ] ), 43 + i * 19, 57, 20 );
			}
		}
		gamePaused = false;
	}

	private static void drawLevelSelect( byte type )
	{
		graphics.setColor( palette[ 0 ] );
		graphics.fillRect( 0, 0, 176, 208 );
		drawImage( backgroundImage, 0, 0, 20 );
		if ( type == 0 )
		{
			drawSprite( 7, cursorData[ 0 ], proportion( layoutPositions[ 0 ], 176, 176 ), layoutPositions[ 1 ] * 1, 0, 36 );
			if ( animPhase == 0 )
			{
				drawSprite( 7, cursorData[ 2 ], proportion( layoutPositions[ 4 ], 176, 176 ), ( ( layoutPositions[ 5 ] + 3 * ( cursorData[ 2 ] - 3 ) ) * 1 ), 0, 36 );
				return;
			}
			if ( animPhase == 1 )
			{
				drawSprite( 7, cursorData[ 1 ], proportion( layoutPositions[ 2 ], 176, 176 ), layoutPositions[ 3 ] * 1, 0, 36 );
				drawSprite( 7, cursorData[ 3 ], proportion( layoutPositions[ 6 ], 176, 176 ), layoutPositions[ 7 ] * 1, 0, 36 );
				return;
			}
			if ( animPhase >= 2 )
			{
				// The animation frame advances once every 4 steps of cursorData[3]. Past the last
				// frame of set 6, a still sprite with an overlay is drawn instead.
				if ( cursorData[ 3 ] >> 2 < frameCounts[ 6 ] )
				{
					drawSprite( 6, cursorData[ 3 ] >> 2, proportion( layoutPositions[ 6 ], 176, 176 ), layoutPositions[ 7 ] * 1, 0, 36 );
					return;
				}
				drawSprite( 1, 2, proportion( layoutPositions[ 6 ], 176, 176 ), layoutPositions[ 7 ] * 1, 0, 36 );
				drawSprite( 2, 0, proportion( layoutPositions[ 6 ], 176, 176 ) + frameOffsetX[ 28 ], layoutPositions[ 7 ] * 1 - getFrameHeight( 1, 2 ) + frameOffsetY[ 28 ], 0, 20 );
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
				if ( cursorData[ 3 ] >> 2 < frameCounts[ 6 ] )
				{
					drawSprite( 6, cursorData[ 3 ] >> 2, proportion( layoutPositions[ 6 ], 176, 176 ), layoutPositions[ 7 ] * 1, 0, 36 );
					return;
				}
				drawSprite( 1, 2, proportion( layoutPositions[ 6 ], 176, 176 ), layoutPositions[ 7 ] * 1, 0, 36 );
				drawSprite( 2, 0, proportion( layoutPositions[ 6 ], 176, 176 ) + frameOffsetX[ 28 ], layoutPositions[ 7 ] * 1 - getFrameHeight( 1, 2 ) + frameOffsetY[ 28 ], 0, 20 );
				return;
			}
			if ( animPhase == 1 )
			{
				drawSprite( 7, cursorData[ 2 ], proportion( layoutPositions[ 4 ], 176, 176 ), layoutPositions[ 5 ] * 1, 0, 36 );
				drawSprite( 7, cursorData[ 3 ], proportion( layoutPositions[ 6 ], 176, 176 ), layoutPositions[ 7 ] * 1, 0, 36 );
				return;
			}
			if ( animPhase >= 2 )
			{
				drawSprite( 7, cursorData[ 3 ], proportion( layoutPositions[ 6 ], 176, 176 ), layoutPositions[ 7 ] * 1, 0, 36 );
				return;
			}
		}
	}

	private static void loadScreen( byte lineIndex, byte sectionIndex )
	{
		// The old item images are released before the title image is rendered.
		starSprites    = null;
		System.gc();
		listTitle    = renderTextColor( getString( level_names, lineIndex, sectionIndex ), palette[ 2 ] );
		// The list starts off screen, at 4 times the centre x and below the bottom edge, so
		// animateList slides it in.
		listX   = 88 * 4;
		listTargetX    = 88;
		listTop   = 208;
		// cursorX 3 matches neither side branch in drawHud2, so no extra carousel item is drawn.
		cursorX             = 3;
		carouselX               = 88;
		carouselY               = 208;
	}

	// Slides the list panel up first, then moves its items horizontally towards the target.
	private static void animateList()
	{
		// gamePaused stays true until the slide finishes, which keeps drawList drawing every
		// frame.
		gamePaused = true;
		if ( listTop > 15 )
		{
			// The list rises 15 pixels per call. From 208 it takes 13 steps to reach 13, and it
			// snaps to 0 on the 14th.
			listTop -= 15;
			return;
		}
		listTop = 0;
		if ( abs( listTargetX - listX ) > 20 )
		{
			// It then moves 20 pixels per call. From 352 it takes 13 steps to reach 92, and the
			// remaining 4 pixels are snapped.
			listX += 20 * sign( listTargetX - listX );
			return;
		}
		listX = listTargetX;
		gamePaused = false;
	}

	private static void drawList( int itemHeight, int segmentStart, int segmentCount )
	{
		if ( !gamePaused )
		{
			return;
		}
		// Setting gameOver makes drawHud2 repaint the soft-key bar over the list.
		gameOver = true;
		graphics.setColor( palette[ 6 ] );
		graphics.fillRect( 0, listTop, 176, 208 - listTop );
		graphics.setColor( palette[ 8 ] );
		graphics.fillRect( 0, listTop, 176, 17 );
		drawImage( listTitle, 88, listTop, 17 );
		if ( listTop == 0 && starSprites != null )
		{
			int end = Math.min( starSprites.length, segmentStart + segmentCount );
			int x = 0;
			for ( int i = segmentStart; i < end; i++ )
			{
				int xPos = listX;
				if ( listX > 88 )
				{
					// While entering from the right, earlier items reach the centre first. Each
					// item is clamped at x 88 so none overshoots.
					xPos = Math.max( listX + ( i - end ) * 28, 88 );
				}
				else if ( listX < 88 )
				{
					xPos = Math.min( listX + ( i - segmentStart ) * 28, 88 );
				}
				int yPos = itemHeight + 10 + ( i - segmentStart ) * 28;
				if ( cheatEnabled == 10 && pageIndex < 3 && i > segmentStart )
				{
					yPos += 72;
				}
				drawImage( starSprites[ i ], xPos, yPos, 17 );
			}
		}
	}

	private static Image createSpriteImage( int spriteType, int spriteIndex )
	{
		int width = getFrameWidth( spriteType, spriteIndex );
		int height = getFrameHeight( spriteType, spriteIndex );
		Image img = Image.createImage( width, height );
		Graphics g = img.getGraphics();
		g.setColor( palette[ 6 ] );
		g.fillRect( 0, 0, width, height );
		// drawSprite draws through the shared graphics field. It is pointed at the image here and
		// must be restored to screenGraphics afterwards.
		graphics = g;
		drawSprite( spriteType, spriteIndex, 0, 0, 0, 20 );
		graphics = screenGraphics;
		return img;
	}

	private static Image renderText( String text )
	{
		return renderTextColor( text, palette[ 6 ] );
	}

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
			// Characters above 127 are looked up in CHAR_MAP, the rest map directly from ' '
			short charValue = (short)(byte)text.charAt( i );
			short spriteIndex;
			if ( charValue < 0 )
			{
				// Adding 256 and taking % 256 turns a signed CHAR_MAP byte into 0..255.
				spriteIndex = (short)( ( CHAR_MAP[ charValue + 256 - 161 ] + 256 ) % 256 );
			}
			else
			{
				spriteIndex = (short)( charValue - 32 );
			}
			graphics = g;
			drawSprite( 9 + animState, spriteIndex, x, 0, 0, 20 );
			graphics = screenGraphics;
			x += CHAR_WIDTHS[ spriteIndex ];
		}
		return img;
	}

	private static void drawText( String text, int setIndex, int x, int y, int anchor )
	{
		// Text starting with "$" is a sprite number from set 3, not text.
		if ( text.startsWith( "$" ) )
		{
			drawSprite( 3, Integer.parseInt( text.substring( 1 ) ), x, y, 0, anchor );
			return;
		}
		int width = measureText( text );
		// Anchor bits: RIGHT (8) shifts by the full width, HCENTER (1) by half. BOTTOM (0x20)
		// lifts by the 16-pixel line height, VCENTER (2) by 8.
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
				spriteIndex = (short)( ( CHAR_MAP[ charValue + 256 - 161 ] + 256 ) % 256 );
			}
			else
			{
				spriteIndex = (short)( charValue - 32 );
			}
			drawSprite( 9 + setIndex, spriteIndex, x, y, 0, 20 );
			x += CHAR_WIDTHS[ spriteIndex ];
		}
	}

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
				spriteIndex = ( CHAR_MAP[ 256 + character - 161 ] + 256 ) % 256;
			}
			else
			{
				spriteIndex = ( character - 32 );
			}
			width += CHAR_WIDTHS[ spriteIndex ];
		}
		// 2 pixels of padding are added to every measured width.
		return width + 2;
	}

	public final void hideNotify()
	{
		if ( drawState )
		{
			// Hiding the canvas in state 3 or 4 forces a pause.
			if ( cheatEnabled == 4 || cheatEnabled == 3 )
			{
				pauseState = -1;
				pauseTimer   = 0;
			}
			stopSong();
		}
	}

	public final void showNotify()
	{
		drawMenu           = drawState;
		// Key state is cleared so keys held while hidden don't stay pressed.
		currentKey  = 0;
		lastKeyDown    = 0;
		lastKeyDown2   = 0;
		heldKeys   = 0;
	}

	private static void changeScreen()
	{
		drawMenu = false;
		if ( cheatEnabled == 4 )
		{
			gameOver2 = true;
			pauseRequested      = true;
		}
		switch ( cheatEnabled )
		{
			// Fall-through is intended here. State 1 also sets isRunning, state 14 always plays
			// song 0, and every listed state sets the redraw flags.
			case 1:
				isRunning = true;
			case 14:
				if ( ( menuMode == 0 ) || ( cheatEnabled == 14 ) )
				{
					playSong( 0, 0 );
				}
				else if ( menuMode == 1 )
				{
					playSong( 2, 1 );
				}
			case 8: case 9 : case 10 : case 11: case 13:
				gameOver = true;
				gamePaused = true;
				refreshPager = true;
				debug = true;
				break;
			default:
				break;
		}
	}

	private static String[] loadStringArray( int sectionIndex, int count, int offset )
	{
		String[] result = new String[ count ];
		for ( int i = 0; i < count; i++ )
		{
			result[ i ] = getString( level_names, offset + i, sectionIndex );
		}
		return result;
	}

	private static String getString( String path, int lineIndex, int sectionIndex )
	{
		// The table is reloaded only when the path's hash changes. An index out of range gives "".
		if ( path.hashCode() != loadedTextHash )
		{
			loadStringTable( path );
			loadedTextHash = path.hashCode();
		}
		if ( sectionIndex < textTable.length && lineIndex < textTable[ sectionIndex ].length )
		{
			return textTable[ sectionIndex ][ lineIndex ];
		}
		return "";
	}

	// The resource holds sections separated by '|', each made of CRLF-terminated lines.
	private static boolean loadStringTable( String levelname )
	{
		// A section can hold at most 50 lines.
		String[] result = new String[ 50 ];
		byte[] levelData = readResource( levelname );
		if ( levelData == null )
		{
			// A missing resource leaves the previous table in place.
			return false;
		}
		String data = new String( levelData );
		textTable = null;
		System.gc();
		int wave2Count = 0;
		for ( int i = 0; i < data.length(); i++ )
		{
			if ( data.charAt( i ) == '|' )
			{
				wave2Count++;
			}
		}
		// The number of sections is one more than the number of '|' characters.
		textTable = new String[ wave2Count + 1 ][];
		int i = 0;
		int dataIndex = 0;
		int lineIndex = 0;
		int textIndex = 0;
		while ( true )
		{
			if ( i < data.length() - 1 && data.charAt( i ) != '|' )
			{
				if ( data.charAt( i ) != '\n' && data.charAt( i ) == '\r' )
				{
					result[ lineIndex++ ] = data.substring( textIndex, i );
					// This skips the '\n' after '\r', so the next line starts after the CRLF.
					i++;
					textIndex = i + 1;
				}
			}
			else
			{
				textTable[ dataIndex ] = new String[ lineIndex ];
				while ( --lineIndex >= 0 )
				{
					textTable[ dataIndex ][ lineIndex ] = result[ lineIndex ];
				}
				dataIndex++;
				lineIndex = 0;
				textIndex = i + 1;
				// The last character of the data always ends a section and is never part of a
				// line, so the text should end with a terminator.
				if ( i >= data.length() - 1 )
				{
					return true;
				}
			}
			i++;
		}
	}

	private static void saveHighScores()
	{
		try
		{
			// The layout must match loadHighScores field for field. Names are written and read as
			// whole arrays, so their lengths must agree.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( bos );
			dos.writeByte( savedMode );
			for ( int i = 0; i < 5; i++ )
			{
				dos.writeInt( bestScores[ i ] );
				dos.write( nameBytes[ i ] );
			}
			dos.writeInt( savedLevel );
			dos.writeInt( savedStage );
			dos.writeByte( difficulty );
			dos.writeByte( exitCount );
			dos.writeByte( levelCopy );
			dos.writeByte( animTicks );
			dos.writeByte( direction );
			dos.writeByte( layoutIndex );
			dos.writeByte( bonus );
			dos.writeInt( extraScore );
			dos.writeByte( bonusFlag );
			dos.writeInt( exitPos[ 0 ] );
			dos.writeInt( exitPos[ 1 ] );
			dos.write( playerInitials );
			for ( int i = 0; i < levelVisits.length; i++ )
			{
				dos.writeShort( levelVisits[ i ] );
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
			RecordStore rs = RecordStore.openRecordStore( "HiScore", true );
			if ( rs.getNumRecords() == 0 )
			{
				rs.addRecord( blob, 0, blob.length );
			}
			else
			{
				// The data is always kept in record 1, the first record added to the store.
				rs.setRecord( 1, blob, 0, blob.length );
			}
			rs.closeRecordStore();
			return;
		}
		catch ( Exception ex )
		{
			// Save failures are ignored, so the previous record stays as it was.
			return;
		}
	}

	private static void loadHighScores()
	{
		// These defaults apply even if reading fails partway. An exitPos of -1 means none is set.
		playerInitials = new String( "AAAAA" ).getBytes();
		levelVisits = new short[ 2 ];
		levelCounters = new short[ 5 ][ 10 ];
		exitPos = new int[ 2 ];
		exitPos[ 0 ] = -1;
		exitPos[ 1 ] = -1;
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
				savedMode = di.readByte();
				for ( int i = 0; i < 5; i++ )
				{
					bestScores[ i ] = di.readInt();
					di.read( nameBytes[ i ] );
				}
				savedLevel = di.readInt();
				savedStage = di.readInt();
				difficulty = di.readByte();
				exitCount = di.readByte();
				levelCopy = di.readByte();
				animTicks = di.readByte();
				direction = di.readByte();
				layoutIndex = di.readByte();
				bonus = di.readByte();
				extraScore = di.readInt();
				bonusFlag = di.readByte();
				exitPos[ 0 ] = di.readInt();
				exitPos[ 1 ] = di.readInt();
				di.read( playerInitials );
				for ( int i = 0; i < levelVisits.length; i++ )
				{
					levelVisits[ i ] = di.readShort();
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
			savedMode = -1;
			for ( int i = 0; i < 5; i++ )
			{
				// bestScores and nameBytes must already be allocated before this runs.
				bestScores[ i ] = defaultIds[ i ];
				nameBytes[ i ] = defaultNames[ i ].getBytes();
			}
			savedLevel = 1;
			savedStage = 1;
			difficulty = 1;
			exitCount = 1;
			levelCopy = 0;
			animTicks = 1;
			direction = -1;
			layoutIndex = 5;
			bonus = 0;
			extraScore = 0;
			bonusFlag = 0;
			// The defaults are stored at once so the next launch finds a record.
			saveHighScores();
			return;
		}
		catch ( Exception ex )
		{
			return;
		}
	}

	private static void exitGame()
	{
		// The screen is cleared and sound stopped before the MIDlet is destroyed.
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
		// Polls every 3 ms until the paint pass clears canPaint.
		while ( canPaint )
		{
			sleep( 3 );
		}
	}
}
