/*
 * Plays a fixed 50-step splash animation: runGame advances frame and phase with pauses between
 * steps, while paint draws from the same fields. Phase 0 moves one sprite along frameTable. From
 * frame 29, phase 1 also slides frame 0 of the sheet in along slideTable. From frame 44, phase 2
 * adds frames 7 to 11 and, when flag bit 1 is set, the second sheet. A key press jumps to the
 * final state, and paint draws nothing once loading is false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class LoadingScreen
        extends GameCanvas {
    private byte flags;
    private int phase;
    private int frame;
    private boolean loading;
    private int offsetX;
    private int offsetY;
    private SpriteSheet sprite;
    private SpriteSheet smallSprite;

    /**
     * One row per frame: the sprite frame index, then the x and y offsets from the centred origin.
     * paint clamps its index to 44, the last row.
     */
    private static final int frameTable[][] = {
            {1, -60, -12},
            {1, -42, -6},
            {1, -24, 6},
            {2, -6, 18},
            {1, 0, 12},
            {3, 6, 6},
            {1, 12, 12},
            {2, 18, 18},
            {1, 24, 12},
            {3, 30, 6},
            {1, 36, 12},
            {2, 42, 18},
            {1, 48, 12},
            {3, 54, 6},
            {1, 60, 12},
            {2, 66, 18},
            {1, 66, 12},
            {3, 66, 6},
            {1, 66, 12},
            {2, 66, 18},
            {4, 60, 12},
            {5, 54, 6},
            {6, 48, -6},
            {6, 54, 0},
            {6, 48, -6},
            {6, 54, 0},
            {6, 48, -6},
            {5, 54, 6},
            {4, 60, 12},
            {2, 66, 18},
            {1, 48, 12},
            {3, 36, 6},
            {1, 24, 12},
            {2, 12, 18},
            {1, 6, 12},
            {2, -12, 18},
            {1, -12, 12},
            {3, -12, 6},
            {1, -12, 12},
            {2, -12, 18},
            {1, -12, 0},
            {1, -6, -18},
            {3, 0, -30},
            {1, 11, -12},
            {1, 11, 0}
    };

    /**
     * Offsets for the sliding frame 0 during phase 1, easing x from 162 to 0 over seven frames;
     * the last row holds it in place.
     */
    private static final int slideTable[][] = {
            {162, 0},
            {126, 0},
            {84, 0},
            {42, 0},
            {18, 0},
            {6, 0},
            {0, 0}
    };

    public LoadingScreen() {
        this((byte) 0);
    }

    public LoadingScreen(byte flags) {
        this.flags = flags;
    }

    public GameCanvas runGame()
            throws Exception {
        super.setBackgroundColor(0xFFFFFF);

        sprite = SpriteSheet.load("j_loading.png",
                new short[][]{
                        {0x90, 0x1e, 0, 0},
                        {6, 6, 0x90, 0},
                        {6, 6, 0x96, 0},
                        {6, 6, 0x9c, 0},
                        {6, 0xc, 0x90, 6},
                        {0xc, 0xc, 0x90, 0x12},
                        {0xc, 0x18, 0x9c, 6},
                        {0x12, 6, 0, 0x24},
                        {0x12, 6, 18, 0x24},
                        {0x12, 6, 36, 0x24},
                        {0x12, 6, 54, 0x24},
                        {0x12, 6, 72, 0x24}
                },
                null
        );
        // Centres frame 0 of the sheet on screen, and every drawing offset is relative to this
        // point. For example, a 176-pixel-wide screen with a 144-pixel frame gives offsetX 16.
        offsetX = (GameCanvas.screenWidth - sprite.getFrameWidth(0)) / 2;
        offsetY = (GameCanvas.screenHeight - sprite.getFrameHeight(0)) / 2;
        if ((flags & 1) > 0) {
            smallSprite = SpriteSheet.load("j_loading_sc.png",
                    new short[][]{
                            {0x4e, 0x12, 0, 0},
                            {0x4e, 0x12, 0, 0x12},
                            {0x4e, 0x12, 0, 0x24},
                            {0x4e, 0x12, 0, 0x36},
                            {0x4e, 0x12, 0, 0x48}
                    },
                    null
            );
        }

        loading = true;

        // 50 ms per step, 150 ms from frame 44, and 1000 ms for the last step, so the final
        // picture stays up.
        int frameDelay = 50;
        for (int step = 0; step < 50; step++) {
            // a pressed key skips to the last frame
            if (GameCanvas.pressedKey != 0) {
                // Setting step to 49 makes this the last pass, which also gets the long pause.
                resetKeys();
                frame = 49;
                step = 49;
                phase = 2;
            }

            switch (frame) {
                case 29:
                    phase = 1;
                    break;
                case 44:
                    phase = 2;
                    frameDelay = 150;
                    break;
                default:
                    break;
            }

            if (step == 49) {
                frameDelay = 1000;
            }

            GameCanvas.sleep(frameDelay);

            frame++;
        }

        loading = false;
        sprite = null;

        return null;
    }

    public void paint(Graphics g) {
        // runGame may clear the field while this paint runs, so the sheet is read once.
        SpriteSheet sprite = this.sprite;
        if (!loading || sprite == null) {
            return;
        }
        int slideIndex = 0;
        // The cases fall through without break, so phase 2 also draws the phase 1 and phase 0
        // layers, and phase 1 also draws phase 0.
        switch (phase) {
            case 2:
                // Frames 44 to 48 pick sheet frames 7 to 11, and later frames stay on 11.
                slideIndex = frame - 44;
                if (slideIndex > 4) {
                    slideIndex = 4;
                }
                sprite.drawFrame(g, slideIndex + 7, offsetX + 144, offsetY + 18);
                if ((flags & 1) > 0) {
                    smallSprite.drawFrame(g, slideIndex, offsetX + 66, offsetY + 30);
                }
            case 1:
                // For example, frame 31 gives row 2 and x offset 84; from frame 35 the row stays
                // at 6, offset 0.
                slideIndex = frame - 29;
                if (slideIndex > slideTable.length - 1) {
                    slideIndex = slideTable.length - 1;
                }
                sprite.drawFrame(g, 0, offsetX + slideTable[slideIndex][0],
                        offsetY + slideTable[slideIndex][1]
                );
            case 0:
                slideIndex = frame;
                if (slideIndex > 44) {
                    slideIndex = 44;
                }
                sprite.drawFrame(g, frameTable[slideIndex][0],
                        offsetX + frameTable[slideIndex][1],
                        offsetY + frameTable[slideIndex][2]
                );
                break;
        }
    }
}
