import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game on MicroEmulator's headless 320 x 480 device, started once for all tests, and the ways
 * a test plays it: menu choices, keys and ticks. Tests that tick hold the canvas's lock, so the
 * game's own loop waits meanwhile.
 */
final class Phone {

	static MainCanvas canvas;

	static synchronized MainCanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "320", "480", "GameMIDlet"});
			for (int i = 0; canvas == null && i < 200; i++) {
				Thread.sleep(50);
				if (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet) {
					canvas = ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).canvas;
				}
			}
		}
		return canvas;
	}

	/** The displayable shown once the display has taken the expected one. */
	static Displayable current(final Displayable expected) throws InterruptedException {
		for (int i = 0; i < 100 && canvas.display.getCurrent() != expected; i++) {
			Thread.sleep(20);
		}
		return canvas.display.getCurrent();
	}

	/** The list shown once the display has taken one with this title. */
	static List shown(final String title) throws InterruptedException {
		for (int i = 0; i < 100 && !(canvas.display.getCurrent() instanceof List && title.equals(canvas.display.getCurrent().getTitle())); i++) {
			Thread.sleep(20);
		}
		return (List) canvas.display.getCurrent();
	}

	static void choose(final CommandListener listener, final Displayable list, final int index) {
		((List) list).setSelectedIndex(index, true);
		listener.commandAction(List.SELECT_COMMAND, list);
	}

	/** A new game from the main menu, played until the player holds its wall (state 1). */
	static JumpScreen newGame() throws Exception {
		start().showMenu();
		choose(canvas, canvas.menu, 0);
		final JumpScreen screen = (JumpScreen) canvas.screen;
		for (int i = 0; i < 100 && screen.state != 1; i++) {
			canvas.tick();
		}
		return screen;
	}

	static void ticks(final int n) {
		for (int i = 0; i < n; i++) {
			canvas.tick();
		}
	}

	static void press(final int gameAction) {
		canvas.keyPressed(canvas.getKeyCode(gameAction));
	}

	static final int FIRE = Canvas.FIRE, DOWN = Canvas.DOWN;

	static Object call(final Object o, final String method) throws Exception {
		final java.lang.reflect.Method m = o.getClass().getDeclaredMethod(method, new Class[0]);
		m.setAccessible(true);
		return m.invoke(o, new Object[0]);
	}

	static Object get(final Object o, final String name) throws Exception {
		final Field f = field(o, name);
		return f.get(o);
	}

	static int getInt(final Object o, final String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	static void set(final Object o, final String name, final Object value) throws Exception {
		field(o, name).set(o, value);
	}

	private static Field field(final Object o, final String name) throws Exception {
		for (Class c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				final Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}
}
