package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** A JAD named PacManFlipper starts the flipper variant; one without a link offers no "more games". */
public class FlipperStartTest {

    @Test
    public void flipperVariantStartsWithItsOwnArtAndNoMoreGamesWithoutALink() throws Exception {
        // The empty link replaces the build JAD's line, since start drops base lines whose key is
        // given.
        PacmanCanvas game = Game.startToMenu("MIDlet-Name: PacManFlipper", "MoreGames-URL: ");
        assertTrue(game.flipperMode);
        assertEquals(18439, Game.field(game.scene, "spriteSetA"));
        // Text 116 is the more-games item, which must be absent.
        assertFalse(Arrays.asList(game.scene.items).contains(game.getText(116)));
    }
}
