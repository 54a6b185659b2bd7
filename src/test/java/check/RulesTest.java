/*
 * Exercises the game's rules inside the running MIDlet through the Host helpers, which address
 * game fields and methods by class or object plus a name. boot starts the MIDlet once for the
 * class. Most tests then call level to clear the race flags, reload track 1 and get its six cars.
 * put, gate and advance place a car, find a gate's middle and take one waypoint step. Game statics
 * persist between tests, so any flag that level does not reset must be put back by the test that
 * changes it.
 */
package check;

import static check.Host.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called in the running MIDlet while it waits at the main menu (its
 * loop then leaves the cars and the track alone): track 1 is loaded and its cars are put where a
 * case needs them.
 */
public class RulesTest {
    /**
     * Runs once before any test, so every test shares one running MIDlet and its static state.
     */
    @BeforeClass
    public static void boot() {
        start();
    }

    /** Track 1 with its six cars, outside a race; the first is the player's. */
    static Object[] level() {
        // Clears these flags because earlier tests set racing and roundOver. A load outside a race
        // gives each test the same starting state.
        for (String flag : new String[] {"racing", "roundOver", "inChampionship", "finishing"}) {
            set("GameScreen", flag, false);
        }
        set("GameMap", "lapCountArmed", false);
        set("GameScreen", "selectedItem", 0);
        // The load runs through ui, as the record store saves in recordStoresInTheirLayouts... do.
        ui(() -> call(screen(), "loadLevel", 1));
        // Keeps only the first six sprites, the cars. The assertion pins the player's car as index
        // 0, which the tests use as "me".
        Object[] cars = Arrays.copyOf((Object[]) get("GameMap", "sprites"), 6);
        assertSame(cars[0], get("GameScreen", "playerCar"));
        return cars;
    }

    /** The middle of gate i, or of its pit lane gate. */
    static int[] gate(int i, boolean pitLane) {
        // Each row holds one end of the gate at [0],[1] and the other at [3],[4]. Ends (100,200)
        // and (140,260) give a middle of (120,230), with integer division.
        short[] p = ((short[][]) get("GameMap", pitLane ? "auxPaths" : "primaryPaths"))[i];
        return new int[] {(p[0] + p[3]) / 2, (p[1] + p[4]) / 2};
    }

    /** Puts a car at rest at x, y facing heading (0 west, 90 north, 180 east). */
    static void put(Object car, int x, int y, int heading) {
        set(car, "heading", heading);
        set(car, "targetHeading", heading);
        set(car, "velocity", 0);
        set(car, "fixedX", x << 15);
        set(car, "fixedY", y << 15);
        // fixedX and fixedY hold pixels shifted left by 15 bits, so x 600 is stored as 19660800.
        // Heading and targetHeading are equal and velocity is 0, so moveCar runs with no motion or
        // turn pending.
        call("Car", "moveCar", car);
    }

    /** One waypoint step as the game loop takes it. */
    static boolean advance(Object car, int[] at) {
        // Keeps the car's current heading, so a test picks the driving direction by setting
        // heading first. The wrong-way test relies on this.
        put(car, at[0], at[1], (int) num(car, "heading"));
        call("Car", "computeTargetAngle", car);
        // Returns whether the step counted as reaching a gate. A skipped gate yields false.
        return (Boolean) call("Car", "advanceTile", car);
    }

    /**
     * lapIndex is the lap and animIndex the next gate expected.
     */
    static void lap(Object car, int lap, int next) {
        assertEquals("lap", lap, num(car, "lapIndex"));
        assertEquals("next gate", next, num(car, "animIndex"));
    }

    static long lapTime(Object car, int i) {
        return ((long[]) get(car, "lapTimes"))[i];
    }

    @Test
    public void gatesCountInOrderAndTheLineCountsTheFirstCrossingThenLapsPastGateTen() {
        Object[] cars = level();
        Object me = cars[0], rival = cars[1];
        assertTrue(advance(me, gate(0, false)));
        lap(me, 1, 1);
        assertEquals("nothing timed before the start", 0, lapTime(me, 0));
        // Gate 3 while gate 1 is expected is refused, and the counters stay put.
        assertFalse("a skipped gate does not count", advance(me, gate(3, false)));
        lap(me, 1, 1);
        for (int i = 1; i < 15; i++) {
            // Gates 13 and 14 are taken on the pit lane, which sets onShortcut.
            assertTrue(advance(me, gate(i, i >= 13)));
        }
        lap(me, 1, 0);
        assertEquals("the pit lane's gates put the car on it", 1, num(me, "onShortcut"));
        set(me, "totalTime", 1000);
        set("GameScreen", "nowMs", 41000);
        set("GameMap", "lapCountArmed", true);
        assertTrue(advance(me, gate(0, false)));
        lap(me, 2, 1);
        assertEquals("timed from the lights", 40000, lapTime(me, 0));
        assertFalse("the flag is used up", (Boolean) get("GameMap", "lapCountArmed"));
        assertEquals("back off the pit lane", 0, num(me, "onShortcut"));
        // The rival's two laps are driven with lapCountArmed already cleared, yet its second
        // crossing still reaches lap 2.
        for (int l = 1; l <= 2; l++) {
            advance(rival, gate(0, false));
            lap(rival, l, 1);
            for (int i = 1; i < 15; i++) {
                advance(rival, gate(i, false));
            }
        }
        for (int i = 1; i < 15; i++) {
            advance(me, gate(i, false));
        }
        set("GameScreen", "nowMs", 71000);
        set("GameMap", "lapCountArmed", true);
        advance(me, gate(0, false));
        lap(me, 3, 1);
        // The second lap is timed 71000 - 41000 = 30000, from the previous crossing rather than
        // the lights.
        assertEquals("timed from the last crossing", 30000, lapTime(me, 1));
        for (int i = 1; i < 15; i++) {
            advance(me, gate(i, false));
        }
        advance(me, gate(0, false));
        // This crossing is made with the flag off, so the player stays on lap 3.
        lap(me, 3, 1);
    }

    @Test
    public void drivingBackOverTheLineTakesTheLapBackUntilTheLineIsCrossedAgain() {
        Object me = level()[0];
        advance(me, gate(0, false));
        for (int i = 1; i < 15; i++) {
            advance(me, gate(i, false));
        }
        set("GameMap", "lapCountArmed", true);
        set("GameScreen", "nowMs", num(me, "totalTime") + 30000);
        advance(me, gate(0, false));
        lap(me, 2, 1);
        set(me, "heading", 0);
        assertTrue(advance(me, gate(14, false)));
        lap(me, 1, 0);
        assertEquals("wrong way", 1, num(me, "turning"));
        assertEquals("the lap's time is taken back", 0, lapTime(me, 0));
        set(me, "heading", 180);
        assertTrue(advance(me, gate(0, false)));
        lap(me, 2, 1);
        for (int i = 1; i < 15; i++) {
            advance(me, gate(i, false));
        }
        set("GameMap", "lapCountArmed", true);
        advance(me, gate(0, false));
        lap(me, 3, 1);
    }

    @Test
    public void placesRankLapThenGateThenDistanceTiesShareAndWreckedCarsDropALap() {
        Object[] c = level();
        int[][] at = {{1152, 450, 2, 3}, {1152, 520, 2, 3}, {900, 700, 1, 0}, {1000, 700, 2, 1}, {1152, 300, 2, 5}, {1152, 520, 2, 3}};
        for (int i = 0; i < 6; i++) {
            put(c[i], at[i][0], at[i][1], 90);
            set(c[i], "lapIndex", at[i][2]);
            set(c[i], "animIndex", at[i][3]);
            set(c[i], "timer", 0);
        }
        set(c[4], "speed", 0);
        call("Car", "updatePlaces");
        int[] want = {1, 2, 5, 4, 6, 2};
        for (int i = 0; i < 6; i++) {
            assertEquals("car " + i, want[i], num(c[i], "place"));
        }
        set("GameScreen", "roundOver", true);
        set(c[4], "lapIndex", 5);
        call("Car", "updatePlaces");
        assertEquals("frozen once the round is over", 6, num(c[4], "place"));
    }

    @Test
    public void aCollisionPutsCarsBackWhereTheyWereSavedButAWreckStaysPut() {
        // Cars 2 to 5 go to x 200, 400, 600 and 800 on y 130, away from the pair being tested.
        Object[] c = level();
        for (int i = 2; i < 6; i++) {
            put(c[i], 200 * i - 200, 130, 0);
        }
        Object a = c[0], b = c[1];
        for (int wreck = 0; wreck < 2; wreck++) {
            put(a, 600, 700, 180);
            put(b, 640, 700, 180);
            set(b, "speed", 1000 * (1 - wreck));
            for (Object car : c) {
                call("Car", "saveState", car);
            }
            // Moves the pair to 12 px apart so they overlap. updateRivals must then restore the
            // positions saved by saveState, except for the wreck.
            put(a, 620, 700, 180);
            put(b, 632, 700, 180);
            call("Car", "updateRivals");
            assertEquals("rolled back", 600, num(a, "posX"), 1);
            assertEquals(wreck == 0 ? "rolled back" : "a wreck is not pushed", wreck == 0 ? 640 : 632, num(b, "posX"), 1);
            assertEquals(700, num(a, "posY"));
        }
    }

    @Test
    public void aStuckAiCarIsPutOnItsLastGateOnceThatGateIsOffScreenOnEitherAxis() {
        Object car = level()[1];
        int[] last = gate(1, false);
        for (int above = 0; above < 2; above++) {
            put(car, last[0] + 300, last[1] + 300, 90);
            set(car, "animIndex", 2);
            set(car, "stuckX", num(car, "posX"));
            set(car, "stuckY", num(car, "posY"));
            set(car, "stuckCount", 4);
            set(car, "contactHeading", 0);
            set(car, "driftDir", -1);
            set(car, "active", false);
            set("GameScreen", "cameraX", last[0] - 88);
            set("GameScreen", "cameraRight", last[0] + 88);
            set("GameScreen", "cameraY", last[1] - 100 + 300 * above);
            set("GameScreen", "cameraBottom", last[1] + 104 + 300 * above);
            call("Car", "updateCars");
            assertEquals(above == 0 ? "left while its gate is in view" : "put back", above == 0 ? last[0] + 300 : last[0], num(car, "posX"), 2);
            assertEquals(above == 0 ? last[1] + 300 : last[1], num(car, "posY"), 2);
        }
    }

    @Test
    public void damageCountsOnlyInARaceCutsTopSpeedAndAtZeroWrecksTheCar() {
        Object car = level()[1];
        call("Car", "applyDamage", car, 100);
        assertEquals("no damage outside a race", 1000, num(car, "speed"));
        set("GameScreen", "racing", true);
        call("Car", "applyDamage", car, 100);
        assertEquals(900, num(car, "speed"));
        assertEquals(16, num(car, "hitTimer"));
        long full = num(car, "baseSpeed2");
        // Pairs of health and percent of baseSpeed2. Health 650 allows 90% of full top speed, and
        // 150 allows 60%.
        int[][] health = {{900, 100}, {650, 90}, {150, 60}};
        for (int[] h : health) {
            set(car, "speed", h[0]);
            call("Car", "computeSpeedLimits", car);
            assertEquals("top speed at health " + h[0], full * h[1] / 100, num(car, "topSpeed"));
        }
        set(car, "finished", true);
        call("Car", "applyDamage", car, 100);
        assertEquals("no damage after the finish", 150, num(car, "speed"));
        set(car, "finished", false);
        set(car, "velocity", -300);
        // A 500 hit on 150 health wrecks the car. At velocity -300 it also loses a wheel, and the
        // wreck goes to the front of rankList.
        call("Car", "applyDamage", car, 500);
        assertEquals("wrecked", 0, num(car, "speed"));
        assertEquals("cannot move", 0, num(car, "maxSpeed"));
        assertEquals("a fast wreck loses a wheel", 1, num(car, "wheelLost"));
        assertSame(car, ((Object[]) get("Car", "rankList"))[0]);
    }

    @Test
    public void wreckedCarsFinishLastFirstWreckLastAndAWreckedPlayerEndsTheRound() {
        Object[] c = level();
        set("GameScreen", "racing", true);
        for (int i = 0; i < 6; i++) {
            put(c[i], 1152, 440 + 40 * i, 90);
            set(c[i], "lapIndex", 1);
            set(c[i], "animIndex", 3);
        }
        call("Car", "updatePlaces");
        call("Car", "applyDamage", c[1], 2000);
        call("Car", "applyDamage", c[3], 2000);
        call("GameScreen", "finishRace");
        String[] names = (String[]) get("GameScreen", "raceNames");
        int[] order = {0, 2, 4, 5, 3, 1};
        for (int i = 0; i < 6; i++) {
            // Driver names are keyed -111 plus the car index, as the record test also shows with
            // -109 for DRIVER2.
            assertEquals("place " + (i + 1), call("Assets", "getString", -111 + order[i]), names[i]);
        }
        call("Car", "applyDamage", c[0], 2000);
        // Wrecking the player ends the round and clears playerCar.
        call("Car", "checkRaceEnd");
        assertTrue("round over", (Boolean) get("GameScreen", "roundOver"));
        assertNull("no more driving", get("GameScreen", "playerCar"));
    }

    @Test
    public void fastDrivingWearsTheTyresUntilAWheelComesOffOnceHalvingTopSpeed() {
        Object car = level()[2];
        set(car, "lapEnergy", 1000);
        set(car, "velocity", -300);
        call("GameScreen", "wearTyres", car);
        assertEquals("no wear outside a race", 1000, num(car, "lapEnergy"));
        set("GameScreen", "racing", true);
        set(car, "velocity", -250);
        call("GameScreen", "wearTyres", car);
        assertEquals("no wear at 250", 1000, num(car, "lapEnergy"));
        set(car, "velocity", -300);
        call("GameScreen", "wearTyres", car);
        assertEquals(700, num(car, "lapEnergy"));
        set(car, "lapEnergy", -149800);
        call("GameScreen", "wearTyres", car);
        assertEquals("a wheel comes off", 1, num(car, "wheelLost"));
        long wheel = num(car, "wheelFixedX");
        set(car, "lapEnergy", -200000);
        call("GameScreen", "wearTyres", car);
        // A further call past that point does not move the already detached wheel. Only
        // updateLostWheel does.
        assertEquals("only once", wheel, num(car, "wheelFixedX"));
        call("Car", "updateLostWheel", car);
        assertNotEquals("the wheel rolls away", wheel, num(car, "wheelFixedX"));
        set(car, "velocity", 0);
        // From rest, sixty accelerate steps settle at half of topSpeed, within 1, once a wheel is
        // gone.
        for (int i = 0; i < 60; i++) {
            call("Car", "accelerate", car);
        }
        assertEquals("half top speed", num(car, "topSpeed") / 2, num(car, "velocity"), 1);
    }

    @Test
    public void pakEntriesRebuildTheirPngsAlikeFromTheFileAndFromItsPreloadedHead() throws IOException {
        InputStream in = (InputStream) call("Assets", "openPak", 0);
        byte[] head = new byte[45723];
        int n = 0;
        for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; n += r) {
        }
        in.close();
        for (int i : new int[] {0, 1, 2, 3, 4, 5, 15, 16, 17, 18}) {
            byte[] entry = (byte[]) call("Assets", "readEntry", 0, i);
            assertArrayEquals("entry " + i, entry, (byte[]) call("Assets", "decodeFrame", head, 0, i));
            assertEquals("PNG signature", 0x89504E47, (entry[0] & 0xFF) << 24 | (entry[1] & 0xFF) << 16 | (entry[2] & 0xFF) << 8 | entry[3] & 0xFF);
        }
        Image digits = (Image) call("Assets", "loadSprite", 24);
        // Width and height are packed as width * 1000 + height, so 104 by 12 compares as 104012.
        assertEquals("13 glyphs of 8 x 12", 104 * 1000 + 12, digits.getWidth() * 1000 + digits.getHeight());
        Image overlay = (Image) call("Assets", "loadIcon", 15);
        assertEquals("minimap size", 80 * 1000 + 58, overlay.getWidth() * 1000 + overlay.getHeight());
        assertNull("no such entry", call("Assets", "loadSprite", 999));
    }

    @Test
    public void recordStoresInTheirLayoutsAreReadAndWrittenBackUnchanged() throws Exception {
        ByteArrayOutputStream player = new ByteArrayOutputStream(), settings = new ByteArrayOutputStream(),
                champ = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(player);
        for (int i = 0; i < 6; i++) {
            d.writeUTF("DRIVER" + i);
        }
        for (int i = 0; i < 18; i++) {
            d.writeLong(60000 + i);
            d.writeUTF("HOLDER" + i);
        }
        for (int i = 0; i < 5; i++) {
            d.writeUTF("FAME" + i);
            d.writeInt(100 - i);
        }
        d = new DataOutputStream(settings);
        d.writeByte(7);
        d.writeBoolean(true);
        d.writeBoolean(false);
        d = new DataOutputStream(champ);
        d.writeBoolean(true);
        d.write(new byte[] {9, 8, 9, 2});
        for (int i = 0; i < 6; i++) {
            d.writeInt(10 * i);
            d.writeInt(-111 + i);
        }
        // The stores are wiped and rewritten before restart, so the MIDlet reads these records
        // when it comes up.
        wipe();
        write("tbase", player.toByteArray());
        write("Settings", settings.toByteArray());
        write("champSettings", champ.toByteArray());
        restart();
        assertEquals("DRIVER2", call("Assets", "getString", -109));
        assertEquals(60003, ((long[]) get("GameScreen", "bestTimes"))[3]);
        assertEquals("HOLDER3", ((String[]) get("GameScreen", "bestNames"))[3]);
        assertEquals("FAME1", ((String[]) get("GameScreen", "rankNames"))[1]);
        assertEquals(99, ((int[]) get("GameScreen", "rankScores"))[1]);
        assertEquals("laps", 7, num("GameMap", "lapCount"));
        assertEquals("hints", true, get("Assets", "hintsEnabled"));
        assertEquals("auto accelerate", false, get("Car", "autoAccelerate"));
        assertEquals("championship on", true, get("GameScreen", "championshipStarted"));
        assertEquals("next track", 9, num("GameMap", "levelNumber"));
        assertEquals("its index", 8, num("GameMap", "levelIndex"));
        assertEquals("driver", 2, num("GameScreen", "selectedItem"));
        // Standings row 3 holds 10 * 3 = 30 points.
        assertEquals(30, ((int[][]) get("GameScreen", "savedStandings"))[3][0]);
        ui(() -> {
            call("Assets", "savePlayer");
            call("Assets", "saveSettings");
            call("Assets", "saveChampSettings");
        });
        // Saving must write back byte for byte what was loaded.
        assertArrayEquals(player.toByteArray(), read("tbase"));
        assertArrayEquals(settings.toByteArray(), read("Settings"));
        assertArrayEquals(champ.toByteArray(), read("champSettings"));
    }

    static void write(String store, byte[] record) throws Exception {
        RecordStore s = RecordStore.openRecordStore(store, true);
        // After wipe the store is new, so this record gets id 1, which read fetches.
        s.addRecord(record, 0, record.length);
        s.closeRecordStore();
    }

    static byte[] read(String store) throws Exception {
        RecordStore s = RecordStore.openRecordStore(store, false);
        byte[] record = s.getRecord(1);
        s.closeRecordStore();
        return record;
    }

    @Test
    public void formatTimeWritesMinutesSecondsAndMillisecondsOrJustMinutesAndSeconds() {
        // Milliseconds give m:ss.mmm. 61050 is 1:01.050, and minutes do not roll over into hours,
        // so 3600000 is 60:00.000.
        String[][] cases = {{"7", "0:00.007"}, {"61050", "1:01.050"}, {"599999", "9:59.999"}, {"3600000", "60:00.000"}};
        for (String[] c : cases) {
            assertEquals(c[1], call("GameScreen", "formatTime", Long.parseLong(c[0])));
        }
        set("GameScreen", "plainTime", true);
        // plainTime drops the milliseconds. The flag is then cleared again, because level does not
        // reset it.
        assertEquals("1:01", call("GameScreen", "formatTime", 61050L));
        set("GameScreen", "plainTime", false);
    }
}
