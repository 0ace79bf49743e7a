import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: makes the game canvas once and shows it.
 */
public class EMidlet extends MIDlet {

	private CatGame game;

	public void startApp() {
		// startApp runs again after a pause, so the same canvas and its state are kept.
		if (game == null) {
			game = new CatGame(this);
		}
		Display.getDisplay(this).setCurrent(game);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
