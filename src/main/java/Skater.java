/*
 * A MIDlet that shows one GameCanvas and loads it on an InitThread. The static instance lets the
 * canvas request a restart thread, which ends the MIDlet once the credits finish.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Skater extends MIDlet {
	GameCanvas canvas;
	static Skater instance;

	protected void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	protected void pauseApp() {
		notifyPaused();
	}

	protected void startApp() {
		// The phone calls this again when it resumes the game, which goes on where it was.
		if (canvas != null)
			return;
		instance = this;
		canvas = new GameCanvas();
		System.gc();
		Display.getDisplay(this).setCurrent(canvas);
		(new InitThread(this)).start();
	}

	public void restart() {
		(new InitThread(this)).start();
	}

	public static void restartGame() {
		instance.restart();
	}

	static class InitThread extends Thread {
		private final Skater skater;

		InitThread(Skater skater) {
			this.skater = skater;
		}

		public void run() {
			// A LOADING state means the first start. Otherwise the thread polls once a second
			// until introOffset is 0 with level at least 4, then exits.
			if (GameCanvas.state == GameCanvas.STATE_LOADING) {
				skater.canvas.initGame();
			} else {
				do {
					try {
						Thread.sleep(1000L);
					} catch (Exception e) {
					}
				} while (skater.canvas.introOffset != 0
						|| skater.canvas.level < 4);
				skater.notifyDestroyed();
			}
		}
	}
}
