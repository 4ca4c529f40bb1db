/** Intermediate MIDlet base class. */
public abstract class MidletBase extends FakeGCMIDlet {
}
