/*
 * Runs the menu side of the game on top of GameCanvas. onInit reads resource streams into static
 * tables for tricks, upgrades, map nodes, prices, strings, icons and sprites. createScreen builds
 * each menu from a type number stored in extraHeight, and handleCommand acts on the linked id of
 * the chosen widget, starting races through startLevel. drawFocusBox paints type-7 rows from their
 * content arrays, and dispatchKey moves map focus using the sorted copies. setStateReady updates
 * progress in nodeFlags, nodeStates, the trick and upgrade arrays and the engine's coins, and
 * saveProfile writes it in the order loadProfile reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds two kinds of state. Static tables are loaded once in onInit and read by all screens;
 * per-instance fields hold menu state such as nodeFlags, the map scroll and the last race result.
 * Screens built here are told apart later by the type number createScreen stores in
 * ItemList.extraHeight.
 */
public final class TrickGame extends GameCanvas {
    /**
     * Nine shorts per trick, with trick t at offsets 9 * t to 9 * t + 8; for example trick 2 fills
     * indices 18 to 26. Field 6 is compared with the trick's own index, and the trick gets a shop
     * row only when they differ. trickBought and trickStage are sized trickData.length / 9.
     */
    static short[] trickData;
    /**
     * One entry per trick; it stays null for a trick whose record has no script count above zero.
     */
    private static byte[][] trickScripts;
    /**
     * One byte per trick: 1 means owned, and any other value shows the lock icon and can be
     * bought. A new profile owns tricks 0 and 1.
     */
    static byte[] trickBought;
    /**
     * Holds one image, made by recolorTickIcon from the tick icon in slot 8; getShopRow uses it as
     * the status icon of a mastered trick.
     */
    private static Image[] recoloredIcons;
    private Image backgroundImage;
    /**
     * Progress per trick from 1 upward; a value of 7 or more counts as mastered. The shop shows
     * stage * 15 percent, e.g. stage 4 reads 60%, and shows 100% once mastered. A stored 0 is
     * turned into 1 on load.
     */
    public static byte[] trickStage;
    /**
     * The stream stores one less than this value. It sizes nodeStates and trickStats, and
     * levelCount / 2 gives the number of regular map nodes in a new profile's nodeFlags.
     */
    private int levelCount;
    /**
     * Set for a quick race (command 1011) and cleared when a map or bonus race starts. While it is
     * true, setStateReady and recordTrickStat leave the profile untouched.
     */
    boolean noStats;
    /**
     * Blink counter for the map cursor. Each paint increments it; at 7 it jumps to -4 and the
     * cursor stays hidden while it is negative. The cursor is therefore shown for 8 paints and
     * hidden for 4 in a 12-paint cycle.
     */
    private int cursorBlinkPhase;
    /**
     * Horizontal offset of the map image; drawFocusBox moves it 3 pixels per paint toward
     * scrollTarget.
     */
    private int scrollX;
    private int scrollTarget;
    /**
     * Four shorts per map level starting at level * 4. Field 0 is the map scroll offset for that
     * level, fields 1 and 2 are its x and y on the map, and a field 3 of 1 forces cursor frame 4.
     * The array length comes from the stream, not from levelCount.
     */
    private short[] nodeData;
    private Sprite cursorSprite;
    private Sprite iconSprite;
    /**
     * Paints left before blinkOn toggles on the hint screens; drawOverlay reloads it with 40, or
     * with 10 when the engine reports backRequested.
     */
    static int blinkTimer;
    static boolean blinkOn;
    static boolean blinkEnabled;
    /**
     * Hint pictures that startLevel loads for the level about to start; screen 8 shows the first
     * and screen 6611 the second.
     */
    public static Image tutorialImage;
    public static Image tutorialImage2;
    /**
     * True only while command 1021 builds a tutorial page, so drawOverlay can draw a waiting line
     * while the pictures load.
     */
    static boolean showingTutorial = false;
    /**
     * Map icons keyed by resource name, so nodes that share a name share one loaded image.
     * waitForResume refills it and releaseCaches drops it.
     */
    private static Hashtable mapIconCache;
    private static Image[] upgradeIcons;
    private static Image[] menuIcons;
    private static int trickIconId;
    private static int mailIconIndex;
    public static int chapterCount;
    private static String[] hintTexts;
    static String[] trickNames;
    private static String[] stageNames;
    private static String[] stageTitles;
    private int[] itemStats;
    /**
     * One byte per regular map node, levelCount / 2 of them in a new profile. Bit 1 means opened
     * and shown on the map, bit 2 entry price paid, bit 4 raced, bit 8 won. The map row switch
     * matches the whole byte: 0 shows the locked text, 1 the price, anything else the best place.
     */
    private byte[] nodeFlags;
    /**
     * itemStats holds five ints per node: price (priceSlot), target (targetSlot), then rewards
     * for places 1 to 3 starting at rewardSlot. onInit reads exactly 2 + 3 ints per item to match.
     */
    private static int recordSize = 5;
    private static int priceSlot = 0;
    private static int targetSlot = 1;
    private static int rewardSlot = 2;
    private static String[] mapIconNames;
    /**
     * Five bytes per visible map entry, built by screen 110: level, node, 1 for a bonus node,
     * display state (1 unpaid or unseen, 2 open, 4 won, 8 start entry) and a blink counter. Map
     * row r, linked 1300 + r, is entry r.
     */
    private static byte[] menuEntries;
    private static int menuEntrySize = 5;
    /**
     * Number of entries written to menuEntries; the array has room for more.
     */
    private static int menuEntryCount;
    /**
     * A flashing status line under the header of screens 110, 111 and 112. Setting messageShown
     * with messageTimer 10 shows messageText for 11 paints, 8 of them visible.
     */
    private boolean messageShown;
    private int messageTimer;
    private String messageText = "test";
    /**
     * Trick prices. The first four tricks cost entry 0, and any later trick costs entry
     * extraTrickCount + 1, so each extra trick bought moves the next one to the following entry.
     */
    private static int[] trickPrices;
    /**
     * Number of owned tricks from index 4 on. buildShopSection recounts it, and each such purchase
     * raises it by one.
     */
    private byte extraTrickCount;
    /**
     * Set when a new profile has been named and saved (command 1009). Command 12 goes to the map
     * only when the loaded profile has it.
     */
    private boolean hasSavedProfile;
    /**
     * Chosen portrait, 0 to 5; the portrait image is ImageRenderer.images[10 + characterIndex].
     */
    private static byte characterIndex;
    /**
     * True when tricks 0 to 3 are all owned. Until then the later tricks show a locked text and
     * cannot be bought.
     */
    private boolean basicTricksDone;
    /**
     * Read from the stream and then capped at the number of upgrade descriptions, so each shop row
     * has a title.
     */
    private int upgradeTypeCount;
    private int mapIconNameCount;
    private static String[] upgradeDescriptions;
    /**
     * Index 0 is always owned. selectedIndex picks one owned entry, and upgradeBonus[selectedIndex]
     * is added to every race result.
     */
    private static byte[] upgradeBought = {1, 0, 0, 0, 0, 0};
    private static int[] upgradeCosts;
    public static int[] displayOrder = {2, 5, 3, 0, 1, 4};
    private static int[] upgradeBonus = {0, 500, 1000, 2000, 3000, 5000};
    /**
     * Index of the equipped upgrade. Its upgradeBonus entry is added to each race result, and its
     * shop row gets flag 8.
     */
    public static int selectedIndex;
    /**
     * Bit n (1 << n) marks shop tab n as having news; buildShopSection stores flag 4 in the tab
     * content when that bit is set. Bit 4 belongs to the node tab and is set while an unlocked
     * node is unseen. Opening the shop clears the mask after the tabs are built.
     */
    private static int dirtyMask;
    /**
     * Blink counters for the shop tab icons, one per tab, stepped the same way as
     * cursorBlinkPhase.
     */
    private int[] animFrames = new int[5];
    /**
     * Indexed by node: once unlocked, slot n holds {node id, flags}, with bit 1 seen, bit 2 won
     * and bit 4 raced. Slot 4 is created as {-1, -1} and is skipped in the node tab. saveProfile
     * writes only the first nodeStateCount slots, so slots must be filled in order without gaps.
     */
    private static int[][] nodeStates;
    /**
     * Number of allocated slots in nodeStates. unlockNode raises it, and command 1025 sets it to
     * 9.
     */
    private static int nodeStateCount;
    /**
     * Four shorts per node starting at node * 4. Field 0 is the level a bonus race starts on
     * (copied to frameCount), and field 1 is the character whose title and portrait represent the
     * node. Field 2 is the reward for winning it, and field 3 is the engine's bonusType.
     */
    private static short[] nodeInfo;
    private static String[] nodeNames;
    private static String[] nodeDescriptions;
    public static String[] hudStrings;
    private static String[] nodeTitles;
    public static String[] uiStrings;
    public static String[] menuStrings;
    private static String[][] tutorialPages;
    private static String[] tutorialTitles;
    private static int[][] tutorialImageIds;
    private static int[][] tutorialTextIds;
    /**
     * Content array {title, subtitle, icon, status icon, flags} of the node row chosen last;
     * screen 112 rebuilds its header row from the first four entries.
     */
    private Object[] pendingNodeData;
    /**
     * Node id whose detail screen or bonus race is active; it is also the nodeStates slot that
     * screen 112 and setStateReady update.
     */
    private static int selectedNode;
    /**
     * Node that the current race counts for: a regular node index into nodeFlags, or a node slot
     * for bonus races.
     */
    private static int currentNode;
    /**
     * Per level {best time, best place}, indexed by frameCount; a time of 0 means no result yet.
     * The map rows and the records tab read it.
     */
    private static int[][] trickStats;
    /**
     * Running total of earnings, shown on the records tab. A new profile starts it at the same
     * 1000 coins it gives the engine.
     */
    private static int totalScore;
    private Image loadingImage;
    private Image secondSplashImage;
    /**
     * Parts of the last race result, reset by setStateReady and shown on screen 130: the engine
     * score, the node reward and the upgrade bonus.
     */
    private int baseScore = 0;
    private int bonusScore = 0;
    private int upgradeBonusTotal = 0;
    private boolean isWinScreen = false;
    /**
     * Copies of the visible map entries, five shorts each: the four nodeData fields of the entry's
     * level plus the entry's index in menuEntries. sortedByY is ordered by field 2 (y) and
     * sortedByX by field 1 (x).
     */
    private short[] sortedByY;
    private short[] sortedByX;
    public int gridWidth;
    public int gridHeight;
    /**
     * Set when a screen with a slide tag is shown; drawBackground starts the slide on its next
     * paint and clears this flag.
     */
    private static boolean pendingTransition = false;
    /**
     * slideIdle, slideOutward and slideOffset drive that slide. The offset grows by a factor of 4
     * while outward, then shrinks by 4 back to 0, after which the slide is idle again.
     */
    private static boolean slideIdle = true;
    private static boolean slideOutward;
    private static int slideOffset = 0;

    public TrickGame(ImageRenderer renderer) {
        super(renderer);
    }

    /**
     * Reads two images in sequence from the same resource: the loading picture, then the second
     * splash. A read error leaves one or both null, and drawSplash paints nothing while
     * loadingImage is null.
     */
    protected final void loadSplash() {
        InputStream in = this.getClass().getResourceAsStream("/lm");

        try {
            DataInputStream stream = new DataInputStream(in);
            this.loadingImage = ImageRenderer.readImage(stream, -1);
            this.secondSplashImage = ImageRenderer.readImage(stream, -1);
            stream.close();
        } catch (Exception e) {
            ;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                ;
            }
        }
    }

    /**
     * Copies the tick icon from image slot 8 into a pixel array and swaps one colour for another,
     * leaving image 8 unchanged. Slot 8 must already be loaded, so waitForResume calls this right
     * after reading icon_ok. The new image is created without processing alpha.
     */
    private static void recolorTickIcon() {
        recoloredIcons = new Image[1];
        int width = ImageRenderer.images[8].getWidth();
        int height = ImageRenderer.images[8].getHeight();
        int[] pixels = new int[width * height];
        ImageRenderer.images[8].getRGB(pixels, 0, width, 0, 0, width, height);

        for(int i = 0; i < pixels.length; ++i) {
            // Pixels are compared after masking, so a pixel that differs from the target only in
            // masked-out low bits is replaced too. The mask also drops the alpha byte from the
            // comparison.
            if((pixels[i] & 0xfbf9fc) == 16513532) {
                pixels[i] = 16763904;
            }
        }

        recoloredIcons[0] = Image.createRGBImage(pixels, width, height, false);
    }

    /**
     * Loads the background from /bg only while none is held. startLevel drops it, so the next call
     * loads it again, and a read error leaves it null.
     */
    protected final void showMainMenu() {
        if(this.backgroundImage == null) {
            try {
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/bg"));
                Image image = ImageRenderer.readImage(stream, -1);
                stream.close();
                this.backgroundImage = image;
            } catch (Exception e) {
                ;
            }
        }
    }

    /**
     * Start-up sequence, in an order that matters. The main stream must be read before
     * waitForResume, which needs upgradeTypeCount and mapIconNameCount. The sprite templates from
     * /spr must be read before any sprite is created. Any exception in the outer block silently
     * abandons the rest, and tables not yet read stay null.
     */
    protected final void onInit() {
        // Reference time passed to checkTimeout during the long loading loops.
        long startTime = System.currentTimeMillis();
        // State -1 marks start-up; onScreenShown moves it to 2 once the main menu appears, and the
        // wait loop below depends on that.
        super.state = -1;
        // The splash is loaded and painted first so it is visible while the heavier resources
        // load.
        this.loadSplash();
        this.requestRepaint();

        try {
            this.loadConfig();
            GameCanvas.loadLanguageText();
            BitmapFont.loadFont(this.getClass());
            // Main data stream, read strictly in order: image count, one skipped byte, the images,
            // map data, tricks, upgrades, item stats, icon names, node info, trick prices and
            // finally sounds. A size mismatch at any point shifts every later field.
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/l"));
            byte imageCount = stream.readByte();
            stream.readByte();
            ImageRenderer.allocateImages(imageCount);
            int imageIndex = 0;
            // Image 0 becomes the font sheet below, and image 1 is released after startGame; the
            // loop continues at index 2 with the rest.
            ImageRenderer.readImage(stream, imageIndex++);
            ImageRenderer.readImage(stream, imageIndex++);

            while(imageIndex < imageCount) {
                ImageRenderer.readImage(stream, imageIndex++);
            }

            // Stored as the level count minus one; for example, a byte of 16 gives 17 levels.
            this.levelCount = stream.readByte() + 1;
            // Masked with 255 so the byte reads as 0 to 255 rather than as a signed value.
            chapterCount = stream.readByte() & 255;
            short nodeValueCount = stream.readShort();
            this.nodeData = new short[nodeValueCount];

            for(int i = 0; i < nodeValueCount; ++i) {
                this.nodeData[i] = stream.readShort();
            }

            // Kept until the sprite templates are loaded, because the cursor sprite is created
            // from them.
            int cursorSpriteId = stream.readByte() & 255;
            this.gridWidth = stream.readShort();
            this.gridHeight = stream.readShort();
            stream.readShort();
            // Each trick record is nine shorts and then a short. When that short is positive, one
            // byte is skipped and a byte block read by GameScreen.readBytes follows as the trick's
            // script.
            short trickCount = stream.readShort();
            trickScripts = new byte[trickCount][];
            trickData = new short[trickCount * 9];

            for(int trick = 0; trick < trickCount; ++trick) {
                int offset = trick * 9;

                for(int i = 0; i < 9; ++i) {
                    trickData[offset++] = stream.readShort();
                }

                if(stream.readShort() > 0) {
                    stream.readByte();
                    trickScripts[trick] = GameScreen.readBytes(stream);
                }
            }

            this.upgradeTypeCount = stream.readShort();
            // Two ints are kept per upgrade; the short after them is skipped. getShopRow reads
            // only the first as the upgrade price.
            upgradeCosts = new int[this.upgradeTypeCount << 1];

            for(int upgrade = 0; upgrade < this.upgradeTypeCount; ++upgrade) {
                int offset = upgrade << 1;

                for(int i = 0; i < 2; ++i) {
                    upgradeCosts[offset++] = stream.readInt();
                }

                stream.readShort();
            }

            // upgradeDescriptions must already be loaded here. Otherwise this throws and the outer
            // catch stops the rest of initialisation.
            if(this.upgradeTypeCount > upgradeDescriptions.length) {
                this.upgradeTypeCount = upgradeDescriptions.length;
            }

            // Each item record holds price, target, a skipped short, then three pairs of reward
            // int and skipped short. That gives the five ints per item that the recordSize layout
            // expects.
            short itemCount = stream.readShort();
            int statIndex = 0;
            this.itemStats = new int[itemCount * recordSize];

            for(int item = 0; item < itemCount; ++item) {
                this.itemStats[statIndex++] = stream.readInt();
                this.itemStats[statIndex++] = stream.readInt();
                stream.readShort();

                for(int i = 0; i < 3; ++i) {
                    this.itemStats[statIndex++] = stream.readInt();
                    stream.readShort();
                }
            }

            // Icon names are indexed by node, and each is followed by a short that is skipped.
            this.mapIconNameCount = stream.readShort();
            mapIconNames = new String[this.mapIconNameCount];

            for(int i = 0; i < this.mapIconNameCount; ++i) {
                mapIconNames[i] = stream.readUTF();
                stream.readShort();
            }

            // Each node record is four kept shorts plus one skipped short.
            short nodeCount = stream.readShort();
            nodeInfo = new short[nodeCount << 2];
            int infoIndex = 0;

            for(int node = 0; node < nodeCount; ++node) {
                for(int i = 0; i < 4; ++i) {
                    nodeInfo[infoIndex++] = stream.readShort();
                }

                stream.readShort();
            }

            // Each price is an int followed by a skipped short.
            short priceCount = stream.readShort();
            trickPrices = new int[priceCount];

            for(int i = 0; i < priceCount; ++i) {
                trickPrices[i] = stream.readInt();
                stream.readShort();
            }

            // Sounds come last in the stream, so this call must follow every read above.
            SoundManager.loadSounds(stream);
            stream.close();
            // The font widget draws from image 0, the first image read from the stream.
            GameCanvas.font = new Widget(4, -1, ImageRenderer.images[0]);
            GameCanvas.font.y = 0;
            this.showMainMenu();
            // Loads menu, upgrade, map, portrait and status icons, relying on upgradeTypeCount and
            // mapIconNameCount set above.
            this.waitForResume();
            // Without stored records, defaultLang comes from getMode(0); with them it is set to 2.
            boolean hasRecords = this.readRecordStore();
            if(!hasRecords) {
                GameCanvas.defaultLang = GameCanvas.getMode(0);
            } else {
                GameCanvas.defaultLang = 2;
            }

            GameCanvas.setMode(0, 0);
            boolean configLoaded = this.loadConfig();
            // Sprite stream: an unsigned image count byte, the images, then a short count of
            // sprite templates, each read into Sprite.templates under its index. Errors here are
            // swallowed and start-up continues.
            InputStream spriteIn = this.getClass().getResourceAsStream("/spr");

            try {
                DataInputStream spriteStream = new DataInputStream(spriteIn);
                Sprite.initImages(spriteStream.readByte() & 255);
                Sprite.loadImages(spriteStream);
                short spriteCount = spriteStream.readShort();
                Sprite.allocate(spriteCount);

                for(int i = 0; i < spriteCount; ++i) {
                    Sprite sprite;
                    (sprite = new Sprite()).id = i;
                    sprite.load(spriteStream);
                    Sprite.templates[i] = sprite;
                    this.checkTimeout(startTime);
                }

                spriteStream.close();
            } catch (Exception e) {
                ;
            } finally {
                try {
                    spriteIn.close();
                } catch (Exception e) {
                    ;
                }
            }

            // Requests screen type 4. The override below adds extra entries to screens the base
            // class tags 4.
            this.createScreen(4, (ItemList)null);

            // Polls every 20 ms until state becomes 2, which onScreenShown sets once the main menu
            // is shown.
            while(super.state != 2) {
                this.checkTimeout(startTime);

                try {
                    Thread.sleep(20L);
                } catch (Exception e) {
                    ;
                }
            }

            // Runs only after the menu is up; hasRecords and the result of the second loadConfig
            // are passed on.
            this.startGame(hasRecords, configLoaded);
            // Images used only by the splash are released once the game has started.
            ImageRenderer.images[1] = null;
            this.loadingImage = null;
            this.secondSplashImage = null;
            this.cursorSprite = GameScreen.createSprite(cursorSpriteId, true, -1);
            // Level stream /l0: a byte block is skipped, then the next byte, read unsigned,
            // selects the sprite used for trick icons in the shop.
            DataInputStream levelStream = new DataInputStream(this.getClass().getResourceAsStream("/l0"));
            GameScreen.readBytes(levelStream);
            int iconSpriteId = levelStream.readByte() & 255;
            levelStream.close();
            this.iconSprite = GameScreen.createSprite(iconSpriteId, true, -1);
            Sprite.finishLoading();
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Frees menu-only images before a race: the icon arrays, the map icon cache, portraits in
     * slots 10 to 15, the tick and lock in slots 8 and 9, and the recoloured tick. Menus that draw
     * these need waitForResume to have loaded them again.
     */
    private static void releaseCaches() {
        menuIcons = null;
        upgradeIcons = null;
        if(mapIconCache != null) {
            mapIconCache.clear();
            mapIconCache = null;
        }

        for(int i = 0; i < 6; ++i) {
            ImageRenderer.images[i + 10] = null;
        }

        ImageRenderer.images[8] = null;
        ImageRenderer.images[9] = null;
        if(recoloredIcons != null) {
            for(int i = 0; i < recoloredIcons.length; ++i) {
                recoloredIcons[i] = null;
            }
        }

        System.gc();
    }

    /**
     * Loads icons into fixed positions. menuIcons holds 0 trick, 1 vehicle, 2 new mail and 3
     * awards, and upgradeIcons holds one image per upgrade. The first failing read skips the rest
     * of its try block and leaves those entries null.
     */
    public final void waitForResume() {
        menuIcons = new Image[4];
        upgradeIcons = new Image[this.upgradeTypeCount];

        try {
            DataInputStream trickStream = new DataInputStream(this.getClass().getResourceAsStream("/icon_trick"));
            trickIconId = 0;
            menuIcons[0] = ImageRenderer.readImage(trickStream, -1);
            trickStream.close();
            DataInputStream atvStream = new DataInputStream(this.getClass().getResourceAsStream("/icon_atv"));
            menuIcons[1] = ImageRenderer.readImage(atvStream, -1);
            atvStream.close();
            DataInputStream mailStream = new DataInputStream(this.getClass().getResourceAsStream("/icon_newmail"));
            mailIconIndex = 2;
            menuIcons[2] = ImageRenderer.readImage(mailStream, -1);
            mailStream.close();
            DataInputStream awardsStream = new DataInputStream(this.getClass().getResourceAsStream("/icon_awards"));
            menuIcons[3] = ImageRenderer.readImage(awardsStream, -1);
            awardsStream.close();
            DataInputStream redStream = new DataInputStream(this.getClass().getResourceAsStream("/icon_atv_rd"));
            upgradeIcons[0] = ImageRenderer.readImage(redStream, -1);
            redStream.close();
            DataInputStream blueStream = new DataInputStream(this.getClass().getResourceAsStream("/icon_atv_bl"));
            upgradeIcons[1] = ImageRenderer.readImage(blueStream, -1);
            blueStream.close();
            // Upgrade icon slot 2 reuses the main vehicle icon instead of loading a separate image.
            upgradeIcons[2] = menuIcons[1];
            DataInputStream greenStream = new DataInputStream(this.getClass().getResourceAsStream("/icon_atv_gr"));
            upgradeIcons[3] = ImageRenderer.readImage(greenStream, -1);
            greenStream.close();
            DataInputStream whiteStream = new DataInputStream(this.getClass().getResourceAsStream("/icon_atv_wh"));
            upgradeIcons[4] = ImageRenderer.readImage(whiteStream, -1);
            whiteStream.close();
            DataInputStream blackStream = new DataInputStream(this.getClass().getResourceAsStream("/icon_atv_bk"));
            upgradeIcons[5] = ImageRenderer.readImage(blackStream, -1);
            blackStream.close();
        } catch (Exception e) {
            ;
        }

        // A new cache is built on each call. Names already present are skipped, so a name used by
        // several nodes is read once.
        mapIconCache = new Hashtable();
        int nameIndex = 0;

        try {
            while(nameIndex < this.mapIconNameCount) {
                if(!mapIconCache.containsKey(mapIconNames[nameIndex])) {
                    DataInputStream iconStream = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/").append(mapIconNames[nameIndex]).toString()));
                    mapIconCache.put(mapIconNames[nameIndex], ImageRenderer.readImage(iconStream, -1));
                    iconStream.close();
                }

                ++nameIndex;
            }
        } catch (Exception e) {
            ;
        }

        try {
            // Portraits icon_character1 to 6 go to image slots 10 to 15, matching 10 +
            // characterIndex. The tick goes to slot 8 and the lock to slot 9.
            for(int i = 0; i < 6; ++i) {
                DataInputStream characterStream = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/icon_character").append(i + 1).toString()));
                ImageRenderer.readImage(characterStream, i + 10);
                characterStream.close();
            }

            DataInputStream okStream = new DataInputStream(this.getClass().getResourceAsStream("/icon_ok"));
            ImageRenderer.readImage(okStream, 8);
            okStream.close();
            DataInputStream lockStream = new DataInputStream(this.getClass().getResourceAsStream("/icon_lock"));
            ImageRenderer.readImage(lockStream, 9);
            lockStream.close();
            // Must follow the read into slot 8, which it copies.
            recolorTickIcon();
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Returns the icon for a map node: the node index picks a name and the name picks the cached
     * image. The result is null when that name was not loaded.
     */
    private static Image getMapIcon(int index) {
        return (Image)mapIconCache.get(mapIconNames[index]);
    }

    /**
     * Fills the whole screen with a solid colour and centres the loading image; anchor 3 is
     * HCENTER | VCENTER. Paints nothing while that image is missing.
     */
    protected final void drawSplash() {
        System.out.println("1111111111111111111111111111111111");
        if(this.loadingImage != null) {
            Graphics g = ImageRenderer.graphics;
            g.setColor(2377373);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            ImageRenderer.drawImage(this.loadingImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
        }
    }

    /**
     * Fills the screen white and centres the second splash image.
     */
    protected final void paintBlankScreen() {
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        ImageRenderer.drawImage(this.secondSplashImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
    }

    /**
     * Painter for type-7 rows, choosing a layout from the row's linked id. 1810 is a result label
     * pair, 1700 to 1750 an embedded list, 1760 to 1790 character cells and 1400 to 1409 shop
     * tabs. 1300 to 1399 draw the map above the focused map row. Rows that do not return early get
     * the common framed box, with title, subtitle, icon and status icon read from the content
     * array that addMenuItem builds.
     */
    final void drawFocusBox(Graphics g, int alignFlags, ItemList list, Widget item, boolean focused) {
        if(item.type == 7) {
            int left = 0;
            // The box spans the screen minus 18 pixels on each side; left is moved by 18 further
            // down.
            int boxWidth = GameCanvas.screenWidth - 36;
            g.setColor(0);
            int top = item.y - 3;
            // Bit 1 of the alignment means x is measured from the screen centre, so the left edge
            // is shifted by half the screen width.
            if((alignFlags & 1) != 0) {
                left = 0 - (GameCanvas.screenWidth >> 1);
            }

            int cursorX = 0;
            int cursorY = 0;
            // Result rows hold two prepared label widgets in content 0 and 1. Both are moved to
            // the row's y and painted without a box.
            if(item.linked == 1810) {
                Object[] content = (Object[])item.content;
                Widget leftLabel = (Widget)content[0];
                Widget rightLabel = (Widget)content[1];
                leftLabel.y = item.y;
                rightLabel.y = item.y;
                leftLabel.paint(g, leftLabel.colourOverride);
                rightLabel.paint(g, rightLabel.colourOverride);
                return;
            }

            // Content 2 is a nested ItemList, the character grid of screen 121, which paints
            // itself.
            if(item.linked >= 1700 && item.linked <= 1750) {
                Object[] content = (Object[])item.content;
                ((ItemList)content[2]).paint(g);
                return;
            }

            // Character cells: slot = linked - 1760, three per row, 60 pixels apart from x 33,
            // with the second row at y 155. Example: slot 4 is column 1, row 1, so x = left + 93
            // and y = 155. The vertical translation is removed while drawing so the cells keep
            // fixed screen positions, and then it is restored.
            if(item.linked >= 1760 && item.linked <= 1790) {
                int slot = item.linked - 1760;
                int slotX = left + (33 + slot % 3 * 60);
                int translateY = g.getTranslateY();
                g.translate(0, -translateY);
                Object[] content = (Object[])item.content;
                int slotY = 95 + (slot > 2 ? 60 : 0);
                g.drawImage((Image)content[2], slotX + 2, slotY, 20);
                if(focused) {
                    g.setColor(16777215);
                    g.drawRect(slotX, slotY - 2, 41, 41);
                }

                g.translate(0, translateY);
                return;
            }

            // Shop tabs sit side by side, and the extra gap depends on screen width: 14 at 360, 0
            // at 176, 2 otherwise. Example at width 240: boxWidth is 204 and the step is 51 + 2,
            // so tab 1 starts at left + 71.
            if(item.linked >= 1400 && item.linked <= 1409) {
                int spacing = 2;
                if(GameCanvas.screenWidth == 360) {
                    spacing = 14;
                }

                if(GameCanvas.screenWidth == 176) {
                    spacing = 0;
                }

                int tab = item.linked - 1400;
                int tabX = left + (18 + tab * (boxWidth / 4 + spacing));
                Object[] content = (Object[])item.content;
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // The tab icon is a strip of two 48-pixel frames. The 48 by 48 clip shows one of
                // them, and an offset of -48 selects the second.
                g.setClip(tabX + 2, top - 48 - 5, 48, 48);
                // An unfocused tab shows frame 1. A focused one blinks with its own counter,
                // showing frame 1 for 8 paints and frame 0 for 4.
                int frame = 1;
                if(focused) {
                    if(this.animFrames[tab]++ == 7) {
                        frame = 0;
                        this.animFrames[tab] = -4;
                    } else if(this.animFrames[tab] < 0) {
                        frame = 0;
                    }
                }

                g.drawImage((Image)content[1], tabX + 2 + (frame == 0 ? 0 : -48), top - 48 - 5, 20);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                // Only the focused tab paints its section list, placed 15 pixels below the current
                // translation while the translation is cleared.
                if(focused) {
                    int translateX = g.getTranslateX();
                    int translateY = g.getTranslateY();
                    g.translate(-translateX, -translateY);
                    ItemList tabList;
                    (tabList = (ItemList)content[2]).posY = translateY + 15;
                    tabList.paint(g);
                    // Clears whatever translation the list painting left and then reapplies the
                    // saved one, so later drawing uses the row's coordinates again.
                    g.translate(-g.getTranslateX(), -g.getTranslateY());
                    g.translate(translateX, translateY);
                }

                return;
            }

            // The map is painted only for the focused map row: the map image at the scroll offset,
            // one sprite per entry, then the blinking cursor on the entry that matches this row.
            if(item.linked >= 1300 && item.linked <= 1399 && focused) {
                int entry = item.linked - 1300;
                Image map = ImageRenderer.images[7];
                g.drawImage(map, left + this.scrollX, top, 20);
                this.cursorSprite.frame = 0;

                // Walks menuEntries in 5-byte steps. level * 4 + 1 indexes the node's x, so after
                // the two reads dataIndex points at y.
                for(int offset = 0; offset < menuEntryCount * menuEntrySize; offset += menuEntrySize) {
                    byte level = menuEntries[offset];
                    byte state = menuEntries[offset + 3];
                    int dataIndex = (level << 2) + 1;
                    int nodeX = 1000 * this.nodeData[dataIndex++] / 1000;
                    int nodeY = 1000 * this.nodeData[dataIndex] / 1000;
                    // A field-3 value of 1 overrides the state and uses frame 4.
                    if(this.nodeData[dataIndex + 1] == 1) {
                        this.cursorSprite.frame = 4;
                    } else {
                        switch(state) {
                        case 1: {
                            int visible = 1;
                            // State 1 blinks between frames 0 and 3 using the entry's own counter
                            // in byte 4, in the same 8-on, 4-off cycle as the cursor.
                            if(menuEntries[offset + 4]++ == 7) {
                                visible = 0;
                                menuEntries[offset + 4] = -4;
                            } else if(menuEntries[offset + 4] < 0) {
                                visible = 0;
                            }

                            this.cursorSprite.frame = visible != 0 ? 0 : 3;
                            break;
                        }
                        case 2:
                            this.cursorSprite.frame = 0;
                            break;
                        case 4:
                            this.cursorSprite.frame = 3;
                            break;
                        case 8:
                            this.cursorSprite.frame = 2;
                            break;
                        default:
                            break;
                        }
                    }

                    this.cursorSprite.draw(left + this.scrollX + nodeX, top + nodeY);
                    // For this row's entry, the cursor position is remembered and the scroll
                    // target is taken from field 0 of its level. Because dataIndex now points at
                    // y, that field is dataIndex - 2.
                    if(offset / menuEntrySize == entry) {
                        cursorX = left + this.scrollX + nodeX;
                        cursorY = top + nodeY;
                        this.scrollTarget = 1000 * this.nodeData[dataIndex - 2] / 1000;
                    }
                }

                // The common box below is drawn under the map with an 8-pixel gap.
                top += map.getHeight() + 8;
                int distance;
                // Moves the map 3 pixels per paint toward the target without overshooting; from 0
                // to a target of 10 it goes 3, 6, 9, 10.
                if((distance = this.scrollTarget - this.scrollX) > 0) {
                    this.scrollX += 3;
                    if(this.scrollX > this.scrollTarget) {
                        this.scrollX = this.scrollTarget;
                    }
                } else if(distance < 0) {
                    this.scrollX -= 3;
                    if(this.scrollX < this.scrollTarget) {
                        this.scrollX = this.scrollTarget;
                    }
                }

                // The cursor sprite alternates frames 1 and 5 in the 8-on, 4-off cycle of
                // cursorBlinkPhase.
                int visible = 1;
                if(this.cursorBlinkPhase++ == 7) {
                    visible = 0;
                    this.cursorBlinkPhase = -4;
                } else if(this.cursorBlinkPhase < 0) {
                    visible = 0;
                }

                this.cursorSprite.frame = visible != 0 ? 1 : 5;
                this.cursorSprite.draw(cursorX, cursorY);
            }

            left += 18;
            // The focus highlight is skipped for lists with flag 4 set, which screen 110 sets. A
            // row with an icon index starts its highlight a font height plus 6 pixels lower.
            if(focused && (list.flags & 4) == 0) {
                g.setColor(80, 20, 20);
                top = item.y - 3;
                if(item.iconIndex > -1) {
                    top += BitmapFont.getFontHeight() + 3 + 3;
                }

                g.fillRect(left, top - 3, list.itemWidth, item.getHeight() - 2 + 3);
            }

            g.setColor(0);
            // Row frame, 44 pixels high.
            g.drawRect(left, top - 3, boxWidth, 44);
            Object[] content = (Object[])item.content;
            // Shop row ids: 1410 to 1449 are tricks and 1450 to 1499 upgrades.
            boolean isTrick = item.linked >= 1410 && item.linked <= 1449;
            boolean isUpgrade = item.linked >= 1450 && item.linked <= 1499;
            int rowFlags = content[4] != null ? ((Integer)content[4]).intValue() : 0;
            // Title font 2 marks a row with flag bit 1 (a mastered trick) or the equipped upgrade;
            // other rows use font 1.
            int titleFont = (rowFlags & 1) == 0 && (!isUpgrade || selectedIndex != item.linked - 1450) ? 1 : 2;
            BitmapFont.drawString(titleFont, (String)content[0], left + 38 + 6, top + 1, 20);
            BitmapFont.drawString(0, (String)content[1], left + 38 + 6, top + 20 + 1, 20);
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int clipBottom = clipY + clipHeight;
            int iconClipY = 0;
            if(clipY > 0) {
                iconClipY = clipY;
            }

            // The left icon is clipped to 48 pixels wide, starting at the current clip top, or at
            // 0 when the clip's y is 0 or negative.
            g.setClip(left + 2, iconClipY, 48, clipBottom);
            // Trick rows draw the icon sprite frame that matches the trick index. The 24-pixel
            // frame size is set after drawing, so it takes effect from the next draw.
            if(isTrick) {
                this.iconSprite.frame = item.linked - 1410;
                this.iconSprite.draw(left - 1, top - 4);
                this.iconSprite.frameHeight = 24;
                this.iconSprite.frameWidth = 24;
            } else {
                // Upgrade icons are clipped to 48 by 48 at the row origin and drawn 53 pixels left
                // and 2 up, so only part of the image shows.
                if(isUpgrade) {
                    g.setClip(left, top, 48, 48);
                }

                if(content[2] instanceof Image) {
                    g.drawImage((Image)content[2], left + 2 + (isUpgrade ? -53 : 0), top + 2 + (isUpgrade ? -2 : 0), 20);
                }
            }

            // Status icon area on the right; anchor 24 (TOP | RIGHT) lines up the icon's right
            // edge with the box edge.
            g.setClip(left + boxWidth - 1 - 48 + 2, top + 2, 48, 48);
            if(content[3] instanceof Image) {
                g.drawImage((Image)content[3], left + boxWidth - 1 + 2, top + 2, 24);
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);
            // Row 1800 heads screen 112. An extra frame runs from below it to the bottom of the
            // list view, around the description lines.
            if(item.linked == 1800) {
                g.drawRect(left, top + 38 + 3, boxWidth, list.viewHeight - (top + 38 + 3));
            }
        }
    }

    /**
     * Returns 0 for shop tabs and character cells, the font height plus 3 for result label rows,
     * and 42 for any other type-7 row. Other widget types return 0.
     */
    final int getItemOffset(Widget item) {
        if(item.type == 7) {
            if(item.linked >= 1400 && item.linked <= 1409) {
                return 0;
            }

            if(item.linked >= 1760 && item.linked <= 1790) {
                return 0;
            }

            if(item.linked == 1810) {
                return BitmapFont.getFontHeight() + 3;
            }

            return 42;
        } else {
            return 0;
        }
    }

    /**
     * Allocates a nodeStates slot for the node. Slot 4 gets {-1, -1}, which keeps it off the map
     * and out of the node tab, and raises the count without setting the news bit. Other slots get
     * {node, 0} and set news bit 4, but only while the slot is empty and under the count limit. A
     * slot that is already filled is left unchanged, so repeated calls change nothing.
     */
    private static void unlockNode(int node) {
        if(node == 4 && nodeStates[node] == null) {
            nodeStates[node] = new int[2];
            nodeStates[node][0] = -1;
            nodeStates[node][1] = -1;
            ++nodeStateCount;
        } else if(nodeStates[node] == null && nodeStateCount < nodeInfo.length / 4 - 1) {
            nodeStates[node] = new int[2];
            nodeStates[node][0] = node;
            nodeStates[node][1] = 0;
            ++nodeStateCount;
            dirtyMask |= 4;
        }
    }

    /**
     * Sets the open bit only when the node has no flags yet and its index is inside nodeFlags; a
     * node past the last regular node is ignored.
     */
    private void markNodeOpen(int node) {
        if(node < this.nodeFlags.length && this.nodeFlags[node] == 0) {
            this.nodeFlags[node] = (byte)(this.nodeFlags[node] | 1);
        }
    }

    /**
     * Applies a finished race to the profile and adds its earnings. Bonus races update nodeStates
     * and regular races update nodeFlags. Both paths then save (a quick race saves nothing) before
     * the totals change, so earnings added here reach the save only on the next saveProfile call.
     */
    public final void setStateReady(boolean won) {
        // Cleared first so screen 130 shows only this race's figures.
        this.baseScore = 0;
        this.bonusScore = 0;
        this.upgradeBonusTotal = 0;
        this.isWinScreen = false;
        if(!this.noStats) {
            // Bonus race: a win sets the won bit and adds the node's reward from nodeInfo field 2,
            // and the raced bit is set either way.
            if(GameCanvas.gameEngine.hasBonus) {
                if(won) {
                    if((nodeStates[selectedNode][1] & 2) == 0) {
                        nodeStates[selectedNode][1] |= 2;
                    }
                    this.bonusScore += nodeInfo[(selectedNode << 2) + 2];
                }
                nodeStates[selectedNode][1] |= 4;
            } else {
                if(won) {
                    int place;
                    int statIndex;
                    // Regular race: places 1 to 3 earn reward slot place - 1 of the node's stats
                    // record. Example: node 2 in place 1 reads index 2 * 5 + 2 + 0 = 12. Places
                    // above 3 earn no reward.
                    if((place = GameCanvas.gameEngine.rankPlace) <= 3 && (statIndex = currentNode * recordSize + rewardSlot + (place - 1)) >= 0) {
                        this.bonusScore += this.itemStats[statIndex];
                    }
                    this.nodeFlags[currentNode] |= 8;
                }
                this.nodeFlags[currentNode] |= 4;
            }

            // The upgrade bonus is earned on losses too; for example, equipped upgrade 2 adds
            // 1000.
            this.upgradeBonusTotal += upgradeBonus[selectedIndex];
            // Unlock chain on a win. A bonus win on node 0 with its won bit opens regular node 0.
            // A bonus win on node n > 0 needs regular node n - 1 won, then unlocks bonus slot n +
            // 1 and opens regular node n. A regular win on node 0 unlocks bonus slot 1. A regular
            // win on node n > 0 needs bonus slot n + 1 won, or n equal to 3; it then unlocks slot
            // n + 2 if that slot exists and opens regular node n + 1.
            if(won) {
                if(GameCanvas.gameEngine.hasBonus) {
                    if(currentNode == 0) {
                        if((nodeStates[currentNode][1] & 2) != 0) {
                            this.nodeFlags[0] |= 1;
                        }
                    } else if((this.nodeFlags[currentNode - 1] & 8) != 0) {
                        unlockNode(currentNode + 1);
                        this.markNodeOpen(currentNode);
                    }
                } else if(currentNode == 0) {
                    unlockNode(1);
                } else if(nodeStates[currentNode + 1] != null && (nodeStates[currentNode + 1][1] & 2) != 0 || currentNode == 3) {
                    int nextNode;
                    if((nextNode = currentNode + 2) < nodeInfo.length / 4) {
                        unlockNode(nextNode);
                    }

                    this.markNodeOpen(currentNode + 1);
                }
            }

            this.saveProfile();
            this.saveGame();
        }

        // Runs for quick races too, so those still earn the engine score, while the node reward
        // and the upgrade bonus stay 0.
        this.isWinScreen = won;
        this.baseScore += GameCanvas.gameEngine.totalScore;
        // Example: engine score 1200, reward 500 and upgrade bonus 1000 add 2700 to both the
        // spendable coins in roundBonus and the lifetime totalScore.
        int earned = this.baseScore + this.bonusScore + this.upgradeBonusTotal;
        GameCanvas.gameEngine.roundBonus += earned;
        totalScore += earned;
    }

    /**
     * Leaves a race. It marks the engine unloaded, restarts the hint blink, shows the blank screen
     * 6612 and sets state 2 and runState 7. The action id is then handed to a ScreenLoader thread.
     */
    protected final void returnToMain(int action) {
        GameCanvas.gameEngine.loaded = false;
        blinkEnabled = true;
        blinkOn = true;
        blinkTimer = 40;
        super.transitionDone = false;
        this.onScreenShown(this.createScreen(6612, (ItemList)null));
        super.state = 2;
        super.runState = 7;
        this.requestRepaint();
        (new ScreenLoader(this, action)).start();
    }

    /**
     * The base class builds the screen types it knows, and those are patched by tag below. The
     * switch builds the other types here, and the type is stored in extraHeight, which
     * onScreenShown, dispatchKey and drawOverlay test.
     */
    public final ItemList createScreen(int type, ItemList parent) {
        ItemList screen;
        if((screen = super.createScreen(type, parent)) != null) {
            // Tag 9: the second-last item is rebound to open the help list (1020).
            if(screen.extraHeight == 9) {
                int size = screen.items.size();
                ((Widget)screen.items.elementAt(size - 2)).linked = 1020;
                screen.reset();
            }

            // Tag 4: outside demo mode a new-game item linked 1011 goes first, and help goes above
            // the last two items. A more-games item is added when a URL is set.
            if(screen.extraHeight == 4) {
                if(!GameCanvas.demoMode) {
                    Widget newGame;
                    (newGame = new Widget(0, 58)).linked = 1011;
                    screen.items.insertElementAt(newGame, 0);
                }

                Widget help;
                (help = new Widget(0, 7)).linked = 1020;
                screen.items.insertElementAt(help, screen.items.size() - 2);
                if(GameCanvas.moreGamesUrl != null) {
                    // Overwrites strings 44 and 45 with fixed text; 44 labels the item and 45 is
                    // the prompt of confirm screen 10.
                    uiStrings[44] = "更多游戏";
                    uiStrings[45] = "退出游戏，打开浏览器？";
                    Widget moreGames;
                    (moreGames = new Widget(0, (int[])null, (Object)uiStrings[44])).linked = 18;
                    screen.items.insertElementAt(moreGames, screen.items.size() - 4);
                }

                screen.reset();
            }

            // Tag 7 screens get a back item keyed 61 unless they were opened from the options
            // screen.
            if(screen.extraHeight == 7 && parent != super.optionsScreen) {
                Widget back;
                (back = new Widget(0, 70, (Object)null)).iconIndex = -1;
                back.linked = 61;
                screen.addItemWithKey(back, 61);
                screen.reset();
            }

            return screen;
        }

        System.out.println((new StringBuffer()).append("11111 type :").append(type).toString());
        switch(type) {
        // Yes/no confirm. Type 15 uses string 29, and its yes goes to 4, or to 82 in demo mode.
        // Type 6 uses string 28, and its yes (6) makes handleCommand call returnToMain(4).
        case 6:
        case 15: {
            ItemList confirm = this.createScreen(0, parent);
            Widget yes = new Widget(0, 23, super.mainMenuScreen);
            if(type == 15) {
                confirm.addContent(3, uiStrings[29], false);
                yes.linked = !GameCanvas.demoMode ? 4 : 82;
                confirm.rightCommand = new Widget(10, 24, super.mainMenuScreen);
            } else {
                confirm.addContent(3, uiStrings[28], false);
                yes.linked = 6;
                confirm.rightCommand = new Widget(10, 24, super.optionsScreen);
            }

            confirm.leftCommand = yes;
            confirm.reset();
            screen = confirm;
            break;
        }
        // Hint screen that startLevel shows before a race: the first tutorial picture plus one
        // hint text picked by frameCount.
        case 8: {
            screen = this.createScreen(22, parent);
            screen.flags |= 0x201;
            screen.extraHeight = 8;
            screen.leftHeader = null;
            screen.rightHeader = null;
            Widget picture;
            (picture = new Widget(4, "", (String)"")).content = tutorialImage;
            screen.addItem(picture);
            // Hint index: frameCount 0 and 1 map to themselves and 2 maps to 3. Values from 3 to 8
            // add 2, and 9 or more add 1. Example: frameCount 9 gives 10, the same as frameCount
            // 8.
            int hintIndex = GameCanvas.frameCount;
            if(GameCanvas.frameCount > 2) {
                hintIndex += 2;
                if(GameCanvas.frameCount >= 9) {
                    --hintIndex;
                }
            } else if(GameCanvas.frameCount > 1) {
                ++hintIndex;
            }

            // The replacement of '*' by newlines is stored back into hintTexts; an index past the
            // end of the table leaves the text out.
            if(hintTexts.length > hintIndex) {
                hintTexts[hintIndex] = hintTexts[hintIndex].replace('*', '\n');
                screen.addContent(3, hintTexts[hintIndex], true);
            }

            screen.reset();
            break;
        }
        // Confirm for leaving to the browser: the prompt is string 45 and yes is linked 19.
        case 10:
            (screen = this.createScreen(0, parent)).addContent(3, uiStrings[45], true);
            screen.leftCommand = new Widget(0, 23, super.mainMenuScreen);
            screen.leftCommand.linked = 19;
            screen.rightCommand = new Widget(10, 24, super.mainMenuScreen);
            screen.reset();
            break;
        // Confirm with string 47; yes is linked 81.
        case 20:
            (screen = this.createScreen(0, parent)).addContent(3, uiStrings[47], true);
            screen.leftCommand = new Widget(0, 23, super.mainMenuScreen);
            screen.leftCommand.linked = 81;
            screen.rightCommand = new Widget(10, 24, super.mainMenuScreen);
            screen.reset();
            break;
        // End-of-demo screen with left command 83 and right command 4.
        case 21: {
            ItemList demoEnd = this.createScreen(0, (ItemList)null);
            demoEnd.addContent(3, menuStrings[4].replace('*', '\n'), false);
            demoEnd.leftCommand = new Widget(0, -1, menuStrings[5]);
            demoEnd.leftCommand.linked = 83;
            demoEnd.rightCommand = new Widget(0, 13, (Object)null);
            demoEnd.rightCommand.linked = 4;
            demoEnd.reset();
            screen = demoEnd;
            break;
        }
        // Menu whose items carry keys 1001 to 1006. handleCommand opens the shop for 1001, level
        // select for 1002 and the restart confirm for 1004.
        case 100:
            screen = this.createScreen(0, parent);
            screen.addItemWithKey(new Widget(0, 59, (Object)null), 1001);
            screen.addItemWithKey(new Widget(0, 60, (Object)null), 1003);
            screen.addItemWithKey(new Widget(0, 61, (Object)null), 1004);
            screen.addItemWithKey(new Widget(0, 62, (Object)null), 1005);
            screen.addItemWithKey(new Widget(0, 63, (Object)null), 1006);
            screen.addItemWithKey(new Widget(0, 4, (Object)null), 1002);
            screen.rightCommand = new Widget(10, 14, parent);
            screen.reset();
            break;
        // One item per level, all linked 1000, with the level in index; command 1000 starts that
        // level.
        case 101:
            screen = this.createScreen(0, parent);

            for(int level = 0; level < this.levelCount; ++level) {
                Widget levelItem;
                (levelItem = new Widget(0, -1, (new StringBuffer()).append(GameCanvas.textTable[72]).append(" ").append(level + 1).toString())).linked = 1000;
                levelItem.index = level;
                screen.addItem(levelItem);
            }

            screen.rightCommand = new Widget(10, 14, parent);
            screen.reset();
            break;
        // World map. The profile is reloaded, and the map image is read into slot 7 when
        // startLevel has cleared it.
        case 110: {
            this.loadProfile();
            if(ImageRenderer.images[7] == null) {
                DataInputStream mapStream = new DataInputStream(this.getClass().getResourceAsStream("/w"));

                try {
                    ImageRenderer.readImage(mapStream, 7);
                    mapStream.close();
                } catch (Exception e) {
                    ;
                }
            }

            ItemList map = this.createScreen(0, parent);
            screen = map;
            map.flags |= 0x444;
            Integer noFlags = new Integer(0);
            int entryCount = 0;
            // Sized for every level plus the start entry; only visible entries are written,
            // counted by entryCount.
            menuEntries = new byte[((this.levelCount << 1) + 1) * menuEntrySize];

            // Levels alternate: level 0 is the start entry, odd levels are bonus nodes and even
            // levels regular nodes, both with node = (level - 1) / 2. Example: levels 5 and 6 both
            // map to node 2. Level 0 gives node 0 because integer division rounds toward zero.
            for(int level = 0; level < this.levelCount + 1; ++level) {
                boolean isBonus = level % 2 != 0;
                int node = (level - 1) / 2;
                boolean visible;
                if(level == 0) {
                    visible = true;
                } else if(isBonus) {
                    if(node + 1 != nodeInfo.length / 4) {
                        visible = node == nodeStateCount - 1 && nodeStates[node] != null && (nodeStates[node][1] & 2) == 0 && nodeStates[node][1] >= 0;
                    } else {
                        visible = false;
                    }
                } else {
                    // A regular node is shown once its open bit is set.
                    visible = (this.nodeFlags[node] & 1) != 0;
                }

                if(visible) {
                    menuEntries[entryCount * menuEntrySize] = (byte)level;
                    menuEntries[entryCount * menuEntrySize + 1] = (byte)node;
                    menuEntries[entryCount * menuEntrySize + 2] = (byte)(isBonus ? 1 : 0);
                    // Display state: 8 for the start entry. Otherwise it is 1 when unseen or
                    // unpaid, 2 when open but not won, and 4 when won.
                    int state = 8;
                    if(level != 0) {
                        if(isBonus) {
                            if((nodeStates[node][1] & 1) == 0) {
                                state = 1;
                            } else if((nodeStates[node][1] & 2) == 0) {
                                state = 2;
                            } else {
                                state = 4;
                            }
                        } else if((this.nodeFlags[node] & 2) == 0) {
                            state = 1;
                        } else if((this.nodeFlags[node] & 8) == 0) {
                            state = 2;
                        } else {
                            state = 4;
                        }
                    }

                    menuEntries[entryCount * menuEntrySize + 3] = (byte)state;
                    menuEntries[entryCount * menuEntrySize + 4] = 0;
                    ++entryCount;
                    // Demo mode stops after five entries.
                    if(GameCanvas.demoMode && entryCount > 4) {
                        break;
                    }
                }
            }

            menuEntryCount = entryCount;
            int focusIndex = -1;
            int itemIndex = 0;

            for(int offset = 0; offset < menuEntryCount * menuEntrySize; offset += menuEntrySize) {
                byte level = menuEntries[offset];
                byte node = menuEntries[offset + 1];
                byte state = menuEntries[offset + 3];
                Image statusIcon = null;
                boolean isBonus = menuEntries[offset + 2] == 1;
                String subtitle;
                String title;
                Image icon;
                // Regular rows: the subtitle depends on the whole flag byte. 0 gives the locked
                // text and 1 the entry price with a fixed currency suffix. Anything else gives the
                // best place, shown against the target for every level except 2.
                if(offset != 0 && !isBonus) {
                    title = stageNames[level];
                    icon = getMapIcon(node);
                    switch(this.nodeFlags[node]) {
                    case 0:
                        statusIcon = ImageRenderer.images[9];
                        subtitle = GameCanvas.textTable[34];
                        break;
                    case 1:
                        statusIcon = ImageRenderer.images[9];
                        subtitle = (new StringBuffer()).append(uiStrings[6]).append(this.itemStats[node * recordSize]).append("金币").toString();
                        break;
                    default:
                        statusIcon = ImageRenderer.images[8];
                        if(level == 2) {
                            subtitle = (new StringBuffer()).append(uiStrings[22]).append(" ").append(trickStats[level - 1][1]).toString();
                            break;
                        }
                        subtitle = (new StringBuffer()).append(uiStrings[2]).append(" ").append(trickStats[level - 1][1]).append("/").append(this.itemStats[node * recordSize + targetSlot]).toString();
                        break;
                    }
                } else if(isBonus) {
                    // Bonus rows take title and portrait from the node's character in nodeInfo
                    // field 1. Flags 0 or 1 show the mail icon, exactly 2 shows the tick, and
                    // other values show no status icon.
                    subtitle = nodeNames[node];
                    short character = nodeInfo[(node << 2) + 1];
                    title = nodeTitles[character];
                    icon = ImageRenderer.images[character + 10];
                    switch(nodeStates[node][1]) {
                    case 0:
                    case 1:
                        statusIcon = menuIcons[mailIconIndex];
                        break;
                    case 2:
                        statusIcon = ImageRenderer.images[8];
                        break;
                    default:
                        break;
                    }
                } else {
                    // The start entry uses the player's own portrait and a tick.
                    subtitle = stageTitles[level];
                    title = stageNames[level];
                    icon = ImageRenderer.images[10 + characterIndex];
                    statusIcon = ImageRenderer.images[8];
                }

                // Initial focus goes to the last regular row after index 1 that is not won; when
                // there is none, to the last row.
                if(!isBonus && itemIndex > 1 && state != 4) {
                    focusIndex = itemIndex;
                }

                addMenuItem(map, title, subtitle, icon, statusIcon, itemIndex + 1300, noFlags);
                ++itemIndex;
            }

            if(focusIndex == -1) {
                focusIndex = itemIndex - 1;
            }

            // Copies each visible entry's four node fields plus its entry index. One copy is
            // sorted by y and one by x for dispatchKey.
            this.sortedByY = new short[5 * menuEntryCount];
            int yIndex = 0;

            for(int offset = 0; offset < menuEntryCount * menuEntrySize; offset += menuEntrySize) {
                int dataIndex = menuEntries[offset] << 2;
                this.sortedByY[yIndex++] = this.nodeData[dataIndex];
                this.sortedByY[yIndex++] = this.nodeData[dataIndex + 1];
                this.sortedByY[yIndex++] = this.nodeData[dataIndex + 2];
                this.sortedByY[yIndex++] = this.nodeData[dataIndex + 3];
                this.sortedByY[yIndex++] = (short)(offset / menuEntrySize);
            }

            this.sortByY();
            this.sortedByX = new short[5 * menuEntryCount];
            int xIndex = 0;

            for(int offset = 0; offset < menuEntryCount * menuEntrySize; offset += menuEntrySize) {
                int dataIndex = menuEntries[offset] << 2;
                this.sortedByX[xIndex++] = this.nodeData[dataIndex];
                this.sortedByX[xIndex++] = this.nodeData[dataIndex + 1];
                this.sortedByX[xIndex++] = this.nodeData[dataIndex + 2];
                this.sortedByX[xIndex++] = this.nodeData[dataIndex + 3];
                this.sortedByX[xIndex++] = (short)(offset / menuEntrySize);
            }

            this.sortByX();
            map.rightHeader = null;
            map.leftHeader = null;
            map.posY = 55;
            map.rightCommand = new Widget(10, 14, parent);
            map.reset();
            // Focus is placed on the chosen row, and its soft key is prepared.
            map.focusedItem = (Widget)map.items.elementAt(focusIndex);
            map.selectedIndex = focusIndex;
            this.prepareNodeMenu(map);
            // The scroll starts at level 0's offset with target 0; painting then moves it toward
            // the focused entry's own target.
            if(this.nodeData != null && this.nodeData.length > 0) {
                this.cursorBlinkPhase = 0;
                this.scrollX = 1000 * this.nodeData[0] / 1000;
                this.scrollTarget = 0;
            }
            break;
        }
        // Shop: four tabs built into one list, for tricks (1410, tab 0), upgrades (1450, tab 1),
        // nodes (1500, tab 2) and records (1600, tab 3).
        case 111:
            this.loadProfile();
            (screen = this.createScreen(0, parent)).leftHeader = null;
            screen.rightCommand = new Widget(10, 14, parent);
            screen.footerHeight = 100;
            screen.layout();
            this.buildShopSection(screen, uiStrings[22], menuIcons[0], 1410, 0);
            this.buildShopSection(screen, uiStrings[35], menuIcons[1], 1450, 1);
            this.buildShopSection(screen, uiStrings[36], menuIcons[2], 1500, 2);
            this.buildShopSection(screen, uiStrings[37], menuIcons[3], 1600, 3);
            // Cleared after the tabs have read it, so each news highlight is shown once.
            dirtyMask = 0;
            // The right command carries a new map screen, built now, which also reloads the
            // profile.
            screen.rightCommand = new Widget(10, 68, this.createScreen(110, super.mainMenuScreen));
            screen.reset();

            try {
                DataInputStream levelStream = new DataInputStream(this.getClass().getResourceAsStream("/l1"));
                GameScreen.readBytes(levelStream);
                levelStream.readByte();
                levelStream.close();
            } catch (Exception e) {
                ;
            }
            break;
        // Node detail: marks the node seen and keeps news bit 4 only while another allocated slot
        // is still unseen. The profile is saved before the screen is built.
        case 112: {
            nodeStates[selectedNode][1] |= 1;
            boolean unseen = false;
            dirtyMask &= ~4;

            for(int i = 0; i < nodeStateCount; ++i) {
                if((nodeStates[i][1] & 1) == 0) {
                    unseen = true;
                }
            }

            if(unseen) {
                dirtyMask |= 4;
            }

            this.saveProfile();
            this.saveGame();
            screen = this.createScreen(0, parent);
            screen.flags |= 0x40;
            screen.leftHeader = null;
            screen.posY = 50;
            addMenuItem(screen, this.pendingNodeData[0], this.pendingNodeData[1], this.pendingNodeData[2], this.pendingNodeData[3], 1800, null);
            String description = nodeDescriptions[selectedNode].replace('*', '\n');
            // The description is wrapped 20 pixels narrower, then its lines are shifted left by
            // half that width and recoloured; the width is restored afterwards.
            screen.itemWidth -= 20;
            int firstLine = screen.items != null ? screen.items.size() : 0;
            screen.addContent(3, description, true);

            for(int i = firstLine; i < screen.items.size(); ++i) {
                Widget line = (Widget)screen.items.elementAt(i);
                line.x -= screen.itemWidth >> 1;
                line.colourOverride = 4;
            }

            screen.itemWidth += 20;
            // Left command 1010 starts the bonus race.
            screen.leftCommand = new Widget(0, 65, parent);
            screen.leftCommand.linked = 1010;
            screen.rightCommand = new Widget(10, 14, parent);
            screen.reset();
            break;
        }
        // Name entry: flag 0x100000 makes drawOverlay draw the text field, and command 1007 stores
        // the typed name.
        case 120: {
            ItemList nameScreen = this.createScreen(0, parent);
            nameScreen.flags |= 0x100000;
            nameScreen.addItem(new Widget(4, -1, ImageRenderer.images[10 + characterIndex]));
            Widget label;
            (label = new Widget(2, 49, (Object)null)).fontId = 1;
            nameScreen.addItem(label);
            ((Widget)nameScreen.items.lastElement()).y = 10;
            String[] lines = ItemList.wrapText(uiStrings[14], this.getWidth() - 36);

            for(int i = 0; i < lines.length; ++i) {
                nameScreen.createItem(2, -1, lines[i]);
            }

            nameScreen.leftCommand = new Widget(0, 0, parent);
            nameScreen.leftCommand.linked = 1007;
            nameScreen.rightCommand = new Widget(10, 14, parent);
            TextInput.begin(null, 0, 0, "", nameScreen, true);
            nameScreen.reset();
            screen = nameScreen;
            break;
        }
        // Character select: six portraits in a three-column grid wrapped in a 1700 item.
        // dispatchKey sends arrow keys to the grid, and command 1008 takes the grid's selected
        // index as characterIndex.
        case 121: {
            ItemList characterScreen = this.createScreen(0, parent);
            Widget label;
            (label = new Widget(2, 64, (Object)null)).fontId = 1;
            characterScreen.addItem(label);
            ItemList grid;
            (grid = new ItemList(GameCanvas.screenWidth, characterScreen.viewHeight, null, null)).anchor = 17;
            grid.marginX = 18;
            grid.flags |= 0x30;
            grid.columns = 3;
            Integer noFlags = new Integer(0);
            addMenuItem(grid, (new StringBuffer()).append(uiStrings[41]).append(" 1").toString(), "", ImageRenderer.images[10], null, 1760, noFlags);
            addMenuItem(grid, (new StringBuffer()).append(uiStrings[41]).append(" 2").toString(), "", ImageRenderer.images[11], null, 1761, noFlags);
            addMenuItem(grid, (new StringBuffer()).append(uiStrings[41]).append(" 3").toString(), "", ImageRenderer.images[12], null, 1762, noFlags);
            addMenuItem(grid, (new StringBuffer()).append(uiStrings[42]).append(" 1").toString(), "", ImageRenderer.images[13], null, 1763, noFlags);
            addMenuItem(grid, (new StringBuffer()).append(uiStrings[42]).append(" 2").toString(), "", ImageRenderer.images[14], null, 1764, noFlags);
            addMenuItem(grid, (new StringBuffer()).append(uiStrings[42]).append(" 3").toString(), "", ImageRenderer.images[15], null, 1765, noFlags);
            grid.reset();
            Widget gridItem;
            (gridItem = characterScreen.createItem(7, -1, new Object[]{"", null, grid})).linked = 1700;
            gridItem.y = 0;
            characterScreen.leftCommand = new Widget(0, 15, parent);
            characterScreen.leftCommand.linked = 1008;
            characterScreen.rightCommand = new Widget(10, 14, parent);
            characterScreen.reset();
            screen = characterScreen;
            break;
        }
        // Name confirmation; command 1009 creates and saves the new profile.
        case 122: {
            screen = this.createScreen(0, parent);
            screen.addItem(new Widget(4, -1, ImageRenderer.images[10 + characterIndex]));
            Widget label;
            (label = new Widget(2, 49, (Object)null)).fontId = 1;
            screen.addItem(label);
            ((Widget)screen.items.lastElement()).y = 10;
            screen.addContent(3, this.getPlayerName(super.saveIndex), true);
            screen.leftCommand = new Widget(0, 0, parent);
            screen.leftCommand.linked = 1009;
            screen.rightCommand = new Widget(10, 14, parent);
            screen.reset();
            break;
        }
        // Tutorial list: all three items use key 1021, and the handler picks the page from the
        // list's selected index.
        case 123:
            screen = this.createScreen(0, parent);
            screen.addItemWithKey(new Widget(0, -1, tutorialTitles[0]), 1021);
            screen.addItemWithKey(new Widget(0, -1, tutorialTitles[1]), 1021);
            screen.addItemWithKey(new Widget(0, -1, tutorialTitles[5]), 1021);
            screen.rightCommand = new Widget(10, 14, parent);
            screen.reset();
            break;
        // Notice with menu string 0 and only a left command.
        case 124:
            (screen = this.createScreen(2, parent)).addContent(3, menuStrings[0], true);
            screen.leftCommand = new Widget(10, 0, parent);
            screen.rightCommand = null;
            screen.reset();
            break;
        // Restart confirm; yes (1023) restarts the current level.
        case 126: {
            ItemList restart = this.createScreen(0, parent);
            restart.createItem(2, 52, (Object)null);
            restart.leftCommand = new Widget(10, 23, parent);
            restart.leftCommand.linked = 1023;
            restart.rightCommand = new Widget(10, 24, parent);
            restart.reset();
            screen = restart;
            break;
        }
        // Result screen. Label and value widgets sit in 1810 rows, pushed apart by labelOffset so
        // the labels sit left of the centre and the values right of it.
        case 130: {
            screen = this.createScreen(0, parent);
            int labelOffset = -(GameCanvas.screenWidth / 2 - 18) + 30;
            screen.addContent(2, GameCanvas.gameEngine.hasBonus ? nodeNames[currentNode] : stageNames[GameCanvas.frameCount + 1], true);
            ((Widget)screen.items.lastElement()).fontId = 2;
            Widget resultLabel;
            Widget resultValue;
            // Challenge races show the score, with the goal appended while it is not yet reached:
            // 3 of 5 reads 3/5, and 5 of 5 reads 5. Other races show place string 15 + rankPlace.
            if(GameCanvas.gameEngine.challengeMode > 0) {
                (resultLabel = new Widget(2, (int[])null, (Object)uiStrings[22])).fontId = 1;
                resultLabel.colourOverride = 4;
                resultLabel.x = labelOffset;
                String laps = Integer.toString(GameCanvas.gameEngine.challengeScore);
                if(GameCanvas.gameEngine.challengeScore < GameCanvas.gameEngine.challengeGoal) {
                    laps = (new StringBuffer()).append(laps).append("/").append(Integer.toString(GameCanvas.gameEngine.challengeGoal)).toString();
                }

                (resultValue = new Widget(2, (int[])null, (Object)laps)).fontId = 1;
                resultValue.colourOverride = 8;
                resultValue.x = -labelOffset;
            } else {
                (resultLabel = new Widget(2, (int[])null, (Object)uiStrings[15])).fontId = 1;
                resultLabel.colourOverride = 4;
                resultLabel.x = labelOffset;
                (resultValue = new Widget(2, (int[])null, (Object)uiStrings[15 + GameCanvas.gameEngine.rankPlace])).fontId = 1;
                resultValue.colourOverride = 8;
                resultValue.x = -labelOffset;
            }

            addMenuItem(screen, resultLabel, resultValue, null, null, 1810, null);
            ((Widget)screen.items.lastElement()).fontId = 1;
            screen.addContent(2, "", true);
            ((Widget)screen.items.lastElement()).fontId = 2;
            Widget scoreLabel;
            (scoreLabel = new Widget(2, (int[])null, (Object)uiStrings[22])).fontId = 1;
            scoreLabel.colourOverride = 4;
            scoreLabel.x = labelOffset;
            Widget scoreValue;
            (scoreValue = new Widget(2, (int[])null, (Object)(new StringBuffer()).append("").append(this.baseScore).toString())).fontId = 1;
            scoreValue.colourOverride = 8;
            scoreValue.x = -labelOffset;
            addMenuItem(screen, scoreLabel, scoreValue, null, null, 1810, null);
            Widget scoreRow;
            (scoreRow = (Widget)screen.items.lastElement()).fontId = 1;
            scoreRow.y = 5;
            Widget bonusLabel;
            (bonusLabel = new Widget(2, (int[])null, uiStrings[23])).fontId = 1;
            bonusLabel.colourOverride = 4;
            bonusLabel.x = labelOffset;
            // The upgrade bonus is appended after a plus sign only when it is above 0, e.g.
            // 500+1000.
            Widget bonusValue;
            (bonusValue = new Widget(2, (int[])null, (new StringBuffer()).append(Integer.toString(this.bonusScore)).append(this.upgradeBonusTotal > 0 ? (new StringBuffer()).append("+").append(Integer.toString(this.upgradeBonusTotal)).toString() : "").toString())).fontId = 1;
            bonusValue.colourOverride = 8;
            bonusValue.x = -labelOffset;
            addMenuItem(screen, bonusLabel, bonusValue, null, null, 1810, null);
            ((Widget)screen.items.lastElement()).fontId = 1;
            Widget totalLabel;
            (totalLabel = new Widget(2, (int[])null, uiStrings[24])).fontId = 1;
            totalLabel.colourOverride = 4;
            totalLabel.x = labelOffset;
            Widget totalValue;
            (totalValue = new Widget(2, (int[])null, (new StringBuffer()).append("").append(this.baseScore + this.bonusScore + this.upgradeBonusTotal).toString())).fontId = 1;
            totalValue.colourOverride = 8;
            totalValue.x = -labelOffset;
            addMenuItem(screen, totalLabel, totalValue, null, null, 1810, null);
            ((Widget)screen.items.lastElement()).fontId = 1;
            String message;
            // String 25 for frameCount up to 3, string 26 after that.
            if(GameCanvas.frameCount <= 3) {
                message = uiStrings[25];
            } else {
                message = uiStrings[26];
            }

            Widget lastRow = (Widget)screen.items.lastElement();
            screen.addContent(3, message, true);
            ((Widget)screen.items.lastElement()).fontId = 0;
            screen.layout();
            screen.reset();
            screen.computeContentHeight();
            // The row before the message gets a y that pushes the message to the bottom of the
            // view, based on the measured content height.
            lastRow.y = screen.viewHeight - screen.contentHeight - 6 + screen.posY;
            boolean canBuy = false;

            // canBuy is true when an unowned upgrade, or an unowned trick in the first half of
            // trickBought, costs no more than the current coins.
            for(int i = 0; i < upgradeBought.length; ++i) {
                if(upgradeBought[i] != 1 && upgradeCosts[i << 1] <= GameCanvas.gameEngine.roundBonus) {
                    canBuy = true;
                }
            }

            for(int i = 0; i < trickBought.length >> 1; ++i) {
                if(trickBought[i] != 1 && trickPrices[i] <= GameCanvas.gameEngine.roundBonus) {
                    canBuy = true;
                }
            }

            // Win: one command, linked 1030 (shop prompt) when something is affordable and the
            // final stage is not unlocked, else 1025. Loss: retry on the left through the restart
            // confirm (17), and the shop prompt or the map on the right.
            if(this.isWinScreen) {
                GameCanvas.finalStageUnlocked = GameCanvas.gameEngine.finalStageReached;
                screen.leftCommand = new Widget(0, 6, parent);
                screen.leftCommand.linked = canBuy && !GameCanvas.finalStageUnlocked ? 1030 : 1025;
            } else {
                screen.leftCommand = new Widget(0, 5, parent);
                screen.leftCommand.linked = 17;
                screen.rightCommand = new Widget(0, 68, parent);
                screen.rightCommand.linked = canBuy ? 1030 : 1025;
            }

            screen.reset();
            break;
        }
        // Shop prompt after a race: left 1032 opens the shop, and right 1025 goes on to the map.
        case 135: {
            (screen = this.createScreen(0, parent)).addContent(2, uiStrings[34], true);
            ((Widget)screen.items.lastElement()).fontId = 2;
            screen.addContent(2, "", true);
            String message = uiStrings[32];
            screen.addContent(2, "", true);
            Widget spacer = (Widget)screen.items.lastElement();
            screen.addContent(3, message, true);
            ((Widget)screen.items.lastElement()).fontId = 0;
            screen.layout();
            screen.reset();
            screen.computeContentHeight();
            // The spacer's y pushes the message to the bottom of the view, as on the result
            // screen.
            spacer.y = screen.viewHeight - screen.contentHeight - 6 + screen.posY;
            screen.leftCommand = new Widget(0, 23, parent);
            screen.leftCommand.linked = 1032;
            screen.rightCommand = new Widget(0, 24, parent);
            screen.rightCommand.linked = 1025;
            screen.reset();
            break;
        }
        // Second hint screen, with the second picture. Its index is frameCount + 1, plus one more
        // above frameCount 1. Example: frameCount 2 gives 4, next to the 3 that screen 8 uses.
        case 6611: {
            screen = this.createScreen(22, parent);
            screen.flags |= 0x201;
            screen.extraHeight = 6611;
            screen.leftHeader = null;
            screen.rightHeader = null;
            Widget picture;
            (picture = new Widget(4, "", (String)"")).content = tutorialImage2;
            screen.addItem(picture);
            int hintIndex = GameCanvas.frameCount + 1;
            if(GameCanvas.frameCount > 1) {
                ++hintIndex;
            }

            if(hintTexts.length > hintIndex) {
                hintTexts[hintIndex] = hintTexts[hintIndex].replace('*', '\n');
                screen.addContent(3, hintTexts[hintIndex], true);
            }

            screen.reset();
            break;
        }
        // Blank screen that returnToMain shows while the menus load; drawOverlay blinks the hint
        // line on it.
        case 6612: {
            screen = this.createScreen(22, parent);
            screen.flags |= 0x201;
            screen.extraHeight = 6612;
            screen.leftHeader = null;
            screen.rightHeader = null;
            screen.reset();
            break;
        }
        default:
            break;
        }

        // The tag lets later code tell the screen type apart.
        if(screen != null) {
            screen.extraHeight = type;
        }

        return screen;
    }

    /**
     * Builds {subtitle, icon, status icon, title, Integer flags} for a shop row. The section is id
     * - index; for example, id 1452 with index 2 is section 1450. trickBought and trickStage are
     * created on first use.
     */
    private Object[] getShopRow(int index, int id) {
        Image statusIcon = null;
        boolean mastered = false;
        int rowFlags = 0;
        int section = id - index;
        if(trickBought == null) {
            trickBought = new byte[trickData.length / 9];
        }

        if(trickStage == null) {
            trickStage = new byte[trickData.length / 9];
        }

        int state;
        String subtitle;
        Image icon;
        String title;
        switch(section) {
        case 1410: {
            mastered = trickStage[index] >= 7;
            // Same price rule as command 1203. Example: with one extra trick owned, tricks from
            // index 4 on cost trickPrices[2].
            int price = index < 4 ? trickPrices[0] : trickPrices[this.extraTrickCount + 1];
            state = trickBought[index];
            title = trickNames[index];
            // Owned trick: mastered rows get flag 1 and 100%, the others flag 2 and stage * 15%,
            // e.g. stage 3 reads 45%.
            if(state == 1) {
                if(mastered) {
                    rowFlags = 1;
                    subtitle = (new StringBuffer()).append("100% ").append(uiStrings[5]).toString();
                } else {
                    rowFlags = 2;
                    subtitle = (new StringBuffer()).append(trickStage[index] * 15).append("% ").append(uiStrings[5]).toString();
                }
            } else if(index >= 4 && !this.basicTricksDone) {
                // Later tricks show the locked text until all four basic tricks are owned.
                subtitle = uiStrings[33];
            } else {
                subtitle = (new StringBuffer()).append(uiStrings[6]).append(": ").append(price).append(" ").append(uiStrings[4]).toString();
            }

            icon = menuIcons[0];
            break;
        }
        case 1450: {
            int price = upgradeCosts[index << 1];
            state = upgradeBought[index];
            int separator;
            // Descriptions may hold title|suffix: "Name|extra" gives title Name and suffix extra.
            // Without a bar the suffix is empty.
            String suffix = (separator = upgradeDescriptions[index].indexOf("|")) < 0 ? "" : upgradeDescriptions[index].substring(separator + 1);
            // The equipped upgrade gets flag 8 and string 38 plus the suffix. An owned one shows
            // only the suffix, and an unowned one its price.
            if(index == selectedIndex) {
                rowFlags = 8;
                subtitle = separator < 0 ? uiStrings[38] : (new StringBuffer()).append(uiStrings[38]).append(" ").append(suffix).toString();
            } else {
                subtitle = state != 1 ? (new StringBuffer()).append(uiStrings[6]).append(" ").append(price).append(" ").append(uiStrings[4]).toString() : (separator < 0 ? "" : suffix);
            }

            // Falls back to the vehicle icon when no icon was loaded for this upgrade.
            if(index < upgradeIcons.length && upgradeIcons[index] != null) {
                icon = upgradeIcons[index];
            } else {
                icon = menuIcons[1];
            }

            title = separator < 0 ? upgradeDescriptions[index] : upgradeDescriptions[index].substring(0, separator);
            break;
        }
        // Node rows read nodeStates at the row index. Portrait and subtitle come from the node's
        // character and the title from the node name; the status is a tick when won and the mail
        // icon otherwise.
        case 1500: {
            int[] nodeState = nodeStates[index];
            int node = nodeState[0];
            short character = nodeInfo[(node << 2) + 1];
            icon = ImageRenderer.images[character + 10];
            state = nodeState[1];
            subtitle = nodeTitles[character];
            title = nodeNames[node];
            if((state & 2) != 0) {
                statusIcon = ImageRenderer.images[8];
                break;
            }
            statusIcon = menuIcons[mailIconIndex];
            break;
        }
        case 1550:
            title = GameCanvas.textTable[61];
            subtitle = uiStrings[40];
            state = 0;
            icon = null;
            break;
        default:
            subtitle = "";
            icon = null;
            state = 0;
            title = "";
            break;
        }

        // Tricks and upgrades: the lock for unowned, the tick for owned and the recoloured tick
        // for a mastered trick.
        if(section == 1450 || section == 1410) {
            switch(state) {
            case 0:
                statusIcon = ImageRenderer.images[9];
                break;
            case 1:
                if(mastered) {
                    statusIcon = recoloredIcons[0];
                    break;
                }
                statusIcon = ImageRenderer.images[8];
                break;
            default:
                statusIcon = ImageRenderer.images[9];
                break;
            }
        }

        return new Object[]{subtitle, icon, statusIcon, title, new Integer(rowFlags)};
    }

    /**
     * Creates a type-7 row whose content is {title, subtitle, icon, status icon, flags}.
     * drawFocusBox, refreshMenuItems and screen 112 read this layout by position.
     */
    private static void addMenuItem(ItemList list, Object title, Object subtitle, Object icon, Object statusIcon, int id, Object flags) {
        Widget item;
        (item = list.createItem(7, -1, new Object[]{title, subtitle, icon, statusIcon, flags})).linked = id;
        item.y = 3;
    }

    /**
     * Builds one shop tab: a section list filled according to the section id, then a tab row
     * linked 1400 + tabIndex whose content is {title, icon strip, section list, flags}.
     */
    private void buildShopSection(ItemList parentList, Object title, Object icon, int sectionId, int tabIndex) {
        ItemList section = new ItemList(GameCanvas.screenWidth, parentList.viewHeight, null, null);
        section.flags |= 1;
        section.anchor = 17;
        // Rows are offset by half the main menu item width plus the 18-pixel margin.
        section.marginX = (super.mainMenuScreen.itemWidth >> 1) + 18;
        switch(sectionId) {
        // Recounts the extra tricks first so the prices in the rows are current, and clears
        // basicTricksDone if any of tricks 0 to 3 is unowned.
        case 1410:
            this.basicTricksDone = true;
            this.extraTrickCount = 0;

            for(int i = 4; i < trickNames.length; ++i) {
                if(trickBought[i] == 1) {
                    ++this.extraTrickCount;
                }
            }

            for(int i = 0; i < trickNames.length; ++i) {
                // A trick whose field 6 equals its own index is left out of the list.
                if(i != trickData[i * 9 + 6]) {
                    Object[] row = this.getShopRow(i, sectionId + i);
                    if(i < 4 && trickBought[i] != 1) {
                        System.out.println("Has not all basic tricks activated");
                        this.basicTricksDone = false;
                    }
                    addMenuItem(section, row[3], row[0], row[1], row[2], sectionId + i, row[4]);
                }
            }
            break;
        case 1450:
            for(int i = 0; i < this.upgradeTypeCount; ++i) {
                Object[] row = this.getShopRow(i, sectionId + i);
                addMenuItem(section, row[3], row[0], row[1], row[2], sectionId + i, row[4]);
            }
            break;
        case 1500:
            // Node rows are listed newest slot first with slot 4 skipped, the order that
            // refreshMenuItems maps back.
            for(int i = nodeStateCount - 1; i >= 0; --i) {
                if(i != 4) {
                    Object[] row = this.getShopRow(i, sectionId + i);
                    addMenuItem(section, row[3], row[0], row[1], row[2], sectionId + i, row[4]);
                }
            }
            break;
        case 1550:
            addMenuItem(section, GameCanvas.textTable[61], uiStrings[40], null, null, sectionId, null);
            break;
        // Records tab: total earnings, best racers by name from trickNames, best score, then best
        // times per level.
        case 1600:
            section.flags |= 0x180;
            section.addContent(2, (new StringBuffer()).append(uiStrings[7]).append(": ").append(totalScore).toString(), true);
            ((Widget)section.items.lastElement()).colourOverride = 20;
            ((Widget)section.items.lastElement()).x = -(super.mainMenuScreen.itemWidth >> 1);
            ((Widget)section.items.lastElement()).fontId = 1;
            section.addContent(2, "", true);
            ((Widget)section.items.lastElement()).y = 10;
            section.addContent(2, (new StringBuffer()).append(uiStrings[8]).append(":").toString(), true);
            ((Widget)section.items.lastElement()).colourOverride = 20;
            ((Widget)section.items.lastElement()).x = -(super.mainMenuScreen.itemWidth >> 1);
            ((Widget)section.items.lastElement()).fontId = 1;

            for(int i = 0; i < GameCanvas.gameEngine.bestRacers.length; ++i) {
                section.addContent(2, trickNames[GameCanvas.gameEngine.bestRacers[i]], true);
                ((Widget)section.items.lastElement()).fontId = 1;
            }

            section.addContent(2, "", true);
            ((Widget)section.items.lastElement()).y = 10;
            section.addContent(2, (new StringBuffer()).append(uiStrings[9]).append(": ").append(GameCanvas.gameEngine.bestScore).toString(), true);
            ((Widget)section.items.lastElement()).colourOverride = 20;
            ((Widget)section.items.lastElement()).x = -(super.mainMenuScreen.itemWidth >> 1);
            ((Widget)section.items.lastElement()).fontId = 1;
            section.addContent(2, "", true);
            ((Widget)section.items.lastElement()).y = 10;
            section.addContent(2, (new StringBuffer()).append(uiStrings[10]).append(":").toString(), true);
            ((Widget)section.items.lastElement()).colourOverride = 20;
            ((Widget)section.items.lastElement()).x = -(super.mainMenuScreen.itemWidth >> 1);
            ((Widget)section.items.lastElement()).fontId = 1;
            section.addContent(2, "", true);
            ((Widget)section.items.lastElement()).y = 10;

            for(int i = 0; i < trickStats.length; ++i) {
                // Lists only odd levels other than 1, 9 and 13 that have a recorded time and a
                // best place of 3 or better.
                if(i != 1 && i != 9 && i != 13 && i % 2 != 0 && trickStats[i][0] > 0 && trickStats[i][1] <= 3) {
                    // time * 70 / 1000 gives whole seconds, shown as m:ss. Example: 2000 gives 140
                    // seconds, shown as 2:20, and 1300 gives 91, shown as 1:31.
                    int seconds = trickStats[i][0] * 70 / 1000;
                    int minutes = seconds / 60;
                    int remainder = seconds % 60;
                    String line = (new StringBuffer()).append(minutes).append(":").append(remainder < 10 ? "0" : "").append(remainder).append(" ").append(uiStrings[11]).append(" ").append(trickStats[i][1]).toString();
                    // Level i uses the icon of node (i + 1) / 2 - 1 and the name of stage i + 1;
                    // for example, level 3 uses node 1's icon.
                    Image stageIcon = getMapIcon((i + 1) / 2 - 1);
                    addMenuItem(section, stageNames[i + 1], line, stageIcon, null, sectionId, null);
                }
            }
            break;
        default:
            break;
        }

        section.reset();
        // Flag 4 marks a tab whose news bit is set.
        int rowFlags = 0;
        if((dirtyMask & 1 << tabIndex) != 0) {
            rowFlags = 4;
        }

        Widget tab;
        (tab = parentList.createItem(7, -1, new Object[]{title, icon, section, new Integer(rowFlags)})).linked = tabIndex + 1400;
        tab.y = 0;
    }

    /**
     * Rebuilds the row contents of one section in place after a change. For the trick section it
     * also recomputes basicTricksDone and appends the later tricks once the basic ones are
     * complete. Scanning node rows sets news bit 4 when a listed node is unseen.
     */
    private void refreshMenuItems(int sectionId) {
        boolean unseen = false;

        for(int i = 0; i < super.currentScreen.items.size(); ++i) {
            Widget tab = (Widget)super.currentScreen.items.elementAt(i);
            ItemList section = (ItemList)((Object[])tab.content)[2];
            if(tab.linked >= 1400 && tab.linked <= 1409) {
                if(tab.linked == 1400 && sectionId == 1410) {
                    this.basicTricksDone = true;
                }

                // The records tab (1403) is skipped.
                if(tab.linked != 1403) {
                    for(int row = 0; row < section.items.size(); ++row) {
                        Widget item = (Widget)section.items.elementAt(row);
                        Object[] content = (Object[])item.content;
                        int index = row;
                        if(item.linked >= 1500 && item.linked <= 1549) {
                            // Node rows are listed in reverse without slot 4, so row r shows state
                            // size - r - 1, or one more from slot 4 on.
                            index = section.items.size() - index - 1;
                            if(index >= 4) {
                                ++index;
                            }
                            if((nodeStates[index][1] & 1) == 0) {
                                unseen = true;
                            }
                        }

                        // A row is rebuilt only when its id minus its index gives the requested
                        // section; node rows use the mapped index.
                        if(item.linked - index == sectionId) {
                            Object[] rowData = this.getShopRow(index, item.linked);
                            // The shop row array is reordered into the content layout {title,
                            // subtitle, icon, status}.
                            content[1] = rowData[0];
                            content[2] = rowData[1];
                            content[3] = rowData[2];
                            content[0] = rowData[3];
                            if(item.linked >= 1410 && item.linked <= 1449) {
                                if(row < 4 && trickBought[row] != 1) {
                                    this.basicTricksDone = false;
                                }

                                // When the list still holds only the four basic rows and all of
                                // them are now owned, the later tricks are appended.
                                if(row == 3 && this.basicTricksDone && section.items.size() == 4) {
                                    for(int extra = 4; extra < trickNames.length; ++extra) {
                                        if(extra != trickData[extra * 9 + 6]) {
                                            Object[] extraRow = this.getShopRow(extra, sectionId + extra);
                                            addMenuItem(section, extraRow[3], extraRow[0], extraRow[1], extraRow[2], sectionId + extra, extraRow[4]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if(unseen) {
            dirtyMask |= 4;
        }
    }

    /**
     * Runs the base handling first, then acts on the linked id of the chosen widget.
     */
    public final void handleCommand(Widget item, ItemList list) {
        super.handleCommand(item, list);
        if(item == null) {
            return;
        }

        switch(item.linked) {
        case 6:
            this.returnToMain(4);
            return;
        // Shop action key. The focused row of the focused tab decides whether an upgrade, trick,
        // race or node is handled, and the profile is saved afterwards in each case.
        case 1203: {
            ItemList section = (ItemList)((Object[])list.focusedItem.content)[2];
            if(section.focusedItem != null) {
                Object[] content = (Object[])section.focusedItem.content;
                if(section.focusedItem.linked >= 1450 && section.focusedItem.linked <= 1499) {
                    int upgrade = section.focusedItem.linked - 1450;
                    // In demo mode an upgrade can only be equipped, and only when its status icon
                    // is the tick, that is, when it is owned.
                    if(GameCanvas.demoMode) {
                        if(content[3] == ImageRenderer.images[8]) {
                            selectedIndex = upgrade;
                        } else {
                            this.messageShown = true;
                            this.messageTimer = 10;
                            this.messageText = menuStrings[1];
                        }
                    } else {
                        // Buying marks the upgrade owned, takes the price from the coins, equips
                        // it and removes the action key. An owned upgrade, recognised by its tick,
                        // is equipped instead; otherwise the not-enough message flashes.
                        if(upgradeBought[upgrade] < 1 && GameCanvas.gameEngine.roundBonus >= upgradeCosts[upgrade << 1]) {
                            upgradeBought[upgrade] = 1;
                            GameCanvas.gameEngine.roundBonus -= upgradeCosts[upgrade << 1];
                            selectedIndex = upgrade;
                            super.currentScreen.leftCommand = null;
                            super.currentScreen.updateSoftKeys();
                            this.requestRepaint();
                        } else if(content[3] == ImageRenderer.images[8]) {
                            selectedIndex = upgrade;
                            super.currentScreen.leftCommand = null;
                            super.currentScreen.updateSoftKeys();
                        } else {
                            this.messageShown = true;
                            this.messageTimer = 10;
                            this.messageText = uiStrings[0];
                        }
                        this.refreshMenuItems(1450);
                    }
                }

                if(section.focusedItem.linked >= 1410 && section.focusedItem.linked <= 1449) {
                    int trick = section.focusedItem.linked - 1410;
                    if(GameCanvas.demoMode) {
                        this.messageShown = true;
                        this.messageTimer = 10;
                        this.messageText = menuStrings[1];
                    } else {
                        // Must use the same price rule as getShopRow, or the shown and charged
                        // prices differ.
                        int price = trick < 4 ? trickPrices[0] : trickPrices[this.extraTrickCount + 1];
                        // The purchase is refused when a later trick is still locked, the trick is
                        // already owned or the coins fall short. The first case shows the locked
                        // text and the others the not-enough text.
                        if(trick >= 4 && !this.basicTricksDone || trickBought[trick] != 0 || GameCanvas.gameEngine.roundBonus < price) {
                            this.messageShown = true;
                            this.messageTimer = 10;
                            if(trick >= 4 && !this.basicTricksDone) {
                                this.messageText = uiStrings[33];
                            } else {
                                this.messageText = uiStrings[0];
                            }
                        } else {
                            trickBought[trick] = 1;
                            GameCanvas.gameEngine.roundBonus -= price;
                            // Raising the count moves the next later trick to the next price
                            // entry.
                            if(trick >= 4) {
                                ++this.extraTrickCount;
                            }
                            super.currentScreen.leftCommand = null;
                            super.currentScreen.updateSoftKeys();
                            this.requestRepaint();
                        }
                        this.refreshMenuItems(1410);
                    }
                }

                // Row 1550 starts a race with frameCount 0 on a new engine without bonus.
                if(section.focusedItem.linked >= 1550 && section.focusedItem.linked <= 1599 && section.focusedItem.linked - 1550 == 0) {
                    GameCanvas.frameCount = 0;
                    this.startLevel();
                    GameCanvas.gameEngine.hasBonus = false;
                }

                // Node rows: slot = linked - 1500. The row content becomes the header of screen
                // 112; in demo mode, slots 3 and above show the notice instead.
                if(section.focusedItem.linked >= 1500 && section.focusedItem.linked <= 1549) {
                    int tabIndex = section.focusedItem.linked - 1500;
                    this.refreshMenuItems(1500);
                    this.pendingNodeData = (Object[])section.focusedItem.content;
                    selectedNode = nodeStates[tabIndex][0];
                    currentNode = tabIndex;
                    if(GameCanvas.demoMode && tabIndex + 1 >= 4) {
                        this.onScreenShown(this.createScreen(124, super.currentScreen));
                    } else {
                        this.onScreenShown(this.createScreen(112, super.currentScreen));
                    }
                }

                this.saveProfile();
                this.saveGame();
            }
        }
        // falls through to the vibration check
        case 9:
            // The vibrate duration is in milliseconds.
            if(item.getIndex() == 1) {
                DeviceManager.getDisplay().vibrate(1000);
                return;
            }
            break;
        case 12:
            this.loadProfile();
            // A stored profile continues on the map only when the slot's blob exists, does not
            // start with -1 and marks a finished setup. Otherwise the character select starts a
            // new profile.
            if(super.saveBlobs != null && super.saveBlobs.length >= 1 && super.saveBlobs[super.saveIndex] != null && super.saveBlobs[super.saveIndex].length != 0
                    && super.saveBlobs[super.saveIndex][0] != -1 && this.hasSavedProfile) {
                this.onScreenShown(this.createScreen(110, list));
                return;
            }
            this.onScreenShown(this.createScreen(121, list));
            return;
        case 17:
        case 1004:
            this.onScreenShown(this.createScreen(126, list));
            return;
        case 62:
            this.initNewProfile();
            return;
        // Level select: the chosen index becomes frameCount, with indices above 7 moved up by one
        // (8 becomes 9). An even frameCount means a bonus race on node frameCount / 2.
        case 1000:
            if(item.linked == 1000) {
                GameCanvas.frameCount = item.index;
            }
            GameCanvas.gameEngine.hasBonus = false;
            if(GameCanvas.frameCount > 7) {
                ++GameCanvas.frameCount;
            }
            // startLevel replaces gameEngine, so the race flags below are set on the new engine.
            this.startLevel();
            GameCanvas.gameEngine.hasBonus = GameCanvas.frameCount % 2 == 0;
            currentNode = GameCanvas.frameCount / 2;
            if(GameCanvas.gameEngine.hasBonus) {
                int infoIndex = GameCanvas.frameCount / 2 << 2;
                GameCanvas.gameEngine.bonusType = (byte)nodeInfo[infoIndex + 3];
                return;
            }
            break;
        case 1001:
            this.onScreenShown(this.createScreen(111, list));
            return;
        case 1002:
            this.onScreenShown(this.createScreen(101, list));
            return;
        case 1003:
            this.onScreenShown(this.createScreen(102, list));
            return;
        case 1007:
            super.playerNames[super.saveIndex] = TextInput.getResult();
            this.onScreenShown(this.createScreen(122, list));
            return;
        // The grid's selected index is the portrait index, 0 to 5.
        case 1008:
            characterIndex = (byte)((ItemList)((Object[])list.focusedItem.content)[2]).selectedIndex;
            this.onScreenShown(this.createScreen(120, list));
            return;
        // Finishes a new profile: resets progress, marks the setup complete, saves, and opens the
        // detail screen of the node in slot 0.
        case 1009: {
            this.initNewProfile();
            this.hasSavedProfile = true;
            this.saveProfile();
            this.saveGame();
            Object[] row = this.getShopRow(0, 1500);
            this.pendingNodeData = new Object[]{row[3], row[0], row[1], row[2], row[4]};
            selectedNode = nodeStates[0][0];
            this.onScreenShown(this.createScreen(112, super.mainMenuScreen));
            return;
        }
        // Starts the bonus race of the detail screen, taking the level from nodeInfo field 0 and
        // bonusType from field 3.
        case 1010: {
            int infoIndex = selectedNode << 2;
            GameCanvas.frameCount = nodeInfo[infoIndex];
            this.noStats = false;
            currentNode = selectedNode;
            this.startLevel();
            GameCanvas.gameEngine.hasBonus = true;
            GameCanvas.gameEngine.bonusType = (byte)nodeInfo[infoIndex + 3];
            return;
        }
        // Quick race: with no open node it runs node 0, otherwise a random node capped at 7.
        // frameCount 1 + 2 * node is that node's regular level minus one; for example, node 2
        // gives 5, for level 6. noStats keeps the result out of the profile.
        case 1011: {
            this.loadProfile();
            if(this.nodeFlags == null) {
                this.initNewProfile();
            }

            int opened = 0;
            for(int i = 0; i < this.nodeFlags.length; ++i) {
                if((this.nodeFlags[i] & 1) != 0) {
                    ++opened;
                }
            }

            int node;
            if(opened == 0) {
                node = 0;
            } else if((node = GameScreen.nextRandom(4)) > 7) {
                node = 7;
            }

            GameCanvas.frameCount = 1 + (node << 1);
            this.startLevel();
            GameCanvas.gameEngine.hasBonus = false;
            currentNode = node;
            this.noStats = true;
            return;
        }
        case 1013:
            this.returnToMain(110);
            return;
        case 1020:
            this.onScreenShown(this.createScreen(123, list));
            return;
        case 1021: {
            int page = list.selectedIndex;
            // Set and repainted first so the waiting line shows while up to eight pictures load; a
            // failed read leaves the remaining pictures null.
            showingTutorial = true;
            this.requestRepaint();
            ItemList tutorial = this.createScreen(2, list);
            tutorial.flags |= 0x380;
            tutorial.marginX = 18;
            String[] lines = tutorialPages[page];
            Image[] pictures = new Image[10];

            try {
                for(int i = 0; i < 8; ++i) {
                    DataInputStream pictureStream = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/tutorial").append(i + 1).append("").toString()));
                    pictures[i] = ImageRenderer.readImage(pictureStream, -1);
                    pictureStream.close();
                }
            } catch (Exception e) {
                ;
            }

            // Each line may get a heading from tutorialTitles and a picture from its id, followed
            // by the text and a spacer 10 pixels lower.
            for(int i = 0; i < lines.length; ++i) {
                if(tutorialTextIds[page][i] > -1) {
                    tutorial.addContent(3, tutorialTitles[tutorialTextIds[page][i]], true);
                    ((Widget)tutorial.items.lastElement()).fontId = 2;
                }

                if(tutorialImageIds[page][i] > -1) {
                    Widget picture;
                    (picture = new Widget(4, -1, pictures[tutorialImageIds[page][i]])).y = 0;
                    // Picture x = width / 2 - 130, e.g. -10 on a 240-pixel screen.
                    picture.x = -20 + ((this.getWidth() >> 1) - 110);
                    tutorial.addItem(picture);
                }

                tutorial.addContent(3, lines[i], true);
                tutorial.addContent(3, "", true);
                ((Widget)tutorial.items.lastElement()).y = 10;
            }

            tutorial.rightCommand = new Widget(10, 14, list);
            tutorial.reset();
            this.onScreenShown(tutorial);
            showingTutorial = false;
            return;
        }
        // Restart runs the same frameCount again and sets the race flags from it, as level select
        // does.
        case 1023:
            this.startLevel();
            item.content = super.currentScreen;
            GameCanvas.gameEngine.hasBonus = GameCanvas.frameCount % 2 == 0;
            currentNode = GameCanvas.frameCount / 2;
            if(GameCanvas.gameEngine.hasBonus) {
                int infoIndex = GameCanvas.frameCount / 2 << 2;
                GameCanvas.gameEngine.bonusType = (byte)nodeInfo[infoIndex + 3];
                return;
            }
            break;
        // After the result: if the final stage was reached, slot 8 is created already seen, the
        // count is set to 9 and its detail screen opens. Otherwise the map opens.
        case 1025:
            if(GameCanvas.finalStageUnlocked) {
                nodeStates[8] = new int[2];
                nodeStates[8][0] = 8;
                nodeStates[8][1] = 0;
                nodeStateCount = 9;
                dirtyMask |= 4;
                nodeStates[8][1] |= 1;
                Object[] row = this.getShopRow(8, 1508);
                this.pendingNodeData = new Object[]{row[3], row[0], row[1], row[2], row[4]};
                selectedNode = 8;
                this.onScreenShown(this.createScreen(112, super.mainMenuScreen));
                return;
            }
            this.onScreenShown(this.createScreen(110, super.mainMenuScreen));
            return;
        case 1030:
            this.onScreenShown(this.createScreen(135, super.mainMenuScreen));
            return;
        case 1032:
            this.onScreenShown(this.createScreen(111, super.mainMenuScreen));
            return;
        case 1201:
            this.onScreenShown(this.createScreen(110, list));
            return;
        // Map selection. Entry 0 opens the shop; other entries set frameCount = level - 1.
        case 1202: {
            int selected = list.selectedIndex;
            System.out.println((new StringBuffer()).append("selected index=").append(selected).toString());
            if(selected == 0) {
                this.onScreenShown(this.createScreen(111, list));
                break;
            }

            int entry = list.selectedIndex;
            byte level = menuEntries[menuEntrySize * entry];
            byte node = menuEntries[menuEntrySize * entry + 1];
            GameCanvas.frameCount = menuEntries[menuEntrySize * entry] - 1;
            boolean isBonus = menuEntries[menuEntrySize * entry + 2] == 1;
            currentNode = node;
            // Unpaid regular node. When it is only open (flags exactly 1) and affordable, the
            // price is paid and the bought bit set. The row then shows the tick and stage title,
            // and the entry state becomes 2; otherwise the not-enough text flashes.
            if(!isBonus && (this.nodeFlags[node] & 2) == 0) {
                if(this.nodeFlags[node] == 1 && GameCanvas.gameEngine.roundBonus >= this.itemStats[node * recordSize]) {
                    int price = this.itemStats[node * recordSize];
                    GameCanvas.gameEngine.roundBonus -= price;
                    this.nodeFlags[node] |= 2;
                    Object[] content = (Object[])list.focusedItem.content;
                    content[3] = ImageRenderer.images[8];
                    content[1] = stageTitles[level];
                    this.saveProfile();
                    this.saveGame();
                    menuEntries[entry * menuEntrySize + 3] = 2;
                    this.messageShown = true;
                    this.messageTimer = 10;
                    this.messageText = (new StringBuffer()).append("- ").append(price).append(" ").append(uiStrings[4]).toString();
                    this.prepareNodeMenu(super.currentScreen);
                    break;
                }

                this.messageShown = true;
                this.messageTimer = 10;
                this.messageText = uiStrings[0];
                return;
            }

            // Bonus node: sets the race values and opens its detail screen, marking the node seen
            // while its flags are still 0.
            if(isBonus) {
                int infoIndex = node << 2;
                GameCanvas.gameEngine.hasBonus = true;
                GameCanvas.frameCount = nodeInfo[infoIndex];
                GameCanvas.gameEngine.bonusType = (byte)nodeInfo[infoIndex + 3];
                selectedNode = node;
                this.pendingNodeData = (Object[])list.focusedItem.content;
                if(nodeStates[node][1] == 0) {
                    nodeStates[node][1] |= 1;
                }
                this.onScreenShown(this.createScreen(112, list));
                break;
            }

            // A regular node that is already paid starts its race, and the result counts for the
            // profile.
            this.noStats = false;
            this.startLevel();
            break;
        }
        case 2000:
            this.onScreenShown(this.createScreen(124, list));
            break;
        default:
            break;
        }
    }

    /**
     * Prepares a race. It drops the map image, restarts the hint blink and replaces the engine
     * with a new loaded GameScreen. It then shows hint screen 8 before freeing the menu images.
     */
    private void startLevel() {
        ImageRenderer.images[7] = null;
        blinkOn = true;
        blinkEnabled = true;
        blinkTimer = 40;
        GameCanvas.gameEngine.unload();
        System.gc();
        (GameCanvas.gameEngine = new GameScreen(this)).loaded = true;
        // Hint pictures load only for an even frameCount below 10 and for frameCount 1. The file
        // number is picture + 1, where picture is frameCount / 2 (one more above frameCount 2) or
        // 5 for frameCount 1. Example: frameCount 4 loads tutorial4, and frameCount 2 loads
        // tutorial2 and tutorial3.
        if(GameCanvas.frameCount % 2 == 0 && GameCanvas.frameCount < 10 || GameCanvas.frameCount == 1) {
            try {
                int picture = GameCanvas.frameCount > 2 ? GameCanvas.frameCount / 2 + 1 : GameCanvas.frameCount / 2;
                if(GameCanvas.frameCount == 1) {
                    picture = 5;
                }

                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/tutorial").append(picture + 1).append("").toString()));
                tutorialImage = ImageRenderer.readImage(stream, -1);
                if(GameCanvas.frameCount == 2 || GameCanvas.frameCount == 1) {
                    stream.close();
                    stream = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/tutorial").append(picture + 2).append("").toString()));
                    tutorialImage2 = ImageRenderer.readImage(stream, -1);
                }

                stream.close();
            } catch (Exception e) {
                ;
            }
        }

        // The background is dropped for the race, and releaseCaches frees the menu icons after the
        // hint screen is shown.
        this.backgroundImage = null;
        this.onScreenShown(this.createScreen(8, (ItemList)null));
        super.runState = 4;
        releaseCaches();
    }

    /**
     * Shows a screen. With null it returns to the race: state 1, no current screen, and the engine
     * resumed.
     */
    public final void onScreenShown(ItemList screen) {
        super.onScreenShown(screen);
        if(screen != null) {
            super.currentScreen = screen;
            // State 2 is reached when the main menu is first shown during start-up (state -1), or
            // from state 1.
            if(super.state == -1 && screen == super.mainMenuScreen || super.state == 1) {
                super.state = 2;
            }

            super.currentScreen.updateSoftKeys();
            // Sound 0 plays on the main menu outside a race.
            if(screen == super.mainMenuScreen && !GameCanvas.gameEngine.loaded) {
                SoundManager.playSound(0);
            }

            // These tags make the next background paint slide, and any other screen stops the
            // slide at once.
            switch(screen.extraHeight) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 11:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 110:
            case 111:
            case 120:
            case 121:
            case 122:
            case 123:
            case 135:
                pendingTransition = true;
                return;
            default:
                initSaveArrays();
                return;
            }
        }

        super.state = 1;
        super.currentScreen = null;
        GameCanvas.gameEngine.resume();
    }

    /**
     * Swaps two 5-short records at the given offsets.
     */
    private void swapSortedByY(int first, int second) {
        short[] temp = new short[5];
        temp[0] = this.sortedByY[first];
        temp[1] = this.sortedByY[first + 1];
        temp[2] = this.sortedByY[first + 2];
        temp[3] = this.sortedByY[first + 3];
        temp[4] = this.sortedByY[first + 4];
        this.sortedByY[first] = this.sortedByY[second];
        this.sortedByY[first + 1] = this.sortedByY[second + 1];
        this.sortedByY[first + 2] = this.sortedByY[second + 2];
        this.sortedByY[first + 3] = this.sortedByY[second + 3];
        this.sortedByY[first + 4] = this.sortedByY[second + 4];
        this.sortedByY[second] = temp[0];
        this.sortedByY[second + 1] = temp[1];
        this.sortedByY[second + 2] = temp[2];
        this.sortedByY[second + 3] = temp[3];
        this.sortedByY[second + 4] = temp[4];
    }

    private void swapSortedByX(int first, int second) {
        short[] temp = new short[5];
        temp[0] = this.sortedByX[first];
        temp[1] = this.sortedByX[first + 1];
        temp[2] = this.sortedByX[first + 2];
        temp[3] = this.sortedByX[first + 3];
        temp[4] = this.sortedByX[first + 4];
        this.sortedByX[first] = this.sortedByX[second];
        this.sortedByX[first + 1] = this.sortedByX[second + 1];
        this.sortedByX[first + 2] = this.sortedByX[second + 2];
        this.sortedByX[first + 3] = this.sortedByX[second + 3];
        this.sortedByX[first + 4] = this.sortedByX[second + 4];
        this.sortedByX[second] = temp[0];
        this.sortedByX[second + 1] = temp[1];
        this.sortedByX[second + 2] = temp[2];
        this.sortedByX[second + 3] = temp[3];
        this.sortedByX[second + 4] = temp[4];
    }

    /**
     * Orders the 5-short records by y (field 2), ascending. Each pass moves the largest y among
     * records 0 to end into position end. Example with y values 30, 10, 20: the first pass gives
     * 10, 20, 30, and the second changes nothing.
     */
    private void sortByY() {
        for(int end = this.sortedByY.length - 5; end > 0; end -= 5) {
            if(this.sortedByY[end + 2] < this.sortedByY[end + 2 - 5]) {
                this.swapSortedByY(end, end - 5);
            }

            for(int i = 0; i < end; i += 5) {
                if(this.sortedByY[i + 2] > this.sortedByY[i + 2 + 5]) {
                    this.swapSortedByY(i, i + 5);
                }
            }
        }
    }

    /**
     * Same pass structure as sortByY, keyed on field 1 (x).
     */
    private void sortByX() {
        for(int end = this.sortedByX.length - 5; end > 0; end -= 5) {
            if(this.sortedByX[end + 1] < this.sortedByX[end + 1 - 5]) {
                this.swapSortedByX(end, end - 5);
            }

            for(int i = 0; i < end; i += 5) {
                if(this.sortedByX[i + 1] > this.sortedByX[i + 1 + 5]) {
                    this.swapSortedByX(i, i + 5);
                }
            }
        }
    }

    /**
     * Screens 111, 121 and 110 handle keys themselves. Keys 50, 52, 54 and 56 are the digit keys
     * 2, 4, 6 and 8, checked next to the negative key codes.
     */
    protected final void dispatchKey(int key) {
        if(super.currentScreen != null) {
            if(super.currentScreen.extraHeight == 111) {
                boolean tabChanged = false;
                boolean rowChanged = false;
                // -4 or '6' sends -2, and -3 or '4' sends -1, to the base handling, which moves
                // between tabs. Up and down go to the focused tab's section list.
                switch(key) {
                case -4:
                case 54:
                    tabChanged = true;
                    super.dispatchKey(-2);
                    break;
                case -3:
                case 52:
                    tabChanged = true;
                    super.dispatchKey(-1);
                    break;
                case -2:
                case -1:
                case 50:
                case 56:
                    rowChanged = true;
                    ((ItemList)((Object[])super.currentScreen.focusedItem.content)[2]).handleKey(key);
                    break;
                default:
                    super.dispatchKey(key);
                    break;
                }

                // The records tab gets no action key; the others get action key 1203.
                if(tabChanged) {
                    if(super.currentScreen.focusedItem.linked == 1403) {
                        super.currentScreen.leftCommand = null;
                        super.currentScreen.updateSoftKeys();
                    } else {
                        super.currentScreen.leftCommand = new Widget(0, 15, (Object)null);
                        super.currentScreen.leftCommand.linked = 1203;
                        super.currentScreen.updateSoftKeys();
                    }
                }

                ItemList section;
                // After a move, the action label follows the focused row. Tricks show buy (69)
                // unless owned. Upgrades show buy when unowned, select (15) when owned but not
                // equipped, and nothing when equipped.
                if((rowChanged || tabChanged) && super.currentScreen.focusedItem != null
                        && (section = (ItemList)((Object[])super.currentScreen.focusedItem.content)[2]).focusedItem != null) {
                    if(super.currentScreen.focusedItem.linked == 1400) {
                        int trick = section.focusedItem.linked - 1410;
                        if(trickBought[trick] == 1) {
                            super.currentScreen.leftCommand = null;
                        } else {
                            super.currentScreen.leftCommand = new Widget(0, 69, (Object)null);
                            super.currentScreen.leftCommand.linked = 1203;
                        }
                        super.currentScreen.updateSoftKeys();
                    }

                    if(super.currentScreen.focusedItem.linked == 1401) {
                        int upgrade = section.focusedItem.linked - 1450;
                        if(upgradeBought[upgrade] == 1) {
                            if(selectedIndex != upgrade) {
                                super.currentScreen.leftCommand = new Widget(0, 15, (Object)null);
                                super.currentScreen.leftCommand.linked = 1203;
                            } else {
                                super.currentScreen.leftCommand = null;
                            }
                        } else {
                            super.currentScreen.leftCommand = new Widget(0, 69, (Object)null);
                            super.currentScreen.leftCommand.linked = 1203;
                        }
                        super.currentScreen.updateSoftKeys();
                    }
                }

                // The shop consumes every key here.
                return;
            }

            if(super.currentScreen.extraHeight == 121) {
                switch(key) {
                case -4:
                case -3:
                case -2:
                case -1:
                case 50:
                case 52:
                case 54:
                case 56:
                    ((ItemList)((Object[])super.currentScreen.focusedItem.content)[2]).handleKey(key);
                    return;
                default:
                    super.dispatchKey(key);
                    return;
                }
            }

            // Key 48 ('0') jumps from the map to the shop.
            if(super.currentScreen.extraHeight == 110) {
                switch(key) {
                case 48:
                    this.onScreenShown(this.createScreen(111, super.currentScreen));
                    break;
                default:
                    break;
                }
            }
        }

        // Map arrow keys move focus between entries by their map coordinates; the key still goes
        // on to the base handler afterwards.
        if(super.currentScreen != null && super.currentScreen.extraHeight == 110) {
            int selected = super.currentScreen.selectedIndex;
            if(super.currentScreen.items.elementAt(selected) != null) {
                byte level = menuEntries[selected * menuEntrySize];
                short nodeX = this.nodeData[(level << 2) + 1];
                short nodeY = this.nodeData[(level << 2) + 2];
                if(key == -2 || key == 56) {
                    int bestDistance = -1;
                    int best = -1;
                    int length = this.sortedByY.length;

                    for(int i = 0; i < length; i += 5) {
                        short x = this.sortedByY[i + 1];
                        short y = this.sortedByY[i + 2];

                        try {
                            if(y > nodeY && (Math.abs(y - nodeY) < -1 && Math.abs(y - nodeY) < bestDistance || best == -1)
                                    && (best == -1 || bestDistance > Math.abs(x - nodeX))) {
                                best = i;
                                bestDistance = Math.abs(x - nodeX);
                            }
                        } catch (Exception e) {
                            System.out.println("Exception");
                        }
                    }

                    // With these conditions only the first record below the current y is taken. In
                    // y order that is the closest row below. With none below, focus stays.
                    selected = best == -1 ? selected : this.sortedByY[best + 4];
                }

                if(key == -1 || key == 50) {
                    int bestDistance = -1;
                    int bestVertical = -1;
                    int best = -1;

                    // Up: records are scanned from the largest y down, so the first one above the
                    // current node is the nearest row above. A later one replaces it only when it
                    // is closer both vertically and horizontally.
                    for(int i = this.sortedByY.length - 5; i >= 0; i -= 5) {
                        short x = this.sortedByY[i + 1];
                        short y = this.sortedByY[i + 2];
                        if(y < nodeY && (Math.abs(y - nodeY) < bestDistance && Math.abs(y - nodeY) < bestVertical || best == -1)
                                && (best == -1 || bestDistance > Math.abs(x - nodeX))) {
                            best = i;
                            bestDistance = Math.abs(x - nodeX);
                            bestVertical = Math.abs(y - nodeY);
                        }
                    }

                    short target;
                    // If the search finds nothing or lands back on the current entry and there are
                    // other entries, focus wraps to the lowest node on the map.
                    if((target = best == -1 ? (short)selected : this.sortedByY[best + 4]) == selected && this.sortedByY.length > 5) {
                        selected = this.sortedByY[this.sortedByY.length - 5 + 4];
                    } else {
                        selected = target;
                    }
                }

                // Takes the first record to the right in x order. If there is none, or the result
                // is still left of the current node, focus wraps to the leftmost entry.
                if(key == -4 || key == 54) {
                    int bestDistance = -1;
                    int best = -1;
                    int length = this.sortedByX.length;

                    for(int i = 0; i < length; i += 5) {
                        short x = this.sortedByX[i + 1];
                        short y = this.sortedByX[i + 2];
                        if(x > nodeX && (Math.abs(x - nodeX) < bestDistance && Math.abs(x - nodeX) < -1 || best == -1)
                                && (best == -1 || bestDistance > Math.abs(y - nodeY))) {
                            best = i;
                            bestDistance = Math.abs(y - nodeY);
                        }
                    }

                    if(best == -1 || nodeX > this.sortedByX[best + 1]) {
                        selected = this.sortedByX[4];
                    } else {
                        selected = this.sortedByX[best + 4];
                    }
                }

                if(key == -3 || key == 52) {
                    int bestDistance = -1;
                    int best = -1;

                    // Left: records are scanned in descending x, so the first one to the left is
                    // the nearest in x.
                    for(int i = this.sortedByX.length - 5; i >= 0; i -= 5) {
                        short x = this.sortedByX[i + 1];
                        short y = this.sortedByX[i + 2];
                        if(x < nodeX && (Math.abs(x - nodeX) < bestDistance && Math.abs(x - nodeX) < -1 || best == -1)
                                && (best == -1 || bestDistance > Math.abs(y - nodeY))) {
                            best = i;
                            bestDistance = Math.abs(y - nodeY);
                        }
                    }

                    int target = best == -1 ? selected : this.sortedByX[best + 4];
                    // best is -1 when no node lies to the left, so sortedByX[0] is read only for
                    // this comparison.
                    if(nodeX >= this.sortedByX[best + 1] && target != selected || this.sortedByX.length <= 5) {
                        selected = target;
                    } else {
                        selected = this.sortedByX[this.sortedByX.length - 5 + 4];
                    }
                }

                // Applies the new focus and updates the map soft key for it.
                super.currentScreen.focusedItem = (Widget)super.currentScreen.items.elementAt(selected);
                super.currentScreen.selectedIndex = selected;
                this.prepareNodeMenu(super.currentScreen);
            }
        }

        super.dispatchKey(key);
    }

    /**
     * Sets the map's left command for the focused entry. In demo mode, entries from 4 on show the
     * notice (2000); an unpaid regular node gets the buy label (69) and the others the select
     * label (15). Both non-demo cases go to 1202, which decides between paying and starting.
     */
    private void prepareNodeMenu(ItemList list) {
        if(list.focusedItem != null) {
            int selected = list.selectedIndex;
            byte node = menuEntries[selected * menuEntrySize + 1];
            boolean isBonus = menuEntries[selected * menuEntrySize + 2] == 1;
            boolean bought = selected != 0 && !isBonus && (this.nodeFlags[node] & 2) != 0;
            if(GameCanvas.demoMode && selected >= 4) {
                list.leftCommand = new Widget(0, 15, (Object)null);
                list.leftCommand.linked = 2000;
            } else if(selected != 0 && !isBonus && !bought) {
                list.leftCommand = new Widget(0, 69, (Object)null);
                list.leftCommand.linked = 1202;
            } else {
                list.leftCommand = new Widget(0, 15, (Object)null);
                list.leftCommand.linked = 1202;
            }

            list.updateSoftKeys();
        }
    }

    /**
     * Stops any background slide, so the next paint draws the background unshifted until a new
     * transition is requested.
     */
    public static final void initSaveArrays() {
        pendingTransition = false;
        slideIdle = true;
        slideOffset = 0;
        slideOutward = true;
    }

    /**
     * Paints only when the screen lacks flag 512 or is marked dirty. In menus with a background
     * image it runs the slide; otherwise the base painting is used.
     */
    protected final void drawBackground() {
        if((super.currentScreen.flags & 512) == 0 || super.currentScreen.dirty) {
            if(!GameCanvas.gameEngine.loaded && this.backgroundImage != null) {
                int curTranslateX = GameCanvas.graphics.getTranslateX();
                int curTranslateY = GameCanvas.graphics.getTranslateY();
                GameCanvas.graphics.translate(-curTranslateX, -curTranslateY);
                // Slide: the offset starts at 1 and is multiplied by 4 per paint until it reaches
                // the image width, then divided by 4 back down to 0. Example with width 240: 1, 4,
                // 16, 64, 256, turn, 64, 16, 4, 1, 0, then idle.
                if(!slideIdle) {
                    if(slideOutward) {
                        if(slideOffset < backgroundImage.getWidth()) {
                            slideOffset = slideOffset << 2;
                        } else {
                            slideOutward = false;
                        }
                    } else {
                        if(slideOffset > 0) {
                            slideOffset = slideOffset >> 2;
                        } else {
                            slideOffset = 0;
                            slideIdle = true;
                            pendingTransition = false;
                        }
                    }
                } else if(pendingTransition) {
                    pendingTransition = false;
                    slideIdle = false;
                    slideOffset = 1;
                    slideOutward = true;
                }

                int drawnWidth;
                // The image is drawn from x = slideOffset onward at screen x 0, so it appears to
                // slide left by the offset.
                if((drawnWidth = backgroundImage.getWidth() - slideOffset) > 0) {
                    ImageRenderer.drawRegion(backgroundImage, 0, 0, slideOffset, 0, drawnWidth, backgroundImage.getHeight(), 0);
                }
                // Fill the part of the screen the background has slid away from
                if(slideOffset > 0) {
                    GameCanvas.graphics.setColor(0);
                    // The black band starts where the drawn part ends. Example: width 240 and
                    // offset 64 draw the image 176 wide and a band from 176, 64 wide. When none of
                    // the image is drawn, the band covers its full width from 0.
                    int x = drawnWidth;
                    x = drawnWidth > 0 ? x : 0;
                    GameCanvas.graphics.fillRect(x, 0, x > 0 ? slideOffset : backgroundImage.getWidth(), backgroundImage.getHeight());
                }
                GameCanvas.graphics.translate(curTranslateX, curTranslateY);
                return;
            }

            super.drawBackground();
        }
    }

    /**
     * Draws on top of the current screen: the text field, the tutorial waiting line, the demo
     * label or the blinking hint line. Map, shop and node detail also get the player header.
     */
    protected final void drawOverlay() {
        Graphics g = ImageRenderer.graphics;
        // Flag 0x100000 (screen 120) draws the text field centred near the bottom.
        if((super.currentScreen.flags & 1048576) != 0) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            ImageRenderer.graphics.translate(GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 23 - 2 - 20);
            TextInput.draw();
        }

        if(showingTutorial) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int textY = GameCanvas.screenHeight - 40;
            g.setColor(16777215);
            BitmapFont.drawString(0, uiStrings[13], GameCanvas.screenWidth >> 1, textY, 17);
        }

        // Screens other than the hint and blank screens show the demo label at the top right and,
        // while a race is loaded, a status string centred at 120, 55.
        if(super.currentScreen.extraHeight != 8 && super.currentScreen.extraHeight != 6611 && super.currentScreen.extraHeight != 6612) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if(GameCanvas.demoMode) {
                g.setColor(16777215);
                BitmapFont.drawString(0, menuStrings[1], GameCanvas.screenWidth - 5, 2, 24);
            }

            if(GameCanvas.gameEngine.loaded) {
                g.setColor(16777215);
                BitmapFont.drawString(0, uiStrings[27], 120, 55, 3);
            }
        } else {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            boolean backRequested = GameCanvas.gameEngine.backRequested;
            // blinkTimer drops by one per paint and flips blinkOn once it goes below 0, so a
            // reload of 40 gives 41 paints per phase and 10 gives 11.
            if(--blinkTimer < 0) {
                blinkOn = !blinkOn;
                blinkTimer = backRequested ? 10 : 40;
            }

            int textY = GameCanvas.screenHeight - 40;
            if(blinkOn && blinkEnabled) {
                if(backRequested) {
                    g.setColor(16777215);
                    String[] lines = ItemList.wrapText(uiStrings[3], GameCanvas.screenWidth - 36);

                    for(int i = 0; i < lines.length; ++i) {
                        BitmapFont.drawString(0, lines[i], GameCanvas.screenWidth >> 1, textY, 17);
                        textY += BitmapFont.getFontHeight();
                    }
                } else {
                    g.setColor(16777215);
                    BitmapFont.drawString(0, uiStrings[13], GameCanvas.screenWidth >> 1, textY, 17);
                }
            } else {
                // While hidden, the 40-pixel band is filled black to erase the previous text.
                g.setColor(0);
                g.fillRect(0, textY, GameCanvas.screenWidth, 40);
            }
        }

        // Player header on screens 110, 111 and 112: framed portrait, name, and the coin count on
        // a coloured bar.
        if(super.currentScreen.extraHeight == 111 || super.currentScreen.extraHeight == 112 || super.currentScreen.extraHeight == 110) {
            int width = super.currentScreen.itemWidth;
            int offsetX = g.getTranslateX() - 18;
            int offsetY = g.getTranslateY() - 2;
            g.translate(-offsetX, -offsetY);
            g.setColor(16777215);
            Image portrait = ImageRenderer.images[10 + characterIndex];
            g.drawRect(1, -1, 39, 39);
            ImageRenderer.drawImage(portrait, 2, 0, 20);
            BitmapFont.drawString(0, this.getPlayerName(super.saveIndex), 52, -3, 20);
            int coinsY = -3 + BitmapFont.getFontHeight() + 12;
            g.setColor(5177344);
            g.fillRect(48, coinsY, width / 3 + 40, 17);
            g.setColor(16777215);
            BitmapFont.drawString(0, new StringBuffer().append(GameCanvas.gameEngine.roundBonus).append(" ").append(uiStrings[4]).toString(), 52, coinsY + 1, 20);
            if(this.messageShown) {
                // The message skips each paint where the timer is a multiple of 4. From 10 it
                // shows at 10, 9, 7, 6, 5, 3, 2 and 1, then hides after 0.
                if(this.messageTimer % 4 != 0) {
                    BitmapFont.drawString(2, this.messageText, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 23 - 45, 17);
                }

                if(this.messageTimer-- == 0) {
                    this.messageShown = false;
                }
            }

            // Shop arrows: image 4 is drawn centred on each edge and clipped, so its left half
            // shows at the left edge and its right half at the right edge.
            if(super.currentScreen.extraHeight == 111) {
                Image arrows;
                int arrowWidth = (arrows = ImageRenderer.images[4]).getWidth();
                int arrowHeight = arrows.getHeight();
                int rightX = super.currentScreen.itemWidth - 1;
                ImageRenderer.graphics.setClip(1 - arrowWidth / 2, 66, arrowWidth >> 1, arrowHeight);
                ImageRenderer.drawImage(arrows, 1, 66, 17);
                ImageRenderer.graphics.setClip(rightX, 66, arrowWidth >> 1, arrowHeight);
                ImageRenderer.drawImage(arrows, rightX, 66, 17);
            }

            g.translate(offsetX, offsetY);
        }
    }

    /**
     * Keeps the best result per level for the current frameCount. A faster time, or the first one
     * (0 means none), replaces both time and place; a better place is then kept on its own.
     * Example: stored 500 in place 2, then a run of 600 in place 1, keeps 500 and sets place 1.
     */
    public final void recordTrickStat(int time, int place) {
        if(!this.noStats) {
            if(trickStats[GameCanvas.frameCount][0] > time || trickStats[GameCanvas.frameCount][0] == 0) {
                trickStats[GameCanvas.frameCount][0] = time;
                trickStats[GameCanvas.frameCount][1] = place;
            }

            if(trickStats[GameCanvas.frameCount][1] > place) {
                trickStats[GameCanvas.frameCount][1] = place;
            }
        }
    }

    /**
     * Reads the string tables in a fixed order that must match the language resource; one table
     * after the node descriptions is read and discarded. It then fills the tutorial layout tables.
     */
    final void loadExtraStrings(DataInputStream stream) {
        try {
            stageNames = ImageRenderer.readStrings(stream);
            stageTitles = ImageRenderer.readStrings(stream);
            hintTexts = ImageRenderer.readStrings(stream);
            trickNames = ImageRenderer.readStrings(stream);
            upgradeDescriptions = ImageRenderer.readStrings(stream);
            nodeNames = ImageRenderer.readStrings(stream);
            nodeDescriptions = ImageRenderer.readStrings(stream);
            ImageRenderer.readStrings(stream);
            hudStrings = ImageRenderer.readStrings(stream);
            nodeTitles = ImageRenderer.readStrings(stream);
            uiStrings = ImageRenderer.readStrings(stream);
            tutorialPages = new String[3][];

            for(int page = 0; page < 3; ++page) {
                tutorialPages[page] = ImageRenderer.readStrings(stream);
            }

            tutorialTitles = ImageRenderer.readStrings(stream);
            menuStrings = ImageRenderer.readStrings(stream);
            // The name prefix for the base class comes from string 43.
            playerNamePrefix = uiStrings[43];
            tutorialImageIds = new int[3][];
            tutorialTextIds = new int[3][];

            // Every tutorial line starts with no picture and no heading (-1).
            for(int page = 0; page < 3; ++page) {
                int length = tutorialPages[page].length;
                tutorialImageIds[page] = new int[length];
                tutorialTextIds[page] = new int[length];

                for(int i = 0; i < length; ++i) {
                    tutorialImageIds[page][i] = -1;
                }

                for(int i = 0; i < length; ++i) {
                    tutorialTextIds[page][i] = -1;
                }
            }

            tutorialImageIds[0][0] = 0;
            tutorialImageIds[0][1] = 2;
            tutorialImageIds[0][2] = 1;
            tutorialImageIds[0][3] = 5;
            tutorialImageIds[0][4] = 6;
            tutorialTextIds[0][0] = -1;
            tutorialTextIds[0][1] = -1;
            tutorialTextIds[0][2] = -1;
            tutorialTextIds[0][3] = -1;
            tutorialImageIds[1][0] = 7;
            tutorialImageIds[1][1] = -1;
            tutorialImageIds[1][2] = -1;
            tutorialImageIds[1][3] = -1;
            tutorialTextIds[1][4] = 2;
            tutorialTextIds[1][5] = 3;
            tutorialTextIds[1][6] = 4;
            tutorialImageIds[2][0] = 0;
            tutorialImageIds[2][1] = 3;
            tutorialImageIds[2][2] = 4;
        } catch (Exception e) {
            ;
        }
    }

    /**
     * The byte layout written here must match loadProfile field for field and in the same order. Any
     * added field has to be appended in both places.
     */
    protected final void saveProfile() {
        // Nothing is saved before the engine exists, since several fields come from it.
        if(((GameCanvas)this).gameEngine == null) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            // Layout: best score, racer count byte and racers, three air records, and stat count
            // byte with time/place pairs. Then trick stages, trick ownership, coins, and upgrade
            // count byte with the upgrade bytes. Last come the news mask, node slot count with
            // pairs, portrait, node flag count with bytes, total score, setup flag and equipped
            // upgrade.
            out.writeShort(((GameCanvas)this).gameEngine.bestScore);
            short racerCount = ((GameCanvas)this).gameEngine.bestRacers == null ? (short)0 : (short)((GameCanvas)this).gameEngine.bestRacers.length;
            out.writeByte(racerCount);

            for(int i = 0; i < racerCount; ++i) {
                out.writeShort(((GameCanvas)this).gameEngine.bestRacers[i]);
            }

            out.writeShort(((GameCanvas)this).gameEngine.bestAirTime);
            out.writeShort(((GameCanvas)this).gameEngine.bestAirDifficulty);
            out.writeShort(((GameCanvas)this).gameEngine.bestAirStage);
            // Times and places are written as shorts, so only their low 16 bits are stored.
            short statCount = trickStats == null ? (short)0 : (short)trickStats.length;
            out.writeByte(statCount);

            for(int i = 0; i < statCount; ++i) {
                out.writeShort(trickStats[i][0]);
                out.writeShort(trickStats[i][1]);
            }

            // trickStage and trickBought are written with no length prefix. loadProfile reads back as
            // many bytes as its own arrays hold, so both arrays must keep their length between a
            // save and a load.
            for(int i = 0; i < trickStage.length; ++i) {
                out.writeByte(trickStage[i]);
            }

            for(int i = 0; i < trickBought.length; ++i) {
                out.writeByte(trickBought[i]);
            }

            out.writeInt(((GameCanvas)this).gameEngine.roundBonus);
            out.writeByte(upgradeBought.length);

            for(int i = 0; i < upgradeBought.length; ++i) {
                out.writeByte(upgradeBought[i]);
            }

            out.writeInt(dirtyMask);
            out.writeInt(nodeStateCount);

            // Only slots 0 to nodeStateCount - 1 are written, each as two ints.
            for(int i = 0; i < nodeStateCount; ++i) {
                for(int j = 0; j < 2; ++j) {
                    out.writeInt(nodeStates[i][j]);
                }
            }

            out.writeByte(characterIndex);
            int flagCount = this.nodeFlags.length;
            out.writeInt(flagCount);

            for(int i = 0; i < flagCount; ++i) {
                out.writeByte(this.nodeFlags[i]);
            }

            out.writeInt(totalScore);
            out.writeBoolean(this.hasSavedProfile);
            out.writeInt(selectedIndex);
        } catch (Exception e) {
            ;
        }

        // Runs even after an exception in the block above, so a partly written profile can be
        // stored. loadProfile then fails on the short read and falls back to a new profile.
        super.saveBlobs[super.saveIndex] = bytes.toByteArray();
    }

    /**
     * New profile: one node slot (node 0, flags 0), zeroed stats, and 1000 coins as both coins and
     * totalScore. Best racers, best score, the news mask and the equipped upgrade are reset.
     * Tricks 0 and 1 are owned, every trick is at stage 1, only upgrade 0 is owned, and levelCount
     * / 2 regular node flags start empty.
     */
    private void initNewProfile() {
        nodeStates = new int[this.levelCount][];
        nodeStates[0] = new int[2];
        nodeStates[0][0] = 0;
        nodeStates[0][1] = 0;
        nodeStateCount = 1;
        trickStats = new int[this.levelCount][2];
        ((GameCanvas)this).gameEngine.roundBonus = 1000;
        ((GameCanvas)this).gameEngine.bestRacers = null;
        ((GameCanvas)this).gameEngine.bestScore = 0;
        totalScore = ((GameCanvas)this).gameEngine.roundBonus;
        dirtyMask = 0;
        selectedIndex = 0;
        this.hasSavedProfile = false;
        if(trickStage == null) {
            trickStage = new byte[trickData.length / 9];
        }

        for(int i = 0; i < trickStage.length; ++i) {
            trickStage[i] = 1;
        }

        if(trickBought == null) {
            trickBought = new byte[trickData.length / 9];
        }

        for(int i = 0; i < trickBought.length; ++i) {
            if(i < 2) {
                trickBought[i] = 1;
            } else {
                trickBought[i] = 0;
            }
        }

        if(upgradeBought == null) {
            upgradeBought = new byte[upgradeCosts.length];
        }

        for(int i = 0; i < upgradeBought.length; ++i) {
            if(i == 0) {
                upgradeBought[i] = 1;
            } else {
                upgradeBought[i] = 0;
            }
        }

        this.nodeFlags = new byte[this.levelCount / 2];
    }

    /**
     * Restores the current save slot's profile in saveProfile's order. A missing blob, or one
     * under 2 bytes, starts a new profile. So does any read error, replacing whatever was read so
     * far.
     */
    protected final void loadProfile() {
        if(((GameCanvas)this).gameEngine == null) {
            return;
        }

        if(super.saveBlobs[super.saveIndex] == null || super.saveBlobs[super.saveIndex].length < 2) {
            this.initNewProfile();
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(super.saveBlobs[super.saveIndex]));

        try {
            // Stats are reallocated so levels beyond the stored count read as no result.
            trickStats = new int[this.levelCount][2];
            ((GameCanvas)this).gameEngine.bestScore = in.readShort();
            short racerCount = (short)in.readByte();
            ((GameCanvas)this).gameEngine.bestRacers = new short[racerCount];

            for(int i = 0; i < racerCount; ++i) {
                ((GameCanvas)this).gameEngine.bestRacers[i] = in.readShort();
            }

            ((GameCanvas)this).gameEngine.bestAirTime = in.readShort();
            ((GameCanvas)this).gameEngine.bestAirDifficulty = (byte)in.readShort();
            ((GameCanvas)this).gameEngine.bestAirStage = (byte)in.readShort();
            short statCount = (short)in.readByte();

            for(int i = 0; i < statCount; ++i) {
                trickStats[i][0] = in.readShort();
                trickStats[i][1] = in.readShort();
            }

            if(trickStage == null) {
                trickStage = new byte[trickData.length / 9];
            }

            for(int i = 0; i < trickStage.length; ++i) {
                trickStage[i] = in.readByte();
                // A stage of 0 is treated as 1, the starting stage.
                if(trickStage[i] == 0) {
                    trickStage[i] = 1;
                }
            }

            if(trickBought == null) {
                trickBought = new byte[trickData.length / 9];
            }

            for(int i = 0; i < trickBought.length; ++i) {
                trickBought[i] = in.readByte();
            }

            ((GameCanvas)this).gameEngine.roundBonus = in.readInt();
            // Only as many upgrade flags as the blob holds are read; later entries keep their
            // previous values.
            byte upgradeCount = in.readByte();
            if(upgradeBought == null) {
                upgradeBought = new byte[upgradeCosts.length];
            }

            for(int i = 0; i < upgradeCount; ++i) {
                upgradeBought[i] = in.readByte();
            }

            dirtyMask = in.readInt();
            // An existing array is reused, so slots past the stored count keep what they held.
            if(nodeStates == null) {
                nodeStates = new int[this.levelCount][];
            }

            nodeStateCount = in.readInt();

            for(int i = 0; i < nodeStateCount; ++i) {
                nodeStates[i] = new int[2];
                nodeStates[i][0] = in.readInt();
                nodeStates[i][1] = in.readInt();
            }

            characterIndex = in.readByte();
            // nodeFlags takes the stored length, not levelCount / 2.
            int flagCount = in.readInt();
            this.nodeFlags = new byte[flagCount];

            for(int i = 0; i < flagCount; ++i) {
                this.nodeFlags[i] = in.readByte();
            }

            totalScore = in.readInt();
            this.hasSavedProfile = in.readBoolean();
            selectedIndex = in.readInt();
            in.close();
        } catch (Exception e) {
            this.initNewProfile();
        }
    }
}
