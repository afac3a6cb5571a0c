/**
 * A rectangle {x, y, width, height}.
 */
public class Bounds {

	public final int x, y, width, height;

	public Bounds(final int x, final int y, final int width, final int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
