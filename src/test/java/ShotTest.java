/*
 * Fires type 12 shots on objects.txt and follows them frame by frame. The dart in slot 16 starts
 * when its active flag is set; other shots come from spawnProjectile with the frozen slot 17 unit
 * as shooter, after fire sets its facingAngle. runUntilGone steps until the shot leaves
 * spawnedUnits or a frame cap is reached. Results are read from the shot's action, velocity and
 * fields, and from the player's health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Type 12 shots on objects.txt: the placed dart (slot 16) and shots fired from the type 1 unit
 * (slot 17) through GameWorld.spawnProjectile, as ranged attacks fire them.
 */
public class ShotTest extends GameTest {
    private static CombatUnit fire(int angle) {
        CombatUnit shooter = unit(17);
        shooter.isFrozen = true;
        // facingAngle is set before spawning so the shot starts along it; with angle 0 it starts
        // with positive velX.
        shooter.facingAngle = angle;
        return GameWorld.spawnProjectile(shooter, GameWorld.player);
    }

    private static void runUntilGone(CombatUnit shot, int frames) {
        for (int i = 0; i < frames && GameWorld.spawnedUnits.contains(shot); i++) {
            run(1);
        }
    }

    @Test
    public void wokenDartStrikesAtOnceInRangeAndFliesAtThePlayerOtherwise() {
        load("/objects.txt");
        CombatUnit dart = unit(16);
        Player player = GameWorld.player;
        // Within 8 pixels of the woken dart the player loses 10 at once and the dart goes
        // inactive. From 60 pixels away the dart enters action 2 moving left, and within 20 frames
        // it reaches 13, having cost at least 40.
        put(player, dart.pixelX + 8, dart.pixelY);
        player.isFrozen = true;
        dart.active = true;
        run(1);
        assertEquals(990, player.health);
        assertFalse(dart.active);
        load("/objects.txt");
        dart = unit(16);
        put(GameWorld.player, dart.pixelX - 60, dart.pixelY);
        dart.active = true;
        run(1);
        assertEquals(2, dart.currentAction);
        assertTrue(dart.velX < 0);
        run(20);
        assertEquals(13, dart.currentAction);
        assertTrue(GameWorld.player.health <= 960);
    }

    @Test
    public void homingShotTurnsOntoThePlayerHitsAndIsDropped() {
        load("/objects.txt");
        put(GameWorld.player, unit(17).pixelX - 70, unit(17).pixelY - 30);
        run(1);
        // Fired at angle 0 the shot starts moving right, away from the player on the left. It must
        // still hit for 40 or more and be dropped within 60 frames.
        CombatUnit shot = fire(0);
        assertTrue(shot.velX > 0);
        runUntilGone(shot, 60);
        assertFalse(GameWorld.spawnedUnits.contains(shot));
        assertTrue(GameWorld.player.health <= 960);
    }

    @Test
    public void piercingShotHitsUntilItsStepIsSpent() {
        load("/objects.txt");
        put(GameWorld.player, unit(17).pixelX - 40, unit(17).pixelY);
        GameWorld.player.isFrozen = true;
        run(1);
        CombatUnit shot = fire(180);
        // With behaviorFlags 1 the shot keeps hitting until it is dropped, ending with stepSize 0
        // and having cost at least four hits of 40.
        shot.behaviorFlags = 1;
        runUntilGone(shot, 60);
        assertEquals(0, shot.stepSize);
        assertTrue(GameWorld.player.health <= 1000 - 4 * 40);
    }

    @Test
    public void straightShotStopsAtAWallAnyShotAtTheEndOfItsLifetimeAndOneOutOfViewIsDropped() {
        load("/objects.txt");
        put(unit(17), 40, 200);
        put(GameWorld.player, 100, 200);
        run(1);
        CombatUnit shot = fire(180);
        // Clearing abilityState[0] gives a straight shot: fired at 180 from x 40 it flies in
        // action 2, then stops in 13 at x 24 or more without touching the player.
        shot.abilityState[0] = 0;
        run(3);
        assertEquals(2, shot.currentAction);
        runUntilGone(shot, 10);
        assertEquals(13, shot.currentAction);
        assertTrue(shot.pixelX >= 24);
        assertEquals(1000, GameWorld.player.health);
        shot = fire(270);
        // With actionTimer set to 120, the new shot is in action 2 after two frames and in 13
        // after a third.
        shot.actionTimer = 120;
        run(2);
        assertEquals(2, shot.currentAction);
        run(1);
        assertEquals(13, shot.currentAction);
        // A shot fired from x 400 is inactive and dropped after one frame.
        put(unit(17), 400, 200);
        shot = fire(0);
        run(1);
        assertFalse(shot.active);
        assertFalse(GameWorld.spawnedUnits.contains(shot));
    }
}
