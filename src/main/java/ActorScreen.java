/*
 * Gathers actors into one sprite: its frame rect is the union of their bounds, and paint shifts
 * the origin so that union's top-left lands at the given point.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A group of actors drawn together as one sprite; its bounds are the union of theirs.
 */
public final class ActorScreen extends GameSprite {

	private final Vector actors = new Vector();

	public final void addActor(final Actor a) {
		actors.addElement(a);
	}

	/**
	 * One frame, so with addPanel's delay and repeat 1 the group ends after that many ticks.
	 */
	final int count() {
		return 1;
	}

	public final int[] getFrameRect() {
		if (actors.size() == 0) {
			return new int[4];
		}
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < actors.size(); i++) {
			final int[] b = ((Actor) actors.elementAt(i)).getBounds();
			left = Math.min(left, b[0]);
			top = Math.min(top, b[1]);
			right = Math.max(right, b[0] + b[2]);
			bottom = Math.max(bottom, b[1] + b[3]);
		}
		return new int[] {left, top, right - left, bottom - top};
	}

	final void paint(final Graphics g, final int x, final int y) {
		final int[] r = getFrameRect();
		g.translate(x - r[0], y - r[1]);
		for (int i = 0; i < actors.size(); i++) {
			((Actor) actors.elementAt(i)).paint(g);
		}
		// Undoes the translate so later drawing keeps its own origin.
		g.translate(r[0] - x, r[1] - y);
	}
}
