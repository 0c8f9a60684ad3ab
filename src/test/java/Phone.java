import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet on MicroEmulator's Headless phone in this JVM, presses its buttons and reads
 * its screen. Each test class runs in a JVM of its own, so every class starts a fresh phone.
 */
final class Phone {

	interface Condition {
		boolean holds();
	}

	/** URLs the MIDlet handed to the phone with platformRequest. */
	static final List<String> requests = new Vector<String>();
	/** Set when the MIDlet told the phone it has ended. */
	static volatile boolean destroyed;
	/** Keeps the record stores in files under user.home, as the phone window does. */
	static boolean persistent;

	/** Starts the MIDlet with the project's .jad plus the given "Key: value" lines. */
	static void start(String... properties) throws IOException {
		File jad = File.createTempFile("phone", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write(new String(Files.readAllBytes(Paths.get("MMMMMMMIDlet.jad")), "UTF-8"));
		for (String p : properties) {
			out.write(p + "\n");
		}
		out.close();
		Headless.main(new String[] {"--rms", persistent ? "file" : "memory", "--appclassloader", "system",
				"--resizableDevice", "240", "320", "MMMMMMMIDlet", "--propertiesjad", jad.getPath()});
		final MicroEmulator phone = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("platformRequest")) {
							requests.add((String) args[0]);
						} else if (method.getName().equals("notifyDestroyed")) {
							destroyed = true;
						}
						return method.invoke(phone, args);
					}
				}));
	}

	/**
	 * Runs testClass.method() in a new JVM with a phone of its own whose record stores are files
	 * under home, so two runs on one home are the game closed and started again.
	 */
	static void runInOwnPhone(File home, String testClass, String method) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), "Phone", testClass,
				method).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new AssertionError(testClass + "." + method + " failed in its own phone");
		}
	}

	public static void main(String[] args) {
		persistent = true;
		int status = 0;
		try {
			Class.forName(args[0]).getMethod(args[1]).invoke(null);
		} catch (Throwable t) {
			t.printStackTrace();
			status = 1;
		}
		System.exit(status);
	}

	/** Starts the MIDlet and waits for its main menu. */
	static TrickGame startToMenu(String... properties) throws IOException {
		start(properties);
		return waitForMenu();
	}

	/** Waits until the game shows its main menu. */
	static TrickGame waitForMenu() {
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.instance != null && GameCanvas.instance.currentScreen != null
						&& GameCanvas.instance.currentScreen == GameCanvas.instance.mainMenuScreen
						&& GameCanvas.instance.state == 2;
			}
		}, 20000);
		return (TrickGame) GameCanvas.instance;
	}

	static void waitFor(Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases buttons by name: SOFT1 SOFT2 SELECT UP DOWN LEFT RIGHT 0-9. */
	static void press(String... names) {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (String name : names) {
			J2SEButton button = button(name);
			input.buttonPressed(button, '\0');
			sleep(120);
			input.buttonReleased(button, '\0');
			sleep(200);
		}
	}

	private static J2SEButton button(String name) {
		for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
			Object o = e.nextElement();
			if (o instanceof J2SEButton && ((J2SEButton) o).getName().equals(name)) {
				return (J2SEButton) o;
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** The phone's screen as the user sees it. */
	static BufferedImage screen() {
		J2SEMutableImage img = (J2SEMutableImage) ((DeviceImpl) DeviceFactory.getDevice()).getEmulatorContext()
				.getDisplayComponent().getDisplayImage();
		BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(img.getImage(), 0, 0, null);
		return out;
	}

	/** Moves the focus down the current list to the row that issues command id, and selects it. */
	static void select(int id) {
		for (int i = 0; i < 30 && (current().focusedItem == null || current().focusedItem.linked != id); i++) {
			press("DOWN");
		}
		if (current().focusedItem.linked != id) {
			throw new AssertionError("no row " + id);
		}
		press("SELECT");
	}

	/** From the main menu: Play, the first rider, no name, confirm; ends on the first briefing. */
	static void newCareer() {
		select(12);
		waitForScreen(121);
		press("SOFT1");
		waitForScreen(120);
		press("SOFT1");
		waitForScreen(122);
		press("SOFT1");
		waitForScreen(112);
	}

	/** From a race's hint page: waits until it is loaded and presses fire until the race runs. */
	static void startRace() {
		waitForScreen(8);
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.gameEngine.backRequested;
			}
		}, 10000);
		while (GameCanvas.instance.state != 1) {
			press("SELECT");
		}
	}

	/** Waits until the game shows a screen of the given type. */
	static ItemList waitForScreen(final int type) {
		waitFor(new Condition() {
			public boolean holds() {
				return current() != null && current().extraHeight == type;
			}
		}, 5000);
		return current();
	}

	/** Reads a field of the game that its code keeps private. */
	static Object get(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		java.lang.reflect.Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner instanceof Class ? null : owner, value);
	}

	/** The screen that the game shows now. */
	static ItemList current() {
		return GameCanvas.instance.currentScreen;
	}
}
