/*
 * Drives the game's display. init builds one full-screen Canvas whose paint and key callbacks
 * forward to whichever GameCanvas is in the static field current. Screens subclass this class and
 * override runGame, paint and the key hooks. start runs a chain of screens on a dedicated thread:
 * each runGame returns the next screen, and null ends the chain. Most state is static and shared,
 * so init must run before any method that touches display or displayable. The sleep helpers
 * repaint synchronously and then hold the game thread while state is 2.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base of the game's screens and their runner. One full-screen lcdui canvas shows the current
 * screen; the screens extend this class and are run one after another on the game thread.
 */
public class GameCanvas {

   public static MIDlet midlet;
   public static Display display;
   public static Canvas displayable;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Raw code of the last key pressed; resetKeys sets it back to 0.
    */
   public static int pressedKey;
   /**
    * Set to 1 by showNotify and to 2 by sizeChanged; the next paint calls renderFrame once and
    * resets it to 0.
    */
   public static int screenMode;
   public static GameCanvas current;
   private static Thread gameThread;
   /**
    * Value 2 holds every pause in 100 ms steps until it changes.
    */
   private static int state;
   /**
    * Target time of the previous frame, which sleepFor uses to pace frames.
    */
   private static long frameTime;

   /**
    * -1 means no fill, so paint draws over what was already there.
    */
   public int backgroundColor = -1;
   public String leftLabel;
   public String rightLabel;

   /**
    * Sets up the shared display, canvas and AuthManager fields; flush, getDisplayWidth and the
    * other static helpers need it to have run first.
    */
   public static void init(MIDlet m) {
      midlet = m;
      display = Display.getDisplay(m);
      displayable = new Canvas() {
         protected void paint(Graphics g) {
            GameCanvas screen = current;
            if (screen == null) {
               return;
            }
            if (screen.backgroundColor != -1) {
               g.setColor(screen.backgroundColor);
               g.fillRect(0, 0, getWidth(), getHeight());
            }
            screen.paint(g);
            // renderFrame runs after the screen's own paint, once per show or resize.
            if (screenMode != 0) {
               screen.renderFrame();
               screenMode = 0;
            }
         }

         protected void keyPressed(int keyCode) {
            pressedKey = keyCode;
            if (current != null) {
               current.onKeyPressed(keyCode, gameAction(this, keyCode));
            }
         }

         protected void keyReleased(int keyCode) {
            if (current != null) {
               current.onKeyReleased(keyCode, gameAction(this, keyCode));
            }
         }

         protected void showNotify() {
            screenMode = 1;
         }

         protected void hideNotify() {
            if (current != null) {
               current.pause();
            }
         }

         protected void sizeChanged(int w, int h) {
            screenWidth = w;
            screenHeight = h;
            screenMode = 2;
         }
      };
      displayable.setFullScreenMode(true);
      display.setCurrent(displayable);
      screenWidth = displayable.getWidth();
      screenHeight = displayable.getHeight();
      AuthManager.midlet = m;
      AuthManager.display = display;
      AuthManager.lock = new int[0];
   }

   /**
    * getGameAction throws IllegalArgumentException for a code that is not a valid key; 0 is passed
    * to the screen instead.
    */
   private static int gameAction(Canvas c, int keyCode) {
      try {
         return c.getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
         return 0;
      }
   }

   public static int getDisplayWidth() {
      return displayable.getWidth();
   }

   public static int getDisplayHeight() {
      return displayable.getHeight();
   }

   /**
    * Starts the game thread, which runs first and then each screen it returns, until one returns
    * null.
    */
   public static void start(final GameCanvas first) {
      gameThread = new Thread() {
         public void run() {
            try {
               runScreens(first);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      };
      gameThread.start();
   }

   private static void runScreens(GameCanvas screen) throws Exception {
      while (screen != null) {
         // Assigned before flush so that the synchronous repaint already draws the new screen.
         current = screen;
         flush();
         screen = screen.runGame();
      }
   }

   public static void setState(int s) {
      state = s;
   }

   public static int getState() {
      return state;
   }

   /**
    * Shows the screen now and runs it on the calling thread until it returns, then goes back to
    * the screen that called.
    */
   public static void runModal(GameCanvas screen) throws Exception {
      // Restored in finally, so the calling screen is drawn and receives keys again even when the
      // modal screen throws.
      GameCanvas caller = current;
      try {
         runScreens(screen);
      } finally {
         current = caller;
         flush();
      }
   }

   public static void showScreen(GameCanvas screen) throws Exception {
      runModal(screen);
   }

   public static void flush() {
      displayable.repaint();
      displayable.serviceRepaints();
   }

   public static void tick() {
      flush();
   }

   public static void sleep(long ms) {
      flush();
      pause(ms);
   }

   /**
    * The per-frame sleep: waits until ms have passed since the previous frame.
    */
   public static void sleepFor(int ms) {
      long now = System.currentTimeMillis();
      // With frameTime 1000, ms 50 and now 1020, frameTime becomes 1050 and the thread sleeps 30
      // ms. If now is 1100, frameTime becomes 1100 and the sleep is 0, so a late frame resets the
      // schedule instead of making later frames shorter.
      frameTime = Math.max(frameTime + ms, now);
      pause(frameTime - now);
   }

   private static void pause(long ms) {
      try {
         Thread.sleep(ms);
         // An interrupt ends both the sleep and this hold at once.
         while (state == 2) {
            Thread.sleep(100L);
         }
      } catch (InterruptedException e) {
      }
   }

   /**
    * Shows a message with an OK command; on the game thread it waits until OK.
    */
   public static void alert(String text) {
      // Only the game thread blocks on the message; other threads show a lcdui Alert and return at
      // once.
      if (Thread.currentThread() == gameThread) {
         AuthManager.showMessage(text);
      } else {
         display.setCurrent(new Alert(null, text, null, null));
      }
   }

   /**
    * The first loop counts separators plus one, so "a,,b" splits on ',' into {"a", "", "b"}, a
    * trailing separator yields a final "", and an empty text yields {""}.
    */
   public static String[] split(String text, char separator) {
      int count = 1;
      for (int i = 0; i < text.length(); i++) {
         if (text.charAt(i) == separator) {
            count++;
         }
      }
      String[] parts = new String[count];
      int start = 0;
      for (int i = 0; i < count; i++) {
         int end = text.indexOf(separator, start);
         if (end == -1) {
            end = text.length();
         }
         parts[i] = text.substring(start, end);
         start = end + 1;
      }
      return parts;
   }

   /**
    * If platformRequest throws, the text is shown through alert instead.
    */
   public static void openPage(String url, String text) {
      try {
         midlet.platformRequest(url);
      } catch (Exception e) {
         alert(text);
      }
   }

   public void setBackgroundColor(int color) {
      backgroundColor = color;
   }

   public void resetKeys() {
      pressedKey = 0;
   }

   public void setLabels(String left, String right) {
      leftLabel = left;
      rightLabel = right;
   }

   /**
    * The base class returns null, which ends runScreens at once.
    */
   public GameCanvas runGame() throws Exception {
      return null;
   }

   public void paint(Graphics g) {
   }

   public void onKeyPressed(int keyCode, int gameAction) {
   }

   public void onKeyReleased(int keyCode, int gameAction) {
   }

   public void pause() {
   }

   public void renderFrame() {
   }
}
