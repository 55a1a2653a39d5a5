/*
 * Draws a fixed black disc and tests whether a puck's centre falls strictly inside it, comparing
 * squared distances.
 */
import javax.microedition.lcdui.Graphics;

public final class CircleTarget {
	private int posX = 0;
	private int posY = 0;
	private int size = 0;
	public CircleTarget (int posX, int posY, int size) {
		this.posX = posX; this.posY = posY; this.size = size;
	}
	public final void draw(Graphics g) {
		g.setColor(0x00000000);
		g.fillRoundRect(posX, posY, size, size, size, size);
	}
	public final boolean collidesWith(Puck puck) {
		int r = size / 2;
		int dx = puck.getCenterX() - (posX + r);
		// The puck centre is taken 14 px lower than its sprite centre.
		int dy = puck.getCenterY() + 14 - (posY + r);
		int dist = dx * dx + dy * dy;
		
		return dist < r * r;
	}
}
