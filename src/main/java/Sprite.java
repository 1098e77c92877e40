/*
 * Loads sprite graphics and draws them through MIDP Graphics, with every drawing helper able to
 * rotate output when orientation is 1 or 2. A ".spr" file is split into tagged chunks whose
 * offsets and record widths land in sections and strides. Each frame is a list of sub-frames, and
 * each sub-frame is a rectangle cut from one of several sheet images. Palette variants come from
 * copying a PNG and rewriting its PLTE chunk and CRC once per palette, which gives the rows of
 * sheets. A sprite comes from one of the load methods, is drawn with paintFrame or
 * createFrameTexture, and release drops its references.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    /**
     * Chunk tags looked up in order, so index i fills sections[i] and strides[i]. Indices 3 to 6
     * end in 'b', and each may instead appear with 's' as its second letter, which marks 4-byte
     * records in place of 2-byte ones.
     */
    private static final char[][] TAG_KEYS = {
        {'H', 'D'}, {'F', 'R'}, {'F', 'M'}, {'F', 'b'}, {'S', 'b'},
        {'D', 'b'}, {'O', 'b'}, {'f', 'H'}, {'f', 'A'}, {'f', 'U'},
    };
    /**
     * One buffer is shared by every load, so a path built in it holds only until the next
     * initSprite or loadImages call rewrites it.
     */
    private static StringBuffer pathBuffer = new StringBuffer(32);
    /**
     * Indexed [palette row][column], sized rowCount by columns in loadImages; a plain image sits
     * at [0][0].
     */
    public Image[][] sheets = null;
    /**
     * Raw bytes of the loaded ".spr" or ".rff" file; for a plain image this stays null, and that
     * is how the drawing code tells the two apart.
     */
    private byte[] data = null;
    /**
     * For each frame, the index of its first record in the sub-frame tables; duplicate frames
     * share their original's value.
     */
    private short[] frameIndex = null;
    /**
     * Data offset of each tagged chunk, or -1 when the tag is missing; the "> 0" tests in this
     * class therefore treat -1 as absent.
     */
    private int[] sections = null;
    /**
     * Bytes per record in the matching chunk, 2 or 4, as chosen in initSprite.
     */
    private byte[] strides = null;
    /**
     * Per-frame widths, built only when chunk 7 exists; otherwise getFrameWidth measures every
     * call.
     */
    private short[] widthCache = null;
    /**
     * Number of sheet images per palette row, read from byte 4 of the header chunk for ".spr"
     * files.
     */
    private int columns = 0;
    private int frameCount = 0;
    private int rowCount = 0;
    /**
     * Set only for "font.png" and "fft.png" paths; when non-null, getFrameCount reports 1 and
     * painting uses the plain-image path.
     */
    private Object texture = null;
    /**
     * Width and height of the image last read by loadPixels, packed as width in the low 12 bits
     * and height above them.
     */
    public static int lastPacked;
    /**
     * 0 draws as given; 1 and 2 make the static helpers map logical coordinates to two opposite
     * rotations.
     */
    public static int orientation = 0;

    public Sprite() {}

    /**
     * Clears each row before dropping the outer array, using rowCount and columns, so both must
     * still match the array when this runs.
     */
    public final void release() {
        if (sheets != null) {
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < columns; j++) {
                    sheets[i][j] = null;
                }
                sheets[i] = null;
            }
        }
        sheets = null;
        data = null;
        frameIndex = null;
        sections = null;
        strides = null;
        widthCache = null;
        texture = null;
    }

    /**
     * Returns null when parsing or any image load fails, so callers must check the result.
     */
    public static Sprite load(String path) {
        Sprite sprite = new Sprite();
        if (!initSprite(path, sprite, null, 0, 0, 0, false)) {
            sprite = null;
        }
        return sprite;
    }

    /**
     * With a non-null pal, the sprite gets nPalettes rows, each drawn with colours taken from pal
     * starting at palStart.
     */
    public static Sprite load(String base, byte[] pal, int palStart, int nColors, int nPalettes, boolean strideInHeader) {
        Sprite sprite = new Sprite();
        if (!initSprite(base, sprite, pal, palStart, nColors, nPalettes, strideInHeader)) {
            sprite = null;
        }
        return sprite;
    }

    /**
     * Builds a one-frame sprite straight from PNG bytes; loadImages takes those bytes as the image
     * and reads its length from the resource size of base.
     */
    public static Sprite load(String base, byte[] pngData, byte[] png, int palStart, int nColors, int nPalettes, boolean strideInHeader) {
        Sprite sprite = new Sprite();
        // No palette here, so there is always a single row.
        sprite.columns = 1;
        sprite.frameCount = 1;
        sprite.rowCount = 1;
        return !loadImages(base, sprite, pngData, null, 1, nColors, 1, false) ? null : sprite;
    }

    /**
     * Plain images and textures report one frame, which keeps getMaxExtent to a single pass.
     */
    public final int getFrameCount() {
        boolean b = data != null && texture == null;
        return b ? frameCount : 1;
    }

    /**
     * Width is the horizontal span covering all sub-frames: the leftmost offset to the farthest
     * right edge. For example, sub-frames at offset -3 with width 10 and at offset 4 with width 6
     * give minX -3 and maxX 10, so the width is 13. Returns -1 when the frame is out of range or
     * columns is 0.
     */
    public final int getFrameWidth(int frame) {
        int width = -1;
        if (frame >= 0 && frame <= frameCount && columns > 0) {
            boolean b = data != null && texture == null;
            if (b) {
                if (widthCache != null) {
                    width = widthCache[frame];
                } else {
                    int subFrameCount = data[sections[1] + frame] & 0x1F;
                    int sizePtr = sections[5] + frameIndex[frame] * strides[5];
                    int offPtr = sections[6] + frameIndex[frame] * strides[6];
                    int maxX = 0;
                    int minX = 0;
                    int offX = 0;
                    for (int i = 0; i < subFrameCount; i++) {
                        int sprW;
                        int sprOffX;
                        if (strides[5] == 4) {
                            // Bit 0 of each stored size picks the sheet image, so shifting right
                            // by one leaves the pixel size; the offset's high byte is not masked,
                            // which makes offsets signed 16-bit values.
                            sprW = ((data[sizePtr] & 255) | ((data[sizePtr + 1] & 255) << 8)) >> 1;
                            if (sections[6] > 0) {
                                offX = (data[offPtr] & 255) | (data[offPtr + 1] << 8);
                            }
                            sprOffX = offX;
                        } else {
                            // In 2-byte records the size is one unsigned byte, so at most 127
                            // pixels after the shift, and the offset is a signed byte.
                            sprW = (data[sizePtr] & 255) >> 1;
                            if (sections[6] > 0) {
                                offX = data[offPtr];
                            }
                            sprOffX = offX;
                        }
                        // The first sub-frame seeds both bounds, so a frame that lies wholly right
                        // of its origin still measures only its drawn span.
                        if ((i == 0) || (sprOffX < minX)) {
                            minX = sprOffX;
                        }
                        if ((i == 0) || (sprOffX + sprW > maxX)) {
                            maxX = sprOffX + sprW;
                        }
                        sizePtr += strides[5];
                        offPtr += strides[6];
                    }
                    width = maxX - minX;
                }
            } else {
                // A plain image has one frame whose size is the image's own size.
                width = sheets[0][0].getWidth();
            }
        }
        return width;
    }

    /**
     * Same bound tracking as getFrameWidth, but on the second half of each size and offset record,
     * and without a cache.
     */
    public final int getFrameHeight(int frame) {
        int height = -1;
        if (frame >= 0 && frame <= frameCount && columns > 0) {
            boolean b = data != null && texture == null;
            if (b) {
                int subFrameCount = data[sections[1] + frame] & 0x1F;
                int sizePtr = sections[5] + frameIndex[frame] * strides[5];
                int offPtr = sections[6] + frameIndex[frame] * strides[6];
                int maxY = 0;
                int minY = 0;
                int offY = 0;
                for (int i = 0; i < subFrameCount; i++) {
                    int sprH;
                    int sprOffY;
                    if (strides[5] == 4) {
                        sprH = ((data[sizePtr + 2] & 255) | ((data[sizePtr + 3] & 255) << 8)) >> 1;
                        if (sections[6] > 0) {
                            offY = (data[offPtr + 2] & 255) | (data[offPtr + 3] << 8);
                        }
                        sprOffY = offY;
                    } else {
                        sprH = (data[sizePtr + 1] & 255) >> 1;
                        if (sections[6] > 0) {
                            offY = data[offPtr + 1];
                        }
                        sprOffY = offY;
                    }
                    if ((i == 0) || (sprOffY < minY)) {
                        minY = sprOffY;
                    }
                    if ((i == 0) || (sprOffY + sprH > maxY)) {
                        maxY = sprOffY + sprH;
                    }
                    sizePtr += strides[5];
                    offPtr += strides[6];
                }
                height = maxY - minY;
            } else {
                height = sheets[0][0].getHeight();
            }
        }
        return height;
    }

    /**
     * Largest width, or height when sizeW is false, over all frames; 0 when no frame reports a
     * positive size.
     */
    public final int getMaxExtent(boolean sizeW) {
        int max = 0;
        int frameCount = getFrameCount();
        for (int f = 0; f < frameCount; f++) {
            int dim = sizeW ? getFrameWidth(f) : getFrameHeight(f);
            if (dim > max) {
                max = dim;
            }
        }
        return max;
    }

    /**
     * Draws one frame from one palette row. Out-of-range frame or palette values draw nothing for
     * a parsed sprite. Each sub-frame is cut from sheets[palette][sheet] and placed by its offset,
     * the frame shift, mirroring and the rotation mode.
     */
    public final void paintFrame(Graphics g, int x, int y, int frame, int palette, int anchor, int transform) {
        int drawTransform = transform;
        boolean b = data != null && texture == null;
        if (!b) {
            if (sheets != null && sheets[0] != null) {
                // Rotated orientations go through drawImage, which applies its own rotation, so
                // transform is not used there; otherwise anchor 20 is top-left in MIDP.
                if (orientation == 1 || orientation == 2) {
                    drawImage(g, sheets[0][0], x, y);
                } else if (transform == 0) {
                    g.drawImage(sheets[0][0], x, y, 20);
                } else {
                    g.drawRegion(sheets[0][0], 0, 0, sheets[0][0].getWidth(), sheets[0][0].getHeight(), transform, x, y, 20);
                }
            }
        } else if (frame >= 0 && frame < frameCount && palette >= 0 && palette < rowCount) {
            // Anchors shift the origin to the top-left before sub-frames are placed. For example,
            // HCENTER with a 13-pixel-wide frame at x 100 gives x 94.
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= getFrameWidth(frame) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= getFrameWidth(frame);
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= getFrameHeight(frame) >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= getFrameHeight(frame);
            }
            // The top bit of the frame header marks a mirrored frame
            boolean flipped = (data[sections[1] + frame] >> 7 & 1) == 1;
            if (flipped) {
                // When rotated, a mirrored frame combines the mirror with the rotation and uses 7
                // or 4 depending on Display.screenMode; otherwise plain rotation uses 5 or 6.
                drawTransform = (orientation != 0) ? ((Display.screenMode == 1) ? 7 : 4) : 2;
            } else if (orientation != 0) {
                drawTransform = (Display.screenMode == 1) ? 5 : 6;
            }
            // The low five bits of the frame header give the sub-frame count, from 0 to 31.
            int subFrameCount = data[sections[1] + frame] & 0x1F;
            int diffX = 0;
            int diffY = 0;
            // The optional shift chunk gives a per-frame adjustment subtracted from the sub-frame
            // offsets; it is indexed by frame, not by frameIndex.
            if (sections[3] > 0) {
                int shiftPtr = sections[3] + frame * strides[3];
                if (strides[3] == 4) {
                    diffX = (data[shiftPtr] & 255) | ((data[shiftPtr + 1] & 255) << 8);
                    diffY = (data[shiftPtr + 2] & 255) | ((data[shiftPtr + 3] & 255) << 8);
                } else {
                    diffX = data[shiftPtr] & 255;
                    diffY = data[shiftPtr + 1] & 255;
                }
            }
            int sx;
            int sy;
            int packedW;
            int packedH;
            int sheet;
            int tileW;
            int tileH;
            int rx;
            int ry;
            int absOffX = 0;
            int absOffY = 0;
            // Source, size and offset records are parallel tables, so the three pointers start at
            // the same record index and advance together.
            int frameBase = frameIndex[frame];
            int srcPtr = sections[4] + frameBase * strides[4];
            int sizePtr = sections[5] + frameBase * strides[5];
            int offsetPtr = sections[6] + frameBase * strides[6];
            // Source records decide the field width here, while getFrameWidth and getFrameHeight
            // go by the size records; the tables must agree for both to read the same data.
            if (strides[4] == 4) {
                int d = 0;
                while (d < subFrameCount) {
                    sx = (data[srcPtr] & 255) | ((data[srcPtr + 1] & 255) << 8);
                    sy = (data[srcPtr + 2] & 255) | ((data[srcPtr + 3] & 255) << 8);
                    packedW = (data[sizePtr] & 255) | ((data[sizePtr + 1] & 255) << 8);
                    packedH = (data[sizePtr + 2] & 255) | ((data[sizePtr + 3] & 255) << 8);
                    if (sections[6] > 0) {
                        // High bytes are unmasked, so offsets are signed; the shift values above
                        // are masked and so unsigned.
                        absOffX = (data[offsetPtr] & 255) | (data[offsetPtr + 1] << 8);
                        absOffY = (data[offsetPtr + 2] & 255) | (data[offsetPtr + 3] << 8);
                    }
                    // The low bits of the packed size select the source image
                    sheet = (packedW & 1) << 1 | (packedH & 1);
                    tileW = packedW >> 1;
                    tileH = packedH >> 1;
                    // A mirrored sub-frame is reflected about x. For example, x 100, tileW 10,
                    // absOffX 5 and diffX 0 give rx 85, where the unmirrored case gives 105; the
                    // vertical shift diffY is not applied to mirrored frames.
                    if (flipped) {
                        if (orientation != 0) {
                            if (Display.screenMode == 1) {
                                // Rotated placement uses the same mapping as setClipRect, with 240
                                // and 432 as fixed bounds, chosen by Display.screenMode rather
                                // than by orientation.
                                rx = 240 - (y + absOffY) - tileH;
                                ry = x - tileW - absOffX + diffX;
                            } else {
                                rx = y + absOffY;
                                ry = 432 - (x - tileW - absOffX + diffX) - tileW;
                            }
                        } else {
                            rx = x - tileW - absOffX + diffX;
                            ry = y + absOffY;
                        }
                    } else if (orientation != 0) {
                        if (Display.screenMode == 1) {
                            rx = 240 - (y + absOffY - diffY) - tileH;
                            ry = x + absOffX - diffX;
                        } else {
                            rx = y + absOffY - diffY;
                            ry = 432 - (x + absOffX - diffX) - tileW;
                        }
                    } else {
                        rx = x + absOffX - diffX;
                        ry = y + absOffY - diffY;
                    }
                    // For example, packedW 21 and packedH 10 pick sheet 2 and cut a 10 by 5 region
                    // at (sx, sy); 0x14 anchors the destination at its top-left corner.
                    g.drawRegion(sheets[palette][sheet], sx, sy, tileW, tileH, drawTransform, rx, ry, 0x14);
                    d++;
                    srcPtr += strides[4];
                    sizePtr += strides[5];
                    offsetPtr += strides[6];
                }
            }
            else {
                // Same placement as the 4-byte branch, but every field is one byte: source and
                // size are unsigned and offsets are signed bytes from -128 to 127.
                for (int i = 0; i < subFrameCount; i++) {
                    sx = data[srcPtr] & 255;
                    sy = data[srcPtr + 1] & 255;
                    packedW = data[sizePtr] & 255;
                    packedH = data[sizePtr + 1] & 255;
                    if (sections[6] > 0) {
                        absOffX = data[offsetPtr];
                        absOffY = data[offsetPtr + 1];
                    }
                    sheet = (packedW & 1) << 1 | (packedH & 1);
                    tileW = packedW >> 1;
                    tileH = packedH >> 1;
                    if (flipped) {
                        if (orientation != 0) {
                            if (Display.screenMode == 1) {
                                rx = 240 - (y + absOffY) - tileH;
                                ry = x - tileW - absOffX + diffX;
                            } else {
                                rx = y + absOffY;
                                ry = 432 - (x - tileW - absOffX + diffX) - tileW;
                            }
                        } else {
                            rx = x - tileW - absOffX + diffX;
                            ry = y + absOffY;
                        }
                    } else if (orientation != 0) {
                        if (Display.screenMode == 1) {
                            rx = 240 - (y + absOffY - diffY) - tileH;
                            ry = x + absOffX - diffX;
                        } else {
                            rx = y + absOffY - diffY;
                            ry = 432 - (x + absOffX - diffX) - tileW;
                        }
                    } else {
                        rx = x + absOffX - diffX;
                        ry = y + absOffY - diffY;
                    }
                    g.drawRegion(sheets[palette][sheet], sx, sy, tileW, tileH, drawTransform, rx, ry, 0x14);
                    srcPtr += strides[4];
                    sizePtr += strides[5];
                    offsetPtr += strides[6];
                }
            }
        }
    }

    public final Object createFrameTexture(int paletteRow) {
        // Here paletteRow selects an image row and must be below rowCount. The call returns null unless
        // the sprite was loaded as a texture.
        if (paletteRow >= 0 && paletteRow < rowCount && texture != null) {
            ScreenFader.bindSource(texture);
            ScreenFader.bindSource(sheets[paletteRow][0]);
            // 5 and 6 are the rotation codes drawImageRegion uses for orientations 1 and 2, chosen
            // here by Display.screenMode.
            if (orientation != 0) {
                if (Display.screenMode == 1) {
                    ScreenFader.setTransform(5);
                } else {
                    ScreenFader.setTransform(6);
                }
            } else {
                ScreenFader.setTransform(0);
            }
            return ScreenFader.getTexture();
        }
        return null;
    }

    // Chunks are a two-letter tag followed by a little-endian 16-bit size
    private static int findChunk(byte[] data, char key1, char key2) {
        // Scanning starts after the file's first four bytes. A match returns the offset just past
        // the 4-byte tag and size header, so a tag found at 4 yields 8; an unmatched tag falls
        // through to -1.
        int index = 4;
        while (index < data.length) {
            if (data[index] == (byte) key1 && data[index + 1] == (byte) key2) {
                return index + 4;
            }
            int chunkSize = (data[index + 2] & 255) | ((data[index + 3] & 255) << 8);
            index += chunkSize + 4;
        }
        return -1;
    }

    /**
     * Unsigned little-endian value from 0 to 65535 taken from the sprite's own data.
     */
    private static int readShort(Sprite sprite, int offset) {
        return (sprite.data[offset] & 255) | ((sprite.data[offset + 1] & 255) << 8);
    }

    /**
     * Fills the sprite's frame tables from a ".spr" file, or marks a single-frame image or
     * texture, then loads the sheet images. Returns false when the ".spr" bytes are missing or any
     * image fails to load.
     */
    private static boolean initSprite(String path, Sprite sprite, byte[] colors, int palStart, int nColors, int nPalettes, boolean strideInHeader) {
        boolean success = false;
        // These two names load their data from a sibling ".rff" file and become a texture sprite
        // rather than a sheet sprite.
        if (!path.endsWith("font.png") && !path.endsWith("fft.png")) {
            if (path.endsWith(".spr")) {
                sprite.data = ResourceLoader.loadBytes(path);
                if (sprite.data != null) {
                    success = true;
                    sprite.sections = new int[10];
                    sprite.strides = new byte[10];
                    for (int i = 0; i < 10; i++) {
                        sprite.sections[i] = findChunk(sprite.data, TAG_KEYS[i][0], TAG_KEYS[i][1]);
                        sprite.strides[i] = 2;
                        // Only tags ending in 'b' get the 's' fallback with 4-byte records; the
                        // others stay at stride 2 even when missing.
                        if (TAG_KEYS[i][1] == 'b' && sprite.sections[i] == -1) {
                            sprite.sections[i] = findChunk(sprite.data, TAG_KEYS[i][0], 's');
                            sprite.strides[i] = 4;
                        }
                    }
                    // Without a header chunk columns stays 0, which gives loadImages zero columns
                    // and makes the size queries return -1.
                    if (sprite.sections[0] > 0) {
                        sprite.columns = sprite.data[sprite.sections[0] + 4] & 255;
                    }
                }
                if (success) {
                    // The header chunk holds the frame count, then the duplicate count, then at
                    // byte 4 the column count.
                    int frameCount = readShort(sprite, sprite.sections[0]);
                    int dupCount = readShort(sprite, sprite.sections[0] + 2);
                    sprite.frameCount = frameCount;
                    sprite.frameIndex = new short[frameCount];
                    int nextSubFrame = 0;
                    int frameHdrPtr = sprite.sections[1];
                    int dupSrc = sprite.sections[2];
                    // Frames listed in the duplicate table get no sub-frame data of their own, so
                    // nextSubFrame only advances for original frames. The table is assumed sorted
                    // by duplicate id, since only its next entry is compared.
                    for (int i = 0; i < frameCount; i++) {
                        // A frame listed as a duplicate skips adding its count, but frameHdrPtr
                        // still advances, because frame headers exist for every frame.
                        if (dupCount > 0 && readShort(sprite, dupSrc) == i) {
                            dupSrc += 4;
                        } else {
                            sprite.frameIndex[i] = (short)nextSubFrame;
                            int subFrameCount = sprite.data[frameHdrPtr] & 31;
                            nextSubFrame += subFrameCount;
                        }
                        frameHdrPtr++;
                    }
                    // Duplicate frames share the sub-frame data of their original
                    int i = 0;
                    int dupPtr = sprite.sections[2];
                    while (i < dupCount) {
                        int dupId = readShort(sprite, dupPtr);
                        dupPtr += 2;
                        int origId = readShort(sprite, dupPtr);
                        // This pass must follow the first one so that the original's index is
                        // already set; duplicate entries are 4 bytes, the duplicate id and then
                        // the original id.
                        sprite.frameIndex[dupId] = sprite.frameIndex[origId];
                        dupPtr += 2;
                        i++;
                    }
                    // The cache is filled while widthCache is still null, so each getFrameWidth
                    // call measures from the data instead of reading an empty cache.
                    if (sprite.sections[7] > 0) {
                        short[] widthCache = new short[frameCount];
                        for (int k = 0; k < frameCount; k++) {
                            widthCache[k] = (short)sprite.getFrameWidth(k);
                        }
                        sprite.widthCache = widthCache;
                    }
                }
            } else {
                // Any other path is a single image with one frame and one column.
                sprite.columns = 1;
                sprite.frameCount = 1;
                success = true;
            }
        } else {
            // The last four characters of path are replaced, so "font.png" becomes "font.rff".
            pathBuffer.setLength(0);
            pathBuffer.append(path);
            pathBuffer.setLength(path.length() - 4);
            pathBuffer.append(".rff");
            sprite.data = ResourceLoader.loadBytes(pathBuffer.toString());
            sprite.texture = ScreenFader.createTexture(null, sprite.data);
            sprite.columns = 1;
            sprite.frameCount = 1;
            success = true;
        }
        // Without colours there is one row; with them, one row per palette.
        sprite.rowCount = 1;
        if (colors != null) {
            sprite.rowCount = nPalettes;
        }
        if (success) {
            return loadImages(path, sprite, null, colors, palStart, nColors, nPalettes, strideInHeader);
        }
        return success;
    }

    // Returns the offset of the PNG "PLTE" chunk data
    public static int findPaletteChunk(byte[] data, int size) {
        // Skips the 8-byte PNG signature, then walks chunks until one has type "PLTE", returning
        // the offset of its data.
        int index = 8;
        while (index < size) {
            if (data[index + 4] == 80 && data[index + 5] == 76 && data[index + 6] == 84 && data[index + 7] == 69) {
                return index + 8;
            }
            int chunkSize = ((data[index] & 255) << 24) | ((data[index + 1] & 255) << 16) | ((data[index + 2] & 255) << 8) | (data[index + 3] & 255);
            // Each chunk takes 4 length bytes, 4 type bytes, its data and a 4-byte CRC, so a
            // 13-byte chunk at 8 leads to the next one at 33.
            index += chunkSize + 8 + 4;
        }
        return -1;
    }

    // Recomputes the CRC-32 of the PNG chunk whose data starts at offset
    public static int writeCrc(byte[] data, int offset) {
        // Steps back to the type field, because the PNG CRC covers the type bytes and the data but
        // not the big-endian length read just before it.
        offset -= 4;
        int length = ((data[offset - 4] & 255) << 24);
        length |= (data[offset - 3] & 255) << 16;
        length |= (data[offset - 2] & 255) << 8;
        length |= data[offset - 1] & 255;
        length += 4;
        // Bitwise reflected CRC-32 as PNG uses it: start from all ones, process each byte through
        // eight shifts, then invert.
        int crc = 0xFFFFFFFF;
        for (int k = 0; k < length; k++) {
            int c = (crc ^ data[k + offset]) & 0xFF;
            for (int n = 8; n > 0; n--) {
                if ((c & 1) != 0) {
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crc = c ^ (crc >>> 8);
        }
        int finalCrc = crc ^ 0xFFFFFFFF;
        // The result is written big-endian right after the chunk data, replacing the old CRC.
        data[offset + length] = (byte)(finalCrc >>> 24);
        data[offset + length + 1] = (byte)(finalCrc >> 16);
        data[offset + length + 2] = (byte)(finalCrc >> 8);
        data[offset + length + 3] = (byte)finalCrc;
        return finalCrc;
    }

    /**
     * Fills sheets for every column, and for palette loads for every row. Plain loads read each
     * column's PNG; pngData loads use the given bytes; palette loads build one recoloured copy per
     * row. Any exception returns false, leaving the sheets loaded so far.
     */
    private static boolean loadImages(String path, Sprite sprite, byte[] pngData, byte[] colors, int palStart, int nColors, int nPalettes, boolean strideInHeader) {
        boolean success = true;
        int sheetDigitPos = 0;
        if (pngData == null) {
            pathBuffer.setLength(0);
            pathBuffer.append(path);
            pathBuffer.setLength(path.length() - 4);
            // Multi-column sprites use files named with "_" and a column digit; sheetDigitPos
            // marks that digit for the loop to rewrite.
            if (sprite.columns > 1) {
                pathBuffer.append("_0");
                sheetDigitPos = pathBuffer.length() - 1;
            }
            pathBuffer.append(".png");
        } else {
            pathBuffer.setLength(0);
            pathBuffer.append(path);
        }
        sprite.sheets = new Image[sprite.rowCount][sprite.columns];
        try {
            for (int col = 0; col < sprite.columns; col++) {
                if ((sprite.columns > 1) && (pngData == null)) {
                    // Sets the digit to '0' plus col, so column 1 reads "_1.png".
                    pathBuffer.setCharAt(sheetDigitPos, (char)(col + 48));
                }
                if ((colors == null) && (pngData == null)) {
                    sprite.sheets[0][col] = ResourceLoader.loadImage(pathBuffer.toString());
                } else if ((pngData != null) && (colors == null)) {
                    sprite.sheets[0][col] = Image.createImage(pngData, 0, ResourceLoader.resourceLength(path));
                } else {
                    int fileSize = ResourceLoader.resourceLength(pathBuffer.toString());
                    byte[] aFile = (pngData == null) ? ResourceLoader.loadBytes(pathBuffer.toString()) : pngData;
                    if (aFile != null) {
                        // With no PLTE chunk, paletteOffset is -1 and every row becomes an
                        // unchanged copy of the file.
                        int paletteOffset = findPaletteChunk(aFile, fileSize);
                        int bytesPerPal;
                        if (!strideInHeader) {
                            // Each palette holds nColors colours of three bytes. With strideInHeader,
                            // the palette stride is read from bytes 4 and 5 of the colour table
                            // instead. Colours start at offset palStart in the table.
                            bytesPerPal = nColors * 3;
                        } else {
                            // With strideInHeader, bytes 4 and 5 of colors give the little-endian
                            // distance between palettes, which may exceed the nColors * 3 bytes
                            // copied.
                            bytesPerPal = (colors[4] & 255) | ((colors[5] & 255) << 8);
                        }
                        int colorOffset = palStart;
                        // One image per palette, each with its PLTE chunk replaced
                        for (int row = 0; row < nPalettes; row++) {
                            // Each row gets its own copy, so rewriting one palette leaves aFile
                            // intact for the next row.
                            byte[] pngBytes = new byte[aFile.length];
                            System.arraycopy(aFile, 0, pngBytes, 0, aFile.length);
                            if (paletteOffset > 0) {
                                for (int i = 0; i < nColors * 3; i++) {
                                    pngBytes[paletteOffset + i] = colors[colorOffset + i];
                                }
                                writeCrc(pngBytes, paletteOffset);
                            }
                            sprite.sheets[row][col] = Image.createImage(pngBytes, 0, fileSize);
                            sprite.sheets[row][col].getWidth();
                            // Moves to the next palette; with nColors 16 and no header stride,
                            // each row starts 48 bytes after the previous one.
                            colorOffset += bytesPerPal;
                        }
                    }
                }
            }
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Decodes an image into ARGB pixels and returns them in the rotation chosen by
     * Display.screenMode. For example, a 100 by 50 image sets lastPacked to 100 | (50 << 12),
     * which is 204900.
     */
    public static int[] loadPixels(String path, boolean isResource) {
        byte[] fileData = ResourceLoader.loadBytes(path);
        Image image = Image.createImage(fileData, 0, ResourceLoader.resourceLength(path));
        int w = image.getWidth();
        int h = image.getHeight();
        lastPacked = w | (h << 12);
        int[] bitmap = new int[w * h];
        image.getRGB(bitmap, 0, w, 0, 0, w, h);
        return rotatePixels(bitmap, w, h, true);
    }

    /**
     * Mode 1 turns the bitmap a quarter turn clockwise and mode 2 a quarter turn anticlockwise,
     * giving a buffer h wide and w tall; other modes return the input array itself. For example,
     * with w 3 and h 2 in mode 1, pixel (0,0) lands at index 1.
     */
    public static int[] rotatePixels(int[] bitmap, int width, int height, boolean useDisplay) {
        int w = width;
        int h = height;
        int orient = orientation;
        if (useDisplay) {
            orient = Display.screenMode;
        }
        if (orient == 1 || orient == 2) {
            int[] rotated = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int pixel = bitmap[y * w + x];
                    if (orient == 1) {
                        int newX = h - 1 - y;
                        int newY = x;
                        rotated[h * newY + newX] = pixel;
                    } else {
                        int newX = y;
                        int newY = w - 1 - x;
                        rotated[h * newY + newX] = pixel;
                    }
                }
            }
            return rotated;
        }
        return bitmap;
    }

    /**
     * Applies the same logical-to-physical mapping as paintFrame: for orientation 1, a clip at x
     * 10, y 20, 30 wide and 5 high becomes (215, 10, 5, 30).
     */
    public static void setClipRect(Graphics g, int x, int y, int width, int height) {
        if (orientation == 1 || orientation == 2) {
            if (orientation == 1) {
                g.setClip(240 - y - height, x, height, width);
            } else {
                g.setClip(y, 432 - x - width, height, width);
            }
        } else {
            g.setClip(x, y, width, height);
        }
    }

    /**
     * In rotated orientations the bitmap must already be rotated, as rotatePixels makes it, so
     * each scan line is height pixels long.
     */
    public static void drawPixels(Graphics g, int[] bitmap, int x, int y, int width, int height, boolean usePixelFormat) {
        if (orientation == 1 || orientation == 2) {
            if (orientation == 1) {
                g.drawRGB(bitmap, 0, height, 240 - y - height, x, height, width, true);
            } else {
                g.drawRGB(bitmap, 0, height, y, 432 - x - width, height, width, true);
            }
        } else {
            g.drawRGB(bitmap, 0, width, x, y, width, height, true);
        }
    }

    /**
     * Rotated orientations draw the whole image through drawImageRegion; otherwise the image is
     * drawn anchored top-left.
     */
    public static void drawImage(Graphics g, Image image, int x, int y) {
        if (orientation == 1 || orientation == 2) {
            drawImageRegion(g, image, x, y, image.getWidth(), image.getHeight(), 0, 0, 0);
        } else {
            g.drawImage(image, x, y, 20);
        }
    }

    /**
     * Draws nothing when the source region goes past the image's right or bottom edge. In rotated
     * orientations the destination maps as in setClipRect, with transform 5 for orientation 1 and
     * 6 for orientation 2.
     */
    public static void drawImageRegion(Graphics g, Image image, int x, int y, int width, int height, int srcX, int srcY, int reserved) {
        if (srcX + width <= image.getWidth() && srcY + height <= image.getHeight()) {
            if (orientation == 1 || orientation == 2) {
                if (orientation == 1) {
                    g.drawRegion(image, srcX, srcY, width, height, 5, 240 - y - height, x, 0x14);
                } else {
                    g.drawRegion(image, srcX, srcY, width, height, 6, y, 432 - x - width, 0x14);
                }
            } else {
                g.drawRegion(image, srcX, srcY, width, height, 0, x, y, 0x14);
            }
        }
    }

    public static int getClipTop(Graphics g) {
        if (orientation == 1 || orientation == 2) {
            if (orientation == 1) {
                // For orientation 1, the clip's logical top is measured back from 240 along the
                // rotated x axis, as setClipRect places it.
                return 240 - g.getClipX() - g.getClipWidth();
            }
            // For orientation 2, setClipRect stores the logical y as the physical x, so it reads
            // straight back.
            return g.getClipX();
        }
        return g.getClipY();
    }

    /**
     * Fills a logical rectangle, swapping width and height and mapping its corner as setClipRect
     * does when rotated.
     */
    public static void fillRectOriented(Graphics g, int x, int y, int width, int height) {
        if (orientation == 1 || orientation == 2) {
            if (orientation == 1) {
                g.fillRect(240 - y - height, x, height, width);
            } else {
                g.fillRect(y, 432 - x - width, height, width);
            }
        } else {
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Outlines a logical rectangle with the same corner and size mapping as fillRectOriented.
     */
    public static void drawRectOriented(Graphics g, int x, int y, int width, int height) {
        if (orientation == 1 || orientation == 2) {
            if (orientation == 1) {
                g.drawRect(240 - y - height, x, height, width);
            } else {
                g.drawRect(y, 432 - x - width, height, width);
            }
        } else {
            g.drawRect(x, y, width, height);
        }
    }
}
