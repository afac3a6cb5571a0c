/**
 * Horizontal motion slowed towards 0 by 21100211 each tick.
 */
public final class Scale extends Movement {

	public Scale(final Actor actor) {
		super(actor, 15);
	}
}
