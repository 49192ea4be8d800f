/*
 * Plays event scripts and checks the world state each stage leaves. A script starts either from a
 * level's trigger or from a ScriptCommandReader built over raw bytes, whose effects are checked
 * straight after construction. After a trigger sets scriptEvent to 0, the tests step frames until
 * textActive, dismiss the text by pressing FIRE through the canvas, then step until scriptEvent is
 * back to -1. spawned finds a spawned unit by unitId and returns null when none matches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Event scripts: script.txt's event runs every command; the reader's own rules are checked on
 * single commands.
 */
public class ScriptTest extends GameTest {
    private static CombatUnit spawned(int id) {
        for (int i = 0; i < GameWorld.spawnedUnits.size(); i++) {
            CombatUnit u = (CombatUnit) GameWorld.spawnedUnits.elementAt(i);
            if (u.unitId == id) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void triggerPlaysAScriptOfEveryCommandToItsEnd() {
        load("/script.txt");
        Player player = GameWorld.player;
        CombatUnit actor = unit(1);
        // Walking right for 6 frames reaches the trigger, which sets scriptEvent to 0.
        hold(Canvas.RIGHT);
        run(6);
        release();
        assertEquals(0, GameWorld.scriptEvent);
        int f = 0;
        int bars = 0;
        // Until the text appears, for at most 200 frames, the largest timerValue seen is kept so
        // it can be checked as positive.
        while (!GameWorld.textActive && f++ < 200) {
            run(1);
            bars = Math.max(bars, GameWorld.timerValue);
        }
        assertTrue(bars > 0);
        // By then the script has clipped the view to 288 by 240, turned controls off and frozen
        // the player. It has also stopped the timer, locked the camera at 0,0, stopped the player
        // following and set hudMode 1.
        assertTrue(GameWorld.clipEnabled);
        assertEquals(288, GameWorld.clipRight);
        assertEquals(240, GameWorld.clipBottom);
        assertFalse(GameWorld.controlsEnabled);
        assertTrue(player.isFrozen);
        assertFalse(GameWorld.timerActive);
        assertEquals(0, GameWorld.cameraX);
        assertEquals(0, GameWorld.cameraY);
        assertTrue(GameWorld.cameraLocked);
        assertFalse(player.followTarget);
        assertEquals(1, MathUtil.hudMode);
        run(5);
        assertTrue(GameWorld.textActive);
        // keyPressed goes through the canvas as a real key would and clears textActive at once,
        // before any frame runs.
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        assertFalse(GameWorld.textActive);
        run(1);
        // One frame later the actor is at (192,120), and the player is in action 1 under script
        // control with inputMode 0.
        assertEquals(192, actor.pixelX);
        assertEquals(120, actor.pixelY);
        assertEquals(1, player.currentAction);
        assertTrue(player.scriptControlled);
        assertEquals(0, MathUtil.inputMode);
        f = 0;
        // Frames run until the player's column, pixelX / 24, is 7. One more frame leaves the
        // player in action 0 in row 5.
        while (player.pixelX / 24 != 7 && f++ < 100) {
            run(1);
        }
        run(1);
        assertEquals(0, player.currentAction);
        assertEquals(5, player.pixelY / 24);
        f = 0;
        String overlay = "";
        // Until the script ends, each overlay position unlike the last recorded one is appended;
        // frames with a negative overlayX add nothing.
        while (GameWorld.scriptEvent >= 0 && f++ < 300) {
            run(1);
            if (GameWorld.overlayX >= 0 && !overlay.endsWith(" " + GameWorld.overlayX + "," + GameWorld.overlayY)) {
                overlay += " " + GameWorld.overlayX + "," + GameWorld.overlayY;
            }
        }
        assertEquals(-1, GameWorld.scriptEvent);
        assertEquals(3, actor.direction);
        assertTrue(actor.active);
        // targetX/targetY hold pixel values shifted left 8 bits. Unit 150 aims at 144,96, unit 151
        // at the view's width and y 40, and unit 152, of type 14, at viewX.
        assertEquals(144 << 8, spawned(150).targetX);
        assertEquals(96 << 8, spawned(150).targetY);
        assertTrue(spawned(150).active);
        assertEquals(MathUtil.viewWidth << 8, spawned(151).targetX);
        assertEquals(40 << 8, spawned(151).targetY);
        assertEquals(MathUtil.viewX << 8, spawned(152).targetX);
        assertEquals(14, spawned(152).unitType);
        // The overlay path must begin 85,108 then 82,106 and end at 17,22.
        assertTrue(overlay, overlay.startsWith(" 85,108 82,106 "));
        assertTrue(overlay, overlay.endsWith(" 17,22"));
        assertEquals(-1, GameWorld.overlayX);
        // At the end of the script the player is no longer frozen or script-controlled. Controls
        // are back on, clipping is off, hudMode is 24, inputMode 1 and timerValue 0.
        assertFalse(player.isFrozen);
        assertFalse(player.scriptControlled);
        assertTrue(GameWorld.controlsEnabled);
        assertFalse(GameWorld.clipEnabled);
        assertEquals(24, MathUtil.hudMode);
        assertEquals(1, MathUtil.inputMode);
        assertEquals(0, GameWorld.timerValue);
    }

    @Test
    public void shippedTriggerPlaysItsCutsceneAndHandsControlBack() {
        load("/level.txt");
        Player player = GameWorld.player;
        // The shipped level's trigger is unit 4. The player starts 30 above it and walks down.
        put(player, unit(4).pixelX, unit(4).pixelY - 30);
        hold(Canvas.DOWN);
        run(12);
        assertEquals(0, GameWorld.scriptEvent);
        int f = 0;
        while (!GameWorld.textActive && f++ < 200) {
            run(1);
        }
        assertFalse(GameWorld.controlsEnabled);
        int x = player.pixelX;
        int y = player.pixelY;
        // During ten frames with the text showing, the player does not move, since controls are
        // off.
        run(10);
        assertEquals(x, player.pixelX);
        assertEquals(y, player.pixelY);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        run(2);
        assertEquals(-1, GameWorld.scriptEvent);
        // After the text is dismissed, the script ends within two frames, having spawned id 150
        // first and handed back control with the player in action 1.
        assertEquals(150, ((CombatUnit) GameWorld.spawnedUnits.elementAt(0)).unitId);
        assertTrue(GameWorld.controlsEnabled);
        assertEquals(1, player.currentAction);
    }

    @Test
    public void movingOverlayKeepsItsGoalAndPositiveSpeedsAndBrokenCommandsChangeNothing() {
        load("/script.txt");
        // Command 26's first two arguments are percentages of the view, here 50% of its width and
        // 20% of its height. Its negative speeds -3 and -2 are stored as 3 and 2.
        ScriptCommandReader move = new ScriptCommandReader(new byte[]{26, 0, 50, 20, -3, -2}, 0, 0);
        assertEquals(0, move.finished);
        assertEquals(50 * MathUtil.viewWidth / 100, move.params[0]);
        assertEquals(20 * MathUtil.viewHeight / 100, move.params[1]);
        assertEquals(3, move.params[2]);
        assertEquals(2, move.params[3]);
        int direction = unit(1).direction;
        // Truncated commands and an empty array still construct with finished 0, and leave unit
        // 1's direction and action 0 as they were.
        byte[][] broken = {{6, 0}, {7, 0, 9}, {13, 0}, {}};
        for (int i = 0; i < broken.length; i++) {
            ScriptCommandReader r = new ScriptCommandReader(broken[i], 0, 0);
            assertEquals(0, r.finished);
        }
        assertEquals(direction, unit(1).direction);
        assertEquals(0, unit(1).currentAction);
    }

    @Test
    public void touchedInteractableUnitIsSelectedAndSpawnsThenGiveNoRewardAndWorkAtTheMapEdge() {
        load("/script.txt");
        CombatUnit box = unit(2);
        // Command 14 on unit 2, with the player standing on it for one frame, sets selectedUnit. A
        // unit then spawned by command 5 gets effectA 0. Once command 15 clears the selection, the
        // next spawn gets 20.
        new ScriptCommandReader(new byte[]{14, 0, 2}, 0, 0);
        put(GameWorld.player, box.pixelX, box.pixelY + 4);
        run(1);
        assertEquals(box, GameWorld.selectedUnit);
        new ScriptCommandReader(new byte[]{5, 1, 0, (byte) 150, 0}, 0, 0);
        assertEquals(0, spawned(150).effectA);
        new ScriptCommandReader(new byte[]{15, 0, 2}, 0, 0);
        run(1);
        assertEquals(null, GameWorld.selectedUnit);
        new ScriptCommandReader(new byte[]{5, 1, 0, (byte) 151, 0}, 0, 0);
        assertEquals(20, spawned(151).effectA);
        // With the camera scrolled to the bottom-right corner, edge spawns with arguments 1 and 2
        // land on the map's right edge and bottom edge, mapWidth and mapHeight times 24 pixels.
        GameWorld.cameraX = GameWorld.mapWidth * 24 - MathUtil.viewWidth;
        GameWorld.cameraY = GameWorld.mapHeight * 24 - MathUtil.viewHeight;
        new ScriptCommandReader(new byte[]{5, 14, 0, (byte) 206, 2, 0, 1, 0, 10}, 0, 0);
        new ScriptCommandReader(new byte[]{5, 14, 0, (byte) 207, 2, 0, 2, 0, 10}, 0, 0);
        assertEquals(GameWorld.mapWidth * 24, spawned(206).pixelX);
        assertEquals(GameWorld.mapHeight * 24, spawned(207).pixelY);
    }
}
