package engine;

import javax.microedition.lcdui.Graphics;

/**
 * A screen the canvas shows; the canvas locks it while it calls handleKeys and draw each frame.
 */
public interface Screen {
	/**
	 * Runs on the canvas thread, before draw, under the screen's lock.
	 */
	public void handleKeys();

	public void draw(Graphics g);

	/** The canvas is shown again: everything must be drawn anew. */
	public void markDirty();

	/** The canvas is hidden. */
	public void idle();
}
