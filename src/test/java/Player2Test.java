/*
 * Checks Player2's move finding and choosing against static GameCanvas table fields, which each
 * test sets before calling. The table starts as a two-armed game with centre 3-5, open ends 3 and
 * 5, and an empty hand. canPlay marks each held Box's state with the arms it fits, one bit per arm
 * (1 the first, 2 the second, 3 both), and returns whether any tile fits. pickBox returns one tile
 * and leaves its chosen arm index in state.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** A seat's legal moves and the computer's choice, on the game's own rules (GameCanvas statics). */
public class Player2Test {
    private Player2 seat;

    @Before
    public void table() {
        GameCanvas.gameMode = 0;
        GameCanvas.armCount = 2;
        GameCanvas.centreTile = tile(3, 5);
        // Only the first armCount slots are read, and -1 marks a closed end.
        GameCanvas.openEnds = new byte[] { 3, 5, -1, -1 };
        seat = new Player2((byte) 1, (byte) 2);
        seat.hand = new CellGroup();
    }

    static Box tile(int a, int b) {
        return new Box((byte) a, (byte) b, (byte) 0);
    }

    private Box hold(int a, int b) {
        Box t = tile(a, b);
        seat.hand.insert(t, 0);
        return t;
    }

    @Test
    public void legalArmsFollowTheOpenEnds() {
        // 3-1 fits end 3 only, 5-3 fits both ends, and 6-6 fits neither.
        Box left = hold(3, 1);
        Box both = hold(5, 3);
        Box none = hold(6, 6);
        assertTrue(seat.canPlay());
        assertEquals(1, left.state);
        assertEquals(3, both.state);
        assertEquals(0, none.state);
        // an arm past the number of arms, or closed (-1), takes nothing
        GameCanvas.openEnds = new byte[] { 2, 2, 6, -1 };
        assertFalse(seat.canPlay());
        assertEquals(0, none.state);
    }

    @Test
    public void withoutACentreAnyTileOpens() {
        GameCanvas.centreTile = null;
        Box t = hold(6, 2);
        assertTrue(seat.canPlay());
        assertTrue(t.state != 0);
    }

    @Test
    public void sevensMatchBySumAndTheirSpecialTilesGoAnywhere() {
        GameCanvas.gameMode = 5;
        GameCanvas.openEnds = new byte[] { 3, 1, -1, -1 };
        // With ends 3 and 1, 4-2 fits the first arm because 4 + 3 = 7. 3-3 makes only 6 or 4. 5-2
        // and 0-0 fit every arm.
        Box sum = hold(4, 2);
        Box plain = hold(3, 3);
        Box seven = hold(5, 2);
        Box blank = hold(0, 0);
        seat.canPlay();
        assertEquals(1, sum.state);
        assertEquals(0, plain.state);
        assertEquals(3, seven.state);
        assertEquals(3, blank.state);
        // an end that is closed is no 7 - 8 match
        GameCanvas.armCount = 4;
        GameCanvas.openEnds = new byte[] { -1, -1, -1, -1 };
        seat.hand = new CellGroup();
        assertFalse(seat.canPlay());
        // 8 + (-1) would also make 7.
        Box eight = hold(8, 8);
        assertFalse(seat.canPlay());
        assertEquals(0, eight.state);
    }

    @Test
    public void ownArmsModeLimitsTheArmsToTheSeat() throws Exception {
        GameCanvas.gameMode = 6;
        GameCanvas.armCount = 4;
        GameCanvas.playerCount = 4;
        GameCanvas.openEnds = new byte[] { 3, 3, 3, 3 };
        set("previousSeatPassed", false);
        set("activePlayer", seat);
        seat.seatPosition = 3;
        Box t = hold(3, 1);
        seat.canPlay();
        // Of the four arms open at 3, the seat at position 3 is given one, so only one bit is set.
        assertEquals(2, t.state);
    }

    @Test
    public void computerPlaysALegalTileOnALegalArm() {
        hold(6, 6);
        hold(3, 1);
        Box heavy = hold(5, 6);
        seat.canPlay();
        // 5-6 goes on end 5, the second arm, so state now reads 1, its arm index.
        Box played = seat.pickBox();
        // the strongest level sheds the most pips
        assertSame(heavy, played);
        assertEquals(1, played.state);
        // a weak one still plays only what is legal
        Player2 weak = new Player2((byte) 2, (byte) 0);
        weak.hand = seat.hand;
        // Every pick must be 3-1 on arm 0 or 5-6 on arm 1, and 6-6 never fits.
        for (int i = 0; i < 20; i++) {
            weak.canPlay();
            Box b = weak.pickBox();
            assertTrue(b.high == 3 || b.high == 5 || b.low == 3 || b.low == 5);
            assertEquals(b.high == 3 || b.low == 3 ? 0 : 1, b.state);
        }
    }

    @Test
    public void openerIsTheHighestDouble() {
        GameCanvas.centreTile = null;
        hold(6, 5);
        Box low = hold(2, 2);
        // highestDouble passes over 6-5 and returns the largest double held, or null when there is
        // none.
        assertSame(low, seat.highestDouble());
        Box high = hold(4, 4);
        assertSame(high, seat.highestDouble());
        seat.canPlay();
        assertSame(high, seat.pickBox());
        seat.hand = new CellGroup();
        hold(6, 5);
        assertNull(seat.highestDouble());
        assertTrue(seat.hasCards());
        seat.hand.removeBox(seat.hand.head);
        assertFalse(seat.hasCards());
    }

    static void set(String name, Object value) throws Exception {
        Phone.field(GameCanvas.class, name).set(null, value);
    }
}
