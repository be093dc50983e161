/*
 * A progress bar that becomes the current screen while a long operation runs. The caller sizes it
 * with configure, makes it current with start, then calls advance once per step; each advance
 * waits for a timer tick, so steps are at least intervalMs apart while draw repaints. In static
 * mode the fill grows with the steps and repaints only when dirty; otherwise a stripe slides along
 * the track on each handleKeys call. draw also prints one queued text line per paint, and some
 * keys set ShopContent.errorCode.
 */
package box;

import engine.Screen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import platform.MainCanvas;

public final class ProgressBar implements Screen {
	public int intervalMs;
	public int tickCount;
	public int fillWidth;
	public int totalTicks;
	public int stepWidth;
	public boolean tickReady;
	public boolean keysEnabled;
	public boolean dirty;
	public boolean isStatic;
	public int trackWidth;
	public int width;
	public int height;
	public int border;
	public int stripeWidth;
	private Timer timer;
	private int scrollOffset;
	public static String pendingMessage = "";
	public static int messageY;
	public int x;
	public int y;

	public ProgressBar(int width, int height, int border, boolean keysEnabled, boolean isStatic, int stripeWidth) {
		timer = new Timer();
		this.keysEnabled = keysEnabled;
		this.width = width;
		this.height = height;
		this.border = border;
		// The inner track leaves out the border on both sides plus one frame pixel on each side:
		// width 100 with border 2 gives 94.
		trackWidth = this.width - (this.border * 2) - 2;
		fillWidth = 0;
		scrollOffset = 0;
		this.isStatic = isStatic;
		this.stripeWidth = stripeWidth;
	}

	public final void configure(int ticks, int interval) {
		intervalMs = interval;
		totalTicks = ticks;
		// This is integer division, so 94 pixels over 10 ticks gives a step of 9 and the fill
		// would reach only 90; advance fills the remainder on the last tick. A ticks value of zero
		// throws ArithmeticException.
		stepWidth = trackWidth / ticks;
	}

	public final void advance() {
		// Blocks the calling thread until the timer armed by start or by the previous advance has
		// fired.
		while (!tickReady) {
			Thread.yield();
		}

		fillWidth += stepWidth;
		tickCount++;
		tickReady = false;
		dirty = true;

		timer.schedule(new TimerTask() {
			public final void run() {
				tickReady = true;
			}
		}, intervalMs);

		// On the last step the fill snaps to the full track width, then the call waits out one
		// more interval before returning.
		if (tickCount == totalTicks) {
			fillWidth = trackWidth;

			while (!tickReady) {
				Thread.yield();
			}
		}
	}

	public final void start() {
		MainCanvas.instance.screen = this;
		fillWidth = 0;
		tickCount = 0;
		tickReady = false;
		dirty = true;
		timer.schedule(new TimerTask() {
			public final void run() {
				tickReady = true;
			}
		}, intervalMs);
	}

	public final void idle() {
	}

	public final void markDirty() {
		dirty = true;
	}

	public final void draw(Graphics g) {
		if (pendingMessage != "") {
			App.instance.textRenderer.drawText(g, 10, messageY, pendingMessage);
			pendingMessage = "";
			messageY += App.instance.textRenderer.lineHeight;
		}

		if (isStatic) {
			if (dirty) {
				g.setColor(6908265);
				g.fillRect(x, y, width - 1, height - 1);
				g.setColor(1315860);
				g.drawRect(x, y, width - 1, height - 1);
				// The clip limits the five one-pixel gradient rows to the first fillWidth pixels,
				// so only the filled part is coloured.
				g.setClip(x + border + 1, y + border + 1, fillWidth, (height - (border * 2)) - 2);
				g.setColor(16763938);
				g.fillRect(x + border + 1, y + border + 1, width - (border * 2) - 2, 1);
				g.setColor(14788378);
				g.fillRect(x + border + 1, y + border + 1 + 1, width - (border * 2) - 2, 1);
				g.setColor(11366673);
				g.fillRect(x + border + 1, y + border + 1 + 2, width - (border * 2) - 2, 1);
				g.setColor(8075783);
				g.fillRect(x + border + 1, y + border + 1 + 3, width - (border * 2) - 2, 1);
				g.setColor(11432209);
				g.fillRect(x + border + 1, y + border + 1 + 4, width - (border * 2) - 2, 1);
				// Resets the clip to a fixed 240 by 320 area.
				g.setClip(0, 0, 240, 320);
				dirty = false;
			}
		} else {
			g.setColor(6908265);
			g.fillRect(x, y, width - 1, height - 1);
			g.setColor(1315860);
			g.drawRect(x, y, width - 1, height - 1);
			g.setClip(x + border + 1, y + border + 1, (width - (border * 2)) - 2, (height - (border * 2)) - 2);
			g.setColor(16763938);
			g.fillRect((x + border + 1) + scrollOffset, y + border + 1, stripeWidth, 1);
			g.setColor(14788378);
			g.fillRect((x + border + 1) + scrollOffset, y + border + 1 + 1, stripeWidth, 1);
			g.setColor(11366673);
			g.fillRect((x + border + 1) + scrollOffset, y + border + 1 + 2, stripeWidth, 1);
			g.setColor(8075783);
			g.fillRect((x + border + 1) + scrollOffset, y + border + 1 + 3, stripeWidth, 1);
			g.setColor(11432209);
			g.fillRect((x + border + 1) + scrollOffset, y + border + 1 + 4, stripeWidth, 1);
			g.setClip(0, 0, 240, 320);
		}

		// Clearing paintPending releases any loop that spins until it is false.
		App.instance.paintPending = false;
	}

	public final void handleKeys() {
		int keyMask = MainCanvas.instance.getKeyStates();

		if (((keyMask & GameCanvas.LEFT_PRESSED) != 0) && keysEnabled) {
			ShopContent.errorCode = 1;
		}

		// DOWN and bit 128 set an error code only while the shop cache is not ready.
		if (((keyMask & GameCanvas.DOWN_PRESSED) != 0) && keysEnabled && !ShopContent.cacheReady) {
			ShopContent.errorCode = 2;
		}

		if (((keyMask & 128) != 0) && keysEnabled && !ShopContent.cacheReady) {
			ShopContent.errorCode = 3;
		}

		if (!isStatic) {
			// The stripe moves 5 pixels per call and, after passing the track end, restarts just
			// left of the track: with trackWidth 94, stripeWidth 20 and border 2, an offset of 95
			// wraps to -18.
			scrollOffset += 5;

			if (scrollOffset > trackWidth) {
				scrollOffset = -stripeWidth + border;
			}
		}
	}
}
