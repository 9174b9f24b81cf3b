import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

/** The ending (state 11), reached by winning the last level of the last planet. */
public class EndingTest {
    @Test
    public void lastLevelWonLeadsThroughTheEndingToTheMainMenu() throws Exception {
        Phone phone = Phone.start().toMainMenu(false).newGameToMap();
        byte[][] stars = (byte[][]) phone.get("levelStates");
        // Levels 0 to 3 of planet 6 are set to 2, so winning level 4 leaves every level of the
        // planet won. Page 0 can then show 100.
        for (int level = 0; level < 4; level++) {
            stars[6][level] = 2;
        }
        MatchTest.openLevel(phone, 6, 4);
        phone.set("totalScore", 50000);
        phone.set("fastPlay", true);
        phone.playSelectedLevel();
        // Up to 100 presses to reach the human's turn (step 2) before the code is typed.
        for (int i = 0; i < 100 && phone.num("screenStep") != 2; i++) {
            phone.press(Phone.FIRE);
        }
        // The code, then *,0,2: player 0 reaches the target
        phone.type("73911").press('*').type("02");
        phone.playMatch(60);
        awaitDialog(phone);
        phone.press(Phone.FIRE).await(9, 10);
        assertEquals(2, stars[6][4]);
        assertEquals(7, phone.num("selectedPlanet"));
        assertEquals(1, phone.num("selectedLevel"));
        assertTrue((phone.num("unlockMask") & 0x80) != 0);
        // The bonus cut-scene: the champion's words, planet 7 row 1
        assertShown(phone, phone.string(3108));

        // The bank is read before the ending, so page 0's income is only what the ending adds.
        int cash = phone.num("bankTotal");
        phone.fireUntil(11, 30);
        // Page 0: the planet's income, all its stars won
        awaitPage(phone, 0);
        int income = phone.num("bankTotal") - cash;
        assertTrue(income > 0);
        assertShown(phone, phone.string(5067).replace("%0", money(income)).replace("%1", phone.string(5032))
                .replace("%2", "100"));
        nextPage(phone, 1);
        assertShown(phone, phone.string(7034));
        // Page 2: the last bonus item (8036) with its icon, unlocked and saved
        nextPage(phone, 2);
        assertNotNull(phone.get("itemIcon"));
        assertTrue((phone.num("unlockedBonuses") & 16) != 0);
        assertTrue((Phone.record("GLDFP")[54] & 16) != 0);
        nextPage(phone, 3);
        // The bank shown on page 3 is the total after page 0: the cash before plus the income.
        assertShown(phone, phone.string(7035).replace("%0", money(cash + income))
                .replace("%1", money(phone.num("totalScore"))));
        nextPage(phone, 4);
        assertShown(phone, phone.string(7036));

        // FIRE on the last page leaves for state 13, and back from there returns to the main menu
        // (state 2).
        phone.press(Phone.FIRE).await(13, 5);
        phone.press(Phone.SOFT_LEFT).await(2, 10);
    }

    /**
     * US grouping whatever the machine's locale, e.g. 50000 gives "50,000".
     */
    static String money(int n) {
        return String.format(Locale.US, "%,d", n);
    }

    /** Waits for the page, its dialog fully open (keys are taken only then). */
    static void awaitPage(Phone phone, int page) throws Exception {
        for (int i = 0; i < 60 && phone.num("endingPage") != page; i++) {
            phone.frames(1);
        }
        assertEquals(page, phone.num("endingPage"));
        awaitDialog(phone);
    }

    static void awaitDialog(Phone phone) throws Exception {
        // This does not fail when 60 frames pass. The next assertion on the dialog does.
        for (int i = 0; i < 60 && phone.num("dialogGrowStep") < 4; i++) {
            phone.frames(1);
        }
    }

    static void nextPage(Phone phone, int page) throws Exception {
        phone.press(Phone.FIRE);
        awaitPage(phone, page);
    }

    /** The page's dialog says the text, however its lines were wrapped. */
    static void assertShown(Phone phone, String text) throws Exception {
        // Both sides have runs of whitespace, newlines included, squeezed to one space.
        assertEquals(text.replaceAll("\\s+", " "), ((String) phone.get("dialogText")).replaceAll("\\s+", " "));
    }
}
