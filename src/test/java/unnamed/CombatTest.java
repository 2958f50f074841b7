/*
 * Combat tests that play a continued save in the emulator. enemy() and count() scan unit slots 1
 * to 95 by unitType; slot 0 is the player, whose sprite the tests steer. One test walks and shoots
 * until the enemy is gone, while a watcher thread records the hit points left after the first hit.
 * The others hold or press keys and check the spawned units, the player's state and the technique
 * index in flags[49].
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** J14 the attack, enemy death, EXP and level up, the owned techniques; J15 switching them. */
public class CombatTest extends InGame {

    /** The slot of the room's enemy, -1 when it is gone. */
    int enemy() throws Exception {
        for (int k = 1; k < 96; k++) {
            if (phone.i("unitType", k) == 100) {
                return k;
            }
        }
        return -1;
    }

    @Test
    public void twoShotsKillTheEnemyAndItsExpLevelsUp() throws Exception {
        continueSave(true, 9, 17);
        assertEquals(17, phone.i("experience"));
        assertEquals(40, phone.i("hitPoints", 0));
        final int e = enemy();
        // The array lets the watcher thread write the value; it stays 10 until a hit is seen.
        final int[] hp = {10};
        // The first hit is read every few ms: a poll between key presses may come after the second.
        Thread watch = new Thread(() -> {
            try {
                while (hp[0] == 10 && phone.i("unitType", e) == 100) {
                    // min keeps any reading above 10 at 10, so the loop goes on until a real drop.
                    hp[0] = Math.min(10, phone.i("hitPoints", e));
                    Thread.sleep(5);
                }
            } catch (Exception x) {
                throw new RuntimeException(x);
            }
        });
        watch.start();
        // Gives up after 60 s; the assertion on enemy() then reports the failure.
        long end = System.currentTimeMillis() + 60000;
        // As a player: walk level with the enemy, face it and shoot.
        while (enemy() > 0 && System.currentTimeMillis() < end) {
            int dy = phone.i("spriteY", e) - phone.i("spriteY", 0);
            int dx = phone.i("spriteX", e) - phone.i("spriteX", 0);
            // Lines up vertically first, within 1000 sprite units, then faces the enemy
            // horizontally and fires.
            if (Math.abs(dy) > 1000) {
                phone.hold(dy < 0 ? Phone.UP : Phone.DOWN, 60);
            } else {
                phone.hold(dx < 0 ? Phone.LEFT : Phone.RIGHT, 60);
                phone.key(Phone.FIRE);
            }
        }
        // The watcher stops on its own once the hp drops or the unit type changes; join just waits
        // briefly for it.
        watch.join(1000);
        assertEquals(-1, enemy());
        // The first hit: (11 - 0 / 3) * 0.75..0.85 = 8 or 9.
        assertTrue("hp " + hp[0], hp[0] == 1 || hp[0] == 2);
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("flags", 4) == 2;
            }
        }, 5000);
        // After the level up, experience restarts at 0 and the player's hit points rise from 40 to
        // 48.
        assertEquals(0, phone.i("experience"));
        assertEquals(48, phone.i("hitPoints", 0));
        assertEquals(40, phone.i("gameState"));
    }

    /** The number of slots holding that type. */
    int count(int type) throws Exception {
        int n = 0;
        for (int k = 1; k < 96; k++) {
            n += phone.i("unitType", k) == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void ownedThreeWayShotAndJumpFireOnAHeldAttack() throws Exception {
        continueSave(false, 11, 1, 12, 1, 49, 11);
        phone.hold(Phone.FIRE, 1500);
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Holding attack with technique 11 leaves three units of type 25.
                return count(25) == 3;
            }
        }, 3000);
        // RSK moves the technique index from 11 to 12.
        phone.key(Phone.RSK);
        assertEquals(12, phone.i("flags", 49));
        phone.hold(Phone.FIRE, 1500);
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("entityState", 0) == 7;
            }
        }, 3000);
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("entityState", 0) == 0;
            }
        }, 10000);
        // Once the player's entityState goes back to 0, no unit of type 23 is left.
        assertEquals(0, count(23));
    }

    @Test
    public void softKeyHashAndZeroSwitchOverOwnedTechniquesAndSoDoesTheMenu() throws Exception {
        continueSave(false, 11, 1);
        assertEquals("\u8f6c\u6362", phone.get("softCenter"));
        phone.key(Phone.RSK);
        assertEquals(11, phone.i("flags", 49));
        // POUND and '0' each switch the technique too, swapping between 10 and 11.
        phone.key(Phone.POUND);
        assertEquals(10, phone.i("flags", 49));
        phone.key('0');
        assertEquals(11, phone.i("flags", 49));
        phone.key(Phone.LSK);
        phone.waitState(100, 3000);
        // In the menu (state 100), DOWN and UP also switch the technique.
        phone.key(Phone.DOWN);
        assertEquals(10, phone.i("flags", 49));
        phone.key(Phone.UP);
        assertEquals(11, phone.i("flags", 49));
        phone.key(Phone.UP);
        assertEquals(10, phone.i("flags", 49));
    }
}
