/*
 * Runs every non-player unit in the world: each tick first moves it in fixed-point coordinates
 * (256 per pixel) against deployed bodies, arena borders and terrain, then runs a state machine
 * keyed by unitType and currentAction. Every change of state goes through setAction, which records
 * prevAction, applies the new state's per-type entry effects and reloads actionTimer. Hits from
 * the player are settled in checkPlayerHit, hits on others through attackReaches and rollDamage,
 * and selectAnimation maps type, action and direction to an animation index. Shared state lives in
 * GameWorld (player, units, summons, boss) and in the static activeCount, which counts units
 * currently following a path.
 */
import javax.microedition.lcdui.Graphics;

public class CombatUnit extends Monster {
    /**
     * Home position in fixed point. steerToward(this), action 10, the leash checks and the wander
     * loop all measure against it; type 21 is put back here after each run and type 10 moves along
     * X toward targetX.
     */
    int targetX;
    int targetY;
    /**
     * Fixed-point position where pixelX equals posX >> 8; setPosition and setPrecisePosition keep
     * both in step. Example: posX 2560 is pixel 10.
     */
    int posX;
    int posY;
    /**
     * Per-tick displacement in fixed point, added once per tick whatever the elapsed time is. The
     * state code sets it and the next tick's movement pass consumes it.
     */
    int velX;
    int velY;
    /**
     * Sight radius in fixed point; isWithinSight drops it to whole pixels before squaring.
     */
    int sightRange;
    /**
     * Manhattan distance from home, in fixed point, past which steerToward gives up the chase and
     * planEvade stops backing off; zero turns both checks off.
     */
    int leashRange;
    int stopDistance;
    /**
     * Distance at which steerToward counts as arrived. chooseAiMode overwrites it with meleeReach
     * or rangedReach whenever it picks an attack, so the constructor's value only holds until that
     * first pick.
     */
    int attackRange;
    int rangedReach;
    int meleeReach;
    int health;
    int maxHealth;
    int lastHealth;
    int bonusValue;
    int armorValue;
    int minDamage;
    int maxDamage;
    /**
     * Only type 2 reads it: selectAnimation moves it from 1 to 3 when dying and from 3 back to 1
     * on actions 3 and 17.
     */
    int phase;
    int idleDuration;
    int currentAction;
    int moveSpeed;
    int stepSize;
    /**
     * Multi-purpose value: the growth factor in scaleDuration for combat types, the regeneration
     * period for type 20, the hold time for type 18, the idle time for type 17 with flag 1, the
     * summon cooldown for type 25, and a countdown that type 22 consumes in action 5.
     */
    int growthRate;
    /**
     * Counted down by elapsed time in tick. setAction reloads it from its table on every
     * transition, so each state's timeout starts fresh when the state is entered.
     */
    int actionTimer;
    int dodgeChance;
    /**
     * Stun length in action 6, where 65535 means wait for the animation to end instead. It is also
     * a hit-immunity window in action 4, and for type 17 a phase length that linked followers
     * read.
     */
    int pursuitTimer;
    /**
     * Time budget for chasing past the leash in steerToward. setAction sets it to zero on every
     * transition.
     */
    int detourBudget;
    int maxStock;
    CombatUnit followTarget;
    CombatUnit moveTarget;
    /**
     * While positive, attackReaches refuses every overlap, so giving it a value after a hit limits
     * how often damage lands.
     */
    int attackCooldown;
    int unitType;
    int prevAction;
    private int[] path;
    private int pathIndex;
    /**
     * Consecutive chase ticks spent blocked; the fifth escalates to pathfinding or a sidestep.
     */
    private int retryCount;
    /**
     * Number of units in action 18. setAction raises it on entry and lowers it when leaving, and
     * chase only starts pathfinding while it is zero.
     */
    private static int activeCount;
    /**
     * Per-type slots: type 8 keeps [stuck flag, offset X, offset Y] relative to the player; type
     * 24 keeps a hit-group id in slot 0.
     */
    int[] abilityState;
    int[] hitFlags;
    int[] itemCounts;
    private boolean engaged;
    boolean isAware;
    /**
     * Reset to 0 at the start of every tick and set to 1 when this tick's move on that axis was
     * refused by a deployed body, the arena border or terrain. The state code reads the flags
     * later in the same tick.
     */
    int blockedX;
    int blockedY;
    /**
     * Tile column and row (12-pixel tiles) that avoidObstacle picks for a detour, or -1 for none.
     * While set, chase and return steering wait until the unit stands on that tile; any new block
     * clears them.
     */
    int tileLockX;
    int tileLockY;
    /**
     * Flank goal in GameWorld tile coordinates, set by chooseAiMode. Exactly one of the pair is
     * set and the other is -1, which picks the axis to move along.
     */
    private int pathTileX;
    private int pathTileY;
    /**
     * Damage multiplier in tenths: 10 leaves the rolled damage unchanged, 15 adds half.
     */
    int damageScale;
    int waitTimer;
    /**
     * Sub-mode picked by chooseAiMode: 1 flank, 2 idle, 3 evade, 4 plain chase, and 5, 6 and 7
     * lead action 5 into actions 15, 3 and 17.
     */
    private int aiMode;
    /**
     * Ascending cut points for chooseAiMode's roll of 0 to 99; rolls below minThreshold go
     * straight to the attack choice.
     */
    int minThreshold;
    int ambushThreshold;
    int flankThreshold;
    int wanderThreshold;
    int retreatThreshold;
    int skillChance;
    /**
     * For combat types a bit set: 1 holds position and tests line of sight in defence mode, 2 and
     * 4 limit wandering to one axis, and 8 allows evading. Other types use the whole value: type
     * 16 and 21 take it as a direction, type 12 treats 1 as piercing, and type 17 picks its cycle
     * mode from it.
     */
    int behaviorFlags;
    int rareChance;
    int attackType;
    int facingAngle;
    /**
     * Indices into GameWorld.units, read through getFollower or directly with index 0.
     */
    int[] linkedUnits;
    /**
     * Per-type slots for types 10 and 25, sized in the constructor; no other type allocates it.
     */
    private int[] extraData;
    int unitId;
    int effectA;
    int effectB;
    int effectC;
    int morale;
    int maxMorale;
    int heightOffset;
    boolean isDead;
    boolean isDeployed;
    private boolean canAct;
    /**
     * Set by type 10 when it wipes its summons; action 13 then sends the dead unit's rewards to
     * GameWorld.boss instead of the player.
     */
    private boolean inEnemyCamp;
    /**
     * While true, tick still moves the unit and advances its sprite but skips all state logic.
     */
    boolean isFrozen;
    /**
     * Set when a type 5 unit starts a moving action 17; while true, tick keeps that animation
     * selected.
     */
    private boolean hasPendingAttack;
    /**
     * Set in setAction(1) after a hit. It blocks new hits except in action 1, sends chooseAiMode
     * straight to the attack choice and zeroes the idle timer; action 7 clears it.
     */
    private boolean isExhausted;
    private int elapsedTime;
    /**
     * Hit-group id last applied by a type 24 unit, so each group damages a target only once.
     */
    int lastTargetGroup;

    /**
     * Bare unit with type -1, which isCombatType rejects and no branch in tick or setAction
     * matches.
     */
    CombatUnit() {
        this.unitType = -1;
        this.direction = 2;
    }

    /**
     * Seeds MathUtil's generator from the spawn cell, then reads that cell's type from GameWorld.
     * Every field is reset explicitly before the per-type setup below decides collision, rendering
     * and activity.
     */
    CombatUnit(int x, int y) {
        super(x, y);
        MathUtil.setSeed(x, y);
        int type = GameWorld.unitTypeAt(x, y);
        setFrame(0);
        this.unitType = type;
        this.targetX = 0;
        this.targetY = 0;
        this.posX = 0;
        this.posY = 0;
        this.velX = 0;
        this.velY = 0;
        this.sightRange = 0;
        this.leashRange = 0;
        this.stopDistance = 0;
        this.attackRange = 2560;
        this.rangedReach = 2560;
        this.meleeReach = 2560;
        this.health = 1000;
        this.maxHealth = 1000;
        this.lastHealth = 0;
        this.bonusValue = 0;
        this.armorValue = 0;
        this.minDamage = 0;
        this.maxDamage = 0;
        this.phase = 0;
        this.idleDuration = 0;
        this.currentAction = -1;
        this.moveSpeed = 0;
        this.stepSize = 0;
        this.growthRate = 0;
        this.actionTimer = 0;
        this.dodgeChance = 0;
        this.pursuitTimer = 0;
        this.detourBudget = 0;
        this.followTarget = null;
        this.moveTarget = null;
        this.attackCooldown = 0;
        this.prevAction = -1;
        this.path = null;
        this.pathIndex = 0;
        this.abilityState = null;
        this.hitFlags = null;
        this.itemCounts = null;
        this.engaged = false;
        this.isAware = false;
        this.blockedX = 0;
        this.blockedY = 0;
        this.tileLockX = -1;
        this.tileLockY = -1;
        this.pathTileX = -1;
        this.pathTileY = -1;
        this.damageScale = 10;
        this.waitTimer = 0;
        this.aiMode = 0;
        this.minThreshold = 0;
        this.ambushThreshold = 0;
        this.flankThreshold = 0;
        this.wanderThreshold = 0;
        this.retreatThreshold = 0;
        this.skillChance = 0;
        this.behaviorFlags = 0;
        this.rareChance = 0;
        this.attackType = 0;
        this.facingAngle = 0;
        this.linkedUnits = null;
        this.unitId = 0;
        this.isDead = false;
        this.isDeployed = false;
        this.canAct = true;
        this.effectA = 0;
        this.effectB = 0;
        this.effectC = 0;
        this.inEnemyCamp = false;
        this.isFrozen = false;
        this.hasPendingAttack = false;
        this.morale = 100;
        this.maxMorale = 200;
        this.isExhausted = false;
        this.lastTargetGroup = -1;
        // The frame bounds must be refreshed before frameInfo[5] is read; drawUnit lifts the
        // health bar by this height.
        updateFrameBounds();
        this.heightOffset = Monster.frameInfo[5];
        // Type 12 starts inactive and non-colliding, though drawn; the rest of its setup is left
        // to whoever spawns it.
        if (this.unitType == 12) {
            this.collidable = false;
            this.renderable = true;
            super.active = false;
            return;
        }
        // Combat types 1 to 9 start live. Type 8 gets the three slots that action 3 uses to stick
        // to the player, and type 3 starts deployed, which turns on its frontal block in
        // checkPlayerHit.
        if (isCombatType(this.unitType)) {
            this.collidable = true;
            this.renderable = true;
            super.active = true;
            if (this.unitType == 8) {
                this.abilityState = new int[3];
                return;
            } else if (this.unitType == 3) {
                this.isDeployed = true;
                return;
            }
            return;
        }
        // Trap types that collide, update and are flagged as traps from the start.
        if (this.unitType == 14 || this.unitType == 16 || this.unitType == 21) {
            this.collidable = true;
            this.renderable = true;
            super.active = true;
            this.isTrap = true;
        } else if (this.unitType == 25) {
            // Type 25 slots: [1] phase timer, [2] summons left, [3] summons made, [4] health stage
            // 0 to 2, [5] phase-ended flag. The unit becomes GameWorld.boss.
            this.extraData = new int[6];
            this.extraData[4] = 0;
            GameWorld.boss = this;
        } else if (this.unitType == 10) {
            // Type 10 slots: [0] shots in the current volley, [1] volley length, [2] angle step
            // per shot, [3] wall bounces left, [4] music id played after action 7.
            this.extraData = new int[5];
            this.extraData[3] = 2;
            this.extraData[1] = 3;
            this.extraData[0] = 0;
            this.extraData[2] = 15;
            GameWorld.boss = this;
        } else if (this.unitType == 22 || this.unitType == 17 || this.unitType == 26) {
            // These types also draw on layer 1.
            this.collidable = true;
            this.renderable = true;
            super.active = true;
            this.isTrap = true;
            this.drawLayer = 1;
        } else if (this.unitType == 23) {
            // Type 23 starts inactive until setAction(3) switches it on.
            this.collidable = true;
            this.renderable = true;
            super.active = false;
            this.isTrap = true;
        } else if (this.unitType == 24) {
            // Slot 0 is the hit-group id compared with each target's lastTargetGroup; -1 is the
            // starting group.
            this.abilityState = new int[1];
            this.abilityState[0] = -1;
        }
    }

    /**
     * Types 1 to 9 inclusive. Zero, negatives (including the default -1) and the hazard and boss
     * types from 10 upward all fail.
     */
    public static boolean isCombatType(int unitType) {
        return unitType > 0 && unitType <= 9;
    }

    /**
     * Per-frame update. It moves the unit axis by axis with collision, then runs the branch for
     * the unit's type and action. postUpdate always runs at the end, even when a branch leaves
     * early or the unit is dead, so sprites keep animating.
     */
    public void tick(int elapsed) {
        // Branches use break update to skip the rest of the state logic while still reaching
        // postUpdate.
        update: {
            if (!this.isDead) {
                this.elapsedTime += elapsed;
                // Block flags describe only this tick's attempted move, so they are cleared before
                // being recomputed.
                this.blockedX = 0;
                this.blockedY = 0;
                // deployed units block movement into their body rectangle
                for (int i = 0; i < GameWorld.blockers.size(); i++) {
                    CombatUnit deployedUnit = (CombatUnit) GameWorld.blockers.elementAt(i);
                    if (deployedUnit.isDeployed && deployedUnit.isInActiveArea()) {
                        // Trial move: adds the velocity, tests whether the new pixel lies strictly
                        // inside the blocker's body rectangle, then always restores the position.
                        // Only the flag survives. X is tested with the old Y and Y with the old X,
                        // so a diagonal graze blocks just one axis.
                        if (this.velX != 0 && this.blockedX == 0) {
                            this.posX += this.velX;
                            this.pixelX = this.posX >> 8;
                            if (this.pixelX > deployedUnit.pixelX + deployedUnit.bodyOffsetX
                                    && this.pixelY > deployedUnit.pixelY + deployedUnit.bodyOffsetY
                                    && this.pixelX < deployedUnit.pixelX + deployedUnit.bodyOffsetX + deployedUnit.bodyWidth
                                    && this.pixelY < deployedUnit.pixelY + deployedUnit.bodyOffsetY + deployedUnit.bodyHeight) {
                                this.blockedX = 1;
                                this.tileLockX = -1;
                                this.tileLockY = -1;
                            }
                            this.posX -= this.velX;
                            this.pixelX = this.posX >> 8;
                        }
                        if (this.velY != 0 && this.blockedY == 0) {
                            this.posY += this.velY;
                            this.pixelY = this.posY >> 8;
                            if (this.pixelX > deployedUnit.pixelX + deployedUnit.bodyOffsetX
                                    && this.pixelY > deployedUnit.pixelY + deployedUnit.bodyOffsetY
                                    && this.pixelX < deployedUnit.pixelX + deployedUnit.bodyOffsetX + deployedUnit.bodyWidth
                                    && this.pixelY < deployedUnit.pixelY + deployedUnit.bodyOffsetY + deployedUnit.bodyHeight) {
                                this.blockedY = 1;
                                this.tileLockX = -1;
                                this.tileLockY = -1;
                            }
                            this.posY -= this.velY;
                            this.pixelY = this.posY >> 8;
                        }
                    }
                }
                // a locked arena keeps units on their side of its border
                if (GameWorld.arenaLocked) {
                    // Inside the arena, any step that would reach or pass a border is refused on
                    // both axes. Outside, any step that would land strictly inside is refused.
                    // Type 24 is exempt both ways. Example: arenaLeft 100, pixelX 101, velX -512
                    // gives 99, which is at most 100, so the unit is blocked.
                    if (this.pixelX > GameWorld.arenaLeft && this.pixelX < GameWorld.arenaRight
                            && this.pixelY > GameWorld.arenaTop && this.pixelY < GameWorld.arenaBottom) {
                        int nextX = (this.posX + this.velX) >> 8;
                        int nextY = (this.posY + this.velY) >> 8;
                        if (this.unitType != 24 && (nextX <= GameWorld.arenaLeft || nextX >= GameWorld.arenaRight || nextY <= GameWorld.arenaTop || nextY >= GameWorld.arenaBottom)) {
                            this.blockedX = 1;
                            this.blockedY = 1;
                            this.tileLockX = -1;
                            this.tileLockY = -1;
                        }
                    } else {
                        int nextX = (this.posX + this.velX) >> 8;
                        int nextY = (this.posY + this.velY) >> 8;
                        if (this.unitType != 24 && nextY > GameWorld.arenaTop && nextY < GameWorld.arenaBottom && nextX > GameWorld.arenaLeft && nextX < GameWorld.arenaRight) {
                            this.blockedY = 1;
                            this.blockedX = 1;
                            this.tileLockX = -1;
                            this.tileLockY = -1;
                        }
                    }
                }
                // Real move, done per axis so a unit pressed against a wall keeps sliding along
                // the free axis. Type 12 is stopped only by solid tiles; everything else needs
                // walkable ground. A refused step is undone and resets the tile lock.
                if (this.velX != 0 && this.blockedX == 0) {
                    this.posX += this.velX;
                    this.pixelX = this.posX >> 8;
                    boolean canWalk = true;
                    if (this.unitType == 12) {
                        if (GameWorld.isSolidAt(false, this.pixelX, this.pixelY, GameWorld.WALL)) {
                            canWalk = false;
                        }
                    } else if (!GameWorld.isWalkable(false, this.pixelX, this.pixelY, 12)) {
                        canWalk = false;
                    }
                    if (!canWalk) {
                        this.blockedX = 1;
                        this.tileLockX = -1;
                        this.tileLockY = -1;
                        this.posX -= this.velX;
                        this.pixelX = this.posX >> 8;
                    }
                }
                if (this.velY != 0 && this.blockedY == 0) {
                    this.posY += this.velY;
                    this.pixelY = this.posY >> 8;
                    boolean canWalk2 = true;
                    if (this.unitType == 12) {
                        if (GameWorld.isSolidAt(false, this.pixelX, this.pixelY, GameWorld.WALL)) {
                            canWalk2 = false;
                        }
                    } else if (!GameWorld.isWalkable(false, this.pixelX, this.pixelY, 12)) {
                        canWalk2 = false;
                    }
                    // Type 24 falls through terrain vertically; its own state code ends it when it
                    // meets solid ground.
                    if (this.unitType == 24) {
                        canWalk2 = true;
                    }
                    if (!canWalk2) {
                        this.blockedY = 1;
                        this.tileLockX = -1;
                        this.tileLockY = -1;
                        this.posY -= this.velY;
                        this.pixelY = this.posY >> 8;
                    }
                }
                // Recomputes the pixel position from the fixed-point position after both axes have
                // settled.
                setPrecisePosition(this.posX, this.posY);
                updateLayer(3);
                if (!this.isFrozen) {
                    CombatUnit me = this;
                    Player target = GameWorld.player;
                    int elapsed2 = elapsed;
                    if (isCombatType(me.unitType)) {
                        // Death is checked before any state runs. Actions 13 and 19 are excluded
                        // so the death or knockdown sequence is not restarted every tick.
                        if (me.health <= 0 && me.currentAction != 13 && me.currentAction != 19) {
                            me.setAction(13);
                        } else {
                            // Can end slightly negative, by at most one tick's elapsed time;
                            // attackReaches only needs it to be at most zero.
                            if (me.attackCooldown >= 0) {
                                me.attackCooldown -= elapsed2;
                            }
                            // A hit taken this tick consumes the whole tick; checkPlayerHit has
                            // already switched the action.
                            if (!me.checkPlayerHit(target)) {
                                int wait;
                                // Evading needs the player aware, flag bit 8, and the unit
                                // wandering or chasing without an attack queued. planEvade then
                                // acts only inside half of 49152, which is 24576 fixed point or 96
                                // pixels of Manhattan distance, and returns how long the evade
                                // should last.
                                if (target.isAware && (me.behaviorFlags & 8) == 8 && (me.currentAction == 0 || me.currentAction == 2) && me.aiMode != 5 && me.aiMode != 6 && me.aiMode != 7 && (wait = me.planEvade(GameWorld.player, 49152)) != -1) {
                                    me.aiMode = 3;
                                    me.actionTimer = wait;
                                    me.setAction(12);
                                } else if (me.currentAction == 6) {
                                    // Hit stun. Knockback velocity from setAction keeps being
                                    // applied until actionTimer runs out. With the 65535 sentinel
                                    // the unit recovers when the animation ends; otherwise it
                                    // recovers when pursuitTimer expires, looping animation 1
                                    // while it waits.
                                    if (me.actionTimer > 0) {
                                        me.actionTimer -= elapsed2;
                                    } else {
                                        me.stopMoving();
                                    }
                                    if (me.pursuitTimer == 65535) {
                                        if (me.isAnimationDone()) {
                                            me.setAction(1);
                                        }
                                    } else {
                                        if (me.pursuitTimer > 0) {
                                            me.pursuitTimer -= elapsed2;
                                        }
                                        if (me.pursuitTimer <= 0) {
                                            me.setAction(1);
                                        }
                                        if (me.isAnimationDone()) {
                                            me.selectAnimation(1, false, false);
                                        }
                                    }
                                } else if (me.currentAction == 13) {
                                    // Dying still damages the player if the attack rectangle
                                    // overlaps. After actionTimer (4000 scaled in setAction) the
                                    // unit moves to 14, which deactivates it.
                                    me.selectAnimation(13, false, false);
                                    if (me.attackReaches(target)) {
                                        target.takeDamage(me.rollDamage(), 0, me);
                                    }
                                    if (me.actionTimer > 0) {
                                        me.actionTimer -= elapsed2;
                                    } else {
                                        me.setAction(14);
                                    }
                                } else if (me.currentAction == 10) {
                                    // Returning home. Outside the active area the unit simply
                                    // jumps home and starts wandering. Inside, it steers only
                                    // after any detour tile is reached, and arrives once
                                    // steerToward reports 2, meaning it is within stopDistance.
                                    if (!me.isInActiveArea()) {
                                        me.setPosition(me.targetX >> 8, me.targetY >> 8);
                                        me.setAction(0);
                                    } else {
                                        if (me.blockedX != 1 && me.blockedY != 1) {
                                            if ((me.tileLockX == -1 || me.pixelX / 12 == me.tileLockX)
                                                    && (me.tileLockY == -1 || me.pixelY / 12 == me.tileLockY)) {
                                                me.tileLockY = -1;
                                                me.tileLockX = -1;
                                                int r = me.steerToward(me, elapsed2);
                                                if (r == 2) {
                                                    me.setAction(0);
                                                }
                                            }
                                        } else {
                                            me.avoidObstacle(me.targetX, me.targetY);
                                        }
                                        me.selectAnimation(10, false, true);
                                    }
                                } else if (me.currentAction == 0) {
                                    // Wandering units bounce off whatever stopped them by
                                    // reversing that velocity component and clearing the flag.
                                    if (me.blockedX == 1) {
                                        me.blockedX = 0;
                                        me.velX = -me.velX;
                                    }
                                    if (me.blockedY == 1) {
                                        me.blockedY = 0;
                                        me.velY = -me.velY;
                                    }
                                    // With flag bit 1 the sight test runs in defence mode. A clear
                                    // line of sight rolls for a new action; a different result
                                    // takes over at once and skips the wander update for this
                                    // tick.
                                    if ((me.behaviorFlags & 1) == 1) {
                                        int next;
                                        if (me.checkLineOfSight(target, false, true) == 1 && (next = me.chooseAiMode(MathUtil.random(0, 99))) != me.currentAction) {
                                            me.setAction(next);
                                            break update;
                                        }
                                    } else {
                                        int next;
                                        if (me.checkLineOfSight(target, false, false) == 1 && (next = me.chooseAiMode(MathUtil.random(0, 99))) != me.currentAction) {
                                            me.setAction(next);
                                            break update;
                                        }
                                    }
                                    if (me.actionTimer > 0) {
                                        me.actionTimer -= elapsed2;
                                    }
                                    // Offsets from home in whole pixels; overshoot is positive when
                                    // outside the stopDistance circle. Example: stopDistance 2560
                                    // is 10 pixels; offsets 6 and 8 give 36 + 64 - 100 = 0, which
                                    // still counts as inside.
                                    int homeDx = (me.posX - me.targetX) >> 8;
                                    int homeDy = (me.posY - me.targetY) >> 8;
                                    int stop = me.stopDistance >> 8;
                                    int overshoot = homeDx * homeDx + homeDy * homeDy - stop * stop;
                                    // The unit rests when it is outside the circle and moving
                                    // diagonally, or when the wander timer is used up.
                                    if ((overshoot > 0 && me.velX != 0 && me.velY != 0) || me.actionTimer <= 0) {
                                        me.setAction(1);
                                    } else {
                                        // A new step is chosen when the unit is outside the circle
                                        // or standing still. Flags 2 and 4 lock it to Y or X,
                                        // heading toward home when offset and randomly otherwise.
                                        // Without them stepSize is split at random between the
                                        // axes, both pointing home. Example: stepSize 300 split
                                        // 100/200, unit right of and below home, gives velX -100
                                        // and velY -200.
                                        if ((overshoot > 0 || (me.velX == 0 && me.velY == 0)) && me.stepSize != 0) {
                                            int sign;
                                            if (MathUtil.random(0, 1) > 0) {
                                                sign = -1;
                                            } else {
                                                sign = 1;
                                            }
                                            if ((me.behaviorFlags & 2) == 2) {
                                                if (me.targetY > me.posY) {
                                                    sign = 1;
                                                } else if (me.targetY < me.posY) {
                                                    sign = -1;
                                                }
                                                me.velY = sign * me.stepSize;
                                                me.velX = 0;
                                            } else if ((me.behaviorFlags & 4) == 4) {
                                                if (me.targetX > me.posX) {
                                                    sign = 1;
                                                } else if (me.targetX < me.posX) {
                                                    sign = -1;
                                                }
                                                me.velX = sign * me.stepSize;
                                                me.velY = 0;
                                            } else {
                                                int stepX = MathUtil.random(0, me.stepSize);
                                                int stepY = me.stepSize - stepX;
                                                if (homeDx >= 0) {
                                                    me.velX = -stepX;
                                                } else {
                                                    me.velX = stepX;
                                                }
                                                if (homeDy >= 0) {
                                                    me.velY = -stepY;
                                                } else {
                                                    me.velY = stepY;
                                                }
                                            }
                                        }
                                        me.selectAnimation(0, false, true);
                                    }
                                } else if (me.currentAction == 1) {
                                    // Idle. Once the timer expires an unaware unit goes back to
                                    // wandering. An aware one either gives up (flag 1 with the
                                    // player out of sight), runs a queued attack through action 5,
                                    // or rolls a new action.
                                    if (me.actionTimer > 0) {
                                        me.actionTimer -= elapsed2;
                                    } else if (me.isAware) {
                                        if ((me.behaviorFlags & 1) == 1 && !me.isWithinSight(target)) {
                                            me.setAction(0);
                                        } else if (me.aiMode != 5 && me.aiMode != 6 && me.aiMode != 7) {
                                            me.setAction(me.chooseAiMode(MathUtil.random(0, 99)));
                                        } else {
                                            me.setAction(5);
                                        }
                                    } else {
                                        me.setAction(0);
                                    }
                                } else if (me.currentAction == 18) {
                                    // Pathfinding on 24-pixel tiles, computed once per entry, with
                                    // rows passed first. No path drops the unit back to a plain
                                    // chase.
                                    if (me.path == null) {
                                        me.pathIndex = 0;
                                        me.path = PathFinder.findPath(me.pixelY / 24, me.pixelX / 24, target.pixelY / 24, target.pixelX / 24);
                                    }
                                    if (me.path == null) {
                                        me.setAction(2);
                                    } else {
                                        // path holds (row, column) pairs of 24-pixel tiles
                                        if (me.pixelX / 24 == me.path[me.pathIndex + 1] && me.pixelY / 24 == me.path[me.pathIndex]) {
                                            // Reaching a waypoint moves on one (row, column) pair.
                                            // The route ends as soon as only the final pair is
                                            // left. Example: six entries are three waypoints;
                                            // standing on the second gives index 4, and 4 + 2 >= 6
                                            // returns the unit to idle.
                                            me.pathIndex += 2;
                                            if (me.pathIndex + 2 >= me.path.length) {
                                                me.setAction(1);
                                                me.pathIndex = 0;
                                                me.path = null;
                                                break update;
                                            }
                                        }
                                        // When both row and column differ, both components take
                                        // moveSpeed scaled by 256/361. Example: moveSpeed 300
                                        // gives 76800 / 361 = 212 on each axis.
                                        if (me.path[me.pathIndex] != me.pixelY / 24 && me.path[me.pathIndex + 1] != me.pixelX / 24) {
                                            me.velY = me.velX = (me.moveSpeed << 8) / 361;
                                        } else if (me.path[me.pathIndex] != me.pixelY / 24) {
                                            me.velX = 0;
                                            me.velY = me.moveSpeed;
                                        } else {
                                            me.velX = me.moveSpeed;
                                            me.velY = 0;
                                        }
                                        // Signs are applied afterwards: positive toward a larger
                                        // waypoint index, otherwise negative.
                                        me.velX *= me.path[me.pathIndex + 1] > me.pixelX / 24 ? 1 : -1;
                                        me.velY *= me.path[me.pathIndex] > me.pixelY / 24 ? 1 : -1;
                                        me.selectAnimation(2, false, true);
                                    }
                                } else if (me.currentAction == 2) {
                                    // Flanking (aiMode 1) walks along one axis to the goal tile
                                    // from chooseAiMode. When that tile is reached or the axis is
                                    // blocked, the unit switches to plain chase (aiMode 4) and
                                    // re-enters action 2 to reload its timer.
                                    if (me.aiMode == 1) {
                                        int state;
                                        // Flanking is dropped at once while a detour tile is
                                        // locked or the unit holds position.
                                        if (me.tileLockX == -1 && me.tileLockY == -1 && (me.behaviorFlags & 1) != 1) {
                                            int cx = GameWorld.toTileX(me.pixelX);
                                            int cy = GameWorld.toTileY(me.pixelY);
                                            if (me.pathTileX != -1) {
                                                if (me.pathTileX == cx || me.blockedX != 0) {
                                                    state = 2;
                                                } else {
                                                    if (me.pathTileX < cx) {
                                                        me.velX = -me.stepSize;
                                                    } else {
                                                        me.velX = me.stepSize;
                                                    }
                                                    me.velY = 0;
                                                    state = 0;
                                                }
                                            } else if (me.pathTileY == cy || me.blockedY != 0) {
                                                state = 2;
                                            } else {
                                                if (me.pathTileY < cy) {
                                                    me.velY = -me.stepSize;
                                                } else {
                                                    me.velY = me.stepSize;
                                                }
                                                me.velX = 0;
                                                state = 0;
                                            }
                                        } else {
                                            me.pathTileX = -1;
                                            me.pathTileY = -1;
                                            state = 2;
                                        }
                                        if (state == 2) {
                                            me.aiMode = 4;
                                            me.setAction(2);
                                        }
                                        me.selectAnimation(2, false, true);
                                    } else {
                                        // Crowd check over the live prefix of GameWorld.units,
                                        // which stops at the first null. Only other on-screen
                                        // combat units that are touching this one count.
                                        for (int i = 0; i < GameWorld.units.length && GameWorld.units[i] != null; i++) {
                                            CombatUnit ally = GameWorld.units[i];
                                            if (ally != me && isCombatType(ally.unitType) && ally.isOnScreen()) {
                                                if (ally.currentAction == 2) {
                                                    // Two chasers in contact: the one farther from the
                                                    // player stops and disengages for this tick,
                                                    // comparing squared pixel distances.
                                                    if (ally.engaged && ally.bodyTouches(me)) {
                                                        int bx = target.pixelX - ally.pixelX;
                                                        int by = target.pixelY - ally.pixelY;
                                                        int ax = target.pixelX - me.pixelX;
                                                        int ay = target.pixelY - me.pixelY;
                                                        if ((bx * bx) + (by * by) < (ax * ax) + (ay * ay)) {
                                                            me.engaged = false;
                                                            me.velX = 0;
                                                            me.velY = 0;
                                                        }
                                                        break update;
                                                    }
                                                } else if ((ally.currentAction == 1 || ally.currentAction == 5) && ally.bodyTouches(me)) {
                                                    // Contact with an idle or attacking ally: either
                                                    // idle close to the player, or sidestep at right
                                                    // angles to that ally's line to the player. Example:
                                                    // bx2 30, by2 40, dis 50, stepSize 200 give velX
                                                    // -160 and velY 120.
                                                    int bx2 = target.pixelX - ally.pixelX;
                                                    int by2 = target.pixelY - ally.pixelY;
                                                    int dis = Math.max(1, MathUtil.sqrt((bx2 * bx2) + (by2 * by2)));
                                                    if (Math.abs(target.posX - me.posX) + Math.abs(target.posY - me.posY) < me.attackRange) {
                                                        me.setAction(1);
                                                        break update;
                                                    }
                                                    me.setAction(11);
                                                    me.engaged = false;
                                                    me.velX = (-me.stepSize * by2) / dis;
                                                    me.velY = (me.stepSize * bx2) / dis;
                                                    break update;
                                                }
                                            }
                                        }
                                        // Marked engaged before steering; the crowd check above
                                        // may clear it on a later tick.
                                        me.engaged = true;
                                        if (me.blockedX != 1 && me.blockedY != 1) {
                                            // A stopped unit steers immediately. A moving one only
                                            // re-steers after reaching any locked detour tile, so
                                            // avoidObstacle's sidestep is not overridden halfway.
                                            // Result 1 (leash hit) sends it home, result 2 (in
                                            // range) makes it idle.
                                            if (me.velX == 0 && me.velY == 0) {
                                                me.tileLockY = -1;
                                                me.tileLockX = -1;
                                                int r3 = me.steerToward(target, elapsed2);
                                                if (me.engaged && r3 == 2) {
                                                    me.setAction(1);
                                                } else if (r3 == 1) {
                                                    me.setAction(10);
                                                } else {
                                                    me.selectAnimation(2, false, true);
                                                }
                                            } else {
                                                if ((me.tileLockX == -1 || me.pixelX / 12 == me.tileLockX)
                                                        && (me.tileLockY == -1 || me.pixelY / 12 == me.tileLockY)) {
                                                    me.tileLockY = -1;
                                                    me.tileLockX = -1;
                                                    int r4 = me.steerToward(target, elapsed2);
                                                    if (me.engaged && r4 == 2) {
                                                        me.setAction(1);
                                                    } else if (r4 == 1) {
                                                        me.setAction(10);
                                                    }
                                                }
                                                me.selectAnimation(2, false, true);
                                            }
                                        } else {
                                            // Blocked chase: four ticks of avoidObstacle, then on
                                            // the fifth pathfinding if no other unit is using it,
                                            // otherwise a sidestep in action 11.
                                            me.retryCount++;
                                            if (me.retryCount >= 5) {
                                                me.retryCount = 0;
                                                if (activeCount < 1) {
                                                    me.setAction(18);
                                                } else {
                                                    me.setAction(11);
                                                }
                                            } else {
                                                me.avoidObstacle(target.posX, target.posY);
                                                me.selectAnimation(2, false, true);
                                            }
                                        }
                                    }
                                } else if (me.currentAction == 11) {
                                    // Timed sidestep that goes back to whatever action came before
                                    // it. setAction only reloads the timer when coming from action
                                    // 0; from any other action the previous timer value carries
                                    // over.
                                    if (me.actionTimer > 0) {
                                        me.actionTimer -= elapsed2;
                                    } else {
                                        me.setAction(me.prevAction);
                                    }
                                } else if (me.currentAction == 5) {
                                    // Carries out the attack chosen by chooseAiMode: aiMode 6 goes
                                    // to action 3, aiMode 7 to action 17, and anything else to
                                    // action 15.
                                    if (me.aiMode == 6) {
                                        me.setAction(3);
                                    } else if (me.aiMode == 7) {
                                        me.setAction(17);
                                    } else {
                                        me.setAction(15);
                                    }
                                } else if (me.currentAction == 3) {
                                    // A type 8 unit that has already landed a hit in this attack
                                    // follows the player at the stored offset.
                                    if (me.unitType == 8 && me.abilityState[0] == 1) {
                                        me.setPosition((target.posX + me.abilityState[1]) >> 8, (target.posY + me.abilityState[2]) >> 8);
                                    }
                                    // Each hit records the offset for type 8 and sets a 120
                                    // cooldown, which stops the attack rectangle from hitting on
                                    // every frame of the same swing.
                                    if (me.attackReaches(target)) {
                                        target.takeDamage(me.rollDamage(), 0, me);
                                        if (me.unitType == 8 && me.abilityState[0] == 0) {
                                            me.abilityState[0] = 1;
                                            me.abilityState[1] = me.posX - target.posX;
                                            me.abilityState[2] = me.posY - target.posY;
                                        }
                                        me.attackCooldown = 120;
                                    }
                                    if (me.isAnimationDone()) {
                                        me.setAction(7);
                                    }
                                } else if (me.currentAction == 17) {
                                    // Moving attack. A wall stop ends both the movement and the
                                    // timer. Damage and cooldown depend on attackType: 2 doubles
                                    // the damage with cooldown 120, 1 uses cooldown 200, and 0
                                    // sets no cooldown.
                                    if (me.actionTimer > 0) {
                                        me.actionTimer -= elapsed2;
                                    }
                                    if (me.blockedX != 0 || me.blockedY != 0) {
                                        me.actionTimer = 0;
                                        me.velX = 0;
                                        me.velY = 0;
                                    }
                                    if (me.attackReaches(target)) {
                                        int atk = me.rollDamage();
                                        if (me.attackType == 2) {
                                            atk <<= 1;
                                            me.attackCooldown = 120;
                                        } else if (me.attackType == 1) {
                                            me.attackCooldown = 200;
                                        }
                                        target.takeDamage(atk, 0, me);
                                    }
                                    if (me.isAnimationDone() && me.actionTimer <= 0) {
                                        me.setAction(7);
                                    }
                                    // Keeps the moving-attack animation going for the type 5 case
                                    // that set this flag in setAction(17).
                                    if (me.hasPendingAttack) {
                                        me.selectAnimation(17, false, false);
                                    }
                                } else if (me.currentAction == 15) {
                                    // One projectile per attack window: the cooldown set after
                                    // firing keeps later frames of the same window from firing
                                    // again.
                                    if (me.hasActiveRect(1) && me.attackCooldown <= 0) {
                                        GameWorld.spawnProjectile(me, GameWorld.player);
                                        me.attackCooldown = 120;
                                    }
                                    if (me.isAnimationDone()) {
                                        me.setAction(7);
                                    }
                                } else if (me.currentAction == 7) {
                                    // Recovery after an attack, lasting until its animation ends.
                                    if (me.isAnimationDone()) {
                                        me.setAction(1);
                                    }
                                } else if (me.currentAction == 12) {
                                    // Evade move using planEvade's velocity. The timer comes from
                                    // planEvade (500 or 1000), and the unit then resumes its
                                    // previous action.
                                    if (me.actionTimer > 0) {
                                        me.actionTimer -= elapsed2;
                                    } else {
                                        me.setAction(me.prevAction);
                                    }
                                } else if (me.currentAction == 4) {
                                    // Dodged-hit state. Velocity is zeroed every tick, so
                                    // setAction's knockback moves the unit for exactly one
                                    // movement pass. While pursuitTimer is positive,
                                    // checkPlayerHit ignores further hits.
                                    me.velX = 0;
                                    me.velY = 0;
                                    if (me.pursuitTimer > 0) {
                                        me.pursuitTimer -= elapsed2;
                                    } else {
                                        me.pursuitTimer = 0;
                                    }
                                    if (me.actionTimer > 0) {
                                        me.actionTimer -= elapsed2;
                                    } else {
                                        me.setAction(1);
                                    }
                                    me.selectAnimation(4, false, false);
                                } else if (me.currentAction == 16) {
                                    if (me.isAnimationDone()) {
                                        me.setAction(1);
                                    }
                                } else if (me.currentAction == 8) {
                                    // Shield block. The knockback velocity lasts until actionTimer
                                    // (130 scaled) runs out; the unit idles when the animation
                                    // ends.
                                    if (me.actionTimer > 0) {
                                        me.actionTimer -= elapsed2;
                                    } else {
                                        me.velX = 0;
                                        me.velY = 0;
                                    }
                                    if (me.isAnimationDone()) {
                                        me.setAction(1);
                                    }
                                } else if (me.currentAction == 19 && me.isAnimationDone()) {
                                    // When the animation at this type's index 40 finishes, the
                                    // follow-up animation is played. After that a surviving unit
                                    // resumes chasing, and a dead one dies through action 13,
                                    // which drops its rewards and lowers enemyCount.
                                    if (me.isPlayingAnimation(MathUtil.animIndex(me.unitType, 40))) {
                                        me.selectAnimation(19, true, true);
                                    } else if (me.health > 0) {
                                        me.setAction(2);
                                    } else {
                                        me.setAction(13);
                                    }
                                }
                            }
                        }
                    } else if (me.unitType == 12) {
                        // Lifetime countdown unless the timer holds the 65535 sentinel. Action 0
                        // steers once: still moving means it flies on as action 2; already in
                        // range means it strikes at once through setAction(3).
                        if (me.actionTimer != 65535) {
                            me.actionTimer -= elapsed2;
                        }
                        if (me.actionTimer < 0) {
                            me.setAction(13);
                        } else if (me.currentAction == 0) {
                            if (me.steerToward(me.moveTarget, elapsed2) != 0) {
                                me.setAction(3);
                            } else {
                                me.setAction(2);
                            }
                        } else if (me.currentAction == 2) {
                            if (!me.isOnScreen()) {
                                me.active = false;
                                me.collidable = false;
                            }
                            // Homing mode: it re-steers toward moveTarget every tick unless an
                            // axis is blocked, in which case that component is zeroed.
                            if (me.abilityState[0] == 1) {
                                if (me.blockedX == 1 && me.blockedY == 1) {
                                    me.velX = 0;
                                    me.velY = 0;
                                }
                                if (me.blockedX == 1) {
                                    me.velX = 0;
                                } else if (me.blockedY == 1) {
                                    me.velY = 0;
                                } else {
                                    me.steerToward(me.moveTarget, elapsed2);
                                }
                                if (me.attackReaches(target)) {
                                    int dmg = me.rollDamage();
                                    // Piercing (behaviorFlags exactly 1). Against a player in
                                    // action 19 or 21 it halves the player's velocity and ends.
                                    // Otherwise each hit quarters stepSize and slows it by a
                                    // quarter, ending when stepSize reaches 0. Example: stepSize
                                    // 400 gives 100, 25, 6, 1, then 0.
                                    if (me.behaviorFlags == 1) {
                                        if (target.currentAction == 19 || target.currentAction == 21) {
                                            target.velX /= 2;
                                            target.velY /= 2;
                                            me.setAction(13);
                                        } else {
                                            me.stepSize /= 4;
                                            me.velX = (me.velX * 3) / 4;
                                            me.velY = (me.velY * 3) / 4;
                                            if (me.stepSize == 0) {
                                                me.setAction(13);
                                            }
                                            target.takeDamage(dmg, 0, me);
                                        }
                                    } else {
                                        me.setAction(13);
                                        target.takeDamage(dmg, 0, me);
                                    }
                                }
                            } else {
                                // Non-homing shots end on any block or on their first hit.
                                if (me.blockedX == 1 || me.blockedY == 1) {
                                    me.setAction(13);
                                }
                                if (me.attackReaches(target)) {
                                    target.takeDamage(me.rollDamage(), 0, me);
                                    me.setAction(13);
                                }
                            }
                        }
                    } else if (me.unitType == 14) {
                        // Breakable object: it only recovers from its hit state and takes player
                        // hits, and setAction(13) drops its rewards.
                        if (me.currentAction == 6) {
                            if (me.actionTimer > 0) {
                                me.actionTimer -= elapsed2;
                            } else {
                                me.setAction(1);
                            }
                        }
                        me.checkPlayerHit(target);
                    } else if (me.unitType == 15) {
                        CombatUnit hero = GameWorld.player;
                        // Pressure trigger. While in action 0 or 1 the cooldown is held at 0;
                        // player contact fires the world event once and moves to 13.
                        if (me.currentAction == 1 || me.currentAction == 0) {
                            me.attackCooldown = 0;
                            if (hero.bodyTouches(me)) {
                                me.setAction(13);
                                GameWorld.trapTriggered = true;
                                GameWorld.triggerEvent();
                            }
                        }
                        if (me.currentAction == 13) {
                            // attackCooldown acts as a once-only flag: rewards spawn at the
                            // hotspot offset the first time the hotspot rectangle is active.
                            if (me.hasActiveRect(2) && me.attackCooldown <= 0) {
                                GameWorld.spawnRewards(me, GameWorld.player, me.effectA, me.effectB, me.effectC, me.pixelX + me.attackOffsetX, me.pixelY + me.attackOffsetY);
                                me.attackCooldown = 1;
                            }
                            if (me.isAnimationDone()) {
                                me.setAction(14);
                            }
                        }
                    } else if (me.unitType == 16) {
                        if (me.currentAction == 1) {
                            // Rolling trap. Seeing the player launches it (setAction takes the
                            // direction from behaviorFlags); a hit or a wall ends the run in 13,
                            // where setAction spawns a type 1 unit for type 16.
                            if (me.isWithinSight(target)) {
                                me.setAction(3);
                            }
                            me.checkPlayerHit(target);
                        } else if (me.currentAction == 3) {
                            if (me.attackReaches(target)) {
                                target.takeDamage(me.rollDamage(), 0, me);
                                me.setAction(13);
                            } else {
                                me.selectAnimation(3, false, false);
                                if (me.blockedX == 1 || me.blockedY == 1) {
                                    me.setAction(13);
                                } else {
                                    me.checkPlayerHit(target);
                                }
                            }
                        } else if (me.currentAction == 6) {
                            if (me.isAnimationDone()) {
                                me.setAction(me.prevAction);
                            }
                            me.checkPlayerHit(target);
                        } else if (me.currentAction == 13) {
                            if (me.isAnimationDone()) {
                                me.setAction(14);
                            }
                            me.checkPlayerHit(target);
                        } else {
                            me.checkPlayerHit(target);
                        }
                    } else if (me.unitType == 21) {
                        // Repeating trap. Action 5 winds up, action 3 runs until it hits, is
                        // blocked, or has gone off screen past the player in its travel direction.
                        // The codes match setAction: 0 moves up, 2 down, 3 left, 1 right. After 13
                        // it returns home at full health and winds up again.
                        if (me.currentAction != 1) {
                            if (me.currentAction == 5) {
                                if (me.isAnimationDone()) {
                                    me.setAction(3);
                                }
                            } else if (me.currentAction == 3) {
                                if (!me.isOnScreen() && ((me.direction == 2 && me.pixelY > GameWorld.player.pixelY) || (me.direction == 0 && me.pixelY < GameWorld.player.pixelY) || (me.direction == 3 && me.pixelX < GameWorld.player.pixelX) || (me.direction == 1 && me.pixelX > GameWorld.player.pixelX))) {
                                    me.setAction(13);
                                }
                                if (me.attackReaches(target)) {
                                    target.takeDamage(me.rollDamage(), 0, me);
                                    me.setAction(13);
                                    break update;
                                }
                                me.selectAnimation(3, false, false);
                                if (me.blockedX == 1 || me.blockedY == 1) {
                                    me.setAction(13);
                                }
                            } else if (me.currentAction == 6) {
                                if (me.isAnimationDone()) {
                                    me.setAction(me.prevAction);
                                }
                            } else if (me.currentAction == 13 && me.isAnimationDone()) {
                                // Back to home in fixed point, health refilled, ready for the next
                                // cycle.
                                me.setPrecisePosition(me.targetX, me.targetY);
                                me.setAction(5);
                                me.health = me.maxHealth;
                            }
                        }
                        if (me.currentAction != 5) {
                            me.checkPlayerHit(target);
                        }
                    } else if (me.unitType == 17) {
                        // Contact damage in action 3, then a 1000 cooldown. It runs before the
                        // phase logic below, whatever the mode.
                        if (me.attackCooldown >= 0) {
                            me.attackCooldown -= elapsed2;
                        }
                        if (me.currentAction == 3 && me.attackReaches(target)) {
                            target.takeDamage(me.rollDamage(), 0, me);
                            me.attackCooldown = 1000;
                        }
                        // Flag 1 runs its own cycle 1, 5, 3, 7 with timers that setAction loads
                        // from growthRate, pursuitTimer and idleDuration.
                        if ((me.behaviorFlags & 1) == 1) {
                            if (me.currentAction == 1) {
                                if (me.actionTimer > 0) {
                                    me.actionTimer -= elapsed2;
                                    if (me.isAnimationDone()) {
                                        me.selectAnimation(1, false, false);
                                    }
                                } else {
                                    me.setAction(5);
                                }
                            } else if (me.currentAction == 3) {
                                if (me.actionTimer > 0) {
                                    me.actionTimer -= elapsed2;
                                    if (me.isAnimationDone()) {
                                        me.selectAnimation(3, false, false);
                                    }
                                } else {
                                    me.setAction(7);
                                }
                            } else if (me.currentAction == 5) {
                                if (me.actionTimer > 0) {
                                    me.actionTimer -= elapsed2;
                                } else {
                                    me.setAction(3);
                                }
                            } else if (me.currentAction == 7) {
                                if (me.actionTimer > 0) {
                                    me.actionTimer -= elapsed2;
                                } else {
                                    me.setAction(1);
                                }
                            }
                        } else if ((me.behaviorFlags & 2) == 2) {
                            // The leader is looked up lazily from the first linked index and kept.
                            // Flag 2 starts a wind-up once the leader's idle animation finishes
                            // and drops back to idle when the leader winds up again, so the two
                            // alternate.
                            if (me.followTarget == null && me.linkedUnits != null && me.linkedUnits.length != 0) {
                                me.followTarget = GameWorld.units[me.linkedUnits[0]];
                            }
                            if (me.followTarget != null) {
                                if (me.followTarget.currentAction == 1 && me.followTarget.isAnimationDone()) {
                                    if (me.currentAction == 1) {
                                        me.setAction(5);
                                        break update;
                                    }
                                } else if (me.followTarget.currentAction == 5 && me.currentAction == 3) {
                                    me.setAction(1);
                                    break update;
                                }
                                if (me.currentAction == 1) {
                                    if (me.isAnimationDone()) {
                                        me.selectAnimation(1, false, false);
                                    }
                                } else if (me.currentAction == 3) {
                                    if (me.isAnimationDone()) {
                                        me.selectAnimation(3, false, false);
                                    }
                                } else if (me.currentAction == 5) {
                                    if (me.actionTimer > 0) {
                                        me.actionTimer -= elapsed2;
                                    } else {
                                        me.setAction(3);
                                    }
                                }
                            }
                        } else {
                            // Without flag 2 the unit copies the leader's actions 5 and 7, taking
                            // its timers from the leader's pursuitTimer plus 400.
                            if (me.followTarget == null && me.linkedUnits != null && me.linkedUnits.length != 0) {
                                me.followTarget = GameWorld.units[me.linkedUnits[0]];
                            }
                            if (me.followTarget != null) {
                                if (me.followTarget.currentAction == 5) {
                                    if (me.currentAction != 5) {
                                        me.setAction(5);
                                        break update;
                                    }
                                } else if (me.followTarget.currentAction == 7 && me.currentAction != 7) {
                                    me.setAction(7);
                                    break update;
                                }
                                if (me.currentAction == 1) {
                                    if (me.isAnimationDone()) {
                                        me.selectAnimation(1, false, false);
                                    }
                                } else if (me.currentAction == 3) {
                                    if (me.isAnimationDone()) {
                                        me.selectAnimation(3, false, false);
                                    }
                                } else if (me.currentAction == 5) {
                                    if (me.actionTimer > 0) {
                                        me.actionTimer -= elapsed2;
                                    } else {
                                        me.setAction(3);
                                    }
                                } else if (me.currentAction == 7) {
                                    if (me.actionTimer > 0) {
                                        me.actionTimer -= elapsed2;
                                    } else {
                                        me.setAction(1);
                                    }
                                }
                            }
                        }
                    } else if (me.unitType == 18) {
                        // Capturable object. Any overlap by the player's attack in action 1 moves
                        // it to 6, where setAction records its id; after growthRate it returns to
                        // 1 and the id is removed.
                        CombatUnit hero = GameWorld.player;
                        if (me.currentAction == 6) {
                            if (me.actionTimer > 0) {
                                me.actionTimer -= elapsed2;
                            } else {
                                me.setAction(1);
                            }
                            me.selectAnimation(6, false, false);
                        } else if (me.currentAction == 1) {
                            if (hero.attackReaches(me)) {
                                me.setAction(6);
                            }
                            me.selectAnimation(1, false, false);
                        }
                    } else if (me.unitType == 20) {
                        // Growing object: one point of health per growthRate interval, copied to
                        // the first linked unit along with maxHealth.
                        if (me.currentAction == 6) {
                            if (me.isAnimationDone()) {
                                me.setAction(1);
                            }
                        } else if (me.currentAction == 1) {
                            if (me.actionTimer > 0) {
                                me.actionTimer -= elapsed2;
                            } else {
                                if (me.health < me.maxHealth) {
                                    me.health++;
                                    if (me.linkedUnits != null && me.linkedUnits.length != 0) {
                                        GameWorld.units[me.linkedUnits[0]].maxHealth = me.maxHealth;
                                        GameWorld.units[me.linkedUnits[0]].health = me.health;
                                    }
                                }
                                // Adding rather than assigning keeps any overshoot. Example: timer
                                // -5 with growthRate 100 becomes 95.
                                me.actionTimer += me.growthRate;
                            }
                            if (!me.checkPlayerHit(target)) {
                                me.selectAnimation(1, false, false);
                            }
                        }
                    } else if (me.unitType == 19) {
                        // When the player's attack reaches it in action 1 it switches to 6. This
                        // type is never passed through checkPlayerHit here.
                        CombatUnit hero = GameWorld.player;
                        if (me.currentAction == 13) {
                            if (!me.isAnimationDone()) {
                                me.actionTimer -= elapsed2;
                            } else {
                                me.setAction(14);
                            }
                        } else if (me.currentAction == 1) {
                            if (hero.attackReaches(me)) {
                                me.setAction(6);
                            }
                            me.selectAnimation(1, false, false);
                        }
                    } else if (me.unitType == 22) {
                        // Countdown stored in growthRate. At zero every linked unit is put into
                        // action 5 and this one into 3.
                        if (me.currentAction == 5) {
                            me.growthRate -= elapsed2;
                            if (me.growthRate <= 0) {
                                if (me.linkedUnits != null && me.linkedUnits.length > 0) {
                                    int num = me.linkedUnits.length;
                                    for (int i = 0; i < num; i++) {
                                        me.getFollower(i).setAction(5);
                                    }
                                }
                                me.setAction(3);
                            }
                        } else if (me.currentAction == 3) {
                            // Action 3 sets health to 0 for the player and for every live combat
                            // unit in the active area whose rectangle its attack reaches, both in
                            // units (from index 1) and in summons. It turns itself off when the
                            // animation ends.
                            if (target.health > 0 && me.attackReaches(target)) {
                                target.health = 0;
                            }
                            int num2 = GameWorld.units.length;
                            for (int i = 1; i < num2; i++) {
                                CombatUnit unit = GameWorld.units[i];
                                if (unit != null && !unit.isDead && isCombatType(unit.unitType) && unit.isInActiveArea() && me.attackReaches(unit)) {
                                    unit.health = 0;
                                }
                            }
                            int num3 = GameWorld.spawnedUnits.size();
                            for (int i = 0; i < num3; i++) {
                                CombatUnit unit2 = (CombatUnit) GameWorld.spawnedUnits.elementAt(i);
                                if (unit2 != null && !unit2.isDead && isCombatType(unit2.unitType) && unit2.isInActiveArea() && me.attackReaches(unit2)) {
                                    unit2.health = 0;
                                }
                            }
                            if (me.isAnimationDone()) {
                                me.active = false;
                            }
                        }
                    } else if (me.unitType == 10) {
                        // Contact damage with a 1000 cooldown. The cooldown is checked before
                        // being counted down, so the first contact lands at once.
                        if (me.attackReaches(target) && me.attackCooldown <= 0) {
                            target.takeDamage(me.rollDamage(), 0, me);
                            me.attackCooldown = 1000;
                        }
                        if (me.attackCooldown >= 0) {
                            me.attackCooldown -= elapsed2;
                        }
                        // Killing this unit freezes the player in action 0 and sets every summon's
                        // health to 0.
                        if (me.checkPlayerHit(target)) {
                            if (me.health <= 0) {
                                GameWorld.player.setAction(0);
                                GameWorld.player.isFrozen = true;
                                int num4 = GameWorld.spawnedUnits.size();
                                for (int i = 0; i < num4; i++) {
                                    CombatUnit unit3 = (CombatUnit) GameWorld.spawnedUnits.elementAt(i);
                                    unit3.health = 0;
                                }
                            }
                        } else if (me.currentAction == 13) {
                            if (me.actionTimer > 0) {
                                me.actionTimer -= elapsed2;
                            } else {
                                me.setAction(14);
                            }
                        } else if (me.currentAction == 6) {
                            if (me.actionTimer > 0) {
                                me.actionTimer -= elapsed2;
                            }
                            if (me.isAnimationDone()) {
                                me.setAction(5);
                            }
                        } else if (me.currentAction == 1) {
                            // When idle time runs out, the next action depends on the last one: 0
                            // leads to 3, 3 leads back to 0 while bounces remain and to 10 after
                            // that, 10 leads to 5, and 7 leads to 0.
                            if (me.actionTimer > 0) {
                                me.actionTimer -= elapsed2;
                            } else if (me.prevAction == 3) {
                                if (me.extraData[3] > 0) {
                                    me.setAction(0);
                                } else {
                                    me.setAction(10);
                                }
                            } else if (me.prevAction == 7) {
                                me.setAction(0);
                            } else if (me.prevAction == 0) {
                                me.setAction(3);
                            } else if (me.prevAction == 10) {
                                me.setAction(5);
                            }
                        } else if (me.currentAction == 5) {
                            // After the wind-up (4000 unless it followed action 6), every summon
                            // with unitId above 100 and health left is killed and marked so its
                            // rewards go to GameWorld.boss.
                            if (me.actionTimer > 0) {
                                me.actionTimer -= elapsed2;
                                me.selectAnimation(5, false, false);
                            } else {
                                for (int j = 0; j < GameWorld.spawnedUnits.size(); j++) {
                                    CombatUnit summon = (CombatUnit) GameWorld.spawnedUnits.elementAt(j);
                                    if (summon.unitId > 100 && summon.health > 0) {
                                        summon.health = 0;
                                        summon.inEnemyCamp = true;
                                        summon.setAction(13);
                                    }
                                }
                                me.setAction(17);
                            }
                        } else if (me.currentAction == 17) {
                            // After 3000 it calls requestRetreat once and moves to recovery.
                            if (me.actionTimer > 0) {
                                me.actionTimer -= elapsed2;
                            } else {
                                me.requestRetreat();
                                me.setAction(7);
                            }
                            me.selectAnimation(17, false, false);
                        } else if (me.currentAction == 7) {
                            // At the end of recovery it plays the music id that setAction(7) chose
                            // from remaining health.
                            if (me.actionTimer > 0) {
                                me.actionTimer -= elapsed2;
                                me.selectAnimation(7, false, false);
                            } else {
                                GameWorld.playMusic(me.extraData[4], -1);
                                me.setAction(1);
                            }
                        } else if (me.currentAction == 3) {
                            // Volley: one projectile per animation loop, with isDeployed as the
                            // once-per-loop flag. setAction(3) offsets the start angle by one
                            // step, and each loop turns it one step the other way. Example: step
                            // 15 and length 3, facing 3, gives loops at a-15, a, a+15 and a+30.
                            if (me.hasActiveRect(1) && !me.isDeployed) {
                                GameWorld.spawnProjectile(me, GameWorld.player);
                                me.isDeployed = true;
                            }
                            if (me.isAnimationDone()) {
                                if (me.extraData[0] < me.extraData[1]) {
                                    me.extraData[0]++;
                                    if (me.direction == 3) {
                                        me.facingAngle += me.extraData[2];
                                    } else if (me.direction == 1) {
                                        me.facingAngle -= me.extraData[2];
                                    }
                                    me.selectAnimation(3, true, false);
                                    me.isDeployed = false;
                                } else {
                                    me.setAction(1);
                                }
                            }
                        } else if (me.currentAction == 0) {
                            // Patrol. A sideways block flips direction and spends one bounce,
                            // going idle while bounces remain. A vertical block picks a side at
                            // random.
                            if (me.blockedX == 1) {
                                me.blockedX = 0;
                                if (me.direction == 3) {
                                    me.direction = 1;
                                } else {
                                    me.direction = 3;
                                }
                                if (me.extraData[3] > 0) {
                                    me.extraData[3]--;
                                    me.setAction(1);
                                }
                            } else {
                                if (me.blockedY == 1) {
                                    me.blockedX = 0;
                                    int side = MathUtil.random(0, 1);
                                    if (side == 0) {
                                        me.direction = 3;
                                    } else {
                                        me.direction = 1;
                                    }
                                }
                                me.selectAnimation(0, false, false);
                            }
                        } else if (me.currentAction == 10) {
                            // Moves to targetX along X and snaps onto it if the next step would
                            // overshoot; it idles once posX equals targetX.
                            if (me.targetX == me.posX) {
                                me.setAction(1);
                            } else if (me.posX < me.targetX && me.posX + me.velX >= me.targetX) {
                                me.posX = me.targetX;
                                me.velX = 0;
                            } else if (me.posX > me.targetX && me.posX + me.velX <= me.targetX) {
                                me.posX = me.targetX;
                                me.velX = 0;
                            }
                            me.selectAnimation(10, false, false);
                        }
                    } else if (me.unitType == 25) {
                        // Boss cycle: 3 summons, 12 waits for its animation, 5 is open to attack,
                        // 17 makes a screen-wide strike, 10 recovers, then back to 3. setAction
                        // loads each phase's timers through loadPhaseTimers.
                        switch (me.currentAction) {
                            case 3: {
                                // When the phase timer runs out the phase-ended flag is set and
                                // the stage's music plays.
                                boolean needWait = false;
                                if (me.extraData[1] > 0) {
                                    me.extraData[1] -= elapsed2;
                                    if (me.extraData[1] <= 0) {
                                        me.extraData[1] = 0;
                                        me.extraData[5] = 1;
                                        GameWorld.playMusic(GameData.phaseMusic[me.extraData[4]], -1);
                                    }
                                }
                                // Each time the summon cooldown expires, the first inactive
                                // follower is placed on a random neighbouring 24-pixel cell around
                                // the player (on the player's own cell if that one is not
                                // walkable), started in action 3, and the cooldown is rearmed.
                                // Summons left drops by one and summons made rises by one even if
                                // no follower was free.
                                if (me.attackCooldown > 0) {
                                    me.attackCooldown -= elapsed2;
                                } else if (me.extraData[2] > 0) {
                                    if (me.linkedUnits != null && me.linkedUnits.length > 0) {
                                        int num5 = me.linkedUnits.length;
                                        for (int i = 0; i < num5; i++) {
                                            CombatUnit summon = me.getFollower(i);
                                            if (!summon.active) {
                                                int offsetX = (MathUtil.random(0, 2) - 1) * 24;
                                                int offsetY = (MathUtil.random(0, 2) - 1) * 24;
                                                if (!GameWorld.isWalkable(false, target.pixelX + offsetX, target.pixelY + offsetY, 12)) {
                                                    offsetX = 0;
                                                    offsetY = 0;
                                                }
                                                summon.setPosition(target.pixelX + offsetX, target.pixelY + offsetY);
                                                summon.setAction(3);
                                                me.attackCooldown = me.growthRate;
                                                summon.followTarget = me;
                                                break;
                                            }
                                        }
                                    }
                                    me.extraData[2]--;
                                    me.extraData[3]++;
                                }
                                // The phase ends only after every summon is spent, the phase timer
                                // has expired and no summons remain alive.
                                if (me.extraData[5] == 1 && GameWorld.spawnedUnits.isEmpty()) {
                                    needWait = true;
                                }
                                if (me.extraData[2] <= 0 && needWait) {
                                    me.setAction(12);
                                }
                                break;
                            }
                            case 5:
                                // A strike flag raised elsewhere is consumed here. Each strike
                                // does 1200 damage and restages the boss: at most 30% health is
                                // stage 2, at most 60% is stage 1. Example: 5000 of 10000 is 50%,
                                // so stage 1.
                                if (GameWorld.bossStruck) {
                                    GameWorld.bossStruck = false;
                                    me.applyDamage(1200, 4);
                                    if (me.health <= ((me.maxHealth * 3) / 10)) {
                                        me.extraData[4] = 2;
                                    } else if (me.health <= ((me.maxHealth * 6) / 10)) {
                                        me.extraData[4] = 1;
                                    } else {
                                        me.extraData[4] = 0;
                                    }
                                    if (me.health <= 0) {
                                        me.setAction(13);
                                        break;
                                    }
                                }
                                // Time open to attack; once it goes negative the strike follows.
                                me.extraData[1] -= elapsed2;
                                if (me.extraData[1] < 0) {
                                    me.setAction(17);
                                }
                                break;
                            case 10:
                                if (me.isAnimationDone()) {
                                    me.setAction(3);
                                }
                                break;
                            case 12:
                                if (me.isAnimationDone()) {
                                    me.setAction(5);
                                }
                                break;
                            case 13:
                                if (me.isAnimationDone()) {
                                    me.setAction(14);
                                }
                                break;
                            case 17:
                                // While the attack rectangle is active, the screen effect is
                                // placed at its offset in screen coordinates.
                                if (me.hasActiveRect(1)) {
                                    GameWorld.beginScreenEffect();
                                    GameWorld.placeScreenEffect((me.pixelX + me.attackOffsetX) - GameWorld.cameraX, (me.pixelY + me.attackOffsetY) - GameWorld.cameraY);
                                }
                                if (me.isAnimationDone()) {
                                    me.setAction(10);
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (me.unitType == 23) {
                        // One-shot hazard: action 3 damages the player on overlap, then action 10
                        // plays out and leaves it inactive with no action.
                        switch (me.currentAction) {
                            case 3: {
                                if (me.attackReaches(target)) {
                                    target.takeDamage(me.rollDamage(), 0, me);
                                }
                                if (me.isAnimationDone()) {
                                    me.setAction(10);
                                }
                                break;
                            }
                            case 10:
                                if (me.isAnimationDone()) {
                                    me.setAction(-1);
                                    me.active = false;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (me.unitType == 24) {
                        // Falling hazard. Each target is hit once per group id: units for a sixth
                        // of the damage, summons for a third, the player in full. A hit on the
                        // player ends this tick's checks.
                        switch (me.currentAction) {
                            case 12: {
                                int num6 = GameWorld.units.length;
                                for (int i = 1; i < num6; i++) {
                                    CombatUnit unit4 = GameWorld.units[i];
                                    if (unit4 != null && unit4.lastTargetGroup != me.abilityState[0] && isCombatType(unit4.unitType) && me.attackReaches(unit4)) {
                                        unit4.applyDamage(me.rollDamage() / 6, 5);
                                        unit4.lastTargetGroup = me.abilityState[0];
                                    }
                                }
                                if (GameWorld.spawnedUnits != null && !GameWorld.spawnedUnits.isEmpty()) {
                                    int num7 = GameWorld.spawnedUnits.size();
                                    for (int i = 0; i < num7; i++) {
                                        CombatUnit unit5 = (CombatUnit) GameWorld.spawnedUnits.elementAt(i);
                                        if (me.attackReaches(unit5) && unit5 != null && unit5.lastTargetGroup != me.abilityState[0] && isCombatType(unit5.unitType)) {
                                            unit5.applyDamage(me.rollDamage() / 3, 5);
                                            unit5.lastTargetGroup = me.abilityState[0];
                                        }
                                    }
                                }
                                if (target.lastTargetGroup != me.abilityState[0] && me.attackReaches(target)) {
                                    target.takeDamage(me.rollDamage(), 0, me);
                                    target.lastTargetGroup = me.abilityState[0];
                                    break;
                                }
                                // It ends once it drops below the bottom of the camera view or
                                // reaches solid ground.
                                if (me.pixelY > GameWorld.cameraY + MathUtil.screenHeight) {
                                    me.setAction(13);
                                    break;
                                }
                                if (GameWorld.isSolidAt(false, me.pixelX, me.pixelY, GameWorld.WALL)) {
                                    me.setAction(13);
                                    me.setVelocity(0, 0);
                                }
                                break;
                            }
                            case 13:
                                if (me.isAnimationDone()) {
                                    me.setAction(14);
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (me.unitType == 26) {
                        // Pressure plate. The player's pixel entering the attack rectangle presses
                        // it, moving the sprite 1 right and 5 down. Release is tested with the
                        // player offset by the same amounts, so the moved rectangle is compared in
                        // its original place, and the sprite is moved back.
                        if (me.currentAction == 1) {
                            if (target.pixelX > me.pixelX + me.attackOffsetX && target.pixelY > me.pixelY + me.attackOffsetY && target.pixelX < me.pixelX + me.attackOffsetX + me.attackWidth && target.pixelY < me.pixelY + me.attackOffsetY + me.attackHeight) {
                                me.pixelY += 5;
                                me.pixelX++;
                                me.setPosition(me.pixelX, me.pixelY);
                                me.setAction(6);
                            }
                        } else if (me.currentAction == 6 && (target.pixelX + 1 <= me.pixelX + me.attackOffsetX || target.pixelY + 5 <= me.pixelY + me.attackOffsetY || target.pixelX + 1 >= me.pixelX + me.attackOffsetX + me.attackWidth || target.pixelY + 5 >= me.pixelY + me.attackOffsetY + me.attackHeight)) {
                            me.pixelY -= 5;
                            me.pixelX--;
                            me.setPosition(me.pixelX, me.pixelY);
                            me.setAction(1);
                        }
                    }
                }
            }
        }
        // Runs even for dead or frozen units and after any early break.
        postUpdate(elapsed);
    }

    /**
     * Compares squared distances in whole pixels, and only strictly inside counts. Example:
     * sightRange 25600 is 100 pixels; offsets 60 and 80 give 10000 - 10000 = 0, which is not
     * within sight.
     */
    private boolean isWithinSight(CombatUnit p) {
        int xx = p.posX - this.posX;
        int yy = p.posY - this.posY;
        if (((xx >> 8) * (xx >> 8)) + ((yy >> 8) * (yy >> 8)) - ((this.sightRange >> 8) * (this.sightRange >> 8)) < 0) {
            return true;
        }
        return false;
    }

    /**
     * Rolls between minDamage and maxDamage, then scales by damageScale tenths; type 0 is also
     * scaled by the player's first attribute through damageTable. It returns 0 while paused.
     * Example: roll 15 with damageScale 10 gives 15.
     */
    private int rollDamage() {
        int damage;
        if (MathUtil.isPaused()) {
            return 0;
        }
        if (this.unitType == 0) {
            damage = MathUtil.random(this.minDamage, this.maxDamage) * this.damageScale / 10 * GameData.damageTable[2][GameWorld.player.attributes[0] - 1] / 10;
        } else {
            damage = MathUtil.random(this.minDamage, this.maxDamage) * this.damageScale / 10;
        }
        return damage;
    }

    /**
     * Settles a hit from the player on this unit and returns true when the hit was taken and
     * handled, which makes tick skip the rest of the state logic.
     */
    private boolean checkPlayerHit(Player p) {
        if (!this.canAct) {
            return false;
        }
        // Type 20 loses 10 health per hit, and only while in action 1, then shows a hit or a
        // death.
        if (this.unitType == 20) {
            if (!((CombatUnit) p).attackReaches(this)) {
                return false;
            }
            GameWorld.showHitEffect(p, this);
            if (this.currentAction == 1) {
                this.health -= 10;
            }
            if (this.health > 0) {
                setAction(6);
            } else {
                setAction(13);
            }
            if (p.hitState == 0) {
                p.hitState = 1;
            }
            return true;
        }
        // Already dying, removed, or in actions 16 or 19: hits are ignored.
        if (this.currentAction == 13 || this.currentAction == 14 || this.currentAction == 16 || this.currentAction == 19) {
            return false;
        }
        boolean hit = false;
        boolean dodged = false;
        // The dodge roll is made only when the attack reaches this unit. The player's dodgeChance
        // against 0 to 99 turns the reaction into action 4 instead of 6, except for type 6.
        if (((CombatUnit) p).attackReaches(this)) {
            int roll = MathUtil.random(0, 99);
            if (p.dodgeChance > roll && this.unitType != 6) {
                dodged = true;
            }
            hit = true;
        }
        // Immunity windows: the rest of a hit stun, a dodge with pursuitTimer left, and exhaustion
        // outside idle.
        if (this.currentAction == 6) {
            if (this.actionTimer > 0) {
                hit = false;
            }
        } else if (this.currentAction == 4 && this.pursuitTimer > 0) {
            hit = false;
        }
        if (this.isExhausted && this.currentAction != 1) {
            hit = false;
        }
        // a deployed shield unit blocks hits coming from the front
        if (this.isDeployed && this.unitType == 3 && hit) {
            if ((this.currentAction == 1 || this.currentAction == 2 || this.currentAction == 0) && isFacing(p)) {
                GameWorld.showHitEffect(p, this);
                setAction(8);
                return true;
            }
            // A second blow arriving from the front during the block is ignored completely.
            if (this.currentAction == 8 && isFacing(p)) {
                hit = false;
            }
        }
        if (!hit) {
            return false;
        }
        GameWorld.showHitEffect(p, this);
        // The damage is rolled with the player's own rollDamage, so the player's damage range and
        // scale apply.
        int damage = ((CombatUnit) p).rollDamage();
        this.health -= damage;
        if (this.health <= 0) {
            setAction(13);
            return true;
        }
        // A surviving unit reacts with a dodge or a stun, and the player's hitState moves from 0
        // to 1 the same way as in the type 20 branch.
        if (dodged) {
            setAction(4);
        } else {
            setAction(6);
        }
        if (p.hitState == 0) {
            p.hitState = 1;
        }
        return true;
    }

    /**
     * Damage from sources other than a direct player hit; it always returns 0 and does nothing
     * while the unit is in action 13, 14 or 16. Hit type 4 knocks the unit down into action 19,
     * except type 25, which only changes state when health drops below zero. Hit type 5 stuns or
     * kills.
     */
    public final int applyDamage(int amount, int hitType) {
        if (this.currentAction != 13 && this.currentAction != 14 && this.currentAction != 16) {
            switch (hitType) {
                case 4:
                    this.health -= amount;
                    if (this.unitType == 25) {
                        if (this.health < 0) {
                            setAction(13);
                        }
                        return 0;
                    }
                    setAction(19);
                    return 0;
                case 5:
                    this.health -= amount;
                    if (this.health > 0) {
                        setAction(6);
                        return 0;
                    }
                    setAction(13);
                    return 0;
                default:
                    return 0;
            }
        }
        return 0;
    }

    /**
     * flashTimer drops by one per call, not by elapsed time.
     */
    public final void postUpdate(int elapsed) {
        if (this.flashTimer > 0) {
            this.flashTimer--;
        }
        super.updateSprite(elapsed);
    }

    /**
     * Percent scaling per difficulty level, indexed from 1. Example: scale 150 turns maxDamage 20
     * into 30. Each call compounds on the last.
     */
    public final void applyDifficulty() {
        this.maxDamage = (this.maxDamage * GameData.difficultyScale[GameWorld.difficulty - 1]) / 100;
        this.minDamage = (this.minDamage * GameData.difficultyScale[GameWorld.difficulty - 1]) / 100;
        this.maxHealth = (this.maxHealth * GameData.difficultyScale[GameWorld.difficulty - 1]) / 100;
        this.health = (this.health * GameData.difficultyScale[GameWorld.difficulty - 1]) / 100;
    }

    /**
     * Adds range * growthRate / 10000 of the value. Example: 2000, range 100, growthRate 20 gives
     * 2000 + 400 = 2400; range 0 returns the value unchanged.
     */
    private int scaleDuration(int val, int range) {
        return val + range * this.growthRate * val / 10000;
    }

    public final void stopMoving() {
        this.velX = 0;
        this.velY = 0;
    }

    /**
     * Changes state. It records prevAction, runs the entry effects for the unit's type, clears
     * detourBudget and reloads actionTimer from the table at the end. It returns the action
     * actually in effect.
     */
    public int setAction(int action) {
        this.prevAction = this.currentAction;
        // Leaving pathfinding frees the path and lowers activeCount; every exit from action 18
        // goes through here.
        if (this.prevAction == 18) {
            this.path = null;
            activeCount--;
        }
        this.currentAction = action;
        if (isCombatType(this.unitType)) {
            switch (this.currentAction) {
                case 1:
                    if (this.prevAction == 6) {
                        stopMoving();
                    }
                    // after being hit the unit may become exhausted, depending on morale and lost health
                    if (!this.isExhausted && (this.prevAction == 6 || this.prevAction == 8 || this.prevAction == 4)) {
                        // Chance of exhaustion grows with morale and lost health. Example: morale
                        // 100, maxHealth 1000, health 400 gives 100 * 600 / 1000 = 60, so a roll
                        // of 0 to 100 below 60 exhausts the unit and cuts morale to 20. Otherwise
                        // morale rises by maxMorale/5 (40 for 200), capped at maxMorale.
                        int chance = this.morale * (this.maxHealth - this.health) / this.maxHealth;
                        if (MathUtil.random(0, 100) < chance) {
                            this.isExhausted = true;
                            this.morale /= 5;
                        } else {
                            if (this.maxMorale < 5) {
                                this.morale++;
                            } else {
                                this.morale += this.maxMorale / 5;
                            }
                            if (this.morale > this.maxMorale) {
                                this.morale = this.maxMorale;
                            }
                        }
                    }
                    selectAnimation(1, false, true);
                    stopMoving();
                    break;
                case 2:
                    // Chasing marks the unit aware and engaged and restarts the blocked-tick
                    // count.
                    this.engaged = true;
                    this.isAware = true;
                    this.retryCount = 0;
                    break;
                case 3:
                    stopMoving();
                    this.aiMode = 0;
                    selectAnimation(3, false, true);
                    break;
                // The knockback pushes against the facing: facing 3 (left, as faceDirection sets
                // it) gets positive velX. In grab mode, a free slot makes the player react with
                // action 23.
                case 4: {
                    stopMoving();
                    int f = GameWorld.player.knockback;
                    selectAnimation(4, false, true);
                    if (tryReserveSlot()) {
                        GameWorld.player.setAction(23);
                    }
                    if (this.direction == 3) {
                        this.velX = f;
                        this.velY = 0;
                    } else if (this.direction == 1) {
                        this.velX = -f;
                        this.velY = 0;
                    } else if (this.direction == 0) {
                        this.velY = f;
                        this.velX = 0;
                    } else if (this.direction == 2) {
                        this.velY = -f;
                        this.velX = 0;
                    }
                    break;
                }
                // Hit stun. In grab mode it lasts the player's stunTime, otherwise the 65535
                // sentinel makes tick wait for the animation. Knockback follows the same direction
                // rule as action 4.
                case 6: {
                    this.isAware = true;
                    stopMoving();
                    if (Player.isGrabMode()) {
                        this.pursuitTimer = GameWorld.player.stunTime;
                    } else {
                        this.pursuitTimer = 65535;
                    }
                    if (tryReserveSlot()) {
                        GameWorld.player.setAction(23);
                    }
                    int f2 = GameWorld.player.knockback;
                    selectAnimation(6, false, true);
                    if (this.direction == 3) {
                        this.velX = f2;
                        this.velY = 0;
                    } else if (this.direction == 1) {
                        this.velX = -f2;
                        this.velY = 0;
                    } else if (this.direction == 0) {
                        this.velY = f2;
                        this.velX = 0;
                    } else if (this.direction == 2) {
                        this.velY = -f2;
                        this.velX = 0;
                    }
                    break;
                }
                // End of an attack clears the queued mode, type 8's stick data and exhaustion.
                case 7:
                    stopMoving();
                    this.aiMode = 0;
                    if (this.unitType == 8) {
                        this.abilityState[0] = 0;
                        this.abilityState[1] = 0;
                        this.abilityState[2] = 0;
                    }
                    this.isExhausted = false;
                    break;
                case 8: {
                    stopMoving();
                    int f3 = GameWorld.player.knockback;
                    selectAnimation(8, false, true);
                    if (this.direction == 3) {
                        this.velX = f3;
                        this.velY = 0;
                    } else if (this.direction == 1) {
                        this.velX = -f3;
                        this.velY = 0;
                    } else if (this.direction == 0) {
                        this.velY = f3;
                        this.velX = 0;
                    } else if (this.direction == 2) {
                        this.velY = -f3;
                        this.velX = 0;
                    }
                    break;
                }
                case 10:
                    this.isAware = false;
                    break;
                case 11:
                    this.engaged = true;
                    break;
                // Reward drops, death sounds for some types, and one decrement of enemyCount. tick
                // never re-enters 13 from 13, so the count drops once per death.
                case 13:
                    stopMoving();
                    if (this.inEnemyCamp) {
                        GameWorld.spawnRewards(this, GameWorld.boss, this.effectA, this.effectB, this.effectC, this.pixelX, this.pixelY);
                    } else {
                        GameWorld.spawnRewards(this, GameWorld.player, this.effectA, this.effectB, this.effectC, this.pixelX, this.pixelY);
                    }
                    selectAnimation(13, true, false);
                    if (this.unitType == 9) {
                        GameWorld.playSound(184550083);
                    }
                    if (this.unitType == 5 || this.unitType == 3 || this.unitType == 4) {
                        GameWorld.playSound(184550116);
                    }
                    if (this.unitType == 6) {
                        GameWorld.playSound(184550115);
                    }
                    GameWorld.enemyCount--;
                    break;
                // Final state: updates stop and the dead flag ends movement in tick.
                case 14:
                    super.active = false;
                    this.isDead = true;
                    break;
                case 15:
                    stopMoving();
                    this.aiMode = 0;
                    // Faces the projectile from the player toward this unit, for selectAnimation
                    // and the spawned shot.
                    this.facingAngle = PathFinder.angleBetween(GameWorld.player.posX, GameWorld.player.posY, this.posX, this.posY);
                    selectAnimation(15, false, true);
                    break;
                case 16:
                    stopMoving();
                    selectAnimation(16, false, true);
                    break;
                case 17:
                    if (this.attackType == 0) {
                        stopMoving();
                        this.aiMode = 0;
                        selectAnimation(17, false, true);
                        break;
                    }
                    // Moving attack: with a clear line to the player (aggro ignores sight range)
                    // it moves along that angle at stepSize. Otherwise it falls back to chasing by
                    // calling setAction(2) recursively, which leaves prevAction reading 17 and the
                    // chase timers loaded.
                    if (this.attackType == 1) {
                        if (checkLineOfSight(GameWorld.player, true, false) == 1) {
                            int ang = PathFinder.angleBetween(GameWorld.player.posX, GameWorld.player.posY, this.posX, this.posY);
                            this.velY = (this.stepSize * MathUtil.sin(ang)) >> 8;
                            this.velX = (this.stepSize * MathUtil.cos(ang)) >> 8;
                            selectAnimation(17, false, true);
                            if (this.unitType == 5) {
                                this.hasPendingAttack = true;
                            }
                            break;
                        }
                        setAction(2);
                        break;
                    }
                    if (this.attackType == 2) {
                        stopMoving();
                        this.aiMode = 0;
                        selectAnimation(17, false, true);
                    }
                    break;
                case 18:
                    activeCount++;
                    break;
                case 19:
                    this.velX = 0;
                    this.velY = 0;
                    selectAnimation(19, true, true);
                    break;
                default:
                    break;
            }
        } else if (this.unitType == 12) {
            switch (this.currentAction) {
                case 2:
                    faceDirection(this.velX, this.velY);
                    break;
                // Striking type 12 deals a fixed 10 damage at once and removes itself.
                case 3:
                    GameWorld.player.takeDamage(10, 1, this);
                    super.active = false;
                    this.collidable = false;
                    break;
                case 13:
                    super.active = false;
                    this.collidable = false;
                    break;
                default:
                    break;
            }
        } else if (this.unitType == 14) {
            switch (this.currentAction) {
                case 6:
                    if (tryReserveSlot()) {
                        GameWorld.player.setAction(23);
                    }
                    break;
                case 13:
                    selectAnimation(13, false, false);
                    GameWorld.spawnRewards(this, GameWorld.player, this.effectA, this.effectB, this.effectC, this.pixelX, this.pixelY);
                    GameWorld.playSound(184550187);
                    break;
                case 14:
                    super.active = false;
                    this.isDead = true;
                    break;
                default:
                    break;
            }
        } else if (this.unitType == 15) {
            switch (this.currentAction) {
                case 13:
                    selectAnimation(13, false, false);
                    break;
                case 14:
                    selectAnimation(14, true, false);
                    break;
                default:
                    break;
            }
        } else if (this.unitType == 16 || this.unitType == 21) {
            switch (this.currentAction) {
                case 1:
                    stopMoving();
                    selectAnimation(1, false, false);
                    break;
                case 3:
                    // The direction comes from behaviorFlags, and velocity is only set if the unit
                    // is at rest, so a run already moving keeps its speed.
                    this.direction = (byte) this.behaviorFlags;
                    if (this.velX == 0 && this.velY == 0) {
                        if (this.direction == 0) {
                            setVelocity(0, -this.stepSize);
                        } else if (this.direction == 2) {
                            setVelocity(0, this.stepSize);
                        } else if (this.direction == 3) {
                            setVelocity(-this.stepSize, 0);
                        } else if (this.direction == 1) {
                            setVelocity(this.stepSize, 0);
                        }
                    }
                    selectAnimation(3, false, false);
                    break;
                case 5:
                    selectAnimation(5, true, false);
                    break;
                case 6:
                    stopMoving();
                    selectAnimation(6, false, false);
                    break;
                case 13:
                    stopMoving();
                    selectAnimation(13, false, false);
                    // A type 16 trap leaves behind a type 1 unit, given unitId 10000 and added to
                    // spawnedUnits.
                    if (this.unitType == 16) {
                        CombatUnit spawned = GameWorld.spawnUnit(1, this.pixelX, this.pixelY, 1000);
                        spawned.unitId = 10000;
                        spawned.active = true;
                        GameWorld.spawnedUnits.addElement(spawned);
                    }
                    break;
                default:
                    break;
            }
        } else if (this.unitType == 17) {
            // Type 17 stops on every transition; its animations use the local indices listed here.
            stopMoving();
            switch (this.currentAction) {
                case 1:
                    selectAnimation(7, true, false);
                    break;
                case 3:
                    selectAnimation(5, true, false);
                    break;
                default:
                    break;
            }
        } else if (this.unitType == 18) {
            stopMoving();
            switch (this.currentAction) {
                case 1:
                    // Removes every entry holding this id from capturedIds.
                    for (int i = 0; i < GameWorld.capturedIds.length; i++) {
                        if (GameWorld.capturedIds[i] == this.unitId) {
                            GameWorld.capturedIds[i] = -1;
                        }
                    }
                    selectAnimation(1, true, false);
                    break;
                case 6:
                    // Takes the first free slot (-1); if none is free the id is not recorded.
                    for (int i2 = 0; i2 < GameWorld.capturedIds.length; i2++) {
                        if (GameWorld.capturedIds[i2] == -1) {
                            GameWorld.capturedIds[i2] = this.unitId;
                            break;
                        }
                    }
                    selectAnimation(6, true, false);
                    break;
                default:
                    break;
            }
        } else if (this.unitType == 20) {
            stopMoving();
            switch (this.currentAction) {
                case 1:
                    selectAnimation(1, true, false);
                    break;
                case 6:
                    selectAnimation(6, true, false);
                    break;
                case 13:
                    // Killing this unit also puts its first linked unit into action 13.
                    if (this.linkedUnits != null && this.linkedUnits.length != 0) {
                        GameWorld.units[this.linkedUnits[0]].setAction(13);
                    }
                    selectAnimation(13, true, false);
                    break;
                default:
                    break;
            }
        } else if (this.unitType == 19) {
            // Blocks others only while in action 1 or 13; every other transition clears the flag.
            this.isDeployed = false;
            switch (this.currentAction) {
                case 1:
                    this.isDeployed = true;
                    selectAnimation(1, true, false);
                    break;
                case 13:
                    this.isDeployed = true;
                    selectAnimation(13, true, false);
                    GameWorld.playSound(184550080);
                    break;
                default:
                    break;
            }
        } else if (this.unitType == 23) {
            if (this.currentAction == 3) {
                super.active = true;
                selectAnimation(3, true, false);
            } else if (this.currentAction == 10) {
                selectAnimation(10, true, false);
            }
        } else if (this.unitType == 25) {
            switch (this.currentAction) {
                case 3:
                    loadPhaseTimers(this.extraData[4]);
                    selectAnimation(3, true, true);
                    break;
                case 5:
                    loadPhaseTimers(this.extraData[4]);
                    selectAnimation(5, true, true);
                    break;
                case 10:
                    selectAnimation(10, true, false);
                    break;
                case 12:
                    selectAnimation(12, true, false);
                    break;
                case 13:
                    selectAnimation(13, true, false);
                    break;
                case 17:
                    selectAnimation(17, true, false);
                    break;
                default:
                    break;
            }
        } else if (this.unitType == 10) {
            switch (this.currentAction) {
                case 0:
                    // A vertical facing is replaced by a random horizontal one, and patrol
                    // velocity follows it.
                    if (this.direction == 0 || this.direction == 2) {
                        if (MathUtil.random(0, 1) == 0) {
                            this.direction = 3;
                        } else {
                            this.direction = 1;
                        }
                    }
                    if (this.direction == 3) {
                        this.velX = -this.stepSize;
                    } else {
                        this.velX = this.stepSize;
                    }
                    selectAnimation(0, true, false);
                    break;
                case 1:
                    stopMoving();
                    selectAnimation(1, true, false);
                    GameWorld.bossTimer = 0;
                    break;
                case 3:
                    // Starts a volley: shot count reset, aimed at the player, then set back one
                    // step against the direction of sweep.
                    this.isDeployed = false;
                    this.extraData[0] = 0;
                    selectAnimation(3, true, false);
                    this.facingAngle = PathFinder.angleBetween(GameWorld.player.posX, GameWorld.player.posY, this.posX, this.posY);
                    if (this.direction == 3) {
                        this.facingAngle -= this.extraData[2];
                    } else if (this.direction == 1) {
                        this.facingAngle += this.extraData[2];
                    }
                    break;
                case 5:
                    selectAnimation(5, true, false);
                    break;
                case 6:
                    if (tryReserveSlot()) {
                        GameWorld.player.setAction(23);
                    }
                    selectAnimation(6, true, false);
                    break;
                case 7:
                    // The health percentage sets the bounce count and music for the next cycle.
                    // Example: 2500 of 10000 is 25%, below 30, so 4 bounces and music 102.
                    Display.resetVibration();
                    Display.vibrate(30, 20);
                    stopMoving();
                    selectAnimation(7, false, false);
                    if ((this.health * 100) / this.maxHealth < 30) {
                        this.extraData[3] = 4;
                        this.extraData[4] = 102;
                    } else if ((this.health * 100) / this.maxHealth < 60) {
                        this.extraData[3] = 4;
                        this.extraData[4] = 101;
                    } else {
                        this.extraData[3] = 2;
                        this.extraData[4] = 100;
                    }
                    break;
                case 10:
                    if (this.direction == 3) {
                        this.velX = -this.stepSize;
                    } else {
                        this.velX = this.stepSize;
                    }
                    selectAnimation(10, true, false);
                    break;
                case 13:
                    stopMoving();
                    selectAnimation(13, true, false);
                    GameWorld.playSound(184550083);
                    break;
                case 17:
                    stopMoving();
                    selectAnimation(17, true, false);
                    break;
                case 20:
                    selectAnimation(20, true, false);
                    break;
                default:
                    break;
            }
        } else if (this.unitType == 22) {
            // Type 22 resumes updates in action 5, and in 14 becomes an active, deployed blocker.
            if (this.currentAction == 5) {
                this.isFrozen = false;
            } else if (this.currentAction == 3) {
                playAnimation(1, true, false);
            } else if (this.currentAction == 14) {
                super.active = true;
                this.isDeployed = true;
                playAnimation(2, true, false);
            }
        } else if (this.unitType == 24) {
            if (this.currentAction == 12) {
                setVelocity(0, this.stepSize);
                selectAnimation(12, true, false);
            } else if (this.currentAction == 13) {
                setVelocity(0, this.stepSize);
                selectAnimation(13, true, false);
            }
        }
        CombatUnit me = this;
        // Cleared on every transition, so leash detours never carry over from one state to the
        // next.
        me.detourBudget = 0;
        if (isCombatType(me.unitType)) {
            switch (me.currentAction) {
                case 0:
                    me.actionTimer = me.scaleDuration(2000, 100);
                    break;
                case 1:
                    // A pause after evading is half as long. Type 8 coming out of a chase gets no
                    // pause, so it attacks on the next tick.
                    if (me.prevAction == 12) {
                        me.actionTimer = me.scaleDuration(500, 100);
                    } else {
                        me.actionTimer = me.scaleDuration(1000, 100);
                    }
                    if (me.unitType == 8 && me.prevAction == 2) {
                        me.actionTimer = 0;
                    }
                    if (me.isExhausted) {
                        me.actionTimer = 0;
                    }
                    break;
                case 2:
                    me.actionTimer = me.scaleDuration(1500, 100);
                    break;
                // Both the dodge window and the pursuit window start at 2000, and only the first
                // grows with growthRate.
                case 4:
                    me.actionTimer = me.scaleDuration(2000, 100);
                    me.pursuitTimer = me.scaleDuration(2000, 0);
                    break;
                case 6:
                    me.actionTimer = me.scaleDuration(130, 0);
                    break;
                case 8:
                    me.actionTimer = me.scaleDuration(130, 0);
                    break;
                // Only a sidestep from wandering gets a fresh timer; other sidesteps keep the
                // previous value.
                case 11:
                    if (me.prevAction == 0) {
                        me.actionTimer = me.scaleDuration(200, 0);
                    }
                    break;
                // Death lasts 4000 scaled, and tick counts it down before removing the unit.
                case 13:
                    me.actionTimer = me.scaleDuration(4000, 0);
                    break;
                // Only attackType 1, which moves, gets a duration; the others end with their
                // animation.
                case 17:
                    if (me.attackType == 0) {
                        me.actionTimer = 0;
                    } else if (me.attackType == 1) {
                        me.actionTimer = me.scaleDuration(1000, 0);
                    } else {
                        me.actionTimer = 0;
                    }
                    break;
                default:
                    me.actionTimer = 0;
                    break;
            }
        } else if (me.unitType == 10) {
            // Type 10 sets only the timers listed; for others it keeps its old value except for
            // the zeroing default.
            switch (me.currentAction) {
                case 0:
                    me.actionTimer = 0;
                    break;
                case 1:
                    if (me.prevAction == 7) {
                        me.actionTimer = 1000;
                    }
                    break;
                case 5:
                    if (me.prevAction != 6) {
                        me.actionTimer = 4000;
                    }
                    break;
                case 6:
                    break;
                case 7:
                    me.actionTimer = 2000;
                    break;
                case 13:
                    me.actionTimer = 2000;
                    break;
                case 17:
                    me.actionTimer = 3000;
                    break;
                default:
                    me.actionTimer = 0;
                    break;
            }
        } else if (me.unitType == 14) {
            switch (me.currentAction) {
                case 6:
                    me.actionTimer = 200;
                    break;
                default:
                    me.actionTimer = 0;
                    break;
            }
        } else if (me.unitType == 17) {
            switch (me.currentAction) {
                case 1:
                    if ((me.behaviorFlags & 1) == 1) {
                        me.actionTimer = me.growthRate;
                    }
                    break;
                case 3:
                    if ((me.behaviorFlags & 1) == 1) {
                        me.actionTimer = me.idleDuration;
                    }
                    break;
                // Followers time their wind-up from the leader: half its pursuitTimer with flag 2,
                // or pursuitTimer plus 400.
                case 5:
                    if ((me.behaviorFlags & 1) == 1) {
                        me.actionTimer = me.pursuitTimer;
                    } else if ((me.behaviorFlags & 2) == 2) {
                        me.actionTimer = me.followTarget.pursuitTimer / 2;
                    } else {
                        me.actionTimer = me.followTarget.pursuitTimer + 400;
                    }
                    break;
                case 7:
                    if ((me.behaviorFlags & 1) == 1) {
                        me.actionTimer = me.pursuitTimer;
                    } else if ((me.behaviorFlags & 2) == 2) {
                        me.actionTimer = me.followTarget.pursuitTimer;
                    } else {
                        me.actionTimer = me.followTarget.pursuitTimer + 400;
                    }
                    break;
                default:
                    break;
            }
        } else if (me.unitType == 18) {
            switch (me.currentAction) {
                case 6:
                    me.actionTimer = me.growthRate;
                    break;
                default:
                    break;
            }
        } else if (me.unitType == 20) {
            switch (me.currentAction) {
                case 1:
                    me.actionTimer = me.growthRate;
                    break;
                default:
                    break;
            }
        }
        return this.currentAction;
    }

    /**
     * Sets velocity toward another unit, or toward home when passed itself. It returns 0 while
     * moving, 1 when both unit and target are past the leash and no detour budget is left, and 2
     * when in range, held in place, or home.
     */
    private int steerToward(CombatUnit other, int elapsed) {
        if (other != this) {
            int dx = (other.posX - this.posX) >> 8;
            int dy = (other.posY - this.posY) >> 8;
            // Range test in whole pixels shifted back to fixed point, against attackRange.
            if (MathUtil.sqrt(dx * dx + dy * dy) << 8 > this.attackRange) {
                int dis = MathUtil.sqrt(dx * dx + dy * dy);
                // Both this unit and the target must be at least leashRange from home, Manhattan
                // in fixed point. With detourBudget at zero, as setAction leaves it, the first
                // such tick returns 1.
                if (this.leashRange > 0 && Math.abs(this.posX - this.targetX) + Math.abs(this.posY - this.targetY) >= this.leashRange
                        && Math.abs(other.posX - this.targetX) + Math.abs(other.posY - this.targetY) >= this.leashRange) {
                    if (this.detourBudget <= 0) {
                        this.velX = 0;
                        this.velY = 0;
                        this.detourBudget = 0;
                        return 1;
                    }
                    this.detourBudget -= elapsed;
                }
                if (dis == 0) {
                    this.velX = 0;
                    this.velY = 0;
                    return 2;
                }
                // Normalised chase speed. Example: offsets 30 and 40 give dis 50, so moveSpeed 500
                // becomes velocity 300 and 400.
                this.velX = dx * this.moveSpeed / dis;
                this.velY = dy * this.moveSpeed / dis;
                // Units holding position compute the heading but never move, and report arrival so
                // callers go idle.
                if ((this.behaviorFlags & 1) == 1 && this.unitType != 12) {
                    this.velX = 0;
                    this.velY = 0;
                    return 2;
                }
                return 0;
            }
            return 2;
        }
        // heading back to the home position
        int homeDx = this.targetX - this.posX;
        int homeDy = this.targetY - this.posY;
        int homeDist = Math.abs(homeDx) + Math.abs(homeDy);
        if (homeDist > this.stopDistance) {
            // Home run at twice moveSpeed, normalised by Manhattan distance. Example: offsets 3000
            // and 1000, distance 4000, moveSpeed 400 give 600 and 200.
            this.velX = homeDx * this.moveSpeed / homeDist << 1;
            this.velY = homeDy * this.moveSpeed / homeDist << 1;
            return 0;
        }
        return 2;
    }

    /**
     * Tests this unit's body rectangle against the other unit; always false while paused.
     */
    private boolean bodyTouches(CombatUnit p) {
        if (MathUtil.isPaused()) {
            return false;
        }
        int rx = this.pixelX + this.bodyOffsetX;
        int ry = this.pixelY + this.bodyOffsetY;
        return p.intersects(rx, ry, this.bodyWidth, this.bodyHeight);
    }

    /**
     * Sets a velocity to get away from p and returns how long to keep it: 500 inside half the
     * distance, 1000 inside a quarter, -1 when too far, immobile or at the leash limit. Example:
     * distance 49152 means under 24576 for 500 and under 12288 for 1000.
     */
    private int planEvade(CombatUnit p, int distance) {
        if (this.moveSpeed != 0) {
            int dist = Math.abs(p.posX - this.posX) + Math.abs(p.posY - this.posY);
            if (dist < distance / 2) {
                int leash;
                // Leash stage from Manhattan distance to home: past the leash allows nothing, past
                // half allows only a sidestep, closer allows backing straight away.
                if (this.leashRange > 0) {
                    int leashdis = Math.abs(this.targetX - this.posX) + Math.abs(this.targetY - this.posY);
                    if (leashdis >= this.leashRange) {
                        leash = 0;
                    } else if (leashdis >= this.leashRange / 2) {
                        leash = 1;
                    } else {
                        leash = 2;
                    }
                } else {
                    leash = 2;
                }
                if (leash == 0) {
                    return -1;
                }
                int mode2 = 1;
                if (dist < distance / 4) {
                    mode2 = 2;
                }
                int vx = p.pixelX - this.pixelX;
                int vy = p.pixelY - this.pixelY;
                int len = Math.max(1, MathUtil.sqrt((vx * vx) + (vy * vy)));
                // near the leash limit sidestep, otherwise back away
                if (leash == 1) {
                    // Sidestep is the away vector turned a quarter turn; both keep moveSpeed
                    // length.
                    this.velX = -this.moveSpeed * vy / len;
                    this.velY = this.moveSpeed * vx / len;
                } else {
                    this.velX = -this.moveSpeed * vx / len;
                    this.velY = -this.moveSpeed * vy / len;
                }
                return mode2 * 500;
            }
        }
        return -1;
    }

    /**
     * Any overlap of the current attack rectangle with p counts, unless the cooldown is running or
     * the frame has no attack rectangle.
     */
    private boolean attackReaches(CombatUnit p) {
        if (this.attackCooldown > 0) {
            return false;
        }
        if (this.attackWidth == 0 || this.attackHeight == 0) {
            return false;
        }
        int rx = this.pixelX + this.attackOffsetX;
        int ry = this.pixelY + this.attackOffsetY;
        return p.intersects(rx, ry, this.attackWidth, this.attackHeight);
    }

    /**
     * Chooses a detour around whatever blocked the last move and sets a tile lock that tick waits
     * for before steering again. It always returns 0.
     */
    private int avoidObstacle(int goalX, int goalY) {
        if (MathUtil.isStepLocked()) {
            return 0;
        }
        // Blocked on both axes: velocity (x, y) becomes (-y, -x) and the flags are cleared.
        if (this.blockedX == 1 && this.blockedY == 1) {
            int temp = this.velX;
            this.velX = -this.velY;
            this.velY = -temp;
            this.blockedX = 0;
            this.blockedY = 0;
        } else {
            // Vertical block. Scans from the unit's 12-pixel tile in its direction of travel to
            // the first blocked row. It measures how far left that row stays blocked (gapLeft)
            // and how far the unit's own row is open to the left (wall), and goes right when the
            // left gap is farther than the open run.
            if (this.blockedY == 1) {
                int tx = this.pixelX / 12;
                int ty = this.pixelY / 12;
                int scanX = tx;
                int scanY = ty;
                this.tileLockX = tx;
                if (this.velY > 0) {
                    for (; GameWorld.isWalkable(true, tx, scanY, 12); scanY++) {
                    }
                } else if (this.velY < 0) {
                    for (; GameWorld.isWalkable(true, tx, scanY, 12); scanY--) {
                    }
                }
                int gapLeft = 0;
                int gapRight = 0;
                int wall = 0;
                int left = 1;
                // Scans stop at 6 tiles, so a count of 6 means no gap was found within reach.
                for (; !GameWorld.isWalkable(true, scanX, scanY, 12); scanX--) {
                    if (gapLeft > 5) {
                        gapLeft = 6;
                        break;
                    }
                    gapLeft++;
                }
                for (int x = tx; GameWorld.isWalkable(true, x, ty, 12); x--) {
                    if (wall > 5) {
                        wall = 6;
                        break;
                    }
                    wall++;
                }
                if (gapLeft > wall) {
                    left = 0;
                }
                for (int x = tx; !GameWorld.isWalkable(true, x, scanY, 12); x++) {
                    if (gapRight > 5) {
                        gapRight = 6;
                        break;
                    }
                    gapRight++;
                }
                // The goal lies one tile past the gap, so the unit clears the obstacle's edge.
                // Example: gapLeft 2 moves the lock three columns left.
                gapRight++;
                gapLeft++;
                if (left != 0) {
                    this.tileLockX -= gapLeft;
                    this.velX = -this.stepSize;
                } else {
                    this.tileLockX += gapRight;
                    this.velX = this.stepSize;
                }
                if (this.tileLockX < 0) {
                    this.tileLockX = 0;
                }
                this.velY = 0;
                return 0;
            }
            // Horizontal block, mirrored: it measures the gap above (gapUp) and below (gapDown)
            // the blocking column against the open run in the unit's own column.
            if (this.blockedX == 1) {
                int tx = this.pixelX / 12;
                int ty = this.pixelY / 12;
                int scanX = tx;
                int scanY = ty;
                this.tileLockY = ty;
                if (this.velX > 0) {
                    for (; GameWorld.isWalkable(true, scanX, ty, 12); scanX++) {
                    }
                } else if (this.velX < 0) {
                    for (; GameWorld.isWalkable(true, scanX, ty, 12); scanX--) {
                    }
                }
                int gapUp = 0;
                int gapDown = 0;
                int wallUp = 0;
                int wallDown = 0;
                int up = 1;
                int down = 1;
                // Both scans stop after 6 tiles; after the increments below, 7 marks a side with
                // no gap in reach.
                for (; !GameWorld.isWalkable(true, scanX, scanY, 12) && gapUp <= 5; gapUp++, scanY--) {
                }
                for (int y = ty; GameWorld.isWalkable(true, tx, y, 12); y--) {
                    if (wallUp > 5) {
                        wallUp = 6;
                        break;
                    }
                    wallUp++;
                }
                if (gapUp > wallUp) {
                    up = 0;
                }
                int downY = ty;
                for (; !GameWorld.isWalkable(true, scanX, downY, 12) && gapDown <= 5; gapDown++, downY++) {
                }
                int y = ty;
                for (; GameWorld.isWalkable(true, tx, y, 12) && wallDown <= 5; wallDown++, y++) {
                }
                if (gapDown > wallDown) {
                    down = 0;
                }
                gapUp++;
                gapDown++;
                // When neither side wins, the side toward the target's Y is tried first, unless it
                // has no gap in reach.
                if (up == 0 && down == 0) {
                    if (this.posY >= goalY) {
                        if (gapUp != 7) {
                            this.tileLockY -= gapUp;
                            this.velY = -this.stepSize;
                        } else {
                            this.tileLockY += gapDown;
                            this.velY = this.stepSize;
                        }
                    } else if (gapDown == 7) {
                        this.tileLockY -= gapUp;
                        this.velY = -this.stepSize;
                    } else {
                        this.tileLockY += gapDown;
                        this.velY = this.stepSize;
                    }
                } else if (up != 0) {
                    this.tileLockY -= gapUp;
                    this.velY = -this.stepSize;
                } else {
                    this.tileLockY += gapDown;
                    this.velY = this.stepSize;
                }
                if (this.tileLockY < 0) {
                    this.tileLockY = 0;
                }
                this.velX = 0;
                return 0;
            }
        }
        return 0;
    }

    /**
     * Returns 1 for a clear line of 12-pixel tiles to p, 2 when a tile in between is not passable,
     * and 0 when out of sight or when a locked arena excludes this unit. aggro skips the sight
     * radius; isDefense goes to every tile test.
     */
    public final int checkLineOfSight(CombatUnit p, boolean aggro, boolean isDefense) {
        if (!GameWorld.arenaLocked || (this.pixelX >= GameWorld.arenaLeft && this.pixelX <= GameWorld.arenaRight && this.pixelY >= GameWorld.arenaTop && this.pixelY <= GameWorld.arenaBottom)) {
            if (!isWithinSight(p) && !aggro) {
                return 0;
            }
            int sx = this.pixelX / 12;
            int sy = this.pixelY / 12;
            int ex = p.pixelX / 12;
            int ey = p.pixelY / 12;
            int dx = ex - sx;
            int dy = ey - sy;
            int incX = dx > 0 ? 1 : -1;
            int incY = dy > 0 ? 1 : -1;
            int dx2 = 2 * Math.abs(dx);
            int dy2 = 2 * Math.abs(dy);
            // The starting tile is checked first, so a unit standing in an impassable tile never
            // sees anything.
            if (!GameWorld.isPassable(true, sx, sy, 12, isDefense)) {
                return 2;
            }
            // walk the tile line between both units
            if (dy2 > dx2) {
                int err = (dx2 << 1) - dy2;
                while (sy != ey) {
                    if (err >= 0) {
                        sx += incX;
                        err -= dy2;
                    }
                    sy += incY;
                    err += dx2;
                    if (!GameWorld.isPassable(true, sx, sy, 12, isDefense)) {
                        return 2;
                    }
                }
            } else {
                // Stepping along the longer axis. Example: from (0,0) to (3,1), err2 starts at -2;
                // the tiles visited are (1,0), (2,1) and (3,1), with the end tile included.
                int err2 = (dy2 << 1) - dx2;
                while (sx != ex) {
                    if (err2 >= 0) {
                        sy += incY;
                        err2 -= dx2;
                    }
                    sx += incX;
                    err2 += dy2;
                    if (!GameWorld.isPassable(true, sx, sy, 12, isDefense)) {
                        return 2;
                    }
                }
            }
            return 1;
        }
        return 0;
    }

    /**
     * Draws the sprite and, for live combat units, a health bar above it.
     */
    public void drawUnit(Graphics g, int cx, int cy) {
        if (this.unitType != 15) {
            boolean displayHpBar = false;
            if (isCombatType(this.unitType)) {
                if (this.unitType != 20) {
                    // Bar mode 2 shows every combat unit in a live action; mode 1 shows only units
                    // that have become aware.
                    if (MathUtil.hpBarMode == 2) {
                        if (this.currentAction >= 0 && this.currentAction != 13 && this.currentAction != 14) {
                            displayHpBar = true;
                        }
                    } else if (MathUtil.hpBarMode == 1 && this.isAware) {
                        displayHpBar = true;
                    }
                } else {
                    displayHpBar = true;
                }
                if (this.health > 0 && displayHpBar) {
                    updateFrameBounds();
                    // A 34 by 5 black box starting 16 pixels left of the unit, lifted by
                    // heightOffset and the drawing offset.
                    int x = (cx - 16) + this.pixelX;
                    int y = ((cy + PathFinder.drawOffsetY) - 6) - this.heightOffset + this.pixelY;
                    g.setColor(0);
                    g.fillRect(x, y, 34, 5);
                    g.setColor(16711680);
                    // Red fill proportional to health over 32 pixels. Example: 500 of 1000 fills
                    // 16.
                    g.fillRect(x + 1, y + 1, 32 * this.health / this.maxHealth, 3);
                }
            }
        }
        drawSprite(g, cx, cy);
    }

    /**
     * Direction codes: 0 up, 2 down, 3 left, 1 right. The larger component wins, ties go
     * horizontal, and a zero vector leaves the direction unchanged.
     */
    private void faceDirection(int dx, int dy) {
        if (Math.abs(dy) > Math.abs(dx)) {
            if (dy < 0) {
                this.direction = 0;
            } else {
                this.direction = 2;
            }
        } else if (dx != 0) {
            if (dx < 0) {
                this.direction = 3;
            } else {
                this.direction = 1;
            }
        }
    }

    /**
     * Picks and starts the animation for an action. Types 25 and 10 use fixed tables; combat types
     * add the direction to a base index and map it through MathUtil.animIndex; other types use
     * local indices. resetDir turns the unit toward the player, or toward its velocity for moving
     * actions.
     */
    private void selectAnimation(int action, boolean forced, boolean resetDir) {
        boolean turn = false;
        int extraAnim = -1;
        int baseAnim = -1;
        int transform = 0;
        boolean run = false;
        int dir = 1;
        int px = 0;
        int py = 0;
        if (GameWorld.player != null) {
            px = GameWorld.player.posX - this.posX;
            py = GameWorld.player.posY - this.posY;
        }
        // Type 25's table depends on currentAction rather than the argument; attack animation 4, 5
        // or 6 follows the health stage.
        if (this.unitType == 25) {
            switch (this.currentAction) {
                case 3:
                    playAnimation(11, forced, true);
                    return;
                case 5:
                    playAnimation(2, forced, true);
                    return;
                case 10:
                    playAnimation(1, forced, false);
                    return;
                case 12:
                    playAnimation(0, forced, false);
                    return;
                case 13:
                    playAnimation(10, forced, false);
                    break;
                case 17: {
                    int atkAnim = -1;
                    if (this.extraData[4] == 0) {
                        atkAnim = 4;
                    } else if (this.extraData[4] == 1) {
                        atkAnim = 5;
                    } else if (this.extraData[4] == 2) {
                        atkAnim = 6;
                    }
                    playAnimation(atkAnim, forced, false);
                    return;
                }
                default:
                    break;
            }
            return;
        }
        if (this.unitType == 10) {
            if (action == 0 || action == 10) {
                if (this.direction == 3) {
                    playAnimation(4, forced, false);
                } else {
                    // Facing right reuses the left-facing walk animation with transform 2.
                    playAnimationWithTransform(4, forced, false, 2);
                }
                return;
            } else if (action == 6) {
                playAnimation(8, forced, false);
                return;
            } else if (action == 1) {
                playAnimation(0, forced, false);
                return;
            } else if (action == 3) {
                if (this.direction == 3) {
                    playAnimation(1, forced, false);
                } else if (this.direction == 1) {
                    playAnimation(2, forced, false);
                } else {
                    playAnimation(1, forced, false);
                }
                return;
            } else if (action == 5) {
                playAnimation(6, forced, false);
                return;
            } else if (action == 17) {
                playAnimation(5, forced, false);
                return;
            } else if (action == 7) {
                playAnimation(7, forced, false);
                return;
            } else if (action == 13) {
                // The death animation is never restarted once it is playing.
                if (!isPlayingAnimation(9)) {
                    playAnimation(9, forced, false);
                }
                return;
            } else if (action == 20) {
                playAnimation(12, forced, false);
                return;
            } else {
                return;
            }
        }
        if (isCombatType(this.unitType)) {
            switch (action) {
                case 0:
                case 1:
                case 2:
                    // Moving actions face their velocity and pick the walking base; type 8 passes
                    // true as the repeat flag.
                    px = this.velX;
                    py = this.velY;
                    if (this.velY == 0 && this.velX == 0) {
                        baseAnim = 0;
                    } else {
                        baseAnim = 4;
                    }
                    if (this.unitType == 8) {
                        run = true;
                    }
                    break;
                case 3:
                    baseAnim = 8;
                    if (this.unitType == 5) {
                        baseAnim = 44;
                    }
                    if (this.unitType == 2 && this.phase == 3) {
                        this.phase = 1;
                    }
                    break;
                case 4:
                    baseAnim = 12;
                    break;
                case 6:
                    baseAnim = 16;
                    break;
                case 8:
                    if (this.unitType == 3) {
                        baseAnim = 44;
                        dir = 1;
                    }
                    break;
                case 10:
                    px = this.velX;
                    py = this.velY;
                    baseAnim = 4;
                    if (this.unitType == 8) {
                        run = true;
                    }
                    if (this.unitType == 6) {
                        dir = 0;
                    }
                    break;
                case 13:
                    baseAnim = 20;
                    // These types use one death animation for every direction.
                    if (this.unitType == 1 || this.unitType == 2 || this.unitType == 3 || this.unitType == 4) {
                        dir = 0;
                    }
                    if (this.unitType == 2) {
                        if (this.phase == 1) {
                            this.phase = 3;
                        }
                        // death sequence is chained through animations 12, 25, 26 and 27
                        if (isPlayingAnimation(12)) {
                            baseAnim = -1;
                            if (isAnimationDone()) {
                                extraAnim = 25;
                            }
                            break;
                        }
                        if (isPlayingAnimation(25)) {
                            baseAnim = -1;
                            if (isAnimationDone()) {
                                extraAnim = 26;
                                run = true;
                            }
                            break;
                        }
                        if (isPlayingAnimation(26)) {
                            baseAnim = -1;
                            // The last step of type 2's death waits until under 500 of the death
                            // timer remains.
                            if (this.actionTimer < 500) {
                                extraAnim = 27;
                            }
                            break;
                        }
                        if (isPlayingAnimation(27)) {
                            baseAnim = -1;
                        }
                    }
                    break;
                case 15:
                    if (this.unitType == 4) {
                        // Type 4 aims through local indices picked from the angle sector. Sectors
                        // 0 to 11 use 18 minus half the sector, facing 1 with transform 2; higher
                        // sectors use 12 plus half minus 6, facing 3. Example: sector 4 gives 16,
                        // sector 14 gives 13.
                        int ax = PathFinder.angleSector(this.facingAngle);
                        dir = 0;
                        if (ax >= 0 && ax < 12) {
                            extraAnim = 18 - (ax >> 1);
                            this.direction = 1;
                            turn = true;
                            break;
                        }
                        extraAnim = 12 + (ax >> 1) - 6;
                        this.direction = 3;
                        break;
                    }
                    if (this.unitType == 5) {
                        baseAnim = 8;
                        break;
                    }
                    if (this.unitType == 9) {
                        baseAnim = 24;
                    }
                    break;
                case 16:
                    baseAnim = 28;
                    break;
                case 17:
                    baseAnim = 24;
                    if (this.unitType == 2 && this.phase == 3) {
                        this.phase = 1;
                    }
                    break;
                case 19:
                    // Follow-up after the index 40 animation: 32 if still alive, 36 if dead.
                    if (isPlayingAnimation(MathUtil.animIndex(this.unitType, 40))) {
                        if (this.health > 0) {
                            baseAnim = 32;
                        } else {
                            baseAnim = 36;
                        }
                    } else {
                        baseAnim = 40;
                    }
                    dir = 0;
                    break;
                default:
                    break;
            }
        } else {
            // Non-combat animations are never offset by direction.
            dir = 0;
            if (action != 0 && action != 2 && action != 1) {
                if (action == 3) {
                    if (this.unitType == 16) {
                        if (this.direction != 1 && this.direction != 3) {
                            extraAnim = 3;
                        } else {
                            extraAnim = 5;
                        }
                    } else if (this.unitType == 21) {
                        extraAnim = 1;
                    } else if (this.unitType == 17) {
                        extraAnim = 2;
                    } else if (this.unitType == 23) {
                        extraAnim = 1;
                    }
                } else if (action == 5) {
                    if (this.unitType == 17) {
                        extraAnim = 1;
                    } else if (this.unitType == 21) {
                        extraAnim = 7;
                    }
                } else if (action == 7) {
                    if (this.unitType == 17) {
                        extraAnim = 3;
                    }
                } else if (action == 6) {
                    if (this.unitType == 16) {
                        if (this.direction != 1 && this.direction != 3) {
                            extraAnim = 2;
                        } else {
                            extraAnim = 7;
                        }
                    } else if (this.unitType == 21) {
                        extraAnim = 2;
                    } else if (this.unitType == 18) {
                        extraAnim = 2;
                    } else if (this.unitType == 20) {
                        extraAnim = 1;
                    }
                } else if (action != 16) {
                    if (action == 10) {
                        px = this.velX;
                        py = this.velY;
                        if (this.unitType == 23) {
                            extraAnim = 3;
                        }
                    } else if (action == 14) {
                        if (this.unitType == 15) {
                            extraAnim = 2;
                        }
                    } else if (action == 13) {
                        if (this.unitType == 14) {
                            if (!isPlayingAnimation(1) && !isPlayingAnimation(3)) {
                                if (isPlayingAnimation(0)) {
                                    extraAnim = 1;
                                } else if (isPlayingAnimation(2)) {
                                    extraAnim = 3;
                                }
                            }
                        } else if (this.unitType == 15) {
                            extraAnim = 1;
                        } else if (this.unitType == 16) {
                            if (this.direction != 1 && this.direction != 3) {
                                extraAnim = 1;
                            } else {
                                extraAnim = 6;
                            }
                        } else if (this.unitType == 21) {
                            extraAnim = 3;
                        } else if (this.unitType == 20) {
                            extraAnim = 2;
                        } else if (this.unitType == 19) {
                            extraAnim = 7;
                        } else if (this.unitType == 24) {
                            extraAnim = 1;
                        }
                    } else if (action == 12 && this.unitType == 24) {
                        extraAnim = 0;
                        run = true;
                    }
                }
            } else {
                boolean stand = true;
                if (this.velY != 0 || this.velX != 0) {
                    stand = false;
                }
                px = this.velX;
                py = this.velY;
                if (!stand) {
                    if (this.unitType == 16) {
                        extraAnim = 0;
                    } else if (this.unitType == 21) {
                        extraAnim = 0;
                    } else if (this.unitType == 17) {
                        extraAnim = 0;
                    }
                } else if (this.unitType == 16) {
                    if (this.behaviorFlags != 1 && this.behaviorFlags != 3) {
                        extraAnim = 0;
                    } else {
                        extraAnim = 4;
                    }
                } else if (this.unitType == 21) {
                    extraAnim = 0;
                } else if (this.unitType == 17) {
                    extraAnim = 0;
                } else if (this.unitType == 18) {
                    // A world flag chooses between the two idle animations.
                    if (GameWorld.altIdleAnimation) {
                        extraAnim = 0;
                    } else {
                        extraAnim = 1;
                    }
                } else if (this.unitType == 20) {
                    extraAnim = 0;
                } else if (this.unitType == 19) {
                    extraAnim = 0;
                    // the frame shows which quarter of its health the unit is in
                    if (this.lastHealth != 0 && this.maxHealth != 0) {
                        // Health quarters. Example: maxHealth 400 makes quarters of 100;
                        // lastHealth 250 (quarter 2) dropping to 180 (quarter 1) picks animation
                        // 3. An unchanged quarter returns without playing anything.
                        int lastHealthLvl = this.lastHealth / (this.maxHealth >> 2);
                        int currentHealthLvl = this.health / (this.maxHealth >> 2);
                        if (currentHealthLvl == lastHealthLvl) {
                            this.lastHealth = this.health;
                            return;
                        }
                        if (currentHealthLvl >= 3 && lastHealthLvl < 3) {
                            extraAnim = 2;
                        } else if (currentHealthLvl == 2 && lastHealthLvl > 2) {
                            extraAnim = 1;
                        } else if (currentHealthLvl == 1 && lastHealthLvl > 1) {
                            extraAnim = 3;
                        } else if (currentHealthLvl == 0 && lastHealthLvl > 0) {
                            extraAnim = 5;
                        } else if (currentHealthLvl == 2 && lastHealthLvl < 2) {
                            extraAnim = 4;
                        } else if (currentHealthLvl == 1 && lastHealthLvl < 1) {
                            extraAnim = 6;
                        }
                    }
                    this.lastHealth = this.health;
                }
            }
        }
        // Wind-up action 5 keeps its facing.
        if (action != 5 && resetDir) {
            faceDirection(px, py);
        }
        byte dir2 = this.direction;
        if (baseAnim < 0 && extraAnim < 0) {
            return;
        }
        // A ready index is used as is; a base index gets the direction added (unless dir is 0) and
        // is mapped through animIndex for this type.
        if (extraAnim >= 0) {
            if (dir != 0) {
                extraAnim += dir2;
            }
        } else if (dir != 0) {
            extraAnim = MathUtil.animIndex(this.unitType, baseAnim + dir2);
        } else {
            extraAnim = MathUtil.animIndex(this.unitType, baseAnim);
        }
        // Facing 1, or a type 4 turn, draws with transform 2.
        if (turn || dir2 == 1) {
            transform = 2;
        }
        // Death animations do not restart while already running.
        if (action != 13 || (action == 13 && !isPlayingAnimation(extraAnim))) {
            playAnimationWithTransform(extraAnim, forced, run, transform);
        }
    }

    public final void playAnimation(int anim, boolean forced, boolean repeat) {
        playAnimationWithTransform(anim, forced, repeat, 0);
    }

    /**
     * Always applies the transform; the animation restarts only when forced, finished, or
     * different.
     */
    public final void playAnimationWithTransform(int anim, boolean forced, boolean repeat, int newDir) {
        setTransform(newDir);
        if (forced || isAnimationDone() || super.currentAnim != anim) {
            startAnimation(anim, repeat);
        }
    }

    public final boolean isPlayingAnimation(int anim) {
        if (super.currentAnim == anim) {
            return true;
        }
        return false;
    }

    /**
     * Takes whole pixels and rebuilds the fixed-point position. Example: pixel 10 becomes 2560.
     */
    public final void setPosition(int x, int y) {
        this.pixelX = x;
        this.pixelY = y;
        this.posX = this.pixelX << 8;
        this.posY = this.pixelY << 8;
    }

    /**
     * Takes fixed point and derives the pixel position by shifting right 8.
     */
    private void setPrecisePosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.pixelX = x >> 8;
        this.pixelY = y >> 8;
    }

    /**
     * Only in grab mode, and only when every earlier grab request has been handled; taking the
     * slot raises the request count, so at most one is outstanding.
     */
    private static boolean tryReserveSlot() {
        if (!Player.isGrabMode() || GameWorld.player.grabsHandled != GameWorld.player.grabRequests) {
            return false;
        }
        GameWorld.player.grabRequests++;
        return true;
    }

    /**
     * Maps a roll of 0 to 99 to the next action and sets aiMode. Negative rolls keep the current
     * action.
     */
    private int chooseAiMode(int roll) {
        if (roll < 0) {
            return this.currentAction;
        }
        // Example thresholds 10, 30, 50, 70, 90: 10 to 29 evades or idles, 30 to 49 flanks, 50 to
        // 69 idles, 70 to 89 chases, 90 and up keeps the action. Below 10, or when exhausted, an
        // attack is picked.
        if (roll >= this.minThreshold && !this.isExhausted) {
            if (roll < this.ambushThreshold) {
                int wait = planEvade(GameWorld.player, this.attackRange);
                if (wait != -1) {
                    this.aiMode = 3;
                    this.actionTimer = wait;
                    return 12;
                }
                this.aiMode = 2;
                return 1;
            } else if (roll < this.flankThreshold) {
                // Flank goal two tiles beyond the player on a random axis. Example: unit above the
                // player at tile row 5 with the player at row 8 gives goal row 10.
                int sl = MathUtil.random(0, 99);
                this.pathTileX = GameWorld.toTileX(this.pixelX);
                this.pathTileY = GameWorld.toTileY(this.pixelY);
                int dx = GameWorld.toTileX(GameWorld.player.pixelX);
                int dy = GameWorld.toTileY(GameWorld.player.pixelY);
                if (sl < 50) {
                    this.pathTileX = -1;
                    if (this.pathTileY < dy) {
                        this.pathTileY = dy + 2;
                    } else {
                        this.pathTileY = dy - 2;
                    }
                } else {
                    this.pathTileY = -1;
                    if (this.pathTileX < dx) {
                        this.pathTileX = dx + 2;
                    } else {
                        this.pathTileX = dx - 2;
                    }
                }
                this.aiMode = 1;
                return 2;
            } else if (roll < this.wanderThreshold) {
                this.aiMode = 2;
                return 1;
            } else if (roll < this.retreatThreshold) {
                this.aiMode = 4;
                return 2;
            } else {
                return this.currentAction;
            }
        }
        // Attack choice: a rare roll gives mode 7 with reach by attackType, a skill roll gives
        // mode 6 at melee reach, otherwise mode 5 at ranged reach. All start with a chase.
        int rareType = MathUtil.random(0, 99);
        if (rareType < this.rareChance) {
            this.aiMode = 7;
            if (this.attackType == 0) {
                this.attackRange = this.meleeReach;
            } else {
                this.attackRange = this.rangedReach;
            }
        } else if (MathUtil.random(0, 99) < this.skillChance) {
            this.aiMode = 6;
            this.attackRange = this.meleeReach;
        } else {
            this.aiMode = 5;
            this.attackRange = this.rangedReach;
        }
        return 2;
    }

    /**
     * Level 0 is the body, 1 the attack area, 2 the hotspot, all needing positive size; level 4
     * returns the frame trigger, and any other level is true.
     */
    public final boolean hasActiveRect(int level) {
        if (level == 0) {
            if (this.bodyHeight <= 0 || this.bodyWidth <= 0) {
                return false;
            }
        } else if (level == 1) {
            if (this.attackHeight <= 0 || this.attackWidth <= 0) {
                return false;
            }
        } else if (level == 2) {
            if (this.hotspotHeight <= 0 || this.hotspotWidth <= 0) {
                return false;
            }
        } else if (level == 4) {
            return frameTrigger;
        }
        return true;
    }

    /**
     * For most units, true when m lies on the side this unit faces. For type 12, true when it is
     * moving toward that side or standing still.
     */
    public final boolean isFacing(CombatUnit m) {
        if (m.unitType != 12) {
            if (this.direction == 0) {
                if (m.posY < this.posY) {
                    return true;
                }
            } else if (this.direction == 2) {
                if (m.posY > this.posY) {
                    return true;
                }
            } else if (this.direction == 3) {
                if (m.posX < this.posX) {
                    return true;
                }
            } else if (this.direction == 1 && m.posX > this.posX) {
                return true;
            }
        } else if (this.direction == 0) {
            // Example: facing 0 (up), a type 12 shot moving down or standing still counts as
            // facing it.
            if (m.velY >= 0) {
                return true;
            }
        } else if (this.direction == 2) {
            if (m.velY <= 0) {
                return true;
            }
        } else if (this.direction == 3) {
            if (m.velX >= 0) {
                return true;
            }
        } else if (this.direction == 1 && m.velX <= 0) {
            return true;
        }
        return false;
    }

    public final void setVelocity(int vx, int vy) {
        this.velX = vx;
        this.velY = vy;
    }

    /**
     * Resolves a linked index to the unit in GameWorld.units.
     */
    private CombatUnit getFollower(int index) {
        return GameWorld.units[this.linkedUnits[index]];
    }

    /**
     * Sends the player a zero-damage type 4 hit unless the game is paused or the player stands
     * on a SAFE cell. It always returns false.
     */
    public boolean requestRetreat() {
        if (MathUtil.isPaused()) {
            return false;
        }
        Player p = GameWorld.player;
        if (GameWorld.isSolidAt(false, p.pixelX, p.pixelY, GameWorld.SAFE)) {
            return false;
        }
        p.takeDamage(0, 4, this);
        return false;
    }

    /**
     * Must run after currentAction is set. Summoning loads the phase time from row 1, the summon
     * count, cleared counters and a cooldown of growthRate; the attack window loads row 0.
     */
    private void loadPhaseTimers(int te) {
        if (this.currentAction == 3) {
            this.extraData[1] = GameData.phaseDurations[1][te];
            this.extraData[3] = 0;
            this.extraData[5] = 0;
            this.extraData[2] = GameData.summonCounts[te];
            this.attackCooldown = this.growthRate;
            return;
        }
        if (this.currentAction == 5) {
            this.extraData[1] = GameData.phaseDurations[0][te];
        }
    }
}
