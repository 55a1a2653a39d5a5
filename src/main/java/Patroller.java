/*
 * Moves a triangular marker around the inside of a rectangle, halfSize from each edge, turning at
 * each corner. The forward state travels clockwise on screen. The backward state reverses each
 * direction's motion, so the marker goes the other way while the labels still cycle. The caller
 * sets state and calls update once per frame, then calls draw to render the triangle facing the
 * current direction.
 */
import javax.microedition.lcdui.Graphics;

public final class Patroller {
	public int color = 0xDDDDDD; // Цвет светло-серый
	public static int dirUp = 0;
	public static int dirLeft = 1;
	public static int dirDown = 2;
	public static int dirRight = 3;
	
	public static int STATE_IDLE = 0; // Неактивное состояние
	public static int STATE_FORWARD = 1; // Активное состояние: движение вперед
	public static int STATE_BACKWARD = 2; // Активное состояние: движение назад
	
	/**
	 * Only STATE_FORWARD and STATE_BACKWARD move the marker; any other value makes update do
	 * nothing.
	 */
	public int state = STATE_IDLE;
	public int direction = dirRight;
	public int previousDirection = dirRight;
	
	public long ticks = 0;
	
	public int posX = 4; public int posY = 50;
	private	int halfSize = 5; private int tipOffset = 5;
	private int speed = 1;
	
	private int minX;private int minY;
	private int maxX;private int maxY;
	
	public Patroller(int minX, int minY, int maxX, int maxY) {
		this.minX = minX; this.minY = minY; 
		this.maxX = maxX; this.maxY = maxY;
		
		// Starts on the top edge, horizontally centred: with bounds 0..100 that is x = 50, y = 5.
		this.posY = minY + halfSize; this.posX = minX + (maxX - minX) / 2;
	}
	
	public final void draw(Graphics g) {
		g.setColor(color);
		if (direction == dirUp) {
			g.fillTriangle(posX, posY, posX - tipOffset, posY + halfSize, posX - tipOffset, posY - halfSize);
		}
		if (direction == dirLeft) {
			g.fillTriangle(posX, posY, posX - halfSize, posY + tipOffset, posX + halfSize, posY + tipOffset);
		}
		if (direction == dirDown) {
			g.fillTriangle(posX, posY, posX + halfSize, posY + tipOffset, posX + halfSize, posY - tipOffset);
		}
		if (direction == dirRight) {
			g.fillTriangle(posX, posY, posX - halfSize, posY - halfSize, posX + tipOffset, posY - halfSize);
		}
	}
	
	private void updateSpeed() {
		// ticks counts moving updates and is never reset here, so speed is 1 for 14 updates, 4 up
		// to update 34, then 7.
		ticks++;
		if (ticks < 15)					{this.speed = 1;}
		else if ((ticks >= 15)&(ticks < 35))	{this.speed = 4;}
		else if (ticks >= 35)				{this.speed = 7;}
	}
	
	public final void update() {
		if (state == STATE_FORWARD) 		{moveForward();}
		if (state == STATE_BACKWARD) 		{moveBackward();}
	}
	
	private void moveForward() {
		updateSpeed();
		// The four checks run in order within one call, so a turn from up to right also moves
		// right in the same update; each turn clamps the coordinate onto the edge.
		if (direction == dirUp) {this.posY -= speed;
			if (posY <= minY + halfSize) {this.previousDirection = direction; this.direction = dirRight; this.posY = minY + halfSize;}
		}
		
		if (direction == dirLeft) {this.posX -= speed;
			if (posX <= minX + halfSize) {this.previousDirection = direction; this.direction = dirUp; this.posX = minX + halfSize;}
		}
		
		if (direction == dirDown) {this.posY += speed;
			if (posY >= maxY - halfSize) {this.previousDirection = direction; this.direction = dirLeft; this.posY = maxY - halfSize;}
		}
		
		if (direction == dirRight) {this.posX += speed;
			if (posX >= maxX - halfSize) {this.previousDirection = direction; this.direction = dirDown; this.posX = maxX - halfSize;}
		}
	}
	private void moveBackward() {
		updateSpeed();
		// Here the turns into left, down or right are each followed by that block's move in the
		// same call.
		if (direction == dirUp) {this.posY += speed;
			if (posY >= maxY - halfSize) {this.previousDirection = direction; this.direction = dirLeft; this.posY = maxY - halfSize;}
		}
		
		if (direction == dirLeft) {this.posX += speed;
			if (posX >= maxX - halfSize) {this.previousDirection = direction; this.direction = dirDown; this.posX = maxX - halfSize;}
		}
		
		if (direction == dirDown) {this.posY -= speed;
			if (posY <= minY + halfSize) {this.previousDirection = direction; this.direction = dirRight; this.posY = minY + halfSize;}
		}
		
		if (direction == dirRight) {this.posX -= speed;
			if (posX <= minX + halfSize) {this.previousDirection = direction; this.direction = dirUp; this.posX = minX + halfSize;}
		}
	}
}
