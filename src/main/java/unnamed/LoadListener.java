/*
 * Drives a loading progress value on a 0–81 scale as callbacks arrive. Each onTick, onString or
 * onSound call counts one tick, and advance then steps progress up to tickCount*81/maxTicks,
 * sleeping 10 ms per step. maxTicks and stepLimit must be nonzero before the first callback, or
 * the divisions throw.
 */
package unnamed;

public class LoadListener {
    public GameCanvas owner;
    public int hitLimit;
    public int stepLimit;
    public int maxTicks;
    public int tickCount;
    public int stepCounter;
    public int frameCounter;
    public boolean finished;
    public static boolean soundEnabled;
    public int progress;
    public int targetProgress;
    public static final short frameRects[][] = {{0xa8, 0x24, 0, 0},
            {0xa8, 0x18, 0, 0x24}, {6, 0xc, 0xa8, 0}};
    private static final short palette1[][] = {{14, 114, 211}, {18, 49, 87},
            {18, 49, 87}, {32, 86, 153}, {32, 86, 153}, {45, 121, 215}};
    private static final short palette2[] = {66, 72, 66, 70, 68, 66};
    private static final short palette3[] = {78, 84, 68, 80, 76, 72};

    /**
     * With maxTicks 10, three ticks give a target of 24. Progress climbs by one per step while
     * stepCounter*81/stepLimit keeps up, and jumps to 81 once stepCounter reaches stepLimit. Every
     * fourth step advances frameCounter, which wraps to 0 at hitLimit and sets finished.
     */
    private void advance() {
        tickCount++;
        if (tickCount > maxTicks) {
            tickCount = maxTicks;
        }
        targetProgress = tickCount * 81 / maxTicks;
        while (progress < targetProgress) {
            stepCounter++;
            if (stepCounter > stepLimit) {
                stepCounter = stepLimit;
            }
            if (stepCounter * 81 / stepLimit >= progress) {
                progress = stepCounter == stepLimit ? 81 : progress + 1;
            }
            if (stepCounter % 4 == 0) {
                frameCounter++;
                if (frameCounter == hitLimit) {
                    frameCounter = 0;
                    if (!finished) {
                        finished = true;
                    }
                }
            }
            GameCanvas.sleep(10L);
        }
    }

    public void onTick(Object arg) {
        advance();
    }

    public void onString(String text) {
        advance();
    }

    public void onSound(SoundPlayer sound) {
        advance();
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }
}
