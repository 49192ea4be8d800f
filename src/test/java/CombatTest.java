/*
 * Drives combat units on combat.txt frame by frame and checks the actions, health, positions and
 * world counters they end in. Each test reloads the level, usually leaves one unit active with
 * only, places units and the player with put, then steps GameWorld.update through run and reads
 * CombatUnit, Player and GameWorld fields directly. actionsSeen turns a stretch of frames into a
 * string of action changes, so ordering can be matched with indexOf or startsWith. The world is
 * static, so every test, and every phase within one test, begins with its own load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Combat units (types 1 to 9) against the player on combat.txt: a wall with a gap in the south
 * splits the room; the player starts west of it.
 */
public class CombatTest extends GameTest {
    /**
     * Runs the frames one at a time and records currentAction only when it differs from the
     * previous frame's, so a unit idling in one action for many frames adds a single entry. Each
     * entry gets a leading space and a trailing space is added at the end, giving strings such as
     * " 2 10 0 ". Callers can then search for " 3 " without also matching 13.
     */
    private static String actionsSeen(CombatUnit u, int frames) {
        StringBuffer seen = new StringBuffer();
        // A start value the unit's action is not expected to equal, so the first frame's action is
        // recorded.
        int last = -99;
        for (int i = 0; i < frames; i++) {
            run(1);
            if (u.currentAction != last) {
                last = u.currentAction;
                seen.append(' ').append(last);
            }
        }
        return seen.append(' ').toString();
    }

    /**
     * Sets active on the given slot and clears it on every other slot from 1 up to the first null,
     * so a test sees one unit's behaviour alone. Slot 0 and any slot past the first null keep
     * their flag.
     */
    private static void only(int slot) {
        for (int i = 1; GameWorld.units[i] != null; i++) {
            GameWorld.units[i].active = i == slot;
        }
    }

    @Test
    public void enemySeesChasesAttacksAndHurtsThePlayer() {
        load("/combat.txt");
        only(4);
        String seen = actionsSeen(unit(4), 200);
        assertTrue(seen, seen.indexOf(" 2 ") >= 0 && seen.indexOf(" 3 ") >= 0);
        assertTrue(GameWorld.player.health < 1000);
    }

    @Test
    public void chaserBlockedByTheWallGoesRoundIt() {
        load("/combat.txt");
        only(1);
        CombatUnit enemy = unit(1);
        put(enemy, 200, 100);
        put(GameWorld.player, 100, 100);
        GameWorld.player.isFrozen = true;
        enemy.setAction(2);
        String seen = actionsSeen(enemy, 800);
        assertTrue(seen, seen.indexOf(" 18 ") >= 0);
        assertTrue(enemy.pixelX < 144);
    }

    /**
     * Puts the unit just right of the player, who faces it, and lands one blow.
     */
    private static void blow(CombatUnit target, int facing, int dodgeChance) {
        Player player = GameWorld.player;
        // The target is put 20 pixels to the player's right, which direction 1 faces. Callers pass
        // dodgeChance 0 or 100 so the blow's outcome doesn't vary from run to run.
        player.direction = 1;
        player.dodgeChance = dodgeChance;
        put(target, player.pixelX + 20, player.pixelY);
        target.direction = (byte) facing;
        attack();
        // Four frames give the swing time to land before the caller reads the result.
        run(4);
    }

    @Test
    public void playersBlowsStunDodgeMeetTheShieldAndKill() {
        load("/combat.txt");
        only(1);
        // Unit 1 facing 3 with no dodge chance: the blow leaves it in action 6 at 260 health or
        // less, and sets the player's hitState to 1.
        blow(unit(1), 3, 0);
        assertEquals(6, unit(1).currentAction);
        assertTrue(unit(1).health <= 260);
        assertEquals(1, GameWorld.player.hitState);
        load("/combat.txt");
        only(1);
        // The same blow with dodgeChance 100 must leave unit 1 in action 4 instead.
        blow(unit(1), 3, 100);
        assertEquals(4, unit(1).currentAction);
        load("/combat.txt");
        only(2);
        // Unit 2 facing 3 ends in action 8 with its 500 health untouched. Facing 1 in the next
        // phase, it ends in action 6 and loses health, so the target's facing decides whether the
        // blow reaches its health.
        blow(unit(2), 3, 0);
        assertEquals(8, unit(2).currentAction);
        assertEquals(500, unit(2).health);
        load("/combat.txt");
        only(2);
        blow(unit(2), 1, 0);
        assertEquals(6, unit(2).currentAction);
        assertTrue(unit(2).health < 500);
        load("/combat.txt");
        only(1);
        // At 1 health the blow is fatal: action 13, the player goes from 500 to 550 health,
        // bonusValue 10 and itemCounts[0] 1, and enemyCount then reads 4.
        unit(1).health = 1;
        GameWorld.player.health = 500;
        blow(unit(1), 3, 0);
        assertEquals(13, unit(1).currentAction);
        assertEquals(550, GameWorld.player.health);
        assertEquals(10, GameWorld.player.bonusValue);
        assertEquals(1, GameWorld.player.itemCounts[0]);
        assertEquals(4, GameWorld.enemyCount);
        // Another 85 frames carry the dying unit to isDead with active cleared.
        run(85);
        assertTrue(unit(1).isDead);
        assertFalse(unit(1).active);
    }

    @Test
    public void sightNeedsRangeAndAClearLineOfCells() {
        load("/combat.txt");
        CombatUnit enemy = unit(1);
        Player player = GameWorld.player;
        put(enemy, 190, 100);
        put(player, 120, 100);
        // checkLineOfSight returns 2 for the pair at y 100 with 70 pixels between them, and 1 for
        // the same gap at y 200. It returns 0 when the player is 150 pixels away at y 200, and
        // passing true as the second argument turns that 0 into 1.
        assertEquals(2, enemy.checkLineOfSight(player, false, false));
        put(player, 120, 200);
        put(enemy, 190, 200);
        assertEquals(1, enemy.checkLineOfSight(player, false, false));
        put(player, 40, 200);
        assertEquals(0, enemy.checkLineOfSight(player, false, false));
        assertEquals(1, enemy.checkLineOfSight(player, true, false));
    }

    @Test
    public void pathsGoRoundTheWallAndNoneLeadsIntoIt() {
        load("/combat.txt");
        // findPath takes start and goal cells and returns alternating coordinates, the first pair
        // being the start and the last the goal. Even indices hold each cell's first coordinate
        // and odd indices its second.
        int[] path = PathFinder.findPath(4, 9, 4, 3);
        assertEquals(4, path[0]);
        assertEquals(9, path[1]);
        assertEquals(4, path[path.length - 2]);
        assertEquals(3, path[path.length - 1]);
        // No cell may have second coordinate 6 together with first coordinate 6 or less, and some
        // cell must reach first coordinate 7 or more. The route therefore detours past the band
        // the loop forbids.
        int deepest = 0;
        for (int i = 0; i < path.length; i += 2) {
            assertFalse(path[i + 1] == 6 && path[i] <= 6);
            deepest = Math.max(deepest, path[i]);
        }
        assertTrue(deepest >= 7);
        // An unreachable goal yields null rather than an empty array.
        assertEquals(null, PathFinder.findPath(4, 9, 0, 0));
    }

    @Test
    public void lockedArenaKeepsUnitsOnTheirSideUntilNoEnemiesRemain() {
        load("/combat.txt");
        only(1);
        CombatUnit enemy = unit(1);
        GameWorld.arenaLocked = true;
        GameWorld.arenaLeft = 180;
        GameWorld.arenaTop = 30;
        GameWorld.arenaRight = 260;
        GameWorld.arenaBottom = 220;
        // The bounds are in pixels, and the enemy is frozen so only the pushed velocity moves it.
        // Starting inside at x 200 and pushed left, it must stay right of 180. Starting outside at
        // x 160 and pushed right, it must not pass 180.
        enemy.isFrozen = true;
        put(enemy, 200, 100);
        enemy.setVelocity(-512, 0);
        run(20);
        assertTrue(enemy.pixelX > 180);
        put(enemy, 160, 100);
        enemy.setVelocity(512, 0);
        run(20);
        assertTrue(enemy.pixelX <= 180);
        // While the lock holds, sight to the player returns 0 even with the second argument true.
        assertEquals(0, enemy.checkLineOfSight(GameWorld.player, true, false));
        // Putting every combat-type unit into action 13 and running one frame must clear
        // arenaLocked.
        for (int i = 1; unit(i) != null; i++) {
            if (CombatUnit.isCombatType(unit(i).unitType)) {
                unit(i).setAction(13);
            }
        }
        run(1);
        assertFalse(GameWorld.arenaLocked);
    }

    @Test
    public void chaseGivesUpPastTheLeashAndReturnsHome() {
        load("/combat.txt");
        only(4);
        CombatUnit enemy = unit(4);
        // leashRange is 5120, the same figure the final check allows as slack around home. The
        // frozen player stands 40 left of and 30 above the enemy.
        enemy.leashRange = 5120;
        put(GameWorld.player, enemy.pixelX - 40, enemy.pixelY - 30);
        GameWorld.player.isFrozen = true;
        enemy.setAction(2);
        String seen = actionsSeen(enemy, 100);
        // The recorded actions must begin 2, then 10, then 0.
        assertTrue(seen, seen.startsWith(" 2 10 0 "));
        // put set targetX/targetY to the start position, so the enemy must end within stopDistance
        // plus 5120 of it, measured as the sum of the x and y gaps in posX/posY units.
        assertTrue(Math.abs(enemy.posX - enemy.targetX) + Math.abs(enemy.posY - enemy.targetY) <= enemy.stopDistance + 5120);
    }

    @Test
    public void badlyHurtUnitBecomesExhaustedAndStopsPausing() {
        load("/combat.txt");
        only(1);
        CombatUnit enemy = unit(1);
        // At 30 health, entering action 6 then action 1 sets morale to 20 and actionTimer to 0.
        // After a reload at loaded health, the same two calls give morale 140 and a positive
        // actionTimer.
        enemy.health = 30;
        enemy.setAction(6);
        enemy.setAction(1);
        assertEquals(20, enemy.morale);
        assertEquals(0, enemy.actionTimer);
        load("/combat.txt");
        enemy = unit(1);
        enemy.setAction(6);
        enemy.setAction(1);
        assertEquals(140, enemy.morale);
        assertTrue(enemy.actionTimer > 0);
    }

    @Test
    public void archerAimsBySectorAndFiresAHomingShot() {
        load("/combat.txt");
        only(3);
        CombatUnit archer = unit(3);
        run(1);
        // The archer is 80 pixels right of the player at the same height. Action 15 must set
        // animation 12 + 6 - 6 = 12 and direction 3.
        put(archer, 250, 60);
        put(GameWorld.player, 170, 60);
        archer.setAction(15);
        assertEquals(12 + (12 >> 1) - 6, archer.currentAnim);
        assertEquals(3, archer.direction);
        run(6);
        // Six frames later the first spawned unit must be a type 12 shot with abilityState[0] set
        // to 1, moving toward negative x, the player's side.
        CombatUnit shot = (CombatUnit) GameWorld.spawnedUnits.elementAt(0);
        assertEquals(12, shot.unitType);
        assertEquals(1, shot.abilityState[0]);
        assertTrue(shot.velX < 0);
    }

    @Test
    public void evaderBacksAwayFromAnAttackingPlayer() {
        load("/combat.txt");
        only(4);
        CombatUnit evader = unit(4);
        Player player = GameWorld.player;
        // The evader is put 40 right of and 30 below the player, and the player swings facing
        // direction 3. One frame later the evader is in action 12 with both velocities positive,
        // moving further right and down.
        put(evader, player.pixelX + 40, player.pixelY + 30);
        evader.setAction(0);
        player.direction = 3;
        attack();
        run(1);
        assertEquals(12, evader.currentAction);
        assertTrue(evader.velX > 0 && evader.velY > 0);
    }

    @Test
    public void evaderOnThePlayersPixelStandsStill() {
        load("/combat.txt");
        only(4);
        CombatUnit evader = unit(4);
        Player player = GameWorld.player;
        // On the player's exact pixel the attack still starts action 12, but both velocities stay
        // 0, since the offset gives no direction.
        put(evader, player.pixelX, player.pixelY);
        evader.setAction(0);
        player.direction = 3;
        attack();
        run(1);
        assertEquals(12, evader.currentAction);
        assertEquals(0, evader.velX);
        assertEquals(0, evader.velY);
    }

    @Test
    public void knockDownPlaysItsFollowUpAndEndsInChaseOrDeath() {
        load("/combat.txt");
        only(1);
        CombatUnit enemy = unit(1);
        // Damage 50 with kind 4 puts unit 1 in action 19 on animation 40. After 15 frames it shows
        // animation 32, and 7 frames later it is back in action 2.
        enemy.applyDamage(50, 4);
        assertEquals(19, enemy.currentAction);
        assertEquals(40, enemy.currentAnim);
        run(15);
        assertEquals(32, enemy.currentAnim);
        run(7);
        assertEquals(2, enemy.currentAction);
        GameWorld.player.health = 500;
        int enemies = GameWorld.enemyCount;
        // A 500-point blow of the same kind plays animation 36 instead. After 10 more frames it is
        // in action 13, with enemyCount down by one and the player raised from 500 to 550. After
        // another 85 frames it is in action 14.
        enemy.applyDamage(500, 4);
        run(15);
        assertEquals(36, enemy.currentAnim);
        run(10);
        assertEquals(13, enemy.currentAction);
        assertEquals(enemies - 1, GameWorld.enemyCount);
        assertEquals(550, GameWorld.player.health);
        run(85);
        assertEquals(14, enemy.currentAction);
        enemy = unit(2);
        // With kind 5, unit 2 goes straight to action 13 on 600 damage, skipping action 19.
        enemy.applyDamage(600, 5);
        assertEquals(13, enemy.currentAction);
    }

    @Test
    public void healthBarsFollowTheBarMode() {
        load("/combat.txt");
        CombatUnit enemy = unit(4);
        put(enemy, 60, 150);
        enemy.health = 150;
        javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(MathUtil.viewWidth, MathUtil.viewHeight);
        // Screen row of the bar: unit y minus 6, minus heightOffset, plus 2, minus cameraY. The
        // sampled column is the unit's x minus 16 plus 5, minus cameraX.
        int barY = 150 - 6 - enemy.heightOffset + 2 - GameWorld.cameraY;
        // Each case pairs hpBarMode with isAware and the colour expected at that pixel. Mode 2,
        // and mode 1 with the unit aware, give 0xff0000; mode 0 gives 0x304828.
        int[] modes = {2, 0, 1};
        boolean[] aware = {false, false, true};
        int[] expected = {0xff0000, 0x304828, 0xff0000};
        for (int i = 0; i < modes.length; i++) {
            MathUtil.hpBarMode = modes[i];
            enemy.isAware = aware[i];
            GameWorld.draw(frame.getGraphics());
            assertEquals(expected[i], pixel(frame, 60 - 16 + 5 - GameWorld.cameraX, barY));
        }
        // hpBarMode is static and shared with later tests, so it is put back to 2.
        MathUtil.hpBarMode = 2;
    }

    @Test
    public void difficultyScalesCombatUnitsAtSpawnOnly() {
        load("/script.txt");
        // On script.txt, unit 1 loads with 375 health and max health and damage from 25 to 37, and
        // unit 2 loads with 60 health.
        assertEquals(375, unit(1).health);
        assertEquals(375, unit(1).maxHealth);
        assertEquals(25, unit(1).minDamage);
        assertEquals(37, unit(1).maxDamage);
        assertEquals(60, unit(2).health);
        // A unit spawned after loading also has 375 health, and enemyCount then reads 2.
        CombatUnit spawned = GameWorld.spawnUnit(1, 100, 100, 150);
        assertEquals(375, spawned.health);
        assertEquals(2, GameWorld.enemyCount);
    }

    @Test
    public void grabModeHoldsTheStruckUnitForTheStunTime() {
        load("/combat.txt");
        only(1);
        Player player = GameWorld.player;
        // Pressing and releasing GAME_A and running a frame turns grab mode on. The same press at
        // the end turns it off again.
        hold(Canvas.GAME_A);
        release();
        run(1);
        assertTrue(Player.isGrabMode());
        // In grab mode the blow leaves unit 1 in action 6 and the player in action 23 with one
        // grab request. Ten frames later the player is back in action 0 with one grab handled
        // while the unit stays in 6. After 20 more frames the unit is in action 1.
        blow(unit(1), 3, 0);
        assertEquals(6, unit(1).currentAction);
        assertEquals(23, player.currentAction);
        assertEquals(1, player.grabRequests);
        run(10);
        assertEquals(0, player.currentAction);
        assertEquals(1, player.grabsHandled);
        assertEquals(6, unit(1).currentAction);
        run(20);
        assertEquals(1, unit(1).currentAction);
        hold(Canvas.GAME_A);
        release();
        run(1);
        assertFalse(Player.isGrabMode());
    }
}
