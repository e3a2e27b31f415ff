import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps a Font so text can be measured and drawn through one object.
 */
public final class TextFont {
  private Font font;

  public TextFont(Font font)
    throws IOException { this.font = font; }

  public final int stringWidth(String text) { return font.stringWidth(text); }
  public final int getHeight() { return font.getHeight(); }
  
  public final void drawText(Graphics g, String text, int x, int y, int anchor){
    // The font is set on every draw, since Graphics keeps the font from the last caller.
    g.setFont(font);
    g.drawString(text, x, y, anchor);
  }
}
