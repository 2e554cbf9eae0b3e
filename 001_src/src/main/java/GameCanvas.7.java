import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All fields are static, so there is only one game state per process, and every method here reads
 * and writes it directly.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int percent = 100;
    private static byte[] slotRefill;
    static short[] shortValues;
    private static int menuChoice;
    static boolean playerVisible = true;
    private static boolean resultSoundPlayed;
    static Graphics gfx = null;
    private static byte[] keyStates;
    static long frameCount = 0L;
    private static long playTime = 0L;
    static short[][] shortTables;
    static byte[][] scriptData;
    static byte[][] byteTables;
    static SpriteSheet[] sprites;
    static int transition;
    static int controlMode;
    static int extraCounter;
    static boolean optionEnabled;
    static int offsetX;
    static int offsetY;
    public static boolean restarted;
    private static boolean cutsceneLock;
    static Actor player;
    static Actor target;
    static byte stageIndex;
    static byte nextStageIndex;
    static byte statusByte;
    static byte phaseByte;
    static final int[] ammo;
    static int selectedLevel;
    static int shopType;
    static int shopItem;
    static int money;
    static boolean eventFlag;
    static boolean playerActive;
    private static boolean confirmDialog;
    private static boolean shopDialog;
    private static byte messageState;
    static final int[] intTable;
    private static int messageCounter;
    private static int messageOffset;
    private static SpriteSheet numberFont;
    static SpriteSheet font;
    public static int redrawFlags;
    public static boolean overlayDisabled;
    static short[] stageShorts;
    private static short[] itemPrices;
    static final short[] shopData;
    private static boolean upgradeBought;
    private static boolean shopOpen;
    private static short[][] scripts;
    private static short[][] cutscenes;
    static int scriptIndex;
    private static int scriptPos;
    private static int scriptOp;
    private static int areaX;
    private static int areaY;
    private static int areaW;
    private static int areaH;
    private static int markerX;
    private static int markerY;
    private static int markerW;
    private static int markerH;
    static boolean waitingScript;
    static boolean missionMode;
    static boolean tickerMode;
    private static int routeIndex;
    private static byte routeStep;
    private static byte routeMark;
    static final byte[] routeProgress;
    static final Actor[] routeActors;
    private static int resultTimer;
    private static int choiceIndex;
    private static String choiceText;
    private static Actor scriptActor;
    private static int scriptWait;
    static String message;
    private static String lastMessage;
    private static int messageLine;
    private static String pendingMessage;
    private static String promptTitle;
    private static String promptYes;
    private static String promptNo;
    private static int promptTarget;
    private static boolean promptChoice;
    private static int reward;
    static int cameraState;
    static int cameraTarget;
    static final Actor[] actorLists;
    private static int cutsceneX;
    private static int cutsceneY;
    private static int cutsceneDx;
    private static int cutsceneDy;
    private static byte cutsceneState;
    private static int cutsceneIndex;
    private static int cutscenePos;
    private static int cutsceneTimer;
    static Actor cutsceneActor;

    // Tests whether the goal of the current script step is met and moves the script on if so.
    private static boolean checkObjective() {
        if (scriptIndex >= 0) {
            if (reward == 0) {
                int met;
                evaluate: {
                    // Each case sets met to 1 when its goal holds. break check falls through to
                    // met = 0.
                    check: switch (scriptOp) {
                        case 1:
                        case 3:
                        case 4:
                        case 16:
                        case 32:
                            met = isUsable() && scriptActor == null ? 1 : 0;
                            break evaluate;
                        case 2:
                            if (isUsable()) {
                                for (Actor actor = actorLists[2]; actor != null; actor = actor.next) {
                                    // Unmet while any actor in list 2 still has flag 0x800.
                                    if ((actor.flags & 0x800) != 0) {
                                        break check;
                                    }
                                }
                                met = 1;
                                break evaluate;
                            }
                            break;
                        case 8:
                            // Area sizes are in pixels while positions are in 8-bit fixed point,
                            // so width and height are shifted to match: areaW 16 becomes 4096.
                            met = isUsable() && player.intersects(areaX, areaY, areaX + (areaW << 8), areaY + (areaH << 8)) ? 1 : 0;
                            break evaluate;
                        case 24:
                            if (isUsable()) {
                                Actor actor = actorLists[0];
                                while (true) {
                                    if (actor == null) {
                                        met = 1;
                                        break evaluate;
                                    }
                                    // Unmet while list 0 holds an actor with attrs[0] equal to 2
                                    // and flag 0x800. Without isUsable() it stays unmet.
                                    if (actor.attrs[0] == 2 && (actor.flags & 0x800) != 0) {
                                        break;
                                    }
                                    actor = actor.next;
                                }
                            }
                            break;
                        case 48:
                            // Met when scriptActor's position reaches the length of its data and
                            // isUsable() holds. The pending choice is cleared then.
                            if (scriptActor.attrs[16] >= scriptData[scriptActor.attrs[2]].length && isUsable()) {
                                choiceIndex = -1;
                                choiceText = "";
                                met = 1;
                                break evaluate;
                            }
                            met = 0;
                            break evaluate;
                        case 88:
                            if (player.intersects(areaX, areaY, areaX + (areaW << 8), areaY + (areaH << 8))) {
                                // Route records are length-prefixed: the byte at routeStep holds
                                // the record's length, so adding it plus one lands on the next
                                // record. A record of length 2 at step 0 moves routeStep to 3.
                                routeStep += scriptData[routeIndex][routeStep] + 1;
                                int slot;
                                // The scan has no upper bound, so the player must already be in
                                // routeActors before a route step is checked.
                                for (slot = 0; routeActors[slot] != player; slot++) {}
                                routeProgress[slot] = routeStep;
                                if (routeStep >= scriptData[routeIndex].length) {
                                    met = 1;
                                    break evaluate;
                                }
                                clearMarker();
                                showMessage(getText(104), 1, true);
                                markerX = areaX;
                                markerY = areaY;
                                markerW = areaW;
                                markerH = areaH;
                                setTrackStart();
                            }
                            met = 0;
                            break evaluate;
                        case 112:
                            {
                                if ((player.flags & 0x100) == 0) {
                                    player.setAnimation(0);
                                }
                                player.stopMoving();
                                // Cutscenes hold the player still. With controlMode negative, bit
                                // 8 is forced on and 0x10 off.
                                if (controlMode < 0) {
                                    player.flags &= ~0x18;
                                    player.flags |= 8;
                                }
                                short[] steps = cutscenes[cutsceneIndex];
                                boolean finished;
                                if (keyStates[14] < 0) {
                                    cutsceneState = 0;
                                    // Skipping centres the camera on the player in 8-bit fixed
                                    // point. 30720 is 120 × 256, half the 240-pixel width, and
                                    // 34432 is 134.5 × 256, half the 269-pixel play field.
                                    cutsceneX = (cutsceneActor = player).getCenterX() - 30720;
                                    cutsceneY = cutsceneActor.getCenterY() - 34432;
                                    cutsceneDx = 0;
                                    cutsceneDy = 0;
                                    moveCamera(cutsceneX, cutsceneY);
                                    cutscenePos = steps.length;
                                    finished = true;
                                } else if (cutscenePos >= steps.length) {
                                    cutsceneState = 0;
                                    cutsceneActor = player;
                                    finished = true;
                                } else if (cutsceneState == 2) {
                                    finished = false;
                                } else {
                                    switch (steps[cutscenePos + 1]) {
                                        case 0:
                                        case 1:
                                        case 2:
                                            moveCamera(cutsceneX, cutsceneY);
                                            cutsceneState = 3;
                                            finished = runScript();
                                            break;
                                        case 6:
                                            if (cutsceneActor == null) {
                                                finished = true;
                                                break;
                                            }
                                            followCamera();
                                            // A parameter of zero or less waits for the followed
                                            // actor's attrs[2] to become -1 instead of running a
                                            // timer.
                                            if (steps[cutscenePos + 2] <= 0) {
                                                if (cutsceneActor.attrs[2] != -1) {
                                                    finished = false;
                                                    break;
                                                }
                                                finished = runScript();
                                                break;
                                            }
                                            // Timers run down by 70 per frame, the same step used
                                            // for resultTimer.
                                            if ((cutsceneTimer -= 70) > 0) {
                                                finished = false;
                                                break;
                                            }
                                            finished = runScript();
                                            break;
                                        case 7:
                                            if ((cutsceneTimer -= 70) > 0) {
                                                finished = false;
                                                break;
                                            }
                                            finished = runScript();
                                            break;
                                        case 8:
                                            // Shrinks the visible area towards the centre of the play field.
                                            if (++cutsceneTimer * 3 < 80) {
                                                // The iris closes over about 27 frames. At
                                                // cutsceneTimer 10 the window is 150 × 160, centred
                                                // in the 240 × 256 field that starts at row 32.
                                                int width = 240 - 240 * cutsceneTimer * 3 / 80;
                                                int height = 256 - 256 * cutsceneTimer * 3 / 80;
                                                int left = 0 + (240 - width) / 2;
                                                int top = 32 + (256 - height) / 2;
                                                gfx.setClip(0, 32, 240, 256);
                                                gfx.setColor(0);
                                                gfx.fillRect(0, 32, 240, 256);
                                                gfx.setClip(left, top, width, height);
                                                finished = false;
                                                break;
                                            }
                                            finished = runScript();
                                            break;
                                        // Op 9 never ends by itself; only the skip key ends it.
                                        case 9:
                                            finished = false;
                                            break;
                                        default:
                                            finished = runScript();
                                            break;
                                    }
                                }
                                // Ending the cutscene releases the wait and the lock, and forces a
                                // full redraw.
                                if (finished) {
                                    waitingScript = false;
                                    cutsceneLock = false;
                                    redrawFlags = 255;
                                    met = 1;
                                    break evaluate;
                                }
                                met = 0;
                                break evaluate;
                            }
                        case 168:
                            for (Actor actor = actorLists[2]; actor != null; actor = actor.next) {
                                // Unmet while list 2 holds an actor with 0x800 set and 0x1000
                                // clear.
                                if ((actor.flags & 0x800) != 0 && (actor.flags & 0x1000) == 0) {
                                    break check;
                                }
                            }
                            met = 1;
                            break evaluate;
                        default:
                            break;
                    }
                    met = 0;
                }
                if (met != 0) {
                    if (scriptOp == 8) {
                        showMessage(getText(104), 1, true);
                    }
                    advanceScript();
                }
            }
            // Returns true while a script is waiting, even when a pending reward skipped the
            // check.
            if (waitingScript) {
                return true;
            }
        }
        return false;
    }

    // Slots whose low 16 bits ran out give up one unit of the upper part and get their refill amount.
    public static void refillAmmo() {
        for (int slot = 1; slot < 6; slot++) {
            int value;
            if (((value = ammo[slot]) & 0xffff) == 0 && (value & ~0xffff) != 0) {
                int reduced;
                int upper;
                // Takes one unit from the upper part and replaces the empty low part with the
                // slot's refill. 0x00030000 with a refill of 12 becomes 0x0002000C.
                int refilled = (upper = (reduced = value - 65536) & ~0xffff) + slotRefill[slot];
                ammo[slot] = refilled;
            }
        }
    }

    private static boolean cycleWeapon(int step) {
        if ((player.flags & 8) == 8) {
            player.flags &= ~8;
        }
        byte previous = player.attrs[3];
        do {
            player.attrs[3] += step;
            player.attrs[3] %= 6;
        } while (player.attrs[3] != 0 && ammo[player.attrs[3]] <= 0 && previous != player.attrs[3]);
        redrawFlags |= 4;
        if (player.attrs[3] == previous) {
            player.attrs[3] = 0;
        }
        // Choosing slot 5 also snaps the target to the player, and the true result reports that.
        if (player.attrs[3] == 5) {
            snapTargetToPlayer();
            return true;
        }
        return false;
    }

    /**
     * Draws whichever overlay is active, in order: mission countdown, message, yes/no prompt,
     * result keys, confirm dialog, shop. A true result means a panel took the frame; ticker text
     * and result key handling return false.
     */
    private static boolean drawOverlay() {
        if (overlayDisabled) {
            return false;
        }
        if (missionMode && reward == 0 && resultTimer > 0) {
            if (resultTimer < 4000) {
                // Mission countdown: shows digit resultTimer / 1000 (3 down to 0), dropping 70 per
                // frame. Key 13 leaves through state 9.
                sprites[23].drawFrame(gfx, resultTimer / 1000, 120, 160, 0, 0, 0);
                resultTimer -= 70;
                if (keyStates[13] < 0) {
                    setState(9);
                }
                return true;
            }
            resultTimer -= 70;
        }
        gfx.setClip(0, 0, 240, 320);
        // message is compared by reference with the "" literal, so clearing it must assign that
        // literal. An empty string built at runtime would still count as a message.
        if (message != "" && reward == 0) {
            if (tickerMode) {
                messageOffset = 0;
                if (messageCounter < 20) {
                    // Slide-in: the offset drops by 3 per frame from 60, so the text rises into
                    // view over 20 frames.
                    messageOffset = 60 - 3 * messageCounter;
                } else if (messageCounter > 100) {
                    // After frame 100, a peek that finds another page shows it and restarts from
                    // frame 20. Only when no page is left does the text slide out, and at frame
                    // 120 it is cleared.
                    if (advanceMessage(false, true)) {
                        messageOffset = (messageCounter - 100) * 3;
                    } else {
                        messageCounter = 20;
                    }
                }
                if (messageCounter > 120) {
                    message = "";
                    messageLine = 0;
                    messageCounter = 0;
                }
                gfx.setClip(0, 0, 240, 287);
                font.drawTextBlock(gfx, message, 2, 282 + messageOffset, 36, 236, messageLine, messageLine + 4, true);
                // The ticker does not hold the script back; the script advances as soon as the
                // text first appears.
                if (messageCounter == 0) {
                    advanceScript();
                }
                messageCounter++;
                return false;
            }
            if (transition > 1) {
                // A negative key state means pressed, and writing 0 consumes it. Before the panel
                // is fully open (transition 8 or less), a press only jumps the animation to its
                // end.
                if (keyStates[6] < 0) {
                    keyStates[6] = 0;
                    if (transition > 8) {
                        if (advanceMessage(false, false)) {
                            return true;
                        }
                    } else {
                        transition = 8;
                    }
                }
                if (keyStates[14] < 0) {
                    if (transition > 8) {
                        // Skips every remaining page and any directly following messages of the
                        // same kind.
                        while (!advanceMessage(true, false)) {}
                        return true;
                    }
                    transition = 8;
                }
                gfx.setClip(0, 0, 240, 320);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 36);
                gfx.fillRect(0, 281, 240, 39);
                if (scriptIndex >= 0) {
                    font.setPaletteSheet(1);
                    font.setPalette(gfx, 263 + scriptIndex, 2, 3, 20);
                }
                drawSoftKeys(-1, 43, 44);
                gfx.setClip(0, 18, 240, 269);
                if (transition < 8) {
                    int half;
                    if (transition < 4) {
                        half = 2;
                    } else {
                        // Opening animation: below 4 the panel is a thin line pair. From 4 to 8
                        // its half-height grows by 10 per step, e.g. transition 6 gives 20,
                        // reaching the full 40 (rows 120 to 200) at 8.
                        half = 40 * (transition - 4) / 4;
                    }
                    gfx.setColor(0);
                    gfx.fillRect(0, 160 - half - 1, 240, half * 2 + 3);
                    gfx.setColor(16711904);
                    gfx.drawLine(0, 160 - half, 240, 160 - half);
                    gfx.setColor(11796732);
                    gfx.drawLine(0, half + 160, 240, half + 160);
                } else {
                    gfx.setColor(0);
                    gfx.fillRect(0, 119, 240, 83);
                    gfx.setColor(16711904);
                    gfx.drawLine(0, 120, 240, 120);
                    gfx.setColor(11796732);
                    gfx.drawLine(0, 200, 240, 200);
                    if (messageCounter >= 0) {
                        int column = 0;
                        int row = 0;
                        gfx.setClip(0, 0, 240, 320);
                        // While a message box is shown, messageCounter holds the speaker index. It
                        // picks the name text, and below 8 it also picks a portrait with a
                        // narrower text column. Index 20 skips the name frame.
                        String speakerName = getText(242 + messageCounter);
                        if (messageCounter != 20) {
                            gfx.setColor(16711904);
                            gfx.fillRect(3, 117, 120, 15);
                            gfx.setColor(0);
                            gfx.fillRect(4, 118, 118, 13);
                        }
                        int textWidth;
                        int textX;
                        if (messageCounter < 8) {
                            textWidth = 192;
                            textX = 46;
                            gfx.setColor(255);
                            gfx.fillRect(1, 134, 42, 50);
                            sprites[3 + messageCounter].drawFrame(gfx, 0, 2, 183, 0, 0, 0);
                        } else {
                            textWidth = 236;
                            textX = 2;
                        }
                        font.drawTextBlock(gfx, message, textX, 135, 20, textWidth, messageLine, messageLine + 4, false);
                        font.drawText(gfx, speakerName, 63, 124, 3);
                    }
                }
                return true;
            }
        }
        if (promptTitle != "" && transition > 1) {
            if (keyStates[3] < 0 || keyStates[9] < 0) {
                // Either key flips the choice. The chosen option is drawn with palette sheet 0 and
                // the other with sheet 1.
                promptChoice = !promptChoice;
            }
            if (keyStates[14] < 0) {
                promptTitle = "";
                promptYes = "";
                promptNo = "";
                if (transition > 8) {
                    if (!promptChoice) {
                        advanceScript();
                        return true;
                    }
                    // When promptChoice is true, the script jumps to promptTarget from its start
                    // instead of moving on.
                    scriptIndex = promptTarget;
                    scriptPos = 0;
                    advanceScript();
                    messageState = 0;
                } else {
                    transition = 8;
                }
            }
            gfx.setClip(0, 0, 240, 320);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, 36);
            gfx.fillRect(0, 281, 240, 39);
            font.setPalette(gfx, 263 + scriptIndex, 2, 3, 20);
            drawSoftKeys(-1, -1, 46);
            gfx.setClip(0, 18, 240, 269);
            if (transition < 8) {
                int half;
                if (transition < 4) {
                    half = 2;
                } else {
                    half = 40 * (transition - 4) / 4;
                }
                gfx.setColor(0);
                gfx.fillRect(0, 160 - half - 1, 240, half * 2 + 3);
                gfx.setColor(16711904);
                gfx.drawLine(0, 160 - half, 240, 160 - half);
                gfx.setColor(11796732);
                gfx.drawLine(0, half + 160, 240, half + 160);
            } else {
                gfx.setColor(0);
                gfx.fillRect(0, 119, 240, 83);
                gfx.setColor(16711904);
                gfx.drawLine(0, 120, 240, 120);
                gfx.setColor(11796732);
                gfx.drawLine(0, 200, 240, 200);
                font.setPaletteSheet(1);
                font.drawWrapped(gfx, promptTitle, 2, 21, 20, 236, false);
                if (promptChoice) {
                    font.setPaletteSheet(0);
                } else {
                    font.setPaletteSheet(1);
                }
                font.drawWrapped(gfx, promptYes, 2, 176, 36, 236, false);
                if (!promptChoice) {
                    font.setPaletteSheet(0);
                } else {
                    font.setPaletteSheet(1);
                }
                font.drawWrapped(gfx, promptNo, 2, 192, 36, 236, false);
                font.setPaletteSheet(1);
                if (messageCounter >= 0) {
                    gfx.setClip(0, 0, 240, 320);
                    gfx.setColor(255);
                    gfx.fillRect(1, -34, 42, 50);
                    sprites[3 + messageCounter].drawFrame(gfx, 0, 2, 15, 0, 0, 0);
                }
            }
            return true;
        }
        if (reward != 0) {
            // 5000 marks a result that has not started counting. drawResult clears its sound flag
            // while the timer holds that value.
            if (resultTimer != 5000) {
                resultTimer -= 70;
                if (keyStates[14] < 0) {
                    if (reward > 0 && transition < 50) {
                        transition = 50;
                    } else {
                        // Setting resultTimer to -1 and transition to 81 meets drawResult's exit
                        // test (resultTimer <= 0 and transition above 80) at once, so the rest of
                        // the countdown is skipped.
                        resultTimer = -1;
                        transition = 81;
                    }
                    keyStates[14] = 0;
                }
            }
            return false;
        }
        if (confirmDialog) {
            drawSkyGradient(132, 214);
            font.setPaletteSheet(1);
            if (selectedLevel != -1) {
                font.setPalette(gfx, 69 + stageIndex, 120, 137, 17);
            } else {
                font.setPalette(gfx, 71, 120, 137, 17);
            }
            // menuChoice 0 draws texts 100 and 99, and menuChoice 1 draws 98 and 101, so each
            // option row swaps between its two text variants.
            font.setPalette(gfx, 100 - (menuChoice << 1), 120, 183, 3);
            font.setPalette(gfx, 99 + (menuChoice << 1), 120, 201, 3);
            gfx.setClip(0, 0, 240, 320);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, 36);
            gfx.fillRect(0, 281, 240, 39);
            drawSoftKeys(42, -1, 46);
            if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                    if (keyStates[13] < 0) {
                        keyStates[13] = 0;
                        confirmDialog = false;
                        resumeGame();
                    }
                } else {
                    keyStates[6] = 0;
                    confirmDialog = false;
                    // Choice 0 starts the stage. With no selected level it enters mission mode and
                    // goes to state 6 for the same stage.
                    if (menuChoice == 0) {
                        startStage();
                        if (selectedLevel != -1) {
                            player.trigger(9, null);
                        } else {
                            missionMode = true;
                            nextStageIndex = stageIndex;
                            setState(6);
                        }
                    } else {
                        resumeGame();
                    }
                }
            } else {
                menuChoice ^= 1;
                keyStates[9] = 0;
                keyStates[3] = 0;
            }
            if (transition > 1) {
                return true;
            }
            return false;
        }
        if (shopDialog) {
            int handled;
            // The dialog applies only to an item whose entry 5 is still -1 (unsold) or an upgrade
            // not yet bought; otherwise it closes the shop. shopData holds 10 shorts per item and
            // itemPrices 5.
            if (shopType == 2 && shopData[shopItem * 10 + 5] == -1 || shopType == 3 && !upgradeBought) {
                drawSkyGradient(113, 263);
                font.setPaletteSheet(1);
                int price;
                int confirmText;
                if (shopType == 2) {
                    // Prices are stored in hundreds: a stored 12 costs 1200.
                    price = itemPrices[shopItem * 5] * 100;
                    drawStripes(110, 169, shopData[shopItem * 10 + 1], false);
                    confirmText = 198;
                    font.setPalette(gfx, 191 + shopItem, 120, 151, 17);
                    font.drawText(gfx, dollarLabel(price), 100, 164, 24);
                } else {
                    price = 25000;
                    confirmText = 215;
                    font.setPalette(gfx, 216 + shopItem, 120, 151, 17);
                    font.drawText(gfx, dollarLabel(25000), 115, 163, 17);
                }
                if (money < price) {
                    font.setPalette(gfx, 170, 120, 121, 17);
                    font.setPalette(gfx, 63, 120, 225, 17);
                    if (keyStates[6] < 0 || keyStates[14] < 0 || keyStates[1] < 0) {
                        shopDialog = false;
                    }
                } else {
                    font.setPalette(gfx, confirmText, 120, 121, 17);
                    font.setPalette(gfx, 100 - (menuChoice << 1), 120, 185, 3);
                    font.setPalette(gfx, 99 + (menuChoice << 1), 120, 208, 3);
                    if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                        if (keyStates[6] < 0 || keyStates[14] < 0) {
                            if (menuChoice == 0) {
                                addMoney(-price);
                                if (shopType == 2) {
                                    // The stamp is masked to 0..255, so a bought item never
                                    // matches the -1 that marks it unsold and opens this dialog.
                                    shopData[shopItem * 10 + 5] = (short) (playTime / 1000L & 0xffL);
                                } else {
                                    upgradeBought = true;
                                }
                            } else {
                                shopDialog = false;
                            }
                        }
                    } else {
                        menuChoice ^= 1;
                    }
                }
                // After a purchase the dialog flag stays set. On the next frame the item no longer
                // tests as unsold, so the else branch closes the shop.
                handled = 0;
            } else {
                shopDialog = false;
                shopOpen = false;
                setState(8);
                redrawFlags = 983040;
                handled = 1;
            }
            // Returns false only while the dialog stays open and transition is 1 or less.
            if (handled == 0 && transition <= 1) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static void drawStageIntro() {
        if (transition < 0) {
            transition = 0;
        }
        // The window shrinks by 3/80 of its size per transition step. At step 26 it is 6 pixels
        // wide, and from 27 on it is gone; Math.max keeps the sizes from going negative.
        int width = Math.max(0, 240 - 240 * transition * 3 / 80);
        int height = Math.max(0, 269 - 269 * transition * 3 / 80);
        int left = 0 + (240 - width) / 2;
        int top = 18 + (269 - height) / 2;
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(0);
        // These rectangles blacken everything between rows 18 and 287 outside the window.
        gfx.fillRect(0, 18, 240, top - 18);
        gfx.fillRect(0, top, left, height);
        gfx.fillRect(left + width, top, 240 - left - width, height);
        gfx.fillRect(0, top + height, 240, 287 - top - height);
        gfx.fillRect(0, 0, 240, 18);
        gfx.fillRect(287, 0, 240, 33);
        for (int x = 0; x < 240; x += 3) {
            gfx.setColor(x * 150 / 240, x * 150 / 240, x * 150 / 240);
            gfx.fillRect(x, 90, 3, 43);
        }
        gfx.setColor(200, 200, 200);
        gfx.drawLine(0, 90, 240, 90);
        gfx.setColor(0, 0, 0);
        gfx.drawLine(0, 133, 240, 133);
        if (playerVisible && player != null) {
            sprites[19].drawFrame(gfx, 0, (player.x >> 8) + offsetX, (player.y >> 8) + offsetY + 2, 0, 0, 0);
            player.render();
        }
        font.setPalette(gfx, 64, 120, 112, 3);
        int frame;
        // Frames start two steps late and are clamped to the last one. With 10 frames, transition
        // 20 gives 20 × 10 × 2 / 80 − 2 = 3.
        if ((frame = (transition * sprites[17].getFrameCount(11) << 1) / 80 - 2) >= 0) {
            int lastFrame = Math.min(frame, sprites[17].getFrameCount(11) - 1);
            sprites[17].drawAnimFrame(gfx, 11, lastFrame, 60, 106, 0, 0, 0);
        }
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 36);
        gfx.fillRect(0, 281, 240, 39);
        drawSoftKeys(-1, 43, -1);
    }

    private static void drawAlert() {
        for (int x = 0; x < 240; x += 3) {
            gfx.setColor(255 - (109 + x * 146 / 240), 10 + x * 30 / 240, 10 + x * 30 / 240);
            gfx.fillRect(x, 90, 3, 43);
        }
        gfx.setColor(255, 100, 100);
        gfx.drawLine(0, 90, 240, 90);
        gfx.setColor(35, 0, 0);
        gfx.drawLine(0, 133, 240, 133);
        // Advances 3 frames every 4 ticks, wrapping with the animation length.
        int frame = ((int) frameCount >> 2) * 3 % sprites[22].getFrameCount(4);
        int lift = 7;
        // The icons and text sit 7 pixels higher unless a script runs without a positive reward.
        if (scriptIndex != -1 && reward <= 0) {
            lift = 0;
        }
        sprites[22].drawAnimFrame(gfx, 4, frame, 45, 124 - lift, 0, 0, 0);
        sprites[22].drawAnimFrame(gfx, 4, frame, 195, 124 - lift, 0, 0, 0);
        font.setPalette(gfx, 65, 120, 119 - lift, 3);
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 36);
        gfx.fillRect(0, 281, 240, 39);
        drawSoftKeys(-1, 43, -1);
    }

    /**
     * Reveals the result in steps as transition rises: title above 15, markers above 30, formatted
     * score above 40.
     */
    private static void drawResult() {
        if (reward > 0) {
            if (transition > 15) {
                font.setPaletteSheet(1);
                font.setPalette(gfx, 94, 120, 90, 3);
            }
            if (transition > 40) {
                numberFont.drawText(gfx, new StringBuffer().append("+").append(formatScore(reward)).toString(), 120, 105, 3);
            } else {
                numberFont.layoutText(new StringBuffer().append("+").append(reward).toString(), 240, 0, 1);
            }
            if (transition > 30) {
                // Markers flank the score: with SpriteSheet.lastWidth at 60 they land at x 75 and
                // 165, 15 pixels beyond each end of text centred on 120.
                sprites[17].drawFrame(gfx, 5, (240 - SpriteSheet.lastWidth - 30) / 2, 112, 0, 0, 0);
                sprites[17].drawFrame(gfx, 5, (240 + SpriteSheet.lastWidth + 30) / 2, 112, 0, 0, 0);
            }
        } else {
            font.setPalette(gfx, 95, 120, 98, 3);
        }
        // Plays the result sound once per result. The flag is cleared while the timer still holds
        // 5000 and set on the first frame after, which also saves state and clears messages.
        if (resultTimer == 5000) {
            resultSoundPlayed = false;
        } else if (!resultSoundPlayed) {
            if (reward > 0) {
                playSound(2);
            } else {
                playSound(3);
            }
            persistState(true);
            clearMessages();
            resultSoundPlayed = true;
        }
        if (resultTimer < 3000) {
            drawSkyGradient(232, 248);
            font.setPalette(gfx, 96, 120, 240, 3);
        }
        // Wrap-up runs once the countdown and the reveal (transition above 80) are both done. A
        // failed mission offers retry or quit; otherwise the result, script and text are cleared.
        if (resultTimer <= 0 && transition > 80) {
            redrawFlags = 255;
            if (missionMode) {
                if (reward <= 0) {
                    playerActive = false;
                    player.health = 0;
                    drawSkyGradient(132, 214);
                    gfx.setClip(0, 0, 240, 320);
                    gfx.setColor(0);
                    gfx.fillRect(0, 281, 240, 39);
                    drawSoftKeys(-1, -1, 46);
                    font.setPalette(gfx, 97, 120, 137, 17);
                    font.setPalette(gfx, 100 - (menuChoice << 1), 120, 183, 3);
                    font.setPalette(gfx, 99 + (menuChoice << 1), 120, 201, 3);
                    if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                        if (keyStates[6] < 0 || keyStates[14] != 0) {
                            reward = 0;
                            if (menuChoice == 0) {
                                // Retry rewinds the current script rather than reloading it, then
                                // resets the stage and the route.
                                scriptPos = 0;
                                scriptWait = 0;
                                // Rewinds to the record whose opcode is 80 by stepping over
                                // length-prefixed records. The script must contain such a record,
                                // or the scan runs off its end.
                                while (scripts[scriptIndex][scriptPos + 1] != 80) {
                                    scriptPos += scripts[scriptIndex][scriptPos] + 1;
                                }
                                resetStage();
                                routeStep = 0;
                                routeMark = -1;
                                setTrackStart();
                                setPaused(false);
                                restarted = true;
                                return;
                            }
                            scriptIndex = -1;
                            nextStageIndex = -1;
                            setState(6);
                        }
                        return;
                    }
                    menuChoice ^= 1;
                    return;
                }
                nextStageIndex = -1;
                setState(6);
            }
            reward = 0;
            scriptIndex = -1;
            message = "";
            pendingMessage = "";
            messageLine = 0;
        }
        drawHudFrame();
    }

    /**
     * Returns false when another page of the same message was brought up, and true when the
     * message ended and the script moved on. With peekOnly it only pages, and returns true without
     * ending the message once nothing is left. With skipAll it returns false when the next step is
     * another message of the same kind (op 112 while waiting, 96 otherwise), so the caller's loop
     * skips that one too.
     */
    private static boolean advanceMessage(boolean skipAll, boolean peekOnly) {
        int hasMore = 0;
        if (!skipAll) {
            int start = 0;
            int textWidth;
            if (messageCounter < 8) {
                textWidth = 192;
            } else {
                textWidth = 236;
            }
            font.layoutText(message, textWidth, -1, -1);
            // Pages are four lines, and any line from messageLine + 4 onward with text means
            // another page exists. The layout widths (192 with a portrait, 236 without) must match
            // the ones the message box draws with, or paging and drawing disagree.
            for (int line = messageLine + 4; line < 50; line++) {
                if (SpriteSheet.lineLengths[line] > 0) {
                    hasMore = 1;
                    break;
                }
            }
        }
        if (!skipAll && hasMore != 0) {
            messageLine += 4;
        } else {
            if (peekOnly) {
                return true;
            }
            lastMessage = message;
            message = "";
            messageLine = 0;
            if (waitingScript) {
                if (runScript()) {
                    waitingScript = false;
                    cutsceneLock = false;
                    redrawFlags = 255;
                    advanceScript();
                    if (!skipAll || scriptIndex < 0 || scriptPos + 1 >= scripts[scriptIndex].length || scriptOp != 112) {
                        return true;
                    }
                }
            } else {
                redrawFlags = 255;
                advanceScript();
                if (!skipAll || scriptIndex < 0 || scriptPos + 1 >= scripts[scriptIndex].length || scriptOp != 96) {
                    return true;
                }
            }
        }
        return false;
    }
}
