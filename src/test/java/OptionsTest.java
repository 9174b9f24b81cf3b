/*
 * Tests for the options list reached from the main menu, driven by key presses on a fresh Phone.
 * Settings are checked both in the game's fields and in the saved GLDFC record, whose byte 1 holds
 * the flag bits, and again after a restart reloads them. Help and About are checked for page
 * numbering, wrapping and their texts, and data reset for keeping the GLDFP progress record unless
 * yes is chosen.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The options opened from the main menu: settings saved and loaded, help, About, data reset. */
public class OptionsTest {
    @Test
    public void togglesAreSavedOnLeavingAndLoadedAfterARestart() throws Exception {
        Phone phone = Phone.start().toMainMenu(false);
        // first start: hints and vibration on, fast play off (flag bits 1 and 4, and 8 for moreGamesUnseen)
        assertEquals(1 | 4 | 8, Phone.record("GLDFC")[1]);
        openOptions(phone);
        // RIGHT flips each of the four items; afterwards sound is on and the saved flags show
        // hints and vibration cleared and fast play set, with bit 8 kept.
        for (int id : new int[] { 8011, 8013, 8014, 8018 }) {
            select(phone, id).press(Phone.RIGHT);
        }
        assertTrue((Boolean) phone.get("soundEnabled"));
        // Leaving the options with SOFT_LEFT writes the record, so the flag byte is checked right
        // after returning to state 2.
        phone.press(Phone.SOFT_LEFT).frames(3);
        assertEquals(2, phone.state());
        assertEquals(2 | 8, Phone.record("GLDFC")[1]);
        // The restart reloads the flags from the record, so these fields show what was saved, not
        // what was set in memory.
        phone.restart().toMainMenu(false);
        assertFalse((Boolean) phone.get("hintsOn"));
        assertTrue((Boolean) phone.get("fastPlay"));
        assertFalse((Boolean) phone.get("vibrationOn"));
    }

    @Test
    public void helpPagesTurnWithLeftAndRightAndWrap() throws Exception {
        Phone phone = Phone.start().toMainMenu(false);
        openOptions(phone);
        select(phone, 8010).press(Phone.FIRE).await(7, 2).frames(5);
        assertEquals("Help 1/9", phone.get("statusText"));
        assertTrue(((String) phone.get("bodyText")).contains(phone.string(6026)));
        phone.press(Phone.RIGHT);
        assertEquals("Help 2/9", phone.get("statusText"));
        assertTrue(((String) phone.get("bodyText")).contains(phone.string(5049)));
        // Two LEFT presses from page 2 pass page 1 and wrap round to page 9.
        phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals("Help 9/9", phone.get("statusText"));
        assertTrue(((String) phone.get("bodyText")).contains(phone.string(5056)));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(5, phone.state());
        assertEquals(8010, phone.num("currentItemId"));
    }

    @Test
    public void aboutShowsTheJadVersionAndPagesBackToTheOptions() throws Exception {
        String version = null;
        for (String line : Files.readAllLines(Paths.get(Phone.JAD))) {
            if (line.startsWith("MIDlet-Version:")) {
                // The prefix "MIDlet-Version:" is 15 characters long, so the substring from 15 is
                // the version itself.
                version = line.substring(15).trim();
            }
        }
        Phone phone = Phone.start().toMainMenu(false);
        openOptions(phone);
        select(phone, 8016).press(Phone.FIRE).await(10, 2).frames(5);
        assertEquals(version, phone.get("versionString"));
        assertEquals(phone.string(1000).replace("%1", version), phone.get("aboutText"));
        phone.press(Phone.RIGHT);
        assertEquals(phone.string(1001), phone.get("aboutText"));
        // the first page stays the first
        phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(0, phone.num("aboutPage"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(5, phone.state());
        assertEquals(8016, phone.num("currentItemId"));
    }

    @Test
    public void resetDataErasesTheProgressOnlyWhenConfirmed() throws Exception {
        // With a game in progress the main menu's first item is 8001 instead of 8002 for a new
        // game.
        Phone phone = Phone.start().toMainMenu(false).newGameToMap();
        phone.press(Phone.SOFT_LEFT).await(2, 20).frames(4);
        assertEquals(8001, ((int[]) phone.get("itemIds"))[0]);
        openOptions(phone);
        // the question's default answer is no: the progress stays
        select(phone, 8015).press(Phone.FIRE).frames(6);
        assertEquals(phone.string(8028), phone.get("dialogText"));
        // FIRE on the default answer returns to the list with 8015 still selected and the GLDFP
        // record still there.
        phone.press(Phone.FIRE).frames(6);
        assertEquals(8015, phone.num("currentItemId"));
        assertNotNull(Phone.record("GLDFP"));
        // Asked again, LEFT moves to yes and FIRE confirms; the game goes back to the main menu,
        // shows message 5066 and deletes GLDFP, so the first item becomes 8002 again.
        phone.press(Phone.FIRE).frames(6).press(Phone.LEFT, Phone.FIRE).frames(6);
        assertEquals(2, phone.state());
        assertEquals(phone.string(5066), ((String) phone.get("dialogText")).replace('\n', ' '));
        assertNull(Phone.record("GLDFP"));
        phone.press(Phone.FIRE).frames(4);
        assertEquals(8002, ((int[]) phone.get("itemIds"))[0]);
    }

    static void openOptions(Phone phone) throws Exception {
        select(phone, 8008).press(Phone.FIRE).await(5, 2).frames(6);
    }

    /** Moves down the open list to the item. */
    static Phone select(Phone phone, int id) throws Exception {
        // At most ten DOWN presses; if the item is not reached, the assertion below fails instead
        // of the loop running on.
        for (int i = 0; i < 10 && phone.num("currentItemId") != id; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(id, phone.num("currentItemId"));
        return phone;
    }
}
