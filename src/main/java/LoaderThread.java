import java.io.DataInputStream;

/**
 * Loads the race of the level the menus chose (GameCanvas.frameCount) from "/l" + level, off the
 * game loop, and sets it up. After the header TrickGame reads (the sector ids and the trick-icon
 * sprite) the file holds: the default start sector and tile size, the courses (Level records),
 * the ground line and colours (the last one fills the plain start sector), the race pictures, the
 * sprite template ids, the racers, the race numbers (with whether winning opens the final stage)
 * and the scripts.
 */
final class LoaderThread extends Thread {

	private final GameScreen screen;

	LoaderThread(final GameScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		try {
			final DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/l" + GameCanvas.frameCount));
			final byte[] sectors = GameScreen.readBytes(in);
			screen.trickIcons = GameScreen.createSprite(in.readByte() & 255, false, -1);
			GameScreen.screenWidth = GameCanvas.screenWidth;
			GameScreen.screenHeight = GameCanvas.screenHeight;
			GameScreen.frameCount = 0;
			GameScreen.restarting = false;
			Level.sectorIds = null;
			final byte startSector = in.readByte();
			final short tileSize = in.readShort();
			screen.courses = new Level[in.readByte()];
			screen.stageCount = screen.courses.length;
			for (int i = 0; i < screen.courses.length; i++) {
				screen.courses[i] = new Level();
				screen.courses[i].load(in, sectors, startSector, tileSize);
				screen.courses[i].loadResources(0);
			}
			screen.groundY = in.readShort();
			screen.skyColor = in.readInt();
			screen.groundColor = in.readInt();
			Level.defaultColor = in.readInt();
			screen.backgroundImage = ImageRenderer.readImage(in, -1);
			screen.verticalMeter = ImageRenderer.readImage(in, -1);
			screen.horizontalMeter = ImageRenderer.readImage(in, -1);
			screen.progressImage = ImageRenderer.readImage(in, -1);
			screen.markerImage = ImageRenderer.readImage(in, -1);
			screen.speedBarImage = ImageRenderer.readImage(in, -1);
			screen.energyBarImage = ImageRenderer.readImage(in, -1);

			final int car = in.readByte() & 255;
			final int shadow = in.readByte() & 255;
			screen.player = new Car(car, false, 0, 0, GameScreen.createSprite(shadow, true, -1));
			screen.player.flags |= 0x30;
			screen.racers = new Car[screen.racerCount = in.readByte()];
			for (int i = 0; i < screen.racerCount; i++) {
				screen.racers[i] = new Car(car, false, 0, 0, GameScreen.createSprite(shadow, true, -1));
				screen.racers[i].flags |= 0x10;
				screen.racers[i].order = i;
			}
			screen.opponent = screen.racers[0];
			screen.trailSprites = new Sprite[in.readByte()];
			for (int i = 0; i < screen.trailSprites.length; i++) {
				screen.trailSprites[i] = GameScreen.createSprite(in.readByte() & 255, true, -1);
			}
			screen.exhaustSprites = new Sprite[2];
			final int exhaust = in.readByte() & 255;
			screen.exhaustSprites[0] = GameScreen.createSprite(exhaust, false, -1);
			screen.exhaustSprites[1] = GameScreen.createSprite(exhaust, false, -1);
			screen.placeSprite = GameScreen.createSprite(in.readByte() & 255, true, -1);
			screen.countdownSprite = GameScreen.createSprite(in.readByte() & 255, true, -1);
			screen.starterSprite = GameScreen.createSprite(in.readByte() & 255, true, -1);
			screen.markerSprite = GameScreen.createSprite(in.readByte() & 255, true, -1);
			screen.lightSprite = GameScreen.createSprite(in.readByte() & 255, false, -1);

			screen.starterX = in.readShort();
			screen.starterY = in.readShort();
			screen.bonusTimer = in.readShort();
			screen.lapBonus = in.readShort();
			screen.placeA = in.readShort();
			screen.placeB = in.readShort();
			screen.fallbackSpeed = in.readShort();
			screen.rankThreshold = in.readShort();
			screen.challengeMode = in.readShort();
			screen.challengeRounds = in.readShort();
			screen.challengeGoal = in.readShort();
			screen.finalStageReached = in.readBoolean();
			if (in.readBoolean()) {
				screen.startPositions = GameScreen.readShorts(in);
			}
			GameScreen.bounceImpulse = in.readShort();
			GameScreen.bounceImpulseY = in.readShort();
			GameScreen.setPathScale(screen, in.readShort());
			GameScreen.setBoostStep(screen, in.readShort());
			GameScreen.setSavedSpeedA(screen, in.readShort());
			GameScreen.setSavedSpeedB(screen, in.readShort());
			GameScreen.setSavedSpeedC(screen, in.readShort());
			GameScreen.readScripts(screen, in);
			in.close();
			screen.startRace(GameScreen.getSavedSpeedA(screen), GameScreen.getSavedSpeedB(screen),
					GameScreen.getSavedSpeedC(screen));
			// The demo flavour shows the rider's attract scene instead of the race.
			if (GameCanvas.demoMode) {
				screen.startDemo();
			}
		} catch (Exception e) {
		}
		screen.backRequested = true;
	}
}
