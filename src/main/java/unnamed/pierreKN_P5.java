/*
 * MIDlet entry that hands control to BillingUtil on the first start and runs the game through _d_d
 * on later starts. pauseApp and destroyApp only set the GameCanvas state to 2 and 0. _d_d starts
 * the splash only when the state is 0, then sets the state to 1.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class pierreKN_P5 extends MIDlet {
    private boolean paused;
    private SplashScreen2 splash;
    public static int _D_D = 0;

    public final void startApp() {
        // _D_D counts starts: only the first startApp goes to BillingUtil, and every later one,
        // such as a resume after pause, goes to _d_d.
        if (_D_D == 0) {
            new BillingUtil(this)._e();
            _D_D++;
        } else {
            _d_d();
        }
    }

    /*
     *	Pause game canvas
     */
    public final void pauseApp() {
        paused = true;
        GameCanvas.setState(2);
    }

    /*
     *	Destroy game canvas and the game entry
     */
    public final void destroyApp(boolean unconditional) {
        GameCanvas.setState(0);
    }

    public void _c_c() {
        GameCanvas.init(this);
        splash = new SplashScreen2(this);
    }

    public void _d_d() {
        if (GameCanvas.getState() == 0) {
            try {
                // splash is assigned only in _c_c, so _c_c or _a_a must have run before this
                // starts.
                GameCanvas.start(splash);
            } catch (Exception err) {
                GameCanvas.alert(err.toString());
            }
        }
        GameCanvas.setState(1);
    }

    public void _a_a() {
        _c_c();
    }

    public void _b_b() {
        _d_d();
    }


}
