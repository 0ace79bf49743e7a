import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text drawn from an image of glyph cells stacked top to bottom, one cell per character of the
 * set, in the set's order. Text runs down the screen, since the whole screen is drawn turned 90
 * degrees.
 */
public class BitmapFont {

	private Image image;
	private String charset;
	private int gap;
	private int cellWidth;
	private int cellHeight;

	public BitmapFont(Image image, String charset, int gap) {
		this.image = image;
		this.charset = charset;
		this.gap = gap;
		cellWidth = image.getWidth();
		// Integer division, so spare rows at the bottom are never drawn. A 6-pixel-tall image with
		// "AB" gives cells 3 tall.
		cellHeight = image.getHeight() / charset.length();
	}

	/**
	 * The anchor places the box of the whole text, one cell wide and all cells and gaps tall. A
	 * character not in the set takes its room and draws nothing.
	 */
	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		// The last gap is not counted. "A B" with cells 3 tall and gap 1 is 3 * 4 - 1 = 11. Empty
		// text gives -gap and draws nothing.
		int height = text.length() * (cellHeight + gap) - gap;
		// HCENTER is tested before RIGHT, so it wins if both are set. With neither, x is the left
		// edge.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= cellWidth / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= cellWidth;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		for (int i = 0; i < text.length(); i++) {
			int cell = charset.indexOf(text.charAt(i));
			if (cell >= 0) {
				g.drawRegion(image, 0, cell * cellHeight, cellWidth, cellHeight,
						Sprite.TRANS_NONE, x, y + i * (cellHeight + gap),
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
