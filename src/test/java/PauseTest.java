import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The pause menu of a match, and the game saved and continued after the phone restarts it. */
public class PauseTest {
    @Test
    public void pauseMenuResumesOpensOptionsAndHelpAndAsksBeforeLeaving() throws Exception {
        Phone phone = toMatch();
        // SOFT_RIGHT at the human's turn opens the pause menu (state 5). Its first item, 8005,
        // resumes.
        phone.press(Phone.SOFT_RIGHT).await(5, 2).frames(4);
        assertEquals(8005, items(phone)[0]);
        // Resuming returns to the match at the human's turn, step 2.
        phone.press(Phone.FIRE).await(4, 2);
        assertEquals(2, phone.num("screenStep"));
        // the options of a match: no data reset, help or About among them
        phone.press(Phone.SOFT_RIGHT).await(5, 2).frames(4);
        choose(phone, 8008);
        assertEquals(8011, items(phone)[0]);
        // The data reset item 8015 is not in this list.
        assertFalse(Arrays.toString(items(phone)).contains("8015"));
        phone.press(Phone.SOFT_LEFT).frames(4);
        assertEquals(8005, items(phone)[0]);
        // the match's help has its three pages, and back returns to the pause menu
        choose(phone, 8010);
        phone.await(7, 2);
        // The status shows the help item's label and the page of three.
        assertEquals(phone.string(8010) + " 1/3", phone.get("statusText"));
        phone.press(Phone.SOFT_LEFT).await(5, 2).frames(4);
        assertEquals(8005, items(phone)[0]);
        // "Main menu" asks first, saying the game is kept; "No" stays in the menu
        choose(phone, 8006);
        assertTrue(MapTest.text(phone).endsWith(phone.string(8031)));
        // RIGHT, FIRE answers no and stays in the pause menu.
        phone.press(Phone.RIGHT, Phone.FIRE).frames(4);
        assertEquals(5, phone.state());
        assertEquals(8005, items(phone)[0]);
        choose(phone, 8006);
        // LEFT, FIRE answers yes: the match is left through state 1 for the main menu.
        phone.press(Phone.LEFT, Phone.FIRE).await(1, 2).fireUntil(2, 20);
    }

    @Test
    public void matchLeftForTheMainMenuIsContinuedAfterARestart() throws Exception {
        Phone phone = toMatch();
        // Scores and hand tile ids are taken now to compare with the continued match.
        String hands = hands(phone);
        phone.press(Phone.SOFT_RIGHT).await(5, 2).frames(4);
        choose(phone, 8006);
        phone.press(Phone.LEFT, Phone.FIRE).await(1, 2).fireUntil(2, 20);
        // Leaving the match saved it.
        assertNotNull(Phone.record("GLDFI"));
        phone.restart().toMainMenu(false);
        // A saved match makes 8001 the first item.
        assertEquals(8001, items(phone)[0]);
        phone.press(Phone.FIRE).await(1, 2).fireUntil(4, 30);
        MapTest.awaitTurn(phone);
        assertEquals(hands, hands(phone));
    }

    @Test
    public void wonLevelIsKeptAndContinuedAfterARestart() throws Exception {
        Phone phone = toMatch();
        // The code, then "*02", wins the round. The result leads back to the map.
        phone.type("73911").type("*02").playMatch(60).fireUntil(6, 30);
        byte[][] states = (byte[][]) phone.get("levelStates");
        assertEquals(2, states[0][0]);
        // the progress record: levelStates from byte 3
        assertEquals(2, Phone.record("GLDFP")[3]);
        phone.restart().toMainMenu(false);
        assertEquals(8001, items(phone)[0]);
        // one level of 35 with all three stars: 20% of planet 0, 2% in all
        assertEquals(phone.string(8001) + " 2%", ((String[]) phone.get("labels"))[0]);
        phone.press(Phone.FIRE).await(1, 2).fireUntil(6, 30);
        assertEquals(2, ((byte[][]) phone.get("levelStates"))[0][0]);
    }

    /** A new game's first level, at the human's first turn. */
    static Phone toMatch() throws Exception {
        Phone phone = Phone.start().toMainMenu(false).newGameToMap();
        phone.press(Phone.FIRE).awaitStep(8, 5).playSelectedLevel();
        MapTest.awaitTurn(phone);
        return phone;
    }

    static int[] items(Phone phone) throws Exception {
        return (int[]) phone.get("itemIds");
    }

    /** Moves down the open list to the item and selects it. */
    static void choose(Phone phone, int id) throws Exception {
        for (int i = 0; i < 10 && phone.num("currentItemId") != id; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(id, phone.num("currentItemId"));
        phone.press(Phone.FIRE).frames(4);
    }

    /** Each player's score and the ids of the tiles in hand, in order. */
    static String hands(Phone phone) throws Exception {
        StringBuilder s = new StringBuilder();
        for (Object p : (Object[]) phone.get("players")) {
            s.append(Phone.of(p, "score")).append(':');
            // Walks the hand from its head along next.
            for (Object b = Phone.of(Phone.of(p, "hand"), "head"); b != null; b = Phone.of(b, "next")) {
                s.append(Phone.of(b, "id")).append(',');
            }
            s.append(' ');
        }
        return s.toString();
    }
}
