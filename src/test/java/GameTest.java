/*
 * Shared set-up of the tests: the MIDlet is started once in MicroEmulator's headless device (so
 * fonts and images work), its frame loop is stopped, and each test then loads a level the way the
 * MIDlet does and drives GameWorld.update itself, 50 ms a frame, with keys as the canvas sets them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public abstract class GameTest {
    /**
     * What the MIDlet showed before its loop was stopped: a frame painted from the shipped level,
     * its player and units, and how long it had run.
     */
    static Image bootFrame;
    static Player bootPlayer;
    static CombatUnit[] bootUnits;
    static int bootRunTime;
    static MathUtil canvas;

    @Before
    public void boot() throws Exception {
        if (bootFrame != null) {
            return;
        }
        Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
        for (int i = 0; i < 100 && GameWorld.bossTimer < 200; i++) {
            Thread.sleep(50);
        }
        canvas = (MathUtil) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        canvas.stop();
        Thread.sleep(200);
        bootRunTime = GameWorld.bossTimer;
        bootPlayer = GameWorld.player;
        bootUnits = GameWorld.units;
        bootFrame = Image.createImage(MathUtil.viewWidth, MathUtil.viewHeight);
        GameWorld.draw(bootFrame.getGraphics());
    }

    static void load(String level) {
        MathUtil.keys = 0;
        MathUtil.pressed = 0;
        GameWorld.loadLevel(level);
    }

    static void run(int frames) {
        for (int i = 0; i < frames; i++) {
            GameWorld.update(50);
        }
    }

    /**
     * A key pressed and held, as the canvas records it.
     */
    static void hold(int gameAction) {
        MathUtil.keys |= 1 << gameAction;
        MathUtil.pressed |= 1 << gameAction;
    }

    static void release() {
        MathUtil.keys = 0;
    }

    static void attack() {
        hold(Canvas.FIRE);
        release();
    }

    static CombatUnit unit(int slot) {
        return GameWorld.units[slot];
    }

    /**
     * Puts a unit on a pixel, at rest, and makes that its home.
     */
    static void put(CombatUnit u, int x, int y) {
        u.setPosition(x, y);
        u.stopMoving();
        u.targetX = u.posX;
        u.targetY = u.posY;
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
