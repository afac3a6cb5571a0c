import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A screen of the game: one list of actors and layers, updated and drawn in depth order, the
 * counters of the header band, panels, messages and the pause menu. The screen is the listener of
 * its actors.
 */
public abstract class BaseScreen implements CommandListener {

	/** The palette, {r, g, b} each: boxes, the header band and the background. */
	public static int[] colorBase, colorLight, colorShadow, colorDark;
	public static int tileUnit, headerHeight;
	protected static final int RESUME = 408031, OPTIONS = 408033, QUIT = 408034;

	protected final Game game;
	public int state;
	protected int labelColor;
	protected GameSprite popSprite, sparkSprite, glowSprite, flameSprite, puffSprite, explosionSprite;

	private final Vector actors = new Vector();
	/** {name, prefix, {digits, value}, icon} each. */
	private final Vector counters = new Vector();
	private final int[] view = new int[4];
	private Font font;
	private int tick;
	private boolean loaded;

	public BaseScreen(final Game game) {
		this.game = game;
		font = game.getFont();
		labelColor = rgb(colorDark);
		resetView();
	}

	static int rgb(final int[] color) {
		return color[0] << 16 | color[1] << 8 | color[2];
	}

	/** A box in the palette: the base colour framed by the shadow. */
	static void box(final Graphics g, final int x, final int y, final int w, final int h) {
		g.setColor(rgb(colorBase));
		g.fillRect(x, y, w, h);
		g.setColor(rgb(colorShadow));
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(rgb(colorLight));
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/** The shared effect sprites, a row of /effects.png each; puff, explosion, flame and glow play once. */
	protected final void setupScreen() {
		Image sheet = null;
		try {
			sheet = MainCanvas.createImage("effects.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		final GameSprite[] rows = new GameSprite[6];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new GameSprite(sheet, 0, i * tileUnit, tileUnit, tileUnit, 4, 3, i < 2 ? 0 : 1);
		}
		popSprite = rows[0];
		sparkSprite = rows[1];
		glowSprite = rows[2];
		flameSprite = rows[3];
		puffSprite = rows[4];
		explosionSprite = rows[5];
	}

	public final void insertActor(final Actor actor, final int depth) {
		actor.depth = depth;
		int i = actors.size();
		while (i > 0 && ((Actor) actors.elementAt(i - 1)).depth > depth) {
			i--;
		}
		actors.insertElementAt(actor, i);
	}

	public final void addActor(final Actor actor) {
		insertActor(actor, actor.depth);
	}

	public final void insertLayer(final GameLayer layer, final int depth) {
		insertActor(layer, depth);
	}

	/** Above all actors. */
	public final void addLayer(final GameLayer layer) {
		insertActor(layer, Integer.MAX_VALUE);
	}

	/** One tick of every actor, on a copy of the list; the removed then leave. */
	public boolean updateGame() {
		tick++;
		final Actor[] list = new Actor[actors.size()];
		actors.copyInto(list);
		for (int i = 0; i < list.length; i++) {
			if (!list[i].removed) {
				list[i].update(tick);
			}
		}
		final Vector done = new Vector();
		for (int i = 0; i < actors.size(); i++) {
			if (((Actor) actors.elementAt(i)).removed) {
				done.addElement(actors.elementAt(i));
			}
		}
		for (int i = 0; i < done.size(); i++) {
			final Actor a = (Actor) done.elementAt(i);
			actors.removeElement(a);
			if (a.listener != null) {
				a.listener.onActorDone(a);
			}
		}
		return true;
	}

	/** The actors by depth, then the header band with its counters above the play area. */
	final void paint(final Graphics g) {
		for (int i = 0; i < actors.size(); i++) {
			((Actor) actors.elementAt(i)).paint(g);
		}
		final int top = view[1] - headerHeight;
		box(g, view[0], top, view[2], headerHeight);
		int x = view[0] + 4;
		for (int i = 0; i < counters.size(); i++) {
			final Object[] c = (Object[]) counters.elementAt(i);
			final GameSprite icon = (GameSprite) c[3];
			if (icon != null) {
				final int[] r = icon.getFrameRect();
				icon.paint(g, x, top + (headerHeight - r[3]) / 2);
				x += r[2] + 1;
			}
			final String text = text(c);
			g.setFont(font);
			g.setColor(labelColor);
			g.drawString(text, x, top + 2, Graphics.TOP | Graphics.LEFT);
			x += font.stringWidth(text) + tileUnit / 2;
		}
	}

	/** A counter shown as "Score 0000123". */
	public final void addCounter(final String label, final int digits) {
		counters.addElement(new Object[] {label, label + " ", new int[] {digits, 0}, null});
	}

	/** A counter shown as its icon, then the prefix and value, e.g. "x3". */
	public final void addIconCounter(final String name, final GameSprite icon, final String prefix, final int digits) {
		counters.addElement(new Object[] {name, prefix, new int[] {digits, 0}, icon});
	}

	private final Object[] counter(final String name) {
		for (int i = 0; i < counters.size(); i++) {
			final Object[] c = (Object[]) counters.elementAt(i);
			if (c[0].equals(name)) {
				return c;
			}
		}
		return null;
	}

	/** The text a counter shows; null for a name that has no counter. */
	final String getCounter(final String name) {
		final Object[] c = counter(name);
		return c == null ? null : text(c);
	}

	private static String text(final Object[] c) {
		final int[] value = (int[]) c[2];
		String digits = String.valueOf(value[1]);
		while (digits.length() < value[0]) {
			digits = "0" + digits;
		}
		return c[1] + digits;
	}

	/** A name that has no counter changes nothing. */
	public final void setCounter(final String name, final int value) {
		final Object[] c = counter(name);
		if (c != null) {
			((int[]) c[2])[1] = value;
		}
	}

	public final void setCounterIcon(final String name, final GameSprite icon) {
		final Object[] c = counter(name);
		if (c != null) {
			c[3] = icon;
		}
	}

	public void resetScore() {
		for (int i = 0; i < counters.size(); i++) {
			((int[]) ((Object[]) counters.elementAt(i))[2])[1] = 0;
		}
	}

	/**
	 * Shows content boxed at a Graphics anchor of the play area, padding px from its edge, for
	 * ticks (-1: no time limit). The panel's listener is this screen.
	 */
	public final Actor addPanel(final int anchor, final ActorScreen content, final int ticks, final short padding) {
		if (ticks > 0) {
			content.setFrameDelay(ticks);
			content.setRepeat(1);
		}
		final Actor panel = new Actor(content);
		panel.padding = padding;
		panel.setAlign(anchor);
		panel.pos[0] = (anchor & Graphics.LEFT) != 0 ? padding : (anchor & Graphics.RIGHT) != 0 ? Game.screenWidth - padding : Game.screenWidth / 2;
		panel.pos[1] = (anchor & Graphics.TOP) != 0 ? padding : (anchor & Graphics.BOTTOM) != 0 ? Game.screenHeight - padding : Game.screenHeight / 2;
		panel.listener = this;
		insertActor(panel, Integer.MAX_VALUE);
		return panel;
	}

	/** A label that rises for about a second and goes. */
	public final void showFloatingText(final String text, final int x, final int y, final int depth) {
		final GameSprite label = new GameSprite(new Label(font, rgb(colorLight), text, colorDark));
		label.setFrameDelay(25);
		label.setRepeat(1);
		final Actor actor = new Actor(x, y, label);
		final Movement rise = new Movement(actor, 16);
		rise.set(3, -1);
		actor.setEffectY(rise);
		insertActor(actor, depth);
	}

	/** A boxed message in the middle for ticks; the actor's kind is kind. */
	public final void showMessage(final String text, final int kind, final int ticks) {
		final ActorScreen content = new ActorScreen();
		content.addActor(new Actor(new GameSprite(new Label(font, labelColor, text, null))));
		addPanel(Graphics.HCENTER | Graphics.VCENTER, content, ticks, (short) 11).data[2] = kind;
	}

	/** A curtain of colorDark closing over the play area in ticks; the actor's kind is kind. */
	public final void playEffect(final int kind, final int ticks) {
		final ActorScreen timer = new ActorScreen();
		timer.setFrameDelay(ticks);
		timer.setRepeat(1);
		final Actor curtain = new Actor(timer) {
			void paint(final Graphics g) {
				final int h = view[3] * (sprite.time + 1) / ticks / 2;
				g.setColor(rgb(colorDark));
				g.fillRect(view[0], view[1], view[2], h);
				g.fillRect(view[0], view[1] + view[3] - h, view[2], h);
			}
		};
		curtain.data[2] = kind;
		curtain.listener = this;
		insertActor(curtain, Integer.MAX_VALUE);
	}

	/** No lives left. */
	public final void notifyEmpty() {
		game.display.vibrate(400);
	}

	public final void setStyle(final int style) {
		font = Font.getFont(font.getFace(), style, font.getSize());
	}

	public final boolean isLoaded() {
		return loaded;
	}

	/** Activating starts the screen (onStart), then marks it loaded. */
	public void setActive(final boolean active) {
		if (active) {
			onStart();
			loaded = true;
		}
	}

	/** {x, y, w, h} of the play area shown. */
	public final int[] getViewRect() {
		return view;
	}

	public final void resetView() {
		view[0] = 0;
		view[1] = 0;
		view[2] = Game.screenWidth;
		view[3] = Game.screenHeight;
	}

	public final void showPauseMenu() {
		final List menu = game.list("G_PAUSE", new String[] {"G_RESUME", "G_OPTIONS", "G_QUIT"});
		menu.setCommandListener(this);
		game.show(menu);
	}

	public final void commandAction(final Command c, final Displayable d) {
		synchronized (game) {
			final int index = ((List) d).getSelectedIndex();
			handleCommand(new int[] {RESUME, OPTIONS, QUIT}[index], index, 0);
		}
	}

	/** The pause menu's Resume and Quit; false for the rest. */
	public boolean handleCommand(final int action, final int arg1, final int arg2) {
		switch (action) {
			case RESUME:
				game.resume();
				return true;
			case QUIT:
				game.isHighScore(getScore());
				game.showMenu();
				return true;
			default:
				return false;
		}
	}

	public final void openScreen(final int id) {
		game.openScreen(id);
	}

	public abstract void onStart();

	public abstract void cleanup();

	public abstract boolean updateCamera();

	public abstract void keyPressed(int key);

	public abstract void keyReleased(int key);

	public abstract void loadTheme();

	public abstract void refreshTheme();

	public abstract int getScore();

	/** False: the screen stops ticking until resumed. */
	public abstract boolean pauseGame();

	public abstract Bounds getCanvas();

	/** A timer of the actor ran out with code. */
	public abstract void onActorEvent(Actor actor, int code);

	/** The actor left the screen. */
	public abstract void onActorDone(Actor actor);

	/** False: the handler replaced the effect; skip the default. */
	public abstract boolean onEffectEvent(Actor actor, int index, int type);

	public abstract boolean onActorUpdate(Actor actor);

	public abstract boolean onCollision(Actor actor);
}
