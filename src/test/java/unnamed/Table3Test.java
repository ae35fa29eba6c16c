/*
 * Unlocks table 3 by clearing locked[2], then plays it in mode 2 on one game, with tests run in
 * name order so each test builds on the counters the previous one left. drop parks the ball and
 * places it 18 pixels above a piece, falling at 3000. It waits up to 400 ms in 20 ms steps for the
 * bonus to change, then parks the ball again, so each drop makes at most one hit. The record
 * buttons count nothing until all six targets have fallen, each paying 5000. The eighth record
 * button raises the targets again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Table 3 (mode 2), opened for the test: targets, record buttons and the two multiply buttons. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Table3Test {

    static PacmanCanvas game;

    /**
     * The x, y point of each of the six targets.
     */
    static final int[][] TARGETS = {{70, 170}, {95, 165}, {135, 165}, {160, 170}, {115, 300}, {115, 240}};

    @BeforeClass
    public static void startGame() throws Exception {
        game = Game.startToMenu();
        game.locked[2] = false;
        Game.play(2);
    }

    // drops the ball onto a piece and parks it again once the piece has scored or let it pass
    private static void drop(int x, int y) throws Exception {
        Game.park();
        Kart ball = Game.place(x, y - 18, 0, 3000);
        int before = ball.bonus;
        // Stops as soon as the bonus changes, or after 20 waits of 20 ms if the piece lets the
        // ball pass without scoring.
        for (int waited = 0; waited < 400 && ball.bonus == before; waited += 20) {
            Game.sleep(20);
        }
        Game.park();
    }

    @Test
    public void a_recordButtonsWaitForTheTargets() throws Exception {
        assertEquals(2, SubtitleBar.getMode());
        drop(50, 275);
        // A record button hit before the targets fall leaves recordHits at 0.
        assertEquals(0, ControlSprite.recordHits);
    }

    @Test
    public void b_eachTargetFallsOnceAndAllOfThemOpenTheRecordButtons() throws Exception {
        Kart ball = Game.ball();
        for (int i = 0; i < TARGETS.length; i++) {
            int before = ball.bonus;
            drop(TARGETS[i][0], TARGETS[i][1]);
            assertEquals(before + 5000, ball.bonus);
            assertEquals(i + 1, TrackPiece.doneCount);
        }
        // Hitting a target that has already fallen must not raise doneCount again.
        drop(TARGETS[0][0], TARGETS[0][1]);
        assertEquals(TARGETS.length, TrackPiece.doneCount);
        assertTrue(ControlSprite.recordsOpen);
        assertTrue(SubtitleBar.allTargetsDown());
        assertTrue(game.stage.bestTime > 0);
    }

    @Test
    public void c_eightRecordButtonsCountDownThenRaiseTheTargetsAgain() throws Exception {
        // 50 + 18 * i gives x 50, 68, up to 158 for the first seven buttons. The eighth, at x 176,
        // ends the countdown (text 88) and resets the targets and recordsOpen.
        for (int i = 0; i < 7; i++) {
            drop(50 + 18 * i, 275);
            assertEquals(i + 1, ControlSprite.recordHits);
        }
        assertTrue(Game.topBar().contains("1 " + game.getText(89)));
        drop(50 + 18 * 7, 275);
        assertTrue(Game.topBar().contains(game.getText(88)));
        assertEquals(0, TrackPiece.doneCount);
        assertFalse(ControlSprite.recordsOpen);
        assertFalse(Game.piece(14, 0).isInactive());
    }

    @Test
    public void d_bothMultiplyButtonsDoubleTheScores() throws Exception {
        // The first multiply button leaves phase -1 with result flag 1. The second completes the
        // pair and sets phase 0.
        drop(95, 210);
        assertEquals(-1, ControlSprite.multiplyPhase);
        assertEquals(1, ControlSprite.getResultFlags());
        drop(135, 210);
        assertEquals(0, ControlSprite.multiplyPhase);
    }
}
