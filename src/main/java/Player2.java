/**
 * One seat at the table, the human (character -1) or a computer opponent.
 */
public final class Player2 {
    public CellGroup hand;
    // Running total over the rounds of a game, and the points of the current round.
    public int score;
    public int roundScore;
    // 0 bottom (the human), 1 left, 2 top, 3 right.
    public byte seatPosition;
    public byte characterIndex;
    public String label;
    // AI strength 0..2.
    private byte level;

    public Player2(byte character, byte level) {
        characterIndex = character;
        this.level = level;
        // A negative character is the human. The others take their names from string 5033 +
        // character.
        label = character < 0 ? GameCanvas.playerName : GameCanvas.getString(5033 + character);
    }

    /**
     * Stores in each hand tile's state the mask of the arms it may be played on and tells whether
     * any tile has one. With no centre yet every tile may open the board.
     */
    public final boolean canPlay() {
        boolean any = false;
        int allowed = GameCanvas.targetMask();
        byte[] open = GameCanvas.openEnds;
        for (Box b = hand.head; b != null; b = b.next) {
            int mask = 0;
            if (GameCanvas.centreTile == null) {
                // Bit 0 alone, so pickBox opens on arm 0.
                mask = 1;
            } else {
                for (int i = 0; i < GameCanvas.armCount; i++) {
                    // -1 is a closed arm. The tiles of isWildTile go on any open arm, since
                    // orientCard lets them keep either half outwards.
                    if (open[i] >= 0 && (allowed & 1 << i) != 0 && (GameCanvas.isWildTile(b)
                            || GameCanvas.valuesMatch(b.high, open[i]) || GameCanvas.valuesMatch(b.low, open[i]))) {
                        mask |= 1 << i;
                    }
                }
            }
            b.state = (byte) mask;
            any |= mask != 0;
        }
        return any;
    }

    /**
     * The computer's move after canPlay: a legal tile, with the chosen arm left in its state. The
     * best move scores the most bonus, then sheds the most pips; a weaker level often plays any
     * legal move instead.
     */
    public final Box pickBox() {
        Box best = null;
        int bestArm = 0;
        int bestValue = -1;
        // The higher the level, the less often the whole turn is chosen at random.
        boolean careless = GameCanvas.randomRange(0, 2) > level;
        byte[] ends = new byte[GameCanvas.armCount];
        for (Box b = hand.head; b != null; b = b.next) {
            // The state is a byte mask, so at most 8 arms are tried.
            for (int i = 0; i < 8; i++) {
                if ((b.state & 1 << i) == 0) {
                    continue;
                }
                int value = b.high + b.low;
                if (GameCanvas.centreTile == null) {
                    // Opening: a double first.
                    value += b.high == b.low ? 100 : 0;
                } else {
                    // countBonus works on a copy, so openEnds stays as it is until the move is
                    // made.
                    System.arraycopy(GameCanvas.openEnds, 0, ends, 0, ends.length);
                    // The half that matches goes inwards, and the other becomes the arm's new open
                    // end.
                    ends[i] = GameCanvas.valuesMatch(b.high, ends[i]) ? b.low : b.high;
                    // One bonus outweighs any pip total under 100. For example, a 1-0 with a bonus
                    // scores 101 against a 6-6 without one at 12.
                    value += GameCanvas.countBonus(ends, b, i) * 100;
                }
                if (careless) {
                    value = GameCanvas.randomRange(0, 99);
                }
                // A strict > keeps the first of equal values, in hand order, then arm order.
                if (value > bestValue) {
                    bestValue = value;
                    best = b;
                    bestArm = i;
                }
            }
        }
        // best is null unless canPlay found a move, so it must be called first and return true.
        // The state now holds an arm number, not a mask.
        best.state = (byte) bestArm;
        return best;
    }

    // The highest double in the hand, or null.
    public final Box highestDouble() {
        Box best = null;
        for (Box b = hand.head; b != null; b = b.next) {
            // Among equal doubles the one nearest the head is kept.
            if (b.high == b.low && (best == null || b.high > best.high)) {
                best = b;
            }
        }
        return best;
    }

    public final boolean hasCards() {
        return hand.count > 0;
    }
}
