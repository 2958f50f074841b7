package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen2 extends GameCanvas implements GameTables {

        public static String message;
        private long timestamp;
        public static byte[] spriteData = new byte[1569];
        public static byte[] levelData = new byte[3338];
        public static byte[] layoutData = new byte[640];
        public static int stage;
        public static int[] entityTable = new int[145];
        public static byte[] flags = new byte[2000];
        public static int tick;
        public static Graphics screenGraphics;
        public static byte[] mapEvents = new byte[2048];
        public static int spawnTableStart;
        public static int cellIndex;
        public static Image[] images = new Image[128];
        public static Image background = null;
        public static int[] animData = new int[64];
        public static int animTick = 0;
        public static int frameCounter2 = 0;
        public static int eventBase;

        // Panel colours come from layoutData: 9 bytes per type (outer border, inner border, fill as RGB).
        public void drawPanel(int x, int y, int width, int height, int type) {
            // (b + 256) % 256 turns a signed byte into 0..255, so byte -1 gives 255. Each panel
            // type uses 9 bytes from offset 540, so type 2 reads 558..566.
            screenGraphics.setColor((layoutData[540 + type * 9 + 0] + 256) % 256 * 65536 + (layoutData[540 + type * 9 + 1] + 256) % 256 * 256 + (layoutData[540 + type * 9 + 2] + 256) % 256);
            screenGraphics.drawRect(x, y, width - 1, height - 1);
            screenGraphics.setColor((layoutData[540 + type * 9 + 3] + 256) % 256 * 65536 + (layoutData[540 + type * 9 + 4] + 256) % 256 * 256 + (layoutData[540 + type * 9 + 5] + 256) % 256);
            screenGraphics.drawRect(x + 1, y + 1, width - 2 - 1, height - 2 - 1);
            screenGraphics.setColor((layoutData[540 + type * 9 + 6] + 256) % 256 * 65536 + (layoutData[540 + type * 9 + 7] + 256) % 256 * 256 + (layoutData[540 + type * 9 + 8] + 256) % 256);
            screenGraphics.fillRect(x + 2, y + 2, width - 4, height - 4);
            // The 7x7 corner sprites are drawn after the border and fill so they cover the square
            // corners. The sprite row depends on type (168 + 7 * type).
            drawImageRegion(screenGraphics, images[3], 124, 168 + 7 * type, 7, 7, 0, x, y, Graphics.TOP | Graphics.LEFT);
            drawImageRegion(screenGraphics, images[3], 131, 168 + 7 * type, 7, 7, 0, x + width - 7, y, Graphics.TOP | Graphics.LEFT);
            drawImageRegion(screenGraphics, images[3], 138, 168 + 7 * type, 7, 7, 0, x, y + height - 7, Graphics.TOP | Graphics.LEFT);
            drawImageRegion(screenGraphics, images[3], 145, 168 + 7 * type, 7, 7, 0, x + width - 7, y + height - 7, Graphics.TOP | Graphics.LEFT);
            // Two overlapping white rectangles form a cross, which leaves the four corner pixels
            // uncovered.
            if (type == 3) {
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(x + 5, y + 3, width - 10, height - 6);
                screenGraphics.fillRect(x + 3, y + 5, width - 6, height - 10);
            }
        }

        public void drawGame() {
            drawPanel(0, 0, 240, 240, 0);
            drawPanel(64, 12, 112, 24, 2);
            drawImageRegion(screenGraphics, background, 0, 18, 36, 18, 0, 120, 15, Graphics.TOP | Graphics.HCENTER);
            drawPanel(20, 184, 200, 40, 4);
            if (flags[28 + stage] == 1) {
                drawImageRegion(screenGraphics, images[3], 192, 120, 24, 24, 0, 31, 192, Graphics.TOP | Graphics.LEFT);
            }
            int[] arrowOffsets = new int[]{3, 1, 0, 2};
            // entityTable holds 5 ints per record, and 145 / 5 gives 29 records. Keeping animTick
            // below 28 keeps record animTick + 1 in range. The arrow shows only when the
            // neighbouring record has the same first field.
            if (animTick < 28 && entityTable[animTick * 5 + 0] == entityTable[(animTick + 1) * 5 + 0]) {
                // arrowOffsets makes the arrows bob. animData[0] cycles 0..3 and is advanced once
                // per drawGame call.
                drawImageRegion(screenGraphics, images[3], 152, 196, 11, 8, 0, 224, 189 - arrowOffsets[animData[0]], Graphics.TOP | Graphics.LEFT);
            }
            if (animTick > 0 && entityTable[animTick * 5 + 0] == entityTable[(animTick - 1) * 5 + 0]) {
                drawImageRegion(screenGraphics, images[3], 152, 208, 11, 8, 0, 224, 213 + arrowOffsets[animData[0]], Graphics.TOP | Graphics.LEFT);
            }
            animData[0] = (animData[0] + 1) % 4;
            screenGraphics.setColor(0x723D1D);
            // The same glyph is drawn twice: a brown shadow at y 198, then white at y 197.
            drawChar(30 + animTick, 64, 198, Graphics.TOP | Graphics.LEFT);
            screenGraphics.setColor(0xFFFFFF);
            drawChar(30 + animTick, 64, 197, Graphics.TOP | Graphics.LEFT);
            drawImageRegion(screenGraphics, images[3], 111, 193, 13, 10, 0, 174, 198, Graphics.TOP | Graphics.LEFT);
            // Counter text: shadow pass first, then the foreground one pixel higher
            for (int shadow = 0; shadow < 2; shadow++) {
                // shadow 0 gives brown (114, 61, 29) and shadow 1 gives white (255, 255, 255).
                screenGraphics.setColor(rgb(114 + 141 * shadow, 61 + 194 * shadow, 29 + 226 * shadow));
                if (flags[16] == 1) {
                    // This is indexed by stage, so stage must stay in 0..4 here.
                    int[] stageTotals = new int[]{3, 6, 9, 6, 6};
                    screenGraphics.drawString("" + flags[149 + 100 * stage] + "/" + stageTotals[stage], 190, 198 - shadow, Graphics.TOP | Graphics.LEFT);
                } else {
                    screenGraphics.drawString("" + flags[149 + 100 * stage], 190, 198 - shadow, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Skip the link lists of the preceding screens (each terminated by -2)
            int linkIndex = 0;
            for (int remaining = animTick; remaining > 0; remaining--) {
                while (levelData[2356 + linkIndex] != -2) {
                    linkIndex++;
                }
                // Step past the -2 terminator itself.
                linkIndex++;
            }
            int offsetX = 0;
            int offsetY = 0;
            switch (stage) {
                case 0:
                    offsetX = -22;
                    offsetY = 12;
                    break;
                case 1:
                    switch (animTick) {
                        case 2:
                            offsetX = 34;
                            offsetY = -4;
                            break;
                        case 3:
                            offsetX = 32;
                            offsetY = -4;
                            break;
                        case 4:
                            offsetX = 24;
                            offsetY = -4;
                            break;
                    }
                    break;
                case 2:
                    switch (animTick) {
                        case 5:
                            offsetX = 0;
                            offsetY = 16;
                            break;
                        case 6:
                            offsetX = 4;
                            offsetY = 16;
                            break;
                        case 7:
                            offsetX = -70;
                            offsetY = 16;
                            break;
                        case 8:
                            offsetX = -16;
                            offsetY = 0;
                            break;
                        case 9:
                            offsetX = -4;
                            offsetY = 0;
                            break;
                    }
                    break;
                case 3:
                    offsetX = 56;
                    offsetY = 16;
                    break;
                case 4:
                    switch (animTick) {
                        case 26:
                            offsetX = 32;
                            offsetY = 28;
                            break;
                        case 27:
                            offsetX = 24;
                            offsetY = 12;
                            break;
                        case 28:
                            offsetX = 20;
                            offsetY = 8;
                            break;
                    }
                    break;
            }
            for (int pass = 0; pass < 2; pass++) {
                // Cells whose bit 0 is clear are drawn in pass 0 only when flags[28 + stage] is 1,
                // the same flag that shows the icon above.
                if (pass == 0 && flags[28 + stage] == 0) {
                    continue;
                }
                for (int cell = entityTable[animTick * 5 + 1]; cell < entityTable[animTick * 5 + 1] + entityTable[animTick * 5 + 2]; cell++) {
                    if (animTick == 6 && cell == 30 + entityTable[31]) {
                        continue;
                    }

                    if (animTick == 9 && cell == 14 + entityTable[46]) {
                        continue;
                    }
                    // A cell is drawn only in the pass matching its bit 0. In pass 1 a skipped
                    // cell must still consume its -1-terminated link sublist, or linkIndex would
                    // drift onto the next cell's entries.
                    if ((flags[50 + 100 * stage + cell] & 1) != pass) {
                        if (pass == 1) {
                            while (levelData[2356 + linkIndex] != -1) {
                                linkIndex += 2;
                            }
                            linkIndex++;
                        }
                        continue;
                    }
                    if (pass == 0) {
                        screenGraphics.setColor(rgb(254, 169, 93));
                    } else if (cell == cellIndex && frameCounter2 / 2 % 2 == 0) {
                        screenGraphics.setColor(rgb(211, 126, 44));
                    } else {
                        screenGraphics.setColor(rgb(114, 61, 29));
                    }
                    // Cell records are 10 bytes at eventBase, with position and size in 16 px grid
                    // units. A size of 2 gives 12 + 16 = 28 px, which leaves a 4 px gap to the
                    // next grid cell for the link markers.
                    int cellX = 17 + offsetX + levelData[0 + eventBase + cell * 10 + 0] * 16;
                    int cellY = 42 + offsetY + levelData[0 + eventBase + cell * 10 + 1] * 16;
                    int cellWidth = 12 + (levelData[0 + eventBase + cell * 10 + 2] - 1) * 16;
                    int cellHeight = 12 + (levelData[0 + eventBase + cell * 10 + 3] - 1) * 16;
                    screenGraphics.fillRect(cellX, cellY, cellWidth, cellHeight);
                    if (flags[16] == 1) {
                        screenGraphics.setColor(rgb(237, 23, 39));
                        // mapEvents records are 8 bytes, and the list ends when a record's first
                        // byte is -2.
                        for (int eventIndex = 0; mapEvents[spawnTableStart + eventIndex + 0] != -2; eventIndex += 8) {
                            if (mapEvents[spawnTableStart + eventIndex + 0] != cell) {
                                continue;
                            }
                            // Type 8 entries are filled red while bit 16 of the cell flag is
                            // clear.
                            if (mapEvents[spawnTableStart + eventIndex + 1] == 8 && (flags[50 + 100 * stage + cell] & 16) != 16) {
                                screenGraphics.fillRect(cellX + 2, cellY + 2, cellWidth - 4, cellHeight - 4);
                            }
                        }
                    }
                    if (pass == 1) {
                        screenGraphics.setColor(rgb(114, 61, 29));
                        // Link list entries: (cell offset, side * 10 + slot), terminated by -1
                        while (levelData[2356 + linkIndex] != -1) {
                            // The first byte is a cell offset relative to this screen's first
                            // cell.
                            int linkedCell = entityTable[animTick * 5 + 1] + levelData[2356 + linkIndex + 0];
                            byte link = levelData[2356 + linkIndex + 1];
                            // A marker is drawn only when the linked cell also has bit 0 set.
                            if ((flags[50 + 100 * stage + linkedCell] & 1) == 1) {
                                // link / 10 gives the side (0 top, 1 bottom, 2 left, 3 right).
                                // link % 10 shifts the marker by 8 px, so link 12 is on the bottom
                                // edge at cellX + 20.
                                switch (link / 10) {
                                    case 0:
                                        screenGraphics.fillRect(cellX + 4 + 8 * (link % 10), cellY - 4, 4, 4);
                                        break;
                                    case 1:
                                        screenGraphics.fillRect(cellX + 4 + 8 * (link % 10), cellY + cellHeight, 4, 4);
                                        break;
                                    case 2:
                                        screenGraphics.fillRect(cellX - 4, cellY + 4 + 8 * (link % 10), 4, 4);
                                        break;
                                    case 3:
                                        screenGraphics.fillRect(cellX + cellWidth, cellY + 4 + 8 * (link % 10), 4, 4);
                                        break;
                                }
                            }
                            linkIndex += 2;
                        }
                        // Step past the -1 that ends this cell's sublist.
                        linkIndex++;
                    }
                }
            }
        }

};
