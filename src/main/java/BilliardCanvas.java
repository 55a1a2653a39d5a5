/*
 * Runs a one-table billiards game on a MIDP GameCanvas. The constructor builds four rail segments,
 * four corner pockets and the aim marker, and createBalls racks a cue ball and nine object balls
 * into one LayerManager. The thread started by startLoop runs a frame loop. Each frame it steps
 * every visible ball, tests it against the pocket of its quadrant, the rails and the other balls,
 * reads the keys to steer the aim or charge and fire a shot, then paints. Fields such as
 * wasMoving, didCollide, ballSunk and shotsWithoutPocket carry state from frame to frame, so that
 * when every velocity reaches zero the end of the shot can apply penalties and respawn the cue
 * ball. The ball at index 0 of sprites is always the cue ball, and midlet must be set before the
 * loop can lose a life or end the game.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BilliardCanvas extends GameCanvas implements Runnable {

	/**
	 * True if any ball had a velocity last frame; run treats the change from moving to stopped as
	 * the end of a shot.
	 */
	private boolean wasMoving = false;
	/**
	 * Counts finished shots in a row that sank nothing; run takes a life when it reaches 3 and
	 * then resets it.
	 */
	private int shotsWithoutPocket = 0;
	/**
	 * Set during a shot when a ball-to-ball collision involves the cue ball (index 0); cleared
	 * when motion starts.
	 */
	private boolean didCollide = false;
	/**
	 * Set when any ball, the cue ball included, drops into a pocket during the current shot.
	 */
	private boolean ballSunk = false;
	/**
	 * Minimum frame time in milliseconds; run sleeps for whatever part of it the frame did not
	 * use.
	 */
	private int frameDelay = 8;
	/**
	 * Shot strength, charged 1 per frame while fire is held, from 0 to 44; also the pixel width of
	 * the power meter.
	 */
	private int power = 0;
	/**
	 * Converts power into cue ball speed; becomes 210 on screens taller than 220 px.
	 */
	private int launchForce = 140;
	private LayerManager scene;
	public Pool midlet;
	/**
	 * sprites holds Pucks with the cue ball first; pockets holds CircleTargets; cushions holds the
	 * four rail segments.
	 */
	private Vector sprites, pockets, cushions;
	/**
	 * When true, render also prints shotsWithoutPocket in the header.
	 */
	public boolean displayCount = false;
	private int lives = 3;
	public int score = 0;
	private int width = getWidth();
	private int height = getHeight();
	/**
	 * Layout in pixels: margin is how far each rail stops short of a corner, border is rail
	 * thickness, headerHeight is the top strip for score, lives and meter, and holeSize is the
	 * pocket diameter.
	 */
	private int margin = 23;
	private int border = 4;
	private int headerHeight = 14;
	private int holeSize = 24;
	/**
	 * Screen midlines; run uses them to decide which corner pocket a ball could be near.
	 */
	private int middleHeight = height / 2;
	private int middleWidth = width / 2;
	private Image livesImage;
	private Image meter;
	/**
	 * Aim marker; a shot sends the cue ball toward its posX/posY.
	 */
	private Patroller aim;

	public BilliardCanvas() throws IOException, MediaException {
		// true suppresses key events so input comes only from polling getKeyStates in handleKeys.
		super(true);
		if (height > 220) {
			launchForce = (int) (launchForce * 1.5);
		}
		livesImage = Image.createImage("/balls11x44.png");
		meter = Image.createImage("/scale.PNG");
		cushions = new Vector();

		// Each rail is a line inset by border from a screen edge and shortened by margin at both
		// ends, leaving the corners open for pockets. Tags 101 to 104 cannot clash with ball
		// indices, which also live in Puck.tag.
		Cushion leftRail = new Cushion(0 + border, headerHeight + margin, 0 + border,
				height - margin, 101);
		cushions.addElement(leftRail);
		Cushion topRail = new Cushion(margin, headerHeight + border, width - margin,
				headerHeight + border, 102);
		cushions.addElement(topRail);
		Cushion rightRail = new Cushion(width - border, headerHeight + margin, width
				- border, height - margin, 103);
		cushions.addElement(rightRail);
		Cushion bottomRail = new Cushion(margin, height - border, width - margin,
				height - border, 104);
		cushions.addElement(bottomRail);

		// The aim must exist before createBalls, which sets its colour.
		aim = new Patroller(0, headerHeight, width, height);
		createBalls();
		pockets = new Vector();
		CircleTarget p;
		// Each pocket is given the inner table corner minus holeSize/2. For the top-left pocket
		// that is (4 - 12, 14 + 4 - 12) = (-8, 6).
		p = new CircleTarget(border - holeSize / 2, headerHeight + border
				- holeSize / 2, holeSize);
		pockets.addElement(p);
		p = new CircleTarget(width - border - holeSize / 2, headerHeight
				+ border - holeSize / 2, holeSize);
		pockets.addElement(p);
		p = new CircleTarget(width - border - holeSize / 2, height - border
				- holeSize / 2, holeSize);
		pockets.addElement(p);
		p = new CircleTarget(border - holeSize / 2, height - border - holeSize
				/ 2, holeSize);
		pockets.addElement(p);
		render();
	}

	private void loseLife() {
		lives--;
		// Uses midlet, so it must be assigned first.
		Display.getDisplay(midlet).vibrate(400);
	}

	/**
	 * Counts visible balls, the cue ball included. After run re-places the cue ball, a count of 1
	 * means every object ball is down.
	 */
	private int countVisible() {
		int c = 0;
		Puck b;
		for (int i = 0; i < sprites.size(); i++) {
			b = (Puck) sprites.elementAt(i);
			if (b.isVisible())
				c++;
		}
		return c;
	}

	/**
	 * Centres the cue ball horizontally, two thirds of the way down, and moves it up 1 px at a
	 * time until it no longer touches any ball from index 1 on. On a 320 px screen it tries y =
	 * 214, then 213, and so on. The velocity is cleared so anyMoving sees the table at rest.
	 */
	private void placeBall(Puck cueBall) {
		int startX = width / 2 - (cueBall.getSize() / 2);
		boolean put = true;
		int b = 0;
		while (put) {
			cueBall.moveTo(startX, height - height / 3 - b);
			put = false;
			for (int i = 1; i < sprites.size(); i++) {
				if (cueBall.isNear((Puck) sprites.elementAt(i))) {
					put = true;
					break;
				}
			}
			b++;
		}
		cueBall.velX = 0;
		cueBall.velY = 0;
		cueBall.setVisible(true);
	}

	public final void resetGame() {
		lives = 3;
		score = 0;
	}

	/**
	 * Starts a new rack and clears the per-shot state. Nine object balls are placed in rows of 4,
	 * 3, 2 and 1 starting at height/7, each row 1 px tighter than a full ball size. nextFrame()
	 * picks the ball image. points is what the ball adds to score when pocketed.
	 */
	public final void createBalls() throws IOException {
		// Clears the per-shot state so a new rack starts with no pending penalty.
		shotsWithoutPocket = 0;
		wasMoving = false;
		ballSunk = false;
		didCollide = false;
		// Grey means ready to shoot; run turns the aim red while balls move.
		aim.color = 0xDDDDDD;
		sprites = new Vector();
		Image ballSource = Image.createImage("/ballsT.PNG");
		Puck sprite;
		// Frames are square, as wide as the strip is tall.
		int spriteSize = ballSource.getHeight();
		// Cue ball
		int startX = width / 2 - spriteSize / 2;
		sprite = new Puck(ballSource, spriteSize, spriteSize);
		// sprites is still empty here, so placeBall has nothing to avoid and keeps its first spot.
		placeBall(sprite);
		sprites.addElement(sprite);

		// Second Line
		sprite = new Puck(ballSource, spriteSize, spriteSize);
		// Neighbours in a row sit a full ball width plus 1 px apart. With spriteSize 12 and startX
		// 100, this row lands at x = 80, 93, 107 and 120.
		sprite.moveTo(startX - spriteSize / 2 - 1, height / 7);
		sprite.nextFrame();
		// points is set only on some balls; the rest keep whatever value Puck starts with.
		sprite.points = 30;
		sprites.addElement(sprite);

		sprite = new Puck(ballSource, spriteSize, spriteSize);
		sprite.moveTo(startX - spriteSize / 2 - spriteSize - 2, height / 7);
		sprite.nextFrame();
		sprite.nextFrame();
		sprites.addElement(sprite);

		sprite = new Puck(ballSource, spriteSize, spriteSize);
		sprite.moveTo(startX + spriteSize / 2 + 1, height / 7);
		sprite.nextFrame();
		sprite.nextFrame();
		sprites.addElement(sprite);

		sprite = new Puck(ballSource, spriteSize, spriteSize);
		sprite.moveTo(startX + spriteSize / 2 + spriteSize + 2, height / 7);
		sprite.nextFrame();
		sprite.nextFrame();
		sprites.addElement(sprite);

		// Third Line
		sprite = new Puck(ballSource, spriteSize, spriteSize);
		sprite.moveTo(startX, height / 7 + spriteSize - 1);
		sprite.nextFrame();
		sprite.points = 30;
		sprites.addElement(sprite);

		sprite = new Puck(ballSource, spriteSize, spriteSize);
		sprite.moveTo(startX - spriteSize - 1, height / 7 + spriteSize - 1);
		sprite.nextFrame();
		sprite.nextFrame();
		sprites.addElement(sprite);

		sprite = new Puck(ballSource, spriteSize, spriteSize);
		sprite.moveTo(startX + spriteSize + 1, height / 7 + spriteSize - 1);
		sprite.nextFrame();
		sprite.nextFrame();
		sprite.nextFrame();
		sprites.addElement(sprite);

		// Fourth Line
		sprite = new Puck(ballSource, spriteSize, spriteSize);
		sprite.moveTo(startX - spriteSize / 2 - 1, height / 7 + spriteSize * 2
				- 2);
		sprite.nextFrame();
		sprite.points = 30;
		sprites.addElement(sprite);

		sprite = new Puck(ballSource, spriteSize, spriteSize);
		sprite.moveTo(startX + spriteSize / 2 + 1, height / 7 + spriteSize * 2
				- 2);
		sprite.nextFrame();
		sprite.nextFrame();
		sprite.points = 30;
		sprites.addElement(sprite);

		// Fifth Line
		sprite = new Puck(ballSource, spriteSize, spriteSize);
		sprite.moveTo(startX, height / 7 + spriteSize * 3 - 3);
		sprite.nextFrame();
		sprite.points = 30;
		sprites.addElement(sprite);

		// The LayerManager is rebuilt so it holds only this rack. The cue ball is appended first,
		// so it is drawn above the others.
		scene = new LayerManager();
		for (int i = 0; i < sprites.size(); i++) {
			scene.append((Sprite) sprites.elementAt(i));
		}
	}

	/**
	 * Draws everything outside the playing area plus the aim: felt, pockets, rails, bevelled rail
	 * ends, and a header with score, lives and the power meter. It does not flush. paintScene
	 * later clips to the inner table, so the rails and header drawn here stay on screen between
	 * calls.
	 */
	private void render() {
		Graphics g = getGraphics();
		g.setClip(0, 0, width, height);
		g.setColor(0x7500);
		g.fillRect(0, headerHeight, width, height);
		int i = 0;
		CircleTarget p;
		try {
			// Vector.elementAt throws ArrayIndexOutOfBoundsException past the end. That exception
			// ends this loop and the similar loops below.
			while (true) {
				p = (CircleTarget) pockets.elementAt(i++);
				p.draw(g);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		g.setColor(0x044004);
		// The rail rectangles use the same geometry as the Cushion segments, e.g. the left rail
		// runs from y = margin + headerHeight to height - margin.
		g.fillRect(0, margin + headerHeight, border, height - 2 * margin
				- headerHeight);
		g.fillRect(margin, headerHeight, width - 2 * margin, border);
		g.fillRect(width - border, margin + headerHeight, border, height - 2
				* margin - headerHeight);
		g.fillRect(margin, height - border, width - 2 * margin, border);
		// Eight triangles bevel each rail end toward its pocket.
		g.fillTriangle(border, headerHeight + margin, 0, headerHeight + margin
				- border, 0, headerHeight + margin);
		g.fillTriangle(margin, headerHeight, margin, headerHeight + border,
				margin - border, headerHeight);
		g.fillTriangle(width - margin, headerHeight, width - margin,
				headerHeight + border, width - margin + border, headerHeight);
		g.fillTriangle(width, headerHeight + margin, width - border,
				headerHeight + margin, width, headerHeight + margin - border);
		g.fillTriangle(width, height - margin, width - border,
				height - margin, width, height - margin + border);
		g.fillTriangle(width - margin, height, width - margin, height - border,
				width - margin + border, height);
		g.fillTriangle(margin, height, margin, height - border, margin - border,
				height);
		g.fillTriangle(0, height - margin, border, height - margin, 0, height
				- margin + border);
		g.setColor(0);
		g.fillRect(0, 0, width, headerHeight);
		g.setColor(0xAAAAAA);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		g.drawString("Score: " + score, 2, 0, Graphics.LEFT | Graphics.TOP);
		if (displayCount) {
			g.drawString(Integer.toString(shotsWithoutPocket), 100, 0, Graphics.LEFT
					| Graphics.TOP);
		}
		// One 11x11 ball icon per remaining life, spaced 12 px apart from x = 60.
		for (int d = 0; d < lives; d++) {
			g.drawRegion(livesImage, 0, 0, 11, 11, Sprite.TRANS_NONE, 60 + d
					* 12, 2, 0);
		}
		// The meter image is cropped to power pixels wide, so it grows by 1 px per frame while
		// fire is held.
		g.drawRegion(meter, 0, 0, power, 10, Sprite.TRANS_NONE, 100, 2, 0);
		aim.draw(g);
	}

	public final void run() {
		Graphics g = getGraphics();
		long prevtime, currtime;
		while (true) {
			prevtime = System.currentTimeMillis();
			boolean moving;
			// At the start of motion the aim turns red and the cue ball's contact flag is cleared
			// for the new shot.
			if (moving = anyMoving()) {
				if (!wasMoving) {
					aim.color = 0xFF0808;
					didCollide = false;
					render();
				}
			} else if (wasMoving) {
				// Runs before cueBall.isVisible() is read, so a ball that left the screen counts
				// as gone.
				hideOutOfBounds();
				Puck cueBall = (Puck) sprites.elementAt(0);
				// Three shots in a row without pocketing a ball, or a shot where the cue ball
				// touched nothing, costs a life. This is skipped when the cue ball was itself sunk,
				// since that already cost one.
				if (ballSunk)
					shotsWithoutPocket = 0;
				else
					shotsWithoutPocket++;
				ballSunk = false;
				// For example, a third pocket-less shot in a row, or any shot where the cue ball
				// hit no ball, resets the counter and costs a life.
				if (shotsWithoutPocket == 3 || !didCollide) {
					shotsWithoutPocket = 0;
					if (cueBall.isVisible()) {
						loseLife();
					}
				}
				// The cue ball is respawned only while the game still has lives.
				if (!cueBall.isVisible() && lives > 0) {
					placeBall(cueBall);
				}
				aim.color = 0xDDDDDD;
				render();
				// Racks again once only the cue ball remains.
				if (countVisible() == 1) {
					try {
						createBalls();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			wasMoving = moving;
			// Every ball is marked unchecked. A ball cleared below as the second ball of a
			// collision is neither stepped nor tested again until the next frame, so one contact
			// is not resolved from both sides in the same frame.
			int a = 0;
			Puck sprite;
			try {
				while (true) {
					sprite = (Puck) sprites.elementAt(a++);
					sprite.unchecked = true;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			// i and j are incremented as each element is fetched, so i - 1 and j - 1 are the
			// current indices.
			int i = 0, j = 0;
			try {
				while (true) {
					sprite = (Puck) sprites.elementAt(i++);
					if (sprite.isVisible() && sprite.unchecked) {
						sprite.step();
						// Only the pocket of the ball's quadrant is tested, and only when the
						// centre is more than 50 px from both midlines. On a 240x320 screen the
						// top-left test needs x < 70 and y < 110.
						if (sprite.getCenterX() < middleWidth - 50
								&& sprite.getCenterY() < middleHeight - 50) {
							if (((CircleTarget) pockets.elementAt(0))
									.collidesWith(sprite)) {
								// Index 0 is the cue ball: sinking it costs a life and resets the
								// miss counter, while sinking any other ball adds its points.
								if (i - 1 == 0) {
									loseLife();
									shotsWithoutPocket = 0;
								} else
									score += sprite.points;
								sprite.velX = 0;
								sprite.velY = 0;
								// Hidden balls are skipped by stepping, collisions,
								// anyMoving-driven logic and countVisible.
								sprite.setVisible(false);
								ballSunk = true;
								render();
							}
						} else if (sprite.getCenterX() > middleWidth + 50
								&& sprite.getCenterY() < middleHeight - 50) {
							if (((CircleTarget) pockets.elementAt(1))
									.collidesWith(sprite)) {
								if (i - 1 == 0) {
									loseLife();
									shotsWithoutPocket = 0;
								} else
									score += sprite.points;
								sprite.velX = 0;
								sprite.velY = 0;
								sprite.setVisible(false);
								ballSunk = true;
								render();
							}
						} else if (sprite.getCenterX() > middleWidth + 50
								&& sprite.getCenterY() > middleHeight + 50) {
							if (((CircleTarget) pockets.elementAt(2))
									.collidesWith(sprite)) {
								if (i - 1 == 0) {
									loseLife();
									shotsWithoutPocket = 0;
								} else
									score += sprite.points;
								sprite.velX = 0;
								sprite.velY = 0;
								sprite.setVisible(false);
								ballSunk = true;
								render();
							}
						} else if (sprite.getCenterX() < middleWidth - 50
								&& sprite.getCenterY() > middleHeight + 50
								&& ((CircleTarget) pockets.elementAt(3))
										.collidesWith(sprite)) {
							if (i - 1 == 0) {
								loseLife();
								shotsWithoutPocket = 0;
							} else
								score += sprite.points;
							sprite.velX = 0;
							sprite.velY = 0;
							sprite.setVisible(false);
							ballSunk = true;
							render();
						}
						try {
							// collision with walls starts here
							j = 0;
							Cushion c;
							while (true) {
								c = (Cushion) cushions.elementAt(j++);
								if (c.collideBall(sprite)) {
									sprite.unchecked = false;
									break;
								}
							}
						} catch (ArrayIndexOutOfBoundsException e) {
						}
						try {
							// collision with balls starts here
							j = 0;
							Puck sprite2;
							int tempDx, tempDy, dist, nx, ny, p, vx, vy;
							while (true) {
								sprite2 = (Puck) sprites.elementAt(j++);
								// Skips the ball itself and hidden balls.
								if (sprite2.isVisible() && i - 1 != j - 1
										&& sprite2.isNear(sprite)) {
									// tag holds the index of the last ball or rail this ball hit.
									// A pair that is still overlapping on later frames is
									// therefore not bounced again. Firing a shot sets the cue
									// ball's tag to -1 to clear it.
									if (sprite.tag != j - 1) {
										if (i - 1 == 0 || j - 1 == 0) {
											didCollide = true;
										}
										sprite2.unchecked = false;
										sprite.restorePosition();
										sprite2.tag = i - 1;
										sprite.tag = j - 1;
										// Positions are in thousandths of a pixel, as
										// hideOutOfBounds' comparison with width * 1000 shows.
										tempDx = sprite.fixedX - sprite2.fixedX;
										tempDy = sprite.fixedY - sprite2.fixedY;
										dist = (int) Math.sqrt(tempDx * tempDx
												+ tempDy * tempDy);
										// normal: vector between the two
										// collided balls
										nx = tempDx * 1000 / dist;
										ny = tempDy * 1000 / dist;
										// dot product of velocity with normal
										// vectors
										// 1000 divide to handle integers
										// calculated values
										p = (sprite.velX * nx + sprite.velY * ny)
												/ 1000
												- (sprite2.velX * nx + sprite2.velY
														* ny) / 1000;
										// p, the difference of the two velocities along the
										// normal, is taken from the first ball and given to the
										// second, an equal-mass elastic exchange. Example:
										// velocity (1000, 0) hitting a resting ball with normal
										// (600, 800) gives p = 600, so the first ball goes (640,
										// -480) and the second (360, 480).
										vx = sprite.velX - p * nx / 1000;
										vy = sprite.velY - p * ny / 1000;
										sprite2.velX += p * nx / 1000;
										sprite2.velY += p * ny / 1000;
										sprite.velX = vx;
										sprite.velY = vy;
									}
								}
							}
						} catch (ArrayIndexOutOfBoundsException e) {
						}
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			// Input runs after the physics pass, and painting runs last so the frame shows both.
			handleKeys();
			paintScene(g);
			currtime = System.currentTimeMillis();
			// For example, a frame that took 3 ms sleeps 5 ms, while one taking 8 ms or more does
			// not sleep.
			int delay = (int) (currtime - prevtime);
			if (delay < frameDelay) {
				try {
					Thread.sleep(frameDelay - delay);
				} catch (InterruptedException e) {
					/*
					 * ignored
					 */
				}
			}
		}
	}

	public final void startLoop() {
		// Each call starts another thread running run on this canvas.
		new Thread(this).start();
	}

	private void handleKeys() {
		int keyStates = getKeyStates();
		// After game over, any key saves the state and hands control to the midlet.
		if (keyStates != 0 && lives <= 0) {
			saveGame();
			midlet.startApp();
		}

		// Only one key is acted on per frame, in the order left, right, up, down, fire; the final
		// else handles release. The key picks STATE_FORWARD or STATE_BACKWARD from the marker's
		// current direction, and on vertical sides from its previous one. The choice is made only
		// while idle, so a held key keeps its state until release resets it.
		if ((keyStates & LEFT_PRESSED) != 0) {
			if (aim.state == Patroller.STATE_IDLE) {
				if (aim.direction == Patroller.dirRight) {
					aim.state = Patroller.STATE_BACKWARD;
				} else if (aim.direction == Patroller.dirLeft) {
					aim.state = Patroller.STATE_FORWARD;
				} else if (aim.direction == Patroller.dirDown) {
					if (aim.previousDirection == Patroller.dirRight) {
						aim.state = Patroller.STATE_BACKWARD;
					} else {
						aim.state = Patroller.STATE_FORWARD;
					}
				} else if (aim.direction == Patroller.dirUp) {
					if (aim.previousDirection == Patroller.dirRight) {
						aim.state = Patroller.STATE_BACKWARD;
					} else {
						aim.state = Patroller.STATE_FORWARD;
					}
				}
			}
			aim.update();
			render();
		} else if ((keyStates & RIGHT_PRESSED) != 0) {
			if (aim.state == Patroller.STATE_IDLE) {
				if (aim.direction == Patroller.dirRight) {
					aim.state = Patroller.STATE_FORWARD;
				} else if (aim.direction == Patroller.dirLeft) {
					aim.state = Patroller.STATE_BACKWARD;
				} else if (aim.direction == Patroller.dirDown) {
					if (aim.previousDirection == Patroller.dirRight) {
						aim.state = Patroller.STATE_FORWARD;
					} else {
						aim.state = Patroller.STATE_BACKWARD;
					}
				} else if (aim.direction == Patroller.dirUp) {
					if (aim.previousDirection == Patroller.dirRight) {
						aim.state = Patroller.STATE_FORWARD;
					} else {
						aim.state = Patroller.STATE_BACKWARD;
					}
				}
			}
			aim.update();
			render();
		} else if ((keyStates & UP_PRESSED) != 0) {
			if (aim.state == Patroller.STATE_IDLE) {
				if (aim.direction == Patroller.dirRight) {
					aim.state = Patroller.STATE_BACKWARD;
				} else if (aim.direction == Patroller.dirLeft) {
					aim.state = Patroller.STATE_BACKWARD;
				} else if (aim.direction == Patroller.dirDown) {
					aim.state = Patroller.STATE_BACKWARD;
				} else if (aim.direction == Patroller.dirUp) {
					aim.state = Patroller.STATE_FORWARD;
				}
			}
			aim.update();
			render();
		} else if ((keyStates & DOWN_PRESSED) != 0) {
			if (aim.state == Patroller.STATE_IDLE) {
				if (aim.direction == Patroller.dirRight) {
					aim.state = Patroller.STATE_FORWARD;
				} else if (aim.direction == Patroller.dirLeft) {
					aim.state = Patroller.STATE_FORWARD;
				} else if (aim.direction == Patroller.dirDown) {
					aim.state = Patroller.STATE_FORWARD;
				} else if (aim.direction == Patroller.dirUp) {
					aim.state = Patroller.STATE_BACKWARD;
				}
			}
			aim.update();
			render();
		} else if ((keyStates & FIRE_PRESSED) != 0) {
			// Charging stops at 44 and is blocked while any ball moves.
			if (power <= 43 && !anyMoving())
				power++;
			render();
		} else {
			// A frame with no key pressed ends aim movement and fires any charged shot.
			aim.ticks = 0;
			aim.state = Patroller.STATE_IDLE;
			if (power > 0) {
				Puck p = (Puck) sprites.elementAt(0);
				int dx = p.getCenterX() - aim.posX;
				// Adding headerHeight puts the ball centre in screen coordinates, where the aim
				// marker lives, because the scene is drawn that much lower.
				int dy = p.getCenterY() - aim.posY + headerHeight;
				// dx/dy point from the aim to the ball, so negating the unit vector sends the ball
				// toward the marker. With power 10 and the aim straight above, f = 1400 and the
				// velocity is (0, -1400).
				int dist = (int) Math.sqrt(dx * dx + dy * dy);
				// like normal vector of the collision above 1000 divide is to
				// account for using cartesian integers
				int cx = dx * 1000 / dist;
				int cy = dy * 1000 / dist;
				int f = power * launchForce;
				p.velX = -(f * cx) / 1000;
				p.velY = -(f * cy) / 1000;
				p.tag = -1;
				// Clearing power makes the release fire only once.
				power = 0;
				render();
			}
		}
	}

	/**
	 * Returns true as soon as any ball, hidden or not, has a nonzero velocity. Sunk and
	 * out-of-bounds balls have theirs zeroed so they do not keep a shot running.
	 */
	private boolean anyMoving() {
		try {
			Puck b;
			int i = 0;
			while (true) {
				b = (Puck) sprites.elementAt(i++);
				if (b.velX != 0 || b.velY != 0)
					return true;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}
	}

	private void hideOutOfBounds() {
		try {
			int i = 0;
			Puck p;
			while (true) {
				p = (Puck) sprites.elementAt(i++);
				// Fixed-point positions are compared with the screen size times 1000.
				if (p.fixedX < 0 || p.fixedY < 0 || p.fixedX > width * 1000
						|| p.fixedY > height * 1000) {
					p.setVisible(false);
					p.velX = 0;
					p.velY = 0;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}

	private void paintScene(Graphics g) {
		// Clips to the inner table so the rails and header drawn by render survive. The layers are
		// drawn headerHeight lower, which is why ball y coordinates are offset from screen
		// coordinates.
		g.setClip(border, headerHeight + border, width - 2 * border, height - 2
				* border - headerHeight);
		g.setColor(0x7500);
		g.fillRect(border, headerHeight + border, width - 2 * border, height
				- 2 * border - headerHeight);
		int i = 0;
		CircleTarget c;
		try {
			while (true) {
				c = (CircleTarget) pockets.elementAt(i++);
				c.draw(g);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		scene.paint(g, 0, headerHeight);
		if (lives <= 0) {
			Font font = Font.getFont(Font.FACE_MONOSPACE,
					Font.STYLE_BOLD, Font.SIZE_LARGE);
			int textWidth = font.stringWidth("GAME OVER");
			g.setFont(font);
			g.setColor(0);
			g.drawString("GAME OVER", (width - textWidth) / 2, height / 2,
					Graphics.LEFT | Graphics.TOP);
		}
		// Copies the off-screen buffer to the display in one step.
		flushGraphics();
	}

	/**
	 * Reads record 1 in the exact order saveGame() writes it: for each ball in list order, x, y,
	 * velX, velY and visibility, then lives, score, shotsWithoutPocket, wasMoving and didCollide.
	 * Both methods have to change together, and the ball count has to match.
	 */
	public final void loadGame() {
		try {
			// true creates the store if it is absent; an empty store leaves the current game
			// unchanged.
			RecordStore rs = RecordStore.openRecordStore("Game", true);
			if (rs.getNumRecords() < 1) {
				rs.closeRecordStore();
				return;
			}
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			try {
				Puck p;
				for (int i = 0; i < sprites.size(); i++) {
					p = (Puck) sprites.elementAt(i);
					p.fixedX = dis.readInt();
					p.fixedY = dis.readInt();
					p.velX = dis.readInt();
					p.velY = dis.readInt();
					// A record shorter than expected throws EOFException, an IOException, after
					// the balls already read have been changed.
					p.setVisible(dis.readBoolean());
				}
				lives = dis.readInt();
				score = dis.readInt();
				shotsWithoutPocket = dis.readInt();
				wasMoving = dis.readBoolean();
				didCollide = dis.readBoolean();
				dis.close();
				// Redraws the header so the loaded score and lives show.
				render();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		}
	}

	public final void saveGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore("Game", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				Puck p;
				// Each ball takes 4 ints and a boolean, 17 bytes. Ten balls plus the trailing 3
				// ints and 2 booleans make 184 bytes.
				for (int i = 0; i < sprites.size(); i++) {
					p = (Puck) sprites.elementAt(i);
					dos.writeInt(p.fixedX);
					dos.writeInt(p.fixedY);
					dos.writeInt(p.velX);
					dos.writeInt(p.velY);
					dos.writeBoolean(p.isVisible());
				}
				dos.writeInt(lives);
				dos.writeInt(score);
				dos.writeInt(shotsWithoutPocket);
				dos.writeBoolean(wasMoving);
				dos.writeBoolean(didCollide);
				dos.close();
				byte[] data = baos.toByteArray();

				// The first save adds the store's first record, which gets id 1; later saves
				// overwrite record 1, the only record loadGame reads.
				if (rs.getNumRecords() < 1) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
				rs.closeRecordStore();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		}
	}
}
