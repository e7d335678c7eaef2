/*
 * Chooses the main menu's fourth row, confirms, and waits for the MIDlet to end. It then replays
 * loadLanguage and loadData on zeroed settings to check that the saved values, the alternate key
 * map and disabled events come back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends MidletHarness {

    @Test
    public void exitSavesTheSettingsThatLoadDataAppliesAgain() throws Exception {
        // These values differ from the zeros set later, so a match proves they were read back.
        int[] settings = {0, 2, 1, 3};
        System.arraycopy(settings, 0, game.settings, 0, 4);
        choose(3);
        game.gameCanvas.keyPressed(FIRE);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);

        // Mode 0's path: the English labels, then the saved settings.
        game.settings = new int[4];
        game.gameCanvas.setAltKeyMap(false);
        game.gameScreen.loadLanguage(0);
        game.gameScreen.loadData();
        assertEquals("New Game", game.labels[0]);
        assertArrayEquals(settings, game.settings);
        assertTrue(game.gameCanvas.altKeyMap);
        assertFalse(game.events.enabled);
    }
}
