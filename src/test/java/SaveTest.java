/*
 * Packs tile groups with GameCanvas.writeGroup and reads them back with readGroup, both called by
 * reflection. The groups use a full set stored in GameCanvas.tiles, so that ids in the buffer map
 * back to the same Box objects.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The packing of a game in progress: hands and stock in order, arms with their crosswise doubles. */
public class SaveTest {
    private static Object call(String name, Object... args) throws Exception {
        return Phone.invoke(GameCanvas.class, name, args);
    }

    /**
     * Ids run row by row: row r holds r-0 to r-r, so 0-0 is id 0, 4-4 is id 14 and 6-6 is id 27.
     */
    private static Box[] set() throws Exception {
        Box[] tiles = new Box[28];
        for (int row = 0, i = 0; row <= 6; row++) {
            for (int col = 0; col <= row; col++, i++) {
                tiles[i] = new Box((byte) row, (byte) col, (byte) i);
            }
        }
        Player2Test.set("tiles", tiles);
        return tiles;
    }

    @Test
    public void handComesBackInItsOrder() throws Exception {
        Box[] tiles = set();
        CellGroup hand = new CellGroup();
        for (int id : new int[] { 7, 3, 20, 0 }) {
            hand.insert(tiles[id], 0);
        }
        byte[] buf = new byte[10];
        // From offset 1 it writes the count and the four ids, and returns 6, the offset after
        // them.
        assertEquals(6, call("writeGroup", buf, 1, hand, false));
        assertArrayEquals(new byte[] { 0, 4, 7, 3, 20, 0, 0, 0, 0, 0 }, buf);
        for (Box t : tiles) {
            t.reset();
        }
        CellGroup back = new CellGroup();
        assertEquals(6, call("readGroup", buf, 1, back));
        assertEquals(4, back.count);
        // The read links the tiles in the order they were packed, head first.
        assertSame(tiles[7], back.head);
        assertSame(tiles[0], back.tail);
        assertSame(tiles[20], back.tail.prev);
    }

    @Test
    public void armKeepsItsPlacementOrderAndTheFlagsOfACrosswiseDouble() throws Exception {
        Box[] tiles = set();
        GameCanvas.armCount = 4;
        GameCanvas.gameMode = 2;
        GameCanvas.centreTile = tiles[8];
        CellGroup arm = new CellGroup();
        arm.insert(tiles[11], 2);
        arm.insert(tiles[14], 2);
        arm.insert(tiles[6], 2);
        tiles[14].flags |= 8;
        arm.removeBox(tiles[11]);
        arm.insert(tiles[11], 0);
        byte[] buf = new byte[8];
        // Count, three ids and one flags byte after the double make 5 bytes, so the next offset is
        // 5.
        assertEquals(5, call("writeGroup", buf, 0, arm, true));
        // by placement, not by link order; the double 4-4 (id 14) carries its flags
        assertArrayEquals(new byte[] { 3, 11, 14, tiles[14].flags, 6, 0, 0, 0 }, buf);
    }
}
