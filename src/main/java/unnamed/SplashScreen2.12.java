package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class SplashScreen2 extends BaseCanvas implements GameConstants {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    /**
     * This is the width of one CJK glyph in the small system font.
     */
    public static int cjkCharWidth = font.charWidth('\u5b57');
    public static String msg;
    public static String baseUrl = "";
    private boolean m_fOk;
    private boolean m_fEnd;
    public static int connTimeOutMs;
    public static byte[] datab_1 = new byte[1569];
    /**
     * This holds the cell records starting at eventBase, 10 bytes each, and the door table at
     * offset 3184.
     */
    public static byte[] datab_2 = new byte[3338];
    public static byte[] datab_3 = new byte[588];
    public static byte[] datab_4 = new byte[640];
    public static byte[] datab_6 = new byte[876];
    public static byte[] datab_11 = new byte[360];
    public static int stage;
    public static int cameraOffsetX;
    public static int stageIndex;
    /**
     * These are 29 stage entries of 5 ints each. Field 0 is passed to enterWorld, field 1 is the
     * first cell index and field 2 the cell count.
     */
    public static int[] entityTable = new int[145];
    /**
     * The whole array is saved as record 2. flags[1] is the progress value that gates story
     * scripts. flags[50 + 100 * stage + cell] holds per-cell bits, and that index must stay below
     * 2000.
     */
    public static byte[] flags = new byte[2000];
    /**
     * This is saved as record 1, 30 bytes, separately from flags, so it outlives a new game.
     * config[1] is the volume step 0 to 10 and config[5] the difficulty index.
     */
    public static byte[] config = {1, 10, 10, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0};
    public static int tick;
    public String KEY_RETURN = null;
    public String KEY_SELECT = "\u9009\u5355";
    public String KEY_RETURN2 = "\u8FD4\u56DE";
    public String KEY_NONE = null;
    public String convertLabel = "\u8f6c\u6362";
    public String mapLabel = "\u5730\u56fe";
    public String moreLabel = "\u66f4\u591a\u4e50\u8da3";
    /**
     * This is the scroll along whichever axis scrollAxis picks: x when 0, y when 1. It is kept
     * between 0 and the start of the cell's last screen.
     */
    public static int cameraX;
    public static int scrollAxis;
    public static int regionIndex;
    public static int cellIndex;
    public static int mapX;
    public static int mapY;
    public static int miscState;
    public static int miscValue;
    public static int rawKey = 0;
    public static int keyAction = 0;
    public static int gameState = 0;
    public static int pendingState = -1;
    /**
     * These are arguments for the next state. Several states also keep the state to return to in
     * stateArgs[0].
     */
    public static int[] stateArgs = {0, 0, 0, 0, 0};
    public static int musicState;
    public static int animFrame = 0;
    public static int menuSelection = 0;
    public static int dataOffset = 0;
    public static int globalTimer = 0;
    public static int[] itemCounts = new int[16];
    public static int[] animData = new int[64];
    public static int inputMode = 0;
    public static int listIndex = 0;
    public static int loopCount = 0;
    public static int canSave = 0;
    public static int scrollPos = 0;
    public static int animTick = 0;
    public static int eventBase;
    public static int flashTimer;
    public static int vcr;
    public static int bonusTimer;
    public static int chainCount;
    /**
     * These are parallel per-object arrays of 96 slots. Slot 0 is the player, and unitType -1
     * marks a free slot. Positions are in 1/100 pixel, so a 24-pixel tile is 2400 and a screen is
     * 24000 by 21600.
     */
    public static int[] unitType = new int[96];
    public static int[] spriteX = new int[96];
    public static int[] spriteY = new int[96];
    public static int[] unitWidth = new int[96];
    public static int[] unitHeight = new int[96];
    public static int[] dirs = new int[96];
    public static int[] entityAnimFrame = new int[96];
    public static int[] velocityX = new int[96];
    public static int[] velocityY = new int[96];
    public static int[] entityState = new int[96];
    public static int[] barWidths = new int[96];
    public static int[] entityTimer = new int[96];
    public static int[] entityCounter = new int[96];
    public static int[] entityAux = new int[96];
    public static int savedScrollX;
    public static int savedPosX;
    public static int savedPosY;
    public static int savedDir;
    public static int animTimer;
    public static int effectTimer;
    public static int animFrame2;
    public static int interactFlag;
    public static int interactX;
    public static int interactY;
    public static int titleMode;
    private static MIDlet appMidlet;
    private static int buyChoice = 0;
    private static int tempIndex = 0;
    private static int blinkCounter = 0;
    public static boolean fullVersion;
    public static PaymentGateway frameTimer;
    public static int tmp = 0;
    public static int str_up;
    public boolean saveRequested;
    public static PromoScreen titleScreen;
    public int bannerState;
    public String leftLabel = " ";
    public String rightLabel = " ";
    public String middleLabel = " ";

    // Advances the current game state by one frame.
    public void update2() {
        int oopsCount;
        switch (gameState) {
            case 0:
                // Loading spreads over two frames. Frame 0 reads record 1, and frame 1 copies
                // tables and reads record 2.
                enqueue(31, globalTimer);
                releaseResources();
                if (animFrame == 0) {
                    loadRecord(1);
                    oopsCount = 2;
                    try {
                        for (oopsCount = 2; oopsCount < 24; oopsCount++);
                        globalTimer++;
                        animFrame = 1;
                    }
                    catch (Exception e) {
                    }
                } else if (animFrame == 1) {
                    // This copies the first 360 bytes of datab_4, which is 640 long, into
                    // datab_11, which is exactly 360 long.
                    for (oopsCount = 0; oopsCount < 360; oopsCount++) {
                        datab_11[oopsCount] = datab_4[oopsCount];
                    }
                    stage = 5;
                    loadStageImages();
                    loadRecord(2);
                    menuSelection = 0;
                    // The title cursor starts on the second entry only when the save holds
                    // progress.
                    if (flags[1] > 0) {
                        menuSelection = 1;
                    }
                    animFrame = 0;
                    dataOffset = 14;
                    clearKeys();
                    // Volume steps 0 to 10 map to 0 to 100.
                    setVolume(config[1] * 10);
                    gameState = 10;
                    break;
                }
                break;
            case 10:
                System.out.println("\u8fdb\u5165Title" + animFrame);
                if (bannerState == 0) {
                    if (animFrame == 0) {
                        System.out.println("\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0gx=\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0"
                                + animFrame);
                        setSoftKeyLabels(KEY_RETURN, KEY_NONE);
                        clearKeys();
                        effectTimer = 0;
                        titleMode = 1;
                        setBgmTrack(0);
                        playBgm();
                        itemCounts[0] = 0;
                        itemCounts[1] = 25;
                        animFrame = 1;
                    }
                    enqueue(30, dataOffset * 100 + menuSelection);
                    // When the idle counter passes the threshold, a random key sound plays and a
                    // new threshold of 3 plus nextRandom(55) is drawn. Thresholds of 16 or less
                    // are redrawn while nextRandom(10) gives 4 or less, so short gaps come up less
                    // often.
                    if (++itemCounts[0] > itemCounts[1]) {
                        pressKey(21 + nextRandom(3));
                        itemCounts[0] = 0;
                        do {
                            itemCounts[1] = 3 + nextRandom(55);
                        } while (itemCounts[1] <= 16 && nextRandom(10) <= 4);
                    }
                    if (keyAction == 12) {
                        // Adding 3 modulo 4 steps back with wrap, so 0 goes to 3.
                        menuSelection = (menuSelection + 3) % 4;
                    }
                    else if (keyAction == 15) {
                        menuSelection = (menuSelection + 1) % 4;
                    }
                    else if (keyAction == 16) {
                        if (menuSelection == 0) {
                            pressKey(4);
                            setRightLabel(KEY_NONE);
                            animFrame = 0;
                            dataOffset = config[9];
                            gameState = 12;
                            // A new game with dataOffset 0 and no progress skips the confirm
                            // screen and runs script 118 directly.
                            if (dataOffset == 0 && flags[1] == 0) {
                                locateConfigBlock(118);
                                gameState = 150;
                            }
                        } //第二按钮 只有有记录才开始
                        else if (menuSelection == 1) {
                            if (flags[1] > 0) {
                                try {
                                    loadSettings();
                                    // Without the full version, a save with flags[4] of 2 or more
                                    // requires the purchase. If it is refused, the app exits.
                                    if (!this.fullVersion && flags[4] >= 2) {
                                        if (frameTimer.purchase(1, "\u4ed8\u8d39\u540e\u53ef\u6c38\u4e45\u5f00\u542f\u6e38\u620f")) {
                                            fullVersion = true;
                                            saveSettings();
                                            pressKey(4);
                                            setSoftKeyLabels(KEY_RETURN, KEY_NONE);
                                            animFrame = 0;
                                            gameState = 30;
                                        } else {
                                            BaseCanvas.midlet.notifyDestroyed();
                                        }
                                    } else {
                                        pressKey(4);
                                        setSoftKeyLabels(KEY_RETURN, KEY_NONE);
                                        animFrame = 0;
                                        gameState = 30;
                                    }
                                } catch (Exception ae) {
                                    System.out.println("\u62a5\u9519\uff01");
                                }
                            }
                        }
                        else if (menuSelection == 2) {
                            pressKey(4);
                            animFrame = 0;
                            inputMode = 2;
                            if (listIndex >= 7) {
                                listIndex = 0;
                            }
                            gameState = 101;
                        }
                        else if (menuSelection == 3) {
                            appMidlet.notifyDestroyed();
                        }
                    }
                } else {
                    if (animFrame == 0) {
                        System.out.println("\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0gx=\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0"
                                + animFrame);
                        setSoftKeyLabels(KEY_RETURN, KEY_NONE);
                        clearKeys();
                        effectTimer = 0;
                        titleMode = 1;
                        setBgmTrack(0);
                        playBgm();
                        itemCounts[0] = 0;
                        itemCounts[1] = 25;
                        animFrame = 1;
                    }
                    enqueue(30, dataOffset * 100 + menuSelection);
                    if (++itemCounts[0] > itemCounts[1]) {
                        pressKey(21 + nextRandom(3));
                        itemCounts[0] = 0;
                        do {
                            itemCounts[1] = 3 + nextRandom(55);
                        } while (itemCounts[1] <= 16 && nextRandom(10) <= 4);
                    }
                    if (keyAction == 12) {
                        // There are five entries here because the banner entry sits at index 3,
                        // which moves exit to index 4.
                        menuSelection = (menuSelection + 4) % 5;
                    }
                    else if (keyAction == 15) {
                        menuSelection = (menuSelection + 1) % 5;
                    }
                    else if (keyAction == 16) {
                        if (menuSelection == 0) {
                            pressKey(4);
                            setRightLabel(KEY_NONE);
                            animFrame = 0;
                            dataOffset = config[9];
                            gameState = 12;
                            if (dataOffset == 0 && flags[1] == 0) {
                                locateConfigBlock(118);
                                gameState = 150;
                            }
                        } //第二按钮 只有有记录才开始
                        else if (menuSelection == 1) {
                            if (flags[1] > 0) {
                                try {
                                    loadSettings();
                                    if (!this.fullVersion && flags[4] >= 2) {
                                        if (frameTimer.purchase(1, "付费后可永久开启游戏")) {
                                            fullVersion = true;
                                            saveSettings();
                                        } else {
                                            BaseCanvas.midlet.notifyDestroyed();
                                        }
                                    } else {
                                        pressKey(4);
                                        setSoftKeyLabels(KEY_RETURN, KEY_NONE);
                                        animFrame = 0;
                                        gameState = 30;
                                    }
                                } catch (Exception ae) {
                                    System.out.println("报错！");
                                }
                            }
                        }
                        else if (menuSelection == 2) {
                            pressKey(4);
                            animFrame = 0;
                            inputMode = 2;
                            if (listIndex >= 7) {
                                listIndex = 0;
                            }
                            gameState = 101;
                        }
                        else if (menuSelection == 3) {
                            if (bannerState == 1) {
                                titleScreen = new PromoScreen();
                                titleScreen.show();
                            } else if (bannerState == 2) {
                                BaseCanvas.openPage(BillingKernel.getTitle(), null);
                            }
                        }
                        else if (menuSelection == 4) {
                            appMidlet.notifyDestroyed();
                        }

                    }
                }
                break;
            case 30:

                if (animFrame == 0) {
                    enqueue(5, 0);
                    animFrame = 1;
                } else {
                    // Field 0 of the current stage entry selects the world.
                    enterWorld(entityTable[stageIndex * 5 + 0], stageIndex);
                    // flags[45] stores the scroll in 2400-unit tiles, so 20 gives 48000. Stage
                    // entry 0 instead starts at 6000 (12000 * 200 / 400).
                    cameraX = flags[45] * 12 * 100 * 2;
                    if (stageIndex == 0) {
                        cameraX = 12000 * 200 / 400;
                    }
                    loadLevel();
                    // The player spawns at x from flags[46] tiles of 2400 and y from flags[47]
                    // half tiles of 1200.
                    spawnObject(0, flags[46] * 12 * 100 * 2, flags[47] * 12 * 100, 1, 0);
                    // The track table has six entries, so stage must be 0 to 5.
                    setBgmTrack(new int[]{2, 6, 8, 10, 12, 4}[stage]);
                    playBgm();
                    cameraOffsetX = 0;
                    leftLabel = KEY_SELECT;
                    rightLabel = KEY_NONE;
                    middleLabel = moreLabel;
                    if (flags[11] + flags[12] > 0) {
                        rightLabel = convertLabel;
                    }
                    locateConfigBlock(stageIndex);
                    animFrame = 0;
                    gameState = 150;
                }
                break;
            case 12:
                if (animFrame == 0) {
                    setLeftLabel(KEY_RETURN2);
                    animFrame = 1;
                    menuSelection = 1;
                }
                enqueue(5, 1);
                // dataOffset picks draw command 27 or 28.
                enqueue(27 + dataOffset, menuSelection);
                oopsCount = 0;
                if (keyAction == 12 || keyAction == 15) {
                    // XOR toggles the two-choice cursor between 0 and 1.
                    menuSelection = menuSelection ^ 1;
                }
                else if (keyAction == 16) {
                    if (menuSelection == 0) {
                        pressKey(4);
                        oopsCount = 2;
                    } else if (dataOffset == 0) {
                        oopsCount = 1;
                    } else {
                        pressKey(5);
                        animFrame = 0;
                        dataOffset = 0;
                        if (flags[1] == 0) {
                            oopsCount = 2;
                        }
                    }
                }
                // oopsCount carries the outcome here: 2 starts a fresh save and 1 returns to the
                // title.
                if (oopsCount == 2) {
                    resetGameData();
                    if (dataOffset == 1) {
                        // With dataOffset 1, items 10 to 18, which state 90 mirrors into config,
                        // are carried into the fresh flags.
                        for (int i = 0; i < 9; i++) {
                            flags[10 + i] = config[10 + i];
                        }
                    }
                    // The reset save is written at once so a later load sees it.
                    saveRecord(2, flags, 0, 2000);
                    locateConfigBlock(118);
                    animFrame = 0;
                    gameState = 150;
                } else if (oopsCount == 1 || keyAction == 17) {
                    pressKey(5);
                    animFrame = 0;
                    menuSelection = 0;
                    gameState = 10;
                }
                break;
            case 18:
                if (animFrame == 0) {
                    setSoftKeyLabels(KEY_RETURN2, KEY_NONE);
                    menuSelection = 0;
                    animFrame = 1;
                }
                enqueue(33, menuSelection);
                if (keyAction == 12) {
                    menuSelection = (menuSelection + 7) % 8;
                }
                else if (keyAction == 15) {
                    menuSelection = (menuSelection + 1) % 8;
                }
                else if (keyAction == 16 && config[20 + menuSelection] == 1) {
                    pressKey(4);
                    msg = "P4N0" + menuSelection;
                    // The timeout is in milliseconds.
                    connTimeOutMs = 10000;
                    oopsCount = 0;
                    // The request is retried, and after five failed attempts exitGame is called.
                    // The loop leaves only once parseResponse sets m_fEnd.
                    do {
                        waitForResponse();
                        if (m_fOk) {
                            parseResponse();
                            if (m_fEnd) {
                                try {
                                    MIDlet midlet = getMidlet();
                                    if (midlet.platformRequest(baseUrl)) {
                                        midlet.notifyDestroyed();
                                    }
                                    break;
                                }
                                catch (Exception _ex) {
                                    break;
                                }
                            }
                        }
                        if (++oopsCount > 4) {
                            exitGame();
                        }
                    } while (true);
                } else if (keyAction == 17) {
                    pressKey(5);
                    animFrame = 0;
                    menuSelection = 3;
                    gameState = 10;
                }
                break;
            case 72:
            case 73:
                if (animFrame == 6) {
                    // State 72 applies event set 0 and state 73 set 1, at frame 6 of the 13-frame
                    // transition.
                    applyEvents(gameState - 72);
                }
                enqueue(3, 0);
                enqueue(2, 0);
                if (++animFrame > 12) {
                    gameState = 40;
                }
                break;
            case 68:
                // Frames 0 and 1 move the player by the velocity that setObjVelocity sets.
                // Entering this state at animFrame 2 skips that.
                if (animFrame < 2) {
                    setObjVelocity(0, 8);
                    spriteX[0] += velocityX[0];
                    spriteY[0] += velocityY[0];
                }
                if (animFrame == 6) {
                    applyEvents(1);
                }
                enqueue(3, 0);
                enqueue(2, 0);
                if (++animFrame > 12) {
                    // This records the respawn point that state 58 restores after a hit.
                    savedScrollX = cameraX;
                    savedPosX = spriteX[0];
                    savedPosY = spriteY[0];
                    savedDir = dirs[0];
                    bonusTimer = 1;
                    gameState = 40;
                }
                break;
            case 69:
                if (animFrame == 6) {
                    applyEvents(0);
                }
                enqueue(3, 0);
                enqueue(2, 0);
                if (++animFrame > 12) {
                    bonusTimer = 0;
                    flags[50 + 100 * stage + cellIndex] |= 32;
                    gameState = 40;
                }
                break;
            case 42:
                animTimer = 0;
                enqueue(3, 0);
                enqueue(2, 0);
                enqueue(4, 0);
                for (oopsCount = 0; oopsCount < 96; oopsCount++) {
                    if (unitType[oopsCount] == 40) {
                        // Particles of type 40 advance two frames per tick and are freed at frame
                        // 4, so each lives two ticks.
                        entityAnimFrame[oopsCount] += 2;
                        if (entityAnimFrame[oopsCount] >= 4) {
                            unitType[oopsCount] = -1;
                        }
                    }
                }
                if (animFrame == 0) {
                    pulse(14);
                }
                if (animFrame < 30) {
                    // The particle count falls with time. It is 4 in frames 0 to 4 and 1 in frames
                    // 15 to 19. From frame 20, when the target itself is freed, no particles
                    // spawn.
                    for (oopsCount = 0; oopsCount < 4 - animFrame / 5; oopsCount++) {
                        // Each particle lands within 16 pixels (1600 units) of the target's box.
                        spawnObject(40, spriteX[stateArgs[0]] - 1600 + nextRandom(unitWidth[stateArgs[0]] + 17) * 100, spriteY[stateArgs[0]] - 1600 + nextRandom(unitHeight[stateArgs[0]] + 17) * 100, 0, 0);
                    }
                    if (nextRandom(4) == 3) {
                        pressKey(10);
                    }
                    if (animFrame == 20) {
                        unitType[stateArgs[0]] = -1;
                    }
                }
                if (++animFrame > 39) {
                    chainCount = 0;
                    animFrame = 0;
                    gameState = 150;
                    // These are story follow-ups keyed on progress flags[1] and the current stage
                    // entry.
                    if (flags[1] == 26 && stageIndex == 9) {
                        entityAnimFrame[stateArgs[0]] = 0;
                        locateConfigBlock(126);
                    }
                    if (flags[1] == 32 && stageIndex == 15) {
                        locateConfigBlock(137);
                    }
                    if (flags[1] == 43 && stageIndex == 27) {
                        locateConfigBlock(153);
                    }
                    if (flags[1] == 45 && stageIndex == 28) {
                        locateConfigBlock(155);
                    }

                }
                break;
            case 110:
                if (animFrame == 0) {
                    setSoftKeyLabels(KEY_RETURN2, KEY_NONE);
                    animFrame = 1;
                    menuSelection = 1;
                }
                enqueue(3, 0);
                enqueue(2, 0);
                tick = 31;
                enqueue(4, 0);
                enqueue(25, menuSelection);
                oopsCount = 0;
                if (keyAction == 12 || keyAction == 15) {
                    menuSelection = menuSelection ^ 1;
                }
                else if (keyAction == 16) {
                    if (menuSelection == 0) {
                        pressKey(4);
                        stopBgm();
                        enqueue(5, 0);
                        setSoftKeyLabels(KEY_RETURN, KEY_NONE);
                        // Confirming runs script 55, or script 170 when flags[1] is 2.
                        locateConfigBlock(55);
                        if (flags[1] == 2) {
                            locateConfigBlock(170);
                        }
                        animFrame = 0;
                        gameState = 150;
                    } else {
                        oopsCount = 1;
                    }
                }
                if (oopsCount == 1 || keyAction == 17) {
                    pressKey(5);
                    if (stateArgs[0] == 40) {
                        // This flips the low bit of dirs[0], so 0 and 1 swap and 2 and 3 swap. For
                        // example, 2 gives 1 - 0 + 2 = 3.
                        dirs[0] = 1 - dirs[0] % 2 + dirs[0] / 2 * 2;
                        setLeftLabel(KEY_SELECT);
                        middleLabel = moreLabel;
                        if (flags[11] + flags[12] > 0) {
                            setRightLabel(convertLabel);
                        }
                        tick = 31;
                    }
                    animFrame = 0;
                    // This returns to the state stored in stateArgs[0]. Only a return to state 40
                    // restores facing and soft keys.
                    gameState = stateArgs[0];
                }
                break;
            case 105:
                if (animFrame == 0) {
                    setSoftKeyLabels(KEY_RETURN2, KEY_NONE);
                    animFrame = 1;
                    menuSelection = 1;
                }
                enqueue(3, 0);
                enqueue(2, 0);
                tick = 31;
                enqueue(4, 0);
                enqueue(26, menuSelection);
                oopsCount = 0;
                if (keyAction == 12 || keyAction == 15) {
                    menuSelection = menuSelection ^ 1;
                }
                else if (keyAction == 16) {
                    if (menuSelection == 0) {
                        pressKey(4);
                        stopBgm();
                        enqueue(5, 1);
                        releaseResources();
                        animFrame = 0;
                        // Reloading record 2 discards progress that has not been saved yet.
                        loadRecord(2);
                        menuSelection = 0;
                        if (flags[1] > 0) {
                            menuSelection = 1;
                        }
                        listIndex = 0;
                        gameState = 10;
                    } else {
                        oopsCount = 1;
                    }
                }
                if (oopsCount == 1 || keyAction == 17) {
                    pressKey(5);
                    animFrame = 0;
                    gameState = 100;
                }
                break;
            case 120:
                if (animFrame == 0) {
                    setSoftKeyLabels(KEY_RETURN2, KEY_RETURN2);
                    animData[0] = 0;
                    animFrame = 1;
                }
                enqueue(29, 0);
                if (keyAction == 15) {
                    if (animTick > 0) {
                        animTick--;
                        // The cursor only moves to a neighbouring entry with the same field 0.
                        // Otherwise the step is undone. The bound of 28 keeps it within the 29
                        // entries.
                        if (entityTable[5 * animTick + 0] != entityTable[5 * (animTick + 1) + 0]) {
                            animTick++;
                        }
                    }
                }
                else if (keyAction == 12) {
                    if (animTick < 28) {
                        animTick++;
                        if (entityTable[5 * animTick + 0] != entityTable[5 * (animTick - 1) + 0]) {
                            animTick--;
                        }
                    }
                }
                else if (keyAction == 17 || keyAction == 18 || keyAction == 16) {
                    pressKey(5);
                    animFrame = 0;
                    gameState = 100;
                }
                break;
            case 125:
                if (animFrame == 0) {
                    if (stateArgs[0] == 100) {
                        enqueue(3, 0);
                        enqueue(2, 0);
                        tick = 31;
                        enqueue(4, 0);
                    }
                    else {
                        enqueue(5, 1);
                    }
                    setSoftKeyLabels(KEY_RETURN2, KEY_NONE);
                    inputMode = 3;
                    animFrame = 1;
                }
                if (stateArgs[0] == 100) {
                    enqueue(39, 1);
                }
                else {
                    enqueue(39, 0);
                }
                if (keyAction == 12 || keyAction == 13) {
                    // Adding 17 modulo 18 steps back over the 18 pages with wrap.
                    scrollPos = (scrollPos + 17) % 18;
                }
                else if (keyAction == 15 || keyAction == 14) {
                    scrollPos = (scrollPos + 1) % 18;
                }
                else if (keyAction == 17 || keyAction == 16) {
                    pressKey(5);
                    inputMode = 2;
                    animFrame = 0;
                    gameState = stateArgs[0];
                }
                break;
            case 115:
                if (animFrame == 0) {
                    setSoftKeyLabels(KEY_RETURN2, KEY_NONE);
                }
                enqueue(3, 0);
                enqueue(2, 0);
                tick = 31;
                enqueue(4, 0);
                enqueue(24, cameraOffsetX);
                // animFrame stops at 2, so input is read from the second frame on.
                if (++animFrame >= 2) {
                    animFrame = 2;
                    oopsCount = 0;
                    if (keyAction == 12) {
                        if (--cameraOffsetX < 0) {
                            // Options run from 0 to 1 + flags[1] / 10, and the last one is cancel.
                            // For flags[1] 23 that gives destinations 0 to 2 and cancel at 3.
                            // Destination n runs script 50 + n.
                            cameraOffsetX = 1 + flags[1] / 10;
                        }
                    }
                    else if (keyAction == 15) {
                        if (++cameraOffsetX > 1 + flags[1] / 10) {
                            cameraOffsetX = 0;
                        }
                    }
                    else if (keyAction == 16) {
                        if (cameraOffsetX == 1 + flags[1] / 10) {
                            oopsCount = 1;
                        }
                        else {
                            barWidths[0] = getObjStat(0, 0);
                            if (cameraOffsetX <= flags[1] / 10) {
                                pressKey(4);
                                locateConfigBlock(50 + cameraOffsetX);
                                setLeftLabel(KEY_RETURN);
                                if (flags[1] == 20 && cameraOffsetX == 2) {
                                    locateConfigBlock(120);
                                }
                                animFrame = 0;
                                gameState = 150;
                            }
                        }
                    }
                    if (oopsCount == 1 || keyAction == 17) {
                        pressKey(5);
                        dirs[0] = 1 - dirs[0] % 2 + dirs[0] / 2 * 2;
                        setLeftLabel(KEY_SELECT);
                        middleLabel = moreLabel;
                        if (flags[11] + flags[12] > 0) {
                            setRightLabel(convertLabel);
                        }
                        tick = 31;
                        animFrame = 0;
                        gameState = 40;
                    }
                }
                break;
            case 45:
                saveRequested = true;
                saveSettings();
                if (animFrame == 0) {
                    barWidths[0] = getObjStat(0, 0);
                }
                enqueue(3, 0);
                enqueue(2, 0);
                tick = 31;
                enqueue(4, 0);
                enqueue(21, 0);
                if (animFrame == 1) {
                    flags[45] = (byte) (cameraX / 2400);
                    flags[46] = (byte) stateArgs[0];
                    flags[47] = (byte) ((stateArgs[1] * 24 + 12) / 12);
                    // Both records are written on frame 1 only.
                    saveRecord(1, config, 0, 30);
                    saveRecord(2, flags, 0, 2000);
                    pressKey(4);
                }
                if (++animFrame >= 9) {
                    System.gc();
                    clearKeys();
                    animFrame = 0;
                    gameState = 40;
                }
                break;
            case 90:
                if (animFrame == 0) {
                    if (10 <= stateArgs[0] && stateArgs[0] <= 18) {
                        flags[stateArgs[0]] = 1;
                        config[stateArgs[0]] = 1;
                    }
                    if (28 <= stateArgs[0] && stateArgs[0] <= 32) {
                        flags[stateArgs[0]] = 1;
                    }
                    if (20 <= stateArgs[0] && stateArgs[0] <= 27) {
                        config[stateArgs[0]] = 1;
                    }
                    pressKey(3);
                }
                enqueue(3, 0);
                enqueue(2, 0);
                tick = 31;
                enqueue(4, 0);
                enqueue(20, stateArgs[0]);
                if (++animFrame > 9) {
                    // animFrame is held at 10, so the confirm key is read only after ten frames.
                    animFrame = 10;
                    if (keyAction == 16) {
                        if (flags[11] + flags[12] > 0) {
                            setRightLabel(convertLabel);
                        }
                        clearKeys();
                        animFrame = 0;
                        gameState = 40;
                        // Extra scripts run when item 16 or 17 arrives with flags[6] at 20 or 30
                        // and the matching flag still 0.
                        if (stateArgs[0] == 16 && flags[6] >= 20 && flags[17] == 0) {
                            locateConfigBlock(226);
                            gameState = 150;
                        }
                        if (stateArgs[0] == 17 && flags[6] >= 30 && flags[18] == 0) {
                            locateConfigBlock(227);
                            gameState = 150;
                        }
                    }
                }
                break;
            case 55:
            case 56:
                enqueue(5, 0);
                if (++animFrame > 1) {
                    spriteX[0] = stateArgs[0];
                    spriteY[0] = stateArgs[1];
                    // State 55 moves to the next stage entry and 56 to the previous one. Stage 1
                    // uses the fixed entries 2 and 3 instead.
                    oopsCount = stageIndex - 1;
                    if (gameState == 55) {
                        oopsCount = stageIndex + 1;
                    }
                    if (stage == 1) {
                        oopsCount = 3;
                        if (gameState == 55) {
                            oopsCount = 2;
                        }
                    }
                    // carry whole screens over into the map cell coordinates
                    if (scrollAxis == 0) {
                        int screens = spriteX[0] / 24000;
                        mapX += screens;
                        spriteX[0] -= screens * 24000;
                    } else {
                        int screens = spriteY[0] / 21600;
                        mapY += screens;
                        spriteY[0] -= screens * 21600;
                    }
                    cellIndex = -1;
                    cameraX = 0;
                    // find the cell of the target stage that covers the map position
                    for (int cell = entityTable[oopsCount * 5 + 1]; cell < entityTable[oopsCount * 5 + 1] + entityTable[oopsCount * 5 + 2] && cellIndex == -1; cell++) {
                        for (int row = 0; row < datab_2[eventBase + 10 * cell + 3] && cellIndex == -1; row++) {
                            for (int col = 0; col < datab_2[eventBase + 10 * cell + 2] && cellIndex == -1; col++) {
                                if (mapX == datab_2[eventBase + 10 * cell + 0] + col && mapY == datab_2[eventBase + 10 * cell + 1] + row) {
                                    cellIndex = cell;
                                    if (col > 0) {
                                        cameraX = col * 24000;
                                    }
                                    if (row > 0) {
                                        cameraX = row * 21600;
                                    }
                                }
                            }
                        }
                    }
                    enterWorld(entityTable[oopsCount * 5 + 0], oopsCount);
                    vcr = 0;
                    animTimer = 0;
                    entityState[0] = 0;
                    entityAnimFrame[0] = 0;
                    entityTimer[0] = 0;
                    entityCounter[0] = 0;
                    entityAux[0] = 0;
                    dirs[0] = 1;
                    scrollAxis = 1;
                    // A cell wider than one screen scrolls horizontally. Otherwise it scrolls
                    // vertically.
                    if (datab_2[eventBase + 10 * cellIndex + 2] > 1) {
                        scrollAxis = 0;
                    }
                    // For a cell three screens wide, spriteX 60000 gives cameraX 49200, which is
                    // clamped to the last screen start of 48000.
                    if (scrollAxis == 0) {
                        spriteX[0] += cameraX;
                        cameraX = spriteX[0] - 10800;
                        if (cameraX < 0) {
                            cameraX = 0;
                        }
                        if (cameraX > (datab_2[eventBase + 10 * cellIndex + 2] - 1) * 240 * 100) {
                            cameraX = (datab_2[eventBase + 10 * cellIndex + 2] - 1) * 240 * 100;
                        }
                    } else {
                        spriteY[0] += cameraX;
                        cameraX = spriteY[0] - 10800;
                        if (cameraX < 0) {
                            cameraX = 0;
                        }
                        if (cameraX > (datab_2[eventBase + 10 * cellIndex + 3] - 1) * 216 * 100) {
                            cameraX = (datab_2[eventBase + 10 * cellIndex + 3] - 1) * 216 * 100;
                        }
                    }
                    loadLevel();
                    interactFlag = 1;
                    // Interact coordinates are in whole 2400-unit tiles.
                    interactX = spriteX[0] / 2400;
                    interactY = spriteY[0] / 2400;
                    savedScrollX = cameraX;
                    savedPosX = spriteX[0];
                    savedPosY = spriteY[0];
                    savedDir = dirs[0];
                    locateConfigBlock(stageIndex);
                    animFrame = 0;
                    gameState = 150;
                    if (flags[1] == 33 && stageIndex == 18) {
                        locateConfigBlock(138);
                    }
                }
                break;
            case 58:
                entityState[0] = 0;
                // Game layers are drawn until frame 8 in the long version or frame 4 in the short
                // one, and command 5 after that.
                if (animFrame < 8 - stateArgs[0] * 4) {
                    enqueue(3, 0);
                    enqueue(2, 0);
                    enqueue(4, 0);
                }
                else {
                    enqueue(5, 0);
                }
                if (stateArgs[0] == 0 && animFrame == 9 || stateArgs[0] == 1 && animFrame == 2) {
                    // With getObjStat(0, 0) at 80, each hit removes 10, clamped at 0. stateArgs[0]
                    // 0 gives the long version, with the hit at frame 9 and the end at 13.
                    // stateArgs[0] 1 gives the short one, with the hit at frame 2 and the end at
                    // 9.
                    barWidths[0] -= getObjStat(0, 0) / 8;
                    if (barWidths[0] < 0) {
                        barWidths[0] = 0;
                    }
                    tick |= 1;
                    effectTimer = 0;
                    animFrame2 = 0;
                    tick |= 2;
                    pulse(4);
                    entityState[0] = 3;
                    entityTimer[0] = 4;
                }
                if (++animFrame >= 13 - stateArgs[0] * 4) {
                    cameraX = savedScrollX;
                    spriteX[0] = savedPosX;
                    spriteY[0] = savedPosY;
                    dirs[0] = savedDir;
                    // Stage entry 28 at progress 45 restores a fixed spot instead of the saved
                    // one.
                    if (stageIndex == 28 && flags[1] == 45) {
                        cameraX = 43200;
                        spriteY[0] = 57600;
                    }
                    // This value is read before loadLevel and handed to the re-spawned object
                    // below, so its bar value carries over the reload.
                    oopsCount = barWidths[chainCount];
                    loadLevel();
                    if (stageIndex == 15 && flags[1] == 32) {
                        int spawned = spawnObject(115, 28800, 3600, 1, 0);
                        chainCount = spawned;
                        barWidths[spawned] = oopsCount;
                    }
                    if (stageIndex == 27 && flags[1] == 43) {
                        int spawned = spawnObject(116, 10200, 2400, 1, 0);
                        barWidths[spawned] = oopsCount;
                    }
                    if (stageIndex == 28 && flags[1] == 45) {
                        int spawned = spawnObject(116, 10200, 9600, 1, 0);
                        barWidths[spawned] = oopsCount;
                    }
                    interactFlag = 1;
                    interactX = spriteX[0] / 1200 / 2;
                    interactY = spriteY[0] / 1200 / 2;
                    animTimer = 6;
                    velocityX[0] = 0;
                    velocityY[0] = 0;
                    tick = 31;
                    gameState = 40;
                }
                break;
            case 52:
            case 53:
                // The array is also reinitialised at 100, when state 52 hands over to 53. It fills
                // 12 triplets, the first 36 of 64 entries.
                if (animFrame == 0 || animFrame == 100) {
                    tick = 31;
                    for (int i = 0; i < 12; i++) {
                        animData[i * 3 + 0] = -i * 2;
                        animData[i * 3 + 1] = nextRandom(17);
                        animData[i * 3 + 2] = 12 - 3 * i;
                    }
                }
                enqueue(3, 0);
                enqueue(2, 0);
                enqueue(4, 0);
                // State 52 counts up by 10 to 100, which takes 10 frames, and state 53 counts back
                // down to 0.
                if (gameState == 52) {
                    animFrame += 10;
                    if (animFrame == 100) {
                        oopsCount = stageIndex;
                        int i = 0;
                        // look up the door entry for the current position
                        while (datab_2[3184 + i] != -1) {
                            // Door entries are 9 bytes each. They hold the source stage, the
                            // source cell relative to that stage's first cell, and the tile x and
                            // y. Then come the target stage and target cell, and the target x, y
                            // and scroll in 1200-unit half tiles. The y test adds 1200 first, so a
                            // player up to half a tile above the door row still matches. The table
                            // must end with -1 for the scan to stop.
                            if (stageIndex == datab_2[3184 + i + 0] && cellIndex == datab_2[3184 + i + 1] + entityTable[stageIndex * 5 + 1] && spriteX[0] / 1200 / 2 == datab_2[3184 + i + 2] && (spriteY[0] + 1200) / 1200 / 2 == datab_2[3184 + i + 3]) {
                                stageIndex = datab_2[3184 + i + 4];
                                cellIndex = datab_2[3184 + i + 5] + entityTable[stageIndex * 5 + 1];
                                spriteX[0] = datab_2[3184 + i + 6] * 12 * 100;
                                spriteY[0] = datab_2[3184 + i + 7] * 12 * 100;
                                cameraX = datab_2[3184 + i + 8] * 12 * 100;
                                break;
                            }
                            i += 9;
                        }
                        dirs[0] = 1;
                        if (stageIndex != oopsCount) {
                            enqueue(5, 0);
                            releaseResources();
                            enterWorld(entityTable[stageIndex * 5 + 0], stageIndex);
                            loadLevel();
                            locateConfigBlock(stageIndex);
                            animFrame = 0;
                            gameState = 150;
                            // The fade-in runs after the script finishes, through pendingState 53.
                            pendingState = 53;
                        } else {
                            tick = 31;
                            // One cell at progress 44 runs script 154 instead of the fade-in.
                            if (flags[1] == 44 && stageIndex == 28 && cellIndex == entityTable[stageIndex * 5 + 1] + 1) {
                                enqueue(5, 0);
                                releaseResources();
                                animData[0] = 0;
                                entityState[0] = 0;
                                dirs[0] = 0;
                                locateConfigBlock(154);
                                animFrame = 0;
                                gameState = 150;
                            } else {
                                loadLevel();
                                animFrame = 100;
                                entityState[0] = 8;
                                gameState = 53;
                            }
                        }
                    }
                }
                else {
                    animFrame -= 10;
                    if (animFrame == 0) {
                        entityState[0] = 0;
                        interactFlag = 1;
                        interactX = spriteX[0] / 1200 / 2;
                        interactY = spriteY[0] / 1200 / 2;
                        savedScrollX = cameraX;
                        savedPosX = spriteX[0];
                        savedPosY = spriteY[0];
                        savedDir = dirs[0];
                        gameState = 40;
                        if ((flags[50 + 100 * stage + cellIndex] & 32) == 0 && bonusTimer == 0) {
                            for (int i = 1; i < 96; i++) {
                                if (unitType[i] == 12) {
                                    animFrame = 2;
                                    gameState = 68;
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            case 51:
                int secondX = stateArgs[0];
                int secondY = stateArgs[1];
                int i;
                // The loop leaves i on the matched slot. The cellIndex 3 checks below read
                // unitType[i], so they need a match in slots 1 to 95.
                for (i = 1; i < 96; i++) {
                    // Empty slots (-1) and type 87 are never matched.
                    if (unitType[i] == -1 || unitType[i] == 87) {
                        ;
                    }
                    else if (spriteX[i] / 1200 / 2 == secondX && spriteY[i] / 1200 / 2 == secondY) {
                        // The found unit gets the low-bit flip of the player's dir, so 0 and 1
                        // swap and 2 and 3 swap.
                        dirs[i] = 1 - dirs[0] % 2 + dirs[0] / 2 * 2;
                        break;
                    }
                    if (unitType[i] == 80) {
                        if (spriteY[0] == 8400 && stage == 5 && cellIndex == 1) {
                            dirs[i] = 1;
                        }
                    }
                }
                if (cellIndex == 0) {
                    if (spriteX[0] < 24000) {
                        locateConfigBlock(220);
                        if (flags[5] == 30 && flags[6] == 30) {
                            locateConfigBlock(228);
                        }
                    } else if (spriteX[0] < 24000 * 2) {
                        // flags[1] 25 gives script 230 + 15 / 10 = 231.
                        locateConfigBlock(230 + (flags[1] - 10) / 10);
                    } else {
                        locateConfigBlock(235 + (flags[1] - 10) / 10);
                    }
                }
                if (cellIndex == 1) {
                    locateConfigBlock(190);
                    if (flags[1] >= 4) {
                        locateConfigBlock(191 + (flags[1] - 20) / 10);
                    }
                }
                if (cellIndex == 3) {
                    if (unitType[i] == 82) {
                        locateConfigBlock(194);
                        if (flags[1] >= 20) {
                            locateConfigBlock(195 + (flags[1] - 20) / 10);
                        }
                    }
                    if (unitType[i] == 84) {
                        if (flags[1] >= 20) {
                            locateConfigBlock(198 + (flags[1] - 20) / 10);
                        }

                    }
                    if (unitType[i] == 89) {
                        if (flags[1] >= 30) {
                            locateConfigBlock(201 + (flags[1] - 30) / 10);
                        }
                    }
                    if (unitType[i] == 85) {
                        if (flags[1] >= 40) {
                            locateConfigBlock(203);
                        }
                    }
                }
                animFrame = 0;
                gameState = 150;
                break;
            case 65:
                if (animFrame == 0) {
                    enqueue(3, 0);
                    enqueue(2, 0);
                }
                if (animFrame == 2) {
                    enqueue(5, 0);
                    animFrame2 = 0;
                    tick |= 2;
                }
                // Stage 0 never changes cells here. The switch happens at frame 4.
                if (++animFrame == 4 && stage != 0) {
                    if (stage == 1) {
                        // entityTable[21] is the first-cell field of stage entry 4 (4 * 5 + 1), so
                        // these cell numbers count from there.
                        if (cellIndex == entityTable[21] + 11) {
                            cellIndex = entityTable[21] + 12;
                            cameraX = 0;
                            spriteX[0] = 9600;
                            spriteY[0] = 16 * 1200;
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                        } else if (cellIndex == entityTable[21] + 5) {
                            if (spriteX[0] < 24000) {
                                cellIndex = entityTable[21] + 6;
                                cameraX = 0;
                                spriteX[0] = 9600;
                                spriteY[0] = 16 * 1200;
                                loadLevel();
                                animFrame = 0;
                                gameState = 40;
                                if (flags[1] == 10) {
                                    locateConfigBlock(90);
                                    gameState = 150;
                                }
                            }
                            else {
                                cellIndex = entityTable[21] + 7;
                                // Past the third screen, the player enters the second screen of
                                // the target cell.
                                if (spriteX[0] > 24000 * 3) {
                                    cameraX = 24000;
                                    spriteX[0] = 38400;
                                    spriteY[0] = 1600 * 12;
                                }
                                else {
                                    cameraX = 0;
                                    spriteX[0] = 12000;
                                    spriteY[0] = 1600 * 12;
                                }
                                loadLevel();
                                animFrame = 0;
                                gameState = 40;
                            }
                        }
                        else if (cellIndex == entityTable[21] + 12) {
                            cellIndex = entityTable[21] + 11;
                            cameraX = 0;
                            spriteX[0] = 9600;
                            spriteY[0] = 100 * 12;
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                        }
                        else if (cellIndex == entityTable[21] + 6) {
                            cellIndex = entityTable[21] + 5;
                            cameraX = 0;
                            spriteX[0] = 9600;
                            spriteY[0] = 100 * 12;
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                        }
                        else if (cellIndex == entityTable[21] + 7) {
                            cellIndex = entityTable[21] + 5;
                            if (spriteX[0] < 24000) {
                                cameraX = 24000 * 2;
                                spriteX[0] = 60000;
                            }
                            else {
                                cameraX = 24000 * 3;
                                spriteX[0] = 86400;
                            }
                            spriteY[0] = 100 * 12;
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                        }
                    }
                    else if (stage == 3) {
                        // entityTable[76] is the first-cell field of stage entry 15 (15 * 5 + 1).
                        if (cellIndex == entityTable[76] + 2) {
                            cellIndex = entityTable[76] + 3;
                            cameraX = 24000;
                            spriteX[0] = 24000 + 10800;
                            spriteY[0] = 16 * 1200;
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                            if (flags[1] == 31) {
                                locateConfigBlock(136);
                                gameState = 150;
                            }
                        } else if (cellIndex == entityTable[76] + 3) {
                            cellIndex = entityTable[76] + 2;
                            cameraX = 0;
                            spriteX[0] = 9 * 1200;
                            spriteY[0] = 3 * 1200;
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                        }
                    } else if (stage == 5) {
                        // Stage 5 compares cellIndex with plain 0 to 3, not with offsets from
                        // entityTable.
                        if (cellIndex == 0) {
                            cellIndex = 1;
                            cameraX = 0;
                            spriteX[0] = 9 * 1200;
                            spriteY[0] = 16 * 1200;
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                        } else if (cellIndex == 1) {
                            if (spriteY[0] >= 16 * 1200) {
                                cellIndex = 0;
                                cameraX = 0;
                                spriteX[0] = 6 * 1200;
                                spriteY[0] = 5 * 1200;
                                animFrame = 0;
                                if (flags[1] == 3) {
                                    locateConfigBlock(171);
                                    gameState = 150;
                                } else {
                                    loadLevel();
                                    gameState = 40;
                                }
                            }
                            else {
                                cellIndex = 2;
                                cameraX = 6000;
                                spriteX[0] = 14 * 1200;
                                spriteY[0] = 16 * 1200;
                                loadLevel();
                                animFrame = 0;
                                gameState = 40;
                            }
                        }
                        else if (cellIndex == 2) {
                            if (spriteY[0] >= 16 * 1200) {
                                cellIndex = 1;
                                cameraX = 0;
                                spriteX[0] = 14 * 1200;
                                spriteY[0] = 1 * 1200;
                            }
                            else {
                                cellIndex = 3;
                                cameraX = 0;
                                if (spriteX[0] > 20000) {
                                    cameraX = 14 * 1200;
                                }
                                spriteX[0] = cameraX + 3 * 1200 * 2;
                                spriteY[0] = 16 * 1200;
                            }
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                        }
                        else if (cellIndex == 3) {
                            cellIndex = 2;
                            cameraX = 0;
                            if (spriteX[0] > 20000) {
                                cameraX = 14 * 1200;
                            }
                            spriteX[0] = cameraX + 8 * 1200;
                            spriteY[0] = 3 * 1200;
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                        }
                    }
                }
                // The respawn point follows the player on every frame of this state.
                savedScrollX = cameraX;
                savedPosX = spriteX[0];
                savedPosY = spriteY[0];
                savedDir = dirs[0];
                break;
            case 60:
                spriteX[0] += velocityX[0];
                spriteY[0] += velocityY[0];
                // The state 1 flash clears after three ticks.
                if (entityState[0] == 1 && ++entityTimer[0] >= 3) {
                    entityState[0] = 0;
                    entityTimer[0] = 0;
                }
                enqueue(3, 0);
                enqueue(2, 0);
                updateUnits(0);
                if (animFrame == 3) {
                    entityAnimFrame[0] = 0;
                    entityTimer[0] = 0;
                    entityCounter[0] = 0;
                    entityAux[0] = 0;

                    oopsCount = cellIndex;
                    int oldAxis = scrollAxis;
                    int oldX = spriteX[0];
                    int oldY = spriteY[0];

                    cellIndex = stateArgs[0];
                    // shift the player into the coordinates of the new cell
                    spriteX[0] += (datab_2[eventBase + 10 * oopsCount + 0] - datab_2[eventBase + 10 * cellIndex + 0]) * 24000 - velocityX[0] * 4;
                    spriteY[0] += (datab_2[eventBase + 10 * oopsCount + 1] - datab_2[eventBase + 10 * cellIndex + 1]) * 21600 - velocityY[0] * 4;
                    if (datab_2[eventBase + 10 * cellIndex + 2] > 1) {
                        scrollAxis = 0;
                        // Coming from a vertical cell, the old scroll is a y value and cannot be
                        // reused.
                        if (oldAxis == 1) {
                            cameraX = 0;
                        }
                        // dir 2 enters at the last screen and 3 at the first. dir 1 puts the
                        // player 10800 units from the left edge, clamped.
                        switch (dirs[0]) {
                            case 0:
                                cameraX += (datab_2[eventBase + 10 * oopsCount + 0] - datab_2[eventBase + 10 * cellIndex + 0]) * 24000;
                            case 1:
                                cameraX = spriteX[0] - 9 * 600 * 2;
                                if (cameraX < 0) {
                                    cameraX = 0;
                                }
                                if (cameraX > (datab_2[eventBase + 10 * cellIndex + 2] - 1) * 12 * 20 * 100) {
                                    cameraX = (datab_2[eventBase + 10 * cellIndex + 2] - 1) * 12 * 20 * 100;
                                }
                                break;

                            case 2:
                                cameraX = (datab_2[eventBase + 10 * cellIndex + 2] - 1) * 12 * 20 * 100;
                                break;

                            case 3:
                                cameraX = 0;
                                break;
                        }
                    }
                    else {
                        scrollAxis = 1;
                        // A cell one screen tall has nothing to scroll.
                        if (datab_2[eventBase + 10 * cellIndex + 3] == 1) {
                            cameraX = 0;
                        }
                        else {
                            // dir 0 enters at the bottom screen and 1 at the top. dirs 2 and 3
                            // keep the player 10800 units below the top edge, clamped.
                            switch (dirs[0]) {
                                case 0:
                                    cameraX = (datab_2[eventBase + 10 * cellIndex + 3] - 1) * 18 * 12 * 100;
                                    break;

                                case 1:
                                    cameraX = 0;
                                    break;

                                case 2:
                                case 3:
                                    cameraX = spriteY[0] - 9 * 12 * 100;
                                    if (cameraX < 0) {
                                        cameraX = 0;
                                    }
                                    if (cameraX > (datab_2[eventBase + 10 * cellIndex + 3] - 1) * 18 * 12 * 100) {
                                        cameraX = (datab_2[eventBase + 10 * cellIndex + 3] - 1) * 18 * 12 * 100;
                                    }
                                    break;
                            }
                        }
                    }
                    animFrame2 = 0;
                    tick |= 2;
                    // At progress 2, track 2 starts here if musicState is still 0.
                    if (flags[1] == 2 && musicState == 0) {
                        setBgmTrack(2);
                        playBgm();
                    }
                    if (flags[1] == 21 && stageIndex == 6 && cellIndex == entityTable[stageIndex * 5 + 1] + 9) {
                        locateConfigBlock(121);
                        animFrame = 0;
                        gameState = 150;
                    }
                    else if (flags[1] == 25 && stageIndex == 9 && cellIndex == entityTable[stageIndex * 5 + 1] + 2) {
                        locateConfigBlock(125);
                        animFrame = 0;
                        gameState = 150;
                    }
                    else if (flags[1] == 41 && stageIndex == 26 && cellIndex == entityTable[stageIndex * 5 + 1] + 19) {
                        locateConfigBlock(151);
                        animFrame = 0;
                        gameState = 150;
                    }
                    else if (flags[1] == 42 && stageIndex == 27 && cellIndex == entityTable[stageIndex * 5 + 1] + 10) {
                        locateConfigBlock(152);
                        animFrame = 0;
                        gameState = 150;
                    }
                    else {
                        loadLevel();
                    }
                }

                // The guard keeps a script state chosen at frame 3 from being overwritten by the
                // return to state 40.
                if (gameState != 150 && ++animFrame >= 7) {
                    animFrame = 0;
                    gameState = 40;
                    savedScrollX = cameraX;
                    savedPosX = spriteX[0];
                    savedPosY = spriteY[0];
                    savedDir = dirs[0];
                    if ((flags[50 + 100 * stage + cellIndex] & 32) == 0 && bonusTimer == 0) {
                        for (oopsCount = 1; oopsCount < 96; oopsCount++) {
                            if (unitType[oopsCount] == 12) {
                                gameState = 68;
                                break;
                            }
                        }
                    }
                    if (flags[1] == 24 && stageIndex == 8 && cellIndex == entityTable[stageIndex * 5 + 1] + 1) {
                        locateConfigBlock(124);
                        gameState = 150;
                    }
                }
                break;
            case 140:
                // menuSelection is the phase here: 0 for the 30-frame fade and 1 for waiting on
                // confirm.
                if (menuSelection == 0) {
                    if (animFrame == 0) {
                        enqueue(3, 0);
                        enqueue(2, 0);
                    }
                    if (animFrame == 10) {
                        clearKeys();
                        setSoftKeyLabels(KEY_RETURN, KEY_NONE);
                        enqueue(15, menuSelection);
                        stopBgm();
                    }
                    if (++animFrame > 29) {
                        animFrame = 0;
                        menuSelection = 1;
                    }
                }
                else {
                    enqueue(15, menuSelection);
                    if (++animFrame > 3) {
                        animFrame = 4;
                        if (keyAction == 16) {
                            loadRecord(2);
                            menuSelection = 0;
                            if (flags[1] > 0) {
                                menuSelection = 1;
                            }
                            animFrame = 0;
                            gameState = 10;
                        }
                    }
                }
                break;
            case 100:
            case 101:
                if (animFrame == 0) {
                    vcr = 0;
                    if (entityState[0] == 1 || entityState[0] == 2) {
                        entityState[0] = 0;
                        entityTimer[0] = 0;
                    }
                    flashTimer = 0;
                    if (gameState == 100 && stage != 5) {
                        setSoftKeyLabels(KEY_RETURN2, mapLabel);
                    }
                    else {
                        setSoftKeyLabels(KEY_RETURN2, KEY_NONE);
                    }
                    if (gameState == 100) {
                        tick = 31;
                        enqueue(4, 0);
                    }
                    canSave = 1;
                    // Saving is blocked in stage 5, while chainCount is set, from the title (101),
                    // before progress 3 and while a bonus runs.
                    if (stage == 5 || chainCount > 0 || gameState == 101 || flags[1] < 3 || bonusTimer > 0) {
                        canSave = 0;
                    }
                    if (gameState == 100) {
                        enqueue(3, 0);
                        enqueue(2, 0);
                    }
                    animFrame = 1;
                }
                if (gameState == 100) {
                    enqueue(4, 0);
                    enqueue(40, 1);
                }
                else {
                    enqueue(40, 0);
                }
                oopsCount = 0;
                if (inputMode == 0) {
                    if (keyAction == 12) {
                        selectTech(-1);
                    }
                    else if (keyAction == 15) {
                        selectTech(1);
                    }
                    else if (keyAction == 16) {
                        oopsCount = 1;
                    }
                }
                else if (inputMode == 1) {
                    // blinkCounter cycles through 0, 1 and 2.
                    if (blinkCounter < 2) {
                        blinkCounter++;
                    }
                    else {
                        blinkCounter = 0;
                    }
                    if (keyAction == 12) {
                        // tempIndex is clamped to 0 to 3 and loopCount to 0 to 5. buyChoice
                        // changes only when tempIndex sits at an end.
                        tempIndex = --tempIndex >= 0 ? tempIndex : 0;
                        loopCount = --loopCount >= 0 ? loopCount : 0;
                        if (tempIndex == 0 && loopCount == 1) {
                            buyChoice = 1;
                        }
                        else if (tempIndex == 0 && loopCount == 0) {
                            buyChoice = 0;
                        }
                    }
                    else if (keyAction == 15) {
                        tempIndex = ++tempIndex <= 3 ? tempIndex : 3;
                        loopCount = ++loopCount <= 5 ? loopCount : 5;
                        System.out.println("curIndex=" + tempIndex);
                        if (tempIndex == 3 && loopCount == 4) {
                            buyChoice = 1;
                        }
                        else if (tempIndex == 3 && loopCount == 5) {
                            buyChoice = 2;
                        }
                    }
                    else if (keyAction == 16) {
                        oopsCount = 1;
                    }
                }
                else if (inputMode == 2) {
                    if (gameState == 101 && ++itemCounts[0] > itemCounts[1]) {
                        pressKey(21 + nextRandom(3));
                        itemCounts[0] = 0;
                        do {
                            itemCounts[1] = 3 + nextRandom(55);
                        } while (itemCounts[1] <= 16 && nextRandom(10) <= 4);
                    }
                    if (keyAction == 12) {
                        if (gameState == 100) {
                            // The in-game menu has eight rows and the title menu six. Rows 6 and 7
                            // can only be confirmed in game.
                            listIndex = (listIndex + 8 - 1) % 8;
                        }
                        else {
                            listIndex = (listIndex + 6 - 1) % 6;
                        }
                    }
                    else if (keyAction == 15) {
                        if (gameState == 100) {
                            listIndex = (listIndex + 1) % 8;
                        }
                        else {
                            listIndex = (listIndex + 1) % 6;
                        }
                    }
                    else if (listIndex == 1) {
                        int step = 0;
                        if (keyAction == 13) {
                            step = 10;
                        }
                        if (keyAction == 14 || keyAction == 16) {
                            step = 1;
                        }
                        if (step > 0) {
                            // Adding 10 modulo 11 steps down, so 3 becomes 2 and 0 wraps to 10.
                            // Adding 1 turns 10 into 0.
                            config[listIndex] = (byte) ((config[listIndex] + step) % 11);
                            setVolume(config[listIndex] * 10);
                        }
                    }
                    else if (keyAction == 16) {
                        switch (listIndex) {
                            case 0:
                                config[0] = (byte) (config[0] ^ 1);
                                if (config[0] == 0) {
                                    stopBgm();
                                    break;
                                }
                                playBgm();
                                break;

                            case 2:
                                config[3] = (byte) (config[3] ^ 1);
                                pulse(3);
                                pressKey(4);
                                break;

                            case 3:
                                System.out.println("\u5173\u4e8e\u6211\u4eec");
                                animFrame = 0;
                                stateArgs[0] = gameState;
                                gameState = 160;
                                break;

                            case 4:
                                // This cycles from 0 to 2 + config[9], so GameConstants.levelRates
                                // needs that many entries.
                                if (++config[5] > 2 + config[9]) {
                                    config[5] = 0;
                                }
                                setRightLabel(GameConstants.levelRates[config[5]]);
                                pressKey(4);
                                break;

                            case 5:
                                pressKey(4);
                                stateArgs[0] = gameState;
                                animFrame = 0;
                                gameState = 125;
                                break;

                            case 6:
                                pressKey(4);
                                animFrame = 0;
                                gameState = 105;
                                break;

                            case 7:
                                if (canSave == 1) {
                                    pressKey(4);
                                    stateArgs[0] = gameState;
                                    animFrame = 0;
                                    gameState = 110;
                                }
                                break;
                        }
                    }
                }
                if (gameState == 100) {
                    // Left and right switch tabs, except on rows 1 and 2 of tab 2, where row 1
                    // uses them for volume.
                    if (inputMode != 2 || listIndex != 1 && listIndex != 2) {
                        if (keyAction == 13) {
                            inputMode = (inputMode + 3 - 1) % 3;
                        }
                        else if (keyAction == 14) {
                            inputMode = (inputMode + 1) % 3;
                        }
                    }
                    if (keyAction == 17 || oopsCount == 1) {
                        pressKey(5);
                        // Settings are saved as record 1 on every exit from the menu.
                        saveRecord(1, config, 0, 30);
                        if (flags[11] + flags[12] > 0) {
                            setSoftKeyLabels(KEY_SELECT, convertLabel);
                        }
                        else {
                            setSoftKeyLabels(KEY_SELECT, KEY_NONE);
                        }
                        middleLabel = moreLabel;
                        animFrame = 0;
                        gameState = 40;
                    }
                    else if (keyAction == 18 && stage != 5) {
                        pressKey(4);
                        stateArgs[0] = gameState;
                        animTick = stageIndex;
                        animFrame = 0;
                        gameState = 120;
                    }
                }
                if (gameState == 101 && keyAction == 17) {
                    pressKey(5);
                    saveRecord(1, config, 0, 30);
                    animFrame = 0;
                    menuSelection = 2;
                    gameState = 10;
                }
                break;
            case 160:
                if (animFrame == 0) {
                    if (stateArgs[0] == 100) {
                        enqueue(3, 0);
                        enqueue(2, 0);
                        tick = 31;
                        enqueue(4, 0);
                    }
                    else {
                        enqueue(5, 1);
                    }
                    setSoftKeyLabels(KEY_RETURN2, KEY_NONE);
                    inputMode = 3;
                    animFrame = 1;
                }
                enqueue(50, 0);
                if (keyAction == 17 || keyAction == 16) {
                    pressKey(5);
                    inputMode = 2;
                    animFrame = 0;
                    // This returns to the state that opened this screen.
                    gameState = stateArgs[0];
                    System.out.println("gp=" + gameState);
                }
                break;
            case 170:
                // The labels are reset on every frame while this state is shown.
                setSoftKeyLabels("\u51B3\u5B9A", KEY_RETURN2);
                if (keyAction == 18) {
                    animFrame = 0;
                    gameState = stateArgs[0];
                    setSoftKeyLabels(KEY_SELECT, KEY_RETURN);
                } else if (keyAction == 12) {
                    // tmp is the shop cursor, clamped to 0 or 1.
                    tmp = --tmp < 0 ? 0 : tmp;
                }
                else if (keyAction == 15) {
                    tmp = ++tmp > 1 ? 1 : tmp;
                }
                else if (keyAction == 17) {
                    switch (tmp) {
                        case 0:
                            // The purchase is offered only below level 40. A level of 38 becomes
                            // 43 and is capped at 40.
                            if (flags[4] < 40 && frameTimer.purchase(2, "付费后立即升级5级,上限40级")) {
                                flags[4] += 5;
                                if (flags[4] > 40) {
                                    flags[4] = 40;
                                }
                                try {
                                    BaseCanvas.showScreen(new SplashScreen("升级成功到祠堂保存"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 1:
                            //攻击力提高
                            try {
                                loadSettings();
                                if (frameTimer.purchase(3, "付费后攻击力升5点，上限为100点")) {
                                    str_up += 5;
                                    saveSettings();
                                    try {
                                        BaseCanvas.showScreen(new SplashScreen("攻击力提高成功"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception ae) {
                            }
                            System.out.println("str_up=" + str_up);
                            break;
                    }
                }
                enqueue(60, 0);
        }
    }
}
