/*
 * Tests CellGroup's three insert modes, removal at the head, middle and tail, and its lookups by
 * list position and by placement index. JUnit builds a fresh instance per test, so each test
 * starts with an empty group and three unlinked tiles whose high halves 1, 2 and 3 name them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The linked groups of tiles: stock, hands and arms. */
public class CellGroupTest {
    private final CellGroup group = new CellGroup();
    private final Box a = Player2Test.tile(1, 0);
    private final Box b = Player2Test.tile(2, 0);
    private final Box c = Player2Test.tile(3, 0);

    /**
     * Spells the list head to tail by high half and asserts both links on the way, so every order
     * check also proves the prev links and the tail.
     */
    private String order() {
        StringBuilder s = new StringBuilder();
        for (Box x = group.head; x != null; x = x.next) {
            s.append(x.high);
            if (x.next == null) {
                assertSame(group.tail, x);
            } else {
                assertSame(x, x.next.prev);
            }
        }
        return s.toString();
    }

    @Test
    public void insertModesFrontBackAndPlacement() {
        group.insert(b, 0);
        // Mode 1 puts a before b at the head; mode 0 then appends c, giving "123".
        group.insert(a, 1);
        group.insert(c, 0);
        assertEquals("123", order());
        assertEquals(3, group.count);
        assertSame(c, group.tail);

        CellGroup arm = new CellGroup();
        group.removeBox(c);
        // Mode 2 takes the arm's count before the insert: c gets 0, then b gets 1.
        arm.insert(c, 2);
        group.removeBox(b);
        arm.insert(b, 2);
        assertEquals(0, c.placeIndex);
        assertEquals(1, b.placeIndex);
        assertSame(b, arm.tail);
    }

    @Test
    public void removalRelinksHeadMiddleAndTail() {
        group.insert(a, 0);
        group.insert(b, 0);
        group.insert(c, 0);
        group.removeBox(b);
        assertEquals("13", order());
        assertNull(b.next);
        assertNull(b.prev);
        group.removeBox(a);
        group.removeBox(c);
        assertEquals("", order());
        assertNull(group.head);
        assertNull(group.tail);
        assertEquals(0, group.count);
    }

    @Test
    public void lookupsByPositionAndByPlacement() {
        group.insert(a, 2);
        group.insert(b, 2);
        group.insert(c, 2);
        assertEquals(2, group.indexOf(c));
        assertEquals(-1, new CellGroup().indexOf(c));
        assertSame(b, group.boxAt(1));
        assertNull(group.boxAt(3));
        // With i at -1 the walk never runs and the negative index yields null.
        assertNull(group.boxAt(-1));
        // removal keeps the placement indexes, so a loop upwards still finds every tile
        group.removeBox(a);
        assertSame(b, group.get(1));
        assertNull(group.get(0));
        assertSame(c, group.boxAt(1));
        int found = 0;
        // n stays 3 rather than group.count, which shrinks as tiles go; i 0 finds nothing, 1 and 2
        // find b and c.
        for (int i = 0, n = 3; i < n; i++) {
            Box x = group.get(i);
            if (x != null) {
                group.removeBox(x);
                found++;
            }
        }
        assertEquals(2, found);
        assertEquals(0, group.count);
    }
}
