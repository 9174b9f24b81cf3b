import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] bonusValues = {5, 10, 20};
    /**
     * Each value is three times the previous one, for example 50*3=150 and 150*3=450.
     */
    static final int[] POINT_VALUES = {50, 150, 450, 1350, 4050, 12150, 36450};
    static final int[] thresholds = {2500, 5000, 7500, 30000, 100000, 200000, 500000};
    static int[] cellValues = new int[10];
    static int levelIndex = -1;
    static int phase2 = 0;
    static int dirtyFlags = 0;
    static byte[] saveData;
    static byte keyBuffer;
    static int[] cellStates;
    static int[] bonusCounts;
    static int categoryCount;
    static int tickCount;
    static int cursorRow;
    static int cursorColumn;
    static int scrollRow;
    static int bestScore2;
    static Sprite spriteSheet;
    static Button selectButton;
    static Button leftArrow;
    static Button rightArrow;
    static int stateTimer;
    static int stateDelay;
    static int scoreValue;
    static int scoreTarget;
    static Sprite iconSprite;
    private static final int[][] achievementRules = {{128, 8, 512, 2, 2}, {2048, 1, 2}, {2048, 1, 4}, {2048, 1, 8}, {2048, 1, 16},
            {2048, 1, 32}, {2048, 1, 128}, {2048, 1, 256}, {2048, 1, 512}, {2048, 1, 1}, {2048, 1, 1024}};
    private static int frameDelay;
    private static Sprite tileSprite;
    private static String statusText;
    private static String bodyText;
    private static boolean dataLoaded;
    private static byte gameType;
    private static Sprite panelSprite;
    static boolean bonusActive;
    static byte levelType;
    static byte playerCount;
    private static int gridX;
    private static int dragX;
    private static Sprite fontSprites;
    private static Sprite[] buttons;
    static Image offscreenImage;
    static Graphics screenGraphics;
    private static final int itemCountB = itemCountA + 1;
    private static byte cursorDir;
    private static boolean showLockHint = false;
    /**
     * Indexed [planet][level] for 7 planets with 5 levels each. A value of 0 is drawn as locked,
     * and setSelectMode treats values of 2 or more as done.
     */
    private static byte[][] achievementStates = new byte[7][5];
    /**
     * Bit n set means planet n (0..6) is unlocked.
     */
    private static byte unlockMask;
    private static int bankTotal;
    private static int bankBest;
    private static byte levelRow;
    private static byte cellCol;
    private static int animX;
    private static int animY;
    private static int targetX;
    private static int dayTimer;
    private static boolean exitRequested2;
    private static String headerText;
    private static String hintText;
    private static String infoLine;
    private static String helpKey;
    private static Sprite logoSprite;
    private static Sprite bgSprite;
    private static Button mainMenu;
    private static Button bottomButton;
    private static Button bottomPanel;
    private static byte currentMood;
    private static boolean multiplayer;
    static String playerName;
    private static String playerTeam;
    private static byte fontStyle;
    private static byte buttonMode;
    private static byte autoAdvance;
    private static int maxRows;
    private static byte bonusType;
    private static byte bonusLevel;
    private static byte bonusCount2;
    private static byte bonusState;
    private static int bonusDuration;
    private static StringBuffer logBuffer;
    private static StringBuffer teamBuffer;
    private static int lastCount;
    private static int keyRepeat;
    private static int frameTimer;
    private static Button nameCursor;
    private static Button overlayPanel;
    private static int barY;
    static Graphics screenGraphics2;
    static int animFrame2;
    private static Sprite smallFont;
    private static Sprite largeFont;
    private static Sprite infoFont;

    private static void drawMap(Graphics g) {
        g.setClip(0, 11, 128, 120);
        logoSprite.drawFrame(g, 8, 0, 11, 0, 0, 0);
        int boardX = animX + 4;
        int boardY = animY + 4;
        g.setColor(0xFFFFFF);
        // These lines form a crosshair through the marker centre (animX+4, animY+4), leaving a
        // 2-pixel gap around the 8-pixel marker.
        g.drawLine(boardX, 11, boardX, animY - 2);
        g.drawLine(boardX, animY + 8 + 2, boardX, 110);
        g.drawLine(0, boardY, animX - 2, boardY);
        g.drawLine(animX + 8 + 2, boardY, 128, boardY);
        logoSprite.drawFrame(g, 3, animX, animY, 0, 0, 0);
        short idx = logoSprite.groupStart[4];
        short frameCount = logoSprite.groupSize[4];
        int i = idx;
        for(int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
            int frame;
            if(frameIdx < 7) {
                // planet markers: unlocked or locked
                frame = (unlockMask & 1 << frameIdx) != 0 ? 0 : 2;
            } else if(frameIdx < 14) {
                // planet labels, highlighted for the selected planet
                frame = logoSprite.groupFrames[i] + (frameIdx - 7 == cellCol ? 7 : 0);
            } else {
                frame = logoSprite.groupFrames[i];
            }
            logoSprite.drawFrameAt(g, frame, logoSprite.groupX[i], logoSprite.groupY[i] + 11, 0);
            i++;
        }
        // The select button appears only once the cursor has stopped on its target and that planet
        // is unlocked.
        if(animX == targetX && (unlockMask & 1 << cellCol) != 0) {
            mainMenu.paint(g);
        }
        bottomButton.paint(g);
        if(gameType == 0) {
            largeFont.drawText(g, hintText, 3, 85, 20);
        }
        largeFont.drawText(g, headerText, 3, 80, 6);
        if((unlockMask & 1 << cellCol) == 0 || gameType == 0) {
            largeFont.drawText(g, helpKey, 3, 69, 6);
        }
        // The lock hint overlay is shown only for a locked planet in game type 0, and only while
        // showLockHint is set.
        if((unlockMask & 1 << cellCol) == 0 && gameType == 0 && showLockHint) {
            g.setClip(0, 0, 130, 130);
            g.setColor(1);
            g.fillRect(0, 40, 127, 58);
            g.setColor(0xFF00000);
            g.drawRect(0, 40, 127, 58);
            largeFont.drawTextStyled(g, infoLine, 64, 69, 3, 3);
        }
        drawMenuItems(g);
    }

    private static void drawCellPanel(Graphics g) {
        byte cell = achievementStates[cellCol][levelRow];
        if((dirtyFlags & 1) == 1) {
            g.setColor(0x010430);
            g.fillRect(0, 11, 128, 120);
            if(cell != 0) {
                largeFont.drawTextStyled(g, getString(5049 + cellStat(cellCol, levelRow, 0)), 64, 17, 17, 0);
                int textId = cell == 1 ? 5086 : 5087;
                largeFont.drawTextStyled(g, new StringBuffer().append("(").append(getString(textId)).append(")").toString(), 64, 27, 17, 1);
            }
            drawList(g);
            drawMenuItems(g);
        }
        drawCell(g, bottomPanel.x, bottomPanel.y, levelRow, true);
        if(achievementStates[cellCol][levelRow] == 0) {
            // A locked cell blinks: the lock frame is drawn for 3 frames out of every 6 and
            // cleared for the other 3.
            if(animFrame2 % 6 >= 3) {
                logoSprite.drawFrame(g, 9, 64, 37, 0, 0, 0);
            } else {
                g.setColor(0x010430);
                g.fillRect(0, 37, 128, 41);
            }
        } else {
            paintDialog(g);
        }

    }

    private static void drawCell(Graphics g, int cellX, int cellY, byte row, boolean selected) {
        byte cell = achievementStates[cellCol][row];
        bgSprite.drawFrameAt(g, cell == 1 ? 0 : 1, cellX, cellY, 0);
        // The clip keeps the contents inside the cell's 1-pixel border, within a 20x14 area.
        g.setClip(cellX + 1, cellY + 1, 10 * 2, 7 * 2);
        if(cell == 0) {
            g.setColor(0);
            g.fillRect(cellX, cellY, 11 * 2, 8 * 2);
            logoSprite.drawFrame(g, 9, cellX + 11, cellY, 0, 0, 0);
        } else {
            if(selected) {
                bottomPanel.paint(g);
            } else {
                int textId = cellStat(cellCol, row, 0);
                bgSprite.drawFrame(g, 1 + textId, cellX, cellY, 0, 0, 0);
            }
        }
        g.setClip(0, 0, 128, 116);
        if(selected) {
            bgSprite.drawFrame(g, 0, cellX, 82, 0, 0, 0);
        }
        // States of 2 and above add an overlay frame starting at 71, so state 2 uses frame 71 and
        // state 3 uses frame 72.
        if(cell >= 2) {
            bgSprite.drawFrame(g, 71 + cell - 2, cellX, cellY, 0, 0, 0);
        }

    }

    private static void setSelectMode(boolean selectMode) {
        byte newState;
        if(selectMode) {
            newState = 8;
            // The two views are offset by 128 pixels, one screen width, so entering or leaving
            // select mode swaps which view sits on screen.
            gridX = 0;
            dragX = -128;
            // preselect the first rated level that is not yet completed
            for(byte i = 0; i < 5; i++) {
                if(hasRating(cellCol, i) && achievementStates[cellCol][i] < 2) {
                    levelRow = i;
                    break;
                }
            }

            showLevelStars(cellCol);
            showPlanetInfo(levelRow);
        } else {
            newState = 7;
            gridX = -128;
            dragX = 0;
            short first = logoSprite.groupStart[4];
            animX = logoSprite.groupX[first + cellCol];
            animY = logoSprite.groupY[first + cellCol] + 11;
            setCursorPlanet(cellCol);
        }
        pushKey(newState);
        dirtyFlags |= 3;
        drawCellPanel(screenGraphics);
        startKeyBuffer((byte) 9);
    }

    private static void drawHeader(Graphics g) {
        logoSprite.drawFrameAt(g, 21, 0, 0, 0);
        infoFont.drawText(g, headerText, 2, 116, 6);
        if((unlockMask & 1 << cellCol) == 0 || gameType == 0) {
            infoFont.drawText(g, helpKey, 125, 116, 10);
        }
        infoFont.drawTextStyled(g, getString(dayTimer), 64, 5, 3, 0);
        drawMenuItems(g);
    }

    private static void updateInfoText(byte cell) {
        String prompt = null;

        headerText = planetName(cell);
        if((unlockMask & 1 << cell) != 0) {
            prompt = new StringBuffer().append(String.valueOf(totalStars(cell))).append("%").toString();
        } else {
            // The last planet (index 6) uses a different unlock message.
            int promptKey = cell == 6 ? 5061 : 5060;
            String msgArgs2[] = {
                formatWithCommas(upgradeCost(cell, 0)),
                formatWithCommas(35000),
                planetName((byte) (cell - 1))
            };

            // The message is wrapped to 96 pixels so it fits inside the overlay box drawn by
            // drawMap.
            infoLine = formatMessageById(promptKey, msgArgs2);
            infoLine = smallFont.wrapText(infoLine, 96);
            prompt = getString(5059);
        }
        helpKey = prompt;
    }

    private static void handleState(int state) {
        if(state == 2) {
            if(isKeyNewlyPressed(786512)) {
                // Multiplayer has three help pages (0..2), matching the "/3" counter. Single
                // player has nine (0..8), matching "/9".
                currentMood = multiplayer ? (byte) wrapSelection(currentMood, 0, 2) : (byte) wrapSelection(currentMood, 0, 8);
                updateTitle();
            }
            handleInput();
            if(isKeyNewlyPressed(16384)) {
                popState();
                if(phase2 == 5) {
                    showMenu(cursorDir);
                    if(!multiplayer) {
                        // The extra menu selection is made only in single player.
                        selectItem(itemCountB);
                    }
                } else {
                    showDialog((byte) 1);
                }
            }
            leftArrow.update();
            rightArrow.update();
        } else if(state == 3) {
            // updateTitle sets all eight low bits, so a page change triggers one full clear and
            // redraw. Later frames repaint only the dialog and the counter.
            if((0xFF & dirtyFlags) == 0xFF) {
                screenGraphics2.setColor(0);
                screenGraphics2.fillRect(0, 0, 128, 116);
                drawMenuItems(screenGraphics2);
            }
            paintDialog(screenGraphics2);
            screenGraphics2.setColor(0);
            screenGraphics2.fillRect(0, 2 * 2, 128, 5 * 2);
            smallFont.drawTextStyled(screenGraphics2, statusText, 64, 9, 3, 2);
            leftArrow.paint(screenGraphics2);
            rightArrow.paint(screenGraphics2);
        } else if(state == 0) {
            setMenuItems(5002, 0);
            currentMood = 0;
            updateTitle();
            smallFont.measureText(statusText, -1, -1);
            // The arrows sit 5 pixels beyond each end of the counter text, which is centred on
            // x=64. A 40-pixel title puts them at x=39 and x=89.
            int i = (Sprite.lastTextWidth / 2) + 5;
            leftArrow.setPosition(64 - i, 9);
            rightArrow.setPosition(64 + i, 9);
        } else if(state == 1) {
            statusText = bodyText = null;
        }
    }

    private static void updateTitle() {
        if(multiplayer) {
            bodyText = currentMood == 0 ? buildCellInfo() : (currentMood == 1 ? buildUpgradeText(levelType) : buildBuyText());
            statusText = new StringBuffer().append(getString(8010))
                         .append(" ")
                         .append(String.valueOf(currentMood + 1))
                         .append("/3").toString();
        } else {
            // In single player, page 0 is the buy text and pages 1..8 show upgrade text for
            // indices 0..7.
            bodyText = currentMood == 0 ? buildBuyText() : buildUpgradeText(currentMood - 1);
            statusText = new StringBuffer().append(getString(8010)).append(" ").append(String.valueOf(currentMood + 1)).append("/").append(String.valueOf(9)).toString();
        }
        openDialog(bodyText, 0, 2 * 9, 128, 2 * 40, 0, (byte) 0, 6);
        dirtyFlags |= 0xFF;
    }

    private static String buildCellInfo() {
        String prompt = formatMessage(getString(5073 + gameType), new String[]{
                                          planetName(cellCol),
                                          String.valueOf(levelRow + 1),
                                          formatWithCommas(levelTarget(cellCol, levelRow)),
                                          getString(5049 + levelType),
                                          String.valueOf(cellStat(cellCol, levelRow, 1)),
                                          String.valueOf(playerCount),
                                          new StringBuffer().append(String.valueOf(cellStat(cellCol, levelRow, 3))).append(bonusActive ? new StringBuffer().append("\n").append(getString(5088)).toString() : "").toString(),
                                          formatWithCommas(bankTotal),
                                          formatWithCommas(bankBest),
                                          new StringBuffer().append("^").append(String.valueOf(2)).toString()
                                      });
        return prompt;
    }

    private static String buildUpgradeText(int idx) {
        String prompt = new StringBuffer().append("^").append(String.valueOf(3)).append(getString(5049 + idx)).toString();
        String prompts2[] = null;
        if(idx == 2) {
            prompts2 = new String[]{"5", "10", "15", "20"};
        }
        if(idx == 3) {
            prompts2 = new String[]{"3", "6", "9", "12"};
        }

        for(int i = 0; i < animSteps[idx].length; i++) {
            String head = new StringBuffer().append(prompt).append("\n\n").toString();
            String line = getString(animSteps[idx][i]);
            if(animSteps[idx][i] == 6018 || animSteps[idx][i] == 6020) {
                line = formatMessage(line, prompts2);
            }
            prompt = new StringBuffer().append(head).append(line).toString();
        }

        return prompt;
    }

    private static String buildBuyText() {
        String mapPos = getString(6026);
        String hiddenPos = getString(6027);
        String prompt = formatMessage(getString(6025), new String[]{String.valueOf(2), String.valueOf(3), mapPos, hiddenPos});

        return prompt;
    }

    private static void handleNameEntry(int state) {
        if(state == 2) {
            if(bonusType == 6) {
                if(handleInput()) {
                    // Closing the error dialog returns focus to the name field if the name is
                    // empty, and to the team field otherwise.
                    bonusType = logBuffer.length() == 0 ? (byte) 0 : (byte) 1;
                    dirtyFlags |= 255;
                }
            } else {
                // slide the preview up into place
                if(barY > 97) {
                    // From its start value of 142 the preview reaches 97 in nine frames of 5
                    // pixels. The clamp stops any other start value from overshooting.
                    barY -= 5;
                    if(barY < 97) {
                        barY = 97;
                    }
                    dirtyFlags |= 1;
                }
                if(isKeyNewlyPressed(16384)) {
                    exitRequested2 = true;
                    switchMenu(3);
                    return;
                }
                if(isKeyNewlyPressed(32768)) {
                    // Both the name and the team must be non-empty after trimming. Otherwise the
                    // error dialog opens and bonusType 6 marks that state.
                    if(!(logBuffer.toString().trim().length() != 0 && teamBuffer.toString().trim().length() != 0)) {
                        bonusType = 6;
                        openDialog(getString(5080), 6, 29 * 2, 116, -1, 9, (byte) 0, 3);
                        dirtyFlags |= 255;
                        return;
                    }
                    // Edited values are copied back to the stored settings and saved only here.
                    // Leaving with 16384 discards them.
                    playerName = logBuffer.toString().trim();
                    playerTeam = teamBuffer.toString().trim();
                    fontStyle = bonusLevel;
                    buttonMode = bonusCount2;
                    autoAdvance = bonusState;
                    maxRows = bonusDuration;
                    dataLoaded = true;
                    saveProgress();
                    flushSaveData();
                    saveSettings();
                    switchMenu(1);
                    return;
                }
                // On the two text fields (0 and 1) only the 1179648 keys move between fields. On
                // the other fields the 260 keys move as well. Fields run 0..5 and wrap at both
                // ends.
                if(isKeyNewlyPressed(1179648) || (bonusType != 0 && bonusType != 1 && isKeyNewlyPressed(260))) {
                    // Keys in mask 131076 step to the previous field. Every other navigation key
                    // steps to the next one.
                    if(isKeyNewlyPressed(131076)) {
                        if(--bonusType < 0) {
                            bonusType = 5;
                        }
                    } else if(++bonusType > 5) {
                        bonusType = 0;
                    }
                    // Setting the timer to 1 makes the next typeCharacter call decrement it to 0.
                    // That clears any pending multi-tap, so typing in the newly selected field
                    // starts a new character.
                    frameTimer = 1;
                    dirtyFlags |= 255;
                } else {
                    switch(bonusType) {
                        case 0:
                            typeCharacter(logBuffer);
                            break;
                        case 1:
                            typeCharacter(teamBuffer);
                            break;
                        case 2:
                            bonusLevel = (byte) wrapSelection(bonusLevel, 0, 2);
                            break;
                        case 3:
                            bonusCount2 = (byte) wrapSelection(bonusCount2, 0, 4);
                            dirtyFlags |= 1;
                            break;
                        case 4:
                            bonusState = (byte) wrapSelection(bonusState, 0, 4);
                            dirtyFlags |= 1;
                            break;
                        case 5:
                            bonusDuration = wrapSelection(bonusDuration, 0, 2);
                            break;
                        default:
                            break;
                    }
                    nameCursor.update();
                    overlayPanel.update();
                }
            }
            // The key code is cleared after each update, so a press is handled by only one
            // typeCharacter call.
            bestScore2 = 0;
        } else if(state == 3) {
            boolean dirty;
            // A full redraw happens only when all eight low bits of dirtyFlags are set. Otherwise
            // the loop repaints only the highlighted row.
            if((dirty = (0xFF & dirtyFlags) == 0xFF)) {
                screenGraphics2.setColor(0);
                screenGraphics2.fillRect(0, 0, 128, 116);
                drawOutline(screenGraphics2, 0, 5, 128, 97);
                drawMenuItems(screenGraphics2);
                spriteSheet.drawFrame(screenGraphics2, 0, 5 * 2, 9, 0, 0, 0);
                spriteSheet.drawFrame(screenGraphics2, 3, 5 * 2, 74, 0, 0, 0);
            }
            screenGraphics2.setClip(3, 4 * 2, 122, 91);
            // Rows start at y=14 and are 11 pixels apart, so the six fields sit at 14, 25, 36, 47,
            // 58 and 69. The highlight box spans y-5 to y+6.
            int y = 14;
            String instruction = null;
            for(byte i = 0; i < 6; i++) {
                if(bonusType == i || dirty) {
                    if(bonusType == i) {
                        screenGraphics2.setColor(0x7DD4);
                        screenGraphics2.fillRect(0, y - 5, 128, 11);
                        screenGraphics2.setColor(0x52BAFF);
                        screenGraphics2.drawRect(0, y - 5, 128, 11);
                    }
                    switch(i) {
                        case 0:
                            instruction = toTitleCase(logBuffer);
                            break;
                        case 1:
                            instruction = toTitleCase(teamBuffer);
                            break;
                        case 2:
                            instruction = getString(5082 + bonusLevel);
                            break;
                        case 3:
                            instruction = new StringBuffer().append(String.valueOf(bonusCount2 + 1)).append("/").append(String.valueOf(5)).toString();
                            break;
                        case 4:
                            instruction = bonusState == 0 ? getString(5081) : new StringBuffer().append(String.valueOf(bonusState)).append("/").append(String.valueOf(4)).toString();
                            break;
                        case 5:
                            instruction = getString(8022 + bonusDuration);
                            break;
                        default:
                            break;
                    }
                    infoFont.drawText(screenGraphics2, getString(5074 + i), 2 * 2 + 1, y, 6);
                    // This drawText must run before the cursor and slider markers are drawn. They
                    // are placed from Sprite.lastTextWidth, half the text width either side of
                    // x=89.
                    smallFont.drawText(screenGraphics2, instruction, 89, y + 1, 3);
                    if(bonusType == i) {
                        if(bonusType == 0 || bonusType == 1) {
                            drawCursorLine(screenGraphics2, y);
                        } else {
                            drawSliderMarkers(screenGraphics2, y);
                        }
                    }
                }
                y += 11;
            }

            // The preview of palette and stars is redrawn only when bit 1 is set. That is why
            // cases 3 and 4 of the update set it.
            if((1 & dirtyFlags) == 1) {
                screenGraphics2.setColor(0);
                screenGraphics2.fillRect(15, 46 * 2, 106 - 8, 40);
                buttons[0].setPalette(bonusCount2);
                buttons[0].drawFrame(screenGraphics2, 0, 54, barY + 5 + 8, 0, 0, 0);
                buttons[0].drawFrame(screenGraphics2, 1, 74, barY + 5 + 8, 0, 0, 0);
                drawStarRow(screenGraphics2, bonusState, 54, barY + 5 + 8);
            }
            screenGraphics2.setClip(0, 0, 128, 116);
            if(bonusType == 6) {
                if(dirty) {
                    drawGrid(screenGraphics2);
                }
                paintDialog(screenGraphics2);
            }
        } else if(state == 0) {
            // The settings are copied into working fields, so the stored values stay unchanged
            // until confirmation.
            logBuffer = new StringBuffer(playerName);
            teamBuffer = new StringBuffer(playerTeam);
            bonusLevel = fontStyle;
            bonusCount2 = buttonMode;
            bonusState = autoAdvance;
            bonusDuration = maxRows;
            bonusType = 0;
            frameTimer = 0;
            lastCount = 0;
            keyRepeat = 0;
            bestScore2 = 0;
            barY = 142;
            setMenuItems(8000, 5003);
        } else if(state == 1) {
            buttons = null;
            fontSprites = null;
            teamBuffer = logBuffer = null;
            overlayPanel = nameCursor = null;
        }
    }

    // Multi-tap text entry: repeated presses of a digit key cycle through its characters.
    private static void typeCharacter(StringBuffer buffer) {
        // Each call counts down the multi-tap window. When it reaches exactly 0, the last key and
        // its repeat index are forgotten, so the next press of the same digit appends a new
        // character instead of cycling the previous one.
        if(--frameTimer == 0) {
            lastCount = 0;
            keyRepeat = 0;
        }
        if(bestScore2 == 0) {
            return;
        }
        // A key code of -2 or 2 deletes the last character. Any other non-zero code either adds a
        // space or runs the digit logic. A code of 0 means no key arrived this frame.
        if(bestScore2 != -2 && bestScore2 != 2) {
            if((bestScore2 == -5 || bestScore2 == 5 || bestScore2 == 42) && buffer.length() < 8) {
                buffer.append(' ');
                return;
            }
            int digit;
            // The same digit pressed again inside the window replaces the last character with the
            // next one in keyChars[digit], wrapping to index 0 after the last. The '0' key (48)
            // never cycles. Each press of it appends or replaces a fresh character.
            if(bestScore2 == lastCount && bestScore2 != 48 && buffer.length() > 0) {
                // Key codes are character codes, so 48..57 map to digits 0..9. Anything outside
                // that range is ignored without touching the buffer.
                if((digit = lastCount - 48) < 0 || digit > 9) {
                    return;
                }
                keyRepeat++;
                if(keyRepeat >= keyChars[digit].length) {
                    keyRepeat = 0;
                }
                buffer.setCharAt(buffer.length() - 1, keyChars[digit][keyRepeat]);
            } else {
                lastCount = bestScore2;
                keyRepeat = 0;
                if((digit = lastCount - 48) < 0 || digit > 9) {
                    return;
                }
                // Names are capped at 8 characters. With the buffer full, a new key overwrites the
                // last character instead of growing the buffer.
                if(buffer.length() < 8) {
                    buffer.append(keyChars[digit][keyRepeat]);
                } else {
                    buffer.setCharAt(buffer.length() - 1, keyChars[digit][keyRepeat]);
                }
            }
            // This opens a 15-call window in which the same key keeps cycling the last character.
            frameTimer = 15;
        } else if(buffer.length() > 0) {
            buffer.deleteCharAt(buffer.length() - 1);
        }
    }

    private static void drawSliderMarkers(Graphics g, int y) {
        nameCursor.setPosition(89 - (Sprite.lastTextWidth >> 1), y);
        nameCursor.paint(g);
        overlayPanel.setPosition(89 + (Sprite.lastTextWidth >> 1), y);
        overlayPanel.paint(g);
    }

    private static void drawCursorLine(Graphics g, int y) {
        int x = 89 + (Sprite.lastTextWidth >> 1) + 2;
        if(frameTimer > 0 || animFrame2 % 6 >= 3) {
            g.setColor(0xFFFFFF);
            g.drawLine(x, y - 5, x, y + 4);
        }
    }

}
