import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet loaded from a little-endian stream: image sizes, sequence parts, sequences, palettes
 * and packed pixels, plus a bitmap font renderer that uses the sequence table as glyphs. Static
 * state (pixel buffer, caches, text range and line breaks) is shared by every instance, so text
 * and decode calls must not interleave across threads.
 */
final class SpriteSheet
{
    int flags;
    int imageCount;
    byte[] offsetX;
    byte[] offsetY;
    byte[] paletteIndex;
    byte[] widths;
    byte[] heights;
    byte[] sequencePartCounts;

    short[] sequenceFirstPart;

    byte[] glyphMetrics;
    byte[] sequenceRects;

    short[] sequenceRectStart;

    short[] partImageIds;
    byte[] partOffsetsX;
    byte[] partOffsetsY;
    byte[] partFlags;

    byte[] partPaletteSets;
    byte[] animLengths;
    short[] frameOffsets;
    // five bytes per frame entry.
    byte[] frameTable;
    int[][][] palettes;
    private int paletteSetCount;
    int paletteSet;
    private boolean hasAlpha;
    private static int curPaletteSet;
    short packMode;
    private int[] bitMask;
    private int[] bitShift;

    byte[] pixelData;

    int[] pixelOffsets;
    Image[][] images;
    private byte[] rawImageData;
    /**
     * Shared decode target sized for 2500 pixels, so a decoded frame must satisfy width * height
     * <= 2500 or decodePixels writes past the end.
     */
    private static int[] pixelBuffer = new int[2500];
    private static int curWidth;
    private static int curHeight;
    /**
     * Five cache slots; each slot's arrays are sized by initCache from cacheSizes, which
     * setCacheBase grows per sheet.
     */
    private static Image[][] imageCache = new Image[5][];
    private static short[][] cacheKeys = new short[5][];
    private static int[] cacheSizes = new int[5];
    private static int[] cacheCursor = new int[5];
    private static int[] cacheLimit = new int[5];
    private int cacheBase;
    private int cacheSlot = -1;
    static int[] lineBreaks = new int[100];
    /**
     * Text range used by measureText and drawText; -1 means from the start, and textEnd <= 0 means
     * to the end of the string.
     */
    static int textStart = -1;
    static int textEnd = -1;
    static int textMaxWidth;
    static int textHeight;
    static int lastTextY;

    /**
     * Loads the sheet and swallows any failure, leaving whatever fields parse had filled before
     * the error.
     */
    final void load(DataInputStream dis)
    {
        try
        {
            parse(dis);
        }
        catch(Exception error)
        {
            return;
        }
    }

    /**
     * Reads sections in a fixed order; each flag bit decides whether a field is present, so the
     * reads must match the writer exactly or every later field shifts. Any exception ends parsing
     * silently with a partly built sheet.
     */
    final void parse(DataInputStream dis)
    {
        try
        {
            System.gc();

            // header value, not used.
            GameCanvas.readShortLE(dis);
            flags = GameCanvas.readIntLE(dis);
            imageCount = GameCanvas.readUShortLE(dis);

            int maxPalette = 0;
            if(imageCount > 0)
            {
                // Bit 4 means each frame names its own palette; otherwise palette 0 is used for
                // all frames.
                if((flags & 4) != 0)
                    paletteIndex = new byte[imageCount];

                // offsetX, offsetY
                if((flags & 2) != 0)
                {
                    offsetX = new byte[imageCount];
                    offsetY = new byte[imageCount];
                }

                widths = new byte[imageCount];
                heights = new byte[imageCount];
                for(int i = 0; i < imageCount; i++)
                {
                    if((flags & 2) != 0)
                    {
                        offsetX[i] = dis.readByte();
                        offsetY[i] = dis.readByte();
                    }

                    if((flags & 4) != 0)
                    {
                        paletteIndex[i] = dis.readByte();
                        // The byte is signed, so indices of 128 and up read as negative and never
                        // raise maxPalette.
                        if(paletteIndex[i] > maxPalette)
                            maxPalette = paletteIndex[i];
                    }

                    widths[i] = dis.readByte();
                    heights[i] = dis.readByte();
                }
            }
            
            // palette count is the highest index plus one.
            maxPalette++;

            // load sequence parts.
            int partCount = GameCanvas.readUShortLE(dis);
            if(partCount > 0) {
                partImageIds = new short[partCount];
                partOffsetsX = new byte[partCount];
                partOffsetsY = new byte[partCount];
                partFlags = new byte[partCount];

                // Bit 0x4000 adds a per-part palette-set byte (partPaletteSets) that drawSequence
                // switches to.
                if((flags & 0x4000) != 0)
                    partPaletteSets = new byte[partCount];

                for(int i = 0; i < partCount; i++) {
                    // sometimes it's more than one byte per index
                    if((flags & 0x200) != 0)
                        partImageIds[i] = (short)GameCanvas.readUShortLE(dis);
                    else
                        partImageIds[i] = (short)dis.readUnsignedByte();

                    partOffsetsX[i] = dis.readByte();
                    partOffsetsY[i] = dis.readByte();

                    if((flags & 0x4000) != 0)
                        partPaletteSets[i] = dis.readByte();

                    partFlags[i] = dis.readByte();
                    // The top two flag bits extend the id by bits 8 and 9, e.g. id 5 with flags
                    // 0x40 becomes 5 + 256 = 261.
                    partImageIds[i] += (short)((partFlags[i] & 0xc0) << 2);
                }
            }

            // Bit 0x8000 adds per-sequence rectangles, four bytes each, indexed through
            // sequenceRectStart.
            if((flags & 0x8000) != 0)
            {
                sequenceRects = new byte[GameCanvas.readUShortLE(dis) << 2];
                // basicly xy offsets and width/height.
                dis.readFully(sequenceRects);
            }

            int sequenceCount = GameCanvas.readUShortLE(dis);
            if(sequenceCount > 0)
            {
                sequencePartCounts = new byte[sequenceCount];
                sequenceFirstPart = new short[sequenceCount];
                if((flags & 0x8000) != 0)
                    sequenceRectStart = new short[sequenceCount + 1];

                // Running total of rectangle counts; sequenceRectStart[i] is the first rectangle of
                // sequence i, and the extra final entry closes the last range.
                short accum = 0;
                for(int i = 0; i < sequenceCount; i++)
                {
                    sequencePartCounts[i] = dis.readByte();
                    // skip one unused byte.
                    dis.readByte();

                    sequenceFirstPart[i] = GameCanvas.readShortLE(dis);

                    if((flags & 0x8000) != 0)
                    {
                        sequenceRectStart[i] = accum;
                        accum += dis.readByte();
                    }
                }

                if((flags & 0x8000) != 0)
                    sequenceRectStart[sequenceRectStart.length - 1] = accum;

                // Four bytes per sequence: box x, box y (offset from the origin), width and height;
                // the width is also the text advance. Used by computeGlyphBounds and the text code.
                glyphMetrics = new byte[sequenceCount << 2];
                dis.readFully(glyphMetrics);
            }

            // frame table, five bytes per entry.
            int entryCount = GameCanvas.readUShortLE(dis);
            frameTable = new byte[entryCount * 5];
            if(entryCount > 0)
                dis.readFully(frameTable);

            int animCount = GameCanvas.readUShortLE(dis);
            animLengths = new byte[animCount];
            frameOffsets = new short[animCount];

            if(animCount > 0)
            {
                for(int i = 0; i < animCount; i++)
                {
                    animLengths[i] = dis.readByte();
                    // skip one unused byte.
                    dis.readByte();
                    frameOffsets[i] = GameCanvas.readShortLE(dis);
                }
            }

            // With no image frames there are no palettes or pixels to read.
            if(this.imageCount <= 0)
            {
                System.gc();
                return;
            }

            // one encoded image template, patched with each image's palette data.
            if((flags & 0x20000000) != 0)
            {
                int templateLength = 0;
                byte template[] = new byte[templateLength = dis.readUnsignedByte() + (dis.readUnsignedByte() << 8)];
                dis.readFully(template);
                paletteSetCount = dis.readUnsignedByte();

                int colorCount = dis.readUnsignedByte();
                if(colorCount == 0) colorCount = 256;
                // Each block is 4 + colorCount * 3 bytes followed by 4 + colorCount bytes, e.g. 16
                // colors gives 52 + 20 = 72 bytes per image.
                rawImageData = new byte[paletteSetCount * (4 + colorCount * 3 + 4 + colorCount)];
                dis.readFully(rawImageData);

                images = new Image[1][paletteSetCount];

                for(int set = 0; set < paletteSetCount; set++)
                {
                    // The first part lands at byte 41 of the template and the second 8 bytes past
                    // its end, so the template must fit both parts at those fixed positions.
                    System.arraycopy(rawImageData,
                    set * (4 + colorCount * 3 + 4 + colorCount),
                    template, 41, 4 + colorCount * 3);

                    System.arraycopy(rawImageData,
                    set * (4 + colorCount * 3 + 4 + colorCount) + 4 + colorCount * 3,
                    template, 41 + (4 + colorCount * 3) + 8, 4 + colorCount);

                    images[0][set] = Image.createImage(template, 0, templateLength);
                }
                return;
            }

            // raw palettes.
            if((flags & 0x1000000) == 0)
                return;

            short paletteFormat = GameCanvas.readShortLE(dis);
            if(paletteFormat == -1)
                return;

            // One row per palette index; each row is replaced below by its real set count, so the
            // 16 is never kept.
            palettes = new int[maxPalette][16][];

            int setCount = 0;
            int paletteSizes[] = new int[maxPalette];
            for(int i = 0; i < maxPalette; i++)
            {
                // paletteSetCount ends up as the largest set count, the number of color variants
                // buildImages and the caches reserve for.
                setCount = dis.readUnsignedByte();
                palettes[i] = new int[setCount][];

                if(setCount > paletteSetCount)
                    paletteSetCount = setCount;

                if(setCount <= 0)
                    continue;

                // color count, 0 means 256.
                int colorCount = dis.readUnsignedByte();
                if(colorCount == 0) colorCount = 256;
                paletteSizes[i] = colorCount;

                for(int set = 0; set < setCount; set++)
                {
                    palettes[i][set] = new int[colorCount];

                    // 32 bits mode
                    if(paletteFormat == -30584)
                    {
                        for(int c = 0; c < colorCount; c++)
                        {
                            int color;
                            if(((color = GameCanvas.readIntLE(dis)) & 0xff000000) != 0xff000000)
                                hasAlpha = true;

                            palettes[i][set][c] = color;
                        }
                    }
                    // 16 bits mode
                    else if(paletteFormat == 17476) {
                        for(int c = 0; c < colorCount; c++)
                        {
                            // expand 4-bit channels to 8-bit.
                            int color = GameCanvas.readUShortLE(dis);
                            if((color & 0xf000) != 0xf000)
                                hasAlpha = true;

                            // Each 4-bit channel is repeated into a byte, e.g. 0xF84 0 gives
                            // 0xFF884400-style values: 0x8 becomes 0x88.
                            palettes[i][set][c] =
                            ((color & 0xf000) << 16) |
                            ((color & 0xf000) << 12) |
                            ((color & 0xf00)  << 12) |
                            ((color & 0xf00)  << 8) |
                            ((color & 0xf0)   << 8) |
                            ((color & 0xf0)   << 4) |
                            ((color & 0xf)    << 4) |
                            (color & 0xf);
                        }
                    }
                }
            }

            if(paletteSetCount > 0)
            {
                // decode type
                packMode = GameCanvas.readShortLE(dis);

                // palette index plus run length in one byte
                if(packMode == 25840)
                {
                    // For the indexed run mode each palette gets a mask and shift sized to its
                    // color count, e.g. 16 colors gives shift 4 and mask 15, leaving the high bits
                    // for run length.
                    bitMask = new int[maxPalette];
                    bitShift = new int[maxPalette];

                    for(int i = 0; i < maxPalette; i++)
                    {
                        // log2
                        int log2 = paletteSizes[i] - 1;
                        bitMask[i] = 1; bitShift[i] = 0;
                        while(log2 != 0) {
                            log2 >>= 1;
                            bitMask[i] <<= 1;
                            bitShift[i]++;
                        }

                        bitMask[i]--;
                    }
                }
            }

            // packed bitmaps, merged into one buffer.
            if(this.imageCount > 0)
            {
                // Frames are read one by one and then joined so decodePixels can address any frame
                // by pixelOffsets[i] in one array.
                pixelOffsets = new int[this.imageCount];

                byte frameTempData[][] = new byte[this.imageCount][];
                int frameOffset = 0;

                for(int i = 0; i < this.imageCount; i++)
                {
                    int frameSize = GameCanvas.readUShortLE(dis);

                    frameTempData[i] = new byte[frameSize];
                    dis.readFully(frameTempData[i], 0, frameSize);

                    pixelOffsets[i] = frameOffset;
                    frameOffset += frameSize;
                }

                pixelData = new byte[frameOffset];
                for(int i = 0; i < this.imageCount; i++)
                    System.arraycopy(frameTempData[i], 0, pixelData, pixelOffsets[i], frameTempData[i].length);
            }

            System.gc();

            return;
        }
        catch(Exception _ex) { }
    }

    /**
     * After this decodePixels can no longer run, so only prebuilt images or the plain draw path
     * with null data remain.
     */
    final void releasePixels()
    {
        pixelOffsets = null;
        pixelData = null;
    }

    /**
     * Decodes every image with palette set `set` into images[set]. minFrame, maxFrame and offset
     * are not used. Does nothing for the encoded-template format, which builds its images in
     * parse.
     */
    final void buildImages(int set, int minFrame, int maxFrame, int offset)
    {
        if((flags & 0x20000000) != 0)
            return;
        if(imageCount == 0)
            return;

        int imageCnt = this.imageCount;
        if(images == null)
        {
            int newSlots = paletteSetCount;
            images = new Image[newSlots > 0 ? newSlots : 1][];
        }

        if(images[set] == null)
            images[set] = new Image[imageCount];

        // set the active palette index.
        int savedSet = paletteSet;
        // decodePixels reads paletteSet, so it is swapped for the build and
        // restored after.
        paletteSet = set;

        System.gc();

        for(int i = 0; i < imageCnt; i++)
        {
            int w = widths[i] & 255;
            int h = heights[i] & 255;

            // skip empty frames.
            if(w <= 0 || h <= 0)
                continue;

            int[] pixels = decodePixels(i);
            if(pixels == null) continue;

            boolean transparent = false;
            int pixelCount = w * h;
            for(int j = 0; j < pixelCount; j++)
            {
                // Only frames that really contain a non-opaque pixel are created with alpha
                // processing.
                if((pixels[j] & 0xff000000) != 0xff000000)
                {
                    transparent = true;
                    break;
                }
            }

            images[set][i] = Image.createRGBImage(pixels, w, h, transparent);
        }

        paletteSet = savedSet;
        // with a single palette set the source data is no longer needed.
        if(imageCnt == this.imageCount &&
        paletteSetCount == 1)
        {
            palettes = null;
            pixelData = null;
            pixelOffsets = null;
        }
        System.gc();
    }

    /**
     * Returns 0 for any out-of-range animation or frame rather than throwing.
     */
    final int getFrameDuration(int anim, int frame)
    {
        try
        {
            // second byte of the frame entry: its duration in ticks
            return frameTable[(frameOffsets[anim] + frame) * 5 + 1] & 0xff;
        }
        catch(Exception error)
        {
            return 0;
        }
    }

    final int getAnimLength(int anim)
    {
        return animLengths[anim] & 255;
    }

    final int getGlyphAdvance(int glyph)
    {
        // byte 2, the width, is the advance when the sheet is a font.
        return glyphMetrics[(glyph << 2) + 2] & 0xff;
    }

    /**
     * Fills bounds with left, top, right, bottom in 8.8 fixed point for one frame of an
     * animation; x and y are not used, and ox and oy are ignored and rebuilt from the frame
     * entry. The bounds are relative to the origin.
     */
    final void computeFrameBounds(int bounds[], int anim, int frame, int x, int y, int baseOrientation, int ox, int oy)
    {
        if(frameOffsets == null)
            return;

        // the entry's x and y offsets (bytes 2 and 3) move the bounds by that much.
        int index = (frameOffsets[anim] + frame) * 5;
        short sequence = 0;

        // Frame entry layout: byte 0 is the low sequence index, byte 4 holds bits 8 and 9 in its
        // top two bits and orientation flags in its low four, bytes 2 and 3 are signed x and y
        // offsets.
        sequence = (short)((frameTable[index] & 255) | (frameTable[index + 4] & 192) << 2);
        ox = 0;
        oy = 0;
        // Bit 1 mirrors horizontally and bit 2 vertically, so the stored offsets change sign.
        if((baseOrientation & 1) != 0)
            ox += frameTable[index + 2];
        else
            ox -= frameTable[index + 2];
        if((baseOrientation & 2) != 0)
            oy += frameTable[index + 3];
        else
            oy -= frameTable[index + 3];

        computeRegionBounds(bounds, sequence, 0, 0, baseOrientation ^ frameTable[index + 4] & 15, ox, oy);
    }

    /**
     * Bounds from the four glyph metric bytes; a mirrored axis moves the origin to the far side of
     * the box. Values are shifted by 8 into fixed point, e.g. width 10 spans 2560.
     */
    final void computeGlyphBounds(int bounds[], int glyph, int ox, int oy, int baseOrientation, int shiftX, int shiftY)
    {
        // box offset from the origin, then width and height.
        int index = glyph << 2;
        int boxX = glyphMetrics[index++];
        int boxY = glyphMetrics[index++];
        int width = glyphMetrics[index++] & 255;
        int height = glyphMetrics[index] & 255;

        // move the origin by the box offset; a mirrored axis measures from the far side.
        if((baseOrientation & 1) != 0)
            shiftX += boxX + width;
        else
            shiftX -= boxX;
        if((baseOrientation & 2) != 0)
            shiftY += boxY + height;
        else
            shiftY -= boxY;

        bounds[0] = ox - (shiftX << 8);
        bounds[1] = oy - (shiftY << 8);
        bounds[2] = bounds[0] + (width << 8);
        bounds[3] = bounds[1] + (height << 8);
    }

    final void computeRegionBounds(int bounds[], int region, int ox, int oy, int baseOrientation, int shiftX, int shiftY)
    {
        // Uses the rectangle table when present and the index is in range; otherwise falls back to
        // glyph metrics.
        if(sequenceRects != null &&
        sequenceRectStart[region] << 2 < sequenceRects.length)
        {
            int boxX = 0, boxY = 0, width = 0, height = 0;

            boxX = sequenceRects[sequenceRectStart[region] << 2];
            boxY = sequenceRects[(sequenceRectStart[region] << 2) + 1];
            width = sequenceRects[(sequenceRectStart[region] << 2) + 2] & 0xff;
            height = sequenceRects[(sequenceRectStart[region] << 2) + 3] & 0xff;

            // either mirror or unchanged.
            if((baseOrientation & 1) != 0)
                shiftX += boxX + width;
            else
                shiftX -= boxX;
            if((baseOrientation & 2) != 0)
                shiftY += boxY + height;
            else
                shiftY -= boxY;

            bounds[0] = ox - (shiftX << 8);
            bounds[1] = oy - (shiftY << 8);
            bounds[2] = bounds[0] + (width << 8);
            bounds[3] = bounds[1] + (height << 8);

        }
        else {
            computeGlyphBounds(bounds, region, ox, oy, baseOrientation, shiftX, shiftY);
        }
    }

    /**
     * Draws one animation frame; bit 32 of baseOrientation replaces ox and oy with the frame's own
     * mirrored offsets.
     */
    final void drawFrame(Graphics g, int anim, int frame, int x, int y, int baseOrientation, int ox, int oy)
    {
        if(frameOffsets == null)
            return;

        // unpack frame data.
        int index = (frameOffsets[anim] + frame) * 5;
        short sequence = 0;

        sequence = (short)((frameTable[index] & 255) | (frameTable[index + 4] & 192) << 2);
        if((baseOrientation & 32) != 0)
        {
            ox = 0;
            oy = 0;
            if((baseOrientation & 1) != 0)
                ox += frameTable[index + 2];
            else
                ox -= frameTable[index + 2];

            if((baseOrientation & 2) != 0)
                oy += frameTable[index + 3];
            else
                oy -= frameTable[index + 3];
        }

        drawSequence(g, sequence, x - ox, y - oy, baseOrientation ^ frameTable[index + 4]);
    }

    /**
     * Draws every part of a sequence. Parts flagged with bit 16 are nested sequences drawn
     * recursively with the combined orientation.
     */
    final void drawSequence(Graphics g, int sequence, int x, int y, int orientation)
    {
        if(sequencePartCounts == null)
            return;
        if(sequence >= sequencePartCounts.length)
            return;

        int id = 0;
        int count = sequencePartCounts[sequence] & 255;
        for(int i = 0; i < count; i++)
        {
            int part = sequenceFirstPart[sequence] + i;
            int dx = x, dy = y;

            if((orientation & 1) != 0)
                dx -= partOffsetsX[part];
            else
                dx += partOffsetsX[part];

            if((orientation & 2) != 0)
                dy -= partOffsetsY[part];
            else
                dy += partOffsetsY[part];

            // image index (or nested sequence with flag 16); upper bits come from the part's flags
            // byte.
            id = partImageIds[part];
            int pflags = partFlags[part] & 255;
            // parse already added these bits into partImageIds, so OR-ing them again only matters
            // when the stored id lacks them.
            id |= (pflags & 0xc0) << 2;
            // Bit 16 in orientation keeps the caller's palette set instead of the part's own.
            if((flags & 0x4000) != 0 &&
            (orientation & 16) == 0)
            {
                int set = 0;
                if(partPaletteSets != null)
                    set = partPaletteSets[part] & 255;

                paletteSet = set;
            }

            if((pflags & 16) != 0)
            {
                drawSequence(g, id, dx, dy, (orientation ^ (pflags & 15)) | (pflags & 0xf0));
            }
            else if(id < widths.length)
            {
                // When mirrored the part is drawn from its opposite corner, so the image size is
                // subtracted.
                if((orientation & 1) != 0)
                    dx -= widths[id] & 255;
                if((orientation & 2) != 0)
                    dy -= heights[id] & 255;

                drawImage(g, id, dx, dy, (orientation ^ (pflags & 15)) | (pflags & 0xf0));
            }
        }
    }

    /**
     * Picks the image source in priority order: prebuilt images, the shared ring cache, then
     * decoding straight to the screen with manual flips.
     */
    final void drawImage(Graphics graphics, int index, int x, int y, int baseOrientation)
    {
        curWidth = widths[index] & 255;
        curHeight = heights[index] & 255;

        if(curWidth <= 0 || curHeight <= 0)
            return;

        Image image = null;
        int key = index;

        int pixels[];
        if(images != null)
        {
            if((flags & 0x20000000) != 0)
            {
                // Out-of-range palette sets fall back to set 0, and this write persists for later
                // draws.
                if(paletteSet >= images[0].length)
                    paletteSet = 0;
                image = images[0][paletteSet];
            }
            else {
                if(paletteSet >= images.length)
                    paletteSet = 0;
                image = images[paletteSet][key];
            }
        }
        else if(cacheSlot >= 0)
        {
            // ring buffered images.
            curPaletteSet = paletteSet;
            // Cache key is cacheBase plus palette set times image count plus image, e.g. base 40,
            // set 2, 30 images, image 5 gives 105.
            key += cacheBase + curPaletteSet * imageCount;
            int slot = 0;
            if(imageCache[cacheSlot][key] == null)
            {
                // Evicts whatever key occupies the cursor position before reusing it; -1 marks an
                // empty position.
                slot = cacheCursor[cacheSlot];
                if((slot = cacheKeys[cacheSlot][slot]) >= 0)
                    imageCache[cacheSlot][slot] = null;

                cacheKeys[cacheSlot][cacheCursor[cacheSlot]] = (short)key;
                // The cursor wraps at the limit, so at most cacheLimit images per slot stay
                // cached.
                cacheCursor[cacheSlot] = (cacheCursor[cacheSlot] + 1) % cacheLimit[cacheSlot];

                if((pixels = decodePixels(index)) == null)
                    return;

                imageCache[cacheSlot][key] = Image.createRGBImage(pixels, curWidth, curHeight, hasAlpha);
            }

            image = imageCache[cacheSlot][key];
        }
        else if((flags & 0x20000000) == 0)
        {
            pixels = decodePixels(index);
            int w = curWidth;
            int h = curHeight;

            if(pixels == null)
                return;

            // flip the pixels for the remainder two orientations!
            int start = 0;
            // Without an Image, mirroring is done in place on the shared decode buffer before
            // drawRGB.
            if((baseOrientation & 1) != 0)
            {
                for(int row = 0; row < h; row++)
                {
                    for(int col = start, back = start + (w - 1); col < back; col++, back--)
                    {
                        int tempPixel = pixels[col];

                        pixels[col] = pixels[back];
                        pixels[back] = tempPixel;
                    }
                    // next row.
                    start += w;
                }
            }

            if((baseOrientation & 2) != 0)
            {
                // use another buffer for the flipped lines.
                int rowBuffer[] = new int[w];

                for(int row = 0, backRow = w * (h - 1); row < backRow; row += w, backRow -= w)
                {
                    System.arraycopy(pixels, row, rowBuffer, 0, w);
                    System.arraycopy(pixels, backRow, pixels, row, w);
                    System.arraycopy(rowBuffer, 0, pixels, backRow, w);
                }
            }

            graphics.drawRGB(pixels, 0, w, x, y, w, h, hasAlpha);
            return;
        }

        if(image == null) return;

        // Template images draw a sub-rectangle starting at the image's offsetX/offsetY; otherwise the whole
        // image is drawn.
        int fx = 0, fy = 0, fw = curWidth, fh = curHeight;
        if((flags & 0x20000000) != 0)
        {
            fx = this.offsetX[index] & 255;
            fy = this.offsetY[index] & 255;
        }
        else {
            fw = image.getWidth();
            fh = image.getHeight();
        }

        // The transforms are MIDP's Sprite constants: 180 degree rotation, horizontal mirror,
        // vertical mirror and none.
        if((baseOrientation & 1) != 0)
        {
            if((baseOrientation & 2) != 0)
                graphics.drawRegion(image, fx, fy, fw, fh, javax.microedition.lcdui.game.Sprite.TRANS_ROT180, x, y, 0);
            else
                graphics.drawRegion(image, fx, fy, fw, fh, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, 0);
        }
        else if((baseOrientation & 2) != 0)
                graphics.drawRegion(image, fx, fy, fw, fh, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, x, y, 0);
        else {
            graphics.drawRegion(image, fx, fy, fw, fh, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, 0);
        }
    }

    /**
     * Decodes one image into the shared static buffer using palette set paletteSet, returning
     * null when that palette is missing. The result is overwritten by the next call.
     */
    private int[] decodePixels(int index)
    {
        int i = index;
        int[] pixelBuffer = SpriteSheet.pixelBuffer;

        int[] palette = null;
        if((flags & 4) != 0)
        {
            curPaletteSet = paletteSet;
            // fall back to the first set when out of range.
            if(paletteSet >= palettes[paletteIndex[i]].length)
                palette = palettes[paletteIndex[i]][0];
            else
                palette = palettes[paletteIndex[i]][paletteSet];
        }
        else {
            curPaletteSet = paletteSet;
            palette = palettes[0][paletteSet];
        }

        if(palette == null)
            return null;

        curWidth = widths[i] & 255;
        curHeight = heights[i] & 255;
        byte rawPixels[] = pixelData;

        int dst = 0, src =
        pixelOffsets[i], code = 0, pixelCount = curWidth * curHeight;
        if(packMode == 25840) /* indexed */
        {
            while(pixelCount > dst)
            {
                code = rawPixels[src++] & 255;
                int color = 0;
                int run = 0;

                // vs default
                if((flags & 4) != 0)
                {
                    color = palette[code & bitMask[paletteIndex[i]]];
                    run = code >> bitShift[paletteIndex[i]];
                }
                else {
                    color = palette[code & bitMask[0]];
                    run = code >> bitShift[0];
                }

                // Writes run + 1 pixels, so a stored run of 0 means one pixel.
                while(run-- >= 0)
                    pixelBuffer[dst++] = color;
            }
        }
        else if(packMode == 10225) /* compressed */
        {
            while(pixelCount > dst)
            {
                code = rawPixels[src++] & 255;

                // run of one color.
                if(code > 127)
                {
                    int color = palette[rawPixels[src++] & 255];

                    code -= 128;
                    while(code-- > 0)
                        pixelBuffer[dst++] = color;
                }
                else {
                    pixelBuffer[dst++] = palette[code];
                }
            }
        }
        else if(packMode == 22258) /* rled8 */
        {
            while(pixelCount > dst)
            {
                // Above 127 means (byte - 128) literal indices follow; below it the byte is a
                // repeat count for one following index, so a count of 0 writes nothing.
                if((code = rawPixels[src++] & 255) > 127)
                {
                    code -= 128;

                    // literal run.
                    while(code-- > 0)
                        pixelBuffer[dst++] = palette[rawPixels[src++] & 255];
                }
                else {
                    int color = palette[rawPixels[src++] & 255];

                    // repeated color.
                    while(code-- > 0)
                        pixelBuffer[dst++] = color;
                }
            }
        }
        else if(packMode == 5632) /* 4bit */
        {
            // Two pixels per byte, high nibble first; an odd pixel count writes one extra pixel
            // past pixelCount.
            while(pixelCount > dst)
            {
                pixelBuffer[dst++] = palette[(rawPixels[src] >> 4) & 15];
                pixelBuffer[dst++] = palette[rawPixels[src] & 15];

                src++;
            }
        }
        else if(packMode == 1024) /* 2bit */
        {
            // Four pixels per byte, high bits first, so output is rounded up to a multiple of
            // four.
            while(pixelCount > dst)
            {
                pixelBuffer[dst++] = palette[(rawPixels[src] >> 6) & 3];
                pixelBuffer[dst++] = palette[(rawPixels[src] >> 4) & 3];
                pixelBuffer[dst++] = palette[(rawPixels[src] >> 2) & 3];
                pixelBuffer[dst++] = palette[rawPixels[src] & 3];

                src++;
            }
        }
        else if(packMode == 512) /* 1bit */
        {
            // Eight pixels per byte, most significant bit first.
            while(pixelCount > dst)
            {
                pixelBuffer[dst++] = palette[(rawPixels[src] >> 7) & 1];
                pixelBuffer[dst++] = palette[(rawPixels[src] >> 6) & 1];
                pixelBuffer[dst++] = palette[(rawPixels[src] >> 5) & 1];
                pixelBuffer[dst++] = palette[(rawPixels[src] >> 4) & 1];

                pixelBuffer[dst++] = palette[(rawPixels[src] >> 3) & 1];
                pixelBuffer[dst++] = palette[(rawPixels[src] >> 2) & 1];
                pixelBuffer[dst++] = palette[(rawPixels[src] >> 1) & 1];
                pixelBuffer[dst++] = palette[rawPixels[src] & 1];

                src++;
            }
        }
        else if(packMode == 22018) /* raw8bit */
        {
            while(pixelCount > dst)
            {
                pixelBuffer[dst++] = palette[rawPixels[src++] & 255];
            }
        }

        return pixelBuffer;
    }

    /**
     * Sets up a ring cache for slot with limit positions; a negative limit uses the full reserved
     * size. Must run after every setCacheBase for that slot, since the image array is sized from
     * cacheSizes.
     */
    public static void initCache(int slot, int limit)
    {
        if(limit < 0)
            limit = cacheSizes[slot];

        cacheLimit[slot] = limit;
        cacheKeys[slot] = new short[limit];
        for(int i = 0; i < cacheKeys[slot].length; i++)
            cacheKeys[slot][i] = -1;

        imageCache[slot] = new Image[cacheSizes[slot]];
    }

    public static void releaseCache(int slot)
    {
        cacheKeys[slot] = null;
        cacheCursor[slot] = 0;
        cacheLimit[slot] = 0;
        imageCache[slot] = null;

        cacheSizes[slot] = 0;
    }

    /**
     * Reserves paletteSetCount * imageCount keys in the slot after those of earlier sheets, and
     * points this sheet at that slot.
     */
    final void setCacheBase(int slot)
    {
        // reserve cache entries for every palette set and image.
        cacheBase = cacheSizes[slot];
        cacheSizes[slot] += paletteSetCount * imageCount;
        cacheSlot = slot;
    }

    /**
     * Sets textMaxWidth to the widest line and textHeight to the glyph height plus one line step
     * and 2 pixels per break, over textStart to textEnd. Glyph 32 (bytes 128 to 131) gives space
     * width and line step.
     */
    final void measureText(String text)
    {
        textMaxWidth = 0;
        textHeight = heights[0] & 255;

        int i = 0, lineWidth = 0;
        i = textStart;
        if(i < 0)
            i = 0;

        int end = textEnd;
        if(end <= 0)
            end = text.length();

        for(int pos = i; pos < end; pos++)
        {
            char letter = 0;
            if((letter = text.charAt(pos)) == ' ')
            {
                lineWidth += glyphMetrics[130] & 255;
            }
            else if(letter != '\n' && letter != '/')
            {
                if(letter < ' ')
                {
                    // Code 1 skips its colour argument; code 2 takes the next character as a
                    // direct glyph index.
                    if(letter != '\001')
                        if(letter != '\002')
                            continue;
                        else {
                            i = text.charAt(++pos);
                        }
                    else
                    {
                        // color is useless here :P
                        pos++;
                        continue;
                    }
                }
                // map cyrillic range
                else if(letter >= 'А' && letter <= 'я')
                {
                    if(letter >= 'а')
                        i = 256 + letter - 1072;
                    else
                        i = 256 + letter - 1040;
                }
                // mappable turkish and polish range
                else if(letter > 'ÿ')
                {
                    // Other letters above U+00FF use their position in this list as the glyph
                    // index, and unknown ones use glyph 0.
                    i = "ĞŞİĄĘŚĆŹŻŁŃğşıąęśćźżłń".indexOf(letter);
                    if(i < 0)
                        i = 0;
                }
                // latin-1 range
                else {
                    i = letter > 255 ? 0 : letter & 255;
                }

                lineWidth += glyphMetrics[(i << 2) + 2] & 255;
            }
            else {
                // Line break: '\n' and '/' both end a line.
                if(lineWidth > textMaxWidth)
                    textMaxWidth = lineWidth;

                lineWidth = 0;
                textHeight += 0 + (glyphMetrics[131] & 255) + 2;
            }
        }

        if(lineWidth > textMaxWidth)
            textMaxWidth = lineWidth;
    }

    /**
     * Draws text with glyphs as sequences. Alignment bits 8 and 1 shift x right or centre, 32 and
     * 2 shift y bottom or middle, and require a measure first.
     */
    final void drawText(Graphics g, String text, int x, int y, int align)
    {
        // alignment needs the text size.
        if((align & 43) != 0)
        {
            measureText(text);
            if((align & Graphics.RIGHT) != 0)
                x -= textMaxWidth;
            else if((align & Graphics.HCENTER) != 0)
                    x -= textMaxWidth >> 1;

            if((align & Graphics.BOTTOM) != 0)
                y -= textHeight;
            else if((align & Graphics.VCENTER) != 0)
                    y -= textHeight >> 1;
        }

        // pen position.
        int penX = x, penY = y;
        int savedSet = paletteSet;
        int i = 0, end = 0;

        i = textStart;
        if(i < 0)
            i = 0;

        end = textEnd;
        if(end <= 0)
            end = text.length();

        for(int j = i; j < end; j++)
        {
            char letter = 0;
            if((letter = text.charAt(j)) == ' ')
            {
                penX += glyphMetrics[130] & 255;
            }
            else if(letter != '\n' && letter != '/')
            {
                if(letter < ' ')
                {
                    // color escape
                    if(letter == '\001')
                    {
                        j++;
                        // Code 1 followed by 255 restores the palette set in use at the start; any
                        // value below paletteSetCount selects that set.
                        if((i = text.charAt(j) & 255) == 255)
                            // use the original color.
                            paletteSet = savedSet;
                        else if(i < paletteSetCount)
                            // apply color.
                            paletteSet = i;
                        continue;
                    }
                    // special char wrap
                    else if(letter == '\002')
                    {
                        letter = text.charAt(++j);
                        i = letter;
                    }
                    else
                        continue;
                }
                // use the Cyrillic map range
                else if(letter >= 'А' && letter <= 'я')
                {
                    if(letter >= 'а')
                        i = 256 + letter - 1072;
                    else
                        i = 256 + letter - 1040;
                }
                // use the mappable turkish and polish range
                else if(letter > 'ÿ')
                {
                    i = "ĞŞİĄĘŚĆŹŻŁŃğşıąęśćźżłń".indexOf(letter);
                    if(i < 0)
                        i = 0;
                }
                // use the latin-1 range
                else {
                    i = letter > 255 ? 0 : letter & 255;
                }

                drawSequence(g, i, penX, penY, 0);
                // byte values are unsigned.
                penX += glyphMetrics[(i << 2) + 2] & 255;

                lastTextY = penY;
            }
            else {
                penX = x;
                // Each line advances by the line step plus 2, as measureText counts it.
                penY += 0 + (glyphMetrics[131] & 255) + 2;
            }
        }
    }

    /**
     * Records line break positions in lineBreaks, ending with length, and returns the total
     * height. Words end at a space, a hyphen or the last character, and each is measured through
     * measureText.
     */
    final int wrapText(String text, int maxWidth)
    {
        int lines = 0;
        int length = text.length();

        int start = 0;
        int currentWidth = 0;
        for(int i = 0; i < length; i++)
        {
            if(text.charAt(i) == ' ' ||
            text.charAt(i) == '-' ||
            i == length - 1)
            {
                textStart = start;
                // last word includes the final character.
                if(i == length - 1)
                    textEnd = i + 1;
                else
                    textEnd = i;

                measureText(text);
                currentWidth += textMaxWidth;

                // break the line there, two words do not fit.
                if(currentWidth > maxWidth)
                {
                    lineBreaks[lines++] = start;
                    currentWidth = textMaxWidth;
                }

                start = i;
            }
            // A forced break records the overflow break first, if needed, then the break character
            // itself.
            if(text.charAt(i) == '\n' ||
            text.charAt(i) == '/')
            {
                textStart = start;
                textEnd = i + 1;

                measureText(text);

                if(currentWidth + textMaxWidth > maxWidth)
                    lineBreaks[lines++] = start;

                lineBreaks[lines++] = i;

                start = i;
                currentWidth = 0;
            }
        }

        lineBreaks[lines++] = length;

        // and update the height
        textHeight = 0 + (heights[0] & 255) + 5;
        textHeight = textHeight * (lines - 1) + (heights[0] & 255) + 1;

        // The text range is reset so later text calls cover the whole string again.
        textStart = -1;
        textEnd = -1;

        return textHeight;
    }

    /**
     * Same break rules as wrapText without the final entry; returns the number of breaks and
     * leaves textStart and textEnd set to the last word.
     */
    final int countLines(String text, int maxWidth)
    {
        int lines = 0;
        int start = 0;
        int length = text.length();
        int currentWidth = 0;
        for(int i = 0; i < length; i++)
        {
            if(text.charAt(i) == ' ' ||
            text.charAt(i) == '-' ||
            i == length - 1)
            {
                textStart = start;
                if(i == length - 1)
                    textEnd = i + 1;
                else
                    textEnd = i;
                measureText(text);
                currentWidth += textMaxWidth;
                if(currentWidth > maxWidth)
                {
                    lineBreaks[lines++] = start;
                    currentWidth = textMaxWidth;
                }
                start = i;
            }
            if(text.charAt(i) == '\n' ||
            text.charAt(i) == '/')
            {
                textStart = start;
                textEnd = i + 1;
                measureText(text);
                if(currentWidth + textMaxWidth > maxWidth)
                    lineBreaks[lines++] = start;
                lineBreaks[lines++] = i;
                start = i;
                currentWidth = 0;
            }
        }

        return lines;
    }

    /**
     * Draws wrapped lines, each starting one past the previous break so the separator is skipped,
     * and keeps a trailing hyphen on its line.
     */
    final int drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, int align)
    {
        int length = text.length();
        int lines = countLines(text, maxWidth);
        lineBreaks[lines++] = length;
        int lineHeight = 0 + (heights[0] & 255) + 5;
        textHeight = lineHeight * (lines - 1) + (heights[0] & 255) + 1;
        if((align & Graphics.BOTTOM) != 0)
            y -= textHeight;
        else
        if((align & Graphics.VCENTER) != 0)
            y -= textHeight >> 1;
        for(int line = 0; line < lines; line++)
        {
            textStart = line > 0 ? lineBreaks[line - 1] + 1 : 0;
            textEnd = lineBreaks[line] < length && text.charAt(lineBreaks[line]) == '-' ? lineBreaks[line] + 1 : lineBreaks[line];
            // Only horizontal alignment bits pass on, since vertical alignment was applied to the
            // whole block here.
            drawText(g, text, x, y + line * lineHeight, align & 13);
        }

        textStart = -1;
        textEnd = -1;
        return lines;
    }
}
