/*
 * Runs the prote sketch without a window by swapping its graphics for an off-screen Java2D canvas,
 * then calls draw() directly to walk the state machine through splash, story text, day card, waves
 * and the closing screen. Input is imitated by writing the sketch's public fields such as
 * keyPressed, key, mousePressed and mouseX before a frame. The helpers step a fixed number of
 * frames or step until a condition holds, install a wave with no fade, and count bright pixels to
 * show that text was drawn.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;

/**
 * Drives prote's own setup() and draw() frame by frame, with no window: the sketch draws into an
 * off-screen Java2D canvas of the game's size.
 */
public class ProteTest {

	/**
	 * The sketch under test, built fresh by start() before each test, so state from one test never
	 * reaches another.
	 */
	prote sketch;

	@BeforeEach
	void start() {
		sketch = new prote();
		// The size is set before setup() runs, because the sketch reads width and height as it
		// draws.
		sketch.width = 1280;
		sketch.height = 720;
		// Called before setup(), which loads the fonts, image and sounds that the first test
		// checks.
		sketch.sketchPath();
		PGraphicsJava2D g = new PGraphicsJava2D();
		g.setParent(sketch);
		// A non-primary canvas is not tied to a display surface, so no window opens.
		g.setPrimary(false);
		g.setSize(1280, 720);
		// The canvas is opened for drawing here because no draw loop calls beginDraw() on it.
		g.beginDraw();
		// The sketch's drawing and pixel calls go to this canvas from now on.
		sketch.g = g;
		sketch.setup();
	}

	void frames(int n) {
		for (int i = 0; i < n; i++)
			sketch.draw();
	}

	/** Draws frames until done holds, holding the pointer on target where there is one. */
	void until(BooleanSupplier done, prote.Sprite target) {
		// The frame counter turns a condition that never holds into a failed assertion after 1000
		// frames instead of a hang.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue(i < 1000, "not done after 1000 frames");
			// The pointer is moved before every frame because the target moves from frame to
			// frame.
			if (target != null) {
				sketch.mouseX = target.x;
				sketch.mouseY = target.y;
			}
			sketch.draw();
		}
	}

	/** Starts the wave labelled day, as a fade hands it control. */
	prote.PlayState play(int day) {
		// PlayState is an inner class, so it is built against this sketch instance and installed
		// at once, with no fade in front.
		prote.PlayState play = sketch.new PlayState(day);
		sketch.gsm.setState(play);
		return play;
	}

	prote.State state() {
		return sketch.gsm.getState();
	}

	/** The state a fade in progress hands control to. */
	prote.State next() {
		// The cast fails with ClassCastException when no fade is in progress.
		return ((prote.FadeState) state()).next;
	}

	/** How many pixels in the given rows are near white. */
	int whitePixels(int fromY, int toY) {
		// loadPixels() copies the canvas into pixels, which is read row by row at index y * width
		// + x.
		sketch.loadPixels();
		int n = 0;
		for (int y = fromY; y < toY; y++)
			for (int x = 0; x < sketch.width; x++)
				if (sketch.brightness(sketch.pixels[y * sketch.width + x]) > 200) n++;
		return n;
	}

	@Test
	void startLoadsEverythingAndShowsTheSplash() throws Exception {
		// settings() calls size(), which PApplet accepts only while its private insideSettings
		// flag is set, so the flag is set by reflection to read the requested size and renderer
		// back.
		var inside = PApplet.class.getDeclaredField("insideSettings");
		inside.setAccessible(true);
		inside.set(sketch, true);
		sketch.settings();
		assertEquals(1280, sketch.sketchWidth());
		assertEquals(720, sketch.sketchHeight());
		assertEquals(PApplet.P2D, sketch.sketchRenderer());

		assertEquals(PApplet.HSB, sketch.g.colorMode);
		assertEquals(64, sketch.font.getSize());
		assertEquals(32, sketch.font2.getSize());
		assertTrue(sketch.light.width > 0);
		assertNotNull(sketch.bulletSound);
		assertNotNull(sketch.absorbSound);
		assertNotNull(sketch.tristam);
		assertInstanceOf(prote.SplashState.class, state());
	}

	@Test
	void splashShows300FramesThenFadesIntoTheFirstStory() {
		until(() -> !(state() instanceof prote.SplashState), null);
		assertEquals(300, sketch.t);
		prote.TextState text = assertInstanceOf(prote.TextState.class, next());
		assertEquals(prote.Level.strings[0], text.str);
	}

	@Test
	void fadeDrawsTheOutgoingThenTheIncomingStateAndHandsOver() {
		int[] renders = new int[2];
		// Anonymous subclasses count their render() calls, so the test can see which state the
		// fade draws on each frame.
		sketch.gsm.setState(sketch.new StoryState() {
			public void render() { renders[0]++; }
		});
		prote.State incoming = sketch.new GameOver() {
			public void render() { renders[1]++; }
		};
		sketch.gsm.setState(sketch.new FadeState(incoming));
		// For the first 29 frames the fade draws only the outgoing state. For the next 30 it draws
		// only the incoming one, and the 60th frame hands control over.
		frames(29);
		assertArrayEquals(new int[] {29, 0}, renders);
		frames(30);
		assertArrayEquals(new int[] {29, 30}, renders);
		assertInstanceOf(prote.FadeState.class, state());
		sketch.draw();
		assertSame(incoming, state());
	}

	@Test
	void storyTypesOneCharacterEveryTwoFramesOneLineAtATime() {
		prote.TextState text = sketch.new TextState(1);
		sketch.gsm.setState(text);
		frames(10);
		// str2 holds the typed part of the current line, and str the text still to come.
		assertEquals("Mother", text.str2);
		// Once a line is fully typed, str is cut to start at the next line and str2 empties.
		until(() -> text.str.startsWith("Daughter"), null);
		assertEquals("", text.str2);
		frames(2);
		assertEquals("D", text.str2);
		until(() -> state() != text, null);
		assertInstanceOf(prote.StoryState.class, next());
	}

	@Test
	void aHeldKeySkipsTheStory() {
		sketch.gsm.setState(sketch.new TextState(0));
		// Pressing any key during the story goes straight to the fade, after a single frame.
		sketch.keyPressed = true;
		sketch.key = ' ';
		sketch.draw();
		assertInstanceOf(prote.StoryState.class, next());
	}

	@Test
	void aKeyOnTheLastLineOfAStoryWithNoFinalNewlineRunsOnToTheDayCard() {
		prote.TextState text = sketch.new TextState(4);
		sketch.gsm.setState(text);
		// Where typing stands once the earlier lines are cut off.
		text.str = text.str.substring(text.str.lastIndexOf('\n') + 1);
		text.strCount = 0;
		// The fade keeps drawing the text with its frame count frozen: on an even count typing
		// goes on one character a frame.
		until(() -> text.str2.startsWith("[Mother") && text.t % 2 == 1, null);
		sketch.keyPressed = true;
		until(() -> state() instanceof prote.StoryState, null);
	}

	@Test
	void dayCardShowsTheDayThenFadesIntoItsWave() {
		sketch.currentDay = 2;
		sketch.gsm.setState(sketch.new StoryState());
		// The card stays up for 60 frames, and the 61st starts the fade into the wave for the
		// following day.
		frames(60);
		assertInstanceOf(prote.StoryState.class, state());
		assertTrue(whitePixels(300, 420) > 0);
		sketch.draw();
		prote.PlayState play = assertInstanceOf(prote.PlayState.class, next());
		assertEquals(3, play.day);
		// Day 3 brings a wave of 20 enemies.
		assertEquals(20, play.enemySize);
	}

	@Test
	void waveCountsDownThenEnemiesComeAndFallToBullets() {
		prote.PlayState play = play(1);
		// For the first 180 frames the countdown runs and no enemy is alive.
		frames(180);
		assertTrue(play.enemies.enemies.stream().noneMatch(e -> e.alive));
		until(() -> play.enemyCreated == 1, null);
		prote.Enemy enemy = play.enemies.enemies.get(0);
		assertTrue(enemy.alive);
		assertTrue(enemy.x > sketch.width);
		assertEquals(0, enemy.type);

		sketch.mousePressed = true;
		int hp = enemy.hp;
		// Holding the mouse with the pointer on the enemy fires bullets until one hits it. Each
		// hit takes one hp and leaves the enemy to the right of the pointer.
		until(() -> enemy.hp < hp, enemy);
		assertEquals(hp - 1, enemy.hp);
		assertTrue(enemy.isHit);
		assertTrue(enemy.x > sketch.mouseX);
		until(() -> !enemy.alive, enemy);
		assertEquals(1, sketch.enemyKilled);
		assertTrue(sketch.isShaking);

		// Setting the kill count to the wave size ends the wave on the next frame. currentDay
		// moves to 1 and the fade leads into the second story.
		sketch.enemyKilled = play.enemySize;
		sketch.draw();
		assertEquals(1, sketch.currentDay);
		prote.TextState text = assertInstanceOf(prote.TextState.class, next());
		assertEquals(prote.Level.strings[1], text.str);
	}

	@Test
	void aSpawnTickWithTheWholePoolAliveCountsNoEnemy() {
		prote.PlayState play = play(3);
		// Setting count to 59 puts a spawn tick within the next 50 frames, and all 20 pool slots
		// are filled so that tick finds none free.
		play.count = 59;
		for (int i = 0; i < 20; i++)
			play.enemies.create(1380, 300);
		frames(50);
		assertEquals(0, play.enemyCreated);
	}

	@Test
	void uAndJMoveThePlayer() {
		prote.PlayState play = play(1);
		int y = play.s.y;
		sketch.keyPressed = true;
		// Both lower and upper case keys are accepted: u moves the player up and J moves it down.
		sketch.key = 'u';
		frames(20);
		assertTrue(play.s.y < y - 30);
		y = play.s.y;
		sketch.key = 'J';
		frames(20);
		assertTrue(play.s.y > y + 30);
	}

	@Test
	void theDayCapsTheEnemyTypes() {
		for (int day = 0; day < 3; day++) {
			sketch.currentDay = day;
			prote.EnemyManager manager = sketch.new EnemyManager();
			// Twenty creations per day sample the random type choice.
			for (int i = 0; i < 20; i++)
				assertTrue(manager.create(1380, 300).type <= day);
		}
	}

	@Test
	void anEnemyPastTheLeftEdgeRestartsTheDay() {
		sketch.currentDay = 3;
		prote.PlayState play = play(4);
		// An enemy at x = 1 crosses the left edge within one frame. The wave restarts with its
		// countdown back at 240 and currentDay unchanged.
		play.enemies.create(1, 300);
		sketch.draw();
		prote.PlayState restarted = assertInstanceOf(prote.PlayState.class, state());
		assertNotSame(play, restarted);
		assertEquals(240, restarted.count);
		assertEquals(4, restarted.day);
		assertEquals(3, sketch.currentDay);
	}

	@Test
	void shootingThePowerUpPowersUpTheFire() {
		prote.PlayState play = play(1);
		assertTrue(play.pu.x > sketch.width);
		assertFalse(play.s.pustate);
		sketch.mousePressed = true;
		until(() -> !play.pu.alive, play.pu);
		assertTrue(play.s.pustate);

		// Setting t to 1 and killing every bullet makes the next 10 frames count only fresh shots
		// aimed along the player's row.
		play.t = 1;
		sketch.bullets.bullets.forEach(b -> b.alive = false);
		sketch.mouseX = 1000;
		sketch.mouseY = play.s.y;
		frames(10);
		var fired = sketch.bullets.bullets.stream().filter(b -> b.alive).toList();
		assertEquals(5, fired.size());
		assertTrue(fired.stream().map(b -> b.c).distinct().count() > 1);
	}

	@Test
	void theSeventhDayEndsInTheThankYouScreen() {
		sketch.currentDay = 6;
		prote.PlayState play = play(7);
		sketch.enemyKilled = play.enemySize;
		// After 61 frames the final wave leads straight to GameOver, with currentDay at 7.
		frames(61);
		assertEquals(7, sketch.currentDay);
		assertInstanceOf(prote.GameOver.class, state());
		// The title stands above the charity text, which fills the middle of the screen.
		assertTrue(whitePixels(100, 200) > 0);
		assertTrue(whitePixels(300, 420) > 0);
	}
}
