import static org.junit.Assert.*;

import org.junit.Test;

/** The planet map, the opponents' presentation before a level, and the typed key codes. */
public class MapTest {
    @Test
    public void cursorMovesAndOnlyAnUnlockedPlanetOpensItsLevels() throws Exception {
        Phone phone = Phone.start().toMainMenu(false).newGameToMap();
        assertEquals(0, phone.num("selectedPlanet"));
        // right, then up: each arrow goes to the neighbour the planet table names
        phone.press(Phone.RIGHT).awaitStep(7, 5);
        // Column 2 of the planet table is the right neighbour, and column 3 the upper one.
        int right = (Integer) phone.call("planetStat", 0, 2);
        assertEquals(right, phone.num("selectedPlanet"));
        phone.press(Phone.UP).awaitStep(7, 5);
        assertEquals(phone.call("planetStat", right, 3), phone.num("selectedPlanet"));
        // a locked planet: FIRE shows the lock hint and stays on the map
        assertEquals(0, phone.num("unlockMask") & 1 << phone.num("selectedPlanet"));
        phone.press(Phone.FIRE).frames(3);
        assertTrue((Boolean) phone.get("showLockHint"));
        assertEquals(7, phone.num("screenStep"));
        // back to planet 0, which opens its level list; back returns to the map
        phone.call("setCursorPlanet", (byte) 0);
        phone.awaitStep(7, 5).press(Phone.FIRE).awaitStep(8, 5);
        assertFalse((Boolean) phone.get("showLockHint"));
        phone.press(Phone.SOFT_LEFT).awaitStep(7, 5);
        // Back from the level list returns to the map, still state 6.
        assertEquals(6, phone.state());
        phone.press(Phone.SOFT_LEFT).await(2, 10).awaitStep(1, 2);
    }

    @Test
    public void opponentsArePresentedPageByPageThenTheMatchLoads() throws Exception {
        Phone phone = Phone.start().toMainMenu(false).newGameToMap();
        // FIRE on planet 0 opens its list. FIRE on the first level leads to the presentation,
        // state 9.
        phone.press(Phone.FIRE).awaitStep(8, 5).press(Phone.FIRE).await(9, 10).awaitStep(1, 5);
        byte[] level = (byte[]) phone.get("levelTable");
        for (int page = 0; page < 3; page++) {
            assertEquals(page, phone.num("opponentPage"));
            // The opponent's name is string 5033 plus byte 6 + page of the level table, shown
            // after the "^3" prefix.
            assertEquals("^3" + phone.string(5033 + level[6 + page]), phone.get("statusText"));
            assertEquals(phone.string(3000 + page), text(phone));
            if (page == 1) {
                // back shows the previous opponent again, and stops at the first
                phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
                assertEquals(0, phone.num("opponentPage"));
                assertEquals(phone.string(3000), text(phone));
                assertEquals(9, phone.state());
                phone.press(Phone.SOFT_RIGHT);
            }
            phone.press(page == 0 ? Phone.SOFT_RIGHT : Phone.FIRE);
        }
        // After the last page the match loads through state 1 into state 4.
        phone.await(1, 2).fireUntil(4, 30);
    }

    @Test
    public void typedCodesUnlockThePlanetsOpenTheLevelsAndWinTheRound() throws Exception {
        Phone phone = Phone.start().toMainMenu(false).newGameToMap();
        // a wrong key starts the unlock sequence over
        phone.type("739#11").type("*00");
        assertFalse((Boolean) phone.get("cheatsEnabled"));
        assertEquals(1, phone.num("unlockMask"));
        phone.type("73911");
        assertTrue((Boolean) phone.get("cheatsEnabled"));
        phone.type("*00");
        // 0x7f sets bits 0 to 6: all seven planets.
        assertEquals(0x7f, phone.num("unlockMask"));
        // the levels of the current planet are all opened, and its level list shown
        phone.call("setCursorPlanet", (byte) 1);
        // "*07" typed on the map opens every level of the cursor's planet and shows its list (step
        // 8).
        phone.awaitStep(7, 5).type("*07").frames(5);
        assertEquals(1, phone.num("selectedPlanet"));
        assertEquals(8, phone.num("screenStep"));
        for (byte state : ((byte[][]) phone.get("levelStates"))[1]) {
            assertTrue(state >= 1);
        }
        // in a match, *02 gives the player the target and so the match
        phone.call("setCursorPlanet", (byte) 0);
        phone.awaitStep(7, 5).press(Phone.FIRE).awaitStep(8, 5).playSelectedLevel();
        // The in-match code is typed at the human's turn.
        awaitTurn(phone);
        phone.type("*02");
        Object player = ((Object[]) phone.get("players"))[0];
        assertEquals(phone.num("targetScore"), Phone.of(player, "score"));
        phone.playMatch(60);
        // Step 21 is the result.
        assertEquals(21, phone.num("screenStep"));
    }

    /** The dialog's text, its line breaks undone. */
    static String text(Phone phone) throws Exception {
        return ((String) phone.get("dialogText")).replace('\n', ' ');
    }

    /** Confirms the match's messages until the human's turn (step 2). */
    static void awaitTurn(Phone phone) throws Exception {
        for (int i = 0; i < 600 && phone.num("screenStep") != 2; i++) {
            int step = phone.num("screenStep");
            // FIRE is pressed only on steps that take it. Other steps are left to run frame by
            // frame.
            if (Phone.confirmable(step)) {
                phone.press(Phone.FIRE);
            } else {
                phone.frames(1);
            }
        }
        // If 600 rounds pass without step 2, this fails.
        phone.awaitStep(2, 1);
    }
}
