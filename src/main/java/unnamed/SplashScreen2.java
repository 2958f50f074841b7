package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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
    private long frameTime;
    public static byte[] spriteData = new byte[1569];
    public static byte[] levelData = new byte[3338];
    public static byte[] layoutData = new byte[588];
    public static byte[] textData = new byte[640];
    public static byte[] configData = new byte[876];
    public static byte[] angleTable = new byte[360];
    public static int stage;
    public static int subStage;
    public static int stageIndex;
    public static int[] stageTable = new int[145];
    /**
     * Persisted as record 2. Index 0 holds stageIndex, 2 stage, 3 cellIndex, 7 to 9 the coin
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
    public static int[] pathX = new int[64];
    public static int[] pathY = new int[64];
    public static int eventTail;
    public static int eventHead;
    public String backLabel = null;
    public String selectLabel = "\u9009\u5355";
    public String backLabel2 = "\u8fd4\u56de";
    /**
     * Copies backLabel's value at construction time, which is null. Later changes to backLabel do
     * not carry over.
     */
    public String leftSoftKey = backLabel;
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
    public String rightSoftKey = hint;
    public String moreLabel = "\u66f4\u591a\u4e50\u8da3";
    public static Graphics screenGraphics;
    public static Image bufferImage = Image.createImage(264, 264);
    public static Graphics bufferGraphics = bufferImage.getGraphics();
    public static int cameraOffsetX;
    public static Image panelImage = Image.createImage(240, 78);
    public static Graphics panelGraphics = panelImage.getGraphics();
    public static Image softKeyBarImage = Image.createImage(240, 20);
    public static Graphics softKeyBarGraphics = softKeyBarImage.getGraphics();
    private int[] pixelBuffer = new int[1152];
    public static Image backgroundImage = null;
    public static Graphics backgroundGraphics = null;
    public static Image topBarImage = null;
    public static Graphics topBarGraphics = null;
    public static Image bottomBarImage = null;
    public static Graphics bottomBarGraphics = null;
    public static byte[] scriptData = new byte[9832];
    public static char[] textChars = new char[2645];
    public static char[] nameChars = new char[504];
    public static byte[] mapLayers = new byte[12770];
    public static byte[] eventData = new byte[1362];
    public static byte[] dialogData = new byte[1086];
    public static int mapWidth;
    public static int[] sinTable = new int[360];
    public static int[] cosTable = new int[360];
    /**
     * Also used as scratch space for downloaded PNG bytes.
     */
    public static byte[] animTimers = new byte[12288];
    public static byte[] tileBuffer = new byte[6144];
    public static byte[] workBuffer = new byte[2048];
    public static int cellX;
    public static int cellY;
    public static int cellIndex;
    public static int originX;
    public static int originY;
    public static int areaWidth;
    public static int areaHeight;
    public static int[] counters = new int[11];
    public static Image[] images = new Image[128];
    public static Image aboutImage = null;
    public static Image titleImage = null;
    public static Image frameImage = null;
    public static Image cursorImage = null;
    public static Image iconImage = null;
    public static Image arrowImage = null;
    public static Image logoImage = null;
    public static int dialogState = 0;
    public static int keyAction = 0;
    public static int[] softKeyStates = {0, 0, 0, 0};
    public static int fadeLevel = 0;
    public static int selectedIndex = -1;
    public static int[] stateArgs = {0, 0, 0, 0, 0};
    public static int moveStep = 2;
    public static int inputMode;
    public static int[] pointerDelta = {0, 0};
    public static int bgmTrack;
    public static RecordStore recordStore = null;
    public static int busyFlag;
    public static int fullRedraw;
    public static int gameState = 0;
    public static int pendingState = 0;
    public static int cooldown = 0;
    public static int frameCounter = 0;
    public static int[] keyMap = new int[16];
    public static int[] markX = new int[64];
    public static int[] markY = new int[64];
    public static int menuPage = 0;
    public static int menuRow = 0;
    public static int eventIndex = 0;
    public static int canSave = 0;
    public static int scrollPos = 0;
    public static int animTick = 0;
    public static int menuCursor;
    public static int hintTimer = 0;
    public static int flashTimer;
    public boolean hintShown = false;
    public static int chainCount = 0;
    public static int playerX;
    public static int playerY;
    public static int playerDir;
    public static int playerFrame;
    public static int playerState;
    public static int playerSpeed;
    public static int playerTimer;
    public static int playerAction;
    public static int coinTotal;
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
    public static int[] entityVariant = new int[96];
    public static int[] entityOffsetX = new int[96];
    public static int[] entityOffsetY = new int[96];
    public static int[] objTimer = new int[96];
    public static int[] entityState = new int[96];
    public static int[] entitySubtype = new int[96];
    public static int[] entityTimer = new int[96];
    public static int[] entityCounter = new int[96];
    public static int[] entityAux = new int[96];
    public static int[] entityTypes = new int[96];
    public static int[] entityArgs = new int[96];
    public static int savedScrollX;
    public static int savedPosX;
    public static int savedPosY;
    public static int savedDir;
    public static int pathLen;
    public static int pathIndex;
    public static int targetCell;
    public static int spawnCooldown;
    public static int comboCount;
    public static int attackPower;
    public static int tileAnimFrame;
    public static int maxSpritesPerStage = 16;
    public static int timer;
    public static int animFrame;
    public static int spawnTableStart;
    public static int menuSelection;
    public static int arrowBounce;
    public static int[] iconPositions = {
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
    public static int eventBase;
    public static int keyState;
    public static int[] itemCounts = new int[12];
    public static int[] hitFlags = new int[12];
    public static int[] itemX = new int[12];
    public static int[] itemY = new int[12];
    public static int[] itemTypes = new int[12];
    public static int[] effectX = new int[32];
    public static int[] effectY = new int[32];
    public static int[] effectTypes = new int[32];
    public static int[] effectTimers = new int[32];
    public static int cursorX;
    public static int cursorY;
    public static int scrollX;
    public static int scrollY;
    public static int viewX;
    public static int viewY;
    public static int stepCount;
    public static int moveCount;
    public static int foundCount;
    public static int hitCount;
    public static int missCount;
    public static int bonusCount;
    public static int bonusTimer;
    public static int clearTime;
    public static int bestTime;
    public static int elapsedTime;
    public static int waitTimer;
    public static int blinkTimer;
    public static int shakeTimer;
    public static int fadeTimer;
    public static int messageIndex;
    public static int messageLength;
    public static int messagePos;
    public static int messageTimer;
    public static int dialogIndex;
    public static int dialogPage;
    public static int choiceIndex;
    public static int choiceCount;
    public static int itemIndex;
    public static int itemCount;
    public static int resultCode;
    public static int resultTimer;
    public static int[] particleData = new int[192];
    public static char[] nameBuffer = new char[64];
    public static int nameLength;
    public static int namePos;
    public static int[] scoreTable = new int[32];
    public static int waitCounter = 0;
    public static int retryCounter = 0;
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
    public static int brightness = 100;
    private volatile int[] keyBuffer;
    private volatile int keyHead;
    private volatile int keyTail;
    private static SoundPlayer[] bgmPlayers = null;
    private static int buyChoice = 0;
    private static int bonusIndex = 0;
    private static int buyRow = 0;
    public static RecordStore recordStore2;
    public static boolean fullVersion;
    public static FrameTimer frameTimer;
    public static int bannerCount = 0;
    public static int bannerTimer;
    public int bannerState = 0;
    public boolean exitRequested;
    public static Menu titleScreen;
    public static BillingKernel soundManager;
    public int selectedOption;
    public String softLeft = " ";
    public String softCenter = " ";
    public String softRight = " ";
    public static int labelOffset = 0;
    private static int maxVolume = 100;
    public static boolean muted = false;

    public void setBrightness(int value){
        brightness = value;
    }

    public SplashScreen2(MIDlet midlet){
        try{
            GameStorage.openStore(200, "pierre_KN", null);
            bgmPlayers = GameStorage.loadSounds("mid", null);
        }catch(IOException e){
            e.printStackTrace();
        }
        ((GameCanvas) this).setBackgroundColor(-1);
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
        init();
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
        int k1 = spriteX[i] / 100 + unitWidth[i] / 2;
        int l1 = spriteY[i] / 100 + unitHeight[i] / 2;
        int i2 = spriteX[j] / 100 + unitWidth[j] / 2;
        int j2 = spriteY[j] / 100 + unitHeight[j] / 2;
        return (k1 - i2) * (k1 - i2) + (l1 - j2) * (l1 - j2);
    }

    public void resetGameData(){
        // Defaults every flag to zero except index 2, which is the stage (5), indexes 4 and 10 (1)
        // and index 49 (10).
        for(int l = 0; l < 2000; l++){
            int i = 0;
            if(l == 2)
                i = 5;
            if(l == 4)
                i = 1;
            if(l == 10)
                i = 1;
            if(l == 49)
                i = 10;
            flags[l] = (byte)i;
        }
        coinTotal = 0;
        selectedIndex = -1;
        menuPage = 0;
        menuRow = 0;
        eventIndex = 0;
        canSave = 0;
        scrollPos = 0;
        animTick = 0;
    }

    public void saveRecord(int i, byte abyte0[], int j, int k){
        // Record 2 is the flags array, so the current stage, cell and coins are copied into it
        // before it is written.
        if(i == 2){
            flags[0] = (byte) stageIndex;
            flags[2] = (byte) stage;
            flags[3] = (byte) cellIndex;
            // Splits coinTotal into base-100 digits: 123456 becomes 12, 34 and 56.
            flags[7] = (byte) (coinTotal / 10000);
            flags[8] = (byte) (coinTotal / 100 % 100);
            flags[9] = (byte) (coinTotal % 100);
        }

        // Every RecordStoreException is swallowed, so the caller cannot tell whether the write
        // took place.
        try{
            recordStore = RecordStore.openRecordStore("pierreKN_P5", true);
            recordStore.setRecord(i, abyte0, j, k);
        }catch(RecordStoreException recordstoreexception){
        }finally{
            if(recordStore != null){
                try{
                    recordStore.closeRecordStore();
                }catch(RecordStoreException recordstoreexception3){ }

            }
        }

    }

    public void loadRecord(int i){
        try{
            recordStore = RecordStore.openRecordStore("pierreKN_P5", true);
            if(i == 1)
                config = recordStore.getRecord(1);
            if(i == 2)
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

        // Rebuilds the coin total from three base-100 digits. Flags 12, 34 and 56 give 123456.
        // Because bytes are signed, the total only round-trips while coinTotal / 10000 stays below
        // 128.
        coinTotal = flags[7] * 10000 + flags[8] * 100 + flags[9];

        dirs[0] = 1;

        // Saved positions are in cells: 24 pixels across, 12 down, times 100 for the hundredths
        // unit. flags[46] = 3 gives spriteX[0] = 7200.
        cameraOffsetX = flags[45] * 24 * 100;
        spriteX[0] = flags[46] * 24 * 100;
        spriteY[0] = flags[47] * 12 * 100;
        // Stage 5 ignores the saved camera and always starts at cell 60, which is 144000.
        if(stage == 5)
            cameraOffsetX = 60 * 24 * 100;
        savedScrollX = cameraOffsetX;
        savedPosX = spriteX[0];
        savedPosY = spriteY[0];
        savedDir = dirs[0];
        if(config[4] == 1){
        }
        // config[5] must be a valid index into levelRates.
        setRightLabel(levelRates[config[5]]);

    }

	public void exitGame() {
		String tempLeft = backLabel;
		String tempRight = hint; 
		setSoftKeyLabels(tempLeft, tempRight);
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
            int i = 0;
            datainputstream = new DataInputStream(new ByteArrayInputStream(responseBuffer, 0, responseBuffer.length));
            while(true){
                byte byte1 = datainputstream.readByte();
                // Each record is a tag byte followed by an int length. Tag 126 has no length and
                // ends parsing, as does tag 1. Running past the end of the buffer throws, which
                // also ends parsing silently.
                if(byte1 != 126)
                    i = datainputstream.readInt();
                switch(byte1){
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
                    for(int k = 0; k < i; k++)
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
        }while(BillingUtil.currentTimeMillis() < frameTime);
        HttpConnection httpconnection = null;
        DataOutputStream dataoutputstream = null;
        DataInputStream datainputstream = null;
        int i = 0;
        try{
            // Mode 3 is Connector.READ_WRITE, because the request body is written before the reply
            // is read.
            httpconnection = (HttpConnection)Connector.open(getMidlet().getAppProperty("Gmode-Servlet-URL"), 3);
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
                int k;
                // Fills responseBuffer until the stream ends or all 1024 bytes are used. Any
                // longer reply is cut off at 1024 bytes.
                for(int l = 0; l < responseBuffer.length && (k = datainputstream.read(responseBuffer, l, responseBuffer.length - l)) != -1; l += k);
                i = 1;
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
            frameTime = BillingUtil.currentTimeMillis() + 1500L;

        }
        return i;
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
    public void downloadImages(int i){
        try{
            message = "P4NDATA";
            timeoutMillis = 10000;
            int j = 0;
            while(true){
                // frameCounter rises by one per stored image, so this argument moves from 100
                // upward as the download progresses.
                enqueue(31, 100 + frameCounter);
                releaseResources();
                eventTail = 0;
                waitForResponse();
                if(requestSucceeded)
                {
                    parseResponse();
                    if(hasDownloadUrl)
                    {
                        // k runs up to 37 because imageIndexMap has 38 entries. Starting at i lets
                        // a caller skip images it already holds.
                        for(int k = i; k < 38; k++){
                            HttpConnection httpconnection = null;
                            InputStream inputstream = null;
                            int l = 0;
                            recordStore = null;
                            recordStore = RecordStore.openRecordStore("pierreKN_P5", true);
                            try{
                                // If record 3 + k already exists, the image was stored earlier and
                                // is not downloaded again.
                                recordStore.getRecord(3 + k);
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
                                    enqueue(31, 100 + frameCounter);
                                    releaseResources();
                                    eventTail = 0;
                                    
                                    recordStore = null;
                                    recordStore = RecordStore.openRecordStore("pierreKN_P5", true);
                                    // The image URL is the server-supplied baseUrl followed by the
                                    // index and ".png", for example baseUrl + "7.png" when k is 7.
                                    httpconnection = (HttpConnection) Connector.open(new StringBuffer().append(baseUrl).append(k).append(".png").toString(), 1, true);
                                    httpconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                    httpconnection.setRequestMethod("GET");
                                    inputstream = httpconnection.openInputStream();
                                    if(httpconnection.getResponseCode() == 200){
                                        byte abyte0[] = new byte[1024];
                                        int i1 = 0;
                                        do{
                                            int j1 = inputstream.read(abyte0);
                                            if(j1 == -1)
                                                break;
                                            // animTimers doubles as the download buffer, so one
                                            // image may be at most 12288 bytes. A larger one
                                            // throws and is treated as a failed download.
                                            if(j1 > animTimers.length - i1)
                                                throw new IOException();
                                            System.arraycopy(abyte0, 0, animTimers, i1, j1);
                                            i1 += j1;
                                        }while(true);
                                        // addRecord appends the image under the next free id.
                                        // saveRecord then overwrites id 3 + k, and setRecord
                                        // requires that id to exist. The two only line up when
                                        // images are added in order after records 1 and 2.
                                        recordStore.addRecord(animTimers, 0, i1);
                                        saveRecord(3 + k, animTimers, 0, i1);
                                        images[imageIndexMap[k]] = Image.createImage(animTimers, 0, i1);
                                        recordStore.closeRecordStore();
                                        frameCounter++;
                                        System.gc();
                                    }else{
                                        // Stepping k back makes the loop fetch the same image
                                        // again on its next pass.
                                        k--;
                                        l++;
                                        if(l > 4)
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
                                    l++;
                                    if(l > 4)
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
                        long l1 = BillingUtil.currentTimeMillis() + 100L;
                        do{
                        }while(BillingUtil.currentTimeMillis() < l1);
                        break;
                    }
                }
                j++;
                // j counts rounds with no usable reply, and exitGame runs after the fifth one.
                if(j > 4)
                    exitGame();
            }
        }
        catch(Exception _ex) { }
    }
}
