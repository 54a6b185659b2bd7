/*
 * Loads a race track and its sprite data, builds composite tile images for the track's theme,
 * creates the cars, bonus items and path waypoints, and draws the visible part of the tile map
 * each frame. loadSpriteData fills the Actor tables and Car distance thresholds. loadLevel reads a
 * track resource into tileMap, calls loadTileImages to build the derived tile sheets, parses the
 * object list, and then turns path endpoints into waypoint boxes with getDirection and
 * buildNeighbors. Each frame, drawTiles renders the tiles under the camera and resets the overlay
 * bounds and edge flags that drawOverlays and drawHighlight read afterwards, so drawTiles must run
 * first in a frame. All state is static and shared with GameScreen, Car, Actor and Assets.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static state and static methods, so it is used through the class and never
 * instantiated by the code shown.
 */
public final class GameMap
{
    /**
     * Set to true by drawTiles when it opens the pit menu for the player on a shortcut. While
     * true, that pit branch is skipped on later frames. Nothing in this class sets it back to
     * false.
     */
    public static boolean pitMenuShown = false;

    public static boolean lapCountArmed = false;

    /**
     * One-based level requested by loadLevel. Values above 18 make loadLevel return false before
     * anything is read.
     */
    public static byte levelNumber;

    /**
     * levelNumber minus one. Selects track resource 1 + levelIndex and the entry in themeTable.
     */
    public static byte levelIndex;
    /**
     * Count of 32-pixel rows in the base sheet iconImages[1], recomputed in loadTileImages from
     * the image height. drawTiles folds frames whose row reaches this count back into row 0.
     */
    public static byte tileSheetRows = 4;
    /**
     * Index into speedTable, rateTable and topSpeedTable, so it must stay in 0..4.
     */
    public static byte difficulty = 2;
    /**
     * Indexed by difficulty and copied into each car's boostTable[0]. Difficulties 0 and 1 both
     * give 0.
     */
    public static byte[] speedTable;
    /**
     * rateTable[difficulty] is doubled and added to the player's tyre speed when racing. Rivals
     * use rateTable[4], which is 0, so they get no bonus. boostTable[1] is set from rateTable[2]
     * for every car.
     */
    public static byte[] rateTable;
    /**
     * Starting health per car type, indexed by objectType - 1, so it covers types 1 to 6.
     */
    public static final short[] defaultHealth = new short[] { 1000, 1000, 1000, 1000, 1000, 1000 };
    /**
     * Base speed per tyre choice, indexed by the car's phase (0 to 2) when racing.
     */
    public static byte[] tyreSpeedTable;
    /**
     * Used for every car when not racing. With difficulty 2: 96 * -456 / 100 = -43776 / 100, which
     * truncates toward zero to -437, so stored top speeds are negative.
     */
    public static final byte[] topSpeedTable = new byte[] { 104, 100, 96, 92, 88 };
    /**
     * Read in drawTiles: above 4, the shortcut reset energy is scaled by lapCount / 2.
     */
    public static byte lapCount = 3;
    /**
     * One byte per map tile, row-major with mapColumns tiles per row. drawTiles skips negative
     * entries.
     */
    public static byte[] tileMap;

    /**
     * Tiles per map row, taken from the raw header width divided by 32 before any scaling.
     */
    public static short mapColumns;

    /**
     * Byte length of tileMap as given by the track header.
     */
    public static short mapDataLength;
    /**
     * Scaled map size: raw header value * 32 / scale. For example, a raw width of 1280 with scale
     * 16 gives 2560.
     */
    public static short mapWidthPixels;
    public static short mapHeightPixels;
    /**
     * Map size measured in overlay-image tiles, computed at the end of loadLevel from
     * Assets.overlayImage.
     */
    public static int tilesAcross;
    public static int tilesDown;
    /**
     * Size of Assets.overlayImage in pixels. It is the divisor for tilesAcross and tilesDown.
     */
    public static int tileWidth;
    public static int tileHeight;

    /**
     * Lets drawTiles draw the start-line marker at most once per call. It is reset at the start of
     * each drawTiles.
     */
    public static boolean hintDrawn;

    /**
     * Top-left pixel of the tile holding the start endpoint of path 0. The start-line marker in
     * drawTiles uses it.
     */
    public static int startX;
    public static int startY;
    /**
     * Top-left pixel of the tile holding the end endpoint of path 0. Together with startX/startY
     * it bounds the start-line marker.
     */
    public static int endX;
    public static int endY;
    /**
     * Capacity of the sprites array. loadLevel resets it to 6 and sets it to 1 in single mode
     * after the cars are created.
     */
    public static byte maxSprites = 6;
    /**
     * When true, loadLevel skips reordering the starting grid and keeps only sprites[0] active.
     */
    public static boolean singleMode = false;

    /**
     * Number of cars created from the track objects. drawTiles and the per-car loops walk sprites
     * up to this count.
     */
    public static byte spriteCount;
    /**
     * spriteCount - 1, set after any single-mode trimming.
     */
    public static byte lastSpriteIndex;
    public static Car[] sprites;

    /**
     * indexX through indexZ2 name the six slots of a path record: start x, start y, start value,
     * end x, end y, end value. Each record is pathLength shorts long.
     */
    public static byte indexX = 0;
    public static byte indexY = 1;
    public static byte indexZ = 2;
    public static byte indexX2 = 3;
    public static byte indexY2 = 4;
    public static byte indexZ2 = 5;
    /**
     * Length of each path record, matching the six slot indices above.
     */
    public static byte pathLength = 6;
    public static byte maxPathNodes = 100;
    /**
     * Path indices from this value up go into auxPaths at pathIndex - 64. Lower indices go into
     * primaryPaths.
     */
    public static byte auxTileBase = 64;
    /**
     * Path records indexed by path number, each a pathLength array of endpoint data, or null if
     * that index never appeared in the track.
     */
    public static short[][] primaryPaths;
    public static short[][] auxPaths;
    /**
     * Waypoint boxes from buildNeighbors: eight coordinates (four x, y corners) plus the direction
     * in slot 8. An auxiliary box is stored under the same index as its primary path.
     */
    public static int[][] primaryWaypoints;
    public static int[][] auxWaypoints;
    /**
     * Counts first-time primary path indices. The waypoint loop walks indices 0 to pathCount - 1,
     * so the track is expected to number its primary paths from 0 without gaps.
     */
    public static byte pathCount;
    /**
     * Capacity of primaryPaths and auxPaths. Path indices read from the track must stay below this
     * value, or below it plus 64 for auxiliary paths.
     */
    public static byte maxPaths = 100;
    /**
     * Bonus Actors created from track objects 81 to 99. The Vector is reused across loads and
     * emptied each time, and collectibleCount mirrors its size after loading.
     */
    public static Vector collectibles;
    public static byte collectibleCount;

    /**
     * Indexed by themeIndex to adjust Car skid limits in loadLevel. Theme 0 gives threshold 9000
     * and turn cap 15; themes 1 and 2 give 9000 - 3 * 750 = 6750 and 15 - 3 * 4 = 3.
     */
    public static final byte[] speedBonusTable;
    /**
     * Theme per level, indexed by levelIndex over 18 entries. Level 1 maps to theme 1, level 7 to
     * theme 2, and all other levels to theme 0.
     */
    public static final byte[] themeTable = new byte[] {
        1/*0*/, 0, 0, 0, 0, 0,
        2/*6*/, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final int[] frameColors = new int[] { 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080 };
    public static final int[] paletteA;
    /**
     * Per-theme colours copied into outlineColor, lightColor and darkColor by loadTileImages. Only
     * theme 5 has a non-black outline.
     */
    public static final int[] shadowColors;
    public static final int[] lightColors;
    public static final int[] accentColors;

    /**
     * Theme chosen by loadTileImages. It picks the icon sheets and colours, and indexes
     * speedBonusTable.
     */
    public static byte themeIndex;
    public static int lightColor;
    public static int darkColor;
    public static int outlineColor;
    public static int whiteColor;

    /**
     * Set to true when loadSpriteData completes. It is false until then.
     */
    public static boolean initialized;
    /**
     * Stair-step offsets read by drawBeveledEdge. Only the first five entries are used, giving
     * 0,0,1,1,2 for A and 0,1,1,2,2 for B, so the five lines of a bevel shift by at most 2 pixels.
     */
    public static final byte[] tileOffsetsA = new byte[] { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7 };
    public static final byte[] tileOffsetsB = new byte[] { 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7 };

    // Screen-space bounds of the overlay area found while drawing tiles
    public static int overlayMinX;
    public static int overlayMinY;
    public static int overlayMaxX;
    public static int overlayMaxY;
    /**
     * Bounds of the strip drawn by drawHighlight. They are used as set only while hasOffset is
     * true; otherwise drawHighlight derives them from the overlay bounds.
     */
    public static int highlightMinX;
    public static int highlightMaxX;
    public static int highlightY;

    /**
     * Edge flags reset to false at the start of drawTiles and read by drawOverlays and
     * drawHighlight. hasLeftEdge and hasRightEdge trim one 32-pixel column from the overlay fill.
     */
    public static boolean hasTopEdge;
    public static boolean hasBottomEdge;
    public static boolean hasLeftEdge;
    public static boolean hasRightEdge;
    public static boolean hasOffset;

    /**
     * Fills the mutable lookup tables that are not set in their declarations.
     */
    static
    {
        speedTable = new byte[] { 0, 0, 1, 2, 2 };
        rateTable = new byte[] { 4, 3, 2, 1, 0 };
        tyreSpeedTable = new byte[] { 76, 86, 96 };
        speedBonusTable = new byte[] { 0, -3, -3 };
        paletteA = new int[] { 0x553311, 0x773311, 0x9999AA, 0xAA9977, 0x777711, 0 };
        shadowColors = new int[] { 0, 0, 0, 0, 0, 0xAAAAAA };
        lightColors = new int[] { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };
        accentColors = new int[] { 0xCC0000, 0xCC0000, 0xCC0000, 0xCC0000, 0xCC0000, 0xCC0000 };
        initialized = false;
    }

    /**
     * True for tile types 12 to 24 inclusive.
     */
    public static final boolean isWallTile(byte tileType)
    {
        return (tileType >= 12) && (tileType <= 24);
    }

    /**
     * True for types 25 to 33. This range contains isSpecialTile (28 to 33), which splits into
     * isTrapTile (28 to 30) and isHazardTile (31 to 33).
     */
    public static final boolean isDoorTile(byte tileType)
    {
        return tileType >= 25 && tileType <= 33;
    }

    public static final boolean isSpecialTile(byte tileType)
    {
        return (tileType >= 28) && (tileType <= 33);
    }

    public static final boolean isTrapTile(byte tileType)
    {
        return (tileType >= 28 && tileType <= 30);
    }

    public static final boolean isHazardTile(byte tileType)
    {
        return tileType >= 31 && tileType <= 33;
    }

    /**
     * Converts a pixel position to a row-major tile index. With mapColumns 40, (100, 70) gives
     * 100/32 + (70/32)*40 = 3 + 80 = 83. Integer division truncates toward zero, so small negative
     * pixels map to tile 0.
     */
    public static final short toTileIndex(int pixelX, int pixelY)
    {
        return (short)(pixelX / 32 + pixelY / 32 * mapColumns);
    }

    /**
     * Left pixel of a tile's column. With mapColumns 40, tile 83 gives 83 % 40 * 32 = 96.
     */
    public static final short columnToPixel(short tileIndex)
    {
        return (short)(tileIndex % mapColumns * 32);
    }

    /**
     * Top pixel of a tile's row. With mapColumns 40, tile 83 gives 83 / 40 * 32 = 64.
     */
    public static final short rowToPixel(short tileIndex)
    {
        return (short)(tileIndex / mapColumns * 32);
    }

    /**
     * Reads the sprite resource in a fixed order: the map count, rectangle lists per map, 24
     * animation rows, 4 byte pairs into Actor.buffer and 5 byte pairs into Actor.scratch. It then
     * adds four generated single-rectangle maps and derives the Car distance thresholds. Any read
     * error propagates to the caller, and initialized stays false.
     */
    public static final void loadSpriteData()
        throws Exception
    {
        // A leading slash makes the resource path absolute within the application jar, whatever
        // class is used to look it up.
        InputStream input = new Object().getClass().getResourceAsStream("/sd.dat");
        DataInputStream data = new DataInputStream(input);
        // The array gets four extra slots beyond mapCount. The code later writes slots 17 to 20,
        // so the resource must hold at least 17 maps; with exactly 17, those are the four extra
        // slots.
        byte mapCount = data.readByte();
        Actor.tileMaps = new short[mapCount + 4][][];
        for( short map = 0; map < mapCount; map++ )
        {
            // The count is stored as a short but cast to byte, so counts above 127 would wrap
            // negative.
            byte rectCount = (byte)data.readShort();
            Actor.tileMaps[map] = new short[rectCount][];
            for( int i = 0; i < rectCount; i++ )
            {
                Actor.tileMaps[map][i] = new short[4];
                Actor.tileMaps[map][i][0] = data.readShort();
                Actor.tileMaps[map][i][1] = data.readShort();
                Actor.tileMaps[map][i][2] = data.readShort();
                Actor.tileMaps[map][i][3] = data.readShort();
            }

        }

        // Each of the 24 rows holds 9 byte pairs read in order, 18 bytes in all.
        Actor.animTable = new byte[24][];
        for( int j = 0; j < 24; j++ )
        {
            Actor.animTable[j] = new byte[18];
            for( int k = 0; k < 9; k++ )
            {
                Actor.animTable[j][0 + k * 2] = data.readByte();
                Actor.animTable[j][1 + k * 2] = data.readByte();
            }
        }

        Actor.buffer = new byte[4 + 4];
        for( int i = 0; i < 4; i++ )
        {
            Actor.buffer[0 + i * 2] = data.readByte();
            Actor.buffer[1 + i * 2] = data.readByte();
        }

        Actor.scratch = new byte[5 + 5];
        for( int i = 0; i < 5; i++ )
        {
            Actor.scratch[0 + i * 2] = data.readByte();
            Actor.scratch[1 + i * 2] = data.readByte();
        }

        // The stream is closed before the generated maps are added, because they need no further
        // input.
        data.close();
        // The shared Actor is created only on the first call and reused on later loads.
        if( Car.trackSprites == null )
        {
            Car.trackSprites = new Actor((byte)6, (byte)1, (byte)7, 0, 0, (short)0);
        }
        // Builds four single-rectangle maps from variant 0 to 3. The four values come out as
        // (0,0,12,24), (0,0,24,12), (12,0,12,24) and (0,12,24,12): two pairs of 12 by 24 and 24 by
        // 12 rectangles at different offsets.
        for( int map = 17; map <= 20; map++ )
        {
            Actor.tileMaps[map] = new short[1][];
            Actor.tileMaps[map][0] = new short[4];
            int variant = map - 17;
            Actor.tileMaps[map][0][0] = (short)((variant / 2 - variant / 3) * 12);
            Actor.tileMaps[map][0][1] = (short)(variant / 3 * 12);
            Actor.tileMaps[map][0][2] = (short)((variant % 2 + 1) * 12);
            Actor.tileMaps[map][0][3] = (short)(((variant + 1) % 2 + 1) * 12);
        }

        // Squares three times the fourth value of rectangle 6 in map 0, so map 0 needs at least
        // seven rectangles. If that value is 16, nearestDist is 48 * 48 = 2304, aiBias 1152, pack
        // 576 and aheadLimit 288.
        Car.nearestDist = 3 * Actor.tileMaps[0][6][3] * (3 * Actor.tileMaps[0][6][3]);
        Car.aiBias = Car.nearestDist >> 1;
        Car.pack = Car.nearestDist >> 2;
        Car.aheadLimit = Car.pack >> 1;
        initialized = true;
    }

    /**
     * Draws a thick 45-degree stripe as two runs of five parallel lines: the first half in one
     * colour, the second in the other. flipV swaps the two colours and, with flipH, picks which
     * diagonal the stripe follows. For tileX 0, tileY 32, halfW 8, halfH -8 and no flips, the
     * first run starts with a line from (0,31) to (7,24) and the second continues from (8,23) to
     * (15,16).
     */
    public static final void drawBeveledEdge(Graphics graphics, int tileX, int tileY,
        int halfW, int halfH, boolean flipH, boolean flipV)
    {
        if( flipV )
        {
            graphics.setColor(lightColor);
        }
        else
        {
            graphics.setColor(darkColor);
        }
        // Each line i moves by tileOffsetsA[i] along x and tileOffsetsB[i] along y. The small
        // stagger widens the stripe to about five pixels without gaps.
        for( int i = 0; i < 5; i++ )
        {
            int rightX = tileX + halfW - 1 + tileOffsetsA[i];
            int leftX = tileX + halfW - 1 - tileOffsetsA[i];
            int lowY = tileY + halfH + tileOffsetsB[i];
            int highY = tileY + halfH - tileOffsetsB[i];
            // Exactly one of these four tests matches for a given pair of flags.
            if( !flipH && !flipV )
            {
                graphics.drawLine(tileX + i, tileY - 1, rightX, lowY);
            }
            if( !flipH && flipV )
            {
                graphics.drawLine(tileX + i, tileY, rightX, highY - 1);
            }
            if( flipH && !flipV )
            {
                graphics.drawLine(tileX, tileY + i, leftX, lowY - 1);
            }
            if( flipH && flipV )
            {
                graphics.drawLine(tileX, tileY - 1 - i, leftX, highY);
            }
        }

        if( flipV )
        {
            graphics.setColor(darkColor);
        }
        else
        {
            graphics.setColor(lightColor);
        }
        // Second half of the stripe, continuing from the midpoint (tileX + halfW, tileY + halfH)
        // to the far corner at tileX + 2*halfW - 1, tileY + 2*halfH.
        for( int i = 0; i < 5; i++ )
        {
            int rightX = tileX + halfW + tileOffsetsA[i];
            int leftX = tileX + halfW - tileOffsetsA[i];
            int farX = tileX + halfW * 2 - 1;
            int lowY = tileY + halfH + tileOffsetsB[i];
            int highY = tileY + halfH - tileOffsetsB[i];
            int farY = tileY + halfH * 2;
            if( !flipH && !flipV )
            {
                graphics.drawLine(rightX, lowY - 1, farX, farY + i);
            }
            if( !flipH && flipV )
            {
                graphics.drawLine(rightX, highY, farX, farY - 1 - i);
            }
            if( flipH && !flipV )
            {
                graphics.drawLine(leftX, lowY, farX - i, farY - 1);
            }
            if( flipH && flipV )
            {
                graphics.drawLine(leftX, highY - 1, farX - i, farY);
            }
        }

    }

    /**
     * Classifies a path record by its endpoints. Equal y values give 0 and equal x values give 90;
     * otherwise the result is 45 when the start is left of the end and 135 when it is not. The y
     * test comes first, so a zero-length path returns 0.
     */
    public static final short getDirection(short path[])
    {
        if( path[indexY] == path[indexY2] )
        {
            return 0;
        }
        if( path[indexX] == path[indexX2] )
        {
            return 90;
        }
        if( path[indexX] < path[indexX2] )
        {
            return 45;
        }
        return 135;
    }

    /**
     * Returns four x, y corner points of a box around the path, extended 48 pixels past each end
     * for straight paths and 32 or 16 for diagonal ones, with the direction in slot 8. For a
     * horizontal path from (100,200) to (300,200), the corners are (52,216), (52,184), (348,184)
     * and (348,216). Any other direction value leaves the eight corner slots at zero.
     */
    public static final int[] buildNeighbors(short path[], short direction)
    {
        int points[] = new int[9];
        points[8] = direction;
        if( direction == 0 )
        {
            points[0] = path[indexX] - 48;
            points[1] = path[indexY] + 16;
            points[2] = path[indexX] - 48;
            points[3] = path[indexY] - 16;
            points[4] = path[indexX2] + 48;
            points[5] = path[indexY2] - 16;
            points[6] = path[indexX2] + 48;
            points[7] = path[indexY2] + 16;
        }
        else
            if( direction == 90 )
            {
                points[0] = path[indexX] - 16;
                points[1] = path[indexY] - 48;
                points[2] = path[indexX] + 16;
                points[3] = path[indexY] - 48;
                points[4] = path[indexX2] + 16;
                points[5] = path[indexY2] + 48;
                points[6] = path[indexX2] - 16;
                points[7] = path[indexY2] + 48;
            }
            else
                if( direction == 45 )
                {
                    points[0] = path[indexX] - 32;
                    points[1] = path[indexY] - 16;
                    points[2] = path[indexX] - 16;
                    points[3] = path[indexY] - 32;
                    points[4] = path[indexX2] + 32;
                    points[5] = path[indexY2] + 16;
                    points[6] = path[indexX2] + 16;
                    points[7] = path[indexY2] + 32;
                }
                else
                    if( direction == 135 )
                    {
                        // For 135 the box starts from the end point, so the corner order still
                        // runs around the box for a path that goes right-to-left.
                        points[0] = path[indexX2] - 32;
                        points[1] = path[indexY2] + 16;
                        points[2] = path[indexX] + 16;
                        points[3] = path[indexY] - 32;
                        points[4] = path[indexX] + 32;
                        points[5] = path[indexY] - 16;
                        points[6] = path[indexX2] - 16;
                        points[7] = path[indexY2] + 32;
                    }
        return points;
    }

    /**
     * Selects the theme from levelIndex, loads that theme's three tile sheets and the font strip,
     * then paints four composite sheets: iconImages[0] (four diagonal corner tiles) and
     * iconImages[6], [7] and [8] (eight tiles each in a 4 by 2 grid). These are built by copying
     * clipped frames of the base sheet iconImages[1] and the overlay sheets [9] and [10].
     * levelIndex must already be set, so loadLevel calls this after reading the header.
     */
    public static final void loadTileImages()
        throws IOException
    {
        themeIndex = themeTable[levelIndex];

        lightColor = lightColors[themeIndex];
        darkColor = accentColors[themeIndex];
        outlineColor = shadowColors[themeIndex];
        whiteColor = 0xFFFFFF;

        // Theme-specific icons: 16 + theme is the base tile sheet, and 10 + theme and 13 + theme
        // are the overlay sheets drawn over it.
        Assets.iconImages[1] = Assets.loadIcon(16 + themeIndex);
        tileSheetRows = (byte)(Assets.iconImages[1].getHeight() / 32);
        Assets.iconImages[9] = Assets.loadIcon(10 + themeIndex);
        Assets.iconImages[10] = Assets.loadIcon(13 + themeIndex);

        // Dropping the old composite images before the new loads lets their memory be reclaimed
        // before new images are created.
        Assets.iconImages[0] = null;
        Assets.iconImages[6] = null;
        Assets.iconImages[7] = null;
        Assets.iconImages[8] = null;
        Assets.normalImages[8] = Assets.loadSprite(24);
        // The font strip holds 13 glyphs side by side. A 130 by 15 strip gives glyphWidth 10,
        // charSpacing 2, rowSpacing 3 and rowHeight 18.
        GameScreen.glyphWidth = (byte)(Assets.normalImages[8].getWidth() / 13);
        GameScreen.glyphHeight = (byte)Assets.normalImages[8].getHeight();
        GameScreen.charSpacing = (byte)(GameScreen.glyphWidth / 5);
        GameScreen.rowSpacing = (byte)(GameScreen.glyphHeight / 5);
        GameScreen.rowHeight = (byte)(GameScreen.glyphHeight + GameScreen.rowSpacing);
        Assets.iconImages[0] = Image.createImage(128, 32);
        Assets.iconImages[6] = Image.createImage(128, 64);
        Assets.iconImages[7] = Image.createImage(128, 64);
        Assets.iconImages[8] = Image.createImage(128, 64);

        // A separate Graphics for each composite image, so their clips can be set independently
        // inside the loop below.
        Graphics cornerGraphics = Assets.iconImages[0].getGraphics();
        Graphics edgeGraphics = Assets.iconImages[6].getGraphics();
        Graphics halfEdgeGraphics = Assets.iconImages[7].getGraphics();
        Graphics innerCornerGraphics = Assets.iconImages[8].getGraphics();
        // Horizontal and vertical shift applied to every corner-tile draw below. It is 0.
        byte origin = 0;
        // Anchor 20 is TOP|LEFT. Drawing the sheet at x - 32 lines up the sheet's second 32-pixel
        // frame with cell x, so all four corner cells start as that frame.
        for( int i = 0; i < 4; i++ )
        {
            int x = i * 32;
            byte y = 0;
            cornerGraphics.setClip(x, y, 32, 32);
            cornerGraphics.drawImage(Assets.iconImages[1], x - 32, y, 20);
        }

        halfEdgeGraphics.setClip(0, 0, 128, 64);
        innerCornerGraphics.setClip(0, 0, 128, 64);
        // Tiles 0 to 3 fill the top row (y 0) and tiles 4 to 7 the bottom row (y 32) of each 128
        // by 64 image. Each cell first gets a base frame: iconImages[6] uses the sheet's second
        // frame (offset -32) and iconImages[7] its first (offset 0). The switch then lays part of
        // an overlay sheet over it.
        for( int tile = 0; tile < 8; tile++ )
        {
            int x;
            int y;
            if( tile < 4 )
            {
                x = tile * 32;
                y = 0;
                innerCornerGraphics.setClip(x, y, 32, 32);
                innerCornerGraphics.drawImage(Assets.iconImages[1], x - 32, y, 20);
            }
            else
            {
                x = (tile - 4) * 32;
                y = 32;
                innerCornerGraphics.setClip(x, y, 32, 32);
                // The bottom row of iconImages[8] gets the first sheet frame as its base, while
                // the top row, drawn above, gets the second.
                innerCornerGraphics.drawImage(Assets.iconImages[1], x, y, 20);
            }
            edgeGraphics.setClip(x, y, 32, 32);
            halfEdgeGraphics.setClip(x, y, 32, 32);
            edgeGraphics.drawImage(Assets.iconImages[1], x - 32, y, 20);
            halfEdgeGraphics.drawImage(Assets.iconImages[1], x, y, 20);
            // Each case uses iconImages[9] offsets and clips to place half-width or half-height
            // pieces on one side of the cell in iconImages[6] and [7], and a 16 by 16 piece of
            // iconImages[10] on one corner in iconImages[8]. For example, case 0 draws sheet 9 at
            // y + 16 so that its top 16 rows fill the bottom half of the edge cell.
            switch( tile )
            {
                case 0:
                    edgeGraphics.drawImage(Assets.iconImages[9], x, y + 16, 20);
                    halfEdgeGraphics.setClip(x, y, 32, 16);
                    halfEdgeGraphics.drawImage(Assets.iconImages[9], x, y, 20);
                    innerCornerGraphics.setClip(x, y, 32, 32);
                    innerCornerGraphics.drawImage(Assets.iconImages[10], x + 16, y + 16, 20);
                    break;

                case 1:
                    edgeGraphics.drawImage(Assets.iconImages[9], x - 32, y - 48, 20);
                    halfEdgeGraphics.setClip(x, y + 16, 32, 16);
                    halfEdgeGraphics.drawImage(Assets.iconImages[9], x - 32, y - 32, 20);
                    innerCornerGraphics.setClip(x, y, 32, 32);
                    innerCornerGraphics.drawImage(Assets.iconImages[10], x - 16, y - 16, 20);
                    break;

                case 2:
                    edgeGraphics.setClip(x, y, 32, 16);
                    edgeGraphics.drawImage(Assets.iconImages[9], x, y - 16, 20);
                    halfEdgeGraphics.setClip(x, y + 16, 32, 16);
                    halfEdgeGraphics.drawImage(Assets.iconImages[9], x, y, 20);
                    innerCornerGraphics.setClip(x, y, 32, 32);
                    innerCornerGraphics.drawImage(Assets.iconImages[10], x + 16, y - 16, 20);
                    break;

                case 3:
                    edgeGraphics.setClip(x, y + 16, 32, 16);
                    edgeGraphics.drawImage(Assets.iconImages[9], x - 32, y - 16, 20);
                    halfEdgeGraphics.setClip(x, y, 32, 16);
                    halfEdgeGraphics.drawImage(Assets.iconImages[9], x - 32, y - 32, 20);
                    innerCornerGraphics.setClip(x, y, 32, 32);
                    innerCornerGraphics.drawImage(Assets.iconImages[10], x - 16, y + 16, 20);
                    break;

                case 4:
                    edgeGraphics.setClip(x + 16, y, 16, 32);
                    edgeGraphics.drawImage(Assets.iconImages[9], x - 16, y, 20);
                    halfEdgeGraphics.setClip(x, y, 16, 32);
                    halfEdgeGraphics.drawImage(Assets.iconImages[9], x - 32, y, 20);
                    innerCornerGraphics.setClip(x, y, 16, 16);
                    innerCornerGraphics.drawImage(Assets.iconImages[10], x, y, 20);
                    break;

                case 5:
                    edgeGraphics.setClip(x, y, 16, 32);
                    edgeGraphics.drawImage(Assets.iconImages[9], x - 16, y - 32, 20);
                    halfEdgeGraphics.setClip(x + 16, y, 16, 32);
                    halfEdgeGraphics.drawImage(Assets.iconImages[9], x, y - 32, 20);
                    innerCornerGraphics.setClip(x + 16, y + 16, 16, 16);
                    innerCornerGraphics.drawImage(Assets.iconImages[10], x, y, 20);
                    break;

                case 6:
                    edgeGraphics.drawImage(Assets.iconImages[9], x + 16, y - 32, 20);
                    halfEdgeGraphics.setClip(x, y, 16, 32);
                    halfEdgeGraphics.drawImage(Assets.iconImages[9], x, y - 32, 20);
                    innerCornerGraphics.setClip(x, y + 16, 16, 16);
                    innerCornerGraphics.drawImage(Assets.iconImages[10], x, y, 20);
                    break;

                case 7:
                    edgeGraphics.drawImage(Assets.iconImages[9], x - 48, y, 20);
                    halfEdgeGraphics.setClip(x + 16, y, 16, 32);
                    halfEdgeGraphics.drawImage(Assets.iconImages[9], x - 32, y, 20);
                    innerCornerGraphics.setClip(x + 16, y, 16, 16);
                    innerCornerGraphics.drawImage(Assets.iconImages[10], x, y, 20);
                    break;

                default:
                    break;
            }
        }

        // Diagonal corner tiles cut line by line from the base tile sheet
        cornerGraphics.setClip(0, 0, 128, 32);
        // Copies the first base-sheet frame over a triangle in cell 0, one row per line. Row 32 -
        // line starts at x = line, so the lower-right triangle is filled. Pixels that spill past x
        // 31 show the second frame, which cell 1 already holds.
        for( int line = 1; line < 32; line++ )
        {
            cornerGraphics.setClip(line, 32 - line, 31, 1);
            cornerGraphics.drawImage(Assets.iconImages[1], origin, 0, 20);
        }

        // Upper-left triangle of cell 1: row line - 1 gets 32 - line pixels, from 31 wide at the
        // top down to 1.
        for( int line = 1; line < 32; line++ )
        {
            cornerGraphics.setClip(32, line - 1, 32 - line, 1);
            cornerGraphics.drawImage(Assets.iconImages[1], origin + 32, 0, 20);
        }

        // Upper-right triangle of cell 2: row line - 1 starts at x offset line. The spill into
        // cell 3 again shows the second frame, which matches what is already there.
        for( int line = 1; line < 32; line++ )
        {
            cornerGraphics.setClip(64 + line, line - 1, 31, 1);
            cornerGraphics.drawImage(Assets.iconImages[1], origin + 64, 0, 20);
        }

        // Lower-left triangle of cell 3: row line gets line pixels, so it widens toward the
        // bottom.
        for( int line = 1; line < 32; line++ )
        {
            cornerGraphics.setClip(96, line, line, 1);
            cornerGraphics.drawImage(Assets.iconImages[1], origin + 96, 0, 20);
        }

        // Two bevel stripes per cell, each 16 pixels long, together cover the full 32-pixel
        // diagonal. For cell 0, the first runs from (0,31) to (15,16) and the second from (16,15)
        // to (31,0), tracing the edge of the triangle cut above.
        cornerGraphics.setClip(0, 0, 128, 32);
        drawBeveledEdge(cornerGraphics, origin, origin + 32, 8, -8, false, false);
        drawBeveledEdge(cornerGraphics, origin + 16, origin + 16, 8, -8, false, false);
        drawBeveledEdge(cornerGraphics, origin + 32, origin + 32, 8, -8, true, true);
        drawBeveledEdge(cornerGraphics, origin + 48, origin + 16, 8, -8, true, true);
        drawBeveledEdge(cornerGraphics, origin + 64, origin, 8, 8, false, true);
        drawBeveledEdge(cornerGraphics, origin + 80, origin + 16, 8, 8, false, true);
        drawBeveledEdge(cornerGraphics, origin + 96, origin, 8, 8, true, false);
        drawBeveledEdge(cornerGraphics, origin + 112, origin + 16, 8, 8, true, false);

    }

    /**
     * Reads the track for the given level and rebuilds all map, car, path and bonus state. The
     * stream holds a header, the tile bytes, then records each starting with type and tile x, y
     * bytes. Returns true only once every object is parsed and the stream closed, and false for
     * levels above 18 or if an exception is thrown before that point. Exceptions are swallowed
     * here, so callers see only the boolean. GameScreen fields such as selectedItem, racing and
     * raceResults must be set beforehand.
     */
    public static final boolean loadLevel(byte level, GameScreen screen)
    {
        // Restored to 6 because a previous single-mode load may have left it at 1.
        maxSprites = 6;
        GameScreen.loadProgress = 0;
        levelNumber = level;

        levelIndex = (byte)(levelNumber - 1);

        boolean loaded = false;
        if( levelNumber > 18 )
        {
            return false;
        }
        try
        {
            InputStream stream = Assets.openTrack(1 + levelIndex);
            DataInputStream data = new DataInputStream(stream);
            // Header layout: data length, width and height as shorts, a scale byte and one byte
            // that is read and ignored.
            mapDataLength = data.readShort();
            mapWidthPixels = data.readShort();
            mapHeightPixels = data.readShort();
            mapColumns = (short)(mapWidthPixels / 32);
            byte scale = data.readByte();
            data.readByte();
            // Rescales the map size so that a scale of 32 keeps the header size: 1280 * 32 / 32 =
            // 1280. The product is formed in int before the cast to short.
            mapWidthPixels = (short)(mapWidthPixels * 32 / scale);
            mapHeightPixels = (short)(mapHeightPixels * 32 / scale);
            tileMap = new byte[mapDataLength];
            int read = 0;
            int offset = 0;
            // read can return fewer bytes than asked for, so the loop keeps filling from offset
            // until the array is full or the stream ends. A short stream leaves the remaining
            // tiles at zero.
            do
            {
                if( (read = data.read(tileMap, offset, mapDataLength - offset)) == -1 || (offset += read) >= mapDataLength )
                {
                    break;
                }
            }
            while( true );

            // Needs levelIndex, which was set above, to choose the theme. It must run before any
            // car is built, because car setup reads themeIndex.
            loadTileImages();
            GameScreen.loadProgress = 40;

            if( collectibles == null )
            {
                collectibles = new Vector();
            }
            else
            {
                collectibles.removeAllElements();
            }
            collectibleCount = 0;
            spriteCount = 0;
            // Fresh arrays each load, so paths and cars from the previous track do not carry over.
            sprites = new Car[maxSprites];
            primaryPaths = new short[maxPaths][];
            auxPaths = new short[maxPaths][];
            pathCount = 0;
            GameScreen.loadProgress = 39;
            short objectCount = data.readShort();
            for( short objectIndex = 0; objectIndex < objectCount; objectIndex++ )
            {
                // Spreads progress over 40 to 90 as objects are read. Object 10 of 20 gives 40 +
                // 500 / 20 = 65.
                GameScreen.loadProgress = (byte)(40 + ((objectIndex * 50) / objectCount));
                byte objectType = data.readByte();
                short tileX = (short)(data.readByte() * 32);
                short tileY = (short)(data.readByte() * 32);

                // Types 1 to 6 are cars and go to the else branch. Any other type reads more bytes
                // only if it falls in 81 to 99 (none) or 21 to 29 (two more). Types outside these
                // ranges use just the three header bytes.
                if( (objectType - 1 < 0) || (objectType - 1 > 5) )
                {
                    if( objectType > 80 && objectType < 100 )
                    {
                        // bonus item
                        byte bonusType, bonusSprite;
                        // bonusType runs from 13 for object 81 upward, and the sprite is always
                        // one less than bonusType. Object 83 gives type 15 and sprite 14.
                        bonusSprite = (byte)((bonusType = (byte)(13 + (objectType - 81))) - 13 + 12);
                        Actor bonus = new Actor(bonusType, bonusSprite, (byte)7, tileX, tileY, (short)0);
                        collectibles.addElement(bonus);
                    }
                    else if( objectType > 20 && objectType < 30 )
                    {
                        // path line endpoint
                        short pathIndex = data.readByte();
                        // Path index and value are signed bytes. Indices 64 and above go to
                        // auxPaths.
                        short pathValue = data.readByte();
                        short centerX = (short)(tileX + 16);
                        short centerY = (short)(tileY + 16);
                        // The first endpoint seen for an index allocates its record. Only new
                        // primary indices increase pathCount, so both ends of one path count once.
                        if( pathIndex >= auxTileBase )
                        {
                            if( auxPaths[pathIndex - auxTileBase] == null )
                            {
                                auxPaths[pathIndex - auxTileBase] = new short[pathLength];
                            }
                        }
                        else if( primaryPaths[pathIndex] == null )
                        {
                            pathCount++;
                            primaryPaths[pathIndex] = new short[pathLength];
                        }
                        // Types 21, 23, 26 and 27 fill the start slots, and types 22, 24, 25 and
                        // 28 fill the end slots. Type 29 only makes sure the record exists.
                        // Endpoints are stored at the tile centre, tile pixel + 16.
                        if( objectType == 21 || objectType == 23 || objectType == 27 || objectType == 26 )
                        {
                            if( pathIndex >= auxTileBase )
                            {
                                auxPaths[pathIndex - auxTileBase][indexX] = centerX;
                                auxPaths[pathIndex - auxTileBase][indexY] = centerY;
                                auxPaths[pathIndex - auxTileBase][indexZ] = pathValue;
                            }
                            else
                            {
                                primaryPaths[pathIndex][indexX] = centerX;
                                primaryPaths[pathIndex][indexY] = centerY;
                                primaryPaths[pathIndex][indexZ] = pathValue;
                            }
                            // Path 0's endpoints also bound the start-line marker, stored as tile
                            // corners rather than centres.
                            if( pathIndex == 0 )
                            {
                                startX = tileX;
                                startY = tileY;
                            }
                        }
                        if( objectType == 22 || objectType == 24 || objectType == 25 || objectType == 28 )
                        {
                            if( pathIndex >= auxTileBase )
                            {
                                auxPaths[pathIndex - auxTileBase][indexX2] = centerX;
                                auxPaths[pathIndex - auxTileBase][indexY2] = centerY;
                                auxPaths[pathIndex - auxTileBase][indexZ2] = pathValue;
                            }
                            else
                            {
                                primaryPaths[pathIndex][indexX2] = centerX;
                                primaryPaths[pathIndex][indexY2] = centerY;
                                primaryPaths[pathIndex][indexZ2] = pathValue;
                            }
                            if( pathIndex == 0 )
                            {
                                endX = tileX;
                                endY = tileY;
                            }
                        }
                    }
                }
                else
                {
                    // Car records add a short passed to the Car constructor and a byte stored in
                    // wobbleRange. The car starts at the tile centre with health from
                    // defaultHealth.
                    short carData = data.readShort();
                    byte direction = data.readByte();
                    byte carIndex = (byte)(objectType - 1);
                    short health = defaultHealth[objectType - 1];
                    Car truck = new Car(screen, (byte)(objectType - 1), (byte)0, carIndex,
                        tileX + 16, tileY + 16, health, carData);
                    sprites[spriteCount] = truck;
                    spriteCount++;
                    truck.wobbleRange = direction;

                    // Both branches set the same values, so every car gets speedTable[difficulty]
                    // and rateTable[2].
                    if( spriteCount - 1 == GameScreen.selectedItem )
                    {
                        truck.boostTable[0] = speedTable[difficulty];
                        truck.boostTable[1] = rateTable[2];
                    }
                    else
                    {
                        truck.boostTable[0] = speedTable[difficulty];
                        truck.boostTable[1] = rateTable[2];
                    }

                    // The selected car keeps the tyre choice picked on screen. Every other car
                    // gets AI settings from GameScreen.assignAi, which also decides its phase for
                    // the speed formula below.
                    if( spriteCount - 1 == GameScreen.selectedItem )
                    {
                        truck.phase = GameScreen.pickedIndex;
                    }
                    else
                    {
                        GameScreen.assignAi(truck);
                    }
                    if( !GameScreen.racing )
                    {
                        truck.topSpeed = (short)(topSpeedTable[difficulty] * -456 / 100);
                    }
                    else if( spriteCount - 1 == GameScreen.selectedItem )
                    {
                        // Player speed when racing. Tyre phase 1 at difficulty 2 gives (86 + 2 *
                        // 2) * -456 / 100 = -41040 / 100 = -410.
                        truck.topSpeed = (short)((tyreSpeedTable[truck.phase] + (2 * rateTable[difficulty])) * -456 / 100);
                    }
                    else
                    {
                        // Rivals use rateTable[4], which is 0, so tyre phase 1 gives 86 * -456 /
                        // 100 = -392.
                        truck.topSpeed = (short)((tyreSpeedTable[truck.phase] + (2 * rateTable[4])) * -456 / 100);
                    }
                    // In race mode the player is the car whose type matches selectedItem; otherwise
                    // it is the type 1 car.
                    if( (objectType - 1 == GameScreen.selectedItem && GameScreen.racing) || (objectType - 1 == 0 && !GameScreen.racing) )
                    {
                        GameScreen.playerCar = truck;
                        byte iconIndex = (byte)(0 + GameScreen.selectedItem);
                        Assets.normalImages[10] = null;
                        Assets.normalImages[10] = Assets.loadIcon(iconIndex);
                        Assets.normalImages[9] = Assets.loadSprite(27 + GameScreen.selectedItem);
                    }
                    // Copies of the computed top speed. trackLength sits 120 below it, which is
                    // more negative because top speeds are stored as negative values.
                    truck.baseSpeed2 = truck.topSpeed;
                    truck.trackLength = (short)(truck.topSpeed - 120);

                    truck.velocity = 0;
                    truck.maxSpeed = truck.topSpeed;
                    truck.animIndex = 0;
                    truck.stepCount = truck.animIndex;
                    truck.place = objectType;
                    truck.lapIndex = 0;
                    // These are static Car fields, so they are rewritten for each car with the
                    // same theme-based values. Their end value depends only on themeIndex.
                    Car.skidThreshold = (short)(9000 + (speedBonusTable[themeIndex] * 750));
                    Car.skidTurnCap = (byte)(15 + (speedBonusTable[themeIndex] * 4));
                    // Runs after topSpeed and the other per-car fields are set, since it is given
                    // the fully configured car.
                    Car.setupSpeed(truck, (byte)1);
                }
            }

            // Both arrays are sized by pathCount. An auxiliary box is built only when an auxiliary
            // record exists at the same index as a primary path.
            primaryWaypoints = new int[pathCount][];
            auxWaypoints = new int[pathCount][];
            for( byte path = 0; path < pathCount; path++ )
            {
                short direction = getDirection(primaryPaths[path]);
                primaryWaypoints[path] = buildNeighbors(primaryPaths[path], direction);
                if( auxPaths[path] != null )
                {
                    short auxDirection = getDirection(auxPaths[path]);
                    auxWaypoints[path] = buildNeighbors(auxPaths[path], auxDirection);
                }
            }
            // Only reached once every object has been read.
            collectibleCount = (byte)collectibles.size();
            stream.close();
            loaded = true;

            // The grid reorder reads sprites 0 to 5, so outside single mode the track must define
            // six cars.
            if( !singleMode )
            {
                // Reorder the starting grid according to the rankings
                int savedX[] = new int[6];
                int savedY[] = new int[6];
                byte savedAnim[] = new byte[6];
                byte savedStep[] = new byte[6];
                short savedHeading[] = new short[6];
                // Saves the grid data of every slot first, because the next loop overwrites slots
                // in result order and would otherwise read values already moved.
                for( int i = 0; i < 6; i++ )
                {
                    savedX[i] = sprites[i].startX;
                    savedY[i] = sprites[i].startY;
                    savedAnim[i] = sprites[i].animIndex;
                    savedStep[i] = sprites[i].stepCount;
                    savedHeading[i] = sprites[i].targetHeading;
                }

                // raceResults[rank][1] names the car slot that takes grid position rank. blockLevel
                // falls with rank: 18 for rank 0, 3 for rank 5.
                for( int rank = 0; rank < 6; rank++ )
                {
                    // The car slot for this rank comes from the second column of its raceResults
                    // entry.
                    byte slot = (byte)GameScreen.raceResults[rank][1];
                    sprites[slot].startX = savedX[rank];
                    sprites[slot].startY = savedY[rank];
                    sprites[slot].targetHeading = savedHeading[rank];
                    sprites[slot].animIndex = savedAnim[rank];
                    sprites[slot].stepCount = savedStep[rank];
                    sprites[slot].blockLevel = (short)((6 - rank) * 3);
                }
            }
            // Resets each car after its grid position is final.
            for( byte car = 0; car < spriteCount; car++ )
            {
                Car.resetCar(sprites[car]);
            }
            // Taken after the grid reorder and reset, so it uses the player's final starting
            // heading.
            Car.globalHeading = GameScreen.playerCar.targetHeading;
            GameScreen.loadProgress = 100;

            // Finds the player by matching direction against selectedItem, and the first match
            // wins. If nothing matches, playerCar keeps the earlier choice.
            for( byte car = 0; car < spriteCount; car++ )
            {
                if( sprites[car].direction == GameScreen.selectedItem )
                {
                    GameScreen.playerCar = sprites[car];
                    GameScreen.playerIndex = car;
                    break;
                }
            }

            // Cars 1 to 5 stay in the array but fall outside spriteCount, so the per-car loops and
            // drawTiles see only sprites[0].
            if( singleMode )
            {
                maxSprites = 1;
                spriteCount = 1;
                GameScreen.playerCar = sprites[0];
                sprites[0].direction = GameScreen.selectedItem;
                GameScreen.playerIndex = 0;
            }
            // Weather is changed only for race loads.
            if( GameScreen.racing )
            {
                GameScreen.changeWeather();
            }
            lastSpriteIndex = (byte)(spriteCount - 1);
            // Runs after any single-mode trimming, so only active cars are set up.
            for( byte car = 0; car < spriteCount; car++ )
            {
                Car.initRivals(sprites[car]);
            }

            tileWidth = Assets.overlayImage.getWidth();
            tileHeight = Assets.overlayImage.getHeight();
            // Number of overlay-image tiles across and down the scaled map.
            tilesAcross = mapWidthPixels / tileWidth;
            tilesDown = mapHeightPixels / tileHeight;
        }
        catch( Exception exception )
        {
        }
        return loaded;
    }

    /**
     * For each car, first handles the shortcut rules: it refills rival energy at the last
     * waypoint, or opens the pit menu once for the player. It then draws every 32-pixel tile
     * overlapping the camera window, records overlay bounds and edge flags for drawOverlays, and
     * draws the start-line marker at most once. It finishes with a highlight strip at offset 8 and
     * restores the full-screen clip.
     */
    public static final void drawTiles(Graphics graphics)
    {
        for( byte index = 0; index < spriteCount; index++ )
        {
            Car truck;
            // The first branch runs for every car except the player on a shortcut before the
            // pit menu is shown. The else branch handles that one case, and pitMenuShown keeps it
            // from repeating.
            if( (truck = sprites[index]) != GameScreen.playerCar || !truck.onShortcut ||
                pitMenuShown )
            {
                // A rival on a shortcut is refuelled only when its animIndex reaches the last
                // primary path, pathCount - 1.
                if( truck.onShortcut && truck != GameScreen.playerCar &&
                    truck.animIndex == pathCount - 1 )
                {
                    // Long arithmetic keeps the product from overflowing int. With tyreAllowance 30
                    // this gives 40 for lapCount up to 4, and 120 for lapCount 6.
                    if( lapCount > 4 )
                    {
                        truck.lapEnergy = 4L * GameScreen.tyreAllowance * (lapCount / 2) / 3L;
                    }
                    else
                    {
                        truck.lapEnergy = 4L * GameScreen.tyreAllowance / 3L;
                    }
                    // The mode-2 setup runs after lapEnergy is set; the car's speed is then reset
                    // to its baseSpeed.
                    Car.setupSpeed(truck, (byte)2);
                    truck.speed = truck.baseSpeed;
                    truck.wheelLost = false;
                }
            }
            else if( GameScreen.racing )
            {
                // The player's speed is stored before the menu decision, even when the menu does
                // not open.
                GameScreen.healthAtPit = truck.speed;
                // Opens the pit screen only while the car is moving and the race is not finishing.
                // Setting pitMenuShown stops this branch from running on the next frame.
                if( truck.speed > 0 && !GameScreen.finishing )
                {
                    truck.speed = truck.baseSpeed;
                    GameScreen.setScreen((byte)10);
                    GameScreen.timerOrigin = GameScreen.nowMs;
                    pitMenuShown = true;
                    GameScreen.currentMenu = GameScreen.tyreItems;
                    GameScreen.subState = 11;
                }
                // The pit menu cursor starts at 0 in rain and at 1 otherwise.
                if( GameScreen.raining )
                {
                    GameScreen.cursorIndex = 0;
                }
                else
                {
                    GameScreen.cursorIndex = 1;
                }
                GameScreen.playerCar.wheelLost = false;
            }
        }

        // Bounds start at extreme sentinels so the first overlay tile replaces them. If no overlay
        // tile is seen, min stays above max, and the loops in drawOverlays draw nothing.
        hintDrawn = false;
        overlayMinX = 999999999;
        overlayMinY = 999999999;
        overlayMaxX = -999999999;
        overlayMaxY = -999999999;
        highlightMinX = 999999999;
        highlightMaxX = -999999999;
        highlightY = -999999999;

        hasTopEdge = false;
        hasBottomEdge = false;
        hasLeftEdge = false;
        hasRightEdge = false;
        hasOffset = false;

        // Starts from the tile holding the camera's top-left pixel, snapped to its 32-pixel grid,
        // so a partly visible first row and column are drawn too.
        short firstTile = toTileIndex(GameScreen.cameraX, GameScreen.cameraY);
        short firstColumnX = columnToPixel(firstTile);
        short rowY = rowToPixel(firstTile);
        int column = firstColumnX / 32;
        int row = rowY / 32;
        // Walks rows down to cameraBottom and columns across to cameraRight, advancing the tile
        // index by one per column and by mapColumns per row.
        while( rowY < GameScreen.cameraBottom )
        {
            short columnX = firstColumnX;
            short tile = (short)(column + row * mapColumns);
            while( columnX < GameScreen.cameraRight )
            {
                byte tileType;
                // Negative tile bytes draw nothing and skip the start-marker check for that cell.
                if( (tileType = tileMap[tile]) >= 0 )
                {
                    // Pick the tile sheet and the frame within it
                    int sheet = 1;
                    int frame = tileType;
                    // Picks the source sheet by range. Types 16 to 24, 34 to 37 and 62 to 67 map
                    // to sheet 0 with frame - 16. Types 38 to 45, 46 to 53 and 54 to 61 map to
                    // sheets 6, 7 and 8 with frames 0 to 7. All others use sheet 1 with the type
                    // itself as the frame.
                    if( (tileType >= 16 && tileType <= 24) || (tileType >= 34 && tileType <= 37) || (tileType >= 62 && tileType <= 67) )
                    {
                        sheet = 0;
                        frame -= 16;
                    }
                    else if( tileType >= 38 && tileType <= 45 )
                    {
                        sheet = 6;
                        frame -= 38;
                    }
                    else if( tileType >= 46 && tileType <= 53 )
                    {
                        sheet = 7;
                        frame -= 46;
                    }
                    else if( tileType >= 54 && tileType <= 61 )
                    {
                        sheet = 8;
                        frame -= 54;
                    }
                    // Sheets are four frames wide, so frame 9 becomes row 2, column 1.
                    byte sheetRow = (byte)(frame >> 2);
                    byte sheetColumn = (byte)(frame - (sheetRow << 2));
                    // A row past the sheet's height falls back to row 0, with the column moved by
                    // two. With tileSheetRows 2, frame 9 becomes row 0, column 3. tileSheetRows
                    // comes from sheet 1 but is applied to every sheet.
                    if( sheetRow >= tileSheetRows )
                    {
                        sheetRow = 0;
                        if( sheetColumn >= 2 )
                        {
                            sheetColumn -= 2;
                        }
                        else
                        {
                            sheetColumn += 2;
                        }
                    }
                    // Position relative to the camera. It can be negative for the first row or
                    // column.
                    short screenX = (short)(columnX - GameScreen.cameraX);
                    short screenY = (short)(rowY - GameScreen.cameraY);
                    short clipX = screenX;
                    short clipY = screenY;
                    short clipWidth = 32;
                    short clipHeight = 32;
                    // Plain image tiles: sheet 0 only for frames 0 to 3 (types 16 to 19). Other
                    // sheet-0 types, except 24, are drawn by the switch below.
                    if( sheet == 1 || (sheet == 0 && frame < 4) || sheet == 6 || sheet == 7 || sheet == 8 )
                    {
                        // Trims the clip to the visible part. A tile at screenX -10 is clipped to
                        // x 0, width 22.
                        if( screenX < 0 )
                        {
                            clipX = 0;
                            clipWidth = (short)(32 + screenX);
                        }

                        if( screenY < 0 )
                        {
                            clipY = 0;
                            clipHeight = (short)(32 + screenY);
                        }

                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        // Offsets the whole sheet so that the chosen frame lands at screenX,
                        // screenY inside the clip. The full-screen clip is restored after the
                        // draw.
                        graphics.drawImage(Assets.iconImages[sheet], (short)(screenX - sheetColumn * 32), (short)(screenY - sheetRow * 32), 20);
                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    }
                    else if( tileType != 24 )
                    {
                        // Each case draws a base frame of sheet 1 and then kerb-style marks in the
                        // theme colours. Types 20 to 23 put alternating 8-pixel segments on the
                        // left, right, top or bottom edge. Types 34 to 37 split the tile between
                        // the first and second frames with a segmented line down the middle. Types
                        // 62 to 69 use a single solid line instead.
                        switch( tileType )
                        {
                            case 20:
                                graphics.setClip(screenX, screenY, 32, 32);
                                graphics.drawImage(Assets.iconImages[1], screenX, screenY, 20);
                                graphics.setColor(lightColor);
                                graphics.fillRect(screenX, screenY, 3, 8);
                                graphics.fillRect(screenX, screenY + 16, 3, 8);
                                graphics.setColor(darkColor);
                                graphics.fillRect(screenX, screenY + 8, 3, 8);
                                graphics.fillRect(screenX, screenY + 24, 3, 8);
                                break;

                            case 21:
                                graphics.setClip(screenX, screenY, 32, 32);
                                graphics.drawImage(Assets.iconImages[1], screenX, screenY, 20);
                                graphics.setColor(darkColor);
                                graphics.fillRect((screenX + 32) - 4 + 1, screenY, 4, 8);
                                graphics.fillRect((screenX + 32) - 4 + 1, screenY + 16, 4, 8);
                                graphics.setColor(lightColor);
                                graphics.fillRect((screenX + 32) - 4 + 1, screenY + 8, 4, 8);
                                graphics.fillRect((screenX + 32) - 4 + 1, screenY + 24, 4, 8);
                                break;

                            case 22:
                                graphics.setClip(screenX, screenY, 32, 32);
                                graphics.drawImage(Assets.iconImages[1], screenX, screenY, 20);
                                graphics.setColor(darkColor);
                                graphics.fillRect(screenX, screenY, 8, 3);
                                graphics.fillRect(screenX + 16, screenY, 8, 3);
                                graphics.setColor(lightColor);
                                graphics.fillRect(screenX + 8, screenY, 8, 3);
                                graphics.fillRect(screenX + 24, screenY, 8, 3);
                                break;

                            case 23:
                                graphics.setClip(screenX, screenY, 32, 32);
                                graphics.drawImage(Assets.iconImages[1], screenX, screenY, 20);
                                graphics.setColor(lightColor);
                                graphics.fillRect(screenX, screenY + 32 - 4 + 1, 8, 4);
                                graphics.fillRect(screenX + 16, screenY + 32 - 4 + 1, 8, 4);
                                graphics.setColor(darkColor);
                                graphics.fillRect(screenX + 8, screenY + 32 - 4 + 1, 8, 4);
                                graphics.fillRect(screenX + 24, screenY + 32 - 4 + 1, 8, 4);
                                break;

                            case 25:
                            case 26:
                            case 27:
                            case 28:
                            case 29:
                            case 30:
                            case 31:
                            case 32:
                            case 33:
                                // Track the bounds of the overlay area
                                if( overlayMinX > screenX || overlayMinY > screenY )
                                {
                                    overlayMinX = screenX;
                                    overlayMinY = screenY;
                                }
                                // The max corner is replaced unless the current one is already at
                                // or beyond this tile in both x and y.
                                if( overlayMaxX >= screenX && overlayMaxY >= screenY )
                                {
                                    break;
                                }
                                overlayMaxX = screenX;
                                overlayMaxY = screenY;
                                break;

                            case 34:
                                graphics.setClip(screenX, screenY, 16, 32);
                                graphics.drawImage(Assets.iconImages[1], screenX - 32, screenY, 20);
                                graphics.setClip(screenX + 16, screenY, 16, 32);
                                graphics.drawImage(Assets.iconImages[1], screenX, screenY, 20);
                                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                                graphics.setColor(lightColor);
                                graphics.fillRect(screenX + 16 - 2, screenY, 3, 8);
                                graphics.fillRect(screenX + 16 - 2, screenY + 16, 3, 8);
                                graphics.setColor(darkColor);
                                graphics.fillRect(screenX + 16 - 2, screenY + 8, 3, 8);
                                graphics.fillRect(screenX + 16 - 2, screenY + 24, 3, 8);
                                break;

                            case 35:
                                graphics.setClip(screenX, screenY, 16, 32);
                                graphics.drawImage(Assets.iconImages[1], screenX, screenY, 20);
                                graphics.setClip(screenX + 16, screenY, 16, 32);
                                graphics.drawImage(Assets.iconImages[1], screenX - 32, screenY, 20);
                                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                                graphics.setColor(darkColor);
                                graphics.fillRect(screenX + 16 - 2 + 1, screenY, 3, 8);
                                graphics.fillRect(screenX + 16 - 2 + 1, screenY + 16, 3, 8);
                                graphics.setColor(lightColor);
                                graphics.fillRect(screenX + 16 - 2 + 1, screenY + 8, 3, 8);
                                graphics.fillRect(screenX + 16 - 2 + 1, screenY + 24, 3, 8);
                                break;

                            case 36:
                                graphics.setClip(screenX, screenY + 16, 32, 16);
                                graphics.drawImage(Assets.iconImages[1], screenX, screenY, 20);
                                graphics.setClip(screenX, screenY, 32, 16);
                                graphics.drawImage(Assets.iconImages[1], screenX - 32, screenY, 20);
                                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                                graphics.setColor(darkColor);
                                graphics.fillRect(screenX, screenY + 16 - 2, 8, 3);
                                graphics.fillRect(screenX + 16, screenY + 16 - 2, 8, 3);
                                graphics.setColor(lightColor);
                                graphics.fillRect(screenX + 8, screenY + 16 - 2, 8, 3);
                                graphics.fillRect(screenX + 24, screenY + 16 - 2, 8, 3);
                                break;

                            case 37:
                                graphics.setClip(screenX, screenY, 32, 16);
                                graphics.drawImage(Assets.iconImages[1], screenX, screenY, 20);
                                graphics.setClip(screenX, screenY + 16, 32, 16);
                                graphics.drawImage(Assets.iconImages[1], screenX - 32, screenY, 20);
                                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                                graphics.setColor(lightColor);
                                graphics.fillRect(screenX, screenY + 16 - 2 + 1, 8, 3);
                                graphics.fillRect(screenX + 16, screenY + 16 - 2 + 1, 8, 3);
                                graphics.setColor(darkColor);
                                graphics.fillRect(screenX + 8, screenY + 16 - 2 + 1, 8, 3);
                                graphics.fillRect(screenX + 24, screenY + 16 - 2 + 1, 8, 3);
                                break;

                            case 62:
                                graphics.setClip(screenX, screenY, 32, 32);
                                graphics.drawImage(Assets.iconImages[1], screenX, screenY, 20);
                                graphics.setColor(lightColor);
                                graphics.fillRect(screenX, screenY, 3, 32);
                                break;

                            case 63:
                                graphics.setClip(screenX, screenY, 32, 32);
                                graphics.drawImage(Assets.iconImages[1], screenX, screenY, 20);
                                graphics.setColor(lightColor);
                                graphics.fillRect((screenX + 32) - 4 + 1, screenY, 4, 32);
                                break;

                            case 64:
                                graphics.setClip(screenX, screenY, 32, 32);
                                graphics.drawImage(Assets.iconImages[1], screenX, screenY, 20);
                                graphics.setColor(lightColor);
                                graphics.fillRect(screenX, screenY, 32, 3);
                                break;

                            case 65:
                                graphics.setClip(screenX, screenY, 32, 32);
                                graphics.drawImage(Assets.iconImages[1], screenX, screenY, 20);
                                graphics.setColor(lightColor);
                                graphics.fillRect(screenX, screenY + 32 - 4 + 1, 32, 4);
                                break;

                            case 66:
                                graphics.setClip(screenX, screenY, 16, 32);
                                graphics.drawImage(Assets.iconImages[1], screenX - 32, screenY, 20);
                                graphics.setClip(screenX + 16, screenY, 16, 32);
                                graphics.drawImage(Assets.iconImages[1], screenX, screenY, 20);
                                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                                graphics.setColor(lightColor);
                                graphics.fillRect(screenX + 16 - 2, screenY, 3, 32);
                                break;

                            case 67:
                                graphics.setClip(screenX, screenY, 16, 32);
                                graphics.drawImage(Assets.iconImages[1], screenX, screenY, 20);
                                graphics.setClip(screenX + 16, screenY, 16, 32);
                                graphics.drawImage(Assets.iconImages[1], screenX - 32, screenY, 20);
                                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                                graphics.setColor(lightColor);
                                graphics.fillRect(screenX + 16 - 2 + 1, screenY, 3, 32);
                                break;

                            case 68:
                                graphics.setClip(screenX, screenY + 16, 32, 16);
                                graphics.drawImage(Assets.iconImages[1], screenX, screenY, 20);
                                graphics.setClip(screenX, screenY, 32, 16);
                                graphics.drawImage(Assets.iconImages[1], screenX - 32, screenY, 20);
                                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                                graphics.setColor(lightColor);
                                graphics.fillRect(screenX, screenY + 16 - 2, 32, 3);
                                break;

                            case 69:
                                graphics.setClip(screenX, screenY, 32, 16);
                                graphics.drawImage(Assets.iconImages[1], screenX, screenY, 20);
                                graphics.setClip(screenX, screenY + 16, 32, 16);
                                graphics.drawImage(Assets.iconImages[1], screenX - 32, screenY, 20);
                                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                                graphics.setColor(lightColor);
                                graphics.fillRect(screenX, screenY + 16 - 2 + 1, 32, 3);
                                break;

                            default:
                                break;
                        }
                        // Types 28 and 30 trim one column from the left of the overlay fill, and
                        // types 31 and 33 trim one from the right.
                        if( tileType == 28 || tileType == 30 )
                        {
                            hasLeftEdge = true;
                        }
                        if( tileType == 31 || tileType == 33 )
                        {
                            hasRightEdge = true;
                        }
                    }
                    if( !hintDrawn )
                    {
                        // Start line marker
                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        // Marker bounds in screen pixels, from path 0's start and end tile
                        // corners.
                        int lineStartX = startX - GameScreen.cameraX;
                        int lineStartY = startY - GameScreen.cameraY;
                        int lineEndX = endX - GameScreen.cameraX;
                        int lineEndY = endY - GameScreen.cameraY;

                        // The marker is drawn from the first drawn tile whose clip origin lies
                        // within the start-to-end rectangle, and hintDrawn stops it repeating that
                        // frame.
                        if( clipX >= lineStartX && clipX <= lineEndX && clipY >= lineStartY && clipY <= lineEndY )
                        {
                            hintDrawn = true;
                            if( lineStartY == lineEndY )
                            {
                                graphics.setColor(whiteColor);
                                // A horizontal line gets a white chequer of 4 by 4 squares in the
                                // 12 pixels above it, stepping 8 pixels. From lineStartX 0 to
                                // lineEndX 64, x runs 4, 12, ..., 84: eleven steps.
                                for( int x = lineStartX + 4; x < (lineEndX + 32) - 8; x += 8 )
                                {
                                    graphics.fillRect(x + 8, lineStartY - 4, 4, 4);
                                    graphics.fillRect(x, lineStartY - 4, 4, 4);
                                    graphics.fillRect(x + 8, lineStartY - 12, 4, 4);
                                    graphics.fillRect(x, lineStartY - 12, 4, 4);
                                    graphics.fillRect(x + 4, lineStartY - 8, 4, 4);
                                }
                            }
                            else if( lineStartX == lineEndX )
                            {
                                // A vertical line gets black squares on both sides of lineStartX
                                // instead.
                                graphics.setColor(0);
                                for( int y = lineStartY + 4; y < (lineEndY + 32) - 8; y += 8 )
                                {
                                    graphics.fillRect(lineStartX - 4, y, 4, 4);
                                    graphics.fillRect(lineStartX, y + 4, 4, 4);
                                    graphics.fillRect(lineStartX + 4, y, 4, 4);
                                }

                            }
                        }
                    }
                }
                // Moves one tile right. The tile index is not wrapped at the map's right edge.
                columnX += 32;
                tile++;
            }

            rowY += 32;
            row++;
        }

        // Offset 8 puts this strip 8 pixels lower than the one drawOverlays draws at offset 0.
        drawHighlight(graphics, (byte)8);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Fills the overlay rectangle recorded by the last drawTiles with sheet 2 tiles, in 32-pixel
     * steps from the min corner to the max corner. It then adds a top edge frame and a bottom
     * strip when those flags are set, followed by a highlight strip at offset 0.
     */
    public static final void drawOverlays(Graphics graphics)
    {
        int left = overlayMinX;
        int right = overlayMaxX;
        int top = overlayMinY;
        // Each side flag narrows the fill by one 32-pixel column on that side.
        if( hasLeftEdge )
        {
            left += 32;
        }
        if( hasRightEdge )
        {
            right -= 32;
        }
        // Both bounds are tile origins, so the last row and column start at the max values and are
        // still included.
        for( ; top <= overlayMaxY; top += 32 )
        {
            for( int x = left; x <= right; x += 32 )
            {
                graphics.setClip(x, top, 32, 32);
                graphics.drawImage(Assets.iconImages[2], x, top, 20);
            }

        }

        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Per column, draws a 4-pixel dark band along the top, and an outline box whose lines sit
        // at edgeY - 6 and edgeY - 2 and whose sides run down to edgeY + 2.
        if( hasTopEdge )
        {
            int x = overlayMinX;
            int edgeRight = overlayMaxX;
            int edgeY = overlayMinY;
            for( ; x <= edgeRight; x += 32 )
            {
                graphics.setColor(darkColor);
                graphics.fillRect(x, edgeY, 32, 4);
                int lastX = x + 32 - 1;
                int lineY = edgeY - 8 + 3;
                graphics.setColor(outlineColor);
                graphics.drawLine(x, lineY - 1, lastX, lineY - 1);
                graphics.drawLine(x, lineY + 3, lastX, lineY + 3);
                graphics.drawLine(x, lineY - 1, x, edgeY + 2);
                graphics.drawLine(lastX, lineY - 1, lastX, edgeY + 2);
            }

        }
        if( hasBottomEdge )
        {
            int x = overlayMinX;
            // The bottom strip fills the last 4 pixels of the lowest overlay row, since
            // overlayMaxY is that row's top.
            int bottomY = overlayMaxY + 32;
            for( ; x <= overlayMaxX; x += 32 )
            {
                graphics.setColor(darkColor);
                graphics.fillRect(x, bottomY - 4, 32, 4);
            }

        }
        drawHighlight(graphics, (byte)0);
    }

    /**
     * Draws 32 by 8 strips from sheet 3 along one row, offsetY pixels below the stored row, when
     * either hasBottomEdge or hasOffset is set. Without hasOffset, the row is just below the
     * overlay area and spans its width. The side flags trim it the same way as the overlay fill.
     */
    public static final void drawHighlight(Graphics graphics, byte offsetY)
    {
        if( hasBottomEdge || hasOffset )
        {
            // With hasOffset set, the stored highlight bounds are used unchanged.
            if( !hasOffset )
            {
                highlightMinX = overlayMinX;
                highlightMaxX = overlayMaxX;
                highlightY = overlayMaxY + 32;
            }
            int x = highlightMinX;
            int right = highlightMaxX;
            if( hasLeftEdge )
            {
                x += 32;
            }
            if( hasRightEdge )
            {
                right -= 32;
            }
            int y = highlightY;
            for( ; x <= right; x += 32 )
            {
                // Each strip is clipped to 32 by 8, so only the top 8 rows of the sheet show at
                // each column.
                graphics.setClip(x, y + offsetY, 32, 8);
                graphics.drawImage(Assets.iconImages[3], x, y + offsetY, 20);
            }

        }
    }
}
