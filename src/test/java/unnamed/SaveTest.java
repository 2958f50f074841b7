/*
 * Drives the game on a Phone through saving at the shrine, continuing after a restart and
 * returning to the title, and checks both live fields and the bytes written to record stores.
 * startToTitle and newGameAndSave are static so TitleTest can reuse them to build a save before
 * its own checks. The last test calls saveRecord and loadRecord directly by reflection to pin down
 * the layout of record 2 of pierreKN_P5 and what loading rebuilds from it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

import server.StandInServer;

/** J18 save at a shrine, J6 continue after a restart, J20 return to the title; the save record. */
public class SaveTest extends InGame {
    /** Starts the MIDlet and waits until the title takes keys. */
    static Phone startToTitle(StandInServer server) throws Exception {
        // The Gmode-Servlet-URL property sends the game's server POSTs to the given server's
        // /servlet path, whose answer carries the picture base URL.
        final Phone phone = Phone.start("Gmode-Servlet-URL: " + server.base + "/servlet");
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("gameState") == 10 && phone.i("animFrame") == 1;
            }
        }, 60000);
        return phone;
    }

    /** From the title: new game, then walk up into the shrine until the save is done. */
    static void newGameAndSave(final Phone phone) throws Exception {
        phone.key(Phone.FIRE);
        phone.waitState(40, 30000);
        // UP is held with keyPressed rather than tapped, so the player keeps walking until state
        // 45. Only then is it released, and the wait for 40 shows play has resumed after the save.
        phone.display().keyPressed(Phone.UP);
        phone.waitState(45, 20000);
        phone.display().keyReleased(Phone.UP);
        phone.waitState(40, 10000);
    }

    /**
     * Half-open slice: from is included and to is not, so bytes(a, 45, 48) yields a[45], a[46] and
     * a[47].
     */
    private static byte[] bytes(byte[] a, int from, int to) {
        return java.util.Arrays.copyOfRange(a, from, to);
    }

    @Test
    public void walkingUpIntoTheShrineSavesThePlaceAndProgress() throws Exception {
        phone = title(server);
        newGameAndSave(phone);
        // The same three values, 0, 5 and 3, must appear both in the live flags and at bytes 45 to
        // 47 of record 2.
        assertEquals(0, phone.i("flags", 45));
        assertEquals(5, phone.i("flags", 46));
        assertEquals(3, phone.i("flags", 47));
        byte[] flags = Phone.record("pierreKN_P5", 2);
        assertArrayEquals(new byte[]{1, 1, 0, 0, 1}, bytes(flags, 0, 5));
        assertArrayEquals(new byte[]{0, 5, 3}, bytes(flags, 45, 48));
        // Record 1 keeps its 30-byte length, the same length StartTest finds at first start.
        // joymaster_record holds a separate 6-byte record whose last byte is 1.
        assertEquals(30, Phone.record("pierreKN_P5", 1).length);
        byte[] settings = Phone.record("joymaster_record", 1);
        assertEquals(6, settings.length);
        assertEquals(1, settings[5]);
    }

    @Test
    public void continueAfterARestartPutsThePlayerAtTheShrine() throws Exception {
        phone = title(server);
        newGameAndSave(phone);
        // Stopping the phone drops all in-memory state, so whatever is seen after the restart must
        // come from the record stores.
        phone.stop();
        phone = title(server);
        // With a save present, the title cursor starts on item 1, so FIRE alone picks it.
        assertEquals(1, phone.i("menuSelection"));
        phone.key(Phone.FIRE);
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("configId") == 1 && phone.i("gameState") == 40;
            }
        }, 20000);
        assertEquals(1, phone.i("stageIndex"));
        // 12000, 3600 is the shrine spot. The reflection test gets the same pair back after saving
        // flags 46 and 47 as 5 and 3.
        assertEquals(12000, phone.i("spriteX", 0));
        assertEquals(3600, phone.i("spriteY", 0));
        assertEquals(2, phone.i("bgmIndex"));
    }

    @Test
    public void returnToTheTitleDropsProgressNotSaved() throws Exception {
        newGame();
        assertEquals(1, phone.i("flags", 1));
        // LSK opens the in-game menu. LEFT from the first tab lands on tab 2, the tab two RIGHTs
        // reach in SettingsTest, and two UPs from the top wrap to row 6.
        phone.key(Phone.LSK);
        phone.waitState(100, 5000);
        phone.key(Phone.LEFT);
        waitValue(phone, "menuTab", -1, 2);
        phone.key(Phone.UP);
        phone.key(Phone.UP);
        waitValue(phone, "menuRow", -1, 6);
        phone.key(Phone.FIRE);
        phone.waitState(105, 5000);
        // The prompt opens on selection 1, and UP moves it to 0 before FIRE confirms the return.
        assertEquals(1, phone.i("menuSelection"));
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitState(10, 5000);
        // flags[1] is back at 0 and the title cursor is on 0, so nothing from the unsaved game
        // survived.
        assertEquals(0, phone.i("flags", 1));
        assertEquals(0, phone.i("menuSelection"));
    }

    /** saveRecord(2) copies place and coins into flags; loadRecord(2) gives them back. */
    @Test
    public void saveRecordLayoutAndLoadRecordRestoresPlaceAndCoins() throws Exception {
        phone = title(server);
        Object game = phone.game();
        // getMethod finds only public methods, so saveRecord(int, byte[], int, int) and
        // loadRecord(int) must stay public with exactly these parameter types.
        java.lang.reflect.Method save = game.getClass().getMethod("saveRecord", int.class, byte[].class, int.class, int.class);
        java.lang.reflect.Method load = game.getClass().getMethod("loadRecord", int.class);
        phone.set("stageIndex", 7);
        phone.set("stage", 3);
        phone.set("cellIndex", 9);
        phone.set("experience", 123456);
        byte[] flags = (byte[]) phone.get("flags");
        flags[45] = 2;
        flags[46] = 5;
        flags[47] = 3;
        // Writes record 2 from flags starting at offset 0 with 2000 bytes, the length StartTest
        // waits for in record 2.
        save.invoke(game, 2, flags, 0, 2000);
        byte[] rec = Phone.record("pierreKN_P5", 2);
        // Bytes 0 to 3 hold stageIndex 7, a 0, stage 3 and cellIndex 9.
        assertArrayEquals(new byte[]{7, 0, 3, 9}, bytes(rec, 0, 4));
        // Experience is stored as base-100 digit pairs, most significant first: 123456 = 12*10000
        // + 34*100 + 56 gives 12, 34, 56 at bytes 7 to 9.
        assertArrayEquals(new byte[]{12, 34, 56}, bytes(rec, 7, 10));

        // Clearing these fields first makes sure the values checked next come from the record, not
        // from what was left in memory.
        phone.set("stageIndex", 0);
        phone.set("experience", 0);
        load.invoke(game, 2);
        assertEquals(7, phone.i("stageIndex"));
        assertEquals(3, phone.i("stage"));
        assertEquals(9, phone.i("cellIndex"));
        assertEquals(123456, phone.i("experience"));
        // scrollOffset is rebuilt on load rather than read back. Stage 3 gives 4800, and saving
        // and loading with stage 5 below gives 144000.
        assertEquals(4800, phone.i("scrollOffset"));
        assertEquals(12000, phone.i("spriteX", 0));
        assertEquals(3600, phone.i("spriteY", 0));

        phone.set("stage", 5);
        save.invoke(game, 2, phone.get("flags"), 0, 2000);
        load.invoke(game, 2);
        assertEquals(144000, phone.i("scrollOffset"));
    }
}
