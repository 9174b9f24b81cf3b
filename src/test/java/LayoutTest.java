import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The arms' layout paths (resource 10) as the game lays tiles along them: every tile touches the
 * one before it, stays inside the board's width and runs into no other tile.
 */
public class LayoutTest {
    /** Entry i of the built resource file, read the way GameCanvas.loadResourceIndex finds it. */
    static byte[] resource(int index) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream("target/classes/0"))) {
            // The first int counts from just after itself. Adding 4 makes offset a position from
            // the file's start.
            int offset = in.readInt() + 4;
            int n = in.readUnsignedShort();
            in.readUnsignedByte();
            int[] sizes = new int[n];
            for (int i = 0; i < n; i++) {
                in.readUTF();
                sizes[i] = in.readUnsignedShort();
                in.read();
            }
            // Entries lie back to back, so an entry starts after the sizes of all entries before
            // it.
            for (int i = 0; i < index; i++) {
                offset += sizes[i];
            }
            in.skipBytes(offset - 4 - 2 - 1 - n * 5);
            byte[] data = new byte[sizes[index]];
            in.readFully(data);
            return data;
        }
    }

    @Test
    public void everyLayoutKeepsItsArmsApartAndOnTheBoard() throws Exception {
        Sprite paths = new Sprite();
        paths.load(resource(10), 0);
        assertEquals(24, paths.frameCounts.length);
        Player2Test.set("layoutPaths", paths);
        // Eight markers and arm spots, more than the four arms the largest layout uses.
        Button[] markers = new Button[8];
        for (int i = 0; i < 8; i++) {
            markers[i] = new Button(paths);
        }
        Player2Test.set("markers", markers);
        Player2Test.set("armSpots", new int[8][4]);
        Player2Test.set("placementSpot", new int[3]);
        GameCanvas.gameMode = 0;
        // Ten two-arm layouts at bases 0 to 18 and one four-arm layout at base 20 take 10 * 2 + 4
        // = 24 path frames, the count asserted above.
        for (int base = 0; base <= 20; base += 2) {
            lay(paths, base == 20 ? 4 : 2, base);
        }
    }

    @Test
    public void aTileInASlotOverlapsItAndOneBeyondItDoesNot() throws Exception {
        // a 24 x 13 slot at (52, 42), then a 13 x 24 one
        assertEquals(true, call("rectsOverlap", 52, 42, 0, 52, 42));
        // A tile at x 76 starts where the 24-wide slot from 52 ends (52 + 24). Sharing an edge is
        // no overlap.
        assertEquals(false, call("rectsOverlap", 52, 42, 0, 76, 42));
        // The upright slot ends at y 42 + 24 = 66.
        assertEquals(false, call("rectsOverlap", 52, 42, 1, 52, 66));
    }

    private void lay(Sprite paths, int arms, int base) throws Exception {
        Player2Test.set("layoutBase", base);
        GameCanvas.armCount = (byte) arms;
        GameCanvas.arms = new CellGroup[arms];
        for (int i = 0; i < arms; i++) {
            GameCanvas.arms[i] = new CellGroup();
        }
        GameCanvas.openEnds = new byte[arms];
        int[] slot = (int[]) Phone.field(GameCanvas.class, "placementSpot").get(null);
        List<Box> laid = new ArrayList<Box>();
        // Doubles all of one value, so that any tile fits any arm.
        for (int k = -1; k < 15; k++) {
            for (int arm = k < 0 ? -1 : 0; arm < (k < 0 ? 0 : arms); arm++) {
                Box t = new Box((byte) 6, (byte) 6, (byte) 0);
                // The tile t must touch: the centre for an arm's first tile, otherwise the arm's
                // tail. It is taken before settleCard places t.
                Box anchor = arm < 0 ? null : GameCanvas.arms[arm].count == 0 ? GameCanvas.centreTile : GameCanvas.arms[arm].tail;
                // The order matters: orientCard uses the slot computeSlot filled, and settleCard
                // places the oriented tile.
                call("computeSlot", arm, slot, t);
                call("orientCard", t, arm, GameCanvas.openEnds, slot);
                call("settleCard", t, arm);
                String where = "layout " + base + " arm " + arm + " tile " + k;
                // The board spans x 10 to 119.
                assertTrue(where, t.posX >= 10 && t.posX + t.width <= 119);
                for (Box other : laid) {
                    assertFalse(where, overlap(t, other, 0));
                }
                if (anchor != null) {
                    // Tiles keep a 1 px gap, so a tile touches its anchor only when grown by 1 px.
                    assertTrue(where, overlap(t, anchor, 1));
                }
                laid.add(t);
            }
        }
    }

    // Tiles take 24x13 or 13x24 with their 1 px gap; grow 1 px to test that two touch.
    private static boolean overlap(Box a, Box b, int grow) {
        // The comparisons are strict, so rectangles that share only an edge do not overlap.
        return a.posX - grow < b.posX + b.width && b.posX < a.posX + a.width + grow
            && a.posY - grow < b.posY + b.height && b.posY < a.posY + a.height + grow;
    }

    private static Object call(String name, Object... args) throws Exception {
        return Phone.invoke(GameCanvas.class, name, args);
    }
}
