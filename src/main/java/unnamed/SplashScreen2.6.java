package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen2 extends GameCanvas implements GameTables {

  public static byte[] spriteData = new byte[0x621];
  public static byte[] layoutData  =  new byte[0x280];
  public static byte[] angleTable  =  new byte[360];
  public static int stageIndex;
  public static byte[] flags = new byte[ 0x7D0 ];
  public static int tick;
  public static Graphics screenGraphics;
  public static int cameraX;
  public static Image blendImage = Image.createImage(240, 78);
  /**
   * Sized to hold exactly the 48x24 block read in player state 8.
   */
  private int[] pixelBuffer = new int[1152];
  public static int scrollAxis;
  public static Image images[] = new Image[128];
  public static int gameState = 0;
  public static int stateArgs[] = {0, 0, 0, 0, 0};

  public static int animFrame = 0;
  public static int animData[] = new int[64];
  public static int hitFlags[] = new int[64];
  public static int frameCounter2 = 0;
  public static int flashTimer;

  public static int weaponId;
  public static int comboCount;
  public static int spawnCooldown;
  public static int bonusIndex2;

  /**
   * These arrays are parallel and indexed by slot. A unitType of -1 marks a slot the passes skip.
   */
  public static int unitType[] = new int[96];
  public static int spriteX[] = new int[96];
  public static int spriteY[] = new int[96];
  public static int altitudes[] = new int[96];
  public static int unitWidth[] = new int[96];
  public static int unitHeight[] = new int[96];
  public static int dirs[] = new int[96];
  public static int entityAnimFrame[] = new int[96];
  public static int entityVariant[] = new int[96];
  public static int entityOffsetX[] = new int[96];
  public static int entityOffsetY[] = new int[96];
  public static int entityState[] = new int[96];
  public static int barWidths[] = new int[96];
  public static int entitySubtype[] = new int[96];
  public static int entityTimer[] = new int[96];
  public static int entityCounter[] = new int[96];
  public static int entityAux[] = new int[96];
  public static int animTimer;
  public static int alertCounter;
  public static int effectTypes[] = new int[32];
  public static int configId;
  public static int flagA;
  public static int auraTimer;
  public static int attackStep;
  public static int attackCount;

  // Draws the entities and the player in fixed layers, one pass per layer.
  public void renderSprites() {
    // Positions are stored in hundredths of a pixel. cameraX scrolls x when scrollAxis is 0 and y
    // otherwise. attackStep and attackCount are added to every entity and player position alike.
    int camX = 0, camY = 0, sx, sy;
    if (scrollAxis == 0) {
      camX = cameraX / 100;
    } else {
      camY = cameraX / 100;
    }
    screenGraphics.setClip(0, 0, 240, 216);

    // Each pass walks slots 1-95 and skips slots whose unitType is -1; slot 0 is drawn separately
    // below. Later passes paint over earlier ones, so moving a case to another pass changes its
    // layer. Several cases also advance timers or free slots here, so this must run only once per
    // tick.
    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + attackStep;
        sy = spriteY[idx] / 100 - camY + attackCount;
        switch (unitType[idx]) {
          case 41:
            drawImageRegion(
              screenGraphics, images[3], 48 + 24 * (entityTimer[idx] / 2), 0,
              24, 24, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
            break;

          case 55:
            // The image index is 10 + t/12 - t/24: t=0 gives 10, t=12 and t=24 give 11, and t=36
            // gives 12.
            screenGraphics.drawImage(images[ 10 + (entityTimer[idx] / 12) -
            entityTimer[idx]  / 24], sx, sy, Graphics.TOP | Graphics.LEFT);
            break;

          case 64:
            screenGraphics.drawImage(images[4], sx, sy, Graphics.TOP | Graphics.LEFT);
            break;
        }
      }
    }

    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + attackStep;
        sy = spriteY[idx] / 100 - camY + attackCount;
        switch (unitType[idx]) {
          case 36:
            // Alternates images 17 and 16 on each frameCounter2 step.
            screenGraphics.drawImage(
              images[17 - (frameCounter2 % 2)], sx - 6, sy - 6, Graphics.TOP | Graphics.LEFT);
            break;

          case 38:
            screenGraphics.drawImage(
              images[17 - (frameCounter2 % 2)], sx + 6, sy + 5, Graphics.TOP | Graphics.LEFT);
            break;

          case 62:
            drawImageRegion(
              screenGraphics, images[3], 24 * (5 + (frameCounter2 % 2)), 48,
              24, 24, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
            break;

          case 66:
            drawImageRegion(
              screenGraphics, images[3], 96, 48, 24, 24, 0, sx, sy,
              Graphics.TOP | Graphics.LEFT);
            break;

          case 108:
            // Subtype 5 of type 108 is drawn in this earlier pass; other subtypes are drawn in the
            // main pass, above it.
            if (entitySubtype[idx] == 5) {
              drawImageRegion(
                screenGraphics, images[100 + entityVariant[idx]],
                24 * (entityAnimFrame[idx] / 2) + dirs[idx] * 48, 0, 24, 32,
                0, sx, sy - 8, Graphics.TOP | Graphics.LEFT);
            }
            break;
        }
      }
    }

    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + attackStep;
        sy = spriteY[idx] / 100 - camY + attackCount;
        switch (unitType[idx]) {
          case 14:
          case 7:
          case 8:
            int spread;
            // Type 14 draws no base icon. Types 7 and 8 take the 16x16 icon at x 136 or 152.
            if (unitType[idx] == 14)
              spread = 18;
            else {
              spread = 16;
              drawImageRegion(
                screenGraphics, images[3], 136 + 16 * (unitType[idx] - 7), 96,
                16, 16, 0, sx + 4, sy + 4, Graphics.TOP | Graphics.LEFT);
            }

            // pick a new random spark position
            if (entityTimer[idx] == 7) {
              entityCounter[idx] = nextRandom(spread);
              entityAux[idx] = nextRandom(spread);
            }
            // Timers 8, 9 and 10 show the three 9x9 spark frames at x 152, 161 and 170.
            if (entityTimer[idx] >= 8) {
              drawImageRegion(
                screenGraphics, images[3], 152 + 9 * (entityTimer[idx] - 8), 184,
                9, 9, 0, sx + entityCounter[idx],
                sy + entityAux[idx], Graphics.TOP | Graphics.LEFT);
            }

            // After 10 the timer restarts at nextRandom(7), which sets the delay before the next
            // spark. Counting up, it passes 7 again and picks a new position.
            if ((++entityTimer[idx]) > 10) {
              entityTimer[idx] = nextRandom(7);
            }
            break;

          case 9:
            drawImageRegion(
              screenGraphics, images[3], 216, 72, 24, 24, 0, sx, sy,
              Graphics.TOP | Graphics.LEFT);
            break;

          case 10:
            screenGraphics.setColor(0x242F3C);
            // The shadow narrows as altitude rises while the sprite is lifted by altitude/100. At
            // altitude 1800, size is 3, the ellipse is 9x5 and the sprite sits 18 pixels up.
            int size = altitudes[idx] / 600;
            screenGraphics.fillArc(
              (sx + 7 + size / 2), (sy + 19 + size / 2), 12 - size,
              6 - size / 2, 0, 360);
            drawImageRegion(
              screenGraphics, images[3], 216, 120, 24, 24, 0, sx,
              sy - altitudes[idx] / 100, Graphics.TOP | Graphics.LEFT);
            break;

          case 11:
            screenGraphics.setColor(0x242F3C);
            size = altitudes[idx] / 200;
            screenGraphics.fillArc(
              (sx - 1 + size / 2), (sy + 12 + size / 2), 18 - size,
              6 - size / 3, 0, 360);
            drawImageRegion(
              screenGraphics, images[3], 108, 168, 16, 16, 0, sx,
              sy - altitudes[idx] / 100, Graphics.TOP | Graphics.LEFT);
            break;

          case 22:
            // Same state 6 rule as for types 100-111 in the main pass.
            if (entityState[idx] == 6) {
              if (entityTimer[idx] >= 3) {
                drawImageRegion(
                  screenGraphics, images[3], 168, 96, 24, 13, 0, sx,
                  sy + 4, Graphics.TOP | Graphics.LEFT);
                break;
              }
              sy += new int[]{
                0, -2, 4}[entityTimer[idx]];
            }
            // Below 24 the timer indexes layoutData 603-626, inside its 640 bytes. Timers 24, 25
            // and 26 then play three frames, and larger values draw nothing.
            if (entityTimer[idx] < 24) {
              screenGraphics.setColor(0x242F3C);
              size = altitudes[idx] / 1200;
              screenGraphics.fillArc(
                (sx + 2 + size / 2), (sy + 18 + size / 2), 20 - size,
                10 - size / 2, 0, 360);
              drawImageRegion(
                screenGraphics, images[3], 24 * (5 +
                layoutData[603 + entityTimer[idx]]), 120, 24, 24, 0,
                sx, sy - altitudes[idx] / 100, Graphics.TOP | Graphics.LEFT);
              break;
            }
            switch (entityTimer[idx]) {
              case 26:
                drawImageRegion(
                  screenGraphics, images[3], 216, 144, 24, 32, 0,
                  sx + 0, sy - 8, Graphics.TOP | Graphics.LEFT);
                break;

              case 25:
                drawImageRegion(
                  screenGraphics, images[3], 193, 145, 22, 22, 0,
                  sx + 1, sy + 1, Graphics.TOP | Graphics.LEFT);
                break;

              case 24:
                drawImageRegion(
                  screenGraphics, images[3], 195, 168, 18, 12, 0, sx +
                3, sy + 6, Graphics.TOP | Graphics.LEFT);
                break;
            }
            break;

          case 30:
            if (entityCounter[idx] > 0) {
              // entityCounter 1, 2 and 3 pick the last, middle and first frame. Values above 3
              // give a negative case, draw nothing and still skip the sprite below.
              switch (3 - entityCounter[idx]) {
                case 2:
                  drawImageRegion(
                    screenGraphics, images[3], 216, 144, 24, 32, 0,
                    sx + 0, sy - 8, Graphics.TOP | Graphics.LEFT);
                  break;

                case 1:
                  drawImageRegion(
                    screenGraphics, images[3], 193, 145, 22, 22, 0,
                    sx + 1, sy + 1, Graphics.TOP | Graphics.LEFT);
                  break;

                case 0:
                  drawImageRegion(
                    screenGraphics, images[3], 195, 168, 18, 12, 0, sx +
                  3, sy + 6, Graphics.TOP | Graphics.LEFT);
                  break;
              }
              break;
            }
            // Source x is 0 for timers 0-23 and 48 for 24-36, plus 24 on odd frameCounter2. Above
            // 36 nothing is drawn.
            if (entityTimer[idx] <= 36) {
              drawImageRegion(
                screenGraphics, images[19],
                48 * (entityTimer[idx] / 24) + 24 * (frameCounter2 % 2), 0, 24,
                24, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
            }
            break;

          case 50:
            drawImageRegion(
              screenGraphics, images[3], 144, 0, 24, 24, 0, sx, sy,
              Graphics.TOP | Graphics.LEFT);
            break;

          case 51:
            // From timer 3 on the sprite blinks, showing only on even timers.
            if (entityTimer[idx] <= 2 || entityTimer[idx] % 2 == 0) {
              drawImageRegion(
                screenGraphics, images[3], 168, 120, 24, 24, 0, sx, sy,
                Graphics.TOP | Graphics.LEFT);
            }
            break;

          case 52:
            drawImageRegion(
              screenGraphics, images[3], 168, 0, 24, 24, 0, sx, sy,
              Graphics.TOP | Graphics.LEFT);
            break;

          case 61:
            drawTile(3, sx, sy, 216, 96, 24, 24);
            break;
        }
      }
    }

    // health bar of the current boss
    if (gameState != 150 && 1 <= bonusIndex2 && bonusIndex2 < 0x60 &&
    barWidths[bonusIndex2] > 0) {
      // The bar is drawn between passes, so sprites from later passes can cover it. bonusIndex2
      // must name slot 1-95.
      drawImageRegion(
        screenGraphics, images[3], 0, 0xD9, 0xBB, 0xA, 0, 0x19, 10,
        Graphics.TOP | Graphics.LEFT);
      // The dark rectangle covers the bar from its right end at x 208. With barWidths 40 and a
      // getObjStat value of 100, barW is 150 - 60 = 90. getObjStat must not return 0 here.
      int barW = 150 - (barWidths[bonusIndex2] * 0x96) / getObjStat(bonusIndex2, 0);
      screenGraphics.setColor(0x211001);
      screenGraphics.fillRect(208 - barW, 12, barW, 5);
    }

    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + attackStep;
        sy = spriteY[idx] / 100 - camY + attackCount;

        int imgBase = 100 + entityVariant[idx];
        // For types 100-111 in state 6, timers 0-2 nudge the sprite by 0, -2 and 4 pixels. From 3
        // on only the flattened 24x13 frame is drawn. The lookup has three entries, so the timer
        // must not be negative here.
        if (100 <= unitType[idx] && unitType[idx] <= 111 &&
        entityState[idx] == 6) {
          if (entityTimer[idx] >= 3) {
            drawImageRegion(
              screenGraphics, images[3], 168, 96, 24, 13, 0, sx,
              sy + 4, Graphics.TOP | Graphics.LEFT);
            continue;
          }
          sy += new int[]{
            0, -2, 4}[entityTimer[idx]];

        }

        // cases that break fall back to the generic animated sprite below
        switch (unitType[idx]) {
          // With flags[1] below 26 there is no continue, so control falls into case 1. Type 89
          // then draws the generic sprite from images[89] and blinks like type 1.
          case 89:
            if (flags[1] >= 26) {
              drawImageRegion(
                screenGraphics, images[ 89], 216 +
                24 * (entityAnimFrame[idx] / 8), 0, 24, 24, 0, sx, sy,
                Graphics.TOP | Graphics.LEFT);
              entityAnimFrame[idx] += 1 + nextRandom(4);
              if (entityAnimFrame[idx] >= 16) {
                entityAnimFrame[idx] = 0x0;
              }
              continue;
            }

          case 1:
            // When configId is 151, type 1 is skipped on even frameCounter2 values.
            if (configId == 151 && frameCounter2 % 2 == 0) {
              continue;
            }
            break;

          case 75:
            drawImageRegion(
              screenGraphics, images[ 0x5A], 192, 0, 24, 24, 0, sx, sy,
              Graphics.TOP | Graphics.LEFT);
            continue;

          case 80:
          case 81:
          case 82:
          case 85:
          case 88:
          case 90:
            break;

          // Always reads images[101], whatever entityVariant holds.
          case 83:
            drawImageRegion(
              screenGraphics, images[101],
              24 * (entityAnimFrame[idx] / 2) + dirs[idx] * 48, 0,
              unitWidth[idx], unitHeight[idx], 0, sx, sy, Graphics.TOP | Graphics.LEFT);
            if (!(gameState == 150)) {
              entityAnimFrame[idx] = (entityAnimFrame[idx] + 1) % 4;
            }
            continue;

          // Falls through into the 103/109 draw with imgBase forced to 100, so type 84 ignores
          // entityVariant. Unlike those two types, it advances its own frame.
          case 84:
            imgBase = 100;
            if (!(gameState == 150)) {
              entityAnimFrame[idx] = (entityAnimFrame[idx] + 1) % 4;
            }

          case 103:
          case 109:
            drawImageRegion(
              screenGraphics, images[imgBase],
              24 * (entityAnimFrame[idx] / 2) + dirs[idx] * 48, 0,
              unitWidth[idx], unitHeight[idx], 0, sx, sy, Graphics.TOP | Graphics.LEFT);
            continue;

          case 87:
            int extra = 24;
            // Only at exactly 33600, which is pixel 336, does type 87 use the frame at x 0.
            if (spriteX[idx] == 33600) {
              extra = 0;
            }
            drawImageRegion(
              screenGraphics, images[87], extra, 0, 24, 24, 0, sx, sy,
              Graphics.TOP | Graphics.LEFT);
            continue;

          case 100:
            drawImageRegion(
              screenGraphics, images[imgBase],
              24 * (entityAnimFrame[idx] / 2) + dirs[idx] * 48, 0, 24, 24,
              0, sx, sy, Graphics.TOP | Graphics.LEFT);
            continue;

          case 102:
            drawImageRegion(
              screenGraphics, images[imgBase], 24 * entityAnimFrame[idx], 0, 24,
              24, 0, sx, sy - 3, Graphics.TOP | Graphics.LEFT);
            continue;

          case 105:
            if (entityState[idx] == 1) {
              boolean isBaun = false;
              if (entityCounter[idx] >= 1) {
                isBaun = true;
              }
              switch (dirs[idx]) {
                case 0:
                  drawImageRegion(
                    screenGraphics, images[imgBase], 0, 24, 24, 24, 0,
                    sx, sy, Graphics.TOP | Graphics.LEFT);
                  drawImageRegion(
                    screenGraphics, images[imgBase], 24, 24, 24, 16, 0,
                    sx, sy - 16, Graphics.TOP | Graphics.LEFT);
                  break;
                case 1:
                  drawImageRegion(
                    screenGraphics, images[imgBase], 48, 24, 24, 24, 0,
                    sx, sy, Graphics.TOP | Graphics.LEFT);
                  drawImageRegion(
                    screenGraphics, images[imgBase], 72, 24, 24, 15, 0,
                    sx + 1, sy + 24, Graphics.TOP | Graphics.LEFT);
                  break;

                case 2:
                  drawImageRegion(
                    screenGraphics, images[imgBase], 96, 24, 38, 24, 0,
                    sx - 14, sy, Graphics.TOP | Graphics.LEFT);
                  break;

                case 3:
                  drawImageRegion(
                    screenGraphics, images[imgBase], 143, 24, 39, 24, 0,
                    sx, sy, Graphics.TOP | Graphics.LEFT);
                  break;
              }
              continue;
            }
            drawImageRegion(
              screenGraphics, images[imgBase],
              24 * (entityAnimFrame[idx] / 2) + dirs[idx] * 48, 0, unitWidth[idx],
              unitHeight[idx], 0, sx, sy, Graphics.TOP | Graphics.LEFT);
            continue;

          case 106:
            switch (dirs[idx]) {
              case 0:
                drawImageRegion(
                  screenGraphics, images[imgBase], 24 * (entityAnimFrame[idx] / 2),
                  0, 24, 28, 0, sx, sy - 4, Graphics.TOP | Graphics.LEFT);
                break;
              case 1:
                drawImageRegion(
                  screenGraphics, images[imgBase], 48 + 24 * (entityAnimFrame[idx] / 2),
                  4, 24, 24, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
                break;
              case 2:
                drawImageRegion(
                  screenGraphics, images[imgBase], 96 + 28 * (entityAnimFrame[idx] / 2),
                  0, 28, 24, 0, sx - 4, sy, Graphics.TOP | Graphics.LEFT);
                break;
              case 3:
                drawImageRegion(
                  screenGraphics, images[imgBase], 152 + 28 * (entityAnimFrame[idx] / 2),
                  0, 28, 24, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
                break;
            }
            continue;

          case 107:
            drawImageRegion(
              screenGraphics, images[imgBase],
              24 * (entityAnimFrame[idx] / 2) + dirs[idx] * 48, 0,
              unitWidth[idx], unitHeight[idx], 0, sx, sy, Graphics.TOP | Graphics.LEFT);
            continue;

          case 108:
            if (entitySubtype[idx] != 5) {
              drawImageRegion(
                screenGraphics, images[imgBase],
                24 * (entityAnimFrame[idx] / 2) + dirs[idx] * 48, 0, 24, 32,
                0, sx, sy - 8, Graphics.TOP | Graphics.LEFT);
            }
            continue;

          // Types not listed draw nothing in this pass.
          default:
            continue;
        }
        // entityAnimFrame cycles 0-3 and is halved, so each of the two frames per direction shows
        // for two draws. A direction's frames start at dirs*48. The frame is frozen while
        // gameState is 150.
        drawImageRegion(
          screenGraphics, images[ unitType[idx]],
          24 * (entityAnimFrame[idx] / 2) + dirs[idx] * 48, 0, 24, 24,
          0, sx, sy, Graphics.TOP | Graphics.LEFT);
        if (!(gameState == 150)) {
          entityAnimFrame[idx] = (entityAnimFrame[idx] + 1) % 4;
        }
      }
    }

    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + attackStep;
        sy = spriteY[idx] / 100 - camY + attackCount;
        switch (unitType[idx]) {
          case 18:
            if (entityTimer[idx] >= 2) {
              // Up to three trail images are drawn, limited by the timer. Piece k is set back by
              // (2-k)/80 of the offset, so piece 2 sits at the position and piece 0 trails
              // furthest.
              for (int k = 0; k < entityTimer[idx] && k < 3; k++) {
                screenGraphics.drawImage(
                  images[12 + k], sx - entityOffsetX[idx] * (2 - k) / 80,
                  sy - entityOffsetY[idx] * (2 - k) / 80, Graphics.TOP | Graphics.LEFT);
              }
            }
            break;

          case 20:
            screenGraphics.setColor(0x242F3C);
            int size;
            for (int k = 0; k < 3; k++) {
              // At the signed table value 127, 216*127 = 27432 cancels the constant: size is 0,
              // giving a full 16x8 shadow, and there is no lift. At 0 the size is 9, giving a 7x4
              // shadow, and the pieces rise 274 pixels. The angle steps 10 degrees per timer tick
              // and wraps at 360.
              size = (27432 - 216 * (angleTable[((entityTimer[idx] * 10) % 360)])) / 3048;

              screenGraphics.fillArc(
                (sx + 4 + size / 2), (sy + 16 + size / 2), 16 - size,
                8 - size / 2, 0, 360);

              screenGraphics.drawImage(
                images[35 + k], sx + 6,
                sy + 6 - 24 + 12 * k - (27432 - 216 * (angleTable[((entityTimer[idx] * 10) % 360)])) / 100, Graphics.TOP | Graphics.LEFT);
            }

            switch (entityTimer[idx]) {
              case 10:
                drawImageRegion(
                  screenGraphics, images[3], 216, 144, 24, 32, 0,
                  sx + 0, sy - 8, Graphics.TOP | Graphics.LEFT);
                break;

              case 9:
                drawImageRegion(
                  screenGraphics, images[3], 193, 145, 22, 22, 0,
                  sx + 1, sy + 1, Graphics.TOP | Graphics.LEFT);
                break;

              case 8:
                drawImageRegion(
                  screenGraphics, images[3], 195, 168, 18, 12, 0, sx +
                3, sy + 6, Graphics.TOP | Graphics.LEFT);
                break;
            }

            break;

          case 23:
            if (entityTimer[idx] >= 2) {
              int tileHits = 0;
              for (int k = 0; k < entityTimer[idx] && k < 3; k++) {
                tileHits += drawTile(
                  35 + k, sx - entityOffsetX[idx] * (2 - k) / 120,
                  sy - entityOffsetY[idx] * (2 - k) / 120, 0, 0, 12, 12);
              }
              // Rendering frees this slot. Once the timer is 6 and every drawTile call returned 0,
              // unitType becomes -1. If entityAux is 0, spawnCooldown is also decremented and
              // clamped so it never goes below 0.
              if (entityTimer[idx] == 6 && tileHits == 0) {
                unitType[idx] = -1;
                if (entityAux[idx] == 0) {
                  if ((--spawnCooldown) <= 0) {
                    spawnCooldown = 0;
                  }
                }
              }
            }
            break;

          case 25:
            if (entityTimer[idx] >= 2) {
              int baseIdx = 15;
              if (entityCounter[idx] == 0) {
                baseIdx = 35;
              }
              for (int k = 0; k < entityTimer[idx] && k < 3; k++) {
                screenGraphics.drawImage(
                  images[baseIdx + k], sx - entityOffsetX[idx] * (2 - k) / 120,
                  sy - entityOffsetY[idx] * (2 - k) / 120, Graphics.TOP | Graphics.LEFT);
              }
            }
            break;

          case 28:
            // entityCounter holds another slot's index, and that slot's entityVariant selects the
            // image. It must be a valid slot.
            int candidate = 100 + entityVariant[entityCounter[idx]];
            drawTile(
              candidate, sx, sy, 72 + 24 * (frameCounter2 % 2), 0, 24, 24);
            break;

          case 32:
            // The first call only advances the timer, so type 32 appears one draw later.
            if (entityTimer[idx] < 1) {
              entityTimer[idx]++;
              break;
            }
            switch (dirs[idx]) {
              case 0:
                drawTile(
                  100 + entityVariant[entityCounter[idx]], sx, sy, 208, 0, 7, 20);
                break;
              case 1:
                drawTile(
                  100 + entityVariant[entityCounter[idx]], sx, sy, 215, 0, 7, 20);
                break;
              case 2:
                drawTile(
                  100 + entityVariant[entityCounter[idx]], sx, sy, 96, 24, 20, 7);
                break;
              case 3:
                drawTile(
                  100 + entityVariant[entityCounter[idx]], sx, sy, 152, 24, 20, 7);
                break;
            }
            break;

          case 116:
            // While alertCounter is 6 or more, the shadow shows only on even values, matching the
            // blink of the 114-116 pass.
            if (alertCounter >= 6 && alertCounter % 2 != 0) {
              break;
            }
            screenGraphics.setColor(0x242F3C);
            size = altitudes[idx] / 400;
            screenGraphics.fillArc(
              (sx + 2 + size / 2), (sy + 24 + size / 2), 28 - size,
              14 - size / 2, 0, 360);
            break;
        }
      }
    }

    // The player in slot 0 is drawn only when unitType[0] is 0. In gameState 150, effectTypes[0]
    // must also be 0.
    if (unitType[0] == 0 && (gameState != 150 || effectTypes[0] == 0)) {
      sx = spriteX[0] / 100 - camX + attackStep;
      sy = spriteY[0] / 100 - camY + attackCount;
      if (gameState == 0x8C) {
        drawTile(0, sx, sy + 9, 48, 72, 23, 15);
      } else if (gameState == 58 && stateArgs[0] == 0 && animFrame <= 12) {
        if (animFrame <= 4) {
          drawTile(
            0,
            sx,
            sy,
            24 * (animFrame / 3),
            64,
            24,
            24);
        }
      } else {

        // From animTimer 6 on the player is hidden on odd values, so it blinks.
        if (!(animTimer >= 6 && animTimer % 2 != 0)) {
          switch (entityState[0]) {
            case 0:
              if (gameState == 150 && flagA == 1) {
                switch (dirs[0]) {
                  case 0:
                    drawImageRegion(
                      screenGraphics, images[0], 0, 24, 24, 40, 0, sx,
                      sy - 16, Graphics.TOP | Graphics.LEFT);
                    break;

                  case 1:
                    drawImageRegion(
                      screenGraphics, images[0], 48, 24, 24, 48, 0, sx,
                      sy - 8, Graphics.TOP | Graphics.LEFT);
                    break;
                  case 2:
                    drawImageRegion(
                      screenGraphics, images[0], 96, 24, 38, 32, 0,
                      sx - 14, sy - 8, Graphics.TOP | Graphics.LEFT);
                    break;

                  case 3:
                    drawImageRegion(
                      screenGraphics, images[0], 144, 24, 22, 32, 0, sx +
                      1, sy - 8, Graphics.TOP | Graphics.LEFT);
                    break;
                }
              } else {
                drawImageRegion(
                  screenGraphics, images[0],
                  24 * (entityTimer[0]) + dirs[0] * 48, 0, 24, 24, 0, sx,
                  sy, Graphics.TOP | Graphics.LEFT);
              }
              if (auraTimer >= 1) {
                drawImageRegion(
                  screenGraphics, images[3], 96 + (frameCounter2 % 2) * 24, 112,
                  24, 7, 0, sx, sy + 17, Graphics.TOP | Graphics.LEFT);
              }
              break;


            case 5:
              drawImageRegion(
                screenGraphics, images[0], 0, 64, 24, 24, 0, sx, sy,
                Graphics.TOP | Graphics.LEFT);
              break;

            case 1:
              if (weaponId == 12 && comboCount >= 8) {
                drawImageRegion(
                  screenGraphics, images[0], 168, 24, 24, 24, 0, sx, sy,
                  Graphics.TOP | Graphics.LEFT);
                drawImageRegion(
                  screenGraphics, images[3], 96 + (frameCounter2 % 2) * 24, 112,
                  24, 7, 0, sx, sy + 17, Graphics.TOP | Graphics.LEFT);
              } else {
                // The frame is clamped to 0 or 1. In directions 0 and 1 it moves the source right;
                // in 2 and 3 it moves it down a row.
                int frame = entityTimer[0];
                if (frame >= 1) {
                  frame = 1;
                }
                switch (dirs[0]) {
                  case 0:
                    drawImageRegion(
                      screenGraphics, images[0], 0 + (24) * frame, 24, 24, 40,
                      0, sx, sy - 16 - (frame) * 4, Graphics.TOP | Graphics.LEFT);
                    break;

                  case 1:
                    drawImageRegion(
                      screenGraphics, images[0], 48 + (24) * frame, 24, 24, 48,
                      0, sx, sy - 8 + (frame) * 4, Graphics.TOP | Graphics.LEFT);
                    break;
                  case 2:
                    drawImageRegion(
                      screenGraphics, images[0], 96, 24 + (32) * frame, 38, 32,
                      0, sx - 14 - (frame) * 4, sy - 8, Graphics.TOP | Graphics.LEFT);
                    break;

                  case 3:
                    drawImageRegion(
                      screenGraphics, images[0], 144, 24 + (32) * frame,
                      22 + (15) * frame, 32, 0, sx + 1 + (frame) * 4,
                      sy - 8, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                if (weaponId == 11 && comboCount >= 8) {
                  // offsetsY holds six values per direction: source x, source y, width, height, x
                  // offset and y offset. Source x steps 24 for each combo point above 8.
                  drawImageRegion(
                    screenGraphics, images[3], offsetsY[dirs[0] * 6 + 0] + (24) *
                  (comboCount - 8), offsetsY[dirs[0] * 6 + 1], offsetsY[dirs[0] * 6 +
                  2], offsetsY[dirs[0] * 6 + 3], 0, sx +
                  offsetsY[dirs[0] * 6 + 4], sy + offsetsY[dirs[0] * 6 + 5], Graphics.TOP |
                  Graphics.LEFT);
                }
              }
              break;

            case 3:
              drawImageRegion(
                screenGraphics, images[0], dirs[0] * 48, 0, 24, 24, 0,
                sx, sy, Graphics.TOP | Graphics.LEFT);
              break;

            case 7:
              screenGraphics.setColor(0x242F3C);
              int size = altitudes[0] / 3810;
              screenGraphics.fillArc(
                (sx + 3 + size / 2), (sy + 16 + size / 2), 18 - size,
                9 - size / 2, 0, 360);
              drawImageRegion(
                screenGraphics, images[0],
                24 * (frameCounter2 % 2) + dirs[0] * 48, 0, 24, 24, 0,
                sx, sy - altitudes[0] / 100, Graphics.TOP | Graphics.LEFT);
              break;

            case 8:
              // cross-fade between the left and right halves of blendImage
              blendImage.getRGB(pixelBuffer, 0, 48, 0, 0, 48, 24);
              for (int row = 0; row < 24; row++) {
                for (int col = 0; col < 24; col++) {
                  int fromColor = pixelBuffer[col + row * 48];
                  // Source pixels whose RGB bits are all zero are skipped and act as transparent.
                  // The target pixel is never tested.
                  if ((fromColor & 0xFFFFFF) != 0) {
                    int toColor = pixelBuffer[col + 24 + row * 48];
                    int red = ((fromColor >> 16) * (100 - animFrame)) / 100 +
                    ((toColor >> 16) * animFrame) / 100;
                    int green = ((((fromColor >> 8) % 256) * (100 - animFrame)) / 100) +
                    (((toColor >> 8) % 256) * animFrame) / 100;
                    int blue = ((fromColor % 256) * (100 - animFrame)) / 100 +
                    ((toColor % 256) * animFrame) / 100;
                    screenGraphics.setColor(red & 0xFF, green & 0xFF, blue & 0xFF);
                    screenGraphics.fillRect(sx + col, sy + row, 1, 1);
                  }
                }
              }

              // animData holds six sparks as (frame, dx, dy) triples in indices 0-17. Each draw
              // advances the frame, and a spark shows only while its frame is 0, 1 or 2. A
              // negative start therefore delays it, and anything past 2 keeps it hidden.
              for (int slot = 0; slot < 6; slot++) {
                animData[ slot * 3 + 0]++;
                if ((0 <= animData[ slot * 3 + 0]) && (animData[ slot * 3 + 0] <= 2)) {
                  drawImageRegion(
                    screenGraphics, images[3], 152 + 9 * (animData[ slot *
                    3 + 0]), 184, 9, 9, 0, sx +
                    animData[ slot * 3 + 1], sy + animData[ slot * 3 + 2], Graphics.TOP |
                    Graphics.LEFT);
                }
              }

              break;
          }
          // The icon shows on even flashTimer values and is counted down here, so its duration is
          // measured in draws. flags[49]-10 picks the 17-pixel column.
          if (flashTimer > 0) {
            if (flashTimer % 2 == 0) {
              drawImageRegion(
                screenGraphics, images[3], 180 + 17 * (flags[49] - 10), 180, 17,
                14, 0, sx + 4, sy - 18, Graphics.TOP | Graphics.LEFT);
            }
            flashTimer--;
          }
        }
      }
    }

    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + attackStep;
        sy = spriteY[idx] / 100 - camY + attackCount;
        switch (unitType[idx]) {
          case 4:
            // Below 100 the frame indexes a grid ten cells wide, so 23 reads x 72, y 48.
            if (entityAnimFrame[idx] < 100) {
              drawImageRegion(
                screenGraphics, images[2], entityAnimFrame[idx] % 10 * 24,
                entityAnimFrame[idx] / 10 * 24, 24, 24, 0, sx, sy,
                Graphics.TOP | Graphics.LEFT);
              break;
            }
            // values from 100 up refer to another entity whose top strip is drawn
            int owner = entityAnimFrame[idx] - 100;
            // The owner must be a valid slot. Its strip sits 8 pixels above this entity and covers
            // whatever earlier passes drew there.
            drawImageRegion(
              screenGraphics, images[100 + entityVariant[owner]],
              24 * (entityAnimFrame[owner] / 2) + dirs[owner] * 48, 0, 24, 8,
              0, sx, sy - 8, Graphics.TOP | Graphics.LEFT);
            break;
        }
      }
    }

    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + attackStep;
        sy = spriteY[idx] / 100 - camY + attackCount;
        int imgBase = 100 + entityVariant[idx];
        switch (unitType[idx]) {
          case 101:
          case 104:
          case 110:
            drawImageRegion(
              screenGraphics, images[imgBase], 24 * entityAnimFrame[idx], 0, 24,
              24, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
            break;

          case 111:
            // Frames 0-4 play 0, 1, 2, 1, 3. Frames 5 and above hide the sprite.
            int[] frameSequence = {0, 1, 2, 1, 3};
            if (entityAnimFrame[idx] < 5) {
              drawImageRegion(
                screenGraphics, images[imgBase],
                24 * frameSequence[entityAnimFrame[idx]], 0, 24, 24, 0, sx, sy,
                Graphics.TOP | Graphics.LEFT);
            }
            break;
        }
      }
    }

    for (int idx = 1; idx < 96; idx++) {
      // From alertCounter 6 on, this whole pass is skipped on odd values.
      if (unitType[idx] != -1 && (alertCounter < 6 || alertCounter % 2 == 0)) {
        sx = spriteX[idx] / 100 - camX + attackStep;
        sy = spriteY[idx] / 100 - camY + attackCount;
        switch (unitType[idx]) {
          case 114:
            // In gameState 42, type 114 blinks for animFrame 6-11 and is hidden from 12 on.
            if (gameState == 42 && animFrame >= 6 &&
            (animFrame >= 12 || animFrame % 2 != 0)) {
              break;
            }
            drawImageRegion(
              screenGraphics, images[118], 32 * entityAnimFrame[idx], 0, 32, 32,
              0, sx, sy, Graphics.TOP | Graphics.LEFT);
            break;

          case 115:
            // The frame column is f - 2*(f/3): 0, 1 and 2 map to themselves, 3 maps to 1 and 4
            // maps to 2.
            drawImageRegion(
              screenGraphics, images[119],
              48 * (entityAnimFrame[idx] - 2 * (entityAnimFrame[idx] / 3)), 0,
              48, 48, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
            // hitFlags[2] holds a slot index. The three extra images appear only while that slot
            // is type 30.
            if (10 <= entitySubtype[idx] && entitySubtype[idx] < 20 &&
            hitFlags[2] > 0 && unitType[hitFlags[2]] == 30) {
              screenGraphics.drawImage(images[35], sx + 14, sy + 20,
                Graphics.TOP | Graphics.LEFT);
              screenGraphics.drawImage(images[36], sx + 14, sy + 20 + 8,
                Graphics.TOP | Graphics.LEFT);
              screenGraphics.drawImage(images[37], sx + 14, sy + 20 + 18,
                Graphics.TOP | Graphics.LEFT);
            }
            break;

          case 116:
            drawImageRegion(
              screenGraphics, images[122], 32 * entityAnimFrame[idx], 0, 32, 32,
              0, sx, sy - altitudes[idx] / 100, Graphics.TOP | Graphics.LEFT);
            break;
        }
      }
    }

    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + attackStep;
        sy = spriteY[idx] / 100 - camY + attackCount;
        switch (unitType[idx]) {
          case 40:
            drawImageRegion(
              screenGraphics, images[3], 24 * (entityAnimFrame[idx] / 2), 120,
              24, 24, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
            break;
        }
      }
    }

    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + attackStep;
        sy = spriteY[idx] / 100 - camY + attackCount;
        switch (unitType[idx]) {
          case 6:
            drawImageRegion(
              screenGraphics, images[3], 0, 0, 18, 18, 0, sx, sy,
              Graphics.TOP | Graphics.LEFT);
            break;

          case 24:
            drawImageRegion(
              screenGraphics, images[3], 48 + 24 * entityAnimFrame[idx],
              120, 24, 24, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
            break;

          case 45:
            // Hidden whenever the timer modulo 3 is 2.
            if (entityTimer[idx] % 3 != 2) {
              drawImageRegion(
                screenGraphics, images[3], 80, 184, 44, 9, 0, sx, sy,
                Graphics.TOP | Graphics.LEFT);
            }
            break;

          case 70:
            drawImageRegion(
              screenGraphics, images[3], 104, 193, 7, 17, 0, sx + 8,
              sy - 20, Graphics.TOP | Graphics.LEFT);
            break;
        }
      }
    }

    if (gameState == 40) {

      // one- or two-digit counters drawn from the digit strip
      for (int idx = 1; idx < 96; idx++) {
        if (unitType[idx] == 43) {
          // Timer 0 selects the second digit row at y 193.
          int rowY = 184;
          if (entityTimer[idx] == 0) {
            rowY += 9;
          }

          // Two-digit values put tens at -4 and units at +4. Only the last two digits show, so 123
          // reads 23. These positions omit attackStep and attackCount.
          int shift = 0;
          if (entityCounter[idx] > 9) {
            drawImageRegion(
              screenGraphics, images[3], (entityCounter[idx] / 10) % 10 * 8,
              rowY, 8, 9, 0, spriteX[idx] / 100 - camX - 4,
              spriteY[idx] / 100 - camY, Graphics.TOP | Graphics.LEFT);
            shift = 4;
          }
          drawImageRegion(
            screenGraphics, images[3], (entityCounter[idx]) % 10 * 8, rowY, 8,
            9, 0, spriteX[idx] / 100 - camX + shift,
            spriteY[idx] / 100 - camY, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    // Restores the full 240x240 clip set before the passes.
    screenGraphics.setClip(0, 0, 240, 240);
  }
}
