package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen2 extends GameCanvas implements GameTables {
	public static Font font = Font.getFont(0, 0, 8);

	public static int fontHeight = font.getHeight();
	public static int cjkCharWidth = font.charWidth('\u5b57');
	public static String message;
	public static String baseUrl = "";

	private long frameTime;
	public static byte[] spriteData = new byte[1569];
	public static byte[] layoutData = new byte[640];
	public static byte[] textData = new byte[876];
	public static byte[] angleTable = new byte[360];
	public static int stage;
	public static int cameraOffsetX;
	public static int stageIndex;
	public static byte[] flags = new byte[2000];
	public static byte[] config = { 1, 10, 10, 1, 1, 1,
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0 };
	public static int[] entryTypes = new int[64];
	public static int[] entryArgs = new int[64];
	public static int entryCount;
	public static int tick;
	public static Graphics screenGraphics;
	public static Image blendImage = Image.createImage(240, 78);

	public static byte[] gameTextIndex = new byte[1086];
	public static byte[] animTimers = new byte[12288];
	public static Image[] images = new Image[128];
	public static Image sheetImage = null;
	public static int[] stateArgs = { 0, 0, 0, 0, 0 };
	public static int busyFlag;

	public static int fullRedraw;

	public static int menuSelection = 0;

	public static int[] animData = new int[64];
	public static int animTick = 0;
	public static int frameCounter2 = 0;
	public static int coinTotal;
	public static int[] barWidths = new int[96];

	public static int chainCount;
	public static int animFrame2;
	public static int cursorIndex;
	public static int[] effectIds = new int[12];
	public static int[] effectParam1 = new int[12];
	public static int[] effectParam2 = new int[12];
	public static int[] effectPhase = new int[12];

	public static int[] effectTypes = new int[32];
	public static int[] effectX = new int[32];
	public static int[] effectY = new int[32];

	public static int configId;

	public static int effectKind;
	public static int effectFrame;
	public static int bossPhase;
	public static int bossOffset;
	public static int bossHeight;
	public static int gaugeValue;
	public static int extraRows;
	public static int attackMode;

	public static int attackStep;
	public static int attackCount;
	public static int clipWidth;
	public static int screenHeight;
	public static int bottomInset;
	public int menuLayout;

	/**
	 * Draws the first entryCount queued entries in order, so later entries paint over earlier
	 * ones.
	 */
	public void paint2(Graphics g) {
		screenGraphics = g;
		screenGraphics.setFont(font);

		if (attackMode > 0) {
			// Subtracting 2 centres the random offset around zero, and attackMode scales how far
			// it reaches.
			attackStep = (nextRandom(5) - 2) * attackMode;
			attackCount = (nextRandom(5) - 2) * attackMode;
			if (attackMode >= 3 && nextRandom(8) == 4) {
				pressKey(10);
				pulse(2 + nextRandom(2));
			}
		}

		for (int l = 0; l < entryCount; l++) {
			// This runs before each entry. When the game is paused or busyFlag is set, the whole
			// screen is cleared before that entry is drawn.
			if (isPaused() || busyFlag == 1) {
				screenGraphics.setFont(font);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, clipWidth, screenHeight);
				if (fullRedraw == 0) {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 240, 320);
				}
				// 31 sets all five HUD bits (1, 2, 4, 8 and 16), so the next entry of type 4
				// redraws every part onto the screen that was just cleared. busyFlag drops to 0,
				// so busyFlag alone clears only once.
				tick = 31;
				busyFlag = 0;
			}

			screenGraphics.setColor(0xe0e0e0);
			int item = entryArgs[l];
			switch (entryTypes[l]) {
			case 4:
				// While animFrame2 counts down, the second bar is forced to redraw every frame.
				// The even/odd test below makes it draw only on even counts, so it blinks.
				if (animFrame2 > 0) {
					tick |= 2;
					animFrame2--;
				}

				// HUD bits in tick: 16 is the frame image, 1 the first bar, 2 the second bar, 4
				// the digit and 8 the icon. tick is reset to 0 afterwards, so a part is drawn only
				// in a frame that set its bit.
				if (tick > 0) {
					if ((tick & 16) != 0) {
						screenGraphics.drawImage(images[8], 0, 216, 0x10 | 4);
					}
					if ((tick & 1) != 0) {
						screenGraphics.setColor(0x211000);
						// The stat is drawn at half scale, and the +1 keeps a zero value one pixel
						// wide. A stat of 100 gives 51 pixels.
						screenGraphics.fillRect(29, 223, getObjStat(0, 0) / 2 + 1, 7);

						// (w + 1) / 2 halves the width rounding up, so 5 gives 3.
						drawImageRegion(screenGraphics, images[3], 0, 211, (barWidths[0] + 1) / 2, 6, 0, 29, 223, 0x10 | 4);
					}
					if ((tick & 2) != 0) {
						screenGraphics.setColor(0x211000);
						screenGraphics.fillRect(28, 232, 150 + 2, 2);
						if (flags[4] < 5 * 8 && (animFrame2 == 0 || animFrame2 % 2 == 0)) {
							int x = 0;
							if (flags[4] > 1) {
								flags[4]--;
								getObjStat(0, -1);
								flags[4]++;
							}
							int next = getObjStat(0, -1);
							int temp = 0;
							// temp chooses a colour row: 0 with no chain, 1 for 1..9, 2 for
							// 10..19, and so on. Each row is six colors entries, two RGB triples
							// for the two one-pixel lines of the bar.
							if (chainCount > 0) {
								temp = 1 + chainCount / 10;
							}
							screenGraphics.setColor(rgb(colors[temp * 6 + 0], colors[temp * 6 + 1], colors[temp * 6 + 2]));
							// The multiply comes before the divide so integer division keeps
							// precision. For example, coinTotal 30 against next 60 gives a
							// 75-pixel fill out of 150.
							screenGraphics.fillRect(29, 232, 150 * (coinTotal - x) / (next - x), 1);
							screenGraphics.setColor(rgb(colors[temp * 6 + 3], colors[temp * 6 + 4], colors[temp * 6 + 5]));
							screenGraphics.fillRect(29, 233, 150 * (coinTotal - x) / (next - x), 1);
						}
					}

					if ((tick & 4) != 0) {
						drawImageRegion(screenGraphics, images[8], 202, 10, 8, 9, 0, 202, 225, 0x10 | 4);
						// Each stage owns a 100-byte block of flags. Offset 148 in that block
						// chooses an 8-pixel glyph column.
						drawImageRegion(screenGraphics, images[3], flags[148 + 100 * stage] * 8, 202, 8, 9, 0, 202, 225, 0x10 | 4);
					}
					if ((tick & 8) != 0) {
						drawImageRegion(screenGraphics, images[8], 213, 4, 17, 15, 0, 213, 220, 0x10 | 4);
						// Icons sit in 17-pixel cells from x 180, and a value of 10 selects the
						// first cell. Case 20 uses the same mapping for items 10..12.
						drawImageRegion(screenGraphics, images[3], 180 + 17 * (flags[49] - 10), 180, 17, 14, 0, 213, 221, 0x10 | 4);
					}

					tick = 0;
				}
				break;
			case 11: {
				/* Packed rectangle: x, y, width and height, two decimal digits each, in 6-pixel units */
				screenGraphics.setColor(0);
				int z = 6;
				// For example, 12030405 decodes to x 72, y 18, width 24 and height 30.
				int x = item / 1000000 * z;
				item %= 1000000;
				int y = item / 10000 * z;
				item %= 10000;
				int width = item / 100 * z;
				item %= 100;
				int height = item * z;

				screenGraphics.fillRect(x, y, width, height);

				// A 72 by 186 strip at the left edge is matched by one at the right edge, since
				// 168 + 72 = 240.
				if (x == 0 && y == 0 && width == 72 && height == 186) {
					screenGraphics.fillRect(168, 0, 72, 186);
				}
				// A 240 by 48 top band also blanks rows 120..199.
				if (x == 0 && y == 0 && width == 240 && height == 48) {
					screenGraphics.fillRect(0, 120, 240, 80);
				}
				break;
			}
			case 27:
			case 28:
				screenGraphics.setColor(rgb(206, 103, 31));
				// The band starts at y 112 with height 128, so it fills down to row 239.
				screenGraphics.fillRect(0, 240 / 2 - 8, 240, 240 / 2 + 8);

				screenGraphics.drawImage(images[18], 0, 0, 0x10 | 4);
				screenGraphics.drawImage(images[28], 70, 220, 0x10 | 4);

				// Types 27 and 28 share a backdrop. 27 places its cursor from item and 28 from
				// menuSelection.
				if (entryTypes[l] == 27) {
					drawPanel(32, 103, 176, 5 * fontHeight + 18, 0);
					screenGraphics.setColor(0x723d1d);

					screenGraphics.drawString("\u522a\u9664\u6e38\u620f\u8d44\u6599", 120, 108, 0x10 | 1);
					screenGraphics.drawString("\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u3002", 120, 110 + fontHeight, 0x10 | 1);
					screenGraphics.drawString("\u53ef\u4ee5\u5417?", 120, 112 + 2 * fontHeight, 0x10 | 1);

					screenGraphics.drawString("\u662f", 104, 116 + 3 * fontHeight, 0x10 | 4);
					screenGraphics.drawString("\u5426", 104, 118 + 4 * fontHeight, 0x10 | 4);

					// The cursor step of fontHeight + 2 matches the spacing of the two option
					// lines above, so item 0 is the first option and 1 the second.
					drawImageRegion(screenGraphics, images[3], 152, 168, 16, 16, 0, 80, 116 + 3 * fontHeight + (fontHeight + 2) * item, 0x10 | 4);
				} else {
					drawPanel(16, 54, 208, 7 * fontHeight + 26, 0);
					screenGraphics.setColor(0x723d1d);
					screenGraphics.drawString("\u5230\u73b0\u5728\u4e3a\u6b62\u83b7\u5f97\u7684", 120, 58, 0x10 | 1);
					screenGraphics.drawString("\u9970\u54c1\u548c\u6280\u80fd\u7684\u72b6\u6001", 120, 60 + fontHeight, 0x10 | 1);
					screenGraphics.drawString("\u613f\u610f\u4ece\u6700\u521d\u5f00\u59cb\u5417\uff1f", 120, 62 + 2 * fontHeight, 0x10 | 1);

					screenGraphics.drawString("\u203b\u6ce8\u610f\u203b\u5220\u9664\u6e38", 120, 64 + 3 * fontHeight, 0x10 | 1);
					screenGraphics.drawString("\u620f\u8d44\u6599\u8fd4\u56de\u7b49\u7ea71\u3002\u3000", 120, 66 + 4 * fontHeight, 0x10 | 1);

					screenGraphics.drawString("\u662f", 104, 71 + 5 * fontHeight, 0x10 | 4);
					screenGraphics.drawString("\u5426", 104, 73 + 6 * fontHeight, 0x10 | 4);

					drawImageRegion(screenGraphics, images[3], 152, 168, 16, 16, 0, 80, 71 + 5 * fontHeight + (fontHeight + 2) * menuSelection, 0x10 | 4);
				}
				break;
			case 26:
				drawPanel(36, 64, 168, 4 * fontHeight + 20, 0);
				screenGraphics.setColor(0x723d1d);
				screenGraphics.drawString("\u8fd4\u56de\u6807\u9898\u5417\uff1f", 120, 68, 0x10 | 1);
				screenGraphics.drawString("\uff08\u4e0d\u80fd\u5b58\u50a8\uff09", 120, 71 + fontHeight, 0x10 | 1);
				screenGraphics.drawString("\u662f", 104, 74 + 2 * fontHeight, 0x10 | 4);
				screenGraphics.drawString("\u5426", 104, 79 + 3 * fontHeight, 0x10 | 4);
				// The step here is fontHeight + 5 because the options sit at 74 + 2 * fontHeight
				// and 79 + 3 * fontHeight.
				drawImageRegion(screenGraphics, images[3], 152, 168, 16, 16, 0, 80, 74 + 2 * fontHeight + (fontHeight + 5) * item, 0x10 | 4);
				break;
			case 25:
				drawPanel(44, 72, 152, 3 * fontHeight + 14, 0);
				screenGraphics.setColor(0x723d1d);
				screenGraphics.drawString("\u79bb\u5f00\u5730\u7262\u5417\uff1f", 120, 77, 0x10 | 1);
				screenGraphics.drawString("\u662f", 104, 82 + fontHeight, 0x10 | 4);
				screenGraphics.drawString("\u5426", 104, 84 + 2 * fontHeight, 0x10 | 4);
				drawImageRegion(screenGraphics, images[3], 152, 168, 16, 16, 0, 80, 82 + fontHeight + (fontHeight + 2) * item, 0x10 | 4);
				break;
			case 30:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, clipWidth, screenHeight);

				screenGraphics.setColor(rgb(206, 103, 31));
				screenGraphics.fillRect(0, 240 / 2 - 8, 240, 240 / 2 + 8);
				// Layout 0 shows four labels 20 pixels apart from y 124, and any other layout
				// shows five from y 119. flags[1] chooses which label sits in the second row.
				if (menuLayout == 0) {
					screenGraphics.drawImage(images[18], 0, 0, 0x10 | 4);
					screenGraphics.drawImage(images[28], 70, 220, 0x10 | 4);

					drawImageRegion(screenGraphics, sheetImage, 0, 0, 72, 18, 0, 120, 124, 0x10 | 1);
					drawImageRegion(screenGraphics, sheetImage, 108, 0, 36, 18, 0, 120, 164, 0x10 | 1);
					drawImageRegion(screenGraphics, sheetImage, 36, 18, 72, 18, 0, 120, 184, 0x10 | 1);

					if (flags[1] == 0) {
						drawImageRegion(screenGraphics, sheetImage, 108, 18, 36, 18, 0, 120, 144, 0x10 | 1);
					} else {
						drawImageRegion(screenGraphics, sheetImage, 72, 0, 36, 18, 0, 120, 144, 0x10 | 1);
					}
				} else {
					screenGraphics.setColor(rgb(206, 103, 31));
					screenGraphics.fillRect(0, 240 / 2 - 8, 240, 240 / 2 + 8);

					screenGraphics.drawImage(images[18], 0, 0, 0x10 | 4);
					screenGraphics.drawImage(images[28], 70, 220, 0x10 | 4);

					drawImageRegion(screenGraphics, sheetImage, 0, 0, 72, 18, 0, 120, 119, 0x10 | 1);
					drawImageRegion(screenGraphics, sheetImage, 108, 0, 36, 18, 0, 120, 159, 0x10 | 1);
					drawImageRegion(screenGraphics, sheetImage, 36, 18, 72, 18, 0, 120, 199, 0x10 | 1);
					drawImageRegion(screenGraphics, sheetImage, 0, 36, 72, 18, 0, 120, 179, 0x10 | 1);

					if (flags[1] == 0) {
						drawImageRegion(screenGraphics, sheetImage, 108, 18, 36, 18, 0, 120, 139, 0x10 | 1);
					} else {
						drawImageRegion(screenGraphics, sheetImage, 72, 0, 36, 18, 0, 120, 139, 0x10 | 1);
					}
				}
				drawImageRegion(screenGraphics, images[3], 152, 168, 16, 16, 0, 60, 126 + item % 100 * 20, 0x10 | 4);
				break;
			case 10: {
				screenGraphics.setColor(0);
				// Strips start every 12 pixels (240 / 20) and each grows to gaugeValue rows, so at
				// 12 they meet. 18 strips cover rows 0..215, and 20 cover the full 240.
				int temp = 18;
				if (extraRows > 0) {
					temp += 2;
				}
				for (int i = 0; i < temp; i++) {
					screenGraphics.fillRect(0, i * 240 / 20, 240, gaugeValue);
				}
				break;
			}
			case 60:
				drawExtraMenu(screenGraphics);
				break;
			case 20: {
				int extraWidth = 4;
				if ((item >= 20 && item <= 27)) {
					extraWidth = 24;
				}
				drawPanel(44 - extraWidth, 72, 152 + extraWidth * 2, 64, 4);
				screenGraphics.setColor(0x723d1d);
				// Items 10..19 map to 65 + 3 * (item - 10), so item 12 gives 71. Items of 20 and
				// up map to 80 + item, so 20 gives 100.
				int textId = 65 + (item - 10) * 3;
				if (item >= 20) {
					textId = 80 + item;
				}
				// Pass 0 draws dark brown one pixel lower as a shadow. Pass 1 adds 0x8d, 0xc2 and
				// 0xe2, giving exactly 0xff in each channel, so white is drawn on top.
				for (int i = 0; i < 2; i++) {
					screenGraphics.setColor(rgb(0x72 + 0x8d * i, 0x3d + 0xc2 * i, 0x1d + 0xe2 * i));
					drawChar(textId, 84 - extraWidth / 2, 87 - i, 0x10 | 4);
					screenGraphics.drawString("\u83b7\u5f97\u4e86\uff01", 84 - extraWidth / 2, 112 - i, 0x10 | 4);
				}
				// Items 10..12 use 17-pixel icon cells, 13..18 share one 14 by 14 icon, and the
				// rest use a 24 by 24 icon.
				if (item <= 12) {
					drawImageRegion(screenGraphics, images[3], 180 + 17 * (item - 10), 180, 17, 14, 0, 62, 84, 0x10 | 4);
				} else if (item <= 18) {
					drawImageRegion(screenGraphics, images[3], 163, 193, 14, 14, 0, 62, 86, 0x10 | 4);
				} else {
					drawImageRegion(screenGraphics, images[3], 192, 120, 24, 24, 0, 54, 84, 0x10 | 4);
				}
				break;
			}
			case 21:
				drawPanel(30, 86, 182, 48, 0);
				screenGraphics.setColor(rgb(0, 0, 0));
				screenGraphics.drawString("\u5b58\u50a8\u4e2d\u2026", 120, 104, 0x10 | 1);
				break;
			case 29:
				drawGame();
				break;
			case 3:
				drawMap();
				break;
			case 0:
				// gameTextIndex holds three bytes per text id, and the third is its length in
				// characters. The panel is that length times cjkCharWidth plus 10 pixels each
				// side, centred on the 240-pixel width.
				drawPanel((240 - cjkCharWidth * gameTextIndex[cursorIndex * 3 + 2]) / 2 - 10, 86, cjkCharWidth * gameTextIndex[cursorIndex * 3 + 2] + 10 * 2, fontHeight + 6, 1);
				screenGraphics.setColor(0xe0e0e0);
				drawChar(cursorIndex, 120, 90, 0x10 | 1);
				screenGraphics.drawString("*\u952e\u8fdb\u5165\u66f4\u591a\u4e50\u8da3\uff01", 120, 140, 0x10 | 1);
				break;
			case 1:
				screenGraphics.drawImage(blendImage, 0, 162, 0x10 | 4);
				if (item >= 0 && item <= 19 && configId != 79 && configId != 186 && configId != 99 && configId != 119 && configId != 139 && configId != 158) {
					drawPanel(0, 162 - fontHeight - 6, 98, fontHeight + 6, 1);
					screenGraphics.setColor(0xe0e0e0);

					if (item <= 6) {
						screenGraphics.drawImage(images[20 + item], 4, 130, 0x10 | 4);

						// Items 0..6 centre the label in the 66 pixels right of x 32, which leaves
						// room for the picture at the left. Other items centre it across the whole
						// 98-pixel panel.
						drawChar(150 + item, (66 - gameTextIndex[(150 + item) * 3 + 2] * cjkCharWidth) / 2 + 32, 162 - fontHeight - 6 + 4, 0x10 | 4);
						drawImageRegion(screenGraphics, images[3], 168, 168, 10, 16, 0, 0, 155, 0x10 | 4);
					} else {
						drawChar(150 + item, (98 - gameTextIndex[(150 + item) * 3 + 2] * cjkCharWidth) / 2, 162 - fontHeight - 6 + 4, 0x10 | 4);
					}
				}
				break;
			case 36: {
				// Each column pair is mirrored around x 148/149. The first loop fades from white
				// at the centre to (0, n, m) at bossOffset. The second loop then overwrites the
				// inner columns with a core that runs from black to (0, n, m), so the two loops
				// must run in this order. A zero width skips its loop, so its divisor is never
				// used.
				int n = 144 + nextRandom(17);
				int m = 176 + nextRandom(25);
				for (int i = 0; i < bossOffset; i++) {
					screenGraphics.setColor(rgb(255 - 255 * i / bossOffset, 255 - (255 - n) * i / bossOffset, 255 - (255 - m) * i / bossOffset));
					screenGraphics.fillRect(149 + i, 0, 1, 216);
					screenGraphics.fillRect(148 - i, 0, 1, 216);
				}
				for (int i = 0; i < bossHeight; i++) {
					screenGraphics.setColor(rgb(0, n * i / bossHeight, m * i / bossHeight));
					screenGraphics.fillRect(149 + i, 0, 1, 216);
					screenGraphics.fillRect(148 - i, 0, 1, 216);
				}
				screenGraphics.setColor(0xffffff);
				/* Rising bars: speed, x, y, width, height */
				for (int i = 0; i < 50; i += 5) {
					if (animData[i + 0] > 0) {
						int dy = animData[i + 2];
						int height = animData[i + 4];
						if (dy < 0) {
							height += dy;
							dy = 0;
						}
						if (dy + height > 215) {
							height = 215 - dy;
						}
						screenGraphics.fillRect(animData[i + 1], dy, animData[i + 3], height);
						animData[i + 2] -= animData[i + 0];
						if (animData[i + 2] + animData[i + 4] < 0) {
							animData[i + 0] = 0;
						}
					}
				}
				if (bossPhase == 43) {
					screenGraphics.fillRect(141, 0, 16, 216);
				}
				if (bossPhase == 44) {
					screenGraphics.fillRect(134, 0, 30, 216);
				}
				if (bossPhase == 45) {
					screenGraphics.fillRect(126, 0, 46, 216);
				}
				if (bossPhase == 46) {
					screenGraphics.fillRect(137, 0, 24, 216);
				}
				if (bossPhase == 47) {
					screenGraphics.fillRect(147, 69, 3, 147);
				}
				if (bossPhase == 48) {
					screenGraphics.fillRect(147, 0, 3, 147);
				}
				break;
			}
			case 5:
				// Item 0 fills black and item 1 fills white.
				screenGraphics.setColor(0xffffff * item);
				screenGraphics.fillRect(0, 0, 240, 240);
				break;
			case 15:
				if (item == 0) {
					drawPanel(48, 84, 144, 48, 0);
					screenGraphics.setColor(rgb(0, 0, 0));
					screenGraphics.drawString("\u5185\u5fb7\u5c3d\u529b\u4e86", 120, 102, 0x10 | 1);
				} else {
					screenGraphics.setColor(0 * item);
					screenGraphics.fillRect(0, 0, 240, 240);

					screenGraphics.setColor(0xe0e0e0);
					screenGraphics.drawString("\u6e38\u620f\u7ed3\u675f", 120, 102, 0x10 | 1);
				}
				break;
			case 2:
				renderSprites();
				break;
			case 31: {
				/* Loading screen with progress bar */
				if (config[4] == 1) {
				}
				int cx = clipWidth / 2;
				int cy = screenHeight / 2 - bottomInset;
				// Progress counts item % 100 out of 43 steps, so 43 gives 100 and 20 gives 46.
				// Item values of 100 and up switch the caption. Segment i lights when p exceeds i
				// * 10, so 46 lights five segments.
				int p = 100 * (item % 100) / 43;

				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, clipWidth, screenHeight - bottomInset);

				screenGraphics.setColor(0x253742);
				screenGraphics.fillRect(0, cy - 35, clipWidth, 70);
				screenGraphics.setColor(0x7a849c);
				screenGraphics.fillRect(0, cy - 36, clipWidth, 1);
				screenGraphics.fillRect(0, cy + 35, clipWidth, 1);

				screenGraphics.setColor(0xd0d0d0);
				if (item < 100) {
					// Anchor 17 is TOP | HCENTER and 33 is BOTTOM | HCENTER. Elsewhere 0x10 | 4 is
					// TOP | LEFT and 0x10 | 1 is TOP | HCENTER.
					screenGraphics.drawString("游戏准备中..." + p + "%", cx, cy - 33, 17);
				} else {
					screenGraphics.drawString("读取中..." + p + "%", cx, cy - 33, 17);
				}

				screenGraphics.drawString("(C) Examplesoft", cx, cy + 30, 33);

				for (int i = 0; i < 10; i++) {
					screenGraphics.setColor(p > i * 10 ? 0x98cfe7 : 0x345248);
					screenGraphics.fillRect(cx - 49 + i * 10, cy - 8, 8, 16);
				}
				break;
			}
			case 32: {
				/* Network notice (item 0) or connection error screen */
				int width = clipWidth;
				int height = screenHeight;
				int cx = width / 2;
				int cy = height / 2;
				int lineHeight = font.getHeight() + 4;
				screenGraphics.setColor(0xffffff);
				screenGraphics.fillRect(0, 0, width, height);
				screenGraphics.setColor(0xc0c0c0);
				// The grey box is drawn first, offset 2 pixels right and down, so the blue box
				// covers all but a shadow edge. Both are 12 lines tall around the centre.
				screenGraphics.fillRoundRect(6, cy - 6 * lineHeight + 2, width - 8, 12 * lineHeight, 8, 8);
				screenGraphics.setColor(0x4060c0);
				screenGraphics.fillRoundRect(4, cy - 6 * lineHeight, width - 8, 12 * lineHeight, 8, 8);
				// Item 0 shows the notice and stops. Any other item shows the error text, and item
				// 2 adds one more line.
				if (item == 0) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.drawString("Examplesoft \u306e\u30b5\u30a4\u30c8\u306b\u63a5\u7d9a\u3057\u3066\u3001", cx,
							cy - 5 * lineHeight + lineHeight / 2, 1 | 0x10);
					screenGraphics.drawString("\u65b0\u7740\u60c5\u5831\u3092\u53d6\u5f97\u3044\u305f\u3057\u307e\u3059\u3002",
							cx, cy - 4 * lineHeight + lineHeight / 2, 1 | 0x10);
					screenGraphics.drawString("\u63a5\u7d9a\u306b\u306f\u4e0b\u8a18\u306e\u8a2d\u5b9a\u304c\u5fc5\u8981\u3067\u3059\u3002",
							cx, cy - 1 * lineHeight, 1 | 0x10);
					screenGraphics.drawString("?\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u63a5\u7d9a\u3000\u3000\u300c\u3059\u308b\u300d",
							cx, cy + 1 * lineHeight, 1 | 0x10);
					screenGraphics.drawString("?\u30aa\u30d5\u30e9\u30a4\u30f3\u30e2\u30fc\u30c9\u3000\u300c\uff2f\uff26\uff26\u300d",
							cx, cy + 2 * lineHeight, 1 | 0x10);
					screenGraphics.setColor(0x00ffff);
					screenGraphics.drawString("[\u63a5\u7d9a]\u3092\u9078\u629e\u3059\u308b\u3068\u901a\u4fe1\u3044\u305f\u3057\u307e\u3059",
							cx, cy + 4 * lineHeight, 1 | 0x10);
					break;
				}
				screenGraphics.setColor(0xffff00);
				screenGraphics.drawString("\u25cf \u901a\u4fe1\u30a8\u30e9\u30fc\u3067\u3059 \u25cf", cx, cy - 5 * lineHeight,
						1 | 0x10);
				screenGraphics.setColor(0xffffff);
				screenGraphics.drawString("?\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u63a5\u7d9a\u3000\u3000\u300c\u3059\u308b\u300d",
						cx, cy - 3 * lineHeight, 1 | 0x10);
				screenGraphics.drawString("?\u30aa\u30d5\u30e9\u30a4\u30f3\u30e2\u30fc\u30c9\u3000\u300c\uff2f\uff26\uff26\u300d",
						cx, cy - 2 * lineHeight, 1 | 0x10);
				screenGraphics.drawString("\u30a2\u30d7\u30ea\u3092\u958b\u59cb\u3059\u308b\u524d\u306b\u3001\u3042\u3089\u304b\u3058\u3081",
						cx, cy + 0 * lineHeight, 1 | 0x10);
				screenGraphics.drawString("\u4e0a\u8a18\u306e\u8a2d\u5b9a\u3092\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044\u3002\u3000\u3000",
						cx, cy + 1 * lineHeight, 1 | 0x10);
				screenGraphics.drawString("\u307e\u305f\u96fb\u6ce2\u72b6\u6cc1\u306b\u3088\u3063\u3066\u63a5\u7d9a\u3067\u304d\u306a\u3044",
						cx, cy + 2 * lineHeight, 1 | 0x10);
				screenGraphics.drawString("\u5834\u5408\u3082\u3054\u3056\u3044\u307e\u3059\u3002\u3000\u3000\u3000\u3000\u3000\u3000\u3000",
						cx, cy + 3 * lineHeight, 1 | 0x10);
				if (item == 2) {
					screenGraphics.drawString("\u6c7a\u5b9a\u30ad\u30fc\u3067\u7d42\u4e86\u3057\u307e\u3059", cx,
							cy + 4 * lineHeight + lineHeight / 2, 1 | 0x10);
				}
				break;
			}
			case 35:
				if (effectKind == 1) {
					// Slot 0 is skipped. Each image frame is held for two animTimers counts.
					for (int i = 1; i < 32; i++) {
						if (effectTypes[i] == 25) {
							screenGraphics.drawImage(images[15 + animTimers[i] / 2], effectX[i], effectY[i], 0x10 | 4);
						}
					}
				} else if (effectKind == 2) {
					screenGraphics.setColor(rgb(255, 255, 0));
					for (int i = 0; i < 2; i++) {
						// The second line appears only from effectFrame 12 onward.
						if (i == 1 && effectFrame < 12) {
							continue;
						}
						// Adding 90 degrees reads a cosine from the sine table, wrapped back into
						// 0..359. The unshifted angle indexes angleTable directly, so
						// animData[2*i+1] must stay within 0..359. The table is scaled so that 127
						// means 1.0: length 100 at an entry of 127 reaches 100 pixels.
						int index = animData[2 * i + 1] + 90;
						while (index >= 360) {
							index -= 360;
						}
						// The line is drawn through the centre (119, 106), from centre plus radius
						// to centre minus radius. Each endpoint is then held inside 0..239 by
						// 0..215.
						int end_x = 119 + animData[2 * i] * angleTable[index] / 127;
						int end_y = 106 + animData[2 * i] * angleTable[animData[2 * i + 1]] / 127;
						int start_x = 119 - animData[2 * i] * angleTable[index] / 127;
						int start_y = 106 - animData[2 * i] * angleTable[animData[2 * i + 1]] / 127;
						if (end_x < 0) {
							end_x = 0;
						}
						if (end_y < 0) {
							end_y = 0;
						}
						if (start_x < 0) {
							start_x = 0;
						}
						if (start_y < 0) {
							start_y = 0;
						}
						if (end_x > 240 - 1) {
							end_x = 240 - 1;
						}
						if (start_x > 240 - 1) {
							start_x = 240 - 1;
						}
						if (end_y > 216 - 1) {
							end_y = 216 - 1;
						}
						if (start_y > 216 - 1) {
							start_y = 216 - 1;
						}
						screenGraphics.drawLine(end_x, end_y, start_x, start_y);
					}
				} else if (effectKind == 3) {
					screenGraphics.setColor(rgb(200, 250, 250));
					// The circle is drawn until its x falls to -50 or below, and then the whole
					// area is filled.
					if (animData[4] > -50) {
						screenGraphics.fillArc(animData[4], animData[5], animData[6], animData[6], 0, 360);
					} else {
						screenGraphics.fillRect(0, 0, 240, 240);
					}
				} else {
					// Even and odd frames alternate between a wider and a narrower beam, so the
					// beam flickers.
					if (frameCounter2 % 2 == 0) {
						screenGraphics.setColor(rgb(1, 150, 187));
						screenGraphics.fillRect(240 / 2 - 1 - 2, 0, 6, 86);

						screenGraphics.setColor(rgb(75, 230, 245));
						screenGraphics.fillRect(240 / 2 - 1 - 1, 0, 4, 86);

						screenGraphics.setColor(rgb(244, 255, 255));
						screenGraphics.fillRect(240 / 2 - 1, 0, 2, 86);
					} else {
						screenGraphics.setColor(rgb(1, 167, 202));
						screenGraphics.fillRect(240 / 2 - 1 - 1, 0, 4, 86);

						screenGraphics.setColor(rgb(223, 255, 255));
						screenGraphics.fillRect(240 / 2 - 1, 0, 2, 86);
					}
				}

				// From frame 10 the sprite is drawn at a random offset, and it is skipped whenever
				// nextRandom(8) returns 7.
				if (effectKind != 3 && effectFrame >= 10 && nextRandom(8) != 7) {
					drawImageRegion(screenGraphics, images[3], 48 + frameCounter2 % 2 * 24, 96, 24, 24, 0, 105 + nextRandom(7), 81 + nextRandom(7), 0x10 | 4);
				}
				break;
			case 33:
				screenGraphics.setColor(rgb(206, 103, 31));
				screenGraphics.fillRect(0, 240 / 2 - 8, 240, 240 / 2 + 8);
				screenGraphics.drawImage(images[18], 0, 0, 0x10 | 4);

				drawPanel(8, 8, 224, 224, 0);
				drawPanel(16, 12, 208, 24, 2);
				drawImageRegion(screenGraphics, images[0], 48, 0, 24, 24, 0, 24, 10, 0x10 | 4);

				for (int i = 0; i < 9; i++) {
					if (i < 9 - 1) {
						screenGraphics.setColor(0x723d1d);
					} else {
						screenGraphics.setColor(0xffffff);
					}
					// layoutData from index 585 holds x and y pairs for the nine glyphs. The last
					// glyph is drawn in white.
					int aa = 118 + layoutData[585 + i * 2 + 0];
					int bb = 19 + layoutData[585 + i * 2 + 1];
					drawChar(99, aa, bb, 0x10 | 1);
				}
				drawImageRegion(screenGraphics, images[3], 80, 193, 16, 17, 0, 194, 16, 0x10 | 4);
				for (int i = 0; i < 8; i++) {
					drawPanel(38, 40 + i * (fontHeight + 10), 176, fontHeight + 6, 4);
					for (int j = 0; j < 2; j++) {
						if (j == 0) {
							screenGraphics.setColor(0x723d1d);
						} else {
							screenGraphics.setColor(0xffffff);
						}
						int textId = 92;
						// config[20..27] flags each row as unlocked. Locked rows show text 92.
						if (config[20 + i] == 1) {
							textId = 100 + i;
						}
						// j 0 draws the brown shadow and j 1 draws white one pixel higher. The row
						// pitch is a fixed 23, which the cursor also uses.
						drawChar(textId, 52, 43 + i * 23 - j, 0x10 | 4);
					}
				}
				drawImageRegion(screenGraphics, images[3], 152, 168, 16, 16, 0, 16, 40 + 23 * item, 0x10 | 4);
				break;
			case 37:
				for (int i = 0; i < 12; i++) {
					// Slots of four ints start at index 1: kind, x and y. Kind 0 is empty, and
					// kind k draws cell k - 1 of 17-pixel cells.
					if (animData[1 + i * 4 + 0] > 0) {
						drawImageRegion(screenGraphics, images[3], 104 + 17 * (animData[1 + i * 4 + 0] - 1), 96, 14, 16, 0, animData[1 + i * 4 + 1], animData[1 + i * 4 + 2], 0x10 | 4);
					}
				}
				break;
			case 24: {
				// kk is the count of extra destinations, one per 10 in flags[1]. The panel moves
				// up 8 pixels and grows by one row for each.
				int kk = flags[1] / 10;
				int ii = 42;
				int jj = 74 - 8 * kk;
				drawPanel(ii, jj, 156, 68 + fontHeight * kk + 10 + kk * 2, 0);
				screenGraphics.setColor(0x723d1d);
				int y = jj + 5;
				screenGraphics.drawString("\u5230\u54ea\u91cc\u53bb\u554a\uff1f", 120, y, 0x10 | 1);
				y += fontHeight + 5;
				screenGraphics.drawString("\u5bc6\u6797", 96, y, 0x10 | 4);
				y += fontHeight + 2;
				if (kk >= 1) {
					screenGraphics.drawString("\u83ab\u7f57\u5c9b", 96, y, 0x10 | 4);
					y += fontHeight + 4;
				}
				if (kk >= 2) {
					screenGraphics.drawString("\u6d77\u8d3c\u7684\u7a9d", 96, y, 0x10 | 4);
					y += fontHeight + 2;
				}
				if (kk >= 3) {
					screenGraphics.drawString("\u795e\u4e4b\u5c71", 96, y, 0x10 | 4);
					y += fontHeight + 2;
				}
				if (kk >= 4) {
					screenGraphics.drawString("\u5149\u4e4b\u795e\u6bbf", 96, y, 0x10 | 4);
					y += fontHeight + 2;
				}
				screenGraphics.drawString("\u505c\u6b62", 96, y, 0x10 | 4);

				drawImageRegion(screenGraphics, images[3], 152, 168, 16, 16, 0, 73, jj + 10 + fontHeight + (fontHeight + 3) * item, 0x10 | 4);
				break;
			}
			case 39:
			case 40:
				// Only item 0 paints the backdrop. Type 40 then draws a page, and type 39 a stage
				// panel.
				if (item == 0) {
					screenGraphics.setColor(rgb(206, 103, 31));
					screenGraphics.fillRect(0, 240 / 2 - 8, 240, 240 / 2 + 8);
					screenGraphics.drawImage(images[18], 0, 0, 0x10 | 4);

					screenGraphics.drawImage(images[28], 70, 220, 0x10 | 4);
				}
				if (entryTypes[l] == 40) {
					drawPage(item);
				} else {
					drawStagePanel(item);
				}
				break;
			case 8: {
				int temp4 = effectPhase[item];
				// Phases of 300 and up lose 300 to give the grey level, so 350 draws at 50.
				if (temp4 >= 300) {
					temp4 -= 300;
				}
				screenGraphics.setColor(rgb(temp4, temp4, temp4));

				// An x of 255 means centre horizontally.
				if (effectParam1[item] == 255) {
					drawChar(effectIds[item], 240 / 2, effectParam2[item], 0x10 | 1);
				} else {
					drawChar(effectIds[item], effectParam1[item], effectParam2[item], 0x10 | 4);
				}
				break;
			}
			case 50:
				// State 101 gets the orange backdrop behind the header.
				if (stateArgs[0] == 101) {
					screenGraphics.setColor(rgb(206, 103, 31));
					screenGraphics.fillRect(0, 240 / 2 - 8, 240, 240 / 2 + 8);
					screenGraphics.drawImage(images[18], 0, 0, 0x10 | 4);

					screenGraphics.drawImage(images[28], 70, 220, 0x10 | 4);
				}
				drawHeader(screenGraphics);
				break;

			}
		}
	}
}
