/*
 * The base for scroll indicators: the caller sets the geometry fields, then calls paint. target
 * keeps the canvas for subclasses.
 */
package platform;

import javax.microedition.lcdui.Graphics;

public abstract class ScrollBar {
	public boolean visible;
	public int x, y, position, length, thumbLength, range;
	protected MainCanvas target;

	public ScrollBar(MainCanvas target) {
		this.target = target;
	}

	public abstract void paint(Graphics g);
}
