/*
 * Checks the parts play is built from, mostly apart from the game loop. Effects are driven by
 * calling update directly, with their parameters set through set(key, value). Screen-level rules
 * are checked on a quiet screen, where updateGame only runs the actors. Kinds in data[2], with the
 * screen as listener, decide how the screen reacts to an actor's events.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the play rests on: fixed point, effects, the actor list and its callbacks, sprites,
 * counters and the high score.
 */
public class RulesTest {

	/**
	 * Builds a sprite from blank 10 x 10 frames, so the tests need no image files.
	 */
	private static GameSprite sprite(final int frames) {
		final GameSprite s = new GameSprite(false);
		for (int i = 0; i < frames; i++) {
			s.addFrame(Image.createImage(10, 10));
		}
		return s;
	}

	/** A started screen whose updateGame only runs its actors (state 0 neither scrolls nor spawns). */
	private static JumpScreen quietScreen() throws Exception {
		synchronized (Phone.start()) {
			final JumpScreen s = Phone.newGame();
			// State is set while the lock is still held, so the loop never ticks this screen in
			// state 1.
			s.state = 0;
			return s;
		}
	}

	@Test
	public void fixedPointAndRandom() throws Exception {
		Phone.start();
		// The unit size is 24 on the 320 x 480 device.
		assertEquals(24, Game.unitSize);
		assertEquals(3 << 16, MainCanvas.toFixed(3));
		// 65 << 16 = 4259840, divided by 100 is 42598.4, truncated to 42598.
		assertEquals(42598, MainCanvas.parseFixed("0.65"));
		assertEquals(5 << 16, MainCanvas.parseFixed("5"));
		// 0.25 is 16384; the leading minus negates the parsed value.
		assertEquals(-(1 << 14), MainCanvas.parseFixed("-0.25"));
		assertEquals(MainCanvas.toFixed(20000), MainCanvas.multiply(MainCanvas.toFixed(200), MainCanvas.toFixed(100)));
		assertEquals(MainCanvas.toFixed(15000), MainCanvas.divide(MainCanvas.toFixed(30000), MainCanvas.toFixed(2)));
		assertEquals(0, MainCanvas.random(0));
		// random(1) can only return 0, and random(0) is caught by the n <= 0 guard.
		assertEquals(0, MainCanvas.random(1));
	}

	/** A Movement on x, attached, that stops at 50 px. */
	private static Movement stopAt50(final Actor a, final int speed) {
		// Index 15 drives pos[0]; key 0 is the upper limit, 4 the mode (9 stops) and 3 the speed
		// in px.
		final Movement m = new Movement(a, 15);
		m.set(0, 50);
		m.set(4, 9);
		m.set(3, speed);
		a.setEffectX(m);
		return m;
	}

	@Test
	public void movementStopsBouncesAndKeepsAReplacedEffect() throws Exception {
		final JumpScreen s = quietScreen();
		final Actor a = new Actor(45, 0, sprite(1));
		// 45 + 10 = 55 is past 50, so the actor is clamped to 50; with mode 9 the movement stops
		// and the x effect is cleared.
		stopAt50(a, 10).update();
		assertEquals(50, a.pos[0]);
		assertNull(a.effectX);

		final Movement bounce = new Movement(a, 15);
		bounce.set(1, 40);
		bounce.set(4, 8);
		bounce.set(10220222, 127);
		// From 50, speed -15 reaches 35, below the lowest 40; with bounce 127 the actor is placed
		// at 40 and moves off at +15.
		bounce.set(3, -15);
		bounce.update();
		assertEquals(40, a.pos[0]);
		assertEquals(15 << 16, bounce.get(3));

		// An arrow answers false: it stopped the old effect and set a new one, which stays.
		a.data[2] = 13;
		a.listener = s;
		final Movement arrow = stopAt50(a, 20);
		arrow.update();
		assertNotNull(a.effectX);
		assertNotSame(arrow, a.effectX);
		// The stopped arrow does nothing more, so x stays at 50.
		arrow.update();
		assertEquals(50, a.pos[0]);
	}

	@Test
	public void gravityBouncesRestsOrStopsOnItsFloorAndKeepsTheFraction() throws Exception {
		final Actor a = new Actor(0, 0, sprite(1));
		final Gravity fall = new Gravity(a);
		// On Gravity, key 21100213 is the floor and 10220220 sets the speed; falling 12 from 0
		// passes the floor at 10.
		fall.set(21100213, MainCanvas.toFixed(10));
		fall.set(10220220, MainCanvas.toFixed(12));
		fall.set(21100214, 127);
		a.setEffectY(fall);
		fall.update();
		assertEquals(10, a.pos[1]);
		// Bounce 127 sends it back up at the full 12.
		assertEquals(-12 << 16, fall.get(3));

		fall.set(21100214, 0);
		fall.set(10220220, MainCanvas.toFixed(12));
		// With no bounce it rests at the floor and keeps its effect, because the mode is not 9.
		fall.update();
		assertEquals(10, a.pos[1]);
		assertSame(fall, a.effectY);
		fall.set(4, 9);
		fall.set(10220220, MainCanvas.toFixed(1));
		// In mode 9, landing fires event 9, which clears the y effect.
		fall.update();
		assertNull(a.effectY);

		// Half a pixel a tick, while other code moves pos by 5 in between.
		final Movement slow = new Movement(a, 16);
		slow.set(10220220, MainCanvas.FIXED_ONE / 2);
		slow.update();
		a.pos[1] += 5;
		// Positions are tracked in fixed point: 10 + 0.5 + 5 (moved from outside) + 0.5 = 16.
		slow.update();
		assertEquals(16, a.pos[1]);
	}

	@Test
	public void actorsLeaveByRemoveOrTheirAreaAndTellTheirListener() throws Exception {
		final JumpScreen s = quietScreen();
		Phone.set(s, "activeHazards", new Integer(3));
		final Actor removed = new Actor(sprite(1));
		final Actor outside = new Actor(100, 100, sprite(1));
		final Actor silent = new Actor(sprite(1));
		removed.data[2] = outside.data[2] = silent.data[2] = 12;
		// Only two of the three actors have the screen as listener.
		removed.listener = outside.listener = s;
		outside.setLiveArea(0, 0, 50, 50);
		// This actor is outside its 50 x 50 live area, so with exit mode 19 it leaves on the next
		// update.
		outside.setExitMode(19);
		s.insertActor(removed, 1);
		s.insertActor(outside, 1);
		s.insertActor(silent, 1);
		removed.remove();
		silent.remove();
		s.updateGame();
		// Each listened exit lowers the hazard count (3 - 2 = 1); the silent actor is removed
		// without a callback.
		assertEquals(1, Phone.getInt(s, "activeHazards"));
		assertFalse(((java.util.Vector) Phone.get(s, "actors")).contains(silent));
	}

	@Test
	public void spritesRepeatChainAdvanceOnceATickAndStandStillWhenHidden() throws Exception {
		final JumpScreen s = quietScreen();
		final GameSprite shared = sprite(3);
		final Actor one = new Actor(shared);
		final Actor two = new Actor(shared);
		final GameSprite next = sprite(1);
		final GameSprite once = sprite(2);
		once.setRepeat(1);
		once.setNext(next);
		final Actor chained = new Actor(once);
		final GameSprite last = sprite(1);
		last.setRepeat(1);
		final Actor ending = new Actor(last);
		final GameSprite waiting = sprite(1);
		waiting.setRepeat(1);
		final Actor hidden = new Actor(0, 0, waiting);
		hidden.hide();
		final Movement fall = new Movement(hidden, 16);
		fall.set(3, 2);
		hidden.setEffectY(fall);
		final Actor[] all = {one, two, chained, ending, hidden};
		for (int i = 0; i < all.length; i++) {
			s.insertActor(all[i], 1);
		}
		s.updateGame();
		// The shared sprite advances one frame per tick, not once per actor.
		assertEquals(1, shared.frame);
		assertSame(once, chained.sprite);
		s.updateGame();
		// A sprite set to repeat once hands over to its next sprite after its frames; one with no
		// next removes its actor.
		assertSame(next, chained.sprite);
		assertTrue(ending.removed);
		assertFalse(hidden.removed);
		// The hidden actor is not removed, and its movement still runs: 2 px for each of two
		// ticks.
		assertEquals(4, hidden.pos[1]);
	}

	@Test
	public void theListKeepsDepthOrderAndAddsDuringATickForTheNext() throws Exception {
		final JumpScreen s = quietScreen();
		final java.util.Vector actors = (java.util.Vector) Phone.get(s, "actors");
		final Actor floater = new Actor(160, 200, sprite(1));
		floater.data[2] = 14;
		floater.listener = s;
		// The floater's timer gives a kind-16 gem during this update.
		floater.startTimer(1, 1);
		s.insertActor(floater, 53);
		s.updateGame();
		Actor gem = null;
		for (int i = 0; i < actors.size(); i++) {
			final Actor a = (Actor) actors.elementAt(i);
			// After the update the list is in non-decreasing depth order.
			assertTrue(i == 0 || ((Actor) actors.elementAt(i - 1)).depth <= a.depth);
			if (a.data[2] == 16) {
				gem = a;
			}
		}
		assertEquals(160, gem.pos[0]);
		s.updateGame();
		// The gem added during a tick stays at 160 and only starts moving on the next tick.
		assertTrue(gem.pos[0] != 160);
	}

	@Test
	public void aNameWithoutACounterChangesNothing() throws Exception {
		final JumpScreen s = quietScreen();
		s.setCounter("rage", 4);
		s.setCounter("gems", 7);
		s.setCounterIcon("gems", sprite(1));
		// "gems" has no counter, so setting it or giving it an icon changes nothing, and reading
		// it gives null.
		assertNull(s.getCounter("gems"));
		assertEquals("x4", s.getCounter("rage"));
		assertEquals("x0", s.getCounter("shield"));
	}

	@Test
	public void theFirstScoreIsAHighScoreWhenNoneIsKept() throws Exception {
		final MainCanvas canvas = Phone.start();
		try {
			// The store is deleted so that no score is kept; the exception when it is already
			// absent is ignored.
			RecordStore.deleteRecordStore("score");
		} catch (Exception e) {
			// none kept yet
		}
		assertFalse(canvas.isHighScore(0));
		assertTrue(canvas.isHighScore(120));
		// A score equal to the kept one is not a high score; 121 is.
		assertFalse(canvas.isHighScore(120));
		assertTrue(canvas.isHighScore(121));
	}
}
