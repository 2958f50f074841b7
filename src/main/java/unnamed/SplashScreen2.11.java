package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen2 extends GameCanvas implements GameTables {
    /**
     * Face 0, style 0 and size 8 are MIDP's system face, plain style and small size.
     */
    public static Font font = Font.getFont(0, 0, 8);
    /**
     * The width of one full-width CJK character in that font.
     */
    public static int cjkCharWidth = font.charWidth('字');
    private boolean dirty;
    public static byte[] spriteData = new byte[1569];
    public static byte[] levelData = new byte[3338];
    public static byte[] labelBytes = new byte[588];
    public static byte[] textData = new byte[876];
    public static byte[] angleTable = new byte[360];
    public static int stage;
    public static int cameraOffsetX;
    public static int stageIndex;
    public static int[] entityTable = new int[145];
    public static byte[] flags = new byte[2000];
    public static int tick;

    public String backLabel = null;

    public String hint = null;
    public String backLabel3 = "返回";

    public static Graphics screenGraphics;
    public static int cameraX;
    public static Graphics screenGraphics2 = bufferImage.getGraphics();

    public static int scrollAxis;
    /**
     * 360 cells cap mapWidth * mapHeight, for example 20 by 18.
     */
    public static int[] mapTiles = new int[360];
    public static int[] mapFlags = new int[360];
    public static int dataPos;
    public static int cellIndex;
    public static int mapWidth;
    public static int mapHeight;
    public static Image[] images = new Image[128];

    public static int keyState = 0;
    public static int keyAction = 0;
    public static int gameState = 0;
    public static int pendingState = -1;
    public static int[] stateArgs = {0, 0, 0, 0, 0};
    public static int animFrame = 0;
    public static int menuSelection = 0;
    public static int[] itemCounts = new int[16];
    public static int[] hitFlags = new int[64];
    public static int inputMode = 0;
    public static int inputSubMode = 0;
    public static int eventIndex = 0;
    public static int menuCursor;
    public static int frameCounter2 = 0;
    public static int hintTimer;
    public static int bonusIndex = 0;
    public static int eventBase;
    public static int weaponId;
    public static int comboCount;
    public static int cooldownTimer;
    public static int spawnCooldown;
    public static int bonusTimer;
    public static int bonusIndex2;
    public static int coinTotal;
    /**
     * These per-slot arrays have 96 entries. Slot 0 is the player.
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
    public static int chainCount;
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
    public static int[] effectTypes = new int[32];
    private static int buyChoice = 0;

    private static int buyRow = 0;
    public static boolean fullVersion;
    public static FrameTimer frameTimer;
    public static int purchaseStep = 0;

    public int delayTimer = 0;


    /**
     * Runs one frame of play: player input and states, behaviour for slots 1–95, movement with map
     * clamping, camera, contacts, pickups, room exits and triggers, then the queued state change.
     * Positions are in hundredths of a pixel, and tiles are 24 px (2400 units). Slot 0 is always
     * the player, and unitType -1 marks a free slot.
     */
    public void updateGame() {
        // tick starts each frame with bits 0–4 set, and later lines OR more bits into it.
        tick = 31;
        try {
            // flags[4] is the level. Once it reaches 2 without fullVersion, the confirm runs every
            // frame. Refusing ends the MIDlet, while accepting saves and sets state 100. An
            // exception is only printed, and the frame goes on.
            if (!fullVersion && flags[4] >= 2)
                if (!frameTimer.confirm(1, "付费后可永久开启游戏。")) {
                    GameCanvas.midlet.notifyDestroyed();
                } else {
                    fullVersion = true;
                    saveSettings();
                    GameCanvas.showScreen(new SplashScreen("恭喜转为正式版"));
                    inputMode = 0;
                    gameState = 100;
                }
        } catch (Exception e) {
            System.out.println("报错！");
        }
        if (hintTimer < 20) hintTimer++;
        if (cooldownTimer > 0) cooldownTimer--;
        if (entityState[0] != 3 && entityState[0] != 4 && entityState[0] != 5 && entityState[0] != 7) {
            entityOffsetX[0] = 0;
            entityOffsetY[0] = 0;
            int walkSpeed = 800;
            if (entityState[0] == 1) walkSpeed = 200;
            if (entityState[0] == 1 && comboCount >= 3) walkSpeed = 0;
            // Walking is locked while comboCount is 8 or more.
            if (entityState[0] != 1 && comboCount < 8) {
                // Each mask accepts either of two key bits. dirs values are 0 up, 1 down, 2 left,
                // 3 right. Vertical keys are read only when no horizontal offset was set, so
                // horizontal wins on diagonals.
                if ((keyState & 0x2010) != 0) {
                    dirs[0] = 2;
                    entityOffsetX[0] = -walkSpeed;
                } else if ((keyState & 0x4040) != 0) {
                    dirs[0] = 3;
                    entityOffsetX[0] = walkSpeed;
                }
                if (entityOffsetX[0] == 0) {
                    if ((keyState & 0x1004) != 0) {
                        dirs[0] = 0;
                        entityOffsetY[0] = -walkSpeed;
                    } else if ((keyState & 0x8100) != 0) {
                        dirs[0] = 1;
                        entityOffsetY[0] = walkSpeed;
                    }
                }
            }
        }
        if (entityState[0] == 0) {
            if (barWidths[0] > 0) {
                // 0xf154 is the union of the four direction masks, so any direction key flips bit
                // 0 of entityTimer[0].
                if ((keyState & 0xf154) != 0) entityTimer[0] ^= 1;
                if ((keyState & 0x102aa) != 0) {
                    if (cooldownTimer == 0 && spawnCooldown < 2) {
                        comboCount = 1;
                        // Starting at 0 instead of 1 means the charge branch in state 1, which
                        // needs comboCount >= 1, never runs.
                        if (flags[49] == 10) comboCount = 0;
                        weaponId = -1;
                        entityState[0] = 1;
                        cooldownTimer = 5;
                        entityTimer[0] = 0;
                    }
                } else if (keyAction == 18 || keyAction == 11 || keyAction == 0) {
                    if (flags[11] + flags[12] > 0 && comboCount < 3) selectTech(1);
                } else if (keyAction == 10)
                    if (!fullVersion) delayTimer = 50;
                    else {
                        animFrame = 0;
                        stateArgs[0] = gameState;
                        purchaseStep = 0;
                        gameState = 170;
                    }
            }
        } else if (entityState[0] == 1) {
            // Holding fire in state 1 charges comboCount. With flags[49] == 11, from 8 onward it
            // cycles 8, 9, 8 (10 wraps to 8) and selects weapon 11. With flags[49] == 12, it locks
            // at 10 and selects weapon 12. Releasing resets it to 0 and advances entityTimer.
            if (comboCount >= 1 && (keyState & 0x102aa) != 0) {
                comboCount++;
                if (flags[49] == 11 && comboCount >= 8) {
                    weaponId = 11;
                    if (comboCount > 9) comboCount = 8;
                }
                if (flags[49] == 12 && comboCount >= 10) {
                    weaponId = 12;
                    comboCount = 10;
                }
            } else {
                entityTimer[0]++;
                comboCount = 0;
                // Weapon 12 turns the release into a jump (state 7) starting at jump frame 2. The
                // shot code below then finds no matching weapon.
                if (weaponId == 12) {
                    pressKey(6);
                    entityState[0] = 7;
                    pathLen = 0;
                    entityTimer[0] = 2;
                    altitudes[0] = 216 * angleTable[10];
                    entityCounter[0] = 0;
                }
                if (entityTimer[0] == 2) {
                    // The shot starts 600 units (6 px) in from the player's corner on each axis,
                    // then 1200 units (12 px) further in the facing direction. Facing up gives (x
                    // + 600, y - 600).
                    int dist = 600;
                    int targetX, targetY;
                    switch (dirs[0]) {
                        case 1:
                            targetX = spriteX[0] + dist;
                            targetY = spriteY[0] + dist + 1200;
                            break;
                        case 2:
                            targetX = spriteX[0] + dist - 1200;
                            targetY = spriteY[0] + dist;
                            break;
                        case 3:
                            targetX = spriteX[0] + dist + 1200;
                            targetY = spriteY[0] + dist;
                            break;
                        default:
                            targetX = spriteX[0] + dist;
                            targetY = spriteY[0] + dist - 1200;
                            break;
                    }
                    if (weaponId == -1) spawnShot(targetX, targetY, dirs[0], 0);
                    else if (weaponId == 11) {
                        // Base angles for dirs 0..3 (up, down, left, right) are 90, 270, 180 and
                        // 0. The side shots are offset by ±30, so facing right gives 0, 330 and 30
                        // after the +360 modulo.
                        int baseAngle = new int[]{90, 270, 180, 0}[dirs[0]];
                        int shots = 0;
                        for (int shot = 0; shot < 3; shot++) {
                            int angle = baseAngle;
                            if (shot == 1) angle = baseAngle - 30;
                            if (shot == 2) angle = baseAngle + 30;
                            int spawnEntity = spawnObject(25, targetX, targetY, (angle + 360) % 360, 0);
                            if (spawnEntity > 0) {
                                shots++;
                                entityTimer[spawnEntity] = 2;
                                entityCounter[spawnEntity] = 0;
                                entityAux[spawnEntity] = (angle + 360) % 360;
                                entitySubtype[spawnEntity] = getObjStat(0, 1);
                            }
                        }
                        // spawnObject returns a slot above 0 on success, since slot 0 is the
                        // player. The call here runs only if at least one shot spawned.
                        if (shots > 0) pressKey(17);
                    }
                }
                if (entityTimer[0] >= 3) {
                    entityState[0] = 0;
                    entityTimer[0] = 0;
                }
            }
        } else if (entityState[0] == 3) {
            // Knockback passes -12, -9, -6 and -3 over four frames, then returns to state 0.
            setMotion(0, entityTimer[0] * 3 - 12);
            if (++entityTimer[0] >= 4) {
                entityTimer[0] = 0;
                entityState[0] = 0;
            }
        } else if (entityState[0] == 4) {
            boolean scrolled = false;
            if (scrollAxis == 1) {
                // Before the hand-off, the camera scrolls 800 units per frame toward the followed
                // slot's direction. It stops once the player sits 48–144 px from the edge
                // vertically, or 48–168 px horizontally. The snap lines stop overshoot.
                if (dirs[pathIndex / 100] == 0 && spriteY[0] - cameraX < 14400) {
                    scrolled = true;
                    cameraX -= 800;
                    if (spriteY[0] - cameraX >= 14400) cameraX = spriteY[0] - 14400;
                }
                if (dirs[pathIndex / 100] == 1 && spriteY[0] - cameraX > 4800) {
                    scrolled = true;
                    cameraX += 800;
                    if (spriteY[0] - cameraX <= 4800) cameraX = spriteY[0] - 4800;
                }
            } else {
                if (dirs[pathIndex / 100] == 2 && spriteX[0] - cameraX < 16800) {
                    scrolled = true;
                    cameraX -= 800;
                    if (spriteX[0] - cameraX >= 16800) cameraX = spriteX[0] - 16800;
                }
                if (dirs[pathIndex / 100] == 3 && spriteX[0] - cameraX > 4800) {
                    scrolled = true;
                    cameraX += 800;
                    if (spriteX[0] - cameraX <= 4800) cameraX = spriteX[0] - 4800;
                }
            }
            drawVisibleRows();
            // pathIndex packs the followed slot times 100 plus a frame count, so 4205 is slot 42,
            // frame 5. The increment sits behind the &&, so the count only advances on frames when
            // the camera did not move. The hand-off happens after 10 such frames.
            if (!scrolled && ++pathIndex % 100 >= 10) {
                int inputIdx = pathIndex / 100;
                dirs[0] = dirs[inputIdx];
                int[] dirDeltas = {0, -12, 0, 12, -12, 0, 12, 0};
                // dirDeltas holds (dx, dy) pairs in pixels for each direction. The player is
                // placed 12 px beyond the followed slot, so facing left gives x - 1200.
                spriteX[0] = spriteX[inputIdx] + dirDeltas[dirs[0] * 2 + 0] * 100;
                spriteY[0] = spriteY[inputIdx] + dirDeltas[dirs[0] * 2 + 1] * 100;
                spawnObject(39, spriteX[0], spriteY[0], 0, 0);
                setMotion(0, 16);
                pressKey(11);
                pulse(5);
                entityState[0] = 5;
                pathIndex = 0;
                entityTimer[inputIdx] = 0;
            }
        } else if (entityState[0] == 5) {
            if (frameCounter2 % 2 == 0) spawnObject(39, spriteX[0], spriteY[0], 0, 0);
            // In state 5 the player steers only across the travel axis, by ±200 per frame up to
            // ±800.
            if (dirs[0] <= 1) {
                if ((keyState & 0x2010) != 0) {
                    entityOffsetX[0] -= 200;
                    if (entityOffsetX[0] <= -800) entityOffsetX[0] = -800;
                }
                if ((keyState & 0x4040) != 0) {
                    entityOffsetX[0] += 200;
                    if (entityOffsetX[0] >= 800) entityOffsetX[0] = 800;
                }
            } else {
                if ((keyState & 0x1004) != 0) {
                    entityOffsetY[0] -= 200;
                    if (entityOffsetY[0] <= -800) entityOffsetY[0] = -800;
                }
                if ((keyState & 0x8100) != 0) {
                    entityOffsetY[0] += 200;
                    if (entityOffsetY[0] >= 800) entityOffsetY[0] = 800;
                }
            }
        } else if (entityState[0] == 7) {
            // In the jump, a key on the other axis moves the current speed magnitude onto that
            // axis. A key along the current axis accelerates by 200 up to 1200. With no key, each
            // axis brakes by 100 per frame to 0.
            if ((keyState & 0x1004) != 0) {
                dirs[0] = 0;
                if (entityOffsetX[0] != 0) {
                    entityOffsetY[0] = -absoluteValue(entityOffsetX[0]);
                    entityOffsetX[0] = 0;
                } else {
                    entityOffsetY[0] -= 200;
                    if (entityOffsetY[0] <= -1200) entityOffsetY[0] = -1200;
                }
            } else if ((keyState & 0x8100) != 0) {
                dirs[0] = 1;
                if (entityOffsetX[0] != 0) {
                    entityOffsetY[0] = absoluteValue(entityOffsetX[0]);
                    entityOffsetX[0] = 0;
                } else {
                    entityOffsetY[0] += 200;
                    if (entityOffsetY[0] >= 1200) entityOffsetY[0] = 1200;
                }
            } else if ((keyState & 0x2010) != 0) {
                dirs[0] = 2;
                if (entityOffsetY[0] != 0) {
                    entityOffsetX[0] = -absoluteValue(entityOffsetY[0]);
                    entityOffsetY[0] = 0;
                } else {
                    entityOffsetX[0] -= 200;
                    if (entityOffsetX[0] <= -1200) entityOffsetX[0] = -1200;
                }
            } else if ((keyState & 0x4040) != 0) {
                dirs[0] = 3;
                if (entityOffsetY[0] != 0) {
                    entityOffsetX[0] = absoluteValue(entityOffsetY[0]);
                    entityOffsetY[0] = 0;
                } else {
                    entityOffsetX[0] += 200;
                    if (entityOffsetX[0] >= 1200) entityOffsetX[0] = 1200;
                }
            } else {
                if (entityOffsetX[0] > 0) {
                    entityOffsetX[0] -= 100;
                    if (entityOffsetX[0] < 0) entityOffsetX[0] = 0;
                }
                if (entityOffsetX[0] < 0) {
                    entityOffsetX[0] += 100;
                    if (entityOffsetX[0] > 0) entityOffsetX[0] = 0;
                }
                if (entityOffsetY[0] > 0) {
                    entityOffsetY[0] -= 100;
                    if (entityOffsetY[0] < 0) entityOffsetY[0] = 0;
                }
                if (entityOffsetY[0] < 0) {
                    entityOffsetY[0] += 100;
                    if (entityOffsetY[0] > 0) entityOffsetY[0] = 0;
                }
            }
            // The jump arc runs over entityTimer. Frames 0–8 rise through angleTable 0, 10, ...,
            // 80. Frames 9–28 hold the peak, 216 * 127 = 27432. Frames 29–37 fall, and frame 38
            // returns to state 0.
            if (entityTimer[0] < 9) altitudes[0] = 216 * angleTable[entityTimer[0] * 10 % 360];
            else if (entityTimer[0] < 29) altitudes[0] = 216 * 127;
            else altitudes[0] = 216 * 127 - 216 * angleTable[(entityTimer[0] - 29) * 10 % 360];
            if (entityTimer[0] == 2) pressKey(6);
            // Shots during the jump need flags[18] == 1 and a jump frame from 4 to 28.
            // entityCounter counts 7 down before the next press is read, so there is at most one
            // shot every 8 frames.
            if (flags[18] == 1 && 4 <= entityTimer[0] && entityTimer[0] < 29) {
                if (entityCounter[0] > 0) entityCounter[0]--;
                else if ((keyState & 0x102aa) != 0) {
                    pressKey(13);
                    spawnObject(20, spriteX[0], spriteY[0], 1, 0);
                    entityCounter[0] = 7;
                }
            }
            entityTimer[0]++;
            if (entityTimer[0] >= 38) {
                entityTimer[0] = 0;
                entityState[0] = 0;
            }
        }
        for (int idx = 1; idx < 96; idx++) {
            if (unitType[idx] != -1) {
                switch (unitType[idx]) {
                    case 6:
                    case 24:
                        if (++entityAnimFrame[idx] > 1) unitType[idx] = -1;
                        break;
                    case 10:
                    case 11:
                        if (altitudes[idx] > 0) {
                            altitudes[idx] -= 400;
                            if (altitudes[idx] < 0) altitudes[idx] = 0;
                        }
                        break;
                    case 18:
                    case 23:
                    case 25:
                        if (++entityTimer[idx] > 6) entityTimer[idx] = 6;
                        break;
                    case 20:
                        entityTimer[idx]++;
                        if (entityTimer[idx] == 8) {
                            pressKey(11);
                            pulse(3);
                        }
                        if (entityTimer[idx] == 10) {
                            int baseX = spriteX[idx] / 100;
                            int baseY = spriteY[idx] / 100;
                            // The pattern is the centre plus four points 24 px away, in pixels
                            // here, and +12 aims at each tile's centre. Any unit found by
                            // getSpawnAt gets entityTimer 24, the value at which case 55 stops
                            // counting.
                            for (int side = 0; side < 5; side++) {
                                int dx = 0;
                                int dy = 0;
                                switch (side) {
                                    case 1:
                                        dy = -24;
                                        break;
                                    case 2:
                                        dy = 24;
                                        break;
                                    case 3:
                                        dx = -24;
                                        break;
                                    case 4:
                                        dx = 24;
                                        break;
                                    default:
                                        break;
                                }
                                if (spawnObject(29, (baseX + dx) * 100, (baseY + dy) * 100, 0, 0) > 0) {
                                    interactTile(baseX + dx + 12, baseY + dy + 12);
                                    clearTile(baseX + dx + 12, baseY + dy + 12);
                                    int hit;
                                    if ((hit = getSpawnAt(baseX + dx + 12, baseY + dy + 12)) > 0)
                                        entityTimer[hit] = 24;
                                }
                            }
                            unitType[idx] = -1;
                        }
                        break;
                    case 22: {
                        if (entityState[idx] == 6) {
                            entityOffsetX[idx] = 0;
                            entityOffsetY[idx] = 0;
                            objTimer[idx] = 0;
                            altitudes[idx] = 0;
                            entityCounter[idx] = 0;
                            entityAux[idx] = 0;
                            entityTimer[idx]++;
                            if (entityTimer[idx] >= 5) unitType[idx] = -1;
                            break;
                        }
                        int fuse = 25;
                        entityTimer[idx]++;
                        if (entityCounter[idx] == 1) {
                            // While the bomb is airborne, its vertical speed objTimer falls by 200
                            // per frame down to -800. The movement loop applies it and handles the
                            // landing.
                            objTimer[idx] -= 200;
                            if (objTimer[idx] <= -800) objTimer[idx] = -800;
                        }
                        // The fuse runs 25 frames, and the blast itself comes two frames later, at
                        // 27.
                        if (entityTimer[idx] == fuse) {
                            pressKey(11);
                            pulse(3);
                        }
                        if (entityTimer[idx] == fuse + 2) {
                            int baseX = spriteX[idx];
                            int baseY = spriteY[idx];
                            // The blast covers the bomb's own cell plus the four cells 2400 units
                            // (one tile) away. Tile lookups add 12 px to hit the middle of each
                            // cell.
                            for (int side = 0; side < 5; side++) {
                                int dx = 0;
                                int dy = 0;
                                switch (side) {
                                    case 1:
                                        dy = -2400;
                                        break;
                                    case 2:
                                        dy = 2400;
                                        break;
                                    case 3:
                                        dx = -2400;
                                        break;
                                    case 4:
                                        dx = 2400;
                                        break;
                                    default:
                                        break;
                                }
                                if (spawnObject(29, baseX + dx, baseY + dy, 0, 0) > 0) {
                                    interactTile((baseX + dx) / 100 + 12, (baseY + dy) / 100 + 12);
                                    clearTile((baseX + dx) / 100 + 12, (baseY + dy) / 100 + 12);
                                    int hit;
                                    if ((hit = getSpawnAt((baseX + dx) / 100 + 12, (baseY + dy) / 100 + 12)) > 0)
                                        entityTimer[hit] = 24;
                                }
                            }
                            int cellX = spriteX[idx] / 2400;
                            int cellY = spriteY[idx] / 2400;
                            if (mapFlags[cellY * mapWidth + cellX] == 35) {
                                mapFlags[cellY * mapWidth + cellX] = -1;
                                drawTile(cellX, cellY);
                            }
                            unitType[idx] = -1;
                        }
                        break;
                    }
                    case 30: {
                        if (entityTimer[idx] == 0)
                            for (int side = 0; side < 4; side++) {
                                int cellX;
                                int cellY;
                                switch (side) {
                                    case 1:
                                        cellX = spriteX[idx] / 2400;
                                        cellY = spriteY[idx] / 2400 + 1;
                                        break;
                                    case 2:
                                        cellX = spriteX[idx] / 2400 - 1;
                                        cellY = spriteY[idx] / 2400;
                                        break;
                                    case 3:
                                        cellX = spriteX[idx] / 2400 + 1;
                                        cellY = spriteY[idx] / 2400;
                                        break;
                                    default:
                                        cellX = spriteX[idx] / 2400;
                                        cellY = spriteY[idx] / 2400 - 1;
                                        break;
                                }
                                if (0 <= cellX && cellX < mapWidth && 0 <= cellY && cellY < mapHeight) {
                                    if (mapFlags[cellY * mapWidth + cellX] == 34) {
                                        mapFlags[cellY * mapWidth + cellX] = -1;
                                        drawTile(cellX, cellY);
                                        spawnObject(29, cellX * 24 * 100, cellY * 24 * 100, 0, 0);
                                    }
                                    getSpawnAt(cellX * 24 + 12, cellY * 24 + 12);
                                }
                            }
                        if (entityCounter[idx] > 0) entityCounter[idx]--;
                        if (++entityTimer[idx] >= 36) {
                            unitType[idx] = -1;
                            int subtype = entitySubtype[idx];
                            int spawned = spawnObject(39, spriteX[idx], spriteY[idx], 0, 0);
                            if (spawned > 0 && subtype >= 1) entitySubtype[spawned] = subtype;
                        }
                        break;
                    }
                    case 36:
                        // angleTable is read as a sine scaled to a peak of 127, hence the division
                        // by 127. Indexing at 90 plus the angle gives the cosine for X. Y is
                        // subtracted because screen Y grows downward.
                        spriteX[idx] = entityTimer[idx] + entityAux[idx] % 1000 * 100 * angleTable[(90 + entityAux[idx] / 1000) % 360] / 127;
                        spriteY[idx] = entityCounter[idx] - entityAux[idx] % 1000 * 100 * angleTable[entityAux[idx] / 1000] / 127;
                        // entityAux packs the angle times 1000 plus a radius in pixels, so the
                        // radius must stay below 1000. entityTimer and entityCounter hold the
                        // centre. With entityAux 90025 and entitySubtype 6, the angle goes from 90
                        // to 96 and the radius stays 25. Adding 360 keeps the angle non-negative
                        // for steps down to -359.
                        entityAux[idx] = (entityAux[idx] / 1000 + entitySubtype[idx] + 360) % 360 * 1000 + entityAux[idx] % 1000;
                        break;
                    case 38:
                        entityCounter[idx] = (entityCounter[idx] + 1) % 16;
                        if (entityCounter[idx] == 1) {
                            // Bits of entityTimer choose the directions: 1 for 90, 2 for 270, 4
                            // for 180, 8 for 0. entityTimer 5 fires at 90 and 180. Shots come once
                            // per 16-frame cycle, on frame 1.
                            if ((entityTimer[idx] & 1) != 0) fireWeapon(25, idx, 90);
                            if ((entityTimer[idx] & 2) != 0) fireWeapon(25, idx, 270);
                            if ((entityTimer[idx] & 4) != 0) fireWeapon(25, idx, 180);
                            if ((entityTimer[idx] & 8) != 0) fireWeapon(25, idx, 0);
                        }
                        break;
                    case 40:
                        if (entityAnimFrame[idx] >= 0) {
                            entityAnimFrame[idx] += 2;
                            if (entityAnimFrame[idx] >= 4) unitType[idx] = -1;
                            if (entityAnimFrame[idx] == 2 && entitySubtype[idx] >= 1) {
                                // Spawns happen only on the step where the frame reaches 2. They
                                // also need fewer than 8 units of types 104 or 11, and a tile code
                                // ending in 0 under the point. The slot is removed when the frame
                                // reaches 4.
                                int count = 0;
                                for (int other = 1; other < 96; other++)
                                    if (unitType[other] == 104 || unitType[other] == 11) count++;
                                if (count < 8 && nextRandom(10 - entitySubtype[idx] * 2) < 2 && getTileCode(spriteX[idx] / 100 + 12, spriteY[idx] / 100 + 12) % 10 == 0) {
                                    int inputType = 2;
                                    if (nextRandom(entitySubtype[idx]) >= 1) inputType = 3;
                                    spawnObject(100, spriteX[idx], spriteY[idx], nextRandom(4), inputType);
                                }
                            }
                        }
                        break;
                    case 41:
                        entityTimer[idx]++;
                        if (entityTimer[idx] >= 8) {
                            unitType[idx] = -1;
                            int cellX = spriteX[idx] / 2400;
                            int cellY = spriteY[idx] / 2400;
                            mapFlags[cellY * mapWidth + cellX] = -1;
                            defeatCount++;
                            if (stage == 4 && cellIndex == entityTable[131] + 15 && defeatCount == 48 && mapFlags[4 + 0 * mapWidth] == 20)
                                pendingState = 72;
                        }
                        break;
                    case 43:
                        // entityAux is a vertical speed that starts negative and gains 60 per
                        // frame. The slot disappears once it reaches 0. Starting at -300, it moves
                        // -300, -240, -180, -120, -60.
                        spriteY[idx] += entityAux[idx];
                        entityAux[idx] += 60;
                        if (entityAux[idx] >= 0) unitType[idx] = -1;
                        break;
                    case 45:
                        if (++entityTimer[idx] >= 15) unitType[idx] = -1;
                        break;
                    case 50:
                    case 52: {
                        int pixelX = spriteX[idx] / 100;
                        int pixelY = spriteY[idx] / 100;
                        if (pixelX % 24 == 0 && pixelY % 24 == 0) {
                            if (unitType[idx] == 50) mapFlags[pixelY / 24 * mapWidth + pixelX / 24] = 6;
                            else mapFlags[pixelY / 24 * mapWidth + pixelX / 24] = 7;
                            drawTile(pixelX / 24, pixelY / 24);
                            unitType[idx] = -1;
                        }
                        break;
                    }
                    case 51:
                        if (++entityTimer[idx] >= 8) unitType[idx] = -1;
                        break;
                    case 55:
                        // The timer counts 0 to 23 and wraps. A value of 24 or more set from
                        // outside, as blasts do, stays frozen. Contact damage below applies only
                        // when this timer is 12 or more.
                        if (entityTimer[idx] < 24) entityTimer[idx] = (entityTimer[idx] + 1) % 24;
                        break;
                    case 59:
                        // A type 60 is emitted every 15 frames. This happens only when the stage's
                        // entityTable flag is 1 and the player is not following this slot. It
                        // appears 16 px ahead in the facing direction.
                        if (entityTable[stageIndex * 5 + 3] == 1 && pathIndex / 100 != idx && ++entityTimer[idx] > 14) {
                            entityTimer[idx] = 0;
                            int[] dirAngles = {0, -1600, 0, 1600, -1600, 0, 1600, 0};
                            spawnObject(60, spriteX[idx] + dirAngles[dirs[idx] * 2 + 0], spriteY[idx] + dirAngles[dirs[idx] * 2 + 1], dirs[idx], 0);
                            spawnObject(39, spriteX[idx] + dirAngles[dirs[idx] * 2 + 0], spriteY[idx] + dirAngles[dirs[idx] * 2 + 1], 0, 0);
                            pressKey(11);
                        }
                        break;
                    case 66:
                        // The unit moves for entityCounter frames, stands for 8, then reverses.
                        // With entityCounter 20 it moves on frames 0–19, stands on 20–27 and turns
                        // on 28.
                        if (entityTimer[idx] >= entityCounter[idx] + 8) {
                            entityTimer[idx] = 0;
                            int[] reversed = {1, 0, 3, 2};
                            dirs[idx] = reversed[dirs[idx]];
                            setMotion(idx, 8);
                        }
                        if (entityTimer[idx] >= entityCounter[idx]) {
                            entityOffsetX[idx] = 0;
                            entityOffsetY[idx] = 0;
                        }
                        entityTimer[idx]++;
                        break;
                    case 83:
                        entityAnimFrame[idx] = (entityAnimFrame[idx] + 1) % 4;
                        break;
                    default:
                        break;
                }
                int speed = getObjStat(idx, 7);
                getObjStat(idx, 0);
                distanceSquared(idx, 0);
                if (entityState[idx] == 3) {
                    if (unitType[idx] != 115)
                        if (unitType[idx] == 107 && entitySubtype[idx] > 0) {
                            setMotion(idx, -(4 - 2 * entityTimer[idx]));
                            entitySubtype[idx] = 1;
                        } else setMotion(idx, -(12 - 3 * entityTimer[idx]));
                    entityTimer[idx]++;
                    if (entityTimer[idx] > 3 || unitType[idx] == 107 && entityTimer[idx] > 1) {
                        entityState[idx] = 0;
                        entityTimer[idx] = 0;
                        if (barWidths[idx] <= 0) {
                            pressKey(9);
                            if (flags[17] == 1) {
                                if (++chainCount > 19) chainCount = 20;
                                animFrame2 = 8;
                            }
                            if (flags[4] < 40) {
                                int baseReward = getObjStat(idx, 3);
                                // The reward grows by a tenth of the base per chain step, up to
                                // chain 20 (triple). Base 5 at chain 3 gives 65 / 10 = 6. Base 3
                                // at chain 2 gives 36 / 10 = 3, which the next line raises to 4,
                                // so a chain always adds at least one.
                                int reward = baseReward * (10 + chainCount) / 10;
                                if (chainCount > 0 && reward == baseReward) reward = baseReward + 1;
                                coinTotal += reward;
                            }
                            tick |= 2;
                            if (coinTotal > 120000) coinTotal = 120000;
                            if (unitType[idx] == 114 || unitType[idx] == 115 || unitType[idx] == 116) {
                                pendingState = 42;
                                stateArgs[0] = idx;
                            } else {
                                spawnObject(39, spriteX[idx], spriteY[idx], 0, 0);
                                unitType[idx] = -1;
                            }
                            // targetCell packs the carrier's slot times 100 plus the type it
                            // drops, so 4210 means slot 42 drops type 10. In Java, -1 / 100 is 0,
                            // which is the player slot, and this loop starts at 1, so -1 never
                            // matches.
                            if (targetCell / 100 == idx) {
                                spawnObject(targetCell % 100, spriteX[idx], spriteY[idx], 0, 0);
                                targetCell = -1;
                            } else if (blockedFlag == 1 && (flags[50 + 100 * stage + cellIndex] & 0x2) == 0 && countActiveUnits() == 0) {
                                int spawnEntity = spawnObject(10, spriteX[idx], spriteY[idx], 0, 0);
                                if (spawnEntity > 0) altitudes[spawnEntity] = 1600;
                                blockedFlag = 0;
                            } else if (barWidths[0] < getObjStat(0, 0) && unitType[idx] <= 111) {
                                int dropChance = 160;
                                // The drop threshold out of 1000 is 160 at first. It rises to 240
                                // below a third of max health, and to 320 below a sixth, because
                                // both checks then pass.
                                if (barWidths[0] < getObjStat(0, 0) / 6) dropChance += 1 * 80;
                                if (barWidths[0] < getObjStat(0, 0) / 3) dropChance += 1 * 80;
                                if (nextRandom(1000) < dropChance) {
                                    int spawnEntity = spawnObject(11, spriteX[idx], spriteY[idx], 0, 0);
                                    if (spawnEntity > 0) altitudes[spawnEntity] = 1600;
                                }
                            }
                        } else {
                            // 2304 is 48 squared. Survivors of types 102 (level 1+), 106 and 109
                            // that are farther than that may go straight to attack state 2.
                            // Otherwise a charging 107 resumes its charge. Otherwise the unit
                            // takes a random new direction, except a 114 whose entitySubtype is
                            // 200–399.
                            if ((unitType[idx] == 102 && levels[idx] >= 1 && nextRandom(3) >= 1 || unitType[idx] == 106 || unitType[idx] == 109 && nextRandom(3) == 1) && distanceSquared(0, idx) > 2304) {
                                entityState[idx] = 2;
                                entitySubtype[idx] = nextRandom(3);
                                entityAnimFrame[idx] = 2;
                                entityCounter[idx] = 2;
                                if (unitType[idx] != 106) entityCounter[idx] = 3;
                                entityTimer[idx] = -10;
                            } else if (unitType[idx] == 107 && entitySubtype[idx] > 0) {
                                if (levels[idx] >= 2) setMotion(idx, 7);
                                else setMotion(idx, 6);
                            } else if (unitType[idx] != 114 || 200 > entitySubtype[idx] || entitySubtype[idx] >= 400)
                                dirs[idx] = nextRandom(4);
                            if (unitType[idx] == 115) updateBomber(idx);
                            if (unitType[idx] == 116) {
                                if (stageIndex == 27) dirs[idx] = 2 + nextRandom(2);
                                else if (hitFlags[0] >= 5) {
                                    hitFlags[0] = 0;
                                    hitFlags[1] = 0;
                                }
                            }
                            if (unitType[idx] == 111) entityCounter[idx] = entitySubtype[idx] / 2 + 2;
                        }
                    }
                } else {
                    if (unitType[idx] == 114) updateTank(idx);
                    if (unitType[idx] == 115) updateBomber(idx);
                    if (unitType[idx] == 116) updateBoss(idx);
                    if (100 <= unitType[idx] && unitType[idx] <= 111) {
                        if (entityState[idx] == 0) {
                            if (getObjStat(idx, 5) != 5)
                                entityAnimFrame[idx] = (entityAnimFrame[idx] + 1) % GameTables.frameCounts[unitType[idx] - 100];
                            switch (getObjStat(idx, 5)) {
                                case 0:
                                    setMotion(idx, speed);
                                    break;
                                case 1:
                                    if (unitType[idx] == 107 && entitySubtype[idx] > 0 && ++entitySubtype[idx] >= 24)
                                        entitySubtype[idx] = 0;
                                    break;
                                case 2: {
                                    int facing = 0;
                                    if (dirs[idx] == 0 && spriteY[0] <= spriteY[idx] || dirs[idx] == 1 && spriteY[0] >= spriteY[idx] || dirs[idx] == 2 && spriteX[0] <= spriteX[idx] || dirs[idx] == 3 && spriteX[0] >= spriteX[idx])
                                        facing = 1;
                                    if ((facing == 1 || facing == 0 && nextRandom(6) == 0) && entityAux[idx] < 100 && nextRandom(12) > 2) {
                                        int aligned = 0;
                                        // Being within 1200 units (12 px) on one axis counts as
                                        // lined up. The unit then turns along the other axis
                                        // toward the player.
                                        if (absoluteValue(spriteX[idx] - spriteX[0]) <= 1200) {
                                            dirs[idx] = 0;
                                            if (spriteY[idx] < spriteY[0]) dirs[idx] = 1;
                                            aligned = 1;
                                        } else if (absoluteValue(spriteY[idx] - spriteY[0]) <= 1200) {
                                            dirs[idx] = 2;
                                            if (spriteX[idx] < spriteX[0]) dirs[idx] = 3;
                                            aligned = 1;
                                        }
                                        // A type 107 at level 1 or more may start a charge when
                                        // lined up, but only during the first 20 frames of each
                                        // 30-frame cycle.
                                        if (aligned == 1 && unitType[idx] == 107 && levels[idx] >= 1 && entitySubtype[idx] == 0 && frameCounter2 % 30 < 20) {
                                            speed = 6;
                                            if (levels[idx] >= 2) speed = 7;
                                            entitySubtype[idx] = 1;
                                        }
                                    }
                                    setMotion(idx, speed);
                                    // This increment and the one in the branch below both run, so
                                    // entityAux advances 2 per frame. Below 100 is the chase
                                    // phase, which may jump to 100 once past 50. At 100 and above
                                    // the unit only walks. It returns to 0 at random past 120 - 6
                                    // * level, and always past 135 - 6 * level (123 at level 2).
                                    entityAux[idx]++;
                                    if (entityAux[idx] < 100) {
                                        entityAux[idx]++;
                                        if (entityAux[idx] > 50 && nextRandom(5) == 4) entityAux[idx] = 100;
                                    } else {
                                        entityAux[idx]++;
                                        if (entityAux[idx] > 120 - levels[idx] * 6 && nextRandom(5) == 3)
                                            entityAux[idx] = 0;
                                        if (entityAux[idx] > 135 - levels[idx] * 6) entityAux[idx] = 0;
                                    }
                                    if (unitType[idx] == 105) {
                                        if (entitySubtype[idx] > 0) entitySubtype[idx]--;
                                        if (entityCounter[idx] > 0) entityCounter[idx]--;
                                        else if (distanceSquared(idx, 0) < 3600 && nextRandom(10) < 6 && facing == 1) {
                                            entityState[idx] = 1;
                                            entitySubtype[idx] = nextRandom(3);
                                        }
                                    }
                                    // 3600 is 60 squared and 20736 is 144 squared. Facing frames
                                    // are counted, and after 5 the unit enters attack state 2. Its
                                    // timer is set to -10, or -15 for type 102.
                                    if (unitType[idx] == 102 && levels[idx] >= 1 && distanceSquared(0, idx) > 3600 || unitType[idx] == 106 || unitType[idx] == 109 && distanceSquared(0, idx) < 20736) {
                                        if (entitySubtype[idx] > 0) entitySubtype[idx]--;
                                        if (facing == 1) {
                                            entityTimer[idx]++;
                                            if (entityTimer[idx] > 4) {
                                                entityState[idx] = 2;
                                                entitySubtype[idx] = nextRandom(3);
                                                entityAnimFrame[idx] = 2;
                                                entityCounter[idx] = 0;
                                                entityTimer[idx] = -10;
                                                if (unitType[idx] == 102) entityTimer[idx] = -15;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    // The weave phase steps 6 degrees per frame, giving a 60-frame
                                    // period. Forward speed is multiplied by 127 to match the
                                    // angleTable side term. For type 110, forward speed is 381 = 3
                                    // * 127 plus a ±4 * angleTable term.
                                    entityTimer[idx] = (entityTimer[idx] + 6) % 360;
                                    int forward = speed * 127;
                                    if (unitType[idx] == 110) forward = 381 + 4 * angleTable[(entityTimer[idx] + 90) % 360];
                                    switch (dirs[idx]) {
                                        case 0:
                                            entityOffsetX[idx] = speed * angleTable[entityTimer[idx]];
                                            entityOffsetY[idx] = -forward;
                                            break;
                                        case 1:
                                            entityOffsetX[idx] = speed * angleTable[entityTimer[idx]];
                                            entityOffsetY[idx] = forward;
                                            break;
                                        case 2:
                                            entityOffsetX[idx] = -forward;
                                            entityOffsetY[idx] = speed * angleTable[entityTimer[idx]];
                                            break;
                                        case 3:
                                            entityOffsetX[idx] = forward;
                                            entityOffsetY[idx] = speed * angleTable[entityTimer[idx]];
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 4:
                                    // entityCounter and entityAux act as per-axis direction
                                    // factors. The movement loop negates one when it zeroes that
                                    // axis at a map edge, which makes the unit bounce.
                                    entityOffsetX[idx] = entityCounter[idx] * speed * 100;
                                    entityOffsetY[idx] = entityAux[idx] * speed * 100;
                                    break;
                                case 5:
                                    entityOffsetX[idx] = 0;
                                    entityOffsetY[idx] = 0;
                                    break;
                                case 6:
                                    entityOffsetX[idx] = 0;
                                    entityOffsetY[idx] = 0;
                                    entityCounter[idx]++;
                                    // One cycle lasts entitySubtype frames. The unit animates
                                    // during the first half. It fires once at subtype / 5 if the
                                    // player is farther than 48 px. At subtype / 2 + 3 it shows
                                    // frame 4 and adds nextRandom(11) to its counter, then shows
                                    // frame 5, then teleports. With subtype 40 it fires at 8,
                                    // shows frame 4 at 23 and teleports at 40.
                                    if (entityCounter[idx] < entitySubtype[idx] / 2) {
                                        entityAnimFrame[idx] = (entityAnimFrame[idx] + 1) % 4;
                                        if (entityCounter[idx] == entitySubtype[idx] / 5 && distanceSquared(0, idx) > 2304)
                                            if (levels[idx] % 2 == 0) fireWeapon(25, idx, -1);
                                            else {
                                                fireWeapon(25, idx, 45);
                                                fireWeapon(25, idx, 135);
                                                fireWeapon(25, idx, 225);
                                                fireWeapon(25, idx, 315);
                                                fireWeapon(25, idx, 0);
                                                fireWeapon(25, idx, 90);
                                                fireWeapon(25, idx, 180);
                                                fireWeapon(25, idx, 270);
                                            }
                                    }
                                    if (entityCounter[idx] == entitySubtype[idx] / 2 + 3) {
                                        entityAnimFrame[idx] = 4;
                                        entityCounter[idx] += nextRandom(11);
                                    } else if (entityCounter[idx] > entitySubtype[idx] / 2 + 3)
                                        entityAnimFrame[idx] = 5;
                                    if (entityCounter[idx] >= entitySubtype[idx]) {
                                        // teleport to a random spot near the player, away from the map edges
                                        do {
                                            // Candidates lie within ±120 px of the player on each
                                            // axis. The loop keeps drawing until the spot is
                                            // inside the map and at least 7200 units (72 px) from
                                            // the player by Manhattan distance.
                                            spriteX[idx] = spriteX[0] + (nextRandom(240) - 120) * 100;
                                            spriteY[idx] = spriteY[0] + (nextRandom(240) - 120) * 100;
                                        } while (spriteX[idx] < 0 || spriteX[idx] > (mapWidth * 24 - 24) * 100 || spriteY[idx] < 0 || spriteY[idx] > (mapHeight * 24 - 24) * 100 || absoluteValue(spriteX[idx] - spriteX[0]) + absoluteValue(spriteY[idx] - spriteY[0]) < 7200);
                                        entityCounter[idx] = 0;
                                        entityAnimFrame[idx] = 4;
                                    }
                                    break;
                                case 7:
                                    // The shake offsets are -100 first, then +200 and -200
                                    // alternating through counter 8. That is nine frames netting
                                    // -100, one pixel left, before normal movement resumes.
                                    if (entityCounter[idx] <= 8) {
                                        entityAnimFrame[idx] = 0;
                                        if (entityCounter[idx] % 2 == 0) entityOffsetX[idx] = -200;
                                        if (entityCounter[idx] % 2 == 1) entityOffsetX[idx] = 200;
                                        if (entityCounter[idx] == 0) entityOffsetX[idx] = -100;
                                        entityCounter[idx]++;
                                        break;
                                    }
                                    setMotion(idx, speed);
                                    break;
                                default:
                                    break;
                            }
                        } else if (entityState[idx] == 1) {
                            entityOffsetX[idx] = 0;
                            entityOffsetY[idx] = 0;
                            if (unitType[idx] == 105) {
                                for (int part = 0; part < 3; part++) {
                                    // offsetsX holds three (x, y) hit points per direction, 6
                                    // values per dirs entry. Only the first point also clears the
                                    // tile. After 4 frames the unit returns to state 0 with a
                                    // cooldown of 8 plus nextRandom(8).
                                    int hitX = spriteX[idx] / 100 + GameTables.offsetsX[6 * dirs[idx] + part * 2 + 0];
                                    int hitY = spriteY[idx] / 100 + GameTables.offsetsX[6 * dirs[idx] + part * 2 + 1];
                                    attackOrMove(idx, hitX, hitY, 14, dirs[idx]);
                                    if (part == 0) {
                                        clearTile(hitX, hitY);
                                        getSpawnAt(hitX, hitY);
                                    }
                                }
                                entityCounter[idx]++;
                                if (entityCounter[idx] == 4) {
                                    entityState[idx] = 0;
                                    entityCounter[idx] = 8 + nextRandom(8);
                                }
                            }
                        } else if (entityState[idx] == 2) {
                            entityOffsetX[idx] = 0;
                            entityOffsetY[idx] = 0;
                            if (unitType[idx] == 106) {
                                entityCounter[idx]++;
                                if (entityCounter[idx] == 3) {
                                    // Spawn offsets in pixels are up (8, -16), down (8, 16), left
                                    // (-16, 8) and right (16, 8). The new slot stores its owner's
                                    // slot in entityCounter, and its initial offset is subtracted
                                    // from its position.
                                    int[] dirAngles = {8, -16, 8, 16, -16, 8, 16, 8};
                                    int spawned = spawnObject(31, spriteX[idx] + dirAngles[dirs[idx] * 2 + 0] * 100, spriteY[idx] + dirAngles[dirs[idx] * 2 + 1] * 100, dirs[idx], 0);
                                    if (spawned > 0) {
                                        entityCounter[spawned] = idx;
                                        entitySubtype[spawned] = getObjStat(idx, 1);
                                        spriteX[spawned] -= entityOffsetX[spawned];
                                        spriteY[spawned] -= entityOffsetY[spawned];
                                    }
                                }
                                if (entityCounter[idx] == 7) entityState[idx] = 0;
                            }
                            if (unitType[idx] == 102) {
                                entityCounter[idx]++;
                                if (entityCounter[idx] == 4) fireWeapon(27, idx, -1);
                                if (entityCounter[idx] == 7) entityState[idx] = 0;
                            }
                            if (unitType[idx] == 109) {
                                entityCounter[idx]++;
                                if (entityCounter[idx] == 4) fireWeapon(22, idx, -1);
                                if (entityCounter[idx] == 12) entityState[idx] = 0;
                            }
                        } else if (entityState[idx] == 6) {
                            entityTimer[idx]++;
                            if (entityTimer[idx] == 2) pressKey(12);
                            if (entityTimer[idx] >= 5) {
                                unitType[idx] = -1;
                                if (targetCell / 100 == idx) {
                                    spawnObject(targetCell % 100, spriteX[idx], spriteY[idx], 0, 0);
                                    targetCell = -1;
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int idx = 1; idx < 96; idx++)
            if (unitType[idx] == 64) {
                if (entityOffsetX[idx] / 100 == 0 && entityOffsetY[idx] / 100 == 0 && entityTimer[idx] >= 7) {
                    entityTimer[idx] = 0;
                    entityAux[idx] = entityAux[idx] / 1000 * 1000;
                    int[] reversed = {1, 0, 3, 2};
                    dirs[idx] = reversed[dirs[idx]];
                    setMotion(idx, 6);
                }
                // For type 64, entityAux packs a travel limit times 1000 plus frames moved. The
                // count grows only while moving, and motion is cleared once the count passes the
                // limit. With entityAux 30000, that happens when the count reaches 31. After 7
                // frames standing still, the unit reverses at speed 6 with the count reset.
                if (entityAux[idx] % 1000 < entityAux[idx] / 1000) updateUnits(idx);
                if (entityOffsetX[idx] / 100 == 0 && entityOffsetY[idx] / 100 == 0) {
                    if (entityTimer[idx] < 7) {
                        if (entityTimer[idx] == 0) markReachable(idx);
                        if (entityTimer[idx] > 0) entityTimer[idx]++;
                    }
                } else {
                    entityAux[idx]++;
                    if (entityAux[idx] % 1000 > entityAux[idx] / 1000) {
                        entityOffsetX[idx] = 0;
                        entityOffsetY[idx] = 0;
                    }
                }
            }
        for (int idx = 0; idx < 96; idx++)
            if (unitType[idx] == 64 && entityTimer[idx] == -1) {
                // An entityTimer of -1 becomes 1 here with motion cleared, which starts the
                // 7-frame wait above on the next frame.
                entityOffsetX[idx] = 0;
                entityOffsetY[idx] = 0;
                entityTimer[idx] = 1;
            }
        // carry the player along with the platform it stands on
        if (pathLen > 0) {
            // pathLen holds the platform slot under the player. It is set by the floor check
            // further down, so this uses last frame's value.
            entityOffsetX[0] += entityOffsetX[pathLen];
            entityOffsetY[0] += entityOffsetY[pathLen];
        }
        for (int idx = 1; idx < 96; idx++)
            if (unitType[idx] != -1 && unitType[idx] != 113 && (unitType[idx] != 108 || entitySubtype[idx] != 5) && getObjStat(idx, 4) == 10 && entityState[idx] != 3) {
                int blocked = 0;
                // The check looks three frames of motion ahead at four corner points from
                // offsetsY[4..11]. A tile code ending in 1 at any of them stops the unit before it
                // moves.
                for (int corner = 0; corner < 4; corner++)
                    if (getTileCode((spriteX[idx] + entityOffsetX[idx] * 3) / 100 + offsetsY[4 + corner * 2 + 0], (spriteY[idx] + entityOffsetY[idx] * 3) / 100 + offsetsY[5 + corner * 2 + 0]) % 10 == 1)
                        blocked++;
                if (blocked > 0) {
                    entityOffsetX[idx] = 0;
                    entityOffsetY[idx] = 0;
                }
            }
        updateUnits(-1);
        for (int idx = 0; idx < 96; idx++) {
            // Only the player and the listed types are moved by their offsets here. Altitude moves
            // by objTimer and is floored at 0.
            if (unitType[idx] != -1 && (idx == 0 || unitType[idx] == 100 || unitType[idx] == 101 || unitType[idx] == 102 || unitType[idx] == 103 || unitType[idx] == 104 || unitType[idx] == 105 || unitType[idx] == 106 || unitType[idx] == 114 || unitType[idx] == 115 || unitType[idx] == 116 || unitType[idx] == 107 || unitType[idx] == 108 || unitType[idx] == 109 || unitType[idx] == 110 || unitType[idx] == 111 || unitType[idx] == 61 || unitType[idx] == 50 || unitType[idx] == 52 || unitType[idx] == 23 || unitType[idx] == 25 || unitType[idx] == 22 || unitType[idx] == 18 || unitType[idx] == 64 || unitType[idx] == 66 || unitType[idx] == 32 || unitType[idx] == 28)) {
                spriteX[idx] += entityOffsetX[idx];
                spriteY[idx] += entityOffsetY[idx];
                altitudes[idx] += objTimer[idx];
                if (altitudes[idx] < 0) {
                    altitudes[idx] = 0;
                    // A thrown bomb (type 22 with entityCounter 1) bounces on each landing with
                    // upward speed (8 - 2 * landings) * 100. That is 600 after the first landing
                    // and 400 after the second, and it comes to rest on the third.
                    if (unitType[idx] == 22 && entityCounter[idx] == 1) {
                        entityAux[idx]++;
                        if (entityAux[idx] >= 3) {
                            entityCounter[idx] = 0;
                            entityOffsetX[idx] = 0;
                            entityOffsetY[idx] = 0;
                            objTimer[idx] = 0;
                        } else objTimer[idx] = (8 - 2 * entityAux[idx]) * 100;
                    }
                }
                boolean stopped = false;
                if (entityOffsetX[idx] / 100 == 0 && entityOffsetY[idx] / 100 == 0) stopped = true;
                if (spriteX[idx] <= 0) {
                    spriteX[idx] = 0;
                    entityOffsetX[idx] = 0;
                    // Hitting an edge marks a unit stopped only if it has no motion on the other
                    // axis. Types 28, 25 and 18 always count as stopped, so they vanish at the
                    // edge. Mode 3 units flip direction at the edge.
                    if (entityOffsetY[idx] == 0 || unitType[idx] == 28 || unitType[idx] == 25 || unitType[idx] == 18)
                        stopped = true;
                    if (getObjStat(idx, 5) == 3 && dirs[idx] == 2) dirs[idx] = 3;
                }
                if (spriteY[idx] <= 0) {
                    spriteY[idx] = 0;
                    entityOffsetY[idx] = 0;
                    if (entityOffsetX[idx] == 0 || unitType[idx] == 28 || unitType[idx] == 25 || unitType[idx] == 18)
                        stopped = true;
                    if (getObjStat(idx, 5) == 3 && dirs[idx] == 0) dirs[idx] = 1;
                }
                // The right and bottom limits leave room for the unit's own size. With mapWidth 20
                // and width 24, the largest x is (480 - 24) * 100 = 45600.
                if (spriteX[idx] >= (mapWidth * 24 - unitWidth[idx]) * 100) {
                    spriteX[idx] = (mapWidth * 24 - unitWidth[idx]) * 100;
                    entityOffsetX[idx] = 0;
                    if (entityOffsetY[idx] == 0 || unitType[idx] == 28 || unitType[idx] == 25 || unitType[idx] == 18)
                        stopped = true;
                    if (getObjStat(idx, 5) == 3 && dirs[idx] == 3) dirs[idx] = 2;
                }
                if (spriteY[idx] >= (mapHeight * 24 - unitHeight[idx]) * 100) {
                    spriteY[idx] = (mapHeight * 24 - unitHeight[idx]) * 100;
                    entityOffsetY[idx] = 0;
                    if (entityOffsetX[idx] == 0 || unitType[idx] == 28 || unitType[idx] == 25 || unitType[idx] == 18)
                        stopped = true;
                    if (getObjStat(idx, 5) == 3 && dirs[idx] == 1) dirs[idx] = 0;
                }
                // State 5 ends when speed along the travel axis drops below 1600 (16 px per
                // frame), and the cross-axis drift is cleared then. Being inside this loop, it is
                // rechecked for each moved slot, with the same outcome each time.
                if (entityState[0] == 5) {
                    if (dirs[0] <= 1) {
                        if (absoluteValue(entityOffsetY[0]) < 1600) {
                            entityOffsetX[0] = 0;
                            entityState[0] = 0;
                        }
                    } else if (absoluteValue(entityOffsetX[0]) < 1600) {
                        entityOffsetY[0] = 0;
                        entityState[0] = 0;
                    }
                }
                if (unitType[idx] == 115) {
                    if (stopped) dirs[idx] = 2 + nextRandom(2);
                    if (spriteX[idx] < 1200) spriteX[idx] = 1200;
                    if (spriteX[idx] > 42000) spriteX[idx] = 42000;
                } else if (unitType[idx] == 116) {
                    if (stageIndex == 27 && spriteY[idx] < 2400) spriteY[idx] = 2400;
                } else if (idx != 0 && stopped) {
                    if (entityState[idx] == 0) {
                        switch (getObjStat(idx, 5)) {
                            case 0: {
                                // The loop draws again until the direction differs from the old
                                // one.
                                int oldDir = dirs[idx];
                                while (dirs[idx] == oldDir) dirs[idx] = nextRandom(4);
                                break;
                            }
                            case 1:
                                if (unitType[idx] == 107 && 0 < entitySubtype[idx]) entitySubtype[idx] = 0;
                                break;
                            case 2:
                                if (entitySubtype[idx] == 0) {
                                    if (nextRandom(2) == 1) {
                                        dirs[idx] = 0;
                                        if (spriteY[idx] < spriteY[0]) dirs[idx] = 1;
                                    } else {
                                        dirs[idx] = 2;
                                        if (spriteX[idx] < spriteX[0]) dirs[idx] = 3;
                                    }
                                }
                                break;
                            case 3:
                                // This reverses along the same axis: 0 and 1 swap, 2 and 3 swap.
                                if (dirs[idx] <= 1 && (spriteY[idx] == 0 || spriteY[idx] == (mapHeight * 24 - unitHeight[idx]) * 100) || dirs[idx] >= 2 && (spriteX[idx] == 0 || spriteX[idx] == (mapWidth * 24 - unitWidth[idx]) * 100))
                                    dirs[idx] = 1 - dirs[idx] % 2 + dirs[idx] / 2 * 2;
                                break;
                            case 7:
                                if (entitySubtype[idx] == 7 && entityCounter[idx] > 8) dirs[idx] = nextRandom(4);
                                break;
                            default:
                                break;
                        }
                    }
                    if (unitType[idx] == 23) deactivateSprite(idx);
                    if (unitType[idx] == 32 || unitType[idx] == 25 || unitType[idx] == 28 || unitType[idx] == 18) {
                        // A type 25 with entityCounter 0 leaves a type 24 6 px up and left of its
                        // position when it stops.
                        if (unitType[idx] == 25 && entityCounter[idx] == 0)
                            spawnObject(24, spriteX[idx] - 600, spriteY[idx] - 600, 0, 0);
                        unitType[idx] = -1;
                    }
                    if (unitType[idx] == 61) {
                        unitType[idx] = -1;
                        spawnObject(39, spriteX[idx], spriteY[idx], 0, 0);
                    }
                }
                if (getObjStat(idx, 5) == 4) {
                    if (entityOffsetX[idx] == 0) entityCounter[idx] *= -1;
                    if (entityOffsetY[idx] == 0) entityAux[idx] *= -1;
                }
            }
        }
        // cameraX is the horizontal scroll when scrollAxis is 0, and the vertical scroll
        // otherwise.
        if (scrollAxis == 0) {
            if (entityOffsetX[0] / 100 > 0) {
                int margin = 8400;
                if (entityState[0] == 5) margin -= 24 * 200;
                // The camera follows once the player is more than 84 px right of it (36 px in
                // state 5). It adds 2 px per frame to catch up (4 px in state 5) and stops at
                // mapWidth * 24 - 240 px. With mapWidth 20, that limit is 24000.
                if (spriteX[0] - cameraX > margin) {
                    cameraX += entityOffsetX[0];
                    if (spriteX[0] - cameraX > margin) {
                        cameraX += 200;
                        if (entityState[0] == 5) cameraX += 200;
                    }
                    if (cameraX >= (mapWidth * 24 - 240) * 100) cameraX = (mapWidth * 24 - 240) * 100;
                    drawVisibleRows();
                }
            } else if (entityOffsetX[0] / 100 < 0) {
                // Leftward scroll starts when the player is under 132 px from the camera (180 px
                // in state 5), and it stops at 0.
                int margin = 13200;
                if (entityState[0] == 5) margin += 24 * 200;
                if (cameraX > 0 && spriteX[0] - cameraX < margin) {
                    cameraX += entityOffsetX[0];
                    if (spriteX[0] - cameraX < margin) {
                        cameraX -= 200;
                        if (entityState[0] == 5) cameraX -= 200;
                    }
                    if (cameraX < 0) cameraX = 0;
                    drawVisibleRows();
                }
            }
        } else if (entityOffsetY[0] > 0) {
            // Vertical scroll goes down past 64 px (48 in state 5) and up below 128 px (144 in
            // state 5). It is limited to 0 .. mapHeight * 24 - 216 px.
            int margin = 6400;
            if (entityState[0] == 5) margin = 24 * 200;
            if (spriteY[0] - cameraX > margin) {
                cameraX += entityOffsetY[0];
                if (spriteY[0] - cameraX > margin) cameraX += 200;
                if (cameraX >= (mapHeight * 24 - 216) * 100) cameraX = (mapHeight * 24 - 216) * 100;
                drawVisibleRows();
            }
        } else if (entityOffsetY[0] < 0) {
            int margin = 12800;
            if (entityState[0] == 5) margin = 14400;
            if (cameraX > 0 && spriteY[0] - cameraX < margin) {
                cameraX += entityOffsetY[0];
                if (spriteY[0] - cameraX < margin) cameraX -= 200;
                if (cameraX < 0) cameraX = 0;
                drawVisibleRows();
            }
        }
        // Each of these five types steps its own type number by one per frame: 39 becomes 40, 31
        // becomes 32, 29 becomes 30, 27 becomes 28 and 60 becomes 61. The behaviour under the new
        // number, such as case 40 or case 30 above, starts on the next frame.
        for (int idx = 1; idx < 96; idx++)
            if (unitType[idx] != -1 && (unitType[idx] == 39 || unitType[idx] == 31 || unitType[idx] == 29 || unitType[idx] == 27 || unitType[idx] == 60))
                unitType[idx]++;
        enqueue(3, 0);
        enqueue(2, 0);
        enqueue(4, 0);
        // Contact checks are skipped while following a path (state 4) or jumping (state 7).
        if (entityState[0] != 4 && entityState[0] != 7) {
            for (int idx = 1; idx < 96; idx++)
                if (unitType[idx] != -1 && (unitType[idx] == 100 || unitType[idx] == 101 || unitType[idx] == 102 || unitType[idx] == 103 || unitType[idx] == 104 || unitType[idx] == 105 || unitType[idx] == 106 || unitType[idx] == 114 || unitType[idx] == 115 || unitType[idx] == 116 || unitType[idx] == 107 || unitType[idx] == 108 && entitySubtype[idx] == 7 && entityCounter[idx] > 3 || unitType[idx] == 109 || unitType[idx] == 110 || unitType[idx] == 111 && entityAnimFrame[idx] < 5 || unitType[idx] == 55 && entityTimer[idx] >= 12 || unitType[idx] == 66 || unitType[idx] == 10 || unitType[idx] == 11 || unitType[idx] == 8)) {
                    int range = 32;
                    if (unitType[idx] == 114 || unitType[idx] == 115 || unitType[idx] == 116) range = 96;
                    // The broad check needs centres within 32 px on each axis (96 px for types
                    // 114–116), with the unit's altitude raising its centre.
                    if (absoluteValue(spriteX[0] + unitWidth[0] / 2 - (spriteX[idx] + unitWidth[idx] / 2)) <= range * 100 && absoluteValue(spriteY[0] + unitHeight[0] / 2 - (spriteY[idx] + unitHeight[idx] / 2 - altitudes[idx])) <= range * 100) {
                        int pointCount = 6;
                        int tableStart = 0;
                        switch (unitType[idx]) {
                            case 8:
                                tableStart = 36;
                                break;
                            case 11:
                                tableStart = 66;
                                break;
                            case 55:
                                tableStart = 12;
                                break;
                            case 66:
                                tableStart = 78;
                                pointCount = 9;
                                break;
                            case 108:
                                tableStart = 24;
                                break;
                            case 114:
                            case 116:
                                tableStart = 48;
                                pointCount = 9;
                                break;
                            case 115:
                                tableStart = 96;
                                pointCount = 16;
                                break;
                            default:
                                break;
                        }
                        // sizes holds (x, y) points from tableStart, and an x of -1 ends the list
                        // early. A point counts only inside the player's inner box, 4 to 19 px
                        // from its corner, and only the first such point is handled.
                        for (int point = 0; point < pointCount && sizes[tableStart + point * 2 + 0] != -1; point++) {
                            int pointX = spriteX[idx] / 100 + sizes[tableStart + point * 2 + 0];
                            int pointY = spriteY[idx] / 100 + sizes[tableStart + point * 2 + 1];
                            if (spriteX[0] / 100 + 4 <= pointX && pointX <= spriteX[0] / 100 + 19 && spriteY[0] / 100 + 4 <= pointY && pointY <= spriteY[0] / 100 + 19) {
                                if (unitType[idx] == 10) {
                                    if (altitudes[idx] == 0) {
                                        unitType[idx] = -1;
                                        flags[148 + 100 * stage]++;
                                        tick |= 4;
                                        pressKey(15);
                                        // Room bytes sit at 50 + 100 * stage + cellIndex, so stage
                                        // 2, room 5 is flags[255]. Bit 2 records this pickup and
                                        // bit 16 records the type 8 pickup. The stage counters at
                                        // 148 and 149 fall just past the room bytes.
                                        flags[50 + 100 * stage + cellIndex] |= 2;
                                    }
                                    break;
                                }
                                if (unitType[idx] == 11) {
                                    if (altitudes[idx] == 0) {
                                        // The heal is a third of max health, capped at 64. Max 150
                                        // heals 50, and max 240 heals 64.
                                        int heal = getObjStat(0, 0) / 3;
                                        if (heal > 64) heal = 64;
                                        barWidths[0] += heal;
                                        if (barWidths[0] > getObjStat(0, 0)) barWidths[0] = getObjStat(0, 0);
                                        tick |= 1;
                                        unitType[idx] = -1;
                                        pressKey(15);
                                    }
                                    break;
                                }
                                if (unitType[idx] == 8) {
                                    unitType[idx] = -1;
                                    flags[149 + 100 * stage]++;
                                    flags[5]++;
                                    pressKey(15);
                                    flags[50 + 100 * stage + cellIndex] |= 16;
                                    break;
                                }
                                // The player is hit only while animTimer is 0. Units more than 12
                                // px up never hit.
                                if (animTimer == 0 && entityState[0] != 7 && altitudes[idx] <= 1200)
                                    attackUnit(idx, 0, pointX, pointY, -1);
                                break;
                            }
                        }
                    }
                }
        }
        for (int idx = 1; idx < 96; idx++)
            if (unitType[idx] != -1) {
                if (unitType[idx] == 23 || unitType[idx] == 25 || unitType[idx] == 18 || unitType[idx] == 32 && entityTimer[idx] >= 1 || unitType[idx] == 28)
                    attackOrMove(idx, spriteX[idx] / 100 + unitWidth[idx] / 2, spriteY[idx] / 100 + unitHeight[idx] / 2, 12, dirs[idx]);
                if (unitType[idx] == 61)
                    attackOrMove(idx, spriteX[idx] / 100 + unitWidth[idx] / 2, spriteY[idx] / 100 + unitHeight[idx] / 2, 14, dirs[idx]);
                if (unitType[idx] == 30)
                    attackOrMove(idx, spriteX[idx] / 100 + unitWidth[idx] / 2, spriteY[idx] / 100 + unitHeight[idx] / 2, 12, -1);
                if (unitType[idx] == 36) attackOrMove(idx, spriteX[idx] / 100, spriteY[idx] / 100, 12, -1);
            }
        // Floor checks run only while the player is alive, outside states 4, 5 and 7, and while
        // bonusIndex2 is below 100.
        if (entityState[0] != 5 && entityState[0] != 4 && entityState[0] != 7 && barWidths[0] > 0 && bonusIndex2 < 100) {
            int savedPathLen = pathLen;
            int leftX = spriteX[0] / 100 + 7;
            int rightX = spriteX[0] / 100 + 16;
            int footY = spriteY[0] / 100 + 21;
            int platform;
            // A foot point inside a type 64 slot's 24 px square makes that slot the player's
            // platform. If the loop runs to 96, there is none.
            for (platform = 1; platform < 96; platform++)
                if (unitType[platform] == 64 && (spriteX[platform] / 100 <= leftX && leftX <= spriteX[platform] / 100 + 23 || spriteX[platform] / 100 <= rightX && rightX <= spriteX[platform] / 100 + 23) && spriteY[platform] / 100 <= footY && footY <= spriteY[platform] / 100 + 23) {
                    pathLen = platform;
                    break;
                }
            if (platform == 96) pathLen = 0;
            if (entityState[0] != 7) {
                int leftTile = getTileCode(leftX, footY);
                int rightTile = getTileCode(rightX, footY);
                if (pathLen == 0) {
                    // When both feet are over tiles whose code ends in 1, the player is pushed
                    // down 2 px at a time. This stops once a point 4 px below the top hits such a
                    // tile, and state 58 is queued with argument 0.
                    if (leftTile % 10 == 1 && rightTile % 10 == 1) {
                        while (getTileCode(leftX, spriteY[0] / 100 + 4) % 10 != 1 && getTileCode(rightX, spriteY[0] / 100 + 4) % 10 != 1)
                            spriteY[0] += 200;
                        stateArgs[0] = 0;
                        pendingState = 58;
                        pressKey(12);
                    }
                    // Tiles whose code ends in 2 or more, except kinds 6 and 7, queue state 58
                    // with argument 1. This happens only once hintTimer has reached its cap of 20,
                    // and earlier contact resets it. So 20 frames clear of such tiles must pass
                    // first.
                    if ((leftTile % 10 >= 2 || rightTile % 10 >= 2) && leftTile / 10 != 6 && rightTile / 10 != 6 && leftTile / 10 != 7 && rightTile / 10 != 7)
                        if (hintTimer < 20) hintTimer = 0;
                        else {
                            stateArgs[0] = 1;
                            pendingState = 58;
                        }
                }
            }
        }
        for (int idx = 1; idx < 96; idx++)
            if (unitType[idx] != -1 && entityState[idx] != 6 && (unitType[idx] == 22 && altitudes[idx] == 0 || getObjStat(idx, 4) == 10 && entityState[idx] != 3)
                    && getTileCode(spriteX[idx] / 100 + 7, spriteY[idx] / 100 + 21) % 10 == 1
                    && getTileCode(spriteX[idx] / 100 + 16, spriteY[idx] / 100 + 21) % 10 == 1) {
                // A unit whose two foot points both land on tiles ending in 1 enters state 6.
                // Types 22 and 100–111 are then removed after 5 frames.
                entityState[idx] = 6;
                entityTimer[idx] = 0;
            }
        // While non-zero, animTimer counts up to 20 and clears, so a value of 1 gives 19 frames
        // without hits.
        if (animTimer >= 1 && ++animTimer >= 20) animTimer = 0;
        if (alertCounter >= 1 && ++alertCounter >= 20) alertCounter = 0;
        boolean leveledUp = false;
        // flags[4] is the level, capped at 40. Coins above the threshold are discarded when
        // coinTotal resets to 0. With a positive threshold, at most one level is gained per frame.
        while (flags[4] < 40 && coinTotal >= getObjStat(0, -1)) {
            flags[4]++;
            leveledUp = true;
            coinTotal = 0;
        }
        if (leveledUp) {
            tick |= 3;
            spawnObject(45, spriteX[0] - 1000, spriteY[0] - 1100, 0, 0);
            barWidths[0] = getObjStat(0, 0);
            pressKey(2);
        }
        // levelData keeps 10 bytes per room from eventBase. Bytes 0–1 are the grid position, 2–3
        // the size in screens, and 4–7 the exit values for up, down, left and right. Leaving
        // through an edge with a non-zero value queues state 110 if the value is 2 and animTimer
        // is 0. Otherwise it looks up the neighbouring room.
        if (stage != 5 && pendingState == -1 && entityState[0] != 7 && barWidths[0] > 0 && (levelData[eventBase + 10 * cellIndex + 4] >= 1 && dirs[0] == 0 && spriteY[0] == 0 || levelData[eventBase + 10 * cellIndex + 5] >= 1 && dirs[0] == 1 && spriteY[0] == (mapHeight * 24 - 24) * 100 || levelData[eventBase + 10 * cellIndex + 6] >= 1 && dirs[0] == 2 && spriteX[0] == 0 || levelData[eventBase + 10 * cellIndex + 7] >= 1 && dirs[0] == 3 && spriteX[0] == (mapWidth * 24 - 24) * 100)) {
            if (levelData[eventBase + 10 * cellIndex + (4 + dirs[0])] == 2 && animTimer == 0) {
                stateArgs[0] = gameState;
                pendingState = 110;
            } else {
                int[] dirAngles = {0, -1, 0, 1, -1, 0, 1, 0};
                // Screens are 240 by 216 px. In a room at grid (3, 2), a player at x 25000 is on
                // screen 1, so leaving right targets column 3 + 1 + 1 = 5.
                int roomX = levelData[eventBase + 10 * cellIndex + 0] + spriteX[0] / 100 / 240 + dirAngles[dirs[0] * 2 + 0];
                int roomY = levelData[eventBase + 10 * cellIndex + 1] + spriteY[0] / 100 / 216 + dirAngles[dirs[0] * 2 + 1];
                int found = -1;
                // entityTable has 5 ints per stageIndex: +1 is the first room, +2 the room count,
                // and +3 is read by type 59. Its 145 entries cover stageIndex 0–28. The matched
                // column and row inside the found room go to stateArgs[1] and stateArgs[2].
                for (int room = entityTable[stageIndex * 5 + 1]; room < entityTable[stageIndex * 5 + 1] + entityTable[stageIndex * 5 + 2] && found == -1; room++)
                    for (int row = 0; row < levelData[eventBase + 10 * room + 3] && found == -1; row++)
                        for (int col = 0; col < levelData[eventBase + 10 * room + 2] && found == -1; col++)
                            if (roomX == levelData[eventBase + 10 * room + 0] + col && roomY == levelData[eventBase + 10 * room + 1] + row) {
                                found = room;
                                stateArgs[0] = found;
                                stateArgs[1] = col;
                                stateArgs[2] = row;
                            }
                if (found >= 0) {
                    setMotion(0, 12);
                    comboCount = 0;
                    animTimer = 0;
                    pendingState = 60;
                }
            }
        }
        if (entityState[0] == 0 && pendingState == -1 && barWidths[0] > 0) {
            if (dirs[0] == 0) {
                int cellX = spriteX[0] / 100 + 12, cellY = spriteY[0] / 100 + 11;
                int tile = mapTiles[cellY / 24 * mapWidth + cellX / 24];
                if (mapFlags[cellY / 24 * mapWidth + cellX / 24] == -1 && ((stage == 2 || stage == 5) && (tile == 45 || tile == 52) || stage == 1 && tile == 28 || stage == 3 && tile == 27))
                    if (stage == 5 && cellIndex == 2 && cellX / 24 < 8) {
                        if (dirs[0] == 0 && (keyState & 0x1004) != 0) {
                            int coinCost = 240;
                            // With flags[1] = 50 the cost is 240 + 4 = 244. Below 20 it stays 240.
                            if (flags[1] >= 20) coinCost += (flags[1] - 10) / 10;
                            locateConfigBlock(coinCost);
                            pendingState = 150;
                        }
                    } else pendingState = 65;
            }
            if (stage != 0)
                if (stage == 1) {
                    // 19200 is the bottom limit for a 9-tile-high map, (216 - 24) * 100. 40800 and
                    // 69600 follow the same form for maps 18 tiles high and 30 tiles wide.
                    if (cellIndex == entityTable[21] + 12 && dirs[0] == 1 && spriteY[0] >= 19200 || cellIndex == entityTable[21] + 6 && dirs[0] == 1 && spriteY[0] >= 19200 || cellIndex == entityTable[21] + 7 && dirs[0] == 1 && spriteY[0] >= 19200)
                        pendingState = 65;
                    if (cellIndex == entityTable[11] + 8 && spriteY[0] <= 0 && dirs[0] == 0) {
                        locateConfigBlock(81);
                        pendingState = 150;
                    }
                    if (cellIndex == entityTable[11] + 10 && spriteY[0] <= 0 && dirs[0] == 0) {
                        locateConfigBlock(82);
                        pendingState = 150;
                    }
                    if (cellIndex == entityTable[11] + 4 && spriteY[0] <= 0 && dirs[0] == 0) {
                        locateConfigBlock(83);
                        pendingState = 150;
                    }
                    if (cellIndex == entityTable[21] + 10 && spriteY[0] >= 19200 && dirs[0] == 1) {
                        locateConfigBlock(84);
                        pendingState = 150;
                    }
                    if (cellIndex == entityTable[21] + 0 && spriteY[0] >= 19200 && dirs[0] == 1) {
                        locateConfigBlock(85);
                        pendingState = 150;
                    }
                    if (cellIndex == entityTable[21] + 8 && spriteY[0] >= 19200 && dirs[0] == 1) {
                        locateConfigBlock(86);
                        pendingState = 150;
                    }
                } else if (stage != 2) {
                    if (stage == 3) {
                        if (cellIndex == entityTable[76] + 3 && dirs[0] == 1 && spriteY[0] >= 19200)
                            pendingState = 65;
                    } else if (stage == 5) {
                        if (cellIndex == 1 && dirs[0] == 0 && spriteY[0] <= 1200 || cellIndex == 1 && dirs[0] == 1 && spriteY[0] >= 19200 || cellIndex == 2 && dirs[0] == 1 && spriteY[0] >= 19200 || cellIndex == 3 && dirs[0] == 1 && spriteY[0] >= 19200 || cellIndex == 4 && dirs[0] == 1 && spriteY[0] >= 40800)
                            pendingState = 65;
                        if (cellIndex == 0 && (spriteX[0] == 0 && dirs[0] == 2 || spriteX[0] == 69600 && dirs[0] == 3 || spriteY[0] == 0 && dirs[0] == 0 || spriteY[0] == 19200 && dirs[0] == 1))
                            pendingState = 115;
                    }
                }
        }
        // interactFlag latches the last switch tile so it triggers once. It clears when both foot
        // columns leave interactX, or the foot row leaves interactY.
        if (interactFlag >= 1 && ((spriteX[0] / 100 + 7) / 24 != interactX && (spriteX[0] / 100 + 16) / 24 != interactX || (spriteY[0] / 100 + 20) / 24 != interactY))
            interactFlag = 0;
        if (entityState[0] != 5 && entityState[0] != 7 && pathLen == 0) {
            for (int side = 0; side < 2; side++) {
                int probeX = spriteX[0] / 100 + 7 + 9 * side;
                int probeY = spriteY[0] / 100 + 20;
                int probeBelowY = probeY + 3;
                // The probes check each foot (x + 7 and x + 16) at y + 20 and 3 px lower. Only the
                // first side that triggers anything is handled.
                int tileKind = getTileCode(probeX, probeY) / 10;
                int tileKindBelow = getTileCode(probeX, probeBelowY) / 10;
                if (tileKind == 1 || tileKindBelow == 1) {
                    int cellX = probeX / 24;
                    int cellY = probeBelowY / 24;
                    if (tileKind == 1) cellY = probeY / 24;
                    // The cell is redrawn with its flag set to -1, then the flag is written back
                    // one higher than before. The type 41 left there sets it to -1 after 8 frames.
                    int savedFlag = mapFlags[cellX + cellY * mapWidth] + 1;
                    mapFlags[cellX + cellY * mapWidth] = -1;
                    drawTile(cellX, cellY);
                    mapFlags[cellX + cellY * mapWidth] = savedFlag;
                    spawnObject(41, cellX * 24 * 100, cellY * 24 * 100, 1, 0);
                    break;
                }
                if (interactFlag == 0) {
                    if (tileKind == 10 || tileKind == 12 || tileKind == 13 || tileKind == 14 || tileKind == 15 || tileKind == 16 || tileKind == 17) {
                        // In this room of stageIndex 8, switches stay inactive while the cell at
                        // (4, 35) has flag 21.
                        if (stageIndex == 8 && cellIndex == entityTable[stageIndex * 5 + 1] + 1 && mapFlags[4 + 35 * mapWidth] == 21)
                            break;
                        toggleTile(tileKind, probeX / 24, probeY / 24);
                        interactFlag = 1;
                        interactX = probeX / 24;
                        interactY = probeY / 24;
                        break;
                    }
                    if (entityState[0] == 0 && (tileKind == 27 || tileKind == 28)) {
                        pendingState = 55 + (tileKind - 27);
                        stateArgs[0] = probeX / 24 * 24 * 100;
                        stateArgs[1] = probeY / 24 * 24 * 100;
                        break;
                    }
                }
            }
            int cellX = spriteX[0] / 100 + 12, cellY = spriteY[0] / 100 + 16;
            // Tile kind 25, or tile 29 in stage 4, snaps the player to the cell and enters state
            // 8. The first 48×24 px of screenGraphics2 are redrawn before the switch.
            if (interactFlag == 0 && (getTileCode(cellX, cellY) / 10 == 25 || stage == 4 && mapTiles[cellY / 24 * mapWidth + cellX / 24] == 29) && animTimer == 0) {
                spriteX[0] = cellX / 24 * 24 * 100;
                spriteY[0] = cellY / 24 * 24 * 100;
                entityState[0] = 8;
                animTimer = 0;
                screenGraphics2.setColor(0);
                screenGraphics2.fillRect(0, 0, 48, 24);
                drawImageRegion(screenGraphics2, images[0], 48, 0, 24, 24, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(screenGraphics2, images[3], 120, 48, 24, 24, 0, 24, 0, Graphics.TOP | Graphics.LEFT);
                pressKey(14);
                pendingState = 52;
            }
        }
        // Here itemCounts[0..3] count cells with flags 13, 15, 17 and 19, so flag 17 goes to (17 -
        // 13) / 2 = 2. The menu code below refills the same array, so these counts hold only until
        // then.
        itemCounts[0] = 0;
        itemCounts[1] = 0;
        itemCounts[2] = 0;
        itemCounts[3] = 0;
        for (int cell = 0; cell < mapWidth * mapHeight; cell++) switch (mapFlags[cell]) {
            case 13:
            case 15:
            case 17:
            case 19:
                itemCounts[(mapFlags[cell] - 13) / 2]++;
                break;
            default:
                break;
        }
        switch (stage) {
            case 2:
                if (stageIndex == 7 && cellIndex == entityTable[36] + 6 && mapFlags[30 + 2 * mapWidth] == 20 && itemCounts[3] == 6)
                    pendingState = 72;
                if (stageIndex == 8 && cellIndex == entityTable[41] + 1 && mapFlags[4 + 35 * mapWidth] == 20 && itemCounts[0] == 5) {
                    locateConfigBlock(110);
                    pendingState = 150;
                }
                break;
            case 3:
                if (stageIndex == 12 && cellIndex == entityTable[61] + 7 && mapFlags[4 + 12 * mapWidth] == 20 && itemCounts[2] == 2)
                    pendingState = 72;
                if (stageIndex == 12 && cellIndex == entityTable[61] + 11 && mapFlags[9 + 5 * mapWidth] == 20 && itemCounts[3] == 2)
                    pendingState = 72;
                if (stageIndex == 14) {
                    if (cellIndex == entityTable[71] + 2 && mapFlags[7 + 1 * mapWidth] == 20 && itemCounts[3] == 15)
                        pendingState = 72;
                    if (cellIndex == entityTable[71] + 4) {
                        // the 8x3 tile pattern must match the solution table
                        int matches = 0;
                        // The check compares 8 columns by 3 rows starting at cell (1, 4). Cell 10
                        // checks column 3, row 5.
                        for (int cell = 0; cell < 24; cell++)
                            if (mapFlags[1 + cell % 8 + (4 + cell / 8) * mapWidth] == GameTables.puzzleTiles[cell])
                                matches++;
                        if (matches == 24) drawTileEffect(2, 1);
                    }
                }
                break;
            default:
                break;
        }
        if (checkClear() == 1 && bonusTimer >= 1 && ++bonusTimer > 7) pendingState = 69;
        if (entityState[0] == 0 && barWidths[0] <= 0) pendingState = 140;
        else if (pendingState == -1 && keyAction == 17 && barWidths[0] > 0) {
            pressKey(4);
            pendingState = 100;
            if (stage == 5 && inputMode == 2 && inputSubMode == 7) inputSubMode = 0;
            int count = 0;
            // This lists the indexes 13–22 whose flag is 1, then pads with 0 up to 11 entries.
            for (int i = 13; i < 23; i++) if (flags[i] == 1) {
                itemCounts[count] = i;
                count++;
            }
            for (; count < 11; count++) itemCounts[count] = 0;
            eventIndex = 0;
            buyRow = 0;
            buyChoice = 0;
        }
        // pendingState is the only way gameState changes here, and -1 means nothing is queued.
        // Most checks above write it without testing for -1 first, so the last writer in the frame
        // wins. The death check just above overrides every earlier one.
        if (pendingState >= 0) {
            clearKeys();
            animFrame = 0;
            menuSelection = 0;
            gameState = pendingState;
            if (gameState == 150) effectTypes[0] = 0;
            pendingState = -1;
        }
    }

}
