/*
 * Checks that settings, a high score and statistics written in one session are read back by a
 * fresh session in a separate JVM. The test points user.home at a new temp directory and sets
 * Game.rms to "file", so the record stores are written there. It raises the volume, picks language
 * 5, saves a score and briefly plays table 0. It then runs this class's main in a child process
 * with the same user.home. main starts the game, prints one LOADED line and exits, and the test
 * compares that line with the expected values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/** Settings, high scores and statistics are kept in the phone's record stores across a restart. */
public class PersistTest {

    // the restart: a second phone session in its own JVM, which prints what the game loaded
    public static void main(String[] args) throws Exception {
        Game.rms = "file";
        PacmanCanvas game = Game.start();
        System.out.println("LOADED " + game.languageId + " " + game.volume + " " + game.getScoreName(0, 0) + " "
                + game.getScore(0, 0) + " " + (game.getLongestGame(0) > 0));
        System.exit(0);
    }

    @Test
    public void settingsScoresAndStatisticsSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        Game.rms = "file";
        PacmanCanvas game = Game.startToMenu();
        Game.choose(9);
        Game.tapAction(Game.DOWN);
        Game.tapAction(Game.RIGHT);
        Game.choose(13);
        Game.choose(5);
        Game.soft(Game.SOFT_RIGHT);
        game.addScore("CAROL", 777000, 0);
        game.saveScores(0);
        Game.play(0);
        Game.sleep(1500);
        Game.soft(Game.SOFT_RIGHT);
        Game.waitFor(() -> GameScene.mode == 2, 3000);
        assertTrue(game.getLongestGame(0) > 0);

        Process restart = new ProcessBuilder("java", "-Duser.home=" + home.getPath(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                PersistTest.class.getName()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream()));
        String loaded = null;
        // Output is read until the stream ends, keeping the last LOADED line. Reading before
        // waitFor keeps the child from stalling on a full pipe.
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("LOADED")) {
                loaded = line;
            }
        }
        restart.waitFor();
        // Expected values: language 13316 from choice 5, volume 2, the saved name and score, and a
        // longest game above zero.
        assertEquals("LOADED 13316 2 CAROL 777000 true", loaded);
    }
}
