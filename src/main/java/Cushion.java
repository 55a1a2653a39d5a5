/**
 * Straight rail segment in screen coordinates. tag identifies the rail in Puck.tag so contact with
 * the same rail is not reflected twice.
 */
public final class Cushion {
	public int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
	/** Collision Tag */
	public int tag = 0;

	/**
	 * @param ax
	 *            the x-coordinate for the starting point of the line.
	 * @param ay
	 *            the y-coordinate for the starting point of the line.
	 * @param bx
	 *            the x-coordinate for the ending point of the line.
	 * @param by
	 *            the y-coordinate for the ending point of the line.
	 */
	public Cushion(int ax, int ay, int bx, int by, int t) {
		x1 = ax;
		y1 = ay;
		x2 = bx;
		y2 = by;
		tag = t;
	}

	/**
	 * Tests the ball against this wall segment and reflects its velocity on
	 * contact.
	 * 
	 * @param ball
	 *            other object to be tested
	 * @return true if collision occurs
	 */
	public final boolean collideBall(Puck ball) {
		int cx = ball.getCenterX();
		// Converts the layer-space ball centre to screen space, and must equal headerHeight.
		int cy = ball.getCenterY() + 14;
		// Wall segment
		int wallX = x2 - x1;
		int wallY = y2 - y1;
		// Vector from wall start to ball
		int ballX = cx - x1;
		int ballY = cy - y1;
		// Project ball onto wall
		int projection = ballX * wallX + ballY * wallY;
		float closestX = 0, closestY = 0;
		if (projection <= 0) {
			// Closest point is start of wall
			closestX = x1;
			closestY = y1;
		} else {
			int wallLengthSq = wallX * wallX + wallY * wallY;
			if (wallLengthSq <= projection) {
				// Closest point is end of wall
				closestX = x2;
				closestY = y2;
			} else {
				// Closest point is on wall
				float t = (float) projection / wallLengthSq;
				closestX = x1 + t * wallX;
				closestY = y1 + t * wallY;
			}
		}
		// Check if ball is close enough to wall
		int dist = distance(cx, cy, (int) closestX, (int) closestY);
		// Contact means the centre is within half the sprite size of the segment.
		if (dist <= ball.getSize() / 2) {
			// Calculate wall normal
			float normalX = cx - closestX;
			float normalY = cy - closestY;
			float normalLength = (float) Math.sqrt(normalX * normalX + normalY
					* normalY);
			normalX /= normalLength;
			normalY /= normalLength;
			// Reflect velocity
			int dot = (int) (ball.velX * normalX + ball.velY * normalY);
			int newVelX = (int) (ball.velX - 2 * dot * normalX);
			int newVelY = (int) (ball.velY - 2 * dot * normalY);
			// Velocity is reflected only on the first contact. active stays true while the ball
			// touches, but rails earlier in the list clear it first, so for the later rails the
			// tag check is what prevents repeated reflection.
			if (ball.tag != tag && !ball.active) {
				ball.velX = newVelX;
				ball.velY = newVelY;
				ball.tag = tag;
			}
			ball.active = true;
			return true;
		} else {
			ball.active = false;
			return false;
		}
	}
	/**
	 * @param x1
	 *            the x-coordinate of the first point.
	 * @param y1
	 *            the y-coordinate of the first point.
	 * @param x2
	 *            the x-coordinate of the second point.
	 * @param y2
	 *            the y-coordinate of the second point.
	 * @return the actual distance between points (x1, y1) and (x2, y2).
	 */
	private static int distance(int x1, int y1, int x2, int y2) {
		// The result is truncated to whole pixels.
		return (int) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}
}
