/*
 * Platform entry point: the first startApp builds a GameMidlet engine and starts it, and started
 * keeps later startApp calls from launching a second engine.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
	private boolean started;

	protected final void startApp()
	        throws MIDletStateChangeException {

		if (!started) {
			GameMidlet engine = new GameMidlet(this, (byte) 0);
			engine.start();
			started = true;
		}
	}

	protected final void pauseApp() {}

	protected final void destroyApp(boolean canForce)
	        throws MIDletStateChangeException {
	}
}
