/*
 * Loads a level's layered tile maps, per-sector trigger tables and actor lists, then moves the
 * camera, draws the scene and fires tile triggers each frame. The static arrays (layers,
 * triggerData, triggerSets and the three actor lists) are indexed alike by position in sectorIds
 * and are shared by every Level instance. load must run before loadResources, which needs
 * sectorIds and the layer indexes. initSector needs the tables and sectorStarts that loadResources
 * sets up. Per frame, collectActors refills the actors list, addActor and sortActors extend and
 * order it, and render and findActorAt read it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {
	/**
	 * Zero-length cell list that resetTriggers installs into MapCell.cells while an overlay layer
	 * exists, so no cell entries apply then.
	 */
	static final MapCell[] emptyTriggers = new MapCell[0];
	/**
	 * Fixed 32 slots; only the first actorCount entries are in use, refilled from index 0 by each
	 * collectActors call.
	 */
	private static Sprite[] actors = new Sprite[32];

	private static int actorCount;

	/**
	 * Set only by the first load call; entry i names the /b and /sec resources read for layer i.
	 */
	static byte[] sectorIds;

	/**
	 * One map per sectorIds entry, built once by loadResources while null and dropped by
	 * unloadResources.
	 */
	static TileMap[] layers;

	/**
	 * Per sector, two ints per trigger: even index holds the position word, odd index the size
	 * word, whose top bit marks a spent trigger.
	 */
	private static int[][] triggerData;

	private static MapCell[][] triggerSets;

	/**
	 * Set by getCellFlags when a probe with advance true falls in the second-layer region past
	 * flagX; cleared by initSector and by the flag-layer branch.
	 */
	static boolean advanced;

	/**
	 * Drawn by sweepActors after the sorted actors, so in front of them.
	 */
	private static Sprite[][] foreActors;

	/**
	 * Drawn by sweepActors before the sorted actors, so behind them.
	 */
	private static Sprite[][] backActors;

	/**
	 * Source list that collectActors scans to fill the actors list.
	 */
	private static Sprite[][] activeActors;

	/**
	 * Smallest startY among the loaded layers, starting from 1024.
	 */
	private static short minLayerHeight;

	private byte mainLayerIndex;

	private byte secondLayerIndex;

	/**
	 * -1 means no top layer; only tag 0 sets it.
	 */
	private byte topLayerIndex = (byte) -1;

	private byte bottomLayerIndex = (byte) -1;

	/**
	 * -1 means no overlay; load resets it and updateCamera clears it once the camera passes the
	 * first sector.
	 */
	byte overlayIndex;

	/**
	 * Stays -1 until initFlagLayer points it at startSector.
	 */
	private byte flagLayerIndex;

	private byte startSector;

	short[] speedTable;

	short leftBound;

	short topBound;

	short sectorHeight;

	short scrollLimit;

	/**
	 * -1000 means keep the second layer's own startX; a larger value replaces it in loadResources.
	 */
	private short secondLayerStartX = (short) -1000;

	private short secondLayerStartY = (short) -1000;

	byte defaultLevel;

	byte level;

	short minX;

	short minY;

	short offsetX;

	int scrollSpeed;

	private static int loadedPaletteId = -1;

	private static int loadedStyle = -1;

	static int defaultColor;

	private int fillColor;

	int cameraHeight;

	int cameraMid;

	int sectorEndX;

	private TileMap secondLayer;

	TileMap mainLayer;

	TileMap overlayLayer;

	TileMap flagLayer;

	private TileMap bottomLayer;

	TileMap topLayer;

	/**
	 * Four-slot ring of queued markers: head is the oldest slot, tail the next free one, head
	 * equal to tail means empty, and both wrap from 4 back to 0.
	 */
	private Sprite[] pendingActors = new Sprite[4];

	private boolean[] pendingFlags = new boolean[4];

	/**
	 * Holds the x,y pair of ring slot n at index n*2 and n*2+1.
	 */
	private int[] pendingPositions = new int[8];

	private byte pendingHead = 0;

	private byte pendingTail = 0;

	int cameraX;

	int cameraY;

	int sectorWidth;

	/**
	 * World x that the camera's right edge must reach before updateCamera widens the main layer's
	 * viewport.
	 */
	private int nextSectorEdge;

	/**
	 * 10000000 means no flag position yet; updateCamera replaces it with the crossed threshold
	 * when an exit is first requested.
	 */
	private int flagX;

	/**
	 * Offsets within a sector at which thresholds fall, cycled by updateCamera.
	 */
	private short[] sectorStarts;

	private int nextSectorThreshold;

	private int sectorStartIndex;

	public static boolean inTransition;

	public static boolean exitRequested;

	public boolean flagReached;

	private boolean secondLayerActive;

	/**
	 * Last tile tested by checkTriggers for pass 0, so repeat calls within one tile return early;
	 * -1 forces the next test.
	 */
	private static int lastCellX;

	private static int lastCellY;

	/**
	 * Same as lastCellX and lastCellY, for any pass other than 0.
	 */
	private static int lastOpponentCellX;

	private static int lastOpponentCellY;

	/**
	 * The six indexes below are where each sweepActors call resumes for its list; initSector
	 * zeroes them.
	 */
	private int mainFrontIdx;

	private int mainBackIdx;

	private int overlayFrontIdx;

	private int secondFrontIdx;

	private int overlayBackIdx;

	private int secondBackIdx;

	/**
	 * Resume index into activeActors for collectActors.
	 */
	private int sweepIndex;

	short spawnType;

	short exitSector;

	short defaultTileSize;

	private int backdropColor;

	short yOffset;

	int scrollOffset;

	short stopLimit;

	private byte reloadSector;

	int floorColor;

	int groundTop;

	int groundBottom;

	byte lightLevel;

	byte shadowLevel;

	byte animSpeed;

	private short repeatTile;

	boolean tileBlend;

	Sprite[] repeatSprites;

	int spriteStep;

	int spriteOffset;

	short[] pointsX;

	int repeatOffsetX;

	int repeatOffsetY;

	short maxJumps;

	short cameraLimit;

	byte playerHeight;

	short playerWidth;

	int maxDistance;

	int triggersDisabled;

	int layerParallax;

	int spriteParallax;

	boolean frozen;

	/**
	 * groundTop and groundBottom default to 0x21 (33) unless tags 17 and 18 replace them in load.
	 */
	public Level() {
		groundTop = 0x21;
		groundBottom = 0x21;
	}

	/**
	 * Reads a fixed header, sets defaults for the tagged properties, then applies count tag
	 * entries, each a tag byte followed by a payload whose type depends on the tag. Arguments
	 * startSector and defaultTileSize act as defaults that tags 9 and 10 can override.
	 */
	public final void load(DataInputStream in, byte[] data, byte startSector,
			short defaultTileSize) throws IOException {
		// A later load with different data keeps the first array.
		if (sectorIds == null) {
			sectorIds = data;
		}

		mainLayerIndex = in.readByte();
		secondLayerIndex = in.readByte();
		speedTable = GameScreen.readShorts(in);
		// Both bounds start from one short; tag 6 may override topBound alone.
		leftBound = topBound = in.readShort();
		sectorHeight = in.readShort();
		scrollSpeed = in.readShort();
		// Unsigned byte, so 0 to 255.
		spriteStep = in.readByte() & 0xFF;
		// Negated unsigned byte, for example 0xF0 gives -240.
		spriteOffset = -(in.readByte() & 0xFF);
		pointsX = GameScreen.readShorts(in);
		repeatOffsetX = in.readShort();
		repeatOffsetY = in.readShort();
		overlayIndex = (byte) -1;
		this.startSector = startSector;
		this.defaultTileSize = defaultTileSize;
		flagLayerIndex = (byte) -1;
		minX = (short) -1000;
		minY = (short) -1000;
		offsetX = 0;
		// The values from here down are defaults that the tag list may replace.
		backdropColor = 14191180;
		stopLimit = (short) -1;
		scrollLimit = sectorHeight;
		defaultLevel = 0;
		scrollOffset = 0;
		yOffset = (short) -80;
		animSpeed = 2;
		level = (byte) -1;
		repeatTile = (short) -1;
		tileBlend = false;
		maxDistance = 512;
		triggersDisabled = 50;

		fillColor = defaultColor;
		cameraHeight = 0x78;
		// 0x78 shifted right once gives 60; tag 37 changes cameraHeight without recomputing
		// cameraMid, which tag 39 sets on its own.
		cameraMid = cameraHeight >> 1;
		sectorEndX = -1;

		// optional tagged properties
		int count = in.readShort();
		// Unknown tags read no payload, so the next byte is taken as the following tag.
		for (int i = 0; i < count; i++) {
			byte tag = in.readByte();
			switch (tag) {
			case 0:
				topLayerIndex = in.readByte();
				break;
			case 1:
				bottomLayerIndex = in.readByte();
				break;
			case 2:
				overlayIndex = in.readByte();
				break;
			case 3:
				spawnType = in.readShort();
				break;
			case 4:
				secondLayerStartX = in.readShort();
				break;
			case 5:
				secondLayerStartY = in.readShort();
				break;
			case 6:
				topBound = in.readShort();
				break;
			case 7:
				minX = in.readShort();
				break;
			case 8:
				minY = in.readShort();
				break;
			case 9:
				// Overrides the startSector argument stored above.
				this.startSector = in.readByte();
				break;
			case 10:
				this.defaultTileSize = in.readShort();
				break;
			case 11:
				backdropColor = in.readInt();
				break;
			case 12:
				stopLimit = in.readShort();
				break;
			case 13:
				exitSector = in.readShort();
				break;
			case 14:
				reloadSector = in.readByte();
				break;
			case 15:
				scrollLimit = in.readShort();
				break;
			case 16:
				defaultLevel = in.readByte();
				break;
			case 17:
				groundTop = in.readByte() & 0xFF;
				break;
			case 18:
				groundBottom = in.readByte() & 0xFF;
				break;
			case 19:
				maxJumps = in.readShort();
				// Values below 2 are raised to 2.
				if (maxJumps < 2) {
					maxJumps = 2;
				}
				break;
			case 20:
				cameraLimit = in.readShort();
				break;
			case 21:
				playerHeight = in.readByte();
				break;
			case 22:
				playerWidth = in.readShort();
				break;
			case 23:
				floorColor = in.readInt();
				break;
			case 24:
				sectorStarts = GameScreen.readShorts(in);
				break;
			case 25:
				scrollOffset = in.readShort();
				break;
			case 26:
				// Stored negated, so a stored 80 gives -80, the same as the default.
				yOffset = (short) -in.readShort();
				break;
			case 27:
				shadowLevel = in.readByte();
				break;
			case 28:
				lightLevel = in.readByte();
				break;
			case 29:
				level = in.readByte();
				break;
			case 30:
				animSpeed = in.readByte();
				break;
			case 31:
				// Shifted left 8 bits, so 3 becomes 768.
				offsetX = (short) (in.readShort() << 8);
				break;
			case 32:
				// Read as unsigned 0 to 255, so any tag 32 makes repeatTile non-negative and fills
				// repeatSprites below.
				repeatTile = (short) (in.readByte() & 0xFF);
				break;
			case 33:
				tileBlend = in.readBoolean();
				break;
			case 34:
				maxDistance = in.readShort();
				break;
			case 35:
				triggersDisabled = in.readShort();
				break;
			case 36:
				fillColor = in.readInt();
				break;
			case 37:
				cameraHeight = in.readShort();
				break;
			case 38:
				sectorEndX = in.readInt();
				break;
			case 39:
				cameraMid = in.readShort();
				break;
			default:
				break;
			}
		}

		// Twelve slots are always allocated; they stay null unless tag 32 set repeatTile.
		repeatSprites = new Sprite[12];
		if (repeatTile > -1) {
			int i = 0;
			while (i < 12) {
				repeatSprites[i] = GameScreen.createSprite(repeatTile, false,
						-1);
				i++;
				continue;
			}
		}

		// Falls back to defaultLevel when tag 29 was absent or gave a negative value.
		if (level < 0) {
			level = defaultLevel;
		}
	}

	/**
	 * Reads one actor record, marks it interactive and visible, maps kind -1 to 1, applies its
	 * starting animation and steps one frame when anim is non-negative, and loads its image.
	 */
	private static Sprite readActor(DataInputStream in) throws IOException {
		Sprite s = new Sprite();
		s.read(in);
		s.interactive = true;
		s.visible = true;
		if (s.kind == -1) {
			s.kind = 1;
		}
		if (s.anim >= 0) {
			s.applyAnimation(s.anim);
			s.advanceFrame();
		}
		Sprite.loadImage(s.imageId);
		return s;
	}

	/**
	 * Points both the flag and second layer at startSector; reads layers, so loadResources must
	 * have run. A positive lapBonus overrides the flag layer's visibleRows.
	 */
	public final void initFlagLayer() {
		flagLayerIndex = startSector;
		secondLayerIndex = startSector;
		flagLayer = layers[flagLayerIndex];
		if (GameScreen.instance.lapBonus > 0) {
			flagLayer.visibleRows = GameScreen.instance.lapBonus;
		}
	}

	/**
	 * Builds layers and the per-sector tables only while layers is null; every call then resolves
	 * the layer references from the indexes read by load. Any Throwable leaves through sneakyThrow
	 * unchanged, so callers see it without a throws clause.
	 */
	public final void loadResources(int paletteStyle) {
		try {
			int count = sectorIds.length;
			if (layers == null) {
				minLayerHeight = 1024;
				layers = new TileMap[count];

				int maxTileRows = 0;
				TileMap tallest = null;

				int i;
				for (i = 0; i < count; i++) {
					TileMap t = new TileMap(GameCanvas.screenWidth,
							GameCanvas.screenHeight);
					byte sectorId = sectorIds[i];

					// The resource is "/b" plus the id, so id 7 reads /b7.
					DataInputStream in = new DataInputStream(getClass()
							.getResourceAsStream(
									"/b".concat(Integer.toString(sectorId))));
					t.readMap(in);
					in.close();
					t.setViewport(0, 0, 1, 1);
					if (t.startY < minLayerHeight) {
						minLayerHeight = (short) t.startY;
					}

					// Only caching layers get viewHeight set to their full pixel height; only the
					// tallest of them gets ensureBuffer, sized to screen width by that height.
					if (t.useCache) {
						t.viewHeight = TileMap.tileSize * t.mapHeight;
						if (t.viewHeight > maxTileRows) {
							maxTileRows = t.viewHeight;
							tallest = t;
						}
					}
					layers[i] = t;
				}
				if (tallest != null) {
					tallest.ensureBuffer(GameCanvas.screenWidth, maxTileRows);
				}

				TileMap layer = layers[0];
				// The tile sheet in image slot 5 is reloaded only when the first layer's mapFlag
				// or the requested style differs from what was loaded last; slot 5 is cleared
				// before readFrame fills it.
				if ((layer).mapFlag != loadedPaletteId
						|| loadedStyle != paletteStyle) {
					loadedStyle = paletteStyle;
					loadedPaletteId = layer.mapFlag;
					ImageRenderer.images[5] = null;
					ImageRenderer.frameFlags[5] = 0;
					DataInputStream in = new DataInputStream(
							getClass()
									.getResourceAsStream(
											"/bg".concat(Integer
													.toString(loadedPaletteId))));
					ImageRenderer.readFrame(in, ImageRenderer.images,
							ImageRenderer.frameFlags, 5, loadedStyle, false);
					in.close();
				}

				Image sheet = ImageRenderer.images[5];
				TileMap.tileSheet = sheet;
				// Tiles per sheet row, for example a 256 pixel wide sheet with 16 pixel tiles
				// gives 16.
				TileMap.tilesPerRow = sheet.getWidth() / TileMap.tileSize;

				triggerData = new int[count][];
				foreActors = new Sprite[count][];
				backActors = new Sprite[count][];
				activeActors = new Sprite[count][];
				triggerSets = new MapCell[count][];

				for (i = 0; i < count; i++) {
					byte sectorId = sectorIds[i];

					DataInputStream in = new DataInputStream(
							getClass().getResourceAsStream(
									"/sec".concat(Integer.toString(sectorId))));

					try {
						// The first byte of each /sec record is skipped.
						in.readByte();
						short triggerCount = in.readShort();
						// Two ints per trigger, matching the pair layout checkTriggers walks.
						int[] triggers = new int[triggerCount << 1];

						triggerData[i] = triggers;

						int trigIdx = 0;

						while (trigIdx < triggerCount) {
							triggers[trigIdx << 1] = in.readInt();
							// Masked to 0..65535, so the spent bit (bit 31) starts clear.
							triggers[(trigIdx << 1) + 1] = in.readShort() & '\uffff';
							++trigIdx;
						}

						short tileCount = in.readShort();
						short cellCount = in.readShort();

						triggerSets[i] = new MapCell[cellCount];
						MapCell[] cells = triggerSets[i];
						// MapCell.tileData is shared across sectors; the first sector allocates
						// tileCount*8 shorts, and later sectors grow it when dataOffset +
						// tileCount reaches its length. With length 80, offset 70 and tileCount
						// 12, 82 >= 80 gives a new array of 70 + 48 = 118 shorts with the old
						// contents copied.
						if (MapCell.tileData == null) {
							MapCell.tileData = new short[tileCount << 3];
							MapCell.dataOffset = 0;
						} else if (MapCell.dataOffset + tileCount >= MapCell.tileData.length) {
							short[] grown = new short[MapCell.dataOffset
									+ (tileCount << 2)];

							System.arraycopy(MapCell.tileData, 0, grown, 0,
									MapCell.tileData.length);
							MapCell.tileData = grown;
							Thread.yield();
						}

						int cellIdx = 0;
						while (cellIdx < cellCount) {
							MapCell trigger = new MapCell();
							trigger.read(in);
							cells[cellIdx] = trigger;
							++cellIdx;
						}

						// This short is read and skipped.
						in.readShort();

						// Three actor lists follow in order: front, back, then active.
						int actorIdx = 0;
						short actorTotal = in.readShort();
						Sprite[] list = new Sprite[actorTotal];

						while (actorIdx < actorTotal) {
							list[actorIdx] = readActor(in);
							++actorIdx;
						}

						foreActors[i] = list;

						actorIdx = 0;
						actorTotal = in.readShort();
						list = new Sprite[actorTotal];

						while (actorIdx < actorTotal) {
							list[actorIdx] = readActor(in);
							++actorIdx;
						}

						backActors[i] = list;

						actorIdx = 0;
						actorTotal = in.readShort();
						list = new Sprite[actorTotal];

						while (actorIdx < actorTotal) {
							list[actorIdx] = readActor(in);
							++actorIdx;
						}

						activeActors[i] = list;

						in.close();
						Sprite.compactImages();
					} catch (NullPointerException missing) {
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			mainLayer = layers[mainLayerIndex];
			if (secondLayerIndex >= 0) {
				secondLayer = layers[secondLayerIndex];
				if (secondLayerStartX > -1000) {
					secondLayer.startX = secondLayerStartX;
				}
				if (secondLayerStartY > -1000) {
					secondLayer.startY = secondLayerStartY;
				}
				// Without tag 24, sectorStarts gets one entry: the second layer's startX, or the
				// main layer's width when that startX is 0.
				if (sectorStarts == null) {
					sectorStarts = new short[1];
					sectorStarts[0] = (short) (secondLayer.startX == 0 ? mainLayer.pixelWidth
							: secondLayer.startX);
				}
			}

			if (overlayIndex >= 0) {
				overlayLayer = layers[overlayIndex];
			}
			if (topLayerIndex >= 0) {
				topLayer = layers[topLayerIndex];
			}
			if (bottomLayerIndex >= 0) {
				bottomLayer = layers[bottomLayerIndex];
			}

			// Until initSector runs, one sector spans the whole main layer.
			sectorWidth = mainLayer.pixelWidth;
			nextSectorEdge = sectorWidth;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Lays out sectorCount sectors and resets per-run state. After the viewport call, one sector's
	 * width is the main layer's width divided by sectorCount, for example 960 / 3 = 320. Trigger
	 * cells and, unless items are locked, the main layer's actors are moved into the last sector.
	 */
	public final void initSector(int sectorCount) {
		if (topLayer != null) {
			topLayer.setViewport(0, 0, sectorCount, 1);
		}
		if (bottomLayer != null) {
			bottomLayer.setViewport(0, 0, sectorCount, 1);
		}

		mainLayer.setViewport(0, 0, sectorCount, 1);
		sectorWidth = mainLayer.pixelWidth / sectorCount;
		nextSectorEdge = mainLayer.pixelWidth;
		advanced = false;
		secondLayerActive = false;
		flagReached = false;
		inTransition = false;
		exitRequested = false;
		flagX = 10000000;
		sweepIndex = 0;
		mainBackIdx = 0;
		mainFrontIdx = 0;
		overlayFrontIdx = 0;
		secondFrontIdx = 0;
		overlayBackIdx = 0;
		secondBackIdx = 0;

		// Actors go to sector 0 without an overlay, 1 with one, or the last sector when there are
		// several.
		int actorSector = overlayLayer == null ? 0 : 1;

		if (sectorCount > 1) {
			actorSector = sectorCount - 1;
		}

		// Clearing the spent bits lets one-shot triggers fire again.
		clearHighBits(triggerData[mainLayerIndex]);
		if (secondLayerIndex >= 0) {
			clearHighBits(triggerData[secondLayerIndex]);
		}

		if (!GameCanvas.lockedItems) {
			shiftActors(foreActors[mainLayerIndex], actorSector);
			shiftActors(backActors[mainLayerIndex], actorSector);
			shiftActors(activeActors[mainLayerIndex], actorSector);
		}

		MapCell.cells = triggerSets[mainLayerIndex];
		int width = sectorWidth;
		int base = (sectorCount - 1) * width;
		int cellCount = MapCell.cells.length;

		// Each cell column is folded into one sector width and moved into the last sector; with
		// width 320 and base 640, column 100 becomes 740.
		for (int cellIdx = 0; cellIdx < cellCount; cellIdx++) {
			MapCell.cells[cellIdx].column %= width;
			MapCell.cells[cellIdx].column += base;
		}

		sectorStartIndex = 0;
		// The first threshold lies one sector width past the first start offset.
		nextSectorThreshold = sectorStarts[0] + sectorWidth;
	}

	/**
	 * With an overlay no trigger cells apply; the flag position, threshold cycle and per-pass tile
	 * memory all reset.
	 */
	public final void resetTriggers() {
		if (overlayLayer == null) {
			MapCell.cells = triggerSets[mainLayerIndex];
		} else {
			MapCell.cells = emptyTriggers;
		}

		flagX = 10000000;
		sectorStartIndex = 0;
		nextSectorThreshold = sectorStarts[0] + sectorWidth;
		lastCellX = -1;
		lastCellY = -1;
		lastOpponentCellX = -1;
		lastOpponentCellY = -1;
	}

	/**
	 * Frees the image of each non-null actor and returns null so the caller clears its slot.
	 */
	private static Sprite[] releaseActors(Sprite[] sprites) {
		if (sprites == null) {
			return null;
		}

		int i = 0;
		while (i < sprites.length) {
			Sprite s = sprites[i];
			if (s != null) {
				Sprite.freeImage(s.imageId);
			}
			i++;
			continue;
		}

		return null;
	}

	/**
	 * Frees actor and repeat sprite images and forgets the loaded palette and layers, so the next
	 * loadResources rebuilds everything and reloads the tile sheet.
	 */
	public final void unloadResources() {
		int i;
		for (i = 0; i < backActors.length; i++) {
			backActors[i] = releaseActors(backActors[i]);
		}

		for (i = 0; i < foreActors.length; i++) {
			foreActors[i] = releaseActors(foreActors[i]);
		}

		for (i = 0; i < activeActors.length; i++) {
			activeActors[i] = releaseActors(activeActors[i]);
		}

		loadedPaletteId = -1;
		loadedStyle = -1;
		layers = null;

		if (repeatTile > -1) {
			int i2 = 0;
			while (i2 < repeatSprites.length) {
				Sprite.freeImage(repeatSprites[i2].imageId);
				i2++;
				continue;
			}
			repeatTile = -1;
		}

		repeatSprites = null;
	}

	/**
	 * Touches odd indexes only, which hold the size words.
	 */
	private static void clearHighBits(int[] data) {
		int i;
		if (data == null) {
			return;
		}

		int length = data.length;

		i = 1;
		while (i < length) {
			data[i] &= 0x7FFFFFFF;
			i += 2;
			continue;
		}
	}

	/**
	 * Folds each actor's x into one sector width and moves it into sector sectorOffset; with width
	 * 320 and offset 2, posX 50 becomes 690.
	 */
	private void shiftActors(Sprite[] actorArray, int sectorOffset) {
		if (actorArray == null) {
			return;
		}

		int length = actorArray.length;
		int idx = 0;

		while (true) {
			if (idx >= length) {
				break;
			}

			Sprite sprite = actorArray[idx];

			sprite.posX = sprite.posX % sectorWidth;
			sprite.posX += sectorOffset * sectorWidth;
			++idx;
		}
	}

	/**
	 * Moves every actor right by offsetX; used to place second-layer actors after flagX.
	 */
	private static void offsetActors(Sprite[] actorArray, int offsetX) {
		int length = actorArray.length;
		int i;
		for (i = 0; i < length; i++) {
			actorArray[i].posX += offsetX;
		}
	}

	/**
	 * Moves actors at or past threshold back two sector widths; with width 320, threshold 1000 and
	 * posX 1100, the result is 460.
	 */
	private void wrapActors(Sprite[] actorArray, int threshold) {
		if (actorArray == null) {
			return;
		}

		for (Sprite s : actorArray) {
			if (s.posX >= threshold) {
				s.posX -= sectorWidth << 1;
			}
		}
	}

	/**
	 * Stores the camera, drops the overlay once the camera passes the first sector, advances the
	 * threshold cycle and handles the exit, widens the main viewport at each sector edge, then
	 * moves each layer's view relative to its own origin.
	 */
	public final void updateCamera(int PosX, int PosY) {
		cameraX = PosX;
		cameraY = PosY;

		GameScreen gs = GameScreen.instance;

		// Trigger cells switch back to the main layer's set, with columns shifted by one sector
		// width.
		if (overlayLayer != null && cameraX > sectorWidth) {
			overlayLayer = null;
			overlayIndex = (byte) -1;
			MapCell.cells = triggerSets[mainLayerIndex];
			MapCell.shiftColumns(sectorWidth);
		}

		// For example, width 320, sectorStarts {100, 250}, index 0 and player posX 700:
		// playerSector is 2, the index moves to 1, and the threshold becomes 640 + 250 = 890; a
		// result not beyond the old threshold gets another 320 added.
		if (cameraX + GameScreen.screenWidth >= nextSectorThreshold) {
			int previousThreshold = nextSectorThreshold;
			int playerSector = gs.player.posX / sectorWidth;
			sectorStartIndex++;

			if (sectorStartIndex >= sectorStarts.length) {
				sectorStartIndex = 0;
			}

			nextSectorThreshold = playerSector * sectorWidth
					+ sectorStarts[sectorStartIndex];

			if (nextSectorThreshold <= previousThreshold) {
				nextSectorThreshold += sectorWidth;
			}

			// reloadSector defaults to 0, so without tag 14 checkOvertake runs on every crossing.
			if (playerSector >= reloadSector) {
				gs.checkOvertake();
			}

			if (exitRequested) {
				// Only on the first exit crossing: the flag goes at the crossed threshold, the
				// next threshold moves one width further, and actors from a quarter screen past
				// the flag are sent back two widths.
				if (flagX == 10000000) {
					flagX = previousThreshold;
					nextSectorThreshold += sectorWidth;

					int finishLineX = flagX + GameScreen.screenWidth / 4;

					wrapActors(foreActors[mainLayerIndex], finishLineX);
					wrapActors(backActors[mainLayerIndex], finishLineX);
					wrapActors(activeActors[mainLayerIndex], finishLineX);
				}

				// Runs once per exit; when the second layer is the start sector, its actors are
				// shifted into world space past flagX and it joins the sweeps in render.
				if (!flagReached) {
					if (secondLayerIndex == startSector) {
						secondLayerActive = true;

						offsetActors(foreActors[secondLayerIndex], flagX);
						offsetActors(backActors[secondLayerIndex], flagX);
						wrapActors(foreActors[mainLayerIndex], flagX);
					}
					Car.raceDone = true;
				}

				flagReached = true;
				// Repeats on every crossing while the exit is requested.
				gs.setLetterbox(45, 0, true);
			}
		}

		if (cameraX + GameScreen.screenWidth >= nextSectorEdge) {
			nextSectorEdge += sectorWidth;

			// Viewport copies: layer width over sector width plus one, so 960 and 320 give 4, or 3
			// once the flag is reached.
			int multiplier = (mainLayer.pixelWidth / sectorWidth) + 1;
			System.out.println(new StringBuffer()
					.append("SECTORUPDATE: MULTIPLIER=").append(multiplier)
					.toString());

			if (!flagReached) {
				mainLayer.setViewport(0, 0, multiplier, 1);
			} else {
				System.out.println("SECTORUPDATE: PAINTJUMP !!!!");
				mainLayer.setViewport(0, 0, multiplier - 1, 1);
			}
		}

		if (topLayer != null) {
			topLayer.moveView(PosX - topLayer.startX, PosY - topLayer.startY);
		}
		if (bottomLayer != null) {
			bottomLayer.moveView(PosX - bottomLayer.startX, PosY
					- bottomLayer.startY);
		}

		mainLayer.moveView(PosX - mainLayer.startX, PosY - mainLayer.startY);
	}

	/**
	 * Draws back to front: top layer, main or overlay background with fills, back actor sweeps,
	 * trails, queued markers, the sorted actors, front sweeps, bottom layer, and a floor fill
	 * below the main layer.
	 */
	public final void render() {
		Graphics g;
		(g = ImageRenderer.graphics).setClip(0, 0, GameScreen.screenWidth,
				GameScreen.screenHeight);

		// Screen y of the main layer's top, pushed down by bonusTimer; fills below use pixelHeight
		// minus bonusTimer so they end at the same bottom.
		int top = mainLayer.startY - cameraY
				+ GameScreen.instance.bonusTimer;

		if (topLayer != null) {
			topLayer.drawView(cameraX - topLayer.startX, cameraY
					- topLayer.startY);
		}

		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		if (overlayLayer == null) {
			// The main layer stays drawn until the flag is reached and its x is at or left of the
			// camera.
			if (!flagReached || flagX > cameraX) {
				g.setColor(defaultColor);
				g.fillRect(0, top, GameScreen.screenWidth, mainLayer.pixelHeight
						- GameScreen.instance.bonusTimer);

				mainLayer.drawView(cameraX - mainLayer.startX, cameraY
						- mainLayer.startY);
			}

			if (flagReached) {
				g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

				g.setColor(flagLayerIndex >= 0 ? fillColor : defaultColor);

				int fillX;
				// The fill starts at the flag's screen x, clamped to 0 once the flag scrolls off
				// the left.
				if ((fillX = flagX - cameraX) < 0) {
					fillX = 0;
				}

				g.fillRect(fillX, top, GameScreen.screenWidth - fillX,
						mainLayer.pixelHeight
								- GameScreen.instance.bonusTimer);

				// The flag layer wins over the second layer; both are drawn with their origin at
				// flagX.
				if (flagLayerIndex >= 0) {
					flagLayer.drawView(cameraX
							- (flagX - flagLayer.startX), cameraY
							- flagLayer.startY);
				} else if (secondLayerIndex >= 0) {
					secondLayer.drawView(cameraX
							- (flagX - mainLayer.startX), cameraY
							- secondLayer.startY);
				}
			}
		} else {
			int viewY = cameraY - mainLayer.startY;

			// The screen splits once its right edge passes the first sector: with sectorWidth 320,
			// screen 240, cameraX 200 and startX 0, splitX is 120, main tiles fill the right and
			// the overlay the left.
			if (cameraX > sectorWidth - GameScreen.screenWidth) {
				int splitX = mainLayer.startX + sectorWidth - cameraX;

				int color = defaultColor;
				g.setColor(color);
				g.fillRect(splitX, top, GameScreen.screenWidth - splitX,
						mainLayer.pixelHeight
								- GameScreen.instance.bonusTimer);

				mainLayer.drawView(cameraX - mainLayer.startX, viewY);

				g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

				g.setColor(color);
				g.fillRect(0, top, splitX, mainLayer.pixelHeight
						- GameScreen.instance.bonusTimer);

				// The overlay's origin stops at its last screen of tiles, so it draws only left
				// of splitX.
				overlayLayer.drawView(cameraX - overlayLayer.startX, viewY);
			} else if (cameraX < sectorWidth) {
				g.setColor(defaultColor);
				g.fillRect(0, top, GameScreen.screenWidth,
						mainLayer.pixelHeight
								- GameScreen.instance.bonusTimer);

				overlayLayer.drawView(cameraX - overlayLayer.startX, viewY);
			}
		}

		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		mainBackIdx = sweepActors(backActors[mainLayerIndex], mainBackIdx,
				GameScreen.screenWidth);

		// Skipped when the overlay is the main layer so one list is not drawn twice.
		if (overlayLayer != null && overlayIndex != mainLayerIndex) {
			overlayBackIdx = sweepActors(backActors[overlayIndex],
					overlayBackIdx, GameScreen.screenWidth);
		}

		if (secondLayerActive) {
			secondBackIdx = sweepActors(backActors[secondLayerIndex],
					secondBackIdx, GameScreen.screenWidth);
		}

		int shiftX = -cameraX;
		int shiftY = mainLayer.startY - cameraY;

		ImageRenderer.graphics.setColor(backdropColor);
		int idx = 0;

		// Trails are drawn for visible actors with flag bit 16, before any actor body.
		while (true) {
			if (idx >= actorCount) {
				break;
			}

			Sprite sprite;
			if ((sprite = actors[idx]).visible
					&& (sprite.flags & 16) != 0) {
				GameScreen.instance.drawTrail((Car) sprite, shiftY);
			}
			++idx;
		}

		GameScreen gs = GameScreen.instance;
		// Queued markers from oldest to newest; leftSide markers follow the player's y terms, the
		// rest the opponent's subY.
		int head = pendingHead;
		while (head != pendingTail) {
			int markerY;
			if (pendingFlags[head]) {
				markerY = -gs.cameraY + gs.groundY - gs.cameraOffsetY
						+ (gs.panX >> 8) + (gs.player.subY >> 8);
			} else {
				markerY = -cameraY + mainLayer.startY
						+ (gs.opponent.subY >> 8);
			}
			pendingActors[head].draw(-gs.viewX, markerY);
			pendingActors[head].advanceFrame();
			if (++head >= 4) {
				head = 0;
			}
		}

		for (idx = 0; idx < actorCount; idx++) {
			Sprite s = actors[idx];

			// Both bits 16 and 32 set: drawn by drawCar, or not at all while restarting, and never
			// by its own draw below.
			if ((s.flags & 48) == 48) {
				if (!GameScreen.restarting) {
					GameScreen.instance.drawCar(s, s.subY >> 8);
					continue;
				}
				continue;
			}

			// Bit 16 alone on a visible interactive actor: its controller is drawn first, lifted
			// by altitude shifted right 8, then the actor itself.
			if ((s.flags & 48) == 16 && s.visible
					&& s.interactive) {
				Car opp = (Car) s;
				opp.controller
						.draw(shiftX + s.posX, shiftY + s.posY + (opp.altitude >> 8));
			}

			s.draw(shiftX, shiftY + (s.subY >> 8));
		}

		mainFrontIdx = sweepActors(foreActors[mainLayerIndex], mainFrontIdx,
				GameScreen.screenWidth);

		if (overlayLayer != null && overlayIndex != mainLayerIndex) {
			overlayFrontIdx = sweepActors(foreActors[overlayIndex],
					overlayFrontIdx, GameScreen.screenWidth);
		}

		if (secondLayerActive) {
			secondFrontIdx = sweepActors(foreActors[secondLayerIndex],
					secondFrontIdx, GameScreen.screenWidth);
		}

		if (bottomLayer != null) {
			bottomLayer.drawView(cameraX - bottomLayer.startX, cameraY
					- bottomLayer.startY);
		}

		int bottomY;
		// When the main layer ends above the screen bottom, the remaining strip is filled with
		// floorColor.
		if ((bottomY = mainLayer.startY + mainLayer.pixelHeight - cameraY) < GameScreen.screenHeight) {
			g.setColor(floorColor);
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			g.fillRect(0, bottomY, GameScreen.screenWidth, GameScreen.screenHeight
					- bottomY);
		}
	}

	/**
	 * Picks the map under x: the overlay region and the flag-layer region give no tile flags, past
	 * flagX the second layer is read with x taken from flagX, otherwise the main layer. Bit 2 is
	 * added when y is within 12 + bonusTimer of the top and bit 4 within 10 of the bottom, so y
	 * 195 on a 200 high map gives 4.
	 */
	public final int getCellFlags(int x, int y, boolean advance) {
		TileMap source = mainLayer;
		int height = mainLayer.pixelHeight;

		if (x < sectorWidth && overlayLayer != null) {
			height = overlayLayer.pixelHeight;
			source = null;
		} else if (flagReached && flagLayerIndex >= 0 && x > flagX) {
			height = flagLayer.pixelHeight;
			source = null;
			advanced = false;
		} else if (x > flagX) {
			if (advance) {
				advanced = true;
			}

			source = secondLayer;
			height = secondLayer.pixelHeight;
			x -= flagX;
		}

		int flags = source != null ? source.collisionAt(x, y) : 0;

		if (y <= 12 + GameScreen.instance.bonusTimer) {
			flags |= 2;
		}

		if (y >= height - 10) {
			flags |= 4;
		}

		return flags;
	}

	/**
	 * Returns the first actor in list order, other than excludeSprite and with flags not 7, that
	 * contains the point, with y taken relative to the main layer's top; nothing is found past
	 * nextSectorEdge.
	 */
	public final Sprite findActorAt(int x, int y, Sprite excludeSprite) {
		if (x > nextSectorEdge) {
			return null;
		}

		int localY = y - mainLayer.startY;
		int count = actorCount;
		int idx = 0;

		while (idx < count) {
			Sprite current = actors[idx];

			if (current != excludeSprite && current.flags != 7
					&& current.contains(x, localY)) {
				return current;
			}

			++idx;
		}

		return null;
	}

	/**
	 * Walks spriteArray from startIdx: actors more than half a screen left of the view move one
	 * sector right and advance the start, those up to one and a half screens right are drawn and
	 * stepped, and the first actor beyond that ends the scan. With viewWidth 240 the drawn window
	 * is -120 to 359; actors after the stopping one are not visited in this call. Returns the
	 * updated start index.
	 */
	private int sweepActors(Sprite[] spriteArray, int startIdx, int viewWidth) {
		int shift = -cameraX;
		boolean scanning = true;
		int idx = startIdx;
		int firstIdx = startIdx;

		int minEdge = -(viewWidth >> 1);
		int maxEdge = viewWidth + (viewWidth >> 1);
		int lastIdx = spriteArray.length - 1;

		// A start index past the end skips the scan and is returned unchanged.
		if (startIdx > lastIdx) {
			lastIdx = -1;
		}

		int drawY = mainLayer.startY - cameraY;

		if (lastIdx >= 0) {
			while (scanning) {
				Sprite sprite = spriteArray[idx];
				int screenX = sprite.posX + shift;

				if (screenX < minEdge) {
					sprite.posX = sprite.posX + sectorWidth;
					startIdx++;
					idx++;
				} else if (screenX < maxEdge) {
					sprite.draw(-cameraX, drawY);
					sprite.advanceFrame();
					idx++;
				} else {
					scanning = false;
				}

				// At the end of the list the scan wraps to 0, but stops there when the flag is
				// reached or the scan began at 0.
				if (idx > lastIdx) {
					if (flagReached || firstIdx == 0) {
						scanning = false;
					}
					idx = 0;
				}
			}
			// Past the end, the start resets to 0 unless the flag is reached.
			if (startIdx > lastIdx && !flagReached) {
				startIdx = 0;
			}
		}

		return startIdx;
	}

	/**
	 * Same windowed walk as sweepActors over activeActors, but visible actors are stored into
	 * actors, restarting from slot 0, instead of being drawn.
	 */
	public final void collectActors(int viewWidth) {
		actorCount = 0;
		Sprite[] spriteArray = activeActors[mainLayerIndex];
		int shift = -cameraX;
		int scanning = 1;
		int idx = sweepIndex;
		int firstIdx = sweepIndex;
		int minEdge = -(viewWidth >> 1);
		int maxEdge = viewWidth + (viewWidth >> 1);
		int lastIdx = spriteArray.length - 1;

		if (sweepIndex > lastIdx) {
			lastIdx = -1;
		}

		int firstSlot = 0;
		// With exactly two entries the wrap test compares the slot at firstIdx instead of slot 0.
		if (spriteArray.length == 2) {
			firstSlot = firstIdx;
		}

		if (lastIdx >= 0) {
			while (scanning != 0) {
				Sprite sprite = spriteArray[idx];
				int screenX = sprite.posX + shift;

				if (screenX < minEdge) {
					sprite.posX = sprite.posX + sectorWidth;
					sweepIndex = sweepIndex + 1;
					idx++;
				} else if (screenX < maxEdge) {
					actors[actorCount++] = sprite;
					sprite.advanceFrame();
					idx++;
				} else {
					scanning = 0;
				}

				if (idx > lastIdx) {
					if (flagReached || actors[firstSlot] == spriteArray[0]) {
						scanning = 0;
					}
					idx = 0;
				}
			}

			if (sweepIndex > lastIdx && !flagReached) {
				sweepIndex = 0;
			}
		}
	}

	/**
	 * Appends after the collected actors.
	 */
	public static void addActor(Sprite sprite) {
		actors[actorCount++] = sprite;
	}

	/**
	 * Alternating forward and backward bubble passes put actors in ascending posY order, so lower
	 * ones are drawn later; equal posY never swap, so their order holds. It ends when a pass makes
	 * no swap.
	 */
	public static void sortActors() {
		boolean swapped = true;

		// cocktail sort by vertical position
		while (swapped) {
			int idx = 0;
			swapped = false;

			while (idx < actorCount - 1) {
				Sprite current = actors[idx];
				Sprite next = actors[idx + 1];

				if (current.posY > next.posY) {
					swapped = true;
					actors[idx] = next;
					actors[idx + 1] = current;
				}

				++idx;
			}

			if (swapped) {
				swapped = false;
				int back = actorCount - 2;

				while (true) {
					if (back < 0) {
						break;
					}

					Sprite current = actors[back];
					Sprite next = actors[back + 1];

					if (current.posY > next.posY) {
						swapped = true;
						actors[back] = next;
						actors[back + 1] = current;
					}

					--back;
				}
			}
		}
	}

	/**
	 * Fires the scripts of unspent triggers whose tile rectangle holds the probe's tile. It does
	 * nothing while the camera follows or an overlay exists, and repeats within the same tile for
	 * the same pass return early.
	 */
	public final void checkTriggers(int cellX, int cellZ, short pass) {
		if (GameScreen.instance.cameraFollowing) {
			return;
		}

		TileMap activeLayer = mainLayer;
		int layerIdx = mainLayerIndex;

		if (overlayLayer != null) {
			return;
		}

		// Past flagX without a flag layer the second layer's triggers apply, with x measured from
		// flagX.
		if (cellX > flagX && flagLayerIndex < 0) {
			activeLayer = secondLayer;
			layerIdx = secondLayerIndex;
			cellX -= flagX;
		} else if (flagReached && flagLayerIndex >= 0 && cellX > flagX) {
			activeLayer = flagLayer;
			layerIdx = flagLayerIndex;
			cellX -= flagX;
		} else {
			// While overlayIndex is still set, x is measured from the overlay's right edge.
			if (overlayIndex > (byte) -1) {
				cellX -= layers[overlayIndex].pixelWidth;
			}
		}

		int[] trigData = triggerData[layerIdx];

		int xInSector = cellX % sectorWidth;

		if (trigData == null) {
			System.out.println(new StringBuffer()
					.append("Error! checking trigers on null trigger array! x=")
					.append(xInSector).toString());
			return;
		}

		// Pass 0 subtracts the layer's startY and pass 1 keeps cellZ, so pass 0 with cellZ 150 and
		// startY 40 gives 110.
		int worldY = cellZ + (pass - 1) * activeLayer.startY;
		int cellXTile = xInSector / TileMap.tileSize;
		int cellZTile = worldY / TileMap.tileSize;

		if (pass == 0) {
			if (cellXTile == lastCellX && cellZTile == lastCellY) {
				return;
			}
			lastCellX = cellXTile;
			lastCellY = cellZTile;
		} else {
			if (cellXTile == lastOpponentCellX && cellZTile == lastOpponentCellY) {
				return;
			}
			lastOpponentCellX = cellXTile;
			lastOpponentCellY = cellZTile;
		}

		int length = trigData.length;
		int pos = 0;

		// each trigger is two words: position/effect and size/flags;
		// the top bit of the second word marks a spent trigger
		while (pos < length) {
			// positionWord packs the X tile in bits 0-11, the Z tile in bits 12-23 and the effect
			// in the top byte; for example 0x05003002 gives X 2, Z 3 and effect 5.
			int positionWord = trigData[pos++];
			int sizeWord = trigData[pos++];

			if ((sizeWord & -2147483648) == 0) {
				int trigX = positionWord & 4095;
				int trigZ = (positionWord & 16773120) >> 12;
				int trigEffect = positionWord >>> 24;
				// In sizeWord, extentZ (bits 0-5) is the Z extent and extentX (bits 6-11) the X
				// extent, both in tiles; sizeWord 258 covers 4 tiles across and 2 deep. Meta bit 8
				// (bit 15 of the word) makes the trigger one-shot.
				int extentZ = sizeWord & 63;
				int extentX = (sizeWord & 4032) >> 6;
				int trigMeta = sizeWord >> 12;

				// The tile must lie in [trigX, trigX + extentX) and [trigZ, trigZ + extentZ), so a
				// trigger at X 2, Z 3 with size 258 matches X 2 to 5 and Z 3 to 4.
				if (trigEffect >= 0 && cellXTile >= trigX && cellZTile >= trigZ
						&& cellXTile < trigX + extentX
						&& cellZTile < trigZ + extentZ) {
					if ((trigMeta & 8) != 0) {
						// Sets bit 31 of the size word just read; initSector's clearHighBits
						// clears it again.
						trigData[pos - 1] |= -2147483648;
					}

					// The loop goes on, so every matching trigger fires in one call.
					GameScreen.startScript(trigEffect, (short) worldY, pass);
				}
			}
		}
	}

	/**
	 * Does nothing when a queued marker lies within one tile horizontally; otherwise adds a marker
	 * copied from markerSprite at the tail slot.
	 */
	public final void queueEffect(int x, int y, boolean leftSide) {
		int idx = pendingHead;

		while (idx != pendingTail) {
			if (Math.abs(x - pendingActors[idx].posX) < TileMap.tileSize) {
				return;
			}

			if (++idx >= 4) {
				idx = 0;
			}
		}

		Sprite effect = new Sprite(GameScreen.instance.markerSprite);
		effect.interactive = true;
		effect.applyAnimation(0);
		effect.posX = x;
		effect.posY = y;
		pendingActors[pendingTail] = effect;
		pendingFlags[pendingTail] = leftSide;

		int slot = pendingTail << 1;
		pendingPositions[slot++] = x;
		pendingPositions[slot] = y;

		pendingTail++;

		if (pendingTail >= 4) {
			pendingTail = 0;
		}
	}

	/**
	 * Drops the oldest marker.
	 */
	public final void popEffect() {
		pendingActors[pendingHead] = null;
		pendingHead++;

		if (pendingHead >= 4) {
			pendingHead = 0;
		}
	}

	/**
	 * Only leftSide markers count.
	 */
	public final boolean collidesWithPending(Sprite sprite, boolean flag) {
		int idx = pendingHead;

		while (idx != pendingTail) {
			if (pendingFlags[idx] && sprite.collidesWith(pendingActors[idx])) {
				return true;
			}

			if (++idx >= 4) {
				idx = 0;
			}
		}

		return false;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// The cast to T is erased at run time, so this throws the original Throwable unchanged;
		// the return type lets callers write throw sneakyThrow(thrown).
		throw (T) thrown;
	}
}
