/*
 * The hero: a CombatUnit of type 0 steered by the keys. Directions walk (action 1), FIRE attacks
 * (action 3), GAME_A toggles grab mode. Other actions: 0 stand, 13 dead, 19 knocked down, 23 a
 * grab after a blow in grab mode. Movement and collision are CombatUnit's.
 */
import javax.microedition.lcdui.Canvas;

public class Player extends CombatUnit {
    private static boolean grabMode;
    /**
     * 0 when an attack starts, 1 once it has landed on something.
     */
    int hitState;
    /**
     * Push, in fixed point per tick, that a unit struck by the player takes.
     */
    int knockback = 512;
    /**
     * How long a struck unit stays stunned in grab mode, in ms.
     */
    int stunTime = 1500;
    int grabRequests;
    int grabsHandled;
    /**
     * Slot 0: strength level, from 1.
     */
    int[] attributes = {1};
    /**
     * True while a timed camera scroll runs; the camera then leaves the player.
     */
    boolean followTarget;

    Player(int x, int y) {
        super(x, y);
    }

    static boolean isGrabMode() {
        return grabMode;
    }

    public void tick(int elapsed) {
        if (this.health <= 0 && this.currentAction != 13) {
            setAction(13);
        } else if (this.currentAction == 23 && isAnimationDone()) {
            this.grabsHandled = this.grabRequests;
            setAction(0);
        } else if (this.currentAction == 19 && isAnimationDone()) {
            setAction(0);
        } else if (this.currentAction == 3) {
            CombatUnit boss = GameWorld.boss;
            if (this.hitState == 0 && boss != null && boss.unitType == 25 && boss.currentAction == 5 && hasActiveRect(1)
                    && boss.intersects(this.pixelX + this.attackOffsetX, this.pixelY + this.attackOffsetY, this.attackWidth, this.attackHeight)) {
                GameWorld.bossStruck = true;
                this.hitState = 1;
            }
            if (isAnimationDone()) {
                setAction(0);
            }
        }
        if (this.health > 0 && !this.scriptControlled && this.currentAction <= 1) {
            readKeys();
        }
        selectTouched();
        super.tick(elapsed);
    }

    /**
     * Steers by the keys; while controls are off or the player is frozen it reads none and stands.
     */
    private void readKeys() {
        int keys = 0;
        int pressed = 0;
        if (GameWorld.controlsEnabled && !this.isFrozen) {
            keys = MathUtil.keys;
            pressed = MathUtil.pressed;
        }
        MathUtil.pressed = 0;
        if ((pressed & (1 << Canvas.GAME_A)) != 0) {
            grabMode = !grabMode;
        }
        if ((pressed & (1 << Canvas.FIRE)) != 0) {
            this.hitState = 0;
            setAction(3);
            return;
        }
        int vx = 0;
        int vy = 0;
        if ((keys & (1 << Canvas.LEFT)) != 0) {
            vx = -this.moveSpeed;
            this.direction = 3;
        } else if ((keys & (1 << Canvas.RIGHT)) != 0) {
            vx = this.moveSpeed;
            this.direction = 1;
        }
        if ((keys & (1 << Canvas.UP)) != 0) {
            vy = -this.moveSpeed;
            this.direction = 0;
        } else if ((keys & (1 << Canvas.DOWN)) != 0) {
            vy = this.moveSpeed;
            this.direction = 2;
        }
        if (vx != 0 || vy != 0) {
            if (this.currentAction != 1) {
                setAction(1);
            }
            setVelocity(vx, vy);
        } else if (this.currentAction != 0) {
            setAction(0);
        }
    }

    /**
     * The interactable unit the player's body touches becomes GameWorld.selectedUnit.
     */
    private void selectTouched() {
        CombatUnit touched = null;
        for (int i = 1; i < GameWorld.units.length && GameWorld.units[i] != null; i++) {
            if (touches(GameWorld.units[i])) {
                touched = GameWorld.units[i];
            }
        }
        for (int i = 0; i < GameWorld.spawnedUnits.size(); i++) {
            if (touches((CombatUnit) GameWorld.spawnedUnits.elementAt(i))) {
                touched = (CombatUnit) GameWorld.spawnedUnits.elementAt(i);
            }
        }
        GameWorld.selectedUnit = touched;
    }

    private boolean touches(CombatUnit u) {
        return u.interactable && u.active && u.intersects(this.pixelX + this.bodyOffsetX, this.pixelY + this.bodyOffsetY, this.bodyWidth, this.bodyHeight);
    }

    /**
     * Animations of sprite set 0: 0 stand, 1 walk, 2 to 5 attack by facing, 6 down, 7 dead, 8
     * grab. Only standing and walking repeat.
     */
    public int setAction(int action) {
        super.setAction(action);
        this.isAware = action == 3;
        if (action != 1) {
            stopMoving();
        }
        int anim = 0;
        if (action == 1) {
            anim = 1;
        } else if (action == 3) {
            anim = 2 + this.direction;
        } else if (action == 19) {
            anim = 6;
        } else if (action == 13) {
            anim = 7;
        } else if (action == 23) {
            anim = 8;
        }
        playAnimation(anim, true, action <= 1);
        return action;
    }

    /**
     * A hit on the player: hitType 0 a blow, 1 a shot, 4 a knock-down into action 19. At no health
     * left the next tick lays the player down in action 13, and no more input is read.
     */
    void takeDamage(int amount, int hitType, CombatUnit source) {
        if (this.health <= 0) {
            return;
        }
        this.health -= amount;
        GameWorld.showHitEffect(source, this);
        if (this.health > 0 && hitType == 4) {
            setAction(19);
        }
    }
}
