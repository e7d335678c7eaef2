/*
 * Starts a game on hard from the main menu and checks that the choice is kept in settings[1], and
 * that level 0's briefing comes before play with full health.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends MidletHarness {

    @Test
    public void newGameKeepsTheDifficultyAndBriefsLevelOneBeforePlay() throws Exception {
        choose(0);
        press(FIRE);
        menu(9);
        choose(2);
        press(FIRE);
        menu(14);
        assertEquals(2, game.settings[1]);
        assertEquals(0, game.renderer.level);
        press(FIRE);
        waitFor("play", () -> game.state == RedFaction.STATE_LEVEL);
        assertEquals(100, game.renderer.health);
        assertEquals(0, game.renderer.levelCompleted);
    }
}
