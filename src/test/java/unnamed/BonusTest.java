/*
 * Plays table 0 through the Game helpers. The ball is dropped on four spots in turn until four
 * switches light and the bonus maze opens. A rightward tap must then set the maze's dir to 3 and
 * dots must start to vanish. Once the maze closes, its points must reach the table score and the
 * top bar.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Lighting the four ghost switches of table 1 starts the Pac-Man maze; its points reach the table. */
public class BonusTest {

    @Test
    public void fourGhostSwitchesStartTheMazeWhosePointsAreAddedWhenItEnds() throws Exception {
        PacmanCanvas game = Game.startToMenu();
        GameScene table = Game.play(0);
        int[] switches = {60, 90, 140, 170};
        for (int i = 0; i < switches.length; i++) {
            Game.park();
            Game.place(switches[i], 215, 0, 3000);
            int lit = i + 1;
            // The wait also ends on bonusMode, so it passes whether the lit count reaches i + 1 or
            // the maze has already begun.
            Game.waitFor(() -> count(ControlSprite.colorLit) == lit || table.bonusMode, 2000);
        }
        Game.waitFor(() -> table.bonusMode, 3000);
        LevelData maze = table.maze;
        int dots = LevelData.goalCount;
        assertTrue(dots > 0);
        int before = table.points;
        Game.sleep(1500);
        Game.tapAction(Game.RIGHT);
        Game.waitFor(() -> ((int[]) Game.field(maze, "dir"))[0] == 3, 1000);
        Game.waitFor(() -> LevelData.goalCount < dots, 5000);
        Game.waitFor(() -> !table.bonusMode, 70000);
        int won = LevelData.bonusPoints;
        // won must be a whole number of thousands: 3000 passes, 3500 fails.
        assertEquals(0, won % 1000);
        Game.waitFor(() -> table.points >= before + won, 2000);
        assertEquals(won, table.mazePoints);
        assertTrue(Game.topBar().contains(game.getText(103) + " +" + GameUtils.formatWithCommas(won)));
        assertTrue(maze != null && table.maze == null);
        Game.park();
        // Once the ball is parked, the line with text 103 must leave the bar within 4 seconds.
        Game.waitFor(() -> !Game.topBar().contains(game.getText(103)), 4000);
    }

    private static int count(boolean[] lit) {
        int n = 0;
        for (int i = 0; i < lit.length; i++) {
            n += lit[i] ? 1 : 0;
        }
        return n;
    }
}
