import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: runs the MIDlet App in MicroEmulator's headless host inside the test JVM (one
 * program per JVM: surefire forks each test class) and reaches its classes, which the host loads
 * and instruments itself, by reflection.
 */
public final class Emu {
	static ClassLoader loader;

	/** Starts App with game.jad, its lines replaced or extended by the given "Key: value" lines. */
	public static synchronized void start(String... props) throws Exception {
		if (loader != null) return;
		StringBuilder jad = new StringBuilder();
		for (String line : Files.readAllLines(new File("game.jad").toPath())) {
			boolean replaced = false;
			for (String p : props) replaced |= line.startsWith(p.substring(0, p.indexOf(':') + 1));
			if (!replaced) jad.append(line).append('\n');
		}
		for (String p : props) jad.append(p).append('\n');
		File f = File.createTempFile("game", ".jad");
		f.deleteOnExit();
		try (FileWriter w = new FileWriter(f)) { w.write(jad.toString()); }
		final String[] args = { "--logCallLocation", "false", "--rms", "memory", "--resizableDevice", "640", "360",
				"--appclasspath", "target/classes", "App", "--propertiesjad", f.getPath() };
		Thread t = new Thread(() -> org.microemu.app.Headless.main(args));
		t.setDaemon(true);
		t.start();
		t.join(60000); // the host returns once App.startApp has run
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	static Class<?> cls(String name) throws Exception { return Class.forName(name, true, loader); }

	static Field field(Class<?> c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields()) if (f.getName().equals(name)) { f.setAccessible(true); return f; }
		throw new NoSuchFieldException(name);
	}

	/** A static field of MenuScreen. */
	public static Object get(String name) throws Exception { return field(cls("MenuScreen"), name).get(null); }

	public static void set(String name, Object value) throws Exception { field(cls("MenuScreen"), name).set(null, value); }

	/** A field of an object of the program. */
	public static Object get(Object o, String name) throws Exception { return field(o.getClass(), name).get(o); }

	public static void set(Object o, String name, Object value) throws Exception { field(o.getClass(), name).set(o, value); }

	/** Calls a static method of MenuScreen, or of the class named "Class.method". */
	public static Object call(String name, Object... args) throws Exception {
		Class<?> c = cls(name.contains(".") ? name.substring(0, name.indexOf('.')) : "MenuScreen");
		return invoke(c, null, name.substring(name.indexOf('.') + 1), args);
	}

	/** Calls a method of an object of the program. */
	public static Object on(Object o, String name, Object... args) throws Exception { return invoke(o.getClass(), o, name, args); }

	static Object invoke(Class<?> c, Object o, String name, Object[] args) throws Exception {
		for (; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					try { return m.invoke(o, args); }
					catch (IllegalArgumentException e) { continue; } // an overload with other parameter types
					catch (java.lang.reflect.InvocationTargetException e) { throw (Exception) e.getCause(); }
				}
		throw new NoSuchMethodException(name);
	}

	static DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

	/** Runs c on the host's event thread, which also paints the frames, so between two frames and after the events posted so far. */
	@SuppressWarnings("unchecked")
	static <T> T between(Callable<T> c) throws Exception {
		Object[] result = new Object[2];
		CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(() -> {
			try { result[0] = c.call(); } catch (Exception e) { result[1] = e; }
			done.countDown();
		});
		if (!done.await(60, TimeUnit.SECONDS)) throw new AssertionError("the event thread is stuck");
		if (result[1] != null) throw (Exception) result[1];
		return (T) result[0];
	}

	/**
	 * Presses and releases a key through the host, as the device does (key codes of the host: -1 up,
	 * -2 down, -3 left, -4 right, -5 fire), and waits until the frame loop has taken both.
	 */
	public static void key(int code) throws Exception {
		display().keyPressed(code);
		display().keyReleased(code);
		waitFor(() -> {
			for (String slot : new String[] { "pressQueued", "pressPending", "releaseQueued", "releasePending" })
				if ((Boolean) get(slot)) return false;
			return true;
		});
	}

	/** A pointer event through the host: 0 pressed, 1 dragged, 2 released; waits until it is handled. */
	public static void pointer(int kind, int x, int y) throws Exception {
		if (kind == 0) display().pointerPressed(x, y);
		else if (kind == 1) display().pointerDragged(x, y);
		else display().pointerReleased(x, y);
		between(() -> null);
	}

	/** Taps the screen at (x, y). */
	public static void tap(int x, int y) throws Exception {
		pointer(0, x, y);
		pointer(2, x, y);
	}

	/**
	 * Fires once the menu would take it: no earlier menu event still waits its turn, and the
	 * highlight bar, where the page has one, has reached the current row.
	 */
	public static void fire() throws Exception {
		waitFor(() -> {
			if ((Boolean) get("pendingRefresh")) return false;
			for (Object item : (java.util.Vector<?>) get("currentItems")) {
				int[] data = (int[]) ((java.util.Vector<?>) item).elementAt(0);
				if (data[0] == 1)
					return data[5] == (Integer) call("computeOffset", get("currentScreen"), get("currentSection")) && (Boolean) get("atFirst");
			}
			return true;
		});
		key(-5);
	}

	/** Moves the highlight to a row with down/up and fires it. */
	public static void choose(int row) throws Exception {
		for (int i = 0; i < 12 && (Integer) get("currentSection") != row; i++) key((Integer) get("currentSection") < row ? -2 : -1);
		fire();
	}

	/** First run: the first language, then continue on the sound set-up page, to the main menu. */
	public static void toMainMenu() throws Exception {
		waitPage(0);
		fire();
		waitPage(1);
		fire();
		waitPage(2);
	}

	/** The index of the menu page on screen, or -1. */
	public static int page() throws Exception { return ((Number) call("currentScreenIndex")).intValue(); }

	/** Waits until the page on screen is the given one and no transition runs. */
	public static void waitPage(int page) throws Exception {
		waitFor(() -> page() == page && ((Number) get("transitionFrames")).intValue() <= 0);
		Thread.sleep(300);
	}

	/** Waits for the program's own progress, judged between two frames, with a bound that a busy machine does not reach. */
	public static void waitFor(Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		Exception last = null;
		while (System.currentTimeMillis() < end) {
			try { if (Boolean.TRUE.equals(between(c))) return; } catch (Exception e) { last = e; }
			Thread.sleep(50);
		}
		throw new AssertionError("timed out" + (last != null ? ": " + last : ""));
	}
}
