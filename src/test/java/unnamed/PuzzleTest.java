package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

/** J22 treasure, J23 room puzzles (R2 is stage-0 cell 11, its event records are flags 600..604). */
public class PuzzleTest extends Dungeon {

    Callable<Boolean> flag(final int k, final int value) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("flags", k) == value;
            }
        };
    }

    @Test
    public void treasureGivesTheItemForTheGameAndForNewGamePlus() throws Exception {
        continueAt(1, 0, 11, 10, 12, 3);
        walk(Phone.UP, flag(13, 1)); // the chest (overlay 37) at (12,1) stops the player
        assertEquals(90, phone.i("gameState"));
        assertEquals(1, phone.i("config", 13));
        assertEquals(1, phone.i("flags", 602)); // its event record: taken for good
        assertEquals(-1, overlay(12, 1));
        fireUntil(state(40));
    }

    @Test
    public void floorSwitchOpensTheGate() throws Exception {
        continueAt(1, 0, 11, 0, 5, 6);
        assertEquals(20, overlay(3, 1));
        walk(Phone.UP, flag(600, 1)); // switch at (5,4)
        phone.waitState(72, 5000);
        phone.waitState(40, 5000);
        assertEquals(11, overlay(5, 4));
        assertEquals(21, overlay(3, 1));
        assertEquals(1, phone.i("flags", 601));
    }

    @Test
    public void pushBlockSlidesToTheNextFreeTile() throws Exception {
        continueAt(1, 0, 11, 0, 5, 3);
        walk(Phone.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return overlay(7, 3) == -1;
            }
        });
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return overlay(8, 3) == 6 || overlay(9, 3) == 6;
            }
        }, 5000);
        assertEquals(-1, overlay(7, 3));
    }

    @Test
    public void aKeyOpensTheLockedDoor() throws Exception {
        continueAt(1, 0, 11, 0, 10, 6);
        walk(Phone.UP, flag(603, 1)); // the key at (10,4), then the door (overlay 8) at (10,1)
        assertEquals(-1, overlay(10, 1));
        assertEquals(0, phone.i("flags", 148)); // the key was spent
        assertEquals(2, phone.i("flags", 50 + 11) & 2); // and is not given again
    }

    @Test
    public void monsterRoomLocksUntilItsEnemiesAreGone() throws Exception {
        continueAt(1, 0, 11, 0, 8, 6);
        walk(Phone.DOWN, state(68));
        phone.waitState(40, 5000);
        assertEquals(1, phone.i("cellIndex"));
        assertEquals(1, phone.i("bonusTimer"));
        assertEquals(20, overlay(8, 0)); // the way back is shut
        fireUntil(state(69));
        phone.waitState(40, 5000);
        assertEquals(21, overlay(8, 0));
        assertEquals(32, phone.i("flags", 50 + 1) & 32);
    }

    @Test
    public void doneEventRecordsShapeTheRoomOnLoad() throws Exception {
        byte[] flags = save(1, 0, 11, 0, 3, 3); // R2, under the gate at (3,1)
        for (int k = 600; k <= 603; k++) {
            flags[k] = 1;
        }
        continueWith(flags, config());
        assertEquals(11, overlay(5, 4)); // switch kind 10: +1
        assertEquals(21, overlay(3, 1)); // gate kind 20: +1, open
        assertEquals(-1, overlay(12, 1)); // treasure and locked door: gone
        assertEquals(-1, overlay(10, 1));
        walkToWall(Phone.UP);
        assertEquals(12, y()); // through the open gate to the top wall
    }
}
