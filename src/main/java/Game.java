/*
 * MIDlet entry point: the constructor builds and starts the GameScreen, startApp shows it, and
 * pauseApp forwards to its hideNotify. quit destroys unconditionally, which clears
 * GameScreen.running, and then notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
    public static Game instance;
    Display display;
    GameScreen gameScreen;

    public Game() {
        // instance is set before GameScreen is built, so code it starts can reach Game.instance.
        instance = this;
        display = Display.getDisplay(this);
        gameScreen = new GameScreen(this);
        gameScreen.start();
    }

    public final void startApp() {
        display.setCurrent(gameScreen);
    }

    public final void pauseApp() {
        gameScreen.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        // Only an unconditional destroy stops the loop and drops the screen; quit() passes true.
        if (unconditional) {
            GameScreen.running = false;
            gameScreen = null;
        }
    }

    public final void quit() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (Exception ex) {
        }
    }
}
