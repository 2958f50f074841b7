/*
 * Plays through story events: leaving the dungeon for the village and travelling back, talking to
 * a villager, the boss, contact damage, pits and game over, and the ending that unlocks new game
 * plus. Each test starts from a new game or from a position given to continueAt or continueWith.
 * It then moves with walk and fireUntil, which stop on a condition such as a game state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** J19 leave the dungeon and travel, J21 talk, J24 boss, J25 damage, pits, game over, J26 ending. */
public class StoryTest extends Dungeon {

    @Test
    public void leaveTheDungeonForTheVillageAndTravelBack() throws Exception {
        newGame();
        walkToWall(Phone.LEFT);
        walkToWall(Phone.UP);
        // Walking left and then up to the walls ends at 17, 12, beside the base room's left exit.
        assertEquals(17, x());
        assertEquals(12, y());
        walk(Phone.LEFT, state(110)); // the base room's left edge asks (exit byte 2)
        phone.key(Phone.UP); // 是
        phone.key(Phone.FIRE);
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("stage") == 5 && phone.i("gameState") == 40;
            }
        }, 10000);
        // Arriving in the village gives configId 55, stage 5 and stageIndex 0. Travelling back to
        // 密林 gives configId 50, stage 0 and stageIndex 1.
        assertEquals(55, phone.i("configId"));
        assertEquals(0, phone.i("stageIndex"));
        walk(Phone.DOWN, state(115)); // the village's bottom edge
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("animFrame") == 2; // the list takes keys from its second frame
            }
        }, 5000);
        phone.key(Phone.FIRE); // 密林
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("stageIndex") == 1 && phone.i("gameState") == 40;
            }
        }, 10000);
        assertEquals(50, phone.i("configId"));
        assertEquals(0, phone.i("stage"));
    }

    @Test
    public void talkingToAVillagerShowsHisMessage() throws Exception {
        continueAt(0, 5, 0, 0, 3, 5);
        walk(Phone.LEFT, state(150)); // the villager at (1,5), before a held key repeats
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("textCode") == 0;
            }
        }, 5000);
        // Once textCode reads 0, the message is checked by its first two glyphs, and FIRE is
        // pressed until play resumes in state 40.
        assertEquals(220, phone.i("configId"));
        char[] glyphs = (char[]) phone.get("glyphChars");
        assertEquals("你好", new String(glyphs, 0, 2));
        fireUntil(state(40));
    }

    @Test
    public void defeatingTheBossPlaysItsScene() throws Exception {
        continueAt(1, 0, 2, 0, 8, 1);
        // The search for unit type 114 starts at slot 1, leaving out slot 0, which these tests
        // read as the player's.
        int boss = 1;
        while (phone.i("unitType", boss) != 114) {
            boss++;
        }
        fireUntil(state(42));
        phone.waitState(40, 10000);
        // The slot found before the fight reads -1 once the scene has ended.
        assertEquals(-1, phone.i("unitType", boss));
    }

    @Test
    public void enemyContactCostsItsAttackLessAThirdOfTheDefence() throws Exception {
        newGame();
        walk(Phone.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("hitPoints", 0) < 40; // the enemy walks up column 8 into the player
            }
        });
        // In integer arithmetic, 5/3 = 1 and (5 - 1) * 3 / 4 = 3, so hit points fall from 40 to
        // 37.
        assertEquals(40 - (5 - 5 / 3) * 3 / 4, phone.i("hitPoints", 0)); // (5 - 1) * 0.75..0.85
    }

    @Test
    public void pitsCostAnEighthOfHpUntilGameOverReturnsToTheTitle() throws Exception {
        continueAt(1, 0, 11, 0, 2, 3); // above the pit at (2,5)
        assertEquals(40, phone.i("hitPoints", 0));
        walk(Phone.DOWN, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // An eighth of 40 is 5, so one pit leaves 35.
                return phone.i("hitPoints", 0) == 35;
            }
        });
        phone.waitState(40, 5000);
        assertEquals(48, x()); // back at the respawn point
        assertEquals(72, y());
        // Walking down keeps falling until state 140 is reached with 0 hit points, and the title
        // then comes up with menuSelection 1.
        walk(Phone.DOWN, state(140));
        assertEquals(0, phone.i("hitPoints", 0));
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("menuSelection") == 1;
            }
        }, 10000);
        fireUntil(state(10));
    }

    @Test
    public void theEndingUnlocksNewGamePlusWhichKeepsTheItems() throws Exception {
        // config[13] is set before continuing so the test can see whether it survives into new
        // game plus.
        byte[] config = config();
        config[13] = 1; // an item found in this play
        continueWith(save(1, 0, 0, 0, 2, 3), config);
        walk(Phone.UP, state(10)); // the sign at (2,1) runs script 100: opcode 240
        // The ending sets config[9] to 1 and writes it straight to byte 9 of record 1. In
        // SettingsTest, the same value widens the speed cycle.
        assertEquals(1, phone.i("config", 9));
        assertEquals(1, Phone.record("pierreKN_P5", 1)[9]);
        phone.key(Phone.UP); // New game
        phone.key(Phone.FIRE);
        phone.waitState(12, 5000);
        assertEquals(1, phone.i("dataOffset")); // prompt 28
        phone.key(Phone.UP); // 是
        phone.key(Phone.FIRE);
        phone.waitState(40, 10000);
        // flags[13] carries the item from config[13], while flags[4] at 1 and cellIndex 0 match a
        // fresh start.
        assertEquals(1, phone.i("flags", 13));
        assertEquals(1, phone.i("flags", 4));
        assertTrue(phone.i("cellIndex") == 0);
    }
}
