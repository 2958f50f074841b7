/*
 * Checks at startup whether the player may keep using the game. Parameters come from application
 * properties or, failing that, from a bundled resource, and a small record store remembers when
 * the allowed period began and when the game last ran. checkAuthorized calls loadParams first and
 * then, only when the authorization mode is 3, compares the clock against the stored times. It
 * asks Authorize.check for a fresh answer when the period has run out or the clock reads earlier
 * than the last run. show and showMessage block the calling thread, and showMessage waits on the
 * shared lock array, which must be assigned before it is called.
 */
package unnamed;

import au.Authorize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AuthManager {
    public static MIDlet midlet;
    public static Display display;
    public static String authParams[];

    /**
     * Loops until the display reports next as current, so callers can rely on the screen having
     * switched before they continue.
     */
    public static void show(Displayable next) {
        display.setCurrent(next);

        while (display.getCurrent() != next) {
            Thread.yield();
        }
    }

    public static int[] lock;

    /**
     * Blocks the caller until OK is pressed, then puts back whatever was showing before. The OK
     * listener and this thread meet on lock, and an interrupt ends the wait early without notice.
     */
    public static void showMessage(final String text) {
        Form msg = new Form("讯息");
        msg.append(new StringItem(text, ""));
        Command ok = new Command("确定", Command.OK, 1);
        msg.addCommand(ok);
        msg.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        });
        Displayable cur = display.getCurrent();
        show(msg);
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException err) {
            }
        }
        show(cur);
    }

    /**
     * Fills authParams with sid, auth-mode, auth-value, opid and surl. If the sid property exists,
     * the other four also come from properties. Otherwise each of the first five lines of resource
     * "fi" gives the text after its first '=' minus its last character, so "a=xy;" gives "xy". On
     * any failure authParams becomes null and false is returned.
     */
    public static final boolean loadParams() {
        authParams = new String[5];

        DataInputStream is = null;
        authParams[0] = GameCanvas.midlet.getAppProperty("sid");
        if (authParams[0] != null) {
            authParams[1] = GameCanvas.midlet.getAppProperty("auth-mode");
            authParams[2] = GameCanvas.midlet.getAppProperty("auth-value");
            authParams[3] = GameCanvas.midlet.getAppProperty("opid");
            authParams[4] = GameCanvas.midlet.getAppProperty("surl");
            return true;
        }

        try {
            is = GameStorage.openResource("fi");
            // available() is taken as the whole resource size, and cnt limits the string to what
            // was actually read.
            byte[] data = new byte[is.available()];
            int cnt = is.read(data);
            String text = new String(data, 0, cnt);
            String vars[] = GameCanvas.split(text, '\n');

            for (int i = 0; i < authParams.length; i++) {
                authParams[i] = vars[i].substring(vars[i].indexOf("=") + 1, vars[i].length() - 1);
            }

            return true;
        } catch (Exception err) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception err2) {
                }
            }
        }

        authParams = null;
        return false;
    }

    /**
     * Returns false only when the period check fails and Authorize.check rejects or throws.
     * Exceptions elsewhere in the check are swallowed and leave the result as computed so far.
     * When Authorize.getMode() isn't 3 it returns true before touching storage.
     */
    public static boolean checkAuthorized() {
        loadParams();

        byte cache[] = new byte[4];

        DataInputStream dis = null;
        new Form("");
        RecordStore rs = null;
        boolean authorized = true;
        ByteArrayInputStream bis = null;
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;

        try {
            if (Authorize.getMode() != 3) {
                return true;
            }

            // A sid of the form "days,id" is split into the allowed day count and the id. For
            // example, "31,ABC" sets validDays to 31 and keeps "ABC" in authParams[0].
            boolean hasComma = false;
            for (int ii = 0; ii < authParams[0].length(); ii++) {
                if (authParams[0].charAt(ii) == ',') {
                    hasComma = true;
                }
            }

            if (hasComma) {
                String t[] = GameCanvas.split(authParams[0], ',');
                authParams[0] = t[1];
                Authorize.validDays = Integer.parseInt(t[0]);
            }

            // 计时环节
            try {
                rs = RecordStore.openRecordStore("rec_authorize", true);

                // 查询历史信息
                boolean trialNew = false;
                long learnDate = 0;
                long lastSeen = 0;
                try {
                    // Record 1 holds a boolean flag followed by two longs: the start of the
                    // current period and the last run time, both in milliseconds. A false flag is
                    // treated like no record, and both times reset to zero.
                    byte stored[] = rs.getRecord(1);
                    bis = new ByteArrayInputStream(stored);
                    dis = new DataInputStream(bis);
                    trialNew = dis.readBoolean();
                    learnDate = dis.readLong();
                    lastSeen = dis.readLong();
                    if (!trialNew) {
                        trialNew = true;
                        learnDate = 0;
                        lastSeen = 0;
                    }
                } catch (Exception err) {
                    learnDate = 0;
                    lastSeen = 0;
                    trialNew = true;
                    try {
                        // 保存时间线索
                        if (rs.getNumRecords() < 1) {
                            byte[] stored = null;
                            bos = new ByteArrayOutputStream();
                            dos = new DataOutputStream(bos);
                            dos.writeBoolean(trialNew);
                            dos.writeLong(learnDate);
                            dos.writeLong(lastSeen);
                            stored = bos.toByteArray();
                            rs.addRecord(stored, 0, stored.length);
                        }
                    } catch (Exception err3) {
                    }
                } finally {
                    try {
                        bis.close();
                        dis.close();
                    } catch (Exception err2) {
                    }
                }

                // 时间环节
                long now = System.currentTimeMillis();

                // A zero start time means a first run, so the period begins now without any check.
                if (learnDate == 0L) {
                    learnDate = now;
                }
                else {
                    // 尝试破坏系统时间? (当前系统时间<记录时间)
                    if (now < lastSeen
                            // 欲过期? (当前系统时间-历史时间>N天)
                            || (now - learnDate) > ((long) Authorize.validDays * 24L * 60L * 60L * 1000L)
                            ) {
                        int cc = 1;

                        GameCanvas.alert("请按下确认键(功能键), 开始验证您的会员身份.( 若进行网路连线检验, 可能需时10~20秒, 请耐心等候 )");

                        try {
                            // Only the first comma-separated part of auth-value is sent. A reply
                            // starting with '0' keeps access; any other reply, or an exception,
                            // ends the MIDlet.
                            if (Authorize.check(GameCanvas.split(authParams[2], ',')[0], 0, 0).charAt(0) != '0') {
                                authorized = false;
                                GameCanvas.alert("抱歉! 您必须先申请或续订本服务才能进入游戏.");
                                AuthManager.midlet.notifyDestroyed();
                            }
                        } catch (Exception err) {
                            authorized = false;
                            GameCanvas.alert("连线异常, 请确认已启动网路连结功能, 或请稍后再试, 谢谢!");
                            AuthManager.midlet.notifyDestroyed();
                        }

                        if (Authorize.validDays == 31) {
                            showMessage("谢谢您继续使用本服务, 游乐时间已自动延长一个月.");
                        }
                        // notifyDestroyed does not leave this method, so the period restarts and
                        // the times below are saved even after a rejection.
                        learnDate = now;
                    }
                }

                // 存档内容
                byte[] stored = null;
                try {
                    stored = null;
                    bos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(bos);
                    dos.writeBoolean(trialNew);
                    dos.writeLong(learnDate);
                    dos.writeLong(now);
                    stored = bos.toByteArray();
                    rs.setRecord(1, stored, 0, stored.length);
                } catch (Exception err) {
                } finally {
                    try {
                        bos.close();
                        dos.close();
                    } catch (Exception err2) {
                    }
                }
            } catch (Exception err) {
            }
        } catch (Exception err) {
        }

        return authorized;
    }

}
