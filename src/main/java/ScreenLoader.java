/**
 * On its own thread, saves profile and game unless noStats or lockedItems is set, unloads the
 * engine, shows the main menu and waits to resume, plays sound 0, then shows a screen chosen from
 * lockedItems, noStats and action before setting state to 2 and transitionDone.
 */
final class ScreenLoader extends Thread {

    private final TrickGame screen;
	private final int action;

	ScreenLoader(final TrickGame screen, final int action) {
		this.screen = screen;
		this.action = action;
	}

	public final void run() {
		if (!screen.noStats && !GameCanvas.lockedItems) {
			screen.saveProfile();
			screen.saveGame();
		}

		GameCanvas.gameEngine.unload();
		System.gc();

		screen.showMainMenu();
		screen.waitForResume();

		screen.pendingKey = 0;

		SoundManager.playSound(0);

		if (GameCanvas.lockedItems) {
			GameCanvas.lockedItems = false;
			screen.onScreenShown(screen.createScreen(
					4, null));
		} else {
			if (screen.noStats || action == 4) {
				screen.onScreenShown(screen.mainMenuScreen);
			} else {
				screen.onScreenShown( screen.createScreen(
						130, screen.mainMenuScreen));
			}
		}

		TrickGame.initSaveArrays();
		screen.state = 2;
		screen.transitionDone = true;

	}

}
