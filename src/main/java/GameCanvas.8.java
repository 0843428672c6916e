import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean isRunning;

    public static boolean gameOver;

    public static boolean busy;

    public static boolean isDebugMode;

    public static boolean exiting;

    public static int clipY;

    public static boolean drawState;

    public static boolean drawMenu;

    public static String[] labels;

    public static GameCanvas instance;

    public static byte[] blockTiles;

    public static byte[][] tileTypes;

    private static int frozenTicks;

    private static int coinCount2;

    private static int actionTimer;

    private static int actionFrames;

    private static int state;

    private static int facingDir;

    public static int bulletSpeed;

    private static Effect[] effects;

    public static int drawStatusBar;

    public static int spriteCount;

    public static long currentTime;

    public static Image backgroundImage;

    public static byte animPhase;

    public static int animState;

    public static Image backgroundImage2;

    public static MainClass midlet;

    public static String textData;

    private static HttpConnection connection;

    private static InputStream responseStream;

    private static int fadeStep;

    private static BitmapFont fontRenderer;

    public static int bestRank;

    public static Graphics canvasGraphics;

    public static Graphics bufferGraphics;

    public static int cursorState;

    public int posX;

    public int posY;

    public static int clearColor;

    /**
     * cursorState selects the case paintScreen draws. -1 matches no case.
     */
    private static void showScreen(int screen) {
        cursorState = screen;
        instance.mainLoop();
        cursorState = -1;
    }

    private void paintScreen() {
        switch (cursorState) {
            case 0:
                canvasGraphics.setColor(clearColor);
                canvasGraphics.setClip(0, 0, 176, 208);
                canvasGraphics.fillRect(0, 0, 176, 208);
                return;
            case 1: {
                canvasGraphics.setColor(palette[2]);
                canvasGraphics.fillRect(0, 188, 176, 20);
                // The font sprite set is loaded the first time this screen paints.
                if (spriteDefs[9] == null) {
                    loadSpriteSet(9, "/typo0", 160, frameOffsets2);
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
                // posY must be nonzero. Example: posX 3 of posY 12 fills 29 of the 118 inner
                // pixels.
                int w = proportion(posX, posY, 118);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(28, 138, 120, 10);
                canvasGraphics.setColor(0xffffff);
                canvasGraphics.drawRect(28, 138, 119, 9);
                canvasGraphics.setColor(0xd6e700);
                canvasGraphics.fillRect(29, 139, w, 8);
                return;
            }
            case 3: {
                animState = 0;
                Image label = renderTextColor(getString(textData, 2, 0), palette[2]);
                int textWidth = measureText(getString(textData, 2, 0));

                canvasGraphics.setColor(palette[0]);
                canvasGraphics.fillRect(0, 0, 176, 208);

                canvasGraphics.drawImage(backgroundImage2, 0, 0, 20);

                canvasGraphics.setColor(palette[2]);
                canvasGraphics.fillRect(0, 188, 176, 20);

                canvasGraphics.setColor(palette[0]);
                canvasGraphics.fillRect(0, 188, 176, 1);

                drawImage(label, 4, 190, 20);

                canvasGraphics.setColor(palette[0]);
                canvasGraphics.fillRect(8 + textWidth, 194, 150 - textWidth + 2, 8);
                canvasGraphics.setColor(palette[3]);
                // The bar shrinks as fadeStep runs from 0 to 6. Example: textWidth 50 and fadeStep
                // 3 give a 50-pixel bar.
                canvasGraphics.fillRect(8 + textWidth + 1, 195,
                        ((6 - fadeStep) * (150 - textWidth)) / 6, 6);
                return;
            }
        }
    }

    /**
     * value * scale must fit in an int, and a zero total throws.
     */
    private static int proportion(int value, int total, int scale) {
        return (value * scale) / total;
    }

    private void beginProgress(int max) {
        posY = max;
        posX = 0;
        showScreen(2);
        sleep(150);
    }

    private void advanceProgress() {
        posX++;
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

    private static DataInputStream openStream(String path) {
        return new DataInputStream(new ByteArrayInputStream(readResource(path)));
    }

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

    public static void drawSprite(int spriteId, int frame, int x, int y, int frameBits, int flags) {
        if (allowRepaint) {
            y += clipY;
        }
        // The low three bits of frameBits select a block of frameDelays[spriteId] frames. The
        // shift is applied only when the shifted record still lies inside spriteData, and
        // otherwise the base frame is drawn.
        int frameSlot = frameBits & 7;
        if ((frame + (frameDelays[spriteId] * frameSlot)) * 6 < spriteData[spriteId].length) {
            frame += frameDelays[spriteId] * frameSlot;
        }
        // Each frame record: offsetX, offsetY, width, height, srcX, srcY (negative size means mirrored)
        int dataPos = frame * 6;
        int drawX2 = x + spriteData[spriteId][dataPos++];
        int drawY2 = y + spriteData[spriteId][dataPos++];
        int w;
        // A zero width marks an empty frame, so nothing is drawn.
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
        // Source coordinates are stored as signed bytes biased by -128. Adding 0x80 restores
        // 0..255.
        int srcX = spriteData[spriteId][dataPos++] + 0x80;
        int srcY = spriteData[spriteId][dataPos] + 0x80;
        // Flag 0x20 anchors the bottom edge and 2 centres vertically. Flag 8 anchors the right
        // edge and 1 centres horizontally. In slot 7 the height is used as the horizontal extent.
        if ((flags & 0x20) != 0) {
            drawY2 -= getFrameHeight(spriteId, frame) - 1;
        } else if ((flags & 2) != 0) {
            drawY2 -= getFrameHeight(spriteId, frame) / 2;
        }
        if ((flags & 8) != 0) {
            drawX2 -= frameSlot != 7 ? getFrameWidth(spriteId, frame) : getFrameHeight(spriteId, frame);
        } else if ((flags & 1) != 0) {
            drawX2 -= getFrameWidth(spriteId, frame) / 2;
        }
        // In repaint mode, coordinates are relative to the clip rectangle from setClipRect, and
        // sprites wholly outside it are skipped.
        if (allowRepaint) {
            if ((drawX2 += clipX) >= clipX + clipWidth || drawY2 >= clipTop + clipHeight || drawX2 + w <= clipX ||
                    drawY2 + h <= clipTop) {
                return;
            }
            canvasGraphics.setClip(clipX, clipTop, clipWidth, clipHeight);
            canvasGraphics.clipRect(drawX2, drawY2, w, h);
        } else {
            // Off-screen culling happens only when drawing into bufferGraphics.
            if (canvasGraphics == bufferGraphics && (drawX2 >= 176 || drawY2 >= 208 || drawX2 + w <= 0 ||
                    drawY2 + h <= 0)) {
                return;
            }
            canvasGraphics.setClip(drawX2, drawY2, w, h);
        }
        // A negative width sets bit 1 and maps to Sprite.TRANS_MIRROR (2). A negative height sets
        // bit 2 and maps to TRANS_MIRROR_ROT180 (1). Both together equal TRANS_ROT180 (3).
        // Unflipped frames draw the whole sheet offset under the clip instead of using drawRegion.
        if (flip == 0) {
            canvasGraphics.drawImage(spriteImages[spriteId], drawX2 - srcX, drawY2 - srcY, 20);
        } else if (flip == 1) {
            canvasGraphics.drawRegion(spriteImages[spriteId], srcX, srcY, w, h, 2, drawX2, drawY2, 20);
        } else if (flip == 2) {
            canvasGraphics.drawRegion(spriteImages[spriteId], srcX, srcY, w, h, 1, drawX2, drawY2, 20);
        } else if (flip == 3) {
            canvasGraphics.drawRegion(spriteImages[spriteId], srcX, srcY, w, h, 3, drawX2, drawY2, 20);
        }
        // Restores the full-screen clip so later drawing is not confined to this sprite.
        canvasGraphics.setClip(0, 0, 176, 208);
    }

    // Reads a pack file: entry count, then per entry a name hash and size, then all entry bodies
    private static void loadResourcePack(String name) {
        DataInputStream stream = openStream(new StringBuffer().append(name).append(".pck").toString());
        try {
            lastPressed = stream.readUnsignedShort();
            animOffsets = new int[lastPressed];
            mapLayers = new byte[lastPressed][];
            for (int index = 0; index < lastPressed; index++) {
                animOffsets[index] = stream.readInt();
                mapLayers[index] = new byte[stream.readUnsignedShort()];
                // Each header entry carries a third unsigned short that is read and discarded.
                // Bodies follow in header order and must match those sizes.
                stream.readUnsignedShort();
            }
            for (int index = 0; index < lastPressed; index++) {
                stream.readFully(mapLayers[index]);
            }
            stream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static byte[] findResource(String name) {
        // Lookup is by String.hashCode of the full name, so two names with the same hash resolve
        // to the first entry. An unknown name returns null.
        int hashCode = name.hashCode();
        for (int index = 0; index < lastPressed; index++) {
            if (animOffsets[index] == hashCode) {
                return mapLayers[index];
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
     * mapCols/mapRows go to mapStartX/frameDelay, and mapData is read row-major as row * mapStartX
     * + column.
     */
    private static void initMap(byte[] mapBytes, int mapCols, int mapRows, Image image, byte[] extra) {
        mapData = mapBytes;
        mapStartX = mapCols;
        frameDelay = mapRows;
        cameraMinY2 = cameraMinX = rowIndex = colIndex = mapEndY = mapEndX = 0;
        scrollInit = true;
        viewWidth = clipWidth;
        viewHeight = clipHeight;
        // The cache is one tile wider than the view, or two when the view is not a whole number of
        // tiles, so a tile scrolled partly off screen still has a slot. Example: a width of 176
        // gives 14 + 2 = 16 columns.
        cacheCols = (viewWidth / 12) + ((viewWidth % 12) == 0 ? 1 : 2);
        cacheRows = (viewHeight / 12) + ((viewHeight % 12) == 0 ? 1 : 2);
        columnCache = new int[cacheCols];
        colOffsets = new int[cacheRows];
        // -1 matches no map row or column, so the first update redraws every cache row and column.
        for (int i = 0; i < columnCache.length; i++) {
            columnCache[i] = -1;
        }
        for (int i = 0; i < colOffsets.length; i++) {
            colOffsets[i] = -1;
        }
        // A map smaller than the view shrinks the cache and the view to the map, and the leftover
        // margin is split evenly to centre it.
        if (cacheCols > mapCols) {
            viewWidth = (cacheCols = mapCols) * 12;
        }
        if (cacheRows > mapRows) {
            viewHeight = (cacheRows = mapRows) * 12;
        }
        tileAttributes = new byte[cacheCols * cacheRows];
        for (int i = 0; i < tileAttributes.length; i++) {
            tileAttributes[i] = -1;
        }
        exitRequested = (clipWidth - viewWidth) / 2;
        fieldHeight = (clipHeight - viewHeight) / 2;
        drawX = clipX + exitRequested;
        cellSize = clipTop + fieldHeight;
        // The cache image is made only when none exists. clearMap drops it so the next initMap can
        // size a new one.
        if (logoImage == null) {
            logoImage = Image.createImage(cacheCols * 12, cacheRows * 12);
            logoGraphics = logoImage.getGraphics();
        }
    }

    private static void clearMap() {
        logoGraphics = null;
        mapData = null;
        tileAttributes = null;
        logoImage = null;
    }

    private static void resetMap() {
        clearMap();
    }

    private static void setScroll(int x, int y) {
        mapEndY = y / 12;
        mapEndX = x / 12;
        cameraMinY2 = y;
        cameraMinX = x;
        colIndex = mapEndX % cacheCols;
        rowIndex = mapEndY % cacheRows;
        updateMapTiles();
    }

    private static void scrollTo(int targetX, int targetY) {
        // Clamping keeps the view inside the map. initMap has already shrunk viewWidth/viewHeight
        // to the map size, so the upper bound is never negative.
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX >= (mapStartX * 12) - viewWidth) {
            targetX = (mapStartX * 12) - viewWidth;
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY >= (frameDelay * 12) - viewHeight) {
            targetY = (frameDelay * 12) - viewHeight;
        }
        // On the first call, or when the target is more than a view away, the camera snaps to it
        // instead of easing.
        if (scrollInit || cameraMinX - targetX < -viewWidth || (cameraMinX - targetX) > viewWidth) {
            cameraMinX = targetX;
        }
        if (scrollInit || cameraMinY2 - targetY < -viewHeight || (cameraMinY2 - targetY) > viewHeight) {
            cameraMinY2 = targetY;
        }
        scrollInit = false;
        // Easing moves half the remaining distance plus one. The +1 lets a gap of 1 close, since 1
        // >> 1 is 0. Example: a gap of 30 gives 16, capped at 12 vertically unless state is 2.
        if (targetX > cameraMinX) {
            int g = (targetX - cameraMinX) >> 1;
            if ((g += 1) > bulletSpeed + 6) {
                g = bulletSpeed + 6;
            }
            cameraMinX += g;
        } else if (targetX < cameraMinX) {
            int g = (cameraMinX - targetX) >> 1;
            if ((g += 1) > bulletSpeed + 6) {
                g = bulletSpeed + 6;
            }
            cameraMinX -= g;
        }
        if (targetY > cameraMinY2) {
            int g = (targetY - cameraMinY2) >> 1;
            if ((g += 1) > (state == 2 ? 24 : 12)) {
                g = state == 2 ? 24 : 12;
            }
            cameraMinY2 += g;
        } else if (targetY < cameraMinY2) {
            int g = (cameraMinY2 - targetY) >> 1;
            if ((g += 1) > (state == 2 ? 24 : 12))
                g = state == 2 ? 24 : 12;
            cameraMinY2 -= g;
        }
        mapEndX = cameraMinX / 12;
        mapEndY = cameraMinY2 / 12;
        colIndex = mapEndX % cacheCols;
        rowIndex = mapEndY % cacheRows;
        updateMapTiles();
    }

    // Redraws the rows and columns of the wrapping tile cache that no longer show the visible map cells
    private static void updateMapTiles() {
        try {
            int index = 0;
            int a = mapEndX + (cacheCols - colIndex);
            int b;
            if ((b = mapEndY + (cacheRows - rowIndex)) < 0) {
                b += frameDelay;
            }
            if (b >= frameDelay) {
                b -= frameDelay;
            }
            if (a < 0) {
                a += mapStartX;
            }
            if (a >= mapStartX) {
                a -= mapStartX;
            }
            int j = a;
            int k = b;
            for (int y = 0; y < cacheRows; y++) {
                // Rows pass: only cache rows whose stored map row in colOffsets differs are
                // redrawn, so a vertical scroll of one tile repaints one row.
                if (y == rowIndex && (b -= cacheRows) < 0) {
                    b += frameDelay;
                }
                if (colOffsets[y] != b) {
                    colOffsets[y] = b;
                    for (int x = 0; x < cacheCols; x++) {
                        if (x == colIndex && (a -= cacheCols) < 0)
                            a += mapStartX;
                        int n = (b * mapStartX) + a;
                        if (tileAttributes[index++] != mapData[n]) {
                            tileAttributes[index - 1] = (byte)(mapData[n] & 0xFF);
                            // The top two bits of a tile byte pick a block of frameDelays[0]
                            // frames and the low six bits pick the frame in it. Adding 4 skips to
                            // the srcX/srcY bytes of the six-byte record.
                            n = ((((tileAttributes[index - 1] & 0xFF) >> 6) * frameDelays[0]) +
                                    (tileAttributes[index - 1] & 0x3F)) * 6;
                            n += 4;
                            int x2 = x * 12;
                            int y2 = y * 12;
                            logoGraphics.setClip(x2, y2, 12, 12);
                            logoGraphics.drawImage(spriteImages[0], x2 -
                                    (spriteData[0][n++] + 0x80), y2 -
                                    (spriteData[0][n] + 0x80), 20);
                        }
                        if (++a >= mapStartX)
                            a -= mapStartX;
                    }
                } else
                    index += cacheCols;
                if (++b >= frameDelay) {
                    b -= frameDelay;
                }
            }
            int a2 = j;
            int b2 = k;
            // Columns pass: the same as the rows pass, driven by columnCache, so a horizontal
            // scroll repaints only the newly exposed columns.
            for (int x = 0; x < cacheCols; x++) {
                if (x == colIndex && (a2 -= cacheCols) < 0) {
                    a2 += mapStartX;
                }
                if (columnCache[x] != a2) {
                    columnCache[x] = a2;
                    for (int y = 0; y < cacheRows; y++) {
                        if (y == rowIndex && (b2 -= cacheRows) < 0)
                            b2 += frameDelay;
                        int n = y * cacheCols + x;
                        int n2 = b2 * mapStartX + a2;
                        if (tileAttributes[n] != mapData[n2]) {
                            tileAttributes[n] = (byte)(mapData[n2] & 0xFF);
                            n2 = ((((tileAttributes[n] & 0xFF) >> 6) * frameDelays[0]) +
                                    (tileAttributes[n] & 0x3F)) * 6;
                            n2 += 4;
                            int x2 = x * 12;
                            int y2 = y * 12;
                            logoGraphics.setClip(x2, y2, 12, 12);
                            logoGraphics.drawImage(spriteImages[0], x2 -
                                    (spriteData[0][n2++] + 0x80), y2 -
                                    (spriteData[0][n2] + 0x80), 20);
                        }
                        if (++b2 >= frameDelay) {
                            b2 -= frameDelay;
                        }
                    }
                }
                if (++a2 >= mapStartX) {
                    a2 -= mapStartX;
                }
            }
        } catch (Exception ex) {
            return;
        }
    }

    // Draws the wrapping tile cache in up to four pieces so the view appears contiguous
    private static void paintMap(Graphics graphics) {
        if (logoImage == null)
            return;
        int modX = cameraMinX % 12;
        int modY = cameraMinY2 % 12;
        int partRightW = ((cacheCols - colIndex) * 12) - modX;
        int partBottomH = ((cacheRows - rowIndex) * 12) - modY;
        int restW = viewWidth - partRightW;
        int restH = viewHeight - partBottomH;
        int negX = -(colIndex * 12) - modX;
        int negY = -(rowIndex * 12) - modY;
        if (rowIndex == 0) {
            if (colIndex == 0) {
                graphics.setClip(drawX, cellSize, viewWidth, viewHeight);
                graphics.drawImage(logoImage, negX + drawX, negY + cellSize, 20);
            } else {
                graphics.setClip(drawX, cellSize, viewWidth, viewHeight);
                graphics.clipRect(drawX, cellSize, partRightW, viewHeight);
                graphics.drawImage(logoImage, negX + drawX, negY + cellSize, 20);
                graphics.setClip(drawX, cellSize, viewWidth, viewHeight);
                graphics.clipRect(partRightW + drawX, cellSize, restW, viewHeight);
                graphics.drawImage(logoImage, partRightW + drawX, negY + cellSize, 20);
            }
        } else if (colIndex == 0) {
            if (partBottomH > 0) {
                graphics.setClip(drawX, cellSize, viewWidth, viewHeight);
                graphics.clipRect(drawX, cellSize, viewWidth, partBottomH);
                graphics.drawImage(logoImage, negX + drawX, negY + cellSize, 20);
            }
            if (restH > 0) {
                graphics.setClip(drawX, cellSize, viewWidth, viewHeight);
                graphics.clipRect(drawX, partBottomH + cellSize, viewWidth, restH);
                graphics.drawImage(logoImage, negX + drawX, partBottomH + cellSize, 20);
            }
        } else {
            if (partBottomH > 0) {
                if (partRightW > 0) {
                    graphics.setClip(drawX, cellSize, viewWidth, viewHeight);
                    graphics.clipRect(drawX, cellSize,
                            partRightW, partBottomH);
                    graphics.drawImage(logoImage, negX + drawX, negY + cellSize, 20);
                }
                if (restW > 0) {
                    graphics.setClip(drawX, cellSize, viewWidth, viewHeight);
                    graphics.clipRect(partRightW + drawX, cellSize, restW, partBottomH);
                    graphics.drawImage(logoImage, partRightW + drawX, negY + cellSize, 20);
                }
            }
            if (restH > 0) {
                if (partRightW > 0) {
                    graphics.setClip(drawX, cellSize, viewWidth, viewHeight);
                    graphics.clipRect(drawX, partBottomH + cellSize, partRightW, restH);
                    graphics.drawImage(logoImage, negX + drawX, partBottomH + cellSize, 20);
                }
                if (restW > 0) {
                    graphics.setClip(drawX, cellSize, viewWidth, viewHeight);
                    graphics.clipRect(partRightW + drawX, partBottomH + cellSize, restW, restH);
                    graphics.drawImage(logoImage, partRightW + drawX, partBottomH + cellSize, 20);
                }
            }
        }
    }

    private static void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Sleeps only for whatever remains of the ms budget since markStartTime, so slow frames are
     * not delayed further.
     */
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
        sceneData = new byte[names.length][];
        for (int index = 0; index < sceneData.length; index++) {
            sceneData[index] = readResource(names[index]);
        }
    }

    private static void playSong(int songIndex, int loops) {
        stopSong();
        // Nothing plays while bestRank is 0, though any current song is still stopped.
        if (bestRank == 0)
            return;
        // A loop count below 1 becomes -1, which Player treats as looping indefinitely.
        if (loops < 1) {
            loops = -1;
        }
        try {
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(
                    sceneData[songIndex]), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            VolumeControl control;
            if ((control = (VolumeControl) ((Controllable) musicPlayer)
                    .getControl("VolumeControl")) != null) {
                control.setLevel(100);
            }
            musicPlayer.setLoopCount(loops);
            musicPlayer.start();
            currentSong = songIndex;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void stopSong() {
        // currentSong -1 means no player exists, so the player is touched only when a song was
        // started.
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
        frameDelays[spriteId] = frameCount;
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
        // spriteDefs holds width/height pairs per frame. The frame is reduced modulo frameDelays,
        // and an index beyond the pairs falls back to the first pair.
        if ((index = frame % frameDelays[spriteId]) >= spriteDefs[spriteId].length / 2) {
            return spriteDefs[spriteId][0];
        }
        return spriteDefs[spriteId][index * 2];
    }

    public static int getFrameHeight(int spriteId, int frame) {
        int index;
        if ((index = frame % frameDelays[spriteId]) >= spriteDefs[spriteId].length / 2) {
            return spriteDefs[spriteId][1];
        }
        return spriteDefs[spriteId][index * 2 + 1];
    }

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

    public static int cacheCols;

    public static int cacheRows;

    public static int colIndex;

    public static int rowIndex;

    public static int[] columnCache;

    public static int[] colOffsets;

    public static int cameraMinX;

    public static int cameraMinY2;

    public static int viewWidth;

    public static int viewHeight;

    public static int drawX;

    public static int cellSize;

    public static boolean scrollInit;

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

    public static int currentSong;

    public static byte[][] spriteData;

    public static short[][] spriteDefs;

    public static int[] frameDelays;

    public static Image[] spriteImages;

    public static final short[] frameOffsets2;

    public static final int[] palette;

}
