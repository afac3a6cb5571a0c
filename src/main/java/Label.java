import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A line of text in one colour, shadowed a pixel down and right when a shadow colour is given. Its
 * size follows the text.
 */
public final class Label {

	private final Font font;
	private final int color;
	private final int[] shadow;
	private String text;

	public Label(final Font font, final int color, final String text, final int[] shadow) {
		this.font = font;
		this.color = color;
		this.text = text;
		this.shadow = shadow;
	}

	public final void setText(final String text) {
		this.text = text;
	}

	final int getWidth() {
		return font.stringWidth(text) + (shadow == null ? 0 : 1);
	}

	final int getHeight() {
		return font.getHeight() + (shadow == null ? 0 : 1);
	}

	final void paint(final Graphics g, final int x, final int y) {
		g.setFont(font);
		if (shadow != null) {
			g.setColor(BaseScreen.rgb(shadow));
			g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
