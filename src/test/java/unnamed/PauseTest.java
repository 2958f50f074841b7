package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J29 pause and resume, J30 the error screen. */
public class PauseTest extends InGame {

    @Test
    public void pauseHoldsTheGameAndStartAppResumesIt() throws Exception {
        newGame();
        pause(phone);
        int frame = phone.i("frameCounter2");
        Thread.sleep(1000);
        assertEquals(frame, phone.i("frameCounter2"));
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        final int held = frame;
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.i("frameCounter2") > held + 5;
            }
        }, 5000);
        assertEquals(40, phone.i("gameState"));
    }

    @Test
    public void anExceptionInTheGameLoopShowsTheErrorFormWithTheState() throws Exception {
        // The test's own copy of the first sector's data is made unreachable: New game enters
        // that sector in its opening script (state 150) and the sector scan runs off its array.
        File data = new File("target/classes/sect_data_1.bin");
        File hidden = new File("target/sect_data_1.bin.hidden");
        assertTrue(data.renameTo(hidden));
        try {
            phone = title(server);
            phone.key(Phone.FIRE);
            phone.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return phone.current() instanceof Form;
                }
            }, 20000);
        } finally {
            assertTrue(hidden.renameTo(data));
        }
        assertEquals("[\u30a8\u30e9\u30fc\u767a\u751f]", phone.current().getTitle());
        String text = phone.text();
        assertTrue(text, text.contains("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f"));
        assertTrue(text, text.trim().endsWith("\n150"));
    }
}
