import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{

    static final int[][] hudLayouts = new int[][] { { 64, 82, 10, 92, 64, 72, 26, 104, 102, 104, -1, -1 },
        { 0, 47, 10, 17, 18, 49, 12, 11, 12, 87, 5, 47 }, { 66, 0, 110, 1, 64, 32, 26, 12, 102, 12, 64, 9 },
        { 128, 52, 118, 77, 110, 49, 116, 11, 116, 87, 120, 49 } };
    static final byte[][] frameTable = new byte[][] { { 0, 0, 127, 1 }, { 0, 0, 0, 1 }, { 1, 1, 127, 0 }, { 1, 1, 127, 0 }, { 1, 1, 127, 0 },
        { 0, 3, 1, 0 }, { 1, 0, 1, 1 }, { 2, 0, 0, 1 } };
    static final int[] chanceLimitsHigh = new int[] { 70, 80, 90 };
    static final int[] bonusValues = new int[] { 5, 10, 20 };
    private static final int[] textRanges = new int[] { 4002, 6, 4008, 7, 4015, 7, 4022, 8, 4030, 6, 4036, 7, 4043, 5, 4048, 6, 4054, 9,
        4063, 7, 4070, 6, 4076, 5, 4081, 4, 4085, 6, 4091, 8, 4099, 9, 4108, 4, 4112, 7 };
    private static final int[] patternTriples = new int[] { 0, 4, 0, 1, 5, 0, 1, 6, 0, 2, 4, 0, 0, 7, 0, 0, 7, 0, 2, 4, 0, 0, 5, 0, 2, 6, 0, 1,
        6, 0, 0, 7, 0, 1, 7, 0, 2, 4, 0, 1, 5, 0, 1, 7, 0, 2, 6, 0 };
    static final int[] scoreThresholds = new int[] { 0, 500, 1000, 3000, 12000, 60000, 230000 };
    static final int[] POINT_VALUES = new int[] { 50, 150, 450, 1350, 4050, 12150, 36450 };
    static final int[] thresholds = new int[] { 2500, 5000, 7500, 30000, 100000, 200000, 500000 };
    static final byte[] SEAT_ORDER = new byte[] { 6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 4, 5, 5, 4, 2, 6, 6, 2, 3, 3, 3, 6, 0, 5, 4, 0, 0 };
    static final byte[] dialogScript = new byte[] { 1, 6, 2, 2, 4, 5, 0, 1, 2, 0, 6, 2, 2, 4, 5, 1, 4, 0, 3, 6, 2, 5, 4, 5, 0, 1, 2, 0, 9, 4,
            2, 2, 10, 1, -1, -1, 2, 6, 2, 5, 4, 5, 2, 1, 4, 2, 9, 4, 10, 4, 8, 3, 0, 2, 3, 9, 4, 10, 2, 10, 3, -1, -1,
            7, 6, 4, 6, 4, 5, 5, 2, 1, 0, 6, 4, 3, 2, 7, 4, -1, -1, 1, 9, 4, 3, 4, 10, 5, 2, 3, 6, 6, 4, 8, 4, 5, 3, 5,
            4, 2, 6, 2, 15, 2, 7, 2, -1, -1, 4, 6, 2, 10, 4, 5, 0, 1, 5, 3, 9, 4, 15, 4, 8, 0, 1, 3, 7, 6, 2, 8, 2, 10,
            5, -1, -1, 7, 6, 4, 10, 4, 5, 6, 8, 7, 4, 9, 4, 20, 4, 8, 6, 8, 7, 6, 6, 2, 10, 2, 7, 6, -1, -1, 5, 6, 2,
            10, 4, 5, 7, 8, 10, 1, 9, 4, 5, 2, 10, 10, -1, -1, 1, 9, 4, 8, 5, 10, 8, 10, 6, 0, 9, 4, 12, 4, 8, 8, 6, 7,
            2, 6, 2, 30, 5, 5, 7, 10, 11, 4, 9, 2, 30, 4, 8, 11, 8, 7, 5, 6, 2, 12, 5, 7, 11, 10, 8, 7, 9, 4, 17, 2, 15,
            11, -1, -1, 4, 9, 2, 40, 2, 7, 8, -1, -1, 3, 9, 4, 30, 5, 8, 8, 10, 9, 5, 6, 2, 15, 4, 5, 9, 11, 7, 6, 6, 4,
            15, 5, 5, 9, 10, 7, 0, 9, 4, 15, 5, 8, 12, 10, 13, 7, 9, 4, 20, 5, 8, 12, 10, 14, 6, 9, 4, 20, 4, 8, 12, 13,
            14, 4, 9, 2, 50, 5, 8, 14, 10, 13, 5, 6, 2, 20, 2, 7, 15, -1, -1, 0, 0, 0, 0, 2, 0, 10, -1, -1, 0, 0, 0, 0,
            3, 0, 15, 10, -1 };
    private static final int[] messageIds = new int[] { 7030, 7031, 7032, 7033, 7028, 7026, 7027, 7022, 7029, 7025, 7009, 7009, 7010, 7010,
        7011, 7012, 7013, 7014, 7015, -1, 7015, 7015, 7015, 7016, 7016, -1, 7024, 7023, 7024, 7024, 7024, 7024,
        7024, 7023, 7017, 7017, -1, -1, -1, 7017, 7018, -1, 7019, 7019, 7020, 7020, 7020, 7019, 7020, 7021 };
    static final int[] rewardTable = new int[] { 500, 700, 1000, 20000, 300000 };
    // stack of screen states, stateStackIndex points at the top entry
    static int[] stateStack = new int[10];
    static int stateStackIndex = -1;
    static int currentState = 0;
    static int dirtyMask = 0;
    // ring buffer of 8 pending sub-states: bestScore is the write index, highScore the read index
    static int bestScore;
    static int highScore;
    static byte[] saveData;
    static byte lastKey;
    static byte currentKey;
    static int menuIndex;
    static int[] cellStates;
    static byte[] saveBuffer;
    static int[] bonusCounts;
    static int categoryCount;
    static String[][] labelTable;
    static DataInputStream recordInput;
    static int funds;
    static int lastKey2;
    static int levelIndex;
    // ring buffer of 16 key events: currentTick is the read index, cursorY the write index
    static int currentTick;
    static int cursorY;
    static int[] keyCodes = new int[16];
    static int pressedKeys;
    static int bestScore2;
    static Random random;
    static Sprite baseSprite;
    static Button primaryButton;
    static Button secondaryButton;
    static Button tertiaryButton;
    static Button extraButton;
    static String[] messageTexts = new String[10];
    static int[] messageValues = new int[10];
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int scrollX;
    static int scrollY;
    static int frameCounter;
    static int tickCount;
    static int elapsedTime;
    static int frameTime;
    static byte inputMode;
    static int originX;
    static int originY;
    static int lineHeight;
    static Button softButton;
    static Sprite textFont;
    private static boolean pauseFlag = false;
    private static boolean exitFlag = false;
    private static int loopDelay;
    private static final int[][] achievementRules = new int[][] { { 128, 8, 512, 2, 2 }, { 2048, 1, 2 }, { 2048, 1, 4 }, { 2048, 1, 8 }, { 2048, 1, 16 },
        { 2048, 1, 32 }, { 2048, 1, 128 }, { 2048, 1, 256 }, { 2048, 1, 512 }, { 2048, 1, 1 }, { 2048, 1, 1024 } };
    /**
     * There is one progress counter per rule, 11 in all.
     */
    private static int[] achievementProgress = new int[GameCanvas.achievementRules.length];
    private static byte[] saveBuffer2;
    private static byte[] loadBuffer;
    private static int[] enemyHealth = new int[10];
    private static int lastRoll = 0;
    private static int bossTimer = 0;
    private static int pendingBet = 0;
    private static byte choice;
    private static byte choiceCount;
    private static String dialogText;
    private static int dialogFlags;
    private static int dialogX;
    private static int activeSlot;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int leftIconX;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int comboTimer;
    private static int arrowX;
    private static int arrowUpY;
    private static int arrowDownY;
    private static int dialogY;
    private static int scrollOffset;
    private static int scrollLimit;
    private static Sprite activeFont;
    private static int delayTimer;
    private static int loadProgress;
    private static Image logoImage;
    private static boolean dialogClosed;
    private static boolean hasSelection;
    private static boolean musicEnabled;
    private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[19];
    private static int currentClip;
    private static Player soundPlayer;
    private static final byte[] menuSizes = new byte[] { 16, 10, 12, 4, 7, 6, 8 };
    private static int bulletCount;
    private static int ammoCount;
    private static int itemCount;
    private static String statusText;
    private static String bodyText;
    private static boolean bootDone = false;
    static int[] menuItems = new int[] { 8002, 8017, 8004, 8008, 8009 };
    /**
     * menuItems has 5 entries, so this is 2.
     */
    private static final int menuLimit = GameCanvas.menuItems.length - 3;
    private static int musicTrack;
    private static int sfxTrack;
    private static Image backgroundImage2;
    private static boolean hasSave;
    private static boolean dataLoaded;
    private static byte fontData;
    private static boolean soundOn;
    private static boolean vibrateOn;
    private static boolean repaintPending;
    private static long lastTickTime;
    private static Sprite overlaySprite;
    private static Box[] enemies;
    static Box player;
    static byte[] boxStates;
    static CellGroup[] groups;
    private static CellGroup activeProjectile;
    static Player2[] players;
    private static Player2 activePickup;
    private static byte currentPlayer;
    private static Box[] allies;
    private static int selectedSlot;
    private static int layoutBase;
    private static int turnCount;
    private static int roundCount;
    private static int activeMask;
    private static int targetSlot;
    private static int stepCount;
    private static int waitTimer;
    private static byte moveDir;
    private static byte difficultyLevel;
    private static byte failCount;
    private static byte dealerSlot;
    private static byte forcedPlayer;
    private static byte gear;
    private static byte turnPhase;
    private static byte winnerSlot;
    private static int[] anchorPos;
    private static int[] levelTimes;
    private static int[] levelStars;
    private static int[][] cardLayouts;
    private static Box bossUnit;
    private static Box focusPiece;
    private static boolean aiEnabled;
    private static boolean roundOver;
    static boolean autoAdvance;
    private static String nameInput;
    private static int boxW;
    private static int boxH;
    private static int boxX;
    private static int boxY;
    private static int boxTimer;
    private static int boxStep;
    private static byte activeIndex;
    private static int highlightTimer;
    private static byte highlightIndex;
    static byte dpadDown;
    static byte activeUnitCount;
    static byte teamCount;
    static byte roundIndex;
    static byte modeIndex;
    static byte stageIndex;
    static byte levelNumber;
    static byte lifeCount;
    static int animFrame;
    private static int cursorPosY;
    private static int baseY;
    private static int rankCount;
    private static int mapScrollX;
    private static Box selectedBox;
    private static int mapScrollY;
    private static int cellWidth;
    private static int gridX;
    private static int gridY;
    private static int dragY;
    private static int dragX;
    private static int dragStartX;
    private static int dragStartY;
    private static Image iconImage;
    private static Image panelImage;
    private static Sprite menuFont;
    private static Sprite helpScreen;
    private static Sprite hudSprite;
    private static Sprite cursorSprite;
    private static Sprite[] sprites;
    private static Button[] buttons2;
    private static Button highlightCursor;
    private static Button markerCursor;
    private static Button[] menuButtons;
    private static Button alertCursor;
    private static Button selectCursor;
    static Image backgroundImage;
    static Graphics backgroundGraphics;
    private static int cursorDir;
    private static int dropTimer;
    static final int[] optionTextIds = new int[] { 8005, 8019, 8007, 8006, 8008, 8010, 8009 };
    static final int[] pauseTextIds = new int[] { 8011, 8013, 8014, 8018, 8015, 8010, 8016 };
    /**
     * pauseTextIds has 7 entries, so this is 4, and pauseSoundItem and pauseQuitItem follow as 5
     * and 6.
     */
    private static final int pauseBaseCount = GameCanvas.pauseTextIds.length - 3;
    private static final int pauseSoundItem = GameCanvas.pauseBaseCount + 1;
    private static final int pauseQuitItem = GameCanvas.pauseSoundItem + 1;
    private static byte menuCursor;
    private static int menuScroll;
    private static String menuText;
    private static boolean menuOpen = false;
    private static byte[][] achievementStates = new byte[7][5];
    private static byte unlockMask;
    private static byte armorLevel;
    private static byte ammoType;
    private static byte shieldLevel;
    private static int bankTotal;
    private static int bankBest;
    private static byte cellRow;
    private static byte nextScreen;
    private static int animX;
    private static int animY;
    private static int targetY;
    private static int dayTimer;
    private static int targetX;
    private static byte pendingBonus;
    private static boolean bonusShown;
    private static String headerText;
    private static String infoLine;
    private static String hintText;
    private static String helpKey;
    private static Sprite gameScreen;
    private static Sprite logoSprite;
    private static Sprite bgSprite;
    private static Button mainMenu;
    private static Button bottomButton;
    private static Button bottomPanel;
    private static byte currentMood;
    private static boolean multiplayer;
    private static final int[][] animTable = new int[][] { { 6000, 6001, 6019, 6017, 6002, 6006, 6007, 6003, 6004 }, { 6000, 6001, 6008, 6017, 6002, 6006, 6007, 6003, 6004 }, { 6016, 6017, 6018, 6019, 6002, 6020, 6007, 6003, 6004 },
        { 6016, 6017, 6018, 6019, 6002, 6020, 6007, 6003, 6004 }, { 6016, 6017, 6021, 6019, 6002, 6006, 6007, 6003, 6004 }, { 6000, 6022, 6023, 6024, 6002, 6006, 6007, 6003, 6004 }, { 6009, 6010, 6011, 6012, 6013, 6003, 6005 },
        { 6014, 6015, 6017, 6002, 6007, 6003, 6005 } };
    /**
     * Row i lists the characters cycled on key i and always ends with digit i itself.
     */
    private static final char[][] keypadChars = new char[][] { { '0' }, { '-', '.', '@', '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' },
        { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
    static String playerName;
    private static String playerTeam;
    private static byte buttonBase;
    private static byte buttonSpacing;
    private static byte keypadKey;
    private static int autosaveTimer;
    private static byte bonusType;
    private static byte bonusLevel;
    private static byte bonusCount2;
    private static byte charIndex;
    private static int bonusDuration;
    private static StringBuffer logBuffer;
    private static StringBuffer teamBuffer;
    private static int lastRound;
    private static int keyRepeat;
    private static int matchScore;
    private static Button soundButton;
    private static Button overlayPanel;
    private static int viewOffsetY;
    private static int titleY;
    private static int titleLimit;
    private static int blinkTimer;
    private static Image[] frameImages;
    private static byte errorIndex;
    private static final int[] errorCodes = new int[] { 8032, 8033, 8034, 8035, 8036 };
    private static byte panelStyle;
    private static byte panelState;
    private static int itemY;
    private static int detailY;
    private static int displayedCoins;
    private static Image itemIcon;
    private static Image bannerImage;
    private static int bannerTimer;
    private static String levelLabel;
    static GloftDOFE gameMidlet;
    static GameCanvas instance;
    static String versionString;
    static boolean isDemo;
    static boolean isTrial;
    static boolean isPaused = false;
    static long startTime;
    static long lastTime;
    static Graphics screenGraphics2;
    static int animFrame2;
    private static Sprite optionsScreen;
    private static Sprite scoresScreen;
    private static Sprite aboutScreen;

    private static void pushState(int state)
    {
        // The stack holds at most 10 entries, so pushes must stay within that depth.
        pushState();
        stateStack[++stateStackIndex] = state;
        currentState = state;
        // Phase 0 is dispatched to the state that just became current, and phase 1 to the state
        // being left.
        dispatchState(currentState, 0);
        // Marks all eight low dirty bits so the whole screen is redrawn after the switch.
        dirtyMask |= 0xff;
        System.gc();
    }

    private static void popState()
    {
        // The leaving state gets phase 1 before the index drops. This needs at least two entries
        // on the stack.
        dispatchState(currentState, 1);
        currentState = stateStack[--stateStackIndex];
        popState2();
        dirtyMask |= 0xff;
        System.gc();
    }

    private static void replaceState(int state)
    {
        // Overwrites the top entry, so the stack depth is unchanged. Playback is stopped and the
        // menu items cleared between leaving the old state and entering the new one.
        dispatchState(currentState, 1);
        stopPlayback();
        setMenuItems(0, 0);
        stateStack[stateStackIndex] = currentState = state;
        dispatchState(currentState, 0);
        dirtyMask |= 0xff;
        System.gc();
    }

    private static void resetStateStack(int state)
    {
        // Every stacked state receives phase 1, from the top down.
        while (stateStackIndex >= 0)
        {
            dispatchState(stateStack[stateStackIndex], 1);
            stateStackIndex--;
        }
        stateStack[0] = state;
        dispatchState(currentState, 0);
        System.gc();
    }

    private static int peekPreviousState()
    {
        // Returns -1 when the stack has fewer than two entries.
        if (stateStackIndex <= 0)
        {
            return -1;
        }
        return stateStack[stateStackIndex - 1];
    }

    private static void pushKey(byte s)
    {
        // Both pushKey and popKey advance their index before touching the slot, so the slot
        // pushKey writes is the next one popKey reads.
        bestScore++;
        if (bestScore >= 8)
        {
            bestScore = 0;
        }
        saveData[bestScore] = s;
    }

    private static void popKey()
    {
        highScore++;
        if (highScore >= 8)
        {
            highScore = 0;
        }
        currentKey = saveData[highScore];
    }

    private static void resetKeyBuffer(byte bootState)
    {
        if (saveData == null)
        {
            saveData = new byte[8];
        }
        // After a reset, slot 0 holds bootState and both indices point at it, so currentKey starts
        // as bootState.
        highScore = 0;
        bestScore = 0;
        saveData[highScore] = bootState;
        currentKey = bootState;
    }

    private static void startKeyBuffer(byte bootState)
    {
        resetKeyBuffer(bootState);
        // -1 differs from any bootState other than -1, so the first handleKeyChange always treats
        // the state as changed.
        lastKey = -1;
    }

    private static void handleKeyChange()
    {
        if (currentKey != lastKey)
        {
            if (currentState == 4)
            {
                dirtyMask |= 512;
                if (currentKey == 9)
                {
                    // Sets the bit for the current player in activeMask.
                    activeMask |= 1 << currentPlayer;
                }
                if (currentKey == 17)
                {
                    // Sound 29 plays when forcedPlayer is 0, or when it is 2 with autoAdvance set;
                    // otherwise sound 26 plays.
                    playSound((forcedPlayer == 0) || ((autoAdvance) && (forcedPlayer == 2)) ? 29 : 26);
                }
                if (currentKey == 4)
                {
                    setMenuItems(5001, -1);
                }
                // Tested before lastKey is updated, so this checks the value being left rather
                // than the new one.
                if (lastKey == 13)
                {
                    activeIndex = -1;
                }
            }
            lastKey = currentKey;
            // Any change forces a full redraw of the low eight dirty bits.
            dirtyMask |= 255;
        }
    }

    private static void dispatchState(int state, int phase)
    {
        // State numbers without a case are ignored.
        switch (state)
        {
            case 0:
                handleLogoScreen(phase);
                return;
            case 1:
                updateScene(phase);
                return;
            case 2:
                handleFrame(phase);
                return;
            case 3:
                handleCommand(phase);
                return;
            case 4:
                processState(phase);
                return;
            case 5:
                handleScoreScreen(phase);
                return;
            case 6:
                handleHelpScreen(phase);
                return;
            case 7:
                handleState(phase);
                return;
            case 8:
                handleNameEntry(phase);
                return;
            case 9:
                updateSelectScreen(phase);
                return;
            case 10:
                handleLevelSelect(phase);
                return;
            case 11:
                handleIntroScreen(phase);
                return;
            case 12:
                handleUpgradeScreen(phase);
                return;
            case 13:
                handleLinkScreen(phase);
                return;
        }
    }

    private static void loadResourceIndex()
    {
        try
        {
            int n = 0;
            int j = 0;
            recordInput = new DataInputStream("".getClass().getResourceAsStream("/0"));
            // The leading int is the header length. Adding 4 for the int itself gives the absolute
            // offset of the first entry's data.
            int offset = recordInput.readInt() + 4;
            menuIndex = recordInput.readUnsignedShort();
            categoryCount = recordInput.readUnsignedByte();
            cellStates = new int[menuIndex << 1];
            saveBuffer = new byte[menuIndex];
            labelTable = new String[categoryCount][];
            int maxPack = 0;
            // Each entry is a UTF name (skipped), an unsigned short size and a pack number.
            // Offsets accumulate across all entries regardless of pack.
            for (; n < menuIndex; n++)
            {
                recordInput.readUTF();
                int size = recordInput.readUnsignedShort();
                int s = recordInput.read();
                cellStates[(j << 1) + 0] = size;
                cellStates[(j << 1) + 1] = offset;
                saveBuffer[j] = (byte)s;
                if (s > maxPack)
                {
                    maxPack = s;
                }
                offset += size;
                j++;
            }
            bonusCounts = new int[(maxPack) + 2];
            int t = 0;
            bonusCounts[0] = 0;
            // Records the global offset at which each pack starts. This relies on entries being
            // sorted by pack, with pack numbers starting at 0 and rising by exactly 1.
            for (n = 0; n < menuIndex; n++)
            {
                if (saveBuffer[n] != t)
                {
                    t++;
                    bonusCounts[t] = cellStates[(n << 1) + 1];
                }
            }
            // Any read failure is swallowed, so a broken index leaves these tables partly filled.
            funds = 0;
            return;
        }
        catch (Exception exception) { }
    }

    private static byte[] readResource(int i)
    {
        int size = cellStates[(i << 1) + 0];
        int offset = cellStates[(i << 1) + 1];
        byte s = saveBuffer[i];
        byte[] buf = new byte[size];
        try
        {
            recordInput = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(s).toString()));
            int skip;
            // Converts the global offset into one relative to the pack file. For example, a pack
            // starting at 5000 and an entry at 5300 means skipping 300 bytes.
            if ((skip = offset - bonusCounts[s]) > 0)
            {
                recordInput.skip(skip);
            }
            recordInput.readFully(buf);
            recordInput.close();
            recordInput = null;
            return buf;
        }
        catch (Exception exception) { }
        return null;
    }

    private static DataInputStream openResourceStream(int i)
    {
        return new DataInputStream(new ByteArrayInputStream(readResource(i)));
    }

    private static Image loadImage(int i)
    {
        byte[] data;
        return Image.createImage(data = readResource(i), 0, (data).length);
    }

    public static String getString(int n)
    {
        // Each unit of funds shifts the lookup by 8 categories of 1000 ids. For example, n=4002
        // with funds=1 gives k=12002, catIdx=11 and localIdx=2.
        int k = n + funds * 8 * 1000;
        int catIdx = k / 1000 - 1;
        int localIdx = k % 1000;
        // Categories outside the loaded index return an empty string instead of throwing.
        if ((catIdx < 0) || (catIdx >= categoryCount))
        {
            return "";
        }
        // String tables load lazily on first use and stay cached in labelTable. Category c is read
        // from resource 67+c as a short count, then short-length-prefixed ISO-8859-1 byte strings.
        if (labelTable[catIdx] == null)
        {
            try
            {
                DataInputStream dataInputStream = openResourceStream(1 + 66 + catIdx);
                int lineCount = dataInputStream.readShort();
                labelTable[catIdx] = new String[lineCount];
                for (int i = 0; i < lineCount; i++)
                {
                    byte[] buf = new byte[dataInputStream.readShort()];
                    dataInputStream.readFully(buf);
                    labelTable[catIdx][i] = new String(buf, "ISO-8859-1");
                }
            }
            catch (Exception exception) { }
        }
        return labelTable[catIdx][localIdx];
    }

    private static void setTimeOffset(int off)
    {
        funds = off;
    }

    protected final void keyPressed(int keyCode)
    {
        // Only presses record the raw key code; releases leave bestScore2 unchanged.
        bestScore2 = keyCode;
        queueKeyEvent(keyCodeToBit(keyCode), 1);
    }

    protected final void keyReleased(int keyCode)
    {
        queueKeyEvent(keyCodeToBit(keyCode), 0);
    }

    // each entry packs the pressed flag into bit 31 and the key mask into the low bits
    private static void queueKeyEvent(int keyCode, int pressed)
    {
        // One slot always stays empty so that equal read and write indices mean an empty queue.
        // When the write index would reach the read index, the new event is dropped and
        // resetKeyState runs instead.
        if (((cursorY + 1) & 0xf) == currentTick)
        {
            resetKeyState();
            return;
        }
        // Zero, negative codes and masks of 0x800000 or above are never queued, so bit 31 stays
        // free for the pressed flag and the sign bit never holds key data.
        if (keyCode > 0 && keyCode < 0x800000)
        {
            keyCodes[cursorY] = pressed << 31 | keyCode;
            cursorY = cursorY + 1 & 0xf;
            return;
        }
        return;
    }

    private static void updateKeyStates()
    {
        int keys = 0;
        int pressed = 0;
        int released = 0;
        // Drains every queued event in order; afterwards both indices are equal again.
        for (; currentTick != cursorY; currentTick = ((1) + ((currentTick)) & 0xf))
        {
            int pk = keyCodes[currentTick] >>> 31;
            int keyBit = keyCodes[currentTick] & 0x7fffffff;
            if (pk == 1)
            {
                // A press counts only if the key is not already held, taking earlier toggles from
                // this same drain into account, so a repeated press without a release is ignored.
                if (((levelIndex ^ keys) & keyBit) != keyBit)
                {
                    pressed |= keyBit;
                    keys ^= keyBit;
                }
            }
            else if (((levelIndex ^ keys) & keyBit) != 0)
            {
                released |= keyBit;
                keys ^= keyBit;
            }
        }
        // Only keys that were both pressed and released within one drain are kept, that is taps
        // shorter than one update. For example, with key bit 4 not held and a press then a release
        // queued, pressed=4 and keys goes 4 then 0. That gives pressedKeys=4, and levelIndex keeps
        // bit 4 clear.
        pressedKeys = released & pressed;
        // Keeps the previous held mask so callers can compare it with the new one.
        lastKey2 = levelIndex;
        // Applies the net toggles; after this, levelIndex holds the keys currently down.
        levelIndex ^= keys;
    }

}
