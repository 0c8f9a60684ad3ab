/**
 * Moves one racer each frame in 8.8 fixed point and records where it went. The first update
 * overload is driven by held keys and the tile flags under the car. The second follows MapCell
 * path nodes, scales its target speed by the gap to a rival, and settles car-to-car contact
 * through bounce and bounceForward. Both overloads ease speed toward targetSpeed, add sideForce
 * and speed into fixedY and fixedX, shift right by 8 for posX and posY, and append a triple to the
 * history ring. setup must run before either update because it fills speedTable, cruiseSpeed and
 * the step sizes; placeOn must also run before the path-following overload because it fills
 * accelTable.
 */
public final class Car extends Sprite
{
	/**
	 * When set, the keyed update ignores input bit 8, so that overload never picks the
	 * speedTable[3] target.
	 */
	static boolean locked;

	/**
	 * Companion sprite that gets every animation change made through applyAnimation and a frame
	 * advance on every update.
	 */
	Sprite controller;
	/**
	 * Last animation id that got through applyAnimation. The constructor resets it to -1 after its
	 * own first animation.
	 */
	private int animState;
	// Positions in 8.8 fixed point
	int fixedX;
	int fixedY;
	/**
	 * Builds up speed*throttle>>7 each keyed frame while game.horizontalTravel is set.
	 */
	int altitude;
	/**
	 * speed is added to fixedX each frame, so 256 moves the car one pixel per frame. It moves
	 * toward targetSpeed in bounded steps.
	 */
	int speed;
	int targetSpeed;
	/**
	 * Table speed chosen by setup; accel, deceleration and boostDecel are this value divided by
	 * their scales.
	 */
	int baseSpeed;
	int accel;
	/**
	 * speedTable[0] at setup. Half of it is the threshold for the fast flag and for the length of
	 * the recovery after a bump.
	 */
	private int cruiseSpeed;
	int maxSpeed;
	short[] speedTable;
	/**
	 * Base lateral step. computeSteer clamps to plus or minus this value, and slide offsets are
	 * built on top of it.
	 */
	int baseDelta;
	/**
	 * Consecutive frames with a steer key held. On drift tiles it is capped at level.scrollLimit.
	 */
	private int slideCount;
	/**
	 * Remaining frames of drift after a steer key is released. A negative-side slide stores
	 * slideDuration; a positive-side slide stores slideDuration+1000.
	 */
	int slideTimer;
	boolean drifting;
	/**
	 * Per-frame rise used by the keyed update while speed is below targetSpeed. setup and lineUp
	 * zero it.
	 */
	int speedBoost;
	private int deceleration;
	private int boostDecel;
	/**
	 * collided is set by input bits 0x10 or 1 when no wall bit is present. Together with turning
	 * and speedValue above 0, the keyed update spends one speedValue per frame.
	 */
	boolean collided;
	boolean turning;
	boolean braking;
	/**
	 * Set to 0x30 by crash and beginRespawn, cleared by tickPhase. While nonzero it feeds speed
	 * into altitude or subY and suppresses the fast flag.
	 */
	int throttle;
	/**
	 * Index into MapCell.cells of the node the path-following update steers toward.
	 */
	int pathIndex;
	/**
	 * Added to fixedY every frame. While recoveryTimer runs it decays to 83 percent per frame.
	 */
	private int sideForce;
	/**
	 * Signed vertical offset from steer keys. Hitting a wall reflects it at half size.
	 */
	private int lateralSpeed;
	/**
	 * Factor on speedTable targets in the path update. A value of 0 pins the target to 1.
	 */
	int multiplier;
	/**
	 * Decremented every path update. It reaches 0 once and then goes negative, which the keyed
	 * update reads as no boost pending.
	 */
	int countdown;
	/**
	 * Frames left in the bump recovery that bounce and bounceForward start.
	 */
	private int recoveryTimer;
	/**
	 * Set to 8 on a double-wall hit in the path update. While positive it blocks the keyed
	 * animation restore, and it keeps the target unchanged during a boost.
	 */
	int bumpTimer;
	private int lastAction;
	/**
	 * Boosts started so far; once it passes maxHits the path update stops the car.
	 */
	byte hitCount;
	byte maxHits;
	private short boostTimer;
	private short boostDuration;
	private boolean boostActive;
	private boolean recovering;
	/**
	 * Pixel gaps to the rival. Beyond leadDistance a boost starts; below trailDistance the target
	 * is scaled by decelStep.
	 */
	private int leadDistance;
	private int trailDistance;
	/**
	 * Percentage from accelTable for the current tile, applied when the gap is in neither range.
	 */
	private int speedPercent;
	private short[] accelTable;
	private int accelStep;
	private int decelStep;
	// Ring buffer of (x | fast flag, y, draw settings) triples
	short[] history;
	/**
	 * Next write slot. It steps by 3 and wraps to 0 at 150, so the ring holds 50 frames.
	 */
	int historyIndex;
	/**
	 * Slipstream charge: +3 per frame near the rival, capped at 150. Each frame it drains by 1 and
	 * adds level.scrollOffset to the target.
	 */
	private short slipstreamCharge;
	boolean finished;
	/**
	 * Added straight to the keyed target every frame.
	 */
	int extraSpeed;
	/**
	 * Recorded by a fast crash. With it set, input 0x10 raises flag 0x200 instead of starting a
	 * spin.
	 */
	boolean respawning;
	Sprite skidRight;
	Sprite skidLeft;
	/**
	 * Point that sideForce steers toward while game.cameraFollowing is set.
	 */
	int startX;
	int startY;
	/**
	 * Frames until tickPhase finishes the crash phase.
	 */
	int phaseTimer;
	// Slot of the racer in GameScreen.racers, set by the loader.
	int order;
	int lane;
	int parallax;
	int grip;
	static boolean raceDone;

	/**
	 * Takes its frames from templates[idx] and then calls releaseTemplate(idx). Every history slot
	 * starts at -1000 until a frame is written over it.
	 */
	public Car(int idx, boolean repeated, int startX_, int startY_, Sprite shadowSprite)
	{
		super(templates[idx]);

		interactive = true;
		setLooping(true);
		controller = shadowSprite;

		applyAnimation(0);
		animFrame = 0;
		releaseTemplate(idx);

		pathIndex = 0;
		multiplier = 1;
		history = new short[150];
		historyIndex = 0;

		for (int i = 0; i < history.length; i++)
		{
			history[i] = -1000;
		}

		maxHits = 3;
		boostDuration = 50;
		extraSpeed = 0;
		animState = -1;
		skidRight = null;
		skidLeft = null;
	}

	public final void respawn(Level level, int posX, int posY)
	{
		this.posX = posX;
		// fixedX and fixedY are the 8.8 fixed point copies. Pixel 10 becomes 2560.
		fixedX = this.posX << 8;
		this.posY = posY;
		fixedY = this.posY << 8;
		visible = true;
		speedTable = level.speedTable;
		speed = speedTable[0];
		targetSpeed = speed;
		multiplier = 1;
		pathIndex = 0;
		// With flag 0x20 set, the lateral base is a third of topBound; for example 30 gives 10.
		if ((flags & 0x20) != 0)
		{
			baseDelta = level.topBound / 3;
		}
		else
		{
			baseDelta = level.leftBound;
		}
		slideTimer = 0;
		throttle = 0;
	}

	/**
	 * Copies per-level rival-gap and boost tuning, clears boost state and flag bits 0x40 and 0x80,
	 * and then takes this racer's skid pair.
	 */
	public final void placeOn(Level level)
	{
		leadDistance = level.spriteStep;
		trailDistance = level.spriteOffset;
		accelTable = level.pointsX;
		accelStep = level.repeatOffsetX;
		decelStep = level.repeatOffsetY;
		maxHits = level.playerHeight;
		boostDuration = level.playerWidth;
		hitCount = 0;
		boostTimer = 0;
		boostActive = false;
		flags &= ~0xc0;

		loadSkids(level, false);
	}

	/**
	 * The path update lowers countdown every frame and restores multiplier 1 when it hits 0.
	 */
	public final void setAi(int speedMultiplier, int duration)
	{
		countdown = duration;
		multiplier = speedMultiplier;
	}

	/**
	 * Tiles with action 16 or 1 use level.animSpeed as the animation id; all other tiles use
	 * animation 1.
	 */
	public final void updateAnimation(int action, Level level)
	{
		if (action == 16 || action == 1)
		{
			applyAnimation(level.animSpeed);
		}
		else
		{
			applyAnimation(1);
		}
	}

	/**
	 * Repeats and any change after finished are dropped. lineUp clears finished before its own
	 * call and brakeTo sets it afterwards, which lets their final animation through. An accepted
	 * change is mirrored to controller and advanced by one frame at once.
	 */
	@Override
	public final void applyAnimation(int anim)
	{
		if (currentAnim == anim || finished)
		{
			return;
		}

		animState = anim;
		controller.applyAnimation(anim);
		super.applyAnimation(anim);
		advanceFrame();
	}

	public final void crash(boolean rewind)
	{
		// Only bit 0x80 of 0xc0 being set is what makes update call tickPhase each frame.
		flags |= 0x80;
		flags &= ~0x40;
		applyAnimation(4);

		altitude = 0;
		subY = 0;
		throttle = 0x30;

		// Above half of maxSpeed the phase lasts 3 frames and records rewind; slower crashes last
		// 6 frames and leave respawning unchanged.
		if (speed > maxSpeed >> 1)
		{
			phaseTimer = 3;
			respawning = rewind;
			return;
		}
		phaseTimer = 6;
	}

	/**
	 * Same phase as a crash, but with animation 52, 3 frames and respawning cleared.
	 */
	public final void beginRespawn()
	{
		flags |= 0x80;
		flags &= ~0x40;
		applyAnimation(52);

		altitude = 0;
		subY = 0;
		throttle = 0x30;
		phaseTimer = 3;
		respawning = false;
	}

	private void tickPhase(boolean isSpin)
	{
		// Called only while the 0xc0 bits equal 0x80. With phaseTimer 3, the third call reaches 0.
		if (--phaseTimer != 0)
		{
			return;
		}

		phaseTimer--;
		// Setting both bits stops further calls, and phaseTimer ends at -1.
		flags |= 0xc0;
		throttle = 0;

		// The keyed car picks among spin, fast and slow landing animations and sets camera scale;
		// the path car always uses 22.
		if (isSpin)
		{
			if (collided && turning)
			{
				applyAnimation(48);
				GameScreen.instance.scaleTarget = 0x7800;
			}
			else if (speed > maxSpeed >> 1)
			{
				applyAnimation(23);
				GameScreen.instance.scaleTarget = 0x5000;
			}
			else
			{
				applyAnimation(22);
				GameScreen.instance.scaleTarget = 0x5000;
			}
		}
		else
		{
			applyAnimation(22);
		}
	}

	/**
	 * Key-driven step for the player car. It returns the tile action bits, that is the cell flags
	 * without the side bits 2 and 4.
	 */
	public final int update(GameScreen game, Level level, int yOffset)
	{
		// Snapshot of turning before this frame's input; it picks animation 32 over 15 for a spin.
		boolean spinCentered = turning;

		advanceFrame();
		controller.advanceFrame();

		int action = 0;

		// Frames keep advancing, but a finished car no longer moves or writes history.
		if (finished)
		{
			return 0;
		}

		boolean isInAir = false;
		// Stored as the third history value. It switches to lightLevel on drift, 16, 1 or bomb
		// tiles.
		short drawSettings = (short)level.shadowLevel;

		if (!game.cameraFollowing)
		{
			int input = game.keysHeld;
			boolean hasSpeed = true;
			int sides = level.getCellFlags(posX, (fixedY >> 8) + yOffset, true);
			boolean justSteered = false;
			Car opp = game.opponent;
			short slideDuration = level.sectorHeight;
			// Airborne while either bit 0x40 or 0x80 is set.
			isInAir = (flags & 0xc0) != 0;
			boolean isSpecialFall = (flags & 0x80) != 0;
			int sideHits = 0;

			if ((flags & 0xc0) == 0x80)
			{
				tickPhase(true);
			}

			// A cell with both bits 0x24 queues an effect at the car and is then treated as empty
			// for this frame.
			if (GameScreen.instance.markerSprite != null && (sides & 0x24) == 0x24)
			{
				level.queueEffect(posX, posY, true);
				sides = 0;
			}

			int newDir = sides & 6;
			action = sides & ~6;

			// sideHits is 1 for a bit-2 wall, 2 for a bit-4 wall and 3 for both.
			if ((newDir & 4) != 0)
			{
				sideHits += 2;
			}
			if ((newDir & 2) != 0)
			{
				sideHits++;
			}

			switch (sideHits) {
				case 1:
				{
					// Only motion into the wall is reflected at half size; lateralSpeed -8 becomes
					// 4.
					if (lateralSpeed < 0)
					{
						lateralSpeed = -(lateralSpeed >> 1);
					}
					newDir = 2;
					braking = false;
					break;
				}
				case 2:
				{
					if (lateralSpeed > 0)
					{
						lateralSpeed = -(lateralSpeed >> 1);
					}
					newDir = 4;
					braking = false;
					break;
				}
				case 3:
				{
					if (!isInAir)
					{
						if (lateralSpeed != 0)
						{
							lateralSpeed = -(lateralSpeed >> 1);
						}

						braking = false;
						// Chooses which wall to leave by the half of the tile the row lies in;
						// with tileSize 16, an offset of 9 gives newDir 2 and animation 5.
						int laneOffset = (posY + yOffset) % TileMap.tileSize;

						if (laneOffset > (TileMap.tileSize >> 1))
						{
							newDir = 2;
							if (currentAnim != 5)
							{
								applyAnimation(5);
							}
						}
						else
						{
							newDir = 4;
							if (currentAnim != 6)
							{
								applyAnimation(6);
							}
						}
					}
					break;
				}
				default:
					break;
			}

			// Input is read only once startDelay has gone negative.
			if (game.startDelay < 0)
			{
				drifting = action == 32;
				if (newDir == 2)
				{
					braking = false;
					turning = false;
					collided = false;
					if (currentAnim == 21 || currentAnim == 15 || currentAnim == 32)
					{
						applyAnimation(1);
					}
					GameScreen.instance.scaleTarget = GameScreen.instance.course.scrollOffset != 0 ? 0x5000 : 0x3700;
				}
				else if (newDir == 4)
				{
					braking = false;
					turning = false;
					collided = false;
					if (currentAnim == 21 || currentAnim == 15 || currentAnim == 32)
					{
						applyAnimation(1);
					}
					game.scaleTarget = 0x3700;
				}

				if (!isInAir)
				{
					subY = 0;

					if (!recovering)
					{
						// Input bit 4 steers toward negative y unless a bit-2 wall blocks it. On
						// drift tiles the slide starts only after 10 held frames: baseDelta 100,
						// speed 600, slideCount 10 and scrollLimit 20 give -(100+10*200/20) =
						// -200. Off drift tiles it is -(100+200) = -300 at once.
						if (newDir != 2 && (input & 4) != 0)
						{
							game.spareMeter = 0;
							slideCount++;

							if (drifting)
							{
								if (slideCount > 9)
								{
									slideDuration = level.scrollLimit;
									if (slideCount > slideDuration)
									{
										slideCount = slideDuration;
									}
									lateralSpeed = -(baseDelta + (slideCount * (speed / 3)) / slideDuration);
								}
							}
							else
							{
								slideDuration = level.sectorHeight;
								lateralSpeed = -(baseDelta + speed / 3);
							}

							fixedY += lateralSpeed;
							// braking stays set if it already was; otherwise it copies collided.
							braking = braking ? braking : collided;
							turning = false;
							collided = false;
							game.keysHeld &= ~0x11;
							slideTimer = slideDuration;
							justSteered = true;

							if (drifting)
							{
								if (slideCount == 1 && animState != 24)
								{
									applyAnimation(24);
								}
							}
							else if (currentAnim != 17)
							{
								applyAnimation(17);
							}
						}

						if (newDir != 4 && (input & 2) != 0)
						{
							game.spareMeter = 0;
							slideCount++;
							if (drifting)
							{
								if (slideCount > 9)
								{
									slideDuration = level.scrollLimit;
									if (slideCount > slideDuration)
									{
										slideCount = slideDuration;
									}
									lateralSpeed = baseDelta + (slideCount * (speed / 3)) / slideDuration;
								}
							}
							else
							{
								slideDuration = level.sectorHeight;
								lateralSpeed = baseDelta + speed / 3;
							}

							fixedY += lateralSpeed;
							braking = braking ? braking : collided;
							turning = false;
							collided = false;
							game.keysHeld &= ~0x11;
							// The +1000 marks the positive side. A slideDuration of 0 would leave
							// exactly 1000, which is reset to 0.
							slideTimer = slideDuration + 1000;

							if (slideTimer == 1000)
							{
								slideTimer = 0;
							}

							justSteered = true;
							if (drifting)
							{
								if (slideCount == 1 && animState != 25)
								{
									applyAnimation(25);
								}
							}
							else if (currentAnim != 16)
							{
								applyAnimation(16);
							}
						}
					}

					// With no steer key held, lateralSpeed is dropped and any stored drift plays
					// out instead.
					if (!justSteered)
					{
						slideCount = 0;
						lateralSpeed = 0;

						// Slide timers above 1000 encode a slide to the other side
						if (drifting && slideTimer > 0)
						{
							int speedDelta;
							int timer;

							// slideDuration here is still level.sectorHeight, because scrollLimit
							// is loaded only while a key is held. Speed 600, baseDelta 100,
							// sectorHeight 20 and slideTimer 1010 push +(100+10*100/20) = +150.
							if ((timer = slideTimer) > 1000)
							{
								timer -= 1000;
								speedDelta = (speed / 6) + (timer * baseDelta) / slideDuration;
							}
							else
							{
								speedDelta = -((speed / 6) + (timer * baseDelta) / slideDuration);
							}

							slideTimer--;
							// Counting a positive slide down to 1000 means it is over, so it is
							// zeroed.
							if (slideTimer == 1000)
							{
								slideTimer = 0;
							}
							fixedY += speedDelta;
						}

						GameScreen.instance.scaleTarget = GameScreen.instance.course.scrollOffset != 0 ? 0x5000 : 0x3700;

						// Restores the road animation only off drift tiles, after animation 2,
						// outside the spin and wall animations, and once bumpTimer has run out. A
						// pending braking turns into input bit 1 for the checks below.
						if (!Level.exitRequested || animState != 4)
						{
							if (action != 32 && animState > 2)
							{
								if (animState != 21 && animState != 15 && animState != 32 && animState != 6 && animState != 5)
								{
									if (bumpTimer <= 0)
									{
										updateAnimation(action, level);
										if (braking)
										{
											braking = false;
											input |= 1;
										}
									}
								}
							}
						}
					}

					if (drifting)
					{
						drawSettings = (short)level.lightLevel;
					}
				}
				else
				{
					// In the air, half the last lateral speed keeps carrying the car.
					fixedY += lateralSpeed / 2;
					lane = 0;
				}

				if (!locked && (input & 8) != 0)
				{
					game.spareMeter = 0;
					braking = false;
					turning = false;
					collided = false;
					// Clearing hasSpeed keeps speedTable[3] through plain tiles; only action 16 or
					// a bomb lowers it to the speedTable[1] cap, and action 1 replaces it.
					hasSpeed = false;

					game.scaleTarget = 0x1e00;
					targetSpeed = speedTable[3];
					if (currentAnim == 21 || currentAnim == 15 || currentAnim == 32)
					{
						updateAnimation(action, level);
					}
				}
				else if ((input & 0x10) != 0 && level.scrollOffset == 0 && !level.tileBlend)
				{
					game.spareMeter = 0;

					if (isSpecialFall && respawning)
					{
						flags |= 0x200;
					}
					else if (game.speedValue > 0 && (newDir & 6) == 0)
					{
						collided = true;
						spinCentered = turning;
						turning = true;
					}
				}
				else if ((input & 1) != 0)
				{
					game.spareMeter = 0;
					if ((newDir & 6) == 0)
					{
						collided = true;
					}
					braking = false;
				}
			}

			if (!isInAir)
			{
				boolean hitByBomb;
				// While spinning, tile and bomb effects are ignored.
				if (collided && turning)
				{
					action = 0;
					hitByBomb = false;
				}
				else
				{
					hitByBomb = level.collidesWithPending(this, false);
				}

				if (action == 16 || hitByBomb)
				{
					if (hitByBomb)
					{
						game.setPendingAction(1);
					}

					short maxSpeedCap = speedTable[1];
					if (targetSpeed > maxSpeedCap || hasSpeed)
					{
						targetSpeed = maxSpeedCap;
					}

					lane = level.level;
					braking = false;
					turning = false;
					collided = false;
					game.keysHeld &= ~0x11;

					drawSettings = (short)level.lightLevel;
					GameScreen.instance.scaleTarget = GameScreen.instance.course.scrollOffset != 0 ? 0x5000 : 0x3700;

					if ((currentAnim == 2 || currentAnim == 15 || currentAnim == 32 || currentAnim == 21) && currentAnim != level.animSpeed)
					{
						applyAnimation(level.animSpeed);
					}
				}
				else if (action == 1)
				{
					game.setPendingAction(1);

					targetSpeed = speedTable[2];
					braking = false;
					turning = false;
					collided = false;

					lane = level.level;
					game.keysHeld &= ~0x11;

					drawSettings = (short)level.lightLevel;

					GameScreen.instance.scaleTarget = GameScreen.instance.course.scrollOffset != 0 ? 0x5000 : 0x3700;
					if (currentAnim != level.animSpeed && !justSteered && !recovering)
					{
						applyAnimation(level.animSpeed);
					}
					// On the first frame onto an action-1 tile, an idle rival within one screen
					// width gets multiplier 3 for three frames.
					if (lastAction == 0 && !opp.recovering && opp.countdown < 0 && Math.abs(posX - opp.posX) < GameCanvas.screenWidth)
					{
						opp.setAi(3, 4);
					}
				}
				else
				{
					lane = level.defaultLevel;
					if (currentAnim == 2)
					{
						applyAnimation(1);
					}
					if (hasSpeed)
					{
						targetSpeed = speedTable[0];
					}
				}

				// maxStep is the climb per frame when not recovering.
				int maxStep = speedBoost;
				if (!collided)
				{
					game.spareMeter++;
				}

				// spareMeter rises on frames without collided and is reset by key actions. After
				// more than 120 such frames the target is forced to speedTable[2].
				if (game.spareMeter > 120)
				{
					targetSpeed = speedTable[2];
					braking = false;
					turning = false;
					collided = false;
					game.scaleTarget = 0x1e00;
				}

				// Spinning multiplies the target by 348/256, so 512 becomes 696. A plain collided
				// run uses 300/256 or 264/256, giving 600 or 528.
				if (collided && throttle == 0)
				{
					if (game.speedValue > 0 && turning)
					{
						game.spareMeter = 0;
						game.speedValue--;
						targetSpeed = (targetSpeed * 0x15c) >> 8;
						if (currentAnim != 15 && currentAnim != 32)
						{
							applyAnimation(spinCentered ? 32 : 15);
						}
						GameScreen.instance.scaleTarget = 0x7800;
					}
					else
					{
						game.spareMeter++;
						targetSpeed = (targetSpeed * (level.overlayLayer == null ? 300 : 264)) >> 8;
						if (currentAnim != 21)
						{
							applyAnimation(21);
						}
						game.scaleTarget = 0x5000;
					}

					// Above the cruise speed, a boost that is already running uses boostDecel as
					// its per-frame step instead of speedBoost.
					if (speed > cruiseSpeed)
					{
						maxStep = boostDecel;
					}
				}

				targetSpeed += extraSpeed;

				// When scrollOffset is nonzero, being near the rival charges the slipstream, and
				// the pending action is set to 0 once the charge reaches cameraHeight. Trailing
				// the rival with less than cameraMid charge sets it to 1.
				if (level.scrollOffset != 0)
				{
					if (game.isNearRacer(opp, posX, posY + yOffset))
					{
						slipstreamCharge += 3;
						if (slipstreamCharge >= game.course.cameraHeight)
						{
							game.setPendingAction(0);
						}

						if (slipstreamCharge > 150)
						{
							slipstreamCharge = 150;
						}
					}
					else if (fixedX <= opp.fixedX && slipstreamCharge < game.course.cameraMid)
					{
						game.setPendingAction(1);
					}
					else
					{
						game.setPendingAction(0);
					}
				}

				if (slipstreamCharge > 0)
				{
					targetSpeed += level.scrollOffset;
					slipstreamCharge--;
				}

				// The target never drops below 1, so steering divisions by speed stay positive.
				if (targetSpeed < 1)
				{
					targetSpeed = 1;
				}

				if (Level.exitRequested)
				{
					if (targetSpeed > maxSpeed)
					{
						targetSpeed = maxSpeed;
					}
				}

				// Recovering closes a third of the gap: speed 600 toward 900 becomes 700.
				// Otherwise it climbs by maxStep without overshooting.
				if (targetSpeed > speed)
				{
					if (recovering)
					{
						speed += (targetSpeed - speed) / 3;
					}
					else
					{
						speed += maxStep;
					}

					if (speed > targetSpeed)
					{
						speed = targetSpeed;
					}
				}
				else
				{
					// When not below the target, speed falls by deceleration and stops at the
					// target.
					speed -= deceleration;
					if (speed < targetSpeed)
					{
						speed = targetSpeed;
					}
				}
			}

			if (level.tileBlend && opp.fixedX < fixedX)
			{
				game.scaleTarget = 0xaa00;
			}
			if (level.flagReached)
			{
				game.scaleTarget = (GameScreen.screenWidth >> 1) << 8;
			}

			recoveryTimer--;
			if (recoveryTimer >= 0)
			{
				// Decays the bump push: 1000 becomes 830, then 688. The push is zeroed when the
				// timer reaches 0.
				sideForce *= 83;
				sideForce /= 100;
				if (recoveryTimer == 0)
				{
					sideForce = 0;
					recovering = false;
				}
			}
		}
		else
		{
			// While the camera follows, the car is steered unclamped toward startX, startY.
			sideForce = computeSteer(startX, startY, posX, fixedY >> 8, false);
		}

		fixedY += sideForce;
		game.updateCamera(turning ? 4 : 24, 12, true);
		fixedX += speed;
		if (game.horizontalTravel)
		{
			// With throttle 0x30, speed 512 adds 512*48>>7 = 192.
			altitude += speed * throttle >> 7;
		}
		else
		{
			subY -= speed * throttle >> 7;
		}
		posX = fixedX >> 8;
		posY = fixedY >> 8;

		if (!game.cameraFollowing)
		{
			int screenY;
			// Keeps the on-screen row between 12+bonusTimer and 10 pixels above the main layer's
			// bottom, rewriting fixedY so later frames start from the clamped row.
			if ((screenY = posY + yOffset) < 12 + game.bonusTimer)
			{
				fixedY = 12 + game.bonusTimer - yOffset << 8;
				posY = fixedY >> 8;
			}
			else if (screenY > level.mainLayer.pixelHeight - 10)
			{
				fixedY -= screenY - level.mainLayer.pixelHeight + 10 << 8;
				posY = fixedY >> 8;
			}
		}

		subY += offsetY << 8;
		syncSkids(action, lastAction, yOffset);

		// The fast flag is set when speed exceeds half of the cruise speed. It is dropped while
		// airborne or while throttle is nonzero.
		int fastFlag = speed > cruiseSpeed >> 1 ? 32768 : 0;
		if (isInAir || throttle != 0)
		{
			fastFlag = 0;
		}
		// posX up to 32767 keeps the fast flag alone in bit 15 of the stored short.
		history[historyIndex++] = (short)(posX | fastFlag);
		history[historyIndex++] = (short)posY;
		history[historyIndex++] = drawSettings;
		if (historyIndex >= 150)
		{
			historyIndex = 0;
		}

		// A spin ends as soon as speedValue is spent.
		if (game.speedValue <= 0 && turning)
		{
			turning = false;
		}

		lastAction = action;
		return action;
	}

	/**
	 * Path-following step for computer cars. isShadow enables node steering, opp is the rival used
	 * for gaps and contact, and doSteer enables contact handling.
	 */
	public final int update(GameScreen game, Level level, int yOffset, boolean isShadow, Car opp, boolean doSteer)
	{
		advanceFrame();
		controller.advanceFrame();

		int action = 0;

		if (finished)
		{
			return 0;
		}

		boolean isInAir = false;
		short drawSettings = (short)level.shadowLevel;

		if (!game.cameraFollowing)
		{
			// setAi(3, 4) therefore applies the multiplier for three frames before it
			// falls back to 1.
			countdown--;
			if (countdown == 0)
			{
				multiplier = 1;
			}

			boolean retarget = false;
			MapCell[] nodes = MapCell.cells;
			int pathX = posX;

			// Once past the node column, the car jumps to a random linked node from
			// MapCell.tileData. A node with no links shifts all columns by sectorWidth and
			// restarts at node 0. Speed 0 is raised to 1 because computeSteer divides by speed.
			if (nodes.length > 0 && isShadow)
			{
				MapCell node = nodes[pathIndex];
				if (level.overlayIndex > -1)
				{
					pathX -= level.sectorWidth;
				}

				if (pathX > node.column)
				{
					if (node.dataCount == 0)
					{
						MapCell.shiftColumns(level.sectorWidth);
						pathIndex = 0;
					}
					else
					{
						int link = GameScreen.nextRandom(8) % node.dataCount;
						pathIndex = MapCell.tileData[node.dataStart + link];
					}
					retarget = true;
					if (speed == 0)
					{
						speed = 1;
					}
				}
			}

			isInAir = (flags & 0xc0) != 0;
			// Only the opponent asks getCellFlags with the last argument true.
			int sides = level.getCellFlags(posX, (fixedY >> 8) + yOffset, this == game.opponent);

			if ((flags & 0xc0) == 0x80)
			{
				tickPhase(false);
			}

			if (GameScreen.instance.markerSprite != null && (sides & 0x24) == 0x24)
			{
				level.queueEffect(posX, posY, false);
				sides = 0;
			}

			int newDir = sides & 6;
			boolean onDriftTile = (action = sides & ~6) == 32;
			int sideHits = 0;

			// Only the opponent reacts to walls. Its push is turned away from the wall with at
			// least 256, one pixel per frame: -100 becomes 50 and is then raised to 256.
			if (this == game.opponent)
			{
				if ((newDir & 4) != 0)
				{
					sideHits += 2;
				}
				if ((newDir & 2) != 0)
				{
					sideHits++;
				}

				switch (sideHits) {
					case 1:
						if (sideForce <= 0)
						{
							sideForce = -(sideForce >> 1);
							if (sideForce < 256)
							{
								sideForce = 256;
							}
						}
						break;
					case 2:
						if (sideForce >= 0)
						{
							sideForce = -(sideForce >> 1);
							if (sideForce > -256)
							{
								sideForce = -256;
							}
						}
						break;
					case 3:
						if (!isInAir)
						{
							if (sideForce <= 0)
							{
								sideForce = -(sideForce >> 1);
								if (sideForce < 256)
								{
									sideForce = 256;
								}
							}
							else if (sideForce > 0)
							{
								sideForce = -(sideForce >> 1);
								if (sideForce > -256)
								{
									sideForce = -256;
								}
							}

							int laneOffset = posY % TileMap.tileSize;
							if (laneOffset > (TileMap.tileSize >> 1))
							{
								newDir = 2;
								if (currentAnim != 5)
								{
									applyAnimation(5);
								}
							}
							else
							{
								newDir = 4;
								if (currentAnim != 6)
								{
									applyAnimation(6);
								}
							}
							bumpTimer = 8;
						}
						break;
					default:
						break;
				}
			}

			lane = 0;
			if (!isInAir && sideHits == 0)
			{
				// A target of 0, left after hitCount passes maxHits, skips this block on later
				// frames, so speed just decays to 0.
				if (targetSpeed > 0)
				{
					if (action != 16 && !level.collidesWithPending(this, false))
					{
						if (action == 1)
						{
							targetSpeed = speedTable[2] * multiplier;
							speedPercent = accelTable[2];
							turning = false;
							collided = false;
							lane = level.level;
							drawSettings = (short)level.lightLevel;
							if (currentAnim == 1 && currentAnim != level.animSpeed)
							{
								applyAnimation(level.animSpeed);
							}
						}
						else
						{
							lane = level.defaultLevel;
							targetSpeed = speedTable[0] * multiplier;
							speedPercent = accelTable[0];
							if (currentAnim == 2)
							{
								applyAnimation(1);
							}
							if (onDriftTile)
							{
								drawSettings = (short)level.lightLevel;
							}
						}
					}
					else
					{
						targetSpeed = speedTable[1] * multiplier;
						speedPercent = accelTable[1];
						turning = false;
						collided = false;
						lane = level.level;
						drawSettings = (short)level.lightLevel;
						if (currentAnim == 1 && currentAnim != level.animSpeed)
						{
							applyAnimation(level.animSpeed);
						}
					}

					if (multiplier == 0)
					{
						targetSpeed = 1;
					}
					else
					{
						subY = 0;
						// Distance to the rival in pixels; adjusts the speed percentage
						int gap = opp.fixedX - fixedX >> 8;
						// During a boost the target is scaled by accelStep, or kept as is by ×100
						// while bumpTimer is positive.
						if (boostTimer > 0)
						{
							boostTimer--;
							if (bumpTimer < 1)
							{
								targetSpeed *= accelStep;
							}
							else
							{
								targetSpeed *= 100;
							}
							if (boostTimer == 0)
							{
								boostActive = false;
							}
						}
						else if (gap > leadDistance && hitCount <= maxHits)
						{
							targetSpeed *= accelStep;
							if (!boostActive)
							{
								hitCount++;
								boostActive = true;
								boostTimer = boostDuration;
								if (hitCount > maxHits)
								{
									targetSpeed = 0;
									multiplier = 0;
									if (!Level.exitRequested && game.stageIndex < game.courses.length - 1 && order >= game.courseIndex)
									{
										Level.inTransition = true;
									}
								}
								else if (currentAnim != 21)
								{
									applyAnimation(21);
								}
							}
						}
						else if (gap < trailDistance)
						{
							targetSpeed *= decelStep;
							if (currentAnim == 21 || currentAnim == 15 || currentAnim == 32)
							{
								updateAnimation(action, level);
							}
						}
						else
						{
							targetSpeed *= speedPercent;
							if (action == 0 && currentAnim != 21 && (flags & 0x100) == 0)
							{
								applyAnimation(21);
							}
						}
						// Every branch above used a percentage, so target 600 at 120 becomes 720.
						targetSpeed /= 100;
					}
				}

				// Without an overlay layer, the opponent may not exceed twice the rival's speed
				// unless it is more than 80 px behind.
				if (this == game.opponent && level.overlayLayer == null && posX > opp.posX - 80 && targetSpeed > opp.speed << 1)
				{
					targetSpeed = opp.speed << 1;
				}

				int prevSpeed = speed;
				if (targetSpeed > speed)
				{
					int step;
					// Recovering closes a third of the gap. A live countdown triples the usual
					// step, and a multiplier above 1 adds one more step.
					if (recovering && game.startDelay < 1)
					{
						step = (targetSpeed - speed) / 3;
					}
					else if (countdown > 0)
					{
						step = 3 * (level.scrollSpeed <= 0 ? speedBoost : level.scrollSpeed);
					}
					else
					{
						step = level.scrollSpeed <= 0 ? speedBoost : level.scrollSpeed;
					}
					speed += step;

					if (multiplier > 1)
					{
						speed += level.scrollSpeed <= 0 ? speedBoost : level.scrollSpeed;
					}
					if (speed > targetSpeed)
					{
						speed = targetSpeed;
					}
				}
				else
				{
					if (recovering)
					{
						speed -= (speed - targetSpeed) / 7;
					}
					else
					{
						speed -= deceleration;
					}
					if (speed < targetSpeed)
					{
						speed = targetSpeed;
					}
				}

				recoveryTimer--;
				if (recoveryTimer >= 0)
				{
					sideForce *= 83;
					sideForce /= 100;
					if (recoveryTimer == 0)
					{
						recovering = false;
						// When a node is available, the decayed push is left for the steering
						// check below instead of being zeroed.
						if (nodes != null && nodes.length > pathIndex)
						{
							retarget = true;
						}
						else
						{
							sideForce = 0;
						}
					}
				}

				// A wall shoves the car away by half its speed this frame.
				if (newDir == 2)
				{
					fixedY += speed >> 1;
					braking = false;
					turning = false;
					collided = false;
				}
				else if (newDir == 4)
				{
					fixedY -= speed >> 1;
					braking = false;
					turning = false;
					collided = false;
				}

				// Re-steers toward the current node when the speed changed, or when a new node was
				// picked and no recovery is running.
				if (speed > 0 && !recovering && !isInAir && (retarget && recoveryTimer < 0 || speed != prevSpeed && nodes.length > 0))
				{
					MapCell node = nodes[pathIndex];
					sideForce = computeSteer(node.column, node.row, pathX, posY, true);
				}
			}
		}
		else
		{
			sideForce = computeSteer(startX, startY, posX, fixedY >> 8, false);
		}

		fixedY += sideForce;
		fixedX += speed;
		posX = fixedX >> 8;
		posY = fixedY >> 8;
		// Unlike the keyed overload, posY here includes yOffset, and history stores that value.
		posY += yOffset;
		subY += offsetY << 8;

		int fastFlag = speed > cruiseSpeed >> 1 ? 32768 : 0;
		if (isInAir)
		{
			fastFlag = 0;
		}
		history[historyIndex++] = (short)(posX | fastFlag);
		history[historyIndex++] = (short)posY;
		history[historyIndex++] = drawSettings;
		if (historyIndex >= 150)
		{
			historyIndex = 0;
		}

		if (!game.cameraFollowing)
		{
			// Moves the rival into the same row space for collidesWith; this is undone after
			// contact handling.
			opp.posY += yOffset;
			boolean bothGrounded = (opp.flags & 0x40) == 0 && (flags & 0x40) == 0;
			if (doSteer && recoveryTimer < 2 && bothGrounded && collidesWith(opp))
			{
				// The car further back is slowed by bounce and the car in front is pushed on by
				// bounceForward. A sideways push over 2 px sets flag 0x100 and animation 27 or 28
				// on the front car; 0x100 also blocks animation 21 in the gap logic.
				if (opp.fixedX < fixedX)
				{
					opp.bounce(opp.fixedY - fixedY, GameScreen.bounceImpulse, speed, level.groundTop, true);
					opp.braking = false;
					opp.turning = false;
					opp.collided = false;
					game.keysHeld &= ~0x11;
					opp.updateAnimation(action, level);
					int push = fixedY - opp.fixedY;
					bounceForward(push, GameScreen.bounceImpulseY, opp.speed, level.groundBottom);
					if (Math.abs(push) >> 8 > 2)
					{
						flags |= 0x100;
						applyAnimation(push > 0 ? 27 : 28);
					}
				}
				else
				{
					bounce(fixedY - opp.fixedY, GameScreen.bounceImpulse, opp.speed, level.groundTop, true);
					int push = opp.fixedY - fixedY;
					opp.bounceForward(push, GameScreen.bounceImpulseY, speed, level.groundBottom);
					if (Math.abs(push) >> 8 > 2)
					{
						opp.flags |= 0x100;
						opp.applyAnimation(push > 0 ? 27 : 28);
						opp.braking = false;
						opp.turning = false;
						opp.collided = false;
					}
				}
			}
			opp.posY -= yOffset;
			// yOffset is 0 because posY already includes it here.
			syncSkids(action, lastAction, 0);
		}

		lastAction = action;
		return action;
	}

	/**
	 * Skids show while entering, on or leaving an action-16 tile, and while the left skid still
	 * plays animation 2. They start animation 0 on entry and 2 on exit, and sit 18 px behind the
	 * car, 9 px below and 8 px above it.
	 */
	private void syncSkids(int action, int prevAction, int yOffset)
	{
		if (skidLeft != null)
		{
			boolean shouldRedraw = action == 16 || prevAction == 16 || skidLeft.currentAnim == 2;

			skidLeft.visible = shouldRedraw;
			skidRight.visible = shouldRedraw;

			if (action == 16 && prevAction != 16)
			{
				skidLeft.applyAnimation(0);
				skidRight.applyAnimation(0);
			}
			else if (action != 16 && prevAction == 16)
			{
				skidLeft.applyAnimation(2);
				skidRight.applyAnimation(2);
			}

			skidLeft.advanceFrame();
			skidRight.advanceFrame();

			skidLeft.posX = posX - 18;
			skidRight.posX = posX - 18;
			skidLeft.posY = posY + yOffset + 9;
			skidRight.posY = posY + yOffset - 8;
		}
	}

	/**
	 * Spreads the vertical gap over the frames needed to reach targetX at the current speed: a 100
	 * px gap at speed 512 takes 25600/512 = 50 frames, so a 20 px rise gives 5120/50 = 102 per
	 * frame. Steps beyond plus or minus 320 switch to animation 16 or 17 unless a drift animation
	 * is playing.
	 */
	private final int computeSteer(int targetX, int targetY, int curX, int curY, boolean shouldClamp)
	{
		int dx = (targetX - curX) << 8;
		int frames;
		if ((frames = dx / speed) <= 0)
		{
			frames = 1;
		}

		int dy;
		if (shouldClamp)
		{
			if ((dy = ((targetY - curY) << 8) / frames) > baseDelta)
			{
				dy = baseDelta;
			}
			else
			{
				if (dy < -baseDelta)
				{
					dy = -baseDelta;
				}
			}
		}
		else
		{
			dy = ((targetY - curY) << 8) / frames;
		}

		if (currentAnim != 24 && currentAnim != 25)
		{
			if (dy > 320)
			{
				if (currentAnim != 16)
				{
					applyAnimation(16);
				}
			}
			else
			{
				if (dy < -320 && currentAnim != 17)
				{
					applyAnimation(17);
				}
			}
		}

		return dy;
	}

	public final void bounce(int dy, int divisor, int hitSpeed, int slowPercent, boolean startRecovery)
	{
		// A bump from something faster than half the cruise speed gives 6 recovery frames,
		// otherwise 3. Speed drops by hitSpeed*slowPercent/100 but never below 256.
		recoveryTimer = hitSpeed > cruiseSpeed >> 1 ? 6 : 3;
		// For example, dy of 10 px (2560) with divisor 100 gives a push of 256.
		sideForce = (dy * 10) / divisor;

		speed -= (hitSpeed * slowPercent) / 100;
		if (speed < 256)
		{
			speed = 256;
		}

		braking = false;
		turning = false;
		collided = false;

		if (startRecovery)
		{
			recovering = true;
		}

		// With flag 0x20 set, the camera scale is reset to its road value.
		if ((flags & 0x20) != 0)
		{
			GameScreen.instance.scaleTarget = GameScreen.instance.course.scrollOffset != 0 ? 0x5000 : 0x3700;
		}
	}

	/**
	 * Mirrors bounce but adds speed with no cap and always starts recovery.
	 */
	private void bounceForward(int dy, int divisor, int hitSpeed, int gainPercent)
	{
		recoveryTimer = hitSpeed > cruiseSpeed >> 1 ? 6 : 3;
		sideForce = (dy * 10) / divisor;
		speed += (hitSpeed * gainPercent) / 100;
		turning = false;
		collided = false;
		recovering = true;
	}

	public final void setup(Level level, int speedIndex, int slot, int accelScale, int decelScale, int boostDecelScale)
	{
		speedTable = level.speedTable;

		if ((flags & 0x20) != 0)
		{
			baseDelta = level.topBound / 3;
		}
		else
		{
			baseDelta = level.leftBound;
		}

		slideTimer = 0;
		throttle = 0;
		// Grid slots form columns of three, 70 px apart, with rows 36 px apart. Slot 4 lands at
		// sectorWidth+70 and exitSector+5.
		fixedX = (level.sectorWidth + (slot / 3) * 70) << 8;
		fixedY = (level.exitSector + (slot % 3) * 36 - 36 + 5) << 8;
		posX = fixedX >> 8;
		posY = fixedY >> 8;
		startX = 0;
		startY = 0;
		altitude = 0;
		speed = 0;
		targetSpeed = 0;
		baseSpeed = speedTable[speedIndex];
		speedBoost = 0;
		// For example, baseSpeed 600 with accelScale 20 gives accel 30.
		accel = baseSpeed / accelScale;
		deceleration = baseSpeed / decelScale;
		boostDecel = baseSpeed / boostDecelScale;
		countdown = 0;
		cruiseSpeed = speedTable[0];
		// maxSpeed is 400/256 = 1.5625 times the first table speed, so cruiseSpeed 512 gives 800.
		maxSpeed = (cruiseSpeed * 400) >> 8;
		visible = true;
		hitCount = 0;
	}

	/**
	 * Parks a racer at the finish with every speed and step zeroed. Racers at or past finishRank
	 * stay visible on the finish grid, and the last place shows placeA. finished is cleared so
	 * applyAnimation can run and is set again at the end.
	 */
	public final void lineUp(int finishRank, int finishX, Level level, int yOffset)
	{
		speed = 0;
		targetSpeed = 0;
		speedBoost = 0;
		deceleration = 0;
		boostDecel = 0;
		countdown = 0;
		slideTimer = 0;
		throttle = 0;

		flags &= ~0xc0;
		loadSkids(level, false);
		lane = level.defaultLevel;

		braking = false;
		turning = false;
		collided = false;
		finished = false;

		if (order < finishRank)
		{
			visible = false;
			fixedX = (((finishX - 150) + (order / 3) * 70) << 8);
			fixedY = (level.exitSector + ((GameScreen.instance.racerCount - order) % 3) * 36 - 36 + 5) << 8;
			posX = fixedX >> 8;
			// Racers ordered below finishRank are placed 150 px back, with the steer target 150 px
			// ahead at their grid spot.
			startX = posX + 150;
			startY = posY = fixedY >> 8;
			posY += yOffset;
		}
		else
		{
			visible = true;
			int ownPosition = order + 1;
			int startAnim = (ownPosition == GameScreen.instance.racerCount ? GameScreen.instance.placeA : -1);

			fixedX = ((finishX + (ownPosition / 3) * 70) << 8);
			fixedY = (level.exitSector + ((GameScreen.instance.racerCount - ownPosition) % 3) * 36 - 36 + 5) << 8;
			posX = fixedX >> 8;
			startX = posX;
			startY = posY = fixedY >> 8;
			posY += yOffset;

			applyAnimation(startAnim < 0 ? 0 : startAnim);
			advanceFrame();
		}

		finished = true;
	}

	/**
	 * Stops the car at once and locks in the given animation, because finished is set after it.
	 */
	public final void brakeTo(int animation)
	{
		multiplier = 0;
		targetSpeed = 0;
		speed = 0;
		speedBoost = 0;
		deceleration = 0;
		applyAnimation(animation);
		finished = true;
	}

	public final void loadSkids(Level level, boolean useShared)
	{
		// Each racer owns repeatSprites entries order*2 and order*2+1; useShared takes entries 10
		// and 11 instead.
		int leftSpriteIdx = order << 1;
		if (useShared)
		{
			leftSpriteIdx = 10;
		}

		skidLeft = level.repeatSprites[leftSpriteIdx];
		skidRight = level.repeatSprites[leftSpriteIdx + 1];

		if (skidLeft == null)
		{
			return;
		}

		skidLeft.flags = 6;
		skidRight.flags = 6;
		skidLeft.frameIndex = 6;
		skidRight.frameIndex = 6;
	}

	public final String toString()
	{
		// Names the player car, or the opponent by its order.
		return "Car " + (this == GameScreen.instance.player ? "player" : "opponent " + order);
	}
}
