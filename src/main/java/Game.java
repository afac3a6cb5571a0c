import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The game's services around its screens: metrics, strings, settings, the high score, the theme,
 * the main menu and the options screen. MainCanvas is the concrete canvas that runs the loop.
 */
public abstract class Game extends Canvas implements CommandListener {

	public static int screenWidth, screenHeight, unitSize;
	static Player theme;

	final MIDlet midlet;
	final Display display;
	/** The open screen, or null in the menus. */
	BaseScreen screen;
	/** Set while the running screen waits in its pause menu. */
	boolean paused;
	List menu, options;
	private Displayable back;
	private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, MainCanvas.defaultStyle, Font.SIZE_SMALL);
	private final Hashtable strings = new Hashtable();
	final Command pauseCommand;

	protected Game(final MIDlet midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		setFullScreenMode(true);

		// Statics are set here, before any screen class loads: the unit nearest to a 40th of
		// three widths, then the tile and header sizes the screens lay out with.
		screenWidth = getWidth();
		final int[] units = {12, 18, 24, 36, 48, 72};
		unitSize = units[0];
		for (int i = 1; i < units.length; i++) {
			if (Math.abs(units[i] * 40 - screenWidth * 3) < Math.abs(unitSize * 40 - screenWidth * 3)) {
				unitSize = units[i];
			}
		}
		BaseScreen.tileUnit = unitSize * 3 / 2;
		BaseScreen.headerHeight = font.getHeight() + 4;
		screenHeight = getHeight() - BaseScreen.headerHeight;

		try {
			final String text = new String(read(getClass().getResourceAsStream("/strings.txt")), "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				final String line = text.substring(start, end).trim();
				final int eq = line.indexOf('=');
				if (eq > 0) {
					strings.put(line.substring(0, eq), line.substring(eq + 1));
				}
				start = end + 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		pauseCommand = new Command(getProperty("G_PAUSE"), Command.STOP, 1);
		addCommand(pauseCommand);
		setCommandListener(this);
	}

	public static int scaleFixed(final int v) {
		return v * unitSize / 24;
	}

	/**
	 * Stops the playing theme, then loops /theme<index>.mid from startMs; index < 0 leaves
	 * silence. A machine without sound plays nothing and goes on.
	 */
	public static void playTheme(final int index, final int startMs) {
		try {
			if (theme != null) {
				theme.close();
				theme = null;
			}
			if (index >= 0) {
				theme = Manager.createPlayer(Game.class.getResourceAsStream("/theme" + index + ".mid"), "audio/midi");
				theme.setLoopCount(-1);
				theme.setMediaTime(startMs * 1000L);
				theme.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static byte[] read(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[512];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	public final String getProperty(final String key) {
		final String text = (String) strings.get(key);
		return text == null ? key : text;
	}

	public final Font getFont() {
		return font;
	}

	/** An int setting from the record store "settings", a (name, value) pair a record. */
	public final int getSetting(final String name) {
		return findSetting(name, false, 0);
	}

	final void setSetting(final String name, final int value) {
		findSetting(name, true, value);
	}

	private final int findSetting(final String name, final boolean write, final int value) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("settings", true);
			int id = 0;
			final RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				final int next = records.nextRecordId();
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(next)));
				if (in.readUTF().equals(name)) {
					if (!write) {
						return in.readInt();
					}
					id = next;
				}
			}
			if (write) {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF(name);
				out.writeInt(value);
				final byte[] data = bytes.toByteArray();
				if (id > 0) {
					store.setRecord(id, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(store);
		}
		return 0;
	}

	private static void close(final RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** True when score beats the best kept in the record store "score", which then keeps it. */
	public final boolean isHighScore(final int score) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("score", true);
			final byte[] data = {(byte) (score >> 24), (byte) (score >> 16), (byte) (score >> 8), (byte) score};
			if (store.getNumRecords() == 0) {
				if (score <= 0) {
					return false;
				}
				store.addRecord(data, 0, 4);
				return true;
			}
			final byte[] best = store.getRecord(1);
			if (score <= ((best[0] & 0xff) << 24 | (best[1] & 0xff) << 16 | (best[2] & 0xff) << 8 | (best[3] & 0xff))) {
				return false;
			}
			store.setRecord(1, data, 0, 4);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			close(store);
		}
	}

	/** The saved game in the record store "save"; IOException when there is none. */
	public final DataInputStream openSaveStream() throws IOException {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("save", false);
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		} catch (Exception e) {
			throw new IOException("No saved game");
		} finally {
			close(store);
		}
	}

	final List list(final String title, final String[] keys) {
		final List list = new List(title == null ? null : getProperty(title), List.IMPLICIT);
		for (int i = 0; i < keys.length; i++) {
			list.append(getProperty(keys[i]), null);
		}
		list.setCommandListener(this);
		return list;
	}

	final void show(final Displayable d) {
		display.setCurrent(d);
	}

	/** Leaves the running screen, if any, for the main menu. */
	public final synchronized void showMenu() {
		if (screen != null) {
			screen.setActive(false);
			screen.cleanup();
			screen = null;
		}
		menu = list(null, new String[] {"G_NEW_GAME", "G_OPTIONS", "G_EXIT"});
		show(menu);
	}

	/** Screen 8 is the options list: music on (theme 0) or off (theme -1). */
	public final void openScreen(final int id) {
		if (id == 8) {
			back = display.getCurrent();
			options = list("G_OPTIONS", new String[] {"G_MUSIC_ON", "G_MUSIC_OFF"});
			options.setSelectedIndex(getSetting("theme") < 0 ? 1 : 0, true);
			show(options);
		}
	}

	/** The Pause command and the MIDlet's pauseApp: the screen stops ticking until resumed. */
	final synchronized void pause() {
		if (screen != null && screen.isLoaded() && !screen.pauseGame()) {
			paused = true;
		}
	}

	final synchronized void resume() {
		paused = false;
		show(this);
	}

	public final synchronized void commandAction(final Command c, final Displayable d) {
		if (c == pauseCommand) {
			pause();
			return;
		}
		final int index = ((List) d).getSelectedIndex();
		if (d == menu) {
			switch (index) {
				case 0:
					screen = new JumpScreen(this);
					paused = false;
					screen.loadTheme();
					screen.resetScore();
					screen.setActive(true);
					show(this);
					break;
				case 1:
					openScreen(8);
					break;
				default:
					playTheme(-1, 0);
					midlet.notifyDestroyed();
					break;
			}
		} else if (d == options) {
			final int theme = index == 0 ? 0 : -1;
			setSetting("theme", theme);
			if (screen != null) {
				screen.loadTheme();
				screen.refreshTheme();
			} else {
				playTheme(theme, 0);
			}
			show(back);
		}
	}
}
