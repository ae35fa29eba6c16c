/*
 * Unlocks table 2 by clearing locked[1], then plays it in mode 1 on one shared game, with tests
 * run in name order. Each test parks the ball and places it with a set speed so that it meets the
 * spinner, the kickback at the lower left, or a scoring piece. The sound test reads the private
 * static lastSoundTime by reflection. That value must stay unchanged in sound mode 0 and at volume
 * 0, and change in mode 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Table 2 (mode 1), opened for the test: its spinner and kickback, and the sounds of play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Table2Test {

    static PacmanCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Game.startToMenu();
        game.locked[1] = false;
        Game.play(1);
    }

    @Test
    public void a_spinnerScoresAndSpins() throws Exception {
        assertEquals(1, SubtitleBar.getMode());
        Game.park();
        assertEquals(1, game.readShorts(new short[32], 5000, 0));
        Kart ball = Game.place(115, 245, 0, 3000);
        // A spinner hit pays 25550, shown in the top bar after text 90 with comma grouping.
        Game.waitFor(() -> ball.bonus == 25550, 2000);
        assertTrue(Game.topBar().contains(game.getText(90) + " +25,550"));
        assertEquals(8, game.readShorts(new short[32], 5000, 0));
    }

    @Test
    public void b_kickbackSendsARisingBallUp() throws Exception {
        Game.park();
        Kart ball = Game.place(15, 402, 0, -3000);
        // The ball starts rising at -3000, and the kickback must push its upward speed to -10000
        // or beyond.
        Game.waitFor(() -> ball.velY <= -10000, 2000);
    }

    @Test
    public void c_effectsPlayOnlyInEffectsModeWithVolume() throws Exception {
        // Resource 12288 must be a WAV file, which starts with the RIFF tag.
        byte[] wav = game.loadBytes(12288);
        assertEquals("RIFF", new String(wav, 0, 4));
        game.soundMode = 0;
        long before = (Long) Game.field(PacmanCanvas.class, "lastSoundTime");
        Game.park();
        Game.place(115, 140, 0, -3000);
        Game.sleep(800);
        // In sound mode 0 a hit must leave the last sound time unchanged.
        assertEquals(before, Game.field(PacmanCanvas.class, "lastSoundTime"));
        game.soundMode = 1;
        Game.park();
        Game.place(115, 175, 0, -3000);
        Game.waitFor(() -> (Long) Game.field(PacmanCanvas.class, "lastSoundTime") != before, 2000);
        // Volume 0 must reach the sequencer as 0 and silence effects even in mode 1. The 600 ms
        // sleep lets the previous sound pass before the next hit.
        game.setVolume(0);
        long played = (Long) Game.field(PacmanCanvas.class, "lastSoundTime");
        Game.sleep(600);
        Game.place(115, 175, 0, -3000);
        Game.sleep(800);
        assertEquals(played, Game.field(PacmanCanvas.class, "lastSoundTime"));
        assertEquals(0, Game.field(game.sequencer, "volume"));
    }
}
