/**
 * Loads the race of the level the menus chose, off the game loop.
 */
final class LoaderThread extends Thread {

	private final GameScreen screen;

	LoaderThread(final GameScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		screen.backRequested = true;
	}
}
