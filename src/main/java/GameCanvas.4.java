import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    private static final int[][] achievementRules =
    {
        { 128, 8, 512, 2, 2 }, { 2048, 1, 2 }, { 2048, 1, 4 }, { 2048, 1, 8 }, { 2048, 1, 16 },
        { 2048, 1, 32 }, { 2048, 1, 128 }, { 2048, 1, 256 }, { 2048, 1, 512 }, { 2048, 1, 1 }, { 2048, 1, 1024 }
    };

    /**
     * One step count per loading screen, indexed by bulletCount.
     */
    private static final byte[] menuSizes =
    {
        16, 10, 12, 4, 7, 6, 8
    };

    /**
     * Each value is three times the previous one, e.g. 50 * 3 = 150.
     */
    static final int[] POINT_VALUES =
    {
        50, 150, 450, 1350, 4050, 12150, 36450
    };

    static final int[] thresholds =
    {
        2500, 5000, 7500, 30000, 100000, 200000, 500000
    };

    /**
     * Pairs of id and length. Each id is the previous id plus the previous length, e.g. 4002 + 6 =
     * 4008.
     */
    private static final int[] layoutData =
    {
        4002, 6, 4008, 7, 4015, 7, 4022, 8, 4030, 6, 4036, 7, 4043, 5, 4048, 6,
        4054, 9, 4063, 7, 4070, 6, 4076, 5, 4081, 4, 4085, 6, 4091, 8, 4099, 9, 4108,
        4, 4112, 7
    };
    static final byte[][] frameTable =
    {
        { 0, 0, 127, 1 }, { 0, 0, 0, 1 }, { 1, 1, 127, 0 }, { 1, 1, 127, 0 }, { 1, 1, 127, 0 }, { 0, 3, 1, 0 }, { 1, 0, 1, 1 }, { 2, 0, 0, 1 }
    };
    static final int[] bonusValues =
    {
        5, 10, 20
    };
    static final byte[] SEAT_ORDER =
    {
        (byte) 6, (byte) 2, (byte) 6, (byte) 6, (byte) 2, (byte) 0, (byte) 4, (byte) 4, (byte) 0, (byte) 1, (byte) 3, (byte) 4, (byte) 5, (byte) 5, (byte) 4, (byte) 2, (byte) 6, (byte) 6, (byte) 2, (byte) 3, (byte) 3, (byte) 3, (byte) 6, (byte) 0, (byte) 5, (byte) 4, (byte) 0, (byte) 0
    };
    static int bestScore;
    static int bestScore2;
    static int[] bonusCounts;
    static int highScore;
    static int[] cellValues = new int[10];
    static int levelIndex;
    static int selectedIndex = -1;
    static int phase = 0;
    static int dirtyFlags = 0;
    static int baseY2;
    static byte lastKey;
    static int scrollY;
    static int scrollX;
    static int currentItemId;
    static byte activeFlag;
    static int cursorX2;
    static int cursorY;
    static byte[] saveData;
    static byte[] cellData;
    static String[][] textTable;
    static int listTop;
    static Sprite activeScreen;
    static Button cursorA;
    static Button bottomWidget;
    static Button cursorC;
    static Button cancelButton;
    static String[] labels = new String[10];
    static int listLeft;
    static int listWidth;
    static int listHeight;
    static Button activeBoard;
    static Sprite overlaySprite;
    private static byte[] loadBuffer;
    private static int tickCount = 0;
    private static byte choice;
    private static boolean hasSelection;
    static int[] menuItems = { 8002, 8017, 8004, 8008, 8009 };
    private static Box[] enemies;
    static Player2[] players;
    static boolean isTrial;
    static Graphics screenGraphics2;
    static int animFrame2;

    // Runs one loading step per tick for the current loading screen, and paints its progress.
    private static void updateScene(int mode)
    {
        int nextState;
        if (mode == 2)
        {
            // switchMenu starts every screen at -1, so the first tick only advances the counter
            // and lets one frame paint before any loading work.
            if (ammoCount < 0)
            {
                ammoCount ++;
            }
            else
            {
                nextState = -1;
                // Every break step lands just after this block, so the state change check, the
                // ammoCount increment and the gc still run. Only the code after a switch inside
                // the block is skipped.
                step:

                {
                    if (bulletCount == 2)
                    {
                        handleInput();

                        switch (ammoCount)
                        {
                            case 0:
                                backgroundImage3 = loadImage(59 + cellCol);
                                break;

                            case 1:
                                hudSprite = buildRenderer(0);
                                hudSprite.loadAnimation(0, -1, -1);
                                hudSprite.finishLoading();
                                break;

                            case 2:
                                helpScreen = buildRenderer(9);
                                helpScreen.loadAnimation(0, -1, -1);
                                helpScreen.finishLoading();
                                break;

                            case 3:
                                initButtons(0);
                                break;

                            case 4:
                                initButtons(1);
                                break;

                            case 5:
                                // Only builds slots that exist, since players and buttons are both
                                // sized by activeUnitCount.
                                if (activeUnitCount >= 3)
                                {
                                    initButtons(2);
                                }

                                break;

                            case 6:
                                if (activeUnitCount >= 4)
                                {
                                    initButtons(3);
                                }

                                break;

                            case 7:
                                // Column 6 and up uses image 49, 3 to 5 uses 50, and below 3 uses
                                // 48.
                                if (cellCol >= 6)
                                {
                                    backgroundImage4 = loadImage(49);
                                }
                                else if (cellCol >= 3)
                                {
                                    backgroundImage4 = loadImage(50);
                                }
                                else
                                {
                                    backgroundImage4 = loadImage(48);
                                }

                                break;

                            case 8:
                                fontSprites = buildRenderer(15);
                                fontSprites.loadAnimation(0, -1, -1);
                                fontSprites.finishLoading();
                                break;

                            case 9:
                                creditsScreen = buildRenderer(10);
                                creditsScreen.finishLoading();
                                break;

                            case 10:
                                initBuffers();
                                break;

                            default:
                                if (isKeyNewlyPressed(2097184))
                                {
                                    nextState = 4;
                                }
                        }
                    }
                    else if (bulletCount == 0)
                    {
                        switch (ammoCount)
                        {
                            case 0:
                                // This is the offscreen image the loading steps and menus draw
                                // into. screenGraphics must exist before step 14 draws the banner
                                // onto it.
                                backgroundImage = Image.createImage(128, 116);
                                screenGraphics = backgroundImage.getGraphics();
                                break;

                            // No-op steps still count toward itemCount, keeping the bar in step
                            // with the 16 ticks.
                            case 1:
                            case 7:
                            case 8:
                                break;

                            case 2:
                                smallFont = buildRenderer(2);
                                smallFont.loadAnimation(0, -1, -1);
                                break;

                            case 3:
                                bodyFont = buildRenderer(1);
                                bodyFont.loadAnimation(0, -1, -1);
                                break;

                            case 4:
                                largeFont = buildRenderer(3);
                                largeFont.loadAnimation(0, -1, -1);
                                break;

                            case 5:
                                byte[] data = readResource(66);
                                Sprite.lookupTable = new short[data.length];

                                // Stores each byte as an unsigned value.
                                for (int index = 0; index < data.length; ++ index)
                                {
                                    short value = (short) (data[index] & 255);
                                    Sprite.lookupTable[index] = value;
                                }

                                break;

                            case 6:
                                activeScreen = buildRenderer(13);
                                activeScreen.loadAnimation(0, -1, -1);
                                activeScreen.finishLoading();
                                cursorA = new Button(activeScreen);
                                cursorA.configure(0, true);
                                bottomWidget = new Button(activeScreen);
                                bottomWidget.configure(1, true);
                                cursorC = new Button(activeScreen);
                                cursorC.configure(2, true);
                                cancelButton = new Button(activeScreen);
                                cancelButton.configure(3, true);
                                activeBoard = new Button(activeScreen);
                                activeBoard.configure(5, true);
                                break;

                            case 9:
                                loadSounds();
                                break;

                            case 10:
                                // Builds a triangle of 91 entries: rows 0..12, each with row + 1 columns.
                                enemies = new Box[91];
                                // A byte is enough, since the last index is 90. Row r starts at
                                // index r * (r + 1) / 2, so row 12 starts at 78.
                                byte boxIndex = 0;

                                for (byte row = 0; row <= 12; ++ row)
                                {
                                    for (byte col = 0; col <= row; ++ col)
                                    {
                                        enemies[boxIndex] = new Box(row, col, boxIndex);
                                        ++ boxIndex;
                                    }
                                }

                                break;

                            case 11:
                                // Without stored settings, defaults are set and written back at
                                // once, so later launches find them.
                                if (!loadSettings())
                                {
                                    musicOn = true;
                                    exitRequested = false;
                                    gameOver = true;
                                    hasSave = true;
                                    setTimeOffset(0);
                                    playerTeam = getString(5069);
                                    playerName = getString(5070);
                                    fontStyle = 0;
                                    buttonBase = 0;
                                    buttonOffset = 0;
                                    saveSettings();
                                }

                                // Progress loads separately from settings. Without it, the save
                                // state is reset.
                                dataLoaded = loadProgress();
                                if (dataLoaded)
                                {
                                    readSaveData();
                                }
                                else
                                {
                                    reset2();
                                }

                                break;

                            case 12:
                                AdManager.initialize();
                                break;

                            case 13:
                                bannerSprite = buildRenderer(16);
                                break;

                            case 14:
                                // Draws into the offscreen image using the sprite built in step 13
                                // of this screen.
                                bannerSprite.draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                                break;

                            case 15:
                                backgroundImage2 = loadImage(52);
                                break;

                            default:
                                // With bannerImage null, painting for screen 0 draws nothing more.
                                bannerImage = null;
                                nextState = 3;
                        }
                    }
                    else if (bulletCount == 1)
                    {
                        handleInput();

                        switch (ammoCount)
                        {
                            case 0:
                                // Building and loading are split across ticks, so the bar repaints
                                // between them.
                                logoSprite = buildRenderer(12);
                                gameScreen = buildRenderer(11);
                                gameScreen.loadAnimation(0, -1, -1);
                                gameScreen.loadAnimation(1, -1, -1);
                                gameScreen.finishLoading();
                                break;

                            case 1:
                                logoSprite.loadAnimation(0, -1, -1);
                                logoSprite.finishLoading();
                                break;

                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                break;

                            case 9:
                                bgSprite = buildRenderer(8);
                                bgSprite.loadAnimation(0, -1, -1);
                                break;

                            default:
                                if (isKeyNewlyPressed(2097184))
                                {
                                    nextState = 6;
                                }
                        }
                    }
                    else if (bulletCount == 3)
                    {
                        switch (ammoCount)
                        {
                            case 0:
                                bannerSprite = buildRenderer(16);
                                break;

                            case 1:
                                // Frame 0 covers the whole image. Frame 1 is then drawn only below
                                // y 22, and the clip is restored for later drawing.
                                bannerSprite.setFrame(0);
                                bannerSprite.draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                                screenGraphics.setClip(0, 22, 128, 116);
                                bannerSprite.setFrame(1);
                                bannerSprite.draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                                screenGraphics.setClip(0, 0, 128, 116);
                                break;

                            case 2:
                                backgroundImage2 = loadImage(52);
                                break;

                            default:
                                nextState = 2;
                        }
                    }
                    else if (bulletCount == 4)
                    {
                        switch (ammoCount)
                        {
                            case 0:
                                // Only one button sprite is used here. Its five animations load
                                // one per tick, and loading finishes after the last.
                                buttons = new Sprite[1];
                                buttons[0] = buildRenderer(14);
                                buttons[0].loadAnimation(0, 0, 0);
                                break;

                            case 1:
                                buttons[0].loadAnimation(1, 0, 0);
                                break;

                            case 2:
                                buttons[0].loadAnimation(2, 0, 0);
                                break;

                            case 3:
                                buttons[0].loadAnimation(3, 0, 0);
                                break;

                            case 4:
                                buttons[0].loadAnimation(4, 0, 0);
                                buttons[0].finishLoading();
                                break;

                            case 5:
                                fontSprites = buildRenderer(15);
                                fontSprites.loadAnimation(0, -1, -1);
                                fontSprites.finishLoading();
                                break;

                            case 6:
                                nameCursor = new Button(activeScreen);
                                overlayPanel = new Button(activeScreen);
                                nameCursor.configure(2, true);
                                overlayPanel.configure(3, true);
                                break;

                            default:
                                nextState = 8;
                        }
                    }
                    else if (bulletCount == 5)
                    {
                        // Slots 0 to 2 come from ammoCount 2 to 4. Cases 0, 1 and the default
                        // leave by break step, so a negative or too-large slot never reaches the
                        // load below.
                        int slot = ammoCount - 2;
                        int imageId;
                        switch (ammoCount)
                        {
                            case 0:
                                Sprite splash = buildRenderer(11);
                                // Clears the offscreen image to black before drawing the splash
                                // frame chosen by difficulty.
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0, 128, 116);
                                splash.draw(screenGraphics, difficulty, 0, 16, 0, 0, 0);
                                break step;

                            case 1:
                                break step;

                            case 2:
                                int frameCount = readStat(cellCol, cellRow, 4) - 1;
                                // Caps the array at three entries. For example, a stat of 3 gives
                                // two entries and a stat of 5 gives three.
                                frameImages = new Image[frameCount < 3 ? frameCount : 3];
                                break;

                            case 3:
                            case 4:
                                break;

                            default:
                                nextState = 9;
                                break step;
                        }

                        // Stats 6, 7 and 8 hold one image id per slot. A negative id means that
                        // slot gets no image.
                        imageId = readStat(cellCol, cellRow, 6 + slot);
                        if (imageId >= 0)
                        {
                            frameImages[slot] = loadImage(30 + imageId);
                        }
                    }
                    else
                    {
                        if (bulletCount != 6)
                        {
                            break step;
                        }

                        hasSelection = false;
                        switch (ammoCount)
                        {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                break;

                            default:
                                if (isKeyNewlyPressed(2097184))
                                {
                                    nextState = 12;
                                }
                        }
                    }
                }

                // A value of -1 means stay on this screen. The counter still advances after a
                // state change.
                if (nextState > -1)
                {
                    replaceState(nextState);
                }

                ++ ammoCount;
                // After the last counted step the status line switches to the ready text, but only
                // in phase 1.
                if (phase == 1 && ammoCount == itemCount)
                {
                    statusText = getString(2001);
                }

                System.gc();
            }
        }
        else if (mode == 3)
        {
            // Having all of the low eight dirty bits set means a full repaint, so the loading
            // screen clears to black first.
            if ((255 & dirtyFlags) == 255)
            {
                screenGraphics2.setColor(0);
                screenGraphics2.fillRect(0, 0, 128, 116);
            }

            switch (bulletCount)
            {
                case 0:
                    if (bannerImage != null)
                    {
                        screenGraphics2.drawImage(bannerImage, 64 - bannerImage.getWidth() / 2, 58 - bannerImage.getHeight() / 2, 0);
                        drawProgressBar(screenGraphics2, ammoCount, itemCount);
                    }

                    return;

                case 1:
                case 2:
                case 6:
                    paintDialog(screenGraphics2);
                    // While steps remain, the bar shows. After that the bar area is cleared and
                    // the ready text blinks on frames 3 to 5 of every six.
                    if (ammoCount < itemCount)
                    {
                        drawProgressBar(screenGraphics2, ammoCount, itemCount);
                    }
                    else
                    {
                        hasSelection = false;
                        screenGraphics2.setColor(0);
                        screenGraphics2.fillRect(0, 96, 128, 20);
                        if (animFrame2 % 6 >= 3)
                        {
                            largeFont.drawString(screenGraphics2, statusText, 64, 107, 3);
                        }
                    }

                    return;

                default:
                    drawProgressBar(screenGraphics2, ammoCount, itemCount);
                    return;
            }
        }
        else if (mode == 0 || mode == 1)
        {
            // Entering or leaving drops both text strings, so gc can reclaim them.
            bodyText = null;
            statusText = null;
            System.gc();
        }
    }

    static final void drawProgressBar(Graphics graphics, int value, int max)
    {
        // Counts the current step as done. For example, value 3 with max 16 fills 4 * 64 / 16 = 16
        // of 64 pixels, and any value at or past max fills all 64.
        ++ value;
        int width = value >= max ? 64 : value * 64 / max;
        graphics.setColor(255);
        graphics.fillRect(32, 111, width, 3);
        graphics.setColor(16777215);
        // The outline spans y 109 to 115 around the 3-pixel fill at y 111.
        graphics.drawRect(32, 109, 64, 6);

        // The loading text is drawn over the bar only on full repaints, and never on loading
        // screen 0.
        if (bulletCount != 0 && (255 & dirtyFlags) == 255)
        {
            largeFont.drawString(graphics, statusText, 64, 98, 1);
        }
    }

    private static String bodyText;
    private static java.lang.String statusText;
    private static int ammoCount;
    private static int itemCount;
    private static int bulletCount;
    private static boolean firstVisit = false;

    /**
     * Enters loading screen `screen` through state 1, opening its text dialog first when there is
     * one.
     */
    private static void switchMenu(int screen)
    {
        replaceState(1);

        if (screen == 1)
        {
            // The first call always uses text 2003. Later calls add randomRange(0, 14) to it.
            int textId = 2003 + (firstVisit ? randomRange(0, 14) : 0);
            bodyText = getString(textId);
            firstVisit = true;
        }

        if (screen == 2)
        {
            loadStageConfig();
            bodyText = buildCellInfo();
        }

        if (screen == 6)
        {
            bodyText = getString(2002);
        }

        if (bodyText != null)
        {
            bodyText = smallFont.wrapText(bodyText, 108);
            // Screen 2 passes flag 4 with 2, and the others pass 1 with 2.
            openDialog(bodyText, 3, 3, 122, 90, 0, (byte) 0, (screen == 2 ? 4 : 1) | 2);
            hasSelection = true;
        }

        bulletCount = screen;
        // Starts at -1 so updateScene spends its first tick without loading.
        ammoCount = -1;
        // menuSizes is indexed by screen, so screen must be 0 to 6. The count decides when the
        // progress bar is full.
        itemCount = menuSizes[bulletCount];
        statusText = getString(2000);
    }

    private static void initButtons(int var0)
    {
        // Slot 0 allocates the array for all units, so it must run before slots 1 to 3. The
        // loading steps call 0, 1, 2, 3 in that order.
        if (var0 == 0)
        {
            buttons = new Sprite[activeUnitCount];
            buttons[var0] = buildRenderer(14);
            buttons[var0].loadAnimation(buttonBase, -1, -1);
            buttons[var0].setFrame(buttonBase);
        }
        else
        {
            // Direction 1 loads the animation as is, while 2 and 3 load variants 4 and 3. Any
            // other direction loads nothing, though finishLoading still runs.
            byte dirIndex = players[var0].direction;
            int stateIdx = seatFrame(var0, 2);
            buttons[var0] = buildRenderer(seatFrame(var0, 1));

            if (dirIndex == 1)
            {
                buttons[var0].loadAnimation(stateIdx, -1, -1);
            }

            if (dirIndex == 2)
            {
                buttons[var0].loadAnimationVariant(stateIdx, -1, -1, 4);
            }

            if (dirIndex == 3)
            {
                buttons[var0].loadAnimationVariant(stateIdx, -1, -1, 3);
            }
        }

        buttons[var0].finishLoading();
    }

    /**
     * Reads the current cell's stage stats and builds the players for it.
     */
    private static void loadStageConfig()
    {
        byte gridCol = cellCol;
        byte gridRow = cellRow;
        gameMode = (byte) readStat(gridCol, gridRow, 0);
        dpadDown = (byte) readStat(gridCol, gridRow, 1);
        dpadLeft = (byte) readStat(gridCol, gridRow, 2);
        activeUnitCount = (byte) readStat(gridCol, gridRow, 4);
        fireButton = (byte) readStat(gridCol, gridRow, 5);
        jumpButton = (byte) readStat(gridCol, gridRow, 6);
        pauseButton = (byte) readStat(gridCol, gridRow, 7);
        menuButton = (byte) readStat(gridCol, gridRow, 8);
        animFrame = readStat(gridCol, gridRow, 3);
        autoAdvance = false;

        // A count of 5 stands for 4 units with auto advance.
        if (activeUnitCount == 5)
        {
            activeUnitCount = 4;
            autoAdvance = true;
        }

        // Tier by column: 0 to 2 gives 0, 3 and 4 give 1, and 5 and up give 2.
        int tier = 0;
        if (cellCol >= 3)
        {
            tier = 1;
        }

        if (cellCol >= 5)
        {
            tier = 2;
        }

        // Level is tier plus autosaveTimer, capped at 2. For example, column 4 with a timer of 1
        // gives 1 + 1 = 2, and column 6 with 1 gives 3, capped to 2.
        byte level = (byte) (tier + autosaveTimer);

        if (level > 2)
        {
            level = 2;
        }

        players = new Player2[activeUnitCount];
        players[0] = new Player2((byte) -1, level);
        // Slot 1 is always filled, so the stage data must give at least two units.
        players[1] = new Player2(jumpButton, level);

        if (activeUnitCount >= 3)
        {
            players[2] = new Player2(pauseButton, level);
        }

        if (activeUnitCount >= 4)
        {
            players[3] = new Player2(menuButton, level);
        }

        // Runs only after every players entry exists.
        assignSeats();
    }

    /**
     * Mode 2 handles input for the current menu sub-state, mode 3 paints it, mode 0 enters and
     * mode 1 leaves.
     */
    private static void handleFrame(int var0)
    {
        if (var0 == 2)
        {
            handleKeyChange();

            switch (lastKey)
            {
                case 0:
                    if (hasNewKeyInput())
                    {
                        // Same layering as the loading step: frame 1 is redrawn only below y 22,
                        // then the full clip is restored.
                        screenGraphics.setClip(0, 22, 128, 116);
                        bannerSprite.setFrame(1);
                        bannerSprite.draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                        screenGraphics.setClip(0, 0, 128, 116);
                        showDialog((byte) 1);
                    }

                    return;

                case 1:
                    if (handleNavigation())
                    {
                        if (currentItemId == 8001)
                        {
                            // Continue copies the saved position into the current cell before
                            // switching screens.
                            cellRow = ammoType;
                            cellCol = difficulty;
                            difficulty3 = 0;
                            switchMenu(loadBuffer != null ? 2 : 1);
                        }

                        if (currentItemId == 8002)
                        {
                            resetProgress();
                        }

                        if (currentItemId == 8009)
                        {
                            showDialog((byte) 2);
                        }

                        if (currentItemId == 8008)
                        {
                            pushState(5);
                        }

                        if (currentItemId == 8008)
                        {
                            pushState(5);
                        }

                        if (currentItemId == 8017)
                        {
                            switchMenu(6);
                        }

                        if (currentItemId == 8004)
                        {
                            replaceState(13);
                        }
                    }

                    // Every sixth frame sets the low eight dirty bits, so the whole menu repaints
                    // and the blinking overlay is redrawn.
                    if (hasSave && animFrame2 % 6 == 0)
                    {
                        dirtyFlags |= 255;
                    }

                    return;

                case 2:
                    if (handleInput())
                    {
                        if (choice != 0)
                        {
                            resetKeyBuffer((byte) 1);
                        }
                        else
                        {
                            isTrial = true;
                        }
                    }

                    return;

                case 3:
                    if (handleInput())
                    {
                        showDialog((byte) 1);
                        selectItem(0);
                    }

                    return;
            }
        }
        else if (var0 == 3)
        {
            switch (lastKey)
            {
                case 0:
                    screenGraphics2.drawImage(backgroundImage, 0, 0, 0);

                    if (animFrame2 % 6 >= 3)
                    {
                        smallFont.drawStringStyled(screenGraphics2, statusText, 64, 81, 3, 0);
                    }

                    return;

                case 1:
                    if ((1 & dirtyFlags) == 1)
                    {
                        screenGraphics2.drawImage(backgroundImage, 0, 0, 0);

                        if (phase == 2)
                        {
                            drawList(screenGraphics2);
                            drawMenuItems(screenGraphics2);
                        }
                    }

                    // Drawn only on frames 3 to 5 of each six-frame cycle, which makes it blink.
                    if (hasSave && animFrame2 % 6 >= 3 && phase == 2 && AdManager.frameCounter)
                    {
                        screenGraphics2.drawImage(backgroundImage2, musicTrack, sfxTrack + 3, 0);
                    }

                    return;

                case 2:
                case 3:
                    if ((255 & dirtyFlags) == 255)
                    {
                        screenGraphics2.drawImage(backgroundImage, 0, 0, 0);
                    }

                    paintDialog(screenGraphics2);
                    return;
            }
        }
        else if (var0 == 0)
        {
            playSound(28);
            // exitRequested2 is consumed here: it is acted on once, then cleared.
            showDialog(exitRequested2 ? (byte) 1 : (byte) 0);
            exitRequested2 = false;
        }
        else if (var0 == 1)
        {
            // Drops the banner sprite when leaving this state.
            bannerSprite = null;
        }
    }

    /**
     * Opens the menu list for 1, the status text for 0, or the dialogs for 2 and 3, then starts
     * key buffering for that choice.
     */
    private static void showDialog(byte var0)
    {
        if (var0 == 1)
        {
            // Slot 0 is continue when progress is loaded, otherwise new game.
            menuItems[0] = dataLoaded ? 8001 : 8002;

            // The zero is written into the shared menuItems array, so the slot stays 0 for later
            // calls as well.
            if (!AdManager.frameCounter)
            {
                menuItems[lastItem] = 0;
            }

            openList(menuItems, 14, 61, 20, 10, 0, (byte) 2);
            layoutList(false);

            if (dataLoaded)
            {
                int stars = 0;

                for (byte var3 = 0; var3 < 7; ++var3)
                {
                    stars += totalStars(var3);
                }

                // Appends the integer average of the seven totals as a percentage. For example,
                // totals summing to 350 show 50%.
                labels[0] = new StringBuffer().append(labels[0]).append(" ").append(String.valueOf(stars / 7)).append("%").toString();
            }

            if (AdManager.frameCounter)
            {
                // Measures the label before the prefix below is added, so the position uses the
                // plain label.
                bodyFont.measureString(labels[lastItem], -1, -1);
                // Places the overlay from the measured value and the row of lastItem. handleFrame
                // paints it at y sfxTrack + 3.
                musicTrack = 64 + Sprite.spriteSheet / 2 + 4;
                sfxTrack = baseY2 + bodyFont.cacheBuffer * lastItem + 2;
                labels[lastItem] = new StringBuffer().append("^").append(String.valueOf(3)).append(labels[lastItem]).toString();
            }

            setMenuItems(0, 5004);
        }
        else if (var0 == 0)
        {
            statusText = smallFont.wrapText(getString(5016), 118);
        }

        if (var0 == 2)
        {
            openDialog(getString(8026), 6, 58, 116, -1, 10, (byte) 1, 3);
        }

        if (var0 == 3)
        {
            openDialog(getString(5066), 6, 58, 116, -1, 9, (byte) 1, 3);
        }

        startKeyBuffer(var0);
    }

    private static void resetProgress()
    {
        // A new game starts at cell 0,0 with the position zeroed, then loads screen 4.
        difficulty = ammoType = cellRow = cellCol = (byte) 0;
        difficulty3 = 0;
        switchMenu(4);
    }

    /**
     * Must stay declared after menuItems. Static fields initialise in textual order, and with five
     * items this gives index 2, the slot holding 8004.
     */
    private static final int lastItem = menuItems.length - 3;
    private static int musicTrack;
    private static int sfxTrack;
    private static Image backgroundImage2;
    private static boolean hasSave;
    private static boolean dataLoaded;
    private static byte difficulty3;
    private static boolean musicOn;
    private static boolean exitRequested;
    private static boolean gameOver;
    private static Sprite bannerSprite;
    static boolean autoAdvance;
    static byte gameMode;
    static byte dpadDown;
    static byte dpadLeft;
    static byte activeUnitCount;
    static byte fireButton;
    static byte jumpButton;
    static byte pauseButton;
    static byte menuButton;
    static int animFrame;
    private static Image backgroundImage3;
    private static Image backgroundImage4;
    private static Sprite hudSprite;
    private static Sprite helpScreen;
    private static Sprite creditsScreen;
    private static Sprite fontSprites;
    private static Sprite[] buttons;
    private static byte difficulty;
    private static byte ammoType;
    private static byte cellRow;
    private static byte cellCol;
    private static boolean exitRequested2;
    private static Sprite gameScreen;
    private static Sprite logoSprite;
    private static Sprite bgSprite;
    private static java.lang.String playerName;
    static java.lang.String playerTeam;
    private static byte fontStyle;
    private static byte buttonBase;
    private static byte buttonOffset;
    private static int autosaveTimer;
    private static Button nameCursor;
    private static Button overlayPanel;
    private static Image[] frameImages;
    private static Image bannerImage;
    static Image backgroundImage;
    static Graphics screenGraphics;
    private static Sprite smallFont;
    private static Sprite largeFont;
    private static Sprite bodyFont;

}
