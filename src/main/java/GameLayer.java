/*
 * Draws one image repeated down the screen, shifted by a scroll offset kept below the image
 * height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image tiled down the play area, scrolled down with wrap-around.
 */
public final class GameLayer extends Actor {

	private int offset;

	public GameLayer(final Image image) {
		super(new GameSprite(image));
		setAlign(Graphics.TOP | Graphics.LEFT);
	}

	public final void scroll(final int dy) {
		offset = (offset + dy) % sprite.getFrameRect()[3];
	}

	final void paint(final Graphics g) {
		final int[] b = getBounds();
		// Starts one height above the offset: height 100, offset 30 draws at b[1]-70, b[1]+30, and
		// on down the screen.
		for (int y = b[1] + offset - b[3]; y < Game.screenHeight; y += b[3]) {
			sprite.paint(g, b[0], y);
		}
	}
}
