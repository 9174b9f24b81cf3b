import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final byte[][] frameTable = {
            {0, 0, 127, 1},
            {0, 0, 0, 1},
            {1, 1, 127, 0},
            {1, 1, 127, 0},
            {1, 1, 127, 0},
            {0, 3, 1, 0},
            {1, 0, 1, 1},
            {2, 0, 0, 1},
    };
    static final int[] chanceLimitsHigh = {70, 80, 90};
    static final int[] bonusValues = {5, 10, 20};
    // pairs of first message id and message count
    private static final int[] layoutData = {
            4002, 6,
            4008, 7,
            4015, 7,
            4022, 8,
            4030, 6,
            4036, 7,
            4043, 5,
            4048, 6,
            4054, 9,
            4063, 7,
            4070, 6,
            4076, 5,
            4081, 4,
            4085, 6,
            4091, 8,
            4099, 9,
            4108, 4,
            4112, 7,
    };
    static final int[] scoreThresholds = {0, 500, 1000, 3000, 12000, 60000, 230000};
    /**
     * Each value is three times the one before it. priceOf doubles it again when column 4 of the
     * tile row is 2.
     */
    static final int[] POINT_VALUES = {50, 150, 450, 1350, 4050, 12150, 36450};
    static final int[] thresholds = {2500, 5000, 7500, 30000, 100000, 200000, 500000};
    /**
     * This array is read by statValue as 7 rows of 4, one entry for each of kinds 1 to 4, so its
     * length must stay 28.
     */
    static final byte[] SEAT_ORDER = {6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 4, 5, 5, 4, 2, 6, 6, 2, 3, 3, 3, 6, 0, 5, 4, 0, 0};
    static int[] cellValues = new int[10];
    static int selectedIndex = -1;
    static int dirtyFlags = 0;
    static int stateCounter;
    static byte[] auxBytes;
    static byte stateByte;
    static byte[] extraBytes;
    static int[] intTable;
    static String[][] textLines;
    static int selectedValue;
    static int[] slotValues = new int[16];
    static int modeValue;
    static int bestScore2;
    static Sprite activeScreen;
    static Button leftButton;
    static Button rightButton;
    static Button centerButton;
    static int[] itemIds = new int[10];
    static int baseY2;
    static int scrollX;
    static int scrollY;
    static int listOffset;
    static int currentItemId;
    static byte pendingMode;
    static Button cursorButton;
    private static boolean started = false;
    private static int dialogId;
    private static byte[] saveBuffer2;
    private static byte[] loadBuffer;
    private static int frameCounter = 0;
    private static int tickCounter = 0;
    private static byte choice;
    private static byte difficulty2;
    private static int dialogX;
    private static int activeSlot;
    private static int dialogWidth;
    private static int dialogHeight;
    private static boolean dialogClosed;
    private static boolean musicEnabled;
    private static byte difficulty3;
    private static boolean musicOn;
    private static boolean exitRequested;
    private static boolean gameOver;
    /**
     * One bit per hint, set by showOneTimeHint, so hint numbers must stay below 64.
     */
    private static long drawnFlags;
    static Box player;
    static byte[] playerTypes;
    static CellGroup[] cellGroups;
    private static CellGroup activeProjectile;
    static Player[] players;
    private static Player activePickup;
    private static byte currentPlayer;
    private static Box[] allies;
    private static int phase;
    private static int layoutBase;
    private static int spawnDelay;
    private static int activeMask;
    private static int maxY;
    private static byte attackDir;
    private static byte difficultyLevel;
    private static byte forcedPlayer;
    private static int[] levelStars;
    private static boolean isFinal;
    private static boolean aiEnabled;
    static boolean autoAdvance;
    private static String nameInput;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int fillPhase;
    private static int fillCount;
    private static byte activeIndex;
    private static byte lastAction;
    static byte gameMode;
    static byte dpadLeft;
    static byte activeUnitCount;
    static byte fireButton;
    private static int cellWidth;
    private static int cellHeight;
    private static Image backgroundImage4;
    private static Sprite fontSprites;
    private static Button[] buttons2;
    private static int blinkTimer;
    private static byte cursorDir;
    private static int dropTimer;
    private static String menuText;
    private static byte cellCol;
    private static boolean exitRequested2;
    private static boolean multiplayer;
    static String playerName;
    private static byte fontStyle;
    private static int lastCount;
    private static int frameTimer;
    static boolean isTrial;
    static Graphics screenGraphics2;
    private static Sprite largeFont;
    private static Sprite bodyFont;

    private static void beginTurn() {
        isFinal = true;
        setMenuItems(0, 0);
        for (int seat = 0; seat < activeUnitCount; seat++) {
            levelStars[seat] = seat;
            if (seat != 0) {
                allies[seat] = players[seat].hand.first;
            }
            arrangeStack(seat);
        }
        blinkTimer = activeUnitCount - 1;
        // In modes 6 and 7 the lowest score ranks first. In every other mode the highest score
        // ranks first.
        int descending = ((gameMode == 6 || gameMode == 7) ? 1 : 0);
        // This branch ranks two pairs of seats, 0 with 2 and 1 with 3, so it needs four players.
        // The pair with the better total takes ranks 0 and 1.
        if (autoAdvance) {
            int sumA = players[0].score + players[2].score;
            int sumB = players[1].score + players[3].score;
            // Ties go to the pair of seats 0 and 2 in both directions, because the tests use <=
            // and >=.
            if (((descending != 0) && (sumA <= sumB))
                    || ((descending == 0) && (sumA >= sumB))) {
                levelStars[0] = 0;
                levelStars[1] = 2;
                levelStars[2] = 1;
                levelStars[3] = 3;
            } else {
                levelStars[0] = 1;
                levelStars[1] = 3;
                levelStars[2] = 0;
                levelStars[3] = 2;
            }
            // Within each pair, the two members are ordered by their own scores: ranks 0 and 1
            // first, then ranks 2 and 3.
            for (int k = 0; k < 4; k += 2) {
                if (((descending != 0) && (players[levelStars[k]].score > players[levelStars[k + 1]].score))
                        || ((descending == 0) && (players[levelStars[k]].score < players[levelStars[k + 1]].score))) {
                    int tmp = levelStars[k];
                    levelStars[k] = levelStars[k + 1];
                    levelStars[k + 1] = tmp;
                }
            }
        } else {
            for (int outer = 0; outer < activeUnitCount - 1; outer++) {
                for (int inner = outer + 1; inner < activeUnitCount; inner++) {
                    if (((descending != 0) && (players[levelStars[outer]].score > players[levelStars[inner]].score))
                            || ((descending == 0) && (players[levelStars[outer]].score < players[levelStars[inner]].score))) {
                        int tmp = levelStars[outer];
                        levelStars[outer] = levelStars[inner];
                        levelStars[inner] = tmp;
                    }
                }
            }
        }
        // The scan stops before the last rank. If seat 0 is last, blinkTimer keeps the value set
        // above, activeUnitCount − 1.
        for (int k = 0; k < activeUnitCount - 1; k++) {
            if (levelStars[k] == 0) {
                blinkTimer = k;
                break;
            }
        }
        String prefix = "";
        String message;
        if (forcedPlayer == -1) {
            message = getString(5020);
        } else {
            if (attackDir >= activeUnitCount) {
                prefix = (getString(5019) + "\n");
            }
            int key = ((gameMode == 6 || gameMode == 7) ? 5018 : 5017);
            message = prefix + formatMessage(getString(key), new String[]{players[forcedPlayer].name, String.valueOf(players[forcedPlayer].points)});
        }
        String copy = message;
        openDialog(message, 27, 58, 74, -1, 9, (byte) 0, 3);
        resetKeyBuffer((byte) 15);
        if ((forcedPlayer != -1) && (lastAction == -1)) {
            int solo;
            // solo is set when all player types match or a coin flip gives 0. In that case the
            // forced player acts. Otherwise the next seat after it acts.
            currentPlayer = (solo = ((isUniformPlayerTypes() || (randomRange(0, 1) == 0)) ? 1 : 0)) != 0
                    ? forcedPlayer
                    : wrapSeat(forcedPlayer, 1);
            activePickup = players[currentPlayer];
            // Seat 0 never gets an event here. Only other seats do, and key 13 is pushed only when
            // showEvent actually displayed something.
            if ((solo != 0) && (currentPlayer != 0)) {
                if (showEvent(currentPlayer, autoAdvance ? (byte) 4 : (byte) 2, isUniformPlayerTypes())) {
                    pushKey((byte) 13);
                }
            }
            if ((solo == 0) && (currentPlayer != 0)) {
                if (showEvent(currentPlayer, autoAdvance ? (byte) 5 : (byte) 3, false)) {
                    pushKey((byte) 13);
                }
            }
        }
        pushKey((byte) 17);
        pushKey((byte) 12);
        pushKey((byte) 15);
        pushKey((byte) 22);
    }

    /**
     * Each seat takes fireButton boxes from the front of activeProjectile. With 4 seats and 5
     * rows, the pile must hold at least 20 boxes. Seat 0 inserts with flag 1 and the others with
     * flag 0.
     */
    private static void dealCards() {
        byte rows = fireButton;
        for (int seat = 0; seat < activeUnitCount; seat++) {
            for (int row = 0; row < rows; row++) {
                Box box = activeProjectile.first;
                activeProjectile.remove(box);
                CellGroup group;
                Box target;
                int flag;
                if (seat == 0) {
                    group = players[seat].hand;
                    target = box;
                    flag = 1;
                } else {
                    group = players[seat].hand;
                    target = box;
                    flag = 0;
                }
                group.insert(target, flag);
            }
        }
    }

    /**
     * dialogScript is laid out as pages of 5 rows × 9 columns, which is 45 bytes per page. For
     * page 2, row 1, column 3, the index is 90 + 9 + 3 = 102, and only column 3 is scaled by 10.
     */
    private static int tileValue(int page, int row, int col) {
        byte value = dialogScript[page * 5 * 9 + row * 9 + col];
        return col == 3 ? value * 10 : value;
    }

    /**
     * a must be 0 to 6 for the seven-entry tables. Kinds 1 to 4 read row a of SEAT_ORDER, for
     * example a = 2 and kind 3 read index 10. Any unknown kind returns −1.
     */
    private static int statValue(int a, int kind) {
        if (kind == 0) {
            return scoreThresholds[a];
        }

        if (kind >= 1 && kind <= 4) {
            return SEAT_ORDER[(a << 2) + kind - 1];
        }

        if (kind == 5) {
            return POINT_VALUES[a];
        }

        if (kind == 6) {
            return thresholds[a];
        }

        return -1;
    }

    private static void selectSlot(int max, byte selection) {
        if (selection < 0) {
            if (dpadLeft == 2) {
                selection = (max == 9 ? (byte) 0 : (byte) randomRange(0, 9));
            } else if (dpadLeft == 4) {
                selection = (byte) randomRange(0, 0);
            }
        }
        // For any other dpadLeft, layoutBase is left unchanged and a negative selection is stored
        // as it is. Mode 2 steps by 2 from 0, and mode 4 steps by 4 from 20.
        if (dpadLeft == 2) {
            layoutBase = 0 + (selection << 1);
        } else if (dpadLeft == 4) {
            layoutBase = 20 + (selection << 2);
        }
        difficultyLevel = selection;
    }

    /**
     * For type 1 this returns 150, or 300 when the tile's column 4 holds 2.
     */
    private static final int priceOf(byte type, byte level) {
        if (tileValue(type, level, 4) == 2) {
            return statValue(type, 5) << 1;
        }
        return statValue(type, 5);
    }

    private static boolean showEvent(byte who, byte kind, boolean force) {
        // While exitRequested is set, only kinds 6 and 7 can still show.
        if (((exitRequested) && (kind != 6)) && (kind != 7)) {
            return false;
        }
        // Without force, the random roll skips about half of the requests.
        if ((!force) && (randomRange(0, 100) > 50)) {
            return false;
        }
        if ((gameMode == 6) && (kind == 1)) {
            return false;
        }
        phase /= 2;
        fillPhase = 0;
        activeIndex = who;
        byte seat = players[who].seatPosition;
        int x = hudRects[seat][4];
        int y = hudRects[seat][5];
        int extra = 0;
        int msg;
        int index;
        if (kind == 7) {
            // sequential message id, wrapping back to 4000
            msg = dialogId++;
            // The counter is compared after the increment, so 4118 is the last id handed out
            // before it restarts at 4000.
            if (dialogId > 4118) {
                dialogId = 4000;
            }
        } else if (kind == 6) {
            msg = 4000;
            // Kind 6 animates only when the seat differs from lastAction. Seat 0's button goes to
            // a fixed spot, and other seats use the corner of their HUD rectangle. spawnDelay is
            // set to the animation's length.
            if (who != lastAction) {
                activeMask |= (1 << who);
                Button btn;
                int bx;
                int by;
                if (who == 0) {
                    buttons2[who].setAnimation(2, false);
                    btn = buttons2[who];
                    bx = maxY;
                    by = 116;
                } else {
                    buttons2[who].setAnimation(4, false);
                    btn = buttons2[who];
                    bx = hudRects[seat][0];
                    by = hudRects[seat][1];
                }
                btn.setPosition(bx, by);
                spawnDelay = buttons2[who].getDuration();
            }
        } else if ((kind == 2 || kind == 4) && isUniformPlayerTypes()) {
            msg = 4001;
        } else {
            // random message from the range for this style and kind
            int lookup, base;
            if (who == 0) {
                lookup = fontStyle;
                base = lookup * 6 + kind;
                index = base * 2;
                int start = layoutData[index];
                msg = randomRange(start, start + layoutData[index + 1] - 1);
            } else {
                lookup = seatOffset(who, 0);
                base = lookup * 6 + kind;
                index = base * 2;
                int start = layoutData[index];
                msg = randomRange(start, start + layoutData[index + 1] - 1);
            }
        }
        nameInput = getString(msg);
        // The display count grows with the raw text length, so a 20-character message gives 35.
        fillCount = 1 * nameInput.length() + 15;
        nameInput = largeFont.wrapText(nameInput, 106);
        largeFont.measureText(nameInput, -1, -1);
        // Two pixels of padding go on each side. Text that fills the 106-pixel wrap width gets a
        // box capped at 108.
        boxW = Sprite.textWidth < 106 ? Sprite.textWidth + 4 : 108;
        boxH = Sprite.textHeight + 4 - 1;
        // The anchor side depends on the seat. Seat 1 extends right from x, seat 3 ends at x, and
        // seats 2 and 0 are centred on x. Seat 2 starts 10 above y, and seat 0 ends 10 below y.
        // Any other seat value leaves the previous box position in place.
        if (seat == 1) {
            boxX = x - 2;
            boxY = y - (boxH / 2);
        }

        if (seat == 3) {
            boxX = x - boxW + 1;
            boxY = y - (boxH / 2);
        }

        if (seat == 2) {
            boxX = x - (boxW / 2);
            boxY = y - 10;
        }

        if (seat == 0) {
            boxX = x - (boxW / 2);
            boxY = y - boxH + 10;
        }

        return true;
    }

    private static boolean showOneTimeHint(int i) {
        // Hints are off entirely while musicOn is false, and that flag is toggled by menu item
        // 8013.
        if (!musicOn) {
            return false;
        }
        int hint = -1;
        switch (i) {
            case 5: {
                if (cellHeight - cellWidth > 50)
                    hint = 5;
                break;
            }
            // These hints vary by mode. For example, hint 18 in mode 2 becomes 20.
            case 18:
            case 26:
            case 34:
            case 10: {
                hint = i + gameMode;
                break;
            }
            default: {
                hint = i;
                break;
            }
        }
        if (gameMode == 6) {
            if ((i == 18) && (player == null)) {
                hint = 9;
            }
            if ((i == 10) && (aiEnabled)) {
                hint = 8;
            }
        }
        // each hint is shown only once
        if ((hint != -1) && ((drawnFlags & (1L << hint)) == 0)) {
            int id;
            // An id of −1 returns without setting the bit, so the same hint is checked again next
            // time.
            if ((id = messageIds[hint]) == -1) {
                return false;
            }
            String text = getString(id);
            if (id == 7028) {
                text = formatMessage(text, new String[]{playerName});
            }
            if (id == 7010) {
                int count = (gameMode == 2) ? 5 : 3;
                text = formatMessage(text, new String[]{String.valueOf(count)});
            }
            // These ids get message 7009 as a first line.
            if ((id == 7010) || (id == 7011) || (id == 7014) || (id == 7013) || (id == 7029)) {
                text = (getString(7009) + "\n") + text;
            }
            setBackground(backgroundImage4);
            openDialog(text, 0, 12, 128, 73, 9, (byte) 0, 3);
            // The bit is set only once the dialog has been opened.
            drawnFlags |= (1L << hint);
            return true;
        }
        return false;
    }

    private static void drawBadge(Graphics graphics, int index, int x, int y) {
        // Index 0 draws nothing. Otherwise frame index − 1 is drawn.
        if (index > 0)
            fontSprites.drawFrame(graphics, index - 1, x - 21, y - 25, 0);
    }

    static boolean isSeatEmpty(int seat) {
        // The seat is counted from currentPlayer, not from seat 0.
        if (!players[wrapSeat(currentPlayer, seat)].hasCards()) {
            return true;
        }
        return false;
    }

    private static final boolean isCountdownDone(int i) {
        if (isKeyNewlyPressed(i) && (lastCount == bestScore2) && (frameTimer > 0)) {
            return true;
        }
        return false;
    }

    // raises the selected box and lowers the others
    private static Box selectTarget(Box target) {
        Box box;
        Box node = players[0].hand.first;
        int x;
        int y;
        while (true) {
            Box cur = node;
            if (node == null) {
                break;
            }
            if (cur != target) {
                if (cur.posY < 92) {
                    box = cur;
                    x = cur.posX;
                    y = cur.posY + 2;
                    box.setPosition(x, y);
                }
            } else if (cur.posY > 90) {
                box = cur;
                x = cur.posX;
                y = cur.posY - 2;
                box.setPosition(x, y);
            }
            node = cur.prev;
        }
        if (isKeyNewlyPressed(786512)) {
            // The selection stops at either end of the hand, because it moves only when a
            // neighbour exists.
            if (isKeyNewlyPressed(262160) && (target.next != null)) {
                target = target.next;
            }
            if (isKeyNewlyPressed(524352) && (target.prev != null)) {
                target = target.prev;
            }
            // updateLeader runs on any press in the mask, even when the target has not changed.
            updateLeader(0, target);
        }
        return target;
    }

    /**
     * Each character owns three entries in spriteOffsets, so offset must be 0 to 2.
     */
    private static int seatOffset(int seat, int offset) {
        return spriteOffsets[players[seat].characterIndex * 3 + offset];
    }

    private static boolean isUniformPlayerTypes() {
        if ((gameMode != 0) && (gameMode != 1)) {
            return false;
        }
        byte first = playerTypes[0];
        // Only the first dpadLeft entries are compared. With dpadLeft of 1 or less, the result is
        // true.
        for (int i = 1; i < dpadLeft; i++) {
            if (playerTypes[i] != first) {
                return false;
            }
        }
        return true;
    }

    static final boolean isSpecialCell(Box cell) {
        // This applies only in mode 5. A cell counts when orientation plus alignment is 7, or when
        // both are 0.
        if ((gameMode == 5) && (((cell.orientation + cell.alignment == 7) || ((cell.orientation == 0) && (cell.alignment == 0))))) {
            return true;
        }
        return false;
    }

    private static void drawSelector(Graphics graphics, Box cell) {
        graphics.setColor(16751616);
        // The outline lines sit one pixel outside this rectangle and leave the corners open.
        graphics.drawRect(cell.posX, cell.posY, 11, 22);
        graphics.setColor(16187136);
        graphics.drawLine(cell.posX, cell.posY - 1, cell.posX + 13 - 2, cell.posY - 1);
        graphics.drawLine(cell.posX, cell.posY + 24 - 1, cell.posX + 13 - 2, cell.posY + 24 - 1);
        graphics.drawLine(cell.posX - 1, cell.posY, cell.posX - 1, cell.posY + 24 - 2);
        graphics.drawLine(cell.posX + 13 - 1, cell.posY, cell.posX + 13 - 1, cell.posY + 24 - 2);
    }

    /**
     * Stage 0 sets up the menu, 1 clears it, 2 reacts to keys and 3 paints.
     */
    private static void dispatchPhase(int stage) {
        if (stage == 2) {
            // Values below 2 drive a scrolling option list. Higher values are single-choice
            // dialogs handled by handleInput.
            if (cursorDir < 2) {
                if (difficulty2 < 4) {
                    handleInput();
                } else if (isKeyNewlyPressed(16384)) {
                    if (cursorDir == 1) {
                        saveSettings();
                    }
                    if (peekPreviousState() == 2) {
                        showDialog((byte) 1);
                        selectItem(0);
                        popState();
                    } else if (cursorDir != 1) {
                        popState();
                    } else {
                        showMenu((byte) 0);
                    }
                } else {
                    if (isKeyNewlyPressed(2916464)) {
                        if (currentItemId == 8011) {
                            setSoundEnabled(!musicEnabled);
                        }
                        if (currentItemId == 8013) {
                            musicOn = !musicOn;
                        }
                        if (currentItemId == 8014) {
                            exitRequested = !exitRequested;
                        }
                        if (currentItemId == 8018) {
                            gameOver = !gameOver;

                            vibrate2(400);
                        }
                        // Bit 0 makes stage 3 repaint the dialog.
                        dirtyFlags |= 1;
                    }
                    if (handleNavigation()) {
                        if (currentItemId == 8005) {
                            popState();
                        }
                        if (currentItemId == 8009) {
                            showMenu((byte) 3);
                        }
                        if (currentItemId == 8006) {
                            showMenu((byte) 2);
                        }
                        if (currentItemId == 8007) {
                            showMenu((byte) 4);
                        }
                        if (currentItemId == 8019) {
                            showMenu((byte) 6);
                        }
                        if (currentItemId == 8010) {
                            // The multiplayer flag is true only when this menu was opened over
                            // state 4.
                            multiplayer = (peekPreviousState() == 4);
                            pushState(7);
                        }
                        if (currentItemId == 8008) {
                            showMenu((byte) 1);
                        }
                        if (currentItemId == 8015) {
                            showMenu((byte) 5);
                        }
                        if (currentItemId == 8016) {
                            pushState(10);
                        }
                    }
                }
            } else if (handleInput()) {
                if (choice != 0) {
                    if (cursorDir == 5) {
                        showMenu((byte) 1);
                        findItemIndex(8015);
                    } else {
                        showMenu((byte) 0);
                    }
                } else {
                    if (cursorDir == 3) {
                        isTrial = true;

                    } else {
                        if (cursorDir == 2) {
                            // The copy takes a fixed 150 bytes, so saveBuffer2 must hold at least
                            // that many.
                            if (((peekPreviousState() == 4) && (difficulty3 == 0)) && (saveBuffer2 != null)) {
                                loadBuffer = new byte[150];
                                System.arraycopy(saveBuffer2, 0, loadBuffer, 0, 150);
                            }
                            popState();
                            switchMenu(3);
                        }
                        if (cursorDir == 4) {
                            saveBuffer2 = null;
                            exitRequested2 = false;
                            popState();
                            switchMenu(1);
                        }
                        if (cursorDir == 5) {
                            reset2();
                            popState();
                            showDialog((byte) 3);
                        }
                        // Returns at once, so nothing after startGame in this call touches menu
                        // state.
                        if (cursorDir == 6) {
                            popState();
                            initBuffers();
                            startGame();
                            System.gc();
                            return;
                        }
                    }
                }
            }
        } else if (stage == 3) {
            // A full repaint of the underlying screen happens only when all eight low bits are
            // set.
            if ((0xff & dirtyFlags) == 255) {
                int current;
                dispatchState(current = peekPreviousState(), 3);
                if (current != 2) {
                    drawGrid(screenGraphics2);
                    screenGraphics2.setColor(0);
                    screenGraphics2.fillRect(0, 116 - largeFont.lineHeight, 128, largeFont.lineHeight);
                }
                drawMenuItems(screenGraphics2);
                dirtyFlags |= 0xff;
            }
            if (cursorDir >= 2) {
                paintDialog(screenGraphics2);
            } else {
                // Either of the two low bits triggers a repaint, and both are then set.
                if (((1 & dirtyFlags) == 1) || ((2 & dirtyFlags) == 2)) {
                    dirtyFlags |= 3;
                    paintDialog(screenGraphics2);
                    if (difficulty2 >= 4) {
                        bodyFont.drawTextBlock(screenGraphics2, menuText, 64, dropTimer, 1, 3);
                        if (peekPreviousState() != 2) {
                            screenGraphics2.setClip(dialogX + 3, activeSlot, dialogWidth - 6, dialogHeight);
                        }
                        drawList(screenGraphics2);
                        if (cursorDir == 1) {
                            // The width of "OOO" sets the gap between the two arrow sprites around
                            // each value label centred at x = 99.
                            bodyFont.measureText("OOO", -1, -1);
                            int halfW = Sprite.textWidth >> 1;
                            int halfH = Sprite.textHeight >> 1;
                            int row = baseY2;
                            for (int idx = 0; idx < scrollY; idx++) {
                                String label = null;
                                String text;
                                switch (itemIds[idx]) {
                                    case 8011: {
                                        text = getString(musicEnabled ? 8020 : 8021);
                                        label = text;
                                        break;
                                    }
                                    case 8013: {
                                        text = getString(musicOn ? 8020 : 8021);
                                        label = text;
                                        break;
                                    }
                                    case 8014: {
                                        text = getString(exitRequested ? 8020 : 8021);
                                        label = text;
                                        break;
                                    }
                                    case 8018: {
                                        text = getString(gameOver ? 8020 : 8021);
                                        label = text;
                                        break;
                                    }
                                }
                                if (label != null) {
                                    bodyFont.drawText(screenGraphics2, label, 99, row, 17);
                                    activeScreen.drawSprite(screenGraphics2, 16, 99 - halfW, row + halfH, 0, 0, 0);
                                    activeScreen.drawSprite(screenGraphics2, 17, 99 + halfW, row + halfH, 0, 0, 0);
                                }
                                row += (bodyFont.lineHeight + 2);
                            }
                        }
                        // The clip is restored to the full 128 × 116 play area.
                        screenGraphics2.setClip(0, 0, 128, 116);
                    }
                }
            }
        } else {
            if (stage == 0) {
                cursorDir = -1;
                setMenuItems(5002, 5004);
                byte mode;
                // Only states 2 and 4 open a menu. Any other previous state returns after setting
                // the menu items.
                switch (peekPreviousState()) {
                    case 2: {
                        mode = 1;
                        break;
                    }
                    case 4: {
                        mode = 0;
                        break;
                    }
                    default:
                        return;
                }
                showMenu(mode);
            } else if (stage == 1) {
                if (peekPreviousState() == 6) {
                    showLevelStars(cellCol);
                }
                dialogClosed = true;
                menuText = null;
            }
        }
    }
}
