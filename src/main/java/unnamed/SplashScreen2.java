package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Level loading and object-slot state. Positions are stored as pixels times 100, so one 24-pixel
 * tile is 2400.
 
 * All fields are static, so every instance shares one game state. The map is drawn through a
 * 264x264 buffer of 11 slots, each 24 pixels wide, used as a ring.
 */
public class SplashScreen2 extends GameCanvas implements GameTables{
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    public static int cjkCharWidth = font.charWidth('\u5b57');
    public static String message;
    public static String baseUrl = "";
    private boolean requestSucceeded;
    private boolean hasDownloadUrl;
    public static int timeoutMillis;
    /**
     * Holds the reply of the last successful POST. Only the first 1024 bytes are kept.
     */
    private byte[] responseBuffer = new byte[1024];
    /**
     * Earliest time the next POST may start.
     */
    private long nextPostTime;
    public static byte[] spriteData = new byte[1569];
    public static byte[] levelData = new byte[3338];
    public static byte[] labelBytes = new byte[588];
    public static byte[] layoutData = new byte[640];
    public static byte[] unitStats = new byte[876];
    public static byte[] angleTable = new byte[360];
    public static int stage;
    public static int destinationCursor;
    public static int stageIndex;
    public static int[] stageTable = new int[145];
    /**
     * Persisted as record 2. Index 0 holds stageIndex, 2 stage, 3 cellIndex, 7 to 9 the experience
     * digits, and 45 to 47 the saved camera and position in cells.
     */
    public static byte[] flags = new byte[2000];
    public static byte[] config = {
        1, 10, 10, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Maps download number k, from 0 to 37, to its slot in images.
     */
    public static final int[] imageIndexMap = {
        82, 89, 3, 5, 118, 122, 119, 80, 19, 8, 81, 23, 24, 26, 22, 21, 20, 25, 85, 90, 0,
        87, 1, 18, 28, 88, 15, 16, 17, 12, 13, 14, 10, 11, 4, 35, 36, 37
    };
    public static int[] entryTypes = new int[64];
    public static int[] entryArgs = new int[64];
    public static int entryCount;
    public static int hudRedrawMask;
    public String backLabel = null;
    public String menuLabel = "\u9009\u5355";
    public String returnLabel = "\u8fd4\u56de";
    /**
     * Copies backLabel's value at construction time, which is null. Later changes to backLabel do
     * not carry over.
     */
    public String leftLabel = backLabel;
    public String hint = null;
    public String backLabel3 = "\u8fd4\u56de";
    public String decideLabel = "\u51b3\u5b9a";
    public String convertLabel = "\u8f6c\u6362";
    public String mapLabel = "\u5730\u56fe";
    public String playMoreLabel = "\u73a9\u66f4\u591a";
    public String connectLabel = "\u8fde\u63a5";
    /**
     * Copies hint's value at construction time, which is null. It does not follow later changes to
     * hint.
     */
    public String rightLabel = hint;
    public String moreLabel = "\u66f4\u591a\u4e50\u8da3";
    public static Graphics screenGraphics;
    public static Image mapImage = Image.createImage(264, 264);
    public static Graphics bufferGraphics = mapImage.getGraphics();
    public static int scrollOffset;
    public static Image blendImage = Image.createImage(240, 78);
    public static Graphics blendGraphics = blendImage.getGraphics();
    public static Image statusBarImage = Image.createImage(240, 20);
    public static Graphics statusBarGraphics = statusBarImage.getGraphics();
    private int[] pixelBuffer = new int[1152];
    public static Image backgroundImage = null;
    public static Graphics backgroundGraphics = null;
    public static Image topBarImage = null;
    public static Graphics topBarGraphics = null;
    public static Image bottomBarImage = null;
    public static Graphics bottomBarGraphics = null;
    public static byte[] configData = new byte[9832];
    public static char[] displayText = new char[2645];
    public static char[] charTable = new char[504];
    public static byte[] textData = new byte[12770];
    public static byte[] textIndex = new byte[1362];
    public static byte[] gameTextIndex = new byte[1086];
    public static int scrollAxis;
    public static int[] mapTiles = new int[360];
    public static int[] mapFlags = new int[360];
    /**
     * Also used as scratch space for downloaded PNG bytes.
     */
    public static byte[] animTimers = new byte[12288];
    public static byte[] mapData = new byte[6144];
    public static byte[] mapEvents = new byte[2048];
    public static int spawnTableStart;
    public static int eventTableStart;
    public static int cellIndex;
    public static int mapX;
    public static int mapY;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] visibleRows = new int[11];
    public static Image[] images = new Image[128];
    public static Image buttonSheet = null;
    public static Image fontImage = null;
    public static Image digitSheet = null;
    public static Image background = null;
    public static Image buttonSheet2 = null;
    public static Image sheetImage = null;
    public static Image aboutImage = null;
    public static int keyState = 0;
    public static int keyAction = 0;
    public static int[] keyHoldCount = {0, 0, 0, 0};
    public static int gameState = 0;
    public static int pendingState = -1;
    public static int[] stateArgs = {0, 0, 0, 0, 0};
    public static int nextSoundSlot = 2;
    public static int soundCooldown;
    public static int[] queuedSounds = {0, 0};
    public static int bgmIndex;
    public static RecordStore recordStore = null;
    public static int busyFlag;
    public static int fullRedraw;
    public static int animFrame = 0;
    public static int menuSelection = 0;
    public static int dataOffset = 0;
    public static int loadProgress = 0;
    public static int[] itemCounts = new int[16];
    public static int[] animData = new int[64];
    public static int[] bossVars = new int[64];
    public static int menuTab = 0;
    public static int menuRow = 0;
    public static int itemIndex = 0;
    public static int canSave = 0;
    public static int scrollPos = 0;
    public static int mapCursor = 0;
    public static int menuCursor;
    public static int frameCounter2 = 0;
    public static int hazardGraceTimer;
    public boolean exitRequested = false;
    public static int bonusIndex = 0;
    public static int cellTableStart;
    public static int flashTimer;
    public static int weaponId;
    public static int chargeCount;
    public static int cooldownTimer;
    public static int liveShotCount;
    public static int bonusTimer;
    public static int bossSlot;
    public static int experience;
    public static int[] unitType = new int[96];
    /**
     * In hundredths of a pixel, as distanceSquared and loadRecord show.
     */
    public static int[] spriteX = new int[96];
    public static int[] spriteY = new int[96];
    public static int[] altitudes = new int[96];
    public static int[] unitWidth = new int[96];
    public static int[] unitHeight = new int[96];
    public static int[] dirs = new int[96];
    public static int[] entityAnimFrame = new int[96];
    public static int[] levels = new int[96];
    public static int[] entityVariant = new int[96];
    public static int[] velocityX = new int[96];
    public static int[] velocityY = new int[96];
    public static int[] altitudeSpeed = new int[96];
    public static int[] entityState = new int[96];
    public static int[] hitPoints = new int[96];
    public static int[] entitySubtype = new int[96];
    public static int[] entityTimer = new int[96];
    public static int[] entityCounter = new int[96];
    public static int[] entityAux = new int[96];
    public static int savedScrollX;
    public static int savedPosX;
    public static int savedPosY;
    public static int savedDir;
    public static int invulnTimer;
    public static int playerFrame;
    public static int chainCount;
    public static int expBarBlink;
    public static int collapsedTileCount;
    public static int alertCounter;
    public static int clearRewardPending;
    public static int zakoTableSize = 16;
    public static int carriedDrop;
    public static int interactFlag;
    public static int interactX;
    public static int interactY;
    public static int platformSlot;
    public static int[] collisionPoints = {
        7, 12, 16, 12, 7, 18, 16, 18, 7, 23, 16, 23, 5, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, 12, 12, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 23, 0, 0, 12, 23, 12, 0, 23, 23, 23, 7, 14, 16,
        14, 7, 18, 16, 18, 7, 23, 16, 23, 3, 3, 11, 3, 20, 3, 29, 3, 3, 11, 11, 11, 20, 11, 29, 11, 3, 20, 11, 20,
        20, 20, 29, 20, 3, 29, 11, 29, 20, 29, 29, 29
    };
    public static int[] cellPositions = {
        4, 4, 19, 4, 4, 11, 19, 11, 4, 19, 19, 19, 4, 0, 19, 0, 4, 6, 19, 6, 4, 11, 19, 11, 4,
        -4, 19, -4, 4, 7, 19, 8, 4, 19, 19, 19, 7, 7, 16, 7, 7, 12, 16, 12, 7, 16, 16, 16, 5, 5, 16, 5, 27, 5, 5,
        16, 16, 16, 16, 16, 5, 27, 16, 27, 27, 27, 1, 1, 14, 1, 1, 7, 14, 7, 1, 14, 14, 14, 0, 0, 12, 0, 23, 0, 0,
        5, 12, 5, 23, 5, 0, 11, 12, 11, 23, 11, 6, 6, 18, 6, 30, 6, 42, 6, 6, 18, 18, 18, 30, 18, 42, 18, 6, 30, 18,
        30, 30, 30, 42, 30, 6, 42, 18, 42, 30, 42, 42, 42
    };
    public static int launcherState;
	public static int noticeTextId;
    public static int timer;
    public static int[] effectIds = new int[12];
    public static int[] effectParam1 = new int[12];
    public static int[] effectParam2 = new int[12];
    public static int[] effectPhase = new int[12];
    public static int[] effectLife = new int[12];
    public static int[] effectTypes = new int[32];
    public static int[] slotMode = new int[32];
    public static int[] effectX = new int[32];
    public static int[] effectY = new int[32];
    public static int configId;
    public static int actionMode;
    public static int applyFlags;
    public static int effectKind;
    public static int effectFrame;
    public static int showAura;
    public static int spawnInterval;
    public static int bossPhase;
    public static int glowWidth;
    public static int coreWidth;
    public static int bossStep;
    public static int cutsceneState;
    public static int hasScore;
    public static int scoreA;
    public static int scoreB;
    public static int scoreC;
    public static int scoreD;
    public static int wipeHeight;
    public static int wipeStep;
    public static int showMapView;
    public static int drawMode;
    public static int pauseTimer;
    public static int waitTicks;
    public static int pendingSfx;
    public static int nextScene;
    public static int shakeStrength;
    public static int shakeX;
    public static int shakeY;
    public static int scrolling;
    public static int scrollTarget;
    public static int scrollDir;
    public static int textCode;
    public static int[] glyphLayout = new int[192];
    public static char[] glyphChars = new char[64];
    public static int glyphIndex;
    public static int textMode;
    public static int[] slotTemp = new int[32];
    public static int configStart = 0;
    public static int configEnd = 0;
    public Random random = new Random();
    public static int frameIndex;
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
    private static int frameSkip;
    public static int frameDelay = 100;
    private volatile int[] keyBuffer;
    private volatile int keyHead;
    private volatile int keyTail;
    private static SoundPlayer[] bgmPlayers = null;
    private static int itemScroll = 0;
    private static int itemRow = 0;
    private static int blinkCounter = 0;
    public static RecordStore recordStore2;
    public static boolean fullVersion;
    public static PaymentGateway paymentGateway;
    public static int shopCursor = 0;
    public static int attackPower;
    public int upgradeNoticeTimer = 0;
    public boolean hintShown;
    public static PromoScreen promoScreen;
    public static BillingKernel billingKernel;
    public int bannerState;
    public String softLeft = " ";
    public String softCenter = " ";
    public String softRight = " ";
    public static int latestKeyBit = 0;
    private static int maxVolume = 100;
    public static boolean muted = false;

    public void setFrameDelay(int value){
        frameDelay = value;
    }

    public SplashScreen2(MIDlet midlet){
        try{
            GameStorage.openStore(200, "pierre_KN", null);
            bgmPlayers = GameStorage.loadSounds("mid", null);
        }catch(IOException e){
            e.printStackTrace();
        }
        setBackgroundColor(-1);
        SplashScreen2.midlet = midlet;
        frameIndex = 0;
        frameSkip = 2;
        keyBuffer = new int[8];
        clipWidth = GameCanvas.getDisplayWidth();
        screenHeight = GameCanvas.getDisplayHeight();
        offsetX = 0;
        bottomInset = 0;
        // Centres the 240-pixel-wide play area. A 320-wide screen gives offsetX 40, and narrower
        // screens keep 0.
        if(clipWidth - 240 > 0)
            offsetX = (clipWidth - 240) / 2;
        // Splits the height left after the 240-pixel area and the 20-pixel soft key bar. A
        // 320-high screen gives 30.
        bottomInset = (screenHeight - 240 - 20) / 2;
        nextAction = -1;
        pendingAction = -1;

        // createImage rejects a height of zero or less, so the screen must be taller than 260
        // pixels.
        backgroundImage = Image.createImage(240, bottomInset);
        backgroundGraphics = backgroundImage.getGraphics();

        topBarImage = Image.createImage(240, bottomInset);
        topBarGraphics = topBarImage.getGraphics();
        // One row taller so that an odd remainder is covered: a 321-high screen leaves 61 rows,
        // filled by 30 above and 31 below.
        bottomBarImage = Image.createImage(240, bottomInset + 1);
        bottomBarGraphics = bottomBarImage.getGraphics();
        loadSettings();
    }

    public int nextRandom(int i){
        // Scales a 20-bit random value into 0 to i - 1. Mask 0xfffff times i fits an int only for
        // i up to 2048.
        return (random.nextInt() & 0xfffff) * i >> 20;
    }

    public int absoluteValue(int i){
        if(i >= 0)
            return i;
        return -i;
    }

    public int distanceSquared(int i, int j){
        // Positions are stored in hundredths, so they are divided by 100 and half the size is
        // added to get the centre. spriteX 2400 with width 10 gives 29.
        int x1 = spriteX[i] / 100 + unitWidth[i] / 2;
        int y1 = spriteY[i] / 100 + unitHeight[i] / 2;
        int x2 = spriteX[j] / 100 + unitWidth[j] / 2;
        int y2 = spriteY[j] / 100 + unitHeight[j] / 2;
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    public void resetGameData(){
        // Defaults every flag to zero except index 2, which is the stage (5), indexes 4 and 10 (1)
        // and index 49 (10).
        for(int l = 0; l < 2000; l++){
            int value = 0;
            if(l == 2)
                value = 5;
            if(l == 4)
                value = 1;
            if(l == 10)
                value = 1;
            if(l == 49)
                value = 10;
            flags[l] = (byte)value;
        }
        experience = 0;
        pendingState = -1;
        menuTab = 0;
        menuRow = 0;
        itemIndex = 0;
        canSave = 0;
        scrollPos = 0;
        mapCursor = 0;
    }

    public void saveRecord(int recordId, byte data[], int offset, int numBytes){
        // Record 2 is the flags array, so the current stage, cell and experience are copied into it
        // before it is written.
        if(recordId == 2){
            flags[0] = (byte) stageIndex;
            flags[2] = (byte) stage;
            flags[3] = (byte) cellIndex;
            // Splits experience into base-100 digits: 123456 becomes 12, 34 and 56.
            flags[7] = (byte) (experience / 10000);
            flags[8] = (byte) (experience / 100 % 100);
            flags[9] = (byte) (experience % 100);
        }

        // Every RecordStoreException is swallowed, so the caller cannot tell whether the write
        // took place.
        try{
            recordStore = RecordStore.openRecordStore("pierreKN_P5", true);
            recordStore.setRecord(recordId, data, offset, numBytes);
        }catch(RecordStoreException recordstoreexception){
        }finally{
            if(recordStore != null){
                try{
                    recordStore.closeRecordStore();
                }catch(RecordStoreException recordstoreexception3){ }

            }
        }

    }

    public void loadRecord(int recordId){
        try{
            recordStore = RecordStore.openRecordStore("pierreKN_P5", true);
            if(recordId == 1)
                config = recordStore.getRecord(1);
            if(recordId == 2)
                flags = recordStore.getRecord(2);
        }catch(RecordStoreException recordstoreexception){
        }finally{
            try{
                if(recordStore != null)
                    recordStore.closeRecordStore();
            }catch(Exception exception){
            }
        }

        menuCursor = 0;
        stageIndex = flags[0];
        stage = flags[2];
        cellIndex = flags[3];

        // Rebuilds the experience total from three base-100 digits. Flags 12, 34 and 56 give 123456.
        // Because bytes are signed, the total only round-trips while experience / 10000 stays below
        // 128.
        experience = flags[7] * 10000 + flags[8] * 100 + flags[9];

        dirs[0] = 1;

        // Saved positions are in cells: 24 pixels across, 12 down, times 100 for the hundredths
        // unit. flags[46] = 3 gives spriteX[0] = 7200.
        scrollOffset = flags[45] * 24 * 100;
        spriteX[0] = flags[46] * 24 * 100;
        spriteY[0] = flags[47] * 12 * 100;
        // Stage 5 ignores the saved camera and always starts at cell 60, which is 144000.
        if(stage == 5)
            scrollOffset = 60 * 24 * 100;
        savedScrollX = scrollOffset;
        savedPosX = spriteX[0];
        savedPosY = spriteY[0];
        savedDir = dirs[0];
        if(config[4] == 1){
        }
        // config[5] must be a valid index into levelRates.
        setFrameDelay(levelRates[config[5]]);

    }

	public void exitGame() {
		setSoftKeyLabels(backLabel, hint);
		enqueue(32, 2);
		releaseResources();
		keyAction = 0;
		// Blocks until pollKey returns 16; only then is the MIDlet destroyed.
		while(keyAction != 16)
			keyAction = pollKey();
		getMidlet().notifyDestroyed();
	}

    // Reads tagged records from the server reply; tag 20 carries the base URL for the image downloads.
    private void parseResponse(){
        DataInputStream datainputstream;
        hasDownloadUrl = false;
        datainputstream = null;
        try{
            int recordLength = 0;
            datainputstream = new DataInputStream(new ByteArrayInputStream(responseBuffer, 0, responseBuffer.length));
            while(true){
                byte tag = datainputstream.readByte();
                // Each record is a tag byte followed by an int length. Tag 126 has no length and
                // ends parsing, as does tag 1. Running past the end of the buffer throws, which
                // also ends parsing silently.
                if(tag != 126)
                    recordLength = datainputstream.readInt();
                switch(tag){
                case 126: // '~'
                case 1: // '\001'
                    return;

                case 20: // '\024'
                    // The int read above is not used here, because readUTF carries its own length
                    // prefix.
                    baseUrl = datainputstream.readUTF();
                    hasDownloadUrl = true;
                    break;

                case 21: // '\025'
                    break;

                default:
                    // Unknown tags are skipped by their declared length, so new record types do
                    // not break parsing.
                    for(int k = 0; k < recordLength; k++)
                        datainputstream.readByte();

                    break;
                }
            }
        }catch(Exception exception){
        }finally{
            if(datainputstream != null){
			try {
				datainputstream.close();
			} catch (Exception e) {
			}
		}
        }
    }

    /**
     * Returns 1 only when the server answered 200 and the body was read without an exception.
     * Every error, including a missing servlet URL property, yields 0.
     */
    private int sendPostRequest(){
        // waits until the minimum interval after the previous request has passed
        do{
        }while(BillingUtil.currentTimeMillis() < nextPostTime);
        HttpConnection httpconnection = null;
        DataOutputStream dataoutputstream = null;
        DataInputStream datainputstream = null;
        int result = 0;
        try{
            // Mode 3 is Connector.READ_WRITE, because the request body is written before the reply
            // is read.
            httpconnection = (HttpConnection)Connector.open(getMidlet().getAppProperty("Gmode-Servlet-URL"), Connector.READ_WRITE);
            httpconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpconnection.setRequestMethod("POST");

            try{
                dataoutputstream = new DataOutputStream(httpconnection.openOutputStream());
                dataoutputstream.writeInt(16);
                dataoutputstream.writeInt(1500);
                dataoutputstream.writeUTF("J-PHONE");
                dataoutputstream.writeInt(50);
                dataoutputstream.writeUTF(message);
                dataoutputstream.flush();
            }finally{
                if(dataoutputstream != null)
                    dataoutputstream.close();
            }
            if(httpconnection.getResponseCode() == 200){
                datainputstream = new DataInputStream(httpconnection.openInputStream());
                int bytesRead;
                // Fills responseBuffer until the stream ends or all 1024 bytes are used. Any
                // longer reply is cut off at 1024 bytes.
                for(int l = 0; l < responseBuffer.length && (bytesRead = datainputstream.read(responseBuffer, l, responseBuffer.length - l)) != -1; l += bytesRead);
                result = 1;
            }
        }catch(Exception exception){
        }finally{
            try{
                if(datainputstream != null)
                {
                    datainputstream.close();
                }
                if(httpconnection != null){
                    httpconnection.close();
                }
            }catch(Exception _ex) { }
            // Set in finally, so the 1.5 s gap before the next POST also applies after a failed or
            // thrown request.
            nextPostTime = BillingUtil.currentTimeMillis() + 1500L;

        }
        return result;
    }

    /**
     * Retries the POST until one gets a 200 reply or timeoutMillis runs out. Being a do-while, it
     * always makes at least one attempt, even when a previous round has already left timeoutMillis
     * at zero or below.
     */
    private void waitForResponse()
    {
        long startTime = BillingUtil.currentTimeMillis();
        requestSucceeded = false;
        do{
            if(sendPostRequest() == 1)
            {
                requestSucceeded = true;
                break;
            }
            // The time elapsed since the first attempt is subtracted again on every pass, so the
            // budget shrinks faster than the clock. If attempts fail at once, with the 1.5 s
            // spacing 10000 drops to 10000, 8500, 5500, 1000 and then -5000, which allows about
            // five attempts.
            timeoutMillis -= BillingUtil.currentTimeMillis() - startTime;
        } 
        while(timeoutMillis > 0);
    }

    // Fetches the missing images from the server and stores them in the record store.
    public void downloadImages(int startIndex){
        try{
            message = "P4NDATA";
            timeoutMillis = 10000;
            int failedRounds = 0;
            while(true){
                // loadProgress rises by one per stored image, so this argument moves from 100
                // upward as the download progresses.
                enqueue(31, 100 + loadProgress);
                releaseResources();
                entryCount = 0;
                waitForResponse();
                if(requestSucceeded)
                {
                    parseResponse();
                    if(hasDownloadUrl)
                    {
                        // k runs up to 37 because imageIndexMap has 38 entries. Starting at startIndex lets
                        // a caller skip images it already holds.
                        // failedTries counts the failed requests for the current image; it is zeroed once
                        // an image is made from a download.
                        int failedTries = 0;
                        for(int k = startIndex; k < 38; k++){
                            HttpConnection httpconnection = null;
                            InputStream inputstream = null;
                            recordStore = null;
                            recordStore = RecordStore.openRecordStore("pierreKN_P5", true);
                            try{
                                // If record 3 + k already exists, the image was stored earlier and
                                // is made from that record, not downloaded again.
                                byte[] stored = recordStore.getRecord(3 + k);
                                images[imageIndexMap[k]] = Image.createImage(stored, 0, stored.length);
                                recordStore.closeRecordStore();
                            }catch(Exception exception1){
                                try{
                                    if(recordStore != null)
                                        recordStore.closeRecordStore();
                                }catch(RecordStoreException recordstoreexception){
                                }
                                try{
                                    // A paused canvas is resumed, then given 200 ms before the
                                    // request goes out.
                                    if(isPaused()){
                                        setPaused(false);
                                        busyFlag = 1;
                                        try{
					Thread.sleep(200L);
                                        }catch(Exception _ex){
                                        }
                                    }
                                    enqueue(31, 100 + loadProgress);
                                    releaseResources();
                                    entryCount = 0;
                                    
                                    recordStore = null;
                                    recordStore = RecordStore.openRecordStore("pierreKN_P5", true);
                                    // The image URL is the server-supplied baseUrl followed by the
                                    // index and ".png", for example baseUrl + "7.png" when k is 7.
                                    httpconnection = (HttpConnection) Connector.open(new StringBuffer().append(baseUrl).append(k).append(".png").toString(), Connector.READ, true);
                                    httpconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                    httpconnection.setRequestMethod("GET");
                                    inputstream = httpconnection.openInputStream();
                                    if(httpconnection.getResponseCode() == 200){
                                        byte chunk[] = new byte[1024];
                                        int total = 0;
                                        do{
                                            int count = inputstream.read(chunk);
                                            if(count == -1)
                                                break;
                                            // animTimers doubles as the download buffer, so one
                                            // image may be at most 12288 bytes. A larger one
                                            // throws and is treated as a failed download.
                                            if(count > animTimers.length - total)
                                                throw new IOException();
                                            System.arraycopy(chunk, 0, animTimers, total, count);
                                            total += count;
                                        }while(true);
                                        // addRecord appends the image under the next free id.
                                        // saveRecord then overwrites id 3 + k, and setRecord
                                        // requires that id to exist. The two only line up when
                                        // images are added in order after records 1 and 2.
                                        recordStore.addRecord(animTimers, 0, total);
                                        saveRecord(3 + k, animTimers, 0, total);
                                        images[imageIndexMap[k]] = Image.createImage(animTimers, 0, total);
                                        failedTries = 0;
                                        recordStore.closeRecordStore();
                                        loadProgress++;
                                        System.gc();
                                    }else{
                                        recordStore.closeRecordStore();
                                        // Stepping k back makes the loop fetch the same image
                                        // again on its next pass.
                                        k--;
                                        failedTries++;
                                        if(failedTries > 4)
                                        {
                                            exitGame();
                                        }
                                    }
                                    inputstream.close();
                                    httpconnection.close();
                                }catch(Exception exception2){
                                    try{
                                        if(inputstream != null)
                                            inputstream.close();
                                        if(httpconnection != null)
                                            httpconnection.close();
                                        if(recordStore != null)
                                            recordStore.closeRecordStore();
                                    }catch(Exception _ex) { }
                                    failedTries++;
                                    if(failedTries > 4)
                                    {
                                        exitGame();
                                        continue;
                                    }
                                    // On any exception the same image is requested again.
                                    k--;
                                }
                            }finally{
                                if(inputstream != null){
                                    try{
                                        inputstream.close();
                                    }catch(IOException _ex) { }
                                }
                                if(httpconnection != null){
                                    try{
                                        httpconnection.close();
                                    }catch(IOException ioexception){
                                    }
                                }
                                System.gc();
                            }
                        }

                        // Busy-waits 100 ms after the last image, then leaves the outer retry
                        // loop.
                        long waitUntil = BillingUtil.currentTimeMillis() + 100L;
                        do{
                        }while(BillingUtil.currentTimeMillis() < waitUntil);
                        break;
                    }
                }
                failedRounds++;
                // failedRounds counts rounds with no usable reply, and exitGame runs after the fifth one.
                if(failedRounds > 4)
                    exitGame();
            }
        }
        catch(Exception _ex) { }
    }

	public void loadAssets() {
		busyFlag = 0;
		fullRedraw = 1;
		try {
			InputStream inputstream = GameStorage.openResource("vd1.bin");
			for (int n = 0, r; n < spriteData.length && (r = inputstream.read(spriteData, n, spriteData.length - n)) > 0; n += r);
			inputstream.close();
			inputstream = GameStorage.openResource("vd2.bin");
			for (int n = 0, r; n < levelData.length && (r = inputstream.read(levelData, n, levelData.length - n)) > 0; n += r);
			inputstream.close();
			inputstream = GameStorage.openResource("vd3.bin");
			for (int n = 0, r; n < labelBytes.length && (r = inputstream.read(labelBytes, n, labelBytes.length - n)) > 0; n += r);
			inputstream.close();
			inputstream = GameStorage.openResource("vd4.bin");
			for (int n = 0, r; n < layoutData.length && (r = inputstream.read(layoutData, n, layoutData.length - n)) > 0; n += r);
			inputstream.close();
			inputstream = GameStorage.openResource("vd5.bin");
			for (int n = 0, r; n < unitStats.length && (r = inputstream.read(unitStats, n, unitStats.length - n)) > 0; n += r);
			inputstream.close();
			for (int j = 0; j < 145; j++) {
				// Copies 145 signed bytes from levelData[3039] to levelData[3183].
				stageTable[j] = levelData[3039 + j];
			}
		} catch (Exception exception) {
		}
		try {
			// Opens the store without creating it. A new store is made and given defaults only
			// when none exists.
			recordStore = RecordStore.openRecordStore("pierreKN_P5", false);
		} catch (RecordStoreException recordstoreexception) {
		}
		if (recordStore == null) {
			try {
				recordStore = RecordStore.openRecordStore("pierreKN_P5", true);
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

			resetGameData();
			// Records 1 and 2 are the IDs a new store gives its first two addRecord calls.
			saveRecord(1, config, 0, 30);
			saveRecord(2, flags, 0, 2000);
		}
		int i = 0;
		try {
			for (; i < 38; i++) {
				// Resource i is stored in images[imageIndexMap[i]]. If a load fails, downloadImages resumes from
				// index i.
				images[imageIndexMap[i]] = GameStorage.loadImage("" + i);
				if (isPaused()) {
					setPaused(false);
					busyFlag = 1;
					try {
						Thread.sleep(200L);
					} catch (Exception exception) {
					}
				}
				// Each load step advances loadProgress by one.
				enqueue(31, loadProgress++);
				releaseResources();
				entryCount = 0;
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
			InputStream inputstream = GameStorage.openResource("gameText.txt");
			InputStreamReader reader = new InputStreamReader(inputstream, "UTF-8");
			for (int n = 0, r; n < 2645 && (r = reader.read(displayText, n, 2645 - n)) > 0; n += r);
			reader.close();
			inputstream.close();
		} catch (Exception exception) {
		}
		enqueue(31, loadProgress++);
		releaseResources();
		entryCount = 0;
		try {
			InputStream inputstream = GameStorage.openResource("scriptTextFreq.txt");
			InputStreamReader reader = new InputStreamReader(inputstream, "UTF-8");
			for (int n = 0, r; n < 504 && (r = reader.read(charTable, n, 504 - n)) > 0; n += r);
			reader.close();
			inputstream.close();
		} catch (Exception exception) {
		}
		enqueue(31, loadProgress++);
		releaseResources();
		entryCount = 0;
		try {
			InputStream inputstream = GameStorage.openResource("scriptCommand.bin");
			for (int n = 0, r; n < configData.length && (r = inputstream.read(configData, n, configData.length - n)) > 0; n += r);
			inputstream.close();
			inputstream = GameStorage.openResource("scriptText.bin");
			for (int n = 0, r; n < textData.length && (r = inputstream.read(textData, n, textData.length - n)) > 0; n += r);
			inputstream.close();
			enqueue(31, loadProgress++);
			releaseResources();
			entryCount = 0;
			inputstream = GameStorage.openResource("scriptTextIndex.bin");
			for (int n = 0, r; n < textIndex.length && (r = inputstream.read(textIndex, n, textIndex.length - n)) > 0; n += r);
			inputstream.close();
			inputstream = GameStorage.openResource("gameTextIndex.bin");
			for (int n = 0, r; n < gameTextIndex.length && (r = inputstream.read(gameTextIndex, n, gameTextIndex.length - n)) > 0; n += r);
			inputstream.close();
			buttonSheet = Image.createImage("/label.png");
			fontImage = Image.createImage("/font.png");
			digitSheet = Image.createImage("/number.png");
			background = Image.createImage("/state.png");
			buttonSheet2 = Image.createImage("/information.png");
			sheetImage = Image.createImage("/title.png");
			aboutImage = Image.createImage("/about.png");
		} catch (Exception exception) {
		}
		enqueue(31, loadProgress++);
		releaseResources();
		entryCount = 0;
		animFrame = 0;
		gameState = 0;
	}

	public void loadStageImages() {
		System.gc();
		// Drops the old stage images and collects before loading, so the old and new sets are
		// never held at once.
		try {
			images[2] = null;
			images[83] = null;
			for (int j = 0; j < 16; j++)
				images[100 + j] = null;

			System.gc();
			switch (stage) {
			case 0:
				images[2] = GameStorage.loadImage("bg_jungle");
				break;

			case 1:
				images[2] = images[5];
				break;

			case 2:
			case 5:
				images[2] = GameStorage.loadImage("bg_sima");
				break;

			case 3:
				images[2] = GameStorage.loadImage("bg_mountain");
				break;

			case 4:
				images[2] = GameStorage.loadImage("bg_palace");
				break;

			default:
				break;
			}
			images[83] = Image.createImage("/zako_3.png");
			byte buf[] = new byte[3072];
			int imgIndex = 0;
			int stageOffset = stage * (zakoTableSize * 2);
			// Each stage uses zakoTableSize (16) pairs of (zako type, variant) at spriteData[1377 + stage*32]. A type
			// of -1 ends the list early.
			for (int i = 0; i < zakoTableSize && spriteData[1377 + stageOffset + i * 2 + 0] != -1; i++) {
				InputStream inputstream = GameStorage.openResource("zako_" + (spriteData[1377 + stageOffset + i * 2 + 0] - 100) + ".png");
				// blockPos is stored as two bytes read as base-100 digits, e.g. 12 and 34 give 1234. The
				// block at blockPos starts with the file size in the same form, then the palette offset,
				// the palette length and the variant palettes. The size must not exceed the
				// 3072-byte buffer.
				int blockPos = spriteData[1353 + (spriteData[1377 + stageOffset + i * 2 + 0] - 100) * 2 + 0] * 100 + spriteData[1353 + (spriteData[1377 + stageOffset + i * 2 + 0] - 100) * 2 + 1];
				int fileSize = spriteData[0 + blockPos + 0] * 100 + spriteData[0 + blockPos + 1];
				for (int n = 0, r; n < fileSize && (r = inputstream.read(buf, n, fileSize - n)) > 0; n += r);
				inputstream.close();
				// patch the palette bytes for the variant colour
				if (spriteData[1377 + stageOffset + i * 2 + 1] > 0) {
					for (int j = 0; j < spriteData[0 + blockPos + 3]; j++) {
						buf[spriteData[0 + blockPos + 2] + j] = (byte) ((spriteData[0 + blockPos + 4 + spriteData[0 + blockPos + 3] * (spriteData[1377 + stageOffset + i * 2 + 1] - 1) + j] + 256) % 256);
					}

				}
				// Sprites fill images[100] upward in table order. spawnObject stores that same table
				// position in entityVariant, so images[100 + entityVariant[i]] is the object's sprite.
				images[100 + imgIndex] = Image.createImage(buf, 0, fileSize);
				imgIndex++;
				System.gc();
			}

		} catch (Exception exception) {
		}
	}

	public void setBgmTrack(int track) {
		try {
			bgmIndex = track;
		} catch (Exception exception) {
		}
	}

	public void playBgm() {
		// config[0] equal to 1 means sound is on.
		if (config[0] != 1)
			return;
		try {
			bgmPlayers[bgmIndex].play(0);
			System.out.println("\u64ad\u653e\u80cc\u666f\u97f3\u4e50");
		} catch (Exception exception) {
		}
	}

	public void stopBgm() {
		System.out.println("\u505c\u6b62\u80cc\u666f\u97f3\u4e50");
		try {
			SoundPlayer player = bgmPlayers[bgmIndex];
			SoundPlayer.stop();
		} catch (Exception exception) {
		}
	}

	// queues a sound effect into one of two alternating slots
	public void queueSound(int soundId) {
		if (config[0] != 1)
			return;
		if (soundCooldown != 0)
			return;
		try {
			// A sound already in either slot is ignored. nextSoundSlot toggles between 2 and 3, so the
			// two slots are written in turn.
			if (queuedSounds[0] != soundId && queuedSounds[1] != soundId) {
				queuedSounds[nextSoundSlot - 2] = soundId;
				nextSoundSlot = 2 + (3 - nextSoundSlot);
				// Sound 2 blocks all further effects while soundCooldown is not zero.
				if (soundId == 2)
					soundCooldown = 20;
			}
		} catch (Exception exception) {
		}
	}

	// object 0 is the player
	public int getObjStat(int slot, int param) {
		if (slot == 0) {
			switch (param) {
			case -1:
				// The player's row is unitStats[636 + (flags[4]-1)*6]. Param -1 joins three bytes as
				// base-100 digits, e.g. 1, 23, 45 gives 12345.
				return unitStats[636 + (flags[4] - 1) * 6 + 3] * 10000 + unitStats[636 + (flags[4] - 1) * 6 + 4] * 100 + unitStats[636 + (flags[4] - 1) * 6 + 5];

			case 0:
				return unitStats[636 + (flags[4] - 1) * 6 + 0] * 4;

			case 1:
				// Power is capped at 100 after attackPower is added.
				return unitStats[636 + (flags[4] - 1) * 6 + 1] + attackPower > 100 ? 100 : unitStats[636 + (flags[4] - 1) * 6 + 1] + attackPower;

			case 2:
				return unitStats[636 + (flags[4] - 1) * 6 + 2];

			case 4:
				if (entityState[0] != 5 && entityState[0] != 7)
					return 10;
				return 20;

			default:
				break;
			}
		} else {
			if (unitType[slot] == 108 && param == 5)
				return entitySubtype[slot];
			if (unitType[slot] == 107 && levels[slot] >= 1 && entitySubtype[slot] > 0 && param == 5)
				return 1;
			if (100 <= unitType[slot] && unitType[slot] <= 116) {
				if (unitType[slot] <= 111) {
					if (bossSlot > 0 && param == 3)
						return 0;
					// Types 100 to 111 have 4 levels of 12 stat bytes each. Bytes are read
					// unsigned (0..255).
					return (unitStats[((unitType[slot] - 100) * 4 + levels[slot]) * 12 + param] + 256) % 256;
				}
				// Types 112 to 116 have one 12-byte row each from unitStats[576]. Params 0 to 3 are
				// scaled by 10, or by 6 for type 116 on map 27.
				int res = (unitStats[576 + (unitType[slot] - 112) * 12 + param] + 256) % 256;
				if (param <= 3) {
					if (unitType[slot] == 116 && stageIndex == 27) {
						res *= 6;
						if (param == 3)
							return 5000;
					} else
						res *= 10;
				}
				if (unitType[slot] == 116 && param == 4) {
					if (stageIndex == 27)
						return 10;
					return 30;
				}
				if (unitType[slot] == 114 && hitPoints[slot] == 0 && param == 5)
					return 5;
				return res;
			}
			if (88 <= unitType[slot] && unitType[slot] <= 87) {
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
			switch (unitType[slot]) {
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
				if (entityCounter[slot] == 0)
					return 20;
				return 30;

			case 64:
				return 5;

			default:
				return 0;
			}

		case 5:
			switch (unitType[slot]) {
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
		if (BillingUtil.isLocked())
			return 0;
		int en = 0;
		for (int i = 1; i < 96; i++) {
			// Counts objects in slots 1 to 95 with types 100 to 111, plus type 40. A clear (result
			// 1) needs that count to be zero.
			if (100 <= unitType[i] && unitType[i] <= 111 || unitType[i] == 40)
				en++;
			if (unitType[i] == 108 && entitySubtype[i] == 5)
				en--;
		}

		return en != 0 ? 0 : 1;
	}

	public void drawTile(int tx, int ty) {
		int tile = mapTiles[ty * mapWidth + tx];
		if (scrollAxis == 0) {
			for (int i = 0; i < 11; i++)
				if (visibleRows[i] == tx) {
					// The tile sheet has 10 tiles of 24 pixels per row; tile 37 comes from (168,
					// 72). Screen column i is the position of tx in visibleRows.
					drawImageRegion(bufferGraphics, images[2], (tile % 10) * 24, (tile / 10) * 24, 24, 24, Sprite.TRANS_NONE, 24 * i, 24 * ty, Graphics.LEFT | Graphics.TOP);
					int overlay = mapFlags[ty * mapWidth + tx];
					// Overlay ids below 48 come from images[3]. Ids of 48 and above are shifted by 16
					// and come from images[2]; for example, 50 becomes 66, drawn from (144, 144).
					if (overlay >= 48)
						overlay += 16;
					drawImageRegion(bufferGraphics, images[3 - overlay / 64], (overlay % 10) * 24, (overlay / 10) * 24, 24, 24, Sprite.TRANS_NONE, 24 * i, 24 * ty, Graphics.LEFT | Graphics.TOP);
					break;
				}

		} else {
			for (int i = 0; i < 11; i++)
				if (visibleRows[i] == ty) {
					drawImageRegion(bufferGraphics, images[2], (tile % 10) * 24, (tile / 10) * 24, 24, 24, Sprite.TRANS_NONE, 24 * tx, 24 * i, Graphics.LEFT | Graphics.TOP);
					int overlay = mapFlags[ty * mapWidth + tx];
					if (overlay >= 48)
						overlay += 16;
					drawImageRegion(bufferGraphics, images[3 - overlay / 64], (overlay % 10) * 24, (overlay / 10) * 24, 24, 24, Sprite.TRANS_NONE, 24 * tx, 24 * i, Graphics.LEFT | Graphics.TOP);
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
			for (i = 0; i < mapWidth * mapHeight && mapFlags[i] != 20 + r; i++)
				;
			if (i >= mapWidth * mapHeight)
				break;
			cnt++;
			int tx = i % mapWidth, ty = i / mapWidth;
			// Event records are 4 bytes (map id, kind 20/21, tx, ty) starting at mapEvents[eventTableStart] and ending
			// at -2. Each record owns the flag 550 + 50*stageIndex + record number, and that flag is
			// toggled on every switch.
			for (int j = 0; mapEvents[eventTableStart + j + 0] != -2; j += 4) {
				int k = 550 + 50 * stageIndex + j / 4;
				if (mapEvents[eventTableStart + j + 0] == cellIndex && mapEvents[eventTableStart + j + 2] == tx && mapEvents[eventTableStart + j + 3] == ty)
					if (mapEvents[eventTableStart + j + 1] == 21 && flags[k] == 1 - r || mapEvents[eventTableStart + j + 1] == 20 && flags[k] == r) {
						mapFlags[ty * mapWidth + tx] = 21 - r;
						drawTile(tx, ty);
						flags[k] ^= 1;
						break;
					}
			}

		}
		if (cnt > 0)
			queueSound(10);
	}

	public void setObjVelocity(int slot, int speed) {
		// dirs 0 to 3 mean up, down, left and right. Speed is scaled by 100 to match
		// hundredths-of-a-pixel positions.
		switch (dirs[slot]) {
		case 0:
			velocityX[slot] = 0;
			velocityY[slot] = -speed * 100;
			break;

		case 1:
			velocityX[slot] = 0;
			velocityY[slot] = speed * 100;
			break;

		case 2:
			velocityX[slot] = -speed * 100;
			velocityY[slot] = 0;
			break;

		case 3:
			velocityX[slot] = speed * 100;
			velocityY[slot] = 0;
			break;

		default:
			break;
		}
	}

	public int spawnObject(int type, int x, int y, int d, int level) {
		for (int i = 1; i < 96; i++) {
			// type 0 always takes slot 0
			if (type == 0)
				i = 0;
			if (unitType[i] == -1 || i == 0) {
				unitType[i] = type;
				spriteX[i] = x;
				spriteY[i] = y;
				altitudes[i] = 0;
				unitWidth[i] = 24;
				unitHeight[i] = 24;
				dirs[i] = d;
				entityAnimFrame[i] = 0;
				levels[i] = level;
				velocityX[i] = 0;
				velocityY[i] = 0;
				altitudeSpeed[i] = 0;
				entityState[i] = 0;
				// Must come after unitType and levels are set, because getObjStat reads both.
				hitPoints[i] = getObjStat(i, 0);
				entitySubtype[i] = 0;
				entityTimer[i] = 0;
				entityCounter[i] = 0;
				entityAux[i] = 0;
				switch (unitType[i]) {
				case 18:
				case 25:
					if (unitType[i] == 25) {
						unitWidth[i] = 12;
						unitHeight[i] = 12;
					}
					// angleTable is a 360-entry table indexed by degrees. (d+90)%360 gives the
					// perpendicular component. y is negated because screen y grows downward.
					velocityX[i] = 8 * angleTable[(d + 90) % 360];
					velocityY[i] = -8 * angleTable[d];
					break;

				case 23:
					unitWidth[i] = 12;
					unitHeight[i] = 12;
					setObjVelocity(i, 12);
					break;

				case 27:
					velocityX[i] = 4 * angleTable[(d + 90) % 360];
					velocityY[i] = -4 * angleTable[d];
					break;

				case 31:
					// Vertical movers get a tall, narrow box and horizontal movers a wide one.
					if (dirs[i] <= 1) {
						unitWidth[i] = 7;
						unitHeight[i] = 20;
					} else {
						unitWidth[i] = 20;
						unitHeight[i] = 7;
					}
					setObjVelocity(i, 9 + level / 2);
					break;

				case 36:
					unitWidth[i] = 12;
					unitHeight[i] = 12;
					break;

				case 39:
				case 40:
					entityAnimFrame[i] = d;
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
					switch (dirs[i]) {
					case 0:
						entityCounter[i] = 1;
						entityAux[i] = -1;
						break;

					case 1:
						entityCounter[i] = -1;
						entityAux[i] = 1;
						break;

					case 2:
						entityCounter[i] = -1;
						entityAux[i] = -1;
						break;

					case 3:
						entityCounter[i] = 1;
						entityAux[i] = 1;
						break;

					default:
						break;
					}
					break;

				case 111:
					entitySubtype[i] = 60;
					entityCounter[i] = entitySubtype[i] / 2 - 5;
					break;

				case 114:
				case 116:
					if (flags[1] != 43)
						bossSlot = i;
					unitWidth[i] = 32;
					unitHeight[i] = 32;
					// Adds 2 pixels in hundredths-of-a-pixel units.
					spriteX[i] += 200;
					for (int j = 0; j < 64; j++)
						bossVars[j] = 0;

					entitySubtype[i] = 0;
					break;

				case 115:
					bossSlot = i;
					unitWidth[i] = 48;
					unitHeight[i] = 48;
					dirs[i] = 3;
					break;

				default:
					break;
				}
				if (100 <= unitType[i] && unitType[i] <= 111) {
					// Finds the stage-table entry matching both type and variant. If none matches,
					// entityVariant keeps the value from the slot's previous object.
					for (int j = 0; j < zakoTableSize && spriteData[1377 + stage * (zakoTableSize * 2) + j * 2 + 0] != -1; j++)
						if (spriteData[1377 + stage * (zakoTableSize * 2) + j * 2 + 0] == unitType[i] && spriteData[1377 + stage * (zakoTableSize * 2) + j * 2 + 1] == levels[i]) {
							entityVariant[i] = j;
							break;
						}

				}
				// && binds tighter than ||, so the flags[1] >= 30 test applies only to type 89.
				if (unitType[i] == 87 || unitType[i] == 80 || unitType[i] == 82 || unitType[i] == 84 || unitType[i] == 85 || unitType[i] == 89 && flags[1] >= 30)
					mapFlags[x / 2400 + y / 2400 * mapWidth] = 45;
				if (unitType[i] == 108) {
					entitySubtype[i] = 5;
					// checkClear skips a type-108 object whose timer is 5.
					mapFlags[x / 2400 + y / 2400 * mapWidth] = 46;
				}
				return i;
			}
		}

		return -1;
	}

    public void spawnAtTile(int tileX, int tileY) {
        if (BillingUtil.isLocked()) {
            return;
        }
        int found = 0;
        // Slot 0 is skipped. Only one type 8 object may exist at a time.
        for (int index = 1; index < 96; index++) {
            if (unitType[index] == 8) {
                found = 1;
            }
        }
        // flags holds one byte per level and area at 50 + 100 * level + area. For example,
        // level 2, area 3 uses 253. Bit 0x10 blocks this spawn.
        if (found == 0 && (flags[50 + 100 * stage + cellIndex] & 0x10) != 16) {
            queueSound(3);
            spawnObject(40, 24 * tileX * 100, 24 * tileY * 100, 0, 0);
            spawnObject(8, 24 * tileX * 100, 24 * tileY * 100, 0, 0);
        }
    }

    // Angle in degrees from (fromX, fromY) towards (toX, toY), with y pointing down
    public int angleTowards(int fromX, int fromY, int toX, int toY) {
        int angle;
        if (fromX == toX) {
            angle = 90;
            if (fromY < toY) {
                angle = 270;
            }
        } else if (fromY == toY) {
            angle = 180;
            if (fromX <= toX) {
                angle = 0;
            }
        } else {
            // The slope is scaled by 127, and the angle is the count of table entries, each stored
            // as hi * 100 + lo, that do not exceed it. The count only tracks the angle if those
            // entries rise with step. A negative slope instead counts down from step 89, starting
            // at 90.
            int slope = (fromY - toY) * 127 / (toX - fromX);
            if (slope >= 0) {
                angle = 0;
                try {
                    for (int step = 0; step < 90 && layoutData[360 + step * 2 + 0] * 100 + layoutData[360 + step * 2 + 1] <= slope; step++) {
                        angle++;
                    }
                } catch (Exception e) {}
            } else {
                angle = 90;
                try {
                    for (int step = 89; step >= 0 && -(layoutData[360 + step * 2 + 0] * 100 + layoutData[360 + step * 2 + 1]) <= slope; step--) {
                        angle++;
                    }
                } catch (Exception e) {}
            }
            if (fromY < toY) {
                angle += 180;
            }
        }
        // Integer division can truncate a shallow slope to 0 and land on an axis angle in the
        // wrong half-plane. For example, from (0,0) to (-200,-1) the slope is 127 / -200 = 0 and
        // the walk gives 0, so this flips it to 180.
        if (angle == 0 && toX < fromX) {
            angle = 180;
        } else if (angle == 180 && fromX < toX) {
            angle = 0;
        } else if (angle == 90 && fromY < toY) {
            angle = 270;
        } else if (angle == 270 && toY < fromY) {
            angle = 90;
        }
        return angle;
    }

    public int spawnShot(int x, int y, int dir, int headingValue) {
        queueSound(13);
        int id = spawnObject(23, x, y, dir, 0);
        // A result of 0 or less means nothing was spawned. The fields must not be written then.
        if (id > 0) {
            entityTimer[id] = 2;
            entityCounter[id] = 0;
            entityAux[id] = headingValue;
            if (headingValue == 0) {
                liveShotCount++;
            }
            // The shot is removed at once if the three checks at its spawn point sum above zero.
            if (interactTile(x / 100, y / 100) + getSpawnAt(x / 100, y / 100) + attackAt(id, x / 100, y / 100, 12, dirs[id]) > 0) {
                deactivateSprite(id);
            }
        }
        return id;
    }

    // A direction of -1 aims at the player
    public void fireWeapon(int kind, int shooter, int direction) {
        // Aims from the shooter's centre to a point 12 pixels into the player.
        if (direction == -1) {
            direction = angleTowards(spriteX[shooter] / 100 + unitWidth[shooter] / 2, spriteY[shooter] / 100 + unitHeight[shooter] / 2, spriteX[0] / 100 + 12, spriteY[0] / 100 + 12);
        }
        int count = 1;
        int offset = 12;
        switch (kind) {
            case 18:
                queueSound(17);
                if (unitType[shooter] == 114) {
                    count = 3;
                }
                break;
            case 25:
                offset = 6;
                queueSound(17);
                if (unitType[shooter] == 111 && levels[shooter] == 2) {
                    count = 3;
                }
                break;
            case 27:
                queueSound(13);
                break;
            default:
                break;
        }
        for (int i = 0; i < count; i++) {
            int shotDir = direction;
            if (count == 3) {
                if (i == 1) {
                    shotDir = direction - 30;
                }
                if (i == 2) {
                    shotDir = direction + 30;
                }
            }
            // Adding 360 keeps the spread shots in range. For example, direction 10 minus 30 gives
            // 340.
            int shot = spawnObject(kind, spriteX[shooter] + (unitWidth[shooter] / 2 - offset) * 100, spriteY[shooter] + (unitHeight[shooter] / 2 - offset) * 100, (shotDir + 360) % 360, 0);
            if (shot > 0) {
                if (kind == 25 && unitType[shooter] == 38) {
                    velocityX[shot] /= 2;
                    velocityY[shot] /= 2;
                }
                if (kind == 27 && levels[shooter] >= 2) {
                    velocityX[shot] = velocityX[shot] * 125 / 100;
                    velocityY[shot] = velocityY[shot] * 125 / 100;
                }
                // Tested on the spawned type rather than kind. This object is lofted in an arc:
                // lifted 8 pixels, at altitude 1600 and rising 800.
                if (unitType[shot] == 22) {
                    spriteY[shot] -= 800;
                    int shotSpeed = 4 + nextRandom(3);
                    if (unitType[shooter] == 109) {
                        shotSpeed -= 2;
                    }
                    // Dividing by 100 before multiplying back truncates the speed to whole pixels.
                    // For example, with shotSpeed 5 and a table value of 127: 635 / 100 = 6, giving 600.
                    // angleTable at shotDir + 90 gives the cosine component.
                    velocityX[shot] = shotSpeed * angleTable[(shotDir + 90) % 360] / 100 * 100;
                    velocityY[shot] = -(shotSpeed * angleTable[shotDir] / 100) * 100;
                    entityTimer[shot] = 0;
                    entityCounter[shot] = 1;
                    entityAux[shot] = 0;
                    altitudes[shot] = 1600;
                    altitudeSpeed[shot] = 800;
                } else {
                    entityTimer[shot] = 2;
                    entityCounter[shot] = shooter;
                    entityAux[shot] = (shotDir + 360) % 360;
                    entitySubtype[shot] = getObjStat(shooter, 1);
                }
            }
        }
    }

    public void updateTank(int i) {
        getObjStat(i, 7);
        int maxHp = getObjStat(i, 0);
        int hpPhase = 0;
        // hpPhase is 0 above two thirds of max HP, 1 down to one third, and 2 below that. For
        // example, with maxHp 90, health 60 gives 1 and 30 gives 2.
        if (hitPoints[i] <= 2 * maxHp / 3) {
            hpPhase = 1;
        }
        if (hitPoints[i] <= maxHp / 3) {
            hpPhase = 2;
        }
        int speed = 4 + hpPhase / 2;
        // entitySubtype selects the mode: below 200 the tank roams, 200 to 399 is the line attack,
        // and 400 to 599 is the aimed shot.
        if (entitySubtype[i] < 200) {
            if (entitySubtype[i] == 0) {
                int oldFacing = dirs[i];
                while (dirs[i] == oldFacing) {
                    dirs[i] = nextRandom(4);
                }
                // Roam length shrinks by 10 frames per phase, plus 0 to 20 frames at random.
                bossVars[0] = 40 - hpPhase * 10 + nextRandom(21);
            }
            if (velocityX[i] == 0 && velocityY[i] == 0 || entitySubtype[i] == bossVars[0] / 2) {
                int oldFacing = dirs[i];
                while (dirs[i] == oldFacing) {
                    dirs[i] = nextRandom(4);
                }
            }
            for (int l = 0; l < 96; l++) {
                // Removes type 55 objects that lie under the point 16 by 20 pixels into the tank.
                if (unitType[l] == 55 && spriteX[l] <= spriteX[i] + 1600 && spriteX[i] + 1600 <= spriteX[l] + 2300
                        && spriteY[l] <= spriteY[i] + 2000 && spriteY[i] + 2000 <= spriteY[l] + 2300) {
                    unitType[l] = -1;
                }
            }
            int aligned = 0;
            int distX = absoluteValue(spriteX[i] + 16 - (spriteX[0] + 12));
            int distY = absoluteValue(spriteY[i] + 16 - (spriteY[0] + 12));
            // 7 in 12 frames, a tank within 10 pixels of the player's row or column turns to face
            // the player.
            if (nextRandom(12) < 7) {
                if (distX <= 1000) {
                    dirs[i] = 0;
                    if (spriteY[i] + 4 < spriteY[0]) {
                        dirs[i] = 1;
                    }
                    aligned = 1;
                } else if (distY <= 1000) {
                    dirs[i] = 2;
                    if (spriteX[i] + 4 < spriteX[0]) {
                        dirs[i] = 3;
                    }
                    aligned = 1;
                }
            }
            setObjVelocity(i, speed);
            entityAnimFrame[i] = (entityAnimFrame[i] + 1) % 4;
            entitySubtype[i]++;
            if (entitySubtype[i] >= bossVars[0]) {
                if (frameCounter2 % 2 == 0 && aligned == 1) {
                    entitySubtype[i] = 200;
                } else if (nextRandom(2) == 0 && hpPhase >= 1 && distanceSquared(0, i) > 9216) {
                    // Frame parity here later picks kind 18 or kind 22 for the aimed shot.
                    bossVars[1] = frameCounter2 % 2;
                    entitySubtype[i] = 400;
                }
                if (entitySubtype[i] >= 200) {
                    velocityX[i] = 0;
                    velocityY[i] = 0;
                    entityAnimFrame[i] = 4;
                }
            }
        } else if (entitySubtype[i] < 400) {
            // Higher phases strike 2 frames earlier per phase, and the whole sequence ends at 211
            // - 2j.
            if (entitySubtype[i] == 208 - hpPhase * 2) {
                entityAnimFrame[i] = 5;
                // Tile of the tank's centre. For example, spriteX 4800 gives (48 + 16) / 24 = 2.
                int tileX = (spriteX[i] / 100 + 16) / 24;
                int tileY = (spriteY[i] / 100 + 16) / 24;
                int stepX;
                int stepY;
                switch (dirs[i]) {
                    case 1:
                        stepX = 0;
                        stepY = 1;
                        break;
                    case 2:
                        stepX = -1;
                        stepY = 0;
                        break;
                    case 3:
                        stepX = 1;
                        stepY = 0;
                        break;
                    default:
                        stepX = 0;
                        stepY = -1;
                        break;
                }
                // Lay a line of objects from the tank's tile to the edge of the field
                for (; 1 <= tileX && tileX <= 8 && 1 <= tileY && tileY <= 7; tileX += stepX, tileY += stepY) {
                    // Existing type 55 objects on the tile are removed first, so the line never
                    // stacks duplicates.
                    for (int k = 0; k < 96; k++) {
                        if (unitType[k] == 55 && spriteX[k] == tileX * 24 * 100 && spriteY[k] == tileY * 24 * 100) {
                            unitType[k] = -1;
                        }
                    }
                    spawnObject(55, tileX * 2400, tileY * 2400, 0, 0);
                    spawnObject(39, tileX * 2400, tileY * 2400, 0, 0);
                }
                shakeStrength = 2;
            } else if (entitySubtype[i] == 209 - hpPhase * 2) {
                queueSound(20);
                pulse(2 + nextRandom(2));
            }
            entitySubtype[i]++;
            if (entitySubtype[i] > 211 - hpPhase * 2) {
                shakeStrength = 0;
                shakeX = 0;
                shakeY = 0;
                entityAnimFrame[i] = 0;
                entitySubtype[i] = 0;
            }
        } else if (entitySubtype[i] < 600) {
            if (entitySubtype[i] == 408 - hpPhase * 2) {
                entityAnimFrame[i] = 5;
                if (bossVars[1] == 0) {
                    fireWeapon(18, i, -1);
                } else {
                    fireWeapon(22, i, -1);
                }
            }
            entitySubtype[i]++;
            if (entitySubtype[i] > 411 - hpPhase * 2) {
                entityAnimFrame[i] = 0;
                entitySubtype[i] = 0;
            }
        }
    }

    public void updateBomber(int i) {
        getObjStat(i, 7);
        int maxHp = getObjStat(i, 0);
        int hpPhase = 0;
        if (hitPoints[i] <= maxHp * 2 / 3) {
            hpPhase = 1;
        }
        if (hitPoints[i] <= maxHp / 3) {
            hpPhase = 2;
        }
        int speed = 5 + hpPhase;
        if (spriteY[0] < 9600) {
            speed = 12;
        }
        // The bomber is pinned to y = 24 pixels, the top row.
        spriteY[i] = 2400;
        // entitySubtype stays at 1 for the whole roam. 10 is set only when braking ends.
        if (0 <= entitySubtype[i] && entitySubtype[i] < 10) {
            if (entitySubtype[i] == 0) {
                bossVars[0] = 0;
                bossVars[1] = 0;
                bossVars[2] = 20;
                dirs[i] = 2 + nextRandom(2);
                entitySubtype[i] = 1;
            }
            if (++bossVars[0] >= 2 + nextRandom(2)) {
                entityAnimFrame[i] = (entityAnimFrame[i] + 1) % 4;
                bossVars[0] = 0;
            }
            if (bossVars[1] == 0) {
                if (bossVars[2] > 0) {
                    bossVars[2]--;
                    // While bossVars[2] counts down from 20, the bomber turns at random at 19,
                    // 14, 9 and 4.
                    if (bossVars[2] % 5 == 4) {
                        dirs[i] = 2 + nextRandom(2);
                    }
                } else {
                    dirs[i] = 2;
                    if (spriteX[i] + unitWidth[i] / 2 < spriteX[0] + 12) {
                        dirs[i] = 3;
                    }
                    // Braking starts when the player's x lies within the 24 pixels from spriteX[i].
                    if (absoluteValue(spriteX[i] + 1200 - spriteX[0]) < 1200) {
                        bossVars[1]++;
                    }
                }
                setObjVelocity(i, speed);
            } else {
                // The velocity is halved for 6 frames, then the bomber stops and the drop begins.
                velocityX[i] /= 2;
                velocityY[i] /= 2;
                bossVars[1]++;
                if (bossVars[1] > 6) {
                    entitySubtype[i] = 10;
                    bossVars[2] = 0;
                    entityAnimFrame[i] = 2;
                    velocityX[i] = 0;
                    velocityY[i] = 0;
                }
            }
        } else if (10 <= entitySubtype[i] && entitySubtype[i] < 20) {
            if (entitySubtype[i] == 10) {
                bossVars[0] = 0;
                bossVars[1] = 0;
                bossVars[2] = 0;
                bossVars[5] = spriteX[i] + 800;
                bossVars[6] = 7200;
                bossVars[10] = 0;
                bossVars[11] = 2400;
                // The timer moves to 11 so this setup runs once.
                entitySubtype[i]++;
            }
            // Drops up to 5 objects straight down one tile at a time from y = 72 pixels. Tile code
            // 3 stops the column early.
            if (bossVars[1] < 5) {
                bossVars[1]++;
                if (getTileCode(bossVars[5] / 100 + 12, bossVars[6] / 100 + 12) % 10 == 3) {
                    bossVars[1] = 5;
                } else {
                    int p = spawnObject(30, bossVars[5], bossVars[6], 0, 0);
                    if (p > 0) {
                        entityCounter[p] = 3;
                        if (bossVars[6] == 7200) {
                            bossVars[2] = p;
                            queueSound(11);
                            pulse(4);
                        }
                        bossVars[5] += bossVars[10];
                        bossVars[6] += bossVars[11];
                    }
                }
            } else if (bossVars[1] == 5) {
                // The cursor was advanced past the last placed object, or it points at the
                // blocking tile, so step back one tile before spreading sideways.
                bossVars[5] -= bossVars[10];
                bossVars[6] -= bossVars[11];
                int spawned = 0;
                for (int side = 0; side < 4; side++) {
                    int offX;
                    int offY;
                    switch (side) {
                        case 1:
                            offX = 0;
                            offY = 2400;
                            break;
                        case 2:
                            offX = -2400;
                            offY = 0;
                            break;
                        case 3:
                            offX = 2400;
                            offY = 0;
                            break;
                        default:
                            offX = 0;
                            offY = -2400;
                            break;
                    }
                    if (getTileCode(bossVars[5] / 100 + offX + 12, bossVars[6] / 100 + offY + 12) % 10 < 3) {
                        int p = spawnObject(30, bossVars[5] + offX, bossVars[6] + offY, 0, 0);
                        if (p > 0) {
                            // Side objects get entitySubtype 1 + hpPhase.
                            entitySubtype[p] = 1 + hpPhase;
                            spawned++;
                        }
                    }
                }
                if (spawned > 0) {
                    queueSound(11);
                    pulse(6);
                }
                bossVars[1] = 6;
            } else {
                bossVars[1]++;
            }
            // bossVars[1] counts from 6 to 20 as a pause before roaming again.
            if (bossVars[1] >= 20) {
                entitySubtype[i] = 0;
            }
        }
    }

    public void updateBoss(int i) {
        int hpPhase = 0;
        int maxHp = getObjStat(i, 0);
        if (hitPoints[i] <= 2 * maxHp / 3) {
            hpPhase = 1;
        }
        if (hitPoints[i] <= maxHp / 3) {
            hpPhase = 2;
        }
        // Level 27 runs a patrol-and-bounce pattern. Every other level runs a flying pattern.
        if (stageIndex == 27) {
            int speed = 4 + 2 * hpPhase;
            if (bossVars[0] == 0) {
                if (bossVars[1] == 0) {
                    bossVars[2] = 0;
                    dirs[i] = 2 + nextRandom(2);
                }
                setObjVelocity(i, speed);
                if (spriteX[i] <= 2400) {
                    dirs[i] = 3;
                    setObjVelocity(i, speed);
                }
                // The patrol stays between 24 and 180 pixels in x while climbing back to y = 24
                // pixels.
                if (spriteX[i] >= 18000) {
                    dirs[i] = 2;
                    setObjVelocity(i, speed);
                }
                velocityY[i] = 0;
                if (spriteY[i] > 2400) {
                    velocityY[i] = -speed * 100;
                }
                // With hpPhase 0 the period is 7: frames 0 to 4 animate, frame 5 drops, and frame 6
                // shows frame 5. After 8 drops the boss switches to bouncing.
                int period = 7 - hpPhase;
                if (bossVars[1] % period < period - 2) {
                    if (entityAnimFrame[i] > 3) {
                        entityAnimFrame[i] = 0;
                    } else {
                        entityAnimFrame[i] = (entityAnimFrame[i] + 1) % 4;
                    }
                } else if (bossVars[1] % period == period - 2) {
                    entityAnimFrame[i] = 4;
                    spawnObject(60, spriteX[i] + 400, spriteY[i] + 1600, 1, 0);
                    spawnObject(39, spriteX[i] + 400, spriteY[i] + 1600, 0, 0);
                    queueSound(11);
                    bossVars[2]++;
                } else {
                    entityAnimFrame[i] = 5;
                }
                bossVars[1]++;
                if (bossVars[2] >= 8) {
                    entityAnimFrame[i] = 0;
                    bossVars[0] = 1;
                    bossVars[1] = 0;
                    bossVars[2] = 0;
                }
            } else if (bossVars[0] == 1) {
                if (bossVars[1] == 0) {
                    dirs[i] = 1;
                    // A random sign times the speed gives one of the two diagonals going down.
                    bossVars[5] = (1 - 2 * nextRandom(2)) * (4 + 2 * hpPhase) * 100;
                    bossVars[6] = (4 + 2 * hpPhase) * 100;
                    velocityX[i] = bossVars[5];
                    velocityY[i] = bossVars[6];
                }
                // Bounce off walls: a zeroed velocity is reversed
                if (velocityX[i] == 0) {
                    bossVars[5] *= -1;
                    velocityX[i] = bossVars[5];
                }
                if (velocityY[i] == 0) {
                    bossVars[6] *= -1;
                    velocityY[i] = bossVars[6];
                }
                int period = 10 - hpPhase;
                if (bossVars[1] % period == period - 1) {
                    fireWeapon(18, i, 90);
                    fireWeapon(18, i, 270);
                    fireWeapon(18, i, 180);
                    fireWeapon(18, i, 0);
                }
                bossVars[1]++;
                entityAnimFrame[i] = (entityAnimFrame[i] + 1) % 4;
                // Bouncing ends once the boss is moving up and back at y = 24 pixels or above.
                if (velocityY[i] < 0 && spriteY[i] <= 2400) {
                    bossVars[0] = 0;
                    bossVars[1] = 0;
                    bossVars[2] = 0;
                }
            }
        } else {
            int speed = 5 + hpPhase;
            if (bossVars[0] == 0) {
                if (bossVars[1] == 0) {
                    velocityX[i] = 0;
                    velocityY[i] = 0;
                    altitudeSpeed[i] = 100;
                    entityAnimFrame[i] = 0;
                }
                bossVars[1]++;
                // The boss rises 100 per frame until altitude 400, then weaves.
                if (altitudes[i] >= 400) {
                    altitudes[i] = 400;
                    altitudeSpeed[i] = 0;
                    bossVars[0] = 1;
                    bossVars[1] = 0;
                    // The wave phase starts on a multiple of 6 degrees, so stepping by 6 always
                    // lands on a table index.
                    bossVars[2] = nextRandom(60) * 6;
                    dirs[i] = nextRandom(4);
                }
            } else if (bossVars[0] == 1) {
                bossVars[2] = (bossVars[2] + 6) % 360;
                switch (dirs[i]) {
                    case 0:
                        velocityX[i] = speed * angleTable[bossVars[2]];
                        velocityY[i] = -speed * 127;
                        break;
                    case 1:
                        velocityX[i] = speed * angleTable[bossVars[2]];
                        velocityY[i] = speed * 127;
                        break;
                    case 2:
                        velocityX[i] = -speed * 127;
                        velocityY[i] = speed * angleTable[bossVars[2]];
                        break;
                    case 3:
                        velocityX[i] = speed * 127;
                        velocityY[i] = speed * angleTable[bossVars[2]];
                        break;
                    default:
                        break;
                }
                // Turn around at the edges of the map
                if (dirs[i] == 0 && spriteY[i] <= 1200 || dirs[i] == 1 && spriteY[i] >= (mapHeight * 24 - unitHeight[i]) * 100
                        || dirs[i] == 2 && spriteX[i] <= 1200 || dirs[i] == 3 && spriteX[i] >= (mapWidth * 24 - unitWidth[i]) * 100) {
                    // Swaps 0 and 1, and 2 and 3. For example, 2 gives 1 - 0 + 2 = 3, and 3 gives
                    // 1 - 1 + 2 = 2.
                    dirs[i] = 1 - dirs[i] % 2 + dirs[i] / 2 * 2;
                }
                // x and y pairs sampling a 3 by 3 grid at 8, 16 and 24 pixels inside the boss.
                int[] cellOffsets = {8, 8, 16, 8, 24, 8, 8, 16, 16, 16, 24, 16, 8, 24, 16, 24, 24, 24};
                // Attacks every 16th frame. Minions are tried only when all 9 cells avoid code 3,
                // in the first 20 of every 40 frames, and while fewer than 6 of types 104 and 11
                // exist.
                if (bossVars[1] % 16 == 15) {
                    int ringShot = 0;
                    if (hpPhase == 0) {
                        ringShot = 1;
                    } else {
                        int openCells = 0;
                        for (int cell = 0; cell < 9; cell++) {
                            if (getTileCode(spriteX[i] / 100 + cellOffsets[cell * 2 + 0], spriteY[i] / 100 + cellOffsets[cell * 2 + 1]) % 10 != 3) {
                                openCells++;
                            }
                        }
                        if (openCells == 9 && frameCounter2 % 40 < 20) {
                            int minions = 0;
                            for (int k = 1; k < 96; k++) {
                                if (unitType[k] == 104 || unitType[k] == 11) {
                                    minions++;
                                }
                            }
                            if (minions < 6 && nextRandom(100) >= 50) {
                                spawnObject(104, spriteX[i] + 4, spriteY[i] + 4, frameCounter2 % 4, 1 + nextRandom(3));
                                queueSound(13);
                            } else {
                                fireWeapon(22, i, -1);
                            }
                        } else {
                            ringShot = 1;
                        }
                    }
                    if (ringShot == 1) {
                        // Phase 0 fires a cardinal cross, phase 1 only diagonals, and phase 2 all
                        // 8 directions.
                        if (hpPhase % 2 == 0) {
                            fireWeapon(18, i, 0);
                            fireWeapon(18, i, 90);
                            fireWeapon(18, i, 180);
                            fireWeapon(18, i, 270);
                        }
                        if (hpPhase >= 1) {
                            fireWeapon(18, i, 45);
                            fireWeapon(18, i, 135);
                            fireWeapon(18, i, 225);
                            fireWeapon(18, i, 315);
                        }
                    }
                }
                entityAnimFrame[i] = (entityAnimFrame[i] + 1) % 4;
                bossVars[1]++;
                // After 80 frames the boss lands only if all 9 cells have code 0. Otherwise it
                // weaves another 80.
                if (bossVars[1] >= 80) {
                    int emptyCells = 0;
                    for (int cell = 0; cell < 9; cell++) {
                        if (getTileCode(spriteX[i] / 100 + cellOffsets[cell * 2 + 0], spriteY[i] / 100 + cellOffsets[cell * 2 + 1]) % 10 == 0) {
                            emptyCells++;
                        }
                    }
                    if (emptyCells == 9) {
                        bossVars[0] = 5;
                        entityAnimFrame[i] = 0;
                    }
                    bossVars[1] = 0;
                }
            } else if (bossVars[0] == 5) {
                if (bossVars[1] == 0) {
                    velocityX[i] = 0;
                    velocityY[i] = 0;
                    altitudeSpeed[i] = -100;
                }
                if (altitudes[i] <= 0) {
                    altitudes[i] = 0;
                    altitudeSpeed[i] = 0;
                }
                bossVars[1]++;
                // Descent lasts 16 frames, with altitude clamped at 0.
                if (bossVars[1] > 15) {
                    bossVars[0] = 6;
                    bossVars[1] = 0;
                }
            } else if (bossVars[0] == 6) {
                if (bossVars[1] == 0) {
                    // The base angle is a multiple of 30.
                    bossVars[2] = nextRandom(12) * 30;
                }
                int[] frames = {4, 4, 5, 5, 0, 0};
                entityAnimFrame[i] = frames[bossVars[1] % 6];
                // A cross fires on frames 1, 7 and so on up to 55, 10 volleys in all. Each rotates
                // 12 degrees, before the boss rises again.
                if (bossVars[1] % 6 == 1) {
                    fireWeapon(18, i, bossVars[2]);
                    fireWeapon(18, i, (bossVars[2] + 90) % 360);
                    fireWeapon(18, i, (bossVars[2] + 180) % 360);
                    fireWeapon(18, i, (bossVars[2] + 270) % 360);
                    bossVars[2] = (bossVars[2] + 12) % 360;
                }
                bossVars[1]++;
                if (bossVars[1] > 60) {
                    bossVars[0] = 0;
                    bossVars[1] = 0;
                    bossVars[2] = 0;
                }
            }
        }
    }

    public int drawChar(int index, int x, int y, int anchor) {
        // A length byte of -1 marks an empty entry. Nothing is drawn and -1 is returned. index
        // must stay below 362, which is 1086 / 3.
        if (gameTextIndex[index * 3 + 2] == -1) {
            return -1;
        }
        // The start offset is byte0 * 100 + byte1. For example, bytes 12, 34, 5 draw chars 1234 to
        // 1238. The return value is the character count, not a pixel width.
        screenGraphics.drawChars(displayText, gameTextIndex[index * 3 + 0] * 100 + gameTextIndex[index * 3 + 1], gameTextIndex[index * 3 + 2], x, y, anchor);
        return gameTextIndex[index * 3 + 2];
    }

	/**
	 * Leaves a type-24 object a quarter tile up and left of the slot, then frees the slot. Only
	 * slots with entityAux 0 count liveShotCount down, and the count is held at zero rather than
	 * going negative.
	 */
	public void deactivateSprite(int spriteIndex) {
		spawnObject(24, spriteX[spriteIndex] - 600, spriteY[spriteIndex] - 600, 0, 0);
		unitType[spriteIndex] = -1;

		if (entityAux[spriteIndex] != 0) {
			return;
		}

		--liveShotCount;

		if (liveShotCount > 0) {
			return;
		}

		liveShotCount = 0;
	}

	/**
	 * A negative index clears every slot, including 0. Slot 1 cannot be cleared alone, because 1
	 * means every slot but 0.
	 */
	public void resetSprites(int spriteIndex) {
		int start = 0;

		// 1 resets every slot from 1 on; any other non-negative value resets only that slot
		if (spriteIndex == 1) {
			start = 1;
			spriteIndex = -1;
		}

		for (int i = start; i < 96; ++i) {
			if (spriteIndex >= 0) {
				i = spriteIndex;
			}

			unitType[i] = -1;
			spriteX[i] = 0;
			spriteY[i] = 0;
			altitudes[i] = 0;
			unitWidth[i] = 0;
			unitHeight[i] = 0;
			dirs[i] = 1;
			entityAnimFrame[i] = 0;

			levels[i] = 0;
			entityVariant[i] = 0;
			velocityX[i] = 0;
			velocityY[i] = 0;
			altitudeSpeed[i] = 0;
			entityState[i] = 0;
			hitPoints[i] = 0;
			entitySubtype[i] = 0;
			entityTimer[i] = 0;
			entityCounter[i] = 0;
			entityAux[i] = 0;

			if (spriteIndex >= 0) {
				break;
			}
		}
	}

	/**
	 * Builds the current cell: decodes tiles and overlay flags, applies stored events, spawns
	 * objects and draws the visible strip into bufferGraphics. Slot 0 keeps its type and position;
	 * only its counters are zeroed.
	 */
	public void loadLevel() {
		clearKeys();

		int j;

		hudRedrawMask = 31;
		hazardGraceTimer = 0;
		soundCooldown = 0;
		flashTimer = 0;
		chargeCount = 0;
		cooldownTimer = 0;
		liveShotCount = 0;
		collapsedTileCount = 0;
		invulnTimer = 0;
		alertCounter = 0;

		entityState[0] = 0;
		entityAnimFrame[0] = 0;
		entityTimer[0] = 0;
		entityCounter[0] = 0;
		entityAux[0] = 0;

		interactFlag = 0;
		interactX = 0;
		interactY = 0;
		platformSlot = 0;
		launcherState = 0;

		resetSprites(1);

		if (drawMode == 1) {
			flags[50 + 100 * stage + cellIndex] = (byte) (flags[50 + 100 * stage + cellIndex] | 1);
		}

		// After cellTableStart, levelData holds 10-byte records per cell. The width and height bytes
		// count screens of 10 by 9 tiles, so a width byte of 3 gives 30 columns.
		mapX = levelData[0 + cellTableStart + 10 * cellIndex + 0];
		mapY = levelData[0 + cellTableStart + 10 * cellIndex + 1];
		mapWidth = levelData[0 + cellTableStart + 10 * cellIndex + 2] * 10;
		mapHeight = levelData[0 + cellTableStart + 10 * cellIndex + 3] * 9;

		for (int i = 0; i < 360; ++i) {
			mapTiles[i] = 0;
			mapFlags[i] = -1;
		}

		int tileByte;

		int tileType;
		int row = 0;
		int col = 0;
		// The sector's first table holds two unsigned bytes per cell, read in base 100: bytes 3
		// and 20 give mapData offset 320.
		int tilePos = (mapEvents[0 + (cellIndex - stageTable[stageIndex * 5 + 1]) * 2] + 256) % 256 * 100 + (mapEvents[1 + (cellIndex - stageTable[stageIndex * 5 + 1]) * 2] + 256) % 256;
		int readPos = 0;

		// each byte: low 6 bits tile, top 2 bits repeat count (1-2) or 3 when a flag byte follows
		while (true) {
			// Adding 256 and masking reads the signed byte as 0 to 255.
			tileByte = (255 + mapData[tilePos + readPos] + 1) & 255;
			mapTiles[row * mapWidth + col] = tileByte % 64;
			tileType = tileByte >>> 6;

			if (tileType == 1 || tileType == 2) {
				while (tileType > 0) {
					++col;

					if (col >= mapWidth) {
						col = 0;
						++row;
					}

					mapTiles[row * mapWidth + col] = tileByte % 64;
					--tileType;
				}
			}

			if (tileType == 3) {
				++readPos;
				mapFlags[row * mapWidth + col] = 255 + mapData[tilePos + readPos] + 1 & 255;
				int flag = mapFlags[row * mapWidth + col];

				// These per-stage flag values become type-4 objects carrying flag + 16 as their
				// frame. Clearing the flag keeps the tile from drawing it and from matching the
				// switch below.
				if (stage == 0 && (51 <= flag && flag <= 53) || ((stage == 2 || stage == 5) && flag == 53) || ((stage == 1 || stage == 4) && (51 <= flag && flag <= 54)) || (stage == 3 && (flag == 49 || flag == 53))) {
					int spawned = spawnObject(4, col * 2400, row * 2400, 1, 0);

					if (spawned > 0) {
						entityAnimFrame[spawned] = flag + 16;
						mapFlags[row * mapWidth + col] = -1;
					}
				}

				switch (mapFlags[row * mapWidth + col]) {
					case 22:
						spawnObject(55, col * 2400, row * 2400, 0, 0);
						mapFlags[row * mapWidth + col] = -1;
						break;

					case 23: {
						int spawned = spawnObject(55, col * 2400, row * 2400, 0, 0);

						if (spawned > 0) {
							entityTimer[spawned] = 12;
						}

						mapFlags[row * mapWidth + col] = -1;
						break;
					}

					case 25:
						spawnObject(62, col * 2400, row * 2400, 0, 0);
						break;

					case 30:
					case 31:
					case 32:
					case 33:
						spawnObject(59, col * 2400, row * 2400, 0 + (mapFlags[row * mapWidth + col] - 30), 0);
						break;

					case 9:
						spawnObject(14, col * 2400, row * 2400, 0, 0);
						break;
				}
			}

			++col;

			if (col >= mapWidth) {
				col = 0;
				++row;

				if (row >= mapHeight) {
					break;
				}
			}

			++readPos;
		}

		j = 0;

		if (stage != 5) {
			// Event records are 4 bytes (cell, type, x, y) and the table ends at -2. Flag 550 + 50
			// * stageIndex + record number must be 1 for a record to apply, so one sector has room
			// for 50 records.
			while (mapEvents[eventTableStart + j + 0] != -2) {
				if (mapEvents[eventTableStart + j + 0] == cellIndex && flags[550 + 50 * stageIndex + j / 4] == 1) {
					byte eventX = mapEvents[eventTableStart + j + 2];
					byte eventY = mapEvents[eventTableStart + j + 3];

					switch (mapEvents[eventTableStart + j + 1]) {
						case 8:
						case 37:
							mapFlags[eventY * mapWidth + eventX] = -1;
							break;

						case 10:
						case 12:
						case 14:
						case 16:
						case 18:
						case 20:
							++mapFlags[eventY * mapWidth + eventX];
							break;

						case 21:
							--mapFlags[eventY * mapWidth + eventX];
							break;
					}
				}

				j += 4;
			}
		}

		j = 0;

		// In this one cell of stageIndex 14, while bit 16 of the cell flag is clear, tiles raised
		// to 13, 15 or 17 by a type 12, 14 or 16 event are put back and that event's flag is
		// cleared.
		if (stageIndex == 14 && cellIndex == stageTable[stageIndex * 5 + 1] + 4 && (flags[50 + 100 * stage + cellIndex] & 16) == 0) {
			j = 1;
		}

		if (j == 1) {
			for (int tile = 0; tile < mapWidth * mapHeight; ++tile) {
				if (mapFlags[tile] == 13 || mapFlags[tile] == 15 || mapFlags[tile] == 17) {
					for (int ev = 0; mapEvents[eventTableStart + ev + 0] != -2; ev += 4) {
						if (mapEvents[eventTableStart + ev + 0] == cellIndex && mapEvents[eventTableStart + ev + 1] == mapFlags[tile] - 1 && mapEvents[eventTableStart + ev + 2] == tile % mapWidth && mapEvents[eventTableStart + ev + 3] == tile / mapWidth) {
							flags[550 + 50 * stageIndex + ev / 4] = 0;
							--mapFlags[tile];
							break;
						}
					}
				}
			}
		}

		if (flags[1] >= 30) {
			// stageTable has 5 entries per stageIndex, so 31 is entry 1 of stageIndex 6. Overlay
			// 25 at column 28, row 5 matches the type-62 object at 28 * 2400 = 67200, 5 * 2400 =
			// 12000.
			if (stageIndex == 6 && cellIndex == stageTable[31] + 0) {
				mapFlags[28 + 5 * mapWidth] = 25;
				spawnObject(62, 67200, 12000, 0, 0);
			}

			if (stageIndex == 8 && cellIndex == stageTable[41] + 1) {
				mapFlags[4 + 1 * mapWidth] = 25;
				spawnObject(62, 9600, 2400, 0, 0);
			}
		}

		if (flags[1] >= 40) {
			if (stageIndex == 11 && cellIndex == stageTable[56] + 0) {
				mapFlags[6 + 13 * mapWidth] = 25;
				spawnObject(62, 14400, 31200, 0, 0);
			}

			if (stageIndex == 13 && cellIndex == stageTable[66] + 0) {
				mapFlags[7 + 12 * mapWidth] = 25;
				spawnObject(62, 16800, 28800, 0, 0);
			}
		}

		// A map only 10 tiles wide scrolls vertically; wider maps scroll horizontally.
		if (mapWidth > 10) {
			scrollAxis = 0;
		} else {
			scrollAxis = 1;
		}

		for (int i = 0; i < 11; ++i) {
			visibleRows[i] = -1;
		}

		for (int i = 0; i < 11; ++i) {
			// 11 slots cover the 10 on-screen tiles plus one partly in view. scrollOffset 5000 gives
			// 5000 / 100 / 24 = 2, so the slots show 2 to 12, minus scrollAxis.
			visibleRows[i] = scrollOffset / 100 / 24 + i - scrollAxis;
		}

		if (scrollAxis == 0) {
			if (visibleRows[10] == mapWidth) {
				visibleRows[10] = -1;
			}
		}

		int limit = mapWidth;

		if (scrollAxis == 1) {
			limit = mapHeight;
		}

		for (int slot = 0; slot <= 10; ++slot) {
			// Slots outside the map stay blank.
			if (0 <= visibleRows[slot] && visibleRows[slot] < limit) {
				if (scrollAxis == 0) {
					for (int tileY = 0; tileY < 9; ++tileY) {
						tileType = mapTiles[tileY * mapWidth + visibleRows[slot]];
						// The tile sheet has 10 tiles per row, so tile 23 comes from x 72, y 48.
						drawImageRegion(bufferGraphics, images[2], tileType % 10 * 24, (tileType / 10 * 24), 24, 24, Sprite.TRANS_NONE, slot * 24, tileY * 24, Graphics.LEFT | Graphics.TOP);
						int overlay;

						if ((overlay = mapFlags[tileY * mapWidth + visibleRows[slot]]) >= 0 && overlay != 45 && overlay != 46) {
							// Overlays 48 and up shift by 16 so they land in images[2] from 64 on;
							// lower values use images[3]. Overlay 50 becomes 66 and is drawn from
							// x 144, y 144 of images[2]. Values 45 and 46 are never drawn.
							if (overlay >= 48) {
								overlay += 16;
							}

							drawImageRegion(bufferGraphics, images[3 - overlay / 64], overlay % 10 * 24, overlay / 10 * 24, 24, 24, Sprite.TRANS_NONE, slot * 24, tileY * 24, Graphics.LEFT | Graphics.TOP);
						}
					}
				} else {
					for (int tileX = 0; tileX < 10; ++tileX) {
						tileType = mapTiles[visibleRows[slot] * mapWidth + tileX];
						drawImageRegion(bufferGraphics, images[2], tileType % 10 * 24, (tileType / 10 * 24), 24, 24, Sprite.TRANS_NONE, tileX * 24, slot * 24, Graphics.LEFT | Graphics.TOP);
						int overlay;

						if ((overlay = mapFlags[visibleRows[slot] * mapWidth + tileX]) >= 0 && overlay != 45 && overlay != 46) {
							if (overlay >= 48) {
								overlay += 16;
							}

							drawImageRegion(bufferGraphics, images[3 - overlay / 64], overlay % 10 * 24, overlay / 10 * 24, 24, 24, Sprite.TRANS_NONE, tileX * 24, slot * 24, Graphics.LEFT | Graphics.TOP);
						}
					}
				}
			}
		}

		carriedDrop = -1;
		clearRewardPending = 0;
		j = 0;

		// Spawn records are 8 bytes: cell, type, fifth spawn argument, x and y in units of 6
		// pixels, fourth spawn argument, target value and extra value; -2 ends the table. An x
		// byte of 40 gives 240 pixels, which is 24000 in position units.
		while (mapEvents[spawnTableStart + j + 0] != -2) {
			if (mapEvents[spawnTableStart + j] == cellIndex) {
				int spawnX = (mapEvents[spawnTableStart + j + 3] + 256) % 256 * 6;
				int spawnY = (mapEvents[spawnTableStart + j + 4] + 256) % 256 * 6;
				int spawnedSlot = spawnObject(mapEvents[spawnTableStart + j + 1], spawnX * 100, spawnY * 100, mapEvents[spawnTableStart + j + 5], mapEvents[spawnTableStart + j + 2]);

				if ((flags[50 + 100 * stage + cellIndex] & 64) == 64 || (flags[50 + 100 * stage + cellIndex] & 32) == 32) {
					if (100 <= unitType[spawnedSlot] && unitType[spawnedSlot] <= 111 && unitType[spawnedSlot] != 108) {
						unitType[spawnedSlot] = -1;
					}

					if ((flags[50 + 100 * stage + cellIndex] & 32) == 32) {
						if (mapEvents[spawnTableStart + j + 1] == 12) {
							unitType[spawnedSlot] = -1;
						}
					}
				}

				if (carriedDrop == -1 && spawnedSlot >= 0 && mapEvents[spawnTableStart + j + 6] >= 0) {
					// Only the first record with a non-negative target sets carriedDrop, packing
					// slot and value together: slot 5 with value 3 gives 503.
					carriedDrop = spawnedSlot * 100 + mapEvents[spawnTableStart + j + 6];

					if (mapEvents[spawnTableStart + j + 6] == 10 && (flags[50 + 100 * stage + cellIndex] & 2) == 2) {
						carriedDrop = -1;
					}
				}

				if ((flags[50 + 100 * stage + cellIndex] & 2) == 2) {
					if (mapEvents[spawnTableStart + j + 1] == 10) {
						unitType[spawnedSlot] = -1;
					}

					if (mapEvents[spawnTableStart + j + 6] == 10) {
						carriedDrop = -1;
					}
				} else if (mapEvents[spawnTableStart + j + 1] == 13) {
					clearRewardPending = 1;
				}

				if ((flags[50 + 100 * stage + cellIndex] & 16) == 16 && mapEvents[spawnTableStart + j + 1] == 8) {
					unitType[spawnedSlot] = -1;
				}

				if (unitType[spawnedSlot] == 64) {
					entityAux[spawnedSlot] = mapEvents[spawnTableStart + j + 7] * 1000;
				}

				if (unitType[spawnedSlot] == 66) {
					entityCounter[spawnedSlot] = mapEvents[spawnTableStart + j + 7];

					if (entityCounter[spawnedSlot] == 0) {
						setObjVelocity(spawnedSlot, 0);
					}
				}

				if (unitType[spawnedSlot] == 55) {
					entityTimer[spawnedSlot] = mapEvents[spawnTableStart + j + 7];
				}

				// replaced by a ring of type-36 parts placed around its centre
				if (unitType[spawnedSlot] == 36) {
					unitType[spawnedSlot] = -1;
					byte pattern = mapEvents[spawnTableStart + j + 7];
					// The centre is half a tile (1200) in from the spawn corner.
					int centerX = spriteX[spawnedSlot] + 1200;
					int centerY = spriteY[spawnedSlot] + 1200;
					int angle = 90;

					if (dirs[spawnedSlot] == 1) {
						angle = 270;
					}

					if (dirs[spawnedSlot] == 2) {
						angle = 180;
					}

					if (dirs[spawnedSlot] == 3) {
						angle = 0;
					}

					int n = 0;

					// The part count is 3 * (1 + pattern / 32). The low four bits give a magnitude
					// of 4 to 64 in entitySubtype, and bit 16 negates it. Each part keeps the
					// centre in entityTimer and entityCounter and packs angle * 1000 + radius in
					// entityAux, with the radius growing 13 pixels per part.
					while (n < 3 * (1 + pattern / 32)) {
						int part = spawnObject(36, centerX, centerY, 0, 0);

						if (part > 0) {
							entityTimer[part] = centerX;
							entityCounter[part] = centerY;
							entityAux[part] = angle * 1000 + 13 * n;
							entitySubtype[part] = 4 * (1 + pattern % 16);

							if ((pattern & 16) == 16) {
								entitySubtype[part] *= -1;
							}

							// angleTable entries are divided by 127, so an entry of 127 gives the
							// full radius; the part at n = 2 (26 pixels) is offset by up to 2600.
							spriteX[part] = entityTimer[part] + entityAux[part] % 1000 * 100 * angleTable[(90 + entityAux[part] / 1000) % 360] / 127;
							spriteY[part] = entityCounter[part] - entityAux[part] % 1000 * 100 * angleTable[entityAux[part] / 1000] / 127;
						}

						++n;
					}
				}

				if (unitType[spawnedSlot] == 38) {
					entityTimer[spawnedSlot] = mapEvents[spawnTableStart + j + 7];
				}

				if (unitType[spawnedSlot] == 108) {
					int marker = spawnObject(4, spawnX * 100, spawnY * 100, 1, 0);

					if (marker > 0) {
						entityAnimFrame[marker] = 100 + spawnedSlot;
					}
				}
			}

			j += 8;
		}

		if (stage == 5 && flags[1] < 47) {
			if (cellIndex == 0) {
				spawnObject(87, 2400, 12000, 1, 0);
				spawnObject(87, 33600, 7200, 0, 0);
				spawnObject(87, 62400, 9600, 1, 0);
			}

			if (cellIndex == 1) {
				spawnObject(80, 12000, 4800, 1, 0);
				mapFlags[5 + 3 * mapWidth] = 45;
			}

			if (cellIndex == 3 && gameState != 150) {
				spawnObject(82, 28800, 7200, 1, 0);

				if (flags[1] >= 20) {
					spawnObject(84, 26400, 9600, 1, 0);
				}

				if (flags[1] >= 30) {
					spawnObject(89, 21600, 9600, 1, 0);
				}

				if (flags[1] >= 40) {
					spawnObject(85, 21600, 4800, 1, 0);
				}

				if (flags[1] <= 3) {
					spawnObject(81, 2400, 7200, 1, 0);
				}

				if (flags[1] >= 10) {
					spawnObject(81, 12000, 9600, 1, 0);
				}

				if (flags[1] >= 20) {
					spawnObject(83, 7200, 4800, 1, 0);
				}
			}
		}

		// link each type-64 object to its matching neighbours above, below, left and right
		for (int slot = 1; slot < 96; ++slot) {
			if (unitType[slot] == 64) {
				int up = 0;
				int down = 0;
				int left = 0;
				int right = 0;

				for (int other = 1; other < 96; ++other) {
					if (other != slot && unitType[other] == 64 && dirs[other] == dirs[slot] && entityAux[other] == entityAux[slot]) {
						if (spriteX[other] == spriteX[slot] || spriteY[other] == spriteY[slot]) {
							if (spriteX[other] == spriteX[slot]) {
								if (spriteY[other] + 2400 == spriteY[slot]) {
									up = other;
								}

								if (spriteY[other] - 2400 == spriteY[slot]) {
									down = other;
								}
							} else {
								if (spriteX[other] + 2400 == spriteX[slot]) {
									left = other;
								}

								if (spriteX[other] - 2400 == spriteX[slot]) {
									right = other;
								}
							}
						}
					}
				}

				// Neighbour slots are packed two digits each, with 0 meaning none, since slot 0 is
				// never scanned: up 3 and right 7 give 7000003.
				entityCounter[slot] = up + 100 * down + 10000 * left + 1000000 * right;
			}
		}
	}

	/**
	 * Loads one sector's map and event data and locates its tables. stageIndex 0 also resets
	 * cellIndex; otherwise the current cell is kept.
	 */
	public void enterWorld(int stageNum, int sectorIndex) {
		System.gc();

		stage = stageNum;

		loadStageImages();

		cellTableStart = 0;

		// levelData holds one block per stage of 10-byte cell records, each block ending in a
		// single -1 byte; stage 2 skips two such blocks.
		for (int i = 0; i < stage; ++i) {
			while (levelData[0 + cellTableStart] != -1) {
				cellTableStart += 10;
			}

			++cellTableStart; // Skip the terminator
		}

		stageIndex = sectorIndex;

		if (stageIndex == 0) {
			cellIndex = 0;
		}

		try {
			InputStream is = GameStorage.openResource("map_sect_" + stageIndex + ".bin");
			for (int n = 0, r; n < mapData.length && (r = is.read(mapData, n, mapData.length - n)) > 0; n += r);
			is.close();

			is = GameStorage.openResource("sect_data_" + stageIndex + ".bin");
			for (int n = 0, r; n < mapEvents.length && (r = is.read(mapEvents, n, mapEvents.length - n)) > 0; n += r);
			is.close();
		} catch (Exception e) {
		}

		// the sector data holds tables separated by -2 markers
		int pos;

		// The offset table ends at the first -2. Spawn records follow it, and event records follow
		// the second -2.
		for (pos = 0; mapEvents[pos] != -2; ++pos) {
			;
		}

		spawnTableStart = pos + 1;
		++pos;

		while (mapEvents[pos] != -2) {
			++pos;
		}

		eventTableStart = pos + 1;

		bonusTimer = 0;
		bossSlot = 0;
		expBarBlink = 0;

		System.gc();
	}

	/**
	 * Scans configData for a 252, 8, id header, reading bytes unsigned, and stops at 253. On a
	 * match the block starts after the header and configEnd is reset to that same point. With no
	 * match both bounds keep their old values.
	 */
	public void locateConfigBlock(int targetConfigType) {
		configId = targetConfigType;

		for (int i = 0; (255 + configData[i + 0] + 1 & 255) != 253; ++i) {
			if ((255 + configData[i + 0] + 1 & 255) == 252 && (255 + configData[i + 1] + 1 & 255) == 8) {
				if ((255 + configData[i + 2] + 1 & 255) == targetConfigType) {
					configStart = i + 3;
					configEnd = configStart;
					break;
				}
			}
		}
	}

    public void toggleTile(int tileCode, int targetX, int targetY) {
        int flagIndex = 0;
        // Tile codes come in pairs 0/1, 2/3 and so on, so a record matches either way through,
        // e.g. 3 gives 2 and 4 gives 5.
        int pairedCode = tileCode % 2 == 1 ? tileCode - 1 : tileCode + 1;
        
        // stageIndex 14: no toggling when flag bit 0x10 is set or a unit of type 8 exists
        if (this.stageIndex == 14 && this.cellIndex == this.stageTable[this.stageIndex * 5 + 1] + 4) {
            int hasType8Unit = 0;
            // Slot 0 is not scanned.
            for (int i = 1; i < 96; i++) {
                if (this.unitType[i] == 8) {
                    hasType8Unit = 1;
                }
            }
            // Bit 0x10 of this cell's flag byte, or any type-8 unit, blocks the toggle.
            if ((this.flags[50 + 100 * this.stage + this.cellIndex] & 0x10) == 16 || hasType8Unit == 1) {
                return;
            }
        }
        
        // Search for matching command in map data
        for (int offset = 0; this.mapEvents[this.eventTableStart + offset + 0] != -2; offset += 4) {
            if (this.mapEvents[this.eventTableStart + offset + 0] == this.cellIndex
                    && (this.mapEvents[this.eventTableStart + offset + 1] == tileCode
                    || this.mapEvents[this.eventTableStart + offset + 1] == pairedCode)
                    && this.mapEvents[this.eventTableStart + offset + 2] == targetX
                    && this.mapEvents[this.eventTableStart + offset + 3] == targetY) {
                // Found the matching command, toggle the flag at corresponding index
                flagIndex = 550 + 50 * this.stageIndex + offset / 4;
                this.flags[flagIndex] = (byte) ((this.flags[flagIndex]) ^ 1);
                // Replaces the low bit of the attribute with the new flag bit, e.g. 20 with flag 1
                // becomes 21, and 21 with flag 0 becomes 20. The stage checks below compare
                // attributes after this write.
                this.mapFlags[targetY * this.mapWidth + targetX] = (this.mapFlags[targetY * this.mapWidth + targetX]) / 2 * 2
                        + this.flags[flagIndex];
                this.drawTile(targetX, targetY);
                this.queueSound(16);
                break;
            }
        }
        
        // Real flag indices start at 550, so 0 means no record matched.
        if (flagIndex == 0) {
            return;
        }
        
        // Handle stage-specific logic when flag is activated
        if (this.flags[flagIndex] == 1) {
            // This switches on stage, not stageIndex. stageTable[n * 5 + 1] plus an offset names
            // a cell, as in the stage-14 check above, e.g. [136] belongs to stageIndex 27.
            switch (this.stage) {
                case 0:
                    if (this.cellIndex == 9) {
                        this.locateConfigBlock(70);
                        this.pendingState = 150;
                    }
                    if (this.cellIndex == 11 && this.mapFlags[3 + 1 * this.mapWidth] == 20) {
                        this.pendingState = 72;
                    }
                    break;
                case 1:
                    if (this.cellIndex == this.stageTable[11] + 4 && this.mapFlags[4 + 6 * this.mapWidth] == 20) {
                        this.pendingState = 72;
                    }
                    if (this.cellIndex == this.stageTable[21] + 1 && this.mapFlags[4 + 3 * this.mapWidth] == 20) {
                        this.pendingState = 72;
                    }
                    if (this.cellIndex == this.stageTable[21] + 10) {
                        this.locateConfigBlock(80);
                        this.pendingState = 150;
                    }
                    break;
                case 2:
                    if (this.cellIndex == this.stageTable[31] + 1
                            && this.mapFlags[22 + 0 * this.mapWidth] == 20
                            && this.mapFlags[28 + 1 * this.mapWidth] == 19
                            && this.mapFlags[28 + 6 * this.mapWidth] == 19) {
                        this.pendingState = 72;
                    }
                    if (this.cellIndex == this.stageTable[31] + 15) {
                        this.pendingState = 72;
                    }
                    if (this.cellIndex == this.stageTable[36] + 8 && this.mapFlags[8 + 5 * this.mapWidth] == 20) {
                        this.pendingState = 72;
                    }
                    if (this.cellIndex == this.stageTable[41] + 6 && this.mapFlags[3 + 14 * this.mapWidth] == 20) {
                        this.pendingState = 72;
                    }
                    if (this.cellIndex == this.stageTable[46] + 6
                            && this.mapFlags[1 + 5 * this.mapWidth] == 11
                            && this.mapFlags[8 + 5 * this.mapWidth] == 11) {
                        this.pendingState = 72;
                    }
                    break;
                case 3:
                    if (this.cellIndex == this.stageTable[56] + 8
                            || this.cellIndex == this.stageTable[56] + 14
                            || this.cellIndex == this.stageTable[61] + 14) {
                        this.pendingState = 72;
                    }
                    break;
                case 4:
                    // Because && binds tighter than ||, cell stageTable[131] + 13 sets state 72
                    // with no tile check; only the other two cells also need their tile to equal
                    // 20.
                    if (this.cellIndex == this.stageTable[131] + 13
                            || this.cellIndex == this.stageTable[136] + 6
                            && this.mapFlags[1 + 2 * this.mapWidth] == 20
                            || this.cellIndex == this.stageTable[136] + 18
                            && this.mapFlags[6 + 19 * this.mapWidth] == 20) {
                        this.pendingState = 72;
                    }
                    if (this.cellIndex == this.stageTable[131] + 12) {
                        this.locateConfigBlock(140);
                        this.pendingState = 150;
                    }
                    if (this.cellIndex == this.stageTable[131] + 5
                            && this.mapFlags[8 + 4 * this.mapWidth] == 11
                            && this.mapFlags[12 + 3 * this.mapWidth] == 11
                            && this.mapFlags[16 + 5 * this.mapWidth] == 11) {
                        this.locateConfigBlock(141);
                        this.pendingState = 150;
                    }
                    if (this.stageIndex == 27 && this.cellIndex == this.stageTable[136] + 16) {
                        this.locateConfigBlock(145);
                        this.pendingState = 150;
                    }
                    if (this.stageIndex == 27 && this.cellIndex == this.stageTable[136] + 19
                            && this.mapFlags[2 + 1 * this.mapWidth] == 19
                            && this.mapFlags[7 + 1 * this.mapWidth] == 19
                            && this.mapFlags[2 + 5 * this.mapWidth] == 20) {
                        this.pendingState = 72;
                    }
                    break;
            }
        }
    }

    public void update() {
        this.entryCount = 0;
        this.frameCounter2++;
        // On resume, some states reset before play continues. The thread then sleeps 200 ms and
        // busy is set.
        if (this.isPaused()) {
            switch (this.gameState) {
                case 0:
                    this.enqueue(31, this.loadProgress);
                    this.releaseResources();
                    this.entryCount = 0;
                    break;
                case 51:
                case 100:
                case 125:
                    this.animFrame = 0;
                    break;
            }
            this.setPaused(false);
            this.busyFlag = 1;
            try {
                Thread.sleep(200L);
            } catch (Exception ignored) {
            }
        }
        this.queuedSounds[0] = 0;
        this.queuedSounds[1] = 0;
        if (this.soundCooldown > 0) {
            this.soundCooldown--;
        }
        if (this.menuCursor > 0) {
            this.menuCursor--;
            if (this.menuCursor == 0) {
            }
        }
        this.keyState = this.getKeyState();
        this.keyAction = this.pollKey();
        // Keys 2, 4, 6 and 8 become actions 12 to 15, and odd keys 1 to 9 all become 16.
        if (this.keyAction == 2) {
            this.keyAction = 12;
        }
        if (this.keyAction == 4) {
            this.keyAction = 13;
        }
        if (this.keyAction == 6) {
            this.keyAction = 14;
        }
        if (this.keyAction == 8) {
            this.keyAction = 15;
        }
        if (this.keyAction == 1 || this.keyAction == 3 || this.keyAction == 5 || this.keyAction == 7 || this.keyAction == 9) {
            this.keyAction = 16;
        }
        // Held direction keys repeat after a short delay
        if ((this.keyState & 0x1004) != 0) {
            this.keyHoldCount[0]++;
            if (this.keyHoldCount[0] >= 7) {
                this.keyHoldCount[0] = 5;
                this.keyAction = 12;
            }
        } else {
            this.keyHoldCount[0] = 0;
        }
        if ((this.keyState & 0x8100) != 0) {
            this.keyHoldCount[1]++;
            if (this.keyHoldCount[1] >= 7) {
                this.keyHoldCount[1] = 5;
                this.keyAction = 15;
            }
        } else {
            this.keyHoldCount[1] = 0;
        }
        if ((this.keyState & 0x2010) != 0) {
            this.keyHoldCount[2]++;
            if (this.keyHoldCount[2] >= 7) {
                this.keyHoldCount[2] = 5;
                this.keyAction = 13;
            }
        } else {
            this.keyHoldCount[2] = 0;
        }
        if ((this.keyState & 0x4040) != 0) {
            this.keyHoldCount[3]++;
            if (this.keyHoldCount[3] >= 7) {
                this.keyHoldCount[3] = 5;
                this.keyAction = 14;
            }
        } else {
            this.keyHoldCount[3] = 0;
        }
        if (this.gameState == 40) {
            this.updateGame();
        } else if (this.gameState == 150) {
            this.updateScript();
        } else {
            this.updateOtherStates();
        }
        this.releaseResources();
    }

    public void pulse(int intensityLevel) {
        // Vibrates for 300 ms only while config[3] is 1.
        if (this.config[3] == 1) {
            SoundPlayer.setVibrationEnabled(true);
            SoundPlayer.vibrate(300);
        }
    }

    public void drawMap() {
        int startSlot;
        if (BillingUtil.isLocked()) {
            return;
        }
        // While shakeStrength is positive the view is cleared to black first.
        if (this.shakeStrength > 0) {
            this.screenGraphics.setColor(0);
            this.screenGraphics.fillRect(0, 0, 240, 216);
        }
        // Find the buffer slot holding the first visible row or column
        for (startSlot = 0; startSlot <= 10 && this.visibleRows[startSlot] != this.scrollOffset / 100 / 24; startSlot++) {
        }
        int totalRows = 11 - startSlot;
        this.screenGraphics.setClip(0, 0, 240, 216);
        // The buffer wraps around, so it is drawn in two pieces
        if (this.scrollAxis == 0) {
            this.drawImageRegion(
                    this.screenGraphics,
                    this.mapImage,
                    startSlot * 24 + this.scrollOffset / 100 % 24,
                    0,
                    totalRows * 24 - this.scrollOffset / 100 % 24,
                    216,
                    Sprite.TRANS_NONE,
                    this.shakeX,
                    this.shakeY,
                    Graphics.LEFT | Graphics.TOP
            );
            this.drawImageRegion(
                    this.screenGraphics,
                    this.mapImage,
                    0,
                    0,
                    240 - (totalRows * 24 - this.scrollOffset / 100 % 24),
                    216,
                    Sprite.TRANS_NONE,
                    totalRows * 24 - this.scrollOffset / 100 % 24 + this.shakeX,
                    this.shakeY,
                    Graphics.LEFT | Graphics.TOP
            );
        } else {
            // Vertically the first piece is capped at the 216-pixel view height. The remainder
            // comes from the top of the buffer.
            int h = totalRows * 24 - this.scrollOffset / 100 % 24 > 216 ? 216 : totalRows * 24 - this.scrollOffset / 100 % 24;
            this.drawImageRegion(
                    this.screenGraphics,
                    this.mapImage,
                    0,
                    startSlot * 24 + this.scrollOffset / 100 % 24,
                    240,
                    h,
                    Sprite.TRANS_NONE,
                    this.shakeX,
                    this.shakeY,
                    Graphics.LEFT | Graphics.TOP
            );
            this.drawImageRegion(
                    this.screenGraphics,
                    this.mapImage,
                    0,
                    0,
                    240,
                    216 - h,
                    Sprite.TRANS_NONE,
                    this.shakeX,
                    h + this.shakeY,
                    Graphics.LEFT | Graphics.TOP
            );
        }
        // Clip is widened again to 240x240 so later drawing below row 216 is not cut off.
        this.screenGraphics.setClip(0, 0, 240, 240);
    }

    public void drawVisibleRows() {
        int max;
        int min = this.scrollOffset / 100 / 24;
        // Both branches give first + 10, i.e. 11 rows or columns, then clamp at the map edge.
        max = this.scrollAxis == 0
                ? this.scrollOffset / 100 / 24 + 10
                : this.scrollOffset / 100 / 24 + 10;
        if (this.scrollAxis == 0 && max >= this.mapWidth) {
            max = this.mapWidth - 1;
        }
        if (this.scrollAxis == 1 && max >= this.mapHeight) {
            max = this.mapHeight - 1;
        }
        // Find the first visible row or column not yet in the buffer
        int target;
        // Loop ends with target past max when every visible row or column is already buffered.
        // Then nothing is drawn.
        for (target = min; target <= max; target++) {
            int slot;
            for (slot = 0; slot <= 10 && this.visibleRows[slot] != target; slot++) {
            }
            if (slot == 11) {
                break;
            }
        }
        // At most one row or column is drawn per call, so a fast scroll fills in over several
        // frames.
        if (target <= max) {
            int tile;
            int replaceIdx = 0;
            // Reuse the first slot that has scrolled out of view
            for (replaceIdx = 0; replaceIdx <= 10; replaceIdx++) {
                if (this.visibleRows[replaceIdx] < min || this.visibleRows[replaceIdx] > max) {
                    break;
                }
            }
            this.visibleRows[replaceIdx] = target;
            if (this.scrollAxis == 0) {
                // A column is 9 tiles (216 pixels) tall, while a row below is 10 tiles (240
                // pixels) wide.
                for (tile = 0; tile < 9; tile++) {
                    this.drawImageRegion(
                            this.bufferGraphics,
                            this.images[2],
                            this.mapTiles[this.mapWidth * tile + target] % 10 * 24,
                            this.mapTiles[this.mapWidth * tile + target] / 10 * 24,
                            24,
                            24,
                            Sprite.TRANS_NONE,
                            24 * replaceIdx,
                            tile * 24,
                            Graphics.LEFT | Graphics.TOP
                    );
                    int attr;
                    // Negative attributes and 45 and 46 get no overlay. Otherwise the overlay is
                    // drawn over the base tile.
                    if ((attr = this.mapFlags[this.mapWidth * tile + target]) >= 0 && attr != 45 && attr != 46) {
                        // Attributes from 48 are shifted by 16, so 0 to 47 use images[3] and 48 to
                        // 111 use images[2]. For example, 50 becomes 66, read at (144, 144).
                        if (attr >= 48) {
                            attr += 16;
                        }
                        this.drawImageRegion(
                                this.bufferGraphics,
                                this.images[3 - attr / 64],
                                attr % 10 * 24,
                                attr / 10 * 24,
                                24,
                                24,
                                Sprite.TRANS_NONE,
                                replaceIdx * 24,
                                tile * 24,
                                Graphics.LEFT | Graphics.TOP
                        );
                    }
                }
            } else {
                for (tile = 0; tile < 10; tile++) {
                    this.drawImageRegion(
                            this.bufferGraphics,
                            this.images[2],
                            this.mapTiles[this.mapWidth * target + tile] % 10 * 24,
                            this.mapTiles[this.mapWidth * target + tile] / 10 * 24,
                            24,
                            24,
                            Sprite.TRANS_NONE,
                            24 * tile,
                            replaceIdx * 24,
                            Graphics.LEFT | Graphics.TOP
                    );
                    int attr;
                    if ((attr = this.mapFlags[this.mapWidth * target + tile]) >= 0 && attr != 45 && attr != 46) {
                        if (attr >= 48) {
                            attr += 16;
                        }
                        this.drawImageRegion(
                                this.bufferGraphics,
                                this.images[3 - attr / 64],
                                attr % 10 * 24,
                                attr / 10 * 24,
                                24,
                                24,
                                Sprite.TRANS_NONE,
                                tile * 24,
                                replaceIdx * 24,
                                Graphics.LEFT | Graphics.TOP
                        );
                    }
                }
            }
        }
    }

    /**
     * Clips to the 240x216 view, moving the source corner when the target starts off the left or
     * top. For example, destX -10 with width 24 gives width 14 and srcX + 10. Returns 1 if
     * anything was drawn, else 0.
     */
    public int drawClipped(int imgIdx, int destX, int destY, int srcX, int srcY, int width, int height) {
        int drawn = 0;
        if (destX < 0) {
            width += destX;
            srcX -= destX;
            destX = 0;
        }
        if (destX + width > 240) {
            width = 240 - destX;
        }
        if (destY < 0) {
            height += destY;
            srcY -= destY;
            destY = 0;
        }
        if (destY + height > 216) {
            height = 216 - destY;
        }
        if (width <= 0 || height <= 0) {
            drawn = 0;
        } else {
            this.drawImageRegion(
                    this.screenGraphics,
                    this.images[imgIdx],
                    srcX,
                    srcY,
                    width,
                    height,
                    Sprite.TRANS_NONE,
                    destX,
                    destY,
                    Graphics.LEFT | Graphics.TOP
            );
            drawn = 1;
        }
        return drawn;
    }

  // Draws the entities and the player in fixed layers, one pass per layer.
  public void renderSprites() {
    // Positions are stored in hundredths of a pixel. scrollOffset scrolls x when scrollAxis is 0 and y
    // otherwise. shakeX and shakeY are added to every entity and player position alike.
    int camX = 0, camY = 0, sx, sy;
    if (scrollAxis == 0) {
      camX = scrollOffset / 100;
    } else {
      camY = scrollOffset / 100;
    }
    screenGraphics.setClip(0, 0, 240, 216);

    // Each pass walks slots 1-95 and skips slots whose unitType is -1; slot 0 is drawn separately
    // below. Later passes paint over earlier ones, so moving a case to another pass changes its
    // layer. Several cases also advance timers or free slots here, so this must run only once per
    // tick.
    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + shakeX;
        sy = spriteY[idx] / 100 - camY + shakeY;
        switch (unitType[idx]) {
          case 41:
            drawImageRegion(
              screenGraphics, images[3], 48 + 24 * (entityTimer[idx] / 2), 0,
              24, 24, Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
            break;

          case 55:
            // The image index is 10 + t/12 - t/24: t=0 gives 10, t=12 and t=24 give 11, and t=36
            // gives 12.
            screenGraphics.drawImage(images[ 10 + (entityTimer[idx] / 12) -
            entityTimer[idx]  / 24], sx, sy, Graphics.TOP | Graphics.LEFT);
            break;

          case 64:
            screenGraphics.drawImage(images[4], sx, sy, Graphics.TOP | Graphics.LEFT);
            break;
        }
      }
    }

    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + shakeX;
        sy = spriteY[idx] / 100 - camY + shakeY;
        switch (unitType[idx]) {
          case 36:
            // Alternates images 17 and 16 on each frameCounter2 step.
            screenGraphics.drawImage(
              images[17 - (frameCounter2 % 2)], sx - 6, sy - 6, Graphics.TOP | Graphics.LEFT);
            break;

          case 38:
            screenGraphics.drawImage(
              images[17 - (frameCounter2 % 2)], sx + 6, sy + 5, Graphics.TOP | Graphics.LEFT);
            break;

          case 62:
            drawImageRegion(
              screenGraphics, images[3], 24 * (5 + (frameCounter2 % 2)), 48,
              24, 24, Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
            break;

          case 66:
            drawImageRegion(
              screenGraphics, images[3], 96, 48, 24, 24, Sprite.TRANS_NONE, sx, sy,
              Graphics.TOP | Graphics.LEFT);
            break;

          case 108:
            // Subtype 5 of type 108 is drawn in this earlier pass; other subtypes are drawn in the
            // main pass, above it.
            if (entitySubtype[idx] == 5) {
              drawImageRegion(
                screenGraphics, images[100 + entityVariant[idx]],
                24 * (entityAnimFrame[idx] / 2) + dirs[idx] * 48, 0, 24, 32,
                Sprite.TRANS_NONE, sx, sy - 8, Graphics.TOP | Graphics.LEFT);
            }
            break;
        }
      }
    }

    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + shakeX;
        sy = spriteY[idx] / 100 - camY + shakeY;
        switch (unitType[idx]) {
          case 14:
          case 7:
          case 8:
            int spread;
            // Type 14 draws no base icon. Types 7 and 8 take the 16x16 icon at x 136 or 152.
            if (unitType[idx] == 14)
              spread = 18;
            else {
              spread = 16;
              drawImageRegion(
                screenGraphics, images[3], 136 + 16 * (unitType[idx] - 7), 96,
                16, 16, Sprite.TRANS_NONE, sx + 4, sy + 4, Graphics.TOP | Graphics.LEFT);
            }

            // pick a new random spark position
            if (entityTimer[idx] == 7) {
              entityCounter[idx] = nextRandom(spread);
              entityAux[idx] = nextRandom(spread);
            }
            // Timers 8, 9 and 10 show the three 9x9 spark frames at x 152, 161 and 170.
            if (entityTimer[idx] >= 8) {
              drawImageRegion(
                screenGraphics, images[3], 152 + 9 * (entityTimer[idx] - 8), 184,
                9, 9, Sprite.TRANS_NONE, sx + entityCounter[idx],
                sy + entityAux[idx], Graphics.TOP | Graphics.LEFT);
            }

            // After 10 the timer restarts at nextRandom(7), which sets the delay before the next
            // spark. Counting up, it passes 7 again and picks a new position.
            if ((++entityTimer[idx]) > 10) {
              entityTimer[idx] = nextRandom(7);
            }
            break;

          case 9:
            drawImageRegion(
              screenGraphics, images[3], 216, 72, 24, 24, Sprite.TRANS_NONE, sx, sy,
              Graphics.TOP | Graphics.LEFT);
            break;

          case 10:
            screenGraphics.setColor(0x242F3C);
            // The shadow narrows as altitude rises while the sprite is lifted by altitude/100. At
            // altitude 1800, size is 3, the ellipse is 9x5 and the sprite sits 18 pixels up.
            int size = altitudes[idx] / 600;
            screenGraphics.fillArc(
              (sx + 7 + size / 2), (sy + 19 + size / 2), 12 - size,
              6 - size / 2, 0, 360);
            drawImageRegion(
              screenGraphics, images[3], 216, 120, 24, 24, Sprite.TRANS_NONE, sx,
              sy - altitudes[idx] / 100, Graphics.TOP | Graphics.LEFT);
            break;

          case 11:
            screenGraphics.setColor(0x242F3C);
            size = altitudes[idx] / 200;
            screenGraphics.fillArc(
              (sx - 1 + size / 2), (sy + 12 + size / 2), 18 - size,
              6 - size / 3, 0, 360);
            drawImageRegion(
              screenGraphics, images[3], 108, 168, 16, 16, Sprite.TRANS_NONE, sx,
              sy - altitudes[idx] / 100, Graphics.TOP | Graphics.LEFT);
            break;

          case 22:
            // Same state 6 rule as for types 100-111 in the main pass.
            if (entityState[idx] == 6) {
              if (entityTimer[idx] >= 3) {
                drawImageRegion(
                  screenGraphics, images[3], 168, 96, 24, 13, Sprite.TRANS_NONE, sx,
                  sy + 4, Graphics.TOP | Graphics.LEFT);
                break;
              }
              sy += new int[]{
                0, -2, 4}[entityTimer[idx]];
            }
            // Below 24 the timer indexes layoutData 603-626, inside its 640 bytes. Timers 24, 25
            // and 26 then play three frames, and larger values draw nothing.
            if (entityTimer[idx] < 24) {
              screenGraphics.setColor(0x242F3C);
              size = altitudes[idx] / 1200;
              screenGraphics.fillArc(
                (sx + 2 + size / 2), (sy + 18 + size / 2), 20 - size,
                10 - size / 2, 0, 360);
              drawImageRegion(
                screenGraphics, images[3], 24 * (5 +
                layoutData[603 + entityTimer[idx]]), 120, 24, 24, Sprite.TRANS_NONE,
                sx, sy - altitudes[idx] / 100, Graphics.TOP | Graphics.LEFT);
              break;
            }
            switch (entityTimer[idx]) {
              case 26:
                drawImageRegion(
                  screenGraphics, images[3], 216, 144, 24, 32, Sprite.TRANS_NONE,
                  sx + 0, sy - 8, Graphics.TOP | Graphics.LEFT);
                break;

              case 25:
                drawImageRegion(
                  screenGraphics, images[3], 193, 145, 22, 22, Sprite.TRANS_NONE,
                  sx + 1, sy + 1, Graphics.TOP | Graphics.LEFT);
                break;

              case 24:
                drawImageRegion(
                  screenGraphics, images[3], 195, 168, 18, 12, Sprite.TRANS_NONE, sx +
                3, sy + 6, Graphics.TOP | Graphics.LEFT);
                break;
            }
            break;

          case 30:
            if (entityCounter[idx] > 0) {
              // entityCounter 1, 2 and 3 pick the last, middle and first frame. Values above 3
              // give a negative case, draw nothing and still skip the sprite below.
              switch (3 - entityCounter[idx]) {
                case 2:
                  drawImageRegion(
                    screenGraphics, images[3], 216, 144, 24, 32, Sprite.TRANS_NONE,
                    sx + 0, sy - 8, Graphics.TOP | Graphics.LEFT);
                  break;

                case 1:
                  drawImageRegion(
                    screenGraphics, images[3], 193, 145, 22, 22, Sprite.TRANS_NONE,
                    sx + 1, sy + 1, Graphics.TOP | Graphics.LEFT);
                  break;

                case 0:
                  drawImageRegion(
                    screenGraphics, images[3], 195, 168, 18, 12, Sprite.TRANS_NONE, sx +
                  3, sy + 6, Graphics.TOP | Graphics.LEFT);
                  break;
              }
              break;
            }
            // Source x is 0 for timers 0-23 and 48 for 24-36, plus 24 on odd frameCounter2. Above
            // 36 nothing is drawn.
            if (entityTimer[idx] <= 36) {
              drawImageRegion(
                screenGraphics, images[19],
                48 * (entityTimer[idx] / 24) + 24 * (frameCounter2 % 2), 0, 24,
                24, Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
            }
            break;

          case 50:
            drawImageRegion(
              screenGraphics, images[3], 144, 0, 24, 24, Sprite.TRANS_NONE, sx, sy,
              Graphics.TOP | Graphics.LEFT);
            break;

          case 51:
            // From timer 3 on the sprite blinks, showing only on even timers.
            if (entityTimer[idx] <= 2 || entityTimer[idx] % 2 == 0) {
              drawImageRegion(
                screenGraphics, images[3], 168, 120, 24, 24, Sprite.TRANS_NONE, sx, sy,
                Graphics.TOP | Graphics.LEFT);
            }
            break;

          case 52:
            drawImageRegion(
              screenGraphics, images[3], 168, 0, 24, 24, Sprite.TRANS_NONE, sx, sy,
              Graphics.TOP | Graphics.LEFT);
            break;

          case 61:
            drawClipped(3, sx, sy, 216, 96, 24, 24);
            break;
        }
      }
    }

    // health bar of the current boss
    if (gameState != 150 && 1 <= bossSlot && bossSlot < 0x60 &&
    hitPoints[bossSlot] > 0) {
      // The bar is drawn between passes, so sprites from later passes can cover it. bossSlot
      // must name slot 1-95.
      drawImageRegion(
        screenGraphics, images[3], 0, 0xD9, 0xBB, 0xA, Sprite.TRANS_NONE, 0x19, 10,
        Graphics.TOP | Graphics.LEFT);
      // The dark rectangle covers the bar from its right end at x 208. With hitPoints 40 and a
      // getObjStat value of 100, barW is 150 - 60 = 90. getObjStat must not return 0 here.
      int barW = 150 - (hitPoints[bossSlot] * 0x96) / getObjStat(bossSlot, 0);
      screenGraphics.setColor(0x211001);
      screenGraphics.fillRect(208 - barW, 12, barW, 5);
    }

    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + shakeX;
        sy = spriteY[idx] / 100 - camY + shakeY;

        int imgBase = 100 + entityVariant[idx];
        // For types 100-111 in state 6, timers 0-2 nudge the sprite by 0, -2 and 4 pixels. From 3
        // on only the flattened 24x13 frame is drawn. The lookup has three entries, so the timer
        // must not be negative here.
        if (100 <= unitType[idx] && unitType[idx] <= 111 &&
        entityState[idx] == 6) {
          if (entityTimer[idx] >= 3) {
            drawImageRegion(
              screenGraphics, images[3], 168, 96, 24, 13, Sprite.TRANS_NONE, sx,
              sy + 4, Graphics.TOP | Graphics.LEFT);
            continue;
          }
          sy += new int[]{
            0, -2, 4}[entityTimer[idx]];

        }

        // cases that break fall back to the generic animated sprite below
        switch (unitType[idx]) {
          // With flags[1] below 26 there is no continue, so control falls into case 1. Type 89
          // then draws the generic sprite from images[89] and blinks like type 1.
          case 89:
            if (flags[1] >= 26) {
              drawImageRegion(
                screenGraphics, images[ 89], 216 +
                24 * (entityAnimFrame[idx] / 8), 0, 24, 24, Sprite.TRANS_NONE, sx, sy,
                Graphics.TOP | Graphics.LEFT);
              entityAnimFrame[idx] += 1 + nextRandom(4);
              if (entityAnimFrame[idx] >= 16) {
                entityAnimFrame[idx] = 0x0;
              }
              continue;
            }

          case 1:
            // When configId is 151, type 1 is skipped on even frameCounter2 values.
            if (configId == 151 && frameCounter2 % 2 == 0) {
              continue;
            }
            break;

          case 75:
            drawImageRegion(
              screenGraphics, images[ 0x5A], 192, 0, 24, 24, Sprite.TRANS_NONE, sx, sy,
              Graphics.TOP | Graphics.LEFT);
            continue;

          case 80:
          case 81:
          case 82:
          case 85:
          case 88:
          case 90:
            break;

          // Always reads images[101], whatever entityVariant holds.
          case 83:
            drawImageRegion(
              screenGraphics, images[101],
              24 * (entityAnimFrame[idx] / 2) + dirs[idx] * 48, 0,
              unitWidth[idx], unitHeight[idx], Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
            if (!(gameState == 150)) {
              entityAnimFrame[idx] = (entityAnimFrame[idx] + 1) % 4;
            }
            continue;

          // Falls through into the 103/109 draw with imgBase forced to 100, so type 84 ignores
          // entityVariant. Unlike those two types, it advances its own frame.
          case 84:
            imgBase = 100;
            if (!(gameState == 150)) {
              entityAnimFrame[idx] = (entityAnimFrame[idx] + 1) % 4;
            }

          case 103:
          case 109:
            drawImageRegion(
              screenGraphics, images[imgBase],
              24 * (entityAnimFrame[idx] / 2) + dirs[idx] * 48, 0,
              unitWidth[idx], unitHeight[idx], Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
            continue;

          case 87:
            int frameX = 24;
            // Only at exactly 33600, which is pixel 336, does type 87 use the frame at x 0.
            if (spriteX[idx] == 33600) {
              frameX = 0;
            }
            drawImageRegion(
              screenGraphics, images[87], frameX, 0, 24, 24, Sprite.TRANS_NONE, sx, sy,
              Graphics.TOP | Graphics.LEFT);
            continue;

          case 100:
            drawImageRegion(
              screenGraphics, images[imgBase],
              24 * (entityAnimFrame[idx] / 2) + dirs[idx] * 48, 0, 24, 24,
              Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
            continue;

          case 102:
            drawImageRegion(
              screenGraphics, images[imgBase], 24 * entityAnimFrame[idx], 0, 24,
              24, Sprite.TRANS_NONE, sx, sy - 3, Graphics.TOP | Graphics.LEFT);
            continue;

          case 105:
            if (entityState[idx] == 1) {
              boolean isBaun = false;
              if (entityCounter[idx] >= 1) {
                isBaun = true;
              }
              switch (dirs[idx]) {
                case 0:
                  drawImageRegion(
                    screenGraphics, images[imgBase], 0, 24, 24, 24, Sprite.TRANS_NONE,
                    sx, sy, Graphics.TOP | Graphics.LEFT);
                  drawImageRegion(
                    screenGraphics, images[imgBase], 24, 24, 24, 16, Sprite.TRANS_NONE,
                    sx, sy - 16, Graphics.TOP | Graphics.LEFT);
                  break;
                case 1:
                  drawImageRegion(
                    screenGraphics, images[imgBase], 48, 24, 24, 24, Sprite.TRANS_NONE,
                    sx, sy, Graphics.TOP | Graphics.LEFT);
                  drawImageRegion(
                    screenGraphics, images[imgBase], 72, 24, 24, 15, Sprite.TRANS_NONE,
                    sx + 1, sy + 24, Graphics.TOP | Graphics.LEFT);
                  break;

                case 2:
                  drawImageRegion(
                    screenGraphics, images[imgBase], 96, 24, 38, 24, Sprite.TRANS_NONE,
                    sx - 14, sy, Graphics.TOP | Graphics.LEFT);
                  break;

                case 3:
                  drawImageRegion(
                    screenGraphics, images[imgBase], 143, 24, 39, 24, Sprite.TRANS_NONE,
                    sx, sy, Graphics.TOP | Graphics.LEFT);
                  break;
              }
              continue;
            }
            drawImageRegion(
              screenGraphics, images[imgBase],
              24 * (entityAnimFrame[idx] / 2) + dirs[idx] * 48, 0, unitWidth[idx],
              unitHeight[idx], Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
            continue;

          case 106:
            switch (dirs[idx]) {
              case 0:
                drawImageRegion(
                  screenGraphics, images[imgBase], 24 * (entityAnimFrame[idx] / 2),
                  0, 24, 28, Sprite.TRANS_NONE, sx, sy - 4, Graphics.TOP | Graphics.LEFT);
                break;
              case 1:
                drawImageRegion(
                  screenGraphics, images[imgBase], 48 + 24 * (entityAnimFrame[idx] / 2),
                  4, 24, 24, Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
                break;
              case 2:
                drawImageRegion(
                  screenGraphics, images[imgBase], 96 + 28 * (entityAnimFrame[idx] / 2),
                  0, 28, 24, Sprite.TRANS_NONE, sx - 4, sy, Graphics.TOP | Graphics.LEFT);
                break;
              case 3:
                drawImageRegion(
                  screenGraphics, images[imgBase], 152 + 28 * (entityAnimFrame[idx] / 2),
                  0, 28, 24, Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
                break;
            }
            continue;

          case 107:
            drawImageRegion(
              screenGraphics, images[imgBase],
              24 * (entityAnimFrame[idx] / 2) + dirs[idx] * 48, 0,
              unitWidth[idx], unitHeight[idx], Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
            continue;

          case 108:
            if (entitySubtype[idx] != 5) {
              drawImageRegion(
                screenGraphics, images[imgBase],
                24 * (entityAnimFrame[idx] / 2) + dirs[idx] * 48, 0, 24, 32,
                Sprite.TRANS_NONE, sx, sy - 8, Graphics.TOP | Graphics.LEFT);
            }
            continue;

          // Types not listed draw nothing in this pass.
          default:
            continue;
        }
        // entityAnimFrame cycles 0-3 and is halved, so each of the two frames per direction shows
        // for two draws. A direction's frames start at dirs*48. The frame is frozen while
        // gameState is 150.
        drawImageRegion(
          screenGraphics, images[ unitType[idx]],
          24 * (entityAnimFrame[idx] / 2) + dirs[idx] * 48, 0, 24, 24,
          Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
        if (!(gameState == 150)) {
          entityAnimFrame[idx] = (entityAnimFrame[idx] + 1) % 4;
        }
      }
    }

    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + shakeX;
        sy = spriteY[idx] / 100 - camY + shakeY;
        switch (unitType[idx]) {
          case 18:
            if (entityTimer[idx] >= 2) {
              // Up to three trail images are drawn, limited by the timer. Piece k is set back by
              // (2-k)/80 of the offset, so piece 2 sits at the position and piece 0 trails
              // furthest.
              for (int k = 0; k < entityTimer[idx] && k < 3; k++) {
                screenGraphics.drawImage(
                  images[12 + k], sx - velocityX[idx] * (2 - k) / 80,
                  sy - velocityY[idx] * (2 - k) / 80, Graphics.TOP | Graphics.LEFT);
              }
            }
            break;

          case 20:
            screenGraphics.setColor(0x242F3C);
            int size;
            for (int k = 0; k < 3; k++) {
              // At the signed table value 127, 216*127 = 27432 cancels the constant: size is 0,
              // giving a full 16x8 shadow, and there is no lift. At 0 the size is 9, giving a 7x4
              // shadow, and the pieces rise 274 pixels. The angle steps 10 degrees per timer tick
              // and wraps at 360.
              size = (27432 - 216 * (angleTable[((entityTimer[idx] * 10) % 360)])) / 3048;

              screenGraphics.fillArc(
                (sx + 4 + size / 2), (sy + 16 + size / 2), 16 - size,
                8 - size / 2, 0, 360);

              screenGraphics.drawImage(
                images[35 + k], sx + 6,
                sy + 6 - 24 + 12 * k - (27432 - 216 * (angleTable[((entityTimer[idx] * 10) % 360)])) / 100, Graphics.TOP | Graphics.LEFT);
            }

            switch (entityTimer[idx]) {
              case 10:
                drawImageRegion(
                  screenGraphics, images[3], 216, 144, 24, 32, Sprite.TRANS_NONE,
                  sx + 0, sy - 8, Graphics.TOP | Graphics.LEFT);
                break;

              case 9:
                drawImageRegion(
                  screenGraphics, images[3], 193, 145, 22, 22, Sprite.TRANS_NONE,
                  sx + 1, sy + 1, Graphics.TOP | Graphics.LEFT);
                break;

              case 8:
                drawImageRegion(
                  screenGraphics, images[3], 195, 168, 18, 12, Sprite.TRANS_NONE, sx +
                3, sy + 6, Graphics.TOP | Graphics.LEFT);
                break;
            }

            break;

          case 23:
            if (entityTimer[idx] >= 2) {
              int piecesDrawn = 0;
              for (int k = 0; k < entityTimer[idx] && k < 3; k++) {
                piecesDrawn += drawClipped(
                  35 + k, sx - velocityX[idx] * (2 - k) / 120,
                  sy - velocityY[idx] * (2 - k) / 120, 0, 0, 12, 12);
              }
              // Rendering frees this slot. Once the timer is 6 and every drawClipped call returned 0,
              // unitType becomes -1. If entityAux is 0, liveShotCount is also decremented and
              // clamped so it never goes below 0.
              if (entityTimer[idx] == 6 && piecesDrawn == 0) {
                unitType[idx] = -1;
                if (entityAux[idx] == 0) {
                  if ((--liveShotCount) <= 0) {
                    liveShotCount = 0;
                  }
                }
              }
            }
            break;

          case 25:
            if (entityTimer[idx] >= 2) {
              int baseIdx = 15;
              if (entityCounter[idx] == 0) {
                baseIdx = 35;
              }
              for (int k = 0; k < entityTimer[idx] && k < 3; k++) {
                screenGraphics.drawImage(
                  images[baseIdx + k], sx - velocityX[idx] * (2 - k) / 120,
                  sy - velocityY[idx] * (2 - k) / 120, Graphics.TOP | Graphics.LEFT);
              }
            }
            break;

          case 28:
            // entityCounter holds another slot's index, and that slot's entityVariant selects the
            // image. It must be a valid slot.
            int ownerImg = 100 + entityVariant[entityCounter[idx]];
            drawClipped(
              ownerImg, sx, sy, 72 + 24 * (frameCounter2 % 2), 0, 24, 24);
            break;

          case 32:
            // The first call only advances the timer, so type 32 appears one draw later.
            if (entityTimer[idx] < 1) {
              entityTimer[idx]++;
              break;
            }
            switch (dirs[idx]) {
              case 0:
                drawClipped(
                  100 + entityVariant[entityCounter[idx]], sx, sy, 208, 0, 7, 20);
                break;
              case 1:
                drawClipped(
                  100 + entityVariant[entityCounter[idx]], sx, sy, 215, 0, 7, 20);
                break;
              case 2:
                drawClipped(
                  100 + entityVariant[entityCounter[idx]], sx, sy, 96, 24, 20, 7);
                break;
              case 3:
                drawClipped(
                  100 + entityVariant[entityCounter[idx]], sx, sy, 152, 24, 20, 7);
                break;
            }
            break;

          case 116:
            // While alertCounter is 6 or more, the shadow shows only on even values, matching the
            // blink of the 114-116 pass.
            if (alertCounter >= 6 && alertCounter % 2 != 0) {
              break;
            }
            screenGraphics.setColor(0x242F3C);
            size = altitudes[idx] / 400;
            screenGraphics.fillArc(
              (sx + 2 + size / 2), (sy + 24 + size / 2), 28 - size,
              14 - size / 2, 0, 360);
            break;
        }
      }
    }

    // The player in slot 0 is drawn only when unitType[0] is 0. In gameState 150, effectTypes[0]
    // must also be 0.
    if (unitType[0] == 0 && (gameState != 150 || effectTypes[0] == 0)) {
      sx = spriteX[0] / 100 - camX + shakeX;
      sy = spriteY[0] / 100 - camY + shakeY;
      if (gameState == 0x8C) {
        drawClipped(0, sx, sy + 9, 48, 72, 23, 15);
      } else if (gameState == 58 && stateArgs[0] == 0 && animFrame <= 12) {
        if (animFrame <= 4) {
          drawClipped(
            0,
            sx,
            sy,
            24 * (animFrame / 3),
            64,
            24,
            24);
        }
      } else {

        // From invulnTimer 6 on the player is hidden on odd values, so it blinks.
        if (!(invulnTimer >= 6 && invulnTimer % 2 != 0)) {
          switch (entityState[0]) {
            case 0:
              if (gameState == 150 && applyFlags == 1) {
                switch (dirs[0]) {
                  case 0:
                    drawImageRegion(
                      screenGraphics, images[0], 0, 24, 24, 40, Sprite.TRANS_NONE, sx,
                      sy - 16, Graphics.TOP | Graphics.LEFT);
                    break;

                  case 1:
                    drawImageRegion(
                      screenGraphics, images[0], 48, 24, 24, 48, Sprite.TRANS_NONE, sx,
                      sy - 8, Graphics.TOP | Graphics.LEFT);
                    break;
                  case 2:
                    drawImageRegion(
                      screenGraphics, images[0], 96, 24, 38, 32, Sprite.TRANS_NONE,
                      sx - 14, sy - 8, Graphics.TOP | Graphics.LEFT);
                    break;

                  case 3:
                    drawImageRegion(
                      screenGraphics, images[0], 144, 24, 22, 32, Sprite.TRANS_NONE, sx +
                      1, sy - 8, Graphics.TOP | Graphics.LEFT);
                    break;
                }
              } else {
                drawImageRegion(
                  screenGraphics, images[0],
                  24 * (entityTimer[0]) + dirs[0] * 48, 0, 24, 24, Sprite.TRANS_NONE, sx,
                  sy, Graphics.TOP | Graphics.LEFT);
              }
              if (showAura >= 1) {
                drawImageRegion(
                  screenGraphics, images[3], 96 + (frameCounter2 % 2) * 24, 112,
                  24, 7, Sprite.TRANS_NONE, sx, sy + 17, Graphics.TOP | Graphics.LEFT);
              }
              break;


            case 5:
              drawImageRegion(
                screenGraphics, images[0], 0, 64, 24, 24, Sprite.TRANS_NONE, sx, sy,
                Graphics.TOP | Graphics.LEFT);
              break;

            case 1:
              if (weaponId == 12 && chargeCount >= 8) {
                drawImageRegion(
                  screenGraphics, images[0], 168, 24, 24, 24, Sprite.TRANS_NONE, sx, sy,
                  Graphics.TOP | Graphics.LEFT);
                drawImageRegion(
                  screenGraphics, images[3], 96 + (frameCounter2 % 2) * 24, 112,
                  24, 7, Sprite.TRANS_NONE, sx, sy + 17, Graphics.TOP | Graphics.LEFT);
              } else {
                // The frame is clamped to 0 or 1. In directions 0 and 1 it moves the source right;
                // in 2 and 3 it moves it down a row.
                int frame = entityTimer[0];
                if (frame >= 1) {
                  frame = 1;
                }
                switch (dirs[0]) {
                  case 0:
                    drawImageRegion(
                      screenGraphics, images[0], 0 + (24) * frame, 24, 24, 40,
                      Sprite.TRANS_NONE, sx, sy - 16 - (frame) * 4, Graphics.TOP | Graphics.LEFT);
                    break;

                  case 1:
                    drawImageRegion(
                      screenGraphics, images[0], 48 + (24) * frame, 24, 24, 48,
                      Sprite.TRANS_NONE, sx, sy - 8 + (frame) * 4, Graphics.TOP | Graphics.LEFT);
                    break;
                  case 2:
                    drawImageRegion(
                      screenGraphics, images[0], 96, 24 + (32) * frame, 38, 32,
                      Sprite.TRANS_NONE, sx - 14 - (frame) * 4, sy - 8, Graphics.TOP | Graphics.LEFT);
                    break;

                  case 3:
                    drawImageRegion(
                      screenGraphics, images[0], 144, 24 + (32) * frame,
                      22 + (15) * frame, 32, Sprite.TRANS_NONE, sx + 1 + (frame) * 4,
                      sy - 8, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                if (weaponId == 11 && chargeCount >= 8) {
                  // comboRects holds six values per direction: source x, source y, width, height, x
                  // offset and y offset. Source x steps 24 for each combo point above 8.
                  drawImageRegion(
                    screenGraphics, images[3], comboRects[dirs[0] * 6 + 0] + (24) *
                  (chargeCount - 8), comboRects[dirs[0] * 6 + 1], comboRects[dirs[0] * 6 +
                  2], comboRects[dirs[0] * 6 + 3], Sprite.TRANS_NONE, sx +
                  comboRects[dirs[0] * 6 + 4], sy + comboRects[dirs[0] * 6 + 5], Graphics.TOP |
                  Graphics.LEFT);
                }
              }
              break;

            case 3:
              drawImageRegion(
                screenGraphics, images[0], dirs[0] * 48, 0, 24, 24, Sprite.TRANS_NONE,
                sx, sy, Graphics.TOP | Graphics.LEFT);
              break;

            case 7:
              screenGraphics.setColor(0x242F3C);
              int size = altitudes[0] / 3810;
              screenGraphics.fillArc(
                (sx + 3 + size / 2), (sy + 16 + size / 2), 18 - size,
                9 - size / 2, 0, 360);
              drawImageRegion(
                screenGraphics, images[0],
                24 * (frameCounter2 % 2) + dirs[0] * 48, 0, 24, 24, Sprite.TRANS_NONE,
                sx, sy - altitudes[0] / 100, Graphics.TOP | Graphics.LEFT);
              break;

            case 8:
              // cross-fade between the left and right halves of blendImage
              blendImage.getRGB(pixelBuffer, 0, 48, 0, 0, 48, 24);
              for (int row = 0; row < 24; row++) {
                for (int col = 0; col < 24; col++) {
                  int fromColor = pixelBuffer[col + row * 48];
                  // Source pixels whose RGB bits are all zero are skipped and act as transparent.
                  // The target pixel is never tested.
                  if ((fromColor & 0xFFFFFF) != 0) {
                    int toColor = pixelBuffer[col + 24 + row * 48];
                    int red = (((fromColor >> 16) & 0xFF) * (100 - animFrame)) / 100 +
                    (((toColor >> 16) & 0xFF) * animFrame) / 100;
                    int green = ((((fromColor >> 8) & 0xFF) * (100 - animFrame)) / 100) +
                    (((toColor >> 8) & 0xFF) * animFrame) / 100;
                    int blue = ((fromColor & 0xFF) * (100 - animFrame)) / 100 +
                    ((toColor & 0xFF) * animFrame) / 100;
                    screenGraphics.setColor(red & 0xFF, green & 0xFF, blue & 0xFF);
                    screenGraphics.fillRect(sx + col, sy + row, 1, 1);
                  }
                }
              }

              // animData holds six sparks as (frame, dx, dy) triples in indices 0-17. Each draw
              // advances the frame, and a spark shows only while its frame is 0, 1 or 2. A
              // negative start therefore delays it, and anything past 2 keeps it hidden.
              for (int slot = 0; slot < 6; slot++) {
                animData[ slot * 3 + 0]++;
                if ((0 <= animData[ slot * 3 + 0]) && (animData[ slot * 3 + 0] <= 2)) {
                  drawImageRegion(
                    screenGraphics, images[3], 152 + 9 * (animData[ slot *
                    3 + 0]), 184, 9, 9, Sprite.TRANS_NONE, sx +
                    animData[ slot * 3 + 1], sy + animData[ slot * 3 + 2], Graphics.TOP |
                    Graphics.LEFT);
                }
              }

              break;
          }
          // The icon shows on even flashTimer values and is counted down here, so its duration is
          // measured in draws. flags[49]-10 picks the 17-pixel column.
          if (flashTimer > 0) {
            if (flashTimer % 2 == 0) {
              drawImageRegion(
                screenGraphics, images[3], 180 + 17 * (flags[49] - 10), 180, 17,
                14, Sprite.TRANS_NONE, sx + 4, sy - 18, Graphics.TOP | Graphics.LEFT);
            }
            flashTimer--;
          }
        }
      }
    }

    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + shakeX;
        sy = spriteY[idx] / 100 - camY + shakeY;
        switch (unitType[idx]) {
          case 4:
            // Below 100 the frame indexes a grid ten cells wide, so 23 reads x 72, y 48.
            if (entityAnimFrame[idx] < 100) {
              drawImageRegion(
                screenGraphics, images[2], entityAnimFrame[idx] % 10 * 24,
                entityAnimFrame[idx] / 10 * 24, 24, 24, Sprite.TRANS_NONE, sx, sy,
                Graphics.TOP | Graphics.LEFT);
              break;
            }
            // values from 100 up refer to another entity whose top strip is drawn
            int owner = entityAnimFrame[idx] - 100;
            // The owner must be a valid slot. Its strip sits 8 pixels above this entity and covers
            // whatever earlier passes drew there.
            drawImageRegion(
              screenGraphics, images[100 + entityVariant[owner]],
              24 * (entityAnimFrame[owner] / 2) + dirs[owner] * 48, 0, 24, 8,
              Sprite.TRANS_NONE, sx, sy - 8, Graphics.TOP | Graphics.LEFT);
            break;
        }
      }
    }

    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + shakeX;
        sy = spriteY[idx] / 100 - camY + shakeY;
        int imgBase = 100 + entityVariant[idx];
        switch (unitType[idx]) {
          case 101:
          case 104:
          case 110:
            drawImageRegion(
              screenGraphics, images[imgBase], 24 * entityAnimFrame[idx], 0, 24,
              24, Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
            break;

          case 111:
            // Frames 0-4 play 0, 1, 2, 1, 3. Frames 5 and above hide the sprite.
            int[] frameSequence = {0, 1, 2, 1, 3};
            if (entityAnimFrame[idx] < 5) {
              drawImageRegion(
                screenGraphics, images[imgBase],
                24 * frameSequence[entityAnimFrame[idx]], 0, 24, 24, Sprite.TRANS_NONE, sx, sy,
                Graphics.TOP | Graphics.LEFT);
            }
            break;
        }
      }
    }

    for (int idx = 1; idx < 96; idx++) {
      // From alertCounter 6 on, this whole pass is skipped on odd values.
      if (unitType[idx] != -1 && (alertCounter < 6 || alertCounter % 2 == 0)) {
        sx = spriteX[idx] / 100 - camX + shakeX;
        sy = spriteY[idx] / 100 - camY + shakeY;
        switch (unitType[idx]) {
          case 114:
            // In gameState 42, type 114 blinks for animFrame 6-11 and is hidden from 12 on.
            if (gameState == 42 && animFrame >= 6 &&
            (animFrame >= 12 || animFrame % 2 != 0)) {
              break;
            }
            drawImageRegion(
              screenGraphics, images[118], 32 * entityAnimFrame[idx], 0, 32, 32,
              Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
            break;

          case 115:
            // The frame column is f - 2*(f/3): 0, 1 and 2 map to themselves, 3 maps to 1 and 4
            // maps to 2.
            drawImageRegion(
              screenGraphics, images[119],
              48 * (entityAnimFrame[idx] - 2 * (entityAnimFrame[idx] / 3)), 0,
              48, 48, Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
            // bossVars[2] holds a slot index. The three extra images appear only while that slot
            // is type 30.
            if (10 <= entitySubtype[idx] && entitySubtype[idx] < 20 &&
            bossVars[2] > 0 && unitType[bossVars[2]] == 30) {
              screenGraphics.drawImage(images[35], sx + 14, sy + 20,
                Graphics.TOP | Graphics.LEFT);
              screenGraphics.drawImage(images[36], sx + 14, sy + 20 + 8,
                Graphics.TOP | Graphics.LEFT);
              screenGraphics.drawImage(images[37], sx + 14, sy + 20 + 18,
                Graphics.TOP | Graphics.LEFT);
            }
            break;

          case 116:
            drawImageRegion(
              screenGraphics, images[122], 32 * entityAnimFrame[idx], 0, 32, 32,
              Sprite.TRANS_NONE, sx, sy - altitudes[idx] / 100, Graphics.TOP | Graphics.LEFT);
            break;
        }
      }
    }

    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + shakeX;
        sy = spriteY[idx] / 100 - camY + shakeY;
        switch (unitType[idx]) {
          case 40:
            drawImageRegion(
              screenGraphics, images[3], 24 * (entityAnimFrame[idx] / 2), 120,
              24, 24, Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
            break;
        }
      }
    }

    for (int idx = 1; idx < 96; idx++) {
      if (unitType[idx] != -1) {
        sx = spriteX[idx] / 100 - camX + shakeX;
        sy = spriteY[idx] / 100 - camY + shakeY;
        switch (unitType[idx]) {
          case 6:
            drawImageRegion(
              screenGraphics, images[3], 0, 0, 18, 18, Sprite.TRANS_NONE, sx, sy,
              Graphics.TOP | Graphics.LEFT);
            break;

          case 24:
            drawImageRegion(
              screenGraphics, images[3], 48 + 24 * entityAnimFrame[idx],
              120, 24, 24, Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
            break;

          case 45:
            // Hidden whenever the timer modulo 3 is 2.
            if (entityTimer[idx] % 3 != 2) {
              drawImageRegion(
                screenGraphics, images[3], 80, 184, 44, 9, Sprite.TRANS_NONE, sx, sy,
                Graphics.TOP | Graphics.LEFT);
            }
            break;

          case 70:
            drawImageRegion(
              screenGraphics, images[3], 104, 193, 7, 17, Sprite.TRANS_NONE, sx + 8,
              sy - 20, Graphics.TOP | Graphics.LEFT);
            break;
        }
      }
    }

    if (gameState == 40) {

      // one- or two-digit counters drawn from the digit strip
      for (int idx = 1; idx < 96; idx++) {
        if (unitType[idx] == 43) {
          // Timer 0 selects the second digit row at y 193.
          int rowY = 184;
          if (entityTimer[idx] == 0) {
            rowY += 9;
          }

          // Two-digit values put tens at -4 and units at +4. Only the last two digits show, so 123
          // reads 23. These positions omit shakeX and shakeY.
          int shift = 0;
          if (entityCounter[idx] > 9) {
            drawImageRegion(
              screenGraphics, images[3], (entityCounter[idx] / 10) % 10 * 8,
              rowY, 8, 9, Sprite.TRANS_NONE, spriteX[idx] / 100 - camX - 4,
              spriteY[idx] / 100 - camY, Graphics.TOP | Graphics.LEFT);
            shift = 4;
          }
          drawImageRegion(
            screenGraphics, images[3], (entityCounter[idx]) % 10 * 8, rowY, 8,
            9, Sprite.TRANS_NONE, spriteX[idx] / 100 - camX + shift,
            spriteY[idx] / 100 - camY, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    // Restores the full 240x240 clip set before the passes.
    screenGraphics.setClip(0, 0, 240, 240);
  }

        // Panel colours come from layoutData: 9 bytes per type (outer border, inner border, fill as RGB).
        public void drawPanel(int x, int y, int width, int height, int type) {
            // (b + 256) % 256 turns a signed byte into 0..255, so byte -1 gives 255. Each panel
            // type uses 9 bytes from offset 540, so type 2 reads 558..566.
            screenGraphics.setColor((layoutData[540 + type * 9 + 0] + 256) % 256 * 65536 + (layoutData[540 + type * 9 + 1] + 256) % 256 * 256 + (layoutData[540 + type * 9 + 2] + 256) % 256);
            screenGraphics.drawRect(x, y, width - 1, height - 1);
            screenGraphics.setColor((layoutData[540 + type * 9 + 3] + 256) % 256 * 65536 + (layoutData[540 + type * 9 + 4] + 256) % 256 * 256 + (layoutData[540 + type * 9 + 5] + 256) % 256);
            screenGraphics.drawRect(x + 1, y + 1, width - 2 - 1, height - 2 - 1);
            screenGraphics.setColor((layoutData[540 + type * 9 + 6] + 256) % 256 * 65536 + (layoutData[540 + type * 9 + 7] + 256) % 256 * 256 + (layoutData[540 + type * 9 + 8] + 256) % 256);
            screenGraphics.fillRect(x + 2, y + 2, width - 4, height - 4);
            // The 7x7 corner sprites are drawn after the border and fill so they cover the square
            // corners. The sprite row depends on type (168 + 7 * type).
            drawImageRegion(screenGraphics, images[3], 124, 168 + 7 * type, 7, 7, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            drawImageRegion(screenGraphics, images[3], 131, 168 + 7 * type, 7, 7, Sprite.TRANS_NONE, x + width - 7, y, Graphics.TOP | Graphics.LEFT);
            drawImageRegion(screenGraphics, images[3], 138, 168 + 7 * type, 7, 7, Sprite.TRANS_NONE, x, y + height - 7, Graphics.TOP | Graphics.LEFT);
            drawImageRegion(screenGraphics, images[3], 145, 168 + 7 * type, 7, 7, Sprite.TRANS_NONE, x + width - 7, y + height - 7, Graphics.TOP | Graphics.LEFT);
            // Two overlapping white rectangles form a cross, which leaves the four corner pixels
            // uncovered.
            if (type == 3) {
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(x + 5, y + 3, width - 10, height - 6);
                screenGraphics.fillRect(x + 3, y + 5, width - 6, height - 10);
            }
        }

        public void drawRoomMap() {
            drawPanel(0, 0, 240, 240, 0);
            drawPanel(64, 12, 112, 24, 2);
            drawImageRegion(screenGraphics, background, 0, 18, 36, 18, Sprite.TRANS_NONE, 120, 15, Graphics.TOP | Graphics.HCENTER);
            drawPanel(20, 184, 200, 40, 4);
            if (flags[28 + stage] == 1) {
                drawImageRegion(screenGraphics, images[3], 192, 120, 24, 24, Sprite.TRANS_NONE, 31, 192, Graphics.TOP | Graphics.LEFT);
            }
            int[] arrowOffsets = new int[]{3, 1, 0, 2};
            // stageTable holds 5 ints per record, and 145 / 5 gives 29 records. Keeping mapCursor
            // below 28 keeps record mapCursor + 1 in range. The arrow shows only when the
            // neighbouring record has the same first field.
            if (mapCursor < 28 && stageTable[mapCursor * 5 + 0] == stageTable[(mapCursor + 1) * 5 + 0]) {
                // arrowOffsets makes the arrows bob. animData[0] cycles 0..3 and is advanced once
                // per drawRoomMap call.
                drawImageRegion(screenGraphics, images[3], 152, 196, 11, 8, Sprite.TRANS_NONE, 224, 189 - arrowOffsets[animData[0]], Graphics.TOP | Graphics.LEFT);
            }
            if (mapCursor > 0 && stageTable[mapCursor * 5 + 0] == stageTable[(mapCursor - 1) * 5 + 0]) {
                drawImageRegion(screenGraphics, images[3], 152, 208, 11, 8, Sprite.TRANS_NONE, 224, 213 + arrowOffsets[animData[0]], Graphics.TOP | Graphics.LEFT);
            }
            animData[0] = (animData[0] + 1) % 4;
            screenGraphics.setColor(0x723D1D);
            // The same glyph is drawn twice: a brown shadow at y 198, then white at y 197.
            drawChar(30 + mapCursor, 64, 198, Graphics.TOP | Graphics.LEFT);
            screenGraphics.setColor(0xFFFFFF);
            drawChar(30 + mapCursor, 64, 197, Graphics.TOP | Graphics.LEFT);
            drawImageRegion(screenGraphics, images[3], 111, 193, 13, 10, Sprite.TRANS_NONE, 174, 198, Graphics.TOP | Graphics.LEFT);
            // Counter text: shadow pass first, then the foreground one pixel higher
            for (int shadow = 0; shadow < 2; shadow++) {
                // shadow 0 gives brown (114, 61, 29) and shadow 1 gives white (255, 255, 255).
                screenGraphics.setColor(rgb(114 + 141 * shadow, 61 + 194 * shadow, 29 + 226 * shadow));
                if (flags[16] == 1) {
                    // This is indexed by stage, so stage must stay in 0..4 here.
                    int[] stageTotals = new int[]{3, 6, 9, 6, 6};
                    screenGraphics.drawString("" + flags[149 + 100 * stage] + "/" + stageTotals[stage], 190, 198 - shadow, Graphics.TOP | Graphics.LEFT);
                } else {
                    screenGraphics.drawString("" + flags[149 + 100 * stage], 190, 198 - shadow, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Skip the link lists of the preceding screens (each terminated by -2)
            int linkIndex = 0;
            for (int remaining = mapCursor; remaining > 0; remaining--) {
                while (levelData[2356 + linkIndex] != -2) {
                    linkIndex++;
                }
                // Step past the -2 terminator itself.
                linkIndex++;
            }
            int shiftX = 0;
            int shiftY = 0;
            switch (stage) {
                case 0:
                    shiftX = -22;
                    shiftY = 12;
                    break;
                case 1:
                    switch (mapCursor) {
                        case 2:
                            shiftX = 34;
                            shiftY = -4;
                            break;
                        case 3:
                            shiftX = 32;
                            shiftY = -4;
                            break;
                        case 4:
                            shiftX = 24;
                            shiftY = -4;
                            break;
                    }
                    break;
                case 2:
                    switch (mapCursor) {
                        case 5:
                            shiftX = 0;
                            shiftY = 16;
                            break;
                        case 6:
                            shiftX = 4;
                            shiftY = 16;
                            break;
                        case 7:
                            shiftX = -70;
                            shiftY = 16;
                            break;
                        case 8:
                            shiftX = -16;
                            shiftY = 0;
                            break;
                        case 9:
                            shiftX = -4;
                            shiftY = 0;
                            break;
                    }
                    break;
                case 3:
                    shiftX = 56;
                    shiftY = 16;
                    break;
                case 4:
                    switch (mapCursor) {
                        case 26:
                            shiftX = 32;
                            shiftY = 28;
                            break;
                        case 27:
                            shiftX = 24;
                            shiftY = 12;
                            break;
                        case 28:
                            shiftX = 20;
                            shiftY = 8;
                            break;
                    }
                    break;
            }
            for (int pass = 0; pass < 2; pass++) {
                // Cells whose bit 0 is clear are drawn in pass 0 only when flags[28 + stage] is 1,
                // the same flag that shows the icon above.
                if (pass == 0 && flags[28 + stage] == 0) {
                    continue;
                }
                for (int cell = stageTable[mapCursor * 5 + 1]; cell < stageTable[mapCursor * 5 + 1] + stageTable[mapCursor * 5 + 2]; cell++) {
                    // A cell is drawn only in the pass matching its bit 0, and the two hidden cells
                    // never. In pass 1 a skipped cell must still consume its -1-terminated link
                    // sublist, or linkIndex would drift onto the next cell's entries.
                    if ((flags[50 + 100 * stage + cell] & 1) != pass
                            || mapCursor == 6 && cell == 30 + stageTable[31]
                            || mapCursor == 9 && cell == 14 + stageTable[46]) {
                        if (pass == 1) {
                            while (levelData[2356 + linkIndex] != -1) {
                                linkIndex += 2;
                            }
                            linkIndex++;
                        }
                        continue;
                    }
                    if (pass == 0) {
                        screenGraphics.setColor(rgb(254, 169, 93));
                    } else if (cell == cellIndex && frameCounter2 / 2 % 2 == 0) {
                        screenGraphics.setColor(rgb(211, 126, 44));
                    } else {
                        screenGraphics.setColor(rgb(114, 61, 29));
                    }
                    // Cell records are 10 bytes at cellTableStart, with position and size in 16 px grid
                    // units. A size of 2 gives 12 + 16 = 28 px, which leaves a 4 px gap to the
                    // next grid cell for the link markers.
                    int cellX = 17 + shiftX + levelData[0 + cellTableStart + cell * 10 + 0] * 16;
                    int cellY = 42 + shiftY + levelData[0 + cellTableStart + cell * 10 + 1] * 16;
                    int cellWidth = 12 + (levelData[0 + cellTableStart + cell * 10 + 2] - 1) * 16;
                    int cellHeight = 12 + (levelData[0 + cellTableStart + cell * 10 + 3] - 1) * 16;
                    screenGraphics.fillRect(cellX, cellY, cellWidth, cellHeight);
                    if (flags[16] == 1) {
                        screenGraphics.setColor(rgb(237, 23, 39));
                        // mapEvents records are 8 bytes, and the list ends when a record's first
                        // byte is -2.
                        for (int eventOffset = 0; mapEvents[spawnTableStart + eventOffset + 0] != -2; eventOffset += 8) {
                            if (mapEvents[spawnTableStart + eventOffset + 0] != cell) {
                                continue;
                            }
                            // Type 8 entries are filled red while bit 16 of the cell flag is
                            // clear.
                            if (mapEvents[spawnTableStart + eventOffset + 1] == 8 && (flags[50 + 100 * stage + cell] & 16) != 16) {
                                screenGraphics.fillRect(cellX + 2, cellY + 2, cellWidth - 4, cellHeight - 4);
                            }
                        }
                    }
                    if (pass == 1) {
                        screenGraphics.setColor(rgb(114, 61, 29));
                        // Link list entries: (cell offset, side * 10 + slot), terminated by -1
                        while (levelData[2356 + linkIndex] != -1) {
                            // The first byte is a cell offset relative to this screen's first
                            // cell.
                            int linkedCell = stageTable[mapCursor * 5 + 1] + levelData[2356 + linkIndex + 0];
                            byte link = levelData[2356 + linkIndex + 1];
                            // A marker is drawn only when the linked cell also has bit 0 set.
                            if ((flags[50 + 100 * stage + linkedCell] & 1) == 1) {
                                // link / 10 gives the side (0 top, 1 bottom, 2 left, 3 right).
                                // link % 10 shifts the marker by 8 px, so link 12 is on the bottom
                                // edge at cellX + 20.
                                switch (link / 10) {
                                    case 0:
                                        screenGraphics.fillRect(cellX + 4 + 8 * (link % 10), cellY - 4, 4, 4);
                                        break;
                                    case 1:
                                        screenGraphics.fillRect(cellX + 4 + 8 * (link % 10), cellY + cellHeight, 4, 4);
                                        break;
                                    case 2:
                                        screenGraphics.fillRect(cellX - 4, cellY + 4 + 8 * (link % 10), 4, 4);
                                        break;
                                    case 3:
                                        screenGraphics.fillRect(cellX + cellWidth, cellY + 4 + 8 * (link % 10), 4, 4);
                                        break;
                                }
                            }
                            linkIndex += 2;
                        }
                        // Step past the -1 that ends this cell's sublist.
                        linkIndex++;
                    }
                }
            }
        }

  public void drawPage(int page){
    int baseX=48;
    // Page 0 starts at y=37 with a 169-high panel. Page 1 starts at y=9 with a 197-high panel,
    // leaving 28 extra pixels for more rows.
    int baseY=40-page*28-3;
    drawPanel(baseX-32,baseY,208,169+page*28,0);
    drawPanel(baseX+5,baseY+6,134,23,2);
    if(page==1){
      drawImageRegion(screenGraphics,images[3],172,109,9,11,Sprite.TRANS_NONE,baseX+25,baseY+12,Graphics.LEFT|Graphics.TOP);
      drawImageRegion(screenGraphics,images[3],181,109,9,11,Sprite.TRANS_NONE,baseX+111,baseY+12,Graphics.LEFT|Graphics.TOP);
    }
    if(menuTab==0){
      drawImageRegion(screenGraphics,background,0,0,36,18,Sprite.TRANS_NONE,120,baseY+8,Graphics.TOP|Graphics.HCENTER);
      drawPanel(baseX,baseY+38,38,38,3);
      screenGraphics.drawImage(images[21],baseX+4,baseY+40,Graphics.TOP|Graphics.LEFT);
      drawImageRegion(screenGraphics,buttonSheet2,90,72,36,18,Sprite.TRANS_NONE,baseX+2,baseY+81,Graphics.TOP|Graphics.LEFT);
      screenGraphics.setColor(7486749);
      int digitX=0;
      for(int item=0;item<6;item++){
        drawLetters(screenGraphics,GameTables.statNames[item],fontImage,baseX+53,baseY+36+item*14);
        int value;
        switch(item){
          case 1: {
            value=getObjStat(0,0);
            break;
          }
          case 2: {
            value=getObjStat(0,1);
            break;
          }
          case 3: {
            value=getObjStat(0,2);
            break;
          }
          case 4: {
            value=experience;
            break;
          }
          case 5: {
            value=getObjStat(0,-1);
            break;
          }
          default: {
            value=flags[4];
            break;
          }
        }
        if(item==5&&flags[4]==40){
          screenGraphics.drawString("------",baseX+125-30,baseY+36+70,Graphics.TOP|Graphics.LEFT);
        } else {
          // digits are drawn right to left
          int x=125;
          // A do-while always draws at least one digit, so a value of 0 still shows "0". Each step
          // moves 8 pixels left.
          do {
            drawNumber(screenGraphics,value%10,digitSheet,baseX+x+15,baseY+36+item*14);
            value/=10;
            x-=8;
          } while(value>=1);
          if(item==1){
            digitX=x;
          }
        }
      }
      // The 6-pixel glyph at column 80 of digitSheet goes just left of the last digit of row 1.
      // hitPoints[0] is then drawn further left, so the row reads hitPoints[0], glyph,
      // getObjStat(0,0). For 123, the digits sit at x=125,117,109, the glyph at 101 and the other
      // number from 93.
      screenGraphics.drawRegion(digitSheet,80,0,6,12,Sprite.TRANS_NONE,baseX+digitX+15,baseY+36+14,Graphics.TOP|Graphics.LEFT);
      digitX-=8;
      int hp=hitPoints[0];
      do {
        drawNumber(screenGraphics,hp%10,digitSheet,baseX+digitX+15,baseY+36+14);
        hp/=10;
        digitX-=8;
      } while(hp>=1);
      drawImageRegion(screenGraphics,images[3],111,193,13,10,Sprite.TRANS_NONE,baseX-1,baseY+107,Graphics.TOP|Graphics.LEFT);
      drawNumber(screenGraphics,flags[5],digitSheet,baseX+17,baseY+106);
      drawPanel(baseX-10,baseY+122,164,3*fontHeight+6,4);
      if(flags[11]+flags[12]>0){
        drawImageRegion(screenGraphics,images[3],156,112,8,5,Sprite.TRANS_NONE,baseX+155,baseY+129,Graphics.TOP|Graphics.LEFT);
        drawImageRegion(screenGraphics,images[3],164,112,8,5,Sprite.TRANS_NONE,baseX+155,baseY+129+3*fontHeight-5,Graphics.TOP|Graphics.LEFT);
      }
      // The icon and the three text entries follow flags[49]-10. A value of 10 uses source x=180
      // and entries 65-67, and 11 uses x=197 and entries 68-70.
      drawImageRegion(screenGraphics,images[3],180+17*(flags[49]-10),203-23,17,14,Sprite.TRANS_NONE,baseX-3,baseY+122+(3*fontHeight+8)/2-7,Graphics.LEFT|Graphics.TOP);
      // text is drawn twice: a dark shadow, then white one pixel higher
      for(int shadow=0;shadow<2;shadow++){
        if(shadow==0){
          screenGraphics.setColor(7486749);
        } else {
          screenGraphics.setColor(16777215);
        }
        for(int line=0;line<3;line++){
          int textId=65;
          textId+=(flags[49]-10)*3;
          drawChar(textId+line,baseX+20,baseY+127+fontHeight*line-shadow,Graphics.TOP|Graphics.LEFT);
        }
      }
    } else if(menuTab==1){
      drawImageRegion(screenGraphics,background,36,0,36,18,Sprite.TRANS_NONE,120,baseY+8,Graphics.TOP|Graphics.HCENTER);
      screenGraphics.setColor(13480554);
      screenGraphics.fillRect(baseX+5,baseY+38+itemRow*25,134,25);
      drawPanel(baseX-10,baseY+145,164,2*fontHeight+6,4);
      for(int item=0;item<4;item++){
        drawImageRegion(screenGraphics,images[3],163,196-3,14,14,Sprite.TRANS_NONE,baseX+13,baseY+42+item*25,Graphics.LEFT|Graphics.TOP);
        screenGraphics.setColor(7486749);
        int textId=92;
        // Rows with flag value 1 show entry 74+item*3+itemScroll*3. All others show entry 92.
        if(flags[13+item+itemScroll]==1){
          textId=74+item*3+itemScroll*3;
        }
        drawChar(textId,baseX+33,baseY+42+item*25,Graphics.TOP|Graphics.LEFT);
      }
      for(int item=0;item<6;item++){
        if(item==itemIndex){
          for(int shadow=0;shadow<2;shadow++){
            if(shadow==0){
              screenGraphics.setColor(7486749);
            } else {
              screenGraphics.setColor(16777215);
            }
            int textId=93;
            // The chosen event shows two consecutive entries on two lines, either from 75+item*3
            // or, when its flag is not 1, from 93 and 94.
            if(flags[13+item]==1){
              textId=75+item*3;
            }
            drawChar(textId+0,120,baseY+151-shadow-1,Graphics.TOP|Graphics.HCENTER);
            drawChar(textId+1,120,baseY+151+fontHeight+1-shadow-2,Graphics.TOP|Graphics.HCENTER);
          }
        }
      }
      // The arrows show only when more events exist in that direction, within 0..5.
      if(itemIndex<5){
        drawImageRegion(screenGraphics,images[3],181,109,9,11,Sprite.TRANS_ROT90,baseX+145,baseY+125+blinkCounter,Graphics.LEFT|Graphics.TOP);
      }
      if(itemIndex>0){
        drawImageRegion(screenGraphics,images[3],172,109,9,11,Sprite.TRANS_ROT90,baseX+145,baseY+40-blinkCounter,Graphics.LEFT|Graphics.TOP);
      }
    } else if(menuTab==2){
      drawImageRegion(screenGraphics,background,72,0,36,18,Sprite.TRANS_NONE,120,baseY+8,Graphics.TOP|Graphics.HCENTER);
      // Rows in this mode sit 6 pixels higher than the panel base.
      baseY-=6;
      screenGraphics.setColor(13480554);
      screenGraphics.fillRect(baseX+5,baseY+40+menuRow*20,134,20);
      screenGraphics.setColor(7486749);
      screenGraphics.fillRect(baseX+98,baseY+66,38,9);
      drawImageRegion(screenGraphics,buttonSheet2,0,0,36,18,Sprite.TRANS_NONE,baseX+13,baseY+41,Graphics.LEFT|Graphics.TOP);
      drawImageRegion(screenGraphics,buttonSheet2,36,0,72,18,Sprite.TRANS_NONE,baseX+13,baseY+41+20,Graphics.LEFT|Graphics.TOP);
      drawImageRegion(screenGraphics,buttonSheet2,108,0,36,18,Sprite.TRANS_NONE,baseX+13,baseY+41+40,Graphics.LEFT|Graphics.TOP);
      drawImageRegion(screenGraphics,buttonSheet2,0,18,72,18,Sprite.TRANS_NONE,baseX+13,baseY+41+60,Graphics.LEFT|Graphics.TOP);
      drawImageRegion(screenGraphics,buttonSheet2,72,18,72,18,Sprite.TRANS_NONE,baseX+13,baseY+41+80,Graphics.LEFT|Graphics.TOP);
      drawImageRegion(screenGraphics,buttonSheet2,0,36,72,18,Sprite.TRANS_NONE,baseX+13,baseY+41+100,Graphics.LEFT|Graphics.TOP);
      if(page==1){
        drawImageRegion(screenGraphics,buttonSheet2,72,36,72,18,Sprite.TRANS_NONE,baseX+13,baseY+41+120,Graphics.LEFT|Graphics.TOP);
        if(canSave==0){
          drawImageRegion(screenGraphics,buttonSheet2,0,54,90,18,Sprite.TRANS_NONE,baseX+13,baseY+41+140,Graphics.LEFT|Graphics.TOP);
        }
        drawImageRegion(screenGraphics,buttonSheet2,0,72,90,18,Sprite.TRANS_NONE,baseX+13,baseY+41+140,Graphics.LEFT|Graphics.TOP);
      }
      // Integer scaling of a 36-pixel bar by config[1]/10: 10 gives 36, 5 gives 18, 0 gives
      // nothing.
      drawImageRegion(screenGraphics,images[3],116,203,36*config[1]/10,8,Sprite.TRANS_NONE,baseX+99,baseY+66,Graphics.LEFT|Graphics.TOP);
      int rowLift=0;
      screenGraphics.setColor(10960128);
      // Only items 0 and 3 get a toggle. Item 3 is lifted 20 pixels so it lands on the third row
      // at y+81. The source x is 90+config[item]*18, so each value picks an adjacent 18-pixel
      // cell.
      for(int item=0;item<4;item++){
        if(item==1){
          continue;
        } else if(item==2){
          continue;
        }
        if(item>2){
          rowLift=20;
        } else {
          rowLift=0;
        }
        drawImageRegion(screenGraphics,buttonSheet2,90+config[item]*18,54,18,18,Sprite.TRANS_NONE,baseX+117,baseY+41+20*item-rowLift,Graphics.LEFT|Graphics.TOP);
      }
      drawImageRegion(screenGraphics,buttonSheet2,144,config[5]*18,36,18,Sprite.TRANS_NONE,baseX+99,baseY+41+80,Graphics.LEFT|Graphics.TOP);
    }
  }

  public void drawAboutPanel(Graphics g) {
    // Nothing is drawn while billing is active.
    if(BillingUtil.isLocked()){
      return;
    }
    int baseX=48;
    int baseY=stateArgs[0]==100?12:18;
    drawPanel(baseX-32,baseY-3,208,197,0);
    drawPanel(baseX+5,baseY+3,134,23,2);
    {
      drawImageRegion(g,background,36,18,72,18,Sprite.TRANS_NONE,120,baseY+5,Graphics.TOP|Graphics.HCENTER);
      g.drawImage(aboutImage,120,baseY+35,Graphics.TOP|Graphics.HCENTER);
    }
  }

  public void drawExtraMenu(Graphics g){
    int baseX=48;
    int baseY=stateArgs[0]==100?12:18;
    drawPanel(0,0,240,240,0);
    drawPanel(baseX+5,5,134,fontHeight+4,2);
    g.setColor(16777215);
    g.drawString("更多乐趣",120,7,Graphics.TOP|Graphics.HCENTER);
    g.setColor(13480554);
    // The highlight uses the same fontHeight+2 step as the option rows below, so shopCursor 1
    // covers the second line.
    g.fillRect(28,39+shopCursor*(fontHeight+2),184,fontHeight+2);
    g.setColor(7486749);
    g.drawString("等级提高5级",30,40,Graphics.TOP|Graphics.LEFT);
    g.drawString("攻击力提高5点",30,40+(fontHeight+2),Graphics.TOP|Graphics.LEFT);
  }

  public void drawTextPage(int y){
    int baseX=48;
    int baseY=24-y*12;
    drawPanel(baseX-32,baseY-3,208,197,0);
    drawPanel(baseX+5,baseY+3,134,23,2);
    {
      drawImageRegion(screenGraphics,background,108,0,36,18,Sprite.TRANS_NONE,120,baseY+5,Graphics.TOP|Graphics.HCENTER);
      drawImageRegion(screenGraphics,images[3],172,109,9,11,Sprite.TRANS_NONE,baseX+25,baseY+9,Graphics.LEFT|Graphics.TOP);
      drawImageRegion(screenGraphics,images[3],181,109,9,11,Sprite.TRANS_NONE,baseX+111,baseY+9,Graphics.LEFT|Graphics.TOP);
    }
    screenGraphics.setColor(7486749);
    // From here y is reused as the running line offset, not the page argument.
    y=39;
    for(int item=0;item<9;item++){
      // Each page lists nine consecutive entries. Page 0 shows 200-208, page 1 shows 209-217.
      int charCode=200+scrollPos*9+item;
      int lineY=y;
      y+=fontHeight+2;
      int charCount=drawChar(charCode,baseX-5,baseY+lineY-8,Graphics.TOP|Graphics.LEFT);
      // an entry that reports -1 takes a shorter line step
      if(charCount==-1){
        y-=7;
      }
    }
    // A one-digit page number starts 18 pixels left of centre and a two-digit one 26, so both end
    // before the glyph at x=112.
    drawNumber(screenGraphics,scrollPos+1,digitSheet,120-(scrollPos+1<10?18:26),baseY+44+135);
    drawImageRegion(screenGraphics,digitSheet,80,0,6,12,Sprite.TRANS_NONE,112,baseY+44+135,Graphics.TOP|Graphics.LEFT);
    drawNumber(screenGraphics,18,digitSheet,120,baseY+44+135);
    // Pages 13, 15, 16 and 17 add a 24x24 icon beside their first entry.
    if(scrollPos==13){
      drawImageRegion(screenGraphics,images[3],216,0,24,24,Sprite.TRANS_NONE,baseX-13,baseY+47-1,Graphics.TOP|Graphics.LEFT);
    }
    if(scrollPos==15){
      drawImageRegion(screenGraphics,images[3],192,0,24,24,Sprite.TRANS_NONE,baseX-13,baseY+47-1,Graphics.TOP|Graphics.LEFT);
      drawImageRegion(screenGraphics,images[3],216,120,24,24,Sprite.TRANS_NONE,baseX+60+2*cjkCharWidth+1-13,baseY+50,Graphics.TOP|Graphics.LEFT);
    }
    if(scrollPos==16){
      drawImageRegion(screenGraphics,images[3],216,48,24,24,Sprite.TRANS_NONE,baseX-13,baseY+47-1,Graphics.TOP|Graphics.LEFT);
    }
    if(scrollPos==17){
      drawImageRegion(screenGraphics,images[3],168,0,24,24,Sprite.TRANS_NONE,baseX-13,baseY+47-1,Graphics.TOP|Graphics.LEFT);
    }
  }

	/**
	 * Draws the first entryCount queued entries in order, so later entries paint over earlier
	 * ones.
	 */
	public void drawEntries(Graphics g) {
		screenGraphics = g;
		screenGraphics.setFont(font);

		if (shakeStrength > 0) {
			// Subtracting 2 centres the random offset around zero, and shakeStrength scales how far
			// it reaches.
			shakeX = (nextRandom(5) - 2) * shakeStrength;
			shakeY = (nextRandom(5) - 2) * shakeStrength;
			if (shakeStrength >= 3 && nextRandom(8) == 4) {
				queueSound(10);
				pulse(2 + nextRandom(2));
			}
		}

		for (int l = 0; l < entryCount; l++) {
			// This runs before each entry. When the game is paused or busyFlag is set, the whole
			// screen is cleared before that entry is drawn.
			if (isPaused() || busyFlag == 1) {
				screenGraphics.setFont(font);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, clipWidth, screenHeight);
				if (fullRedraw == 0) {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 240, 320);
				}
				// 31 sets all five HUD bits (1, 2, 4, 8 and 16), so the next entry of type 4
				// redraws every part onto the screen that was just cleared. busyFlag drops to 0,
				// so busyFlag alone clears only once.
				hudRedrawMask = 31;
				busyFlag = 0;
			}

			screenGraphics.setColor(0xe0e0e0);
			int item = entryArgs[l];
			switch (entryTypes[l]) {
			case 4:
				// While expBarBlink counts down, the second bar is forced to redraw every frame.
				// The even/odd test below makes it draw only on even counts, so it blinks.
				if (expBarBlink > 0) {
					hudRedrawMask |= 2;
					expBarBlink--;
				}

				// HUD bits in hudRedrawMask: 16 is the frame image, 1 the first bar, 2 the second bar, 4
				// the digit and 8 the icon. tick is reset to 0 afterwards, so a part is drawn only
				// in a frame that set its bit.
				if (hudRedrawMask > 0) {
					if ((hudRedrawMask & 16) != 0) {
						screenGraphics.drawImage(images[8], 0, 216, Graphics.TOP | Graphics.LEFT);
					}
					if ((hudRedrawMask & 1) != 0) {
						screenGraphics.setColor(0x211000);
						// The stat is drawn at half scale, and the +1 keeps a zero value one pixel
						// wide. A stat of 100 gives 51 pixels.
						screenGraphics.fillRect(29, 223, getObjStat(0, 0) / 2 + 1, 7);

						// (w + 1) / 2 halves the width rounding up, so 5 gives 3.
						drawImageRegion(screenGraphics, images[3], 0, 211, (hitPoints[0] + 1) / 2, 6, Sprite.TRANS_NONE, 29, 223, Graphics.TOP | Graphics.LEFT);
					}
					if ((hudRedrawMask & 2) != 0) {
						screenGraphics.setColor(0x211000);
						screenGraphics.fillRect(28, 232, 150 + 2, 2);
						if (flags[4] < 5 * 8 && (expBarBlink == 0 || expBarBlink % 2 == 0)) {
							int x = 0;
							if (flags[4] > 1) {
								flags[4]--;
								getObjStat(0, -1);
								flags[4]++;
							}
							int nextExp = getObjStat(0, -1);
							int colorRow = 0;
							// temp chooses a colour row: 0 with no chain, 1 for 1..9, 2 for
							// 10..19, and so on. Each row is six colors entries, two RGB triples
							// for the two one-pixel lines of the bar.
							if (chainCount > 0) {
								colorRow = 1 + chainCount / 10;
							}
							screenGraphics.setColor(rgb(colors[colorRow * 6 + 0], colors[colorRow * 6 + 1], colors[colorRow * 6 + 2]));
							// The multiply comes before the divide so integer division keeps
							// precision. For example, experience 30 against nextExp 60 gives a
							// 75-pixel fill out of 150.
							screenGraphics.fillRect(29, 232, 150 * (experience - x) / (nextExp - x), 1);
							screenGraphics.setColor(rgb(colors[colorRow * 6 + 3], colors[colorRow * 6 + 4], colors[colorRow * 6 + 5]));
							screenGraphics.fillRect(29, 233, 150 * (experience - x) / (nextExp - x), 1);
						}
					}

					if ((hudRedrawMask & 4) != 0) {
						drawImageRegion(screenGraphics, images[8], 202, 10, 8, 9, Sprite.TRANS_NONE, 202, 225, Graphics.TOP | Graphics.LEFT);
						// Each stage owns a 100-byte block of flags. Offset 148 in that block
						// chooses an 8-pixel glyph column.
						drawImageRegion(screenGraphics, images[3], flags[148 + 100 * stage] * 8, 202, 8, 9, Sprite.TRANS_NONE, 202, 225, Graphics.TOP | Graphics.LEFT);
					}
					if ((hudRedrawMask & 8) != 0) {
						drawImageRegion(screenGraphics, images[8], 213, 4, 17, 15, Sprite.TRANS_NONE, 213, 220, Graphics.TOP | Graphics.LEFT);
						// Icons sit in 17-pixel cells from x 180, and a value of 10 selects the
						// first cell. Case 20 uses the same mapping for items 10..12.
						drawImageRegion(screenGraphics, images[3], 180 + 17 * (flags[49] - 10), 180, 17, 14, Sprite.TRANS_NONE, 213, 221, Graphics.TOP | Graphics.LEFT);
					}

					hudRedrawMask = 0;
				}
				break;
			case 11: {
				/* Packed rectangle: x, y, width and height, two decimal digits each, in 6-pixel units */
				screenGraphics.setColor(0);
				int scale = 6;
				// For example, 12030405 decodes to x 72, y 18, width 24 and height 30.
				int x = item / 1000000 * scale;
				item %= 1000000;
				int y = item / 10000 * scale;
				item %= 10000;
				int width = item / 100 * scale;
				item %= 100;
				int height = item * scale;

				screenGraphics.fillRect(x, y, width, height);

				// A 72 by 186 strip at the left edge is matched by one at the right edge, since
				// 168 + 72 = 240.
				if (x == 0 && y == 0 && width == 72 && height == 186) {
					screenGraphics.fillRect(168, 0, 72, 186);
				}
				// A 240 by 48 top band also blanks rows 120..199.
				if (x == 0 && y == 0 && width == 240 && height == 48) {
					screenGraphics.fillRect(0, 120, 240, 80);
				}
				break;
			}
			case 27:
			case 28:
				screenGraphics.setColor(rgb(206, 103, 31));
				// The band starts at y 112 with height 128, so it fills down to row 239.
				screenGraphics.fillRect(0, 240 / 2 - 8, 240, 240 / 2 + 8);

				screenGraphics.drawImage(images[18], 0, 0, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawImage(images[28], 70, 220, Graphics.TOP | Graphics.LEFT);

				// Types 27 and 28 share a backdrop. 27 places its cursor from item and 28 from
				// menuSelection.
				if (entryTypes[l] == 27) {
					drawPanel(32, 103, 176, 5 * fontHeight + 18, 0);
					screenGraphics.setColor(0x723d1d);

					screenGraphics.drawString("\u522a\u9664\u6e38\u620f\u8d44\u6599", 120, 108, Graphics.TOP | Graphics.HCENTER);
					screenGraphics.drawString("\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u3002", 120, 110 + fontHeight, Graphics.TOP | Graphics.HCENTER);
					screenGraphics.drawString("\u53ef\u4ee5\u5417?", 120, 112 + 2 * fontHeight, Graphics.TOP | Graphics.HCENTER);

					screenGraphics.drawString("\u662f", 104, 116 + 3 * fontHeight, Graphics.TOP | Graphics.LEFT);
					screenGraphics.drawString("\u5426", 104, 118 + 4 * fontHeight, Graphics.TOP | Graphics.LEFT);

					// The cursor step of fontHeight + 2 matches the spacing of the two option
					// lines above, so item 0 is the first option and 1 the second.
					drawImageRegion(screenGraphics, images[3], 152, 168, 16, 16, Sprite.TRANS_NONE, 80, 116 + 3 * fontHeight + (fontHeight + 2) * item, Graphics.TOP | Graphics.LEFT);
				} else {
					drawPanel(16, 54, 208, 7 * fontHeight + 26, 0);
					screenGraphics.setColor(0x723d1d);
					screenGraphics.drawString("\u5230\u73b0\u5728\u4e3a\u6b62\u83b7\u5f97\u7684", 120, 58, Graphics.TOP | Graphics.HCENTER);
					screenGraphics.drawString("\u9970\u54c1\u548c\u6280\u80fd\u7684\u72b6\u6001", 120, 60 + fontHeight, Graphics.TOP | Graphics.HCENTER);
					screenGraphics.drawString("\u613f\u610f\u4ece\u6700\u521d\u5f00\u59cb\u5417\uff1f", 120, 62 + 2 * fontHeight, Graphics.TOP | Graphics.HCENTER);

					screenGraphics.drawString("\u203b\u6ce8\u610f\u203b\u5220\u9664\u6e38", 120, 64 + 3 * fontHeight, Graphics.TOP | Graphics.HCENTER);
					screenGraphics.drawString("\u620f\u8d44\u6599\u8fd4\u56de\u7b49\u7ea71\u3002\u3000", 120, 66 + 4 * fontHeight, Graphics.TOP | Graphics.HCENTER);

					screenGraphics.drawString("\u662f", 104, 71 + 5 * fontHeight, Graphics.TOP | Graphics.LEFT);
					screenGraphics.drawString("\u5426", 104, 73 + 6 * fontHeight, Graphics.TOP | Graphics.LEFT);

					drawImageRegion(screenGraphics, images[3], 152, 168, 16, 16, Sprite.TRANS_NONE, 80, 71 + 5 * fontHeight + (fontHeight + 2) * menuSelection, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 26:
				drawPanel(36, 64, 168, 4 * fontHeight + 20, 0);
				screenGraphics.setColor(0x723d1d);
				screenGraphics.drawString("\u8fd4\u56de\u6807\u9898\u5417\uff1f", 120, 68, Graphics.TOP | Graphics.HCENTER);
				screenGraphics.drawString("\uff08\u4e0d\u80fd\u5b58\u50a8\uff09", 120, 71 + fontHeight, Graphics.TOP | Graphics.HCENTER);
				screenGraphics.drawString("\u662f", 104, 74 + 2 * fontHeight, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawString("\u5426", 104, 79 + 3 * fontHeight, Graphics.TOP | Graphics.LEFT);
				// The step here is fontHeight + 5 because the options sit at 74 + 2 * fontHeight
				// and 79 + 3 * fontHeight.
				drawImageRegion(screenGraphics, images[3], 152, 168, 16, 16, Sprite.TRANS_NONE, 80, 74 + 2 * fontHeight + (fontHeight + 5) * item, Graphics.TOP | Graphics.LEFT);
				break;
			case 25:
				drawPanel(44, 72, 152, 3 * fontHeight + 14, 0);
				screenGraphics.setColor(0x723d1d);
				screenGraphics.drawString("\u79bb\u5f00\u5730\u7262\u5417\uff1f", 120, 77, Graphics.TOP | Graphics.HCENTER);
				screenGraphics.drawString("\u662f", 104, 82 + fontHeight, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawString("\u5426", 104, 84 + 2 * fontHeight, Graphics.TOP | Graphics.LEFT);
				drawImageRegion(screenGraphics, images[3], 152, 168, 16, 16, Sprite.TRANS_NONE, 80, 82 + fontHeight + (fontHeight + 2) * item, Graphics.TOP | Graphics.LEFT);
				break;
			case 30:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, clipWidth, screenHeight);

				screenGraphics.setColor(rgb(206, 103, 31));
				screenGraphics.fillRect(0, 240 / 2 - 8, 240, 240 / 2 + 8);
				// Layout 0 shows four labels 20 pixels apart from y 124, and any other layout
				// shows five from y 119. flags[1] chooses which label sits in the second row.
				if (bannerState == 0) {
					screenGraphics.drawImage(images[18], 0, 0, Graphics.TOP | Graphics.LEFT);
					screenGraphics.drawImage(images[28], 70, 220, Graphics.TOP | Graphics.LEFT);

					drawImageRegion(screenGraphics, sheetImage, 0, 0, 72, 18, Sprite.TRANS_NONE, 120, 124, Graphics.TOP | Graphics.HCENTER);
					drawImageRegion(screenGraphics, sheetImage, 108, 0, 36, 18, Sprite.TRANS_NONE, 120, 164, Graphics.TOP | Graphics.HCENTER);
					drawImageRegion(screenGraphics, sheetImage, 36, 18, 72, 18, Sprite.TRANS_NONE, 120, 184, Graphics.TOP | Graphics.HCENTER);

					if (flags[1] == 0) {
						drawImageRegion(screenGraphics, sheetImage, 108, 18, 36, 18, Sprite.TRANS_NONE, 120, 144, Graphics.TOP | Graphics.HCENTER);
					} else {
						drawImageRegion(screenGraphics, sheetImage, 72, 0, 36, 18, Sprite.TRANS_NONE, 120, 144, Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					screenGraphics.setColor(rgb(206, 103, 31));
					screenGraphics.fillRect(0, 240 / 2 - 8, 240, 240 / 2 + 8);

					screenGraphics.drawImage(images[18], 0, 0, Graphics.TOP | Graphics.LEFT);
					screenGraphics.drawImage(images[28], 70, 220, Graphics.TOP | Graphics.LEFT);

					drawImageRegion(screenGraphics, sheetImage, 0, 0, 72, 18, Sprite.TRANS_NONE, 120, 119, Graphics.TOP | Graphics.HCENTER);
					drawImageRegion(screenGraphics, sheetImage, 108, 0, 36, 18, Sprite.TRANS_NONE, 120, 159, Graphics.TOP | Graphics.HCENTER);
					drawImageRegion(screenGraphics, sheetImage, 36, 18, 72, 18, Sprite.TRANS_NONE, 120, 199, Graphics.TOP | Graphics.HCENTER);
					drawImageRegion(screenGraphics, sheetImage, 0, 36, 72, 18, Sprite.TRANS_NONE, 120, 179, Graphics.TOP | Graphics.HCENTER);

					if (flags[1] == 0) {
						drawImageRegion(screenGraphics, sheetImage, 108, 18, 36, 18, Sprite.TRANS_NONE, 120, 139, Graphics.TOP | Graphics.HCENTER);
					} else {
						drawImageRegion(screenGraphics, sheetImage, 72, 0, 36, 18, Sprite.TRANS_NONE, 120, 139, Graphics.TOP | Graphics.HCENTER);
					}
				}
				drawImageRegion(screenGraphics, images[3], 152, 168, 16, 16, Sprite.TRANS_NONE, 60, 126 + item % 100 * 20, Graphics.TOP | Graphics.LEFT);
				break;
			case 10: {
				screenGraphics.setColor(0);
				// Strips start every 12 pixels (240 / 20) and each grows to wipeHeight rows, so at
				// 12 they meet. 18 strips cover rows 0..215, and 20 cover the full 240.
				int stripCount = 18;
				if (wipeStep > 0) {
					stripCount += 2;
				}
				for (int i = 0; i < stripCount; i++) {
					screenGraphics.fillRect(0, i * 240 / 20, 240, wipeHeight);
				}
				break;
			}
			case 60:
				drawExtraMenu(screenGraphics);
				break;
			case 20: {
				int extraWidth = 4;
				if ((item >= 20 && item <= 27)) {
					extraWidth = 24;
				}
				drawPanel(44 - extraWidth, 72, 152 + extraWidth * 2, 64, 4);
				screenGraphics.setColor(0x723d1d);
				// Items 10..19 map to 65 + 3 * (item - 10), so item 12 gives 71. Items of 20 and
				// up map to 80 + item, so 20 gives 100.
				int textId = 65 + (item - 10) * 3;
				if (item >= 20) {
					textId = 80 + item;
				}
				// Pass 0 draws dark brown one pixel lower as a shadow. Pass 1 adds 0x8d, 0xc2 and
				// 0xe2, giving exactly 0xff in each channel, so white is drawn on top.
				for (int i = 0; i < 2; i++) {
					screenGraphics.setColor(rgb(0x72 + 0x8d * i, 0x3d + 0xc2 * i, 0x1d + 0xe2 * i));
					drawChar(textId, 84 - extraWidth / 2, 87 - i, Graphics.TOP | Graphics.LEFT);
					screenGraphics.drawString("\u83b7\u5f97\u4e86\uff01", 84 - extraWidth / 2, 112 - i, Graphics.TOP | Graphics.LEFT);
				}
				// Items 10..12 use 17-pixel icon cells, 13..18 share one 14 by 14 icon, and the
				// rest use a 24 by 24 icon.
				if (item <= 12) {
					drawImageRegion(screenGraphics, images[3], 180 + 17 * (item - 10), 180, 17, 14, Sprite.TRANS_NONE, 62, 84, Graphics.TOP | Graphics.LEFT);
				} else if (item <= 18) {
					drawImageRegion(screenGraphics, images[3], 163, 193, 14, 14, Sprite.TRANS_NONE, 62, 86, Graphics.TOP | Graphics.LEFT);
				} else {
					drawImageRegion(screenGraphics, images[3], 192, 120, 24, 24, Sprite.TRANS_NONE, 54, 84, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case 21:
				drawPanel(30, 86, 182, 48, 0);
				screenGraphics.setColor(rgb(0, 0, 0));
				screenGraphics.drawString("\u5b58\u50a8\u4e2d\u2026", 120, 104, Graphics.TOP | Graphics.HCENTER);
				break;
			case 29:
				drawRoomMap();
				break;
			case 3:
				drawMap();
				break;
			case 0:
				// gameTextIndex holds three bytes per text id, and the third is its length in
				// characters. The panel is that length times cjkCharWidth plus 10 pixels each
				// side, centred on the 240-pixel width.
				drawPanel((240 - cjkCharWidth * gameTextIndex[noticeTextId * 3 + 2]) / 2 - 10, 86, cjkCharWidth * gameTextIndex[noticeTextId * 3 + 2] + 10 * 2, fontHeight + 6, 1);
				screenGraphics.setColor(0xe0e0e0);
				drawChar(noticeTextId, 120, 90, Graphics.TOP | Graphics.HCENTER);
				screenGraphics.drawString("*\u952e\u8fdb\u5165\u66f4\u591a\u4e50\u8da3\uff01", 120, 140, Graphics.TOP | Graphics.HCENTER);
				break;
			case 1:
				screenGraphics.drawImage(blendImage, 0, 162, Graphics.TOP | Graphics.LEFT);
				if (item >= 0 && item <= 19 && configId != 79 && configId != 186 && configId != 99 && configId != 119 && configId != 139 && configId != 158) {
					drawPanel(0, 162 - fontHeight - 6, 98, fontHeight + 6, 1);
					screenGraphics.setColor(0xe0e0e0);

					if (item <= 6) {
						screenGraphics.drawImage(images[20 + item], 4, 130, Graphics.TOP | Graphics.LEFT);

						// Items 0..6 centre the label in the 66 pixels right of x 32, which leaves
						// room for the picture at the left. Other items centre it across the whole
						// 98-pixel panel.
						drawChar(150 + item, (66 - gameTextIndex[(150 + item) * 3 + 2] * cjkCharWidth) / 2 + 32, 162 - fontHeight - 6 + 4, Graphics.TOP | Graphics.LEFT);
						drawImageRegion(screenGraphics, images[3], 168, 168, 10, 16, Sprite.TRANS_NONE, 0, 155, Graphics.TOP | Graphics.LEFT);
					} else {
						drawChar(150 + item, (98 - gameTextIndex[(150 + item) * 3 + 2] * cjkCharWidth) / 2, 162 - fontHeight - 6 + 4, Graphics.TOP | Graphics.LEFT);
					}
				}
				break;
			case 36: {
				// Each column pair is mirrored around x 148/149. The first loop fades from white
				// at the centre to (0, n, m) at glowWidth. The second loop then overwrites the
				// inner columns with a core that runs from black to (0, green, blue), so the two loops
				// must run in this order. A zero width skips its loop, so its divisor is never
				// used.
				int green = 144 + nextRandom(17);
				int blue = 176 + nextRandom(25);
				for (int i = 0; i < glowWidth; i++) {
					screenGraphics.setColor(rgb(255 - 255 * i / glowWidth, 255 - (255 - green) * i / glowWidth, 255 - (255 - blue) * i / glowWidth));
					screenGraphics.fillRect(149 + i, 0, 1, 216);
					screenGraphics.fillRect(148 - i, 0, 1, 216);
				}
				for (int i = 0; i < coreWidth; i++) {
					screenGraphics.setColor(rgb(0, green * i / coreWidth, blue * i / coreWidth));
					screenGraphics.fillRect(149 + i, 0, 1, 216);
					screenGraphics.fillRect(148 - i, 0, 1, 216);
				}
				screenGraphics.setColor(0xffffff);
				/* Rising bars: speed, x, y, width, height */
				for (int i = 0; i < 50; i += 5) {
					if (animData[i + 0] > 0) {
						int barY = animData[i + 2];
						int height = animData[i + 4];
						if (barY < 0) {
							height += barY;
							barY = 0;
						}
						if (barY + height > 215) {
							height = 215 - barY;
						}
						screenGraphics.fillRect(animData[i + 1], barY, animData[i + 3], height);
						animData[i + 2] -= animData[i + 0];
						if (animData[i + 2] + animData[i + 4] < 0) {
							animData[i + 0] = 0;
						}
					}
				}
				if (bossPhase == 43) {
					screenGraphics.fillRect(141, 0, 16, 216);
				}
				if (bossPhase == 44) {
					screenGraphics.fillRect(134, 0, 30, 216);
				}
				if (bossPhase == 45) {
					screenGraphics.fillRect(126, 0, 46, 216);
				}
				if (bossPhase == 46) {
					screenGraphics.fillRect(137, 0, 24, 216);
				}
				if (bossPhase == 47) {
					screenGraphics.fillRect(147, 69, 3, 147);
				}
				if (bossPhase == 48) {
					screenGraphics.fillRect(147, 0, 3, 147);
				}
				break;
			}
			case 5:
				// Item 0 fills black and item 1 fills white.
				screenGraphics.setColor(0xffffff * item);
				screenGraphics.fillRect(0, 0, 240, 240);
				break;
			case 15:
				if (item == 0) {
					drawPanel(48, 84, 144, 48, 0);
					screenGraphics.setColor(rgb(0, 0, 0));
					screenGraphics.drawString("\u5185\u5fb7\u5c3d\u529b\u4e86", 120, 102, Graphics.TOP | Graphics.HCENTER);
				} else {
					screenGraphics.setColor(0 * item);
					screenGraphics.fillRect(0, 0, 240, 240);

					screenGraphics.setColor(0xe0e0e0);
					screenGraphics.drawString("\u6e38\u620f\u7ed3\u675f", 120, 102, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			case 2:
				renderSprites();
				break;
			case 31: {
				/* Loading screen with progress bar */
				if (config[4] == 1) {
				}
				int cx = clipWidth / 2;
				int cy = screenHeight / 2 - bottomInset;
				// Progress counts item % 100 out of 43 steps, so 43 gives 100 and 20 gives 46.
				// Item values of 100 and up switch the caption. Segment i lights when p exceeds i
				// * 10, so 46 lights five segments.
				int p = 100 * (item % 100) / 43;

				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, clipWidth, screenHeight - bottomInset);

				screenGraphics.setColor(0x253742);
				screenGraphics.fillRect(0, cy - 35, clipWidth, 70);
				screenGraphics.setColor(0x7a849c);
				screenGraphics.fillRect(0, cy - 36, clipWidth, 1);
				screenGraphics.fillRect(0, cy + 35, clipWidth, 1);

				screenGraphics.setColor(0xd0d0d0);
				if (item < 100) {
					screenGraphics.drawString("游戏准备中..." + p + "%", cx, cy - 33, Graphics.TOP | Graphics.HCENTER);
				} else {
					screenGraphics.drawString("读取中..." + p + "%", cx, cy - 33, Graphics.TOP | Graphics.HCENTER);
				}

				screenGraphics.drawString("(C) Examplesoft", cx, cy + 30, Graphics.BOTTOM | Graphics.HCENTER);

				for (int i = 0; i < 10; i++) {
					screenGraphics.setColor(p > i * 10 ? 0x98cfe7 : 0x345248);
					screenGraphics.fillRect(cx - 49 + i * 10, cy - 8, 8, 16);
				}
				break;
			}
			case 32: {
				/* Network notice (item 0) or connection error screen */
				int width = clipWidth;
				int height = screenHeight;
				int cx = width / 2;
				int cy = height / 2;
				int lineHeight = font.getHeight() + 4;
				screenGraphics.setColor(0xffffff);
				screenGraphics.fillRect(0, 0, width, height);
				screenGraphics.setColor(0xc0c0c0);
				// The grey box is drawn first, offset 2 pixels right and down, so the blue box
				// covers all but a shadow edge. Both are 12 lines tall around the centre.
				screenGraphics.fillRoundRect(6, cy - 6 * lineHeight + 2, width - 8, 12 * lineHeight, 8, 8);
				screenGraphics.setColor(0x4060c0);
				screenGraphics.fillRoundRect(4, cy - 6 * lineHeight, width - 8, 12 * lineHeight, 8, 8);
				// Item 0 shows the notice and stops. Any other item shows the error text, and item
				// 2 adds one more line.
				if (item == 0) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.drawString("Examplesoft \u306e\u30b5\u30a4\u30c8\u306b\u63a5\u7d9a\u3057\u3066\u3001", cx,
							cy - 5 * lineHeight + lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
					screenGraphics.drawString("\u65b0\u7740\u60c5\u5831\u3092\u53d6\u5f97\u3044\u305f\u3057\u307e\u3059\u3002",
							cx, cy - 4 * lineHeight + lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
					screenGraphics.drawString("\u63a5\u7d9a\u306b\u306f\u4e0b\u8a18\u306e\u8a2d\u5b9a\u304c\u5fc5\u8981\u3067\u3059\u3002",
							cx, cy - 1 * lineHeight, Graphics.HCENTER | Graphics.TOP);
					screenGraphics.drawString("?\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u63a5\u7d9a\u3000\u3000\u300c\u3059\u308b\u300d",
							cx, cy + 1 * lineHeight, Graphics.HCENTER | Graphics.TOP);
					screenGraphics.drawString("?\u30aa\u30d5\u30e9\u30a4\u30f3\u30e2\u30fc\u30c9\u3000\u300c\uff2f\uff26\uff26\u300d",
							cx, cy + 2 * lineHeight, Graphics.HCENTER | Graphics.TOP);
					screenGraphics.setColor(0x00ffff);
					screenGraphics.drawString("[\u63a5\u7d9a]\u3092\u9078\u629e\u3059\u308b\u3068\u901a\u4fe1\u3044\u305f\u3057\u307e\u3059",
							cx, cy + 4 * lineHeight, Graphics.HCENTER | Graphics.TOP);
					break;
				}
				screenGraphics.setColor(0xffff00);
				screenGraphics.drawString("\u25cf \u901a\u4fe1\u30a8\u30e9\u30fc\u3067\u3059 \u25cf", cx, cy - 5 * lineHeight,
						Graphics.HCENTER | Graphics.TOP);
				screenGraphics.setColor(0xffffff);
				screenGraphics.drawString("?\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u63a5\u7d9a\u3000\u3000\u300c\u3059\u308b\u300d",
						cx, cy - 3 * lineHeight, Graphics.HCENTER | Graphics.TOP);
				screenGraphics.drawString("?\u30aa\u30d5\u30e9\u30a4\u30f3\u30e2\u30fc\u30c9\u3000\u300c\uff2f\uff26\uff26\u300d",
						cx, cy - 2 * lineHeight, Graphics.HCENTER | Graphics.TOP);
				screenGraphics.drawString("\u30a2\u30d7\u30ea\u3092\u958b\u59cb\u3059\u308b\u524d\u306b\u3001\u3042\u3089\u304b\u3058\u3081",
						cx, cy + 0 * lineHeight, Graphics.HCENTER | Graphics.TOP);
				screenGraphics.drawString("\u4e0a\u8a18\u306e\u8a2d\u5b9a\u3092\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044\u3002\u3000\u3000",
						cx, cy + 1 * lineHeight, Graphics.HCENTER | Graphics.TOP);
				screenGraphics.drawString("\u307e\u305f\u96fb\u6ce2\u72b6\u6cc1\u306b\u3088\u3063\u3066\u63a5\u7d9a\u3067\u304d\u306a\u3044",
						cx, cy + 2 * lineHeight, Graphics.HCENTER | Graphics.TOP);
				screenGraphics.drawString("\u5834\u5408\u3082\u3054\u3056\u3044\u307e\u3059\u3002\u3000\u3000\u3000\u3000\u3000\u3000\u3000",
						cx, cy + 3 * lineHeight, Graphics.HCENTER | Graphics.TOP);
				if (item == 2) {
					screenGraphics.drawString("\u6c7a\u5b9a\u30ad\u30fc\u3067\u7d42\u4e86\u3057\u307e\u3059", cx,
							cy + 4 * lineHeight + lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
				}
				break;
			}
			case 35:
				if (effectKind == 1) {
					// Slot 0 is skipped. Each image frame is held for two animTimers counts.
					for (int i = 1; i < 32; i++) {
						if (effectTypes[i] == 25) {
							screenGraphics.drawImage(images[15 + animTimers[i] / 2], effectX[i], effectY[i], Graphics.TOP | Graphics.LEFT);
						}
					}
				} else if (effectKind == 2) {
					screenGraphics.setColor(rgb(255, 255, 0));
					for (int i = 0; i < 2; i++) {
						// The second line appears only from effectFrame 12 onward.
						if (i == 1 && effectFrame < 12) {
							continue;
						}
						// Adding 90 degrees reads a cosine from the sine table, wrapped back into
						// 0..359. The unshifted angle indexes angleTable directly, so
						// animData[2*i+1] must stay within 0..359. The table is scaled so that 127
						// means 1.0: length 100 at an entry of 127 reaches 100 pixels.
						int index = animData[2 * i + 1] + 90;
						while (index >= 360) {
							index -= 360;
						}
						// The line is drawn through the centre (119, 106), from centre plus radius
						// to centre minus radius. Each endpoint is then held inside 0..239 by
						// 0..215.
						int endX = 119 + animData[2 * i] * angleTable[index] / 127;
						int endY = 106 + animData[2 * i] * angleTable[animData[2 * i + 1]] / 127;
						int startX = 119 - animData[2 * i] * angleTable[index] / 127;
						int startY = 106 - animData[2 * i] * angleTable[animData[2 * i + 1]] / 127;
						if (endX < 0) {
							endX = 0;
						}
						if (endY < 0) {
							endY = 0;
						}
						if (startX < 0) {
							startX = 0;
						}
						if (startY < 0) {
							startY = 0;
						}
						if (endX > 240 - 1) {
							endX = 240 - 1;
						}
						if (startX > 240 - 1) {
							startX = 240 - 1;
						}
						if (endY > 216 - 1) {
							endY = 216 - 1;
						}
						if (startY > 216 - 1) {
							startY = 216 - 1;
						}
						screenGraphics.drawLine(endX, endY, startX, startY);
					}
				} else if (effectKind == 3) {
					screenGraphics.setColor(rgb(200, 250, 250));
					// The circle is drawn until its x falls to -50 or below, and then the whole
					// area is filled.
					if (animData[4] > -50) {
						screenGraphics.fillArc(animData[4], animData[5], animData[6], animData[6], 0, 360);
					} else {
						screenGraphics.fillRect(0, 0, 240, 240);
					}
				} else {
					// Even and odd frames alternate between a wider and a narrower beam, so the
					// beam flickers.
					if (frameCounter2 % 2 == 0) {
						screenGraphics.setColor(rgb(1, 150, 187));
						screenGraphics.fillRect(240 / 2 - 1 - 2, 0, 6, 86);

						screenGraphics.setColor(rgb(75, 230, 245));
						screenGraphics.fillRect(240 / 2 - 1 - 1, 0, 4, 86);

						screenGraphics.setColor(rgb(244, 255, 255));
						screenGraphics.fillRect(240 / 2 - 1, 0, 2, 86);
					} else {
						screenGraphics.setColor(rgb(1, 167, 202));
						screenGraphics.fillRect(240 / 2 - 1 - 1, 0, 4, 86);

						screenGraphics.setColor(rgb(223, 255, 255));
						screenGraphics.fillRect(240 / 2 - 1, 0, 2, 86);
					}
				}

				// From frame 10 the sprite is drawn at a random offset, and it is skipped whenever
				// nextRandom(8) returns 7.
				if (effectKind != 3 && effectFrame >= 10 && nextRandom(8) != 7) {
					drawImageRegion(screenGraphics, images[3], 48 + frameCounter2 % 2 * 24, 96, 24, 24, Sprite.TRANS_NONE, 105 + nextRandom(7), 81 + nextRandom(7), Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 33:
				screenGraphics.setColor(rgb(206, 103, 31));
				screenGraphics.fillRect(0, 240 / 2 - 8, 240, 240 / 2 + 8);
				screenGraphics.drawImage(images[18], 0, 0, Graphics.TOP | Graphics.LEFT);

				drawPanel(8, 8, 224, 224, 0);
				drawPanel(16, 12, 208, 24, 2);
				drawImageRegion(screenGraphics, images[0], 48, 0, 24, 24, Sprite.TRANS_NONE, 24, 10, Graphics.TOP | Graphics.LEFT);

				for (int i = 0; i < 9; i++) {
					if (i < 9 - 1) {
						screenGraphics.setColor(0x723d1d);
					} else {
						screenGraphics.setColor(0xffffff);
					}
					// layoutData from index 585 holds x and y pairs for the nine glyphs. The last
					// glyph is drawn in white.
					int glyphX = 118 + layoutData[585 + i * 2 + 0];
					int glyphY = 19 + layoutData[585 + i * 2 + 1];
					drawChar(99, glyphX, glyphY, Graphics.TOP | Graphics.HCENTER);
				}
				drawImageRegion(screenGraphics, images[3], 80, 193, 16, 17, Sprite.TRANS_NONE, 194, 16, Graphics.TOP | Graphics.LEFT);
				for (int i = 0; i < 8; i++) {
					drawPanel(38, 40 + i * (fontHeight + 10), 176, fontHeight + 6, 4);
					for (int j = 0; j < 2; j++) {
						if (j == 0) {
							screenGraphics.setColor(0x723d1d);
						} else {
							screenGraphics.setColor(0xffffff);
						}
						int textId = 92;
						// config[20..27] flags each row as unlocked. Locked rows show text 92.
						if (config[20 + i] == 1) {
							textId = 100 + i;
						}
						// j 0 draws the brown shadow and j 1 draws white one pixel higher. The row
						// pitch is a fixed 23, which the cursor also uses.
						drawChar(textId, 52, 43 + i * 23 - j, Graphics.TOP | Graphics.LEFT);
					}
				}
				drawImageRegion(screenGraphics, images[3], 152, 168, 16, 16, Sprite.TRANS_NONE, 16, 40 + 23 * item, Graphics.TOP | Graphics.LEFT);
				break;
			case 37:
				for (int i = 0; i < 12; i++) {
					// Slots of four ints start at index 1: kind, x and y. Kind 0 is empty, and
					// kind k draws cell k - 1 of 17-pixel cells.
					if (animData[1 + i * 4 + 0] > 0) {
						drawImageRegion(screenGraphics, images[3], 104 + 17 * (animData[1 + i * 4 + 0] - 1), 96, 14, 16, Sprite.TRANS_NONE, animData[1 + i * 4 + 1], animData[1 + i * 4 + 2], Graphics.TOP | Graphics.LEFT);
					}
				}
				break;
			case 24: {
				// extraDests is the count of extra destinations, one per 10 in flags[1]. The panel moves
				// up 8 pixels and grows by one row for each.
				int extraDests = flags[1] / 10;
				int panelX = 42;
				int panelY = 74 - 8 * extraDests;
				drawPanel(panelX, panelY, 156, 68 + fontHeight * extraDests + 10 + extraDests * 2, 0);
				screenGraphics.setColor(0x723d1d);
				int y = panelY + 5;
				screenGraphics.drawString("\u5230\u54ea\u91cc\u53bb\u554a\uff1f", 120, y, Graphics.TOP | Graphics.HCENTER);
				y += fontHeight + 5;
				screenGraphics.drawString("\u5bc6\u6797", 96, y, Graphics.TOP | Graphics.LEFT);
				y += fontHeight + 2;
				if (extraDests >= 1) {
					screenGraphics.drawString("\u83ab\u7f57\u5c9b", 96, y, Graphics.TOP | Graphics.LEFT);
					y += fontHeight + 4;
				}
				if (extraDests >= 2) {
					screenGraphics.drawString("\u6d77\u8d3c\u7684\u7a9d", 96, y, Graphics.TOP | Graphics.LEFT);
					y += fontHeight + 2;
				}
				if (extraDests >= 3) {
					screenGraphics.drawString("\u795e\u4e4b\u5c71", 96, y, Graphics.TOP | Graphics.LEFT);
					y += fontHeight + 2;
				}
				if (extraDests >= 4) {
					screenGraphics.drawString("\u5149\u4e4b\u795e\u6bbf", 96, y, Graphics.TOP | Graphics.LEFT);
					y += fontHeight + 2;
				}
				screenGraphics.drawString("\u505c\u6b62", 96, y, Graphics.TOP | Graphics.LEFT);

				drawImageRegion(screenGraphics, images[3], 152, 168, 16, 16, Sprite.TRANS_NONE, 73, panelY + 10 + fontHeight + (fontHeight + 3) * item, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 39:
			case 40:
				// Only item 0 paints the backdrop. Type 40 then draws a page, and type 39 a stage
				// panel.
				if (item == 0) {
					screenGraphics.setColor(rgb(206, 103, 31));
					screenGraphics.fillRect(0, 240 / 2 - 8, 240, 240 / 2 + 8);
					screenGraphics.drawImage(images[18], 0, 0, Graphics.TOP | Graphics.LEFT);

					screenGraphics.drawImage(images[28], 70, 220, Graphics.TOP | Graphics.LEFT);
				}
				if (entryTypes[l] == 40) {
					drawPage(item);
				} else {
					drawTextPage(item);
				}
				break;
			case 8: {
				int grey = effectPhase[item];
				// Phases of 300 and up lose 300 to give the grey level, so 350 draws at 50.
				if (grey >= 300) {
					grey -= 300;
				}
				screenGraphics.setColor(rgb(grey, grey, grey));

				// An x of 255 means centre horizontally.
				if (effectParam1[item] == 255) {
					drawChar(effectIds[item], 240 / 2, effectParam2[item], Graphics.TOP | Graphics.HCENTER);
				} else {
					drawChar(effectIds[item], effectParam1[item], effectParam2[item], Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case 50:
				// State 101 gets the orange backdrop behind the header.
				if (stateArgs[0] == 101) {
					screenGraphics.setColor(rgb(206, 103, 31));
					screenGraphics.fillRect(0, 240 / 2 - 8, 240, 240 / 2 + 8);
					screenGraphics.drawImage(images[18], 0, 0, Graphics.TOP | Graphics.LEFT);

					screenGraphics.drawImage(images[28], 70, 220, Graphics.TOP | Graphics.LEFT);
				}
				drawAboutPanel(screenGraphics);
				break;

			}
		}
	}

    /**
     * entryCount must stay below 64, the size of both arrays.
     */
    public void enqueue(int type, int arg) {
        SplashScreen2.entryTypes[entryCount] = type;
        SplashScreen2.entryArgs[entryCount] = arg;
        entryCount++;
    }

    /**
     * Walks the links depth first. A timer of -1 marks a visited entry so that a cycle stops. An
     * entry whose timer is already nonzero still gets its offsets zeroed, but its links are not
     * followed.
     */
    public void markReachable(int spriteIndex) {
        velocityX[spriteIndex] = 0;
        velocityY[spriteIndex] = 0;
        if (entityTimer[spriteIndex] != 0) {
            return;
        }
        SplashScreen2.entityTimer[spriteIndex] = -1;
        // Linked indices are packed two decimal digits each
        if (entityCounter[spriteIndex] != 0) {
            // Example: 3051207 yields links 7, 12, 5 and 3. Index 0 and indices above 99 cannot be
            // linked.
            if (entityCounter[spriteIndex] % 100 > 0) {
                markReachable(entityCounter[spriteIndex] % 100);
            }
            if (entityCounter[spriteIndex] / 100 % 100 > 0) {
                markReachable(entityCounter[spriteIndex] / 100 % 100);
            }
            if (entityCounter[spriteIndex] / 10000 % 100 > 0) {
                markReachable(entityCounter[spriteIndex] / 10000 % 100);
            }
            if (entityCounter[spriteIndex] / 1000000 % 100 > 0) {
                markReachable(entityCounter[spriteIndex] / 1000000 % 100);
            }
        }
    }

    public void attackUnit(int attacker, int defender, int hitX, int hitY, int attackDir) {
        // A defender already in state 3 takes nothing, and the attacker-side effects below are
        // skipped as well.
        if (entityState[defender] == 3) {
            return;
        }
        entityState[defender] = 3;
        entityTimer[defender] = 0;
        int attackerX = spriteX[attacker] + unitWidth[attacker] / 2;
        int attackerY = spriteY[attacker] + unitHeight[attacker] / 2;
        int defenderX = spriteX[defender] + unitWidth[defender] / 2;
        int defenderY = spriteY[defender] + unitHeight[defender] / 2;
        if (defender == 0) {
            queueSound(7);
        } else {
            queueSound(8);
        }
        if (unitType[defender] == 50) {
            spawnObject(51, defenderX, defenderY, 0, 0);
            unitType[defender] = -1;
            queueSound(8);
        } else {
            int damage;
            // && binds tighter than ||, so type 25 qualifies only when its linked unit is type 38.
            // These types deal a fixed share of the defender's stat 0: one eighth against unit 0
            // and one quarter against any other unit.
            if (unitType[attacker] == 30 || unitType[attacker] == 55 ||
                    unitType[attacker] == 66 || unitType[attacker] == 36 ||
                    unitType[attacker] == 25 && unitType[entityCounter[attacker]] == 38 ||
                    unitType[attacker] == 61) {
                damage = 8;
                if (defender != 0) {
                    damage = 4;
                }
                damage = getObjStat(defender, 0) / damage;
            } else {
                int power = getObjStat(attacker, 1);
                if (unitType[attacker] == 23) {
                    power = getObjStat(entityCounter[attacker], 1);
                }
                if (unitType[attacker] == 18 || unitType[attacker] == 32 ||
                        unitType[attacker] == 25 || unitType[attacker] == 28) {
                    power = entitySubtype[attacker];
                }
                // Example: attack 40 against a stat 2 of 30 gives (40 - 10) * 800 / 1000 = 24 when
                // nextRandom returns 50.
                power = (power - getObjStat(defender, 2) / 3) * (750 + nextRandom(101)) / 1000;
                damage = power;
            }
            if (attackDir >= 0 && unitType[attacker] == 105) {
                damage = damage * 3 / 2;
            }
            // Damage is clamped to 1..99, so every hit costs at least 1.
            if (damage < 1) {
                damage = 1;
            }
            if (damage > 99) {
                damage = 99;
            }
            SplashScreen2.hitPoints[defender] -= damage;
            // A bar that lands on 0 or below is defeated; a boss also sets bossSlot.
            if (SplashScreen2.hitPoints[defender] <= 0) {
                SplashScreen2.hitPoints[defender] = 0;
                if (unitType[defender] == 114 || unitType[defender] == 115 || unitType[defender] == 116) {
                    bossSlot = 100;
                    // This overrides the timer zeroed at the start of the hit.
                    entityTimer[defender] = 3;
                }
            }
            // Positions are in hundredths of a pixel. The number object keeps the defender in
            // entityTimer, the damage in entityCounter and -300 in entityAux. A result of 0 or
            // less means nothing was spawned.
            int numberSlot = spawnObject(43,
                    spriteX[defender] + unitWidth[defender] / 2 * 100 - 400,
                    spriteY[defender] - 400, 0, 0);
            if (numberSlot > 0) {
                entityTimer[numberSlot] = defender;
                entityCounter[numberSlot] = damage;
                SplashScreen2.entityAux[numberSlot] = -300;
            }
            if (unitType[attacker] == 23 || unitType[attacker] == 25) {
                attackerX -= velocityX[attacker] * 3;
                attackerY -= velocityY[attacker] * 3;
            }
            // The defender's facing is set from the larger axis of the attacker's offset. When attackDir
            // is given, it is set opposite to attackDir. Otherwise the defender turns toward the
            // attacker's center on its current axis. Type 36 leaves the facing unchanged.
            if (unitType[attacker] == 28 || unitType[attacker] == 25 || unitType[attacker] == 18) {
                if (absoluteValue(velocityX[attacker]) >= absoluteValue(velocityY[attacker])) {
                    dirs[defender] = 2;
                    if (velocityX[attacker] < 0) {
                        dirs[defender] = 3;
                    }
                } else {
                    dirs[defender] = 0;
                    if (velocityY[attacker] < 0) {
                        dirs[defender] = 1;
                    }
                }
            } else if (unitType[attacker] != 36) {
                if (attackDir >= 0) {
                    switch (attackDir) {
                        case 0: {
                            dirs[defender] = 1;
                            break;
                        }
                        case 1: {
                            dirs[defender] = 0;
                            break;
                        }
                        case 2: {
                            dirs[defender] = 3;
                            break;
                        }
                        case 3: {
                            dirs[defender] = 2;
                        }
                    }
                } else if (dirs[defender] <= 1) {
                    if (attackerY < defenderY) {
                        dirs[defender] = 0;
                    } else {
                        dirs[defender] = 1;
                    }
                } else if (attackerX < defenderX) {
                    dirs[defender] = 2;
                } else {
                    dirs[defender] = 3;
                }
            }
            // A hit on unit 0 resets the combo counters and spawns object 6 at (type - 9, n - 9)
            // times 100. An empty bar clears pendingState.
            if (defender == 0) {
                pulse(4);
                playerFrame = 0;
                chainCount = 0;
                hudRedrawMask |= 2;
                chargeCount = 0;
                hudRedrawMask |= 1;
                invulnTimer = 1;
                spawnObject(6, (hitX - 9) * 100, (hitY - 9) * 100, 0, 0);
                if (hitPoints[0] == 0) {
                    pendingState = -1;
                }
            } else if (114 <= unitType[defender] && unitType[defender] <= 116) {
                expBarBlink = 1;
            }
        }
        // This runs even after the type 50 branch. With flags[15] set, type 23 fires two shots
        // perpendicular to its facing, 12 pixels to either side, and is then deactivated.
        if (unitType[attacker] == 23) {
            if (flags[15] == 1) {
                switch (dirs[attacker]) {
                    case 2:
                    case 3:
                    {
                        spawnShot(spriteX[attacker], spriteY[attacker] - 1200, 0, defender);
                        spawnShot(spriteX[attacker], spriteY[attacker] + 1200, 1, defender);
                        break;
                    }
                    case 0:
                    case 1: {
                        spawnShot(spriteX[attacker] - 1200, spriteY[attacker], 2, defender);
                        spawnShot(spriteX[attacker] + 1200, spriteY[attacker], 3, defender);
                    }
                }
            }
            deactivateSprite(attacker);
        }
        // These attacker types are removed after one hit. Type 25 with no link leaves object 24
        // behind, 6 pixels up and to the left.
        if (unitType[attacker] == 32 || unitType[attacker] == 25 || unitType[attacker] == 18 || unitType[attacker] == 28) {
            if (unitType[attacker] == 25 && entityCounter[attacker] == 0) {
                spawnObject(24, spriteX[attacker] - 600, spriteY[attacker] - 600, 0, 0);
            }
            unitType[attacker] = -1;
        }
        if (unitType[attacker] == 61) {
            unitType[attacker] = -1;
            spawnObject(39, spriteX[attacker], spriteY[attacker], 0, 0);
        }
    }

    // Returns tile id * 10 + collision class for the pixel position
    public int getTileCode(int x, int y) {
        // Positions outside the map yield 30, which is id 3 with class 0.
        int tileId = 3;
        byte tileClass = 0;
        if (0 <= x && x < mapWidth * 24 && 0 <= y && y < mapHeight * 24) {
            tileId = mapFlags[y / 24 * mapWidth + x / 24];
            // -1 means no overlay, so the class comes from the stage's background tile and the id
            // reported is 0.
            if (tileId == -1) {
                tileId = 0;
                tileClass = labelBytes[48 + 80 * stage +
                        mapTiles[y / 24 * mapWidth + x / 24]];
            } else {
                // Overlay ids below 48 share one class table. Higher ids read the stage's 80-byte
                // block shifted by 16, so id 48 reads block entry 64.
                tileClass = tileId < 48 ? labelBytes[tileId] : labelBytes[48 + 80 * stage + tileId + 16];
                // Class 4 defers to the background tile underneath.
                if (tileClass == 4) {
                    tileClass = labelBytes[48 + 80 *stage + mapTiles[y / 24 * mapWidth + x / 24]];
                }
                // Class 5 blocks only the lower 12 rows of the tile.
                if (tileClass == 5) {
                    tileClass = (byte) (y % 24 < 12 ? 0 : 5);
                }
            }
        }
        // Example: overlay 18 with class 0 gives 180, and callers divide by 10 to get 18.
        return tileId * 10 + tileClass;
    }

    public int interactTile(int x, int y) {
        // While input is locked, no tile reacts.
        if (BillingUtil.isLocked()) {
            return 0;
        }
        int tileId = getTileCode(x, y) / 10;
        // Only overlays 18 and 19 toggle, and 1 is returned when one did.
        if (tileId == 18 || tileId == 19) {
            toggleTile(tileId, x / 24, y / 24);
            return 1;
        }
        return 0;
    }

    public int getSpawnAt(int x, int y) {
        int slot = 0;
        // Reuses the type 22 object on this overlay-35 tile, matched by its top-left corner, or
        // else spawns one. Returns 0 on any other tile.
        if (getTileCode(x, y) / 10 == 35) {
            for (int i = 1; i < 96; ++i) {
                if (unitType[i] != 22) continue;
                if (spriteX[i] == x / 24 * 24 * 100 && spriteY[i] == y / 24 * 24 * 100) {
                    slot = i;
                    break;
                }
            }
            if (slot == 0) {
                slot = spawnObject(22, x / 24 * 24 * 100, y / 24 * 24 * 100, 0, 0);
            }
        }
        return slot;
    }

    public int clearTile(int x, int y) {
        // Overlay 6 clears only while flags[13] is 1.
        if (getTileCode(x, y) / 10 == 6 && flags[13] == 1) {
            int tileX = x / 24;
            int tileY = y / 24;
            mapFlags[tileX + tileY * mapWidth] = -1;
            drawTile(tileX, tileY);
            if (stageIndex == 12 && cellIndex == stageTable[61] + 7 && tileX == 1 && tileY == 24) {
                mapFlags[1 + 24 * mapWidth] = 25;
                // 2400 and 57600 are tile (1, 24) in hundredths of a pixel: 1 * 24 * 100 and 24 *
                // 24 * 100.
                spawnObject(62, 2400, 57600, 0, 0);
            }
            spawnObject(51, tileX * 24 * 100, tileY * 24 * 100, 0, 0);
            queueSound(8);
            return 1;
        }
        return 0;
    }

    public int pushBlock(int spriteIndex, int tileX, int tileY) {
        int pushed = 0;
        int tx;
        int ty;
        // Facing 1 moves down, 2 left and 3 right. Facing 0 and any other value move up.
        switch (dirs[spriteIndex]) {
            case 1: {
                tx = 0;
                ty = 1;
                break;
            }
            case 2: {
                tx = -1;
                ty = 0;
                break;
            }
            case 3: {
                tx = 1;
                ty = 0;
                break;
            }
            default: {
                tx = 0;
                ty = -1;
            }
        }
        // The unit's center must be on the near side of its tile's center along its facing. The
        // next tile must lie inside the map, have background class 0 and carry no overlay.
        if (0 <= tileX + tx && tileX + tx < mapWidth && 0 <= tileY + ty && tileY + ty < mapHeight && (dirs[spriteIndex] == 3 &&
                spriteX[spriteIndex] / 100 + unitWidth[spriteIndex] / 2 < tileX * 24 + 12 ||
                dirs[spriteIndex] == 2 && spriteX[spriteIndex] / 100 + unitWidth[spriteIndex] / 2 > tileX * 24 + 12 ||
                dirs[spriteIndex] == 0 && spriteY[spriteIndex] / 100 + unitHeight[spriteIndex] / 2 > tileY * 24 + 12 ||
                dirs[spriteIndex] == 1 && spriteY[spriteIndex] / 100 + unitHeight[spriteIndex] / 2 < tileY * 24 + 12) &&
                labelBytes[48 + 80 * stage + mapTiles[(tileY + ty) * mapWidth + (tileX + tx)]] == 0 &&
                mapFlags[(tileY + ty) * mapWidth + (tileX + tx)] == -1) {
            int blocked = 0;
            // A type 55 object on the destination tile blocks the push.
            for (int i = 1; i < 96; ++i) {
                if (unitType[i] != 55) continue;
                if (spriteX[i] == (tileX + tx) * 24 * 100 &&
                        spriteY[i] == (tileY + ty) * 24 * 100) {
                    blocked = 1;
                }
            }
            if (blocked == 0) {
                int spawnType = 50;
                if (mapFlags[tileX + tileY * mapWidth] == 7) {
                    spawnType = 52;
                }
                // The new object takes unit 0's facing and is offset 6 pixels (600) along the push
                // direction.
                int spriteIndexFromSpawn = spawnObject(spawnType, tileX * 24 * 100, tileY * 24 * 100, dirs[0], 0);
                if (spriteIndexFromSpawn > 0) {
                    velocityX[spriteIndexFromSpawn] = tx * 6 * 100;
                    velocityY[spriteIndexFromSpawn] = ty * 6 * 100;
                }
                // The source tile loses its overlay and is redrawn, and the method returns 1.
                mapFlags[tileX + tileY * mapWidth] = -1;
                drawTile(tileX, tileY);
                pushed = 1;
            }
        }
        return pushed;
    }

    public int countActiveUnits() {
        int count = 0;
        for (int i = 0; i < 96; ++i) {
            // Counts types 100 to 111 inclusive, including unit 0.
            if (100 > unitType[i] || unitType[i] > 111) continue;
            ++count;
        }
        return count;
    }

    /**
     * Runs one frame of play: player input and states, behaviour for slots 1–95, movement with map
     * clamping, camera, contacts, pickups, room exits and triggers, then the queued state change.
     * Positions are in hundredths of a pixel, and tiles are 24 px (2400 units). Slot 0 is always
     * the player, and unitType -1 marks a free slot.
     */
    public void updateGame() {
        // hudRedrawMask starts each frame with bits 0–4 set, and later lines OR more bits into it.
        hudRedrawMask = 31;
        try {
            // flags[4] is the level. Once it reaches 2 without fullVersion, the confirm runs every
            // frame. Refusing ends the MIDlet, while accepting saves and sets state 100. An
            // exception is only printed, and the frame goes on.
            if (!fullVersion && flags[4] >= 2)
                if (!paymentGateway.purchase(1, "付费后可永久开启游戏。")) {
                    GameCanvas.midlet.notifyDestroyed();
                } else {
                    fullVersion = true;
                    saveSettings();
                    GameCanvas.showScreen(new SplashScreen("恭喜转为正式版"));
                    menuTab = 0;
                    gameState = 100;
                }
        } catch (Exception e) {
            System.out.println("报错！");
        }
        if (hazardGraceTimer < 20) hazardGraceTimer++;
        if (cooldownTimer > 0) cooldownTimer--;
        if (entityState[0] != 3 && entityState[0] != 4 && entityState[0] != 5 && entityState[0] != 7) {
            velocityX[0] = 0;
            velocityY[0] = 0;
            int walkSpeed = 800;
            if (entityState[0] == 1) walkSpeed = 200;
            if (entityState[0] == 1 && chargeCount >= 3) walkSpeed = 0;
            // Walking is locked while chargeCount is 8 or more.
            if (entityState[0] != 1 && chargeCount < 8) {
                // Each mask accepts either of two key bits. dirs values are 0 up, 1 down, 2 left,
                // 3 right. Vertical keys are read only when no horizontal offset was set, so
                // horizontal wins on diagonals.
                if ((keyState & 0x2010) != 0) {
                    dirs[0] = 2;
                    velocityX[0] = -walkSpeed;
                } else if ((keyState & 0x4040) != 0) {
                    dirs[0] = 3;
                    velocityX[0] = walkSpeed;
                }
                if (velocityX[0] == 0) {
                    if ((keyState & 0x1004) != 0) {
                        dirs[0] = 0;
                        velocityY[0] = -walkSpeed;
                    } else if ((keyState & 0x8100) != 0) {
                        dirs[0] = 1;
                        velocityY[0] = walkSpeed;
                    }
                }
            }
        }
        if (entityState[0] == 0) {
            if (hitPoints[0] > 0) {
                // 0xf154 is the union of the four direction masks, so any direction key flips bit
                // 0 of entityTimer[0].
                if ((keyState & 0xf154) != 0) entityTimer[0] ^= 1;
                if ((keyState & 0x102aa) != 0) {
                    if (cooldownTimer == 0 && liveShotCount < 2) {
                        chargeCount = 1;
                        // Starting at 0 instead of 1 means the charge branch in state 1, which
                        // needs chargeCount >= 1, never runs.
                        if (flags[49] == 10) chargeCount = 0;
                        weaponId = -1;
                        entityState[0] = 1;
                        cooldownTimer = 5;
                        entityTimer[0] = 0;
                    }
                } else if (keyAction == 18 || keyAction == 11 || keyAction == 0) {
                    if (flags[11] + flags[12] > 0 && chargeCount < 3) selectTech(1);
                } else if (keyAction == 10)
                    if (!fullVersion) upgradeNoticeTimer = 50;
                    else {
                        animFrame = 0;
                        stateArgs[0] = gameState;
                        shopCursor = 0;
                        gameState = 170;
                    }
            }
        } else if (entityState[0] == 1) {
            // Holding fire in state 1 charges chargeCount. With flags[49] == 11, from 8 onward it
            // cycles 8, 9, 8 (10 wraps to 8) and selects weapon 11. With flags[49] == 12, it locks
            // at 10 and selects weapon 12. Releasing resets it to 0 and advances entityTimer.
            if (chargeCount >= 1 && (keyState & 0x102aa) != 0) {
                chargeCount++;
                if (flags[49] == 11 && chargeCount >= 8) {
                    weaponId = 11;
                    if (chargeCount > 9) chargeCount = 8;
                }
                if (flags[49] == 12 && chargeCount >= 10) {
                    weaponId = 12;
                    chargeCount = 10;
                }
            } else {
                entityTimer[0]++;
                chargeCount = 0;
                // Weapon 12 turns the release into a jump (state 7) starting at jump frame 2. The
                // shot code below then finds no matching weapon.
                if (weaponId == 12) {
                    queueSound(6);
                    entityState[0] = 7;
                    platformSlot = 0;
                    entityTimer[0] = 2;
                    altitudes[0] = 216 * angleTable[10];
                    entityCounter[0] = 0;
                }
                if (entityTimer[0] == 2) {
                    // The shot starts 600 units (6 px) in from the player's corner on each axis,
                    // then 1200 units (12 px) further in the facing direction. Facing up gives (x
                    // + 600, y - 600).
                    int dist = 600;
                    int targetX, targetY;
                    switch (dirs[0]) {
                        case 1:
                            targetX = spriteX[0] + dist;
                            targetY = spriteY[0] + dist + 1200;
                            break;
                        case 2:
                            targetX = spriteX[0] + dist - 1200;
                            targetY = spriteY[0] + dist;
                            break;
                        case 3:
                            targetX = spriteX[0] + dist + 1200;
                            targetY = spriteY[0] + dist;
                            break;
                        default:
                            targetX = spriteX[0] + dist;
                            targetY = spriteY[0] + dist - 1200;
                            break;
                    }
                    if (weaponId == -1) spawnShot(targetX, targetY, dirs[0], 0);
                    else if (weaponId == 11) {
                        // Base angles for dirs 0..3 (up, down, left, right) are 90, 270, 180 and
                        // 0. The side shots are offset by ±30, so facing right gives 0, 330 and 30
                        // after the +360 modulo.
                        int baseAngle = new int[]{90, 270, 180, 0}[dirs[0]];
                        int shots = 0;
                        for (int shot = 0; shot < 3; shot++) {
                            int angle = baseAngle;
                            if (shot == 1) angle = baseAngle - 30;
                            if (shot == 2) angle = baseAngle + 30;
                            int spawnEntity = spawnObject(25, targetX, targetY, (angle + 360) % 360, 0);
                            if (spawnEntity > 0) {
                                shots++;
                                entityTimer[spawnEntity] = 2;
                                entityCounter[spawnEntity] = 0;
                                entityAux[spawnEntity] = (angle + 360) % 360;
                                entitySubtype[spawnEntity] = getObjStat(0, 1);
                            }
                        }
                        // spawnObject returns a slot above 0 on success, since slot 0 is the
                        // player. The call here runs only if at least one shot spawned.
                        if (shots > 0) queueSound(17);
                    }
                }
                if (entityTimer[0] >= 3) {
                    entityState[0] = 0;
                    entityTimer[0] = 0;
                }
            }
        } else if (entityState[0] == 3) {
            // Knockback passes -12, -9, -6 and -3 over four frames, then returns to state 0.
            setObjVelocity(0, entityTimer[0] * 3 - 12);
            if (++entityTimer[0] >= 4) {
                entityTimer[0] = 0;
                entityState[0] = 0;
            }
        } else if (entityState[0] == 4) {
            boolean scrolled = false;
            if (scrollAxis == 1) {
                // Before the hand-off, the camera scrolls 800 units per frame toward the followed
                // slot's direction. It stops once the player sits 48–144 px from the edge
                // vertically, or 48–168 px horizontally. The snap lines stop overshoot.
                if (dirs[launcherState / 100] == 0 && spriteY[0] - scrollOffset < 14400) {
                    scrolled = true;
                    scrollOffset -= 800;
                    if (spriteY[0] - scrollOffset >= 14400) scrollOffset = spriteY[0] - 14400;
                }
                if (dirs[launcherState / 100] == 1 && spriteY[0] - scrollOffset > 4800) {
                    scrolled = true;
                    scrollOffset += 800;
                    if (spriteY[0] - scrollOffset <= 4800) scrollOffset = spriteY[0] - 4800;
                }
            } else {
                if (dirs[launcherState / 100] == 2 && spriteX[0] - scrollOffset < 16800) {
                    scrolled = true;
                    scrollOffset -= 800;
                    if (spriteX[0] - scrollOffset >= 16800) scrollOffset = spriteX[0] - 16800;
                }
                if (dirs[launcherState / 100] == 3 && spriteX[0] - scrollOffset > 4800) {
                    scrolled = true;
                    scrollOffset += 800;
                    if (spriteX[0] - scrollOffset <= 4800) scrollOffset = spriteX[0] - 4800;
                }
            }
            drawVisibleRows();
            // launcherState packs the followed slot times 100 plus a frame count, so 4205 is slot 42,
            // frame 5. The increment sits behind the &&, so the count only advances on frames when
            // the camera did not move. The hand-off happens after 10 such frames.
            if (!scrolled && ++launcherState % 100 >= 10) {
                int launcherSlot = launcherState / 100;
                dirs[0] = dirs[launcherSlot];
                int[] dirDeltas = {0, -12, 0, 12, -12, 0, 12, 0};
                // dirDeltas holds (dx, dy) pairs in pixels for each direction. The player is
                // placed 12 px beyond the followed slot, so facing left gives x - 1200.
                spriteX[0] = spriteX[launcherSlot] + dirDeltas[dirs[0] * 2 + 0] * 100;
                spriteY[0] = spriteY[launcherSlot] + dirDeltas[dirs[0] * 2 + 1] * 100;
                spawnObject(39, spriteX[0], spriteY[0], 0, 0);
                setObjVelocity(0, 16);
                queueSound(11);
                pulse(5);
                entityState[0] = 5;
                launcherState = 0;
                entityTimer[launcherSlot] = 0;
            }
        } else if (entityState[0] == 5) {
            if (frameCounter2 % 2 == 0) spawnObject(39, spriteX[0], spriteY[0], 0, 0);
            // In state 5 the player steers only across the travel axis, by ±200 per frame up to
            // ±800.
            if (dirs[0] <= 1) {
                if ((keyState & 0x2010) != 0) {
                    velocityX[0] -= 200;
                    if (velocityX[0] <= -800) velocityX[0] = -800;
                }
                if ((keyState & 0x4040) != 0) {
                    velocityX[0] += 200;
                    if (velocityX[0] >= 800) velocityX[0] = 800;
                }
            } else {
                if ((keyState & 0x1004) != 0) {
                    velocityY[0] -= 200;
                    if (velocityY[0] <= -800) velocityY[0] = -800;
                }
                if ((keyState & 0x8100) != 0) {
                    velocityY[0] += 200;
                    if (velocityY[0] >= 800) velocityY[0] = 800;
                }
            }
        } else if (entityState[0] == 7) {
            // In the jump, a key on the other axis moves the current speed magnitude onto that
            // axis. A key along the current axis accelerates by 200 up to 1200. With no key, each
            // axis brakes by 100 per frame to 0.
            if ((keyState & 0x1004) != 0) {
                dirs[0] = 0;
                if (velocityX[0] != 0) {
                    velocityY[0] = -absoluteValue(velocityX[0]);
                    velocityX[0] = 0;
                } else {
                    velocityY[0] -= 200;
                    if (velocityY[0] <= -1200) velocityY[0] = -1200;
                }
            } else if ((keyState & 0x8100) != 0) {
                dirs[0] = 1;
                if (velocityX[0] != 0) {
                    velocityY[0] = absoluteValue(velocityX[0]);
                    velocityX[0] = 0;
                } else {
                    velocityY[0] += 200;
                    if (velocityY[0] >= 1200) velocityY[0] = 1200;
                }
            } else if ((keyState & 0x2010) != 0) {
                dirs[0] = 2;
                if (velocityY[0] != 0) {
                    velocityX[0] = -absoluteValue(velocityY[0]);
                    velocityY[0] = 0;
                } else {
                    velocityX[0] -= 200;
                    if (velocityX[0] <= -1200) velocityX[0] = -1200;
                }
            } else if ((keyState & 0x4040) != 0) {
                dirs[0] = 3;
                if (velocityY[0] != 0) {
                    velocityX[0] = absoluteValue(velocityY[0]);
                    velocityY[0] = 0;
                } else {
                    velocityX[0] += 200;
                    if (velocityX[0] >= 1200) velocityX[0] = 1200;
                }
            } else {
                if (velocityX[0] > 0) {
                    velocityX[0] -= 100;
                    if (velocityX[0] < 0) velocityX[0] = 0;
                }
                if (velocityX[0] < 0) {
                    velocityX[0] += 100;
                    if (velocityX[0] > 0) velocityX[0] = 0;
                }
                if (velocityY[0] > 0) {
                    velocityY[0] -= 100;
                    if (velocityY[0] < 0) velocityY[0] = 0;
                }
                if (velocityY[0] < 0) {
                    velocityY[0] += 100;
                    if (velocityY[0] > 0) velocityY[0] = 0;
                }
            }
            // The jump arc runs over entityTimer. Frames 0–8 rise through angleTable 0, 10, ...,
            // 80. Frames 9–28 hold the peak, 216 * 127 = 27432. Frames 29–37 fall, and frame 38
            // returns to state 0.
            if (entityTimer[0] < 9) altitudes[0] = 216 * angleTable[entityTimer[0] * 10 % 360];
            else if (entityTimer[0] < 29) altitudes[0] = 216 * 127;
            else altitudes[0] = 216 * 127 - 216 * angleTable[(entityTimer[0] - 29) * 10 % 360];
            if (entityTimer[0] == 2) queueSound(6);
            // Shots during the jump need flags[18] == 1 and a jump frame from 4 to 28.
            // entityCounter counts 7 down before the next press is read, so there is at most one
            // shot every 8 frames.
            if (flags[18] == 1 && 4 <= entityTimer[0] && entityTimer[0] < 29) {
                if (entityCounter[0] > 0) entityCounter[0]--;
                else if ((keyState & 0x102aa) != 0) {
                    queueSound(13);
                    spawnObject(20, spriteX[0], spriteY[0], 1, 0);
                    entityCounter[0] = 7;
                }
            }
            entityTimer[0]++;
            if (entityTimer[0] >= 38) {
                entityTimer[0] = 0;
                entityState[0] = 0;
            }
        }
        for (int idx = 1; idx < 96; idx++) {
            if (unitType[idx] != -1) {
                switch (unitType[idx]) {
                    case 6:
                    case 24:
                        if (++entityAnimFrame[idx] > 1) unitType[idx] = -1;
                        break;
                    case 10:
                    case 11:
                        if (altitudes[idx] > 0) {
                            altitudes[idx] -= 400;
                            if (altitudes[idx] < 0) altitudes[idx] = 0;
                        }
                        break;
                    case 18:
                    case 23:
                    case 25:
                        if (++entityTimer[idx] > 6) entityTimer[idx] = 6;
                        break;
                    case 20:
                        entityTimer[idx]++;
                        if (entityTimer[idx] == 8) {
                            queueSound(11);
                            pulse(3);
                        }
                        if (entityTimer[idx] == 10) {
                            int baseX = spriteX[idx] / 100;
                            int baseY = spriteY[idx] / 100;
                            // The pattern is the centre plus four points 24 px away, in pixels
                            // here, and +12 aims at each tile's centre. Any unit found by
                            // getSpawnAt gets entityTimer 24, the value at which case 55 stops
                            // counting.
                            for (int side = 0; side < 5; side++) {
                                int dx = 0;
                                int dy = 0;
                                switch (side) {
                                    case 1:
                                        dy = -24;
                                        break;
                                    case 2:
                                        dy = 24;
                                        break;
                                    case 3:
                                        dx = -24;
                                        break;
                                    case 4:
                                        dx = 24;
                                        break;
                                    default:
                                        break;
                                }
                                if (spawnObject(29, (baseX + dx) * 100, (baseY + dy) * 100, 0, 0) > 0) {
                                    interactTile(baseX + dx + 12, baseY + dy + 12);
                                    clearTile(baseX + dx + 12, baseY + dy + 12);
                                    int hit;
                                    if ((hit = getSpawnAt(baseX + dx + 12, baseY + dy + 12)) > 0)
                                        entityTimer[hit] = 24;
                                }
                            }
                            unitType[idx] = -1;
                        }
                        break;
                    case 22: {
                        if (entityState[idx] == 6) {
                            velocityX[idx] = 0;
                            velocityY[idx] = 0;
                            altitudeSpeed[idx] = 0;
                            altitudes[idx] = 0;
                            entityCounter[idx] = 0;
                            entityAux[idx] = 0;
                            entityTimer[idx]++;
                            if (entityTimer[idx] >= 5) unitType[idx] = -1;
                            break;
                        }
                        int fuse = 25;
                        entityTimer[idx]++;
                        if (entityCounter[idx] == 1) {
                            // While the bomb is airborne, its vertical speed altitudeSpeed falls by 200
                            // per frame down to -800. The movement loop applies it and handles the
                            // landing.
                            altitudeSpeed[idx] -= 200;
                            if (altitudeSpeed[idx] <= -800) altitudeSpeed[idx] = -800;
                        }
                        // The fuse runs 25 frames, and the blast itself comes two frames later, at
                        // 27.
                        if (entityTimer[idx] == fuse) {
                            queueSound(11);
                            pulse(3);
                        }
                        if (entityTimer[idx] == fuse + 2) {
                            int baseX = spriteX[idx];
                            int baseY = spriteY[idx];
                            // The blast covers the bomb's own cell plus the four cells 2400 units
                            // (one tile) away. Tile lookups add 12 px to hit the middle of each
                            // cell.
                            for (int side = 0; side < 5; side++) {
                                int dx = 0;
                                int dy = 0;
                                switch (side) {
                                    case 1:
                                        dy = -2400;
                                        break;
                                    case 2:
                                        dy = 2400;
                                        break;
                                    case 3:
                                        dx = -2400;
                                        break;
                                    case 4:
                                        dx = 2400;
                                        break;
                                    default:
                                        break;
                                }
                                if (spawnObject(29, baseX + dx, baseY + dy, 0, 0) > 0) {
                                    interactTile((baseX + dx) / 100 + 12, (baseY + dy) / 100 + 12);
                                    clearTile((baseX + dx) / 100 + 12, (baseY + dy) / 100 + 12);
                                    int hit;
                                    if ((hit = getSpawnAt((baseX + dx) / 100 + 12, (baseY + dy) / 100 + 12)) > 0)
                                        entityTimer[hit] = 24;
                                }
                            }
                            int cellX = spriteX[idx] / 2400;
                            int cellY = spriteY[idx] / 2400;
                            if (mapFlags[cellY * mapWidth + cellX] == 35) {
                                mapFlags[cellY * mapWidth + cellX] = -1;
                                drawTile(cellX, cellY);
                            }
                            unitType[idx] = -1;
                        }
                        break;
                    }
                    case 30: {
                        if (entityTimer[idx] == 0)
                            for (int side = 0; side < 4; side++) {
                                int cellX;
                                int cellY;
                                switch (side) {
                                    case 1:
                                        cellX = spriteX[idx] / 2400;
                                        cellY = spriteY[idx] / 2400 + 1;
                                        break;
                                    case 2:
                                        cellX = spriteX[idx] / 2400 - 1;
                                        cellY = spriteY[idx] / 2400;
                                        break;
                                    case 3:
                                        cellX = spriteX[idx] / 2400 + 1;
                                        cellY = spriteY[idx] / 2400;
                                        break;
                                    default:
                                        cellX = spriteX[idx] / 2400;
                                        cellY = spriteY[idx] / 2400 - 1;
                                        break;
                                }
                                if (0 <= cellX && cellX < mapWidth && 0 <= cellY && cellY < mapHeight) {
                                    if (mapFlags[cellY * mapWidth + cellX] == 34) {
                                        mapFlags[cellY * mapWidth + cellX] = -1;
                                        drawTile(cellX, cellY);
                                        spawnObject(29, cellX * 24 * 100, cellY * 24 * 100, 0, 0);
                                    }
                                    getSpawnAt(cellX * 24 + 12, cellY * 24 + 12);
                                }
                            }
                        if (entityCounter[idx] > 0) entityCounter[idx]--;
                        if (++entityTimer[idx] >= 36) {
                            unitType[idx] = -1;
                            int subtype = entitySubtype[idx];
                            int spawned = spawnObject(39, spriteX[idx], spriteY[idx], 0, 0);
                            if (spawned > 0 && subtype >= 1) entitySubtype[spawned] = subtype;
                        }
                        break;
                    }
                    case 36:
                        // angleTable is read as a sine scaled to a peak of 127, hence the division
                        // by 127. Indexing at 90 plus the angle gives the cosine for X. Y is
                        // subtracted because screen Y grows downward.
                        spriteX[idx] = entityTimer[idx] + entityAux[idx] % 1000 * 100 * angleTable[(90 + entityAux[idx] / 1000) % 360] / 127;
                        spriteY[idx] = entityCounter[idx] - entityAux[idx] % 1000 * 100 * angleTable[entityAux[idx] / 1000] / 127;
                        // entityAux packs the angle times 1000 plus a radius in pixels, so the
                        // radius must stay below 1000. entityTimer and entityCounter hold the
                        // centre. With entityAux 90025 and entitySubtype 6, the angle goes from 90
                        // to 96 and the radius stays 25. Adding 360 keeps the angle non-negative
                        // for steps down to -359.
                        entityAux[idx] = (entityAux[idx] / 1000 + entitySubtype[idx] + 360) % 360 * 1000 + entityAux[idx] % 1000;
                        break;
                    case 38:
                        entityCounter[idx] = (entityCounter[idx] + 1) % 16;
                        if (entityCounter[idx] == 1) {
                            // Bits of entityTimer choose the directions: 1 for 90, 2 for 270, 4
                            // for 180, 8 for 0. entityTimer 5 fires at 90 and 180. Shots come once
                            // per 16-frame cycle, on frame 1.
                            if ((entityTimer[idx] & 1) != 0) fireWeapon(25, idx, 90);
                            if ((entityTimer[idx] & 2) != 0) fireWeapon(25, idx, 270);
                            if ((entityTimer[idx] & 4) != 0) fireWeapon(25, idx, 180);
                            if ((entityTimer[idx] & 8) != 0) fireWeapon(25, idx, 0);
                        }
                        break;
                    case 40:
                        if (entityAnimFrame[idx] >= 0) {
                            entityAnimFrame[idx] += 2;
                            if (entityAnimFrame[idx] >= 4) unitType[idx] = -1;
                            if (entityAnimFrame[idx] == 2 && entitySubtype[idx] >= 1) {
                                // Spawns happen only on the step where the frame reaches 2. They
                                // also need fewer than 8 units of types 104 or 11, and a tile code
                                // ending in 0 under the point. The slot is removed when the frame
                                // reaches 4.
                                int count = 0;
                                for (int other = 1; other < 96; other++)
                                    if (unitType[other] == 104 || unitType[other] == 11) count++;
                                if (count < 8 && nextRandom(10 - entitySubtype[idx] * 2) < 2 && getTileCode(spriteX[idx] / 100 + 12, spriteY[idx] / 100 + 12) % 10 == 0) {
                                    int spawnLevel = 2;
                                    if (nextRandom(entitySubtype[idx]) >= 1) spawnLevel = 3;
                                    spawnObject(100, spriteX[idx], spriteY[idx], nextRandom(4), spawnLevel);
                                }
                            }
                        }
                        break;
                    case 41:
                        entityTimer[idx]++;
                        if (entityTimer[idx] >= 8) {
                            unitType[idx] = -1;
                            int cellX = spriteX[idx] / 2400;
                            int cellY = spriteY[idx] / 2400;
                            mapFlags[cellY * mapWidth + cellX] = -1;
                            collapsedTileCount++;
                            if (stage == 4 && cellIndex == stageTable[131] + 15 && collapsedTileCount == 48 && mapFlags[4 + 0 * mapWidth] == 20)
                                pendingState = 72;
                        }
                        break;
                    case 43:
                        // entityAux is a vertical speed that starts negative and gains 60 per
                        // frame. The slot disappears once it reaches 0. Starting at -300, it moves
                        // -300, -240, -180, -120, -60.
                        spriteY[idx] += entityAux[idx];
                        entityAux[idx] += 60;
                        if (entityAux[idx] >= 0) unitType[idx] = -1;
                        break;
                    case 45:
                        if (++entityTimer[idx] >= 15) unitType[idx] = -1;
                        break;
                    case 50:
                    case 52: {
                        int pixelX = spriteX[idx] / 100;
                        int pixelY = spriteY[idx] / 100;
                        if (pixelX % 24 == 0 && pixelY % 24 == 0) {
                            if (unitType[idx] == 50) mapFlags[pixelY / 24 * mapWidth + pixelX / 24] = 6;
                            else mapFlags[pixelY / 24 * mapWidth + pixelX / 24] = 7;
                            drawTile(pixelX / 24, pixelY / 24);
                            unitType[idx] = -1;
                        }
                        break;
                    }
                    case 51:
                        if (++entityTimer[idx] >= 8) unitType[idx] = -1;
                        break;
                    case 55:
                        // The timer counts 0 to 23 and wraps. A value of 24 or more set from
                        // outside, as blasts do, stays frozen. Contact damage below applies only
                        // when this timer is 12 or more.
                        if (entityTimer[idx] < 24) entityTimer[idx] = (entityTimer[idx] + 1) % 24;
                        break;
                    case 59:
                        // A type 60 is emitted every 15 frames. This happens only when the stage's
                        // stageTable flag is 1 and the player is not following this slot. It
                        // appears 16 px ahead in the facing direction.
                        if (stageTable[stageIndex * 5 + 3] == 1 && launcherState / 100 != idx && ++entityTimer[idx] > 14) {
                            entityTimer[idx] = 0;
                            int[] dirOffsets = {0, -1600, 0, 1600, -1600, 0, 1600, 0};
                            spawnObject(60, spriteX[idx] + dirOffsets[dirs[idx] * 2 + 0], spriteY[idx] + dirOffsets[dirs[idx] * 2 + 1], dirs[idx], 0);
                            spawnObject(39, spriteX[idx] + dirOffsets[dirs[idx] * 2 + 0], spriteY[idx] + dirOffsets[dirs[idx] * 2 + 1], 0, 0);
                            queueSound(11);
                        }
                        break;
                    case 66:
                        // The unit moves for entityCounter frames, stands for 8, then reverses.
                        // With entityCounter 20 it moves on frames 0–19, stands on 20–27 and turns
                        // on 28.
                        if (entityTimer[idx] >= entityCounter[idx] + 8) {
                            entityTimer[idx] = 0;
                            int[] reversed = {1, 0, 3, 2};
                            dirs[idx] = reversed[dirs[idx]];
                            setObjVelocity(idx, 8);
                        }
                        if (entityTimer[idx] >= entityCounter[idx]) {
                            velocityX[idx] = 0;
                            velocityY[idx] = 0;
                        }
                        entityTimer[idx]++;
                        break;
                    case 83:
                        entityAnimFrame[idx] = (entityAnimFrame[idx] + 1) % 4;
                        break;
                    default:
                        break;
                }
                int speed = getObjStat(idx, 7);
                getObjStat(idx, 0);
                distanceSquared(idx, 0);
                if (entityState[idx] == 3) {
                    if (unitType[idx] != 115)
                        if (unitType[idx] == 107 && entitySubtype[idx] > 0) {
                            setObjVelocity(idx, -(4 - 2 * entityTimer[idx]));
                            entitySubtype[idx] = 1;
                        } else setObjVelocity(idx, -(12 - 3 * entityTimer[idx]));
                    entityTimer[idx]++;
                    if (entityTimer[idx] > 3 || unitType[idx] == 107 && entityTimer[idx] > 1) {
                        entityState[idx] = 0;
                        entityTimer[idx] = 0;
                        if (hitPoints[idx] <= 0) {
                            queueSound(9);
                            if (flags[17] == 1) {
                                if (++chainCount > 19) chainCount = 20;
                                expBarBlink = 8;
                            }
                            if (flags[4] < 40) {
                                int baseReward = getObjStat(idx, 3);
                                // The reward grows by a tenth of the base per chain step, up to
                                // chain 20 (triple). Base 5 at chain 3 gives 65 / 10 = 6. Base 3
                                // at chain 2 gives 36 / 10 = 3, which the next line raises to 4,
                                // so a chain always adds at least one.
                                int reward = baseReward * (10 + chainCount) / 10;
                                if (chainCount > 0 && reward == baseReward) reward = baseReward + 1;
                                experience += reward;
                            }
                            hudRedrawMask |= 2;
                            if (experience > 120000) experience = 120000;
                            if (unitType[idx] == 114 || unitType[idx] == 115 || unitType[idx] == 116) {
                                pendingState = 42;
                                stateArgs[0] = idx;
                            } else {
                                spawnObject(39, spriteX[idx], spriteY[idx], 0, 0);
                                unitType[idx] = -1;
                            }
                            // carriedDrop packs the carrier's slot times 100 plus the type it
                            // drops, so 4210 means slot 42 drops type 10. In Java, -1 / 100 is 0,
                            // which is the player slot, and this loop starts at 1, so -1 never
                            // matches.
                            if (carriedDrop / 100 == idx) {
                                spawnObject(carriedDrop % 100, spriteX[idx], spriteY[idx], 0, 0);
                                carriedDrop = -1;
                            } else if (clearRewardPending == 1 && (flags[50 + 100 * stage + cellIndex] & 0x2) == 0 && countActiveUnits() == 0) {
                                int spawnEntity = spawnObject(10, spriteX[idx], spriteY[idx], 0, 0);
                                if (spawnEntity > 0) altitudes[spawnEntity] = 1600;
                                clearRewardPending = 0;
                            } else if (hitPoints[0] < getObjStat(0, 0) && unitType[idx] <= 111) {
                                int dropChance = 160;
                                // The drop threshold out of 1000 is 160 at first. It rises to 240
                                // below a third of max health, and to 320 below a sixth, because
                                // both checks then pass.
                                if (hitPoints[0] < getObjStat(0, 0) / 6) dropChance += 1 * 80;
                                if (hitPoints[0] < getObjStat(0, 0) / 3) dropChance += 1 * 80;
                                if (nextRandom(1000) < dropChance) {
                                    int spawnEntity = spawnObject(11, spriteX[idx], spriteY[idx], 0, 0);
                                    if (spawnEntity > 0) altitudes[spawnEntity] = 1600;
                                }
                            }
                        } else {
                            // 2304 is 48 squared. Survivors of types 102 (level 1+), 106 and 109
                            // that are farther than that may go straight to attack state 2.
                            // Otherwise a charging 107 resumes its charge. Otherwise the unit
                            // takes a random new direction, except a 114 whose entitySubtype is
                            // 200–399.
                            if ((unitType[idx] == 102 && levels[idx] >= 1 && nextRandom(3) >= 1 || unitType[idx] == 106 || unitType[idx] == 109 && nextRandom(3) == 1) && distanceSquared(0, idx) > 2304) {
                                entityState[idx] = 2;
                                entitySubtype[idx] = nextRandom(3);
                                entityAnimFrame[idx] = 2;
                                entityCounter[idx] = 2;
                                if (unitType[idx] != 106) entityCounter[idx] = 3;
                                entityTimer[idx] = -10;
                            } else if (unitType[idx] == 107 && entitySubtype[idx] > 0) {
                                if (levels[idx] >= 2) setObjVelocity(idx, 7);
                                else setObjVelocity(idx, 6);
                            } else if (unitType[idx] != 114 || 200 > entitySubtype[idx] || entitySubtype[idx] >= 400)
                                dirs[idx] = nextRandom(4);
                            if (unitType[idx] == 115) updateBomber(idx);
                            if (unitType[idx] == 116) {
                                if (stageIndex == 27) dirs[idx] = 2 + nextRandom(2);
                                else if (bossVars[0] >= 5) {
                                    bossVars[0] = 0;
                                    bossVars[1] = 0;
                                }
                            }
                            if (unitType[idx] == 111) entityCounter[idx] = entitySubtype[idx] / 2 + 2;
                        }
                    }
                } else {
                    if (unitType[idx] == 114) updateTank(idx);
                    if (unitType[idx] == 115) updateBomber(idx);
                    if (unitType[idx] == 116) updateBoss(idx);
                    if (100 <= unitType[idx] && unitType[idx] <= 111) {
                        if (entityState[idx] == 0) {
                            if (getObjStat(idx, 5) != 5)
                                entityAnimFrame[idx] = (entityAnimFrame[idx] + 1) % GameTables.frameCounts[unitType[idx] - 100];
                            switch (getObjStat(idx, 5)) {
                                case 0:
                                    setObjVelocity(idx, speed);
                                    break;
                                case 1:
                                    if (unitType[idx] == 107 && entitySubtype[idx] > 0 && ++entitySubtype[idx] >= 24)
                                        entitySubtype[idx] = 0;
                                    break;
                                case 2: {
                                    int facing = 0;
                                    if (dirs[idx] == 0 && spriteY[0] <= spriteY[idx] || dirs[idx] == 1 && spriteY[0] >= spriteY[idx] || dirs[idx] == 2 && spriteX[0] <= spriteX[idx] || dirs[idx] == 3 && spriteX[0] >= spriteX[idx])
                                        facing = 1;
                                    if ((facing == 1 || facing == 0 && nextRandom(6) == 0) && entityAux[idx] < 100 && nextRandom(12) > 2) {
                                        int aligned = 0;
                                        // Being within 1200 units (12 px) on one axis counts as
                                        // lined up. The unit then turns along the other axis
                                        // toward the player.
                                        if (absoluteValue(spriteX[idx] - spriteX[0]) <= 1200) {
                                            dirs[idx] = 0;
                                            if (spriteY[idx] < spriteY[0]) dirs[idx] = 1;
                                            aligned = 1;
                                        } else if (absoluteValue(spriteY[idx] - spriteY[0]) <= 1200) {
                                            dirs[idx] = 2;
                                            if (spriteX[idx] < spriteX[0]) dirs[idx] = 3;
                                            aligned = 1;
                                        }
                                        // A type 107 at level 1 or more may start a charge when
                                        // lined up, but only during the first 20 frames of each
                                        // 30-frame cycle.
                                        if (aligned == 1 && unitType[idx] == 107 && levels[idx] >= 1 && entitySubtype[idx] == 0 && frameCounter2 % 30 < 20) {
                                            speed = 6;
                                            if (levels[idx] >= 2) speed = 7;
                                            entitySubtype[idx] = 1;
                                        }
                                    }
                                    setObjVelocity(idx, speed);
                                    // This increment and the one in the branch below both run, so
                                    // entityAux advances 2 per frame. Below 100 is the chase
                                    // phase, which may jump to 100 once past 50. At 100 and above
                                    // the unit only walks. It returns to 0 at random past 120 - 6
                                    // * level, and always past 135 - 6 * level (123 at level 2).
                                    entityAux[idx]++;
                                    if (entityAux[idx] < 100) {
                                        entityAux[idx]++;
                                        if (entityAux[idx] > 50 && nextRandom(5) == 4) entityAux[idx] = 100;
                                    } else {
                                        entityAux[idx]++;
                                        if (entityAux[idx] > 120 - levels[idx] * 6 && nextRandom(5) == 3)
                                            entityAux[idx] = 0;
                                        if (entityAux[idx] > 135 - levels[idx] * 6) entityAux[idx] = 0;
                                    }
                                    if (unitType[idx] == 105) {
                                        if (entitySubtype[idx] > 0) entitySubtype[idx]--;
                                        if (entityCounter[idx] > 0) entityCounter[idx]--;
                                        else if (distanceSquared(idx, 0) < 3600 && nextRandom(10) < 6 && facing == 1) {
                                            entityState[idx] = 1;
                                            entitySubtype[idx] = nextRandom(3);
                                        }
                                    }
                                    // 3600 is 60 squared and 20736 is 144 squared. Facing frames
                                    // are counted, and after 5 the unit enters attack state 2. Its
                                    // timer is set to -10, or -15 for type 102.
                                    if (unitType[idx] == 102 && levels[idx] >= 1 && distanceSquared(0, idx) > 3600 || unitType[idx] == 106 || unitType[idx] == 109 && distanceSquared(0, idx) < 20736) {
                                        if (entitySubtype[idx] > 0) entitySubtype[idx]--;
                                        if (facing == 1) {
                                            entityTimer[idx]++;
                                            if (entityTimer[idx] > 4) {
                                                entityState[idx] = 2;
                                                entitySubtype[idx] = nextRandom(3);
                                                entityAnimFrame[idx] = 2;
                                                entityCounter[idx] = 0;
                                                entityTimer[idx] = -10;
                                                if (unitType[idx] == 102) entityTimer[idx] = -15;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    // The weave phase steps 6 degrees per frame, giving a 60-frame
                                    // period. Forward speed is multiplied by 127 to match the
                                    // angleTable side term. For type 110, forward speed is 381 = 3
                                    // * 127 plus a ±4 * angleTable term.
                                    entityTimer[idx] = (entityTimer[idx] + 6) % 360;
                                    int forward = speed * 127;
                                    if (unitType[idx] == 110) forward = 381 + 4 * angleTable[(entityTimer[idx] + 90) % 360];
                                    switch (dirs[idx]) {
                                        case 0:
                                            velocityX[idx] = speed * angleTable[entityTimer[idx]];
                                            velocityY[idx] = -forward;
                                            break;
                                        case 1:
                                            velocityX[idx] = speed * angleTable[entityTimer[idx]];
                                            velocityY[idx] = forward;
                                            break;
                                        case 2:
                                            velocityX[idx] = -forward;
                                            velocityY[idx] = speed * angleTable[entityTimer[idx]];
                                            break;
                                        case 3:
                                            velocityX[idx] = forward;
                                            velocityY[idx] = speed * angleTable[entityTimer[idx]];
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 4:
                                    // entityCounter and entityAux act as per-axis direction
                                    // factors. The movement loop negates one when it zeroes that
                                    // axis at a map edge, which makes the unit bounce.
                                    velocityX[idx] = entityCounter[idx] * speed * 100;
                                    velocityY[idx] = entityAux[idx] * speed * 100;
                                    break;
                                case 5:
                                    velocityX[idx] = 0;
                                    velocityY[idx] = 0;
                                    break;
                                case 6:
                                    velocityX[idx] = 0;
                                    velocityY[idx] = 0;
                                    entityCounter[idx]++;
                                    // One cycle lasts entitySubtype frames. The unit animates
                                    // during the first half. It fires once at subtype / 5 if the
                                    // player is farther than 48 px. At subtype / 2 + 3 it shows
                                    // frame 4 and adds nextRandom(11) to its counter, then shows
                                    // frame 5, then teleports. With subtype 40 it fires at 8,
                                    // shows frame 4 at 23 and teleports at 40.
                                    if (entityCounter[idx] < entitySubtype[idx] / 2) {
                                        entityAnimFrame[idx] = (entityAnimFrame[idx] + 1) % 4;
                                        if (entityCounter[idx] == entitySubtype[idx] / 5 && distanceSquared(0, idx) > 2304)
                                            if (levels[idx] % 2 == 0) fireWeapon(25, idx, -1);
                                            else {
                                                fireWeapon(25, idx, 45);
                                                fireWeapon(25, idx, 135);
                                                fireWeapon(25, idx, 225);
                                                fireWeapon(25, idx, 315);
                                                fireWeapon(25, idx, 0);
                                                fireWeapon(25, idx, 90);
                                                fireWeapon(25, idx, 180);
                                                fireWeapon(25, idx, 270);
                                            }
                                    }
                                    if (entityCounter[idx] == entitySubtype[idx] / 2 + 3) {
                                        entityAnimFrame[idx] = 4;
                                        entityCounter[idx] += nextRandom(11);
                                    } else if (entityCounter[idx] > entitySubtype[idx] / 2 + 3)
                                        entityAnimFrame[idx] = 5;
                                    if (entityCounter[idx] >= entitySubtype[idx]) {
                                        // teleport to a random spot near the player, away from the map edges
                                        do {
                                            // Candidates lie within ±120 px of the player on each
                                            // axis. The loop keeps drawing until the spot is
                                            // inside the map and at least 7200 units (72 px) from
                                            // the player by Manhattan distance.
                                            spriteX[idx] = spriteX[0] + (nextRandom(240) - 120) * 100;
                                            spriteY[idx] = spriteY[0] + (nextRandom(240) - 120) * 100;
                                        } while (spriteX[idx] < 0 || spriteX[idx] > (mapWidth * 24 - 24) * 100 || spriteY[idx] < 0 || spriteY[idx] > (mapHeight * 24 - 24) * 100 || absoluteValue(spriteX[idx] - spriteX[0]) + absoluteValue(spriteY[idx] - spriteY[0]) < 7200);
                                        entityCounter[idx] = 0;
                                        entityAnimFrame[idx] = 4;
                                    }
                                    break;
                                case 7:
                                    // The shake offsets are -100 first, then +200 and -200
                                    // alternating through counter 8. That is nine frames netting
                                    // -100, one pixel left, before normal movement resumes.
                                    if (entityCounter[idx] <= 8) {
                                        entityAnimFrame[idx] = 0;
                                        if (entityCounter[idx] % 2 == 0) velocityX[idx] = -200;
                                        if (entityCounter[idx] % 2 == 1) velocityX[idx] = 200;
                                        if (entityCounter[idx] == 0) velocityX[idx] = -100;
                                        entityCounter[idx]++;
                                        break;
                                    }
                                    setObjVelocity(idx, speed);
                                    break;
                                default:
                                    break;
                            }
                        } else if (entityState[idx] == 1) {
                            velocityX[idx] = 0;
                            velocityY[idx] = 0;
                            if (unitType[idx] == 105) {
                                for (int part = 0; part < 3; part++) {
                                    // hitOffsets holds three (x, y) hit points per direction, 6
                                    // values per dirs entry. Only the first point also clears the
                                    // tile. After 4 frames the unit returns to state 0 with a
                                    // cooldown of 8 plus nextRandom(8).
                                    int hitX = spriteX[idx] / 100 + GameTables.hitOffsets[6 * dirs[idx] + part * 2 + 0];
                                    int hitY = spriteY[idx] / 100 + GameTables.hitOffsets[6 * dirs[idx] + part * 2 + 1];
                                    attackAt(idx, hitX, hitY, 14, dirs[idx]);
                                    if (part == 0) {
                                        clearTile(hitX, hitY);
                                        getSpawnAt(hitX, hitY);
                                    }
                                }
                                entityCounter[idx]++;
                                if (entityCounter[idx] == 4) {
                                    entityState[idx] = 0;
                                    entityCounter[idx] = 8 + nextRandom(8);
                                }
                            }
                        } else if (entityState[idx] == 2) {
                            velocityX[idx] = 0;
                            velocityY[idx] = 0;
                            if (unitType[idx] == 106) {
                                entityCounter[idx]++;
                                if (entityCounter[idx] == 3) {
                                    // Spawn offsets in pixels are up (8, -16), down (8, 16), left
                                    // (-16, 8) and right (16, 8). The new slot stores its owner's
                                    // slot in entityCounter, and its initial offset is subtracted
                                    // from its position.
                                    int[] dirOffsets = {8, -16, 8, 16, -16, 8, 16, 8};
                                    int spawned = spawnObject(31, spriteX[idx] + dirOffsets[dirs[idx] * 2 + 0] * 100, spriteY[idx] + dirOffsets[dirs[idx] * 2 + 1] * 100, dirs[idx], 0);
                                    if (spawned > 0) {
                                        entityCounter[spawned] = idx;
                                        entitySubtype[spawned] = getObjStat(idx, 1);
                                        spriteX[spawned] -= velocityX[spawned];
                                        spriteY[spawned] -= velocityY[spawned];
                                    }
                                }
                                if (entityCounter[idx] == 7) entityState[idx] = 0;
                            }
                            if (unitType[idx] == 102) {
                                entityCounter[idx]++;
                                if (entityCounter[idx] == 4) fireWeapon(27, idx, -1);
                                if (entityCounter[idx] == 7) entityState[idx] = 0;
                            }
                            if (unitType[idx] == 109) {
                                entityCounter[idx]++;
                                if (entityCounter[idx] == 4) fireWeapon(22, idx, -1);
                                if (entityCounter[idx] == 12) entityState[idx] = 0;
                            }
                        } else if (entityState[idx] == 6) {
                            entityTimer[idx]++;
                            if (entityTimer[idx] == 2) queueSound(12);
                            if (entityTimer[idx] >= 5) {
                                unitType[idx] = -1;
                                if (carriedDrop / 100 == idx) {
                                    spawnObject(carriedDrop % 100, spriteX[idx], spriteY[idx], 0, 0);
                                    carriedDrop = -1;
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int idx = 1; idx < 96; idx++)
            if (unitType[idx] == 64) {
                if (velocityX[idx] / 100 == 0 && velocityY[idx] / 100 == 0 && entityTimer[idx] >= 7) {
                    entityTimer[idx] = 0;
                    entityAux[idx] = entityAux[idx] / 1000 * 1000;
                    int[] reversed = {1, 0, 3, 2};
                    dirs[idx] = reversed[dirs[idx]];
                    setObjVelocity(idx, 6);
                }
                // For type 64, entityAux packs a travel limit times 1000 plus frames moved. The
                // count grows only while moving, and motion is cleared once the count passes the
                // limit. With entityAux 30000, that happens when the count reaches 31. After 7
                // frames standing still, the unit reverses at speed 6 with the count reset.
                if (entityAux[idx] % 1000 < entityAux[idx] / 1000) updateUnits(idx);
                if (velocityX[idx] / 100 == 0 && velocityY[idx] / 100 == 0) {
                    if (entityTimer[idx] < 7) {
                        if (entityTimer[idx] == 0) markReachable(idx);
                        if (entityTimer[idx] > 0) entityTimer[idx]++;
                    }
                } else {
                    entityAux[idx]++;
                    if (entityAux[idx] % 1000 > entityAux[idx] / 1000) {
                        velocityX[idx] = 0;
                        velocityY[idx] = 0;
                    }
                }
            }
        for (int idx = 0; idx < 96; idx++)
            if (unitType[idx] == 64 && entityTimer[idx] == -1) {
                // An entityTimer of -1 becomes 1 here with motion cleared, which starts the
                // 7-frame wait above on the next frame.
                velocityX[idx] = 0;
                velocityY[idx] = 0;
                entityTimer[idx] = 1;
            }
        // carry the player along with the platform it stands on
        if (platformSlot > 0) {
            // platformSlot holds the platform slot under the player. It is set by the floor check
            // further down, so this uses last frame's value.
            velocityX[0] += velocityX[platformSlot];
            velocityY[0] += velocityY[platformSlot];
        }
        for (int idx = 1; idx < 96; idx++)
            if (unitType[idx] != -1 && unitType[idx] != 113 && (unitType[idx] != 108 || entitySubtype[idx] != 5) && getObjStat(idx, 4) == 10 && entityState[idx] != 3) {
                int blocked = 0;
                // The check looks three frames of motion ahead at four corner points from
                // collisionPoints[4..11]. A tile code ending in 1 at any of them stops the unit before it
                // moves.
                for (int corner = 0; corner < 4; corner++)
                    if (getTileCode((spriteX[idx] + velocityX[idx] * 3) / 100 + collisionPoints[4 + corner * 2 + 0], (spriteY[idx] + velocityY[idx] * 3) / 100 + collisionPoints[5 + corner * 2 + 0]) % 10 == 1)
                        blocked++;
                if (blocked > 0) {
                    velocityX[idx] = 0;
                    velocityY[idx] = 0;
                }
            }
        updateUnits(-1);
        for (int idx = 0; idx < 96; idx++) {
            // Only the player and the listed types are moved by their offsets here. Altitude moves
            // by altitudeSpeed and is floored at 0.
            if (unitType[idx] != -1 && (idx == 0 || unitType[idx] == 100 || unitType[idx] == 101 || unitType[idx] == 102 || unitType[idx] == 103 || unitType[idx] == 104 || unitType[idx] == 105 || unitType[idx] == 106 || unitType[idx] == 114 || unitType[idx] == 115 || unitType[idx] == 116 || unitType[idx] == 107 || unitType[idx] == 108 || unitType[idx] == 109 || unitType[idx] == 110 || unitType[idx] == 111 || unitType[idx] == 61 || unitType[idx] == 50 || unitType[idx] == 52 || unitType[idx] == 23 || unitType[idx] == 25 || unitType[idx] == 22 || unitType[idx] == 18 || unitType[idx] == 64 || unitType[idx] == 66 || unitType[idx] == 32 || unitType[idx] == 28)) {
                spriteX[idx] += velocityX[idx];
                spriteY[idx] += velocityY[idx];
                altitudes[idx] += altitudeSpeed[idx];
                if (altitudes[idx] < 0) {
                    altitudes[idx] = 0;
                    // A thrown bomb (type 22 with entityCounter 1) bounces on each landing with
                    // upward speed (8 - 2 * landings) * 100. That is 600 after the first landing
                    // and 400 after the second, and it comes to rest on the third.
                    if (unitType[idx] == 22 && entityCounter[idx] == 1) {
                        entityAux[idx]++;
                        if (entityAux[idx] >= 3) {
                            entityCounter[idx] = 0;
                            velocityX[idx] = 0;
                            velocityY[idx] = 0;
                            altitudeSpeed[idx] = 0;
                        } else altitudeSpeed[idx] = (8 - 2 * entityAux[idx]) * 100;
                    }
                }
                boolean stopped = false;
                if (velocityX[idx] / 100 == 0 && velocityY[idx] / 100 == 0) stopped = true;
                if (spriteX[idx] <= 0) {
                    spriteX[idx] = 0;
                    velocityX[idx] = 0;
                    // Hitting an edge marks a unit stopped only if it has no motion on the other
                    // axis. Types 28, 25 and 18 always count as stopped, so they vanish at the
                    // edge. Mode 3 units flip direction at the edge.
                    if (velocityY[idx] == 0 || unitType[idx] == 28 || unitType[idx] == 25 || unitType[idx] == 18)
                        stopped = true;
                    if (getObjStat(idx, 5) == 3 && dirs[idx] == 2) dirs[idx] = 3;
                }
                if (spriteY[idx] <= 0) {
                    spriteY[idx] = 0;
                    velocityY[idx] = 0;
                    if (velocityX[idx] == 0 || unitType[idx] == 28 || unitType[idx] == 25 || unitType[idx] == 18)
                        stopped = true;
                    if (getObjStat(idx, 5) == 3 && dirs[idx] == 0) dirs[idx] = 1;
                }
                // The right and bottom limits leave room for the unit's own size. With mapWidth 20
                // and width 24, the largest x is (480 - 24) * 100 = 45600.
                if (spriteX[idx] >= (mapWidth * 24 - unitWidth[idx]) * 100) {
                    spriteX[idx] = (mapWidth * 24 - unitWidth[idx]) * 100;
                    velocityX[idx] = 0;
                    if (velocityY[idx] == 0 || unitType[idx] == 28 || unitType[idx] == 25 || unitType[idx] == 18)
                        stopped = true;
                    if (getObjStat(idx, 5) == 3 && dirs[idx] == 3) dirs[idx] = 2;
                }
                if (spriteY[idx] >= (mapHeight * 24 - unitHeight[idx]) * 100) {
                    spriteY[idx] = (mapHeight * 24 - unitHeight[idx]) * 100;
                    velocityY[idx] = 0;
                    if (velocityX[idx] == 0 || unitType[idx] == 28 || unitType[idx] == 25 || unitType[idx] == 18)
                        stopped = true;
                    if (getObjStat(idx, 5) == 3 && dirs[idx] == 1) dirs[idx] = 0;
                }
                // State 5 ends when speed along the travel axis drops below 1600 (16 px per
                // frame), and the cross-axis drift is cleared then. Being inside this loop, it is
                // rechecked for each moved slot, with the same outcome each time.
                if (entityState[0] == 5) {
                    if (dirs[0] <= 1) {
                        if (absoluteValue(velocityY[0]) < 1600) {
                            velocityX[0] = 0;
                            entityState[0] = 0;
                        }
                    } else if (absoluteValue(velocityX[0]) < 1600) {
                        velocityY[0] = 0;
                        entityState[0] = 0;
                    }
                }
                if (unitType[idx] == 115) {
                    if (stopped) dirs[idx] = 2 + nextRandom(2);
                    if (spriteX[idx] < 1200) spriteX[idx] = 1200;
                    if (spriteX[idx] > 42000) spriteX[idx] = 42000;
                } else if (unitType[idx] == 116) {
                    if (stageIndex == 27 && spriteY[idx] < 2400) spriteY[idx] = 2400;
                } else if (idx != 0 && stopped) {
                    if (entityState[idx] == 0) {
                        switch (getObjStat(idx, 5)) {
                            case 0: {
                                // The loop draws again until the direction differs from the old
                                // one.
                                int oldDir = dirs[idx];
                                while (dirs[idx] == oldDir) dirs[idx] = nextRandom(4);
                                break;
                            }
                            case 1:
                                if (unitType[idx] == 107 && 0 < entitySubtype[idx]) entitySubtype[idx] = 0;
                                break;
                            case 2:
                                if (entitySubtype[idx] == 0) {
                                    if (nextRandom(2) == 1) {
                                        dirs[idx] = 0;
                                        if (spriteY[idx] < spriteY[0]) dirs[idx] = 1;
                                    } else {
                                        dirs[idx] = 2;
                                        if (spriteX[idx] < spriteX[0]) dirs[idx] = 3;
                                    }
                                }
                                break;
                            case 3:
                                // This reverses along the same axis: 0 and 1 swap, 2 and 3 swap.
                                if (dirs[idx] <= 1 && (spriteY[idx] == 0 || spriteY[idx] == (mapHeight * 24 - unitHeight[idx]) * 100) || dirs[idx] >= 2 && (spriteX[idx] == 0 || spriteX[idx] == (mapWidth * 24 - unitWidth[idx]) * 100))
                                    dirs[idx] = 1 - dirs[idx] % 2 + dirs[idx] / 2 * 2;
                                break;
                            case 7:
                                if (entitySubtype[idx] == 7 && entityCounter[idx] > 8) dirs[idx] = nextRandom(4);
                                break;
                            default:
                                break;
                        }
                    }
                    if (unitType[idx] == 23) deactivateSprite(idx);
                    if (unitType[idx] == 32 || unitType[idx] == 25 || unitType[idx] == 28 || unitType[idx] == 18) {
                        // A type 25 with entityCounter 0 leaves a type 24 6 px up and left of its
                        // position when it stops.
                        if (unitType[idx] == 25 && entityCounter[idx] == 0)
                            spawnObject(24, spriteX[idx] - 600, spriteY[idx] - 600, 0, 0);
                        unitType[idx] = -1;
                    }
                    if (unitType[idx] == 61) {
                        unitType[idx] = -1;
                        spawnObject(39, spriteX[idx], spriteY[idx], 0, 0);
                    }
                }
                if (getObjStat(idx, 5) == 4) {
                    if (velocityX[idx] == 0) entityCounter[idx] *= -1;
                    if (velocityY[idx] == 0) entityAux[idx] *= -1;
                }
            }
        }
        // scrollOffset is the horizontal scroll when scrollAxis is 0, and the vertical scroll
        // otherwise.
        if (scrollAxis == 0) {
            if (velocityX[0] / 100 > 0) {
                int margin = 8400;
                if (entityState[0] == 5) margin -= 24 * 200;
                // The camera follows once the player is more than 84 px right of it (36 px in
                // state 5). It adds 2 px per frame to catch up (4 px in state 5) and stops at
                // mapWidth * 24 - 240 px. With mapWidth 20, that limit is 24000.
                if (spriteX[0] - scrollOffset > margin) {
                    scrollOffset += velocityX[0];
                    if (spriteX[0] - scrollOffset > margin) {
                        scrollOffset += 200;
                        if (entityState[0] == 5) scrollOffset += 200;
                    }
                    if (scrollOffset >= (mapWidth * 24 - 240) * 100) scrollOffset = (mapWidth * 24 - 240) * 100;
                    drawVisibleRows();
                }
            } else if (velocityX[0] / 100 < 0) {
                // Leftward scroll starts when the player is under 132 px from the camera (180 px
                // in state 5), and it stops at 0.
                int margin = 13200;
                if (entityState[0] == 5) margin += 24 * 200;
                if (scrollOffset > 0 && spriteX[0] - scrollOffset < margin) {
                    scrollOffset += velocityX[0];
                    if (spriteX[0] - scrollOffset < margin) {
                        scrollOffset -= 200;
                        if (entityState[0] == 5) scrollOffset -= 200;
                    }
                    if (scrollOffset < 0) scrollOffset = 0;
                    drawVisibleRows();
                }
            }
        } else if (velocityY[0] > 0) {
            // Vertical scroll goes down past 64 px (48 in state 5) and up below 128 px (144 in
            // state 5). It is limited to 0 .. mapHeight * 24 - 216 px.
            int margin = 6400;
            if (entityState[0] == 5) margin = 24 * 200;
            if (spriteY[0] - scrollOffset > margin) {
                scrollOffset += velocityY[0];
                if (spriteY[0] - scrollOffset > margin) scrollOffset += 200;
                if (scrollOffset >= (mapHeight * 24 - 216) * 100) scrollOffset = (mapHeight * 24 - 216) * 100;
                drawVisibleRows();
            }
        } else if (velocityY[0] < 0) {
            int margin = 12800;
            if (entityState[0] == 5) margin = 14400;
            if (scrollOffset > 0 && spriteY[0] - scrollOffset < margin) {
                scrollOffset += velocityY[0];
                if (spriteY[0] - scrollOffset < margin) scrollOffset -= 200;
                if (scrollOffset < 0) scrollOffset = 0;
                drawVisibleRows();
            }
        }
        // Each of these five types steps its own type number by one per frame: 39 becomes 40, 31
        // becomes 32, 29 becomes 30, 27 becomes 28 and 60 becomes 61. The behaviour under the new
        // number, such as case 40 or case 30 above, starts on the next frame.
        for (int idx = 1; idx < 96; idx++)
            if (unitType[idx] != -1 && (unitType[idx] == 39 || unitType[idx] == 31 || unitType[idx] == 29 || unitType[idx] == 27 || unitType[idx] == 60))
                unitType[idx]++;
        enqueue(3, 0);
        enqueue(2, 0);
        enqueue(4, 0);
        // Contact checks are skipped while following a path (state 4) or jumping (state 7).
        if (entityState[0] != 4 && entityState[0] != 7) {
            for (int idx = 1; idx < 96; idx++)
                if (unitType[idx] != -1 && (unitType[idx] == 100 || unitType[idx] == 101 || unitType[idx] == 102 || unitType[idx] == 103 || unitType[idx] == 104 || unitType[idx] == 105 || unitType[idx] == 106 || unitType[idx] == 114 || unitType[idx] == 115 || unitType[idx] == 116 || unitType[idx] == 107 || unitType[idx] == 108 && entitySubtype[idx] == 7 && entityCounter[idx] > 3 || unitType[idx] == 109 || unitType[idx] == 110 || unitType[idx] == 111 && entityAnimFrame[idx] < 5 || unitType[idx] == 55 && entityTimer[idx] >= 12 || unitType[idx] == 66 || unitType[idx] == 10 || unitType[idx] == 11 || unitType[idx] == 8)) {
                    int range = 32;
                    if (unitType[idx] == 114 || unitType[idx] == 115 || unitType[idx] == 116) range = 96;
                    // The broad check needs centres within 32 px on each axis (96 px for types
                    // 114–116), with the unit's altitude raising its centre.
                    if (absoluteValue(spriteX[0] + unitWidth[0] / 2 - (spriteX[idx] + unitWidth[idx] / 2)) <= range * 100 && absoluteValue(spriteY[0] + unitHeight[0] / 2 - (spriteY[idx] + unitHeight[idx] / 2 - altitudes[idx])) <= range * 100) {
                        int pointCount = 6;
                        int tableStart = 0;
                        switch (unitType[idx]) {
                            case 8:
                                tableStart = 36;
                                break;
                            case 11:
                                tableStart = 66;
                                break;
                            case 55:
                                tableStart = 12;
                                break;
                            case 66:
                                tableStart = 78;
                                pointCount = 9;
                                break;
                            case 108:
                                tableStart = 24;
                                break;
                            case 114:
                            case 116:
                                tableStart = 48;
                                pointCount = 9;
                                break;
                            case 115:
                                tableStart = 96;
                                pointCount = 16;
                                break;
                            default:
                                break;
                        }
                        // cellPositions holds (x, y) points from tableStart, and an x of -1 ends the list
                        // early. A point counts only inside the player's inner box, 4 to 19 px
                        // from its corner, and only the first such point is handled.
                        for (int point = 0; point < pointCount && cellPositions[tableStart + point * 2 + 0] != -1; point++) {
                            int pointX = spriteX[idx] / 100 + cellPositions[tableStart + point * 2 + 0];
                            int pointY = spriteY[idx] / 100 + cellPositions[tableStart + point * 2 + 1];
                            if (spriteX[0] / 100 + 4 <= pointX && pointX <= spriteX[0] / 100 + 19 && spriteY[0] / 100 + 4 <= pointY && pointY <= spriteY[0] / 100 + 19) {
                                if (unitType[idx] == 10) {
                                    if (altitudes[idx] == 0) {
                                        unitType[idx] = -1;
                                        flags[148 + 100 * stage]++;
                                        hudRedrawMask |= 4;
                                        queueSound(15);
                                        // Room bytes sit at 50 + 100 * stage + cellIndex, so stage
                                        // 2, room 5 is flags[255]. Bit 2 records this pickup and
                                        // bit 16 records the type 8 pickup. The stage counters at
                                        // 148 and 149 fall just past the room bytes.
                                        flags[50 + 100 * stage + cellIndex] |= 2;
                                    }
                                    break;
                                }
                                if (unitType[idx] == 11) {
                                    if (altitudes[idx] == 0) {
                                        // The heal is a third of max health, capped at 64. Max 150
                                        // heals 50, and max 240 heals 64.
                                        int heal = getObjStat(0, 0) / 3;
                                        if (heal > 64) heal = 64;
                                        hitPoints[0] += heal;
                                        if (hitPoints[0] > getObjStat(0, 0)) hitPoints[0] = getObjStat(0, 0);
                                        hudRedrawMask |= 1;
                                        unitType[idx] = -1;
                                        queueSound(15);
                                    }
                                    break;
                                }
                                if (unitType[idx] == 8) {
                                    unitType[idx] = -1;
                                    flags[149 + 100 * stage]++;
                                    flags[5]++;
                                    queueSound(15);
                                    flags[50 + 100 * stage + cellIndex] |= 16;
                                    break;
                                }
                                // The player is hit only while invulnTimer is 0. Units more than 12
                                // px up never hit.
                                if (invulnTimer == 0 && entityState[0] != 7 && altitudes[idx] <= 1200)
                                    attackUnit(idx, 0, pointX, pointY, -1);
                                break;
                            }
                        }
                    }
                }
        }
        for (int idx = 1; idx < 96; idx++)
            if (unitType[idx] != -1) {
                if (unitType[idx] == 23 || unitType[idx] == 25 || unitType[idx] == 18 || unitType[idx] == 32 && entityTimer[idx] >= 1 || unitType[idx] == 28)
                    attackAt(idx, spriteX[idx] / 100 + unitWidth[idx] / 2, spriteY[idx] / 100 + unitHeight[idx] / 2, 12, dirs[idx]);
                if (unitType[idx] == 61)
                    attackAt(idx, spriteX[idx] / 100 + unitWidth[idx] / 2, spriteY[idx] / 100 + unitHeight[idx] / 2, 14, dirs[idx]);
                if (unitType[idx] == 30)
                    attackAt(idx, spriteX[idx] / 100 + unitWidth[idx] / 2, spriteY[idx] / 100 + unitHeight[idx] / 2, 12, -1);
                if (unitType[idx] == 36) attackAt(idx, spriteX[idx] / 100, spriteY[idx] / 100, 12, -1);
            }
        // Floor checks run only while the player is alive, outside states 4, 5 and 7, and while
        // bossSlot is below 100.
        if (entityState[0] != 5 && entityState[0] != 4 && entityState[0] != 7 && hitPoints[0] > 0 && bossSlot < 100) {
            int leftX = spriteX[0] / 100 + 7;
            int rightX = spriteX[0] / 100 + 16;
            int footY = spriteY[0] / 100 + 21;
            int platform;
            // A foot point inside a type 64 slot's 24 px square makes that slot the player's
            // platform. If the loop runs to 96, there is none.
            for (platform = 1; platform < 96; platform++)
                if (unitType[platform] == 64 && (spriteX[platform] / 100 <= leftX && leftX <= spriteX[platform] / 100 + 23 || spriteX[platform] / 100 <= rightX && rightX <= spriteX[platform] / 100 + 23) && spriteY[platform] / 100 <= footY && footY <= spriteY[platform] / 100 + 23) {
                    platformSlot = platform;
                    break;
                }
            if (platform == 96) platformSlot = 0;
            if (entityState[0] != 7) {
                int leftTile = getTileCode(leftX, footY);
                int rightTile = getTileCode(rightX, footY);
                if (platformSlot == 0) {
                    // When both feet are over tiles whose code ends in 1, the player is pushed
                    // down 2 px at a time. This stops once a point 4 px below the top hits such a
                    // tile, and state 58 is queued with argument 0.
                    if (leftTile % 10 == 1 && rightTile % 10 == 1) {
                        while (getTileCode(leftX, spriteY[0] / 100 + 4) % 10 != 1 && getTileCode(rightX, spriteY[0] / 100 + 4) % 10 != 1)
                            spriteY[0] += 200;
                        stateArgs[0] = 0;
                        pendingState = 58;
                        queueSound(12);
                    }
                    // Tiles whose code ends in 2 or more, except kinds 6 and 7, queue state 58
                    // with argument 1. This happens only once hazardGraceTimer has reached its cap of 20,
                    // and earlier contact resets it. So 20 frames clear of such tiles must pass
                    // first.
                    if ((leftTile % 10 >= 2 || rightTile % 10 >= 2) && leftTile / 10 != 6 && rightTile / 10 != 6 && leftTile / 10 != 7 && rightTile / 10 != 7)
                        if (hazardGraceTimer < 20) hazardGraceTimer = 0;
                        else {
                            stateArgs[0] = 1;
                            pendingState = 58;
                        }
                }
            }
        }
        for (int idx = 1; idx < 96; idx++)
            if (unitType[idx] != -1 && entityState[idx] != 6 && (unitType[idx] == 22 && altitudes[idx] == 0 || getObjStat(idx, 4) == 10 && entityState[idx] != 3)
                    && getTileCode(spriteX[idx] / 100 + 7, spriteY[idx] / 100 + 21) % 10 == 1
                    && getTileCode(spriteX[idx] / 100 + 16, spriteY[idx] / 100 + 21) % 10 == 1) {
                // A unit whose two foot points both land on tiles ending in 1 enters state 6.
                // Types 22 and 100–111 are then removed after 5 frames.
                entityState[idx] = 6;
                entityTimer[idx] = 0;
            }
        // While non-zero, invulnTimer counts up to 20 and clears, so a value of 1 gives 19 frames
        // without hits.
        if (invulnTimer >= 1 && ++invulnTimer >= 20) invulnTimer = 0;
        if (alertCounter >= 1 && ++alertCounter >= 20) alertCounter = 0;
        boolean leveledUp = false;
        // flags[4] is the level, capped at 40. Experience above the threshold are discarded when
        // experience resets to 0. With a positive threshold, at most one level is gained per frame.
        while (flags[4] < 40 && experience >= getObjStat(0, -1)) {
            flags[4]++;
            leveledUp = true;
            experience = 0;
        }
        if (leveledUp) {
            hudRedrawMask |= 3;
            spawnObject(45, spriteX[0] - 1000, spriteY[0] - 1100, 0, 0);
            hitPoints[0] = getObjStat(0, 0);
            queueSound(2);
        }
        // levelData keeps 10 bytes per room from cellTableStart. Bytes 0–1 are the grid position, 2–3
        // the size in screens, and 4–7 the exit values for up, down, left and right. Leaving
        // through an edge with a non-zero value queues state 110 if the value is 2 and invulnTimer
        // is 0. Otherwise it looks up the neighbouring room.
        if (stage != 5 && pendingState == -1 && entityState[0] != 7 && hitPoints[0] > 0 && (levelData[cellTableStart + 10 * cellIndex + 4] >= 1 && dirs[0] == 0 && spriteY[0] == 0 || levelData[cellTableStart + 10 * cellIndex + 5] >= 1 && dirs[0] == 1 && spriteY[0] == (mapHeight * 24 - 24) * 100 || levelData[cellTableStart + 10 * cellIndex + 6] >= 1 && dirs[0] == 2 && spriteX[0] == 0 || levelData[cellTableStart + 10 * cellIndex + 7] >= 1 && dirs[0] == 3 && spriteX[0] == (mapWidth * 24 - 24) * 100)) {
            if (levelData[cellTableStart + 10 * cellIndex + (4 + dirs[0])] == 2 && invulnTimer == 0) {
                stateArgs[0] = gameState;
                pendingState = 110;
            } else {
                int[] dirSteps = {0, -1, 0, 1, -1, 0, 1, 0};
                // Screens are 240 by 216 px. In a room at grid (3, 2), a player at x 25000 is on
                // screen 1, so leaving right targets column 3 + 1 + 1 = 5.
                int roomX = levelData[cellTableStart + 10 * cellIndex + 0] + spriteX[0] / 100 / 240 + dirSteps[dirs[0] * 2 + 0];
                int roomY = levelData[cellTableStart + 10 * cellIndex + 1] + spriteY[0] / 100 / 216 + dirSteps[dirs[0] * 2 + 1];
                int found = -1;
                // stageTable has 5 ints per stageIndex: +1 is the first room, +2 the room count,
                // and +3 is read by type 59. Its 145 entries cover stageIndex 0–28. The matched
                // column and row inside the found room go to stateArgs[1] and stateArgs[2].
                for (int room = stageTable[stageIndex * 5 + 1]; room < stageTable[stageIndex * 5 + 1] + stageTable[stageIndex * 5 + 2] && found == -1; room++)
                    for (int row = 0; row < levelData[cellTableStart + 10 * room + 3] && found == -1; row++)
                        for (int col = 0; col < levelData[cellTableStart + 10 * room + 2] && found == -1; col++)
                            if (roomX == levelData[cellTableStart + 10 * room + 0] + col && roomY == levelData[cellTableStart + 10 * room + 1] + row) {
                                found = room;
                                stateArgs[0] = found;
                                stateArgs[1] = col;
                                stateArgs[2] = row;
                            }
                if (found >= 0) {
                    setObjVelocity(0, 12);
                    chargeCount = 0;
                    invulnTimer = 0;
                    pendingState = 60;
                }
            }
        }
        if (entityState[0] == 0 && pendingState == -1 && hitPoints[0] > 0) {
            if (dirs[0] == 0) {
                int pointX = spriteX[0] / 100 + 12, pointY = spriteY[0] / 100 + 11;
                int tile = mapTiles[pointY / 24 * mapWidth + pointX / 24];
                if (mapFlags[pointY / 24 * mapWidth + pointX / 24] == -1 && ((stage == 2 || stage == 5) && (tile == 45 || tile == 52) || stage == 1 && tile == 28 || stage == 3 && tile == 27))
                    if (stage == 5 && cellIndex == 2 && pointX / 24 < 8) {
                        if (dirs[0] == 0 && (keyState & 0x1004) != 0) {
                            int scriptId = 240;
                            // With flags[1] = 50 the script is 240 + 4 = 244. Below 20 it stays 240.
                            if (flags[1] >= 20) scriptId += (flags[1] - 10) / 10;
                            locateConfigBlock(scriptId);
                            pendingState = 150;
                        }
                    } else pendingState = 65;
            }
            if (stage != 0)
                if (stage == 1) {
                    // 19200 is the bottom limit for a 9-tile-high map, (216 - 24) * 100. 40800 and
                    // 69600 follow the same form for maps 18 tiles high and 30 tiles wide.
                    if (cellIndex == stageTable[21] + 12 && dirs[0] == 1 && spriteY[0] >= 19200 || cellIndex == stageTable[21] + 6 && dirs[0] == 1 && spriteY[0] >= 19200 || cellIndex == stageTable[21] + 7 && dirs[0] == 1 && spriteY[0] >= 19200)
                        pendingState = 65;
                    if (cellIndex == stageTable[11] + 8 && spriteY[0] <= 0 && dirs[0] == 0) {
                        locateConfigBlock(81);
                        pendingState = 150;
                    }
                    if (cellIndex == stageTable[11] + 10 && spriteY[0] <= 0 && dirs[0] == 0) {
                        locateConfigBlock(82);
                        pendingState = 150;
                    }
                    if (cellIndex == stageTable[11] + 4 && spriteY[0] <= 0 && dirs[0] == 0) {
                        locateConfigBlock(83);
                        pendingState = 150;
                    }
                    if (cellIndex == stageTable[21] + 10 && spriteY[0] >= 19200 && dirs[0] == 1) {
                        locateConfigBlock(84);
                        pendingState = 150;
                    }
                    if (cellIndex == stageTable[21] + 0 && spriteY[0] >= 19200 && dirs[0] == 1) {
                        locateConfigBlock(85);
                        pendingState = 150;
                    }
                    if (cellIndex == stageTable[21] + 8 && spriteY[0] >= 19200 && dirs[0] == 1) {
                        locateConfigBlock(86);
                        pendingState = 150;
                    }
                } else if (stage != 2) {
                    if (stage == 3) {
                        if (cellIndex == stageTable[76] + 3 && dirs[0] == 1 && spriteY[0] >= 19200)
                            pendingState = 65;
                    } else if (stage == 5) {
                        if (cellIndex == 1 && dirs[0] == 0 && spriteY[0] <= 1200 || cellIndex == 1 && dirs[0] == 1 && spriteY[0] >= 19200 || cellIndex == 2 && dirs[0] == 1 && spriteY[0] >= 19200 || cellIndex == 3 && dirs[0] == 1 && spriteY[0] >= 19200 || cellIndex == 4 && dirs[0] == 1 && spriteY[0] >= 40800)
                            pendingState = 65;
                        if (cellIndex == 0 && (spriteX[0] == 0 && dirs[0] == 2 || spriteX[0] == 69600 && dirs[0] == 3 || spriteY[0] == 0 && dirs[0] == 0 || spriteY[0] == 19200 && dirs[0] == 1))
                            pendingState = 115;
                    }
                }
        }
        // interactFlag latches the last switch tile so it triggers once. It clears when both foot
        // columns leave interactX, or the foot row leaves interactY.
        if (interactFlag >= 1 && ((spriteX[0] / 100 + 7) / 24 != interactX && (spriteX[0] / 100 + 16) / 24 != interactX || (spriteY[0] / 100 + 20) / 24 != interactY))
            interactFlag = 0;
        if (entityState[0] != 5 && entityState[0] != 7 && platformSlot == 0) {
            for (int side = 0; side < 2; side++) {
                int probeX = spriteX[0] / 100 + 7 + 9 * side;
                int probeY = spriteY[0] / 100 + 20;
                int probeBelowY = probeY + 3;
                // The probes check each foot (x + 7 and x + 16) at y + 20 and 3 px lower. Only the
                // first side that triggers anything is handled.
                int tileKind = getTileCode(probeX, probeY) / 10;
                int tileKindBelow = getTileCode(probeX, probeBelowY) / 10;
                if (tileKind == 1 || tileKindBelow == 1) {
                    int cellX = probeX / 24;
                    int cellY = probeBelowY / 24;
                    if (tileKind == 1) cellY = probeY / 24;
                    // The cell is redrawn with its flag set to -1, then the flag is written back
                    // one higher than before. The type 41 left there sets it to -1 after 8 frames.
                    int savedFlag = mapFlags[cellX + cellY * mapWidth] + 1;
                    mapFlags[cellX + cellY * mapWidth] = -1;
                    drawTile(cellX, cellY);
                    mapFlags[cellX + cellY * mapWidth] = savedFlag;
                    spawnObject(41, cellX * 24 * 100, cellY * 24 * 100, 1, 0);
                    break;
                }
                if (interactFlag == 0) {
                    if (tileKind == 10 || tileKind == 12 || tileKind == 13 || tileKind == 14 || tileKind == 15 || tileKind == 16 || tileKind == 17) {
                        // In this room of stageIndex 8, switches stay inactive while the cell at
                        // (4, 35) has flag 21.
                        if (stageIndex == 8 && cellIndex == stageTable[stageIndex * 5 + 1] + 1 && mapFlags[4 + 35 * mapWidth] == 21)
                            break;
                        toggleTile(tileKind, probeX / 24, probeY / 24);
                        interactFlag = 1;
                        interactX = probeX / 24;
                        interactY = probeY / 24;
                        break;
                    }
                    if (entityState[0] == 0 && (tileKind == 27 || tileKind == 28)) {
                        pendingState = 55 + (tileKind - 27);
                        stateArgs[0] = probeX / 24 * 24 * 100;
                        stateArgs[1] = probeY / 24 * 24 * 100;
                        break;
                    }
                }
            }
            int pointX = spriteX[0] / 100 + 12, pointY = spriteY[0] / 100 + 16;
            // Tile kind 25, or tile 29 in stage 4, snaps the player to the cell and enters state
            // 8. The first 48×24 px of blendGraphics are redrawn before the switch.
            if (interactFlag == 0 && (getTileCode(pointX, pointY) / 10 == 25 || stage == 4 && mapTiles[pointY / 24 * mapWidth + pointX / 24] == 29) && invulnTimer == 0) {
                spriteX[0] = pointX / 24 * 24 * 100;
                spriteY[0] = pointY / 24 * 24 * 100;
                entityState[0] = 8;
                invulnTimer = 0;
                blendGraphics.setColor(0);
                blendGraphics.fillRect(0, 0, 48, 24);
                drawImageRegion(blendGraphics, images[0], 48, 0, 24, 24, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(blendGraphics, images[3], 120, 48, 24, 24, Sprite.TRANS_NONE, 24, 0, Graphics.TOP | Graphics.LEFT);
                queueSound(14);
                pendingState = 52;
            }
        }
        // Here itemCounts[0..3] count cells with flags 13, 15, 17 and 19, so flag 17 goes to (17 -
        // 13) / 2 = 2. The menu code below refills the same array, so these counts hold only until
        // then.
        itemCounts[0] = 0;
        itemCounts[1] = 0;
        itemCounts[2] = 0;
        itemCounts[3] = 0;
        for (int cell = 0; cell < mapWidth * mapHeight; cell++) switch (mapFlags[cell]) {
            case 13:
            case 15:
            case 17:
            case 19:
                itemCounts[(mapFlags[cell] - 13) / 2]++;
                break;
            default:
                break;
        }
        switch (stage) {
            case 2:
                if (stageIndex == 7 && cellIndex == stageTable[36] + 6 && mapFlags[30 + 2 * mapWidth] == 20 && itemCounts[3] == 6)
                    pendingState = 72;
                if (stageIndex == 8 && cellIndex == stageTable[41] + 1 && mapFlags[4 + 35 * mapWidth] == 20 && itemCounts[0] == 5) {
                    locateConfigBlock(110);
                    pendingState = 150;
                }
                break;
            case 3:
                if (stageIndex == 12 && cellIndex == stageTable[61] + 7 && mapFlags[4 + 12 * mapWidth] == 20 && itemCounts[2] == 2)
                    pendingState = 72;
                if (stageIndex == 12 && cellIndex == stageTable[61] + 11 && mapFlags[9 + 5 * mapWidth] == 20 && itemCounts[3] == 2)
                    pendingState = 72;
                if (stageIndex == 14) {
                    if (cellIndex == stageTable[71] + 2 && mapFlags[7 + 1 * mapWidth] == 20 && itemCounts[3] == 15)
                        pendingState = 72;
                    if (cellIndex == stageTable[71] + 4) {
                        // the 8x3 tile pattern must match the solution table
                        int matches = 0;
                        // The check compares 8 columns by 3 rows starting at cell (1, 4). Cell 10
                        // checks column 3, row 5.
                        for (int cell = 0; cell < 24; cell++)
                            if (mapFlags[1 + cell % 8 + (4 + cell / 8) * mapWidth] == GameTables.puzzleSolution[cell])
                                matches++;
                        if (matches == 24) spawnAtTile(2, 1);
                    }
                }
                break;
            default:
                break;
        }
        if (checkClear() == 1 && bonusTimer >= 1 && ++bonusTimer > 7) pendingState = 69;
        if (entityState[0] == 0 && hitPoints[0] <= 0) pendingState = 140;
        else if (pendingState == -1 && keyAction == 17 && hitPoints[0] > 0) {
            queueSound(4);
            pendingState = 100;
            if (stage == 5 && menuTab == 2 && menuRow == 7) menuRow = 0;
            int count = 0;
            // This lists the indexes 13–22 whose flag is 1, then pads with 0 up to 11 entries.
            for (int i = 13; i < 23; i++) if (flags[i] == 1) {
                itemCounts[count] = i;
                count++;
            }
            for (; count < 11; count++) itemCounts[count] = 0;
            itemIndex = 0;
            itemRow = 0;
            itemScroll = 0;
        }
        // pendingState is the only way gameState changes here, and -1 means nothing is queued.
        // Most checks above write it without testing for -1 first, so the last writer in the frame
        // wins. The death check just above overrides every earlier one.
        if (pendingState >= 0) {
            clearKeys();
            animFrame = 0;
            menuSelection = 0;
            gameState = pendingState;
            if (gameState == 150) effectTypes[0] = 0;
            pendingState = -1;
        }
    }

    // Advances the current game state by one frame.
    public void updateOtherStates() {
        int oopsCount;
        switch (gameState) {
            case 0:
                // Loading spreads over two frames. Frame 0 reads record 1, and frame 1 copies
                // tables and reads record 2.
                enqueue(31, loadProgress);
                releaseResources();
                if (animFrame == 0) {
                    loadRecord(1);
                    oopsCount = 2;
                    try {
                        for (oopsCount = 2; oopsCount < 24; oopsCount++);
                        loadProgress++;
                        animFrame = 1;
                    }
                    catch (Exception e) {
                    }
                } else if (animFrame == 1) {
                    // This copies the first 360 bytes of layoutData, which is 640 long, into
                    // angleTable, which is exactly 360 long.
                    for (oopsCount = 0; oopsCount < 360; oopsCount++) {
                        angleTable[oopsCount] = layoutData[oopsCount];
                    }
                    stage = 5;
                    loadStageImages();
                    loadRecord(2);
                    menuSelection = 0;
                    // The title cursor starts on the second entry only when the save holds
                    // progress.
                    if (flags[1] > 0) {
                        menuSelection = 1;
                    }
                    animFrame = 0;
                    dataOffset = 14;
                    clearKeys();
                    // Volume steps 0 to 10 map to 0 to 100.
                    setVolume(config[1] * 10);
                    gameState = 10;
                    break;
                }
                break;
            case 10:
                System.out.println("\u8fdb\u5165Title" + animFrame);
                if (bannerState == 0) {
                    if (animFrame == 0) {
                        System.out.println("\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0gx=\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0"
                                + animFrame);
                        setSoftKeyLabels(backLabel, hint);
                        clearKeys();
                        chainCount = 0;
                        drawMode = 1;
                        setBgmTrack(0);
                        playBgm();
                        itemCounts[0] = 0;
                        itemCounts[1] = 25;
                        animFrame = 1;
                    }
                    enqueue(30, dataOffset * 100 + menuSelection);
                    // When the idle counter passes the threshold, a random key sound plays and a
                    // new threshold of 3 plus nextRandom(55) is drawn. Thresholds of 16 or less
                    // are redrawn while nextRandom(10) gives 4 or less, so short gaps come up less
                    // often.
                    if (++itemCounts[0] > itemCounts[1]) {
                        queueSound(21 + nextRandom(3));
                        itemCounts[0] = 0;
                        do {
                            itemCounts[1] = 3 + nextRandom(55);
                        } while (itemCounts[1] <= 16 && nextRandom(10) <= 4);
                    }
                    if (keyAction == 12) {
                        // Adding 3 modulo 4 steps back with wrap, so 0 goes to 3.
                        menuSelection = (menuSelection + 3) % 4;
                    }
                    else if (keyAction == 15) {
                        menuSelection = (menuSelection + 1) % 4;
                    }
                    else if (keyAction == 16) {
                        if (menuSelection == 0) {
                            queueSound(4);
                            setRightLabel(hint);
                            animFrame = 0;
                            dataOffset = config[9];
                            gameState = 12;
                            // A new game with dataOffset 0 and no progress skips the confirm
                            // screen and runs script 118 directly.
                            if (dataOffset == 0 && flags[1] == 0) {
                                locateConfigBlock(118);
                                gameState = 150;
                            }
                        } //第二按钮 只有有记录才开始
                        else if (menuSelection == 1) {
                            if (flags[1] > 0) {
                                try {
                                    loadSettings();
                                    // Without the full version, a save with flags[4] of 2 or more
                                    // requires the purchase. If it is refused, the app exits.
                                    if (!fullVersion && flags[4] >= 2) {
                                        if (paymentGateway.purchase(1, "\u4ed8\u8d39\u540e\u53ef\u6c38\u4e45\u5f00\u542f\u6e38\u620f")) {
                                            fullVersion = true;
                                            saveSettings();
                                            queueSound(4);
                                            setSoftKeyLabels(backLabel, hint);
                                            animFrame = 0;
                                            gameState = 30;
                                        } else {
                                            GameCanvas.midlet.notifyDestroyed();
                                        }
                                    } else {
                                        queueSound(4);
                                        setSoftKeyLabels(backLabel, hint);
                                        animFrame = 0;
                                        gameState = 30;
                                    }
                                } catch (Exception ae) {
                                    System.out.println("\u62a5\u9519\uff01");
                                }
                            }
                        }
                        else if (menuSelection == 2) {
                            queueSound(4);
                            animFrame = 0;
                            menuTab = 2;
                            if (menuRow >= 6) {
                                menuRow = 0;
                            }
                            gameState = 101;
                        }
                        else if (menuSelection == 3) {
                            midlet.notifyDestroyed();
                        }
                    }
                } else {
                    if (animFrame == 0) {
                        System.out.println("\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0gx=\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0"
                                + animFrame);
                        setSoftKeyLabels(backLabel, hint);
                        clearKeys();
                        chainCount = 0;
                        drawMode = 1;
                        setBgmTrack(0);
                        playBgm();
                        itemCounts[0] = 0;
                        itemCounts[1] = 25;
                        animFrame = 1;
                    }
                    enqueue(30, dataOffset * 100 + menuSelection);
                    if (++itemCounts[0] > itemCounts[1]) {
                        queueSound(21 + nextRandom(3));
                        itemCounts[0] = 0;
                        do {
                            itemCounts[1] = 3 + nextRandom(55);
                        } while (itemCounts[1] <= 16 && nextRandom(10) <= 4);
                    }
                    if (keyAction == 12) {
                        // There are five entries here because the banner entry sits at index 3,
                        // which moves exit to index 4.
                        menuSelection = (menuSelection + 4) % 5;
                    }
                    else if (keyAction == 15) {
                        menuSelection = (menuSelection + 1) % 5;
                    }
                    else if (keyAction == 16) {
                        if (menuSelection == 0) {
                            queueSound(4);
                            setRightLabel(hint);
                            animFrame = 0;
                            dataOffset = config[9];
                            gameState = 12;
                            if (dataOffset == 0 && flags[1] == 0) {
                                locateConfigBlock(118);
                                gameState = 150;
                            }
                        } //第二按钮 只有有记录才开始
                        else if (menuSelection == 1) {
                            if (flags[1] > 0) {
                                try {
                                    loadSettings();
                                    if (!fullVersion && flags[4] >= 2) {
                                        if (paymentGateway.purchase(1, "付费后可永久开启游戏")) {
                                            fullVersion = true;
                                            saveSettings();
                                        } else {
                                            GameCanvas.midlet.notifyDestroyed();
                                        }
                                    } else {
                                        queueSound(4);
                                        setSoftKeyLabels(backLabel, hint);
                                        animFrame = 0;
                                        gameState = 30;
                                    }
                                } catch (Exception ae) {
                                    System.out.println("报错！");
                                }
                            }
                        }
                        else if (menuSelection == 2) {
                            queueSound(4);
                            animFrame = 0;
                            menuTab = 2;
                            if (menuRow >= 6) {
                                menuRow = 0;
                            }
                            gameState = 101;
                        }
                        else if (menuSelection == 3) {
                            if (bannerState == 1) {
                                promoScreen = new PromoScreen();
                                promoScreen.show();
                            } else if (bannerState == 2) {
                                GameCanvas.openPage(BillingKernel.getPage(), null);
                            }
                        }
                        else if (menuSelection == 4) {
                            midlet.notifyDestroyed();
                        }

                    }
                }
                break;
            case 30:

                if (animFrame == 0) {
                    enqueue(5, 0);
                    animFrame = 1;
                } else {
                    // Field 0 of the current stage entry selects the world.
                    enterWorld(stageTable[stageIndex * 5 + 0], stageIndex);
                    // flags[45] stores the scroll in 2400-unit tiles, so 20 gives 48000. Stage
                    // entry 0 instead starts at 6000 (12000 * 200 / 400).
                    scrollOffset = flags[45] * 12 * 100 * 2;
                    if (stageIndex == 0) {
                        scrollOffset = 12000 * 200 / 400;
                    }
                    loadLevel();
                    // The player spawns at x from flags[46] tiles of 2400 and y from flags[47]
                    // half tiles of 1200.
                    spawnObject(0, flags[46] * 12 * 100 * 2, flags[47] * 12 * 100, 1, 0);
                    // The track table has six entries, so stage must be 0 to 5.
                    setBgmTrack(new int[]{2, 6, 8, 10, 12, 4}[stage]);
                    playBgm();
                    destinationCursor = 0;
                    softLeft = menuLabel;
                    softCenter = hint;
                    softRight = moreLabel;
                    if (flags[11] + flags[12] > 0) {
                        softCenter = convertLabel;
                    }
                    locateConfigBlock(stageIndex);
                    animFrame = 0;
                    gameState = 150;
                }
                break;
            case 12:
                if (animFrame == 0) {
                    setLeftLabel(returnLabel);
                    animFrame = 1;
                    menuSelection = 1;
                }
                enqueue(5, 1);
                // dataOffset picks draw command 27 or 28.
                enqueue(27 + dataOffset, menuSelection);
                oopsCount = 0;
                if (keyAction == 12 || keyAction == 15) {
                    // XOR toggles the two-choice cursor between 0 and 1.
                    menuSelection = menuSelection ^ 1;
                }
                else if (keyAction == 16) {
                    if (menuSelection == 0) {
                        queueSound(4);
                        oopsCount = 2;
                    } else if (dataOffset == 0) {
                        oopsCount = 1;
                    } else {
                        queueSound(5);
                        animFrame = 0;
                        dataOffset = 0;
                        if (flags[1] == 0) {
                            oopsCount = 2;
                        }
                    }
                }
                // oopsCount carries the outcome here: 2 starts a fresh save and 1 returns to the
                // title.
                if (oopsCount == 2) {
                    resetGameData();
                    if (dataOffset == 1) {
                        // With dataOffset 1, items 10 to 18, which state 90 mirrors into config,
                        // are carried into the fresh flags.
                        for (int i = 0; i < 9; i++) {
                            flags[10 + i] = config[10 + i];
                        }
                    }
                    // The reset save is written at once so a later load sees it.
                    saveRecord(2, flags, 0, 2000);
                    locateConfigBlock(118);
                    animFrame = 0;
                    gameState = 150;
                } else if (oopsCount == 1 || keyAction == 17) {
                    queueSound(5);
                    animFrame = 0;
                    menuSelection = 0;
                    gameState = 10;
                }
                break;
            case 18:
                if (animFrame == 0) {
                    setSoftKeyLabels(returnLabel, hint);
                    menuSelection = 0;
                    animFrame = 1;
                }
                enqueue(33, menuSelection);
                if (keyAction == 12) {
                    menuSelection = (menuSelection + 7) % 8;
                }
                else if (keyAction == 15) {
                    menuSelection = (menuSelection + 1) % 8;
                }
                else if (keyAction == 16 && config[20 + menuSelection] == 1) {
                    queueSound(4);
                    message = "P4N0" + menuSelection;
                    // The timeout is in milliseconds.
                    timeoutMillis = 10000;
                    oopsCount = 0;
                    // The request is retried, and after five failed attempts exitGame is called.
                    // The loop leaves only once parseResponse sets hasDownloadUrl.
                    do {
                        waitForResponse();
                        if (requestSucceeded) {
                            parseResponse();
                            if (hasDownloadUrl) {
                                try {
                                    MIDlet midlet = getMidlet();
                                    if (midlet.platformRequest(baseUrl)) {
                                        midlet.notifyDestroyed();
                                    }
                                    break;
                                }
                                catch (Exception _ex) {
                                    break;
                                }
                            }
                        }
                        if (++oopsCount > 4) {
                            exitGame();
                        }
                    } while (true);
                } else if (keyAction == 17) {
                    queueSound(5);
                    animFrame = 0;
                    menuSelection = 3;
                    gameState = 10;
                }
                break;
            case 72:
            case 73:
                if (animFrame == 6) {
                    // State 72 applies event set 0 and state 73 set 1, at frame 6 of the 13-frame
                    // transition.
                    applyEvents(gameState - 72);
                }
                enqueue(3, 0);
                enqueue(2, 0);
                if (++animFrame > 12) {
                    gameState = 40;
                }
                break;
            case 68:
                // Frames 0 and 1 move the player by the velocity that setObjVelocity sets.
                // Entering this state at animFrame 2 skips that.
                if (animFrame < 2) {
                    setObjVelocity(0, 8);
                    spriteX[0] += velocityX[0];
                    spriteY[0] += velocityY[0];
                }
                if (animFrame == 6) {
                    applyEvents(1);
                }
                enqueue(3, 0);
                enqueue(2, 0);
                if (++animFrame > 12) {
                    // This records the respawn point that state 58 restores after a hit.
                    savedScrollX = scrollOffset;
                    savedPosX = spriteX[0];
                    savedPosY = spriteY[0];
                    savedDir = dirs[0];
                    bonusTimer = 1;
                    gameState = 40;
                }
                break;
            case 69:
                if (animFrame == 6) {
                    applyEvents(0);
                }
                enqueue(3, 0);
                enqueue(2, 0);
                if (++animFrame > 12) {
                    bonusTimer = 0;
                    flags[50 + 100 * stage + cellIndex] |= 32;
                    gameState = 40;
                }
                break;
            case 42:
                invulnTimer = 0;
                enqueue(3, 0);
                enqueue(2, 0);
                enqueue(4, 0);
                for (oopsCount = 0; oopsCount < 96; oopsCount++) {
                    if (unitType[oopsCount] == 40) {
                        // Particles of type 40 advance two frames per tick and are freed at frame
                        // 4, so each lives two ticks.
                        entityAnimFrame[oopsCount] += 2;
                        if (entityAnimFrame[oopsCount] >= 4) {
                            unitType[oopsCount] = -1;
                        }
                    }
                }
                if (animFrame == 0) {
                    pulse(14);
                }
                if (animFrame < 30) {
                    // The particle count falls with time. It is 4 in frames 0 to 4 and 1 in frames
                    // 15 to 19. From frame 20, when the target itself is freed, no particles
                    // spawn.
                    for (oopsCount = 0; oopsCount < 4 - animFrame / 5; oopsCount++) {
                        // Each particle lands within 16 pixels (1600 units) of the target's box.
                        spawnObject(40, spriteX[stateArgs[0]] - 1600 + nextRandom(unitWidth[stateArgs[0]] + 17) * 100, spriteY[stateArgs[0]] - 1600 + nextRandom(unitHeight[stateArgs[0]] + 17) * 100, 0, 0);
                    }
                    if (nextRandom(4) == 3) {
                        queueSound(10);
                    }
                    if (animFrame == 20) {
                        unitType[stateArgs[0]] = -1;
                    }
                }
                if (++animFrame > 39) {
                    bossSlot = 0;
                    animFrame = 0;
                    gameState = 150;
                    // These are story follow-ups keyed on progress flags[1] and the current stage
                    // entry.
                    if (flags[1] == 26 && stageIndex == 9) {
                        entityAnimFrame[stateArgs[0]] = 0;
                        locateConfigBlock(126);
                    }
                    if (flags[1] == 32 && stageIndex == 15) {
                        locateConfigBlock(137);
                    }
                    if (flags[1] == 43 && stageIndex == 27) {
                        locateConfigBlock(153);
                    }
                    if (flags[1] == 45 && stageIndex == 28) {
                        locateConfigBlock(155);
                    }

                }
                break;
            case 110:
                if (animFrame == 0) {
                    setSoftKeyLabels(returnLabel, hint);
                    animFrame = 1;
                    menuSelection = 1;
                }
                enqueue(3, 0);
                enqueue(2, 0);
                hudRedrawMask = 31;
                enqueue(4, 0);
                enqueue(25, menuSelection);
                oopsCount = 0;
                if (keyAction == 12 || keyAction == 15) {
                    menuSelection = menuSelection ^ 1;
                }
                else if (keyAction == 16) {
                    if (menuSelection == 0) {
                        queueSound(4);
                        stopBgm();
                        enqueue(5, 0);
                        setSoftKeyLabels(backLabel, hint);
                        // Confirming runs script 55, or script 170 when flags[1] is 2.
                        locateConfigBlock(55);
                        if (flags[1] == 2) {
                            locateConfigBlock(170);
                        }
                        animFrame = 0;
                        gameState = 150;
                    } else {
                        oopsCount = 1;
                    }
                }
                if (oopsCount == 1 || keyAction == 17) {
                    queueSound(5);
                    if (stateArgs[0] == 40) {
                        // This flips the low bit of dirs[0], so 0 and 1 swap and 2 and 3 swap. For
                        // example, 2 gives 1 - 0 + 2 = 3.
                        dirs[0] = 1 - dirs[0] % 2 + dirs[0] / 2 * 2;
                        setLeftLabel(menuLabel);
                        softRight = moreLabel;
                        if (flags[11] + flags[12] > 0) {
                            setRightLabel(convertLabel);
                        }
                        hudRedrawMask = 31;
                    }
                    animFrame = 0;
                    // This returns to the state stored in stateArgs[0]. Only a return to state 40
                    // restores facing and soft keys.
                    gameState = stateArgs[0];
                }
                break;
            case 105:
                if (animFrame == 0) {
                    setSoftKeyLabels(returnLabel, hint);
                    animFrame = 1;
                    menuSelection = 1;
                }
                enqueue(3, 0);
                enqueue(2, 0);
                hudRedrawMask = 31;
                enqueue(4, 0);
                enqueue(26, menuSelection);
                oopsCount = 0;
                if (keyAction == 12 || keyAction == 15) {
                    menuSelection = menuSelection ^ 1;
                }
                else if (keyAction == 16) {
                    if (menuSelection == 0) {
                        queueSound(4);
                        stopBgm();
                        enqueue(5, 1);
                        releaseResources();
                        animFrame = 0;
                        // Reloading record 2 discards progress that has not been saved yet.
                        loadRecord(2);
                        menuSelection = 0;
                        if (flags[1] > 0) {
                            menuSelection = 1;
                        }
                        menuRow = 0;
                        gameState = 10;
                    } else {
                        oopsCount = 1;
                    }
                }
                if (oopsCount == 1 || keyAction == 17) {
                    queueSound(5);
                    animFrame = 0;
                    gameState = 100;
                }
                break;
            case 120:
                if (animFrame == 0) {
                    setSoftKeyLabels(returnLabel, returnLabel);
                    animData[0] = 0;
                    animFrame = 1;
                }
                enqueue(29, 0);
                if (keyAction == 15) {
                    if (mapCursor > 0) {
                        mapCursor--;
                        // The cursor only moves to a neighbouring entry with the same field 0.
                        // Otherwise the step is undone. The bound of 28 keeps it within the 29
                        // entries.
                        if (stageTable[5 * mapCursor + 0] != stageTable[5 * (mapCursor + 1) + 0]) {
                            mapCursor++;
                        }
                    }
                }
                else if (keyAction == 12) {
                    if (mapCursor < 28) {
                        mapCursor++;
                        if (stageTable[5 * mapCursor + 0] != stageTable[5 * (mapCursor - 1) + 0]) {
                            mapCursor--;
                        }
                    }
                }
                else if (keyAction == 17 || keyAction == 18 || keyAction == 16) {
                    queueSound(5);
                    animFrame = 0;
                    gameState = 100;
                }
                break;
            case 125:
                if (animFrame == 0) {
                    if (stateArgs[0] == 100) {
                        enqueue(3, 0);
                        enqueue(2, 0);
                        hudRedrawMask = 31;
                        enqueue(4, 0);
                    }
                    else {
                        enqueue(5, 1);
                    }
                    setSoftKeyLabels(returnLabel, hint);
                    menuTab = 3;
                    animFrame = 1;
                }
                if (stateArgs[0] == 100) {
                    enqueue(39, 1);
                }
                else {
                    enqueue(39, 0);
                }
                if (keyAction == 12 || keyAction == 13) {
                    // Adding 17 modulo 18 steps back over the 18 pages with wrap.
                    scrollPos = (scrollPos + 17) % 18;
                }
                else if (keyAction == 15 || keyAction == 14) {
                    scrollPos = (scrollPos + 1) % 18;
                }
                else if (keyAction == 17 || keyAction == 16) {
                    queueSound(5);
                    menuTab = 2;
                    animFrame = 0;
                    gameState = stateArgs[0];
                }
                break;
            case 115:
                if (animFrame == 0) {
                    setSoftKeyLabels(returnLabel, hint);
                }
                enqueue(3, 0);
                enqueue(2, 0);
                hudRedrawMask = 31;
                enqueue(4, 0);
                enqueue(24, destinationCursor);
                // animFrame stops at 2, so input is read from the second frame on.
                if (++animFrame >= 2) {
                    animFrame = 2;
                    oopsCount = 0;
                    if (keyAction == 12) {
                        if (--destinationCursor < 0) {
                            // Options run from 0 to 1 + flags[1] / 10, and the last one is cancel.
                            // For flags[1] 23 that gives destinations 0 to 2 and cancel at 3.
                            // Destination n runs script 50 + n.
                            destinationCursor = 1 + flags[1] / 10;
                        }
                    }
                    else if (keyAction == 15) {
                        if (++destinationCursor > 1 + flags[1] / 10) {
                            destinationCursor = 0;
                        }
                    }
                    else if (keyAction == 16) {
                        if (destinationCursor == 1 + flags[1] / 10) {
                            oopsCount = 1;
                        }
                        else {
                            hitPoints[0] = getObjStat(0, 0);
                            if (destinationCursor <= flags[1] / 10) {
                                queueSound(4);
                                locateConfigBlock(50 + destinationCursor);
                                setLeftLabel(backLabel);
                                if (flags[1] == 20 && destinationCursor == 2) {
                                    locateConfigBlock(120);
                                }
                                animFrame = 0;
                                gameState = 150;
                            }
                        }
                    }
                    if (oopsCount == 1 || keyAction == 17) {
                        queueSound(5);
                        dirs[0] = 1 - dirs[0] % 2 + dirs[0] / 2 * 2;
                        setLeftLabel(menuLabel);
                        softRight = moreLabel;
                        if (flags[11] + flags[12] > 0) {
                            setRightLabel(convertLabel);
                        }
                        hudRedrawMask = 31;
                        animFrame = 0;
                        gameState = 40;
                    }
                }
                break;
            case 45:
                hintShown = true;
                saveSettings();
                if (animFrame == 0) {
                    hitPoints[0] = getObjStat(0, 0);
                }
                enqueue(3, 0);
                enqueue(2, 0);
                hudRedrawMask = 31;
                enqueue(4, 0);
                enqueue(21, 0);
                if (animFrame == 1) {
                    flags[45] = (byte) (scrollOffset / 2400);
                    flags[46] = (byte) stateArgs[0];
                    flags[47] = (byte) ((stateArgs[1] * 24 + 12) / 12);
                    // Both records are written on frame 1 only.
                    saveRecord(1, config, 0, 30);
                    saveRecord(2, flags, 0, 2000);
                    queueSound(4);
                }
                if (++animFrame >= 9) {
                    System.gc();
                    clearKeys();
                    animFrame = 0;
                    gameState = 40;
                }
                break;
            case 90:
                if (animFrame == 0) {
                    if (10 <= stateArgs[0] && stateArgs[0] <= 18) {
                        flags[stateArgs[0]] = 1;
                        config[stateArgs[0]] = 1;
                    }
                    if (28 <= stateArgs[0] && stateArgs[0] <= 32) {
                        flags[stateArgs[0]] = 1;
                    }
                    if (20 <= stateArgs[0] && stateArgs[0] <= 27) {
                        config[stateArgs[0]] = 1;
                    }
                    queueSound(3);
                }
                enqueue(3, 0);
                enqueue(2, 0);
                hudRedrawMask = 31;
                enqueue(4, 0);
                enqueue(20, stateArgs[0]);
                if (++animFrame > 9) {
                    // animFrame is held at 10, so the confirm key is read only after ten frames.
                    animFrame = 10;
                    if (keyAction == 16) {
                        if (flags[11] + flags[12] > 0) {
                            setRightLabel(convertLabel);
                        }
                        clearKeys();
                        animFrame = 0;
                        gameState = 40;
                        // Extra scripts run when item 16 or 17 arrives with flags[6] at 20 or 30
                        // and the matching flag still 0.
                        if (stateArgs[0] == 16 && flags[6] >= 20 && flags[17] == 0) {
                            locateConfigBlock(226);
                            gameState = 150;
                        }
                        if (stateArgs[0] == 17 && flags[6] >= 30 && flags[18] == 0) {
                            locateConfigBlock(227);
                            gameState = 150;
                        }
                    }
                }
                break;
            case 55:
            case 56:
                enqueue(5, 0);
                if (++animFrame > 1) {
                    spriteX[0] = stateArgs[0];
                    spriteY[0] = stateArgs[1];
                    // State 55 moves to the next stage entry and 56 to the previous one. Stage 1
                    // uses the fixed entries 2 and 3 instead.
                    oopsCount = stageIndex - 1;
                    if (gameState == 55) {
                        oopsCount = stageIndex + 1;
                    }
                    if (stage == 1) {
                        oopsCount = 3;
                        if (gameState == 55) {
                            oopsCount = 2;
                        }
                    }
                    // carry whole screens over into the map cell coordinates
                    if (scrollAxis == 0) {
                        int screens = spriteX[0] / 24000;
                        mapX += screens;
                        spriteX[0] -= screens * 24000;
                    } else {
                        int screens = spriteY[0] / 21600;
                        mapY += screens;
                        spriteY[0] -= screens * 21600;
                    }
                    cellIndex = -1;
                    scrollOffset = 0;
                    // find the cell of the target stage that covers the map position
                    for (int cell = stageTable[oopsCount * 5 + 1]; cell < stageTable[oopsCount * 5 + 1] + stageTable[oopsCount * 5 + 2] && cellIndex == -1; cell++) {
                        for (int row = 0; row < levelData[cellTableStart + 10 * cell + 3] && cellIndex == -1; row++) {
                            for (int col = 0; col < levelData[cellTableStart + 10 * cell + 2] && cellIndex == -1; col++) {
                                if (mapX == levelData[cellTableStart + 10 * cell + 0] + col && mapY == levelData[cellTableStart + 10 * cell + 1] + row) {
                                    cellIndex = cell;
                                    if (col > 0) {
                                        scrollOffset = col * 24000;
                                    }
                                    if (row > 0) {
                                        scrollOffset = row * 21600;
                                    }
                                }
                            }
                        }
                    }
                    enterWorld(stageTable[oopsCount * 5 + 0], oopsCount);
                    chargeCount = 0;
                    invulnTimer = 0;
                    entityState[0] = 0;
                    entityAnimFrame[0] = 0;
                    entityTimer[0] = 0;
                    entityCounter[0] = 0;
                    entityAux[0] = 0;
                    dirs[0] = 1;
                    scrollAxis = 1;
                    // A cell wider than one screen scrolls horizontally. Otherwise it scrolls
                    // vertically.
                    if (levelData[cellTableStart + 10 * cellIndex + 2] > 1) {
                        scrollAxis = 0;
                    }
                    // For a cell three screens wide, spriteX 60000 gives scrollOffset 49200, which is
                    // clamped to the last screen start of 48000.
                    if (scrollAxis == 0) {
                        spriteX[0] += scrollOffset;
                        scrollOffset = spriteX[0] - 10800;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        if (scrollOffset > (levelData[cellTableStart + 10 * cellIndex + 2] - 1) * 240 * 100) {
                            scrollOffset = (levelData[cellTableStart + 10 * cellIndex + 2] - 1) * 240 * 100;
                        }
                    } else {
                        spriteY[0] += scrollOffset;
                        scrollOffset = spriteY[0] - 10800;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        if (scrollOffset > (levelData[cellTableStart + 10 * cellIndex + 3] - 1) * 216 * 100) {
                            scrollOffset = (levelData[cellTableStart + 10 * cellIndex + 3] - 1) * 216 * 100;
                        }
                    }
                    loadLevel();
                    interactFlag = 1;
                    // Interact coordinates are in whole 2400-unit tiles.
                    interactX = spriteX[0] / 2400;
                    interactY = spriteY[0] / 2400;
                    savedScrollX = scrollOffset;
                    savedPosX = spriteX[0];
                    savedPosY = spriteY[0];
                    savedDir = dirs[0];
                    locateConfigBlock(stageIndex);
                    animFrame = 0;
                    gameState = 150;
                    if (flags[1] == 33 && stageIndex == 18) {
                        locateConfigBlock(138);
                    }
                }
                break;
            case 58:
                entityState[0] = 0;
                // Game layers are drawn until frame 8 in the long version or frame 4 in the short
                // one, and command 5 after that.
                if (animFrame < 8 - stateArgs[0] * 4) {
                    enqueue(3, 0);
                    enqueue(2, 0);
                    enqueue(4, 0);
                }
                else {
                    enqueue(5, 0);
                }
                if (stateArgs[0] == 0 && animFrame == 9 || stateArgs[0] == 1 && animFrame == 2) {
                    // With getObjStat(0, 0) at 80, each hit removes 10, clamped at 0. stateArgs[0]
                    // 0 gives the long version, with the hit at frame 9 and the end at 13.
                    // stateArgs[0] 1 gives the short one, with the hit at frame 2 and the end at
                    // 9.
                    hitPoints[0] -= getObjStat(0, 0) / 8;
                    if (hitPoints[0] < 0) {
                        hitPoints[0] = 0;
                    }
                    hudRedrawMask |= 1;
                    chainCount = 0;
                    expBarBlink = 0;
                    hudRedrawMask |= 2;
                    pulse(4);
                    entityState[0] = 3;
                    entityTimer[0] = 4;
                }
                if (++animFrame >= 13 - stateArgs[0] * 4) {
                    scrollOffset = savedScrollX;
                    spriteX[0] = savedPosX;
                    spriteY[0] = savedPosY;
                    dirs[0] = savedDir;
                    // Stage entry 28 at progress 45 restores a fixed spot instead of the saved
                    // one.
                    if (stageIndex == 28 && flags[1] == 45) {
                        scrollOffset = 43200;
                        spriteY[0] = 57600;
                    }
                    // This value is read before loadLevel and handed to the re-spawned object
                    // below, so its bar value carries over the reload.
                    oopsCount = hitPoints[bossSlot];
                    loadLevel();
                    if (stageIndex == 15 && flags[1] == 32) {
                        int spawned = spawnObject(115, 28800, 3600, 1, 0);
                        bossSlot = spawned;
                        hitPoints[spawned] = oopsCount;
                    }
                    if (stageIndex == 27 && flags[1] == 43) {
                        int spawned = spawnObject(116, 10200, 2400, 1, 0);
                        hitPoints[spawned] = oopsCount;
                    }
                    if (stageIndex == 28 && flags[1] == 45) {
                        int spawned = spawnObject(116, 10200, 9600, 1, 0);
                        hitPoints[spawned] = oopsCount;
                    }
                    interactFlag = 1;
                    interactX = spriteX[0] / 1200 / 2;
                    interactY = spriteY[0] / 1200 / 2;
                    invulnTimer = 6;
                    velocityX[0] = 0;
                    velocityY[0] = 0;
                    hudRedrawMask = 31;
                    gameState = 40;
                }
                break;
            case 52:
            case 53:
                // The array is also reinitialised at 100, when state 52 hands over to 53. It fills
                // 12 triplets, the first 36 of 64 entries.
                if (animFrame == 0 || animFrame == 100) {
                    hudRedrawMask = 31;
                    for (int i = 0; i < 12; i++) {
                        animData[i * 3 + 0] = -i * 2;
                        animData[i * 3 + 1] = nextRandom(17);
                        animData[i * 3 + 2] = 12 - 3 * i;
                    }
                }
                enqueue(3, 0);
                enqueue(2, 0);
                enqueue(4, 0);
                // State 52 counts up by 10 to 100, which takes 10 frames, and state 53 counts back
                // down to 0.
                if (gameState == 52) {
                    animFrame += 10;
                    if (animFrame == 100) {
                        oopsCount = stageIndex;
                        int i = 0;
                        // look up the door entry for the current position
                        while (levelData[3184 + i] != -1) {
                            // Door entries are 9 bytes each. They hold the source stage, the
                            // source cell relative to that stage's first cell, and the tile x and
                            // y. Then come the target stage and target cell, and the target x, y
                            // and scroll in 1200-unit half tiles. The y test adds 1200 first, so a
                            // player up to half a tile above the door row still matches. The table
                            // must end with -1 for the scan to stop.
                            if (stageIndex == levelData[3184 + i + 0] && cellIndex == levelData[3184 + i + 1] + stageTable[stageIndex * 5 + 1] && spriteX[0] / 1200 / 2 == levelData[3184 + i + 2] && (spriteY[0] + 1200) / 1200 / 2 == levelData[3184 + i + 3]) {
                                stageIndex = levelData[3184 + i + 4];
                                cellIndex = levelData[3184 + i + 5] + stageTable[stageIndex * 5 + 1];
                                spriteX[0] = levelData[3184 + i + 6] * 12 * 100;
                                spriteY[0] = levelData[3184 + i + 7] * 12 * 100;
                                scrollOffset = levelData[3184 + i + 8] * 12 * 100;
                                break;
                            }
                            i += 9;
                        }
                        dirs[0] = 1;
                        if (stageIndex != oopsCount) {
                            enqueue(5, 0);
                            releaseResources();
                            enterWorld(stageTable[stageIndex * 5 + 0], stageIndex);
                            loadLevel();
                            locateConfigBlock(stageIndex);
                            animFrame = 0;
                            gameState = 150;
                            // The fade-in runs after the script finishes, through pendingState 53.
                            pendingState = 53;
                        } else {
                            hudRedrawMask = 31;
                            // One cell at progress 44 runs script 154 instead of the fade-in.
                            if (flags[1] == 44 && stageIndex == 28 && cellIndex == stageTable[stageIndex * 5 + 1] + 1) {
                                enqueue(5, 0);
                                releaseResources();
                                animData[0] = 0;
                                entityState[0] = 0;
                                dirs[0] = 0;
                                locateConfigBlock(154);
                                animFrame = 0;
                                gameState = 150;
                            } else {
                                loadLevel();
                                animFrame = 100;
                                entityState[0] = 8;
                                gameState = 53;
                            }
                        }
                    }
                }
                else {
                    animFrame -= 10;
                    if (animFrame == 0) {
                        entityState[0] = 0;
                        interactFlag = 1;
                        interactX = spriteX[0] / 1200 / 2;
                        interactY = spriteY[0] / 1200 / 2;
                        savedScrollX = scrollOffset;
                        savedPosX = spriteX[0];
                        savedPosY = spriteY[0];
                        savedDir = dirs[0];
                        gameState = 40;
                        if ((flags[50 + 100 * stage + cellIndex] & 32) == 0 && bonusTimer == 0) {
                            for (int i = 1; i < 96; i++) {
                                if (unitType[i] == 12) {
                                    animFrame = 2;
                                    gameState = 68;
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            case 51:
                int tileX = stateArgs[0];
                int tileY = stateArgs[1];
                int i;
                // The loop leaves i on the matched slot. The cellIndex 3 checks below read
                // unitType[i], so they need a match in slots 1 to 95.
                for (i = 1; i < 96; i++) {
                    // Empty slots (-1) and type 87 are never matched.
                    if (unitType[i] == -1 || unitType[i] == 87) {
                        ;
                    }
                    else if (spriteX[i] / 1200 / 2 == tileX && spriteY[i] / 1200 / 2 == tileY) {
                        // The found unit gets the low-bit flip of the player's dir, so 0 and 1
                        // swap and 2 and 3 swap.
                        dirs[i] = 1 - dirs[0] % 2 + dirs[0] / 2 * 2;
                        break;
                    }
                    if (unitType[i] == 80) {
                        if (spriteY[0] == 8400 && stage == 5 && cellIndex == 1) {
                            dirs[i] = 1;
                        }
                    }
                }
                if (cellIndex == 0) {
                    if (spriteX[0] < 24000) {
                        locateConfigBlock(220);
                        if (flags[5] == 30 && flags[6] == 30) {
                            locateConfigBlock(228);
                        }
                    } else if (spriteX[0] < 24000 * 2) {
                        // flags[1] 25 gives script 230 + 15 / 10 = 231.
                        locateConfigBlock(230 + (flags[1] - 10) / 10);
                    } else {
                        locateConfigBlock(235 + (flags[1] - 10) / 10);
                    }
                }
                if (cellIndex == 1) {
                    locateConfigBlock(190);
                    if (flags[1] >= 20) {
                        locateConfigBlock(191 + (flags[1] - 20) / 10);
                    }
                }
                if (cellIndex == 3) {
                    if (unitType[i] == 82) {
                        locateConfigBlock(194);
                        if (flags[1] >= 20) {
                            locateConfigBlock(195 + (flags[1] - 20) / 10);
                        }
                    }
                    if (unitType[i] == 84) {
                        if (flags[1] >= 20) {
                            locateConfigBlock(198 + (flags[1] - 20) / 10);
                        }

                    }
                    if (unitType[i] == 89) {
                        if (flags[1] >= 30) {
                            locateConfigBlock(201 + (flags[1] - 30) / 10);
                        }
                    }
                    if (unitType[i] == 85) {
                        if (flags[1] >= 40) {
                            locateConfigBlock(203);
                        }
                    }
                }
                animFrame = 0;
                gameState = 150;
                break;
            case 65:
                if (animFrame == 0) {
                    enqueue(3, 0);
                    enqueue(2, 0);
                }
                if (animFrame == 2) {
                    enqueue(5, 0);
                    expBarBlink = 0;
                    hudRedrawMask |= 2;
                }
                // Stage 0 never changes cells here. The switch happens at frame 4.
                if (++animFrame == 4 && stage != 0) {
                    if (stage == 1) {
                        // stageTable[21] is the first-cell field of stage entry 4 (4 * 5 + 1), so
                        // these cell numbers count from there.
                        if (cellIndex == stageTable[21] + 11) {
                            cellIndex = stageTable[21] + 12;
                            scrollOffset = 0;
                            spriteX[0] = 9600;
                            spriteY[0] = 16 * 1200;
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                        } else if (cellIndex == stageTable[21] + 5) {
                            if (spriteX[0] < 24000) {
                                cellIndex = stageTable[21] + 6;
                                scrollOffset = 0;
                                spriteX[0] = 9600;
                                spriteY[0] = 16 * 1200;
                                loadLevel();
                                animFrame = 0;
                                gameState = 40;
                                if (flags[1] == 10) {
                                    locateConfigBlock(90);
                                    gameState = 150;
                                }
                            }
                            else {
                                cellIndex = stageTable[21] + 7;
                                // Past the third screen, the player enters the second screen of
                                // the target cell.
                                if (spriteX[0] > 24000 * 3) {
                                    scrollOffset = 24000;
                                    spriteX[0] = 38400;
                                    spriteY[0] = 1600 * 12;
                                }
                                else {
                                    scrollOffset = 0;
                                    spriteX[0] = 12000;
                                    spriteY[0] = 1600 * 12;
                                }
                                loadLevel();
                                animFrame = 0;
                                gameState = 40;
                            }
                        }
                        else if (cellIndex == stageTable[21] + 12) {
                            cellIndex = stageTable[21] + 11;
                            scrollOffset = 0;
                            spriteX[0] = 9600;
                            spriteY[0] = 100 * 12;
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                        }
                        else if (cellIndex == stageTable[21] + 6) {
                            cellIndex = stageTable[21] + 5;
                            scrollOffset = 0;
                            spriteX[0] = 9600;
                            spriteY[0] = 100 * 12;
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                        }
                        else if (cellIndex == stageTable[21] + 7) {
                            cellIndex = stageTable[21] + 5;
                            if (spriteX[0] < 24000) {
                                scrollOffset = 24000 * 2;
                                spriteX[0] = 60000;
                            }
                            else {
                                scrollOffset = 24000 * 3;
                                spriteX[0] = 86400;
                            }
                            spriteY[0] = 100 * 12;
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                        }
                    }
                    else if (stage == 3) {
                        // stageTable[76] is the first-cell field of stage entry 15 (15 * 5 + 1).
                        if (cellIndex == stageTable[76] + 2) {
                            cellIndex = stageTable[76] + 3;
                            scrollOffset = 24000;
                            spriteX[0] = 24000 + 10800;
                            spriteY[0] = 16 * 1200;
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                            if (flags[1] == 31) {
                                locateConfigBlock(136);
                                gameState = 150;
                            }
                        } else if (cellIndex == stageTable[76] + 3) {
                            cellIndex = stageTable[76] + 2;
                            scrollOffset = 0;
                            spriteX[0] = 9 * 1200;
                            spriteY[0] = 3 * 1200;
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                        }
                    } else if (stage == 5) {
                        // Stage 5 compares cellIndex with plain 0 to 3, not with offsets from
                        // stageTable.
                        if (cellIndex == 0) {
                            cellIndex = 1;
                            scrollOffset = 0;
                            spriteX[0] = 9 * 1200;
                            spriteY[0] = 16 * 1200;
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                        } else if (cellIndex == 1) {
                            if (spriteY[0] >= 16 * 1200) {
                                cellIndex = 0;
                                scrollOffset = 0;
                                spriteX[0] = 6 * 1200;
                                spriteY[0] = 5 * 1200;
                                animFrame = 0;
                                if (flags[1] == 3) {
                                    locateConfigBlock(171);
                                    gameState = 150;
                                } else {
                                    loadLevel();
                                    gameState = 40;
                                }
                            }
                            else {
                                cellIndex = 2;
                                scrollOffset = 6000;
                                spriteX[0] = 14 * 1200;
                                spriteY[0] = 16 * 1200;
                                loadLevel();
                                animFrame = 0;
                                gameState = 40;
                            }
                        }
                        else if (cellIndex == 2) {
                            if (spriteY[0] >= 16 * 1200) {
                                cellIndex = 1;
                                scrollOffset = 0;
                                spriteX[0] = 14 * 1200;
                                spriteY[0] = 1 * 1200;
                            }
                            else {
                                cellIndex = 3;
                                scrollOffset = 0;
                                if (spriteX[0] > 20000) {
                                    scrollOffset = 14 * 1200;
                                }
                                spriteX[0] = scrollOffset + 3 * 1200 * 2;
                                spriteY[0] = 16 * 1200;
                            }
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                        }
                        else if (cellIndex == 3) {
                            cellIndex = 2;
                            scrollOffset = 0;
                            if (spriteX[0] > 20000) {
                                scrollOffset = 14 * 1200;
                            }
                            spriteX[0] = scrollOffset + 8 * 1200;
                            spriteY[0] = 3 * 1200;
                            loadLevel();
                            animFrame = 0;
                            gameState = 40;
                        }
                    }
                }
                // The respawn point follows the player on every frame of this state.
                savedScrollX = scrollOffset;
                savedPosX = spriteX[0];
                savedPosY = spriteY[0];
                savedDir = dirs[0];
                break;
            case 60:
                spriteX[0] += velocityX[0];
                spriteY[0] += velocityY[0];
                // The state 1 flash clears after three ticks.
                if (entityState[0] == 1 && ++entityTimer[0] >= 3) {
                    entityState[0] = 0;
                    entityTimer[0] = 0;
                }
                enqueue(3, 0);
                enqueue(2, 0);
                updateUnits(0);
                if (animFrame == 3) {
                    entityAnimFrame[0] = 0;
                    entityTimer[0] = 0;
                    entityCounter[0] = 0;
                    entityAux[0] = 0;

                    oopsCount = cellIndex;
                    int oldAxis = scrollAxis;

                    cellIndex = stateArgs[0];
                    // shift the player into the coordinates of the new cell
                    spriteX[0] += (levelData[cellTableStart + 10 * oopsCount + 0] - levelData[cellTableStart + 10 * cellIndex + 0]) * 24000 - velocityX[0] * 4;
                    spriteY[0] += (levelData[cellTableStart + 10 * oopsCount + 1] - levelData[cellTableStart + 10 * cellIndex + 1]) * 21600 - velocityY[0] * 4;
                    if (levelData[cellTableStart + 10 * cellIndex + 2] > 1) {
                        scrollAxis = 0;
                        // Coming from a vertical cell, the old scroll is a y value and cannot be
                        // reused.
                        if (oldAxis == 1) {
                            scrollOffset = 0;
                        }
                        // dir 2 enters at the last screen and 3 at the first. dir 1 puts the
                        // player 10800 units from the left edge, clamped.
                        switch (dirs[0]) {
                            case 0:
                                scrollOffset += (levelData[cellTableStart + 10 * oopsCount + 0] - levelData[cellTableStart + 10 * cellIndex + 0]) * 24000;
                            case 1:
                                scrollOffset = spriteX[0] - 9 * 600 * 2;
                                if (scrollOffset < 0) {
                                    scrollOffset = 0;
                                }
                                if (scrollOffset > (levelData[cellTableStart + 10 * cellIndex + 2] - 1) * 12 * 20 * 100) {
                                    scrollOffset = (levelData[cellTableStart + 10 * cellIndex + 2] - 1) * 12 * 20 * 100;
                                }
                                break;

                            case 2:
                                scrollOffset = (levelData[cellTableStart + 10 * cellIndex + 2] - 1) * 12 * 20 * 100;
                                break;

                            case 3:
                                scrollOffset = 0;
                                break;
                        }
                    }
                    else {
                        scrollAxis = 1;
                        // A cell one screen tall has nothing to scroll.
                        if (levelData[cellTableStart + 10 * cellIndex + 3] == 1) {
                            scrollOffset = 0;
                        }
                        else {
                            // dir 0 enters at the bottom screen and 1 at the top. dirs 2 and 3
                            // keep the player 10800 units below the top edge, clamped.
                            switch (dirs[0]) {
                                case 0:
                                    scrollOffset = (levelData[cellTableStart + 10 * cellIndex + 3] - 1) * 18 * 12 * 100;
                                    break;

                                case 1:
                                    scrollOffset = 0;
                                    break;

                                case 2:
                                case 3:
                                    scrollOffset = spriteY[0] - 9 * 12 * 100;
                                    if (scrollOffset < 0) {
                                        scrollOffset = 0;
                                    }
                                    if (scrollOffset > (levelData[cellTableStart + 10 * cellIndex + 3] - 1) * 18 * 12 * 100) {
                                        scrollOffset = (levelData[cellTableStart + 10 * cellIndex + 3] - 1) * 18 * 12 * 100;
                                    }
                                    break;
                            }
                        }
                    }
                    expBarBlink = 0;
                    hudRedrawMask |= 2;
                    // At progress 2, track 2 starts here if bgmIndex is still 0.
                    if (flags[1] == 2 && bgmIndex == 0) {
                        setBgmTrack(2);
                        playBgm();
                    }
                    if (flags[1] == 21 && stageIndex == 6 && cellIndex == stageTable[stageIndex * 5 + 1] + 9) {
                        locateConfigBlock(121);
                        animFrame = 0;
                        gameState = 150;
                    }
                    else if (flags[1] == 25 && stageIndex == 9 && cellIndex == stageTable[stageIndex * 5 + 1] + 2) {
                        locateConfigBlock(125);
                        animFrame = 0;
                        gameState = 150;
                    }
                    else if (flags[1] == 41 && stageIndex == 26 && cellIndex == stageTable[stageIndex * 5 + 1] + 19) {
                        locateConfigBlock(151);
                        animFrame = 0;
                        gameState = 150;
                    }
                    else if (flags[1] == 42 && stageIndex == 27 && cellIndex == stageTable[stageIndex * 5 + 1] + 10) {
                        locateConfigBlock(152);
                        animFrame = 0;
                        gameState = 150;
                    }
                    else {
                        loadLevel();
                    }
                }

                // The guard keeps a script state chosen at frame 3 from being overwritten by the
                // return to state 40.
                if (gameState != 150 && ++animFrame >= 7) {
                    animFrame = 0;
                    gameState = 40;
                    savedScrollX = scrollOffset;
                    savedPosX = spriteX[0];
                    savedPosY = spriteY[0];
                    savedDir = dirs[0];
                    if ((flags[50 + 100 * stage + cellIndex] & 32) == 0 && bonusTimer == 0) {
                        for (oopsCount = 1; oopsCount < 96; oopsCount++) {
                            if (unitType[oopsCount] == 12) {
                                gameState = 68;
                                break;
                            }
                        }
                    }
                    if (flags[1] == 24 && stageIndex == 8 && cellIndex == stageTable[stageIndex * 5 + 1] + 1) {
                        locateConfigBlock(124);
                        gameState = 150;
                    }
                }
                break;
            case 140:
                // menuSelection is the phase here: 0 for the 30-frame fade and 1 for waiting on
                // confirm.
                if (menuSelection == 0) {
                    if (animFrame == 0) {
                        enqueue(3, 0);
                        enqueue(2, 0);
                    }
                    if (animFrame == 10) {
                        clearKeys();
                        setSoftKeyLabels(backLabel, hint);
                        enqueue(15, menuSelection);
                        stopBgm();
                    }
                    if (++animFrame > 29) {
                        animFrame = 0;
                        menuSelection = 1;
                    }
                }
                else {
                    enqueue(15, menuSelection);
                    if (++animFrame > 3) {
                        animFrame = 4;
                        if (keyAction == 16) {
                            loadRecord(2);
                            menuSelection = 0;
                            if (flags[1] > 0) {
                                menuSelection = 1;
                            }
                            animFrame = 0;
                            gameState = 10;
                        }
                    }
                }
                break;
            case 100:
            case 101:
                if (animFrame == 0) {
                    chargeCount = 0;
                    if (entityState[0] == 1 || entityState[0] == 2) {
                        entityState[0] = 0;
                        entityTimer[0] = 0;
                    }
                    flashTimer = 0;
                    if (gameState == 100 && stage != 5) {
                        setSoftKeyLabels(returnLabel, mapLabel);
                    }
                    else {
                        setSoftKeyLabels(returnLabel, hint);
                    }
                    if (gameState == 100) {
                        hudRedrawMask = 31;
                        enqueue(4, 0);
                    }
                    canSave = 1;
                    // Saving is blocked in stage 5, while bossSlot is set, from the title (101),
                    // before progress 3 and while a bonus runs.
                    if (stage == 5 || bossSlot > 0 || gameState == 101 || flags[1] < 3 || bonusTimer > 0) {
                        canSave = 0;
                    }
                    if (gameState == 100) {
                        enqueue(3, 0);
                        enqueue(2, 0);
                    }
                    animFrame = 1;
                }
                if (gameState == 100) {
                    enqueue(4, 0);
                    enqueue(40, 1);
                }
                else {
                    enqueue(40, 0);
                }
                oopsCount = 0;
                if (menuTab == 0) {
                    if (keyAction == 12) {
                        selectTech(-1);
                    }
                    else if (keyAction == 15) {
                        selectTech(1);
                    }
                    else if (keyAction == 16) {
                        oopsCount = 1;
                    }
                }
                else if (menuTab == 1) {
                    // blinkCounter cycles through 0, 1 and 2.
                    if (blinkCounter < 2) {
                        blinkCounter++;
                    }
                    else {
                        blinkCounter = 0;
                    }
                    if (keyAction == 12) {
                        // itemRow is clamped to 0 to 3 and itemIndex to 0 to 5. itemScroll
                        // changes only when itemRow sits at an end.
                        itemRow = --itemRow >= 0 ? itemRow : 0;
                        itemIndex = --itemIndex >= 0 ? itemIndex : 0;
                        if (itemRow == 0 && itemIndex == 1) {
                            itemScroll = 1;
                        }
                        else if (itemRow == 0 && itemIndex == 0) {
                            itemScroll = 0;
                        }
                    }
                    else if (keyAction == 15) {
                        itemRow = ++itemRow <= 3 ? itemRow : 3;
                        itemIndex = ++itemIndex <= 5 ? itemIndex : 5;
                        System.out.println("curIndex=" + itemRow);
                        if (itemRow == 3 && itemIndex == 4) {
                            itemScroll = 1;
                        }
                        else if (itemRow == 3 && itemIndex == 5) {
                            itemScroll = 2;
                        }
                    }
                    else if (keyAction == 16) {
                        oopsCount = 1;
                    }
                }
                else if (menuTab == 2) {
                    if (gameState == 101 && ++itemCounts[0] > itemCounts[1]) {
                        queueSound(21 + nextRandom(3));
                        itemCounts[0] = 0;
                        do {
                            itemCounts[1] = 3 + nextRandom(55);
                        } while (itemCounts[1] <= 16 && nextRandom(10) <= 4);
                    }
                    if (keyAction == 12) {
                        if (gameState == 100) {
                            // The in-game menu has eight rows and the title menu six. Rows 6 and 7
                            // can only be confirmed in game.
                            menuRow = (menuRow + 8 - 1) % 8;
                        }
                        else {
                            menuRow = (menuRow + 6 - 1) % 6;
                        }
                    }
                    else if (keyAction == 15) {
                        if (gameState == 100) {
                            menuRow = (menuRow + 1) % 8;
                        }
                        else {
                            menuRow = (menuRow + 1) % 6;
                        }
                    }
                    else if (menuRow == 1) {
                        int step = 0;
                        if (keyAction == 13) {
                            step = 10;
                        }
                        if (keyAction == 14 || keyAction == 16) {
                            step = 1;
                        }
                        if (step > 0) {
                            // Adding 10 modulo 11 steps down, so 3 becomes 2 and 0 wraps to 10.
                            // Adding 1 turns 10 into 0.
                            config[menuRow] = (byte) ((config[menuRow] + step) % 11);
                            setVolume(config[menuRow] * 10);
                        }
                    }
                    else if (keyAction == 16) {
                        switch (menuRow) {
                            case 0:
                                config[0] = (byte) (config[0] ^ 1);
                                if (config[0] == 0) {
                                    stopBgm();
                                    break;
                                }
                                playBgm();
                                break;

                            case 2:
                                config[3] = (byte) (config[3] ^ 1);
                                pulse(3);
                                queueSound(4);
                                break;

                            case 3:
                                System.out.println("\u5173\u4e8e\u6211\u4eec");
                                animFrame = 0;
                                stateArgs[0] = gameState;
                                gameState = 160;
                                break;

                            case 4:
                                // This cycles from 0 to 2 + config[9], so GameTables.levelRates
                                // needs that many entries.
                                if (++config[5] > 2 + config[9]) {
                                    config[5] = 0;
                                }
                                setFrameDelay(GameTables.levelRates[config[5]]);
                                queueSound(4);
                                break;

                            case 5:
                                queueSound(4);
                                stateArgs[0] = gameState;
                                animFrame = 0;
                                gameState = 125;
                                break;

                            case 6:
                                queueSound(4);
                                animFrame = 0;
                                gameState = 105;
                                break;

                            case 7:
                                if (canSave == 1) {
                                    queueSound(4);
                                    stateArgs[0] = gameState;
                                    animFrame = 0;
                                    gameState = 110;
                                }
                                break;
                        }
                    }
                }
                if (gameState == 100) {
                    // Left and right switch tabs, except on rows 1 and 2 of tab 2, where row 1
                    // uses them for volume.
                    if (menuTab != 2 || menuRow != 1 && menuRow != 2) {
                        if (keyAction == 13) {
                            menuTab = (menuTab + 3 - 1) % 3;
                        }
                        else if (keyAction == 14) {
                            menuTab = (menuTab + 1) % 3;
                        }
                    }
                    if (keyAction == 17 || oopsCount == 1) {
                        queueSound(5);
                        // Settings are saved as record 1 on every exit from the menu.
                        saveRecord(1, config, 0, 30);
                        if (flags[11] + flags[12] > 0) {
                            setSoftKeyLabels(menuLabel, convertLabel);
                        }
                        else {
                            setSoftKeyLabels(menuLabel, hint);
                        }
                        softRight = moreLabel;
                        animFrame = 0;
                        gameState = 40;
                    }
                    else if (keyAction == 18 && stage != 5) {
                        queueSound(4);
                        stateArgs[0] = gameState;
                        mapCursor = stageIndex;
                        animFrame = 0;
                        gameState = 120;
                    }
                }
                if (gameState == 101 && keyAction == 17) {
                    queueSound(5);
                    saveRecord(1, config, 0, 30);
                    animFrame = 0;
                    menuSelection = 2;
                    gameState = 10;
                }
                break;
            case 160:
                if (animFrame == 0) {
                    if (stateArgs[0] == 100) {
                        enqueue(3, 0);
                        enqueue(2, 0);
                        hudRedrawMask = 31;
                        enqueue(4, 0);
                    }
                    else {
                        enqueue(5, 1);
                    }
                    setSoftKeyLabels(returnLabel, hint);
                    menuTab = 3;
                    animFrame = 1;
                }
                enqueue(50, 0);
                if (keyAction == 17 || keyAction == 16) {
                    queueSound(5);
                    menuTab = 2;
                    animFrame = 0;
                    // This returns to the state that opened this screen.
                    gameState = stateArgs[0];
                    System.out.println("gp=" + gameState);
                }
                break;
            case 170:
                // The labels are reset on every frame while this state is shown.
                setSoftKeyLabels("\u51B3\u5B9A", returnLabel);
                if (keyAction == 18) {
                    animFrame = 0;
                    gameState = stateArgs[0];
                    setSoftKeyLabels(menuLabel, backLabel);
                } else if (keyAction == 12) {
                    // shopCursor is the shop cursor, clamped to 0 or 1.
                    shopCursor = --shopCursor < 0 ? 0 : shopCursor;
                }
                else if (keyAction == 15) {
                    shopCursor = ++shopCursor > 1 ? 1 : shopCursor;
                }
                else if (keyAction == 17) {
                    switch (shopCursor) {
                        case 0:
                            // The purchase is offered only below level 40. A level of 38 becomes
                            // 43 and is capped at 40.
                            if (flags[4] < 40 && paymentGateway.purchase(2, "付费后立即升级5级,上限40级")) {
                                flags[4] += 5;
                                if (flags[4] > 40) {
                                    flags[4] = 40;
                                }
                                try {
                                    GameCanvas.showScreen(new SplashScreen("升级成功到祠堂保存"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 1:
                            //攻击力提高
                            try {
                                loadSettings();
                                if (paymentGateway.purchase(3, "付费后攻击力升5点，上限为100点")) {
                                    attackPower += 5;
                                    saveSettings();
                                    try {
                                        GameCanvas.showScreen(new SplashScreen("攻击力提高成功"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception ae) {
                            }
                            System.out.println("str_up=" + attackPower);
                            break;
                    }
                }
                enqueue(60, 0);
        }
    }

	/**
	 * Runs one tick of the scene script in configData from configStart. First the state resets in
	 * phases 0 and 1. Then opcodes run until one waits. While actionMode is 1, the animations the
	 * script started then advance.
	 */
	public void updateScript() {
		if (BillingUtil.isLocked()) {
			return;
		}
		if (animFrame == 0) {
			leftLabel = softLeft;
			rightLabel = softCenter;
			setSoftKeyLabels(null, null);
			if (entityState[0] != 0) {
				entityState[0] = 0;
				entityTimer[0] = 0;
			}
			applyFlags = 0;
			expBarBlink = 0;
			hudRedrawMask |= 2;
			animFrame = 1;
		}
		if (animFrame == 1) {
			for (int i = 0; i < 32; i++) {
				// Slot 0 keeps its binding across a restart; every other script slot is unbound.
				if (i > 0)
					effectTypes[i] = -1;
				slotMode[i] = 0;
				effectX[i] = 0;
				effectY[i] = 0;
				slotTemp[i] = 0;
			}
			textMode = 0;
			timer = 0;
			for (int i = 0; i < 12; i++)
				effectIds[i] = -1;
			actionMode = 1;
			hasScore = 0;
			effectKind = 0;
			showAura = 0;
			spawnInterval = 0;
			bossPhase = 0;
			cutsceneState = 0;
			wipeHeight = 0;
			wipeStep = 0;
			showMapView = 1;
			drawMode = 1;
			pendingSfx = 0;
			pauseTimer = 0;
			nextScene = -1;
			shakeStrength = 0;
			shakeX = 0;
			shakeY = 0;
			scrolling = 0;
			scrollTarget = 0;
			textCode = -1;
			waitTicks = 0;
			animFrame = 2;
		}
		// run script opcodes until one of them waits
		boolean keepRunning = true;
		if (waitTicks > 0) {
			waitTicks--;
		} else {
			while (keepRunning) {
				// Opcodes are read as unsigned bytes (0..255), so opcodes above 127, such as 150
				// or 240, match their cases. Each case either moves configStart past its operands
				// and goes on, or clears flag to end this tick. A wait that is not yet met leaves
				// configStart on itself, so it is tested again next tick.
				switch ((configData[configStart] + 256) % 256) {
				case 0:
					keepRunning = false;
					// Waits of 5 or more ticks also close the text box and redraw everything.
					waitTicks = configData[(configStart + 1)];
					if (waitTicks >= 5) {
						textCode = -1;
						hudRedrawMask = 31;
					}
					configStart += 2;
					continue;
				case 1:
					keepRunning = false;
					waitTicks = configData[(configStart + 1)];
					configStart += 2;
					continue;
				case 2:
					keepRunning = false;
					pendingSfx = 1;
					configStart++;
					continue;
				case 3:
					keepRunning = false;
					pendingSfx = 2;
					configStart++;
					continue;
				case 4:
				case 5:
					actionMode = (configData[configStart] - 4);
					configStart++;
					continue;
				case 6:
				case 7:
					showMapView = (configData[configStart] - 6);
					hudRedrawMask = 31;
					configStart++;
					continue;
				case 8:
					configStart += 2;
					continue;
				case 10:
					noticeTextId = (30 + configData[(configStart + 1)]);
					timer = 1200;
					configStart += 2;
					continue;
				case 11:
					keepRunning = false;
					// timer starts at 1200 and falls by levelRates[config[5]] per tick in the
					// block below.
					if (timer <= 0) {
						configStart++;
						keepRunning = true;
					}
					continue;
				case 12: {
					int i = 0;
					while (i < 12) {
						if (effectIds[i] != -1) {
							i++;
							continue;
						}
						effectIds[i] = ((configData[(configStart + 1)] + 256) % 256);
						effectParam1[i] = ((configData[(configStart + 2)] + 256) % 256);
						effectParam2[i] = ((configData[(configStart + 3)] + 256) % 256);
						effectPhase[i] = 0;
						effectLife[i] = configData[(configStart + 4)];
						break;
					}
					// If all 12 effect slots are taken, the command is dropped but its four
					// operands are still skipped.
					configStart += 5;
					continue;
				}
				case 13: {
					keepRunning = false;
					int freeCount = 0;
					for (int i = 0; i < 12; i++)
						if (effectIds[i] == -1)
							freeCount++;
					if (freeCount == 12) {
						configStart++;
						keepRunning = true;
					}
					continue;
				}
				case 14:
				case 15:
					busyFlag = (configData[configStart] - 14);
					configStart++;
					continue;
				case 19:
					// stageTable holds five ints per stage.
					enterWorld(
							stageTable[(configData[(configStart + 1)] * 5 + 0)],
							configData[(configStart + 1)]);
					configStart += 2;
					continue;
				case 20:
					// A negative first operand keeps the current cell and camera and only reloads.
					// The camera operand is unsigned: 40 gives 24000.
					if (configData[(configStart + 1)] >= 0) {
						cellIndex = (stageTable[(stageIndex * 5 + 1)] + configData[(configStart + 1)]);
						scrollOffset = ((configData[(configStart + 2)] + 256) % 256 * 6
								* 100);
					}
					loadLevel();
					hudRedrawMask = 31;
					configStart += 3;
					continue;
				case 25:
					slotTemp[configData[(configStart + 1)]] = cellIndex;
					configStart += 2;
					continue;
				case 26:
					cellIndex = slotTemp[configData[(configStart + 1)]];
					configStart += 2;
					continue;
				case 27:
					slotTemp[configData[(configStart + 1)]] = scrollOffset;
					configStart += 2;
					continue;
				case 28:
					scrollOffset = slotTemp[configData[(configStart + 1)]];
					configStart += 2;
					continue;
				case 30:
					applyEvents(0);
					configStart++;
					continue;
				case 31:
					applyEvents(1);
					configStart++;
					continue;
				case 35:
					wipeHeight = 0;
					wipeStep = configData[(configStart + 1)];
					configStart += 2;
					continue;
				case 36:
					wipeHeight = 12;
					wipeStep = (-configData[(configStart + 1)]);
					configStart += 2;
					continue;
				case 37:
					keepRunning = false;
					if (wipeStep == 0) {
						keepRunning = true;
						configStart++;
					}
					continue;
				case 40:
					bossPhase = 1;
					glowWidth = 3;
					coreWidth = 0;
					bossStep = 0;
					for (int i = 0; i < 50; i++)
						animData[i] = 0;
					configStart++;
					continue;
				case 41:
					keepRunning = false;
					// bossPhase climbs by one per tick from 1 and this matches only 48, about 47
					// ticks after opcode 40, so this wait must be reached before then.
					if (bossPhase == 48) {
						keepRunning = true;
						configStart++;
					}
					continue;
				case 45:
					shakeStrength = configData[(configStart + 1)];
					if (shakeStrength == 0) {
						shakeX = 0;
						shakeY = 0;
					}
					configStart += 2;
					continue;
				case 50:
					break;
				case 51:
					textMode = 31;
					if (configId == 118)
						textMode = 11;
					break;
				case 52:
					textCode = -1;
					hudRedrawMask = 31;
					configStart++;
					continue;
				case 55:
					keepRunning = false;
					// With textMode 0 the player advances the text. A key from 12 to 16 reveals
					// the rest of a message that is still typing (textMode 1). Once the end marker
					// is reached, the same key moves the script on.
					if (textMode == 0) {
						if (keyAction != 16
								&& keyAction != 12
								&& keyAction != 13
								&& keyAction != 14
								&& keyAction != 15)
							continue;
						if (glyphLayout[(glyphIndex * 3 + 0)] == -1) {
							hudRedrawMask = 31;
							configStart++;
							continue;
						}
						textMode = 1;
						continue;
					}
					// A nonzero textMode makes the message advance by itself. Once every glyph is
					// drawn, textMode counts down one per tick: 29 ticks from 31, or 9 from 11. It
					// stops at 2 and never reaches 1, which the per-tick code reads as "reveal the
					// rest at once". It is then reset for the next message.
					if (glyphLayout[(glyphIndex * 3 + 0)] == -1 && --textMode <= 2) {
						textMode = 31;
						if (configId == 118)
							textMode = 11;
						hudRedrawMask = 31;
						configStart++;
					}
					continue;
				case 60: {
					int savedBar = hitPoints[0];
					if (configId == 118)
						savedBar = getObjStat(0, 0);
					// These remaps are written back into configData, so a rerun reads type 0 or 1.
					if (configData[(configStart + 2)] == 3)
						configData[(configStart + 2)] = 0;
					if (configData[(configStart + 2)] == 2)
						configData[(configStart + 2)] = 1;
					// -1 binds the slot to an existing object of that type instead of spawning
					// one; with several matches the highest index wins.
					if (configData[(configStart + 3)] == -1) {
						for (int i = 0; i < 96; i++) {
							if (unitType[i] == configData[(configStart + 2)])
								effectTypes[configData[(configStart + 1)]] = i;
						}
					} else {
						// Script coordinates are in 6-pixel units and are stored times 100. A byte
						// above 164 would exceed 984 pixels, so it is re-read as signed. For
						// example, 0xFF gives 1530, so it becomes -1 * 6 = -6.
						int posX = ((configData[(configStart + 3)] + 256) % 256 * 6);
						if (posX > 984)
							posX = configData[(configStart + 3)] * 6;

						int posY = ((configData[(configStart + 4)] + 256) % 256 * 6);
						if (posY > 984)
							posY = configData[(configStart + 4)] * 6;

						effectTypes[configData[(configStart + 1)]] = spawnObject(
								configData[(configStart + 2)],
								posX * 100,
								posY * 100,
								configData[(configStart + 5)],
								configData[(configStart + 6)]);
						// A newly spawned player takes the value captured before the spawn.
						if (configData[(configStart + 2)] == 0)
							hitPoints[effectTypes[configData[(configStart + 1)]]] = savedBar;
					}
					slotMode[configData[(configStart + 1)]] = 0;
					configStart += 7;
					continue;
				}
				case 65:
					unitType[effectTypes[configData[(configStart + 1)]]] = -1;
					effectTypes[configData[(configStart + 1)]] = -1;
					configStart += 2;
					continue;
				case 66:
					for (int i = 0; i < 32; i++) {
						if (effectTypes[i] >= 0)
							unitType[effectTypes[i]] = -1;
						effectTypes[i] = -1;
					}
					configStart++;
					continue;
				case 70:
				case 76: {
					byte slot = configData[(configStart + 1)];
					slotMode[slot] = 1;
					int targetX = (configData[(configStart + 3)] + 256) % 256 * 6 * 100;
					if (targetX / 100 > 984) {
						targetX = configData[(configStart + 3)] * 6 * 100;
					}
					int targetY = (configData[(configStart + 4)] + 256) % 256 * 6 * 100;
					if (targetY / 100 > 984) {
						targetY = configData[(configStart + 4)] * 6 * 100;
					}
					int unit = effectTypes[slot];
					entityState[unit] = 0;
					entityAnimFrame[unit] = 0;
					dirs[unit] = configData[(configStart + 2)];
					velocityX[unit] = 0;
					velocityY[unit] = 0;
					// Opcode 70 moves 6 pixels per tick (600) and opcode 76 moves 12 (1200). Only
					// one axis moves: X when it differs, otherwise Y. effectX gets the tick count,
					// which is distance / speed rounded down. Going from 0 to byte 20 (12000) at
					// 600 takes 20 ticks.
					int speed = (6 + (configData[configStart] - 70)) * 100;
					if (spriteX[unit] < targetX) {
						velocityX[unit] = speed;
						effectX[slot] = ((targetX - spriteX[unit]) / speed);
					} else if (spriteX[unit] > targetX) {
						velocityX[unit] = (-speed);
						effectX[slot] = (-(targetX - spriteX[unit]) / speed);
					} else if (spriteY[unit] < targetY) {
						velocityY[unit] = speed;
						effectX[slot] = ((targetY - spriteY[unit]) / speed);
					} else {
						velocityY[unit] = (-speed);
						effectX[slot] = (-(targetY - spriteY[unit]) / speed);
					}
					// A target closer than one step gives no ticks, so there is no walk to wait for.
					if (effectX[slot] == 0)
						slotMode[slot] = 0;
					configStart += 5;
					continue;
				}
				case 71: {
					byte slot = configData[(configStart + 1)];
					slotMode[slot] = 1;
					int unit = effectTypes[slot];
					entityState[unit] = 0;
					entityAnimFrame[unit] = 0;
					dirs[unit] = configData[(configStart + 2)];
					velocityX[unit] = (configData[(configStart + 3)] * 100);
					velocityY[unit] = (configData[(configStart + 4)] * 100);
					effectX[slot] = configData[(configStart + 5)];
					configStart += 6;
					continue;
				}
				case 78: {
					int unit = effectTypes[configData[(configStart + 1)]];
					spriteX[unit] = (configData[(configStart + 2)] * 6 * 100);
					spriteY[unit] = (configData[(configStart + 3)] * 6 * 100);
					configStart += 4;
					continue;
				}
				case 79: {
					int unit = effectTypes[configData[(configStart + 1)]];
					dirs[unit] = configData[(configStart + 2)];
					configStart += 3;
					continue;
				}
				case 80: {
					keepRunning = false;
					int idleCount = 0;
					for (int i = 0; i < 32; i++)
						if ((effectTypes[i] < 0) || (slotMode[i] == 0))
							idleCount++;
					if (idleCount == 32) {
						configStart++;
						keepRunning = true;
					}
					continue;
				}
				case 82: {
					byte slot = configData[(configStart + 1)];
					slotMode[slot] = 2;
					int unit = effectTypes[slot];
					entityState[unit] = 1;
					entityTimer[unit] = -1;
					configStart += 2;
					continue;
				}
				case 83:
					applyFlags = 0;
					configStart++;
					continue;
				case 84:
					applyFlags = 1;
					configStart++;
					continue;
				case 85:
					scrollOffset = configData[(configStart + 1)] * 6 * 100;
					configStart += 2;
					continue;
				case 90:
					keepRunning = false;
					scrollDir = configData[(configStart + 1)];
					scrollTarget = configData[(configStart + 2)] * 6 * 100;
					// -1 scrolls back to the camera position stored in slot 0 by opcode 27.
					if (configData[(configStart + 2)] == -1)
						scrollTarget = slotTemp[0];
					scrolling = 1;
					configStart += 3;
					continue;
				case 95:
					keepRunning = false;
					if (scrolling == 0) {
						keepRunning = true;
						configStart++;
					}
					continue;
				case 97:
					// config[0] is the saved music setting. Opcodes 100 and 101 play or stop music
					// without touching it.
					config[0] = 0;
					stopBgm();
					configStart++;
					continue;
				case 98:
					config[0] = 1;
					playBgm();
					configStart++;
					continue;
				case 99:
					setBgmTrack(configData[(configStart + 1)]);
					configStart += 2;
					continue;
				case 100:
					playBgm();
					configStart++;
					continue;
				case 101:
					stopBgm();
					configStart++;
					continue;
				case 105:
					// config[1] must stay in 0..10 here; the default 10 reads layoutData[639].
					pauseTimer = layoutData[(629 + config[1])];
					configStart++;
					continue;
				case 106:
					keepRunning = false;
					if (pauseTimer == 0) {
						keepRunning = true;
						configStart++;
					}
					continue;
				case 110:
					queueSound(configData[(configStart + 1)]);
					configStart += 2;
					continue;
				case 120:
					hasScore = 1;
					scoreA = configData[(configStart + 1)];
					scoreB = configData[(configStart + 2)];
					scoreC = configData[(configStart + 3)];
					scoreD = configData[(configStart + 4)];
					configStart += 5;
					continue;
				case 121:
					hasScore = 0;
					configStart++;
					continue;
				case 150:
					effectKind = configData[(configStart + 1)];
					effectFrame = 0;
					switch (effectKind) {
					case 2:
						animData[0] = 0;
						animData[1] = 90;
						animData[2] = 0;
						animData[3] = 90;
						break;
					case 3:
						animData[4] = 99;
						animData[5] = 82;
						animData[6] = 44;
						break;
					case 4:
						hudRedrawMask = 31;
						break;
					default:
						break;
					}
					configStart += 2;
					continue;
				case 151:
					keepRunning = false;
					// Effect kind 2 caps animData[2] at exactly 160, the value this waits for.
					if (animData[2] == 160) {
						keepRunning = true;
						configStart++;
					}
					continue;
				case 155:
					showAura = 0;
					configStart++;
					continue;
				case 156:
					showAura = 1;
					configStart++;
					continue;
				case 160:
					cutsceneState = 1;
					dataOffset = 0;
					configStart++;
					continue;
				case 161:
					keepRunning = false;
					if (cutsceneState >= 5) {
						keepRunning = true;
						configStart++;
					}
					continue;
				case 170:
					spawnInterval = configData[(configStart + 1)];
					// One below the interval, so the first drop appears on the next tick.
					animData[0] = spawnInterval - 1;
					for (int i = 1; i < 50; i++)
						animData[i] = 0;
					configStart += 2;
					continue;
				case 200:
					pulse(configData[(configStart + 1)]);
					configStart += 2;
					continue;
				case 210:
					bonusTimer = 1;
					configStart++;
					continue;
				case 220:
				case 221:
					drawMode = (configData[configStart] + 256) % 256 - 220;
					configStart++;
					continue;
				case 230:
					flags[1] = configData[(configStart + 1)];
					configStart += 2;
					continue;
				case 240:
				case 252:
				case 253: {
					// end of script
					keepRunning = false;
					actionMode = 0;
					drawMode = 1;
					menuCursor = 0;
					hudRedrawMask = 31;
					animFrame = 0;
					gameState = 40;
					unitType[0] = 0;
					int labelsSet = 0;
					// Opcode 240 sets these settings, saves the 30-byte config record and the
					// game, and goes to state 10.
					if ((configData[configStart] + 256) % 256 == 240) {
						config[9] = 1;
						config[24] = 1;
						config[25] = 1;
						config[27] = 1;
						saveRecord(1, config, 0, 30);
						saveRecord(2, flags, 0, 2000);
						menuSelection = 0;
						if (flags[1] > 0)
							menuSelection = 1;
						labelsSet = 1;
						gameState = 10;
					}
					// Checked after the 240 branch, so a pending return to state 53 wins.
					if (pendingState == 53) {
						hudRedrawMask = 31;
						pendingState = -1;
						entityState[0] = 8;
						animFrame = 100;
						gameState = 53;
					}
					switch (configId) {
					case 50:
					case 51:
					case 52:
					case 53:
					case 54:
					case 55:
					case 86:
					case 135:
						labelsSet = 1;
						savedScrollX = scrollOffset;
						savedPosX = spriteX[0];
						savedPosY = spriteY[0];
						savedDir = dirs[0];
						setLeftLabel(menuLabel);
						softRight = moreLabel;
						if (flags[11] + flags[12] > 0)
							setRightLabel(convertLabel);
						break;
					case 75:
					case 118:
						destinationCursor = 0;
						hitPoints[0] = getObjStat(0, 0);
						// falls through
					case 120:
					case 171:
					case 172:
					case 173:
					case 177:
						leftLabel = menuLabel;
						rightLabel = hint;
						softRight = moreLabel;
						if (flags[11] + flags[12] > 0)
							rightLabel = convertLabel;
						savedScrollX = scrollOffset;
						savedPosX = spriteX[0];
						savedPosY = spriteY[0];
						savedDir = dirs[0];
						break;
					case 136:
					case 152:
					case 154:
						hitPoints[0] = getObjStat(0, 0);
						savedScrollX = scrollOffset;
						savedPosX = spriteX[0];
						savedPosY = spriteY[0];
						savedDir = dirs[0];
						break;
					// Scenes 220 to 229 chain through nextScene using flags[5] and flags[6]. Scene
					// 223 branches to 225, 226 or 227 at 10, 20 or 30 while flags[16], [17] or
					// [18] is 0.
					case 220:
						if (flags[5] == 0) {
							nextScene = 222;
							break;
						}
						if (flags[6] == 0) {
							nextScene = 221;
							break;
						}
						nextScene = 229;
						break;
					case 221:
						flags[6] = flags[5];
						nextScene = 223;
						break;
					case 223:
						nextScene = 224;
						if (flags[6] >= 10 && flags[16] == 0) {
							nextScene = 225;
							break;
						}
						if (flags[6] >= 20 && flags[17] == 0) {
							nextScene = 226;
							break;
						}
						if (flags[6] >= 30 && flags[18] == 0)
							nextScene = 227;
						break;
					case 225:
					case 226:
					case 227:
						// Scenes 225..227 become argument 16..18.
						stateArgs[0] = 16 + (configId - 225);
						gameState = 90;
						break;
					case 229:
						if (flags[5] == flags[6]) {
							nextScene = 222;
							break;
						}
						nextScene = 221;
						break;
					default:
						break;
					}
					// Soft keys are restored only when no branch above set them and no chained
					// scene follows.
					if (labelsSet == 0 && nextScene == -1)
						setSoftKeyLabels(leftLabel, rightLabel);
					continue;
				}
				case 250:
					keepRunning = false;
					nextScene = (configData[(configStart + 1)] + 256) % 256;
					actionMode = 0;
					configStart += 2;
					continue;
				default:
					continue;
				}
				// opcodes 50 and 51: open the text box and lay out the message
				if ((configData[configStart] + 256) % 256 == 50)
					textMode = 0;
				// The first operand sits in the thousands and is reported each tick through entry
				// 1; the rest is the message number. Operands 2, 1, 5 give 2105, which is message
				// 105.
				textCode = configData[(configStart + 1)] * 1000 + configData[(configStart + 2)] * 100
						+ configData[(configStart + 3)];
				// A 240 by 78 box with two frames and a fill, then four 7x7 corners.
				blendGraphics.setColor(7225651);
				blendGraphics.drawRect(0, 0, 239, 77);
				blendGraphics.setColor(16777215);
				blendGraphics.drawRect(1, 1, 237, 75);
				blendGraphics.setColor(16707491);
				blendGraphics.fillRect(2, 2, 236, 74);
				drawImageRegion(blendGraphics, images[3], 124, 168, 7, 7, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawImageRegion(blendGraphics, images[3], 131, 168, 7, 7, Sprite.TRANS_NONE, 233, 0, Graphics.TOP | Graphics.LEFT);
				drawImageRegion(blendGraphics, images[3], 138, 168, 7, 7, Sprite.TRANS_NONE, 0, 71, Graphics.TOP | Graphics.LEFT);
				drawImageRegion(blendGraphics, images[3], 145, 168, 7, 7, Sprite.TRANS_NONE, 233, 71, Graphics.TOP | Graphics.LEFT);
				blendGraphics.setFont(font);
				blendGraphics.setColor(0);
				int messageId = textCode % 1000;
				// Per-chapter base entry in textIndex; chapter must be 0..5.
				int[] chapterOffsets = {0, 40, 90, 250, 300, 400};
				// Offsets are stored as two base-100 digits: bytes 12 and 34 give 1234.
				int pos = (textIndex[(chapterOffsets[stage] + messageId) * 2 + 0] + 256) % 256 * 100
						+ (textIndex[(chapterOffsets[stage] + messageId) * 2 + 1] + 256) % 256;
				int col = 0;
				int row = 4;
				int delay = 0;
				int count = 0;
				while (true) {
					int resumePos = 0;
					char ch;
					// Byte 0xFF escapes a raw character held in the next two bytes, high byte
					// first. Any other byte is an index into charTable.
					if (textData[pos] != -1) {
						ch = charTable[(textData[pos] + 256) % 256];
						pos++;
					} else {
						ch = (char) ((textData[pos + 1] + 256) % 256 * 256 + (textData[pos + 2] + 256) % 256);
						pos += 3;
					}
					// Rows sit at y 4, 28 and 52. The third line-break mark pushes row to 76 and
					// writes the -1 end marker. So every message, however short, needs three
					// marks.
					if (ch == '\u25a0') {
						// line break; past the last line ends the message
						row += 24;
						col = 0;
						if (row < 72)
							continue;
						glyphLayout[count * 3 + 0] = -1;
					} else {
						glyphLayout[count * 3] = delay;
						delay = 0;
						if (ch == '\uff03') {
							// placeholder for the two-digit counter in flags[6]
							resumePos = pos;
							// flags[6] is shown as full-width digits, with the tens digit only
							// from 10 up.
							if (flags[6] >= 10) {
								glyphLayout[count * 3 + 1] = col;
								glyphLayout[count * 3 + 2] = row;
								glyphChars[count] = "\uff10\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18\uff19"
										.charAt(flags[6] / 10);
								col += cjkCharWidth;
								count++;
							}
							glyphLayout[count * 3] = 0;
							glyphLayout[count * 3 + 1] = col;
							glyphLayout[count * 3 + 2] = row;
							glyphChars[count] = "\uff10\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18\uff19"
									.charAt(flags[6] % 10);
							col += cjkCharWidth;
							pos = resumePos;
						}
					}
					if (resumePos == 0) {
						if (glyphLayout[count * 3 + 0] == -1) {
							glyphIndex = 0;
							configStart += 4;
							break;
						}
						glyphLayout[count * 3 + 1] = col;
						glyphLayout[count * 3 + 2] = row;
						glyphChars[count] = ch;
						col += cjkCharWidth;
						// Characters from space to '}' advance 6 pixels less than the CJK width.
						if (' ' <= ch && ch <= '}')
							col -= 6;
					}
					count++;
				}
			}
		}
		if (actionMode == 1) {
			// While this countdown runs nothing else below updates; busyFlag turns 1 when it
			// ends.
			if (timer > 0) {
				busyFlag = 0;
				enqueue(5, 0);
				if (timer > 400)
					enqueue(0, 0);
				timer -= GameTables.levelRates[config[5]];
				if (timer <= 0)
					busyFlag = 1;
			} else if (pendingSfx > 0) {
				enqueue(5, pendingSfx - 1);
				pendingSfx = 0;
				hudRedrawMask = 31;
			} else {
				if (showMapView > 0) {
					enqueue(3, 0);
					enqueue(4, 0);
					enqueue(2, 0);
				} else {
					enqueue(-1, 0);
				}
				if (effectKind > 0) {
					enqueue(35, effectKind);
					// Wrapping to 960 rather than 0 keeps effectFrame at 12 or more. It also keeps
					// the spawn pattern in step, since 960 and 1200 both give 0 for effectFrame /
					// 2 % 4.
					if (++effectFrame >= 1200)
						effectFrame = 960;
					if (effectKind == 1) {
						for (int i = 1; i < 32; i++) {
							if (effectTypes[i] != 25)
								continue;
							if ((effectX[i] == 114) && (effectY[i] == 85)) {
								effectTypes[i] = -1;
								continue;
							}
							// Spawn points are 40 pixels from (114, 85) on each axis. At 8 per
							// tick a piece lands exactly there after 5 ticks and is then freed.
							if (effectX[i] < 114) {
								effectX[i] += 8;
							} else
								effectX[i] -= 8;
							if (effectY[i] < 85) {
								effectY[i] += 8;
							} else
								effectY[i] -= 8;
							animTimers[i]--;
						}
						if ((effectFrame % 2 == 0)) {
							for (int i = 0; i < 32; i++) {
								if (effectTypes[i] != -1)
									continue;
								effectTypes[i] = 25;
								switch (effectFrame / 2 % 4) {
								case 0:
									effectX[i] = 154;
									effectY[i] = 125;
									break;
								case 1:
									effectX[i] = 74;
									effectY[i] = 125;
									break;
								case 2:
									effectX[i] = 74;
									effectY[i] = 45;
									break;
								case 3:
									effectX[i] = 154;
									effectY[i] = 45;
									break;
								default:
									break;
								}
								animTimers[i] = 5;
								break;
							}
						}
					} else if (effectKind == 2) {
						animData[0] += 4;
						if (animData[0] > 160)
							animData[0] = 160;
						animData[1] += 12;
						if (animData[1] > 360)
							animData[1] -= 360;
						if (effectFrame >= 12) {
							animData[2] += 6;
							if (animData[2] > 160)
								animData[2] = 160;
							animData[3] += 16;
							if (animData[3] > 360)
								animData[3] -= 360;
						}
					} else if ((effectKind == 3)
							&& (animData[4] > -200)) {
						// Kind 3 takes 14 ticks from 99 at 22 per tick, ending at -209.
						animData[4] -= 22;
						animData[5] -= 22;
						animData[6] += 44;
					}
				}
				if (bossPhase > 0) {
					enqueue(36, bossPhase);
					bossPhase += 1;
					// Boss timeline, by phase after the increment:
					if (bossPhase < 5) {
						glowWidth = (3 + nextRandom(2));
					} else if (bossPhase < 11) {
						glowWidth += 6;
						bossStep = 3;
					} else if (bossPhase < 36) {
						glowWidth += bossStep
								+ absoluteValue(bossStep)
								* nextRandom(4)
								/ 3;
						if (glowWidth >= 42 || bossPhase > 28)
							bossStep = -2;
						if (glowWidth <= 38)
							bossStep = 2;
						if (bossPhase == 13) {
							animData[0] = 60;
							animData[1] = 199;
							animData[2] = 169;
							animData[3] = 3;
							animData[4] = 200;
						}
						if (bossPhase == 17) {
							animData[0] = 50;
							animData[1] = 90;
							animData[2] = 165;
							animData[3] = 3;
							animData[4] = 60;
						}
						if (bossPhase == 32) {
							animData[0] = 50;
							animData[1] = 121;
							animData[2] = 167;
							animData[3] = 8;
							animData[4] = 69;
						}
						if (bossPhase == 30)
							coreWidth = 3;
						if (bossPhase > 30)
							coreWidth += 6;
					} else if (bossPhase < 43) {
						glowWidth = 0;
						if ((coreWidth -= 6) < 0)
							coreWidth = 0;
						if (bossPhase == 40) {
							animData[0] = 60;
							animData[1] = 172;
							animData[2] = 180;
							animData[3] = 8;
							animData[4] = 69;
						}
					}
				}
				if (cutsceneState == 1) {
					// A -2 starts a batch: clear old type-40 objects, spawn every (x, y) pair up
					// to -1, then go to state 2. Without the -2, one pair spawns per tick. Pair
					// (12, 12) lands at scrollOffset, y 1800.
					if (labelBytes[(528 + dataOffset)] == -2) {
						dataOffset++;
						for (int i = 0; i < 96; i++)
							if (unitType[i] == 40)
								unitType[i] = -1;
						while (labelBytes[(528 + dataOffset)] != -1) {
							int i = ((labelBytes[(528 + dataOffset + 0)] + 256) % 256);
							int j = ((labelBytes[(528 + dataOffset + 1)] + 256) % 256);
							spawnObject(40, scrollOffset + (i - 12) * 100,
									(j - 12 + 18) * 100, 0, 0);
							dataOffset += 2;
						}
						cutsceneState = 2;
					} else {
						int i = ((labelBytes[(528 + dataOffset + 0)] + 256) % 256);
						int j = ((labelBytes[(528 + dataOffset + 1)] + 256) % 256);
						spawnObject(40, scrollOffset + (i - 12) * 100,
								(j - 12 + 18) * 100, 0, 0);
						dataOffset += 2;
					}
				} else if (cutsceneState >= 2) {
					// Counts on from 2, so opcode 161 resumes at 5, three ticks later.
					cutsceneState++;
					for (int i = 1; i < 96; i++) {
						if (unitType[i] == 40) {
							entityAnimFrame[i] += 2;
							if (entityAnimFrame[i] >= 4)
								unitType[i] = -1;
						}
					}
				}
				if (spawnInterval > 0) {
					for (int j = 0; j < 12; j++) {
						// Each of the 12 drops uses four ints starting at animData[1]. They are:
						// state (0 free, 1 falling, 2 finished and freed next tick), x, y, and the
						// y where the drop stops. y starts at -16 and falls 16 per tick.
						if (animData[(1 + j * 4 + 0)] == 1) {
							animData[(1 + j * 4 + 2)] += 16;
							if (animData[(1 + j * 4 + 2)] >= animData[(1 + j * 4 + 3)])
								animData[(1 + j * 4 + 0)] = 2;
						} else if (animData[(1 + j * 4 + 0)] == 2)
							animData[(1 + j * 4 + 0)] = 0;
					}
					if (++animData[0] >= spawnInterval) {
						animData[0] = 0;
						for (int drop = 0; drop < 12; drop++) {
							if (animData[(1 + drop * 4 + 0)] == 0) {
								animData[(1 + drop * 4 + 0)] = 1;
								animData[(1 + drop * 4 + 1)] = (24 + nextRandom(168));
								animData[(1 + drop * 4 + 2)] = -16;
								animData[(1 + drop * 4 + 3)] = (48 + nextRandom(100));
								break;
							}
						}
					}
					enqueue(37, 0);
				}
				if (hasScore == 1) {
					// Each operand is a base-100 digit pair: 1, 2, 3, 4 gives 1020304.
					enqueue(11, scoreA * 1000000 + scoreB * 10000
							+ scoreC * 100 + scoreD);
				}
				// Phase climbs from 0 to 248 in 31 ticks and holds there while effectLife counts
				// down. It then jumps to 548 and falls by 8 until it is below 300, which takes 32
				// more ticks. The 300 offset keeps the fading-out range apart from the fading-in
				// range.
				for (int j = 0; j < 12; j++) {
					if (effectIds[j] >= 0) {
						if (effectPhase[j] < 248)
							effectPhase[j] += 8;
						else if (effectPhase[j] == 248) {
							if (effectLife[j] > 0)
								effectLife[j] -= 1;
							else
								effectPhase[j] = 548;
						} else {
							effectPhase[j] -= 8;
							if (effectPhase[j] < 300)
								effectIds[j] = -1;
						}
						if (effectIds[j] >= 0)
							enqueue(8, j);
					}
				}
				if (wipeStep != 0) {
					enqueue(10, wipeHeight);
					// Moves by wipeStep per tick and stops at 0 or 12. From 0 with 5 it goes 5,
					// 10, then clamps 15 to 12.
					wipeHeight += wipeStep;
					if ((wipeStep < 0) && (wipeHeight < 0)) {
						wipeHeight = 0;
						wipeStep = 0;
					}
					if ((wipeStep > 0)
							&& (wipeHeight > 12)) {
						wipeHeight = 12;
						wipeStep = 0;
					}
				}
				if (textCode >= 0) {
					if (glyphLayout[(glyphIndex * 3 + 0)] != -1) {
						// Draws all remaining glyphs now, then drops back to 0 so opcode 55 waits
						// for a key.
						if (textMode == 1) {
							// show the rest of the message at once
							while (glyphLayout[(glyphIndex * 3 + 0)] != -1) {
								if (glyphLayout[(glyphIndex * 3 + 0)] == 0)
									blendGraphics.drawChar(
											glyphChars[glyphIndex],
											glyphLayout[(glyphIndex * 3 + 1)],
											glyphLayout[(glyphIndex * 3 + 2)],
											Graphics.TOP | Graphics.LEFT);
								glyphIndex += 1;
							}
							textMode = 0;
						} else {
							// At most two glyphs appear per tick: the current one, then the next
							// if its delay is 0.
							if (glyphLayout[(glyphIndex * 3 + 0)] > 1) {
								glyphLayout[(glyphIndex * 3 + 0)] -= 1;
								if (glyphLayout[(glyphIndex * 3 + 0)] == 1)
									glyphIndex += 1;
							} else {
								blendGraphics.drawChar(
										glyphChars[glyphIndex],
										glyphLayout[(glyphIndex * 3 + 1)],
										glyphLayout[(glyphIndex * 3 + 2)],
										Graphics.TOP | Graphics.LEFT);
								glyphIndex += 1;
							}
							if (glyphLayout[(glyphIndex * 3 + 0)] == 0) {
								blendGraphics.drawChar(
										glyphChars[glyphIndex],
										glyphLayout[(glyphIndex * 3 + 1)],
										glyphLayout[(glyphIndex * 3 + 2)],
										Graphics.TOP | Graphics.LEFT);
								glyphIndex += 1;
							}
						}
					}
					enqueue(1, textCode / 1000);
				}
				int unit;
				for (int slot = 0; slot < 32; slot++) {
					if ((unit = effectTypes[slot]) < 0)
						continue;
					switch (unitType[unit]) {
					case 23:
						if (++entityTimer[unit] > 6)
							entityTimer[unit] = 6;
						break;
					case 24:
						if (++entityAnimFrame[unit] > 1)
							unitType[unit] = -1;
						break;
					case 40:
						entityAnimFrame[unit] = ((entityAnimFrame[unit] + 2) % 4);
						break;
					case 70:
						if (++entityTimer[unit] > 6)
							unitType[unit] = -1;
						break;
					default:
						break;
					}

					// A walk from opcode 70, 71 or 76 applies its offsets each tick until effectX
					// counts down to 0.
					if (slotMode[slot] == 1) {
						spriteX[unit] += velocityX[unit];
						spriteY[unit] += velocityY[unit];
						switch (unitType[unit]) {
						case 0:
							entityTimer[unit] ^= 1;
							break;
						default:
							entityAnimFrame[unit] = ((entityAnimFrame[unit] + 2) % 4);
							break;
						}
						effectX[slot] -= 1;
						if (effectX[slot] == 0)
							slotMode[slot] = 0;
					} else if ((slotMode[slot] == 2)
							&& (unitType[unit] == 0)
							&& (entityState[unit] == 1)) {
						// Opcode 82 started entityTimer at -1, so key 13 is pressed on the third
						// tick and the action ends on the fourth.
						entityTimer[unit] += 1;
						if (entityTimer[unit] == 2)
							queueSound(13);
						if (entityTimer[unit] == 3) {
							entityState[unit] = 0;
							entityTimer[unit] = 0;
							slotMode[slot] = 0;
						}
					}
				}
			}
			if (scrolling > 0) {
				scrollOffset += scrollDir * 100;
				if (scrollOffset < 0)
					scrollOffset = 0;
				// The camera is clamped to the map size less the screen, 240 pixels for axis 0 and
				// 216 for axis 1, in hundredths.
				if (scrollAxis == 0 && scrollOffset >= (mapWidth * 24 - 240) * 100) {
					scrollOffset = ((mapWidth * 24 - 240) * 100);
				}
				if (scrollAxis == 1 && scrollOffset >= (mapHeight * 24 - 216) * 100) {
					scrollOffset = ((mapHeight * 24 - 216) * 100);
				}
				if (((scrollDir < 0) && (scrollOffset <= scrollTarget))
						|| ((scrollDir > 0) && (scrollOffset >= scrollTarget))) {
					scrollOffset = scrollTarget;
					scrolling = 0;
				}

				drawVisibleRows();
			}
		}
		if (pauseTimer > 0) {
			// Falls 3 per tick even while actionMode is 0.
			pauseTimer -= 3;
			if (pauseTimer <= 0) {
				pauseTimer = 0;
				stopBgm();
				byte bgm1 = layoutData[(629 + config[1])];
			}
		}
		if (nextScene >= 0) {
			locateConfigBlock(nextScene);
			// animFrame 1 reruns the per-script reset, which clears nextScene, but skips phase 0
			// and so keeps the soft keys and player state.
			animFrame = 1;
			gameState = 150;
		}
	}

	public void handleError(Exception exception) {}

	public void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
		// An overflowing source region is skipped rather than drawn in part. Width and height are
		// first clamped to the image size, then checked again. For an image 100 wide with offset
		// 30 and width 120, width becomes 100, 30 + 100 > 100, and nothing is drawn.
		if (width <= 0) { return; } if (height <= 0) { return; } if (srcX < 0) { return; } if (srcY < 0) { return; }
		if (width > img.getWidth()) { width = img.getWidth(); } if (height > img.getHeight()) { height = img.getHeight(); } if (srcX >= img.getWidth()) { return; } if (srcY >= img.getHeight()) { return; }
		if (srcX + width > img.getWidth()) { return; } if (srcY + height > img.getHeight()) { return; } g.drawRegion(img, srcX, srcY, width, height, transform, destX, destY, anchor);
	}

	public final void paint(Graphics g) {
		if (frameIndex == 0) {
			return;
		}
		try {
			// Game content is drawn in offset coordinates. The translation is undone before the
			// bars so they land at fixed screen positions on top of it.
			g.translate(offsetX, bottomInset);
			drawEntries(g);
			// upgradeNoticeTimer counts down once per paint, so the notice stays for that many frames.
			if (upgradeNoticeTimer > 0) {
				upgradeNoticeTimer--;
				drawPanel(30, 86, 192, 48, 0);
				g.setColor(rgb(0, 0, 0));
				g.drawString("请转为正式版！", 120, 100, Graphics.HCENTER | Graphics.TOP);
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

	public final synchronized void setSoftKeyLabels(String left, String rightText) {
		String right = null;
		if (BillingUtil.isLocked()) { return; }

		softLeft = left;
		softCenter = rightText;
		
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
			// A label not on the sheet, such as the blank " ", is not drawn.
			if (srcX >= 0) {
				g.drawRegion(buttonSheet, srcX * 18 + xOffset, srcY * 18 + yOffset, 18 * label.length(), 18, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (label.equals(softCenter)) {
			// At x 203 a two-character label ends at 239, inside the 240 px bar.
			int x = 203, y = 1;

			if (label.equals("返回")) {
				srcX = 2;
				srcY = 0;
			} else if (label.equals("玩更多")) {
				// This label leaves the right slot undrawn.
				return;
			} else if (label.equals("转换")) {
				srcX = 0;
				srcY = 1;
			} else if (label.equals("地图")) {
				srcX = 2;
				srcY = 1;
			}
			// A label not on the sheet, such as the blank " ", is not drawn.
			if (srcX >= 0) {
				g.drawRegion(buttonSheet, srcX * 18 + xOffset, srcY * 18 + yOffset, 18 * label.length(), 18, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (label.equals("更多乐趣") && gameState == 40) {
			g.drawRegion(buttonSheet, 0, 18 * 2, 72, 18, Sprite.TRANS_NONE, clipWidth / 2, 1, Graphics.HCENTER | Graphics.TOP);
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
		final int key = keyBuffer[keyHead];
		// Advances the read index and wraps 7 back to 0. An empty queue has head equal to tail and
		// yields -1.
		keyHead = keyHead + 1 & 0x7;
		return key;
	}

	public final void clearKeys() {
		// Discards all pending keys by moving only the read index up to the write index.
		keyHead = keyTail;
	}

	// Key queue is a ring buffer of 8 slots; new keys are dropped when it is nearly full
	private void pushKey(int key) {
		final int head = keyHead & 0x7;
		// Accepts a key only while fewer than 6 are pending, so at most 6 of the 8 slots fill.
		// With head 5 and tail 3, (3 - 5) & 7 is 6 and the key is dropped.
		if ((keyTail - head & 0x7) < 6) {
			keyBuffer[keyTail] = key;
			keyTail = keyTail + 1 & 0x7;
		}
	}

	public final int getKeyState() {
		return latestKeyBit;
	}

	public final synchronized void onKeyPressed(int keyCode, int gameAction) {
		System.out.println("************gameState**********" + gameState);
		keyCode = mapKeyCode(keyCode, gameAction);
		if (keyCode == -1) {
			return;
		}
		// latestKeyBit holds only the latest key as a single bit, and any release clears it entirely.
		latestKeyBit = 1 << keyCode;
		pushKey(keyCode);
	}

	private int mapKeyCode(int keyCode, int gameAction) {
		// Soft keys are tested first and game actions before digits, so a digit key that also
		// reports a game action maps to 12-16 rather than 0-9. Results span 0-18 so each fits as a
		// bit in latestKeyBit; -1 means unmapped.
		switch (keyCode) {
		case -6:
			return 17;
		case -7:
			return 18;
		}
		switch (gameAction) {
		case Canvas.UP:
			return 12;
		case Canvas.LEFT:
			return 13;
		case Canvas.RIGHT:
			return 14;
		case Canvas.DOWN:
			return 15;
		case Canvas.FIRE:
			return 16;
		}
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			return 0;
		case Canvas.KEY_NUM1:
			return 1;
		case Canvas.KEY_NUM2:
			return 2;
		case Canvas.KEY_NUM3:
			return 3;
		case Canvas.KEY_NUM4:
			return 4;
		case Canvas.KEY_NUM5:
			return 5;
		case Canvas.KEY_NUM6:
			return 6;
		case Canvas.KEY_NUM7:
			return 7;
		case Canvas.KEY_NUM8:
			return 8;
		case Canvas.KEY_NUM9:
			return 9;
		case Canvas.KEY_STAR:
			return 10;
		case Canvas.KEY_POUND:
			return 11;
		}
		return -1;
	}

	public final synchronized void onKeyReleased(int keyCode, int gameAction) {
		latestKeyBit = 0;
	}

	public final void updateFrame(int action) {}

	private synchronized void onPending(int action) {}

	public GameCanvas runGame() {
		try {
			GameCanvas.runModal(new SplashScreen3());
			// Without authorization this returns before sound, timer and record store are set up.
			if (!AuthManager.checkAuthorized()) { return null; }
			GameCanvas.runModal(new LoadingScreen((byte)1));
		} catch (Exception localException) {}
		billingKernel = new BillingKernel(GameCanvas.midlet, 1200);
		paymentGateway = new PaymentGateway(1200, 3, false);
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
		frameIndex = 1;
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
			if (result == Integer.MIN_VALUE) {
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
				// frameDelay is the sleep argument for each frame (100 by default).
				GameCanvas.sleepFor(frameDelay);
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

	public void drawLetters(Graphics g, String text, Image image, int x, int y) {
		String letters = "LEVHPSTRDFXN";
		int width = 0, height = 0;
		for (int i = 0; i < text.length(); i++) {
			// Glyphs are 12 px cells in the order of letters but advance 9 px, so neighbours
			// overlap by 3 px.
			g.drawRegion(image, letters.indexOf(text.charAt(i)) * 12, 0, 12, 12, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			x += 9;
		}
	}

	public void drawNumber(Graphics g, int number, Image image, int x, int y) {
		String num = number + "";
		int width = 0;
		int height = 0;
		for (int i = 0; i < num.length(); i++) {
			char letter = num.charAt(i);
			// A minus sign is not drawn but still takes 8 px, so -15 draws 1 and 5 at x + 8 and x
			// + 16.
			if (letter >= 48 && letter <= 57) {
				g.drawRegion(image, (letter - '0') * 8, 0, 8, 12, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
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
			if (expBarBlink > 0) {
				hudRedrawMask |= 2;
				expBarBlink--;
			}
			hudRedrawMask = 31;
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

    public void updateUnits(int onlyUnit)
    {
		int nowx = -1;
		int nowy = -1;
		int nowa = -1;
		// cuo keeps pushBlock's result, so the tile 6/7 move fires at most once per call.
		int moveResult = 0;
		// -1 marks an empty slot. Type 115, and type 108 in subtype 5 or in subtype 7 with counter
		// up to 8, are skipped.
		for (int ii = 0; ii < 96; ii++) {
			if (unitType[ii] != -1 && unitType[ii] != 115) {
			if (unitType[ii] != 108 || (entitySubtype[ii] != 5 && (entitySubtype[ii] != 7 || entityCounter[ii] > 8))) {

					int tileEvent = -1;
					int blockX = -1;
					int blockY = -1;
					// A non-negative onlyUnit replaces the loop index, so that unit is processed and
					// the loop then breaks. -1 sweeps all 96 slots.
					if (onlyUnit >= 0) {
						ii = onlyUnit;
					}
					int mstat = getObjStat(ii, 4);
					// Stat 0 or 30 is skipped. Type 64 is handled only when named by onlyUnit.
					if (mstat == 0 || mstat == 30) {
						if (onlyUnit != -1) {
							break;
						}
						continue;
 					} else if (onlyUnit != -1 || unitType[ii] != 64) {
						
						// 全方向衝突判定
						int dx = velocityX[ii];
						int dy = velocityY[ii];
						// collisionPoints holds (x, y) pixel pairs starting at i, at most hpos of
						// them, ended early by -1 in the x slot. Types 114 and 116 use up to
						// sixteen pairs from 60; the rest use up to six.
						int pointCount = 6;
						int tableStart = 0;
						switch (unitType[ii]) {
							case 23: tableStart = 12; break;
							case 25: tableStart = 12; break;
							case 28: tableStart = 24; break;
							case 32: tableStart = 12; break;
							case 64: tableStart = 36; break;
							case 66: tableStart = 36; break;
							case 114: tableStart = 60; pointCount = 16; break;
							case 116: tableStart = 60; pointCount = 16; break;
						}
						// タイルコード: 一の位が通行判定、十の位がイベント番号
						int finish = 0;
						// X is resolved first against the current row, then Y is tested with the
						// clipped dx, so a diagonal move into a wall still slides along the free
						// axis. Each blocked pass trims the offset by 100 (one pixel) toward zero.
						// For example, a blocked 250 becomes 150, then 50, and a remainder under
						// 100 is not tested.
						while (dx / 100 != 0 && finish == 0) {
							finish = 1;
							for (int lx = 0; lx < pointCount &&
								collisionPoints[tableStart + lx * 2 + 0] != -1; lx++) {
								// Positions are stored in hundredths of a pixel and tiles are 24
								// pixels, so spriteX 4850 is pixel 48, tile 2.
								int cx = (spriteX[ii] +
									dx) / 100 + collisionPoints[tableStart + lx * 2 + 0];
								int cy = spriteY[ii] / 100 + collisionPoints[tableStart + lx * 2 + 1];
								int tileCode = getTileCode(cx, cy);
								// x becomes 1 when the tile blocks this unit, judged by the ones
								// digit. The player is blocked from 2 up, or only from 3 up in
								// state 5 or 7. Stat 10 is blocked from 2, stat 20 from 3, and
								// stat 5 passes only 1. Any other stat is never blocked.
								int blocked = 0;
								if (ii == 0) {
									if (tileCode % 10 >= 2) blocked = 1;
									if ((entityState[0] == 5 || entityState[0] == 7) &&
										tileCode % 10 <= 2) blocked = 0;
								} else if (mstat == 10) {
									if (tileCode % 10 >= 2) blocked = 1;
								} else if (mstat == 20) {
									if (tileCode % 10 >= 3) blocked = 1;
								} else if (mstat == 5) {
									if (tileCode % 10 != 1) blocked = 1;
								}
								if (blocked == 1) {
									finish = 0;
									if (dx < 0) {
										dx += 100;
										if (dx >= 0) {
											dx = 0;
										}
									} else {
										dx -= 100;
										if (dx <= 0) {
											dx = 0;
										}
									}
									// Only the first blocking event is kept. The player records it
									// on the first block, because dx already differs from its
									// stored offset. Other units record it only once dx has been
									// cut to zero.
									if (dx != 0 && (ii != 0 || dx == velocityX[0]) || tileEvent != -1) break;
									tileEvent = tileCode / 10;
									blockX = cx;
									blockY = cy;
									break;
								}
							}
						}
						finish = 0;
						while (dy / 100 != 0 && finish == 0) {
							finish = 1;
							for (int ly = 0; ly < pointCount &&
								collisionPoints[tableStart + ly * 2 + 0] != -1; ly++) {
								int cx = (spriteX[ii] +
									dx) / 100 + collisionPoints[tableStart + ly * 2 + 0];
								int cy = (spriteY[ii] +
									dy) / 100 + collisionPoints[tableStart + ly * 2 + 1];
								int tileCode = getTileCode(cx, cy);
								int blocked = 0;
								// Same blocking rules as the X pass; keep both copies in step.
								if (ii == 0) {
									if (tileCode % 10 >= 2) blocked = 1;
									if ((entityState[0] == 5 || entityState[0] == 7) &&
										tileCode % 10 <= 2) blocked = 0;
								} else if (mstat == 10) {
									if (tileCode % 10 >= 2) blocked = 1;
								} else if (mstat == 20) {
									if (tileCode % 10 >= 3) blocked = 1;
								} else if (mstat == 5) {
									if (tileCode % 10 != 1) blocked = 1;
								}
								if (blocked == 1) {
									finish = 0;
									if (dy < 0) {
										dy += 100;
										if (dy >= 0) {
											dy = 0;
										}
									} else {
										dy -= 100;
										if (dy <= 0) {
											dy = 0;
										}
									}
									if (dy != 0 && (ii != 0 || dy == velocityY[0]) || tileEvent != -1) break;
									tileEvent = tileCode / 10;
									blockX = cx;
									blockY = cy;
									break;
								}
							}
						}
						int ix = blockX;
						int iy = blockY;
						if (tileEvent >= 0) {
							if (ii == 0) {
								if (entityState[0] == 0) {
									if (moveResult == 0 && (tileEvent == 6 || tileEvent == 7 && flags[14] == 1)) {
										moveResult = pushBlock(0, ix / 24, iy / 24);
									} else if (flags[50 + 100 * stage + 98] > 0 && tileEvent == 8
										&& gameState != 60) {
										// Uses up one from this stage's count, clears the first
										// map cell marked 8 and marks the matching event record as
										// done.
										flags[50 + 100 * stage + 98]--;
										hudRedrawMask |= 4;
										int cell = 0;
										for (cell = 0; cell < mapWidth *
											mapHeight; cell++) {
											if (mapFlags[cell] != 8) {
												continue;
											}
											mapFlags[cell] = -1;
											break;
										}
										drawTile(cell % mapWidth, cell / mapWidth);
										// From eventTableStart, mapEvents holds 4-byte records (cell,
										// event, tile x, tile y) ended by -2. The record offset
										// divided by 4 picks its persistent flag at 550 + 50 *
										// stageIndex.
										for (int recordPos = 0; mapEvents[eventTableStart + 
											recordPos + 0] != -2; recordPos += 4) {
											if (mapEvents[eventTableStart +
												recordPos + 0] != cellIndex) {
												continue;
											}
											if (mapEvents[eventTableStart + recordPos +
												1] != 8 || mapEvents[eventTableStart + recordPos +
												2] != ix / 24 || mapEvents[eventTableStart +
												recordPos + 3] != iy / 24) {
												continue;
											}
											flags[550 + 50 * stageIndex + recordPos / 4] = 1;
											break;
										}
										queueSound(10);
									} else if (tileEvent == 45) {
										pendingState = 51;
										stateArgs[0] = ix / 24;
										stateArgs[1] = iy / 24;
									} else if (tileEvent == 46) {
										int changedUnit = -1;
										for (int j = 1; j < 96;
											j++) {
											if (unitType[j] != 108) {
												continue;
											}
											if (entitySubtype[j] != 5) {
												continue;
											}
											// Matches only a unit sitting exactly on the tile's
											// top-left corner, e.g. tile 3 is 7200.
											if (spriteX[j] != ix /
												24 * 24 * 100 || spriteY[j] !=
												iy / 24 * 24 * 100) continue;
											mapFlags[ix / 24 + iy / 24 *
												mapWidth] = -1;
											entitySubtype[j] = 7;
											changedUnit = j;
											break;
										}
										if (changedUnit >= 1) {
											// Type 4 units whose entityAnimFrame is 100 plus the
											// changed unit's index are removed with it.
											for (int j = 1; j <
												96; j++) {
												if (unitType[j] !=
													4) continue;
												if (entityAnimFrame[j] == 100 +
													changedUnit) {
													unitType[j] = -1;
												}
											}
										}
									} else if (tileEvent == 37) {
										int cell = 0;
										for (cell = 0; cell < mapWidth *
											mapHeight; cell++) {
											if (mapFlags[cell] != 37) continue;
											mapFlags[cell] = -1;
											break;
										}
										drawTile(cell % mapWidth, cell / mapWidth);
										for (int recordPos = 0; mapEvents[eventTableStart
											+ recordPos + 0] != -2; recordPos += 4) {
											if (mapEvents[eventTableStart + recordPos + 0] != cellIndex) {
												continue;
											}
											if (mapEvents[eventTableStart + recordPos + 1] == 37 &&
												mapEvents[eventTableStart + recordPos + 2] == ix / 24 &&
												mapEvents[eventTableStart + recordPos + 3] == iy / 24) {
												flags[550 + 50 * stageIndex + recordPos / 4] = 1;
												break;
											}
										}
										// The default is 13. Stage 1 compares fixed cells, stage 8
										// defaults to 14, and the other stages offset from
										// stageTable[5 * stageIndex + 1] (stage 3 uses 16, stage
										// 27 uses 136).
										stateArgs[0] = 13;
										switch (stageIndex) {
											case 1:
												if (cellIndex == 6) {
													stateArgs[0] = 28;
												}
												if (cellIndex == 16) {
													stateArgs[0] = 26;
												}
												break;
											case 3:
												if (cellIndex == stageTable[16] + 0) {
													stateArgs[0] = 29;
												}
												break;
											case 4:
												if (cellIndex == stageTable[21] + 9) {
													stateArgs[0] = 13;
												}
												if (cellIndex == stageTable[21] + 12) {
													stateArgs[0] = 20;
												}
												break;
											case 7:
												if (cellIndex == stageTable[36] + 6) {
													stateArgs[0] = 11;
												}
												if (cellIndex == stageTable[36] + 8) {
													stateArgs[0] = 30;
												}
												break;
											case 8:
												stateArgs[0] = 14;
												if (cellIndex == stageTable[41] + 6) {
													stateArgs[0] = 21;
												}
												break;
											case 11:
												if (cellIndex == stageTable[56] + 9) {
													stateArgs[0] = 31;
												}
												if (cellIndex == stageTable[56] + 22) {
													stateArgs[0] = 12;
												}
												if (cellIndex == stageTable[56] + 24) {
													stateArgs[0] = 22;
												}
												break;
											case 27:
												if (cellIndex == stageTable[136] + 3) {
													stateArgs[0] = 32;
												}
												if (cellIndex == stageTable[136] + 18) {
													stateArgs[0] = 15;
												}
												if (cellIndex == stageTable[136] + 30) {
													stateArgs[0] = 23;
												}
												break;
										}
										pendingState = 90;
									} else if (dirs[0] == 0) {
										if (tileEvent == 9) {
											pendingState = 45;
											stateArgs[0] = ix / 24;
											stateArgs[1] = iy / 24;
										} else if (tileEvent == 29) {
											// Byte 8 of the cell's 10-byte record, read as
											// unsigned so -1 becomes 255. Zero opens nothing.
											int block = (levelData[0 + cellTableStart + 10 *
												cellIndex + 8] + 256) % 256;
											if (block > 0) {
												locateConfigBlock(block);
												effectTypes[0] = 0;
												pendingState = 150;
											}
										}
									}
								}
								if (entityState[0] == 0 || entityState[0] == 5) {
									// Tiles 30 to 33 stop the player and put it on the type 59
									// unit standing on that tile. launcherState keeps that unit's
									// index times 100.
									if (tileEvent == 30 ||
										tileEvent == 31 ||
										tileEvent == 32 ||
										tileEvent == 33) {
										if (entityState[0] != 4 &&
											invulnTimer == 0)  {
											entityState[0] = 4;
											dx = 0;
											dy = 0;
											int unit = 1;
											while (unit < 96 && (unitType [unit] != 59 ||
												spriteX[unit] / 100 != 24 *
												(ix / 24) || spriteY[unit] / 100 !=
												24 *
												(iy / 24))) {
												unit++;
											}
											platformSlot = 0;
											launcherState = unit * 100 + 0;
											spriteX[0] = spriteX[unit];
											spriteY[0] = spriteY[unit];
											interactFlag = 1;
											interactX = spriteX[0] / 2400;
											interactY = spriteY[0] / 2400;
										}
									}
								}
							} else if (unitType[ii] == 23 ||
								unitType[ii] == 25) {
								interactTile(ix, iy);
								clearTile(ix, iy);
								getSpawnAt(ix, iy);
								if (unitType[ii] == 23) {
									if (entityCounter[ii] == 0) {
										if (flags[14] == 1 && tileEvent == 7) {
											pushBlock(ii, ix / 24, iy / 24);
										}
									}
									deactivateSprite(ii);
								}
								if (unitType[ii] == 25) {
									if (entityCounter[ii] == 0) {
										spawnObject(24, spriteX[ii] - 600, spriteY[ii] -
											600, 0, 0);
									}
									unitType[ii] = -1;
								}
							}
						}
						// Types 25, 28 and 32 never keep a clipped offset: a cut on either axis
						// ends them. A type 25 with counter 0 first acts on the tile at +5, +6
						// pixels from its target point.
						if (unitType[ii] == 25 && entityCounter[ii] == 0) {
							if (velocityX[ii] != dx ||
								velocityY[ii] != dy) {
								int fdx = spriteX[ii] / 100 + velocityX[ii] / 100 + 5;
								int fdy = spriteY[ii] / 100 + velocityY[ii] / 100 + 6;
								interactTile(fdx, fdy);
								clearTile(fdx, fdy);
								getSpawnAt(fdx, fdy);
								spawnObject(24, spriteX[ii] - 600, spriteY[ii] - 600, 0, 0);
								unitType[ii] = -1;
							}
						} else if (unitType[ii] == 32 ||
							unitType[ii] == 28 || unitType[ii] == 25) {
							if (velocityX[ii] != dx ||
								velocityY[ii] != dy) {
								unitType[ii] = -1;
							}
						} else {
							// All other units take the clipped offsets.
							velocityX[ii] = dx;
							velocityY[ii] = dy;
						}
						if (onlyUnit < 0) {
							continue;
						}
						break;
					}
			}
			}
		}
	}

    /**
     * Looks for a unit whose centre lies in the square of half-size halfSize around
     * (hitX, hitY). The first match in index order, so the player first, is passed
     * to attackUnit and 1 is returned; otherwise 0.
     */
    public int attackAt(int attacker, int hitX, int hitY, int halfSize, int dir) {
        for (int target = 0; target < 96; target++) {
            int extraReach = 0;
            // Skips empty slots, the attacker itself, state 6, and the player while invulnTimer is
            // positive or in state 7. Attackers 105, 61 and 36 can hit only the player.
            if (unitType[target] != -1 && attacker != target &&
                entityState[target] != 6 &&
                (target != 0 || (invulnTimer <= 0 && entityState[0] != 7)) &&
                ((unitType[attacker] != 105 && unitType[attacker] != 61 &&
                unitType[attacker] != 36) ||
                target == 0) &&
                (unitType[target] != 111 || entityAnimFrame[target] < 4)) {
                // Types 114 to 116 get 12 more pixels of reach but are skipped while alertCounter
                // is positive.
                if (114 <= unitType[target] && unitType[target] <= 116) {
                    if (alertCounter > 0) {
                        continue;
                    }
                    extraReach = 12;
                }
                // Attackers 23, 25, 18, 32 and 28 with counter 0 hit only other units, a positive
                // counter hits only the player, and a negative one hits anyone. Altitude 1300 and
                // up is out of reach, and attacker 30 cannot hit 104, 109 or 114 to 116.
                if (altitudes[target] < 1300 &&
                    ((unitType[attacker] != 23 &&
                    unitType[attacker] != 25 &&
                    unitType[attacker] != 18 &&
                    unitType[attacker] != 32 &&
                    unitType[attacker] != 28) ||
                    ((entityCounter[attacker] != 0 || target != 0) &&
                    (entityCounter[attacker] <= 0 || target <= 0))) &&
                    ((unitType[target] != 104 &&
                    unitType[target] != 109 &&
                    unitType[target] != 114 &&
                    unitType[target] != 115 &&
                    unitType[target] != 116) ||
                    unitType[attacker] != 30) &&
                    entityState[target] != 3) {
                    if (unitType[target] == 0 ||
                        unitType[target] == 100 ||
                        unitType[target] == 101 ||
                        unitType[target] == 102 ||
                        unitType[target] == 103 ||
                        unitType[target] == 104 ||
                        unitType[target] == 105 ||
                        unitType[target] == 106 ||
                        unitType[target] == 114 ||
                        unitType[target] == 115 ||
                        unitType[target] == 116 ||
                        unitType[target] == 107 ||
                        unitType[target] == 108 && entitySubtype[target] == 7 && entityCounter[target] > 8 ||
                        unitType[target] == 109 ||
                        unitType[target] == 110 ||
                        unitType[target] == 111 ||
                        unitType[target] == 50 &&
                            flags[13] == 1) {
                        // ユニット中心との距離を縦横それぞれで判定
                        int distX = absoluteValue(hitX - (spriteX[target] / 100 +
                            unitWidth[target] / 2));
                        // A unit at spriteX 9000 with width 20 has centre 100, so hitX 110
                        // with halfSize 8 misses by 2.
                        int distY = absoluteValue(hitY - (spriteY[target] / 100 + unitHeight[target] / 2));
                        if (distX <= halfSize + extraReach && distY <= halfSize + extraReach) {
                            attackUnit(attacker, target, hitX, hitY, dir);
                            return 1;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * flags[49] holds tech 10, 11 or 12; 11 and 12 need flags[11] or flags[12] at 1. idx 1 steps
     * forward 10, 11, 12, 10, skipping locked ones. Returns 0 only when 10 stays selected for lack
     * of others.
     */
    public int selectTech(int direction) {
        int r = 1;
        if (flags[49] == 10) {
            System.out.println("==============tech_n_fire");
            if (direction == 1) {
                if (flags[11] == 1) {
                    flags[49] = 11;
                } else if (flags[12] == 1) {
                    flags[49] = 12;
                } else {
                    r = 0;
                }
            } else if (flags[12] == 1) {
                flags[49] = 12;
            } else if (flags[11] == 1) {
                flags[49] = 11;
            } else {
                r = 0;
            }
        } else if (flags[49] == 11) {
            System.out.println("==============TECH_N_3WAY");
            if (direction == 1) {
                if (flags[12] == 1) {
                    flags[49] = 12;
                } else {
                    flags[49] = 10;
                }
            } else {
                flags[49] = 10;
            }
        } else {
            System.out.println("==============TECH_N_3WAY");
            flags[49] = 10;
            if (direction == -1 && flags[11] == 1) {
                flags[49] = 11;
            }
        }
        if (gameState == 40) {
            System.out.println("==============GP_MAIN_DUNGEON");
            flashTimer = 8;
        }
        // Set even when r is 0.
        hudRedrawMask |= 8;
        return r;
    }
}
