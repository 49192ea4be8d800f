/*
 * The state of the running level, all static: the map, the units, the camera, the event scripts
 * and the cutscene state they change, sound, and the frame's update and drawing.
 *
 * A level is a plain text resource. "size W H" gives the map in 24-pixel tiles; "row" lines give
 * the collision grid of 12-pixel cells, 2W characters by 2H rows ('.' floor, '#' wall, 's' safe
 * floor, '~' obstacle that blocks walking but not sight); "difficulty N" is 1-based; "arena L T R
 * B" is a pixel rectangle locked when an event starts; "unit X Y TYPE ID FLAGS A B C [SLOT...]"
 * places a unit on tile (X, Y) with its behaviorFlags, its own rewards (in place of its type's)
 * and its linked unit slots (the first unit, type 0, is the player); "event SLOT..." starts an
 * event script whose actors 0, 1, ... are those unit slots, and each "cmd" line after it is one
 * command as bytes.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

public final class GameWorld {
    static final int FLOOR = 0;
    static final int WALL = 1;
    static final int SAFE = 2;
    static final int OBSTACLE = 3;

    static int mapWidth;
    static int mapHeight;
    private static byte[][] cells;
    private static int[][] spawnTypes;
    /**
     * The level's units; slot 0 is the player and the live ones run up to the first null.
     */
    static CombatUnit[] units = new CombatUnit[1];
    /**
     * Per event, the units slot of each script actor id.
     */
    static int[][] unitIndex;
    static Vector spawnedUnits = new Vector();
    /**
     * Units that can deploy as obstacles (types 19 and 22).
     */
    static Vector blockers = new Vector();
    static CombatUnit boss;
    static Player player;
    static CombatUnit selectedUnit;
    /**
     * One slot per capture point (type 18) of the level, -1 while free.
     */
    static int[] capturedIds = new int[0];
    static int enemyCount;
    static int difficulty = 1;
    static boolean trapTriggered;
    static boolean bossStruck;
    /**
     * Milliseconds since the type 10 boss last went idle.
     */
    static int bossTimer;
    /**
     * True once every capture point is held.
     */
    static boolean altIdleAnimation;
    static boolean arenaLocked;
    static int arenaLeft;
    static int arenaTop;
    static int arenaRight;
    static int arenaBottom;
    private static boolean hasArena;

    static int cameraX;
    static int cameraY;
    static boolean cameraLocked;
    static boolean clipEnabled;
    static int clipLeft;
    static int clipTop;
    static int clipRight;
    static int clipBottom;
    /**
     * Goal of a timed camera scroll, reached over pendingDelay ms.
     */
    static int focusX;
    static int focusY;
    static int pendingDelay;

    static boolean showText;
    static boolean textActive;
    static boolean controlsEnabled = true;
    /**
     * Screen point of the overlay marker; -1 hides it.
     */
    static int overlayX = -1;
    static int overlayY = -1;
    /**
     * Height of the cutscene bars in 8-bit fixed point, falling by timerRate each frame.
     */
    static int timerValue;
    static int timerRate;
    static boolean timerActive;

    private static byte[][][] events = new byte[0][][];
    private static int nextEvent;
    /**
     * Index of the running event script, or -1.
     */
    static int scriptEvent = -1;
    private static int scriptStep;
    private static ScriptCommandReader command;
    private static int waited;

    private static int effectTime;
    private static int effectX;
    private static int effectY;
    private static javax.microedition.media.Player sound;
    private static javax.microedition.media.Player music;

    private GameWorld() {
    }

    static void loadLevel(String name) {
        Vector lines = MathUtil.readLines(name);
        Vector unitLines = new Vector();
        Vector slots = new Vector();
        Vector scripts = new Vector();
        spawnedUnits = new Vector();
        blockers = new Vector();
        boss = null;
        selectedUnit = null;
        enemyCount = 0;
        difficulty = 1;
        hasArena = false;
        arenaLocked = false;
        trapTriggered = false;
        bossStruck = false;
        nextEvent = 0;
        scriptEvent = -1;
        command = null;
        int row = 0;
        for (int i = 0; i < lines.size(); i++) {
            String[] t = (String[]) lines.elementAt(i);
            if (t[0].equals("size")) {
                mapWidth = Integer.parseInt(t[1]);
                mapHeight = Integer.parseInt(t[2]);
                cells = new byte[mapHeight * 2][mapWidth * 2];
                spawnTypes = new int[mapHeight][mapWidth];
            } else if (t[0].equals("difficulty")) {
                difficulty = Integer.parseInt(t[1]);
            } else if (t[0].equals("arena")) {
                int[] v = MathUtil.toInts(t, 1);
                hasArena = true;
                arenaLeft = v[0];
                arenaTop = v[1];
                arenaRight = v[2];
                arenaBottom = v[3];
            } else if (t[0].equals("row")) {
                for (int x = 0; x < t[1].length() && x < mapWidth * 2; x++) {
                    cells[row][x] = (byte) ".#s~".indexOf(t[1].charAt(x));
                }
                row++;
            } else if (t[0].equals("unit")) {
                unitLines.addElement(MathUtil.toInts(t, 1));
            } else if (t[0].equals("event")) {
                slots.addElement(MathUtil.toInts(t, 1));
                scripts.addElement(new Vector());
            } else if (t[0].equals("cmd")) {
                int[] v = MathUtil.toInts(t, 1);
                byte[] bytes = new byte[v.length];
                for (int j = 0; j < v.length; j++) {
                    bytes[j] = (byte) v[j];
                }
                ((Vector) scripts.lastElement()).addElement(bytes);
            }
        }
        units = new CombatUnit[unitLines.size() + 1];
        int points = 0;
        for (int i = 0; i < unitLines.size(); i++) {
            int[] v = (int[]) unitLines.elementAt(i);
            CombatUnit u = build(v[2], v[0] * 24 + 12, v[1] * 24 + 12, v[3]);
            u.behaviorFlags = v[4];
            u.effectA = v[5];
            u.effectB = v[6];
            u.effectC = v[7];
            if (v.length > 8) {
                u.linkedUnits = new int[v.length - 8];
                System.arraycopy(v, 8, u.linkedUnits, 0, u.linkedUnits.length);
            }
            if (u.unitType == 18) {
                points++;
            }
            units[i] = u;
            if (i == 0) {
                player = (Player) u;
            }
        }
        capturedIds = new int[points];
        for (int i = 0; i < points; i++) {
            capturedIds[i] = -1;
        }
        for (int i = 0; units[i] != null; i++) {
            units[i].setAction(GameData.unitStats[units[i].unitType][GameData.FIRST_ACTION]);
        }
        unitIndex = new int[slots.size()][];
        slots.copyInto(unitIndex);
        events = new byte[scripts.size()][][];
        for (int i = 0; i < events.length; i++) {
            Vector s = (Vector) scripts.elementAt(i);
            events[i] = new byte[s.size()][];
            s.copyInto(events[i]);
        }
        reset();
        placeCamera(player.pixelX - MathUtil.viewX, player.pixelY - MathUtil.viewY);
    }

    /**
     * Writes the type into the spawn cell under pixel (x, y), or the nearest one inside the map,
     * builds the unit there with its stats and puts it at (x, y), which becomes its home. Combat
     * types count as enemies and get the difficulty's scaling.
     */
    private static CombatUnit build(int type, int x, int y, int id) {
        int cellX = Math.min(x / 24, mapWidth - 1);
        int cellY = Math.min(y / 24, mapHeight - 1);
        spawnTypes[cellY][cellX] = type;
        CombatUnit u = type == 0 ? new Player(cellX, cellY) : new CombatUnit(cellX, cellY);
        int[] s = GameData.unitStats[type];
        u.health = s[GameData.HEALTH];
        u.maxHealth = s[GameData.HEALTH];
        u.minDamage = s[GameData.MIN_DAMAGE];
        u.maxDamage = s[GameData.MAX_DAMAGE];
        u.moveSpeed = s[GameData.MOVE_SPEED];
        u.stepSize = s[GameData.STEP_SIZE];
        u.sightRange = s[GameData.SIGHT];
        u.leashRange = s[GameData.LEASH];
        u.stopDistance = s[GameData.STOP];
        u.meleeReach = s[GameData.MELEE];
        u.rangedReach = s[GameData.RANGED];
        u.growthRate = s[GameData.GROWTH];
        u.idleDuration = s[GameData.IDLE];
        u.pursuitTimer = s[GameData.PURSUIT];
        u.dodgeChance = s[GameData.DODGE];
        u.minThreshold = s[GameData.THRESHOLDS];
        u.ambushThreshold = s[GameData.THRESHOLDS + 1];
        u.flankThreshold = s[GameData.THRESHOLDS + 2];
        u.wanderThreshold = s[GameData.THRESHOLDS + 3];
        u.retreatThreshold = s[GameData.THRESHOLDS + 4];
        u.skillChance = s[GameData.SKILL];
        u.rareChance = s[GameData.RARE];
        u.attackType = s[GameData.ATTACK_TYPE];
        u.actionTimer = s[GameData.TIMER];
        u.maxStock = s[GameData.MAX_STOCK];
        u.effectA = s[GameData.REWARDS];
        u.effectB = s[GameData.REWARDS + 1];
        u.effectC = s[GameData.REWARDS + 2];
        u.itemCounts = new int[1];
        u.unitId = id;
        u.moveTarget = player;
        if (type == 12) {
            u.abilityState = new int[1];
        } else if (type == 24) {
            u.abilityState[0] = id;
        } else if (type == 19 || type == 22) {
            blockers.addElement(u);
        }
        if (CombatUnit.isCombatType(type)) {
            u.applyDifficulty();
            enemyCount++;
        }
        u.setPosition(x, y);
        u.targetX = u.posX;
        u.targetY = u.posY;
        return u;
    }

    /**
     * Builds a unit at pixel (x, y), or at the view's centre when x or y is negative, and starts
     * its first action. The caller keeps it (script spawns go to spawnedUnits).
     */
    static CombatUnit spawnUnit(int type, int x, int y, int id) {
        if (x < 0 || y < 0) {
            x = cameraX + MathUtil.viewX;
            y = cameraY + MathUtil.viewY;
        }
        CombatUnit u = build(type, x, y, id);
        u.setAction(GameData.unitStats[type][GameData.FIRST_ACTION]);
        return u;
    }

    /**
     * Fires a type 12 shot from the unit along its facingAngle at the shot's stepSize, aimed at
     * target; it homes in unless a type 10 fired it.
     */
    static CombatUnit spawnProjectile(CombatUnit from, CombatUnit target) {
        CombatUnit shot = build(12, from.pixelX, from.pixelY, 0);
        shot.velX = shot.stepSize * MathUtil.cos(from.facingAngle) >> 8;
        shot.velY = shot.stepSize * MathUtil.sin(from.facingAngle) >> 8;
        shot.moveTarget = target;
        shot.abilityState[0] = from.unitType == 10 ? 0 : 1;
        shot.active = true;
        shot.setAction(2);
        spawnedUnits.addElement(shot);
        return shot;
    }

    /**
     * Credits the receiver: a health up to its maxHealth, b bonus, c items up to its maxStock; a
     * flash marks the point (x, y).
     */
    static void spawnRewards(CombatUnit source, CombatUnit receiver, int a, int b, int c, int x, int y) {
        receiver.health = Math.min(receiver.health + a, receiver.maxHealth);
        receiver.bonusValue += b;
        receiver.itemCounts[0] = Math.min(receiver.itemCounts[0] + c, receiver.maxStock);
        if (a != 0 || b != 0 || c != 0) {
            beginScreenEffect();
            placeScreenEffect(x - cameraX, y - cameraY);
        }
    }

    static void showHitEffect(CombatUnit striker, CombatUnit struck) {
        struck.flashTimer = 6;
    }

    static void beginScreenEffect() {
        effectTime = 300;
    }

    static void placeScreenEffect(int x, int y) {
        effectX = x;
        effectY = y;
    }

    static void playSound(int id) {
        if (sound != null) {
            sound.close();
        }
        sound = play(id, 1);
    }

    static void playMusic(int id, int loops) {
        if (music != null) {
            music.close();
        }
        music = play(id, loops);
    }

    /**
     * Plays the placeholder audio /<id>.wav; a device without sound plays nothing.
     */
    private static javax.microedition.media.Player play(int id, int loops) {
        try {
            javax.microedition.media.Player p = Manager.createPlayer(GameWorld.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
            p.setLoopCount(loops);
            p.start();
            return p;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Starts the level's next event script and locks its arena, if it has one, until no enemies
     * remain and the script has ended.
     */
    static void triggerEvent() {
        if (nextEvent >= events.length) {
            return;
        }
        scriptEvent = nextEvent++;
        scriptStep = 0;
        command = null;
        if (hasArena) {
            arenaLocked = true;
        }
    }

    /**
     * Ends the cutscene state: clip, camera lock, text box, timer bars, overlay, held controls
     * and script control.
     */
    static void reset() {
        clipEnabled = false;
        cameraLocked = false;
        if (player != null) {
            player.followTarget = false;
        }
        textActive = false;
        showText = false;
        MathUtil.setHudMode(24);
        timerActive = false;
        timerValue = 0;
        overlayX = -1;
        overlayY = -1;
        controlsEnabled = true;
        MathUtil.inputMode = 1;
        for (int i = 0; i < units.length && units[i] != null; i++) {
            units[i].scriptControlled = false;
        }
        for (int i = 0; i < spawnedUnits.size(); i++) {
            ((CombatUnit) spawnedUnits.elementAt(i)).scriptControlled = false;
        }
    }

    /**
     * Mode 1 lets the kept bar height run down again (at the rate the command sets); mode 0 is set
     * up by its command; any other mode clears the bars.
     */
    static void setTimerMode(int mode) {
        timerActive = mode == 1 && timerValue > 0;
        if (mode > 1) {
            timerValue = 0;
        }
    }

    static void update(int elapsed) {
        player.tick(elapsed);
        for (int i = 1; i < units.length && units[i] != null; i++) {
            if (units[i].active) {
                units[i].tick(elapsed);
            }
        }
        for (int i = 0; i < spawnedUnits.size(); i++) {
            CombatUnit u = (CombatUnit) spawnedUnits.elementAt(i);
            if (u.active) {
                u.tick(elapsed);
            }
        }
        for (int i = spawnedUnits.size() - 1; i >= 0; i--) {
            CombatUnit u = (CombatUnit) spawnedUnits.elementAt(i);
            if (u.isDead || (!u.active && (u.currentAction >= 13 || u.unitType == 12))) {
                spawnedUnits.removeElementAt(i);
            }
        }
        runScript(elapsed);
        if (enemyCount <= 0 && scriptEvent < 0) {
            arenaLocked = false;
        }
        moveCamera(elapsed);
        if (timerActive) {
            timerValue -= timerRate;
            if (timerValue <= 0) {
                timerValue = 0;
                timerActive = false;
            }
        }
        bossTimer += elapsed;
        effectTime -= elapsed;
        altIdleAnimation = true;
        for (int i = 0; i < capturedIds.length; i++) {
            if (capturedIds[i] == -1) {
                altIdleAnimation = false;
            }
        }
    }

    /**
     * Applies the running event's commands in order; a command that has not finished holds the
     * script until its condition is met.
     */
    private static void runScript(int elapsed) {
        while (scriptEvent >= 0) {
            if (command == null) {
                if (scriptStep >= events[scriptEvent].length) {
                    scriptEvent = -1;
                    return;
                }
                command = new ScriptCommandReader(events[scriptEvent][scriptStep], scriptStep, scriptEvent);
                waited = 0;
                if (holds(command, 0)) {
                    return;
                }
            } else if (holds(command, elapsed)) {
                return;
            }
            command = null;
            scriptStep++;
        }
    }

    private static boolean holds(ScriptCommandReader c, int elapsed) {
        CombatUnit t = c.target;
        int[] p = c.params;
        if (c.finished != 0) {
            return false;
        }
        switch (c.opcode) {
            case 2:
                if (p == null) {
                    return false;
                }
                if (t.pixelX / 24 == p[0]) {
                    t.velX = 0;
                }
                if (t.pixelY / 24 == p[1]) {
                    t.velY = 0;
                }
                if (t.pixelX / 24 != p[0] || t.pixelY / 24 != p[1]) {
                    return true;
                }
                t.setAction(t == player ? 0 : 1);
                return false;
            case 4:
                return player.followTarget;
            case 16:
                return timerActive;
            case 17:
                waited += elapsed;
                return p != null && waited < p[0];
            case 18:
                return textActive;
            case 19:
                return t != null && !t.looping && !t.isAnimationDone();
            case 20:
                return t != null && p != null && t.currentAction != p[0];
            case 21:
                return t != null && p != null && t.health > p[0];
            case 24:
                return p != null && enemyCount > p[0];
            case 26:
                if (p == null) {
                    return false;
                }
                overlayX = approach(overlayX, p[0], p[2]);
                overlayY = approach(overlayY, p[1], p[3]);
                return overlayX != p[0] || overlayY != p[1];
            default:
                return false;
        }
    }

    private static int approach(int value, int goal, int step) {
        if (Math.abs(goal - value) <= step) {
            return goal;
        }
        return goal > value ? value + step : value - step;
    }

    /**
     * A timed scroll glides to focusX/Y and then locks the camera; otherwise an unlocked camera
     * centres on the player.
     */
    private static void moveCamera(int elapsed) {
        if (player.followTarget) {
            if (pendingDelay > elapsed) {
                cameraX += (focusX - cameraX) * elapsed / pendingDelay;
                cameraY += (focusY - cameraY) * elapsed / pendingDelay;
                pendingDelay -= elapsed;
            } else {
                cameraX = focusX;
                cameraY = focusY;
                pendingDelay = 0;
                player.followTarget = false;
                cameraLocked = true;
            }
        } else if (!cameraLocked) {
            placeCamera(player.pixelX - MathUtil.viewX, player.pixelY - MathUtil.viewY);
        }
    }

    /**
     * Puts the camera at (x, y), kept inside the map and, while clipEnabled, inside the clip.
     */
    private static void placeCamera(int x, int y) {
        int left = clipEnabled ? clipLeft : 0;
        int top = clipEnabled ? clipTop : 0;
        int right = clipEnabled ? clipRight : mapWidth * 24;
        int bottom = clipEnabled ? clipBottom : mapHeight * 24;
        cameraX = Math.max(left, Math.min(x, right - MathUtil.viewWidth));
        cameraY = Math.max(top, Math.min(y, bottom - MathUtil.viewHeight));
    }

    static void scrollBy(int dx, int dy) {
        cameraX += dx;
        cameraY += dy;
        cameraLocked = true;
    }

    static void focusOn(CombatUnit u) {
        placeCamera(u.pixelX - MathUtil.viewX, u.pixelY - MathUtil.viewY);
        cameraLocked = true;
    }

    private static int cellAt(boolean tiles, int x, int y, int size) {
        if (x < 0 || y < 0) {
            return WALL;
        }
        if (tiles) {
            x *= size;
            y *= size;
        }
        x /= 12;
        y /= 12;
        if (x >= mapWidth * 2 || y >= mapHeight * 2) {
            return WALL;
        }
        return cells[y][x];
    }

    /**
     * Whether the 12-pixel cell at (x, y) can be walked on. With tiles the coordinates count cells
     * of size pixels, otherwise pixels.
     */
    static boolean isWalkable(boolean tiles, int x, int y, int size) {
        int c = cellAt(tiles, x, y, size);
        return c == FLOOR || c == SAFE;
    }

    /**
     * Whether the cell at pixel or cell (x, y) holds code: WALL, or SAFE for floor where the type
     * 10 boss's slam cannot reach.
     */
    static boolean isSolidAt(boolean tiles, int x, int y, int code) {
        return cellAt(tiles, x, y, 12) == code;
    }

    /**
     * Sight passes everything but walls; strict sight also needs walkable ground.
     */
    static boolean isPassable(boolean tiles, int x, int y, int size, boolean strict) {
        int c = cellAt(tiles, x, y, size);
        return c != WALL && (!strict || c == FLOOR || c == SAFE);
    }

    static int toTileX(int pixelX) {
        return pixelX / 24;
    }

    static int toTileY(int pixelY) {
        return pixelY / 24;
    }

    /**
     * The unit type written in spawn cell (x), (y), 24-pixel tiles.
     */
    static int unitTypeAt(int x, int y) {
        return spawnTypes[y][x];
    }

    static void draw(Graphics g) {
        int w = MathUtil.viewWidth;
        int h = MathUtil.viewHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, MathUtil.screenHeight);
        int[] colours = {0x304828, 0x707070, 0x284870, 0x183050};
        for (int y = cameraY / 12; y <= (cameraY + h) / 12 && y < mapHeight * 2; y++) {
            for (int x = cameraX / 12; x <= (cameraX + w) / 12 && x < mapWidth * 2; x++) {
                g.setColor(colours[cells[y][x]]);
                g.fillRect(x * 12 - cameraX, y * 12 - cameraY, 12, 12);
            }
        }
        Vector shown = new Vector();
        for (int i = 0; i < units.length && units[i] != null; i++) {
            insertByLayer(shown, units[i]);
        }
        for (int i = 0; i < spawnedUnits.size(); i++) {
            insertByLayer(shown, (CombatUnit) spawnedUnits.elementAt(i));
        }
        for (int i = 0; i < shown.size(); i++) {
            ((CombatUnit) shown.elementAt(i)).drawUnit(g, -cameraX, -cameraY);
        }
        if (effectTime > 0) {
            g.setColor(0xffffc0);
            g.fillArc(effectX - 12, effectY - 12, 24, 24, 0, 360);
        }
        if (overlayX >= 0) {
            g.setColor(0xffff00);
            g.drawRect(overlayX - 8, overlayY - 8, 16, 16);
        }
        if (timerValue > 0) {
            g.setColor(0);
            g.fillRect(0, 0, w, timerValue >> 8);
            g.fillRect(0, h - (timerValue >> 8), w, timerValue >> 8);
        }
        if ((MathUtil.hudMode & 16) != 0) {
            g.setColor(0);
            g.fillRect(4, 4, 62, 7);
            g.setColor(0x00c000);
            g.fillRect(5, 5, 60 * player.health / player.maxHealth, 5);
        }
        if ((MathUtil.hudMode & 1) != 0 || showText) {
            MathUtil.paintText(g);
        }
    }

    /**
     * Adds an active, renderable unit in draw order: by drawLayer, then by pixelY.
     */
    private static void insertByLayer(Vector shown, CombatUnit u) {
        if (!u.active || !u.renderable) {
            return;
        }
        int i = shown.size();
        while (i > 0) {
            CombatUnit o = (CombatUnit) shown.elementAt(i - 1);
            if (o.drawLayer < u.drawLayer || (o.drawLayer == u.drawLayer && o.pixelY <= u.pixelY)) {
                break;
            }
            i--;
        }
        shown.insertElementAt(u, i);
    }
}
