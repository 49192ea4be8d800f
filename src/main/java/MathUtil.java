/*
 * The game's Canvas and its shared helpers: the view size, the frame loop thread, key input for
 * the player, the text box, plain text resources, the random generator and integer maths
 * (angles in degrees, sines and cosines times 256).
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MathUtil extends Canvas implements Runnable {
    /**
     * Milliseconds per frame of the loop: about 20 frames a second.
     */
    static final int FRAME_TIME = 50;
    static int viewWidth = 240;
    static int viewHeight = 320;
    static int screenHeight = 320;
    /**
     * Half the view: subtracted from a point to centre it.
     */
    static int viewX = 120;
    static int viewY = 160;
    static Font font;
    /**
     * Health bars over units: 0 none, 1 units that are aware of the player, 2 every live unit.
     */
    static int hpBarMode = 2;
    /**
     * 0 while a script holds the keys (they only close text boxes), 1 when they steer the player.
     */
    static int inputMode = 1;
    /**
     * HUD parts: 1 the text box, 16 the player's health bar; 24 is play, 8 shows neither.
     */
    static int hudMode = 24;
    /**
     * Game actions held (bit 1 << action) and pressed since the player last read them.
     */
    static int keys;
    static int pressed;
    static int[] animationCounts = new int[Monster.SET_COUNT];
    private static final int[] SINES = new int[360];
    private static final Random generator = new Random();
    private static boolean paused;
    private static byte[] stringData;
    private static String[] textLines;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textAnchor;
    private volatile boolean running;

    static {
        for (int a = 0; a < 360; a++) {
            SINES[a] = (int) Math.floor(Math.sin(Math.toRadians(a)) * 256 + 0.5);
        }
    }

    MathUtil() {
        setFullScreenMode(true);
        font = Font.getDefaultFont();
        sizeChanged(getWidth(), getHeight());
    }

    protected void sizeChanged(int w, int h) {
        viewWidth = w;
        viewHeight = h;
        screenHeight = h;
        viewX = w / 2;
        viewY = h / 2;
    }

    /**
     * Starts the loop thread: update, then repaint, once per FRAME_TIME.
     */
    void start() {
        this.running = true;
        new Thread(this).start();
    }

    void stop() {
        this.running = false;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (this.running) {
            long now = System.currentTimeMillis();
            int elapsed = (int) Math.min(now - last, 4 * FRAME_TIME);
            last = now;
            if (!paused) {
                GameWorld.update(elapsed);
                repaint();
                serviceRepaints();
            }
            long rest = FRAME_TIME - (System.currentTimeMillis() - now);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    protected void paint(Graphics g) {
        GameWorld.draw(g);
    }

    protected void showNotify() {
        paused = false;
    }

    protected void hideNotify() {
        paused = true;
    }

    /**
     * Any key closes an open text box; otherwise, unless a script holds the keys, the key's game
     * action becomes the player's input.
     */
    protected void keyPressed(int keyCode) {
        if (GameWorld.textActive) {
            GameWorld.textActive = false;
            setHudMode(8);
            return;
        }
        if (inputMode != 0) {
            int bit = actionBit(keyCode);
            keys |= bit;
            pressed |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        keys &= ~actionBit(keyCode);
    }

    private int actionBit(int keyCode) {
        try {
            return 1 << getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    static boolean isPaused() {
        return paused;
    }

    /**
     * True while an event script runs.
     */
    static boolean isStepLocked() {
        return GameWorld.scriptEvent >= 0;
    }

    static void setHudMode(int mode) {
        hudMode = mode;
    }

    /**
     * Wraps text into lines of the box's width. With a Graphics it is painted at once; with null it
     * is kept as the text box, which the HUD paints until a key closes it.
     */
    static void drawText(String text, Graphics g, Font f, int x, int y, int w, int h, int anchor) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && f.stringWidth(joined) > w - 8) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);
        textLines = new String[lines.size()];
        lines.copyInto(textLines);
        textX = x;
        textY = y;
        textWidth = w;
        textHeight = h;
        textAnchor = anchor;
        if (g != null) {
            paintText(g);
        }
    }

    /**
     * Paints the kept text box, if there is one.
     */
    static void paintText(Graphics g) {
        if (textLines == null) {
            return;
        }
        g.setColor(0x000040);
        g.fillRect(textX, textY, textWidth, textHeight);
        g.setColor(0xffffff);
        g.drawRect(textX, textY, textWidth - 1, textHeight - 1);
        g.setFont(font);
        int x = (textAnchor & Graphics.HCENTER) != 0 ? textX + textWidth / 2 : textX + 4;
        for (int i = 0; i < textLines.length && (i + 1) * font.getHeight() <= textHeight; i++) {
            g.drawString(textLines[i], x, textY + i * font.getHeight(), Graphics.TOP | (textAnchor & Graphics.HCENTER) | ((textAnchor & Graphics.HCENTER) != 0 ? 0 : Graphics.LEFT));
        }
    }

    /**
     * Loads the UTF-8 resource /<id>.txt, one string a line, and returns each line's offset.
     */
    static int[] loadStringTable(int id) {
        stringData = readResource("/" + id + ".txt");
        Vector offsets = new Vector();
        for (int i = 0; i < stringData.length; i++) {
            if (i == 0 || stringData[i - 1] == '\n') {
                offsets.addElement(new Integer(i));
            }
        }
        int[] table = new int[offsets.size()];
        for (int i = 0; i < table.length; i++) {
            table[i] = ((Integer) offsets.elementAt(i)).intValue();
        }
        return table;
    }

    /**
     * The string of the loaded table that starts at offset and runs to the end of its line.
     */
    static String readString(int offset) {
        int end = offset;
        while (end < stringData.length && stringData[end] != '\n' && stringData[end] != '\r') {
            end++;
        }
        try {
            return new String(stringData, offset, end - offset, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(stringData, offset, end - offset);
        }
    }

    static byte[] readResource(String name) {
        InputStream in = MathUtil.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException("no resource " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("cannot read " + name);
        }
    }

    /**
     * The words of each line of a text resource; blank lines and lines starting with '#' are dropped.
     */
    static Vector readLines(String name) {
        String text;
        try {
            text = new String(readResource(name), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException(name);
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.startsWith("#")) {
                line = "";
            }
            Vector words = new Vector();
            int i = 0;
            while (i < line.length()) {
                while (i < line.length() && line.charAt(i) <= ' ') {
                    i++;
                }
                int j = i;
                while (j < line.length() && line.charAt(j) > ' ') {
                    j++;
                }
                if (j > i) {
                    words.addElement(line.substring(i, j));
                }
                i = j;
            }
            if (words.size() > 0) {
                String[] w = new String[words.size()];
                words.copyInto(w);
                lines.addElement(w);
            }
            start = end + 1;
        }
        return lines;
    }

    static int[] toInts(String[] words, int from) {
        int[] v = new int[words.length - from];
        for (int i = 0; i < v.length; i++) {
            v[i] = Integer.parseInt(words[from + i]);
        }
        return v;
    }

    static void setSeed(int x, int y) {
        generator.setSeed(((long) x << 32) ^ y);
    }

    /**
     * A whole number from min to max, both included.
     */
    static int random(int min, int max) {
        return min + generator.nextInt(max - min + 1);
    }

    /**
     * Integer square root, rounded down.
     */
    static int sqrt(int n) {
        int r = (int) Math.sqrt(n);
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return r;
    }

    static int sin(int degrees) {
        return SINES[(degrees % 360 + 360) % 360];
    }

    static int cos(int degrees) {
        return sin(degrees + 90);
    }

    /**
     * Maps a base animation index of a unit type (base plus facing) to an animation of its sprite
     * set, through the set's "m" line; without one the index is used as it is.
     */
    static int animIndex(int type, int index) {
        int[] map = Monster.animMaps[GameData.unitStats[type][GameData.SET]];
        return map != null && index < map.length ? map[index] : index;
    }
}
