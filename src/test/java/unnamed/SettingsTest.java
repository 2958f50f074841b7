/*
 * Walks the settings menu by key presses, both from the title and from the in-game system tab,
 * checking config, frameDelay and record 1 of pierreKN_P5. openSettingsRow opens the title's
 * settings and moves the cursor, then waits on menuRow so later keys land on the intended row. The
 * rows used here are 0 music, 1 volume, 2 a toggle kept in config[3], 3 About, 4 speed in
 * config[5] and 5 Help.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J7 settings from the title and in game, J8 about, J9 help. */
public class SettingsTest extends InGame {
    /** Title → Settings, then the cursor down to that row. */
    private void openSettingsRow(int row) throws Exception {
        phone = title(server);
        // Two DOWNs from title item 0 reach Settings. State 101 is the settings screen, which
        // About and Help both return to.
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitState(101, 5000);
        for (int k = 0; k < row; k++) {
            phone.key(Phone.DOWN);
        }
        // Waiting on menuRow confirms every DOWN was handled before the caller sends more keys.
        waitValue(phone, "menuRow", -1, row);
    }

    private void keys(int code, int times) throws Exception {
        for (int k = 0; k < times; k++) {
            phone.key(code);
        }
    }

    @Test
    public void titleSettingsChangeMusicVolumeVibrationSpeedAndLskSavesThem() throws Exception {
        openSettingsRow(0);
        phone.key(Phone.FIRE);
        phone.key(Phone.DOWN);
        phone.key(Phone.LEFT);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        keys(Phone.DOWN, 2);
        phone.key(Phone.FIRE);
        // Two DOWNs from row 2 reach the speed row, and one FIRE turns speed 1 into 2, which runs
        // at frame delay 70.
        waitValue(phone, "config", 5, 2);
        assertEquals(70, phone.i("frameDelay"));
        // LSK saves and leaves for the title, whose cursor is still on Settings, item 2.
        phone.key(Phone.LSK);
        phone.waitState(10, 5000);
        assertEquals(2, phone.i("menuSelection"));
        byte[] config = Phone.record("pierreKN_P5", 1);
        // Record 1 shows music off (0), volume 9 (10 stepped left once), byte 3 at 0 after the row
        // 2 toggle, and speed 2.
        assertArrayEquals(new byte[]{0, 9, 10, 0, 1, 2}, java.util.Arrays.copyOf(config, 6));
    }

    @Test
    public void inGameSystemTabChangesASettingAndClosingSavesIt() throws Exception {
        newGame();
        phone.key(Phone.LSK);
        phone.waitState(100, 5000);
        // Two RIGHTs reach tab 2, where row 2 turns config[3] to 0 just as the title settings do.
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        waitValue(phone, "menuTab", -1, 2);
        keys(Phone.DOWN, 2);
        phone.key(Phone.FIRE);
        waitValue(phone, "config", 3, 0);
        phone.key(Phone.LSK);
        phone.waitState(40, 5000);
        // Closing the menu with LSK, with no save point involved, writes byte 3 of record 1.
        assertEquals(0, Phone.record("pierreKN_P5", 1)[3]);
    }

    @Test
    public void aboutOpensFromSettingsAndLskGoesBack() throws Exception {
        openSettingsRow(3);
        phone.key(Phone.FIRE);
        phone.waitState(160, 5000);
        // Coming back from About leaves menuTab at 2.
        waitEntry(phone, 50, 0);
        phone.key(Phone.LSK);
        phone.waitState(101, 5000);
        assertEquals(2, phone.i("menuTab"));
    }

    @Test
    public void helpPagesTurnBothWaysAndWrapThenOkGoesBack() throws Exception {
        openSettingsRow(5);
        phone.key(Phone.FIRE);
        phone.waitState(125, 5000);
        waitEntry(phone, 39, 0);
        // DOWN and RIGHT both turn a page forward, so scrollPos goes 0 → 2. Then UP and two LEFTs
        // turn three back: 2 → 1 → 0 → 17, wrapping to the last page.
        phone.key(Phone.DOWN);
        phone.key(Phone.RIGHT);
        waitValue(phone, "scrollPos", -1, 2);
        phone.key(Phone.UP);
        keys(Phone.LEFT, 2);
        waitValue(phone, "scrollPos", -1, 17);
        phone.key(Phone.FIRE);
        phone.waitState(101, 5000);
    }

    /** Volume steps modulo 11 both ways (0 pauses the music); speed cycles 0..2+config[9] with levelRates. */
    @Test
    public void volumeWrapsAndSpeedCyclesThroughLevelRates() throws Exception {
        openSettingsRow(1);
        // Volume starts at 10 and steps modulo 11. RIGHT gives (10 + 1) % 11 = 0, which pauses the
        // music. LEFT gives 10 back, resumes the music and sets the player level to 100.
        phone.key(Phone.RIGHT);
        waitValue(phone, "config", 1, 0);
        assertEquals(1, phone.i("SoundPlayer.paused"));
        phone.key(Phone.LEFT);
        waitValue(phone, "config", 1, 10);
        assertEquals(0, phone.i("SoundPlayer.paused"));
        assertEquals(100, phone.i("SoundPlayer.volumeLevel"));

        keys(Phone.DOWN, 3);
        // With config[9] at 0, speed cycles over three values from 1: 2, 0, 1, at frame delays 70,
        // 90 and 80.
        int[] speeds = {2, 0, 1};
        int[] rates = {70, 90, 80};
        for (int k = 0; k < 3; k++) {
            phone.key(Phone.FIRE);
            waitValue(phone, "config", 5, speeds[k]);
            assertEquals(rates[k], phone.i("frameDelay"));
        }
        ((byte[]) phone.get("config"))[9] = 1;
        keys(Phone.FIRE, 2);
        waitValue(phone, "config", 5, 3);
        assertEquals(50, phone.i("frameDelay"));
        phone.key(Phone.FIRE);
        waitValue(phone, "config", 5, 0);
    }

    /**
     * The title's settings have rows 0..5. A game left with the menu on row 6 (row 6, 否, close,
     * then game over) must not carry it there, where OK would open "return to title?" and its 否
     * the in-game menu.
     */
    @Test
    public void titleSettingsNeverOpenOnTheInGameRows() throws Exception {
        phone = title(server);
        // Row 6 is planted as an in-game menu would leave it, and opening the title's settings
        // must reset it to 0.
        phone.set("menuRow", 6);
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitState(101, 5000);
        assertEquals(0, phone.i("menuRow"));
        // FIRE on row 0 toggles config[0] to 0 and the state stays 101, so no in-game prompt
        // opened.
        phone.key(Phone.FIRE);
        waitValue(phone, "config", 0, 0);
        assertEquals(101, phone.i("gameState"));
    }
}
