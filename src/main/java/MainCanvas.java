import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas: 16.16 fixed point, the random source, images, and the loop that ticks
 * the open screen 25 times a second and paints it.
 */
public final class MainCanvas extends Game implements Runnable {

	public static final int FIXED_ONE = 1 << 16;
	public static final int FIXED_MAX = Integer.MAX_VALUE;
	public static final int defaultStyle = Font.STYLE_BOLD;
	private static final Random generator = new Random();

	public MainCanvas(final MIDlet midlet) {
		super(midlet);
		new Thread(this).start();
	}

	public static int toFixed(final int i) {
		return i << 16;
	}

	/** Reads a decimal string such as "0.65". */
	public static int parseFixed(final String s) {
		if (s.startsWith("-")) {
			return 0 - parseFixed(s.substring(1));
		}
		final int dot = s.indexOf('.');
		if (dot < 0) {
			return toFixed(Integer.parseInt(s));
		}
		final String fraction = s.substring(dot + 1);
		long scale = 1;
		for (int i = 0; i < fraction.length(); i++) {
			scale *= 10;
		}
		return toFixed(dot == 0 ? 0 : Integer.parseInt(s.substring(0, dot))) + (int) ((Long.parseLong(fraction) << 16) / scale);
	}

	public static int multiply(final int a, final int b) {
		return (int) (((long) a * b) >> 16);
	}

	public static int divide(final int a, final int b) {
		return (int) (((long) a << 16) / b);
	}

	/** 0 .. n-1; 0 when n <= 0. */
	public static int random(final int n) {
		return n <= 0 ? 0 : generator.nextInt(n);
	}

	public static Image createImage(final String name) throws IOException {
		return Image.createImage("/" + name);
	}

	public final void run() {
		while (true) {
			final long start = System.currentTimeMillis();
			tick();
			repaint();
			try {
				Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One tick of the open screen, unless it is paused. */
	final synchronized void tick() {
		final BaseScreen s = screen;
		if (s != null && !paused && s.isLoaded()) {
			s.updateGame();
			s.updateCamera();
		}
	}

	protected final synchronized void paint(final Graphics g) {
		g.setColor(BaseScreen.colorDark == null ? 0 : BaseScreen.rgb(BaseScreen.colorDark));
		g.fillRect(0, 0, getWidth(), getHeight());
		final BaseScreen s = screen;
		if (s != null && s.isLoaded()) {
			final Bounds b = s.getCanvas();
			g.translate(-b.x, -b.y);
			g.setClip(b.x, b.y, b.width, b.height);
			s.paint(g);
			g.translate(b.x, b.y);
		}
	}

	protected final synchronized void keyPressed(final int key) {
		// In full-screen mode the host hands the soft keys over as raw codes: the left one (-6)
		// holds the Pause command.
		if (key == -6) {
			commandAction(pauseCommand, this);
		} else if (screen != null && !paused) {
			screen.keyPressed(key);
		}
	}

	protected final synchronized void keyReleased(final int key) {
		if (screen != null && !paused) {
			screen.keyReleased(key);
		}
	}
}
