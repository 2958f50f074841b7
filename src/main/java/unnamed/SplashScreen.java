/*
 * Shows a message centered on a black screen and blocks for about 1.5 seconds: runGame ticks the
 * canvas 30 times with a 50 ms sleep each time, then returns null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SplashScreen extends GameCanvas {

   public String message;
   public int countdown = 30;


   public SplashScreen(String message) {
      this.message = message;
   }

   public GameCanvas runGame() {
      while(this.countdown > 0) {
         --this.countdown;

         try {
            GameCanvas.tick();
            Thread.sleep(50L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      return null;
   }
   
   public void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, displayable.getWidth(), displayable.getHeight());
      g.setColor(0xFFFFFF);
      // The text is anchored at its top center, 10 pixels above the vertical middle.
      g.drawString(this.message, displayable.getWidth() / 2, displayable.getHeight() / 2 - 10, Graphics.TOP | Graphics.HCENTER);
   }
}
