/*
 * Shows the logo for the countdown, then returns null, which ends the screen chain it was started
 * in. Each GameCanvas.sleep repaints synchronously before waiting, so the white fill and centred
 * logo are drawn on every tick.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows logo.png centred on white for 30 ticks of 50 ms, about 1.5 seconds.
 */
public class SplashScreen3 extends GameCanvas {

   public Image logo;
   public int countdown = 30;

   public GameCanvas runGame() throws IOException {
      logo = GameStorage.loadImage("logo");
      setBackgroundColor(0xFFFFFF);
      while(this.countdown > 0) {
         --this.countdown;
         GameCanvas.sleep(50L);
      }

      return null;
   }

   public void paint(Graphics g) {
      // The null check keeps a paint that arrives before runGame has loaded the image from drawing
      // anything.
      if(logo != null) {
         g.drawImage(logo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
   }
}
