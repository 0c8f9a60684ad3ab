/*
 * Renders a scrolling tile map and answers per-pixel collision queries. readMap loads the map's
 * size, its tile indices, a remap table, and per-tile flag and attribute bytes; setViewport then
 * sizes the visible grid and the scroll limits, and it must run before moveView, drawView or
 * collisionAt. In cache mode the tiles are kept in a shared off-screen ring buffer that
 * ensureBuffer must create: moveView repaints only the edge tiles that came into view, or every
 * tile after a jump, and drawView copies the buffer to the screen in up to two clipped pieces.
 * Without the cache, drawView draws every visible tile straight to the screen on each call. The
 * static sheet, buffer, graphics and tilesPerRow are shared by all instances.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Overwritten by the first byte that readMap reads.
     */
    public boolean useCache = true;
    /**
     * Edge length of one tile in pixels; every pixel-to-tile conversion divides by it.
     */
    public static int tileSize = 26;
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Tile indices in row-major order, mapWidth by mapHeight, read as unsigned bytes.
     */
    private byte[] tileMap;
    private int mapWidth;
    int mapHeight;
    byte mapFlag;
    /**
     * Indexed by tile index: the top two bits choose the draw transform, and the low six bits are
     * the collision result when the tile has no attribute byte.
     */
    private byte[] tileFlags;
    /**
     * A non-zero entry gives the tile two collision bits for each quarter of its area.
     */
    private byte[] tileAttrs;
    /**
     * Origin limits in tiles, set by setViewport.
     */
    private int minTileX;
    private int minTileY;
    private int maxTileX;
    private int maxTileY;
    /**
     * For index i of 3 or more, entry i - 3 plus 2 is the sheet frame that drawTile uses.
     */
    private int[] tileRemap;
    public static Image tileSheet;
    public static Image buffer;
    public static Graphics graphics;
    /**
     * Number of frames in each row of the sheet; it turns a frame number into a source row and
     * column.
     */
    public static int tilesPerRow;
    private int viewWidth;
    int viewHeight;
    /**
     * Tile coordinate of the top-left tile currently held in the buffer.
     */
    private int originX;
    private int originY;
    /**
     * Buffer cell, in tiles, where the origin tile sits inside the ring buffer.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Buffer size in tiles, set by setViewport.
     */
    private int visibleCols;
    int visibleRows;
    /**
     * Horizontal scroll factor in 8.8 fixed point, where 256 means 1.0: x becomes pixelX * scale
     * >> 8, so e.g. 128 halves it. Vertical scrolling is never scaled.
     */
    private int scale;
    public int startX;
    public int startY;

    /**
     * Each dimension gets one tile per full tileSize, one more for scrolling, one for a partial
     * tile, and one fewer when it is smaller than the screen. E.g. 240 wide with tileSize 26 on a
     * 240-wide screen gives 9 + 1 + 1 = 11 columns. Only the first call creates the buffer; later
     * calls keep it whatever their size.
     */
    public final void ensureBuffer(int width, int height)
    {
        if (useCache)
        {
            int cols = width / tileSize + 1 + ((width % tileSize != 0) ? 1 : 0) - ((width >= GameCanvas.screenWidth) ? 0 : 1);
            int rows = height / tileSize + 1 + ((height % tileSize != 0) ? 1 : 0) - ((height >= GameCanvas.screenHeight) ? 0 : 1);

            if (buffer == null)
            {
                graphics = (buffer = Image.createImage(cols * tileSize, rows * tileSize)).getGraphics();
            }
        }
    }

    /**
     * Maps any value into 0 to size - 1, e.g. -3 gives 7 and 27 gives 7 for size 10. size must be
     * positive, or a negative value never leaves the loop.
     */
    private static int wrapIndex(int value, int size)
    {
        for (; value < 0; value += size)
        {
        }

        if (value >= size)
        {
            value %= size;
        }

        return value;
    }

    public TileMap(int viewWidth, int viewHeight)
    {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // Factor 1.0 until readMap replaces it.
        scale = 256;
    }

    /**
     * Returns true when the buffer was repainted. In direct mode it may only widen the map, and it
     * returns false.
     */
    public final boolean moveView(int pixelX, int pixelY)
    {
        int scaledX = (pixelX * scale) >> 8;

        if (useCache)
        {
            int oldX = originX;
            int oldY = originY;
            originX = scaledX / tileSize;
            originY = pixelY / tileSize;

            // Clamped to the limits that setViewport computed.
            if (originX < minTileX)
            {
                originX = minTileX;
            }

            if (originY < minTileY)
            {
                originY = minTileY;
            }

            if (originX > maxTileX)
            {
                originX = maxTileX;
            }

            if (originY > maxTileY)
            {
                originY = maxTileY;
            }

            // Deltas are counted in whole tiles, so a move inside the same tile returns false and
            // repaints nothing.
            int dx = originX - oldX;
            int dy = originY - oldY;

            if (dx == 0 && dy == 0)
            {
                return false;
            }
            else
            {
                int endX = originX + visibleCols;
                int endY = originY + visibleRows;

                // small moves only redraw the uncovered row/column of the ring buffer
                if (Math.abs(dx) < 2 && Math.abs(dy) < 2)
                {
                    // Moving the ring offsets places the newly revealed row or column in the cells
                    // just vacated, and tiles already in the buffer keep their cells. A diagonal
                    // step repaints both one row and one column.
                    offsetX = wrapIndex(offsetX + dx, visibleCols);
                    offsetY = wrapIndex(offsetY + dy, visibleRows);

                    if (dy > 0)
                    {
                        for (int tx = originX; tx < endX; ++tx)
                        {
                            drawTile(tx, endY - 1);
                        }
                    }

                    if (dy < 0)
                    {
                        for (int tx = originX; tx < endX; ++tx)
                        {
                            drawTile(tx, originY);
                        }
                    }

                    if (dx > 0)
                    {
                        for (int ty = originY; ty < endY; ++ty)
                        {
                            drawTile(endX - 1, ty);
                        }
                    }

                    if (dx < 0)
                    {
                        for (int ty = originY; ty < endY; ++ty)
                        {
                            drawTile(originX, ty);
                        }
                    }

                    return true;
                }
                else
                {
                    // Jumps of two or more tiles reset the ring and repaint all visibleCols by
                    // visibleRows tiles. This includes the first move after setViewport, because
                    // its sentinel origin is far out of range.
                    offsetX = 0;
                    offsetY = 0;

                    for (int tx = originX; tx < endX; ++tx)
                    {
                        for (int ty = originY; ty < endY; ++ty)
                        {
                            drawTile(tx, ty);
                        }
                    }

                    return true;
                }
            }
        }
        else
        {
            if (scaledX + GameCanvas.screenWidth > pixelWidth)
            {
                // The map is repeated horizontally until it covers the view; e.g. mapWidth 20 with
                // tileSize 26 is 520 px, so scaledX 400 with a 240-wide screen gives 640 / 520 + 1
                // = 2 copies, and a pixelWidth of 1040.
                setViewport(0, 0, (scaledX + GameCanvas.screenWidth) / (mapWidth * tileSize) + 1, 1);
            }

            return false;
        }
    }

    /**
     * In cache mode this uses the origin from the last moveView, so moveView must first be called
     * with the same coordinates.
     */
    public final void drawView(int pixelX, int pixelY)
    {
        Graphics target = ImageRenderer.graphics;
        int scaledX = (pixelX * scale) >> 8;

        if (useCache)
        {
            // Pixel offset of the view within the origin tile.
            int dx = scaledX - originX * tileSize;
            int dy = pixelY - originY * tileSize;
            // The buffer wraps horizontally, so it is drawn in up to two pieces. Example:
            // visibleCols 11, offsetX 3, dx 5 gives 8 * 26 - 5 = 203 pixels, leaving rightWidth 37 of
            // a 240-wide view.
            int leftWidth = Math.min(viewWidth, (visibleCols - offsetX) * tileSize - dx);
            // The height is limited to the rows from offsetY down to the bottom of the buffer.
            int clipHeight = Math.min(viewHeight, (visibleRows - offsetY) * tileSize - dy);
            int rightWidth = viewWidth - leftWidth;

            if (leftWidth > 0 && clipHeight > 0)
            {
                target.setClip(0, -pixelY, leftWidth, clipHeight);
                // Shifts the buffer so the pixel at (offsetX * tileSize + dx, offsetY * tileSize +
                // dy) meets the left edge of the view.
                target.drawImage(buffer, -(dx + offsetX * tileSize), -(dy + offsetY * tileSize), 20);
            }

            if (rightWidth > 0 && clipHeight > 0)
            {
                target.setClip(leftWidth, -pixelY, rightWidth, clipHeight);
                // The columns that wrapped start at buffer x 0, so the buffer is placed with its
                // left edge at leftWidth.
                target.drawImage(buffer, leftWidth, -(dy + offsetY * tileSize), 20);
            }
        }
        else
        {
            // Without a buffer there is no origin state to keep, so the origin is recomputed and
            // clamped on every call.
            originX = scaledX / tileSize;
            originY = pixelY / tileSize;

            if (originX < minTileX)
            {
                originX = minTileX;
            }

            if (originY < minTileY)
            {
                originY = minTileY;
            }

            if (originX > maxTileX)
            {
                originX = maxTileX;
            }

            if (originY > maxTileY)
            {
                originY = maxTileY;
            }

            int endX = originX + visibleCols;
            int endY = originY + visibleRows;
            // drawTile paints into the static graphics, so it is pointed at the screen for this
            // loop and restored afterwards. The zero offsets make each tile's cell simply (tile -
            // origin) * tileSize, and translate applies the sub-tile scroll, which is undone
            // below.
            Graphics savedGraphics = graphics;
            graphics = ImageRenderer.graphics;
            offsetX = 0;
            offsetY = 0;
            int dx = scaledX - originX * tileSize;
            int dy = pixelY - originY * tileSize;
            target.translate(-dx, -dy);

            for (int tx = originX; tx < endX; ++tx)
            {
                for (int ty = originY; ty < endY; ++ty)
                {
                    drawTile(tx, ty);
                }
            }

            target.translate(dx, dy);
            graphics = savedGraphics;
        }
    }

    /**
     * Index 0 draws nothing, and indices 1 and 2 draw frames 0 and 1. Larger indices go through
     * tileRemap; e.g. index 5 with tileRemap[2] = 7 uses frame 9, which with 8 frames per row
     * starts at (26, 26). Drawing is clipped to the tile's buffer cell.
     */
    private void drawTile(int tileX, int tileY)
    {
        // Wrapping the coordinates makes a map that setViewport widened repeat its tiles.
        int index = tileMap[wrapIndex(tileX, mapWidth) + wrapIndex(tileY, mapHeight) * mapWidth] & 255;
        int flagBits = tileFlags[index] & 192;
        int clipX = wrapIndex(tileX - originX + offsetX, visibleCols) * tileSize;
        int clipY = wrapIndex(tileY - originY + offsetY, visibleRows) * tileSize;
        int frame = index - 1;
        if(index == 0) return;
        if (index > 2)
        {
            frame = tileRemap[index - 3] + 2;
        }

        int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;

        // The top two flag bits give 64 mirror, 128 mirror plus 180-degree rotation, and 192 a
        // 180-degree rotation; 0 leaves the tile unchanged.
        switch (flagBits)
        {
            case 64:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                break;

            case 128:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                break;

            case 192:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        }

        graphics.setClip(clipX, clipY, tileSize, tileSize);
        graphics.drawRegion(tileSheet, frame % tilesPerRow * tileSize, frame / tilesPerRow * tileSize, tileSize, tileSize, transform, clipX, clipY, 20);
    }

    /**
     * Stream order: cache flag, pixel size, scale, map flag, two ignored bytes, tile grid, remap
     * table, default flag, flag overrides, attribute overrides, and one trailing short that is
     * discarded.
     */
    public final void readMap(DataInputStream stream) throws IOException
    {
        useCache = stream.readByte() != 0;
        pixelWidth = stream.readShort();
        pixelHeight = stream.readShort();
        scale = stream.readShort();
        mapFlag = stream.readByte();
        stream.readByte();
        stream.readByte();
        mapWidth = stream.readShort();
        mapHeight = stream.readShort();
        tileMap = new byte[mapWidth * mapHeight];
        stream.readFully(tileMap);
        int remapCount = stream.readByte() & 255;
        // The table covers tile indices 3 to remapSize + 2.
        int remapSize = (stream.readByte() & 255) + 1;
        tileRemap = new int[remapSize];

        while (remapCount > 0)
        {
            // Each pair is read as a short value and then a byte index; the value is stored minus
            // 3, so drawTile's +2 makes the index draw frame value - 1. E.g. the pair (7, 5)
            // stores 4 at entry 2, and index 5 draws frame 6.
            int remapped = stream.readShort() - 3;
            tileRemap[(stream.readByte() & 255) - 3] = remapped;
            --remapCount;
        }

        byte fillFlag = stream.readByte();
        tileFlags = new byte[remapSize + 3];
        tileAttrs = new byte[remapSize + 3];

        for (int k = tileFlags.length - 1; k >= 0; --k)
        {
            // Every tile starts with the default flag; indices 0 to 2 are then cleared, and the
            // pairs that follow override single tiles. Override indices must be below remapSize +
            // 3.
            tileFlags[k] = fillFlag;
        }

        tileFlags[0] = 0;
        tileFlags[1] = 0;
        tileFlags[2] = 0;
        int flagCount = stream.readShort();

        while (flagCount-- > 0)
        {
            tileFlags[stream.readByte() & 255] = stream.readByte();
        }

        int attrCount = stream.readShort();

        while (attrCount-- > 0)
        {
            tileAttrs[stream.readByte() & 255] = stream.readByte();
        }

        stream.readShort();
    }

    /**
     * Only cols is used: the map is repeated cols times horizontally. Visible tiles are the view
     * size divided by tileSize, plus one, plus one for a remainder, capped at the map size; e.g.
     * 240 / 26 gives 11. The largest origin is the total tiles minus the visible ones, e.g. 2 * 20
     * - 11 = 29.
     */
    public final void setViewport(int unusedA, int unusedB, int cols, int unusedC)
    {
        int widthTiles = cols * mapWidth;
        int heightTiles = 1 * mapHeight;
        pixelWidth = widthTiles * tileSize;
        pixelHeight = heightTiles * tileSize;
        visibleCols = viewWidth / tileSize + 1 + (viewWidth % tileSize != 0 ? 1 : 0);
        visibleRows = viewHeight / tileSize + 1 + (viewHeight % tileSize != 0 ? 1 : 0);

        if (visibleCols > widthTiles)
        {
            visibleCols = widthTiles;
        }

        if (visibleRows > heightTiles)
        {
            visibleRows = heightTiles;
        }

        minTileX = 0 * mapWidth;
        minTileY = 0 * mapWidth;
        maxTileX = cols * mapWidth - visibleCols;
        maxTileY = 1 * mapHeight - visibleRows;
        // out-of-range origin forces a full redraw on the next move
        originX = -1073741824;
    }

    /**
     * Tiles outside the scroll range count as solid and return 1. Inside it, a tile with an
     * attribute byte returns the two bits of the quarter that holds the pixel; otherwise it
     * returns the low six bits of the tile's flag.
     */
    public final int collisionAt(int pixelX, int pixelY)
    {
        int result = 0;
        int tx = pixelX / tileSize;
        int ty = pixelY / tileSize;

        if (tx < minTileX || tx >= maxTileX + visibleCols || ty < minTileY || ty >= maxTileY + visibleRows ? true : false)
        {
            return 1;
        }
        else
        {
            int cellX = wrapIndex(tx, mapWidth);
            int cellY = wrapIndex(ty, mapHeight);
            int tileIndex = 255 & tileMap[cellX + cellY * mapWidth];
            byte attr;
            // per-quadrant attributes: two bits for each quarter of the tile
            if ((attr = tileAttrs[tileIndex]) != 0)
            {
                // Pixel offset inside the tile; wrapping keeps it correct on repeated maps, e.g.
                // pixelX 660 in tile 25 of a 20-wide map gives cellX 5 and an offset of 10.
                int offX = wrapIndex(pixelX - cellX * tileSize, tileSize);
                int offY = wrapIndex(pixelY - cellY * tileSize, tileSize);

                // Bits 0 to 1 cover the top-left quarter, then top-right, bottom-left and
                // bottom-right in pairs. E.g. attr 27 (binary 00011011) gives 3, 2, 1 and 0, so
                // offX 20 and offY 5 with a half-tile of 13 fall in the top-right quarter and
                // return 2.
                if (offX < tileSize >> 1 && offY < tileSize >> 1)
                {
                    result |= attr & 3;
                }

                int topRightBits = attr >> 2;

                if (offX >= tileSize >> 1 && offY < tileSize >> 1)
                {
                    result |= topRightBits & 3;
                }

                int bottomLeftBits = topRightBits >> 2;

                if (offX < tileSize >> 1 && offY >= tileSize >> 1)
                {
                    result |= bottomLeftBits & 3;
                }

                int bottomRightBits = bottomLeftBits >> 2;

                if (offX >= tileSize >> 1 && offY >= tileSize >> 1)
                {
                    result |= bottomRightBits & 3;
                }
            } else
                result = tileFlags[tileIndex] & 63;

            return result;
        }
    }
}
