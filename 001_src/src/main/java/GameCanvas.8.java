import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  static int frameDelay = 100;
  private static int gameState;
  static boolean settingFlag0 = true;
  static boolean settingFlag1 = true;
  private static int boardOffsetX;
  static Graphics graphics = null;
  static long frameCount = 0L;
  static int[][] targetMarkers;
  static short[][] layerObjects;
  static SpriteSheet[] sprites;
  static int screenOffsetX;
  static int screenOffsetY;
  public static boolean showRadar;
  private static boolean hideIndicators;
  static Entity player;
  static byte settingByte0;
  static byte settingByte1;
  static byte settingByte2;
  static byte settingByte3;
  static byte settingByte4;
  static short settingShort;
  static final int[] cellLabels;
  static short bonusValue;
  static int chargeValue;
  static Entity targetEntity;
  static int activeCell;
  static boolean markerEnabled;
  static boolean targetReached;
  private static int scrollX;
  private static int scrollY;
  private static Icon valueIcon;
  private static Icon markIcon;
  private static SpriteSheet smallFont;
  static SpriteSheet font;
  private static String[] messages;
  private static int[] messageValues;
  private static int messageCount;
  private static int messageTimer;
  public static int redrawFlags;
  private static boolean showTargets;
  private static int[] topGradient;
  private static int[] bottomGradient;
  public static int barTop;
  static int loadingTextIndex;
  private static int levelType;
  private static short indicatorFlags;
  static boolean radarHidden;
  static boolean buttonsHidden;
  static boolean arrowsHidden;
  private static int dialogTimer;
  private static int activeDialog;
  private static int bobPhase;
  private static int dialogMode;
  private static final byte[] visibleTypes;
  static int radarScaleX;
  static int radarScaleY;
  static byte[] layerOrder;
  private static int mapCellWidth;
  private static int mapCellHeight;
  static int viewX;
  static int viewY;
  
  private static void drawCell(int x, int y, int textX, int textY, int value)
  {
    if (value < 1) {
      return;
    }
    valueIcon.setFrame(value - 1);
    valueIcon.x = x;
    valueIcon.y = y;
    valueIcon.draw(graphics);
    // The low 16 bits are printed before text 10 and the high 16 after it; a high half of 0xFFFF
    // shifts to -1, which drops the suffix.
    int packed = cellLabels[value];
    drawNumberText(textX, textY - 1, packed & 0xFFFF, 10, packed >> 16);
  }
  
  private static void drawBonus(int x, int y, int textX, int textY)
  {
    if (((redrawFlags & 0x100) == 0) || (gameState == 8))
    {
      markIcon.setFrame(9);
      markIcon.x = x;
      markIcon.y = y;
      markIcon.draw(graphics);
    }
    drawNumberText(textX, textY, -1, -1, bonusValue);
  }
  
  private static void drawStripes(int x, int y, int cursorPos, boolean blink)
  {
    drawStripeCells(x, y, cursorPos, blink, 5);
  }
  
  private static void drawStripeCells(int x, int y, int cursorPos, boolean blink, int totalCells)
  {
    markIcon.setFrame(8);
    markIcon.y = y;
    valueIcon.setFrame(7);
    valueIcon.y = y;
    // Cells are 18 pixels apart; activeCell counts from 1, and its blink toggles every 2 frames.
    boolean flag = true;
    for (int i = 0; i < totalCells; i++)
    {
      // once the cursor (or the blinking active cell) is reached, the rest use the highlighted icon
      if ((i == cursorPos) || ((i == activeCell - 1) && (blink) && (frameCount / 2L % 2L == 0L))) {
        flag = false;
      }
      if (flag)
      {
        markIcon.x = x;
        markIcon.draw(graphics);
      }
      else
      {
        valueIcon.x = x;
        valueIcon.draw(graphics);
      }
      x += 18;
    }
  }
  
  private static void drawPowerMeter()
  {
    graphics.setColor(16777215);
    graphics.drawLine(98, 304, 98, 310);
    int reversedHealth = Math.abs(player.speed);
    short maxhealth = Entity.stats[Entity.statIndex][6];
    for (int p = 0; p < 5; p++)
    {
      // Segment p covers the speed range from maxhealth*p/5 to maxhealth*(p+1)/5. It is full once
      // passed, partly filled when inside the range, and black otherwise.
      int i1 = maxhealth * p / 5;
      int i2 = maxhealth * (p + 1) / 5;
      graphics.setColor(16777215);
      graphics.drawRect(99 + p * 6, 304 - p - 1, 6, p + 6 + 1);
      if (i2 <= reversedHealth)
      {
        if (p > 2) {
          // The shift binds after the subtraction. Segments 3 and 4 get green 102 and 0, while
          // segments 0 to 2 get red 153, 204 and 255 with full green, so the meter runs from green
          // to red.
          graphics.setColor(255, 255 * (5 - p - 1 << 1) / 5, 0);
        } else {
          graphics.setColor(255 - 255 * (2 - p) / 5, 255, 0);
        }
        graphics.fillRect(99 + p * 6, 304 - p, 6, p + 6);
      }
      else if ((i1 < reversedHealth) && (i2 > reversedHealth))
      {
        if (p > 2) {
          graphics.setColor(255, 255 * (5 - p - 1 << 1) / 5, 0);
        } else {
          graphics.setColor(255 - 255 * (2 - p) / 5, 255, 0);
        }
        // i2 > i1 holds in this branch, so there is no division by zero; e.g. maxhealth 500 and
        // speed 150 fill 3 of the 6 pixels of segment 1.
        int i3 = (reversedHealth - i1) * 6 / (i2 - i1);
        graphics.fillRect(99 + p * 6, 304 - p, i3, p + 6);
        graphics.setColor(0);
        graphics.fillRect(99 + p * 6 + i3, 304 - p, 6 - i3, p + 6);
      }
      else
      {
        graphics.setColor(0);
        graphics.fillRect(99 + p * 6, 304 - p, 6, p + 6);
      }
    }
    
    int i;
    // The value is clamped to maxhealth, divided by 27 and squared, so the sign of speed drops
    // out; e.g. speed 270 with frameDelay 100 shows 1. frameDelay must be non-zero.
    if (Math.abs(player.speed) > Math.abs(maxhealth)) {
      i = maxhealth / 27;
    } else {
      i = player.speed / 27;
    }
    int note = i * i;
    drawNumberText(82, 301, -1, -1, note / frameDelay);
  }
  
  private static void drawGradientBar(boolean rgb)
  {
    int[] i = new int[3];
    int[] arrayOfInt1;
    if (rgb) {
      arrayOfInt1 = topGradient;
    } else {
      arrayOfInt1 = bottomGradient;
    }
    for (int c = 0; c < i.length; c++)
    {
      // Per-channel step: the colour delta in 8.8 fixed point spread over 8 stripes. Index 0 is
      // blue and index 2 is red.
      i[c] = ((arrayOfInt1[1] >> (c << 3) & 0xFF) - (arrayOfInt1[0] >> (c << 3) & 0xFF));
      i[c] = (i[c] << 8) / 8;
    }
    int r = arrayOfInt1[0] >> 16 & 0xFF;
    int g = arrayOfInt1[0] >> 8 & 0xFF;
    int b = arrayOfInt1[0] & 0xFF;
    if (rgb) {
      for (int c = 0; c < 8; c++)
      {
        // Each step truncates back to a whole value, and the first stripe is already one step past
        // gradient[0]; e.g. a delta of 80 gives +10 per stripe and ends exactly on gradient[1].
        r = (r << 8) + i[2] >> 8 & 0xFF;
        g = (g << 8) + i[1] >> 8 & 0xFF;
        b = (b << 8) + i[0] >> 8 & 0xFF;
        graphics.setColor(r << 16 & 0xFF0000 | g << 8 & 0xFF00 | b & 0xFF);
        graphics.fillRect(c * 30, 0, 30, 18);
      }
    } else {
      for (int c = 0; c < 8; c++)
      {
        r = (r << 8) + i[2] >> 8 & 0xFF;
        g = (g << 8) + i[1] >> 8 & 0xFF;
        b = (b << 8) + i[0] >> 8 & 0xFF;
        graphics.setColor(r << 16 & 0xFF0000 | g << 8 & 0xFF00 | b & 0xFF);
        graphics.fillRect(c * 30, 287, 30, 33);
      }
    }
    if (rgb)
    {
      graphics.setColor(8559870);
      graphics.drawLine(0, 17, 240, 17);
    }
    else
    {
      graphics.setColor(16614905);
      graphics.drawLine(0, 287, 240, 287);
      graphics.setColor(7154035);
      graphics.drawLine(0, 319, 240, 319);
    }
  }
  
  static void drawGradientPanel(int top, int bottom)
  {
    // The fill lies strictly between the two lines; with bottom <= top + 1, fillRect gets no
    // height and draws nothing.
    int i = bottom - (top + 1);
    for (int c = 0; c < 240; c += 3)
    {
      graphics.setColor(c + 15, 41 + 80 * c / 240, 115 + 30 * c / 240);
      graphics.fillRect(c, top + 1, 3, i);
    }
    graphics.setColor(237, 155, 178);
    graphics.drawLine(0, top, 240, top);
    graphics.setColor(54, 20, 57);
    graphics.drawLine(0, bottom, 240, bottom);
  }
  
  /**
   * A value of -1 in value1 or value3 means omit it, so -1 itself cannot be printed. When both are
   * omitted, text value2 is drawn in smallFont instead.
   */
  private static void drawNumberText(int x, int y, int value1, int value2, int value3)
  {
    if (value1 != -1) 
    {
        if (value3 != -1)
        {
            String strA = value1 + getText(value2);
            strA += value3;
            font.drawString(graphics, strA, x, y - 1, 17);
        }
        else
        {
            font.drawString(graphics, value1 + getText(value2), x, y - 1, 17);
        }
    }
    else 
    {
        if (value3 != -1) 
        {
            font.drawString(graphics, getText(value2) + value3, x, y - 1, 17);
        } 
        else 
        {
            smallFont.drawText(graphics, value2, x, y - 1, 17);
        }
    }
  }
  
  private static void drawRadar()
  {
    if ((gameState == 7) || (showRadar))
    {
      // The clip limits the bottom gradient to the 60 pixels behind the radar, and the full clip
      // is restored before the circle is drawn.
      graphics.setClip(0, 287, 60, 33);
      drawGradientBar(false);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(11665597);
      graphics.fillArc(19, 280, 40, 40, 0, 360);
      graphics.setColor(723209);
      graphics.fillArc(20, 281, 38, 38, 0, 360);
      graphics.setColor(7154035);
      graphics.drawLine(39, 282, 39, 318);
      graphics.drawLine(21, 300, 57, 300);
    }
    if (layerObjects != null) {
      for (int p = 0; p < layerOrder.length; p++)
      {
        int i = layerOrder[p] & 0x1F;
        if (layerObjects[i] != null)
        {
          short[] objects = layerObjects[i];
          for (int p2 = 0; p2 < objects.length; p2 += 6) {
            // Six shorts per object. At index 3, a set sign bit hides the object, the low 4 bits
            // index visibleTypes, and the bits from 8 up must equal the layer position p.
            if ((objects[p2 + 3] >= 0) && (visibleTypes[(objects[(p2 + 3)] & 0xF)] != 0) && (objects[(p2 + 3)] >> 8 == p))
            {
              int i2 = objects[p2] + tileToX(p);
              int i3 = objects[(p2 + 1)] + tileToY(p);
              graphics.setColor(16744448);
              graphics.setClip(0, 0, 240, 320);
              drawRadarDot(i2 - scrollX, i3 - scrollY, false);
            }
          }
        }
      }
    }
    if ((showTargets) && (targetMarkers != null)) {
      for (int p = 0; p < targetMarkers.length; p++) {
        if (targetMarkers[p] != null)
        {
          int[] i = targetMarkers[p];
          // Five ints per marker; index 4 packs width in the low 16 bits and height in the high
          // 16, so adding half of each moves the dot to the marker centre.
          for (int p2 = 0; p2 < i.length; p2 += 5)
          {
            // Colour pulses from cyan to red over 16 frames.
            int i2 = (int)((frameCount & 0xFL) * 255L / 15L);
            graphics.setColor(i2, 255 - i2, 255 - i2);
            graphics.setClip(0, 0, 240, 320);
            int i3 = i[p2] + tileToX(p2) + (i[(p2 + 4)] & 0xFFFF) / 2;
            int i4 = i[(p2 + 1)] + tileToY(p2) + (i[(p2 + 4)] >>> 16) / 2;
            drawRadarDot(i3 - scrollX, i4 - scrollY, true);
            // drawPointer takes 8.8 fixed-point coordinates.
            drawPointer(i3 << 8, i4 << 8, false, false, false, false);
          }
        }
      }
    }
  }
  
  private static void drawRadarDot(int x, int y, boolean clampToEdge)
  {
    if (radarHidden) {
      return;
    }
    int dotX;
    int dotY;
    int dotW;
    int dotH;
    if (gameState == 10)
    {
      int worldX = x + scrollX;
      int worldY = y + scrollY;
      // Map view: split the position into cells of 18 << 8 units plus a remainder, then scale each
      // cell to mapCellWidth by mapCellHeight. E.g. worldX 16128 with width 10 gives cell 3 and
      // remainder 2304, which is 5 pixels into the cell.
      int cellX = worldX / 18 >> 8;
      int restX = worldX - (cellX * 18 << 8);
      int cellY = worldY / 18 >> 8;
      int restY = worldY - (cellY * 18 << 8);
      dotX = boardOffsetX + cellX * mapCellWidth + (restX * mapCellWidth / 18 >> 8) - 2;
      dotY = 0 + cellY * mapCellHeight + (restY * mapCellHeight / 18 >> 8) - 2;
      dotW = 5;
      dotH = 5;
    }
    else
    {
      // Radar view: offset from the player in pixels, scaled by 17 / radarScale.
      int deltaX = x + scrollX - (player.x >> 8);
      int deltaY = y + scrollY - (player.y >> 8);
      dotX = deltaX * 17 / radarScaleX;
      dotY = deltaY * 17 / radarScaleY;
      int distanceSq;
      // dots outside the radar circle are dropped or pushed to its rim
      if ((distanceSq = dotX * dotX + dotY * dotY) >= 324)
      {
        if (!clampToEdge) {
          return;
        }
        // 324 is 18 squared; kept dots are pulled to radius 19, and isqrt always gets at least 324
        // here.
        dotX = dotX * 19 / isqrt(distanceSq);
        dotY = dotY * 19 / isqrt(distanceSq);
      }
      // The shifts add 38 and 299 in all, centring the 3x3 dot on the radar circle drawn around
      // (39, 300).
      dotX += 10;
      dotY += 10;
      dotX += 28;
      dotY += 289;
      dotW = 3;
      dotH = 3;
    }
    graphics.fillRect(dotX, dotY, dotW, dotH);
  }
  
  private static void drawPointer(int x, int y, boolean dir, boolean s, boolean noArrow, boolean withLabel)
  {
    if (hideIndicators) {
      return;
    }
    if (gameState == 10) {
      return;
    }
    // True only when indicatorFlags lies in 0..31: OR-ing 0x1F gives 31 only if no higher bit, the
    // sign bit included, is set.
    boolean flag1 = (indicatorFlags | 0x1F) == 31;
    boolean flag2 = ((indicatorFlags & 0x2) == 2) && (markerEnabled);
    boolean flag3 = ((indicatorFlags & 0x10) == 16) && ((player.kinds[0] != 4) || ((player.flags & 0x800) == 0));
    if ((withLabel) && (flag1) && ((flag2) || (flag3))) {
      return;
    }
    int i6 = 18;
    int height = 269;
    // Viewport height in 8.8 fixed point: 68864 is 269 << 8, and 65792 below is 257 << 8, the
    // shorter view used while a dialog shows.
    int top = 68864;
    if ((activeDialog >= 0) || ((dialogTimer > 0) && (dialogMode == 0)))
    {
      i6 = 30;
      height = 257;
      top = 65792;
    }
    // Centre of the view in 8.8 units; 30720 is 120 << 8, half the 240-pixel width, so the test
    // below is a half-extent box check.
    int x2 = viewX + 30720;
    int y2 = viewY + top / 2;
    int poly0 = x - x2;
    int poly1 = y - y2;
    if ((Math.abs(poly0) < 30720) && (Math.abs(poly1) < top / 2))
    {
      graphics.setClip(0, i6, 240, height);
      int l2 = 0;
      // The bob offset is subtracted in 8.8 units before the shift, so the marker floats with
      // bobPhase.
      int l3 = 12 * sine(bobPhase << 2 & 0xFF) / 3;
      int x3 = (x >> 8) + screenOffsetX;
      int y3 = (y - l3 >> 8) + screenOffsetY - 24;
      if (dir)
      {
        if (((levelType != 8) || ((indicatorFlags & 0x2) == 0) || ((indicatorFlags & 0x4) != 0)) && (levelType != 88)) {
          for (int h = 0; h < 12; h++)
          {
            graphics.setColor(10027161);
            graphics.drawLine(x3 - (12 - h) / 3, y3 + h, x3, y3 + h);
            graphics.setColor(13369565);
            graphics.drawLine(x3 + 1, y3 + h, x3 + 1 + (12 - h) / 3, y3 + h);
            graphics.setColor(14483660);
            graphics.drawLine(x3 - (12 - h) / 3, y3 - h, x3, y3 - h);
            graphics.setColor(16738047);
            graphics.drawLine(x3 + 1, y3 - h, x3 + 1 + (12 - h) / 3, y3 - h);
          }
        }
      }
      else if (!s)
      {
        y3 -= 9;
        // Triangle pointing down in the current colour, 6 pixels each side on the top row,
        // narrowing to 0 at row 17.
        for (int h = 0; h < 18; h++) {
          graphics.drawLine(x3 - (18 - h) / 3, y3 + h, x3 + (18 - h) / 3, y3 + h);
        }
      }
    }
    else if ((!arrowsHidden) && (!noArrow))
    {
      // off-screen target: draw an arrow at the screen edge pointing towards it
      if (Math.abs(poly0 / 269) < Math.abs(poly1 / 240))
      {
        // This branch needs |poly1| of at least 240, so the divisor is non-zero, and the offset
        // from 120 stays under 110, keeping the 10-pixel arrow half-width on screen.
        int h = (int)(120L + 110L * poly0 * 240L / Math.abs(poly1 * 269));
        int l3;
        int z;
        if (poly1 > 0)
        {
          l3 = i6 + height - 10 - 1;
          z = 1;
        }
        else
        {
          l3 = i6 + 10;
          z = -1;
        }
        // Filled in the caller's current colour, then outlined in white.
        for (int h2 = 0; h2 < 10; h2++) {
          graphics.drawLine(h - (10 - h2), l3 + h2 * z, h + (10 - h2), l3 + h2 * z);
        }
        graphics.setColor(16777215);
        graphics.drawLine(h - 10, l3, h, l3 + z * 10);
        graphics.drawLine(h + 10, l3, h, l3 + z * 10);
        graphics.drawLine(h - 10, l3, h + 10, l3);
        if (withLabel)
        {
          font.setPalette(1);
          if (((targetEntity == null) || ((player.flags & 0x200) == 0) || (targetReached)) && ((markerEnabled) || ((player.flags & 0x4) == 0)))
          {
            // Anchors 33 and 17 are BOTTOM|HCENTER and TOP|HCENTER in Graphics terms, so the label
            // sits inward of the arrow; 10 and 6 below are RIGHT|VCENTER and LEFT|VCENTER.
            if (z == 1) {
              font.drawText(graphics, 48, h, l3 - 1, 33);
            } else {
              font.drawText(graphics, 48, h, l3 + 1, 17);
            }
          }
        }
      }
      else
      {
        // Here |poly0| is at least 269, otherwise the target would have been on screen, so the
        // divisor is non-zero.
        int h = (int)(height / 2 + i6 + (long)((height - 20) / 2) * poly1 * height / Math.abs(poly0 * 240));
        int l3;
        int z;
        if (poly0 > 0)
        {
          l3 = 229;
          z = 1;
        }
        else
        {
          l3 = 10;
          z = -1;
        }
        for (int h2 = 0; h2 < 10; h2++) {
          graphics.drawLine(l3 + h2 * z, h - (10 - h2), l3 + h2 * z, h + (10 - h2));
        }
        graphics.setColor(16777215);
        graphics.drawLine(l3, h - 10, l3 + z * 10, h);
        graphics.drawLine(l3, h + 10, l3 + z * 10, h);
        graphics.drawLine(l3, h - 10, l3, h + 10);
        if (withLabel)
        {
          font.setPalette(1);
          if (((targetEntity == null) || ((player.flags & 0x200) == 0) || (targetReached)) && ((markerEnabled) || ((player.flags & 0x4) == 0)))
          {
            if (z == 1) {
              font.drawText(graphics, 48, l3 - 1, h, 10);
            } else {
              font.drawText(graphics, 48, l3 + 1, h, 6);
            }
          }
        }
      }
    }
  }
  
  private static void drawEntityBar(Entity entity)
  {
    int x = (entity.x >> 8) + screenOffsetX;
    int top = entity.y - entity.offsets[9];
    int y = Math.max((top >> 8) + screenOffsetY, 16);
    int pEntity = chargeValue;
    int x2;
    int what;
    if (entity.kinds[0] == 4)
    {
      x2 = 65;
      what = 255;
    }
    else
    {
      if (entity.kinds[0] == 6)
      {
        pEntity <<= 1;
        x2 = 68;
      }
      else
      {
        x2 = 67;
      }
      what = 16746029;
    }
    int width;
    // The bar reaches its full 54 pixels at a charge of 1500, or at 750 for kind 6, which doubles
    // the charge.
    if ((width = pEntity * 18 / 500) > 54) {
      width = 54;
    }
    graphics.setColor(16777215);
    graphics.fillRect(x - 27 - 1, y - 3, 56, 6);
    graphics.setColor(what);
    graphics.fillRect(x - 27, y - 2, width, 4);
    barTop = y - 11;
    font.drawText(graphics, x2, x, y - 4, 33);
  }
  
  static void showMessage(String theString, int theValue, boolean replaceCurrent)
  {
    // Replacing overwrites the head and restarts its timer; the count only ever changes here from
    // 0 to 1.
    if (replaceCurrent)
    {
      messageTimer = 0;
      messages[0] = theString;
      messageValues[0] = theValue;
      if (messageCount == 0) {
        messageCount = 1;
      }
      redrawFlags |= 0x1;
    }
    else
    {
      // The queue holds five messages; when it is full the oldest is dropped first, so the new one
      // lands in the last used slot.
      messageCount += 1;
      while (messageCount > 5) {
        dropMessage();
      }
      messages[(messageCount - 1)] = theString;
      messageValues[(messageCount - 1)] = theValue;
      // The timer restarts only when this is the sole message; otherwise the message waits its
      // turn.
      if (messageCount == 1)
      {
        messageTimer = 0;
        redrawFlags |= 0x1;
      }
    }
  }
  
  private static void dropMessage()
  {
    if (messageCount > 0)
    {
      messageCount -= 1;
      // All slots shift left; the last one keeps a stale copy, which messageCount excludes.
      for (int j = 1; j < 5; j++)
      {
        messages[(j - 1)] = messages[j];
        messageValues[(j - 1)] = messageValues[j];
      }
      redrawFlags |= 0x1;
    }
  }
  
  private static void clearMessages()
  {
    while (messageCount > 0) {
      dropMessage();
    }
  }
   
  private static void drawArrowIcon(int x, int y, boolean selected, int state, int fillColor, int lineColor)
  {
    graphics.setColor(lineColor);
    graphics.drawLine(4, 309, 16, 309);
    graphics.drawLine(3, 309, 10, 316);
    graphics.drawLine(17, 309, 10, 316);
    graphics.setColor(fillColor);
    for (int p = 0; p != 11; p++)
    {
      int x2 = p + 10 - 5;
      graphics.drawLine(x2, 310, x2, 315 - Math.abs(p - 5));
    }
  }
  
  private static void drawFrameBorders()
  {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 36);
    graphics.fillRect(0, 281, 240, 39);
    if ((!buttonsHidden) || (dialogMode != -1)) {
      drawButtons(-1, -1, 44);
    }
    // The clip is left on the play area between the bars, so later drawing stays inside it.
    graphics.setClip(0, 18, 240, 269);
  }
  
  private static void drawLoadingScreen()
  {
    int red = 0;
    int green = 0;
    int blue = 0;
    for (int i4 = 0; i4 < 320; i4 += 2)
    {
      red = (byte)((255 * (320 - i4) + i4 * 250) / 320);
      green = (byte)((127 * (320 - i4) + i4 * 255) / 320);
      blue = (byte)((0 * (320 - i4) + i4 * 152) / 320);
      graphics.setColor((red << 16) + (green << 8) + blue);
      graphics.fillRect(0, i4, 240, 2);
    }
    sprites[24].drawFrame(graphics, 1, 120, 140, 0, 0, 0);
    font.setPalette(0);
    font.drawString(graphics, getText(2), 120, 140, 17);
    font.drawText(graphics, 263 + loadingTextIndex, 120, 250, 17);
  }
}
