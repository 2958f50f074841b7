package unnamed;
import java.io.InputStream;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SplashScreen2 extends GameCanvas implements GameTables {

	public static int screenHeight = screen.getHeight();
	private boolean enabled;
	public static byte[] vd1 = new byte[1569];
	public static byte[] vd2 = new byte[3338];
	public static byte[] vd3 = new byte[588];
	public static byte[] vd4 = new byte[640];
	public static byte[] vd5 = new byte[876];
	public static byte[] sz = new byte[360];
	public static int mv;
	public static int mapNo;
	public static int[] tm = new int[145];
	public static byte[] flags = new byte[2000];
	public static byte[] config = new byte[] { 1, 10, 10, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public final static int[] im1 = new int[] { 82, 89, 3, 5, 118, 122, 119, 80, 19, 8, 81, 23, 24, 26, 22, 21, 20, 25, 85, 90, 0, 87, 1, 18, 28, 88, 15, 16, 17, 12, 13, 14, 10, 11, 4, 35, 36, 37 };
	public static int TimeUtils;
	public static int tick;
	public String iceSkills = null;
	public String backLabel = "\u8fd4\u56de";
	public static Graphics globalG;
	public static Graphics bg = buf.getGraphics();
	public static byte[] pcsound = new byte[9832];
	public static char[] pcstr = new char[2645];
	public static char[] ci = new char[504];
	public static byte[] cstr = new byte[12770];
	public static byte[] cindex = new byte[1362];
	public static byte[] pindex = new byte[1086];
	public static int mi;
	public static int[] mp = new int[360];
	public static int[] mq = new int[360];
	public static byte[] me = new byte[2048];
	public static int mb, mc, mw, mh;
	public static int[] mn = new int[11];
	public static Image[] im = new Image[128];
	public static Image labelImage = null;
	public static Image fontImage = null;
	public static Image numberImage = null;
	public static Image stateImage = null;
	public static Image infoImage = null;
	public static Image titleImage = null;
	public static Image aboutImage = null;
	public static int screenState = 0;
	public static int imslot = 2;
	public static int jy;
	public static int[] moved = new int[] { 0, 0 };
	public static int bgmIndex;
	public static RecordStore recordStore = null;
	public static int actionPerformed;
	public static int PassWordCanvas;
	public static int cursor = 0;
	public static int PassWord = 0;
	public static int[] zb = new int[64];
	public static int bx;
	public static int[] tp = new int[96];
	public static int[] px = new int[96];
	public static int[] py = new int[96];
	public static int[] ph = new int[96];
	public static int[] pw = new int[96];
	public static int[] pl = new int[96];
	public static int[] fm = new int[96];
	public static int[] ma = new int[96];
	public static int[] lv = new int[96];
	public static int[] zakoSlot = new int[96];
	public static int[] vx = new int[96];
	public static int[] vy = new int[96];
	public static int[] m2 = new int[96];
	public static int[] state = new int[96];
	public static int[] life = new int[96];
	public static int[] timer = new int[96];
	public static int[] extra = new int[96];
	public static int[] mr = new int[96];
	public static int[] mu = new int[96];
	public static int hd = 16;
	private static SoundPlayer[] bgmTracks = null;
	public static int powerBonus;

	public void loadAssets() {
		actionPerformed = 0;
		PassWordCanvas = 1;
		try {
			InputStream inputstream = Resources.getStream(getClass(), "/vd1.bin");
			inputstream.read(vd1);
			inputstream.close();
			inputstream = Resources.getStream(getClass(), "/vd2.bin");
			inputstream.read(vd2);
			inputstream.close();
			inputstream = Resources.getStream(getClass(), "/vd3.bin");
			inputstream.read(vd3);
			inputstream.close();
			inputstream = Resources.getStream(getClass(), "/vd4.bin");
			inputstream.read(vd4);
			inputstream.close();
			inputstream = Resources.getStream(getClass(), "/vd5.bin");
			inputstream.read(vd5);
			inputstream.close();
			for (int j = 0; j < 145; j++) {
				// Copies 145 signed bytes from vd2[3039] to vd2[3183].
				tm[j] = vd2[3039 + j];
			}
		} catch (Exception exception) {
		}
		try {
			// Opens the store without creating it. A new store is made and given defaults only
			// when none exists.
			recordStore = RecordStore.openRecordStore("sampleStore_P5", false);
		} catch (RecordStoreException recordstoreexception) {
		}
		if (recordStore == null) {
			try {
				recordStore = RecordStore.openRecordStore("sampleStore_P5", true);
				recordStore.addRecord(config, 0, 30);
				recordStore.addRecord(flags, 0, 2000);
				recordStore.closeRecordStore();
			} catch (RecordStoreException recordstoreexception1) {
			} finally {
				if (recordStore != null) {
					try {
						recordStore.closeRecordStore();
					} catch (Exception exception) {
					}
				}
			}

			iceInit();
			// Records 1 and 2 are the IDs a new store gives its first two addRecord calls.
			saveRecord(1, config, 0, 30);
			saveRecord(2, flags, 0, 2000);
		}
		int i = 0;
		try {
			for (; i < 38; i++) {
				// Resource i is stored in im[im1[i]]. If a load fails, downloadImages resumes from
				// index i.
				im[im1[i]] = GameStorage.loadImage("" + i);
				if (isPaused()) {
					setPaused(false);
					actionPerformed = 1;
					try {
						Thread.sleep(200L);
					} catch (Exception exception) {
					}
				}
				// Each load step advances PassWord by one.
				enqueue(31, PassWord++);
				releaseResources();
				TimeUtils = 0;
			}
		} catch (Exception exception) {
			downloadImages(i);
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception exception) {
				}
			}
		}
		try {
			InputStream inputstream = Resources.getStream(getClass(), "/gameText.txt");
			InputStreamReader isr1 = new InputStreamReader(inputstream, "UTF-8");
			isr1.read(pcstr, 0, 2645);
			isr1.close();
			inputstream.close();
		} catch (Exception exception) {
		}
		enqueue(31, PassWord++);
		releaseResources();
		TimeUtils = 0;
		try {
			InputStream inputstream = Resources.getStream(getClass(), "/scriptTextFreq.txt");
			InputStreamReader isr2 = new InputStreamReader(inputstream, "UTF-8");
			isr2.read(ci, 0, 504);
			isr2.close();
			inputstream.close();
		} catch (Exception exception) {
		}
		enqueue(31, PassWord++);
		releaseResources();
		TimeUtils = 0;
		try {
			InputStream inputstream = Resources.getStream(getClass(), "/scriptCommand.bin");
			inputstream.read(pcsound);
			inputstream.close();
			inputstream = Resources.getStream(getClass(), "/scriptText.bin");
			inputstream.read(cstr);
			inputstream.close();
			enqueue(31, PassWord++);
			releaseResources();
			TimeUtils = 0;
			inputstream = Resources.getStream(getClass(), "/scriptTextIndex.bin");
			inputstream.read(cindex);
			inputstream.close();
			inputstream = Resources.getStream(getClass(), "/gameTextIndex.bin");
			inputstream.read(pindex);
			inputstream.close();
			labelImage = Image.createImage("/label.png");
			fontImage = Image.createImage("/font.png");
			numberImage = Image.createImage("/number.png");
			stateImage = Image.createImage("/state.png");
			infoImage = Image.createImage("/information.png");
			titleImage = Image.createImage("/title.png");
			aboutImage = Image.createImage("/about.png");
		} catch (Exception exception) {
		}
		enqueue(31, PassWord++);
		releaseResources();
		TimeUtils = 0;
		cursor = 0;
		screenState = 0;
	}

	public void loadStageImages() {
		System.gc();
		// Drops the old stage images and collects before loading, so the old and new sets are
		// never held at once.
		try {
			im[2] = null;
			im[83] = null;
			for (int j = 0; j < 16; j++)
				im[100 + j] = null;

			System.gc();
			switch (mv) {
			case 0:
				im[2] = GameStorage.loadImage("bg_jungle");
				break;

			case 1:
				im[2] = im[5];
				break;

			case 2:
			case 5:
				im[2] = GameStorage.loadImage("bg_sima");
				break;

			case 3:
				im[2] = GameStorage.loadImage("bg_mountain");
				break;

			case 4:
				im[2] = GameStorage.loadImage("bg_palace");
				break;

			default:
				break;
			}
			im[83] = Image.createImage("/zako_3.png");
			byte buf[] = new byte[3072];
			int imgIndex = 0;
			int ofs = mv * (hd * 2);
			// Each stage uses hd (16) pairs of (zako type, variant) at vd1[1377 + mv*32]. A type
			// of -1 ends the list early.
			for (int i = 0; i < hd && vd1[1377 + ofs + i * 2 + 0] != -1; i++) {
				InputStream inputstream = Resources.getStream(getClass(), "/zako_" + (vd1[1377 + ofs + i * 2 + 0] - 100) + ".png");
				// fp is stored as two bytes read as base-100 digits, e.g. 12 and 34 give 1234. The
				// block at fp starts with the file size in the same form, then the palette offset,
				// the palette length and the variant palettes. The size must not exceed the
				// 3072-byte buffer.
				int fp = vd1[1353 + (vd1[1377 + ofs + i * 2 + 0] - 100) * 2 + 0] * 100 + vd1[1353 + (vd1[1377 + ofs + i * 2 + 0] - 100) * 2 + 1];
				int fs = vd1[0 + fp + 0] * 100 + vd1[0 + fp + 1];
				inputstream.read(buf, 0, fs);
				inputstream.close();
				// patch the palette bytes for the variant colour
				if (vd1[1377 + ofs + i * 2 + 1] > 0) {
					for (int j = 0; j < vd1[0 + fp + 3]; j++) {
						buf[vd1[0 + fp + 2] + j] = (byte) ((vd1[0 + fp + 4 + vd1[0 + fp + 3] * (vd1[1377 + ofs + i * 2 + 1] - 1) + j] + 256) % 256);
					}

				}
				// Sprites fill im[100] upward in table order. spawnObject stores that same table
				// position in zakoSlot, so im[100 + zakoSlot[i]] is the object's sprite.
				im[100 + imgIndex] = Image.createImage(buf, 0, fs);
				imgIndex++;
				System.gc();
			}

		} catch (Exception exception) {
		}
	}

	public void setBgmTrack(int i) {
		try {
			bgmIndex = i;
		} catch (Exception exception) {
		}
	}

	public void playBgm() {
		// config[0] equal to 1 means sound is on.
		if (config[0] != 1)
			return;
		try {
			bgmTracks[bgmIndex].play(0);
			System.out.println("\u64ad\u653e\u80cc\u666f\u97f3\u4e50");
		} catch (Exception exception) {
		}
	}

	public void stopBgm() {
		System.out.println("\u505c\u6b62\u80cc\u666f\u97f3\u4e50");
		try {
			SoundPlayer player = bgmTracks[bgmIndex];
			SoundPlayer.stop();
		} catch (Exception exception) {
		}
	}

	// queues a sound effect into one of two alternating slots
	public void pressKey(int i) {
		if (config[0] != 1)
			return;
		if (jy != 0)
			return;
		try {
			// A sound already in either slot is ignored. imslot toggles between 2 and 3, so the
			// two slots are written in turn.
			if (moved[0] != i && moved[1] != i) {
				moved[imslot - 2] = i;
				imslot = 2 + (3 - imslot);
				// Sound 2 blocks all further effects while jy is not zero.
				if (i == 2)
					jy = 20;
			}
		} catch (Exception exception) {
		}
	}

	// object 0 is the player
	public int getObjStat(int j, int param) {
		if (j == 0) {
			switch (param) {
			case -1:
				// The player's row is vd5[636 + (flags[4]-1)*6]. Param -1 joins three bytes as
				// base-100 digits, e.g. 1, 23, 45 gives 12345.
				return vd5[636 + (flags[4] - 1) * 6 + 3] * 10000 + vd5[636 + (flags[4] - 1) * 6 + 4] * 100 + vd5[636 + (flags[4] - 1) * 6 + 5];

			case 0:
				return vd5[636 + (flags[4] - 1) * 6 + 0] * 4;

			case 1:
				// Power is capped at 100 after powerBonus is added.
				return vd5[636 + (flags[4] - 1) * 6 + 1] + powerBonus > 100 ? 100 : vd5[636 + (flags[4] - 1) * 6 + 1] + powerBonus;

			case 2:
				return vd5[636 + (flags[4] - 1) * 6 + 2];

			case 4:
				if (state[0] != 5 && state[0] != 7)
					return 10;
				return 20;

			default:
				break;
			}
		} else {
			if (tp[j] == 108 && param == 5)
				return timer[j];
			if (tp[j] == 107 && lv[j] >= 1 && timer[j] > 0 && param == 5)
				return 1;
			if (100 <= tp[j] && tp[j] <= 116) {
				if (tp[j] <= 111) {
					if (bx > 0 && param == 3)
						return 0;
					// Types 100 to 111 have 4 levels of 12 stat bytes each. Bytes are read
					// unsigned (0..255).
					return (vd5[((tp[j] - 100) * 4 + lv[j]) * 12 + param] + 256) % 256;
				}
				// Types 112 to 116 have one 12-byte row each from vd5[576]. Params 0 to 3 are
				// scaled by 10, or by 6 for type 116 on map 27.
				int res = (vd5[576 + (tp[j] - 112) * 12 + param] + 256) % 256;
				if (param <= 3) {
					if (tp[j] == 116 && mapNo == 27) {
						res *= 6;
						if (param == 3)
							return 5000;
					} else
						res *= 10;
				}
				if (tp[j] == 116 && param == 4) {
					if (mapNo == 27)
						return 10;
					return 30;
				}
				if (tp[j] == 114 && life[j] == 0 && param == 5)
					return 5;
				return res;
			}
			if (88 <= tp[j] && tp[j] <= 87) {
				if (param == 4)
					return 10;
				if (param == 5)
					return 2;
				if (param == 7)
					return 6;
			}
		}
		switch (param) {
		case 4:
			switch (tp[j]) {
			case 18:
			case 36:
			case 66:
				return 30;

			case 22:
			case 23:
			case 28:
			case 32:
			case 61:
				return 20;

			case 25:
				if (mr[j] == 0)
					return 20;
				return 30;

			case 64:
				return 5;

			default:
				return 0;
			}

		case 5:
			switch (tp[j]) {
			case 18:
			case 23:
			case 25:
			case 28:
				return 1;

			case 32:
			case 61:
				return 2;

			case 36:
				return 8;

			default:
				return -1;
			}

		default:
			return -1;
		}
	}

	public int checkClear() {
		if (Resources.suppressClear())
			return 0;
		int en = 0;
		for (int i = 1; i < 96; i++) {
			// Counts objects in slots 1 to 95 with types 100 to 111, plus type 40. A clear (result
			// 1) needs that count to be zero.
			if (100 <= tp[i] && tp[i] <= 111 || tp[i] == 40)
				en++;
			if (tp[i] == 108 && timer[i] == 5)
				en--;
		}

		return en != 0 ? 0 : 1;
	}

	public void drawTile(int tx, int ty) {
		int a = mp[ty * mw + tx];
		if (mi == 0) {
			for (int i = 0; i < 11; i++)
				if (mn[i] == tx) {
					// The tile sheet has 10 tiles of 24 pixels per row; tile 37 comes from (168,
					// 72). Screen column i is the position of tx in mn. 4|0x10 is
					// Graphics.LEFT|TOP.
					drawImageRegion(bg, im[2], (a % 10) * 24, (a / 10) * 24, 24, 24, 0, 24 * i, 24 * ty, 4 | 0x10);
					int b = mq[ty * mw + tx];
					// Overlay ids below 48 come from im[3]. Ids of 48 and above are shifted by 16
					// and come from im[2]; for example, 50 becomes 66, drawn from (144, 144).
					if (b >= 48)
						b += 16;
					drawImageRegion(bg, im[3 - b / 64], (b % 10) * 24, (b / 10) * 24, 24, 24, 0, 24 * i, 24 * ty, 4 | 0x10);
					break;
				}

		} else {
			for (int i = 0; i < 11; i++)
				if (mn[i] == ty) {
					drawImageRegion(bg, im[2], (a % 10) * 24, (a / 10) * 24, 24, 24, 0, 24 * tx, 24 * i, 4 | 0x10);
					int b = mq[ty * mw + tx];
					if (b >= 48)
						b += 16;
					drawImageRegion(bg, im[3 - b / 64], (b % 10) * 24, (b / 10) * 24, 24, 24, 0, 24 * tx, 24 * i, 4 | 0x10);
					break;
				}

		}
	}

	public void applyEvents(int r) {
		int cnt = 0;
		// Each pass rewrites the first tile still marked 20+r to 21-r, which flips 20 and 21. The
		// scan ends only once no tile with 20+r is left.
		while (true) {
			int i;
			for (i = 0; i < mw * mh && mq[i] != 20 + r; i++)
				;
			if (i >= mw * mh)
				break;
			cnt++;
			int tx = i % mw, ty = i / mw;
			// Event records are 4 bytes (map id, kind 20/21, tx, ty) starting at me[mb] and ending
			// at -2. Each record owns the flag 550 + 50*mapNo + record number, and that flag is
			// toggled on every switch.
			for (int j = 0; me[mb + j + 0] != -2; j += 4) {
				int k = 550 + 50 * mapNo + j / 4;
				if (me[mb + j + 0] == mc && me[mb + j + 2] == tx && me[mb + j + 3] == ty)
					if (me[mb + j + 1] == 21 && flags[k] == 1 - r || me[mb + j + 1] == 20 && flags[k] == r) {
						mq[ty * mw + tx] = 21 - r;
						drawTile(tx, ty);
						flags[k] ^= 1;
						break;
					}
			}

		}
		if (cnt > 0)
			pressKey(10);
	}

	public void setObjVelocity(int j, int i) {
		// fm 0 to 3 mean up, down, left and right. Speed is scaled by 100 to match
		// hundredths-of-a-pixel positions.
		switch (fm[j]) {
		case 0:
			vx[j] = 0;
			vy[j] = -i * 100;
			break;

		case 1:
			vx[j] = 0;
			vy[j] = i * 100;
			break;

		case 2:
			vx[j] = -i * 100;
			vy[j] = 0;
			break;

		case 3:
			vx[j] = i * 100;
			vy[j] = 0;
			break;

		default:
			break;
		}
	}

	public int spawnObject(int t, int x, int y, int d, int l) {
		for (int i = 1; i < 96; i++) {
			// type 0 always takes slot 0
			if (t == 0)
				i = 0;
			if (tp[i] == -1 || i == 0) {
				tp[i] = t;
				px[i] = x;
				py[i] = y;
				ph[i] = 0;
				pw[i] = 24;
				pl[i] = 24;
				fm[i] = d;
				ma[i] = 0;
				lv[i] = l;
				vx[i] = 0;
				vy[i] = 0;
				m2[i] = 0;
				state[i] = 0;
				// Must come after tp and lv are set, because getObjStat reads both.
				life[i] = getObjStat(i, 0);
				timer[i] = 0;
				extra[i] = 0;
				mr[i] = 0;
				mu[i] = 0;
				switch (tp[i]) {
				case 18:
				case 25:
					if (tp[i] == 25) {
						pw[i] = 12;
						pl[i] = 12;
					}
					// sz is a 360-entry table indexed by degrees. (d+90)%360 gives the
					// perpendicular component. y is negated because screen y grows downward.
					vx[i] = 8 * sz[(d + 90) % 360];
					vy[i] = -8 * sz[d];
					break;

				case 23:
					pw[i] = 12;
					pl[i] = 12;
					setObjVelocity(i, 12);
					break;

				case 27:
					vx[i] = 4 * sz[(d + 90) % 360];
					vy[i] = -4 * sz[d];
					break;

				case 31:
					// Vertical movers get a tall, narrow box and horizontal movers a wide one.
					if (fm[i] <= 1) {
						pw[i] = 7;
						pl[i] = 20;
					} else {
						pw[i] = 20;
						pl[i] = 7;
					}
					setObjVelocity(i, 9 + l / 2);
					break;

				case 36:
					pw[i] = 12;
					pl[i] = 12;
					break;

				case 39:
				case 40:
					ma[i] = d;
					break;

				case 60:
					setObjVelocity(i, 12);
					break;

				case 64:
					setObjVelocity(i, 6);
					break;

				case 66:
					setObjVelocity(i, 8);
					break;

				case 104:
					switch (fm[i]) {
					case 0:
						mr[i] = 1;
						mu[i] = -1;
						break;

					case 1:
						mr[i] = -1;
						mu[i] = 1;
						break;

					case 2:
						mr[i] = -1;
						mu[i] = -1;
						break;

					case 3:
						mr[i] = 1;
						mu[i] = 1;
						break;

					default:
						break;
					}
					break;

				case 111:
					timer[i] = 60;
					mr[i] = timer[i] / 2 - 5;
					break;

				case 114:
				case 116:
					if (flags[1] != 43)
						bx = i;
					pw[i] = 32;
					pl[i] = 32;
					// Adds 2 pixels in hundredths-of-a-pixel units.
					px[i] += 200;
					for (int j = 0; j < 64; j++)
						zb[j] = 0;

					timer[i] = 0;
					break;

				case 115:
					bx = i;
					pw[i] = 48;
					pl[i] = 48;
					fm[i] = 3;
					break;

				default:
					break;
				}
				if (100 <= tp[i] && tp[i] <= 111) {
					// Finds the stage-table entry matching both type and variant. If none matches,
					// zakoSlot keeps the value from the slot's previous object.
					for (int j = 0; j < hd && vd1[1377 + mv * (hd * 2) + j * 2 + 0] != -1; j++)
						if (vd1[1377 + mv * (hd * 2) + j * 2 + 0] == tp[i] && vd1[1377 + mv * (hd * 2) + j * 2 + 1] == lv[i]) {
							zakoSlot[i] = j;
							break;
						}

				}
				// && binds tighter than ||, so the flags[1] >= 30 test applies only to type 89.
				if (tp[i] == 87 || tp[i] == 80 || tp[i] == 82 || tp[i] == 84 || tp[i] == 85 || tp[i] == 89 && flags[1] >= 30)
					mq[x / 2400 + y / 2400 * mw] = 45;
				if (tp[i] == 108) {
					timer[i] = 5;
					// checkClear skips a type-108 object whose timer is 5.
					mq[x / 2400 + y / 2400 * mw] = 46;
				}
				return i;
			}
		}

		return -1;
	}

}
