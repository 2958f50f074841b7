/*
 * Runs the billing side's blocking lcdui dialogs and a few small I/O helpers. showMessageDialog
 * and showConfirmDialog build a Form and hand it to showModal. showModal shows the form, polls
 * commandDone every 100 ms on the calling thread, and puts the previous Displayable back once the
 * flag turns true. The static fields choiceGroup, selectedIndex, commandDone and locked are shared
 * with outside code, which must record the answer, because nothing in this class sets commandDone
 * to true. loadStrings and httpGet each read a whole stream into memory and decode it as UTF-8.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * Helpers of the billing kernel: its start, strings, HTTP and modal dialogs.
 */
public class BillingUtil {
    /**
     * Holds the two-option group of the latest confirm dialog; each showConfirmDialog call
     * replaces it.
     */
    public static ChoiceGroup choiceGroup;
    /**
     * Reset to 0 when a dialog opens, so getChoice reports the first option unless outside code
     * changes it.
     */
    public static int selectedIndex;
    /**
     * showModal waits until this becomes true; it is only ever cleared here, never set.
     */
    public static boolean commandDone;
    /**
     * True only while showModal is waiting, from before the form is shown until after the previous
     * screen is back.
     */
    private static boolean locked;
    private MIDlet midlet;

    public BillingUtil(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * 计费启动: 建立并启动游戏
     */
    public void _e() {
        ((pierreKN_P5) midlet)._a_a();
        ((pierreKN_P5) midlet)._b_b();
    }

    public static boolean isLocked() {
        return locked;
    }

    /**
     * Clears the dialog result to index 0 and not done.
     */
    public static void initialize(int mode) {
        selectedIndex = 0;
        commandDone = false;
    }

    public static int getFontHeight(boolean bold, Font font) {
        return font.getHeight();
    }

    // 资源为 UTF-8 文字, 每行一项
    public static String[] loadStrings(String name, int count) throws Exception {
        InputStream in = GameStorage.openResource(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        in.close();
        // Splits on '\n' only; trim also strips the '\r' of CRLF lines and any surrounding spaces.
        String[] lines = split(new String(out.toByteArray(), "UTF-8"), '\n');
        // The array always has count slots. With count 3 and the text "a\nb", the result is {"a",
        // "b", null}: lines beyond count are dropped, and missing ones stay null.
        String[] items = new String[count];
        for (int i = 0; i < count && i < lines.length; i++) {
            items[i] = lines[i].trim();
        }
        return items;
    }

    /**
     * Returns the whole body decoded as UTF-8, or the string "-1" for a non-200 status or any
     * exception.
     */
    public static String httpGet(String url, int offset, int retries) {
        HttpConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod(HttpConnection.GET);
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                return "-1";
            }
            in = conn.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception err) {
            return "-1";
        } finally {
            // Runs after the return value is computed, so a failing close cannot change the
            // result; close errors are ignored.
            try {
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception err2) {
            }
        }
    }

    public static String[] split(String text, char separator) {
        return GameCanvas.split(text, separator);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException err) {
        }
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Blocks the calling thread until the command is handled, as showModal does.
     */
    public static void showMessageDialog(String title, String text, String button, Object owner,
                                         Display display, BillingKernel listener) {
        Form form = new Form(title);
        form.append(new StringItem(null, text));
        showModal(form, button, display, listener);
    }

    public static void showConfirmDialog(String title, String text, String firstChoice, String secondChoice, Object owner,
                                         Display display, BillingKernel listener) {
        Form form = new Form(title);
        form.append(new StringItem(null, text));
        // EXCLUSIVE allows one selection: index 0 is firstChoice and index 1 is secondChoice.
        choiceGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, new String[]{firstChoice, secondChoice}, null);
        form.append(choiceGroup);
        // The same listener receives item-state changes here and the OK command in showModal.
        form.setItemStateListener(listener);
        showModal(form, "确定", display, listener);
    }

    // 显示对话框, 直到按下按钮, 再回到先前的画面
    private static void showModal(Form form, String button, Display display, BillingKernel listener) {
        // Flags and result are reset before the form is shown, so a commandDone left true by an
        // earlier dialog cannot end this one at once.
        locked = true;
        selectedIndex = 0;
        commandDone = false;
        form.addCommand(new Command(button, Command.OK, 1));
        form.setCommandListener(listener);
        // Remembered before switching, so the screen shown before the dialog returns afterwards.
        Displayable previous = display.getCurrent();
        display.setCurrent(form);
        // Busy-waits on the caller's thread; the wait ends only when commandDone is set elsewhere.
        while (!commandDone) {
            sleep(100L);
        }
        display.setCurrent(previous);
        locked = false;
    }

    public static int getChoice() {
        return selectedIndex;
    }

    public static DataOutputStream openOutput(int recordId, byte[] data, int offset, String storeName) {
        return RecordStreams.open(recordId, data, offset, storeName);
    }
}
