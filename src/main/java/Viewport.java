/**
 * The part of the world a screen shows, as its getCanvas returns it.
 */
public final class Viewport extends Bounds {

	public Viewport(final int x, final int y, final int width, final int height) {
		super(x, y, width, height);
	}
}
