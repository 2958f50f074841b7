/*
 * Starts one new game for the whole class and pauses it, so the game thread stops making frames;
 * each test then calls game methods itself through InGame.call and reads or writes the game's
 * fields through Phone's reflection. All tests share that one game, so each puts back the fields
 * it changed (level in flags[4], random, unitType, bossSlot, experience, player hit points),
 * keeping the next test's start the same whatever order JUnit runs them in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/**
 * The rules under J14/J15 (damage, EXP and level up, drops, technique cycling), called on the game
 * of a new game held by pauseApp, so that only the test's thread runs it.
 */
public class RulesTest {
    static Phone phone;
    static StandInServer server;
    static int enemy;

    @BeforeClass
    public static void start() throws Throwable {
        Phone.wipe();
        server = new StandInServer(0, new File("stubs/img"));
        phone = InGame.newGame(server);
        InGame.pause(phone);
        // Scans unit slots upward from 1 and stops at the first whose unitType is 100; that index
        // is the enemy every test attacks or defeats.
        for (enemy = 1; phone.i("unitType", enemy) != 100; enemy++) {
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
        server.stop();
    }

    /**
     * Field.get hands back the game's own array reference, so writes through flags()[k] change the
     * running game's flags directly.
     */
    static byte[] flags() throws Throwable {
        return (byte[]) phone.get("flags");
    }

    static void set(String array, int k, int value) throws Throwable {
        ((int[]) phone.get(array))[k] = value;
    }

    /** HP lost by the defender of one attack. */
    int hit(int attacker, int defender) throws Throwable {
        set("entityState", defender, 0);
        set("hitPoints", defender, 99);
        // Before the attack the defender is reset to state 0 and 99 HP, so 99 minus what is left
        // is this one hit's damage; the last three arguments stay 0, 0, -1.
        InGame.call(phone, "attackUnit", attacker, defender, 0, 0, -1);
        return 99 - phone.i("hitPoints", defender);
    }

    @Test
    public void damageIsAttackLessAThirdOfDefenceTimes75To85PercentAtLeastOne() throws Throwable {
        flags()[4] = 1;
        int min = 99, max = 0;
        // 200 draws are taken so both ends of the range show up: 11 * 0.75 = 8.25 and 11 * 0.85 =
        // 9.35, kept as whole numbers 8 and 9.
        for (int n = 0; n < 200; n++) {
            // Player level 1 (attack 11) on the level-0 enemy (defence 0): 11 * 0.75..0.85.
            int d = hit(0, enemy);
            min = Math.min(min, d);
            max = Math.max(max, d);
        }
        assertEquals(8, min);
        assertEquals(9, max);
        flags()[4] = 40;
        // The enemy's attack 5 on the level-40 player's defence 25: below zero, so 1.
        assertEquals(1, hit(enemy, 0));
        // Puts the level back to 1 and revives the player at 40 HP, so later tests start from a
        // live level-1 player.
        flags()[4] = 1;
        set("entityState", 0, 0);
        set("hitPoints", 0, 40);
    }

    @Test
    public void aBossHitThatEmptiesTheBarExactlyDefeatsIt() throws Throwable {
        // The game's own Random is kept here and put back at the end.
        Object random = phone.get("random");
        // Every random draw 0: the same damage each hit.
        phone.set("random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        flags()[4] = 1;
        set("unitType", enemy, 114);
        // The first hit measures the fixed damage; the enemy's HP is then set to exactly that, so
        // the second hit leaves 0, and that hit moves bossSlot from 0 to 100 and sets the enemy's
        // timer to 3.
        int damage = hit(0, enemy);
        set("entityState", enemy, 0);
        set("hitPoints", enemy, damage);
        phone.set("bossSlot", 0);
        InGame.call(phone, "attackUnit", 0, enemy, 0, 0, -1);
        assertEquals(0, phone.i("hitPoints", enemy));
        assertEquals(100, phone.i("bossSlot"));
        assertEquals(3, phone.i("entityTimer", enemy));
        set("unitType", enemy, 100);
        phone.set("bossSlot", 0);
        phone.set("random", random);
    }

    /** A script written after the shipped ones, run by updateScript as state 150 runs it. */
    @Test
    public void opcode221MarksEnteredRoomsAndAWalkToWhereTheSpriteStandsEnds() throws Throwable {
        int x = phone.i("spriteX", 0), y = phone.i("spriteY", 0);
        set("spriteX", 0, 20 * 600);
        set("spriteY", 0, 6 * 600);
        byte[] script = {(byte) 221, 70, 0, 3, 22, 6, 80, 70, 0, 3, 22, 6, 80, (byte) 253};
        // The script is written at offset 9000 of configData and configStart points there, so
        // updateScript reads it instead of a shipped script.
        System.arraycopy(script, 0, (byte[]) phone.get("configData"), 9000, script.length);
        phone.set("configStart", 9000);
        set("effectTypes", 0, 0);
        // State 150 and animFrame 1 are set as they stand while state 150 runs a script.
        phone.set("gameState", 150);
        phone.set("animFrame", 1);
        InGame.call(phone, "updateScript"); // 221, then a walk of two steps, and 80 waits for it
        assertEquals(1, phone.i("drawMode"));
        // At most ten more calls; the loop stops as soon as the state leaves 150, which must be to
        // play with the sprite at 22 * 600.
        for (int n = 0; n < 10 && phone.i("gameState") == 150; n++) {
            InGame.call(phone, "updateScript");
        }
        assertEquals(40, phone.i("gameState"));
        assertEquals(22 * 600, phone.i("spriteX", 0));
        set("spriteX", 0, x);
        set("spriteY", 0, y);
    }

    @Test
    public void levelUpAtTwentyTimesLevelSquaredOneLevelAFrameUpTo40() throws Throwable {
        for (int level = 1; level <= 40; level++) {
            flags()[4] = (byte) level;
            // At level 3 the threshold is 20 * 3 * 3 = 180, so 179 experience keeps level 3 below.
            assertEquals(20 * level * level, InGame.call(phone, "getObjStat", 0, -1));
        }
        phone.set("fullVersion", true);
        flags()[4] = 3;
        phone.set("experience", 179);
        InGame.call(phone, "updateGame");
        assertEquals(3, flags()[4]);
        // 1000 experience is enough for several levels, yet one updateGame call raises the level
        // by one only, clears experience to 0 and sets HP to 4 * 16 = 64.
        phone.set("experience", 1000);
        InGame.call(phone, "updateGame");
        assertEquals(4, flags()[4]);
        assertEquals(0, phone.i("experience"));
        assertEquals(4 * 16, phone.i("hitPoints", 0));
        // At level 40 even 100000 experience leaves the level at 40.
        flags()[4] = 40;
        phone.set("experience", 100000);
        InGame.call(phone, "updateGame");
        assertEquals(40, flags()[4]);
        flags()[4] = 1;
        phone.set("fullVersion", false);
    }

    @Test
    public void aKilledEnemyGivesItsExpPlusTheChainAndAHurtPlayerAHeart() throws Throwable {
        flags()[4] = 1;
        // The player is left at 1 HP so that a heart can drop.
        flags()[17] = 1;
        phone.set("experience", 0);
        phone.set("chainCount", 0);
        set("hitPoints", 0, 1);
        // Every random draw 0: the heart's 16..32 % always happen.
        phone.set("random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        set("entityState", enemy, 3);
        set("entityTimer", enemy, 3);
        set("hitPoints", enemy, 0);
        InGame.call(phone, "updateGame");
        assertTrue(phone.i("unitType", enemy) != 100);
        // 3 * (10 + chain 1) / 10 is 3 again, so the chain adds one.
        assertEquals(4, phone.i("experience"));
        boolean heart = false;
        // A heart is any slot from 1 to 95 whose unit type becomes 11.
        for (int k = 1; k < 96; k++) {
            heart |= phone.i("unitType", k) == 11;
        }
        assertTrue(heart);
    }

    @Test
    public void techniquesCycleOverTheOwnedOnesOnly() throws Throwable {
        // Each string gives flags 11 and 12 in turn. Flag 49 starts at 10 for every run, and three
        // selectTech calls step +1, then -1. Owning neither keeps 10, owning flag 11 only swings
        // between 10 and 11, and owning both goes 11,12,10 forward and 12,11,10 back.
        String[] owned = {"00", "10", "01", "11"};
        String[] forward = {"10,10,10", "11,10,11", "12,10,12", "11,12,10"};
        String[] back = {"10,10,10", "11,10,11", "12,10,12", "12,11,10"};
        for (int k = 0; k < 4; k++) {
            flags()[11] = (byte) (owned[k].charAt(0) - '0');
            flags()[12] = (byte) (owned[k].charAt(1) - '0');
            for (int step = 1; step >= -1; step -= 2) {
                flags()[49] = 10;
                String seen = "";
                for (int n = 0; n < 3; n++) {
                    InGame.call(phone, "selectTech", step);
                    seen += (n > 0 ? "," : "") + flags()[49];
                }
                assertEquals("owned " + owned[k] + " step " + step, step == 1 ? forward[k] : back[k], seen);
            }
        }
        // Clears both owned flags so other tests start with neither technique.
        flags()[11] = 0;
        flags()[12] = 0;
    }
}
