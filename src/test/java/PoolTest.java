import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The jobs of shared/JOBS.md, through the Pool MIDlet as MicroEmulator runs it. */
public class PoolTest {
	static final int CUE = 0xFFFFFF, MARKER = 0xDDDDDD, BACKDROP = 0x1E325A, POINTER = 0xFFDC00;

	Phone phone;

	@Before
	public void start() {
		phone = new Phone();
	}

	@Test
	public void startShowsMenuAndNewGameShowsTable() throws Exception {
		assertTrue(phone.count(BACKDROP, 0, 0, 176, 176) > 0);
		assertTrue(phone.count(POINTER, 0, 0, 176, 176) > 0);

		phone.tap(phone.code(Canvas.FIRE));
		Phone.waitFor("the table", () -> phone.current() == phone.pool.poolCanvas);
		Phone.Game g = phone.saved();
		for (int i = 0; i < 11; i++)
			assertTrue(g.visible[i]);
		assertEquals(3, g.lives);
		assertEquals(0, g.score);
		assertEquals(3 * 121, phone.count(CUE, 60, 2, 36, 11)); // three lives in the header
		assertTrue(phone.count(MARKER, 0, 14, 176, 5) > 0);

		int y = g.y[0];
		phone.tap(phone.code(Canvas.FIRE));
		Phone.waitFor("the cue ball to move", () -> phone.saved().y[0] < y);
	}

	@Test
	public void aboutOnTheTableShowsRulesThenTable() {
		phone.tap(phone.code(Canvas.FIRE));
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
}
