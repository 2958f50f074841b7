package unnamed;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;

import server.StandInServer;

/** Play from the program's start: a new game, or Continue of a save, up to the first stage (state 40). */
public abstract class InGame {
    Phone phone;
    StandInServer server;

    @Before
    public void clean() throws Exception {
        Phone.wipe();
        server = new StandInServer(0, new File("stubs/img"));
    }

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
        server.stop();
    }

    /** Starts the MIDlet and waits until the title takes keys. */
    static Phone title(StandInServer server) throws Exception {
        final Phone phone = Phone.start("Gmode-Servlet-URL: " + server.base + "/servlet", "billing-url: " + server.base + "/billing");
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("gameState") == 10 && phone.i("animFrame") == 1;
            }
        }, 60000);
        return phone;
    }

    /** A first start makes the stores; then that record is written, and the game starts again. */
    void restartWith(String store, int id, byte[] record) throws Exception {
        phone = title(server);
        phone.stop();
        RecordStore rs = RecordStore.openRecordStore(store, true);
        if (rs.getNumRecords() < id) {
            rs.addRecord(record, 0, record.length);
        } else {
            rs.setRecord(id, record, 0, record.length);
        }
        rs.closeRecordStore();
        phone = title(server);
    }

    /** New game from the title: OK, the opening script, then play. */
    static Phone newGame(StandInServer server) throws Exception {
        Phone phone = title(server);
        phone.key(Phone.FIRE);
        phone.waitState(40, 20000);
        return phone;
    }

    void newGame() throws Exception {
        phone = newGame(server);
    }

    /**
     * Continue of a save at the base room's start (level 1, story 1) with these flags changed
     * (index, value pairs), the full version bought when full. The first start makes the records.
     */
    void continueSave(boolean full, int... changes) throws Exception {
        if (full) {
            restartWith("joymaster_record", 1, new byte[]{1, 0, 0, 0, 0, 0});
            phone.stop();
        }
        byte[] flags = new byte[2000];
        int[] save = {0, 1, 1, 1, 4, 1, 10, 1, 46, 5, 47, 9, 49, 10};
        for (int k = 0; k < save.length; k += 2) {
            flags[save[k]] = (byte) save[k + 1];
        }
        for (int k = 0; k < changes.length; k += 2) {
            flags[changes[k]] = (byte) changes[k + 1];
        }
        restartWith("pierreKN_P5", 2, flags);
        phone.key(Phone.FIRE);
        phone.waitState(40, 20000);
    }

    /** Waits until field[k] has that value. */
    static void waitValue(final Phone phone, final String field, final int k, final int value) throws Exception {
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (k < 0 ? phone.i(field) : phone.i(field, k)) == value;
            }
        }, 10000);
    }

    /** Waits until a frame queues draw entry type with that argument. */
    static void waitEntry(final Phone phone, final int type, final int arg) throws Exception {
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (int k = 0; k < 8; k++) {
                    if (phone.i("entryTypes", k) == type && phone.i("entryArgs", k) == arg) {
                        return true;
                    }
                }
                return false;
            }
        }, 5000);
    }

    /** The phone pauses the program (pauseApp); returns once the game's frames have stopped. */
    static void pause(final Phone phone) throws Exception {
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        final int[] last = {-1};
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int frame = phone.i("frameCounter2");
                boolean still = frame == last[0];
                last[0] = frame;
                Thread.sleep(400);
                return still;
            }
        }, 5000);
    }

    /**
     * Calls a method of the game (SplashScreen2) by name, on the test's thread (through a method
     * handle: generated reflection accessors cannot load in the MIDlet's class loader).
     */
    static Object call(Phone phone, String name, Object... args) throws Throwable {
        for (Method m : phone.game().getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return MethodHandles.publicLookup().unreflect(m).bindTo(phone.game()).invokeWithArguments(args);
            }
        }
        throw new AssertionError("no method " + name);
    }
}
