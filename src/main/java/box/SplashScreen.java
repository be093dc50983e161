/*
 * Draws splashImage centred on a black background and provides a two-thread delay handshake:
 * scheduleDelay starts a timer, and finishWait blocks the caller until that timer has fired. The
 * key, idle and dirty hooks do nothing.
 */
package box;

import engine.Screen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import platform.MainCanvas;

final class SplashScreen implements Screen {
	private MainCanvas canvas;
	public Image splashImage;

	private volatile boolean started, finished;

	public SplashScreen(MainCanvas canvas)
	{
		this.canvas = canvas;
	}

	/**
	 * The timer thread sets started after ms, spins until finishWait sets finished, then
	 * cancels its own timer, ending its thread.
	 */
	public final void scheduleDelay(int ms)
	{
		started = false;
		finished = false;
	  final Timer timer = new Timer();
	  timer.schedule(new TimerTask()
			{
				public final void run()
				{
					started = true;
					while(!finished) Thread.yield();
					timer.cancel();
				}
			}, ms);
	}

	/**
	 * Without a new scheduleDelay, started is still true from the last one, so this returns at
	 * once.
	 */
	public final void finishWait()
	{
		while(!started) Thread.yield();
		finished = true;
	}

	public final void markDirty()
	{
	}

	public final void draw(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		g.drawImage(splashImage, canvas.getWidth() >> 1, canvas.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
	}

	public final void idle()
	{
	}

	public final void handleKeys()
	{
	}
}
