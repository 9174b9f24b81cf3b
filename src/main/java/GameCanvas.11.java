import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// Main game canvas: runs the frame loop and dispatches each screen's init, release, update and paint steps.
public final class GameCanvas
extends Canvas
implements Runnable  {
    /**
     * Each entry of POINT_VALUES is three times the one before it: 50, 150, 450, and so on.
     */
    static final int[] bonusValues	= { 5, 10, 20 };
    static final int[] POINT_VALUES	= { 50, 150, 450, 1350, 4050, 12150, 36450 };
    static final int[] thresholds	= { 2500, 5000, 7500, 30000, 100000, 200000, 500000 };

    static final byte[] SEAT_ORDER		= {
        (byte)6, (byte)2, (byte)6,(byte) 6, (byte)2,(byte) 0, (byte)4, (byte)4, (byte)0, (byte)1, (byte)3, (byte)4, (byte)5, (byte)5 ,(byte)4, (byte)2, (byte)6,(byte) 6, (byte)2, (byte)3, (byte)3, (byte)3, (byte)6, (byte)0, (byte)5, (byte)4, (byte)0, (byte)0 
    };

    static final int[] rewardTable	= {
        500, 700, 1000, 20000, 300000
    };

    static int[] cellValues	= new int[10];

    static int selectedIndex	= -1;
    static int phase2	= 0;
    static int dirtyFlags	= 0;

    static int bestScore	= 0;

    static byte[] saveBuffer;

    static byte lastKey;
    static byte currentKey;

    static int[] cellStates;

    static byte[] stateBytes;

    static int[] bonusCounts;

    static int menuIndex;
    static int levelIndex;
    static int currentTick;

    static int cursorY;

    static int[] keyCodes = new int[16];
    static int pressedKeys;

    static int roundLimit	= 0;
    static Sprite activeScreen;
    static Button cursorA;
    static Button bottomWidget;
    static Button cursorC;
    static Button cancelButton;
    static String[] labels = new String[10];
    static int[] menuItems = new int[10];
    static int listX;
    static int listY;
    static int itemCount;
    static int pendingCommand;
    static int listSpacing;
    static int listTop;
    static int listScroll;
    private static int screenTimer;
    private static int lastRoll = 0;
    private static byte exitCode;
    private static byte phase;
    private static int dialogX;
    private static int dialogWidth;
    private static Image cachedImage;
    private static boolean soundMuted;
    private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[19];
    private static int currentClip;
    private static Player musicPlayer;
    private static int bulletCount;
    private static String statusText;
    private static Image backgroundImage2;
    private static boolean hasSave;

    private static Box[] enemies;
    private static Box[] allies;

    static int animFrame3	= 0;

    private static Image logoImage;

    private static Button[] buttons2;
    static Image backgroundImage;
    static Graphics screenGraphics;
    private static int blinkTimer;
    private static final int itemCountC = itemCountB + 1;

    private static byte cursorDir		;
    private static int dropTimer;
    private static byte difficulty			;
    private static byte ammoType			;
    private static int bankTotal;
    private static int bankBest;

    private static byte cellRow;
    private static byte cellCol;
    private static boolean exitRequested2;
    static String playerName;
    private static StringBuffer logBuffer;
    private static int bannerY;
    private static int bannerBottom;
    private static int cursorBlink;

    private static Image[] frameImages;
    private static byte animFrame3b;
    private static final int[] errorCodes	= {
        8032, 8033, 8034, 8035, 8036
    };

    private static byte unlockedBits;
    private static byte bonusPending;
    private static int itemY;
    private static int detailY;
    private static int displayedCoins;
    private static Image itemIcon;
    private static Image bannerImage;
    private static int bannerTimer;
    private static String levelLabel;

    static GloftDOFE gameMidlet;
    static String versionString;

    static boolean isDemo;
    static boolean isTrial;
    static boolean isFullVersion = false;
    static long currentTime;
    static long lastFrameTime;

    static Graphics screenGraphics2;
    static int animFrame2b;

    private static Sprite smallFont;
    private static Sprite largeFont;
    private static Sprite bodyFont;

    // Steps the value down or up on the matching keys, wrapping between min and max.
    private static int wrapSelection(
             int value,
             int min,
             int max)
    {
        // If both keys are new in the same frame, the two steps cancel, including across the wrap.
        if (GameCanvas.isKeyNewlyPressed(262160) && --value < min) {
            value = max;
        }
        if (GameCanvas.isKeyNewlyPressed(524352) && ++value > max) {
            value = min;
        }
        return value;
    }

    // Capitalises the first letter of each word and lowercases the rest.
    private static String toTitleCase(
             StringBuffer string)
    {
        for (int i = 0; i < string.length(); ++i) {
            if (i == 0 || string.charAt(i - 1) == ' ') {
                if (string.charAt(i) >= 'a' && string.charAt(i) <= 'z') {
                    // Moves between ASCII cases by 32. Characters other than A–Z and a–z are left
                    // as they are. For example, "hELLO wORLD" becomes "Hello World".
                    string.setCharAt(i, (char)(string.charAt(i) - 97 + 65));
                }
            } else if (string.charAt(i) >= 'A' && string.charAt(i) <= 'Z') {
                string.setCharAt(i, (char)(string.charAt(i) - 65 + 97));
            }
        }
        // The passed buffer is changed in place as well as being returned as a String. An empty
        // buffer gives "".
        return new String(string);
    }

    private static void updateSelectScreen(
             int event)
    {
        if (event == 2) {
            GameCanvas.handleKeyChange();
            switch (GameCanvas.lastKey) {
                case 0: {
                	// The banner opens 10 pixels up and 10 down per frame from 45. After four
                	// frames bannerY is 5, below 12, and the banner snaps to 17..78 before the
                	// menu state begins.
                	bannerY -= 10;
                    GameCanvas.bannerBottom += 10;
                    if (GameCanvas.bannerY < 12) {
                        GameCanvas.bannerY = 17;
                        GameCanvas.bannerBottom = 78;
                        GameCanvas.resetKeyBuffer((byte)1);
                        GameCanvas.setMenuItems(0, 5003);
                    }
                    return;
                }
                case 1: {
                    GameCanvas.handleInput();
                    // Confirm advances through the pages. Past the last frame image, the screen is
                    // left: when cellCol is 7, the saved difficulty and ammoType are restored
                    // first and then decide the next screen.
                    if (GameCanvas.isKeyNewlyPressed(2129952)) {
                        ++cursorBlink;
                        if (cursorBlink >= GameCanvas.frameImages.length) {
                            if (GameCanvas.cellCol == 7) {
                                GameCanvas.cellCol = difficulty;
                                GameCanvas.cellRow = ammoType;
                                if (GameCanvas.cellCol == 3) {
                                    GameCanvas.switchMenu(1);
                                }
                                if (GameCanvas.cellCol == 6) {
                                    GameCanvas.replaceState(11);
                                }
                            } else {
                                GameCanvas.switchMenu(2);
                            }
                        } else {
                            GameCanvas.refreshLevelLabel();
                            GameCanvas.setMenuItems(5002, 5003);
                        }
                    } else if (GameCanvas.isKeyNewlyPressed(16384)) {
                        // Back steps one page but never below 0. On page 0 the left softkey label
                        // is cleared.
                        if (cursorBlink > 0) {
                            --cursorBlink;
                            GameCanvas.setMenuItems(cursorBlink == 0 ? 0 : 5002, 5003);
                            GameCanvas.refreshLevelLabel();
                        }
                    }
                    break;
                }
            }
        } else if (event == 3) {
            if ((GameCanvas.dirtyFlags & 255) == 255 || GameCanvas.lastKey == 0) {
                GameCanvas.screenGraphics2.setColor(0);
                GameCanvas.screenGraphics2.fillRect(0, 0, 128, 116);
                if (GameCanvas.lastKey == 1) {
                    GameCanvas.largeFont.drawText(GameCanvas.screenGraphics2, planetName(difficulty), 64, 9, 3, 2);
                    GameCanvas.drawMenuItems(GameCanvas.screenGraphics2);
                }
                // Limits drawing to the banner band, so the background shows only inside the
                // opening area.
                GameCanvas.screenGraphics2.setClip(0, GameCanvas.bannerY, 128, GameCanvas.bannerBottom - GameCanvas.bannerY + 1);
                GameCanvas.screenGraphics2.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                if (GameCanvas.bannerY < 16) {
                    GameCanvas.screenGraphics2.setClip(0, 16, 128, 58);
                }
                // Anchor 33 is bottom centre, so the image's bottom edge sits on y=56, centred on
                // blinkTimer.
                GameCanvas.screenGraphics2.drawImage(GameCanvas.frameImages[cursorBlink], GameCanvas.blinkTimer, 56, 33);
                GameCanvas.screenGraphics2.setClip(0, 0, 128, 116);
            }
            if (GameCanvas.lastKey == 1) {
                boolean dirty = (GameCanvas.dirtyFlags & 2) == 2;
                GameCanvas.paintDialog(GameCanvas.screenGraphics2);
                if (dirty) {
                    GameCanvas.smallFont.drawText(GameCanvas.screenGraphics2, statusText, 5, 62, 6, 3);
                }
            }
        } else if (event == 0) {
            GameCanvas.bannerBottom = 45;
            GameCanvas.bannerY = 45;
            GameCanvas.startKeyBuffer((byte)0);
            cursorBlink = 0;
            GameCanvas.refreshLevelLabel();
            GameCanvas.startPlayback(19 + difficulty, -1);
        } else if (event == 1) {
            GameCanvas.frameImages = null;
            GameCanvas.statusText = null;
        }
    }

    private static void refreshLevelLabel() {
        int n = 3;
        // n appears both in the text prefix and as the line multiplier for the dialog height
        // below, so changing it changes both.
        GameCanvas.statusText = new StringBuffer().append("^").append(String.valueOf(n)).append(GameCanvas.getString(5033 + GameCanvas.textIndex(GameCanvas.cellCol, GameCanvas.cellRow, 6 + GameCanvas.cursorBlink))).toString();
        // Index is 3000 + cellCol*15 + cellRow*3 + cursorBlink. For example, cellCol 1, cellRow 2,
        // cursorBlink 0 gives 3021. The ids stay distinct only while cellRow is 0..4 and
        // cursorBlink is 0..2.
        String string = GameCanvas.getString(3000 + (GameCanvas.cellCol * 5 * 3 + GameCanvas.cellRow * 3 + GameCanvas.cursorBlink));
        // Gives x positions of 24, 64 and 104 for cursorBlink 0, 1 and 2.
        GameCanvas.blinkTimer = 24 + 40 * GameCanvas.cursorBlink;
        GameCanvas.openDialog(string, 0, 68, 128, GameCanvas.smallFont.cacheBuffer * n + 18 - 14, 32, (byte)0, 20);
        GameCanvas.dirtyFlags |= 255;
    }
    private static void handleIntroScreen(
             int event)
    {
        if (event == 2) {
            GameCanvas.handleInput();
            // Input is taken only once phase is at least 4. Pages 1 to 4 are shown in turn, and
            // confirming after page 4 leaves the intro.
            if (phase >= 4 && GameCanvas.isKeyNewlyPressed(2129952)) {
                ++animFrame3b;
                if (animFrame3b <= 4) {
                    GameCanvas.setIntroState(animFrame3b, false);
                } else if (AdManager.frameCounter) {
                    GameCanvas.replaceState(13);
                } else {
                    GameCanvas.switchMenu(3);
                }
            }
        } else if (event == 3) {
            if ((GameCanvas.dirtyFlags & 255) == 255) {
                GameCanvas.screenGraphics2.setColor(0);
                GameCanvas.screenGraphics2.fillRect(0, 0, 128, 116);
            }
            if ((GameCanvas.dirtyFlags & 2) == 2) {
                GameCanvas.dirtyFlags |= 255;
            }
            GameCanvas.paintDialog(GameCanvas.screenGraphics2);
            if (GameCanvas.dirtyFlags != 0 && animFrame3b == 2) {
                GameCanvas.screenGraphics2.drawImage(GameCanvas.itemIcon, 64, 31, 17);
                GameCanvas.smallFont.drawString(GameCanvas.screenGraphics2, GameCanvas.getString(8036), 64, 91, 33);
            }
        } else if (event == 0) {
            GameCanvas.setMenuItems(0, 5003);
            GameCanvas.playSound(29);
            GameCanvas.logoImage = GameCanvas.loadImage(49);
            GameCanvas.itemIcon = GameCanvas.loadImage(57);
            // Sets bit 16 of unlockedBits and saves before the first page is shown, so the bit is
            // stored even if the intro is not finished.
            GameCanvas.unlockedBits = (byte)(GameCanvas.unlockedBits | 16);
            GameCanvas.saveProgress();
            GameCanvas.setIntroState((byte)0, true);
        } else if (event == 1) {
            GameCanvas.setBackground(null);
            GameCanvas.logoImage = null;
            GameCanvas.itemIcon = null;
        }
    }

    private static void setIntroState(byte state, boolean animated) {
        animFrame3b = state;
        if (animFrame3b == 1) {
            GameCanvas.setBackground(GameCanvas.logoImage);
            GameCanvas.openDialog(GameCanvas.getString(7034), 0, 22, 128, 73, animated ? 8 : 0, (byte)0, 3);
        }
        if (animFrame3b == 2) {
            GameCanvas.setBackground(null);
            GameCanvas.openDialog(null, 0, 22, 128, 73, 0, (byte)0, 0);
        }
        if (animFrame3b == 0) {
            String string;
            // With no income message, page 0 is skipped and page 1 opens animated. Only page 0
            // saves progress.
            if ((string = GameCanvas.collectIncome()) == null) {
                GameCanvas.setIntroState((byte)1, true);
                return;
            }
            GameCanvas.setBackground(GameCanvas.logoImage);
            GameCanvas.openDialog(string, 0, 22, 128, 73, 8, (byte)0, 3);
            GameCanvas.saveProgress();
        }
        if (animFrame3b == 3) {
            String string;
            String string2 = GameCanvas.formatMessage(string = GameCanvas.getString(7035), new String[]{ GameCanvas.formatWithCommas(bankTotal), GameCanvas.formatWithCommas(bankBest)});
            GameCanvas.setBackground(GameCanvas.logoImage);
            GameCanvas.openDialog(string2, 0, 22, 128, 73, animated ? 8 : 0, (byte)0, 3);
        }
        if (animFrame3b == 4) {
            GameCanvas.setBackground(GameCanvas.logoImage);
            GameCanvas.openDialog(GameCanvas.getString(7036), 0, 22, 128, 73, 0, (byte)0, 3);
        }
        // Every page change forces a full redraw.
        GameCanvas.dirtyFlags |= 255;
    }
    private static void handleUpgradeScreen(
             int event)
    {
        if (event == 2) {
            GameCanvas.handleKeyChange();
            GameCanvas.updateAchievements();
            switch (GameCanvas.lastKey) {
                case 0: {
                    if (GameCanvas.isKeyNewlyPressed(16384)) {
                        GameCanvas.switchMenu(3);
                    }
                    if (GameCanvas.handleNavigation()) {
                        GameCanvas.showUpgradeInfo((byte)1);
                    }
                    return;
                }
                case 1: {
                    if (GameCanvas.isKeyNewlyPressed(16384)) {
                        GameCanvas.showUpgradeInfo((byte)0);
                    }
                    // Buying is allowed only when the bit for this item in bonusPending is clear.
                    // The five entries of rewardTable, errorCodes and the item bits all share the
                    // index pendingCommand.
                    if (GameCanvas.isKeyNewlyPressed(32768) && (bonusPending & 1 << pendingCommand) == 0) {
                        GameCanvas.displayedCoins = GameCanvas.bankTotal;
                        GameCanvas.showUpgradeInfo((byte)2);
                    }
                    break;
                }
                case 2: {
                    int target = GameCanvas.bankTotal + GameCanvas.rewardTable[pendingCommand];
                    // The reward is added to bankTotal only once the display has reached the
                    // target. The item's bit in bonusPending is set in the same step, so the check
                    // in state 1 refuses a second purchase of that item.
                    if (GameCanvas.displayedCoins >= target) {
                        GameCanvas.bankTotal += GameCanvas.rewardTable[pendingCommand];
                        bonusPending = (byte)(bonusPending | 1 << pendingCommand);
                        GameCanvas.showUpgradeInfo((byte)1);
                        GameCanvas.saveProgress();
                    } else {
                        // Count the shown amount up towards the target, halving the gap each frame.
                        int step = (target - GameCanvas.displayedCoins) / 2;
                        GameCanvas.displayedCoins += step + 1;
                        if (GameCanvas.displayedCoins > target) {
                            GameCanvas.displayedCoins = target;
                        }
                    }
                    break;
                }
            }
        } else if (event == 3) {
            if (GameCanvas.dirtyFlags != 0) {
                GameCanvas.fillHeader(GameCanvas.screenGraphics2, 116);
                GameCanvas.drawMenuItems(GameCanvas.screenGraphics2);
                switch (GameCanvas.lastKey) {
                    case 0: {
                        GameCanvas.bodyFont.drawText(GameCanvas.screenGraphics2, GameCanvas.statusText, 11, GameCanvas.dropTimer, 20, 3);
                        GameCanvas.drawList(GameCanvas.screenGraphics2);
                        break;
                    }
                    case 1: 
                    case 2: {
                        GameCanvas.screenGraphics2.drawImage(GameCanvas.itemIcon, 64 - GameCanvas.itemIcon.getWidth() / 2, GameCanvas.itemY, 0);
                        break;
                    }
                }
            }
            if (GameCanvas.lastKey == 1 && GameCanvas.dirtyFlags != 0 || GameCanvas.lastKey == 2) {
                // Limits the redraw to the detail text so the counting amount can repaint every
                // frame without clearing the screen.
                GameCanvas.screenGraphics2.setClip(0, GameCanvas.detailY - 3, 128, GameCanvas.largeFont.cacheBuffer * 5);
                GameCanvas.largeFont.drawText(GameCanvas.screenGraphics2, GameCanvas.formatMessage(GameCanvas.statusText, new String[]{ GameCanvas.formatWithCommas(GameCanvas.displayedCoins)}), 64, GameCanvas.detailY, 17, 0);
                GameCanvas.screenGraphics2.setClip(0, 0, 128, 116);
            }
        } else if (event == 0) {
            GameCanvas.openList(errorCodes, 11, 58, 20, GameCanvas.errorCodes.length, 0, (byte)0);
            GameCanvas.layoutList(true);
            for (int i = 0; i < GameCanvas.itemCount; ++i) {
                // Items whose bit in unlockedBits is clear are disabled and shown as "?????".
                if ((unlockedBits & 1 << i) != 0) continue;
                GameCanvas.disableItem(8032 + i);
                GameCanvas.labels[i] = "?????";
            }
            GameCanvas.showUpgradeInfo((byte)0);
        } else if (event == 1) {
            GameCanvas.itemIcon = null;
            GameCanvas.statusText = null;
            GameCanvas.exitRequested2 = true;
        }
    }

    private static void showUpgradeInfo(
             byte state)
    {
        if (state == 0) {
            GameCanvas.statusText = GameCanvas.getString(8017);
            GameCanvas.setMenuItems(5002, 5008);
            GameCanvas.itemIcon = null;
            // The icon was just released, so its memory can be collected before the next one is
            // loaded.
            System.gc();
        } else {
            String string;
            if (GameCanvas.itemIcon == null) {
                GameCanvas.itemIcon = GameCanvas.loadImage(53 + pendingCommand);
            }
            String string2 = new StringBuffer().append(GameCanvas.getString(8032 + pendingCommand)).append("\n$").append(GameCanvas.formatWithCommas(GameCanvas.rewardTable[pendingCommand])).toString();
            string = GameCanvas.getString(5071);
            GameCanvas.statusText = new StringBuffer().append(string2).append("\n").append(string).toString();
            GameCanvas.largeFont.layoutText(GameCanvas.statusText, -1, -1);
            // Centres the icon and the text block below it, with a 10 pixel gap, on y=58.
            GameCanvas.itemY = 58 - (GameCanvas.itemIcon.getHeight() + Sprite.saveVersion + 10) / 2;
            GameCanvas.detailY = GameCanvas.itemY + GameCanvas.itemIcon.getHeight() + 10;
            GameCanvas.displayedCoins = GameCanvas.bankTotal;
            GameCanvas.setMenuItems(5002, 5009);
        }
        GameCanvas.startKeyBuffer(state);
    }

    private static void handleLogoScreen(
             int event)
    {
        if (event == 2) {
            GameCanvas.switchMenu(0);
        } else if (event == 3) {
            GameCanvas.screenGraphics2.setColor(0);
            GameCanvas.screenGraphics2.fillRect(0, 0, 128, 116);
            GameCanvas.screenGraphics2.drawImage(GameCanvas.bannerImage, 64 - GameCanvas.bannerImage.getWidth() / 2, 58 - GameCanvas.bannerImage.getHeight() / 2, 0);
        } else if (event == 0) {
            GameCanvas.bannerImage = GameCanvas.loadImage(47);
        }
    }

    private static void handleLevelSelect(
             int event)
    {
        if (event == 2) {
            if (phase >= 4) {
                if (GameCanvas.isKeyNewlyPressed(262160)) {
                    GameCanvas.setLevelIndex(bannerTimer - 1);
                }
                if (GameCanvas.isKeyNewlyPressed(524352)) {
                    GameCanvas.setLevelIndex(bannerTimer + 1);
                }
                if (GameCanvas.isKeyNewlyPressed(16384)) {
                    // Back returns to the previous state and restores its menu and selection.
                    GameCanvas.popState();
                    GameCanvas.showMenu(GameCanvas.cursorDir);
                    GameCanvas.selectItem(GameCanvas.itemCountC);
                }
                cursorC.update();
                cancelButton.update();
            } else {
                GameCanvas.handleInput();
            }
        } else if (event == 3) {
            if ((GameCanvas.dirtyFlags & 255) == 255) {
                GameCanvas.drawMenuItems(GameCanvas.screenGraphics2);
            }
            if ((GameCanvas.dirtyFlags & 2) == 2) {
                GameCanvas.paintDialog(GameCanvas.screenGraphics2);
                GameCanvas.dirtyFlags |= 255;
            }
            if (phase >= 4) {
                GameCanvas.drawPanel(GameCanvas.screenGraphics2, dialogX, 7, dialogWidth, 10);
                GameCanvas.smallFont.drawText(GameCanvas.screenGraphics2, GameCanvas.getString(8016), 64, 12, 3, 2);
                // An arrow is drawn only when there is a level further in that direction.
                if (GameCanvas.bannerTimer > 0) {
                    cursorC.paint(GameCanvas.screenGraphics2);
                }
                if (GameCanvas.bannerTimer < 9) {
                    cancelButton.paint(GameCanvas.screenGraphics2);
                }
                if (GameCanvas.dirtyFlags != 0) {
                    GameCanvas.smallFont.drawString(GameCanvas.screenGraphics2, GameCanvas.levelLabel, 64, 65, 3);
                }
            }
        } else if (event == 0) {
            GameCanvas.setLevelIndex(0);
            GameCanvas.openDialog(null, 0, 0, 128, 116, 8, (byte)0, 0);
            GameCanvas.setMenuItems(5002, 0);
            GameCanvas.smallFont.layoutText(GameCanvas.getString(8016), -1, -1);
            // Places the two buttons symmetrically about x=64, using the value left by the
            // layoutText call on the same title just above.
            int offset = Sprite.spriteSheet / 2 + 5;
            cursorC.setPosition(64 - offset, 12);
            cancelButton.setPosition(64 + offset, 12);
        } else if (event == 1) {
            GameCanvas.levelLabel = null;
        }
    }

    private static void setLevelIndex(int n) {
        GameCanvas.bannerTimer = n;
        // Clamps the index to 0..9, which picks strings 1000 to 1009.
        if (GameCanvas.bannerTimer >= 10) {
            GameCanvas.bannerTimer = 9;
        }
        if (GameCanvas.bannerTimer < 0) {
            GameCanvas.bannerTimer = 0;
        }
        GameCanvas.levelLabel = GameCanvas.getString(1000 + GameCanvas.bannerTimer);
        GameCanvas.levelLabel = GameCanvas.formatMessage(GameCanvas.levelLabel, new String[]{ String.valueOf(3), GameCanvas.versionString });
        GameCanvas.dirtyFlags |= 255;
    }

    private static void handleLinkScreen(
             int event)
    {
        if (event == 2) {
            int key = 0;
            // Later checks overwrite earlier ones, so when several keys are new in one frame,
            // confirm (5) wins, then back, then the arrows.
            if (GameCanvas.isKeyNewlyPressed(131076)) {
                key = 1;
            }
            if (GameCanvas.isKeyNewlyPressed(1048832)) {
                key = 2;
            }
            if (GameCanvas.isKeyNewlyPressed(262160)) {
                key = 3;
            }
            if (GameCanvas.isKeyNewlyPressed(524352)) {
                key = 4;
            }
            if (GameCanvas.isKeyNewlyPressed(16384)) {
                key = 6;
            }
            if (GameCanvas.isKeyNewlyPressed(2129952)) {
                key = 5;
            }
            boolean finished;
            if (finished = AdManager.handleKey(key)) {
                GameCanvas.exitRequested2 = true;
                GameCanvas.switchMenu(3);
            }
            // The request is made once and then cleared. An exception from platformRequest is
            // ignored.
            if (AdManager.buttonBox != null) {
                try {
                    ((MIDlet)gameMidlet).platformRequest(AdManager.buttonBox);
                }
                catch (Exception exception) {
                }
                AdManager.buttonBox = null;
            }
        } else if (event == 3) {
            GameCanvas.dirtyFlags |= 255;
            AdManager.paint(GameCanvas.screenGraphics2);
        } else if (event == 0) {
            GameCanvas.bulletCount = -1;
            // Settings are saved only when hasSave was set, and the flag is cleared first.
            if (hasSave) {
                hasSave = false;
                GameCanvas.saveSettings();
            }
            GameCanvas.statusText = GameCanvas.getString(2000);
            AdManager.open(GameCanvas.statusText);
        }
    }

    protected GameCanvas() {
        isDemo = false;
        isTrial = false;
        // Reads gameMidlet, so it must be assigned before this constructor runs. The frame thread
        // also starts here, before the constructor returns.
        GameCanvas.versionString = ((MIDlet)gameMidlet).getAppProperty("MIDlet-Version");
        this.setFullScreenMode(true);
        new Thread(this).start();
    }

    public final void run() {
        GameCanvas.loadResourceIndex();
        GameCanvas.pushState(0);
        GameCanvas.animFrame2b = 0;
        while (!isTrial) {
            do {
                if (isFullVersion) {
                    isFullVersion = false;
                }
            } while ((GameCanvas.currentTime = System.currentTimeMillis()) - GameCanvas.lastFrameTime > 0L && GameCanvas.currentTime - GameCanvas.lastFrameTime < 66L);
            Thread.yield();
            // While hidden, the frame is skipped and lastFrameTime is left as it was, so the first
            // frame after showNotify runs without waiting.
            if (isDemo) continue;
            GameCanvas.lastFrameTime = System.currentTimeMillis();
            try {
                ++GameCanvas.animFrame2b;
                GameCanvas.updateKeyStates();
                GameCanvas.dispatchState(GameCanvas.phase2, 2);
                this.repaint();
                this.serviceRepaints();
                // Sleeps for whatever is left of the 66 ms budget. For example, a frame that took
                // 20 ms sleeps 46 ms; a frame over budget does not sleep.
                long l = 66L - (System.currentTimeMillis() - GameCanvas.lastFrameTime);
                if (l <= 0L) continue;
                Thread.sleep(l);
                continue;
            }
            catch (Exception exception) {
                continue;
            }
        }
        // Reached only once isTrial is set. Screens and resources are released before destroyApp.
        GameCanvas.resetStateStack(-1);
        bottomWidget = null;
        cursorA = null;
        cancelButton = null;
        cursorC = null;
        backgroundImage = null;
        GameCanvas.screenGraphics = null;
        smallFont = null;
        largeFont = null;
        bodyFont = null;
        Sprite.gridBuffer = null;
        activeScreen = null;
        enemies = null;
        GameCanvas.releaseAll();
        System.gc();
        gameMidlet.destroyApp(true);
    }

    protected final void paint(
             Graphics graphics)
    {
        // Nothing is painted while paused. The screen is redrawn in full after showNotify.
        if (isDemo) {
            return;
        }
        try {
            GameCanvas.screenGraphics2 = graphics;
            GameCanvas.dispatchState(GameCanvas.phase2, 3);
            // Cleared only after a paint that did not throw. A failed paint leaves the flags set,
            // so the next paint redraws in full.
            GameCanvas.dirtyFlags = 0;
        }
        catch (Exception exception) {
        }
    }

    public final void showScreen() {
        Display.getDisplay(gameMidlet).setCurrent(this);
    }

    public static void pauseGame() {
        if (!isDemo) {
            isDemo = true;
        }
    }

    protected final void showNotify() {
        Thread.yield();
        isFullVersion = true;
        isDemo = false;
        // Forces a full redraw, because the display may have been overwritten while hidden.
        GameCanvas.dirtyFlags |= 255;
        GameCanvas.resetKeyState();
        if (phase2 == 4 && soundMuted) {
            // Queues a press followed by a release of the same key, so the state 4 screen sees one
            // complete keypress on its next update after returning.
            GameCanvas.queueKeyEvent(32768, 1);
            GameCanvas.queueKeyEvent(32768, 0);
        }
        if (phase2 != 4) {
            exitCode = 1;
        }
        if (phase2 == 5 && menuItems[0] == 8005) {
            GameCanvas.selectItem(0);
        }
    }

    protected final void hideNotify() {
        GameCanvas.pauseGame();
    }

    static int getFrameCounter() {
        // Returns the clip index last stored by setFrameCounter.
        return GameCanvas.currentClip;
    }

    static Player getPlayer() {
        return musicPlayer;
    }

    static ByteArrayInputStream[] getSoundStreams() {
        return soundStreams;
    }

    static Player setPlayer(Player player) {
        // Returns its argument so the call can be used inside an expression.
        GameCanvas.musicPlayer = player;
        return player;
    }

    static int setFrameCounter(int clip) {
        GameCanvas.currentClip = clip;
        return clip;
    }
}
