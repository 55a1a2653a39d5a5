/*
 * Menu canvas that shows the stored high score over an optional centred backdrop and marks the
 * selected item with a pointer image at positions[selected]. Up/down or keys 2/8 move the
 * selection with wrap-around. Fire or 5 calls pool.mainMenuScreenQuit for the last item; otherwise
 * it shows screens[selected], first calling loadGame on screens[1] for item 1. itemCount,
 * positions and screens must line up index by index.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScoreScreen extends Canvas {
  private Image backdrop;
  
  private Image pointer;  
  private int[][] positions; 
  private int itemCount; 
  private int selected; 
  private Display display; 
  private Displayable[] screens;
  /**
   * Must be set before the last item is activated, since both quit paths call it.
   */
  public Pool pool;
  public ScoreScreen(Display display, String backdrop, String pointer, int itemCount, int[][] positions, Displayable[] screens) throws IOException {
    this.display = display;
    if (backdrop != "") {this.backdrop = Image.createImage(backdrop);}
    this.pointer = Image.createImage(pointer);
    this.itemCount = itemCount; 
    this.positions = positions;
    this.screens = screens;
  }
  public final void paint(final Graphics g) {
	    g.setColor(220, 220, 220);
	    g.fillRect(0, 0, getWidth(), getHeight());
	    
	 // Получаем счет
	    int score = ScoreStore.getHighScore();
	    String text = Integer.toString(score);
	    int centerX = getWidth() / 2;
	    int centerY = getHeight() / 2;
	    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	    g.setFont(font);
	    // Печатаем результат
	    g.setColor(130, 130, 130);
	    int backdropX = 0, backdropY = 0;
	    
	    if (backdrop != null) {
		    backdropX = (getWidth() - backdrop.getWidth()) / 2;
		    backdropY = (getHeight() - backdrop.getHeight()) / 2;
		    // The translation is never undone, so the pointer drawn below is also offset;
		    // positions are relative to the backdrop when one is loaded.
		    g.translate(backdropX, backdropY);
		    g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
	    }
	    // The score is drawn after the backdrop so that it stays visible; taking off the backdrop's
	    // offset keeps it centred 35 px below the middle of the canvas.
	    g.drawString("High Score: " + text, centerX - backdropX, centerY + 35 - backdropY, Graphics.HCENTER | Graphics.TOP);
	    g.drawImage(pointer, positions[selected][0], positions[selected][1], Graphics.HCENTER | Graphics.VCENTER);
  }
  

  public final void keyPressed(int keyCode) {
      int gameAction = getGameAction(keyCode);
      switch (gameAction) {
          case Canvas.UP:
              selected--;
              // Wraps from the first item to the last: with three items, 0 becomes 2.
              if (selected < 0) { selected = itemCount - 1; } break;
          case Canvas.DOWN:
              selected++;
              if (selected >= itemCount) { selected = 0; } break;
          case Canvas.FIRE:
        	   if (selected == itemCount - 1) {
        		   pool.mainMenuScreenQuit(); // quits the game
        	   } else {
        		   // Item 1 reloads the game before it is shown; screens[1] must be a
        		   // BilliardCanvas or the cast fails.
        		   if (selected == 1) {
        			// Запускаем только игровое поле
        			   ((BilliardCanvas) screens[1]).loadGame();
        		   }
        		   display.setCurrent(screens[selected]); }
        	   break;
          // Reached only when the key maps to no UP, DOWN or FIRE action; each handled digit
          // repaints and returns, while any other key falls through to the repaint below.
          default:
              // Цифровые клавиши, если клавиша не является игровым действием
              switch (keyCode)  {
              	case KEY_NUM2: selected--;
                    if (selected < 0) { selected = itemCount - 1; } repaint(); return;
                case KEY_NUM8: selected++;
                    if (selected >= itemCount) { selected = 0; } repaint(); return;
                case KEY_NUM5: 
                	if (selected == itemCount - 1) {
                		pool.mainMenuScreenQuit(); repaint(); return;
                	}
                	if (selected == 1) {
            			// Запускаем только игровое поле
            			   ((BilliardCanvas) screens[1]).loadGame();
                	}
                	display.setCurrent(screens[selected]); repaint(); return;
              }
      }
      repaint();
  }
}
