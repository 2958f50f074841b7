package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** J16 the in-game menu, J17 the dungeon map. */
public class MenuTest extends InGame {

    @Test
    public void leftSoftKeyOpensTheMenuWhoseTabsTurnAndItCloses() throws Exception {
        newGame();
        // Taken before any key, so the final assertSame proves the game stored no new error object
        // while the menu or map was drawn.
        Object error = phone.get("lastError");
        phone.key(Phone.LSK);
        phone.waitState(100, 3000);
        assertEquals(0, phone.i("menuTab"));
        assertEquals("\u8fd4\u56de", phone.get("softLeft"));
        assertEquals("\u5730\u56fe", phone.get("softCenter"));
        // key() sleeps about 400 ms after the release, so menuTab can be read at once; two RIGHTs
        // reach 2 and one LEFT returns to 1, one tab per press.
        phone.key(Phone.RIGHT);
        assertEquals(1, phone.i("menuTab"));
        phone.key(Phone.RIGHT);
        assertEquals(2, phone.i("menuTab"));
        phone.key(Phone.LEFT);
        assertEquals(1, phone.i("menuTab"));
        // FIRE closes the menu back to play; a second LSK inside the menu does the same and
        // restores the play screen's left label.
        phone.key(Phone.FIRE);
        phone.waitState(40, 3000);
        phone.key(Phone.LSK);
        phone.waitState(100, 3000);
        phone.key(Phone.LSK);
        phone.waitState(40, 3000);
        assertEquals("\u9009\u5355", phone.get("softLeft"));
        assertSame("no paint fault", error, phone.get("lastError"));
    }

    @Test
    public void rightSoftKeyInTheMenuShowsTheMapOfTheSectorsOfTheStage() throws Exception {
        newGame();
        Object error = phone.get("lastError");
        phone.key(Phone.LSK);
        phone.waitState(100, 3000);
        // RSK from the menu opens the map with its cursor on sector 1.
        phone.key(Phone.RSK);
        phone.waitState(120, 3000);
        assertEquals(1, phone.i("mapCursor"));
        // Up: the next sector of stage 0 (in the base data 2..28 are stage 0); Down: back, not to
        // sector 0 (the village).
        phone.key(Phone.UP);
        assertEquals(2, phone.i("mapCursor"));
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        assertEquals(1, phone.i("mapCursor"));
        assertSame("no paint fault", error, phone.get("lastError"));
        // From here the map and the menu switch back and forth: LSK and RSK on the map lead to the
        // menu, RSK on the menu leads to the map, and FIRE on the map returns to the menu.
        phone.key(Phone.LSK);
        phone.waitState(100, 3000);
        phone.key(Phone.RSK);
        phone.waitState(120, 3000);
        phone.key(Phone.RSK);
        phone.waitState(100, 3000);
        phone.key(Phone.RSK);
        phone.waitState(120, 3000);
        phone.key(Phone.FIRE);
        phone.waitState(100, 3000);
    }
}
