import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends Canvas implements Runnable {

    static int frameDelay = 100;
    private static int optionSound;
    private static int gameState;
    static boolean running = true;
    private static boolean bonusUnlocked;
    private static byte vibrationOn = 1;
    private static long elapsedMillis = 0L;
    static byte[][] animFrames3;
    static byte[][] byteGridB;
    static int currentLevel2;
    private static int frameCounter2;
    static byte levelIndex;
    static byte frameIndex;
    static byte ammoType;
    static byte cursor;
    static final int[] frameOffsets;
    static short energy;
    static int coins;
    private static byte difficultyLevel;
    private static byte difficultyIndex;
    private static byte controlMode;
    static Entity bonusEntity;
    public static int dirtyFlags;
    private static boolean firstRun;
    static final short[] costTable;
    private static short[] emptyRow;
    private static int recordSize;
    private static boolean bought;
    private static short[] flagTable;
    static int levelIndex2;
    private static byte[] flags;
    private static String lastDialog;
    private static final byte[] achievements;
    private static final byte[] packedLookup;
    public static int animFrames;
    static int tileWidth;
    static int tileHeight;
    private static int offsetHardMode;
    private static int offsetPlayTime;
    private static int offsetFirstRun;
    private static int recordSize2;
    private static byte[] saveBuffer;
    private static int[] starX;
    private static int[] starY;
    private static int[] starSpeed;
    private static int sfxTimer;
    private static short[] probabilities;
    private static byte[] inputData;
    private static int inputPos;
    private static long rangeCode;
    private static long rangeRange;
    private static Vector buttons;

    // Writes the progress record when save is true, otherwise reads it back.
    private static boolean persistState(boolean save) {
        byte[] record;
        RecordEnumeration enumeration = null;
        RecordStore store = null;
        try {
            // The store keeps a single record: a save overwrites the first enumerated record, and
            // a load reads only that one.
            store = RecordStore.openRecordStore("Gangstar 2", true);
            enumeration = store.enumerateRecords(null, null, false);

            if (save) {
                saveBuffer[0] = (byte)optionSound;
                saveBuffer[1] = vibrationOn;
                saveBuffer[2] = controlMode;
                if (coins > 999999999) coins = 999999999;
                saveBuffer[3] = (byte)(coins >> 24);
                saveBuffer[4] = (byte)(coins >>> 16);
                saveBuffer[5] = (byte)(coins >>> 8);
                saveBuffer[6] = (byte)coins;
                saveBuffer[7] = difficultyLevel;
                saveBuffer[8] = (byte)energy;

                System.arraycopy(flags, 0, saveBuffer, 9, 1);
                System.arraycopy(achievements, 0, saveBuffer, 10, 15);

                // Coin part of the derived index, in steps of 100000 coins and capped at 25; for
                // example 1234567 coins gives 12.
                final int qt25 = Math.min(0x19, coins / 100000);
                int ct = 0;
                // Each achievement byte packs four 2-bit states
                for (int i = 0; i < 60; i++) {
                    // Achievement i sits in byte i / 4 at bits (i % 4) * 2, so 60 entries fill
                    // exactly the 15 bytes copied above; only state 2 is counted.
                    if (((achievements[i / 4] & 0xFF) >> (i % 4 << 1) & 0x3) == 2) {
                        ct++;
                    }
                }
                // Adds up to 75 for all 60 achievements at state 2, so the index stays within
                // 0..100; for example 3000000 coins and 30 counted achievements give 25 + 2250 /
                // 60 = 62.
                difficultyIndex = (byte)(qt25 + ((0x3 * 0x19) * ct) / 60);
                saveBuffer[0x19] = difficultyIndex;
                // Cleared first because the loop below only ORs bits in.
                saveBuffer[0x1A] = 0;

                for (int i = 0; i < 4; i++) {
                    // Packs the four entries into bits 0..3. The load side masks each bit with 1,
                    // so only values 0 and 1 survive a round trip.
                    saveBuffer[0x1A] |= packedLookup[i] << i;
                }

                for (int i = 0; i < 6; i++) {
                    // Six big-endian ints fill bytes 30..53.
                    saveBuffer[0x1E + (i << 2)] = (byte)(frameOffsets[i] >> 24);
                    saveBuffer[0x1E + (i << 2) + 0x1] = (byte)(frameOffsets[i] >>> 16);
                    saveBuffer[0x1E + (i << 2) + 0x2] = (byte)(frameOffsets[i] >>> 8);
                    saveBuffer[0x1E + (i << 2) + 0x3] = (byte)frameOffsets[i];
                }
                saveBuffer[0x36] = levelIndex;
                saveBuffer[0x37] = frameIndex;
                saveBuffer[0x38] = ammoType;

                for (int i = 0; i < 14; i++) {
                    // Fourteen big-endian shorts fill bytes 57..84, directly before the cost
                    // table.
                    saveBuffer[0x39 + (i << 1)] = (byte)(emptyRow[i] >>> 8);
                    saveBuffer[0x39 + (i << 1) + 0x1] = (byte)emptyRow[i];
                }

                for (int i = 0; i < 70; i++) {
                    // Seventy shorts fill bytes 85..224, so the flag table starts at 225.
                    saveBuffer[0x55 + (i << 1)] = (byte)(costTable[i] >>> 8);
                    saveBuffer[0x55 + (i << 1) + 0x1] = (byte)costTable[i];
                }

                for (int i = 0; i < 7 * recordSize; i++) {
                    // The flag table is 7 * recordSize shorts. The three offsets used below must
                    // point past its end and inside saveBuffer.
                    saveBuffer[0xE1 + (i << 1)] = (byte)(flagTable[i] >>> 8);
                    saveBuffer[0xE1 + (i << 1) + 0x1] = (byte)flagTable[i];
                }
                saveBuffer[offsetHardMode] = (byte)(bought ? 1 : 0);
                // Play time is stored in whole seconds, so the sub-second part is lost on reload.
                saveBuffer[offsetPlayTime] = (byte)((int)(elapsedMillis / 1000L) >> 24);
                saveBuffer[offsetPlayTime + 1] = (byte)((int)(elapsedMillis / 1000L) >>> 16);
                saveBuffer[offsetPlayTime + 2] = (byte)((int)(elapsedMillis / 1000L) >>> 8);
                saveBuffer[offsetPlayTime + 3] = (byte)((int)(elapsedMillis / 1000L) & 0xFF);
                saveBuffer[offsetFirstRun] = (byte)(firstRun ? 1 : 0);

                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                }

                return true;
            }

            try {
                // On an empty store nextRecordId throws InvalidRecordIDException, so a first load
                // returns false.
                record = store.getRecord(enumeration.nextRecordId());

                // A record of any other length is ignored, nothing is loaded, and the method
                // returns false.
                if (record.length == recordSize2) {
                    optionSound = (record[0] & 0xFF);
                    vibrationOn = record[1];
                    controlMode = record[2];
                    coins = (record[3] & 0xFF) << 24 | (record[4] & 0xFF) << 16 | (record[5] & 0xFF) << 8 | record[6] & 0xFF;
                    difficultyLevel = record[7];
                    // Energy was saved as one byte, so only values -128..127 come back unchanged.
                    energy = (short)record[8];

                    System.arraycopy(record, 9, flags, 0, 1);
                    System.arraycopy(record, 10, achievements, 0, 15);
                    difficultyIndex = record[25];

                    for (int i = 0; i < 4; i++) {
                        packedLookup[i] = (byte)(record[26] >> i & 0x1);
                    }

                    for (int i = 0; i < 6; i++) {
                        frameOffsets[i] = (record[0x1E + (i << 2)] & 0xFF) << 24 | (record[0x1E + (i << 2) + 0x1] & 0xFF) << 16 | (record[0x1E + (i << 2) + 0x2] & 0xFF) << 8 | record[0x1E + (i << 2) + 0x3] & 0xFF;
                    }
                    levelIndex = record[0x36];
                    frameIndex = record[0x37];
                    ammoType = record[0x38];

                    for (int i = 0; i < 14; i++) {
                        emptyRow[i] = (short)((record[0x39 + (i << 1)] & 0xFF) << 8 | record[0x39 + (i << 1) + 0x1] & 0xFF);
                    }

                    for (int i = 0; i < 70; i++) {
                        costTable[i] = (short)((record[0x55 + (i << 1)] & 0xFF) << 8 | record[0x55 + (i << 1) + 0x1] & 0xFF);
                    }

                    for (int i = 0; i < 7 * recordSize; i++) {
                        flagTable[i] = (short)((record[0xE1 + (i << 1)] & 0xFF) << 8 | record[0xE1 + (i << 1) + 0x1] & 0xFF);
                    }

                    bought = record[offsetHardMode] > 0;
                    elapsedMillis = ((record[offsetPlayTime] & 0xFF) << 24 | (record[offsetPlayTime + 1] & 0xFF) << 16 | (record[offsetPlayTime + 2] & 0xFF) << 8 | record[offsetPlayTime + 3] & 0xFF) * 1000;
                    firstRun = record[offsetFirstRun] != 0;

                    // This only ever sets the flag. A record with a different first achievement
                    // state leaves bonusUnlocked as it was.
                    if ((achievements[0] & 0x3) == 0x2) {
                        bonusUnlocked = true;
                    }

                    return true;
                }

            } catch (InvalidRecordIDException re) {
                enumeration.reset();
                return false;
            }
        } catch (RecordStoreException rse) {
            return false;
        } finally {
            if (enumeration != null) {
                enumeration.reset();
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException rse) {
                }
            }
            System.gc();
        }
        return false;
    }

    private static void resetGame() {
        elapsedMillis = 0L;
        bought = false;
        frameCounter2 = 0;
        coins = 20;
        difficultyLevel = 0;
        energy = 100;

        for (int i = 0; i < achievements.length; i++) {
            achievements[i] = 0;
        }

        // Starts the first achievement at state 1 and every other one at 0.
        achievements[0] = 1;

        for (int i = 0; i < 14; i++) {
            emptyRow[i] = 0;
        }

        for (int i = 0; i < 4; i++) {
            packedLookup[i] = 0;
        }

        for (int i = 0; i < 6; i++) {
            frameOffsets[i] = 0;
        }

        for (int i = 0; i < 70; i++) {
            costTable[i] = 0;
        }

        for (int i = 0; i < 7 * recordSize; i++) {
            flagTable[i] = 0;
        }

        flushEntities();
        updateHud();

        frameOffsets[0] = -1;
        levelIndex = 0;
        ammoType = 49;
        frameIndex = 0;
        levelIndex2 = -1;
        lastDialog = "";
        firstRun = false;
        bonusUnlocked = false;

        // Writes the reset values straight to the store, replacing any earlier progress.
        persistState(true);
    }

    private static void initStars() {
        if (sfxTimer == 1) {
            // Stars are placed only when sfxTimer is 1, the same condition under which drawStars
            // runs.
            for (int i = 0; i < 18; i++) {
                starX[i] = randomRange(0x0, 0xF0);
                starY[i] = randomRange(18, 287);
                starSpeed[i] = randomRange(0x5, 0x12);
            }
        }
    }

    private static void drawStars(Graphics graphics) {
        if (sfxTimer == 1) {
            graphics.setColor(8361628);
            for (int i = 0; i < 18; i++) {
                // A star below y 287 restarts one step above y 18, so its streak ends at the top
                // edge.
                if (starY[i] > 287) {
                    starX[i] = randomRange(0x0, 0xF0);
                    starY[i] = 18 - starSpeed[i];
                } else {
                    starY[i] += starSpeed[i];
                    starX[i] += 0;
                }
                // Keeps x inside 0..240 by wrapping to the opposite edge.
                if (starX[i] > 0xF0) {
                    starX[i] = 0;
                } else if (starX[i] < 0) {
                    starX[i] = 0xF0;
                }
                graphics.drawLine(starX[i], starY[i], starX[i], starY[i] + starSpeed[i]);
            }
        }
    }

    // Range decoder: decodes one bit with the adaptive probability at ctx.
    private static int decodeBit(int ctx) {
        // Probabilities use an 11-bit scale, where 0x800 means certain. Each decoded bit moves the
        // probability 1/32 of the way toward that bit; for example 1024 becomes 1056 after a 0.
        final int prob = probabilities[ctx] & 0xFFFF;
        final long bound = (rangeRange >> 0xB) * prob;
        int bit = 0;
        int newProb;
        if (rangeCode < bound) {
            rangeRange = bound;
            newProb = prob + (0x800 - prob >> 5);
        } else {
            rangeRange -= bound;
            rangeCode -= bound;
            newProb = prob - (prob >> 5);
            bit = 1;
        }
        // Renormalises by shifting in one input byte whenever the range drops below 2^24.
        if (rangeRange < 16777216L) {
            rangeCode = rangeCode << 8 | (inputData[inputPos++] & 0xFF);
            rangeRange <<= 8;
        }
        probabilities[ctx] = (short)newProb;
        return bit;
    }

    /**
     * Reads a bit tree most significant bit first. The leading 1 marker is removed at the end, so
     * 3 bits give 0..7.
     */
    private static int decodeDirect(int ctx, int bits) {
        int result = 1;
        for (int n = bits; n > 0; n--) {
            result += result + decodeBit(ctx + result);
        }
        return result - (1 << bits);
    }

    /**
     * Reads a bit tree least significant bit first, as distance low bits are coded.
     */
    private static int decodeBitTree(int base, int bits) {
        int m = 1;
        int result = 0;
        for (int b = 0; b < bits; ++b) {
            final int bit = decodeBit(base + m);
            m += m + bit;
            result |= bit << b;
        }
        return result;
    }

    /**
     * Lengths fall in 0..7, 8..15 or 16..271. The caller adds 2, giving match lengths 2..273.
     */
    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeDirect(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeDirect(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeDirect(base + 258, 8);
    }

    // Unpacks an LZMA stream: 13-byte header (properties byte, dictionary size, unpacked size) then range-coded data.
    static byte[] decompress(byte[] data) {
        inputData = data;
        int size = 0;
        for (int k = 0; k < 4; k++) {
            // The unpacked size is the little-endian low 32 bits at bytes 5..8. Bytes 1..4 and
            // 9..12 are not read.
            size += (inputData[k + 0x5] & 0xFF) << (k << 3);
        }
        int prop = inputData[0] & 0xFF;
        int hi = 0;
        // The properties byte is (pb * 5 + lp) * 9 + lc. For example 0x5D splits into pb 2, lp 0,
        // lc 3.
        while (prop >= 0x2D) {
            hi++;
            prop -= 0x2D;
        }
        int mid = 0;
        while (prop >= 0x9) {
            mid++;
            prop -= 0x9;
        }
        final int lc = prop;
        final byte[] out = new byte[size];
        // The probabilities array must hold 1846 + 768 << (lc + lp) entries. With lc 3 and lp 0
        // that is 7990.
        final int probCount = 0x736 + (0x300 << lc + mid);
        int spare = 0;
        int state = 0;
        boolean prevMatch = false;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int unpackSize = 0;
        final int posMask = (1 << hi) - 1;
        final int literalMask = (1 << mid) - 1;
        int extraSize = 0;
        for (int k = 0; k < probCount; k++) {
            probabilities[k] = (short)0x400;
        }
        // The range coder starts after the 13-byte header with five bytes of code loaded.
        inputPos = 13;
        rangeCode = 0L;
        rangeRange = 4294967295L;
        for (int l = 0; l < 5; l++) {
            rangeCode = rangeCode << 8 | (inputData[inputPos++] & 0xFF);
        }
        while (unpackSize < size) {
            final int posState = unpackSize & posMask;
            // Table offsets are 0 is-match, 192/204/216/228 rep selectors, 240 rep0-long, 432
            // slots, 688 special distances, 802 align, 818 and 1332 lengths, and 1846 literals.
            if (decodeBit(0 + (state << 4) + posState) == 0) {
                // The literal context takes lp low bits of the position and the top lc bits of the
                // previous byte.
                final int probBase = 0x736 + 0x300 * (((unpackSize & literalMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // After a match, the literal is coded against the byte at distance rep0 until the
                // first bit that differs.
                if (prevMatch) {
                    int matchByte = out[unpackSize - rep0] & 0xFF;
                    spare = 1;
                    do {
                        final int matchBit = matchByte >> 7 & 0x1;
                        matchByte <<= 1;
                        final int bit = decodeBit(probBase + (matchBit + 1 << 8) + spare);
                        spare = spare << 1 | bit;
                        if (matchBit != bit) {
                            while (spare < 256) {
                                spare += spare + decodeBit(probBase + spare);
                            }
                            break;
                        }
                    } while (spare < 256);
                    prevByte = spare;
                    prevMatch = false;
                } else {
                    spare = 1;
                    while (spare < 256) {
                        spare += spare + decodeBit(probBase + spare);
                    }
                    prevByte = spare;
                }
                out[unpackSize++] = (byte)prevByte;
            } else {
                prevMatch = true;
                if (decodeBit(state + 192) == 1) {
                    if (decodeBit(state + 204) == 0) {
                        // A short rep copies one byte from distance rep0 and reads no length.
                        if (decodeBit(240 + (state << 4) + posState) == 0) {
                            state = ((state < 7) ? 9 : 11);
                            prevByte = out[unpackSize - rep0];
                            out[unpackSize++] = (byte)prevByte;
                            continue;
                        }
                    } else {
                        if (decodeBit(state + 216) == 0) {
                            spare = rep1;
                        } else {
                            if (decodeBit(state + 228) == 0) {
                                spare = rep2;
                            } else {
                                spare = rep3;
                                rep3 = rep2;
                            }
                            rep2 = rep1;
                        }
                        rep1 = rep0;
                        rep0 = spare;
                    }
                    extraSize = decodeLength(1332, posState);
                    state = ((state < 7) ? 8 : 11);
                } else {
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    state = ((state < 7) ? 7 : 10);
                    extraSize = decodeLength(818, posState);
                    spare = extraSize;
                    if (spare > 3) {
                        spare = 3;
                    }
                    spare = decodeDirect(432 + (spare << 6), 6);
                    if (spare >= 4) {
                        // For slot 4 and up the distance is base plus extra bits; for example slot
                        // 9 gives posBits 3, base 24 and range 24..31.
                        final int posBits = (spare >> 1) - 1;
                        final int base = (2 | (spare & 0x1)) << posBits;
                        if (spare < 14) {
                            rep0 = base + decodeBitTree(base + 688 - spare - 1, posBits);
                        } else {
                            long rb = base;
                            spare = posBits - 4;
                            long r = 0L;
                            // Direct bits, decoded without probabilities
                            for (int n = spare; n > 0; n--) {
                                rangeRange >>= 1;
                                r <<= 1;
                                if (rangeCode >= rangeRange) {
                                    rangeCode -= rangeRange;
                                    r |= 1L;
                                }
                                if (rangeRange < 16777216L) {
                                    rangeRange <<= 8;
                                    rangeCode = rangeCode << 8 | (inputData[inputPos++] & 0xFF);
                                }
                            }
                            // Large distances take their upper bits without probabilities and
                            // their low four bits from the align tree.
                            rep0 = (int)(rb + (r << 4)) + decodeBitTree(802, 4);
                        }
                    } else {
                        rep0 = spare;
                    }
                    // Stored distances are one less than the real one. The end marker, all ones,
                    // wraps to 0 here.
                    rep0++;
                }
                // End-of-stream marker
                if (rep0 == 0) {
                    break;
                }
                extraSize += 2;
                do {
                    prevByte = out[unpackSize - rep0];
                    out[unpackSize++] = (byte)prevByte;
                    --extraSize;
                } while (extraSize > 0 && unpackSize < size);
            }
        }
        inputData = null;
        return out;
    }

    private static void layoutButtons() {
        // Old hit areas are dropped first, so each state starts with only its own set.
        buttons.removeAllElements();
        System.gc();

        // States 4 and 7 and unlisted states return without soft keys. States 5, 8, 9, 12 and 13
        // fall through to add them.
        switch (gameState) {
            case 4:
                addButton(0, 0, 240, 320, -10);
                return;
            case 5:
            case 9:
            case 12:
            case 13:
                break;
            case 7:
                addButton(120, 0, 100, 20, -31);
                addButton(0, 25, 240, 320, -11);
                addButton(0, 262, 54, 49, -15);
                addButton(151, 286, 59, 34, -13);
                addButton(205, 266, 59, 34, -45);
                addButton(0, 300, 40, 20, -12);
                addButton(109, 176, 20, 20, -46);
                addButton(109, 197, 20, 20, -47);
                addButton(26, 226, 200, 10, -48);
                addButton(100, 300, 50, 20, -33);
                return;
            default:
                return;
            case 8:
                addButton(56, 302, 60, 14, -34);
                addButton(125, 302, 60, 14, -35);
                addButton(143, 53, 12, 14, -36);
                addButton(48, 53, 12, 12, -37);
                addButton(5, 100, 240, 22, -38);
                addButton(5, 126, 240, 22, -39);
                addButton(5, 153, 240, 22, -40);
                addButton(5, 177, 240, 22, -41);
                addButton(5, 203, 240, 22, -42);
                addButton(5, 228, 240, 22, -43);
                addButton(5, 253, 240, 22, -44);
                break;
        }
        // Soft key areas
        addButton(0, 302, 65, 28, -18);
        addButton(170, 302, 70, 28, -19);
    }
}
