import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {

    /**
     * Format flags read from the sheet header.
     * <pre>
     *   0x1       — frame sizes present
     *   0x2       — frame origins present
     *   0x100     — tile records and elements present
     *   0x400     — 6-byte tile records with 16-bit offsets (otherwise 4 bytes)
     *   0x800     — 8-bit tile counts per element (otherwise 16-bit)
     *   0x1000    — no stored element bounds (they are computed)
     *   0x2000    — stored layer-1 bounds present
     *   0x8000    — packed per-element layer bounds present
     *   0x10000   — animation sequences present
     *   0x80000   — 8-bit sequence frame ids (otherwise 16-bit)
     *   0x1000000 — palettes and pixel data present
     * </pre>
     */
    public int flags;

    /** Shared pixel buffer used for decoding and flipping frames. */
    static int[] pixelBuffer = new int[6144];

    /** Number of frames */
    int frameCount;

    /** Per-frame X origin (only read when flag 0x2 is set) */
    byte[] frameOriginX;

    /** Per-frame Y origin (only read when flag 0x2 is set) */
    byte[] frameOriginY;

    /** Per-frame width */
    byte[] frameWidths;

    /** Per-frame height */
    byte[] frameHeights;

    /** Number of elements (groups of tile records). */
    int elementCount;

    /** Per-element tile count (8-bit) — used when flag 0x800 is set */
    byte[] tileCounts;

    /** Per-element number of extra bounds layers (flag 0x8000); released after unpacking */
    byte[] layerCounts;

    /** Per-element tile count (16-bit) — used when flag 0x800 is not set */
    short[] tileCountsWide;

    /** Per-element index of the first tile record */
    short[] tileStarts;

    /** Packed per-element layer bounds (flag 0x8000); released after unpacking */
    byte[] packedBounds;

    /** Per-element bounding box — 4 bytes each: x, y, width, height. */
    byte[] bounds;

    /** Layer-1 bounds — same 4-byte format, per element */
    byte[] layer1Data;

    /** Layer-3 bounds */
    byte[] layer3Data;

    /** Layer-2 bounds */
    byte[] layer2Data;

    /**
     * Bitmask of which bounds are present.
     * Bit 0 = layer 1, bit 1 = layer 2, bit 2 = layer 3, bit 3 = base bounds.
     */
    int layerMask;

    /** Number of tile records in tileData. */
    int tileDataCount;

    /** Tile records, 4 or 6 bytes each: frame index, x offset, y offset, flags. */
    byte[] tileData;

    /** Animation sequence data — 5 bytes per entry. */
    public byte[] sequenceData;

    /** Number of animation sequence entries. */
    public int sequenceCount;

    /** 8-bit frame ids per segment, used when flag 0x80000 is set. */
    public byte[] sequenceIds8;

    /** 16-bit frame ids per segment, used when flag 0x80000 is not set. */
    public short[] sequenceIds16;

    /** Per-segment 16-bit word read alongside the frame ids. */
    public short[] sequenceFlags;

    /** Number of palettes */
    public int paletteCount;

    /** Palette data — [palette][colorIndex] → ARGB32. */
    public int[][] palettes;

    /** Currently active palette index */
    public int currentPalette;

    /** Whether any palette colour is not fully opaque. */
    public boolean hasAlpha;

    /** Pixel encoding: 0x27F1 = RLE, 0x1600 = 4-bit, 0x0400 = 2-bit, 0x0200 = 1-bit */
    public short encoding;

    /** Raw encoded pixel data for all frames */
    public byte[] pixelIndexData;

    /** Per-frame offsets into pixelIndexData */
    public short[] pixelOffsets;

    /** Decoded frame images [palette][frame] */
    public Image[][] sourceImages;

    /** Horizontally flipped images [palette][frame]. */
    Image[][] flippedHImages;

    /** Vertically flipped images [palette][frame]. */
    Image[][] flippedVImages;

    /** Images flipped both ways (180-degree rotation) [palette][frame]. */
    Image[][] flippedHVImages;

    /** Rendering mode: 0 = images, 4 = images with half alpha (reset to 0 after loading),
     *  1/2 = cached pixel arrays drawn with drawRGB, 5 = cached pixel arrays, not drawn */
    public int renderMode = 0;

    /** Cached decoded pixels per frame for modes 1, 2 and 5 */
    public int[][] cachedPixels;

    /** Alpha level each frame's cached pixels were built with */
    public int[] cachedAlpha;

    /** Flip flags each frame's cached pixels were built with */
    public byte[] cachedFlags = null;

    /** Alpha level (0-255) applied to cached pixels. */
    public int alphaLevel;

    /** Extra spacing between text lines. */
    public int lineSpacing = 1;

    /** Extra spacing between characters. */
    public int charSpacing = 0;

    /** Character range to measure or draw; -1 means the whole string. */
    static int clipStart = -1;
    static int clipEnd = -1;

    public static int maxLineWidth;
    public static int totalHeight;
    /** Font for characters outside the sprite font. */
    static Font font;

    /** Height of a text line in the font. */
    public static int fontHeight;

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
    }

    /** Capacity of lineBreaks. */
    static int bufferSize;
    /** Number of wrapped lines */
    static int lineCount;
    /** End index of each wrapped line */
    static int[] lineBreaks;

    /**
     * Parse a sprite sheet from data starting at offset.
     */
    public SpriteSheet(byte[] data, int offset) {
        // The constructor never throws on bad input: parseData swallows any exception, so a short
        // or malformed buffer leaves a partly filled sheet whose later fields keep their defaults.
        parseData(data, offset);
    }

    static {
        SpriteSheet.bufferSize = 10;
        SpriteSheet.lineCount = 0;
        lineBreaks = new int[bufferSize];
    }

    private void parseData(final byte[] data, int offset) {
        try {
            {
                // Sheet magic (991)
                final short magic = (short) ((data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8);
                // A wrong magic leaves every field at its default, including flags 0, so later
                // calls see a sheet with no frames, elements or pixel data.
                if (magic != 991) {
                    return;
                }
                // Read header
                flags = (data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8 | (data[offset++] & 0xFF) << 16 | (data[offset++] & 0xFF) << 24;
                // Tracks the largest per-element layer count; unpackLayers uses it to decide which
                // layer arrays to allocate.
                byte maxLayerCount = 0;

                // Read per-frame metadata (origins and dimensions)
                if ((flags & 0x1) != 0x0) {
                    // Frame count is 16-bit little-endian, so at most 65535 frames; width and
                    // height arrays are sized by it even when some records are skipped.
                    frameCount = ((data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8);
                    if (frameCount > 0) {
                        frameWidths = new byte[frameCount];
                        frameHeights = new byte[frameCount];
                        if ((flags & 0x2) != 0x0) {
                            frameOriginX = new byte[frameCount];
                            frameOriginY = new byte[frameCount];
                        }

                        for (int i = 0; i < frameCount; ++i) {
                            // A first byte of 0xFF marks a skipped record; that frame keeps width
                            // and height 0, which drawFrame and loadFrames treat as nothing to
                            // draw.
                            if ((data[offset] & 0xFF) == 0xFF) {
                                // Entries marked 0xFF skip a 7-byte record.
                                offset += 6 + 1;
                            } else {
                                if ((flags & 0x2) != 0x0) {
                                    // Read frame origin
                                    frameOriginX[i] = data[offset++];
                                    frameOriginY[i] = data[offset++];
                                }
                                // Read frame dimensions
                                frameWidths[i] = data[offset++];
                                frameHeights[i] = data[offset++];
                            }
                        }
                    }
                }

                // Read tile records and elements
                if ((flags & 0x100) != 0x0) {
                    tileDataCount = ((data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8);
                    if (tileDataCount > 0) {
                        if ((flags & 0x400) != 0x0) {
                            // 6-byte records: frame index, 16-bit X, 16-bit Y, flags. For 10
                            // records the copy takes 60 bytes.
                            tileData = new byte[tileDataCount * 6];
                        } else {
                            // Standard format: 4 bytes per entry
                            tileData = new byte[tileDataCount << 2];
                        }
                        System.arraycopy(data, offset, tileData, 0, tileData.length);
                        offset += tileData.length;
                    }
                    // Packed layer bounds, split into separate layers by unpackLayers()
                    if ((flags & 0x8000) != 0x0) {
                        // The size counts 4-byte blocks, so a value of 3 copies 12 bytes. The cast
                        // to short makes sizes of 0x8000 and above negative, and the array
                        // allocation then fails.
                        final short packedBoundsSize = (short) ((data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8);
                        packedBounds = new byte[packedBoundsSize << 2];
                        System.arraycopy(data, offset, packedBounds, 0, packedBounds.length);
                        offset += packedBounds.length;
                    }

                    // Read element count (16-bit)
                    elementCount = ((data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8);
                    if (elementCount > 0) {
                        if ((flags & 0x8000) != 0x0) {
                            // layerCounts exists only with flag 0x8000, and it is filled in the
                            // same loop that reads the tile counts.
                            layerCounts = new byte[elementCount];
                        }

                        if ((flags & 0x800) != 0x0) {
                            // 8-bit tile counts
                            tileCounts = new byte[elementCount];
                            tileStarts = new short[elementCount];

                            for (int j = 0; j < elementCount; ++j) {
                                tileCounts[j] = data[offset++];
                                // tileStarts is a record index, not a byte offset; readers
                                // multiply it by 4 or 6. As a short, starts of 0x8000 and above
                                // turn negative.
                                tileStarts[j] = (short) ((data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8);
                                if ((flags & 0x8000) != 0x0) {
                                    layerCounts[j] = data[offset++];
                                    // Levels are signed bytes, so a stored value of 0x80 or above
                                    // is negative and never raises the maximum.
                                    if (layerCounts[j] > maxLayerCount) {
                                        maxLayerCount = layerCounts[j];
                                    }
                                }
                            }
                        } else {
                            tileCountsWide = new short[elementCount];
                            tileStarts = new short[elementCount];

                            for (int j = 0; j < elementCount; ++j) {
                                tileCountsWide[j] = (short) ((data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8);
                                tileStarts[j] = (short) ((data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8);
                                if ((flags & 0x8000) != 0x0) {
                                    layerCounts[j] = data[offset++];
                                    if (layerCounts[j] > maxLayerCount) {
                                        maxLayerCount = layerCounts[j];
                                    }
                                }
                            }
                        }
                        // Read stored bounds
                        if ((flags & 0x1000) == 0x0) {
                            // When flag 0x1000 is clear, the stored base bounds follow the element
                            // table at 4 bytes per element: x, y, width, height.
                            bounds = new byte[elementCount << 2];
                            System.arraycopy(data, offset, bounds, 0, bounds.length);
                            offset += bounds.length;
                        }
                        // Read layer-1 bounds
                        if ((flags & 0x2000) != 0x0) {
                            layer1Data = new byte[elementCount << 2];
                            System.arraycopy(data, offset, layer1Data, 0, layer1Data.length);
                            offset += layer1Data.length;
                        }
                    }
                }

                // Read animation sequences
                if ((flags & 0x10000) != 0x0) {
                    // Sequence entries are opaque 5-byte records copied as they are; for 4 entries
                    // the copy takes 20 bytes.
                    sequenceCount = (data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8;
                    if (sequenceCount > 0) {
                        sequenceData = new byte[sequenceCount * 5];
                        System.arraycopy(data, offset, sequenceData, 0, sequenceData.length);
                        offset += sequenceData.length;
                    }
                    // Read segment count, then a frame id and a flag word per segment.
                    final int segmentCount = (data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8;
                    if (segmentCount > 0) {
                        if ((flags & 0x80000) != 0x0) {
                            // 8-bit frame ID mode
                            sequenceIds8 = new byte[segmentCount];
                            sequenceFlags = new short[segmentCount];
                            for (int si = 0; si < segmentCount; ++si) {
                                sequenceIds8[si] = data[offset++];
                                sequenceFlags[si] = (short) ((data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8);
                            }
                        } else {
                            sequenceIds16 = new short[segmentCount];
                            sequenceFlags = new short[segmentCount];
                            for (int si = 0; si < segmentCount; ++si) {
                                sequenceIds16[si] = (short) ((data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8);
                                sequenceFlags[si] = (short) ((data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8);
                            }
                        }
                    }
                }

                // Build bounds and split packed layer bounds
                unpackLayers(maxLayerCount);

                // No frames: nothing more to read
                if (frameCount <= 0) return;

                // Read palette section
                if ((flags & 0x1000000) != 0x0) {
                    // paletteType is a sign-extended short, so a stored 0x8888 compares equal to
                    // the int 0xFFFF8888. Any other type leaves every palette entry 0.
                    final short paletteType = (short) ((data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8);
                    // paletteCount is the number of palettes (0 to 255); sourceImages and the flip
                    // arrays are sized by it.
                    paletteCount = (data[offset++] & 0xFF);
                    final int colorsPerPalette = (data[offset++] & 0xFF);

                    // Read palette data
                    palettes = new int[paletteCount][];
                    for (int p = 0; p < paletteCount; ++p) {
                        palettes[p] = new int[colorsPerPalette];

                        if (paletteType == 0xFFFF8888) {
                            // ARGB32 format, little-endian (4 bytes per color)
                            for (int c = 0; c < colorsPerPalette; ++c) {
                                final int b = (data[offset++] & 0xFF);
                                final int g = (data[offset++] & 0xFF);
                                final int r = (data[offset++] & 0xFF);
                                final int a = (data[offset++] & 0xFF);
                                final int argb = (a << 24 | r << 16 | g << 8 | b);
                                // A single colour that is not fully opaque sets hasAlpha for the
                                // whole sheet, so every image is then created with alpha.
                                if (argb >>> 24 != 0xFF) {
                                    hasAlpha = true;
                                }
                                palettes[p][c] = argb;
                            }
                        } else if (paletteType == 0x00005515) {
                            // ARGB1555 format (2 bytes per color)
                            for (int c = 0; c < colorsPerPalette; ++c) {
                                final int raw16 = (data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8;
                                int alpha = 0xFF000000;
                                // ARGB1555: the top bit set means opaque, otherwise the colour is
                                // fully transparent.
                                if ((raw16 & 0x8000) != 0x8000) {
                                    alpha = 0x00000000;
                                    hasAlpha = true;
                                }
                                // Each 5-bit channel is shifted to the top of its 8-bit byte; for
                                // example red 0x1F becomes 0xF8, and the low three bits stay 0.
                                final int r = (raw16 & 0x7C00) << 9;
                                final int g = (raw16 & 0x03E0) << 6;
                                final int b = (raw16 & 0x001F) << 3;
                                palettes[p][c] = (alpha | r | g | b);
                            }
                        }
                    }

                    // Read encoding mode
                    encoding = (short) ((data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8);

                    // Read pixel index data and offsets
                    if (frameCount > 0) {
                        pixelOffsets = new short[frameCount];
                        int dataLength = 0;

                        // First pass: compute total data length from the frame size headers
                        int scanPos = offset;
                        for (int i = 0; i < frameCount; ++i) {
                            // Frame header: 2 bytes data size
                            final int dataSize = (data[scanPos++] & 0xFF) | (data[scanPos++] & 0xFF) << 8;
                            // Offsets are stored as shorts and read back masked with 0xFFFF, so
                            // the pixel data of all frames must total at most 65535 bytes to keep
                            // offsets valid.
                            pixelOffsets[i] = (short) dataLength;
                            scanPos += dataSize;
                            dataLength += dataSize;
                        }

                        // Allocate and copy pixel data
                        pixelIndexData = new byte[dataLength];
                        for (int i = 0; i < frameCount; ++i) {
                            final int dataSize = (data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8;
                            // Each frame's data is copied to the position found in the first pass,
                            // which places the frames one after another without the 2-byte size
                            // headers.
                            System.arraycopy(data, offset, pixelIndexData, pixelOffsets[i] & 0xFFFF, dataSize);
                            offset += dataSize;
                        }
                    }
                }
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * Builds the base bounds when they are not stored and splits the packed
     * layer bounds into separate layer arrays.
     * Called at the end of parseData.
     *
     * @param maxLayerCount Highest layer count of any element
     */
    private void unpackLayers(int maxLayerCount) {
        // Stored base bounds are used when present; otherwise they are computed from the tile
        // records.
        if ((flags & 0x1000) == 0x0 && bounds != null) {
            layerMask |= 0x8;
        } else {
            buildBounds();
        }
        // Layer-1 bounds read directly from the stream are kept; packed bounds below replace them.
        if ((flags & 0x2000) != 0x0 && layer1Data != null) {
            layerMask |= 0x1;
        }

        // Each element with a non-zero layer count takes one 4-byte
        // block per layer from the packed data
        if ((flags & 0x8000) != 0x0 && packedBounds != null) {
            int packedPos = 0;
            // Layer arrays are sized for every element; elements with fewer levels keep zero
            // bounds in the higher layers.
            if (maxLayerCount > 0) {
                layerMask |= 0x1; // Bit 0 = layer 1
                layer1Data = new byte[elementCount << 2];
            }
            if (maxLayerCount > 1) {
                layerMask |= 0x2; // Bit 1 = layer 2
                layer2Data = new byte[elementCount << 2];
            }
            if (maxLayerCount > 2) {
                layerMask |= 0x4; // Bit 2 = layer 3
                layer3Data = new byte[elementCount << 2];
            }
            for (int i = 0; i < elementCount; ++i) {
                final byte layers = layerCounts[i];
                if (layers > 0) {
                    System.arraycopy(packedBounds, packedPos, layer1Data, i * 4, 4);
                    packedPos += 4;
                }
                if (layers > 1) {
                    System.arraycopy(packedBounds, packedPos, layer2Data, i * 4, 4);
                    packedPos += 4;
                }
                if (layers > 2) {
                    System.arraycopy(packedBounds, packedPos, layer3Data, i * 4, 4);
                    packedPos += 4;
                }
            }
            // Packed data no longer needed
            packedBounds = null;
            layerCounts = null;
        }
    }

    /**
     * Compute the base bounds of every element from its tile records.
     */
    private void buildBounds() {
        // With no elements, bounds stays null and bit 3 of layerMask stays clear.
        if (elementCount <= 0) return;
        bounds = new byte[elementCount << 2]; // 4 bytes per element
        for (int i = 0; i < elementCount; ++i) {
            final int boundsOffset = i << 2;
            final int[] rect = computeTileBounds(i);
            // rect[0] = minX, rect[1] = minY, rect[2] = width, rect[3] = height
            bounds[boundsOffset + 0] = (byte) rect[0]; // X offset (signed)
            bounds[boundsOffset + 1] = (byte) rect[1]; // Y offset (signed)
            bounds[boundsOffset + 2] = (byte) rect[2]; // Width
            bounds[boundsOffset + 3] = (byte) rect[3]; // Height
        }

        // Base bounds are now present
        layerMask |= 0x8;
    }

    /**
     * Compute the bounding rectangle of all tiles of an element, following
     * nested element references.
     * Returns {minX, minY, width, height}.
     */
    private int[] computeTileBounds(int element) {
        // An element with no tiles keeps the sentinels, and the differences below overflow into
        // meaningless width and height.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        final int tileCount = getTileCount(element);
        for (int t = 0; t < tileCount; ++t) {
            int tileRefPos;
            int flipFlags;

            if ((flags & 0x400) != 0x0) {
                // 6-byte records: flags at +5
                tileRefPos = (tileStarts[element] + t) * 6;
                flipFlags = tileData[tileRefPos + 5] & 255;
            } else {
                // 4-byte records: flags at +3
                tileRefPos = tileStarts[element] + t << 2;
                flipFlags = (tileData[tileRefPos + 3] & 255);
            }

            // The top two flag bits extend the index to 10 bits.
            final int entryIndex = ((tileData[tileRefPos + 0] & 255) | (flipFlags & 192) << 2);
            // Flag bit 4 marks a nested element; the recursion has no depth guard, so an element
            // that refers to itself would overflow the stack.
            if ((flipFlags & 16) != 0x0) {
                // Nested element: merge its bounds
                final int[] nestedRect = computeTileBounds(entryIndex);
                if (minX > nestedRect[0]) {
                    minX = nestedRect[0];
                }
                if (maxX < nestedRect[0] + nestedRect[2]) {
                    maxX = nestedRect[0] + nestedRect[2];
                }
                if (minY > nestedRect[1]) {
                    minY = nestedRect[1];
                }
                if (maxY < nestedRect[1] + nestedRect[3]) {
                    maxY = nestedRect[1] + nestedRect[3];
                }
            } else {
                // Frame tile: merge the frame's rectangle at its offset
                int offX;
                int offY;
                // 6-byte records hold 16-bit offsets, 4-byte records signed byte offsets
                if ((flags & 0x400) != 0x0) {
                    offX = signedShortLE(tileData[tileRefPos + 1], tileData[tileRefPos + 2]);
                    offY = signedShortLE(tileData[tileRefPos + 3], tileData[tileRefPos + 4]);
                } else {
                    offX = tileData[tileRefPos + 1];
                    offY = tileData[tileRefPos + 2];
                }
                // An extended index of 256 or more needs at least that many frames, or this read
                // throws.
                final int rawFrameWidth = frameWidths[entryIndex] & 0xFF;
                final int rawFrameHeight = frameHeights[entryIndex] & 0xFF;
                if (minX > offX) {
                    minX = offX;
                }
                if (maxX < offX + rawFrameWidth) {
                    maxX = offX + rawFrameWidth;
                }
                if (minY > offY) {
                    minY = offY;
                }
                if (maxY < offY + rawFrameHeight) {
                    maxY = offY + rawFrameHeight;
                }
            }
        }

        return new int[]{minX, minY, maxX - minX, maxY - minY};
    }

    /** Release the encoded pixel data. */
    public final void releasePixels() {
        pixelIndexData = null;
        pixelOffsets = null;
    }

    /**
     * Read a field of a tile record:
     *   0: frame index (unsigned byte)
     *   1: x offset
     *   2: y offset
     *   3: flags (unsigned byte in 6-byte records)
     */
    private int getTileField(final int tileIndex, final int field) {
        if ((flags & 0x400) != 0x0) {
            final int base = tileIndex * 6;
            switch (field) {
                case 0: // Frame index
                    return tileData[base] & 255;
                case 1: // X offset (16-bit)
                    // The low byte is masked and the high byte is signed, so the sum equals the
                    // signed 16-bit value that signedShortLE returns.
                    return (tileData[base + 1] & 255) + (tileData[base + 2] << 8);
                case 2: // Y offset (16-bit)
                    return (tileData[base + 3] & 255) + (tileData[base + 4] << 8);
                case 3: // Flags
                    return tileData[base + 5] & 255;
                default:
                    return 0;
            }
        }
        // Standard 4-byte records
        if (field == 0) {
            return tileData[(tileIndex << 2) + field] & 255; // Frame index
        }
        // In 4-byte records the offsets and flags come back as signed bytes, so a flag byte of
        // 0x80 or above is negative; the low flip bits are tested the same way either way.
        return tileData[(tileIndex << 2) + field]; // Offsets, flags
    }

    /** Pre-build the flipped images of every frame that a tile record draws flipped. */
    final void buildFlippedImages() {
        // sourceImages must already exist, so call this after loadFrames.
        if (frameCount == 0) return;
        if (sourceImages == null) return;
        // Allocate flip image arrays per palette.
        flippedHImages = new Image[paletteCount][];
        flippedVImages = new Image[paletteCount][];
        flippedHVImages = new Image[paletteCount][];
        for (int pi = 0; pi < paletteCount; pi++) {
            flippedHImages[pi] = new Image[frameCount];
            flippedVImages[pi] = new Image[frameCount];
            flippedHVImages[pi] = new Image[frameCount];
        }
        // Scan all tile records and build the flips they need.
        for (int e = 0; e < elementCount; e++) {
            for (int ti = 0; ti < getTileCount(e); ti++) {
                int realTi = tileStarts[e] + ti;
                // A nested tile names an element, not a frame, and needs no flipped image.
                if ((getTileField(realTi, 3) & 16) != 0) continue;
                // The same 10-bit index that drawTile draws.
                int frame = getTileField(realTi, 0) | (getTileField(realTi, 3) & 192) << 2;
                // Both flip bits together need a 180-degree image; it is tested before the single
                // flips so that an HV tile does not build an H image instead.
                if ((getTileField(realTi, 3) & 1) != 0 && (getTileField(realTi, 3) & 2) != 0) {
                    // HV flip — need 180° rotation
                    for (int pi = 0; pi < paletteCount; pi++) {
                        // Frames shared by several tiles are flipped only once per palette.
                        if (flippedHVImages[pi][frame] != null) continue;
                        if (sourceImages[pi][frame] == null) continue;
                        flippedHVImages[pi][frame] = rotate180(sourceImages[pi][frame]);
                    }
                } else if ((getTileField(realTi, 3) & 1) != 0) {
                    // H flip
                    for (int pi = 0; pi < paletteCount; pi++) {
                        if (flippedHImages[pi][frame] != null) continue;
                        if (sourceImages[pi][frame] == null) continue;
                        flippedHImages[pi][frame] = flipHorizontal(sourceImages[pi][frame]);
                    }
                } else if ((getTileField(realTi, 3) & 2) != 0) {
                    // V flip
                    for (int pi = 0; pi < paletteCount; pi++) {
                        if (flippedVImages[pi][frame] != null) continue;
                        if (sourceImages[pi][frame] == null) continue;
                        flippedVImages[pi][frame] = flipVertical(sourceImages[pi][frame]);
                    }
                }
            }
        }
    }

    private Image rotate180(Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        // Flipping goes through the shared 6144-int buffer, so frames larger than 6144 pixels, for
        // example 80x80, make getRGB throw.
        img.getRGB(pixelBuffer, 0, w, 0, 0, w, h);
        // HV flip = 180° rotation: reverse rows and columns
        reverseRows(w, h);
        reverseColumns(w, h);
        // The image is created from the buffer before any other flip reuses it, so the buffer
        // holds no lasting state.
        return Image.createRGBImage(pixelBuffer, w, h, true);
    }

    private Image flipHorizontal(Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        img.getRGB(pixelBuffer, 0, w, 0, 0, w, h);
        // Reversing the order within each row mirrors the image left to right.
        reverseRows(w, h);
        return Image.createRGBImage(pixelBuffer, w, h, true);
    }

    /** Reverse pixels within each row: swap pixel[x] with pixel[w-1-x] */
    private static void reverseRows(int w, int h) {
        int total = w * h;
        for (int start = 0; start < total; start += w) {
            // With an odd width the middle pixel stays in place.
            for (int col = 0, half = w / 2; col < half; col++) {
                int left = start + col;
                int right = start + w - 1 - col;
                int temp = pixelBuffer[left];
                pixelBuffer[left] = pixelBuffer[right];
                pixelBuffer[right] = temp;
            }
        }
    }

    private Image flipVertical(Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        img.getRGB(pixelBuffer, 0, w, 0, 0, w, h);
        // Reversing the row order mirrors the image top to bottom.
        reverseColumns(w, h);
        return Image.createRGBImage(pixelBuffer, w, h, true);
    }

    /** Reverse pixels within each column: swap pixel[(y)*w+x] with pixel[(h-y-1)*w+x] */
    private static void reverseColumns(int w, int h) {
        for (int col = 0; col < w; col++) {
            // With an odd height the middle row stays in place.
            for (int row = 0, half = h / 2; row < half; row++) {
                int top = row * w + col;
                int bot = (h - row - 1) * w + col;
                int temp = pixelBuffer[top];
                pixelBuffer[top] = pixelBuffer[bot];
                pixelBuffer[bot] = temp;
            }
        }
    }

    /** Decode a frame's pixel data into ARGB32 using the current palette. */
    private int[] decodePixels(int frameIdx) {
        // No pixel data loaded.
        if (pixelIndexData == null || pixelOffsets == null) {
            return null;
        }
        // Width and height come from the frame table, not from the pixel data, so the decoders
        // trust the stream to hold enough bytes.
        final int width = frameWidths[frameIdx] & 0xFF;
        final int height = frameHeights[frameIdx] & 0xFF;

        // Modes 1, 2 and 5 keep the result in cachedPixels, so they need their own array, rounded
        // up to 8 pixels because the packed decoders fill every pixel of their last byte;
        // otherwise the shared pixel buffer is used.
        final int[] pixels;
        if (this.renderMode == 1 || this.renderMode == 2 || this.renderMode == 5) {
            pixels = new int[(width * height + 7) & ~7];
        } else {
            pixels = SpriteSheet.pixelBuffer;
        }
        // Look up the active palette
        final int[] palette = palettes[currentPalette];
        // Reading palettes[currentPalette] throws before this test if the palettes array is null
        // or the index is out of range.
        if (palette == null) {
            return null;
        }

        final byte[] data = pixelIndexData;
        int srcPos = pixelOffsets[frameIdx] & 0xFFFF;
        int pixelPos = 0;
        final int totalPixels = width * height;

        if (encoding == 0x27F1) {
            // RLE decode.
            // Read byte: if < 0x80, single pixel with color index = byte.
            //            if >= 0x80, run-length = (byte - 0x80), next byte = color index.
            while (pixelPos < totalPixels) {
                final int control = (data[srcPos++] & 255);
                // A control below 128 is a single palette index, so only colours 0 to 127 can be
                // drawn this way. A run of 0x85 then 3 writes colour 3 five times.
                if (control < 128) {
                    pixels[pixelPos++] = palette[control];
                } else {
                    int runLength = control - 128;
                    final int color = palette[(data[srcPos++] & 255)];
                    // A run can go past totalPixels; the loop does not clamp it, so the last run
                    // has to end exactly on the frame size.
                    while (runLength-- > 0) {
                        pixels[pixelPos++] = color;
                    }
                }
            }
        } else if (encoding == 0x1600) {
            // 4 bits per pixel: upper nibble = first pixel, lower nibble = second.
            while (pixelPos < totalPixels) {
                pixels[pixelPos++] = palette[(data[srcPos] >> 4) & 15];
                pixels[pixelPos++] = palette[(data[srcPos] & 15)];
                srcPos++;
            }
        } else if (encoding == 0x0400) {
            // 2 bits per pixel: 4 pixels per byte (bits 6-7, 4-5, 2-3, 0-1).
            while (pixelPos < totalPixels) {
                pixels[pixelPos++] = palette[(data[srcPos] >> 6) & 3];
                pixels[pixelPos++] = palette[(data[srcPos] >> 4) & 3];
                pixels[pixelPos++] = palette[(data[srcPos] >> 2) & 3];
                pixels[pixelPos++] = palette[(data[srcPos] & 3)];
                srcPos++;
            }
        } else if (encoding == 0x0200) {
            // 1 bit per pixel: 8 pixels per byte (bits 7,6,5,4,3,2,1,0).
            while (pixelPos < totalPixels) {
                pixels[pixelPos++] = palette[(data[srcPos] >> 7) & 1];
                pixels[pixelPos++] = palette[(data[srcPos] >> 6) & 1];
                pixels[pixelPos++] = palette[(data[srcPos] >> 5) & 1];
                pixels[pixelPos++] = palette[(data[srcPos] >> 4) & 1];
                pixels[pixelPos++] = palette[(data[srcPos] >> 3) & 1];
                pixels[pixelPos++] = palette[(data[srcPos] >> 2) & 1];
                pixels[pixelPos++] = palette[(data[srcPos] >> 1) & 1];
                pixels[pixelPos++] = palette[(data[srcPos] & 1)];
                srcPos++;
            }
        }

        return pixels;
    }

    /**
     * Decode frames f1..f2 (-1 = last frame) with palette pi, or share the
     * images of palette mirrorPi when it is not negative.
     */
    public final void loadFrames(final int pi, final int f1, int f2, final int mirrorPi) {
        if (frameCount == 0) {
            return;
        }
        // f2 of -1 means up to the last frame; f1 is used as given.
        if (f2 == -1) {
            f2 = frameCount - 1;
        }
        // Allocate image arrays and pixel buffer
        if (sourceImages == null) {
            sourceImages = new Image[paletteCount][];
        }
        if (sourceImages[pi] == null) {
            sourceImages[pi] = new Image[frameCount];
        }
        if (pixelBuffer == null) {
            pixelBuffer = new int[6144];
        }

        if ((flags & 0x1000000) != 0x0) {
            // Sharing copies the image references from the mirror palette, which must already be
            // loaded for f1..f2, or its null row throws.
            if (mirrorPi >= 0) {
                // Share already-created images with another palette.
                for (int f = f1; f <= f2; f++) {
                    sourceImages[pi][f] = sourceImages[mirrorPi][f];
                }
            } else {
                // decodePixels uses the current palette
                final int savedPalette = currentPalette;
                // decodePixels reads currentPalette, so it is switched for the load and set back
                // afterwards.
                currentPalette = pi;
                for (int f = f1; f <= f2; f++) {
                    // Skip frames with no dimensions
                    final int w = frameWidths[f] & 0xFF;
                    final int h = frameHeights[f] & 0xFF;
                    if (w <= 0 || h <= 0) {
                        continue;
                    }
                    final int[] pixels = decodePixels(f);
                    if (pixels == null) {
                        continue;
                    }
                    if (renderMode == 0) {
                        // Mode 0: image
                        sourceImages[pi][f] = createImage(pixels, w, h, hasAlpha);

                    } else if (renderMode == 4) {
                        // Mode 4: image with every visible pixel at half alpha
                        final int pixelCount = w * h;
                        for (int i = 0; i < pixelCount; i++) {
                            if ((pixels[i] & 0xFF000000) != 0) {
                                // Only pixels with some alpha are changed; fully transparent ones
                                // stay transparent. 0xFF123456 becomes 0x80123456.
                                pixels[i] = pixels[i] & 0x00FFFFFF | 0x80000000;
                            }
                        }
                        sourceImages[pi][f] = createImage(pixels, w, h, true);
                    } else {
                        // Other modes: keep the decoded pixels
                        if (cachedPixels == null) {
                            // The cache is allocated on first use for all frames; cachedFlags 0
                            // and cachedAlpha 255 mean no flip and full alpha.
                            cachedPixels = new int[frameCount][];
                            this.cachedAlpha = new int[frameCount];
                            this.cachedFlags = new byte[frameCount];
                        }
                        cachedPixels[f] = pixels;
                        cachedAlpha[f] = 255;
                        cachedFlags[f] = 0;
                    }
                }
                // Mode 4 applies to one load only.
                if (renderMode == 4) {
                    // Mode 4 is reset after one load, so later loads go back to mode 0.
                    renderMode = 0;
                }
                currentPalette = savedPalette;
            }
        }
        // Requests a collection of the pixel arrays that the images replaced.
        System.gc();
    }

    /**
     * Get the frame id of an animation segment: 8-bit when flag 0x80000 is set,
     * 16-bit otherwise.
     */
    public final int getFrameIndex(final int seqIndex) {
        if ((flags & 0x80000) != 0x0) {
            // 8-bit ids give 0 to 255; 16-bit ids give 0 to 65535.
            return sequenceIds8[seqIndex] & 255;
        }
        return sequenceIds16[seqIndex] & 0xFFFF;
    }

    /** Get the tile count of an element: 8-bit when flag 0x800 is set, 16-bit otherwise. */
    private int getTileCount(final int element) {
        if ((flags & 0x800) != 0x0) {
            return this.tileCounts[element] & 255;
        }
        return tileCountsWide[element] & 0xFFFF;
    }

    /** Draw all tiles of an element at (tx, ty) with the given flip flags. */
    public final void drawTiles(final Graphics g, final int element, final int tx, final int ty, final int flipFlags, final int unusedA, final int unusedB) {
        final int tileCount = getTileCount(element);
        for (int t = 0; t < tileCount; ++t) {
            // The last two arguments are passed through unchanged.
            drawTile(g, element, t, tx, ty, flipFlags, unusedA, unusedB);
        }
    }

    /** Draw one tile record of an element: either a frame or, recursively, a nested element.
     *
     *  @param element    element index
     *  @param j          tile index within the element
     *  @param tx         base x position
     *  @param ty         base y position
     *  @param flipFlags  bit 0 = flip X, bit 1 = flip Y
     *  @param unusedA    passed on to nested elements
     *  @param unusedB    passed on to nested elements */
    private void drawTile(final Graphics g, final int element, final int j, final int tx, final int ty, final int flipFlags, final int unusedA, final int unusedB) {
        int posInData;
        int tileFlags;

        if ((flags & 0x400) != 0x0) {
            // 6 bytes per record
            posInData = (tileStarts[element] + j) * 6;
            tileFlags = (tileData[posInData + 5] & 255);
        } else {
            // 4 bytes per record
            posInData = tileStarts[element] + j << 2;
            tileFlags = tileData[posInData + 3] & 255;
        }
        // Same 10-bit index as in computeTileBounds: for nested tiles it is an element index,
        // otherwise a frame index.
        final int frameIdx = tileData[posInData + 0] & 255 | (tileFlags & 192) << 2;
        int xPos;
        int yPos;

        // Offsets are subtracted instead of added on a flipped axis.
        if ((flags & 0x400) != 0x0) {
            // 16-bit signed offsets
            if ((flipFlags & 1) != 0) {
                xPos = tx - signedShortLE(tileData[posInData + 1], tileData[posInData + 2]);
            } else {
                xPos = tx + signedShortLE(tileData[posInData + 1], tileData[posInData + 2]);
            }
            if ((flipFlags & 2) != 0) {
                yPos = ty - signedShortLE(tileData[posInData + 3], tileData[posInData + 4]);
            } else {
                yPos = ty + signedShortLE(tileData[posInData + 3], tileData[posInData + 4]);
            }
        } else {
            // Signed byte offsets
            if ((flipFlags & 1) != 0) {
                xPos = tx - (tileData[posInData + 1]); // X flip
            } else {
                xPos = tx + (tileData[posInData + 1]); // no X flip
            }
            if ((flipFlags & 2) != 0) {
                yPos = ty - (tileData[posInData + 2]); // Y flip
            } else {
                yPos = ty + (tileData[posInData + 2]); // no Y flip
            }
        }

        if ((tileFlags & 16) != 0x0) {
            // Nested element: draw it with the combined flip flags
            final int combined = flipFlags ^ tileFlags & 15;
            drawTiles(g, frameIdx, xPos, yPos, combined, unusedA, unusedB);
            return;
        } else {
            if ((flipFlags & 1) != 0) {
                // On a flipped axis the anchor becomes the frame's far edge, so the frame's size
                // is subtracted to get its top-left corner.
                xPos -= ((frameWidths[frameIdx]) & 255);
            }
            if ((flipFlags & 2) != 0) {
                yPos -= ((frameHeights[frameIdx]) & 255);
            }
        }

        // The frame flips are the caller's flips XOR the tile's own flips; two flips on an axis
        // cancel out.
        this.drawFrame(g, frameIdx, xPos, yPos, flipFlags ^ tileFlags & 15);
    }

    /**
     * Draw a frame at (x, y) with the current palette.
     * flipFlags: bit 0 = flip X, bit 1 = flip Y.
     */
    public final void drawFrame(final Graphics g, final int frameIdx, final int x, final int y, final int flipFlags) {
        final int fw = frameWidths[frameIdx] & 0xFF;
        final int fh = frameHeights[frameIdx] & 0xFF;
        // Frames with no width or height, such as skipped records, draw nothing.
        if (fw <= 0 || fh <= 0) {
            return;
        }
        // Only sheets with pixel data can be drawn.
        if ((flags & 0x1000000) != 0x0) {
            if (renderMode == 1 || renderMode == 2) {
                {
                    final byte transformIdx = (byte) (flipFlags & 3);
                    // The cache is rebuilt only when the flips or the alpha level have changed
                    // since it was built.
                    if (transformIdx != cachedFlags[frameIdx] || this.cachedAlpha[frameIdx] != this.alphaLevel) {
                        // Rebuild the cached pixels when flips or alpha changed
                        applyTransform(transformIdx, frameIdx, fw, fh);
                    }
                }
                // Drawn from the cache in modes 1 and 2.
                g.drawRGB(cachedPixels[frameIdx], 0, fw, x, y, fw, fh, true);
            } else if (renderMode == 5) {
                // Mode 5: draw nothing
                return;
            } else {
                Image textureImg = null;
                // A frame with no prebuilt image is decoded here on every draw and not stored.
                if (this.sourceImages != null && this.sourceImages[currentPalette] != null) {
                    textureImg = this.sourceImages[currentPalette][frameIdx];
                }
                // Decode the frame if it has no image
                if (textureImg == null) {
                    final int[] pixels = decodePixels(frameIdx);
                    if (pixels == null) {
                        return;
                    }
                    textureImg = Image.createRGBImage(pixels, fw, fh, this.hasAlpha);
                }
                // Flipped images are cached per palette and frame. The flip arrays come from
                // buildFlippedImages and must exist first.
                if ((flipFlags & 1) != 0 && (flipFlags & 2) != 0) {
                    // HV flip — 180° rotation
                    if (flippedHVImages[currentPalette][frameIdx] == null) {
                        flippedHVImages[currentPalette][frameIdx] = rotate180(textureImg);
                    }
                    g.drawImage(flippedHVImages[currentPalette][frameIdx], x, y, 0);
                } else if ((flipFlags & 1) != 0) {
                    // H flip
                    if (flippedHImages[currentPalette][frameIdx] == null) {
                        flippedHImages[currentPalette][frameIdx] = flipHorizontal(textureImg);
                    }
                    g.drawImage(flippedHImages[currentPalette][frameIdx], x, y, 0);
                } else if ((flipFlags & 2) != 0) {
                    // V flip
                    if (flippedVImages[currentPalette][frameIdx] == null) {
                        flippedVImages[currentPalette][frameIdx] = flipVertical(textureImg);
                    }
                    g.drawImage(flippedVImages[currentPalette][frameIdx], x, y, 0);
                } else {
                    // No flip — draw original
                    g.drawImage(textureImg, x, y, 0);
                }
            }
        }
    }

    /**
     * Little-endian signed 16-bit value from two bytes.
     */
    private static int signedShortLE(final byte lo, final byte hi) {
        // The cast to short gives the sign; for example lo 0xFE, hi 0xFF gives -2.
        return (short) ((lo & 0xFF) | (hi & 0xFF) << 8);
    }

    /** X offset of an element's base bounds. */
    private int getBoundX(final int element) {
        // x and y are signed bytes; width and height are unsigned.
        return bounds[element * 4 + 0];
    }

    /** Y offset of an element's base bounds. */
    private int getBoundY(final int element) {
        return bounds[element * 4 + 1];
    }

    /** Width of an element's base bounds. */
    public final int getBoundWidth(final int element) {
        return bounds[element * 4 + 2] & 255;
    }

    /** Height of an element's base bounds. */
    public final int getBoundHeight(final int element) {
        return bounds[element * 4 + 3] & 255;
    }

    /**
     * Get the bounding rectangle of an element from the requested layer.
     * Stores {x1, y1, x2, y2} into out.
     *
     * @param frameIndex element index
     * @param viewFlip   bit 0 = mirror on X
     * @param layer      3 = base bounds, 0 = layer 1, 2 = layer 2, 1 = layer 3
     * @param out        output array
     */
    public final void getFrameRect(final int frameIndex, final int viewFlip, final int layer, final int[] out) {
        byte[] layerBounds = null;
        final int layerOffset = frameIndex * 4;
        // The layer numbers do not follow the layer order: 0 is layer 1, 1 is layer 3, 2 is layer
        // 2, 3 is the base bounds. Any other value, or a layer that is absent, leaves layerBounds
        // null and the read throws.
        if (layer == 3) {
            // Base bounds
            layerBounds = bounds;
        } else if (layer == 0) {
            // First layer bounds
            layerBounds = layer1Data;
        } else if (layer == 2) {
            // Second layer bounds
            layerBounds = layer2Data;
        } else if (layer == 1) {
            // Third layer bounds
            layerBounds = layer3Data;
        }
        final byte x = layerBounds[layerOffset + 0];
        final byte y = layerBounds[layerOffset + 1];
        final int rawFrameWidth = layerBounds[layerOffset + 2] & 255;
        final int rawFrameHeight = layerBounds[layerOffset + 3] & 255;
        // Mirror on X, keeping x1 <= x2
        if ((viewFlip & 1) != 0) {
            // Mirroring x=-3, width 10 gives -(-3) = 3 and -(7) = -7; the swap then makes the
            // output x1 = -7, x2 = 3.
            out[0] = -x;
            out[2] = -(x + rawFrameWidth);
            if (out[0] > out[2]) {
                final int t = out[0];
                out[0] = out[2];
                out[2] = t;
            }
        } else {
            out[0] = x;
            out[2] = x + rawFrameWidth;
        }
        out[1] = y;
        out[3] = y + rawFrameHeight;
    }

    /** Create an image from decoded pixels */
    private static Image createImage(final int[] pixels, final int width, final int height, final boolean includesAlpha) {
        return Image.createRGBImage(pixels, width, height, includesAlpha);
    }

    /** Rebuild a frame's cached pixels for new flip flags and/or a new alpha level.
     *
     *  @param transformIdx new flip flags (bit 0 = X, bit 1 = Y)
     *  @param frameIdx     frame index
     *  @param fw           frame width
     *  @param fh           frame height
     */
    private void applyTransform(final byte transformIdx, final int frameIdx, final int fw, final int fh) {
        // Only the difference from the cached flips is applied, since the cache already holds the
        // frame flipped by cachedFlags.
        final byte diff = (byte) (transformIdx ^ cachedFlags[frameIdx]);
        int dstIdx = 0;
        int srcIdx = 0;
        final int[] src = cachedPixels[frameIdx];
        final int totalPixels = fw * fh;
        // Apply the flips that changed since the previous render, into the shared buffer.
        switch (diff & 3) {
            case 1:
                // X flip: reverse each row.
                for (int y = 0; y < fh; y++) {
                    // Each row is read from its end backwards; srcIdx starts one past the row's
                    // last pixel.
                    srcIdx = (y + 1) * fw;
                    for (int x = 0; x < fw; x++) {
                        pixelBuffer[dstIdx++] = src[--srcIdx];
                    }
                }
                break;
            case 2:
                // Y flip: reverse the row order.
                for (int y = 0; y < fh; y++) {
                    System.arraycopy(src, (fh - y - 1) * fw, pixelBuffer, dstIdx, fw);
                    dstIdx += fw;
                }
                break;
            case 3:
                // X+Y flip: reverse the whole array.
                srcIdx = totalPixels;
                for (int i = 0; i < totalPixels; i++) {
                    pixelBuffer[dstIdx++] = src[--srcIdx];
                }
                break;
        }

        // Apply the new alpha level; 0xFF00FF pixels are kept as they are.
        if (cachedAlpha[frameIdx] != this.alphaLevel) {
            cachedAlpha[frameIdx] = this.alphaLevel;
            final int[] frameData = ((diff & 3) == 0) ? src : pixelBuffer;
            // The alpha shifted into the top byte; for level 128 that is 0x80000000.
            final int alpha = this.alphaLevel << 24;

            for (int pi = 0; pi < totalPixels; ++pi) {
                if ((frameData[pi] & 0xFFFFFF) == 0xFF00FF) {
                    cachedPixels[frameIdx][pi] = 0xFF00FF;
                } else {
                    cachedPixels[frameIdx][pi] = (frameData[pi] & 0xFFFFFF | alpha);
                }
            }
        } else {
            // With no alpha change the buffer is copied back as is; when the flips did not change
            // either, the buffer was never filled here and its stale contents are copied.
            for (int pi = 0; pi < totalPixels; ++pi) {
                cachedPixels[frameIdx][pi] = pixelBuffer[pi];
            }
        }

        // Recording the new flips keeps the next difference relative to the cached state.
        cachedFlags[frameIdx] = transformIdx;
    }

    /**
     * Measure text.
     * Walks through the string char by char, accumulating widths.
     * Handles '|' for newlines; '^', '~' and '#' skip the character that follows.
     * Sets maxLineWidth and totalHeight.
     */
    final void measureText(String textStr) {
        maxLineWidth = 0;
        totalHeight = fontHeight;

        int currentWidth = 0;

        // Limit the measured range to clipStart/clipEnd
        int startIdx = (SpriteSheet.clipStart >= 0) ? SpriteSheet.clipStart : 0;
        // clipEnd is an exclusive end index; both clip values must lie within the string.
        int endIdx = (SpriteSheet.clipEnd >= 0) ? SpriteSheet.clipEnd : textStr.length();

        for (int i = startIdx; i < endIdx; i++) {
            char rawChar = textStr.charAt(i);
            // Only the low 12 bits select the glyph; rawChar above 127 still switches to the
            // system font below.
            char ch = (char) (textStr.charAt(i) & 0xFFF);
            int charSpriteIdx;

            if (ch == ' ') {
                charSpriteIdx = 0;
                // A space uses glyph 0's width plus its x offset, unlike other glyphs, which
                // subtract their own x offset.
                currentWidth += this.charSpacing + getBoundWidth(charSpriteIdx) + getBoundX(charSpriteIdx);
            } else if (ch == '|') {
                // Newline: reset X, advance Y
                if (currentWidth > maxLineWidth) {
                    maxLineWidth = currentWidth;
                }
                currentWidth = 0;
                totalHeight += this.lineSpacing + fontHeight;
            } else if (ch == '^' || ch == '~' || ch == '#') {
                // Color change code: skip next char (2-char sequence)
                i++;
            } else {
                // Map characters to sprite font glyph indices
                if (ch == '{') {
                    charSpriteIdx = 122;
                } else if (ch == 161) {
                    charSpriteIdx = 123;
                } else if (ch == ']') {
                    charSpriteIdx = 125;
                } else if (ch == '}') {
                    charSpriteIdx = 126;
                } else if (ch == '[') {
                    charSpriteIdx = 127;
                } else if (ch == 186) {
                    charSpriteIdx = 124;
                } else if (ch >= 191) {
                    // Characters from 191 on map to glyph ch - 100; 191 becomes 91.
                    charSpriteIdx = ch - 100;
                } else if (rawChar > 127) {
                    charSpriteIdx = 0;
                } else if (ch > 32) {
                    // Printable ASCII maps to glyph ch - 32, so 'A' (65) becomes glyph 33.
                    charSpriteIdx = ch - 32;
                } else {
                    charSpriteIdx = ch;
                }

                if (rawChar > 127) {
                    currentWidth += this.charSpacing + font.charWidth(rawChar);
                } else {
                    // Advance is the glyph width minus its own x offset plus glyph 0's offset;
                    // with width 6, x 1 and glyph 0's x 0 the cursor moves 5 plus charSpacing.
                    currentWidth += this.charSpacing + getBoundWidth(charSpriteIdx) - getBoundX(charSpriteIdx) + getBoundX(0);
                }
            }
        }

        if (currentWidth > maxLineWidth) {
            maxLineWidth = currentWidth;
        }
    }

    /** Compute text width: calls measureText then returns maxLineWidth. */
    final int getTextWidth(String text) {
        measureText(text);
        return maxLineWidth;
    }

    /**
     * Draw a string with alignment.
     * Text commands: '|' newline, '^' + digit sets the colour, '~' + digit sets
     * the colour and makes it the default, '#' skips a char and restores the default.
     * Alignment: Graphics.RIGHT or HCENTER, and Graphics.BOTTOM or VCENTER.
     */
    final void drawText(Graphics g, String text, int x, int y, int align) {
        // The y coordinate is shifted by glyph 0's top offset so that glyphs sit on the given
        // line.
        int baseY = y - getBoundY(0);

        // Shift the start for right/centre and bottom/centre alignment.
        if ((align & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0x0) {
            measureText(text);
            if ((align & Graphics.RIGHT) != 0x0) {
                x -= maxLineWidth;
            } else if ((align & Graphics.HCENTER) != 0x0) {
                x -= maxLineWidth >> 1;
            }
            if ((align & Graphics.BOTTOM) != 0x0) {
                baseY -= totalHeight;
            } else if ((align & Graphics.VCENTER) != 0x0) {
                baseY -= totalHeight >> 1;
            }
        }

        int cursorX = x;
        int cursorY = baseY;
        // Colour codes change currentPalette for the duration of the call; it is set back when the
        // call returns.
        int savedPalette = currentPalette; // Default colour, restored after drawing.

        // Restrict rendering to [clipStart, clipEnd)
        int startIdx = (SpriteSheet.clipStart >= 0) ? SpriteSheet.clipStart : 0;
        int endIdx = (SpriteSheet.clipEnd >= 0) ? SpriteSheet.clipEnd : text.length();

        g.setFont(SpriteSheet.font);

        for (int i = startIdx; i < endIdx; i++) {
            char rawToken = text.charAt(i);
            char ch = (char) (text.charAt(i) & 0xFFF);
            int charSpriteIdx;

            if (ch == ' ') {
                charSpriteIdx = 0;
                cursorX += this.charSpacing + getBoundWidth(charSpriteIdx) + getBoundX(charSpriteIdx);
            } else if (ch == '|') {
                // Newline: reset cursor X, advance cursor Y
                cursorX = x;
                cursorY += this.lineSpacing + fontHeight;
            } else if (ch == '#') {
                // Skip next char and return to the default colour
                i++;
                currentPalette = savedPalette;
            } else if (ch == '^') {
                // Colour from next digit
                i++;
                // The digit must follow directly; '^' as the last character makes charAt throw.
                // Only 0, 1 and 2 have their own colours, and other values fall to white.
                currentPalette = text.charAt(i) - '0';
            } else if (ch == '~') {
                // Colour from next digit, also made the default
                i++;
                currentPalette = text.charAt(i) - '0';
                savedPalette = currentPalette;
            } else {
                // Map characters to sprite font glyph indices
                if (ch == '{') {
                    charSpriteIdx = 122;
                } else if (ch == 161) {
                    charSpriteIdx = 123;
                } else if (ch == 186) {
                    charSpriteIdx = 124;
                } else if (ch == ']') {
                    charSpriteIdx = 125;
                } else if (ch == '}') {
                    charSpriteIdx = 126;
                } else if (ch == '[') {
                    charSpriteIdx = 127;
                } else if (ch >= 191) {
                    charSpriteIdx = ch - 100;
                } else if (rawToken > 127) {
                    charSpriteIdx = 0;
                } else if (ch > 32) {
                    charSpriteIdx = ch - 32;
                } else {
                    charSpriteIdx = ch;
                }
                // The colour is set before each glyph and is used only by system-font glyphs;
                // sprite glyphs keep their palette colours.
                switch (currentPalette) {
                    case 0:
                        g.setColor(0xF8F8F8);
                        break;
                    case 1:
                        g.setColor(0xF87000);
                        break;
                    case 2:
                        g.setColor(0x081840);
                        break;
                    default:
                        g.setColor(0xFFFFFF);
                        break;
                }

                // Characters outside the sprite font are drawn with the system font,
                // outlined for colours 0 and 1.
                if (rawToken > 127) {
                    // Colours 0 and 1 are drawn with a one-pixel dark outline from four offset
                    // copies before the glyph itself.
                    if (currentPalette == 0) {
                        g.setColor(0x081840);
                        g.drawChar(rawToken, cursorX - 1, cursorY, 0);
                        g.drawChar(rawToken, cursorX, cursorY - 1, 0);
                        g.drawChar(rawToken, cursorX + 1, cursorY, 0);
                        g.drawChar(rawToken, cursorX, cursorY + 1, 0);
                        g.setColor(0xF8F8F8);
                        g.drawChar(rawToken, cursorX, cursorY, 0);
                        cursorX += this.charSpacing + font.charWidth(rawToken);
                    } else if (currentPalette == 1) {
                        g.setColor(0x081840);
                        g.drawChar(rawToken, cursorX - 1, cursorY, 0);
                        g.drawChar(rawToken, cursorX, cursorY - 1, 0);
                        g.drawChar(rawToken, cursorX + 1, cursorY, 0);
                        g.drawChar(rawToken, cursorX, cursorY + 1, 0);
                        g.setColor(0xF87000);
                        g.drawChar(rawToken, cursorX, cursorY, 0);
                        cursorX += this.charSpacing + font.charWidth(rawToken);
                    } else {
                        g.drawChar(rawToken, cursorX, cursorY, 0);
                        cursorX += this.charSpacing + font.charWidth(rawToken);
                    }
                } else {
                    // Sprite glyphs are drawn 9 pixels lower, except '.' while Game.g[0] is
                    // neither 8 nor 7.
                    final int adjustedY = (rawToken == '.' && Game.g[0] != 8 && Game.g[0] != 7) ? cursorY : cursorY + 9;
                    drawTiles(g, charSpriteIdx, cursorX, adjustedY, 0, 0, 0);
                    cursorX += this.charSpacing + getBoundWidth(charSpriteIdx) - getBoundX(charSpriteIdx) + getBoundX(0);
                }
            }
        }
        // Restore the default colour
        currentPalette = savedPalette;
        // Clear the clip range
        SpriteSheet.clipStart = -1;
        SpriteSheet.clipEnd = -1;
    }

    /**
     * Wrap a string into lines: breaks at '|' and wherever the accumulated
     * width exceeds maxWidth. Stores line end indices in lineBreaks.
     */
    private void wrapText(String text, int maxWidth) {
        int lineWidth = 0;
        int i = 0;
        int len = text.length();
        lineCount = 0;
        // Each character ends at most one line, and the string's end ends the last.
        if (bufferSize <= len) {
            lineBreaks = new int[bufferSize = len + 1];
        }
        while (i < len) {
            int token = text.charAt(i) & 0xFFF;
            char ch = text.charAt(i);
            if (ch == ' ') {
                lineWidth += this.charSpacing + getBoundWidth(0) + getBoundX(0);
            } else if (token == '|') {
                // Newline: reset width, record break position
                lineWidth = 0;
                // A '|' ends the line at its own index; layoutText starts the next line one past
                // it.
                lineBreaks[lineCount++] = i;
            } else if (token == '^' || token == '~' || token == '#') {
                i++;
            } else {
                int charSpriteIdx;
                if (token == '{') {
                    charSpriteIdx = 122;
                } else if (token == 161) {
                    charSpriteIdx = 123;
                } else if (token == 186) {
                    charSpriteIdx = 124;
                } else if (token == ']') {
                    charSpriteIdx = 125;
                } else if (token == '}') {
                    charSpriteIdx = 126;
                } else if (token == '[') {
                    charSpriteIdx = 127;
                } else if (token >= 191) {
                    charSpriteIdx = token - 100;
                } else if (ch > 127) {
                    charSpriteIdx = 0;
                } else if (token > 32) {
                    charSpriteIdx = token - 32;
                } else {
                    charSpriteIdx = token;
                }
                final int before = lineWidth;
                if (ch > 127) {
                    lineWidth += this.charSpacing + font.charWidth(ch);
                } else {
                    lineWidth += this.charSpacing + getBoundWidth(charSpriteIdx) - getBoundX(charSpriteIdx) + getBoundX(0);
                }
                // Overflow breaks at the character that overflows, so it begins the next line.
                if (lineWidth > maxWidth) {
                    lineWidth -= before;
                    lineBreaks[lineCount++] = i;
                }
            }
            i++;
        }
        // The final entry is always the string length, so lineCount is at least 1.
        lineBreaks[lineCount++] = len;
    }

    /**
     * Wrap and draw a string: layoutText with width 240, all lines,
     * no character limit, mode 0, wrapping first.
     */
    final int drawWrappedText(Graphics g, String text, int cx, int top, int align) {
        // 240 is the wrap width in pixels.
        return layoutText(g, text, cx, top, 240, 0, 0, -1, align, 0, true);
    }

    /**
     * Sum the line break positions of lines [startBlock, startBlock + blockCount),
     * limited to lineCount.
     */
    static int sumLines(int startBlock, int blockCount) {
        int sum = 0;
        int end = startBlock + blockCount;
        if (end > lineCount) {
            end = lineCount;
        }
        for (int i = startBlock; i < end; i++) {
            // This adds the break indices themselves, not line lengths.
            sum += lineBreaks[i];
        }
        return sum;
    }

    /**
     * Lay out and draw wrapped text.
     * Modes: 0 = draw all lines, 2 = draw maxBlocks lines from startBlock,
     * 1/3 = only measure. lineLimit limits the number of characters drawn (-1 = none).
     * Returns the text height, or the line count for modes 2 and 3.
     */
    final int layoutText(Graphics g, String text, int cx, int top,
                         int pixelWidth, int startBlock, int maxBlocks,
                         int lineLimit, int align, int mode, boolean wrap) {
        int totalHeight = 0;

        if (wrap) {
            wrapText(text, pixelWidth);
        }

        int lineHeight = this.lineSpacing + fontHeight;

        if (mode == 2 || mode == 3) {
            // Height counts spacing only between lines, so 3 lines of 12 with spacing 1 give
            // 13*3-1 = 38.
            totalHeight = lineHeight * maxBlocks - this.lineSpacing;
        } else {
            totalHeight = lineHeight * lineCount - this.lineSpacing;
        }

        if (mode == 0 || mode == 2) {
            // Vertical alignment
            if ((align & Graphics.VCENTER) != 0x0) {
                top -= totalHeight >> 1;
            } else if ((align & Graphics.BOTTOM) != 0x0) {
                top -= totalHeight;
            }

            if (mode == 0) {
                startBlock = 0;
                maxBlocks = lineCount;
            }

            int lineStart = 0;
            int savedPalette = currentPalette;
            int charsRendered = 0;

            int endBlock = ((startBlock + maxBlocks) > lineCount) ? lineCount : (startBlock + maxBlocks);

            for (int lineIter = startBlock; lineIter < endBlock; lineIter++) {
                if (lineIter >= 0) {
                    // Character range of this line
                    // A line after a '|' starts one past it; after an overflow, at the character.
                    lineStart = (lineIter > 0) ? (lineBreaks[lineIter - 1] + ((text.charAt(lineBreaks[lineIter - 1]) & 0xFFF) == '|' ? 1 : 0)) : 0;
                    SpriteSheet.clipStart = lineStart;
                    SpriteSheet.clipEnd = lineBreaks[lineIter];
                    // Limit the total number of characters drawn to lineLimit
                    if (lineLimit != -1) {
                        // For a limit of 10 with 7 characters already drawn, this line is cut to 3
                        // characters.
                        if (charsRendered + SpriteSheet.clipEnd - lineStart > lineLimit) {
                            SpriteSheet.clipEnd = lineStart + (lineLimit - charsRendered);
                        }
                    }
                    charsRendered += SpriteSheet.clipEnd - lineStart;
                    int lineY = top + (lineIter - startBlock) * lineHeight;
                    // Vertical alignment is handled here, so only the horizontal bits are passed
                    // on, with TOP.
                    drawText(g, text, cx, lineY, align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) | Graphics.TOP);
                }
            }

            currentPalette = savedPalette;
            // drawText already clears the clip range; clearing it here also covers the case where
            // no line was drawn.
            SpriteSheet.clipStart = -1;
            SpriteSheet.clipEnd = -1;
        }
        if (mode == 2 || mode == 3) {
            return lineCount;
        }
        return totalHeight;
    }

}
