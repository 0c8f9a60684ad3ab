/*
 * Runs one race screen of a driving and trick game: startRace prepares cars, camera and timers on
 * courses[0], update advances a tick-based state machine (driving, climb, flight arc, descent and
 * a frozen trick snapshot), and draw renders that state with its HUD. Key events become bits in
 * keysHeld through keyMask, whose mapping follows the current state, and update reads those bits
 * for the start, the trick choice and the balance meter. Sprites report finished animations to
 * onAnimationEnd, which moves trick phases on, scores landed tricks and can switch to the
 * snapshot. Scripts in the static scripts table are started by startScript and stepped in update;
 * they trigger jumps, the finish line and speed changes, and a finishing win or lose script ends
 * the game through endGame. Static fields such as instance, graphics, gameState and the screen
 * size are shared with other classes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    /**
     * Set when a trick fails (phase 16 in onAnimationEnd). While it is true, computeScore scores
     * the whole jump as 0 and draw skips the player car; the landing in DESCENDING then plays
     * animation 19 instead of 38 and clears the flag.
     */
    public static boolean restarting = false;

    /**
     * Not assigned in this class; draw, drawBackground, the trail code and the meter code all
     * clip, fill and draw through it.
     */
    static Graphics graphics;
    private GameCanvas host;
    private boolean paused;

    /**
     * Counts update ticks outside SNAPSHOT; the one-off block at the top of update fires once it
     * passes 1. It is separate from GameCanvas.frameCount, which endGame, update and finishTrick
     * read.
     */
    static int frameCount;
    static int screenWidth;
    static int screenHeight;

    /**
     * Set by the constructor to the newest screen; the obstacle handling in update writes keysHeld
     * and scaleTarget through it.
     */
    public static GameScreen instance;

    /**
     * While true, update skips the game step and only watches host.pendingKey for the confirm
     * keys; volatile so a write from another thread is seen by the update loop.
     */
    public volatile boolean backRequested;

    /**
     * Bit set of held inputs, built by keyPressed and cleared by keyReleased through keyMask; what
     * each bit means depends on gameState and inRace, and update sets it to 0 at several state
     * changes.
     */
    int keysHeld;

    /**
     * Becomes true on the first update with frameCount above 1, so the opening block runs once.
     */
    public boolean finished;
    /**
     * Returned by update; endGame sets it, so the caller sees true from the tick the game ends.
     */
    private boolean done = false;
    public boolean loaded = false;

    /**
     * Cleared together with scriptsRunning when the script loop reaches a command while
     * scriptsRunning is set.
     */
    private String[] racerNames;

    /**
     * One row per script. Slot 0 is the read cursor (0 means idle, commands start at 7), slot 1
     * the wait counter, slot 2 the pass count, slot 3 the argument and slot 4 the target (0 for
     * the player, else the opponent); slots 5 and 6, loaded by readScripts, hold the pass limit
     * and the value startScript returns.
     */
    public static short[][] scripts;
    private boolean scriptsRunning = false;
    private int handIndex = -1;
    /**
     * Script started on the first shown frame, or -1 for none. winScript and loseScript name
     * scripts whose last pass ends the game as won or lost; update resets both to -1 when either
     * ends.
     */
    private static int openingScript = -1;
    private static int winScript = -1;
    private static int loseScript = -1;

    /**
     * DRIVING is normal driving. CLIMBING climbs along CLIMB_PATH after a jump starts, and FLYING
     * flies the ARC_PATH arc where tricks happen. DESCENDING descends along DESCENT_PATH into the
     * next course. SNAPSHOT shows the frozen trick snapshot.
     */
    private static final byte DRIVING = 1, CLIMBING = 2, FLYING = 3,
            DESCENDING = 4, GAMEOVER = 5, SNAPSHOT = 6;
    /**
     * Static so other classes can test the state; it holds one of the byte constants above.
     */
    static int gameState;

    Level course;
    /**
     * Per-stage tick limit copied from course.sectorEndX when a stage starts, with at least five
     * entries even for fewer courses; the HUD bar and the time-limit check in DRIVING compare
     * elapsedTicks with it.
     */
    private int[] checkpointTimes;
    /**
     * Ticks in the current stage since the player launched; reset to 0 at race start and on each
     * landing.
     */
    private int elapsedTicks;

    /**
     * Left edge of the view in world pixels, normally player.posX - (cameraScale >> 8);
     * cameraScale 14080 puts the player 55 px from the left edge, 20480 puts it at 80 px.
     */
    int viewX;
    /**
     * Vertical camera origin; startRace puts the ground line two thirds of the way down, e.g.
     * groundY - 212 on a 320 px screen, since (320 / 3) << 1 is 212.
     */
    int cameraY;
    /**
     * Horizontal lead of the car from the view's left edge in 8.8 fixed point, eased toward
     * scaleTarget by updateCamera; 14080, 20480 and 30720 give 55, 80 and 120 px.
     */
    private int cameraScale;
    /**
     * Vertical pan in 8.8 fixed point, added as panX >> 8 to the on-screen y of cars, trails and
     * arrows; updateCamera eases it toward panTarget.
     */
    int panX;
    int scaleTarget;
    private int panTarget;
    /**
     * Per-tick change of player.fixedY in DESCENDING, set by nextStage so the car reaches
     * course.offsetX in 16 steps.
     */
    private int landingStep;
    /**
     * Tiled backdrop drawn by drawBackground; when null only the sky colour is filled.
     */
    Image backgroundImage;
    /**
     * Sum of player.speed over every tick outside SNAPSHOT. drawBackground scrolls the backdrop by
     * (cameraX >> 8 >> 3) % width, an eighth of the travelled pixels, so it moves slower than the
     * course.
     */
    private int cameraX;
    int skyColor;
    int groundColor;
    /**
     * When true, course.updateCamera follows player.posY; it turns on the first tick
     * Level.advanced is set and off again when followTimer runs out.
     */
    boolean cameraTracksY;
    /**
     * Correction added to the camera y. Each switch of cameraTracksY sets it to -player.posY or
     * player.posY so the computed camera y is the same before and after the switch; updateCamera
     * walks it back to 0 by 4 per call.
     */
    int cameraOffsetY;
    /**
     * Ticks left before vertical tracking stops; a landing sets 20.
     */
    private int followTimer;

    Car player;
    /**
     * The racer simulated and collision-checked against the player each tick; update and nextStage
     * replace it with a neighbour in racers by its order when it gets out of reach or a stage
     * changes.
     */
    Car opponent;
    Car[] racers;
    /**
     * Number of computer racers; the HUD shows racerCount + 1 as the field size.
     */
    int racerCount;
    Sprite trickIcons;
    Sprite starterSprite;
    Sprite placeSprite;
    /**
     * Skid-mark sprites indexed by the third short of each car history entry; drawTrail picks one
     * of 60 frames: width 0 to 4, plus age 0 to 3 times 5, plus 0, 20 or 40 by slope.
     */
    Sprite[] trailSprites;
    Sprite markerSprite;
    Sprite lightSprite;
    Sprite countdownSprite;
    /**
     * Ticks left on the start signal; update switches the signal's animation when it equals
     * Settings.signalChangeTimes[countdownVariant] and hides the signal once it reaches -16.
     */
    private int countdownTimer;
    /**
     * 0 or 1, picked at random in startRace; selects the starting animation (0 or 2) and which
     * Settings entries give the change tick and animation.
     */
    private int countdownVariant;
    /**
     * Slide of the start signal: from countdownTimer -3 on, offsetX grows by offsetStep and
     * offsetStep by 2 every tick, so the signal leaves faster and faster; draw subtracts offsetX
     * from x 153.
     */
    int offsetX;
    int offsetStep;
    Sprite[] exhaustSprites;
    /**
     * When not null, its first two values are the AI settings for racers[0]; otherwise startRace
     * uses 2 and 70.
     */
    short[] startPositions;
    /**
     * Brake targets for the finish run: placeA for first place or a won challenge, placeB
     * otherwise, and fallbackSpeed for places below rankThreshold; a negative target becomes 0.
     */
    int placeA;
    int placeB;
    /**
     * Above 0 no racers drive: landed tricks add to challengeScore, the game is won at
     * challengeGoal, and challengeRounds counts the stages left.
     */
    int challengeMode;
    int challengeRounds;
    int challengeScore;
    int challengeGoal;
    int rankThreshold;
    int fallbackSpeed;
    int starterX;
    int starterY;
    int bonusTimer;
    /**
     * When above 0, the row count made visible on the course's flag and overlay layers at the
     * start.
     */
    int lapBonus;

    Level[] courses;
    int stageCount;
    /**
     * courseIndex picks the entry in courses and stageIndex the entry in checkpointTimes and the
     * HUD progress; nextStage raises both by one and caps them at the last course.
     */
    int courseIndex;
    int stageIndex;
    /**
     * World y of the ground line; groundY - course.mainLayer.startY converts car y between screen
     * and layer coordinates in update.
     */
    int groundY;
    /**
     * x at which the view stops scrolling after the finish line: finishX - 75, but not left of the
     * view at that moment.
     */
    private int finishViewX;
    boolean cameraFollowing;
    /**
     * True once nextStage runs past the last course or the last challenge round; it hides the HUD
     * progress bar and parks the opponent.
     */
    private boolean allStagesDone;
    /**
     * -1 until the finish line; then opponent.order, plus 1 when the player was ahead. The HUD
     * then shows place racerCount - finishRank.
     */
    private int finishRank;
    /**
     * Index into racers of the next car to bring in after the finish, counting down; -1 means none
     * left.
     */
    private int nextRacer;
    /**
     * Ticks after every car has stopped at the finish; the game ends on the 52nd, when the
     * post-increment compares 51 > 50.
     */
    private int endDelay;
    /**
     * Energy shown on the HUD bar, 0 to maxEnergy; landing at least one scoring trick adds 14,
     * capped at maxEnergy.
     */
    int speedValue;
    private int maxEnergy;
    /**
     * Set once any trick of a jump scores; with bonus type 4 it alone decides the win in endGame.
     */
    private boolean qualified;
    /**
     * Makes draw show the last jump's score while resultDisplayTimer counts down from 50.
     */
    private boolean resultPending;
    /**
     * comboScore times the number of scoring tricks, from computeScore.
     */
    private int trickScore;
    private int resultDisplayTimer;
    /**
     * HUD images in two halves drawn through clips: one half is the frame, the other the lit part
     * shown under a narrower clip.
     */
    Image verticalMeter;
    Image horizontalMeter;
    Image progressImage;
    Image markerImage;
    Image speedBarImage;
    Image energyBarImage;

    /**
     * True while arrows offer new tricks; the jump start sets it, a pick clears it, and each
     * landed trick sets it from canChainTrick.
     */
    private boolean choosingTrick;
    /**
     * Four slots in the order up, right, down, left, each a trick index or -1 for no choice;
     * filled by chooseTricks.
     */
    private short[] trickChoices;
    /**
     * Trick picked for the current choice, or -1 while none is; indexes rows of nine shorts in
     * TrickGame.trickData and entries of TrickGame.trickStage.
     */
    private byte selectedTrick;
    /**
     * Ticks the picked icon blinks before the trick starts; -1 means no pick is pending. A pick
     * sets 4 and startTrick runs when it reaches 0.
     */
    private int selectDelay = 0;
    /**
     * Sum of trickPoints over the jump; finishTrick compares it with bestScore.
     */
    private int comboScore;
    int roundBonus;
    /**
     * Sum of trickScore over all jumps since the last unload.
     */
    int totalScore;
    /**
     * player.speed / 64 at the start of the jump, doubled with bonus type 4.
     */
    private int jumpPower;
    /**
     * Ticks in trick mode; finishTrick stores airTime * 100 / 30, so 45 ticks give 150.
     */
    private int airTime;
    /**
     * Landing count in TrickGame.trickStage at which startTrick swaps the picked trick for its
     * follow-up; always set to 7.
     */
    private short trickLimit;
    /**
     * Read from the trick row by startTrick: the follow-up trick index and the base points of the
     * trick.
     */
    private short followupTrick;
    private short trickValue;
    /**
     * True while the balance meter is live; horizontalBalance or verticalBalance picks the meter
     * shown, and balanceVertical decides whether up and down or right and left keys act.
     */
    private boolean balancing;
    private boolean horizontalBalance;
    private boolean verticalBalance;
    private boolean balanceVertical;
    /**
     * Damping digits unpacked from one trick value: each held tick adds 1 + |balanceSpeed| /
     * damping to the acceleration, so a smaller digit makes that direction push harder at speed.
     */
    private byte upDamping;
    private byte rightDamping;
    private byte downDamping;
    private byte leftDamping;
    /**
     * Clamp on |balanceSpeed|: 260 plus the distance of pushHorizontal from 75.
     */
    private int maxBalanceSpeed;
    /**
     * Needle position, drawn as balance >> 6 px and failing beyond ±balanceLimit; each tick
     * balanceAccel is added to balanceSpeed and balanceSpeed to balance.
     */
    private int balance;
    private int balanceSpeed;
    private int balanceAccel;
    /**
     * Speeds the needle snaps to when a push is reversed; pushHorizontal is also its starting
     * speed.
     */
    private int pushHorizontal;
    private int pushVertical;
    /**
     * idleFrames is 0 right after a balance key, so drift applies on ticks without one;
     * balanceFrames counts ticks of the trick and shrinks the red time bar in draw.
     */
    private int idleFrames;
    private int balanceFrames;
    /**
     * Arrow slide driven by draw: mode 1 closes the icons in over six frames, mode 2 opens them
     * out; bit 1 of arrowFlags shows the icons, bit 4 chains a mode 1 after a mode 2.
     */
    private byte arrowFrame;
    private byte arrowMode;
    private byte arrowFlags;
    /**
     * Staggered start: launchIndex counts down from racerCount to -1, which is the player's
     * launch, one launch each time launchTimer runs out; while it is 0 or more the player has not
     * started.
     */
    private int launchIndex;
    private int launchTimer;
    /**
     * Trick step: 1 from startTrick, 8 during run-up animation 10, 2 during the trick animation,
     * 16 after a failure and 4 after an abort; 0 between tricks.
     */
    private byte trickPhase;
    /**
     * Per-jump records of up to 16 tricks: index, name, points and result (0 normal, 1 follow-up,
     * 2 failed); trickCount is the number in use.
     */
    private short[] trickHistory;
    private String[] trickNames;
    private short[] trickPoints;
    private byte[] trickResults;
    private byte trickCount;
    /**
     * Set by startTrick from the push value: the drift added per idle tick is driftBase, or
     * driftBase * balanceFrames / driftDivisor on ticks where the random noise bit is set.
     */
    private int driftBase;
    private int driftDivisor;

    /**
     * Needle limit in the units of balance; 3200 >> 6 is the 50 px half-width of the meter.
     */
    int balanceLimit = 3200;
    boolean hasBonus;
    byte bonusType;
    /**
     * Ticks spent in DRIVING, reported to the host with the place at the finish.
     */
    private int raceTicks;
    /**
     * Best combo of the session and the indices of its non-failed tricks.
     */
    int bestScore;
    short[] bestRacers;
    /**
     * Longest recorded air time, with GameCanvas.frameCount and courseIndex at that jump.
     */
    byte bestAirDifficulty;
    byte bestAirStage;
    short bestAirTime;
    /**
     * Start hold: MAX_VALUE at race start so it stays positive through the countdown, -1 once the
     * player launches, 20 after a landing and 50 at the finish. It counts down each DRIVING tick
     * while the finish camera is off, and the end of animation 19 or 38 sets it to -1.
     */
    int startDelay;
    /**
     * x offset of the HUD progress marker, 0 to 86.
     */
    private int progressMarker;
    int spareMeter;
    /**
     * Altitude at the end of the arc over the descent's start altitude, times 1000; drawBackground
     * scales the altitude by it during the descent.
     */
    private int landingRatio;

    /**
     * (x, y, unused) triples in pixels; the climb's first segment runs 80 px up to altitude 126,
     * and later lengths are x differences scaled by pathScale / 256 in followPath.
     */
    private static final short[] CLIMB_PATH = {80, 126, 0, 135, 198, 0, 183, 241, 0, 214, 256, 0};
    /**
     * 8.8 factor on path segment lengths, where 256 keeps them as listed; set through
     * setPathScale.
     */
    private short pathScale;
    /**
     * Flight arc, entered at its second point when the climb ends; its last x, 2430, bounds the
     * ticks left for canChainTrick.
     */
    private static final short[] ARC_PATH = {0, 264, 0, 380, 324, 0, 862, 372, 0, 1366, 388, 0,
            1769, 382, 0, 2139, 356, 0, 2430, 322, 0};
    /**
     * Descent into the next course, from altitude 264 down to 0 over 400 px of x.
     */
    private static final short[] DESCENT_PATH = {0, 264, 0, 52, 262, 0, 112, 244, 0, 154, 222, 0,
            194, 184, 0, 300, 130, 0, 400, 0, 0};
    /**
     * pathSegment indexes the current triple; segmentStart, segmentLength, segmentBaseY and
     * segmentDeltaY describe that segment in 8.8 fixed point so followPath can interpolate the
     * altitude linearly.
     */
    private int pathSegment;
    private int segmentStart;
    private int segmentBaseY;
    private int segmentDeltaY;
    private int segmentLength;

    /**
     * Bounce strength passed to Car.bounce for obstacle types 0 and 1; not assigned in this class.
     */
    static int bounceImpulse;
    static int bounceImpulseY;
    /**
     * Picks the start signal variant and the boost end animation; nextRandom keeps its own state
     * in seedState.
     */
    private static Random random = new Random();
    /**
     * Ticks into the current trick animation, reset to 0 when it starts; frame 24 of the listed
     * animations is stored for the snapshot.
     */
    private int trickAnimFrames = -1;
    /**
     * Ticks left in SNAPSHOT, starting at 25; ticks 25 and 23 fill the window white and 24 black
     * before the stored pose shows.
     */
    private int snapshotTimer;
    /**
     * Highest number of tricks per jump; set through setMaxTricks.
     */
    private int maxTricks = 2;
    private int savedSpeedA;
    private int savedSpeedB;
    private int savedSpeedC;
    /**
     * Energy added when a boost (flag 0x200) ends animation 23.
     */
    private int boostStep;
    /**
     * Progress through cheatKeys and refillKeys; each drops to 0 on a key that breaks its
     * sequence.
     */
    private int cheatIndex = 0;
    private int refillIndex = 0;
    private int[] cheatKeys = {42, 55, 56, 57};
    private int[] refillKeys = {35, 55, 56, 57};
    public boolean active;
    boolean horizontalTravel;
    boolean finalStageReached;
    /**
     * Light sprite animation for this tick, -1 to hide it; DRIVING sets -1 at the start of each
     * tick, obstacle type 6 sets 1, a collided and turning player sets 2, and setPendingAction can
     * set any value.
     */
    private int emoteState;
    /**
     * Tick countdown: 2 in CLIMBING, after which trick mode starts, and 15 in DESCENDING, after
     * which a trick still in progress is ended.
     */
    private int stepCount;
    /**
     * Whether the player led the opponent at take-off; nextStage then brings in the next racer, or
     * parks the opponent behind the player when all stages are done.
     */
    private boolean aheadOfOpponent = false;
    /**
     * Final place, 1 for first; set at the finish and by the cheat sequence, read by endGame.
     */
    int rankPlace = 0;
    /**
     * Demo exit: -1 idle, otherwise ticks left after fire before endGame, starting at 42.
     */
    private int exitCountdown;
    /**
     * Index into steerOptions, the animations the demo cycles each time the current one ends.
     */
    private int optionIndex;
    private int[] steerOptions = {43, 42};
    /**
     * Demo hint text wrapped to screenWidth - 36; hintVisible and hintTimer make it blink.
     */
    private String[] hintLines;
    private boolean hintVisible;
    private int hintTimer;
    /**
     * True from the jump's first trick prompt until finishTrick or a snapshot; it switches keyMask
     * to the trick layout and makes draw show arrows and meters.
     */
    private boolean inRace = false;
    /**
     * Ticks after a landed trick without snapshot during which no direction is taken as a pick;
     * starts at 4.
     */
    private int cooldown = 0;
    /**
     * 48-bit state of nextRandom, seeded from the clock when the class loads.
     */
    private static long seedState = System.currentTimeMillis();
    /**
     * snapshotReady and the snapshot fields hold the pose at frame 24 of a trick animation shown
     * by SNAPSHOT; savedState and the saved fields hold the live pose restored when the snapshot
     * ends.
     */
    private boolean snapshotReady;
    private int savedState;
    /**
     * Index of the last landed trick in the per-jump arrays, -1 before any; draw lists names up to
     * it and picks its title string.
     */
    private int lastTrickIndex = -1;
    private int snapshotAltitude;
    private int snapshotCameraX;
    private int snapshotFrame;
    private int savedX;
    private int savedY;
    private int savedAltitude;
    private int savedCameraX;
    private int savedFrame;
    /**
     * Letterbox bars: letterboxSize moves 5 px per tick toward letterboxMax while fadingIn,
     * otherwise toward letterboxMin.
     */
    private boolean fadingIn = false;
    private int letterboxMin = 0;
    private int letterboxSize = 0;
    private int letterboxMax;

    /**
     * Only links host and instance; courses, cars, sprites and scripts must be set before
     * startRace runs.
     */
    public GameScreen(GameCanvas host) {
        this.host = host;
        instance = this;
    }

    /**
     * Resets scripts, player, racers, camera, timers and HUD state for a new race on courses[0];
     * the three scale values go unchanged to Car.setup for every car.
     */
    public final void startRace(int accelScale, int decelScale, int boostDecelScale) {
        // Clearing slots 0 to 2 stops any script still running, so startScript can start it again.
        for (int j1 = 0; j1 < scripts.length; j1++) {
            short[] script = scripts[j1];
            script[0] = 0;
            script[1] = 0;
            script[2] = 0;
        }

        // Releases the lock that script action 4 may have set.
        Car.locked = false;
        checkpointTimes = new int[courses.length < 5 ? 5 : courses.length];
        gameState = DRIVING;
        keysHeld = 0;
        paused = false;
        resultPending = false;
        courseIndex = 0;
        course = courses[courseIndex];
        player.setup(course, 0, 0, accelScale, decelScale, boostDecelScale);
        player.parallax = course.spriteParallax;
        player.loadSkids(course, true);
        for (int i = 0; i < racerCount; i++) {
            Car racer = racers[i];
            // In a challenge the racers stay out: finished, hidden and at the lowest fixed x, so
            // no position check sees them ahead.
            if (challengeMode > 0) {
                racer.finished = true;
                racer.visible = false;
                racer.fixedX = Integer.MIN_VALUE;
            } else {
                racer.setup(course, 1, i + 1, accelScale, decelScale, boostDecelScale);
                racer.placeOn(course);
                racer.setAi(3, 150);
                racer.parallax = course.spriteParallax;
            }
        }

        // A challenge launches only the player, after 21 ticks; a race launches racers from the
        // last index down, one every 7 ticks, so with two racers the player goes third.
        if (challengeMode > 0) {
            launchIndex = 0;
            launchTimer = 21;
        } else {
            launchIndex = racerCount;
            launchTimer = 7;
        }
        if (countdownSprite != null) {
            countdownSprite.visible = true;
            // abs keeps the remainder at 0 or 1 for a negative nextInt.
            countdownVariant = Math.abs(random.nextInt()) % 2;
            countdownSprite.setAnimation(countdownVariant == 0 ? 0 : 2);
            countdownSprite.animate();
            // countdownTimer counts the ticks until the player's start; with two racers that is (2
            // + 1) * 7 = 21. If it is shorter than the signal's change time, both timers are
            // pushed back by the same amount. This keeps them in step and puts the counter one
            // above the change time, so update sees the change tick exactly once. For example, a
            // change time of 30 gives a delay of 10, countdownTimer 31 and a first start after 17
            // ticks.
            countdownTimer = challengeMode > 0 ? launchTimer : (racerCount + 1) * 7;
            if (countdownTimer < Settings.signalChangeTimes[countdownVariant]) {
                int delay = Settings.signalChangeTimes[countdownVariant] - countdownTimer + 1;
                countdownTimer += delay;
                launchTimer += delay;
            }
        }
        // Overrides the (3, 150) AI given to racers[0] in the loop above.
        if (startPositions != null)
            racers[0].setAi(startPositions[0], startPositions[1]);
        else
            racers[0].setAi(2, 70);
        maxEnergy = 80;
        speedValue = maxEnergy;
        // A stopLimit above -1 caps the starting energy; stopLimit 50 starts with 50 of 80.
        if (course.stopLimit > -1 && course.stopLimit < speedValue) {
            speedValue = course.stopLimit;
        }
        checkpointTimes[courseIndex] = course.sectorEndX;
        elapsedTicks = 0;
        cameraY = groundY - ((screenHeight / 3) << 1);
        cameraScale = 14080;
        scaleTarget = 14080;
        panX = 0;
        panTarget = 0;
        cameraTracksY = false;
        cameraOffsetY = 0;
        finishViewX = 0;
        finishRank = -1;
        cameraFollowing = false;
        allStagesDone = false;
        nextRacer = -1;
        endDelay = 0;
        // Sector 1 is a fresh entry into a course; nextStage uses 2 when the same course
        // continues.
        course.initSector(1);
        course.resetTriggers();
        if (lapBonus > 0) {
            if (course.flagLayer != null)
                course.flagLayer.visibleRows = lapBonus;
            if (course.overlayLayer != null)
                course.overlayLayer.visibleRows = lapBonus;
        }
        startDelay = Integer.MAX_VALUE;
        // The starter is set to animation 0 and stopped until update's launch logic changes it; it
        // stays hidden in demo mode.
        if (starterSprite != null) {
            starterSprite.setAnimation(0);
            starterSprite.animate();
            starterSprite.stop();
            starterSprite.visible = !GameCanvas.demoMode;
        }
        if (lightSprite != null) {
            lightSprite.visible = false;
            lightSprite.stop();
        }
        Sprite.clearCache();
        // The player's colour comes from the current selection in TrickGame; the six colours are
        // then spread over the racers.
        player.colorIndex = TrickGame.displayOrder[TrickGame.selectedIndex];
        // give the other racers the remaining colours, skipping the player's
        int color = 0;
        // Example: player colour 2 with three racers gives them 0, 1 and 3.
        for (int i2 = 0; i2 < racers.length; i2++) {
            if (color == player.colorIndex)
                color++;
            if (color >= 6)
                color = 0;
            racers[i2].colorIndex = color++;
        }
    }

    /**
     * Marks the game over and tells the host whether it was won. With GameCanvas.frameCount / 2
     * below 3 only first place wins, otherwise the top three; bonus type 4 then needs a scoring
     * trick instead, and a challenge needs challengeScore at the goal, each later rule overriding
     * the earlier.
     */
    private void endGame(boolean immediate) {
        gameState = GAMEOVER;
        done = true;
        int level = GameCanvas.frameCount / 2;
        boolean won;
        if (level < 3) {
            won = rankPlace == 1;
        } else {
            won = rankPlace <= 3;
        }
        if (hasBonus) {
            switch (bonusType) {
                case 4:
                    won = qualified;
                    break;
                default:
                    break;
            }
        }
        if (challengeMode > 0) {
            won = challengeScore >= challengeGoal;
        }
        host.setStateReady(won);
    }

    /**
     * Builds a sprite from the template table, sets looping and an optional start animation
     * (negative keeps the default), then calls releaseTemplate for that id.
     */
    static Sprite createSprite(int templateId, boolean looping, int animation) {
        return createSprite(templateId, looping, animation, true);
    }

    static Sprite createSprite(int templateId, boolean looping, int animation, boolean unusedFlag) {
        Sprite sprite;
        (sprite = new Sprite(Sprite.templates[templateId])).init();
        sprite.setLooping(looping);
        if (animation >= 0)
            sprite.setAnimation(animation);
        Sprite.releaseTemplate(templateId);
        return sprite;
    }

    /**
     * Clearing keysHeld on pause and resume drops bits whose release was ignored while paused.
     */
    public final void resume() {
        keysHeld = 0;
        paused = false;
    }

    public final void pause() {
        keysHeld = 0;
        paused = true;
    }

    /**
     * Four codes pressed in sequence end the game as won, with full energy, first place and the
     * challenge goal passed. Any other key restarts the sequence, and that key is not counted as
     * the first step of a new one.
     */
    public final void keyPressed(int key) {
        keysHeld |= keyMask(key);
        // cheatIndex is the next code to match; once it passes 3 the win values are applied, stat
        // 20 is recorded with the host, and the index restarts.
        if (key == cheatKeys[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex > 3) {
                speedValue = maxEnergy;
                rankPlace = 1;
                if (challengeMode > 0) {
                    challengeScore = challengeGoal + 1;
                }
                ((TrickGame) host).recordTrickStat(20, 1);
                qualified = true;
                endGame(true);
                cheatIndex = 0;
            }
        } else {
            cheatIndex = 0;
        }
        // The refill sequence counts only while no exit is requested; its fourth key refills the
        // energy, and the index restarts then or on any key that breaks it.
        if (!Level.exitRequested) {
            if (key == refillKeys[refillIndex]) {
                refillIndex++;
                if (refillIndex <= 3) {
                    return;
                }
                speedValue = maxEnergy;
            }
            refillIndex = 0;
        }
    }

    /**
     * Releases are ignored while paused; pause already cleared keysHeld.
     */
    public final void keyReleased(int key) {
        if (paused) {
            return;
        }
        int mask = keyMask(key);
        keysHeld &= ~mask;
    }

    /**
     * Renders one frame: backdrop, course and car for the current state, the trick overlay while
     * inRace, the race HUD otherwise, then the letterbox, the demo hint and the corner image.
     * Nothing is drawn while paused.
     */
    protected final void draw() {
        if (paused) {
            return;
        }
        if (gameState != SNAPSHOT) {
            drawBackground();
        }
        boolean drawPlayer = false;
        switch (gameState) {
            // Starter, signal and light sprites go on top of the course; the starter is hidden for
            // good once its x scrolls left of the course camera.
            case DRIVING:
                course.render();
                if (starterSprite != null && starterSprite.visible) {
                    ImageRenderer.graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (starterX - course.cameraX < 0) {
                        starterSprite.visible = false;
                    } else {
                        starterSprite.draw(starterX - viewX, starterY - course.cameraY);
                    }
                }
                if (countdownSprite != null && countdownSprite.visible) {
                    ImageRenderer.graphics.setClip(0, 0, screenWidth, screenHeight);
                    countdownSprite.draw(153 - offsetX, 238);
                }
                if (lightSprite != null && lightSprite.currentAnim >= 0) {
                    ImageRenderer.graphics.setClip(0, 0, screenWidth, screenHeight);
                    lightSprite.draw(120, 85);
                }
                drawPlayer = false;
                break;
            case CLIMBING:
                course.render();
                drawPlayer = true;
                break;
            // In flight the course is not rendered; only the backdrop and the car show.
            case FLYING:
                drawPlayer = true;
                break;
            case DESCENDING:
                course.render();
                drawPlayer = true;
                break;
            case SNAPSHOT: {
                // snapshot window of the last trick
                int centerX = screenWidth >> 1;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(13421772);
                // A 164 by 104 frame around a 160 by 100 window at (40, 80); the clip keeps the
                // backdrop and car inside the window.
                graphics.fillRect(38, 78, 164, 104);
                graphics.setClip(40, 80, 160, 100);
                if (snapshotTimer != 25 && snapshotTimer != 23) {
                    if (snapshotTimer == 24) {
                        graphics.setColor(0);
                        graphics.fillRect(40, 80, 160, 100);
                    } else {
                        drawBackground();
                        player.draw(0, 0);
                    }
                } else {
                    graphics.setColor(16777215);
                    graphics.fillRect(40, 80, 160, 100);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int lineY = 202;
                // Lists up to six trick names ending at the last landed one, which uses font 3;
                // lastTrickIndex 7 shows tricks 2 to 7.
                for (int t = Math.max(0, lastTrickIndex - 4 - 1); t <= lastTrickIndex; t++) {
                    BitmapFont.drawString(t == lastTrickIndex ? 3 : 2, trickNames[t], centerX, lineY, 17);
                    lineY += BitmapFont.getFontHeight() - 2;
                }
                // Score, label and title are stacked upward from about y 58, each a font height
                // minus 2 above the one before.
                int scoreY = 58 - BitmapFont.getFontHeight() + 10;
                BitmapFont.drawString(3, Integer.toString(trickScore), centerX, scoreY, 17);
                int labelY = scoreY - (BitmapFont.getFontHeight() - 2);
                BitmapFont.drawString(3, TrickGame.hudStrings[1], centerX, labelY, 17);
                int titleY = labelY - (BitmapFont.getFontHeight() - 2);
                // hudStrings[lastTrickIndex + 2] depends on how many tricks came before, so a
                // single trick shows entry 2.
                BitmapFont.drawString(3, TrickGame.hudStrings[lastTrickIndex + 2], centerX, titleY, 17);
                drawPlayer = false;
                break;
            }
            default:
                break;
        }
        // Trick overlay placed around the car with the same screen ground y as drawCar.
        if (inRace && gameState != SNAPSHOT) {
            ImageRenderer.graphics.setClip(0, 0, screenWidth, screenHeight);
            // Ground minus camera y, the camera offset and the pan.
            int baseY = -cameraY + groundY - cameraOffsetY + (panX >> 8);
            int centerX = player.posX - viewX;
            int centerY = baseY - 11 - ImageRenderer.images[3].getHeight();
            int spread;
            switch (arrowMode) {
                case 1:
                    // Mode 1 shrinks the extra spread from 150 to 0 over frames 0 to 5 and mode 2
                    // grows it from 0 to 150, so the icons close in or fly out.
                    spread = (5 - arrowFrame) * 150 / 5;
                    break;
                case 2:
                    spread = arrowFrame * 150 / 5;
                    break;
                default:
                    spread = 0;
                    arrowFrame = 0;
                    break;
            }
            // x, y pairs for up, right, down and left, 60 px plus the spread from the car; pair k
            // belongs to trickChoices[k].
            int[] positions = {centerX, centerY - 60 - spread, centerX + 60 + spread, centerY, centerX,
                    centerY + 60 + spread, centerX - 60 - spread, centerY};
            // Icons show while choosing, or during an arrow animation with bit 1 set, so they fly
            // out after a pick.
            if (choosingTrick || arrowMode != 0 && (arrowFlags & 1) != 0) {
                for (int k = 0; k < 4; k++) {
                    boolean show = true;
                    if (selectDelay >= 0) {
                        // the picked trick blinks while the selection delay runs
                        show = selectedTrick == trickChoices[k] && (selectDelay & 1) == 0;
                    }
                    // The picked trick is drawn with its frame index plus 8 while its delay runs.
                    if (trickChoices[k] >= 0 && show) {
                        trickIcons.frame = trickChoices[k];
                        if (selectDelay >= 0 && selectedTrick == trickChoices[k]) {
                            trickIcons.frame += 8;
                        }
                        trickIcons.draw(positions[k << 1], positions[(k << 1) + 1]);
                    }
                }
            }
            // Arrow hints appear only for slots holding a trick: clipping shows the top or bottom
            // half of image 3 for up and down and the left or right half of image 4 for the sides.
            if (choosingTrick) {
                Image image = ImageRenderer.images[3];
                int width = image.getWidth();
                int height = image.getHeight();
                int arrowY = centerY - height / 2;
                if (trickChoices[0] != -1) {
                    ImageRenderer.graphics.setClip(centerX - width, arrowY - 32, width << 1, height >> 1);
                    ImageRenderer.drawImage(image, centerX, arrowY - 32, 17);
                }
                if (trickChoices[2] != -1) {
                    ImageRenderer.graphics.setClip(centerX - width, arrowY + (height >> 1) + 32, width << 1, height);
                    ImageRenderer.drawImage(image, centerX, arrowY + 32, 17);
                }
                Image sideImage = ImageRenderer.images[4];
                int sideWidth = sideImage.getWidth();
                int sideHeight = sideImage.getHeight();
                if (trickChoices[3] != -1) {
                    ImageRenderer.graphics.setClip(centerX - 32 - sideWidth, arrowY, sideWidth, sideHeight);
                    ImageRenderer.drawImage(sideImage, centerX - 32, arrowY, 17);
                }
                if (trickChoices[1] != -1) {
                    ImageRenderer.graphics.setClip(centerX + 32, arrowY, sideWidth, sideHeight);
                    ImageRenderer.drawImage(sideImage, centerX + 32, arrowY, 17);
                }
            }
            if (balancing) {
                // balanceLimit >> 6 is 3200 >> 6 = 50 px, half the meter. The needle below is
                // balance >> 6, so a balance of ±balanceLimit reaches the meter's ends.
                int meterHalf = balanceLimit >> 6;
                // While the arrows animate the meters sit 150 - spread px off their place, so they
                // slide in as the icons leave.
                int slide = arrowMode != 0 ? 150 - spread : 0;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipHeight = graphics.getClipHeight();
                int clipWidth = graphics.getClipWidth();
                // The horizontal meter's top half and the vertical meter's right half are the
                // frames.
                if (horizontalBalance) {
                    graphics.setClip(centerX - meterHalf, centerY + 70 + slide, horizontalMeter.getWidth(),
                            horizontalMeter.getHeight() / 2 + 1);
                    graphics.drawImage(horizontalMeter, centerX - meterHalf, centerY + 70 + slide, 20);
                }
                if (verticalBalance) {
                    graphics.setClip(20 - slide, 70, verticalMeter.getWidth() / 2, verticalMeter.getHeight());
                    graphics.drawImage(verticalMeter, 20 - verticalMeter.getWidth() / 2 - slide, 70, 20);
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                // The current trick's name along the top, in font 3 for a follow-up.
                BitmapFont.drawString((trickResults[trickCount - 1] & 1) == 1 ? 3 : 2, trickNames[trickCount - 1],
                        host.getWidth() >> 1, 10 - (slide >> 2), 17);
                int needle = balance >> 6;
                // With no arrow animation, a 20 px clip around the needle shows the matching part
                // of the meter's other half as the lit strip.
                if (arrowMode == 0) {
                    if (horizontalBalance && !balanceVertical) {
                        graphics.setClip(centerX + needle - 10, centerY + 70, 20, horizontalMeter.getHeight() / 2);
                        graphics.drawImage(horizontalMeter, centerX - meterHalf,
                                centerY + 70 - horizontalMeter.getHeight() / 2, 20);
                    }
                    if (verticalBalance && balanceVertical) {
                        graphics.setClip(20, 70 + verticalMeter.getHeight() / 2 + needle - 10,
                                verticalMeter.getWidth() / 2, 20);
                        graphics.drawImage(verticalMeter, 20, 70, 20);
                    }
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                // Red time bar with half-width 42 - balanceFrames, losing two pixels of width per
                // tick and gone after 42 ticks of balancing.
                int half = 42 - balanceFrames;
                if (horizontalBalance) {
                    graphics.setColor(8912896);
                    graphics.fillRect(centerX - meterHalf + (horizontalMeter.getWidth() >> 1) - half,
                            centerY + 70 + slide + (horizontalMeter.getHeight() >> 1) + 10, half << 1, 5);
                }
                if (verticalBalance) {
                    graphics.setColor(8912896);
                    graphics.fillRect(5 - slide - 2, 70 + (verticalMeter.getHeight() >> 1) - half, 5, half << 1);
                }
            }
            // The arrow animation advances per draw call: after frame 5 it restarts in mode 1 when
            // bit 4 is set, otherwise it stops and clears the flags.
            if (arrowMode != 0 && ++arrowFrame > 5) {
                arrowFrame = 0;
                if ((arrowFlags & 4) != 0) {
                    arrowFlags = 1;
                    arrowMode = 1;
                } else {
                    arrowMode = 0;
                    arrowFlags = 0;
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // In DRIVING the player is not drawn here; update adds it to the level's actors instead.
        // It is also skipped while restarting.
        if (drawPlayer && !restarting) {
            drawCar(player, 0);
        }
        if (!inRace && gameState != SNAPSHOT) {
            if (!GameCanvas.demoMode) {
                if (gameState == DRIVING) {
                    if (!allStagesDone && challengeMode <= 0) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        // Progress bar 86 px long: each passed stage adds 86 / stageCount and the
                        // time in the current stage adds its share. Example: stageCount 3,
                        // stageIndex 1, limit 400 and 200 ticks give 29 + 14 = 43, so the marker
                        // is drawn at x 193.
                        int fill = (stageIndex + (cameraFollowing ? 1 : 0)) * 86 / stageCount + 1;
                        int limit;
                        if ((limit = checkpointTimes[stageIndex]) > 0) {
                            int part;
                            if ((part = elapsedTicks * 86 / (stageCount * limit)) > 86) {
                                part = 86;
                            }
                            fill += part;
                        }
                        // After the finish the marker creeps up one pixel per frame instead of
                        // jumping.
                        if (cameraFollowing) {
                            if (progressMarker < fill && progressMarker < 86) {
                                progressMarker++;
                            }
                        } else if (fill > 86) {
                            progressMarker = 86;
                        } else {
                            progressMarker = fill;
                        }
                        ImageRenderer.drawImage(progressImage, 134, 1, 20);
                        int markerX = 150 + progressMarker;
                        ImageRenderer.drawImage(markerImage, markerX, 0, 20);
                    }
                    // The energy bar shows only while course.scrollOffset is 0 and tileBlend is
                    // off.
                    if (course.scrollOffset == 0 && !course.tileBlend) {
                        graphics.setClip(0, 10, energyBarImage.getWidth(), energyBarImage.getHeight() / 2 + 1);
                        ImageRenderer.drawImage(energyBarImage, 0, 10 - energyBarImage.getHeight() / 2, 20);
                        // Energy fills 61 px at maxEnergy, so speedValue 40 of 80 gives 30 px.
                        graphics.setClip(0, 11, speedValue * 61 / maxEnergy, energyBarImage.getHeight() / 2);
                        ImageRenderer.drawImage(energyBarImage, 0, 11, 20);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (challengeMode > 0) {
                        // Challenge counter: score with the goal while at or below it, score alone
                        // above it; font 3 from the goal on.
                        String scoreText = TrickGame.uiStrings[22] + " " + challengeScore;
                        if (challengeScore <= challengeGoal) {
                            scoreText = scoreText + "/" + challengeGoal;
                        }
                        BitmapFont.drawString(challengeScore >= challengeGoal ? 3 : 2, scoreText, 238, 0, 24);
                    } else {
                        // Race place is racerCount - opponent.order, one lower when the player is
                        // ahead, or racerCount - finishRank after the finish, clamped to the place
                        // sprite's frames. Example: racerCount 3, order 1 and the player ahead
                        // give frame 1.
                        int total = racerCount + 1;
                        int place;
                        if (finishRank < 0) {
                            place = racerCount - opponent.order;
                            if (player.posX > opponent.posX) {
                                place--;
                            }
                        } else {
                            place = racerCount - finishRank;
                        }
                        if (place >= placeSprite.frames.length) {
                            place = placeSprite.frames.length - 1;
                        }
                        if (place < 0) {
                            place = 0;
                        }
                        placeSprite.frame = place;
                        placeSprite.draw(199, 15);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.drawLine(225, 15, 225, 25);
                        graphics.drawLine(226, 15, 226, 25);
                        ImageRenderer.drawDigits(ImageRenderer.images[6], total, 1, 238, 15, 1, 10, true);
                    }
                    graphics.setClip(0, 1, speedBarImage.getWidth(), speedBarImage.getHeight() / 2);
                    ImageRenderer.drawImage(speedBarImage, 0, 1 - speedBarImage.getHeight() / 2 - 1, 20);
                    // Fill width is proportional to speed / maxSpeed; the clipped second draw
                    // shows the filled half of the image.
                    int speedWidth = player.speed * speedBarImage.getWidth() / player.maxSpeed;
                    graphics.setClip(0, 1, speedWidth, speedBarImage.getHeight() >> 1);
                    ImageRenderer.drawImage(speedBarImage, 0, 1, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                if (resultPending && gameState == DRIVING) {
                    Image image = ImageRenderer.images[6];
                    int numberX = screenWidth / 2 + 7 * image.getWidth() / 20;
                    // Post-decrement keeps the score up for 50 frames after finishTrick. Above 37
                    // it enters from the left (45 gives -64 px) and below 12 it leaves to the
                    // right (5 gives 56 px).
                    if (resultDisplayTimer-- > 0) {
                        // slide the result in and out
                        int shift = 0;
                        if (resultDisplayTimer < 12) {
                            shift = (12 - resultDisplayTimer) << 3;
                        } else if (resultDisplayTimer > 37) {
                            shift = (37 - resultDisplayTimer) << 3;
                        }
                        BitmapFont.drawString(1, TrickGame.hudStrings[1], (screenWidth >> 1) + shift, 60, 3);
                        ImageRenderer.drawDigits(image, trickScore, 7, numberX + shift, 70, 1, 10, true);
                    }
                }
            }
        }
        if (gameState != SNAPSHOT) {
            // Black bars of letterboxSize at top and bottom, used for the demo's entry and exit.
            if (letterboxSize > 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, letterboxSize);
                graphics.fillRect(0, screenHeight - letterboxSize, screenWidth, screenHeight);
            }
        }
        if (GameCanvas.demoMode) {
            drawHint();
        }
        // The corner image is drawn on every unpaused frame, in every state.
        int halfHeight = ImageRenderer.images[3].getHeight() >> 1;
        int width = ImageRenderer.images[3].getWidth();
        ImageRenderer.drawImageFrame(3, host.getWidth() - width - 2,
                host.getHeight() - halfHeight - 2, 1, 2, 0, 1);
    }

    /**
     * Tests whether (x, y) lies within 10 px of a marked point of the car's recent track, walking
     * its history from the newest entry back. Entries are three shorts: x with bit 15 as the mark,
     * y, and a sprite index. It returns false on an invalid or out-of-order point, once a point
     * lies more than 20 px left of x, after 41 points, or when a point is further behind the car
     * than course.yOffset allows.
     */
    public final boolean isNearRacer(Car car, int x, int y) {
        if (car != null && car.posX > x) {
            int index;
            // historyIndex points past the newest entry; the first step lands on its sprite slot,
            // which this method skips.
            if ((index = car.historyIndex - 1) < 0) {
                index = 149;
            }
            index--;
            short prevY = car.history[index--];
            short prevPacked = car.history[index--];
            boolean prevMarked = (prevPacked & 0x8000) != 0;
            int prevX = prevPacked & 0x7fff;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int count = 0;
            int distance;
            do {
                if (index < 0) {
                    index = 149;
                }
                index--;
                short pointY = car.history[index--];
                short packed = car.history[index--];
                boolean marked = (packed & 0x8000) != 0;
                int pointX;
                // The walk ends on a negative x, a y below -512, a point ahead of the car or an x
                // that rises while going back.
                if ((pointX = packed & 0x7fff) < 0 || pointY < -512 || pointX > car.posX || prevX - pointX < 0) {
                    return false;
                }
                distance = pointX - car.posX;
                if (pointX < x - 20) {
                    return false;
                }
                // Only a stretch between two marked points counts, and the box is taken around the
                // newer point.
                if (marked && prevMarked && y > prevY - 10 && y < prevY + 10 && x > prevX - 10 && x < prevX + 10) {
                    return true;
                }
                prevX = pointX;
                prevY = pointY;
                prevMarked = marked;
                count++;
            } while (distance >= course.yOffset && count <= 40);
            return false;
        }
        return false;
    }

    /**
     * Draws skid marks behind the car from its history, newest first, one sprite per stretch
     * between two marked points, ending the walk on the same conditions as isNearRacer. y is the
     * screen ground line unless flag 0x20 makes the base follow the camera and the car's altitude.
     */
    public final void drawTrail(Car car, int y) {
        if (!car.visible) {
            return;
        }
        int baseY = y;
        if ((car.flags & 0x20) != 0) {
            baseY = -cameraY + groundY - cameraOffsetY + (panX >> 8) + (car.altitude >> 8);
            if (cameraTracksY) {
                baseY -= car.posY;
            }
        }
        int index;
        if ((index = car.historyIndex - 1) < 0) {
            index = 149;
        }
        index--;
        short prevY = car.history[index--];
        short prevPacked = car.history[index--];
        boolean prevMarked = (prevPacked & 0x8000) != 0;
        int prevX = prevPacked & 0x7fff;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int count = 0;
        // Turns course.yOffset into an age offset: yOffset -100 gives fade 70, so a point 100 px
        // behind has age 3 and one 50 px behind age 0.
        int fade = course.yOffset * 7 / -10;
        int distance;
        do {
            if (index < 0) {
                index = 149;
            }
            short spriteIndex = car.history[index--];
            short pointY = car.history[index--];
            short packed = car.history[index--];
            boolean marked = (packed & 0x8000) != 0;
            int pointX = packed & 0x7fff;
            int gap = prevX - pointX;
            if (pointX < 0 || pointY < -512 || pointX > car.posX || gap < 0) {
                return;
            }
            int rest;
            // Snaps the stretch so gap - 9 is a multiple of 3 by moving the older point left; gap
            // 14 becomes 15, which gives width 2.
            if ((rest = (gap - 9) % 3) > 0) {
                pointX -= 3 - rest;
                gap += 3 - rest;
            }
            distance = pointX - car.posX;
            if (marked && prevMarked) {
                int slope = prevY - pointY;
                int width;
                if ((width = (gap - 9) / 3) > 4) {
                    width = 4;
                } else if (width < 0) {
                    width = 0;
                }
                int age;
                if ((age = (distance + fade) / -10) < 0) {
                    age = 0;
                } else if (age > 3) {
                    age = 3;
                }
                // A y change of more than 1 between the two points adds 20 or 40 by its sign; flat
                // stretches use frames 0 to 19.
                if (slope < -1) {
                    width += 20;
                } else if (slope > 1) {
                    width += 40;
                }
                Sprite mark;
                (mark = trailSprites[spriteIndex]).frame = width + age * 5;
                mark.draw(-viewX + pointX - 20, baseY + prevY);
            }
            prevX = pointX;
            prevY = pointY;
            prevMarked = marked;
            count++;
        } while (distance >= course.yOffset && count <= 40);
    }

    /**
     * Draws the car's controller sprite at the car's position lifted by its altitude, then the car
     * itself shifted by the view; the sprite must be a Car. When the camera tracks y, the car's
     * own y is taken out of the base so it holds its height on screen.
     */
    public final void drawCar(Sprite sprite, int offsetY) {
        int baseY = -cameraY + groundY - cameraOffsetY + (panX >> 8);
        if (cameraTracksY) {
            baseY -= sprite.posY;
        }
        Car car;
        (car = (Car) sprite).controller.draw(-viewX + sprite.posX, baseY + sprite.posY + (car.altitude >> 8));
        sprite.draw(-viewX, baseY + offsetY);
    }

    /**
     * Fills sky and ground colours split at the bottom of the backdrop strip and tiles the
     * backdrop across the screen; without an image the whole screen gets the sky colour.
     */
    private void drawBackground() {
        if (gameState != SNAPSHOT) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if (backgroundImage != null) {
            int altitude = player.altitude;
            // During the descent the altitude is scaled by landingRatio for this computation only
            // and restored below, so the horizon does not jump when nextStage sets the descent's
            // start altitude.
            if (gameState == DESCENDING) {
                player.altitude *= landingRatio;
                player.altitude /= 1000;
            }
            // The horizon follows the car's altitude at a quarter rate and its y at a sixteenth.
            int horizon = ((player.posY >> 2) + groundY + (player.altitude >> 8) - 160 + 300) / 4;
            player.altitude = altitude;
            int height = backgroundImage.getHeight();
            TileMap platform;
            // The backdrop's bottom may not go below the middle of the top layer, or below the top
            // of the main layer when there is none.
            if ((platform = course.topLayer) != null) {
                int limit = platform.startY - course.cameraY + (platform.pixelHeight >> 1);
                if (horizon + height > limit) {
                    horizon = limit - height;
                }
            } else {
                int limit = course.mainLayer.startY - course.cameraY;
                if (horizon + height > limit) {
                    horizon = limit - height;
                }
            }
            graphics.setColor(skyColor);
            graphics.fillRect(0, 0, screenWidth, horizon + height);
            graphics.setColor(groundColor);
            graphics.fillRect(0, horizon + height, screenWidth, screenHeight - horizon - height);
            int width = backgroundImage.getWidth();
            // Tiles start at -offset and repeat until one reaches the right edge, so any image
            // width covers the screen.
            int offset = (cameraX >> 8 >> 3) % width;
            graphics.drawImage(backgroundImage, -offset, horizon, 20);
            int tile = 1;
            while (-offset + tile * width < screenWidth) {
                graphics.drawImage(backgroundImage, -offset + tile++ * width, horizon, 20);
            }
            return;
        }
        graphics.setColor(skyColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Reads a signed short length, then that many bytes; a negative length makes the allocation
     * throw NegativeArraySizeException, so at most 32767 bytes fit.
     */
    public static byte[] readBytes(DataInputStream stream) throws IOException {
        short length;
        byte[] bytes = new byte[length = stream.readShort()];
        if (length > 0) {
            stream.readFully(bytes);
        }
        return bytes;
    }

    /**
     * Same length rule as readBytes, followed by that many shorts.
     */
    public static short[] readShorts(DataInputStream stream) throws IOException {
        short length;
        short[] values = new short[length = stream.readShort()];
        for (int i = 0; i < length; i++) {
            values[i] = stream.readShort();
        }
        return values;
    }

    /**
     * Returns at once; loading runs on the new thread.
     */
    public final void startLoading() {
        new LoaderThread(this).start();
        Thread.yield();
    }

    /**
     * Frees image slots by id and drops references. MapCell.dataOffset is reset to 0 last.
     */
    public final void unload() {
        // The controller's image is freed before its reference is dropped.
        if (player != null) {
            if (player.controller != null) {
                Sprite.freeImage(player.controller.imageId);
            }
            player.controller = null;
            Sprite.freeImage(player.imageId);
        }
        totalScore = 0;
        racers = null;
        opponent = null;
        if (exhaustSprites != null) {
            Sprite.freeImage(exhaustSprites[0].imageId);
            Sprite.freeImage(exhaustSprites[1].imageId);
            exhaustSprites = null;
        }
        if (trailSprites != null) {
            for (int i = 0; i < trailSprites.length; i++) {
                Sprite.freeImage(trailSprites[i].imageId);
            }
            trailSprites = null;
        }
        if (markerSprite != null) {
            Sprite.freeImage(markerSprite.imageId);
        }
        if (lightSprite != null) {
            Sprite.freeImage(lightSprite.imageId);
        }
        if (countdownSprite != null) {
            Sprite.freeImage(countdownSprite.imageId);
        }
        if (starterSprite != null) {
            Sprite.freeImage(starterSprite.imageId);
            starterSprite = null;
        }
        if (placeSprite != null) {
            Sprite.freeImage(placeSprite.imageId);
        }
        ImageRenderer.images[5] = null;
        TileMap.tileSheet = null;
        TileMap.buffer = null;
        TileMap.graphics = null;
        backgroundImage = null;
        if (courses != null) {
            for (int i = 0; i < courses.length; i++) {
                courses[i].unloadResources();
            }
        }
        course = null;
        verticalMeter = null;
        horizontalMeter = null;
        energyBarImage = null;
        progressImage = null;
        markerImage = null;
        speedBarImage = null;
        qualified = false;
        Sprite.clearCache();
        MapCell.dataOffset = 0;
    }

    /**
     * Runs one tick: the one-off opening block, then, unless paused, either the back-request
     * handling or the state machine, the letterbox, trick input and the script interpreter; it
     * then requests a repaint and sleeps out the rest of a 70 ms tick. Returns true once the game
     * has ended.
     */
    public final boolean update() {
        // Runs once on the second frame: it clears the menu, plays sound 1 and starts the opening
        // script.
        if (!finished && frameCount > 1) {
            finished = true;
            host.onScreenShown(null);
            host.requestRepaint();
            SoundManager.playSound(1);
            if (openingScript >= 0) {
                startScript(openingScript, (short) 0, (short) 0);
            }
        }
        // Taken before the tick's work so the wait at the end covers the whole tick.
        long now = System.currentTimeMillis();
        if (!paused) {
            if (backRequested) {
                // Only the confirm keys act. With GameCanvas.frameCount 1 or 2 and a current
                // screen of extraHeight 8, screen 6611 is opened over it; otherwise the screen is
                // closed and the tutorial images are released.
                if (host.pendingKey == 53 || host.pendingKey == -5) {
                    if (GameCanvas.frameCount != 2 && GameCanvas.frameCount != 1 || host.currentScreen.extraHeight != 8) {
                        host.currentScreen.closed = true;
                        backRequested = false;
                        TrickGame.showingTutorial = false;
                        TrickGame.tutorialImage = null;
                        TrickGame.tutorialImage2 = null;
                        System.gc();
                    } else {
                        host.pendingKey = 0;
                        host.onScreenShown(host.createScreen(6611, host.currentScreen));
                        host.requestRepaint();
                    }
                }
            } else {
                if (gameState != SNAPSHOT) {
                    frameCount++;
                }
                switch (gameState) {
                    case DRIVING: {
                        emoteState = -1;
                        // Converts between layer and screen y: player.posY is shifted by it for
                        // collision and trigger checks and shifted back after the actors are
                        // sorted.
                        int groundOffset = groundY - course.mainLayer.startY;
                        if (startDelay >= 0 && !cameraFollowing) {
                            startDelay--;
                        }
                        // Each time launchTimer runs out the next car from the back starts with
                        // its base speed and acceleration; reaching -1 starts the player, clears
                        // startDelay and, in a challenge, requests the exit.
                        if (launchIndex >= 0) {
                            launchTimer--;
                            if (launchTimer <= 0) {
                                launchIndex--;
                                Car starter;
                                if (launchIndex < 0) {
                                    starter = player;
                                    startDelay = -1;
                                    if (challengeMode > 0) {
                                        Level.exitRequested = true;
                                        Level.inTransition = false;
                                    }
                                } else {
                                    launchTimer = 7;
                                    starter = racers[launchIndex];
                                }
                                starter.setAnimation(1);
                                starter.targetSpeed = starter.baseSpeed;
                                starter.speedBoost = starter.accel;
                            } else if (starterSprite != null && starterSprite.visible && launchTimer == 4) {
                                if (launchIndex == 0) {
                                    starterSprite.setAnimation(1);
                                } else {
                                    starterSprite.setAnimation(0);
                                }
                            }
                        }
                        if (countdownSprite != null && countdownSprite.visible) {
                            if (--countdownTimer == Settings.signalChangeTimes[countdownVariant]) {
                                countdownSprite.setAnimation(Settings.signalChangeAnims[countdownVariant]);
                            }
                            if (countdownTimer < -2) {
                                offsetX += offsetStep;
                                offsetStep += 2;
                            }
                            countdownSprite.animate();
                            if (countdownTimer <= -16) {
                                countdownSprite.stop();
                                countdownSprite.visible = false;
                            }
                        }
                        if (starterSprite != null && starterSprite.visible) {
                            starterSprite.animate();
                        }
                        int playerState = player.update(this, course, groundOffset);
                        // Every racer moves once the course has a flag layer or the finish has
                        // been reached; otherwise only the opponent is simulated.
                        boolean allMoving = course.flagLayer != null || cameraFollowing;
                        int opponentState = opponent.update(this, course, groundOffset, !cameraFollowing, player, true);
                        if (allMoving && !GameCanvas.demoMode) {
                            for (int l2 = 0; l2 < racerCount; l2++) {
                                Car other = racers[l2];
                                if (opponent != other) {
                                    other.update(this, course, groundOffset, false, player, true);
                                }
                            }
                        }
                        // The player's y stays in layer coordinates until after Level.sortActors
                        // below.
                        player.posY += groundOffset;
                        // Actors are gathered only while the course runs or all cars move;
                        // collectActors comes first so skids and exhaust are added after it.
                        if (!course.frozen || allMoving) {
                            course.collectActors(screenWidth);
                            if (player.skidLeft != null && player.skidLeft.visible) {
                                Level.addActor(player.skidLeft);
                                Level.addActor(player.skidRight);
                            }
                            if (opponent.skidLeft != null && opponent.skidLeft.visible) {
                                Level.addActor(opponent.skidLeft);
                                Level.addActor(opponent.skidRight);
                            }
                        }
                        // Exhaust sits 18 px behind the player, one sprite above and one below.
                        // Before the player's launch, bit 2 and bit 4 pick start animations, bit 1
                        // runs the exhaust (animation 0, then 1), and no key lets it finish
                        // animation 2 and hide. After the launch it finishes animation 2, then its
                        // images are freed and the array is dropped for the rest of the race.
                        if (exhaustSprites != null) {
                            exhaustSprites[0].posX = player.posX - 18;
                            exhaustSprites[1].posX = player.posX - 18;
                            exhaustSprites[0].posY = player.posY + 9;
                            exhaustSprites[1].posY = player.posY - 8;
                            if (launchIndex >= 0) {
                                if ((keysHeld & 2) != 0) {
                                    if (player.currentAnim != 16) {
                                        player.setAnimation(16);
                                    }
                                } else if ((keysHeld & 4) != 0) {
                                    if (player.currentAnim != 17) {
                                        player.setAnimation(17);
                                    }
                                } else if ((keysHeld & 1) != 0) {
                                    if (!exhaustSprites[0].visible) {
                                        exhaustSprites[1].visible = true;
                                        exhaustSprites[0].visible = true;
                                        exhaustSprites[0].setAnimation(0);
                                        exhaustSprites[1].setAnimation(0);
                                    } else if (exhaustSprites[0].currentAnim < 0) {
                                        exhaustSprites[0].setAnimation(1);
                                        exhaustSprites[1].setAnimation(1);
                                    }
                                } else {
                                    if (exhaustSprites[0].visible) {
                                        if (exhaustSprites[0].currentAnim == 1) {
                                            exhaustSprites[0].setAnimation(2);
                                            exhaustSprites[1].setAnimation(2);
                                        }
                                        if (exhaustSprites[0].currentAnim < 0) {
                                            exhaustSprites[1].visible = false;
                                            exhaustSprites[0].visible = false;
                                        }
                                    }
                                    player.setAnimation(0);
                                }
                            } else {
                                if (player.currentAnim == 0 || player.currentAnim == 21) {
                                    player.setAnimation(1);
                                }
                                if (exhaustSprites[0].visible) {
                                    if (exhaustSprites[0].currentAnim < 0) {
                                        exhaustSprites[1].visible = false;
                                        exhaustSprites[0].visible = false;
                                        Sprite.freeImage(exhaustSprites[0].imageId);
                                        Sprite.freeImage(exhaustSprites[1].imageId);
                                        exhaustSprites = null;
                                    } else if (exhaustSprites[0].currentAnim != 2) {
                                        exhaustSprites[0].setAnimation(2);
                                        exhaustSprites[1].setAnimation(2);
                                    }
                                } else {
                                    Sprite.freeImage(exhaustSprites[0].imageId);
                                    Sprite.freeImage(exhaustSprites[1].imageId);
                                    exhaustSprites = null;
                                }
                            }
                        }
                        if (exhaustSprites != null && exhaustSprites[0].visible) {
                            exhaustSprites[0].animate();
                            exhaustSprites[1].animate();
                            Level.addActor(exhaustSprites[0]);
                            Level.addActor(exhaustSprites[1]);
                        }
                        // Obstacles are checked only while flag 0x40, set by a type 2 obstacle, is
                        // clear.
                        if ((player.flags & 0x40) == 0) {
                            Sprite obstacle;
                            // The probe point is 18 px ahead of the car, in layer coordinates.
                            if ((obstacle = course.findActorAt(player.posX + 18, player.posY + course.mainLayer.startY,
                                    player)) != null) {
                                // Keeps braking if already set, otherwise copies collided, so a
                                // collided brake survives the resets below.
                                player.braking = player.braking ? player.braking : player.collided;
                                switch (obstacle.flags) {
                                    // Types 0 and 1 bump the car away from the obstacle's y with
                                    // animation 5 or 6 at twice its speed, widen the zoom and
                                    // start an 8-tick bump timer; type 0 passes 0 to bounce and
                                    // type 1 passes 4024.
                                    case 0:
                                    case 1:
                                        player.braking = false;
                                        player.turning = false;
                                        player.collided = false;
                                        if ((player.flags & 0x40) == 0 && player.currentAnim != 6
                                                && player.currentAnim != 5) {
                                            if (player.posY > obstacle.posY) {
                                                player.setAnimation(5);
                                                player.bounce(player.speed << 1, bounceImpulse,
                                                        obstacle.flags * 4024, course.groundTop, true);
                                            } else {
                                                player.setAnimation(6);
                                                player.bounce(-player.speed << 1, bounceImpulse,
                                                        obstacle.flags * 4024, course.groundTop, true);
                                            }
                                            scaleTarget = 20480;
                                            player.bumpTimer = 8;
                                        }
                                        break;
                                    // Type 2 sets flag 0x40; a collided and turning car plays
                                    // animation 47 with the widest zoom, otherwise 23 above half
                                    // speed (flag 0x400, so onAnimationEnd follows with 31) or 22.
                                    case 2:
                                        if ((player.flags & 0x40) == 0) {
                                            player.flags |= 0x40;
                                            player.flags &= ~0x200;
                                            if (player.collided && player.turning) {
                                                player.setAnimation(47);
                                                scaleTarget = 30720;
                                                break;
                                            }
                                            if (player.speed > player.maxSpeed / 2) {
                                                player.flags |= 0x400;
                                                player.setAnimation(23);
                                            } else {
                                                player.setAnimation(22);
                                            }
                                            scaleTarget = 20480;
                                            player.braking = player.braking ? player.braking : player.collided;
                                            player.turning = false;
                                            player.collided = false;
                                        }
                                        break;
                                    // Type 3, unless flag 0x80 is set, respawns a collided and
                                    // turning car and crashes any other; the fire bit is dropped
                                    // so it does not repeat.
                                    case 3:
                                        if ((player.flags & 0x80) == 0) {
                                            if (player.collided && player.turning) {
                                                player.beginRespawn();
                                            } else {
                                                player.braking = false;
                                                player.turning = false;
                                                player.collided = false;
                                                player.crash(true);
                                            }
                                            instance.keysHeld &= ~0x10;
                                        }
                                        break;
                                    // Type 6 bounces in place with the course's distance and
                                    // trigger values and shows light animation 1.
                                    case 6:
                                        emoteState = 1;
                                        player.braking = false;
                                        player.turning = false;
                                        player.collided = false;
                                        player.bounce(0, 1, course.maxDistance, course.triggersDisabled, false);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (player.bumpTimer > 0) {
                                player.bumpTimer--;
                                if (player.bumpTimer == 0) {
                                    instance.scaleTarget = instance.course.scrollOffset != 0 ? 20480 : 14080;
                                    player.updateAnimation(playerState, course);
                                    if (player.braking) {
                                        player.braking = false;
                                        keysHeld |= 1;
                                    }
                                }
                            }
                        }
                        // The opponent gets the same obstacle rules without the zoom, light or key
                        // effects.
                        Sprite obstacle;
                        if ((obstacle = course.findActorAt(opponent.posX + 18, opponent.posY + course.mainLayer.startY,
                                opponent)) != null) {
                            switch (obstacle.flags) {
                                case 0:
                                case 1:
                                    if ((opponent.flags & 0x40) == 0 && opponent.currentAnim != 6
                                            && opponent.currentAnim != 5) {
                                        if (opponent.posY > obstacle.posY) {
                                            opponent.setAnimation(5);
                                            opponent.bounce(opponent.speed << 1, bounceImpulse,
                                                    obstacle.flags * 4024, course.groundTop, true);
                                        } else {
                                            opponent.setAnimation(6);
                                            opponent.bounce(-opponent.speed << 1, bounceImpulse,
                                                    obstacle.flags * 4024, course.groundTop, true);
                                        }
                                        opponent.bumpTimer = 8;
                                    }
                                    break;
                                case 2:
                                    if ((opponent.flags & 0x40) == 0) {
                                        opponent.flags |= 0x40;
                                        if (opponent.speed > opponent.maxSpeed / 2) {
                                            opponent.flags |= 0x400;
                                            opponent.setAnimation(23);
                                        } else {
                                            opponent.setAnimation(22);
                                        }
                                        opponent.bumpTimer = 8;
                                    }
                                    break;
                                case 3:
                                    if ((opponent.flags & 0x80) == 0) {
                                        opponent.crash(false);
                                    }
                                    break;
                                case 6:
                                    opponent.bounce(0, 1, course.maxDistance, course.triggersDisabled, false);
                                    opponent.bumpTimer = 8;
                                    break;
                                default:
                                    break;
                            }
                        } else if (opponent.bumpTimer > 0) {
                            opponent.bumpTimer--;
                            // After its bump the opponent resumes animation 1, or course.animSpeed
                            // when its update returned 16 or 1.
                            if (opponent.bumpTimer == 0 && (opponent.flags & 0x40) == 0) {
                                if (opponentState != 16 && opponentState != 1) {
                                    opponent.setAnimation(1);
                                } else {
                                    opponent.setAnimation(course.animSpeed);
                                }
                            }
                        }
                        // Trigger checks run for the player with id 0 and, when visible, for the
                        // opponent with id 1.
                        course.checkTriggers(player.posX, player.posY + course.mainLayer.startY, (short) 0);
                        if (opponent.visible) {
                            course.checkTriggers(opponent.posX, opponent.posY, (short) 1);
                        }
                        if (!course.frozen || allMoving) {
                            Level.addActor(player);
                            Level.addActor(opponent);
                            if (allMoving && !GameCanvas.demoMode) {
                                for (int l2 = 0; l2 < racerCount; l2++) {
                                    Car other = racers[l2];
                                    if (opponent != other) {
                                        Level.addActor(other);
                                    }
                                }
                            }
                        }
                        // Actors are sorted once all of them are added for this tick.
                        Level.sortActors();
                        player.posY -= groundOffset;
                        if (!GameCanvas.demoMode) {
                            if (launchIndex < 0) {
                                elapsedTicks++;
                            }
                            // On the exact tick the limit is reached an exit is requested; an
                            // opponent behind the player stops and one ahead gets AI settings 2
                            // and 60. Negative limits never match.
                            int limit = checkpointTimes[stageIndex];
                            if (elapsedTicks == limit) {
                                Level.exitRequested = true;
                                if (player.posX >= opponent.posX) {
                                    opponent.targetSpeed = 0;
                                } else {
                                    opponent.setAi(2, 60);
                                }
                            }
                        }
                        // Before the finish the opponent is swapped once out of reach: more than
                        // 300 px ahead brings racers[order - 1] in 160 px behind the player, more
                        // than 160 px behind brings racers[order + 1] in 300 px ahead, but only
                        // while courseIndex exceeds its order. With an exit pending the opponent
                        // is only hidden.
                        if (!cameraFollowing) {
                            int gap;
                            if ((gap = opponent.posX - player.posX) > 300) {
                                if (Level.exitRequested) {
                                    opponent.visible = false;
                                } else if (opponent.order > 0) {
                                    int opponentY = opponent.posY - groundOffset;
                                    opponent = racers[opponent.order - 1];
                                    opponent.respawn(course, player.posX - 160, opponentY);
                                    opponent.placeOn(course);
                                    opponent.maxHits = 1;
                                    opponent.setAi(2, 4);
                                    opponent.parallax = course.spriteParallax;
                                }
                            } else if (gap < -160 && courseIndex > opponent.order) {
                                if (Level.exitRequested) {
                                    opponent.visible = false;
                                } else {
                                    int opponentY = opponent.posY - groundOffset;
                                    opponent = racers[opponent.order + 1];
                                    opponent.respawn(course, player.posX + 300, opponentY);
                                    opponent.placeOn(course);
                                    opponent.maxHits = 1;
                                    opponent.setAi(0, 20);
                                }
                            }
                            viewX = player.posX - (cameraScale >> 8);
                        } else {
                            // After the finish the view follows the player until it reaches
                            // finishViewX and then stays put.
                            if (viewX < finishViewX) {
                                viewX = player.posX - (cameraScale >> 8);
                            } else {
                                viewX = finishViewX;
                            }
                            // The player runs at the first table speed until startX, then brakes
                            // to the target for its place. Example: racerCount 3 and finishRank 3
                            // give place 1 and placeA.
                            if (!player.finished) {
                                if (player.posX < player.startX) {
                                    player.speed = player.targetSpeed = player.speedTable[0];
                                } else {
                                    int finishAnim;
                                    if (challengeMode > 0) {
                                        finishAnim = challengeScore >= challengeGoal ? placeA : placeB;
                                        player.brakeTo(finishAnim < 0 ? 0 : finishAnim);
                                    } else {
                                        int place;
                                        if ((place = racerCount - finishRank + 1) == 1) {
                                            finishAnim = placeA;
                                        } else if (place < rankThreshold) {
                                            finishAnim = fallbackSpeed;
                                        } else {
                                            finishAnim = placeB;
                                        }
                                    }
                                    player.brakeTo(finishAnim < 0 ? 0 : finishAnim);
                                }
                            }
                            // The opponent brakes to placeA only when it is the last-ordered racer
                            // and at or past finishRank, otherwise to 0.
                            if (!opponent.finished) {
                                if (opponent.posX < opponent.startX) {
                                    opponent.speed = opponent.targetSpeed = opponent.speedTable[0];
                                } else {
                                    int target = opponent.order == racerCount - 1 && opponent.order >= finishRank
                                            ? placeA : -1;
                                    opponent.brakeTo(target < 0 ? 0 : target);
                                }
                            }
                            // With both stopped, the racer at nextRacer drives in next; the demo
                            // cycles animations until fire starts the 42-tick exit with a closing
                            // letterbox; a normal race ends after the end delay.
                            if (player.finished && opponent.finished) {
                                if (nextRacer >= 0) {
                                    opponent = racers[nextRacer--];
                                    opponent.speed = opponent.speedTable[0];
                                    opponent.targetSpeed = opponent.speed;
                                    opponent.multiplier = 1;
                                    opponent.visible = true;
                                    opponent.finished = false;
                                    opponent.setAnimation(1);
                                } else if (GameCanvas.demoMode) {
                                    boolean leave = false;
                                    if (player.currentAnim < 0) {
                                        optionIndex = (optionIndex + 1) % steerOptions.length;
                                        player.finished = false;
                                        player.setAnimation(steerOptions[optionIndex]);
                                        player.finished = true;
                                    }
                                    if (exitCountdown >= 0) {
                                        if (--exitCountdown == 0) {
                                            leave = true;
                                        }
                                    } else if ((keysHeld & 0x10) != 0) {
                                        exitCountdown = 42;
                                        setLetterbox(screenHeight >> 1, 45, true);
                                    }
                                    if (leave) {
                                        endGame(true);
                                    }
                                } else if (endDelay++ > 50) {
                                    endGame(true);
                                }
                            }
                        }
                        // Tracking turns on the first tick Level.advanced is set, and the offset
                        // keeps the camera y unchanged at that moment.
                        if (!cameraTracksY && Level.advanced) {
                            cameraTracksY = true;
                            cameraOffsetY = -player.posY;
                        }
                        if (cameraTracksY) {
                            course.updateCamera(viewX, cameraY + player.posY - (player.altitude >> 8) + cameraOffsetY);
                        } else {
                            course.updateCamera(viewX, cameraY - (player.altitude >> 8) + cameraOffsetY);
                        }
                        // After the landing's 20 ticks tracking stops, and the offset again keeps
                        // the camera where it was.
                        if (cameraTracksY && followTimer > 0) {
                            followTimer--;
                            if (followTimer == 0) {
                                cameraTracksY = false;
                                cameraOffsetY = player.posY;
                            }
                        }
                        if (player.collided && player.turning) {
                            emoteState = 2;
                        }
                        if (lightSprite != null) {
                            if (emoteState > -1) {
                                if (emoteState != lightSprite.currentAnim) {
                                    lightSprite.setAnimation(emoteState);
                                }
                                lightSprite.visible = true;
                                lightSprite.animate();
                            } else {
                                lightSprite.stop();
                                lightSprite.visible = false;
                            }
                        }
                        raceTicks++;
                        break;
                    }
                    // The car climbs CLIMB_PATH as fixedX grows by its speed each tick; at its end
                    // the flight starts on ARC_PATH's second point, carrying the climb's altitude
                    // into the first arc segment.
                    case CLIMBING: {
                        player.animate();
                        player.fixedX += player.speed;
                        player.posX = player.fixedX >> 8;
                        if (followPath(CLIMB_PATH)) {
                            gameState = FLYING;
                            pathSegment = 1;
                            segmentStart = player.fixedX - 1;
                            // The first arc segment spans 380 px unscaled, from the current
                            // altitude up to 324.
                            segmentLength = ARC_PATH[pathSegment * 3] << 8;
                            segmentBaseY = ARC_PATH[1] << 8;
                            segmentDeltaY = (ARC_PATH[4] << 8) - player.altitude;
                        }
                        updateCamera(8, 16, false);
                        viewX = player.posX - (cameraScale >> 8);
                        if (cameraTracksY) {
                            course.updateCamera(viewX, cameraY + player.posY - (player.altitude >> 8) - cameraOffsetY);
                        } else {
                            course.updateCamera(viewX, cameraY - (player.altitude >> 8) - cameraOffsetY);
                        }
                        // stepCount 2 from script action 1 means trick mode begins on the second
                        // climb tick.
                        if (--stepCount == 0) {
                            // the jump begins: set up trick selection
                            selectDelay = -1;
                            inRace = true;
                            trickIcons.setLooping(true);
                            keysHeld = 0;
                            choosingTrick = true;
                            balancing = false;
                            startDelay = -1;
                            selectedTrick = -1;
                            comboScore = 0;
                            arrowMode = 1;
                            // The records hold 16 tricks per jump and are rebuilt for each jump.
                            trickHistory = new short[16];
                            for (int k = 0; k < 16; k++) {
                                trickHistory[k] = -1;
                            }
                            trickNames = new String[16];
                            trickPoints = new short[16];
                            trickResults = new byte[16];
                            trickCount = 0;
                            trickChoices = new short[4];
                            chooseTricks();
                            jumpPower = player.speed / 64;
                            if (hasBonus && bonusType == 4) {
                                jumpPower <<= 1;
                            }
                            airTime = 0;
                            player.setAnimation(8);
                            fadingIn = false;
                            letterboxMin = 0;
                        }
                        break;
                    }
                    // This branch moves only fixedX, which drives followPath and canChainTrick;
                    // the arc's end starts the descent through nextStage.
                    case FLYING:
                        player.fixedX += player.speed;
                        if (followPath(ARC_PATH)) {
                            nextStage();
                        }
                        player.animate();
                        break;
                    // The car moves along x and toward course.offsetX in y over 16 ticks while the
                    // altitude follows DESCENT_PATH; on tick 15 a trick still in progress is
                    // ended.
                    case DESCENDING: {
                        int groundOffset = groundY - course.mainLayer.startY;
                        player.animate();
                        player.controller.animate();
                        player.fixedX += player.speed;
                        player.posX = player.fixedX >> 8;
                        if (--stepCount == 0) {
                            finishTrick();
                        }
                        // Clamped on both sides so the car stops at course.offsetX whatever the
                        // sign of landingStep.
                        player.fixedY += landingStep;
                        if (landingStep > 0) {
                            if (player.fixedY > course.offsetX) {
                                player.fixedY = course.offsetX;
                            }
                        } else if (player.fixedY < course.offsetX) {
                            player.fixedY = course.offsetX;
                        }
                        player.posY = player.fixedY >> 8;
                        boolean landed = false;
                        // Landing back in DRIVING resets the stage timer, the zoom and the queued
                        // inputs. startDelay 20 holds the start until animation 19 or 38 ends.
                        if (followPath(DESCENT_PATH)) {
                            if (inRace) {
                                finishTrick();
                            }
                            boolean wasRestarting = restarting;
                            gameState = DRIVING;
                            player.altitude = 0;
                            player.phaseTimer = 0;
                            followTimer = 20;
                            checkpointTimes[stageIndex] = course.sectorEndX;
                            elapsedTicks = 0;
                            scaleTarget = 14080;
                            player.braking = false;
                            player.turning = false;
                            player.collided = false;
                            if (wasRestarting) {
                                player.setAnimation(19);
                            } else {
                                player.setAnimation(38);
                            }
                            startDelay = 20;
                            restarting = false;
                            landed = true;
                        }
                        updateCamera(8, 16, false);
                        // The opponent keeps driving during the descent; the player joins the
                        // actors only on the landing tick.
                        opponent.update(this, course, groundOffset, true, player, false);
                        course.collectActors(screenWidth);
                        Level.addActor(opponent);
                        if (landed) {
                            Level.addActor(player);
                        }
                        viewX = player.posX - (cameraScale >> 8);
                        if (cameraTracksY) {
                            course.updateCamera(viewX, cameraY + player.posY - (player.altitude >> 8) - cameraOffsetY);
                            break;
                        }
                        course.updateCamera(viewX, cameraY - (player.altitude >> 8) - cameraOffsetY);
                        break;
                    }
                    // Holds the stored trick pose at (120, 155) each tick; when the timer reaches
                    // 0 or bit 1 (fire) is held, the live pose, state and camera come back and
                    // trick mode resumes.
                    case SNAPSHOT: {
                        if (--snapshotTimer != 0 && (keysHeld & 1) != 1) {
                            player.posX = 120;
                            player.posY = 155;
                            player.altitude = snapshotAltitude;
                            player.frame = snapshotFrame;
                            break;
                        }
                        gameState = savedState;
                        inRace = true;
                        keysHeld = 0;
                        player.posX = savedX;
                        player.posY = savedY;
                        player.altitude = savedAltitude;
                        player.frame = savedFrame;
                        cameraX = savedCameraX;
                        break;
                    }
                    default:
                        break;
                }
                // 5 px per tick toward the current end; on a 320 px screen the demo's 160 to 45
                // takes 23 ticks.
                if (fadingIn && letterboxSize < letterboxMax) {
                    letterboxSize += 5;
                    if (letterboxSize > letterboxMax) {
                        letterboxSize = letterboxMax;
                    }
                } else if (!fadingIn && letterboxSize > letterboxMin) {
                    letterboxSize -= 5;
                    if (letterboxSize < letterboxMin) {
                        letterboxSize = letterboxMin;
                    }
                }
                if (gameState != SNAPSHOT) {
                    cameraX += player.speed;
                }
                if (inRace && gameState != SNAPSHOT) {
                    // On frame 24 of any of these trick animations the pose is stored, so a later
                    // snapshot shows that moment.
                    snapshotReady = player.currentAnim == 36 && trickAnimFrames == 24
                            || player.currentAnim == 35 && trickAnimFrames == 24
                            || player.currentAnim == 13 && trickAnimFrames == 24
                            || player.currentAnim == 34 && trickAnimFrames == 24
                            || player.currentAnim == 41 && trickAnimFrames == 24
                            || player.currentAnim == 46 && trickAnimFrames == 24
                            || player.currentAnim == 40 && trickAnimFrames == 24
                            || player.currentAnim == 45 && trickAnimFrames == 24;
                    if (snapshotReady) {
                        snapshotAltitude = player.altitude;
                        snapshotCameraX = cameraX;
                        snapshotFrame = player.frame;
                    }
                    if (cooldown > 0) {
                        cooldown--;
                    }
                    // In flight with no trick running, once another trick cannot fit the arc is
                    // left early through nextStage.
                    if (!balancing && gameState == FLYING) {
                        boolean canChain = canChainTrick();
                        choosingTrick &= canChain;
                        if (!canChain) {
                            nextStage();
                        }
                    }
                    // A direction picks the first slot, in up, right, down, left order, that holds
                    // a trick, and keysHeld is cleared so no later slot matches; four ticks later
                    // startTrick begins it and the arrows fly out.
                    if (choosingTrick) {
                        int[] directionKeys = {8, 2, 16, 4};
                        if (selectDelay == 0) {
                            choosingTrick = false;
                            startTrick(false);
                            arrowMode = 2;
                            arrowFlags |= 1;
                            keysHeld = 0;
                            selectDelay = -1;
                        } else {
                            selectDelay--;
                        }
                        if (selectedTrick < 0) {
                            for (int k2 = 0; k2 < 4; k2++) {
                                if (cooldown == 0 && (keysHeld & directionKeys[k2]) != 0 && trickChoices[k2] >= 0) {
                                    selectedTrick = (byte) trickChoices[k2];
                                    selectDelay = 4;
                                    keysHeld = 0;
                                }
                            }
                        }
                    }
                    // Up and down act on the vertical meter, right and left on the horizontal one.
                    // Each held tick adds 1 + |balanceSpeed| / damping to the acceleration that
                    // way; if the acceleration pointed the other way and the speed has already
                    // turned, the speed snaps to the push value and the acceleration resets.
                    if ((keysHeld & 8) != 0 && balancing && balanceVertical) {
                        int previous = balanceAccel;
                        balanceAccel -= 1 + Math.abs(balanceSpeed) / upDamping;
                        if (previous > 0 && balanceSpeed <= 0) {
                            balanceSpeed = -pushVertical;
                            balanceAccel = 0;
                        } else {
                            balanceSpeed += balanceAccel;
                        }
                        idleFrames = 0;
                    }
                    if ((keysHeld & 2) != 0 && balancing && !balanceVertical) {
                        int previous = balanceAccel;
                        balanceAccel += 1 + Math.abs(balanceSpeed) / rightDamping;
                        if (previous < 0 && balanceSpeed >= 0) {
                            balanceAccel = 0;
                            balanceSpeed = pushHorizontal;
                        } else {
                            balanceSpeed += balanceAccel;
                        }
                        idleFrames = 0;
                    }
                    if ((keysHeld & 0x10) != 0 && balancing && balanceVertical) {
                        int previous = balanceAccel;
                        balanceAccel += 1 + Math.abs(balanceSpeed) / downDamping;
                        if (previous < 0 && balanceSpeed >= 0) {
                            balanceSpeed = pushVertical;
                            balanceAccel = 0;
                        } else {
                            balanceSpeed += balanceAccel;
                        }
                        idleFrames = 0;
                    }
                    if ((keysHeld & 4) != 0 && balancing && !balanceVertical) {
                        int previous = balanceAccel;
                        balanceAccel -= 1 + Math.abs(balanceSpeed) / leftDamping;
                        if (previous > 0 && balanceSpeed <= 0) {
                            balanceAccel = 0;
                            balanceSpeed = -pushHorizontal;
                        } else {
                            balanceSpeed += balanceAccel;
                        }
                        idleFrames = 0;
                    }
                    // The failure check uses the previous position, then speed and position are
                    // integrated, drift is applied on ticks without input, and the speed is
                    // clamped to ±maxBalanceSpeed.
                    if (balancing) {
                        trickAnimFrames++;
                        int noise = nextRandom(4);
                        // Leaving ±balanceLimit fails the trick with crash animation 37.
                        if (Math.abs(balance) > balanceLimit) {
                            balancing = false;
                            trickResults[trickCount - 1] = 2;
                            trickPhase = 16;
                            player.setAnimation(37);
                        }
                        balanceSpeed += balanceAccel;
                        balance += balanceSpeed;
                        if (idleFrames++ > 0) {
                            // drift grows the longer no key is pressed
                            int drift = driftBase * ((noise & 4) != 0 ? balanceFrames / driftDivisor : 1);
                            // Drift pushes the needle speed further in its current direction.
                            // Example: driftBase 60, driftDivisor 55 and balanceFrames 110 give
                            // 120 on ticks with noise bit 4 set and 60 otherwise.
                            if (balanceSpeed > 0) {
                                balanceSpeed += drift;
                            } else {
                                balanceSpeed -= drift;
                            }
                        }
                        if (balanceSpeed > maxBalanceSpeed) {
                            balanceSpeed = maxBalanceSpeed;
                        }
                        if (balanceSpeed < -maxBalanceSpeed) {
                            balanceSpeed = -maxBalanceSpeed;
                        }
                        balanceFrames++;
                        // The first balance tick moves phase 1 to 8 and starts run-up animation
                        // 10, whose end starts the trick animation.
                        if (trickPhase == 1) {
                            trickPhase = 8;
                            player.setAnimation(10);
                        }
                    }
                    airTime++;
                }
                // Each running script counts its wait down and, when it passes 0, runs commands
                // until one sets a wait above 0. A wait of 0 runs the next command in the same
                // tick, and a wait of 3 runs it three ticks later.
                for (int scriptIndex = 0; scriptIndex < scripts.length; scriptIndex++) {
                    short[] script;
                    if (scriptIndex != handIndex && (script = scripts[scriptIndex]) != null && script[0] > 0) {
                        while (--script[1] == -1) {
                            if (scriptsRunning) {
                                racerNames = null;
                                scriptsRunning = false;
                            }
                            // At the end of its data the pass count in slot 2 rises; reaching the
                            // limit in slot 5, when above 0, stops the script, otherwise it
                            // restarts at slot 7. A stopping winScript or loseScript ends the
                            // game.
                            if (script[0] == script.length) {
                                if (++script[2] >= script[5] && script[5] > 0) {
                                    script[0] = 0;
                                    if (scriptIndex != winScript && scriptIndex != loseScript) {
                                        break;
                                    }
                                    boolean won = scriptIndex == winScript;
                                    winScript = -1;
                                    loseScript = -1;
                                    endGame(won);
                                    break;
                                }
                                script[0] = 7;
                                script[1] = 0;
                            }
                            // Each command is its id, its wait, then arguments: three for command
                            // 6, three for command 45 and none for any other.
                            short command = script[script[0]++];
                            script[1] = script[script[0]++];
                            switch (command) {
                                case 6: {
                                    script[0]++;
                                    switch (script[script[0]++]) {
                                        case 0:
                                            scriptsRunning = false;
                                            break;
                                        case 1:
                                            scriptsRunning = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    script[0]++;
                                    continue;
                                }
                                case 45: {
                                    // The three arguments are the action, an amount and a
                                    // duration; slot 4 picks the target car, 0 meaning the player.
                                    short action = script[script[0]++];
                                    short amount = script[script[0]++];
                                    short duration = script[script[0]++];
                                    switch (action) {
                                        // Action 0 stops the target: animation 4, no altitude or
                                        // throttle, and phaseTimer set to the duration.
                                        case 0: {
                                            Car target;
                                            (target = script[4] == 0 ? player : opponent).setAnimation(4);
                                            target.altitude = 0;
                                            target.throttle = 0;
                                            target.phaseTimer = duration;
                                            continue;
                                        }
                                        // Action 1 for the player starts a jump: it hides the
                                        // opponent, enters CLIMBING on the first climb segment,
                                        // centres the player with a lead of half the screen and
                                        // pans the ground line to mid-screen.
                                        case 1:
                                            if (script[4] == 0) {
                                                aheadOfOpponent = player.fixedX > opponent.fixedX;
                                                opponent.visible = false;
                                                gameState = CLIMBING;
                                                stepCount = 2;
                                                followTimer = 0;
                                                pathSegment = 0;
                                                segmentStart = player.fixedX - 1;
                                                segmentLength = CLIMB_PATH[pathSegment * 3] << 8;
                                                segmentBaseY = player.altitude;
                                                segmentDeltaY = CLIMB_PATH[pathSegment * 3 + 1] << 8;
                                                scaleTarget = screenWidth / 2 << 8;
                                                panTarget = screenHeight / 2 - (groundY - cameraY) << 8;
                                                panX = 0;
                                                player.braking = false;
                                                player.turning = false;
                                                player.collided = false;
                                                // A negative checkpoint time marks the stage as
                                                // left: -1 when the jump came before the time limit,
                                                // -2 after it. Negative values switch off the
                                                // elapsed-time part of the HUD bar and the
                                                // time-limit trigger in DRIVING.
                                                if (elapsedTicks < checkpointTimes[stageIndex]) {
                                                    checkpointTimes[stageIndex] = -1;
                                                } else {
                                                    checkpointTimes[stageIndex] = -2;
                                                }
                                                lastTrickIndex = -1;
                                            }
                                            continue;
                                        // Action 2 runs once, at the player's finish line: it
                                        // fixes the stop point, switches off parallax, computes
                                        // and reports the final place and lines the cars up past
                                        // the finish.
                                        case 2:
                                            if (script[4] == 0 && !cameraFollowing) {
                                                // the player crossed the finish line
                                                cameraFollowing = true;
                                                int finishX = player.posX + course.cameraLimit;
                                                int groundOffset = groundY - course.mainLayer.startY;
                                                course.tileBlend = false;
                                                course.layerParallax = 0;
                                                course.spriteParallax = 0;
                                                opponent.parallax = 0;
                                                player.parallax = 0;
                                                instance.scaleTarget = instance.course.scrollOffset != 0 ? 20480 : 14080;
                                                cameraY += 35;
                                                cameraOffsetY -= 35;
                                                startDelay = 50;
                                                finishViewX = finishX - 75;
                                                if (finishViewX < viewX) {
                                                    finishViewX = viewX;
                                                }
                                                // finishRank starts from the opponent's order and
                                                // gains one if the player is ahead, else behind
                                                // shifts the opponent's own slot by one. Example:
                                                // racerCount 3, order 1 and the player ahead give
                                                // finishRank 2 and rankPlace 2.
                                                int behind = 0;
                                                finishRank = opponent.order;
                                                if (player.fixedX > opponent.fixedX) {
                                                    finishRank++;
                                                } else {
                                                    behind = 1;
                                                }
                                                if (challengeMode > 0) {
                                                    rankPlace = 1;
                                                    ((TrickGame) host).recordTrickStat(0, challengeScore);
                                                } else {
                                                    rankPlace = racerCount - finishRank + 1;
                                                    ((TrickGame) host).recordTrickStat(raceTicks, rankPlace);
                                                }
                                                if (challengeMode > 0) {
                                                    nextRacer = -1;
                                                } else {
                                                    nextRacer = finishRank - 1;
                                                }
                                                // Parking grid: rows of three 70 px apart in x and
                                                // lanes -31, 5 and 41 px from course.exitSector.
                                                // Example: racerCount 3 and finishRank 2 give row 0
                                                // and lane 5.
                                                player.startX = finishX + finishRank / 3 * 70;
                                                player.startY = course.exitSector + (racerCount - finishRank) % 3 * 36 - 36 + 5;
                                                player.targetSpeed = player.speedTable[0];
                                                player.setAnimation(1);
                                                player.braking = false;
                                                player.turning = false;
                                                player.collided = false;
                                                // An opponent with an edge on screen drives to its
                                                // own slot and the count of arrivals continues below
                                                // it; every other racer is placed by lineUp.
                                                if (opponent.posX + opponent.leftEdge() > viewX
                                                        && opponent.posX + opponent.leftEdge() < viewX + screenWidth
                                                        || opponent.posX + opponent.rightEdge() > viewX
                                                        && opponent.posX + opponent.rightEdge() < viewX + screenWidth) {
                                                    opponent.visible = true;
                                                    opponent.finished = false;
                                                    opponent.startX = finishX + (opponent.order + behind) / 3 * 70;
                                                    opponent.startY = course.exitSector
                                                            + (racerCount - (opponent.order + behind)) % 3 * 36 - 36 + 5;
                                                    opponent.multiplier = 1;
                                                    opponent.targetSpeed = opponent.speedTable[0];
                                                    nextRacer = opponent.order - 1;
                                                    opponent.setAnimation(1);
                                                    for (int i6 = 0; i6 < racerCount; i6++) {
                                                        if (racers[i6] != opponent) {
                                                            racers[i6].lineUp(finishRank, finishX, course, groundOffset);
                                                        }
                                                    }
                                                    continue;
                                                }
                                                for (int j6 = 0; j6 < racerCount; j6++) {
                                                    racers[j6].lineUp(finishRank, finishX, course, groundOffset);
                                                }
                                            }
                                            continue;
                                        // Action 3 adds the amount to the player's extra speed,
                                        // not letting it go below 0; action 4 locks cars until
                                        // finishTrick or the next race clears the lock.
                                        case 3:
                                            if (script[4] == 0) {
                                                player.extraSpeed += amount;
                                                if (player.extraSpeed < 0) {
                                                    player.extraSpeed = 0;
                                                }
                                            }
                                            continue;
                                        case 4:
                                            if (script[4] == 0) {
                                                Car.locked = true;
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                                default:
                                    continue;
                            }
                        }
                    }
                }
            }
            // Repaints, then waits on this object's monitor for what is left of the 70 ms tick; a
            // tick that overran only yields.
            host.requestRepaint();
            long wait;
            if ((wait = now + 70L - System.currentTimeMillis()) > 0L) {
                synchronized (this) {
                    try {
                        wait(wait);
                    } catch (InterruptedException interrupted) {
                    }
                }
            } else {
                Thread.yield();
            }
        }
        return done;
    }

    /**
     * The same key gives different bits per state. In DRIVING, 16 is fire and 1 revs the engine,
     * while 2 and 4 pick the start animations. During tricks, 8, 2, 16 and 4 are up, right, down
     * and left, matching directionKeys and the arrow positions. The corner digits set two bits at
     * once; for example 49 gives 12 = 8 | 4. During the snapshot only fire, bit 1, is mapped and
     * skips it.
     */
    private int keyMask(int key) {
        if (gameState == DRIVING) {
            switch (key) {
                case -5:
                case 53:
                    return 16;
                case -4:
                case 54:
                    return 1;
                case -3:
                case 52:
                    return 8;
                case -2:
                case 56:
                    return 2;
                case -1:
                case 50:
                    return 4;
                default:
                    break;
            }
        } else if (inRace) {
            switch (key) {
                case -5:
                case 53:
                    return 1;
                case -4:
                case 54:
                    return 2;
                case -3:
                case 52:
                    return 4;
                case -2:
                case 56:
                    return 16;
                case -1:
                case 50:
                    return 8;
                case 49:
                    return 12;
                case 51:
                    return 10;
                case 55:
                    return 20;
                case 57:
                    return 18;
                default:
                    break;
            }
        } else if (gameState == SNAPSHOT) {
            switch (key) {
                case -5:
                case 53:
                    return 1;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Called when a sprite's animation ends; animation is the one that ended.
     */
    public final void onAnimationEnd(Sprite sprite, int animation) {
        // A sprite with the marker sprite's image id pops the course's current effect.
        if (markerSprite != null && sprite.imageId == markerSprite.imageId) {
            course.popEffect();
        }
        if (inRace && sprite == player) {
            // Phase 2 is the trick animation. At its end the trick has landed unless the balance
            // is at ±balanceLimit.
            if (trickPhase == 2) {
                if (Math.abs(balance) >= balanceLimit) {
                    trickResults[trickCount - 1] = 2;
                    trickPhase = 16;
                    balancing = false;
                    player.setAnimation(37);
                    return;
                }
                // A landed trick raises its landing count in TrickGame.trickStage, which
                // startTrick compares with trickLimit.
                TrickGame.trickStage[selectedTrick]++;
                player.setAnimation(8);
                selectedTrick = -1;
                balancing = false;
                trickPhase = 0;
                if (player.currentAnim != 37) {
                    choosingTrick = canChainTrick();
                    lastTrickIndex = trickCount - 1;
                    // Snapshot chance: the roll % 256 below host.gridHeight for later tricks,
                    // below gridWidth for the first.
                    int roll = ImageRenderer.nextRandom(9) % 256;
                    boolean snapshot;
                    if (trickCount > 1) {
                        snapshot = roll < ((TrickGame) host).gridHeight;
                    } else {
                        snapshot = roll < ((TrickGame) host).gridWidth;
                    }
                    if (snapshot) {
                        savedState = gameState;
                        savedX = player.posX;
                        savedY = player.posY;
                        savedAltitude = player.altitude;
                        savedFrame = player.frame;
                        savedCameraX = cameraX;
                        player.posX = 120;
                        player.posY = 155;
                        player.altitude = snapshotAltitude;
                        player.frame = snapshotFrame;
                        cameraX = snapshotCameraX;
                        gameState = SNAPSHOT;
                        snapshotTimer = 25;
                        inRace = false;
                    } else {
                        cooldown = 4;
                    }
                    // Points are trickValue plus or minus nextRandom(5), from 0 to 31; a value of
                    // 100 gives 69 to 131.
                    int bonus = nextRandom(5);
                    int sign = nextRandom(1) == 1 ? -1 : 1;
                    trickPoints[lastTrickIndex] = (short) (trickValue + bonus * sign);
                    computeScore();
                }
            }
            // After run-up animation 10 ends, the animation in slot 8 of the trick's trickData row
            // plays.
            if (trickPhase == 8) {
                trickPhase = 2;
                short anim = TrickGame.trickData[selectedTrick * 9 + 8];
                player.setAnimation(anim);
                trickAnimFrames = 0;
            }
            // A failed trick (phase 16) sets restarting so the jump scores 0, leaves the arc if
            // still flying and closes the jump.
            if (trickPhase == 16) {
                restarting = true;
                trickPhase = 0;
                if (gameState == FLYING) {
                    nextStage();
                }
                finishTrick();
            } else if (trickPhase == 4) {
                trickPhase = 0;
                choosingTrick = true;
                if (selectedTrick != -1) {
                    if (gameState == FLYING) {
                        nextStage();
                    }
                    finishTrick();
                }
            }
        } else if ((sprite.flags & 0x10) != 0) {
            if (GameCanvas.demoMode) {
                return;
            }
            boolean resetAnim = true;
            if (sprite == player) {
                if (animation == 19 || animation == 38) {
                    startDelay = -1;
                }
                resetAnim = !player.drifting;
                if (!player.collided || !player.turning) {
                    instance.scaleTarget = instance.course.scrollOffset != 0 ? 20480 : 14080;
                }
            }
            // Ends of obstacle animations: 23 chains to a random boost end (29, 50 or 51, adding
            // boostStep energy), to 31 when fast, or to 30; 47 and 49 go to 32 and fall into
            // default, which clears flags 0x40 and 0x80 and the altitude; 48 chains to 49.
            if ((sprite.flags & 0x40) != 0) {
                Car car = (Car) sprite;
                switch (animation) {
                    case 23:
                        car.respawning = false;
                        if ((sprite.flags & 0x200) != 0) {
                            int k = Math.abs(random.nextInt()) % 3;
                            sprite.setAnimation(k == 0 ? 29 : k == 1 ? 50 : 51);
                            sprite.flags &= ~0x200;
                            resetAnim = false;
                            speedValue += boostStep;
                            if (speedValue > maxEnergy) {
                                speedValue = maxEnergy;
                            }
                            break;
                        }
                        if ((sprite.flags & 0x400) != 0) {
                            sprite.flags &= ~0x400;
                            sprite.setAnimation(31);
                            resetAnim = false;
                            break;
                        }
                        sprite.setAnimation(30);
                        resetAnim = false;
                        break;
                    case 47:
                    case 49:
                        sprite.setAnimation(32);
                        resetAnim = false;
                    default:
                        sprite.flags &= ~0xc0;
                        car.altitude = 0;
                        break;
                    case 48:
                        sprite.setAnimation(49);
                        resetAnim = false;
                        break;
                }
                if (sprite == player) {
                    keysHeld &= ~0x10;
                }
            }
            sprite.flags &= ~0x100;
            if (resetAnim) {
                sprite.setAnimation(1);
                // Going back to animation 1 turns a remembered brake into held bit 1 again.
                if (sprite == player && player.braking) {
                    player.braking = false;
                    keysHeld |= 1;
                }
            }
        } else if (sprite.frameIndex == 6) {
            sprite.setAnimation(1);
        }
        // The last step here sets 32 after the player's animation 15, over anything set above.
        if (sprite == player && animation == 15) {
            sprite.setAnimation(32);
        }
    }

    /**
     * Starts the script at index only if it is not already running. It returns slot 6 with values
     * above 1 turned into 0, and returns -1 when index is negative or the script is busy.
     */
    public static short startScript(int index, short argument, short target) {
        short[] script;
        // Cursor 7 is the first command and the wait is 0, so the interpreter runs it on its next
        // pass over this script.
        if (index >= 0 && !((script = scripts[index]) != null && script[0] > 0)) {
            short[] row;
            short result = (row = scripts[index])[6];
            row[0] = 7;
            row[2] = 0;
            row[1] = 0;
            row[3] = argument;
            row[4] = target;
            if (result > 1) {
                return 0;
            }
            return result;
        }
        return -1;
    }

    /**
     * update sets it back to -1 at the start of every DRIVING tick.
     */
    public final void setPendingAction(int emoteState) {
        this.emoteState = emoteState;
    }

    /**
     * Reacts when the opponent reaches its hit limit, except on courses with a flag layer: during
     * a transition it requests the exit; with the player ahead the opponent stops and the exit is
     * requested if courseIndex does not exceed its order; with the player behind and an exit
     * pending the opponent gets multiplier 3.
     */
    public final void checkOvertake() {
        if (course.flagLayer != null)
            return;
        if (opponent.hitCount < opponent.maxHits)
            return;
        if (Level.inTransition) {
            Level.exitRequested = true;
            Level.inTransition = false;
            return;
        }
        if (player.posX > opponent.posX) {
            if (!Level.exitRequested) {
                opponent.targetSpeed = 0;
                if (courseIndex <= opponent.order) {
                    Level.exitRequested = true;
                    return;
                }
            }
        } else if (Level.exitRequested) {
            opponent.multiplier = 3;
        }
    }

    /**
     * Loads the trick's row of nine shorts from trickData (slots 1 and 2 pushes, 5 packed damping,
     * 6 follow-up, 7 value, 8 animation), picks the meter, sets the drift, resets the needle and
     * appends the trick to the jump's records. A trick landed trickLimit times is replaced by its
     * follow-up, recorded with result 1.
     */
    private void startTrick(boolean followup) {
        balancing = true;
        String name;
        int index;
        if ((index = (followup ? followupTrick : selectedTrick) * 9) < TrickGame.trickData.length) {
            index++;
            pushHorizontal = TrickGame.trickData[index++];
            pushVertical = TrickGame.trickData[index++];
            index++;
            trickLimit = 7;
            index++;
            name = TrickGame.trickNames[selectedTrick];
            // four damping digits packed into one value
            short packed = TrickGame.trickData[index++];
            // Example: 3524 gives up 3, right 5, down 2 and left 4.
            upDamping = (byte) (packed / 1000);
            int lastThreeDigits = packed % (upDamping * 1000);
            rightDamping = (byte) (lastThreeDigits / 100);
            int lastTwoDigits = lastThreeDigits % (rightDamping * 100);
            downDamping = (byte) (lastTwoDigits / 10);
            leftDamping = (byte) (lastTwoDigits % (downDamping * 10));
            followupTrick = TrickGame.trickData[index++];
            trickValue = TrickGame.trickData[index];
            // Even trick indices use the vertical meter, odd ones the horizontal.
            if ((selectedTrick & 1) == 0) {
                verticalBalance = true;
                horizontalBalance = false;
            } else {
                horizontalBalance = true;
                verticalBalance = false;
            }
            balanceVertical = verticalBalance;
            // Each trick already in the jump adds 20 to the push used here. Example:
            // pushHorizontal 95 after one trick gives push 115, driftBase 84 and driftDivisor 33;
            // push 75 gives 60 and 55.
            int push = pushHorizontal + 20 * trickCount;
            driftBase = 60 + (push - 75) * 60 / 100;
            driftDivisor = 55 + (75 - push) * 55 / 100;
            if (driftDivisor <= 0) {
                driftDivisor = 1;
            }
        } else {
            name = "";
            trickLimit = 7;
        }
        // The nested call passes followup, so it skips this check and the recursion is one level
        // deep.
        if (!followup && TrickGame.trickStage[selectedTrick] >= trickLimit) {
            startTrick(true);
            return;
        }
        balance = 0;
        maxBalanceSpeed = 260 + Math.abs(pushHorizontal - 75);
        balanceSpeed = pushHorizontal;
        idleFrames = 0;
        balanceFrames = 0;
        balanceAccel = 0;
        arrowMode = 2;
        arrowFlags = 10;
        trickPhase = 1;
        // selectedTrick is stored even for a follow-up, so chooseTricks and bestRacers see the
        // picked trick.
        trickHistory[trickCount] = selectedTrick;
        trickNames[trickCount] = name;
        trickPoints[trickCount] = 0;
        trickResults[trickCount] = 0;
        if (followup) {
            trickResults[trickCount] = 1;
        }
        trickCount++;
        chooseTricks();
    }

    /**
     * Ends a flight: moves to the next stage and course, or stays on course 0 in a challenge,
     * prepares player and opponent for it, and puts the player at the start of DESCENT_PATH with a
     * centred lead. The last stage starts the flag layer, and once all stages are done the
     * triggers are emptied and a transition is flagged.
     */
    private void nextStage() {
        stepCount = 15;
        gameState = DESCENDING;
        player.extraSpeed = 0;
        int altitude = player.altitude;
        cameraOffsetY = 0;
        player.phaseTimer = 0;
        stageIndex++;
        courseIndex++;
        if (courseIndex < 0) {
            courseIndex = 0;
        }
        // allStagesDone when either index passed the last course, lastStage when the stage index
        // reached it; both indexes are capped afterward.
        allStagesDone = stageIndex > courses.length - 1 || courseIndex > courses.length - 1;
        boolean lastStage = stageIndex >= courses.length - 1;
        if (stageIndex > courses.length - 1) {
            stageIndex = courses.length - 1;
        }
        if (courseIndex > courses.length - 1) {
            courseIndex = courses.length - 1;
        }
        if (challengeMode > 0) {
            stageIndex = 0;
            courseIndex = 0;
            course = null;
            aheadOfOpponent = true;
            lastStage = allStagesDone = --challengeRounds == 0;
        }
        // The same course continues with sector 2; a new course, or any challenge round since
        // course was nulled above, starts at sector 1.
        if (!allStagesDone && course == courses[courseIndex]) {
            course.initSector(2);
        } else {
            course = courses[courseIndex];
            course.initSector(1);
        }
        if (lastStage) {
            course.initFlagLayer();
        }
        course.resetTriggers();
        if (challengeMode > 0) {
            Level.exitRequested = true;
            Level.inTransition = false;
        }
        if (allStagesDone) {
            MapCell.cells = Level.emptyTriggers;
        }
        // Divided by 16 to match the 16 landing steps in DESCENDING.
        landingStep = (course.offsetX - player.fixedY) / 16;
        player.speedTable = course.speedTable;
        player.baseDelta = course.topBound / 3;
        player.grip = course.leftBound;
        player.parallax = course.spriteParallax;
        player.loadSkids(course, true);
        if (allStagesDone) {
            if (aheadOfOpponent) {
                opponent.posX = 0;
                opponent.fixedX = 0;
            } else {
                opponent.fixedX = Integer.MAX_VALUE;
                opponent.posX = opponent.fixedX >> 8;
            }
            opponent.speed = 0;
            opponent.targetSpeed = 0;
            opponent.finished = true;
            opponent.visible = false;
        } else if (challengeMode <= 0) {
            if (aheadOfOpponent) {
                opponent = racers[opponent.order + 1];
            }
            opponent.posX = course.minX > -1000 ? course.minX : 200;
            opponent.posX += course.spawnType;
            opponent.fixedY = (course.minY > -1000 ? course.minY : 0) << 8;
            opponent.fixedX = opponent.posX << 8;
            opponent.speedTable = course.speedTable;
            opponent.targetSpeed = opponent.speedTable[0];
            opponent.speed = opponent.targetSpeed * 7 / 10;
            opponent.multiplier = 1;
            opponent.countdown = 0;
            opponent.pathIndex = 0;
            opponent.parallax = course.spriteParallax;
            opponent.placeOn(course);
            opponent.visible = true;
        }
        // The descent starts DESCENT_PATH's last x before spawnType + screenWidth; with a 240 px
        // screen and spawnType 0 that is x -160.
        int start = -DESCENT_PATH[DESCENT_PATH.length - 3] + course.spawnType + screenWidth;
        player.fixedX = start << 8;
        pathSegment = 0;
        segmentStart = player.fixedX - 1;
        // The first segment has length 0, so the first followPath call moves straight to the next
        // one before dividing.
        segmentLength = DESCENT_PATH[pathSegment * 3] << 8;
        segmentBaseY = DESCENT_PATH[1] << 8;
        pathSegment++;
        segmentDeltaY = DESCENT_PATH[pathSegment * 3 + 1] - DESCENT_PATH[(pathSegment - 1) * 3 + 1] << 8;
        player.altitude = segmentBaseY;
        // Example: leaving the arc at altitude 322 gives 322000 / 264 = 1219.
        landingRatio = altitude * 1000 / segmentBaseY;
        scaleTarget = screenWidth / 2 << 8;
        panTarget = 0;
        player.posX = player.fixedX >> 8;
        viewX = player.posX - (cameraScale >> 8);
        course.updateCamera(viewX, cameraY + player.posY - (player.altitude >> 8) - cameraOffsetY);
        maxEnergy = 80;
        if (allStagesDone) {
            Level.inTransition = true;
        }
    }

    /**
     * Sets up the demo finish: player parked mid-screen and marked finished so update's finish
     * branch cycles steerOptions, opponent hidden, letterbox starting closed and opening to 45 px,
     * and a blinking hint.
     */
    public final void startDemo() {
        if (lapBonus > 0) {
            course.flagLayer.visibleRows = lapBonus;
        }
        finishViewX = 0;
        viewX = 0;
        player.posX = screenWidth >> 1;
        player.posY = 30;
        optionIndex = 0;
        player.setAnimation(steerOptions[0]);
        player.animate();
        cameraFollowing = true;
        player.finished = true;
        player.visible = true;
        cameraY += 35;
        launchIndex = -1;
        opponent.visible = false;
        opponent.finished = true;
        setLetterbox(screenHeight >> 1, 45, false);
        hintLines = ItemList.wrapText(TrickGame.uiStrings[3], screenWidth - 36);
        hintTimer = 10;
        hintVisible = true;
        exitCountdown = -1;
    }

    /**
     * Toggles the hint every 11 calls; while it is hidden or the exit runs, the bottom 40 px are
     * painted black.
     */
    private void drawHint() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int y = screenHeight - 40;
        if (--hintTimer < 0) {
            hintVisible = !hintVisible;
            hintTimer = 10;
        }
        if (hintVisible && exitCountdown < 0) {
            for (int i1 = 0; i1 < hintLines.length; i1++) {
                BitmapFont.drawString(0, hintLines[i1], screenWidth >> 1, y, 17);
                y += BitmapFont.getFontHeight();
            }
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, y, screenWidth, 40);
    }

    // moves the player's altitude along a path of (x, y, unused) triples
    private boolean followPath(short[] pathData) {
        // Past the segment end it moves to the next triple: its length is the x difference scaled
        // by pathScale / 256, and it runs from the current altitude to the triple's y. Returns
        // true when no triple is left.
        if (player.fixedX > segmentStart + segmentLength) {
            pathSegment++;
            if (pathSegment >= pathData.length / 3) {
                return true;
            }
            segmentStart += segmentLength;
            segmentLength = pathData[pathSegment * 3] - pathData[(pathSegment - 1) * 3] << 8;
            segmentLength = segmentLength * pathScale >> 8;
            segmentBaseY = player.altitude - 1;
            segmentDeltaY = (pathData[pathSegment * 3 + 1] << 8) - player.altitude;
        }
        // progress runs from 0 to 256 across the segment. Example: base 0, delta 126 << 8 and
        // progress 128 give altitude 16128, which is 63 px.
        int progress = (player.fixedX - segmentStart << 8) / segmentLength;
        player.altitude = segmentBaseY + (segmentDeltaY * progress >> 8);
        return false;
    }

    /**
     * Eases cameraScale and panX toward their targets by 1/totalFrames and 1/maxScrollSpeed of the
     * gap per call, snapping once the gap is under one pixel (256), and moves cameraOffsetY 4 px
     * toward 0. Example: 14080 toward 30720 with 8 frames adds 2080 on the first call.
     */
    public final void updateCamera(int totalFrames, int maxScrollSpeed, boolean isWaitingForPlayer) {
        int distance;

        // --- Interpolazione della scala di zoom ---
        if (cameraScale != scaleTarget) {
            distance = Math.abs(scaleTarget - cameraScale) >> 8;
            cameraScale += (scaleTarget - cameraScale) / totalFrames;
            if (cameraScale < scaleTarget) {
                if (cameraScale > scaleTarget) {
                    cameraScale = scaleTarget;
                }
            } else if (cameraScale < scaleTarget) {
                cameraScale = scaleTarget;
            }
            if (distance == 0) {
                cameraScale = scaleTarget;
            }
        }

        // --- Interpolazione dello scroll verticale (panX) ---
        if (panX != panTarget) {
            distance = Math.abs(panTarget - panX) >> 8;
            // When waiting, the last stretch divides by a quarter of maxScrollSpeed, so the pan
            // closes faster near its target.
            if (isWaitingForPlayer && (distance >> 1) < maxScrollSpeed) {
                maxScrollSpeed /= 4;
            }
            panX += (panTarget - panX) / maxScrollSpeed;
            if (panX < panTarget) {
                if (panX > panTarget) {
                    panX = panTarget;
                }
            } else if (panX < panTarget) {
                panX = panTarget;
            }
            if (distance == 0) {
                panX = panTarget;
            }
        }

        // --- Ritorno dello scostamento verticale (cameraOffsetY) ---
        if (cameraOffsetY != 0) {
            if (cameraOffsetY > 0) {
                cameraOffsetY -= 4;
                if (cameraOffsetY < 0) {
                    cameraOffsetY = 0;
                    return;
                }
            } else {
                cameraOffsetY += 4;
                if (cameraOffsetY > 0) {
                    cameraOffsetY = 0;
                }
            }
        }
    }

    /**
     * Fills the four direction slots. Slot i offers the trick id at trickData[i * 9], or once
     * trick i + 4 is bought the one at trickData[(i + 4) * 9]; ids are one above the trick index.
     * After a trick, a candidate equal to it is avoided, otherwise the pick is random. A slot
     * whose trick is not bought holds -1.
     */
    private void chooseTricks() {
        for (int i = 0; i < 4; i++) {
            short first = TrickGame.trickData[i * 9];
            short second = TrickGame.trickData[(i + 4) * 9];
            boolean pickSecond = (ImageRenderer.nextRandom(4) & 1) == 0;
            short choice;
            if (TrickGame.trickBought[i + 4] == 1) {
                if (trickCount > 0) {
                    short next = (short) (trickHistory[trickCount - 1] + 1);
                    choice = first == next ? second : second != next && pickSecond ? second : first;
                } else {
                    choice = pickSecond ? second : first;
                }
            } else {
                choice = first;
            }
            if (TrickGame.trickBought[choice - 1] == 1)
                trickChoices[i] = (short) (choice - 1);
            else
                trickChoices[i] = -1;
        }
    }

    /**
     * Combo score is the sum of points times the number of scoring tricks: points 30, 25 and 0
     * give 55 * 2 = 110. A jump ended by a failure scores 0. Returns the scoring count.
     */
    private final int computeScore() {
        comboScore = 0;
        int count = 0;
        if (restarting) {
            comboScore = 0;
            count = 0;
        } else {
            for (int k = 0; k < trickCount; k++) {
                comboScore += trickPoints[k];
                if (trickPoints[k] > 0) {
                    count++;
                }
            }
        }
        trickScore = comboScore * count;
        return count;
    }

    /**
     * Closes a jump: a trick still balancing fails with animation 12, the combo is scored and
     * added to totalScore, best combo and air time are recorded, scoring tricks add challenge
     * points or 14 energy, and trick mode ends with the score shown for 50 frames.
     */
    private void finishTrick() {
        if (balancing) {
            balancing = false;
            trickResults[trickCount - 1] = 2;
            trickPhase = 4;
            player.setAnimation(12);
        }
        int count = computeScore();
        totalScore += trickScore;
        byte landedCount = (byte) count;
        if (comboScore > bestScore) {
            bestScore = comboScore;
            bestRacers = new short[landedCount];
            int j = 0;
            for (int k = 0; k < trickCount; k++) {
                if (trickResults[k] != 2) {
                    bestRacers[j++] = trickHistory[k];
                }
            }
        }
        short air;
        if ((air = (short) (airTime * 100 / 30)) > bestAirTime) {
            bestAirTime = air;
            bestAirDifficulty = (byte) GameCanvas.frameCount;
            bestAirStage = (byte) courseIndex;
        }
        if (count >= 1) {
            qualified = true;
            if (challengeMode > 0) {
                challengeScore += count;
            } else {
                speedValue += 14;
                if (speedValue > maxEnergy)
                    speedValue = maxEnergy;
            }
        }
        // From here trickCount holds the number of scoring tricks.
        trickCount = (byte) count;
        keysHeld = 0;
        Car.locked = false;
        inRace = false;
        resultPending = true;
        resultDisplayTimer = 50;
    }

    /**
     * Linear congruential step with java.util.Random's multiplier, increment and 48-bit mask,
     * returning the top bits of the new state: 0 to 2^bits - 1, so nextRandom(5) gives 0 to 31.
     */
    public static int nextRandom(int bits) {
        return (int) ((seedState = seedState * 25214903917L + 11L & 0xffffffffffffL) >>> 48 - bits);
    }

    /**
     * Without fadingIn the bars start at letterboxMax and shrink toward letterboxMin; with it they
     * grow from their present size toward letterboxMax.
     */
    public final void setLetterbox(int letterboxMax, int letterboxMin, boolean fadingIn) {
        this.fadingIn = fadingIn;
        this.letterboxMax = letterboxMax;
        this.letterboxMin = letterboxMin;
        if (!fadingIn) {
            letterboxSize = letterboxMax;
        }
    }

    /**
     * Another trick is allowed only while fewer than maxTricks tricks have been done and the
     * player is on the arc. The frames left on the arc plus 15 must exceed 42, the balance bar's
     * frame budget.
     */
    private boolean canChainTrick() {
        boolean allowed = false;
        if (trickCount < maxTricks) {
            if (gameState != FLYING) {
                return allowed;
            }
            // remaining is the fixed-point distance to the arc's end, and dividing by speed gives
            // ticks. Example: segment starting at x 862, pathScale 256, 100000 travelled and speed
            // 2048 give 401408 - 100000 = 301408, which is 147 ticks, so another trick is allowed.
            int remaining = (ARC_PATH[ARC_PATH.length - 3] - ARC_PATH[(pathSegment - 1) * 3])
                    * pathScale - (player.fixedX - segmentStart);
            allowed = remaining / player.speed + 15 > 42;
        }
        return allowed;
    }

    /**
     * Reads the script count, then for each script its size in bytes and that many bytes as shorts
     * into slots 5 onward; slots 0 to 4 stay 0 as runtime state.
     */
    static void readScripts(GameScreen screen, DataInputStream stream) throws IOException {
        scripts = new short[stream.readShort()][];
        for (int i = 0; i < scripts.length; i++) {
            short[] script = new short[stream.readShort() / 2 + 5];
            for (int i1 = 5; i1 < script.length; i1++) {
                script[i1] = stream.readShort();
            }
            scripts[i] = script;
        }
    }

    /**
     * Static accessors for other classes; each setter stores its argument and returns it so the
     * call can sit inside an expression.
     */
    static GameCanvas getHost(GameScreen l) {
        return l.host;
    }

    static int setSavedSpeedA(GameScreen l, int i) {
        l.savedSpeedA = i;
        return i;
    }

    static int setSavedSpeedB(GameScreen l, int i) {
        l.savedSpeedB = i;
        return i;
    }

    static int setSavedSpeedC(GameScreen l, int i) {
        l.savedSpeedC = i;
        return i;
    }

    static short setPathScale(GameScreen l, short word0) {
        l.pathScale = word0;
        return word0;
    }

    static int setBoostStep(GameScreen l, int i) {
        l.boostStep = i;
        return i;
    }

    static int setMaxTricks(GameScreen l, int i) {
        l.maxTricks = i;
        return i;
    }

    static int getSavedSpeedA(GameScreen l) {
        return l.savedSpeedA;
    }

    static int getSavedSpeedB(GameScreen l) {
        return l.savedSpeedB;
    }

    static int getSavedSpeedC(GameScreen l) {
        return l.savedSpeedC;
    }

    /**
     * These three ignore their argument; they switch trick mode, the fade or the letterbox off and
     * return false or 0.
     */
    static boolean leaveTrickMode(GameScreen l, boolean flag) {
        l.inRace = false;
        return false;
    }

    static boolean stopFading(GameScreen l, boolean flag) {
        l.fadingIn = false;
        return false;
    }

    static int clearLetterbox(GameScreen l, int i) {
        l.letterboxSize = 0;
        return 0;
    }
}
