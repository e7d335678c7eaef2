/*
 * Exercises the pause menu by resuming, restarting the level, and quitting only after
 * confirmation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends MidletHarness {

    @Test
    public void pauseMenuResumesRestartsAndQuitsAfterAsking() throws Exception {
        newGame(0);
        Renderer r = game.renderer;
        long start = System.currentTimeMillis();
        press(BACK);
        menu(7);
        // The 1.5 s spent paused must not count, so levelTime ends more than a second short of
        // wall time.
        Thread.sleep(1500);
        press(FIRE);
        waitFor("play", () -> game.state == RedFaction.STATE_LEVEL);
        standOnExit();
        waitFor("the level stats", () -> game.gameScreen.mode == 16);
        assertTrue(r.levelTime < System.currentTimeMillis() - start - 1000);

        menu(16);
        press(FIRE);
        menu(14);
        press(FIRE);
        waitFor("play", () -> game.state == RedFaction.STATE_LEVEL);
        hold(RIGHT, "a step from the start", () -> r.playerX > 30);
        press(BACK);
        menu(7);
        choose(1);
        press(FIRE);
        waitFor("the restart", () -> game.state == RedFaction.STATE_LEVEL && r.restartStep == 1);
        // The restart puts the player back on level 2's start cell, 1 * 16 + 8 = 24.
        assertEquals(24, r.playerX);
        assertEquals(1, r.level);
        hold(RIGHT, "play after the restart", () -> r.playerX > 30);
        // Still 1, so the restart ran once.
        assertEquals(1, r.restartStep);

        press(BACK);
        menu(7);
        choose(2);
        press(FIRE);
        menu(12);
        press(FIRE);
        // The confirmation's first answer returns to the pause menu on its quit row.
        menu(7);
        assertEquals(2, game.gameScreen.selectedIndex);
        press(FIRE);
        menu(12);
        choose(1);
        press(FIRE);
        menu(1);
    }
}
