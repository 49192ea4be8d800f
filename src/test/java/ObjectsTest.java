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
        run(8);
    }

    @Test
    public void breakableObjectBreaksUnderBlowsAndCreditsItsRewards() {
        load("/objects.txt");
        CombatUnit box = unit(1);
        player().health = 500;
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
        put(player(), 156, 100);
        player().health = 500;
        hold(Canvas.UP);
        run(12);
        release();
        run(2);
        assertTrue(GameWorld.trapTriggered);
        assertEquals(14, unit(2).currentAction);
        assertEquals(550, player().health);
        assertTrue(unit(16).active);
        assertEquals(5, unit(11).currentAction);
        assertTrue(unit(13).active);
        run(10);
        assertEquals(550, player().health);
    }

    @Test
    public void rollingTrapLaunchesHitsAndLeavesAUnitBehind() {
        load("/objects.txt");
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
        for (int f = 0; f < 200; f++) {
            run(1);
            if (seen.length() == 0 || seen.charAt(seen.length() - 1) != (char) ('0' + leader.currentAction)) {
                seen += leader.currentAction;
            }
            assertFalse(leader.currentAction == 3 && alternate.currentAction == 3);
            if (leader.currentAction == 5 && f > 0) {
                assertEquals(5, copy.currentAction == 3 ? 5 : copy.currentAction);
            }
        }
        assertTrue(seen, seen.startsWith("15371537"));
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
}
