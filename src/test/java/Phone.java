import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the Pool MIDlet in MicroEmulator run headless (record stores in memory, new
 * ones at each start) and drives it as a player and the phone do.
 */
final class Phone {
	final Pool pool;
	final DisplayAccess display;

	private int selected = 0;

	Phone() {
		Headless.main(new String[] { "--appclassloader", "system", "Pool" });
		pool = (Pool) MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		waitFor("the menu", () -> display.getCurrent() instanceof ScoreScreen);
	}

	/** Moves the menu's pointer down to an entry and chooses it with FIRE. */
	void choose(int entry) {
		for (; selected != entry; selected = (selected + 1) % 4)
			tap(code(Canvas.DOWN));
		tap(code(Canvas.FIRE));
	}

	/** Writes the game as the saved one, going back to the menu first, and chooses Continue. */
	void continueWith(Game game) {
		if (current() == pool.poolCanvas) {
			command("Exit");
			waitFor("the menu", () -> current() instanceof ScoreScreen);
		}
		game.write();
		choose(1);
		waitFor("the table", () -> current() == pool.poolCanvas);
	}

	/** Waits for the shot on the table to end and returns the game as it then stands. */
	Game settled() {
		waitFor("the shot to end", () -> {
			try {
				return !saved().moving();
			} catch (IllegalStateException e) {
				return false; // saved while a new rack was being laid out
			}
		});
		return saved();
	}

	Displayable current() {
		return display.getCurrent();
	}

	/** The key code of a game action (Canvas.FIRE, Canvas.UP, ...). */
	int code(int gameAction) {
		return pool.poolCanvas.getKeyCode(gameAction);
	}

	void tap(int keyCode) {
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}

	/** Gives the command labelled so on what is shown now, as its soft key does. */
	void command(String label) {
		Vector commands = display.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				display.commandAction(c, current());
				return;
			}
		}
		fail("no command " + label + " on " + current());
	}

	/** What the phone shows now, as 0xRRGGBB pixels by rows. */
	int[] screen() {
		Canvas c = pool.poolCanvas;
		Image image = Image.createImage(c.getWidth(), c.getHeight());
		display.paint(image.getGraphics());
		int[] pixels = new int[c.getWidth() * c.getHeight()];
		image.getRGB(pixels, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
		for (int i = 0; i < pixels.length; i++)
			pixels[i] &= 0xFFFFFF;
		return pixels;
	}

	/** Pixels of the given colour inside the rectangle. */
	int count(int colour, int x, int y, int w, int h) {
		int[] pixels = screen();
		int n = 0, width = pool.poolCanvas.getWidth();
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				if (pixels[j * width + i] == colour)
					n++;
		return n;
	}

	/** Saves the game as it stands now, as pauseApp and Exit do, and reads the record back. */
	Game saved() {
		pool.poolCanvas.saveGame();
		return Game.read();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Record 1 of the "Game" store, in the layout that BilliardCanvas.saveGame() writes. */
	static final class Game {
		int[] x = new int[11], y = new int[11], velX = new int[11], velY = new int[11];
		boolean[] visible = new boolean[11];
		int lives = 3, score, shotsWithoutPocket;
		boolean wasMoving, didCollide;

		/** All balls at rest and visible: the cue ball low in the middle, the others in a row. */
		Game() {
			ball(0, 82, 120, 0, 0);
			for (int i = 1; i < 11; i++)
				ball(i, 12 + 13 * i, 70, 0, 0);
		}

		/** Places a ball, in pixels of the table's layer, moving by vx, vy thousandths a frame. */
		Game ball(int i, int px, int py, int vx, int vy) {
			x[i] = px * 1000;
			y[i] = py * 1000;
			velX[i] = vx;
			velY[i] = vy;
			visible[i] = true;
			return this;
		}

		static Game read() {
			Game g = new Game();
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(
						RecordStore.openRecordStore("Game", true).getRecord(1)));
				for (int i = 0; i < 11; i++) {
					g.x[i] = in.readInt();
					g.y[i] = in.readInt();
					g.velX[i] = in.readInt();
					g.velY[i] = in.readInt();
					g.visible[i] = in.readBoolean();
				}
				g.lives = in.readInt();
				g.score = in.readInt();
				g.shotsWithoutPocket = in.readInt();
				g.wasMoving = in.readBoolean();
				g.didCollide = in.readBoolean();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return g;
		}

		byte[] bytes() throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < 11; i++) {
				out.writeInt(x[i]);
				out.writeInt(y[i]);
				out.writeInt(velX[i]);
				out.writeInt(velY[i]);
				out.writeBoolean(visible[i]);
			}
			out.writeInt(lives);
			out.writeInt(score);
			out.writeInt(shotsWithoutPocket);
			out.writeBoolean(wasMoving);
			out.writeBoolean(didCollide);
			return bytes.toByteArray();
		}

		void write() {
			try {
				RecordStore rs = RecordStore.openRecordStore("Game", true);
				byte[] data = bytes();
				if (rs.getNumRecords() < 1)
					rs.addRecord(data, 0, data.length);
				else
					rs.setRecord(1, data, 0, data.length);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		boolean moving() {
			for (int i = 0; i < 11; i++)
				if (velX[i] != 0 || velY[i] != 0)
					return true;
			return wasMoving;
		}
	}
}
