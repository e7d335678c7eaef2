import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the frame loop through callSerially and turns key events into a bit mask that RedFaction
 * reads each tick.
 */
public class GameCanvas extends Canvas implements Runnable {
    
    public volatile Thread thread = null;
    public boolean running = false;
    public RedFaction app;
    /** Keeps track of held key states. Bits 0 to 3 are the directions, bits 9 to 11 the 
     *  soft and select keys, bits 12 to 21 the digit keys 0 to 9, bit 22 the # key and 
     *  bit 23 the * key. 
     */
    public int keyMask = 0;
    public int digitDirection = -1;  // Direction of the last pressed numeric key or -1 if no keys are pressed.
    
    /** The FPS timekeeper data members. */
    public long lastFpsTime = 0;
    public int fps, frameCounter;
    
    public boolean altKeyMap = false;
    
    /** Direction for each digit key, -1 for none. The default map and the 
     *  alternative map. */
    public int [] keyMapDefault = {-1, 7, 0, 1, 6, -1, 2, 5, 4, 3};
    public int [] keyMapAlt = {1, 7, 6, 6, 5, 4, 4, 3, 2, 2};
    
    public GameCanvas(RedFaction parent) {
        setFullScreenMode(true);
        this.app = parent;
    }
       
    /** Main drawing routine.
     */
    public void paint(Graphics g) {
        app.render(g);
    }
    
    /** Allows update method of application to access the current keyboard state.
     */
    public void pushKeyState() {
        // newKeys holds only keys that are down now but were up at the previous push, so a held
        // key counts as new once.
        app.keyBits = keyMask;
        app.newKeys = keyMask & ~app.prevKeys;
        app.prevKeys = keyMask;
        app.digitDirection = digitDirection;
    }
    
    public void clearKeys() {
        keyMask = 0;
        digitDirection = -1;
    }
    
    /** Selects the alternative digit key map. */
    public void setAltKeyMap(boolean alt) {
        altKeyMap = alt;
    }
    
    /** Called internally when a key is pressed. */
    public void keyPressed(int keyCode) {
        // Digit keys 0 to 9 set bits 12 to 21. 
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // 0x01000 is bit 12, so '0' sets bit 12 and '9' sets bit 21.
            keyMask |= 0x01000 << (keyCode - Canvas.KEY_NUM0);
            
            // In the default map, '0' and '5' give no direction.
            if (altKeyMap)
                digitDirection = keyMapAlt[keyCode - Canvas.KEY_NUM0];
            else
                digitDirection = keyMapDefault[keyCode - Canvas.KEY_NUM0];

            return;
        }
        switch (keyCode) {
            // Directions: raw arrow key codes and the game action values.
        case MOTOROLA_LEFT:
        case Canvas.LEFT:
            // Pressing a direction clears its opposite, so at most one key of each pair is held.
            keyMask &= ~2;
            keyMask |= 1;            
            break;
        case MOTOROLA_RIGHT:
        case Canvas.RIGHT:
            keyMask &= ~1;
            keyMask |= 2;
            break;
        case MOTOROLA_UP:
        case Canvas.UP:
            keyMask &= ~8;
            keyMask |= 4;
            break;
        case MOTOROLA_DOWN:
        case Canvas.DOWN:
            keyMask &= ~4;
            keyMask |= 8;
            break;
            
        // Soft and select keys.
        case KEY_SOFT_RIGHT:
            // The right soft key sets bit 10, the left soft key bit 9 and select bit 11.
            keyMask |= 0x00400;
            break;
        case KEY_SOFT_LEFT:
            keyMask |= 0x00200;
            break;
        case KEY_SELECT:
            keyMask |= 0x00800;
            break;
            
        // Action keys.
        case Canvas.KEY_POUND:
            keyMask |= 0x400000;
            break;
        case Canvas.KEY_STAR:
            keyMask |= 0x800000;
            break;
        }
    }

    /** Called internally when a key is released. */
    public void keyReleased(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            keyMask &= ~(0x01000 << (keyCode - Canvas.KEY_NUM0));
            // Releasing any digit clears digitDirection, even while another digit is still held.
            digitDirection = -1;
            return;
        }        
        switch (keyCode) {
        // Directions: raw arrow key codes and the game action values.
        case MOTOROLA_LEFT:
        case Canvas.LEFT:
            // A release clears only its own bit; an opposite key cleared on press stays cleared.
            keyMask &= ~1;
            break;
        case MOTOROLA_RIGHT:
        case Canvas.RIGHT:
            keyMask &= ~2;
            break;
        case MOTOROLA_UP:
        case Canvas.UP:
            keyMask &= ~4;
            break;
        case MOTOROLA_DOWN:
        case Canvas.DOWN:
            keyMask &= ~8;
            break;
            
        // Soft and select keys.
        case KEY_SOFT_RIGHT:
            keyMask &= ~0x00400;
            break;
        case KEY_SOFT_LEFT:
            keyMask &= ~0x00200;
            break;
        case KEY_SELECT:
            keyMask &= ~0x00800;
            break;
            
        // Action keys.
        case Canvas.KEY_POUND:
            keyMask &= ~0x400000;
            break;
        case Canvas.KEY_STAR:
            keyMask &= ~0x800000;
            break;
        }
    }

    /** Called by the MIDlet instance when the game is to be terminated. */
    public void shutdown() {
        stopThread();
        System.gc();        
    }
    
    public void hideNotify() {
        app.pause();
    }
    
    /** Starts the frame loop unless it is already running. */
    public synchronized void scheduleFrame() {
        if (!running) {
            running = true;
            // callSerially runs run() on the display thread after pending paints, so ticks and
            // painting never overlap.
            Display.getDisplay(app).callSerially(this);
        }
    }
    
    /** Clears the thread reference and the running flag. */
    public synchronized void stopThread() {
        thread = null;
        running = false;
    }
        
    /** Runs one frame: updates the game, repaints at once, keeps the FPS count, waits out 
     *  the rest of the frame time and schedules the next frame.
     */
    public void run() {
        long start = System.currentTimeMillis();
        app.tick();
        repaint();
        // Forces the paint to finish now, so the frame time measured below includes drawing.
        serviceRepaints();
        long end = System.currentTimeMillis();
        // fps is the number of frames counted in the last full second.
        if (end - lastFpsTime >= 1000) {
            lastFpsTime = end;
            // The frame that closes the second counts too.
            fps = frameCounter + 1;
            frameCounter = 0;
        }
        else {
            frameCounter++;
        }
        long diff = end - start;
        final int desiredFrameTime = 50;   // Milliseconds per frame. 50 produces 20 frames per second.
        if (diff < desiredFrameTime) {
            try {
                // wait needs this object's monitor; calling it unsynchronized throws.
                synchronized(this) {
                    // Pads the frame to 50 ms. A frame that takes longer does not wait at all.
                    wait(desiredFrameTime - diff);
                }
            }
            catch (Exception ex) {
                // Do nothing but catch the exception.
            }            
        }        
        try {
            Thread.yield();
        }
        catch (Exception ex) {
            // Do nothing but catch the exception.
        }
        // Each frame schedules the next, which keeps the loop running until stopThread.
        if (running)
            Display.getDisplay(app).callSerially(this);
    }
    
    /*
     * Raw key codes of the arrow, soft and select keys.
     */
	private static final int MOTOROLA_LEFT = -3;
	private static final int MOTOROLA_RIGHT = -4;
	private static final int MOTOROLA_UP = -1;
	private static final int MOTOROLA_DOWN = -2;
	private static final int KEY_SOFT_RIGHT = -7;
	private static final int KEY_SOFT_LEFT = -6;
	private static final int KEY_SELECT = -5;
}
