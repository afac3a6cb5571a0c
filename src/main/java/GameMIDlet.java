import javax.microedition.midlet.MIDlet;

/**
 * The start: one MainCanvas, opening on the main menu.
 */
public final class GameMIDlet extends MIDlet {

	MainCanvas canvas;

	protected final void startApp() {
		if (canvas == null) {
			canvas = new MainCanvas(this);
			canvas.showMenu();
		}
	}

	protected final void pauseApp() {
		canvas.pause();
	}

	protected final void destroyApp(final boolean unconditional) {
		Game.playTheme(-1, 0);
	}
}
