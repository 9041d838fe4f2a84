/*
 * Runs a full-screen render loop on its own thread, calling the subclass's render and flushing
 * each frame. start makes a new thread and stop clears the field; the loop ends once the field no
 * longer holds its own thread. frameTime is a static timestamp set at the start of each frame and
 * read elsewhere to time animations.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

abstract class GameLoopCanvas
extends GameCanvas
implements Runnable {
	Thread thread;
	static long frameTime;

	GameLoopCanvas(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
		setFullScreenMode(true);
	}

	abstract void render(Graphics g);

	// Maps soft and navigation key codes to internal key codes; digits, '*' and '#' pass through unchanged.
	static int mapKey(int key) {
		switch (key) {
			case - 6 :
				return 1;

			case - 7 :
			case - 8 :
				return 2;

			case - 5 :
				return 7;

			case - 2 :
				return 4;

			case - 1 :
				return 3;

			case - 4 :
				return 6;

			case - 3 :
				return 5;

			case KEY_POUND :
			case KEY_STAR :
			case KEY_NUM0 :
			case KEY_NUM1 :
			case KEY_NUM2 :
			case KEY_NUM3 :
			case KEY_NUM4 :
			case KEY_NUM5 :
			case KEY_NUM6 :
			case KEY_NUM7 :
			case KEY_NUM8 :
			case KEY_NUM9 :
				return key;
		}
		return 0;
	}

	public void run() {
		Thread curThread = Thread.currentThread();

		try {
			// Any exception, including an interrupted sleep, ends the loop silently.
			while (curThread == thread) {
				frameTime = System.currentTimeMillis();
				render(getGraphics());
				flushGraphics();
				Thread.sleep(1L);
				Thread.yield();
			}
		}
		 catch (Exception e) {}
	}

	public synchronized void start() {
		thread = new Thread(this);
		thread.start();
	}

	public synchronized void stop() {
		thread = null;
	}
}
