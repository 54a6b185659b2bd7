/*
 * Simulates the race cars: each instance holds one car's motion, damage, lap and AI state, while
 * static fields hold race-wide state such as the trig tables, the list of wrecked cars, the effect
 * slots and shared flags. Each tick the player goes through steer and the AI cars go through
 * updateCars. Both end in driveCar, which turns, slides and caps speed before moveCar and
 * stepPosition advance the 15-bit fixed-point position and rebuild the probe points and outline.
 * updateRivals then resolves overlaps with walls and other cars by restoring the snapshot written
 * by saveState and bouncing the car. advanceTile, updatePlaces and checkRaceEnd track waypoints,
 * laps, places and the end of the round, and the draw methods render trails, hint rays and smoke
 * puffs, with angles kept as whole degrees from 0 to 359 throughout.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Car extends Actor {
    /**
     * Shared by all cars: isSkidding compares its scaled product against this value, so raising it
     * makes every car keep grip longer.
     */
    public static short skidThreshold = 9000;
    /**
     * Base cap in degrees on how far driveCar may swing targetHeading in one tick while the car
     * skids; each point of boostTable[0] adds 10.
     */
    public static byte skidTurnCap = 15;
    /**
     * Signed speed fed to stepPosition. accelerate drives it down toward the negative caps that
     * setupSpeed derives, so forward travel is negative and positive values mean the car is
     * backing up; sideSign and the bounce rules in updateRivals depend on that sign.
     */
    public short velocity = (short)0;
    /**
     * Speed target that updateCars picks for an AI car each tick from topSpeed, rearLimit,
     * frontLimit, sideLimit or reverseSpeed; applyDamage and checkRaceEnd set it to 0 for wrecked
     * cars.
     */
    public short maxSpeed;
    /**
     * Current cap, rewritten from baseSpeed2 by computeSpeedLimits, lowered further by damage
     * tiers and, for AI cars, shifted by the rubber band in updateCars.
     */
    public short topSpeed = (short)10;
    /**
     * Undamaged cap set by setupSpeed, reduced by 48 per point of boostTable[1]; updateRivals
     * divides by it to size collision damage, so it must not be 0 when a contact occurs.
     */
    public short baseSpeed2;
    /**
     * Read in updateRivals, where a side hit faster than half its magnitude turns the car 10
     * degrees instead of 20.
     */
    public short trackLength;
    /**
     * Per-tick speed change derived in setupSpeed; steer adds it as drag, accelerate subtracts it
     * as thrust while boostTimer runs, and a wrecked AI car coasts to rest by it.
     */
    public short speedStep;
    /**
     * -1 in normal driving. A value of 0 or more counts down ticks during which updateCars targets
     * reverseSpeed; it is set to 7 when a stuck car has built up heat, and some collisions reset
     * it to -1.
     */
    public byte driftDir;
    /**
     * Set to 16 by applyDamage on every positive hit during racing.
     */
    public byte hitTimer = (byte)0;
    /**
     * 0 until the first crossing of waypoint 0. advanceTile raises it on each counted crossing, so
     * slot lapIndex-1 of lapTimes is the lap being driven and a value above GameMap.lapCount means
     * that car has finished.
     */
    public byte lapIndex = (byte)0;
    /**
     * 1-based position written by updatePlaces; cars with equal sortKey share a place.
     */
    public byte place;
    /**
     * True while the car follows GameMap.auxPaths instead of primaryPaths; advanceTile,
     * computeTargetAngle and updateCars switch it as the car enters or leaves an auxiliary
     * outline.
     */
    public boolean onShortcut;
    /**
     * updateCars uses a quarter of it as the modulus of the random lateral offset handed to
     * clampSteer at each new waypoint; 0 means no wobble.
     */
    public byte wobbleRange;
    /**
     * Set for an AI car by checkRaceEnd once it passes the final lap, and for the player when
     * lapIndex reaches lapCount + 1; finished cars lose no speed points in applyDamage.
     */
    public boolean finished = false;
    /**
     * One entry per lap, sized GameMap.lapCount. Zero marks a lap not yet timed, and advanceTile
     * depends on that.
     */
    public long[] lapTimes;
    /**
     * Race clock, minus paused time, at the last recorded crossing; the next lap time is measured
     * from it.
     */
    public long totalTime;
    /**
     * Cached rankKey value; larger means further ahead.
     */
    long sortKey = 0L;
    /**
     * Set by advanceTile when it steps the waypoint back and cleared on each forward step.
     */
    public boolean turning;
    /**
     * Degrees of spin still to be applied to heading; driveCar consumes at most spinStep of it per
     * tick.
     */
    public short spinSpeed = (short)0;
    /**
     * Largest share of spinSpeed that driveCar applies in one tick.
     */
    public short spinStep = (short)0;
    /**
     * Extra spin that a steering input converts into spinSpeed; while above 0 it holds grip at 5
     * and decays by 10 per tick.
     */
    public short driftCharge = (short)0;
    /**
     * Lower bound that driveCar enforces on spinStep when a drift starts.
     */
    public short minSpin = (short)0;
    /**
     * Body direction; picks the sprite frame and the collision outline in stepPosition.
     */
    public short heading = (short)90;
    /**
     * Direction of travel used to move the car and index the trig tables; driveCar swings it
     * toward heading by the grip percentage.
     */
    public short targetHeading = (short)90;
    /**
     * Cleared when driftCharge drains to 0; while clear, any steering converts the charge into
     * spin and sets it again.
     */
    boolean steerReset = true;
    /**
     * Eleven probe points around the body rebuilt by stepPosition from Actor.animTable. Probes 1
     * to 6 are tested against tiles and other cars, with bit i of collisionMask standing for probe
     * i; probes 3 and 4 also anchor the trail and the smoke.
     */
    int[] pointsX = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    int[] pointsY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Snapshot written by saveState; updateRivals copies these fields back when a contact has to
     * be undone.
     */
    public int savedX;
    public int savedY;
    public int savedFixedX;
    public int savedFixedY;
    public short savedTarget;
    public short savedHeading;
    public byte savedFrame;
    public byte savedState;
    public byte savedTile;
    public boolean savedCollided;
    /**
     * Positive while a boost run from a direction pad is active; steer and accelerate then push
     * speed toward rearLimit. The constructor sets it to 0 and any contact ends it.
     */
    public short boostTimer = (short)-1;
    /**
     * Written by steer and accelerate; true after a step that left velocity above -144.
     */
    boolean wasBraking = false;
    /**
     * Two bonus levels: index 0 raises the skid threshold, the skid turn cap and both AI steering
     * limits; index 1 lowers baseSpeed2 by 48 per point.
     */
    public byte[] boostTable = {0, 0};
    /**
     * rearLimit, frontLimit, reverseSpeed and sideLimit are all derived from topSpeed by
     * computeSpeedLimits; with topSpeed -456 they are -576, -285, 228 and -405.
     */
    public short rearLimit;
    public short frontLimit;
    public short reverseSpeed;
    public short sideLimit = (short)0;
    /**
     * Single shared actor that drawPreview moves and reframes for each puff; it must be assigned
     * before drawEffects runs.
     */
    public static Actor trackSprites = null;
    /**
     * Latched once per race by checkRaceEnd and cleared by every Car constructor.
     */
    public static boolean photoFinish = false;
    /**
     * Re-created as four zeros by each Car constructor.
     */
    public static int[] sectorTimes;
    /**
     * Fixed-point unit of the trig tables; dividing a table product by it gives pixels, e.g. 1024
     * * 12 / 1024 = 12.
     */
    public static int scaleFactor = 1024;
    /**
     * Indexed by whole degrees with 1024 standing for 1: entry 0 is 0, entry 90 is 1024 and entry
     * 270 is -1024, so it follows the sine; stepPosition adds it times speed to fixedY.
     */
    public static final int[] cosTable = {0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016, 1014, 1011, 1008, 1005, 1002, 998, 994, 989, 984, 979, 974, 968, 962, 956, 949, 943, 935, 928, 920, 912, 904, 896, 887, 878, 868, 859, 849, 839, 828, 818, 807, 796, 784, 773, 761, 749, 737, 724, 711, 698, 685, 672, 658, 644, 630, 616, 602, 587, 573, 558, 543, 527, 512, 496, 481, 465, 449, 433, 416, 400, 384, 367, 350, 333, 316, 299, 282, 265, 248, 230, 213, 195, 178, 160, 143, 125, 107, 89, 71, 54, 36, 18, 0, -18, -36, -54, -71, -89, -107, -125, -143, -160, -178, -195, -213, -230, -248, -265, -282, -299, -316, -333, -350, -367, -384, -400, -416, -433, -449, -465, -481, -496, -512, -527, -543, -558, -573, -587, -602, -616, -630, -644, -658, -672, -685, -698, -711, -724, -737, -749, -761, -773, -784, -796, -807, -818, -828, -839, -849, -859, -868, -878, -887, -896, -904, -912, -920, -928, -935, -943, -949, -956, -962, -968, -974, -979, -984, -989, -994, -998, -1002, -1005, -1008, -1011, -1014, -1016, -1018, -1020, -1022, -1023, -1023, -1024, -1024, -1024, -1023, -1023, -1022, -1020, -1018, -1016, -1014, -1011, -1008, -1005, -1002, -998, -994, -989, -984, -979, -974, -968, -962, -956, -949, -943, -935, -928, -920, -912, -904, -896, -887, -878, -868, -859, -849, -839, -828, -818, -807, -796, -784, -773, -761, -749, -737, -724, -711, -698, -685, -672, -658, -644, -630, -616, -602, -587, -573, -558, -543, -527, -512, -496, -481, -465, -449, -433, -416, -400, -384, -367, -350, -333, -316, -299, -282, -265, -248, -230, -213, -195, -178, -160, -143, -125, -107, -89, -71, -54, -36, -18, 0};
    /**
     * Indexed by whole degrees with 1024 standing for 1: entry 0 is 1024, entry 90 is 0 and entry
     * 180 is -1024, so it follows the cosine; stepPosition adds it times speed to fixedX.
     */
    public static final int[] sinTable = {1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016, 1014, 1011, 1008, 1005, 1002, 998, 994, 989, 984, 979, 974, 968, 962, 956, 949, 943, 935, 928, 920, 912, 904, 896, 887, 878, 868, 859, 849, 839, 828, 818, 807, 796, 784, 773, 761, 749, 737, 724, 711, 698, 685, 672, 658, 644, 630, 616, 602, 587, 573, 558, 543, 527, 512, 496, 481, 465, 449, 433, 416, 400, 384, 367, 350, 333, 316, 299, 282, 265, 248, 230, 213, 195, 178, 160, 143, 125, 107, 89, 71, 54, 36, 18, 0, -18, -36, -54, -71, -89, -107, -125, -143, -160, -178, -195, -213, -230, -248, -265, -282, -299, -316, -333, -350, -367, -384, -400, -416, -433, -449, -465, -481, -496, -512, -527, -543, -558, -573, -587, -602, -616, -630, -644, -658, -672, -685, -698, -711, -724, -737, -749, -761, -773, -784, -796, -807, -818, -828, -839, -849, -859, -868, -878, -887, -896, -904, -912, -920, -928, -935, -943, -949, -956, -962, -968, -974, -979, -984, -989, -994, -998, -1002, -1005, -1008, -1011, -1014, -1016, -1018, -1020, -1022, -1023, -1023, -1024, -1024, -1024, -1023, -1023, -1022, -1020, -1018, -1016, -1014, -1011, -1008, -1005, -1002, -998, -994, -989, -984, -979, -974, -968, -962, -956, -949, -943, -935, -928, -920, -912, -904, -896, -887, -878, -868, -859, -849, -839, -828, -818, -807, -796, -784, -773, -761, -749, -737, -724, -711, -698, -685, -672, -658, -644, -630, -616, -602, -587, -573, -558, -543, -527, -512, -496, -481, -465, -449, -433, -416, -400, -384, -367, -350, -333, -316, -299, -282, -265, -248, -230, -213, -195, -178, -160, -143, -125, -107, -89, -71, -54, -36, -18, 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
    /**
     * Smoothed view direction: steer moves it toward the player's heading by at most 15 degrees
     * per tick.
     */
    public static short globalHeading = (short)90;
    public static byte inputBits = (byte)0;
    /**
     * Screen that receives finishRound calls from checkRaceEnd; each constructor overwrites it, so
     * the last car built sets it.
     */
    public static GameScreen screen;
    /**
     * Number of entries filled in rankList.
     */
    public static byte placeCount = (byte)0;
    /**
     * Cars in the order they were wrecked, appended by addRank; re-created by initRivals.
     */
    public static Car[] rankList;
    /**
     * Player steering ramp in degrees per tick, negative for one key and positive for the other;
     * steer passes it to driveCar and resets it when no steering key counts.
     */
    public short steerSpeed = (short)0;
    /**
     * Most an AI car may steer per tick: 15 plus boostTable[0].
     */
    public byte maxSteer;
    /**
     * Amount steerOut moves per tick toward the wanted AI steering: 4 plus boostTable[0].
     */
    public byte steerStep;
    /**
     * Together with leadingFlag, lets steer accelerate the player with no key pressed.
     */
    public static boolean autoAccelerate = true;
    /**
     * Cleared by the first full-lock steer in steer or by a bounce in driveCar; once clear,
     * acceleration needs input.
     */
    public static boolean leadingFlag = true;
    /**
     * After the round ends, steer eases velocity toward 0 only on ticks where this has reached 0,
     * which happens once every four ticks.
     */
    public byte cooldown = (byte)4;
    /**
     * Maps a probe number to its bit in collisionMask; probe 0 maps to 0 and is never tested.
     */
    public static final byte[] bitMasks = {0, 1, 2, 4, 8, 16, 32};
    /**
     * True when any probe touched a wall or another car in the current pass of updateRivals.
     */
    public boolean collided2;
    /**
     * Mask kept from the latest pass that had probe hits; the bounce rules read it after the
     * passes end.
     */
    public byte collisionFlags;
    /**
     * Probe bits hit in the current pass; cleared at the start of each pass.
     */
    public byte collisionMask;
    /**
     * Tile-local point of the last blockage, 0 to 32 on each axis; findContacts turns it into a
     * contact side.
     */
    public int hitX;
    public int hitY;
    /**
     * -1 when no contact; otherwise 0, 90, 180 or 270 for a tile side, or the bearing to the other
     * car for a car contact.
     */
    public short contactAngle;
    /**
     * Contact angle kept from the passes of updateRivals; -1 means the car had no contact this
     * tick.
     */
    public short contactHeading;
    /**
     * Sign of velocity before collision handling: -1 forward, 1 reversing, 0 stopped.
     */
    public byte sideSign;
    /**
     * Velocity before collision handling; the bounce sizes are computed from it rather than from
     * the rolled-back value.
     */
    public short lastSpeed;
    /**
     * The car last found overlapping this one in linkContacts, or null after a wall-only hit.
     */
    public Car nearestRival;
    /**
     * Percent of the heading gap that targetHeading closes per tick; 100 means no slide.
     */
    public short grip = (short)100;
    public short lateralOffset = (short)0;
    /**
     * Floor for grip whenever no drift charge is draining.
     */
    public byte minGrip = 15;
    /**
     * True while a drift spin started from driftCharge is running.
     */
    public boolean drifting = false;
    /**
     * RGB colours for the oldest, middle and newest trail puff.
     */
    public static final int[] trailColors = {255, 43775, 65535};
    /**
     * Frame counter for the trail; puffs shift on even counts.
     */
    public byte spinCounter;
    /**
     * The trail keeps three puffs: newest at (sparkX, tailY), middle at (tailX, trailY) and oldest
     * at (trailX, skidY); drawSkid shifts them along every second frame.
     */
    public int sparkX;
    public int tailY;
    public int tailX;
    public int trailY;
    public int trailX;
    public int skidY;
    /**
     * Counts down by 2 per shift from 30 set at a boost pad; a new puff is lit only while it is
     * above 6.
     */
    public int skidTimer;
    /**
     * Visibility of the newest, middle and oldest puff respectively.
     */
    public boolean skidRight;
    public boolean skidMid;
    public boolean skidLeft;
    /**
     * Set by checkRivalAhead when this car is close ahead of the checking car and travelling the
     * same way; drawCar may then draw hint rays for it.
     */
    boolean nearPlayer = false;
    /**
     * Eight puff slots shared by all cars, each {x, y, frame, state} with state -1 meaning free;
     * resetCar re-creates them, which clears every car's puffs.
     */
    public static int[][] effectSlots;
    /**
     * Ticks since wrecking, used to time smoke puffs.
     */
    public byte smokeTimer;
    /**
     * Seeded from the clock; nextInt() % n yields values from -(n-1) to n-1, which several callers
     * fold back into range.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Squared pixel distance to the current path target, refreshed by computeTargetAngle;
     * advanceTile treats under 1024 (32 px) as arrival and rankKey breaks ties with it.
     */
    public int distanceSq = 2048;
    /**
     * Smoothed AI steering in degrees per tick, passed to driveCar.
     */
    public short steerOut = (short)0;
    /**
     * Collision heat that updateRivals moves by 6 per contact, up for leading-probe hits and down
     * for trailing-probe hits, and cools by 1 per contact-free tick; at 18 or more a stuck AI car
     * backs up.
     */
    public byte heat;
    /**
     * Anchor point and tick count used by updateCars to detect an AI car pinned within 96 px while
     * in contact.
     */
    public int stuckX;
    public int stuckY;
    public short stuckCount;
    /**
     * Ticks of forced full steering left after a back-up ends; leftTurnTicks forces +maxSteer and
     * rightTurnTicks -maxSteer.
     */
    public byte leftTurnTicks;
    public byte rightTurnTicks;
    /**
     * Set by checkRivalAhead when a car close ahead travels the same way. It shifts the speed
     * target by 10 per level toward faster (more negative) travel, enlarges the accelerate step
     * and suppresses the AI turn penalty; brake and checkRivalAhead reset it to 0.
     */
    public short blockLevel = (short)0;
    /**
     * Latched by updateCars once any AI car is past the start area; until then checkRivalAhead
     * does nothing. resetCar clears it.
     */
    public static boolean anyOvertaking = false;
    /**
     * Lost wheel position in pixels and in 15-bit fixed point, then its travel angle, and whether
     * a wheel is off the car.
     */
    public int wheelX = 0;
    public int wheelY = 0;
    public int wheelFixedX = 0;
    public int wheelFixedY = 0;
    public int wheelAngle = 0;
    public boolean wheelLost = false;
    /**
     * True while the lost wheel is still moving or waiting out recoverTime.
     */
    public boolean recovering = true;
    /**
     * Wheel speed, set to minus the car's speed magnitude and to 0 once the wheel rests on a solid
     * tile.
     */
    public int recoverSpeed = 0;
    /**
     * recoverFrame is the wheel's base frame, recoverStep the jittered frame in 0 to 11, and
     * recoverDir the animTable column pair used for the launch point.
     */
    public byte recoverFrame = (byte)0;
    public byte recoverStep = (byte)0;
    public byte recoverDir = (byte)0;
    /**
     * Ticks the wheel rests on a solid tile before it stops being tracked.
     */
    public short recoverTime = (short)400;
    /**
     * Set by accelerate and brake.
     */
    public boolean speedChanged = false;
    /**
     * Heading toward the AI car's current path target.
     */
    public short goalHeading;
    /**
     * nearestDist, aiBias, pack and aheadLimit are tuning values for the AI avoidance code, all 0
     * until set; while nearestDist is 0, findNearestRival finds nothing, because squared distances
     * are never negative.
     */
    public static int nearestDist = 0;
    public static int aiBias = 0;
    public static int pack = 0;
    public static int aheadLimit = 0;
    /**
     * Parallel arrays indexed by rival slot and filled by buildRivals: squared distance, bearing
     * relative to targetHeading, and the car itself.
     */
    public int[] rivalDist;
    public short[] rivalAngle;
    public Car[] rivals;
    /**
     * Tyre allowance set by resetCar; below 0 it makes the player's steer ramp jump at speed, and
     * an AI car below 120000 may take a shortcut.
     */
    public long lapEnergy;

    /**
     * Ranking key: laps (one more while the target is waypoint 0, one fewer when wrecked) times
     * the waypoint count plus the waypoint index, scaled by 10^8, minus a tenth of distanceSq so
     * the car nearer its target ranks higher. Example: lapIndex 2, animIndex 5, 20 primary paths
     * and distanceSq 3000 give 45 * 100000000 - 300.
     */
    public static final long rankKey(Car car) {
        // While the target is waypoint 0 the coming lap has not been counted yet, so one is added
        // to keep the key rising across the start line.
        int progress = car.lapIndex + (car.animIndex == 0 ? 1 : 0);
        if (car.speed <= 0) {
            progress--;
        }

        long value = progress * GameMap.primaryPaths.length + car.animIndex;
        return value * 100000000L - car.distanceSq / 10;
    }

    /**
     * Assigns every car's place; skipped once the round is over, which freezes the final order.
     * computeTargetAngle runs first because it refreshes distanceSq, which rankKey reads.
     */
    public static final void updatePlaces() {
        if (GameScreen.roundOver) {
            return;
        }
        for (byte index = 0; index < GameMap.spriteCount; index++) {
            Car car;
            computeTargetAngle(car = GameMap.sprites[index]);
            car.sortKey = rankKey(car);
        }

        for (byte index = 0; index < GameMap.spriteCount; index++) {
            Car car = GameMap.sprites[index];
            // Place is 1 plus the number of cars with a strictly larger key, so ties share a
            // place: keys 50, 70 and 70 give places 3, 1 and 1.
            byte place = 1;

            for (byte index1 = 0; index1 < GameMap.spriteCount; index1++) {
                Car sprite = GameMap.sprites[index1];
                if (car != sprite && car.sortKey < sprite.sortKey) {
                    place++;
                }
            }

            car.place = place;
        }
    }

    /**
     * Moves the car's waypoint index. It returns true and advances when the car is inside the
     * current primary or auxiliary outline or within 32 px of its target, steps back one waypoint
     * and returns true when the car is found behind, and returns false otherwise. Crossing
     * waypoint 0 records lap times and raises lapIndex.
     */
    public static final boolean advanceTile(Car car) {
        boolean onPrimary;
        // distanceSq below 1024 means within 32 px of the path target, which counts as reaching
        // the waypoint even outside its outline.
        if (!(onPrimary = inside((short) car.posX, (short) car.posY, GameMap.primaryWaypoints[car.animIndex]))
                && !car.onShortcut && car.distanceSq < 1024) {
            onPrimary = true;
        }

        boolean onAux = GameMap.auxPaths[car.animIndex] != null
                && inside((short) car.posX, (short) car.posY, GameMap.auxWaypoints[car.animIndex]);
        // The same 32 px allowance applies to the auxiliary outline for a car already on the
        // shortcut.
        if (!onAux && car.onShortcut && car.distanceSq < 1024) {
            onAux = true;
        }

        if (!onPrimary && !onAux) {
            byte twoBack;
            // Indices wrap: with animIndex 1 and 12 paths, twoBack becomes -1 + 12 = 11.
            if ((twoBack = (byte) (car.animIndex - 2)) < 0) {
                twoBack += GameMap.pathCount;
            }

            byte previous;
            if ((previous = (byte) (car.animIndex - 1)) < 0) {
                previous += GameMap.pathCount;
            }

            boolean inAuxTwoBack = false;
            boolean inPrimaryTwoBack = inside((short) car.posX, (short) car.posY, GameMap.primaryWaypoints[twoBack]);
            if (GameMap.auxPaths[twoBack] != null) {
                inAuxTwoBack = inside((short) car.posX, (short) car.posY, GameMap.auxWaypoints[twoBack]);
            }

            // Backward driving is detected only when the car is inside the outline two back but
            // not the one just behind it.
            if (inPrimaryTwoBack || inAuxTwoBack) {
                boolean inAuxPrevious = false;
                boolean inPrimaryPrevious = inside((short) car.posX, (short) car.posY, GameMap.primaryWaypoints[previous]);
                if (GameMap.auxPaths[previous] != null) {
                    inAuxPrevious = inside((short) car.posX, (short) car.posY, GameMap.auxWaypoints[previous]);
                }

                // Driving backwards: step back one waypoint, undoing the lap when crossing the start
                if ((!car.onShortcut || GameMap.auxPaths[twoBack] == null) && inPrimaryTwoBack && !inPrimaryPrevious) {
                    car.turning = true;
                    car.animIndex = previous;
                    if (previous == 0 && car.lapIndex > 0) {
                        car.lapIndex--;
                        // This undoes what the forward crossing recorded. That crossing wrote
                        // lapTimes[lapIndex-1] before incrementing, so after the decrement the
                        // same slot is cleared and its time taken back out of totalTime, and the
                        // player's flag is given back so that the next crossing counts the lap.
                        if (car.lapIndex > 0 && car.lapIndex <= car.lapTimes.length) {
                            car.totalTime -= car.lapTimes[car.lapIndex - 1];
                            car.lapTimes[car.lapIndex - 1] = 0L;
                        }
                        if (car == GameScreen.playerCar) {
                            GameMap.lapCountArmed = true;
                        }
                    }

                    car.onShortcut = false;
                    return true;
                }

                // Same backward step on the auxiliary path, without any lap bookkeeping.
                if (car.onShortcut && inAuxTwoBack && !inAuxPrevious) {
                    car.turning = true;
                    car.animIndex = previous;
                    return true;
                }
            }

            // Outside all nearby outlines the index stays put.
            return false;
        }

        // Which outline matched decides the path followed from here.
        if (car.onShortcut && onPrimary) {
            car.onShortcut = false;
        }

        if (!car.onShortcut && onAux) {
            car.onShortcut = true;
        }

        // The order of this test matters: lapIndex 0 and lapIndex > lapCount are checked before
        // lapTimes[lapIndex-1] is read, which keeps the index within the array.
        if ((car.lapIndex == 0 || car.lapIndex > GameMap.lapCount || car.lapTimes[car.lapIndex - 1] == 0L)
                && car.animIndex == 0) {
            if (car.lapIndex > 0 && car.lapIndex <= GameMap.lapCount) {
                // Example: nowMs 95000, totalTime 60000 and pausedTotal 0 record a 35000 lap.
                // The slot being non-zero is what stops a second recording for the same lap.
                car.lapTimes[car.lapIndex - 1] = GameScreen.nowMs - car.totalTime - GameScreen.pausedTotal;
                car.totalTime = GameScreen.nowMs - GameScreen.pausedTotal;
                if (car == GameScreen.playerCar) {
                    GameScreen.lapStart = GameScreen.nowMs;
                }
            }

            // The player's lap counter moves only on the first crossing or when GameMap.lapCountArmed
            // is set, and the flag is consumed. AI cars count every crossing.
            if (GameMap.lapCountArmed && car == GameScreen.playerCar || car.lapIndex == 0 && car == GameScreen.playerCar) {
                car.lapIndex++;
                GameMap.lapCountArmed = false;
            } else if (car != GameScreen.playerCar) {
                car.lapIndex++;
            }
        }

        // pathCount must be above 0 for the modulo.
        car.animIndex = (byte) ((car.animIndex + 1) % GameMap.pathCount);
        car.turning = false;
        return true;
    }

    /**
     * Rewrites scaleFactor and each entry of cosTable and sinTable in place as 32 * value / 32 in
     * int arithmetic; only the array references are final, so their entries can be reassigned.
     */
    public static final void scaleTables() {
        scaleFactor = (32 * scaleFactor) / 32;

        for (int i = 0; i < cosTable.length; i++) {
            cosTable[i] = (32 * cosTable[i]) / 32;
            sinTable[i] = (32 * sinTable[i]) / 32;
        }
    }

    /**
     * Each new car resets shared statics (screen, photoFinish, sectorTimes, roundOver), so all cars
     * must be built before the race runs.
     */
    public Car(GameScreen gameScreen, byte type, byte layer, byte startPath, int x, int y, short maxHealth, short startHeading) {
        super(type, layer, startPath, x, y, maxHealth);
        screen = gameScreen;
        this.targetHeading = startHeading;
        boostTimer = 0;
        photoFinish = false;
        // sectorTimes is static, so each constructor replaces the shared array with four zeros.
        sectorTimes = new int[4];

        for (byte index = 0; index < 4; index++) {
            sectorTimes[index] = 0;
        }

        // Sized by GameMap.lapCount at construction time, so the lap count must be set before the
        // cars are built.
        lapTimes = new long[GameMap.lapCount];
        for (byte index = 0; index < lapTimes.length; index++) {
            this.lapTimes[index] = 0L;
        }

        GameScreen.roundOver = false;
        // Places the car at its start pose and waypoint.
        resetCar(this);
    }

    /**
     * Puts a car back at its start pose and waypoint with no laps, stuck state, heat or velocity,
     * and gives it its tyre allowance. It also clears the shared anyOvertaking flag and re-creates
     * all eight effect slots, so resetting one car clears the puffs of every car.
     */
    public static final void resetCar(Car car) {
        car.stuckX = 0;
        car.stuckY = 0;
        car.stuckCount = 0;
        car.heat = 0;
        anyOvertaking = false;
        car.heading = car.targetHeading;
        car.frame = Actor.tileIndex(car.targetHeading);
        // stepCount, inherited from Actor, is the starting waypoint.
        car.animIndex = car.stepCount;
        car.lapIndex = 0;
        car.timer = 0;
        car.onShortcut = false;
        car.posX = car.startX;
        car.posY = car.startY;
        // Pixel position shifted left 15 gives the fixed-point value that stepPosition works on.
        car.fixedX = car.posX << 15;
        car.fixedY = car.posY << 15;
        effectSlots = new int[8][];

        for (int i = 0; i < 8; i++) {
            effectSlots[i] = new int[4];
            // State -1 marks a slot free for addEffect.
            effectSlots[i][3] = -1;
        }
        car.driftDir = -1;
        car.velocity = 0;
        // speed serves as damage points: applyDamage subtracts from it and 0 means wrecked, so the
        // reset restores it to baseSpeed.
        car.speed = car.baseSpeed;
        car.maxSpeed = car.topSpeed;
        if (car == GameScreen.playerCar) {
            // Example with tyreAllowance 1000: lapCount 6 gives the player 3000 and an AI 4000.
            // lapCount 3 gives 1000 and 1333.
            if (GameMap.lapCount > 4) {
                car.lapEnergy = GameScreen.tyreAllowance * (GameMap.lapCount / 2);
                return;
            }
            car.lapEnergy = GameScreen.tyreAllowance;
            return;
        }
        if (GameMap.lapCount > 4) {
            // The 4L keeps the product in long arithmetic before the division by 3.
            car.lapEnergy = 4L * GameScreen.tyreAllowance * (GameMap.lapCount / 2) / 3L;
            return;
        }
        car.lapEnergy = 4L * GameScreen.tyreAllowance / 3L;
    }

    /**
     * Must run before buildRivals for this car. The arrays are sized by GameMap.lastSpriteIndex, which
     * has to cover spriteCount - 1 other cars.
     */
    static final void initRivals(Car car) {
        car.rivalDist = new int[GameMap.lastSpriteIndex];
        car.rivalAngle = new short[GameMap.lastSpriteIndex];
        car.rivals = new Car[GameMap.lastSpriteIndex];
        // rankList and placeCount are static, so each call also discards the wreck order collected
        // so far.
        rankList = new Car[GameMap.spriteCount];
        placeCount = 0;
    }

    /**
     * Appends a car to rankList once; a repeat call for the same car changes nothing, so at most
     * spriteCount entries are written.
     */
    public static final void addRank(Car car) {
        for (byte index = 0; index < placeCount; index++) {
            if (rankList[index] == car) {
                return;
            }
        }

        rankList[placeCount] = car;
        placeCount++;
    }

    /**
     * Player tick: reads input bits (1 and 2 steer, 4 accelerates, 8 brakes), adjusts velocity and
     * the steering ramp, then calls driveCar with steerSpeed, eases globalHeading and updates the
     * player's waypoint and rival data. After the round ends it only brings the car to rest.
     */
    public static final void steer(Car car, byte input) {
        // Limits are refreshed first, so damage taken last tick already lowers this tick's caps.
        computeSpeedLimits(car);
        // Cleared here so that only an accelerate call during this tick can set it.
        car.wasBraking = false;
        int steering = 0;

        // While autoAccelerate and leadingFlag are both set, the car accelerates with no key held. The
        // first real steer or a bounce clears leadingFlag.
        if (!GameScreen.roundOver && car.speed > 0 && (input != 0 || autoAccelerate && leadingFlag)) {
            if (!car.drifting) {
                // Without the accelerate bit the car brakes when bit 8 is held; while
                // autoAccelerate and leadingFlag both hold, the accelerate branch runs even with
                // no bit set.
                if ((input & 4) <= 0 && (!autoAccelerate || !leadingFlag || (input & 8) > 0)) {
                    // On a paused tile braking happens only while velocity is below -frontLimit.
                    if ((input & 8) > 0 && (!car.paused || car.velocity < -car.frontLimit)) {
                        brake(car);
                    }
                } else if (car.paused && car.velocity <= car.frontLimit) {
                    // On a paused tile at or beyond frontLimit, only a reversing car (positive
                    // velocity) is accelerated, which holds forward speed at that cap.
                    if (car.velocity > 0) {
                        accelerate(car);
                    }
                } else {
                    accelerate(car);
                }
            }

            // Faster cars reach full steering sooner
            int steerLimit;
            if (Math.abs(car.velocity) > 350) {
                steerLimit = 2;
            } else if (Math.abs(car.velocity) > 300 && Math.abs(car.velocity) <= 350) {
                steerLimit = 4;
            } else if (Math.abs(car.velocity) > 250 && Math.abs(car.velocity) <= 300) {
                steerLimit = 6;
            } else if (Math.abs(car.velocity) > 200 && Math.abs(car.velocity) <= 250) {
                steerLimit = 8;
            } else if (Math.abs(car.velocity) > 150 && Math.abs(car.velocity) <= 200) {
                steerLimit = 10;
            } else if (Math.abs(car.velocity) > 100 && Math.abs(car.velocity) <= 150) {
                steerLimit = 12;
            } else if (Math.abs(car.velocity) > 50 && Math.abs(car.velocity) <= 100) {
                steerLimit = 14;
            } else {
                steerLimit = 16;
            }

            // The steering keys swap meaning with the sign of velocity, so the same key turns
            // the same screen way in both directions of travel.
            if (car.velocity < 0 && (input & 2) > 0 || car.velocity > 0 && (input & 1) > 0) {
                // steering marks that a steering key counted this tick, so the ramp is kept.
                steering = 1;
                // Below |velocity| 70 the ramp restarts from 0 each tick, so it never gets past ±4
                // and the full-lock speed cost cannot occur.
                if (Math.abs(car.velocity) < 70) {
                    car.steerSpeed = 0;
                }

                // Switching keys drops the ramp to 0 before it builds the other way.
                if (car.steerSpeed > 0) {
                    car.steerSpeed = 0;
                } else if (car.steerSpeed > -steerLimit) {
                    // With lapEnergy below zero, or rain in a non-zero phase, above speed 430 the
                    // steer ramp jumps 30 per tick instead of 4.
                    if (car.lapEnergy < 0L && Math.abs(car.velocity) > 430
                            || GameScreen.raining && car.phase != 0 && Math.abs(car.velocity) > 430) {
                        car.steerSpeed -= 30;
                    } else {
                        car.steerSpeed -= 4;
                    }
                } else if (car.steerSpeed <= -steerLimit) {
                    // Holding full steer adds 64/steerLimit to velocity each tick: 32 above 350,
                    // 4 at low speed.
                    car.velocity += 64 / steerLimit;
                    leadingFlag = false;
                }
            } else if (car.velocity < 0 && (input & 1) > 0 || car.velocity > 0 && (input & 2) > 0) {
                steering = 1;
                if (Math.abs(car.velocity) < 70) {
                    car.steerSpeed = 0;
                }

                if (car.steerSpeed < 0) {
                    car.steerSpeed = 0;
                } else if (car.steerSpeed < steerLimit) {
                    if (car.lapEnergy < 0L && Math.abs(car.velocity) > 430
                            || GameScreen.raining && car.phase != 0 && Math.abs(car.velocity) > 430) {
                        car.steerSpeed += 30;
                    } else {
                        car.steerSpeed += 4;
                    }
                } else if (car.steerSpeed >= steerLimit) {
                    car.velocity += 64 / steerLimit;
                    leadingFlag = false;
                }
            }

            // No steering key counted: the ramp is reset at once.
            if (steering == 0) {
                car.steerSpeed = 0;
            }
        } else {
            car.steerSpeed = 0;
            // After the round ends the car gets no input and is eased to rest.
            if (GameScreen.roundOver) {
                // cooldown counts 3, 2, 1, 0 between actions, so velocity moves toward 0 once
                // every four ticks, and the clamps stop it from crossing zero.
                if (car.cooldown == 0) {
                    car.cooldown = 4;
                    if (car.velocity < 0) {
                        brake(car);
                        if (car.velocity > 0) {
                            car.velocity = 0;
                        }
                    }

                    if (car.velocity > 0) {
                        accelerate(car);
                        if (car.velocity < 0) {
                            car.velocity = 0;
                        }
                    }
                }

                car.cooldown--;
            }
        }

        // boostTimer keeps accelerating without input. Otherwise a car past topSpeed gets speedStep
        // added each tick as drag.
        if (car.boostTimer > 0) {
            accelerate(car);
        } else if (car.velocity < car.topSpeed) {
            car.velocity += car.speedStep;
        }

        driveCar(car, car.steerSpeed);
        short angleDiff;
        // globalHeading follows the player's heading at most 15 degrees per tick: a 100-degree gap
        // closes in six steps of 15 and a final snap of 10.
        if (Math.abs(angleDiff = angleDiff(globalHeading, car.heading)) > 15) {
            if (angleDiff < 0) {
                globalHeading = addAngle(globalHeading, (short) -15);
            } else {
                globalHeading = addAngle(globalHeading, (short) 15);
            }
        } else {
            globalHeading = car.heading;
        }

        // These calls use GameScreen.playerCar, not the car argument.
        advanceTile(GameScreen.playerCar);
        buildRivals(GameScreen.playerCar);
    }

    /**
     * Tests whether a probe point is blocked, by the map edge, a solid or partial tile, a special
     * tile when car.state is 0, or a neighbouring tile when car.state is 1, and writes the
     * tile-local contact point to hitX and hitY. Several tile ids also set paused, which caps
     * speed in driveCar.
     */
    public static final boolean blockedAt(Car car, int x, int y) {
        // Map edges report fixed contact points that findContacts maps to sides: below the map
        // (16, 0) gives 90, above (16, 32) gives 270, right (0, 16) gives 0 and left (32, 16)
        // gives 180.
        if (y >= GameMap.mapHeightPixels) {
            car.hitX = 16;
            car.hitY = 0;
            return true;
        }
        if (y < 0) {
            car.hitX = 16;
            car.hitY = 32;
            return true;
        }
        if (x >= GameMap.mapWidthPixels) {
            car.hitX = 0;
            car.hitY = 16;
            return true;
        }
        if (x < 0) {
            car.hitX = 32;
            car.hitY = 16;
            return true;
        }

        // Tiles are 32 px square; negative tile ids skip the solid and partial tests.
        short tileIndex = GameMap.toTileIndex(x, y);
        byte tile;
        if ((tile = GameMap.tileMap[tileIndex]) >= 0) {
            // Solid tile ids. updateLostWheel uses the same list for the wheel.
            if (tile >= 8 && tile <= 9 || tile == 2 || tile == 14 || tile == 5 || tile == 6 || tile == 11 || tile == 7) {
                int localX = x - GameMap.columnToPixel(tileIndex);
                int localY = y - GameMap.rowToPixel(tileIndex);
                int restX = 32 - localX;
                int restY = 32 - localY;
                // The four sums exclude points within 12 px, counted as x plus y, of any tile
                // corner, so the blocking area is a square with cut corners.
                if (localX + localY > 12 && localX + restY > 12 && restX + localY > 12 && restX + restY > 12) {
                    car.hitX = localX;
                    car.hitY = localY;
                    return true;
                }
            } else if (tile != 3 && tile != 15) {
                // Shifting a positive localX by 16 leaves only the left part of the tile blocking:
                // localX 1 blocks every localY, localX 17 only localY 14 to 18, and from localX 20
                // on nothing blocks. hitX is written even when the point passes.
                if (tile == 10) {
                    car.paused = true;
                    int localX;
                    if ((localX = x - GameMap.columnToPixel(tileIndex)) > 0) {
                        localX += 16;
                    }

                    int localY = y - GameMap.rowToPixel(tileIndex);
                    int restX = 32 - localX;
                    int restY = 32 - localY;
                    car.hitX = localX;
                    if (localX + localY > 12 && localX + restY > 12 && restX + localY > 12 && restX + restY > 12) {
                        car.hitY = localY;
                        return true;
                    }
                } else if (tile == 4) {
                    // Same shifted test turned to the y axis, with hitX holding localY and hitY
                    // holding localX.
                    car.paused = true;
                    int localX = x - GameMap.columnToPixel(tileIndex);
                    int localY;
                    if ((localY = y - GameMap.rowToPixel(tileIndex)) > 0) {
                        localY += 16;
                    }

                    int restX = 32 - localX;
                    int restY = 32 - localY;
                    car.hitX = localY;
                    if (localX + localY > 12 && localX + restY > 12 && restX + localY > 12 && restX + restY > 12) {
                        car.hitY = localX;
                        return true;
                    }
                } else if (tile == 1 || tile == 12 || tile == 13) {
                    // These ids only set paused and never block.
                    car.paused = true;
                }
            } else {
                // Tiles 3 and 15 use the same shifted test as tile 10.
                car.paused = true;
                int localX;
                if ((localX = x - GameMap.columnToPixel(tileIndex)) > 0) {
                    localX += 16;
                }

                int localY = y - GameMap.rowToPixel(tileIndex);
                int restX = 32 - localX;
                int restY = 32 - localY;
                car.hitX = localX;
                if (localX + localY > 12 && localX + restY > 12 && restX + localY > 12 && restX + restY > 12) {
                    car.hitY = localY;
                    return true;
                }
            }
        }

        // On state 0 a special tile blocks depending on where the car centre lies: hazard tiles
        // when it is right of the tile's left edge, trap tiles when it is left of the tile's right
        // edge.
        if (car.state == 0 && GameMap.isSpecialTile(tile)) {
            short tileLeft = GameMap.columnToPixel(tileIndex);
            if (GameMap.isHazardTile(tile) && car.posX > tileLeft || GameMap.isTrapTile(tile) && car.posX < tileLeft + 32) {
                car.hitX = x - GameMap.columnToPixel(tileIndex);
                car.hitY = y - GameMap.rowToPixel(tileIndex);
                return true;
            }
        }

        // On state 1 the tiles 32 px below and above the point decide, and only the listed ids
        // block.
        if (car.state == 1) {
            short below = GameMap.tileMap[GameMap.toTileIndex(x, y + 32)];
            short above = GameMap.tileMap[GameMap.toTileIndex(x, y - 32)];
            if (below == 25 || below == 28 || below == 31 || above == 27 || above == 30 || above == 33) {
                car.hitX = x - GameMap.columnToPixel(tileIndex);
                car.hitY = y - GameMap.rowToPixel(tileIndex);
                return true;
            }
        }

        return false;
    }

    /**
     * Tests probes 1 to 6 against the map, ORing their bits into collisionMask, then turns the
     * last written hitX and hitY into one of four contact angles using the two diagonals of the
     * tile square.
     */
    public static final void findContacts(Car car) {
        // paused is recomputed from scratch here, so it reflects only the tiles under this tick's
        // probes.
        car.paused = false;

        for (byte point = 1; point < 7; point++) {
            if (blockedAt(car, car.pointsX[point], car.pointsY[point])) {
                car.collisionMask |= bitMasks[point];
                car.collided2 = true;
            }
        }

        if (car.collided2) {
            int hitX = car.hitX;
            int hitY = car.hitY;
            // Examples: hit (20, 4) gives 90, (30, 10) gives 180 because 2 is not above 10, (4,
            // 20) gives 0, and (10, 30) gives 270.
            if (hitX > hitY) {
                if (32 - hitX > hitY) {
                    car.contactAngle = 90;
                    return;
                }
                car.contactAngle = 180;
                return;
            }
            if (32 - hitX > hitY) {
                car.contactAngle = 0;
                return;
            }
            car.contactAngle = 270;
        }
    }

    /**
     * Records a contact when any of first's probes 1 to 6 lies inside second's outline, provided
     * both cars share a state or one is on state 0 while the other has collided set. Both cars get
     * collided2, the bearing to each other as contactAngle and each other as nearestRival, but
     * only first's probe bits are recorded.
     */
    private static final void linkContacts(Car first, Car second) {
        if (first.state == second.state || first.collided && second.state == 0 || second.collided && first.state == 0) {
            for (byte point = 1; point < 7; point++) {
                if (inside((short) first.pointsX[point], (short) first.pointsY[point], second.slots)) {
                    first.collisionMask |= bitMasks[point];
                    first.collided2 = true;
                    second.collided2 = true;
                    first.contactAngle = (short) angleTo(second, first);
                    second.contactAngle = (short) angleTo(first, second);
                    first.nearestRival = second;
                    second.nearestRival = first;
                }
            }
        }
    }

    /**
     * Runs the tile probes for this car, then tests it against every other car in both orders, so
     * either car's probes can register the overlap.
     */
    public static final void updateContact(Car car) {
        findContacts(car);

        for (int i = 0; i < GameMap.spriteCount; i++) {
            Car other;
            if ((other = GameMap.sprites[i]) != car) {
                linkContacts(car, other);
                linkContacts(other, car);
            }
        }
    }

    /**
     * Collision step for all cars. It clears per-tick contact data, then runs up to two passes
     * that detect contacts and roll each hit car back to its saved snapshot with a small speed
     * change, then puts back any velocity the passes made faster, and finally gives each car in
     * contact damage and a bounce chosen by where it was hit.
     */
    public static final void updateRivals() {
        for (int i = 0; i < GameMap.spriteCount; i++) {
            Car car;
            (car = GameMap.sprites[i]).collisionFlags = 0;
            // -1 marks no contact; the damage and bounce step below acts only on cars where a pass
            // set it.
            car.contactHeading = -1;
            car.nearestRival = null;
            car.sideSign = 0;
            if (car.velocity < 0) {
                car.sideSign = -1;
            } else if (car.velocity > 0) {
                car.sideSign = 1;
            }

            // lastSpeed and sideSign keep the speed from before any rollback. The bounce rules
            // below measure from these, not from the adjusted velocity.
            car.lastSpeed = car.velocity;
        }

        int pass = 0;
        // Velocities before the passes, so the passes cannot leave a car faster than it was.
        short[] startSpeeds = new short[GameMap.spriteCount];

        for (byte index = 0; index < GameMap.spriteCount; index++) {
            startSpeeds[index] = GameMap.sprites[index].velocity;
        }

        // Resolve overlaps by restoring saved positions, at most twice
        boolean anyHit;
        // A second pass runs only when the first found a hit; after two passes the loop stops even
        // if overlaps remain.
        do {
            anyHit = false;

            for (int i = 0; i < GameMap.spriteCount; i++) {
                Car car;
                (car = GameMap.sprites[i]).collided2 = false;
                car.collisionMask = 0;
                car.contactAngle = -1;
            }

            for (int i = 0; i < GameMap.spriteCount; i++) {
                Car car;
                updateContact(car = GameMap.sprites[i]);
                if (car.collided2) {
                    anyHit = true;
                    if (car.collisionMask != 0) {
                        car.collisionFlags = car.collisionMask;
                    }

                    car.contactHeading = car.contactAngle;
                }
            }

            if (anyHit) {
                for (int i = 0; i < GameMap.spriteCount; i++) {
                    Car car;
                    if ((car = GameMap.sprites[i]).collided2) {
                        // A wrecked car keeps its position; only its heading, frame and flags are
                        // restored.
                        if (car.speed > 0) {
                            car.posX = car.savedX;
                            car.posY = car.savedY;
                            car.fixedX = car.savedFixedX;
                            car.fixedY = car.savedFixedY;
                        }

                        car.targetHeading = car.savedTarget;
                        car.heading = car.savedHeading;
                        car.frame = car.savedFrame;
                        car.state = car.savedState;
                        car.tile = car.savedTile;
                        car.collided = car.savedCollided;
                        // Contacts at probes 1, 2, 5 or 6 add 24 to velocity. Contacts only at
                        // probes 3 or 4 subtract 24. The result is then re-applied with moveCar.
                        if ((car.collisionMask & 1) <= 0 && (car.collisionMask & 2) <= 0
                                && (car.collisionMask & 0x10) <= 0 && (car.collisionMask & 0x20) <= 0) {
                            if ((car.collisionMask & 8) > 0 || (car.collisionMask & 4) > 0) {
                                car.velocity -= 24;
                            }
                        } else {
                            car.velocity += 24;
                        }

                        // The adjustment may not flip the direction of travel; it stops the car
                        // instead.
                        if (car.sideSign > 0 && car.velocity < 0 || car.sideSign < 0 && car.velocity > 0) {
                            car.velocity = 0;
                        }

                        // Moves the car one tick from the restored snapshot with the adjusted
                        // velocity.
                        moveCar(car);
                    }
                }
            }

            pass++;
        } while (anyHit && pass < 2);

        // A velocity now more negative (faster forward) than before, or a reversing velocity where
        // the car was moving forward, is replaced by its value from before the passes.
        for (byte index = 0; index < GameMap.spriteCount; index++) {
            if (startSpeeds[index] > GameMap.sprites[index].velocity
                    || startSpeeds[index] < 0 && GameMap.sprites[index].velocity > 0) {
                GameMap.sprites[index].velocity = startSpeeds[index];
            }
        }

        for (int i = 0; i < GameMap.spriteCount; i++) {
            Car car;
            if ((car = GameMap.sprites[i]).contactHeading >= 0) {
                // Any contact ends a boost run.
                car.boostTimer = 0;
                short damage;
                if (car == GameScreen.playerCar) {
                    // Example: velocity -300 with baseSpeed2 -600 costs the player 50 and an AI
                    // 25. applyDamage ignores amounts of 0 or less, so a car moving against the
                    // sign of baseSpeed2 takes nothing.
                    damage = (short) (car.velocity * 100 / car.baseSpeed2);
                } else {
                    damage = (short) (car.velocity * 50 / car.baseSpeed2);
                }

                applyDamage(car, damage);
                short direction;
                // A stopped car is handled as if moving forward.
                if ((direction = car.sideSign) == 0) {
                    direction = -1;
                }

                short facing = car.heading;
                // A reversing car measures hits against the opposite of heading, so facing is
                // always the end that leads.
                if (direction > 0) {
                    facing = addAngle(car.heading, (short) 180);
                }

                car.contactHeading = addAngle(car.contactHeading, (short) 180);
                short delta;
                // delta sorts the contact into zones: |delta| up to 40 is front, 140 or more is
                // rear, and 40 to 140 on either side is left or right; delta -90 is left.
                boolean front = Math.abs(delta = angleDiff(car.contactHeading, facing)) <= 40;
                boolean rear = Math.abs(delta) >= 140;
                boolean left = delta > -140 && delta < -40;
                boolean right = delta < 140 && delta > 40;
                boolean hit1 = (car.collisionFlags & 1) > 0;
                boolean hit2 = (car.collisionFlags & 2) > 0;
                boolean hit8 = (car.collisionFlags & 8) > 0;
                boolean hit4 = (car.collisionFlags & 4) > 0;
                // Probe bits override the angle zones: a rear reading while the leading end's
                // probes hit becomes front, and a front reading while the trailing end's probes
                // hit becomes rear.
                if (rear && (direction < 0 && (hit1 || hit2) || direction > 0 && (hit8 || hit4))) {
                    rear = false;
                    front = true;
                }

                if (front && (direction > 0 && (hit1 || hit2) || direction < 0 && (hit8 || hit4))) {
                    front = false;
                    rear = true;
                }

                // heat moves by 6 per contact.
                if (hit1 || hit2 || front && car.sideSign < 0) {
                    car.heat += 6;
                }

                if (hit8 || hit4 || front && car.sideSign >= 0) {
                    // A contact on probes 3 or 4 also cancels a timed back-up.
                    car.driftDir = -1;
                    car.heat -= 6;
                }

                // Both probes of the leading or trailing end hit together; these cases rule out
                // the side bounces below.
                boolean frontBoth = hit1 && hit2;
                boolean rearBoth = hit8 && hit4;
                if (direction > 0) {
                    frontBoth = hit8 && hit4;
                    rearBoth = hit1 && hit2;
                }

                Car rival = car.nearestRival;
                if (front || frontBoth) {
                    short bounce;
                    if (rival != null) {
                        short rivalFacing = rival.heading;
                        if (rival.lastSpeed > 0) {
                            rivalFacing = addAngle(rival.heading, (short) 180);
                        }

                        // Rival moving within 45 degrees of the same way: this car slows to the
                        // smaller of half its speed less 48 and the rival's speed, but not below
                        // 48. Example lastSpeed -300 and rival -200: min(102, 200) gives 102, so a
                        // forward car gets -102. Otherwise it takes a quarter of its speed, at
                        // least 48, the opposite way.
                        if (Math.abs(angleDiff(rivalFacing, facing)) <= 45) {
                            short rivalSpeed = (short) Math.abs(rival.lastSpeed);
                            short half = (short) (Math.abs(car.lastSpeed) / 2 - 48);
                            bounce = (short) Math.max((short) Math.min(half, rivalSpeed), 48);
                        } else {
                            short quarter = (short) (Math.abs(car.lastSpeed) / 4);
                            direction = (short) -direction;
                            bounce = (short) Math.max(quarter, 48);
                        }
                    } else {
                        short quarter = (short) Math.abs(car.lastSpeed / 4);
                        direction = (short) -direction;
                        bounce = (short) Math.max(quarter, 48);
                    }

                    short newSpeed = (short) (direction * bounce);
                    // A car still moving forward is stopped rather than thrown into reverse.
                    if (car.velocity < 0 && newSpeed > 0) {
                        car.velocity = 0;
                    } else {
                        car.velocity = newSpeed;
                    }
                }

                if (rear || rearBoth) {
                    if (rival != null) {
                        // Hit from behind by a rival: the car is pushed to its own speed plus half
                        // the speed gap plus 48, capped at |rearLimit|. Example own -200, rival
                        // -300 and rearLimit -576: 200 + 50 + 48 = 298, so velocity becomes -298.
                        short gap = (short) Math.abs(Math.abs(rival.lastSpeed) - Math.abs(car.lastSpeed));
                        short push = (short) (Math.abs(car.lastSpeed) + (gap / 2 + 48));
                        short bounded = (short) Math.max(push, 48);
                        short newSpeed = (short) (direction * (short) Math.min(bounded, Math.abs(car.rearLimit)));
                        if (car.velocity < 0 && newSpeed > 0) {
                            car.velocity = 0;
                        } else {
                            car.velocity = newSpeed;
                        }
                    } else {
                        // Rear contact with a wall: speed drops by 48 but stays at least 48, and
                        // travel snaps to the body heading.
                        short slowed = (short) (Math.abs(car.lastSpeed) - 48);
                        car.velocity = (short) (direction * (short) Math.max(slowed, 48));
                        car.targetHeading = car.heading;
                    }
                }

                if (left && !frontBoth && !rearBoth) {
                    int turn = 20;
                    // Faster cars turn away less: 10 degrees above half of |trackLength|, else 20.
                    if (Math.abs(car.lastSpeed) > Math.abs(car.trackLength / 2)) {
                        turn = 10;
                    }

                    short amount;
                    // A near-perpendicular side hit (delta -115 to -65) subtracts 48 from
                    // lastSpeed, a glancing one 96, and the magnitude is held within 96 to 192.
                    // Example lastSpeed -300 gives |-348|, capped at 192; lastSpeed 50 gives 2,
                    // raised to 96.
                    if (delta > -115 && delta < -65) {
                        amount = (short) Math.abs(car.lastSpeed - 48);
                    } else {
                        amount = (short) Math.abs(car.lastSpeed - 96);
                    }

                    short bounded = (short) Math.max(amount, 96);
                    car.velocity = (short) (direction * (short) Math.min(bounded, 192));
                    if (direction > 0) {
                        car.targetHeading = addAngle(facing, (short) turn);
                    } else {
                        car.targetHeading = addAngle(facing, (short) -turn);
                    }

                    // Starts a 15-degree spin at 15 per tick, its direction set by travel
                    // direction and whether the trailing probes were hit.
                    car.spinStep = 15;
                    car.spinSpeed = -15;
                    if (direction > 0 && !hit8 && !hit4) {
                        car.spinSpeed = (short) -car.spinSpeed;
                    }
                }

                // Mirror of the left case with the turn and spin signs swapped.
                if (right && !frontBoth && !rearBoth) {
                    int turn = 20;
                    if (Math.abs(car.lastSpeed) > Math.abs(car.trackLength / 2)) {
                        turn = 10;
                    }

                    short amount;
                    if (delta < 115 && delta > 65) {
                        amount = (short) Math.abs(car.lastSpeed - 48);
                    } else {
                        amount = (short) Math.abs(car.lastSpeed - 96);
                    }

                    short bounded = (short) Math.max(amount, 96);
                    car.velocity = (short) (direction * (short) Math.min(bounded, 192));
                    if (direction > 0) {
                        car.targetHeading = addAngle(facing, (short) -turn);
                    } else {
                        car.targetHeading = addAngle(facing, (short) turn);
                    }

                    car.spinStep = 15;
                    car.spinSpeed = 15;
                    if (direction > 0 && !hit8 && !hit4) {
                        car.spinSpeed = (short) -car.spinSpeed;
                    }
                }
            } else if (car.heat > 0) {
                // Heat cools by 1 on ticks without contact.
                car.heat--;
            }
        }
    }

    /**
     * Moves the car one tick along targetHeading at its own velocity, with frame and outline
     * following heading.
     */
    public static final void moveCar(Car car) {
        stepPosition(car, car.heading, car.targetHeading, car.velocity);
    }

    /**
     * Moves the car along targetHeading in fixed point, where position = fixed >> 15 and a table
     * entry of 1024 is one unit. One tick moves speed*1024/32768 px, e.g. velocity -456 moves
     * 14.25 px. The sprite frame and the collision outline follow heading instead, so the body can
     * point away from the direction of travel.
     */
    public static final void stepPosition(Car car, short heading, short target, short speed) {
        car.fixedX += sinTable[target] * speed;
        car.fixedY += cosTable[target] * speed;
        car.posX = car.fixedX >> 15;
        car.posY = car.fixedY >> 15;
        car.frame = Actor.tileIndex(heading);
        byte[] animFrame = Actor.animTable[car.frame];
        int[] pointsX = car.pointsX;
        int[] pointsY = car.pointsY;
        pointsX[0] = car.posX - animFrame[0];
        pointsY[0] = car.posY - animFrame[1];
        pointsX[1] = pointsX[0] + animFrame[2];
        pointsY[1] = pointsY[0] + animFrame[3];
        pointsX[2] = pointsX[0] + animFrame[4];
        pointsY[2] = pointsY[0] + animFrame[5];
        pointsX[3] = pointsX[0] + animFrame[6];
        pointsY[3] = pointsY[0] + animFrame[7];
        pointsX[4] = pointsX[0] + animFrame[8];
        pointsY[4] = pointsY[0] + animFrame[9];
        // Probes 5 and 6 are the midpoints of probes 2-3 and 1-4; + binds tighter than >>, so the
        // sum is halved.
        pointsX[5] = pointsX[2] + pointsX[3] >> 1;
        pointsY[5] = pointsY[2] + pointsY[3] >> 1;
        pointsX[6] = pointsX[1] + pointsX[4] >> 1;
        pointsY[6] = pointsY[1] + pointsY[4] >> 1;
        pointsX[7] = pointsX[0] + animFrame[10];
        pointsY[7] = pointsY[0] + animFrame[11];
        pointsX[8] = pointsX[0] + animFrame[12];
        pointsY[8] = pointsY[0] + animFrame[13];
        pointsX[9] = pointsX[0] + animFrame[14];
        pointsY[9] = pointsY[0] + animFrame[15];
        pointsX[10] = pointsX[0] + animFrame[16];
        pointsY[10] = pointsY[0] + animFrame[17];
        // Rebuilds the outline in slots, which inside tests against during car contacts.
        computeCorners(car.slots, car.hitOffsetX, car.hitOffsetY, car.posX, car.posY, heading);
        Actor.updateState(car);
    }

    /**
     * Skid test: |2*velocity * (speed>>1) * baseSpeed / 1000| is compared with skidThreshold +
     * 750*boostTable[0]. Example with baseSpeed 1000 at -300: offset 20 gives 6000 (grip) and
     * offset 40 gives 12000 (skid, above 9000).
     */
    public static final boolean isSkidding(Car car, int speed) {
        // AI cars behind the player that are not active never skid.
        if (GameScreen.playerCar != null && car != GameScreen.playerCar && car.place > GameScreen.playerCar.place && !car.active) {
            return false;
        }
        // Example: boostTable[0] 2 raises the threshold to 9000 + 1500 = 10500.
        if (Math.abs((car.velocity << 1) * ((short) speed >> 1) * car.baseSpeed / 1000) > skidThreshold + 750 * car.boostTable[0]) {
            return true;
        }
        return false;
    }

    /**
     * Sets steering limits and speed caps from the boost table and, for flags 2, from the tyre
     * table; flags 1 only lowers baseSpeed2 by boostTable[1] * 48. speedStep then comes from the
     * damage-adjusted topSpeed: -456 with baseSpeed 1000 gives 48, cut to 36 for the player.
     */
    public static final void setupSpeed(Car car, byte flags) {
        if (GameScreen.raining) {
            car.maxSteer = (byte) (15 + car.boostTable[0]);
            car.steerStep = (byte) (4 + car.boostTable[0]);
            if (flags == 1) {
                car.baseSpeed2 -= car.boostTable[1] * 2 * 24;
            }

            if (flags == 2 && car == GameScreen.playerCar) {
                // A tyre value plus twice the difficulty rate totalling 100 gives topSpeed -456;
                // AI cars always use rateTable[4].
                car.topSpeed = (short) ((GameMap.tyreSpeedTable[car.phase] + 2 * GameMap.rateTable[GameMap.difficulty]) * -456 / 100);
                car.baseSpeed2 = car.topSpeed;
                car.maxSpeed = car.topSpeed;
                car.baseSpeed2 -= car.boostTable[1] * 2 * 24;
            } else if (flags == 2 && car != GameScreen.playerCar) {
                car.topSpeed = (short) ((GameMap.tyreSpeedTable[car.phase] + 2 * GameMap.rateTable[4]) * -456 / 100);
                car.baseSpeed2 = car.topSpeed;
                car.maxSpeed = car.topSpeed;
                car.baseSpeed2 -= car.boostTable[1] * 2 * 24;
            }

            // computeSpeedLimits overwrites topSpeed with baseSpeed2 and its damage tier before
            // speedStep is derived.
            computeSpeedLimits(car);
            car.speedStep = (short) (48 * car.topSpeed * car.baseSpeed / -456000);
            if (car == GameScreen.playerCar) {
                car.speedStep = (short) (car.speedStep * 3 / 4);
            }
        } else {
            car.maxSteer = (byte) (15 + car.boostTable[0]);
            car.steerStep = (byte) (4 + car.boostTable[0]);
            if (flags == 1) {
                car.baseSpeed2 -= car.boostTable[1] * 2 * 24;
            } else if (flags == 2) {
                if (car == GameScreen.playerCar) {
                    car.topSpeed = (short) ((GameMap.tyreSpeedTable[car.phase] + 2 * GameMap.rateTable[GameMap.difficulty]) * -456 / 100);
                } else {
                    car.topSpeed = (short) ((GameMap.tyreSpeedTable[car.phase] + 2 * GameMap.rateTable[4]) * -456 / 100);
                }

                car.baseSpeed2 = car.topSpeed;
                car.maxSpeed = car.topSpeed;
                car.baseSpeed2 -= car.boostTable[1] * 2 * 24;
            }

            computeSpeedLimits(car);
            car.speedStep = (short) (48 * car.topSpeed * car.baseSpeed / -456000);
            if (car == GameScreen.playerCar) {
                car.speedStep = (short) (car.speedStep * 3 / 4);
            }
        }
    }

    /**
     * updateRivals restores exactly these fields, so a rollback undoes all movement made since the
     * last call.
     */
    public static final void saveState(Car car) {
        // Snapshot used to roll the car back after a collision
        car.savedX = car.posX;
        car.savedY = car.posY;
        car.savedFixedX = car.fixedX;
        car.savedFixedY = car.fixedY;
        car.savedTarget = car.targetHeading;
        car.savedHeading = car.heading;
        car.savedFrame = car.frame;
        car.savedState = car.state;
        car.savedTile = car.tile;
        car.savedCollided = car.collided;
    }

    /**
     * Applies one tick of steering, spin, slide and speed caps, then moves the car. turn is in
     * degrees of heading change.
     */
    public static final void driveCar(Car car, short turn) {
        // While a wheel is off after loseWheel, the car pulls 2 degrees to one side, chosen
        // by recoverDir and the speed sign.
        if (car.wheelLost && car.velocity != 0) {
            if (car.recoverDir != 10 && car.recoverDir != 16 || car.velocity >= 0) {
                turn += 2;
            } else {
                turn -= 2;
            }
        }

        if (car != GameScreen.playerCar) {
            int limit;
            if (Math.abs(car.velocity) > 350) {
                limit = 5;
            } else if (Math.abs(car.velocity) > 300 && Math.abs(car.velocity) <= 350) {
                limit = 7;
            } else if (Math.abs(car.velocity) > 250 && Math.abs(car.velocity) <= 300) {
                limit = 9;
            } else if (Math.abs(car.velocity) > 200 && Math.abs(car.velocity) <= 250) {
                limit = 11;
            } else if (Math.abs(car.velocity) > 150 && Math.abs(car.velocity) <= 200) {
                limit = 13;
            } else if (Math.abs(car.velocity) > 100 && Math.abs(car.velocity) <= 150) {
                limit = 14;
            } else if (Math.abs(car.velocity) > 50 && Math.abs(car.velocity) <= 100) {
                limit = 15;
            } else {
                limit = 16;
            }

            // Below |velocity| 70 an AI car does not turn at all.
            if (Math.abs(car.velocity) < 70) {
                turn = 0;
            } else if (turn > 0) {
                // Turning past the limit costs 4 degrees and adds 300/limit to velocity.
                // Example: at -320 the limit is 7, so a turn of 10 becomes 6 and the speed becomes
                // -278. This only happens while blockLevel is 0.
                if (turn > limit) {
                    if (car.blockLevel == 0) {
                        turn -= 4;
                        car.velocity += 300 / limit;
                    }
                } else {
                    turn = 0;
                }
            } else if (turn < -limit) {
                if (car.blockLevel == 0) {
                    turn += 4;
                    car.velocity += 300 / limit;
                }
            } else {
                turn = 0;
            }
        }

        // Example: spinSpeed 40 with spinStep 15 turns the body 15, 15 and 10 over three ticks,
        // and the last step also ends the drift.
        if (car.spinSpeed != 0) {
            if (car.velocity != 0) {
                short spinValue;
                if (car.spinSpeed > car.spinStep) {
                    spinValue = car.spinStep;
                    car.spinSpeed -= car.spinStep;
                } else if (car.spinSpeed < -car.spinStep) {
                    spinValue = (short) -car.spinStep;
                    car.spinSpeed += car.spinStep;
                } else {
                    spinValue = car.spinSpeed;
                    car.spinSpeed = 0;
                    car.driftCharge = 0;
                    car.drifting = false;
                }

                car.heading = addAngle(car.heading, spinValue);
            } else {
                // A stationary car drops any pending spin.
                car.spinSpeed = 0;
                car.driftCharge = 0;
                car.drifting = false;
            }
        } else {
            car.drifting = false;
        }

        car.heading = addAngle(car.heading, turn);
        // offset is heading minus targetHeading wrapped to -180..180, i.e. how far the body points
        // away from the travel direction.
        short offset = angleDiff(car.targetHeading, car.heading);
        car.lateralOffset = (short) Math.abs(offset);

        if (turn != 0) {
            // A steering tick turns stored driftCharge into spin in the steering direction and
            // starts a drift.
            if (car.driftCharge != 0 || !car.steerReset) {
                if (turn > 0) {
                    car.spinSpeed += car.driftCharge;
                } else {
                    car.spinSpeed += (short) -car.driftCharge;
                }

                if (car.spinStep < car.minSpin) {
                    car.spinStep = car.minSpin;
                }

                car.steerReset = true;
                car.drifting = true;
                car.driftCharge = 0;
            }
        } else if (offset != 0 && car.spinSpeed != 0) {
            // With no steering but spin pending, heading is pulled back toward targetHeading by up
            // to 20 degrees.
            short correction = offset;
            if (offset > 20) {
                correction = 20;
            } else if (correction < -20) {
                correction = -20;
            }

            car.heading = addAngle(car.heading, (short) -correction);
        }

        boolean skidding = false;
        // offset is passed as the speed argument, so the skid test grows with both velocity and
        // slide angle.
        if (isSkidding(car, offset)) {
            // A skidding car regains grip more slowly at speed. For example |velocity| 100 gives
            // 58, and 300 gives 16, which is raised to 20.
            car.grip = (short) ((380 - Math.abs(car.velocity)) * 100 / 480);
            if (car.grip > 100) {
                car.grip = 100;
            }

            if (car.grip < 20) {
                car.grip = 20;
            }

            skidding = true;
        } else if (car.lateralOffset > 20) {
            // Not skidding but more than 20 degrees off: the travel direction barely follows the
            // body.
            car.grip = 10;
        } else {
            car.grip = 100;
        }

        // Draining drift charge holds grip at 5. It decays by 10 per tick, and hitting zero
        // clears steerReset.
        if (car.driftCharge > 0) {
            car.driftCharge -= 10;
            if (car.driftCharge < 0) {
                car.driftCharge = 0;
                car.steerReset = false;
            }

            car.grip = 5;
        } else if (car.grip < car.minGrip) {
            car.grip = car.minGrip;
        }

        // The travel direction swings toward the body heading by grip percent of the gap.
        // Example: offset 30 at grip 15 gives 4 degrees. While skidding it is also capped at
        // skidTurnCap + 10*boostTable[0].
        short headingStep = (short) (offset * car.grip / 100);
        if (skidding) {
            short cap = (short) (skidTurnCap + 10 * car.boostTable[0]);
            if (headingStep > cap) {
                headingStep = cap;
            } else if (headingStep < -cap) {
                headingStep = (short) -cap;
            }
        }

        car.targetHeading = addAngle(car.targetHeading, headingStep);
        // Below |velocity| 192 there is no slide: travel follows the body exactly.
        if (Math.abs(car.velocity) < 192) {
            car.targetHeading = car.heading;
        }

        short newOffset = angleDiff(car.targetHeading, car.heading);
        car.lateralOffset = (short) Math.abs(newOffset);
        // Too far off the travel direction: the car bounces back
        if (car.lateralOffset > 100) {
            car.boostTimer = 0;
            leadingFlag = false;
            car.velocity = (short) -car.velocity;
            car.targetHeading = addAngle(car.targetHeading, (short) 180);
            // The bounce adds 32 degrees of spin toward the side of the offset, applied as 12, 12
            // and 8 over three ticks.
            car.spinStep = 12;
            if (newOffset < 0) {
                car.spinSpeed -= 32;
            } else {
                car.spinSpeed += 32;
            }
        }

        if (car.paused) {
            // On tiles that set paused, speed magnitude is held to -frontLimit, or to -sideLimit
            // while boostTimer runs. Example with topSpeed -456: 285 or 405.
            short speedCap = (short) -car.frontLimit;
            if (car.boostTimer > 0) {
                speedCap = (short) -car.sideLimit;
            }

            if (Math.abs(car.velocity) > speedCap) {
                if (car.velocity < 0) {
                    brake(car);
                } else {
                    accelerate(car);
                }
            }
        }

        // Speeds within one 13-unit step of rest are snapped to 0.
        if (Math.abs(car.velocity) < 13) {
            car.velocity = 0;
        }

        // Item effects adjust velocity before moveCar, so they apply to this tick's movement.
        checkObstacles(car);
        moveCar(car);
    }

    /**
     * Items on the car's layer whose 8x8 area contains the car centre: layers 12-15 slow the car,
     * 17-20 start a boostTimer run.
     */
    public static final void checkObstacles(Car car) {
        for (int i = 0; i < GameMap.collectibleCount; i++) {
            Actor item;
            if ((item = (Actor) GameMap.collectibles.elementAt(i)).state == car.state
                    && Actor.containsPoint(item, car.posX, car.posY, (byte) 8, (byte) 8)) {
                switch (item.layer) {
                    // Slowdown is 22 percent per tick of contact: -300 loses 66 and becomes -234.
                    // Layer 12 acts above |72|, layers 13 to 15 above |120|.
                    case 12:
                        if (Math.abs(car.velocity) > 72) {
                            car.velocity -= (short) (22 * car.velocity / 100);
                        }
                        break;
                    case 13:
                        if (Math.abs(car.velocity) > 120) {
                            car.velocity -= (short) (22 * car.velocity / 100);
                        }
                        break;
                    case 14:
                        if (Math.abs(car.velocity) > 120) {
                            car.velocity -= (short) (22 * car.velocity / 100);
                        }
                        break;
                    case 15:
                        if (Math.abs(car.velocity) > 120) {
                            car.velocity -= (short) (22 * car.velocity / 100);
                        }
                        break;
                    case 17:
                    case 18:
                    case 19:
                    case 20: {
                        // Pads face 0, 90, 180 or 270 for layers 17 to 20; a car travelling within
                        // 45 degrees of that direction gets the boost.
                        short direction = (short) ((item.layer - 17) * 90);
                        if (Math.abs(angleDiff(car.targetHeading, direction)) < 45) {
                            car.boostTimer = 30;
                            car.skidTimer = 30;
                            car.skidLeft = false;
                            car.skidMid = false;
                            car.skidRight = false;
                            // -1 so the first increment in drawSkid gives 0, an even count, and
                            // the trail shifts on the first frame.
                            car.spinCounter = -1;
                            // The run therefore starts at 29.
                            car.boostTimer--;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Marks AI cars past the last lap as finished and halves their top speed, checks for a photo
     * finish, then decides whether the round ends: finishRound(0) when the player finishes first,
     * 2 when the player finishes lower or every other car is out through a mix of wrecks and
     * finishes, and 3 when the player is wrecked.
     */
    public static final void checkRaceEnd() {
        Car player;
        if ((player = GameScreen.playerCar) == null) {
            // savedCar is the fallback when no player car is live.
            player = GameScreen.savedCar;
        }

        if (player == null) {
            return;
        }

        int playerTotal = 0;
        // Lap times are summed into an int only once the player has finished; otherwise the total
        // stays 0.
        if (player.finished) {
            for (byte lap = 0; lap < player.lapTimes.length; lap++) {
                playerTotal = (int) (playerTotal + player.lapTimes[lap]);
            }
        }

        int finishedCount = 0;

        for (byte index = 0; index < GameMap.spriteCount; index++) {
            if (player != GameMap.sprites[index] && GameMap.sprites[index].lapIndex > GameMap.lapCount) {
                finishedCount++;
                if (!GameMap.sprites[index].finished) {
                    GameMap.sprites[index].finished = true;
                    // Halving keeps finished cars rolling slowly: -456 becomes -228.
                    GameMap.sprites[index].topSpeed = (short) (GameMap.sprites[index].topSpeed >> 1);
                    GameMap.sprites[index].maxSpeed = GameMap.sprites[index].topSpeed;
                    // An AI finishing within 1000 of the player's total sets flashFrames 2 once.
                    if (player.finished && !photoFinish) {
                        int total = 0;

                        for (byte lap = 0; lap < GameMap.sprites[index].lapTimes.length; lap++) {
                            total = (int) (total + GameMap.sprites[index].lapTimes[lap]);
                        }

                        if (Math.abs(total - playerTotal) < 1000 && GameMap.sprites[index].lapIndex >= GameMap.lapCount) {
                            photoFinish = true;
                            GameScreen.flashFrames = 2;
                        }
                    }
                }
            }
        }

        if (!GameScreen.roundOver && GameScreen.playerCar != null) {
            int wreckedCount = 0;

            for (byte index = 0; index < GameMap.spriteCount; index++) {
                // Wrecked AI cars get maxSpeed 0 so they stop asking for speed.
                if (GameScreen.playerCar != GameMap.sprites[index] && GameMap.sprites[index].speed <= 0) {
                    wreckedCount++;
                    GameMap.sprites[index].maxSpeed = 0;
                }
            }

            boolean allWrecked = wreckedCount == GameMap.spriteCount - 1;
            // lapIndex one past lapCount means the player's last lap has been counted.
            if (GameScreen.playerCar.lapIndex - 1 == GameMap.lapCount) {
                GameScreen.playerCar.finished = true;
                if (GameScreen.playerCar.place == 1) {
                    screen.finishRound((byte) 0);
                    return;
                }
                screen.finishRound((byte) 2);
                return;
            }
            if (GameScreen.playerCar.speed <= 0) {
                screen.finishRound((byte) 3);
                return;
            }

            boolean allFinished = finishedCount == GameMap.spriteCount - 1;
            boolean allOut = wreckedCount + finishedCount == GameMap.spriteCount - 1;
            // All others finished, or all others wrecked, leaves the round running; only a mix of
            // the two ends it here.
            if (allFinished) {
                return;
            }
            if (allWrecked) {
                return;
            }
            if (allOut) {
                screen.finishRound((byte) 2);
            }
        }
    }

    /**
     * Acts on positive amounts only. While racing every hit sets hitTimer; an unfinished car loses
     * speed points and at 0 is wrecked, may lose a wheel if moving faster than |100| and joins
     * rankList with no sound. A surviving unfinished car, or any car outside racing, plays cue 6
     * for hits above 50 and cue 5 otherwise.
     */
    public static final void applyDamage(Car car, short amount) {
        if (amount > 0 && GameScreen.racing) {
            car.hitTimer = 16;
            if (!car.finished) {
                car.speed -= amount;
                if (car.speed <= 0) {
                    car.speed = 0;
                    car.maxSpeed = 0;
                    if (Math.abs(car.velocity) > 100) {
                        loseWheel(car);
                    }

                    addRank(car);
                    return;
                }

                if (amount > 50) {
                    Assets.playMusic(car, (byte) 6);
                    return;
                }
                Assets.playMusic(car, (byte) 5);
                return;
            }
        } else if (amount > 0 && !GameScreen.racing) {
            if (amount > 50) {
                Assets.playMusic(car, (byte) 6);
                return;
            }
            Assets.playMusic(car, (byte) 5);
        }
    }

    /**
     * Three trail puffs sit behind the car while boostTimer runs. The newest uses 8 px, the middle 6
     * px and the oldest 4 px.
     */
    public static final void drawSkid(Graphics g, Car car, int cameraX, int cameraY) {
        if (car.boostTimer > 0) {
            // Puffs start 12 px from the midpoint of probes 3 and 4, on the side opposite forward
            // travel, shifted by -4 to centre the circle.
            int midX = (car.pointsX[3] + car.pointsX[4]) / 2;
            int midY = (car.pointsY[3] + car.pointsY[4]) / 2;
            int dirX = sinTable[car.targetHeading];
            int dirY = cosTable[car.targetHeading];

            car.spinCounter++;

            // Shift the three trail puffs every second frame
            if (car.spinCounter % 2 == 0) {
                car.trailX = car.tailX;
                car.skidY = car.trailY;
                car.tailX = car.sparkX;
                car.trailY = car.tailY;
                car.sparkX = midX + dirX * 12 / scaleFactor - 4;
                car.tailY = midY + dirY * 12 / scaleFactor - 4;
                car.skidLeft = car.skidMid;
                car.skidMid = car.skidRight;
                // From 30 the timer is above 6 at twelve shifts (30 down to 8), so a fresh run
                // lights the newest puff for about 24 frames.
                car.skidRight = car.skidTimer > 6;
                car.skidTimer -= 2;
            }

            if (car.skidLeft) {
                g.setColor(trailColors[0]);
                g.fillArc(car.trailX - cameraX, car.skidY - cameraY, 4, 4, 0, 360);
            }
            if (car.skidMid) {
                g.setColor(trailColors[1]);
                g.fillArc(car.tailX - cameraX, car.trailY - cameraY, 6, 6, 0, 360);
            }
            if (car.skidRight) {
                g.setColor(trailColors[2]);
                g.fillArc(car.sparkX - cameraX, car.tailY - cameraY, 8, 8, 0, 360);
            }
        }
    }

    /**
     * Draws the boost trail, then any hint rays, then the car sprite.
     */
    public static final void drawCar(Graphics g, Car car, int cameraX, int cameraY) {
        drawSkid(g, car, cameraX, cameraY);
        // Rays appear only with hints enabled, for a car moving forward off paused tiles that
        // checkRivalAhead has marked nearPlayer.
        if (Assets.hintsEnabled && car.velocity < 0 && !car.paused && car.nearPlayer) {
            short leftAngle = addAngle(car.targetHeading, (short) 170);
            short rightAngle = addAngle(car.targetHeading, (short) -170);

            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.setColor(0x555555);

            // The two rays run 10 degrees either side of the reverse of targetHeading,
            // |velocity|/8 px long, e.g. 37 px at -300.
            int offsetLength = car.velocity << 2;
            int dx1 = car.fixedX + sinTable[leftAngle] * offsetLength;
            int dy1 = car.fixedY + cosTable[leftAngle] * offsetLength;
            int dx2 = car.fixedX + sinTable[rightAngle] * offsetLength;
            int dy2 = car.fixedY + cosTable[rightAngle] * offsetLength;

            int startX = car.posX - cameraX;
            int startY = car.posY - cameraY;
            int endX1 = (dx1 >> 15) - cameraX;
            int endY1 = (dy1 >> 15) - cameraY;
            int endX2 = (dx2 >> 15) - cameraX;
            int endY2 = (dy2 >> 15) - cameraY;

            g.drawLine(startX, startY, endX1, endY1);
            g.drawLine(startX, startY, endX2, endY2);
        }

        GameScreen.drawEntity(g, car);
        // Restores the full-screen clip after drawEntity.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Places the shared trackSprites actor and draws it; halving frameVal shows each sprite frame
     * for two effect ticks, so effect frames 0 to 10 map to sprite frames 0 to 5.
     */
    public static final void drawPreview(Graphics graphics, int posX, int posY, byte frameVal) {
        trackSprites.posX = posX;
        trackSprites.posY = posY;
        trackSprites.frame = (byte) (frameVal >> 1);
        GameScreen.drawEntity(graphics, trackSprites);
    }

    /**
     * Fills the first free slot with a puff jittered by up to 3 px each way; when all eight are
     * busy the puff is dropped. The state both selects which drawEffects call draws it and, at -1,
     * marks the slot free, so a negative state would leave the slot looking free.
     */
    public static final void addEffect(int x, int y, int state, int frame) {
        int slotIndex = 0;
        while (slotIndex < 8 && effectSlots[slotIndex][3] >= 0) {
            slotIndex++;
        }
        if (slotIndex < 8) {
            effectSlots[slotIndex][0] = x + random.nextInt() % 4;
            effectSlots[slotIndex][1] = y + random.nextInt() % 4;
            effectSlots[slotIndex][2] = frame;
            effectSlots[slotIndex][3] = state;
        }
    }

    /**
     * Draws every slot whose state equals slotType and advances its frame; the slot is freed after
     * frame 10 is drawn, so each puff shows eleven frames.
     */
    public static final void drawEffects(Graphics g, byte slotType) {
        for (int i = 0; i < 8; i++) {
            byte slotState;
            if ((slotState = (byte) effectSlots[i][3]) == slotType) {
                int offsetX = effectSlots[i][0];
                int offsetY = effectSlots[i][1];
                byte frameIndex = (byte) effectSlots[i][2];
                drawPreview(g, offsetX, offsetY, frameIndex);
                if (frameIndex < 10) {
                    effectSlots[i][2]++;
                } else {
                    effectSlots[i][3] = -1;
                }
            }
        }
    }

    /**
     * A wrecked car emits smoke from probe 3 when smokeTimer is 4, 10, 16 and so on, and from
     * probe 4 two ticks later at multiples of 6.
     */
    public static final void updateSmoke(Car car) {
        if (car.speed <= 0) {
            car.smokeTimer++;
            if (car.smokeTimer % 6 == 0) {
                addEffect(car.pointsX[4], car.pointsY[4], car.state, 0);
            }

            if ((car.smokeTimer + 2) % 6 == 0) {
                addEffect(car.pointsX[3], car.pointsY[3], car.state, 0);
            }
        }
    }

    /**
     * Returns the signed shortest turn d, from -180 to 180, with angle1 + d equal to angle2 modulo
     * 360; both inputs must be in 0..359. Example: angleDiff(350, 10) is 20 and angleDiff(10, 350)
     * is -20.
     */
    public static final short angleDiff(short angle1, short angle2) {
        short diff;
        short sum;
        if ((sum = (short) ((diff = (short) Math.min(Math.abs(Math.min(angle1, angle2) + 360 - Math.max(angle1, angle2)),
                Math.abs(Math.min(angle1, angle2) - Math.max(angle1, angle2)))) + angle1)) > 359) {
            sum %= 360;
        }

        // If adding the unsigned gap to angle1 does not land on angle2, the turn runs the other
        // way.
        if (sum != angle2) {
            diff = (short) -diff;
        }

        return diff;
    }

    /**
     * Adds and wraps into 0..359: 350 + 20 gives 10 and 10 - 30 gives 340. Sums above 359 are
     * reduced modulo 360, but a negative sum gets only one 360 added, so it must not be below
     * -360.
     */
    public static final short addAngle(short angle, short delta) {
        if (delta == 0) {
            return angle;
        }
        short angle2;
        if ((angle2 = (short) (angle + delta)) < 0) {
            angle2 += 360;
        } else if (angle2 > 359) {
            angle2 %= 360;
        }

        return angle2;
    }

    /**
     * Derives topSpeed from baseSpeed2 and damage: below 20 percent of baseSpeed left the car gets
     * 60 percent of its cap, below 70 percent it gets 90 percent. Example baseSpeed 1000, speed
     * 500 and baseSpeed2 -456 give -410; the other limits follow from that topSpeed.
     */
    public static final void computeSpeedLimits(Car car) {
        car.topSpeed = car.baseSpeed2;
        if (car.speed < car.baseSpeed * 20 / 100) {
            car.topSpeed = (short) (car.baseSpeed2 * 60 / 100);
        } else if (car.speed < car.baseSpeed * 70 / 100) {
            car.topSpeed = (short) (car.baseSpeed2 * 90 / 100);
        }

        car.frontLimit = (short) (car.topSpeed * 5 / 8);
        car.reverseSpeed = (short) -(car.topSpeed / 2);
        car.sideLimit = (short) (car.frontLimit - 120);
        car.rearLimit = (short) (car.topSpeed - 120);
    }

    /**
     * Moves velocity toward the speed target. The step is 13 + blockLevel + velocity/100, so
     * -300 steps by 10. With boostTimer running it adds speedStep each tick, down to rearLimit.
     */
    public static final void accelerate(Car car) {
        car.speedChanged = true;
        short step = (short) (13 + car.blockLevel + car.velocity / 100);
        // A reversing car is slowed by the step and can pass through 0 into forward travel.
        if (car.velocity > 0) {
            car.velocity -= step;
        } else if (car.boostTimer > 0) {
            // During a boost the step is speedStep and the bound is rearLimit instead of topSpeed.
            car.velocity -= car.speedStep;
            if (car.velocity < car.rearLimit) {
                car.velocity = car.rearLimit;
            }
        } else {
            // blockLevel shifts the target by 10 per level. A lost wheel halves topSpeed
            // instead.
            short limit = (short) (car.topSpeed - car.blockLevel * 10);
            if (car.wheelLost) {
                limit = (short) (car.topSpeed >> 1);
            }

            // A speed already at or past the limit is left alone; an overshoot is clamped to it.
            if (car.velocity > limit) {
                car.velocity -= step;
                if (car.velocity < limit) {
                    car.velocity = limit;
                }
            }
        }

        // wasBraking ends up true whenever velocity is above -144 after the step.
        if (car.velocity > -144) {
            car.wasBraking = true;
            return;
        }
        car.wasBraking = false;
    }

    /**
     * Moves velocity up by 13 per tick: a forward car slows and can cross into reverse, and a
     * stopped or reversing car backs up until reverseSpeed. It also clears blockLevel. Example
     * reverseSpeed 228: 220 becomes 228.
     */
    public static final void brake(Car car) {
        car.speedChanged = true;
        car.blockLevel = 0;
        if (car.velocity < 0) {
            car.velocity += 13;
            return;
        }
        if (car.velocity < car.reverseSpeed) {
            car.velocity += 13;
            if (car.velocity > car.reverseSpeed) {
                car.velocity = car.reverseSpeed;
            }
        }
    }

    /**
     * Builds a four-corner outline in points[0..7] with a shape tag in points[8], snapping
     * rotation to the nearest 45 degrees: octants 0 and 4 give an axis box (tag 0), 2 and 6 the
     * box with width and height swapped (tag 90), and the diagonal octants diamond shapes tagged
     * 45 and 135. Halves round up, so halfWidth 7 gives 4; rotation 100 gives 123 / 45 = 2, tag
     * 90.
     */
    public static final void computeCorners(int[] points, short halfWidth, short halfHeight, int centerX, int centerY, short rotation) {
        int octant = (rotation + 23) / 45 % 8;
        int localHalfHeight = (halfHeight + 1) >> 1;
        int localHalfWidth = (halfWidth + 1) >> 1;

        if (octant == 2 || octant == 6) {
            points[8] = 90;
            points[0] = centerX - localHalfHeight;
            points[1] = centerY - localHalfWidth;
            points[2] = centerX + localHalfHeight;
            points[3] = centerY - localHalfWidth;
            points[4] = centerX + localHalfHeight;
            points[5] = centerY + localHalfWidth;
            points[6] = centerX - localHalfHeight;
            points[7] = centerY + localHalfWidth;
        } else if (octant == 0 || octant == 4) {
            points[8] = 0;
            points[0] = centerX - localHalfWidth;
            points[1] = centerY - localHalfHeight;
            points[2] = centerX + localHalfWidth;
            points[3] = centerY - localHalfHeight;
            points[4] = centerX + localHalfWidth;
            points[5] = centerY + localHalfHeight;
            points[6] = centerX - localHalfWidth;
            points[7] = centerY + localHalfHeight;
        } else if (octant == 1 || octant == 5) {
            points[8] = 45;
            int width = localHalfWidth + 1;
            int height = localHalfHeight + 1;
            points[0] = centerX - width;
            points[1] = centerY - (width - height);
            points[2] = centerX - (width - height);
            points[3] = centerY - width;
            points[4] = centerX + width;
            points[5] = centerY + (width - height);
            points[6] = centerX + (width - height);
            points[7] = centerY + width;
        } else if (octant == 3 || octant == 7) {
            points[8] = 135;
            int width = localHalfWidth + 1;
            int height = localHalfHeight + 1;
            points[0] = centerX - width;
            points[1] = centerY + (width - height);
            points[2] = centerX + (width - height);
            points[3] = centerY - width;
            points[4] = centerX + width;
            points[5] = centerY - (width - height);
            points[6] = centerX - (width - height);
            points[7] = centerY + width;
        }
    }

    /**
     * Point-in-outline test for outlines from computeCorners and the waypoint tables: tags 0 and
     * 90 use strict box bounds from corners 0, 4, 3 and 7, so edge points count as outside; tags
     * 45 and 135 compare coordinate differences against the four corners, and any other tag gives
     * false.
     */
    public static final boolean inside(short pointX, short pointY, int[] shape) {
        boolean insideShape = false;
        int shapeType;

        if ((shapeType = shape[8]) != 0 && shapeType != 90) {
            if (shapeType == 135 || shapeType == 45) {
                short side1 = (short) -(pointX - shape[0]);
                short side2 = (short) -(pointY - shape[1]);
                short side3 = (short) -(pointX - shape[2]);
                short side4 = (short) -(pointY - shape[3]);
                short side5 = (short) -(pointX - shape[4]);
                short side6 = (short) -(pointY - shape[5]);
                short side7 = (short) -(pointX - shape[6]);
                short side8 = (short) -(pointY - shape[7]);
                if (side1 < side2 && side5 > side6 && side3 < -side4 && side7 > -side8) {
                    insideShape = true;
                }
            }
        } else if (pointX > shape[0] && pointX < shape[4] && pointY > shape[3] && pointY < shape[7]) {
            insideShape = true;
        }

        return insideShape;
    }

    /**
     * Bearing in degrees of the vector (-dx, -dy), folded from a first-octant estimate; since
     * forward velocity is negative, it is the targetHeading that carries a forward car toward (dx,
     * dy). dx 0 with dy negative gives 90, otherwise 270; dx -10, dy 0 gives 0 and dx 10, dy 0
     * gives 180.
     */
    public static final int angleOf(int dx, int dy) {
        if (dx == 0) {
            if (dy < 0) {
                return 90;
            }
            return 270;
        }

        boolean swapped = false;
        boolean negX = false;
        boolean negY = false;
        int flippedX = -dx;
        int flippedY = -dy;
        int absDx = flippedX;
        int absDy = flippedY;
        if (absDx < 0) {
            negX = true;
            absDx = -flippedX;
        }

        if (absDy < 0) {
            negY = true;
            absDy = -flippedY;
        }

        int major = absDx;
        int minor = absDy;
        if (major < minor) {
            swapped = true;
            major = absDy;
            minor = absDx;
        }

        // Polynomial approximation of atan for the first octant, in degrees
        int ratio;
        // ratio is the slope in percent. Example dx -100, dy -50: ratio 50, squared 2500, (-150 +
        // 15500 - 1250 - 833) / 50 = 265, then (265 + 5) / 10 = 27 degrees.
        int ratioSq = (ratio = minor * 100 / major) * ratio;
        int angle = ((-150 + 310 * ratio - (ratioSq >> 1) - ratioSq / 3) / 50 + 5) / 10;
        // The swap and the two sign flags fold the estimate back into the right octant.
        if (swapped) {
            angle = 90 - angle;
        }
        if (negX) {
            angle = 180 - angle;
        }
        if (negY) {
            angle = 360 - angle;
        }
        return angle;
    }

    /**
     * Bearing from car to actor in angleOf's convention.
     */
    public static final int angleTo(Car car, Actor actor) {
        return angleOf(actor.posX - car.posX, actor.posY - car.posY);
    }

    /**
     * Aims at a point on the current path segment: the first end weighted by endWeight - timer and
     * the second by startWeight + timer, divided by GameMap.maxPathNodes, so timer slides the
     * point between the ends. Weights 30 and 70 with timer 10 give 60 parts of the first end and
     * 40 of the second. It also stores distanceSq.
     */
    public static final int computeTargetAngle(Car car) {
        byte pathIndex = car.animIndex;
        int x = car.posX;
        int y = car.posY;
        // Side effect: a car marked on a shortcut where none exists here is put back on the
        // primary path.
        if (car.onShortcut && GameMap.auxPaths[pathIndex] == null) {
            car.onShortcut = false;
        }

        short[] path;
        if (car.onShortcut && GameMap.auxPaths[pathIndex] != null) {
            path = GameMap.auxPaths[pathIndex];
        } else {
            path = GameMap.primaryPaths[pathIndex];
        }

        short startWeight = path[GameMap.indexZ];
        short endWeight = path[GameMap.indexZ2];
        short weightA = (short) (startWeight + car.timer);
        short weightB = (short) (endWeight - car.timer);
        int dx = (path[GameMap.indexX] * weightB + path[GameMap.indexX2] * weightA) / GameMap.maxPathNodes - x;
        int dy = (path[GameMap.indexY] * weightB + path[GameMap.indexY2] * weightA) / GameMap.maxPathNodes - y;
        int distSq = dx * dx + dy * dy;
        int result = angleOf(dx, dy);
        car.distanceSq = distSq;
        // Close to the target point: keep the heading while it lies between both path ends
        if (distSq < 512) {
            int ax = path[GameMap.indexX] - x;
            int ay = path[GameMap.indexY] - y;
            int bx = path[GameMap.indexX2] - x;
            int by = path[GameMap.indexY2] - y;
            int angleA = angleOf(ax, ay);
            int angleB = angleOf(bx, by);
            int min = Math.min(angleA, angleB);
            int max;
            // When the two end bearings are more than 180 apart, the range is taken across 0 by
            // swapping them and adding 360 to the smaller.
            if ((max = Math.max(angleA, angleB)) - min > 180) {
                int temp = min;
                min = max;
                max = temp + 360;
            }

            if (result > min && result < max) {
                result = car.targetHeading;
            }
        }

        return result;
    }

    /**
     * Returns the lateral offset to store in timer: its sign is flipped to match the direction
     * from start to end weight, then it is trimmed so start + offset and end - offset stay within
     * 0..100. Example start 98, end 99, offset 5: startSum 103 trims it to 2.
     */
    public static final byte clampSteer(Car car, byte offset) {
        short[] path;
        if (car.onShortcut && GameMap.auxPaths[car.animIndex] != null) {
            path = GameMap.auxPaths[car.animIndex];
        } else {
            path = GameMap.primaryPaths[car.animIndex];
        }

        short start = path[GameMap.indexZ];
        short end = path[GameMap.indexZ2];

        // Invert the offset if it points the wrong way
        if (offset > 0 && start > end || offset < 0 && start < end) {
            offset = (byte) -offset;
        }

        short startSum = (short) (start + offset);
        short endSum = (short) (end - offset);

        // Keep both weights within 0..100
        if (startSum > 100) {
            offset -= startSum - 100;
        }
        if (startSum < 0) {
            offset -= startSum;
        }
        if (endSum > 100) {
            offset += endSum - 100;
        }
        if (endSum < 0) {
            offset += endSum;
        }

        return offset;
    }

    /**
     * Does nothing until anyOvertaking. For each rival within radius (a squared distance) and
     * within threshold degrees of angle, a rival travelling within 20 degrees of this car's
     * direction is marked nearPlayer and sets blockLevel to 8 - its velocity / 100, e.g. 11 at
     * -300; rivals in range but outside the cone reset blockLevel to 0, and the last slot checked
     * wins.
     */
    public static final void checkRivalAhead(Car car, short angle, int radius, short threshold) {
        if (!anyOvertaking) {
            return;
        }
        for (byte i = 0; i < GameMap.lastSpriteIndex; i++) {
            if (car.rivalDist[i] < radius) {
                if (Math.abs(angleDiff(angle, car.rivalAngle[i])) < threshold) {
                    Car rivalCar = car.rivals[i];

                    if (Math.abs(angleDiff(car.targetHeading, rivalCar.targetHeading)) < 20) {
                        rivalCar.nearPlayer = true;
                        car.blockLevel = (short) (8 - rivalCar.velocity / 100);
                    }
                } else {
                    car.blockLevel = 0;
                }
            }
        }
    }

    /**
     * First rival slot within radius (a squared distance) and within threshold degrees of angle,
     * or -1.
     */
    public static final byte findRival(Car car, short angle, int radius, short threshold) {
        for (byte i = 0; i < GameMap.lastSpriteIndex; i++) {
            if (car.rivalDist[i] < radius && Math.abs(angleDiff(angle, car.rivalAngle[i])) < threshold) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Closest rival with squared distance below nearestDist and relative bearing under 140 degrees
     * either way, or -1.
     */
    public static final byte findNearestRival(Car car) {
        int shortestDistance = nearestDist;
        byte nearestRivalIndex = -1;

        for (byte i = 0; i < GameMap.lastSpriteIndex; i++) {
            if (car.rivalDist[i] < shortestDistance && Math.abs(car.rivalAngle[i]) < 140) {
                nearestRivalIndex = i;
                shortestDistance = car.rivalDist[i];
            }
        }

        return nearestRivalIndex;
    }

    /**
     * Returns the gap between the steered heading and the rival's travel direction when the rival
     * lies within 20 degrees ahead, inside the reach from aiBias and nearestDist, and its
     * projected speed is above this car's velocity, which with forward speeds negative means it
     * moves forward more slowly; otherwise 0. An aligned rival at -200 against -300 counts as
     * slower.
     */
    public static final short rivalSteer(Car car, byte rivalIndex, short heading) {
        short steeredHeading = addAngle(car.targetHeading, heading);
        short difference = angleDiff(steeredHeading, car.rivals[rivalIndex].targetHeading);
        short angleDifference = (short) Math.abs(difference);

        // Rival speed projected onto our direction, and the reach along it
        int totalSpeed = car.rivals[rivalIndex].velocity * sinTable[angleDifference] / scaleFactor;
        int predictedDistance = aiBias + nearestDist * cosTable[angleDifference] / scaleFactor;
        short rivalAngleDifference = (short) Math.abs(car.rivalAngle[rivalIndex]);

        if (totalSpeed > car.velocity && rivalAngleDifference < 20 && car.rivalDist[rivalIndex] < predictedDistance) {
            return difference;
        }
        return 0;
    }

    /**
     * Either steers around a slower rival ahead or matches its speed, and with no closing rival
     * still edges away from one inside aheadLimit.
     */
    public static final short steerToRival(Car car, short heading) {
        byte rivalIndex;

        if ((rivalIndex = findNearestRival(car)) != -1) {
            if (rivalSteer(car, rivalIndex, heading) != 0) {
                // Each side is checked with a 51-degree cone at ±70 degrees, out to aheadLimit.
                byte carBlockingLeft = findRival(car, (short) -70, aheadLimit, (short) 51);
                byte carBlockingRight = findRival(car, (short) 70, aheadLimit, (short) 51);

                if (carBlockingLeft == -1 && carBlockingRight == -1 && !car.onShortcut) {
                    // Both sides are free: steer around the rival
                    if (car.rivalAngle[rivalIndex] < 0) {
                        if (heading < 6) {
                            heading = 6;
                        }
                    } else if (heading > -6) {
                        heading = -6;
                    }

                    if (car.rivalDist[rivalIndex] < aheadLimit + 1000) {
                        car.velocity = car.rivals[rivalIndex].velocity;
                    }
                } else {
                    // A side is blocked or the car is on a shortcut: it matches the rival's speed
                    // instead of passing.
                    car.velocity = car.rivals[rivalIndex].velocity;
                }
            } else if (car.rivalDist[rivalIndex] < aheadLimit) {
                // Not closing on the rival but within aheadLimit: steer at least 2 degrees away
                // from its side.
                if (car.rivalAngle[rivalIndex] < 0) {
                    if (heading < 2) {
                        heading = 2;
                    }
                } else if (heading > -2) {
                    heading = -2;
                }
            }
        }
        return heading;
    }

    /**
     * Refreshes blockLevel with a 20-degree forward cone before picking the avoidance steer.
     */
    public static final short chooseSteer(Car car, short originalSteer) {
        checkRivalAhead(car, (short) 0, nearestDist, (short) 20);
        return steerToRival(car, originalSteer);
    }

    /**
     * Moves the wheel launched by loseWheel. On a solid tile it stops and counts recoverTime down
     * from 400. Leaving the map ends it at once.
     */
    public static final void updateLostWheel(Car car) {
        if (car.wheelLost && car.recovering) {
            // recoverSpeed is negative like forward velocity, so the wheel travels the forward way
            // of wheelAngle.
            car.wheelFixedX += car.recoverSpeed * sinTable[car.wheelAngle];
            car.wheelFixedY += car.recoverSpeed * cosTable[car.wheelAngle];
            car.wheelX = car.wheelFixedX >> 15;
            car.wheelY = car.wheelFixedY >> 15;
            short tileIndex;
            // Leaving the map data ends the tracking at once.
            if ((tileIndex = GameMap.toTileIndex(car.wheelX, car.wheelY)) < GameMap.mapDataLength && tileIndex > -1) {
                byte tile;
                if ((tile = GameMap.tileMap[tileIndex]) >= 8 && tile <= 9 || tile == 2 || tile == 14 || tile == 5
                        || tile == 6 || tile == 11 || tile == 7) {
                    car.recoverSpeed = 0;
                    car.recoverTime--;
                    if (car.recoverTime < 0) {
                        car.recovering = false;
                    }
                } else {
                    // Jitter of up to ±2 wrapped into 0..11: recoverFrame 11 plus 2 gives 13,
                    // wrapped to 1.
                    car.recoverStep = (byte) (car.recoverFrame + random.nextInt() % 3);
                    if (car.recoverStep < 0) {
                        car.recoverStep = (byte) (12 + car.recoverStep);
                    } else if (car.recoverStep > 11) {
                        car.recoverStep -= 12;
                    }
                }
                return;
            }
            car.recovering = false;
        }
    }

    /**
     * Runs once per incident (not while wheelLost) and not after the final lap. recoverDir is one
     * of 10, 12, 14 or 16 and picks both the launch offset in animTable and a ±30 degree angle.
     */
    public static final void loseWheel(Car car) {
        if (!car.wheelLost && car.lapIndex <= GameMap.lapCount) {
            // Minus the magnitude, so the wheel leaves the forward way whichever way the car was
            // moving.
            car.recoverSpeed = -Math.abs(car.velocity);
            car.recoverFrame = (byte) (car.frame - 6);
            // nextInt() % 4 lies in -3..3; its absolute value doubled gives 0, 2, 4 or 6.
            car.recoverDir = (byte) (10 + (Math.abs(random.nextInt() % 4) << 1));
            if (car.recoverDir != 10 && car.recoverDir != 16) {
                car.wheelAngle = addAngle(car.targetHeading, (short) 30);
            } else {
                car.wheelAngle = addAngle(car.targetHeading, (short) -30);
            }

            // The animTable columns at recoverDir are the offsets stepPosition uses for probes 7
            // to 10; half of tileMaps[9][0][2] and [3] is subtracted before the shift, since -
            // binds tighter than <<.
            car.wheelFixedX = car.fixedX + (Actor.animTable[car.frame][car.recoverDir] - (Actor.tileMaps[9][0][2] >> 1) << 15);
            car.wheelFixedY = car.fixedY + (Actor.animTable[car.frame][car.recoverDir + 1] - (Actor.tileMaps[9][0][3] >> 1) << 15);
            car.recovering = true;
            car.recoverTime = 400;
            car.wheelLost = true;
        }
    }

    /**
     * AI tick for every car but the player, which only refreshes rival data and blockLevel. Each
     * AI car picks a goal heading from the path, a speed target with rubber banding against the
     * player, and steering through the avoidance helpers with smoothing; it handles being stuck
     * and timed back-ups, drives, and on each new waypoint decides on shortcuts and a fresh
     * lateral offset. Wrecked inactive cars are parked off the map at -50.
     */
    public static final void updateCars() {
        for (byte i = 0; i < GameMap.spriteCount; i++) {
            Car car;
            // Rival tables are rebuilt before any steering decision reads them.
            buildRivals(car = GameMap.sprites[i]);
            updateLostWheel(car);

            if (car == GameScreen.playerCar) {
                checkRivalAhead(car, (short) 0, nearestDist, (short) 20);
            } else if (car.speed <= 0 && !car.active) {
                car.posX = -50;
                car.posY = -50;
                car.fixedX = -50;
                car.fixedY = -50;
            } else {
                short newAngle = 0;

                if (car.speed > 0) {
                    // Before the first lap is counted the car keeps its current travel direction.
                    if (car.lapIndex > 0) {
                        car.goalHeading = (short) computeTargetAngle(car);
                    } else {
                        car.goalHeading = car.targetHeading;
                    }

                    short angleDiff = angleDiff(car.targetHeading, car.goalHeading);

                    // Forced turn ticks left after a back-up override the path.
                    if (car.leftTurnTicks > 0) {
                        angleDiff = car.maxSteer;
                        car.leftTurnTicks--;
                    }
                    if (car.rightTurnTicks > 0) {
                        angleDiff = (short) -car.maxSteer;
                        car.rightTurnTicks--;
                    }

                    // anyOvertaking turns on once any AI car is past lap 1 or waypoint 1, or is 32
                    // px or more from its target while aimed at least 50 degrees away from it.
                    if (!anyOvertaking && (car.lapIndex > 1 || car.animIndex > 1 || Math.abs(angleDiff) >= 50 && car.distanceSq >= 1024)) {
                        anyOvertaking = true;
                    }

                    // A reversing car steers the other way, except during a timed back-up.
                    if (car.velocity > 0 && car.driftDir == -1) {
                        angleDiff = (short) -angleDiff;
                    }

                    car.topSpeed = car.baseSpeed2;
                    computeSpeedLimits(car);

                    // Rubber band: speed up cars behind the player and slow down those ahead
                    if (!car.active && GameScreen.playerCar != null) {
                        int laps = car.lapIndex;
                        int playerLaps = GameScreen.playerCar.lapIndex;
                        if (car.animIndex == 0) {
                            laps++;
                        }
                        if (GameScreen.playerCar.animIndex == 0) {
                            playerLaps++;
                        }

                        int progressDifference;
                        // Example: the player one waypoint ahead gives 96, clamped to 72, so
                        // topSpeed -456 becomes -528 and the car chases; a car ahead of the player
                        // gets +72 and slows.
                        if (Math.abs(progressDifference = (GameScreen.playerCar.animIndex + playerLaps * GameMap.pathCount
                                - (car.animIndex + laps * GameMap.pathCount)) * 96) > 72) {
                            progressDifference = 72 * (progressDifference / Math.abs(progressDifference));
                        }

                        car.topSpeed -= progressDifference;
                    }

                    // driftDir of 0 or more means a timed back-up, which targets reverseSpeed.
                    // Otherwise the target is top speed, rearLimit while boostTimer runs, or the
                    // paused caps.
                    if (car.driftDir < 0) {
                        if (car.boostTimer <= 0) {
                            car.maxSpeed = car.topSpeed;
                            if (car.paused) {
                                car.maxSpeed = car.frontLimit;
                            }
                        } else {
                            car.maxSpeed = car.rearLimit;
                            if (car.paused) {
                                car.maxSpeed = car.sideLimit;
                            }
                        }
                    } else {
                        car.maxSpeed = car.reverseSpeed;
                    }

                    // A skidding car moving faster than a third of its cap eases its target to
                    // velocity + speedStep / 2 and ends its boost.
                    short wantedSpeed = car.maxSpeed;
                    if (isSkidding(car, Math.abs(0)) && car.velocity < car.topSpeed / 3) {
                        wantedSpeed = (short) (car.velocity + car.speedStep / 2);
                        car.boostTimer = 0;
                    }

                    car.speedChanged = false;

                    if (!car.speedChanged) {
                        // Accelerate when the target less 10 per blockLevel lies beyond the
                        // current velocity, brake when the target is above it. Example target -456
                        // with blockLevel 3 gives -486, below velocity -400, so the car
                        // accelerates.
                        if (wantedSpeed - car.blockLevel * 10 < car.velocity) {
                            accelerate(car);
                        } else if (wantedSpeed > car.velocity) {
                            brake(car);
                        }
                    }

                    short adjustedSteer;
                    // Steering is clamped to ±maxSteer before and after chooseSteer adjusts it.
                    if (angleDiff < 0) {
                        adjustedSteer = (short) Math.max(angleDiff, -car.maxSteer);
                    } else {
                        adjustedSteer = (short) Math.min(angleDiff, car.maxSteer);
                    }

                    short chosen;
                    if ((chosen = chooseSteer(car, adjustedSteer)) < 0) {
                        newAngle = (short) Math.max(chosen, -car.maxSteer);
                    } else {
                        newAngle = (short) Math.min(chosen, car.maxSteer);
                    }
                } else if (car.velocity > 0) {
                    // A wrecked car coasts toward zero by speedStep per tick.
                    car.velocity -= car.speedStep;
                    if (car.velocity < 0) {
                        car.velocity = 0;
                    }
                } else if (car.velocity < 0) {
                    car.velocity += car.speedStep;
                    if (car.velocity > 0) {
                        car.velocity = 0;
                    }
                }

                // Stuck check while in contact: staying within 96 px (9216 squared) of the anchor
                // counts up, otherwise the anchor moves to the car.
                if (car.contactHeading >= 0 && car.driftDir == -1) {
                    int dx = car.stuckX - car.posX;
                    int dy = car.stuckY - car.posY;
                    if (dx * dx + dy * dy <= 9216) {
                        car.stuckCount++;
                        // Stuck for a while: put the car back on the previous waypoint when off screen
                        if (car.stuckCount > 3 && !car.active) {
                            short previous;
                            if ((previous = (short) (car.animIndex - 1)) < 0) {
                                previous = (short) (GameMap.pathCount - 1);
                            }

                            short[] path;
                            if (car.onShortcut && GameMap.auxPaths[previous] != null) {
                                path = GameMap.auxPaths[previous];
                            } else {
                                path = GameMap.primaryPaths[previous];
                            }
                            short startWeight = path[GameMap.indexZ];
                            short endWeight = path[GameMap.indexZ2];
                            int pathX = (path[GameMap.indexX] * endWeight + path[GameMap.indexX2] * startWeight) / GameMap.maxPathNodes;
                            int pathY;
                            // The car is relocated only when the waypoint point lies more than 32
                            // px outside the camera rectangle.
                            if (((pathY = (path[GameMap.indexY] * endWeight + path[GameMap.indexY2] * startWeight) / GameMap.maxPathNodes) < GameScreen.cameraY - 32
                                    || pathY > GameScreen.cameraBottom + 32)
                                    || (pathX < GameScreen.cameraX - 32 || pathX > GameScreen.cameraRight + 32)) {
                                car.posX = pathX;
                                car.posY = pathY;
                                car.fixedX = car.posX << 15;
                                car.fixedY = car.posY << 15;
                                car.velocity = 0;
                                // -1 so the next increment gives 0.
                                car.stuckCount = -1;
                            }
                        }
                    } else {
                        car.stuckX = car.posX;
                        car.stuckY = car.posY;
                    }

                    car.leftTurnTicks = 0;
                    car.rightTurnTicks = 0;
                    // A car with a stuck count and heat of 18 or more backs up for 7 ticks with a
                    // random lateral offset from -29 to 29, trimmed by clampSteer.
                    if (car.stuckCount != 0 && car.heat >= 18) {
                        car.driftDir = 7;
                        car.timer = clampSteer(car, (byte) (random.nextInt() % 30));
                    }
                }

                // When the back-up ends, the car steers for six ticks against the sign of this
                // tick's chosen steering.
                if (car.driftDir >= 0) {
                    car.driftDir--;
                    if (car.driftDir < 0) {
                        if (newAngle < 0) {
                            car.leftTurnTicks = 6;
                        } else {
                            car.rightTurnTicks = 6;
                        }
                    }
                }

                // While spinning more than 30 degrees per tick, steering is dropped.
                if (Math.abs(car.spinSpeed) > 30) {
                    newAngle = 0;
                }

                // Move the steering output gradually toward the wanted value
                if (car.steerOut < newAngle) {
                    if (car.steerOut < 0) {
                        car.steerOut = 0;
                    } else {
                        car.steerOut += car.steerStep;
                    }
                } else if (car.steerOut > newAngle) {
                    if (car.steerOut > 0) {
                        car.steerOut = 0;
                    } else {
                        car.steerOut -= car.steerStep;
                    }
                }

                // The smoothed output stays within ±maxSteer, and values smaller than one step are
                // dropped.
                if (car.steerOut > car.maxSteer) {
                    car.steerOut = car.maxSteer;
                }
                if (car.steerOut < -car.maxSteer) {
                    car.steerOut = (short) -car.maxSteer;
                }
                if (Math.abs(car.steerOut) < car.steerStep) {
                    car.steerOut = 0;
                }

                driveCar(car, car.steerOut);
                // advanceTile true means the waypoint changed, so shortcut and offset are decided
                // once per waypoint.
                if (advanceTile(car)) {
                    if (!car.onShortcut) {
                        boolean wantsShortcut;
                        // A car takes an available shortcut when lapEnergy is below 120000 or it
                        // has under 20 percent of its speed points left, never on the final lap,
                        // and only where the previous waypoint had no auxiliary path.
                        if (car.lapEnergy >= 120000L && car.speed >= car.baseSpeed * 20 / 100 || car.lapIndex == GameMap.lapCount) {
                            wantsShortcut = false;
                        } else {
                            wantsShortcut = true;
                        }
                        boolean noShortcutBehind = car.animIndex >= 1 && GameMap.auxPaths[car.animIndex - 1] == null
                                || car.animIndex == 0 && GameMap.auxPaths[GameMap.pathCount - 1] == null;
                        boolean shortcutAvailable = GameMap.auxPaths[car.animIndex] != null;
                        if (wantsShortcut && shortcutAvailable && noShortcutBehind) {
                            car.onShortcut = true;
                        }
                    } else if (GameMap.auxPaths[car.animIndex] == null) {
                        car.onShortcut = false;
                    }

                    // On the primary path at full cap the car gets a random lateral offset within
                    // ±(wobbleRange / 4 - 1); otherwise timer 0 aims at the segment's weighted
                    // point.
                    if (!car.onShortcut && car.topSpeed >= car.baseSpeed2) {
                        byte wobble = 0;
                        if (car.wobbleRange > 0) {
                            wobble = (byte) (random.nextInt() % (car.wobbleRange >> 2));
                        }

                        car.timer = clampSteer(car, wobble);
                    } else {
                        car.timer = 0;
                    }
                }
            }
        }
    }

    /**
     * Fills rivalDist, rivalAngle and rivals for every other car, and needs initRivals first. Slot
     * numbers skip the car itself: for sprite index 2 of 4, sprites 0, 1 and 3 go to slots 0, 1
     * and 2.
     */
    public static final Car buildRivals(Car car) {
        int skipped = 0;

        for (byte index = 0; index < GameMap.spriteCount; index++) {
            Car other = GameMap.sprites[index];

            if (car == other) {
                skipped = 1;
            } else {
                int dx = other.posX - car.posX;
                int dy = other.posY - car.posY;

                byte slot = (byte) (index - skipped);

                car.rivalDist[slot] = dx * dx + dy * dy;

                short bearing = (short) angleOf(dx, dy);

                // Bearing relative to targetHeading, from -180 to 180.
                car.rivalAngle[slot] = angleDiff(car.targetHeading, bearing);

                car.rivals[slot] = other;
            }
        }

        return null;
    }
}
