/*
 * Turns one encoded script command into immediate changes to shared game state. The constructor
 * reads an opcode byte and then that opcode's big-endian operands. It writes into static fields of
 * GameWorld and MathUtil, or into the unit it resolves through findEntity. Commands that take
 * effect at once set finished to 1; the others leave it 0 and keep their operands in params and
 * their unit in target. Script coordinates are hundredths of a 24-pixel tile, so multiplying by
 * 24/100 gives pixels.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class ScriptCommandReader {
    /**
     * First byte of the command data; -1 when the input is empty, which matches no case.
     */
    public int opcode;
    public int tag = -1;
    /**
     * Selects the row of GameWorld.unitIndex that findEntity uses for ids below 100; only
     * overwritten when the constructor gets a non-negative variant.
     */
    public int variant = -1;
    public byte[][] blockData;
    public int index;
    /**
     * 1 once the command has fully taken effect during construction; commands that keep running,
     * or that hit an exception, leave it 0.
     */
    public int finished;
    /**
     * Operands kept for commands that do not finish at once; its length and meaning depend on the
     * opcode.
     */
    public int[] params;
    /**
     * Unit the last entity lookup resolved, kept so multi-step commands still refer to it after
     * construction.
     */
    CombatUnit target;
    /**
     * Static cache filled by the first text command, so every reader shares one loaded table.
     */
    private static int[] stringOffsets;

    /**
     * Decodes a single script command from the given bytes and applies its immediate effects.
     * Commands that complete at once set {@code finished} to 1.
     */
    public ScriptCommandReader(byte[] opcodeInput, int index, int variant) {
        this.index = index;
        if(variant >= 0) {
            this.variant = variant;
        }

        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(opcodeInput));
            // An unknown opcode, or -1 from empty input, matches no case and goes straight to
            // closing the stream.
            this.opcode = stream.read();
            switch(this.opcode) {
                case 0: {
                    short left = stream.readShort();
                    short top = stream.readShort();
                    short right = stream.readShort();
                    short bottom = stream.readShort();
                    GameWorld.clipEnabled = true;
                    // Scales script units to pixels, for example 1000 * 24 / 100 = 240, which is
                    // ten 24-pixel tiles.
                    GameWorld.clipLeft = left * 24 / 100;
                    GameWorld.clipTop = top * 24 / 100;
                    GameWorld.clipRight = right * 24 / 100;
                    GameWorld.clipBottom = bottom * 24 / 100;
                    // The clip rectangle is clamped to the map's pixel extent, so a negative edge
                    // becomes 0 and a far edge becomes mapWidth * 24 or mapHeight * 24.
                    GameWorld.clipTop = GameWorld.clipTop < 0?0:GameWorld.clipTop;
                    GameWorld.clipLeft = GameWorld.clipLeft < 0?0:GameWorld.clipLeft;
                    GameWorld.clipRight = GameWorld.clipRight > GameWorld.mapWidth * 24?GameWorld.mapWidth * 24:GameWorld.clipRight;
                    GameWorld.clipBottom = GameWorld.clipBottom > GameWorld.mapHeight * 24?GameWorld.mapHeight * 24:GameWorld.clipBottom;
                        this.finished = 1;
                        return;
                }
                case 1:
                    GameWorld.clipEnabled = false;
                    GameWorld.cameraLocked = false;
                        this.finished = 1;
                        return;
                case 2: {
                    boolean instant = stream.readBoolean();
                    short entityId = stream.readShort();
                    short destX = stream.readShort();
                    short destY = stream.readShort();
                    // Entity id rules are those of findEntity: ids below 100 are looked up by
                    // variant, and higher ids are searched among the spawned units.
                    this.target = this.findEntity(entityId);
                    this.target.scriptControlled = true;
                    MathUtil.inputMode = 0;
                    if(instant) {
                        // An instant move converts the destination straight to pixels and
                        // completes at once.
                        this.target.setPosition(destX * 24 / 100, destY * 24 / 100);
                        this.finished = 1;
                    } else {
                        params = new int[2];
                        // In the timed case params keeps the destination as a tile index (destX /
                        // 100) rather than in pixels, and finished stays 0.
                        params[0] = destX / 100;
                        params[1] = destY / 100;
                        int speedX = Math.abs(stream.readShort());
                        int speedY = Math.abs(stream.readShort());
                        int direction;
                        int tileX = this.target.pixelX / 24;
                        int tileY = this.target.pixelY / 24;
                        // Facing follows the axis with the larger speed; a tie goes to horizontal.
                        if(speedX >= speedY) {
                            direction = 0;
                        } else {
                            direction = 1;
                        }

                        // Speeds are read as magnitudes and given a sign by comparing the unit's
                        // current tile with the destination tile, so each axis moves toward the
                        // target.
                        if(tileX > params[0]) {
                            speedX = -speedX;
                        }

                        if(tileY > params[1]) {
                            speedY = -speedY;
                        }

                        // Facing codes: 1 for +x, 3 for -x, 2 for +y, 0 for -y. For example,
                        // speeds 3 and 1 with the unit at tile 10 and destination tile 5 give
                        // speedX -3, so direction becomes 3.
                        if(direction == 0) {
                            direction = speedX > 0?1:3;
                        } else if(direction == 1) {
                            direction = speedY > 0?2:0;
                        }

                        this.target.direction = (byte)direction;
                        // The player unit gets action 1 while moving; every other unit gets action
                        // 12.
                        if(this.target == GameWorld.player) {
                            this.target.setAction(1);
                        } else {
                            this.target.setAction(12);
                        }

                        this.target.setVelocity(speedX, speedY);
                    }

                    this.target.scriptControlled = true;
                    MathUtil.inputMode = 0;
                    return;
                }
                case 3:
                    stream.readShort();
                    GameWorld.showText = true;
                    this.finished = 1;
                    return;
                case 4: {
                    boolean instant = stream.readBoolean();
                    // The delay operand is only in the data when the scroll is not instant, so the
                    // reads after this one depend on the flag.
                    short delay = instant?0:stream.readShort();
                    byte focusMode = stream.readByte();
                    if(focusMode == 0) {
                        // The requested point minus the view offset becomes a camera origin,
                        // clamped to 0..map size minus view size. For example, with mapWidth 20
                        // and viewWidth 240, maxX is 480 - 240 = 240.
                        int scrollX = stream.readShort() * 24 / 100 - MathUtil.viewX;
                        int scrollY = stream.readShort() * 24 / 100 - MathUtil.viewY;
                        int maxX = GameWorld.mapWidth * 24 - MathUtil.viewWidth;
                        int maxY = GameWorld.mapHeight * 24 - MathUtil.viewHeight;
                        scrollX = scrollX < 0?0:scrollX;
                        scrollY = scrollY < 0?0:scrollY;
                        scrollX = scrollX > maxX?maxX:scrollX;
                        scrollY = scrollY > maxY?maxY:scrollY;
                        GameWorld.focusX = scrollX;
                        GameWorld.focusY = scrollY;
                        if(instant) {
                            // An instant scroll moves the camera by the gap between the clamped
                            // goal and its current position.
                            GameWorld.scrollBy(GameWorld.focusX - GameWorld.cameraX, GameWorld.focusY - GameWorld.cameraY);
                            this.finished = 1;
                        } else {
                            // A timed scroll records the focus mode and delay, sets followTarget
                            // on the player unit and leaves finished at 0.
                            params = new int[1];
                            params[0] = focusMode;
                            GameWorld.pendingDelay = delay;
                            GameWorld.player.followTarget = true;
                        }
                    } else if(focusMode != 1) {
                        if(focusMode == 2) {
                            this.target = this.findEntity(stream.readShort());
                            // Mode 2 aims at the unit's pixel position, using the same offsets and
                            // clamping as mode 0.
                            int scrollX = this.target.pixelX - MathUtil.viewX;
                            int scrollY = this.target.pixelY - MathUtil.viewY;
                            int maxX = GameWorld.mapWidth * 24 - MathUtil.viewWidth;
                            int maxY = GameWorld.mapHeight * 24 - MathUtil.viewHeight;
                            scrollX = scrollX < 0?0:scrollX;
                            scrollY = scrollY < 0?0:scrollY;
                            scrollX = scrollX > maxX?maxX:scrollX;
                            scrollY = scrollY > maxY?maxY:scrollY;
                            GameWorld.focusX = scrollX;
                            GameWorld.focusY = scrollY;
                            if(instant) {
                                GameWorld.focusOn(this.target);
                                this.finished = 1;
                            } else {
                                params = new int[1];
                                params[0] = focusMode;
                                GameWorld.pendingDelay = delay;
                                GameWorld.player.followTarget = true;
                            }
                        }
                    }

                    // Every scroll command, instant or not, ends by switching the HUD to mode 8
                    // and resetting input mode to 0.
                    MathUtil.setHudMode(8);
                    MathUtil.inputMode = 0;
                    return;
                }
                case 5: {
                    int unitType = stream.read();
                    short spawnParam = stream.readShort();
                    // Placement 1 gives absolute script coordinates, 2 gives a screen edge plus an
                    // offset, and any other value leaves both coordinates at -1 for spawnUnit.
                    int placement = stream.read();
                    int spawnX = -1;
                    int spawnY = -1;
                    if(placement == 1) {
                        short posX = stream.readShort();
                        spawnX = posX * 24 / 100;
                        spawnY = stream.readShort() * 24 / 100;
                    } else if(placement == 2) {
                        // spawn on a screen edge, offset along it
                        short edge = stream.readShort();
                        short offset = stream.readShort();
                        // Edges 0 to 3 are the camera's top, right, bottom and left sides; the
                        // offset runs along that side. Any other edge value keeps the coordinates
                        // at -1.
                        switch(edge) {
                            case 0:
                                spawnX = GameWorld.cameraX + offset;
                                spawnY = GameWorld.cameraY;
                                break;
                            case 1:
                                spawnX = GameWorld.cameraX + MathUtil.viewWidth;
                                spawnY = GameWorld.cameraY + offset;
                                break;
                            case 2:
                                spawnX = GameWorld.cameraX + offset;
                                spawnY = GameWorld.cameraY + MathUtil.viewHeight;
                                break;
                            case 3:
                                spawnX = GameWorld.cameraX;
                                spawnY = GameWorld.cameraY + offset;
                        }
                    }

                    CombatUnit spawned = GameWorld.spawnUnit(unitType, spawnX, spawnY, spawnParam);
                    spawned.active = true;
                    spawned.ringRadius = -1;
                    if(GameWorld.selectedUnit != null && GameWorld.selectedUnit.currentAction >= 0 && GameWorld.selectedUnit.interactable) {
                        spawned.effectA = 0;
                    }

                    // The spawned-unit list is created on first use; findEntity searches it for
                    // ids of 100 and above.
                    if(GameWorld.spawnedUnits == null) {
                        GameWorld.spawnedUnits = new Vector();
                    }

                    GameWorld.spawnedUnits.addElement(spawned);
                    this.finished = 1;
                    return;
                }
                case 6: {
                    short entityId = stream.readShort();
                    byte facing = stream.readByte();
                    this.target = this.findEntity(entityId);
                    this.target.direction = facing;
                    this.finished = 1;
                    return;
                }
                case 7:
                    this.target = this.findEntity(stream.readShort());
                    this.target.active = true;
                    this.finished = 1;
                    return;
                case 8:
                    this.target = this.findEntity(stream.readShort());
                    this.target.active = false;
                    this.finished = 1;
                    return;
                case 9:
                    this.target = this.findEntity(stream.readShort());
                    this.target.isFrozen = true;
                    this.finished = 1;
                    return;
                case 10:
                    this.target = this.findEntity(stream.readShort());
                    this.target.isFrozen = false;
                    this.finished = 1;
                    // Unfreezing the player unit also switches the HUD to mode 24.
                    if(this.target == GameWorld.player) {
                        MathUtil.setHudMode(24);
                    }

                    return;
                case 11:
                    this.finished = 1;
                    return;
                case 12:
                    this.finished = 1;
                    return;
                case 13: {
                        short entityId = stream.readShort();
                        byte action = stream.readByte();
                        this.target = this.findEntity(entityId);
                        this.target.setAction(action);
                        this.finished = 1;
                        return;
                }
                case 14:
                    this.target = this.findEntity(stream.readShort());
                    this.target.interactable = true;
                    this.finished = 1;
                    return;
                case 15:
                    this.target = this.findEntity(stream.readShort());
                    this.target.interactable = false;
                    this.finished = 1;
                    return;
                case 16: {
                    // The timer mode is passed to GameWorld before its operands are read, so the
                    // mode changes even if a later read fails.
                    byte timerMode = stream.readByte();
                    GameWorld.setTimerMode(timerMode);
                    if(timerMode == 0) {
                        short duration = stream.readShort();
                        short numerator = stream.readShort();
                        short denominator = stream.readShort();
                        int scaled = numerator * MathUtil.viewHeight;
                        // The timer value is fixed point with 8 fraction bits. For example,
                        // numerator 1, denominator 2 and viewHeight 320 give 320 << 8 / 2 = 40960,
                        // which is 160.0; a duration of 10 then gives a rate of 4096 per step.
                        GameWorld.timerValue = scaled << 8;
                        GameWorld.timerValue /= denominator;
                        // A zero denominator or duration throws ArithmeticException, which the
                        // catch below swallows.
                        GameWorld.timerRate = GameWorld.timerValue / duration;
                        GameWorld.timerActive = true;
                    } else if(timerMode == 1) {
                        short duration = stream.readShort();
                        // Mode 1 keeps the current timer value and only recomputes the rate for
                        // the new duration.
                        GameWorld.timerRate = GameWorld.timerValue / duration;
                    }

                    return;
                }
                case 17:
                    // Stores a single short operand and leaves finished at 0.
                    params = new int[1];
                    params[0] = stream.readShort();
                    return;
                case 18: {
                    GameWorld.textActive = true;
                    if(stringOffsets == null) {
                        // The table is loaded once into the static cache; after that, each text
                        // index selects an offset for MathUtil.readString.
                        stringOffsets = MathUtil.loadStringTable(624034485);
                    }

                    short textIndex = stream.readShort();
                    String text = MathUtil.readString(stringOffsets[textIndex]);
                    GameWorld.showText = false;
                    int boxHeight = MathUtil.font.getHeight() * 3;
                    // The box starts a quarter of the view height above the bottom edge and is
                    // three font lines tall. For example, viewHeight 320 puts its top at 320 - 80
                    // = 240.
                    MathUtil.drawText(text, null, MathUtil.font, 0, MathUtil.viewHeight - (MathUtil.viewHeight >>> 2), MathUtil.viewWidth, boxHeight, 1);
                    MathUtil.setHudMode(1);
                    MathUtil.inputMode = 0;
                    return;
                }
                case 19: {
                    short entityId = stream.readShort();
                    byte animation = stream.readByte();
                    boolean loop = stream.readBoolean();
                    this.target = this.findEntity(entityId);
                    // An animation index outside the unit's action set, or an unresolved unit, is
                    // ignored without an error.
                    if(this.target != null && animation >= 0 && animation < MathUtil.animationCounts[this.target.actionSet]) {
                        this.target.playAnimation(animation, true, loop);
                    }

                    return;
                }
                case 20: {
                    short entityId = stream.readShort();
                    byte value = stream.readByte();
                    params = new int[1];
                    params[0] = value;
                    this.target = this.findEntity(entityId);
                    return;
                }
                case 21:
                    this.target = this.findEntity(stream.readShort());
                    params = new int[1];
                    params[0] = stream.readShort();
                    return;
                case 22:
                    this.finished = 1;
                    return;
                case 23:
                    // The flag in the data disables controls, so controlsEnabled takes its
                    // negation.
                    GameWorld.controlsEnabled = !stream.readBoolean();
                    this.finished = 1;
                    return;
                case 24:
                    params = new int[1];
                    params[0] = stream.readShort();
                    return;
                case 25:
                    GameWorld.reset();
                    this.finished = 1;
                    return;
                case 26: {
                    boolean instant = stream.readBoolean();
                    byte percentX = stream.readByte();
                    byte percentY = stream.readByte();
                    params = new int[4];
                    // The percentages become pixel positions within the view. For example, 50
                    // percent of a viewWidth of 240 is 120.
                    params[0] = percentX * MathUtil.viewWidth / 100;
                    params[1] = percentY * MathUtil.viewHeight / 100;
                    if(!instant) {
                        params[2] = stream.readByte();
                        params[3] = stream.readByte();
                    }

                    if(params[2] < 0) {
                        params[2] = -params[2];
                    }

                    if(params[3] < 0) {
                        params[3] = -params[3];
                    }

                    if(instant) {
                        GameWorld.overlayX = params[0];
                        GameWorld.overlayY = params[1];
                        this.finished = 1;
                    }
                }

            }

            // Only reached when no case returned: opcode 26 and unknown opcodes.
            stream.close();
        } catch (Exception ignored) {
            // malformed command data is ignored
        }

    }

    // ids below 100 index the current variant's unit table; higher ids refer to spawned units
    private CombatUnit findEntity(int entityId) {
        // Ids below 100 map through the variant's index row to a slot in GameWorld.units.
        if(entityId < 100) {
            return GameWorld.units[GameWorld.unitIndex[this.variant][entityId]];
        } else {
            CombatUnit unit = null;
            int count = GameWorld.spawnedUnits.size();

            // Spawned units are matched by unitId with a linear scan. When nothing matches, the
            // last element checked is returned, or null if the list is empty.
            for(int i = 0; i < count; ++i) {
                unit = (CombatUnit)GameWorld.spawnedUnits.elementAt(i);
                if(unit.unitId == entityId) {
                    return unit;
                }
            }

            return unit;
        }
    }
}
