package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SplashScreen2 extends GameCanvas implements GameTables {
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static String message;
	private boolean dirty;
	private long frameTime;
	// Data containers
	public static byte[] spriteData = new byte[1569];
	public static byte[] layoutData = new byte[640];
	public static byte[] angleTable = new byte[360];
	public static int stageIndex;
	public static byte[] flags = new byte[2000];
	public static int tick;
	public String selectLabel = "选单";
	public String backLabel2 = "返回";
	public String backLabel3 = "返回";
	public static Graphics screenGraphics;
	public static Image statusBarImage = Image.createImage(240, 20);
	public static Graphics statusBarGraphics = statusBarImage.getGraphics();
	public static Image topBarImage = null;
	public static Graphics topBarGraphics = null;
	public static Image bottomBarImage = null;
	public static Graphics bottomBarGraphics = null;
	public static byte[] configData = new byte[9832];
	public static int dataPos;
	public static int cellIndex;
	public static int cellX;
	public static int cellA;
	public static int mapWidth;
	public static int mapHeight;
	public static Image buttonSheet = null;
	public static int keyAction = 0;
	public static int gameState = 0;
	// State fields
	public static int animFrame2;
	public static int renderReady;
	private static volatile int threadState;
	private static volatile int nextAction;
	private static volatile int pendingAction;
	private static boolean needsReset;
	private static Exception lastError;
	public static int clipWidth;
	public static int screenHeight;
	public static int offsetX;
	public static int bottomInset;
	private static MIDlet midlet;
	private static boolean paused;
	public static int brightness = 100;
	private volatile int[] keyBuffer;
	private volatile int keyHead;
	private volatile int keyTail;
	public static RecordStore recordStore2;
	public static boolean fullVersion;
	public static FrameTimer frameTimer;
	public static int attackPower;
	public int delayTimer = 0;
	public boolean hintShown;
	public static BillingKernel soundManager;
	public int bannerState;
	public String softLeft = " ";
	public String softCenter = " ";
	public String softRight = " ";
	public static int keyState2 = 0;
	private static int maxVolume = 100;
	public static boolean muted = false;

	
	
	public void handleError(Exception exception) {}

	public void drawImageRegion(Graphics g, Image img, int offset, int y, int width, int height, int sourceX, int x, int sourceY, int anchor) {
		// An overflowing source region is skipped rather than drawn in part. Width and height are
		// first clamped to the image size, then checked again. For an image 100 wide with offset
		// 30 and width 120, width becomes 100, 30 + 100 > 100, and nothing is drawn.
		if (width <= 0) { return; } if (height <= 0) { return; } if (offset < 0) { return; } if (y < 0) { return; }
		if (width > img.getWidth()) { width = img.getWidth(); } if (height > img.getHeight()) { height = img.getHeight(); } if (offset >= img.getWidth()) { return; } if (y >= img.getHeight()) { return; }
		if (offset + width > img.getWidth()) { return; } if (y + height > img.getHeight()) { return; } g.drawRegion(img, offset, y, width, height, sourceX, x, sourceY, anchor);
	}
	
	public final void paint(Graphics g) {
		if (renderReady == 0) {
			return;
		}
		try {
			// Game content is drawn in offset coordinates. The translation is undone before the
			// bars so they land at fixed screen positions on top of it.
			g.translate(offsetX, bottomInset);
			paint2(g);
			// delayTimer counts down once per paint, so the notice stays for that many frames.
			if (delayTimer > 0) {
				delayTimer--;
				drawPanel(30, 86, 192, 48, 0);
				g.setColor(rgb(0, 0, 0));
				g.drawString("请转为正式版！", 120, 100, 1 | Graphics.TOP);
			}
			g.translate(-offsetX, -bottomInset);
			drawSoftKeys(topBarGraphics, 1);
			g.drawImage(topBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawSoftKeys(bottomBarGraphics, 2);
			g.drawImage(bottomBarImage, 0, screenHeight - bottomInset - 20, Graphics.TOP | Graphics.LEFT);
			drawSoftKeys(statusBarGraphics, 0);
			g.drawImage(statusBarImage, 0, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
		} catch (Throwable t) {
			if (t instanceof Exception) {
				lastError = (Exception) t;
			} else {
				lastError = new Exception(t.toString());
			}
			threadState = -2;
		}
	}

	public final void releaseResources() {
		GameCanvas.flush();
	}

	public final synchronized void setSoftKeyLabels(String left, String center) {
		String right = null;
		if (BillingUtil.isLocked()) { return; }

		softLeft = left;
		softCenter = center;
		
		// The fields keep null, but setLabels always receives " " in place of a missing label.
		// Setting one side through setLeftLabel or setRightLabel clears the other.
		if (softLeft != null && softCenter != null) {
			setLabels(softLeft, softCenter);
			return;
		}
		if (softLeft == null && softCenter != null) {
			setLabels(" ", softCenter);
			return;
		}
		if (softLeft != null && softCenter == null) {
			setLabels(softLeft, " ");
			return;
		}
		if (softLeft == null && softCenter == null) {
			setLabels(" ", " ");
		}
		return;
	}

	private synchronized void drawSoftKeys(Graphics g, int part) {
		// Part 0 is the 240x20 white status bar, 1 is the top band, and 2 is the bottom band, one
		// pixel taller.
		switch (part) {
		case 0:
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 20);

			if (softLeft != null) {
				drawSoftKeyLabel(g, softLeft);
			}
			if (softCenter != null) {
				drawSoftKeyLabel(g, softCenter);
			}
			if (softRight != null) {
				drawSoftKeyLabel(g, softRight);
			}
			break;
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, clipWidth, bottomInset);
			break;
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, clipWidth, bottomInset + 1);
			break;
		default:
		}
	}

	private synchronized void drawSoftKeyLabel(Graphics g, String label) {
		int xOffset = 0, yOffset = 0, srcX = -1, srcY = 0;
		if (label.equals(softLeft)) {
			int x = 1, y = 1;
			
			if (label.equals("选单")) {
				srcX = 0;
				srcY = 0;
			} else if (label.equals("返回")) {
				srcX = 2;
				srcY = 0;
			} else if (label.equals("决定")) {
				srcX = 4;
				srcY = 1;
			}
			// Button sheet cells are 18 px square and the width is 18 per character. "返回" starts
			// at column 2 (source x 36) and is 36 px wide.
			g.drawRegion(buttonSheet, srcX * 18 + xOffset, srcY * 18 + yOffset, 18 * label.length(), 18, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}

		if (label.equals(softCenter)) {
			// At x 203 a two-character label ends at 239, inside the 240 px bar.
			int x = 203, y = 1;

			if (label.equals("返回")) {
				srcX = 2;
				srcY = 0;
			} else if (label.equals("玩更多")) {
				// This label leaves the center slot undrawn.
				return;
			} else if (label.equals("转换")) {
				srcX = 0;
				srcY = 1;
			} else if (label.equals("地图")) {
				srcX = 2;
				srcY = 1;
			}
			g.drawRegion(buttonSheet, srcX * 18 + xOffset, srcY * 18 + yOffset, 18 * label.length(), 18, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}

		if (label.equals("更多乐趣") && gameState == 40) {
			g.drawRegion(buttonSheet, 0, 18 * 2, 72, 18, 0, clipWidth / 2, 1, 1 | Graphics.TOP);
		}
	}

	public final void setLeftLabel(String label) {
		setSoftKeyLabels(label, null);
	}

	public final void setRightLabel(String label) {
		setSoftKeyLabels(null, label);
	}

	public final int pollKey() {
		if (keyHead == keyTail) {
			return -1;
		}
		final int k = keyBuffer[keyHead];
		// Advances the read index and wraps 7 back to 0. An empty queue has head equal to tail and
		// yields -1.
		keyHead = keyHead + 1 & 0x7;
		return k;
	}

	public final void clearKeys() {
		// Discards all pending keys by moving only the read index up to the write index.
		keyHead = keyTail;
	}

	// Key queue is a ring buffer of 8 slots; new keys are dropped when it is nearly full
	private void pushKey(int key) {
		final int c = keyHead & 0x7;
		// Accepts a key only while fewer than 6 are pending, so at most 6 of the 8 slots fill.
		// With head 5 and tail 3, (3 - 5) & 7 is 6 and the key is dropped.
		if ((keyTail - c & 0x7) < 6) {
			keyBuffer[keyTail] = key;
			keyTail = keyTail + 1 & 0x7;
		}
	}

	public final int getKeyState() {
		return keyState2;
	}

	public final synchronized void onKeyPressed(int keyCode, int gameAction) {
		System.out.println("************gameState**********" + gameState);
		keyCode = mapKeyCode(keyCode, gameAction);
		if (keyCode == -1) {
			return;
		}
		// keyState2 holds only the latest key as a single bit, and any release clears it entirely.
		keyState2 = 1 << keyCode;
		pushKey(keyCode);
	}

	private int mapKeyCode(int keyCode, int gameAction) {
		// Soft keys are tested first and game actions before digits, so a digit key that also
		// reports a game action maps to 12-16 rather than 0-9. Results span 0-18 so each fits as a
		// bit in keyState2; -1 means unmapped.
		switch (keyCode) {
		case -6:
			return 17;
		case -7:
			return 18;
		}
		switch (gameAction) {
		case 1:
			return 12;
		case 2:
			return 13;
		case 5:
			return 14;
		case 6:
			return 15;
		case 8:
			return 16;
		}
		switch (keyCode) {
		case 48:
			return 0;
		case 49:
			return 1;
		case 50:
			return 2;
		case 51:
			return 3;
		case 52:
			return 4;
		case 53:
			return 5;
		case 54:
			return 6;
		case 55:
			return 7;
		case 56:
			return 8;
		case 57:
			return 9;
		case 42:
			return 10;
		case 35:
			return 11;
		}
		return -1;
	}

	public final synchronized void onKeyReleased(int keyCode, int gameAction) {
		keyState2 = 0;
	}

	public final void updateFrame(int action) {}

	private synchronized void onPending(int action) {}


	public GameCanvas runGame() {
		try {
			GameCanvas.register(new SplashScreen3());
			// Without authorization this returns before sound, timer and record store are set up.
			if (!AuthManager.checkAuthorized()) { return null; }
			GameCanvas.register(new LoadingScreen((byte)1));
		} catch (Exception localException) {}
		soundManager = new BillingKernel(GameCanvas.tickRate, 1200);
		frameTimer = new FrameTimer(1200, 3, false);
		try {
			// The store is opened without creating it, so recordStore2 stays null when it does not
			// exist yet.
			recordStore2 = RecordStore.openRecordStore("joymaster_record", false);
		} catch (RecordStoreFullException localRecordStoreFullException) {
			localRecordStoreFullException.printStackTrace();
		} catch (RecordStoreNotFoundException localRecordStoreNotFoundException) {
			localRecordStoreNotFoundException.printStackTrace();
		} catch (RecordStoreException localRecordStoreException) {
			localRecordStoreException.printStackTrace();
		}
		if (BillingKernel.getLimit() == 0) {
			bannerState = 0;
		} else if (BillingKernel.getLimit() == 1) {
			bannerState = 1;
		} else {
			bannerState = 2;
		}
		renderReady = 1;
		nextAction = 0;
		needsReset = false;
		while (true) {
			if (gameState == 40) {
				keyAction = 16;
			}
			if (needsReset) {
				onPending(pendingAction);
				needsReset = false;
			}
			updateFrame(nextAction);
			int result = runLoop();
			if (result == -2) {
				setSoftKeyLabels(null, null);
				handleError(lastError);
				showErrorForm(lastError);
				return null;
			}
			// Integer.MIN_VALUE ends the loop and destroys the MIDlet; -2 shows the error form
			// instead.
			if (result == -2147483648) {
				break;
			}
		}
		midlet.notifyDestroyed();
		return null;
	}

	/**
	 * Leaves only through a throwable, returning -2 with the error kept in lastError.
	 */
	private int runLoop() {
		try {
			clearKeys();
			loadAssets();
			threadState = 1;
			for (;;) {
				update();
				// brightness is the sleep argument for each frame (100 by default).
				GameCanvas.sleepFor(brightness);
			}
		} catch (Throwable t) {
			if (t instanceof Exception) {
				lastError = (Exception) t;
			} else {
				lastError = new Exception(t.toString());
			}
			threadState = -2;
			return threadState;
		}
	}

	public static final void showErrorForm(Exception e) {
		try {
			final Form form = new Form("[エラー発生]");
			form.append(new StringItem(null, ("エラーが発生しました\n" + "Ｖアプリ(Java[TM])を\n" + "終了してください" + e + "\n" + gameState)));
			// Never returns normally. The form is reshown every 100 ms if anything replaces it,
			// and only a throwable here destroys the MIDlet.
			while (true) {
				if (!form.isShown()) {
					Display.getDisplay(midlet).setCurrent(form);
				}
				try {
					Thread.sleep(100L);
				} catch (Exception exception) {}
			}
		} catch (Throwable t) {
			midlet.notifyDestroyed();
		}
	}

	public final void pause() {
		paused = true;
		clearKeys();
	}

	public final void setPaused(boolean p) {
		paused = p;
	}

	public final boolean isPaused() {
		return paused;
	}

	public static final int asColor(int rgb) {
		return rgb;
	}

	public static final int rgb(int r, int g, int b) {
		// Each channel must be 0-255, since larger values carry into the next channel. rgb(255,
		// 128, 0) is 0xFF8000.
		return asColor((r << 16) + (g << 8) + b);
	}

	public final MIDlet getMidlet() {
		return midlet;
	}

	public final void setVolume(int volume) {
		if (volume < 0) {
			volume = 0;
		}
		if (volume > 100) {
			volume = 100;
		}
		if (volume != 0) {
			SoundPlayer.setPaused(false);
			// Scaled by maxVolume as a percentage, so volume 50 with maxVolume 100 gives 50.
			SoundPlayer.setVolume(volume * (maxVolume * 100 / 100) / 100);
			// Music restarts only on the first nonzero volume after a mute.
			if (muted) {
				playBgm();
				muted = false;
			}
		} else {
			SoundPlayer.setPaused(true);
			muted = true;
		}
	}

	public void drawLetters(Graphics g, String string, Image image, int x, int y) {
		String letters = "LEVHPSTRDFXN";
		int width = 0, height = 0;
		for (int i = 0; i < string.length(); i++) {
			// Glyphs are 12 px cells in the order of letters but advance 9 px, so neighbours
			// overlap by 3 px.
			g.drawRegion(image, letters.indexOf(string.charAt(i)) * 12, 0, 12, 12, 0, x, y, Graphics.TOP | Graphics.LEFT);
			x += 9;
		}
	}

	public void drawNumber(Graphics g, int string, Image image, int x, int y) {
		String num = string + "";
		int width = 0;
		int height = 0;
		for (int i = 0; i < num.length(); i++) {
			char letter = num.charAt(i);
			// A minus sign is not drawn but still takes 8 px, so -15 draws 1 and 5 at x + 8 and x
			// + 16.
			if (letter >= 48 && letter <= 57) {
				g.drawRegion(image, (letter - '0') * 8, 0, 8, 12, 0, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += 8;
		}
	}

	public void renderFrame() {
		if (BillingUtil.isLocked()) { return; }
		
		if (GameCanvas.screenMode == 2) {
			// Mode 2 clips to the full 240x320 screen, mode 1 repaints the bars, and other modes
			// draw nothing.
			setFullClip();
		} else if (GameCanvas.screenMode == 1) {
			drawStatusBar();
		}
	}

	public void setFullClip() {
		screenGraphics.setClip(0, 0, 240, 320);
	}

	public void drawStatusBar() {
		if (gameState != 0) {
			if (animFrame2 > 0) {
				tick |= 2;
				animFrame2--;
			}
			tick = 31;
			// These states pause, which also empties the key queue.
			if (gameState == 100 || gameState == 160 || gameState == 125 || gameState == 150) {
				pause();
			}
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, bottomInset);
			screenGraphics.fillRect(0, screenHeight - bottomInset - 20, 240, bottomInset);
			drawSoftKeys(statusBarGraphics, 0);
			screenGraphics.drawImage(statusBarImage, 0, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void saveSettings() {
		try {
			ByteArrayOutputStream buff;
			DataOutputStream data;
			buff = new ByteArrayOutputStream();
			data = new DataOutputStream(buff);
			// The record layout is boolean, int, boolean (6 bytes), and loadSettings must read in
			// the same order.
			data.writeBoolean(fullVersion);
			data.writeInt(attackPower);
			data.writeBoolean(hintShown);
			writeRecord(buff.toByteArray(), "joymaster_record");
			data.close();
			buff.close();
		} catch (Throwable e) {
			System.out.println(e.getMessage());
		}
	}

	public void loadSettings() {
		try {
			byte[] data = readRecord("joymaster_record");
			// With no saved record the current fields are kept.
			if (data == null) {
				return;
			}
			ByteArrayInputStream buff;
			DataInputStream dataStream;
			buff = new ByteArrayInputStream(data);
			dataStream = new DataInputStream(buff);
			fullVersion = dataStream.readBoolean();
			attackPower = dataStream.readInt();
			hintShown = dataStream.readBoolean();
			buff.close();
			dataStream.close();
			data = null;
		} catch (Throwable e) {
			System.out.println(e.getMessage());
		}
	}

	public void writeRecord(byte[] data, String recordName) {
		try {
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			// addRecord on an empty store creates id 1, so later saves overwrite that same record.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException ex) {
			System.out.println(ex);
		}
	}

	public byte[] readRecord(String recordName) {
		try {
			String[] record = RecordStore.listRecordStores();
			// Null here means no record store exists. A missing store or record below also yields
			// null through the catch.
			if (record == null) {
				System.out.println("the stores is null!");
				return null;
			}
		
			RecordStore store = RecordStore.openRecordStore(recordName, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			
			return data;
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}
		return null;
	}
}
