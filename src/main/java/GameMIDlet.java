/*
 * The start: shows the MathUtil canvas, loads the level (/level.txt, or the resource named by the
 * system property "level") and sets the frame loop going.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private MathUtil canvas;

    protected void startApp() {
        if (this.canvas == null) {
            Display.midlet = this;
            this.canvas = new MathUtil();
            String level = System.getProperty("level");
            GameWorld.loadLevel(level != null ? level : "/level.txt");
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.stop();
    }
}
