import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** 
 * Main MIDlet: shows the splash screen, loads the images in stages and then
 * hands updates and painting to the menu screen or the renderer.
 */
public class RedFaction extends MIDlet {

    // Image file names
    // --------------------------------------------------------------------------------------------------------
    public static final String[] fnames = {"/cross.png", "/numbers.png", "/forward.png", "/back.png",       // 0,1,2,3
                                            "/exit.png", "/spanel.png", "/lside.png", "/rside.png",         // 4,5,6,7
                                            "/select.png", "/legs.png", "/shot_03.png", "/expl.png",        // 8,9,10,11
                                            "/pbody.png", "/pbody2.png", "/bbody.png",                      // 12,13,14
                                            "/heads.png", "/bheads.png", "/bheads2.png", "/bheads3.png",    // 15,16,17,18
                                            "/pdeath.png", "/bdeath.png",                                   // 19,20
                                            "/hpickup.png", "/weapons.png", "/ammo.png",                    // 21,22,23
                                            "/barrel.png", "/crate.png", "/uparrow.png", "/downarrow.png",  // 24,25,26,27
                                            "/guns.png", "/nocross.png", "/hover.png", "/bullet.png",       // 28,29,30,31
                                            "/bar.png", "/stage.png", "/turret.png", "/flash.png",          // 32,33,34,35
                                            "/shadow.png", "/mars.png", "/console.png", "/blob.png",        // 36,37,38,39
                                            "/contact.png", "/updown.png", "/bblogo.png" };                 // 40,41,42
    // --------------------------------------------------------------------------------------------------------

    // Order in which images are loaded in the first stage.
    public int[] firstStageOrder = {6,7,5,2,
                                  26,27,3,4,
                                  8,41,42};                                   
    /**
     * Empty, so extraCount is 0; only firstStageOrder and secondStageOrder drive loading.
     */
    public int[] extraStageOrder = {};

    // Order in which images are loaded in the second stage.
    public int[] secondStageOrder = {9, 28, 37, 12, 13, 14, 20, 21, 22, 23, 30,
                                         15, 16, 17, 18, 11, 32, 40, 10, 0, 29, 1,
                                         24, 25, 34, 38, 31, 35, 36, 39};

    // States of the MIDlet.
    static final int STATE_SPLASH = 0;    // Splash screen shown, game not yet set up.
    static final int STATE_LOADING = 1;   // Loading game images.
    static final int STATE_INTRO = 2;     // Menus.
    static final int STATE_LEVEL = 3;     // Game play is in effect.

    public GameCanvas gameCanvas;
    public MenuScreen gameScreen;
    public Renderer renderer;
    public EventSink events;
    public Image [] images;
    public int[] settings = new int[4];
    public String [] labels = new String[83];

    public int state = STATE_SPLASH; // Current state of the MIDlet.
    public boolean loaded = false;

    // Width and height of the MIDlet viewer.
    public int screenHeight;
    public int screenWidth;
    public int centerX;
    public int centerY;

    // Key state maintained by GameCanvas and pushed to these fields when required.
    public int keyBits;
    public int newKeys;
    public int prevKeys;
    public int digitDirection;

    // Number of images in each load stage.
    public int firstCount;   
    public int extraCount;   
    public int secondCount;  
    
    public int lastTick;
    public int pauseTime;
    public int mode;
    public int index;
    public int counter;
    public int flag;
    public int delay;

    public int retries;
    
    public String errorString = "No Errors";  // Last image load failure.
    public int loadState = 0;         // 1 - show splash image
                                      // 2+ - loading state
    public int loadPercent = 0;       // Loading progress, 0 to 256.
    public Image splashImage = null;
    public int loadIndex;             // Position in the current load order.
    public Font fontHead = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    /** Create the Red Faction Mobile game. */
    public RedFaction() {
        // Show the splash screen.
        try {
            SplashCanvas splashCanvas = new SplashCanvas(this);
            Display.getDisplay(this).setCurrent(splashCanvas);
            // The splash runs on its own thread, and that thread later calls initialize, so game
            // setup happens away from the constructor.
            startThread(splashCanvas);
        } 
        catch (Exception ex) {
			ex.printStackTrace();
		} 
    }
    
    /** Start a thread to run a splash screen. */
    private void startThread(SplashCanvas splashCanvas) {
        Thread thread = new Thread(splashCanvas);
        thread.start();
    }
    
    private boolean ready = false;
   
    public Display display;

    /** Sets up the game canvas, menu screen and renderer and prepares the staged loading
     *  of the game images. The images are then loaded one per frame by the main loop
     *  while a progress bar is drawn on the game canvas.
     */
    public void initialize() {
        display = Display.getDisplay(this);
        // Only the first call sets up the game; later calls do nothing because state has left
        // STATE_SPLASH.
        if (state == STATE_SPLASH) {
            gameCanvas = new GameCanvas(this);
            screenWidth = gameCanvas.getWidth();
            screenHeight = gameCanvas.getHeight();
            centerX = screenWidth/2;
            centerY = screenHeight/2;
            gameScreen = new MenuScreen(this);
            renderer = new Renderer(this);    
            events = new EventSink();
            prepareLoading();
            // Set before the frame loop starts so that the first tick runs advanceLoading.
            state = STATE_LOADING;
            gameCanvas.scheduleFrame();
            // Must be set before startApp, which shows the game canvas only once setup is done; an
            // earlier startApp call leaves the splash showing.
            ready = true;
            startApp();
        }
    }

	/** Start the MIDlet.
     */
    public void startApp() {
        if (ready)
            display.setCurrent(gameCanvas);
    }
    
    /** Stops the game canvas.
     */
    public void destroyApp(boolean unconditional) {
        // The canvas exists only once the splash has called initialize.
        if (gameCanvas != null)
            gameCanvas.shutdown();
    }
    
    /** Saves data, shuts down and exits the MIDlet. */
    public void quit() {
        // Data is saved before the canvas is stopped and the MIDlet reports itself destroyed.
        gameScreen.saveData();
        destroyApp(false);         
        notifyDestroyed();
    }
 
    public void pauseApp() {
        pause();
    }
    
    public void tick() {
        // Key state is pushed once per tick, before any update, so newKeys holds only the keys
        // first pressed since the previous tick.
        gameCanvas.pushKeyState();        
        switch (state) {
        case STATE_LOADING:
            advanceLoading();
            break;
        case STATE_INTRO:
            gameScreen.update();
            break;
        case STATE_LEVEL:
            renderer.step();
            break;
        }
    }

    public void render(Graphics g) {
        // Both drawers get this frame's Graphics before painting, whichever state is active.
        renderer.graphics = g;
        gameScreen.graphics = g;        
        switch (state) {
        case STATE_LOADING:
            drawLoading(g);
            break;
        case STATE_INTRO:
            gameScreen.paint();
            break;
        case STATE_LEVEL:
            renderer.draw();
            break;
        }
    }
    
    public void pause() {
        // Pausing only applies during play: it switches to the menus and records when play
        // stopped. In any other state nothing changes.
        if (state == STATE_LEVEL) {
            gameScreen.startTransition(7, 0);
            state = STATE_INTRO;
            renderer.pauseStart = System.currentTimeMillis();
        }
    }

    
    /** Prepares to load images in stages. The order of each stage is given by an array of 
     *  image indexes. 
     */
    public void prepareLoading() {
        // Check there are the right number of graphic names.
        if (fnames.length != 43) {
            // A mismatch only prints a warning; images is still sized from fnames.
            System.out.println("GFX fnames don't tally");
        }
        
        images = new Image[fnames.length];
        try {
            splashImage = Image.createImage("/splash.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        } 
        
        // Sizes of the load stages.
        firstCount = firstStageOrder.length;
        extraCount = extraStageOrder.length;
        secondCount = secondStageOrder.length;
        // Loading waits in state 1 until drawLoading has run once, because advanceLoading ignores
        // state 1.
        loadState = 1;
        loadPercent = 0;
        loadIndex = 0;
    }

    /** Manages the stages of the progress bar and loads one image per call. */
    public void advanceLoading() {
        // In the first stage one image is loaded per call. At the end of the first stage the 
        // progress bar is at 50 percent and the tiles and first level are set up.
        switch (loadState) {
        case 2: // First loading stage.
            // Stage progress of 0 to 256 is halved to fill the first half of the bar. For example,
            // 5 of 11 images gives (5 << 8) / 11 = 116, so 58. The last image gives exactly 256,
            // so 128.
            loadPercent = loadFirstImage() >> 1;
            if (loadPercent == 128) {
                loadState = 3;
                // The second stage reads secondStageOrder from its start.
                loadIndex = 0;
                System.gc();
                events.handleCode(renderer.eventCode);
                System.gc();
                // Tiles and level 0 are set up only once, when the first stage ends, after garbage
                // collection has freed memory.
                renderer.loadTiles("/tiles2.png");
                renderer.setLevel(0);
            }
            break;
            // This is the second and final stage of loading that loads the remaining images.
        case 3:
            // This is the second half of the bar: 128 plus half the stage progress. The last entry
            // of secondStageOrder gives 256 and hands over to the menus.
            loadPercent = (loadSecondImage() >> 1) + 128;
            // After the last image the menus take over.
            if (loadPercent == 256) {
                state = STATE_INTRO;
            }
            break;
        }
    }

    /** Method to draw a progress bar indicating the percent of loading completed. */
    public void drawLoading(Graphics g) {
        // The bar spans the screen with a 10 pixel margin on each side.
        int width = screenWidth - 20;
        // The splash, if it loaded, is drawn only once: the image is dropped and loadState moves
        // to 2, so the same call goes on to draw the bar.
        if (loadState == 1) {
            if (splashImage != null) {
                g.setClip(0, 0, screenWidth, screenHeight);    
                g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setFont(font);
                g.setColor(255, 255, 255);
                g.drawString("v" + getAppProperty("MIDlet-Version"), 10, screenHeight - 10, Graphics.LEFT | Graphics.BOTTOM);
                splashImage = null;
            }
            loadState = 2;
        }
        if (loadState > 1) {
            // The fill colour fades from red to white as loading proceeds: min runs from 127 at 0
            // to 255 at 256.
            int min = 127 + (loadPercent >> 1);
            g.setColor(128, 0, 0);
            g.fillRect(10, 149, width, 12);
            g.setColor(255, min, min);
            // Fill width scales with loadPercent / 256. For example, 128 on a 156 pixel bar fills
            // 78 pixels.
            g.fillRect(10, 149, (loadPercent * width) >> 8, 12);
            g.setColor(0, 0, 0);
            g.drawRect(10, 149, width, 12);
            g.setFont(fontHead);
            // Percentage for display; for example, loadPercent 128 gives 50.
            int per = (loadPercent * 100) >> 8;

            if (loadPercent > 40 && loadPercent < 48) {
                System.out.println("loadstate = " + loadState);
                System.out.println("per = " + per);
            }
            String str = per + "%";
            // Drawn under the bar on a black strip, which clears the previous frame's figure.
            g.fillRect(10, 163, width, fontHead.getHeight());
            g.setColor(255, 255, 255);
            g.drawString(str, centerX, 163, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Loads the next image of the first stage and returns the stage progress out of 256.
     */
    public int loadFirstImage() {
        int i = firstStageOrder[loadIndex];
        try {
            // A failed load is only printed: the entry stays null and loading still moves on.
            images[i] = Image.createImage(fnames[i]);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        loadIndex++;        
        // Progress is scaled to 256 before dividing so integer division keeps precision; the last
        // image gives exactly 256.
        return (loadIndex << 8) / firstCount;
    }

    /** Loads the next image of the second stage and returns the stage progress out of 256.
     */
    public int loadSecondImage() {
        int i = secondStageOrder[loadIndex];
        try {
            images[i] = Image.createImage(fnames[i]);
        }
        catch (Exception ex) {
            Runtime rt = Runtime.getRuntime();
            // Free memory in units of 1000 bytes, for the failure message.
            long freemem = rt.freeMemory() / 1000;
            errorString = "Failed - " + freemem + "k " + fnames[i];
        }
        if (images[i] == null) {
            System.out.println("Can't load " + fnames[i]);
        }
        loadIndex++;        
        return (loadIndex << 8) / secondCount;        
    }
}
