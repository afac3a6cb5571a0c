/*
 * Runs a wall-jumping game screen on top of BaseScreen. A static block sizes the playfield from
 * Game.unitSize, and initSprites cuts the sprites from jump.png and builds the layers. newGame
 * then lets the player rise from below the screen. While the player holds a wall (state 1) or
 * jumps (state 2), each updateGame tick rolls enemy and hazard spawns, scrolls the borders and
 * every actor in actorList downward, and raises height, score and level. The effect, actor, update
 * and collision callbacks, all sent to this screen as listener, share counters such as
 * activeEnemies, rageCombo and shieldCount. Both the post-hit and rage windows run on
 * shieldActor's timer.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A two-wall jumping screen: the player holds the left or right wall of a central column and jumps
 * across while tracked actors scroll down. data[2] on each actor holds its kind, and the KIND_*
 * constants are kind values: 1 is the player, 2 the aim marker, 3 a runner, and 7 to 10 are
 * collectible gems.
 */
public final class JumpScreen extends BaseScreen {

	/**
	 * The two values of currentLane. On LEFT the player's left edge is at columnMargin, and on
	 * RIGHT its right edge is at screenWidth - columnMargin.
	 */
	private static final int LEFT = 0,RIGHT = 1;
	/**
	 * These values go in data[2]. Kinds 12 and 19 are counted in activeHazards. Kinds 13 to 15 and
	 * the runner's 3 are counted in activeEnemies. Kind 16 is a gem dropped by a floater, and 18
	 * is the extra-life bonus.
	 */
	private static final int KIND_LEDGE = 19;
	private static final int KIND_SPIKE = 12;
	private static final int KIND_ARROW = 13;
	private static final int KIND_FLOATER = 14;
	private static final int KIND_BAR = 15;
	private static final int KIND_DROPPED_GEM = 16;
	private static final int KIND_BONUS = 18;
	/**
	 * Changed through addScore and resetScore. removeActor declares a local score that shadows
	 * this field inside that method.
	 */
	private int score;
	/**
	 * Static, so it is shared by all instances. loadTheme fills it from the "theme" setting, and
	 * refreshTheme passes it to Game.playTheme. It stays -1 until loadTheme runs.
	 */
	private static int themeIndex = -1;
	/**
	 * Filled once, when the class loads, by the static block. cellSize is BaseScreen.tileUnit,
	 * while tileSize and bigTileSize are frame sizes used to cut jump.png.
	 */
	public static int offsetX, offsetY, cellSize, tileSize, bigTileSize;
	/**
	 * Height of the floor strip placed under each bar. The bar's Gravity floor is raised by this
	 * amount so the bar rests on top of the strip.
	 */
	private static int floorHeight;
	/**
	 * Ledges and spikes are placed edgePad pixels past the column edge. The floor sprite is
	 * edgePad wider on each side.
	 */
	private static int edgePad;
	/**
	 * In every unit-size case fastScrollSpeed is exactly twice scrollSpeed. updateGame uses it as
	 * the per-tick scroll while raging.
	 */
	private static int fastScrollSpeed;
	private static int scrollSpeed;
	/**
	 * columnMargin is the gap on each side of the centred column, and it is also the x of the left
	 * wall the player holds.
	 */
	private static int columnWidth;
	private static int columnMargin;
	private static int scrollStep;
	/**
	 * Computed once at class load, unlike hopSpeed, drag, gravity and liftSpeed, which initSprites
	 * recomputes for every game.
	 */
	private static int runnerSpeed = Game.scaleFixed(MainCanvas.FIXED_ONE << 1);
	public GameSprite holdLeftSprite;
	private GameSprite holdRightSprite;
	private GameSprite fallLeftSprite;
	private GameSprite fallRightSprite;
	public GameSprite jumpSprite;
	private GameSprite cursorSprite;
	private GameSprite shieldSprites;
	public GameSprite shieldActorSprite;
	private GameSprite pickupSprite;
	public GameSprite runnerLeftSprite;
	private GameSprite runnerRightSprite;
	public GameSprite arrowSprite;
	public GameSprite barSprite;
	private GameSprite barBounceSprite;
	public GameSprite floaterSprite;
	private GameSprite floaterDropSprite;
	private GameSprite gemSprite;
	private GameSprite shieldIconSprite;
	private GameSprite rageIconSprite;
	/**
	 * Four three-frame icons. Index i matches gem kind 7 + i, and setCounterIcon shows the icon of
	 * the last gem collected.
	 */
	private GameSprite[] gemIconSprites;
	private GameSprite spikeLeftSprite;
	private GameSprite spikeRightSprite;
	private GameSprite leftPlatformSprite;
	private GameSprite rightPlatformSprite;
	private GameSprite floorSprite;

	private Label livesLabel;

	/**
	 * The border layers are inserted at depth 50 and scroll by the current speed each tick. The
	 * foreground layers scroll at twice that speed.
	 */
	private GameLayer borderLeft, borderRight;
	private GameLayer foregroundLeft;
	private GameLayer foregroundRight;

	/**
	 * Inserted at depth 0, the lowest depth on this screen. The player, shield and bonus use 60,
	 * the highest.
	 */
	private Actor backgroundLayer;
	/**
	 * Kind 1, created by newGame. Its listener is cleared when it lands on a wall and set again
	 * when a jump starts, so its effect events reach this screen only during a jump, the entry
	 * rise and the game-over fall.
	 */
	private Actor playerActor;
	/**
	 * cursorActor and aimActor are created by keyPressed when a jump starts. They are removed on
	 * landing in onEffectEvent, or by gameOver.
	 */
	private Actor cursorActor;
	private Actor aimActor;
	/**
	 * Follows the player in updateCamera. Its timer drives onActorEvent codes 2 to 5, which end
	 * the post-hit and rage windows.
	 */
	private Actor shieldActor;
	private Actor livesPanel;

	private int currentLane = LEFT;
	/**
	 * Holds the last roll in updateEnemySpawns, not the kind actually spawned.
	 */
	private int lastAttackType;
	/**
	 * Counts live kinds 3, 13, 14 and 15 against enemyCap. When both this and activeHazards are 0,
	 * updateGame forces a spawn.
	 */
	private int activeEnemies = 0;
	/**
	 * Counts live spikes and ledges against hazardCap. spawnRunner turns into spawnFloater once
	 * this reaches 3.
	 */
	private int activeHazards = 0;
	/**
	 * gemCombo is the length of the current run of same-type gems. lastGemType -1 matches no gem
	 * type, so the first gem collected starts a run of 1.
	 */
	private int gemCombo = 0;
	/**
	 * At 0, the next hit goes to gameOver from onCollision instead of loseLife.
	 */
	private int lives = 1;
	private int lastGemType = -1;
	/**
	 * Grows by 1 per tick, or 2 while raging, in states 1 and 2. Spawn spacing and levels are
	 * measured in it.
	 */
	private int height = 0;
	/**
	 * While either flag is true, loseLife returns at once, hazard touches are ignored, and a
	 * touching enemy or dropped gem is destroyed.
	 */
	private boolean isRecovering = false;
	private boolean isRaging = false;

	private static int hopSpeed;
	private static int drag;
	private static int gravity;
	private static int liftSpeed;

	/**
	 * Holds every actor passed to trackActor, each marked with flag 512. updateGame moves them
	 * down by the scroll speed, and spawnRunner scans them for ledges. Entries leave through
	 * removeActor, onActorDone or a bonus pickup.
	 */
	private Vector actorList;
	
	/**
	 * Raised by removeActor for kills made while jumping. It resets to 0 when it reaches 5, or
	 * when a counted enemy leaves without being killed.
	 */
	private int rageCombo = 0;
	private int level = 0;
	/**
	 * Height at the last ledge, spike or bar spawn. A new one needs at least spawnGap (18) more
	 * height.
	 */
	private int lastSpawnHeight = 0;
	private int spawnTimer = 0;
	private int lastSpawnKind = 0;
	private int spawnGap = 18;
	/**
	 * A positive count means a spawn is pending, so the next call skips its random roll.
	 */
	private int hazardDelay = 0;
	private int enemyDelay = 0;
	/**
	 * Goes up by 1 for each enemy killed mid-jump and down by 1 (not below 0) for each that
	 * escapes. At 10, updateGame resets it and spawns a bonus.
	 */
	private int shieldCount = 0;
	/**
	 * Kills in the current jump. keyPressed zeroes it when a jump starts, and from the second kill
	 * of a jump on, removeActor multiplies the score by it.
	 */
	private int multiplier = 0;

	/**
	 * newGame sets the intervals to 88, both caps to 1 and targetScore to 10000. Level-ups in
	 * updateGame then tighten the intervals and caps.
	 */
	private int enemyInterval;
	private int hazardInterval;
	private int enemyCap;
	private int hazardCap;
	private int targetScore;

	static {
		// Sets BaseScreen's static colour arrays at class load.
		BaseScreen.colorBase = new int[] {213, 190, 133};
		BaseScreen.colorLight = new int[] {232, 215, 165};
		BaseScreen.colorShadow = new int[] {129, 109, 76};
		BaseScreen.colorDark = new int[] {59, 59, 59};

		// Layout sizes depend on the device's unit size
		switch (Game.unitSize) {
			case 12:
				offsetX = 0;
				offsetY = 0;
				cellSize = BaseScreen.tileUnit;
				tileSize = 16;
				bigTileSize = 21;
				floorHeight = 6;
				scrollSpeed = 3;
				fastScrollSpeed = 6;
				scrollStep = MainCanvas.toFixed(scrollSpeed);
				columnWidth = 128;
				// The column is centred: e.g. screenWidth 320 with columnWidth 256 gives a margin
				// of 32. scrollStep is scrollSpeed in fixed point, used as the step size in
				// spawnRunner.
				columnMargin = (Game.screenWidth - columnWidth) / 2;
				edgePad = 2;
				break;
			case 24:
				offsetX = 0;
				offsetY = 0;
				cellSize = BaseScreen.tileUnit;
				tileSize = 32;
				bigTileSize = 42;
				floorHeight = 12;
				scrollSpeed = 6;
				fastScrollSpeed = 12;
				scrollStep = MainCanvas.toFixed(scrollSpeed);
				columnWidth = 256;
				columnMargin = (Game.screenWidth - columnWidth) / 2;
				edgePad = 4;
				break;
			case 36:
				offsetX = 0;
				offsetY = 0;
				cellSize = BaseScreen.tileUnit;
				tileSize = 48;
				bigTileSize = 64;
				floorHeight = 16;
				scrollSpeed = 10;
				fastScrollSpeed = 20;
				scrollStep = MainCanvas.toFixed(scrollSpeed);
				columnWidth = 384;
				columnMargin = (Game.screenWidth - columnWidth) / 2;
				edgePad = 8;
				break;
			case 48:
				offsetX = 0;
				offsetY = 0;
				cellSize = BaseScreen.tileUnit;
				tileSize = 64;
				bigTileSize = 84;
				floorHeight = 24;
				scrollSpeed = 12;
				fastScrollSpeed = 24;
				scrollStep = MainCanvas.toFixed(scrollSpeed);
				columnWidth = 512;
				columnMargin = (Game.screenWidth - columnWidth) / 2;
				edgePad = 8;
				break;
			case 72:
				offsetX = 0;
				offsetY = 0;
				cellSize = BaseScreen.tileUnit;
				tileSize = 96;
				bigTileSize = 128;
				floorHeight = 32;
				scrollSpeed = 20;
				fastScrollSpeed = 40;
				scrollStep = MainCanvas.toFixed(scrollSpeed);
				columnWidth = 768;
				columnMargin = (Game.screenWidth - columnWidth) / 2;
				edgePad = 16;
				break;
			// Any unit size not listed gets 24 px tiles and a 192 px column.
			default:
				offsetX = 0;
				offsetY = 0;
				cellSize = BaseScreen.tileUnit;
				tileSize = 24;
				bigTileSize = 32;
				floorHeight = 8;
				scrollSpeed = 5;
				fastScrollSpeed = 10;
				scrollStep = MainCanvas.toFixed(scrollSpeed);
				columnWidth = 192;
				columnMargin = (Game.screenWidth - columnWidth) / 2;
				edgePad = 4;
				break;
		}
	}

	/**
	 * Only stores the game. Sprites, layers and the player are built later, through initGame, from
	 * newGame or resumeGame.
	 */
	public JumpScreen(Game gc) {
		super(gc);
	}

	/**
	 * Builds every sprite, layer and fixed actor. initGame calls it for each new or resumed game,
	 * so each game gets a new actorList, new border layers, a new shield and a new lives panel.
	 */
	private final void initSprites() {
		// Speeds are scaled for the device each time the sprites are built; liftSpeed is
		// negative.
		hopSpeed = Game.scaleFixed(MainCanvas.toFixed(12));
		drag = Game.scaleFixed(MainCanvas.parseFixed("0.25"));
		gravity = Game.scaleFixed(MainCanvas.parseFixed("0.65"));
		liftSpeed = Game.scaleFixed(0 - MainCanvas.parseFixed("5"));

		final JumpScreen self = this;
		setupScreen();

		// popSprite and sparkSprite are set to play once, because copies of them are used as
		// one-shot bursts and trail sparks.
		self.popSprite.setRepeat(1);
		self.popSprite.setFrameDelay(2);
		self.sparkSprite.setRepeat(1);

		Image sheet = null;

		try {
			sheet = MainCanvas.createImage("jump.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		int xOffset = 0;
		int yOffset = 0;

		// Frames come from a grid on jump.png. Hold and runner animations are cellSize by tileSize
		// in columns 0 and 3 cells across, and the jump, cursor and fall frames begin six cells
		// across.
		self.holdLeftSprite = new GameSprite(sheet, xOffset, yOffset, cellSize, tileSize, 3);
		self.holdLeftSprite.setFrameDelay(2);
		self.holdLeftSprite.setMode(1);

		self.holdRightSprite = new GameSprite(sheet, xOffset + cellSize*3, yOffset, cellSize, tileSize, 3);
		self.holdRightSprite.setFrameDelay(2);
		self.holdRightSprite.setMode(1);

		self.jumpSprite = new GameSprite(sheet, xOffset + cellSize * 6, yOffset + tileSize, tileSize, cellSize, 4);
		self.cursorSprite = new GameSprite(sheet, xOffset + cellSize * 6, yOffset, tileSize, tileSize, 4);
		self.fallLeftSprite = new GameSprite(sheet, xOffset + cellSize * 6, yOffset + tileSize + cellSize, tileSize, cellSize, 1);
		self.fallRightSprite = new GameSprite(sheet, xOffset + cellSize * 6 + tileSize, yOffset + tileSize + cellSize, tileSize, cellSize, 1);

		// Built with two frames from a tall strip and two from a wide strip. gameOver throws an
		// actor with these four frames off the wall.
		self.shieldSprites = new GameSprite(false);
		GameSprite shieldSheet = new GameSprite(sheet, xOffset + cellSize * 6 + tileSize * 2, yOffset + tileSize + cellSize, BaseScreen.tileUnit / 3, cellSize, 2);
		self.shieldSprites.addFrame(shieldSheet.getFrame(0));
		self.shieldSprites.addFrame(shieldSheet.getFrame(1));

		shieldSheet = new GameSprite(sheet, xOffset + cellSize * 6 + tileSize * 2 + (BaseScreen.tileUnit / 3) * 2, yOffset + tileSize + cellSize, cellSize, BaseScreen.tileUnit / 3,  2, 16, 127);

		self.shieldSprites.addFrame(shieldSheet.getFrame(0));
		self.shieldSprites.addFrame(shieldSheet.getFrame(1));

		self.runnerLeftSprite = new GameSprite(sheet, xOffset, yOffset + tileSize, cellSize, tileSize, 3);
		self.runnerLeftSprite.setFrameDelay(2);
		self.runnerLeftSprite.setMode(1);

		self.runnerRightSprite = new GameSprite(sheet, xOffset + cellSize*3, yOffset + tileSize, cellSize, tileSize, 3);
		self.runnerRightSprite.setFrameDelay(2);
		self.runnerRightSprite.setMode(1);

		self.spikeLeftSprite = new GameSprite(sheet, cellSize * 6 + tileSize * 4, yOffset, BaseScreen.tileUnit * 2, BaseScreen.tileUnit, 1);
		self.spikeRightSprite = new GameSprite(sheet, cellSize * 6 + tileSize * 4, yOffset + BaseScreen.tileUnit, BaseScreen.tileUnit * 2, BaseScreen.tileUnit, 1);

		self.spikeLeftSprite.setCollisionBox(new int[] {0-BaseScreen.tileUnit, 0 - BaseScreen.tileUnit/2 + (BaseScreen.tileUnit / 9 * 1), BaseScreen.tileUnit*2 - (BaseScreen.tileUnit / 9 * 2), BaseScreen.tileUnit - (BaseScreen.tileUnit / 9 * 2)});
		self.spikeRightSprite.setCollisionBox(new int[] {0-BaseScreen.tileUnit + (BaseScreen.tileUnit / 9 * 2), 0-BaseScreen.tileUnit/2 + (BaseScreen.tileUnit / 9 * 1), BaseScreen.tileUnit*2 - (BaseScreen.tileUnit / 9 * 2), BaseScreen.tileUnit - (BaseScreen.tileUnit / 9 * 2)});

		self.gemIconSprites = new GameSprite[4];
		int halfTile = tileSize/2;
		self.gemIconSprites[0] = new GameSprite(sheet, 0, tileSize * 2, halfTile, halfTile, 3);
		self.gemIconSprites[1] = new GameSprite(sheet, halfTile * 3, tileSize * 2, halfTile, halfTile, 3);
		self.gemIconSprites[2] = new GameSprite(sheet, 0, tileSize * 2 + halfTile, halfTile, halfTile, 3);
		self.gemIconSprites[3] = new GameSprite(sheet, halfTile * 3, tileSize * 2 + halfTile, halfTile, halfTile, 3);

		for (int i=0;i<4;i++) {
			self.gemIconSprites[i].setMode(1);
			self.gemIconSprites[i].setFrameDelay(2);
		}	

		self.shieldActorSprite = new GameSprite(sheet, 0, tileSize * 2 + (halfTile*2), bigTileSize, bigTileSize, 4);
		self.shieldActorSprite.setFrameDelay(2);

		self.pickupSprite = new GameSprite(sheet, halfTile * 6, tileSize * 2, BaseScreen.tileUnit, BaseScreen.tileUnit, 1);
		self.arrowSprite = new GameSprite(sheet, bigTileSize * 4, tileSize + cellSize*2, tileSize, tileSize, 4);
		self.arrowSprite.setFrameDelay(2);
		self.floaterSprite = new GameSprite(sheet, bigTileSize * 4, (tileSize*2) + (cellSize*2), tileSize, BaseScreen.tileUnit*2, 3);
		self.floaterSprite.setFrameDelay(4);
		self.floaterSprite.setFrameSequence(new int[] {1, 0, 2, 0});
		self.floaterSprite.setMode(1);

		self.floaterDropSprite = new GameSprite(sheet, (bigTileSize * 4) + (tileSize * 3), (tileSize*2) + (cellSize*2), tileSize, BaseScreen.tileUnit*2, 1);
		self.floaterDropSprite.setFrameDelay(6);
		self.floaterDropSprite.setRepeat(1);
		// floaterDropSprite plays once and then continues as floaterSprite.
		self.floaterDropSprite.setNext(self.floaterSprite);

		self.gemSprite = new GameSprite(sheet, halfTile * 6 + BaseScreen.tileUnit, tileSize * 2, halfTile, halfTile, 2, 16, 127);
		self.shieldIconSprite = new GameSprite(sheet, halfTile * 7 + BaseScreen.tileUnit, tileSize * 2 + halfTile, halfTile, halfTile, 1);

		self.rageIconSprite = new GameSprite(sheet, halfTile * 8 + BaseScreen.tileUnit, tileSize * 2 + halfTile, halfTile, halfTile, 1);
		self.barSprite = new GameSprite(sheet, 0, tileSize*2 + halfTile*2 + bigTileSize, tileSize, tileSize, 3);
		self.barSprite.setFrameDelay(2);
		self.barSprite.setMode(1);

		self.barBounceSprite = new GameSprite(sheet, tileSize * 3, tileSize*2 + halfTile*2 + bigTileSize, tileSize, tileSize, 1);
		self.barBounceSprite.setFrameDelay(3);
		self.barBounceSprite.setRepeat(1);
		self.barBounceSprite.setNext(self.barSprite);

		// Floor width is the column plus edgePad on each side: with screenWidth 320 and unit 24,
		// 320 - 64 + 8 = 264, that is 256 + 2 * 4.
		self.floorSprite = new GameSprite(sheet, 0, tileSize * 3 + halfTile*2 + bigTileSize, Game.screenWidth-(columnMargin*2)+(edgePad*2), floorHeight, 1);
		self.leftPlatformSprite = new GameSprite(sheet, 0, tileSize * 3 + halfTile*2 + bigTileSize + floorHeight, BaseScreen.tileUnit * 4, BaseScreen.tileUnit * 2, 1);
		self.rightPlatformSprite = new GameSprite(sheet, BaseScreen.tileUnit * 4, tileSize * 3 + halfTile*2 + bigTileSize + floorHeight, BaseScreen.tileUnit * 4, BaseScreen.tileUnit * 2, 1);

		// These boxes are set after the ones above. With tileUnit 36, tileUnit/9 is 4, so the left
		// box starts at (-36, -18 + 8 = -10) and measures 72 - 16 = 56 by 36 - 16 = 20, and the
		// right box starts at x -36 + 16 = -20.
		self.spikeLeftSprite.setCollisionBox(new int[] {0-BaseScreen.tileUnit, 0 - BaseScreen.tileUnit/2 + (BaseScreen.tileUnit / 9 * 2), BaseScreen.tileUnit*2 - (BaseScreen.tileUnit / 9 * 4), BaseScreen.tileUnit - (BaseScreen.tileUnit / 9 * 4)});
		self.spikeRightSprite.setCollisionBox(new int[] {0-BaseScreen.tileUnit + (BaseScreen.tileUnit / 9 * 4), 0-BaseScreen.tileUnit/2 + (BaseScreen.tileUnit / 9 * 2), BaseScreen.tileUnit*2 - (BaseScreen.tileUnit / 9 * 4), BaseScreen.tileUnit - (BaseScreen.tileUnit / 9 * 4)});

		self.actorList = new Vector();

		try {
			self.borderLeft = new GameLayer(MainCanvas.createImage("jump_border_left.png"));
			self.borderRight = new GameLayer(MainCanvas.createImage("jump_border_right.png"));

			self.backgroundLayer = new Actor(new GameSprite(MainCanvas.createImage("jump_bg.png")));

			self.foregroundLeft = new GameLayer(MainCanvas.createImage("jump_fg_left.png"));
			self.foregroundRight = new GameLayer(MainCanvas.createImage("jump_fg_right.png"));

			// foregroundLeft is pinned to the left screen edge and foregroundRight to the right
			// edge, both at the top.
			self.foregroundLeft.setLeft(0);
			self.foregroundLeft.setTop(0);
			self.addLayer(self.foregroundLeft);

			self.foregroundRight.setRight(Game.screenWidth);
			self.foregroundRight.setTop(0);
			self.addLayer(self.foregroundRight);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// borderLeft ends at columnMargin and borderRight starts at screenWidth - columnMargin, so
		// each sits just outside the column.
		self.borderLeft.setRight(columnMargin);
		self.borderLeft.setTop(0);
		self.insertLayer(self.borderLeft, 50);

		self.borderRight.setLeft(Game.screenWidth - columnMargin);
		self.borderRight.setTop(0);
		self.insertLayer(self.borderRight, 50);

		// The background is centred horizontally, with its bottom on the screen bottom.
		self.backgroundLayer.pos[0] = Game.screenWidth/2;
		self.backgroundLayer.setBottom(Game.screenHeight);
		self.insertActor(self.backgroundLayer, 0);

		// The listener is this screen, so shieldActor's timer codes 2 to 5 reach onActorEvent.
		self.shieldActor = new Actor(self.shieldActorSprite);
		self.shieldActor.listener = self;

		self.shieldActor.setAlign(17);
		self.insertActor(self.shieldActor, 60);

		self.createLivesPanel();

		self.isRecovering = false;

		self.shieldActor.hide();
		// livesPanel is first assigned in createLivesPanel, so that call must stay above this
		// line.
		self.livesPanel.hide();

		initLabels();
		refreshTheme();

	}
	
	/**
	 * Counters are keyed by name: the score uses the G_SCORE property text, and "shield" and
	 * "rage" are updated by removeActor and onActorDone through setCounter.
	 */
	private final void initLabels() {
		addCounter(game.getProperty("G_SCORE"), 7);

		addIconCounter("shield", shieldIconSprite, "x", 1);
		addIconCounter("rage", rageIconSprite, "x", 1);

	}

	/**
	 * Builds an ActorScreen holding the "x1" label with the pickup icon placed to its left, both
	 * sharing the same bottom. addPanel then turns it into a single panel actor.
	 */
	private final void createLivesPanel() {
		final ActorScreen sc = new ActorScreen();

		livesLabel = new Label(game.getFont(), labelColor, "x1", null);
		final Actor labelActor = new Actor(new GameSprite(livesLabel));
		sc.addActor(labelActor);

		final Actor iconActor = new Actor(pickupSprite);
		iconActor.setBottom(labelActor.getBottom());
		iconActor.setRight(labelActor.getBounds()[0]);
		sc.addActor(iconActor);

		// The panel actor is kept as livesPanel; addLife shows it and loseLife hides it at zero
		// lives.
		livesPanel = addPanel(17, sc, -1, (short)11);
		livesPanel.listener = null;

	}

	/**
	 * On deactivation the view is reset and the theme is started again through refreshTheme.
	 */
	public final void setActive(final boolean active) {
		super.setActive(active);
		if (!active) {
			resetView();
			this.refreshTheme();
		}
	}

	/**
	 * Shows the panel every time, because loseLife hides it when the count reaches zero.
	 */
	private final void addLife() {
		lives++;
		livesLabel.setText("x"+lives);
		livesPanel.show();
	}

	/**
	 * Does nothing with no lives left, during the post-hit window, or while raging. This keeps one
	 * touch from costing more than one life.
	 */
	private final void loseLife() {
		if (lives <=0 || isRecovering || isRaging) return;

		final JumpScreen self = this;
		lives--;
		self.livesLabel.setText("x"+self.lives);

		// Hitting zero does not end the game. The next harmful touch sees lives <= 0 in
		// onCollision and calls gameOver.
		if (self.lives == 0) {
			self.livesPanel.hide();

			self.notifyEmpty();
		}

		shieldActor.show();

		// isRecovering marks the post-hit window, during which loseLife and hazard touches are
		// ignored. Timer code 2 sets flag 32768 and chains a 72-unit timer with code 3, which
		// calls endRecovery, so the window lasts 120 + 72 = 192 units.
		isRecovering = true;
		shieldActor.startTimer(120, 2);

	}

	/**
	 * Called by timer code 3 and when rage starts. startTimer(0, 0) restarts shieldActor's timer
	 * with code 0, which onActorEvent ignores.
	 */
	private final void endRecovery() {
		shieldActor.hide();
		shieldActor.startTimer(0, 0);
		playerActor.setFlag(32768, false);

		isRecovering = false;
	}

	/**
	 * Adds one glow particle at a random point inside the target's bounds. updateCamera calls it
	 * every frame while raging. For a 42 px wide target the x offset is 21 - random(42), i.e.
	 * -20 to 21.
	 */
	private final Actor addGlow(final Actor target) {
		final JumpScreen self = this;

		final int dx = target.getBounds()[2]/2 - MainCanvas.random(target.getBounds()[2]);
		final int dy = target.getBounds()[3]/2 - MainCanvas.random(target.getBounds()[3]);
		// Each glow is a copy of glowSprite with blend 6. A y Movement built with 3 set to
		// tileUnit/9 moves it off the player's position.
		Actor glow = new Actor(target.pos[0]+dx, target.pos[1]+dy, self.glowSprite.copy());
		glow.sprite.setFrameDelay(1);
		glow.sprite.setBlend(6);
		final Movement rise = new Movement(glow, 16);
		rise.set(3, BaseScreen.tileUnit/9);

		glow.setEffectY(rise);

		self.addActor(glow);

		return glow;
	}

	/**
	 * Called from onActorUpdate for each aim-marker update, so the marker leaves a trail of sparks
	 * at depth 59.
	 */
	private final Actor leaveSpark(final int x, final int y) {
        final Actor spark = new Actor(x, y, sparkSprite.copy());
        insertActor(spark, 59);
        return spark;
    }

	/**
	 * Spawns one ledge or spike with its bottom at y 0, the top edge, against one wall. It inserts
	 * the actor at depth 51 and tracks it so it scrolls down.
	 */
	private final void updateHazardSpawns() {

		// Runs only when a spawn is pending (hazardDelay > 0) or random(hazardInterval) returns
		// 0. Rage halves the interval, doubling the odds. While flag 32768 is set on the
		// player, the call goes to updateEnemySpawns instead.
		if (!(hazardDelay > 0 || MainCanvas.random(isRaging ? hazardInterval/2 : hazardInterval) == 0)) {
			return;
		}
		
		if (playerActor.hasFlag(32768)) {
			updateEnemySpawns();
			return;	
		}

		final JumpScreen self = this;
		if (hazardDelay > 0) {
			hazardDelay--;
		}
	    // When blocked by the hazardCap, or by less than spawnGap height since the last spawn,
	    // hazardDelay is raised so the next tick retries without a roll. The decrement above and
	    // this increment cancel, so a pending spawn stays pending until it succeeds.
	    if (activeHazards >= hazardCap || height - lastSpawnHeight < spawnGap) {
	    	hazardDelay++;
	    	return;
	    }

		// Three in four rolls pick a ledge. Up to level 6, a ledge right after a ledge is refused
		// and a spike is placed instead.
		if (MainCanvas.random(4) != 0 && (level > 6 || lastSpawnKind != 1)) {
			Actor ledgeActor = new Actor(self.leftPlatformSprite);
		    ledgeActor.setBottom(0);
		    ledgeActor.data[2] = KIND_LEDGE;    	

			self.insertActor(ledgeActor, 51);   
		    self.trackActor(ledgeActor);

		    self.activeHazards++;

			boolean right;
			// Here the gap since the last spawn is already at least spawnGap. Below level 10, a
			// gap under 2 * spawnGap forces the left wall: with lastSpawnHeight 100 and height 120
			// the gap of 20 is under 36, so the ledge goes left.
			if (self.level < 10 && self.height - self.lastSpawnHeight < self.spawnGap * 2) {
				right = false;
			} else if (MainCanvas.random(2) == 0) {
				right = false;
				ledgeActor.setVar(0, 0);
			} else {
				right = true;
				ledgeActor.setVar(0, 1);
			}

			if (!right) {
				ledgeActor.setSprite(self.leftPlatformSprite);
		    	// With margin 32 and edgePad 4 the left edge is at 28, overlapping the border by 4
		    	// px. The right branch puts the right edge at 320 - 32 + 4 = 292.
		    	ledgeActor.setLeft(columnMargin - edgePad);	
			} else {
				ledgeActor.setSprite(self.rightPlatformSprite);
		    	ledgeActor.setRight(Game.screenWidth - columnMargin + edgePad);	
			}

			self.lastSpawnHeight = self.height;
			lastSpawnKind = 1;
		} else {
			Actor spikeActor = new Actor(self.spikeLeftSprite);
		    spikeActor.setBottom(0);
		    spikeActor.data[2] = KIND_SPIKE;    	

			self.insertActor(spikeActor, 51);   
		    self.trackActor(spikeActor);
		    self.activeHazards++;

			boolean right;
			if (self.level < 10 && self.height - self.lastSpawnHeight < self.spawnGap * 2) {
				right = false;
			} else if (MainCanvas.random(2) == 0) {
				right = false;
			} else {
				right = true;
			}

			if (!right) {
				spikeActor.setSprite(self.spikeLeftSprite);
		    	spikeActor.setLeft(columnMargin - edgePad);	
			} else {
				spikeActor.setSprite(self.spikeRightSprite);
		    	spikeActor.setRight(Game.screenWidth - columnMargin + edgePad);	
			}

			self.lastSpawnHeight = self.height;
			lastSpawnKind = 0;

		}

	}
	
	/**
	 * Spawns one enemy by attack type: bars, runners, floaters or wall-to-wall arrows. It uses the
	 * same pending/roll gate and cap as hazards.
	 */
	private final void updateEnemySpawns() {

		// Same gate as updateHazardSpawns, but with enemyInterval, enemyDelay and the enemyCap
		// on activeEnemies.
		if (!(enemyDelay > 0 || MainCanvas.random(isRaging ? enemyInterval/2 : enemyInterval) == 0)) {
			return;
		}

		if (enemyDelay > 0) {
			enemyDelay--;
		}
	    if (activeEnemies >= enemyCap) {
	    	enemyDelay++;
	    	return;
	    }

	    final JumpScreen self = this;
	    // Below level 5 the roll is random(level), so more cases become reachable as levels rise.
	    // When raging, half the calls force case 1.
	    int attackType = MainCanvas.random(level >= 5 ? 5 : level);

		if (isRaging && MainCanvas.random(2) == 0) {
			attackType = 1;
		}

	    switch (attackType) {
	    	case 0: {
	    		// A bar needs spawnGap height since the last spawn. Otherwise case 0 spawns a
	    		// runner.
	    		if (height - lastSpawnHeight >= spawnGap) {
	    			Actor barActor = new Actor(self.barSprite);
	    			barActor.setBottom(0 - self.floorSprite.getFrameRect()[3] - BaseScreen.tileUnit);
	    			barActor.data[2] = KIND_BAR;
	    			self.trackActor(barActor);
	    			self.insertActor(barActor, 54);
	    			self.activeEnemies++;

	    			// With screenWidth 320, margin 32 and a 32 px bar, random(224) plus 48 gives a
	    			// centre from 48 to 271, so the bar spans at most 32 to 287, inside the
	    			// column.
	    			barActor.pos[0] = MainCanvas.random(Game.screenWidth - ((columnMargin * 2) + barActor.getBounds()[2]));
	    			barActor.pos[0] += columnMargin + barActor.getBounds()[2]/2;

	    			final Effect barMove = new Movement(barActor, 15);
	    			// The horizontal Movement is bounded at the column edges, inset by half the
	    			// bar's width.
	    			barMove.set(1, columnMargin + self.barSprite.getFrameRect()[2]/2);
	    			barMove.set(0, Game.screenWidth - (columnMargin + self.barSprite.getFrameRect()[2]/2));
	    			barMove.set(4, 8);
	    			barMove.set(10220222, 127);
	    			barActor.setEffectX(barMove);
	    			barActor.listener = self;

	    			if (MainCanvas.random(2) == 0) {
	    				// A coin flip sends the bar left or right at a third of hopSpeed.
	    				barMove.set(10220220, hopSpeed / 3);
	    			} else {
	    				barMove.set(10220220, 0 - hopSpeed / 3);
	    			}

	    			final Effect barFall = new Gravity(barActor);
	    			barFall.set(21100214, 127);
	    			barFall.set(4, 10);
	    			barFall.set(10220220, 0);
	    			barFall.set(21100212, MainCanvas.FIXED_MAX);
	    			barFall.set(21100210, Game.scaleFixed(MainCanvas.FIXED_ONE + MainCanvas.FIXED_ONE));
	    			// The Gravity floor is the bar centre that puts its bottom on the floor strip.
	    			// With floorHeight 12 and a 32 px bar the floor is -12 - 16 = -28, so the bar
	    			// bottom rests at -12, the strip's top.
	    			barFall.set(21100213, MainCanvas.toFixed(0 - self.floorSprite.getFrameRect()[3] - barActor.getBounds()[3]/2));
	    			barActor.setEffectY(barFall);
	    			// Set again after the effects are attached, one tileUnit above the floor
	    			// strip's top.
	    			barActor.setBottom(0 - self.floorSprite.getFrameRect()[3] - BaseScreen.tileUnit);

	    			// Floor piece the bar rests on
	    			Actor floorActor = new Actor(self.floorSprite);
	    			// The floor strip is tracked so it scrolls with the bar. It is counted in
	    			// neither activeEnemies nor activeHazards.
	    			floorActor.setBottom(0);
	    			floorActor.pos[0] = Game.screenWidth/2;
	    			self.trackActor(floorActor);
	    			self.insertActor(floorActor, 51);

	    			lastSpawnHeight = height;
	    			break;
				} 
	    		spawnRunner();
	    		break;
	    	}
	    	case 1:
	   			spawnRunner();
	    		break;
	    	case 2:
	    		spawnFloater();
				break;
	    	case 3: {
				// lastAttackType keeps the roll, so after one arrow every further 3 gives a
				// floater until another case is rolled.
				if (lastAttackType == 3) {
					spawnFloater();
					break;
				}

	    		Actor arrowActor = new Actor(self.arrowSprite);
			    arrowActor.setBottom(0);
			    arrowActor.data[2] = KIND_ARROW;    	

		    	self.trackActor(arrowActor);
				self.insertActor(arrowActor, 55);   
		    	self.activeEnemies++; 

				// The arrow starts against a random wall. launchArrow then picks its direction
				// from which half of the screen it is in.
				if (MainCanvas.random(2) == 0) {
			    	arrowActor.setLeft(columnMargin);
				} else {
			    	arrowActor.setRight(Game.screenWidth - columnMargin);
				}

				self.launchArrow(arrowActor);

	    		break;
	    	}
	    	case 4:
				spawnRunner();
	    		break;
	    	default:
	    		break;
	    }

		lastAttackType = attackType;

	}

	/**
	 * Places a bonus against a random wall, inset by a quarter cell. It is called when the score
	 * first crosses targetScore, when shieldCount reaches 10, and from onActorDone when an
	 * uncollected bonus scrolls away, so a missed bonus returns.
	 */
	private final void spawnBonus() {
		final Actor bonusActor = new Actor(this.pickupSprite);
		bonusActor.setBottom(0);
		bonusActor.data[2] = KIND_BONUS;
		insertActor(bonusActor, 60);
		trackActor(bonusActor);
		
		if (MainCanvas.random(2) == 0) {
			bonusActor.setLeft(columnMargin + cellSize/4);
		} else {
			bonusActor.setRight(Game.screenWidth - columnMargin - cellSize/4);
		}

	}

	/**
	 * hazardCap is 3 or more only from level 10, so this floater fallback cannot happen before
	 * then.
	 */
	private final void spawnRunner() {
		if (activeHazards >= 3) {
			spawnFloater();
			return;
		}

		final JumpScreen self = this;

		Actor runner = new Actor(runnerLeftSprite);    	
		    runner.setBottom(0);
		    runner.data[2] = 3; 

		self.insertActor(runner, 58);
	    self.trackActor(runner);
		self.activeEnemies++; 

		// Besides the world scroll, the runner moves along y at runnerSpeed through its own
		// Movement.
		Effect runnerMove = new Movement(runner, 16);
		runnerMove.set(4, 10);
		runnerMove.set(10220222, 0);
		runnerMove.set(10220220, runnerSpeed);
		runner.setEffectY(runnerMove);
		runner.listener = this;

		if (MainCanvas.random(2) == 0) {
			placeLeft(runner);
		} else {
			placeRight(runner);
		}

		// Switch lanes if the new runner would meet a platform on the other side
		final Enumeration enumeration = self.actorList.elements();
        while (enumeration.hasMoreElements()) {
    		final Actor foundActor = (Actor)enumeration.nextElement();

			boolean meets;
			// Kind 19 is the ledge from updateHazardSpawns, and var 0 holds its side (0 left, 1
			// right). Only ledges on the opposite side from the runner are checked.
			if (foundActor.data[2] == KIND_LEDGE && runner.getVar(0) != foundActor.getVar(0)) {
				// Distances above the player are turned into scroll steps by dividing by scrollStep,
				// the fixed-point scrollSpeed. With scrollSpeed 6, a ledge 150 px and the runner
				// 90 px above give 25 and 15 steps. These are within 12 steps, so the runner moves
				// to the ledge's side. The first match decides and returns.
				final int ledgeHeight = MainCanvas.toFixed(self.playerActor.pos[1] - foundActor.pos[1]);
				final int runnerHeight = MainCanvas.toFixed(self.playerActor.pos[1] - runner.pos[1]);

				final int ledgeSteps = MainCanvas.divide(ledgeHeight, scrollStep);
				final int runnerSteps = MainCanvas.divide(runnerHeight, scrollStep);
				final int margin = MainCanvas.toFixed(12);

				if (runnerSteps > ledgeSteps - margin && runnerSteps < ledgeSteps + margin) {
			    	System.out.println("Runner will intersect");
					meets = true;
				} else {
					meets = false;
				}
			} else {
				meets = false;
			}

			if (meets) {
				if (runner.getVar(0) == 1) {
		    		placeLeft(runner);	
		    		return;
				}
	    		placeRight(runner);	
				return;
			}
		}
	}

	/**
	 * Var 0 records the side, 0 for left and 1 for right. spawnRunner compares it with each
	 * ledge's var 0.
	 */
	private final void placeLeft(final Actor actor) {
		actor.setSprite(runnerLeftSprite);
	    actor.setLeft(columnMargin);
	    actor.setVar(0, 0);
	}

	private final void placeRight(final Actor actor) {
		actor.setSprite(runnerRightSprite);
		actor.setRight(Game.screenWidth - columnMargin);
	    actor.setVar(0, 1);
	}

	/**
	 * The floater starts just below the bottom edge and is never tracked. It keeps out of
	 * actorList and the scroll loop, and drops gems on a timer.
	 */
	private final void spawnFloater() {
		final Actor floaterActor = new Actor(floaterSprite);
			        floaterActor.setTop(Game.screenHeight);
			        floaterActor.data[2] = KIND_FLOATER; 
		 
		final JumpScreen self = this;
		self.insertActor(floaterActor, 53);   

    	self.activeEnemies++; 

		// With screenWidth 320, margin 32 and a 32 px floater, random(160) plus 80 gives a centre
		// from 80 to 239. That keeps it a full margin away from each wall.
		floaterActor.pos[0] = MainCanvas.random(Game.screenWidth - ((columnMargin * 4) + floaterActor.getBounds()[2]));
		floaterActor.pos[0] += (columnMargin * 2) + floaterActor.getBounds()[2]/2;

		final Effect eff = new Movement(floaterActor, 16);
		eff.set(4, 10);
		eff.set(10220222, 0);
	    // Negative y speed, 2.0 scaled for the device, so it climbs up the screen.
	    eff.set(10220220, 0 - Game.scaleFixed(MainCanvas.FIXED_ONE * 2));
		floaterActor.setEffectY(eff);		
		floaterActor.listener = self;
		// Only the top of its live area is bounded, at minus half its height, so it exits off the
		// top edge instead of the bottom.
		floaterActor.setLiveArea(Integer.MIN_VALUE, 0-floaterActor.getBounds()[3]/2,Integer.MAX_VALUE , Integer.MAX_VALUE);
		floaterActor.setExitMode(19);
		// Timer code 1 reaches onActorEvent, which drops a gem and restarts this 48-unit timer. A
		// living floater drops one gem every 48 units.
		floaterActor.startTimer(48, 1);

		System.out.println("Added Floater At " + floaterActor.pos[0] + "," + floaterActor.pos[1]);

	}

	/**
	 * Sends the arrow across to the other wall. A Gravity hop lifts it by liftSpeed and brings it
	 * back toward the y it started from.
	 */
	private final void launchArrow(final Actor arrowActor) {
		final Effect arrowMove = new Movement(arrowActor, 15);
		arrowMove.set(1, columnMargin+tileSize/2);
	    arrowMove.set(0, Game.screenWidth-(columnMargin+tileSize/2));
		arrowMove.set(4, 9);
		arrowMove.set(10220222, 0);
		arrowMove.set(905071, 0 - drag);
		arrowActor.setEffectX(arrowMove);		
		arrowActor.listener = this;

		// An arrow on the left half moves right at hopSpeed, and one on the right half moves left.
		// The puff appears at the edge it leaves from.
		if (arrowActor.pos[0] < Game.screenWidth/2) {
			arrowMove.set(10220220, hopSpeed);
			spawnPuff(arrowActor.getBounds()[0],arrowActor.pos[1]);
		} else {
			arrowMove.set(10220220, 0-hopSpeed);
			spawnPuff(arrowActor.getRight(),arrowActor.pos[1]);
		}

		// The first call attaches a Gravity. Later calls from onEffectEvent keep that Gravity and
		// only retarget it to the current y.
		if (arrowActor.effectY == null) {
			final Effect arrowFall = new Gravity(arrowActor);
			// The Gravity floor is the arrow's current y. updateGame raises this floor value as
			// the world scrolls, and retarget resets it on each bounce.
			arrowFall.set(21100213, MainCanvas.toFixed(arrowActor.pos[1]));
			arrowFall.set(21100214, 0);
			arrowFall.set(4, 10);
			arrowFall.set(10220220, liftSpeed);
			arrowFall.set(21100210, gravity);
		    arrowActor.setEffectY(arrowFall);	
		} else {
			final Gravity arrowFall = (Gravity)arrowActor.effectY;
			arrowFall.retarget(arrowActor.pos[1]);
		}

	}

	/**
	 * Registers an actor that moves with the world. It is removed once it passes below the screen,
	 * and the screen receives its callbacks.
	 */
	private final void trackActor(final Actor a) {
		// The bottom limit is one half-height below the screen. A 32 px actor on a 320 px screen
		// leaves when its centre passes 336, fully out of view.
		a.setLiveArea(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Game.screenHeight + a.getBounds()[3]/2);
		a.setExitMode(19);
		// Flag 512 marks membership of actorList, and removeActor and onActorDone test it before
		// removing the entry.
		a.setFlag(512, true);
		a.listener = this;
		
		actorList.addElement(a);
		
	}
	
	private final void gameOver() {
		// State 3 ends spawning and scrolling in updateGame, and onCollision ignores every touch
		// with the player.
		state = 3;

		if (cursorActor != null) {
			cursorActor.remove();
			aimActor.remove();
		}

		final Effect eff = new Movement(playerActor, 15);
		eff.set(1, columnMargin+tileSize/2);
	    eff.set(0, Game.screenWidth-(columnMargin+tileSize/2));
		eff.set(4, 9);
		eff.set(10220222, 0);
		eff.set(905071, 0-Game.scaleFixed(MainCanvas.FIXED_ONE / 5));
		playerActor.setEffectX(eff);		
		playerActor.listener = this;

		// The player falls away from the wall it held, at two thirds of hopSpeed, using the fall
		// sprite for that side.
		if (currentLane == LEFT) {
			playerActor.setSprite(fallLeftSprite);
			eff.set(10220220, (hopSpeed * 2)/3);
		} else {
			playerActor.setSprite(fallRightSprite);
			eff.set(10220220, 0-(hopSpeed * 2)/3);
		}

		final Effect eff2 = new Gravity(playerActor);
		eff2.set(21100214, 0);
		eff2.set(4, 10);
		eff2.set(10220220, liftSpeed);
		eff2.set(21100210, Game.scaleFixed(MainCanvas.FIXED_ONE/2));
		playerActor.setEffectY(eff2);

		// Once the falling player passes tileSize below the screen it leaves. onActorDone then
		// sees kind 1 and plays effect 4.
		playerActor.setLiveArea(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Game.screenHeight + tileSize);
		playerActor.setExitMode(19);

		final int x = playerActor.pos[0];
		final int y = playerActor.getBounds()[1];

		// Burst of flames around the player
		final Actor flame = new Actor(x,y,flameSprite.copy());
		insertActor(flame, 59);

		// Each of the nine flames starts at the player's top and has gravity of tileUnit/20. With
		// tileUnit 24 the upward starts are 8, 6 or 4 (tileUnit/3, /4, /6) or 0, and six of them
		// also drift sideways by ±4 (tileUnit/6).
		Effect flameFall = new Gravity(flame);
		flameFall.set(10220220, 0-MainCanvas.divide(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE * 3));
		flameFall.set(21100210, MainCanvas.multiply(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE/20));
		flameFall.set(21100212, MainCanvas.toFixed(BaseScreen.tileUnit)/2);
		flame.setEffectY(flameFall);

		final Actor flame2 = new Actor(x,y,flameSprite.copy());
		insertActor(flame2, 59);

		flameFall = new Gravity(flame2);
		flameFall.set(10220220, 0-MainCanvas.divide(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE * 4));
		flameFall.set(21100210, MainCanvas.multiply(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE/20));
		flameFall.set(21100212, MainCanvas.toFixed(BaseScreen.tileUnit)/2);
		flame2.setEffectY(flameFall);

		Effect flameDrift = new Drift(flame2);
		flameDrift.set(10220220, 0-MainCanvas.divide(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE * 6));
		flameDrift.set(21100211, MainCanvas.multiply(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE/20));
		flame2.setEffectX(flameDrift);

		final Actor flame3 = new Actor(x,y,flameSprite.copy());
		insertActor(flame3, 59);

		flameFall = new Gravity(flame3);
		flameFall.set(10220220, 0-MainCanvas.divide(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE * 4));
		flameFall.set(21100210, MainCanvas.multiply(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE/20));
		flameFall.set(21100212, MainCanvas.toFixed(BaseScreen.tileUnit)/2);
		flame3.setEffectY(flameFall);

		flameDrift = new Drift(flame3);
		flameDrift.set(10220220, MainCanvas.divide(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE * 6));
		flameDrift.set(21100211, MainCanvas.multiply(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE/20));
		flame3.setEffectX(flameDrift);

		final Actor flame4 = new Actor(x,y,flameSprite.copy());
		insertActor(flame4, 59);

		flameFall = new Gravity(flame4);
		flameFall.set(10220220, 0-MainCanvas.divide(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE * 6));
		flameFall.set(21100210, MainCanvas.multiply(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE/20));
		flameFall.set(21100212, MainCanvas.toFixed(BaseScreen.tileUnit)/2);
		flame4.setEffectY(flameFall);

		flameDrift = new Drift(flame4);
		flameDrift.set(10220220, 0-MainCanvas.divide(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE * 6));
		flameDrift.set(21100211, MainCanvas.multiply(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE/20));
		flame4.setEffectX(flameDrift);

		final Actor flame5 = new Actor(x,y,flameSprite.copy());
		insertActor(flame5, 59);

		flameFall = new Gravity(flame5);
		flameFall.set(10220220, 0-MainCanvas.divide(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE * 6));
		flameFall.set(21100210, MainCanvas.multiply(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE/20));
		flameFall.set(21100212, MainCanvas.toFixed(BaseScreen.tileUnit)/2);
		flame5.setEffectY(flameFall);

		flameDrift = new Drift(flame5);
		flameDrift.set(10220220, MainCanvas.divide(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE * 6));
		flameDrift.set(21100211, MainCanvas.multiply(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE/20));
		flame5.setEffectX(flameDrift);

		final Actor flame6 = new Actor(x,y,flameSprite.copy());
		insertActor(flame6, 59);

		flameFall = new Gravity(flame6);
		flameFall.set(10220220, 0-MainCanvas.divide(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE * 6));
		flameFall.set(21100210, MainCanvas.multiply(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE/20));
		flameFall.set(21100212, MainCanvas.toFixed(BaseScreen.tileUnit)/2);
		flame6.setEffectY(flameFall);

		final Actor flame7 = new Actor(x,y,flameSprite.copy());
		insertActor(flame7, 59);

		flameFall = new Gravity(flame7);
		flameFall.set(10220220, 0);
		flameFall.set(21100210, MainCanvas.multiply(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE/20));
		flameFall.set(21100212, MainCanvas.toFixed(BaseScreen.tileUnit)/2);
		flame7.setEffectY(flameFall);

		flameDrift = new Drift(flame7);
		flameDrift.set(10220220, 0-MainCanvas.divide(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE * 6));
		flameDrift.set(21100211, MainCanvas.multiply(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE/20));
		flame7.setEffectX(flameDrift);

		final Actor flame8 = new Actor(x,y,flameSprite.copy());
		insertActor(flame8, 59);

		flameFall = new Gravity(flame8);
		flameFall.set(10220220, 0);
		flameFall.set(21100210, MainCanvas.multiply(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE/20));
		flameFall.set(21100212, MainCanvas.toFixed(BaseScreen.tileUnit)/2);
		flame8.setEffectY(flameFall);

		flameDrift = new Drift(flame8);
		flameDrift.set(10220220, MainCanvas.divide(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE * 6));
		flameDrift.set(21100211, MainCanvas.multiply(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE/20));
		flame8.setEffectX(flameDrift);

		final Actor flame9 = new Actor(x,y,flameSprite.copy());
		insertActor(flame9, 59);

		flameFall = new Gravity(flame9);
		flameFall.set(10220220, 0);
		flameFall.set(21100210, MainCanvas.multiply(MainCanvas.toFixed(BaseScreen.tileUnit), MainCanvas.FIXED_ONE/20));
		flameFall.set(21100212, MainCanvas.toFixed(BaseScreen.tileUnit)/2);
		flame9.setEffectY(flameFall);

		// A shieldSprites actor is thrown off the wall at full hopSpeed with double lift.
		// liftSpeed << 1 doubles a negative value, so it rises twice as fast as the player.
		final Actor icon = new Actor(playerActor.pos[0], playerActor.pos[1], shieldSprites);
		insertActor(icon, 60);

		final Effect iconMove = new Movement(icon, 15);
		iconMove.set(1, columnMargin+BaseScreen.tileUnit/3/2);
	    iconMove.set(0, Game.screenWidth-(columnMargin+BaseScreen.tileUnit/3/2));
		iconMove.set(4, 9);
		iconMove.set(10220222, 127);
		iconMove.set(905071, 0-Game.scaleFixed(MainCanvas.FIXED_ONE / 8));
		icon.setEffectX(iconMove);		
		icon.listener = this;

		if (currentLane == LEFT) {
			iconMove.set(10220220, hopSpeed);
		} else {
			iconMove.set(10220220, 0-hopSpeed);
		}
		
		final Effect iconFall = new Gravity(icon);
		iconFall.set(21100214, 0);
		iconFall.set(4, 10);
		iconFall.set(10220220, liftSpeed << 1);
		iconFall.set(21100210, Game.scaleFixed(MainCanvas.FIXED_ONE));
		icon.setEffectY(iconFall);
		
	}
	
	private final void spawnPuff(final int x, final int y) {
		insertActor(new Actor(x,y,puffSprite.copy()), 59);
	}
	
	/**
	 * Destroys an actor this screen was tracking or touching. It updates counters, the burst, the
	 * score and rage, then refreshes the rage and shield counters.
	 */
	private final void removeActor(final Actor a) {
		GameSprite burst = new GameSprite();

		a.listener = null;
		// The listener is cleared before removal. The actorList removal and activeEnemies
		// decrement below match what onActorDone does for actors that leave the screen.
		a.remove();

		if (a.hasFlag(512)) {
			actorList.removeElement(a);
		}

		// activeEnemies counts kinds 3, 13, 14 and 15: only they are added on spawn and taken off
		// here or in onActorDone. Kills in state 2 feed rageCombo, shieldCount and multiplier.
		// Kind 16 feeds only rage and multiplier and was never counted. Other kinds get an empty
		// GameSprite as their effect.
		switch (a.data[2]) {
		    case 3:
		    case KIND_ARROW:
		    case KIND_FLOATER:
		    case KIND_BAR:
		    	if (state == 2) {
		    		rageCombo++;
		    		shieldCount++;
		    		multiplier++;
		    	}
		    	activeEnemies--;
		    	burst = explosionSprite.copy();
		    	break;
		    case KIND_DROPPED_GEM:
		    	if (state == 2) {
		    		rageCombo++;
		    		multiplier++;
		    	}
		    	burst = popSprite.copy();
		    	break;
		    default:
		    	break;
		}

		// Counted enemies leave an explosion, a dropped gem a pop, and other kinds an empty
		// GameSprite, all at depth 56.
		insertActor(new Actor(a.pos[0], a.pos[1], burst), 56);

		// This local shadows the field. The points go to the field through addScore.
		int score = 0;
		
		switch (a.data[2]) {
		   	case 3:
		   		score = 100;
		   		break;
		   	case KIND_ARROW:
		   		score = 50;
				break;
		    case KIND_FLOATER:
		    	score = 75;
				break;
		    case KIND_BAR:
		    	score = 50;
				break;
			case KIND_DROPPED_GEM:
				score = 10;
				break;
			default:
				break;
		}
		
		// multiplier counts kills in the current jump. Killing two runners in one jump gives 100
		// for the first (multiplier 1) and 100 * 2 = 200 for the second, shown as "100x2".
		if (state == 2 && multiplier > 1) {
			addScore(score * multiplier);
			showFloatingText(score + "x" + multiplier, a.pos[0], a.pos[1], 52);
		} else {
			addScore(score);
			showFloatingText(score + "", a.pos[0], a.pos[1], 52);
		}
		
		// Five kills in a row start the rage mode
		if (rageCombo == 5) {
			// Both windows run on shieldActor's timer, so a running post-hit window is closed
			// before the 120-unit rage timer (code 4) starts. Code 4 then chains a 72-unit timer
			// with code 5, which clears isRaging.
			rageCombo = 0;

    		if (!isRaging) {
    			if (isRecovering) {
    				endRecovery();
    			}

	    		isRaging = true;
	    		// Besides this first glow, updateCamera adds one glow on every call while isRaging
	    		// stays true.
	    		addGlow(playerActor);

			    shieldActor.startTimer(120, 4);
		    }
		    
		}
		
		setCounter("rage", rageCombo);
		setCounter("shield", shieldCount);
	}

	/**
	 * The base class handles commands first. Only OPTIONS is handled here, by opening screen 8.
	 */
	public final boolean handleCommand(final int action, final int arg1, final int arg2) {
		if (super.handleCommand(action, arg1, arg2)) {
			return true;
		}
		switch (action) {
		    case OPTIONS:
		    	openScreen(8);
		        return true;
		    default:
		        return false;
		}
	}

	/**
	 * Codes come from startTimer calls: code 1 from floaters, codes 2 to 5 from shieldActor.
	 */
	public final void onActorEvent(final Actor a, final int type) {
		switch (type) {
		    case 1: {
		    	// Floater drops a gem
		    	final JumpScreen self = this;
		    	// floaterDropSprite plays once, then chains back to floaterSprite through
		    	// setNext.
		    	a.setSprite(self.floaterDropSprite.copy());

				final Actor gemActor = new Actor(self.gemSprite);
				gemActor.pos[0] = a.pos[0];
				// The gem starts centred on the floater, with its bottom tileUnit/6 above the
				// floater's bottom.
				gemActor.setBottom(a.getBottom() - BaseScreen.tileUnit/6);
		    	// The depth is set directly because the gem goes in through addActor rather than
		    	// insertActor. It is not tracked or counted, so it does not scroll.
		    	gemActor.depth = 59;      
				gemActor.data[2] = KIND_DROPPED_GEM;    
				
				self.addActor(gemActor);

				final Effect gemMove = new Movement(gemActor, 15);
				gemMove.set(1, columnMargin + self.gemSprite.getFrameRect()[2]/2);
				gemMove.set(0, Game.screenWidth-(columnMargin + self.gemSprite.getFrameRect()[2]/2));
				gemMove.set(4, 8);
				gemMove.set(10220222, 127);
				gemMove.set(905071, 0-Game.scaleFixed(MainCanvas.FIXED_ONE / 5));
				gemActor.setEffectX(gemMove);		
				gemActor.listener = self;

				if (MainCanvas.random(2) == 0) {
					// The gem is tossed left or right at two thirds of hopSpeed, with a liftSpeed
					// hop, and leaves once it falls tileSize below the screen.
					gemMove.set(10220220, (hopSpeed * 2)/3);
				} else {
					gemMove.set(10220220, 0-(hopSpeed * 2)/3);
				}
				
				final Effect gemFall = new Gravity(gemActor);
				gemFall.set(21100214, 0);
				gemFall.set(4, 10);
				gemFall.set(10220220, liftSpeed);
				gemFall.set(21100210, Game.scaleFixed(MainCanvas.FIXED_ONE/2));
				gemFall.set(21100212, MainCanvas.toFixed(BaseScreen.tileUnit)/4*3);
				gemActor.setEffectY(gemFall);

				gemActor.setLiveArea(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Game.screenHeight + tileSize);
				gemActor.setExitMode(19);
				a.startTimer(48, 1);

				break;
		    }
		    // The last 72 units of the post-hit window: setVariant(1) changes the shield's look,
		    // and flag 32768 sends hazard spawning to updateEnemySpawns.
		    case 2:
        		playerActor.setFlag(32768, true);
        		a.setVariant(1);
        		a.startTimer(72, 3);
        		return;
		    case 3:
        		playerActor.setFlag(32768, false);
				endRecovery();
				return;
		    // The last 72 units of rage: with flag 32768 set, updateGame scrolls at the normal
		    // speed and updateCamera gives new glows variant 1.
		    case 4:
        		playerActor.setFlag(32768, true);
		        a.startTimer(72, 5);
		        return;
		    case 5:
        		playerActor.setFlag(32768, false);
				shieldActor.startTimer(0, 0);
		        isRaging = false;
		        return;
		    default:
		    	break;
		}
	}
	
	/**
	 * Runs when an actor leaves. It fixes actorList and the counters for each kind, and runs the
	 * end-of-game message chain.
	 */
	public final void onActorDone(final Actor a) {
		if (a.hasFlag(512)) {
			actorList.removeElement(a);
		}
		
		switch (a.data[2]) {
		    // The player's fall after gameOver has finished.
		    case 1:
		        playEffect(4, 24);
		        return;
		    case 3:
		    case KIND_ARROW:
		    case KIND_FLOATER:
		    case KIND_BAR:
		    	// A counted actor leaving unkilled lowers activeEnemies and shieldCount (not below
		    	// 0) and ends the rage streak.
		    	activeEnemies--;
				shieldCount--;
				if (shieldCount < 0) {
					shieldCount = 0;
				}
				rageCombo = 0;
				
				setCounter("rage", rageCombo);
				setCounter("shield", shieldCount);
		        break;
		    // showMessage is given 5 and then 6 here, the values handled by the next two cases.
		    // Game over goes to a high-score message when isHighScore accepts the score field, and
		    // otherwise to the menu.
		    case 4:
		        showMessage(game.getProperty("G_GAME_OVER"), 5, 128);
                return;
		    case 5:
				if (game.isHighScore(score)) {
			        showMessage(game.getProperty("G_NEW_HIGH_SCORE"), 6, 128);
	                return;
				}						
                game.showMenu();
		    	return;
		    case 6:
                game.showMenu();
		    	return;
		    case KIND_SPIKE:
		    case KIND_LEDGE:
		    	// Kinds 12 and 19 free a hazardCap slot when they leave.
		    	activeHazards--;
		    	return;
		    // A bonus that scrolled away uncollected is placed again at the top.
		    case KIND_BONUS:
		        spawnBonus();
		        return;
		    default:
		    	break;
		}
	}

	/**
	 * Handles effect events: landing after a jump, ending the entry rise, arrow bounces and bar
	 * landings. Movements built with 15 drive x (setEffectX) and those built with 16 drive y, so
	 * index tells the axis.
	 */
	public final boolean onEffectEvent(final Actor a, final int index, final int type) {
		switch (a.data[2]) {
			case 1:
				// Event 9 on the x Movement during a jump means the player reached the far column
				// edge, so it now holds that wall.
				if (type == 9 && index == 15 && state == 2) {
					JumpScreen self = this;

					// Landed on the other wall
					switch (currentLane) {
			       		case LEFT:
							self.currentLane = RIGHT;
							self.state = 1;
			    			self.playerActor.listener = null;

							self.playerActor.setSprite(self.holdRightSprite);
				            self.playerActor.setRight(Game.screenWidth - columnMargin);
							// The shield sprite gets transform 4 on the right wall and 3 on the
							// left.
							self.shieldActorSprite.setTransform(4);
				            break;
			    		case RIGHT:
							self.currentLane = LEFT;
							self.state = 1;
			    			self.playerActor.listener = null;

							self.playerActor.setSprite(self.holdLeftSprite);
				            self.playerActor.setLeft(columnMargin);
							self.shieldActorSprite.setTransform(3);
			    			break;
			    		default:
			    			break;
	    			}

	    			// The horizontal effect is cleared, and with the listener gone no further
	    			// effect events for the player arrive until the next jump.
	    			self.playerActor.setEffectX(null);

			        self.cursorActor.remove();
			        self.aimActor.remove();

					// False is returned after this handler has replaced or cleared the effect that
					// fired. The arrow case does the same.
					return false;
				}
				// Event 9 on the y Movement from newGame ends the entry rise, and the player
				// starts holding the left wall.
				if (type == 9 && index == 16 && state == 4) {
					state = 1;
				}
				break;
			case KIND_ARROW:
				if (type == 9 && index == 15) {
					((Movement)a.effectX).stop();
					launchArrow(a);
					return false;
				}
				break;
			case KIND_BAR:
				// On event 8 of its vertical effect the bar switches to barBounceSprite, which
				// plays once and chains to barSprite.
				if (type == 8 && index == 16) {
					a.setSprite(barBounceSprite.copy());
				}
				break;
			default:
				break;
		}
		
		return true;
	}

	/**
	 * Runs on each actor update. It keeps the aim marker and cursor on the player and adjusts
	 * arrow drag.
	 */
	public final boolean onActorUpdate(final Actor a) {
		switch (a.data[2]) {
			// Kind 2 is the aim marker. Its orbit is recentred on the player each update, and the
			// cursor is pinned to the player.
			case 2: {
				// Aim marker follows the player
				a.effectX.set(1022023, MainCanvas.toFixed(playerActor.pos[0]));
				a.effectY.set(1022023, MainCanvas.toFixed(playerActor.pos[1]));
				leaveSpark(a.pos[0], a.pos[1]);
				cursorActor.pos[0] = playerActor.pos[0];
				cursorActor.pos[1] = playerActor.pos[1];
				return true;
			}
			case KIND_ARROW: {
				// Slow the arrow down once it moves past the middle
				if ((a.pos[0] > Game.screenWidth/2 && a.effectX.get(3) > 0)
						|| (a.pos[0] < Game.screenWidth/2 && a.effectX.get(3) < 0)) {
					// launchArrow sets 905071 to -drag. Past the middle in the travel
					// direction it becomes +drag, the same switch updateCamera makes for the
					// player's jump.
					a.effectX.set(905071, drag);
				}
				break;
			}
			default:
				break;
		}
		return true;
	}

	/**
	 * Runs the collision rules for each kind, with outcomes set by state and by the post-hit and
	 * rage windows.
	 */
	public final boolean onCollision(final Actor a) {
		switch (a.data[2]) {
			case 3:
			case KIND_ARROW:
			case KIND_FLOATER:
			case KIND_BAR:
			case KIND_DROPPED_GEM:
				// Precedence makes this (!isRecovering && !isRaging) || (touching neither shield
				// nor player). The else branch runs only when the player is in the post-hit window
				// or raging and touches this actor. The actor is then destroyed instead of
				// costing a life.
				if (!isRecovering && !isRaging || !a.intersects(shieldActor) && !a.intersects(playerActor)) {
					// A touch while holding (state 1) costs a life, or ends the game at zero
					// lives, and still removes the enemy. A touch while jumping (state 2) is a
					// kill. In other states the touch is ignored.
					if (a.intersects(playerActor) && state != 3) {
						switch (state) {
							case 1:
								if (lives <= 0) {
									gameOver();
									return true;
								}
								loseLife();
								break;
							case 2:
								break;
							default:
								return true;
						}
						removeActor(a);
					}
					break;
				}
				removeActor(a);
				break;
			case 7:
			case 8:
			case 9:
			case 10:
				// Gems count only while holding or jumping.
				if (a.intersects(playerActor) && (state == 1 || state == 2)) {
					// Kinds 7 to 10 map to gem types 0 to 3 and to gemIconSprites of the same
					// index. The same type again extends the streak, and another type restarts it
					// at 1.
					final int gemType = a.data[2] - 7;
					// With lastGemType 2, a kind-9 gem raises gemCombo, while a kind-8 gem resets
					// it to 1 and makes type 1 the last type.
					if (gemType == lastGemType) {
						gemCombo++;
					} else {
						gemCombo = 1;
					}
					lastGemType = gemType;
					setCounterIcon("gems", gemIconSprites[gemType]);
					spawnPuff(a.pos[0], a.pos[1]);
					a.remove();
					showFloatingText("x" + gemCombo, a.pos[0], a.pos[1], 52);
					// Five gems of the same kind give an extra life
					if (gemCombo == 5) {
						addLife();
						gemCombo = 0;
						// The "+1" text is centred on the lives panel.
						showFloatingText("+1", livesPanel.getBounds()[0] + livesPanel.getBounds()[2]/2, livesPanel.getBounds()[1] + livesPanel.getBounds()[3]/2, 52);
					}
					setCounter("gems", gemCombo);
				}
				break;
			case KIND_SPIKE:
			case KIND_LEDGE:
				// A hazard is never removed by touching it. After one hit the post-hit window
				// stops it from hitting again.
				if (a.intersects(playerActor) && state != 3 && !isRecovering && !isRaging) {
					if (lives <= 0) {
						gameOver();
						break;
					}
					loseLife();
				}
				break;
			case KIND_BONUS:
				// Collected in any state but game over. The listener is cleared and the actorList
				// entry removed here, the same bookkeeping removeActor does.
				if (playerActor.intersects(a) && state != 3) {
					spawnPuff(a.pos[0], a.pos[1]);
					a.listener = null;
					a.remove();
					actorList.removeElement(a);
					showFloatingText("+1", a.pos[0], a.pos[1], 52);
					addLife();
				}
				break;
			default:
				break;
		}
		return true;
	}
	
	/**
	 * Removes the lives panel added by createLivesPanel.
	 */
	public final void cleanup() {
		livesPanel.remove();
	}

	/**
	 * Reads nothing from the stream and closes it.
	 */
	public final void loadState(final DataInputStream dis) throws IOException {
        dis.close();
	}

	/**
	 * Starts a new game only when nothing has been loaded.
	 */
	public final void onStart() {
		if (!isLoaded()) {
	        newGame();
		}
	}

	/**
	 * Rebuilds the screen through initGame, then resets progress and difficulty and places the
	 * player below the left wall.
	 */
	public final void newGame() {
        this.initGame();

		rageCombo = 0;
		height = 0;
		level = 0;
		// lives is zeroed and addLife then adds one, so the count, label and panel all start at
		// 1 together.
		lives = 0;
		addLife();
		
		enemyInterval = 88;
		hazardInterval = 88;
			
		enemyCap = 1;
		hazardCap = 1;
		
		targetScore = 10000;
		
		final JumpScreen self = this;

		self.playerActor = new Actor(self.holdLeftSprite);

		self.playerActor.data[2] = 1;
	    self.playerActor.setLeft(columnMargin);
		self.playerActor.setTop(Game.screenHeight);
	    self.playerActor.listener = self;
	
		self.insertActor(self.playerActor, 60);			
		
		// Player rises from below the screen
		final Effect eff = new Movement(self.playerActor, 16);
		// The player climbs at scrollSpeed until the y bound at 3/4 of screenHeight, which is 360
		// on a 480 px screen. onEffectEvent then switches state 4 to 1.
		eff.set(3, 0 - scrollSpeed);
		eff.set(10220222, 0);
		eff.set(4, 9);
		eff.set(1, Game.screenHeight/4*3);

		self.playerActor.setEffectY(eff);
		
		self.currentLane = LEFT;
		
		// State 4 is the entry rise. updateGame neither spawns nor scrolls in it, and keyPressed
		// ignores input.
		self.state = 4;

	}

	/**
	 * The save stream is opened and closed, then initGame rebuilds the sprites and layers.
	 */
	public final void resumeGame() throws IOException {
		final DataInputStream dis = game.openSaveStream();
        dis.close();

	    this.initGame();
	}

 	/**
 	 * The style is set before initSprites builds the sprites.
 	 */
 	private final void initGame() {
 		setStyle(MainCanvas.defaultStyle);
		this.initSprites();
	}

	/**
	 * Advances one game tick: spawns, world scroll, height, score and level-ups, then the base
	 * class update.
	 */
	public final boolean updateGame() {
		switch (state) {
	        case 1:
	        case 2: {
            	// Whichever spawner runs first can move lastSpawnHeight and block the other's
            	// spawnGap check this tick, so a coin flip shares the first turn.
            	if (MainCanvas.random(2) == 0) {
            		updateEnemySpawns();
            		updateHazardSpawns();
            	} else {
            		updateHazardSpawns();
            		updateEnemySpawns();
            	}

        	 	// Nothing on screen: force a spawn
        	 	if (activeEnemies == 0 && activeHazards == 0) {
        	 		if (MainCanvas.random(2) == 0) {
        	 			hazardDelay++;
        	 			updateHazardSpawns();
        	 		} else {
        	 			enemyDelay++;
        	 			updateEnemySpawns();
        	 		}
            	}

				if (shieldCount >= 10) {
					shieldCount = 0;
					spawnBonus();
				}

				final JumpScreen self = this;
				// While raging the world scrolls at fastScrollSpeed, except in the final 72-unit
				// part of the rage, when flag 32768 is set.
				final int speed = isRaging && !self.playerActor.hasFlag(32768) ? fastScrollSpeed : scrollSpeed;

	            self.borderLeft.scroll(speed);
	            self.borderRight.scroll(speed);
		    	self.foregroundLeft.scroll(speed * 2);
		    	self.foregroundRight.scroll(speed * 2);

	            final Enumeration enumeration = self.actorList.elements();
		    	while (enumeration.hasMoreElements()) {
					Actor tracked = (Actor)enumeration.nextElement();
					
					// Every tracked actor moves down by the same speed as the border layers.
					tracked.pos[1] += speed;

					switch (tracked.data[2]) {
			        	// Tracked actors move down by speed each tick. Arrows are pulled back by
			        	// speed/2, and their Gravity floor is moved by toFixed(speed/2) to follow.
			        	case KIND_ARROW: {
							tracked.pos[1] -= speed/2;
				        	tracked.effectY.set(21100213, tracked.effectY.get(21100213) + MainCanvas.toFixed(speed/2));
			        		continue;
			        	}
				        // The bar's Gravity floor is shifted by the full scroll step.
				        case KIND_BAR: {
							((Gravity)tracked.effectY).shift(speed);
			        		continue;
				        }
				        default:
				        	continue;
					}
		    	}
		    	
				// Raging ticks advance height and score by 2 instead of 1.
				self.height += self.isRaging ? 2 : 1;

				self.addScore(self.isRaging ? 2 : 1);
				
				// One level per 320 height units. Per level: hazardInterval falls by 2 down to 16
				// (88 reaches 16 at level 36) and enemyInterval by 8 down to 32 (level 7).
				// enemyCap rises by 1 on even levels up to 10 (level 18), and hazardCap every
				// fifth level up to 4 (level 15).
				if (self.height % 320 < (self.isRaging ? 2 : 1)) {
					self.level++;
					
					System.out.println("LEVEL UP " + self.level);

					self.hazardInterval -= 2;
					if (self.hazardInterval < 16) {
						self.hazardInterval = 16;
					}

					self.enemyInterval -= 8;
					if (self.enemyInterval < 32) {
						self.enemyInterval = 32;
					}
					
					if (self.level % 2 == 0 && self.enemyCap < 10) {
						self.enemyCap++;
					}

					if (self.level % 5 == 0 && self.hazardCap < 4) {
						self.hazardCap++;
					}
				}
		    	break;
	        }
	        default:
	        	break;
		}
		
		// The base update runs in every state, including entry and game over.
		return super.updateGame();

	}

	/**
	 * Keeps the shield on the player, adds a rage glow each call, and during a jump switches the
	 * player's drag past the middle.
	 */
	public final boolean updateCamera() {
		shieldActor.pos[0] = playerActor.pos[0];
		shieldActor.pos[1] = playerActor.pos[1];

		if (isRaging) {
			Actor glow = this.addGlow(playerActor);
			if (playerActor.hasFlag(32768)) {
				glow.setVariant(1);
			}
		}
		
		switch (state) {
	        case 2:
	        	// Slow the jump once the player has crossed the middle
	        	switch (currentLane) {
	        		case LEFT:
	        			if (playerActor.pos[0] > Game.screenWidth/2) {
	        				playerActor.effectX.set(905071, drag);
	        			}
	        			return true;
	        		case RIGHT:
	        			if (playerActor.pos[0] < Game.screenWidth/2) {
	        				playerActor.effectX.set(905071, drag);
	        			}
	        			return true;
	        		default:
	        			return true;
	        	}
	        default:
		        break;
	    }
		
		return true;
	}
    
	/**
	 * Spawns a bonus only on the call that crosses targetScore. From 9999, adding 2 reaches 10001
	 * and spawns it; later calls start at or above 10000 and do not.
	 */
	private final void addScore(final int addend) {
		if (score < targetScore && score+addend >= targetScore) {
			spawnBonus();
		}

		score += addend;
    
		setCounter(game.getProperty("G_SCORE"), score);
	}
	
	/**
	 * Keys act only while holding a wall (state 1).
	 */
	public final void keyPressed(final int key) {
		final int gameAction = game.getGameAction(key);
		
		switch (state) {
		    case 1:
		    switch (gameAction) {
		    	// Game actions 6 and 17 go straight to loseLife, so its guards apply to them too.
		    	case 6:
		    	case 17:
		    		loseLife();
		    		return;
		    	case 8: {
				    final JumpScreen self = this;
			    	// A new jump restarts the kill multiplier.
			    	multiplier = 0;

					final Effect eff = new Movement(self.playerActor, 15);
					eff.set(1, columnMargin+tileSize/2);
					eff.set(0, Game.screenWidth-(columnMargin+tileSize/2));
					eff.set(4, 9);
					eff.set(10220222, 0);
					eff.set(905071, 0 - drag);
					self.playerActor.setEffectX(eff);		
					self.playerActor.listener = self;

					self.playerActor.setSprite(self.jumpSprite);
				    self.state = 2;
					
					if (self.currentLane == LEFT) {
						eff.set(10220220, hopSpeed);
					} else {
						eff.set(10220220, 0-hopSpeed);
					}
					
					final Effect jumpFall = new Gravity(self.playerActor);
					// The Gravity floor is the current y, so the liftSpeed hop brings the player
					// back to the height it left from.
					jumpFall.set(21100213, MainCanvas.toFixed(self.playerActor.pos[1]));
					jumpFall.set(21100214, 0);
					jumpFall.set(4, 9);
					jumpFall.set(10220220, liftSpeed);
					jumpFall.set(21100210, gravity);
				    self.playerActor.setEffectY(jumpFall);	

                    // Kind 2 marks the hidden aim marker. Two Orbit effects, one per axis, centre
                    // it on the player, and onActorUpdate keeps them centred there.
                    final Actor aim = new Actor(self.sparkSprite.copy());
		
				    aim.sprite.resetFrame();

			        aim.pos[0] = self.playerActor.pos[0];
			        aim.pos[1] = self.playerActor.pos[1];   
		
					aim.listener = self;

					aim.data[2] = 2;

			        aim.hide();
	                
	                Effect orbit = new Orbit(aim, 15);
	                orbit.set(1022022, MainCanvas.toFixed(cellSize/2));
	                orbit.set(10220220, MainCanvas.toFixed(24));
	                orbit.set(1022023, MainCanvas.toFixed(self.playerActor.pos[0]));
	        	    aim.setEffectX(orbit);

	                orbit = new Orbit(aim, 16);
	                orbit.set(1022022, MainCanvas.toFixed(cellSize/2));
	                orbit.set(10220220, MainCanvas.toFixed(24));
	                orbit.set(1022023, MainCanvas.toFixed(self.playerActor.pos[1]));
	        		aim.setEffectY(orbit);

	        	    self.insertActor(aim, 59);
	        	    self.aimActor = aim;

	                self.leaveSpark(aim.pos[0], aim.pos[1]);
				
	                // The cursor is pinned to the player by onActorUpdate and removed on landing.
	                self.cursorActor = new Actor(self.cursorSprite);
			        self.cursorActor.pos[0] = self.playerActor.pos[0];
			        self.cursorActor.pos[1] = self.playerActor.pos[1];
	    	        self.insertActor(self.cursorActor, 58);
		    		return;
		    	}
		    	default: 
		    		return;
		    	}
		    default:
		    	break;
		}
    }

    public final void keyReleased(int key) {
	    game.getGameAction(key);
    }

	/**
	 * Stores the theme setting in the static field that refreshTheme plays.
	 */
	public final void loadTheme() {
		themeIndex = game.getSetting("theme");
	}

	public final void refreshTheme() {
		if (state == 23010805) {
			return;
		}

		Game.playTheme(themeIndex, 0);
	}

    public final int getScore() {
    	return score;
    }

	public final boolean pauseGame() {
        showPauseMenu();
        return false;
	}

    /**
     * Clears this screen's score field before the base class resets its own.
     */
    public final void resetScore() {
        score = 0;
        super.resetScore();
    }

	/**
	 * Extends the view upward by the header: with headerHeight 20 on a 240 px screen, the viewport
	 * starts 20 px above the view rect's top and is 260 px tall.
	 */
	public final Bounds getCanvas() {
		return new Viewport(getViewRect()[0], getViewRect()[1]-BaseScreen.headerHeight, Game.screenWidth, Game.screenHeight+BaseScreen.headerHeight);
	}
	
}
