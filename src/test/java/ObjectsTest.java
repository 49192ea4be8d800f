/*
 * Loads objects.txt and checks how trap and object units react to the player, to other units and
 * to time. Tests move the player with held keys or put, swing with strike, and then read unit
 * actions, health, positions and GameWorld fields. Several tests freeze the player or another unit
 * so that only the object under test moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Traps and objects (types 14 to 24 and 26) on objects.txt, with the player walking into them.
 */
public class ObjectsTest extends GameTest {
    private static Player player() {
        return GameWorld.player;
    }

    private static void strike() {
        attack();
        // Eight frames let the blow land before callers check results.
        run(8);
    }

    @Test
    public void breakableObjectBreaksUnderBlowsAndCreditsItsRewards() {
        load("/objects.txt");
        CombatUnit box = unit(1);
        player().health = 500;
        // Holding right for 10 frames walks the player up to the box in slot 1. Two blows then
        // finish it in action 13, raising health from 500 to 600, bonusValue to 5 and
        // itemCounts[0] to 2.
        hold(Canvas.RIGHT);
        run(10);
        release();
        strike();
        strike();
        assertEquals(13, box.currentAction);
        assertEquals(600, player().health);
        assertEquals(5, player().bonusValue);
        assertEquals(2, player().itemCounts[0]);
    }

    @Test
    public void triggerStartsTheEventAndDropsRewardsOnce() {
        load("/objects.txt");
        // The player is put at (156,100) and walks up for 12 frames onto the trigger, and two more
        // frames let the event run.
        put(player(), 156, 100);
        player().health = 500;
        hold(Canvas.UP);
        run(12);
        release();
        run(2);
        // Firing sets trapTriggered, moves unit 2 to action 14, heals the player from 500 to 550,
        // activates units 16 and 13, and puts unit 11 in action 5.
        assertTrue(GameWorld.trapTriggered);
        assertEquals(14, unit(2).currentAction);
        assertEquals(550, player().health);
        assertTrue(unit(16).active);
        assertEquals(5, unit(11).currentAction);
        assertTrue(unit(13).active);
        // Ten further frames leave health at 550, so the reward is paid only once.
        run(10);
        assertEquals(550, player().health);
    }

    @Test
    public void rollingTrapLaunchesHitsAndLeavesAUnitBehind() {
        load("/objects.txt");
        // At (204,140) the player is in the rolling trap's way. Within 30 frames health is 920 or
        // less, unit 3 is in action 14, and the first spawned unit is an active type 1 with id
        // 10000.
        put(player(), 204, 140);
        run(30);
        assertTrue(player().health <= 920);
        assertEquals(14, unit(3).currentAction);
        CombatUnit left = (CombatUnit) GameWorld.spawnedUnits.elementAt(0);
        assertEquals(10000, left.unitId);
        assertEquals(1, left.unitType);
        assertTrue(left.active);
    }

    @Test
    public void linkedHazardsCycleAlternateAndCopyTheirLeader() {
        load("/objects.txt");
        CombatUnit leader = unit(4);
        CombatUnit alternate = unit(5);
        CombatUnit copy = unit(6);
        String seen = "";
        // The leader's action is appended as a digit whenever it differs from the last digit. This
        // relies on each action being a single digit, as the expected 1, 5, 3 and 7 are.
        for (int f = 0; f < 200; f++) {
            run(1);
            if (seen.length() == 0 || seen.charAt(seen.length() - 1) != (char) ('0' + leader.currentAction)) {
                seen += leader.currentAction;
            }
            // In every frame the leader and the alternate are never both in action 3. Whenever the
            // leader is in 5, the copy is in 5 or 3.
            assertFalse(leader.currentAction == 3 && alternate.currentAction == 3);
            if (leader.currentAction == 5 && f > 0) {
                assertTrue(copy.currentAction == 5 || copy.currentAction == 3);
            }
        }
        assertTrue(seen, seen.startsWith("15371537"));
        // The frozen player stands 12 left of and 8 below the leader. Two frames after the leader
        // enters 3, exactly 50 health is lost, and ten more frames cost nothing further.
        put(player(), leader.pixelX - 12, leader.pixelY + 8);
        player().isFrozen = true;
        while (leader.currentAction != 3) {
            run(1);
        }
        run(2);
        assertEquals(950, player().health);
        run(10);
        assertEquals(950, player().health);
    }

    @Test
    public void capturePointRecordsItsIdWhileHeld() {
        load("/objects.txt");
        CombatUnit point = unit(7);
        // Struck from 24 pixels left while facing direction 1, the point enters action 6, stores 7
        // in capturedIds[0] and sets altIdleAnimation. Sixty frames later it is back in action 1,
        // the entry is -1 and the flag is clear.
        put(player(), point.pixelX - 24, point.pixelY);
        player().direction = 1;
        strike();
        assertEquals(6, point.currentAction);
        assertEquals(7, GameWorld.capturedIds[0]);
        assertTrue(GameWorld.altIdleAnimation);
        run(60);
        assertEquals(1, point.currentAction);
        assertEquals(-1, GameWorld.capturedIds[0]);
        assertFalse(GameWorld.altIdleAnimation);
    }

    @Test
    public void regeneratingUnitFeedsItsBlockerWhoseFramePicksTheHealthQuarter() {
        load("/objects.txt");
        CombatUnit blocker = unit(8);
        CombatUnit regen = unit(9);
        put(player(), regen.pixelX - 24, regen.pixelY);
        player().direction = 1;
        // One blow leaves the regenerating unit at 190. Its health is then set to 120, and after
        // 30 frames the blocker in slot 8 has max health 200, the same health as the regenerating
        // unit, and animation 1.
        strike();
        assertEquals(190, regen.health);
        regen.health = 120;
        run(30);
        assertEquals(200, blocker.maxHealth);
        assertEquals(regen.health, blocker.health);
        assertEquals(1, blocker.currentAnim);
    }

    @Test
    public void deployedBlockersStopUnitsUntilStruck() {
        load("/objects.txt");
        CombatUnit walker = unit(17);
        walker.isFrozen = true;
        CombatUnit[] blockers = {unit(8), unit(11)};
        // For each blocker, the frozen walker starts 30 left of it and is pushed right at 512
        // while the player stands clear. After 20 frames the walker must be at least 10 pixels
        // short of the blocker, with blockedX 1.
        for (int i = 0; i < blockers.length; i++) {
            put(player(), blockers[i].pixelX - 60, blockers[i].pixelY - 40);
            put(walker, blockers[i].pixelX - 30, blockers[i].pixelY);
            walker.setVelocity(512, 0);
            run(20);
            assertTrue(walker.pixelX <= blockers[i].pixelX - 10);
            assertEquals(1, walker.blockedX);
        }
        put(player(), unit(8).pixelX - 24, unit(8).pixelY);
        player().direction = 1;
        strike();
        // One blow clears isDeployed on unit 8, after which the same push carries the walker past
        // it.
        assertFalse(unit(8).isDeployed);
        put(walker, unit(8).pixelX - 30, unit(8).pixelY);
        walker.setVelocity(512, 0);
        run(20);
        assertTrue(walker.pixelX > unit(8).pixelX);
    }

    @Test
    public void repeatingTrapRunsHitsAndReturnsHomeWhole() {
        load("/objects.txt");
        CombatUnit trap = unit(10);
        put(player(), trap.pixelX, trap.pixelY + 60);
        player().isFrozen = true;
        // The frozen player is 60 below the trap. Frames run until the trap reaches action 13, at
        // most 60 of them, and the player must have lost health by then.
        for (int i = 0; i < 60 && trap.currentAction != 13; i++) {
            run(1);
        }
        assertTrue(player().health < 1000);
        // Ten frames later the trap is in action 5, back at its home position with full health.
        run(10);
        assertEquals(5, trap.currentAction);
        assertEquals(trap.targetX, trap.posX);
        assertEquals(trap.targetY, trap.posY);
        assertEquals(trap.maxHealth, trap.health);
    }

    @Test
    public void countdownBlastWakesItsLinkAndZeroesWhatItReaches() {
        load("/objects.txt");
        CombatUnit bomb = unit(11);
        CombatUnit enemy = unit(17);
        put(enemy, bomb.pixelX - 16, bomb.pixelY);
        enemy.isFrozen = true;
        put(player(), bomb.pixelX - 80, bomb.pixelY);
        // Action 5 starts the countdown: after 39 frames the bomb is still in 5. Two frames more
        // put unit 12 in action 5 and bring the enemy 16 pixels away to 0 health, while the player
        // 80 away keeps 1000.
        bomb.setAction(5);
        run(39);
        assertEquals(5, bomb.currentAction);
        run(2);
        assertEquals(5, unit(12).currentAction);
        assertEquals(0, enemy.health);
        assertEquals(1000, player().health);
        // Twenty frames on, the bomb is inactive. The player, moved 16 right of unit 12, then
        // reaches 0 health and action 13 within 40 frames.
        run(20);
        assertFalse(bomb.active);
        put(player(), unit(12).pixelX + 16, unit(12).pixelY);
        run(40);
        assertEquals(0, player().health);
        assertEquals(13, player().currentAction);
    }

    @Test
    public void oneShotHazardHurtsOnceThroughAndSwitchesOff() {
        load("/objects.txt");
        CombatUnit hazard = unit(13);
        put(player(), hazard.pixelX, hazard.pixelY + 8);
        // Forced into action 3 with the player 8 pixels below, the hazard hurts the player. Within
        // 30 frames it ends in action -1 and inactive.
        hazard.setAction(3);
        run(30);
        assertTrue(player().health < 1000);
        assertEquals(-1, hazard.currentAction);
        assertFalse(hazard.active);
    }

    @Test
    public void fallingHazardHitsEachTargetOncePerGroup() {
        load("/objects.txt");
        CombatUnit rock = unit(14);
        CombatUnit enemy = unit(17);
        put(enemy, rock.pixelX, 100);
        enemy.isFrozen = true;
        put(player(), rock.pixelX, 140);
        player().isFrozen = true;
        // The enemy at y 100 and the player at y 140 are frozen under the rock. After 40 frames
        // the player has 940 and the enemy 290, and both have lastTargetGroup 3.
        run(40);
        assertEquals(940, player().health);
        assertEquals(3, player().lastTargetGroup);
        assertEquals(290, enemy.health);
        assertEquals(3, enemy.lastTargetGroup);
    }

    @Test
    public void pressurePlateSinksUnderThePlayerAndRises() {
        load("/objects.txt");
        CombatUnit plate = unit(15);
        put(player(), plate.pixelX, plate.pixelY - 30);
        // Walking down onto the plate for 12 frames sinks it into action 6 at (61,209). Walking up
        // for 12 frames returns it to action 1 at y 204.
        hold(Canvas.DOWN);
        run(12);
        release();
        run(1);
        assertEquals(6, plate.currentAction);
        assertEquals(61, plate.pixelX);
        assertEquals(209, plate.pixelY);
        hold(Canvas.UP);
        run(12);
        release();
        run(1);
        assertEquals(1, plate.currentAction);
        assertEquals(204, plate.pixelY);
    }
}
