/*
 * Checks the menus against the running MIDlet. It confirms that both loading stages finish with
 * every listed image present and that the Chinese main menu shows. It also checks that help topics
 * and the about panel return to the row they came from, and how the canvas merges arrow and digit
 * keys into its key mask.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Start, help, about and the key mask, each from the main menu and back to it. */
public class MenusTest extends MidletHarness {

    @Test
    public void startLoadsBothStagesThenShowsTheChineseMainMenu() {
        assertEquals(256, game.loadPercent);
        int[][] stages = {game.firstStageOrder, game.secondStageOrder};
        for (int[] stage : stages) {
            for (int i : stage) {
                assertNotNull(RedFaction.fnames[i], game.images[i]);
            }
        }
        assertNotNull(game.renderer.tiles);
        assertEquals(4, game.gameScreen.itemCount);
        // The Chinese labels show with no language chosen.
        assertArrayEquals(new String[] {"新游戏", "帮助", "关于", "退出"},
                Arrays.copyOf(game.gameScreen.menuItems, 4));
    }

    @Test
    public void helpTopicsOpenScrollingPanelsAndBackLeadsHome() throws Exception {
        choose(1);
        press(FIRE);
        menu(3);
        for (int topic = 0; topic < 2; topic++) {
            choose(topic);
            press(FIRE);
            // Topics 0 and 1 open modes 18 and 19.
            menu(18 + topic);
            hold(DOWN, "the text to scroll", () -> game.gameScreen.smoothScroll > 0);
            press(BACK);
            menu(3);
            // Back returns to the help menu on the row just left.
            assertEquals(topic, game.gameScreen.selectedIndex);
        }
        press(BACK);
        menu(1);
        assertEquals(1, game.gameScreen.selectedIndex);
    }

    @Test
    public void aboutBacksOutToItsOwnRow() throws Exception {
        choose(2);
        press(FIRE);
        menu(4);
        assertTrue(game.labels[14].length() > 0);
        press(BACK);
        menu(1);
        assertEquals(2, game.gameScreen.selectedIndex);
    }

    @Test
    public void keyMaskKeepsOneOfEachPairAndDigitsFollowTheMap() {
        GameCanvas canvas = game.gameCanvas;
        canvas.keyPressed(LEFT);
        canvas.keyPressed(RIGHT);
        canvas.keyPressed(UP);
        // Of left and right only the later press stays, so the mask is right (2) plus up (4).
        assertEquals(2 | 4, canvas.keyMask);
        canvas.keyPressed(DOWN);
        canvas.keyReleased(RIGHT);
        canvas.keyReleased(UP);
        // Down replaces up, so releasing up afterwards leaves only down's bit.
        assertEquals(8, canvas.keyMask);
        canvas.keyReleased(DOWN);

        canvas.keyPressed('2');
        // In the default map, digit '2' sets bit 0x01000 shifted by the digit and gives direction
        // 0 (up).
        assertEquals(0x01000 << 2, canvas.keyMask);
        assertEquals(0, canvas.digitDirection);
        canvas.setAltKeyMap(true);
        canvas.keyPressed('8');
        // With the alternate map, '8' gives direction 2 (right). Releasing it clears the direction
        // although '2' is still held.
        assertEquals(2, canvas.digitDirection);
        canvas.keyReleased('8');
        assertEquals(-1, canvas.digitDirection);
        assertEquals(0x01000 << 2, canvas.keyMask);
        canvas.keyReleased('2');
        canvas.setAltKeyMap(false);
        assertEquals(0, canvas.keyMask);
    }
}
