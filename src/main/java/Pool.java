/*
 * Runs a pool game: each start either resumes the paused canvas or first keeps the finished game's
 * score if it beats the stored best, then resets the canvas and balls and shows a menu. The canvas
 * and menu are created once and reused. The canvas Exit command saves the game and goes back to
 * the menu through startApp, and About shows an info alert.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Pool extends MIDlet implements CommandListener {

	public Display display;
	public BilliardCanvas poolCanvas;
	public ScoreScreen mainMenu;
	public Alert infoAlert;

	/**
	 * Set by pauseApp and cleared on resume, so the next startApp only restores the canvas.
	 */
	private boolean paused = false;

	public void startApp() {
		// init the resources
		infoAlert = createInfoAlert();

		display = Display.getDisplay(this);

		// Returning here skips score saving and the reset, so the game in progress carries on.
		if (paused) {
			paused = false;
			display.setCurrent(poolCanvas);

			return;
		}

		// keep the best score of the previous game
		if (poolCanvas != null){
			int highScore = ScoreStore.getHighScore();

			// Example: a stored best of 40 and a score of 55 saves 55, while a score of 30 keeps
			// 40.
			if (poolCanvas.score > highScore) {
				ScoreStore.saveHighScore(poolCanvas.score);
			}
		}

		if (poolCanvas == null)
			initPoolCanvas();

		try {
			poolCanvas.resetGame();
			poolCanvas.createBalls();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// One target per menu entry, in the order of menuItemCoor; the canvas and the alert each
		// appear twice.
		Displayable[] subItems = new Displayable[] {poolCanvas, poolCanvas, infoAlert, infoAlert};

		if (mainMenu == null) {
			int menuItems = 4;

			// screen positions of the menu entries
			int[][] menuItemCoor = {
					{ 27, 28 },
					{ 27, 47 },
					{ 27, 66 },
					{ 27, 85 } };
			try {
				mainMenu = new ScoreScreen(display,
						"/spl-NCIE.png", "/mpoint.png", menuItems,
						menuItemCoor, subItems);
			} catch (IOException e) {
				e.printStackTrace();
			}
			mainMenu.pool = this;
		}
		display.setCurrent(mainMenu);
	}

	public void initPoolCanvas() {
		try {
			poolCanvas = new BilliardCanvas();
			poolCanvas.midlet = this;
			poolCanvas.startLoop();

			Command exitCommand = new Command("Exit", Command.EXIT, 0);
			Command infoCommand = new Command("About", Command.SCREEN, 0);

			poolCanvas.addCommand(exitCommand);
			poolCanvas.addCommand(infoCommand);
			poolCanvas.setCommandListener(this);
		} catch (Exception e) {

			System.out.println(e);
		}
	}

	public void pauseApp() {
		poolCanvas.saveGame();
		paused = true;
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Exit does not quit: with paused false, startApp records the high score, resets the game and
	 * shows the menu.
	 */
	public void commandAction(Command c, Displayable d) {
		if(c.getCommandType() == Command.EXIT) {
			poolCanvas.saveGame();
			startApp();
		}
		else if (c.getCommandType() == Command.SCREEN) {
			// The alert never times out, so the user dismisses it, and the display then returns to
			// the canvas.
			display.setCurrent(infoAlert, poolCanvas);
		}
	}

	private static Alert createInfoAlert() {
		Alert alert = new Alert("Info");
		alert.setTimeout(Alert.FOREVER);
		alert.setString("SimplePool 1.3." +
				" FREEWARE by Alex Smith.\n" +
				"Rules:\n" +
				"Pocket all color balls while" +
				" trying not to pocket the white one.\n" +
				"You lose one credit when\n" +
				"1) the white ball is pocketed;\n" +
				"2) no one ball has been pocketed for " +
				"three turns;\n" +
				"3) the white ball has not touched " +
				"any " +
				"other ball during the turn.\n" +
				"When three credits are lost, the game " +
				"is over.\n\n" +
				"To make a hit:\n" +
				"1) using the direction keys place the " +
				"pointer (white triangle)" +
				" where you want the white ball to go." +
				"\n2) Press and hold for a while the fire" +
				" key to specify the impact value\n\n" +
				"Please, send your comments to " +
				"feedback@games.example. Any feedback is highly appreciated!");

		return alert;
	}

	/**
	 * The only path here that calls notifyDestroyed; destroyApp itself does nothing.
	 */
	public void mainMenuScreenQuit() {
		destroyApp(true);

		notifyDestroyed();
	}

}
