/*
 * Draws single frames of one PNG, taking each frame's source rectangle from a short array. The
 * frame table is stored as passed, and each frame index selects its own row.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One PNG cut into frames, each {width, height, srcX, srcY}.
 */
public class SpriteSheet {
    private Image image;
    private short[][] frames;

    public static SpriteSheet load(String png, short[][] frames, short[][] palette) throws IOException {
        SpriteSheet sheet = new SpriteSheet();
        sheet.image = GameStorage.loadImage(png);
        sheet.frames = frames;
        return sheet;
    }

    public int getFrameWidth(int frame) {
        return frames[frame][0];
    }

    public int getFrameHeight(int frame) {
        return frames[frame][1];
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        // The source is (f[2], f[3]) with size f[0] by f[1], drawn untransformed with its top-left
        // corner at x, y.
        short[] f = frames[frame];
        g.drawRegion(image, f[2], f[3], f[0], f[1], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
