/*
 * A sprite puck tracked in fixed point, 1000 units per pixel, so sub-pixel velocities still
 * accumulate; step advances and slows it, and restorePosition undoes the last step.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Puck extends Sprite {
  private int collisionSlack = 10; // коэффициент коллизии
  private int friction = 991; // коэффициент трения
  public int velX = 0; public int velY = 0;
  public int fixedX = 0; public int fixedY = 0;
  public int prevFixedX = 0; public int prevFixedY = 0;
  public int tag = -1;
  public boolean active = false;
  public boolean alive = true;
  public boolean unchecked = true;
  public int points = 10;
  public Puck(Image image, int frameWidth, int frameHeight) {
    super(image, frameWidth, frameHeight);
  }
  public final int getSize() {
    return this.getWidth();
  }
  public final boolean isNear(Puck other) {
    if (!this.isVisible() && !other.isVisible()) return false;
    int dx = (other.fixedX - this.fixedX) / 1000;
    int dy = (other.fixedY - this.fixedY) / 1000;
    int dist = (dx * dx) + (dy * dy);
    int size = this.getWidth();
    // Width 10 gives 100 - 10 = 90, so centres must be under about 9.5 px apart; only two hidden
    // pucks are never near.
    return dist < size * size - collisionSlack;
  }
  public final int getCenterX() {
    return this.getX() + this.getWidth() / 2;
  }
  public final int getCenterY() {
    return this.getY() + this.getHeight() / 2;
  }
  public final void moveTo(int x, int y) {
    this.fixedX = x * 1000; this.fixedY = y * 1000;
    this.setPosition(x, y);
  }
  public final void step() {
	// A position with fixedX + fixedY below 20 is snapped to the origin and neither moved nor
	// slowed.
	if (fixedX+fixedY < 20) 
		{fixedX = 0; fixedY = 0; return;}
    prevFixedX = fixedX; prevFixedY = fixedY;
    fixedX += velX; fixedY += velY;
    this.setPosition(fixedX / 1000, fixedY / 1000);
    // Friction keeps 991/1000 of the velocity each step, e.g. 1000 becomes 991.
    velX = (velX * friction) / 1000; velY = (velY * friction) / 1000;
  }
  public final void restorePosition() {
    fixedX = prevFixedX; fixedY = prevFixedY;
    this.setPosition(fixedX / 1000, fixedY / 1000);
  }

  
}
