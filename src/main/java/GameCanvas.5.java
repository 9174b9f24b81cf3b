import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen. All state is static, and processState switches on lastKey, the current step, both
 * to advance the logic and to paint.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Rows are indexed by gameMode 0..7. Column 0 equal to 1 routes round starts through
     * offerNext, and column 1 equal to 1 enables the board pan in step 8.
     */
    static final byte[][] frameTable = {{0, 0, 127, 1}, {0, 0, 0, 1}, {1, 1, 127, 0}, {1, 1, 127, 0}, {1, 1, 127, 0},
            {0, 3, 1, 0}, {1, 0, 1, 1}, {2, 0, 0, 1}};
    /**
     * Indexed by difficultyIndex in step 6, together with bonusValues; both tables need the same
     * three entries.
     */
    static final int[] chanceLimitsHigh = {70, 80, 90};
    static final int[] bonusValues = {5, 10, 20};
    /**
     * Each stake is three times the one before: 50, 150, 450 and so on up to 36450.
     */
    static final int[] stakeLevels = {50, 150, 450, 1350, 4050, 12150, 36450};
    static final int[] prizeLevels = {2500, 5000, 7500, 30000, 100000, 200000, 500000};
    static final byte[] tileValues = {6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 4, 5, 5, 4, 2, 6, 6, 2, 3, 3, 3, 6, 0, 5, 4, 0, 0};
    static int[] recordValues = new int[10];
    static int pendingMenu = -1;
    static int keyStates = 0;
    static int dirtyFlags = 0;
    static int canvasWidth;
    static int canvasHeight;
    static byte lastKey;
    static byte selectedRow;
    static int[] tileOrder;
    static byte[] levelData;
    static String[][] texts;
    static int inputTimer;
    static int scrollOffset;
    static int soundIndex;
    static int frameDelay;
    static int lastFrameTime;
    static int[] keyCodes = new int[16];
    static int elapsedTime;
    static int frameCounter;
    static Button leftSoftKey;
    static Button rightSoftKey;
    static String[] messages = new String[10];
    static int cursorRow;
    static int cursorColumn;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static byte soundVolume;
    static int viewBottom;
    static int menuIndex;
    static Button confirmButton;
    private static boolean autoPlay = false;
    private static int roundCount;
    private static int turnCount = 0;
    private static int sessionCount = 0;
    private static byte choice;
    private static byte difficulty2;
    private static boolean soundMuted;
    private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[19];
    private static String statusText;
    private static byte difficulty3;
    private static boolean exitRequested;
    private static boolean fastMode;
    private static long drawnFlags;
    static BlockSprite player;
    static byte[] slotStates;
    static BlockList[] handStacks;
    private static BlockList activeProjectile;
    static Player2[] players;
    private static Player2 lockOn;
    private static byte playerIndex;
    private static BlockSprite[] allies;
    private static int phase;
    private static int selectedSlot;
    private static int spawnDelay;
    private static int activeMask;
    private static int pendingCount;
    private static int handLeft;
    private static int maxY;
    private static byte activeCount;
    private static byte attempts;
    private static byte jumpState;
    private static byte forcedPlayer;
    private static byte failCount;
    private static byte dealerSlot;
    private static byte gear;
    private static int[] anchorPos;
    private static int[] levelTimes;
    private static int[] levelStars;
    private static int[][] cardLayouts;
    private static BlockSprite bossUnit;
    private static BlockSprite focusPiece;
    private static boolean roundEnded;
    private static boolean isFinal;
    static boolean autoAdvance;
    private static String nameInput;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int boxScale;
    private static int fillCount;
    private static byte activeIndex;
    private static int actionCooldown;
    private static byte lastAction;
    static byte gameMode;
    static byte dpadLeft;
    static byte numPlayers;
    static byte rowCount;
    static int animFrame;
    private static int cursorPosX;
    private static int cursorPosY;
    private static int base_hand_x;
    private static BlockSprite draggedBlock;
    private static int gridX;
    private static int gridY;
    private static int dragX;
    private static int dragY;
    private static Image backgroundImage4;
    private static SpriteSheet hudSprite;
    private static SpriteSheet helpScreen;
    private static SpriteSheet[] buttons;
    private static Button[] buttons2;
    private static Button arrowCursor;
    private static Button highlightCursor;
    private static Button[] markers;
    private static Button markerCursor;
    private static Button alertCursor;
    static Image backgroundImage;
    static Graphics screenGraphics;
    private static int blinkTimer;
    /**
     * Indexed as [cellCol][cellRow]: 7 columns of 5 rows.
     */
    private static byte[][] levelStatus = new byte[7][5];
    private static byte unlockMask;
    private static int bankTotal;
    private static int bankBest;
    private static byte cellRow;
    private static byte cellCol;
    private static boolean exitRequested2;
    private static int lastCount;
    private static int frameTimer;
    static Graphics screenGraphics2;
    static int animFrame2;
    private static SpriteSheet smallFont;
    private static SpriteSheet largeFont;

    // 2 advances the game logic, 3 paints the frame, 0 and 1 start and release the game.
    private static void processState(int state) {
        if (state == 2) {
            handleKeyChange();
            // Checked before the step switch so it works from any step. The return skips this
            // frame's idle animation, shake and input timer updates.
            if (isKeyNewlyPressed(32768) && soundMuted && sessionCount != 0) {
                stopPlayback();
                pushState(5);
                return;
            }
            switch (lastKey) {
                case 0:
                    // The step repeats each frame without advancing while the next seat is the one
                    // running the idle animation. That seat is freed when the idle block below
                    // resets lastAction to -1.
                    if (wrapSeat(playerIndex, 1) == lastAction) {
                        break;
                    }
                    playerIndex = wrapSeat(playerIndex, 1);
                    lockOn = players[playerIndex];
                    attempts = 0;
                    if (activeCount > 0 && (!autoAdvance || activeCount != 2)
                            && isSeatOpen(wrapSeat(playerIndex, -activeCount - 1), (byte) 0, false)) {
                        resetKeyBuffer((byte) 13);
                        pushKey((byte) 1);
                        break;
                    }
                // Reached directly, or by falling through from step 0 once the seat has advanced
                // and the open check there did not fire.
                case 1:
                    System.gc();
                    if (difficulty3 == 0) {
                        packSaveData();
                        // Saves only when no piece is on the board and player 0 holds rowCount
                        // tiles.
                        if (player == null && players[0].cells.size == rowCount) {
                            flushSaveData();
                        }
                    }
                    if (!lockOn.isFinished()) {
                        if (canDraw(false)) {
                            phase = 5;
                            resetKeyBuffer((byte) 15);
                            if (playerIndex == 0 && checkFlag(18)) {
                                pushKey((byte) 24);
                            } else if (attempts == 0 && isSeatOpen(playerIndex, (byte) 1, false)) {
                                pushKey((byte) 13);
                            }
                            pushKey((byte) 7);
                            break;
                        }
                        // activeCount counts seats in a row that reached here with canDraw false,
                        // and step 8 resets it after a play. When every seat has failed, the round
                        // ends with the seat that pickLowestHand returns.
                        activeCount++;
                        isFinal = true;
                        if (activeCount >= numPlayers) {
                            forcedPlayer = pickLowestHand();
                            finishRound();
                            break;
                        }
                        if (playerIndex == 0 && checkFlag(26)) {
                            resetKeyBuffer((byte) 24);
                        } else {
                            isSeatOpen(playerIndex, (byte) 6, true);
                            resetKeyBuffer((byte) 13);
                            dirtyFlags = 0;
                        }
                        pushKey((byte) 0);
                        break;
                    }
                    if (playerIndex != 0) {
                        bossUnit = lockOn.pickBox();
                        selectedSlot = bossUnit.state;
                        resetKeyBuffer((byte) 15);
                        pushKey((byte) 5);
                        break;
                    }
                    bossUnit = focusPiece != null ? focusPiece : allies[0];
                    setMenuItems(canDraw(true) ? 5000 : 0, -1);
                    if (player != null && (checkFlag(10) || checkFlag(5))) {
                        resetKeyBuffer((byte) 24);
                        pushKey((byte) 2);
                        break;
                    }
                    resetKeyBuffer((byte) 2);
                    break;
                case 2: {
                    bossUnit = skipInvalid(bossUnit);
                    nudgeScroll();
                    stepScroll();
                    if (updateAchievements()) {
                        return;
                    }
                    if (isKeyNewlyPressed(2097184) && arrowCursor.done) {
                        // The low byte of bossUnit.state holds one bit per slot the piece can go
                        // to. Zero means no legal slot, and the press counts as a failed pick.
                        if ((bossUnit.state & 0xff) != 0) {
                            failCount = 0;
                            setMenuItems(0, -1);
                            if (player == null) {
                                phase = 5;
                                resetKeyBuffer((byte) 15);
                                pushKey((byte) 5);
                            } else {
                                bossUnit.setPosition(bossUnit.posX, 88);
                                int count = 0;
                                int firstSlot = -1;
                                // Counts the set slot bits among the first dpadLeft slots and
                                // keeps the lowest one. With state 0b0101 and dpadLeft 4, count is
                                // 2 and firstSlot is 0. A single legal slot commits at once; more
                                // than one opens step 3 to choose.
                                for (int i = 0; i < dpadLeft; i++) {
                                    if ((bossUnit.state & 1 << i) != 0) {
                                        count++;
                                        if (firstSlot == -1) {
                                            firstSlot = i;
                                        }
                                    }
                                }
                                selectedSlot = firstSlot;
                                if (count == 1) {
                                    setMenuItems(0, -1);
                                    phase = 5;
                                    resetKeyBuffer((byte) 15);
                                    pushKey((byte) 5);
                                } else {
                                    clampScroll(markers[selectedSlot].posY, 0);
                                    highlightCursor.setState(cardLayouts[selectedSlot][3], true);
                                    highlightCursor.setPosition(cardLayouts[selectedSlot][0], cardLayouts[selectedSlot][1]);
                                    resetKeyBuffer((byte) 3);
                                    setMenuItems(5001, -1);
                                }
                            }
                        } else {
                            failCount++;
                            arrowCursor.setState(1, false);
                            arrowCursor.setPosition(bossUnit.posX, bossUnit.posY);
                            vibrate2(200);
                            playSound(78);
                        }
                    }
                    if (isKeyNewlyPressed(16384) && canDraw(true)) {
                        resetKeyBuffer((byte) 7);
                    }
                    if (!arrowCursor.done) {
                        arrowCursor.update();
                        // Three failed picks in a row open the help dialog, but only after the
                        // arrow's shake animation has finished.
                        if (arrowCursor.done && failCount >= 3) {
                            failCount = 0;
                            setBackground(backgroundImage4);
                            openDialog(getString(7008), 0, 12, 128, 73, 10, (byte) 0, 20);
                            resetKeyBuffer((byte) 25);
                        }
                    }
                    markerCursor.update();
                    alertCursor.update();
                    break;
                }
                case 3: {
                    int selected = -1;
                    // Each mask spans two key bits. 262160 picks slot 0 and 524352 slot 1. 131076
                    // and 1048832 pick slots 2 and 3, or 0 and 1 when only two slots exist.
                    if (isKeyNewlyPressed(262160)) {
                        selected = 0;
                    }
                    if (isKeyNewlyPressed(524352)) {
                        selected = 1;
                    }
                    if (isKeyNewlyPressed(131076)) {
                        selected = dpadLeft == 2 ? 0 : 2;
                    }
                    if (isKeyNewlyPressed(1048832)) {
                        selected = dpadLeft == 2 ? 1 : 3;
                    }
                    // A direction counts only if its slot bit is set in bossUnit.state. Otherwise
                    // selected falls back to -1, so it neither moves the highlight nor commits
                    // below.
                    if (selected >= 0 && (bossUnit.state & 1 << selected) != 0) {
                        selectedSlot = selected;
                        clampScroll(markers[selectedSlot].posY, 0);
                        highlightCursor.setState(cardLayouts[selectedSlot][3], true);
                        highlightCursor.setPosition(cardLayouts[selectedSlot][0], cardLayouts[selectedSlot][1]);
                    } else {
                        selected = -1;
                    }
                    for (int i = 0; i < dpadLeft; i++) {
                        markers[i].update();
                    }
                    highlightCursor.update();
                    nudgeScroll();
                    stepScroll();
                    if (isKeyNewlyPressed(16384)) {
                        bossUnit.setPosition(bossUnit.posX, bossUnit.posY + 2);
                        resetKeyBuffer((byte) 2);
                        setMenuItems(canDraw(true) ? 5000 : 0, -1);
                    }
                    // 1966420 is the four direction masks combined. With fewer than 8 slots, a
                    // legal direction both selects and commits. With 8 slots only the confirm mask
                    // 2097184 commits, using the slot last highlighted.
                    if (!isKeyNewlyPressed(2097184) && (dpadLeft >= 8 || !anyKeyDown(1966420) || selected < 0)) {
                        break;
                    }
                    phase = 5;
                    resetKeyBuffer((byte) 15);
                    pushKey((byte) 5);
                    setMenuItems(0, -1);
                    break;
                }
                case 4:
                    draggedBlock = handStacks[selectedSlot].selected;
                    // 1179908 is 131076 | 1048832, the up and down masks. setFlags receives the
                    // current bit 0 and the inverse of bit 1, and slotStates is then recomputed
                    // for the new flags.
                    if (isKeyNewlyPressed(1179908)) {
                        draggedBlock.setFlags((draggedBlock.flags & 1) != 0, (draggedBlock.flags & 2) == 0);
                        slotStates[selectedSlot] = pickValue(draggedBlock, (anchorPos[2] & 2) == 0);
                    }
                    if (isKeyNewlyPressed(2097184)) {
                        resetKeyBuffer((byte) 8);
                        setMenuItems(0, -1);
                    }
                    // Cancel undoes the placement. gear holds the slot value saved in step 9
                    // before assignSlot, and the piece goes from the slot stack back into player
                    // 0's hand as its anchor.
                    if (isKeyNewlyPressed(16384)) {
                        slotStates[selectedSlot] = gear;
                        bossUnit = handStacks[selectedSlot].selected;
                        handStacks[selectedSlot].removeBox(bossUnit);
                        players[0].cells.attach(bossUnit, 1);
                        allies[0] = bossUnit;
                        focusPiece = bossUnit;
                        arrangeStack(0);
                        layoutCard(selectedSlot);
                        bossUnit.setPosition(bossUnit.posX, bossUnit.posY + 2);
                        resetKeyBuffer((byte) 2);
                        setMenuItems(canDraw(true) ? 5000 : 0, -1);
                    }
                    break;
                case 5:
                    if (player == null) {
                        selectedSlot = -1;
                    }
                    if (player != null && isEligible(bossUnit)) {
                        bossUnit.flags |= 8;
                    }
                    computeSlot(selectedSlot, anchorPos, bossUnit);
                    resetKeyBuffer((byte) 16);
                    pushKey((byte) 6);
                    if ((anchorPos[2] & 1) != 0) {
                        clampScroll(anchorPos[1], 24);
                        break;
                    }
                    clampScroll(anchorPos[1], 13);
                    break;
                case 6:
                    if (playerIndex == 0) {
                        int delay;
                        if (!isKeyDown(2097184) && players[playerIndex].cells.size != 1) {
                            buttons2[playerIndex].setState(1, false);
                            delay = 6;
                        } else {
                            buttons2[playerIndex].setState(3, false);
                            delay = buttons2[playerIndex].getValue();
                        }
                        // spawnDelay is the button frame at which step 9 releases the tile. It is
                        // 6 for a plain play, and the button's own value when confirm is held or
                        // only one cell is left.
                        spawnDelay = delay;
                        buttons2[playerIndex].setPosition(maxY, 116);
                        draggedBlock = null;
                    } else {
                        lockOn.cells.removeBox(bossUnit);
                        assignSlot(bossUnit, selectedSlot, slotStates, anchorPos);
                        placeSprite(bossUnit, playerIndex, anchorPos[0] + gridX, anchorPos[1] + gridY);
                        int difficulty = difficultyIndex(playerIndex, 0);
                        Button entry;
                        int anim;
                        // chanceLimitsHigh and bonusValues each have three entries, so
                        // difficultyIndex must stay within 0..2. A plain animation (0 or 1) needs
                        // one of the first two tests to pass and a roll of at least
                        // bonusValues[difficulty]; otherwise animation 2 plays.
                        if ((!rollChance(1) && lockOn.cells.size != 0
                                || randomRange(0, 100) >= chanceLimitsHigh[difficulty] && !isBlocked())
                                && randomRange(0, 100) >= bonusValues[difficulty]) {
                            entry = buttons2[playerIndex];
                            anim = randomRange(0, 1);
                        } else {
                            entry = buttons2[playerIndex];
                            anim = 2;
                        }
                        entry.setState(anim, false);
                        buttons2[playerIndex].setPosition(slotPos[lockOn.seatType][0], slotPos[lockOn.seatType][1]);
                        spawnDelay = buttons2[playerIndex].getValue();
                    }
                    resetKeyBuffer((byte) 9);
                    // Step 4 is queued only for player 0, with a piece on the board, more than one
                    // tile left, and a placed piece whose orientation differs from its alignment.
                    if (isDone(bossUnit) && bossUnit.orientation != bossUnit.alignment && playerIndex == 0
                            && player != null && lockOn.cells.size > 1) {
                        pushKey((byte) 4);
                        break;
                    }
                    pushKey((byte) 8);
                    break;
                case 7:
                    arrowCursor.setPosition(17, 3);
                    arrowCursor.setState(0, false);
                    resetKeyBuffer((byte) 11);
                    pushKey((byte) 10);
                    playSound(77);
                    break;
                case 8: {
                    if (playerIndex == 0) {
                        focusPiece = allies[0];
                    }
                    activeCount = 0;
                    isFinal = false;
                    int bonus = scoreBonus(slotStates, null, -1);
                    lockOn.score += bonus;
                    if (playerIndex != 0 && buttons2[playerIndex].kind == 2 && checkFlag(6)) {
                        resetKeyBuffer((byte) 24);
                        pushKey((byte) 12);
                    } else {
                        resetKeyBuffer((byte) 12);
                    }
                    // With an empty hand no next turn is pushed. Step 12 then ends the round once
                    // the score counters have caught up.
                    if (lockOn.cells.size == 0) {
                        break;
                    }
                    // Pans the board so bossUnit lands at (52, 42) before step 14 reveals the
                    // stack. This happens only in game modes whose frameTable column 1 is 1 and
                    // with more than two slots.
                    if (bossUnit != null && player != null && bossUnit.orientation == bossUnit.alignment
                            && player.orientation != player.alignment
                            && frameTable[gameMode][1] == 1 && dpadLeft > 2) {
                        dragX = 52 - bossUnit.posX;
                        dragY = 42 - bossUnit.posY;
                        jumpState = 0;
                        pushKey((byte) 14);
                    }
                    // Step 1 keeps the same seat, while step 0 advances to the next one. So in
                    // game mode 7 the player who just played goes again.
                    pushKey(gameMode == 7 ? (byte) 1 : (byte) 0);
                    if (lockOn.cells.size == 1) {
                        playSound(18);
                    }
                    break;
                }
                case 9: {
                    Button entry = buttons2[playerIndex];
                    entry.update();
                    if (playerIndex == 0 && entry.timer == 0) {
                        // For player 0 the tile leaves the hand only when the button reaches frame
                        // spawnDelay. Opponents place it in step 6 already.
                        if (entry.frame == spawnDelay) {
                            // If the moved tile is the hand's anchor, the anchor moves to its next
                            // neighbour, or to the previous one at the end of the list. This is
                            // done while the tile is still linked.
                            if (bossUnit == allies[0]) {
                                allies[0] = allies[0].next;
                                if (allies[0] == null) {
                                    allies[0] = bossUnit.prev;
                                }
                            }
                            lockOn.cells.removeBox(bossUnit);
                            if (selectedSlot != -1) {
                                // Saved before assignSlot so that cancel in step 4 can put the
                                // slot value back.
                                gear = slotStates[selectedSlot];
                            }
                            assignSlot(bossUnit, selectedSlot, slotStates, anchorPos);
                            placeSprite(bossUnit, playerIndex, anchorPos[0] + gridX, anchorPos[1] + gridY);
                            drawSeat(screenGraphics, 0, 2048);
                        }
                        if (entry.frame == 4) {
                            entry.setPosition(bossUnit.posX, 116);
                        }
                        // The frame count comes from buttons[0] for every seat. The button returns
                        // to maxY four frames before its animation ends.
                        if (entry.frame == buttons[0].frameCounts[entry.kind] - 4) {
                            entry.setPosition(maxY, 116);
                        }
                    }
                    if (entry.frame >= spawnDelay) {
                        // Kind 3 for player 0 and kind 2 for an opponent are the forceful plays.
                        // They start the shake and the vibration and use sound 75; other plays get
                        // sound 76 when they settle.
                        if ((playerIndex == 0 && entry.kind == 3 || playerIndex != 0 && entry.kind == 2)
                                && entry.frame == spawnDelay && entry.timer == 0) {
                            pendingCount = 4;
                            vibrate2(200);
                            playSound(75);
                        }
                        if (draggedBlock != null && !stepSlide(3)) {
                            if (playerIndex == 0) {
                                allies[0] = lockOn.cells.head;
                                arrangeStack(playerIndex);
                                drawSeat(screenGraphics, 0, 2048);
                            }
                            settleCard(bossUnit, selectedSlot);
                            paintQueues(screenGraphics);
                            draggedBlock = null;
                            if (playerIndex == 0 && entry.kind != 3 || playerIndex != 0 && entry.kind != 2) {
                                playSound(76);
                            }
                        }
                    }
                    if (draggedBlock == null && entry.done) {
                        activeMask &= ~(1 << playerIndex);
                        popKey();
                    }
                    break;
                }
                case 10:
                    if (playerIndex == 0) {
                        lockOn.cells.attach(draggedBlock, 1);
                        allies[0] = lockOn.cells.head;
                        focusPiece = allies[0];
                        arrangeStack(playerIndex);
                    } else {
                        lockOn.cells.attach(draggedBlock, 0);
                        // Step 11 sets bit 4 only on tiles flying to an opponent, and the paint
                        // tail draws such tiles with drawHiddenBlock. The bit is cleared once the
                        // tile is in the opponent's hand.
                        draggedBlock.flags &= ~4;
                    }
                    attempts++;
                    // In game mode 6 a seat draws once and play moves on with isFinal set.
                    // Otherwise the draw repeats in step 1. attempts is compared with a fresh
                    // random value on every draw, so the interruption is a chance each time, not a
                    // fixed count.
                    if (gameMode == 6) {
                        resetKeyBuffer((byte) 0);
                        isFinal = true;
                        break;
                    }
                    if (attempts == randomRange(1, 5) && isSeatOpen(wrapSeat(playerIndex, -1), (byte) 0, true)) {
                        resetKeyBuffer((byte) 13);
                        pushKey((byte) 1);
                        break;
                    }
                    resetKeyBuffer((byte) 1);
                    break;
                case 11:
                    if (arrowCursor.done) {
                        if (!stepSlide(3)) {
                            popKey();
                        }
                        BlockSprite piece;
                        if (playerIndex == 0 && (piece = allies[0]).posX < base_hand_x + 13) {
                            for (; piece != null; piece = piece.next) {
                                piece.setPosition(piece.posX + 2, piece.posY);
                            }
                            if (handLeft > base_hand_x) {
                                handLeft -= 2;
                            }
                            if (maxY < base_hand_x + 65) {
                                maxY += 2;
                            }
                        }
                        break;
                    }
                    arrowCursor.update();
                    if (arrowCursor.done) {
                        BlockSprite box = activeProjectile.head;
                        activeProjectile.removeBox(box);
                        if (playerIndex != 0) {
                            box.flags |= 4;
                        }
                        placeAtSeat(box, playerIndex);
                        drawTable(screenGraphics, 255);
                    }
                    break;
                case 12: {
                    boolean done = true;
                    if (hasNewKeyInput()) {
                        // Any new key press snaps the displayed scores in levelTimes to the real
                        // ones. Otherwise they move one point per frame toward them.
                        for (int p = 0; p < numPlayers; p++) {
                            levelTimes[p] = players[p].score;
                        }
                    } else {
                        for (int p = 0; p < numPlayers; p++) {
                            if (levelTimes[p] > players[p].score) {
                                levelTimes[p]--;
                            }
                            if (levelTimes[p] < players[p].score) {
                                levelTimes[p]++;
                            }
                            if (levelTimes[p] != players[p].score) {
                                done = false;
                            }
                        }
                    }
                    if (done) {
                        if (lockOn.cells.size == 0 && !roundEnded) {
                            forcedPlayer = pickLowestHand();
                            finishRound();
                        } else {
                            popKey();
                        }
                        for (int p = 0; p < numPlayers; p++) {
                            drawSeat(screenGraphics, p, 4);
                        }
                    }
                    break;
                }
                case 13: {
                    boolean busy = (activeMask & 1 << activeIndex) != 0;
                    // The bubble grows one quarter per frame up to 4 while fillCount is positive.
                    // Confirm empties fillCount. In autoPlay the +1 cancels the decrement below,
                    // so the bubble stays until confirm is pressed. It then shrinks by 2 per frame
                    // (4, 2, 0), and never while the seat's button animation is still running.
                    if (boxScale < 4 && fillCount > 0) {
                        boxScale++;
                        dirtyFlags |= 2;
                    } else {
                        if (isKeyNewlyPressed(2097184)) {
                            fillCount = 0;
                        } else if (autoPlay) {
                            fillCount = fillCount + 1;
                        }
                        if (--fillCount <= 0 && !busy) {
                            dirtyFlags |= 2;
                            if ((boxScale -= 2) <= 0) {
                                if (autoPlay) {
                                    // In autoPlay, closing the bubble moves straight to the next
                                    // seat, skipping the one running the idle animation. It
                                    // repaints everything through 0x2ff instead of popping the
                                    // step.
                                    do {
                                        playerIndex = wrapSeat(playerIndex, 1);
                                    } while (playerIndex == lastAction);
                                    lockOn = players[playerIndex];
                                    isSeatOpen(playerIndex, (byte) 7, true);
                                    dirtyFlags |= 0x2ff;
                                } else {
                                    popKey();
                                }
                            }
                        }
                    }
                    if (busy) {
                        if (buttons2[activeIndex].done) {
                            activeMask &= ~(1 << activeIndex);
                        } else {
                            buttons2[activeIndex].update();
                            if (buttons2[activeIndex].frame == spawnDelay && buttons2[activeIndex].timer == 0) {
                                playSound(79);
                            }
                        }
                    }
                    break;
                }
                case 14:
                    if (jumpState > 0) {
                        // jumpState rises by one every third animFrame2, and the step pops once it
                        // passes the stack size. The paint pass shows only boxes whose kind is
                        // below jumpState - 1, so the stack appears one box at a time.
                        if (animFrame2 % 3 == 0) {
                            jumpState++;
                            if (jumpState >= handStacks[dealerSlot].size + 1) {
                                popKey();
                            }
                        }
                        break;
                    }
                    // Eases the board offset by a fifth of the remaining gap per frame. A 40 px
                    // gap moves 8, then 6, then 5. Integer division gives 0 once the gap is under
                    // 5, so the check below ends the pan, not the easing itself.
                    gridX += (dragX - gridX) / 5;
                    gridY += (dragY - gridY) / 5;
                    if (Math.abs(dragX - gridX) < 5 && Math.abs(dragY - gridY) < 5) {
                        jumpState = 1;
                        resetRound(bossUnit);
                    }
                    break;
                case 15:
                    // Callers set phase to 5 before entering this countdown. The value reloaded on
                    // exit is 2 in fastMode, or randomRange(2, 10) otherwise, and it applies only
                    // to entries that do not set phase themselves.
                    if (phase <= 0) {
                        phase = fastMode ? 2 : randomRange(2, 10);
                        popKey();
                        break;
                    }
                    phase--;
                    break;
                case 16:
                    if (!stepScroll()) {
                        popKey();
                    }
                    break;
                case 17:
                    if (handleInput()) {
                        popKey();
                        break;
                    }
                    if (isKeyNewlyPressed(1966420)) {
                        // Horizontal seats 0 and 2 scroll with left and right; vertical seats 1
                        // and 3 scroll with up and down. A hand shows five tiles starting at
                        // allies[p], so with 8 tiles the anchor stays within positions 0..3.
                        for (int p = 0; p < numPlayers; p++) {
                            byte seat = players[p].seatType;
                            int pos = players[p].cells.positionOf(allies[p]);
                            if ((isKeyNewlyPressed(131076) && (seat == 1 || seat == 3)
                                    || isKeyNewlyPressed(262160) && (seat == 0 || seat == 2)) && pos > 0) {
                                allies[p] = allies[p].prev;
                                arrangeStack(p);
                            }
                            if ((isKeyNewlyPressed(1048832) && (seat == 1 || seat == 3)
                                    || isKeyNewlyPressed(524352) && (seat == 0 || seat == 2))
                                    && pos < players[p].cells.size - 5) {
                                allies[p] = allies[p].next;
                                arrangeStack(p);
                            }
                        }
                        dirtyFlags |= 4;
                    }
                    break;
                case 18:
                    // Cursor grid: x runs from 18 to 96 in steps of 13, giving 7 columns, and y is
                    // 59 or 93. Every move wraps. Input is ignored until jumpState, raised by 2
                    // per frame, reaches 28.
                    if (jumpState >= 28) {
                        if (isKeyNewlyPressed(262160)) {
                            cursorPosX -= 13;
                            if (cursorPosX < 18) {
                                cursorPosX = 96;
                            }
                        } else if (isKeyNewlyPressed(524352)) {
                            cursorPosX += 13;
                            if (cursorPosX > 96) {
                                cursorPosX = 18;
                            }
                        } else if (isKeyNewlyPressed(131076)) {
                            cursorPosY -= 34;
                            if (cursorPosY < 59) {
                                cursorPosY = 93;
                            }
                        } else if (isKeyNewlyPressed(1048832)) {
                            cursorPosY += 34;
                            if (cursorPosY > 93) {
                                cursorPosY = 59;
                            }
                        } else if (isKeyNewlyPressed(2097184)) {
                            beginSlide(activeProjectile.head, cursorPosX, cursorPosY,
                                    slotPos[players[0].seatType][4] - 6, 92);
                            resetKeyBuffer((byte) 19);
                        }
                        if (isKeyNewlyPressed(1966420)) {
                            dirtyFlags |= 0xff;
                        }
                        break;
                    }
                    jumpState += 2;
                    dirtyFlags |= 0xff;
                    break;
                case 19:
                    if (draggedBlock != null) {
                        if (!stepSlide(3)) {
                            draggedBlock = null;
                            highlightCursor.setState(0, false);
                            BlockSprite box = activeProjectile.head;
                            // activeProjectile must hold at least numPlayers boxes, because one
                            // box is parked at the edge of each seat. Seat 0 uses y 92, seat 2 y
                            // 0, seat 1 x 0 and seat 3 x 115.
                            for (int p = 0; p < numPlayers; p++) {
                                byte seat = players[p].seatType;
                                box.setFlags(true, false);
                                if (seat == 0) {
                                    box.setPosition(slotPos[seat][0] - 6, 92);
                                }
                                if (seat == 2) {
                                    box.setPosition(slotPos[seat][0] - 6, 0);
                                }
                                if (seat == 1) {
                                    box.setPosition(0, slotPos[seat][1] - 12);
                                }
                                if (seat == 3) {
                                    box.setPosition(115, slotPos[seat][1] - 12);
                                }
                                box = box.next;
                            }
                        }
                        break;
                    }
                    highlightCursor.update();
                    if (highlightCursor.done) {
                        pickActivePlayer();
                    }
                    break;
                case 20:
                    if (handleInput()) {
                        if (frameTable[gameMode][0] == 1 && forcedPlayer == -1) {
                            offerNext();
                        } else {
                            startPlayerTurn();
                        }
                    }
                    break;
                case 21:
                    if (handleInput()) {
                        int menu;
                        if (difficulty3 == 0) {
                            boolean offer = false;
                            // cellCol 7 lies outside the 0..6 columns of levelStatus. Row 0 or 1
                            // there keeps the two offers apart. Bit 7 of unlockMask lets the
                            // final-cell offer appear only once.
                            if (cellCol == 3 && isUnlocked(cellCol + 1, bankTotal, bankBest)
                                    && (unlockMask & 1 << cellCol + 1) == 0) {
                                offer = true;
                                cellCol = 7;
                                cellRow = 0;
                            }
                            if (cellCol == 6 && cellRow == 4 && levelStatus[cellCol][cellRow] == 2
                                    && (unlockMask & 0x80) == 0) {
                                unlockMask |= 0x80;
                                offer = true;
                                cellCol = 7;
                                cellRow = 1;
                            }
                            menu = offer ? 5 : 1;
                        } else {
                            menu = 3;
                        }
                        switchMenu(menu);
                        return;
                    }
                    break;
                case 22: {
                    int best;
                    int ties;
                    // In autoAdvance mode seats 0 and 2 play against seats 1 and 3. ties is 4 when
                    // the team totals are equal and 2 otherwise, since both members of the winning
                    // team share the win.
                    if (autoAdvance) {
                        int teamScore = players[0].score + players[2].score;
                        int enemyScore = players[1].score + players[3].score;
                        best = teamScore > enemyScore ? teamScore : enemyScore;
                        ties = teamScore == enemyScore ? 4 : 2;
                    } else {
                        int topScore = players[levelStars[0]].score;
                        // levelStars lists seats by rank, with levelStars[0] first. In game modes
                        // 6 and 7 a lower score ranks better: best comes from the last entry, and
                        // rank counts opponents with a lower score than player 0.
                        best = gameMode != 6 && gameMode != 7 ? topScore : players[levelStars[numPlayers - 1]].score;
                        ties = 1;
                        for (int p = 1; p < numPlayers && players[levelStars[p]].score == topScore; p++) {
                            ties++;
                        }
                    }
                    // The game ends once the deciding score reaches animFrame. Otherwise startGame
                    // begins the next round.
                    if (best >= animFrame) {
                        byte rank = 0;
                        if (autoAdvance) {
                            if (levelStars[2] == 0 || levelStars[3] == 0) {
                                rank = (byte) (numPlayers - 1);
                            }
                        } else {
                            for (int p = 1; p < numPlayers; p++) {
                                if (gameMode != 6 && gameMode != 7 ? players[0].score < players[p].score
                                        : players[0].score > players[p].score) {
                                    rank++;
                                }
                            }
                        }
                        int bonus = 0;
                        if (difficulty3 == 0) {
                            // The prize is split among tied winners. roundPrize 2500 with 4
                            // players and 2 ties gives 5000. Only first place adds it to
                            // bankTotal, while upgradeTile runs for any rank.
                            bonus = roundPrize(cellCol, cellRow) * numPlayers / ties;
                            if (rank == 0) {
                                bankTotal += bonus;
                            }
                            upgradeTile(rank);
                        }
                        String[] args = new String[numPlayers + 1];
                        args[0] = formatWithCommas(bonus);
                        for (int p = 0; p < numPlayers; p++) {
                            args[1 + p] = players[levelStars[p]].label;
                        }
                        // The message id is chosen by tie count, with 5021 used for a single
                        // winner.
                        statusText = formatMessage(getString(5021 + ties - 1), args);
                        statusText = statusText + "\n"
                                + formatMessage(getString(5072),
                                new String[]{formatWithCommas(bankTotal), formatWithCommas(bankBest)});
                        statusText = largeFont.wrapText(statusText, 119);
                        setBackground(backgroundImage4);
                        openDialog("", 0, 0, 128, 116, 9, (byte) 0, 0);
                        resetKeyBuffer((byte) 21);
                        break;
                    }
                    startGame();
                    break;
                }
                case 23:
                    endTurn();
                    if (frameTable[gameMode][0] == 1 && forcedPlayer == -1) {
                        startPlayerTurn();
                        break;
                    }
                    pickActivePlayer();
                    break;
                case 24:
                    if (handleInput()) {
                        popKey();
                    }
                    break;
                case 25:
                    if (handleInput()) {
                        if (choice != 0) {
                            resetKeyBuffer((byte) 2);
                            break;
                        }
                        exitRequested = true;
                        saveSettings();
                        // Clears this mode's bit in five 8-bit groups starting at bits 10, 18, 26,
                        // 34 and 42. 1L keeps the shift 64-bit; an int shift past bit 31 would
                        // wrap. Game mode 6 also clears bits 8 and 9.
                        drawnFlags &= ~(1L << 10 + gameMode);
                        drawnFlags &= ~(1L << 18 + gameMode);
                        drawnFlags &= ~(1L << 26 + gameMode);
                        drawnFlags &= ~(1L << 34 + gameMode);
                        drawnFlags &= ~(1L << 42 + gameMode);
                        if (gameMode == 6) {
                            drawnFlags &= ~0x100L;
                            drawnFlags &= ~0x200L;
                        }
                        checkFlag(player == null ? 34 : 10);
                        resetKeyBuffer((byte) 24);
                        pushKey((byte) 2);
                    }
                    break;
                default:
                    break;
            }
            // Idle animation for opponents, run only during play steps 0 to 16. When
            // actionCooldown reaches 0, a random seat 1..numPlayers-1 starts its button animation,
            // unless it is the current seat or activeIndex, or another animation is running. A
            // miss retries after 150 frames. While an animation runs, actionCooldown stays 0 and
            // lastAction names that seat. When it finishes, the next one waits 150 to 450 frames.
            if (lastKey <= 16) {
                if (actionCooldown > 0) {
                    actionCooldown--;
                    if (actionCooldown == 0) {
                        lastAction = (byte) randomRange(1, numPlayers - 1);
                        if (lastAction != playerIndex && lastAction != activeIndex && activeMask == 0) {
                            byte seat = players[lastAction].seatType;
                            buttons2[lastAction].setState(3, false);
                            buttons2[lastAction].setPosition(slotPos[seat][0], slotPos[seat][1]);
                            activeMask |= 1 << lastAction;
                            dirtyFlags |= 0x200;
                        } else {
                            actionCooldown = 150;
                            lastAction = -1;
                        }
                    }
                } else if (buttons2[lastAction].done) {
                    actionCooldown = randomRange(150, 450);
                    activeMask &= ~(1 << lastAction);
                    dirtyFlags |= 0x200;
                    lastAction = -1;
                } else {
                    dirtyFlags |= 0xff;
                    buttons2[lastAction].update();
                }
                if (playerIndex != 0 && !roundEnded) {
                    focusPiece = skipInvalid(focusPiece);
                }
            }
            // Screen shake: the offset flips sign every frame and drops by one on each positive
            // turn, so a start of 4 paints offsets -4, 3, -3, 2, -2, 1, -1 and then rests at 0.
            // The paint pass translates by it first and undoes that at the end.
            pendingCount = -pendingCount;
            if (pendingCount > 0) {
                pendingCount--;
            }
            frameTimer--;
            // A new key press records frameCounter and reloads frameTimer with 5.
            if (hasNewKeyInput()) {
                lastCount = frameCounter;
                frameTimer = 5;
                return;
            }
        } else if (state == 3) {
            // Bit 0x200 of dirtyFlags repaints the whole scene through screenGraphics. A full low
            // byte (0xff) means backgroundImage is copied to screenGraphics2 once below, and the
            // cases skip their own copy.
            if ((0x200 & dirtyFlags) == 512) {
                paintScene(screenGraphics);
                if (lastKey > 16 && lastAction > 0) {
                    buttons2[lastAction].draw(screenGraphics);
                }
                if (lastKey == 17 || lastKey == 21) {
                    drawGrid(screenGraphics);
                }
                if (lastKey == 18) {
                    drawGrid(screenGraphics);
                    String s = largeFont.wrapText(getString(5025), 108);
                    largeFont.drawStyledText(screenGraphics, s, 64, 56, 33, 2);
                    drawMenuItems(screenGraphics);
                }
            }
            if (pendingCount != 0) {
                screenGraphics2.translate(0, pendingCount);
                dirtyFlags |= 0xff;
            }
            boolean cleared = (0xff & dirtyFlags) == 255;
            if (cleared) {
                screenGraphics2.drawImage(backgroundImage, 0, 0, 0);
            }
            // cases that leave the switch with a plain break paint the tile in flight
            drawing: {
                switch (lastKey) {
                    case 2:
                        drawSeat(screenGraphics2, playerIndex, 2303);
                        if (!arrowCursor.done) {
                            arrowCursor.draw(screenGraphics2);
                        }
                        drawSelection(screenGraphics2, bossUnit);
                        drawMenuItems(screenGraphics2);
                        // The queues are repainted only while up or down is held or after a full
                        // copy, not on every frame.
                        if (!isKeyDown(1179908) && !cleared) {
                            break drawing;
                        }
                        paintQueues(screenGraphics2);
                        break drawing;
                    case 3:
                    case 4:
                        paintQueues(screenGraphics2);
                        // Steps 3 and 4 draw inside the 108 x 66 board window at (10, 16), offset
                        // by the board pan. Both the clip and the translation must be undone
                        // before leaving this case.
                        screenGraphics2.setClip(10, 16, 108, 66);
                        screenGraphics2.translate(gridX, gridY);
                        if (lastKey == 3) {
                            BlockSprite piece;
                            if ((piece = handStacks[selectedSlot].selected) == null) {
                                piece = player;
                            }
                            highlightCursor.draw(screenGraphics2);
                            for (int p = 0; p < dpadLeft; p++) {
                                if ((bossUnit.state & 1 << p) != 0) {
                                    markers[p].draw(screenGraphics2);
                                }
                            }
                            // Bit 0 of the layout's third value gives the orientation: set means a
                            // 13 x 24 clip, clear means 24 x 13.
                            if (rectsOverlap(cardLayouts[selectedSlot][0], cardLayouts[selectedSlot][1],
                                    cardLayouts[selectedSlot][2], piece.posX, piece.posY)) {
                                if ((cardLayouts[selectedSlot][2] & 1) != 0) {
                                    screenGraphics2.clipRect(cardLayouts[selectedSlot][0],
                                            cardLayouts[selectedSlot][1], 13, 24);
                                } else {
                                    screenGraphics2.clipRect(cardLayouts[selectedSlot][0],
                                            cardLayouts[selectedSlot][1], 24, 13);
                                }
                                drawBlock(screenGraphics2, piece);
                            }
                        } else if (!isKeyNewlyPressed(16384) && animFrame2 % 6 >= 3) {
                            int topY = draggedBlock.posY - 6;
                            int x;
                            int length;
                            if ((draggedBlock.flags & 1) != 0) {
                                x = draggedBlock.posX + 6;
                                length = 23;
                            } else {
                                x = draggedBlock.posX + 12 + 6;
                                length = 12;
                            }
                            int bottomY = draggedBlock.posY + length + 6;
                            helpScreen.drawFrame(screenGraphics2, 21, x, topY, 0, 0, 0);
                            helpScreen.drawFrame(screenGraphics2, 24, x, bottomY, 0, 0, 0);
                        }
                        screenGraphics2.translate(-gridX, -gridY);
                        screenGraphics2.setClip(0, 0, 128, 116);
                        break drawing;
                    case 9: {
                        if (!cleared) {
                            screenGraphics2.drawImage(backgroundImage, 0, 0, 0);
                        }
                        Button entry = buttons2[playerIndex];
                        if (draggedBlock != null && entry.frame >= spawnDelay) {
                            drawBlock(screenGraphics2, draggedBlock);
                        }
                        if (entry.done) {
                            drawSeat(screenGraphics2, playerIndex, playerIndex == 0 ? 255 : 1);
                        } else {
                            if (playerIndex == 0) {
                                drawSeat(screenGraphics2, playerIndex, entry.kind == 0 ? 1279 : 767);
                            }
                            entry.draw(screenGraphics2);
                        }
                        if (lockOn.seatType == 2) {
                            drawTable(screenGraphics2, 255);
                        }
                        break drawing;
                    }
                    // For player 0 this falls through to the tail below, which draws the tile in
                    // flight. Opponents draw nothing extra here.
                    case 10:
                        if (playerIndex != 0) {
                            break drawing;
                        }
                        break;
                    case 11:
                        break;
                    case 12:
                        for (int p = 0; p < numPlayers; p++) {
                            drawSeat(screenGraphics2, p, 4);
                        }
                        break drawing;
                    case 13: {
                        if (!cleared) {
                            screenGraphics2.drawImage(backgroundImage, 0, 0, 0);
                        }
                        if ((activeMask & 1 << activeIndex) != 0) {
                            buttons2[activeIndex].draw(screenGraphics2);
                        } else {
                            drawSeat(screenGraphics2, activeIndex, 5);
                        }
                        if (players[activeIndex].seatType == 2 || players[activeIndex].seatType == 1) {
                            drawTable(screenGraphics2, 255);
                        }
                        if (boxScale < 4) {
                            // Scales the bubble box about its centre. boxW 60 at scale 2 gives a
                            // 30 px box shifted 15 px right.
                            int scaledW = boxW * boxScale / 4;
                            int scaledH = boxH * boxScale / 4;
                            int x = boxX + (boxW - scaledW >> 1);
                            int y = boxY + (boxH - scaledH >> 1);
                            screenGraphics2.setColor(0);
                            screenGraphics2.fillRoundRect(x, y, scaledW + 1, scaledH + 1, 5, 5);
                            screenGraphics2.setColor(33023);
                            screenGraphics2.drawRoundRect(x, y, scaledW, scaledH, 5, 5);
                            break drawing;
                        }
                        screenGraphics2.setColor(0);
                        screenGraphics2.fillRoundRect(boxX, boxY, boxW + 1, boxH + 1, 5, 5);
                        screenGraphics2.setColor(33023);
                        screenGraphics2.drawRoundRect(boxX, boxY, boxW, boxH, 5, 5);
                        // speech bubble tail points at the speaking seat
                        switch (players[activeIndex].seatType) {
                            case 0:
                                helpScreen.drawFrame(screenGraphics2, 8, boxX + (boxW >> 1), boxY + boxH + 1, 0, 0, 0);
                                break;
                            case 1:
                                helpScreen.drawFrame(screenGraphics2, 5, boxX, boxY + (boxH >> 1), 0, 0, 0);
                                break;
                            case 2:
                                helpScreen.drawFrame(screenGraphics2, 7, boxX + (boxW >> 1), boxY, 0, 0, 0);
                                break;
                            case 3:
                                helpScreen.drawFrame(screenGraphics2, 6, boxX + boxW + 1, boxY + (boxH >> 1), 0, 0, 0);
                                break;
                            default:
                                break;
                        }
                        largeFont.drawText(screenGraphics2, nameInput, boxX + 2, boxY + 2, 20);
                        break drawing;
                    }
                    case 14: {
                        if (jumpState <= 0) {
                            paintQueues(screenGraphics2);
                            break drawing;
                        }
                        screenGraphics2.setClip(10, 16, 108, 66);
                        paintBoard(screenGraphics2);
                        if (dealerSlot == 3 || dealerSlot == (dpadLeft == 8 ? 4 : 1)) {
                            drawBlock(screenGraphics2, player);
                        }
                        BlockSprite box = handStacks[dealerSlot].head;
                        while (box != null) {
                            if (box.kind < jumpState - 1) {
                                drawBlock(screenGraphics2, box);
                            }
                            box = box.next;
                        }
                        if (dealerSlot != 2) {
                            if (dealerSlot == 0) {
                                drawBlock(screenGraphics2, player);
                            }
                        } else {
                            drawBlock(screenGraphics2, player);
                        }
                        for (int p = 0; p < numPlayers; p++) {
                            drawSeat(screenGraphics2, p, ((activeMask & 1 << p) != 0 ? 0 : 1) | 4);
                        }
                        screenGraphics2.setClip(0, 0, 128, 116);
                        break drawing;
                    }
                    case 16:
                        paintQueues(screenGraphics2);
                        break drawing;
                    case 17:
                        if ((2 & dirtyFlags) != 2 && (4 & dirtyFlags) != 4) {
                            break drawing;
                        }
                        dirtyFlags |= 6;
                        screenGraphics2.drawImage(backgroundImage, 0, 0, 0);
                        paintDialog(screenGraphics2);
                        for (int p = 0; p < numPlayers; p++) {
                            drawHand(screenGraphics2, p, 5);
                        }
                        for (int p = 0; p < numPlayers; p++) {
                            if (players[p].cells.size > 5) {
                                byte seat = players[p].seatType;
                                boolean horizontal = seat == 2 || seat == 0;
                                boolean canScrollBack = allies[p].prev != null;
                                boolean canScrollForward = players[p].cells.positionOf(allies[p]) + 5 < players[p].cells.size;
                                if (canScrollBack) {
                                    helpScreen.drawFrame(screenGraphics2, horizontal ? 15 : 21, slotPos[seat][6], slotPos[seat][7], 0, 0, 0);
                                }
                                if (canScrollForward) {
                                    helpScreen.drawFrame(screenGraphics2, horizontal ? 18 : 24, slotPos[seat][8], slotPos[seat][9], 0, 0, 0);
                                }
                            }
                        }
                        break drawing;
                    case 18:
                        if (cleared) {
                            int drawn = 0;
                            // Draws at most jumpState icons over the 14 grid positions. Once input
                            // is open, the icon under the cursor is drawn 5 px higher.
                            for (int y = 59; y <= 93; y += 34) {
                                for (int x = 18; x <= 96 && drawn < jumpState; drawn++, x += 13) {
                                    if (x == cursorPosX && y == cursorPosY && jumpState >= 28) {
                                        hudSprite.drawIcon(screenGraphics2, 2, x, y - 5, 0);
                                    } else {
                                        hudSprite.drawIcon(screenGraphics2, 2, x, y, 0);
                                    }
                                }
                            }
                        }
                        break drawing;
                    case 19:
                    case 20:
                        if (lastKey == 19 || cleared) {
                            if (!cleared) {
                                screenGraphics2.drawImage(backgroundImage, 0, 0, 0);
                            }
                            if (frameTable[gameMode][0] == 1 && forcedPlayer == -1) {
                                if (draggedBlock != null) {
                                    hudSprite.drawIcon(screenGraphics2, 2, cursorPosX, cursorPosY, 0);
                                } else {
                                    BlockSprite box = activeProjectile.head;
                                    for (int p = 0; p < numPlayers; p++) {
                                        if (highlightCursor.frame >= 1) {
                                            drawBlock(screenGraphics2, box);
                                        } else {
                                            highlightCursor.setPosition(box.posX, box.posY);
                                            highlightCursor.draw(screenGraphics2);
                                        }
                                        box = box.next;
                                    }
                                }
                            }
                        }
                        if (lastKey == 20) {
                            paintDialog(screenGraphics2);
                        }
                        break drawing;
                    case 21: {
                        boolean textDirty = (2 & dirtyFlags) == 2;
                        paintDialog(screenGraphics2);
                        if (difficulty2 >= 4) {
                            if (animFrame2 % 6 == 0 || textDirty) {
                                int y = 3;
                                for (int p = 0; p < numPlayers; p++) {
                                    // In team mode the first two rows are drawn in style 2.
                                    int style = autoAdvance && p < 2 ? 2 : 0;
                                    Player2 entry = players[levelStars[p]];
                                    smallFont.drawStyledText(screenGraphics2, entry.label, 46, y, 0, style);
                                    smallFont.drawStyledText(screenGraphics2, String.valueOf(entry.score), 124, y, 8, style);
                                    y += smallFont.lineHeight - 1;
                                }
                            }
                            if (animFrame2 % 6 >= 3) {
                                // On 3 of every 6 frames, highlights row blinkTimer of the score
                                // list. Rows start at y 3 and are lineHeight - 1 apart.
                                screenGraphics2.setClip(46, 3 + blinkTimer * (smallFont.lineHeight - 1), 79, smallFont.lineHeight);
                                fillHeader(screenGraphics2, 116);
                                screenGraphics2.setClip(0, 0, 128, 116);
                            }
                            if (textDirty) {
                                largeFont.drawText(screenGraphics2, statusText, 64, 80, 3);
                            }
                        }
                        break drawing;
                    }
                    case 24:
                    case 25:
                        paintDialog(screenGraphics2);
                        break drawing;
                    default:
                        break drawing;
                }
                // Reached only from step 10 for player 0 and from step 11. Once the arrow is done,
                // draggedBlock must be set, because it is drawn without a null check.
                if (!cleared) {
                    screenGraphics2.drawImage(backgroundImage, 0, 0, 0);
                }
                if (playerIndex == 0) {
                    drawSeat(screenGraphics2, playerIndex, 2303);
                }
                if (arrowCursor.done) {
                    if ((draggedBlock.flags & 4) != 0) {
                        drawHiddenBlock(screenGraphics2, draggedBlock);
                    } else {
                        drawBlock(screenGraphics2, draggedBlock);
                    }
                } else {
                    arrowCursor.draw(screenGraphics2);
                    drawTable(screenGraphics2, 2);
                }
            }
            // Draws the idle animation on top of the step's drawing, and during an opponent's turn
            // also player 0's seat.
            if (lastKey <= 16) {
                if (lastAction > 0) {
                    buttons2[lastAction].draw(screenGraphics2);
                    if (players[lastAction].seatType == 2) {
                        drawTable(screenGraphics2, 255);
                    }
                }
                if (playerIndex != 0) {
                    drawSeat(screenGraphics2, 0, 2303);
                }
            }
            // Undoes the shake offset applied at the start of painting.
            if (pendingCount != 0) {
                screenGraphics2.translate(0, -pendingCount);
                return;
            }
        } else {
            if (state == 0) {
                exitRequested2 = true;
                startGame();
                return;
            }
            if (state == 1) {
                releaseResources();
                suspendAudio();
                flushSaveData();
            }
        }
    }
}
