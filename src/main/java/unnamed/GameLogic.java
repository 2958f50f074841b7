package unnamed;
import javax.microedition.lcdui.Font;

public class GameLogic extends GameCanvas implements GameTables
{   
    
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    /**
     * Measured once at class load from one ideograph in the small system font.
     */
    public static int cjkCharWidth = font.charWidth('\u5b57');
    
    private boolean dirty;
    public static byte[] spriteData = new byte[1569];
    public static byte[] levelData = new byte[3338];
    public static byte[] labelBytes = new byte[588];
    public static byte[] textData = new byte[876];
    public static int stage;
    public static int stageIndex;
    public static int[] entityTable = new int[145];
    public static byte[] flags = new byte[2000];
    public static int tick;
    public static int[] mapFlags = new int[360];
    public static byte[] mapEvents = new byte[2048];
    public static int dataPos;
    public static int cellIndex;
    public static int mapWidth;
    public static int mapHeight;
    public static int gameState = 0;
    public static int pendingState = -1;
    public static int[] stateArgs = {0,0,0,0,0};
    public static int eventBase;
    public static int flashTimer;
    public static int[] unitType = new int[96];
    public static int[] spriteX = new int[96];
    public static int[] spriteY = new int[96];
    public static int[] altitudes = new int[96];
    public static int[] unitWidth = new int[96];
    public static int[] unitHeight = new int[96];
    public static int[] dirs = new int[96];
    public static int[] entityAnimFrame = new int[96];
    public static int[] entityOffsetX = new int[96];
    public static int[] entityOffsetY = new int[96];
    public static int[] entityState = new int[96];
    public static int[] entitySubtype = new int[96];
    public static int[] entityCounter = new int[96];
    public static int animTimer;
    public static int alertCounter;    
    public static int interactFlag;
    public static int interactX;
    public static int interactY;
    public static int pathLen;
    public static int pathIndex;
    public static int[] effectTypes = new int[32];

    public void updateUnits(int _id)
    {
		int nowx = -1;
		int nowy = -1;
		int nowa = -1;
		// cuo keeps moveUnit's result, so the tile 6/7 move fires at most once per call.
		int cuo = 0;
		// -1 marks an empty slot. Type 115, and type 108 in subtype 5 or in subtype 7 with counter
		// up to 8, are skipped.
		for (int ii = 0; ii < 96; ii++) {
			if (unitType[ii] != -1 && unitType[ii] != 115) {
			if (unitType[ii] != 108 || (entitySubtype[ii] != 5 && (entitySubtype[ii] != 7 || entityCounter[ii] > 8))) {

					int flag3 = -1;
					int ix0 = -1;
					int iy0 = -1;
					// A non-negative _id replaces the loop index, so that unit is processed and
					// the loop then breaks. -1 sweeps all 96 slots.
					if (_id >= 0) {
						ii = _id;
					}
					int mstat = getObjStat(ii, 4);
					// Stat 0 or 30 is skipped. Type 64 is handled only when named by _id.
					if (mstat == 0 || mstat == 30) {
						if (_id != -1) {
							break;
						}
						continue;
 					} else if (_id != -1 || unitType[ii] != 64) {
						
						// 全方向衝突判定
						int dx = entityOffsetX[ii];
						int dy = entityOffsetY[ii];
						// footprintOffsets holds (x, y) pixel pairs starting at i, at most hpos of
						// them, ended early by -1 in the x slot. Types 114 and 116 use up to
						// sixteen pairs from 60; the rest use up to six.
						int hpos = 6;
						int i = 0;
						switch (unitType[ii]) {
							case 23: i = 12; break;
							case 25: i = 12; break;
							case 28: i = 24; break;
							case 32: i = 12; break;
							case 64: i = 36; break;
							case 66: i = 36; break;
							case 114: i = 60; hpos = 16; break;
							case 116: i = 60; hpos = 16; break;
						}
						// タイルコード: 一の位が通行判定、十の位がイベント番号
						int finish = 0;
						// X is resolved first against the current row, then Y is tested with the
						// clipped dx, so a diagonal move into a wall still slides along the free
						// axis. Each blocked pass trims the offset by 100 (one pixel) toward zero.
						// For example, a blocked 250 becomes 150, then 50, and a remainder under
						// 100 is not tested.
						while (dx / 100 != 0 && finish == 0) {
							finish = 1;
							for (int lx = 0; lx < hpos &&
								footprintOffsets[i + lx * 2 + 0] != -1; lx++) {
								// Positions are stored in hundredths of a pixel and tiles are 24
								// pixels, so spriteX 4850 is pixel 48, tile 2.
								int cx = (spriteX[ii] +
									dx) / 100 + footprintOffsets[i + lx * 2 + 0];
								int cy = spriteY[ii] / 100 + footprintOffsets[i + lx * 2 + 1];
								int c = getTileCode(cx, cy);
								// x becomes 1 when the tile blocks this unit, judged by the ones
								// digit. The player is blocked from 2 up, or only from 3 up in
								// state 5 or 7. Stat 10 is blocked from 2, stat 20 from 3, and
								// stat 5 passes only 1. Any other stat is never blocked.
								int x = 0;
								if (ii == 0) {
									if (c % 10 >= 2) x = 1;
									if ((entityState[0] == 5 || entityState[0] == 7) &&
										c % 10 <= 2) x = 0;
								} else if (mstat == 10) {
									if (c % 10 >= 2) x = 1;
								} else if (mstat == 20) {
									if (c % 10 >= 3) x = 1;
								} else if (mstat == 5) {
									if (c % 10 != 1) x = 1;
								}
								if (x == 1) {
									finish = 0;
									if (dx < 0) {
										dx += 100;
										if (dx >= 0) {
											dx = 0;
										}
									} else {
										dx -= 100;
										if (dx <= 0) {
											dx = 0;
										}
									}
									// Only the first blocking event is kept. The player records it
									// on the first block, because dx already differs from its
									// stored offset. Other units record it only once dx has been
									// cut to zero.
									if (dx != 0 && (ii != 0 || dx == entityOffsetX[0]) || flag3 != -1) break;
									flag3 = c / 10;
									ix0 = cx;
									iy0 = cy;
									break;
								}
							}
						}
						finish = 0;
						while (dy / 100 != 0 && finish == 0) {
							finish = 1;
							for (int ly = 0; ly < hpos &&
								footprintOffsets[i + ly * 2 + 0] != -1; ly++) {
								int cx = (spriteX[ii] +
									dx) / 100 + footprintOffsets[i + ly * 2 + 0];
								int cy = (spriteY[ii] +
									dy) / 100 + footprintOffsets[i + ly * 2 + 1];
								int c = getTileCode(cx, cy);
								int x = 0;
								// Same blocking rules as the X pass; keep both copies in step.
								if (ii == 0) {
									if (c % 10 >= 2) x = 1;
									if ((entityState[0] == 5 || entityState[0] == 7) &&
										c % 10 <= 2) x = 0;
								} else if (mstat == 10) {
									if (c % 10 >= 2) x = 1;
								} else if (mstat == 20) {
									if (c % 10 >= 3) x = 1;
								} else if (mstat == 5) {
									if (c % 10 != 1) x = 1;
								}
								if (x == 1) {
									finish = 0;
									if (dy < 0) {
										dy += 100;
										if (dy >= 0) {
											dy = 0;
										}
									} else {
										dy -= 100;
										if (dy <= 0) {
											dy = 0;
										}
									}
									if (dy != 0 && (ii != 0 || dy == entityOffsetY[0]) || flag3 != -1) break;
									flag3 = c / 10;
									ix0 = cx;
									iy0 = cy;
									break;
								}
							}
						}
						int ix = ix0;
						int iy = iy0;
						if (flag3 >= 0) {
							if (ii == 0) {
								if (entityState[0] == 0) {
									if (cuo == 0 && (flag3 == 6 || flag3 == 7 && flags[14] == 1)) {
										cuo = moveUnit(0, ix / 24, iy / 24);
									} else if (flags[50 + 100 * stage + 98] > 0 && flag3 == 8
										&& gameState != 60) {
										// Uses up one from this stage's count, clears the first
										// map cell marked 8 and marks the matching event record as
										// done.
										flags[50 + 100 * stage + 98]--;
										tick |= 4;
										int fieldQ = 0;
										for (fieldQ = 0; fieldQ < mapWidth *
											mapHeight; fieldQ++) {
											if (mapFlags[fieldQ] != 8) {
												continue;
											}
											mapFlags[fieldQ] = -1;
											break;
										}
										drawTile(fieldQ % mapWidth, fieldQ / mapWidth);
										// From dataPos, mapEvents holds 4-byte records (cell,
										// event, tile x, tile y) ended by -2. The record offset
										// divided by 4 picks its persistent flag at 550 + 50 *
										// stageIndex.
										for (int events = 0; mapEvents[dataPos + 
											events + 0] != -2; events += 4) {
											if (mapEvents[dataPos +
												events + 0] != cellIndex) {
												continue;
											}
											if (mapEvents[dataPos + events +
												1] != 8 || mapEvents[dataPos + events +
												2] != ix / 24 || mapEvents[dataPos +
												events + 3] != iy / 24) {
												continue;
											}
											flags[550 + 50 * stageIndex + events / 4] = 1;
											break;
										}
										pressKey(10);
									} else if (flag3 == 45) {
										pendingState = 51;
										stateArgs[0] = ix / 24;
										stateArgs[1] = iy / 24;
									} else if (flag3 == 46) {
										int fire = -1;
										for (int focus = 1; focus < 96;
											focus++) {
											if (unitType[focus] != 108) {
												continue;
											}
											if (entitySubtype[focus] != 5) {
												continue;
											}
											// Matches only a unit sitting exactly on the tile's
											// top-left corner, e.g. tile 3 is 7200.
											if (spriteX[focus] != ix /
												24 * 24 * 100 || spriteY[focus] !=
												iy / 24 * 24 * 100) continue;
											mapFlags[ix / 24 + iy / 24 *
												mapWidth] = -1;
											entitySubtype[focus] = 7;
											fire = focus;
											break;
										}
										if (fire >= 1) {
											// Type 4 units whose entityAnimFrame is 100 plus the
											// changed unit's index are removed with it.
											for (int focus = 1; focus <
												96; focus++) {
												if (unitType[focus] !=
													4) continue;
												if (entityAnimFrame[focus] == 100 +
													fire) {
													unitType[focus] = -1;
												}
											}
										}
									} else if (flag3 == 37) {
										int da = 0;
										for (da = 0; da < mapWidth *
											mapHeight; da++) {
											if (mapFlags[da] != 37) continue;
											mapFlags[da] = -1;
											break;
										}
										drawTile(da % mapWidth, da / mapWidth);
										for (int da2 = 0; mapEvents[dataPos
											+ da2 + 0] != -2; da2 += 4) {
											if (mapEvents[dataPos + da2 + 0] != cellIndex) {
												continue;
											}
											if (mapEvents[dataPos + da2 + 1] == 37 &&
												mapEvents[dataPos + da2 + 2] == ix / 24 &&
												mapEvents[dataPos + da2 + 3] == iy / 24) {
												flags[550 + 50 * stageIndex + da2 / 4] = 1;
												break;
											}
										}
										// The default is 13. Stage 1 compares fixed cells, stage 8
										// defaults to 14, and the other stages offset from
										// entityTable[5 * stageIndex + 1] (stage 3 uses 16, stage
										// 27 uses 136).
										stateArgs[0] = 13;
										switch (stageIndex) {
											case 1:
												if (cellIndex == 6) {
													stateArgs[0] = 28;
												}
												if (cellIndex == 16) {
													stateArgs[0] = 26;
												}
												break;
											case 3:
												if (cellIndex == entityTable[16] + 0) {
													stateArgs[0] = 29;
												}
												break;
											case 4:
												if (cellIndex == entityTable[21] + 9) {
													stateArgs[0] = 13;
												}
												if (cellIndex == entityTable[21] + 12) {
													stateArgs[0] = 20;
												}
												break;
											case 7:
												if (cellIndex == entityTable[36] + 6) {
													stateArgs[0] = 11;
												}
												if (cellIndex == entityTable[36] + 8) {
													stateArgs[0] = 30;
												}
												break;
											case 8:
												stateArgs[0] = 14;
												if (cellIndex == entityTable[41] + 6) {
													stateArgs[0] = 21;
												}
												break;
											case 11:
												if (cellIndex == entityTable[56] + 9) {
													stateArgs[0] = 31;
												}
												if (cellIndex == entityTable[56] + 22) {
													stateArgs[0] = 12;
												}
												if (cellIndex == entityTable[56] + 24) {
													stateArgs[0] = 22;
												}
												break;
											case 27:
												if (cellIndex == entityTable[136] + 3) {
													stateArgs[0] = 32;
												}
												if (cellIndex == entityTable[136] + 18) {
													stateArgs[0] = 15;
												}
												if (cellIndex == entityTable[136] + 30) {
													stateArgs[0] = 23;
												}
												break;
										}
										pendingState = 90;
									} else if (dirs[0] == 0) {
										if (flag3 == 9) {
											pendingState = 45;
											stateArgs[0] = ix / 24;
											stateArgs[1] = iy / 24;
										} else if (flag3 == 29) {
											// Byte 8 of the cell's 10-byte record, read as
											// unsigned so -1 becomes 255. Zero opens nothing.
											int block = (levelData[0 + eventBase + 10 *
												cellIndex + 8] + 256) % 256;
											if (block > 0) {
												locateConfigBlock(block);
												effectTypes[0] = 0;
												pendingState = 150;
											}
										}
									}
								}
								if (entityState[0] == 0 || entityState[0] == 5) {
									// Tiles 30 to 33 stop the player and put it on the type 59
									// unit standing on that tile. pathIndex keeps that unit's
									// index times 100.
									if (flag3 == 30 ||
										flag3 == 31 ||
										flag3 == 32 ||
										flag3 == 33) {
										if (entityState[0] != 4 &&
											animTimer == 0)  {
											entityState[0] = 4;
											dx = 0;
											dy = 0;
											int dump = 1;
											while (dump < 96 && (unitType [dump] != 59 ||
												spriteX[dump] / 100 != 24 *
												(ix / 24) || spriteY[dump] / 100 !=
												24 *
												(iy / 24))) {
												dump++;
											}
											pathLen = 0;
											pathIndex = dump * 100 + 0;
											spriteX[0] = spriteX[dump];
											spriteY[0] = spriteY[dump];
											interactFlag = 1;
											interactX = spriteX[0] / 2400;
											interactY = spriteY[0] / 2400;
										}
									}
								}
							} else if (unitType[ii] == 23 ||
								unitType[ii] == 25) {
								interactTile(ix, iy);
								clearTile(ix, iy);
								getSpawnAt(ix, iy);
								if (unitType[ii] == 23) {
									if (entityCounter[ii] == 0) {
										if (flags[14] == 1 && flag3 == 7) {
											moveUnit(ii, ix / 24, iy / 24);
										}
									}
									deactivateSprite(ii);
								}
								if (unitType[ii] == 25) {
									if (entityCounter[ii] == 0) {
										spawnObject(24, spriteX[ii] - 600, spriteY[ii] -
											600, 0, 0);
									}
									unitType[ii] = -1;
								}
							}
						}
						// Types 25, 28 and 32 never keep a clipped offset: a cut on either axis
						// ends them. A type 25 with counter 0 first acts on the tile at +5, +6
						// pixels from its target point.
						if (unitType[ii] == 25 && entityCounter[ii] == 0) {
							if (entityOffsetX[ii] != dx ||
								entityOffsetY[ii] != dy) {
								int fdx = spriteX[ii] / 100 + entityOffsetX[ii] / 100 + 5;
								int fdy = spriteY[ii] / 100 + entityOffsetY[ii] / 100 + 6;
								interactTile(fdx, fdy);
								clearTile(fdx, fdy);
								getSpawnAt(fdx, fdy);
								spawnObject(24, spriteX[ii] - 600, spriteY[ii] - 600, 0, 0);
								unitType[ii] = -1;
							}
						} else if (unitType[ii] == 32 ||
							unitType[ii] == 28) {
							if (entityOffsetX[ii] != dx ||
								entityOffsetY[ii] != dy) {
								unitType[ii] = -1;
							}
						} else {
							// All other units take the clipped offsets.
							entityOffsetX[ii] = dx;
							entityOffsetY[ii] = dy;
						}
						if (_id < 0) {
							continue;
						}
						break;
					}
			}
			}
		}
	}
    
    /**
     * Looks for a unit whose centre lies in the square of half-size cuo_targetnum around
     * (cuo_dist, cuo_attack_kind). The first match in index order, so the player first, is passed
     * to attackUnit and 1 is returned; otherwise 0.
     */
    public int attackOrMove(int cuo_junc2, int cuo_dist, int cuo_attack_kind, int cuo_targetnum, int _id) {
        for (int ix = 0; ix < 96; ix++) {
            int i = 0;
            // Skips empty slots, the attacker itself, state 6, and the player while animTimer is
            // positive or in state 7. Attackers 105, 61 and 36 can hit only the player.
            if (unitType[ix] != -1 && cuo_junc2 != ix &&
                entityState[ix] != 6 &&
                (ix != 0 || (animTimer <= 0 && entityState[0] != 7)) &&
                ((unitType[cuo_junc2] != 105 && unitType[cuo_junc2] != 61 &&
                unitType[cuo_junc2] != 36) ||
                ix == 0) &&
                (unitType[ix] != 111 || entityAnimFrame[ix] < 4)) {
                // Types 114 to 116 get 12 more pixels of reach but are skipped while alertCounter
                // is positive.
                if (114 <= unitType[ix] && unitType[ix] <= 116) {
                    if (alertCounter > 0) {
                        continue;
                    }
                    i = 12;
                }
                // Attackers 23, 25, 18, 32 and 28 with counter 0 hit only other units, a positive
                // counter hits only the player, and a negative one hits anyone. Altitude 1300 and
                // up is out of reach, and attacker 30 cannot hit 104, 109 or 114 to 116.
                if (altitudes[ix] < 1300 &&
                    ((unitType[cuo_junc2] != 23 &&
                    unitType[cuo_junc2] != 25 &&
                    unitType[cuo_junc2] != 18 &&
                    unitType[cuo_junc2] != 32 &&
                    unitType[cuo_junc2] != 28) ||
                    ((entityCounter[cuo_junc2] != 0 || ix != 0) &&
                    (entityCounter[cuo_junc2] <= 0 || ix <= 0))) &&
                    ((unitType[ix] != 104 &&
                    unitType[ix] != 109 &&
                    unitType[ix] != 114 &&
                    unitType[ix] != 115 &&
                    unitType[ix] != 116) ||
                    unitType[cuo_junc2] != 30) &&
                    entityState[ix] != 3) {
                    if (unitType[ix] == 0 ||
                        unitType[ix] == 100 ||
                        unitType[ix] == 101 ||
                        unitType[ix] == 102 ||
                        unitType[ix] == 103 ||
                        unitType[ix] == 104 ||
                        unitType[ix] == 105 ||
                        unitType[ix] == 106 ||
                        unitType[ix] == 114 ||
                        unitType[ix] == 115 ||
                        unitType[ix] == 116 ||
                        unitType[ix] == 107 ||
                        unitType[ix] == 108 && entitySubtype[ix] == 7 && entityCounter[ix] > 8 ||
                        unitType[ix] == 109 ||
                        unitType[ix] == 110 ||
                        unitType[ix] == 111 ||
                        unitType[ix] == 50 &&
                            flags[13] == 1) {
                        // ユニット中心との距離を縦横それぞれで判定
                        int Distance = absoluteValue(cuo_dist - (spriteX[ix] / 100 +
                            unitWidth[ix] / 2));
                        // A unit at spriteX 9000 with width 20 has centre 100, so cuo_dist 110
                        // with cuo_targetnum 8 misses by 2.
                        int Distance2 = absoluteValue(cuo_attack_kind - (spriteY[ix] / 100 + unitHeight[ix] / 2));
                        if (Distance <= cuo_targetnum + i && Distance2 <= cuo_targetnum + i) {
                            attackUnit(cuo_junc2, ix, cuo_dist, cuo_attack_kind, _id);
                            return 1;
                        }
                    }
                }
            }
        }
        return 0;
    }    
    
    /**
     * flags[49] holds tech 10, 11 or 12; 11 and 12 need flags[11] or flags[12] at 1. idx 1 steps
     * forward 10, 11, 12, 10, skipping locked ones. Returns 0 only when 10 stays selected for lack
     * of others.
     */
    public int selectTech(int idx) {
        int r = 1;
        if (flags[49] == 10) {
            System.out.println("==============tech_n_fire");
            if (idx == 1) {
                if (flags[11] == 1) {
                    flags[49] = 11;
                } else if (flags[12] == 1) {
                    flags[49] = 12;
                } else {
                    r = 0;
                }
            } else if (flags[12] == 1) {
                flags[49] = 12;
            } else if (flags[11] == 1) {
                flags[49] = 11;
            } else {
                r = 0;
            }
        } else if (flags[49] == 11) {
            System.out.println("==============TECH_N_3WAY");
            if (idx == 1) {
                if (flags[12] == 1) {
                    flags[49] = 12;
                } else {
                    flags[49] = 10;
                }
            } else {
                flags[49] = 10;
            }
        } else {
            System.out.println("==============TECH_N_3WAY");
            flags[49] = 10;
            if (idx == -1 && flags[11] == 1) {
                flags[49] = 11;
            }
        }
        if (gameState == 40) {
            System.out.println("==============GP_MAIN_DUNGEON");
            flashTimer = 8;
        }
        // Set even when r is 0.
        tick |= 8;
        return r;
    }
}
