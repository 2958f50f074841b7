package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import server.StandInServer;

/** J27 the full version at the trial limit, J28 the shop 更多乐趣, J10 more games. */
public class BillingTest extends InGame {
    /**
     * Written on the server's handler thread and read on the test thread, so it is volatile.
     */
    volatile int asks;

    /** From now on the billing server answers every item as paid, and counts the asks. */
    private void paid() {
        server.server.removeContext("/billing");
        server.server.createContext("/billing", ex -> {
            asks++;
            // For a query of "item=3", this yields "3", which the reply then echoes as the product
            // code.
            String item = ex.getRequestURI().getQuery().split("=")[1];
            StandInServer.reply(ex, 200, ("0," + item + ",token,order,,," + item).getBytes("UTF-8"));
        });
    }

    /** A shrine save of stage 0, sector 1, at level 2. */
    private void levelTwoSave() throws Exception {
        byte[] flags = new byte[2000];
        flags[0] = 1;
        flags[1] = 1;
        flags[4] = 2;
        flags[10] = 1;
        flags[46] = 5;
        flags[47] = 3;
        flags[49] = 10;
        restartWith("pierreKN_P5", 2, flags);
    }

    /** Waits for the purchase question and answers it: 0 确定 (buy), 1 取消. */
    private void answer(String prompt, int choice) throws Exception {
        phone.waitFor(() -> phone.text().contains(prompt), 10000);
        Form form = (Form) phone.current();
        // Item 0 is the prompt text and item 1 is the ChoiceGroup appended after it.
        ChoiceGroup answers = (ChoiceGroup) form.get(1);
        assertEquals("确定", answers.getString(0));
        answers.setSelectedIndex(choice, true);
        // Under MIDP, a programmatic setSelectedIndex does not notify the ItemStateListener, so
        // the emulator's notifier is called by reflection to let the game see the choice.
        Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
        fire.setAccessible(true);
        fire.invoke(form, answers);
        phone.command("确定");
    }

    /** Billing_rms record 1: syncToken, orderId, productCode of the last answer. */
    private String kept() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("Billing_rms", 1)));
        // The record starts with an int that must be 0, followed by three UTF strings.
        assertEquals(0, in.readInt());
        return in.readUTF() + "," + in.readUTF() + "," + in.readUTF();
    }

    /** Byte k of joymaster_record, -1 while it is not written yet. */
    private int joymaster(int k) {
        try {
            // Reading the missing store or record throws, which is reported as -1.
            return Phone.record("joymaster_record", 1)[k];
        } catch (Exception e) {
            return -1;
        }
    }

    private void waitGame() throws Exception {
        // Waits both for the canvas to be shown again and for the game screen to be the current
        // one, meaning the dialog has fully closed.
        phone.waitFor(() -> phone.current() == phone.get("GameCanvas.displayable")
                && phone.get("GameCanvas.current") == phone.game(), 10000);
    }

    @Test
    public void levelTwoAsksForTheFullVersionAndUnpaidClosesTheGame() throws Exception {
        levelTwoSave();
        assertEquals(1, phone.i("menuSelection"));
        phone.key(Phone.FIRE);
        answer("付费后可永久开启游戏", 0);
        phone.waitFor(() -> phone.destroyed(), 10000);
        // Under the default server answer, the store records an empty token, an empty order and
        // product code 0.
        assertEquals(",,0", kept());
        assertEquals(-1, joymaster(0));
    }

    @Test
    public void paidFullVersionIsSavedAndTheGameGoesOn() throws Exception {
        levelTwoSave();
        paid();
        phone.key(Phone.FIRE);
        answer("付费后可永久开启游戏", 0);
        // The purchase counts as saved once the first byte of joymaster_record becomes 1.
        phone.waitFor(() -> joymaster(0) == 1, 10000);
        assertEquals(1, asks);
        assertEquals("token,order,1", kept());
        assertTrue(!phone.destroyed());
        // On the five-item title a paid answer stays on the title; Continue again enters the game.
        phone.waitState(10, 5000);
        phone.key(Phone.FIRE);
        phone.waitState(40, 30000);
        assertEquals(2, phone.i("flags", 4));
        assertEquals(1, asks);
    }

    @Test
    public void starWithoutTheFullVersionShowsTheNoticeReadably() throws Exception {
        newGame();
        // Top-left corner of the 160 by 12 pixel strip where the notice is expected.
        final int left = phone.i("offsetX") + 40, top = phone.i("bottomInset") + 100;
        final int[] notice = new int[160 * 12];
        java.lang.reflect.Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        DisplayComponent screen = ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent();
        // Called on every emulator repaint; the strip is copied only while the notice timer runs,
        // so the last copy shows the notice.
        DisplayRepaintListener painted = image -> {
            try {
                // The notice is drawn in a paint only while upgradeNoticeTimer was above 0 before it.
                if (phone.i("upgradeNoticeTimer") > 0) {
                    image.getRGB(notice, 0, 160, left, top, 160, 12);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        screen.addDisplayRepaintListener(painted);
        phone.key(Phone.STAR);
        phone.waitFor(() -> phone.i("upgradeNoticeTimer") == 0, 10000);
        screen.removeDisplayRepaintListener(painted);
        int text = 0, back = 0;
        for (int rgb : notice) {
            // A pixel counts as text when each channel is below 64: 0x303030 gives 0 and counts as
            // text, while 0x808080 counts as background.
            if ((rgb & 0xc0c0c0) == 0) {
                text++;
            } else {
                back++;
            }
        }
        // The dark text 请转为正式版！ (anti-aliased with a CJK font) stands on a fill that is not dark.
        assertTrue(text > 0 && back > text);
        assertEquals(40, phone.i("gameState"));
    }

    @Test
    public void shopBuysFiveLevelsAndFiveAttackOnlyWhenPaidAndConfirmed() throws Exception {
        // Prepares a one-record joymaster_record before the start, so the game starts from that
        // stored state.
        restartWith("joymaster_record", 1, new byte[]{1, 0, 0, 0, 0, 0});
        phone.key(Phone.FIRE);
        phone.waitState(40, 30000);
        phone.key(Phone.STAR);
        phone.waitState(170, 5000);
        phone.key(Phone.LSK);
        answer("付费后立即升级5级", 0);
        // The unpaid default answer leaves the code at 0 and flags[4] at 1.
        phone.waitFor(() -> kept().equals(",,0"), 10000);
        waitGame();
        assertEquals(1, phone.i("flags", 4));

        paid();
        phone.key(Phone.LSK);
        answer("付费后立即升级5级", 0);
        phone.waitFor(() -> phone.i("flags", 4) == 6, 10000);
        waitGame();
        phone.key(Phone.DOWN);
        phone.key(Phone.LSK);
        // Choice 1 cancels before any request, so asks stays 1 and attackPower stays 0.
        answer("付费后攻击力升5点", 1);
        waitGame();
        assertEquals(1, asks);
        assertEquals(0, phone.i("attackPower"));
        phone.key(Phone.LSK);
        answer("付费后攻击力升5点", 0);
        phone.waitFor(() -> joymaster(4) == 5, 10000);
        assertEquals(2, asks);
        assertEquals(6, phone.i("flags", 4));
        assertEquals(170, phone.i("gameState"));
    }

    @Test
    public void moreGamesShowsThePromoScreenInMode1AndOpensThePageInMode2() throws Exception {
        final List<String> requests = new Vector<String>();
        // Catches the emulator's messages, including the one it shows for platformRequest.
        Message.addListener((level, title, text, e) -> requests.add(text));
        phone = title(server);
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        // Three DOWNs and FIRE on the title open the promo form, which shows the page URL.
        phone.waitFor(() -> phone.text().contains("http://127.0.0.1:8080/games"), 5000);
        phone.command("返回");
        assertTrue(phone.current() == phone.get("GameCanvas.displayable"));
        assertEquals(10, phone.i("gameState"));

        // The shipped igbuc gives mode 1; mode 2 needs another igbuc line 7, so it is set here.
        phone.set("bannerState", 2);
        phone.key(Phone.FIRE);
        phone.waitFor(() -> requests.contains("MIDlet requests that the device handle the following URL: http://127.0.0.1:8080/games"), 5000);
        assertEquals(10, phone.i("gameState"));
    }
}
