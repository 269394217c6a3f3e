/*
 * Plays a match on the launched MIDlet by key presses read through reflection, then checks
 * scoring, the statistics write and the tour directly on MatchScreen and ResultScreen objects.
 * Methods run in name order on one shared MIDlet: a leaves a resumed match on the canvas, b serves
 * in it, e quits it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The match and the tour through the running MIDlet, and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest extends Harness {

    @BeforeClass
    public static void start() throws Exception {
        launch();
        toMenu();
    }

    /** Tosses and hits at the top of the toss (good) or well after it (a fault). */
    static void serve(MatchScreen match, boolean good) throws Exception {
        // The wait polls every 10 ms, finer than a frame, so the second press hits near the wanted
        // vz: 5 or below near the top of the toss, -25 or below well after it.
        press(-5);
        while (match.phase == MatchScreen.TOSS && (good ? match.vz > 5 : match.vz > -25)) {
            Thread.sleep(10);
        }
        press(-5);
        for (int i = 0; i < 30 && match.phase == MatchScreen.FLIGHT; i++) {
            frames(1);
        }
    }

    static MatchScreen startMatch() throws Exception {
        // With no saved match, Play passes states 8 and 9 to the match, state 10.
        choose(1, 8);
        press(-5);
        waitFor(9, 20);
        press(-5);
        waitFor(10, 20);
        return (MatchScreen) field(canvas, "matchScreen");
    }

    @Test
    public void a_pointFromTheKeysThenQuitAndResumeAtTheSameScore() throws Exception {
        MatchScreen match = startMatch();
        serve(match, true);
        // Allows up to 80 frames for the rally; exactly one point must end it.
        for (int i = 0; i < 80 && match.points[0] + match.points[1] == 0; i++) {
            frames(1);
        }
        assertEquals(1, match.points[0] + match.points[1]);
        frames(12);
        byte[] points = {match.points[0], match.points[1]};
        // The right soft key opens the match menu, and its second entry quits; Play then asks to
        // resume, state 15, because the match was saved.
        press(-7);
        assertTrue(match.menuOpen);
        press(-2);
        press(-5);
        waitFor(1, 20);
        choose(1, 15);
        press(-5);
        waitFor(10, 20);
        MatchScreen resumed = (MatchScreen) field(canvas, "matchScreen");
        assertNotSame(match, resumed);
        assertArrayEquals(points, resumed.points);
        assertEquals(match.server, resumed.server);
        assertEquals(match.games[0] + match.games[1], resumed.games[0] + resumed.games[1]);
    }

    @Test
    public void b_faultThenDoubleFaultGivesThePoint() throws Exception {
        // Reuses the match that test a left on the canvas; server 0 and READY make side 0 serve,
        // so side 1 gains from a double fault.
        MatchScreen match = (MatchScreen) field(canvas, "matchScreen");
        match.server = 0;
        match.phase = MatchScreen.READY;
        int before = match.points[1];
        serve(match, false);
        assertEquals(1, match.faults);
        assertEquals(before, match.points[1]);
        for (int i = 0; i < 20 && match.phase != MatchScreen.READY; i++) {
            frames(1);
        }
        serve(match, false);
        assertEquals(0, match.faults);
        assertEquals(before + 1, match.points[1]);
    }

    @Test
    public void c_scoringDeuceAdvantageSetByTwoAndTieBreak() throws Exception {
        MatchScreen match = new MatchScreen(0, 0, 0, 1, 1, false);
        for (int i = 0; i < 3; i++) {
            match.pointWon(0);
            match.pointWon(1);
        }
        match.pointWon(0);
        assertEquals("advantage", 0, match.games[0]);
        match.pointWon(1);
        match.pointWon(1);
        assertEquals("deuce, then advantage", 0, match.games[1]);
        match.pointWon(1);
        assertEquals("then the game", 1, match.games[1]);
        assertEquals("the server changes with the game", 1, match.server);
        // From 5-5 one game each gives 6-6 with no winner, as a set needs a two-game lead; 6-6
        // then starts a tie-break.
        match.games[0] = 5;
        match.games[1] = 5;
        winGame(match, 0);
        assertEquals(-1, match.winner);
        winGame(match, 1);
        assertEquals("6-6", 6, match.games[1]);
        // The tie-break goes 6-0, then 6-6, then 7-6 without a winner; 8-6 wins the set 7-6.
        for (int i = 0; i < 6; i++) {
            match.pointWon(0);
        }
        assertEquals("six points do not win the tie-break", -1, match.winner);
        for (int i = 0; i < 6; i++) {
            match.pointWon(1);
        }
        match.pointWon(0);
        assertEquals("7-6 in the tie-break is not enough", -1, match.winner);
        match.pointWon(0);
        assertEquals(0, match.winner);
        assertEquals(7, match.games[0]);
    }

    static void winGame(MatchScreen match, int side) {
        for (int i = 0; i < 4; i++) {
            match.pointWon(side);
        }
    }

    @Test
    public void d_anUntouchedServeIsAnAceAndTheEndWritesTheStatistics() throws Exception {
        // Slot 8 starts at 127, the largest byte, and is expected to stay there rather than wrap.
        saveSlots(3, new int[]{0, 0, 0, 0, 0, 127, 0});
        MatchScreen match = new MatchScreen(0, 0, 0, 1, 1, false);
        match.games[0] = 5;
        match.points[0] = 3;
        // A serve by side 0 that has bounced once and is falling at x 40, with side 1 far off at x
        // 100, so nobody reaches it.
        match.phase = MatchScreen.FLIGHT;
        match.serving = true;
        match.lastHitter = 0;
        match.bounces = 1;
        match.bz = 1;
        match.vz = -20;
        match.bx = 40 * 16;
        match.by = 50 * 16;
        match.px[1] = 100 * 16;
        // One update lands it: an ace, and from 5-0 in games and 3 points, the match for side 0.
        match.update();
        assertEquals(1, match.aces);
        assertEquals(0, match.winner);
        SaveData store = new SaveData();
        store.open();
        store.load();
        store.close();
        // Slots 3 to 7 each gain one, and slot 10 is -1, so no match is saved.
        int[] expected = {1, 1, 1, 1, 1, 127, 0, -1};
        for (int slot = 3; slot <= 10; slot++) {
            assertEquals("slot " + slot, expected[slot - 3], SaveData.getValue((byte) slot));
        }
    }

    @Test
    public void e_continueOpensTheTourAndItsFirstMatch() throws Exception {
        press(-7);
        press(-2);
        press(-5);
        waitFor(1, 20);
        // Continue leads through states 8 and 9 to the tour, state 6; select starts its first
        // match.
        choose(0, 8);
        press(-5);
        waitFor(9, 20);
        press(-5);
        waitFor(6, 20);
        ResultScreen tour = (ResultScreen) field(canvas, "resultScreen");
        press(-5);
        assertNotNull(tour.match);
        assertEquals("the first opponent", 1, ((Integer) field(tour.match, "opponent")).intValue());
        // With match cleared, the test feeds results to matchPlayed: 0 for the player's win, 1 for
        // the loss, then the set score shown as text.
        tour.match = null;
        tour.matchPlayed(0, new byte[]{6, 2});
        assertEquals("6-2", tour.scores[0]);
        assertFalse("a win goes on", tour.finished());
        tour.matchPlayed(1, new byte[]{3, 6});
        assertTrue("a loss ends the tour", tour.finished() && tour.lost);
        press(-5);
        waitFor(1, 20);
        ResultScreen won = new ResultScreen(-1, 0, 0, 1, 1, false, (byte) -1);
        for (int i = 0; i < 3; i++) {
            won.matchPlayed(0, new byte[]{6, 0});
        }
        assertTrue("three wins win it", won.finished() && !won.lost);
    }
}
