import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

/**
 * Main gameplay canvas: domino layout, player hands, scrolling,
 * move animations and round scoring.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static final byte[][] SPAWN_TABLE = {
        {0, 0, 127, 1},
        {0, 0, 0, 1},
        {1, 1, 127, 0},
        {1, 1, 127, 0},
        {1, 1, 127, 0},
        {0, 3, 1, 0},
        {1, 0, 1, 1},
        {2, 0, 0, 1}
    };
    static final int[] BONUS_VALUES = {5, 10, 20};
    static final int[] POINT_VALUES = {50, 150, 450, 1350, 4050, 12150, 36450};
    static final int[] THRESHOLDS = {2500, 5000, 7500, 30000, 100000, 200000, 500000};
    static final byte[] SEAT_ORDER = {6, 2, 6, 6, 2, 0, 4, 4,
        0, 1, 3, 4, 5, 5, 4, 2,
        6, 6, 2, 3, 3, 3, 6, 0,
        5, 4, 0, 0
    };
    static int[] labelValues = new int[10];
    static int heldButtons = 0;
    static int[] counters;
    static int[] values;
    static int valueCount;
    static Button cursorA;
    static Button cancelButton;
    static String[] labels = new String[10];
    static int scrollX;
    static int baseY1;
    private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[19];
    private static Player musicPlayer;
    private static Box[] enemies;
    static Box player;
    static byte[] slotStates;
    static CellGroup[] handStacks;
    private static CellGroup activeStack;
    static Player2[] players;
    private static Player2 activePlayer;
    private static byte currentPlayer;
    // first box of each hand that is shown on screen
    private static Box[] firstVisible;
    private static int layoutBase;
    private static int hitCount;
    private static int maxY;
    private static byte attempts;
    private static byte phaseIndex;
    private static int[] anchorPos;
    private static int[][] cardLayouts;
    private static boolean checkPrevious;
    static boolean teamPlay;
    static byte gameMode;
    static byte dpadLeft;
    static byte activeUnitCount;
    static int baseY2;
    private static int cursorPosX;
    private static int cursorPosY;
    private static int targetPosX;
    private static int targetPosY;
    private static Box draggedBlock;
    // bounds of the laid-out chain: min x, max x, min y, max y
    private static int mapScrollX;
    private static int mapScrollY;
    private static int cellWidth;
    private static int cellHeight;
    private static int dragX;
    // shown vertical scroll, eased towards gridY
    private static int dragY;
    private static int gridX;
    // target vertical scroll
    private static int gridY;
    private static Sprite creditsScreen;
    private static Button[] markers;
    private static byte animStep;

    private static void arrangeStack(int index) {
        byte role;
        boolean vertical = (role = players[index].role) == 2 || role == 0;
        // Each box takes 13 pixels and at most five are shown, so three boxes span 39 and six
        // still span 65.
        int stackLength = players[index].hand.count < 5 ? players[index].hand.count * 13 : 65;
        int x;
        int y;
        int stepX;
        int stepY;
        if (vertical) {
            x = hudRects[role][4] - (stackLength >> 1);
            y = role == 0 ? 92 : 0;
            stepX = 13;
            stepY = 0;
        } else {
            x = role == 1 ? 0 : 104;
            y = hudRects[role][5] - (stackLength >> 1);
            stepX = 0;
            stepY = 13;
        }
        // Only the local hand records its span. Hands under five boxes use the fixed span 32 to
        // 96.
        if (index == 0) {
            if (stackLength < 65) {
                hitCount = 32;
                maxY = 96;
            } else {
                hitCount = x;
                maxY = hitCount + stackLength;
            }
        }
        for (Box box = firstVisible[index]; box != null; box = box.prev) {
            box.setPosition(x, y);
            box.setFlags(vertical, false);
            x += stepX;
            y += stepY;
        }
    }

    // animates a box from the top of the screen to the given player's hand
    private static void animateToHand(Box box, int index) {
        int destX;
        int destY;
        if (index == 0) {
            // Hands under five boxes shift the destination 7 pixels left of the first shown box.
            int offset = players[index].hand.count < 5 ? 7 : 0;
            destX = firstVisible[index].posX - offset;
            destY = firstVisible[index].posY;
        } else {
            destX = hudRects[players[index].role][0] - box.width / 2;
            destY = hudRects[players[index].role][1] - box.height / 2;
        }
        // Boxes start centred on the point (17, 3).
        startAnim(box, 17 - box.width / 2, 3 - box.height / 2, destX, destY);
    }

    private static void placeSprite(Box target, int playerIndex, int destX, int destY) {
        startAnim(target,
            (playerIndex == 0) ? target.posX : (hudRects[players[playerIndex].role][0] - target.width / 2),
            (playerIndex == 0) ? target.posY : (hudRects[players[playerIndex].role][1] - target.height / 2),
            destX, destY);
    }

    private static void startAnim(Box box, int fromX, int fromY, int toX, int toY) {
        draggedBlock = box;
        cursorPosX = fromX;
        cursorPosY = fromY;
        targetPosX = toX;
        targetPosY = toY;
        box.setPosition(cursorPosX, cursorPosY);
    }

    /**
     * Handles a delta of at most one full turn either way. Seat 3 of 4 plus 2 gives 1.
     */
    private static byte wrapSeat(int base, int delta) {
        int result = base + delta;
        if (result >= activeUnitCount)
            result -= activeUnitCount;
        if (result < 0)
            result += activeUnitCount;
        return (byte) result;
    }

    /**
     * Index -1 is the centre piece, which always goes to the fixed point (52, 42) with no flags;
     * other indexes are placed one step past their arm's current end.
     */
    private static void computeSlot(int playerIndex, int[] out, Box pendingCard) {
        if (playerIndex == -1) {
            out[0] = 52;
            out[1] = 42;
            out[2] = 0;
            return;
        }
        int goalX;
        int goalY;
        int sFlags = 0;
        int ct = handStacks[playerIndex].count;
        Box anchor = (ct == 0) ? player : (handStacks[playerIndex]).anchor;
        int layoutRow = layoutBase + playerIndex;
        int sIdx = creditsScreen.startFrame[layoutRow];
        int eIdx = creditsScreen.endFrame[layoutRow];
        int before = ct;
        int after = ct + 1;
        // Positions past the end of the frame list repeat the frames from 3 to eIdx - 1, so eIdx
        // must be above 3. With eIdx 7 and ct 9, before becomes 5 and after 6.
        if (before >= eIdx) {
            before = 3 + (before - 3) % (eIdx - 3);
            after = before + 1;
        }
        if (after >= eIdx) {
            after = 3 + (after - 3) % (eIdx - 3);
            before = after - 1;
        }
        int bF = sIdx + before;
        int aF = sIdx + after;
        goalX = creditsScreen.offsetX[aF] - creditsScreen.offsetX[bF];
        goalY = creditsScreen.offsetY[aF] - creditsScreen.offsetY[bF];
        if (creditsScreen.frameTime[aF] == 0) {
            sFlags |= 0x1;
        }
        int flags = creditsScreen.frameFlags[aF];
        if ((flags & 0x2) != 0 || (flags & 0x1) != 0) {
            sFlags |= 0x2;
        }
        // A box with flag 0x8 is laid across its anchor. Its 23-pixel length is centred on the
        // 12-pixel width, giving (12 - 23) / 2, about -6, and it sits 23 past or 12 before the
        // anchor.
        if (pendingCard != null && (pendingCard.flags & 0x8) != 0) {
            if ((anchor.flags & 0x1) != 0) {
                goalY = (goalY > 0 ? 23 : -12);
                goalX = - 6; sFlags = 0;
            } else {
                goalX = (goalX > 0 ? 23 : -12);
                goalY = - 6; sFlags = 1;
            }
        }
        out[0] = anchor.posX + goalX;
        out[1] = anchor.posY + goalY;
        out[2] = sFlags;
    }

    // keeps the vertical range [start, start + length] inside the visible area
    private static void scrollIntoView(int start, int length) {
        // The visible band runs from y 24 to 74 once the scroll is added.
        if (start + gridY < 24) {
            gridY = 24 - start;
        } else if (start + length + gridY > 74) {
            gridY = 74 - start - length;
        }
    }

    private static void processTurn(Box card, int playerIndex, byte[] vals, int[] slot) {
        if (playerIndex == -1) {
            // A double centre with more than two arms gives every arm the same open value.
            if ((dpadLeft > 2) && (card.orientation == card.alignment)) {
                for (byte i = 0; i < dpadLeft; i++)
                    vals[i] = card.orientation;
            } else {
                vals[0] = card.orientation;
                vals[1] = card.alignment;
            }
            card.setFlags(false, false);
        } else {
            boolean isHoriz = (slot[2] & 0x2) == 0;
            if (isSettled(card))
                card.setFlags(
                    ((slot[2] & 0x1) != 0),
                    ((card.flags & 0x2) != 0)
                );
            else
                card.setFlags(
                    ((slot[2] & 0x1) != 0),
                    isHoriz
                    ? !valuesMatch(card.orientation, vals[playerIndex])
                    : !valuesMatch(card.alignment, vals[playerIndex])
                );
            // Once the box is placed, its outer half becomes the arm's new open value.
            vals[playerIndex] = pickValue(card, isHoriz);
        }
    }

    private static byte pickValue(Box box, boolean orient) {
        // Flag 0x2 marks a flipped box, which swaps which half counts as the requested side.
        return (((box.flags & 0x2) != 0) == orient)
            ? box.orientation : box.alignment;
    }

    private static void settleCard(Box card, int playerIndex) {
        card.setPosition(anchorPos[0], anchorPos[1]);
        if (playerIndex == -1) {
            player = card;
        } else {
            handStacks[playerIndex].setSlot(card, 2);
        }
        layoutCard(playerIndex);
        // Grows the chain bounds so key scrolling can reach the new box.
        int cardRight = card.posX + card.width;
        int cardBottom = card.posY + card.height;
        if (card.posX < mapScrollX) mapScrollX = card.posX;
        if (cardRight > mapScrollY) mapScrollY = cardRight;
        if (card.posY < cellWidth) cellWidth = card.posY;
        if (cardBottom > cellHeight) cellHeight = cardBottom;
    }

    static final boolean overlaps(Box a, Box b) {
        return rectsOverlap(a.posX, a.posY, a.flags, b.posX, b.posY);
    }

    private static boolean rectsOverlap(int x, int y, int flags, int bx, int by) {
        boolean vertical = (flags & 0x1) != 0;
        if (vertical) {
            if (by >= y + 23 || bx >= x + 12) return true;
        } else {
            if (bx >= x + 23 || by >= y + 12) return true;
        }
        return false;
    }

    private static void updateLeader(int playerIndex, Box played) {
        CellGroup hand = players[playerIndex].hand;
        if (hand.count <= 5) return;
        int playedIndex = hand.indexOf(played);
        int anchorIndex = hand.indexOf(firstVisible[playerIndex]);
        // Moves the five-box window just enough to show the played box. With the window at 4 to 8,
        // playing index 10 moves it to 6 to 10.
        if (playedIndex < anchorIndex) {
            firstVisible[playerIndex] = played;
            arrangeStack(playerIndex);
        } else if (playedIndex >= anchorIndex + 5) {
            firstVisible[playerIndex] = hand.boxAt(playedIndex - 5 + 1);
            arrangeStack(playerIndex);
        }
    }

    private static void layoutCard(int playerIndex) {
        if (playerIndex == -1) {
            for (byte i = 0; i < dpadLeft; i++) layoutCard(i);
            return;
        }
        computeSlot(playerIndex, cardLayouts[playerIndex], null);
        int lX = cardLayouts[playerIndex][0];
        int lY = cardLayouts[playerIndex][1];
        // Slot bit 0x1 sets direction 1, otherwise 2. The marker sits 2 pixels in, or 13 along the
        // box when bit 0x2 is set.
        if ((cardLayouts[playerIndex][2] & 0x1) != 0) {
            cardLayouts[playerIndex][3] = 1;
            lX += 2;

            if ((cardLayouts[playerIndex][2] & 0x2) != 0) lY += 13;
            else lY += 2;
        } else {
            cardLayouts[playerIndex][3] = 2;
            lY += 2;
            if ((cardLayouts[playerIndex][2] & 0x2) != 0) lX += 13;
            else lX += 2;
        }

        markers[playerIndex].setStyle(4 + playerIndex, true);
        markers[playerIndex].setPosition(lX + 5, lY + 5);
    }

    private static void scrollByKeys() {
        // Moves 5 pixels per call, and only while the chain still reaches past the band edge in
        // that direction.
        if (isKeyDown(131076) && cellWidth + gridY < 24) {
            gridY += 5;
        }
        if (isKeyDown(1048832) && cellHeight + gridY > 74) {
            gridY -= 5;
        }
    }

    private static void assignRoles() {
        players[0].role = 0;
        if (activeUnitCount == 2) {
            players[1].role = 2;
        } else if (activeUnitCount == 3) {
            players[1].role = 1;
            players[2].role = 3;
        } else if (activeUnitCount == 4) {
            players[1].role = 1;
            players[2].role = 2;
            players[3].role = 3;
        }
    }

    // moves the shown scroll towards the target; true while still moving
    private static boolean stepScroll() {
        if (dragY < gridY) {
            dragY += 5;
            // Clamps to the target so the shown scroll never overshoots.
            if (dragY > gridY) {
                dragY = gridY;
            }
        } else if (dragY > gridY) {
            dragY -= 5;
            if (dragY < gridY) {
                dragY = gridY;
            }
        }
        return dragY != gridY;
    }

    /**
     * Each call moves 1/divisor of the remaining distance. Integer division stops progress once
     * less than divisor remains, so the box snaps to the target there. With divisor 4 and 40 left,
     * it moves 10.
     */
    private static boolean stepAnim(int divisor) {
        cursorPosX += (targetPosX - cursorPosX) / divisor;
        cursorPosY += (targetPosY - cursorPosY) / divisor;
        if (Math.abs(targetPosX - cursorPosX) < divisor && Math.abs(targetPosY - cursorPosY) < divisor) {
            draggedBlock.setPosition(targetPosX, targetPosY);
            return false;
        }
        draggedBlock.setPosition(cursorPosX, cursorPosY);
        return true;
    }

    // finds the seat with the lowest hand and adds the round's points; returns that seat
    private static byte scoreRound() {
        int[] handTotals = new int[activeUnitCount];
        int bestTotal = Integer.MAX_VALUE;
        int bestLowest = Integer.MAX_VALUE;
        int bestLowestPip = Integer.MAX_VALUE;
        byte winner = -1;
        for (byte seat = 0; seat < activeUnitCount; seat++) {
            int total = 0;
            int lowest = Integer.MAX_VALUE;
            int lowestPip = Integer.MAX_VALUE;
            Box box;
            // An empty hand scores -1, so a player who went out always beats any hand with boxes.
            if ((box = players[seat].hand.first) == null) {
                total = -1;
            } else {
                for (; box != null; box = box.prev) {
                    int sum = box.orientation + box.alignment;
                    total += sum;
                    if (lowest > sum) {
                        lowest = sum;
                        lowestPip = box.orientation < box.alignment ? box.orientation : box.alignment;
                    }
                }
            }
            // Ties on total go to the lower single box sum, then to the lower pip on that box.
            if (total < bestTotal || total == bestTotal
                    && (lowest < bestLowest || lowest == bestLowest && lowestPip < bestLowestPip)) {
                winner = seat;
                bestTotal = total;
                bestLowest = lowest;
                bestLowestPip = lowestPip;
            }
            handTotals[seat] = total < 0 ? 0 : total;
        }
        if (gameMode != 6 && gameMode != 7) {
            int points = 0;
            // In team play the winner's partner, two seats on, adds nothing to the points.
            byte partner = teamPlay ? wrapSeat(winner, 2) : (byte) -1;
            for (byte seat = 0; seat < activeUnitCount; seat++) {
                if (seat != partner) {
                    points += seat == winner ? -handTotals[seat] : handTotals[seat];
                }
            }
            if (gameMode == 2 || gameMode == 3) {
                int step = gameMode == 2 ? 5 : 3;
                // Rounds to the nearest step. In mode 2, 27 becomes 25 and 28 becomes 30. In mode
                // 3, 28 becomes 27.
                points = (points + step / 2) / step * step;
            }
            players[winner].roundScore += points;
            players[winner].totalScore += points;
            return winner;
        }
        // In modes 6 and 7 every seat adds its own hand total, not just the winner.
        for (byte seat = 0; seat < activeUnitCount; seat++) {
            players[seat].roundScore += handTotals[seat];
            players[seat].totalScore += handTotals[seat];
        }
        return winner;
    }

    // points for open ends adding up to a multiple of 5 and/or 3
    public static int countBonus(byte[] ends, Box played, int playedIndex) {
        if (gameMode != 2 && gameMode != 3 && gameMode != 4) {
            return 0;
        }
        int bonus = 0;
        int sum = 0;
        for (int i = 0; i < dpadLeft; i++) {
            if (handStacks[i].count > 0) {
                // When the centre is not a double and more than two arms are open, a double at an
                // arm's end counts both halves.
                if ((handStacks[i].anchor.orientation == handStacks[i].anchor.alignment
                        || i == playedIndex && played.orientation == played.alignment)
                        && player.orientation != player.alignment && dpadLeft > 2) {
                    sum += ends[i] << 1;
                } else {
                    sum += ends[i];
                }
            } else {
                // Of the empty arms, only arms 0 and 1 count, since they hold the two open ends of
                // the centre piece.
                if (i != 0 && i != 1) {
                    continue;
                }
                sum += ends[i];
            }
        }
        // Mode 4 applies both tests, so a sum of 15 scores 30.
        if ((gameMode == 2 || gameMode == 4) && sum % 5 == 0) {
            bonus = sum;
        }
        if ((gameMode == 3 || gameMode == 4) && sum % 3 == 0) {
            bonus += sum;
        }
        return bonus;
    }

    private static boolean canDraw(boolean strict) {
        // Draws are limited per mode by column 2 of SPAWN_TABLE and need a non-empty stock. Strict
        // calls also need column 3 to be zero.
        return attempts < SPAWN_TABLE[gameMode][2] && activeStack.count > 0
            && (!strict || SPAWN_TABLE[gameMode][3] == 0);
    }

    public static final boolean valuesMatch(int first, int second) {
        if (gameMode == 5) {
            // In mode 5 two ends match when they add up to 7, not when they are equal.
            return first + second == 7;
        }
        return first == second;
    }

    public static final int targetMask() {
        // Outside mode 6 every arm is open. Mode 6 allows one bit per arm, chosen by the active
        // player's role and, with checkPrevious, the previous player's role.
        if (gameMode != 6) {
            return 255;
        }
        int mask = 0;
        byte role = activePlayer.role;
        if (activeUnitCount == 2) {
            if (role == 2) mask = 1;
            if (role == 0) mask |= 2;
        } else {
            if (role == 1) mask = 1;
            if (role == 3) mask |= 2;
            if (role == 2) mask |= 4;
            if (role == 0) mask |= 8;
        }
        if (checkPrevious) {
            byte prevRole = players[wrapSeat(currentPlayer, -1)].role;
            if (activeUnitCount == 2) {
                if (prevRole == 2) mask |= 1;
                if (prevRole == 0) mask |= 2;
            } else {
                if (prevRole == 1) mask |= 1;
                if (prevRole == 3) mask |= 2;
                if (prevRole == 2) mask |= 4;
                if (prevRole == 0) mask |= 8;
            }
        }
        return mask;
    }

    private static boolean Monad(Box candidate) {
        // True only with four arms, column 1 of the mode equal to 1, a double candidate and a
        // centre that is not a double.
        if (candidate == null || dpadLeft != 4) return false;
        if (SPAWN_TABLE[gameMode][1] != 1) return false;
        return (candidate.orientation == candidate.alignment
            && player.orientation != player.alignment);
    }

    // rebuilds the layout around a new centre box
    private static void resetRound(Box captain) {
        // Clears the crosswise flag, because the new centre is laid flat.
        captain.flags &= ~8;
        mapScrollY = 64;
        mapScrollX = 64;
        cellHeight = 49;
        cellWidth = 49;
        gridY = 0;
        dragY = 0;
        gridX = 0;
        dragX = 0;

        // The two arms holding the centre's neighbours are replaced by empty groups and rebuilt
        // from the old ones.
        int otherIdx = (dpadLeft == 8) ? 4 : 1;
        CellGroup captainStack = handStacks[0];
        CellGroup otherStack = handStacks[otherIdx];
        handStacks[0] = new CellGroup();
        handStacks[otherIdx] = new CellGroup();

        CellGroup phaseStack;
        int phaseIdx;
        if (captain == captainStack.anchor) {
            phaseStack = captainStack;
            phaseIdx = (dpadLeft != 2 && dpadLeft != 8) ? 3 : otherIdx;
        } else {
            phaseStack = otherStack;
            phaseIdx = (dpadLeft != 2 && dpadLeft != 8) ? 2 : 0;
        }
        phaseIndex = (byte) phaseIdx;

        Box oldCentre = player;
        phaseStack.add(captain);
        computeSlot(-1, anchorPos, null);
        processTurn(captain, -1, slotStates, anchorPos);
        settleCard(captain, -1);

        // Order matters: each computeSlot reads the arm's count and anchor, which the previous
        // settleCard has just updated.
        for (int i = phaseStack.count - 1; i >= 0; i--) {
            Box b;
            if ((b = phaseStack.takeBox(i)) != null) {
                phaseStack.add(b);
                computeSlot(phaseIdx, anchorPos, null);
                processTurn(b, phaseIdx, slotStates, anchorPos);
                settleCard(b, phaseIdx);
            }
        }
        // The old centre is re-laid on the same arm after the captain's former neighbours.
        computeSlot(phaseIdx, anchorPos, null);
        processTurn(oldCentre, phaseIdx, slotStates, anchorPos);
        settleCard(oldCentre, phaseIdx);

        CellGroup otherPhaseStack = (phaseStack == captainStack) ? otherStack : captainStack;
        // The count is read once, before the loop re-adds boxes to this group.
        int n = otherPhaseStack.count;
        for (int i = 0; i < n; i++) {
            Box b;
            if ((b = otherPhaseStack.takeBox(i)) != null) {
                otherPhaseStack.add(b);
                computeSlot(phaseIdx, anchorPos, null);
                processTurn(b, phaseIdx, slotStates, anchorPos);
                settleCard(b, phaseIdx);
            }
        }
    }
}
