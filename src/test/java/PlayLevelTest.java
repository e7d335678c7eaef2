/*
 * Plays the first map by keys: it walks into the west wall, shoots the guard, takes the health
 * pack and leaves by the exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayLevelTest extends MidletHarness {

    @Test
    public void playerWalksShootsCollectsAndLeavesByTheExit() throws Exception {
        newGame(0);
        Renderer r = game.renderer;
        // Level 1 starts the player beside the west wall, facing a guard and a health pack.
        game.gameCanvas.keyPressed(LEFT);
        // 22 is the least centre the 16-pixel wall allows: 22 - 6 = 16.
        waitFor("the wall", () -> r.playerX == 22);
        Thread.sleep(300);
        assertEquals(22, r.playerX);
        game.gameCanvas.keyReleased(LEFT);
        hold(RIGHT, "facing right", () -> r.facing == 2);
        // A guard takes two plain shots, so six leave room for misses.
        for (int shots = 0; shots < 6 && r.levelCompleted == 0; shots++) {
            press(FIRE);
        }
        waitFor("the guard's death", () -> r.levelCompleted == 1);
        assertTrue(r.ammo < 20);
        hold(RIGHT, "the health pack", () -> r.levelCollected == 1);
        // 74 is the lowest centre in row 4, since 74 + 5 = 79 is that row's last pixel.
        hold(DOWN, "the lower corridor", () -> r.playerY == 74);
        hold(LEFT, "the level stats", () -> game.state == RedFaction.STATE_INTRO && game.gameScreen.mode == 16);
        assertEquals(1, r.levelCompletable);
        assertEquals(1, r.levelCollectable);
        assertTrue(r.levelTime > 0);
        assertEquals(1, r.totalCollected);
        menu(16);
        press(FIRE);
        menu(14);
        assertEquals(1, r.level);
    }
}
