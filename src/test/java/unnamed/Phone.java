package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless mode, with its in-memory record store, and reaches
 * the game's classes by path ("AppState.instance.state") through the MIDlet's class loader, which
 * is the one that finds the resource pack.
 */
final class Phone {
	/** The key codes of the emulator's default phone. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Set anew by each start, since restart loads the game's classes again.
	 */
	static ClassLoader loader;

	private Phone() {
	}

	/** Starts the MIDlet; quick cuts the splash and the title short. */
	static void start(boolean quick) throws Exception {
		Headless.main(new String[] { "--appclasspath", "target/classes", "biz.cyridor.zoopip.Main" });
		reach(quick);
	}

	/** Starts the MIDlet again in the same emulator, which keeps its record store. */
	static void restart() throws Exception {
		// Reached through reflection with setAccessible.
		Method instance = Common.class.getDeclaredMethod("getInstance");
		instance.setAccessible(true);
		((Common) instance.invoke(null)).initMIDlet(true);
		reach(true);
	}

	private static void reach(boolean quick) throws Exception {
		// Must be set before any path is read, as type() loads through it.
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		if (quick) {
			set("BlackjackCanvas.instance.splashDelayMillis", 0);
			set("BlackjackCanvas.instance.menuDelayMillis", 0);
		}
		await("AppState.instance.state", 0);
	}

	/** Starts the MIDlet and picks the first language, which leads to the main menu. */
	static void startInMenu() throws Exception {
		start(true);
		press(FIRE);
		await("AppState.instance.menu.mode", 0);
	}

	private static Class<?> type(String name) throws ClassNotFoundException {
		// Only Main and AudioClip live outside the package unnamed.
		return loader.loadClass(name.equals("Main") ? "biz.cyridor.zoopip.Main"
				: name.equals("AudioClip") ? "com.samsung.util.AudioClip" : "unnamed." + name);
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** The value at a path: a class, then static and instance fields, or a Vector's indices. */
	static Object get(String path) throws Exception {
		String[] names = path.split("\\.");
		Object value = null;
		Class<?> type = type(names[0]);
		for (int i = 1; i < names.length; i++) {
			// A number indexes the Vector reached so far; getDeclaredField on the runtime class
			// misses inherited fields, and a null midway fails the next step.
			value = names[i].matches("\\d+") ? ((Vector<?>) value).elementAt(Integer.parseInt(names[i]))
					: field(type, names[i]).get(value);
			type = value == null ? null : value.getClass();
		}
		return value;
	}

	static void set(String path, Object value) throws Exception {
		int dot = path.lastIndexOf('.');
		// A path with one dot names a static field; a null owner on a longer path is taken as a
		// class name and so fails.
		Object owner = dot > path.indexOf('.') ? get(path.substring(0, dot)) : null;
		Class<?> type = owner == null ? type(path.substring(0, dot)) : owner.getClass();
		field(type, path.substring(dot + 1)).set(owner, value);
	}

	/** Calls the method at a path, such as "Main.addEntry" or "AppState.gameScreen.startNewGame". */
	static Object call(String path, Object... args) throws Exception {
		int dot = path.lastIndexOf('.');
		Object owner = dot > path.indexOf('.') ? get(path.substring(0, dot)) : null;
		Class<?> type = owner == null ? type(path.substring(0, dot)) : owner.getClass();
		for (Method method : type.getDeclaredMethods()) {
			// The first declared method with that name and argument count wins, so overloads of
			// the same arity are not told apart.
			if (method.getName().equals(path.substring(dot + 1)) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(owner, args);
			}
		}
		throw new NoSuchMethodException(path);
	}

	/** Presses and releases each key on the canvas, each after the game has handled the last. */
	static void press(int... keys) throws Exception {
		for (int key : keys) {
			call("BlackjackCanvas.instance.keyPressed", key);
			// Waits until the game has taken the press; after the release it also waits for the
			// pending action.
			settle(false);
			call("BlackjackCanvas.instance.keyReleased", key);
			settle(true);
		}
	}

	private static void settle(boolean released) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (((Integer) get("BlackjackCanvas.instance.keyState") != -1
				|| released && (Boolean) get("BlackjackCanvas.instance.keyPending"))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Thread.sleep(50);
	}

	/** The size of the Vector at a path. */
	static int size(String path) throws Exception {
		return ((Vector<?>) get(path)).size();
	}

	/** Waits up to 15 seconds for the value at a path to become the expected one. */
	static void await(String path, Object expected) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!expected.equals(get(path)) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(path, expected, get(path));
	}

	/** Puts cards of these ranks on top of the stock, the first of them to be placed now. */
	static void stock(int... ranks) throws Exception {
		Vector<Object> cards = (Vector<Object>) get("AppState.gameScreen.stockPile.cards");
		// Added in reverse so ranks[0] lies on top; stock(9, 2) makes 9 the current card and
		// leaves 2 on top.
		for (int i = ranks.length - 1; i >= 0; i--) {
			Object card = type("Card").getDeclaredConstructor().newInstance();
			field(card.getClass(), "rank").setInt(card, ranks[i]);
			cards.addElement(card);
		}
		set("AppState.gameScreen.currentCard", cards.lastElement());
		cards.removeElementAt(cards.size() - 1);
	}
}
