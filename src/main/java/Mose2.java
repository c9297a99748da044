/*
 * Starts the game: the gameCanvas field initializer runs before the constructor body, so the
 * canvas already exists when shown; destroyApp only reports exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mose2 extends MIDlet {

    public Mose2() {
        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public Display display;
    GameCanvas gameCanvas = new GameCanvas(this);
}
