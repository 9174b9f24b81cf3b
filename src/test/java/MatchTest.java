import static org.junit.Assert.*;

import org.junit.Test;

/** Matches played to their end, through the map's level list. */
public class MatchTest {
    @Test
    public void firstLevelPlayedFromTheMapToTheResult() throws Exception {
        Phone phone = Phone.start().toMainMenu(false).newGameToMap();
        assertEquals(6, phone.state());
        phone.press(Phone.FIRE).awaitStep(8, 5);
        phone.playSelectedLevel().playMatch(600);
        assertEquals(21, phone.num("screenStep"));
        assertMatchEnded(phone);
    }

    /** A level of each game mode with rules of its own, played for one round. */
    @Test
    public void eachModePlaysARoundToTheResult() throws Exception {
        // mode, planet, level: the plain mode 0 and modes 2 to 7 (the first level is mode 1)
        int[][] levels = { { 0, 0, 1 }, { 2, 0, 4 }, { 3, 0, 2 }, { 4, 2, 2 }, { 5, 3, 3 }, { 6, 2, 0 }, { 7, 1, 2 } };
        for (int[] level : levels) {
            Phone phone = Phone.start().toMainMenu(false).newGameToMap();
            openLevel(phone, level[1], level[2]);
            // fast play: the opponents wait less
            phone.set("fastPlay", true);
            phone.playSelectedLevel();
            assertEquals(level[0], phone.num("gameMode"));
            // A target of 1 ends the round at the first points scored.
            phone.set("targetScore", 1);
            phone.playMatch(600);
            assertMatchEnded(phone);
        }
    }

    /** From the map, the level opened and selected in the level list, with cash for its fee. */
    static void openLevel(Phone phone, int planet, int level) throws Exception {
        // 0x7f opens all seven planets. Setting the level to 1 opens it, and 100000 covers its
        // fee.
        phone.set("unlockMask", (byte) 0x7f);
        ((byte[][]) phone.get("levelStates"))[planet][level] = 1;
        phone.set("bankTotal", 100000);
        phone.call("setCursorPlanet", (byte) planet);
        phone.awaitStep(7, 5).press(Phone.FIRE).awaitStep(8, 5);
        for (int i = phone.num("selectedIndex"); i < level; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(level, phone.num("selectedLevel"));
    }

    /** The result is shown, the winner reached the target, and no tile was lost or doubled. */
    static void assertMatchEnded(Phone phone) throws Exception {
        assertEquals(21, phone.num("screenStep"));
        Object[] players = (Object[]) phone.get("players");
        int mode = phone.num("gameMode");
        // In modes 6 and 7 the lowest score is the best, and no target is checked.
        int best = mode == 6 || mode == 7 ? Integer.MAX_VALUE : 0;
        // Every tile is counted: stock, centre, hands and arms.
        int tiles = count(phone.get("stock")) + (phone.get("centreTile") != null ? 1 : 0);
        for (Object p : players) {
            int score = (Integer) Phone.of(p, "score");
            best = mode == 6 || mode == 7 ? Math.min(best, score) : Math.max(best, score);
            tiles += count(Phone.of(p, "hand"));
        }
        for (Object arm : (Object[]) phone.get("arms")) {
            tiles += count(arm);
        }
        int set = phone.num("maxPip");
        // A double-n set holds (n + 1)(n + 2) / 2 tiles, e.g. 28 for n = 6.
        assertEquals((set + 1) * (set + 2) / 2, tiles);
        if (mode != 6 && mode != 7) {
            assertTrue(best >= phone.num("targetScore"));
        }
    }

    /** The boxes linked from a group's head, checked against its count and its tail. */
    static int count(Object group) throws Exception {
        int n = 0;
        Object last = null;
        for (Object b = Phone.of(group, "head"); b != null; b = Phone.of(b, "next")) {
            // Each box's prev must be the box before it, and null for the head.
            assertSame(last, Phone.of(b, "prev"));
            last = b;
            n++;
        }
        // The tail and count kept by the group must agree with the walk.
        assertSame(last, Phone.of(group, "tail"));
        assertEquals(n, Phone.of(group, "count"));
        return n;
    }
}
