/*
 * Drives the bonus shop by key presses on the running game and reads its state from GameCanvas
 * statics. Each item shows only when its bit in unlockedBonuses is set, so with 0 all five are
 * hidden and with 31 all five show. The second test fakes saved progress, views and collects the
 * one open item, and checks the money both in memory and in the saved record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The bonus shop (state 12), opened from the main menu's "Bonus items". */
public class ShopTest {
    @Test
    public void lockedItemsAreHiddenAndRefusedUntilTheCodeUnlocksThem() throws Exception {
        Phone phone = openShop(Phone.start().toMainMenu(false));
        String[] labels = (String[]) phone.get("labels");
        for (int i = 0; i < 5; i++) {
            assertEquals("?????", labels[i]);
        }
        // On a locked item SOFT_RIGHT opens no detail, so screenStep stays 0.
        phone.press(Phone.SOFT_RIGHT, Phone.FIRE).frames(3);
        assertEquals(0, phone.num("screenStep"));
        assertEquals(0, phone.num("unlockedBonuses"));
        // The code, then *,0,8 (rule 7: the shop's unlock-all)
        phone.type("73911").press('*').type("08").frames(3);
        labels = (String[]) phone.get("labels");
        assertEquals(phone.string(8032), labels[0]);
        assertEquals(phone.string(8036), labels[4]);
        assertEquals(31, phone.num("unlockedBonuses"));
        phone.press(Phone.SOFT_RIGHT).awaitStep(1, 3);
    }

    @Test
    public void unlockedItemIsViewedCollectedOnceAndSaved() throws Exception {
        Phone phone = Phone.start().toMainMenu(false);
        // Progress of a player who reached the item 2 bonus (planet 5) and has $1,234
        phone.set("dataLoaded", true);
        // 4 sets only bit 2, so item 2 shows and item 1 stays hidden.
        phone.set("unlockedBonuses", (byte) 4);
        phone.set("bankTotal", 1234);
        openShop(phone);
        String[] labels = (String[]) phone.get("labels");
        assertEquals("?????", labels[1]);
        assertEquals(phone.string(8034), labels[2]);
        phone.press(Phone.DOWN, Phone.DOWN).frames(2);
        assertEquals(2, phone.num("selectedIndex"));

        phone.press(Phone.SOFT_RIGHT).awaitStep(1, 3);
        String detail = (String) phone.get("statusText");
        assertTrue(detail, detail.startsWith(phone.string(8034) + "\n$1,000\n"));

        phone.press(Phone.SOFT_RIGHT);
        // Waits up to 100 frames for the money to change and for the detail step to come back.
        for (int i = 0; i < 100 && (phone.num("bankTotal") == 1234 || phone.num("screenStep") != 1); i++) {
            phone.frames(1);
        }
        assertEquals(2234, phone.num("bankTotal"));
        assertEquals(1, phone.num("screenStep"));
        byte[] saved = Phone.record("GLDFP");
        assertNotNull(saved);
        // The record holds the new total as an int from offset 38, and byte 55 holds the value set
        // into unlockedBonuses.
        assertEquals(2234, phone.call("readInt", saved, 38));
        assertEquals(4, saved[55]);

        // Collected already: refused
        phone.press(Phone.SOFT_RIGHT).frames(10);
        assertEquals(1, phone.num("screenStep"));
        assertEquals(2234, phone.num("bankTotal"));

        phone.press(Phone.SOFT_LEFT).awaitStep(0, 3);
        assertEquals(12, phone.state());
        phone.press(Phone.SOFT_LEFT).await(2, 10);
    }

    /** From the main menu, "Bonus items" chosen, through its loading screen. */
    static Phone openShop(Phone phone) throws Exception {
        phone.press(Phone.DOWN).frames(2);
        // The selection must be on the item with string id 8017 before FIRE chooses it.
        assertEquals(8017, phone.num("currentItemId"));
        phone.press(Phone.FIRE).fireUntil(12, 10).awaitStep(0, 3);
        return phone;
    }
}
