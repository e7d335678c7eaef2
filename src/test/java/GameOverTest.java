/*
 * Leaves the player idle on hard until a guard reaches it. The first hit costs damage[2] = 15, so
 * health reads 85, and death leads to mode 15 and then the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest extends MidletHarness {

    @Test
    public void guardsKillAnIdlePlayerOnHardThenTheMainMenuReturns() throws Exception {
        newGame(2);
        waitFor("the first hit", () -> game.renderer.health < 100);
        assertEquals(85, game.renderer.health);
        waitFor("game over", () -> game.state == RedFaction.STATE_INTRO && game.gameScreen.mode == 15);
        waitFor("the main menu", () -> game.gameScreen.mode == 1);
    }
}
