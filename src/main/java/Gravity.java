/**
 * Vertical motion under gravity (21100210) up to a top speed (21100212), onto a floor (21100213,
 * fixed y). At the floor it bounces when its bounce factor (21100214) is above 0 (event 8), else
 * mode 9 stops it (event 9) and mode 10 rests it there.
 */
public final class Gravity extends Effect {

	public Gravity(final Actor actor) {
		super(actor, 16);
	}

	/** Moves the floor down by px. */
	public final void shift(final int px) {
		floor += MainCanvas.toFixed(px);
	}

	/** Puts the floor at y. */
	public final void retarget(final int y) {
		floor = MainCanvas.toFixed(y);
	}

	final void update() {
		velocity = Math.min(velocity + change, topSpeed);
		move(velocity);
		if (velocity > 0 && position() >= floor) {
			place(floor);
			if (bounce > 0) {
				velocity = rebound();
				fire(8);
			} else {
				velocity = 0;
				if (mode == 9) {
					fire(9);
				}
			}
		}
	}
}
