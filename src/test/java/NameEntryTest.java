import static org.junit.Assert.*;

import org.junit.Test;

/** The name and team entry of a new game. */
public class NameEntryTest {
    @Test
    public void typedNameAndChosenFieldsAreSavedAndTheMapLoads() throws Exception {
        Phone phone = toNameEntry();
        clear(phone, "Player");
        // multi-tap: 2 twice is B; after the pause, 6 three times is O
        phone.type("22").frames(17).type("666");
        // Left unchanged, multi-tap input here gives B then O.
        assertEquals("Bo", phone.get("nameBuffer").toString());
        phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT); // attitude wraps from the first to the last
        phone.press(Phone.DOWN, Phone.RIGHT); // colour
        // the preview below the fields shows the hands in the chosen colour
        assertEquals(0x4060E0, Phone.pixel(45, 104));
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT); // badge
        phone.press(Phone.DOWN, Phone.RIGHT); // skill
        phone.press(Phone.SOFT_RIGHT).await(1, 2);
        byte[] rec = Phone.record("GLDFC");
        // Bytes 2 to 5 are attitude, colour, badge and skill as chosen above.
        assertArrayEquals(new byte[] { 1, 2, 1, 2 }, java.util.Arrays.copyOfRange(rec, 2, 6));
        // Bytes 6 and 7 are the name's and team's lengths, and the text runs from byte 8: 2 + 7 =
        // 9 characters.
        assertEquals("BoRookies", new String(rec, 8, rec[6] + rec[7]));
        phone.fireUntil(6, 30);
        assertEquals("Bo", phone.get("playerName"));
    }

    @Test
    public void aBlankNameOrAnEmptyTeamIsRefusedAndLeavingDiscardsTheEdits() throws Exception {
        Phone phone = toNameEntry();
        clear(phone, "Player");
        // a name of spaces only: the error returns to the name field
        phone.press(Phone.RIGHT, Phone.SOFT_RIGHT).frames(6);
        assertEquals(8, phone.state());
        assertEquals(phone.string(5080), phone.get("dialogText").toString().replace('\n', ' '));
        phone.press(Phone.FIRE).frames(2);
        assertEquals(0, phone.num("entryField"));
        // a name, but no team: the error returns to the team field
        phone.type("2").press(Phone.DOWN);
        clear(phone, "Rookies");
        phone.press(Phone.SOFT_RIGHT).frames(6).press(Phone.FIRE).frames(2);
        assertEquals(8, phone.state());
        assertEquals(1, phone.num("entryField"));
        // Back leaves without saving, so the record still holds the defaults.
        phone.press(Phone.SOFT_LEFT).await(2, 10);
        byte[] rec = Phone.record("GLDFC");
        assertEquals("PlayerRookies", new String(rec, 8, rec[6] + rec[7]));
    }

    static Phone toNameEntry() throws Exception {
        return Phone.start().toMainMenu(false).press(Phone.FIRE).await(8, 10).frames(4);
    }

    /** Deletes the field's text with the left key, one character a press. */
    static void clear(Phone phone, String text) throws Exception {
        assertEquals(text, phone.get(phone.num("entryField") == 0 ? "nameBuffer" : "teamBuffer").toString());
        for (int i = 0; i < text.length(); i++) {
            phone.press(Phone.LEFT);
        }
        assertEquals("", phone.get(phone.num("entryField") == 0 ? "nameBuffer" : "teamBuffer").toString());
    }
}
