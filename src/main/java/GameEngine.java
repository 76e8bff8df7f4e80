/*
 * Runs a fixed-rate game loop on its own thread and forwards tick, paint and key calls to the
 * Scene that currentScreen selects in screens. start launches the loop thread and a second thread
 * running the canvas, then shows the canvas. The dispatch methods are synchronized on the engine,
 * so a tick from the loop thread never overlaps a paint or key call made on another thread through
 * them. screens is not assigned here, so it must be filled before the first dispatch.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameEngine implements
        Runnable {
	public byte currentScreen;
	protected Scene[] screens;
	public GameCanvas canvas;
	public SpriteRenderer graphics;
	/**
	 * Target frame length in milliseconds; at 40 the loop aims for 25 ticks per second.
	 */
	public int frameDelay = 40;
	private MIDlet midlet;
	/**
	 * Set by stop and checked once per iteration, so the loop ends after the current frame.
	 */
	protected boolean stopped;
	protected boolean paused;

	public GameEngine(MIDlet m,
	        short graphicsSize,
	        short soundSize) {
		this.midlet = m;
		this.graphics = new SpriteRenderer(
		        graphicsSize);
		this.canvas = new GameCanvas(this);
		new SoundManager(soundSize);
	}

	public final void start() {
		new Thread(this).start();
		new Thread(this.canvas).start();
		Display.getDisplay(midlet)
		        .setCurrent(this.canvas);
	}

	protected final synchronized void hideScreen() {
		this.screens[currentScreen].hide();
	}

	protected final synchronized void paintScreen() {
		screens[currentScreen].render(this.graphics);
	}

	protected final synchronized void keyReleased(int key) {
		this.screens[currentScreen]
		        .keyReleased(key);
	}

	protected final synchronized void keyPressed(int keyCode) {
		this.screens[currentScreen].keyPressed(keyCode);
	}

	protected final synchronized void tickScreen() {
		this.screens[currentScreen].tick();
	}

	public final void run() {

		while (!this.stopped) {
			long curTime = System
			        .currentTimeMillis();

			if (!this.paused) {
				this.tickScreen();
				SoundManager.flashLights();
			}

			long timeSpent = System
			        .currentTimeMillis()
			        - curTime;

			try {

				// Sleeps only for the rest of the frame: a 15 ms tick sleeps 25 ms, and a tick
				// over 40 ms does not sleep.
				if (timeSpent < this.frameDelay) {
					Thread.sleep(this.frameDelay
					        - timeSpent);
				}
			} catch (Exception e) {}
		}
		// Leaving the loop ends the whole MIDlet.
		this.midlet.notifyDestroyed();
	}

	public final void stop() {
		this.stopped = true;
	}
}
