import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that displays the start-up logos before the game is set up.
 */

public class SplashCanvas extends Canvas implements Runnable {
    private RedFaction app;

    /** Set to false to end the splash loop. */
    private boolean running = true;

    /** Counter used to exit after number of redraws. */
    private byte ticks = 0;

    /** Logo image. */
    private Image logoImage;
    /** Image drawn in the last frames of the splash. */
    private Image bannerImage;
    private Image spareImage;
    
    /**
     * instantiate a splash canvas.
     * 
     * @param app
     *            Application
     */
    public SplashCanvas(RedFaction app) {
    	setFullScreenMode(true);
        this.app = app;
        try {
            logoImage = Image.createImage("/logo.png");
            bannerImage = Image.createImage("/bbx.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the splash a few times, frees the images and then initialises the game.
     */
    public void run() {
        try {
            while (running) {
                // Ten passes of 200 ms show the splash for about two seconds before the game is
                // set up.
                ticks++;

                if (ticks >= 10) {
                    running = false;
                } else {
                    repaint();
                }
                
                Thread.sleep(200);
            }

            // One last paint, with running false, draws the banner before the images are dropped.
            repaint();
            serviceRepaints();
            // Images are freed before initialize so their memory is available for the game images.
            logoImage = null;
            spareImage = null;
            bannerImage = null;
            System.gc();

            // Game setup runs on this splash thread.
            app.initialize();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * paint
     * 
     * @param g
     *            Graphics
     */
    public void paint(Graphics g) {

        try {
            int screenWidth = getWidth();
            int screenHeight = getHeight();

            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);

            if (logoImage != null) {
                g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, (screenHeight - logoImage.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
            
            
            // During the last tick and the final paint, the screen is cleared and the banner
            // replaces the logo.
            if (!running || ticks >= 9) {
                g.setColor(0xffffff);
                g.fillRect(0,0, screenWidth, screenHeight);
                if (logoImage != null) {
                    g.drawImage(bannerImage,
                            2, 2,
                            Graphics.TOP | Graphics.LEFT);
                    }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the splash loop once enough ticks have passed.
     * 
     * @param keyCode
     *            keyCode
     */
    public void keyPressed(int keyCode) {
        if (ticks >= 12)
            running = false;
    }
}
