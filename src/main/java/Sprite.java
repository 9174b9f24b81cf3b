import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modules (images), frames (modules at offsets), animations (frames over time) and, for a font,
 * text in the platform font. The resource format, big-endian:
 * <pre>
 * u8 version, u8 flags (bit 0: font block)
 * u8 P palettes, u8 C colours, P*C x u32 ARGB
 * u16 M modules, M x (u8 w, u8 h, u8 fill colour, u8 border colour; 0xFF = transparent)
 * u16 F frames, F x u8 count, then per frame module: u16 module, s16 x, s16 y, u8 flags
 * u16 A animations, A x u8 count, then per animation frame: u16 frame, u8 time, s16 x, s16 y, u8 flags
 * font block: u8 lineHeight, u8 Font size, u8 Font style
 * </pre>
 * Flags: 1 flip x, 2 flip y, 4 rotate 90 degrees clockwise, applied in that order.
 */
public final class Sprite {
    // Character code to glyph; 0 means the character has no glyph and is skipped.
    public static short[] lookupTable;
    // Size of the text last measured or drawn.
    public static int textWidth;
    public static int textHeight;
    public static int lineCount;

    public int lineHeight;
    public short[] groupStart;
    public short[] groupSize;
    public short[] groupFrames;
    public short[] groupX;
    public short[] groupY;
    public short[] startFrame;
    public short[] frameCounts;
    public short[] offsetX;
    public short[] offsetY;
    public byte[] frameTime;
    public byte[] frameFlags;

    private byte[] groupFlags;
    private short[] aframeFrame;
    private int[][] palettes;
    private int[] moduleW;
    private int[] moduleH;
    // Fill and border colour of each module: the raw data, null after finishLoading.
    private byte[] moduleFill;
    private byte[] moduleBorder;
    private Image[][] images;
    private int palette;
    // Applied to every drawing, see buildTurnedImages.
    private int transform;
    private Font font;

    // MIDP transform for each value of the flags.
    private static final int[] TRANS = { 0, 2, 1, 3, 5, 7, 4, 6 };

    public final void load(byte[] data, int offset) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
            in.readUnsignedByte();
            int flags = in.readUnsignedByte();
            // The two dimensions are read left to right: palettes first, then colours.
            palettes = new int[in.readUnsignedByte()][in.readUnsignedByte()];
            for (int p = 0; p < palettes.length; p++) {
                for (int c = 0; c < palettes[p].length; c++) {
                    palettes[p][c] = in.readInt();
                }
            }
            int n = in.readUnsignedShort();
            moduleW = new int[n];
            moduleH = new int[n];
            moduleFill = new byte[n];
            moduleBorder = new byte[n];
            for (int m = 0; m < n; m++) {
                moduleW[m] = in.readUnsignedByte();
                moduleH[m] = in.readUnsignedByte();
                // readByte is signed, so 0xFF arrives as -1, the transparent mark that colour()
                // and image() test.
                moduleFill[m] = in.readByte();
                moduleBorder[m] = in.readByte();
            }
            // Images are built lazily, one per palette and module.
            images = new Image[palettes.length][n];
            n = in.readUnsignedShort();
            groupStart = new short[n];
            groupSize = new short[n];
            int total = readCounts(in, groupStart, groupSize);
            groupFrames = new short[total];
            groupX = new short[total];
            groupY = new short[total];
            groupFlags = new byte[total];
            for (int i = 0; i < total; i++) {
                groupFrames[i] = in.readShort();
                groupX[i] = in.readShort();
                groupY[i] = in.readShort();
                groupFlags[i] = in.readByte();
            }
            n = in.readUnsignedShort();
            startFrame = new short[n];
            frameCounts = new short[n];
            total = readCounts(in, startFrame, frameCounts);
            aframeFrame = new short[total];
            frameTime = new byte[total];
            offsetX = new short[total];
            offsetY = new short[total];
            frameFlags = new byte[total];
            for (int i = 0; i < total; i++) {
                aframeFrame[i] = in.readShort();
                frameTime[i] = in.readByte();
                offsetX[i] = in.readShort();
                offsetY[i] = in.readShort();
                frameFlags[i] = in.readByte();
            }
            if ((flags & 1) != 0) {
                lineHeight = in.readUnsignedByte();
                int size = in.readUnsignedByte();
                // The size is read into a local first because the file holds size before style,
                // while getFont takes style before size.
                font = Font.getFont(Font.FACE_SYSTEM, in.readUnsignedByte(), size);
            }
        } catch (Exception e) {
            // A short resource leaves the tables read so far.
        }
    }

    // Reads one count per entry and sets each start to the running sum; returns the total.
    private static int readCounts(DataInputStream in, short[] start, short[] size) throws Exception {
        int total = 0;
        for (int i = 0; i < size.length; i++) {
            // Counts are 0..255 per entry. Each start is the sum of the counts before it: counts
            // 2, 3 give starts 0, 2 and a total of 5.
            size[i] = (short) in.readUnsignedByte();
            start[i] = (short) total;
            total += size[i];
        }
        return total;
    }

    /** Builds the images of modules first..last (-1: the first or the last) in palette pal. */
    public final void buildImages(int pal, int first, int last) {
        if (first < 0) {
            first = 0;
        }
        if (last < 0) {
            last = moduleW.length - 1;
        }
        for (int m = first; m <= last; m++) {
            image(pal, m);
        }
    }

    /** As buildImages, for a sprite drawn turned by transform (the flags) as a whole. */
    public final void buildTurnedImages(int pal, int first, int last, int transform) {
        this.transform = transform;
        buildImages(pal, first, last);
    }

    /** Drops the raw data: only the images built so far can be drawn afterwards. */
    public final void finishLoading() {
        moduleFill = null;
        moduleBorder = null;
    }

    public final void setPalette(int pal) {
        palette = pal;
    }

    private Image image(int pal, int m) {
        // A bad palette or module gives null, and the drawing is skipped.
        if (pal >= images.length || m < 0 || m >= moduleW.length) {
            return null;
        }
        // Each image is built once. After finishLoading no new image can be made, and a module of
        // zero width or height never has one.
        if (images[pal][m] == null && moduleFill != null && moduleW[m] > 0 && moduleH[m] > 0) {
            int w = moduleW[m];
            int h = moduleH[m];
            int[] argb = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The edge is one pixel wide. A border of -1 draws the edge in the fill
                    // colour, so that module has no border.
                    boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                    argb[y * w + x] = colour(pal, edge && moduleBorder[m] != -1 ? moduleBorder[m] : moduleFill[m]);
                }
            }
            // processAlpha is true, so colour 0 (a -1 index) is fully transparent.
            images[pal][m] = Image.createRGBImage(argb, w, h, true);
        }
        return images[pal][m];
    }

    private int colour(int pal, byte index) {
        // The index is read unsigned, and it must be under the palette's colour count.
        return index == -1 ? 0 : palettes[pal][index & 255];
    }

    // Flags as a matrix {a, b, c, d}: x' = a x + b y, y' = c x + d y.
    private static int[] matrix(int flags) {
        int[] m = { (flags & 1) != 0 ? -1 : 1, 0, 0, (flags & 2) != 0 ? -1 : 1 };
        if ((flags & 4) != 0) {
            // Rotation is applied after the flips: flags 4 give {0, -1, 1, 0}, which sends (1, 0)
            // to (0, 1), right to down on screen.
            m = new int[] { 0, -m[3], m[0], 0 };
        }
        return m;
    }

    // The flags of "first apply inner, then outer".
    private static int compose(int outer, int inner) {
        int[] o = matrix(outer);
        int[] i = matrix(inner);
        // This is the 2x2 product o x i, so i acts first.
        int[] p = { o[0] * i[0] + o[1] * i[2], o[0] * i[1] + o[1] * i[3], o[2] * i[0] + o[3] * i[2], o[2] * i[1] + o[3] * i[3] };
        for (int f = 0; f < 8; f++) {
            int[] m = matrix(f);
            if (m[0] == p[0] && m[1] == p[1] && m[2] == p[2] && m[3] == p[3]) {
                return f;
            }
        }
        // The eight flags give all eight signed permutation matrices, and products stay among
        // them, so this line is never reached.
        return 0;
    }

    /** Draws module m with its top-left corner at (x, y), in the current palette. */
    public final void drawModule(Graphics g, int m, int x, int y, int flags) {
        Image img = image(palette, m);
        if (img != null) {
            // With TOP | LEFT, drawRegion puts the turned image's top-left at (x, y).
            g.drawRegion(img, 0, 0, moduleW[m], moduleH[m], TRANS[compose(transform, flags)], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws every module of frame f, the frame turned by flags around its origin at (x, y). */
    public final void drawFrame(Graphics g, int f, int x, int y, int flags, int hx, int hy) {
        flags = compose(transform, flags);
        int[] t = matrix(flags);
        for (int i = groupStart[f]; i < groupStart[f] + groupSize[f]; i++) {
            int m = groupFrames[i];
            boolean turned = (groupFlags[i] & 4) != 0;
            int x1 = groupX[i];
            int y1 = groupY[i];
            // A module with its own rotate flag has width and height swapped in frame space.
            int x2 = x1 + (turned ? moduleH[m] : moduleW[m]);
            int y2 = y1 + (turned ? moduleW[m] : moduleH[m]);
            // Both corners are turned and the minimum is taken, because the turned box's top-left
            // is what drawRegion anchors. For example, flip x sends x 2..10 to -10..-2, giving
            // left -10.
            int left = Math.min(t[0] * x1 + t[1] * y1, t[0] * x2 + t[1] * y2);
            int top = Math.min(t[2] * x1 + t[3] * y1, t[2] * x2 + t[3] * y2);
            Image img = image(palette, m);
            if (img != null) {
                g.drawRegion(img, 0, 0, moduleW[m], moduleH[m], TRANS[compose(flags, groupFlags[i])], x + hx + left, y + hy + top, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draws animation frame aframe of animation anim at its offset from (x, y). */
    public final void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags) {
        int i = startFrame[anim] + aframe;
        int[] t = matrix(transform);
        // Offsets turn only with the sprite's transform. The flags combine with the frame's flags
        // bit by bit, so a flip set in both cancels.
        drawFrame(g, aframeFrame[i], x + t[0] * offsetX[i] + t[1] * offsetY[i], y + t[2] * offsetX[i] + t[3] * offsetY[i], flags ^ frameFlags[i], 0, 0);
    }

    public final void drawText(Graphics g, String s, int x, int y, int anchor, int pal) {
        int old = palette;
        palette = pal;
        drawText(g, s, x, y, anchor);
        palette = old;
    }

    /**
     * Draws s, lines broken at '\n', each line aligned on x by the anchor and the block by its
     * height; "^" and a digit switch the palette for the rest of the line (a title line, say).
     */
    public final void drawText(Graphics g, String s, int x, int y, int anchor) {
        measureText(s, -1, -1);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        }
        g.setFont(font);
        int start = 0;
        // The <= gives one more, empty line after a trailing '\n', and one line for "", as
        // measureText counts them.
        while (start <= s.length()) {
            int pal = palette;
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            int w = width(s, start, end);
            int cx = (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
            for (int i = start; i < end; i++) {
                char c = s.charAt(i);
                // A '^' that ends the line is handled as a plain character. A code that is not a
                // digit, or is beyond the palettes, falls back to palette 0.
                if (c == '^' && i + 1 < end) {
                    pal = s.charAt(++i) - '0';
                    if (pal < 0 || pal >= palettes.length) {
                        pal = 0;
                    }
                } else if (hasGlyph(c)) {
                    // Text uses only the first colour of the palette.
                    g.setColor(palettes[pal][0]);
                    g.drawChar(c, cx, y, Graphics.TOP | Graphics.LEFT);
                    // This needs the font block; without it font is null.
                    cx += font.charWidth(c);
                }
            }
            // Lines step by lineHeight from the resource, not by the font's own height.
            y += lineHeight;
            start = end + 1;
        }
    }

    private static boolean hasGlyph(char c) {
        // With no table, every character under 256 counts as having a glyph.
        return c < 256 && (lookupTable == null || c < lookupTable.length && lookupTable[c] != 0);
    }

    // Width of s from start to end, on one line, the palette codes left out.
    private int width(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '^' && i + 1 < end) {
                i++;
            } else if (hasGlyph(c)) {
                w += font.charWidth(c);
            }
        }
        return w;
    }

    /** Sets textWidth (widest line), lineCount and textHeight for s (start, end: -1 for all). */
    public final void measureText(String s, int start, int end) {
        if (start < 0) {
            start = 0;
        }
        if (end < 0) {
            end = s.length();
        }
        textWidth = 0;
        lineCount = 0;
        // "ab\ncd" and "ab\n" both count 2 lines. Width and height cover only start..end.
        while (start <= end) {
            int e = s.indexOf('\n', start);
            if (e < 0 || e > end) {
                e = end;
            }
            textWidth = Math.max(textWidth, width(s, start, e));
            lineCount++;
            start = e + 1;
        }
        textHeight = lineCount * lineHeight;
    }

    /** The width of the one-line s. */
    public final int measure(String s) {
        // This sets textWidth only; lineCount and textHeight keep their old values.
        return textWidth = width(s, 0, s.length());
    }

    /** s with '\n' put at spaces, so that no line is wider than maxWidth. */
    public final String wrapText(String s, int maxWidth) {
        StringBuffer out = new StringBuffer(s);
        int lineStart = 0;
        int space = -1;
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            if (c == '\n') {
                lineStart = i + 1;
                space = -1;
            } else if (c == ' ') {
                space = i;
            } else if (space >= 0 && width(out.toString(), lineStart, i + 1) > maxWidth) {
                out.setCharAt(space, '\n');
                lineStart = space + 1;
                space = -1;
            }
        }
        return out.toString();
    }
}
