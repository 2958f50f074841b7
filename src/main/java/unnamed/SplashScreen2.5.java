package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every instance shares one game state. The map is drawn through a
 * 264x264 buffer of 11 slots, each 24 pixels wide, used as a ring.
 */
public class SplashScreen2 extends GameCanvas implements GameTables {
    /**
     * Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    public static Font font = Font.getFont(0, 0, 8);
    public static int charWidth = font.charWidth('\u5b57');
    public static byte[] dataBlock = new byte[1569];
    public static byte[] auxData = new byte[876];
    public static int stage;
    public static int auxCounter;
    public static int stageIndex;
    public static int[] entityTable = new int[145];
    public static byte[] flags = new byte[2000];
    public static byte[] config = {1, 10, 10, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0};
    public static int entryCount;
    public static int auxTimer;
    public String selectLabel = "选单";
    public String hint = null;
    public static Graphics screenGraphics;
    /**
     * 264 is 11 slots of 24 pixels, one more than the 10 that fit on the 240-pixel-wide view.
     */
    public static Image mapImage = Image.createImage(264, 264);
    public static Graphics bufferGraphics = mapImage.getGraphics();
    public static int cameraAxis;
    public static int scrollAxis;
    public static int[] mapTiles = new int[360];
    public static int[] mapAttributes = new int[360];
    public static byte[] mapEvents = new byte[2048];
    public static int dataPos;
    public static int cellIndex;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * The map row or column held in each buffer slot, which fixes where it sits in mapImage.
     */
    public static int[] visibleRows = new int[11];
    public static Image[] images = new Image[128];
    public static int keyState = 0;
    public static int keyAction = 0;
    public static int[] keyHoldCount = {0, 0, 0, 0};
    public static int gameState = 0;
    public static int pendingState = -1;
    public static int cooldown;
    public static int[] touchRepeat = {0, 0};
    public static int busy;
    public static int animFrame = 0;
    public static int resumeParam = 0;
    public static int menuCursor;
    public static int frameCounter = 0;
    public static int[] unitType = new int[96];
    public static int attackState;
    public static int offsetX;
    public static int offsetY;

    public void toggleTile(int direction, int targetX, int targetY) {
        int flagIndex = 0;
        // Directions come in pairs 0/1, 2/3 and so on, so a record matches either way through,
        // e.g. 3 gives 2 and 4 gives 5.
        int oppositeDir = direction % 2 == 1 ? direction - 1 : direction + 1;
        
        // Stage 14: no toggling when flag bit 0x10 is set or a unit of type 8 exists
        if (this.stageIndex == 14 && this.cellIndex == this.entityTable[this.stageIndex * 5 + 1] + 4) {
            int hasType8Unit = 0;
            // Slot 0 is not scanned.
            for (int i = 1; i < 96; i++) {
                if (this.unitType[i] == 8) {
                    hasType8Unit = 1;
                }
            }
            // Bit 0x10 of this cell's flag byte, or any type-8 unit, blocks the toggle.
            if ((this.flags[50 + 100 * this.stage + this.cellIndex] & 0x10) == 16 || hasType8Unit == 1) {
                return;
            }
        }
        
        // Search for matching command in map data
        for (int offset = 0; this.mapEvents[this.dataPos + offset + 0] != -2; offset += 4) {
            if (this.mapEvents[this.dataPos + offset + 0] == this.cellIndex
                    && (this.mapEvents[this.dataPos + offset + 1] == direction
                    || this.mapEvents[this.dataPos + offset + 1] == oppositeDir)
                    && this.mapEvents[this.dataPos + offset + 2] == targetX
                    && this.mapEvents[this.dataPos + offset + 3] == targetY) {
                // Found the matching command, toggle the flag at corresponding index
                flagIndex = 550 + 50 * this.stageIndex + offset / 4;
                this.flags[flagIndex] = (byte) ((this.flags[flagIndex]) ^ 1);
                // Replaces the low bit of the attribute with the new flag bit, e.g. 20 with flag 1
                // becomes 21, and 21 with flag 0 becomes 20. The stage checks below compare
                // attributes after this write.
                this.mapAttributes[targetY * this.mapWidth + targetX] = (this.mapAttributes[targetY * this.mapWidth + targetX]) / 2 * 2
                        + this.flags[flagIndex];
                this.drawTile(targetX, targetY);
                this.pressKey(16);
                break;
            }
        }
        
        // Real flag indices start at 550, so 0 means no record matched.
        if (flagIndex == 0) {
            return;
        }
        
        // Handle stage-specific logic when flag is activated
        if (this.flags[flagIndex] == 1) {
            // This switches on stage, not stageIndex. entityTable[n * 5 + 1] plus an offset names
            // a cell, as in the stage-14 check above, e.g. [136] belongs to stageIndex 27.
            switch (this.stage) {
                case 0:
                    if (this.cellIndex == 9) {
                        this.locateConfigBlock(70);
                        this.pendingState = 150;
                    }
                    if (this.cellIndex == 11 && this.mapAttributes[3 + 1 * this.mapWidth] == 20) {
                        this.pendingState = 72;
                    }
                    break;
                case 1:
                    if (this.cellIndex == this.entityTable[11] + 4 && this.mapAttributes[4 + 6 * this.mapWidth] == 20) {
                        this.pendingState = 72;
                    }
                    if (this.cellIndex == this.entityTable[21] + 1 && this.mapAttributes[4 + 3 * this.mapWidth] == 20) {
                        this.pendingState = 72;
                    }
                    if (this.cellIndex == this.entityTable[21] + 10) {
                        this.locateConfigBlock(80);
                        this.pendingState = 150;
                    }
                    break;
                case 2:
                    if (this.cellIndex == this.entityTable[31] + 1
                            && this.mapAttributes[22 + 0 * this.mapWidth] == 20
                            && this.mapAttributes[28 + 1 * this.mapWidth] == 19
                            && this.mapAttributes[28 + 6 * this.mapWidth] == 19) {
                        this.pendingState = 72;
                    }
                    if (this.cellIndex == this.entityTable[31] + 15) {
                        this.pendingState = 72;
                    }
                    if (this.cellIndex == this.entityTable[36] + 8 && this.mapAttributes[8 + 5 * this.mapWidth] == 20) {
                        this.pendingState = 72;
                    }
                    if (this.cellIndex == this.entityTable[41] + 6 && this.mapAttributes[3 + 14 * this.mapWidth] == 20) {
                        this.pendingState = 72;
                    }
                    if (this.cellIndex == this.entityTable[46] + 6
                            && this.mapAttributes[1 + 5 * this.mapWidth] == 11
                            && this.mapAttributes[8 + 5 * this.mapWidth] == 11) {
                        this.pendingState = 72;
                    }
                    break;
                case 3:
                    if (this.cellIndex == this.entityTable[56] + 8
                            || this.cellIndex == this.entityTable[56] + 14
                            || this.cellIndex == this.entityTable[61] + 14) {
                        this.pendingState = 72;
                    }
                    break;
                case 4:
                    // Because && binds tighter than ||, cell entityTable[131] + 13 sets state 72
                    // with no tile check; only the other two cells also need their tile to equal
                    // 20.
                    if (this.cellIndex == this.entityTable[131] + 13
                            || this.cellIndex == this.entityTable[136] + 6
                            && this.mapAttributes[1 + 2 * this.mapWidth] == 20
                            || this.cellIndex == this.entityTable[136] + 18
                            && this.mapAttributes[6 + 19 * this.mapWidth] == 20) {
                        this.pendingState = 72;
                    }
                    if (this.cellIndex == this.entityTable[131] + 12) {
                        this.locateConfigBlock(140);
                        this.pendingState = 150;
                    }
                    if (this.cellIndex == this.entityTable[131] + 5
                            && this.mapAttributes[8 + 4 * this.mapWidth] == 11
                            && this.mapAttributes[12 + 3 * this.mapWidth] == 11
                            && this.mapAttributes[16 + 5 * this.mapWidth] == 11) {
                        this.locateConfigBlock(141);
                        this.pendingState = 150;
                    }
                    if (this.stageIndex == 27 && this.cellIndex == this.entityTable[136] + 16) {
                        this.locateConfigBlock(145);
                        this.pendingState = 150;
                    }
                    if (this.stageIndex == 27 && this.cellIndex == this.entityTable[136] + 19
                            && this.mapAttributes[2 + 1 * this.mapWidth] == 19
                            && this.mapAttributes[7 + 1 * this.mapWidth] == 19
                            && this.mapAttributes[2 + 5 * this.mapWidth] == 20) {
                        this.pendingState = 72;
                    }
                    break;
            }
        }
    }

    public void update() {
        this.entryCount = 0;
        this.frameCounter++;
        // On resume, some states reset before play continues. The thread then sleeps 200 ms and
        // busy is set.
        if (this.isPaused()) {
            switch (this.gameState) {
                case 0:
                    this.enqueue(31, this.resumeParam);
                    this.releaseResources();
                    this.entryCount = 0;
                    break;
                case 51:
                case 100:
                case 125:
                    this.animFrame = 0;
                    break;
            }
            this.setPaused(false);
            this.busy = 1;
            try {
                Thread.sleep(200L);
            } catch (Exception ignored) {
            }
        }
        this.touchRepeat[0] = 0;
        this.touchRepeat[1] = 0;
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        if (this.menuCursor > 0) {
            this.menuCursor--;
            if (this.menuCursor == 0) {
            }
        }
        this.keyState = this.getKeyState();
        this.keyAction = this.pollKey();
        // Keys 2, 4, 6 and 8 become actions 12 to 15, and odd keys 1 to 9 all become 16.
        if (this.keyAction == 2) {
            this.keyAction = 12;
        }
        if (this.keyAction == 4) {
            this.keyAction = 13;
        }
        if (this.keyAction == 6) {
            this.keyAction = 14;
        }
        if (this.keyAction == 8) {
            this.keyAction = 15;
        }
        if (this.keyAction == 1 || this.keyAction == 3 || this.keyAction == 5 || this.keyAction == 7 || this.keyAction == 9) {
            this.keyAction = 16;
        }
        // Held direction keys repeat after a short delay
        if ((this.keyState & 0x1004) != 0) {
            this.keyHoldCount[0]++;
            if (this.keyHoldCount[0] >= 7) {
                this.keyHoldCount[0] = 5;
                this.keyAction = 12;
            }
        } else {
            this.keyHoldCount[0] = 0;
        }
        if ((this.keyState & 0x8100) != 0) {
            this.keyHoldCount[1]++;
            if (this.keyHoldCount[1] >= 7) {
                this.keyHoldCount[1] = 5;
                this.keyAction = 15;
            }
        } else {
            this.keyHoldCount[1] = 0;
        }
        if ((this.keyState & 0x2010) != 0) {
            this.keyHoldCount[2]++;
            if (this.keyHoldCount[2] >= 7) {
                this.keyHoldCount[2] = 5;
                this.keyAction = 13;
            }
        } else {
            this.keyHoldCount[2] = 0;
        }
        if ((this.keyState & 0x4040) != 0) {
            this.keyHoldCount[3]++;
            if (this.keyHoldCount[3] >= 7) {
                this.keyHoldCount[3] = 5;
                this.keyAction = 14;
            }
        } else {
            this.keyHoldCount[3] = 0;
        }
        if (this.gameState == 40) {
            this.updateGame();
        } else if (this.gameState == 150) {
            this.update3();
        } else {
            this.update2();
        }
        this.releaseResources();
    }

    public void pulse(int intensityLevel) {
        // Vibrates for 300 ms only while config[3] is 1.
        if (this.config[3] == 1) {
            SoundPlayer.setVibrationEnabled(true);
            SoundPlayer.vibrate(300);
        }
    }

    public void drawMap() {
        int startSlot;
        if (BillingUtil.isBlocked()) {
            return;
        }
        // While attackState is positive the view is cleared to black first.
        if (this.attackState > 0) {
            this.screenGraphics.setColor(0);
            this.screenGraphics.fillRect(0, 0, 240, 216);
        }
        // Find the buffer slot holding the first visible row or column
        for (startSlot = 0; startSlot <= 10 && this.visibleRows[startSlot] != this.cameraAxis / 100 / 24; startSlot++) {
        }
        int totalRows = 11 - startSlot;
        this.screenGraphics.setClip(0, 0, 240, 216);
        // The buffer wraps around, so it is drawn in two pieces
        if (this.scrollAxis == 0) {
            this.drawImageRegion(
                    this.screenGraphics,
                    this.mapImage,
                    startSlot * 24 + this.cameraAxis / 100 % 24,
                    0,
                    totalRows * 24 - this.cameraAxis / 100 % 24,
                    216,
                    0,
                    this.offsetX,
                    this.offsetY,
                    4 | 0x10
            );
            this.drawImageRegion(
                    this.screenGraphics,
                    this.mapImage,
                    0,
                    0,
                    240 - (totalRows * 24 - this.cameraAxis / 100 % 24),
                    216,
                    0,
                    totalRows * 24 - this.cameraAxis / 100 % 24 + this.offsetX,
                    this.offsetY,
                    4 | 0x10
            );
        } else {
            // Vertically the first piece is capped at the 216-pixel view height. The remainder
            // comes from the top of the buffer.
            int h = totalRows * 24 - this.cameraAxis / 100 % 24 > 216 ? 216 : totalRows * 24 - this.cameraAxis / 100 % 24;
            this.drawImageRegion(
                    this.screenGraphics,
                    this.mapImage,
                    0,
                    startSlot * 24 + this.cameraAxis / 100 % 24,
                    240,
                    h,
                    0,
                    this.offsetX,
                    this.offsetY,
                    4 | 0x10
            );
            this.drawImageRegion(
                    this.screenGraphics,
                    this.mapImage,
                    0,
                    0,
                    240,
                    216 - h,
                    0,
                    this.offsetX,
                    h + this.offsetY,
                    4 | 0x10
            );
        }
        // Clip is widened again to 240x240 so later drawing below row 216 is not cut off.
        this.screenGraphics.setClip(0, 0, 240, 240);
    }

    public void drawVisibleRows() {
        int max;
        int min = this.cameraAxis / 100 / 24;
        // Both branches give first + 10, i.e. 11 rows or columns, then clamp at the map edge.
        max = this.scrollAxis == 0
                ? this.cameraAxis / 100 / 24 + 10
                : this.cameraAxis / 100 / 24 + 10;
        if (this.scrollAxis == 0 && max >= this.mapWidth) {
            max = this.mapWidth - 1;
        }
        if (this.scrollAxis == 1 && max >= this.mapHeight) {
            max = this.mapHeight - 1;
        }
        // Find the first visible row or column not yet in the buffer
        int target;
        // Loop ends with target past max when every visible row or column is already buffered.
        // Then nothing is drawn.
        for (target = min; target <= max; target++) {
            int n2;
            for (n2 = 0; n2 <= 10 && this.visibleRows[n2] != target; n2++) {
            }
            if (n2 == 11) {
                break;
            }
        }
        // At most one row or column is drawn per call, so a fast scroll fills in over several
        // frames.
        if (target <= max) {
            int n2;
            int replaceIdx = 0;
            // Reuse the first slot that has scrolled out of view
            for (replaceIdx = 0; replaceIdx <= 10; replaceIdx++) {
                if (this.visibleRows[replaceIdx] < min || this.visibleRows[replaceIdx] > max) {
                    break;
                }
            }
            this.visibleRows[replaceIdx] = target;
            if (this.scrollAxis == 0) {
                // A column is 9 tiles (216 pixels) tall, while a row below is 10 tiles (240
                // pixels) wide.
                for (n2 = 0; n2 < 9; n2++) {
                    this.drawImageRegion(
                            this.bufferGraphics,
                            this.images[2],
                            this.mapTiles[this.mapWidth * n2 + target] % 10 * 24,
                            this.mapTiles[this.mapWidth * n2 + target] / 10 * 24,
                            24,
                            24,
                            0,
                            24 * replaceIdx,
                            n2 * 24,
                            4 | 0x10
                    );
                    int attr;
                    // Negative attributes and 45 and 46 get no overlay. Otherwise the overlay is
                    // drawn over the base tile.
                    if ((attr = this.mapAttributes[this.mapWidth * n2 + target]) >= 0 && attr != 45 && attr != 46) {
                        // Attributes from 48 are shifted by 16, so 0 to 47 use images[3] and 48 to
                        // 111 use images[2]. For example, 50 becomes 66, read at (144, 144).
                        if (attr >= 48) {
                            attr += 16;
                        }
                        this.drawImageRegion(
                                this.bufferGraphics,
                                this.images[3 - attr / 64],
                                attr % 10 * 24,
                                attr / 10 * 24,
                                24,
                                24,
                                0,
                                replaceIdx * 24,
                                n2 * 24,
                                4 | 0x10
                        );
                    }
                }
            } else {
                for (n2 = 0; n2 < 10; n2++) {
                    this.drawImageRegion(
                            this.bufferGraphics,
                            this.images[2],
                            this.mapTiles[this.mapWidth * target + n2] % 10 * 24,
                            this.mapTiles[this.mapWidth * target + n2] / 10 * 24,
                            24,
                            24,
                            0,
                            24 * n2,
                            replaceIdx * 24,
                            4 | 0x10
                    );
                    int attr;
                    if ((attr = this.mapAttributes[this.mapWidth * target + n2]) >= 0 && attr != 45 && attr != 46) {
                        if (attr >= 48) {
                            attr += 16;
                        }
                        this.drawImageRegion(
                                this.bufferGraphics,
                                this.images[3 - attr / 64],
                                attr % 10 * 24,
                                attr / 10 * 24,
                                24,
                                24,
                                0,
                                n2 * 24,
                                replaceIdx * 24,
                                4 | 0x10
                        );
                    }
                }
            }
        }
    }

    /**
     * Clips to the 240x216 view, moving the source corner when the target starts off the left or
     * top. For example, destX -10 with width 24 gives width 14 and srcX + 10. Returns 1 if
     * anything was drawn, else 0.
     */
    public int drawClipped(int imgIdx, int destX, int destY, int srcX, int srcY, int width, int height) {
        int outset = 0;
        if (destX < 0) {
            width += destX;
            srcX -= destX;
            destX = 0;
        }
        if (destX + width > 240) {
            width = 240 - destX;
        }
        if (destY < 0) {
            height += destY;
            srcY -= destY;
            destY = 0;
        }
        if (destY + height > 216) {
            height = 216 - destY;
        }
        if (width <= 0 || height <= 0) {
            outset = 0;
        } else {
            this.drawImageRegion(
                    this.screenGraphics,
                    this.images[imgIdx],
                    srcX,
                    srcY,
                    width,
                    height,
                    0,
                    destX,
                    destY,
                    4 | 0x10
            );
            outset = 1;
        }
        return outset;
    }
}
