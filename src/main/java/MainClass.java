/*
 * Builds one GameCanvas at construction and shows it whenever the platform starts or resumes the
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainClass extends MIDlet {
    public GameCanvas canvas;

    public MainClass() {
        canvas = new GameCanvas(this);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}
}
