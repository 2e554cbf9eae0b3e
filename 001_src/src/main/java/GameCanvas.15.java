import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds all camera, map-drawing and save state statically. Tiles are 18 px; the fixed camera
 * values, actor positions and targets are 8.8 fixed point (value << 8).
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int defaultPercent = 100;
    static short[] primaryTable;
    static short[] secondaryTable;
    static short[] tertiaryTable;
    private static int savedSetting;
    private static int gameState;
    static boolean enabledPrimary = true;
    static boolean enabledSecondary = true;
    private static byte savedToggle = 1;
    static Graphics graphics = null;
    private static long currentTime;
    static int[][] intTables;
    private static short[][] chunkDecorations;
    static short[][] gridPrimary;
    static short[][] gridSecondary;
    static short[][] gridTertiary;
    static SpriteSheet[] spriteSheets;
    static int messageCounter;
    static Actor player;
    static byte activeMode;
    private static byte savedValue;
    private static long cameraHoldTime;
    private static int messageParam;
    private static short[][] cameraScripts;
    static boolean freeViewMode;
    static final Actor[] actorPool;
    static String messageText;
    private static int messageOffset;
    static int viewOffsetX;
    static int viewOffsetY;
    private static int viewSize;
    private static int viewLeft;
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
    static final Actor[] actorLists;
    private static SpriteSheet tileSheet;
    private static byte[] tileColors;
    private static byte[] chunkTiles;
    private static byte[] chunkTileFlags;
    private static int chunkCols;
    private static int chunkRows;
    private static int chunkSize;
    static byte[] chunkMap;
    static int cellsPerRow;
    private static int cellRows;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    /**
     * 270x288 px, i.e. 15x16 tiles; shared by the mini map and the wrapping tile buffer.
     */
    private static Image mapBuffer;
    static Graphics mapGraphics;
    private static int lastTileX;
    private static int lastTileY;
    private static int lastScrollX;
    private static int lastScrollY;
    private static int currentMap;
    private static int cachedMapId;
    private static int[] palette;
    private static int viewportY;
    private static int viewportWidth;
    private static int viewportHeight;
    private static int miniScaleX;
    private static int miniScaleY;
    private static int[] boundsBuffer;
    /**
     * These are whole pixels, equal to cameraFixedX/Y >> 8.
     */
    static int cameraX;
    static int cameraY;
    static int cameraFixedX;
    static int cameraFixedY;
    private static int targetX;
    private static int targetY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static byte cameraMode;
    private static int scriptIndex;
    private static int scriptPos;
    private static int scriptWait;
    static Actor cameraFocus;
    private static byte[] saveBuffer;

    private static void buildMiniMap() {
        if (mapBuffer == null) {
            mapBuffer = Image.createImage(270, 288);
            mapGraphics = mapBuffer.getGraphics();
            System.gc();
        }

        // Map 1 gets no mini map, only the reset below.
        if (currentMap != 1) {
            // Scale is in 1/256 pixel per tile, fitting the map width into 240 px (61440 = 240 <<
            // 8) and the height into 268 px (68608 = 268 << 8). It is capped at 256, so a tile
            // never covers more than one pixel. Example: 480 tiles across gives 128, two tiles per
            // pixel.
            miniScaleX = 61440 / (cellsPerRow * chunkCols);
            miniScaleY = 68608 / (cellRows * chunkRows);
            if (miniScaleX > 256) miniScaleX = 256;
            if (miniScaleY > 256) miniScaleY = 256;
            // Chunk types are laid out left to right, wrapping after as many as fit in the 270 px
            // width.
            int chunksPerLine = 270 / chunkCols;

            for(int chunk = 0; chunk < chunkTiles.length / chunkSize; ++chunk) {
                int baseX = (chunk % chunksPerLine) * chunkCols;
                int baseY = (chunk / chunksPerLine) * chunkRows;

                for(int col = 0; col < chunkCols; ++col) {
                    for(int row = 0; row < chunkRows; ++row) {
                        int tile = chunkTiles[chunk * chunkSize + col + row * chunkCols] & 0xff;
                        // Each tile has a 2-bit palette index, four to a byte.
                        mapGraphics.setColor(palette[tileColors[tile / 4] >> ((3 - (tile & 3)) << 1) & 3]);
                        mapGraphics.fillRect(baseX + col * miniScaleX / 256, baseY + row * miniScaleY / 256, 1, 1);
                    }
                }
            }
        }

        // The buffer now holds the mini map, so the next viewport update must redraw every tile.
        lastTileX = -1;
        lastTileY = -1;
    }

    /**
     * Ends are exclusive and clamped to the map's size in tiles; an empty range returns before the
     * clip is touched.
     */
    private static void redrawRegion(int startX, int startY, int endX, int endY) {
        if (endX > cellsPerRow * chunkCols) {
            endX = cellsPerRow * chunkCols;
        }

        if (endY > cellRows * chunkRows) {
            endY = cellRows * chunkRows;
        }

        if (startX == endX || startY == endY) return;

        mapGraphics.setClip(0, 0, 270, 288);

        for(int x = startX; x < endX; ++x) {
            for(int y = startY; y < endY; ++y) {
                drawTile(x, y);
            }
        }

    }

    private static void updateViewport() {
        if (freeViewMode) {
            int firstCol = (viewOffsetX + cameraX) / 18;
            int firstRow = (viewOffsetY + cameraY) / 18;
            // This covers the visible tiles plus one partial tile at each edge. Example: viewSize
            // 100 gives 99/18 + 2 = 7 tiles, 126 px.
            int span = (viewSize - 1) / 18 + 2;

            for(int col = firstCol; col < firstCol + span; ++col) {
                for(int row = firstRow; row < firstRow + span; ++row) {
                    // Negative indices are skipped; indices past the far map edge still reach
                    // drawTile, which fills them with the out-of-map colour.
                    if (col >= 0 && row >= 0) {
                        drawTile(col, row);
                    }
                }
            }

        } else {
            if (currentMap != cachedMapId) {
                lastTileX = -1;
                lastTileY = -1;
                buildMiniMap();
                cachedMapId = currentMap;
            }

            // Map 22 keeps whatever the buffer holds and skips tile scrolling.
            if (currentMap != 22) {
                int scrollX = cameraX;
                int scrollY = cameraY;
                int tileX = scrollX / 18;
                int tileY = scrollY / 18;
                int prevTileX = lastScrollX / 18;
                int prevTileY = lastScrollY / 18;
                if (tileX != lastTileX || tileY != lastTileY) {
                    // A reset to -1, or a jump of at least a buffer width (15 tiles) or height (16
                    // tiles), leaves nothing reusable, so the whole 15x16 buffer is redrawn.
                    if (lastTileX == -1 && lastTileY == -1 || Math.abs(tileX - prevTileX) >= 270 / 18 || Math.abs(tileY - prevTileY) >= 288 / 18) {
                        redrawRegion(tileX, tileY, tileX + 270 / 18, tileY + 288 / 18);
                    } else {
                        // Draw the edge strips only — the previous redraw left the interior tiles valid.
                        int lowX = scrollX >= lastScrollX ? prevTileX : tileX;
                        int lowY = scrollY >= lastScrollY ? prevTileY : tileY;
                        // Scrolling right or down makes the previous tile the low edge and the
                        // current tile the high edge; scrolling left or up swaps them, so lowX is
                        // never above highX.
                        int highX = tileX + prevTileX - lowX;
                        int highY = tileY + prevTileY - lowY;
                        // The column strip covers the columns that just came into view. Example:
                        // moving from tile column 10 to 12 redraws columns 25 and 26; moving from
                        // 12 to 10 redraws columns 10 and 11.
                        int stripStartX = lastScrollX < scrollX ? lowX + 270 / 18 : lowX;
                        int stripEndX = stripStartX - lowX + highX;
                        // If the camera moved within the same tile column, the strip would be
                        // empty, so it is widened to the single edge column on the side being
                        // scrolled toward.
                        if (stripStartX == stripEndX) {
                            if (scrollX > lastScrollX) {
                                --stripStartX;
                            } else if (scrollX < lastScrollX) {
                                ++stripEndX;
                            }
                        }

                        // This always works out to tileY, so the column strip spans exactly the 16
                        // rows now visible.
                        int stripTop = lastScrollY <= scrollY ? highY : lowY;
                        int stripStartY = lastScrollY < scrollY ? lowY + 288 / 18 : lowY;
                        int stripEndY = lastScrollY < scrollY ? highY + 288 / 18 : highY;
                        if (stripStartY == stripEndY) {
                            if (scrollY > lastScrollY) {
                                --stripStartY;
                            } else if (scrollY < lastScrollY) {
                                ++stripEndY;
                            }
                        }

                        redrawRegion(stripStartX, stripTop, stripEndX, stripTop + 288 / 18);
                        // The row strip covers only the visible columns outside the column strip,
                        // so the corner where both strips meet is drawn once. With no vertical
                        // movement its range is empty and redrawRegion returns at once.
                        redrawRegion(highX, stripStartY, lowX + 270 / 18, stripEndY);
                    }

                    lastTileX = tileX;
                    lastTileY = tileY;
                }

                lastScrollX = scrollX;
                lastScrollY = scrollY;
            }
        }
    }

    private static void drawTile(int tileX, int tileY) {
        int tileData;
        if (tileX < cellsPerRow * chunkCols && tileX >= 0 && tileY < cellRows * chunkRows && tileY >= 0) {
            int chunkX = tileX / chunkCols;
            int chunkY = tileY / chunkRows;
            int localX = tileX % chunkCols;
            int localY = tileY % chunkRows;
            int chunk = chunkX + chunkY * cellsPerRow;
            int chunkType = chunkMap[chunk] & 0x1f;
            int local = localX + localY * chunkCols;
            // Flags are 2 bits per tile, four to a byte, with the first tile in the high bits, and
            // chunkSize/4 bytes per chunk type. Example: local 5 reads byte flagBase + 1, shifted
            // right by 4.
            int flagBase = chunkType * (chunkSize / 4);
            int tile = chunkTiles[chunkType * chunkSize + local] & 0xff;
            // Low 16 bits: tile frame; bits 16-17: flip flags.
            tileData = tile | (chunkTileFlags[flagBase + local / 4] >>> ((3 - local % 4) << 1) & 3) << 16;
        } else {
            // Out-of-map tiles get -1, which is drawn as a flat colour and never as a frame.
            tileData = -1;
        }

        int frame = tileData & 0xffff;
        int flags = tileData >> 16;
        int worldX = tileX * 18;
        int worldY = tileY * 18;
        int drawX;
        int drawY;
        if (!freeViewMode) {
            // The buffer wraps: tile column x lands at x mod 15 and row y at y mod 16, matching
            // 270x288 px = 15x16 tiles of 18 px. Example: tile (20, 33) is drawn at (90, 18).
            drawX = tileX % 15 * 18;
            drawY = tileY % 16 * 18;
        } else {
            drawX = worldX - (viewOffsetX + cameraX);
            drawY = worldY - (viewOffsetY + cameraY);
        }

        // These are computed before the flip offsets below, so the decoration clip stays on this
        // tile's cell.
        int shiftX = worldX - drawX;
        int shiftY = worldY - drawY;
        if (tileData == -1) {
            mapGraphics.setColor(12303325);
            mapGraphics.fillRect(drawX, drawY, 18, 18);
        } else {
            // Each flip bit moves the origin by a full tile; both bits are also passed on to
            // drawFrame.
            if ((flags & 1) != 0) {
                drawX += 18;
            }

            if ((flags & 2) != 0) {
                drawY += 18;
            }

            tileSheet.drawFrame(mapGraphics, frame, drawX, drawY, flags, 0, 0);
        }

        if (chunkDecorations == null) return;
        short[][] decorations = chunkDecorations;
        // Coordinates are passed in 8.8 fixed point, as elsewhere in this class.
        int decorChunk = tileIndex(worldX << 8, worldY << 8);
        int decorType = chunkMap[decorChunk] & 0x1f;
        if (decorations[decorType] == null) return;

        SpriteSheet[] sheets = spriteSheets;
        byte mode = activeMode;
        SpriteSheet decorSheet = sheets[18];
        int originX = tileToX(decorChunk);
        int originY = tileToY(decorChunk);
        // The clip limits decorations to this tile's cell, so a decoration spanning several tiles
        // is drawn piece by piece as each tile is redrawn.
        mapGraphics.setClip(worldX - shiftX, worldY - shiftY, 18, 18);

        // Entries are five shorts: x and y relative to the chunk origin, frame, transform, owner.
        // A negative owner draws on every chunk of this type; otherwise it draws only on the chunk
        // with that index.
        for(int entry = 0; entry < decorations[decorType].length; entry += 5) {
            short owner;
            if ((owner = decorations[decorType][entry + 4]) < 0 || owner == decorChunk) {
                int objX = decorations[decorType][entry] + originX;
                int objY = decorations[decorType][entry + 1] + originY;
                short frameIndex = decorations[decorType][entry + 2];
                short transform = decorations[decorType][entry + 3];
                byte width = decorSheet.frameWidths[frameIndex];
                byte height = decorSheet.frameHeights[frameIndex];
                if (objX < worldX + 18 && objX + width > worldX && objY < worldY + 18 && objY + height > worldY) {
                    decorSheet.drawFrameFlipped(mapGraphics, frameIndex, objX - shiftX, objY - shiftY, transform);
                }
            }
        }

        mapGraphics.setClip(0, 0, 270, 288);
    }

    /**
     * Clamps the region to the viewport and draws nothing if it ends up empty. Anchor 20 is TOP |
     * LEFT.
     */
    private static void drawImageClipped(int clipX, int clipY, int regionWidth, int regionHeight, int destX, int destY) {
        if (clipX < 0) {
            regionWidth += clipX;
            clipX = 0;
        }

        if (clipY < viewportY) {
            regionHeight -= viewportY - clipY;
            clipY = viewportY;
        }

        if (clipX + regionWidth > 0 + viewportWidth) {
            regionWidth = 0 + viewportWidth - clipX;
        }

        if (clipY + regionHeight > viewportY + viewportHeight) {
            regionHeight = viewportY + viewportHeight - clipY;
        }

        if (regionWidth <= 0 || regionHeight <= 0) return;

        graphics.setClip(clipX, clipY, regionWidth, regionHeight);
        graphics.drawImage(mapBuffer, destX, destY, 20);
    }

    static void drawWrappedSprite(SpriteSheet sheet, int frameIndex, int flipFlags, int posX, int posY, int depth) {
        // The buffer origin is the camera position rounded down to a tile, and wrapX/wrapY is
        // where that tile sits in the wrapping buffer. A sprite crossing the right or bottom seam
        // is drawn again, shifted by 270 or 288, with each copy clipped to its quadrant. Example:
        // cameraX 300 gives originX 288, wrapX 18, restX 252.
        sheet.getCorners(boundsBuffer, frameIndex, 0, posX, posY, 0, 0, 0);
        int originX = cameraX / 18 * 18;
        int originY = cameraY / 18 * 18;
        int left = (boundsBuffer[0] >> 8) - originX;
        int top = (boundsBuffer[1] >> 8) - originY;
        int relX = (posX >> 8) - originX;
        int relY = (posY >> 8) - originY;
        int wrapX = originX % 270;
        int wrapY = originY % 288;
        int drawX = relX + wrapX;
        int drawY = relY + wrapY;
        int right = left + (boundsBuffer[2] - boundsBuffer[0] >> 8);
        int bottom = top + (boundsBuffer[3] - boundsBuffer[1] >> 8);
        int restX = 270 - wrapX;
        int restY = 288 - wrapY;
        if (left < restX && top < restY) {
            mapGraphics.setClip(wrapX, wrapY, restX, restY);
            sheet.drawAnimationFrame(mapGraphics, frameIndex, 0, drawX, drawY, 0, 0, 0);
        }

        if (right > restX && top < restY) {
            mapGraphics.setClip(0, wrapY, wrapX, restY);
            sheet.drawAnimationFrame(mapGraphics, frameIndex, 0, drawX - 270, drawY, 0, 0, 0);
        }

        if (right > restX && bottom > restY) {
            mapGraphics.setClip(0, 0, wrapX, wrapY);
            sheet.drawAnimationFrame(mapGraphics, frameIndex, 0, drawX - 270, drawY - 288, 0, 0, 0);
        }

        if (left < restX && bottom > restY) {
            mapGraphics.setClip(wrapX, 0, restX, wrapY);
            sheet.drawAnimationFrame(mapGraphics, frameIndex, 0, drawX, drawY - 288, 0, 0, 0);
        }

        mapGraphics.setClip(0, 0, 270, 288);
    }

    /**
     * Draws `steps` parallel lines, each one pixel right and half a pixel down from the one
     * before, with the same seam copies as drawWrappedSprite. Example: steps 3 gives offsets
     * (0,0), (1,0), (2,1).
     */
    static void drawWrappedLine(int x1, int y1, int x2, int y2, int steps, int color) {
        int originX = cameraX / 18 * 18;
        int originY = cameraY / 18 * 18;
        int relX = (x1 >> 8) - originX;
        int relY = (y1 >> 8) - originY;
        int wrapX = originX % 270;
        int wrapY = originY % 288;
        int startX = relX + wrapX;
        int startY = relY + wrapY;
        int endX = startX + (x2 - x1 >> 8);
        int endY = startY + (y2 - y1 >> 8);
        mapGraphics.setColor(color);
        mapGraphics.setClip(wrapX, wrapY, 270 - wrapX, 288 - wrapY);

        for(int step = 0; step < steps; ++step) {
            mapGraphics.drawLine(startX + step, startY + step / 2, endX + step, endY + step / 2);
        }

        // The copy beyond both seams is tried only when the line also crosses the right seam.
        if (startX > 270 - wrapX || endX > 270 - wrapX) {
            mapGraphics.setClip(0, wrapY, wrapX, 288 - wrapY);

            for(int step = 0; step < steps; ++step) {
                mapGraphics.drawLine(startX + step - 270, startY + step / 2, endX + step - 270, endY + step / 2);
            }

            if (startY > 288 - wrapY || endY > 288 - wrapY) {
                mapGraphics.setClip(0, 0, wrapX, wrapY);

                for(int step = 0; step < steps; ++step) {
                    mapGraphics.drawLine(startX + step - 270, startY + step / 2 - 288, endX + step - 270, endY + step / 2 - 288);
                }
            }
        }

        if (startY > 288 - wrapY || endY > 288 - wrapY) {
            mapGraphics.setClip(wrapX, 0, 270 - wrapX, wrapY);

            for(int step = 0; step < steps; ++step) {
                mapGraphics.drawLine(startX + step, startY + step / 2 - 288, endX + step, endY + step / 2 - 288);
            }
        }

        mapGraphics.setClip(0, 0, 270, 288);
    }

    /**
     * This is a fixed-point test against the 240x269 px view (61440 = 240 << 8, 68864 = 269 << 8);
     * points on the edges count as outside.
     */
    private static boolean isInView(int posX, int posY) { return posX < cameraFixedX + 61440 && posY < cameraFixedY + 68864 && posX > cameraFixedX && posY > cameraFixedY; }

    /**
     * hitBox[2] and [3] are subtracted from the position to give the box's left and top, and [4]
     * and [5] are added for its right and bottom. Returns true when the box overlaps the view at
     * all; free mode tests the sub-rectangle at viewLeft/viewTop instead.
     */
    public static boolean isOnScreen(Actor actor) {
        if (!freeViewMode) {
            return actor.x - actor.hitBox[2] + actor.hitBox[4] > cameraFixedX && actor.y - actor.hitBox[3] + actor.hitBox[5] > cameraFixedY && actor.x - actor.hitBox[2] < cameraFixedX + 61440 && actor.y - actor.hitBox[3] < cameraFixedY + 68864;

        } else {
            return actor.x - actor.hitBox[2] + actor.hitBox[4] > cameraFixedX + viewLeft && actor.y - actor.hitBox[3] + actor.hitBox[5] > cameraFixedY + viewTop && actor.x - actor.hitBox[2] < cameraFixedX + viewLeft + viewWidth && actor.y - actor.hitBox[3] < cameraFixedY + viewTop + viewHeight;
        }
    }

    private static void setCamera(int posX, int posY) {
        cameraFixedX = posX;
        cameraFixedY = posY;
        cameraFixedX = Math.max(0, cameraFixedX);
        cameraFixedY = Math.max(0, cameraFixedY);
        // Shift binds looser than minus, so the limit is (mapPixelWidth - 241) << 8. Example: a
        // 540 px wide map gives 299 << 8 = 76544.
        cameraFixedX = Math.min(cameraFixedX, mapPixelWidth - 240 - 1 << 8);
        cameraFixedY = Math.min(cameraFixedY, mapPixelHeight - 269 - 1 << 8);
        cameraX = cameraFixedX >> 8;
        cameraY = cameraFixedY >> 8;
        // The target equals the position and speed is zero, so following starts at rest.
        targetX = cameraFixedX;
        targetY = cameraFixedY;
        scrollSpeedX = 0;
        scrollSpeedY = 0;
        // This forces a full buffer redraw on the next viewport update.
        lastTileX = -1;
        lastTileY = -1;
        if (gameState != 6) {
            updateViewport();
        }

    }

    private static void followPlayer() {
        // Modes 2 and 3 are script-driven and left alone here. Mode 0 with an idle player (flag 8
        // clear, no velocity) stops scrolling.
        if (cameraMode != 3 && cameraMode != 2) {
            if (cameraMode == 0 && (player.flags & 8) == 0 && player.velX == 0 && player.velY == 0) {
                scrollSpeedX = 0;
                scrollSpeedY = 0;
            } else {
                int lead;
                if ((cameraFocus.flags & 3) == 3) {
                    lead = cameraFocus.strideLength * 12 / 18 * 10 / Actor.speedTable[0][6];
                } else {
                    lead = 10;
                }

                // The integer part of the focus velocity is scaled by 18/12, i.e. 1.5.
                scrollSpeedX = (cameraFocus.velX >> 8) * 18 / 12;
                scrollSpeedY = (cameraFocus.velY >> 8) * 18 / 12;
                // For 200 ms after cameraHoldTime the camera does not lead the player.
                if (cameraFocus == player && currentTime - cameraHoldTime >= 0L && currentTime - cameraHoldTime < 200L) {
                    lead = 0;
                    scrollSpeedX = 0;
                    scrollSpeedY = 0;
                }

                // Angles are in 256ths of a turn: facing[1] << 4 spreads 16 facings over them, and
                // sin(64 - a) gives the cosine.
                int sinValue = sin(256 - (cameraFocus.facing[1] << 4));
                int cosValue = sin(64 - (256 - (cameraFocus.facing[1] << 4)));
                int offsetX = 0;
                int offsetY = 0;
                if (sinValue != 0) {
                    offsetX = (sinValue >= 0 ? 1 : -1) * 18 * 256;
                }

                if (cosValue != 0) {
                    offsetY = (sinValue >= 0 ? 1 : -1) * 18 * 256;
                }

                // Subtracting 30720 (120 << 8) and 34432 (134.5 << 8) puts the focus at the centre
                // of the 240x269 view.
                targetX = offsetX + cameraFocus.worldX() - 30720 + lead * 18 / 12 * 240 * sinValue / 50;
                targetY = offsetY + cameraFocus.worldY() - 34432 + lead * 18 / 12 * 269 * cosValue / 50;
            }

        }
    }

    private static void centerOn(Actor actor) {
        int actorX = actor.worldX();
        int actorY = actor.worldY();
        int playerX = player.x;
        int playerY = player.y;
        // The camera aims at the midpoint between actor and player. The clamps below keep its left
        // and top edges within 222 and 251 px of the player on either side (view size minus one
        // tile).
        targetX = (actorX + playerX) / 2 - 30720;
        targetY = (actorY + playerY) / 2 - 34432;
        targetX = Math.min(targetX, playerX + 61440 - 18 * 256);
        targetY = Math.min(targetY, playerY + 68864 - 18 * 256);
        targetX = Math.max(targetX, playerX - 61440 + 18 * 256);
        targetY = Math.max(targetY, playerY - 68864 + 18 * 256);
        scrollSpeedX = 0;
        scrollSpeedY = 0;
    }

    /**
     * Advances to the next record and applies it. Each record is [length, opcode, args...], with
     * length counting the shorts after it; scriptPos < 0 means start at record 0. Returns true
     * once the script has run out, after handing the camera back to the player.
     */
    private static boolean runScript() {
        short[] script = cameraScripts[scriptIndex];
        if (scriptPos < 0) {
            scriptPos = 0;
        } else {
            scriptPos += script[scriptPos] + 1;
        }

        if (scriptPos >= script.length) {
            cameraMode = 0;
            cameraFocus = player;
            return true;
        }

        // Opcodes 3, 5 and 4 switch to smooth scrolling (mode 2) and fall through to 0, 2 and 1
        // respectively.
        switch(script[scriptPos + 1]) {
            case 3:
            case 5:
                cameraMode = 2;
            case 0:
            case 2:
                // Opcodes 2 and 5 focus the player. Opcodes 0 and 3 search the list chosen by the
                // argument (0 gives list 2, 1 gives list 3, 2 gives list 0) for an actor with flag
                // 0x800 and a matching tag.
                if (script[scriptPos + 1] != 5 && script[scriptPos + 1] != 2) {
                    int listIndex = -1;
                    if (script[scriptPos + 2] == 0) {
                        listIndex = 2;
                    } else if (script[scriptPos + 2] == 1) {
                        listIndex = 3;
                    } else if (script[scriptPos + 2] == 2) {
                        listIndex = 0;
                    }

                    Actor actor;
                    for(actor = actorLists[listIndex]; actor != null && ((actor.flags & 0x800) == 0 || actor.tag != script[scriptPos + 3]); actor = actor.next) {
                        ;
                    }

                    cameraFocus = actor;
                } else {
                    cameraFocus = player;
                }

                targetX = cameraFocus.worldX() - 30720;
                targetY = cameraFocus.worldY() - 34432;
                break;
            case 4:
                cameraMode = 2;
            case 1:
                // Kind 3 centres on an object's box; kind 4 uses a sprite offset within a chunk.
                if (script[scriptPos + 2] == 3) {
                    targetX = getPosX(script[scriptPos + 4], script[scriptPos + 3]) + (getObjectWidth(script[scriptPos + 4], script[scriptPos + 3]) / 2 << 8);
                    targetY = getPosY(script[scriptPos + 4], script[scriptPos + 3]) + (getObjectHeight(script[scriptPos + 4], script[scriptPos + 3]) / 2 << 8);
                } else if (script[scriptPos + 2] == 4) {
                    short chunk = script[scriptPos + 4];
                    int chunkType = chunkMap[chunk] & 0x1f;
                    targetX = Actor.spriteOffsetX(chunkType, script[scriptPos + 3]) + (tileToX(chunk) << 8);
                    targetY = Actor.spriteOffsetY(chunkType, script[scriptPos + 3]) + (tileToY(chunk) << 8);
                }

                targetX -= 30720;
                targetY -= 34432;
                break;
            case 6:
                if (script[scriptPos + 2] > 0) {
                    // Seconds are converted to milliseconds; a non-positive count gives -1.
                    scriptWait = script[scriptPos + 2] * 1000;
                } else {
                    scriptWait = -1;
                }

                cameraMode = 1;
                break;
            case 7:
                scriptWait = script[scriptPos + 2] * 1000;
                break;
            case 8:
                scriptWait = 0;
                break;
            case 9:
                messageCounter = 0;
                messageText = getString(script[scriptPos + 2]);
                messageOffset = 0;
                messageParam = script[scriptPos + 3];
                break;
            default:
                break;
        }

        targetX = Math.max(0, targetX);
        targetY = Math.max(0, targetY);
        targetX = Math.min(targetX, mapPixelWidth - 240 - 1 << 8);
        targetY = Math.min(targetY, mapPixelHeight - 269 - 1 << 8);
        // Opcodes 7, 8 and 9 leave the scroll speed unchanged.
        if (script[scriptPos + 1] != 7 && script[scriptPos + 1] != 8 && script[scriptPos + 1] != 9) {
            if (cameraMode == 2) {
                int signX = targetX - cameraFixedX > 0 ? 1 : -1;
                int signY = targetY - cameraFixedY > 0 ? 1 : -1;
                // Speed spreads the distance over 7000 units and is raised to ±65 when 70 steps
                // would cover less than one tile (4608). Example: a distance of 140000 gives 20;
                // 20 * 70 = 1400 < 4608, so 65 is used.
                scrollSpeedX = (targetX - cameraFixedX) / 7000;
                scrollSpeedY = (targetY - cameraFixedY) / 7000;
                if (Math.abs(scrollSpeedX * 70) < 18 * 256) {
                    if (signX < 0) {
                        scrollSpeedX = -65;
                    } else {
                        scrollSpeedX = 65;
                    }
                }

                if (Math.abs(scrollSpeedY * 70) < 18 * 256) {
                    if (signY < 0) {
                        scrollSpeedY = -65;
                    } else {
                        scrollSpeedY = 65;
                    }
                }
            } else {
                scrollSpeedX = 0;
                scrollSpeedY = 0;
            }
        }

        return false;
    }

    /**
     * Keeps a single record: overwrites the first existing one, otherwise adds one. Byte 0 holds
     * savedSetting truncated to a byte. Returns false on any failure, and the store is still
     * closed in finally.
     */
    private static boolean saveGame() {
        RecordStore store = null;
        RecordEnumeration records = null;

        try {
            store = RecordStore.openRecordStore("Gangstar2", true);
            records = store.enumerateRecords(null, null, false);
            saveBuffer[0] = (byte) savedSetting;
            saveBuffer[1] = savedToggle;
            saveBuffer[2] = savedValue;
            if (records.hasNextElement()) {
                store.setRecord(records.nextRecordId(), saveBuffer, 0, saveBuffer.length);
            } else {
                store.addRecord(saveBuffer, 0, saveBuffer.length);
            }
        } catch (Exception ex) {
            return false;
        } finally {
            if (records != null) {
                records.reset();
                records.destroy();
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }

            System.gc();
        }

        return true;
    }
}
