/*
 * Checks the title menu: the cursor wrapping over five items, exit from the last item, the values
 * a new game starts with, and the confirm prompt when a save already exists. The last test builds
 * a save with SaveTest.newGameAndSave and restarts, so the prompt comes from the stored record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.Callable;

import org.junit.Test;

/** J4 the title menu, J11 exit from it, J5 new game and its confirm prompt. */
public class TitleTest extends InGame {
    @Test
    public void cursorMovesOverTheFiveItemsAndTrackZeroPlays() throws Exception {
        phone = title(server);
        assertEquals(0, phone.i("bgmIndex"));
        // The sound playing is compared by identity with the first of bgmPlayers.
        assertSame(((Object[]) phone.get("bgmPlayers"))[0], phone.get("SoundPlayer.current"));
        // Item 0 shows entry 1400. UP wraps to item 4 (1404), and three DOWNs go 4 → 0 → 1 → 2,
        // giving 1402.
        waitEntry(phone, 30, 1400);
        phone.key(Phone.UP);
        waitEntry(phone, 30, 1404);
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        waitEntry(phone, 30, 1402);
    }

    @Test
    public void okOnTheLastItemClosesTheGame() throws Exception {
        phone = title(server);
        // UP from item 0 wraps to the last item.
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return phone.destroyed();
            }
        }, 5000);
    }

    @Test
    public void newGameRunsTheOpeningIntoTheFirstStage() throws Exception {
        newGame();
        assertEquals(118, phone.i("configId"));
        assertEquals(1, phone.i("stageIndex"));
        assertEquals(1, phone.i("flags", 1));
        assertEquals(12000, phone.i("spriteX", 0));
        assertEquals(10800, phone.i("spriteY", 0));
        assertEquals(40, phone.i("hitPoints", 0));
    }

    @Test
    public void newGameOverASaveAsksNoGoesBackYesStartsAfresh() throws Exception {
        phone = title(server);
        SaveTest.newGameAndSave(phone);
        phone.stop();
        phone = title(server);
        // With a save present, the cursor starts on item 1, so UP reaches item 0.
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitState(12, 5000);
        // The prompt opens on 1, and FIRE there goes back to the title, leaving flags[1] at 1.
        waitEntry(phone, 27, 1);
        phone.key(Phone.FIRE);
        phone.waitState(10, 5000);
        assertEquals(1, phone.i("flags", 1));

        phone.key(Phone.FIRE);
        phone.waitState(12, 5000);
        // DOWN moves to 0, and FIRE then starts afresh.
        phone.key(Phone.DOWN);
        waitEntry(phone, 27, 0);
        phone.key(Phone.FIRE);
        phone.waitState(40, 30000);
        assertEquals(118, phone.i("configId"));
        // spriteY 10800 differs from the 3600 a continue loads, which tells a fresh start apart
        // from the saved shrine. Flags 1 and 46 read 0 in record 2, so the save was overwritten.
        assertEquals(10800, phone.i("spriteY", 0));
        byte[] flags = Phone.record("pierreKN_P5", 2);
        assertEquals(0, flags[1]);
        assertEquals(0, flags[46]);
    }
}
