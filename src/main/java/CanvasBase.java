import javax.microedition.lcdui.Canvas;

/** Intermediate canvas base class. */
public abstract class CanvasBase extends Canvas {
}
