/**
 * Moves one coordinate of an actor each tick: index 15 is x (pos[0]), 16 is y (pos[1]). The
 * fraction of each step is kept here, so other code may move pos in between. Events go to the
 * listener's onEffectEvent; when it answers true, or there is none, an event 9 detaches the effect.
 */
public abstract class Effect {

	protected final Actor actor;
	protected final int index;
	/** Speed (or angle step) in fixed point a tick. */
	protected int velocity;
	protected int mode = 10;
	protected int min = Integer.MIN_VALUE, max = Integer.MAX_VALUE;
	protected int bounce;
	/** Drag, gravity or slow-down, in fixed point a tick. */
	protected int change;
	protected int topSpeed = MainCanvas.FIXED_MAX;
	protected int floor = MainCanvas.FIXED_MAX;
	protected int centre, amplitude;
	private int fraction;

	public Effect(final Actor actor, final int index) {
		this.actor = actor;
		this.index = index;
	}

	public final void set(final int key, final int value) {
		switch (key) {
			case 0:
				max = value;
				break;
			case 1:
				min = value;
				break;
			case 3:
				velocity = MainCanvas.toFixed(value);
				break;
			case 4:
				mode = value;
				break;
			case 10220220:
				velocity = value;
				break;
			case 10220222:
			case 21100214:
				bounce = value;
				break;
			case 905071:
			case 21100210:
			case 21100211:
				change = value;
				break;
			case 21100212:
				topSpeed = value;
				break;
			case 21100213:
				floor = value;
				break;
			case 1022023:
				centre = value;
				break;
			case 1022022:
				amplitude = value;
				break;
			default:
				break;
		}
	}

	/** The floor (21100213) or, for any other key, the current speed in fixed point. */
	public final int get(final int key) {
		return key == 21100213 ? floor : velocity;
	}

	abstract void update();

	/** Moves the coordinate by a fixed-point step. */
	protected final void move(final int step) {
		final int total = fraction + step;
		actor.pos[index - 15] += total >> 16;
		fraction = total & 0xffff;
	}

	/** The coordinate in fixed point, fraction included. */
	protected final int position() {
		return MainCanvas.toFixed(actor.pos[index - 15]) + fraction;
	}

	protected final void place(final int fixed) {
		actor.pos[index - 15] = fixed >> 16;
		fraction = fixed & 0xffff;
	}

	/** Speed after a bounce, turned around and kept by bounce / 127. */
	protected final int rebound() {
		return (int) ((long) 0 - velocity * (long) bounce / 127);
	}

	protected final void fire(final int type) {
		if ((actor.listener == null || actor.listener.onEffectEvent(actor, index, type)) && type == 9) {
			if (actor.effectX == this) {
				actor.effectX = null;
			}
			if (actor.effectY == this) {
				actor.effectY = null;
			}
		}
	}
}
