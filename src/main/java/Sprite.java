/*
 * Loads drawable sprites of three kinds and renders them with MIDP Graphics. An SPR resource is a
 * chunk file whose frames are lists of cells cut from up to four PNG sheets; load parses its
 * chunks into offsets, strides and per-frame first-cell indices, then loadImages reads the sheets,
 * optionally rewriting each PNG palette to build several colour rows. A "/font_" path instead
 * loads an RFF file handed to Backdrop, and any other path is a single image. drawFrame places the
 * cells of one frame, while drawGrid and drawBar tile frames using shared static width and height
 * arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite
{
    /**
     * Two-character chunk tags searched by load; the first eight match the HDR_ indices below. A
     * tag ending in 'b' has a 16-bit form with 's' in its place.
     */
    private static final char[][] ids =
    {
        {   'H',  'D' },
        {   'F',  'R' },
        {   'F',  'M' },
        {   'F',  'b' },
        {   'S',  'b' },
        {   'D',  'b' },
        {   'O',  'b' },
        { 'f', 'H' },
        { 'f', 'A' },
        { 'f', 'U' }
    };

    /**
     * Indices into chunkOffsets and chunkStrides, each matching the tag in the same row of ids.
     */
    private static final int
        HDR_HEADER = 0,
        HDR_FRAMEDESC = 1,
        HDR_SHORTFRAMEDESC = 2,
        HDR_ANCHORDESC = 3,
        HDR_CELLPOSDESC = 4,
        HDR_CELLSIZEDESC = 5,
        HDR_CELLOFFSDESC = 6,
        HDR_FRAMEWIDTH = 7;

    /**
     * Shared by load and loadImages to build file names; its contents change on every load call.
     */
    private static StringBuffer buildPath = new StringBuffer(32);

    /**
     * Indexed [palette][image]: one row per palette and one column per PNG sheet.
     */
    private Image[][] frames = null;
    private byte[] data = null;	// SPR data, or font data passed to Backdrop
    private short[] frameIds = null;	// maps frame indices to their first cell, shared by shortened frames
    /**
     * Each entry is -1 for a chunk the file lacks; strides are 2 for byte pairs and 4 for 16-bit
     * pairs.
     */
    private short[] chunkOffsets = null; // offsets to element data
    private byte[] chunkStrides = null; // strides between element data elements
    /**
     * Filled only when the file has the 'fH' chunk; frameWidth then returns these values instead
     * of measuring.
     */
    private short[] frameWidths = null;
    private int imageCount = 0;
    /**
     * Number of frames; frameWidth, frameHeight and drawFrame reject indices at or above it.
     */
    private int frameLen = 0;
    private int paletteCount = 0;
    /**
     * Non-null marks a font sprite; drawing and measuring then fall back to the first image.
     */
    private Object fontHandle = null;
    /**
     * Scratch sizes shared by drawGrid and drawBar and overwritten on each call.
     */
    private static int[] columnWidths = new int[3];
    private static int[] rowHeights = new int[3];
    public static int[] cellOrder = new int[9];

    public Sprite()
    {
    }

    /**
     * Drops every image and table so the memory can be reclaimed; afterwards drawFrame takes its
     * image branch, and the null check there skips drawing.
     */
    public final void release()
    {
        if ( ( frames != null ) )
        {
            for ( int i = 0 ; i < paletteCount; ++i )
            {
                for ( int j = 0; j < imageCount; ++j )
                {
                    frames[ i ][ j ] = null;
                }
                frames[ i ] = null;
            }
        }

        frames = null;
        data = null;
        frameIds = null;
        chunkOffsets = null;
        chunkStrides = null;
        frameWidths = null;
        fontHandle = null;
        System.gc();
    }

    /**
     * Loads a sprite with the PNGs' own palettes in one row, and returns null when load fails.
     */
    public static Sprite loadSprite(String path)
    {
        Sprite sprite = new Sprite();
        if (!load(path, sprite, null, 0, 0, 0, 0))
        {
            sprite = null;
            System.gc();
        }
        return sprite;
    }

    public static Sprite loadFromBytes(String path, byte[] palettes, int offset, int colourCount, int paletteCount) {
        // A pNext of 0 packs palettes back to back, so palette k starts at offset + k *
        // colourCount * 3; for example, offset 8 with 16 colours puts palette 1 at 56.
        Sprite sprite = new Sprite();
        // The data offset skips the array's header, eight bytes for the menu's palettes.
        if (!load(path, sprite, palettes, offset, colourCount, 0, paletteCount)) {
            sprite = null;
            System.gc();
        }
        return sprite;
    }

    public static Sprite loadSheet(String pPath, String pSheetPath, int offset, int pLen)
    {
        // The sheet's first four bytes are not read here; bytes 4 to 7 hold a little-endian entry
        // size, and entries follow from byte 8.
        byte[] allSheet = ResourceLoader.loadBytes( pSheetPath );
        int entrySize = allSheet[4] & 0xFF;
        entrySize |= (allSheet[5] & 0xFF) << 8;
        entrySize |= (allSheet[6] & 0xFF) << 16;
        entrySize |= (allSheet[7] & 0xFF) << 24;
        // Each entry holds colourCount RGB triples plus four more bytes, so an entry size of 52
        // gives 16 colours, and entry 2 starts at 8 + 2 * 52 = 112.
        int colourCount = entrySize;
        colourCount -= 4;
        colourCount /= 3;
		Sprite sprite = new Sprite();
		// A single palette row is built from the chosen entry, and the stride of 4 steps past the
		// entry's extra bytes.
		if (!load(pPath, sprite, allSheet, 8 + offset * entrySize, colourCount, 4, 1))
        {
			sprite = null;
			System.gc();
		}
		return sprite;
	}

    /**
     * Wraps PNG bytes as a one-frame sprite with no SPR data, so it draws and measures as a plain
     * image; returns null if decoding fails.
     */
    public static Sprite createFromImage(byte[] sArray, int pOffset, int pLen)
    {
        Sprite sprite = new Sprite();
        sprite.frameLen = 1;
        sprite.imageCount = 1;
        sprite.paletteCount = 1;
        sprite.frames = new Image[1][1];
        try {
            sprite.frames[0][0] = Image.createImage(sArray, pOffset, pLen);
        } catch (Exception exp)
        {
            sprite = null;
        }
        return sprite;
    }

    /**
     * Accepts seqIdx from 0 to frameLen - 1.
     */
    public final int frameWidth(int seqIdx)
    {
        // Returns the width of the box enclosing all cells of a frame, or -1 for a bad index. Cell
        // widths are stored doubled with an image bit in the low bit, hence the shift. For
        // example, cells at x -4 width 10 and x 2 width 8 give min -4 and max 10, so the width is
        // 14.
        int ret = -1;

        if (seqIdx >= 0 && seqIdx < frameLen && imageCount > 0)
        {
            if ((data != null) && (fontHandle == null))
            {
                // load fills frameWidths by calling this method before it assigns the array, so
                // that first pass measures the cells.
                if ( frameWidths != null)
                {
                    ret = frameWidths[ seqIdx ];
                }
                else
                {
                    // The low five bits of the frame byte count its cells, 0 to 31; a count of 0
                    // yields a width of 0.
                    int cells = data[ chunkOffsets[HDR_FRAMEDESC] + seqIdx ] & 0x1F;
                    int pCellSizeDesc = chunkOffsets[HDR_CELLSIZEDESC] + frameIds[ seqIdx ] * chunkStrides[ HDR_CELLSIZEDESC ];
                    int pCellOffsDesc = chunkOffsets[HDR_CELLOFFSDESC] + frameIds[ seqIdx ] * chunkStrides[ HDR_CELLOFFSDESC ];
                    int final_w = 0;
                    int min_x = 0, max_x = 0, cellW = 0, cellX = 0;

                    for (int n = 0; n < cells; ++n)
                    {
                        if( chunkStrides[ HDR_CELLSIZEDESC ] == 4 )
                        {
                            // 16-bit little-endian fields; the offset's high byte keeps its sign,
                            // so offsets can be negative.
                            cellW = ((data[ pCellSizeDesc + 0 ] & 0xFF) | ((data[ pCellSizeDesc + 1 ] & 0xFF) << 8 )) >> 1;

                            if( chunkOffsets[HDR_CELLOFFSDESC] > 0 )
                                cellX = (data[ pCellOffsDesc ] & 0xFF) | (data[ pCellOffsDesc + 1 ] << 8);
                        }
                        else
                        {
                            // Byte form: a signed offset byte and an unsigned size byte.
                            cellW = (data[ pCellSizeDesc ] & 0xFF) >> 1;

                            if( chunkOffsets[HDR_CELLOFFSDESC] > 0 )
                                cellX = data[ pCellOffsDesc ];
                        }

                        // The first cell seeds both bounds, so a box lying wholly right of 0 still
                        // starts at its real left edge.
                        if( n == 0 || cellX < min_x ) min_x = cellX;
                        if( n == 0 || ( cellX + cellW ) > max_x ) max_x = cellX + cellW;

                        pCellSizeDesc += chunkStrides[ HDR_CELLSIZEDESC ];
                        pCellOffsDesc += chunkStrides[ HDR_CELLOFFSDESC ];
                    }

                    final_w = max_x - min_x;
                    ret = final_w;
                }
            }
            else {
                ret = frames[0][0].getWidth();
            }
        }
		return ret;
	}
    
    /**
     * Measures the frame's bounding box along y in the same way as frameWidth, reading the second
     * field of each size and offset entry; it has no cached form.
     */
    public final int frameHeight(int seqIdx)
    {
        int ret = -1;

        if (seqIdx >= 0 && seqIdx < frameLen && imageCount > 0)
        {
            if ((data != null) && (fontHandle == null))
            {
                int cells = data[ chunkOffsets[HDR_FRAMEDESC] + seqIdx ] & 0x1F;
                int pCellSizeDesc = chunkOffsets[HDR_CELLSIZEDESC] + frameIds[ seqIdx ] * chunkStrides[ HDR_CELLSIZEDESC ];
                int pCellOffsDesc = chunkOffsets[HDR_CELLOFFSDESC] + frameIds[ seqIdx ] * chunkStrides[ HDR_CELLOFFSDESC ];
                int final_h = 0;
                int cellY = 0, cellH = 0, min_y = 0, max_y = 0;

                for (int n = 0; n < cells; ++n)
                {
                    if( chunkStrides[ HDR_CELLPOSDESC ] == 4 )
                    {
                        cellH = ((data[ pCellSizeDesc + 2 ] & 0xFF) | ((data[ pCellSizeDesc + 3 ] & 0xFF) << 8 )) >> 1;

                        if( chunkOffsets[HDR_CELLOFFSDESC] > 0 )
                            cellY = (data[ pCellOffsDesc + 2 ] & 0xFF) | (data[ pCellOffsDesc + 3 ] << 8);
                    }
                    else
                    {
                        cellH = (data[ pCellSizeDesc + 1 ] & 0xFF) >> 1;

                        if( chunkOffsets[HDR_CELLOFFSDESC] > 0 )
                            cellY = data[ pCellOffsDesc + 1 ];
                    }

                    if( n == 0 || cellY < min_y ) min_y = cellY;
                    if( n == 0 || ( cellY + cellH ) > max_y ) max_y = cellY + cellH;

                    pCellSizeDesc += chunkStrides[ HDR_CELLSIZEDESC ];
                    pCellOffsDesc += chunkStrides[ HDR_CELLOFFSDESC ];
                }

                final_h = max_y - min_y;
                ret = final_h;
            }
            else {
                ret = frames[0][0].getHeight();
            }
        }
        return ret;
    }

    /**
     * Draws one frame of an SPR sprite in the given palette row, or the single image of any other
     * sprite. Only VCENTER and HCENTER in anchor move an SPR frame; otherwise x and y act as the
     * frame origin, and the frame's stored anchor point is applied to every cell.
     */
    public final void drawFrame( Graphics g, int x, int y, int seqIdx, int palette, int anchor )
    {
		int trans = 0; // no transform
		if ((data != null) && (fontHandle == null))
        {
			// The palette selects the row of frames.
			if ((seqIdx < 0) || (seqIdx >= frameLen) || (palette < 0) || (palette >= paletteCount))	return;

			boolean hflip = false;

            int xr = 0, yr = 0;
			int cellCount = 0;

			// Bit 7 of the frame byte mirrors the whole frame, and the low five bits count its
			// cells.
			cellCount = data[chunkOffsets[HDR_FRAMEDESC] + seqIdx];
			hflip = ((cellCount >> 7) & 0x01) == 1;
			cellCount &= 0x1F;

			if (hflip)
			{
				trans = 2; // horizontal mirror
			}

			// Centring uses the measured bounding box; for example, a frame 20 high drawn at y 100
			// with VCENTER starts from y 90.
			if ((anchor & Graphics.VCENTER) != 0)
            {
				y -= frameHeight(seqIdx) >> 1;
			}

            if ((anchor & Graphics.HCENTER) != 0)
            {
				x -= frameWidth(seqIdx) >> 1;
			}

			short sId = 0;
			int pCellPosDesc = 0;
			int pCellSizeDesc = 0;
			int pCellOffsDesc = 0;

            // get offset point
			int imageIdx = 0;
			int fx = 0;
			int fy = 0;

            // Without the anchor chunk, fx and fy stay 0, so cells sit at x + xr, y + yr.
            if( chunkOffsets[HDR_ANCHORDESC] > 0 )
            {
                int pAnchorDesc = chunkOffsets[HDR_ANCHORDESC] + seqIdx * chunkStrides[HDR_ANCHORDESC];

                if( chunkStrides[HDR_ANCHORDESC] == 4 )
                {
                    fx = (data[ pAnchorDesc + 0 ] & 0xFF) | ((data[ pAnchorDesc + 1 ] & 0xFF) << 8);
                    fy = (data[ pAnchorDesc + 2 ] & 0xFF) | ((data[ pAnchorDesc + 3 ] & 0xFF) << 8);
                }
                else
                {
                    fx = (data[ pAnchorDesc + 0 ] & 0xFF);
                    fy = (data[ pAnchorDesc + 1 ] & 0xFF);
                }
            }

            // frameIds gives the first cell, which a short frame shares with its source, and all
            // three cell tables are indexed from it.
            sId = frameIds[seqIdx];
			pCellPosDesc = chunkOffsets[HDR_CELLPOSDESC] + sId * chunkStrides[HDR_CELLPOSDESC];
			pCellSizeDesc = chunkOffsets[HDR_CELLSIZEDESC] + sId * chunkStrides[HDR_CELLSIZEDESC];
			pCellOffsDesc = chunkOffsets[HDR_CELLOFFSDESC] + sId * chunkStrides[HDR_CELLOFFSDESC];

            int pCurCellPosDesc = pCellPosDesc;
            int pCurCellSizeDesc = pCellSizeDesc;
            int pCurCellOffsDesc = pCellOffsDesc;

            // The position table's stride decides whether fields in this loop are read as 16-bit
            // pairs or as single bytes.
            if( chunkStrides[ HDR_CELLPOSDESC ] == 4 )
            {
                for ( int n = 0; n < cellCount; n++)
                {
                    int l = (data[ pCurCellPosDesc + 0] & 0xFF) | ((data[ pCurCellPosDesc + 1] & 0xFF) << 8);
                    int t = (data[ pCurCellPosDesc + 2] & 0xFF) | ((data[ pCurCellPosDesc + 3] & 0xFF) << 8);
                    int wd = (data[ pCurCellSizeDesc + 0] & 0xFF) | ((data[ pCurCellSizeDesc + 1] & 0xFF) << 8);
                    int ht = (data[ pCurCellSizeDesc + 2] & 0xFF) | ((data[ pCurCellSizeDesc + 3] & 0xFF) << 8);

                    if (chunkOffsets[HDR_CELLOFFSDESC] > 0)
                    {
                        xr = (data[pCurCellOffsDesc + 0] & 0xFF) | (data[pCurCellOffsDesc + 1] << 8);
                        yr = (data[pCurCellOffsDesc + 2] & 0xFF) | (data[pCurCellOffsDesc + 3] << 8);
                    }

                    // low bits of width and height select the source image
                    imageIdx = (wd & 0x1) << 1 | (ht & 0x1);
                    // For example, stored wd 41 and ht 20 select image 2, and halving leaves a 20
                    // by 10 region.
                    wd = wd >> 1;
                    ht = ht >> 1;

                    int dstX = 0;
                    int dstY = 0;

                    // Mirroring reflects the cell about x: with xr 5, wd 10 and fx 0, it spans
                    // x-15 to x-5 instead of x+5 to x+15, and the region itself is drawn with
                    // transform 2.
                    if (hflip)
                    {
                        dstX = x - wd - xr + fx;
                        dstY = y + yr - fy;
                    } else
                    {
                        dstX = x + xr - fx;
                        dstY = y + yr - fy;
                    }
                    // The region comes from the sheet chosen by imageIdx in the requested palette
                    // row and is placed by its top-left corner.
                    g.drawRegion(frames[palette][imageIdx], l, t, wd, ht, trans, dstX, dstY, Graphics.TOP | Graphics.LEFT);
                    pCurCellPosDesc += chunkStrides[ HDR_CELLPOSDESC ];
                    pCurCellSizeDesc += chunkStrides[ HDR_CELLSIZEDESC ];
                    pCurCellOffsDesc += chunkStrides[ HDR_CELLOFFSDESC ];
                }
            } else {

                for (int n = 0; n < cellCount; n++)
                {
                    int l = data[ pCurCellPosDesc + 0] & 0xFF;
                    int t = data[ pCurCellPosDesc + 1] & 0xFF;
                    int wd = data[ pCurCellSizeDesc] & 0xFF;
                    int ht = data[ pCurCellSizeDesc + 1] & 0xFF;

                    if (chunkOffsets[HDR_CELLOFFSDESC] > 0)
                    {
                        // Byte offsets are signed, unlike positions and sizes, so cells can sit
                        // left of or above the origin.
                        xr = data[pCurCellOffsDesc + 0];
                        yr = data[pCurCellOffsDesc + 1];
                    }

                    imageIdx = (wd & 0x1) << 1 | (ht & 0x1);
                    wd = wd >> 1;
                    ht = ht >> 1;

                    int dstX = 0;
                    int dstY = 0;

                    if (hflip)
                    {
                        dstX = x - wd - xr + fx;
                        dstY = y + yr - fy;
                    } else
                    {
                        dstX = x + xr - fx;
                        dstY = y + yr - fy;
                    }

                    g.drawRegion(frames[palette][imageIdx], l, t, wd, ht, trans, dstX, dstY, Graphics.TOP | Graphics.LEFT);
                    pCurCellPosDesc += chunkStrides[ HDR_CELLPOSDESC ];
                    pCurCellSizeDesc += chunkStrides[ HDR_CELLSIZEDESC ];
                    pCurCellOffsDesc += chunkStrides[ HDR_CELLOFFSDESC ];
                }
            }
		} else
        {
			// Plain images and fonts ignore seqIdx and palette and draw the first image with the
			// caller's anchor.
			if ((frames != null) && (frames[0] != null))
            {
				g.drawImage(frames[0][0], x, y, anchor );
			}
		}
	}

    /**
     * Draws nine frames as a box of dstwd by dstht: frameIndices is row-major, corners are drawn
     * once, and the middle row and column repeat. Column widths come from the top row and row
     * heights from the left column. The middle frame's sizes divide below, so they must be
     * nonzero. The clip is left at the last cell drawn.
     */
    public final void drawGrid(Graphics g, int x, int y, int dstwd, int dstht, int[] frameIndices)
    {
        int cx = 0, cy = 0;
        cx = x;
        cy = y;

        for (int i = 0; i < 3; ++i)
            columnWidths[i] = frameWidth(frameIndices[i]);

        for (int i = 0; i < 3; ++i)
            rowHeights[i] = frameHeight(frameIndices[i * 3]);

        for(int rowCnt = 0; rowCnt < 3; ++rowCnt)
        {
            // The middle row count is the inner height divided by the middle height, plus one pass
            // for the remainder; an inner height of 70 with a middle height of 20 gives 4 passes,
            // the last clipped to 10. An exact fit gives a final pass of height 0.
            int rc = rowCnt == 1 ?(dstht - (rowHeights[0] + rowHeights[2])) / rowHeights[1] + 1 : 1;

            while (rc > 0)
            {
                cx = x;

                for (int i = 0; i < 3; ++i)
                {
                    // The same count is taken across the inner width for the middle column.
                    int rh = i == 1 ? (dstwd - (columnWidths[0] + columnWidths[2]))/ columnWidths[1] + 1 : 1;
                    while (rh > 0)
                    {
                        int mw = columnWidths[i];
                        int mh = rowHeights[rowCnt];

                        if (i == 1 && rh == 1)
                            mw = (dstwd - (columnWidths[0] + columnWidths[2])) % columnWidths[1];
                        if (rowCnt == 1 && rc == 1)
                            mh = (dstht - (rowHeights[0] + rowHeights[2])) % rowHeights[1];

                        // Clipping to mw by mh trims the last repeated tile to the leftover size.
                        g.setClip(cx, cy, mw, mh);
                        drawFrame(g, cx, cy, frameIndices[rowCnt * 3 + i], 0, Graphics.TOP | Graphics.LEFT);
                        cx += columnWidths[i];
                        --rh;
                    }

                    // After the middle column, the right column is placed flush with x + dstwd,
                    // whatever the tiles covered.
                    if (i == 1) cx = x + dstwd - (columnWidths[2]);
                }

                cy += rowHeights[rowCnt];
                --rc;
            }

            // Likewise, the bottom row is pinned to y + dstht.
            if (rowCnt == 1) cy = y + dstht - rowHeights[2];
        }
    }

    /**
     * Draws a three-piece horizontal bar between the fixed x positions 30 and 210 at height y: the
     * left cap, then middle tiles cut to fit, then the right cap.
     */
    public final void drawBar( Graphics g, int x, int y, int r, int[] frameIndices )
    {
        for( int i = 0; i < 3; ++i )
            columnWidths[ i ] = frameWidth( frameIndices[ i ] );

        // clip height is taken from the height of the middle piece
        int fh = frameHeight( frameIndices[ 1 ] );
        int cx = 30, tileW = 0;
        // The left cap is drawn under whatever clip was set before the call.
        drawFrame( g, cx, y, frameIndices[ 0 ], 0, Graphics.TOP | Graphics.LEFT );
        cx += columnWidths[ 0 ];

        // With widths 8, 16 and 8, tiles start at 38, 54 and so on up to 198, where the last one
        // is cut to 4, so the right cap starts at 202 and ends at 210.
        for ( ;cx < 210 - columnWidths[ 2 ]; cx += tileW )
        {
            tileW = columnWidths[ 1 ];

            if ( cx + tileW > 210 - columnWidths[ 2 ] )
                tileW = 210 - columnWidths[ 2 ] - cx;

            g.setClip ( cx, y, tileW, fh );
            drawFrame( g, cx, y, frameIndices[ 1 ], 0, Graphics.TOP | Graphics.LEFT );
        }

        g.setClip ( cx, y, columnWidths[ 2 ], fh );
        drawFrame( g, cx, y, frameIndices[ 2 ], 0, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Only font sprites produce a result: the font handle, image row frameIdx and 0 are pushed to
     * Backdrop, and its popped value is returned. Other sprites, and indices outside the palette
     * rows, give null.
     */
    public final Object saveFrame(int frameIdx)
    {
        if ((frameIdx >= 0) && (frameIdx < paletteCount))
        {
            if (fontHandle != null)
            {
                Backdrop.push(fontHandle);
                Backdrop.push(frames[frameIdx][0]);
                Backdrop.push(0);
                return Backdrop.pop();
            }
        }
        return null;
    }

    /**
     * Walks chunks from byte 4, each made of a two-byte tag, a little-endian 16-bit data length
     * and the data; returns the offset of the matching chunk's data, or -1 once past the end.
     */
    private static int findChunk(byte[] pData, char pTag1, char pTag2)
    {
        int pos = 4;
        int dataSize = 0;
        while ( pos < pData.length )
        {
            if (pData[ pos ] == (byte) pTag1 && pData[ pos + 1 ] == (byte) pTag2)
            {
                return pos + 4;
            }

            // skip to new chunk
            dataSize = (pData[ pos + 2 ] & 0xff) | ((pData[ pos + 3 ] & 0xff) << 8);
            // For example, a tag at byte 4 with length 10 moves the search to byte 18.
            pos += 4 + dataSize;
        }
        return -1;
    }

    /**
     * Reads a little-endian unsigned 16-bit value, 0 to 65535, from the sprite's data.
     */
    private static int readShort(Sprite pSprite, int pos)
    {
        return (pSprite.data[ pos ] & 0xFF) | ((pSprite.data[ pos + 1] & 0xFF) << 8);
    }

    /**
     * Chooses the sprite kind from the path, fills the tables, sets paletteCount and then loads
     * the images; returns false when the SPR data or any image is missing.
     */
    private static boolean load(String path, Sprite pSprite, byte[] pData, int pStartData, int pLenData, int pStride, int pPaletteCount)
    {
        boolean loaded = false;

        // A font path such as "/font_a.png" loads "/font_a.rff" as font data; the last four
        // characters are replaced whatever they were.
        if ( path.startsWith( "/font_") )
        {
            buildPath.setLength( 0 );
            buildPath.append( path );
            buildPath.setLength( path.length() - 4 );
            buildPath.append( ".rff" );
            pSprite.data = ResourceLoader.loadBytes( buildPath.toString() );
            pSprite.fontHandle = Backdrop.create( null, pSprite.data );
            pSprite.imageCount = 1;
            pSprite.frameLen = 1;
            loaded = true;
        }
        else if ( path.endsWith( ".spr" ) )
        {
            // A null result from ResourceLoader leaves chunksExists false, so the load fails.
            pSprite.data = ResourceLoader.loadBytes( path );
            boolean chunksExists = false;

            if ( pSprite.data != null )
            {
                chunksExists = true;
                pSprite.chunkOffsets = new short[ 10 ];
                pSprite.chunkStrides = new byte[ 10 ];

                for ( int i = 0; i < 10; ++i )
                {
                    pSprite.chunkOffsets[ i ] = ( short ) findChunk( pSprite.data, ids[ i ][ 0 ], ids[ i ][ 1 ] );

                    // byte chunks may be stored as a 16-bit variant instead
                    pSprite.chunkStrides[ i ] = 2;

                    // For example, without an 'Sb' chunk, an 'Ss' chunk is used with 16-bit
                    // fields.
                    if ( ids[i][1] == 'b' && pSprite.chunkOffsets[ i ] == -1 )
                    {
                        pSprite.chunkOffsets[i] = ( short ) findChunk( pSprite.data, ids[ i ][ 0 ], 's' );
                        pSprite.chunkStrides[ i ] = 4;
                    }
                }

                if (pSprite.chunkOffsets[ 0 ] > 0)
                {
                    // The header's fifth data byte gives the number of PNG sheets; it stays 0 when
                    // there is no header.
                    pSprite.imageCount = pSprite.data[ pSprite.chunkOffsets[ 0 ] + 4 ] & 0xFF;
                }
            }

            if ( chunksExists )
            {
                // The header starts with two shorts: the frame count, then the short-frame count.
                int numFrame = readShort( pSprite, pSprite.chunkOffsets[ HDR_HEADER ] );
                int numShortFrames = readShort( pSprite, pSprite.chunkOffsets[ HDR_HEADER ] + 2 );
                pSprite.frameLen = numFrame;

                pSprite.frameIds = new short[ numFrame ];

                int usedOfs = 0;
                int pCFRM = pSprite.chunkOffsets[HDR_FRAMEDESC];
                int pCFMS = pSprite.chunkOffsets[ HDR_SHORTFRAMEDESC ];

                // Regular frames get running cell totals as their first cell; short frames, listed
                // in ascending order as pairs of frame and source frame, are skipped. Frames of 3
                // cells, then a short copy, then 2 cells give ids 0, skipped, 3.
                for ( int fram = 0; fram < numFrame; ++fram, ++pCFRM )
                {
                    if ( numShortFrames > 0 && readShort( pSprite, pCFMS ) == fram )
                    {
                        pCFMS += 4; // skip frame
                    }
                    else
                    {
                        pSprite.frameIds[ fram ] = ( short ) usedOfs;
                        usedOfs += pSprite.data[ pCFRM ] & 0x1F;
                    }
                }

                pCFMS = pSprite.chunkOffsets[ HDR_SHORTFRAMEDESC ];

                // The second pass copies the source frame's first cell, so the short frame in that
                // example gets 0.
                for ( int fram = 0; fram < numShortFrames; ++fram, pCFMS += 4 )
                {
                    pSprite.frameIds[ readShort( pSprite, pCFMS ) ] = pSprite.frameIds[ readShort( pSprite, pCFMS+2 ) ];
                }

                if( pSprite.chunkOffsets[HDR_FRAMEWIDTH] > 0 )
                {
                    short[] sw = new short[numFrame];

                    for (int i = 0; i < numFrame; ++i)
                    {
                        // frameWidth needs frameIds and frameLen set above, and it measures
                        // because frameWidths is still null.
                        sw[i] = (short) pSprite.frameWidth(i);
                    }
                    pSprite.frameWidths = sw;
                }

                loaded = true;
            }
        } else
        {
            pSprite.imageCount = 1;
            pSprite.frameLen = 1;
            loaded = true;
        }

        // Palette rows apply only when palette bytes were passed; otherwise there is one row in
        // the PNGs' own colours.
        pSprite.paletteCount = 1;
        if (pData != null)
        {
            pSprite.paletteCount = pPaletteCount;
        }

        if (loaded)
        {
            loaded = loadImages( path, pSprite, pData, pStartData, pLenData, pStride, pPaletteCount );
        }
        return loaded;
    }

    /**
     * Builds each sheet's file name from the path, then loads the sheet either as is or once per
     * palette with its PLTE chunk rewritten. Returns false for a missing image or any exception.
     */
    private static boolean loadImages(String path, Sprite pSprite, byte[] palettes, int offset, int colourCount,
            int pNext, int paletteCount)
    {
        // Load frames
        int fileInd = 0;
        boolean retval = true;

        buildPath.setLength( 0 );
        buildPath.append( path );
        buildPath.setLength( path.length() - 4 );
        // Multi-sheet sprites number their sheets, so "/hero.spr" with 3 images reads
        // "/hero_0.png" to "/hero_2.png".
        if (pSprite.imageCount > 1)
        {
            buildPath.append( "_0" );
            fileInd = buildPath.length() - 1;
        }
        buildPath.append( ".png" );
        pSprite.frames = new Image[ pSprite.paletteCount ][ pSprite.imageCount ];
        int img = 0;
        try
        {
            for (img = 0; img < pSprite.imageCount; ++img)
            {
                if (pSprite.imageCount > 1)
                {
                    buildPath.setCharAt( fileInd, (char) ('0' + img) );
                }
                // Without palette bytes only row 0 is filled, matching a paletteCount of 1.
                if (palettes == null)
                {
                    pSprite.frames[0][img] = ResourceLoader.loadImage( buildPath.toString() );
                    if (pSprite.frames[0][img] == null)
                    {
                        // a missing image fails the load, as for palettised sprites
                        return false;
                    }
                } else
                {
                    // The size from lookupSize, not the array length, bounds both the chunk walk
                    // and the decode.
                    int file_size = ResourceLoader.lookupSize( buildPath.toString() );
                    byte[] raw_data = ResourceLoader.loadBytes( buildPath.toString() );
                    if (raw_data == null)
                    {
                        // Missing image data fails the load.
                        return false;
                    }
                    // PNG chunks are a 4-byte big-endian length, a 4-byte type, the data and a
                    // 4-byte CRC; plteData ends up pointing at the PLTE data.
                    int png_offset = 8; // Skip magic sign
                    int plteData = -1;
                    while (png_offset < file_size)
                    {
                        if ((raw_data[png_offset + 4] == 'P') && (raw_data[png_offset + 5] == 'L') &&
                                (raw_data[png_offset + 6] == 'T') && (raw_data[png_offset + 7] == 'E'))
                        {
                            plteData = png_offset + 8;
                            break;
                        }
                        png_offset += ((raw_data[png_offset] & 0xFF) << 24 | (raw_data[png_offset + 1] & 0xFF) << 16 |
                                (raw_data[png_offset + 2] & 0xFF) << 8 | (raw_data[png_offset + 3] & 0xFF)) +
                                8 + 4/*CRC32*/;
                    }

                    int offsetInData = offset;
                    for (int raw_index = 0; raw_index < paletteCount; ++raw_index)
                    {
                        // Without a PLTE chunk, each row gets the image unchanged.
                        if (plteData > 0)
                        {
                            // replace the palette entries
                            for (int i = 0; i < colourCount * 3; ++i)
                            {
                                // Only colourCount entries are replaced; any further entries keep
                                // the file's colours.
                                raw_data[plteData + i] = palettes[offsetInData + i];
                            }

                            // recompute the CRC32 of the PLTE chunk
                            int c;
                            // Standard reflected CRC-32 table, as PNG chunk CRCs use; it is
                            // rebuilt for each palette row.
                            int[] crc_table = new int[256];
                            for ( int n = 0; n < 256; n++)
                            {
                              c = n;
                              for ( int k = 0; k < 8; ++k)
                                c = ((c&1) != 0) ?(0xedb88320 ^(c >>> 1)) :(c >>> 1);
                              crc_table[n] = c;
                            }
                            c = - 1;
                            // The CRC covers the type and the data, so 4 is added to the length
                            // from the chunk header, and the loop starts at the type bytes.
                            int len = ((raw_data[plteData - 4 - 4 ] & 0xFF) << 24 | (raw_data[plteData - 4 - 3 ] & 0xFF) << 16 | (raw_data[plteData - 4 - 2 ] & 0xFF) << 8 | (raw_data[plteData - 4 - 1] & 0xFF)) + 4 /* PLTE */;
                            for (int i = plteData - 4; i < plteData -4+ len; i++) {
                            c = crc_table[( c ^ raw_data[i]) & 0xff] ^ (c >>> 8);
                            }

                            // The final complement, written big-endian after the data, makes the
                            // stored CRC match the new palette bytes.
                            int fileCRC = ~c;

                            // store the CRC after the chunk data
                            raw_data[plteData -4 + len] = (byte)( (fileCRC >> 24) & 0xFF);
                            raw_data[plteData -4 + len + 1] = (byte) ( (fileCRC >> 16) & 0xFF);
                            raw_data[plteData -4 + len + 2] = (byte) ( (fileCRC >> 8) & 0xFF);
                            raw_data[plteData -4 + len + 3] = (byte) ( (fileCRC) & 0xFF);
                        }
                        // The same buffer is rewritten for each row, so each Image is decoded
                        // before the next palette overwrites it.
                        pSprite.frames[raw_index][img] = Image.createImage( raw_data, 0, file_size );

                        // pNext skips the extra bytes between palettes in the source array.
                        offsetInData += colourCount * 3 + pNext;
                    }
                    System.gc();
                }
            }
        } catch (Exception ee)
        {
            retval = false;
        }
		return retval;
	}

    /**
     * Returns the first image of the first palette row; it throws when frames is null, as after
     * release.
     */
    public final Image getImage() {
        return frames[0][0];
    }
}
