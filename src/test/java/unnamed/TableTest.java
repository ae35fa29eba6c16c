/*
 * Plays table 1 from the main menu on one game started with the JAD line "CHEATS: 1", with tests
 * run in name order so each test takes over the ball, score and scene the previous one left. The
 * first test starts the table through the table choice screen. Later tests drive the plunger and
 * flippers with key events, or park the ball and place it at a point with a speed to hit a bumper,
 * kicker, switch, hole or drain. They then check the bonus, the top-bar text and the state of
 * pieces. The right soft key pauses (GameScene.mode 2) and item 21 resumes play (mode 1). The last
 * tests lose three balls, name the high score and quit to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Table 1 played from the main menu, with the cheat key of the JAD's CHEATS property. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest {

    static PacmanCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        // The CHEATS property enables the '0' key used in tests h and k.
        game = Game.startToMenu("CHEATS: 1");
    }

    @Test
    public void a_tableChoiceShowsBestScoreAndLockAndStartsOnlyOpenTables() throws Exception {
        Game.choose(7);
        assertEquals(3, game.scene.state);
        assertEquals(game.getText(54), ((String[]) Game.field(game.scene.messagePanel, "lines"))[3]);
        Game.tapAction(Game.RIGHT);
        assertEquals(1, game.scene.modeIndex);
        assertEquals(-1, game.scene.leftKey);
        Game.soft(Game.SOFT_LEFT);
        assertEquals(0, game.state);
        Game.tapAction(Game.LEFT);
        assertEquals(48, game.scene.leftKey);
        Game.soft(Game.SOFT_LEFT);
        // Loading may take a while, hence the 15 s wait. State 24 must appear on the way to state
        // 12 with mode 1.
        Game.waitFor(() -> game.state == 12 && GameScene.mode == 1, 15000);
        assertTrue(Game.states.contains(24));
    }

    @Test
    public void b_plungerLaunchesAndFlippersMove() throws Exception {
        Kart ball = Game.ball();
        // The ball starts in the launch lane at y 388 or lower. Holding DOWN for 1.3 s and
        // releasing it must launch the ball above y 200.
        assertTrue(ball.getTileY() >= 388);
        game.keyPressed(Game.action(Game.DOWN));
        Game.sleep(1300);
        game.keyReleased(Game.action(Game.DOWN));
        Game.waitFor(() -> ball.getTileY() < 200, 3000);
        // The flippers are pieces of type 4, index 0 on the left and 1 on the right. Each key
        // moves only its own flipper, and the right flipper answers both the RIGHT action and '6'.
        PieceChain left = (PieceChain) Game.piece(4, 0);
        PieceChain right = (PieceChain) Game.piece(4, 1);
        game.keyPressed(Game.action(Game.LEFT));
        Game.waitFor(left::isForward, 1000);
        assertFalse(right.isForward());
        game.keyReleased(Game.action(Game.LEFT));
        Game.waitFor(() -> !left.isForward(), 1000);
        int[] rightKeys = {Game.action(Game.RIGHT), '6'};
        for (int key : rightKeys) {
            game.keyPressed(key);
            Game.waitFor(right::isForward, 1000);
            assertFalse(left.isForward());
            game.keyReleased(key);
            Game.waitFor(() -> !right.isForward(), 1000);
        }
    }

    @Test
    public void c_bumperAndKickerScoreAndShowTheirText() throws Exception {
        Game.park();
        Kart ball = Game.place(85, 96, 0, 3000);
        // A ball dropped on the bumper at (85, 96) must score 42500 and bounce back up, shown
        // after text 87.
        Game.waitFor(() -> ball.bonus == 42500, 2000);
        Game.waitFor(() -> ball.velY < 0, 500);
        assertTrue(Game.topBar().contains(game.getText(87) + " +42,500"));
        // A ball sent left at the kicker must add 62250 and be thrown right. Kicker piece 13 stays
        // active for at least 500 ms and is idle again within 3 s.
        Game.place(62, 340, -4000, 0);
        Game.waitFor(() -> ball.bonus == 42500 + 62250, 2000);
        Game.waitFor(() -> ball.velX > 0, 500);
        TrackPiece kicker = Game.piece(13, 0);
        Game.sleep(500);
        assertTrue(kicker.active);
        Game.waitFor(() -> !kicker.active, 3000);
    }

    @Test
    public void ca_theLeftGuidesWallsHoldTheBall() throws Exception {
        // Play is paused so that only the direct move calls below move the ball.
        Game.soft(Game.SOFT_RIGHT);
        Game.waitFor(() -> GameScene.mode == 2, 3000);
        java.util.Vector balls = (java.util.Vector) Game.field(game.stage, "balls");
        // rolling up the guide's slope into its corner: the wall above the corner stops it
        Kart ball = Game.place(33, 357, -6970, -7170);
        ball.move(game.stage.stage.layers, balls, 40);
        // Positions are fixed point with 10 fraction bits, and + binds tighter than <<. So with
        // radius 5 the bound is 29 << 10 = 29696: the ball's centre must stay at least one radius
        // right of x 24.
        assertTrue(ball.posX >= 24 + ball.radius << 10);
        // leaving the guide's top corner that it touches: it goes on up and to the left
        Game.place(17, 297, -4242, -4242);
        ball.move(game.stage.stage.layers, balls, 40);
        // Both coordinates are shifted by 10 to compare them in the same fixed point.
        assertTrue(ball.posX < 17 << 10 && ball.posY < 297 << 10);
        Game.choose(21);
        Game.waitFor(() -> GameScene.mode == 1, 3000);
    }

    @Test
    public void cb_aFlipperStrikingTheBallCountsAFlipperHit() throws Exception {
        // The ball rolls from x 70. Pressing LEFT once it passes x 80 must strike it and raise
        // stage.comboTotal, the flipper hit count.
        Game.park();
        int before = game.stage.comboTotal;
        Kart ball = Game.place(70, 380, 0, 0);
        Game.waitFor(() -> ball.getTileX() > 80, 3000);
        game.keyPressed(Game.action(Game.LEFT));
        Game.waitFor(() -> game.stage.comboTotal > before, 1000);
        game.keyReleased(Game.action(Game.LEFT));
        Game.park();
    }

    @Test
    public void d_ghostSwitchesLightAndPayMoreForTwo() throws Exception {
        Game.park();
        Kart ball = Game.ball();
        int before = ball.bonus;
        Game.place(60, 215, 0, 3000);
        // Each ghost switch lights colorLit[i] and pays 25250. Lighting the second one adds 120000
        // once more, so the bonus becomes before + 170500, with text 80 in the top bar.
        Game.waitFor(() -> ControlSprite.colorLit[0], 2000);
        assertEquals(before + 25250, ball.bonus);
        Game.sleep(300);
        Game.place(90, 215, 0, 3000);
        Game.waitFor(() -> ControlSprite.colorLit[1], 2000);
        assertEquals(before + 25250 * 2 + 120000, ball.bonus);
        assertTrue(Game.topBar().contains(game.getText(80)));
    }

    @Test
    public void e_multiplyButtonDoublesTheNextScores() throws Exception {
        Game.park();
        // The multiply button at (95, 190) sets multiplyPhase 0 and shows text 85 with factor 2.
        // The bumper then pays 85000, twice its 42500.
        Kart ball = Game.place(95, 190, 0, 3000);
        Game.waitFor(() -> ControlSprite.multiplyPhase == 0, 2000);
        assertTrue(Game.topBar().contains(game.getText(85) + " 2"));
        int before = ball.bonus;
        Game.place(85, 96, 0, 3000);
        Game.waitFor(() -> ball.bonus > before, 2000);
        assertEquals(before + 85000, ball.bonus);
    }

    @Test
    public void f_holeCatchesAndEjectsTheBall() throws Exception {
        Game.park();
        // The hole at (30, 128) catches the ball and hides it, then ejects it visible at x 37 or
        // more, with text 68.
        Kart ball = Game.place(30, 128, 0, 3000);
        Game.waitFor(() -> ball.caught, 2000);
        assertFalse(ball.visible);
        Game.waitFor(() -> ball.visible, 4000);
        assertTrue(ball.getTileX() >= 37);
        assertTrue(Game.topBar().contains(game.getText(68)));
    }

    @Test
    public void g_threeNudgesWithinTwelveSecondsTilt() throws Exception {
        Game.park();
        // The ball is placed at rest, still holding a bonus from the earlier tests. The key events
        // up to '*' must not tilt, and the next '#' must clear the bonus and show text 60 with
        // "!".
        Kart ball = Game.place(120, 250, 0, 0);
        assertTrue(ball.bonus > 0);
        game.keyPressed('#');
        Game.sleep(80);
        game.keyReleased('3');
        Game.sleep(80);
        Game.tap('*');
        assertTrue(ball.bonus > 0);
        Game.tap('#');
        Game.waitFor(() -> ball.bonus == 0, 1000);
        assertTrue(Game.topBar().contains(game.getText(60) + "!"));
    }

    @Test
    public void h_cheatKeyAddsTenMillion() throws Exception {
        // The cheat key '0' must add at least 10,000,000 to stage.points.
        int before = game.stage.points;
        Game.tap('0');
        Game.waitFor(() -> game.stage.points >= before + 10000000, 1000);
    }

    @Test
    public void i_pauseMenuSetsTheVolumeContinuesShowsStatisticsAndRestarts() throws Exception {
        Game.soft(Game.SOFT_RIGHT);
        Game.waitFor(() -> GameScene.mode == 2 && game.scene.mode == 1, 3000);
        // Pause-menu item 121 is the volume row. RIGHT raises the volume to level 2, which reaches
        // the sequencer as 50.
        Game.point(121);
        Game.tapAction(Game.RIGHT);
        assertEquals(2, game.volume);
        assertEquals(50, Game.field(game.sequencer, "volume"));
        Game.choose(21);
        Game.waitFor(() -> GameScene.mode == 1, 3000);
        Game.soft(Game.SOFT_RIGHT);
        Game.waitFor(() -> GameScene.mode == 2, 3000);
        // Item 22 shows statistics whose second line is the current score with commas. Item 23
        // asks before restarting: the right soft key keeps the game paused, and the left soft key
        // restarts with 0 points.
        Game.choose(22);
        assertEquals(1, game.scene.state);
        assertEquals(GameUtils.formatWithCommas(game.stage.points), game.scene.infoLines.elementAt(1));
        Game.soft(Game.SOFT_RIGHT);
        Game.choose(23);
        Game.soft(Game.SOFT_RIGHT);
        assertEquals(2, GameScene.mode);
        Game.choose(23);
        Game.soft(Game.SOFT_LEFT);
        Game.waitFor(() -> GameScene.mode == 1 && game.stage.points == 0, 3000);
    }

    @Test
    public void j_thePhonePausingTheMidletPausesThePlay() throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        // pauseApp on the MIDlet must request pause mode through GameScene.newmode. After startApp
        // the pause menu shows, and item 21 resumes play.
        host.pauseApp();
        assertEquals(2, GameScene.newmode);
        host.startApp();
        Game.waitFor(() -> GameScene.mode == 2 && game.scene.mode == 1, 3000);
        Game.choose(21);
        Game.waitFor(() -> GameScene.mode == 1, 3000);
    }

    @Test
    public void k_threeLostBallsEndTheGameAndAHighScoreIsNamedSavedAndOpensTable2() throws Exception {
        // Three cheat taps add 30,000,000, enough to reach high-score entry (state 5).
        Game.tap('0');
        Game.tap('0');
        Game.tap('0');
        for (int lost = 0; lost < 3; lost++) {
            // The ball is placed at the drain moving down fast. The wait ends on a new ball or on
            // end mode 5, and livesLeft drops by one each time, from 2 down to 0.
            Kart ball = Game.place(115, 430, 0, 27000);
            Game.waitFor(() -> GameScene.mode == 5 || Game.ball() != ball, 3000);
            assertEquals(2 - lost, Game.field(game.stage, "livesLeft"));
        }
        Game.waitFor(() -> game.scene.state == 5, 3000);
        int score = game.scene.score;
        assertTrue(score >= 30000000);
        // Name entry uses multi-tap: '2' once gives A, '3' twice gives E, and '7' gives P, with
        // each 800 ms pause closing a letter. CLEAR then removes the last letter, leaving "AE".
        Game.tap('2');
        Game.sleep(800);
        Game.tap('3');
        Game.tap('3');
        Game.sleep(800);
        Game.tap('7');
        assertEquals("AEP", game.scene.displayText);
        Game.soft(Game.CLEAR);
        assertEquals("AE", game.scene.displayText);
        // Confirming must unlock table 2, show text 91, and store the name and score at rank 0 of
        // table 0. Byte 4 of record store 1 reads 0, and record store 20 holds the name from
        // offset 1.
        Game.soft(Game.SOFT_LEFT);
        assertFalse(game.locked[1]);
        assertTrue(((String[]) Game.field(game.scene.messagePanel, "lines"))[0].startsWith(game.getText(91).substring(0, 5)));
        assertEquals("AE", game.getScoreName(0, 0));
        assertEquals(score, game.getScore(0, 0));
        assertEquals(0, BaseCanvas.readRecord(1)[4]);
        assertEquals("AE", new String(BaseCanvas.readRecord(20), 1, 2));
    }

    @Test
    public void l_quitAfterYesReturnsToTheMainMenu() throws Exception {
        Game.soft(Game.SOFT_LEFT);
        // Item 24 quits after a yes and returns to state 0 with the menu scene. The records then
        // show the new name in table 0, while table 1 still reads UNKNOWN.
        Game.choose(24);
        Game.soft(Game.SOFT_LEFT);
        Game.waitFor(() -> game.state == 0 && game.scene.mode == 0, 8000);
        Game.choose(8);
        Game.choose(19);
        Game.choose(65);
        assertEquals("AE", game.getScoreName(0, 0));
        assertEquals("UNKNOWN", game.getScoreName(1, 0));
    }
}
