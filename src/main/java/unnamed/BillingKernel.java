/*
 * Keeps billing state in the record store "Billing_rms". Record 1 is a header holding an int and
 * five UTF strings, and record 2 is a fixed-size block of game data; all state lives in static
 * fields. The constructor stores the MIDlet and display, starts a thread on an instance whose run
 * does nothing, and calls init, which creates both records on first use or reads them back.
 * syncWithServer fetches a comma-separated reply, possibly through a WML redirect page, and
 * saveRecord persists the updated fields through RecordStreams. confirm and showInfo show dialogs
 * through BillingUtil, and commandAction marks them done.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BillingKernel
        extends Canvas
        implements CommandListener, ItemStateListener, Runnable {
    public static String productCode = "";
    /**
     * Seven lines read from resource "igbuc"; index 3 is returned by getPage and index 6 is parsed
     * by getLimit.
     */
    public static String configLines[] = new String[7];
    /**
     * Fields of the last server reply; indexes 2, 3 and 6 are copied into syncToken, orderId and
     * productCode.
     */
    public static String syncFields[] = new String[9];
    public static String syncToken,
            orderId = "",
            userInfo = "",
            extraInfo = "";
    private static RecordStore recordStore = null;
    private static int openCount = 0;
    /**
     * A 100-byte buffer mirrored into record 1; saveRecord rewrites it from offset 0.
     */
    public static byte headerRecord[];
    public static byte dataRecord[];

    public static int dataSize;
    public static BillingKernel instance;
    public static Font defaultFont = Font.getDefaultFont();
    public static int fontHeight = BillingUtil.getFontHeight(true, defaultFont);
    public static MIDlet midlet;
    public static Display display;
    private int commandResult;
    private static boolean debug = false;


    public BillingKernel() {

    }

    /**
     * 设置游戏入口
     *
     * @param internalMidlet MIDlet 对象
     * @param size           资料记录长度
     */
    public BillingKernel(MIDlet internalMidlet, int size) {
        midlet = internalMidlet;
        display = Display.getDisplay(midlet);
        instance = new BillingKernel();
        Thread thread = new Thread(instance);
        thread.start();
        init(size);
    }

    /**
     * 初始化 RMS
     *
     * @param size 资料记录长度
     */
    private static void init(int size) {
        try {
            // 初始化帮助函数库
            instance = new BillingKernel();
            BillingUtil.initialize(1);

            configLines = BillingUtil.loadStrings("igbuc", configLines.length);

            openStore(true);
            if (recordStore.getNumRecords() < 2) {
                headerRecord = new byte[100];
                recordStore.addRecord(headerRecord, 0, 100);
                syncToken = "";
                orderId = "";
                productCode = "";
                userInfo = "";
                extraInfo = "";
                dataSize = size;
                dataRecord = new byte[dataSize];
                recordStore.addRecord(dataRecord, 0, dataSize);
                saveRecord();
            } else {
                headerRecord = recordStore.getRecord(1);
                dataRecord = recordStore.getRecord(2);
                dataSize = size;
                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(headerRecord, 0, 100)
                );
                try {
                    in.readInt();
                    syncToken = in.readUTF();
                    orderId = in.readUTF();
                    productCode = in.readUTF();
                    userInfo = in.readUTF();
                    extraInfo = in.readUTF();
                } finally {
                    in.close();
                }
            }
        } catch (Exception err) {
            if (debug) {
                System.out.println("KernelInit-->" + err.toString());
            }
            if (debug) {
                showInfo("KernelInit-->" + err.toString());
            }
        } finally {
            closeStore(false);
        }
    }

    /**
     * Serializes the header fields into headerRecord and writes the whole buffer to record 1 when
     * the stream closes. The int plus the five UTF strings must fit in 100 bytes, or the copy in
     * RecordStreams.close throws.
     */
    public static void saveRecord()
            throws IOException {
        DataOutputStream out = RecordStreams.open(1, headerRecord, 0,
                "Billing_rms"
        );
        try {
            out.writeInt(0);
            out.writeUTF(syncToken);
            out.writeUTF(orderId);
            out.writeUTF(productCode);
            out.writeUTF(userInfo);
            out.writeUTF(extraInfo);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * A reply containing "<wml>" is taken as a page whose <go element carries the real URL, which
     * is then fetched and used instead. A reply of "-1" means no data and leaves the state
     * unchanged, and any exception is dropped.
     */
    public static void syncWithServer(String text) {
        try {
            text = BillingUtil.httpGet(text, 0, 1);
            if (debug) {
                System.out.println("syncTsi=" + text);
            }
            if (text.indexOf("<wml>") != -1) {
                int offset = text.indexOf("<go") + 10;
                int end = text.indexOf("</go>") - 2;
                // The URL is sliced between fixed offsets from the "<go" and "</go>" tags.
                String tempurl = text.substring(offset, end);

                if (debug) {
                    System.out.println("tempurl=" + tempurl);
                }
                if (debug) {
                    showInfo("tempurl=" + tempurl);
                }

                String tempurl2 = "";

                // 每个 '&' 后略过四个字符
                for (int jj = 0; jj < tempurl.length(); jj++) {
                    String letter = tempurl.substring(jj, jj + 1);
                    if (letter.equals("&")) {
                        tempurl2 += "&";
                        jj += 4;
                    } else {
                        tempurl2 += letter;
                    }
                }
                if (debug) {
                    System.out.println("tempurl2=" + tempurl2);
                }
                if (debug) {
                    showInfo("tempurl2=" + tempurl2);
                }
                text = BillingUtil.httpGet(tempurl2, 0, 1);
                if (!text.equals("-1")) {
                    BillingKernel.syncFields = BillingUtil.split(text, ',');
                    syncToken = syncFields[2];
                    orderId = syncFields[3];
                    productCode = syncFields[6];
                    saveRecord();
                }
            } else if (!text.equals("-1")) {
                BillingKernel.syncFields = BillingUtil.split(text, ',');
                syncToken = syncFields[2];
                orderId = syncFields[3];
                productCode = syncFields[6];
                saveRecord();
            }
        } catch (Exception err) {
            if (debug) {
                System.out.println("IGBKernel syncTsi is Fail");
            }
        }
    }

    /**
     * A true result from platformRequest means the MIDlet must exit before the request is handled,
     * so it destroys itself after a two-second pause. A SecurityException is ignored, and other
     * failures show showText.
     */
    public void openUrl(String urlStr, String showText) {
        boolean success = false;
        try {
            success = midlet.platformRequest(urlStr);
            BillingUtil.sleep(2000L);
        } catch (SecurityException w) {
        } catch (Exception err) {
            showInfo(showText);
        }
        if (success) {
            midlet.notifyDestroyed();
        }
    }

    public void paint(Graphics g) {
    }

    public void itemStateChanged(Item item) {
        BillingUtil.selectedIndex = BillingUtil.choiceGroup.getSelectedIndex();
    }

    public static void show(Displayable next) {
        display.setCurrent(next);
        while (display.getCurrent() != next) {
            BillingUtil.sleep(100L);
        }
    }

    /**
     * Any command ends the pending BillingUtil dialog.
     */
    public void commandAction(Command c, Displayable d) {
        BillingUtil.commandDone = true;
        commandResult = 1;
    }

    public static void showInfo(String message) {
        BillingUtil.showMessageDialog("讯息", message, "确定", null, display, instance);
    }

    /**
     * The default button goes first with choice value 0. Choice A is the "确定" button in both
     * orders, so the result is true only when the user picked it; any other choice returns false.
     */
    public static boolean confirm(String text, boolean okFirst) {
        if (okFirst) { // A为预设
            ChoiceState.setChoiceA(0);
            ChoiceState.setChoiceB(1);
            BillingUtil.showConfirmDialog("讯息", text, "确定", "取消", null, display, instance);
        } else { // B为预设
            ChoiceState.setChoiceB(0);
            ChoiceState.setChoiceA(1);
            BillingUtil.showConfirmDialog("讯息", text, "取消", "确定", null, display, instance);
        }
        // 根据所选按钮返回结果
        if (BillingUtil.getChoice() == ChoiceState.getChoiceA()) {
            return true;
        } else if (BillingUtil.getChoice() == ChoiceState.getChoiceB()) {
            return false;
        } else {
            return false;
        }
    }

    /**
     * Opens only when no handle is held, so repeated calls reuse one handle.
     */
    private static void openStore(boolean create) throws RecordStoreException {
        if (recordStore == null) {
            recordStore = RecordStore.openRecordStore("Billing_rms", create);
        }
    }

    /**
     * Record store opens are counted, so with force it keeps closing until closeRecordStore
     * throws; without force it closes once. The handle is always cleared, so the next openStore
     * reopens the store.
     */
    private static void closeStore(boolean force) {
        try {
            openStore(false);
            do {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException err) {
                    break;
                }
                if (!force) {
                    break;
                }
            } while (true);
        } catch (RecordStoreException err) {
        }
        recordStore = null;
    }

    // 从 offset 起读取游戏资料记录
    public static DataInputStream openDataStream(int offset) throws IOException {
        // Reads stop at dataSize even if the stored record is longer.
        return new DataInputStream(new ByteArrayInputStream(dataRecord, offset, dataSize - offset));
    }

    public static DataOutputStream openDataOutput(int offset) throws IOException {
        return BillingUtil.openOutput(2, dataRecord, offset, "Billing_rms");
    }

    public void run() {
    }

    public static int getLimit() {
        return Integer.parseInt(configLines[6]);
    }

    public static String getPage() {
        return configLines[3];
    }
}
