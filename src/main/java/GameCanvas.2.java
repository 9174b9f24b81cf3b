import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    static final byte[][] frameTable = {
        {0, 0, 127, 1}, {0, 0, 0, 1}, {1, 1, 127, 0}, {1, 1, 127, 0},
        {1, 1, 127, 0}, {0, 3, 1, 0}, {1, 0, 1, 1}, {2, 0, 0, 1}
    };

    static final int[] chanceLimitsHigh = {70, 80, 90};

    static final int[] bonusValues = {5, 10, 20};

    static final int[] thresholds = {2500, 5000, 7500, 30000, 100000, 200000, 500000};

    static int[] cellValues = new int[10];

    static int selectedIndex = -1;

    /** Current game state. */
    static int phase2 = 0;

    /** Bit 0 set: the list needs to be redrawn. */
    static int dirtyFlags = 0;

    static int bestScore;

    static int highScore;

    static byte[] saveData;

    static byte lastKey;

    static byte currentKey;

    static int menuIndex;

    static int[] cellStates;

    static byte[] saveBuffer;

    static int[] bonusCounts;

    static String[][] labelTable;

    static DataInputStream recordInput;

    static int funds;

    /** Key bits already held before this frame. */
    static int lastKey2;

    /** Key bits currently held. */
    static int levelIndex;

    static int currentTick;

    static int cursorY;

    /** Key bits pressed since the last frame. */
    static int pressedKeys;

    static int bestScore2;

    static Random random;

    static Button cursorA;

    static Button bottomWidget;

    static Button cursorC;

    /** Labels of the current selection list. */
    static String[] labels = new String[10];

    /** Ids of the current selection list; a negative id marks a disabled item. */
    static int[] itemIds = new int[10];

    /** Key mask that moves the list selection forward. */
    static int cursorX;

    /** Key mask that moves the list selection back. */
    static int cursorY2;

    /** List x position. */
    static int currentPlanet;

    /** List y position. */
    static int baseY2;

    /** List text style. */
    static int scrollX;

    /** Number of items in the list. */
    static int scrollY;

    /** Index of the selected item. */
    static int cursorX2;

    /** Id of the selected item. */
    static int currentItemId;

    /** Index of the first visible item. */
    static int boardX;

    /** Number of visible items. */
    static int offsetX;

    static byte activeFlag;

    static int animX2;

    static int animY2;

    static int bonusCount;

    static Button activeBoard;

    static Sprite iconSprite;

    private static boolean firstStageDone = false;

    private static boolean autoPlay = false;

    private static int dialogId;

    /** Key sequences; the first one must be typed before the others work. */
    private static final int[][] achievementRules = {
        {128, 8, 512, 2, 2}, {2048, 1, 2}, {2048, 1, 4}, {2048, 1, 8}, {2048, 1, 16},
        {2048, 1, 32}, {2048, 1, 128}, {2048, 1, 256}, {2048, 1, 512}, {2048, 1, 1}, {2048, 1, 1024}
    };

    /**
     * One progress counter per rule, holding the index of the next expected key.
     */
    private static int[] achievementProgress = new int[GameCanvas.achievementRules.length];

    private static byte[] saveBuffer2;

    private static byte[] loadBuffer;

    private static int dialogFlags;

    private static boolean hasSave;

    private static boolean dataLoaded;

    private static boolean musicOn;

    private static boolean exitRequested;

    /** Vibration enabled. */
    private static boolean gameOver;

    private static long drawnFlags;

    static Box player;

    static CellGroup[] handStacks;

    private static CellGroup activeProjectile;

    static Player2[] players;

    private static byte currentPlayer;

    private static byte attackDir;

    private static byte attempts;

    private static byte difficultyLevel;

    private static byte forcedPlayer;

    private static boolean aiEnabled;

    static byte gameMode;

    static byte dpadLeft;

    static byte activeUnitCount;

    static int animFrame;

    private static Button arrowCursor;

    private static byte cursorDir;

    private static int dropTimer;

    private static byte[][] achievementStates = new byte[7][5];

    private static byte unlockMask;

    private static byte armorLevel;

    private static byte difficulty;

    private static byte ammoType;

    private static int bankTotal;

    private static int bankBest;

    private static byte cellRow;

    private static byte cellCol;

    static String playerName;

    private static String playerTeam;

    private static byte fontStyle;

    private static byte buttonBase;

    private static byte buttonOffset;

    private static int autosaveTimer;

    private static byte unlockedBits;

    private static byte bonusPending;

    static GloftDOFE gameMidlet;

    private static Sprite bodyFont;

    /** Maps a key code to its key bit. */
    private static int keyCodeToBit(int code) {
        // Each negative code and its positive counterpart map to the same bit. Digits take bits
        // 0..9, '#' bit 10 and '*' bit 11; an unknown code gives 0.
        switch (code) {
            case -1:
            case 1:
                return 1 << 17;            // 131072
            case -2:
            case 2:
                return 1 << 18;            // 262144
            case -5:
            case 5:
                return 1 << 19;            // 524288
            case -6:
            case 6:
                return 1 << 20;            // 1048576
            case -20:
            case 20:
                return 1 << 21;            // 2097152
            case 48: // '0'
                return 1;
            case 49: // '1'
                return 2;
            case 50: // '2'
                return 4;
            case 51: // '3'
                return 8;
            case 52: // '4'
                return 16;
            case 53: // '5'
                return 32;
            case 54: // '6'
                return 64;
            case 55: // '7'
                return 128;
            case 56: // '8'
                return 256;
            case 57: // '9'
                return 512;
            case 35: // '#'
                return 1024;
            case 42: // '*'
                return 2048;
            case -22:
            case 22:
                return 1 << 15;            // 32768
            case -21:
            case 21:
                return 1 << 14;            // 16384
            default:
                return 0;
        }
    }

    private static boolean isKeyHeld(int mask) {
        // pressedKeys also catches a press that was released before this frame.
        if ((pressedKeys & mask) != 0) return true;
        if ((levelIndex & mask) != 0) return true;
        return false;
    }

    private static boolean isKeyNewlyPressed(int mask) {
        if ((pressedKeys & mask) != 0) return true;
        // A key counts as new only when it is held now but was not held before this frame.
        if ((levelIndex & ~lastKey2 & mask) != 0) return true;
        return false;
    }

    private static boolean hasNewKeyInput() {
        if (pressedKeys != 0) return true;
        if ((levelIndex & ~lastKey2) != 0) return true;
        return false;
    }

    private static void resetKeyState() {
        // Clearing every key bit keeps a key that is still held from acting on the next screen.
        cursorY = currentTick;
        levelIndex = 0;
        lastKey2 = 0;
        pressedKeys = 0;
    }

    private static Sprite buildRenderer(int index) {
        Sprite renderer = new Sprite();
        renderer.spawnTable(readResource(index), 0);
        return renderer;
    }

    /** Replaces "%0" .. "%9" in the text with the matching argument. */
    private static final String formatMessage(String fmt, Object[] args) {
        StringBuffer sb = new StringBuffer(fmt);
        for (int i = 0; i < sb.length() - 1; i++) {
            if (sb.charAt(i) != '%') continue;
            // Only "%" followed by a digit below args.length is replaced; other "%" text is kept.
            // "%0 pts" with {"5"} gives "5 pts".
            int digit = sb.charAt(i + 1) - 48;
            if (digit < 0 || digit > 9 || digit >= args.length) continue;
            sb.delete(i, i + 2);
            sb.insert(i, args[digit]);
        }
        return sb.toString();
    }

    private static final String formatMessageById(int id, Object[] args) {
        return formatMessage(getString(id), args);
    }

    static int randomRange(int lo, int hi) {
        if (random == null) random = new Random();
        // Result lies in lo..hi inclusive; hi must be at least lo, since hi = lo - 1 would divide
        // by zero.
        return lo + Math.abs(random.nextInt()) % (hi - lo + 1);
    }

    private static void vibrate2(int ms) {
        // Does nothing while vibration is off.
        if (!gameOver) return;
        Display.getDisplay(gameMidlet).vibrate(ms);
    }

    /** Draws diagonal black lines across the screen. */
    private static final void drawGrid(Graphics g) {
        int i = -128;
        g.setColor(0);
        while (i < 128) {
            // The step comes before drawing, so lines start at x = -126 and run at 45 degrees
            // across the 128 x 128 area.
            i += 2;
            g.drawLine(i, 0, i + 128, 128);
        }
    }

    /** Write helpers (little-endian). */
    private static final void writeLong(byte[] buf, int off, long val) {
        buf[off]     = (byte)(val);
        buf[off + 1] = (byte)(val >> 8);
        buf[off + 2] = (byte)(val >> 16);
        buf[off + 3] = (byte)(val >> 24);
        buf[off + 4] = (byte)(val >> 32);
        buf[off + 5] = (byte)(val >> 40);
        buf[off + 6] = (byte)(val >> 48);
        buf[off + 7] = (byte)(val >> 56);
    }

    private static final void writeInt(byte[] buf, int off, int val) {
        // Lowest byte first: 0x12345678 is stored as 78 56 34 12.
        buf[off]     = (byte)(val);
        buf[off + 1] = (byte)(val >> 8);
        buf[off + 2] = (byte)(val >> 16);
        buf[off + 3] = (byte)(val >> 24);
    }

    private static final void writeShort(byte[] buf, int off, short val) {
        buf[off]     = (byte)(val);
        buf[off + 1] = (byte)(val >> 8);
    }

    /** Read helpers (little-endian). */
    private static final long readLong(byte[] buf, int off) {
        return ((long)(buf[off] & 0xFF))
             | ((long)(buf[off + 1] & 0xFF) << 8)
             | ((long)(buf[off + 2] & 0xFF) << 16)
             | ((long)(buf[off + 3] & 0xFF) << 24)
             | ((long)(buf[off + 4] & 0xFF) << 32)
             | ((long)(buf[off + 5] & 0xFF) << 40)
             | ((long)(buf[off + 6] & 0xFF) << 48)
             | ((long)(buf[off + 7] & 0xFF) << 56);
    }

    private static final int readInt(byte[] buf, int off) {
        // & 0xFF stops sign extension of negative bytes from filling the upper bits.
        return (buf[off] & 0xFF)
             | ((buf[off + 1] & 0xFF) << 8)
             | ((buf[off + 2] & 0xFF) << 16)
             | ((buf[off + 3] & 0xFF) << 24);
    }

    private static final short readShort2(byte[] buf, int off) {
        // The cast back to short restores the sign of values above 32767.
        return (short)((buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8));
    }

    private static void fillHeader(Graphics g, int h) {
        g.setColor(0x010430);
        g.fillRect(0, 0, 128, h);
    }

    /** Formats a number with a comma between each group of three digits. */
    private static final String formatWithCommas(int n) {
        StringBuffer sb = new StringBuffer(String.valueOf(n));
        int len = sb.length();
        // The minus sign is left out of the digit count: 1234567 gives 2 groups, commas at 4 then
        // 1, "1,234,567"; -1234 gives "-1,234".
        int neg = (n >= 0) ? 1 : 2;
        int groups = (len - neg) / 3;
        int pos = len - 3;
        for (int i = 0; i < groups; i++) {
            sb.insert(pos, ",");
            pos -= 3;
        }
        return sb.toString();
    }

    /** Start a new selection list. */
    private static void clearItems() {
        scrollY = 0;
    }

    private static void setVisibleRows(int n) {
        offsetX = n;
    }

    private static void addItem(int val) {
        // An id of 0 adds no item. A negative id adds a disabled item whose label comes from the
        // absolute id. At most 10 items fit.
        if (val == 0) return;
        itemIds[scrollY] = val;
        labels[scrollY++] = getString(Math.abs(val));
    }

    /** Selects the item at the given index; returns its id. */
    private static int selectItem(int idx) {
        // No bounds check: idx must be below the item count.
        currentItemId = itemIds[cursorX2 = idx];
        return currentItemId;
    }

    /** Selects the item with the given id; returns its index or -1. */
    private static int findItemIndex(int id) {
        for (int i = 0; i < scrollY; i++) {
            // Disabled items hold the negated id, so they never match a positive id.
            if (itemIds[i] != id) continue;
            currentItemId = id;
            cursorX2 = i;
            return cursorX2;
        }
        return -1;
    }

    private static void disableItem(int id) {
        for (int i = 0; i < scrollY; i++) {
            if (itemIds[i] != id) continue;
            // Only the first match changes; an item already disabled is left as it is.
            itemIds[i] = -id;
            break;
        }
    }

    private static void enableItem(int id) {
        for (int i = 0; i < scrollY; i++) {
            if (itemIds[i] != -id) continue;
            itemIds[i] = id;
            break;
        }
    }

    /** Moves the list selection; returns true when an enabled item is chosen. */
    private static boolean handleNavigation() {
        if (isKeyNewlyPressed(cursorX)) {
            // When the selection is on the last visible row, the window scrolls down one row
            // before moving.
            if (cursorX2 - boardX >= offsetX - 1) {
                boardX++;
            }
            // Wrapping from the last item to the first resets the window to the top. The list must
            // not be empty, or the modulo divides by zero.
            cursorX2 = (cursorX2 + 1) % scrollY;
            if (cursorX2 == 0) {
                boardX = 0;
            }
        } else if (isKeyNewlyPressed(cursorY2)) {
            if (cursorX2 == boardX) {
                // At the top visible row the window scrolls up one row; when it is at 0 it jumps
                // to the last page. With 8 items and 5 rows, pressing back at index 0 gives boardX
                // 3 and selection 7.
                boardX = (boardX == 0 ? scrollY : boardX) - (boardX == 0 ? offsetX : 1);
            }
            cursorX2 = (cursorX2 != 0 ? cursorX2 : scrollY) - 1;
        } else if (isKeyNewlyPressed(2129952) && itemIds[cursorX2] >= 0) {
            return true;
        }
        if (activeFlag != 1) {
            activeBoard.update();
            dirtyFlags |= 1;
        }
        currentItemId = itemIds[cursorX2];
        return false;
    }

    /**
     * Draws the visible items; the selected item is highlighted.
     * @param g the Graphics context
     */
    private static void drawList(Graphics g) {
        // Nothing is drawn unless bit 0 of dirtyFlags is set; the bit is cleared once drawing is
        // done.
        if ((1 & dirtyFlags) != 1) return;
        if (activeFlag == 1) {
            byte i;
            for (i = 0; i < 5; ) {
                // Row layout: 5 cells spaced 25 px apart at y 82; the selected index is skipped
                // here.
                int lx = currentPlanet + 25 * i;
                if (i != cursorX2) {
                    drawCell(g, lx, 82, i, false);
                }
                i++;
            }
        } else {
            int y = baseY2;
            int rowHeight = iconSprite.cacheBuffer + 2;
            for (int li = boardX; li < boardX + offsetX; li++) {
                if (li == cursorX2) {
                    g.setColor(32212);
                    g.fillRect(0, y - 1, 128, rowHeight);
                    g.setColor(0x52BAFF);
                    g.drawRect(0, y - 1, 127, rowHeight - 1);
                    if (scrollX == 20) {
                        animX2 = currentPlanet - 4 - 2;
                    } else {
                        int hw = iconSprite.measure(labels[li]) >> 1;
                        animX2 = 64 - hw - 8;
                        animY2 = 64 + hw + 8;
                    }
                    bonusCount = y - 4 + (rowHeight >> 1);
                    if (cursorDir != 1) {
                        activeBoard.setPosition(animX2, bonusCount - 1);
                        activeBoard.draw(g);
                    }
                    if (scrollX == 17) {
                        activeBoard.setPosition(animY2, bonusCount - 1);
                        activeBoard.draw(g);
                    }
                }
                // Disabled items (negative ids) are drawn with style 1.
                iconSprite.drawItem(g, labels[li], currentPlanet, y, scrollX, itemIds[li] < 0 ? 1 : 0);
                y += rowHeight;
            }
        }
        // -2 is ~1, so only the redraw bit is cleared.
        dirtyFlags &= -2;
    }

    /**
     * Opens a selection list with the given item ids.
     * @param visibleRows number of visible rows, or -1 for all
     */
    private static void openList(int[] ids, int planet, int baseY, int style, int visibleRows, int cursor, byte flag) {
        scrollX = style;
        currentPlanet = planet;
        baseY2 = baseY;
        activeFlag = flag;
        // Forward: 524352 = bit 19 (key 5/-5) + '6' in the row layout, 1048832 = bit 20 (key 6/-6)
        // + '8' otherwise.
        cursorX = activeFlag == 1 ? 524352 : 1048832;
        // Back: 262160 = bit 18 (key 2/-2) + '4' in the row layout, 131076 = bit 17 (key 1/-1) +
        // '2' otherwise.
        cursorY2 = activeFlag == 1 ? 262160 : 131076;
        iconSprite = bodyFont;
        clearItems();
        for (int i = 0; i < ids.length; i++) {
            addItem(ids[i]);
        }
        if (visibleRows == -1 || visibleRows > scrollY) {
            visibleRows = scrollY;
        }
        setVisibleRows(visibleRows);
        selectItem(cursor);
        // A cursor beyond the first page scrolls so the selection sits near the middle: with 5
        // rows and cursor 7, boardX becomes 5.
        if (cursorX2 >= offsetX) {
            boardX = cursorX2 - offsetX / 2;
            if (boardX < 0) boardX = 0;
        } else {
            boardX = 0;
        }
        int l = planet;
        int t = baseY - 1;
        int r = planet;
        int b = baseY + offsetX * iconSprite.cacheBuffer - 2;
        cursorA.setPosition(l, t);
        bottomWidget.setPosition(r, b);
    }

    /**
     * Centers the list vertically around its y position.
     * @param small true to leave room for a title above the items
     * @return the height of the list
     */
    private static int layoutList(boolean small) {
        int rows, h;
        rows = scrollY > offsetX ? offsetX : scrollY;
        // With 4 rows, a row height of 10 and small set: 40 + 3 * 10 / 2 = 55.
        h = rows * iconSprite.cacheBuffer + (small ? 3 : 0) * iconSprite.cacheBuffer / 2;
        dropTimer = baseY2 - h / 2;
        // baseY2 is overwritten, so calling this twice shifts the list again.
        baseY2 = dropTimer + (small ? 3 * iconSprite.cacheBuffer / 2 : 2);
        return h;
    }

    /** Tracks typed key sequences; returns true when one is completed. */
    private static boolean updateAchievements() {
        if (!hasNewKeyInput()) return false;
        // Rule 0 has to be completed before any other rule is checked; until then the loop returns
        // at r = 1, so only rule 0 makes progress. Each entry is a key bit from keyCodeToBit.
        for (int r = 0; r < achievementRules.length; ) {
            if (r > 0 && !firstStageDone) return false;
            // One new key press can advance several rules at once; a new press that does not match
            // resets that rule's progress to 0.
            if (isKeyNewlyPressed(achievementRules[r][achievementProgress[r]])) {
                achievementProgress[r]++;
                if (achievementProgress[r] >= achievementRules[r].length) {
                    int ri;
                    // Completing rule r resets progress for r and every later rule, and the method
                    // returns at the first completion.
                    for (ri = r; ri < achievementRules.length; ri++) {
                        achievementProgress[ri] = 0;
                    }
                    switch (r) {
                        case 0:
                            firstStageDone = true;
                            vibrate2(400);
                            break;
                        case 1:
                        case 2:
                            if (phase2 == 4) {
                                // Rule 1 gives animFrame / 4 and rule 2 the full animFrame. In
                                // modes 6 and 7 every player but player 0 gets the bonus;
                                // otherwise only player 0 does.
                                int bonus = r == 1 ? animFrame / 4 : animFrame;
                                for (ri = 0; ri < activeUnitCount; ri++) {
                                    if (gameMode == 6 || gameMode == 7) {
                                        players[ri].scoreLevels = ri == 0 ? 0 : bonus;
                                    } else {
                                        players[ri].scoreLevels = ri == 0 ? bonus : 0;
                                    }
                                    players[ri].score += players[ri].scoreLevels;
                                }
                                forcedPlayer = 0;
                                refreshScores();
                            }
                            break;
                        case 3:
                        case 4:
                            if (phase2 == 4) {
                                // Rule 3 gives animFrame / 2 and rule 4 the full animFrame, with
                                // the players reversed from rules 1 and 2.
                                int bonus = r == 3 ? animFrame / 2 : animFrame;
                                for (ri = 0; ri < activeUnitCount; ri++) {
                                    if (gameMode == 6 || gameMode == 7) {
                                        players[ri].scoreLevels = ri != 0 ? 0 : bonus;
                                    } else {
                                        players[ri].scoreLevels = ri != 0 ? bonus : 0;
                                    }
                                    players[ri].score += players[ri].scoreLevels;
                                }
                                forcedPlayer = 1;
                                refreshScores();
                            }
                            break;
                        case 5:
                            if (phase2 == 4) {
                                startGame();
                                arrowCursor.active = true;
                            }
                            break;
                        case 6:
                            if (phase2 == 6 && (unlockMask & (1 << cellCol)) != 0) {
                                int li;
                                for (li = 0; li < 5; li++) {
                                    // Only entries still at 0 are raised to 1; higher values are
                                    // kept.
                                    if (achievementStates[cellCol][li] == 0) {
                                        achievementStates[cellCol][li] = 1;
                                    }
                                }
                                showLevelStars(cellCol);
                                refreshLevelRow(cellRow);
                                dirtyFlags |= 1;
                            }
                            break;
                        case 7:
                            if (phase2 == 12) {
                                for (int li = 0; li < scrollY; li++) {
                                    unlockedBits = (byte)(unlockedBits | (1 << li));
                                    enableItem(8032 + li);
                                }
                                handleUpgradeScreen(0);
                            }
                            break;
                        case 8:
                            if (phase2 == 6 && lastKey == 7) {
                                if ((unlockMask & (1 << cellCol)) == 0) {
                                    bankTotal = computeBank(cellCol, 0);
                                    if (cellCol >= 6 && bankBest < 35000) {
                                        bankBest = 35000;
                                    }
                                    unlockMask = (byte)(unlockMask | (1 << cellCol));
                                }
                                selectLevel(cellCol);
                                enableLevel(cellCol);
                                updateStatus();
                            }
                            break;
                        case 9:
                            if (phase2 == 6) {
                                for (int li = 0; li < 7; li++) {
                                    if ((unlockMask & (1 << li)) == 0) {
                                        bankTotal = computeBank(li, 0);
                                        if (li >= 6 && bankBest < 35000) {
                                            bankBest = 35000;
                                        }
                                        unlockMask = (byte)(unlockMask | (1 << li));
                                    }
                                }
                                selectLevel(cellCol);
                                updateStatus();
                            }
                            break;
                        case 10:
                            if (phase2 == 4) {
                                autoPlay = !autoPlay;
                                dialogId = 4000;
                                setPlayerState(currentPlayer, (byte)7, true);
                                resetKeyBuffer((byte)13);
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            } else {
                achievementProgress[r] = 0;
            }
            r++;
        }
        return false;
    }

    /** Saves progress to the record store, or deletes it when saving is off. */
    private static void saveProgress() {
        // When saving is off, the stored progress is deleted instead of being left stale; a
        // missing store is ignored.
        if (!dataLoaded) {
            try {
                RecordStore.deleteRecordStore("GLDFP");
            } catch (Exception e) {
                // ignore
            }
            return;
        }
        try {
            // Layout: byte 0 unlockMask, 1 difficulty, 2 ammoType, 3..37 achievementStates (7 x 5
            // = 35 bytes), 38..41 bankTotal, 42..45 bankBest, 46..53 drawnFlags, 54 unlockedBits,
            // 55 bonusPending, 56 armorLevel.
            byte[] buf = new byte[57];
            buf[0] = unlockMask;
            buf[1] = difficulty;
            buf[2] = ammoType;
            buf[54] = unlockedBits;
            buf[55] = bonusPending;
            buf[56] = armorLevel;
            writeLong(buf, 46, drawnFlags);
            writeInt(buf, 38, bankTotal);
            writeInt(buf, 42, bankBest);
            int off = 3;
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 5; j++) {
                    buf[off++] = achievementStates[i][j];
                }
            }
            saveRecord("GLDFP", buf);
        } catch (Exception e) {
            // ignore
        }
    }

    /** Loads progress from the record store. */
    private static boolean loadProgress() {
        try {
            byte[] buf = loadRecord("GLDFP");
            // Fields are assigned in order, so a record that fails part way leaves the earlier
            // fields already overwritten when false is returned.
            unlockMask = buf[0];
            difficulty = buf[1];
            ammoType = buf[2];
            unlockedBits = buf[54];
            bonusPending = buf[55];
            armorLevel = buf[56];
            drawnFlags = readLong(buf, 46);
            bankTotal = readInt(buf, 38);
            bankBest = readInt(buf, 42);
            int off = 3;
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 5; j++) {
                    achievementStates[i][j] = buf[off++];
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void packSaveData() {
        if (saveBuffer2 == null) {
            // Allocated once and reused; the packed data must fit in 150 bytes.
            saveBuffer2 = new byte[150];
        }
        int off = 0;
        saveBuffer2[off++] = currentPlayer;
        saveBuffer2[off++] = attackDir;
        saveBuffer2[off++] = attempts;
        saveBuffer2[off++] = difficultyLevel;
        saveBuffer2[off++] = (byte)(aiEnabled ? 1 : 0);
        // Per player: scoreLevels and score as 16-bit shorts, so values above 32767 wrap, then the
        // spawn tree.
        for (int i = 0; i < activeUnitCount; i++) {
            Player2 p = players[i];
            writeShort(saveBuffer2, off, (short)p.scoreLevels); off += 2;
            writeShort(saveBuffer2, off, (short)p.score); off += 2;
            off = writeTree(saveBuffer2, off, p.spawnTable, false);
        }
        off = writeTree(saveBuffer2, off, activeProjectile, false);
        // -1 is stored when there is no player.
        saveBuffer2[off++] = player == null ? (byte)-1 : player.direction;
        for (int i = 0; i < dpadLeft; i++) {
            off = writeTree(saveBuffer2, off, handStacks[i], true);
        }
    }

    private static void flushSaveData() {
        // Deletes the stored game when saving is off or nothing has been packed yet.
        if (!dataLoaded || saveBuffer2 == null) {
            try {
                RecordStore.deleteRecordStore("GLDFI");
            } catch (Exception e) {
                // ignore
            }
            return;
        }
        try {
            saveRecord("GLDFI", saveBuffer2);
        } catch (Exception e) {
            // ignore
        }
    }

    private static boolean readSaveData() {
        try {
            loadBuffer = loadRecord("GLDFI");
            return true;
        } catch (Exception e) {
            // loadBuffer is null after a failed load, so callers can test for null.
            loadBuffer = null;
            return false;
        }
    }

    /** Saves the settings and the two names. */
    private static void saveSettings() {
        try {
            byte[] nameBytes = playerName.getBytes();
            byte[] teamBytes = playerTeam.getBytes();
            // The length bytes are character counts, and the byte arrays are copied using these
            // counts.
            byte nameLen = (byte)playerName.length();
            byte teamLen = (byte)playerTeam.length();
            byte flags = 0;
            // Flag bits: 1 musicOn, 2 exitRequested, 4 gameOver, 8 hasSave.
            if (musicOn) flags |= 1;
            if (exitRequested) flags |= 2;
            if (gameOver) flags |= 4;
            if (hasSave) flags |= 8;
            // Layout: 8 header bytes (funds, flag bits, autosaveTimer, fontStyle, buttonBase,
            // buttonOffset, name length, team length), then the name, then the team.
            byte[] buf = new byte[8 + nameLen + teamLen];
            // funds and autosaveTimer keep only their low 8 bits.
            buf[0] = (byte)funds;
            buf[1] = flags;
            buf[2] = (byte)autosaveTimer;
            buf[3] = fontStyle;
            buf[4] = buttonBase;
            buf[5] = buttonOffset;
            buf[6] = nameLen;
            buf[7] = teamLen;
            System.arraycopy(nameBytes, 0, buf, 8, nameLen);
            System.arraycopy(teamBytes, 0, buf, 8 + nameLen, teamLen);
            saveRecord("GLDFC", buf);
        } catch (Exception e) {
            // ignore
        }
    }
}
