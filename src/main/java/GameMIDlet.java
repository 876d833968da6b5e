import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	// GameCanvas object.
	GameCanvas canvas;

	/**
	 * Creates the game's canvas, shows it and sets it going.
	 */
	protected void startApp() {
		// startApp runs again after each pause; the check keeps one canvas and one frame thread.
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	/**
	 * Pauses the MIDlet.
	 */
	protected void pauseApp() {
	}

	/**
	 * Stops the game's loop.
	 * @param unconditional Whether the MIDlet must end.
	 */
	protected void destroyApp(boolean unconditional) {
		canvas.running = false;
	}
}
