/*
 * Paints a scroll thumb as a top cap image, a three-pixel-wide body of vertical lines in three
 * colours, and a bottom cap image.
 */
package box;

import javax.microedition.lcdui.Graphics;

import platform.MainCanvas;
import platform.ScrollBar;

final class ScrollIndicator extends ScrollBar {
	public ScrollIndicator(MainCanvas target) {
		super(target);
	}

	public final void paint(Graphics g) {
		if (visible) {
			g.setColor(16760832);
			// The thumb top is y plus position scaled into length minus thumbLength: length 100,
			// thumbLength 20, range 10 and position 5 give y + 40.
			g.drawImage(App.instance.sprites[9].image, x, y + ((position * (length - thumbLength)) / range), 0);
			g.drawRect(x, (y + ((position * (length - thumbLength)) / range)) + App.instance.sprites[9].image.getHeight(), 0, thumbLength - App.instance.sprites[9].image.getHeight());
			g.setColor(14243584);
			g.drawRect(x + 1, (y + ((position * (length - thumbLength)) / range)) + App.instance.sprites[9].image.getHeight(), 0, thumbLength - App.instance.sprites[9].image.getHeight());
			g.setColor(11157504);
			g.drawRect(x + 2, (y + ((position * (length - thumbLength)) / range)) + App.instance.sprites[9].image.getHeight(), 0, thumbLength - App.instance.sprites[9].image.getHeight());
			g.drawImage(App.instance.sprites[10].image, x, (y + ((position * (length - thumbLength)) / range)) + thumbLength, 0);
		}
	}
}
