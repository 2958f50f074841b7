package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** J12 walking a room, J13 doors, stairs and warps. */
public class RoomTest extends Dungeon {

    Callable<Boolean> cell(final int cell) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("cellIndex") == cell;
            }
        };
    }

    @Test
    public void walkStopsAtWallsScrollsAndChangesRoomAtAnExit() throws Exception {
        newGame();
        walkToWall(Phone.DOWN);
        assertEquals(120, x());
        assertEquals(168, y()); // the bottom wall (class 3) stops the feet at row 8
        assertEquals(1, phone.i("dirs", 0));
        walk(Phone.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("cellIndex") == 11 && phone.i("scrollOffset") > 0;
            }
        });
        assertEquals(11, phone.i("cellIndex"));
        assertEquals(1, phone.i("flags", 50 + 11) & 1); // visited
        assertTrue(x() > 84);
        assertEquals(168, y());
    }

    @Test
    public void aWarpAndStairsLeadOnAndAVillageDoorLeadsIn() throws Exception {
        continueAt(1, 0, 11, 10, 13, 4); // R2, above the warp at (13,6)
        walk(Phone.DOWN, state(52));
        phone.waitState(40, 10000);
        assertEquals(11, phone.i("cellIndex"));
        assertEquals(384, x()); // warp table: tile (16,3), camera 20 * 12 px
        assertEquals(72, y());
        assertEquals(24000, phone.i("scrollOffset"));
        walk(Phone.DOWN, state(55)); // stairs down at (16,5)
        phone.waitState(40, 10000);
        assertEquals(2, phone.i("stageIndex"));
        assertEquals(12, phone.i("cellIndex")); // the cell of sector 2 under R2's right screen
        assertEquals(144, x());
        assertEquals(120, y());
        walk(Phone.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return x() >= 168;
            }
        });
        walk(Phone.LEFT, state(56)); // back onto the stairs up
        phone.waitState(40, 10000);
        assertEquals(1, phone.i("stageIndex"));
        assertEquals(11, phone.i("cellIndex"));
        phone.stop();

        continueAt(0, 5, 0, 0, 4, 3); // the village, below the door at (4,0)
        walk(Phone.UP, cell(1)); // door tile 45 at (4,0)
        assertEquals(108, x());
        walk(Phone.DOWN, cell(0)); // the house's bottom edge
        phone.waitState(40, 10000);
        assertEquals(72, x());
    }

    @Test
    public void aClassTwoTileStopsTheWalkerAcrossAndAlong() throws Exception {
        continueAt(1, 0, 11, 10, 16, 2); // R2, two tiles left of the class-2 block at (18,2)
        walkToWall(Phone.RIGHT);
        assertEquals(24 * 18 - 17, x()); // the right foot point (x + 16) stays left of it
        walk(Phone.DOWN, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return y() >= 96;
            }
        });
        walkToWall(Phone.RIGHT);
        assertEquals(24 * 19 - 17, x()); // under it, on to the room's wall
        walkToWall(Phone.UP);
        assertEquals(24 * 2 + 12, y()); // the top point (y + 12) stays below it
    }
}
