import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, once for each test class (Surefire gives
 * each class a fresh JVM), and drives it with the key codes that GameCanvas reads.
 */
public abstract class MidletHarness {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;   // Select.
    static final int BACK = -7;   // The right soft key.

    static RedFaction game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "RedFaction"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof RedFaction);
        game = (RedFaction) MIDletBridge.getCurrentMIDlet();
        menu(1);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Waits for a tick to push the canvas's key mask to the MIDlet. */
    static void tick() throws InterruptedException {
        waitFor("a tick", () -> game.prevKeys == game.gameCanvas.keyMask);
    }

    static void press(int key) throws InterruptedException {
        game.gameCanvas.keyPressed(key);
        tick();
        game.gameCanvas.keyReleased(key);
        tick();
    }

    static void hold(int key, String until, BooleanSupplier condition) throws InterruptedException {
        game.gameCanvas.keyPressed(key);
        waitFor(until, condition);
        game.gameCanvas.keyReleased(key);
        tick();
    }

    /** Waits until the menus show mode, slid in and taking keys. */
    static void menu(int mode) throws InterruptedException {
        waitFor("menu mode " + mode, () -> game.state == RedFaction.STATE_INTRO && game.gameScreen.mode == mode
                && game.gameScreen.slideOffset == 0);
    }

    static void choose(int row) throws InterruptedException {
        while (game.gameScreen.selectedIndex > row) {
            press(UP);
        }
        while (game.gameScreen.selectedIndex < row) {
            press(DOWN);
        }
    }

    /** From the main menu: new game, a difficulty, the briefing, then play. */
    static void newGame(int difficulty) throws InterruptedException {
        menu(1);
        choose(0);
        press(FIRE);
        menu(9);
        choose(difficulty);
        press(FIRE);
        menu(14);
        press(FIRE);
        waitFor("play", () -> game.state == RedFaction.STATE_LEVEL);
    }

    /** Puts the player on the current level's exit. */
    static void standOnExit() {
        Renderer r = game.renderer;
        for (int i = 0; i < r.map.length; i++) {
            if (r.map[i] == 2) {
                r.playerX = i % r.mapWidth * r.tileSize + r.tileSize / 2;
                r.playerY = i / r.mapWidth * r.tileSize + r.tileSize / 2;
            }
        }
    }
}
