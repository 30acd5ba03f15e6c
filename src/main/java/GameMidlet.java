/*
 * Builds the story canvas when the MIDlet is constructed and makes it the current display; the
 * lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	static StoryCanvas canvas;

	public GameMidlet() {
		canvas = new StoryCanvas( this );
		Display.getDisplay(this).setCurrent(canvas);
	}

	public final void startApp() {}

	public final void pauseApp() {}

	public final void destroyApp( boolean unconditional ) {}
}
