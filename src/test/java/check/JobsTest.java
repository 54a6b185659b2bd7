/*
 * End-to-end tests that drive the packaged game through the headless emulator in Host, pressing
 * handset keys and reading the game's fields by name. Most tests call start(), so they begin on
 * empty record stores at the main menu. Tests that check persistence call restart() mid-test,
 * which keeps the stores but reloads the classes. Helpers do the shared navigation: open moves the
 * cursor and selects, trackMenu reaches the track list, and race sets the lap count and passes the
 * grid and tyre screens. Driving uses Host.drive until the screen leaves the race, and then the
 * test checks results, records or standings.
 */
package check;

import static check.Host.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test per job of the game, driven through the handset's keys from the main menu. */
public class JobsTest {
    // main menu rows
    static final int CHAMPIONSHIP = 0, SINGLE_RACE = 1, INSTRUCTIONS = 2, RECORDS = 3, SETTINGS = 4;

    /**
     * Codes these tests expect: 0 racing, 1 splash, 2 a menu, 7 letter editor, 10 pit stop, 11
     * music prompt.
     */
    static long screenState() {
        return num("GameScreen", "screenState");
    }

    /**
     * Sub-states used below: 5 standings, 8 difficulty slider, 9 timed grid after practice, 12
     * results, 14 hall of fame, 15 starting grid.
     */
    static long subState() {
        return num("GameScreen", "subState");
    }

    static String text() {
        return (String) get(screen(), "currentText");
    }

    /**
     * Ids are negative: in the language table -111 is the first driver name, -100 the first track,
     * -83 the eighteenth, -68 the version prefix and -55 the hall of fame title.
     */
    static String string(int id) {
        return (String) call("Assets", "getString", id);
    }

    /**
     * confirmItems is an instance field of the screen while the other menus are statics of
     * GameScreen; either way the match is by identity with currentMenu.
     */
    static boolean showing(String menu) {
        Object m = menu.equals("confirmItems") ? get(screen(), menu) : get("GameScreen", menu);
        return screenState() == 2 && get("GameScreen", "currentMenu") == m;
    }

    /** Selects a row of the menu shown. */
    static void open(int row) {
        // Only DOWN is pressed, so the row must exist in the menu shown for the cursor ever to
        // reach it.
        while (num("GameScreen", "cursorIndex") != row) {
            key(DOWN);
        }
        key(SELECT);
    }

    /** Single race > start: the track menu. */
    static void trackMenu() {
        open(SINGLE_RACE);
        // The second SELECT takes the first row of the single race screen.
        key(SELECT);
        assertTrue(showing("levelItems"));
    }

    /** From the track menu: a one-lap race past the starting grid, the forecast and the tyres. */
    static void race() {
        race(1);
    }

    static void race(int laps) {
        // The lap count is written straight into the saved setting rather than stepped through the
        // menu, between the cursor move and the selection.
        key(DOWN);
        set("GameScreen", "savedLapCount", laps);
        key(SELECT);
        assertEquals("starting grid", 15, subState());
        // The right soft key leaves the starting grid for the weather forecast and tyre choice.
        key(RIGHT_SOFT);
        assertTrue("forecast and tyres", showing("tyreItems"));
        key(SELECT);
        assertEquals(0, screenState());
    }

    static void lightsOut() {
        // introFrames counts the start lights down; cars hold their grid places until it reaches
        // 0.
        until("the lights", () -> num("GameScreen", "introFrames") == 0);
    }

    static Object player() {
        return get("GameScreen", "playerCar");
    }

    static Object[] cars() {
        // The sprite array can be longer than spriteCount; only its first spriteCount entries are
        // cars in the race.
        return Arrays.copyOf((Object[]) get("GameMap", "sprites"), (int) num("GameMap", "spriteCount"));
    }

    /** The race clock as the status line shows it. */
    static long clock() {
        // Read on the event thread so all three fields come from the same frame, e.g. nowMs 50000,
        // gameStart 20000, pausedTotal 2000 give a clock of 28000 ms.
        return ui(() -> num("GameScreen", "nowMs") - num("GameScreen", "gameStart") - num("GameScreen", "pausedTotal"));
    }

    @Test
    public void startShowsTheSplashThenAsksForMusicThenTheMainMenu() {
        wipe();
        launch();
        assertEquals("splash", 1, screenState());
        until("the music prompt", () -> screenState() == 11);
        assertEquals("progress bar full", 100, num("GameScreen", "loadProgress"));
        // Accepts music, where Host.restart declines it with the left soft key.
        key(RIGHT_SOFT);
        until("the main menu", Host::atMainMenu);
        assertTrue("music on", (Boolean) get("Assets", "musicEnabled"));
    }

    @Test
    public void exitEndsTheMidlet() {
        start();
        // Pressed only, not key(): key() waits for game loop frames, and the loop stops once the
        // MIDlet is destroyed.
        handset().keyPressed(LEFT_SOFT);
        until("the MIDlet is destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    @Test
    public void settingsToggleAndLapsHintsAutoAccelerateSurviveARestart() {
        start();
        open(SETTINGS);
        // Each SELECT steps the lap count: from 4, six presses reach 10 and the seventh wraps to
        // 3.
        for (int i = 0; i < 7; i++) {
            key(SELECT);
        }
        assertEquals("laps 4 counted up past 10 back to 3", 3, num("GameMap", "lapCount"));
        boolean music = (Boolean) get("Assets", "musicEnabled");
        boolean auto = (Boolean) get("Car", "autoAccelerate");
        boolean hints = (Boolean) get("Assets", "hintsEnabled");
        // The three DOWN, SELECT pairs toggle music, auto-accelerate and hints, then the left soft
        // key goes back to the main menu.
        keys(DOWN, SELECT, DOWN, SELECT, DOWN, SELECT, LEFT_SOFT);
        assertEquals(!music, get("Assets", "musicEnabled"));
        assertTrue(atMainMenu());
        // restart keeps the record stores, so the values checked next were read back from storage.
        restart();
        assertEquals(3, num("GameMap", "lapCount"));
        assertEquals(!auto, get("Car", "autoAccelerate"));
        assertEquals(!hints, get("Assets", "hintsEnabled"));
    }

    @Test
    public void aRenamedDriverIsKeptAfterARestart() {
        start();
        open(SETTINGS);
        // The fourth row down is the driver list; the second SELECT opens the first driver in the
        // letter editor.
        keys(DOWN, DOWN, DOWN, DOWN, SELECT, SELECT);
        assertEquals("letter editor", 7, screenState());
        String name = string(-111).trim();
        keys(UP, LEFT_SOFT);
        // UP raises the first letter by one, e.g. "ALEX" becomes "BLEX".
        String renamed = (char) (name.charAt(0) + 1) + name.substring(1);
        assertEquals(renamed, string(-111).trim());
        assertTrue("back in the driver list", showing("raceItems"));
        restart();
        assertEquals(renamed, string(-111).trim());
    }

    @Test
    public void instructionsFillInTheKeysAndAboutShowsTheVersion() throws Exception {
        start();
        open(INSTRUCTIONS);
        assertEquals(string(-127).replace("%0", "2").replace("%1", "8").replace("%2", "4").replace("%3", "6"), text());
        key(RIGHT_SOFT);
        String jad = new String(Files.readAllBytes(Paths.get("target/racing.jad")));
        // The regex keeps only the value of the MIDlet-Version line of the descriptor.
        String version = jad.replaceAll("(?s).*MIDlet-Version: *([^\r\n]*).*", "$1");
        assertTrue(text(), text().contains(string(-68) + version));
    }

    @Test
    public void recordsBrowseTheEighteenTracksThenTheHallOfFame() {
        start();
        open(RECORDS);
        assertTrue(text(), text().contains(string(-100)));
        key(RIGHT);
        assertTrue(text(), text().contains(string(-99)));
        // From track 2, two LEFTs pass track 1 and wrap round to track 18.
        keys(LEFT, LEFT);
        assertTrue("wraps to the last track: " + text(), text().contains(string(-83)));
        key(DOWN);
        frames(2);
        assertEquals(14, subState());
        assertTrue(text(), text().contains(string(-55)));
    }

    @Test
    public void singleRaceSetupPicksTheDriverAndTheTrack() {
        start();
        open(SINGLE_RACE);
        // DOWN, SELECT opens the driver list; DOWN, DOWN, SELECT picks its third row, so
        // selectedItem is 2.
        keys(DOWN, SELECT, DOWN, DOWN, SELECT);
        assertEquals("driver 3 chosen", 2, num("GameScreen", "selectedItem"));
        keys(DOWN, SELECT, DOWN, DOWN, DOWN, DOWN, SELECT);
        keys(UP, UP, SELECT);
        assertTrue("track menu", showing("levelItems"));
        assertEquals("track 5 chosen", 5, num("GameMap", "levelNumber"));
    }

    @Test
    public void harderDifficultyLowersThePlayersTopSpeed() {
        start();
        long[] top = new long[2];
        for (int hard = 0; hard < 2; hard++) {
            trackMenu();
            keys(DOWN, DOWN, SELECT);
            assertEquals("difficulty slider", 8, subState());
            // Easy takes two LEFTs and hard four RIGHTs, so difficulty ends at 0 or 4.
            for (int i = 0; i < 2 + 2 * hard; i++) {
                key(hard == 1 ? RIGHT : LEFT);
            }
            assertEquals(hard * 4, num("GameMap", "difficulty"));
            keys(LEFT_SOFT, UP, UP, SELECT);
            assertEquals("practice", 0, screenState());
            top[hard] = num(player(), "topSpeed");
            keys(LEFT_SOFT, UP, SELECT);
            until("the main menu", Host::atMainMenu);
        }
        // Forward speed is negative here, as drive also assumes, so the easy car's larger top
        // speed is the smaller number.
        assertTrue("easy " + top[0] + " is faster than hard " + top[1], top[0] < top[1] && top[1] < 0);
    }

    @Test
    public void aPracticeLapIsTimedAndBecomesTheTrackRecord() {
        start();
        trackMenu();
        key(SELECT);
        assertEquals("one car", 1, num("GameMap", "spriteCount"));
        lightsOut();
        long started = System.currentTimeMillis();
        long oldRecord = ((long[]) get("GameScreen", "bestTimes"))[0];
        // Practice ends after the one lap, which takes the screen out of state 0.
        drive(false, 90, () -> screenState() != 0);
        long lap = num("GameScreen", "raceTime");
        assertEquals("timed grid", 9, subState());
        // The lap cannot be longer than the wall time since the lights went out.
        assertTrue("lap " + lap, lap > 5000 && lap <= System.currentTimeMillis() - started);
        assertTrue(lap < oldRecord);
        assertEquals(lap, ((long[]) get("GameScreen", "bestTimes"))[0]);
        assertEquals(string(-111), ((String[]) get("GameScreen", "bestNames"))[0]);
    }

    @Test
    public void aRaceStartsSixCarsAfterTheLightsAndEndsWithResults() {
        start();
        trackMenu();
        race();
        Object[] cars = cars();
        assertEquals(6, cars.length);
        long[] grid = new long[12];
        for (int i = 0; i < 6; i++) {
            grid[2 * i] = num(cars[i], "posX");
            grid[2 * i + 1] = num(cars[i], "posY");
        }
        frames(20);
        assertTrue("lights still on", num("GameScreen", "introFrames") > 0);
        for (int i = 0; i < 6; i++) {
            assertEquals("car " + i + " waits for the lights", grid[2 * i], num(cars[i], "posX"));
        }
        lightsOut();
        drive(false, 90, () -> screenState() != 0);
        assertEquals("results", 12, subState());
        String[] names = (String[]) get("GameScreen", "raceNames");
        for (int i = 0; i < 6; i++) {
            assertTrue("car " + i + " left the grid", num(cars[i], "posX") != grid[2 * i] || num(cars[i], "posY") != grid[2 * i + 1]);
            assertEquals("car " + i + " listed at its place", string(-111 + i), names[(int) num(cars[i], "place") - 1]);
        }
    }

    @Test
    public void thePitLaneOpensThePitStopWhichReturnsTheCarRepairedOnNewTyres() {
        start();
        trackMenu();
        race();
        // off: a pit stop key's release sets leadingFlag, and auto-accelerate would then drive the
        // parked car into the pit wall through the repair wait, wrecking it there
        set("Car", "autoAccelerate", false);
        lightsOut();
        Object car = player();
        long top = num(car, "topSpeed");
        // Done on the event thread so no frame runs between the writes: speed 600 of the 1000
        // allowance and a lost wheel give the pit stop repairs to show.
        ui(() -> {
            set(car, "speed", 600);
            set(car, "lapEnergy", 1000);
            call("Car", "loseWheel", car);
        });
        // With pit set, drive steers through the pit lane gates beside the start straight.
        drive(true, 90, () -> screenState() != 0);
        assertEquals("pit stop", 10, screenState());
        int tyres = -1;
        // Each prompt with an id under 10 is answered by that digit's key code, '0' + id. The
        // first prompt also moves RIGHT once to choose tyres and records the chosen row.
        while (screenState() == 10) {
            int[] e = ui(() -> new int[] {(int) num("GameScreen", "eventActive"), (int) num("GameScreen", "eventId"),
                (int) num("GameScreen", "eventCount")});
            if (e[0] == 1 && e[1] < 10) {
                if (tyres < 0) {
                    key(RIGHT);
                    tyres = (int) num("GameScreen", "cursorIndex");
                }
                key('0' + e[1]);
            } else {
                frames(1);
            }
        }
        assertEquals("back in the race", 0, screenState());
        assertTrue("repaired from 600 of 1000: " + num(car, "speed"), num(car, "speed") > 950);
        assertEquals("the wheel is back", 0, num(car, "wheelLost"));
        assertTrue("new tyres", num(car, "lapEnergy") > num("GameScreen", "tyreAllowance") * 9 / 10);
        assertEquals("the tyres picked", tyres, num(car, "phase"));
        frames(5);
        // Both speeds are negative, so this needs the new top speed beyond three quarters of the
        // damaged one; e.g. from -400 it must pass -300.
        assertTrue("full pace: top speed " + num(car, "topSpeed") + " against " + top, num(car, "topSpeed") * 4 < top * 3);
    }

    @Test
    public void pauseStopsTheRaceClockAndTheLapClock() {
        start();
        trackMenu();
        race(2);
        lightsOut();
        // Wall times: at[0] lights out, at[1] and at[2] the first two lap crossings.
        long[] at = {System.currentTimeMillis(), 0, 0};
        frames(10);
        long before = clock();
        key(LEFT_SOFT);
        assertTrue("pause menu", showing("introItems"));
        Object car = player();
        long x = num(car, "posX");
        sleep(2000);
        assertEquals("nothing moves", x, num(car, "posX"));
        key(LEFT_SOFT);
        assertEquals("racing again", 0, screenState());
        long after = clock();
        // A 2 s pause may advance the race clock by under 1 s, allowing for the frames around the
        // key presses.
        assertTrue("the clock ran " + (after - before) + " ms over a 2 s pause", after - before < 1000);
        drive(false, 120, () -> {
            int lap = (int) num(car, "lapIndex");
            // lapIndex passes 1 at each crossing; only the first poll that sees a new lap stamps
            // its time.
            if (lap > 1 && at[lap - 1] == 0) {
                at[lap - 1] = System.currentTimeMillis();
            }
            return screenState() != 0;
        });
        long[] laps = (long[]) get(car, "lapTimes");
        long lap1 = at[1] - at[0], lap2 = at[2] - at[1];
        // The first lap's wall time includes the 2 s pause, so the recorded lap must be 1.5 to 3 s
        // shorter.
        assertTrue("lap 1 " + laps[0] + " leaves out the pause from " + lap1, laps[0] < lap1 - 1500 && laps[0] > lap1 - 3000);
        assertTrue("lap 2 " + laps[1] + " is all driven: " + lap2, Math.abs(laps[1] - lap2) < 700);
    }

    @Test
    public void aChampionshipAwardsPointsByPlaceAndContinuesAfterARestart() {
        start();
        open(CHAMPIONSHIP);
        key(SELECT);
        assertEquals("standings", 5, subState());
        key(RIGHT_SOFT);
        assertTrue(showing("levelItems"));
        race();
        lightsOut();
        drive(false, 90, () -> screenState() != 0);
        assertEquals("results", 12, subState());
        int[][] points = (int[][]) get("GameScreen", "savedStandings");
        Object[] cars = cars();
        HashSet<Integer> awarded = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            int place = (int) num(cars[i], "place");
            // Places 1 to 6 earn 10, 8, 6, 5, 4 and 3 points in the first race.
            assertEquals("car " + i + " in place " + place, new int[] {10, 8, 6, 5, 4, 3}[place - 1], points[i][0]);
            awarded.add(points[i][0]);
        }
        // Six different totals means no two cars shared a place.
        assertEquals(6, awarded.size());
        int[][] kept = copy(points);
        // Up to two presses: one past the outro shown after a win, one past the results.
        for (int i = 0; i < 2 && subState() == 12; i++) {
            key(RIGHT_SOFT); // past the outro, if won, then the results
        }
        assertEquals("standings", 5, subState());
        restart();
        open(CHAMPIONSHIP);
        assertTrue("continue or new", showing("confirmItems"));
        key(SELECT);
        assertEquals("standings", 5, subState());
        assertArrayEquals(kept, copy((int[][]) get("GameScreen", "savedStandings")));
        key(RIGHT_SOFT);
        // Continuing after track 1 moves on to track 2.
        assertEquals("next track", 2, num("GameMap", "levelNumber"));
    }

    /**
     * Row-by-row copy, so later writes by the game into the same arrays cannot change the values
     * kept for comparison.
     */
    static int[][] copy(int[][] a) {
        int[][] c = new int[a.length][];
        for (int i = 0; i < a.length; i++) {
            c[i] = a[i].clone();
        }
        return c;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
