/**
 * Straight motion between a lowest (key 1) and highest (key 0) position in px, with drag against
 * the direction of travel (905071; negative speeds up). At a limit it bounces (mode 8, event 8),
 * stops (9, event 9) or goes on (10).
 */
public class Movement extends Effect {

	private boolean stopped;

	public Movement(final Actor actor, final int index) {
		super(actor, index);
	}

	/** No more motion or events. */
	public final void stop() {
		stopped = true;
	}

	final void update() {
		if (stopped) {
			return;
		}
		if (velocity != 0) {
			final int slower = velocity > 0 ? velocity - change : velocity + change;
			velocity = (slower ^ velocity) < 0 ? 0 : slower;
		}
		move(velocity);
		final int p = actor.pos[index - 15];
		if (mode != 10 && (p < min && velocity <= 0 || p > max && velocity >= 0)) {
			place(MainCanvas.toFixed(p < min ? min : max));
			if (mode == 8) {
				velocity = rebound();
				fire(8);
			} else {
				stop();
				fire(9);
			}
		}
	}
}
