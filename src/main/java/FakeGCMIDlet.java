import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base MIDlet with empty lifecycle callbacks.
 */
public abstract class FakeGCMIDlet extends MIDlet {

    // Called by MIDP when the application starts.
    public void startApp() throws MIDletStateChangeException { }

    // Called by MIDP when the application is destroyed.
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException { }
}
