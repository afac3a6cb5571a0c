import javax.microedition.lcdui.Graphics;

/**
 * Something on a screen: a sprite at pos, which is its centre unless setAlign names another anchor
 * point. data[2] holds its kind. Its listener, the screen, hears of its updates, timer, effects,
 * collisions and its leaving.
 */
public class Actor {

	public final int[] pos = new int[2];
	public final int[] data = new int[3];
	public int depth;
	public GameSprite sprite;
	public BaseScreen listener;
	public Effect effectX, effectY;
	/** The margin of the box drawn around it; -1 draws none. */
	int padding = -1;
	boolean hidden, removed;
	private int align = Graphics.HCENTER | Graphics.VCENTER;
	private int flags, timer, timerCode, exitMode, variant;
	private int[] liveArea;

	public Actor(final GameSprite sprite) {
		this.sprite = sprite;
	}

	public Actor(final int x, final int y, final GameSprite sprite) {
		this(sprite);
		pos[0] = x;
		pos[1] = y;
	}

	/** A Graphics anchor: the point of the bounds that pos names. */
	public final void setAlign(final int anchor) {
		align = anchor;
	}

	/** {x, y, w, h} of the current frame. */
	public final int[] getBounds() {
		final int[] r = sprite.getFrameRect();
		final int x = (align & Graphics.LEFT) != 0 ? 0 : (align & Graphics.RIGHT) != 0 ? r[2] : r[2] / 2;
		final int y = (align & Graphics.TOP) != 0 ? 0 : (align & Graphics.BOTTOM) != 0 ? r[3] : r[3] / 2;
		return new int[] {pos[0] - x, pos[1] - y, r[2], r[3]};
	}

	public final int getRight() {
		final int[] b = getBounds();
		return b[0] + b[2];
	}

	public final int getBottom() {
		final int[] b = getBounds();
		return b[1] + b[3];
	}

	public final void setLeft(final int x) {
		pos[0] += x - getBounds()[0];
	}

	public final void setRight(final int x) {
		pos[0] += x - getRight();
	}

	public final void setTop(final int y) {
		pos[1] += y - getBounds()[1];
	}

	public final void setBottom(final int y) {
		pos[1] += y - getBottom();
	}

	/** The sprite's collision box, offset from pos, else the bounds. */
	private final int[] box() {
		final int[] c = sprite.collisionBox;
		return c == null ? getBounds() : new int[] {pos[0] + c[0], pos[1] + c[1], c[2], c[3]};
	}

	public final boolean intersects(final Actor other) {
		final int[] a = box();
		final int[] b = other.box();
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	public final void setSprite(final GameSprite sprite) {
		this.sprite = sprite;
	}

	public final void setEffectX(final Effect effect) {
		effectX = effect;
	}

	public final void setEffectY(final Effect effect) {
		effectY = effect;
	}

	public final void setVar(final int i, final int value) {
		data[i] = value;
	}

	public final int getVar(final int i) {
		return data[i];
	}

	public final void setFlag(final int bit, final boolean on) {
		flags = on ? flags | bit : flags & ~bit;
	}

	public final boolean hasFlag(final int bit) {
		return (flags & bit) != 0;
	}

	/** Hidden: not drawn and its sprite stands still; effects, timer and callbacks go on. */
	public final void hide() {
		hidden = true;
	}

	public final void show() {
		hidden = false;
	}

	/** Leaves at the end of the tick, telling its listener then, if it has one. */
	public final void remove() {
		removed = true;
	}

	/** The area pos must stay in: left, top, right, bottom. */
	public final void setLiveArea(final int left, final int top, final int right, final int bottom) {
		liveArea = new int[] {left, top, right, bottom};
	}

	/** 19: outside its live area it leaves as by remove(). */
	public final void setExitMode(final int mode) {
		exitMode = mode;
	}

	/** After ticks the listener's onActorEvent gets code; 0 ticks cancel. */
	public final void startTimer(final int ticks, final int code) {
		timer = ticks;
		timerCode = code;
	}

	/** 1: blinking, as a window that is about to end. */
	public final void setVariant(final int variant) {
		this.variant = variant;
	}

	final void update(final int tick) {
		if (effectX != null) {
			effectX.update();
		}
		if (effectY != null) {
			effectY.update();
		}
		if (listener != null) {
			listener.onActorUpdate(this);
			if (timer > 0 && --timer == 0) {
				listener.onActorEvent(this, timerCode);
			}
		}
		if (!hidden && sprite.advance(tick)) {
			if (sprite.next != null) {
				sprite = sprite.next;
			} else {
				remove();
			}
		}
		if (exitMode == 19 && (pos[0] < liveArea[0] || pos[1] < liveArea[1] || pos[0] > liveArea[2] || pos[1] > liveArea[3])) {
			remove();
		}
		if (listener != null && !removed) {
			listener.onCollision(this);
		}
	}

	void paint(final Graphics g) {
		if (hidden || variant == 1 && System.currentTimeMillis() / 120 % 2 == 0) {
			return;
		}
		final int[] b = getBounds();
		if (padding >= 0) {
			BaseScreen.box(g, b[0] - padding, b[1] - padding, b[2] + padding * 2, b[3] + padding * 2);
		}
		sprite.paint(g, b[0], b[1]);
	}
}
