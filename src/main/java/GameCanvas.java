/*
 * A single canvas with static state runs the whole game. A thread started by the constructor ticks
 * about every 66 ms: it drains queued key events into bit masks, calls the current screen's
 * handler with event 2 to update, and then repaints, which calls the handler again with event 3.
 * Screens are numbered states kept on a small stack; each is entered with event 0 and left with
 * event 1, and most move through sub-steps held in screenStep and an eight-slot step queue.
 * Graphics, sounds and per-language string tables are read on demand from packed resource files
 * indexed at start-up. The match screen plays a tile game: each tile has a high and a low value,
 * hands are dealt from a shuffled stock, and tiles are laid on arms around a centre tile, while
 * the map, menu, name-entry, bonus and ending screens manage career progress kept in three record
 * stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields and static methods, so the class acts as one shared
 * engine. The instance supplies only the Canvas callbacks (paint, key and show/hide notifications)
 * and the Runnable body that the constructor hands to a new thread.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    /**
     * Indexed by a player's seatPosition 0 to 3, with twelve ints per seat. Entries 0 and 1 place
     * the character sprite and its button animation and are where an opponent's tiles fly from; 2
     * and 3 place the score box; 4 and 5 centre the hand row and anchor speech bubbles; 6 to 9
     * place the two hand scroll arrows; 10 and 11 place the tile-count bar. That bar is drawn only
     * for players other than player 0, so seat 0's -1 entries there are never read.
     */
    static final int[][] seatLayout = new int[][] { { 64, 82, 10, 92, 64, 72, 26, 104, 102, 104, -1, -1 },
        { 0, 47, 10, 17, 18, 49, 12, 11, 12, 87, 5, 47 }, { 66, 0, 110, 1, 64, 32, 26, 12, 102, 12, 64, 9 },
        { 128, 52, 118, 77, 110, 49, 116, 11, 116, 87, 120, 49 } };
    /**
     * One row per gameMode 0 to 7. Column 0 picks how pickActivePlayer finds the first leader: 0
     * the highest double, 1 comparing tiles taken from the stock, other values hand totals. Column
     * 1 set to 1 enables crosswise doubles and the re-centring in step 8. Column 2 is the per-turn
     * draw limit in canDraw and, when 0, hides the stock display. A nonzero column 3 makes
     * canDraw(true) fail, which removes player 0's voluntary draw.
     */
    static final byte[][] modeRules = new byte[][] { { 0, 0, 127, 1 }, { 0, 0, 0, 1 }, { 1, 1, 127, 0 }, { 1, 1, 127, 0 }, { 1, 1, 127, 0 },
        { 0, 3, 1, 0 }, { 1, 0, 1, 1 }, { 2, 0, 0, 1 } };
    /**
     * Indexed by attitude 0 to 2 (characterTrait offset 0) and read only in step 6 when an
     * opponent has just emptied its hand or the next seat holds no tiles. A plain animation then
     * also needs randomRange(0, 100) to reach this value and the open ends not to all match, so
     * attitude 2 needs a roll of at least 90.
     */
    static final int[] lastTileForcefulChance = new int[] { 70, 80, 90 };
    /**
     * Also indexed by attitude, and applied after the test above. A roll below this value forces
     * animation 2 regardless, so attitude 0 plays forcefully on rolls 0 to 4 of the 101 possible
     * values and attitude 2 on rolls 0 to 19.
     */
    static final int[] forcefulChance = new int[] { 5, 10, 20 };
    /**
     * Eighteen pairs of (first string id, count), indexed by (chatStyle * 6 + kind) * 2 with
     * chatStyle 0 to 2 and bubble kind 0 to 5. showBubble picks a random id from start to start +
     * count - 1. For chatStyle 1 and kind 2 the index is 16, which gives ids 4048 to 4053.
     */
    private static final int[] bubbleRanges = new int[] { 4002, 6, 4008, 7, 4015, 7, 4022, 8, 4030, 6, 4036, 7, 4043, 5, 4048, 6, 4054, 9,
        4063, 7, 4070, 6, 4076, 5, 4081, 4, 4085, 6, 4091, 8, 4099, 9, 4108, 4, 4112, 7 };
    /**
     * Sixteen characters of three entries each, read through characterTrait. Offset 0 is the
     * attitude used for bubble styles and animation chances, offset 1 the resource index passed to
     * loadSprite for the character, and offset 2 the palette its images are built in.
     */
    private static final int[] characterTraits = new int[] { 0, 4, 0, 1, 5, 0, 1, 6, 0, 2, 4, 0, 0, 7, 0, 0, 7, 0, 2, 4, 0, 0, 5, 0, 2, 6, 0, 1,
        6, 0, 0, 7, 0, 1, 7, 0, 2, 4, 0, 1, 5, 0, 1, 7, 0, 2, 6, 0 };
    /**
     * Cash needed to open each of the seven planets. planetStat kind 0 returns it and canUnlock
     * checks it against bankTotal; the map cheat also sets bankTotal to it.
     */
    static final int[] planetUnlockCash = new int[] { 0, 500, 1000, 3000, 12000, 60000, 230000 };
    /**
     * Per-planet level cost, read through planetStat kind 5. priceOf doubles it for two-player
     * levels, recordLevelResult deducts it, and a won match pays it times playerCount, split among
     * tied winners.
     */
    static final int[] entryFees = new int[] { 50, 150, 450, 1350, 4050, 12150, 36450 };
    /**
     * Per-planet value read through planetStat kind 6. collectIncome pays starPercent of it once,
     * when the planet is complete, so planet 2 at 60 percent pays 4500.
     */
    static final int[] completionBonuses = new int[] { 2500, 5000, 7500, 30000, 100000, 200000, 500000 };
    /**
     * Four entries per planet, read by planetStat kinds 1 to 4: the planet the map cursor moves to
     * for each of the masks 262160, 524352, 131076 and 1048832 in map step 7. Planet 1's row
     * starts at index 4 with 2, 0, 4, 4, so the 524352 mask moves from planet 1 to planet 0.
     */
    static final byte[] planetNeighbours = new byte[] { 6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 4, 5, 5, 4, 2, 6, 6, 2, 3, 3, 3, 6, 0, 5, 4, 0, 0 };
    /**
     * Nine columns per level, as read by levelStat. They are 0 gameMode, 1 maxPip, 2 armCount, 3
     * targetScore divided by 10, 4 player count (5 meaning four players in teams), 5 handSize, and
     * 6 to 8 the opponent character indices, which also choose opponent portraits. Loading screen
     * 5 skips the portrait for a negative index.
     */
    static final byte[] levelTable = new byte[] { 1, 6, 2, 2, 4, 5, 0, 1, 2, 0, 6, 2, 2, 4, 5, 1, 4, 0, 3, 6, 2, 5, 4, 5, 0, 1, 2, 0, 9, 4,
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
    /**
     * Maps message numbers 0 to 49 to string ids; the same number is the bit in shownMessages that
     * marks the message as seen. Numbers 0 to 3 are the map tutorials, 34 + gameMode the start
     * hint and 42 + gameMode the lead message. A -1 entry has no text, and showOneTimeHint then
     * shows nothing and leaves the bit clear.
     */
    private static final int[] messageIds = new int[] { 7030, 7031, 7032, 7033, 7028, 7026, 7027, 7022, 7029, 7025, 7009, 7009, 7010, 7010,
        7011, 7012, 7013, 7014, 7015, -1, 7015, 7015, 7015, 7016, 7016, -1, 7024, 7023, 7024, 7024, 7024, 7024,
        7024, 7023, 7017, 7017, -1, -1, -1, 7017, 7018, -1, 7019, 7019, 7020, 7020, 7020, 7019, 7020, 7021 };
    /**
     * Coins that bonus items 0 to 4 add to bankTotal on the bonus screen. Once the item's bit in
     * collectedBonuses is set, it cannot be collected again. The same index selects the item's
     * image, 53 + index.
     */
    static final int[] rewardTable = new int[] { 500, 700, 1000, 20000, 300000 };
    // stack of screen states, stateStackIndex points at the top entry
    static int[] stateStack = new int[10];
    /**
     * -1 means the stack is empty. pushState pre-increments, so the first pushed state lands in
     * slot 0 and at most 10 states fit.
     */
    static int stateStackIndex = -1;
    /**
     * Equals stateStack[stateStackIndex] while the stack is non-empty; run() and paint() dispatch
     * updates and paints to it.
     */
    static int currentState = 0;
    /**
     * Repaint requests read by the paint handlers: bit 0 for lists, bit 1 for the dialog, bit 2
     * for the hand rows on the round result, 0x200 for the full match scene, and all eight low
     * bits together for a full clear. paint() resets it to 0 after each frame, so a flag set
     * during an update affects exactly the next paint.
     */
    static int dirtyFlags = 0;
    // ring buffer of 8 pending sub-states: stepQueueWrite is the write index, stepQueueRead the
    // read index
    static int stepQueueWrite;
    static int stepQueueRead;
    /**
     * Allocated by the first setStep call, so a screen must call setStep or restartStep before any
     * queueStep or advanceStep.
     */
    static byte[] stepQueue;
    /**
     * The step the current screen is running. applyStepChange copies pendingStep into it at the
     * start of an update.
     */
    static byte screenStep;
    /**
     * The step most recently set or dequeued, waiting for applyStepChange to make it current.
     */
    static byte pendingStep;
    static int resourceCount;
    /**
     * Two ints per resource: its size in bytes at 2i and a running offset at 2i + 1. readResource
     * subtracts packStarts from the offset to get the position inside the pack file.
     */
    static int[] resourceTable;
    /**
     * Pack file number of each resource; resource i is read from the file named "/" followed by
     * this number.
     */
    static byte[] resourcePacks;
    /**
     * Running offset of the first resource in each pack. A resource's offset minus its pack's
     * start is the number of bytes to skip in that pack file.
     */
    static int[] packStarts;
    static int stringTableCount;
    /**
     * One lazily filled array per string category; getString loads a category the first time one
     * of its ids is requested.
     */
    static String[][] stringTables;
    /**
     * Stream field shared by loadResourceIndex and readResource; on success each closes it and
     * sets it to null before returning.
     */
    static DataInputStream resourceInput;
    /**
     * Selects the string set: getString adds language * 8000 to every id, so each language
     * occupies eight categories.
     */
    static int language;
    /**
     * The held-key mask from the previous update, used to detect keys that went down this tick.
     */
    static int prevHeldKeys;
    /**
     * Bit mask of the keys down after the last drain of keyEvents, one bit per key as given by
     * keyCodeToBit.
     */
    static int heldKeys;
    // ring buffer of 16 key events: keyEventRead is the read index, keyEventWrite the write index
    static int keyEventRead;
    static int keyEventWrite;
    /**
     * Sixteen slots whose indices wrap with & 0xf. One slot always stays empty, so a full buffer
     * can be told apart from an empty one.
     */
    static int[] keyEvents = new int[16];
    /**
     * Keys pressed and released within one drain. The query helpers treat them as both held and
     * newly pressed for that tick.
     */
    static int tappedKeys;
    /**
     * Raw code of the last key press, kept for multi-tap text entry and double-tap detection.
     * handleNameEntry clears it every tick.
     */
    static int pressedKeyCode;
    /**
     * Created on first use by randomRange.
     */
    static Random random;
    static Sprite uiSprite;
    static Button scrollUpArrow;
    static Button scrollDownArrow;
    static Button pageLeftArrow;
    static Button pageRightArrow;
    /**
     * Label text per list row; these arrays limit a list to 10 rows.
     */
    static String[] labels = new String[10];
    /**
     * Item id per list row. A negative id marks a disabled row, whose label was still looked up by
     * the absolute value.
     */
    static int[] itemIds = new int[10];
    /**
     * Key masks that move the selection forward and back; openList chooses them from the layout.
     */
    static int listNextKeys;
    static int listPrevKeys;
    static int listX;
    static int listTopY;
    /**
     * Anchor passed to drawText for each row. With 20 the rows are left-aligned and get one arrow;
     * with 17 they are centred with arrows on both sides.
     */
    static int listAnchor;
    static int listSize;
    static int selectedIndex;
    static int currentItemId;
    /**
     * Index of the top visible row; only rows firstVisibleItem to firstVisibleItem + listRows - 1
     * are drawn.
     */
    static int firstVisibleItem;
    static int listRows;
    /**
     * Layout 1 is the horizontal row of five level cells on the map, drawn with drawCell; other
     * values draw vertical text rows.
     */
    static byte listLayout;
    static int listArrowLeftX;
    static int listArrowRightX;
    static int listArrowY;
    static Button listArrow;
    static Sprite listFont;
    /**
     * Set when cheat row 0 is completed; rows 1 to 10 are not tracked before that.
     */
    private static boolean cheatsEnabled = false;
    /**
     * While set, speech bubbles walk through every bubble string in order and each stays until
     * confirm is pressed.
     */
    private static boolean browsingBubbles = false;
    /**
     * Next bubble string shown while browsing, wrapping from 4118 back to 4000.
     */
    private static int nextBubbleId;
    /**
     * Each row is a sequence of key bits that must be newly pressed in order. Row 0 enables the
     * other rows, and rows 1 to 10 trigger the matching actions in checkCheatCodes.
     */
    private static final int[][] cheatCodes = new int[][] { { 128, 8, 512, 2, 2 }, { 2048, 1, 2 }, { 2048, 1, 4 }, { 2048, 1, 8 }, { 2048, 1, 16 },
        { 2048, 1, 32 }, { 2048, 1, 128 }, { 2048, 1, 256 }, { 2048, 1, 512 }, { 2048, 1, 1 }, { 2048, 1, 1024 } };
    /**
     * Position reached in each row's sequence. It returns to 0 on any new input that does not
     * match the row's next key.
     */
    private static int[] cheatProgress = new int[GameCanvas.cheatCodes.length];
    /**
     * Fixed 150-byte snapshot of the running match, written by packSaveData and stored by
     * flushSaveData. Null means there is no match to keep.
     */
    private static byte[] packedMatch;
    /**
     * Snapshot waiting to be restored; startRound consumes it and sets it to null.
     */
    private static byte[] loadBuffer;
    /**
     * Saved soft-key pairs, two entries per push, so at most five nested pushes fit.
     */
    private static int[] softKeyStack = new int[10];
    private static int softKeyDepth = 0;
    private static int leftSoftKey = 0;
    private static int rightSoftKey = 0;
    /**
     * Selected answer in a two-choice dialog: 0 for the label of string 5013, 1 for the label of
     * 5014.
     */
    private static byte choice;
    /**
     * Grow counter from 0 to 4. At 4 the dialog is fully open and updateDialog accepts its keys.
     */
    private static byte dialogGrowStep;
    private static String dialogText;
    /**
     * Dialog style bits: 1 closable, 2 closable with a two-choice row, 8 open at once without the
     * grow animation, 16 use uiFont, 32 flat colour fill, 64 picture background.
     */
    private static int dialogFlags;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    /**
     * Lines visible at once; the dialog scrolls by this many lines.
     */
    private static int linesPerPage;
    private static int yesLabelX;
    private static int noLabelX;
    private static int choiceRowY;
    /**
     * Index of the first visible text line.
     */
    private static int dialogTopLine;
    private static int totalLines;
    private static int dialogTextAnchor;
    private static int dialogTextX;
    private static int dialogTextY;
    private static int arrowX;
    private static int arrowUpY;
    private static int arrowDownY;
    /**
     * Font for the current dialog text: uiFont when there is a portrait or flag 16, otherwise
     * dialogFont.
     */
    private static Sprite activeFont;
    private static int dialogPortraitX;
    private static int dialogPortraitY;
    private static Image dialogPortrait;
    /**
     * False from openDialog until a closable dialog is confirmed; startRound and leaving a menu
     * set it back. The match's pause key works only while it is true.
     */
    private static boolean dialogClosed;
    /**
     * While set, updateDialog ignores the scroll keys and paintDialog hides the scroll arrows.
     * Loading screens set it while they load.
     */
    private static boolean dialogScrollLocked;
    /**
     * Answer to the start-up sound question; startPlayback returns at once while it is false.
     */
    private static boolean soundEnabled;
    /**
     * Nineteen clips held in memory, thirteen MIDI tunes followed by six WAV clips, filled by
     * loadSounds.
     */
    private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[19];
    /**
     * Index into soundStreams of the clip held by musicPlayer, or -1 when none has been created.
     */
    private static int currentClip;
    /**
     * The only Player; any new clip except a repeat of the same WAV replaces it.
     */
    private static Player musicPlayer;
    /**
     * Step count for each loading screen 0 to 6. It sizes the progress bar and decides when the
     * ready text appears.
     */
    private static final byte[] loadingStepCounts = new byte[] { 16, 10, 12, 4, 7, 6, 8 };
    /**
     * Which loading screen state 1 is running; the link screen sets it to -1.
     */
    private static int loadingScreen;
    /**
     * Current step of that loading screen, starting at -1.
     */
    private static int loadingStep;
    private static int loadingStepCount;
    /**
     * Shared status line: loading text, prompts, result summaries or page counters, depending on
     * the screen.
     */
    private static String statusText;
    /**
     * Body text shown by a loading dialog or a help page.
     */
    private static String bodyText;
    /**
     * False until the first map tip has been shown, so the first tip is always string 2003.
     */
    private static boolean tipShown = false;
    /**
     * Main-menu item ids. showMainMenuStep rewrites slot 0 to 8001 or 8002, and it can set the
     * slot at moreGamesItem to 0, which addItem skips.
     */
    static int[] menuItems = new int[] { 8002, 8017, 8004, 8008, 8009 };
    /**
     * Evaluates to 2, since there are five menu items.
     */
    private static final int moreGamesItem = GameCanvas.menuItems.length - 3;
    private static int moreGamesBadgeX;
    private static int moreGamesBadgeY;
    private static Image moreGamesBadge;
    /**
     * Stored in the settings flags. While set, the main menu blinks a badge beside item
     * moreGamesItem; entering the link screen clears it.
     */
    private static boolean moreGamesUnseen;
    /**
     * True once career progress exists. When it is false, saveProgress and flushSaveData delete
     * their record stores instead of writing them.
     */
    private static boolean dataLoaded;
    /**
     * 0 marks a career match: only then are snapshots saved, prizes paid and cash shown on the
     * map.
     */
    private static byte gameType;
    private static boolean hintsOn;
    /**
     * Shortens the waits between turns to 2 frames and stops all bubbles except kinds 6 and 7.
     */
    private static boolean fastPlay;
    private static boolean vibrationOn;
    /**
     * Sixty-four one-time message bits numbered as in messageIds; the shifts use 1L because
     * numbers go up to 49.
     */
    private static long shownMessages;
    /**
     * Title banner sprite drawn into backgroundImage; it is released when the main menu is left.
     */
    private static Sprite bannerSprite;
    /**
     * All 91 tiles, built once by loading step 10 and reset at each round instead of being
     * recreated.
     */
    private static Box[] tiles;
    /**
     * The first tile placed in the round, or null before anything has been played.
     */
    static Box centreTile;
    /**
     * The value each arm currently offers for matching, one per arm; startRound sets every entry
     * to -1.
     */
    static byte[] openEnds;
    /**
     * One group of placed tiles per arm.
     */
    static CellGroup[] arms;
    /**
     * Tiles not yet dealt or drawn. Dealing, drawing and the draw-to-lead comparison always work
     * from its head.
     */
    private static CellGroup stock;
    /**
     * Index 0 is the human player; the others are opponents whose choices come from Player2.
     */
    static Player2[] players;
    /**
     * players[playerIndex], updated whenever playerIndex changes.
     */
    private static Player2 activePlayer;
    private static byte playerIndex;
    /**
     * For each player, the first of the five tiles shown in the hand row; tiles before it are
     * scrolled out of view.
     */
    private static Box[] firstVisible;
    /**
     * Frame countdown for step 15.
     */
    private static int waitFrames;
    /**
     * First row in layoutPaths for arm 0; arm i uses row layoutBase + i.
     */
    private static int layoutBase;
    /**
     * Arm the selected tile goes to, or -1 for the centre.
     */
    private static int selectedSlot;
    /**
     * Button frame at which the played tile is released or a sound is cued.
     */
    private static int cueFrame;
    /**
     * One bit per seat whose button animation is running; those seats are painted through the
     * button instead of their static sprite.
     */
    private static int animatingSeats;
    /**
     * Vertical screen offset for the shake effect. It flips sign every update and shrinks by one
     * on the positive turns.
     */
    private static int shakeOffset;
    /**
     * Screen x of player 0's two hand sprites, also used as the ends of the hand row.
     */
    private static int leftHandX;
    private static int rightHandX;
    /**
     * Seats in a row that could neither play nor draw. When it reaches playerCount, the round ends
     * blocked.
     */
    private static byte passCount;
    /**
     * Draws the current seat has made this turn, compared with modeRules column 2.
     */
    private static byte drawCount;
    /**
     * Reveal counter shared by step 14 (revealing a rebuilt arm) and step 18 (filling the icon
     * grid).
     */
    private static byte revealCount;
    /**
     * Layout choice kept in the snapshot so that a restored match uses the same paths.
     */
    private static byte layoutVariant;
    /**
     * Seat that won the last round, or -1 before any round has ended; -1 also makes the opening
     * rule in modeRules column 0 apply.
     */
    private static byte roundWinner;
    /**
     * Consecutive invalid picks by player 0. The third one opens the offer to turn hints back on.
     */
    private static byte failCount;
    /**
     * Arm that recentreLayout filled with the old line, revealed tile by tile in step 14.
     */
    private static byte rebuiltArm;
    /**
     * An arm's open-end value from before player 0's last play, put back if step 4 cancels the
     * play.
     */
    private static byte savedOpenEnd;
    /**
     * x, y and flags of the next placement, filled by computeSlot. Flag bit 0 gives the tile's
     * orientation and bit 1 the arm's direction.
     */
    private static int[] placementSpot;
    /**
     * Scores shown on screen; step 12 moves them one point per frame toward the real ones.
     */
    private static int[] shownScores;
    /**
     * Seat numbers sorted by rank in endRound.
     */
    private static int[] seatsByRank;
    /**
     * Per arm: placement x, y, flags and the highlight animation index, filled by placeArmMarker.
     */
    private static int[][] armSpots;
    /**
     * Tile under player 0's cursor, or the tile chosen to play.
     */
    private static Box selectedTile;
    /**
     * Tile the hand cursor returns to at the start of player 0's turn.
     */
    private static Box focusPiece;
    /**
     * Set by endRound and cleared by startRound; it stops step 12 from ending the same round
     * twice.
     */
    private static boolean roundEnded;
    /**
     * True after the previous seat passed, or drew once in mode 6. It widens targetMask and
     * changes hint 10 in mode 6.
     */
    private static boolean previousSeatPassed;
    /**
     * Four players in two teams: seats 0 and 2 against seats 1 and 3.
     */
    static boolean teamPlay;
    private static String bubbleText;
    private static int bubbleX;
    private static int bubbleY;
    private static int bubbleWidth;
    private static int bubbleHeight;
    /**
     * Bubble size in quarters, 0 to 4.
     */
    private static int bubbleScale;
    /**
     * Frames the bubble stays fully open, set to the text length plus 15.
     */
    private static int bubbleTimer;
    /**
     * Seat whose bubble is showing; set to -1 when step 13 is left.
     */
    private static byte speakerIndex;
    /**
     * Frames until the next idle animation attempt; it stays 0 while an idle animation runs.
     */
    private static int idleCooldown;
    /**
     * Seat running an idle animation, or -1.
     */
    private static byte idleSeat;
    /**
     * Match settings copied from levelTable by loadStageConfig.
     */
    static byte gameMode;
    static byte maxPip;
    static byte armCount;
    static byte playerCount;
    static byte handSize;
    static byte opponent1Character;
    static byte opponent2Character;
    static byte opponent3Character;
    /**
     * Points a player or team must reach to end the match.
     */
    static int targetScore;
    private static int cursorPosX;
    private static int cursorPosY;
    private static int targetPosX;
    private static int targetPosY;
    private static Box movingTile;
    private static int boardLeft;
    private static int boardRight;
    private static int boardTop;
    private static int boardBottom;
    private static int panX;
    private static int panY;
    private static int panTargetX;
    private static int panTargetY;
    private static Image boardImage;
    private static Image hostPortrait;
    private static Sprite tileSprite;
    private static Sprite hudSprite;
    private static Sprite layoutPaths;
    private static Sprite badgeSprite;
    private static Sprite[] characterSprites;
    private static Button[] characterAnims;
    private static Button arrowCursor;
    private static Button highlightCursor;
    private static Button[] markers;
    private static Button scrollBackArrow;
    private static Button scrollForwardArrow;
    static Image backgroundImage;
    static Graphics offscreenGraphics;
    private static int blinkTimer;
    private static int tileScreenY;
    static final int[] pauseMenuIds = new int[] { 8005, 8019, 8007, 8006, 8008, 8010, 8009 };
    static final int[] optionIds = new int[] { 8011, 8013, 8014, 8018, 8015, 8010, 8016 };
    /**
     * optionIds has 7 entries, so this is 4, and optionHelpIndex and optionAboutIndex follow as 5
     * and 6.
     */
    private static final int optionResetIndex = GameCanvas.optionIds.length - 3;
    private static final int optionHelpIndex = GameCanvas.optionResetIndex + 1;
    private static final int optionAboutIndex = GameCanvas.optionHelpIndex + 1;
    private static byte currentMenu;
    private static int listTitleY;
    private static String menuText;
    private static boolean showLockHint = false;
    private static byte[][] levelStates = new byte[7][5];
    private static byte unlockMask;
    private static byte incomePaidMask;
    private static byte savedPlanet;
    private static byte savedLevel;
    private static int bankTotal;
    private static int totalScore;
    private static byte selectedLevel;
    private static byte selectedPlanet;
    private static int mapCursorX;
    private static int mapCursorY;
    private static int mapTargetX;
    private static int mapTargetY;
    private static int headerTitleId;
    private static byte pendingBonus;
    private static boolean skipToList;
    private static String planetLabel;
    private static String cashScoreText;
    private static String lockHintText;
    private static String planetStatusText;
    private static Sprite planetSprite;
    private static Sprite mapSprite;
    private static Sprite levelCellSprite;
    private static Button planetSelectMarker;
    private static Button mapCornerAnim;
    private static Button levelModeAnim;
    private static byte helpPage;
    private static boolean helpFromMatch;
    private static final int[][] modeRuleIds = new int[][] { { 6000, 6001, 6019, 6017, 6002, 6006, 6007, 6003, 6004 }, { 6000, 6001, 6008, 6017, 6002, 6006, 6007, 6003, 6004 }, { 6016, 6017, 6018, 6019, 6002, 6020, 6007, 6003, 6004 },
        { 6016, 6017, 6018, 6019, 6002, 6020, 6007, 6003, 6004 }, { 6016, 6017, 6021, 6019, 6002, 6006, 6007, 6003, 6004 }, { 6000, 6022, 6023, 6024, 6002, 6006, 6007, 6003, 6004 }, { 6009, 6010, 6011, 6012, 6013, 6003, 6005 },
        { 6014, 6015, 6017, 6002, 6007, 6003, 6005 } };
    private static final char[][] keyChars = new char[][] { { '0' }, { '-', '.', '@', '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' },
        { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
    static String playerName;
    private static String playerTeam;
    private static byte playerAttitude;
    private static byte playerColour;
    private static byte playerBadge;
    private static int playerSkill;
    private static byte entryField;
    private static byte draftAttitude;
    private static byte draftColour;
    private static byte draftBadge;
    private static int draftSkill;
    private static StringBuffer nameBuffer;
    private static StringBuffer teamBuffer;
    private static int repeatKeyCode;
    private static int keyRepeat;
    private static int repeatTimer;
    private static Button sliderLeftArrow;
    private static Button sliderRightArrow;
    private static int previewY;
    private static int bannerY;
    private static int bannerBottom;
    private static int opponentPage;
    private static Image[] opponentPortraits;
    private static byte endingPage;
    private static final int[] bonusItemIds = new int[] { 8032, 8033, 8034, 8035, 8036 };
    private static byte unlockedBonuses;
    private static byte collectedBonuses;
    private static int itemY;
    private static int detailY;
    private static int displayedCoins;
    private static Image itemIcon;
    private static Image bannerImage;
    private static int aboutPage;
    private static String aboutText;
    static GloftDOFE gameMidlet;
    static GameCanvas instance;
    static String versionString;
    static boolean paused;
    static boolean quitRequested;
    static boolean justShown = false;
    static long startTime;
    static long lastFrameTime;
    static Graphics screenGraphics;
    static int tickCount;
    private static Sprite dialogFont;
    private static Sprite uiFont;
    private static Sprite menuFont;

    private static void pushState(int state)
    {
        pushSoftKeys();
        stateStack[++stateStackIndex] = state;
        currentState = state;
        dispatchState(currentState, 0);
        dirtyFlags |= 0xff;
        System.gc();
    }

    private static void popState()
    {
        dispatchState(currentState, 1);
        currentState = stateStack[--stateStackIndex];
        popSoftKeys();
        dirtyFlags |= 0xff;
        System.gc();
    }

    private static void replaceState(int state)
    {
        dispatchState(currentState, 1);
        stopPlayback();
        setSoftKeys(0, 0);
        stateStack[stateStackIndex] = currentState = state;
        dispatchState(currentState, 0);
        dirtyFlags |= 0xff;
        System.gc();
    }

    private static void resetStateStack(int state)
    {
        while (stateStackIndex >= 0)
        {
            dispatchState(stateStack[stateStackIndex], 1);
            stateStackIndex--;
        }
        stateStack[stateStackIndex = 0] = currentState = state;
        dispatchState(currentState, 0);
        System.gc();
    }

    private static int peekPreviousState()
    {
        if (stateStackIndex <= 0)
        {
            return -1;
        }
        return stateStack[stateStackIndex - 1];
    }

    private static void queueStep(byte step)
    {
        // Both queueStep and advanceStep advance their index before touching the slot, so the slot
        // queueStep writes is the next one advanceStep reads.
        stepQueueWrite++;
        if (stepQueueWrite >= 8)
        {
            stepQueueWrite = 0;
        }
        stepQueue[stepQueueWrite] = step;
    }

    private static void advanceStep()
    {
        stepQueueRead++;
        if (stepQueueRead >= 8)
        {
            stepQueueRead = 0;
        }
        pendingStep = stepQueue[stepQueueRead];
    }

    private static void setStep(byte step)
    {
        if (stepQueue == null)
        {
            stepQueue = new byte[8];
        }
        // After a reset, slot 0 holds step and both indices point at it, so pendingStep starts
        // as step.
        stepQueueRead = 0;
        stepQueueWrite = 0;
        stepQueue[stepQueueRead] = step;
        pendingStep = step;
    }

    private static void restartStep(byte step)
    {
        setStep(step);
        // -1 differs from any step other than -1, so the first applyStepChange always treats
        // the state as changed.
        screenStep = -1;
    }

    private static void applyStepChange()
    {
        if (pendingStep != screenStep)
        {
            if (currentState == 4)
            {
                dirtyFlags |= 512;
                if (pendingStep == 9)
                {
                    // Sets the bit for the current player in animatingSeats.
                    animatingSeats |= 1 << playerIndex;
                }
                if (pendingStep == 17)
                {
                    // Sound 29 plays when roundWinner is 0, or when it is 2 with teamPlay set;
                    // otherwise sound 26 plays.
                    playSound((roundWinner == 0) || ((teamPlay) && (roundWinner == 2)) ? 29 : 26);
                }
                if (pendingStep == 4)
                {
                    setSoftKeys(5001, -1);
                }
                // Tested before screenStep is updated, so this checks the value being left rather
                // than the new one.
                if (screenStep == 13)
                {
                    speakerIndex = -1;
                }
            }
            screenStep = pendingStep;
            dirtyFlags |= 255;
        }
    }

    private static void dispatchState(int state, int event)
    {
        switch (state)
        {
            case 0:
                handleLogoScreen(event);
                return;
            case 1:
                handleLoadingScreen(event);
                return;
            case 2:
                handleMainMenu(event);
                return;
            case 3:
                handleSoundQuestion(event);
                return;
            case 4:
                handleMatch(event);
                return;
            case 5:
                handleMenuScreen(event);
                return;
            case 6:
                handleMapScreen(event);
                return;
            case 7:
                handleHelpScreen(event);
                return;
            case 8:
                handleNameEntry(event);
                return;
            case 9:
                handleOpponentScreen(event);
                return;
            case 10:
                handleAboutScreen(event);
                return;
            case 11:
                handleEndingScreen(event);
                return;
            case 12:
                handleBonusScreen(event);
                return;
            case 13:
                handleLinkScreen(event);
                return;
        }
    }

    private static void loadResourceIndex()
    {
        try
        {
            int n = 0;
            resourceInput = new DataInputStream("".getClass().getResourceAsStream("/0"));
            int offset = resourceInput.readInt() + 4;
            resourceCount = resourceInput.readUnsignedShort();
            stringTableCount = resourceInput.readUnsignedByte();
            resourceTable = new int[resourceCount << 1];
            resourcePacks = new byte[resourceCount];
            stringTables = new String[stringTableCount][];
            int maxPack = 0;
            for (; n < resourceCount; n++)
            {
                resourceInput.readUTF();
                int size = resourceInput.readUnsignedShort();
                int entryPack = resourceInput.read();
                resourceTable[(n << 1) + 0] = size;
                resourceTable[(n << 1) + 1] = offset;
                resourcePacks[n] = (byte)entryPack;
                if (entryPack > maxPack)
                {
                    maxPack = entryPack;
                }
                offset += size;
            }
            packStarts = new int[maxPack + 2];
            int currentPack = 0;
            packStarts[0] = 0;
            for (n = 0; n < resourceCount; n++)
            {
                if (resourcePacks[n] != currentPack)
                {
                    currentPack++;
                    packStarts[currentPack] = resourceTable[(n << 1) + 1];
                }
            }
            resourceInput.close();
            resourceInput = null;
            language = 0;
            return;
        }
        catch (Exception exception) { }
    }

    private static byte[] readResource(int i)
    {
        int size = resourceTable[(i << 1) + 0];
        int offset = resourceTable[(i << 1) + 1];
        byte pack = resourcePacks[i];
        byte[] buf = new byte[size];
        try
        {
            resourceInput = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(pack).toString()));
            int skip;
            if ((skip = offset - packStarts[pack]) > 0)
            {
                resourceInput.skip(skip);
            }
            resourceInput.readFully(buf);
            resourceInput.close();
            resourceInput = null;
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
        byte[] data = readResource(i);
        return Image.createImage(data, 0, data.length);
    }

    public static String getString(int n)
    {
        // Each language shifts the lookup by 8 categories of 1000 ids. For example, n=4002
        // with language=1 gives k=12002, catIdx=11 and localIdx=2.
        int k = n + language * 8 * 1000;
        int catIdx = k / 1000 - 1;
        int localIdx = k % 1000;
        if ((catIdx < 0) || (catIdx >= stringTableCount))
        {
            return "";
        }
        // String tables load lazily on first use and stay cached in stringTables. Category c is
        // read from resource 67+c as a short count, then short-length-prefixed ISO-8859-1 byte
        // strings.
        if (stringTables[catIdx] == null)
        {
            try
            {
                DataInputStream dataInputStream = openResourceStream(1 + 66 + catIdx);
                int lineCount = dataInputStream.readShort();
                stringTables[catIdx] = new String[lineCount];
                for (int i = 0; i < lineCount; i++)
                {
                    byte[] buf = new byte[dataInputStream.readShort()];
                    dataInputStream.readFully(buf);
                    stringTables[catIdx][i] = new String(buf, "ISO-8859-1");
                }
            }
            catch (Exception exception) { }
        }
        return stringTables[catIdx][localIdx];
    }

    private static void setLanguage(int newLanguage)
    {
        language = newLanguage;
    }

    protected final void keyPressed(int keyCode)
    {
        // Only presses record the raw key code; releases leave pressedKeyCode unchanged.
        pressedKeyCode = keyCode;
        queueKeyEvent(keyCodeToBit(keyCode), 1);
    }

    protected final void keyReleased(int keyCode)
    {
        queueKeyEvent(keyCodeToBit(keyCode), 0);
    }

    // each entry packs the pressed flag into bit 31 and the key mask into the low bits
    private static void queueKeyEvent(int keyMask, int pressed)
    {
        if (((keyEventWrite + 1) & 0xf) == keyEventRead)
        {
            resetKeyState();
            return;
        }
        if (keyMask > 0 && keyMask < 0x800000)
        {
            keyEvents[keyEventWrite] = pressed << 31 | keyMask;
            keyEventWrite = keyEventWrite + 1 & 0xf;
            return;
        }
        return;
    }

    private static void updateKeyStates()
    {
        int toggled = 0;
        int pressed = 0;
        int released = 0;
        for (; keyEventRead != keyEventWrite; keyEventRead = keyEventRead + 1 & 0xf)
        {
            int pressBit = keyEvents[keyEventRead] >>> 31;
            int keyBit = keyEvents[keyEventRead] & 0x7fffffff;
            if (pressBit == 1)
            {
                if (((heldKeys ^ toggled) & keyBit) != keyBit)
                {
                    pressed |= keyBit;
                    toggled ^= keyBit;
                }
            }
            else if (((heldKeys ^ toggled) & keyBit) != 0)
            {
                released |= keyBit;
                toggled ^= keyBit;
            }
        }
        // Only keys that were both pressed and released within one drain are kept, that is taps
        // shorter than one update. For example, with key bit 4 not held and a press then a release
        // queued, pressed=4 and toggled goes 4 then 0. That gives tappedKeys=4, and heldKeys keeps
        // bit 4 clear.
        tappedKeys = released & pressed;
        prevHeldKeys = heldKeys;
        // Applies the net toggles; after this, heldKeys holds the keys currently down.
        heldKeys ^= toggled;
    }

    /** Maps a key code to its key bit. */
    private static int keyCodeToBit(int code) {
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
        // tappedKeys also catches a press that was released before this frame.
        if ((tappedKeys & mask) != 0) return true;
        if ((heldKeys & mask) != 0) return true;
        return false;
    }

    private static boolean isKeyNewlyPressed(int mask) {
        if ((tappedKeys & mask) != 0) return true;
        if ((heldKeys & ~prevHeldKeys & mask) != 0) return true;
        return false;
    }

    private static boolean hasNewKeyInput() {
        if (tappedKeys != 0) return true;
        if ((heldKeys & ~prevHeldKeys) != 0) return true;
        return false;
    }

    private static void resetKeyState() {
        keyEventWrite = keyEventRead;
        heldKeys = 0;
        prevHeldKeys = 0;
        tappedKeys = 0;
    }

    private static Sprite loadSprite(int index) {
        Sprite renderer = new Sprite();
        renderer.load(readResource(index), 0);
        return renderer;
    }

    /** Replaces "%0" .. "%9" in the text with the matching argument. */
    private static final String formatMessage(String fmt, Object[] args) {
        StringBuffer sb = new StringBuffer(fmt);
        for (int i = 0; i < sb.length() - 1; i++) {
            if (sb.charAt(i) != '%') continue;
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
        return lo + Math.abs(random.nextInt()) % (hi - lo + 1);
    }

    private static void vibratePhone(int ms) {
        if (!vibrationOn) return;
        Display.getDisplay(gameMidlet).vibrate(ms);
    }

    /** Draws diagonal black lines across the screen. */
    private static final void drawHatching(Graphics g) {
        int i = -128;
        g.setColor(0);
        while (i < 128) {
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
        return (buf[off] & 0xFF)
             | ((buf[off + 1] & 0xFF) << 8)
             | ((buf[off + 2] & 0xFF) << 16)
             | ((buf[off + 3] & 0xFF) << 24);
    }

    private static final short readShort(byte[] buf, int off) {
        return (short)((buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8));
    }

    private static void fillBackground(Graphics g, int h) {
        g.setColor(0x010430);
        g.fillRect(0, 0, 128, h);
    }

    /** Formats a number with a comma between each group of three digits. */
    private static final String formatWithCommas(int n) {
        StringBuffer sb = new StringBuffer(String.valueOf(n));
        int len = sb.length();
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
        listSize = 0;
    }

    private static void setVisibleRows(int n) {
        listRows = n;
    }

    private static void addItem(int val) {
        if (val == 0) return;
        itemIds[listSize] = val;
        labels[listSize++] = getString(Math.abs(val));
    }

    /** Selects the item at the given index; returns its id. */
    private static int selectItem(int idx) {
        currentItemId = itemIds[selectedIndex = idx];
        return currentItemId;
    }

    /** Selects the item with the given id; returns its index or -1. */
    private static int selectItemById(int id) {
        for (int i = 0; i < listSize; i++) {
            if (itemIds[i] != id) continue;
            currentItemId = id;
            selectedIndex = i;
            return selectedIndex;
        }
        return -1;
    }

    private static void disableItem(int id) {
        for (int i = 0; i < listSize; i++) {
            if (itemIds[i] != id) continue;
            itemIds[i] = -id;
            break;
        }
    }

    private static void enableItem(int id) {
        for (int i = 0; i < listSize; i++) {
            if (itemIds[i] != -id) continue;
            itemIds[i] = id;
            break;
        }
    }

    /** Moves the list selection; returns true when an enabled item is chosen. */
    private static boolean handleNavigation() {
        if (isKeyNewlyPressed(listNextKeys)) {
            if (selectedIndex - firstVisibleItem >= listRows - 1) {
                firstVisibleItem++;
            }
            selectedIndex = (selectedIndex + 1) % listSize;
            if (selectedIndex == 0) {
                firstVisibleItem = 0;
            }
        } else if (isKeyNewlyPressed(listPrevKeys)) {
            if (selectedIndex == firstVisibleItem) {
                // At the top visible row the window scrolls up one row; when it is at 0 it jumps to
                // the last page. With 8 items and 5 rows, pressing back at index 0 gives
                // firstVisibleItem 3 and selection 7.
                firstVisibleItem = (firstVisibleItem == 0 ? listSize : firstVisibleItem) - (firstVisibleItem == 0 ? listRows : 1);
            }
            selectedIndex = (selectedIndex != 0 ? selectedIndex : listSize) - 1;
        } else if (isKeyNewlyPressed(2129952) && itemIds[selectedIndex] >= 0) {
            return true;
        }
        if (listLayout != 1) {
            listArrow.update();
            dirtyFlags |= 1;
        }
        currentItemId = itemIds[selectedIndex];
        return false;
    }

    /**
     * Draws the visible items; the selected item is highlighted.
     * @param g the Graphics context
     */
    private static void drawList(Graphics g) {
        if ((1 & dirtyFlags) != 1) return;
        if (listLayout == 1) {
            byte i;
            for (i = 0; i < 5; ) {
                int lx = listX + 25 * i;
                if (i != selectedIndex) {
                    drawCell(g, lx, 82, i, false);
                }
                i++;
            }
        } else {
            int y = listTopY;
            int rowHeight = listFont.lineHeight + 2;
            for (int li = firstVisibleItem; li < firstVisibleItem + listRows; li++) {
                if (li == selectedIndex) {
                    g.setColor(32212);
                    g.fillRect(0, y - 1, 128, rowHeight);
                    g.setColor(0x52BAFF);
                    g.drawRect(0, y - 1, 127, rowHeight - 1);
                    if (listAnchor == 20) {
                        listArrowLeftX = listX - 4 - 2;
                    } else {
                        int hw = listFont.measure(labels[li]) >> 1;
                        listArrowLeftX = 64 - hw - 8;
                        listArrowRightX = 64 + hw + 8;
                    }
                    listArrowY = y - 4 + (rowHeight >> 1);
                    if (currentMenu != 1) {
                        listArrow.setPosition(listArrowLeftX, listArrowY - 1);
                        listArrow.paint(g);
                    }
                    if (listAnchor == 17) {
                        listArrow.setPosition(listArrowRightX, listArrowY - 1);
                        listArrow.paint(g);
                    }
                }
                listFont.drawText(g, labels[li], listX, y, listAnchor, itemIds[li] < 0 ? 1 : 0);
                y += rowHeight;
            }
        }
        dirtyFlags &= -2;
    }

    /**
     * Opens a selection list with the given item ids.
     * @param visibleRows number of visible rows, or -1 for all
     */
    private static void openList(int[] ids, int itemX, int baseY, int textAnchor, int visibleRows, int cursor, byte layout) {
        listAnchor = textAnchor;
        listX = itemX;
        listTopY = baseY;
        listLayout = layout;
        listNextKeys = listLayout == 1 ? 524352 : 1048832;
        listPrevKeys = listLayout == 1 ? 262160 : 131076;
        listFont = menuFont;
        clearItems();
        for (int i = 0; i < ids.length; i++) {
            addItem(ids[i]);
        }
        if (visibleRows == -1 || visibleRows > listSize) {
            visibleRows = listSize;
        }
        setVisibleRows(visibleRows);
        selectItem(cursor);
        // A cursor beyond the first page scrolls so the selection sits near the middle, but no
        // further than the last page: with 8 items, 5 rows and cursor 7, firstVisibleItem becomes
        // 3.
        if (selectedIndex >= listRows) {
            firstVisibleItem = selectedIndex - listRows / 2;
            if (firstVisibleItem > listSize - listRows) firstVisibleItem = listSize - listRows;
            if (firstVisibleItem < 0) firstVisibleItem = 0;
        } else {
            firstVisibleItem = 0;
        }
        int l = itemX;
        int t = baseY - 1;
        int r = itemX;
        int b = baseY + listRows * listFont.lineHeight - 2;
        scrollUpArrow.setPosition(l, t);
        scrollDownArrow.setPosition(r, b);
    }

    /**
     * Centers the list vertically around its y position.
     * @param small true to leave room for a title above the items
     * @return the height of the list
     */
    private static int layoutList(boolean withTitle) {
        int rows, h;
        rows = listSize > listRows ? listRows : listSize;
        // With 4 rows, a row height of 10 and withTitle set: 40 + 3 * 10 / 2 = 55.
        h = rows * listFont.lineHeight + (withTitle ? 3 : 0) * listFont.lineHeight / 2;
        listTitleY = listTopY - h / 2;
        // listTopY is overwritten, so calling this twice shifts the list again.
        listTopY = listTitleY + (withTitle ? 3 * listFont.lineHeight / 2 : 2);
        return h;
    }

    /** Tracks typed key sequences; returns true when one is completed. */
    private static boolean checkCheatCodes() {
        if (!hasNewKeyInput()) return false;
        for (int r = 0; r < cheatCodes.length; ) {
            if (r > 0 && !cheatsEnabled) return false;
            if (isKeyNewlyPressed(cheatCodes[r][cheatProgress[r]])) {
                cheatProgress[r]++;
                if (cheatProgress[r] >= cheatCodes[r].length) {
                    int ri;
                    for (ri = r; ri < cheatCodes.length; ri++) {
                        cheatProgress[ri] = 0;
                    }
                    switch (r) {
                        case 0:
                            cheatsEnabled = true;
                            vibratePhone(400);
                            break;
                        case 1:
                        case 2:
                            if (currentState == 4) {
                                // Rule 1 gives targetScore / 4 and rule 2 the full targetScore. In
                                // modes 6 and 7 every player but player 0 gets the bonus;
                                // otherwise only player 0 does.
                                int bonus = r == 1 ? targetScore / 4 : targetScore;
                                for (ri = 0; ri < playerCount; ri++) {
                                    if (gameMode == 6 || gameMode == 7) {
                                        players[ri].roundScore = ri == 0 ? 0 : bonus;
                                    } else {
                                        players[ri].roundScore = ri == 0 ? bonus : 0;
                                    }
                                    players[ri].score += players[ri].roundScore;
                                }
                                roundWinner = 0;
                                endRound();
                            }
                            break;
                        case 3:
                        case 4:
                            if (currentState == 4) {
                                // Rule 3 gives targetScore / 2 and rule 4 the full targetScore,
                                // with the players reversed from rules 1 and 2.
                                int bonus = r == 3 ? targetScore / 2 : targetScore;
                                for (ri = 0; ri < playerCount; ri++) {
                                    if (gameMode == 6 || gameMode == 7) {
                                        players[ri].roundScore = ri != 0 ? 0 : bonus;
                                    } else {
                                        players[ri].roundScore = ri != 0 ? bonus : 0;
                                    }
                                    players[ri].score += players[ri].roundScore;
                                }
                                roundWinner = 1;
                                endRound();
                            }
                            break;
                        case 5:
                            if (currentState == 4) {
                                startRound();
                                arrowCursor.done = true;
                            }
                            break;
                        case 6:
                            if (currentState == 6 && (unlockMask & (1 << selectedPlanet)) != 0) {
                                int li;
                                for (li = 0; li < 5; li++) {
                                    if (levelStates[selectedPlanet][li] == 0) {
                                        levelStates[selectedPlanet][li] = 1;
                                    }
                                }
                                openLevelList(selectedPlanet);
                                setCursorLevel(selectedLevel);
                                dirtyFlags |= 1;
                            }
                            break;
                        case 7:
                            if (currentState == 12) {
                                for (int li = 0; li < listSize; li++) {
                                    unlockedBonuses = (byte)(unlockedBonuses | (1 << li));
                                    enableItem(bonusItemIds[li]);
                                }
                                handleBonusScreen(0);
                            }
                            break;
                        case 8:
                            if (currentState == 6 && screenStep == 7) {
                                if ((unlockMask & (1 << selectedPlanet)) == 0) {
                                    bankTotal = planetStat(selectedPlanet, 0);
                                    if (selectedPlanet >= 6 && totalScore < 35000) {
                                        totalScore = 35000;
                                    }
                                    unlockMask = (byte)(unlockMask | (1 << selectedPlanet));
                                }
                                updatePlanetText(selectedPlanet);
                                resetPlanetRatings(selectedPlanet);
                                updateCashScoreText();
                            }
                            break;
                        case 9:
                            if (currentState == 6) {
                                for (int li = 0; li < 7; li++) {
                                    if ((unlockMask & (1 << li)) == 0) {
                                        bankTotal = planetStat(li, 0);
                                        if (li >= 6 && totalScore < 35000) {
                                            totalScore = 35000;
                                        }
                                        unlockMask = (byte)(unlockMask | (1 << li));
                                    }
                                }
                                updatePlanetText(selectedPlanet);
                                updateCashScoreText();
                            }
                            break;
                        case 10:
                            if (currentState == 4) {
                                browsingBubbles = !browsingBubbles;
                                nextBubbleId = 4000;
                                showBubble(playerIndex, (byte)7, true);
                                setStep((byte)13);
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            } else {
                cheatProgress[r] = 0;
            }
            r++;
        }
        return false;
    }

    /** Saves progress to the record store, or deletes it when saving is off. */
    private static void saveProgress() {
        if (!dataLoaded) {
            try {
                RecordStore.deleteRecordStore("GLDFP");
            } catch (Exception e) {
                // ignore
            }
            return;
        }
        try {
            // Layout: byte 0 unlockMask, 1 savedPlanet, 2 savedLevel, 3..37 levelStates (7 x 5 = 35
            // bytes), 38..41 bankTotal, 42..45 totalScore, 46..53 shownMessages, 54
            // unlockedBonuses, 55 collectedBonuses, 56 incomePaidMask.
            byte[] buf = new byte[57];
            buf[0] = unlockMask;
            buf[1] = savedPlanet;
            buf[2] = savedLevel;
            buf[54] = unlockedBonuses;
            buf[55] = collectedBonuses;
            buf[56] = incomePaidMask;
            writeLong(buf, 46, shownMessages);
            writeInt(buf, 38, bankTotal);
            writeInt(buf, 42, totalScore);
            int off = 3;
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 5; j++) {
                    buf[off++] = levelStates[i][j];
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
            unlockMask = buf[0];
            savedPlanet = buf[1];
            savedLevel = buf[2];
            unlockedBonuses = buf[54];
            collectedBonuses = buf[55];
            incomePaidMask = buf[56];
            shownMessages = readLong(buf, 46);
            bankTotal = readInt(buf, 38);
            totalScore = readInt(buf, 42);
            int off = 3;
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 5; j++) {
                    levelStates[i][j] = buf[off++];
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void packSaveData() {
        if (packedMatch == null) {
            packedMatch = new byte[150];
        }
        int off = 0;
        packedMatch[off++] = playerIndex;
        packedMatch[off++] = passCount;
        packedMatch[off++] = drawCount;
        packedMatch[off++] = layoutVariant;
        packedMatch[off++] = (byte)(previousSeatPassed ? 1 : 0);
        // Per player: roundScore and score as 16-bit shorts, so values above 32767 wrap, then the
        // spawn tree.
        for (int i = 0; i < playerCount; i++) {
            Player2 p = players[i];
            writeShort(packedMatch, off, (short)p.roundScore); off += 2;
            writeShort(packedMatch, off, (short)p.score); off += 2;
            off = writeGroup(packedMatch, off, p.hand, false);
        }
        off = writeGroup(packedMatch, off, stock, false);
        packedMatch[off++] = centreTile == null ? (byte)-1 : centreTile.id;
        for (int i = 0; i < armCount; i++) {
            off = writeGroup(packedMatch, off, arms[i], true);
        }
    }

    private static void flushSaveData() {
        if (!dataLoaded || packedMatch == null) {
            try {
                RecordStore.deleteRecordStore("GLDFI");
            } catch (Exception e) {
                // ignore
            }
            return;
        }
        try {
            saveRecord("GLDFI", packedMatch);
        } catch (Exception e) {
            // ignore
        }
    }

    private static boolean readSaveData() {
        try {
            loadBuffer = loadRecord("GLDFI");
            return true;
        } catch (Exception e) {
            loadBuffer = null;
            return false;
        }
    }

    /** Saves the settings and the two names. */
    private static void saveSettings() {
        try {
            byte[] nameBytes = playerName.getBytes();
            byte[] teamBytes = playerTeam.getBytes();
            // The length bytes are byte counts, as loadSettings reads them back.
            byte nameLen = (byte)nameBytes.length;
            byte teamLen = (byte)teamBytes.length;
            byte flags = 0;
            // Flag bits: 1 hintsOn, 2 fastPlay, 4 vibrationOn, 8 moreGamesUnseen.
            if (hintsOn) flags |= 1;
            if (fastPlay) flags |= 2;
            if (vibrationOn) flags |= 4;
            if (moreGamesUnseen) flags |= 8;
            // Layout: 8 header bytes (language, flag bits, playerSkill, playerAttitude,
            // playerColour, playerBadge, name length, team length), then the name, then the team.
            byte[] buf = new byte[8 + nameLen + teamLen];
            // language and playerSkill keep only their low 8 bits.
            buf[0] = (byte)language;
            buf[1] = flags;
            buf[2] = (byte)playerSkill;
            buf[3] = playerAttitude;
            buf[4] = playerColour;
            buf[5] = playerBadge;
            buf[6] = nameLen;
            buf[7] = teamLen;
            System.arraycopy(nameBytes, 0, buf, 8, nameLen);
            System.arraycopy(teamBytes, 0, buf, 8 + nameLen, teamLen);
            saveRecord("GLDFC", buf);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Record layout: byte 0 language, byte 1 flag bits (1 hints, 2 fast play, 4 vibration, 8 more
     * games unseen), bytes 2 to 5 settings, bytes 6 and 7 the name and team lengths, then the name
     * bytes followed by the team bytes. A missing store or a short record throws and yields false.
     */
    private static boolean loadSettings() {
        byte data[];
        try {
            data = loadRecord("GLDFC");
            byte flags = data[1];
            // The language comes from one signed byte, so it loads only in the range -128 to 127.
            language = data[0];
            playerSkill = data[2];
            playerAttitude = data[3];
            playerColour = data[4];
            playerBadge = data[5];
            byte nameLen = data[6];
            byte teamLen = data[7];
            playerName = new String(data, 8, nameLen);
            playerTeam = new String(data, 8 + nameLen, teamLen);
            hintsOn = (flags & 1) != 0;
            fastPlay = (flags & 2) != 0;
            vibrationOn = (flags & 4) != 0;
            moreGamesUnseen = (flags & 8) != 0;
            setLanguage(language);
            return true;
        } catch (Exception e) {
            return false;
        }
    }



    private static int writeGroup(byte buf[], int idx, CellGroup group, boolean isArm) {
        int count = group.count;
        buf[idx++] = (byte) count;
        if (!isArm) {
            // the linked list runs backwards, so it is written from the end
            int pos = idx + count;
            for (Box o = group.tail; o != null; o = o.prev) buf[--pos] = o.id;
            idx = pos + count;
        } else {
            int found = 0;
            for (int placeIndex = 0; found < count; placeIndex++) {
                Box o = group.get(placeIndex);
                if (o != null) {
                    buf[idx++] = o.id;
                    // Only entries for which isCrosswiseDouble holds get a second byte.
                    if (isCrosswiseDouble(o)) buf[idx++] = o.flags;
                    found++;
                }
            }
        }
        return idx;
    }

    private static int readGroup(byte buf[], int idx, CellGroup group) {
        int count = buf[idx++];
        // Each stored byte is an index into tiles.
        for (int i = 0; i < count; i++) group.insert(tiles[buf[idx++]], 0);
        return idx;
    }


    private static void saveRecord(String name, byte data[])
            throws Exception {
        RecordStore recordStore;
        if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
            recordStore.addRecord(data, 0, data.length);
        } else {
            recordStore.setRecord(1, data, 0, data.length);
        }
        recordStore.closeRecordStore();
    }

    private static byte[] loadRecord(String name)
            throws Exception {
        RecordStore recordStore;
        byte data[] = (recordStore = RecordStore.openRecordStore(name, false)).getRecord(1);
        recordStore.closeRecordStore();
        return data;
    }


    private static void setSoftKeys(int leftLabel, int rightLabel) {
        // -1 leaves a label unchanged, while 0 hides it because drawSoftKeys skips zero values.
        if (leftLabel != -1) leftSoftKey = leftLabel;
        if (rightLabel != -1) rightSoftKey = rightLabel;
    }

    private static void drawSoftKeys(Graphics gx) {
        if (leftSoftKey != 0) uiFont.drawText(gx, getString(leftSoftKey), 2, 116, 36, 2);
        if (rightSoftKey != 0) {
            if (rightSoftKey == 5006) {
                uiSprite.drawFrame(gx, 6, 126, 116, 0, 0, 0);
            } else {
                int palette = 2;
                // unavailable right-hand actions are drawn greyed out
                if ((rightSoftKey == 5005 && !isLevelOpen(selectedPlanet, selectedLevel)) || (rightSoftKey == 5008 && (unlockedBonuses & 1 << selectedIndex) == 0) || (rightSoftKey == 5009 && (collectedBonuses & 1 << selectedIndex) != 0) || (rightSoftKey == 5011 && (unlockMask & 1 << selectedPlanet) == 0))
                    palette = 1;
                uiFont.drawText(gx, getString(rightSoftKey), 126, 116, 40, palette);
            }
        }
    }

    private static void pushSoftKeys() {
        softKeyStack[softKeyDepth++] = rightSoftKey;
        softKeyStack[softKeyDepth++] = leftSoftKey;
    }

    private static void popSoftKeys() {
        // Arguments are evaluated left to right, so the first pop returns leftSoftKey and the
        // second returns rightSoftKey, mirroring pushSoftKeys.
        setSoftKeys(softKeyStack[--softKeyDepth], softKeyStack[--softKeyDepth]);
    }


    private static void openDialog(String s, int x, int y, int w, int h, int flags, byte initialChoice, int just) {
        dialogScrollLocked = false;
        int px = x;
        int py = y;
        int pw = w;
        // these screens always show the dialog full width over the picture background
        if (currentState == 2 || (peekPreviousState() == 2 && currentState == 5)) {
            flags = (flags & ~8) | 64;
            px = 0;
            py = 18;
            pw = 128;
            h = 85;
        }
        dialogX = px >= 0 ? px : 64 - (pw >> 1);
        dialogY = py;
        dialogWidth = pw;
        dialogFlags = flags;
        choice = initialChoice;
        dialogTopLine = 0;
        totalLines = 0;
        // Bit 2 of dirtyFlags requests a full redraw, and paintDialog clears it afterwards.
        dirtyFlags |= 2;
        // leave room for the portrait on the left while laying out the text
        if (dialogPortrait != null) {
            dialogX += 42;
            dialogWidth -= 42;
        }
        activeFont = (dialogPortrait != null || (dialogFlags & 16) != 0) ? GameCanvas.uiFont : dialogFont;
        boolean hasChoiceRow = (flags & 2) != 0;
        dialogGrowStep = (flags & 8) != 0 ? (byte) 4 : (byte) 0;
        if (s != null) {
            dialogText = activeFont.wrapText(s, dialogWidth - 4);
            activeFont.measureText(dialogText, -1, -1);
            totalLines = Sprite.lineCount;
            int textArea;
            if (h > 0) {
                dialogHeight = h > 20 ? h : 20;
                int bodyHeight = hasChoiceRow ? h - 19 : h;
                textArea = bodyHeight - 18;
                linesPerPage = textArea / activeFont.lineHeight;
            } else {
                int txh = Sprite.textHeight;
                textArea = txh;
                dialogHeight = 9 + txh + (hasChoiceRow ? 19 : 0);
                if (dialogHeight < 20) {
                    dialogHeight = 20;
                }
                linesPerPage = totalLines;
                dialogY -= dialogHeight >> 1;
            }
            dialogTextAnchor = 16;
            if ((just & 4) != 0) {
                dialogTextAnchor |= 4;
                dialogTextX = dialogX + 4;
            }
            if ((just & 8) != 0) {
                dialogTextAnchor |= 8;
                dialogTextX = dialogX + dialogWidth - 4;
            }
            if ((just & 1) != 0) {
                dialogTextAnchor |= 1;
                dialogTextX = dialogX + dialogWidth / 2;
            }
            int tly;
            int textMargin;
            if ((just & 2) != 0 && totalLines <= linesPerPage) {
                tly = dialogY + (textArea - Sprite.textHeight) / 2;
                textMargin = 4;
            } else {
                tly = dialogY;
                textMargin = 9;
            }
            dialogTextY = tly + textMargin;
            arrowX = dialogX + (dialogWidth >> 1);
            arrowUpY = dialogTextY - 1;
            arrowDownY = dialogTextY + linesPerPage * activeFont.lineHeight + 1;
            scrollUpArrow.setPosition(arrowX, arrowUpY);
            scrollDownArrow.setPosition(arrowX, arrowDownY);
            arrowX -= 5;
            arrowUpY -= 10;
            if ((dialogFlags & 3) != 0) {
                pushSoftKeys();
                setSoftKeys(0, (dialogFlags & 2) != 0 ? 5004 : 5012);
            }
        } else {
            dialogHeight = h;
            dialogText = null;
        }
        choiceRowY = dialogY + dialogHeight - 9 - 5 + 4;
        if ((flags & 2) != 0) {
            yesLabelX = dialogX + dialogWidth / 2 - 15;
            noLabelX = dialogX + dialogWidth / 2 + 15;
        }
        if (dialogPortrait != null) {
            dialogX = dialogX - 42;
            dialogWidth = dialogWidth + 42;
            dialogPortraitX = dialogX + 2;
            dialogPortraitY = dialogY + 9;
        }
        dialogClosed = false;
    }


    private static void setDialogPortrait(Image im) {
        dialogPortrait = im;
    }




    private static boolean updateDialog() {
        // the dialog first grows in over a few frames
        if (dialogGrowStep < 4) {
            dialogGrowStep = (byte) (dialogGrowStep + 1);
            dirtyFlags |= 2;
        } else if (dialogText != null) {
            if (!dialogScrollLocked) {
                if (isKeyNewlyPressed(0x20004) && dialogTopLine > 0) {
                    // Scrolls by whole pages, and the bounds checks keep dialogTopLine between 0
                    // and the last page.
                    dialogTopLine -= linesPerPage;
                } else if (isKeyNewlyPressed(0x100100) && dialogTopLine + linesPerPage < totalLines) {
                    dialogTopLine += linesPerPage;
                }
            }
            if (isKeyNewlyPressed(0x208020) && (dialogFlags & 3) != 0) {
                popSoftKeys();
                dialogClosed = true;
                setDialogPortrait(null);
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
            if (isKeyNewlyPressed(0x1E0154)) dirtyFlags |= 2;
            if (dialogTopLine > 0 || dialogTopLine + linesPerPage < totalLines) {
                scrollUpArrow.update();
                scrollDownArrow.update();
            }
        }
        return false;
    }

    private static void paintDialog(Graphics g) {
        if (dialogGrowStep > 0 && dialogGrowStep < 4) {
            int pw = dialogGrowStep * dialogWidth / 4;
            int ph = dialogGrowStep * dialogHeight / 4;
            drawPanel(g, dialogX + (dialogWidth - pw >> 1), dialogY + (dialogHeight - ph >> 1), pw, ph);
            drawSoftKeys(g);
        }
        if (dialogGrowStep >= 4) {
            if ((2 & dirtyFlags) == 2) {
                drawPanel(g, dialogX, dialogY, dialogWidth, dialogHeight);
                if (dialogPortrait != null) {
                    g.setClip(dialogPortraitX, dialogPortraitY, 42, 55);
                    g.drawImage(dialogPortrait, dialogPortraitX - (dialogPortrait.getWidth() - 42 >> 1), dialogPortraitY, 0);
                    g.setClip(0, 0, 128, 116);
                }
                if (dialogText != null) {
                    g.setClip(dialogX, dialogTextY, dialogWidth, linesPerPage * activeFont.lineHeight);
                    activeFont.drawText(g, dialogText, dialogTextX, dialogTextY - dialogTopLine * activeFont.lineHeight, dialogTextAnchor);
                    g.setClip(0, 0, 128, 116);
                }
                if ((dialogFlags & 2) != 0) {
                    int chosenLabelX = 0;
                    int chosenLabelWidth = 0;
                    dialogFont.drawText(g, getString(5013), yesLabelX, choiceRowY, 3, choice == 0 ? 2 : 0);
                    if (choice == 0) {
                        chosenLabelX = yesLabelX;
                        chosenLabelWidth = Sprite.textWidth;
                    }
                    dialogFont.drawText(g, getString(5014), noLabelX, choiceRowY, 3, choice == 1 ? 2 : 0);
                    if (choice == 1) {
                        chosenLabelX = noLabelX;
                        chosenLabelWidth = Sprite.textWidth;
                    }
                    // Markers on either side of the chosen label, spaced by Sprite.textWidth.
                    uiSprite.drawFrame(g, 16, chosenLabelX - (chosenLabelWidth >> 1), choiceRowY - 1, 0, 0, 0);
                    uiSprite.drawFrame(g, 17, chosenLabelX + (chosenLabelWidth >> 1), choiceRowY - 1, 0, 0, 0);
                }
                drawSoftKeys(g);
                dirtyFlags &= -3;
            }
            if (!dialogScrollLocked) {
                if (dialogTopLine > 0) {
                    drawPanel(g, arrowX, arrowUpY + 2, 10, 10);
                    scrollUpArrow.paint(g);
                }
                if (dialogTopLine + linesPerPage < totalLines) {
                    drawPanel(g, arrowX, arrowDownY - 1, 10, 10);
                    scrollDownArrow.paint(g);
                }
            }
        }
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        if ((dialogFlags & 64) != 0) {
            g.drawImage(backgroundImage, 0, 0, 0);
        } else if ((dialogFlags & 32) != 0) {
            g.setColor(66608);
            g.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
        } else {
            fillBackground(g, 116);
            if (dialogGrowStep >= 4) {
                drawOutline(g, dialogX, dialogY, dialogWidth, dialogHeight);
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
        for (int i = 0; i < soundStreams.length; i++) {
            int rIdx = i < 13 ? 17 + i : 75 + i - 13;
            soundStreams[i] = new ByteArrayInputStream(readResource(rIdx));
        }
    }


    private static void playSound(int idx) {
        startPlayback(idx, 0);
    }

    private static void startPlayback(int idx, int loopCount) {
        if (!soundEnabled || idx < 0) return;
        final int streamIndex;
        final boolean midi;
        final int loopCount2;
        if (idx < 75) {
            streamIndex = idx - 17;
            midi = true;
        } else {
            streamIndex = 13 + idx - 75;
            midi = false;
        }
        loopCount2 = loopCount;
        (new Thread(new Runnable() {
            public final void run() {
                try {
                    if (!midi && GameCanvas.isPlaying()) return;
                    if (!midi && streamIndex == getCurrentClip() && getMusicPlayer() != null) {
                        if (loopCount2 != 0)
                            getMusicPlayer().setLoopCount(loopCount2);
                        getMusicPlayer().start();
                    } else {
                        stopPlayback();
                        getSoundStreams()[streamIndex].reset();
                        setMusicPlayer(Manager.createPlayer(getSoundStreams()[streamIndex], midi ? "audio/midi" : "audio/x-wav"));
                        if (loopCount2 != 0)
                            getMusicPlayer().setLoopCount(loopCount2);
                        getMusicPlayer().start();
                        setCurrentClip(streamIndex);
                    }
                } catch (Exception e) {
                }
            }
        }
        )).start();
    }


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
        return currentClip >= 0 && musicPlayer != null && musicPlayer.getState() == Player.STARTED;
    }

    private static void releaseSounds() {
        stopPlayback();
        soundStreams = null;
        musicPlayer = null;
    }


    private static void handleSoundQuestion(int event) {
        if (event == 2) {
            if (updateDialog()) {
                soundEnabled = (choice == 0);
                replaceState(2);
            }
        } else if (event == 3) {
            // A full clear happens only when all low eight bits of dirtyFlags are set.
            if ((0xFF & dirtyFlags) == 255) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 116);
            }
            paintDialog(screenGraphics);
        } else if (event == 0) {
            openDialog(getString(5015), 6, 58, 116, -1, 10, (byte) 1, 3);
        }
    }

    // Runs one loading step per tick for the current loading screen, and paints its progress.
    private static void handleLoadingScreen(int event)
    {
        int nextState;
        if (event == 2)
        {
            // startLoadingScreen starts every screen at -1, so the first tick only advances the
            // counter and lets one frame paint before any loading work.
            if (loadingStep < 0)
            {
                loadingStep ++;
            }
            else
            {
                nextState = -1;
                // Every break step lands just after this block, so the state change check, the
                // loadingStep increment and the gc still run. Only the code after a switch inside
                // the block is skipped.
                step:

                {
                    if (loadingScreen == 2)
                    {
                        updateDialog();

                        switch (loadingStep)
                        {
                            case 0:
                                boardImage = loadImage(59 + selectedPlanet);
                                break;

                            case 1:
                                tileSprite = loadSprite(0);
                                tileSprite.buildImages(0, -1, -1);
                                tileSprite.finishLoading();
                                break;

                            case 2:
                                hudSprite = loadSprite(9);
                                hudSprite.buildImages(0, -1, -1);
                                hudSprite.finishLoading();
                                break;

                            case 3:
                                loadCharacterSprite(0);
                                break;

                            case 4:
                                loadCharacterSprite(1);
                                break;

                            case 5:
                                // Only builds slots that exist, since players and characterSprites
                                // are both sized by playerCount.
                                if (playerCount >= 3)
                                {
                                    loadCharacterSprite(2);
                                }

                                break;

                            case 6:
                                if (playerCount >= 4)
                                {
                                    loadCharacterSprite(3);
                                }

                                break;

                            case 7:
                                if (selectedPlanet >= 6)
                                {
                                    hostPortrait = loadImage(49);
                                }
                                else if (selectedPlanet >= 3)
                                {
                                    hostPortrait = loadImage(50);
                                }
                                else
                                {
                                    hostPortrait = loadImage(48);
                                }

                                break;

                            case 8:
                                badgeSprite = loadSprite(15);
                                badgeSprite.buildImages(0, -1, -1);
                                badgeSprite.finishLoading();
                                break;

                            case 9:
                                layoutPaths = loadSprite(10);
                                layoutPaths.finishLoading();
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
                    else if (loadingScreen == 0)
                    {
                        switch (loadingStep)
                        {
                            case 0:
                                // This is the offscreen image the loading steps and menus draw
                                // into. offscreenGraphics must exist before step 14 draws the
                                // banner onto it.
                                backgroundImage = Image.createImage(128, 116);
                                offscreenGraphics = backgroundImage.getGraphics();
                                break;

                            // No-op steps still count toward loadingStepCount, keeping the bar in
                            // step with the 16 ticks.
                            case 1:
                            case 7:
                            case 8:
                                break;

                            case 2:
                                dialogFont = loadSprite(2);
                                dialogFont.buildImages(0, -1, -1);
                                break;

                            case 3:
                                menuFont = loadSprite(1);
                                menuFont.buildImages(0, -1, -1);
                                break;

                            case 4:
                                uiFont = loadSprite(3);
                                uiFont.buildImages(0, -1, -1);
                                break;

                            case 5:
                                byte[] data = readResource(66);
                                Sprite.lookupTable = new short[data.length];

                                // Stores each byte as an unsigned value.
                                for (int index = 0; index < data.length; ++ index)
                                {
                                    Sprite.lookupTable[index] = (short) (data[index] & 255);
                                }

                                break;

                            case 6:
                                uiSprite = loadSprite(13);
                                uiSprite.buildImages(0, -1, -1);
                                uiSprite.finishLoading();
                                scrollUpArrow = new Button(uiSprite);
                                scrollUpArrow.setAnimation(0, true);
                                scrollDownArrow = new Button(uiSprite);
                                scrollDownArrow.setAnimation(1, true);
                                pageLeftArrow = new Button(uiSprite);
                                pageLeftArrow.setAnimation(2, true);
                                pageRightArrow = new Button(uiSprite);
                                pageRightArrow.setAnimation(3, true);
                                listArrow = new Button(uiSprite);
                                listArrow.setAnimation(5, true);
                                break;

                            case 9:
                                loadSounds();
                                break;

                            case 10:
                                // Builds a triangle of 91 entries: rows 0..12, each with row + 1 columns.
                                tiles = new Box[91];
                                byte boxIndex = 0;

                                for (byte row = 0; row <= 12; ++ row)
                                {
                                    for (byte col = 0; col <= row; ++ col)
                                    {
                                        tiles[boxIndex] = new Box(row, col, boxIndex);
                                        ++ boxIndex;
                                    }
                                }

                                break;

                            case 11:
                                if (!loadSettings())
                                {
                                    hintsOn = true;
                                    fastPlay = false;
                                    vibrationOn = true;
                                    moreGamesUnseen = true;
                                    setLanguage(0);
                                    playerName = getString(5069);
                                    playerTeam = getString(5070);
                                    playerAttitude = 0;
                                    playerColour = 0;
                                    playerBadge = 0;
                                    saveSettings();
                                }

                                dataLoaded = loadProgress();
                                if (dataLoaded)
                                {
                                    readSaveData();
                                }
                                else
                                {
                                    eraseProgress();
                                }

                                break;

                            case 12:
                                AdManager.initialize();
                                break;

                            case 13:
                                bannerSprite = loadSprite(16);
                                break;

                            case 14:
                                bannerSprite.drawFrame(offscreenGraphics, 0, 0, 0, 0, 0, 0);
                                break;

                            case 15:
                                moreGamesBadge = loadImage(52);
                                break;

                            default:
                                bannerImage = null;
                                nextState = 3;
                        }
                    }
                    else if (loadingScreen == 1)
                    {
                        updateDialog();

                        switch (loadingStep)
                        {
                            case 0:
                                mapSprite = loadSprite(12);
                                planetSprite = loadSprite(11);
                                planetSprite.buildImages(0, -1, -1);
                                planetSprite.buildImages(1, -1, -1);
                                planetSprite.finishLoading();
                                break;

                            case 1:
                                mapSprite.buildImages(0, -1, -1);
                                mapSprite.finishLoading();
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
                                levelCellSprite = loadSprite(8);
                                levelCellSprite.buildImages(0, -1, -1);
                                break;

                            default:
                                if (isKeyNewlyPressed(2097184))
                                {
                                    nextState = 6;
                                }
                        }
                    }
                    else if (loadingScreen == 3)
                    {
                        switch (loadingStep)
                        {
                            case 0:
                                bannerSprite = loadSprite(16);
                                break;

                            case 1:
                                bannerSprite.setPalette(0);
                                bannerSprite.drawFrame(offscreenGraphics, 0, 0, 0, 0, 0, 0);
                                offscreenGraphics.setClip(0, 22, 128, 116);
                                bannerSprite.setPalette(1);
                                bannerSprite.drawFrame(offscreenGraphics, 0, 0, 0, 0, 0, 0);
                                offscreenGraphics.setClip(0, 0, 128, 116);
                                break;

                            case 2:
                                moreGamesBadge = loadImage(52);
                                break;

                            default:
                                nextState = 2;
                        }
                    }
                    else if (loadingScreen == 4)
                    {
                        switch (loadingStep)
                        {
                            case 0:
                                characterSprites = new Sprite[1];
                                characterSprites[0] = loadSprite(14);
                                characterSprites[0].buildImages(0, 0, 0);
                                break;

                            case 1:
                                characterSprites[0].buildImages(1, 0, 0);
                                break;

                            case 2:
                                characterSprites[0].buildImages(2, 0, 0);
                                break;

                            case 3:
                                characterSprites[0].buildImages(3, 0, 0);
                                break;

                            case 4:
                                characterSprites[0].buildImages(4, 0, 0);
                                characterSprites[0].finishLoading();
                                break;

                            case 5:
                                badgeSprite = loadSprite(15);
                                badgeSprite.buildImages(0, -1, -1);
                                badgeSprite.finishLoading();
                                break;

                            case 6:
                                sliderLeftArrow = new Button(uiSprite);
                                sliderRightArrow = new Button(uiSprite);
                                sliderLeftArrow.setAnimation(2, true);
                                sliderRightArrow.setAnimation(3, true);
                                break;

                            default:
                                nextState = 8;
                        }
                    }
                    else if (loadingScreen == 5)
                    {
                        // Slots 0 to 2 come from loadingStep 2 to 4. Cases 0, 1 and the default
                        // leave by break step, so a negative or too-large slot never reaches the
                        // load below.
                        int slot = loadingStep - 2;
                        int imageId;
                        switch (loadingStep)
                        {
                            case 0:
                                Sprite splash = loadSprite(11);
                                // Clears the offscreen image to black before drawing the splash
                                // frame chosen by savedPlanet.
                                offscreenGraphics.setColor(0);
                                offscreenGraphics.fillRect(0, 0, 128, 116);
                                splash.drawFrame(offscreenGraphics, savedPlanet, 0, 16, 0, 0, 0);
                                break step;

                            case 1:
                                break step;

                            case 2:
                                int portraitCount = levelStat(selectedPlanet, selectedLevel, 4) - 1;
                                opponentPortraits = new Image[portraitCount < 3 ? portraitCount : 3];
                                break;

                            case 3:
                            case 4:
                                break;

                            default:
                                nextState = 9;
                                break step;
                        }

                        imageId = levelStat(selectedPlanet, selectedLevel, 6 + slot);
                        if (imageId >= 0)
                        {
                            opponentPortraits[slot] = loadImage(30 + imageId);
                        }
                    }
                    else
                    {
                        if (loadingScreen != 6)
                        {
                            break step;
                        }

                        dialogScrollLocked = false;
                        switch (loadingStep)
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

                if (nextState > -1)
                {
                    replaceState(nextState);
                }

                ++ loadingStep;
                // After the last counted step the status line switches to the ready text, but only
                // in state 1.
                if (currentState == 1 && loadingStep == loadingStepCount)
                {
                    statusText = getString(2001);
                }

                System.gc();
            }
        }
        else if (event == 3)
        {
            if ((255 & dirtyFlags) == 255)
            {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 116);
            }

            switch (loadingScreen)
            {
                case 0:
                    if (bannerImage != null)
                    {
                        screenGraphics.drawImage(bannerImage, 64 - bannerImage.getWidth() / 2, 58 - bannerImage.getHeight() / 2, 0);
                        drawProgressBar(screenGraphics, loadingStep, loadingStepCount);
                    }

                    return;

                case 1:
                case 2:
                case 6:
                    paintDialog(screenGraphics);
                    if (loadingStep < loadingStepCount)
                    {
                        drawProgressBar(screenGraphics, loadingStep, loadingStepCount);
                    }
                    else
                    {
                        dialogScrollLocked = false;
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 96, 128, 20);
                        if (tickCount % 6 >= 3)
                        {
                            uiFont.drawText(screenGraphics, statusText, 64, 107, 3);
                        }
                    }

                    return;

                default:
                    drawProgressBar(screenGraphics, loadingStep, loadingStepCount);
                    return;
            }
        }
        else if (event == 0 || event == 1)
        {
            bodyText = null;
            statusText = null;
            System.gc();
        }
    }

    static final void drawProgressBar(Graphics graphics, int value, int max)
    {
        ++ value;
        int width = value >= max ? 64 : value * 64 / max;
        graphics.setColor(255);
        graphics.fillRect(32, 111, width, 3);
        graphics.setColor(16777215);
        graphics.drawRect(32, 109, 64, 6);

        if (loadingScreen != 0 && (255 & dirtyFlags) == 255)
        {
            uiFont.drawText(graphics, statusText, 64, 98, 1);
        }
    }

    private static void startLoadingScreen(int screen)
    {
        replaceState(1);

        if (screen == 1)
        {
            int textId = 2003 + (tipShown ? randomRange(0, 14) : 0);
            bodyText = getString(textId);
            tipShown = true;
        }

        if (screen == 2)
        {
            loadStageConfig();
            bodyText = buildLevelInfoText();
        }

        if (screen == 6)
        {
            bodyText = getString(2002);
        }

        if (bodyText != null)
        {
            bodyText = dialogFont.wrapText(bodyText, 108);
            openDialog(bodyText, 3, 3, 122, 90, 0, (byte) 0, (screen == 2 ? 4 : 1) | 2);
            dialogScrollLocked = true;
        }

        loadingScreen = screen;
        // Starts at -1 so handleLoadingScreen spends its first tick without loading.
        loadingStep = -1;
        // loadingStepCounts is indexed by screen, so screen must be 0 to 6. The count decides when
        // the progress bar is full.
        loadingStepCount = loadingStepCounts[loadingScreen];
        statusText = getString(2000);
    }

    private static void loadCharacterSprite(int playerSlot)
    {
        if (playerSlot == 0)
        {
            characterSprites = new Sprite[playerCount];
            characterSprites[playerSlot] = loadSprite(14);
            characterSprites[playerSlot].buildImages(playerColour, -1, -1);
            characterSprites[playerSlot].setPalette(playerColour);
        }
        else
        {
            byte dirIndex = players[playerSlot].seatPosition;
            int spritePalette = characterTrait(playerSlot, 2);
            characterSprites[playerSlot] = loadSprite(characterTrait(playerSlot, 1));

            if (dirIndex == 1)
            {
                characterSprites[playerSlot].buildImages(spritePalette, -1, -1);
            }

            if (dirIndex == 2)
            {
                characterSprites[playerSlot].buildTurnedImages(spritePalette, -1, -1, 4);
            }

            if (dirIndex == 3)
            {
                characterSprites[playerSlot].buildTurnedImages(spritePalette, -1, -1, 3);
            }
        }

        characterSprites[playerSlot].finishLoading();
    }

    private static void loadStageConfig()
    {
        byte gridCol = selectedPlanet;
        byte gridRow = selectedLevel;
        gameMode = (byte) levelStat(gridCol, gridRow, 0);
        maxPip = (byte) levelStat(gridCol, gridRow, 1);
        armCount = (byte) levelStat(gridCol, gridRow, 2);
        playerCount = (byte) levelStat(gridCol, gridRow, 4);
        handSize = (byte) levelStat(gridCol, gridRow, 5);
        opponent1Character = (byte) levelStat(gridCol, gridRow, 6);
        opponent2Character = (byte) levelStat(gridCol, gridRow, 7);
        opponent3Character = (byte) levelStat(gridCol, gridRow, 8);
        targetScore = levelStat(gridCol, gridRow, 3);
        teamPlay = false;

        // A count of 5 stands for 4 units with auto advance.
        if (playerCount == 5)
        {
            playerCount = 4;
            teamPlay = true;
        }

        int tier = 0;
        if (selectedPlanet >= 3)
        {
            tier = 1;
        }

        if (selectedPlanet >= 5)
        {
            tier = 2;
        }

        // Level is tier plus playerSkill, capped at 2. For example, column 4 with a playerSkill of
        // 1 gives 1 + 1 = 2, and column 6 with 1 gives 3, capped to 2.
        byte level = (byte) (tier + playerSkill);

        if (level > 2)
        {
            level = 2;
        }

        players = new Player2[playerCount];
        players[0] = new Player2((byte) -1, level);
        players[1] = new Player2(opponent1Character, level);

        if (playerCount >= 3)
        {
            players[2] = new Player2(opponent2Character, level);
        }

        if (playerCount >= 4)
        {
            players[3] = new Player2(opponent3Character, level);
        }

        assignRoles();
    }

    private static void handleMainMenu(int event)
    {
        if (event == 2)
        {
            applyStepChange();

            switch (screenStep)
            {
                case 0:
                    if (hasNewKeyInput())
                    {
                        offscreenGraphics.setClip(0, 22, 128, 116);
                        bannerSprite.setPalette(1);
                        bannerSprite.drawFrame(offscreenGraphics, 0, 0, 0, 0, 0, 0);
                        offscreenGraphics.setClip(0, 0, 128, 116);
                        showMainMenuStep((byte) 1);
                    }

                    return;

                case 1:
                    if (handleNavigation())
                    {
                        if (currentItemId == 8001)
                        {
                            selectedLevel = savedLevel;
                            selectedPlanet = savedPlanet;
                            gameType = 0;
                            startLoadingScreen(loadBuffer != null ? 2 : 1);
                        }

                        if (currentItemId == 8002)
                        {
                            startNewGame();
                        }

                        if (currentItemId == 8009)
                        {
                            showMainMenuStep((byte) 2);
                        }

                        if (currentItemId == 8008)
                        {
                            pushState(5);
                        }

                        if (currentItemId == 8017)
                        {
                            startLoadingScreen(6);
                        }

                        if (currentItemId == 8004)
                        {
                            replaceState(13);
                        }
                    }

                    if (moreGamesUnseen && tickCount % 6 == 0)
                    {
                        dirtyFlags |= 255;
                    }

                    return;

                case 2:
                    if (updateDialog())
                    {
                        if (choice != 0)
                        {
                            setStep((byte) 1);
                        }
                        else
                        {
                            quitRequested = true;
                        }
                    }

                    return;

                case 3:
                    if (updateDialog())
                    {
                        showMainMenuStep((byte) 1);
                        selectItem(0);
                    }

                    return;
            }
        }
        else if (event == 3)
        {
            switch (screenStep)
            {
                case 0:
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);

                    if (tickCount % 6 >= 3)
                    {
                        dialogFont.drawText(screenGraphics, statusText, 64, 81, 3, 0);
                    }

                    return;

                case 1:
                    if ((1 & dirtyFlags) == 1)
                    {
                        screenGraphics.drawImage(backgroundImage, 0, 0, 0);

                        if (currentState == 2)
                        {
                            drawList(screenGraphics);
                            drawSoftKeys(screenGraphics);
                        }
                    }

                    if (moreGamesUnseen && tickCount % 6 >= 3 && currentState == 2 && AdManager.frameCounter)
                    {
                        screenGraphics.drawImage(moreGamesBadge, moreGamesBadgeX, moreGamesBadgeY + 3, 0);
                    }

                    return;

                case 2:
                case 3:
                    if ((255 & dirtyFlags) == 255)
                    {
                        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    }

                    paintDialog(screenGraphics);
                    return;
            }
        }
        else if (event == 0)
        {
            playSound(28);
            // skipToList is consumed here: it is acted on once, then cleared.
            showMainMenuStep(skipToList ? (byte) 1 : (byte) 0);
            skipToList = false;
        }
        else if (event == 1)
        {
            bannerSprite = null;
        }
    }

    private static void showMainMenuStep(byte menuStep)
    {
        if (menuStep == 1)
        {
            menuItems[0] = dataLoaded ? 8001 : 8002;

            if (!AdManager.frameCounter)
            {
                menuItems[moreGamesItem] = 0;
            }

            openList(menuItems, 14, 61, 20, 10, 0, (byte) 2);
            layoutList(false);

            if (dataLoaded)
            {
                int stars = 0;

                for (byte planetIndex = 0; planetIndex < 7; ++planetIndex)
                {
                    stars += starPercent(planetIndex);
                }

                labels[0] = new StringBuffer().append(labels[0]).append(" ").append(String.valueOf(stars / 7)).append("%").toString();
            }

            if (AdManager.frameCounter)
            {
                menuFont.measureText(labels[moreGamesItem], -1, -1);
                // Places the overlay from the measured value and the row of moreGamesItem.
                // handleMainMenu paints it at y moreGamesBadgeY + 3.
                moreGamesBadgeX = 64 + Sprite.textWidth / 2 + 4;
                moreGamesBadgeY = listTopY + menuFont.lineHeight * moreGamesItem + 2;
                labels[moreGamesItem] = new StringBuffer().append("^").append(String.valueOf(3)).append(labels[moreGamesItem]).toString();
            }

            setSoftKeys(0, 5004);
        }
        else if (menuStep == 0)
        {
            statusText = dialogFont.wrapText(getString(5016), 118);
        }

        if (menuStep == 2)
        {
            openDialog(getString(8026), 6, 58, 116, -1, 10, (byte) 1, 3);
        }

        if (menuStep == 3)
        {
            openDialog(getString(5066), 6, 58, 116, -1, 9, (byte) 1, 3);
        }

        restartStep(menuStep);
    }

    private static void startNewGame()
    {
        savedPlanet = savedLevel = selectedLevel = selectedPlanet = 0;
        gameType = 0;
        startLoadingScreen(4);
    }

    // 2 advances the game logic, 3 paints the frame, 0 and 1 start and release the game.
    private static void handleMatch(int event) {
        if (event == 2) {
            applyStepChange();
            if (isKeyNewlyPressed(32768) && dialogClosed && rightSoftKey != 0) {
                stopPlayback();
                pushState(5);
                return;
            }
            switch (screenStep) {
                case 0:
                    // The step repeats each frame without advancing while the next seat is the one
                    // running the idle animation. That seat is freed when the idle block below
                    // resets idleSeat to -1.
                    if (wrapSeat(playerIndex, 1) == idleSeat) {
                        break;
                    }
                    playerIndex = wrapSeat(playerIndex, 1);
                    activePlayer = players[playerIndex];
                    drawCount = 0;
                    if (passCount > 0 && (!teamPlay || passCount != 2)
                            && showBubble(wrapSeat(playerIndex, -passCount - 1), (byte) 0, false)) {
                        setStep((byte) 13);
                        queueStep((byte) 1);
                        break;
                    }
                case 1:
                    System.gc();
                    if (gameType == 0) {
                        packSaveData();
                        // Saves only when no piece is on the board and player 0 holds handSize
                        // tiles.
                        if (centreTile == null && players[0].hand.count == handSize) {
                            flushSaveData();
                        }
                    }
                    if (!activePlayer.canPlay()) {
                        if (canDraw(false)) {
                            waitFrames = 5;
                            setStep((byte) 15);
                            if (playerIndex == 0 && showOneTimeHint(18)) {
                                queueStep((byte) 24);
                            } else if (drawCount == 0 && showBubble(playerIndex, (byte) 1, false)) {
                                queueStep((byte) 13);
                            }
                            queueStep((byte) 7);
                            break;
                        }
                        // passCount counts seats in a row that reached here with canDraw false,
                        // and step 8 resets it after a play. When every seat has failed, the round
                        // ends with the seat that scoreRound returns.
                        passCount++;
                        previousSeatPassed = true;
                        if (passCount >= playerCount) {
                            roundWinner = scoreRound();
                            endRound();
                            break;
                        }
                        if (playerIndex == 0 && showOneTimeHint(26)) {
                            setStep((byte) 24);
                        } else {
                            showBubble(playerIndex, (byte) 6, true);
                            setStep((byte) 13);
                            dirtyFlags = 0;
                        }
                        queueStep((byte) 0);
                        break;
                    }
                    if (playerIndex != 0) {
                        selectedTile = activePlayer.pickBox();
                        selectedSlot = selectedTile.state;
                        setStep((byte) 15);
                        queueStep((byte) 5);
                        break;
                    }
                    selectedTile = focusPiece != null ? focusPiece : firstVisible[0];
                    setSoftKeys(canDraw(true) ? 5000 : 0, -1);
                    if (centreTile != null && (showOneTimeHint(10) || showOneTimeHint(5))) {
                        setStep((byte) 24);
                        queueStep((byte) 2);
                        break;
                    }
                    setStep((byte) 2);
                    break;
                case 2: {
                    selectedTile = selectTarget(selectedTile);
                    scrollByKeys();
                    stepScroll();
                    if (checkCheatCodes()) {
                        return;
                    }
                    if (isKeyNewlyPressed(2097184) && arrowCursor.done) {
                        // The low byte of selectedTile.state holds one bit per slot the piece can
                        // go to. Zero means no legal slot, and the press counts as a failed pick.
                        if ((selectedTile.state & 0xff) != 0) {
                            failCount = 0;
                            setSoftKeys(0, -1);
                            if (centreTile == null) {
                                waitFrames = 5;
                                setStep((byte) 15);
                                queueStep((byte) 5);
                            } else {
                                selectedTile.setPosition(selectedTile.posX, 88);
                                int count = 0;
                                int firstSlot = -1;
                                // Counts the set slot bits among the first armCount slots and
                                // keeps the lowest one. With state 0b0101 and armCount 4, count is
                                // 2 and firstSlot is 0. A single legal slot commits at once; more
                                // than one opens step 3 to choose.
                                for (int i = 0; i < armCount; i++) {
                                    if ((selectedTile.state & 1 << i) != 0) {
                                        count++;
                                        if (firstSlot == -1) {
                                            firstSlot = i;
                                        }
                                    }
                                }
                                selectedSlot = firstSlot;
                                if (count == 1) {
                                    setSoftKeys(0, -1);
                                    waitFrames = 5;
                                    setStep((byte) 15);
                                    queueStep((byte) 5);
                                } else {
                                    scrollIntoView(markers[selectedSlot].y, 0);
                                    highlightCursor.setAnimation(armSpots[selectedSlot][3], true);
                                    highlightCursor.setPosition(armSpots[selectedSlot][0], armSpots[selectedSlot][1]);
                                    setStep((byte) 3);
                                    setSoftKeys(5001, -1);
                                }
                            }
                        } else {
                            failCount++;
                            arrowCursor.setAnimation(1, false);
                            arrowCursor.setPosition(selectedTile.posX, selectedTile.posY);
                            vibratePhone(200);
                            playSound(78);
                        }
                    }
                    if (isKeyNewlyPressed(16384) && canDraw(true)) {
                        setStep((byte) 7);
                    }
                    if (!arrowCursor.done) {
                        arrowCursor.update();
                        if (arrowCursor.done && failCount >= 3) {
                            failCount = 0;
                            setDialogPortrait(hostPortrait);
                            openDialog(getString(7008), 0, 12, 128, 73, 10, (byte) 0, 20);
                            setStep((byte) 25);
                        }
                    }
                    scrollBackArrow.update();
                    scrollForwardArrow.update();
                    break;
                }
                case 3: {
                    int selected = -1;
                    if (isKeyNewlyPressed(262160)) {
                        selected = 0;
                    }
                    if (isKeyNewlyPressed(524352)) {
                        selected = 1;
                    }
                    if (isKeyNewlyPressed(131076)) {
                        selected = armCount == 2 ? 0 : 2;
                    }
                    if (isKeyNewlyPressed(1048832)) {
                        selected = armCount == 2 ? 1 : 3;
                    }
                    // A direction counts only if its slot bit is set in selectedTile.state.
                    // Otherwise selected falls back to -1, so it neither moves the highlight nor
                    // commits below.
                    if (selected >= 0 && (selectedTile.state & 1 << selected) != 0) {
                        selectedSlot = selected;
                        scrollIntoView(markers[selectedSlot].y, 0);
                        highlightCursor.setAnimation(armSpots[selectedSlot][3], true);
                        highlightCursor.setPosition(armSpots[selectedSlot][0], armSpots[selectedSlot][1]);
                    } else {
                        selected = -1;
                    }
                    for (int i = 0; i < armCount; i++) {
                        markers[i].update();
                    }
                    highlightCursor.update();
                    scrollByKeys();
                    stepScroll();
                    if (isKeyNewlyPressed(16384)) {
                        selectedTile.setPosition(selectedTile.posX, selectedTile.posY + 2);
                        setStep((byte) 2);
                        setSoftKeys(canDraw(true) ? 5000 : 0, -1);
                    }
                    if (!isKeyNewlyPressed(2097184) && (armCount >= 8 || !isDoubleTap(1966420) || selected < 0)) {
                        break;
                    }
                    waitFrames = 5;
                    setStep((byte) 15);
                    queueStep((byte) 5);
                    setSoftKeys(0, -1);
                    break;
                }
                case 4:
                    movingTile = arms[selectedSlot].tail;
                    // 1179908 is 131076 | 1048832, the up and down masks. setFlags receives the
                    // current bit 0 and the inverse of bit 1, and openEnds is then recomputed
                    // for the new flags.
                    if (isKeyNewlyPressed(1179908)) {
                        movingTile.setFlags((movingTile.flags & 1) != 0, (movingTile.flags & 2) == 0);
                        openEnds[selectedSlot] = pickValue(movingTile, (placementSpot[2] & 2) == 0);
                    }
                    if (isKeyNewlyPressed(2097184)) {
                        setStep((byte) 8);
                        setSoftKeys(0, -1);
                    }
                    // Cancel undoes the placement. savedOpenEnd holds the slot value saved in step
                    // 9 before orientCard, and the piece goes from the slot stack back into player
                    // 0's hand as its anchor.
                    if (isKeyNewlyPressed(16384)) {
                        openEnds[selectedSlot] = savedOpenEnd;
                        selectedTile = arms[selectedSlot].tail;
                        arms[selectedSlot].removeBox(selectedTile);
                        players[0].hand.insert(selectedTile, 1);
                        firstVisible[0] = selectedTile;
                        focusPiece = selectedTile;
                        arrangeHand(0);
                        placeArmMarker(selectedSlot);
                        selectedTile.setPosition(selectedTile.posX, selectedTile.posY + 2);
                        setStep((byte) 2);
                        setSoftKeys(canDraw(true) ? 5000 : 0, -1);
                    }
                    break;
                case 5:
                    if (centreTile == null) {
                        selectedSlot = -1;
                    }
                    if (centreTile != null && isCrosswiseDouble(selectedTile)) {
                        selectedTile.flags |= 8;
                    }
                    computeSlot(selectedSlot, placementSpot, selectedTile);
                    setStep((byte) 16);
                    queueStep((byte) 6);
                    if ((placementSpot[2] & 1) != 0) {
                        scrollIntoView(placementSpot[1], 24);
                        break;
                    }
                    scrollIntoView(placementSpot[1], 13);
                    break;
                case 6:
                    if (playerIndex == 0) {
                        // cueFrame is the button frame at which step 9 releases the tile. It is
                        // 6 for a plain play, and the button's own value when confirm is held or
                        // only one cell is left.
                        if (!isKeyHeld(2097184) && players[playerIndex].hand.count != 1) {
                            characterAnims[playerIndex].setAnimation(1, false);
                            cueFrame = 6;
                        } else {
                            characterAnims[playerIndex].setAnimation(3, false);
                            cueFrame = characterAnims[playerIndex].getDuration();
                        }
                        characterAnims[playerIndex].setPosition(rightHandX, 116);
                        movingTile = null;
                    } else {
                        activePlayer.hand.removeBox(selectedTile);
                        orientCard(selectedTile, selectedSlot, openEnds, placementSpot);
                        animateToBoard(selectedTile, playerIndex, placementSpot[0] + panX, placementSpot[1] + panY);
                        int attitude = characterTrait(playerIndex, 0);
                        int anim;
                        // lastTileForcefulChance and forcefulChance each have three entries, so
                        // attitude must stay within 0..2. A plain animation (0 or 1) needs one of
                        // the first two tests to pass and a roll of at least
                        // forcefulChance[attitude]; otherwise animation 2 plays.
                        if ((!isSeatEmpty(1) && activePlayer.hand.count != 0
                                || randomRange(0, 100) >= lastTileForcefulChance[attitude] && !allEndsMatch())
                                && randomRange(0, 100) >= forcefulChance[attitude]) {
                            anim = randomRange(0, 1);
                        } else {
                            anim = 2;
                        }
                        characterAnims[playerIndex].setAnimation(anim, false);
                        characterAnims[playerIndex].setPosition(seatLayout[activePlayer.seatPosition][0], seatLayout[activePlayer.seatPosition][1]);
                        cueFrame = characterAnims[playerIndex].getDuration();
                    }
                    setStep((byte) 9);
                    // Step 4 is queued only for player 0, with a piece on the board, more than one
                    // tile left, and a placed wild tile that is not a double.
                    if (isWildTile(selectedTile) && selectedTile.high != selectedTile.low && playerIndex == 0
                            && centreTile != null && activePlayer.hand.count > 1) {
                        queueStep((byte) 4);
                        break;
                    }
                    queueStep((byte) 8);
                    break;
                case 7:
                    arrowCursor.setPosition(17, 3);
                    arrowCursor.setAnimation(0, false);
                    setStep((byte) 11);
                    queueStep((byte) 10);
                    playSound(77);
                    break;
                case 8: {
                    if (playerIndex == 0) {
                        focusPiece = firstVisible[0];
                    }
                    passCount = 0;
                    previousSeatPassed = false;
                    activePlayer.score += countBonus(openEnds, null, -1);
                    if (playerIndex != 0 && characterAnims[playerIndex].kind == 2 && showOneTimeHint(6)) {
                        setStep((byte) 24);
                        queueStep((byte) 12);
                    } else {
                        setStep((byte) 12);
                    }
                    if (activePlayer.hand.count == 0) {
                        break;
                    }
                    // Pans the board so selectedTile lands at (52, 42) before step 14 reveals the
                    // stack. This happens only in game modes whose modeRules column 1 is 1 and
                    // with more than two slots.
                    if (selectedTile != null && centreTile != null && selectedTile.high == selectedTile.low
                            && centreTile.high != centreTile.low
                            && modeRules[gameMode][1] == 1 && armCount > 2) {
                        panTargetX = 52 - selectedTile.posX;
                        panTargetY = 42 - selectedTile.posY;
                        revealCount = 0;
                        queueStep((byte) 14);
                    }
                    queueStep(gameMode == 7 ? (byte) 1 : (byte) 0);
                    if (activePlayer.hand.count == 1) {
                        playSound(18);
                    }
                    break;
                }
                case 9: {
                    Button entry = characterAnims[playerIndex];
                    entry.update();
                    if (playerIndex == 0 && entry.timer == 0) {
                        // For player 0 the tile leaves the hand only when the button reaches frame
                        // cueFrame. Opponents place it in step 6 already.
                        if (entry.frame == cueFrame) {
                            if (selectedTile == firstVisible[0]) {
                                firstVisible[0] = firstVisible[0].next;
                                if (firstVisible[0] == null) {
                                    firstVisible[0] = selectedTile.prev;
                                }
                            }
                            activePlayer.hand.removeBox(selectedTile);
                            if (selectedSlot != -1) {
                                // Saved before orientCard so that cancel in step 4 can put the
                                // slot value back.
                                savedOpenEnd = openEnds[selectedSlot];
                            }
                            orientCard(selectedTile, selectedSlot, openEnds, placementSpot);
                            animateToBoard(selectedTile, playerIndex, placementSpot[0] + panX, placementSpot[1] + panY);
                            paintPlayer(offscreenGraphics, 0, 2048);
                        }
                        if (entry.frame == 4) {
                            entry.setPosition(selectedTile.posX, 116);
                        }
                        // The frame count comes from characterSprites[0] for every seat. The button
                        // returns to rightHandX four frames before its animation ends.
                        if (entry.frame == characterSprites[0].frameCounts[entry.kind] - 4) {
                            entry.setPosition(rightHandX, 116);
                        }
                    }
                    if (entry.frame >= cueFrame) {
                        if ((playerIndex == 0 && entry.kind == 3 || playerIndex != 0 && entry.kind == 2)
                                && entry.frame == cueFrame && entry.timer == 0) {
                            shakeOffset = 4;
                            vibratePhone(200);
                            playSound(75);
                        }
                        if (movingTile != null && !stepAnim(3)) {
                            if (playerIndex == 0) {
                                firstVisible[0] = activePlayer.hand.head;
                                arrangeHand(playerIndex);
                                paintPlayer(offscreenGraphics, 0, 2048);
                            }
                            settleCard(selectedTile, selectedSlot);
                            paintArms(offscreenGraphics);
                            movingTile = null;
                            if (playerIndex == 0 && entry.kind != 3 || playerIndex != 0 && entry.kind != 2) {
                                playSound(76);
                            }
                        }
                    }
                    if (movingTile == null && entry.done) {
                        animatingSeats &= ~(1 << playerIndex);
                        advanceStep();
                    }
                    break;
                }
                case 10:
                    if (playerIndex == 0) {
                        activePlayer.hand.insert(movingTile, 1);
                        firstVisible[0] = activePlayer.hand.head;
                        focusPiece = firstVisible[0];
                        arrangeHand(playerIndex);
                    } else {
                        activePlayer.hand.insert(movingTile, 0);
                        // Step 11 sets bit 4 only on tiles flying to an opponent, and the paint
                        // tail draws such tiles with paintPieceBack. The bit is cleared once the
                        // tile is in the opponent's hand.
                        movingTile.flags &= ~4;
                    }
                    drawCount++;
                    // In game mode 6 a seat draws once and play moves on with previousSeatPassed
                    // set. Otherwise the draw repeats in step 1. drawCount is compared with a fresh
                    // random value on every draw, so the interruption is a chance each time, not a
                    // fixed count.
                    if (gameMode == 6) {
                        setStep((byte) 0);
                        previousSeatPassed = true;
                        break;
                    }
                    if (drawCount == randomRange(1, 5) && showBubble(wrapSeat(playerIndex, -1), (byte) 0, true)) {
                        setStep((byte) 13);
                        queueStep((byte) 1);
                        break;
                    }
                    setStep((byte) 1);
                    break;
                case 11:
                    if (arrowCursor.done) {
                        if (!stepAnim(3)) {
                            advanceStep();
                        }
                        Box piece;
                        if (playerIndex == 0 && (piece = firstVisible[0]).posX < targetPosX + 13) {
                            for (; piece != null; piece = piece.next) {
                                piece.setPosition(piece.posX + 2, piece.posY);
                            }
                            if (leftHandX > targetPosX) {
                                leftHandX -= 2;
                            }
                            if (rightHandX < targetPosX + 65) {
                                rightHandX += 2;
                            }
                        }
                        break;
                    }
                    arrowCursor.update();
                    if (arrowCursor.done) {
                        Box box = stock.head;
                        stock.removeBox(box);
                        if (playerIndex != 0) {
                            box.flags |= 4;
                        }
                        animateToHand(box, playerIndex);
                        paintStock(offscreenGraphics, 255);
                    }
                    break;
                case 12: {
                    boolean done = true;
                    if (hasNewKeyInput()) {
                        // Any new key press snaps the displayed scores in shownScores to the real
                        // ones. Otherwise they move one point per frame toward them.
                        for (int p = 0; p < playerCount; p++) {
                            shownScores[p] = players[p].score;
                        }
                    } else {
                        for (int p = 0; p < playerCount; p++) {
                            if (shownScores[p] > players[p].score) {
                                shownScores[p]--;
                            }
                            if (shownScores[p] < players[p].score) {
                                shownScores[p]++;
                            }
                            if (shownScores[p] != players[p].score) {
                                done = false;
                            }
                        }
                    }
                    if (done) {
                        if (activePlayer.hand.count == 0 && !roundEnded) {
                            roundWinner = scoreRound();
                            endRound();
                        } else {
                            advanceStep();
                        }
                        for (int p = 0; p < playerCount; p++) {
                            paintPlayer(offscreenGraphics, p, 4);
                        }
                    }
                    break;
                }
                case 13: {
                    boolean busy = (animatingSeats & 1 << speakerIndex) != 0;
                    // The bubble grows one quarter per frame up to 4 while bubbleTimer is positive.
                    // Confirm empties bubbleTimer. In browsingBubbles the +1 cancels the decrement
                    // below, so the bubble stays until confirm is pressed. It then shrinks by 2 per
                    // frame (4, 2, 0), and never while the seat's button animation is still
                    // running.
                    if (bubbleScale < 4 && bubbleTimer > 0) {
                        bubbleScale++;
                        dirtyFlags |= 2;
                    } else {
                        if (isKeyNewlyPressed(2097184)) {
                            bubbleTimer = 0;
                        } else if (browsingBubbles) {
                            bubbleTimer = bubbleTimer + 1;
                        }
                        if (--bubbleTimer <= 0 && !busy) {
                            dirtyFlags |= 2;
                            if ((bubbleScale -= 2) <= 0) {
                                if (browsingBubbles) {
                                    // In browsingBubbles, closing the bubble moves straight to the
                                    // next seat, skipping the one running the idle animation. It
                                    // repaints everything through 0x2ff instead of popping the
                                    // step.
                                    do {
                                        playerIndex = wrapSeat(playerIndex, 1);
                                    } while (playerIndex == idleSeat);
                                    activePlayer = players[playerIndex];
                                    showBubble(playerIndex, (byte) 7, true);
                                    dirtyFlags |= 0x2ff;
                                } else {
                                    advanceStep();
                                }
                            }
                        }
                    }
                    if (busy) {
                        if (characterAnims[speakerIndex].done) {
                            animatingSeats &= ~(1 << speakerIndex);
                        } else {
                            characterAnims[speakerIndex].update();
                            if (characterAnims[speakerIndex].frame == cueFrame && characterAnims[speakerIndex].timer == 0) {
                                playSound(79);
                            }
                        }
                    }
                    break;
                }
                case 14:
                    if (revealCount > 0) {
                        // revealCount rises by one every third tickCount, and the step pops once it
                        // passes the stack size. The paint pass shows only boxes whose kind is
                        // below revealCount - 1, so the stack appears one box at a time.
                        if (tickCount % 3 == 0) {
                            revealCount++;
                            if (revealCount >= arms[rebuiltArm].count + 1) {
                                advanceStep();
                            }
                        }
                        break;
                    }
                    panX += (panTargetX - panX) / 5;
                    panY += (panTargetY - panY) / 5;
                    if (Math.abs(panTargetX - panX) < 5 && Math.abs(panTargetY - panY) < 5) {
                        revealCount = 1;
                        recentreLayout(selectedTile);
                    }
                    break;
                case 15:
                    // Callers set waitFrames to 5 before entering this countdown. The value
                    // reloaded on exit is 2 in fastPlay, or randomRange(2, 10) otherwise, and it
                    // applies only to entries that do not set waitFrames themselves.
                    if (waitFrames <= 0) {
                        waitFrames = fastPlay ? 2 : randomRange(2, 10);
                        advanceStep();
                        break;
                    }
                    waitFrames--;
                    break;
                case 16:
                    if (!stepScroll()) {
                        advanceStep();
                    }
                    break;
                case 17:
                    if (updateDialog()) {
                        advanceStep();
                        break;
                    }
                    if (isKeyNewlyPressed(1966420)) {
                        // Horizontal seats 0 and 2 scroll with left and right; vertical seats 1
                        // and 3 scroll with up and down. A hand shows five tiles starting at
                        // firstVisible[p], so with 8 tiles the anchor stays within positions 0..3.
                        for (int p = 0; p < playerCount; p++) {
                            byte seat = players[p].seatPosition;
                            int pos = players[p].hand.indexOf(firstVisible[p]);
                            if ((isKeyNewlyPressed(131076) && (seat == 1 || seat == 3)
                                    || isKeyNewlyPressed(262160) && (seat == 0 || seat == 2)) && pos > 0) {
                                firstVisible[p] = firstVisible[p].prev;
                                arrangeHand(p);
                            }
                            if ((isKeyNewlyPressed(1048832) && (seat == 1 || seat == 3)
                                    || isKeyNewlyPressed(524352) && (seat == 0 || seat == 2))
                                    && pos < players[p].hand.count - 5) {
                                firstVisible[p] = firstVisible[p].next;
                                arrangeHand(p);
                            }
                        }
                        dirtyFlags |= 4;
                    }
                    break;
                case 18:
                    // Cursor grid: x runs from 18 to 96 in steps of 13, giving 7 columns, and y is
                    // 59 or 93. Every move wraps. Input is ignored until revealCount, raised by 2
                    // per frame, reaches 28.
                    if (revealCount >= 28) {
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
                            startAnim(stock.head, cursorPosX, cursorPosY,
                                    seatLayout[players[0].seatPosition][4] - 6, 92);
                            setStep((byte) 19);
                        }
                        if (isKeyNewlyPressed(1966420)) {
                            dirtyFlags |= 0xff;
                        }
                        break;
                    }
                    revealCount += 2;
                    dirtyFlags |= 0xff;
                    break;
                case 19:
                    if (movingTile != null) {
                        if (!stepAnim(3)) {
                            movingTile = null;
                            highlightCursor.setAnimation(0, false);
                            Box box = stock.head;
                            // stock must hold at least playerCount boxes, because one
                            // box is parked at the edge of each seat. Seat 0 uses y 92, seat 2 y
                            // 0, seat 1 x 0 and seat 3 x 115.
                            for (int p = 0; p < playerCount; p++) {
                                byte seat = players[p].seatPosition;
                                box.setFlags(true, false);
                                if (seat == 0) {
                                    box.setPosition(seatLayout[seat][0] - 6, 92);
                                }
                                if (seat == 2) {
                                    box.setPosition(seatLayout[seat][0] - 6, 0);
                                }
                                if (seat == 1) {
                                    box.setPosition(0, seatLayout[seat][1] - 12);
                                }
                                if (seat == 3) {
                                    box.setPosition(115, seatLayout[seat][1] - 12);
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
                    if (updateDialog()) {
                        if (modeRules[gameMode][0] == 1 && roundWinner == -1) {
                            scheduleDeal();
                        } else {
                            startPlayerTurn();
                        }
                    }
                    break;
                case 21:
                    if (updateDialog()) {
                        int menu;
                        if (gameType == 0) {
                            boolean offer = false;
                            // selectedPlanet 7 lies outside the 0..6 planets of levelStates. Row 0
                            // or 1 there keeps the two offers apart. Bit 7 of unlockMask lets the
                            // final-cell offer appear only once.
                            if (selectedPlanet == 3 && canUnlock(selectedPlanet + 1, bankTotal, totalScore)
                                    && (unlockMask & 1 << selectedPlanet + 1) == 0) {
                                offer = true;
                                selectedPlanet = 7;
                                selectedLevel = 0;
                            }
                            if (selectedPlanet == 6 && selectedLevel == 4 && levelStates[selectedPlanet][selectedLevel] == 2
                                    && (unlockMask & 0x80) == 0) {
                                unlockMask |= 0x80;
                                offer = true;
                                selectedPlanet = 7;
                                selectedLevel = 1;
                            }
                            menu = offer ? 5 : 1;
                        } else {
                            menu = 3;
                        }
                        startLoadingScreen(menu);
                        return;
                    }
                    break;
                case 22: {
                    int best;
                    int winnerCount;
                    // In teamPlay mode seats 0 and 2 play against seats 1 and 3. winnerCount is 4
                    // when the team totals are equal and 2 otherwise, since both members of the
                    // winning team share the win.
                    if (teamPlay) {
                        int teamScore = players[0].score + players[2].score;
                        int enemyScore = players[1].score + players[3].score;
                        best = teamScore > enemyScore ? teamScore : enemyScore;
                        winnerCount = teamScore == enemyScore ? 4 : 2;
                    } else {
                        int topScore = players[seatsByRank[0]].score;
                        // seatsByRank lists seats by rank, with seatsByRank[0] first. In game modes
                        // 6 and 7 a lower score ranks better: best comes from the last entry, and
                        // rank counts opponents with a lower score than player 0.
                        best = gameMode != 6 && gameMode != 7 ? topScore : players[seatsByRank[playerCount - 1]].score;
                        winnerCount = 1;
                        for (int p = 1; p < playerCount && players[seatsByRank[p]].score == topScore; p++) {
                            winnerCount++;
                        }
                    }
                    // The game ends once the deciding score reaches targetScore. Otherwise
                    // startRound begins the next round.
                    if (best >= targetScore) {
                        byte rank = 0;
                        if (teamPlay) {
                            if (seatsByRank[2] == 0 || seatsByRank[3] == 0) {
                                rank = (byte) (playerCount - 1);
                            }
                        } else {
                            for (int p = 1; p < playerCount; p++) {
                                if (gameMode != 6 && gameMode != 7 ? players[0].score < players[p].score
                                        : players[0].score > players[p].score) {
                                    rank++;
                                }
                            }
                        }
                        int bonus = 0;
                        if (gameType == 0) {
                            // The prize is split among tied winners. priceOf 2500 with 4
                            // players and 2 winners gives 5000. Only first place adds it to
                            // bankTotal, while recordLevelResult runs for any rank.
                            bonus = priceOf(selectedPlanet, selectedLevel) * playerCount / winnerCount;
                            if (rank == 0) {
                                bankTotal += bonus;
                            }
                            recordLevelResult(rank);
                        }
                        String[] args = new String[playerCount + 1];
                        args[0] = formatWithCommas(bonus);
                        for (int p = 0; p < playerCount; p++) {
                            args[1 + p] = players[seatsByRank[p]].label;
                        }
                        statusText = formatMessage(getString(5021 + winnerCount - 1), args);
                        statusText = statusText + "\n"
                                + formatMessage(getString(5072),
                                new String[]{formatWithCommas(bankTotal), formatWithCommas(totalScore)});
                        statusText = uiFont.wrapText(statusText, 119);
                        setDialogPortrait(hostPortrait);
                        openDialog("", 0, 0, 128, 116, 9, (byte) 0, 0);
                        setStep((byte) 21);
                        break;
                    }
                    startRound();
                    break;
                }
                case 23:
                    dealCards();
                    if (modeRules[gameMode][0] == 1 && roundWinner == -1) {
                        startPlayerTurn();
                        break;
                    }
                    pickActivePlayer();
                    break;
                case 24:
                    if (updateDialog()) {
                        advanceStep();
                    }
                    break;
                case 25:
                    if (updateDialog()) {
                        if (choice != 0) {
                            setStep((byte) 2);
                            break;
                        }
                        hintsOn = true;
                        saveSettings();
                        shownMessages &= ~(1L << 10 + gameMode);
                        shownMessages &= ~(1L << 18 + gameMode);
                        shownMessages &= ~(1L << 26 + gameMode);
                        shownMessages &= ~(1L << 34 + gameMode);
                        shownMessages &= ~(1L << 42 + gameMode);
                        if (gameMode == 6) {
                            shownMessages &= ~0x100L;
                            shownMessages &= ~0x200L;
                        }
                        showOneTimeHint(centreTile == null ? 34 : 10);
                        setStep((byte) 24);
                        queueStep((byte) 2);
                    }
                    break;
                default:
                    break;
            }
            // Idle animation for opponents, run only during play steps 0 to 16. When
            // idleCooldown reaches 0, a random seat 1..playerCount-1 starts its button animation,
            // unless it is the current seat or speakerIndex, or another animation is running. A
            // miss retries after 150 frames. While an animation runs, idleCooldown stays 0 and
            // idleSeat names that seat. When it finishes, the next one waits 150 to 450 frames.
            if (screenStep <= 16) {
                if (idleCooldown > 0) {
                    idleCooldown--;
                    if (idleCooldown == 0) {
                        idleSeat = (byte) randomRange(1, playerCount - 1);
                        if (idleSeat != playerIndex && idleSeat != speakerIndex && animatingSeats == 0) {
                            byte seat = players[idleSeat].seatPosition;
                            characterAnims[idleSeat].setAnimation(3, false);
                            characterAnims[idleSeat].setPosition(seatLayout[seat][0], seatLayout[seat][1]);
                            animatingSeats |= 1 << idleSeat;
                            dirtyFlags |= 0x200;
                        } else {
                            idleCooldown = 150;
                            idleSeat = -1;
                        }
                    }
                } else if (characterAnims[idleSeat].done) {
                    idleCooldown = randomRange(150, 450);
                    animatingSeats &= ~(1 << idleSeat);
                    dirtyFlags |= 0x200;
                    idleSeat = -1;
                } else {
                    dirtyFlags |= 0xff;
                    characterAnims[idleSeat].update();
                }
                if (playerIndex != 0 && !roundEnded) {
                    focusPiece = selectTarget(focusPiece);
                }
            }
            shakeOffset = -shakeOffset;
            if (shakeOffset > 0) {
                shakeOffset--;
            }
            repeatTimer--;
            // A new key press records its key code in repeatKeyCode and reloads repeatTimer with 5.
            if (hasNewKeyInput()) {
                repeatKeyCode = pressedKeyCode;
                repeatTimer = 5;
                return;
            }
        } else if (event == 3) {
            // Bit 0x200 of dirtyFlags repaints the whole scene through offscreenGraphics. A full
            // low byte (0xff) means backgroundImage is copied to screenGraphics once below, and the
            // cases skip their own copy.
            if ((0x200 & dirtyFlags) == 512) {
                paintScene(offscreenGraphics);
                if (screenStep > 16 && idleSeat > 0) {
                    characterAnims[idleSeat].paint(offscreenGraphics);
                }
                if (screenStep == 17 || screenStep == 21) {
                    drawHatching(offscreenGraphics);
                }
                if (screenStep == 18) {
                    drawHatching(offscreenGraphics);
                    String s = uiFont.wrapText(getString(5025), 108);
                    uiFont.drawText(offscreenGraphics, s, 64, 56, 33, 2);
                    drawSoftKeys(offscreenGraphics);
                }
            }
            if (shakeOffset != 0) {
                screenGraphics.translate(0, shakeOffset);
                dirtyFlags |= 0xff;
            }
            boolean cleared = (0xff & dirtyFlags) == 255;
            if (cleared) {
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            }
            // cases that leave the switch with a plain break paint the tile in flight
            drawing: {
                switch (screenStep) {
                    case 2:
                        paintPlayer(screenGraphics, playerIndex, 2303);
                        if (!arrowCursor.done) {
                            arrowCursor.paint(screenGraphics);
                        }
                        drawSelector(screenGraphics, selectedTile);
                        drawSoftKeys(screenGraphics);
                        // The arms are repainted only while up or down is held or after a full
                        // copy, not on every frame.
                        if (!isKeyHeld(1179908) && !cleared) {
                            break drawing;
                        }
                        paintArms(screenGraphics);
                        break drawing;
                    case 3:
                    case 4:
                        paintArms(screenGraphics);
                        screenGraphics.setClip(10, 16, 108, 66);
                        screenGraphics.translate(panX, panY);
                        if (screenStep == 3) {
                            Box piece;
                            if ((piece = arms[selectedSlot].tail) == null) {
                                piece = centreTile;
                            }
                            highlightCursor.paint(screenGraphics);
                            for (int p = 0; p < armCount; p++) {
                                if ((selectedTile.state & 1 << p) != 0) {
                                    markers[p].paint(screenGraphics);
                                }
                            }
                            if (rectsOverlap(armSpots[selectedSlot][0], armSpots[selectedSlot][1],
                                    armSpots[selectedSlot][2], piece.posX, piece.posY)) {
                                if ((armSpots[selectedSlot][2] & 1) != 0) {
                                    screenGraphics.clipRect(armSpots[selectedSlot][0],
                                            armSpots[selectedSlot][1], 13, 24);
                                } else {
                                    screenGraphics.clipRect(armSpots[selectedSlot][0],
                                            armSpots[selectedSlot][1], 24, 13);
                                }
                                paintPiece(screenGraphics, piece);
                            }
                        } else if (!isKeyNewlyPressed(16384) && tickCount % 6 >= 3) {
                            int topY = movingTile.posY - 6;
                            int x;
                            int length;
                            if ((movingTile.flags & 1) != 0) {
                                x = movingTile.posX + 6;
                                length = 23;
                            } else {
                                x = movingTile.posX + 12 + 6;
                                length = 12;
                            }
                            int bottomY = movingTile.posY + length + 6;
                            hudSprite.drawFrame(screenGraphics, 21, x, topY, 0, 0, 0);
                            hudSprite.drawFrame(screenGraphics, 24, x, bottomY, 0, 0, 0);
                        }
                        screenGraphics.translate(-panX, -panY);
                        screenGraphics.setClip(0, 0, 128, 116);
                        break drawing;
                    case 9: {
                        if (!cleared) {
                            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                        }
                        Button entry = characterAnims[playerIndex];
                        if (movingTile != null && entry.frame >= cueFrame) {
                            paintPiece(screenGraphics, movingTile);
                        }
                        if (entry.done) {
                            paintPlayer(screenGraphics, playerIndex, playerIndex == 0 ? 255 : 1);
                        } else {
                            if (playerIndex == 0) {
                                paintPlayer(screenGraphics, playerIndex, entry.kind == 0 ? 1279 : 767);
                            }
                            entry.paint(screenGraphics);
                        }
                        if (activePlayer.seatPosition == 2) {
                            paintStock(screenGraphics, 255);
                        }
                        break drawing;
                    }
                    case 10:
                        if (playerIndex != 0) {
                            break drawing;
                        }
                        break;
                    case 11:
                        break;
                    case 12:
                        for (int p = 0; p < playerCount; p++) {
                            paintPlayer(screenGraphics, p, 4);
                        }
                        break drawing;
                    case 13: {
                        if (!cleared) {
                            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                        }
                        if ((animatingSeats & 1 << speakerIndex) != 0) {
                            characterAnims[speakerIndex].paint(screenGraphics);
                        } else {
                            paintPlayer(screenGraphics, speakerIndex, 5);
                        }
                        if (players[speakerIndex].seatPosition == 2 || players[speakerIndex].seatPosition == 1) {
                            paintStock(screenGraphics, 255);
                        }
                        if (bubbleScale < 4) {
                            // Scales the bubble box about its centre. bubbleWidth 60 at scale 2
                            // gives a 30 px box shifted 15 px right.
                            int scaledW = bubbleWidth * bubbleScale / 4;
                            int scaledH = bubbleHeight * bubbleScale / 4;
                            int x = bubbleX + (bubbleWidth - scaledW >> 1);
                            int y = bubbleY + (bubbleHeight - scaledH >> 1);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRoundRect(x, y, scaledW + 1, scaledH + 1, 5, 5);
                            screenGraphics.setColor(33023);
                            screenGraphics.drawRoundRect(x, y, scaledW, scaledH, 5, 5);
                            break drawing;
                        }
                        screenGraphics.setColor(0);
                        screenGraphics.fillRoundRect(bubbleX, bubbleY, bubbleWidth + 1, bubbleHeight + 1, 5, 5);
                        screenGraphics.setColor(33023);
                        screenGraphics.drawRoundRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight, 5, 5);
                        // speech bubble tail points at the speaking seat
                        switch (players[speakerIndex].seatPosition) {
                            case 0:
                                hudSprite.drawFrame(screenGraphics, 8, bubbleX + (bubbleWidth >> 1), bubbleY + bubbleHeight + 1, 0, 0, 0);
                                break;
                            case 1:
                                hudSprite.drawFrame(screenGraphics, 5, bubbleX, bubbleY + (bubbleHeight >> 1), 0, 0, 0);
                                break;
                            case 2:
                                hudSprite.drawFrame(screenGraphics, 7, bubbleX + (bubbleWidth >> 1), bubbleY, 0, 0, 0);
                                break;
                            case 3:
                                hudSprite.drawFrame(screenGraphics, 6, bubbleX + bubbleWidth + 1, bubbleY + (bubbleHeight >> 1), 0, 0, 0);
                                break;
                            default:
                                break;
                        }
                        uiFont.drawText(screenGraphics, bubbleText, bubbleX + 2, bubbleY + 2, 20);
                        break drawing;
                    }
                    case 14: {
                        if (revealCount <= 0) {
                            paintArms(screenGraphics);
                            break drawing;
                        }
                        screenGraphics.setClip(10, 16, 108, 66);
                        paintBoard(screenGraphics);
                        if (rebuiltArm == 3 || rebuiltArm == (armCount == 8 ? 4 : 1)) {
                            paintPiece(screenGraphics, centreTile);
                        }
                        Box box = arms[rebuiltArm].head;
                        while (box != null) {
                            if (box.placeIndex < revealCount - 1) {
                                paintPiece(screenGraphics, box);
                            }
                            box = box.next;
                        }
                        if (rebuiltArm != 2) {
                            if (rebuiltArm == 0) {
                                paintPiece(screenGraphics, centreTile);
                            }
                        } else {
                            paintPiece(screenGraphics, centreTile);
                        }
                        for (int p = 0; p < playerCount; p++) {
                            paintPlayer(screenGraphics, p, ((animatingSeats & 1 << p) != 0 ? 0 : 1) | 4);
                        }
                        screenGraphics.setClip(0, 0, 128, 116);
                        break drawing;
                    }
                    case 16:
                        paintArms(screenGraphics);
                        break drawing;
                    case 17:
                        if ((2 & dirtyFlags) != 2 && (4 & dirtyFlags) != 4) {
                            break drawing;
                        }
                        dirtyFlags |= 6;
                        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                        paintDialog(screenGraphics);
                        for (int p = 0; p < playerCount; p++) {
                            paintPieceRow(screenGraphics, p, 5);
                        }
                        for (int p = 0; p < playerCount; p++) {
                            if (players[p].hand.count > 5) {
                                byte seat = players[p].seatPosition;
                                boolean horizontal = seat == 2 || seat == 0;
                                boolean canScrollBack = firstVisible[p].prev != null;
                                boolean canScrollForward = players[p].hand.indexOf(firstVisible[p]) + 5 < players[p].hand.count;
                                if (canScrollBack) {
                                    hudSprite.drawFrame(screenGraphics, horizontal ? 15 : 21, seatLayout[seat][6], seatLayout[seat][7], 0, 0, 0);
                                }
                                if (canScrollForward) {
                                    hudSprite.drawFrame(screenGraphics, horizontal ? 18 : 24, seatLayout[seat][8], seatLayout[seat][9], 0, 0, 0);
                                }
                            }
                        }
                        break drawing;
                    case 18:
                        if (cleared) {
                            int drawn = 0;
                            // Draws at most revealCount icons over the 14 grid positions. Once
                            // input is open, the icon under the cursor is drawn 5 px higher.
                            for (int y = 59; y <= 93; y += 34) {
                                for (int x = 18; x <= 96 && drawn < revealCount; drawn++, x += 13) {
                                    if (x == cursorPosX && y == cursorPosY && revealCount >= 28) {
                                        tileSprite.drawModule(screenGraphics, 2, x, y - 5, 0);
                                    } else {
                                        tileSprite.drawModule(screenGraphics, 2, x, y, 0);
                                    }
                                }
                            }
                        }
                        break drawing;
                    case 19:
                    case 20:
                        if (screenStep == 19 || cleared) {
                            if (!cleared) {
                                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                            }
                            if (modeRules[gameMode][0] == 1 && roundWinner == -1) {
                                if (movingTile != null) {
                                    tileSprite.drawModule(screenGraphics, 2, cursorPosX, cursorPosY, 0);
                                } else {
                                    Box box = stock.head;
                                    for (int p = 0; p < playerCount; p++) {
                                        if (highlightCursor.frame >= 1) {
                                            paintPiece(screenGraphics, box);
                                        } else {
                                            highlightCursor.setPosition(box.posX, box.posY);
                                            highlightCursor.paint(screenGraphics);
                                        }
                                        box = box.next;
                                    }
                                }
                            }
                        }
                        if (screenStep == 20) {
                            paintDialog(screenGraphics);
                        }
                        break drawing;
                    case 21: {
                        boolean textDirty = (2 & dirtyFlags) == 2;
                        paintDialog(screenGraphics);
                        if (dialogGrowStep >= 4) {
                            if (tickCount % 6 == 0 || textDirty) {
                                int y = 3;
                                for (int p = 0; p < playerCount; p++) {
                                    int style = teamPlay && p < 2 ? 2 : 0;
                                    Player2 entry = players[seatsByRank[p]];
                                    dialogFont.drawText(screenGraphics, entry.label, 46, y, 0, style);
                                    dialogFont.drawText(screenGraphics, String.valueOf(entry.score), 124, y, 8, style);
                                    y += dialogFont.lineHeight - 1;
                                }
                            }
                            if (tickCount % 6 >= 3) {
                                screenGraphics.setClip(46, 3 + blinkTimer * (dialogFont.lineHeight - 1), 79, dialogFont.lineHeight);
                                fillBackground(screenGraphics, 116);
                                screenGraphics.setClip(0, 0, 128, 116);
                            }
                            if (textDirty) {
                                uiFont.drawText(screenGraphics, statusText, 64, 80, 3);
                            }
                        }
                        break drawing;
                    }
                    case 24:
                    case 25:
                        paintDialog(screenGraphics);
                        break drawing;
                    default:
                        break drawing;
                }
                // Reached only from step 10 for player 0 and from step 11. Once the arrow is done,
                // movingTile must be set, because it is drawn without a null check.
                if (!cleared) {
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                }
                if (playerIndex == 0) {
                    paintPlayer(screenGraphics, playerIndex, 2303);
                }
                if (arrowCursor.done) {
                    if ((movingTile.flags & 4) != 0) {
                        paintPieceBack(screenGraphics, movingTile);
                    } else {
                        paintPiece(screenGraphics, movingTile);
                    }
                } else {
                    arrowCursor.paint(screenGraphics);
                    paintStock(screenGraphics, 2);
                }
            }
            if (screenStep <= 16) {
                if (idleSeat > 0) {
                    characterAnims[idleSeat].paint(screenGraphics);
                    if (players[idleSeat].seatPosition == 2) {
                        paintStock(screenGraphics, 255);
                    }
                }
                if (playerIndex != 0) {
                    paintPlayer(screenGraphics, 0, 2303);
                }
            }
            if (shakeOffset != 0) {
                screenGraphics.translate(0, -shakeOffset);
                return;
            }
        } else {
            if (event == 0) {
                skipToList = true;
                startRound();
                return;
            }
            if (event == 1) {
                releaseResources();
                saveProgress();
                flushSaveData();
            }
        }
    }

	/**
	 * Arrays are sized from armCount stacks and playerCount players, so both must be set, and
	 * players filled, before this runs and before startRound writes into them.
	 */
	private static void initBuffers() {
		openEnds = new byte[armCount];
		placementSpot = new int[3];
		armSpots = new int[armCount][4];
		shownScores = new int[playerCount];
		seatsByRank = new int[playerCount];
		firstVisible = new Box[playerCount];
		roundWinner = -1;
		characterAnims = new Button[playerCount];
		for (int i = 0; i < playerCount; i++) {
			characterAnims[i] = new Button(characterSprites[i]);
			players[i].score = 0;
			players[i].roundScore = 0;
		}

		arrowCursor = new Button(hudSprite);
		highlightCursor = new Button(tileSprite);
		markers = new Button[armCount];
		for (int i = 0; i < armCount; i++) {
			markers[i] = new Button(hudSprite);
		}

		scrollBackArrow = new Button(hudSprite);
		scrollForwardArrow = new Button(hudSprite);

		scrollBackArrow.setAnimation(2, true);
		scrollForwardArrow.setAnimation(3, true);
	}

	private static void startRound() {
		clearTiles();
		arms = new CellGroup[armCount];
		for (int i = 0; i < armCount; i++) {
			arms[i] = new CellGroup();
			openEnds[i] = -1;
		}
		stock = new CellGroup();
		for (int i = 0; i < playerCount; i++) {
			players[i].hand = new CellGroup();
			players[i].roundScore = 0;
			shownScores[i] = players[i].score;
		}
		// number of tiles in the set for the chosen size
		int tileCount = 28;
		if (maxPip == 9)
			tileCount = 55;
		if (maxPip == 12)
			tileCount = 91;
		boardRight = 64;
		boardLeft = 64;
		boardBottom = 49;
		boardTop = 49;
		panTargetY = 0;
		panY = 0;
		panTargetX = 0;
		panX = 0;
		waitFrames = 30;
		dialogClosed = true;
		roundEnded = false;
		failCount = 0;
		animatingSeats = 0;
		shakeOffset = 0;
		idleCooldown = randomRange(150, 450);
		idleSeat = (byte) -1;

		setSoftKeys(0, 5006);
		playSound(17);
		arrangeHand(0);
		dirtyFlags |= 1 << 9;
		restartStep((byte) 15);
		if (showOneTimeHint(4))
			queueStep((byte) 24);
		// restore a saved game
		if (gameType == 0 && GameCanvas.loadBuffer != null) {
			int pos = 0;
			playerIndex = GameCanvas.loadBuffer[pos++];
			passCount = GameCanvas.loadBuffer[pos++];
			drawCount = GameCanvas.loadBuffer[pos++];
			layoutVariant = GameCanvas.loadBuffer[pos++];
			previousSeatPassed = (GameCanvas.loadBuffer[pos++] == 1);
			for (int p = 0; p < playerCount; p++) {
				players[p].roundScore = readShort(GameCanvas.loadBuffer, pos);
				pos += 2;
				players[p].score = readShort(GameCanvas.loadBuffer, pos);
				pos += 2;
				shownScores[p] = players[p].score;
				pos = readGroup(GameCanvas.loadBuffer, pos, players[p].hand);
			}
			pos = readGroup(GameCanvas.loadBuffer, pos, stock);
			chooseLayout(maxPip, layoutVariant);
			byte centreId;
			if ((centreId = GameCanvas.loadBuffer[pos++]) >= 0) {
				Box tile = tiles[centreId];
				computeSlot(-1, placementSpot, null);
				orientCard(tile, -1, openEnds, placementSpot);
				settleCard(tile, -1);
			}
			for (int stack = 0; stack < armCount; stack++) {
				byte stackSize = GameCanvas.loadBuffer[pos++];
				for (int k = 0; k < stackSize; k++) {
					Box tile;
					// The flags byte is present only for tiles that pass isCrosswiseDouble, so this test
					// must match the writer or every later read shifts.
					if (isCrosswiseDouble(tile = tiles[GameCanvas.loadBuffer[pos++]]))
						tile.flags = GameCanvas.loadBuffer[pos++];
					computeSlot(stack, placementSpot, tile);
					orientCard(tile, stack, openEnds, placementSpot);
					settleCard(tile, stack);
				}
			}
			// Cleared once consumed, so the next startRound deals a new game instead of restoring
			// again.
			GameCanvas.loadBuffer = null;
			firstVisible[0] = players[0].hand.head;
			activePlayer = players[playerIndex];
			arrangeHand(0);

			focusPiece = firstVisible[0];
			queueStep((byte) 1);
			waitFrames = 1;
			return;
		}
		// new game: shuffle all tiles into the stock
		chooseLayout(maxPip, (byte) -1);

		int[] order = new int[tileCount];
		for (int i1 = 0; i1 < tileCount; i1++) {
			order[i1] = i1;
		}

		for (int from = 0; from < tileCount; from++) {
			int to = randomRange(0, tileCount - 1);
			int tmp = order[from];
			order[from] = order[to];
			order[to] = tmp;
		}

		for (int i1 = 0; i1 < tileCount; i1++) {
			stock.insert(tiles[order[i1]], 0);
		}

		passCount = 0;
		drawCount = 0;

		if (modeRules[gameMode][0] == 1 && roundWinner == -1) {
			cursorPosX = 57;
			cursorPosY = 59;
			revealCount = 0;
			arrangeHand(0);
			queueStep((byte) 18);
		} else {
			scheduleDeal();
		}
	}

	private static void pickActivePlayer() {
		int leadMessage = 42 + gameMode;
		int startHint = 34 + gameMode;
		if (roundWinner >= 0) {
			playerIndex = roundWinner;
			leadMessage = 7;
		} else {
			if (modeRules[gameMode][0] == 0) {

				Box best = null;
				playerIndex = -1;
				for (byte p = 0; p < playerCount; p++) {
					Box candidate = players[p].highestDouble();
					if (best == null && candidate != null
							|| candidate != null && candidate.high > best.high) {
						best = candidate;
						playerIndex = p;
					}
				}
				if (best == null) {
					// nobody can open: hand the first tile with equal halves from the stock to player 1
					Box equalHalves = stock.head;
					while (equalHalves.high != equalHalves.low) {
						equalHalves = equalHalves.next;
					}
					stock.removeBox(equalHalves);
					Box swapped = players[1].hand.head;
					players[1].hand.removeBox(swapped);
					players[1].hand.insert(equalHalves, 1);
					stock.insert(swapped, 0);
					playerIndex = 1;
				}
			} else if (modeRules[gameMode][0] == 1) {

				// Compares the next playerCount tiles of the stock, one per player, without
				// removing them. The higher pip sum wins, then the higher half; ties keep the
				// earlier player.
				Box box = stock.head;
				int bestSum = -1;
				int bestMax = -1;
				for (byte p = 0; p < playerCount; p++) {
					int sum = box.high + box.low;
					int max = Math.max(box.high, box.low);
					if (sum > bestSum) {
						bestSum = sum;
						bestMax = max;
						playerIndex = p;
					} else if (sum == bestSum && max > bestMax) {
						bestMax = max;
						playerIndex = p;
					}
					box = box.next;
				}
			} else {

				int bestTotal = -1;
				for (byte p = 0; p < playerCount; p++) {
					int total = 0;
					for (Box box = players[p].hand.head; box != null; box = box.next) {
						total += box.high + box.low;
					}

					// On a tie the leader swaps its first tile whose pip sum beats one of p's
					// tiles, so p's total becomes bestTotal + mine - theirs (tie at 20, mine 5,
					// theirs 3 gives 22) and p leads. The break leaves only the inner loop; the
					// outer loop then stops because playerIndex equals p.
					if (total == bestTotal) {
						for (Box mine = players[playerIndex].hand.head; mine != null
								&& playerIndex != p; mine = mine.next) {
							for (Box theirs = players[p].hand.head; theirs != null; theirs = theirs.next) {
								if (mine.high + mine.low > theirs.high
										+ theirs.low) {
									players[playerIndex].hand.removeBox(mine);
									players[p].hand.removeBox(theirs);
									players[playerIndex].hand.insert(theirs, 1);
									players[p].hand.insert(mine, 1);
									bestTotal += mine.high + mine.low
											- theirs.high - theirs.low;
									playerIndex = p;
									break;
								}
							}

						}

					} else if (total > bestTotal) {
						bestTotal = total;
						playerIndex = p;
					}
				}

			}
		}
		activePlayer = players[playerIndex];

		// 42 + gameMode passes 31, so the message bits need a long and 1L shifts. A message already shown
		// is skipped; the startHint message also counts as skipped when a computer player or a forced
		// player starts.
		if ((shownMessages & 1L << leadMessage) != 0L
				&& ((shownMessages & 1L << startHint) != 0L ||
						(playerIndex != 0 || roundWinner != -1))) {
			if (modeRules[gameMode][0] == 1 && roundWinner == -1) {
				scheduleDeal();
				return;
			}
			startPlayerTurn();
			return;
		}

		String leadText = formatMessageById(messageIds[leadMessage],
				new String[] { activePlayer.label });
		shownMessages |= 1L << leadMessage;
		if (leadText.charAt(0) == '.') {
			leadText = "|" + leadText;
		}

		if (playerIndex == 0 && roundWinner == -1) {
			String hintLine = getString(messageIds[startHint]);
			shownMessages |= 1L << startHint;
			if (hintLine.length() > 0) {
				leadText = leadText + "\n" + hintLine;
			}

		}
		dialogPortrait = hostPortrait;
		openDialog(leadText, 0, 12, 128, 73, 9, (byte) 0, 3);

		firstVisible[0] = players[0].hand.head;
		arrangeHand(0);
		setStep((byte) 20);
	}

	private static void scheduleDeal() {
		if (modeRules[gameMode][0] == 1 && roundWinner == -1) {
			setStep((byte) 23);
			return;
		}
		queueStep((byte) 23);
	}

	private static void startPlayerTurn() {
		firstVisible[0] = players[0].hand.head;
		arrangeHand(0);
		focusPiece = firstVisible[0];
		restartStep((byte) 1);
	}

	private static void clearTiles() {
		firstVisible[0] = null;
		movingTile = null;
		selectedTile = null;
		centreTile = null;
		arms = null;
		stock = null;
		activePlayer = null;
		for (int i = 0; i < playerCount; i++) {
			players[i].hand = null;
		}

		for (int i = 0; i < tiles.length; i++) {
			tiles[i].reset();
		}

		browsingBubbles = false;
	}

	private static void releaseResources() {
		// Runs before players is nulled, since clearTiles still walks players.
		clearTiles();
		openEnds = null;
		placementSpot = null;
		armSpots = null;
		players = null;
		seatsByRank = null;
		shownScores = null;
		boardImage = null;
		hostPortrait = null;
		characterAnims = null;
		arrowCursor = null;
		highlightCursor = null;
		markers = null;
		scrollBackArrow = null;
		scrollForwardArrow = null;
		tileSprite = null;
		hudSprite = null;
		characterSprites = null;
		badgeSprite = null;
		layoutPaths = null;
		statusText = null;
	}

	private static void paintScene(Graphics graphics) {
		paintBoard(graphics);
		paintArms(graphics);
		for (int i = 0; i < playerCount; i++) {
			// Player 0's hand is hidden while another player moves and screenStep is 16 or below.
			if (i == 0 && i != playerIndex && screenStep <= 16) {

			} else if ((animatingSeats & 1 << i) != 0) {
				paintPlayer(graphics, i,
						6 | (i == 0 ? 513 : 0));
			} else {
				paintPlayer(graphics, i, 255);
			}
		}

		paintStock(graphics, 255);
	}

	private static void paintBoard(Graphics graphics) {
		graphics.drawImage(boardImage, 0, 0, 0);

		graphics.setColor(0);
		graphics.fillRect(0, 116, 128, 1);

		graphics.setColor(76147);
		graphics.fillRect(10, 110, 108, 6);

		graphics.setColor(3960020);
		graphics.drawRect(10, 110, 108, 6);
	}

	private static void paintPlayer(Graphics graphics, int playerNum, int mask) {
		int[] rect = seatLayout[players[playerNum].seatPosition];
		if ((mask & 0x800) != 0 && playerNum == 0) {
			graphics.setClip(0, 88, 128, 28);
			paintBoard(graphics);
			graphics.setClip(0, 0, 128, 116);
		}

		if ((mask & 2) != 0) {
			if (playerNum == 0) {
				int count = 5;
				if (screenStep == 9 && playerNum == playerIndex && movingTile != null) {
					count--;
				}
				paintPieceRow(graphics, playerNum, count);
			} else if (players[playerNum].hand.count > 0) {
				paintCountBar(graphics, rect[10], rect[11], players[playerNum].seatPosition == 2,
						players[playerNum].hand.count < 6 ? players[playerNum].hand.count : 6);
			}
		}

		if ((mask & 1) != 0) {
			if (playerNum == 0) {
				if ((mask & 0x400) == 0) {
					characterSprites[playerNum].drawFrame(graphics, 0, leftHandX, 126, 0, 0, 0);
					drawBadge(graphics, playerBadge, leftHandX, 126);
				}
				if ((mask & 0x200) == 0) {
					characterSprites[playerNum].drawFrame(graphics, 1, rightHandX, 126, 0, 0, 0);
				}
				if (!roundEnded) {
					if (firstVisible[playerNum] != players[playerNum].hand.head) {
						scrollBackArrow.setPosition(rect[6], rect[7]);
						scrollBackArrow.paint(graphics);
					}
					// The forward arrow shows when more than five tiles lie beyond the first visible one.
					if (players[playerNum].hand.indexOf(firstVisible[playerNum]) < players[playerNum].hand.count - 5) {
						scrollForwardArrow.setPosition(rect[8], rect[9]);
						scrollForwardArrow.paint(graphics);
					}
				}
				if (dialogClosed)
					drawSoftKeys(graphics);
			} else {
				characterSprites[playerNum].drawFrame(graphics, 0, rect[0], rect[1], 0, 0, 0);
			}
		}

		if ((mask & 4) != 0) {
			hudSprite.drawFrame(graphics, 0, rect[2], rect[3], 0, 0, 0);
			uiFont.drawText(graphics, String.valueOf(shownScores[playerNum]),
					rect[2], rect[3] + 3, 3);
		}
	}

	private static void paintCountBar(Graphics graphics, int pointX, int pointY, boolean isHorizontal, int barUnits) {
		if (barUnits == 0)
			return;
		// Each unit is 4 px with no gap after the last, centred on the given point: barUnits = 6 gives 23
		// px starting 11 px earlier. The 3 px clip cuts the sprite frame to that length.
		int barLength = barUnits * 4 - 1;
		if (isHorizontal) {
			pointX -= barLength >> 1;
			graphics.setClip(pointX, pointY, barLength, 3);
			hudSprite.drawModule(graphics, 7, pointX, pointY, 0);
		} else {
			pointY -= barLength >> 1;
			graphics.setClip(pointX, pointY, 3, barLength);
			hudSprite.drawModule(graphics, 6, pointX, pointY, 0);
		}
		graphics.setClip(0, 0, 128, 116);
	}

	private static void paintStock(Graphics graphics, int stockParts) {
		if (modeRules[gameMode][2] == 0)
			return;
		if ((stockParts & 8) != 0) {
			hudSprite.drawFrame(graphics, 1, 17, 3, 0, 0, 0);
		}
		if ((stockParts & 2) != 0) {
			paintCountBar(graphics, 17, 3, true,
					stock.count >= 6 ? 6 : stock.count);
		}
	}

	private static void paintPiece(Graphics graphics, Box box) {
		tileSprite.drawModule(graphics, box.face, box.posX, box.posY, 0);
		if (box.high > 0)
			tileSprite.drawModule(graphics, 3 + box.high, box.highX, box.highY, box.pipTransform);
		if (box.low > 0)
			tileSprite.drawModule(graphics, 3 + box.low, box.lowX, box.lowY, box.pipTransform);
	}

	private static void paintPieceBack(Graphics graphics, Box box) {
		if ((box.flags & 1) != 0)
			tileSprite.drawModule(graphics, 2, box.posX, box.posY, 0);
		else
			tileSprite.drawModule(graphics, 3, box.posX, box.posY, 0);
	}

	private static void paintArms(Graphics graphics) {
		graphics.setClip(10, 16, 108, 66);
		paintBoard(graphics);
		graphics.translate(panX, panY);
		if (armCount == 2) {
			// The centre tile is drawn between the arms, so later arms cover it.
			paintArm(graphics, 0);
			if (centreTile != null) {
				paintPiece(graphics, centreTile);
			}
			paintArm(graphics, 1);
		} else if (armCount == 4) {
			paintArm(graphics, 0);
			paintArm(graphics, 2);
			if (centreTile != null) {
				paintPiece(graphics, centreTile);
			}
			paintArm(graphics, 1);
			paintArm(graphics, 3);
		}
		graphics.translate(-panX, -panY);
		for (int i = 1; i < playerCount; i++) {
			paintPlayer(graphics, i,
					((animatingSeats & 1 << i) != 0 ? 0 : 1) |
							(players[i].seatPosition == 2 ? 0 : 4));
		}

		graphics.setClip(0, 0, 128, 116);
		paintPlayer(graphics, 0, 4);
	}

	private static void paintArm(Graphics graphics, int armIndex) {
		for (Box box = arms[armIndex].head; box != null; box = box.next) {
			tileScreenY = box.posY + panY;
			if (tileScreenY >= -8 && tileScreenY <= 82)
				paintPiece(graphics, box);
		}
	}

	private static void paintPieceRow(Graphics graphics, int handOwner, int tilesLeft) {
		Box box = firstVisible[handOwner];

		for (; box != null && tilesLeft > 0; tilesLeft--) {
			paintPiece(graphics, box);
			box = box.next;
		}
	}

    private static void arrangeHand(int index) {
        byte role;
        boolean vertical = (role = players[index].seatPosition) == 2 || role == 0;
        int stackLength = players[index].hand.count < 5 ? players[index].hand.count * 13 : 65;
        int x;
        int y;
        int stepX;
        int stepY;
        if (vertical) {
            x = seatLayout[role][4] - (stackLength >> 1);
            y = role == 0 ? 92 : 0;
            stepX = 13;
            stepY = 0;
        } else {
            x = role == 1 ? 0 : 104;
            y = seatLayout[role][5] - (stackLength >> 1);
            stepX = 0;
            stepY = 13;
        }
        if (index == 0) {
            if (stackLength < 65) {
                leftHandX = 32;
                rightHandX = 96;
            } else {
                leftHandX = x;
                rightHandX = leftHandX + stackLength;
            }
        }
        for (Box box = firstVisible[index]; box != null; box = box.next) {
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
            int offset = players[index].hand.count < 5 ? 7 : 0;
            destX = firstVisible[index].posX - offset;
            destY = firstVisible[index].posY;
        } else {
            destX = seatLayout[players[index].seatPosition][0] - box.width / 2;
            destY = seatLayout[players[index].seatPosition][1] - box.height / 2;
        }
        startAnim(box, 17 - box.width / 2, 3 - box.height / 2, destX, destY);
    }

    private static void animateToBoard(Box target, int playerIndex, int destX, int destY) {
        startAnim(target,
            (playerIndex == 0) ? target.posX : (seatLayout[players[playerIndex].seatPosition][0] - target.width / 2),
            (playerIndex == 0) ? target.posY : (seatLayout[players[playerIndex].seatPosition][1] - target.height / 2),
            destX, destY);
    }

    private static void startAnim(Box box, int fromX, int fromY, int toX, int toY) {
        movingTile = box;
        cursorPosX = fromX;
        cursorPosY = fromY;
        targetPosX = toX;
        targetPosY = toY;
        box.setPosition(cursorPosX, cursorPosY);
    }

    private static byte wrapSeat(int base, int delta) {
        int result = base + delta;
        if (result >= playerCount)
            result -= playerCount;
        if (result < 0)
            result += playerCount;
        return (byte) result;
    }

    private static void computeSlot(int armIndex, int[] out, Box pendingCard) {
        if (armIndex == -1) {
            out[0] = 52;
            out[1] = 42;
            out[2] = 0;
            return;
        }
        int goalX;
        int goalY;
        int sFlags = 0;
        int ct = arms[armIndex].count;
        Box anchor = (ct == 0) ? centreTile : (arms[armIndex]).tail;
        int layoutRow = layoutBase + armIndex;
        int pathStart = layoutPaths.startFrame[layoutRow];
        int pathLength = layoutPaths.frameCounts[layoutRow];
        int before = ct;
        int after = ct + 1;
        // Positions past the end of the frame list repeat the frames from 3 to pathLength - 1, so
        // pathLength must be above 3. With pathLength 7 and ct 9, before becomes 5 and after 6.
        if (before >= pathLength) {
            before = 3 + (before - 3) % (pathLength - 3);
            after = before + 1;
        }
        if (after >= pathLength) {
            after = 3 + (after - 3) % (pathLength - 3);
            before = after - 1;
        }
        int bF = pathStart + before;
        int aF = pathStart + after;
        goalX = layoutPaths.offsetX[aF] - layoutPaths.offsetX[bF];
        goalY = layoutPaths.offsetY[aF] - layoutPaths.offsetY[bF];
        if (layoutPaths.frameTime[aF] == 0) {
            sFlags |= 0x1;
        }
        int flags = layoutPaths.frameFlags[aF];
        if ((flags & 0x2) != 0 || (flags & 0x1) != 0) {
            sFlags |= 0x2;
        }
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
        if (start + panTargetY < 24) {
            panTargetY = 24 - start;
        } else if (start + length + panTargetY > 74) {
            panTargetY = 74 - start - length;
        }
    }

    private static void orientCard(Box card, int armIndex, byte[] ends, int[] slot) {
        if (armIndex == -1) {
            if ((armCount > 2) && (card.high == card.low)) {
                for (byte i = 0; i < armCount; i++)
                    ends[i] = card.high;
            } else {
                ends[0] = card.high;
                ends[1] = card.low;
            }
            card.setFlags(false, false);
        } else {
            boolean runsForward = (slot[2] & 0x2) == 0;
            if (isWildTile(card))
                card.setFlags(
                    ((slot[2] & 0x1) != 0),
                    ((card.flags & 0x2) != 0)
                );
            else
                card.setFlags(
                    ((slot[2] & 0x1) != 0),
                    runsForward
                    ? !valuesMatch(card.high, ends[armIndex])
                    : !valuesMatch(card.low, ends[armIndex])
                );
            ends[armIndex] = pickValue(card, runsForward);
        }
    }

    private static byte pickValue(Box box, boolean runsForward) {
        return (((box.flags & 0x2) != 0) == runsForward)
            ? box.high : box.low;
    }

    private static void settleCard(Box card, int armIndex) {
        card.setPosition(placementSpot[0], placementSpot[1]);
        if (armIndex == -1) {
            centreTile = card;
        } else {
            arms[armIndex].insert(card, 2);
        }
        placeArmMarker(armIndex);
        int cardRight = card.posX + card.width;
        int cardBottom = card.posY + card.height;
        if (card.posX < boardLeft) boardLeft = card.posX;
        if (cardRight > boardRight) boardRight = cardRight;
        if (card.posY < boardTop) boardTop = card.posY;
        if (cardBottom > boardBottom) boardBottom = cardBottom;
    }

    static final boolean overlaps(Box a, Box b) {
        return rectsOverlap(a.posX, a.posY, a.flags, b.posX, b.posY);
    }

    private static boolean rectsOverlap(int x, int y, int flags, int bx, int by) {
        boolean vertical = (flags & 0x1) != 0;
        if (vertical) {
            if (by >= y + 23 || bx >= x + 12) return false;
        } else {
            if (bx >= x + 23 || by >= y + 12) return false;
        }
        return true;
    }

    private static void scrollHandTo(int playerIndex, Box played) {
        CellGroup hand = players[playerIndex].hand;
        if (hand.count <= 5) return;
        int playedIndex = hand.indexOf(played);
        int anchorIndex = hand.indexOf(firstVisible[playerIndex]);
        if (playedIndex < anchorIndex) {
            firstVisible[playerIndex] = played;
            arrangeHand(playerIndex);
        } else if (playedIndex >= anchorIndex + 5) {
            firstVisible[playerIndex] = hand.boxAt(playedIndex - 5 + 1);
            arrangeHand(playerIndex);
        }
    }

    private static void placeArmMarker(int armIndex) {
        if (armIndex == -1) {
            for (byte i = 0; i < armCount; i++) placeArmMarker(i);
            return;
        }
        computeSlot(armIndex, armSpots[armIndex], null);
        int lX = armSpots[armIndex][0];
        int lY = armSpots[armIndex][1];
        if ((armSpots[armIndex][2] & 0x1) != 0) {
            armSpots[armIndex][3] = 1;
            lX += 2;

            if ((armSpots[armIndex][2] & 0x2) != 0) lY += 13;
            else lY += 2;
        } else {
            armSpots[armIndex][3] = 2;
            lY += 2;
            if ((armSpots[armIndex][2] & 0x2) != 0) lX += 13;
            else lX += 2;
        }

        markers[armIndex].setAnimation(4 + armIndex, true);
        markers[armIndex].setPosition(lX + 5, lY + 5);
    }

    private static void scrollByKeys() {
        if (isKeyHeld(131076) && boardTop + panTargetY < 24) {
            panTargetY += 5;
        }
        if (isKeyHeld(1048832) && boardBottom + panTargetY > 74) {
            panTargetY -= 5;
        }
    }

    private static void assignRoles() {
        players[0].seatPosition = 0;
        if (playerCount == 2) {
            players[1].seatPosition = 2;
        } else if (playerCount == 3) {
            players[1].seatPosition = 1;
            players[2].seatPosition = 3;
        } else if (playerCount == 4) {
            players[1].seatPosition = 1;
            players[2].seatPosition = 2;
            players[3].seatPosition = 3;
        }
    }

    // moves the shown scroll towards the target; true while still moving
    private static boolean stepScroll() {
        if (panY < panTargetY) {
            panY += 5;
            if (panY > panTargetY) {
                panY = panTargetY;
            }
        } else if (panY > panTargetY) {
            panY -= 5;
            if (panY < panTargetY) {
                panY = panTargetY;
            }
        }
        return panY != panTargetY;
    }

    private static boolean stepAnim(int divisor) {
        cursorPosX += (targetPosX - cursorPosX) / divisor;
        cursorPosY += (targetPosY - cursorPosY) / divisor;
        if (Math.abs(targetPosX - cursorPosX) < divisor && Math.abs(targetPosY - cursorPosY) < divisor) {
            movingTile.setPosition(targetPosX, targetPosY);
            return false;
        }
        movingTile.setPosition(cursorPosX, cursorPosY);
        return true;
    }

    // finds the seat with the lowest hand and adds the round's points; returns that seat
    private static byte scoreRound() {
        int[] handTotals = new int[playerCount];
        int bestTotal = Integer.MAX_VALUE;
        int bestLowest = Integer.MAX_VALUE;
        int bestLowestPip = Integer.MAX_VALUE;
        byte winner = -1;
        for (byte seat = 0; seat < playerCount; seat++) {
            int total = 0;
            int lowest = Integer.MAX_VALUE;
            int lowestPip = Integer.MAX_VALUE;
            Box box;
            if ((box = players[seat].hand.head) == null) {
                total = -1;
            } else {
                for (; box != null; box = box.next) {
                    int sum = box.high + box.low;
                    total += sum;
                    if (lowest > sum) {
                        lowest = sum;
                        lowestPip = box.high < box.low ? box.high : box.low;
                    }
                }
            }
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
            byte partner = teamPlay ? wrapSeat(winner, 2) : (byte) -1;
            for (byte seat = 0; seat < playerCount; seat++) {
                if (seat != partner) {
                    points += seat == winner ? -handTotals[seat] : handTotals[seat];
                }
            }
            if (gameMode == 2 || gameMode == 3) {
                int step = gameMode == 2 ? 5 : 3;
                points = (points + step / 2) / step * step;
            }
            players[winner].roundScore += points;
            players[winner].score += points;
            return winner;
        }
        for (byte seat = 0; seat < playerCount; seat++) {
            players[seat].roundScore += handTotals[seat];
            players[seat].score += handTotals[seat];
        }
        return winner;
    }

    // points for open ends adding up to a multiple of 5 and/or 3
    public static int countBonus(byte[] ends, Box played, int playedArm) {
        if (gameMode != 2 && gameMode != 3 && gameMode != 4) {
            return 0;
        }
        int bonus = 0;
        int sum = 0;
        for (int i = 0; i < armCount; i++) {
            if (arms[i].count > 0) {
                if ((arms[i].tail.high == arms[i].tail.low
                        || i == playedArm && played.high == played.low)
                        && centreTile.high != centreTile.low && armCount > 2) {
                    sum += ends[i] << 1;
                } else {
                    sum += ends[i];
                }
            } else {
                if (i != 0 && i != 1) {
                    continue;
                }
                sum += ends[i];
            }
        }
        if ((gameMode == 2 || gameMode == 4) && sum % 5 == 0) {
            bonus = sum;
        }
        if ((gameMode == 3 || gameMode == 4) && sum % 3 == 0) {
            bonus += sum;
        }
        return bonus;
    }

    private static boolean canDraw(boolean strict) {
        // Draws are limited per mode by column 2 of modeRules and need a non-empty stock. Strict
        // calls also need column 3 to be zero.
        return drawCount < modeRules[gameMode][2] && stock.count > 0
            && (!strict || modeRules[gameMode][3] == 0);
    }

    public static final boolean valuesMatch(int first, int second) {
        if (gameMode == 5) {
            return first + second == 7;
        }
        return first == second;
    }

    public static final int targetMask() {
        // Outside mode 6 every arm is open. Mode 6 allows one bit per arm, chosen by the active
        // player's role and, with previousSeatPassed, the previous player's role.
        if (gameMode != 6) {
            return 255;
        }
        int mask = 0;
        byte role = activePlayer.seatPosition;
        if (playerCount == 2) {
            if (role == 2) mask = 1;
            if (role == 0) mask |= 2;
        } else {
            if (role == 1) mask = 1;
            if (role == 3) mask |= 2;
            if (role == 2) mask |= 4;
            if (role == 0) mask |= 8;
        }
        if (previousSeatPassed) {
            byte prevRole = players[wrapSeat(playerIndex, -1)].seatPosition;
            if (playerCount == 2) {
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

    private static boolean isCrosswiseDouble(Box candidate) {
        if (candidate == null || armCount != 4) return false;
        if (modeRules[gameMode][1] != 1) return false;
        return (candidate.high == candidate.low
            && centreTile.high != centreTile.low);
    }

    // rebuilds the layout around a new centre box
    private static void recentreLayout(Box newCentre) {
        newCentre.flags &= ~8;
        boardRight = 64;
        boardLeft = 64;
        boardBottom = 49;
        boardTop = 49;
        panTargetY = 0;
        panY = 0;
        panTargetX = 0;
        panX = 0;

        int otherIdx = (armCount == 8) ? 4 : 1;
        CellGroup oldFirstArm = arms[0];
        CellGroup oldSecondArm = arms[otherIdx];
        arms[0] = new CellGroup();
        arms[otherIdx] = new CellGroup();

        CellGroup newCentreArm;
        int relaidArm;
        if (newCentre == oldFirstArm.tail) {
            newCentreArm = oldFirstArm;
            relaidArm = (armCount != 2 && armCount != 8) ? 3 : otherIdx;
        } else {
            newCentreArm = oldSecondArm;
            relaidArm = (armCount != 2 && armCount != 8) ? 2 : 0;
        }
        rebuiltArm = (byte) relaidArm;

        Box oldCentre = centreTile;
        newCentreArm.removeBox(newCentre);
        computeSlot(-1, placementSpot, null);
        orientCard(newCentre, -1, openEnds, placementSpot);
        settleCard(newCentre, -1);

        for (int i = newCentreArm.count - 1; i >= 0; i--) {
            Box b;
            if ((b = newCentreArm.get(i)) != null) {
                newCentreArm.removeBox(b);
                computeSlot(relaidArm, placementSpot, null);
                orientCard(b, relaidArm, openEnds, placementSpot);
                settleCard(b, relaidArm);
            }
        }
        // The old centre is re-laid on the same arm after the new centre's former neighbours.
        computeSlot(relaidArm, placementSpot, null);
        orientCard(oldCentre, relaidArm, openEnds, placementSpot);
        settleCard(oldCentre, relaidArm);

        CellGroup oppositeArm = (newCentreArm == oldFirstArm) ? oldSecondArm : oldFirstArm;
        int n = oppositeArm.count;
        for (int i = 0; i < n; i++) {
            Box b;
            if ((b = oppositeArm.get(i)) != null) {
                oppositeArm.removeBox(b);
                computeSlot(relaidArm, placementSpot, null);
                orientCard(b, relaidArm, openEnds, placementSpot);
                settleCard(b, relaidArm);
            }
        }
    }

    private static void endRound() {
        roundEnded = true;
        setSoftKeys(0, 0);
        for (int seat = 0; seat < playerCount; seat++) {
            seatsByRank[seat] = seat;
            if (seat != 0) {
                firstVisible[seat] = players[seat].hand.head;
            }
            arrangeHand(seat);
        }
        blinkTimer = playerCount - 1;
        int descending = ((gameMode == 6 || gameMode == 7) ? 1 : 0);
        if (teamPlay) {
            int sumA = players[0].score + players[2].score;
            int sumB = players[1].score + players[3].score;
            if (((descending != 0) && (sumA <= sumB))
                    || ((descending == 0) && (sumA >= sumB))) {
                seatsByRank[0] = 0;
                seatsByRank[1] = 2;
                seatsByRank[2] = 1;
                seatsByRank[3] = 3;
            } else {
                seatsByRank[0] = 1;
                seatsByRank[1] = 3;
                seatsByRank[2] = 0;
                seatsByRank[3] = 2;
            }
            for (int k = 0; k < 4; k += 2) {
                if (((descending != 0) && (players[seatsByRank[k]].score > players[seatsByRank[k + 1]].score))
                        || ((descending == 0) && (players[seatsByRank[k]].score < players[seatsByRank[k + 1]].score))) {
                    int tmp = seatsByRank[k];
                    seatsByRank[k] = seatsByRank[k + 1];
                    seatsByRank[k + 1] = tmp;
                }
            }
        } else {
            for (int outer = 0; outer < playerCount - 1; outer++) {
                for (int inner = outer + 1; inner < playerCount; inner++) {
                    if (((descending != 0) && (players[seatsByRank[outer]].score > players[seatsByRank[inner]].score))
                            || ((descending == 0) && (players[seatsByRank[outer]].score < players[seatsByRank[inner]].score))) {
                        int tmp = seatsByRank[outer];
                        seatsByRank[outer] = seatsByRank[inner];
                        seatsByRank[inner] = tmp;
                    }
                }
            }
        }
        // The scan stops before the last rank. If seat 0 is last, blinkTimer keeps the value set
        // above, playerCount − 1.
        for (int k = 0; k < playerCount - 1; k++) {
            if (seatsByRank[k] == 0) {
                blinkTimer = k;
                break;
            }
        }
        String prefix = "";
        String message;
        if (roundWinner == -1) {
            message = getString(5020);
        } else {
            if (passCount >= playerCount) {
                prefix = (getString(5019) + "\n");
            }
            int key = ((gameMode == 6 || gameMode == 7) ? 5018 : 5017);
            message = prefix + formatMessage(getString(key), new String[]{players[roundWinner].label, String.valueOf(players[roundWinner].roundScore)});
        }
        openDialog(message, 27, 58, 74, -1, 9, (byte) 0, 3);
        setStep((byte) 15);
        if ((roundWinner != -1) && (idleSeat == -1)) {
            int winnerStarts;
            // winnerStarts is set when all open ends match or a coin flip gives 0. In that case the
            // round winner acts. Otherwise the next seat after it acts.
            playerIndex = (winnerStarts = ((allEndsMatch() || (randomRange(0, 1) == 0)) ? 1 : 0)) != 0
                    ? roundWinner
                    : wrapSeat(roundWinner, 1);
            activePlayer = players[playerIndex];
            // Seat 0 never gets an event here. Only other seats do, and key 13 is pushed only when
            // showBubble actually displayed something.
            if ((winnerStarts != 0) && (playerIndex != 0)) {
                if (showBubble(playerIndex, teamPlay ? (byte) 4 : (byte) 2, allEndsMatch())) {
                    queueStep((byte) 13);
                }
            }
            if ((winnerStarts == 0) && (playerIndex != 0)) {
                if (showBubble(playerIndex, teamPlay ? (byte) 5 : (byte) 3, false)) {
                    queueStep((byte) 13);
                }
            }
        }
        queueStep((byte) 17);
        queueStep((byte) 12);
        queueStep((byte) 15);
        queueStep((byte) 22);
    }

    /**
     * Each seat takes handSize boxes from the front of stock. With 4 seats and 5
     * rows, the pile must hold at least 20 boxes. Seat 0 inserts with flag 1 and the others with
     * flag 0.
     */
    private static void dealCards() {
        for (int seat = 0; seat < playerCount; seat++) {
            for (int row = 0; row < handSize; row++) {
                Box box = stock.head;
                stock.removeBox(box);
                players[seat].hand.insert(box, seat == 0 ? 1 : 0);
            }
        }
    }

    /**
     * levelTable is laid out as pages of 5 rows × 9 columns, which is 45 bytes per page. For
     * page 2, row 1, column 3, the index is 90 + 9 + 3 = 102, and only column 3 is scaled by 10.
     */
    private static int levelStat(int planet, int level, int col) {
        byte value = levelTable[planet * 5 * 9 + level * 9 + col];
        return col == 3 ? value * 10 : value;
    }

    /**
     * a must be 0 to 6 for the seven-entry tables. Kinds 1 to 4 read row a of planetNeighbours, for
     * example a = 2 and kind 3 read index 10. Any unknown kind returns −1.
     */
    private static int planetStat(int planet, int kind) {
        if (kind == 0) {
            return planetUnlockCash[planet];
        }

        if (kind >= 1 && kind <= 4) {
            return planetNeighbours[(planet << 2) + kind - 1];
        }

        if (kind == 5) {
            return entryFees[planet];
        }

        if (kind == 6) {
            return completionBonuses[planet];
        }

        return -1;
    }

    private static void chooseLayout(int highestPip, byte layoutChoice) {
        if (layoutChoice < 0) {
            if (armCount == 2) {
                layoutChoice = (highestPip == 9 ? (byte) 0 : (byte) randomRange(0, 9));
            } else if (armCount == 4) {
                layoutChoice = (byte) randomRange(0, 0);
            }
        }
        // For any other armCount, layoutBase is left unchanged and a negative layoutChoice is
        // stored as it is. Two arms step by 2 from 0, and four arms by 4 from 20.
        if (armCount == 2) {
            layoutBase = layoutChoice << 1;
        } else if (armCount == 4) {
            layoutBase = 20 + (layoutChoice << 2);
        }
        layoutVariant = layoutChoice;
    }

    private static final int priceOf(byte planet, byte level) {
        if (levelStat(planet, level, 4) == 2) {
            return planetStat(planet, 5) << 1;
        }
        return planetStat(planet, 5);
    }

    private static boolean showBubble(byte who, byte kind, boolean force) {
        // While fastPlay is set, only kinds 6 and 7 can still show.
        if (((fastPlay) && (kind != 6)) && (kind != 7)) {
            return false;
        }
        if ((!force) && (randomRange(0, 100) > 50)) {
            return false;
        }
        if ((gameMode == 6) && (kind == 1)) {
            return false;
        }
        waitFrames /= 2;
        bubbleScale = 0;
        speakerIndex = who;
        byte seat = players[who].seatPosition;
        int x = seatLayout[seat][4];
        int y = seatLayout[seat][5];
        int msg;
        int index;
        if (kind == 7) {
            // sequential message id, wrapping back to 4000
            msg = nextBubbleId++;
            if (nextBubbleId > 4118) {
                nextBubbleId = 4000;
            }
        } else if (kind == 6) {
            msg = 4000;
            // Kind 6 animates only when the seat differs from idleSeat. Seat 0's button goes to
            // a fixed spot, and other seats use the corner of their HUD rectangle. cueFrame is
            // set to the animation's length.
            if (who != idleSeat) {
                animatingSeats |= (1 << who);
                Button btn;
                int bx;
                int by;
                if (who == 0) {
                    characterAnims[who].setAnimation(2, false);
                    btn = characterAnims[who];
                    bx = rightHandX;
                    by = 116;
                } else {
                    characterAnims[who].setAnimation(4, false);
                    btn = characterAnims[who];
                    bx = seatLayout[seat][0];
                    by = seatLayout[seat][1];
                }
                btn.setPosition(bx, by);
                cueFrame = characterAnims[who].getDuration();
            }
        } else if ((kind == 2 || kind == 4) && allEndsMatch()) {
            msg = 4001;
        } else {
            // random message from the range for this style and kind
            int chatStyle, base;
            if (who == 0) {
                chatStyle = playerAttitude;
                base = chatStyle * 6 + kind;
                index = base * 2;
                int start = bubbleRanges[index];
                msg = randomRange(start, start + bubbleRanges[index + 1] - 1);
            } else {
                chatStyle = characterTrait(who, 0);
                base = chatStyle * 6 + kind;
                index = base * 2;
                int start = bubbleRanges[index];
                msg = randomRange(start, start + bubbleRanges[index + 1] - 1);
            }
        }
        bubbleText = getString(msg);
        bubbleTimer = bubbleText.length() + 15;
        bubbleText = uiFont.wrapText(bubbleText, 106);
        uiFont.measureText(bubbleText, -1, -1);
        bubbleWidth = Sprite.textWidth < 106 ? Sprite.textWidth + 4 : 108;
        bubbleHeight = Sprite.textHeight + 4 - 1;
        if (seat == 1) {
            bubbleX = x - 2;
            bubbleY = y - (bubbleHeight / 2);
        }

        if (seat == 3) {
            bubbleX = x - bubbleWidth + 1;
            bubbleY = y - (bubbleHeight / 2);
        }

        if (seat == 2) {
            bubbleX = x - (bubbleWidth / 2);
            bubbleY = y - 10;
        }

        if (seat == 0) {
            bubbleX = x - (bubbleWidth / 2);
            bubbleY = y - bubbleHeight + 10;
        }

        return true;
    }

    private static boolean showOneTimeHint(int i) {
        // Hints are off entirely while hintsOn is false, and that flag is toggled by menu item
        // 8013.
        if (!hintsOn) {
            return false;
        }
        int hint = -1;
        switch (i) {
            case 5: {
                if (boardBottom - boardTop > 50)
                    hint = 5;
                break;
            }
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
            if ((i == 18) && (centreTile == null)) {
                hint = 9;
            }
            if ((i == 10) && (previousSeatPassed)) {
                hint = 8;
            }
        }
        // each hint is shown only once
        if ((hint != -1) && ((shownMessages & (1L << hint)) == 0)) {
            int id;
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
            if ((id == 7010) || (id == 7011) || (id == 7014) || (id == 7013) || (id == 7029)) {
                text = (getString(7009) + "\n") + text;
            }
            setDialogPortrait(hostPortrait);
            openDialog(text, 0, 12, 128, 73, 9, (byte) 0, 3);
            shownMessages |= (1L << hint);
            return true;
        }
        return false;
    }

    private static void drawBadge(Graphics graphics, int index, int x, int y) {
        if (index > 0)
            badgeSprite.drawModule(graphics, index - 1, x - 21, y - 25, 0);
    }

    static boolean isSeatEmpty(int seat) {
        // The seat is counted from playerIndex, not from seat 0.
        if (!players[wrapSeat(playerIndex, seat)].hasCards()) {
            return true;
        }
        return false;
    }

    private static final boolean isDoubleTap(int keyMask) {
        if (isKeyNewlyPressed(keyMask) && (repeatKeyCode == pressedKeyCode) && (repeatTimer > 0)) {
            return true;
        }
        return false;
    }

    // raises the selected box and lowers the others
    private static Box selectTarget(Box target) {
        Box node = players[0].hand.head;
        while (true) {
            Box cur = node;
            if (node == null) {
                break;
            }
            if (cur != target) {
                if (cur.posY < 92) {
                    cur.setPosition(cur.posX, cur.posY + 2);
                }
            } else if (cur.posY > 90) {
                cur.setPosition(cur.posX, cur.posY - 2);
            }
            node = cur.next;
        }
        if (isKeyNewlyPressed(786512)) {
            if (isKeyNewlyPressed(262160) && (target.prev != null)) {
                target = target.prev;
            }
            if (isKeyNewlyPressed(524352) && (target.next != null)) {
                target = target.next;
            }
            // scrollHandTo runs on any press in the mask, even when the target has not changed.
            scrollHandTo(0, target);
        }
        return target;
    }

    /**
     * Each character owns three entries in characterTraits, so offset must be 0 to 2.
     */
    private static int characterTrait(int seat, int offset) {
        return characterTraits[players[seat].characterIndex * 3 + offset];
    }

    private static boolean allEndsMatch() {
        if ((gameMode != 0) && (gameMode != 1)) {
            return false;
        }
        byte first = openEnds[0];
        // Only the first armCount entries are compared. With armCount of 1 or less, the result is
        // true.
        for (int i = 1; i < armCount; i++) {
            if (openEnds[i] != first) {
                return false;
            }
        }
        return true;
    }

    static final boolean isWildTile(Box cell) {
        // This applies only in mode 5. A cell counts when its halves add up to 7, or when both are
        // 0.
        if ((gameMode == 5) && (((cell.high + cell.low == 7) || ((cell.high == 0) && (cell.low == 0))))) {
            return true;
        }
        return false;
    }

    private static void drawSelector(Graphics graphics, Box cell) {
        graphics.setColor(16751616);
        graphics.drawRect(cell.posX, cell.posY, 11, 22);
        graphics.setColor(16187136);
        graphics.drawLine(cell.posX, cell.posY - 1, cell.posX + 13 - 2, cell.posY - 1);
        graphics.drawLine(cell.posX, cell.posY + 24 - 1, cell.posX + 13 - 2, cell.posY + 24 - 1);
        graphics.drawLine(cell.posX - 1, cell.posY, cell.posX - 1, cell.posY + 24 - 2);
        graphics.drawLine(cell.posX + 13 - 1, cell.posY, cell.posX + 13 - 1, cell.posY + 24 - 2);
    }

    private static void handleMenuScreen(int event) {
        if (event == 2) {
            // Values below 2 drive a scrolling option list. Higher values are single-choice
            // dialogs handled by updateDialog.
            if (currentMenu < 2) {
                if (dialogGrowStep < 4) {
                    updateDialog();
                } else if (isKeyNewlyPressed(16384)) {
                    if (currentMenu == 1) {
                        saveSettings();
                    }
                    if (peekPreviousState() == 2) {
                        showMainMenuStep((byte) 1);
                        selectItem(0);
                        popState();
                    } else if (currentMenu != 1) {
                        popState();
                    } else {
                        showMenu((byte) 0);
                    }
                } else {
                    if (isKeyNewlyPressed(2916464)) {
                        if (currentItemId == 8011) {
                            setSoundEnabled(!soundEnabled);
                        }
                        if (currentItemId == 8013) {
                            hintsOn = !hintsOn;
                        }
                        if (currentItemId == 8014) {
                            fastPlay = !fastPlay;
                        }
                        if (currentItemId == 8018) {
                            vibrationOn = !vibrationOn;

                            vibratePhone(400);
                        }
                        // Bit 0 makes event 3 repaint the dialog.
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
                            // helpFromMatch is true only when this menu was opened over
                            // state 4.
                            helpFromMatch = (peekPreviousState() == 4);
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
            } else if (updateDialog()) {
                if (choice != 0) {
                    if (currentMenu == 5) {
                        showMenu((byte) 1);
                        selectItemById(8015);
                    } else {
                        showMenu((byte) 0);
                    }
                } else {
                    if (currentMenu == 3) {
                        quitRequested = true;

                    } else {
                        if (currentMenu == 2) {
                            // The copy takes a fixed 150 bytes, so packedMatch must hold at least
                            // that many.
                            if (((peekPreviousState() == 4) && (gameType == 0)) && (packedMatch != null)) {
                                loadBuffer = new byte[150];
                                System.arraycopy(packedMatch, 0, loadBuffer, 0, 150);
                            }
                            popState();
                            startLoadingScreen(3);
                        }
                        if (currentMenu == 4) {
                            packedMatch = null;
                            skipToList = false;
                            popState();
                            startLoadingScreen(1);
                        }
                        if (currentMenu == 5) {
                            eraseProgress();
                            popState();
                            showMainMenuStep((byte) 3);
                        }
                        // Returns at once, so nothing after startRound in this call touches menu
                        // state.
                        if (currentMenu == 6) {
                            popState();
                            initBuffers();
                            startRound();
                            System.gc();
                            return;
                        }
                    }
                }
            }
        } else if (event == 3) {
            if ((0xff & dirtyFlags) == 255) {
                int current;
                dispatchState(current = peekPreviousState(), 3);
                if (current != 2) {
                    drawHatching(screenGraphics);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 116 - uiFont.lineHeight, 128, uiFont.lineHeight);
                }
                drawSoftKeys(screenGraphics);
                dirtyFlags |= 0xff;
            }
            if (currentMenu >= 2) {
                paintDialog(screenGraphics);
            } else {
                if (((1 & dirtyFlags) == 1) || ((2 & dirtyFlags) == 2)) {
                    dirtyFlags |= 3;
                    paintDialog(screenGraphics);
                    if (dialogGrowStep >= 4) {
                        menuFont.drawText(screenGraphics, menuText, 64, listTitleY, 1, 3);
                        if (peekPreviousState() != 2) {
                            screenGraphics.setClip(dialogX + 3, dialogY, dialogWidth - 6, dialogHeight);
                        }
                        drawList(screenGraphics);
                        if (currentMenu == 1) {
                            menuFont.measureText("OOO", -1, -1);
                            int halfW = Sprite.textWidth >> 1;
                            int halfH = Sprite.textHeight >> 1;
                            int row = listTopY;
                            for (int idx = 0; idx < listSize; idx++) {
                                String label = null;
                                switch (itemIds[idx]) {
                                    case 8011: {
                                        label = getString(soundEnabled ? 8020 : 8021);
                                        break;
                                    }
                                    case 8013: {
                                        label = getString(hintsOn ? 8020 : 8021);
                                        break;
                                    }
                                    case 8014: {
                                        label = getString(fastPlay ? 8020 : 8021);
                                        break;
                                    }
                                    case 8018: {
                                        label = getString(vibrationOn ? 8020 : 8021);
                                        break;
                                    }
                                }
                                if (label != null) {
                                    menuFont.drawText(screenGraphics, label, 99, row, 17);
                                    uiSprite.drawFrame(screenGraphics, 16, 99 - halfW, row + halfH, 0, 0, 0);
                                    uiSprite.drawFrame(screenGraphics, 17, 99 + halfW, row + halfH, 0, 0, 0);
                                }
                                row += (menuFont.lineHeight + 2);
                            }
                        }
                        screenGraphics.setClip(0, 0, 128, 116);
                    }
                }
            }
        } else {
            if (event == 0) {
                currentMenu = -1;
                setSoftKeys(5002, 5004);
                byte mode;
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
            } else if (event == 1) {
                if (peekPreviousState() == 6) {
                    openLevelList(selectedPlanet);
                }
                dialogClosed = true;
                menuText = null;
            }
        }
    }

   private static void showMenu(byte menuId) {
      if (menuId < 2) {
         int[] items = null;
         if (menuId == 0) {
            items = pauseMenuIds;
            if (gameType == 0) {
               // This writes into the shared static array, so the change persists into later menus
               // that use pauseMenuIds.
               items[2] = 8007;
            } else {
               items[2] = 0;
            }

            menuText = getString(8000);
         }

         if (menuId == 1) {
            items = optionIds;
            if (peekPreviousState() == 2) {
               items[optionResetIndex] = 8015;
               items[optionAboutIndex] = 8016;
               items[optionHelpIndex] = 8010;
               menuText = "";
            } else {
               items[optionResetIndex] = 0;
               items[optionAboutIndex] = 0;
               items[optionHelpIndex] = 0;
               menuText = getString(8008);
            }
         }

         int listY = peekPreviousState() == 2 ? 51 : 58;
         openList(items, menuId == 1 ? 17 : 64, menuId == 1 ? listY : listY - 4, menuId == 1 ? 20 : 17, items.length, 0, (byte)0);
         int totalHeight = layoutList(peekPreviousState() != 2) + menuFont.lineHeight * 2;
         openDialog(null, -1, listY - totalHeight / 2, 125, totalHeight + 4, currentMenu == -1 ? 8 : 0, (byte)0, 0);
      } else {
         String customText = null;
         switch(menuId) {
         case 2:
            customText = getString(8025);
            break;
         case 3:
            customText = getString(8026);
            break;
         case 4:
            customText = getString(8027);
            break;
         case 5:
            customText = getString(8028);
            break;
         case 6:
            customText = getString(8029);
         }

         if (menuId == 2 || menuId == 3) {
            if (peekPreviousState() == 4) {
               if (gameType == 0) {
                  customText = customText + " " + getString(8031);
               }
            }
         }

         openDialog(customText, 6, 58, 116, -1, 2, (byte)1, 3);
      }

      currentMenu = menuId;
      dirtyFlags |= 0xff;
   }

   private static void setSoundEnabled(boolean enabled) {
      if (soundEnabled && !enabled) {
         stopPlayback();
         soundEnabled = enabled;
      }

      if (!soundEnabled && enabled) {
         soundEnabled = enabled;
         playSound(peekPreviousState() == 2 ? 28 : 80);
      }

   }

   // 2 = update, 3 = paint, 0 = enter, 1 = leave
   private static void handleMapScreen(int event) {
      if (event == 2) {
         applyStepChange();
         switch(screenStep) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            if (updateDialog()) {
               if (screenStep == 4) {
                  itemIcon = null;
               }

               if (!startPendingAction()) {
                  if (screenStep == 0) {
                     setCursorLevel(selectedLevel);
                  } else {
                     setCursorPlanet(selectedPlanet);
                  }

                  saveProgress();
               }
            }
            break;
         case 6:
            // ease the map cursor halfway towards its target each tick
            mapCursorX = Math.abs(mapTargetX - mapCursorX) <= 1 ? mapTargetX : mapCursorX + (mapTargetX - mapCursorX >> 1);
            mapCursorY = Math.abs(mapTargetY - mapCursorY) <= 1 ? mapTargetY : mapCursorY + (mapTargetY - mapCursorY >> 1);
            // Only when both axes have arrived is setStep called with 7.
            if (mapCursorX == mapTargetX && mapCursorY == mapTargetY) {
               setStep((byte)7);
            }

            mapCornerAnim.update();
            break;
         case 7:
            checkCheatCodes();
            if (isKeyNewlyPressed(16384)) {
               skipToList = true;
               startLoadingScreen(3);
            } else {
               if (isKeyNewlyPressed(1966420)) {
                  byte newCol = -1;
                  if (isKeyNewlyPressed(262160)) {
                     showLockHint = false;
                     newCol = (byte)planetStat(selectedPlanet, 1);
                  }

                  if (isKeyNewlyPressed(524352)) {
                     showLockHint = false;
                     newCol = (byte)planetStat(selectedPlanet, 2);
                  }

                  if (isKeyNewlyPressed(131076)) {
                     showLockHint = false;
                     newCol = (byte)planetStat(selectedPlanet, 3);
                  }

                  if (isKeyNewlyPressed(1048832)) {
                     showLockHint = false;
                     newCol = (byte)planetStat(selectedPlanet, 4);
                  }

                  // A negative result from planetStat leaves the cursor where it is.
                  if (newCol >= 0) {
                     setCursorPlanet(newCol);
                     updatePlanetText(newCol);
                  }
               }

               if (isKeyNewlyPressed(2129952)) {
                  showLockHint = true;
               }

               // showLockHint was just set for any such press. It is cleared again only when the
               // planet under the cursor is in unlockMask.
               if (isKeyNewlyPressed(2129952) && (unlockMask & 1 << selectedPlanet) != 0) {
                  showLockHint = false;
                  setSelectMode(true);
               }

               planetSelectMarker.update();
               mapCornerAnim.update();
            }
            break;
         case 8:
            checkCheatCodes();
            if (isKeyNewlyPressed(16384)) {
               setSelectMode(false);
            } else {
               handleNavigation();
               updateDialog();
               levelModeAnim.update();
               if (selectedLevel != selectedIndex) {
                  setCursorLevel((byte)selectedIndex);
               }

               if (isKeyNewlyPressed(2129952) && isLevelOpen(selectedPlanet, selectedLevel)) {
                  startLoadingScreen(5);
               }
            }
            break;
         case 9:
            if (panTargetX == panX) {
               advanceStep();
            } else {
               panX = Math.abs(panTargetX - panX) >= 2 ? panX + (panTargetX - panX >> 1) : panTargetX;
            }
            break;
         default:
            break;
         }
      } else if (event == 3) {
         if ((255 & dirtyFlags) == 255 && screenStep >= 0) {
            drawHeader(screenGraphics);
         }

         switch(screenStep) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            if ((255 & dirtyFlags) == 255) {
               if (screenStep == 0) {
                  screenGraphics.drawImage(backgroundImage, 0, 0, 0);
               } else {
                  drawMap(screenGraphics);
               }

               drawHatching(screenGraphics);
            }

            paintDialog(screenGraphics);
            if (screenStep == 4 && dialogGrowStep >= 4) {
               screenGraphics.drawImage(itemIcon, 64, dialogY + dialogHeight - 4, 33);
            }
            break;
         case 6:
         case 7:
            drawMap(screenGraphics);
            break;
         case 8:
            drawCellPanel(screenGraphics);
            break;
         case 9:
            screenGraphics.translate(panX, 0);
            drawMap(screenGraphics);
            // After the map is drawn at panX, the background is drawn one 128-pixel screen to its
            // right, clipped below the header.
            screenGraphics.translate(128, 0);
            screenGraphics.setClip(0, 11, 128, 120);
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            screenGraphics.translate(-screenGraphics.getTranslateX(), 0);
            screenGraphics.setClip(0, 0, 128, 116);
            break;
         default:
            break;
         }
      } else if (event == 0) {
         enterMapScreen();
      } else if (event == 1) {
         // Cursor position is copied into savedLevel and savedPlanet before saveProgress runs on
         // leave.
         savedLevel = selectedLevel;
         savedPlanet = selectedPlanet;
         saveProgress();
         leaveMapScreen();
      }

   }

   private static void setCursorPlanet(byte col) {
      selectedPlanet = col;
      // groupStart[4] is where this sprite's per-planet positions start; col indexes from there.
      short frameBase = mapSprite.groupStart[4];
      mapTargetX = mapSprite.groupX[frameBase + col];
      mapTargetY = mapSprite.groupY[frameBase + col] + 11;
      planetSelectMarker.setPosition(mapTargetX, mapTargetY);
      headerTitleId = 5057;
      restartStep((byte)6);
      setSoftKeys(8000, 5011);
   }

   private static void setCursorLevel(byte row) {
      selectedLevel = row;
      int levelMode = levelStat(selectedPlanet, selectedLevel, 0);
      String text = getString(7000 + levelMode);
      openDialog(text, 0, 37, 128, 41, 48, (byte)0, 3);
      headerTitleId = 5058;
      restartStep((byte)8);
      setSoftKeys(5010, 5005);
      levelModeAnim.setAnimation(levelMode, true);
      levelModeAnim.setPosition(listX + selectedIndex * 25, 82);
   }

   private static void openLevelList(int col) {
      int[] items = new int[5];

      for(byte i = 0; i < 5; ++i) {
         items[i] = 5049 + levelStat(col, i, 0);
         // slots not yet available are shown negated
         if (!isLevelOpen(selectedPlanet, i)) {
            // A negative id marks a slot that isLevelOpen rejects.
            items[i] = -items[i];
         }
      }

      openList(items, 3, 82, 20, 5, selectedLevel, (byte)1);
   }

   private static void resetPlanetRatings(int col) {
      for(int i = 0; i < 5; ++i) {
         // The old state's cost is subtracted before it is overwritten, so totalScore stays the sum
         // of scoreForState over all states. Slots 0 to 2 reopen as 1 and slots 3 and 4 close as 0.
         totalScore -= scoreForState(levelStates[col][i]);
         levelStates[col][i] = (byte)(i < 3 ? 1 : 0);
      }

      selectedLevel = 0;
      if (currentState == 6) {
         openDialog(formatMessageById(5065, new String[]{planetName(selectedPlanet)}), 6, 58, 116, -1, 9, (byte)0, 3);
         updateCashScoreText();
         planetStatusText = "0%";
         restartStep((byte)2);
      }

   }

   private static void eraseProgress() {
      for(int i = 0; i < 7; ++i) {
         resetPlanetRatings(i);
      }

      // Ratings are reset first, so the unlock loop sees empty planets. Only planet 0 can pass it,
      // and only if bankTotal meets planetStat(0, 0).
      bankTotal = 500;
      totalScore = 0;
      unlockedBonuses = 0;
      collectedBonuses = 0;
      unlockMask = 0;
      savedPlanet = 0;
      selectedPlanet = 0;
      savedLevel = 0;
      selectedLevel = 0;
      incomePaidMask = 0;
      shownMessages = 0L;
      loadBuffer = null;
      packedMatch = null;
      dataLoaded = false;

      for(int i = 0; i < 7; ++i) {
         if (canUnlock(i, bankTotal, totalScore)) {
            unlockMask = (byte)(unlockMask | 1 << i);
         }
      }

      saveProgress();
      flushSaveData();
   }

   private static void recordLevelResult(byte placing) {
      byte state = levelStates[selectedPlanet][selectedLevel];
      // Lower states are better: 2, 3 and 4 give 3, 2 and 1 stars. A placing at playerCount
      // - 1 or above maps to 5, which counts as played but earns no stars or cost.
      byte target = (byte)(placing >= playerCount - 1 ? 5 : placing + 2);
      if (state < 2) {
         levelStates[selectedPlanet][selectedLevel] = target;
         totalScore += scoreForState(target);
      } else if (target < state) {
         levelStates[selectedPlanet][selectedLevel] = target;
         totalScore += scoreForState(target) - scoreForState(state);
      }

      packedMatch = null;
      bankTotal -= priceOf(selectedPlanet, selectedLevel);
      if (bankTotal < 0) {
         bankTotal = 0;
      }

   }

   private static final int scoreForState(byte levelState) {
      if (levelState == 2) {
         return 1500;
      } else if (levelState == 3) {
         return 900;
      } else {
         return levelState == 4 ? 200 : 0;
      }
   }

   private static final int starRating(byte planet, byte slot) {
      byte v = levelStates[planet][slot];
      if (v == 2) {
         return 3;
      } else if (v == 3) {
         return 2;
      } else {
         return v == 4 ? 1 : 0;
      }
   }

   private static boolean canUnlock(int index, int cashHeld, int scoreHeld) {
      // A planet opens only if the previous one is complete and bankTotal reaches
      // planetStat(index, 0). Planet 6 also needs totalScore of at least 35000.
      return ((index < 1 || isPlanetComplete(index - 1)) && cashHeld >= planetStat(index, 0) && scoreHeld >= (index >= 6 ? 35000 : 0));
   }

   private static boolean isLevelOpen(byte planet, byte slot) {
      return (unlockMask & 1 << planet) != 0 && levelStates[planet][slot] != 0;
   }

   private static int openNextLevel() {
      int rated = 0;
      int bestIdx = -1;

      for(int i = 0; i < 5; ++i) {
         if (levelStates[selectedPlanet][i] >= 2) {
            ++rated;
         }
      }

      if (rated == 2) {
         bestIdx = 3;
      }

      if (levelStates[selectedPlanet][3] >= 2) {
         bestIdx = 4;
      }

      if (bestIdx >= 0 && levelStates[selectedPlanet][bestIdx] == 0) {
         levelStates[selectedPlanet][bestIdx] = 1;
         return bestIdx;
      } else {
         return -1;
      }
   }

   private static String buildSlotText(int slot) {
      String slotStr = String.valueOf(slot + 1);
      String type = getString(5049 + levelStat(selectedPlanet, slot, 0));
      return formatMessageById(5062, new String[]{slotStr, type});
   }

   private static boolean unlockNext() {
      for(byte i = 1; i < 7; ++i) {
         if (canUnlock(i, bankTotal, totalScore) && (unlockMask & 1 << i) == 0) {
            unlockMask = (byte)(unlockMask | 1 << i);
            byte bonus;
            switch(i) {
            case 1:
               bonus = 0;
               break;
            case 2:
            case 4:
            default:
               bonus = -1;
               break;
            case 3:
               bonus = 1;
               break;
            case 5:
               bonus = 2;
               break;
            case 6:
               bonus = 3;
            }

            pendingBonus = bonus;
            openDialog(formatMessageById(5063, new String[]{planetName(i)}), 6, 58, 116, -1, 9, (byte)0, 3);
            selectedLevel = 0;
            savedLevel = 0;
            selectedPlanet = i;
            savedPlanet = i;
            updatePlanetText(selectedPlanet);
            return true;
         }
      }

      return false;
   }

   private static String collectIncome() {
      // incomePaidMask records planets already paid, so income is paid once per completed planet.
      if (isPlanetComplete(selectedPlanet) && (incomePaidMask & 1 << selectedPlanet) == 0) {
         incomePaidMask = (byte)(incomePaidMask | 1 << selectedPlanet);
         int stars = starPercent(selectedPlanet);
         if (stars > 0) {
            // Example: 12 of 15 stars gives 80, and with planetStat 5000 the income is 80 * 5000 /
            // 100 = 4000.
            int income = stars * planetStat(selectedPlanet, 6) / 100;
            bankTotal += income;
            updateCashScoreText();
            String formatted = formatWithCommas(income);
            return formatMessageById(5067, new String[]{formatted, planetName(selectedPlanet), String.valueOf(stars)});
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   private static boolean isPlanetComplete(int index) {
      for(int i = 0; i < 5; ++i) {
         if (levelStates[index][i] < 2) {
            return false;
         }
      }

      return true;
   }

   private static boolean hasStars(int index) {
      for(int i = 0; i < 5; ++i) {
         if (levelStates[index][i] >= 2) {
            return true;
         }
      }

      return false;
   }

   private static boolean startPendingAction() {
      int tutorialIdx;
      // Bits 0 to 3 of shownMessages show each message once, in order. Bits 2 and 3 also wait for
      // their condition.
      if ((shownMessages & 1L) == 0L) {
         tutorialIdx = 0;
      } else if ((shownMessages & 2L) == 0L) {
         tutorialIdx = 1;
      } else if ((shownMessages & 4L) == 0L && hasStars(savedPlanet)) {
         tutorialIdx = 2;
      } else if ((shownMessages & 8L) == 0L && isPlanetComplete(selectedPlanet)) {
         tutorialIdx = 3;
      } else {
         tutorialIdx = -1;
      }

      if (tutorialIdx != -1) {
         shownMessages |= 1L << tutorialIdx;
         openDialog(getString(messageIds[tutorialIdx]), 0, 6, 128, 100, 9, (byte)0, 6);
         setStep((byte)5);
         dirtyFlags |= 255;
         return true;
      } else {
         // openNextLevel changes state by marking the slot open, so it must run only once per
         // pass. The order is messages, a new slot, income, a bonus, then the next planet.
         int slot = openNextLevel();
         openLevelList(selectedPlanet);
         String text;
         if (slot != -1) {
            openLevelList(selectedPlanet);
            headerTitleId = 5058;
            setCursorLevel(selectedLevel);
            restartStep((byte)0);
            setSoftKeys(0, 0);
            dirtyFlags |= 255;
            drawHeader(offscreenGraphics);
            drawCellPanel(offscreenGraphics);
            text = buildSlotText(slot);
            openDialog(text, 6, 58, 116, -1, 9, (byte)0, 3);
            return true;
         } else {
            text = collectIncome();
            if (text != null) {
               openDialog(text, 6, 58, 116, -1, 9, (byte)0, 3);
               setStep((byte)3);
               return true;
            } else if (pendingBonus >= 0 && (unlockedBonuses & 1 << pendingBonus) == 0) {
               unlockedBonuses |= 1 << pendingBonus;
               String bonusLabel = getString(bonusItemIds[pendingBonus]);
               String valStr = formatWithCommas(rewardTable[pendingBonus]);
               String msg = formatMessageById(5064, new String[]{bonusLabel, valStr});
               itemIcon = loadImage(53 + pendingBonus);
               String wrapped = dialogFont.wrapText(msg, 107);
               dialogFont.measureText(wrapped, -1, -1);
               // The height adds 18 pixels and the icon to Sprite.textHeight, and the dialog is
               // centred on y = 58.
               int totalH = Sprite.textHeight + 18 + itemIcon.getHeight();
               openDialog(wrapped, 6, 58 - totalH / 2, 116, totalH, 9, (byte)0, 17);
               restartStep((byte)4);
               // The bonus is consumed both here and in unlockedBonuses, so it cannot show twice.
               pendingBonus = -1;
               return true;
            } else if (!unlockNext()) {
               return false;
            } else {
               setStep((byte)1);
               return true;
            }
         }
      }
   }

   private static void enterMapScreen() {
      planetSelectMarker = new Button(mapSprite);
      planetSelectMarker.setAnimation(0, true);
      mapCornerAnim = new Button(mapSprite);
      mapCornerAnim.setAnimation(1, true);
      mapCornerAnim.setPosition(7, 13);
      levelModeAnim = new Button(levelCellSprite);
      pendingBonus = -1;
      screenStep = -1;
      mapCursorX = 64;
      mapCursorY = 71;
      headerTitleId = 5057;
      updateCashScoreText();
      updatePlanetText(selectedPlanet);
      startPlayback(27, -1);
      // With nothing pending, the screen falls back to the level list if skipToList is set, and
      // to the map otherwise.
      if (!startPendingAction()) {
         if (skipToList) {
            setCursorLevel(selectedLevel);
         } else {
            setCursorPlanet(selectedPlanet);
         }
      }

   }

   private static void updateCashScoreText() {
      cashScoreText = formatMessageById(5068, new String[]{formatWithCommas(bankTotal), formatWithCommas(totalScore)});
   }

   private static void leaveMapScreen() {
      planetSelectMarker = null;
      mapCornerAnim = null;
      levelModeAnim = null;
      mapSprite = null;
      levelCellSprite = null;
      planetSprite = null;
      planetStatusText = null;
      cashScoreText = null;
      lockHintText = null;
      planetLabel = null;
   }

   private static int starPercent(byte col) {
      int total = 0;

      for(byte i = 0; i < 5; ++i) {
         total += starRating(col, i);
      }

      // percentage of the 15 stars a planet can hold
      return total * 100 / 15;
   }

   private static String planetName(byte index) {
      return getString(5026 + index);
   }

    private static void drawMap(Graphics g) {
        g.setClip(0, 11, 128, 120);
        mapSprite.drawFrame(g, 8, 0, 11, 0, 0, 0);
        int crossX = mapCursorX + 4;
        int crossY = mapCursorY + 4;
        g.setColor(0xFFFFFF);
        // These lines form a crosshair through the marker centre (mapCursorX+4, mapCursorY+4),
        // leaving a 2-pixel gap around the 8-pixel marker.
        g.drawLine(crossX, 11, crossX, mapCursorY - 2);
        g.drawLine(crossX, mapCursorY + 8 + 2, crossX, 110);
        g.drawLine(0, crossY, mapCursorX - 2, crossY);
        g.drawLine(mapCursorX + 8 + 2, crossY, 128, crossY);
        mapSprite.drawFrame(g, 3, mapCursorX, mapCursorY, 0, 0, 0);
        short frameCount = mapSprite.groupSize[4];
        int i = mapSprite.groupStart[4];
        for(int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
            int frame;
            if(frameIdx < 7) {
                // planet markers: unlocked or locked
                frame = (unlockMask & 1 << frameIdx) != 0 ? 0 : 2;
            } else if(frameIdx < 14) {
                // planet labels, highlighted for the selected planet
                frame = mapSprite.groupFrames[i] + (frameIdx - 7 == selectedPlanet ? 7 : 0);
            } else {
                frame = mapSprite.groupFrames[i];
            }
            mapSprite.drawModule(g, frame, mapSprite.groupX[i], mapSprite.groupY[i] + 11, 0);
            i++;
        }
        if(mapCursorX == mapTargetX && (unlockMask & 1 << selectedPlanet) != 0) {
            planetSelectMarker.paint(g);
        }
        mapCornerAnim.paint(g);
        if(gameType == 0) {
            uiFont.drawText(g, cashScoreText, 3, 85, 20);
        }
        uiFont.drawText(g, planetLabel, 3, 80, 6);
        if((unlockMask & 1 << selectedPlanet) == 0 || gameType == 0) {
            uiFont.drawText(g, planetStatusText, 3, 69, 6);
        }
        if((unlockMask & 1 << selectedPlanet) == 0 && gameType == 0 && showLockHint) {
            g.setClip(0, 0, 130, 130);
            g.setColor(1);
            g.fillRect(0, 40, 127, 58);
            g.setColor(0xFF00000);
            g.drawRect(0, 40, 127, 58);
            uiFont.drawText(g, lockHintText, 64, 69, 3, 3);
        }
        drawSoftKeys(g);
    }

    private static void drawCellPanel(Graphics g) {
        byte cell = levelStates[selectedPlanet][selectedLevel];
        if((dirtyFlags & 1) == 1) {
            g.setColor(0x010430);
            g.fillRect(0, 11, 128, 120);
            if(cell != 0) {
                uiFont.drawText(g, getString(5049 + levelStat(selectedPlanet, selectedLevel, 0)), 64, 17, 17, 0);
                int textId = cell == 1 ? 5086 : 5087;
                uiFont.drawText(g, new StringBuffer().append("(").append(getString(textId)).append(")").toString(), 64, 27, 17, 1);
            }
            drawList(g);
            drawSoftKeys(g);
        }
        drawCell(g, levelModeAnim.x, levelModeAnim.y, selectedLevel, true);
        if(levelStates[selectedPlanet][selectedLevel] == 0) {
            if(tickCount % 6 >= 3) {
                mapSprite.drawFrame(g, 9, 64, 37, 0, 0, 0);
            } else {
                g.setColor(0x010430);
                g.fillRect(0, 37, 128, 41);
            }
        } else {
            paintDialog(g);
        }

    }

    private static void drawCell(Graphics g, int cellX, int cellY, byte row, boolean selected) {
        byte cell = levelStates[selectedPlanet][row];
        levelCellSprite.drawModule(g, cell == 1 ? 0 : 1, cellX, cellY, 0);
        g.setClip(cellX + 1, cellY + 1, 10 * 2, 7 * 2);
        if(cell == 0) {
            g.setColor(0);
            g.fillRect(cellX, cellY, 11 * 2, 8 * 2);
            mapSprite.drawFrame(g, 9, cellX + 11, cellY, 0, 0, 0);
        } else {
            if(selected) {
                levelModeAnim.paint(g);
            } else {
                int levelMode = levelStat(selectedPlanet, row, 0);
                levelCellSprite.drawFrame(g, 1 + levelMode, cellX, cellY, 0, 0, 0);
            }
        }
        g.setClip(0, 0, 128, 116);
        if(selected) {
            levelCellSprite.drawFrame(g, 0, cellX, 82, 0, 0, 0);
        }
        if(cell >= 2) {
            levelCellSprite.drawFrame(g, 71 + cell - 2, cellX, cellY, 0, 0, 0);
        }

    }

    private static void setSelectMode(boolean selectMode) {
        byte newState;
        if(selectMode) {
            newState = 8;
            panX = 0;
            panTargetX = -128;
            // preselect the first rated level that is not yet completed
            for(byte i = 0; i < 5; i++) {
                if(isLevelOpen(selectedPlanet, i) && levelStates[selectedPlanet][i] < 2) {
                    selectedLevel = i;
                    break;
                }
            }

            openLevelList(selectedPlanet);
            setCursorLevel(selectedLevel);
        } else {
            newState = 7;
            panX = -128;
            panTargetX = 0;
            short first = mapSprite.groupStart[4];
            mapCursorX = mapSprite.groupX[first + selectedPlanet];
            mapCursorY = mapSprite.groupY[first + selectedPlanet] + 11;
            setCursorPlanet(selectedPlanet);
        }
        queueStep(newState);
        dirtyFlags |= 3;
        drawCellPanel(offscreenGraphics);
        restartStep((byte) 9);
    }

    private static void drawHeader(Graphics g) {
        mapSprite.drawModule(g, 21, 0, 0, 0);
        menuFont.drawText(g, planetLabel, 2, 116, 6);
        if((unlockMask & 1 << selectedPlanet) == 0 || gameType == 0) {
            menuFont.drawText(g, planetStatusText, 125, 116, 10);
        }
        menuFont.drawText(g, getString(headerTitleId), 64, 5, 3, 0);
        drawSoftKeys(g);
    }

    private static void updatePlanetText(byte planet) {
        String prompt = null;

        planetLabel = planetName(planet);
        if((unlockMask & 1 << planet) != 0) {
            prompt = new StringBuffer().append(String.valueOf(starPercent(planet))).append("%").toString();
        } else {
            int promptKey = planet == 6 ? 5061 : 5060;
            String msgArgs2[] = {
                formatWithCommas(planetStat(planet, 0)),
                formatWithCommas(35000),
                planetName((byte) (planet - 1))
            };

            lockHintText = formatMessageById(promptKey, msgArgs2);
            lockHintText = dialogFont.wrapText(lockHintText, 96);
            prompt = getString(5059);
        }
        planetStatusText = prompt;
    }

    private static void handleHelpScreen(int event) {
        if(event == 2) {
            if(isKeyNewlyPressed(786512)) {
                // Help opened from a match has three pages (0..2), matching the "/3" counter.
                // Otherwise it has nine (0..8), matching "/9".
                helpPage = helpFromMatch ? (byte) wrapSelection(helpPage, 0, 2) : (byte) wrapSelection(helpPage, 0, 8);
                updateHelpPage();
            }
            updateDialog();
            if(isKeyNewlyPressed(16384)) {
                popState();
                if(currentState == 5) {
                    showMenu(currentMenu);
                    if(!helpFromMatch) {
                        // The extra menu selection is made only when help was not opened from a
                        // match.
                        selectItem(optionHelpIndex);
                    }
                } else {
                    showMainMenuStep((byte) 1);
                }
            }
            pageLeftArrow.update();
            pageRightArrow.update();
        } else if(event == 3) {
            // updateHelpPage sets all eight low bits, so a page change triggers one full clear and
            // redraw. Later frames repaint only the dialog and the counter.
            if((0xFF & dirtyFlags) == 0xFF) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 116);
                drawSoftKeys(screenGraphics);
            }
            paintDialog(screenGraphics);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 2 * 2, 128, 5 * 2);
            dialogFont.drawText(screenGraphics, statusText, 64, 9, 3, 2);
            pageLeftArrow.paint(screenGraphics);
            pageRightArrow.paint(screenGraphics);
        } else if(event == 0) {
            setSoftKeys(5002, 0);
            helpPage = 0;
            updateHelpPage();
            dialogFont.measureText(statusText, -1, -1);
            int arrowOffset = (Sprite.textWidth / 2) + 5;
            pageLeftArrow.setPosition(64 - arrowOffset, 9);
            pageRightArrow.setPosition(64 + arrowOffset, 9);
        } else if(event == 1) {
            statusText = bodyText = null;
        }
    }

    private static void updateHelpPage() {
        if(helpFromMatch) {
            bodyText = helpPage == 0 ? buildLevelInfoText() : (helpPage == 1 ? buildModeRulesText(gameMode) : buildHowToPlayText());
            statusText = new StringBuffer().append(getString(8010))
                         .append(" ")
                         .append(String.valueOf(helpPage + 1))
                         .append("/3").toString();
        } else {
            // Otherwise page 0 is the how-to-play text and pages 1..8 show the mode rules for
            // indices 0..7.
            bodyText = helpPage == 0 ? buildHowToPlayText() : buildModeRulesText(helpPage - 1);
            statusText = new StringBuffer().append(getString(8010)).append(" ").append(String.valueOf(helpPage + 1)).append("/").append(String.valueOf(9)).toString();
        }
        openDialog(bodyText, 0, 2 * 9, 128, 2 * 40, 0, (byte) 0, 6);
        dirtyFlags |= 0xFF;
    }

    private static String buildLevelInfoText() {
        return formatMessage(getString(5073 + gameType), new String[]{
                                          planetName(selectedPlanet),
                                          String.valueOf(selectedLevel + 1),
                                          formatWithCommas(priceOf(selectedPlanet, selectedLevel)),
                                          getString(5049 + gameMode),
                                          String.valueOf(levelStat(selectedPlanet, selectedLevel, 1)),
                                          String.valueOf(playerCount),
                                          new StringBuffer().append(String.valueOf(levelStat(selectedPlanet, selectedLevel, 3))).append(teamPlay ? new StringBuffer().append("\n").append(getString(5088)).toString() : "").toString(),
                                          formatWithCommas(bankTotal),
                                          formatWithCommas(totalScore),
                                          new StringBuffer().append("^").append(String.valueOf(2)).toString()
                                      });
    }

    private static String buildModeRulesText(int idx) {
        String prompt = new StringBuffer().append("^").append(String.valueOf(3)).append(getString(5049 + idx)).toString();
        String ruleArgs[] = null;
        if(idx == 2) {
            ruleArgs = new String[]{"5", "10", "15", "20"};
        }
        if(idx == 3) {
            ruleArgs = new String[]{"3", "6", "9", "12"};
        }

        for(int i = 0; i < modeRuleIds[idx].length; i++) {
            String head = new StringBuffer().append(prompt).append("\n\n").toString();
            String line = getString(modeRuleIds[idx][i]);
            if(modeRuleIds[idx][i] == 6018 || modeRuleIds[idx][i] == 6020) {
                line = formatMessage(line, ruleArgs);
            }
            prompt = new StringBuffer().append(head).append(line).toString();
        }

        return prompt;
    }

    private static String buildHowToPlayText() {
        String playKeysText = getString(6026);
        String softKeysText = getString(6027);
        return formatMessage(getString(6025), new String[]{String.valueOf(2), String.valueOf(3), playKeysText, softKeysText});
    }

    private static void handleNameEntry(int event) {
        if(event == 2) {
            if(entryField == 6) {
                if(updateDialog()) {
                    // Closing the error dialog returns focus to the name field if the name is
                    // blank, and to the team field otherwise.
                    entryField = nameBuffer.toString().trim().length() == 0 ? (byte) 0 : (byte) 1;
                    dirtyFlags |= 255;
                }
            } else {
                // slide the preview up into place
                if(previewY > 97) {
                    previewY -= 5;
                    if(previewY < 97) {
                        previewY = 97;
                    }
                    dirtyFlags |= 1;
                }
                if(isKeyNewlyPressed(16384)) {
                    skipToList = true;
                    startLoadingScreen(3);
                    return;
                }
                if(isKeyNewlyPressed(32768)) {
                    // Both the name and the team must be non-empty after trimming. Otherwise the
                    // error dialog opens and entryField 6 marks that state.
                    if(!(nameBuffer.toString().trim().length() != 0 && teamBuffer.toString().trim().length() != 0)) {
                        entryField = 6;
                        openDialog(getString(5080), 6, 29 * 2, 116, -1, 9, (byte) 0, 3);
                        dirtyFlags |= 255;
                        return;
                    }
                    playerName = nameBuffer.toString().trim();
                    playerTeam = teamBuffer.toString().trim();
                    playerAttitude = draftAttitude;
                    playerColour = draftColour;
                    playerBadge = draftBadge;
                    playerSkill = draftSkill;
                    dataLoaded = true;
                    saveProgress();
                    flushSaveData();
                    saveSettings();
                    startLoadingScreen(1);
                    return;
                }
                if(isKeyNewlyPressed(1179648) || (entryField != 0 && entryField != 1 && isKeyNewlyPressed(260))) {
                    if(isKeyNewlyPressed(131076)) {
                        if(--entryField < 0) {
                            entryField = 5;
                        }
                    } else if(++entryField > 5) {
                        entryField = 0;
                    }
                    repeatTimer = 1;
                    dirtyFlags |= 255;
                } else {
                    switch(entryField) {
                        case 0:
                            typeCharacter(nameBuffer);
                            break;
                        case 1:
                            typeCharacter(teamBuffer);
                            break;
                        case 2:
                            draftAttitude = (byte) wrapSelection(draftAttitude, 0, 2);
                            break;
                        case 3:
                            draftColour = (byte) wrapSelection(draftColour, 0, 4);
                            dirtyFlags |= 1;
                            break;
                        case 4:
                            draftBadge = (byte) wrapSelection(draftBadge, 0, 4);
                            dirtyFlags |= 1;
                            break;
                        case 5:
                            draftSkill = wrapSelection(draftSkill, 0, 2);
                            break;
                        default:
                            break;
                    }
                    sliderLeftArrow.update();
                    sliderRightArrow.update();
                }
            }
            pressedKeyCode = 0;
        } else if(event == 3) {
            boolean fullRedraw;
            if((fullRedraw = (0xFF & dirtyFlags) == 0xFF)) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 116);
                drawOutline(screenGraphics, 0, 5, 128, 97);
                drawSoftKeys(screenGraphics);
                uiSprite.drawFrame(screenGraphics, 0, 5 * 2, 9, 0, 0, 0);
                uiSprite.drawFrame(screenGraphics, 3, 5 * 2, 74, 0, 0, 0);
            }
            screenGraphics.setClip(3, 4 * 2, 122, 91);
            int y = 14;
            String valueText = null;
            for(byte i = 0; i < 6; i++) {
                if(entryField == i || fullRedraw) {
                    if(entryField == i) {
                        screenGraphics.setColor(0x7DD4);
                        screenGraphics.fillRect(0, y - 5, 128, 11);
                        screenGraphics.setColor(0x52BAFF);
                        screenGraphics.drawRect(0, y - 5, 128, 11);
                    }
                    switch(i) {
                        case 0:
                            valueText = toTitleCase(nameBuffer);
                            break;
                        case 1:
                            valueText = toTitleCase(teamBuffer);
                            break;
                        case 2:
                            valueText = getString(5082 + draftAttitude);
                            break;
                        case 3:
                            valueText = new StringBuffer().append(String.valueOf(draftColour + 1)).append("/").append(String.valueOf(5)).toString();
                            break;
                        case 4:
                            valueText = draftBadge == 0 ? getString(5081) : new StringBuffer().append(String.valueOf(draftBadge)).append("/").append(String.valueOf(4)).toString();
                            break;
                        case 5:
                            valueText = getString(8022 + draftSkill);
                            break;
                        default:
                            break;
                    }
                    menuFont.drawText(screenGraphics, getString(5074 + i), 2 * 2 + 1, y, 6);
                    // This drawText must run before the cursor and slider markers are drawn. They
                    // are placed from Sprite.textWidth, half the text width either side of
                    // x=89.
                    dialogFont.drawText(screenGraphics, valueText, 89, y + 1, 3);
                    if(entryField == i) {
                        if(entryField == 0 || entryField == 1) {
                            drawCursorLine(screenGraphics, y);
                        } else {
                            drawSliderMarkers(screenGraphics, y);
                        }
                    }
                }
                y += 11;
            }

            // The preview lies below the rows' clip, so the full clip comes back before it.
            screenGraphics.setClip(0, 0, 128, 116);
            if((1 & dirtyFlags) == 1) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(15, 46 * 2, 106 - 8, 40);
                characterSprites[0].setPalette(draftColour);
                characterSprites[0].drawFrame(screenGraphics, 0, 54, previewY + 5 + 8, 0, 0, 0);
                characterSprites[0].drawFrame(screenGraphics, 1, 74, previewY + 5 + 8, 0, 0, 0);
                drawBadge(screenGraphics, draftBadge, 54, previewY + 5 + 8);
            }
            if(entryField == 6) {
                if(fullRedraw) {
                    drawHatching(screenGraphics);
                }
                paintDialog(screenGraphics);
            }
        } else if(event == 0) {
            nameBuffer = new StringBuffer(playerName);
            teamBuffer = new StringBuffer(playerTeam);
            draftAttitude = playerAttitude;
            draftColour = playerColour;
            draftBadge = playerBadge;
            draftSkill = playerSkill;
            entryField = 0;
            repeatTimer = 0;
            repeatKeyCode = 0;
            keyRepeat = 0;
            pressedKeyCode = 0;
            previewY = 142;
            setSoftKeys(8000, 5003);
        } else if(event == 1) {
            characterSprites = null;
            badgeSprite = null;
            teamBuffer = nameBuffer = null;
            sliderRightArrow = sliderLeftArrow = null;
        }
    }

    // Multi-tap text entry: repeated presses of a digit key cycle through its characters.
    private static void typeCharacter(StringBuffer buffer) {
        if(--repeatTimer == 0) {
            repeatKeyCode = 0;
            keyRepeat = 0;
        }
        if(pressedKeyCode == 0) {
            return;
        }
        if(pressedKeyCode != -2 && pressedKeyCode != 2) {
            if((pressedKeyCode == -5 || pressedKeyCode == 5 || pressedKeyCode == 42) && buffer.length() < 8) {
                buffer.append(' ');
                return;
            }
            int digit;
            if(pressedKeyCode == repeatKeyCode && pressedKeyCode != 48 && buffer.length() > 0) {
                if((digit = repeatKeyCode - 48) < 0 || digit > 9) {
                    return;
                }
                keyRepeat++;
                if(keyRepeat >= keyChars[digit].length) {
                    keyRepeat = 0;
                }
                buffer.setCharAt(buffer.length() - 1, keyChars[digit][keyRepeat]);
            } else {
                repeatKeyCode = pressedKeyCode;
                keyRepeat = 0;
                if((digit = repeatKeyCode - 48) < 0 || digit > 9) {
                    return;
                }
                if(buffer.length() < 8) {
                    buffer.append(keyChars[digit][keyRepeat]);
                } else {
                    buffer.setCharAt(buffer.length() - 1, keyChars[digit][keyRepeat]);
                }
            }
            repeatTimer = 15;
        } else if(buffer.length() > 0) {
            buffer.deleteCharAt(buffer.length() - 1);
        }
    }

    private static void drawSliderMarkers(Graphics g, int y) {
        sliderLeftArrow.setPosition(89 - (Sprite.textWidth >> 1), y);
        sliderLeftArrow.paint(g);
        sliderRightArrow.setPosition(89 + (Sprite.textWidth >> 1), y);
        sliderRightArrow.paint(g);
    }

    private static void drawCursorLine(Graphics g, int y) {
        int x = 89 + (Sprite.textWidth >> 1) + 2;
        if(repeatTimer > 0 || tickCount % 6 >= 3) {
            g.setColor(0xFFFFFF);
            g.drawLine(x, y - 5, x, y + 4);
        }
    }

    // Steps the value down or up on the matching keys, wrapping between min and max.
    private static int wrapSelection(
             int value,
             int min,
             int max)
    {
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
                    string.setCharAt(i, (char)(string.charAt(i) - 97 + 65));
                }
            } else if (string.charAt(i) >= 'A' && string.charAt(i) <= 'Z') {
                string.setCharAt(i, (char)(string.charAt(i) - 65 + 97));
            }
        }
        return new String(string);
    }

    private static void handleOpponentScreen(
             int event)
    {
        if (event == 2) {
            GameCanvas.applyStepChange();
            switch (GameCanvas.screenStep) {
                case 0: {
                	bannerY -= 10;
                    GameCanvas.bannerBottom += 10;
                    if (GameCanvas.bannerY < 12) {
                        GameCanvas.bannerY = 17;
                        GameCanvas.bannerBottom = 78;
                        GameCanvas.setStep((byte)1);
                        GameCanvas.setSoftKeys(0, 5003);
                    }
                    return;
                }
                case 1: {
                    GameCanvas.updateDialog();
                    // Confirm advances through the pages. Past the last frame image, the screen is
                    // left: when selectedPlanet is 7, savedPlanet and savedLevel are
                    // restored first and then decide the next screen.
                    if (GameCanvas.isKeyNewlyPressed(2129952)) {
                        ++opponentPage;
                        if (opponentPage >= GameCanvas.opponentPortraits.length) {
                            if (GameCanvas.selectedPlanet == 7) {
                                GameCanvas.selectedPlanet = savedPlanet;
                                GameCanvas.selectedLevel = savedLevel;
                                if (GameCanvas.selectedPlanet == 3) {
                                    GameCanvas.startLoadingScreen(1);
                                }
                                if (GameCanvas.selectedPlanet == 6) {
                                    GameCanvas.replaceState(11);
                                }
                            } else {
                                GameCanvas.startLoadingScreen(2);
                            }
                        } else {
                            GameCanvas.showOpponentPage();
                            GameCanvas.setSoftKeys(5002, 5003);
                        }
                    } else if (GameCanvas.isKeyNewlyPressed(16384)) {
                        if (opponentPage > 0) {
                            --opponentPage;
                            GameCanvas.setSoftKeys(opponentPage == 0 ? 0 : 5002, 5003);
                            GameCanvas.showOpponentPage();
                        }
                    }
                    break;
                }
            }
        } else if (event == 3) {
            if ((GameCanvas.dirtyFlags & 255) == 255 || GameCanvas.screenStep == 0) {
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 0, 128, 116);
                if (GameCanvas.screenStep == 1) {
                    GameCanvas.uiFont.drawText(GameCanvas.screenGraphics, planetName(savedPlanet), 64, 9, 3, 2);
                    GameCanvas.drawSoftKeys(GameCanvas.screenGraphics);
                }
                GameCanvas.screenGraphics.setClip(0, GameCanvas.bannerY, 128, GameCanvas.bannerBottom - GameCanvas.bannerY + 1);
                GameCanvas.screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
                if (GameCanvas.bannerY < 16) {
                    GameCanvas.screenGraphics.setClip(0, 16, 128, 58);
                }
                GameCanvas.screenGraphics.drawImage(GameCanvas.opponentPortraits[opponentPage], GameCanvas.blinkTimer, 56, 33);
                GameCanvas.screenGraphics.setClip(0, 0, 128, 116);
            }
            if (GameCanvas.screenStep == 1) {
                boolean dirty = (GameCanvas.dirtyFlags & 2) == 2;
                GameCanvas.paintDialog(GameCanvas.screenGraphics);
                if (dirty) {
                    GameCanvas.dialogFont.drawText(GameCanvas.screenGraphics, statusText, 5, 62, 6, 3);
                }
            }
        } else if (event == 0) {
            GameCanvas.bannerBottom = 45;
            GameCanvas.bannerY = 45;
            GameCanvas.restartStep((byte)0);
            opponentPage = 0;
            GameCanvas.showOpponentPage();
            GameCanvas.startPlayback(19 + savedPlanet, -1);
        } else if (event == 1) {
            GameCanvas.opponentPortraits = null;
            GameCanvas.statusText = null;
        }
    }

    private static void showOpponentPage() {
        int n = 3;
        GameCanvas.statusText = new StringBuffer().append("^").append(String.valueOf(n)).append(GameCanvas.getString(5033 + GameCanvas.levelStat(GameCanvas.selectedPlanet, GameCanvas.selectedLevel, 6 + GameCanvas.opponentPage))).toString();
        // Index is 3000 + selectedPlanet*15 + selectedLevel*3 + opponentPage. For example,
        // selectedPlanet 1, selectedLevel 2, opponentPage 0 gives 3021. The ids stay distinct only
        // while selectedLevel is 0..4 and opponentPage is 0..2.
        String pageText = GameCanvas.getString(3000 + (GameCanvas.selectedPlanet * 5 * 3 + GameCanvas.selectedLevel * 3 + GameCanvas.opponentPage));
        // Gives x positions of 24, 64 and 104 for opponentPage 0, 1 and 2.
        GameCanvas.blinkTimer = 24 + 40 * GameCanvas.opponentPage;
        GameCanvas.openDialog(pageText, 0, 68, 128, GameCanvas.dialogFont.lineHeight * n + 18 - 14, 32, (byte)0, 20);
        GameCanvas.dirtyFlags |= 255;
    }
    private static void handleEndingScreen(
             int event)
    {
        if (event == 2) {
            GameCanvas.updateDialog();
            // Input is taken only once the dialog has grown in (dialogGrowStep at least 4). Pages 1
            // to 4 are shown in turn, and confirming after page 4 leaves the ending.
            if (dialogGrowStep >= 4 && GameCanvas.isKeyNewlyPressed(2129952)) {
                ++endingPage;
                if (endingPage <= 4) {
                    GameCanvas.showEndingPage(endingPage, false);
                } else if (AdManager.frameCounter) {
                    GameCanvas.replaceState(13);
                } else {
                    GameCanvas.startLoadingScreen(3);
                }
            }
        } else if (event == 3) {
            if ((GameCanvas.dirtyFlags & 255) == 255) {
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 0, 128, 116);
            }
            if ((GameCanvas.dirtyFlags & 2) == 2) {
                GameCanvas.dirtyFlags |= 255;
            }
            GameCanvas.paintDialog(GameCanvas.screenGraphics);
            if (GameCanvas.dirtyFlags != 0 && endingPage == 2) {
                GameCanvas.screenGraphics.drawImage(GameCanvas.itemIcon, 64, 31, 17);
                GameCanvas.dialogFont.drawText(GameCanvas.screenGraphics, GameCanvas.getString(8036), 64, 91, 33);
            }
        } else if (event == 0) {
            GameCanvas.setSoftKeys(0, 5003);
            GameCanvas.playSound(29);
            GameCanvas.hostPortrait = GameCanvas.loadImage(49);
            GameCanvas.itemIcon = GameCanvas.loadImage(57);
            // Sets bit 16 of unlockedBonuses and saves before the first page is shown, so the bit
            // is stored even if the intro is not finished.
            GameCanvas.unlockedBonuses = (byte)(GameCanvas.unlockedBonuses | 16);
            GameCanvas.saveProgress();
            GameCanvas.showEndingPage((byte)0, true);
        } else if (event == 1) {
            GameCanvas.setDialogPortrait(null);
            GameCanvas.hostPortrait = null;
            GameCanvas.itemIcon = null;
        }
    }

    private static void showEndingPage(byte page, boolean animated) {
        endingPage = page;
        if (endingPage == 1) {
            GameCanvas.setDialogPortrait(GameCanvas.hostPortrait);
            GameCanvas.openDialog(GameCanvas.getString(7034), 0, 22, 128, 73, animated ? 8 : 0, (byte)0, 3);
        }
        if (endingPage == 2) {
            GameCanvas.setDialogPortrait(null);
            GameCanvas.openDialog(null, 0, 22, 128, 73, 0, (byte)0, 0);
        }
        if (endingPage == 0) {
            String incomeText;
            if ((incomeText = GameCanvas.collectIncome()) == null) {
                GameCanvas.showEndingPage((byte)1, true);
                return;
            }
            GameCanvas.setDialogPortrait(GameCanvas.hostPortrait);
            GameCanvas.openDialog(incomeText, 0, 22, 128, 73, 8, (byte)0, 3);
            GameCanvas.saveProgress();
        }
        if (endingPage == 3) {
            String summaryText = GameCanvas.formatMessage(GameCanvas.getString(7035), new String[]{ GameCanvas.formatWithCommas(bankTotal), GameCanvas.formatWithCommas(totalScore)});
            GameCanvas.setDialogPortrait(GameCanvas.hostPortrait);
            GameCanvas.openDialog(summaryText, 0, 22, 128, 73, animated ? 8 : 0, (byte)0, 3);
        }
        if (endingPage == 4) {
            GameCanvas.setDialogPortrait(GameCanvas.hostPortrait);
            GameCanvas.openDialog(GameCanvas.getString(7036), 0, 22, 128, 73, 0, (byte)0, 3);
        }
        GameCanvas.dirtyFlags |= 255;
    }
    private static void handleBonusScreen(
             int event)
    {
        if (event == 2) {
            GameCanvas.applyStepChange();
            GameCanvas.checkCheatCodes();
            switch (GameCanvas.screenStep) {
                case 0: {
                    if (GameCanvas.isKeyNewlyPressed(16384)) {
                        GameCanvas.startLoadingScreen(3);
                    }
                    if (GameCanvas.handleNavigation()) {
                        GameCanvas.showBonusStep((byte)1);
                    }
                    return;
                }
                case 1: {
                    if (GameCanvas.isKeyNewlyPressed(16384)) {
                        GameCanvas.showBonusStep((byte)0);
                    }
                    // Buying is allowed only when the bit for this item in collectedBonuses is
                    // clear. The five entries of rewardTable, bonusItemIds and the item bits all
                    // share the index selectedIndex.
                    if (GameCanvas.isKeyNewlyPressed(32768) && (collectedBonuses & 1 << selectedIndex) == 0) {
                        GameCanvas.displayedCoins = GameCanvas.bankTotal;
                        GameCanvas.showBonusStep((byte)2);
                    }
                    break;
                }
                case 2: {
                    int target = GameCanvas.bankTotal + GameCanvas.rewardTable[selectedIndex];
                    // The reward is added to bankTotal only once the display has reached the
                    // target. The item's bit in collectedBonuses is set in the same step, so the
                    // check in state 1 refuses a second purchase of that item.
                    if (GameCanvas.displayedCoins >= target) {
                        GameCanvas.bankTotal += GameCanvas.rewardTable[selectedIndex];
                        collectedBonuses = (byte)(collectedBonuses | 1 << selectedIndex);
                        GameCanvas.showBonusStep((byte)1);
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
                GameCanvas.fillBackground(GameCanvas.screenGraphics, 116);
                GameCanvas.drawSoftKeys(GameCanvas.screenGraphics);
                switch (GameCanvas.screenStep) {
                    case 0: {
                        GameCanvas.menuFont.drawText(GameCanvas.screenGraphics, GameCanvas.statusText, 11, GameCanvas.listTitleY, 20, 3);
                        GameCanvas.drawList(GameCanvas.screenGraphics);
                        break;
                    }
                    case 1: 
                    case 2: {
                        GameCanvas.screenGraphics.drawImage(GameCanvas.itemIcon, 64 - GameCanvas.itemIcon.getWidth() / 2, GameCanvas.itemY, 0);
                        break;
                    }
                }
            }
            if (GameCanvas.screenStep == 1 && GameCanvas.dirtyFlags != 0 || GameCanvas.screenStep == 2) {
                GameCanvas.screenGraphics.setClip(0, GameCanvas.detailY - 3, 128, GameCanvas.uiFont.lineHeight * 5);
                GameCanvas.uiFont.drawText(GameCanvas.screenGraphics, GameCanvas.formatMessage(GameCanvas.statusText, new String[]{ GameCanvas.formatWithCommas(GameCanvas.displayedCoins)}), 64, GameCanvas.detailY, 17, 0);
                GameCanvas.screenGraphics.setClip(0, 0, 128, 116);
            }
        } else if (event == 0) {
            GameCanvas.openList(bonusItemIds, 11, 58, 20, GameCanvas.bonusItemIds.length, 0, (byte)0);
            GameCanvas.layoutList(true);
            for (int i = 0; i < GameCanvas.listSize; ++i) {
                // Items whose bit in unlockedBonuses is clear are disabled and shown as "?????".
                if ((unlockedBonuses & 1 << i) != 0) continue;
                GameCanvas.disableItem(bonusItemIds[i]);
                GameCanvas.labels[i] = "?????";
            }
            GameCanvas.showBonusStep((byte)0);
        } else if (event == 1) {
            GameCanvas.itemIcon = null;
            GameCanvas.statusText = null;
            GameCanvas.skipToList = true;
        }
    }

    private static void showBonusStep(
             byte step)
    {
        if (step == 0) {
            GameCanvas.statusText = GameCanvas.getString(8017);
            GameCanvas.setSoftKeys(5002, 5008);
            GameCanvas.itemIcon = null;
            System.gc();
        } else {
            if (GameCanvas.itemIcon == null) {
                GameCanvas.itemIcon = GameCanvas.loadImage(53 + selectedIndex);
            }
            String itemText = new StringBuffer().append(GameCanvas.getString(bonusItemIds[selectedIndex])).append("\n$").append(GameCanvas.formatWithCommas(GameCanvas.rewardTable[selectedIndex])).toString();
            GameCanvas.statusText = new StringBuffer().append(itemText).append("\n").append(GameCanvas.getString(5071)).toString();
            GameCanvas.uiFont.measureText(GameCanvas.statusText, -1, -1);
            GameCanvas.itemY = 58 - (GameCanvas.itemIcon.getHeight() + Sprite.textHeight + 10) / 2;
            GameCanvas.detailY = GameCanvas.itemY + GameCanvas.itemIcon.getHeight() + 10;
            GameCanvas.displayedCoins = GameCanvas.bankTotal;
            GameCanvas.setSoftKeys(5002, 5009);
        }
        GameCanvas.restartStep(step);
    }

    private static void handleLogoScreen(
             int event)
    {
        if (event == 2) {
            GameCanvas.startLoadingScreen(0);
        } else if (event == 3) {
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.fillRect(0, 0, 128, 116);
            GameCanvas.screenGraphics.drawImage(GameCanvas.bannerImage, 64 - GameCanvas.bannerImage.getWidth() / 2, 58 - GameCanvas.bannerImage.getHeight() / 2, 0);
        } else if (event == 0) {
            GameCanvas.bannerImage = GameCanvas.loadImage(47);
        }
    }

    private static void handleAboutScreen(
             int event)
    {
        if (event == 2) {
            if (dialogGrowStep >= 4) {
                if (GameCanvas.isKeyNewlyPressed(262160)) {
                    GameCanvas.setAboutPage(aboutPage - 1);
                }
                if (GameCanvas.isKeyNewlyPressed(524352)) {
                    GameCanvas.setAboutPage(aboutPage + 1);
                }
                if (GameCanvas.isKeyNewlyPressed(16384)) {
                    GameCanvas.popState();
                    GameCanvas.showMenu(GameCanvas.currentMenu);
                    GameCanvas.selectItem(GameCanvas.optionAboutIndex);
                }
                pageLeftArrow.update();
                pageRightArrow.update();
            } else {
                GameCanvas.updateDialog();
            }
        } else if (event == 3) {
            if ((GameCanvas.dirtyFlags & 255) == 255) {
                GameCanvas.drawSoftKeys(GameCanvas.screenGraphics);
            }
            if ((GameCanvas.dirtyFlags & 2) == 2) {
                GameCanvas.paintDialog(GameCanvas.screenGraphics);
                GameCanvas.dirtyFlags |= 255;
            }
            if (dialogGrowStep >= 4) {
                GameCanvas.drawPanel(GameCanvas.screenGraphics, dialogX, 7, dialogWidth, 10);
                GameCanvas.dialogFont.drawText(GameCanvas.screenGraphics, GameCanvas.getString(8016), 64, 12, 3, 2);
                // An arrow is drawn only when there is a page further in that direction.
                if (GameCanvas.aboutPage > 0) {
                    pageLeftArrow.paint(GameCanvas.screenGraphics);
                }
                if (GameCanvas.aboutPage < 9) {
                    pageRightArrow.paint(GameCanvas.screenGraphics);
                }
                if (GameCanvas.dirtyFlags != 0) {
                    GameCanvas.dialogFont.drawText(GameCanvas.screenGraphics, GameCanvas.aboutText, 64, 65, 3);
                }
            }
        } else if (event == 0) {
            GameCanvas.setAboutPage(0);
            GameCanvas.openDialog(null, 0, 0, 128, 116, 8, (byte)0, 0);
            GameCanvas.setSoftKeys(5002, 0);
            GameCanvas.dialogFont.measureText(GameCanvas.getString(8016), -1, -1);
            // Places the two buttons symmetrically about x=64, using the value left by the
            // measureText call on the same title just above.
            int offset = Sprite.textWidth / 2 + 5;
            pageLeftArrow.setPosition(64 - offset, 12);
            pageRightArrow.setPosition(64 + offset, 12);
        } else if (event == 1) {
            GameCanvas.aboutText = null;
        }
    }

    private static void setAboutPage(int requestedPage) {
        GameCanvas.aboutPage = requestedPage;
        if (GameCanvas.aboutPage >= 10) {
            GameCanvas.aboutPage = 9;
        }
        if (GameCanvas.aboutPage < 0) {
            GameCanvas.aboutPage = 0;
        }
        GameCanvas.aboutText = GameCanvas.getString(1000 + GameCanvas.aboutPage);
        GameCanvas.aboutText = GameCanvas.formatMessage(GameCanvas.aboutText, new String[]{ String.valueOf(3), GameCanvas.versionString });
        GameCanvas.dirtyFlags |= 255;
    }

    private static void handleLinkScreen(
             int event)
    {
        if (event == 2) {
            int key = 0;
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
            if (AdManager.handleKey(key)) {
                GameCanvas.skipToList = true;
                GameCanvas.startLoadingScreen(3);
            }
            if (AdManager.buttonBox != null) {
                try {
                    gameMidlet.platformRequest(AdManager.buttonBox);
                }
                catch (Exception exception) {
                }
                AdManager.buttonBox = null;
            }
        } else if (event == 3) {
            GameCanvas.dirtyFlags |= 255;
            AdManager.paint(GameCanvas.screenGraphics);
        } else if (event == 0) {
            GameCanvas.loadingScreen = -1;
            // Settings are saved only when moreGamesUnseen was set, and the flag is cleared first.
            if (moreGamesUnseen) {
                moreGamesUnseen = false;
                GameCanvas.saveSettings();
            }
            GameCanvas.statusText = GameCanvas.getString(2000);
            AdManager.open(GameCanvas.statusText);
        }
    }

    protected GameCanvas() {
        paused = false;
        quitRequested = false;
        GameCanvas.versionString = gameMidlet.getAppProperty("MIDlet-Version");
        this.setFullScreenMode(true);
        new Thread(this).start();
    }

    public final void run() {
        GameCanvas.loadResourceIndex();
        GameCanvas.pushState(0);
        GameCanvas.tickCount = 0;
        while (!quitRequested) {
            do {
                if (justShown) {
                    justShown = false;
                }
            } while ((GameCanvas.startTime = System.currentTimeMillis()) - GameCanvas.lastFrameTime > 0L && GameCanvas.startTime - GameCanvas.lastFrameTime < 66L);
            Thread.yield();
            if (paused) continue;
            GameCanvas.lastFrameTime = System.currentTimeMillis();
            try {
                ++GameCanvas.tickCount;
                GameCanvas.updateKeyStates();
                GameCanvas.dispatchState(GameCanvas.currentState, 2);
                this.repaint();
                this.serviceRepaints();
                long sleepTime = 66L - (System.currentTimeMillis() - GameCanvas.lastFrameTime);
                if (sleepTime <= 0L) continue;
                Thread.sleep(sleepTime);
                continue;
            }
            catch (Exception exception) {
                continue;
            }
        }
        // Reached only once quitRequested is set. Screens and resources are released before
        // destroyApp.
        GameCanvas.resetStateStack(-1);
        scrollDownArrow = null;
        scrollUpArrow = null;
        pageRightArrow = null;
        pageLeftArrow = null;
        backgroundImage = null;
        GameCanvas.offscreenGraphics = null;
        dialogFont = null;
        uiFont = null;
        menuFont = null;
        Sprite.lookupTable = null;
        uiSprite = null;
        tiles = null;
        GameCanvas.releaseSounds();
        System.gc();
        gameMidlet.destroyApp(true);
    }

    protected final void paint(
             Graphics graphics)
    {
        if (paused) {
            return;
        }
        try {
            GameCanvas.screenGraphics = graphics;
            GameCanvas.dispatchState(GameCanvas.currentState, 3);
            GameCanvas.dirtyFlags = 0;
        }
        catch (Exception exception) {
        }
    }

    public final void showScreen() {
        Display.getDisplay(gameMidlet).setCurrent(this);
    }

    public static void pauseGame() {
        if (!paused) {
            paused = true;
        }
    }

    protected final void showNotify() {
        Thread.yield();
        justShown = true;
        paused = false;
        GameCanvas.dirtyFlags |= 255;
        GameCanvas.resetKeyState();
        if (currentState == 4 && dialogClosed) {
            GameCanvas.queueKeyEvent(32768, 1);
            GameCanvas.queueKeyEvent(32768, 0);
        }
        if (currentState != 4) {
            choice = 1;
        }
        if (currentState == 5 && itemIds[0] == 8005) {
            GameCanvas.selectItem(0);
        }
    }

    protected final void hideNotify() {
        GameCanvas.pauseGame();
    }

    static int getCurrentClip() {
        // Returns the clip index last stored by setCurrentClip.
        return GameCanvas.currentClip;
    }

    static Player getMusicPlayer() {
        return musicPlayer;
    }

    static ByteArrayInputStream[] getSoundStreams() {
        return soundStreams;
    }

    static Player setMusicPlayer(Player newPlayer) {
        GameCanvas.musicPlayer = newPlayer;
        return newPlayer;
    }

    static int setCurrentClip(int clip) {
        GameCanvas.currentClip = clip;
        return clip;
    }
}
