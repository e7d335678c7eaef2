import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** A start whose splash image is missing, and the platform destroying the MIDlet. */
public class LifecycleTest extends MidletHarness {

    /** Shadows the harness's start: the MIDlet starts with splash.png out of reach. */
    @BeforeClass
    public static void startMidlet() throws Exception {
        File splash = new File(RedFaction.class.getResource("/splash.png").toURI());
        File aside = new File(splash.getPath() + ".aside");
        assertTrue(splash.renameTo(aside));
        try {
            MidletHarness.startMidlet();
        } finally {
            aside.renameTo(splash);
        }
    }

    @Test
    public void loadingGoesOnWithoutTheSplashImage() {
        assertEquals(256, game.loadPercent);
        assertNotNull(game.images[game.secondStageOrder[game.secondStageOrder.length - 1]]);
    }

    @Test
    public void destroyStopsTheFrameLoop() throws Exception {
        game.destroyApp(true);
        Thread.sleep(200);
        game.gameCanvas.keyPressed(RIGHT);
        Thread.sleep(300);
        assertEquals(0, game.prevKeys);
    }
}
