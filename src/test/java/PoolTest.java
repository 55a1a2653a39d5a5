/*
 * Each test starts its own headless emulator through Phone and drives the Pool MIDlet with key
 * taps, soft-key commands and records written into the "Game" store. Results are checked in two
 * ways: by counting pixels of one exact colour in a rectangle of the 176x176 screen, or by saving
 * and reading back the game record. A few tests build Patroller, Cushion and Puck objects directly
 * and step them by hand. Waits poll with Phone.waitFor, so a check fails only after its 15 s
 * timeout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of shared/JOBS.md, through the Pool MIDlet as MicroEmulator runs it. */
public class PoolTest {
	/**
	 * Colours are 0xRRGGBB, because Phone.screen() masks off alpha and count() compares pixels for
	 * exact equality.
	 */
	static final int CUE = 0xFFFFFF, MARKER = 0xDDDDDD, BACKDROP = 0x1E325A, POINTER = 0xFFDC00,
			METER = 0xF0A000, BALL = 0xC81E1E;

	Phone phone;

	@Before
	public void start() {
		// JUnit runs this before every test, so no test sees another's Phone.
		phone = new Phone();
	}

	@Test
	public void startShowsMenuAndNewGameShowsTable() {
		assertTrue(phone.count(BACKDROP, 0, 0, 176, 176) > 0);
		pointerOn(0);

		phone.tap(phone.code(Canvas.FIRE));
		Phone.waitFor("the table", () -> phone.current() == phone.pool.poolCanvas);
		// the loop paints the cue ball and ten object balls, 11 px squares, on the table
		Phone.waitFor("the balls", () -> phone.count(CUE, 4, 18, 168, 154) == 121
				&& phone.count(BALL, 4, 18, 168, 154) > 9 * 121); // the rows overlap by 1 px
		assertEquals(0, phone.pool.poolCanvas.score);
		// The 36x11 header strip holds one 11x11 cue-coloured square per life: 3 lives give 3 *
		// 121 = 363 pixels.
		assertEquals(3 * 121, phone.count(CUE, 60, 2, 36, 11)); // three lives in the header
		assertTrue(phone.count(MARKER, 0, 14, 176, 5) > 0);
	}

	@Test
	public void aboutOnTheTableShowsRulesThenTable() {
		phone.choose(0);
		Phone.waitFor("the table", () -> phone.current() == phone.pool.poolCanvas);
		phone.command("About");
		Phone.waitFor("the rules", () -> phone.current() instanceof Alert);
		assertTrue(((Alert) phone.current()).getString().contains("Rules"));
		phone.command("OK");
		Phone.waitFor("the table again", () -> phone.current() == phone.pool.poolCanvas);
	}

	@Test
	public void menuShowsHighScoreOverBackdrop() {
		ScoreStore.saveHighScore(120);
		// "High Score: 120", grey blended into the backdrop, centred 35 px below the middle
		assertTrue(phone.count(BACKDROP, 30, 123, 116, 14) < 116 * 14 - 100);
	}

	/** Waits for the menu's pointer on an entry (the backdrop puts it 8 px in). */
	void pointerOn(int entry) {
		// An 8x8 square is 64 pixels, all of which must be pointer colour. Entries lie 19 px apart
		// from y 32, so entry 2 is checked at y 70.
		Phone.waitFor("the pointer on entry " + entry, () -> phone.count(POINTER, 31, 32 + 19 * entry, 8, 8) == 64);
	}

	@Test
	public void menuKeysMoveThePointerAndWrap() {
		// From entry 0, UP wraps to 3 and DOWN wraps back. KEY_NUM8 moves down and KEY_NUM2 moves
		// up, also wrapping from 0 to 3.
		phone.tap(phone.code(Canvas.UP));
		pointerOn(3);
		phone.tap(phone.code(Canvas.DOWN));
		pointerOn(0);
		phone.tap(Canvas.KEY_NUM8);
		pointerOn(1);
		phone.tap(Canvas.KEY_NUM2);
		pointerOn(0);
		phone.tap(Canvas.KEY_NUM2);
		pointerOn(3);
	}

	@Test
	public void arrowsMoveTheAimMarkerRoundTheBorder() {
		phone.choose(0);
		Phone.waitFor("the table", () -> phone.current() == phone.pool.poolCanvas);
		// The key is pressed without a release so that it stays held while the marker travels.
		phone.display.keyPressed(phone.code(Canvas.RIGHT));
		Phone.waitFor("the marker down the right rail", () -> phone.count(MARKER, 172, 40, 4, 130) > 0);
		phone.display.keyReleased(phone.code(Canvas.RIGHT));
		// Once the marker is down the right rail, none of it is left on the top rail strip at y 14
		// to 18.
		assertEquals(0, phone.count(MARKER, 0, 14, 176, 5));
	}

	@Test
	public void aimMarkerSpeedsUpWhileHeldAndTurnsAtTheCorner() {
		Patroller aim = new Patroller(0, 14, 400, 176);
		aim.state = Patroller.STATE_FORWARD;
		// Steps 0 to 13 move 1 px, 14 to 33 move 4 px and later ones 7 px. The turn downwards
		// leaves posX at 395.
		int[] steps = new int[40];
		for (int i = 0; i < steps.length; i++) {
			int x = aim.posX;
			aim.update();
			steps[i] = aim.posX - x;
		}
		assertEquals(1, steps[13]);
		assertEquals(4, steps[14]);
		assertEquals(4, steps[33]);
		assertEquals(7, steps[34]);
		while (aim.direction == Patroller.dirRight)
			aim.update();
		assertEquals(Patroller.dirDown, aim.direction);
		assertEquals(395, aim.posX);
	}

	@Test
	public void ballInTheCornerOfTwoRailsIsReflectedOnce() {
		Cushion[] rails = { new Cushion(4, 14, 4, 100, 101), new Cushion(0, 18, 100, 18, 102),
				new Cushion(172, 14, 172, 100, 103) };
		Puck ball = new Puck(Image.createImage(11, 11), 11, 11);
		ball.moveTo(3, 3); // its centre is 4 px from the first two rails
		ball.velX = -1000;
		// A second reflection by the other rail would flip velX back to -1000. The loop therefore
		// checks 1000 after each of three frames.
		for (int frame = 0; frame < 3; frame++) {
			for (int i = 0; i < rails.length; i++)
				rails[i].collideBall(ball);
			assertEquals(1000, ball.velX);
		}
	}

	@Test
	public void holdingFireFillsTheMeterAndReleaseShootsAtTheMarker() throws Exception {
		phone.choose(0);
		Phone.waitFor("the table", () -> phone.current() == phone.pool.poolCanvas);
		phone.display.keyPressed(phone.code(Canvas.FIRE));
		// 440 is the meter's pixel count when full. The 100 ms sleep that follows checks that it
		// stays full while FIRE is held.
		Phone.waitFor("a full meter", () -> phone.count(METER, 100, 2, 50, 10) == 440);
		Thread.sleep(100);
		assertEquals(440, phone.count(METER, 100, 2, 50, 10));
		phone.display.keyReleased(phone.code(Canvas.FIRE));
		// the marker stands straight above the cue ball
		int[] y = new int[1];
		// Positions are stored in thousandths of a pixel, so 118000 is the cue ball's 118 px rest
		// height. A smaller y means it moved up, towards the marker.
		Phone.waitFor("the cue ball to move", () -> (y[0] = phone.saved().y[0]) != 118000);
		assertTrue(y[0] < 118000);
		assertEquals(0, phone.count(METER, 100, 2, 50, 10));
	}

	@Test
	public void exitSavesKeepsABeatenHighScoreAndShowsAFreshRack() {
		Phone.Game game = new Phone.Game();
		game.score = 70;
		game.visible[5] = false;
		phone.continueWith(game);
		// Overwriting the record with a default game means the values read after Exit can only
		// come from Exit's own save.
		new Phone.Game().write();
		phone.command("Exit");
		Phone.waitFor("the menu", () -> phone.current() instanceof ScoreScreen);
		assertEquals(70, ScoreStore.getHighScore());
		Phone.Game saved = Phone.Game.read();
		assertEquals(70, saved.score);
		assertFalse(saved.visible[5]);
		// After Exit the canvas holds a fresh rack: score 0 and ball 5 back on the table.
		assertEquals(0, phone.pool.poolCanvas.score);
		assertTrue(phone.saved().visible[5]);
	}

	@Test
	public void continueLoadsTheSavedGame() throws Exception {
		Phone.Game game = new Phone.Game();
		game.score = 50;
		game.lives = 2;
		game.visible[4] = false;
		phone.continueWith(game);
		assertEquals(50, phone.pool.poolCanvas.score);
		Phone.waitFor("two lives", () -> phone.count(CUE, 60, 2, 36, 11) == 2 * 121);
		// Saving straight after loading must reproduce the written record byte for byte.
		assertArrayEquals(game.bytes(), phone.saved().bytes());
	}

	@Test
	public void infoShowsTheRulesAndReturnsToTheMenu() {
		phone.choose(2);
		Phone.waitFor("the rules", () -> phone.current() instanceof Alert);
		assertTrue(((Alert) phone.current()).getString().contains("Rules"));
		phone.command("OK");
		Phone.waitFor("the menu", () -> phone.current() instanceof ScoreScreen);
	}

	@Test
	public void quitEndsTheMidlet() {
		phone.choose(3);
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.pool);
	}

	@Test
	public void pauseSavesAndResumeGoesBackToTheTable() throws Exception {
		Phone.Game game = new Phone.Game();
		game.score = 40;
		phone.continueWith(game);
		// As with Exit, this write makes the later read prove that pauseApp saved the game.
		new Phone.Game().write();
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(40, Phone.Game.read().score);
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals(40, phone.pool.poolCanvas.score);
		assertSame(phone.pool.poolCanvas, phone.current());
	}

	@Test
	public void highScoreIsRecordOneOfScores() throws Exception {
		assertEquals(0, ScoreStore.getHighScore());
		ScoreStore.saveHighScore(120);
		byte[] record = RecordStore.openRecordStore("Scores", false).getRecord(1);
		// The score is stored as a big-endian 4-byte int, the layout DataOutputStream.writeInt
		// produces.
		assertArrayEquals(new byte[] { 0, 0, 0, 120 }, record);
		assertEquals(120, ScoreStore.getHighScore());
	}
}
