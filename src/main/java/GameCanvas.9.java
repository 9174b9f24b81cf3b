import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so there is one game screen per process; dispatch drives it by mode and
 * lastKey picks the sub-screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
   static final int[] bonusValues = new int[]{5, 10, 20};
   /**
    * Each entry is three times the previous one: 50, 150, 450 and so on up to 36450.
    */
   static final int[] POINT_VALUES = new int[]{50, 150, 450, 1350, 4050, 12150, 36450};
   static final int[] thresholds = new int[]{2500, 5000, 7500, 30000, 100000, 200000, 500000};
   static final byte[] SEAT_ORDER = new byte[]{6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 4, 5, 5, 4, 2, 6, 6, 2, 3, 3, 3, 6, 0, 5, 4, 0, 0};
   static final int[] rewardTable = new int[]{500, 700, 1000, 20000, 300000};
   static int[] cellValues = new int[10];
   static int selectedIndex = -1;
   static int phase2 = 0;
   static int dirtyFlags = 0;
   static byte lastKey;
   static byte currentKey;
   static int[] cellStates;
   static byte[] saveBuffer;
   static int[] bonusCounts;
   static int categoryCount;
   static int funds;
   static int levelIndex;
   static int currentTick;
   static int pressedKeys;
   static Button bottomWidget;
   static Button cursorC;
   static int[] itemIds = new int[10];
   static int currentPlanet;
   static int scrollX;
   static int scrollY;
   static int cursorX2;
   static int currentItemId;
   static Sprite iconSprite;
   private static byte[] saveBuffer2;
   private static byte[] loadBuffer;
   private static int bossTimer = 0;
   private static int pendingBet = 0;
   private static byte choice;
   private static byte difficulty2;
   private static String dialogText;
   private static int dialogFlags;
   private static int dialogX;
   private static int activeSlot;
   private static int dialogHeight;
   private static boolean hasSelection;
   private static boolean musicEnabled;
   private static String statusText;
   private static boolean dataLoaded;
   private static byte difficulty3;
   private static long drawnFlags;
   static Player2[] players;
   private static Player2 activePickup;
   static boolean autoAdvance;
   static byte activeUnitCount;
   private static int gridX;
   private static int dragX;
   private static Sprite[] buttons;
   private static Button[] buttons2;
   static Image backgroundImage;
   static Graphics screenGraphics;
   static final int[] itemIdsA = new int[]{8005, 8019, 8007, 8006, 8008, 8010, 8009};
   static final int[] itemIdsB = new int[]{8011, 8013, 8014, 8018, 8015, 8010, 8016};
   private static final int itemCountA;
   private static final int itemCountB;
   private static final int itemCountC;
   private static byte cursorDir;
   private static String menuText;
   private static boolean hasLoaded;
   private static byte[][] achievementStates;
   private static byte unlockMask;
   private static byte armorLevel;
   private static byte difficulty;
   private static byte ammoType;
   private static int bankTotal;
   private static int bankBest;
   private static byte cellRow;
   private static byte cellCol;
   private static int animX;
   private static int animY;
   private static int eventTimer;
   private static int targetY;
   private static int dayTimer;
   private static byte pendingBonus;
   private static boolean exitRequested2;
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
   private static byte unlockedBits;
   private static byte bonusPending;
   private static Image itemIcon;
   static Graphics screenGraphics2;
   private static Sprite smallFont;
   private static Sprite bodyFont;

   static {
      // itemIdsB has 7 entries, so itemCountA, itemCountB and itemCountC are 4, 5 and 6: the last
      // three slots, which showMenu fills or blanks.
      itemCountA = itemIdsB.length - 3;
      itemCountB = itemCountA + 1;
      itemCountC = itemCountB + 1;
      hasLoaded = false;
      achievementStates = new byte[7][5];
   }

   private static void showMenu(byte menuId) {
      if (menuId < 2) {
         int[] items = null;
         if (menuId == 0) {
            items = itemIdsA;
            if (difficulty3 == 0) {
               // This writes into the shared static array, so the change persists into later menus
               // that use itemIdsA.
               items[2] = 8007;
            } else {
               items[2] = 0;
            }

            menuText = getString(8000);
         }

         if (menuId == 1) {
            items = itemIdsB;
            if (peekPreviousState() == 2) {
               // These restore the same ids the array was built with; the other branch zeroes
               // them.
               items[itemCountA] = 8015;
               items[itemCountC] = 8016;
               items[itemCountB] = 8010;
               menuText = "";
            } else {
               items[itemCountA] = 0;
               items[itemCountC] = 0;
               items[itemCountB] = 0;
               menuText = getString(8008);
            }
         }

         int listY = peekPreviousState() == 2 ? 51 : 58;
         openList(items, menuId == 1 ? 17 : 64, menuId == 1 ? listY : listY - 4, menuId == 1 ? 20 : 17, items.length, 0, (byte)0);
         int totalHeight = layoutList(peekPreviousState() != 2) + bodyFont.lineSpacing * 2;
         openDialog(null, -1, listY - totalHeight / 2, 125, totalHeight + 4, cursorDir == -1 ? 8 : 0, (byte)0, 0);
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
               if (difficulty3 == 0) {
                  customText = customText + " " + getString(8031);
               }
            }
         }

         openDialog(customText, 6, 58, 116, -1, 2, (byte)1, 3);
      }

      cursorDir = menuId;
      // Setting all eight low bits forces a full repaint, because the paint pass only redraws
      // background, header and grid when all 255 bits are set.
      dirtyFlags |= 0xff;
   }

   private static void setSoundEnabled(boolean enabled) {
      // Each branch acts only on a real change, so repeated calls with the same value do nothing.
      if (musicEnabled && !enabled) {
         stopPlayback();
         musicEnabled = enabled;
      }

      if (!musicEnabled && enabled) {
         musicEnabled = enabled;
         playSound(peekPreviousState() == 2 ? 28 : 80);
      }

   }

   // 2 = update, 3 = paint, 0 = enter, 1 = leave
   private static void dispatch(int mode) {
      if (mode == 2) {
         handleKeyChange();
         switch(lastKey) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            if (handleInput()) {
               if (lastKey == 4) {
                  itemIcon = null;
               }

               if (!startPendingAction()) {
                  if (lastKey == 0) {
                     showPlanetInfo(cellRow);
                  } else {
                     setCursorPlanet(cellCol);
                  }

                  saveProgress();
               }
            }
            break;
         case 6:
            // ease the map cursor halfway towards its target each tick
            animX = Math.abs(eventTimer - animX) <= 1 ? eventTimer : animX + (eventTimer - animX >> 1);
            animY = Math.abs(targetY - animY) <= 1 ? targetY : animY + (targetY - animY >> 1);
            // Only when both axes have arrived is resetKeyBuffer called with 7.
            if (animX == eventTimer && animY == targetY) {
               resetKeyBuffer((byte)7);
            }

            bottomButton.update();
            break;
         case 7:
            updateAchievements();
            if (isKeyNewlyPressed(16384)) {
               exitRequested2 = true;
               switchMenu(3);
            } else {
               // 1966420 is the OR of the four masks tested below, so this block runs only when
               // one of them is newly pressed. If several are, the last test wins.
               if (isKeyNewlyPressed(1966420)) {
                  byte newCol = -1;
                  if (isKeyNewlyPressed(262160)) {
                     hasLoaded = false;
                     newCol = (byte)levelParam(cellCol, 1);
                  }

                  if (isKeyNewlyPressed(524352)) {
                     hasLoaded = false;
                     newCol = (byte)levelParam(cellCol, 2);
                  }

                  if (isKeyNewlyPressed(131076)) {
                     hasLoaded = false;
                     newCol = (byte)levelParam(cellCol, 3);
                  }

                  if (isKeyNewlyPressed(1048832)) {
                     hasLoaded = false;
                     newCol = (byte)levelParam(cellCol, 4);
                  }

                  // A negative result from levelParam leaves the cursor where it is.
                  if (newCol >= 0) {
                     setCursorPlanet(newCol);
                     updateInfoText(newCol);
                  }
               }

               if (isKeyNewlyPressed(2129952)) {
                  hasLoaded = true;
               }

               // hasLoaded was just set for any such press. It is cleared again only when the
               // planet under the cursor is in unlockMask.
               if (isKeyNewlyPressed(2129952) && (unlockMask & 1 << cellCol) != 0) {
                  hasLoaded = false;
                  setSelectMode(true);
               }

               mainMenu.update();
               bottomButton.update();
            }
            break;
         case 8:
            updateAchievements();
            if (isKeyNewlyPressed(16384)) {
               setSelectMode(false);
            } else {
               handleNavigation();
               handleInput();
               bottomPanel.update();
               if (cellRow != cursorX2) {
                  showPlanetInfo((byte)cursorX2);
               }

               if (isKeyNewlyPressed(2129952) && hasRating(cellCol, cellRow)) {
                  switchMenu(5);
               }
            }
            break;
         case 9:
            if (dragX == gridX) {
               popKey();
            } else {
               // The gap of 1 snaps for the same reason as the map cursor: halving 1 by shifting
               // gives 0.
               gridX = Math.abs(dragX - gridX) >= 2 ? gridX + (dragX - gridX >> 1) : dragX;
            }
            break;
         default:
            break;
         }
      } else if (mode == 3) {
         if ((255 & dirtyFlags) == 255 && lastKey >= 0) {
            drawHeader(screenGraphics2);
         }

         switch(lastKey) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            if ((255 & dirtyFlags) == 255) {
               if (lastKey == 0) {
                  screenGraphics2.drawImage(backgroundImage, 0, 0, 0);
               } else {
                  drawMap(screenGraphics2);
               }

               drawGrid(screenGraphics2);
            }

            paintDialog(screenGraphics2);
            if (lastKey == 4 && difficulty2 >= 4) {
               screenGraphics2.drawImage(itemIcon, 64, activeSlot + dialogHeight - 4, 33);
            }
            break;
         case 6:
         case 7:
            drawMap(screenGraphics2);
            break;
         case 8:
            drawCellPanel(screenGraphics2);
            break;
         case 9:
            screenGraphics2.translate(gridX, 0);
            drawMap(screenGraphics2);
            // After the map is drawn at gridX, the background is drawn one 128-pixel screen to its
            // right, clipped below the header.
            screenGraphics2.translate('\u0080', 0);
            screenGraphics2.setClip(0, 11, '\u0080', 120);
            screenGraphics2.drawImage(backgroundImage, 0, 0, 0);
            // This undoes only the horizontal translation; the vertical one is left as it was.
            screenGraphics2.translate(-screenGraphics2.getTranslateX(), 0);
            screenGraphics2.setClip(0, 0, '\u0080', 116);
            break;
         default:
            break;
         }
      } else if (mode == 0) {
         init();
      } else if (mode == 1) {
         // Cursor position is copied into ammoType and difficulty before saveProgress runs on
         // leave.
         ammoType = cellRow;
         difficulty = cellCol;
         saveProgress();
         release();
      }

   }

   private static void setCursorPlanet(byte col) {
      cellCol = col;
      // frameStarts[4] is where this sprite's per-planet positions start; col indexes from there.
      short frameBase = logoSprite.frameStarts[4];
      eventTimer = logoSprite.frameX[frameBase + col];
      targetY = logoSprite.frameY[frameBase + col] + 11;
      mainMenu.setPosition(eventTimer, targetY);
      dayTimer = 5057;
      startKeyBuffer((byte)6);
      setMenuItems(8000, 5011);
   }

   private static void showPlanetInfo(byte row) {
      cellRow = row;
      int slotValue = slotValue(cellCol, cellRow, 0);
      String text = getString(7000 + slotValue);
      openDialog(text, 0, 37, 128, 41, 48, (byte)0, 3);
      dayTimer = 5058;
      startKeyBuffer((byte)8);
      setMenuItems(5010, 5005);
      bottomPanel.setAnimation(slotValue, true);
      bottomPanel.setPosition(currentPlanet + cursorX2 * 25, 82);
   }

   private static void showLevelStars(int col) {
      int[] items = new int[5];

      for(byte i = 0; i < 5; ++i) {
         items[i] = 5049 + slotValue(col, i, 0) - 0;
         // slots not yet available are shown negated
         if (!hasRating(cellCol, i)) {
            // A negative id marks a slot that hasRating rejects.
            items[i] = -items[i];
         }
      }

      openList(items, 3, 82, 20, 5, cellRow, (byte)1);
   }

   private static void resetPlanetRatings(int col) {
      for(int i = 0; i < 5; ++i) {
         // The old state's cost is subtracted before it is overwritten, so bankBest stays the sum
         // of costFor over all states. Slots 0 to 2 reopen as 1 and slots 3 and 4 close as 0.
         bankBest -= costFor(achievementStates[col][i]);
         achievementStates[col][i] = (byte)(i < 3 ? 1 : 0);
      }

      cellRow = 0;
      if (phase2 == 6) {
         String name = getString(5026 + cellCol);
         String sb = formatMessageById(5065, new String[]{name});
         openDialog(sb, 6, 58, 116, -1, 9, (byte)0, 3);
         updateStatus();
         helpKey = "0%";
         startKeyBuffer((byte)2);
      }

   }

   private static void reset2() {
      for(int i = 0; i < 7; ++i) {
         resetPlanetRatings(i);
      }

      // Ratings are reset first, so the unlock loop sees empty planets. Only planet 0 can pass it,
      // and only if bankTotal meets levelParam(0, 0).
      bankTotal = 500;
      bankBest = 0;
      unlockedBits = 0;
      bonusPending = 0;
      unlockMask = 0;
      difficulty = 0;
      cellCol = 0;
      ammoType = 0;
      cellRow = 0;
      armorLevel = 0;
      drawnFlags = 0L;
      loadBuffer = null;
      saveBuffer2 = null;
      dataLoaded = false;

      for(int i = 0; i < 7; ++i) {
         if (isUnlocked(i, bankTotal, bankBest)) {
            unlockMask = (byte)(unlockMask | 1 << i);
         }
      }

      saveProgress();
      flushSaveData();
   }

   private static void upgradeTile(byte difficulty) {
      byte state = achievementStates[cellCol][cellRow];
      // Lower states are better: 2, 3 and 4 give 3, 2 and 1 stars. A difficulty at activeUnitCount
      // - 1 or above maps to 5, which counts as played but earns no stars or cost.
      byte target = (byte)(difficulty >= activeUnitCount - 1 ? 5 : difficulty + 2);
      if (state < 2) {
         achievementStates[cellCol][cellRow] = target;
         bankBest += costFor(target);
      } else if (target < state) {
         achievementStates[cellCol][cellRow] = target;
         int diff = costFor(target) - costFor(state);
         bankBest += diff;
      }

      saveBuffer2 = null;
      bankTotal -= upgradeCost(cellCol, cellRow);
      // bankTotal is clamped at zero and never goes negative here.
      if (bankTotal < 0) {
         bankTotal = 0;
      }

   }

   private static final int costFor(byte b2) {
      if (b2 == 2) {
         return 1500;
      } else if (b2 == 3) {
         return 900;
      } else {
         return b2 == 4 ? 200 : 0;
      }
   }

   private static final int starRating(byte level, byte slot) {
      byte v = achievementStates[level][slot];
      if (v == 2) {
         return 3;
      } else if (v == 3) {
         return 2;
      } else {
         return v == 4 ? 1 : 0;
      }
   }

   private static boolean isUnlocked(int index, int max, int best) {
      // A planet opens only if the previous one is complete and bankTotal reaches
      // levelParam(index, 0). Planet 6 also needs bankBest of at least 35000.
      return ((index < 1 || isPlanetComplete(index - 1)) && max >= levelParam(index, 0) && best >= (index >= 6 ? 35000 : 0));
   }

   private static boolean hasRating(byte planet, byte slot) {
      // The seven planets fit in bits 0 to 6 of the byte mask.
      return (unlockMask & 1 << planet) != 0 && achievementStates[planet][slot] != 0;
   }

   private static int findEmptySlot() {
      int rated = 0;
      int bestIdx = -1;

      for(int i = 0; i < 5; ++i) {
         if (achievementStates[cellCol][i] >= 2) {
            ++rated;
         }
      }

      // Slot 3 opens when exactly two slots are rated, and slot 4 once slot 3 is rated. A slot is
      // opened only from state 0, so each opens once.
      if (rated == 2) {
         bestIdx = 3;
      }

      if (achievementStates[cellCol][3] >= 2) {
         bestIdx = 4;
      }

      if (bestIdx >= 0 && achievementStates[cellCol][bestIdx] == 0) {
         achievementStates[cellCol][bestIdx] = 1;
         return bestIdx;
      } else {
         return -1;
      }
   }

   private static String buildSlotText(int slot) {
      String slotStr = String.valueOf(slot + 1);
      String type = getString(5049 + slotValue(cellCol, slot, 0) - 0);
      return formatMessageById(5062, new String[]{slotStr, type});
   }

   private static boolean unlockNext() {
      for(byte i = 1; i < 7; ++i) {
         if (isUnlocked(i, bankTotal, bankBest) && (unlockMask & 1 << i) == 0) {
            unlockMask = (byte)(unlockMask | 1 << i);
            byte bonus;
            // Planets 1, 3, 5 and 6 map to bonus 0 to 3. That index feeds rewardTable, string 8032
            // + n and image 53 + n; -1 means no bonus.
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
            String sb = formatMessageById(5063, new String[]{planetName(i)});
            openDialog(sb, 6, 58, 116, -1, 9, (byte)0, 3);
            cellRow = 0;
            ammoType = 0;
            cellCol = i;
            difficulty = i;
            updateInfoText(cellCol);
            return true;
         }
      }

      return false;
   }

   private static String collectIncome() {
      // armorLevel records planets already paid, so income is paid once per completed planet.
      if (isPlanetComplete(cellCol) && (armorLevel & 1 << cellCol) == 0) {
         armorLevel = (byte)(armorLevel | 1 << cellCol);
         int stars = totalStars(cellCol);
         if (stars > 0) {
            // Example: 12 of 15 stars gives 80, and with levelParam 5000 the income is 80 * 5000 /
            // 100 = 4000.
            int income = stars * levelParam(cellCol, 6) / 100;
            bankTotal += income;
            updateStatus();
            String formatted = formatWithCommas(income);
            return formatMessageById(5067, new String[]{formatted, planetName(cellCol), String.valueOf(stars)});
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   private static boolean isPlanetComplete(int index) {
      for(int i = 0; i < 5; ++i) {
         if (achievementStates[index][i] < 2) {
            return false;
         }
      }

      return true;
   }

   private static boolean hasStars(int index) {
      for(int i = 0; i < 5; ++i) {
         if (achievementStates[index][i] >= 2) {
            return true;
         }
      }

      return false;
   }

   private static boolean startPendingAction() {
      int phase;
      // Bits 0 to 3 of drawnFlags show each message once, in order. Bits 2 and 3 also wait for
      // their condition.
      if ((drawnFlags & 1L) == 0L) {
         phase = 0;
      } else if ((drawnFlags & 2L) == 0L) {
         phase = 1;
      } else if ((drawnFlags & 4L) == 0L && hasStars(difficulty)) {
         phase = 2;
      } else if ((drawnFlags & 8L) == 0L && isPlanetComplete(cellCol)) {
         phase = 3;
      } else {
         phase = -1;
      }

      if (phase != -1) {
         drawnFlags |= 1L << phase;
         openDialog(getString(messageIds[phase]), 0, 6, 128, 100, 9, (byte)0, 6);
         resetKeyBuffer((byte)5);
         dirtyFlags |= 255;
         return true;
      } else {
         // findEmptySlot changes state by marking the slot open, so it must run only once per
         // pass. The order is messages, a new slot, income, a bonus, then the next planet.
         int slot = findEmptySlot();
         showLevelStars(cellCol);
         String text;
         if (slot != -1) {
            showLevelStars(cellCol);
            dayTimer = 5058;
            showPlanetInfo(cellRow);
            startKeyBuffer((byte)0);
            setMenuItems(0, 0);
            dirtyFlags |= 255;
            drawHeader(screenGraphics);
            drawCellPanel(screenGraphics);
            text = buildSlotText(slot);
            openDialog(text, 6, 58, 116, -1, 9, (byte)0, 3);
            return true;
         } else {
            text = collectIncome();
            if (text != null) {
               openDialog(text, 6, 58, 116, -1, 9, (byte)0, 3);
               resetKeyBuffer((byte)3);
               return true;
            } else if (pendingBonus >= 0 && (unlockedBits & 1 << pendingBonus) == 0) {
               unlockedBits |= 1 << pendingBonus;
               String bonusLabel = getString(8032 + pendingBonus);
               String valStr = formatWithCommas(rewardTable[pendingBonus]);
               String msg = formatMessageById(5064, new String[]{bonusLabel, valStr});
               itemIcon = loadImage(53 + pendingBonus);
               String wrapped = smallFont.wrapText(msg, 107);
               smallFont.measureText(wrapped, -1, -1);
               // The height adds 18 pixels and the icon to Sprite.saveVersion, and the dialog is
               // centred on y = 58.
               int totalH = Sprite.saveVersion + 18 + itemIcon.getHeight();
               openDialog(wrapped, 6, 58 - totalH / 2, 116, totalH, 9, (byte)0, 17);
               startKeyBuffer((byte)4);
               // The bonus is consumed both here and in unlockedBits, so it cannot show twice.
               pendingBonus = -1;
               return true;
            } else if (!unlockNext()) {
               return false;
            } else {
               resetKeyBuffer((byte)1);
               return true;
            }
         }
      }
   }

   private static void init() {
      mainMenu = new Button(logoSprite);
      mainMenu.setAnimation(0, true);
      bottomButton = new Button(logoSprite);
      bottomButton.setAnimation(1, true);
      bottomButton.setPosition(7, 13);
      bottomPanel = new Button(bgSprite);
      pendingBonus = -1;
      lastKey = -1;
      animX = 64;
      animY = 71;
      dayTimer = 5057;
      updateStatus();
      updateInfoText(cellCol);
      startPlayback(27, -1);
      // With nothing pending, the screen falls back to the slot view if exitRequested2 is set, and
      // to the map otherwise.
      if (!startPendingAction()) {
         if (exitRequested2) {
            showPlanetInfo(cellRow);
         } else {
            setCursorPlanet(cellCol);
         }
      }

   }

   private static void updateStatus() {
      infoLine = formatMessageById(5068, new String[]{formatWithCommas(bankTotal), formatWithCommas(bankBest)});
   }

   private static void release() {
      mainMenu = null;
      bottomButton = null;
      bottomPanel = null;
      logoSprite = null;
      bgSprite = null;
      gameScreen = null;
      helpKey = null;
      infoLine = null;
      hintText = null;
      headerText = null;
   }

   private static int totalStars(byte col) {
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
}
