import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the reader in MicroEmulator's headless host, presses its keys and reads its state from the
 * classes that the host's MIDlet class loader holds.
 */
class Reader {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;
	static ClassLoader loader;

	/** Starts the reader: on a new phone (a new host, empty record store), or again on the same one. */
	static void start(boolean samePhone) throws Exception {
		if (loader != null && get("Game", "game") != null) {
			// closes the running reader as the phone would, so that it saves to its own store
			set(get("Game", "mainScreen"), "thread", null);
			MIDletBridge.notifyDestroyed();
		}
		Object before = MIDletBridge.getCurrentMIDlet();
		if (samePhone) {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		} else {
			Headless.main(new String[] { "--appclasspath", "target/classes", "Game" });
		}
		until(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Game"));
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Starts the reader and skips the splash pages until the main menu shows. */
	static void mainMenu() throws Exception {
		start(false);
		for (int i = 0; i < 500 && state() != 5; i++) {
			key('0');
			Thread.sleep(20);
		}
		untilState(5);
	}

	/** Presses and releases a key. */
	static DisplayAccess press(int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
		return display;
	}

	/** Presses and releases a key, and returns once the host has handled both. */
	static void key(int code) throws Exception {
		DisplayAccess display = press(code);
		CountDownLatch done = new CountDownLatch(1);
		display.getDisplay().callSerially(done::countDown);
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("the host did not handle key " + code);
		}
	}

	static void keys(int code, int times) throws Exception {
		while (--times >= 0) {
			key(code);
		}
	}

	static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(5);
		}
	}

	static void untilState(int s) throws Exception {
		until(() -> state() == s);
	}

	static int state() throws Exception {
		return (Integer) get("BookMenu", "state");
	}

	/** A field of an object, or a static field when owner is a class name. */
	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner instanceof String ? null : owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner instanceof String ? null : owner, value);
	}

	static Field field(Object owner, String name) throws Exception {
		Class<?> c = owner instanceof String ? Class.forName((String) owner, true, loader) : owner.getClass();
		while (Arrays.stream(c.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) {
			c = c.getSuperclass();
		}
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Calls a static method of the reader's classes. */
	static Object call(String cls, String name, Object... args) throws Exception {
		for (Method m : Class.forName(cls, true, loader).getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object page(int i) throws Exception {
		return ((Object[]) get("BookMenu", "pages"))[i];
	}
}
