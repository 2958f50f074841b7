package unnamed;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/** A player in the shipped dungeon: a new game, or Continue from a save written before the start. */
public abstract class Dungeon extends InGame {
    /** config defaults (:65-68) and the flags of a fresh game (resetGameData) with progress 1. */
    static byte[] config() {
        byte[] config = new byte[30];
        System.arraycopy(new byte[]{1, 10, 10, 1, 1, 1}, 0, config, 0, 6);
        return config;
    }

    /** The flags of a shrine save in that room (tile x, y; camera in tiles) with progress 1. */
    static byte[] save(int sector, int stage, int cell, int camera, int x, int y) {
        byte[] flags = new byte[2000];
        flags[0] = (byte) sector;
        flags[1] = 1;
        flags[2] = (byte) stage;
        flags[3] = (byte) cell;
        flags[4] = 1;
        flags[10] = 1;
        flags[45] = (byte) camera;
        flags[46] = (byte) x;
        flags[47] = (byte) (2 * y);
        flags[49] = 10;
        return flags;
    }

    void continueAt(int sector, int stage, int cell, int camera, int x, int y) throws Exception {
        continueWith(save(sector, stage, cell, camera, x, y), config());
    }

    /** Writes save records 1 and 2 before the start, then picks Continue on the title. */
    void continueWith(byte[] flags, byte[] config) throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            phone = title(server); // the emulator's record stores exist from the first start on
            phone.stop();
        }
        Phone.wipe();
        RecordStore rs = RecordStore.openRecordStore("pierreKN_P5", true);
        rs.addRecord(config, 0, 30);
        rs.addRecord(flags, 0, 2000);
        rs.closeRecordStore();
        phone = title(server);
        phone.key(Phone.FIRE);
        phone.waitState(40, 20000);
    }

    /** Presses OK until the condition holds; a wandering enemy may keep out of reach for a while. */
    void fireUntil(Callable<Boolean> until) throws Exception {
        for (int k = 0; k < 120 && !until.call(); k++) {
            phone.key(Phone.FIRE);
        }
        phone.waitFor(until, 5000);
    }

    /** Holds the key until the condition holds, then lets it go. */
    void walk(int key, Callable<Boolean> until) throws Exception {
        phone.display().keyPressed(key);
        try {
            phone.waitFor(until, 20000);
        } finally {
            phone.display().keyReleased(key);
        }
    }

    /** Holds the key until the player stops moving (a wall), then lets it go. */
    void walkToWall(int key) throws Exception {
        phone.display().keyPressed(key);
        try {
            int[] last = {-1, -1};
            long still = System.currentTimeMillis(), end = still + 20000;
            while (System.currentTimeMillis() - still < 600 && System.currentTimeMillis() < end) {
                int x = phone.i("spriteX", 0), y = phone.i("spriteY", 0);
                if (x != last[0] || y != last[1] || phone.i("gameState") != 40) {
                    still = System.currentTimeMillis();
                }
                last[0] = x;
                last[1] = y;
                Thread.sleep(50);
            }
        } finally {
            phone.display().keyReleased(key);
        }
        Thread.sleep(200);
    }

    Callable<Boolean> state(final int state) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("gameState") == state;
            }
        };
    }

    int x() throws Exception {
        return phone.i("spriteX", 0) / 100;
    }

    int y() throws Exception {
        return phone.i("spriteY", 0) / 100;
    }

    /** The overlay id on a tile of the current room, -1 for none. */
    int overlay(int tx, int ty) throws Exception {
        return phone.i("mapFlags", ty * phone.i("mapWidth") + tx);
    }
}
