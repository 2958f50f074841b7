package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Members used here but declared in other parts of this class:
//   public int nextRandom(int limit)
//   public int absoluteValue(int value)
//   public int distanceSquared(int first, int second)
//   public void pressKey(int code)
//   public int getObjStat(int index, int stat)
//   public void setObjVelocity(int index, int speed)
//   public int spawnObject(int type, int x, int y, int angle, int mode)
//   public void deactivateSprite(int index)
//   public void pulse(int count)
//   public int getTileCode(int x, int y)
//   public int interactTile(int x, int y)
//   public int getSpawnAt(int x, int y)
//   public int getNpcStatus(int index, int x, int y, int range, int direction)

public class SplashScreen2 extends GameBase implements GameInterface {
    public static Font font = Font.getFont(0, 0, 8);
    public static String message;
    private boolean dirty;
    public static byte[] rawData = new byte[1569];
    // Lookup table; the slope table used by getd starts at offset 360
    public static byte[] trigTable = new byte[640];
    // Sine table by degree, scaled to 127
    public static byte[] sinTable = new byte[360];
    public static int currentLevel;
    public static int levelNumber;
    public static byte[] mapFlags = new byte[2000];
    public static int counterValue;
    public String hint = null;
    public String backLabel = "\u8fd4\u56de";
    public static Graphics screenGraphics;
    public static char[] displayText = new char[2645];
    // Three bytes per text entry: offset / 100, offset % 100, length
    public static byte[] IDENTIFIER = new byte[1086];
    public static int currentArea;
    public static int levelWidth;
    public static int levelHeight;
    /**
     * Scratch state shared by updateTank, updateBomber and updateBoss. Each gives indices 0, 1, 2,
     * 5 and 6 its own meaning, so it is only valid for the boss currently running.
     */
    public static int[] bossState = new int[64];
    public static int frameCount = 0;
    public static int launchCount;
    public static int[] entityType = new int[96];
    /**
     * Positions are in hundredths of a pixel: px / 100 is the pixel, and a 24-pixel tile spans
     * 2400 units. Slot 0 is the player.
     */
    public static int[] px = new int[96];
    public static int[] py = new int[96];
    public static int[] altitudes = new int[96];
    public static int[] objWidth = new int[96];
    public static int[] objHeight = new int[96];
    public static int[] facing = new int[96];
    public static int[] frame = new int[96];
    public static int[] levels = new int[96];
    public static int[] moveX = new int[96];
    public static int[] moveY = new int[96];
    public static int[] moveZ = new int[96];
    public static int[] health = new int[96];
    public static int[] stateTimer = new int[96];
    public static int[] motionMode = new int[96];
    public static int[] ownerIndex = new int[96];
    public static int[] heading = new int[96];
    public static int effectState;
    public static int effectParam1;
    public static int effectParam2;

    public void spawnAtTile(int tileX, int tileY) {
        if (GameStatus.isBusy()) {
            return;
        }
        int found = 0;
        // Slot 0 is skipped. Only one type 8 object may exist at a time.
        for (int index = 1; index < 96; index++) {
            if (entityType[index] == 8) {
                found = 1;
            }
        }
        // mapFlags holds one byte per level and area at 50 + 100 * level + area. For example,
        // level 2, area 3 uses 253. Bit 0x10 blocks this spawn.
        if (found == 0 && (mapFlags[50 + 100 * currentLevel + currentArea] & 0x10) != 16) {
            pressKey(3);
            spawnObject(40, 24 * tileX * 100, 24 * tileY * 100, 0, 0);
            spawnObject(8, 24 * tileX * 100, 24 * tileY * 100, 0, 0);
        }
    }

    // Angle in degrees from (fromX, fromY) towards (toX, toY), with y pointing down
    public int getd(int fromX, int fromY, int toX, int toY) {
        int angle;
        if (fromX == toX) {
            angle = 90;
            if (fromY < toY) {
                angle = 270;
            }
        } else if (fromY == toY) {
            angle = 180;
            if (fromX <= toX) {
                angle = 0;
            }
        } else {
            // The slope is scaled by 127, and the angle is the count of table entries, each stored
            // as hi * 100 + lo, that do not exceed it. The count only tracks the angle if those
            // entries rise with step. A negative slope instead counts down from step 89, starting
            // at 90.
            int slope = (fromY - toY) * 127 / (toX - fromX);
            if (slope >= 0) {
                angle = 0;
                try {
                    for (int step = 0; step < 90 && trigTable[360 + step * 2 + 0] * 100 + trigTable[360 + step * 2 + 1] <= slope; step++) {
                        angle++;
                    }
                } catch (Exception e) {}
            } else {
                angle = 90;
                try {
                    for (int step = 89; step >= 0 && -(trigTable[360 + step * 2 + 0] * 100 + trigTable[360 + step * 2 + 1]) <= slope; step--) {
                        angle++;
                    }
                } catch (Exception e) {}
            }
            if (fromY < toY) {
                angle += 180;
            }
        }
        // Integer division can truncate a shallow slope to 0 and land on an axis angle in the
        // wrong half-plane. For example, from (0,0) to (-200,-1) the slope is 127 / -200 = 0 and
        // the walk gives 0, so this flips it to 180.
        if (angle == 0 && toX < fromX) {
            angle = 180;
        } else if (angle == 180 && fromX < toX) {
            angle = 0;
        } else if (angle == 90 && fromY < toY) {
            angle = 270;
        } else if (angle == 270 && toY < fromY) {
            angle = 90;
        }
        return angle;
    }

    public int eyBlt(int x, int y, int angle, int headingValue) {
        pressKey(13);
        int id = spawnObject(23, x, y, angle, 0);
        // A result of 0 or less means nothing was spawned. The fields must not be written then.
        if (id > 0) {
            motionMode[id] = 2;
            ownerIndex[id] = 0;
            heading[id] = headingValue;
            if (headingValue == 0) {
                launchCount++;
            }
            // The shot is removed at once if the three checks at its spawn point sum above zero.
            if (interactTile(x / 100, y / 100) + getSpawnAt(x / 100, y / 100) + getNpcStatus(id, x / 100, y / 100, 12, facing[id]) > 0) {
                deactivateSprite(id);
            }
        }
        return id;
    }

    // A direction of -1 aims at the player
    public void fireWeapon(int kind, int no, int direction) {
        // Aims from the shooter's centre to a point 12 pixels into the player.
        if (direction == -1) {
            direction = getd(px[no] / 100 + objWidth[no] / 2, py[no] / 100 + objHeight[no] / 2, px[0] / 100 + 12, py[0] / 100 + 12);
        }
        int count = 1;
        int offset = 12;
        switch (kind) {
            case 18:
                pressKey(17);
                if (entityType[no] == 114) {
                    count = 3;
                }
                break;
            case 25:
                offset = 6;
                pressKey(17);
                if (entityType[no] == 111 && levels[no] == 2) {
                    count = 3;
                }
                break;
            case 27:
                pressKey(13);
                break;
            default:
                break;
        }
        for (int i = 0; i < count; i++) {
            int odir = direction;
            if (count == 3) {
                if (i == 1) {
                    odir = direction - 30;
                }
                if (i == 2) {
                    odir = direction + 30;
                }
            }
            // Adding 360 keeps the spread shots in range. For example, direction 10 minus 30 gives
            // 340.
            int oid = spawnObject(kind, px[no] + (objWidth[no] / 2 - offset) * 100, py[no] + (objHeight[no] / 2 - offset) * 100, (odir + 360) % 360, 0);
            if (oid > 0) {
                if (kind == 25 && entityType[no] == 38) {
                    moveX[oid] /= 2;
                    moveY[oid] /= 2;
                }
                if (kind == 27 && levels[no] >= 2) {
                    moveX[oid] = moveX[oid] * 125 / 100;
                    moveY[oid] = moveY[oid] * 125 / 100;
                }
                // Tested on the spawned type rather than kind. This object is lofted in an arc:
                // lifted 8 pixels, at altitude 1600 and rising 800.
                if (entityType[oid] == 22) {
                    py[oid] -= 800;
                    int omr = 4 + nextRandom(3);
                    if (entityType[no] == 109) {
                        omr -= 2;
                    }
                    // Dividing by 100 before multiplying back truncates the speed to whole pixels.
                    // For example, with omr 5 and a table value of 127: 635 / 100 = 6, giving 600.
                    // sinTable at odir + 90 gives the cosine component.
                    moveX[oid] = omr * sinTable[(odir + 90) % 360] / 100 * 100;
                    moveY[oid] = -(omr * sinTable[odir] / 100) * 100;
                    motionMode[oid] = 0;
                    ownerIndex[oid] = 1;
                    heading[oid] = 0;
                    altitudes[oid] = 1600;
                    moveZ[oid] = 800;
                } else {
                    motionMode[oid] = 2;
                    ownerIndex[oid] = no;
                    heading[oid] = (odir + 360) % 360;
                    stateTimer[oid] = getObjStat(no, 1);
                }
            }
        }
    }

    public void updateTank(int i) {
        getObjStat(i, 7);
        int maxHp = getObjStat(i, 0);
        int j = 0;
        // Phase j is 0 above two thirds of max HP, 1 down to one third, and 2 below that. For
        // example, with maxHp 90, health 60 gives 1 and 30 gives 2.
        if (health[i] <= 2 * maxHp / 3) {
            j = 1;
        }
        if (health[i] <= maxHp / 3) {
            j = 2;
        }
        int speed = 4 + j / 2;
        // stateTimer selects the mode: below 200 the tank roams, 200 to 399 is the line attack,
        // and 400 to 599 is the aimed shot.
        if (stateTimer[i] < 200) {
            if (stateTimer[i] == 0) {
                int oldFacing = facing[i];
                while (facing[i] == oldFacing) {
                    facing[i] = nextRandom(4);
                }
                // Roam length shrinks by 10 frames per phase, plus 0 to 20 frames at random.
                bossState[0] = 40 - j * 10 + nextRandom(21);
            }
            if (moveX[i] == 0 && moveY[i] == 0 || stateTimer[i] == bossState[0] / 2) {
                int oldFacing = facing[i];
                while (facing[i] == oldFacing) {
                    facing[i] = nextRandom(4);
                }
            }
            for (int l = 0; l < 96; l++) {
                // Removes type 55 objects that lie under the point 16 by 20 pixels into the tank.
                if (entityType[l] == 55 && px[l] <= px[i] + 1600 && px[i] + 1600 <= px[l] + 2300
                        && py[l] <= py[i] + 2000 && py[i] + 2000 <= py[l] + 2300) {
                    entityType[l] = -1;
                }
            }
            int aligned = 0;
            int distX = absoluteValue(px[i] + 16 - (px[0] + 12));
            int distY = absoluteValue(py[i] + 16 - (py[0] + 12));
            // 7 in 12 frames, a tank within 10 pixels of the player's row or column turns to face
            // the player.
            if (nextRandom(12) < 7) {
                if (distX <= 1000) {
                    facing[i] = 0;
                    if (py[i] + 4 < py[0]) {
                        facing[i] = 1;
                    }
                    aligned = 1;
                } else if (distY <= 1000) {
                    facing[i] = 2;
                    if (px[i] + 4 < px[0]) {
                        facing[i] = 3;
                    }
                    aligned = 1;
                }
            }
            setObjVelocity(i, speed);
            frame[i] = (frame[i] + 1) % 4;
            stateTimer[i]++;
            if (stateTimer[i] >= bossState[0]) {
                if (frameCount % 2 == 0 && aligned == 1) {
                    stateTimer[i] = 200;
                } else if (nextRandom(2) == 0 && j >= 1 && distanceSquared(0, i) > 9216) {
                    // Frame parity here later picks kind 18 or kind 22 for the aimed shot.
                    bossState[1] = frameCount % 2;
                    stateTimer[i] = 400;
                }
                if (stateTimer[i] >= 200) {
                    moveX[i] = 0;
                    moveY[i] = 0;
                    frame[i] = 4;
                }
            }
        } else if (stateTimer[i] < 400) {
            // Higher phases strike 2 frames earlier per phase, and the whole sequence ends at 211
            // - 2j.
            if (stateTimer[i] == 208 - j * 2) {
                frame[i] = 5;
                // Tile of the tank's centre. For example, px 4800 gives (48 + 16) / 24 = 2.
                int tileX = (px[i] / 100 + 16) / 24;
                int tileY = (py[i] / 100 + 16) / 24;
                int stepX;
                int stepY;
                switch (facing[i]) {
                    case 1:
                        stepX = 0;
                        stepY = 1;
                        break;
                    case 2:
                        stepX = -1;
                        stepY = 0;
                        break;
                    case 3:
                        stepX = 1;
                        stepY = 0;
                        break;
                    default:
                        stepX = 0;
                        stepY = -1;
                        break;
                }
                // Lay a line of objects from the tank's tile to the edge of the field
                for (; 1 <= tileX && tileX <= 8 && 1 <= tileY && tileY <= 7; tileX += stepX, tileY += stepY) {
                    // Existing type 55 objects on the tile are removed first, so the line never
                    // stacks duplicates.
                    for (int k = 0; k < 96; k++) {
                        if (entityType[k] == 55 && px[k] == tileX * 24 * 100 && py[k] == tileY * 24 * 100) {
                            entityType[k] = -1;
                        }
                    }
                    spawnObject(55, tileX * 2400, tileY * 2400, 0, 0);
                    spawnObject(39, tileX * 2400, tileY * 2400, 0, 0);
                }
                effectState = 2;
            } else if (stateTimer[i] == 209 - j * 2) {
                pressKey(20);
                pulse(2 + nextRandom(2));
            }
            stateTimer[i]++;
            if (stateTimer[i] > 211 - j * 2) {
                effectState = 0;
                effectParam1 = 0;
                effectParam2 = 0;
                frame[i] = 0;
                stateTimer[i] = 0;
            }
        } else if (stateTimer[i] < 600) {
            if (stateTimer[i] == 408 - j * 2) {
                frame[i] = 5;
                if (bossState[1] == 0) {
                    fireWeapon(18, i, -1);
                } else {
                    fireWeapon(22, i, -1);
                }
            }
            stateTimer[i]++;
            if (stateTimer[i] > 411 - j * 2) {
                frame[i] = 0;
                stateTimer[i] = 0;
            }
        }
    }

    public void updateBomber(int i) {
        getObjStat(i, 7);
        int maxHp = getObjStat(i, 0);
        int j = 0;
        if (health[i] <= maxHp * 2 / 3) {
            j = 1;
        }
        if (health[i] <= maxHp / 3) {
            j = 2;
        }
        int speed = 5 + j;
        if (py[0] < 9600) {
            speed = 12;
        }
        // The bomber is pinned to y = 24 pixels, the top row.
        py[i] = 2400;
        // stateTimer stays at 1 for the whole roam. 10 is set only when braking ends.
        if (0 <= stateTimer[i] && stateTimer[i] < 10) {
            if (stateTimer[i] == 0) {
                bossState[0] = 0;
                bossState[1] = 0;
                bossState[2] = 20;
                facing[i] = 2 + nextRandom(2);
                stateTimer[i] = 1;
            }
            if (++bossState[0] >= 2 + nextRandom(2)) {
                frame[i] = (frame[i] + 1) % 4;
                bossState[0] = 0;
            }
            if (bossState[1] == 0) {
                if (bossState[2] > 0) {
                    bossState[2]--;
                    // While bossState[2] counts down from 20, the bomber turns at random at 19,
                    // 14, 9 and 4.
                    if (bossState[2] % 5 == 4) {
                        facing[i] = 2 + nextRandom(2);
                    }
                } else {
                    facing[i] = 2;
                    if (px[i] + objWidth[i] / 2 < px[0] + 12) {
                        facing[i] = 3;
                    }
                    // Braking starts when the player's x lies within the 24 pixels from px[i].
                    if (absoluteValue(px[i] + 1200 - px[0]) < 1200) {
                        bossState[1]++;
                    }
                }
                setObjVelocity(i, speed);
            } else {
                // The velocity is halved for 6 frames, then the bomber stops and the drop begins.
                moveX[i] /= 2;
                moveY[i] /= 2;
                bossState[1]++;
                if (bossState[1] > 6) {
                    stateTimer[i] = 10;
                    bossState[2] = 0;
                    frame[i] = 2;
                    moveX[i] = 0;
                    moveY[i] = 0;
                }
            }
        } else if (10 <= stateTimer[i] && stateTimer[i] < 20) {
            if (stateTimer[i] == 10) {
                bossState[0] = 0;
                bossState[1] = 0;
                bossState[2] = 0;
                bossState[5] = px[i] + 800;
                bossState[6] = 7200;
                bossState[10] = 0;
                bossState[11] = 2400;
                // The timer moves to 11 so this setup runs once.
                stateTimer[i]++;
            }
            // Drops up to 5 objects straight down one tile at a time from y = 72 pixels. Tile code
            // 3 stops the column early.
            if (bossState[1] < 5) {
                bossState[1]++;
                if (getTileCode(bossState[5] / 100 + 12, bossState[6] / 100 + 12) % 10 == 3) {
                    bossState[1] = 5;
                } else {
                    int p = spawnObject(30, bossState[5], bossState[6], 0, 0);
                    if (p > 0) {
                        ownerIndex[p] = 3;
                        if (bossState[6] == 7200) {
                            bossState[2] = p;
                            pressKey(11);
                            pulse(4);
                        }
                        bossState[5] += bossState[10];
                        bossState[6] += bossState[11];
                    }
                }
            } else if (bossState[1] == 5) {
                // The cursor was advanced past the last placed object, or it points at the
                // blocking tile, so step back one tile before spreading sideways.
                bossState[5] -= bossState[10];
                bossState[6] -= bossState[11];
                int spawned = 0;
                for (int side = 0; side < 4; side++) {
                    int offX;
                    int offY;
                    switch (side) {
                        case 1:
                            offX = 0;
                            offY = 2400;
                            break;
                        case 2:
                            offX = -2400;
                            offY = 0;
                            break;
                        case 3:
                            offX = 2400;
                            offY = 0;
                            break;
                        default:
                            offX = 0;
                            offY = -2400;
                            break;
                    }
                    if (getTileCode(bossState[5] / 100 + offX + 12, bossState[6] / 100 + offY + 12) % 10 < 3) {
                        int p = spawnObject(30, bossState[5] + offX, bossState[6] + offY, 0, 0);
                        if (p > 0) {
                            // Side objects get stateTimer 1 + j.
                            stateTimer[p] = 1 + j;
                            spawned++;
                        }
                    }
                }
                if (spawned > 0) {
                    pressKey(11);
                    pulse(6);
                }
                bossState[1] = 6;
            } else {
                bossState[1]++;
            }
            // bossState[1] counts from 6 to 20 as a pause before roaming again.
            if (bossState[1] >= 20) {
                stateTimer[i] = 0;
            }
        }
    }

    public void updateBoss(int i) {
        int j = 0;
        int maxHp = getObjStat(i, 0);
        if (health[i] <= 2 * maxHp / 3) {
            j = 1;
        }
        if (health[i] <= maxHp / 3) {
            j = 2;
        }
        // Level 27 runs a patrol-and-bounce pattern. Every other level runs a flying pattern.
        if (levelNumber == 27) {
            int speed = 4 + 2 * j;
            if (bossState[0] == 0) {
                if (bossState[1] == 0) {
                    bossState[2] = 0;
                    facing[i] = 2 + nextRandom(2);
                }
                setObjVelocity(i, speed);
                if (px[i] <= 2400) {
                    facing[i] = 3;
                    setObjVelocity(i, speed);
                }
                // The patrol stays between 24 and 180 pixels in x while climbing back to y = 24
                // pixels.
                if (px[i] >= 18000) {
                    facing[i] = 2;
                    setObjVelocity(i, speed);
                }
                moveY[i] = 0;
                if (py[i] > 2400) {
                    moveY[i] = -speed * 100;
                }
                // With j 0 the period is 7: frames 0 to 4 animate, frame 5 drops, and frame 6
                // shows frame 5. After 8 drops the boss switches to bouncing.
                int period = 7 - j;
                if (bossState[1] % period < period - 2) {
                    if (frame[i] > 3) {
                        frame[i] = 0;
                    } else {
                        frame[i] = (frame[i] + 1) % 4;
                    }
                } else if (bossState[1] % period == period - 2) {
                    frame[i] = 4;
                    spawnObject(60, px[i] + 400, py[i] + 1600, 1, 0);
                    spawnObject(39, px[i] + 400, py[i] + 1600, 0, 0);
                    pressKey(11);
                    bossState[2]++;
                } else {
                    frame[i] = 5;
                }
                bossState[1]++;
                if (bossState[2] >= 8) {
                    frame[i] = 0;
                    bossState[0] = 1;
                    bossState[1] = 0;
                    bossState[2] = 0;
                }
            } else if (bossState[0] == 1) {
                if (bossState[1] == 0) {
                    facing[i] = 1;
                    // A random sign times the speed gives one of the two diagonals going down.
                    bossState[5] = (1 - 2 * nextRandom(2)) * (4 + 2 * j) * 100;
                    bossState[6] = (4 + 2 * j) * 100;
                    moveX[i] = bossState[5];
                    moveY[i] = bossState[6];
                }
                // Bounce off walls: a zeroed velocity is reversed
                if (moveX[i] == 0) {
                    bossState[5] *= -1;
                    moveX[i] = bossState[5];
                }
                if (moveY[i] == 0) {
                    bossState[6] *= -1;
                    moveY[i] = bossState[6];
                }
                int period = 10 - j;
                if (bossState[1] % period == period - 1) {
                    fireWeapon(18, i, 90);
                    fireWeapon(18, i, 270);
                    fireWeapon(18, i, 180);
                    fireWeapon(18, i, 0);
                }
                bossState[1]++;
                frame[i] = (frame[i] + 1) % 4;
                // Bouncing ends once the boss is moving up and back at y = 24 pixels or above.
                if (moveY[i] < 0 && py[i] <= 2400) {
                    bossState[0] = 0;
                    bossState[1] = 0;
                    bossState[2] = 0;
                }
            }
        } else {
            int speed = 5 + j;
            if (bossState[0] == 0) {
                if (bossState[1] == 0) {
                    moveX[i] = 0;
                    moveY[i] = 0;
                    moveZ[i] = 100;
                    frame[i] = 0;
                }
                bossState[1]++;
                // The boss rises 100 per frame until altitude 400, then weaves.
                if (altitudes[i] >= 400) {
                    altitudes[i] = 400;
                    moveZ[i] = 0;
                    bossState[0] = 1;
                    bossState[1] = 0;
                    // The wave phase starts on a multiple of 6 degrees, so stepping by 6 always
                    // lands on a table index.
                    bossState[2] = nextRandom(60) * 6;
                    facing[i] = nextRandom(4);
                }
            } else if (bossState[0] == 1) {
                bossState[2] = (bossState[2] + 6) % 360;
                switch (facing[i]) {
                    case 0:
                        moveX[i] = speed * sinTable[bossState[2]];
                        moveY[i] = -speed * 127;
                        break;
                    case 1:
                        moveX[i] = speed * sinTable[bossState[2]];
                        moveY[i] = speed * 127;
                        break;
                    case 2:
                        moveX[i] = -speed * 127;
                        moveY[i] = speed * sinTable[bossState[2]];
                        break;
                    case 3:
                        moveX[i] = speed * 127;
                        moveY[i] = speed * sinTable[bossState[2]];
                        break;
                    default:
                        break;
                }
                // Turn around at the edges of the map
                if (facing[i] == 0 && py[i] <= 1200 || facing[i] == 1 && py[i] >= (levelHeight * 24 - objHeight[i]) * 100
                        || facing[i] == 2 && px[i] <= 1200 || facing[i] == 3 && px[i] >= (levelWidth * 24 - objWidth[i]) * 100) {
                    // Swaps 0 and 1, and 2 and 3. For example, 2 gives 1 - 0 + 2 = 3, and 3 gives
                    // 1 - 1 + 2 = 2.
                    facing[i] = 1 - facing[i] % 2 + facing[i] / 2 * 2;
                }
                // x and y pairs sampling a 3 by 3 grid at 8, 16 and 24 pixels inside the boss.
                int[] cellOffsets = {8, 8, 16, 8, 24, 8, 8, 16, 16, 16, 24, 16, 8, 24, 16, 24, 24, 24};
                // Attacks every 16th frame. Minions are tried only when all 9 cells avoid code 3,
                // in the first 20 of every 40 frames, and while fewer than 6 of types 104 and 11
                // exist.
                if (bossState[1] % 16 == 15) {
                    int ringShot = 0;
                    if (j == 0) {
                        ringShot = 1;
                    } else {
                        int openCells = 0;
                        for (int cell = 0; cell < 9; cell++) {
                            if (getTileCode(px[i] / 100 + cellOffsets[cell * 2 + 0], py[i] / 100 + cellOffsets[cell * 2 + 1]) % 10 != 3) {
                                openCells++;
                            }
                        }
                        if (openCells == 9 && frameCount % 40 < 20) {
                            int minions = 0;
                            for (int k = 1; k < 96; k++) {
                                if (entityType[k] == 104 || entityType[k] == 11) {
                                    minions++;
                                }
                            }
                            if (minions < 6 && nextRandom(100) >= 50) {
                                spawnObject(104, px[i] + 4, py[i] + 4, frameCount % 4, 1 + nextRandom(3));
                                pressKey(13);
                            } else {
                                fireWeapon(22, i, -1);
                            }
                        } else {
                            ringShot = 1;
                        }
                    }
                    if (ringShot == 1) {
                        // Phase 0 fires a cardinal cross, phase 1 only diagonals, and phase 2 all
                        // 8 directions.
                        if (j % 2 == 0) {
                            fireWeapon(18, i, 0);
                            fireWeapon(18, i, 90);
                            fireWeapon(18, i, 180);
                            fireWeapon(18, i, 270);
                        }
                        if (j >= 1) {
                            fireWeapon(18, i, 45);
                            fireWeapon(18, i, 135);
                            fireWeapon(18, i, 225);
                            fireWeapon(18, i, 315);
                        }
                    }
                }
                frame[i] = (frame[i] + 1) % 4;
                bossState[1]++;
                // After 80 frames the boss lands only if all 9 cells have code 0. Otherwise it
                // weaves another 80.
                if (bossState[1] >= 80) {
                    int emptyCells = 0;
                    for (int cell = 0; cell < 9; cell++) {
                        if (getTileCode(px[i] / 100 + cellOffsets[cell * 2 + 0], py[i] / 100 + cellOffsets[cell * 2 + 1]) % 10 == 0) {
                            emptyCells++;
                        }
                    }
                    if (emptyCells == 9) {
                        bossState[0] = 5;
                        frame[i] = 0;
                    }
                    bossState[1] = 0;
                }
            } else if (bossState[0] == 5) {
                if (bossState[1] == 0) {
                    moveX[i] = 0;
                    moveY[i] = 0;
                    moveZ[i] = -100;
                }
                if (altitudes[i] <= 0) {
                    altitudes[i] = 0;
                    moveZ[i] = 0;
                }
                bossState[1]++;
                // Descent lasts 16 frames, with altitude clamped at 0.
                if (bossState[1] > 15) {
                    bossState[0] = 6;
                    bossState[1] = 0;
                }
            } else if (bossState[0] == 6) {
                if (bossState[1] == 0) {
                    // The base angle is a multiple of 30.
                    bossState[2] = nextRandom(12) * 30;
                }
                int[] frames = {4, 4, 5, 5, 0, 0};
                frame[i] = frames[bossState[1] % 6];
                // A cross fires on frames 1, 7 and so on up to 55, 10 volleys in all. Each rotates
                // 12 degrees, before the boss rises again.
                if (bossState[1] % 6 == 1) {
                    fireWeapon(18, i, bossState[2]);
                    fireWeapon(18, i, (bossState[2] + 90) % 360);
                    fireWeapon(18, i, (bossState[2] + 180) % 360);
                    fireWeapon(18, i, (bossState[2] + 270) % 360);
                    bossState[2] = (bossState[2] + 12) % 360;
                }
                bossState[1]++;
                if (bossState[1] > 60) {
                    bossState[0] = 0;
                    bossState[1] = 0;
                    bossState[2] = 0;
                }
            }
        }
    }

    public int drawChar(int index, int x, int y, int anchor) {
        // A length byte of -1 marks an empty entry. Nothing is drawn and -1 is returned. index
        // must stay below 362, which is 1086 / 3.
        if (IDENTIFIER[index * 3 + 2] == -1) {
            return -1;
        }
        // The start offset is byte0 * 100 + byte1. For example, bytes 12, 34, 5 draw chars 1234 to
        // 1238. The return value is the character count, not a pixel width.
        screenGraphics.drawChars(displayText, IDENTIFIER[index * 3 + 0] * 100 + IDENTIFIER[index * 3 + 1], IDENTIFIER[index * 3 + 2], x, y, anchor);
        return IDENTIFIER[index * 3 + 2];
    }
}
