import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static final byte[][] frameTable = {

			{ 0, 0, 127, 1 },
			{ 0, 0, 0, 1 },
			{ 1, 1, 127, 0 },
			{ 1, 1, 127, 0 },
			{ 1, 1, 127, 0 },
			{ 0, 3, 1, 0 },
			{ 1, 0, 1, 1 },
			{ 2, 0, 0, 1 } };

	static final int[] chanceLimitsHigh = { 70, 80, 90 };

	static final int[] bonusValues = { 5, 10, 20 };

	static final int[] POINT_VALUES = { 50, 150, 450, 1350, 4050, 12150, 36450 };

	static final int[] thresholds = { 2500, 5000, 7500, 30000, 100000, 200000, 500000 };

	static final byte[] SEAT_ORDER = { 6, 2, 6, 6, 2, 0, 4, 4,
			0, 1, 3, 4, 5, 5, 4, 2,
			6, 6, 2, 3, 3, 3, 6, 0,
			5, 4, 0, 0 };

	static int[] cellValues = new int[10];

	static int selectedIndex = -1;

	static int dirtyFlags = 0;

	static byte lastKey;

	static int[] bonusCounts;

	static String[][] labelTable;

	static int levelIndex;

	static Random random;

	static int cursorX2;
	static int currentItemId;

	static int boardX;
	
	static int offsetX;

	static int animY2;

	static int animX2;
	static int bonusCount;

	static Button activeBoard;

	private static boolean autoPlay = false;

	private static byte[] loadBuffer;

	private static Image logoImage;

	private static boolean dialogClosed;

	private static String statusText;

	private static byte difficulty3;

	private static long shownMessages;

	private static Box[] enemies;
	static Box player;
	static byte[] slotStates;
	static CellGroup[] handStacks;

	private static CellGroup activeProjectile;

	static Player2[] players;

	private static Player2 activePickup;

	private static byte currentPlayer;

	private static Box[] allies;

	private static int phase;

	private static int activeMask;

	private static int pendingCount;

	private static int hitCount;

	private static int maxY;

	private static byte attackDir;

	private static byte attempts;

	private static byte jumpState;

	private static byte difficultyLevel;

	private static byte forcedPlayer;

	private static byte failCount;

	private static int[] anchorPos;

	private static int[] levelTimes;

	private static int[] levelStars;

	private static int[][] cardLayouts;

	private static Box bossUnit;

	private static Box focusPiece;

	private static boolean isFinal;

	private static boolean aiEnabled;

	private static int actionCooldown;

	private static byte lastAction;

	static byte gameMode;

	static byte dpadDown;

	static byte dpadLeft;

	static byte activeUnitCount;

	private static int cursorPosX;

	private static int cursorPosY;

	private static Box draggedBlock;

	private static int mapScrollX;

	private static int mapScrollY;

	private static int cellWidth;

	private static int cellHeight;

	private static int gridX;

	private static int gridY;

	private static int dragX;

	private static int dragY;

	private static Image backgroundImage3;

	private static Image backgroundImage4;

	private static Sprite hudSprite;

	private static Sprite helpScreen;

	private static Sprite creditsScreen;

	private static Sprite fontSprites;

	private static Sprite[] buttons;

	private static Button[] buttons2;

	private static Button arrowCursor;

	private static Button highlightCursor;

	private static Button[] markers;

	private static Button markerCursor;

	private static Button alertCursor;

	private static int clipY;

	private static byte buttonOffset;

	private static Sprite largeFont;

	/**
	 * Arrays are sized from dpadLeft stacks and activeUnitCount players, so both must be set, and
	 * players filled, before this runs and before startGame writes into them.
	 */
	private static void initBuffers() {
		slotStates = new byte[dpadLeft];
		anchorPos = new int[3];
		cardLayouts = new int[dpadLeft][4];
		levelTimes = new int[activeUnitCount];
		levelStars = new int[activeUnitCount];
		allies = new Box[activeUnitCount];
		forcedPlayer = -1;
		buttons2 = new Button[activeUnitCount];
		for (int i = 0; i < activeUnitCount; i++) {
			buttons2[i] = new Button(buttons[i]);
			Player2 entry = players[i];
			players[i].time = 0;
			entry.score = 0;
		}

		arrowCursor = new Button(helpScreen);
		highlightCursor = new Button(hudSprite);
		markers = new Button[dpadLeft];
		for (int i = 0; i < dpadLeft; i++) {
			markers[i] = new Button(helpScreen);
		}

		markerCursor = new Button(helpScreen);
		alertCursor = new Button(helpScreen);

		markerCursor.setFlags(2, true);
		alertCursor.setFlags(3, true);
	}

	private static void startGame() {
		// Clears old hands before new CellGroups are made; the restore path reads trees into the
		// groups created here.
		resetPlayers();
		handStacks = new CellGroup[dpadLeft];
		for (int i = 0; i < dpadLeft; i++) {
			handStacks[i] = new CellGroup();
			slotStates[i] = -1;
		}
		activeProjectile = new CellGroup();
		for (int i = 0; i < activeUnitCount; i++) {
			players[i].cells = new CellGroup();
			players[i].score = 0;
			levelTimes[i] = players[i].time;
		}
		// number of tiles in the set for the chosen size
		int tileCount = 28;
		if (dpadDown == 9)
			tileCount = 55;
		if (dpadDown == 12)
			tileCount = 91;
		mapScrollY = 64;
		mapScrollX = 64;
		cellHeight = 49;
		cellWidth = 49;
		dragY = 0;
		gridY = 0;
		dragX = 0;
		gridX = 0;
		phase = 30;
		dialogClosed = true;
		isFinal = false;
		failCount = (byte) 0;
		activeMask = 0;
		pendingCount = 0;
		actionCooldown = randomRange(150, 450);
		lastAction = (byte) -1;

		setMenuItems(0, 5006);
		playSound(17);
		arrangeStack(0);
		dirtyFlags |= 1 << 9;
		startKeyBuffer((byte) 15);
		if (hasFlag(4))
			pushKey((byte) 24);
		// restore a saved game
		if (difficulty3 == 0 && GameCanvas.loadBuffer != null) {
			int pos = 0;
			currentPlayer = GameCanvas.loadBuffer[pos++];
			attackDir = GameCanvas.loadBuffer[pos++];
			attempts = GameCanvas.loadBuffer[pos++];
			difficultyLevel = GameCanvas.loadBuffer[pos++];
			aiEnabled = (GameCanvas.loadBuffer[pos++] == 1);
			for (int p = 0; p < activeUnitCount; p++) {
				players[p].score = readShort2(GameCanvas.loadBuffer, pos);
				pos += 2;
				players[p].time = readShort2(GameCanvas.loadBuffer, pos);
				pos += 2;
				levelTimes[p] = players[p].time;
				pos = readTree(GameCanvas.loadBuffer, pos, players[p].cells);
			}
			pos = readTree(GameCanvas.loadBuffer, pos, activeProjectile);
			setupRound(dpadDown, difficultyLevel);
			byte firstIndex;
			// A negative index means no tile was placed in slot -1.
			if ((firstIndex = GameCanvas.loadBuffer[pos++]) >= 0) {
				Box tile = enemies[firstIndex];
				computeSlot(-1, anchorPos, null);
				processTurn(tile, -1, slotStates, anchorPos);
				settleCard(tile, -1);
			}
			for (int stack = 0; stack < dpadLeft; stack++) {
				byte stackSize = GameCanvas.loadBuffer[pos++];
				for (int k = 0; k < stackSize; k++) {
					Box tile;
					// The flags byte is present only for tiles that pass isEligible, so this test
					// must match the writer or every later read shifts.
					if (isEligible(tile = enemies[GameCanvas.loadBuffer[pos++]]))
						tile.flags = GameCanvas.loadBuffer[pos++];
					computeSlot(stack, anchorPos, tile);
					processTurn(tile, stack, slotStates, anchorPos);
					settleCard(tile, stack);
				}
			}
			// Cleared once consumed, so the next startGame deals a new game instead of restoring
			// again.
			GameCanvas.loadBuffer = null;
			allies[0] = players[0].cells.head;
			activePickup = players[currentPlayer];
			arrangeStack(0);

			focusPiece = allies[0];
			pushKey((byte) 1);
			phase = 1;
			return;
		}
		// new game: shuffle all tiles into the stock
		setupRound(dpadDown, (byte) -1);

		int[] order = new int[tileCount];
		for (int i1 = 0; i1 < tileCount; i1++) {
			order[i1] = i1;
		}

		// Only swaps are made, so order stays a permutation of 0..tileCount-1 and every tile
		// enters the stock once.
		for (int i1 = 0; i1 < tileCount; i1++) {
			int from = i1;
			int to = randomRange(0, tileCount - 1);
			int tmp = order[from];
			order[from] = order[to];
			order[to] = tmp;
		}

		for (int i1 = 0; i1 < tileCount; i1++) {
			activeProjectile.insertBox(enemies[order[i1]], 0);
		}

		attackDir = (byte) 0;
		attempts = (byte) 0;

		// Mode 1 without a forced player places the cursor and waits for key 18 rather than
		// offering the next turn.
		if (frameTable[gameMode][0] == 1 && forcedPlayer == -1) {
			cursorPosX = 57;
			cursorPosY = 59;
			jumpState = 0;
			arrangeStack(0);
			pushKey((byte) 18);
		} else {
			offerNext();
		}
	}

	private static void pickActivePlayer() {
		int i = 42 + gameMode;
		int j = 34 + gameMode;
		if (forcedPlayer >= 0) {
			currentPlayer = forcedPlayer;
			i = 7;
		} else {
			if (frameTable[gameMode][0] == 0) {

				Box best = null;
				currentPlayer = -1;
				for (byte p = 0; p < activeUnitCount; p++) {
					Box candidate = players[p].bestBox();
					// The strict > keeps the earlier player when best tiles tie.
					if (best == null && candidate != null
							|| candidate != null && candidate.orientation > best.orientation) {
						best = candidate;
						currentPlayer = p;
					}
				}
				// Relies on the stock holding at least one tile with equal halves and on player 1
				// existing; that tile replaces player 1's head tile, which goes back to the stock.
				if (best == null) {
					// nobody can open: hand the first tile with equal halves from the stock to player 1
					Box equalHalves = activeProjectile.head;
					while (equalHalves.orientation != equalHalves.alignment) {
						equalHalves = equalHalves.prev;
					}
					activeProjectile.removeBox(equalHalves);
					Box swapped = players[1].cells.head;
					players[1].cells.removeBox(swapped);
					players[1].cells.insertBox(equalHalves, 1);
					activeProjectile.insertBox(swapped, 0);
					currentPlayer = 1;
				}
			} else if (frameTable[gameMode][0] == 1) {

				// Compares the next activeUnitCount tiles of the stock, one per player, without
				// removing them. The higher pip sum wins, then the higher half; ties keep the
				// earlier player.
				Box box = activeProjectile.head;
				int bestSum = -1;
				int bestMax = -1;
				for (byte p = 0; p < activeUnitCount; p++) {
					int sum;
					int max;
					if ((sum = box.orientation + box.alignment) > bestSum) {
						bestSum = sum;
						max = Math.max(box.orientation, box.alignment);
						bestMax = max;
						currentPlayer = p;
					} else {
						int max1;
						if (sum == bestSum
								&& (max1 = Math.max(box.orientation, box.alignment)) > bestMax) {
							max = max1;
							bestMax = max;
							currentPlayer = p;
						}
					}
					box = box.prev;
				}
			} else {

				int bestTotal = -1;
				for (byte p = 0; p < activeUnitCount; p++) {
					int total = 0;
					for (Box box = players[p].cells.head; box != null; box = box.prev) {
						total += box.orientation + box.alignment;
					}

					// On a tie the leader swaps its first tile whose pip sum beats one of p's
					// tiles, so p's total becomes bestTotal + mine - theirs (tie at 20, mine 5,
					// theirs 3 gives 22) and p leads. The break leaves only the inner loop; the
					// outer loop then stops because currentPlayer equals p.
					if (total == bestTotal) {
						for (Box mine = players[currentPlayer].cells.head; mine != null
								&& currentPlayer != p; mine = mine.prev) {
							for (Box theirs = players[p].cells.head; theirs != null; theirs = theirs.prev) {
								if (mine.orientation + mine.alignment > theirs.orientation
										+ theirs.alignment) {
									players[currentPlayer].cells.removeBox(mine);
									players[p].cells.removeBox(theirs);
									players[currentPlayer].cells.insertBox(theirs, 1);
									players[p].cells.insertBox(mine, 1);
									bestTotal += mine.orientation + mine.alignment
											- theirs.orientation - theirs.alignment;
									currentPlayer = p;
									break;
								}
							}

						}

					} else if (total > bestTotal) {
						bestTotal = total;
						currentPlayer = p;
					}
				}

			}
		}
		activePickup = players[currentPlayer];

		// 42 + gameMode passes 31, so the message bits need a long and 1L shifts. A message
		// already shown is skipped; message j also counts as skipped when a computer player or a
		// forced player starts.
		if ((shownMessages & 1L << i) != 0L
				&& ((shownMessages & 1L << j) != 0L ||
						(currentPlayer != 0 || forcedPlayer != -1))) {
			if (frameTable[gameMode][0] == 1 && forcedPlayer == -1) {
				offerNext();
				return;
			}
			startPlayerTurn();
			return;
		}

		String s = formatMessageById(messageIds[i],
				new String[] { activePickup.label });
		shownMessages |= 1L << i;
		if (s.charAt(0) == '.') {
			s = "|" + s;
		}

		if (currentPlayer == 0 && forcedPlayer == -1) {
			String s1 = getString(messageIds[j]);
			shownMessages |= 1L << j;
			if (s1.length() > 0) {
				s = s + "\n" + s1;
			}

		}
		logoImage = backgroundImage4;
		openDialog(s, 0, 12, 128, 73, 9, (byte) 0, 3);

		allies[0] = players[0].cells.head;
		arrangeStack(0);
		resetKeyBuffer((byte) 20);
	}

	private static void offerNext() {
		if (frameTable[gameMode][0] == 1 && forcedPlayer == -1) {
			resetKeyBuffer((byte) 23);
			return;
		}
		pushKey((byte) 23);
	}

	private static void startPlayerTurn() {
		allies[0] = players[0].cells.head;
		arrangeStack(0);
		focusPiece = allies[0];
		startKeyBuffer((byte) 1);
	}

	private static void resetPlayers() {
		allies[0] = null;
		draggedBlock = null;
		bossUnit = null;
		player = null;
		handStacks = null;
		activeProjectile = null;
		activePickup = null;
		for (int i = 0; i < activeUnitCount; i++) {
			players[i].cells = null;
		}

		for (int i = 0; i < enemies.length; i++) {
			enemies[i].reset();
		}

		autoPlay = false;
	}

	private static void releaseResources() {
		// Runs before players is nulled, since resetPlayers still walks players.
		resetPlayers();
		slotStates = null;
		anchorPos = null;
		cardLayouts = (int[][]) null;
		players = null;
		levelStars = null;
		levelTimes = null;
		backgroundImage3 = null;
		backgroundImage4 = null;
		buttons2 = null;
		arrowCursor = null;
		highlightCursor = null;
		markers = null;
		markerCursor = null;
		alertCursor = null;
		hudSprite = null;
		helpScreen = null;
		buttons = null;
		fontSprites = null;
		creditsScreen = null;
		statusText = null;
	}

	private static void paintScene(Graphics graphics) {
		paintBoard(graphics);
		paintQueues(graphics);
		for (int i = 0; i < activeUnitCount; i++) {
			// Player 0's hand is hidden while another player moves and lastKey is 16 or below.
			if (i == 0 && i != currentPlayer && lastKey <= 16) {

			} else if ((activeMask & 1 << i) != 0) {
				// 6 | 513 = 0x207: row and level time, button frames, but 0x200 suppresses the
				// second button frame for player 0.
				paintPlayer(graphics, i,
						6 | (i == 0 ? 513 : 0));
			} else {
				paintPlayer(graphics, i, 255);
			}
		}

		paintHud(graphics, 255);
	}

	private static void paintBoard(Graphics graphics) {
		graphics.drawImage(backgroundImage3, 0, 0, 0);

		graphics.setColor(0);
		graphics.fillRect(0, 116, 128, 1);

		graphics.setColor(76147);
		graphics.fillRect(10, 110, 108, 6);

		graphics.setColor(3960020);
		graphics.drawRect(10, 110, 108, 6);
	}

	private static void paintPlayer(Graphics graphics, int i, int mask) {
		int[] rect = hudRects[players[i].layoutIndex];
		// 0x800 repaints the board strip under player 0's row first, then restores the play-area
		// clip that later drawing relies on.
		if ((mask & 0x800) != 0 && i == 0) {
			graphics.setClip(0, 88, 128, 28);
			paintBoard(graphics);
			graphics.setClip(0, 0, 128, 116);
		}

		if ((mask & 2) != 0) {
			if (i == 0) {
				int count = 5;
				// While the current human player drags a tile, one fewer tile is shown in the row.
				if (lastKey == 9 && i == currentPlayer && draggedBlock != null) {
					count--;
				}
				paintPieceRow(graphics, i, count);
			} else if (players[i].cells.count > 0) {
				// Opponent hands show as a bar of at most 6 units.
				paintSlotBar(graphics, rect[10], rect[11], players[i].layoutIndex == 2,
						players[i].cells.count < 6 ? players[i].cells.count : 6);
			}
		}

		if ((mask & 1) != 0) {
			if (i == 0) {
				if ((mask & 0x400) == 0) {
					buttons[i].drawFrameOffset(graphics, 0, hitCount, 126, 0, 0, 0);
					drawSideLabel(graphics, buttonOffset, hitCount, 126);
				}
				if ((mask & 0x200) == 0) {
					buttons[i].drawFrameOffset(graphics, 1, maxY, 126, 0, 0, 0);
				}
				if (!isFinal) {
					if (allies[i] != players[i].cells.head) {
						markerCursor.setPosition(rect[6], rect[7]);
						markerCursor.paint(graphics);
					}
					// The alert shows when more than five tiles lie beyond the first visible one.
					if (players[i].cells.indexOf(allies[i]) < players[i].cells.count - 5) {
						alertCursor.setPosition(rect[8], rect[9]);
						alertCursor.paint(graphics);
					}
				}
				if (dialogClosed)
					drawMenuItems(graphics);
			} else {
				buttons[i].drawFrameOffset(graphics, 0, rect[0], rect[1], 0, 0, 0);
			}
		}

		if ((mask & 4) != 0) {
			helpScreen.drawFrameOffset(graphics, 0, rect[2], rect[3], 0, 0, 0);
			largeFont.drawString(graphics, (new StringBuffer()).append("").append(levelTimes[i]).toString(),
					rect[2], rect[3] + 3, 3);
		}
	}

	private static void paintSlotBar(Graphics graphics, int i, int j, boolean flag, int k) {
		if (k == 0)
			return;
		// Each unit is 4 px with no gap after the last, centred on the given point: k = 6 gives 23
		// px starting 11 px earlier. The 3 px clip cuts the sprite frame to that length.
		int l = k * 4 - 1;
		if (flag) {
			i -= l >> 1;
			graphics.setClip(i, j, l, 3);
			helpScreen.drawFrame(graphics, 7, i, j, 0);
		} else {
			j -= l >> 1;
			graphics.setClip(i, j, 3, l);
			helpScreen.drawFrame(graphics, 6, i, j, 0);
		}
		graphics.setClip(0, 0, 128, 116);
	}

	private static void paintHud(Graphics graphics, int j) {
		if (frameTable[gameMode][2] == 0)
			return;
		if ((j & 8) != 0) {
			helpScreen.drawFrameOffset(graphics, 1, 17, 3, 0, 0, 0);
		}
		if ((j & 2) != 0) {
			paintSlotBar(graphics, 17, 3, true,
					activeProjectile.count >= 6 ? 6 : activeProjectile.count);
		}
	}

	private static void paintPiece(Graphics graphics, Box box) {
		hudSprite.drawFrame(graphics, box.kind, box.x, box.y, 0);
		// A half with value 0 has no pip frame; values map to frames 3 + value.
		if (box.orientation > 0)
			hudSprite.drawFrame(graphics, 3 + box.orientation, box.firstX, box.firstY, box.align);
		if (box.alignment > 0)
			hudSprite.drawFrame(graphics, 3 + box.alignment, box.secondX, box.secondY, box.align);
	}

	private static void paintPieceFrame(Graphics graphics, Box box) {
		if ((box.flags & 1) != 0)
			hudSprite.drawFrame(graphics, 2, box.x, box.y, 0);
		else
			hudSprite.drawFrame(graphics, 3, box.x, box.y, 0);
	}

	private static void paintQueues(Graphics graphics) {
		graphics.setClip(10, 16, 108, 66);
		paintBoard(graphics);
		// Queue boxes are in grid coordinates; the translation is undone below so players and HUD
		// draw in screen coordinates.
		graphics.translate(gridX, gridY);
		if (dpadLeft == 2) {
			// The falling piece is drawn between the queues, so later queues cover it.
			paintQueue(graphics, 0);
			if (player != null) {
				paintPiece(graphics, player);
			}
			paintQueue(graphics, 1);
		} else if (dpadLeft == 4) {
			paintQueue(graphics, 0);
			paintQueue(graphics, 2);
			if (player != null) {
				paintPiece(graphics, player);
			}
			paintQueue(graphics, 1);
			paintQueue(graphics, 3);
		}
		graphics.translate(-gridX, -gridY);
		for (int i = 1; i < activeUnitCount; i++) {
			paintPlayer(graphics, i,
					((activeMask & 1 << i) != 0 ? 0 : 1) |
							(players[i].layoutIndex == 2 ? 0 : 4));
		}

		graphics.setClip(0, 0, 128, 116);
		paintPlayer(graphics, 0, 4);
	}

	private static void paintQueue(Graphics graphics, int i) {
		for (Box box = handStacks[i].head; box != null; box = box.prev) {
			// Screen y of the box; tiles outside -8..82 are off the clipped board and skipped.
			clipY = box.y + gridY;
			if (clipY >= -8 && clipY <= 82)
				paintPiece(graphics, box);
		}
	}

	private static void paintPieceRow(Graphics graphics, int i, int j) {
		Box box = allies[i];

		for (; box != null && j > 0; j--) {
			paintPiece(graphics, box);
			box = box.prev;
		}
	}

}
