package wwe09;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameController;

/**
 * The MIDlet. The first startApp creates the GameController, which shows the GameScreen; later
 * calls resume it.
 */
public class AppTHQWWE09 extends MIDlet {
    public static AppTHQWWE09 instance;

    /**
     * While true, GameScreen draws the exit prompt and its keys confirm or dismiss it.
     */
    public static boolean exitConfirmShown = false;
    public static boolean starKeyEnabled = true;
    /**
     * Position 3 of the info screen opens the first entry.
     */
    public static String[] visitUrls = {"http://wap.games.example/redirect/operator/games.wml"};

    public GameController controller = null;

    public AppTHQWWE09() {
        instance = this;
    }

    protected void startApp() {
        if (controller == null) {
            controller = new GameController(Display.getDisplay(this));
        } else {
            controller.resumeGame();
        }
    }

    protected void pauseApp() {
        controller.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        if (controller != null) {
            controller.started = false;
        }
    }

    public static void exit(AppTHQWWE09 midlet) {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Hands url to the phone. When the phone must close the MIDlet first, it exits.
     */
    public static void openUrl(String url) {
        try {
            if (instance.platformRequest(url)) {
                exit(instance);
            }
        } catch (ConnectionNotFoundException e) {
        }
    }
}
