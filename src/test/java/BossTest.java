/*
 * Runs two boss levels frame by frame and checks the boss's behaviour from outside. Each loop
 * calls run(1), then appends the boss's currentAction to a string whenever it changes. The tests
 * then match that sequence against an expected prefix or suffix, alongside counts of shots,
 * knock-downs, health and drawn pixels. The last variable starts at -99, so the first action is
 * always recorded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The two bosses through their cycles: type 10 on boss10.txt, type 25 on boss25.txt.
 */
public class BossTest extends GameTest {
    @Test
    public void patrollingBossFiresSweptVolleysThenWindsUpSlamsAndRecovers() {
        load("/boss10.txt");
        CombatUnit boss = unit(1);
        Player player = GameWorld.player;
        player.isFrozen = true;
        assertEquals(boss, GameWorld.boss);
        StringBuffer seen = new StringBuffer();
        Vector shots = new Vector();
        int last = -99;
        boolean knockedBySlam = false;
        for (int f = 0; f < 390; f++) {
            // Refilling health every frame keeps Player.tick from switching the player to action
            // 13, where it would stop reading input.
            player.health = 1000;
            run(1);
            for (int i = 0; i < GameWorld.spawnedUnits.size(); i++) {
                CombatUnit shot = (CombatUnit) GameWorld.spawnedUnits.elementAt(i);
                if (!shots.contains(shot)) {
                    shots.addElement(shot);
                    // Each shot is checked once, on the first frame it appears in spawnedUnits, so
                    // abilityState[0] must be 0 when it spawns.
                    assertEquals(0, shot.abilityState[0]);
                }
            }
            if (boss.currentAction != last) {
                last = boss.currentAction;
                seen.append(' ').append(last);
                if (last == 7) {
                    // The knock-down is sampled on the frame the boss enters action 7; action 19
                    // is the player's knocked-down state.
                    knockedBySlam = player.currentAction == 19;
                }
            }
        }
        assertTrue(seen.toString(), seen.toString().startsWith(" 0 1 3 1 0 1 3 1 10 1 5 17 7 1 0"));
        assertEquals(8, shots.size());
        CombatUnit first = (CombatUnit) shots.elementAt(0);
        CombatUnit second = (CombatUnit) shots.elementAt(1);
        // The cross product of the first two shots' velocities is non-zero only if they fly in
        // different directions, which is what makes the volley swept.
        assertFalse(first.velX * second.velY == first.velY * second.velX);
        assertTrue(knockedBySlam);
    }

    @Test
    public void windUpTakesTheSpawnedUnitsSafeCellsDodgeTheSlamAndDeathFreezesThePlayer() {
        load("/boss10.txt");
        CombatUnit boss = unit(1);
        Player player = GameWorld.player;
        put(player, unit(2).pixelX, unit(2).pixelY);
        run(2);
        assertEquals(2, GameWorld.spawnedUnits.size());
        CombatUnit taken = (CombatUnit) GameWorld.spawnedUnits.elementAt(0);
        assertEquals(150, taken.unitId);
        boss.health = 5000;
        boss.setAction(5);
        put(player, 40, 190);
        player.isFrozen = true;
        for (int f = 0; f < 200 && boss.currentAction != 7; f++) {
            run(1);
        }
        assertEquals(13, taken.currentAction);
        // With health set to 5000 before the wind-up, the boss is expected to end it 40 higher, at
        // 5040.
        assertEquals(5040, boss.health);
        // Action 0 shows the player at (40, 190) was not knocked down by the slam.
        assertEquals(0, player.currentAction);
        player.isFrozen = false;
        boss.health = 1;
        // From 30 pixels below, facing up, a single blow must bring the boss from 1 health to
        // action 13 within four frames.
        put(player, boss.pixelX, boss.pixelY + 30);
        player.direction = 0;
        attack();
        run(4);
        assertEquals(13, boss.currentAction);
        assertTrue(player.isFrozen);
        run(45);
        assertEquals(14, boss.currentAction);
    }

    @Test
    public void summoningBossTakesOneStrikePerBlowAndDiesOnTheFifth() {
        load("/boss25.txt");
        CombatUnit boss = unit(1);
        Player player = GameWorld.player;
        assertEquals(boss, GameWorld.boss);
        put(player, boss.pixelX, boss.pixelY + 26);
        player.direction = 0;
        StringBuffer seen = new StringBuffer();
        String strikes = "";
        int last = -99;
        boolean summonedBeside = false;
        boolean flashed = false;
        boolean swung = false;
        Image frame = Image.createImage(MathUtil.viewWidth, MathUtil.viewHeight);
        for (int f = 0; f < 2000 && boss.currentAction != 14; f++) {
            player.health = 1000;
            if (boss.currentAction == 5 && !swung) {
                attack();
            }
            // Because swung holds whether the previous frame was in action 5, attack() fires only
            // on the first frame of each action 5. That gives one blow per window, matching the
            // one strike Player.tick registers.
            swung = boss.currentAction == 5;
            run(1);
            for (int i = 2; i <= 5; i++) {
                CombatUnit hazard = unit(i);
                if (hazard.currentAction == 3 && Math.abs(hazard.pixelX - player.pixelX) <= 24 && Math.abs(hazard.pixelY - player.pixelY) <= 24) {
                    summonedBeside = true;
                }
            }
            if (boss.currentAction == 17 && boss.hasActiveRect(1) && !flashed) {
                GameWorld.draw(frame.getGraphics());
                // Screen coordinates are world coordinates minus the camera offset; the frame is
                // drawn only once, at the first active strike.
                flashed = pixel(frame, boss.pixelX + boss.attackOffsetX - GameWorld.cameraX, boss.pixelY + boss.attackOffsetY - GameWorld.cameraY) == 0xffffc0;
            }
            if (boss.currentAction != last) {
                last = boss.currentAction;
                seen.append(' ').append(last);
                if (last == 17) {
                    // One animation index is appended per entry into action 17, so "4556" records
                    // four strikes.
                    strikes += boss.currentAnim;
                }
            }
        }
        assertTrue(seen.toString(), seen.toString().startsWith(" 3 12 5 17 10 3 12 5 17 10 3"));
        assertTrue(seen.toString(), seen.toString().endsWith(" 5 13 14"));
        assertEquals("4556", strikes);
        assertTrue(summonedBeside);
        assertTrue(flashed);
    }
}
