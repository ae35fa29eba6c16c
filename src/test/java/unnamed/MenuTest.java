/*
 * Drives one running game through its menus in a fixed order, and each test starts from wherever
 * the previous test left the shared canvas. The canvas is created once in the class setup from a
 * JAD line. Tests pick items by text id with Game.choose, move with tapAction and leave with the
 * soft keys, then read scene fields such as menuId, state and selected. Tests run sorted by name,
 * and most of them back out to the main menu (menuId 0) for the next one. The last test ends the
 * MIDlet, so the tests only hold when run together in this order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menus, driven from one start of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Shared by every test, so its scene, settings and record-store contents carry over from one
     * test to the next.
     */
    static PacmanCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        // The argument is given as a JAD property line, and test d later expects that same version
        // inside the about text.
        game = Game.start("MIDlet-Version: 2.7.1");
    }

    @Test
    public void a_startShowsLogoSplashLoadingThenLanguagesThenSoundQuestion() throws Exception {
        // Game.states lists the canvas states in the order they were entered since start, so
        // comparing index positions checks the order of the start screens.
        Vector<Integer> seen = Game.states;

        assertTrue(seen.indexOf(10) < seen.indexOf(11));
        assertTrue(seen.indexOf(11) < seen.indexOf(23));
        // lastIndexOf takes the latest entry of state 0, so this check still holds if that state
        // was also entered earlier.
        assertTrue(seen.indexOf(23) < seen.lastIndexOf(0));
        assertEquals(6, game.scene.menuId);
        assertFalse(game.flipperMode);
        // Fire on the first question must lead to state 7, whose panel shows text 110 as its first
        // line. The instanceof guard turns a missing lines array into a comparison with null
        // instead of a cast exception.
        Game.tapAction(Game.FIRE);
        Game.waitFor(() -> game.scene.state == 7, 5000);
        assertEquals(game.getText(110), Game.field(game.scene.messagePanel, "lines") instanceof String[]
                ? ((String[]) Game.field(game.scene.messagePanel, "lines"))[0] : null);
        // The left soft key answers the sound question, after which the main menu and volume level
        // 1 are expected.
        Game.soft(Game.SOFT_LEFT);
        Game.waitFor(() -> game.scene.state == 0 && game.scene.menuId == 0, 5000);
        assertEquals(1, game.volume);
    }

    @Test
    public void b_languageSwitchesEveryTextAndIsKept() throws Exception {
        // Options (text 9), then the language entry (13), lead to menu 6, the same menu that was
        // shown at start.
        Game.choose(9);
        Game.choose(13);
        assertEquals(6, game.scene.menuId);
        Game.choose(4);
        // Choosing item 4 changes languageId and the loaded texts at once, so text 9 and the start
        // of the first item already read in the new language.
        assertEquals(13314, game.languageId);
        assertEquals("Optionen", game.getText(9));
        assertEquals(game.getText(14), game.scene.items[0].substring(0, game.getText(14).length()));
        Game.soft(Game.SOFT_RIGHT);
        assertEquals(0, game.scene.menuId);
        // The chosen language is stored as an int at byte offset 7 of record store 1.
        assertEquals(13314, GameUtils.readInt(BaseCanvas.readRecord(1), 7));
        // Switches back along the same path to item 1, so later tests compare against texts in the
        // first language.
        Game.choose(9);
        Game.choose(13);
        Game.choose(1);
        assertEquals("Options", game.getText(9));
        Game.soft(Game.SOFT_RIGHT);
    }

    @Test
    public void c_menusMoveSelectAndGoBack() throws Exception {
        // Selection wraps at both ends: with 5 items, UP from 0 gives 4, and DOWN from 4 gives 0
        // again.
        int items = game.scene.items.length;
        Game.tapAction(Game.UP);
        assertEquals(items - 1, game.scene.selected);
        Game.tapAction(Game.DOWN);
        assertEquals(0, game.scene.selected);
        // Item 8 opens menu 3, and the right soft key returns to menu 0.
        Game.choose(8);
        assertEquals(3, game.scene.menuId);
        Game.soft(Game.SOFT_RIGHT);
        assertEquals(0, game.scene.menuId);
    }

    @Test
    public void d_helpPagesScrollAndAboutShowsTheJad() throws Exception {
        // Help (10), then page 25, opens state 1, a page whose private scroll field moves by one
        // for each DOWN or UP.
        Game.choose(10);
        Game.choose(25);
        assertEquals(1, game.scene.state);
        MessagePanel page = game.scene.messagePanel;
        Game.tapAction(Game.DOWN);
        assertEquals(1, Game.field(page, "scroll"));
        Game.tapAction(Game.UP);
        assertEquals(0, Game.field(page, "scroll"));
        Game.soft(Game.SOFT_RIGHT);
        // Entry 28 must list the bumper score written with thousands separators.
        Game.choose(28);
        assertTrue(game.scene.infoLines.contains("42,500"));
        Game.soft(Game.SOFT_RIGHT);
        // The first back leaves entry 28 and the second leaves the help menu, so item 11 is chosen
        // from the main menu.
        Game.soft(Game.SOFT_RIGHT);
        Game.choose(11);
        // The about text holds both the game description and the version from the JAD line given
        // at start.
        assertTrue(game.scene.infoText.contains("Pac-Man pinball for 240x320 phones"));
        assertTrue(game.scene.infoText.contains("2.7.1"));
        Game.soft(Game.SOFT_RIGHT);
    }

    @Test
    public void e_optionsChangeSoundVolumeVibrationAndResetAll() throws Exception {
        // Options rows from the top: sound mode, volume, vibration. RIGHT steps the first two, and
        // on the vibration row each LEFT toggles it, first on and then off.
        Game.choose(9);
        Game.tapAction(Game.RIGHT);
        assertEquals(1, game.soundMode);
        Game.tapAction(Game.DOWN);
        Game.tapAction(Game.RIGHT);
        assertEquals(2, game.volume);
        // Volume level 2 reaches the sequencer as 50.
        assertEquals(50, Game.field(game.sequencer, "volume"));
        Game.tapAction(Game.DOWN);
        Game.tapAction(Game.LEFT);
        assertTrue(game.vibration);
        assertTrue(game.vibrationOn());
        Game.tapAction(Game.LEFT);
        assertFalse(game.vibrationOn());
        // A score is added to table 0 and saved, so the reset has something to wipe.
        game.addScore("ALICE", 500, 0);
        game.saveScores(0);
        // Item 114 asks for confirmation in state 2. The right soft key declines and keeps the
        // score, and the left soft key accepts.
        Game.choose(114);
        assertEquals(2, game.scene.state);
        Game.soft(Game.SOFT_RIGHT);
        assertEquals("ALICE", game.getScoreName(0, 0));
        Game.choose(114);
        Game.soft(Game.SOFT_LEFT);
        // The sleep gives the reset time to finish before the name is read. An emptied table
        // reports UNKNOWN.
        Game.sleep(200);
        assertEquals("UNKNOWN", game.getScoreName(0, 0));
        Game.soft(Game.SOFT_RIGHT);
        assertEquals(0, game.scene.menuId);
        // Record store 20 holds table 0's scores, and after the reset its int at offset 1 reads 0.
        assertEquals(0, GameUtils.readInt(BaseCanvas.readRecord(20), 1));
    }

    @Test
    public void f_recordsShowScoresAndStatisticsPerTable() throws Exception {
        // Adds a score to table 0 in memory and sets index 2 of the private bestComboTotal array
        // through reflection, so the statistics page has known values.
        game.addScore("BOB", 1234567, 0);
        ((int[]) Game.field(game, "bestComboTotal"))[2] = 7;
        Game.choose(8);
        Game.choose(19);
        Game.choose(65);
        assertEquals(4, game.scene.state);
        // Game.texts gives the strings drawn on screen in order, so the score must be drawn right
        // after its name, with commas.
        Vector<String> shown = Game.texts();
        assertEquals(shown.indexOf("BOB") + 1, shown.indexOf("1,234,567"));
        Game.soft(Game.SOFT_RIGHT);
        Game.soft(Game.SOFT_RIGHT);
        Game.choose(20);
        Game.choose(70);
        assertEquals(1, game.scene.state);
        // The statistics page starts with its title (text 70). Each statistic is a line with a
        // "<Y>" label followed by a value line, so label 44 must be followed by "7".
        Vector lines = game.scene.infoLines;
        assertEquals(game.getText(70), lines.elementAt(0));
        assertEquals("7", lines.elementAt(lines.indexOf("<Y>" + game.getText(44)) + 1));
        Game.soft(Game.SOFT_RIGHT);
        Game.soft(Game.SOFT_RIGHT);
        // Three backs lead from the statistics page to the main menu.
        Game.soft(Game.SOFT_RIGHT);
        assertEquals(0, game.scene.menuId);
    }

    @Test
    public void g_moreGamesOpensTheJadLinkAndComesBack() throws Exception {
        // Entry 116 opens state 6, a loader whose url field takes the JAD link with the current
        // language code appended. Backing out returns to state 0.
        Game.choose(116);
        assertEquals(6, game.scene.state);
        assertEquals("http://localhost:8080/more-games?lang=EN", Game.field(Game.field(game.scene, "loader"), "url"));
        Game.soft(Game.SOFT_RIGHT);
        Game.waitFor(() -> game.scene.state == 0, 3000);
    }

    @Test
    public void h_hiddenGameFreezesAndResumes() throws Exception {
        // Showing another displayable hides the canvas, which must set its private frozen flag.
        // Making the canvas current again must clear that flag.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form(""));
        Game.waitFor(() -> (boolean) Game.field(game, "frozen"), 2000);
        display.setCurrent(game);
        Game.waitFor(() -> !(boolean) Game.field(game, "frozen"), 2000);
    }

    @Test
    public void z_exitAsksThenEndsTheMidlet() throws Exception {
        // Exit asks first in state 2: the right soft key keeps the game running and the left one
        // clears running.
        Game.choose(12);
        assertEquals(2, game.scene.state);
        Game.soft(Game.SOFT_RIGHT);
        assertTrue(game.running);
        Game.choose(12);
        Game.soft(Game.SOFT_LEFT);
        assertFalse(game.running);
    }
}
