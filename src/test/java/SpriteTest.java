/*
 * Exercises the game's sprites, loaded by the game's own loadSprite, through their public methods.
 * It covers the dialog font's measuring, wrapping and palette-coded drawing, and the seat sprite's
 * turned frames. The phone starts once for the whole class. A sprite draws from images built per
 * palette by buildImages or buildTurnedImages, and the frame test calls finishLoading after those
 * builds and before drawing.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's sprites as it loads them: text measured, wrapped and drawn, frames turned. */
public class SpriteTest {
    private static Phone phone;
    private static Object font;

    @BeforeClass
    public static void boot() throws Exception {
        phone = Phone.start().await(3, 20);
        // The dialog font as the game loads it, in an instance of its own: the game's one is
        // drawn by the running sound question, which would change its palette under the test.
        font = phone.call("loadSprite", 2);
        run(font, "buildImages", 0, -1, -1);
    }

    /**
     * Searches public methods only and invokes the first one with the right name and arity on the
     * sprite itself.
     */
    private static Object run(Object sprite, String name, Object... args) throws Exception {
        for (Method m : sprite.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(sprite, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * measureText leaves its results in static fields, so they are read with no instance.
     */
    private static int stat(String name) throws Exception {
        return Phone.field(font.getClass(), name).getInt(null);
    }

    private static int width(String s) throws Exception {
        return (Integer) run(font, "measure", s);
    }

    @Test
    public void measuresLinesAndLeavesCodesOut() throws Exception {
        int lineHeight = (Integer) Phone.of(font, "lineHeight");
        // The trailing newline opens a third, empty line, and the text width is that of the widest
        // line.
        run(font, "measureText", "ab\nabcd\n", -1, -1);
        assertEquals(3, stat("lineCount"));
        assertEquals(3 * lineHeight, stat("textHeight"));
        assertEquals(width("abcd"), stat("textWidth"));
        assertTrue(width("ab") > width("a"));
        // A ^ followed by a digit, and a |, are codes that take no width.
        assertEquals(width("ab"), width("^3ab"));
        assertEquals(width("ab"), width("a|b"));
    }

    @Test
    public void wrapsAtSpacesWithinTheWidth() throws Exception {
        int max = width("one two");
        // The width of "one two" holds both words, so "three" wraps. A newline in the text starts
        // a new line of its own.
        assertEquals("one two\nthree", run(font, "wrapText", "one two three", max));
        assertEquals("one\ntwo\nthree", run(font, "wrapText", "one\ntwo three", max));
        String wrapped = (String) run(font, "wrapText", "a long line of words to break into several", 40);
        for (String line : wrapped.split("\n")) {
            // A line may pass 40 only when it has no space to break at.
            assertTrue(line, width(line) <= 40 || line.indexOf(' ') < 0);
        }
        // A word wider than the limit stays whole.
        assertEquals("unbreakable", run(font, "wrapText", "unbreakable", 10));
    }

    @Test
    public void paletteCodeColoursTheRestOfItsLine() throws Exception {
        Image image = Image.createImage(60, 30);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 30);
        // ^2 changes the colour for the rest of its own line only, and the second line is drawn in
        // white.
        run(font, "drawText", g, "^2WW\nWW", 0, 0, Graphics.TOP | Graphics.LEFT);
        int lineHeight = (Integer) Phone.of(font, "lineHeight");
        assertTrue(found(image, 0, lineHeight, 0xFFE000));
        assertFalse(found(image, lineHeight, 30, 0xFFE000));
        assertTrue(found(image, lineHeight, 30, 0xFFFFFF));
    }

    @Test
    public void seatVariantsTurnTheWholeFrame() throws Exception {
        Image image = Image.createImage(128, 116);
        Graphics g = image.getGraphics();
        Object left = phone.call("loadSprite", 4);
        run(left, "buildImages", 0, -1, -1);
        Object top = phone.call("loadSprite", 4);
        // The same art is built turned, with 4 for the top seat and 3 for the right seat.
        run(top, "buildTurnedImages", 0, -1, -1, 4);
        Object right = phone.call("loadSprite", 4);
        run(right, "buildTurnedImages", 0, -1, -1, 3);
        for (Object seat : new Object[] { left, top, right }) {
            run(seat, "finishLoading");
        }
        run(left, "drawFrame", g, 0, 0, 47, 0, 0, 0);
        run(top, "drawFrame", g, 0, 66, 0, 0, 0, 0);
        run(right, "drawFrame", g, 0, 128, 52, 0, 0, 0);
        // the art drawn for the left edge points inwards from each seat's edge
        int hand = 0xC08040;
        // Each hand colour sits 7 pixels in from its seat's edge (121 = 128 - 7), and not 20
        // pixels in.
        assertEquals(hand, pixel(image, 7, 47));
        assertEquals(hand, pixel(image, 66, 7));
        assertEquals(hand, pixel(image, 121, 52));
        assertNotEquals(hand, pixel(image, 20, 47));
        assertNotEquals(hand, pixel(image, 66, 20));
        // after finishLoading a palette never built draws nothing, and does not throw
        Object planets = phone.call("loadSprite", 11);
        run(planets, "buildImages", 0, -1, -1);
        run(planets, "finishLoading");
        run(planets, "setPalette", 1);
        run(planets, "drawFrame", g, 0, 0, 0, 0, 0, 0);
        // The top seat's pixel is unchanged, so the unbuilt palette painted nothing.
        assertEquals(hand, pixel(image, 66, 7));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // Whether a pixel of rows from..to is close to the colour (text is antialiased).
    private static boolean found(Image image, int from, int to, int colour) {
        // Rows from up to to - 1 are read across the whole width, and each channel must lie within
        // 23 of the colour's.
        int[] rgb = new int[image.getWidth() * (to - from)];
        image.getRGB(rgb, 0, image.getWidth(), 0, from, image.getWidth(), to - from);
        for (int p : rgb) {
            if (Math.abs((p >> 16 & 255) - (colour >> 16 & 255)) < 24 && Math.abs((p >> 8 & 255) - (colour >> 8 & 255)) < 24
                    && Math.abs((p & 255) - (colour & 255)) < 24) {
                return true;
            }
        }
        return false;
    }
}
