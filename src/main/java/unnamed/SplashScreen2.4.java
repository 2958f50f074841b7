package unnamed;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level loading and object-slot state. Positions are stored as pixels times 100, so one 24-pixel
 * tile is 2400.
 */
public class SplashScreen2 extends BaseCanvas implements GameConstants {

	public static int fontHeight = font.getHeight();
	public static int cjkCharWidth = font.charWidth('\u5b57');

	private boolean dirty = false;

	public static byte[] spriteData = new byte[1569];

	public static byte[] levelData = new byte[3338];

	public static byte[] angleTable = new byte[360];

	public static int stage;
	public static int stageIndex;

	public static int[] entityTable = new int[145];

	public static byte[] flags = new byte[2000];

	public static byte[] config = new byte[] {1, 10, 10, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public static int tick;
	public static Graphics screenGraphics;
	public static Graphics bufferGraphics = mapImage.getGraphics();
	public static int cameraX;
	public static byte[] configData = new byte[9832];

	public static int scrollAxis;

	/**
	 * These are sized for the largest map, so mapWidth * mapHeight must stay at or below 360, e.g.
	 * 40 by 9 or 20 by 18.
	 */
	public static int[] mapTiles = new int[360];
	public static int[] mapFlags = new int[360];

	public static byte[] mapData = new byte[6144];
	public static byte[] mapEvents = new byte[2048];
	public static int spawnTableStart;
	public static int dataPos;

	public static int cellIndex;
	public static int cellX;
	public static int cellA;
	public static int mapWidth;
	public static int mapHeight;

	public static int[] visibleRows = new int[11];
	public static Image[] images = new Image[128];
	public static int gameState = 0;
	public static int cooldown;

	public static int hintTimer;
	public static int eventBase;
	public static int flashTimer;
	public static int comboCount;
	public static int cooldownTimer;
	public static int spawnCooldown;

	public static int bonusTimer;
	public static int bonusIndex2;
	/**
	 * These are parallel per-slot arrays with 96 slots each; a cleared slot has unitType -1.
	 */
	public static int[] unitType = new int[96];
	public static int[] spriteX = new int[96];
	public static int[] spriteY = new int[96];
	public static int[] altitudes = new int[96];
	public static int[] unitWidth = new int[96];
	public static int[] unitHeight = new int[96];
	public static int[] dirs = new int[96];
	public static int[] entityAnimFrame = new int[96];
	public static int[] levels = new int[96];
	public static int[] entityVariant = new int[96];
	public static int[] entityOffsetX = new int[96];
	public static int[] entityOffsetY = new int[96];
	public static int[] objTimer = new int[96];
	public static int[] entityState = new int[96];
	public static int[] barWidths = new int[96];
	public static int[] entitySubtype = new int[96];
	public static int[] entityTimer = new int[96];
	public static int[] entityCounter = new int[96];
	public static int[] entityAux = new int[96];
	public static int animTimer;
	public static int animFrame2;
	public static int defeatCount;
	public static int alertCounter;
	public static int blockedFlag;
	public static int targetCell;
	public static int interactFlag;
	public static int interactX;
	public static int interactY;
	public static int pathLen;
	public static int pathIndex;
	public static int configId;
	public static int drawMode;

	public static int configStart = 0;
	public static int configEnd = 0;

	/**
	 * Leaves a type-24 object a quarter tile up and left of the slot, then frees the slot. Only
	 * slots with entityAux 0 count spawnCooldown down, and the count is held at zero rather than
	 * going negative.
	 */
	public void deactivateSprite(int spriteIndex) {
		spawnObject(24, spriteX[spriteIndex] - 600, spriteY[spriteIndex] - 600, 0, 0);
		unitType[spriteIndex] = -1;

		if (entityAux[spriteIndex] != 0) {
			return;
		}

		--spawnCooldown;

		if (spawnCooldown > 0) {
			return;
		}

		spawnCooldown = 0;
	}

	/**
	 * A negative index clears every slot, including 0. Slot 1 cannot be cleared alone, because 1
	 * means every slot but 0.
	 */
	public void resetSprites(int spriteIndex) {
		int start = 0;

		// 1 resets every slot from 1 on; any other non-negative value resets only that slot
		if (spriteIndex == 1) {
			start = 1;
			spriteIndex = -1;
		}

		for (int i = start; i < 96; ++i) {
			if (spriteIndex >= 0) {
				i = spriteIndex;
			}

			unitType[i] = -1;
			spriteX[i] = 0;
			spriteY[i] = 0;
			altitudes[i] = 0;
			unitWidth[i] = 0;
			unitHeight[i] = 0;
			dirs[i] = 1;
			entityAnimFrame[i] = 0;

			levels[i] = 0;
			entityVariant[i] = 0;
			entityOffsetX[i] = 0;
			entityOffsetY[i] = 0;
			objTimer[i] = 0;
			entityState[i] = 0;
			barWidths[i] = 0;
			entitySubtype[i] = 0;
			entityTimer[i] = 0;
			entityCounter[i] = 0;
			entityAux[i] = 0;

			if (spriteIndex >= 0) {
				break;
			}
		}
	}

	/**
	 * Builds the current cell: decodes tiles and overlay flags, applies stored events, spawns
	 * objects and draws the visible strip into bufferGraphics. Slot 0 keeps its type and position;
	 * only its counters are zeroed.
	 */
	public void loadLevel() {
		clearKeys();

		int j;

		tick = 31;
		hintTimer = 0;
		cooldown = 0;
		flashTimer = 0;
		comboCount = 0;
		cooldownTimer = 0;
		spawnCooldown = 0;
		defeatCount = 0;
		animTimer = 0;
		alertCounter = 0;

		entityState[0] = 0;
		entityAnimFrame[0] = 0;
		entityTimer[0] = 0;
		entityCounter[0] = 0;
		entityAux[0] = 0;

		interactFlag = 0;
		interactX = 0;
		interactY = 0;
		pathLen = 0;
		pathIndex = 0;

		resetSprites(1);

		if (drawMode == 1) {
			flags[50 + 100 * stage + cellIndex] = (byte) (flags[50 + 100 * stage + cellIndex] | 1);
		}

		// After eventBase, levelData holds 10-byte records per cell. The width and height bytes
		// count screens of 10 by 9 tiles, so a width byte of 3 gives 30 columns.
		cellX = levelData[0 + eventBase + 10 * cellIndex + 0];
		cellA = levelData[0 + eventBase + 10 * cellIndex + 1];
		mapWidth = levelData[0 + eventBase + 10 * cellIndex + 2] * 10;
		mapHeight = levelData[0 + eventBase + 10 * cellIndex + 3] * 9;

		for (int i = 0; i < 360; ++i) {
			mapTiles[i] = 0;
			mapFlags[i] = -1;
		}

		int cell;

		int tileType;
		int row = 0;
		int col = 0;
		// The sector's first table holds two unsigned bytes per cell, read in base 100: bytes 3
		// and 20 give mapData offset 320.
		int tilePos = (mapEvents[0 + (cellIndex - entityTable[stageIndex * 5 + 1]) * 2] + 256) % 256 * 100 + (mapEvents[1 + (cellIndex - entityTable[stageIndex * 5 + 1]) * 2] + 256) % 256;
		int readPos = 0;

		// each byte: low 6 bits tile, top 2 bits repeat count (1-2) or 3 when a flag byte follows
		while (true) {
			// Adding 256 and masking reads the signed byte as 0 to 255.
			cell = (255 + mapData[tilePos + readPos] + 1) & 255;
			mapTiles[row * mapWidth + col] = cell % 64;
			tileType = cell >>> 6;

			if (tileType == 1 || tileType == 2) {
				while (tileType > 0) {
					++col;

					if (col >= mapWidth) {
						col = 0;
						++row;
					}

					mapTiles[row * mapWidth + col] = cell % 64;
					--tileType;
				}
			}

			if (tileType == 3) {
				++readPos;
				mapFlags[row * mapWidth + col] = 255 + mapData[tilePos + readPos] + 1 & 255;
				int flag = mapFlags[row * mapWidth + col];

				// These per-stage flag values become type-4 objects carrying flag + 16 as their
				// frame. Clearing the flag keeps the tile from drawing it and from matching the
				// switch below.
				if (stage == 0 && (51 <= flag && flag <= 53) || ((stage == 2 || stage == 5) && flag == 53) || ((stage == 1 || stage == 4) && (51 <= flag && flag <= 54)) || (stage == 3 && (flag == 49 || flag == 53))) {
					int spawned = spawnObject(4, col * 2400, row * 2400, 1, 0);

					if (spawned > 0) {
						entityAnimFrame[spawned] = flag + 16;
						mapFlags[row * mapWidth + col] = -1;
					}
				}

				switch (mapFlags[row * mapWidth + col]) {
					case 22:
						spawnObject(55, col * 2400, row * 2400, 0, 0);
						mapFlags[row * mapWidth + col] = -1;
						break;

					case 23: {
						int spawned = spawnObject(55, col * 2400, row * 2400, 0, 0);

						if (spawned > 0) {
							entityTimer[spawned] = 12;
						}

						mapFlags[row * mapWidth + col] = -1;
						break;
					}

					case 25:
						spawnObject(62, col * 2400, row * 2400, 0, 0);
						break;

					case 30:
					case 31:
					case 32:
					case 33:
						spawnObject(59, col * 2400, row * 2400, 0 + (mapFlags[row * mapWidth + col] - 30), 0);
						break;

					case 9:
						spawnObject(14, col * 2400, row * 2400, 0, 0);
						break;
				}
			}

			++col;

			if (col >= mapWidth) {
				col = 0;
				++row;

				if (row >= mapHeight) {
					break;
				}
			}

			++readPos;
		}

		j = 0;

		if (stage != 5) {
			// Event records are 4 bytes (cell, type, x, y) and the table ends at -2. Flag 550 + 50
			// * stageIndex + record number must be 1 for a record to apply, so one sector has room
			// for 50 records.
			while (mapEvents[dataPos + j + 0] != -2) {
				if (mapEvents[dataPos + j + 0] == cellIndex && flags[550 + 50 * stageIndex + j / 4] == 1) {
					byte eventX = mapEvents[dataPos + j + 2];
					byte eventY = mapEvents[dataPos + j + 3];

					switch (mapEvents[dataPos + j + 1]) {
						case 8:
						case 37:
							mapFlags[eventY * mapWidth + eventX] = -1;
							break;

						case 10:
						case 12:
						case 14:
						case 16:
						case 18:
						case 20:
							++mapFlags[eventY * mapWidth + eventX];
							break;

						case 21:
							--mapFlags[eventY * mapWidth + eventX];
							break;
					}
				}

				j += 4;
			}
		}

		j = 0;

		// In this one cell of stageIndex 14, while bit 16 of the cell flag is clear, tiles raised
		// to 13, 15 or 17 by a type 12, 14 or 16 event are put back and that event's flag is
		// cleared.
		if (stageIndex == 14 && cellIndex == entityTable[stageIndex * 5 + 1] + 4 && (flags[50 + 100 * stage + cellIndex] & 16) == 0) {
			j = 1;
		}

		if (j == 1) {
			for (int tile = 0; tile < mapWidth * mapHeight; ++tile) {
				if (mapFlags[tile] == 13 || mapFlags[tile] == 15 || mapFlags[tile] == 17) {
					for (int ev = 0; mapEvents[dataPos + ev + 0] != -2; ev += 4) {
						if (mapEvents[dataPos + ev + 0] == cellIndex && mapEvents[dataPos + ev + 1] == mapFlags[tile] - 1 && mapEvents[dataPos + ev + 2] == tile % mapWidth && mapEvents[dataPos + ev + 3] == tile / mapWidth) {
							flags[550 + 50 * stageIndex + ev / 4] = 0;
							--mapFlags[tile];
							break;
						}
					}
				}
			}
		}

		if (flags[1] >= 30) {
			// entityTable has 5 entries per stageIndex, so 31 is entry 1 of stageIndex 6. Overlay
			// 25 at column 28, row 5 matches the type-62 object at 28 * 2400 = 67200, 5 * 2400 =
			// 12000.
			if (stageIndex == 6 && cellIndex == entityTable[31] + 0) {
				mapFlags[28 + 5 * mapWidth] = 25;
				spawnObject(62, 67200, 12000, 0, 0);
			}

			if (stageIndex == 8 && cellIndex == entityTable[41] + 1) {
				mapFlags[4 + 1 * mapWidth] = 25;
				spawnObject(62, 9600, 2400, 0, 0);
			}
		}

		if (flags[1] >= 40) {
			if (stageIndex == 11 && cellIndex == entityTable[56] + 0) {
				mapFlags[6 + 13 * mapWidth] = 25;
				spawnObject(62, 14400, 31200, 0, 0);
			}

			if (stageIndex == 13 && cellIndex == entityTable[66] + 0) {
				mapFlags[7 + 12 * mapWidth] = 25;
				spawnObject(62, 16800, 28800, 0, 0);
			}
		}

		// A map only 10 tiles wide scrolls vertically; wider maps scroll horizontally.
		if (mapWidth > 10) {
			scrollAxis = 0;
		} else {
			scrollAxis = 1;
		}

		for (int i = 0; i < 11; ++i) {
			visibleRows[i] = -1;
		}

		for (int i = 0; i < 11; ++i) {
			// 11 slots cover the 10 on-screen tiles plus one partly in view. cameraX 5000 gives
			// 5000 / 100 / 24 = 2, so the slots show 2 to 12, minus scrollAxis.
			visibleRows[i] = cameraX / 100 / 24 + i - scrollAxis;
		}

		if (scrollAxis == 0) {
			if (visibleRows[10] == mapWidth) {
				visibleRows[10] = -1;
			}
		}

		int limit = mapWidth;

		if (scrollAxis == 1) {
			limit = mapHeight;
		}

		for (int slot = 0; slot <= 10; ++slot) {
			// Slots outside the map stay blank.
			if (0 <= visibleRows[slot] && visibleRows[slot] < limit) {
				if (scrollAxis == 0) {
					for (int tileY = 0; tileY < 9; ++tileY) {
						tileType = mapTiles[tileY * mapWidth + visibleRows[slot]];
						// The tile sheet has 10 tiles per row, so tile 23 comes from x 72, y 48.
						// Anchor 4 | 0x10 is Graphics.LEFT | Graphics.TOP.
						drawImageRegion(bufferGraphics, images[2], tileType % 10 * 24, (tileType / 10 * 24), 24, 24, 0, slot * 24, tileY * 24, 4 | 0x10);
						int overlay;

						if ((overlay = mapFlags[tileY * mapWidth + visibleRows[slot]]) >= 0 && overlay != 45 && overlay != 46) {
							// Overlays 48 and up shift by 16 so they land in images[2] from 64 on;
							// lower values use images[3]. Overlay 50 becomes 66 and is drawn from
							// x 144, y 144 of images[2]. Values 45 and 46 are never drawn.
							if (overlay >= 48) {
								overlay += 16;
							}

							drawImageRegion(bufferGraphics, images[3 - overlay / 64], overlay % 10 * 24, overlay / 10 * 24, 24, 24, 0, slot * 24, tileY * 24, 4 | 0x10);
						}
					}
				} else {
					for (int tileX = 0; tileX < 10; ++tileX) {
						tileType = mapTiles[visibleRows[slot] * mapWidth + tileX];
						drawImageRegion(bufferGraphics, images[2], tileType % 10 * 24, (tileType / 10 * 24), 24, 24, 0, tileX * 24, slot * 24, 4 | 0x10);
						int overlay;

						if ((overlay = mapFlags[visibleRows[slot] * mapWidth + tileX]) >= 0 && overlay != 45 && overlay != 46) {
							if (overlay >= 48) {
								overlay += 16;
							}

							drawImageRegion(bufferGraphics, images[3 - overlay / 64], overlay % 10 * 24, overlay / 10 * 24, 24, 24, 0, tileX * 24, slot * 24, 4 | 0x10);
						}
					}
				}
			}
		}

		targetCell = -1;
		blockedFlag = 0;
		j = 0;

		// Spawn records are 8 bytes: cell, type, fifth spawn argument, x and y in units of 6
		// pixels, fourth spawn argument, target value and extra value; -2 ends the table. An x
		// byte of 40 gives 240 pixels, which is 24000 in position units.
		while (mapEvents[spawnTableStart + j + 0] != -2) {
			if (mapEvents[spawnTableStart + j] == cellIndex) {
				int spawnX = (mapEvents[spawnTableStart + j + 3] + 256) % 256 * 6;
				int spawnY = (mapEvents[spawnTableStart + j + 4] + 256) % 256 * 6;
				int obj = spawnObject(mapEvents[spawnTableStart + j + 1], spawnX * 100, spawnY * 100, mapEvents[spawnTableStart + j + 5], mapEvents[spawnTableStart + j + 2]);

				if ((flags[50 + 100 * stage + cellIndex] & 64) == 64 || (flags[50 + 100 * stage + cellIndex] & 32) == 32) {
					if (100 <= unitType[obj] && unitType[obj] <= 111 && unitType[obj] != 108) {
						unitType[obj] = -1;
					}

					if ((flags[50 + 100 * stage + cellIndex] & 32) == 32) {
						if (mapEvents[spawnTableStart + j + 1] == 12) {
							unitType[obj] = -1;
						}
					}
				}

				if (targetCell == -1 && obj >= 0 && mapEvents[spawnTableStart + j + 6] >= 0) {
					// Only the first record with a non-negative target sets targetCell, packing
					// slot and value together: slot 5 with value 3 gives 503.
					targetCell = obj * 100 + mapEvents[spawnTableStart + j + 6];

					if (mapEvents[spawnTableStart + j + 6] == 10 && (flags[50 + 100 * stage + cellIndex] & 2) == 2) {
						targetCell = -1;
					}
				}

				if ((flags[50 + 100 * stage + cellIndex] & 2) == 2) {
					if (mapEvents[spawnTableStart + j + 1] == 10) {
						unitType[obj] = -1;
					}

					if (mapEvents[spawnTableStart + j + 6] == 10) {
						targetCell = -1;
					}
				} else if (mapEvents[spawnTableStart + j + 1] == 13) {
					blockedFlag = 1;
				}

				if ((flags[50 + 100 * stage + cellIndex] & 16) == 16 && mapEvents[spawnTableStart + j + 1] == 8) {
					unitType[obj] = -1;
				}

				if (unitType[obj] == 64) {
					entityAux[obj] = mapEvents[spawnTableStart + j + 7] * 1000;
				}

				if (unitType[obj] == 66) {
					entityCounter[obj] = mapEvents[spawnTableStart + j + 7];

					if (entityCounter[obj] == 0) {
						setObjVelocity(obj, 0);
					}
				}

				if (unitType[obj] == 55) {
					entityTimer[obj] = mapEvents[spawnTableStart + j + 7];
				}

				// replaced by a ring of type-36 parts placed around its centre
				if (unitType[obj] == 36) {
					unitType[obj] = -1;
					byte pattern = mapEvents[spawnTableStart + j + 7];
					// The centre is half a tile (1200) in from the spawn corner.
					int centerX = spriteX[obj] + 1200;
					int centerY = spriteY[obj] + 1200;
					int angle = 90;

					if (dirs[obj] == 1) {
						angle = 270;
					}

					if (dirs[obj] == 2) {
						angle = 180;
					}

					if (dirs[obj] == 3) {
						angle = 0;
					}

					int n = 0;

					// The part count is 3 * (1 + pattern / 32). The low four bits give a magnitude
					// of 4 to 64 in entitySubtype, and bit 16 negates it. Each part keeps the
					// centre in entityTimer and entityCounter and packs angle * 1000 + radius in
					// entityAux, with the radius growing 13 pixels per part.
					while (n < 3 * (1 + pattern / 32)) {
						int part = spawnObject(36, centerX, centerY, 0, 0);

						if (part > 0) {
							entityTimer[part] = centerX;
							entityCounter[part] = centerY;
							entityAux[part] = angle * 1000 + 13 * n;
							entitySubtype[part] = 4 * (1 + pattern % 16);

							if ((pattern & 16) == 16) {
								entitySubtype[part] *= -1;
							}

							// angleTable entries are divided by 127, so an entry of 127 gives the
							// full radius; the part at n = 2 (26 pixels) is offset by up to 2600.
							spriteX[part] = entityTimer[part] + entityAux[part] % 1000 * 100 * angleTable[(90 + entityAux[part] / 1000) % 360] / 127;
							spriteY[part] = entityCounter[part] - entityAux[part] % 1000 * 100 * angleTable[entityAux[part] / 1000] / 127;
						}

						++n;
					}
				}

				if (unitType[obj] == 38) {
					entityTimer[obj] = mapEvents[spawnTableStart + j + 7];
				}

				if (unitType[obj] == 108) {
					int marker = spawnObject(4, spawnX * 100, spawnY * 100, 1, 0);

					if (marker > 0) {
						entityAnimFrame[marker] = 100 + obj;
					}
				}
			}

			j += 8;
		}

		if (stage == 5 && flags[1] < 47) {
			if (cellIndex == 0) {
				spawnObject(87, 2400, 12000, 1, 0);
				spawnObject(87, 33600, 7200, 0, 0);
				spawnObject(87, 62400, 9600, 1, 0);
			}

			if (cellIndex == 1) {
				spawnObject(80, 12000, 4800, 1, 0);
				mapFlags[5 + 3 * mapWidth] = 45;
			}

			if (cellIndex == 3 && gameState != 150) {
				spawnObject(82, 28800, 7200, 1, 0);

				if (flags[1] >= 20) {
					spawnObject(84, 26400, 9600, 1, 0);
				}

				if (flags[1] >= 30) {
					spawnObject(89, 21600, 9600, 1, 0);
				}

				if (flags[1] >= 40) {
					spawnObject(85, 21600, 4800, 1, 0);
				}

				if (flags[1] <= 3) {
					spawnObject(81, 2400, 7200, 1, 0);
				}

				if (flags[1] >= 10) {
					spawnObject(81, 12000, 9600, 1, 0);
				}

				if (flags[1] >= 20) {
					spawnObject(83, 7200, 4800, 1, 0);
				}
			}
		}

		// link each type-64 object to its matching neighbours above, below, left and right
		for (int i2 = 1; i2 < 96; ++i2) {
			if (unitType[i2] == 64) {
				int u = 0;
				int d = 0;
				int l = 0;
				int r = 0;

				for (int j2 = 1; j2 < 96; ++j2) {
					if (j2 != i2 && unitType[j2] == 64 && dirs[j2] == dirs[i2] && entityAux[j2] == entityAux[i2]) {
						if (spriteX[j2] == spriteX[i2] || spriteY[j2] == spriteY[i2]) {
							if (spriteX[j2] == spriteX[i2]) {
								if (spriteY[j2] + 2400 == spriteY[i2]) {
									u = j2;
								}

								if (spriteY[j2] - 2400 == spriteY[i2]) {
									d = j2;
								}
							} else {
								if (spriteX[j2] + 2400 == spriteX[i2]) {
									l = j2;
								}

								if (spriteX[j2] - 2400 == spriteX[i2]) {
									r = j2;
								}
							}
						}
					}
				}

				// Neighbour slots are packed two digits each, with 0 meaning none, since slot 0 is
				// never scanned: up 3 and right 7 give 7000003.
				entityCounter[i2] = u + 100 * d + 10000 * l + 1000000 * r;
			}
		}
	}

	/**
	 * Loads one sector's map and event data and locates its tables. stageIndex 0 also resets
	 * cellIndex; otherwise the current cell is kept.
	 */
	public void enterWorld(int stageNum, int initialCell) {
		System.gc();

		stage = stageNum;

		loadStageImages();

		eventBase = 0;

		// levelData holds one block per stage of 10-byte cell records, each block ending in a
		// single -1 byte; stage 2 skips two such blocks.
		for (int i = 0; i < stage; ++i) {
			while (levelData[0 + eventBase] != -1) {
				eventBase += 10;
			}

			++eventBase; // Skip the terminator
		}

		stageIndex = initialCell;

		if (stageIndex == 0) {
			cellIndex = 0;
		}

		try {
			InputStream is = ResourceLoader.openResource(getClass(), "/map_sect_" + stageIndex + ".bin");
			is.read(mapData);
			is.close();

			is = ResourceLoader.openResource(getClass(), "/sect_data_" + stageIndex + ".bin");
			is.read(mapEvents);
			is.close();
		} catch (Exception e) {
		}

		// the sector data holds tables separated by -2 markers
		int pos;

		// The offset table ends at the first -2. Spawn records follow it, and event records follow
		// the second -2.
		for (pos = 0; mapEvents[pos] != -2; ++pos) {
			;
		}

		spawnTableStart = pos + 1;
		++pos;

		while (mapEvents[pos] != -2) {
			++pos;
		}

		dataPos = pos + 1;

		bonusTimer = 0;
		bonusIndex2 = 0;
		animFrame2 = 0;

		System.gc();
	}

	/**
	 * Scans configData for a 252, 8, id header, reading bytes unsigned, and stops at 253. On a
	 * match the block starts after the header and configEnd is reset to that same point. With no
	 * match both bounds keep their old values.
	 */
	public void locateConfigBlock(int targetConfigType) {
		configId = targetConfigType;

		for (int i = 0; (255 + configData[i + 0] + 1 & 255) != 253; ++i) {
			if ((255 + configData[i + 0] + 1 & 255) == 252 && (255 + configData[i + 1] + 1 & 255) == 8) {
				if ((255 + configData[i + 2] + 1 & 255) == targetConfigType) {
					configStart = i + 3;
					configEnd = configStart;
					break;
				}
			}
		}
	}

}
