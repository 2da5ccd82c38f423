/*
 * Runs a tile-based action game on a MIDP Canvas, where the run loop calls handleInput and
 * updateScene about every 50 ms and then repaints, and paint, handleInput and updateScene each
 * switch on sceneState to pick the screen: logo, menus, help lists, loading bars, intro, play,
 * pause, stage wipes or game end. keyPressed only sets bits in the static inputFlags, which the
 * scene handlers read and clear. During play the player, the sprites in spriteSlots and the
 * projectile records in effects move over mapData, a grid of ints that pack ground tile, overlay
 * tile and sprite type as decimal digits. A 256x336 back buffer holds a wrapped ring of tiles that
 * the scroll methods redraw one row or column at a time as the view crosses 16-pixel lines. Images
 * come from packed .bin resources in small per-frame steps counted by stepIndex, progress goes to
 * a record store through saveGame and loadGame in one fixed field order, and two MIDI players hold
 * the intro and the looping play music.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas.
 *
 * Handles all rendering (background, sprites, HUD, menus, story dialog),
 * player movement and combat, sprite update loop, input processing,
 * scrolling maps, save/load and music playback.
 */
public class GameCanvas extends Canvas implements Runnable, GameData {
    /**
     * Map-pixel position of the screen's top-left corner; every draw of map content subtracts
     * viewX and viewY, and the scroll code compares their tile index (value / 16) before and after
     * each move.
     */
    int viewX;
    int viewY;
    int glyphWidth;
    /**
     * Exact prefixes, colon included, that findSpeaker compares with the text up to the first ':'
     * of a dialog line; the matching index picks the bubble layout.
     */
    String[] speakerNames;
    int slowSpeed;
    int fastSpeed;
    /**
     * Current step in pixels for movePlayer; updateStats, updateHurt, collectSprite and paint
     * switch it between normalSpeed and fastSpeed, and heavy knockback raises it by 2 each frame.
     */
    int moveSpeed;
    int normalSpeed;
    /**
     * Player position in map pixels, top-left of a 16x32 body; collision uses only a 14x14 box
     * starting at (playerX + 1, playerY + 17), the lower half of the body.
     */
    int playerX;
    int playerY;
    /**
     * Frames a pickup buff lasts; updateStats counts buffTimer up to it, and collectSprite sets
     * 100 for the speed buff and 1000 for the attack buff.
     */
    int buffDuration;
    int mapRows;
    int mapCols;
    int attackBonus;
    /**
     * Quake skill's first 16 frames, indexed by frameCounter: {pixels the pose is lifted, pose
     * number for drawQuakeFrame}.
     */
    int[][] hopFrames;
    int healAmount;
    int attackCounter;
    /**
     * Source rectangles {x, y, w, h} in enemyShotSheet, indexed by a shot's direction 0 to 3.
     */
    private static final int[][] shotRects;
    /**
     * Up to 50 projectile records, null when free, laid out as {x, y, direction, speed, kind,
     * age}; updateEffects moves and retires them and drawEffects draws them by kind (0 shot, 1 and
     * 2 projectile, 3 explosion).
     */
    int[][] effects = null;
    /**
     * Age shared by every kind 1 record; a kind 1 record is removed once this passes 30, and the
     * counter then starts again for all of them.
     */
    int effectTimer = 0;
    int spareValue;
    int attackPower;
    /**
     * Type of the current hurt state: 0 ends after 4 frames, while 42 or 71 last 6 frames with
     * knockback and take 8 more hp at the end; updateEffects sets 0 for shots and 71 for
     * explosions.
     */
    int hitKind;
    /**
     * Direction 0 to 3 the player is pushed in during heavy knockback, copied from the record that
     * hit; -1 when none.
     */
    int knockbackDir;
    /**
     * Consecutive frames in which a non-explosion record touches the player; damage lands only
     * while it is 0, so a piercing projectile hurts once per contact rather than once per frame.
     */
    int hitCount;
    /**
     * Base attack for levels 1 to 30, read as attackByLevel[level - 1]; its 30 entries are why
     * updateStats stops levelling at 30.
     */
    int[] attackByLevel;
    int spareCounter;
    boolean enteredForward;
    boolean soundOn;
    int storyScrollY;
    /**
     * 256x336 off-screen image holding 16 x 21 tiles, one tile column and row more than the
     * 240x320 screen shows, used as a ring addressed through tileOffsetX and tileOffsetY.
     */
    static Image backBuffer;
    static Graphics backBufferGraphics;
    /**
     * Max hp added on leaving a level, indexed by the level being left; entry 0 is skipped because
     * updateStats and loadGame both start from level 1.
     */
    int[] hpGainByLevel;
    boolean[] bossAvailable;
    /**
     * Per map id, the hp spawnSprites gives a type 7 sprite; zero entries give it 0 hp.
     */
    int[] bossHpByStage;
    /**
     * Per stage, whether its forward warp may be used; set from GameData on reset, by story
     * triggers and from the save record.
     */
    boolean[] stageUnlocked;
    boolean storedFlag;
    /**
     * Movement permissions read by handleGameKeys; checkPlayerDeath sets all four back to true on
     * each play frame, so a block set during a frame lasts until that reset.
     */
    static boolean canMoveDown;
    static boolean canMoveLeft;
    static boolean canMoveRight;
    static boolean canMoveUp;
    /**
     * Dialog text area in pixels, set by initDialogLayout; dialogTextX and dialogRight give the
     * row width used for charsPerLine.
     */
    int dialogRight;
    int dialogTextX;
    int dialogBottom;
    int hitCounter;
    int playerHp;
    /**
     * Index into GameData.dialogs of the next conversation, set by story triggers and saved with
     * progress.
     */
    int dialogIndex;
    int experience;
    int currentStage;
    String currentLine;
    int lineCharIndex;
    /**
     * Per skill slot, frames of recharge; it grows by 1 each play frame while the slot charges and
     * the slot turns ready at 800 (16 x 50), the HUD bar width of 16 px times 50.
     */
    long[] chargeCounts;
    int lineX;
    /**
     * Ring position: the back-buffer column (0 to 15) and row (0 to 20) that hold the view's first
     * visible tile column and row.
     */
    int tileOffsetX;
    int tileOffsetY;
    int blinkCounter;
    /**
     * Skill scrolls (dropType 3) collected so far; collectSprite turns it into the next skill to
     * grant, and it is saved with progress.
     */
    int scrollsFound;
    int savedLevel;
    int savedExperience;
    int spareTick;
    /**
     * Skill state captured at death so saveGame can write it while the other fields come from the
     * reloaded save.
     */
    boolean[] savedReady;
    boolean[] savedCharging;
    int[] directionBase;
    int wipeExtra;
    /**
     * Stage transition counter: paint's scene 7 counts it up while bars cover the screen, and
     * scene 8 counts it down from 20 through the stage title and the reveal.
     */
    int wipeStep;
    Graphics dialogGraphics;
    /**
     * False while a conversation runs; scene 34 then only types text and takes keys for the
     * dialog, and all play updates stop.
     */
    boolean gameplayActive;
    int spawnParam;
    int pageCount;
    int charsPerLine;
    /**
     * 176x44 off-screen image the dialog is typed into, one character per frame; drawDialog copies
     * the whole image to the screen every frame.
     */
    Image dialogImage;
    int[] downFrames;
    /**
     * HUD slot a flying icon heads for, which is also the column of its picture in hudSheet.
     */
    int iconSlot;
    int flyTicks;
    /**
     * Player action: 0 free to walk, 1 arrows, 2 icon flying to the HUD, 3 whirl, 4 heal popup, 5
     * attack, 6 hurt, 7 quake, 9 lightning; while it is not 0, handleInput runs updateAction
     * instead of reading movement keys.
     */
    int actionState;
    int iconDx;
    int iconDy;
    /**
     * Screen-pixel position of the flying HUD icon or the heal popup.
     */
    int effectX;
    int effectY;
    int killCount;
    int spareState;
    /**
     * Per stage {x, y, w, h} in map pixels of the warp back to the previous stage, also where the
     * player arrives when entering the stage forward. A zero width or height never contains a
     * point in pointInRect, so stage 0 has no usable back warp.
     */
    int[][] backWarpRects;
    /**
     * Facing frame given to the player after a forward warp, indexed by the stage entered.
     */
    int[] forwardFacing;
    /**
     * Forward warp rectangles; the last stage's {0, 0, 0, 0} never matches, so that stage has no
     * forward warp.
     */
    int[][] forwardWarpRects;
    /**
     * Facing frame given after a backward warp, indexed by the stage returned to.
     */
    int[] backwardFacing;
    /**
     * Frame count inside the current action; each action's update method resets it when the action
     * ends.
     */
    int frameCounter;
    int[][] arrowRects;
    /**
     * Font for every text draw; wrapText and typeDialogText measure character widths with it, so
     * line breaks follow this font.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int[][] burstRects;
    int sparkleFrame;
    /**
     * Per map, whether its type 8 sprite may still spawn; saved with progress.
     */
    boolean[] pickupAvailable;
    int level;
    /**
     * Bubble layout from findSpeaker: 0 and 1 draw their bubble at the left with the text at x 52,
     * 2 draws the bubble at x 165 with the text at x 0.
     */
    int speakerIndex;
    String speakerName;
    /**
     * Length of the "Name:" prefix of the current dialog line, colon included.
     */
    int prefixLength;
    /**
     * First visible line in a scrolling text list, kept between 0 and listCount - 5 by the scroll
     * handlers.
     */
    int scrollOffset;
    /**
     * Lines in the active list, from wrapText or a GameData array length.
     */
    int listCount;
    int[][] casterRects;
    int[][] quakeRects;
    /**
     * Shared tick: on menu scenes it cycles 0 to 19 so the cursors bounce by 2 px, and on the logo
     * and game-end screens it times the steps before loading.
     */
    public static int menuAnimTick;
    static Image cursorSheet;
    public static Image extraImage;
    static Image hintIcons;
    static Image splashImage;
    static Image dialogBackground;
    static Image runRightSheet;
    static Image enemyShotSheet;
    static Image hurtSheet;
    static Image jumpSheet;
    static Image jumpSheet2;
    static Image chargeSheet;
    static Image projectileSheet;
    static Image explosionSheet;
    static Image walkFrames0;
    static Image walkFrames1;
    static Image walkFrames2;
    static Image walkFrames3;
    static Image walkFrames4;
    static Image walkFrames5;
    static Image walkFrames6;
    static Image menuBanner;
    static Image menuPanel;
    static Image menuButton;
    static Image statusIcons;
    static Image dialogBubbleLeft;
    static Image dialogBubbleCenter;
    static Image dialogBubbleRight;
    static Image optionsBanner;
    static Image attackSheet;
    static Image hitPoseSheet;
    static Image idleSheet;
    static Image skillIcons;
    static Image mainMenuBackdrop;
    static Image levelSelectSheet;
    static Image digitSheet;
    static Image soundPanel;
    public static Image startImage;
    static Image hudSheet;
    static Image flyingArrowSheet;
    static Image whirlSheet;
    static Image lightningSheet;
    static Image burstSheet;
    static Image casterSheet;
    static Image quakeSheet;
    public static Image logoImage;
    /**
     * When true, updateSprites drops every type 7 sprite instead of updating it.
     */
    boolean removeBosses;
    boolean tickFlag;
    /**
     * True while typeDialogText still has characters to draw on the current page; advanceDialog
     * ignores keys until it turns false.
     */
    boolean typing;
    /**
     * Story flags per stage with row lengths 2, 4, 2, 3, 3, 4, 1, 3, saved in this order; [1][3]
     * and [7][2] keep that map's type 7 sprite from spawning, and [3][2], [4][2], [5][3] mark the
     * warp conversations as already shown.
     */
    boolean[][] storyFlags;
    /**
     * Per skill slot, ready to use from the keys; a slot is ready, charging or neither, and
     * spending a ready slot moves it to charging.
     */
    boolean[] skillReady;
    boolean allSkillsCheat;
    boolean[] skillCharging;
    /**
     * Cleared by hideNotify and set by showNotify; the run loop skips input and updates while it
     * is false but keeps painting.
     */
    boolean visible;
    boolean pickupFlag;
    boolean invincibleCheat;
    /**
     * When false, updateSprites removes type 8 sprites.
     */
    boolean itemsEnabled;
    private boolean exitRequested;
    /**
     * Key bits set by keyPressed: 0x2000, 0x8000, 0x1000 and 0x4000 for key codes -1 to -4 (moving
     * up, down, left and right in play), 0x10000 for -5, 0x400 for -6, 0x800 for -7, and 1 << n
     * for digit key n.
     */
    public static int inputFlags;
    int[] leftFrames;
    int spareIndex;
    int spareOffset;
    int[] rankTable;
    int[] tileClassByMap;
    int stepIndex;
    int buffType;
    long buffTimer;
    String[] dialogScript;
    int dialogLine;
    /**
     * Tile behaviour tables indexed by the overlay tile number (mapData / 100 % 100): 1 blocks
     * movement and 2 is drawn again above sprites by drawMap; tileClassByMap picks the table for
     * each map.
     */
    int[] solidTiles;
    int[] pitTiles;
    int[] wallTiles;
    /**
     * How loading scene 56 finishes: 0 starts the intro, 1 and 2 go to the stage title, and
     * paint's scene 8 saves and reloads the checkpoint for 1 but not for 2.
     */
    int loadMode;
    int menuSelect;
    /**
     * Per title menu entry, {y, height} of its label inside levelSelectSheet; every label is 61 px
     * wide.
     */
    int[][] titleLabelRects;
    private GameMidlet midlet;
    int spareMarker;
    int lockedTarget;
    int comboCounter;
    /**
     * Scene (46 title or 47 in-game menu) that the sound and help menus return to.
     */
    private int returnState;
    /**
     * Raised on arrival at a stage so the warp rectangle the player lands in does not fire at
     * once; checkWarps lowers each guard on the first frame the player is outside that rectangle.
     */
    boolean forwardWarpGuard;
    boolean backWarpGuard;
    /**
     * Slot 0 holds the intro music and slot 1 the looping play music; startPlayer and stopPlayer
     * catch every exception, so an empty slot does nothing.
     */
    private Player[] musicPlayers;
    int[] pngHeader;
    int lineStart;
    /**
     * Quake burst positions in screen pixels as {x, y, first step}, built when the skill starts
     * and dropped when it ends.
     */
    int[][] attackBoxes;
    /**
     * View position at the last camera update, compared by tile index to decide when a ring row or
     * column must be redrawn.
     */
    int prevViewX;
    int prevViewY;
    int[] rightFrames;
    public static Random random;
    /**
     * Player facing and walk frame, 1 to 12; (animFrame - 1) / 3 gives the direction 0 down, 1
     * left, 2 right, 3 up used by drawPlayer, drawHurtPose and drawFlyingArrows.
     */
    static int animFrame;
    /**
     * Player position on screen, playerX - viewX and playerY - viewY; scrollCamera changes it
     * directly when the view cannot scroll.
     */
    int screenX;
    int screenY;
    int[][] lightningRects;
    /**
     * One int per map cell: value % 100 is the ground tile, value / 100 % 100 the overlay tile and
     * value / 10000 the sprite type, which spawnSprites subtracts once the sprite exists.
     */
    static int[] mapData;
    int timer;
    static int[] mapRowsTable;
    int mapId;
    static int[] mapColsTable;
    static Image mapTiles;
    int[][] whirlRects;
    int soundSelect;
    /**
     * 80 sprite slots filled from 0 in map order by spawnSprites; a slot goes null when its sprite
     * is collected or removed.
     */
    Sprite[] spriteSlots = new Sprite[80];
    int spriteCount;
    /**
     * Current screen; paint, handleInput and updateScene each switch on it, and a value missing
     * from one of those switches gets no drawing, keys or updates there.
     */
    public int sceneState;
    /**
     * Line count of the last wrapText call that reached the final character; drawStory and the
     * story crawl read it.
     */
    int lineTotal;
    /**
     * Dialog typing cursor: characters in the current row with the speaker prefix counted, row 0
     * or 1, and pixel x within the row.
     */
    int lineCharCount;
    int lineRow;
    String currentDialogText;
    int pageIndex;
    int pageChars;
    /**
     * Wrapped text lines for the help and story screens, at most 100.
     */
    String[] textLines;
    private long frameStart;
    private long frameEnd;
    /**
     * Resource stream kept open between loading steps so each frame reads one more image from it.
     */
    InputStream pendingStream;
    /**
     * Max hp and the experience total that triggers the next level; loadGame rebuilds both from
     * level.
     */
    int maxHp;
    int nextLevelExp;
    int dialogCounter;
    /**
     * Walk cycles as idleSheet frame numbers per direction; handleGameKeys steps walkPhase 0 to 3
     * through them, giving stand, step, stand, other step.
     */
    int[] upFrames;
    int walkPhase;

    static {
        backBuffer = null;
        backBufferGraphics = null;
        // Frame 1 is the first downward frame, so the player starts facing down.
        animFrame = 1;
        shotRects = new int[][]{{0, 0, 6, 21}, {6, 0, 22, 8}, {6, 12, 22, 9}, {27, 0, 8, 21}};
        canMoveLeft = true;
        canMoveRight = true;
        canMoveUp = true;
        canMoveDown = true;
    }

    /**
     * Sets the starting values for a new game and the fixed tables, makes the back buffer and
     * loads the logo, cursor and hint images through loadTiles(8).
     */
    public GameCanvas(GameMidlet midlet) {
        gameplayActive = true;
        exitRequested = false;
        stepIndex = 0;
        timer = 0;
        soundSelect = 0;
        soundOn = true;
        // PNG signature bytes put back in front of each packed image before it is decoded.
        pngHeader = new int[]{137, 80, 78, 71, 13, 10, 26, 10};
        pendingStream = null;
        wipeStep = 0;
        wipeExtra = 0;
        storyScrollY = 162;
        textLines = null;
        maxHp = 500;
        playerHp = 500;
        level = 1;
        nextLevelExp = 1000;
        experience = 0;
        // Four skill slots in HUD order; the index is the slot, which differs from the skill
        // number startSkill takes for slots 2 and 3.
        chargeCounts = new long[]{0L, 0L, 0L, 0L};
        skillReady = new boolean[]{false, false, false, false};
        skillCharging = new boolean[]{false, false, false, false};
        sparkleFrame = 0;
        attackByLevel = new int[]{100, 105, 110, 115, 120, 130, 140, 150, 160, 170, 185, 200, 215, 230, 245, 265, 285,
                305, 325, 345, 370, 395, 420, 445, 470, 500, 530, 560, 590, 620};
        attackBonus = 50;
        slowSpeed = 2;
        normalSpeed = 4;
        fastSpeed = 6;
        moveSpeed = normalSpeed;
        buffDuration = 0;
        attackPower = 100;
        hpGainByLevel = new int[]{0, 25, 25, 25, 25, 40, 40, 40, 40, 40, 55, 55, 55, 55, 55, 70, 70, 70, 70, 70, 85, 85,
                85, 85, 85, 90, 90, 90, 90, 90};
        flyTicks = 0;
        iconSlot = 0;
        actionState = 0;
        healAmount = 20;
        buffType = 0;
        buffTimer = 0L;
        titleLabelRects = new int[][]{{0, 11}, {12, 14}, {26, 13}, {39, 16}, {55, 13}, {68, 15}};
        scrollOffset = 0;
        listCount = 0;
        dialogImage = null;
        dialogGraphics = null;
        speakerIndex = 0;
        speakerNames = new String[]{"Bruce Lee:", "The Princess:", "Leader:", "West Viper:", "Dinosaur monster:"};
        blinkCounter = 0;
        lineCharIndex = 0;
        lineCharCount = 0;
        lineRow = 0;
        dialogIndex = 0;
        lineX = 0;
        typing = true;
        charsPerLine = 0;
        dialogTextX = 0;
        dialogBottom = 0;
        dialogRight = 0;
        glyphWidth = 5;
        pageChars = 0;
        storedFlag = false;
        removeBosses = false;
        bossHpByStage = new int[]{0, 1500, 0, 0, 1500, 2625, 0, 3000};
        knockbackDir = -1;
        hitCount = 0;
        savedLevel = 0;
        savedExperience = 0;
        savedReady = new boolean[]{false, false, false, false};
        savedCharging = new boolean[]{false, false, false, false};
        forwardWarpRects = new int[][]{{384, 336, 16, 16}, {336, 16, 16, 16}, {384, 32, 16, 16}, {464, 112, 16, 16},
                {464, 384, 16, 16}, {192, 64, 16, 16}, {256, 464, 16, 16}, {0, 0, 0, 0}};
        backWarpRects = new int[][]{{0, 352, 0, 0}, {0, 288, 16, 16}, {48, 16, 16, 16}, {64, 48, 16, 16},
                {0, 80, 16, 16}, {384, 416, 16, 16}, {16, 80, 16, 16}, {400, 496, 16, 16}};
        forwardFacing = new int[]{7, 7, 1, 1, 7, 4, 7, 4};
        backwardFacing = new int[]{4, 1, 4, 4, 4, 1, 4, 0};
        enteredForward = true;
        currentStage = 0;
        forwardWarpGuard = true;
        backWarpGuard = true;
        spareState = 0;
        // Every map starts with its pickup and boss available; resetGame and loadGame rewrite
        // these.
        pickupAvailable = new boolean[]{true, true, true, true, true, true, true, true};
        bossAvailable = new boolean[]{true, true, true, true, true, true, true, true};
        stageUnlocked = new boolean[8];
        spareCounter = 0;
        tickFlag = false;
        rankTable = new int[]{5, 4, 3, 2, 1, 1};
        spareIndex = 0;
        hitKind = 0;
        itemsEnabled = true;
        killCount = 0;
        spareTick = 0;
        directionBase = new int[]{1, 4, 7, 10};
        scrollsFound = 0;
        hitCounter = 0;
        comboCounter = 0;
        lockedTarget = -1;
        attackCounter = 0;
        pickupFlag = false;
        loadMode = 0;
        dialogCounter = 0;
        dialogScript = null;
        currentDialogText = null;
        currentLine = null;
        speakerName = null;
        dialogLine = 0;
        pageIndex = 0;
        prefixLength = 0;
        pageCount = 0;
        lineStart = 0;
        allSkillsCheat = false;
        invincibleCheat = false;
        spareMarker = -1;
        upFrames = new int[]{10, 11, 10, 12};
        downFrames = new int[]{1, 2, 1, 3};
        leftFrames = new int[]{4, 5, 4, 6};
        rightFrames = new int[]{7, 8, 7, 9};
        walkPhase = 0;
        arrowRects = new int[][]{{0, 0, 16, 34}, {16, 0, 16, 34}, {32, 0, 34, 16}, {32, 16, 34, 17}};
        lightningRects = new int[][]{{0, 0, 22, 175}, {22, 0, 26, 175}, {48, 0, 28, 175}, {78, 0, 25, 175}};
        burstRects = new int[][]{{0, 0, 52, 43}, {54, 0, 45, 43}, {0, 46, 53, 43}, {54, 46, 43, 43}};
        whirlRects = new int[][]{{0, 0, 54, 55}, {54, 0, 56, 55}, {0, 55, 54, 55}, {54, 55, 55, 55}};
        casterRects = new int[][]{{0, 0, 17, 41}, {18, 0, 19, 41}, {37, 0, 20, 41}};
        quakeRects = new int[][]{{0, 0, 19, 30}, {25, 0, 21, 38}, {49, 0, 20, 39}, {0, 34, 22, 41},
                {22, 39, 23, 33}, {45, 38, 24, 34}, {0, 47, 22, 33}, {23, 77, 23, 30}};
        hopFrames = new int[][]{{0, 0}, {8, 1}, {32, 2}, {48, 2}, {64, 2}, {80, 2}, {96, 2}, {112, 3}, {112, 3},
                {96, 3}, {80, 3}, {64, 3}, {48, 3}, {32, 3}, {8, 4}, {0, 5}};
        storyFlags = new boolean[][]{{false, false}, {false, false, false, false}, {false, false},
                {false, false, false}, {false, false, false}, {false, false, false, false}, {false},
                {false, false, false}};
        tileClassByMap = new int[]{0, 0, 0, 1, 2, 1, 2, 2};
        solidTiles = new int[]{0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 1, 2, 2, 2, 0, 0, 0, 0, 0, 1, 0,
                1, 1, 1, 1, 0, 2, 2, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0};
        pitTiles = new int[]{0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0,
                1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1};
        wallTiles = new int[]{0, 1, 1, 0, 1, 1, 1, 2, 2, 2, 2, 2, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1,
                0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0, 2, 2, 2, 1, 2, 0, 0, 0, 1, 1, 1, 2, 1, 0, 0, 0, 1, 1, 1, 1,
                1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1};
        attackBoxes = null;
        visible = true;
        spareOffset = 0;
        this.midlet = midlet;
        // Drawing and the clip resets below use a fixed 240x320 area.
        setFullScreenMode(true);
        inputFlags = 0;
        random = new Random();
        backBuffer = Image.createImage(256, 336);
        backBufferGraphics = backBuffer.getGraphics();
        sceneState = 1;
        // Map sizes in tiles per map id; loadMap copies them into mapCols and mapRows.
        mapColsTable = new int[]{25, 30, 25, 30, 30, 25, 30, 32};
        mapRowsTable = new int[]{25, 25, 25, 30, 30, 30, 30, 32};
        initDialogLayout();
        viewX = 0;
        viewY = 0;
        // Index 8 selects group 0 in loadTiles, which reads the logo, the cursor sheet and the
        // hint icons rather than a tile sheet.
        loadTiles(8);
        menuAnimTick = 0;
        textLines = new String[100];
        // 50 projectile slots, all free at start.
        effects = new int[50][];
        musicPlayers = new Player[2];
    }

    /**
     * Tests the tiles under a pixel rectangle, both edges included, against the behaviour table
     * named by layer (tileClassByMap's value for the map): a cell blocks when its overlay tile is
     * 1 there, and on map 7 with layer 2 its ground tile is checked too. For example x 33, y 49, w
     * 14, h 14 covers only column 2, row 3, while x 41 spans columns 2 and 3. Cells past the end
     * of mapData are skipped.
     */
    private boolean tileBlocked(int x, int y, int w, int h, int layer) {
        int startCol = x / 16;
        int startRow = y / 16;
        int endCol = (x + w) / 16;
        int endRow = (y + h) / 16;
        int col = startCol;
        while (col <= endCol) {
            int row = startRow;
            while (row <= endRow) {
                int index = col + row * mapCols;
                if (index < mapData.length) {
                    if (layer == 0) {
                        if (mapData[index] / 100 % 100 < solidTiles.length
                                && solidTiles[mapData[index] / 100 % 100] == 1) {
                            return true;
                        }
                    } else if (layer == 1) {
                        if (mapData[index] / 100 % 100 < pitTiles.length
                                && pitTiles[mapData[index] / 100 % 100] == 1) {
                            return true;
                        }
                    } else if (layer == 2) {
                        if (mapData[index] / 100 % 100 < wallTiles.length
                                && wallTiles[mapData[index] / 100 % 100] == 1) {
                            return true;
                        }
                        if (mapId == 7
                                && mapData[index] % 100 < wallTiles.length
                                && wallTiles[mapData[index] % 100] == 1) {
                            return true;
                        }
                    }
                }
                row++;
            }
            col++;
        }
        return false;
    }

    /**
     * Keys for the character list (scene 54): bit 0x800 returns to the title, up or key 2 moves
     * back one line and down or key 8 forward one, stopping where the last five lines fill the
     * screen. Clearing all of inputFlags after a move gives one line per press.
     */
    public void updateScroll() {
        if ((inputFlags & 0x800) != 0) {
            scrollOffset = 0;
            listCount = 0;
            sceneState = 46;
            inputFlags &= ~0x800;
        }
        if ((inputFlags & 0x2000) != 0 || (inputFlags & 4) != 0) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }
            inputFlags = 0;
        }
        if ((inputFlags & 0x8000) != 0 || (inputFlags & 0x100) != 0) {
            if (scrollOffset < listCount - 5) {
                scrollOffset++;
            }
            inputFlags = 0;
        }
    }

    /**
     * Runs each projectile record once per frame. A record touching the player deals damage only
     * while the player is idle or attacking; shots vanish on contact, kinds 1 and 2 pass through
     * for up to 6 frames, and explosions use the wider touchesRange box and knock the player back.
     * A record touching the player this frame neither moves nor ages; otherwise it ages and moves
     * its speed in pixels in its direction (0 down, 1 left, 2 right, 3 up).
     */
    public void updateEffects() {
        boolean touched = false;
        for (int i = 0; i < 50; i++) {
            if (effects[i] != null) {
                if (effects[i][4] != 3 && touchesPlayer(effects[i][0], effects[i][1])) {
                    touched = true;
                    // The hurt state 6 restarts frameCounter, which also ends an attack in
                    // progress.
                    if ((actionState == 0 || actionState == 5) && hitCount == 0) {
                        actionState = 6;
                        playerHp -= 6;
                        knockbackDir = effects[i][2];
                        frameCounter = 0;
                        effectTimer = 0;
                        hitKind = 0;
                    }
                    // A shot is removed and the method returns at once, so the records after it
                    // are not updated this frame and hitCount is not reset.
                    if (effects[i][4] == 0) {
                        effects[i] = null;
                        return;
                    }
                    hitCount++;
                    // Piercing effects stay alive for up to 6 contact frames before being removed;
                    // the count starts again once nothing touches the player.
                    if (hitCount > 6) {
                        hitCount = 0;
                        effects[i] = null;
                    }
                } else if (effects[i][4] == 3 && touchesRange(effects[i][0], effects[i][1])) {
                    // Explosions take 12 hp and set hitKind 71, which gives updateHurt's six-frame
                    // knockback and 8 hp more at its end, 20 in all.
                    if ((actionState == 0 || actionState == 5) && actionState != 6) {
                        actionState = 6;
                        playerHp -= 12;
                        knockbackDir = effects[i][2];
                        hitKind = 71;
                        frameCounter = 0;
                    }
                } else {
                    if (effects[i][4] == 0) {
                        // Shots speed up by 2 each frame and are removed once speed passes 20; one
                        // at speed 2 moves 4, 6 and so on up to 20 pixels and is gone on its tenth
                        // update.
                        effects[i][3] += 2;
                        if (effects[i][3] > 20) {
                            effects[i] = null;
                        }
                    } else if (effects[i][4] == 1) {
                        // Kind 1 moves at a fixed 3 px and is timed by the shared effectTimer, so
                        // all kind 1 records age together.
                        effects[i][3] = 3;
                        effectTimer++;
                        if (effectTimer > 30) {
                            effects[i] = null;
                            effectTimer = 0;
                        }
                    } else if (effects[i][4] == 2) {
                        // Kinds 2 and 3 age in their own slot 5: they move while their age is
                        // below 30 and are removed when it reaches 41.
                        effects[i][3] = 3;
                        effects[i][5]++;
                        if (effects[i][5] > 40) {
                            effects[i] = null;
                        }
                    } else if (effects[i][4] == 3) {
                        effects[i][3] = 3;
                        effects[i][5]++;
                        if (effects[i][5] > 40) {
                            effects[i] = null;
                        }
                    }
                    if (effects[i] != null
                            && (effects[i][4] <= 1 || effects[i][4] == 2 && effects[i][5] < 30
                                    || effects[i][4] == 3 && effects[i][5] < 30)) {
                        switch (effects[i][2]) {
                            case 0:
                                effects[i][1] += effects[i][3];
                                break;
                            case 1:
                                effects[i][0] -= effects[i][3];
                                break;
                            case 2:
                                effects[i][0] += effects[i][3];
                                break;
                            case 3:
                                effects[i][1] -= effects[i][3];
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // hitCount restarts only on a frame with no contact at all, so overlapping projectiles
        // share one count.
        if (!touched) {
            hitCount = 0;
        }
    }

    /**
     * Draws attack frame attackIndex (1 to 4 by facing) from the 30x32 cells of attackSheet at the
     * player's screen position; frame 4 is drawn 2 px left and 1 px up.
     */
    public void drawAttackPose(Graphics g, int attackIndex) {
        int x = this.screenX;
        int y = this.screenY;
        if (attackIndex == 4) {
            y--;
            x = this.screenX - 2;
        }
        drawTile(g, attackSheet, x, y, attackIndex, 30, 32);
    }

    /**
     * Reveal step of a stage change: redraws the map and covers it with 17 bars 16 px apart, each
     * width pixels wide, so width 16 hides the screen and width 0 shows all of it; paint calls it
     * with widths 15 down to 0.
     */
    public void drawWipe(Graphics g, int width) {
        drawBackground(g);
        for (int i = 0; i < 17; i++) {
            g.fillRect(i * 16, 0, width, 320);
        }
    }

    /**
     * Cover step of a stage change: the map is drawn only at width 1, and later calls just paint
     * wider bars until they reach 16 px and close the gaps.
     */
    public void drawWipeFrame(Graphics g, int width) {
        if (width <= 1) {
            drawBackground(g);
        }
        for (int i = 0; i < 17; i++) {
            g.fillRect(i * 16, 0, width, 320);
        }
    }

    /**
     * Splits text into textLines by pixel width with smallFont, breaking at whichever character
     * would overflow availableWidth, with no regard for spaces; the final line takes everything
     * left. With 5-px glyphs and a width of 12, "abcdef" becomes "ab", "cd", "ef". It returns the
     * line count and stores it in lineTotal; empty text returns 0 and leaves lineTotal unchanged.
     */
    public int wrapText(String text, int availableWidth) {
        int lineChars = 0;
        int lineCount = 0;
        int lineWidth = 0;
        int lineIndex = 0;
        int lineStart = 0;
        for (int i = 0; i < text.length(); i++) {
            int glyphW = smallFont.charWidth(text.charAt(i));
            if (i == text.length() - 1) {
                textLines[lineIndex] = text.substring(lineStart);
                lineCount++;
                lineTotal = lineCount;
                return lineCount;
            }
            if (lineWidth >= 0 && lineWidth + glyphW <= availableWidth) {
                lineWidth += glyphW;
                lineChars++;
            } else {
                textLines[lineIndex] = text.substring(lineStart, lineStart + lineChars);
                lineStart += lineChars;
                lineChars = 1;
                lineWidth = glyphW;
                lineIndex++;
                lineCount++;
            }
        }
        return lineCount;
    }

    // Resources are stored as PNG files without their 8-byte signature.
    public Image readImageChunk(InputStream in, int dataLen) throws IOException {
        byte[] chunk = new byte[dataLen + 8];
        for (int i = 0; i < 8; i++) {
            chunk[i] = (byte) pngHeader[i];
        }
        // A single read call may return fewer bytes than asked, so readFully reads until the
        // chunk is full.
        new DataInputStream(in).readFully(chunk, 8, chunk.length - 8);
        return Image.createImage(chunk, 0, chunk.length);
    }

    /**
     * Reads one packed image: a big-endian 32-bit length from readInt32, then that many bytes of
     * PNG data without the signature, which is put back in front before decoding.
     */
    public Image readImage(InputStream in) throws IOException {
        byte[] chunk = new byte[readInt32(in) + 8];
        for (int i = 0; i < 8; i++) {
            chunk[i] = (byte) pngHeader[i];
        }
        new DataInputStream(in).readFully(chunk, 8, chunk.length - 8);
        return Image.createImage(chunk, 0, chunk.length);
    }

    /**
     * One loading step per call, chosen by stepIndex, so loading spreads across frames and the
     * loading screen moves between them: step 0 opens menu.bin, steps 1 to 7 read its images in
     * file order and step 8 drops the stream. The case order must follow the order of images in
     * the file; higher steps do nothing.
     */
    public void loadMenuImages() throws IOException {
        switch (stepIndex) {
            case 0:
                pendingStream = openResource("/images/menu.bin");
                break;
            case 1:
                mainMenuBackdrop = readImage(pendingStream);
                break;
            case 2:
                levelSelectSheet = readImage(pendingStream);
                break;
            case 3:
                menuBanner = readImage(pendingStream);
                break;
            case 4:
                menuButton = readImage(pendingStream);
                break;
            case 5:
                menuPanel = readImage(pendingStream);
                break;
            case 6:
                optionsBanner = readImage(pendingStream);
                break;
            case 7:
                soundPanel = readImage(pendingStream);
                break;
            case 8:
                pendingStream = null;
                break;
            default:
                break;
        }
    }

    /**
     * Same stepping over run.bin: step 0 opens it, steps 1 to 21 read the play images with two at
     * step 13, and step 22 drops the stream; scene 56 drives steps 0 to 24.
     */
    private void loadRunImages() throws IOException {
        switch (stepIndex) {
            case 0:
                pendingStream = openResource("/images/run.bin");
                break;
            case 1:
                idleSheet = readImage(pendingStream);
                break;
            case 2:
                attackSheet = readImage(pendingStream);
                break;
            case 3:
                hitPoseSheet = readImage(pendingStream);
                break;
            case 4:
                runRightSheet = readImage(pendingStream);
                break;
            case 5:
                walkFrames0 = readImage(pendingStream);
                break;
            case 6:
                walkFrames1 = readImage(pendingStream);
                break;
            case 7:
                walkFrames2 = readImage(pendingStream);
                break;
            case 8:
                walkFrames3 = readImage(pendingStream);
                break;
            case 9:
                walkFrames4 = readImage(pendingStream);
                break;
            case 10:
                walkFrames5 = readImage(pendingStream);
                break;
            case 11:
                walkFrames6 = readImage(pendingStream);
                break;
            case 12:
                hurtSheet = readImage(pendingStream);
                break;
            case 13:
                jumpSheet = readImage(pendingStream);
                jumpSheet2 = readImage(pendingStream);
                break;
            case 14:
                projectileSheet = readImage(pendingStream);
                break;
            case 15:
                explosionSheet = readImage(pendingStream);
                break;
            case 16:
                enemyShotSheet = readImage(pendingStream);
                break;
            case 17:
                chargeSheet = readImage(pendingStream);
                break;
            case 18:
                skillIcons = readImage(pendingStream);
                break;
            case 19:
                digitSheet = readImage(pendingStream);
                break;
            case 20:
                statusIcons = readImage(pendingStream);
                break;
            case 21:
                hudSheet = readImage(pendingStream);
                break;
            case 22:
                pendingStream = null;
                break;
            default:
                break;
        }
    }

    /**
     * Fixes ten burst positions around the player's current screen position for the quake skill,
     * 50 to 70 px out, each tagged with the step 0 to 3 at which its burst starts so they appear
     * in waves. With the player drawn at (100, 150), box 0 sits at (120, 170) and starts at step
     * 0.
     */
    public void buildAttackBoxes() {
        attackBoxes = new int[10][3];
        int radius = 50;
        int x = screenX - 20;
        int y = screenY - 20;
        int gap = 10;
        attackBoxes[0][0] = x + radius - 10;
        attackBoxes[0][1] = y + radius - gap;
        attackBoxes[0][2] = 0;
        attackBoxes[8][0] = x + radius + gap + 10;
        attackBoxes[8][1] = y + 15;
        attackBoxes[8][2] = 0;
        attackBoxes[1][0] = x + radius + gap + 10;
        attackBoxes[1][1] = y - 15;
        attackBoxes[1][2] = 1;
        attackBoxes[3][0] = x + radius - 10;
        attackBoxes[3][1] = y - radius + gap;
        attackBoxes[3][2] = 1;
        attackBoxes[6][0] = x;
        attackBoxes[6][1] = y - radius;
        attackBoxes[6][2] = 2;
        attackBoxes[7][0] = x - radius + 10;
        attackBoxes[7][1] = y - radius + gap;
        attackBoxes[7][2] = 2;
        attackBoxes[5][0] = x - radius - gap - 10;
        attackBoxes[5][1] = y - 15;
        attackBoxes[5][2] = 2;
        attackBoxes[9][0] = x - radius - gap - 10;
        attackBoxes[9][1] = y + 15;
        attackBoxes[9][2] = 3;
        attackBoxes[4][0] = x - radius + 10;
        attackBoxes[4][1] = y + radius - gap;
        attackBoxes[4][2] = 3;
        attackBoxes[2][0] = x;
        attackBoxes[2][1] = y + radius;
        attackBoxes[2][2] = 3;
    }

    /**
     * Any key bit advances the dialog, then every bit is cleared so one press advances once.
     */
    public void checkDialogInput() {
        if (inputFlags != 0) {
            advanceDialog();
            inputFlags = 0;
        }
    }

    /**
     * Draws five lines of GameData.characterText from scrollOffset, 35 px apart from y 85, with
     * arrows when lines remain below or above; updateScroll keeps scrollOffset within listCount -
     * 5.
     */
    public void drawCharacterList(Graphics g) {
        g.drawImage(menuBanner, 0, 0, 20);
        g.setColor(0);
        for (int i = 0; i < 5; i++) {
            g.setFont(smallFont);
            g.drawString(GameData.characterText[i + scrollOffset], 10, 60 + 35 * i + 25, 20);
        }
        if (scrollOffset < listCount - 5) {
            drawTriangleDown(g, 70, 165, 65280);
        }
        if (scrollOffset > 0) {
            drawTriangleUp(g, 90, 165, 65280);
        }
        drawHintIcons(g, 1);
    }

    /**
     * Draws each live record by kind at its map position minus the view: shots from shotRects by
     * direction, kinds 1 and 2 cycling three 16 px frames of projectileSheet, and explosions as a
     * 144x20 strip whose row changes every 10 frames of age.
     */
    public void drawEffects(Graphics g) {
        for (int i = 0; i < 50; i++) {
            if (effects[i] != null) {
                if (effects[i][4] == 0) {
                    drawFrameRect(g, enemyShotSheet, effects[i][0] - viewX, effects[i][1] - viewY,
                            shotRects[effects[i][2]]);
                } else if (effects[i][4] == 1) {
                    drawSprite(g, projectileSheet, effects[i][0] - viewX, effects[i][1] - viewY - 20,
                            (effectTimer + hitCount) % 3 * 16, 0, 16, 33, 20);
                } else if (effects[i][4] == 2) {
                    drawSprite(g, projectileSheet, effects[i][0] - viewX, effects[i][1] - viewY - 20,
                            (effects[i][5] + hitCount) % 3 * 16, 0, 16, 33, 20);
                } else if (effects[i][4] == 3) {
                    drawSprite(g, explosionSheet, effects[i][0] - viewX, effects[i][1] - viewY,
                            0, effects[i][5] / 10 * 20, 144, 20, 20);
                }
            }
        }
    }

    /**
     * Writes max hp, a separator glyph, then current hp; drawNumber returns the digit count, so
     * with maxHp 500 the separator lands at x 44 and the hp at x 48.
     */
    private void drawTopHud(Graphics g) {
        drawSprite(g, statusIcons, 1, 1, 22, 0, 21, 11, 20);
        int w = drawNumber(g, 23, 2, maxHp);
        drawSprite(g, digitSheet, 23 + w * 7, 2, 70, 0, 7, 7, 20);
        drawNumber(g, 24 + w * 8, 2, playerHp);
    }

    /**
     * Shows one of four equal horizontal bands of src at map position (x, y) by clipping to one
     * band and shifting the image up by sliceIndex bands; the clip stays set afterwards.
     */
    public void drawImageSlice(Graphics g, Image src, int x, int y, int sliceIndex) {
        int sliceW = src.getWidth();
        int sliceH = src.getHeight() / 4;
        g.setClip(x - viewX, y - viewY, sliceW, sliceH);
        g.drawImage(src, x - viewX, y - sliceIndex * sliceH - viewY, 20);
    }

    /**
     * Draws tile tileIndex, counted from 1 along the rows of the sheet, by clipping to the target
     * cell and offsetting the whole sheet; on a 64 px wide sheet of 16 px tiles, tile 6 comes from
     * (16, 16). The clip is then reset to the full 240x320 area.
     */
    public void drawTile(Graphics g, Image src, int x, int y, int tileIndex, int tileW, int tileH) {
        g.setClip(x, y, tileW, tileH);
        int srcTileW = src.getWidth() / tileW;
        int srcTileH = src.getHeight() / tileH;
        int sx = (tileIndex - 1) % srcTileW * tileW;
        int sy = (tileIndex - 1) / srcTileW * tileH;
        g.drawImage(src, x - sx, y - sy, 20);
        g.setClip(0, 0, 240, 320);
    }

    public void drawFrameRect(Graphics g, Image src, int x, int y, int[] rect) {
        drawSprite(g, src, x, y, rect[0], rect[1], rect[2], rect[3], 20);
    }

    /**
     * Copies the source rectangle (srcX, srcY, srcW, srcH) of src to (dstX, dstY) by clipping to
     * the destination and drawing the sheet shifted; anchor 20 is Graphics.TOP | Graphics.LEFT.
     * The clip is reset to the full area afterwards.
     */
    public void drawSprite(Graphics g, Image src, int dstX, int dstY,
            int srcX, int srcY, int srcW, int srcH, int anchor) {
        g.setClip(dstX, dstY, srcW, srcH);
        g.drawImage(src, dstX - srcX, dstY - srcY, anchor);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Puts the typed dialog image over a bubble at the bottom of the screen; the speaker is looked
     * up only on a line's first page, which is pageIndex 1 after nextDialogPage. Once typing ends
     * a cursor blinks, blinkCounter running 0 to 19 so the cursor sits at y 292 for ten frames and
     * at y 296 for ten.
     */
    public void drawDialog(Graphics g) {
        if (pageIndex == 1) {
            speakerIndex = findSpeaker(speakerName);
        }
        if (speakerIndex == 0) {
            g.drawImage(dialogBubbleLeft, 0, 260, 20);
            g.drawImage(dialogImage, 52, 275, 20);
            if (!typing) {
                drawSprite(g, cursorSheet, 202, 180 + blinkCounter / 10 * 4 + 112, 28, 0, 14, 14, 20);
                blinkCounter = (blinkCounter + 1) % 20;
            }
        } else if (speakerIndex == 1) {
            g.drawImage(dialogBubbleCenter, 0, 260, 20);
            g.drawImage(dialogImage, 52, 275, 20);
            if (!typing) {
                drawSprite(g, cursorSheet, 202, 180 + blinkCounter / 10 * 4 + 112, 28, 0, 14, 14, 20);
                blinkCounter = (blinkCounter + 1) % 20;
            }
        } else {
            g.drawImage(dialogBubbleRight, 165, 260, 20);
            g.drawImage(dialogImage, 0, 275, 20);
            if (!typing) {
                drawSprite(g, cursorSheet, 150, 180 + blinkCounter / 10 * 4 + 112, 28, 0, 14, 14, 20);
                blinkCounter = (blinkCounter + 1) % 20;
            }
        }
    }

    // Types the current dialog page one character per tick, two rows at most.
    public void typeDialogText() {
        if (typing) {
            // Rows break by character count, not width: the prefix drawn by drawSpeakerName
            // already counts toward row 0, so with 25-character rows and the prefix "Leader:" (7
            // characters) a page shows 18 characters on row 0 and 25 on row 1, matching a
            // pageChars of 43.
            if (lineCharCount >= charsPerLine) {
                lineRow++;
                lineCharCount = 0;
                lineX = 0;
                if (lineRow == 2) {
                    typing = false;
                    lineRow = 0;
                    lineCharCount = 0;
                    lineCharIndex = 0;
                    lineX = 0;
                    return;
                }
            }
            // A page that ends early stops typing too; the counters reset so the next page starts
            // at row 0.
            if (lineCharIndex == currentLine.length()) {
                typing = false;
                lineRow = 0;
                lineCharCount = 0;
                lineCharIndex = 0;
                lineX = 0;
                return;
            }
            int charW = smallFont.charWidth(currentLine.charAt(lineCharIndex));
            dialogGraphics.setColor(107, 23, 1);
            dialogGraphics.setFont(smallFont);
            // Characters go into dialogGraphics, not the screen, so earlier ones stay and
            // drawDialog shows them all each frame; rows are 16 px apart.
            dialogGraphics.drawString(String.valueOf(currentLine.charAt(lineCharIndex)), dialogTextX + lineX,
                    lineRow * 16 + 8, 20);
            lineX += charW;
            lineCharIndex++;
            lineCharCount++;
        }
    }

    /**
     * Three arrows fly out in the facing direction (0 down, 1 left, 2 right, 3 up), shown in
     * frames 0 to 11, 5 to 15 and 9 to 19 at 16, 48 and 80 px from the player; the 8 *
     * (frameCounter % 4) term moves each one up to 24 px and snaps it back every 4 frames.
     * updateArrowSkill ends the skill at frame 20, when the last arrow is done.
     */
    public void drawFlyingArrows(Graphics g, int direction) {
        if (direction == 0) {
            if (frameCounter < 12) {
                drawFrameRect(g, flyingArrowSheet, screenX, screenY + 16 + 8 * (frameCounter % 4), arrowRects[1]);
            }
            if (frameCounter > 4 && frameCounter < 16) {
                drawFrameRect(g, flyingArrowSheet, screenX, screenY + 48 + 8 * (frameCounter % 4), arrowRects[1]);
            }
            if (frameCounter > 8 && frameCounter < 20) {
                drawFrameRect(g, flyingArrowSheet, screenX, screenY + 80 + 8 * (frameCounter % 4), arrowRects[1]);
            }
        } else if (direction == 3) {
            if (frameCounter < 12) {
                drawFrameRect(g, flyingArrowSheet, screenX, screenY - 16 - 8 * (frameCounter % 4), arrowRects[0]);
            }
            if (frameCounter > 4 && frameCounter < 16) {
                drawFrameRect(g, flyingArrowSheet, screenX, screenY - 48 - 8 * (frameCounter % 4), arrowRects[0]);
            }
            if (frameCounter > 8 && frameCounter < 20) {
                drawFrameRect(g, flyingArrowSheet, screenX, screenY - 80 - 8 * (frameCounter % 4), arrowRects[0]);
            }
        } else if (direction == 1) {
            if (frameCounter < 12) {
                drawFrameRect(g, flyingArrowSheet, screenX - 16 - 8 * (frameCounter % 4), screenY + 8, arrowRects[2]);
            }
            if (frameCounter > 4 && frameCounter < 16) {
                drawFrameRect(g, flyingArrowSheet, screenX - 48 - 8 * (frameCounter % 4), screenY + 8, arrowRects[2]);
            }
            if (frameCounter > 8 && frameCounter < 20) {
                drawFrameRect(g, flyingArrowSheet, screenX - 80 - 8 * (frameCounter % 4), screenY + 8, arrowRects[2]);
            }
        } else if (direction == 2) {
            if (frameCounter < 12) {
                drawFrameRect(g, flyingArrowSheet, screenX + 16 + 8 * (frameCounter % 4), screenY + 8, arrowRects[3]);
            }
            if (frameCounter > 4 && frameCounter < 16) {
                drawFrameRect(g, flyingArrowSheet, screenX + 48 + 8 * (frameCounter % 4), screenY + 8, arrowRects[3]);
            }
            if (frameCounter > 8 && frameCounter < 20) {
                drawFrameRect(g, flyingArrowSheet, screenX + 80 + 8 * (frameCounter % 4), screenY + 8, arrowRects[3]);
            }
        }
    }

    /**
     * Icon for skill slot iconSlot at its current flight position in screen pixels.
     */
    public void drawFlyingIcon(Graphics g) {
        drawSprite(g, hudSheet, effectX, effectY, iconSlot * 16, 0, 16, 16, 20);
    }

    /**
     * The caster pose alternates frames 1 and 2 while the whirl cycles its four frames around the
     * player, 16 px up and left of it.
     */
    public void drawWhirlSkill(Graphics g, int direction) {
        int frame = frameCounter % 2 + 1;
        drawFrameRect(g, casterSheet, screenX, screenY - 8, casterRects[frame]);
        drawFrameRect(g, whirlSheet, screenX - 16, screenY - 16, whirlRects[frameCounter % 4]);
    }

    /**
     * Heal icon, a glyph from digitSheet and healAmount, at the rising popup position.
     */
    public void drawHealPopup(Graphics g) {
        drawSprite(g, statusIcons, effectX, effectY, 21, 0, 21, 11, 20);
        drawSprite(g, digitSheet, effectX + 22, effectY, 84, 0, 7, 7, 20);
        drawNumber(g, effectX + 30, effectY, healAmount);
    }

    /**
     * Row of hitPoseSheet chosen by facing, each row 32 px tall.
     */
    public void drawHurtPose(Graphics g) {
        drawSprite(g, hitPoseSheet, screenX, screenY, 0, (animFrame - 1) / 3 * 32, 27, 32, 20);
    }

    /**
     * Frames 0 to 15 lift and pose the player from hopFrames; from frame 16 the last pose holds
     * and the bursts play. Burst i shows burst frame step - start for steps start to start + 3,
     * where step = (frameCounter - 16) / 2, so a box starting at step 3 is visible from frame 22
     * to 29.
     */
    public void drawQuakeSkill(Graphics g) {
        if (frameCounter >= 16) {
            drawQuakeFrame(g, hopFrames[15][1], screenX, screenY);
            for (int i = 0; i < attackBoxes.length; i++) {
                int step = (frameCounter - 16) / 2;
                int start = attackBoxes[i][2];
                int end = start + 4;
                int idx = step - start;
                if (step >= start && step < end) {
                    drawFrameRect(g, burstSheet, attackBoxes[i][0], attackBoxes[i][1], burstRects[idx]);
                }
            }
            return;
        }
        drawQuakeFrame(g, hopFrames[frameCounter][1], screenX, screenY - hopFrames[frameCounter][0]);
    }

    /**
     * Three bolts fall at x 20, 80 and 140, shifted together by screenX % 20 - 10. In each 8-frame
     * cycle bolt one plays its four frames in phases 0 to 3, bolt two in 2 to 5 and bolt three in
     * 4 to 7, so they strike in turn.
     */
    public void drawLightningSkill(Graphics g, int direction) {
        int frame = frameCounter % 2 + 1;
        drawFrameRect(g, casterSheet, screenX, screenY, casterRects[frame]);
        int shift = screenX % 20 - 10;
        if (frameCounter % 8 < 4) {
            drawFrameRect(g, lightningSheet, 20 + shift, 0, lightningRects[frameCounter % 8]);
        }
        if (frameCounter % 8 > 1 && frameCounter % 8 < 6) {
            drawFrameRect(g, lightningSheet, 80 + shift, 0, lightningRects[frameCounter % 8 - 2]);
        }
        if (frameCounter % 8 > 3) {
            drawFrameRect(g, lightningSheet, 140 + shift, 0, lightningRects[frameCounter % 8 - 4]);
        }
    }

    /**
     * Asks each on-screen sprite to draw itself, then draws the projectiles over them.
     */
    public void drawSprites(Graphics g) {
        for (int i = 0; i < spriteSlots.length; i++) {
            if (spriteSlots[i] != null && onScreen(spriteSlots[i].x, spriteSlots[i].y)) {
                spriteSlots[i].draw(g);
            }
        }
        drawEffects(g);
    }

    /**
     * Six entries 14 px apart; menuAnimTick / 10 is 0 or 1 in menu scenes, so the two cursors step
     * 2 px apart and back every ten frames.
     */
    public void drawGameMenu(Graphics g) {
        g.drawImage(menuBanner, 0, 0, 20);
        g.drawImage(menuPanel, 70, 55 + menuSelect * 14 + 55, 20);
        g.drawImage(menuButton, 90, 115, 20);
        drawSprite(g, cursorSheet, 40 - menuAnimTick / 10 * 2 + 30, 60 + menuSelect * 14 + 55, 0, 0, 13, 14, 20);
        drawSprite(g, cursorSheet, 120 + menuAnimTick / 10 * 2 + 30, 60 + menuSelect * 14 + 55, 14, 0, 15, 14, 20);
        drawHintIcons(g, 0);
    }

    /**
     * Level, then the experience target, a separator glyph and the current experience, placed from
     * drawNumber's digit count as in drawTopHud.
     */
    private void drawBottomHud(Graphics g) {
        drawSprite(g, statusIcons, 2, 174, 0, 0, 21, 11, 20);
        drawNumber(g, 28, 177, level);
        int w = drawNumber(g, 3, 188, nextLevelExp);
        drawSprite(g, digitSheet, 4 + w * 7, 188, 77, 0, 7, 7, 20);
        drawNumber(g, 6 + w * 8, 188, experience);
    }

    /**
     * Draws up to five wrapped lines from textLines starting at scrollOffset; with fewer than five
     * lines in all it draws just those.
     */
    public void drawStoryHelp(Graphics g) {
        g.drawImage(menuBanner, 0, 0, 20);
        g.setColor(0);
        if (listCount >= 5) {
            for (int i = 0; i < 5; i++) {
                g.setFont(smallFont);
                g.drawString(textLines[i + scrollOffset], 10, 60 + i * 35 + 25, 20);
            }
        } else {
            for (int i = 0; i < listCount; i++) {
                g.setFont(smallFont);
                g.drawString(textLines[i + scrollOffset], 10, 60 + i * 35 + 25, 20);
            }
        }
        if (scrollOffset < listCount - 5) {
            drawTriangleDown(g, 70, 165, 65280);
        }
        if (scrollOffset > 0) {
            drawTriangleUp(g, 90, 165, 65280);
        }
        drawHintIcons(g, 1);
    }

    /**
     * Same layout as drawStoryHelp, for the game help text.
     */
    public void drawGameHelp(Graphics g) {
        g.drawImage(menuBanner, 0, 0, 20);
        g.setColor(0);
        if (listCount >= 5) {
            for (int i = 0; i < 5; i++) {
                g.setFont(smallFont);
                g.drawString(textLines[i + scrollOffset], 10, 60 + i * 35 + 25, 20);
            }
        } else {
            for (int i = 0; i < listCount; i++) {
                g.setFont(smallFont);
                g.drawString(textLines[i + scrollOffset], 10, 60 + i * 35 + 25, 20);
            }
        }
        if (scrollOffset < listCount - 5) {
            drawTriangleDown(g, 70, 165, 65280);
        }
        if (scrollOffset > 0) {
            drawTriangleUp(g, 90, 165, 65280);
        }
        drawHintIcons(g, 1);
    }

    public void drawNameList(Graphics g) {
        g.drawImage(menuBanner, 0, 0, 20);
        g.setColor(0);
        for (int i = 0; i < 5; i++) {
            g.setFont(smallFont);
            g.drawString(GameData.nameText[i + scrollOffset], 5, 60 + i * 35 + 25, 20);
        }
        if (scrollOffset < listCount - 5) {
            drawTriangleDown(g, 70, 165, 65280);
        }
        if (scrollOffset > 0) {
            drawTriangleUp(g, 90, 165, 65280);
        }
        drawHintIcons(g, 1);
    }

    /**
     * Same layout as drawStoryHelp, except that a list shorter than five lines starts 4 px higher.
     */
    public void drawSkillHelp(Graphics g) {
        g.drawImage(menuBanner, 0, 0, 20);
        g.setColor(0);
        if (listCount >= 5) {
            for (int i = 0; i < 5; i++) {
                g.setFont(smallFont);
                g.drawString(textLines[i + scrollOffset], 10, 60 + i * 35 + 25, 20);
            }
        } else {
            for (int i = 0; i < listCount; i++) {
                g.setFont(smallFont);
                g.drawString(textLines[i + scrollOffset], 10, 56 + i * 35 + 25, 20);
            }
        }
        if (scrollOffset < listCount - 5) {
            drawTriangleDown(g, 70, 165, 65280);
        }
        if (scrollOffset > 0) {
            drawTriangleUp(g, 90, 165, 65280);
        }
        drawHintIcons(g, 1);
    }

    /**
     * Four entries 16 px apart, with cursors bouncing as in drawGameMenu.
     */
    public void drawHelpMenu(Graphics g) {
        g.drawImage(menuBanner, 0, 0, 20);
        g.drawImage(menuPanel, 70, 65 + menuSelect * 16 + 66, 20);
        g.drawImage(optionsBanner, 67, 136, 20);
        drawSprite(g, cursorSheet, 26 - menuAnimTick / 10 * 2 + 27, 70 + menuSelect * 16 + 66, 0, 0, 13, 14, 20);
        drawSprite(g, cursorSheet, 146 + menuAnimTick / 10 * 2 + 27, 70 + menuSelect * 16 + 66, 14, 0, 15, 14, 20);
        drawHintIcons(g, 3);
    }

    /**
     * Picks the player picture by action state. During arrows (1) the attack frame flashes two
     * frames in four for the first 12 frames. States 2 and 4 keep the idle frame under the flying
     * icon or popup, and states 3, 7 and 9 draw nothing here because drawMap draws those skill
     * poses.
     */
    public void drawPlayer(Graphics g) {
        if (actionState == 0) {
            drawTile(g, idleSheet, screenX, screenY, animFrame, 21, 32);
        } else if (actionState == 1) {
            if (frameCounter < 12 && frameCounter % 4 < 2) {
                drawTile(g, attackSheet, screenX, screenY, (animFrame - 1) / 3 + 1, 30, 32);
            } else {
                drawTile(g, idleSheet, screenX, screenY, animFrame, 21, 32);
            }
            drawFlyingArrows(g, (animFrame - 1) / 3);
        } else if (actionState == 2) {
            drawTile(g, idleSheet, screenX, screenY, animFrame, 21, 32);
        } else if (actionState == 4) {
            drawTile(g, idleSheet, screenX, screenY, animFrame, 21, 32);
        } else if (actionState == 6) {
            drawHurtPose(g);
        } else if (actionState == 5) {
            drawAttackPose(g, (animFrame - 1) / 3 + 1);
        }
    }

    /**
     * Second map pass after the sprites: overlay tiles marked 2 in the map's behaviour table are
     * drawn again so they cover the player and the sprites.
     */
    public void drawMap(Graphics g) {
        int startX = viewX % 16;
        int startY = viewY % 16;
        // Overlay tiles cover every tile row and column that shows on the 240x320 screen.
        for (int i = 0; i * 16 - startY < 320; i++) {
            for (int j = 0; j * 16 - startX < 240; j++) {
                int tileIndex = viewX / 16 + j + (viewY / 16 + i) * mapCols;
                int index = mapData[tileIndex] / 100 % 100;
                if (isOverlayTile(mapId, index)) {
                    drawTile(g, mapTiles, -startX + j * 16, -startY + i * 16, index, 16, 16);
                }
            }
        }
        // Action pictures are drawn after the overlay tiles, so skills and popups stay above
        // scenery.
        if (actionState == 2) {
            drawFlyingIcon(g);
        } else if (actionState == 3) {
            drawWhirlSkill(g, (animFrame - 1) / 3);
        } else if (actionState == 4) {
            drawHealPopup(g);
        } else if (actionState == 7) {
            drawQuakeSkill(g);
        } else if (actionState == 9) {
            drawLightningSkill(g, (animFrame - 1) / 3);
        }
    }

    /**
     * Row buffType - 1 of the hudSheet column at x 64.
     */
    private void drawBuffIcon(Graphics g) {
        if (buffType != 0) {
            drawSprite(g, hudSheet, 220, 290, 64, (buffType - 1) * 16, 16, 16, 20);
        }
    }

    /**
     * Shows only the label of the selected entry, cut from levelSelectSheet by titleLabelRects,
     * with a cursor on each side.
     */
    public void drawMainMenu(Graphics g) {
        g.drawImage(mainMenuBackdrop, 0, 0, 20);
        drawSprite(g, levelSelectSheet, 135, 286, 0, titleLabelRects[menuSelect][0], 61,
                titleLabelRects[menuSelect][1], 20);
        drawSprite(g, cursorSheet, 75 - menuAnimTick / 10 * 2 + 44, 286, 0, 0, 13, 14, 20);
        drawSprite(g, cursorSheet, 155 + menuAnimTick / 10 * 2 + 44, 286, 14, 0, 15, 14, 20);
    }

    // The back buffer is a wrapped ring of tiles, so it is drawn in four parts.
    public void drawBackground(Graphics g) {
        // With tileOffsetX 3, buffer columns 3 to 15 (208 px) go to screen x 0 and columns 0 to 2
        // to x 208, all shifted left by viewX % 16 for the part-tile scroll; rows work the same
        // way over 21 rows.
        int viewOffsetX = viewX % 16;
        int viewOffsetY = viewY % 16;

        // Top-left
        drawSprite(g, backBuffer,
                0 - viewOffsetX, 0 - viewOffsetY,
                tileOffsetX * 16, tileOffsetY * 16,
                (16 - tileOffsetX) * 16, (21 - tileOffsetY) * 16,
                20);

        // Top-right
        drawSprite(g, backBuffer,
                (16 - tileOffsetX) * 16 - viewOffsetX, 0 - viewOffsetY,
                0, tileOffsetY * 16,
                tileOffsetX * 16, (21 - tileOffsetY) * 16,
                20);

        // Bottom-left
        drawSprite(g, backBuffer,
                0 - viewOffsetX, (21 - tileOffsetY) * 16 - viewOffsetY,
                tileOffsetX * 16, 0,
                (16 - tileOffsetX) * 16, tileOffsetY * 16,
                20);

        // Bottom-right
        drawSprite(g, backBuffer,
                (16 - tileOffsetX) * 16 - viewOffsetX, (21 - tileOffsetY) * 16 - viewOffsetY,
                0, 0,
                tileOffsetX * 16, tileOffsetY * 16,
                20);
    }

    /**
     * Two entries 18 px apart, marked by soundSelect.
     */
    private void drawSoundMenu(Graphics g) {
        g.drawImage(menuBanner, 0, 0, 20);
        g.drawImage(menuPanel, 75, 80 + soundSelect * 18 + 55, 20);
        g.drawImage(soundPanel, 95, 140, 20);
        drawSprite(g, cursorSheet, 35 - menuAnimTick / 10 * 2 + 40, 85 + soundSelect * 18 + 55, 0, 0, 13, 14, 20);
        drawSprite(g, cursorSheet, 115 + menuAnimTick / 10 * 2 + 40, 85 + soundSelect * 18 + 55, 14, 0, 15, 14, 20);
        drawHintIcons(g, 0);
    }

    /**
     * Story crawl: all lineTotal lines, 35 px apart from storyScrollY + 32, clipped to the band
     * from y 80 to 250; updateScene lowers storyScrollY one pixel per frame.
     */
    public void drawStory(Graphics g) {
        g.drawImage(menuBanner, 0, 0, 20);
        g.setFont(smallFont);
        g.setClip(0, 80, 240, 170);
        for (int i = 0; i < lineTotal; i++) {
            g.drawString(textLines[i], 10, storyScrollY + 35 * i + 32, 20);
        }
        g.setClip(0, 0, 240, 320);
        drawHintIcons(g, 5);
    }

    /**
     * Corner hint icons, the left one from x 0 of hintIcons and the right one from x 12: mode 0
     * shows the left, modes 1 and 5 the right, modes 2 to 4 both.
     */
    private void drawHintIcons(Graphics g, int mode) {
        switch (mode) {
            case 0:
                drawSprite(g, hintIcons, 0, 308, 0, 0, 12, 12, 20);
                break;
            case 1:
                drawSprite(g, hintIcons, 228, 308, 12, 0, 12, 12, 20);
                break;
            case 2:
                drawSprite(g, hintIcons, 0, 308, 0, 0, 12, 12, 20);
                drawSprite(g, hintIcons, 228, 308, 12, 0, 12, 12, 20);
                break;
            case 3:
                drawSprite(g, hintIcons, 0, 308, 0, 0, 12, 12, 20);
                drawSprite(g, hintIcons, 228, 308, 12, 0, 12, 12, 20);
                break;
            case 4:
                drawSprite(g, hintIcons, 0, 308, 0, 0, 12, 12, 20);
                drawSprite(g, hintIcons, 228, 308, 12, 0, 12, 12, 20);
                break;
            case 5:
                drawSprite(g, hintIcons, 228, 308, 12, 0, 12, 12, 20);
                break;
            default:
                break;
        }
    }

    /**
     * Poses 2 and 3 stack three quake parts 4 px apart, the one at (x, y) drawn last and so on
     * top.
     */
    public void drawQuakeFrame(Graphics g, int pose, int x, int y) {
        switch (pose) {
            case 0:
                drawQuakePart(g, x, y, 0);
                break;
            case 1:
                drawQuakePart(g, x, y, 1);
                break;
            case 2:
                drawQuakePart(g, x, y + 8, 3);
                drawQuakePart(g, x, y + 4, 2);
                drawQuakePart(g, x, y, 1);
                break;
            case 3:
                drawQuakePart(g, x, y - 8, 6);
                drawQuakePart(g, x, y - 4, 5);
                drawQuakePart(g, x, y, 4);
                break;
            case 4:
                drawQuakePart(g, x, y, 4);
                break;
            case 5:
                drawQuakePart(g, x, y, 7);
                break;
            default:
                break;
        }
    }

    /**
     * Four 16 px slots from x 112, the spot flyIconToSlot aims at. A ready slot shows a two-frame
     * sparkle from sparkleFrame / 10; a charging slot shows a bar chargeCounts / 50 px wide, 8 px
     * after 400 frames of charging.
     */
    private void drawChargeMeters(Graphics g) {
        drawSprite(g, hudSheet, 112, 0, 0, 32, 64, 16, 20);
        for (int i = 0; i < 4; i++) {
            if (skillReady[i]) {
                drawSprite(g, hudSheet, i * 16 + 112, 0, i * 16, sparkleFrame / 10 * 16, 16, 16, 20);
            } else if (skillCharging[i]) {
                drawSprite(g, hudSheet, i * 16 + 112, 0, i * 16, 16, (int) (chargeCounts[i] / 50L), 16, 20);
            }
        }
    }

    public void drawQuakePart(Graphics g, int x, int y, int part) {
        drawSprite(g, quakeSheet, x, y, quakeRects[part][0], quakeRects[part][1], quakeRects[part][2],
                quakeRects[part][3], 20);
    }

    /**
     * Draws value in 7 px digits from digitSheet, digit d taken from x d * 7, and returns the
     * digit count so callers can place what follows.
     */
    private int drawNumber(Graphics g, int x, int y, int value) {
        String digits = String.valueOf(value);
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(i) - 48;
            drawSprite(g, digitSheet, x + i * 7, y, digit * 7, 0, 7, 7, 20);
        }
        return digits.length();
    }

    /**
     * Seven shrinking rows from 13 px wide at y to one pixel at y + 6, a downward arrow with its
     * left corner at x.
     */
    public void drawTriangleDown(Graphics g, int x, int y, int color) {
        g.setColor(color);
        g.drawLine(x, y, x + 12, y);
        g.drawLine(x + 1, y + 1, x + 11, y + 1);
        g.drawLine(x + 2, y + 2, x + 10, y + 2);
        g.drawLine(x + 3, y + 3, x + 9, y + 3);
        g.drawLine(x + 4, y + 4, x + 8, y + 4);
        g.drawLine(x + 5, y + 5, x + 7, y + 5);
        g.drawLine(x + 6, y + 6, x + 6, y + 6);
    }

    /**
     * Mirror of drawTriangleDown: tip at (x, y) and a 13 px base at y + 6, centred on x.
     */
    public void drawTriangleUp(Graphics g, int x, int y, int color) {
        g.setColor(color);
        g.drawLine(x, y, x, y);
        g.drawLine(x - 1, y + 1, x + 1, y + 1);
        g.drawLine(x - 2, y + 2, x + 2, y + 2);
        g.drawLine(x - 3, y + 3, x + 3, y + 3);
        g.drawLine(x - 4, y + 4, x + 4, y + 4);
        g.drawLine(x - 5, y + 5, x + 5, y + 5);
        g.drawLine(x - 6, y + 6, x + 6, y + 6);
    }

    /**
     * HUD parts at fixed places, drawn after the map so nothing covers them.
     */
    private void drawHud(Graphics g) {
        drawTopHud(g);
        drawChargeMeters(g);
        drawBottomHud(g);
        drawBuffIcon(g);
    }

    public void drawLogo(Graphics g) {
        g.drawImage(logoImage, 0, 0, 20);
    }

    /**
     * Arrows last 20 frames, matching the last arrow in drawFlyingArrows; slot 0 is then finished.
     */
    private void updateArrowSkill() {
        frameCounter++;
        if (frameCounter == 20) {
            frameCounter = 0;
            finishSkill(0);
        }
    }

    /**
     * Moves the icon by the step set in flyIconToSlot; after 10 steps the slot turns ready and the
     * player is free again. The step is rounded toward zero, so the icon can stop up to 9 px short
     * of the slot.
     */
    private void updateFlyingIcon() {
        effectX += iconDx;
        effectY += iconDy;
        flyTicks++;
        if (flyTicks == 10) {
            actionState = 0;
            skillReady[iconSlot] = true;
            iconSlot = 0;
            flyTicks = 0;
            effectX = 0;
            effectY = 0;
            iconDx = 0;
            iconDy = 0;
        }
    }

    /**
     * The whirl lasts 13 frames, then slot 1 is finished.
     */
    private void updateWhirlSkill() {
        frameCounter++;
        if (frameCounter > 12) {
            frameCounter = 0;
            finishSkill(1);
        }
    }

    /**
     * The popup rises 4 px a frame for 15 frames (60 px), and only then is 30% of maxHp added,
     * capped at maxHp; with maxHp 500 that is 150.
     */
    private void updateHeal() {
        effectY -= 4;
        flyTicks++;
        if (flyTicks == 15) {
            effectX = 0;
            effectY = 0;
            flyTicks = 0;
            actionState = 0;
            playerHp += maxHp * 3 / 10;
            if (playerHp > maxHp) {
                playerHp = maxHp;
            }
        }
    }

    /**
     * A plain attack lasts 4 frames.
     */
    private void updateAttack() {
        frameCounter++;
        if (frameCounter >= 4) {
            frameCounter = 0;
            actionState = 0;
        }
    }

    /**
     * Light hits end on the fourth frame. Heavy hits (42, 71) last six and push the player along
     * knockbackDir with the step growing by 2 each frame, from speed 4 giving 6, 8, 10, 12 and 14
     * px, 50 in all, through movePlayer so walls still stop it. The end restores the
     * buff-dependent speed.
     */
    private void updateHurt() {
        frameCounter++;
        if (hitKind != 42 && hitKind != 71 && frameCounter > 3
                || (hitKind == 42 || hitKind == 71) && frameCounter > 5) {
            frameCounter = 0;
            actionState = 0;
            moveSpeed = buffType == 1 ? fastSpeed : normalSpeed;
            knockbackDir = -1;
            if (hitKind == 42) {
                playerHp -= 8;
            } else if (hitKind == 71) {
                playerHp -= 8;
            }
            return;
        }
        if (hitKind == 42 || hitKind == 71) {
            moveSpeed += 2;
            movePlayer(knockbackDir);
        }
    }

    /**
     * The quake lasts 31 frames; its burst positions are dropped and slot 2 is finished.
     */
    private void updateQuakeSkill() {
        frameCounter++;
        if (frameCounter > 30) {
            frameCounter = 0;
            attackBoxes = null;
            finishSkill(2);
        }
    }

    /**
     * Lightning lasts 25 frames, then slot 3 is finished.
     */
    private void updateLightningSkill() {
        frameCounter++;
        if (frameCounter > 24) {
            frameCounter = 0;
            finishSkill(3);
        }
    }

    /**
     * Per-frame step of the current action; handleInput calls it instead of reading keys while
     * actionState is not 0, and state 0 has no step here.
     */
    private void updateAction(int state) {
        switch (state) {
            case 1:
                updateArrowSkill();
                break;
            case 2:
                updateFlyingIcon();
                break;
            case 3:
                updateWhirlSkill();
                break;
            case 4:
                updateHeal();
                break;
            case 5:
                updateAttack();
                break;
            case 6:
                updateHurt();
                break;
            case 7:
                updateQuakeSkill();
                break;
            case 9:
                updateLightningSkill();
                break;
            default:
                break;
        }
    }

    /**
     * Called as each skill ends with its HUD slot (arrows 0, whirl 1, quake 2, lightning 3). A
     * skill used from a ready slot spends it: the slot starts charging and releaseSheets(slot)
     * drops the sheets listed under that number. Otherwise the skill came from a scroll pickup or
     * from allSkillsCheat, so the slot's icon flies to the HUD and turns ready on landing.
     */
    private void finishSkill(int slot) {
        if (skillReady[slot]) {
            skillReady[slot] = false;
            skillCharging[slot] = true;
            releaseSheets(slot);
            actionState = 0;
        } else {
            flyIconToSlot(slot);
        }
    }

    /**
     * Applies a finished sprite's drop, adds its expValue and empties its slot. dropType 0 gives
     * the attack buff (attackBonus for 1000 frames) and 1 the speed buff (fastSpeed for 100), only
     * when no buff runs and no skill plays; 2 starts the heal popup; 3 grants the next skill when
     * the player is idle. The experience and the emptied slot apply even when the drop's effect
     * was refused.
     */
    private void collectSprite(int i) {
        if (spriteSlots[i].dropType < 2) {
            if (actionState != 1 && actionState != 3 && actionState != 7 && actionState != 9 && buffType == 0) {
                buffType = 2 - spriteSlots[i].dropType;
                if (buffType == 1) {
                    moveSpeed = fastSpeed;
                    buffDuration = 100;
                } else if (buffType == 2) {
                    attackPower += attackBonus;
                    buffDuration = 1000;
                }
            }
        } else if (spriteSlots[i].dropType == 2) {
            if (actionState != 1 && actionState != 3 && actionState != 7 && actionState != 9) {
                effectX = playerX - viewX - 8;
                effectY = playerY - viewY;
                healAmount = maxHp * 3 / 10;
                actionState = 4;
            }
        } else if (spriteSlots[i].dropType == 3) {
            pickupFlag = false;
            if (actionState == 0) {
                effectX = spriteSlots[i].x - viewX + 8;
                effectY = spriteSlots[i].y - viewY + 16;
                // Scrolls grant skills in slot order: counts 0 and 1 start skills 0 and 1, and
                // counts 2 and 3 start skills 3 (quake, slot 2) and 2 (lightning, slot 3) through
                // 5 - scrollsFound.
                if (scrollsFound > 1) {
                    startSkill(5 - scrollsFound);
                } else {
                    startSkill(scrollsFound);
                }
                scrollsFound++;
            }
        }
        experience += spriteSlots[i].expValue;
        spriteSlots[i] = null;
    }

    /**
     * Updates each live sprite with the player's position, then handles those in state 15: each
     * counts as a kill, a type 7 one on map 7 wins the game at once (scene 35, skipping the rest
     * of this frame), and the rest go through collectSprite. Projectiles are updated last.
     */
    public void updateSprites() {
        for (int i = 0; i < spriteSlots.length; i++) {
            if (spriteSlots[i] != null && spriteSlots[i].state != 15) {
                if (spriteSlots[i].type == 7 && removeBosses) {
                    spriteSlots[i] = null;
                } else {
                    spriteSlots[i].update(playerX, playerY);
                    if (onScreen(spriteSlots[i].x, spriteSlots[i].y)) {
                        // Sprites that overlap another on-screen sprite are pushed aside.
                        for (int j = i + 1; j < spriteSlots.length; j++) {
                            if (j < spriteSlots.length && spriteSlots[j] != null
                                    && onScreen(spriteSlots[j].x, spriteSlots[j].y)
                                    && spriteSlots[i].overlaps(spriteSlots[j].x, spriteSlots[j].y, 16, 32)) {
                                spriteSlots[i].moveState = 4;
                            }
                        }
                    }
                }
            }
            if (spriteSlots[i] != null && spriteSlots[i].state == 15) {
                killCount++;
                if (spriteSlots[i].type == 7 && mapId == 7) {
                    sceneState = 35;
                    return;
                }
                collectSprite(i);
            } else if (spriteSlots[i] != null && spriteSlots[i].type == 8 && !itemsEnabled) {
                spriteSlots[i] = null;
            }
        }
        updateEffects();
    }

    /**
     * Drops the dialog images when a conversation ends; loadDialogImages makes them again for the
     * next one.
     */
    public void clearImages() {
        dialogImage = null;
        dialogGraphics = null;
        dialogBackground = null;
        dialogBubbleLeft = null;
        dialogBubbleCenter = null;
        dialogBubbleRight = null;
    }

    /**
     * Drops the static images loaded for a scene group (1 logo, 34 play sheets, 46 menu sheets)
     * and asks for a garbage collection so the next group has room.
     */
    private void releaseImages(int scene) {
        switch (scene) {
            case 1:
                logoImage = null;
                startImage = null;
                break;
            case 34:
                idleSheet = null;
                attackSheet = null;
                hitPoseSheet = null;
                runRightSheet = null;
                walkFrames0 = null;
                walkFrames1 = null;
                walkFrames2 = null;
                walkFrames3 = null;
                walkFrames4 = null;
                walkFrames5 = null;
                walkFrames6 = null;
                hurtSheet = null;
                jumpSheet = null;
                projectileSheet = null;
                explosionSheet = null;
                enemyShotSheet = null;
                chargeSheet = null;
                skillIcons = null;
                digitSheet = null;
                statusIcons = null;
                hudSheet = null;
                break;
            case 46:
                mainMenuBackdrop = null;
                levelSelectSheet = null;
                menuBanner = null;
                menuButton = null;
                menuPanel = null;
                optionsBanner = null;
                soundPanel = null;
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Moves 2 px for each held direction bit; the intro scene forces left and down. Inside the
     * central band, 160 px from the top and bottom and 120 px from the sides, view and player move
     * together so the player keeps its screen position, and crossing a 16 px line redraws one ring
     * row or column; elsewhere only the player and its screen position move. No collision test is
     * made here.
     */
    public void scrollCamera() {
        if ((inputFlags & 0x2000) != 0) {
            if (playerY > 160 && playerY <= mapRows * 16 - 160 && viewY > 0) {
                viewY -= 2;
                playerY -= 2;
                if (prevViewY / 16 != viewY / 16) {
                    scrollUp();
                }
                prevViewY = viewY;
            } else if (playerY > 0) {
                playerY -= 2;
                screenY -= 2;
            }
        }
        if ((inputFlags & 0x8000) != 0) {
            if (playerY > 160 && playerY <= mapRows * 16 - 160 && 320 + viewY < mapRows * 16) {
                viewY += 2;
                playerY += 2;
                if (prevViewY / 16 != viewY / 16) {
                    scrollDown();
                }
                prevViewY = viewY;
            } else if (playerY < mapRows * 16 - 32) {
                playerY += 2;
                screenY += 2;
            }
        }
        if ((inputFlags & 0x1000) != 0) {
            if (playerX > 120 && playerX <= mapCols * 16 - 120 && viewX > 0) {
                viewX -= 2;
                playerX -= 2;
                if (prevViewX / 16 != viewX / 16) {
                    scrollLeft();
                }
                prevViewX = viewX;
            } else if (playerX > 0) {
                playerX -= 2;
                screenX -= 2;
            }
        }
        if ((inputFlags & 0x4000) != 0) {
            if (playerX >= 120 && playerX <= mapCols * 16 - 120 && 240 + viewX < mapCols * 16) {
                viewX += 2;
                playerX += 2;
                if (prevViewX / 16 != viewX / 16) {
                    scrollRight();
                }
                prevViewX = viewX;
            } else if (playerX < mapCols * 16 - 16) {
                playerX += 2;
                screenX += 2;
            }
        }
    }

    /**
     * Drops skill sheets by number: 0 arrows, 1 whirl and caster, 2 caster and lightning, 3 burst
     * and quake; loadSkillImages reads sheets from skill.bin again each time a skill starts.
     */
    public void releaseSheets(int which) {
        switch (which) {
            case 0:
                flyingArrowSheet = null;
                break;
            case 1:
                whirlSheet = null;
                casterSheet = null;
                break;
            case 2:
                casterSheet = null;
                lightningSheet = null;
                break;
            case 3:
                burstSheet = null;
                quakeSheet = null;
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame logic for the current scene, run right after handleInput.
     */
    public void updateScene() {
        switch (sceneState) {
            case 1:
                updateLogo();
                break;
            case 10:
                // The crawl moves up a pixel per frame until the last line passes the top, and
                // past y -400 the play images start loading.
                if (storyScrollY + lineTotal * 35 > 0) {
                    storyScrollY--;
                }
                if (storyScrollY < -400) {
                    releaseImages(46);
                    sceneState = 56;
                }
                break;
            // The splash holds for 41 frames, then the title menu opens.
            case 11:
                menuAnimTick++;
                if (menuAnimTick > 40) {
                    menuAnimTick = 0;
                    splashImage = null;
                    sceneState = 46;
                }
                break;
            // During play: death and warp checks, sprites, stats, then a conversation opened by a
            // story trigger; during a conversation only the typing runs.
            case 34:
                if (gameplayActive) {
                    checkPlayerDeath();
                    updateSprites();
                    updateStats();
                    openPendingDialog();
                    break;
                }
                typeDialogText();
                break;
            case 35:
            case 36:
                updateGameEnd();
                break;
            case 46:
            case 47:
            case 48:
            case 53:
                menuAnimTick++;
                menuAnimTick %= 20;
                break;
            // Play images load one step per frame over 25 frames (steps 0 to 24), then loadMode
            // chooses the intro or the stage title countdown from 20.
            case 56:
                loadSheets(34);
                stepIndex++;
                if (stepIndex > 24) {
                    if (loadMode == 0) {
                        loadIntro();
                        sceneState = 58;
                        playMusic(0);
                        startPlayer(0);
                    } else if (loadMode == 1) {
                        sceneState = 8;
                        wipeStep = 20;
                    } else if (loadMode == 2) {
                        sceneState = 8;
                        wipeStep = 20;
                    }
                    stepIndex = 0;
                }
                break;
            // Menu images load over 16 frames before the in-game menu opens.
            case 57:
                loadSheets(46);
                stepIndex++;
                if (stepIndex > 15) {
                    stepIndex = 0;
                    sceneState = 47;
                }
                break;
            // Intro: left and down are forced for 171 frames of scrolling, then play starts with
            // the looping music and the player on frame 7.
            case 58:
                inputFlags |= 0x1000;
                inputFlags |= 0x8000;
                timer++;
                scrollCamera();
                if (timer > 170) {
                    sceneState = 34;
                    stopPlayer(0);
                    musicPlayers[0] = null;
                    startPlayer(1);
                    timer = 0;
                    inputFlags &= ~0x1000;
                    inputFlags &= ~0x8000;
                    animFrame = 7;
                }
                break;
            default:
                break;
        }
    }

    /**
     * In-game menu: up and down wrap through six entries, and 0x10000, 0x400 or key 5 act on the
     * choice: 0 continues with loadMode 2, so no reload; 1 loads the save; 2 opens the sound menu;
     * 3 help; 4 the title screen; 5 ends the run loop.
     */
    private void updateGameMenu() {
        if ((inputFlags & 0x2000) != 0) {
            menuSelect = menuSelect == 0 ? 5 : menuSelect - 1;
            inputFlags &= ~0x2000;
        } else if ((inputFlags & 0x8000) != 0) {
            menuSelect = menuSelect == 5 ? 0 : menuSelect + 1;
            inputFlags &= ~0x8000;
        } else if ((inputFlags & 0x10000) != 0 || (inputFlags & 0x400) != 0 || (inputFlags & 0x20) != 0) {
            switch (menuSelect) {
                case 0:
                    releaseImages(46);
                    checkCheatCodes();
                    sceneState = 56;
                    loadMode = 2;
                    break;
                case 1:
                    if (loadGame()) {
                        releaseImages(46);
                        checkCheatCodes();
                        sceneState = 56;
                        menuSelect = 0;
                        loadMode = 1;
                    }
                    break;
                case 2:
                    returnState = 47;
                    sceneState = 53;
                    break;
                case 3:
                    menuSelect = 0;
                    returnState = 47;
                    sceneState = 48;
                    break;
                case 4:
                    menuSelect = 0;
                    sceneState = 46;
                    break;
                case 5:
                    exitRequested = true;
                    break;
                default:
                    break;
            }
            inputFlags &= ~0x10000;
            inputFlags &= ~0x400;
            inputFlags &= ~0x20;
        }
    }

    /**
     * Stores the text up to and including the first ':' in speakerName and returns that colon's
     * index; every dialog line needs a ':', since the scan has no other stop.
     */
    private int parseSpeaker(String line) {
        int i;
        for (i = 0; line.charAt(i) != ':'; i++) {}
        speakerName = line.substring(0, i + 1);
        return i;
    }

    /**
     * Help menu with four entries: selecting one wraps its text at 220 px into textLines and opens
     * its list scene (49, 50, 51 or 52), while 0x800 goes back to returnState's menu.
     */
    private void updateHelpMenu() {
        if ((inputFlags & 0x2000) != 0) {
            menuSelect = menuSelect == 0 ? 3 : menuSelect - 1;
            inputFlags &= ~0x2000;
        } else if ((inputFlags & 0x8000) != 0) {
            menuSelect = menuSelect == 3 ? 0 : menuSelect + 1;
            inputFlags &= ~0x8000;
        } else if ((inputFlags & 0x10000) == 0 && (inputFlags & 0x400) == 0) {
            if ((inputFlags & 0x800) != 0) {
                if (returnState == 46) {
                    menuSelect = 0;
                    sceneState = 46;
                } else {
                    menuSelect = 0;
                    sceneState = 47;
                }
            }
        } else {
            switch (menuSelect) {
                case 0:
                    sceneState = 49;
                    listCount = wrapText("About 1 thousand years ago, the current political situation varies violently. Bruce Lee was an orphan; he never knew who his parents were. When he was a child, a Taoist brought him up. In Tian Mountain, He is taught swordsmanship. When he grows up, his swordsmanship is more skillful and he came to be interested in the world outside the Mountain. Thus the Taoist approved him to go out as a Knight to learn more skills. What will happen to Bruce Lee? Whether Bruce Lee can survive this uncertain Knights world with evils or not? From then on, the Knights world would never be calm as before\u2026",
                            220);
                    break;
                case 1:
                    listCount = wrapText("This game is a ARPG game. The player controls the role to move, and fights the enemies. If the player\u2019s blood is zero. then the game is over. All enemies have different attributes and the attack power. If you finish the task of this pass or defeat the boss of this pass., you will gain the success. Some toll-gates are different level, and only your level is definite level , so you can pass.",
                            220);
                    sceneState = 50;
                    break;
                case 2:
                    listCount = GameData.nameText.length;
                    sceneState = 51;
                    break;
                case 3:
                    listCount = wrapText("The player has four magic skills: monomer attack\u3001colony attack\u3001closing attack\u3001full screen attack..If the player has killed appointed number of enemies, you can learn magic skills. The goods and items will fall from the dead enemies.",
                            220);
                    sceneState = 52;
                    break;
                default:
                    break;
            }
            inputFlags &= ~0x10000;
            inputFlags &= ~0x400;
        }
    }

    /**
     * On death the current level, experience and skill state are snapshotted, loadGame brings back
     * the last save, and saveGame, seeing scene 36, writes that save back with the snapshot in
     * place of its level, experience and skills; stage progress and flags return to the last save
     * while growth is kept.
     */
    public void checkPlayerDeath() {
        // Death is strictly below 0; exactly 0 hp stays alive. With the invincibility cheat
        // updateStats puts hp back to 0, also after the knockback of updateHurt.
        if (playerHp < 0 && !invincibleCheat) {
            sceneState = 36;
            savedLevel = level;
            savedExperience = experience;
            for (int i = 0; i < 4; i++) {
                savedReady[i] = skillReady[i];
                savedCharging[i] = skillCharging[i];
            }
            loadGame();
            saveGame();
            savedLevel = 0;
            savedExperience = 0;
            for (int i = 0; i < 4; i++) {
                savedReady[i] = false;
                savedCharging[i] = false;
            }
            if (soundOn) {
                stopPlayer(1);
            }
            return;
        }
        // Warps are checked before story triggers, so a trigger that unlocks the stage while the
        // player stands on the warp lets the warp fire only on a later frame, after its
        // conversation.
        checkWarps();
        checkStoryTriggers(currentStage);
        tickFlag = false;
        canMoveLeft = true;
        canMoveRight = true;
        canMoveUp = true;
        canMoveDown = true;
    }

    /**
     * When the canvas is hidden during play the music stops and the game pauses in scene 55, which
     * resumes on 0x800.
     */
    public void hideNotify() {
        visible = false;
        if (sceneState == 34) {
            if (soundOn) {
                stopPlayer(1);
            }
            sceneState = 55;
        }
    }

    /**
     * Half-open test: the left and top edges count and the right and bottom do not, so a zero
     * width or height never matches.
     */
    public boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        if (px >= x && py >= y) {
            return px < x + w && py < y + h;
        }
        return false;
    }

    /**
     * Starts conversation index: takes its script, splits the first line into pages and types the
     * speaker prefix, leaving the rest to typeDialogText. loadDialogImages must run first so
     * dialogGraphics exists.
     */
    private void startDialog(int index) {
        dialogScript = GameData.dialogs[index];
        nextDialogLine();
        nextDialogPage();
        drawSpeakerName();
        typing = true;
    }

    /**
     * charsPerLine = (140 - 20) / 5 + 1 = 25 characters per row, fixed whatever the real glyph
     * widths.
     */
    private void initDialogLayout() {
        dialogTextX = 20;
        dialogBottom = 170;
        dialogRight = 140;
        charsPerLine = (dialogRight - dialogTextX) / glyphWidth + 1;
    }

    /**
     * Makes the 176x44 typing surface and reads the background and three bubbles from dialog.bin
     * in that order; an error is printed and leaves the images it did not reach missing.
     */
    public void loadDialogImages() {
        try {
            dialogImage = Image.createImage(176, 44);
            dialogGraphics = dialogImage.getGraphics();
            InputStream stream = openResource("/images/dialog.bin");
            dialogBackground = readImage(stream);
            dialogBubbleLeft = readImage(stream);
            dialogBubbleCenter = readImage(stream);
            dialogBubbleRight = readImage(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the skill's sheets before switching state, so the first draw finds them. Skill numbers
     * map to action states 0 to 1, 1 to 3, 2 to 9 and 3 to 7, and the quake fixes its burst
     * positions now, around where the player stands.
     */
    private void startSkill(int skill) {
        loadSkillImages(skill);
        frameCounter = 0;
        switch (skill) {
            case 0:
                actionState = 1;
                break;
            case 1:
                actionState = 3;
                break;
            case 2:
                actionState = 9;
                break;
            case 3:
                actionState = 7;
                buildAttackBoxes();
                break;
            default:
                break;
        }
    }

    /**
     * Aims the icon at its HUD slot (112 + 16 * slot, 0) in ten equal steps; from (40, 150) to
     * slot 1 the step is (8, -15).
     */
    private void flyIconToSlot(int slot) {
        iconDx = (112 + slot * 16 - effectX) / 10;
        iconDy = (0 - effectY) / 10;
        this.iconSlot = slot;
        actionState = 2;
    }

    /**
     * Clears all slots and creates one sprite for each cell whose sprite type is 1 to 9, in row
     * order. Types 1 to 6 take hp and power, divided by 10, and experience from GameData stat
     * tables at the map's enemy level; type 7 takes bossHpByStage and is left out when its story
     * flag is set or bossAvailable is false; type 8 is left out when pickupAvailable is false.
     * Types 8 and 9 get zero stats.
     */
    public void spawnSprites() {
        for (int i = 0; i < 80; i++) {
            spriteSlots[i] = null;
        }
        removeBosses = false;
        spriteCount = 0;
        killCount = 0;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                int index = col + row * mapCols;
                int type = mapData[index] / 10000;
                int spawn = 1;
                if (type != 0 && type < 10) {
                    spawnParam = 0;
                    int statIndex = 0;
                    if (type < 7) {
                        // enemyLevels holds 1-based levels per map and type; a 0 entry is clamped
                        // to the first column.
                        statIndex = GameData.enemyLevels[mapId][type - 1] - 1;
                        if (statIndex < 0) {
                            statIndex = 0;
                        }
                    }
                    int hp = 0;
                    int power = 0;
                    int exp = 0;
                    if (type == 1) {
                        hp = GameData.enemyType1Stats[0][statIndex] / 10;
                        power = GameData.enemyType1Stats[1][statIndex] / 10;
                        exp = GameData.enemyType1Stats[2][statIndex];
                    } else if (type == 2) {
                        hp = GameData.enemyType2Stats[0][statIndex] / 10;
                        power = GameData.enemyType2Stats[1][statIndex] / 10;
                        exp = GameData.enemyType2Stats[2][statIndex];
                    } else if (type < 5) {
                        hp = GameData.enemyType3Stats[0][statIndex] / 10;
                        power = GameData.enemyType3Stats[1][statIndex] / 10;
                        exp = GameData.enemyType3Stats[2][statIndex];
                    } else if (type < 7) {
                        hp = GameData.enemyType5Stats[0][statIndex] / 10;
                        power = GameData.enemyType5Stats[1][statIndex] / 10;
                        exp = GameData.enemyType5Stats[2][statIndex];
                    } else if (type == 7) {
                        hp = bossHpByStage[mapId];
                        power = 100;
                        exp = 300;
                        // Flag [1][3] on map 1 and [7][2] on map 7 keep the type 7 sprite from
                        // appearing again.
                        if (mapId == 1 && storyFlags[1][3] || mapId == 7 && storyFlags[7][2]) {
                            spawn = 0;
                        }
                    }
                    if (type == 8) {
                        if (!pickupAvailable[mapId]) {
                            spawn = 0;
                        }
                    } else if (type == 7 && !bossAvailable[mapId]) {
                        spawn = 0;
                    }
                    if (spawn != 0) {
                        spriteSlots[spriteCount] = new Sprite(this, type, col * 16, row * 16, spawnParam, hp, power,
                                exp, spriteCount);
                        spriteCount++;
                        // The type digits leave the cell once its sprite exists; loadMap restores
                        // them on the next load.
                        mapData[index] -= type * 10000;
                    }
                }
            }
        }
    }

    /**
     * Puts progress back to a new game: stage unlocks from GameData.stageOpenAtStart, all bosses
     * and pickups available, story flags cleared, level 1 with 500 hp and no skills. A running
     * attack buff keeps its bonus in attackPower.
     */
    public void resetGame() {
        for (int i = 0; i < 8; i++) {
            stageUnlocked[i] = GameData.stageOpenAtStart[i];
            bossAvailable[i] = true;
            pickupAvailable[i] = true;
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < storyFlags[i].length; j++) {
                storyFlags[i][j] = false;
            }
        }
        level = 1;
        maxHp = 500;
        playerHp = 500;
        nextLevelExp = 1000;
        experience = 0;
        dialogIndex = 0;
        currentStage = 0;
        for (int i = 0; i < 4; i++) {
            chargeCounts[i] = 0L;
            skillReady[i] = false;
            skillCharging[i] = false;
        }
        attackPower = attackByLevel[level - 1] + (buffType == 2 ? attackBonus : 0);
        scrollsFound = 0;
        storedFlag = false;
        enteredForward = true;
        attackCounter = 0;
        hitCounter = 0;
        comboCounter = 0;
        lockedTarget = -1;
    }

    /**
     * Creates player which from /images/<which>.mid and prefetches it; player 1 loops without end.
     * Failures are ignored.
     */
    public void playMusic(int which) {
        try {
            InputStream stream = getClass().getResourceAsStream("/images/" + which + ".mid");
            musicPlayers[which] = Manager.createPlayer(stream, "audio/midi");
            if (which == 1) {
                musicPlayers[which].setLoopCount(-1);
            }
            musicPlayers[which].prefetch();
        } catch (Exception e) {
        }
    }

    /**
     * Overlap test between the player's box and the record's box, both taken as 8 px wide and 32
     * px tall, edges counted.
     */
    public boolean touchesPlayer(int x, int y) {
        return playerX <= x + 8 && playerX + 8 >= x && playerY <= y + 32 && playerY + 32 >= y;
    }

    /**
     * Same test for an explosion's 144x20 box, the size drawEffects draws it.
     */
    public boolean touchesRange(int x, int y) {
        return playerX <= x + 144 && playerX + 8 >= x && playerY <= y + 20 && playerY + 32 >= y;
    }

    /**
     * A story trigger clears gameplayActive during this frame's checks, and the conversation
     * starts here so its images load once.
     */
    private void openPendingDialog() {
        if (!gameplayActive) {
            loadDialogImages();
            startDialog(dialogIndex);
        }
    }

    /**
     * The tested point is (x + 8, y + 24), the middle of the player's lower half.
     */
    public boolean inBackWarp(int x, int y, int stage) {
        if (pointInRect(x + 8, y + 16 + 8, backWarpRects[stage][0], backWarpRects[stage][1],
                backWarpRects[stage][2], backWarpRects[stage][3])) {
            return true;
        }
        return false;
    }

    public boolean inForwardWarp(int x, int y, int stage) {
        if (pointInRect(x + 8, y + 16 + 8, forwardWarpRects[stage][0], forwardWarpRects[stage][1],
                forwardWarpRects[stage][2], forwardWarpRects[stage][3])) {
            return true;
        }
        return false;
    }

    /**
     * Visible-area test with a 32 px margin on the left and top only, so a sprite starting just
     * off those edges still counts.
     */
    public boolean onScreen(int x, int y) {
        if (x >= viewX - 32 && y >= viewY - 32) {
            return x < viewX + 240 && y < viewY + 320;
        }
        return false;
    }

    /**
     * Tests whether a step from (x, y) in direction lands on a free spot, probing a 14x14 box 16
     * px below the position as tryMove does. When the edge guard for the direction fails, nextX
     * and nextY stay 0 and the top-left map cell is tested instead.
     */
    public boolean canMove(int x, int y, int direction, int step) {
        boolean free = false;
        int nextX = 0;
        int nextY = 0;
        switch (direction) {
            case 0:
                if (y <= mapRows * 16 - 32) {
                    nextX = x;
                    nextY = y + 16 + step;
                }
                break;
            case 1:
                if (x >= 16 && y >= 16) {
                    nextX = x - step;
                    nextY = y + 16;
                }
                break;
            case 2:
                if (x <= mapCols * 16 - 16 && y >= 16) {
                    nextX = x + step;
                    nextY = y + 16;
                }
                break;
            case 3:
                if (y >= 16) {
                    nextX = x;
                    nextY = y + 16 - step;
                }
                break;
            default:
                break;
        }
        if (!tileBlocked(nextX + 1, nextY + 1, 14, 14, tileClassByMap[mapId])) {
            free = true;
        }
        return free;
    }

    /**
     * Moves to the next or previous stage when the player stands in the current stage's warp
     * rectangle with its guard down; forward moves also need stage < 7 and stageUnlocked for the
     * current stage, and stop the play music. Both set the facing frame from the stage tables and
     * start the wipe in scene 7.
     */
    public void checkWarps() {
        if (inForwardWarp(playerX, playerY, currentStage)) {
            if (!forwardWarpGuard && (currentStage < 7 && stageUnlocked[currentStage])) {
                currentStage++;
                animFrame = forwardFacing[currentStage];
                enteredForward = true;
                actionState = 0;
                if (soundOn) {
                    stopPlayer(1);
                }
                System.gc();
                sceneState = 7;
            }
        } else {
            // Stepping off the arrival rectangle lowers the guard, so walking back onto it later
            // warps.
            forwardWarpGuard = false;
        }
        if (inBackWarp(playerX, playerY, currentStage)) {
            if (!backWarpGuard && currentStage > 0) {
                currentStage--;
                animFrame = backwardFacing[currentStage];
                enteredForward = false;
                actionState = 0;
                System.gc();
                sceneState = 7;
            }
        } else {
            backWarpGuard = false;
        }
    }

    /**
     * True when tile is marked 2 in the behaviour table that tileClassByMap picks for map.
     */
    public boolean isOverlayTile(int map, int tile) {
        int tileClass = tileClassByMap[map];
        if (tileClass == 0) {
            if (tile < solidTiles.length && solidTiles[tile] == 2) {
                return true;
            }
        } else if (tileClass == 1) {
            if (tile < pitTiles.length && pitTiles[tile] == 2) {
                return true;
            }
        } else if (tileClass == 2 && (tile < wallTiles.length && wallTiles[tile] == 2)) {
            return true;
        }
        return false;
    }

    /**
     * Ignored while typing. A key after the last page of a line moves to the next line, and after
     * the last line the conversation ends, play resumes and the dialog images are dropped;
     * otherwise the next page is typed with the speaker prefix drawn again.
     */
    private void advanceDialog() {
        if (!typing) {
            if (pageIndex == pageCount) {
                dialogLine++;
                if (dialogLine == dialogScript.length) {
                    gameplayActive = true;
                    typing = false;
                    dialogScript = null;
                    currentDialogText = null;
                    dialogLine = 0;
                    pageIndex = 0;
                    lineStart = 0;
                    lineX = 0;
                    clearImages();
                    return;
                }
                pageIndex = 0;
                lineX = 0;
                nextDialogLine();
                nextDialogPage();
                drawSpeakerName();
                typing = true;
            } else {
                nextDialogPage();
                drawSpeakerName();
                typing = true;
            }
        }
    }

    /**
     * Only sets bits; each scene handler reads and clears them, and keyReleased clears them all
     * outside the title screen.
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
                inputFlags |= 0x800;
                break;
            case -6:
                inputFlags |= 0x400;
                break;
            case -5:
                inputFlags |= 0x10000;
                break;
            case -4:
                inputFlags |= 0x4000;
                break;
            case -3:
                inputFlags |= 0x1000;
                break;
            case -2:
                inputFlags |= 0x8000;
                break;
            case -1:
                inputFlags |= 0x2000;
                break;
            case KEY_NUM0:
                inputFlags |= 1;
                break;
            case KEY_NUM1:
                inputFlags |= 2;
                break;
            case KEY_NUM2:
                inputFlags |= 4;
                break;
            case KEY_NUM3:
                inputFlags |= 8;
                break;
            case KEY_NUM4:
                inputFlags |= 0x10;
                break;
            case KEY_NUM5:
                inputFlags |= 0x20;
                break;
            case KEY_NUM6:
                inputFlags |= 0x40;
                break;
            case KEY_NUM7:
                inputFlags |= 0x80;
                break;
            case KEY_NUM8:
                inputFlags |= 0x100;
                break;
            case KEY_NUM9:
                inputFlags |= 0x200;
                break;
            default:
                break;
        }
    }

    /**
     * Reads the key bits for the current scene once per frame.
     */
    public void handleInput() {
        switch (sceneState) {
            case 10:
                // 0x800 skips the story crawl and starts loading.
                if ((inputFlags & 0x800) != 0) {
                    releaseImages(46);
                    sceneState = 56;
                    inputFlags &= ~0x800;
                }
                break;
            case 34:
                if (gameplayActive) {
                    // During play 0x400 leaves for the in-game menu, freeing the play images and
                    // loading the menu ones in scene 57, and 0x800 pauses.
                    if ((inputFlags & 0x400) != 0) {
                        releaseImages(34);
                        sceneState = 57;
                        inputFlags &= ~0x400;
                        if (soundOn) {
                            stopPlayer(1);
                        }
                        break;
                    }
                    if ((inputFlags & 0x800) != 0) {
                        sceneState = 55;
                        inputFlags &= ~0x800;
                        if (soundOn) {
                            stopPlayer(1);
                        }
                        break;
                    }
                    // Keys move the player only while no action runs; otherwise the action
                    // advances one frame and the bits wait.
                    if (actionState == 0) {
                        handleGameKeys();
                        break;
                    }
                    updateAction(actionState);
                    break;
                }
                checkDialogInput();
                break;
            case 46:
                updateTitleMenu();
                break;
            case 47:
                updateGameMenu();
                break;
            case 48:
                updateHelpMenu();
                break;
            case 49:
            case 50:
            case 51:
            case 52:
                updateHelpText();
                break;
            case 53:
                updateSoundMenu();
                break;
            case 54:
                updateScroll();
                break;
            case 55:
                if ((inputFlags & 0x800) != 0) {
                    sceneState = 34;
                    inputFlags &= ~0x800;
                    startPlayer(1);
                }
                break;
            // 0x800 skips the intro and places the player at the current stage's checkpoint.
            case 58:
                if ((inputFlags & 0x800) != 0) {
                    loadCheckpoint(currentStage);
                    sceneState = 34;
                    stopPlayer(0);
                    musicPlayers[0] = null;
                    startPlayer(1);
                    timer = 0;
                    animFrame = 7;
                    inputFlags = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * On the title screen releases keep the bits, so digit presses pile up until a menu choice
     * hands them to checkCheatCodes; elsewhere any release clears every bit, keys still held
     * included.
     */
    public void keyReleased(int keyCode) {
        if (sceneState != 46) {
            inputFlags = 0;
        }
    }

    /**
     * Returns the image passed in when loading fails, so the caller keeps its earlier value.
     */
    private Image loadImage(Image image, String name) {
        try {
            image = Image.createImage("/images/" + name + ".png");
        } catch (Exception e) {
            System.err.println("load image error,image::" + name + ".png");
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Runs one loading step for the scene group; an error is printed and the caller still counts
     * the step, so loading goes on with whatever did load.
     */
    private void loadSheets(int scene) {
        try {
            switch (scene) {
                case 34:
                    loadRunImages();
                    break;
                case 46:
                    loadMenuImages();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * skill.bin starts with an entry count byte and a 32-bit size per entry; offsets[i] is the end
     * of entry i, so offsets[i] - sizes[i] is its start, and with sizes {a, b, c} entry 1 begins
     * after skipping a bytes. Skill 0 reads entry 0, skill 1 entries 1 and 2, skill 2 entries 2
     * and 3, skill 3 entries 4 and 5; entry 2 is the caster sheet shared by whirl and lightning.
     */
    public void loadSkillImages(int skill) {
        try {
            InputStream stream = openResource("/images/skill.bin");
            int count = stream.read();
            int[] sizes = new int[count];
            int[] offsets = new int[count];
            int total = 0;
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = readInt32(stream);
                total += sizes[i];
                offsets[i] = total;
            }
            switch (skill) {
                case 0:
                    flyingArrowSheet = readImageChunk(stream, sizes[0]);
                    break;
                case 1:
                    skipBytes(stream, offsets[1] - sizes[1]);
                    whirlSheet = readImageChunk(stream, sizes[1]);
                    casterSheet = readImageChunk(stream, sizes[2]);
                    break;
                case 2:
                    skipBytes(stream, offsets[2] - sizes[2]);
                    casterSheet = readImageChunk(stream, sizes[2]);
                    lightningSheet = readImageChunk(stream, sizes[3]);
                    break;
                case 3:
                    skipBytes(stream, offsets[4] - sizes[4]);
                    burstSheet = readImageChunk(stream, sizes[4]);
                    quakeSheet = readImageChunk(stream, sizes[5]);
                    break;
                default:
                    break;
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * tile.bin has the same header as skill.bin. The lookup maps a map id to a sheet: maps 0 to 2
     * use entry 3, maps 3 and 5 entry 4, maps 4, 6 and 7 entry 5, the same grouping as
     * tileClassByMap; index 8 reads entries 0 to 2 for the logo, cursors and hint icons.
     */
    public void loadTiles(int map) {
        try {
            InputStream stream = openResource("/images/tile.bin");
            int count = stream.read();
            int[] sizes = new int[count];
            int[] offsets = new int[count];
            int total = 0;
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = readInt32(stream);
                total += sizes[i];
                offsets[i] = total;
            }
            switch ((new int[]{1, 1, 1, 2, 3, 2, 3, 3, 0})[map]) {
                case 0:
                    logoImage = readImageChunk(stream, sizes[0]);
                    // cp.png replaces the packed logo when it loads; otherwise the packed one
                    // stays.
                    logoImage = loadImage(logoImage, "cp");
                    cursorSheet = readImageChunk(stream, sizes[1]);
                    hintIcons = readImageChunk(stream, sizes[2]);
                    stream.close();
                    return;
                case 1:
                    skipBytes(stream, offsets[3] - sizes[3]);
                    mapTiles = readImageChunk(stream, sizes[3]);
                    stream.close();
                    return;
                case 2:
                    skipBytes(stream, offsets[4] - sizes[4]);
                    mapTiles = readImageChunk(stream, sizes[4]);
                    stream.close();
                    return;
                case 3:
                    skipBytes(stream, offsets[5] - sizes[5]);
                    mapTiles = readImageChunk(stream, sizes[5]);
                    stream.close();
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On stages 3, 4 and 5 the first visit to the forward warp sets that stage's flag, picks its
     * conversation, stops play for it and unlocks the warp.
     */
    public void checkStoryTriggers(int stage) {
        if (stage == 3) {
            if (!storyFlags[3][2] && inForwardWarp(playerX, playerY, 3)) {
                storyFlags[3][2] = true;
                dialogIndex = 10;
                gameplayActive = false;
                stageUnlocked[3] = true;
            }
        } else if (stage == 4) {
            if (!storyFlags[4][2] && inForwardWarp(playerX, playerY, 4)) {
                storyFlags[4][2] = true;
                dialogIndex = 13;
                gameplayActive = false;
                stageUnlocked[4] = true;
            }
        } else if (stage == 5 && (!storyFlags[5][3] && inForwardWarp(playerX, playerY, 5))) {
            storyFlags[5][3] = true;
            dialogIndex = 17;
            gameplayActive = false;
            stageUnlocked[5] = true;
        }
    }

    /**
     * Index of the exact name in speakerNames, with every later name and an unknown one (index 5)
     * clamped to 2.
     */
    private int findSpeaker(String name) {
        int i;
        for (i = 0; i < speakerNames.length && !name.equals(speakerNames[i]); i++) {}
        if (i > 2) {
            i = 2;
        }
        return i;
    }

    /**
     * Title menu: left and right wrap through six entries and select or key 5 acts. A new game
     * resets progress and saves it over any earlier save, checks the code keys, wraps the intro
     * text for the crawl and starts scene 10; loading needs a readable save.
     */
    private void updateTitleMenu() {
        if ((inputFlags & 0x1000) != 0) {
            menuSelect = menuSelect == 0 ? 5 : menuSelect - 1;
            inputFlags &= ~0x1000;
        } else if ((inputFlags & 0x4000) != 0) {
            menuSelect = menuSelect == 5 ? 0 : menuSelect + 1;
            inputFlags &= ~0x4000;
        } else if ((inputFlags & 0x10000) != 0 || (inputFlags & 0x20) != 0) {
            switch (menuSelect) {
                case 0:
                    sceneState = 10;
                    storyScrollY = 162;
                    resetGame();
                    saveGame();
                    checkCheatCodes();
                    wrapText("About 1 thousand years ago, the current political situation varies violently. Bruce Lee was an orphan; he never knew who his parents were. When he was a child, a Taoist brought him up. In Tian Mountain, He is taught swordsmanship. When he grows up, his swordsmanship is more skillful and he came to be interested in the world outside the Mountain. Thus the Taoist approved him to go out as a Knight to learn more skills. What will happen to Bruce Lee? Whether Bruce Lee can survive this uncertain Knights world with evils or not? From then on, the Knights world would never be calm as before\u2026",
                            220);
                    loadMode = 0;
                    break;
                case 1:
                    if (loadGame()) {
                        checkCheatCodes();
                        releaseImages(46);
                        sceneState = 56;
                        menuSelect = 0;
                        loadMode = 1;
                    }
                    break;
                case 2:
                    returnState = 46;
                    sceneState = 53;
                    break;
                case 3:
                    returnState = 46;
                    menuSelect = 0;
                    sceneState = 48;
                    break;
                case 4:
                    scrollOffset = 0;
                    listCount = GameData.characterText.length;
                    menuSelect = 0;
                    sceneState = 54;
                    break;
                case 5:
                    exitRequested = true;
                    break;
                default:
                    break;
            }
            inputFlags &= ~0x10000;
            inputFlags &= ~0x20;
        }
    }

    /**
     * Called once the view has moved down into a new tile row: map row viewY / 16 + 20, the new
     * bottom row, goes into ring row tileOffsetY, which held the row that left the top, and then
     * the ring advances. The first loop fills ring columns tileOffsetX to 15 and the second wraps
     * to columns 0 upward, keeping ring column (tileOffsetX + i) % 16 for map column viewX / 16 +
     * i.
     */
    public void scrollDown() {
        int col = viewX / 16;
        int row = viewY / 16;
        for (int i = 0; i < 16 - tileOffsetX; i++) {
            int index = col + i + (row + 21 - 1) * mapCols;
            drawTile(backBufferGraphics, mapTiles, (tileOffsetX + i) * 16, tileOffsetY * 16, mapData[index] % 100, 16, 16);
            int overlay = mapData[index] / 100 % 100;
            if (overlay != 0) {
                drawTile(backBufferGraphics, mapTiles, (tileOffsetX + i) * 16, tileOffsetY * 16, overlay, 16, 16);
            }
        }
        for (int i = 16 - tileOffsetX; i < 16; i++) {
            int index = col + i + (row + 21 - 1) * mapCols;
            drawTile(backBufferGraphics, mapTiles, (i - (16 - tileOffsetX)) * 16, tileOffsetY * 16,
                    mapData[index] % 100, 16, 16);
            int overlay = mapData[index] / 100 % 100;
            if (overlay != 0) {
                drawTile(backBufferGraphics, mapTiles, (i - (16 - tileOffsetX)) * 16, tileOffsetY * 16, overlay, 16, 16);
            }
        }
        tileOffsetY = (tileOffsetY + 1) % 21;
    }

    /**
     * The view moved left into a new tile column: the ring steps back one column first, and that
     * column receives map column viewX / 16, split at the ring's row wrap.
     */
    public void scrollLeft() {
        tileOffsetX = (tileOffsetX + 16 - 1) % 16;
        int col = viewX / 16;
        int row = viewY / 16;
        for (int i = 0; i < 21 - tileOffsetY; i++) {
            int index = col + (row + i) * mapCols;
            drawTile(backBufferGraphics, mapTiles, tileOffsetX * 16, (i + tileOffsetY) * 16, mapData[index] % 100, 16, 16);
            int overlay = mapData[index] / 100 % 100;
            if (overlay != 0) {
                drawTile(backBufferGraphics, mapTiles, tileOffsetX * 16, (i + tileOffsetY) * 16, overlay, 16, 16);
            }
        }
        for (int i = 21 - tileOffsetY; i < 21; i++) {
            int index = col + (row + i) * mapCols;
            drawTile(backBufferGraphics, mapTiles, tileOffsetX * 16, (i - (21 - tileOffsetY)) * 16,
                    mapData[index] % 100, 16, 16);
            int overlay = mapData[index] / 100 % 100;
            if (overlay != 0) {
                drawTile(backBufferGraphics, mapTiles, tileOffsetX * 16, (i - (21 - tileOffsetY)) * 16, overlay, 16, 16);
            }
        }
    }

    /**
     * The view moved right: map column viewX / 16 + 15 goes into ring column tileOffsetX, the one
     * that left the screen, and the ring advances; with tileOffsetX 3 it fills column 3 and
     * drawBackground then starts at column 4.
     */
    public void scrollRight() {
        int col = viewX / 16;
        int row = viewY / 16;
        for (int i = 0; i < 21 - tileOffsetY; i++) {
            int index = col + 16 - 1 + (row + i) * mapCols;
            drawTile(backBufferGraphics, mapTiles, tileOffsetX * 16, (i + tileOffsetY) * 16, mapData[index] % 100, 16, 16);
            int overlay = mapData[index] / 100 % 100;
            if (overlay != 0) {
                drawTile(backBufferGraphics, mapTiles, tileOffsetX * 16, (i + tileOffsetY) * 16, overlay, 16, 16);
            }
        }
        for (int i = 21 - tileOffsetY; i < 21; i++) {
            int index = col + 16 - 1 + (row + i) * mapCols;
            drawTile(backBufferGraphics, mapTiles, tileOffsetX * 16, (i - (21 - tileOffsetY)) * 16,
                    mapData[index] % 100, 16, 16);
            int overlay = mapData[index] / 100 % 100;
            if (overlay != 0) {
                drawTile(backBufferGraphics, mapTiles, tileOffsetX * 16, (i - (21 - tileOffsetY)) * 16, overlay, 16, 16);
            }
        }
        tileOffsetX = (tileOffsetX + 1) % 16;
    }

    /**
     * Movement takes one direction per frame, up before down before left before right, with the
     * arrow bits and keys 2, 8, 4, 6 treated alike. With no direction held the frame snaps to its
     * group's standing frame through animFrame -= (animFrame - 1) % 3, so 8 becomes 7. Then either
     * an attack key starts a plain attack or else one skill key per frame starts its skill when
     * the slot is ready or allSkillsCheat is set.
     */
    public void handleGameKeys() {
        if ((inputFlags & 0x2000) == 0 && (inputFlags & 4) == 0) {
            if ((inputFlags & 0x8000) == 0 && (inputFlags & 0x100) == 0) {
                if ((inputFlags & 0x1000) == 0 && (inputFlags & 0x10) == 0) {
                    if ((inputFlags & 0x4000) == 0 && (inputFlags & 0x40) == 0) {
                        animFrame -= (animFrame - 1) % 3;
                    } else {
                        if (canMoveRight && actionState == 0) {
                            movePlayer(2);
                        }
                        if (actionState == 0) {
                            walkPhase = (walkPhase + 1) % 4;
                            animFrame = rightFrames[walkPhase];
                        }
                    }
                } else {
                    if (canMoveLeft && actionState == 0) {
                        movePlayer(1);
                    }
                    if (actionState == 0) {
                        walkPhase = (walkPhase + 1) % 4;
                        animFrame = leftFrames[walkPhase];
                    }
                }
            } else {
                if (canMoveDown && actionState == 0) {
                    movePlayer(0);
                }
                if (actionState == 0) {
                    walkPhase = (walkPhase + 1) % 4;
                    animFrame = downFrames[walkPhase];
                }
            }
        } else {
            if (canMoveUp && actionState == 0) {
                movePlayer(3);
            }
            if (actionState == 0) {
                walkPhase = (walkPhase + 1) % 4;
                animFrame = upFrames[walkPhase];
            }
        }
        if ((inputFlags & 0x10000) == 0 && (inputFlags & 0x20) == 0) {
            if ((inputFlags & 2) != 0) {
                if (skillReady[0] || allSkillsCheat) {
                    startSkill(0);
                }
                inputFlags &= ~2;
            } else if ((inputFlags & 8) != 0) {
                if (skillReady[1] || allSkillsCheat) {
                    startSkill(1);
                }
                inputFlags &= ~8;
            } else if ((inputFlags & 0x80) != 0) {
                if (skillReady[2] || allSkillsCheat) {
                    // Key 7 checks slot 2 and starts the quake (skill 3); key 9 checks slot 3 and
                    // starts the lightning (skill 2).
                    startSkill(3);
                }
                inputFlags &= ~0x80;
            } else if ((inputFlags & 0x200) != 0) {
                if (skillReady[3] || allSkillsCheat) {
                    startSkill(2);
                }
                inputFlags &= ~0x200;
            }
        } else if (actionState == 0) {
            actionState = 5;
            inputFlags &= ~0x10000;
            inputFlags &= ~0x20;
        }
    }

    /**
     * Steps moveSpeed pixels with collision, lets updateCamera follow and redraw the ring, then
     * recomputes the screen position from the new view.
     */
    public void movePlayer(int direction) {
        int[] pos = tryMove(playerX, playerY, direction, moveSpeed);
        playerX = pos[0];
        playerY = pos[1];
        updateCamera();
        screenX = playerX - viewX;
        screenY = playerY - viewY;
    }

    /**
     * Returns {x, y, blocked}: the position after one step, clamped so the 16x32 body stays on the
     * map, and pulled back to a tile line when the 14x14 feet box would overlap a blocking tile.
     */
    public int[] tryMove(int x, int y, int direction, int step) {
        int blocked = 0;
        switch (direction) {
            case 0:
                y += step;
                break;
            case 1:
                x -= step;
                break;
            case 2:
                x += step;
                break;
            case 3:
                y -= step;
                break;
            default:
                break;
        }
        // Clamping comes before the tile test, so the feet box stays inside the map; at the lowest
        // allowed y it ends on the last row.
        if (y < 0) {
            y = 0;
            blocked = 1;
        } else if (y > mapRows * 16 - 32) {
            y = mapRows * 16 - 32;
            blocked = 1;
        }
        if (x < 0) {
            x = 0;
            blocked = 1;
        } else if (x > mapCols * 16 - 16) {
            x = mapCols * 16 - 16;
            blocked = 1;
        }
        int col = x / 16;
        int row = y / 16;
        if (tileBlocked(x + 1, y + 16 + 1, 14, 14, tileClassByMap[mapId])) {
            // On a hit the position snaps to the last free grid line on the side it came from; for
            // example moving right from x = 37 to 41 while blocked gives x = 32, and so does 32 to 48.
            switch (direction) {
                case 0:
                    y = (y - 1) / 16 * 16;
                    break;
                case 1:
                    x = (col + 1) * 16;
                    break;
                case 2:
                    x = (x - 1) / 16 * 16;
                    break;
                case 3:
                    y = (row + 1) * 16;
                    break;
                default:
                    break;
            }
            blocked = 1;
        }
        int[] result = new int[3];
        result[0] = x;
        result[1] = y;
        result[2] = blocked;
        return result;
    }

    /**
     * The view moved up into a new row: the ring steps back one row and that row receives map row
     * viewY / 16, split at the ring's column wrap.
     */
    public void scrollUp() {
        tileOffsetY = (tileOffsetY + 21 - 1) % 21;
        int col = viewX / 16;
        int row = viewY / 16;
        for (int i = 0; i < 16 - tileOffsetX; i++) {
            int index = col + i + row * mapCols;
            drawTile(backBufferGraphics, mapTiles, (tileOffsetX + i) * 16, tileOffsetY * 16, mapData[index] % 100, 16, 16);
            int overlay = mapData[index] / 100 % 100;
            if (overlay != 0) {
                drawTile(backBufferGraphics, mapTiles, (tileOffsetX + i) * 16, tileOffsetY * 16, overlay, 16, 16);
            }
        }
        for (int i = 16 - tileOffsetX; i < 16; i++) {
            int index = col + i + row * mapCols;
            drawTile(backBufferGraphics, mapTiles, (i - (16 - tileOffsetX)) * 16, tileOffsetY * 16,
                    mapData[index] % 100, 16, 16);
            int overlay = mapData[index] / 100 % 100;
            if (overlay != 0) {
                drawTile(backBufferGraphics, mapTiles, (i - (16 - tileOffsetX)) * 16, tileOffsetY * 16, overlay, 16, 16);
            }
        }
    }

    // Keys 2,4,6,8 held alone unlock every skill; keys 1,3,7,9 held alone prevent death.
    private void checkCheatCodes() {
        if ((inputFlags & 4) != 0
                && ((inputFlags & 0x10) != 0)
                && ((inputFlags & 0x40) != 0)
                && ((inputFlags & 0x100) != 0)
                && ((inputFlags & 2) == 0
                        && (inputFlags & 8) == 0
                        && (inputFlags & 0x80) == 0
                        && (inputFlags & 0x200) == 0)) {
            allSkillsCheat = true;
        }
        if ((inputFlags & 2) != 0
                && ((inputFlags & 8) != 0)
                && ((inputFlags & 0x80) != 0)
                && ((inputFlags & 0x200) != 0)
                && ((inputFlags & 4) == 0
                        && (inputFlags & 0x10) == 0
                        && (inputFlags & 0x40) == 0
                        && (inputFlags & 0x100) == 0)) {
            invincibleCheat = true;
        }
        // All bits are cleared so the keys used for the codes do nothing on the next screen.
        inputFlags = 0;
    }

    /**
     * Two entries: choosing the first turns sound on and the second off, and either select bit
     * returns to returnState's menu.
     */
    public void updateSoundMenu() {
        if ((inputFlags & 0x2000) != 0) {
            soundSelect = soundSelect == 0 ? 1 : soundSelect - 1;
            inputFlags &= ~0x2000;
        } else if ((inputFlags & 0x8000) != 0) {
            soundSelect = soundSelect == 1 ? 0 : soundSelect + 1;
            inputFlags &= ~0x8000;
        } else if ((inputFlags & 0x10000) != 0 || (inputFlags & 0x400) != 0) {
            soundOn = soundSelect == 0;
            if (returnState == 46) {
                menuSelect = 0;
                sceneState = 46;
            } else {
                menuSelect = 0;
                sceneState = 47;
            }
            inputFlags &= ~0x10000;
            inputFlags &= ~0x400;
        }
    }

    /**
     * Ends a run after a win (35) or death (36): 61 frames of closing bars and text, then the play
     * images are dropped at tick 10 and the menu images load over 9 steps. A win resets and saves
     * a new game with the cursor on the first title entry, while a death leaves the cursor on the
     * second.
     */
    public void updateGameEnd() {
        timer++;
        if (timer > 60) {
            menuAnimTick++;
            if (menuAnimTick == 10) {
                releaseImages(34);
            }
            if (menuAnimTick > 10) {
                menuAnimTick++;
                loadSheets(46);
                stepIndex++;
                if (stepIndex > 8) {
                    menuAnimTick = 0;
                    stepIndex = 0;
                    if (sceneState == 35) {
                        menuSelect = 0;
                        resetGame();
                        saveGame();
                    } else {
                        menuSelect = 1;
                    }
                    timer = 0;
                    inputFlags = 0;
                    sceneState = 46;
                }
            }
        }
    }

    /**
     * Draws the current scene; scenes 7 and 8 also advance the stage wipe here, one step per
     * paint.
     */
    public void paint(Graphics g) {
        switch (sceneState) {
            case 1:
                drawLogo(g);
                break;
            // Cover phase: bars widen for 16 frames, then nothing is drawn until wipeStep passes
            // 20 and scene 8 counts down from 20.
            case 7:
                wipeStep++;
                if (wipeStep < 17) {
                    drawWipeFrame(g, wipeStep);
                    break;
                }
                if (wipeStep > 20) {
                    sceneState = 8;
                    wipeStep = 20;
                }
                break;
            case 8:
                wipeStep--;
                // Countdown 19 to 16 shows the stage name on black.
                if (wipeStep >= 16) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setFont(smallFont);
                    g.setColor(65280);
                    g.drawString(GameData.stageNames[currentStage], 82, 156, 20);
                    // The map loads once at countdown 18, while the stage name is on screen.
                    // loadMode 2 skips save and load when play resumes from the in-game menu.
                    if (wipeStep == 18) {
                        if (loadMode != 2) {
                            saveGame();
                            loadCheckpoint(currentStage);
                        }
                        loadMode = 0;
                    }
                }
                // Countdown 15 to 0 narrows the bars over the new map, and below 0 play starts.
                if (wipeStep < 16 && wipeStep >= 0) {
                    drawWipe(g, wipeStep);
                    break;
                }
                if (wipeStep < 0) {
                    wipeStep = 0;
                    wipeExtra = 0;
                    attackCounter = 0;
                    actionState = 0;
                    // A knockback cut short by a warp or by death leaves its raised speed behind.
                    moveSpeed = buffType == 1 ? fastSpeed : normalSpeed;
                    hitCounter = 0;
                    lockedTarget = -1;
                    sceneState = 34;
                    startPlayer(1);
                }
                break;
            case 10:
                drawStory(g);
                break;
            case 11:
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 20);
                break;
            case 34:
                drawBackground(g);
                if (gameplayActive) {
                    drawPlayer(g);
                    drawSprites(g);
                    drawMap(g);
                    drawHud(g);
                    drawHintIcons(g, 2);
                    break;
                }
                drawPlayer(g);
                drawSprites(g);
                drawMap(g);
                drawHud(g);
                drawDialog(g);
                break;
            case 35:
                // Bars close from the top and bottom, 4 px per frame for 30 frames and 120 px
                // each, before the message.
                if (timer < 30) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, timer * 4);
                    g.fillRect(0, 320 - timer * 4, 240, timer * 4);
                    break;
                }
                g.setFont(smallFont);
                g.setColor(65280);
                g.drawString("Game Win\uff01", 92, 156, 20);
                break;
            case 36:
                if (timer < 30) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, timer * 4);
                    g.fillRect(0, 320 - timer * 4, 240, timer * 4);
                    break;
                }
                g.setFont(smallFont);
                g.setColor(65280);
                g.drawString("Game Over\uff01", 92, 156, 20);
                break;
            case 39:
                exitRequested = true;
                break;
            case 46:
                drawMainMenu(g);
                break;
            case 47:
                drawGameMenu(g);
                break;
            case 48:
                drawHelpMenu(g);
                break;
            case 49:
                drawStoryHelp(g);
                break;
            case 50:
                drawGameHelp(g);
                break;
            case 51:
                drawNameList(g);
                break;
            case 52:
                drawSkillHelp(g);
                break;
            case 53:
                drawSoundMenu(g);
                break;
            case 54:
                drawCharacterList(g);
                break;
            case 55:
                drawBackground(g);
                drawPlayer(g);
                drawSprites(g);
                drawMap(g);
                drawHud(g);
                drawHintIcons(g, 2);
                g.setFont(smallFont);
                g.setColor(65280);
                g.drawString("Pause", 134, 212, 20);
                break;
            case 56:
                // Loading bar: the screen is cleared on the first two steps and the arrow string
                // moves 8 px per step; from step 15 a new game shows the current stage's name.
                if (stepIndex < 2) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                if (stepIndex < 15) {
                    g.setColor(255);
                    g.drawString(">>>>>>>", 4 + stepIndex * 8, 292, 20);
                    break;
                }
                if (loadMode == 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(65280);
                    g.setFont(smallFont);
                    g.drawString(GameData.stageNames[currentStage], 82, 156, 20);
                }
                break;
            case 57:
                if (stepIndex < 2) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                g.setColor(255);
                g.drawString("<<<<<<<", 140 - stepIndex * 8 + 64, 292, 20);
                break;
            // Intro: the map scrolls under black bars that open from the middle over 27 frames,
            // stay 50 px tall until frame 150, then follow the last formulas.
            case 58:
                drawBackground(g);
                drawSprites(g);
                drawMap(g);
                if (timer < 27) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 104 - timer * 3 + 56);
                    g.fillRect(0, 104 + timer * 3 + 56, 240, 104 - timer + 56);
                } else if (timer < 150) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 50);
                    g.fillRect(0, 270, 240, 50);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 50 - (timer * 3 - 300));
                    g.fillRect(0, 158 + (timer * 3 - 300) + 56, 240, 50 - (timer * 3 - 300) / 2);
                }
                drawHintIcons(g, 5);
                break;
            default:
                break;
        }
    }

    /**
     * Starts player which when sound is on, creating the play music on first use; a player already
     * started is left alone, so repeated calls do not restart it.
     */
    public void startPlayer(int which) {
        if (soundOn) {
            if (which == 1 && musicPlayers[1] == null) {
                playMusic(1);
            }
            try {
                // setMediaTime(-1) is left to the player, and any failure is ignored.
                if (musicPlayers[which].getState() != Player.STARTED) {
                    musicPlayers[which].setMediaTime(-1L);
                    musicPlayers[which].start();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Pages hold pageChars = 2 * charsPerLine - prefixLength characters and pageCount rounds up: a
     * 100-character line with a 7-character prefix gives pageChars 43 and (100 - 7 - 1) / 43 + 1 =
     * 3 pages.
     */
    private void nextDialogLine() {
        dialogCounter++;
        currentDialogText = dialogScript[dialogLine];
        prefixLength = parseSpeaker(currentDialogText) + 1;
        pageChars = charsPerLine * 2 - prefixLength;
        pageCount = (currentDialogText.length() - prefixLength - 1) / pageChars + 1;
        lineStart = prefixLength;
        pageIndex = 0;
    }

    /**
     * Reads record 1 in the order saveGame writes it: three flags per stage, the story flags row
     * by row, four skill flags, six ints and one flag. Each stored skill comes back as charging
     * with its count at 0, so it recharges from empty. maxHp and nextLevelExp are rebuilt from
     * level as updateStats would grow them, level 3 giving 550 and 3300. Returns false when the
     * store or record is missing or a read fails, with fields read so far already changed.
     */
    public boolean loadGame() {
        boolean loaded = true;
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("dbname", false);
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(bytes);
            for (int i = 0; i < 8; i++) {
                stageUnlocked[i] = in.readBoolean();
                bossAvailable[i] = in.readBoolean();
                pickupAvailable[i] = in.readBoolean();
            }
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < storyFlags[i].length; j++) {
                    storyFlags[i][j] = in.readBoolean();
                }
            }
            for (int i = 0; i < 4; i++) {
                skillCharging[i] = in.readBoolean();
            }
            level = in.readInt();
            experience = in.readInt();
            playerHp = in.readInt();
            dialogIndex = in.readInt();
            currentStage = in.readInt();
            scrollsFound = in.readInt();
            storedFlag = in.readBoolean();
            maxHp = 500;
            nextLevelExp = 1000;
            for (int i = 1; i < level; i++) {
                maxHp += hpGainByLevel[i];
                nextLevelExp += 1000 + 100 * i;
            }
            for (int i = 0; i < 4; i++) {
                chargeCounts[i] = 0L;
                skillReady[i] = false;
            }
            attackPower = attackByLevel[level - 1] + (buffType == 2 ? attackBonus : 0);
            enteredForward = true;
            attackCounter = 0;
            hitCounter = 0;
            comboCounter = 0;
            lockedTarget = -1;
        } catch (Exception e) {
            loaded = false;
            store = null;
        }
        if (store == null) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Big-endian 32-bit value from four single reads; at end of stream each -1 becomes 0xFF.
     */
    public int readInt32(InputStream in) throws IOException {
        return (in.read() & 0xff) << 24 | (in.read() & 0xff) << 16 | (in.read() & 0xff) << 8
                | in.read() & 0xff;
    }

    /**
     * map.bin starts with eight 32-bit sizes, one per map; earlier maps' bytes are skipped and
     * this map's cells are read in row order into a fresh mapData sized with one spare row and
     * column.
     */
    public void loadMap(int mapId) {
        int skip = 0;
        this.mapId = mapId;
        mapCols = mapColsTable[mapId];
        mapRows = mapRowsTable[mapId];
        try {
            InputStream stream = getClass().getResourceAsStream("/images/map.bin");
            int[] sizes = new int[8];
            for (int i = 0; i < 8; i++) {
                sizes[i] = readInt32(stream);
                if (i < mapId) {
                    skip += sizes[i];
                }
            }
            skipBytes(stream, skip);
            int col = 0;
            int row = 0;
            mapData = new int[(mapCols + 1) * (mapRows + 1)];
            int read = 0;
            // Each cell is three bytes: ground tile, overlay tile, sprite type.
            while (read <= sizes[mapId]) {
                read += 3;
                // The cell packs as ground + overlay * 100 + type * 10000; bytes 5, 12, 3 give
                // 31205, which the readers split with % 100, / 100 % 100 and / 10000.
                int tiles = stream.read() + stream.read() * 100;
                int spriteType = stream.read();
                mapData[row * mapCols + col++] = tiles + spriteType * 10000;
                if (col == mapCols) {
                    col = 0;
                    row++;
                }
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Game loop of about one frame per 50 ms, sleeping for whatever time input, update and a
     * synchronous repaint leave; slower frames simply run late. Input and updates pause while
     * hidden, and leaving the loop ends the midlet through exitGame.
     */
    public void run() {
        splashImage = loadImage(splashImage, "cp");
        while (!exitRequested) {
            frameStart = System.currentTimeMillis();
            if (visible) {
                handleInput();
                updateScene();
            }
            repaint();
            serviceRepaints();
            frameEnd = System.currentTimeMillis();
            if (frameEnd - frameStart < 50L) {
                try {
                    Thread.sleep(50L - (frameEnd - frameStart));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        midlet.exitGame();
    }

    /**
     * Writes the progress record that loadGame reads, in the same order, adding record 1 or
     * replacing it. In scene 36 the death snapshot supplies the skills, level and experience. Each
     * skill slot is stored as one flag, true when ready or charging. Errors are ignored.
     */
    public void saveGame() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < 8; i++) {
                out.writeBoolean(stageUnlocked[i]);
                out.writeBoolean(bossAvailable[i]);
                out.writeBoolean(pickupAvailable[i]);
            }
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < storyFlags[i].length; j++) {
                    out.writeBoolean(storyFlags[i][j]);
                }
            }
            for (int i = 0; i < 4; i++) {
                if (sceneState == 36) {
                    if (!savedCharging[i] && !savedReady[i]) {
                        out.writeBoolean(false);
                    } else {
                        out.writeBoolean(true);
                    }
                } else if (!skillCharging[i] && !skillReady[i]) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                }
            }
            if (sceneState == 36) {
                out.writeInt(savedLevel);
                out.writeInt(savedExperience);
            } else {
                out.writeInt(level);
                out.writeInt(experience);
            }
            out.writeInt(playerHp);
            out.writeInt(dialogIndex);
            out.writeInt(currentStage);
            out.writeInt(scrollsFound);
            out.writeBoolean(storedFlag);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("dbname", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the player's centre at screen (120, 160) while the map allows, clamping the view at
     * the map edges. When the view crosses a tile line the ring gets one new row or column from
     * the scroll methods; at the clamped right and bottom edges only the ring offset advances.
     */
    private void updateCamera() {
        if (playerX + 8 < 120) {
            viewX = 0;
        } else if (mapCols * 16 - (playerX + 8) < 120) {
            viewX = mapCols * 16 - 240;
            if (prevViewX / 16 != viewX / 16) {
                tileOffsetX = (tileOffsetX + 1) % 16;
            }
        } else {
            viewX = playerX + 8 - 120;
            if (prevViewX / 16 != viewX / 16) {
                if (prevViewX / 16 > viewX / 16) {
                    scrollLeft();
                } else {
                    scrollRight();
                }
            }
        }
        if (playerY + 8 < 160) {
            viewY = 0;
        } else if (mapRows * 16 - (playerY + 8) < 160) {
            viewY = mapRows * 16 - 320;
            if (prevViewY / 16 != viewY / 16) {
                tileOffsetY = (tileOffsetY + 1) % 21;
            }
        } else {
            viewY = playerY + 8 - 160;
            if (prevViewY / 16 != viewY / 16) {
                if (prevViewY / 16 > viewY / 16) {
                    scrollUp();
                } else {
                    scrollDown();
                }
            }
        }
        prevViewY = viewY;
        prevViewX = viewX;
    }

    /**
     * Places the player and the view at once for a freshly loaded map; the ring offsets go to 0
     * because drawFullMap then fills the buffer from the view's top-left tile.
     */
    private void placePlayer(int x, int y) {
        tileOffsetX = 0;
        tileOffsetY = 0;
        this.playerX = x;
        this.playerY = y;
        if (this.playerX + 8 < 120) {
            viewX = 0;
        } else if (mapCols * 16 - (this.playerX + 8) < 120) {
            viewX = mapCols * 16 - 240;
        } else {
            viewX = this.playerX + 8 - 120;
        }
        if (this.playerY + 8 < 160) {
            viewY = 0;
        } else if (mapRows * 16 - (this.playerY + 8) < 160) {
            viewY = mapRows * 16 - 320;
        } else {
            viewY = this.playerY + 8 - 160;
        }
        screenX = this.playerX - viewX;
        screenY = this.playerY - viewY;
        prevViewX = viewX;
        prevViewY = viewY;
    }

    /**
     * Intro on map 0 (25 columns): the player starts at x 400 - 120 + 61 = 341, y 100, and scene
     * 58 scrolls left and down from there.
     */
    private void loadIntro() {
        loadMap(0);
        loadTiles(mapId);
        placePlayer(mapCols * 16 - 120 + 61, 100);
        spawnSprites();
        drawFullMap(backBufferGraphics);
    }

    /**
     * Loads a stage in a fixed order: the map first, which sets mapId and the size, then its tile
     * sheet, then the player 16 px above the opposite warp rectangle so the feet rest on it, with
     * that warp's guard raised. Entering stage 1 forward puts the player at (0, 272), whose warp
     * test point (8, 296) is inside the back warp. Sprites spawn and the buffer is drawn last.
     */
    private void loadCheckpoint(int stage) {
        loadMap(stage);
        loadTiles(mapId);
        if (enteredForward) {
            placePlayer(backWarpRects[stage][0], backWarpRects[stage][1] - 16);
            backWarpGuard = true;
        } else {
            placePlayer(forwardWarpRects[stage][0], forwardWarpRects[stage][1] - 16);
            forwardWarpGuard = true;
        }
        spawnSprites();
        drawFullMap(backBufferGraphics);
    }

    public void showNotify() {
        visible = true;
    }

    /**
     * Loops because skip may skip fewer bytes than asked.
     */
    public void skipBytes(InputStream in, int count) throws IOException {
        for (; count != 0; count = (int) (count - in.skip(count))) {}
    }

    public void stopPlayer(int which) {
        try {
            musicPlayers[which].stop();
        } catch (Exception e) {
        }
    }

    /**
     * Retries getResourceAsStream until it returns a stream, so for a path that never resolves the
     * call does not return.
     */
    public InputStream openResource(String path) {
        InputStream stream;
        for (stream = getClass().getResourceAsStream(path); stream == null; stream = getClass()
                .getResourceAsStream(path)) {}
        return stream;
    }

    /**
     * Scroll keys for the help texts as in updateScroll, but 0x800 goes back to the help menu.
     */
    public void updateHelpText() {
        if ((inputFlags & 0x800) != 0) {
            scrollOffset = 0;
            listCount = 0;
            sceneState = 48;
            inputFlags &= ~0x800;
        }
        if ((inputFlags & 0x2000) != 0 || (inputFlags & 4) != 0) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }
            inputFlags = 0;
        }
        if ((inputFlags & 0x8000) != 0 || (inputFlags & 0x100) != 0) {
            if (scrollOffset < listCount - 5) {
                scrollOffset++;
            }
            inputFlags = 0;
        }
    }

    private void updateStats() {
        // At most one level per frame; large experience gains level up over several frames. level
        // stops at 30, the length of the tables. An active attack buff keeps its bonus on top.
        if (experience > nextLevelExp && level < 30) {
            // From level 1 with a target of 1000, the next targets are 2100 and 3300, and max hp
            // goes 500, 525, 550.
            nextLevelExp += 1000 + 100 * level;
            maxHp += hpGainByLevel[level];
            level++;
            attackPower = attackByLevel[level - 1] + (buffType == 2 ? attackBonus : 0);
        }
        if (playerHp < 0 && invincibleCheat) {
            playerHp = 0;
        }
        for (int i = 0; i < 4; i++) {
            if (skillReady[i]) {
                // sparkleFrame advances once for each ready slot, so more ready slots make the
                // sparkle faster.
                sparkleFrame = sparkleFrame > 18 ? 0 : sparkleFrame + 1;
            } else if (skillCharging[i]) {
                chargeCounts[i] += 1L;
                // A charging slot turns ready after 800 frames, when the count / 50 reaches 16.
                if (chargeCounts[i] / 50L == 16L) {
                    chargeCounts[i] = 0L;
                    skillReady[i] = true;
                    skillCharging[i] = false;
                }
            }
        }
        // A buff ends after buffDuration + 1 frames: speed goes back to normal or the attack bonus
        // comes off.
        if (buffType != 0) {
            buffTimer += 1L;
            if (buffTimer > buffDuration) {
                buffTimer = 0L;
                buffDuration = 0;
                if (buffType == 1) {
                    moveSpeed = normalSpeed;
                    buffType = 0;
                } else if (buffType == 2) {
                    attackPower -= attackBonus;
                    buffType = 0;
                }
            }
        }
    }

    /**
     * The last page takes the rest of the line. Earlier pages take pageChars + 1 characters but
     * advance by pageChars; the two-row limit in typeDialogText stops after pageChars, so the
     * extra character is typed as the start of the next page.
     */
    private void nextDialogPage() {
        if (pageIndex == pageCount - 1) {
            currentLine = currentDialogText.substring(lineStart);
        } else {
            currentLine = currentDialogText.substring(lineStart, lineStart + pageChars + 1);
            lineStart += pageChars;
        }
        pageIndex++;
    }

    /**
     * Clears the dialog image to its background and draws the speaker prefix at the start of row
     * 0, counting its characters into lineCharCount so the row limit includes them.
     */
    public void drawSpeakerName() {
        dialogGraphics.drawImage(dialogBackground, 0, 0, 20);
        lineX = 0;
        dialogGraphics.setFont(smallFont);
        for (int i = 0; i < prefixLength; i++) {
            int charW = smallFont.charWidth(speakerName.charAt(i));
            dialogGraphics.setColor(107, 23, 1);
            dialogGraphics.drawString(String.valueOf(speakerName.charAt(i)), dialogTextX + lineX, 8, 20);
            lineX += charW;
            lineCharCount++;
        }
    }

    /**
     * Draws the 16 x 21 tiles from the view's top-left tile straight into the buffer, which
     * matches ring offsets of 0.
     */
    public void drawFullMap(Graphics g) {
        for (int i = 0; i < 21; i++) {
            for (int j = 0; j < 16; j++) {
                int index = viewX / 16 + j + (viewY / 16 + i) * mapCols;
                drawTile(g, mapTiles, j * 16, i * 16, mapData[index] % 100, 16, 16);
                int overlay = mapData[index] / 100 % 100;
                if (overlay != 0) {
                    drawTile(g, mapTiles, j * 16, i * 16, overlay, 16, 16);
                }
            }
        }
    }

    /**
     * The logo shows for 11 frames, then the menu images load over 9 steps, the logo images are
     * dropped and the splash scene follows.
     */
    public void updateLogo() {
        menuAnimTick++;
        if (menuAnimTick > 10) {
            menuAnimTick++;
            loadSheets(46);
            stepIndex++;
            if (stepIndex > 8) {
                menuAnimTick = 0;
                stepIndex = 0;
                releaseImages(1);
                sceneState = 11;
            }
        }
    }
}
