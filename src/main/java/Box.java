/**
 * Stores a box's high, low and id values, position, orientation and list links, and derives two
 * anchor points from posX/posY and the flag bits. setFlags and setPosition each store their input
 * and then call layout, so highX/highY/lowX/lowY follow the latest position and orientation. reset
 * clears flags, state and links and restores the upright, unmirrored layout.
 */
public final class Box {
    public int posX;
    public int posY;
    /**
     * Bit 1 means upright (13 by 24), bit 2 means mirrored; setFlags changes only these two bits.
     */
    public byte flags;
    public int highX;
    public int highY;
    public int lowX;
    public int lowY;
    public int width;
    public int height;
    public byte state;
    public byte placeIndex;
    public byte high;
    public Box next;
    public byte low;
    public byte face;
    public byte pipTransform;
    public Box prev;
    public byte id;

    public Box(byte high, byte low, byte id) {
        this.high = high;
        this.low = low;
        this.id = id;
        reset();
    }

    public final void reset() {
        flags = 0;
        state = 0;
        // Recomputes the points from the current posX/posY, which are zero right after
        // construction.
        setFlags(true, false);
        next = null;
        prev = null;
    }

    /**
     * Sets width/height, face and pipTransform together with the flag bits, then relays out, so posX/posY
     * must already hold the wanted position.
     */
    public final void setFlags(boolean upright, boolean mirrored) {
        if (upright) {
            flags |= 1;
            width = 13;
            height = 24;
            face = 0;
        } else {
            flags &= ~1;
            width = 24;
            height = 13;
            face = 1;
        }
        if (mirrored) {
            flags |= 2;
        } else {
            flags &= ~2;
        }
        pipTransform = (byte) (upright ? 4 : 0);
        layout();
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        layout();
    }

    private void layout() {
        if ((flags & 1) != 0) {
            // Example: upright and mirrored at (10,20) puts high at (12,33) and low at (12,22).
            if ((flags & 2) != 0) {
                highX = posX + 2;
                highY = posY + 13;
                lowX = posX + 2;
            } else {
                highX = posX + 2;
                highY = posY + 2;
                lowX = posX + 2;
                lowY = posY + 13;
                // lowY is already set for this case, so returning skips the shared assignment
                // below.
                return;
            }
        } else if ((flags & 2) != 0) {
            // Sideways and mirrored at (0,0) gives high (13,2) and low (2,2).
            highX = posX + 13;
            highY = posY + 2;
            lowX = posX + 2;
        } else {
            highX = posX + 2;
            highY = posY + 2;
            lowX = posX + 13;
        }
        lowY = posY + 2;
    }
}
