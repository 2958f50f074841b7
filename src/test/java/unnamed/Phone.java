package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator, headless and in this JVM, with its own class loader,
 * so that each start is a fresh program while the file record stores (under user.home) stay.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, STAR = 42, POUND = 35;

    public MIDlet midlet;

    /** Deletes every record store. */
    public static void wipe() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    /** Starts the MIDlet with the project's JAD, each "key: value" given replacing that property. */
    public static Phone start(String... properties) throws Exception {
        File jad = File.createTempFile("phone", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        for (String line : new String(java.nio.file.Files.readAllBytes(new File("pierreKN_P5.jad").toPath()), "UTF-8").split("\n")) {
            boolean replaced = false;
            for (String p : properties) {
                replaced |= line.startsWith(p.substring(0, p.indexOf(':') + 1));
            }
            if (!replaced) {
                w.write(line + "\n");
            }
        }
        for (String p : properties) {
            w.write(p + "\n");
        }
        w.close();
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[]{"--rms", "file", "--propertiesjad", jad.getPath(), "-d", "device/device.xml",
                "--appclasspath", "target/classes", "unnamed.pierreKN_P5"});
        final Phone phone = new Phone();
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                phone.midlet = MIDletBridge.getCurrentMIDlet();
                return phone.midlet != null && phone.midlet != before;
            }
        }, 10000);
        return phone;
    }

    public Class<?> cls(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
    }

    /** A static field of SplashScreen2, or of another class as "Class.field". */
    public Object get(String field) throws Exception {
        String c = field.indexOf('.') < 0 ? "SplashScreen2" : field.substring(0, field.indexOf('.'));
        java.lang.reflect.Field f = cls(c).getDeclaredField(field.substring(field.indexOf('.') + 1));
        f.setAccessible(true);
        return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : game());
    }

    /** The game's screen, SplashScreen2. */
    public Object game() throws Exception {
        java.lang.reflect.Field f = midlet.getClass().getDeclaredField("splash");
        f.setAccessible(true);
        return f.get(midlet);
    }

    public int i(String field) throws Exception {
        Object v = get(field);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** Element k of an array field. */
    public int i(String field, int k) throws Exception {
        return ((Number) Array.get(get(field), k)).intValue();
    }

    public void set(String field, Object value) throws Exception {
        java.lang.reflect.Field f = cls("SplashScreen2").getDeclaredField(field);
        f.setAccessible(true);
        f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : game(), value);
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, then lets the game see it. */
    public void key(int keyCode) throws Exception {
        DisplayAccess d = display();
        d.keyPressed(keyCode);
        Thread.sleep(150);
        d.keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** Holds a key for ms milliseconds. */
    public void hold(int keyCode, long ms) throws Exception {
        DisplayAccess d = display();
        d.keyPressed(keyCode);
        Thread.sleep(ms);
        d.keyReleased(keyCode);
        Thread.sleep(250);
    }

    public Displayable current() {
        return display().getCurrent();
    }

    /** The text of the current Form. */
    public String text() {
        StringBuilder s = new StringBuilder();
        if (current() instanceof Form) {
            Form f = (Form) current();
            for (int k = 0; k < f.size(); k++) {
                Item item = f.get(k);
                s.append(item.getLabel()).append(item instanceof StringItem ? ((StringItem) item).getText() : "").append('\n');
            }
        }
        return s.toString();
    }

    /** Fires the current screen's command with that label. */
    public void command(String label) throws Exception {
        Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int k = 0; k < commands.size(); k++) {
            Command c = (Command) commands.elementAt(k);
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                Thread.sleep(300);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    public boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    public void waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the game is in that state. */
    public void waitState(final int state, long ms) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return i("gameState") == state;
            }
        }, ms);
    }

    public static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Ends the game's thread, as the phone does when it closes the program. */
    public void stop() throws Exception {
        if (midlet == null) {
            return;
        }
        Thread game = (Thread) get("GameCanvas.gameThread");
        // A stopped game thread may catch its end and go on, so this repeats until it has ended.
        for (int n = 0; game != null && game.isAlive() && n < 100; n++) {
            game.stop();
            game.join(100);
        }
        midlet = null;
    }
}
