package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The title's more-games screen: names the page of igbuc item 3; OK opens it, Back returns to the
 * game canvas.
 */
public class PromoScreen implements CommandListener {
    private Command ok = new Command("确定", Command.OK, 1);
    private Command back = new Command("返回", Command.BACK, 1);

    public void show() {
        Form form = new Form("玩更多");
        form.append(new StringItem(null, BillingKernel.getPage()));
        form.addCommand(ok);
        form.addCommand(back);
        form.setCommandListener(this);
        GameCanvas.display.setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ok) {
            GameCanvas.openPage(BillingKernel.getPage(), null);
        }
        GameCanvas.display.setCurrent(GameCanvas.displayable);
    }
}
