import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up, the main menu and exit. */
public class MenuTest {
    @Test
    public void startsThroughTheSoundQuestionToTheMainMenu() throws Exception {
        Phone phone = Phone.start().toMainMenu(false);
        assertEquals(2, phone.state());
        assertEquals(1, phone.num("lastKey"));
        int[] items = (int[]) phone.get("itemIds");
        assertEquals(8002, items[0]);
        assertEquals("New game", phone.string(items[0]));
        assertFalse((Boolean) phone.get("musicEnabled"));
    }

    @Test
    public void exitAskedAndConfirmedEndsTheMIDlet() throws Exception {
        Phone phone = Phone.start().toMainMenu(false);
        phone.press(Phone.UP).frames(2);
        assertEquals(8009, phone.num("currentItemId"));
        phone.press(Phone.FIRE).frames(6);
        assertEquals(2, phone.num("lastKey"));
        phone.press(Phone.LEFT, Phone.FIRE).frames(10);
        assertTrue((Boolean) phone.get("isTrial"));
        assertNotSame(phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
