public final class Box {
    public int posX;
    public int posY;
    public byte flags;
    public int anchorX;
    public int anchorY;
    public int textX;
    public int textY;
    public int width;
    public int height;
    public byte state;
    public byte kind;
    public byte orientation;
    public Box next;
    public byte alignment;
    public byte side;
    public byte align;
    public Box prev;
    public byte direction;

    public Box(byte orientation, byte alignment, byte direction) {
        this.orientation = orientation;
        this.alignment = alignment;
        this.direction = direction;
        reset();
    }

    /**
     * The order in reset matters because setFlags runs layout, which reads flags.
     */
    public final void reset() {
        flags = 0;
        state = 0;
        setFlags(true, false);
        next = null;
        prev = null;
    }

    /**
     * Sets width/height, side and align together with the flag bits, then relays out, so posX/posY
     * must already hold the wanted position.
     */
    public final void setFlags(boolean checked, boolean clockwise) {
        if (checked) {
            flags |= 1;
            width = 13;
            height = 24;
            side = 0;
        } else {
            flags &= ~1;
            width = 24;
            height = 13;
            side = 1;
        }
        if (clockwise) {
            flags |= 2;
        } else {
            flags &= ~2;
        }
        align = (byte) (checked ? 4 : 0);
        layout();
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        layout();
    }

    private void layout() {
        // Bit 0 picks the 13x24 shape set in setFlags, bit 1 the mirrored placement; each of the
        // four cases puts one point 2 px in and the other 13 px along the long side.
        if ((flags & 1) != 0) {
            if ((flags & 2) != 0) {
                anchorX = posX + 2;
                anchorY = posY + 13;
                textX = posX + 2;
            } else {
                anchorX = posX + 2;
                anchorY = posY + 2;
                textX = posX + 2;
                textY = posY + 13;
                // textY is already set for this case, so returning skips the shared assignment
                // below.
                return;
            }
        } else if ((flags & 2) != 0) {
            anchorX = posX + 13;
            anchorY = posY + 2;
            textX = posX + 2;
        } else {
            anchorX = posX + 2;
            anchorY = posY + 2;
            textX = posX + 13;
        }
        textY = posY + 2;
    }
}
