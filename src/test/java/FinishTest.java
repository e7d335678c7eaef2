/*
 * Takes an easy game through all eight maps by placing the player on each exit, then checks that
 * the last exit sets completion state 2 and leads through modes 16, 17 and 13 to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinishTest extends MidletHarness {

    @Test
    public void endingTheEighthLevelShowsGameStatsThenTheEnding() throws Exception {
        newGame(0);
        for (int level = 0; level < 8; level++) {
            assertEquals(level, game.renderer.level);
            standOnExit();
            menu(16);
            if (level < 7) {
                assertEquals(1, game.renderer.completionState);
                press(FIRE);
                menu(14);
                press(FIRE);
                waitFor("play", () -> game.state == RedFaction.STATE_LEVEL);
            }
        }
        assertEquals(2, game.renderer.completionState);
        // Every map holds at least one pickup.
        assertTrue(game.renderer.totalCollectable >= 8);
        press(FIRE);
        menu(17);
        press(FIRE);
        menu(13);
        press(FIRE);
        menu(1);
    }
}
