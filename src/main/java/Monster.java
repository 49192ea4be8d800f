/*
 * A sprite in the world: position in pixels, facing, draw flags and the animation player. Sprite
 * sets are plain text resources /sprite<N>.txt: "f" lines define frames (duration, then the draw,
 * body, attack and hotspot rectangles as x y w h relative to the unit's origin, then a trigger
 * flag), "a" lines list an animation's frames by number, and an optional "m" line maps the base
 * indices of MathUtil.animIndex to animations. The art is /sprite<N>.png, a blank placeholder.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Monster {
    static final int SET_COUNT = 8;
    /**
     * Loaded sprite sets: [set][animation][frame] gives the frame's 18 values.
     */
    static int[][][][] animations = new int[SET_COUNT][][][];
    static int[][] animMaps = new int[SET_COUNT][];
    private static Image[] images = new Image[SET_COUNT];
    /**
     * The current frame of the last unit whose bounds were refreshed: its draw rectangle in slots 0
     * to 3, duration in 4 and its height above the origin in 5.
     */
    static int[] frameInfo = new int[6];

    int pixelX;
    int pixelY;
    /**
     * 0 up, 1 +x, 2 +y, 3 -x.
     */
    byte direction;
    boolean collidable;
    boolean renderable;
    boolean active;
    boolean isTrap;
    /**
     * Draw order: lower layers first, then by pixelY. Layer 1 keeps a unit under the others.
     */
    int drawLayer;
    int bodyOffsetX;
    int bodyOffsetY;
    int bodyWidth;
    int bodyHeight;
    int attackOffsetX;
    int attackOffsetY;
    int attackWidth;
    int attackHeight;
    int hotspotWidth;
    int hotspotHeight;
    boolean frameTrigger;
    int currentAnim;
    int flashTimer;
    boolean scriptControlled;
    boolean interactable;
    int ringRadius;
    /**
     * Index of the sprite set this unit draws from.
     */
    int actionSet;
    private int frameIndex;
    private int frameTime;
    boolean looping;
    private boolean animDone;
    private int transform;

    Monster() {
        this.active = true;
        this.renderable = true;
        this.collidable = true;
    }

    /**
     * Places the sprite on the centre of spawn cell (x, y), a 24-pixel tile, with the sprite set
     * of the unit type written there.
     */
    Monster(int x, int y) {
        this();
        this.pixelX = x * 24 + 12;
        this.pixelY = y * 24 + 12;
        this.actionSet = GameData.unitStats[GameWorld.unitTypeAt(x, y)][GameData.SET];
        loadSet(this.actionSet);
    }

    /**
     * Reads /sprite<set>.txt once; MathUtil.animationCounts gets the number of animations.
     */
    static void loadSet(int set) {
        if (animations[set] != null) {
            return;
        }
        Vector frames = new Vector();
        Vector anims = new Vector();
        Vector lines = MathUtil.readLines("/sprite" + set + ".txt");
        for (int i = 0; i < lines.size(); i++) {
            String[] t = (String[]) lines.elementAt(i);
            int[] v = MathUtil.toInts(t, 1);
            if (t[0].equals("f")) {
                frames.addElement(v);
            } else if (t[0].equals("a")) {
                int[][] anim = new int[v.length][];
                for (int j = 0; j < v.length; j++) {
                    anim[j] = (int[]) frames.elementAt(v[j]);
                }
                anims.addElement(anim);
            } else if (t[0].equals("m")) {
                animMaps[set] = v;
            }
        }
        int[][][] all = new int[anims.size()][][];
        anims.copyInto(all);
        animations[set] = all;
        MathUtil.animationCounts[set] = all.length;
    }

    private int[] frame() {
        return animations[this.actionSet][this.currentAnim][this.frameIndex];
    }

    public void setFrame(int index) {
        this.frameIndex = index;
        this.frameTime = 0;
        updateFrameBounds();
    }

    /**
     * Copies the current frame's rectangles into the unit and its draw box into frameInfo.
     */
    public void updateFrameBounds() {
        int[] f = frame();
        this.bodyOffsetX = f[5];
        this.bodyOffsetY = f[6];
        this.bodyWidth = f[7];
        this.bodyHeight = f[8];
        this.attackOffsetX = f[9];
        this.attackOffsetY = f[10];
        this.attackWidth = f[11];
        this.attackHeight = f[12];
        this.hotspotWidth = f[15];
        this.hotspotHeight = f[16];
        this.frameTrigger = f[17] != 0;
        frameInfo[0] = f[1];
        frameInfo[1] = f[2];
        frameInfo[2] = f[3];
        frameInfo[3] = f[4];
        frameInfo[4] = f[0];
        frameInfo[5] = -f[2];
    }

    public void startAnimation(int anim, boolean repeat) {
        this.currentAnim = anim;
        this.looping = repeat;
        this.animDone = false;
        setFrame(0);
    }

    /**
     * True once the last frame of a non-repeating animation has run its time.
     */
    public boolean isAnimationDone() {
        return this.animDone;
    }

    public void updateSprite(int elapsed) {
        int[][] frames = animations[this.actionSet][this.currentAnim];
        this.frameTime += elapsed;
        while (!this.animDone && this.frameTime >= frames[this.frameIndex][0]) {
            this.frameTime -= frames[this.frameIndex][0];
            if (this.frameIndex + 1 < frames.length) {
                this.frameIndex++;
            } else if (this.looping) {
                this.frameIndex = 0;
            } else {
                this.animDone = true;
            }
        }
        updateFrameBounds();
    }

    /**
     * A javax.microedition.lcdui.game.Sprite transform; 2 (TRANS_MIRROR) flips the art.
     */
    public void setTransform(int transform) {
        this.transform = transform;
    }

    /**
     * Draws the current frame at (cx + pixelX, cy + pixelY); skipped on odd flashTimer values so
     * a hit unit blinks.
     */
    public void drawSprite(Graphics g, int cx, int cy) {
        if (!this.renderable || (this.flashTimer & 1) == 1) {
            return;
        }
        if (images[this.actionSet] == null) {
            try {
                images[this.actionSet] = Image.createImage("/sprite" + this.actionSet + ".png");
            } catch (Exception e) {
                images[this.actionSet] = Image.createImage(1, 1);
            }
        }
        Image img = images[this.actionSet];
        int[] f = frame();
        int w = Math.min(f[3], img.getWidth());
        int h = Math.min(f[4], img.getHeight());
        int x = this.transform == 2 ? -f[1] - w : f[1];
        g.drawRegion(img, 0, 0, w, h, this.transform, cx + this.pixelX + x, cy + this.pixelY + f[2], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Whether this unit's body rectangle overlaps the given one; never without a body or while not
     * collidable.
     */
    public boolean intersects(int x, int y, int w, int h) {
        if (!this.collidable || this.bodyWidth <= 0 || this.bodyHeight <= 0) {
            return false;
        }
        int bx = this.pixelX + this.bodyOffsetX;
        int by = this.pixelY + this.bodyOffsetY;
        return x < bx + this.bodyWidth && bx < x + w && y < by + this.bodyHeight && by < y + h;
    }

    public boolean isOnScreen() {
        return isInView(0);
    }

    /**
     * Inside the camera view grown by 48 pixels on every side.
     */
    public boolean isInActiveArea() {
        return isInView(48);
    }

    private boolean isInView(int margin) {
        return this.pixelX >= GameWorld.cameraX - margin && this.pixelX < GameWorld.cameraX + MathUtil.viewWidth + margin
                && this.pixelY >= GameWorld.cameraY - margin && this.pixelY < GameWorld.cameraY + MathUtil.viewHeight + margin;
    }

    public void updateLayer(int layer) {
        if (this.drawLayer != 1) {
            this.drawLayer = layer;
        }
    }
}
