import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
        extends Canvas implements Runnable {

    /**
     * Eight rows of four bytes each.
     */
    static final byte[][] frameTable = {
            {0, 0, 127, 1}, {0, 0, 0, 1}, {1, 1, 127, 0}, {1, 1, 127, 0}, {1, 1, 127, 0}, {0, 3, 1, 0}, {1, 0, 1, 1}, {2, 0, 0, 1}
    };


    static final int[] bonusValues = {5, 10, 20};


    /**
     * Pairs in which each first value is the previous first value plus the previous second, so the
     * values run on without gaps: 4002 + 6 = 4008, 4008 + 7 = 4015.
     */
    private static final int layoutData[] = {
            4002, 6, 4008, 7, 4015, 7, 4022, 8, 4030, 6, 4036, 7, 4043, 5, 4048, 6, 4054, 9, 4063, 7, 4070, 6, 4076, 5, 4081, 4, 4085, 6, 4091, 8, 4099, 9, 4108, 4, 4112, 7
    };


    /**
     * Each value is three times the one before: 50, 150, 450 and on up to 36450.
     */
    static final int POINT_VALUES[] = {
            50, 150, 450, 1350, 4050, 12150, 36450
    };

    static int[] cellValues = new int[10];

    static int selectedIndex = -1;

    static int phase2 = 0;

    static int keyFlags = 0;

    static byte[] levelData;
    static byte levelId;
    static byte[] levelFlags;
    static int[] valueTable;

    static int categoryCount;
    static int funds;
    static int levelIndex;
    static int currentTick;

    static Sprite activeScreen;
    static Button cursorA;
    static Button bottomWidget;
    static int baseY2;
    static int cursorX2;
    static int animY2;

    // stack of saved soft key labels, pushed while a dialog is open
    private static int[] enemyHealth = new int[10];

    private static int lastRoll = 0;

    private static int bossTimer = 0;

    private static int pendingBet = 0;
    private static byte choice;
    private static byte difficulty2;


    private static String dialogText;
    private static int dialogFlags;
    private static int dialogX;
    private static int activeSlot;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int linesPerPage;
    private static int leftIconX;
    private static int mapBottom;
    private static int hudX;
    private static int hudY;
    private static int totalLines;
    private static int hudHeight;
    private static int bonusTimer;
    private static int comboTimer;
    private static int arrowX;
    private static int arrowUpY;
    private static int arrowDownY;
    private static Sprite activeFont;
    private static int delayTimer;
    private static int loadProgress;
    private static Image logoImage;
    private static boolean dialogClosed;
    private static boolean hasSelection;

    private static boolean musicEnabled;
    private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[19];
    private static int currentClip;
    private static Player musicPlayer;


    private static boolean hasSave;

    private static boolean musicOn;

    private static boolean exitRequested;

    private static boolean gameOver;

    /**
     * Record layout: byte 0 funds, byte 1 flag bits (1 music, 2 exit, 4 game over, 8 save
     * present), bytes 2 to 5 settings, bytes 6 and 7 the name and team lengths, then the name
     * bytes followed by the team bytes. A missing store or a short record throws and yields false.
     */
    private static boolean loadSettings() {
        byte data[];
        try {
            data = loadRecord("GLDFC");
            byte flags = data[1];
            // Funds come from one signed byte, so they load only in the range -128 to 127.
            funds = (int) data[0];
            autosaveTimer = (int) data[2];
            fontStyle = data[3];
            buttonBase = data[4];
            buttonOffset = data[5];
            byte nameLen = data[6];
            byte teamLen = data[7];
            playerName = new String(data, 8, (int) nameLen);
            playerTeam = new String(data, 8 + (int) nameLen, (int) teamLen);
            musicOn = (flags & 1) != 0;
            exitRequested = (flags & 2) != 0;
            gameOver = (flags & 4) != 0;
            hasSave = (flags & 8) != 0;
            setTimeOffset((int) funds);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Box[] enemies;
    private static CellGroup activeProjectile;
    private static Box[] allies;
    private static Sprite[] buttons;
    static Image backgroundImage;
    private static byte unlockMask;
    private static byte cellRow;
    private static byte cellCol;
    static String playerName;
    private static String playerTeam;
    private static byte fontStyle;
    private static byte buttonBase;
    private static byte buttonOffset;


    private static int autosaveTimer;


    private static StringBuffer logBuffer;

    private static byte unlockedBits;
    private static byte bonusPending;
    static Graphics screenGraphics2;
    private static Sprite smallFont;
    private static Sprite largeFont;

    /**
     * Returns the index just past the written data. The count is stored in a single byte.
     */
    private static int writeTree(byte buf[], int idx, CellGroup tree, boolean compress) {
        int count = tree.count;
        buf[idx++] = (byte) count;
        if (!compress) {
            // the linked list runs backwards, so it is written from the end
            int pos = idx + count;
            for (Box o = tree.first; o != null; o = o.prev) buf[--pos] = o.direction;
            // After the loop pos is back at the start, so this moves past the count bytes. With
            // idx 5 and count 3, bytes 7, 6 and 5 are filled and 8 is returned.
            idx = pos + count;
        } else {
            int found = 0;
            // Scans slots until count non-null entries have been written, so the group must hold
            // at least count entries.
            for (int gIdx = 0; found < count; gIdx++) {
                Box o = tree.get(gIdx);
                if (o != null) {
                    buf[idx++] = o.direction;
                    // Only entries for which hasFlags holds get a second byte.
                    if (hasFlags(o)) buf[idx++] = o.flags;
                    found++;
                }
            }
        }
        return idx;
    }

    private static int readTree(byte buf[], int idx, CellGroup tree) {
        int count = buf[idx++];
        // Each stored byte is an index into enemies.
        for (int i = 0; i < count; i++) tree.add(enemies[buf[idx++]], 0);
        return idx;
    }


    private static void saveRecord(String name, byte data[])
            throws Exception {
        RecordStore r;
        // The store keeps a single record with id 1. The first save adds it and later saves
        // overwrite it.
        if ((r = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
            r.addRecord(data, 0, data.length);
        } else {
            r.setRecord(1, data, 0, data.length);
        }
        r.closeRecordStore();
    }

    private static byte[] loadRecord(String name)
            throws Exception {
        RecordStore r;
        // Opened without create, so a missing store throws to the caller.
        byte data[] = (r = RecordStore.openRecordStore(name, false)).getRecord(1);
        r.closeRecordStore();
        return data;
    }


    private static void setMenuItems(int limit, int op) {
        // -1 leaves a label unchanged, while 0 hides it because drawMenuItems skips zero values.
        if (limit != -1) bossTimer = limit;
        if (op != -1) pendingBet = op;
    }

    private static void drawMenuItems(Graphics gx) {
        if (bossTimer != 0) largeFont.drawString(gx, getString(bossTimer), 2, 116, 36, 2);
        if (pendingBet != 0) {
            // This value is drawn as an image frame, not as text.
            if (pendingBet == 5006) {
                activeScreen.drawFrame(gx, 6, 126, 116, 0, 0, 0);
            } else {
                int s = 2;
                // unavailable right-hand actions are drawn greyed out
                if ((pendingBet == 5005 && !hasRating(cellCol, cellRow)) || (pendingBet == 5008 && (unlockedBits & 1 << cursorX2) == 0) || (pendingBet == 5009 && (bonusPending & 1 << cursorX2) != 0) || (pendingBet == 5011 && (unlockMask & 1 << cellCol) == 0))
                    s = 1;
                largeFont.drawString(gx, getString(pendingBet), 126, 116, 40, s);
            }
        }
    }

    private static void pushState() {
        // Pushes two values per dialog, so the ten slots allow five nested dialogs.
        enemyHealth[lastRoll++] = pendingBet;
        enemyHealth[lastRoll++] = bossTimer;
    }

    private static void popState2() {
        // Arguments are evaluated left to right, so the first pop returns bossTimer and the second
        // returns pendingBet, mirroring pushState.
        setMenuItems(enemyHealth[--lastRoll], enemyHealth[--lastRoll]);
    }


    private static void openDialog(String s, int x, int y, int w, int h, int flags, byte ch, int just) {
        hasSelection = false;
        int px = x;
        int py = y;
        int pw = w;
        // these screens always show the dialog full width over the picture background
        if (phase2 == 2 || (peekPreviousState() == 2 && phase2 == 5)) {
            // Clears bit 8 so the dialog still grows in, and sets bit 64 for the picture
            // background.
            flags = (flags & ~8) | 64;
            px = 0;
            py = 18;
            pw = 128;
            h = 85;
        }
        // A negative x centres the dialog on the 128-wide screen. A width of 116 gives x 6.
        dialogX = px >= 0 ? px : 64 - (pw >> 1);
        activeSlot = py;
        dialogWidth = pw;
        dialogFlags = flags;
        choice = ch;
        hudY = 0;
        totalLines = 0;
        // Bit 2 of keyFlags requests a full redraw, and paintDialog clears it afterwards.
        keyFlags |= 2;
        // leave room for the portrait on the left while laying out the text
        if (logoImage != null) {
            dialogX += 42;
            dialogWidth -= 42;
        }
        activeFont = (logoImage != null || (dialogFlags & 16) != 0) ? GameCanvas.largeFont : smallFont;
        boolean bot = (flags & 2) != 0;
        // Bit 8 skips the grow-in frames by starting fully open.
        difficulty2 = (flags & 8) != 0 ? (byte) 0 : (byte) 4;
        if (s != null) {
            dialogText = activeFont.wrapText(s, dialogWidth - 4);
            activeFont.measureText(dialogText, -1, -1);
            totalLines = Sprite.lineCount;
            int textArea;
            if (h > 0) {
                dialogHeight = h > 20 ? h : 20;
                // A button row (bit 2) takes 19 pixels, and 18 more go to margins.
                int col = bot ? h - 19 : h;
                textArea = col - 18;
                linesPerPage = textArea / activeFont.lineHeight;
            } else {
                int txh = Sprite.textHeight;
                textArea = txh;
                // Auto height: with text 30 high and buttons this is 9 + 30 + 19 = 58. The given y
                // is then treated as the centre, so y 58 puts the top at 29.
                dialogHeight = 9 + txh + (bot ? 19 : 0);
                if (dialogHeight < 20) {
                    dialogHeight = 20;
                }
                linesPerPage = totalLines;
                int i = activeSlot - (dialogHeight >> 1);
                activeSlot = i;
            }
            // 16, 4, 8 and 1 are the Graphics TOP, LEFT, RIGHT and HCENTER anchors. When several
            // bits are set, centre wins because it is applied last.
            hudHeight = 16;
            if ((just & 4) != 0) {
                hudHeight |= 4;
                bonusTimer = dialogX + 4;
            }
            if ((just & 8) != 0) {
                hudHeight |= 8;
                bonusTimer = dialogX + dialogWidth - 4;
            }
            if ((just & 1) != 0) {
                hudHeight |= 1;
                bonusTimer = dialogX + dialogWidth / 2;
            }
            int tly;
            int pos;
            // Vertical centring applies only when all the text fits on one page.
            if ((just & 2) != 0 && totalLines <= linesPerPage) {
                tly = activeSlot + (textArea - Sprite.textHeight) / 2;
                pos = 4;
            } else {
                tly = activeSlot;
                pos = 9;
            }
            comboTimer = tly + pos;
            arrowX = dialogX + (dialogWidth >> 1);
            arrowUpY = comboTimer - 1;
            arrowDownY = comboTimer + linesPerPage * activeFont.lineHeight + 1;
            cursorA.setPosition(arrowX, arrowUpY);
            bottomWidget.setPosition(arrowX, arrowDownY);
            arrowX -= 5;
            arrowUpY -= 10;
            // Saves the current soft key labels so closing the dialog can restore them.
            if ((dialogFlags & 3) != 0) {
                pushState();
                int mi = (dialogFlags & 2) != 0 ? 5004 : 5012;
                setMenuItems(0, mi);
            }
        } else {
            dialogHeight = h;
            dialogText = null;
        }
        // The button row's baseline sits 10 pixels above the dialog bottom.
        hudX = activeSlot + dialogHeight - 9 - 5 + 4;
        if ((flags & 2) != 0) {
            leftIconX = dialogX + dialogWidth / 2 - 15;
            mapBottom = dialogX + dialogWidth / 2 + 15;
        }
        if (logoImage != null) {
            // Undoes the 42-pixel shift made for text layout, so the panel again covers the
            // portrait.
            dialogX = dialogX - 42;
            dialogWidth = dialogWidth + 42;
            delayTimer = dialogX + 2;
            loadProgress = activeSlot + 9;
        }
        dialogClosed = false;
    }


    private static void setBackground(Image im) {
        logoImage = im;
    }




    /**
     * Returns true only when a dialog with soft keys is closed.
     */
    private static boolean handleInput() {
        // the dialog first grows in over a few frames
        if (difficulty2 < 4) {
            difficulty2 = (byte) (difficulty2 + 1);
            keyFlags |= 2;
        } else if (dialogText != null) {
            if (!hasSelection) {
                if (isKeyNewlyPressed(0x20004) && hudY > 0) {
                    // Scrolls by whole pages, and the bounds checks keep hudY between 0 and the
                    // last page.
                    hudY -= linesPerPage;
                } else if (isKeyNewlyPressed(0x100100) && hudY + linesPerPage < totalLines) {
                    hudY += linesPerPage;
                }
            }
            if (isKeyNewlyPressed(0x208020) && (dialogFlags & 3) != 0) {
                // Restores the labels pushed in openDialog before the dialog is marked closed.
                popState2();
                dialogClosed = true;
                setBackground((Image) null);
                return true;
            }
            if ((dialogFlags & 2) != 0) {
                if (isKeyNewlyPressed(0x40010)) {
                    choice = 0;
                }
                if (isKeyNewlyPressed(0x80040)) {
                    choice = 1;
                }
            }
            if (isKeyNewlyPressed(0x1E0154)) keyFlags |= 2;
            if (hudY > 0 || hudY + linesPerPage < totalLines) {
                cursorA.update();
                bottomWidget.update();
            }
        }
        return false;
    }

    private static void paintDialog(Graphics g) {
        if (difficulty2 > 0 && difficulty2 < 4) {
            // Grow-in frames scale the panel by a quarter per step. A width of 116 at step 2 is
            // drawn 58 wide and centred.
            int pw = difficulty2 * dialogWidth / 4;
            int ph = difficulty2 * dialogHeight / 4;
            drawPanel(g, dialogX + (dialogWidth - pw >> 1), activeSlot + (dialogHeight - ph >> 1), pw, ph);
            drawMenuItems(g);
        }
        if (difficulty2 >= 4) {
            if ((2 & keyFlags) == 2) {
                drawPanel(g, dialogX, activeSlot, dialogWidth, dialogHeight);
                if (logoImage != null) {
                    g.setClip(delayTimer, loadProgress, 42, 55);
                    g.drawImage(logoImage, delayTimer - (logoImage.getWidth() - 42 >> 1), loadProgress, 0);
                    g.setClip(0, 0, 128, 116);
                }
                if (dialogText != null) {
                    // Clipping to the page height hides lines scrolled above or below the page.
                    g.setClip(dialogX, comboTimer, dialogWidth, linesPerPage * activeFont.lineHeight);
                    activeFont.drawText(g, dialogText, bonusTimer, comboTimer - hudY * activeFont.lineHeight, hudHeight);
                    g.setClip(0, 0, 128, 116);
                }
                if ((dialogFlags & 2) != 0) {
                    int i = 0;
                    int coff = 0;
                    smallFont.drawString(g, getString(5013), leftIconX, hudX, 3, choice == 0 ? 2 : 0);
                    if (choice == 0) {
                        i = leftIconX;
                        coff = Sprite.iconWidth;
                    }
                    smallFont.drawString(g, getString(5014), mapBottom, hudX, 3, choice == 1 ? 2 : 0);
                    if (choice == 1) {
                        i = mapBottom;
                        coff = Sprite.iconWidth;
                    }
                    // Markers on either side of the chosen label, spaced by Sprite.iconWidth.
                    activeScreen.drawFrame(g, 16, i - (coff >> 1), hudX - 1, 0, 0, 0);
                    activeScreen.drawFrame(g, 17, i + (coff >> 1), hudX - 1, 0, 0, 0);
                }
                drawMenuItems(g);
                // Clears bit 2 so the full panel is redrawn only when requested.
                keyFlags &= -3;
            }
            if (!hasSelection) {
                if (hudY > 0) {
                    drawPanel(g, arrowX, arrowUpY + 2, 10, 10);
                    cursorA.paint(g);
                }
                if (hudY + linesPerPage < totalLines) {
                    drawPanel(g, arrowX, arrowDownY - 1, 10, 10);
                    bottomWidget.paint(g);
                }
            }
        }
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        // The clip limits each fill to the requested rectangle, even though the fill covers the
        // whole dialog.
        if ((dialogFlags & 64) != 0) {
            g.drawImage(backgroundImage, 0, 0, 0);
        } else if ((dialogFlags & 32) != 0) {
            g.setColor(66608);
            g.fillRect(dialogX, activeSlot, dialogWidth, dialogHeight);
        } else {
            fillHeader(g, 116);
            // The outline is drawn only once the dialog is fully grown.
            if (difficulty2 >= 4) {
                drawOutline(g, dialogX, activeSlot, dialogWidth, dialogHeight);
            }
        }
        g.setClip(0, 0, 128, 116);
    }

    private static void drawOutline(Graphics g, int x, int y, int w, int h) {
        g.setColor(19967);
        g.drawRect(x, y, w - 1, h - 1);
    }

    private static void loadSounds() {
        // 13 midi tunes from resource 17 on, then wav clips from resource 75 on
        for (int i = 0; i < 19; i++) {
            int rIdx = i < 13 ? 17 + i : 75 + i - 13;
            soundStreams[i] = new ByteArrayInputStream(readResource(rIdx));
        }
    }


    private static void playSound(int idx) {
        startPlayback(idx, 0);
    }

    private static void startPlayback(int idx, int loopCount) {
        if (!musicEnabled || idx < 0) return;
        final int i;
        final boolean midi;
        final int loopCount2;
        // Converts a resource id back to its stream slot: 17 to 29 map to midi slots 0 to 12, and
        // 77 maps to wav slot 15.
        if (idx < 75) {
            i = idx - 17;
            midi = true;
        } else {
            i = 13 + idx - 75;
            midi = false;
        }
        loopCount2 = loopCount;
        (new Thread(new Runnable() {
            public final void run() {
                try {
                    // A wav clip is dropped while another clip is still playing.
                    if (!midi && GameCanvas.isPlaying()) return;
                    // The same wav clip reuses the existing player instead of rebuilding it.
                    if (!midi && i == getFrameCounter() && getPlayer() != null) {
                        if (loopCount2 != 0)
                            getPlayer().setLoopCount(loopCount2);
                        getPlayer().start();
                    } else {
                        stopPlayback();
                        // Rewinds the shared stream, since a previous player may have read it to
                        // the end.
                        getSoundStreams()[i].reset();
                        setPlayer(Manager.createPlayer(getSoundStreams()[i], midi ? "audio/midi" : "audio/x-wav"));
                        if (loopCount2 != 0)
                            getPlayer().setLoopCount(loopCount2);
                        getPlayer().start();
                        setFrameCounter(i);
                    }
                } catch (Exception e) {
                }
            }
        }
        )).start();
    }


    /**
     * The player is reset even if stop or close throws, and -1 marks that no clip is loaded.
     */
    static void stopPlayback() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
            }
        } catch (Exception e) {
        }
        musicPlayer = null;
        currentClip = -1;
    }

    static boolean isPlaying() {
        // 400 is Player.STARTED.
        return currentClip >= 0 && musicPlayer != null && musicPlayer.getState() == 400;
    }

    private static void releaseAll() {
        stopPlayback();
        soundStreams = null;
        musicPlayer = null;
    }


    private static void handleCommand(int command) {
        if (command == 2) {
            if (handleInput()) {
                // The first choice (0) enables sound.
                musicEnabled = (choice == 0);
                replaceState(2);
            }
        } else if (command == 3) {
            // A full clear happens only when all low eight bits of keyFlags are set.
            if ((0xFF & keyFlags) == 255) {
                screenGraphics2.setColor(0);
                screenGraphics2.fillRect(0, 0, 128, 116);
            }
            paintDialog(screenGraphics2);
        } else if (command == 0) {
            // Flags 10 mean buttons plus instant open, the default choice is 1, and 3 centres the
            // text both ways. The x of 6 with width 116 centres the dialog, and 58 is its vertical
            // centre because the height is automatic.
            openDialog(getString(5015), 6, 58, 116, -1, 10, (byte) 1, 3);
        }
    }
}
