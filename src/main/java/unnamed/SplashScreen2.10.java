package unnamed;
import javax.microedition.lcdui.Font;

// This file is an excerpt of a larger class. The other parts of the class hold the rest of its members.
// This excerpt covers combat, tile lookup and unit movement. It uses these members declared elsewhere:
//   public int nextRandom(int max)
//   public int absoluteValue(int value)
//   public void pressKey(int key)
//   public int getObjStat(int unit, int stat)
//   public void drawTile(int col, int row)
//   public int spawnObject(int type, int x, int y, int dir, int arg)
//   public int spawnShot(int x, int y, int dir, int owner)
//   public void toggleTile(int type, int col, int row)
//   public void pulse(int value)
//   public void deactivateSprite(int index)
public class SplashScreen2
extends GameCanvas
implements GameTables {
    public static Font font = Font.getFont(0, 0, 8);

    private boolean dirty;

    public static byte[] spriteData = new byte[1569];
    public static byte[] labelBytes = new byte[3 * 4 * 7 * 7];
    public static byte[] textData = new byte[292 * 3];

    public static int stage;
    public static int stageIndex;
    public static int[] entityTable = new int[145];
    public static byte[] flags = new byte[2000];
    public static int[] entryTypes = new int[64];
    public static int[] entryArgs = new int[64];
    public static int entryCount;
    public static int tick;
    public String backLabel = null;
    public String hint = null;
    public static int[] mapTiles = new int[360];
    public static int[] mapFlags = new int[360];
    public static int cellIndex;
    public static int mapWidth;
    public static int mapHeight;
    public static int pendingState = -1;
    public static int comboCount;
    public static int bonusIndex2;
    public static int[] unitType = new int[96];
    /**
     * Positions are in hundredths of a pixel, and tiles are 24 pixels wide.
     */
    public static int[] spriteX = new int[96];
    public static int[] spriteY = new int[96];
    public static int[] unitWidth = new int[96];
    public static int[] unitHeight = new int[96];
    public static int[] dirs = new int[96];
    public static int[] entityOffsetX = new int[96];
    public static int[] entityOffsetY = new int[96];
    public static int[] entityState = new int[96];
    public static int[] barWidths = new int[96];
    public static int[] entitySubtype = new int[96];
    public static int[] entityTimer = new int[96];
    public static int[] entityCounter = new int[96];
    public static int[] entityAux = new int[96];
    public static int animTimer;
    public static int animFrame;
    public static int chainCount;
    public static int animFrame2;

    /**
     * entryCount must stay below 64, the size of both arrays.
     */
    public void enqueue(int string, int n) {
        SplashScreen2.entryTypes[entryCount] = string;
        SplashScreen2.entryArgs[entryCount] = n;
        entryCount++;
    }

    /**
     * Walks the links depth first. A timer of -1 marks a visited entry so that a cycle stops. An
     * entry whose timer is already nonzero still gets its offsets zeroed, but its links are not
     * followed.
     */
    public void markReachable(int spriteIndex) {
        entityOffsetX[spriteIndex] = 0;
        entityOffsetY[spriteIndex] = 0;
        if (entityTimer[spriteIndex] != 0) {
            return;
        }
        SplashScreen2.entityTimer[spriteIndex] = -1;
        // Linked indices are packed two decimal digits each
        if (entityCounter[spriteIndex] != 0) {
            // Example: 3051207 yields links 7, 12, 5 and 3. Index 0 and indices above 99 cannot be
            // linked.
            if (entityCounter[spriteIndex] % 100 > 0) {
                markReachable(entityCounter[spriteIndex] % 100);
            }
            if (entityCounter[spriteIndex] / 100 % 100 > 0) {
                markReachable(entityCounter[spriteIndex] / 100 % 100);
            }
            if (entityCounter[spriteIndex] / 10000 % 100 > 0) {
                markReachable(entityCounter[spriteIndex] / 10000 % 100);
            }
            if (entityCounter[spriteIndex] / 1000000 % 100 > 0) {
                markReachable(entityCounter[spriteIndex] / 1000000 % 100);
            }
        }
    }

    public void attackUnit(int mag, int dx, int type, int n, int col) {
        // A defender already in state 3 takes nothing, and the attacker-side effects below are
        // skipped as well.
        if (entityState[dx] == 3) {
            return;
        }
        entityState[dx] = 3;
        entityTimer[dx] = 0;
        int nn = spriteX[mag] + unitWidth[mag] / 2;
        int sizeMag = spriteY[mag] + unitHeight[mag] / 2;
        int sizeDef = spriteX[dx] + unitWidth[dx] / 2;
        int defY = spriteY[dx] + unitHeight[dx] / 2;
        if (dx == 0) {
            pressKey(7);
        } else {
            pressKey(8);
        }
        if (unitType[dx] == 50) {
            spawnObject(51, sizeDef, defY, 0, 0);
            unitType[dx] = -1;
            pressKey(8);
        } else {
            int n4;
            // && binds tighter than ||, so type 25 qualifies only when its linked unit is type 38.
            // These types deal a fixed share of the defender's stat 0: one eighth against unit 0
            // and one quarter against any other unit.
            if (unitType[mag] == 30 || unitType[mag] == 55 ||
                    unitType[mag] == 66 || unitType[mag] == 36 ||
                    unitType[mag] == 25 && unitType[entityCounter[mag]] == 38 ||
                    unitType[mag] == 61) {
                n4 = 8;
                if (dx != 0) {
                    n4 = 4;
                }
                n4 = getObjStat(dx, 0) / n4;
            } else {
                int n5 = getObjStat(mag, 1);
                if (unitType[mag] == 23) {
                    n5 = getObjStat(entityCounter[mag], 1);
                }
                if (unitType[mag] == 18 || unitType[mag] == 32 ||
                        unitType[mag] == 25 || unitType[mag] == 28) {
                    n5 = entitySubtype[mag];
                }
                // Example: attack 40 against a stat 2 of 30 gives (40 - 10) * 800 / 1000 = 24 when
                // nextRandom returns 50.
                n5 = (n5 - getObjStat(dx, 2) / 3) * (750 + nextRandom(101)) / 1000;
                n4 = n5;
            }
            if (col >= 0 && unitType[mag] == 105) {
                n4 = n4 * 3 / 2;
            }
            // Damage is clamped to 1..99, so every hit costs at least 1.
            if (n4 < 1) {
                n4 = 1;
            }
            if (n4 > 99) {
                n4 = 99;
            }
            SplashScreen2.barWidths[dx] -= n4;
            // Only a result below zero enters here. A bar that lands exactly on 0 does not set
            // bonusIndex2.
            if (SplashScreen2.barWidths[dx] < 0) {
                SplashScreen2.barWidths[dx] = 0;
                if (unitType[dx] == 114 || unitType[dx] == 115 || unitType[dx] == 116) {
                    bonusIndex2 = 100;
                    // This overrides the timer zeroed at the start of the hit.
                    entityTimer[dx] = 3;
                }
            }
            // Positions are in hundredths of a pixel. The number object keeps the defender in
            // entityTimer, the damage in entityCounter and -300 in entityAux. A result of 0 or
            // less means nothing was spawned.
            int n6 = spawnObject(43,
                    spriteX[dx] + unitWidth[dx] / 2 * 100 - 400,
                    spriteY[dx] - 400, 0, 0);
            if (n6 > 0) {
                entityTimer[n6] = dx;
                entityCounter[n6] = n4;
                SplashScreen2.entityAux[n6] = -300;
            }
            if (unitType[mag] == 23 || unitType[mag] == 25) {
                nn -= entityOffsetX[mag] * 3;
                sizeMag -= entityOffsetY[mag] * 3;
            }
            // The defender's facing is set from the larger axis of the attacker's offset. When col
            // is given, it is set opposite to col. Otherwise the defender turns toward the
            // attacker's center on its current axis. Type 36 leaves the facing unchanged.
            if (unitType[mag] == 28 || unitType[mag] == 25 || unitType[mag] == 18) {
                if (absoluteValue(entityOffsetX[mag]) >= absoluteValue(entityOffsetY[mag])) {
                    dirs[dx] = 2;
                    if (entityOffsetX[mag] < 0) {
                        dirs[dx] = 3;
                    }
                } else {
                    dirs[dx] = 0;
                    if (entityOffsetY[mag] < 0) {
                        dirs[dx] = 1;
                    }
                }
            } else if (unitType[mag] != 36) {
                if (col >= 0) {
                    switch (col) {
                        case 0: {
                            dirs[dx] = 1;
                            break;
                        }
                        case 1: {
                            dirs[dx] = 0;
                            break;
                        }
                        case 2: {
                            dirs[dx] = 3;
                            break;
                        }
                        case 3: {
                            dirs[dx] = 2;
                        }
                    }
                } else if (dirs[dx] <= 1) {
                    if (sizeMag < defY) {
                        dirs[dx] = 0;
                    } else {
                        dirs[dx] = 1;
                    }
                } else if (nn < sizeDef) {
                    dirs[dx] = 2;
                } else {
                    dirs[dx] = 3;
                }
            }
            // A hit on unit 0 resets the combo counters and spawns object 6 at (type - 9, n - 9)
            // times 100. An empty bar clears pendingState.
            if (dx == 0) {
                pulse(4);
                animFrame = 0;
                chainCount = 0;
                tick |= 2;
                comboCount = 0;
                tick |= 1;
                animTimer = 1;
                spawnObject(6, (type - 9) * 100, (n - 9) * 100, 0, 0);
                if (barWidths[0] == 0) {
                    pendingState = -1;
                }
            } else if (114 <= unitType[dx] && unitType[dx] <= 116) {
                animFrame2 = 1;
            }
        }
        // This runs even after the type 50 branch. With flags[15] set, type 23 fires two shots
        // perpendicular to its facing, 12 pixels to either side, and is then deactivated.
        if (unitType[mag] == 23) {
            if (flags[15] == 1) {
                switch (dirs[mag]) {
                    case 2:
                    case 3:
                    {
                        spawnShot(spriteX[mag], spriteY[mag] - 1200, 0, dx);
                        spawnShot(spriteX[mag], spriteY[mag] + 1200, 1, dx);
                        break;
                    }
                    case 0:
                    case 1: {
                        spawnShot(spriteX[mag] - 1200, spriteY[mag], 2, dx);
                        spawnShot(spriteX[mag] + 1200, spriteY[mag], 3, dx);
                    }
                }
            }
            deactivateSprite(mag);
        }
        // These attacker types are removed after one hit. Type 25 with no link leaves object 24
        // behind, 6 pixels up and to the left.
        if (unitType[mag] == 32 || unitType[mag] == 25 || unitType[mag] == 18 || unitType[mag] == 28) {
            if (unitType[mag] == 25 && entityCounter[mag] == 0) {
                spawnObject(24, spriteX[mag] - 600, spriteY[mag] - 600, 0, 0);
            }
            unitType[mag] = -1;
        }
        if (unitType[mag] == 61) {
            unitType[mag] = -1;
            spawnObject(39, spriteX[mag], spriteY[mag], 0, 0);
        }
    }

    // Returns tile id * 10 + collision class for the pixel position
    public int getTileCode(int n, int n2) {
        // Positions outside the map yield 30, which is id 3 with class 0.
        int n3 = 3;
        byte n4 = 0;
        if (0 <= n && n < mapWidth * 24 && 0 <= n2 && n2 < mapHeight * 24) {
            n3 = mapFlags[n2 / 24 * mapWidth + n / 24];
            // -1 means no overlay, so the class comes from the stage's background tile and the id
            // reported is 0.
            if (n3 == -1) {
                n3 = 0;
                n4 = labelBytes[48 + 80 * stage +
                        mapTiles[n2 / 24 * mapWidth + n / 24]];
            } else {
                // Overlay ids below 48 share one class table. Higher ids read the stage's 80-byte
                // block shifted by 16, so id 48 reads block entry 64.
                n4 = n3 < 48 ? labelBytes[n3] : labelBytes[48 + 80 * stage + n3 + 16];
                // Class 4 defers to the background tile underneath.
                if (n4 == 4) {
                    n4 = labelBytes[48 + 80 *stage + mapTiles[n2 / 24 * mapWidth + n / 24]];
                }
                // Class 5 blocks only the lower 12 rows of the tile.
                if (n4 == 5) {
                    n4 = (byte) (n2 % 24 < 12 ? 0 : 5);
                }
            }
        }
        // Example: overlay 18 with class 0 gives 180, and callers divide by 10 to get 18.
        return n3 * 10 + n4;
    }

    public int interactTile(int n, int n2) {
        Object target = null;
        // While input is locked, no tile reacts.
        if (GameState.isInputLocked()) {
            return 0;
        }
        int n3 = getTileCode(n, n2) / 10;
        // Only overlays 18 and 19 toggle, and 1 is returned when one did.
        if (n3 == 18 || n3 == 19) {
            toggleTile(n3, n / 24, n2 / 24);
            return 1;
        }
        return 0;
    }

    public int getSpawnAt(int n, int n2) {
        int n3 = 0;
        // Reuses the type 22 object on this overlay-35 tile, matched by its top-left corner, or
        // else spawns one. Returns 0 on any other tile.
        if (getTileCode(n, n2) / 10 == 35) {
            for (int i = 1; i < 96; ++i) {
                if (unitType[i] != 22) continue;
                if (spriteX[i] == n / 24 * 24 * 100 && spriteY[i] == n2 / 24 * 24 * 100) {
                    n3 = i;
                    break;
                }
            }
            if (n3 == 0) {
                n3 = spawnObject(22, n / 24 * 24 * 100, n2 / 24 * 24 * 100, 0, 0);
            }
        }
        return n3;
    }

    public int clearTile(int n, int n2) {
        // Overlay 6 clears only while flags[13] is 1.
        if (getTileCode(n, n2) / 10 == 6 && flags[13] == 1) {
            int n3 = n / 24;
            int n4 = n2 / 24;
            mapFlags[n3 + n4 * mapWidth] = -1;
            drawTile(n3, n4);
            if (stageIndex == 12 && cellIndex == entityTable[61] + 7 && n3 == 1 && n4 == 24) {
                mapFlags[1 + 24 * mapWidth] = 25;
                // 2400 and 57600 are tile (1, 24) in hundredths of a pixel: 1 * 24 * 100 and 24 *
                // 24 * 100.
                spawnObject(62, 2400, 57600, 0, 0);
            }
            spawnObject(51, n3 * 24 * 100, n4 * 24 * 100, 0, 0);
            pressKey(8);
            return 1;
        }
        return 0;
    }

    public int moveUnit(int spriteIndex, int tileX, int tileY) {
        int n = 0;
        int tx;
        int ty;
        // Facing 1 moves down, 2 left and 3 right. Facing 0 and any other value move up.
        switch (dirs[spriteIndex]) {
            case 1: {
                tx = 0;
                ty = 1;
                break;
            }
            case 2: {
                tx = -1;
                ty = 0;
                break;
            }
            case 3: {
                tx = 1;
                ty = 0;
                break;
            }
            default: {
                tx = 0;
                ty = -1;
            }
        }
        // The unit's center must be on the near side of its tile's center along its facing. The
        // next tile must lie inside the map, have background class 0 and carry no overlay.
        if (0 <= tileX + tx && tileX + tx < mapWidth && 0 <= tileY + ty && tileY + ty < mapHeight && (dirs[spriteIndex] == 3 &&
                spriteX[spriteIndex] / 100 + unitWidth[spriteIndex] / 2 < tileX * 24 + 12 ||
                dirs[spriteIndex] == 2 && spriteX[spriteIndex] / 100 + unitWidth[spriteIndex] / 2 > tileX * 24 + 12 ||
                dirs[spriteIndex] == 0 && spriteY[spriteIndex] / 100 + unitHeight[spriteIndex] / 2 > tileY * 24 + 12 ||
                dirs[spriteIndex] == 1 && spriteY[spriteIndex] / 100 + unitHeight[spriteIndex] / 2 < tileY * 24 + 12) &&
                labelBytes[48 + 80 * stage + mapTiles[(tileY + ty) * mapWidth + (tileX + tx)]] == 0 &&
                mapFlags[(tileY + ty) * mapWidth + (tileX + tx)] == -1) {
            int n2 = 0;
            // A type 55 object on the destination tile blocks the push.
            for (int i = 1; i < 96; ++i) {
                if (unitType[i] != 55) continue;
                if (spriteX[i] == (tileX + tx) * 24 * 100 &&
                        spriteY[i] == (tileY + ty) * 24 * 100) {
                    n2 = 1;
                }
            }
            if (n2 == 0) {
                // This local shadows the unitType array for the rest of the block.
                int unitType = 50;
                if (mapFlags[tileX + tileY * mapWidth] == 7) {
                    unitType = 52;
                }
                // The new object takes unit 0's facing and is offset 6 pixels (600) along the push
                // direction.
                int spriteIndexFromSpawn = spawnObject(unitType, tileX * 24 * 100, tileY * 24 * 100, dirs[0], 0);
                if (spriteIndexFromSpawn > 0) {
                    entityOffsetX[spriteIndexFromSpawn] = tx * 6 * 100;
                    entityOffsetY[spriteIndexFromSpawn] = ty * 6 * 100;
                }
                // The source tile loses its overlay and is redrawn, and the method returns 1.
                mapFlags[tileX + tileY * mapWidth] = -1;
                drawTile(tileX, tileY);
                n = 1;
            }
        }
        return n;
    }

    public int countActiveUnits() {
        int count = 0;
        for (int i = 0; i < 96; ++i) {
            // Counts types 100 to 111 inclusive, including unit 0.
            if (100 > unitType[i] || unitType[i] > 111) continue;
            ++count;
        }
        return count;
    }
}
