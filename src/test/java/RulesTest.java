import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of play, each set up as a saved game that Continue loads and the table's loop plays
 * out. Positions are in pixels of the table's layer on the emulator's 176x176 canvas: the corner
 * pockets are centred at (4, 4), (172, 4), (172, 158) and (4, 158), and balls are 11 px wide.
 */
public class RulesTest {
	Phone phone;

	@Before
	public void start() {
		phone = new Phone();
	}

	/** The cue ball rolls into ball 3, which rolls on; nothing is pocketed. */
	static Phone.Game touch(int shotsWithoutPocket) {
		Phone.Game game = new Phone.Game().ball(0, 40, 120, 500, 0).ball(3, 60, 120, 0, 0);
		game.shotsWithoutPocket = shotsWithoutPocket;
		return game;
	}

	/** The cue ball rolls left into the cushion and back, touching no ball. */
	static Phone.Game miss() {
		return new Phone.Game().ball(0, 20, 120, -700, 0);
	}

	@Test
	public void pocketedBallsAddTheirValue() {
		phone.continueWith(new Phone.Game().ball(1, 30, 30, -2000, -2000).ball(2, 136, 30, 2000, -2000));
		Phone.Game g = phone.settled();
		assertFalse(g.visible[1] || g.visible[2]);
		assertEquals(30 + 10, g.score);
	}

	@Test
	public void pocketedCueBallCostsOneLifeAndIsPutBack() {
		phone.continueWith(new Phone.Game().ball(0, 25, 127, -2000, 2000));
		Phone.Game g = phone.settled();
		assertEquals(2, g.lives);
		assertTrue(g.visible[0]);
		assertEquals(83000, g.x[0]);
		assertEquals(118000, g.y[0]);
	}

	@Test
	public void shotWhoseCueBallTouchesNoBallCostsALife() {
		phone.continueWith(touch(0));
		Phone.Game g = phone.settled();
		assertEquals(3, g.lives);
		assertEquals(1, g.shotsWithoutPocket);
		assertTrue(g.x[3] > 70000);

		phone.continueWith(miss());
		g = phone.settled();
		assertEquals(2, g.lives);
		// it came back from the cushion and stayed on the table
		assertTrue(g.visible[0] && g.x[0] > 20000 && g.y[0] == 120000);
	}

	@Test
	public void threeShotsWithoutAPocketCostALife() {
		phone.continueWith(touch(2));
		Phone.Game g = phone.settled();
		assertEquals(2, g.lives);
		assertEquals(0, g.shotsWithoutPocket);

		phone.continueWith(touch(2).ball(1, 30, 30, -2000, -2000));
		g = phone.settled();
		assertEquals(3, g.lives);
		assertEquals(0, g.shotsWithoutPocket);
	}

	@Test
	public void tableRacksAgainWhenOneBallIsLeft() {
		Phone.Game game = new Phone.Game().ball(1, 30, 30, -2000, -2000);
		for (int i = 2; i < 11; i++)
			game.visible[i] = false;
		phone.continueWith(game);
		Phone.Game g = phone.settled();
		for (int i = 0; i < 11; i++)
			assertTrue(g.visible[i]);
		assertEquals(30, g.score);
	}

	/** Plays a lost last life with the given score, then presses a key on GAME OVER. */
	void gameOver(int score) {
		Phone.Game game = miss();
		game.lives = 1;
		game.score = score;
		phone.continueWith(game);
		assertEquals(0, phone.settled().lives);
		Phone.waitFor("GAME OVER", () -> phone.count(0x000000, 20, 85, 136, 20) > 0);
		phone.tap(phone.code(Canvas.FIRE));
		Phone.waitFor("the menu", () -> phone.current() instanceof ScoreScreen);
	}

	@Test
	public void gameOverGoesToTheMenuKeepingABeatenHighScore() {
		ScoreStore.saveHighScore(50);
		gameOver(120);
		assertEquals(120, ScoreStore.getHighScore());
		gameOver(90);
		assertEquals(120, ScoreStore.getHighScore());
	}
}
