import javax.microedition.lcdui.Display;

/**
 * The game's link to the phone: it keeps the MIDlet that MainCanvas hands over and answers for
 * the display, the application properties, URL requests, exit, suspend and resume.
 */
final class DeviceManager {

	private static MMMMMMMIDlet midlet;

	static void setMidlet(final MMMMMMMIDlet owner) {
		midlet = owner;
	}

	static Display getDisplay() {
		return Display.getDisplay(midlet);
	}

	static String getProperty(final String key) {
		return midlet.getAppProperty(key);
	}

	static void platformRequest(final String url) throws Exception {
		midlet.platformRequest(url);
	}

	static void exitApp() {
		midlet.destroyApp(true);
	}

	static void suspend() {
		ImageRenderer.instance.onHide();
	}

	static void resume() {
		getDisplay().setCurrent(GameCanvas.instance);
	}
}
