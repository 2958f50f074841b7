/*
 * Starts the game from wiped storage and follows it to data loading, noting each screen class
 * shown, then checks the sizes of the records written on first start. The second test rewrites the
 * licence record so the period looks expired, restarts, and follows the licence dialogs until the
 * MIDlet is destroyed. It manages its own Phone instead of extending InGame, stopping the phone
 * after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J1 the start, J2 the licence period check. */
public class StartTest {
    Phone phone;

    @Before
    public void clean() {
        // Wiping before each test means any record found was written by that test's own run.
        Phone.wipe();
    }

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** Starts the game and waits for its first save records, noting each screen shown. */
    private Set<String> startToLoading() throws Exception {
        // LinkedHashSet drops repeats and keeps first-seen order, so its string lists each screen
        // once, in the order it appeared.
        final Set<String> screens = new LinkedHashSet<String>();
        phone = Phone.start();
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object screen = phone.get("GameCanvas.current");
                if (screen != null) {
                    screens.add(screen.getClass().getSimpleName());
                }
                // Record 2 may not exist yet while loading runs, so any exception reads as not
                // ready. A length of 2000 marks the first records as written.
                try {
                    return Phone.record("pierreKN_P5", 2).length == 2000;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 30000);
        return screens;
    }

    @Test
    public void startShowsLogoLicenceLoadingAndReachesDataLoading() throws Exception {
        Set<String> screens = startToLoading();
        // SplashScreen2 is still current when the wait ends, so it is removed from the ordered set
        // and checked on its own.
        screens.remove("SplashScreen2");
        assertEquals("[SplashScreen3, LoadingScreen]", screens.toString());
        assertEquals("SplashScreen2", phone.get("GameCanvas.current").getClass().getSimpleName());
        assertEquals(30, Phone.record("pierreKN_P5", 1).length);
        assertEquals(22, Phone.record("jms", 1).length);
        assertEquals(100, Phone.record("Billing_rms", 1).length);
        assertEquals(1200, Phone.record("Billing_rms", 2).length);
        // rec_authorize record 1 is 17 bytes: one boolean byte and two 8-byte longs, the layout
        // the next test writes.
        assertEquals(17, Phone.record("rec_authorize", 1).length);
        assertEquals(1, phone.i("bannerState"));
        assertEquals(1, phone.i("flags", 4));
    }

    @Test
    public void expiredPeriodAsksTheLicenceServerWhichRefusesAndTheGameCloses() throws Exception {
        startToLoading();
        phone.stop();
        // Forty days is 40 × 86,400,000 = 3,456,000,000 ms, beyond the int range, hence the 40L.
        // This is past au.Authorize.validDays of 31.
        long longAgo = System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(true);
        out.writeLong(longAgo);
        out.writeLong(longAgo);
        // With false, only an existing store opens; the first start created this one.
        RecordStore rs = RecordStore.openRecordStore("rec_authorize", false);
        rs.setRecord(1, bytes.toByteArray(), 0, 17);
        rs.closeRecordStore();

        phone = Phone.start();
        waitText("请按下确认键");
        phone.command("确定");
        waitText("抱歉! 您必须先申请或续订本服务才能进入游戏.");
        // After the refusal, the game waits for a second OK before closing.
        assertTrue(!phone.destroyed());
        phone.command("确定");
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return phone.destroyed();
            }
        }, 5000);
        assertEquals(0, phone.i("frameIndex"));
    }

    /**
     * Polls the shown text for up to 20 seconds.
     */
    private void waitText(final String text) throws Exception {
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return phone.text().contains(text);
            }
        }, 20000);
    }
}
