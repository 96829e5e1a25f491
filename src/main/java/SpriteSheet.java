import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet loaded from a little-endian stream: frame sizes, frame parts, sequences, palettes
 * and packed pixels, plus a bitmap font renderer that uses the sequence table as glyphs. Static
 * state (pixel buffer, caches, text range and line breaks) is shared by every instance, so text
 * and decode calls must not interleave across threads.
 */
final class SpriteSheet
{
    int flags;
    int frameCount;
    byte[] offsetX;
    byte[] offsetY;
    byte[] paletteIndex;
    byte[] widths;
    byte[] heights;
    byte[] rowCounts;

    short[] rowStart;

    byte[] glyphMetrics;
    byte[] frameRects;

    short[] frameStart;

    short[] tileIds;
    byte[] offsetsX;
    byte[] offsetsY;
    byte[] tileFlags;

    byte[] layerIndex;
    byte[] sequenceLengths;
    short[] frameOffsets;
    // five bytes per frame entry.
    byte[] frameTable;
    int[][][] palettes;
    private int imageCount;
    int currentFrame;
    private boolean hasAlpha;
    private static int curSlot;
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
     * setCacheBase grows per sprite.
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
            frameCount = GameCanvas.readUShortLE(dis);

            int maxPalette = 0;
            if(frameCount > 0)
            {
                // Bit 4 means each frame names its own palette; otherwise palette 0 is used for
                // all frames.
                if((flags & 4) != 0)
                    paletteIndex = new byte[frameCount];

                // offsetX, offsetY
                if((flags & 2) != 0)
                {
                    offsetX = new byte[frameCount];
                    offsetY = new byte[frameCount];
                }

                widths = new byte[frameCount];
                heights = new byte[frameCount];
                for(int i = 0; i < frameCount; i++)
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

            // load frame parts.
            int partCount = GameCanvas.readUShortLE(dis);
            if(partCount > 0) {
                tileIds = new short[partCount];
                offsetsX = new byte[partCount];
                offsetsY = new byte[partCount];
                tileFlags = new byte[partCount];

                // Bit 0x4000 adds a per-part layer byte that drawSequence uses to switch palette
                // set.
                if((flags & 0x4000) != 0)
                    layerIndex = new byte[partCount];

                for(int i = 0; i < partCount; i++) {
                    // sometimes it's more than one byte per index
                    if((flags & 0x200) != 0)
                        tileIds[i] = (short)GameCanvas.readUShortLE(dis);
                    else
                        tileIds[i] = (short)dis.readUnsignedByte();

                    offsetsX[i] = dis.readByte();
                    offsetsY[i] = dis.readByte();

                    if((flags & 0x4000) != 0)
                        layerIndex[i] = dis.readByte();

                    tileFlags[i] = dis.readByte();
                    // The top two flag bits extend the id by bits 8 and 9, e.g. id 5 with flags
                    // 0x40 becomes 5 + 256 = 261.
                    tileIds[i] += (short)((tileFlags[i] & 0xc0) << 2);
                }
            }

            // Bit 0x8000 adds per-sequence rectangles, four bytes each, indexed through
            // frameStart.
            if((flags & 0x8000) != 0)
            {
                frameRects = new byte[GameCanvas.readUShortLE(dis) << 2];
                // basicly xy offsets and width/height.
                dis.readFully(frameRects);
            }

            int sequenceCount = GameCanvas.readUShortLE(dis);
            if(sequenceCount > 0)
            {
                rowCounts = new byte[sequenceCount];
                rowStart = new short[sequenceCount];
                if((flags & 0x8000) != 0)
                    frameStart = new short[sequenceCount + 1];

                // Running total of rectangle counts; frameStart[i] is the first rectangle of
                // sequence i, and the extra final entry closes the last range.
                short accum = 0;
                for(int i = 0; i < sequenceCount; i++)
                {
                    rowCounts[i] = dis.readByte();
                    // skip one unused byte.
                    dis.readByte();

                    rowStart[i] = GameCanvas.readShortLE(dis);

                    if((flags & 0x8000) != 0)
                    {
                        frameStart[i] = accum;
                        accum += dis.readByte();
                    }
                }

                if((flags & 0x8000) != 0)
                    frameStart[frameStart.length - 1] = accum;

                // Four bytes per sequence: x advance, y advance, width and height, as used by
                // computeGlyphBounds and the text code.
                glyphMetrics = new byte[sequenceCount << 2];
                dis.readFully(glyphMetrics);
            }

            // frame table, five bytes per entry.
            int frameCount = GameCanvas.readUShortLE(dis);
            frameTable = new byte[frameCount * 5];
            if(frameCount > 0)
                dis.readFully(frameTable);

            int sequenceCount2 = GameCanvas.readUShortLE(dis);
            sequenceLengths = new byte[sequenceCount2];
            frameOffsets = new short[sequenceCount2];

            if(sequenceCount2 > 0)
            {
                for(int i = 0; i < sequenceCount2; i++)
                {
                    sequenceLengths[i] = dis.readByte();
                    // skip one unused byte.
                    dis.readByte();
                    frameOffsets[i] = GameCanvas.readShortLE(dis);
                }
            }

            // With no image frames there are no palettes or pixels to read.
            if(this.frameCount <= 0)
            {
                System.gc();
                return;
            }

            // one encoded image template, patched with each image's palette data.
            if((flags & 0x20000000) != 0)
            {
                int templateLength = 0;
                byte ptrOffsetValues[] = new byte[templateLength = dis.readUnsignedByte() + (dis.readUnsignedByte() << 8)];
                dis.readFully(ptrOffsetValues);
                imageCount = dis.readUnsignedByte();

                int colorCount = dis.readUnsignedByte();
                if(colorCount == 0) colorCount = 256;
                // Each block is 4 + colorCount * 3 bytes followed by 4 + colorCount bytes, e.g. 16
                // colors gives 52 + 20 = 72 bytes per image.
                rawImageData = new byte[imageCount * (4 + colorCount * 3 + 4 + colorCount)];
                dis.readFully(rawImageData);

                images = new Image[1][imageCount];

                for(int frame = 0; frame < imageCount; frame++)
                {
                    // The first part lands at byte 41 of the template and the second 8 bytes past
                    // its end, so the template must fit both parts at those fixed positions.
                    System.arraycopy(rawImageData,
                    frame * (4 + colorCount * 3 + 4 + colorCount),
                    ptrOffsetValues, 41, 4 + colorCount * 3);

                    System.arraycopy(rawImageData,
                    frame * (4 + colorCount * 3 + 4 + colorCount) + 4 + colorCount * 3,
                    ptrOffsetValues, 41 + (4 + colorCount * 3) + 8, 4 + colorCount);

                    images[0][frame] = Image.createImage(ptrOffsetValues, 0, templateLength);
                }
                return;
            }

            // raw palettes.
            if((flags & 0x1000000) == 0)
                return;

            short cx = GameCanvas.readShortLE(dis);
            if(cx == -1)
                return;

            // One row per palette index; each row is replaced below by its real set count, so the
            // 16 is never kept.
            palettes = new int[maxPalette][16][];

            int setCount = 0;
            int tempBuffer[] = new int[maxPalette];
            for(int i = 0; i < maxPalette; i++)
            {
                // imageCount ends up as the largest set count, the number of color variants
                // buildImages and the caches reserve for.
                setCount = dis.readUnsignedByte();
                palettes[i] = new int[setCount][];

                if(setCount > imageCount)
                    imageCount = setCount;

                if(setCount <= 0)
                    continue;

                // color count, 0 means 256.
                int colorCount = dis.readUnsignedByte();
                if(colorCount == 0) colorCount = 256;
                tempBuffer[i] = colorCount;

                for(int set = 0; set < setCount; set++)
                {
                    palettes[i][set] = new int[colorCount];

                    // 32 bits mode
                    if(cx == -30584)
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
                    else if(cx == 17476) {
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

            if(imageCount > 0)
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
                        int log2 = tempBuffer[i] - 1;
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
            if(this.frameCount > 0)
            {
                // Frames are read one by one and then joined so decodePixels can address any frame
                // by pixelOffsets[i] in one array.
                pixelOffsets = new int[this.frameCount];

                byte frameTempData[][] = new byte[this.frameCount][];
                int frameOffset = 0;

                for(int i = 0; i < this.frameCount; i++)
                {
                    int frameSize = GameCanvas.readUShortLE(dis);

                    frameTempData[i] = new byte[frameSize];
                    dis.readFully(frameTempData[i], 0, frameSize);

                    pixelOffsets[i] = frameOffset;
                    frameOffset += frameSize;
                }

                pixelData = new byte[frameOffset];
                for(int i = 0; i < this.frameCount; i++)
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
     * Decodes every frame with palette set slot into images[slot]. minFrame, maxFrame and offset
     * are not used. Does nothing for the encoded-template format, which builds its images in
     * parse.
     */
    final void buildImages(int slot, int minFrame, int maxFrame, int offset)
    {
        if((flags & 0x20000000) != 0)
            return;
        if(frameCount == 0)
            return;

        int frameCnt = this.frameCount;
        if(images == null)
        {
            int newSlots = imageCount;
            images = new Image[newSlots > 0 ? newSlots : 1][];
        }

        if(images[slot] == null)
            images[slot] = new Image[frameCount];

        // set the active palette index.
        int tempIndex = currentFrame;
        // decodePixels reads currentFrame as the palette set, so it is swapped for the build and
        // restored after.
        currentFrame = slot;

        System.gc();

        for(int i = 0; i < frameCnt; i++)
        {
            int w = widths[i] & 255;
            int h = heights[i] & 255;

            // skip empty frames.
            if(w <= 0 || h <= 0)
                continue;

            int[] pixels = decodePixels(i);
            if(pixels == null) continue;

            boolean flag = false;
            int pixelCount = w * h;
            for(int j = 0; j < pixelCount; j++)
            {
                // Only frames that really contain a non-opaque pixel are created with alpha
                // processing.
                if((pixels[j] & 0xff000000) != 0xff000000)
                {
                    flag = true;
                    break;
                }
            }

            images[slot][i] = Image.createRGBImage(pixels, w, h, flag);
        }

        currentFrame = tempIndex;
        // with a single palette set the source data is no longer needed.
        if(frameCnt == this.frameCount &&
        imageCount == 1)
        {
            palettes = null;
            pixelData = null;
            pixelOffsets = null;
        }
        System.gc();
    }

    /**
     * Returns 0 for any out-of-range sequence or frame rather than throwing.
     */
    final int getFrameAttribute(int sequence, int frame)
    {
        try
        {
            // second byte in a frame
            return frameTable[(frameOffsets[sequence] + frame) * 5 + 1] & 0xff;
        }
        catch(Exception error)
        {
            return 0;
        }
    }

    final int getSequenceLength(int sequence)
    {
        return sequenceLengths[sequence] & 255;
    }

    final int getGlyphAdvance(int glyph)
    {
        // X advance offset for those using as text mapping.
        return glyphMetrics[(glyph << 2) + 2] & 0xff;
    }

    /**
     * Fills aoutBounds with left, top, right, bottom in 8.8 fixed point for one frame of an
     * animation; the ox and oy arguments are ignored and rebuilt from the frame entry.
     */
    final void computeFrameBounds(int aoutBounds[], int sequence, int frame, int str, int cx, int baseOrientation, int ox, int oy)
    {
        if(frameOffsets == null)
            return;

        // the frame offsets move the bounds by that much.
        int index = (frameOffsets[sequence] + frame) * 5;
        short frameIndex = 0;

        // Frame entry layout: byte 0 is the low sequence index, byte 4 holds bits 8 and 9 in its
        // top two bits and orientation flags in its low four, bytes 2 and 3 are signed x and y
        // offsets.
        frameIndex = (short)((frameTable[index] & 255) | (frameTable[index + 4] & 192) << 2);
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

        computeRegionBounds(aoutBounds, frameIndex, 0, 0, baseOrientation ^ frameTable[index + 4] & 15, ox, oy);
    }

    /**
     * Bounds from the four glyph metric bytes; a mirrored axis moves the origin to the far side of
     * the box. Values are shifted by 8 into fixed point, e.g. width 10 spans 2560.
     */
    final void computeGlyphBounds(int aoutBounds[], int glyph, int ox, int oy, int baseOrientation, int shiftX, int shiftY)
    {
        // X and Y advance offset for those using as text mapping.
        int index = glyph << 2;
        int xAdvance = glyphMetrics[index++];
        int yAdvance = glyphMetrics[index++];
        int width = glyphMetrics[index++] & 255;
        int height = glyphMetrics[index] & 255;

        // adjust the orientation based on the xadvance/yadvance.
        if((baseOrientation & 1) != 0)
            shiftX += xAdvance + width;
        else
            shiftX -= xAdvance;
        if((baseOrientation & 2) != 0)
            shiftY += yAdvance + height;
        else
            shiftY -= yAdvance;

        aoutBounds[0] = ox - (shiftX << 8);
        aoutBounds[1] = oy - (shiftY << 8);
        aoutBounds[2] = aoutBounds[0] + (width << 8);
        aoutBounds[3] = aoutBounds[1] + (height << 8);
    }

    final void computeRegionBounds(int aoutBounds[], int region, int ox, int oy, int baseOrientation, int shiftX, int shiftY)
    {
        // Uses the rectangle table when present and the index is in range; otherwise falls back to
        // glyph metrics.
        if(frameRects != null &&
        frameStart[region] << 2 < frameRects.length)
        {
            int xAdvance = 0, yAdvance = 0, width = 0, height = 0;

            xAdvance = frameRects[frameStart[region] << 2];
            yAdvance = frameRects[(frameStart[region] << 2) + 1];
            width = frameRects[(frameStart[region] << 2) + 2] & 0xff;
            height = frameRects[(frameStart[region] << 2) + 3] & 0xff;

            // either mirror or unchanged.
            if((baseOrientation & 1) != 0)
                shiftX += xAdvance + width;
            else
                shiftX -= xAdvance;
            if((baseOrientation & 2) != 0)
                shiftY += yAdvance + height;
            else
                shiftY -= yAdvance;

            aoutBounds[0] = ox - (shiftX << 8);
            aoutBounds[1] = oy - (shiftY << 8);
            aoutBounds[2] = aoutBounds[0] + (width << 8);
            aoutBounds[3] = aoutBounds[1] + (height << 8);

        }
        else {
            computeGlyphBounds(aoutBounds, region, ox, oy, baseOrientation, shiftX, shiftY);
        }
    }

    /**
     * Draws one animation frame; bit 32 of baseOrientation replaces ox and oy with the frame's own
     * mirrored offsets.
     */
    final void drawFrame(Graphics g, int sequence, int frame, int ptrX, int ptrY, int baseOrientation, int ox, int oy)
    {
        if(frameOffsets == null)
            return;

        // unpack frame data.
        int index = (frameOffsets[sequence] + frame) * 5;
        short frameIndex = 0;

        frameIndex = (short)((frameTable[index] & 255) | (frameTable[index + 4] & 192) << 2);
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

        drawSequence(g, frameIndex, ptrX - ox, ptrY - oy, baseOrientation ^ frameTable[index + 4]);
    }

    /**
     * Draws every part of a sequence. Parts flagged with bit 16 are nested sequences drawn
     * recursively with the combined orientation.
     */
    final void drawSequence(Graphics g, int sequence, int offsetX, int offsetY, int orientation)
    {
        if(rowCounts == null)
            return;
        if(sequence >= rowCounts.length)
            return;

        int aux = 0;
        int count = rowCounts[sequence] & 255;
        for(int i = 0; i < count; i++)
        {
            int startIndex = rowStart[sequence] + i;
            int dx = offsetX, dy = offsetY;

            if((orientation & 1) != 0)
                dx -= offsetsX[startIndex];
            else
                dx += offsetsX[startIndex];

            if((orientation & 2) != 0)
                dy -= offsetsY[startIndex];
            else
                dy += offsetsY[startIndex];

            // tile index, upper bits come from the flags byte.
            aux = tileIds[startIndex];
            int tempFrame = tileFlags[startIndex] & 255;
            // parse already added these bits into tileIds, so OR-ing them again only matters when
            // the stored id lacks them.
            aux |= (tempFrame & 0xc0) << 2;
            // Bit 16 in orientation keeps the caller's palette set instead of the per-part layer.
            if((flags & 0x4000) != 0 &&
            (orientation & 16) == 0)
            {
                int tempAux = 0;
                if(layerIndex != null)
                    tempAux = layerIndex[startIndex] & 255;

                currentFrame = tempAux;
            }

            if((tempFrame & 16) != 0)
            {
                drawSequence(g, aux, dx, dy, (orientation ^ (tempFrame & 15)) | (tempFrame & 0xf0));
            }
            else if(aux < widths.length)
            {
                // When mirrored the part is drawn from its opposite corner, so the image size is
                // subtracted.
                if((orientation & 1) != 0)
                    dx -= widths[aux] & 255;
                if((orientation & 2) != 0)
                    dy -= heights[aux] & 255;

                drawImage(g, aux, dx, dy, (orientation ^ (tempFrame & 15)) | (tempFrame & 0xf0));
            }
        }
    }

    /**
     * Picks the image source in priority order: prebuilt images, the shared ring cache, then
     * decoding straight to the screen with manual flips.
     */
    final void drawImage(Graphics graphics, int index, int offsetX, int offsetY, int baseOrientation)
    {
        curWidth = widths[index] & 255;
        curHeight = heights[index] & 255;

        if(curWidth <= 0 || curHeight <= 0)
            return;

        Image image = null;
        int i = index;

        int pixels[];
        if(images != null)
        {
            if((flags & 0x20000000) != 0)
            {
                // Out-of-range palette sets fall back to set 0, and this write persists for later
                // draws.
                if(currentFrame >= images[0].length)
                    currentFrame = 0;
                image = images[0][currentFrame];
            }
            else {
                if(currentFrame >= images.length)
                    currentFrame = 0;
                image = images[currentFrame][i];
            }
        }
        else if(cacheSlot >= 0)
        {
            // ring buffered frames.
            curSlot = currentFrame;
            // Cache key is cacheBase plus palette set times frame count plus frame, e.g. base 40,
            // set 2, 30 frames, frame 5 gives 105.
            i += cacheBase + curSlot * frameCount;
            int slot = 0;
            if(imageCache[cacheSlot][i] == null)
            {
                // Evicts whatever key occupies the cursor position before reusing it; -1 marks an
                // empty position.
                slot = cacheCursor[cacheSlot];
                if((slot = cacheKeys[cacheSlot][slot]) >= 0)
                    imageCache[cacheSlot][slot] = null;

                cacheKeys[cacheSlot][cacheCursor[cacheSlot]] = (short)i;
                // The cursor wraps at the limit, so at most cacheLimit images per slot stay
                // cached.
                cacheCursor[cacheSlot] = (cacheCursor[cacheSlot] + 1) % cacheLimit[cacheSlot];

                if((pixels = decodePixels(index)) == null)
                    return;

                imageCache[cacheSlot][i] = Image.createRGBImage(pixels, curWidth, curHeight, hasAlpha);
            }

            image = imageCache[cacheSlot][i];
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
                int aux[] = new int[w];

                for(int row = 0, backe = w * (h - 1); row < backe; row += w, backe -= w)
                {
                    System.arraycopy(pixels, row, aux, 0, w);
                    System.arraycopy(pixels, backe, pixels, row, w);
                    System.arraycopy(aux, 0, pixels, backe, w);
                }
            }

            graphics.drawRGB(pixels, 0, w, offsetX, offsetY, w, h, hasAlpha);
            return;
        }

        if(image == null) return;

        // Template images draw a sub-rectangle starting at the frame offsets; otherwise the whole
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

        // Transform values 0 to 3 are MIDP Sprite constants: none, vertical mirror, horizontal
        // mirror and 180 degree rotation.
        if((baseOrientation & 1) != 0)
        {
            if((baseOrientation & 2) != 0)
                graphics.drawRegion(image, fx, fy, fw, fh, 3, offsetX, offsetY, 0);
            else
                graphics.drawRegion(image, fx, fy, fw, fh, 2, offsetX, offsetY, 0);
        }
        else if((baseOrientation & 2) != 0)
                graphics.drawRegion(image, fx, fy, fw, fh, 1, offsetX, offsetY, 0);
        else {
            graphics.drawRegion(image, fx, fy, fw, fh, 0, offsetX, offsetY, 0);
        }
    }

    /**
     * Decodes one frame into the shared static buffer using palette set currentFrame, returning
     * null when that palette is missing. The result is overwritten by the next call.
     */
    private int[] decodePixels(int index)
    {
        int i = index;
        int[] pixelBuffer = SpriteSheet.pixelBuffer;

        int[] palette = null;
        if((flags & 4) != 0)
        {
            curSlot = currentFrame;
            // fall back to the first set when out of range.
            if(currentFrame >= palettes[paletteIndex[i]].length)
                palette = palettes[paletteIndex[i]][0];
            else
                palette = palettes[paletteIndex[i]][currentFrame];
        }
        else {
            curSlot = currentFrame;
            palette = palettes[0][currentFrame];
        }

        if(palette == null)
            return null;

        curWidth = widths[i] & 255;
        curHeight = heights[i] & 255;
        byte rawPixels[] = pixelData;

        int bit = 0, count =
        pixelOffsets[i], aux = 0, w = curWidth * curHeight;
        if(packMode == 25840) /* indexed */
        {
            while(w > bit)
            {
                aux = rawPixels[count++] & 255;
                int v = 0;
                int cur = 0;

                // vs default
                if((flags & 4) != 0)
                {
                    v = palette[aux & bitMask[paletteIndex[i]]];
                    cur = aux >> bitShift[paletteIndex[i]];
                }
                else {
                    v = palette[aux & bitMask[0]];
                    cur = aux >> bitShift[0];
                }

                // Writes cur + 1 pixels, so a stored run of 0 means one pixel.
                while(cur-- >= 0)
                    pixelBuffer[bit++] = v;
            }
        }
        else if(packMode == 10225) /* compressed */
        {
            while(w > bit)
            {
                aux = rawPixels[count++] & 255;

                // run of one color.
                if(aux > 127)
                {
                    int v = palette[rawPixels[count++] & 255];

                    aux -= 128;
                    while(aux-- > 0)
                        pixelBuffer[bit++] = v;
                }
                else {
                    pixelBuffer[bit++] = palette[aux];
                }
            }
        }
        else if(packMode == 22258) /* rled8 */
        {
            while(w > bit)
            {
                // Above 127 means (byte - 128) literal indices follow; below it the byte is a
                // repeat count for one following index, so a count of 0 writes nothing.
                if((aux = rawPixels[count++] & 255) > 127)
                {
                    aux -= 128;

                    // literal run.
                    while(aux-- > 0)
                        pixelBuffer[bit++] = palette[rawPixels[count++] & 255];
                }
                else {
                    int tempValue = rawPixels[count++] & 255;
                    int v = palette[tempValue];

                    // repeated color.
                    while(aux-- > 0)
                        pixelBuffer[bit++] = v;
                }
            }
        }
        else if(packMode == 5632) /* 4bit */
        {
            // Two pixels per byte, high nibble first; an odd pixel count writes one extra pixel
            // past w.
            while(w > bit)
            {
                pixelBuffer[bit++] = palette[(rawPixels[count] >> 4) & 15];
                pixelBuffer[bit++] = palette[rawPixels[count] & 15];

                count++;
            }
        }
        else if(packMode == 1024) /* 2bit */
        {
            // Four pixels per byte, high bits first, so output is rounded up to a multiple of
            // four.
            while(w > bit)
            {
                pixelBuffer[bit++] = palette[(rawPixels[count] >> 6) & 3];
                pixelBuffer[bit++] = palette[(rawPixels[count] >> 4) & 3];
                pixelBuffer[bit++] = palette[(rawPixels[count] >> 2) & 3];
                pixelBuffer[bit++] = palette[rawPixels[count] & 3];

                count++;
            }
        }
        else if(packMode == 512) /* 1bit */
        {
            // Eight pixels per byte, most significant bit first.
            while(w > bit)
            {
                pixelBuffer[bit++] = palette[(rawPixels[count] >> 7) & 1];
                pixelBuffer[bit++] = palette[(rawPixels[count] >> 6) & 1];
                pixelBuffer[bit++] = palette[(rawPixels[count] >> 5) & 1];
                pixelBuffer[bit++] = palette[(rawPixels[count] >> 4) & 1];

                pixelBuffer[bit++] = palette[(rawPixels[count] >> 3) & 1];
                pixelBuffer[bit++] = palette[(rawPixels[count] >> 2) & 1];
                pixelBuffer[bit++] = palette[(rawPixels[count] >> 1) & 1];
                pixelBuffer[bit++] = palette[rawPixels[count] & 1];

                count++;
            }
        }
        else if(packMode == 22018) /* raw8bit */
        {
            while(w > bit)
            {
                pixelBuffer[bit++] = palette[rawPixels[count++] & 255];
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
     * Reserves imageCount * frameCount keys in the slot after those of earlier sprites, and points
     * this sheet at that slot.
     */
    final void setCacheBase(int slot)
    {
        // reserve cache entries for every palette set and frame.
        cacheBase = cacheSizes[slot];
        cacheSizes[slot] += imageCount * frameCount;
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

        int i = 0, j = 0;
        i = textStart;
        if(i < 0)
            i = 0;

        int k = textEnd;
        if(k <= 0)
            k = text.length();

        for(int x = i; x < k; x++)
        {
            char letter = 0;
            if((letter = text.charAt(x)) == ' ')
            {
                j += glyphMetrics[130] & 255;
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
                            i = text.charAt(++x);
                        }
                    else
                    {
                        // color is useless here :P
                        x++;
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

                j += glyphMetrics[(i << 2) + 2] & 255;
            }
            else {
                // Line break: '\n' and '/' both end a line.
                if(j > textMaxWidth)
                    textMaxWidth = j;

                j = 0;
                textHeight += 0 + (glyphMetrics[131] & 255) + 2;
            }
        }

        if(j > textMaxWidth)
            textMaxWidth = j;
    }

    /**
     * Draws text with glyphs as sequences. Alignment bits 8 and 1 shift x right or centre, 32 and
     * 2 shift y bottom or middle, and require a measure first.
     */
    final void drawText(Graphics g, String text, int x, int y, int base)
    {
        // alignment needs the text size.
        if((base & 43) != 0)
        {
            measureText(text);
            if((base & 8) != 0)
                x -= textMaxWidth;
            else if((base & 1) != 0)
                    x -= textMaxWidth >> 1;

            if((base & 32) != 0)
                y -= textHeight;
            else if((base & 2) != 0)
                    y -= textHeight >> 1;
        }

        // pen position.
        int _x = x, _y = y;
        int tempFrame = currentFrame;
        int i = 0, k = 0;

        i = textStart;
        if(i < 0)
            i = 0;

        k = textEnd;
        if(k <= 0)
            k = text.length();

        for(int j = i; j < k; j++)
        {
            char letter = 0;
            if((letter = text.charAt(j)) == ' ')
            {
                _x += glyphMetrics[130] & 255;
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
                        // value below imageCount selects that set.
                        if((i = text.charAt(j) & 255) == 255)
                            // use the original color.
                            currentFrame = tempFrame;
                        else if(i < imageCount)
                            // apply color.
                            currentFrame = i;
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

                drawSequence(g, i, _x, _y, 0);
                // byte values are unsigned.
                _x += glyphMetrics[(i << 2) + 2] & 255;

                lastTextY = _y;
            }
            else {
                _x = x;
                // Each line advances by the line step plus 2, as measureText counts it.
                _y += 0 + (glyphMetrics[131] & 255) + 2;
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
        if((align & 32) != 0)
            y -= textHeight;
        else
        if((align & 2) != 0)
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
