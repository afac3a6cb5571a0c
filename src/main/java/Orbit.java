/**
 * Circling motion: x = centre + amplitude * cos(angle), y = centre + amplitude * sin(angle), the
 * angle growing by the step (10220220, fixed degrees) each tick.
 */
public final class Orbit extends Effect {

	private int angle;

	public Orbit(final Actor actor, final int index) {
		super(actor, index);
	}

	final void update() {
		angle += velocity;
		final double radians = Math.toRadians(angle / (double) MainCanvas.FIXED_ONE);
		place(centre + (int) (amplitude * (index == 15 ? Math.cos(radians) : Math.sin(radians))));
	}
}
