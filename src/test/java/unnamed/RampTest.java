/*
 * Tests the first ramp piece of table 1, piece type 3 index 0, on one game started at table 0,
 * with tests run in name order. A ball moving down through the ramp's mouth must stay on level 0.
 * A ball shot up into the mouth must switch its private level field to 1 while stage.ramp is set.
 * It must then come out at tile (198, 300) moving down, back on level 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ramps of table 1: a ball shot into a ramp's mouth rides it above the table and comes out at its end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RampTest {

    static PacmanCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Game.startToMenu();
        Game.play(0);
    }

    @Test
    public void a_ballGoingDownThroughTheMouthIsNotTaken() throws Exception {
        Enemy ramp = (Enemy) Game.piece(3, 0);
        Kart ball = Game.place(50, 185, 0, 3000);
        Game.waitFor(() -> ball.getTileY() > 215, 2000);
        assertFalse(ramp.touches(ball));
        assertEquals(0, Game.field(ball, "level"));
    }

    @Test
    public void b_ballShotIntoTheMouthRidesTheRampAndIsSetDownAtItsEnd() throws Exception {
        Enemy ramp = (Enemy) Game.piece(3, 0);
        // The negative vertical speed sends the ball up the screen and into the mouth from below.
        Kart ball = Game.place(50, 215, 0, -6000);
        Game.waitFor(() -> ramp.touches(ball), 2000);
        assertEquals(1, Game.field(ball, "level"));
        assertTrue(game.stage.ramp != null);
        Game.waitFor(() -> ball.getTileY() < 80, 2500);
        assertTrue(ramp.touches(ball));
        Game.waitFor(() -> !ramp.touches(ball), 3000);
        assertEquals(198, ball.getTileX());
        assertEquals(300, ball.getTileY());
        assertTrue(ball.velY > 0);
        assertEquals(0, Game.field(ball, "level"));
        // Lets the ball fall past y 310, clear of the ramp's exit point.
        Game.waitFor(() -> ball.getTileY() > 310, 2000);
    }
}
