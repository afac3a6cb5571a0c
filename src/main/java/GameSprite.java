import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation: frames cut side by side from a sheet, a whole image, or a Label. It advances at
 * most once a tick, however many actors share it, and ends after its repeats (0 loops); a sprite
 * without frames ends at once. An actor whose sprite ends switches to the next sprite, or leaves.
 */
public class GameSprite {

	private Vector frames;
	private Label label;
	private int[] sequence;
	private int delay = 1;
	private int repeat;
	private int mode;
	private int transform;
	private int blend;
	GameSprite next;
	int[] collisionBox;

	int frame;
	int time;
	private int plays;
	private int step = 1;
	private int lastTick = -1;
	private boolean ended;

	public GameSprite(final Image sheet, final int x, final int y, final int w, final int h, final int count) {
		this();
		for (int i = 0; i < count; i++) {
			frames.addElement(Image.createImage(sheet, x + i * w, y, w, h, 0));
		}
	}

	public GameSprite(final Image sheet, final int x, final int y, final int w, final int h, final int count, final int delay, final int repeat) {
		this(sheet, x, y, w, h, count);
		this.delay = delay;
		this.repeat = repeat;
	}

	/** An empty sprite: its frames come by addFrame. */
	public GameSprite(final boolean empty) {
		this();
	}

	public GameSprite() {
		frames = new Vector();
	}

	public GameSprite(final Image image) {
		this();
		frames.addElement(image);
	}

	public GameSprite(final Label label) {
		this();
		this.label = label;
	}

	public final void setFrameDelay(final int delay) {
		this.delay = delay;
	}

	/** n plays, then the sprite ends; 0 loops. */
	public final void setRepeat(final int repeat) {
		this.repeat = repeat;
	}

	/** 1 plays the frames forth and back. */
	public final void setMode(final int mode) {
		this.mode = mode;
	}

	public final void setFrameSequence(final int[] sequence) {
		this.sequence = sequence;
	}

	public final void setNext(final GameSprite next) {
		this.next = next;
	}

	public final void setCollisionBox(final int[] box) {
		collisionBox = box;
	}

	/** A javax.microedition.lcdui.game.Sprite TRANS_* value. */
	public final void setTransform(final int transform) {
		this.transform = transform;
	}

	/** Translucency: the frames are drawn at level eighths of their opacity. */
	public final void setBlend(final int level) {
		blend = level;
	}

	/** The same frames with an animation state of its own. */
	public final GameSprite copy() {
		final GameSprite c = new GameSprite();
		c.frames = frames;
		c.label = label;
		c.sequence = sequence;
		c.delay = delay;
		c.repeat = repeat;
		c.mode = mode;
		c.transform = transform;
		c.blend = blend;
		c.next = next;
		c.collisionBox = collisionBox;
		return c;
	}

	public final void resetFrame() {
		frame = 0;
		time = 0;
		plays = 0;
		step = 1;
		ended = false;
	}

	public final Image getFrame(final int i) {
		return (Image) frames.elementAt(i);
	}

	public final void addFrame(final Image image) {
		frames.addElement(image);
	}

	int count() {
		return label != null ? 1 : frames.size();
	}

	private final Image image() {
		return getFrame(sequence != null ? sequence[frame] : frame);
	}

	/** {x, y, w, h} of the current frame. */
	public int[] getFrameRect() {
		if (label != null) {
			return new int[] {0, 0, label.getWidth(), label.getHeight()};
		}
		if (frames.size() == 0) {
			return new int[4];
		}
		final Image image = image();
		return new int[] {0, 0, image.getWidth(), image.getHeight()};
	}

	/** Advances once for the given tick; true once the sprite has ended. */
	final boolean advance(final int tick) {
		if (tick == lastTick) {
			return ended;
		}
		lastTick = tick;
		final int n = sequence != null ? sequence.length : count();
		if (n == 0) {
			ended = true;
		} else if (!ended && ++time >= delay) {
			time = 0;
			if (mode == 1 && n > 1) {
				if (frame + step < 0 || frame + step >= n) {
					step = -step;
				}
				frame += step;
			} else {
				frame = (frame + 1) % n;
			}
			if (frame == 0 && ++plays == repeat) {
				ended = true;
			}
		}
		return ended;
	}

	/** Draws the current frame with its top left at (x, y). */
	void paint(final Graphics g, final int x, final int y) {
		if (label != null) {
			label.paint(g, x, y);
		} else if (frames.size() > 0) {
			final Image image = image();
			final int w = image.getWidth();
			final int h = image.getHeight();
			if (blend > 0) {
				final int[] argb = new int[w * h];
				image.getRGB(argb, 0, w, 0, 0, w, h);
				for (int i = 0; i < argb.length; i++) {
					argb[i] = ((argb[i] >>> 24) * blend / 8) << 24 | (argb[i] & 0xffffff);
				}
				g.drawRGB(argb, 0, w, x, y, w, h, true);
			} else {
				g.drawRegion(image, 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
