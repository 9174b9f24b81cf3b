/*
 * Tests that drive the game from start-up through the main menu by simulated key presses and frame
 * steps, checking its state and fields after each step. Each test starts a fresh Phone and usually
 * declines sound on the way to the main menu. The sound test swaps in a recording device for its
 * duration and always restores the real one afterwards.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Start-up, the main menu's own screens, sound and vibration, and exit. */
public class MenuTest {
    @Test
    public void startsThroughTheSoundQuestionToTheMainMenu() throws Exception {
        Phone phone = Phone.start().toMainMenu(false);
        assertEquals(2, phone.state());
        assertEquals(1, phone.num("screenStep"));
        int[] items = (int[]) phone.get("itemIds");
        assertEquals(8002, items[0]);
        assertEquals("New game", phone.string(items[0]));
        assertFalse((Boolean) phone.get("soundEnabled"));
        assertNull(phone.get("musicPlayer"));
    }

    @Test
    public void moreGamesOpensAndClosesOnBackOrSelect() throws Exception {
        Phone phone = Phone.start().toMainMenu(false);
        phone.press(Phone.DOWN, Phone.DOWN).frames(2);
        assertEquals(8004, phone.num("currentItemId"));
        phone.press(Phone.FIRE).await(13, 5);
        // SOFT_LEFT leaves the More games screen (state 13) through state 1 back to the main menu
        // (state 2); the menu's screenStep must be 1 within four frames, not replayed through its
        // opening steps.
        phone.press(Phone.SOFT_LEFT).await(1, 5).await(2, 10).frames(4);
        assertEquals("the menu opens again at once", 1, phone.num("screenStep"));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE).await(13, 5);
        phone.press(Phone.FIRE).await(1, 5).await(2, 10);
    }

    @Test
    public void soundsAndVibrationWhenSwitchedOn() throws Exception {
        final List<Integer> vibrations = new ArrayList<Integer>();
        Phone phone = Phone.start();
        final Device device = DeviceFactory.getDevice();
        // A dynamic proxy records the argument of every vibrate call and forwards every call to
        // the real device, so the emulator keeps working while the test counts vibrations.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
        try {
            phone.toMainMenu(true).frames(10);
            // the title's tune, resource 28
            assertNotNull(phone.get("musicPlayer"));
            // The clip index is kept relative to resource 17, so resource 28 reads as 11.
            assertEquals(28 - 17, phone.num("currentClip"));
            phone.newGameToMap().type("73911");
            // Typing the key code once vibrates exactly once while vibration is on.
            assertEquals(1, vibrations.size());
            phone.set("vibrationOn", false);
            phone.type("73911");
            assertEquals("vibration switched off", 1, vibrations.size());
        } finally {
            // Restored in finally so a failed assertion cannot leave the proxy installed for later
            // tests.
            DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void exitAskedAndConfirmedEndsTheMIDlet() throws Exception {
        Phone phone = Phone.start().toMainMenu(false);
        // UP from the first item reaches Exit, item 8009.
        phone.press(Phone.UP).frames(2);
        assertEquals(8009, phone.num("currentItemId"));
        phone.press(Phone.FIRE).frames(6);
        assertEquals(2, phone.num("screenStep"));
        // LEFT moves the exit question to its confirming answer before FIRE accepts it.
        phone.press(Phone.LEFT, Phone.FIRE).frames(10);
        assertTrue((Boolean) phone.get("quitRequested"));
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        // every screen was left, and the stack holds only the "no state" entry
        assertEquals(-1, phone.state());
        assertEquals(0, phone.num("stateStackIndex"));
    }
}
