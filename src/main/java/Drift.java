/**
 * Horizontal motion slowed towards 0 by 21100211 each tick.
 */
public final class Drift extends Movement {

	public Drift(final Actor actor) {
		super(actor, 15);
	}
}
