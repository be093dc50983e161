package platform;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import engine.Screen;

public final class MainCanvas extends GameCanvas implements Runnable {
	public static MainCanvas instance;
	public Screen screen;
	private int pressedKeys;

	public MainCanvas() {
		// false keeps key events coming, which keyPressed needs.
		super(false);
		setFullScreenMode(true);
		instance = this;
	}

	public final void start() {
		new Thread(this).start();
	}

	/**
	 * Each frame locks the current screen, lets it read the keys and draw, then flushes.
	 */
	public final void run() {
		Graphics g = getGraphics();
		while (true) {
			// Read once, so a screen swap mid-frame cannot split the lock from the calls.
			Screen current = screen;
			synchronized (current) {
				current.handleKeys();
				current.draw(g);
			}
			// Flushed outside the lock so setState waits only for the screen's own work.
			flushGraphics();
			try {
				// About 25 frames a second at most.
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Drops the keys latched while a Form was up and has the screen drawn anew.
	 */
	public final void reset() {
		// Reads and drops the latched key states.
		getKeyStates();
		screen.markDirty();
	}

	public static final void show(MIDlet midlet) {
		Display.getDisplay(midlet).setCurrent(instance);
	}

	/**
	 * Kept apart from getKeyStates, whose held state sticks when a Form takes the key's release.
	 */
	protected final synchronized void keyPressed(int keyCode) {
		// Same bit layout as the *_PRESSED masks, e.g. UP_PRESSED is 1 << UP; a key with no game
		// action sets bit 0, which no mask tests.
		pressedKeys |= 1 << getGameAction(keyCode);
	}

	/** The game keys pressed since the last call, as getKeyStates bits. */
	public final synchronized int takePressedKeys() {
		// Read and cleared under keyPressed's lock, so no press is lost in between.
		int keys = pressedKeys;
		pressedKeys = 0;
		return keys;
	}

	protected final void showNotify() {
		screen.markDirty();
	}

	protected final void hideNotify() {
		screen.idle();
	}
}
