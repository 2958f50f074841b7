package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen2 extends GameCanvas
		implements GameTables {
	public static Font font = Font.getFont(0, 0, 8);
	public static int fontHeight = font.getHeight();
	/**
	 * Fixed advance per glyph, measured on one CJK ideograph.
	 */
	public static int CJK_CHAR_WIDTH = font.charWidth('\u5b57');
	public static String statusText;
	public static String promptText = "";
	private boolean running;
	public static byte[] levelData = new byte[1569];
	public static byte[] labelBytes = new byte[588];
	public static byte[] layoutData = new byte[640];
	public static byte[] frameData = new byte[360];
	public static int chapter;
	public static int selection;
	public static int stageIndex;
	public static int[] entityTable = new int[145];
	public static byte[] flags = new byte[2000];
	public static byte[] config = {1, 10, 10, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0};
	public static int dirtyFlags;
	public String menuLabel = "\u9009\u5355";
	public String leftLabel = initialLeftLabel;
	public String noLabel = null;
	public String convertLabel = "\u8f6c\u6362";
	public String rightLabel = noLabel;
	public String moreLabel = "\u66f4\u591a\u4e50\u8da3";
	public static Graphics screenGraphics;
	public static int cameraX;
	public static Graphics screenGraphics2 = textBuffer.getGraphics();
	public static byte[] configData = new byte[9832];
	public static char[] charTable = new char[504];
	public static byte[] textData = new byte[12770];
	public static byte[] textIndex = new byte[1362];
	public static int scrollAxis;
	public static byte[] animTimers = new byte[12288];
	public static int cellIndex;
	public static int mapWidth;
	public static int mapHeight;
	public static Image[] images = new Image[128];
	public static int gameKeys = 0;
	public static int gameState = 0;
	public static int returnState = -1;
	public static int[] stateArgs = {0, 0, 0, 0, 0};
	public static int keyAction;
	public static int animFrame = 0;
	public static int resumeMode = 0;
	public static int dataOffset = 0;
	/**
	 * Shared by the boss sequence, effect kinds 2 and 3, and the drops; opcodes 40 and 170 clear
	 * it.
	 */
	public static int[] animData = new int[64];
	public static int counter = 0;
	public static int menuIndex;
	public static int eventFlag;
	public static int[] unitType = new int[96];
	public static int[] spriteX = new int[96];
	public static int[] spriteY = new int[96];
	public static int[] dirs = new int[96];
	public static int[] entityAnimFrame = new int[96];
	public static int[] entityOffsetX = new int[96];
	public static int[] entityOffsetY = new int[96];
	public static int[] entityState = new int[96];
	public static int[] barWidths = new int[96];
	public static int[] entityTimer = new int[96];
	public static int savedCameraX;
	public static int savedX;
	public static int savedY;
	public static int savedDir;
	public static int animFrame2;
	public static int cursorIndex;
	public static int timer;
	public static int[] effectIds = new int[12];
	public static int[] effectParam1 = new int[12];
	public static int[] effectParam2 = new int[12];
	public static int[] effectPhase = new int[12];
	public static int[] effectLife = new int[12];
	public static int[] effectTypes = new int[32];
	public static int[] slotMode = new int[32];
	public static int[] effectX = new int[32];
	public static int[] effectY = new int[32];
	public static int sceneId;
	public static int actionMode;
	public static int applyFlags;
	public static int effectKind;
	public static int effectFrame;
	public static int auraTimer;
	public static int spawnInterval;
	public static int bossPhase;
	public static int bossOffset;
	public static int bossHeight;
	public static int bossStep;
	public static int cutsceneState;
	public static int hasScore;
	public static int scoreA;
	public static int scoreB;
	public static int scoreC;
	public static int scoreD;
	public static int gaugeValue;
	public static int extraRows;
	public static int hasShield;
	public static int drawMode;
	public static int pauseTimer;
	public static int waitTicks;
	public static int pendingSfx;
	public static int nextScene;
	public static int attackMode;
	public static int attackStep;
	public static int attackCount;
	public static int scrolling;
	public static int scrollTarget;
	public static int scrollDir;
	public static int textCode;
	/**
	 * Three ints per glyph (delay, x, y), with a -1 delay marking the end: room for 63 glyphs plus
	 * the marker.
	 */
	public static int[] glyphLayout = new int[192];
	public static char[] glyphChars = new char[64];
	public static int glyphIndex;
	public static int textMode;
	/**
	 * Saved cell or camera values for opcodes 25 to 28; slot 0 also serves opcode 90.
	 */
	public static int[] slotTemp = new int[32];
	public static int configStart = 0;
	public String leftSoftKey = " ";
	public String rightSoftKey = " ";
	public String extraLabel = " ";

	/**
	 * Runs one tick of the scene script in configData from configStart. First the state resets in
	 * phases 0 and 1. Then opcodes run until one waits. While actionMode is 1, the animations the
	 * script started then advance.
	 */
	public void updateScript() {
		if (BillingUtil.isBusy()) {
			return;
		}
		if (animFrame == 0) {
			leftLabel = leftSoftKey;
			rightLabel = rightSoftKey;
			setSoftKeyLabels(null, null);
			if (entityState[0] != 0) {
				entityState[0] = 0;
				entityTimer[0] = 0;
			}
			applyFlags = 0;
			animFrame2 = 0;
			dirtyFlags |= 2;
			animFrame = 1;
		}
		if (animFrame == 1) {
			for (int i = 0; i < 32; i++) {
				// Slot 0 keeps its binding across a restart; every other script slot is unbound.
				if (i > 0)
					effectTypes[i] = -1;
				slotMode[i] = 0;
				effectX[i] = 0;
				effectY[i] = 0;
				slotTemp[i] = 0;
			}
			textMode = 0;
			timer = 0;
			for (int i = 0; i < 12; i++)
				effectIds[i] = -1;
			actionMode = 1;
			hasScore = 0;
			effectKind = 0;
			auraTimer = 0;
			spawnInterval = 0;
			bossPhase = 0;
			cutsceneState = 0;
			gaugeValue = 0;
			extraRows = 0;
			hasShield = 1;
			drawMode = 1;
			pendingSfx = 0;
			pauseTimer = 0;
			nextScene = -1;
			attackMode = 0;
			attackStep = 0;
			attackCount = 0;
			scrolling = 0;
			scrollTarget = 0;
			textCode = -1;
			waitTicks = 0;
			animFrame = 2;
		}
		// run script opcodes until one of them waits
		boolean flag = true;
		if (waitTicks > 0) {
			waitTicks--;
		} else {
			while (flag) {
				// Opcodes are read as unsigned bytes (0..255), so opcodes above 127, such as 150
				// or 240, match their cases. Each case either moves configStart past its operands
				// and goes on, or clears flag to end this tick. A wait that is not yet met leaves
				// configStart on itself, so it is tested again next tick.
				switch ((configData[configStart] + 256) % 256) {
				case 0:
					flag = false;
					// Waits of 5 or more ticks also close the text box and redraw everything.
					waitTicks = configData[(configStart + 1)];
					if (waitTicks >= 5) {
						textCode = -1;
						dirtyFlags = 31;
					}
					configStart += 2;
					continue;
				case 1:
					flag = false;
					waitTicks = configData[(configStart + 1)];
					configStart += 2;
					continue;
				case 2:
					flag = false;
					pendingSfx = 1;
					configStart++;
					continue;
				case 3:
					flag = false;
					pendingSfx = 2;
					configStart++;
					continue;
				case 4:
				case 5:
					actionMode = (configData[configStart] - 4);
					configStart++;
					continue;
				case 6:
				case 7:
					hasShield = (configData[configStart] - 6);
					dirtyFlags = 31;
					configStart++;
					continue;
				case 8:
					configStart += 2;
					continue;
				case 10:
					cursorIndex = (30 + configData[(configStart + 1)]);
					timer = 1200;
					configStart += 2;
					continue;
				case 11:
					flag = false;
					// timer starts at 1200 and falls by levelRates[config[5]] per tick in the
					// block below.
					if (timer <= 0) {
						configStart++;
						flag = true;
					}
					continue;
				case 12: {
					int i = 0;
					while (i < 12) {
						if (effectIds[i] != -1) {
							i++;
							continue;
						}
						effectIds[i] = ((configData[(configStart + 1)] + 256) % 256);
						effectParam1[i] = ((configData[(configStart + 2)] + 256) % 256);
						effectParam2[i] = ((configData[(configStart + 3)] + 256) % 256);
						effectPhase[i] = 0;
						effectLife[i] = configData[(configStart + 4)];
						break;
					}
					// If all 12 effect slots are taken, the command is dropped but its four
					// operands are still skipped.
					configStart += 5;
					continue;
				}
				case 13: {
					flag = false;
					int j = 0;
					for (int i = 0; i < 12; i++)
						if (effectIds[i] == -1)
							j++;
					if (j == 12) {
						configStart++;
						flag = true;
					}
					continue;
				}
				case 14:
				case 15:
					keyAction = (configData[configStart] - 14);
					configStart++;
					continue;
				case 19:
					// entityTable holds five ints per stage.
					enterWorld(
							entityTable[(configData[(configStart + 1)] * 5 + 0)],
							configData[(configStart + 1)]);
					configStart += 2;
					continue;
				case 20:
					// A negative first operand keeps the current cell and camera and only reloads.
					// The camera operand is unsigned: 40 gives 24000.
					if (configData[(configStart + 1)] >= 0) {
						cellIndex = (entityTable[(stageIndex * 5 + 1)] + configData[(configStart + 1)]);
						cameraX = ((configData[(configStart + 2)] + 256) % 256 * 6
								* 100);
					}
					loadLevel();
					dirtyFlags = 31;
					configStart += 3;
					continue;
				case 25:
					slotTemp[configData[(configStart + 1)]] = cellIndex;
					configStart += 2;
					continue;
				case 26:
					cellIndex = slotTemp[configData[(configStart + 1)]];
					configStart += 2;
					continue;
				case 27:
					slotTemp[configData[(configStart + 1)]] = cameraX;
					configStart += 2;
					continue;
				case 28:
					cameraX = slotTemp[configData[(configStart + 1)]];
					configStart += 2;
					continue;
				case 30:
					applyEvents(0);
					configStart++;
					continue;
				case 31:
					applyEvents(1);
					configStart++;
					continue;
				case 35:
					gaugeValue = 0;
					extraRows = configData[(configStart + 1)];
					configStart += 2;
					continue;
				case 36:
					gaugeValue = 12;
					extraRows = (-configData[(configStart + 1)]);
					configStart += 2;
					continue;
				case 37:
					flag = false;
					if (extraRows == 0) {
						flag = true;
						configStart++;
					}
					continue;
				case 40:
					bossPhase = 1;
					bossOffset = 3;
					bossHeight = 0;
					bossStep = 0;
					for (int i = 0; i < 50; i++)
						animData[i] = 0;
					configStart++;
					continue;
				case 41:
					flag = false;
					// bossPhase climbs by one per tick from 1 and this matches only 48, about 47
					// ticks after opcode 40, so this wait must be reached before then.
					if (bossPhase == 48) {
						flag = true;
						configStart++;
					}
					continue;
				case 45:
					attackMode = configData[(configStart + 1)];
					if (attackMode == 0) {
						attackStep = 0;
						attackCount = 0;
					}
					configStart += 2;
					continue;
				case 50:
					break;
				case 51:
					textMode = 31;
					if (sceneId == 118)
						textMode = 11;
					break;
				case 52:
					textCode = -1;
					dirtyFlags = 31;
					configStart++;
					continue;
				case 55:
					flag = false;
					// With textMode 0 the player advances the text. A key from 12 to 16 reveals
					// the rest of a message that is still typing (textMode 1). Once the end marker
					// is reached, the same key moves the script on.
					if (textMode == 0) {
						if (gameKeys != 16
								&& gameKeys != 12
								&& gameKeys != 13
								&& gameKeys != 14
								&& gameKeys != 15)
							continue;
						if (glyphLayout[(glyphIndex * 3 + 0)] == -1) {
							dirtyFlags = 31;
							configStart++;
							continue;
						}
						textMode = 1;
						continue;
					}
					// A nonzero textMode makes the message advance by itself. Once every glyph is
					// drawn, textMode counts down one per tick: 29 ticks from 31, or 9 from 11. It
					// stops at 2 and never reaches 1, which the per-tick code reads as "reveal the
					// rest at once". It is then reset for the next message.
					if (glyphLayout[(glyphIndex * 3 + 0)] == -1 && --textMode <= 2) {
						textMode = 31;
						if (sceneId == 118)
							textMode = 11;
						dirtyFlags = 31;
						configStart++;
					}
					continue;
				case 60: {
					int i1 = barWidths[0];
					if (sceneId == 118)
						i1 = getObjStat(0, 0);
					// These remaps are written back into configData, so a rerun reads type 0 or 1.
					if (configData[(configStart + 2)] == 3)
						configData[(configStart + 2)] = 0;
					if (configData[(configStart + 2)] == 2)
						configData[(configStart + 2)] = 1;
					// -1 binds the slot to an existing object of that type instead of spawning
					// one; with several matches the highest index wins.
					if (configData[(configStart + 3)] == -1) {
						for (int i = 0; i < 96; i++) {
							if (unitType[i] == configData[(configStart + 2)])
								effectTypes[configData[(configStart + 1)]] = i;
						}
					} else {
						// Script coordinates are in 6-pixel units and are stored times 100. A byte
						// above 164 would exceed 984 pixels, so it is re-read as signed. For
						// example, 0xFF gives 1530, so it becomes -1 * 6 = -6.
						int i = ((configData[(configStart + 3)] + 256) % 256 * 6);
						if (i > 984)
							i = configData[(configStart + 3)] * 6;

						int k = ((configData[(configStart + 4)] + 256) % 256 * 6);
						if (k > 984)
							k = configData[(configStart + 4)] * 6;

						effectTypes[configData[(configStart + 1)]] = spawnObject(
								configData[(configStart + 2)],
								i * 100,
								k * 100,
								configData[(configStart + 5)],
								configData[(configStart + 6)]);
						// A newly spawned player takes the value captured before the spawn.
						if (configData[(configStart + 2)] == 0)
							barWidths[effectTypes[configData[(configStart + 1)]]] = i1;
					}
					slotMode[configData[(configStart + 1)]] = 0;
					configStart += 7;
					continue;
				}
				case 65:
					unitType[effectTypes[configData[(configStart + 1)]]] = -1;
					effectTypes[configData[(configStart + 1)]] = -1;
					configStart += 2;
					continue;
				case 66:
					for (int i = 0; i < 32; i++) {
						if (effectTypes[i] >= 0)
							unitType[effectTypes[i]] = -1;
						effectTypes[i] = -1;
					}
					configStart++;
					continue;
				case 70:
				case 76: {
					byte k = configData[(configStart + 1)];
					slotMode[k] = 1;
					int i = (configData[(configStart + 3)] + 256) % 256 * 6 * 100;
					if (i / 100 > 984) {
						i = configData[(configStart + 3)] * 6 * 100;
					}
					int l = (configData[(configStart + 4)] + 256) % 256 * 6 * 100;
					if (l / 100 > 984) {
						l = configData[(configStart + 4)] * 6 * 100;
					}
					int i2 = effectTypes[k];
					entityState[i2] = 0;
					entityAnimFrame[i2] = 0;
					dirs[i2] = configData[(configStart + 2)];
					entityOffsetX[i2] = 0;
					entityOffsetY[i2] = 0;
					// Opcode 70 moves 6 pixels per tick (600) and opcode 76 moves 12 (1200). Only
					// one axis moves: X when it differs, otherwise Y. effectX gets the tick count,
					// which is distance / speed rounded down. Going from 0 to byte 20 (12000) at
					// 600 takes 20 ticks.
					int i3 = (6 + (configData[configStart] - 70)) * 100;
					if (spriteX[i2] < i) {
						entityOffsetX[i2] = i3;
						effectX[k] = ((i - spriteX[i2]) / i3);
					} else if (spriteX[i2] > i) {
						entityOffsetX[i2] = (-i3);
						effectX[k] = (-(i - spriteX[i2]) / i3);
					} else if (spriteY[i2] < l) {
						entityOffsetY[i2] = i3;
						effectX[k] = ((l - spriteY[i2]) / i3);
					} else {
						entityOffsetY[i2] = (-i3);
						effectX[k] = (-(l - spriteY[i2]) / i3);
					}
					configStart += 5;
					continue;
				}
				case 71: {
					byte k = configData[(configStart + 1)];
					slotMode[k] = 1;
					int i2 = effectTypes[k];
					entityState[i2] = 0;
					entityAnimFrame[i2] = 0;
					dirs[i2] = configData[(configStart + 2)];
					entityOffsetX[i2] = (configData[(configStart + 3)] * 100);
					entityOffsetY[i2] = (configData[(configStart + 4)] * 100);
					effectX[k] = configData[(configStart + 5)];
					configStart += 6;
					continue;
				}
				case 78: {
					int i2 = effectTypes[configData[(configStart + 1)]];
					spriteX[i2] = (configData[(configStart + 2)] * 6 * 100);
					spriteY[i2] = (configData[(configStart + 3)] * 6 * 100);
					configStart += 4;
					continue;
				}
				case 79: {
					int i2 = effectTypes[configData[(configStart + 1)]];
					dirs[i2] = configData[(configStart + 2)];
					configStart += 3;
					continue;
				}
				case 80: {
					flag = false;
					int j = 0;
					for (int i = 0; i < 32; i++)
						if ((effectTypes[i] < 0) || (slotMode[i] == 0))
							j++;
					if (j == 32) {
						configStart++;
						flag = true;
					}
					continue;
				}
				case 82: {
					byte k = configData[(configStart + 1)];
					slotMode[k] = 2;
					int i2 = effectTypes[k];
					entityState[i2] = 1;
					entityTimer[i2] = -1;
					configStart += 2;
					continue;
				}
				case 83:
					applyFlags = 0;
					configStart++;
					continue;
				case 84:
					applyFlags = 1;
					configStart++;
					continue;
				case 85:
					cameraX = configData[(configStart + 1)] * 6 * 100;
					configStart += 2;
					continue;
				case 90:
					flag = false;
					scrollDir = configData[(configStart + 1)];
					scrollTarget = configData[(configStart + 2)] * 6 * 100;
					// -1 scrolls back to the camera position stored in slot 0 by opcode 27.
					if (configData[(configStart + 2)] == -1)
						scrollTarget = slotTemp[0];
					scrolling = 1;
					configStart += 3;
					continue;
				case 95:
					flag = false;
					if (scrolling == 0) {
						flag = true;
						configStart++;
					}
					continue;
				case 97:
					// config[0] is the saved music setting. Opcodes 100 and 101 play or stop music
					// without touching it.
					config[0] = 0;
					stopBgm();
					configStart++;
					continue;
				case 98:
					config[0] = 1;
					playBgm();
					configStart++;
					continue;
				case 99:
					selectBgm(configData[(configStart + 1)]);
					configStart += 2;
					continue;
				case 100:
					playBgm();
					configStart++;
					continue;
				case 101:
					stopBgm();
					configStart++;
					continue;
				case 105:
					// config[1] must stay in 0..10 here; the default 10 reads layoutData[639].
					pauseTimer = layoutData[(629 + config[1])];
					configStart++;
					continue;
				case 106:
					flag = false;
					if (pauseTimer == 0) {
						flag = true;
						configStart++;
					}
					continue;
				case 110:
					pressKey(configData[(configStart + 1)]);
					configStart += 2;
					continue;
				case 120:
					hasScore = 1;
					scoreA = configData[(configStart + 1)];
					scoreB = configData[(configStart + 2)];
					scoreC = configData[(configStart + 3)];
					scoreD = configData[(configStart + 4)];
					configStart += 5;
					continue;
				case 121:
					hasScore = 0;
					configStart++;
					continue;
				case 150:
					effectKind = configData[(configStart + 1)];
					effectFrame = 0;
					switch (effectKind) {
					case 2:
						animData[0] = 0;
						animData[1] = 90;
						animData[2] = 0;
						animData[3] = 90;
						break;
					case 3:
						animData[4] = 99;
						animData[5] = 82;
						animData[6] = 44;
						break;
					case 4:
						dirtyFlags = 31;
						break;
					default:
						break;
					}
					configStart += 2;
					continue;
				case 151:
					flag = false;
					// Effect kind 2 caps animData[2] at exactly 160, the value this waits for.
					if (animData[2] == 160) {
						flag = true;
						configStart++;
					}
					continue;
				case 155:
					auraTimer = 0;
					configStart++;
					continue;
				case 156:
					auraTimer = 1;
					configStart++;
					continue;
				case 160:
					cutsceneState = 1;
					dataOffset = 0;
					configStart++;
					continue;
				case 161:
					flag = false;
					if (cutsceneState >= 5) {
						flag = true;
						configStart++;
					}
					continue;
				case 170:
					spawnInterval = configData[(configStart + 1)];
					// One below the interval, so the first drop appears on the next tick.
					animData[0] = spawnInterval - 1;
					for (int i = 1; i < 50; i++)
						animData[i] = 0;
					configStart += 2;
					continue;
				case 200:
					triggerEvent(configData[(configStart + 1)]);
					configStart += 2;
					continue;
				case 210:
					eventFlag = 1;
					configStart++;
					continue;
				case 220:
				case 221:
					drawMode = configData[configStart] - 220;
					configStart++;
					continue;
				case 230:
					flags[1] = configData[(configStart + 1)];
					configStart += 2;
					continue;
				case 240:
				case 252:
				case 253: {
					// end of script
					flag = false;
					actionMode = 0;
					drawMode = 1;
					menuIndex = 0;
					dirtyFlags = 31;
					animFrame = 0;
					gameState = 40;
					unitType[0] = 0;
					int labelsSet = 0;
					// Opcode 240 sets these settings, saves the 30-byte config record and the
					// game, and goes to state 10.
					if ((configData[configStart] + 256) % 256 == 240) {
						config[9] = 1;
						config[24] = 1;
						config[25] = 1;
						config[27] = 1;
						saveRecord(1, config, 0, 30);
						saveGame(2);
						resumeMode = 0;
						if (flags[1] > 0)
							resumeMode = 1;
						labelsSet = 1;
						gameState = 10;
					}
					// Checked after the 240 branch, so a pending return to state 53 wins.
					if (returnState == 53) {
						dirtyFlags = 31;
						returnState = -1;
						entityState[0] = 8;
						animFrame = 100;
						gameState = 53;
					}
					switch (sceneId) {
					case 50:
					case 51:
					case 52:
					case 53:
					case 54:
					case 55:
					case 86:
					case 135:
						labelsSet = 1;
						savedCameraX = cameraX;
						savedX = spriteX[0];
						savedY = spriteY[0];
						savedDir = dirs[0];
						setLeftLabel(menuLabel);
						extraLabel = moreLabel;
						if (flags[11] + flags[12] > 0)
							setRightLabel(convertLabel);
						break;
					case 75:
					case 118:
						selection = 0;
						barWidths[0] = getObjStat(0, 0);
						// falls through
					case 120:
					case 171:
					case 172:
					case 173:
					case 177:
						leftLabel = menuLabel;
						rightLabel = noLabel;
						extraLabel = moreLabel;
						if (flags[11] + flags[12] > 0)
							rightLabel = convertLabel;
						savedCameraX = cameraX;
						savedX = spriteX[0];
						savedY = spriteY[0];
						savedDir = dirs[0];
						break;
					case 136:
					case 152:
					case 154:
						barWidths[0] = getObjStat(0, 0);
						savedCameraX = cameraX;
						savedX = spriteX[0];
						savedY = spriteY[0];
						savedDir = dirs[0];
						break;
					// Scenes 220 to 229 chain through nextScene using flags[5] and flags[6]. Scene
					// 223 branches to 225, 226 or 227 at 10, 20 or 30 while flags[16], [17] or
					// [18] is 0.
					case 220:
						if (flags[5] == 0) {
							nextScene = 222;
							break;
						}
						if (flags[6] == 0) {
							nextScene = 221;
							break;
						}
						nextScene = 229;
						break;
					case 221:
						flags[6] = flags[5];
						nextScene = 223;
						break;
					case 223:
						nextScene = 224;
						if (flags[6] >= 10 && flags[16] == 0) {
							nextScene = 225;
							break;
						}
						if (flags[6] >= 20 && flags[17] == 0) {
							nextScene = 226;
							break;
						}
						if (flags[6] >= 30 && flags[18] == 0)
							nextScene = 227;
						break;
					case 225:
					case 226:
					case 227:
						// Scenes 225..227 become argument 16..18.
						stateArgs[0] = 16 + (sceneId - 225);
						gameState = 90;
						break;
					case 229:
						if (flags[5] == flags[6]) {
							nextScene = 222;
							break;
						}
						nextScene = 221;
						break;
					default:
						break;
					}
					// Soft keys are restored only when no branch above set them and no chained
					// scene follows.
					if (labelsSet == 0 && nextScene == -1)
						setSoftKeyLabels(leftLabel, rightLabel);
					continue;
				}
				case 250:
					flag = false;
					nextScene = (configData[(configStart + 1)] + 256) % 256;
					actionMode = 0;
					configStart += 2;
					continue;
				default:
					continue;
				}
				// opcodes 50 and 51: open the text box and lay out the message
				if ((configData[configStart] + 256) % 256 == 50)
					textMode = 0;
				// The first operand sits in the thousands and is reported each tick through entry
				// 1; the rest is the message number. Operands 2, 1, 5 give 2105, which is message
				// 105.
				textCode = configData[(configStart + 1)] * 1000 + configData[(configStart + 2)] * 100
						+ configData[(configStart + 3)];
				// A 240 by 78 box with two frames and a fill, then four 7x7 corners; 16 | 4 is
				// Graphics.TOP | LEFT.
				screenGraphics2.setColor(7225651);
				screenGraphics2.drawRect(0, 0, 239, 77);
				screenGraphics2.setColor(16777215);
				screenGraphics2.drawRect(1, 1, 237, 75);
				screenGraphics2.setColor(16707491);
				screenGraphics2.fillRect(2, 2, 236, 74);
				drawImageRegion(screenGraphics2, images[3], 124, 168, 7, 7, 0, 0, 0, 16 | 0x4);
				drawImageRegion(screenGraphics2, images[3], 131, 168, 7, 7, 0, 233, 0, 16 | 0x4);
				drawImageRegion(screenGraphics2, images[3], 138, 168, 7, 7, 0, 0, 71, 16 | 0x4);
				drawImageRegion(screenGraphics2, images[3], 145, 168, 7, 7, 0, 233, 71, 16 | 0x4);
				screenGraphics2.setFont(font);
				screenGraphics2.setColor(0);
				int messageId = textCode % 1000;
				// Per-chapter base entry in textIndex; chapter must be 0..5.
				int[] chapterOffsets = {0, 40, 90, 250, 300, 400};
				// Offsets are stored as two base-100 digits: bytes 12 and 34 give 1234.
				int pos = (textIndex[(chapterOffsets[chapter] + messageId) * 2 + 0] + 256) % 256 * 100
						+ (textIndex[(chapterOffsets[chapter] + messageId) * 2 + 1] + 256) % 256;
				int col = 0;
				int row = 4;
				int delay = 0;
				int count = 0;
				while (true) {
					int resumePos = 0;
					char ch;
					// Byte 0xFF escapes a raw character held in the next two bytes, high byte
					// first. Any other byte is an index into charTable.
					if (textData[pos] != -1) {
						ch = charTable[(textData[pos] + 256) % 256];
						pos++;
					} else {
						ch = (char) ((textData[pos + 1] + 256) % 256 * 256 + (textData[pos + 2] + 256) % 256);
						pos += 3;
					}
					// Rows sit at y 4, 28 and 52. The third line-break mark pushes row to 76 and
					// writes the -1 end marker. So every message, however short, needs three
					// marks.
					if (ch == '\u25a0') {
						// line break; past the last line ends the message
						row += 24;
						col = 0;
						if (row < 72)
							continue;
						glyphLayout[count * 3 + 0] = -1;
					} else {
						glyphLayout[count * 3] = delay;
						delay = 0;
						if (ch == '\uff03') {
							// placeholder for the two-digit counter in flags[6]
							resumePos = pos;
							// flags[6] is shown as full-width digits, with the tens digit only
							// from 10 up.
							if (flags[6] >= 10) {
								glyphLayout[count * 3 + 1] = col;
								glyphLayout[count * 3 + 2] = row;
								glyphChars[count] = "\uff10\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18\uff19"
										.charAt(flags[6] / 10);
								col += CJK_CHAR_WIDTH;
								count++;
							}
							glyphLayout[count * 3] = 0;
							glyphLayout[count * 3 + 1] = col;
							glyphLayout[count * 3 + 2] = row;
							glyphChars[count] = "\uff10\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18\uff19"
									.charAt(flags[6] % 10);
							col += CJK_CHAR_WIDTH;
							pos = resumePos;
						}
					}
					if (resumePos == 0) {
						if (glyphLayout[count * 3 + 0] == -1) {
							glyphIndex = 0;
							configStart += 4;
							break;
						}
						glyphLayout[count * 3 + 1] = col;
						glyphLayout[count * 3 + 2] = row;
						glyphChars[count] = ch;
						col += CJK_CHAR_WIDTH;
						// Characters from space to '}' advance 6 pixels less than the CJK width.
						if (' ' <= ch && ch <= '}')
							col -= 6;
					}
					count++;
				}
			}
		}
		if (actionMode == 1) {
			// While this countdown runs nothing else below updates; keyAction turns 1 when it
			// ends.
			if (timer > 0) {
				keyAction = 0;
				enqueue(5, 0);
				if (timer > 400)
					enqueue(0, 0);
				timer -= GameTables.levelRates[config[5]];
				if (timer <= 0)
					keyAction = 1;
			} else if (pendingSfx > 0) {
				enqueue(5, pendingSfx - 1);
				pendingSfx = 0;
				dirtyFlags = 31;
			} else {
				if (hasShield > 0) {
					enqueue(3, 0);
					enqueue(4, 0);
					enqueue(2, 0);
				} else {
					enqueue(-1, 0);
				}
				if (effectKind > 0) {
					enqueue(35, effectKind);
					// Wrapping to 960 rather than 0 keeps effectFrame at 12 or more. It also keeps
					// the spawn pattern in step, since 960 and 1200 both give 0 for effectFrame /
					// 2 % 4.
					if (++effectFrame >= 1200)
						effectFrame = 960;
					if (effectKind == 1) {
						for (int i = 1; i < 32; i++) {
							if (effectTypes[i] != 25)
								continue;
							if ((effectX[i] == 114) && (effectY[i] == 85)) {
								effectTypes[i] = -1;
								continue;
							}
							// Spawn points are 40 pixels from (114, 85) on each axis. At 8 per
							// tick a piece lands exactly there after 5 ticks and is then freed.
							if (effectX[i] < 114) {
								effectX[i] += 8;
							} else
								effectX[i] -= 8;
							if (effectY[i] < 85) {
								effectY[i] += 8;
							} else
								effectY[i] -= 8;
							animTimers[i]--;
						}
						if ((effectFrame % 2 == 0)) {
							for (int i = 0; i < 32; i++) {
								if (effectTypes[i] != -1)
									continue;
								effectTypes[i] = 25;
								switch (effectFrame / 2 % 4) {
								case 0:
									effectX[i] = 154;
									effectY[i] = 125;
									break;
								case 1:
									effectX[i] = 74;
									effectY[i] = 125;
									break;
								case 2:
									effectX[i] = 74;
									effectY[i] = 45;
									break;
								case 3:
									effectX[i] = 154;
									effectY[i] = 45;
									break;
								default:
									break;
								}
								animTimers[i] = 5;
								break;
							}
						}
					} else if (effectKind == 2) {
						animData[0] += 4;
						if (animData[0] > 160)
							animData[0] = 160;
						animData[1] += 12;
						if (animData[1] > 360)
							animData[1] -= 360;
						if (effectFrame >= 12) {
							animData[2] += 6;
							if (animData[2] > 160)
								animData[2] = 160;
							animData[3] += 16;
							if (animData[3] > 360)
								animData[3] -= 360;
						}
					} else if ((effectKind == 3)
							&& (animData[4] > -200)) {
						// Kind 3 takes 14 ticks from 99 at 22 per tick, ending at -209.
						animData[4] -= 22;
						animData[5] -= 22;
						animData[6] += 44;
					}
				}
				if (bossPhase > 0) {
					enqueue(36, bossPhase);
					bossPhase += 1;
					// Boss timeline, by phase after the increment:
					if (bossPhase < 5) {
						bossOffset = (3 + nextRandom(2));
					} else if (bossPhase < 11) {
						bossOffset += 6;
						bossStep = 3;
					} else if (bossPhase < 36) {
						bossOffset += bossStep
								+ absoluteValue(bossStep)
								* nextRandom(4)
								/ 3;
						if (bossOffset >= 42 || bossPhase > 28)
							bossStep = -2;
						if (bossOffset <= 38)
							bossStep = 2;
						if (bossPhase == 13) {
							animData[0] = 60;
							animData[1] = 199;
							animData[2] = 169;
							animData[3] = 3;
							animData[4] = 200;
						}
						if (bossPhase == 17) {
							animData[0] = 50;
							animData[1] = 90;
							animData[2] = 165;
							animData[3] = 3;
							animData[4] = 60;
						}
						if (bossPhase == 32) {
							animData[0] = 50;
							animData[1] = 121;
							animData[2] = 167;
							animData[3] = 8;
							animData[4] = 69;
						}
						if (bossPhase == 30)
							bossHeight = 3;
						if (bossPhase > 30)
							bossHeight += 6;
					} else if (bossPhase < 43) {
						bossOffset = 0;
						if ((bossHeight -= 6) < 0)
							bossHeight = 0;
						if (bossPhase == 40) {
							animData[0] = 60;
							animData[1] = 172;
							animData[2] = 180;
							animData[3] = 8;
							animData[4] = 69;
						}
					}
				}
				if (cutsceneState == 1) {
					// A -2 starts a batch: clear old type-40 objects, spawn every (x, y) pair up
					// to -1, then go to state 2. Without the -2, one pair spawns per tick. Pair
					// (12, 12) lands at cameraX, y 1800.
					if (labelBytes[(528 + dataOffset)] == -2) {
						dataOffset++;
						for (int i = 0; i < 96; i++)
							if (unitType[i] == 40)
								unitType[i] = -1;
						while (labelBytes[(528 + dataOffset)] != -1) {
							int i = ((labelBytes[(528 + dataOffset + 0)] + 256) % 256);
							int j = ((labelBytes[(528 + dataOffset + 1)] + 256) % 256);
							spawnObject(40, cameraX + (i - 12) * 100,
									(j - 12 + 18) * 100, 0, 0);
							dataOffset += 2;
						}
						cutsceneState = 2;
					} else {
						int i = ((labelBytes[(528 + dataOffset + 0)] + 256) % 256);
						int j = ((labelBytes[(528 + dataOffset + 1)] + 256) % 256);
						spawnObject(40, cameraX + (i - 12) * 100,
								(j - 12 + 18) * 100, 0, 0);
						dataOffset += 2;
					}
				} else if (cutsceneState >= 2) {
					// Counts on from 2, so opcode 161 resumes at 5, three ticks later.
					cutsceneState++;
					for (int i = 1; i < 96; i++) {
						if (unitType[i] == 40) {
							entityAnimFrame[i] += 2;
							if (entityAnimFrame[i] >= 4)
								unitType[i] = -1;
						}
					}
				}
				if (spawnInterval > 0) {
					for (int j = 0; j < 12; j++) {
						// Each of the 12 drops uses four ints starting at animData[1]. They are:
						// state (0 free, 1 falling, 2 finished and freed next tick), x, y, and the
						// y where the drop stops. y starts at -16 and falls 16 per tick.
						if (animData[(1 + j * 4 + 0)] == 1) {
							animData[(1 + j * 4 + 2)] += 16;
							if (animData[(1 + j * 4 + 2)] >= animData[(1 + j * 4 + 3)])
								animData[(1 + j * 4 + 0)] = 2;
						} else if (animData[(1 + j * 4 + 0)] == 2)
							animData[(1 + j * 4 + 0)] = 0;
					}
					if (++animData[0] >= spawnInterval) {
						animData[0] = 0;
						for (int k1 = 0; k1 < 12; k1++) {
							if (animData[(1 + k1 * 4 + 0)] == 0) {
								animData[(1 + k1 * 4 + 0)] = 1;
								animData[(1 + k1 * 4 + 1)] = (24 + nextRandom(168));
								animData[(1 + k1 * 4 + 2)] = -16;
								animData[(1 + k1 * 4 + 3)] = (48 + nextRandom(100));
								break;
							}
						}
					}
					enqueue(37, 0);
				}
				if (hasScore == 1) {
					// Each operand is a base-100 digit pair: 1, 2, 3, 4 gives 1020304.
					enqueue(11, scoreA * 1000000 + scoreB * 10000
							+ scoreC * 100 + scoreD);
				}
				// Phase climbs from 0 to 248 in 31 ticks and holds there while effectLife counts
				// down. It then jumps to 548 and falls by 8 until it is below 300, which takes 32
				// more ticks. The 300 offset keeps the fading-out range apart from the fading-in
				// range.
				for (int j = 0; j < 12; j++) {
					if (effectIds[j] >= 0) {
						if (effectPhase[j] < 248)
							effectPhase[j] += 8;
						else if (effectPhase[j] == 248) {
							if (effectLife[j] > 0)
								effectLife[j] -= 1;
							else
								effectPhase[j] = 548;
						} else {
							effectPhase[j] -= 8;
							if (effectPhase[j] < 300)
								effectIds[j] = -1;
						}
						if (effectIds[j] >= 0)
							enqueue(8, j);
					}
				}
				if (extraRows != 0) {
					enqueue(10, gaugeValue);
					// Moves by extraRows per tick and stops at 0 or 12. From 0 with 5 it goes 5,
					// 10, then clamps 15 to 12.
					gaugeValue += extraRows;
					if ((extraRows < 0) && (gaugeValue < 0)) {
						gaugeValue = 0;
						extraRows = 0;
					}
					if ((extraRows > 0)
							&& (gaugeValue > 12)) {
						gaugeValue = 12;
						extraRows = 0;
					}
				}
				if (textCode >= 0) {
					if (glyphLayout[(glyphIndex * 3 + 0)] != -1) {
						// Draws all remaining glyphs now, then drops back to 0 so opcode 55 waits
						// for a key.
						if (textMode == 1) {
							// show the rest of the message at once
							while (glyphLayout[(glyphIndex * 3 + 0)] != -1) {
								if (glyphLayout[(glyphIndex * 3 + 0)] == 0)
									screenGraphics2.drawChar(
											glyphChars[glyphIndex],
											glyphLayout[(glyphIndex * 3 + 1)],
											glyphLayout[(glyphIndex * 3 + 2)],
											16 | 0x4);
								glyphIndex += 1;
							}
							textMode = 0;
						} else {
							// At most two glyphs appear per tick: the current one, then the next
							// if its delay is 0.
							if (glyphLayout[(glyphIndex * 3 + 0)] > 1) {
								glyphLayout[(glyphIndex * 3 + 0)] -= 1;
								if (glyphLayout[(glyphIndex * 3 + 0)] == 1)
									glyphIndex += 1;
							} else {
								screenGraphics2.drawChar(
										glyphChars[glyphIndex],
										glyphLayout[(glyphIndex * 3 + 1)],
										glyphLayout[(glyphIndex * 3 + 2)],
										16 | 0x4);
								glyphIndex += 1;
							}
							if (glyphLayout[(glyphIndex * 3 + 0)] == 0) {
								screenGraphics2.drawChar(
										glyphChars[glyphIndex],
										glyphLayout[(glyphIndex * 3 + 1)],
										glyphLayout[(glyphIndex * 3 + 2)],
										16 | 0x4);
								glyphIndex += 1;
							}
						}
					}
					enqueue(1, textCode / 1000);
				}
				int k2;
				for (int j1 = 0; j1 < 32; j1++) {
					if ((k2 = effectTypes[j1]) < 0)
						continue;
					switch (unitType[k2]) {
					case 23:
						if (++entityTimer[k2] > 6)
							entityTimer[k2] = 6;
						break;
					case 24:
						if (++entityAnimFrame[k2] > 1)
							unitType[k2] = -1;
						break;
					case 40:
						entityAnimFrame[k2] = ((entityAnimFrame[k2] + 2) % 4);
						break;
					case 70:
						if (++entityTimer[k2] > 6)
							unitType[k2] = -1;
						break;
					default:
						break;
					}

					// A walk from opcode 70, 71 or 76 applies its offsets each tick until effectX
					// counts down to 0.
					if (slotMode[j1] == 1) {
						spriteX[k2] += entityOffsetX[k2];
						spriteY[k2] += entityOffsetY[k2];
						switch (unitType[k2]) {
						case 0:
							entityTimer[k2] ^= 1;
							break;
						default:
							entityAnimFrame[k2] = ((entityAnimFrame[k2] + 2) % 4);
							break;
						}
						effectX[j1] -= 1;
						if (effectX[j1] == 0)
							slotMode[j1] = 0;
					} else if ((slotMode[j1] == 2)
							&& (unitType[k2] == 0)
							&& (entityState[k2] == 1)) {
						// Opcode 82 started entityTimer at -1, so key 13 is pressed on the third
						// tick and the action ends on the fourth.
						entityTimer[k2] += 1;
						if (entityTimer[k2] == 2)
							pressKey(13);
						if (entityTimer[k2] == 3) {
							entityState[k2] = 0;
							entityTimer[k2] = 0;
							slotMode[j1] = 0;
						}
					}
				}
			}
			if (scrolling > 0) {
				cameraX += scrollDir * 100;
				if (cameraX < 0)
					cameraX = 0;
				// The camera is clamped to the map size less the screen, 240 pixels for axis 0 and
				// 216 for axis 1, in hundredths.
				if (scrollAxis == 0 && cameraX >= (mapWidth * 24 - 240) * 100) {
					cameraX = ((mapWidth * 24 - 240) * 100);
				}
				if (scrollAxis == 1 && cameraX >= (mapHeight * 24 - 216) * 100) {
					cameraX = ((mapHeight * 24 - 216) * 100);
				}
				if (((scrollDir < 0) && (cameraX <= scrollTarget))
						|| ((scrollDir > 0) && (cameraX >= scrollTarget))) {
					cameraX = scrollTarget;
					scrolling = 0;
				}

				drawVisibleRows();
			}
		}
		if (pauseTimer > 0) {
			// Falls 3 per tick even while actionMode is 0.
			pauseTimer -= 3;
			if (pauseTimer <= 0) {
				pauseTimer = 0;
				stopBgm();
				byte bgm1 = layoutData[(629 + config[1])];
			}
		}
		if (nextScene >= 0) {
			locateConfigBlock(nextScene);
			// animFrame 1 reruns the per-script reset, which clears nextScene, but skips phase 0
			// and so keeps the soft keys and player state.
			animFrame = 1;
			gameState = 150;
		}
	}
}
