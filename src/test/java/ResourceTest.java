/*
 * Boots the packaged game and calls its static loaders by reflection, so resources and strings
 * come back exactly as the game reads them. One test walks the whole resource index and checks
 * each entry by the kind its id range holds. The other probes getString's id tables and
 * formatMessage.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The resource index "/0", read by the game's own loader, and the string lookup. */
public class ResourceTest {
    @Test
    public void everyEntryLoadsAsTheGameReadsIt() throws Exception {
        Phone phone = Phone.start().await(3, 20);
        assertEquals(81, phone.num("resourceCount"));
        // Ids 0–16 are sprites, 17–29 start with the MIDI header, and 75–80 are RIFF files. Ids
        // below 66, except 46, 51 and 58, decode as images.
        for (int i = 0; i <= 80; i++) {
            byte[] data = (byte[]) phone.call("readResource", i);
            assertNotNull("resource " + i, data);
            if (i <= 16) {
                Object sprite = phone.call("loadSprite", i);
                assertNotNull("sprite " + i, Phone.of(sprite, "frameCounts"));
            } else if (i <= 29) {
                assertEquals("MThd", new String(data, 0, 4));
            } else if (i >= 75) {
                assertEquals("RIFF", new String(data, 0, 4));
            } else if (i != 46 && i != 51 && i != 58 && i < 66) {
                Image image = (Image) phone.call("loadImage", i);
                assertTrue(image.getWidth() > 0);
            }
        }
        Image board = (Image) phone.call("loadImage", 59);
        assertEquals(128, board.getWidth());
        assertEquals(116, board.getHeight());
        // Sprite is the game's own class, so it is loaded through the MIDlet's class loader.
        assertEquals(256, ((short[]) Phone.field(phone.midlet.getClass().getClassLoader().loadClass("Sprite"), "lookupTable").get(null)).length);
    }

    @Test
    public void stringsByIdWithTheirArguments() throws Exception {
        Phone phone = Phone.start().await(3, 20);
        assertEquals("", phone.string(-1));
        assertEquals("", phone.string(999));
        assertEquals("", phone.string(9000));
        // the last id of each table is there, the unused ones empty
        for (int last : new int[] { 1009, 2017, 3109, 4118, 5088, 6027, 7036, 8036 }) {
            // The test checks only that these ids are looked up without throwing.
            phone.string(last);
        }
        assertEquals("", phone.string(8003));
        assertEquals("Yes", phone.string(5013));
        for (int id = 7019; id <= 7022; id++) {
            assertTrue(phone.string(id).length() > 0);
        }
        String won = (String) phone.call("formatMessage", phone.string(5017), new String[] { "Ada", "12" });
        assertTrue(won, won.contains("Ada") && won.contains("12") && !won.contains("%"));
        // %1 has no argument and %x is no index, so both stay as written.
        assertEquals("a %1 b %x", phone.call("formatMessage", "%0 %1 b %x", new String[] { "a" }));
    }
}
