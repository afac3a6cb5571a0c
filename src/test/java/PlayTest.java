/*
 * Plays the game end to end on the shared headless phone. Each test that ticks holds the canvas
 * lock, so the game's own loop cannot tick between its steps and assertions. A test opens a game
 * through the menu or Phone.newGame, sets or reads private fields by reflection, then checks
 * state, score, counters and actor lists. The helpers plant an actor over the player and pick
 * actors out of a list by kind.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The game played through GameMIDlet, MainCanvas and JumpScreen on the headless phone, one test
 * for each thing it does.
 */
public class PlayTest {

	/** An actor of the given kind on top of the player. */
	private static Actor onPlayer(final JumpScreen s, final int kind) throws Exception {
		final Actor player = (Actor) Phone.get(s, "playerActor");
		// The new actor starts at the player's position with a blank 20 x 20 image, and data[2]
		// holds the kind the screen reacts to.
		final Actor a = new Actor(player.pos[0], player.pos[1], new GameSprite(Image.createImage(20, 20)));
		a.data[2] = kind;
		a.listener = s;
		s.insertActor(a, 51);
		return a;
	}

	/**
	 * Filters the named private Vector ("actors" or "actorList") by data[2]; the result is empty,
	 * never null, when no actor matches.
	 */
	private static Vector kinds(final JumpScreen s, final String list, final int kind) throws Exception {
		final Vector all = (Vector) Phone.get(s, list);
		final Vector found = new Vector();
		for (int i = 0; i < all.size(); i++) {
			if (((Actor) all.elementAt(i)).data[2] == kind) {
				found.addElement(all.elementAt(i));
			}
		}
		return found;
	}

	@Test
	public void startShowsTheMenuAndNewGameOpensTheJumpScreen() throws Exception {
		final MainCanvas canvas = Phone.start();
		// The menu has three entries, and choosing index 0 with the canvas as listener opens a
		// loaded JumpScreen.
		assertEquals(3, canvas.menu.size());
		assertEquals("New game", canvas.menu.getString(0));
		Phone.choose(canvas, canvas.menu, 0);
		assertTrue(canvas.screen instanceof JumpScreen);
		assertTrue(canvas.screen.isLoaded());
		// Phone.current waits until the display has switched back to the canvas.
		assertSame(canvas, Phone.current(canvas));
	}

	@Test
	public void newGameRisesToTheLeftWallWithHeaderAndLives() throws Exception {
		final MainCanvas canvas = Phone.start();
		synchronized (canvas) {
			canvas.showMenu();
			Phone.choose(canvas, canvas.menu, 0);
			final JumpScreen s = (JumpScreen) canvas.screen;
			// Right after the choice the screen is in state 4, and 40 ticks bring it to state 1,
			// holding the wall.
			assertEquals(4, s.state);
			Phone.ticks(40);
			assertEquals(1, s.state);
			final Actor player = (Actor) Phone.get(s, "playerActor");
			assertEquals(32, player.getBounds()[0]);
			// On the 480 px device this is 480 / 4 * 3 = 360.
			assertEquals(Game.screenHeight / 4 * 3, player.pos[1]);
			assertTrue(s.getCounter("Score").startsWith("Score 00000"));
			assertEquals("x0", s.getCounter("shield"));
			assertEquals("x0", s.getCounter("rage"));
			assertEquals(1, Phone.getInt(s, "lives"));
			assertFalse(((Actor) Phone.get(s, "livesPanel")).hidden);
		}
	}

	@Test
	public void fireCrossesToTheOtherWallAndDownCostsALife() throws Exception {
		synchronized (Phone.start()) {
			final JumpScreen s = Phone.newGame();
			Phone.press(Phone.FIRE);
			assertEquals(2, s.state);
			Phone.ticks(1);
			assertTrue(kinds(s, "actors", 2).size() == 1);
			// Ticks up to 40 times until the crossing leaves state 2, so the test does not hang if
			// it never lands.
			for (int i = 0; i < 40 && s.state == 2; i++) {
				Phone.ticks(1);
			}
			assertEquals(1, s.state);
			assertEquals(1, Phone.getInt(s, "currentLane"));
			// The player's right edge lands 32 px from the right, mirroring the 32 px on the left.
			assertEquals(Game.screenWidth - 32, ((Actor) Phone.get(s, "playerActor")).getRight());
			assertTrue(kinds(s, "actors", 2).isEmpty());
			Phone.press(Phone.DOWN);
			assertEquals(0, Phone.getInt(s, "lives"));
		}
	}

	@Test
	public void theWorldScrollsScoresAndSpawnsAndLevelsUp() throws Exception {
		synchronized (Phone.start()) {
			final JumpScreen s = Phone.newGame();
			final int score = s.getScore();
			Phone.ticks(20);
			// In state 1 each tick adds 1 to both score and height, so 20 ticks give +20.
			assertEquals(score + 20, s.getScore());
			assertEquals(20, Phone.getInt(s, "height"));
			final Vector tracked = (Vector) Phone.get(s, "actorList");
			assertFalse(tracked.isEmpty());
			final Actor first = (Actor) tracked.elementAt(0);
			final int y = first.pos[1];
			Phone.ticks(1);
			assertTrue(first.pos[1] >= y + 6);
			// With height at 319, the next tick's +1 reaches 320, which raises the level to 1 and
			// sets the hazard interval to 86.
			Phone.set(s, "height", new Integer(319));
			Phone.ticks(1);
			assertEquals(1, Phone.getInt(s, "level"));
			assertEquals(86, Phone.getInt(s, "hazardInterval"));
		}
	}

	@Test
	public void aHitCostsALifeThenTheWindowThenTheGame() throws Exception {
		synchronized (Phone.start()) {
			final JumpScreen s = Phone.newGame();
			// A kind-12 actor over the player hits it within one tick, taking lives from 1 to 0
			// and hiding the lives panel.
			onPlayer(s, 12);
			Phone.ticks(1);
			assertEquals(0, Phone.getInt(s, "lives"));
			assertTrue(((Actor) Phone.get(s, "livesPanel")).hidden);
			// State 1 is expected to hold for 190 ticks and to turn to 3 two ticks later.
			Phone.ticks(190);
			assertEquals(1, s.state);
			Phone.ticks(2);
			assertEquals(3, s.state);
		}
	}

	@Test
	public void killsInAJumpScoreWithTheMultiplierAndStartTheRage() throws Exception {
		synchronized (Phone.start()) {
			final JumpScreen s = Phone.newGame();
			Phone.press(Phone.FIRE);
			final Actor player = (Actor) Phone.get(s, "playerActor");
			for (int i = 0; i < 5; i++) {
				// Runners are spawned by reflection because spawnRunner is private.
				Phone.call(s, "spawnRunner");
			}
			final Vector runners = kinds(s, "actorList", 3);
			assertEquals(5, runners.size());
			for (int i = 0; i < 5; i++) {
				((Actor) runners.elementAt(i)).pos[0] = player.pos[0];
				((Actor) runners.elementAt(i)).pos[1] = player.pos[1] - 6;
			}
			final int score = s.getScore();
			Phone.ticks(1);
			// The tick adds 1, and the five kills in one jump score 100, 200, 300, 400 and 500,
			// for 1501 in all.
			assertEquals(score + 1 + 100 + 200 + 300 + 400 + 500, s.getScore());
			assertTrue(kinds(s, "actorList", 3).isEmpty());
			assertEquals(0, Phone.getInt(s, "activeEnemies"));
			assertTrue(((Boolean) Phone.get(s, "isRaging")).booleanValue());
			assertEquals("x5", s.getCounter("shield"));
		}
	}

	@Test
	public void theBonusComesAfterTenKillsOrAtTenThousandAndAddsALife() throws Exception {
		synchronized (Phone.start()) {
			final JumpScreen s = Phone.newGame();
			// Ten kills of shield count are enough for a bonus (kind 18) on the next tick.
			Phone.set(s, "shieldCount", new Integer(10));
			Phone.ticks(1);
			assertEquals(1, kinds(s, "actorList", 18).size());
			// 9999 plus the tick's 1 reaches 10000, which brings a second bonus.
			Phone.set(s, "score", new Integer(9999));
			Phone.ticks(1);
			final Vector bonuses = kinds(s, "actorList", 18);
			assertEquals(2, bonuses.size());
			final Actor missed = (Actor) bonuses.elementAt(0);
			// A bonus pushed to twice the screen height is dropped from the list on the next tick.
			missed.pos[1] = Game.screenHeight * 2;
			Phone.ticks(1);
			assertFalse(kinds(s, "actorList", 18).contains(missed));
			assertEquals(2, kinds(s, "actorList", 18).size());
			final Actor player = (Actor) Phone.get(s, "playerActor");
			final Actor bonus = (Actor) bonuses.elementAt(1);
			// A bonus moved onto the player is taken: one more life, and one fewer bonus in the
			// list.
			bonus.pos[0] = player.pos[0];
			bonus.pos[1] = player.pos[1];
			Phone.ticks(1);
			assertEquals(2, Phone.getInt(s, "lives"));
			assertEquals(1, kinds(s, "actorList", 18).size());
		}
	}

	@Test
	public void gameOverFallsShowsTheMessagesKeepsTheHighScoreAndGoesToTheMenu() throws Exception {
		final MainCanvas canvas = Phone.start();
		synchronized (canvas) {
			final JumpScreen s = Phone.newGame();
			Phone.set(s, "lives", new Integer(0));
			// With no lives left, the next hit ends the game, and this score should be kept as the
			// high score.
			Phone.set(s, "score", new Integer(1000000));
			onPlayer(s, 12);
			Phone.ticks(1);
			assertEquals(3, s.state);
			final boolean[] seen = new boolean[7];
			// Runs up to 600 ticks while this screen is still open, noting whether kinds 4, 5 and
			// 6 ever appear.
			for (int i = 0; i < 600 && canvas.screen == s; i++) {
				Phone.ticks(1);
				for (int kind = 4; kind <= 6; kind++) {
					seen[kind] |= !kinds(s, "actors", kind).isEmpty();
				}
			}
			assertTrue(seen[4] && seen[5] && seen[6]);
			assertNull(canvas.screen);
			// After game over the screen is gone, and the same score no longer counts as high
			// because it was kept.
			assertFalse(canvas.isHighScore(1000000));
		}
		// Runs outside the lock so the display can switch to the menu.
		assertSame(canvas.menu, Phone.current(canvas.menu));
	}

	@Test
	public void thePauseMenuResumesOpensOptionsAndQuits() throws Exception {
		final MainCanvas canvas = Phone.start();
		final JumpScreen s;
		synchronized (canvas) {
			s = Phone.newGame();
			canvas.commandAction(canvas.pauseCommand, canvas);
			assertTrue(canvas.paused);
			final int score = s.getScore();
			// Paused ticks leave the score unchanged.
			Phone.ticks(5);
			assertEquals(score, s.getScore());
		}
		// The lock is released first, because Phone.shown waits for the display to show the Pause
		// list.
		Phone.choose(s, Phone.shown("Pause"), 0);
		assertFalse(canvas.paused);
		assertSame(canvas, Phone.current(canvas));
		canvas.commandAction(canvas.pauseCommand, canvas);
		final List pause = Phone.shown("Pause");
		Phone.choose(s, pause, 1);
		assertSame(canvas.options, Phone.current(canvas.options));
		// Choosing 0 in the options returns to the Pause list, and 2 in the Pause list quits to
		// the menu.
		Phone.choose(canvas, canvas.options, 0);
		assertSame(pause, Phone.current(pause));
		Phone.choose(s, pause, 2);
		assertNull(canvas.screen);
		assertSame(canvas.menu, Phone.current(canvas.menu));
	}

	@Test
	public void optionsTurnTheMusicOffAndOnAndKeepTheSetting() throws Exception {
		final MainCanvas canvas = Phone.start();
		canvas.showMenu();
		Phone.choose(canvas, canvas.menu, 1);
		Phone.choose(canvas, canvas.options, 1);
		// Options entry 1 turns music off: the "theme" setting becomes -1 and the theme player is
		// cleared.
		assertEquals(-1, canvas.getSetting("theme"));
		assertNull(Game.theme);
		Phone.choose(canvas, canvas.menu, 1);
		// When the options are reopened, the kept setting is already selected.
		assertEquals(1, canvas.options.getSelectedIndex());
		Phone.choose(canvas, canvas.options, 0);
		assertEquals(0, canvas.getSetting("theme"));
		// Entry 0 sets the theme setting to 0 and starts the theme player again.
		assertEquals(Player.STARTED, Game.theme.getState());
	}
}
