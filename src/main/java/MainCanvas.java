import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The boot canvas the MIDlet shows first. start() hands over to ImageRenderer, which builds the
 * game canvas and its loop and makes that canvas current.
 */
final class MainCanvas extends Canvas {

	// Raised by MMMMMMMIDlet.pauseApp; the race loop in GameCanvas.run takes it as the pause key.
	static volatile boolean pauseRequested;

	MainCanvas(final MMMMMMMIDlet midlet, final int mode) {
		DeviceManager.setMidlet(midlet);
	}

	void start() {
		final ImageRenderer renderer = new ImageRenderer();
		renderer.setEnabled(true);
		renderer.startGame();
		// ImageRenderer.startGame and GameCanvas.run both make the game canvas current, and
		// MicroEmulator hides a canvas that is made current while it already is. Showing this
		// canvas and then, in the display's event order, the game canvas leaves the game shown.
		final Display display = DeviceManager.getDisplay();
		display.setCurrent(this);
		display.callSerially(new Runnable() {
			public void run() {
				DeviceManager.resume();
			}
		});
	}

	protected void paint(final Graphics g) {
	}
}
