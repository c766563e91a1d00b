/*
 * Keeps a wrapping map of 8×8-pixel cells, draws it through a ring buffer of tile pixels, and
 * answers collision queries whose tile scripts can edit the map and bump shared counters. Each map
 * byte picks both a TileType (flags, quadrant subFlags, script) and a 64-pixel slot in tilePixels.
 * The order of calls matters: initBuffers must run before load, which writes tilePixels; load must
 * run before setBounds, which needs the map size; scrollTo then fills screenBuffer, and draw
 * copies it to the screen. checkCollision and scanCollision store the inspected cell in cellX and
 * cellY, which the inner TileType.runScript reads. Every horizontal pixel coordinate gets offsetX
 * added before it becomes a tile index.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

public class TileMap {
    /**
     * Opcode 14 moves the focus only for a code above this value, so starting at -1 means the
     * first code of 0 or more is taken.
     */
    private int focusCode = -1;
    public int focusX;
    public int focusY;
    private GameLevel owner;
    public int strengthCount;
    public int ammoCount;
    public int score;
    public int bonusCount;
    public int ammoCell;
    public int trigger = -1;
    public int protectionTime;
    public boolean dirty;
    public boolean flagSet;
    public Shooter player;
    public Sprite[] sprites;
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Row-major, mapWidth by mapHeight; each byte, read unsigned, is both an index into tiles and
     * a 64-pixel slot in tilePixels.
     */
    private byte[] tileData;
    private int mapWidth;
    private int mapHeight;
    private TileType[] tiles;
    /**
     * Cell last looked up by checkCollision or scanCollision, already wrapped into the map;
     * runScript edits this cell.
     */
    private int cellX;
    private int cellY;
    public int offsetX;
    private boolean keepFocus;
    /**
     * Limits for the view's top-left tile, in tiles, set by setBounds; scrollTo clamps to them.
     */
    private int minTileX;
    private int minTileY;
    private int maxTileX;
    private int maxTileY;
    private int tileX;
    private int tileY;
    /**
     * Tile images, 64 shorts per slot, stored row by row as 8 rows of 8 pixels.
     */
    public static short[] tilePixels;
    /**
     * Ring buffer of viewTilesW by viewTilesH tiles; the view's top-left tile sits at buffer tile
     * (subX, subY) and later tiles wrap around.
     */
    private static short[] screenBuffer;
    private int viewWidth;
    private int viewHeight;
    private int viewTilesW;
    private int viewTilesH;
    private int subX;
    private int subY;
    
    public static void initBuffers(int w, int h) {
        // Same tile-count formula as setBounds uses, so the buffer holds the widest view; for w =
        // 128 that is (133 >> 3) + 1 = 17 tiles, or 136 pixels per row.
        screenBuffer = new short[((w + 5 >> 3) + 1 << 3) * ((h + 5 >> 3) + 1 << 3)];
        tilePixels = new short[1920 << 2];
    }
    
    /**
     * Maps value into 0..range-1, also for negatives: wrap(-3, 10) = 7 and wrap(23, 10) = 3. Range
     * must be positive; a negative value with range 0 never leaves the loop.
     */
    public static int wrap(int value, int range) {
        for (; value < 0; value += range) { }
        if (value >= range) {
            value %= range;
        }
        return value;
    }
    
    public TileMap(GameLevel level, int w, int h) {
        this.owner = level;
        this.viewWidth = w;
        this.viewHeight = h;
    }
    
    /**
     * Takes the view's top-left pixel, moves the top-left tile to it within the clamped limits,
     * and refreshes only what changed in screenBuffer. Returns false when the tile position did
     * not change, so nothing was redrawn.
     */
    public boolean scrollTo(int x, int y) {
        x = x + this.offsetX;
        final int oldTileX = this.tileX;
        final int oldTileY = this.tileY;
        this.tileX = x >> 3;
        this.tileY = y >> 3;
        if (this.tileX < this.minTileX) {
            this.tileX = this.minTileX;
        }
        if (this.tileY < this.minTileY) {
            this.tileY = this.minTileY;
        }
        if (this.tileX > this.maxTileX) {
            this.tileX = this.maxTileX;
        }
        if (this.tileY > this.maxTileY) {
            this.tileY = this.maxTileY;
        }
        final int dX = this.tileX - oldTileX;
        final int dY = this.tileY - oldTileY;
        if (dX == 0 && dY == 0) {
            return false;
        }
        final int endX = this.tileX + this.viewTilesW;
        final int endY = this.tileY + this.viewTilesH;
        // Small steps only redraw the newly exposed row/column of the ring buffer
        if (Math.abs(dX) < 2 && Math.abs(dY) < 2) {
            // Shifting the ring origin with the view keeps old tiles in place; e.g. tileX 10 to 11
            // moves subX 0 to 1, and the new right column endX - 1 lands in buffer column wrap(W -
            // 1 + 1, W) = 0, the slot that column 10 used.
            this.subX = wrap(this.subX + dX, this.viewTilesW);
            this.subY = wrap(this.subY + dY, this.viewTilesH);
            if (dY > 0) {
                for (int tx = this.tileX; tx < endX; ++tx) {
                    this.drawTile(tx, endY - 1);
                }
            }
            if (dY < 0) {
                for (int tx = this.tileX; tx < endX; ++tx) {
                    this.drawTile(tx, this.tileY);
                }
            }
            if (dX > 0) {
                for (int ty = this.tileY; ty < endY; ++ty) {
                    this.drawTile(endX - 1, ty);
                }
            }
            if (dX < 0) {
                for (int ty = this.tileY; ty < endY; ++ty) {
                    this.drawTile(this.tileX, ty);
                }
            }
        }
        else {
            // A jump of two or more tiles on either axis redraws every tile, so the ring origin
            // can restart at 0.
            this.subY = 0;
            this.subX = 0;
            for (int tx = this.tileX; tx < endX; ++tx) {
                for (int ty = this.tileY; ty < endY; ++ty) {
                    this.drawTile(tx, ty);
                }
            }
        }
        return true;
    }
    
    /**
     * Copies the visible part of screenBuffer to the screen in up to four pieces, since the view
     * can cross the ring's right and bottom edges. dx and dy are the pixel offsets of the view
     * inside its top-left tile.
     */
    public void draw(final int x, final int y) {
        final int dx = x + this.offsetX - (this.tileX << 3);
        final int dy = y - (this.tileY << 3);
        // w1 is the width from the view start to the buffer's right edge; the rest, w2, comes from
        // buffer column 0. E.g. 17 tiles, subX 10, dx 3: w1 = min(viewWidth, 56 - 3) = 53.
        int w1 = Math.min(this.viewWidth, (this.viewTilesW - this.subX << 3) - dx);
        int h1 = Math.min(this.viewHeight, (this.viewTilesH - this.subY << 3) - dy);
        final int w2 = this.viewWidth - w1;
        final int h2 = this.viewHeight - h1;
        if (w1 > 0 && h1 > 0) {
            // Upper-left piece; the offset is the pixel at ring origin plus (dx, dy), and the scan
            // length is the buffer width in pixels.
            GMIDlet.graphics.drawPixels(TileMap.screenBuffer, true, dx + (this.subX << 3) + (dy + (this.subY << 3)) * (this.viewTilesW << 3), this.viewTilesW << 3, 0, 0, w1, h1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        if (w2 > 0 && h1 > 0) {
            // Upper-right piece, taken from buffer column 0 and drawn at screen x = w1.
            GMIDlet.graphics.drawPixels(TileMap.screenBuffer, true, (dy + (this.subY << 3)) * (this.viewTilesW << 3), this.viewTilesW << 3, w1, 0, w2, h1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        if (w1 > 0 && h2 > 0) {
            // Lower-left piece, taken from buffer row 0 and drawn at screen y = h1.
            GMIDlet.graphics.drawPixels(TileMap.screenBuffer, true, dx + (this.subX << 3), this.viewTilesW << 3, 0, h1, w1, h2, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        if (w2 > 0 && h2 > 0) {
            GMIDlet.graphics.drawPixels(TileMap.screenBuffer, true, 0, this.viewTilesW << 3, w1, h1, w2, h2, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }
    
    /**
     * Copies the image of map cell (x, y) into the ring slot that the cell occupies relative to
     * tileX, tileY and the ring origin.
     */
    private void drawTile(int x, int y) {
        // The cell value times 64 is the first pixel of its image in tilePixels.
        int src = toUnsigned(this.tileData[wrap(x, this.mapWidth) + wrap(y, this.mapHeight) * this.mapWidth]) << 6;
        // A tile row in the buffer spans 8 pixel rows of viewTilesW * 8 pixels, hence viewTilesW
        // << 6.
        int dst = (wrap(x - this.tileX + this.subX, this.viewTilesW) << 3) + wrap(y - this.tileY + this.subY, this.viewTilesH) * (this.viewTilesW << 6);
        for (int len = 0; len < 8; ++len) {
            System.arraycopy(TileMap.tilePixels, src, TileMap.screenBuffer, dst, 8);
            src += 8;
            dst += this.viewTilesW << 3;
        }
    }
    
    /**
     * Redraws a cell changed by a script only if that repeat of it lies in the view; e.g. mapWidth
     * 20, tileX 35, cell 3 gives 35 + wrap(-32, 20) = 43, which is checked against 35 to 35 +
     * viewTilesW.
     */
    private void drawTileIfVisible(int x, int y) {
        // The cell is taken in the map repeat that starts at the view's top-left tile.
        x = this.tileX + wrap(x - this.tileX, this.mapWidth);
        y = this.tileY + wrap(y - this.tileY, this.mapHeight);
        if (x >= this.tileX && x < this.tileX + this.viewTilesW && y >= this.tileY && y < this.tileY + this.viewTilesH) {
            this.drawTile(x, y);
        }
    }
    
    /**
     * Returns the flags at one pixel: the low 7 bits of the tile's flags, or for a tile with
     * subFlags the 2 bits of the quadrant holding the point. Points outside the world give 0.
     */
    public int getTileFlags(int x, int y) {
        int ret = 0;
        int tx = x + this.offsetX >> 3;
        int ty = y >> 3;
        if (!this.isInBounds(tx, ty)) {
            return ret;
        }
        tx = wrap(tx, this.mapWidth);
        ty = wrap(ty, this.mapHeight);
        TileType tile = this.tiles[toUnsigned(this.tileData[tx + ty * this.mapWidth])];
        if (tile.subFlags != 0) {
            // Since tx is already wrapped, taking the result modulo 8 leaves the pixel position
            // inside the tile.
            final int sx = wrap(x + this.offsetX - (tx << 3), 8);
            final int sy = wrap(y - (ty << 3), 8);
            int subFlags = tile.subFlags;
            // subFlags packs 2 bits per quadrant: bits 0-1 top-left, 2-3 top-right, 4-5
            // bottom-left, 6-7 bottom-right.
            if (sx < 4 && sy < 4) {
                ret |= (subFlags & 0x3);
            }
            subFlags >>= 2;
            if (sx >= 4 && sy < 4) {
                ret |= (subFlags & 0x3);
            }
            subFlags >>= 2;
            if (sx < 4 && sy >= 4) {
                ret |= (subFlags & 0x3);
            }
            subFlags >>= 2;
            if (sx >= 4 && sy >= 4) {
                ret |= (subFlags & 0x3);
            }
        }
        else {
            ret = tile.flags & 0x7F;
        }
        return ret;
    }
    
    /**
     * Looks up the tile under the sprite's origin, merges its flags into sprite.elapsed, and
     * stores the cell in cellX and cellY for runScript. Shots of the player (and of any Shooter)
     * get bits 2 to 6 of flags; other sprites get only the low 2 bits.
     */
    public int checkCollision(final Sprite sprite) {
        // Only the sprite's origin pixel is tested, not its bounds.
        final int x = sprite.x + this.offsetX >> 3;
        final int y = sprite.y >> 3;
        if (!this.isInBounds(x, y)) {
            return 0;
        }
        this.cellX = wrap(x, this.mapWidth);
        this.cellY = wrap(y, this.mapHeight);
        final TileType tile = this.tiles[toUnsigned(this.tileData[this.cellX + this.cellY * this.mapWidth])];
        // The whole flags byte goes into elapsed, while the returned value is masked.
        sprite.elapsed |= tile.flags;
        if (this.player != null && sprite.userData == this.player) {
            // keepFocus is set before runScript so that opcode 14 skips its focus update for this
            // sprite.
            this.keepFocus = true;
            tile.runScript();
            return (tile.flags & 0x7F) >> 2;
        }
        if (sprite.userData instanceof Shooter) {
            return (tile.flags & 0x7F) >> 2;
        }
        return tile.flags & 0x3;
    }
    
    /**
     * ORs together the flags of every tile overlapped by the sprite's bounding box. The xs2 to ye2
     * values are the same box at 4-pixel resolution, used to test each quadrant of subFlag tiles.
     * Unless skipScripts is set, each overlapped tile's script runs, which can rewrite the map
     * during the scan.
     */
    public int scanCollision(final Sprite sprite, final boolean skipScripts) {
        int ret = 0;
        // Clearing keepFocus lets opcode 14 update the focus during this scan.
        this.keepFocus = false;
        // Tile range covered by the box, both ends inclusive.
        int start = sprite.x + this.offsetX - sprite.getLeftBound() >> 3;
        int end = sprite.x + this.offsetX + sprite.getRightBound() >> 3;
        int ys = sprite.y - sprite.getTopBound() >> 3;
        int ye = sprite.y + sprite.getBottomBound() >> 3;
        // Box edges in half-tile units, so each 4-pixel quadrant can be compared; e.g. a box over
        // pixels 6 to 13 spans tiles 0 to 1 and halves 1 to 3, so tile 0 adds only its right
        // quadrants.
        int xs2 = sprite.x + this.offsetX - sprite.getLeftBound() >> 2;
        int xe2 = sprite.x + this.offsetX + sprite.getRightBound() >> 2;
        int ys2 = sprite.y - sprite.getTopBound() >> 2;
        int ye2 = sprite.y + sprite.getBottomBound() >> 2;
        for (int x = start; x <= end; ++x) {
            for (int y = ys; y <= ye; ++y) {
                if (this.isInBounds(x, y)) {
                    this.cellX = wrap(x, this.mapWidth);
                    this.cellY = wrap(y, this.mapHeight);
                    final TileType tile = this.tiles[toUnsigned(this.tileData[this.cellY * this.mapWidth + this.cellX])];
                    // The script runs before the flags are read, but this tile object was fetched
                    // earlier, so a script that replaces the cell does not change this cell's
                    // result.
                    if (!skipScripts) {
                        tile.runScript();
                    }
                    if (tile.subFlags != 0) {
                        // Each tile is split into four 4x4 quadrants with 2 flag bits each
                        int x3 = x << 1;
                        int y3 = y << 1;
                        int subFlags = tile.subFlags;
                        // x3 and y3 are the tile's left and top half-tile columns; x3 + 1 and y3 +
                        // 1 are its right and bottom halves.
                        if (y3 >= ys2 && y3 <= ye2 && x3 >= xs2 && x3 <= xe2) {
                            ret |= (subFlags & 0x3);
                        }
                        subFlags >>= 2;
                        if (y3 >= ys2 && y3 <= ye2 && x3 + 1 >= xs2 && x3 + 1 <= xe2) {
                            ret |= (subFlags & 0x3);
                        }
                        subFlags >>= 2;
                        if (y3 + 1 >= ys2 && y3 + 1 <= ye2 && x3 >= xs2 && x3 <= xe2) {
                            ret |= (subFlags & 0x3);
                        }
                        subFlags >>= 2;
                        if (y3 + 1 >= ys2 && y3 + 1 <= ye2 && x3 + 1 >= xs2 && x3 + 1 <= xe2) {
                            ret |= (subFlags & 0x3);
                        }
                    }
                    else {
                        // Unlike getTileFlags, the full flags byte is used here, without the 0x7F
                        // mask.
                        ret |= tile.flags;
                    }
                }
            }
        }
        sprite.elapsed |= ret;
        return ret;
    }
    
    /**
     * Clears the values that tile scripts accumulate; focusCode, focusX and focusY keep their
     * values.
     */
    public void reset() {
        this.strengthCount = 0;
        this.ammoCount = 0;
        this.trigger = -1;
        this.score = 0;
        this.bonusCount = 0;
        this.dirty = false;
        this.flagSet = false;
        this.protectionTime = 0;
    }
    
    /**
     * Reads a level: a map size, cell bytes, tile images copied from resource files into
     * tilePixels, then the flags, subFlags and scripts of the tile types.
     */
    public void load(final DataInputStream stream) throws IOException {
        this.mapWidth = stream.readShort();
        this.mapHeight = stream.readShort();
        this.tileData = new byte[this.mapWidth * this.mapHeight];
        stream.readFully(this.tileData);
        int imageCnt = toUnsigned(stream.readByte());
        // Type count stored minus one; three more types follow it below.
        int tileCnt = toUnsigned(stream.readByte()) + 1;
        DataInputStream tileImages = null;
        // Pixel slots 1 and 2 get fixed fill values before any image is read.
        for (int i = 64; i < 128; ++i) {
            TileMap.tilePixels[i] = -1;
        }
        for (int i = 128; i < 192; ++i) {
            TileMap.tilePixels[i] = -4096;
        }
        // Integer.MIN_VALUE - 1 wraps to Integer.MAX_VALUE, whose group can never match a real
        // tile, so the first image always opens a file.
        int lastTile = Integer.MIN_VALUE;
        while (imageCnt > 0) {
            final int tile = stream.readShort() - 3;
            // Tile images are stored in resource files of 32 tiles each
            if (tile / 32 != (lastTile - 1) / 32) {
                if (tileImages != null) {
                    tileImages.close();
                }
                tileImages = new DataInputStream(this.getClass().getResourceAsStream("/t" + tile / 32));
                lastTile = tile / 32 * 32;
            }
            // lastTile is the tile just after the last one read, so this skips forward to the
            // wanted tile at 128 bytes (64 shorts) each; images in one file must therefore come in
            // ascending order.
            tileImages.skipBytes(128 * (tile - lastTile));
            // The target slot comes from the level stream, the 64 pixels from the resource file.
            for (int slot = stream.readByte(), index = slot << 6, i = 63; i >= 0; --i) {
                TileMap.tilePixels[index] = tileImages.readShort();
                ++index;
            }
            // Marks the stream position for the next skip and for the group test, which uses
            // lastTile - 1.
            lastTile = tile + 1;
            --imageCnt;
        }
        if (tileImages != null) {
            tileImages.close();
        }
        // Every type gets this default, except that types 0, 1 and 2 are set to 0 just below.
        final byte defFlags = stream.readByte();
        this.tiles = new TileType[tileCnt + 3];
        for (int i = this.tiles.length - 1; i >= 0; --i) {
            this.tiles[i] = new TileType();
            this.tiles[i].flags = defFlags;
        }
        this.tiles[0].flags = this.tiles[1].flags = this.tiles[2].flags = 0;
        // Three lists follow, each a short count of entries: flags per type, subFlags per type,
        // and scripts.
        int cnt = stream.readShort();
        while (cnt-- > 0) {
            this.tiles[toUnsigned(stream.readByte())].flags = stream.readByte();
        }
        cnt = stream.readShort();
        while (cnt-- > 0) {
            this.tiles[toUnsigned(stream.readByte())].subFlags = stream.readByte();
        }
        cnt = stream.readShort();
        while (cnt-- > 0) {
            // The stored length counts the type index byte that comes next, hence the -1.
            final byte[] script = new byte[stream.readByte() - 1];
            this.tiles[toUnsigned(stream.readByte())].script = script;
            stream.readFully(script);
        }
    }
    
    /**
     * Steps tile by tile from (x1, y1) in one of eight directions toward (x2, y2). It returns the
     * first nonzero bits found: the lock bits (bits 2 to 6) when onlyLocks is set, or otherwise
     * the low 2 bits. Diagonal walks stop after the shorter axis distance, and each cell is wrapped
     * into the map when it is read.
     */
    public int raycast(final int x1, final int y1, final int x2, final int y2, final boolean onlyLocks) {
        // Tile coordinates of both ends, with offsetX applied like every other lookup.
        int cx = x1 + this.offsetX >> 3;
        int cy = y1 >> 3;
        final int x3 = x2 + this.offsetX >> 3;
        final int y3 = y2 >> 3;
        final int dir = Sprite.directionOf(x2 - x1, y2 - y1);
        final int dx = Sprite.octantDx(dir);
        final int dy = Sprite.octantDy(dir);
        int ret = 0;
        final int dx2 = Math.abs(x3 - cx);
        final int dy2 = Math.abs(y3 - cy);
        int steps;
        // The start cell is tested and the end cell is not; e.g. from tile 2 to tile 7 on one row,
        // steps is 5 and cells 2 to 6 are checked.
        if (dx == 0) {
            steps = dy2;
        }
        else if (dy == 0) {
            steps = dx2;
        }
        else {
            steps = Math.min(dx2, dy2);
        }
        // Walk tile by tile along the direction and stop at the first blocking tile
        while (--steps >= 0) {
            final TileType tile = this.tiles[toUnsigned(this.tileData[wrap(cx, this.mapWidth) + wrap(cy, this.mapHeight) * this.mapWidth])];
            final int flags = tile.flags & 0x7F;
            int f;
            if (onlyLocks) {
                f = flags >> 2;
            }
            else {
                f = (flags & 0x3);
            }
            if (f != 0) {
                return f;
            }
            cx += dx;
            cy += dy;
        }
        return 0;
    }
    
    /**
     * Sets the world limits in map repeats: left to right and top to bottom are multiplied by the
     * map size. E.g. mapWidth 20, left 0, right 2 gives 40 tiles and pixelWidth 320.
     */
    public void setBounds(final int left, final int top, final int right, final int bottom) {
        int mx = (right - left) * this.mapWidth;
        int my = (bottom - top) * this.mapHeight;
        this.pixelWidth = mx << 3;
        this.pixelHeight = my << 3;
        // Enough tiles to cover the view at any sub-tile offset, reduced to the world size when
        // the world is smaller.
        this.viewTilesW = (this.viewWidth + 5 >> 3) + 1;
        this.viewTilesH = (this.viewHeight + 5 >> 3) + 1;
        if (this.viewTilesW > mx) {
            this.viewTilesW = mx;
        }
        if (this.viewTilesH > my) {
            this.viewTilesH = my;
        }
        this.minTileX = left * this.mapWidth;
        this.minTileY = top * this.mapHeight;
        // Last top-left tile that keeps the whole view inside the world; with 40 tiles and 17 view
        // tiles that is 23.
        this.maxTileX = right * this.mapWidth - this.viewTilesW;
        this.maxTileY = bottom * this.mapHeight - this.viewTilesH;
        // A position far from any clamped one makes the next scrollTo see a jump of more than one
        // tile and redraw everything.
        this.tileX = -1073741824;
    }
    
    /**
     * Accepts tile coordinates from minTileX up to right * mapWidth - 1, since maxTileX +
     * viewTilesW equals that edge; likewise for y.
     */
    private boolean isInBounds(final int x, final int y) {
        return x >= this.minTileX && x < this.maxTileX + this.viewTilesW && y >= this.minTileY && y < this.maxTileY + this.viewTilesH;
    }
    
    /**
     * Reads a byte as 0..255; e.g. -1 becomes 255.
     */
    public static int toUnsigned(final byte value) {
        return (value < 0) ? (value + 256) : value;
    }
    
    /**
     * Per-value tile data: flags holds the low 2 bits and bits 2 to 6 that the queries return,
     * subFlags the quadrant bits, and script the opcodes run on collision.
     */
    private class TileType
    {
        byte flags;
        byte subFlags;
        byte[] script;
        
        // Executes the tile's opcode script against the current cell
        void runScript() {
            if (this.script != null) {
                for (int i = 0; i < this.script.length; ++i) {
                    // Each opcode is one byte; those with an operand advance i past it, and bytes
                    // that match no case are passed over as single bytes.
                    switch (this.script[i]) {
                        case 0: {
                            tileData[cellY * mapWidth + cellX] = 0;
                            ++strengthCount;
                            drawTileIfVisible(cellX, cellY);
                            continue;
                        }
                        case 1: {
                            tileData[cellY * mapWidth + cellX] = 0;
                            ++ammoCount;
                            // The operand is kept as a signed byte.
                            ammoCell = this.script[++i];
                            drawTileIfVisible(cellX, cellY);
                            continue;
                        }
                        case 9: {
                            trigger = this.script[++i];
                            continue;
                        }
                        case 2: {
                            dirty = true;
                            tileData[cellX + cellY * mapWidth] = this.script[++i];
                            drawTileIfVisible(cellX, cellY);
                            continue;
                        }
                        case 3: {
                            dirty = true;
                            // Two big-endian 16-bit values give the target cell, which need not be
                            // the current one; they are used as given, without wrapping.
                            final int tx = (this.script[++i] & 0xFF) << 8 | (this.script[++i] & 0xFF);
                            final int ty = (this.script[++i] & 0xFF) << 8 | (this.script[++i] & 0xFF);
                            tileData[tx + ty * mapWidth] = this.script[++i];
                            drawTileIfVisible(tx, ty);
                            continue;
                        }
                        case 4: {
                            flagSet = true;
                            continue;
                        }
                        case 12: {
                            // The operand indexes sprites directly and is signed.
                            final Sprite sprite = sprites[this.script[++i]];
                            sprite.resetToStart();
                            // Adding 4 puts the sprite at the center of the 8-pixel cell.
                            sprite.x = (cellX << 3) + 4;
                            sprite.y = (cellY << 3) + 4;
                            sprite.setActive(true);
                            sprite.start();
                            sprite.reset();
                            continue;
                        }
                        case 8: {
                            tileData[cellY * mapWidth + cellX] = 0;
                            // A negative operand also counts a bonus; e.g. -5 adds 500 to score
                            // and 1 to bonusCount.
                            int s = this.script[++i];
                            if (s < 0) {
                                s = -s;
                                ++bonusCount;
                            }
                            score += s * 100;
                            drawTileIfVisible(cellX, cellY);
                            continue;
                        }
                        case 13: {
                            // Stores ten times the operand.
                            protectionTime = 10 * this.script[++i];
                            continue;
                        }
                        case 14: {
                            // The operand byte is skipped when keepFocus is set, so the bytes stay
                            // aligned either way. The focus moves only to a cell whose code is
                            // higher than any code seen so far.
                            if (!keepFocus) {
                                final byte code = this.script[++i];
                                if (code > focusCode) {
                                    focusCode = code;
                                    focusX = (cellX << 3) + 4;
                                    focusY = (cellY << 3) + 4;
                                }
                                continue;
                            }
                            // Skips the unread operand when keepFocus is set.
                            ++i;
                            continue;
                        }
                    }
                }
            }
        }
    }
}
