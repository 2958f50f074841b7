/*
 * Tests the first-start picture download from the game server and the record-store copy used on
 * later starts. startAndLoad starts the MIDlet with the servlet URL and waits until all 38
 * pictures are loaded. The error tests stop the server, or serve a folder that lacks one picture,
 * and expect the communication error entry; FIRE on it must destroy the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

import server.StandInServer;

/** J3 the pictures from the game server, kept in the record store. */
public class DownloadTest extends InGame {
    private void startAndLoad() throws Exception {
        phone = Phone.start("Gmode-Servlet-URL: " + server.base + "/servlet");
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int[] map = (int[]) phone.get("imageIndexMap");
                Object[] images = (Object[]) phone.get("images");
                for (int k = 0; k < 38; k++) {
                    // imageIndexMap gives, for each of the 38 pictures, its slot in images;
                    // loading is done when none of them is null.
                    if (images[map[k]] == null) {
                        return false;
                    }
                }
                return true;
            }
        }, 60000);
    }

    @Test
    public void firstStartDownloadsAndKeepsThePicturesAndTheNextStartReadsThem() throws Exception {
        startAndLoad();
        // One GET per picture on the first start.
        assertEquals(38, server.gets);
        for (int k = 0; k < 38; k++) {
            byte[] png = Phone.record("pierreKN_P5", 3 + k);
            // Records 3 to 40 hold the pictures in order; 0x89 is the first byte of the PNG
            // signature, and the length must match the served file.
            assertEquals("record " + (3 + k), 0x89, png[0] & 0xff);
            assertEquals(new File("stubs/img/" + k + ".png").length(), png.length);
        }
        phone.stop();
        startAndLoad();
        // The count is still 38 after the second start, so nothing was downloaded again.
        assertEquals(38, server.gets);
    }

    @Test
    public void noServerShowsTheCommunicationErrorAndOkCloses() throws Exception {
        server.stop();
        errorScreenThenOkCloses();
    }

    @Test
    public void aPictureTheServerKeepsRefusingShowsTheCommunicationErrorAndOkCloses() throws Exception {
        server.stop();
        File images = java.nio.file.Files.createTempDirectory("img").toFile();
        images.deleteOnExit();
        for (int k = 0; k < 37; k++) { // no 37.png: the server answers 404
            File png = new File(images, k + ".png");
            png.deleteOnExit();
            java.nio.file.Files.copy(new File("stubs/img/" + k + ".png").toPath(), png.toPath());
        }
        // Port 0 lets the system pick a free port; the new server serves only the copied pictures.
        server = new StandInServer(0, images);
        errorScreenThenOkCloses();
    }

    private void errorScreenThenOkCloses() throws Exception {
        phone = Phone.start("Gmode-Servlet-URL: " + server.base + "/servlet");
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Entry type 32 with argument 2 is how the test detects the error screen.
                return phone.i("entryTypes", 0) == 32 && phone.i("entryArgs", 0) == 2;
            }
        }, 60000);
        phone.key(Phone.FIRE);
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return phone.destroyed();
            }
        }, 5000);
    }
}
