/*
 * Checks SpriteSheet's loading, decoding, drawing, flipping, rectangle, sequence and text jobs
 * against small sheets assembled byte by byte with Bytes. Each sheet starts with head, which
 * writes 991 and then a 32-bit flags word as two little-endian shorts. Drawing is checked by
 * rendering into a white Image and turning its pixels into a string of letters with drawn, one row
 * per bar-separated group. The font tests use the real sheet that Game loads, so the emulator must
 * be booted first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** SpriteSheet's jobs on small sheets built here, drawn with MicroEmulator's lcdui. */
public class SpriteSheetTest {

    /** Start the MIDlet for its device, then pause it so that its loop draws no text beside the tests. */
    @BeforeClass
    public static void boot() throws Exception {
        // lcdui Image and Graphics need the emulator's device, so the MIDlet is booted before any
        // test builds one.
        GameTest.boot();
        GloftHERO.instance.pauseApp();
        Thread.sleep(200);
    }

    /** A sheet's bytes, little-endian. */
    static final class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so b(-2) stores 0xFE and b(0x41)
         * stores 0x41.
         */
        Bytes b(int... v) {
            for (int x : v) out.write(x);
            return this;
        }

        Bytes b(Bytes more) {
            out.write(more.out.toByteArray(), 0, more.out.size());
            return this;
        }

        /**
         * Little-endian 16-bit: s(300) writes 0x2C then 0x01, and s(-3) writes 0xFD, 0xFF.
         */
        Bytes s(int... v) {
            for (int x : v) b(x, x >> 8);
            return this;
        }

        Bytes argb(int... v) {
            // Low byte first, using >>> for the top byte: 0xFF112233 becomes 33 22 11 FF.
            for (int x : v) b(x, x >> 8, x >> 16, x >>> 24);
            return this;
        }

        SpriteSheet sheet() {
            return new SpriteSheet(out.toByteArray(), 0);
        }
    }

    static Bytes head(int flags) {
        // flags 0x1001101 is written as s(0x1101) then s(0x0100).
        return new Bytes().s(991, flags, flags >>> 16);
    }

    static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF;

    /**
     * Two 2x2 RLE frames, "RG|B." and "R.|GB", and two palettes. Element 0 is frame 0;
     * element 1 is frame 1 flipped on X at (3, 0), then element 0 flipped on Y at (0, 4).
     */
    static SpriteSheet pixelSheet() {
        // Palette 0 maps indices 1, 2, 3 to R, G, B, and palette 1 maps them to B, R, G; index 0
        // is clear in both. Frame 0's bytes 1 2 3 0 therefore give "RG|B." in palette 0.
        return head(0x1001101).s(2).b(2, 2, 2, 2)
                .s(3).b(0, 0, 0, 0, 1, 3, 0, 1, 0, 0, 4, 0x12)
                .s(2).s(1, 0, 2, 1)
                .s(0x8888).b(2, 4).argb(0, R, G, B).argb(0, B, R, G)
                .s(0x27F1).s(4).b(1, 2, 3, 0).s(4).b(1, 0, 2, 3).sheet();
    }

    /** Stored bounds and layer 1, 4-byte tiles, 16-bit counts, sequences with 16-bit ids. */
    static SpriteSheet sheetA() {
        return head(0x12101).s(1).b(4, 3).s(1).b(0, 2, 1, 0).s(1).s(1, 0)
                .b(1, 2, 3, 4).b(5, 6, 7, 8).s(1).b(9, 8, 7, 6, 5).s(1).s(300, 7).sheet();
    }

    /** Computed and packed bounds, 6-byte tiles, 8-bit counts, sequences with 8-bit ids. */
    static SpriteSheet sheetB() {
        return head(0x99D01).s(1).b(4, 3).s(1).b(0).s(-3, 2).b(0)
                .s(3).b(1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3).s(1).b(1).s(0).b(3)
                .s(0).s(1).b(200).s(5).sheet();
    }

    /**
     * The rows of a white w x h image after draw, a letter a pixel: R G B, W O N for the text
     * colours, and . for white, or black where MicroEmulator's drawRGB wrote a clear pixel unblended.
     */
    static String drawn(int w, int h, Consumer<Graphics> draw) {
        Image img = Image.createImage(w, h);
        draw.accept(img.getGraphics());
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        int[] colours = {0xFFFFFF, R, G, B, 0xF8F8F8, 0xF87000, 0x081840};
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < px.length; i++) {
            // White and black both show as '.', and any colour outside the table shows as '?', so
            // a stray colour fails the string comparison.
            char c = (px[i] & 0xFFFFFF) == 0 ? '.' : '?';
            for (int k = 0; k < colours.length; k++) {
                if ((px[i] & 0xFFFFFF) == (colours[k] & 0xFFFFFF)) c = ".RGBWON".charAt(k);
            }
            rows.append(i > 0 && i % w == 0 ? "|" : "").append(c);
        }
        return rows.toString();
    }

    @Test
    public void frameOriginsAreRead() {
        SpriteSheet s = head(0x1001103).s(1).b(-2, 3, 1, 1).s(1).b(0, 0, 0, 0).s(1).s(1, 0)
                .s(0x8888).b(1, 1).argb(B).s(0x27F1).s(1).b(0).sheet();
        // The origin byte 0xFE must read back signed as −2.
        assertEquals(-2, s.frameOriginX[0]);
        assertEquals(3, s.frameOriginY[0]);
        assertEquals(1, s.frameWidths[0]);
        assertEquals(1, s.elementCount);
        assertEquals(B, s.palettes[0][0]);
    }

    @Test
    public void flippedImagesFollowTheDrawnFrameIndexWith8BitCounts() {
        // Frames 1 and 256 are 1x1, the rest skipped. Element 0 flips frame 256 on X (raw
        // index 0, flag bit 6); element 2 nests element 1 flipped on X.
        Bytes b = head(0x1001901).s(257);
        for (int f = 0; f < 257; f++) {
            if (f == 1 || f == 256) b.b(1, 1);
            else b.b(0xFF, 0, 0, 0, 0, 0, 0);
        }
        b.s(3).b(0, 0, 0, 0x41, 1, 0, 0, 0, 1, 0, 0, 0x11).s(3).b(1).s(0).b(1).s(1).b(1).s(2)
                .s(0x8888).b(1, 1).argb(R).s(0x27F1);
        for (int f = 0; f < 257; f++) {
            if (f == 1 || f == 256) b.s(1).b(0);
            else b.s(0);
        }
        SpriteSheet s = b.sheet();
        s.loadFrames(0, 0, -1, -1);
        s.buildFlippedImages();
        assertNotNull(s.flippedHImages[0][256]);
        assertNull(s.flippedHImages[0][1]);
    }

    @Test
    public void drawFrameDecodesAFrameWithNoImage() {
        final SpriteSheet s = pixelSheet();
        // No frames have been loaded, so this passes only if drawFrame can decode the frame on the
        // spot.
        assertEquals("R.|GB", drawn(2, 2, g -> s.drawFrame(g, 1, 0, 0, 0)));
        s.loadFrames(0, 0, 0, -1);
        s.loadFrames(1, 0, 0, -1);
        s.buildFlippedImages();
        // Flag 1 mirrors on X: "R.|GB" becomes ".R|BG".
        assertEquals(".R|BG", drawn(2, 2, g -> s.drawFrame(g, 1, 0, 0, 1)));
    }

    @Test
    public void cachedModesKeepEachFramesPixels() {
        for (int mode = 1; mode <= 2; mode++) {
            final SpriteSheet s = pixelSheet();
            s.renderMode = mode;
            s.alphaLevel = 255;
            s.loadFrames(0, 0, -1, -1);
            assertEquals("RG|B.", drawn(2, 2, g -> s.drawFrame(g, 0, 0, 0, 0)));
            assertEquals("R.|GB", drawn(2, 2, g -> s.drawFrame(g, 1, 0, 0, 0)));
            assertEquals(".R|BG", drawn(2, 2, g -> s.drawFrame(g, 1, 0, 0, 1)));
            // Flag 2 mirrors on Y: "R.|GB" becomes "GB|R.".
            assertEquals("GB|R.", drawn(2, 2, g -> s.drawFrame(g, 1, 0, 0, 2)));
        }
    }

    @Test
    public void loadingReadsEachFlagGroup() {
        SpriteSheet a = sheetA();
        assertEquals(1, a.tileCountsWide[0]);
        assertArrayEquals(new byte[]{0, 2, 1, 0}, a.tileData);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, a.bounds);
        assertArrayEquals(new byte[]{5, 6, 7, 8}, a.layer1Data);
        // sheetA stores layer 1, giving mask 0x9; sheetB's computed bounds and layer 2 give 0xF.
        assertEquals(0x9, a.layerMask);
        assertArrayEquals(new byte[]{9, 8, 7, 6, 5}, a.sequenceData);
        assertEquals(7, a.sequenceFlags[0]);

        SpriteSheet b = sheetB();
        assertEquals(1, b.tileCounts[0]);
        assertEquals(6, b.tileData.length);
        assertArrayEquals(new byte[]{-3, 2, 4, 3}, b.bounds);
        assertArrayEquals(new byte[]{2, 2, 2, 2}, b.layer2Data);
        assertEquals(0xF, b.layerMask);
        assertNull(b.packedBounds);
        assertEquals(5, b.sequenceFlags[0]);
    }

    @Test
    public void decodingReadsEachEncodingPaletteAndMode() {
        Bytes argb8888 = new Bytes().s(0x8888).b(1, 4).argb(0, 0xFF112233, 0x80445566, 0xFF778899);
        // Index 1, then six of index 2, then index 3.
        int[] expected = {0xFF112233, 0x80445566, 0x80445566, 0x80445566, 0x80445566, 0x80445566, 0x80445566, 0xFF778899};
        // Each entry is an encoding word followed by data bytes, and the byte count is written as
        // e.length − 1. As high-first nibbles, 0x12 0x22 0x22 0x23 reads 1 2 2 2 2 2 2 3; as 2-bit
        // fields, 0x6A 0xAB reads 01 10 10 10 10 10 10 11, the same indices.
        int[][] encoded = {{0x27F1, 1, 0x86, 2, 3}, {0x1600, 0x12, 0x22, 0x22, 0x23}, {0x0400, 0x6A, 0xAB}};
        for (int[] e : encoded) {
            Bytes b = head(0x1000001).s(1).b(8, 1).b(argb8888).s(e[0], e.length - 1);
            for (int i = 1; i < e.length; i++) b.b(e[i]);
            SpriteSheet s = b.sheet();
            s.renderMode = 5;
            s.loadFrames(0, 0, -1, -1);
            assertArrayEquals(expected, s.cachedPixels[0]);
        }
        // 1-bit pixels with an ARGB1555 palette: opaque red, and blue with the alpha bit clear.
        SpriteSheet s = head(0x1000001).s(1).b(8, 1).s(0x5515).b(1, 2).s(0xFC00, 0x001F).s(0x0200, 1).b(0x91).sheet();
        s.loadFrames(0, 0, -1, -1);
        int[] px = new int[8];
        s.sourceImages[0][0].getRGB(px, 0, 8, 0, 0, 8, 1);
        int red = 0xFFF80000, clear = 0x000000F8;
        assertArrayEquals(new int[]{clear, red, red, clear, red, red, red, clear}, px);
        s.renderMode = 4;
        s.loadFrames(0, 0, -1, -1);
        s.sourceImages[0][0].getRGB(px, 0, 8, 0, 0, 8, 1);
        // In mode 4 the loaded pixel is expected at alpha 0x80, and renderMode is expected to read
        // 0 afterwards.
        assertEquals(0x80F80000, px[1]);
        assertEquals(0, s.renderMode);

        // A 3x1 frame of 4-bit pixels in a cached mode: the last byte holds one pixel and padding.
        final SpriteSheet odd = head(0x1000001).s(1).b(3, 1).s(0x8888).b(1, 4).argb(0, R, G, B).s(0x1600, 2).b(0x12, 0x30).sheet();
        odd.renderMode = 1;
        odd.alphaLevel = 255;
        odd.loadFrames(0, 0, -1, -1);
        assertEquals("RGB", drawn(3, 1, g -> odd.drawFrame(g, 0, 0, 0, 0)));

        SpriteSheet shared = pixelSheet();
        shared.loadFrames(0, 0, -1, -1);
        shared.loadFrames(1, 0, -1, 0);
        // With 0 as the last argument, palette 1 must hold the very same Image object for frame 1
        // as palette 0.
        assertSame(shared.sourceImages[0][1], shared.sourceImages[1][1]);
    }

    @Test
    public void drawTilesPlacesFlipsAndNestsElements() {
        final SpriteSheet s = pixelSheet();
        s.loadFrames(0, 0, -1, -1);
        s.loadFrames(1, 0, -1, 0);
        s.buildFlippedImages();
        // Element 1 puts ".R|BG" at x 3, rows 0 to 1. Element 0 puts "RG|B." mirrored on Y, that
        // is "B.|RG", at rows 2 to 3, so its origin y of 4 marks its bottom edge.
        assertEquals("....R..|...BG..|B......|RG.....", drawn(7, 4, g -> s.drawTiles(g, 1, 0, 0, 0, 0, 0)));
        // Flipped on X as a whole, anchored at x 7.
        assertEquals("..R....|..GB...|......B|.....GR", drawn(7, 4, g -> s.drawTiles(g, 1, 7, 0, 1, 0, 0)));
    }

    @Test
    public void getFrameRectReadsEachLayerAndMirrors() {
        SpriteSheet s = sheetB();
        int[] out = new int[4];
        // Each rect reads x, y, x + w, y + h: layer 2's bytes 2 2 2 2 give 2 2 4 4, and the bounds
        // −3 2 4 3 give −3 2 1 5.
        int[][] expected = {{1, 1, 2, 2}, {3, 3, 6, 6}, {2, 2, 4, 4}, {-3, 2, 1, 5}};
        for (int layer = 0; layer < 4; layer++) {
            s.getFrameRect(0, 0, layer, out);
            assertArrayEquals(expected[layer], out);
        }
        s.getFrameRect(0, 1, 3, out);
        // Mirrored on X, the left edge becomes −(x + w) = −1 and the right edge becomes 3.
        assertArrayEquals(new int[]{-1, 2, 3, 5}, out);
    }

    @Test
    public void getFrameIndexReads16And8BitIds() {
        // sheetA stores the id as s(300) in 16 bits, and sheetB stores it as b(200) in 8 bits.
        assertEquals(300, sheetA().getFrameIndex(0));
        assertEquals(200, sheetB().getFrameIndex(0));
    }

    @Test
    public void drawTextMeasuresColoursAndAligns() {
        final SpriteSheet font = new Game().sheet;
        // A, B and C each take 6, so the space takes 4; in "^1AB|C" the colour pair adds nothing
        // and the result matches the wider line, AB.
        assertEquals(22, font.getTextWidth("AB C"));
        assertEquals(12, font.getTextWidth("^1AB|C"));
        // Anchor 8 is Graphics.RIGHT: the 12-pixel text that ends at x 20 begins at x 8.
        String row = drawn(30, 16, g -> font.drawText(g, "AB", 20, 0, 8)).split("\\|")[12];
        assertEquals("........WWWWW.WWWWW...........", row);
        final int bottom = 30 + SpriteSheet.fontHeight;
        // 0x21 is BOTTOM | HCENTER, so the text's left edge is 20 − 6 = 14 and its last row sits
        // just above y = bottom.
        String[] rows = drawn(30, bottom, g -> font.drawText(g, "AB", 20, bottom, 0x21)).split("\\|");
        assertEquals("..............................", rows[38]);
        assertEquals("..............WWWWW.WWWWW.....", rows[39]);
        // ^ sets a colour, ~ sets it and makes it the default, # goes back to the default.
        row = drawn(18, 16, g -> font.drawText(g, "~2A^1B#xC", 0, 0, 0)).split("\\|")[12];
        // In the expected row, N (0x081840) comes from ~2 and O (0xF87000) from ^1, and # restores
        // N; x after # draws nothing.
        assertEquals("NNNNN.OOOOO.NNNNN.", row);
    }

    @Test
    public void wrappedTextBreaksAtBarsAndAtTheWidth() {
        final SpriteSheet font = new Game().sheet;
        StringBuilder long50 = new StringBuilder();
        for (int i = 0; i < 50; i++) long50.append('A');
        // 50 glyphs of 6 pixels need 300, more than the 240 allowed, so the text breaks once and
        // the result is 2 lines.
        assertEquals(2, font.layoutText(null, long50.toString(), 0, 0, 240, 0, 2, -1, 0, 3, true));
        int line = SpriteSheet.fontHeight + font.lineSpacing;
        final int[] height = new int[1];
        String[] rows = drawn(12, 9 + line + 7, g -> height[0] = font.drawWrappedText(g, "A|BC", 0, 0, 0)).split("\\|");
        // Two lines take 2 × line, minus the spacing after the last one.
        assertEquals(2 * line - font.lineSpacing, height[0]);
        assertEquals("WWWWW.......", rows[9]);
        assertEquals("WWWWW.WWWWW.", rows[9 + line]);
        // At a width of two glyphs, C overflows and begins the second line.
        rows = drawn(12, 9 + line + 7, g -> font.layoutText(g, "ABC", 0, 0, 12, 0, 0, -1, 0, 0, true)).split("\\|");
        assertEquals("WWWWW.......", rows[9 + line]);
        // Eleven bars split the text into twelve lines.
        assertEquals(12, font.layoutText(null, "|||||||||||", 0, 0, 240, 0, 12, -1, 0, 3, true));
    }

    @Test
    public void releasePixelsKeepsOnlyBuiltImages() {
        final SpriteSheet s = pixelSheet();
        s.loadFrames(0, 0, 0, -1);
        s.releasePixels();
        assertEquals("RG|B.", drawn(2, 2, g -> s.drawFrame(g, 0, 0, 0, 0)));
        // Frame 1 was never built into an image, and its pixels are released, so it draws nothing
        // while frame 0 still draws.
        assertEquals("..|..", drawn(2, 2, g -> s.drawFrame(g, 1, 0, 0, 0)));
    }
}
