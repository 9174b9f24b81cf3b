import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game as a phone runs it: MicroEmulator's headless device starts the packaged MIDlet from its
 * JAD in this JVM. Keys go in through the display, and the game's state is read from the MIDlet's
 * own classes.
 */
final class Phone {
    /**
     * Negative codes are the phone's device keys; digit keys go in as their characters (see type).
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    /**
     * Set with -Djad=...; made absolute once, so every start opens the same file.
     */
    static final String JAD = new File(System.getProperty("jad", "target/dominoes-1.0.0.jad")).getAbsolutePath();

    MIDlet midlet;
    Class<?> game;

    /** Switches the phone on and starts the game. */
    static Phone start() throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (old != null && old.getClass().getName().equals("GloftDOFE")) {
            // The last test's game is switched off first, so that it saves into its own phone.
            MIDletBridge.getMIDletAccess(old).destroyApp(true);
            Thread.sleep(1000);
        }
        // On its own thread, so that this one goes on to poll for the MIDlet it starts.
        new Thread(() -> Headless.main(new String[] { "--quiet", "--device", "org/microemu/device/default/phone.xml", new File(JAD).toURI().toString() })).start();
        // attach skips old, which the bridge may still report as current while the new game
        // starts.
        return new Phone().attach(old);
    }

    /** Starts the game again on the same phone, its record stores kept. */
    Phone restart() throws Exception {
        MIDlet old = midlet;
        MIDletBridge.getMIDletAccess(old).destroyApp(true);
        Thread.sleep(1000);
        // Opening the JAD alone only lists its MIDlets in the emulator's launcher; initMIDlet(true)
        // opens it again and starts its MIDlet, as at switch-on, with the same record stores.
        Common common = (Common) field(Common.class, "instance").get(null);
        new Thread(() -> common.initMIDlet(true)).start();
        return attach(old);
    }

    /**
     * Polls every 50 ms, 200 times (10 s), for a GloftDOFE that is not old. GameCanvas comes from
     * that MIDlet's class loader, so its statics are the running game's, not those of the
     * GameCanvas on the test class path.
     */
    private Phone attach(MIDlet old) throws Exception {
        for (int i = 0; i < 200; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != old && m.getClass().getName().equals("GloftDOFE")) {
                midlet = m;
                game = m.getClass().getClassLoader().loadClass("GameCanvas");
                return this;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Taps each key in turn: pressed and released, then a few frames for the game to see it. */
    Phone press(int... keys) throws Exception {
        for (int k : keys) {
            display().keyPressed(k);
            display().keyReleased(k);
            // Pressed and released with no wait between; the frames after are the game's time to
            // notice the tap.
            frames(3);
        }
        return this;
    }

    Phone hold(int key, int frames) throws Exception {
        display().keyPressed(key);
        frames(frames);
        display().keyReleased(key);
        frames(2);
        return this;
    }

    /** Taps the digit keys of a code, e.g. "73911". */
    Phone type(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            // The char widens to its code, e.g. '7' to 55, MIDP's key code for the digit 7.
            press(c);
        }
        return this;
    }

    Phone frames(int n) throws InterruptedException {
        // A frame is taken as 66 ms, e.g. 3 frames sleep 198 ms; nothing here follows the game's
        // real frames.
        Thread.sleep(66L * n);
        return this;
    }

    /** The screen state: the top of GameCanvas's state stack. */
    int state() throws Exception {
        return num("currentState");
    }

    /** Waits up to the given seconds for the state, tapping nothing. */
    Phone await(int state, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20 && state() != state; i++) {
            Thread.sleep(50);
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + " where " + state + " was awaited");
        }
        return this;
    }

    Object get(String name) throws Exception {
        return field(game, name).get(null);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /**
     * The value's boxed type must fit the field, e.g. (byte) 4 for a byte field: reflection widens
     * but never narrows, so an Integer there throws.
     */
    void set(String name, Object value) throws Exception {
        field(game, name).set(null, value);
    }

    /** A field of an object of the game's classes. */
    static Object of(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a static method of GameCanvas by name (the only one of that name and arity). */
    Object call(String name, Object... args) throws Exception {
        return invoke(game, name, args);
    }

    /**
     * Static methods only; the first match in getDeclaredMethods order wins, so two overloads of
     * one arity are not told apart.
     */
    static Object invoke(Class<?> c, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    String string(int id) throws Exception {
        return (String) call("getString", id);
    }

    /** A pixel of the phone's screen as the game last painted it, as 0xRRGGBB. */
    static int pixel(int x, int y) throws Exception {
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        EmulatorContext context = (EmulatorContext) field(display.getClass(), "context").get(display);
        J2SEMutableImage screen = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        return ((java.awt.image.BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** The one record of a record store, or null when there is none. */
    static byte[] record(String store) {
        try {
            // With false a missing store throws instead of being made; that and any other failure
            // give null. Record id 1 is the store's first record.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** From switched on to the main menu: the sound question answered, the title passed. */
    Phone toMainMenu(boolean sound) throws Exception {
        // State 3 is the sound question; with sound, LEFT moves the choice before FIRE confirms
        // it.
        await(3, 20);
        frames(8);
        if (sound) {
            press(LEFT);
        }
        press(FIRE).await(2, 10).frames(4).press(FIRE).frames(4);
        return this;
    }

    /** Waits for a step of the current screen (GameCanvas.screenStep). */
    Phone awaitStep(int step, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20 && num("screenStep") != step; i++) {
            Thread.sleep(50);
        }
        if (num("screenStep") != step) {
            throw new AssertionError("step " + num("screenStep") + " where " + step + " was awaited");
        }
        return this;
    }

    /** Taps FIRE until the state is reached (dialogs, hints and loading screens in between). */
    Phone fireUntil(int state, int seconds) throws Exception {
        // Each tap takes about 200 ms, so seconds * 3 taps fill roughly the given time; the await
        // adds one second.
        for (int i = 0; i < seconds * 3 && state() != state; i++) {
            press(FIRE);
        }
        return await(state, 1);
    }

    /** From the main menu through a new game's name entry to the planet map. */
    Phone newGameToMap() throws Exception {
        press(FIRE).await(8, 10).frames(4);
        press(SOFT_RIGHT).await(1, 10);
        fireUntil(6, 30);
        // At most 60 taps, and no error if step 7 is not reached by then.
        for (int i = 0; i < 60 && num("screenStep") != 7; i++) {
            press(FIRE);
        }
        return this;
    }

    /** From the map's level list (screenStep 8) to the match, through the opponents' presentation. */
    Phone playSelectedLevel() throws Exception {
        press(FIRE).await(9, 10);
        return fireUntil(4, 40);
    }

    /**
     * Plays the human's turns until the match is over (its result open and taking keys): picks a
     * tile the game marks legal and plays it on the first legal arm, and confirms every message.
     */
    Phone playMatch(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Runs while the match (state 4) lasts, until step 21 with its dialog grown to step 4 or
        // more, when the result takes keys.
        while (state() == 4 && (num("screenStep") != 21 || num("dialogGrowStep") < 4)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the match did not end, at step " + num("screenStep"));
            }
            int step = num("screenStep");
            if (step == 2) {
                playLegalTile();
            } else if (confirmable(step)) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
        return this;
    }

    /** The match's steps that FIRE moves on: arm choice, flip, bubble, round end, draw, messages. */
    static boolean confirmable(int step) {
        return step == 3 || step == 4 || step == 13 || step == 17 || step == 18 || step == 20 || step == 24;
    }

    private void playLegalTile() throws Exception {
        Object hand = of(((Object[]) get("players"))[0], "hand");
        Object picked = get("selectedTile");
        int from = (Integer) hand.getClass().getMethod("indexOf", picked.getClass()).invoke(hand, picked);
        int to = -1;
        int i = 0;
        for (Object b = of(hand, "head"); b != null; b = of(b, "next"), i++) {
            // The first tile whose state has any arm bit set; the byte is read unsigned.
            if (((Byte) of(b, "state") & 0xff) != 0 && to < 0) {
                to = i;
            }
        }
        // The cursor moves one tile per RIGHT or LEFT in hand order. When no tile is marked, to
        // stays -1 and LEFT is pressed from + 1 times.
        for (; from < to; from++) {
            press(RIGHT);
        }
        for (; from > to; from--) {
            press(LEFT);
        }
        press(FIRE);
    }
}
