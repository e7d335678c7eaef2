/** Receiver for event callbacks; both handlers do nothing. */
public class EventSink {
    public boolean enabled = true;
    
    public void handleStrings(String [] keywords) {
    }
    
    /**
     * Called once during loading with the renderer's event code; does nothing here.
     */
    public void handleCode(int code) {        
    }
}
