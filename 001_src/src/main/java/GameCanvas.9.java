import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	static int frameDelay                    = 100;
	private static short[] shortTableP;
	private static short[] baseValues;
    private static byte[] byteTableI;
	private static short[] defaultItems;
	static boolean running                          = true;
	static Graphics graphics = null;
	private static byte[] keyStates;
	private static long currentTime;
	private static long elapsedMillis             = 0L;
	static int[][] cellFlagsP;
	static byte[][] byteGridB;
	static SpriteSheet[] sprites;
	static int scoreDelta;
	static boolean gameOver;
	public static boolean paused;
	static Actor player;
	static Actor target;
	static byte levelIndex;
	static final int[] frameOffsets;
	static short firstCap;
	static Actor effectEntity;
	static int dialogState;
	static int menuIndex;
	static int gold;
	static int difficulty2;
	static int coins;
	private static byte difficultyLevel;
	private static Animation barDark;
	static SpriteSheet bonusEntity;
	public static int dirtyFlags;
	private static int betMode;
	private static int cursorRow;
	private static int betDirection;
	private static int amount;
	private static int mode;
	private static int itemCount;
	private static int lastBonusSlot;
	private static String message;
	private static long messageStart;
	static short[] costs;
	private static short[][] columnBounds;
	private static short[] costTable2;
	private static short[] reelWeightsB;
	private static boolean pendingExit;
    static final short[] costTable;
    private static short[][] itemTable;
    private static short[] emptyRow;
    private static int costOffset;
    private static int offsetRate;
    private static int levelOffset;
    private static int offsetTotal;
    private static int offsetSum;
    private static int recordSize;
    private static boolean buying;
    private static short[] flagTableEb;
    private static int rowHeight;
    static int activeCount;

	private static void updateMenu() {
        // Each menu owns 8 shorts in costs: 0 mode kind, 1 row count, 2 list prompt, 3 detail
        // prompt, 4 row label base, 5 row help base, 6 sprite, 7 frame.
        int menuBase = menuIndex << 3;
        int rowCount = costs[menuBase + 1];
        if (mode == -1) {
            pendingExit = false;
            mode = 6;
            switch (menuIndex) {
            case 0:
                // The tile variant minus levelIndex * 7 must be a valid itemTable index.
                costTable2 = itemTable[tileVariant(player.x, player.y) - levelIndex * 7];
                reelWeightsB = emptyRow;
                break;
            case 1:
                costTable2 = defaultItems;
                reelWeightsB = emptyRow;
                break;
            case 2: {
                int count = 0;
                for(int slot = 0; slot < 7; ++slot)
                    if(costTable[slot * 10 + 5] >= 0)
                        ++count;
                mode = 5;
                settleAccounts(false);
                itemCount = count;
                break;
                }
            case 3: {
                int count = 0;
                for(int slot = 0; slot < 7; slot++)
                    if(flagTableEb[slot * recordSize] >= 0)
                        count++;
                // The extra row is the entry drawn after the slots, which sets lastBonusSlot to -1
                // when highlighted.
                if(hasAvailable())
                    itemCount = count + 1;
                else
                    itemCount = count;
                mode = 5;
                updateTimers(false);
                break;
                }
            default:
                break;
            }
            // nothing to list: leave the menu
            if(itemCount == 0 && menuIndex >= 2) {
                dirtyFlags = 0xFF;
                drawSkyGradient(232, 248);
                // 96 - 240 + 240 is 96.
                bonusEntity.drawText(graphics, 96 - 240 + 240, 120, 240, 3);
                pendingExit = true;
                return;
            }
            cursorRow = 0;
            betDirection = 0;
            amount = 1;
            betMode = costs[menuBase];
            message = "";
            messageStart = currentTime;
            lastBonusSlot = gold;
            // Requests a full redraw of title, prompt, table and footer.
            dirtyFlags = 0xF0000;
        }

        else if(pendingExit) {
            persistState(true);
            setState(7);
            refresh();
            return;
        }

        // In list modes, the cursor wraps over the rows actually listed, not over the menu's fixed
        // row count.
        if(mode <= 5) {
            if(buying) {
                int count = 0;
                for(int slot = 0; slot < 7; slot++)
                    if(flagTableEb[slot * recordSize] <= 0 && shortTableP[slot * 3 + 2] <= difficultyLevel)
                        count++;
                rowCount = count;
            } else {
                rowCount = itemCount;
            }
        }
        // The test compares references, not contents. It works because every "" literal in the
        // class is the same interned String. A string built at runtime that happens to be empty
        // would still count as a shown message.
        if(message != "") { // a message is shown until dismissed or timed out
            drawMessage();
            if(GameCanvas.keyStates[6] < 0 ||
                    currentTime - messageStart >= 2500L) {
                message = "";
                dirtyFlags |= 0xF0000;
            }
            // While a message is up, no other input is handled and nothing else is drawn.
            return;
        } else if(mode == 7) {
            if(GameCanvas.keyStates[5] < 0)
                betDirection = 0;
            else if(GameCanvas.keyStates[7] < 0)
                betDirection = 1;
            else if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0)
                if(betMode == 2) {
                    mode = 9;
                    cursorRow = 0;
                } else {
                    mode++;
                    amount = 0;
                    dirtyFlags |= 0x20000;
                }
        } else if(mode == 2) {
            int slotBase = lastBonusSlot * recordSize;
            if(GameCanvas.keyStates[5] < 0)
                amount = Math.max(amount - 1, flagTableEb[slotBase + costOffset]);
            else if(GameCanvas.keyStates[7] < 0) {
                amount = Math.min(amount + 1, 4);
            } else if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0) {
                int price = accruedInterest(slotBase);
                // Confirming an unchanged level just re-enters the menu.
                if(flagTableEb[slotBase + costOffset] == amount)
                    mode = -1;
                else if(price > coins)
                    showMessage(175);
                else
                    mode = 3;
            }
        } else if(mode < 5) {
            int slotBase = lastBonusSlot * recordSize;
            if(GameCanvas.keyStates[5] < 0)
                betDirection = 0;
            else if(GameCanvas.keyStates[7] < 0)
                betDirection = 1;
            else if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0) {
                if(mode == 4) {
                    if(betDirection == 0 && buying) {
                        // Marks the slot as owned. (elapsedMillis / 1000) & 0xff is always 0..255,
                        // so the flag is never negative and the slot moves to the owned list.
                        flagTableEb[slotBase] = (short) (elapsedMillis / 1000L & 0xff);
                        // Deducts level times unit price. For example, level 2 at 150 costs 300.
                        GameCanvas.addScore(-(flagTableEb[slotBase + costOffset] * shortTableP[lastBonusSlot * 3 + 1]));
                        buying = false;
                        cursorRow = 0;
                    }
                    mode = -1;
                } else if(mode == 0) {
                    if(betDirection == 0) {
                        if(flagTableEb[slotBase + costOffset] == 4) {
                            showMessage(176);
                        } else {
                            // amount is briefly set to the next level so accruedInterest prices
                            // that level. After the check it is put back to the current level,
                            // which is the lower bound for mode 2.
                            amount = flagTableEb[slotBase + costOffset] + 1;
                            int price = accruedInterest(slotBase);
                            if(price > coins) {
                                showMessage(175);
                            } else {
                                amount = flagTableEb[slotBase + costOffset];
                                mode = 2;
                            }
                        }
                    } else {
                        mode = 1;
                    }
                } else if(mode == 1) {
                    if(betDirection == 0) {
                        // A flag of -1 removes the slot from the owned list. The stored value is
                        // paid back before the fields are cleared.
                        flagTableEb[slotBase] = -1;
                        GameCanvas.addScore(flagTableEb[slotBase + levelOffset]);
                        flagTableEb[slotBase + levelOffset] = 0;
                        flagTableEb[slotBase + offsetSum] = 0;
                        flagTableEb[slotBase + offsetTotal] = 0;
                    }
                    mode = -1;
                } else if(mode == 3) {
                    if(betDirection == 0) {
                        // The price is taken before the new level is written. This is the same
                        // value the mode 3 confirm box shows.
                        int price = accruedInterest(slotBase);
                        flagTableEb[slotBase + costOffset] = (short) amount;
                        GameCanvas.addScore(-price);
                    }
                    mode = -1;
                }
                dirtyFlags |= 0xF0000;
            }
        } else if(mode <= 6) {
            if(GameCanvas.keyStates[9] < 0) {
                // Zeroing messageStart ends the 2.5 s window tested when drawing the prompt. The
                // box then switches from the menu prompt to the per-row help text.
                messageStart = 0L;
                cursorRow++;
                // Wraps to row 0 after the last row. rowCount must be positive.
                cursorRow %= rowCount;
                dirtyFlags |= 0xF0000;
            } else if(GameCanvas.keyStates[3] >= 0) {
                if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0) {
                    if(betMode == 3) {
                        int slotBase = lastBonusSlot * recordSize;
                        // Row -1 is the extra entry. Choosing it switches the list to the buying
                        // view.
                        if(lastBonusSlot == -1) {
                            cursorRow = 0;
                            buying = true;
                        } else if(buying) {
                            if(coins >= flagTableEb[slotBase + costOffset] * shortTableP[lastBonusSlot * 3 + 1]) {
                                mode = 4;
                            }
                        } else {
                            mode = 0;
                            // At level 4 there is no upgrade, so the second choice is preselected.
                            if(flagTableEb[slotBase + costOffset] == 4)
                                betDirection = 1;
                            else betDirection = 0;
                        }
                    } else if(betMode != 0 && betMode < 2) {
                        if(betMode == 1) {
                            betDirection = 1;
                            // For example, a row value of 3 and an amount of 2 give 600.
                            int price = costTable2[cursorRow << 1] * amount * 100;
                            if(cursorRow == 0 && firstCap == 100) {
                                showMessage(173);
                            } else if(cursorRow == 1 && difficulty2 == 0) {
                                showMessage(172);
                            } else if(price > coins) {
                                showMessage(170);
                            } else if(cursorRow == 5 && activeCount >= 1) {
                                showMessage(177);
                            } else {
                                mode = 11;
                            }
                        }
                    } else {
                        betDirection = 1;
                        mode++;
                        // Row 4 of betMode 2 opens the sale confirmation instead of parameter
                        // editing.
                        if(betMode == 2 && mode == 7 && cursorRow == 4)
                            mode = 10;
                        else if(betMode >= 2 && mode == 7) {
                            mode = 9;
                            betDirection = 0;
                        } else if((betMode == 2 || betMode == 3) && mode == 6) {
                            cursorRow = 0;
                        }
                    }
                    dirtyFlags |= 0xF0000;
                }
            } else {
                messageStart = 0L;
                // Adding rowCount - 1 instead of subtracting 1 keeps the result non-negative. For
                // example, with 5 rows, row 0 wraps to 4. rowCount must be positive here, because
                // % by zero throws ArithmeticException.
                cursorRow += rowCount - 1;
                cursorRow %= rowCount;
                dirtyFlags |= 0xF0000;
            }
        } else if(mode == 11) { // confirm
            if(GameCanvas.keyStates[5] < 0) {
                betDirection = 0;
            } else if(GameCanvas.keyStates[7] < 0) {
                betDirection = 1;
            } else if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0) {
                if(betDirection == 0) {
                    // Only the first choice commits. Either choice returns to the list, and the
                    // method returns without drawing this frame.
                    confirmChoice();
                }
                mode = 6;
                dirtyFlags |= 0xF0000;
                return;
            }
        } else if(mode == 8) {
            if(GameCanvas.keyStates[5] < 0) {
                if(amount < 40)
                    amount--;
                else if(amount < 200) {
                    amount -= 10;
                    // In the 40..199 band, the value drops by 10 and is then rounded up to a
                    // multiple of 10. For example, 47 becomes 37, then 40.
                    if(amount % 10 != 0)
                        amount += 10 - amount % 10;
                } else {
                    // At 200 and above, the step is 100 with rounding up to a multiple of 100. For
                    // example, 250 becomes 150, then 200.
                    amount -= 100;
                    if(amount % 100 != 0) {
                        amount += 100 - amount % 100;
                    }
                }
                dirtyFlags |= 0x20000;
            } else if(GameCanvas.keyStates[7] < 0) {
                short stock = betDirection == 0 ? reelWeightsB[(cursorRow << 1) + 1] : costTable2[(cursorRow << 1) + 1];
                int previousAmount = amount;
                if(amount < 30)
                    amount++;
                else if(amount < 100)
                    amount += 10;
                else
                    amount += 100;
                // keep the stock within the range of a short
                if(stock + amount > 32767) {
                    amount = 32767 - stock;
                    if(stock + previousAmount == 32767) {
                        showMessage(betDirection == 0 ? 171 : 174);
                    }
                }
                // A purchase the coins cannot cover keeps the previous amount.
                if(betDirection == 0 && coins < costTable2[cursorRow << 1] * amount)
                    amount = previousAmount;
                dirtyFlags |= 0x20000;
            } else if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0) {
                // Menu 1 asks for confirmation with the first choice preselected. Other menus
                // commit at once.
                if(menuIndex == 1) {
                    betDirection = 0;
                    mode = 11;
                } else {
                    confirmChoice();
                }
                dirtyFlags |= 0xf0000;
                return;
            }
            // Applies after every press that did not confirm, so amount stays within 0..limit even
            // after a decrement.
            amount = Math.max(0, amount);
            short limit;
            if(betDirection == 0)
                limit = costTable2[(cursorRow << 1) + 1];
            else
                limit = reelWeightsB[(cursorRow << 1) + 1];
            amount = Math.min(amount, limit);
        } else if(mode == 9) {
            if(GameCanvas.keyStates[5] < 0) {
                // baseValues holds pairs per row: [row*2] is the maximum and [row*2+1] is both the
                // step and the minimum.
                amount -= baseValues[(cursorRow << 1) + 1];
                dirtyFlags |= 0x20000;
            } else if(GameCanvas.keyStates[7] < 0) {
                amount += baseValues[(cursorRow << 1) + 1];
                dirtyFlags |= 0x20000;
            } else if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0) {
                confirmChoice();
                dirtyFlags |= 0xf0000;
                return;
            }
            if(cursorRow == 0) {
                short level = costTable[lastBonusSlot * 10 + 1];
                // Integer division runs left to right, and the result is floored to a multiple of
                // baseValues[1]. For example, 1000 * 5 / 3 = 1666, then / 50 * 50 = 1650. level
                // must be at least 1, and byteTableI[0] and baseValues[1] must be nonzero.
                int maxAmount = baseValues[0] * byteTableI[level - 1] / byteTableI[0] / baseValues[1] * baseValues[1];
                amount = Math.min(maxAmount, amount);
                amount = Math.max(baseValues[(cursorRow << 1) + 1], amount);
            } else {
                amount = Math.min(baseValues[cursorRow << 1], amount);
                amount = Math.max(baseValues[(cursorRow << 1) + 1], amount);
            }
        } else if(mode == 10) {
            // Slot records in costTable are 10 shorts long, unlike the recordSize stride of
            // flagTableEb.
            int slotBase = lastBonusSlot * 10;
            if(GameCanvas.keyStates[5] < 0) {
                betDirection = 0;
                dirtyFlags |= 0x20000;
            } else if(GameCanvas.keyStates[7] < 0) {
                betDirection = 1;
                dirtyFlags |= 0x20000;
            } else if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0) {
                if(betDirection == 0) {
                    GameCanvas.addScore(slotValue(slotBase));
                    initSlot(slotBase);
                    mode = -1;
                } else {
                    mode = 6;
                    cursorRow = 0;
                }
                dirtyFlags |= 0xF0000;
            }
        }
        // With betMode 0, the second choice is not allowed while the row's owned count is 0.
        if(mode >= 7 && betMode == 0 && reelWeightsB[(cursorRow << 1) + 1] == 0 && betDirection == 1)
            betDirection = 0;
        bonusEntity.setFontColor(0);
        // These dialog modes repaint their prompt box on every frame, even when nothing else
        // changed.
        if(dirtyFlags == 0 && (mode == 4 || mode == 1 || mode == 3 || mode == 11 || mode == 10 || mode == 2 || mode == 8))
            dirtyFlags |= 0x20000;
        graphics.setClip(0, 0, 240, 320);
        // 983040 is 0xF0000. The whole screen is cleared only when all four redraw bits are set.
        if((dirtyFlags & 0xf0000) == 983040) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(15725567);
            graphics.fillRect(0, 301, 240, 19);
        }
        if((dirtyFlags & 0x20000) != 0) {
            graphics.setColor(16777215);
            graphics.fillRect(4, 22, 240 - 48, 44);
            graphics.setColor(14605278);
            graphics.drawRect(4, 22, 240 - 48, 44);
        }
        if((dirtyFlags & 0x80000) != 0) {
            bonusEntity.setFontColor(0);
            bonusEntity.drawText(graphics, 30 + 80, 70, 240 + 65, 20);
            bonusEntity.drawString(graphics, dollarLabel(coins), 175, 240 + 65, 24);
        }
        int columnSet = menuIndex;
        // Selects the column layout. Menus 2 and 3 add 2 when showing the buying list in list
        // modes, or when not buying in the detail modes above 5. For example, menuIndex 3 with the
        // buying list uses set 5.
        if(betMode > 1 && (!buying ^ mode <= 5)) {
            columnSet += 2;
        }
        if((dirtyFlags & 0x10000) != 0) {
            graphics.setColor(187);
            graphics.fillRect(5, 6, 240 - 49, 15);
            graphics.setColor(14605278);
            graphics.drawRect(4, 5, 240 - 48, 16);
            if(columnSet <= 3 || columnSet == 5)
                bonusEntity.drawText(graphics, 178 + menuIndex, 100, 14, 3);
        }
        int menuOffset = menuIndex << 3;
        short visibleRows = costs[menuOffset + 1];
        if(mode <= 5)
            visibleRows = 7;
        if(menuIndex == 3)
            rowHeight = 23;
        else
            rowHeight = 26;
        // For example, with rowHeight 26 and 7 rows, the bottom is 73 + 26 + 182 = 281.
        int tableBottom = 73 + rowHeight + visibleRows * rowHeight;
        if((dirtyFlags & 0x40000) != 0) {
            graphics.setColor(14605278);
            graphics.drawLine(columnBounds[columnSet][0], 73 + rowHeight, columnBounds[columnSet][columnBounds[columnSet].length - 1], 73 + rowHeight);
            graphics.setColor(7829367);
            graphics.drawRect(columnBounds[columnSet][0], 73, columnBounds[columnSet][columnBounds[columnSet].length - 1] - columnBounds[columnSet][0], tableBottom - 73);
            // A negative sprite index draws nothing. Index 1 draws a framed animation frame, and
            // any other index draws a whole image.
            if(costs[menuOffset + 6] >= 0)
                if(costs[menuOffset + 6] == 1) {
                    graphics.setColor(15725567);
                    graphics.fillRect(204, 19, 25, 39);
                    graphics.setColor(3242445);
                    graphics.drawRect(203, 18, 26, 40);
                    sprites[costs[menuOffset + 6]].drawFrame(graphics, costs[menuOffset + 7], 0, 228 - 48 + 36, 96 - 49, 0, 0, 0);
                } else
                    sprites[costs[menuOffset + 6]].drawImage(graphics, 0, 203, 66, 0, 0, 0);
        }
        if(mode <= 5) {
            if((dirtyFlags & 0x20000) != 0) {
                graphics.setClip(4, 22, 240 - 48, 44);
                bonusEntity.setFontColor(1);
                if(mode == 4) {
                    bonusEntity.drawTextBox(graphics, 224, 8, 26, 20, 188, false);
                    drawButtons();
                } else if(mode == 1) {
                    short refund = flagTableEb[lastBonusSlot * recordSize + levelOffset];
                    bonusEntity.drawStringBox(graphics, getText(226) + dollarLabel(refund) + "?", 100, 48 - 22, 17, 188, false);
                    drawButtons();
                } else if(mode == 3) {
                    int price = accruedInterest(lastBonusSlot * recordSize);
                    bonusEntity.drawStringBox(graphics, getText(227) + dollarLabel(price) + "?", 100, 48 - 22, 17, 188, false);
                    drawButtons();
                } else if(mode == 2) {
                    drawStripesWithHighlight(71, 80 - 23, amount, false, 4);
                    bonusEntity.drawText(graphics, 10, 61, 103 - 44, 10);
                    bonusEntity.drawText(graphics, 12, 138, 103 - 44, 6);
                    int price = accruedInterest(lastBonusSlot * recordSize);
                    bonusEntity.drawStringBox(graphics, getText(109) + " " + dollarLabel(price), 100, 48 - 22, 17, 188, false);
                } else if(buying)
                    bonusEntity.drawTextBox(graphics, 221, 8, 26, 20, 188, false);
                else
                    bonusEntity.drawTextBox(graphics, costs[menuOffset + 2], 8, 26, 20, 188, false);
                bonusEntity.setFontColor(0);
            }
            graphics.setClip(0, 0, 240, 320);
            if(mode == 0)
                drawPriceBoxes(186 + 36, 187 + 36, betDirection, mode == 7, true, true);
            if((dirtyFlags & 0x40000) != 0) {
                // Each columnBounds row is laid out as [left x, header text, x, header text, x,
                // ...], so its length is 2 * columns + 1. Even indices are x boundaries and odd
                // indices are header text ids.
                int columns = (columnBounds[columnSet].length - 1) / 2;
                int stride = 10;
                short[] table = costTable;
                int flagIndex = 5;
                if(menuIndex == 3) {
                    stride = recordSize;
                    table = flagTableEb;
                    flagIndex = 0;
                }
                int row = 0;
                for(int slot = 0; slot < 7; slot++)
                    if(!(table[slot * stride + flagIndex] < 0 ^ buying) && (shortTableP[slot * 3 + 2] <= difficultyLevel || !buying)) {
                        if(row != cursorRow)
                            bonusEntity.setFontColor(0);
                        else {
                            graphics.setColor(4295133);
                            graphics.fillRect(columnBounds[columnSet][0] + 1, 73 + (row + 1) * rowHeight, columnBounds[columnSet][columns << 1] - columnBounds[columnSet][0] - 1, rowHeight);
                            // Drawing is the only place where a list row is mapped back to a slot.
                            // The mode handlers read lastBonusSlot on the next call, so it is only
                            // current after a frame in which 0x40000 was set. Every cursor move
                            // sets that bit.
                            lastBonusSlot = slot;
                            bonusEntity.setFontColor(1);
                        }
                        if(menuIndex == 3) {
                            int nameX = (columnBounds[columnSet][0] + columnBounds[columnSet][2]) / 2;
                            bonusEntity.drawText(graphics, slot + 228, nameX, 80 + (row + 1) * rowHeight - 1, 17);
                            int levelX = (columnBounds[columnSet][2] + columnBounds[columnSet][4]) / 2;
                            drawStripesWithHighlight(levelX - 16 - 12, 80 + (row + 1) * rowHeight + 4, flagTableEb[slot * recordSize + costOffset], false, 4);
                            int valueX = (columnBounds[columnSet][4] + columnBounds[columnSet][6]) / 2;
                            int value;
                            if(buying)
                                value = shortTableP[slot * 3 + 1] * (flagTableEb[slot * recordSize + costOffset] + 1);
                            else
                                if(flagTableEb[slot * recordSize + offsetRate] % 20 != 0)
                                    value = flagTableEb[slot * recordSize + offsetTotal];
                                else
                                    value = flagTableEb[slot * recordSize + levelOffset];
                            bonusEntity.drawString(graphics, dollarLabel(value), valueX, 80 + (row + 1) * rowHeight - 1, 17);
                        } else {
                            int slotBase = slot * 10;
                            int nameX = (columnBounds[columnSet][0] + columnBounds[columnSet][2]) / 2;
                            bonusEntity.drawText(graphics, slot + 191, nameX, 80 + (row + 1) * rowHeight, 17);
                            int gainX = (columnBounds[columnSet][2] + columnBounds[columnSet][4]) / 2;
                            int gain = costTable[slotBase + 6] - costTable[slotBase + 7];
                            bonusEntity.drawString(graphics, dollarLabel(gain), gainX, 80 + (row + 1) * rowHeight, 17);
                            int valueX = columnBounds[columnSet][6] - 2;
                            short value = costTable[slotBase + 9];
                            bonusEntity.drawString(graphics, dollarLabel(value), valueX, 80 + (row + 1) * rowHeight, 24);
                        }
                        row++;
                    }
                // The extra entry appears only in menu 3 outside the buying view.
                if(hasAvailable() && menuIndex == 3 && !buying) {
                    if(row != cursorRow)
                        bonusEntity.setFontColor(0);
                    else {
                        graphics.setColor(4295133);
                        graphics.fillRect(columnBounds[columnSet][0] + 1, 73 + (row + 1) * rowHeight, columnBounds[columnSet][columns << 1] - columnBounds[columnSet][0] - 1, rowHeight);
                        lastBonusSlot = -1;
                        bonusEntity.setFontColor(1);
                    }
                    int nameX = (columnBounds[columnSet][0] + columnBounds[columnSet][2]) / 2;
                    bonusEntity.drawText(graphics, 220, nameX, 80 + (row + 1) * rowHeight - 1, 17);
                }
                // When the extra entry is highlighted, its own prompt replaces the box drawn
                // earlier.
                if((dirtyFlags & 0x20000) != 0 && lastBonusSlot == -1) {
                    graphics.setClip(4, 22, 240 - 48, 44);
                    graphics.setColor(16777215);
                    graphics.fillRect(4, 22, 240 - 48, 44);
                    graphics.setColor(14605278);
                    graphics.drawRect(4, 22, 240 - 48, 44);
                    bonusEntity.setFontColor(1);
                    bonusEntity.drawTextBox(graphics, 189, 6, 25, 20, 188, false);
                    graphics.setClip(0, 0, 240, 320);
                }
                bonusEntity.setFontColor(0);
                graphics.setColor(14605278);
                for(int column = 0; column < columns; column++) {
                    if(column != columns - 1)
                        graphics.drawLine(columnBounds[columnSet][column * 2 + 2], 74, columnBounds[columnSet][column * 2 + 2], tableBottom - 1);
                    int headerX = (columnBounds[columnSet][column * 2] + columnBounds[columnSet][column * 2 + 2]) / 2;
                    bonusEntity.drawText(graphics, columnBounds[columnSet][column * 2 + 1], headerX + 1, 80, 17);
                }
            }
        } else {
            graphics.setClip(0, 0, 240, 320);
            if((dirtyFlags & 0x10000) != 0)
                if(betMode == 2)
                    bonusEntity.drawText(graphics, 191 + lastBonusSlot, 100, 14, 3);
            if((dirtyFlags & 0x20000) != 0) {
                bonusEntity.setFontColor(1);
                graphics.setClip(4, 22, 240 - 48, 44);
                // The detail prompt shows for 2.5 s after entry unless a cursor move zeroed
                // messageStart.
                if(mode == 6 && currentTime - messageStart < 2500L && message == "")
                    bonusEntity.drawTextBox(graphics, costs[menuOffset + 3], 8, 26, 20, 188, false);
                else if(mode == 8) {
                    bonusEntity.drawTextBox(graphics, 131, 8, 26, 20, 188, false);
                } else if(mode == 9) {
                    bonusEntity.drawTextBox(graphics, 190, 8, 26, 20, 188, false);
                } else if(mode == 11) {
                    int price = costTable2[cursorRow << 1] * amount;
                    price *= 100;
                    bonusEntity.drawStringBox(graphics, getText(149) + dollarLabel(price) + "?", 100, 48 - 22, 17, 188, false);
                    drawButtons();
                } else if(costs[menuOffset + 5] >= 0 && mode != 10)
                    bonusEntity.drawTextBox(graphics, costs[menuOffset + 5] + cursorRow, 8, 26, 20, 188, false);
                if(mode == 8 || mode == 9) {
                    int shownAmount = amount;
                    int strID = -1;
                    if(mode == 9 && cursorRow == 3) {
                        shownAmount = 0;
                        // Row 3 shows a text instead of a number. amount is 1-based, so 1 selects
                        // text 212.
                        strID = 212 + amount - 1;
                    }
                    if(mode == 9 && cursorRow == 1) {
                        drawStripes(62, 80 - 23, shownAmount, false);
                        bonusEntity.drawText(graphics, 10, 52, 103 - 44, 10);
                        bonusEntity.drawText(graphics, 12, 147, 103 - 44, 6);
                    } else {
                        graphics.setColor(highlightColor());
                        graphics.fillRect(60, 53, 81, 12);
                        bonusEntity.drawText(graphics, 10, 56, 103 - 44, 10);
                        bonusEntity.drawText(graphics, 12, 144, 103 - 44, 6);
                        bonusEntity.setFontColor(1);
                        if(strID != -1)
                            bonusEntity.drawString(graphics, getText(strID), 100, 103 - 44, 3);
                        else
                            bonusEntity.drawString(graphics, "" + shownAmount, 100, 103 - 44, 3);
                    }
                } else if(mode == 10) {
                    if(betMode == 2)
                        bonusEntity.drawStringBox(graphics, getText(199) + dollarLabel(slotValue(lastBonusSlot * 10)) + "?", 8, 26, 20, 188, false);
                    drawButtons();
                }
                bonusEntity.setFontColor(0);
            }
            if(mode >= 7 && betMode == 0)
                if(reelWeightsB[(cursorRow << 1) + 1] == 0)
                    drawPriceBoxes(111, 112, betDirection, mode == 7, true, false);
                else
                    drawPriceBoxes(111, 112, betDirection, mode == 7, true, true);
            graphics.setClip(0, 0, 240, 320);
            int columns = (columnBounds[columnSet].length - 1) / 2;
            if((dirtyFlags & 0x40000) != 0) {
                graphics.setColor(14605278);
                bonusEntity.setFontColor(0);
                for(int column = 0; column < columns; column++) {
                    if(column != columns - 1)
                        graphics.drawLine(columnBounds[columnSet][column * 2 + 2], 74, columnBounds[columnSet][column * 2 + 2], tableBottom - 1);
                    int headerX = (columnBounds[columnSet][column * 2] + columnBounds[columnSet][column * 2 + 2]) / 2;
                    bonusEntity.drawText(graphics, columnBounds[columnSet][column * 2 + 1], headerX + 1, 80, 17);
                }
            }
            // Detail rows follow the menu's fixed row count, not rowCount.
            for (int row = 0; row < costs[menuOffset + 1]; row++) {
                if(row == cursorRow) {
                    if(mode <= 6) {
                        graphics.setColor(highlightColor());
                        graphics.fillRect(columnBounds[columnSet][0] + 1, 73 + (row + 1) * rowHeight, columnBounds[columnSet][columns << 1] - columnBounds[columnSet][0] - 1, rowHeight);
                    }
                    bonusEntity.setFontColor(1);
                } else
                    bonusEntity.setFontColor(0);
                int labelX = columnBounds[columnSet][0] + 2;
                if(betMode == 0) {
                    barDark.setFrame(8 + row);
                    barDark.y = 80 + ((row + 1) * rowHeight + 8 - 1);
                    barDark.x = labelX + 15 + 4;
                    barDark.paint(graphics);
                    // Bars are repainted for every row each frame. The other columns are redrawn
                    // only for the cursor row or on a full table redraw.
                    if(row != cursorRow && (dirtyFlags & 0x40000) == 0)
                        continue;
                } else if(row == cursorRow || (dirtyFlags & 0x40000) != 0)
                    bonusEntity.drawText(graphics, costs[menuOffset + 4] + row, labelX, 80 + (row + 1) * rowHeight, 20);
                if(betMode == 0) {
                    int priceX = columnBounds[columnSet][4] - 2;
                    bonusEntity.drawString(graphics, dollarLabel(costTable2[row << 1]), priceX, 80 + (row + 1) * rowHeight, 24);
                    int stockX = (columnBounds[columnSet][4] + columnBounds[columnSet][6]) / 2;
                    bonusEntity.drawString(graphics, "" + costTable2[(row << 1) + 1], stockX, 80 + (row + 1) * rowHeight, 17);
                    int ownedX = (columnBounds[columnSet][6] + columnBounds[columnSet][8]) / 2;
                    bonusEntity.drawString(graphics, "" + reelWeightsB[(row << 1) + 1], ownedX, 80 + (row + 1) * rowHeight, 17);
                    int sellX = columnBounds[columnSet][10] - 2;
                    // The sell column uses colour 3 when above the buy price and colour 2 when
                    // below. It shows "--" when none are owned.
                    if(reelWeightsB[(row << 1) + 1] > 0) {
                        if(reelWeightsB[row << 1] > costTable2[row << 1])
                            bonusEntity.setFontColor(3);
                        else if(reelWeightsB[row << 1] < costTable2[row << 1])
                            bonusEntity.setFontColor(2);
                        bonusEntity.drawString(graphics, dollarLabel(reelWeightsB[row << 1]), sellX, 80 + (row + 1) * rowHeight, 24);
                    } else {
                        bonusEntity.drawString(graphics, "--", sellX, 80 + (row + 1) * rowHeight, 24);
                    }
                } else if(betMode == 1) {
                    if(row == cursorRow || (dirtyFlags & 0x40000) != 0) {
                        int priceX = columnBounds[columnSet][4] - 2;
                        bonusEntity.drawString(graphics, dollarLabel(costTable2[row << 1] * 100), priceX, 80 + (row + 1) * rowHeight, 24);
                    }
                    int iconX = columnBounds[columnSet][4] + 30;
                    int iconY = 73 + (row + 1) * rowHeight + 6 + 1;
                    switch(row) {
                        case 0:
                            drawCounter(iconX - 8 + 8, iconY + 1 + 5, iconX + 4 + 15 + 8, iconY + 1);
                            break;
                        case 2:
                            drawCell(iconX, iconY + 19, iconX + 44, iconY + 2, 2);
                            break;
                        case 3:
                            drawCell(iconX, iconY + 7 + 14, iconX + 44, iconY + 2, 3);
                            break;
                        case 4:
                            drawCell(iconX - 1, iconY + 18, iconX + 44, iconY + 2, 5);
                            break;
                        case 1:
                            drawStripes(iconX - 20 + 5 - 2 - 2, iconY + 6, difficulty2, false);
                            break;
                        default:
                            break;
                    }
                } else {
                    if(row != cursorRow && (dirtyFlags & 0x40000) == 0)
                        continue;
                    int valueX = (columnBounds[columnSet][2] + columnBounds[columnSet][4]) / 2;
                    int valueY = 73 + (row + 1) * rowHeight + 5;
                    short level = costTable[lastBonusSlot * 10 + 1];
                    // Same cap as in mode 9. It decides which limit marker is drawn next to row 0.
                    int maxAmount = baseValues[0] * byteTableI[level - 1] / byteTableI[0] / baseValues[1] * baseValues[1];
                    // Outside mode 9, drawing reloads amount from the stored field of the
                    // highlighted row. That is why mode 9 starts from the stored value, and why
                    // leaving mode 9 with the back key discards the edit.
                    if(row == cursorRow && mode != 9)
                        amount = costTable[lastBonusSlot * 10 + row];
                    switch(row) {
                        case 1:
                            drawStripes(valueX - 22 - 15, valueY + 1 + 6, level, false);
                            break;
                        case 2:
                            bonusEntity.drawString(graphics, "" + costTable[lastBonusSlot * 10 + 2], valueX, valueY, 17);
                            break;
                        case 3:
                            bonusEntity.drawText(graphics, 212 + costTable[lastBonusSlot * 10 + 3] - 1, valueX, valueY, 17);
                            break;
                        case 0:
                            bonusEntity.drawString(graphics, "" + costTable[lastBonusSlot * 10], valueX, valueY, 17);
                            if(costTable[lastBonusSlot * 10] >= maxAmount) {
                                bonusEntity.setFontColor(3);
                                bonusEntity.drawText(graphics, 133, columnBounds[columnSet][columns << 1] - 1, valueY, 24);
                            } else if(costTable[lastBonusSlot * 10] <= baseValues[1]) {
                                bonusEntity.setFontColor(3);
                                bonusEntity.drawText(graphics, 132, columnBounds[columnSet][2] + 1, valueY, 20);
                            }
                            break;
                        case 4:
                            bonusEntity.drawString(graphics, dollarLabel(slotValue(lastBonusSlot * 10)), valueX, valueY, 17);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        bonusEntity.setFontColor(1);
        drawSoftKeys(113, -1, 46);
        drawMessage();
        // Clears only the four redraw bits, 0x10000 title, 0x20000 prompt box, 0x40000 table and
        // 0x80000 footer, once they are drawn. Any other bits are left as they are.
        dirtyFlags &= 0xFFF0FFFF;
        // back key
        if(GameCanvas.keyStates[13] < 0) {
            dirtyFlags |= 0xF0000;
            if(mode < 5) {
                mode = -1;
            } else if(mode == 5 && buying) {
                mode = -1;
                buying = false;
            } else if(mode == 9) {
                mode = 6;
            } else if(betMode <= 1 || itemCount <= 1 || mode != 6) {
                if(mode > 6) {
                    mode = 6;
                } else {
                    dirtyFlags = 0xff;
                    drawSkyGradient(232, 248);
                    bonusEntity.drawText(graphics, 96 - 240 + 240, 120, 240, 3);
                    pendingExit = true;
                }
            } else {
                // Returns to the list with the cursor on the slot that was being viewed.
                mode = 5;
                if(betMode == 2 || betMode == 3) {
                    int stride = 10;
                    short[] table = costTable;
                    int flagIndex = 5;
                    if(menuIndex == 3) {
                        stride = recordSize;
                        table = flagTableEb;
                        flagIndex = 0;
                    }
                    int row = 0;
                    for(int slot = 0; slot < 7; slot++)
                        if(!(table[slot * stride + flagIndex] < 0 ^ buying) && (shortTableP[slot * 3 + 2] <= difficultyLevel || !buying)) {
                            if(slot == lastBonusSlot) {
                                cursorRow = row;
                                return;
                            }
                            row++;
                        }
                }
            }
        }
    }

}
